/*
 * Links two grid cells as a portal pair, which is active unless set otherwise.
 */
package com.example.game

data class GamePortal(val posA: Point, val posB: Point, val active: Boolean = true)
