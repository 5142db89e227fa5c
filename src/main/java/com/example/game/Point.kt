package com.example.game

/**
 * One cell of the board; x grows to the right and y downwards.
 */
data class Point(val x: Int, val y: Int) {
    /**
     * One cell in dir. With wrap the step comes round the opposite edge; without it the result
     * may lie off the board.
     */
    fun translate(dir: Direction, width: Int, height: Int, wrap: Boolean): Point {
        val moved = when (dir) {
            Direction.UP -> Point(x, y - 1)
            Direction.DOWN -> Point(x, y + 1)
            Direction.LEFT -> Point(x - 1, y)
            Direction.RIGHT -> Point(x + 1, y)
        }
        return if (wrap) Point(Math.floorMod(moved.x, width), Math.floorMod(moved.y, height)) else moved
    }
}
