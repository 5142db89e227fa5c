/*
 * Records a food's cell, its type and its creation time in epoch milliseconds.
 */
package com.example.game

data class FoodItem(
    val pos: Point,
    val type: FoodType,
    val spawnedAt: Long = System.currentTimeMillis()
)
