/*
 * Holds the ten-level campaign table and turns a level's pattern key into the starting obstacle
 * list for a board of a given size. Callers fetch a LevelConfig with getLevel, then pass its
 * obstaclePattern with the board width and height to generateObstaclesForPattern. Cells near the
 * right or bottom edge are computed from width and height, so many layouts mirror through the
 * board center, while the rest use fixed coordinates.
 */
package com.example.game

object LevelFactory {
    /**
     * targetScore rises every level from 30 to 1200; timeLimitSec is 60 at level 1, 85 at level 2,
     * then drops by 5 per level down to 45.
     */
    val levels = listOf(
        LevelConfig(1, 30, 60, "L1_OPEN", "An open neon layout to adapt your reflexes. Standard boundaries."),
        LevelConfig(2, 80, 85, "L2_STATIC", "Two static stone monoliths positioned at safe coordinates."),
        LevelConfig(3, 150, 80, "L3_STATIC", "Four static barriers situated symmetrically."),
        LevelConfig(4, 240, 75, "L4_MOVING", "Reflex test! 2 moving blockades patrolling vertically."),
        LevelConfig(5, 350, 70, "L5_BOSS", "BOSS FIGHT! Dodge the hunter entity with 3 static stones."),
        LevelConfig(6, 480, 65, "L6_MOVING", "High traffic! 4 moving obstacles sliding horizontally."),
        LevelConfig(7, 630, 60, "L7_MOVING", "Labyrinth sweep! 6 fast moving obstacles sliding dynamically."),
        LevelConfig(8, 800, 55, "L8_BOSS", "MINI BOSS! dodge 6 mixed obstacles + fast stalking hunter."),
        LevelConfig(9, 990, 50, "L9_MOVING", "Bullet hell! 8 hyper speed moving columns patrolling vertical paths."),
        LevelConfig(10, 1200, 45, "L10_BOSS", "FINAL SHOWDOWN! 10 obstacles + lethal smart-hunting final boss.")
    )

    fun getLevel(num: Int): LevelConfig {
        // Matches on levelNumber, not list index; an unknown number such as 0 or 11 falls back to
        // level 10 instead of failing.
        return levels.find { it.levelNumber == num } ?: levels.last()
    }

    /**
     * Unknown pattern strings match no branch and yield an empty board. Width and height are not
     * checked, yet the fixed cells reach x 18 and y 20.
     */
    fun generateObstaclesForPattern(pattern: String, width: Int, height: Int): List<Obstacle> {
        val list = mutableListOf<Obstacle>()
        when (pattern) {
            "L1_OPEN" -> {
                // Empty board
            }
            "L2_STATIC" -> {
                // Point reflection of (5, 8) through the center: on a 20x30 board the stones are
                // at (5, 8) and (14, 21).
                list.add(Obstacle(Point(5, 8), isDestructible = true))
                list.add(Obstacle(Point(width - 6, height - 9), isDestructible = true))
            }
            "L3_STATIC" -> {
                list.add(Obstacle(Point(5, 8), isDestructible = true))
                list.add(Obstacle(Point(width - 6, 8), isDestructible = true))
                list.add(Obstacle(Point(5, height - 9), isDestructible = true))
                list.add(Obstacle(Point(width - 6, height - 9), isDestructible = true))
            }
            "L4_MOVING" -> {
                // Moving blockers are indestructible; these two start at mirrored cells, the top
                // one heading DOWN and the bottom one UP.
                list.add(Obstacle(Point(5, 6), isDestructible = false, isMoving = true, direction = Direction.DOWN))
                list.add(Obstacle(Point(width - 6, height - 7), isDestructible = false, isMoving = true, direction = Direction.UP))
            }
            "L5_BOSS" -> {
                // Some basic lingering stones alongside the boss
                list.add(Obstacle(Point(4, 5), isDestructible = true))
                list.add(Obstacle(Point(width - 5, 5), isDestructible = true))
                // Centered horizontally, for example x 10 on a 20-wide board.
                list.add(Obstacle(Point(width / 2, height - 6), isDestructible = true))
            }
            "L6_MOVING" -> {
                // Rows 5, 10, 15 and 20 are fixed, not scaled to height; left-edge blocks move
                // RIGHT and the mirrored right-edge blocks move LEFT.
                list.add(Obstacle(Point(4, 5), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 5, 10), isDestructible = false, isMoving = true, direction = Direction.LEFT))
                list.add(Obstacle(Point(4, 15), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 5, 20), isDestructible = false, isMoving = true, direction = Direction.LEFT))
            }
            "L7_MOVING" -> {
                list.add(Obstacle(Point(3, 5), isDestructible = false, isMoving = true, direction = Direction.DOWN))
                list.add(Obstacle(Point(7, height - 6), isDestructible = false, isMoving = true, direction = Direction.UP))
                list.add(Obstacle(Point(11, 5), isDestructible = false, isMoving = true, direction = Direction.DOWN))
                list.add(Obstacle(Point(15, height - 6), isDestructible = false, isMoving = true, direction = Direction.UP))
                list.add(Obstacle(Point(4, 12), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 5, 16), isDestructible = false, isMoving = true, direction = Direction.LEFT))
            }
            "L8_BOSS" -> {
                list.add(Obstacle(Point(4, 5), isDestructible = true))
                list.add(Obstacle(Point(width - 5, 5), isDestructible = true))
                list.add(Obstacle(Point(4, height - 6), isDestructible = true))
                list.add(Obstacle(Point(width - 5, height - 6), isDestructible = true))
                list.add(Obstacle(Point(6, 12), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 7, 14), isDestructible = false, isMoving = true, direction = Direction.LEFT))
            }
            "L9_MOVING" -> {
                // Four passes add eight movers: top ones at x 4, 8, 12 and 16 heading DOWN, and
                // bottom ones at x 6, 10, 14 and 18 heading UP, so no two share a column.
                for (i in 0..3) {
                    list.add(Obstacle(Point(4 + i * 4, 4), isDestructible = false, isMoving = true, direction = Direction.DOWN))
                    list.add(Obstacle(Point(6 + i * 4, height - 5), isDestructible = false, isMoving = true, direction = Direction.UP))
                }
            }
            "L10_BOSS" -> {
                // Unlike L5 and L8, even the corner stones here are indestructible; six horizontal
                // movers follow on rows 8 to 18.
                list.add(Obstacle(Point(2, 4), isDestructible = false))
                list.add(Obstacle(Point(width - 3, 4), isDestructible = false))
                list.add(Obstacle(Point(2, height - 5), isDestructible = false))
                list.add(Obstacle(Point(width - 3, height - 5), isDestructible = false))
                list.add(Obstacle(Point(4, 8), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 5, 10), isDestructible = false, isMoving = true, direction = Direction.LEFT))
                list.add(Obstacle(Point(4, 12), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 5, 14), isDestructible = false, isMoving = true, direction = Direction.LEFT))
                list.add(Obstacle(Point(4, 16), isDestructible = false, isMoving = true, direction = Direction.RIGHT))
                list.add(Obstacle(Point(width - 5, 18), isDestructible = false, isMoving = true, direction = Direction.LEFT))
            }
        }
        // Each call builds a fresh list, so the returned obstacles share no list with earlier
        // calls.
        return list
    }
}
