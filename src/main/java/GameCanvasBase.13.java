/**
 * Moves the player or an indexed entity toward a target one step per call, and places new objects
 * at free spots. Each position is an int array: x and y in slots 0 and 1, width and height in
 * slots 2 and 3, and remembered slide directions for x and y in slots 4 and 5. stepToward probes a
 * move, undoes it, and applies a final step only after the rectsIntersect, overlapsOthers and
 * isRectOffScreen checks. Entities keep three parallel position tables that are always shifted by
 * the same step.
 */
public class GameCanvasBase extends Platform {
    static boolean active;
    private static int[] playerPosition;
    private static boolean targetReached;
    private static int[][] entityBasePositions;
    private static int[][] entityPositions;
    private static int[][] entityAltPositions;
    private static boolean exitRequested;

    /**
     * Moves an entity one step toward a target position.
     * Handles sliding along obstacles when blocked.
     *
     * @param entity The entity index to move (-1 for the player).
     * @param target The target coordinates to move toward.
     * @return true if there is nothing left to move or the next step touches the target.
     */
    private boolean stepToward(int entity, int[] target, int stepSize, boolean enableSliding) {
        exitRequested = true;
        int[] position;
        // The chosen array is edited in place, so every probe below changes the real position and
        // must be undone before the next test.
        if (entity < 0) {
            position = playerPosition;
        } else {
            position = entityPositions[entity];
        }
        int dx = target[0] - position[0];
        int dy = target[1] - position[1];
        // Integer division truncates toward zero. For example, dx=10, dy=-4 and stepSize=2 give
        // setX=5 and setY=-2, which becomes 2, so maxSteps is 5.
        int setX = dx / stepSize;
        int setY = dy / stepSize;
        boolean slideX = false;
        boolean collision = false;
        if (setX < 0) {
            setX = -setX;
        }
        if (setY < 0) {
            setY = -setY;
        }
        int maxSteps;
        if (setX > setY) {
            maxSteps = setX;
        } else {
            maxSteps = setY;
        }
        int stepX = 0;
        int stepY = 0;
        // A zero here means both offsets are under one stepSize away. It also keeps the divisions
        // by maxSteps below from dividing by zero.
        if ((maxSteps == 0)) {
            return true;
        }

        // With the example above, dx/maxSteps is 2 and dy/maxSteps is -4/5, which truncates to 0,
        // so the probe moves 2 in x and nothing in y.
        position[0] += dx / maxSteps;
        position[1] += dy / maxSteps;

        if (rectsIntersect(position, target)) {
            collision = true;
        }

        position[0] -= dx / maxSteps;
        position[1] -= dy / maxSteps;

        // Touching the target ends the call with no move at all, because the probe was already
        // undone.
        if ((collision)) {
            return true;
        }
        targetReached = false;
        if (enableSliding) {
            position[0] += dx / maxSteps;

            boolean slideY;

            // An x-only move is blocked here, so the entity may slide along y. A direction is
            // stored in slot 5 only if none is remembered yet.
            if (overlapsOthers(position)) {
                position[0] -= dx / maxSteps;
                slideY = true;

                // If the diagonal is also blocked, the y direction is set against the sign of dy;
                // if the diagonal is free, it follows dy.
                if (position[5] == 0) {
                    position[1] += dy / maxSteps;

                    if (overlapsOthers(position)) {
                        if (dy <= 0) {
                            position[5] = 1;
                        } else {
                            position[5] = -1;
                        }
                    } else if (dy > 0) {
                        position[5] = 1;
                    } else {
                        position[5] = -1;
                    }

                    position[1] -= dy / maxSteps;
                }
            } else {
                // The x move is still applied, so this probe tests the full diagonal.
                position[1] += dy / maxSteps;

                if ((overlapsOthers(position))) {
                    slideX = true;

                    if ((position[4] == 0)) {
                        if (dx > 0) {
                            position[4] = 1;
                        } else {
                            position[4] = -1;
                        }
                    }
                } else {
                    // A free diagonal clears the remembered x-slide direction.
                    position[4] = 0;
                }

                position[1] -= dy / maxSteps;
                position[0] -= dx / maxSteps;
                slideY = false;
            }

            // This is reached only when both the x-only move and the diagonal were free. The
            // y-only move is then tested the same way, mirrored onto slot 4.
            if (!slideX && !slideY) {
                position[1] += dy / maxSteps;
                if (overlapsOthers(position)) {
                    position[1] -= dy / maxSteps;
                    slideX = true;

                    if ((position[4] == 0)) {
                        position[0] += dx / maxSteps;

                        if ((overlapsOthers(position))) {
                            // The sign is read from the per-step x move, which can be 0 even when
                            // dx is not. In that case slot 4 becomes 1.
                            if (dx / maxSteps <= 0) {
                                position[4] = 1;
                            } else {
                                position[4] = -1;
                            }
                        } else if (dx > 0) {
                            position[4] = 1;
                        } else {
                            position[4] = -1;
                        }

                        position[0] -= dx / maxSteps;
                    }
                } else {
                    position[0] += dx / maxSteps;

                    if ((overlapsOthers(position))) {
                        slideY = true;
                        if (position[5] == 0) {
                            if (dy > 0) {
                                position[5] = 1;
                            } else {
                                position[5] = -1;
                            }
                        }
                    } else {
                        position[5] = 0;
                    }

                    position[0] -= dx / maxSteps;
                    position[1] -= dy / maxSteps;
                    slideX = false;
                }
            }

            // Off screen, both remembered directions are overwritten to follow the signs of dx and
            // dy.
            if (isRectOffScreen(position)) {
                if (dy > 0) {
                    position[5] = 1;
                } else {
                    position[5] = -1;
                }
                if (dx > 0) {
                    position[4] = 1;
                } else {
                    position[4] = -1;
                }
            }

            // A slide moves a full stepSize along one axis only, and x takes precedence over y. A
            // zero remembered direction falls back to the sign of the offset.
            if ((slideX)) {
                if (position[4] == 0) {
                    if (dx < 0) {
                        stepX = -stepSize;
                    } else {
                        stepX = stepSize;
                    }
                } else {
                    stepX = position[4] * stepSize;
                }
            } else if (slideY) {
                if (position[5] == 0) {
                    if (dy < 0) {
                        stepY = -stepSize;
                    } else {
                        stepY = stepSize;
                    }
                } else {
                    stepY = position[5] * stepSize;
                }
            } else {
                stepX = dx / maxSteps;
                stepY = dy / maxSteps;
            }
        } else {
            // Without sliding, the step is the plain per-step share of dx and dy, with no
            // collision checks.
            stepX = dx / maxSteps;
            stepY = dy / maxSteps;
        }

        int steppedY = stepY;
        int steppedX = stepX;
        // All three entity tables receive the same step, so their relative offsets never change.
        int idx = entity;
        if (entity < 0) {
            playerPosition[0] += steppedX;
            playerPosition[1] += steppedY;
        } else {
            entityPositions[idx][0] += steppedX;
            entityPositions[idx][1] += steppedY;

            entityAltPositions[idx][0] += steppedX;
            entityAltPositions[idx][1] += steppedY;

            entityBasePositions[idx][0] += steppedX;
            entityBasePositions[idx][1] += steppedY;
        }

        // False means the target has not been touched yet, so callers keep calling each frame.
        return false;
    }

