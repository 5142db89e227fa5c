/*
 * Holds an obstacle's mutable position and direction plus fixed destructible and moving flags.
 */
package com.example.game

data class Obstacle(
    var pos: Point,
    val isDestructible: Boolean = true,
    val isMoving: Boolean = false,
    var direction: Direction = Direction.UP
)