    /**
     * Finds a free spot for an object starting from a candidate position.
     * The position is shifted toward the screen centre until it overlaps nothing.
     *
     * @param entity The array holding the object's position and size.
     * @return A new array holding the free position and the object's size.
     */
    private int[] findFreeSpot(int[] entity, int candidateX, int candidateY) {
        // The original candidate fixes the direction of the search once, so the shift never
        // reverses while the loop runs.
        int[] original = new int[6];
        int[] position = new int[6];

        position[0] = candidateX;
        original[0] = candidateX;

        position[1] = candidateY;
        original[1] = candidateY;

        // Only the size is copied from entity. Slots 4 and 5 stay 0, and the caller's array is
        // never changed.
        original[2] = position[2] = entity[2];
        original[3] = position[3] = entity[3];

        // Each pass moves 2 on both axes toward the screen centre. For example, on a 240 by 320
        // screen, a candidate at (10, 300) moves by +2 in x and -2 in y.
        while (overlapsOthers(position)) {
            if (original[0] < Platform.screenWidth >> 1) {
                position[0] += 2;
            } else {
                position[0] -= 2;
            }
            if (original[1] < Platform.screenHeight >> 1) {
                position[1] += 2;
                // This continue skips the downward-shift line, so y changes only once per pass.
                continue;
            }
            position[1] -= 2;
        }

        return position;
    }
}
