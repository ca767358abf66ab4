/**
 * Runs a tilt-balancing minigame and a two-step round-reward prompt as per-frame state machines
 * over shared static state, plus helpers that size, spawn, reset and hit-test up to five animal
 * slots. updateStage2 is called once per frame: stages 0–5 load resources one step per frame
 * behind a progress bar, stage 6 drives phases 29–39 and renders, and stage 7 releases what was
 * loaded. In stage 6 the phase switch handles input and menus, phases 31 and 32 then integrate a
 * fixed-point tilt angle, and setting pendingAction to -1 asks the render block at the end to
 * redraw the scene. Animal data sits in parallel per-slot arrays that share one index, with every
 * rectangle stored as x, y, width, height.
 */
public class GameCanvasBase extends Platform {
    static boolean paused = false;
    static Point[] sprites = new Point[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static byte[] flags2 = new byte[97];
    private static byte[] resourceData;
    private static int stage;
    static int mode;
    static int clearedCount;
    static int phase2;
    static int pendingAction;
    static int[] stats = new int[33];
    static int[][] levelGrid = new int[9][3];
    static int mode2;
    static int cursorIndex;
    private static int activeSprite;
    static boolean flag5;
    static int delayTicks;
    static int bossIndex;
    static int flags;
    static int actionCode;
    static int actionDelay;
    static int actionTimer;
    static int actionFlag;
    static int actionStep;
    static int actionCount;
    static Actor[] actors;
    static int firstActor;
    static int currentActor;
    static int heartCount;
    static int bonus2;
    static int levelIndex;
    static int animPhase;
    static int[] playerStats;
    private static int phase;
    /**
     * Milliseconds left in a timed round; it only counts down during phase 32.
     */
    private static long timeLeftMs;
    private static long alertTimer;
    /**
     * Full round length in ms, kept so the elapsed seconds can be worked out when the round ends.
     */
    private static long pausedTime;
    /**
     * True when clearedCount was 25 at load; difficulty is then left as it was, and the round
     * neither grants its stat reward nor unlocks a difficulty.
     */
    private static boolean hasSave;
    static int difficulty;
    private static int targetScore;
    private static int currentScore;
    private static Point backgroundSprite;
    static int[] stats2;
    /**
     * Countdown that starts once a round has ended; when it runs out, the result is recorded and
     * phase 33 begins.
     */
    private static int delayTicks2;
    private static boolean timed;
    static final int[][][] levelTable;
    private static int[] playerPos;
    private static int[][] hitBoxes;
    private static int[][] cellCosts;
    private static int[][] animalSizes;
    private static int[] animalSpeeds;
    private static int[] animalCounters;
    private static Point[] animalSprites;
    private int[][] animalStates;
    private int[][] animalFlags;
    private static long[][] animalTimestamps;
    /**
     * Tutorial step: how many tutorial messages have been shown so far.
     */
    private static int activeIndex;
    /**
     * Milliseconds the tutorial waits before showing its next message.
     */
    private static long gridTime;
    private static int bumpTimer;
    /**
     * Countdown to the next scoring window; the window is the final 1000 ms of the countdown.
     */
    private static int focusCount;
    /**
     * Tilt in degrees with 8 fractional bits: angle >> 8 gives whole degrees, so 23040 is 90 << 8.
     */
    private static int angle;
    /**
     * Rate of tilt in the same fixed-point units per second, rebuilt from zero every frame.
     */
    private static int angularDelta;
    /**
     * Steering impulse: a key sets it to -300 or 300, and frame time then counts it toward zero.
     */
    private static int focusSteps;
    /**
     * Steering ramp in ms, from 0 up to 300, that scales how strong the steering is.
     */
    private static int focusWrap;
    /**
     * Pull away from upright in fixed-point degrees per second, eased toward a per-segment target.
     */
    private static int accel;
    private static int accelTimer;
    private static int elapsedMs2;
    private static int focusEnd;
    /**
     * Milliseconds spent at 30 degrees of tilt or more, used to force a scoring window open.
     */
    private static int focusCursor;
    private static int[][] levelTimes;
    /**
     * Steering contribution to the rate; when no steering is held it halves every frame.
     */
    private static int levelCount;
    private static int[] levelScores;
    private static Point playerSprite;
    private static Point logoSprite;
    private static Point iconSprite;
    private static Point bannerSprite;
    private static boolean awaitingInput;

    /**
     * The slot type in animalStates[i][0] picks the drawn width and height, a collision rect and
     * an enlarged hit box. A type outside 1–5 keeps the width and height stored earlier and leaves
     * the collision rect unchanged.
     */
    private void setAnimalSize(int animalIndex, int x, int y) {
        this.animalSizes[animalIndex][0] = x;
        this.animalSizes[animalIndex][1] = y;
        switch (this.animalStates[animalIndex][0]) {
            case 1:
                this.animalSizes[animalIndex][2] = 23;
                this.animalSizes[animalIndex][3] = 23;
                // Type 1 collides with its whole drawn rect.
                this.cellCosts[animalIndex][0] = this.animalSizes[animalIndex][0];
                this.cellCosts[animalIndex][1] = this.animalSizes[animalIndex][1];
                this.cellCosts[animalIndex][2] = this.animalSizes[animalIndex][2];
                this.cellCosts[animalIndex][3] = this.animalSizes[animalIndex][3];
                break;
            case 2:
                this.animalSizes[animalIndex][2] = 31;
                this.animalSizes[animalIndex][3] = 47;
                // Types 2–5 collide only along a strip at the bottom of the sprite. For example,
                // type 2 at y=100 gives strip y = 100+47-15 = 132 with height 15, so the strip
                // ends at the sprite's bottom edge, 147.
                this.cellCosts[animalIndex][0] = x;
                this.cellCosts[animalIndex][1] = (y + this.animalSizes[animalIndex][3]) - 15;
                this.cellCosts[animalIndex][2] = 31;
                this.cellCosts[animalIndex][3] = 15;
                break;
            case 3:
                this.animalSizes[animalIndex][2] = 58;
                this.animalSizes[animalIndex][3] = 55;
                this.cellCosts[animalIndex][0] = x;
                this.cellCosts[animalIndex][1] = (y + this.animalSizes[animalIndex][3]) - 22;
                this.cellCosts[animalIndex][2] = 58;
                this.cellCosts[animalIndex][3] = 22;
                break;
            case 4:
                this.animalSizes[animalIndex][2] = 27;
                this.animalSizes[animalIndex][3] = 33;
                this.cellCosts[animalIndex][0] = x;
                this.cellCosts[animalIndex][1] = (y + this.animalSizes[animalIndex][3]) - 25;
                this.cellCosts[animalIndex][2] = 27;
                this.cellCosts[animalIndex][3] = 25;
                break;
            case 5:
                this.animalSizes[animalIndex][2] = 21;
                this.animalSizes[animalIndex][3] = 25;
                this.cellCosts[animalIndex][0] = x;
                this.cellCosts[animalIndex][1] = (y + this.animalSizes[animalIndex][3]) - 20;
                this.cellCosts[animalIndex][2] = 21;
                this.cellCosts[animalIndex][3] = 20;
                System.out.println(new StringBuffer().append("animalCollisionRect[animalIndex][MINIGAME.RECT_X] : ").append(this.cellCosts[animalIndex][0]).toString());
                System.out.println(new StringBuffer().append("animalCollisionRect[animalIndex][MINIGAME.RECT_Y] : ").append(this.cellCosts[animalIndex][1]).toString());
                break;
        }
        // The hit box grows by about a third in each dimension and stays centred. For type 3,
        // width 58 shifts x left by 58/6 = 9 and gives width 58+19 = 77.
        this.hitBoxes[animalIndex][0] = x - (this.animalSizes[animalIndex][2] / 6);
        this.hitBoxes[animalIndex][1] = y - (this.animalSizes[animalIndex][3] / 6);
        this.hitBoxes[animalIndex][2] = this.animalSizes[animalIndex][2] + (this.animalSizes[animalIndex][2] / 3);
        this.hitBoxes[animalIndex][3] = this.animalSizes[animalIndex][3] + (this.animalSizes[animalIndex][3] / 3);
    }

    /**
     * Only true when the rect lies strictly inside the screen; touching any edge counts as not on
     * screen. If screenWidth is 240, then x=10 with w=230 reaches 240, which is not < 240, so the
     * result is false.
     */
    private static boolean isRectOnScreen(int[] rect) {
        if (rect[0] > 0 && rect[1] > 0 && rect[0] + rect[2] < screenWidth && rect[1] + rect[3] < screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Only true when the rect is wholly outside the screen; a rect whose edge lies exactly on a
     * screen edge still counts as on screen. A rect that straddles an edge makes both this and
     * isRectOnScreen return false.
     */
    private static boolean isRectOffScreen(int[] rect) {
        if (rect[0] + rect[2] >= 0 && rect[1] + rect[3] >= 0 && rect[0] <= screenWidth && rect[1] <= screenHeight) {
            return false;
        }
        return true;
    }

    // Returns the index of another active animal touching the rect, -1 for the player, -2 for nothing
    private int findCollidingAnimal(int excludedIndex, int[] rect) {
        // Only slots 0–4 are scanned, and only those whose state [1] is strictly between 1 and 6.
        // Type 3 is never reported. Slots are checked in index order before the player, so an
        // animal always takes precedence over the player.
        for (int i = 0; i < 5; i++) {
            if (this.animalStates[i][1] > 1 && this.animalStates[i][1] < 6 && intersects(this.animalSizes[i], rect) && i != excludedIndex && this.animalStates[i][0] != 3) {
                return i;
            }
        }
        if (intersects(this.playerPos, rect)) {
            return -1;
        }
        return -2;
    }

    /**
     * Puts a slot back to idle: type and state are 0, [4] goes back to its default of 3, flags [2]
     * and [3] are 1, and the sprite is parked at -5,-5 before resetSprite.
     */
    private void resetAnimal(int animalIndex) {
        this.animalStates[animalIndex][0] = 0;
        this.animalStates[animalIndex][1] = 0;
        this.animalStates[animalIndex][4] = 3;
        this.animalStates[animalIndex][2] = 0;
        this.animalStates[animalIndex][3] = 0;
        this.animalStates[animalIndex][5] = 0;
        this.animalStates[animalIndex][6] = 0;
        this.animalStates[animalIndex][8] = 0;
        this.animalTimestamps[animalIndex][1] = 0;
        this.animalTimestamps[animalIndex][2] = 0;
        this.animalTimestamps[animalIndex][0] = 0;
        this.animalTimestamps[animalIndex][3] = 0;
        this.animalFlags[animalIndex][0] = 0;
        this.animalFlags[animalIndex][1] = 0;
        this.animalFlags[animalIndex][2] = 1;
        this.animalFlags[animalIndex][3] = 1;
        this.animalSpeeds[animalIndex] = 0;
        this.animalCounters[animalIndex] = 0;
        this.animalSprites[animalIndex].x = -5;
        this.animalSprites[animalIndex].y = -5;
        resetSprite(this.animalSprites[animalIndex]);
    }

    private void spawnAnimal(int spawnMode, int animalIndex) {
        // The three timestamps come from three separate clock reads, so they can differ by a
        // millisecond.
        this.animalTimestamps[animalIndex][1] = System.currentTimeMillis();
        this.animalTimestamps[animalIndex][2] = System.currentTimeMillis();
        this.animalTimestamps[animalIndex][0] = System.currentTimeMillis();
        this.animalStates[animalIndex][1] = 1;
        // spawnMode becomes the slot type and picks [4] and a random [3] range for that type. An
        // unknown mode leaves the type unchanged even though the timestamps and state [1] have
        // already been set.
        switch (spawnMode) {
            case 1:
                this.animalStates[animalIndex][0] = 1;
                this.animalStates[animalIndex][4] = 3;
                this.animalStates[animalIndex][3] = random(1, 6);
                return;
            case 2:
                this.animalStates[animalIndex][0] = 2;
                this.animalStates[animalIndex][4] = 3;
                this.animalStates[animalIndex][3] = random(30, 51);
                return;
            case 3:
                this.animalStates[animalIndex][0] = 3;
                this.animalStates[animalIndex][4] = 2;
                this.animalStates[animalIndex][3] = random(70, 101);
                return;
            case 4:
                this.animalStates[animalIndex][0] = 4;
                this.animalStates[animalIndex][4] = 4;
                this.animalStates[animalIndex][3] = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Stage 0 decides the reward and shows its message. Stage 1 redraws each frame and waits for a
     * confirm key before applying the reward and moving on.
     */
    private static void setupRound() {
        if (stage == 0) {
            // Below or at 61 in playerStats[7]: a roll under 75 gives a gain from random(5, 10)
            // and a positive change from random(10, 20); otherwise there is no gain and the change
            // is negative. Above 60 the split is at 50 and the ranges double.
            int roll = random(0, 100);
            stats2[12] = 0;
            stats2[13] = 0;
            if (playerStats[7] <= 60) {
                if (roll < 75) {
                    stats2[12] = random(5, 10);
                    stats2[13] = random(10, 20);
                } else {
                    stats2[13] = -random(10, 20);
                }
            } else if (roll < 50) {
                stats2[12] = random(10, 20);
                stats2[13] = random(20, 40);
            } else {
                stats2[13] = -random(20, 40);
            }
            // The message depends only on the sign of the change.
            showMessage(stats2[13] < 0 ? 1016 : 1015, screenWidth >> 1, screenHeight >> 1, 126, screenHeight, 0);
            sprites[22].x = screenWidth >> 1;
            sprites[22].y = screenHeight - 40;
            stage++;
            return;
        }
        if (stage == 1) {
            // After an interrupt, each actor is refreshed by walking the list through next until
            // -1, and a full redraw is forced.
            if (interrupted) {
                currentActor = firstActor;
                while (currentActor != -1) {
                    actors[currentActor].refresh();
                    currentActor = actors[currentActor].next;
                }
                pendingAction |= 1;
                flag5 = true;
                GameScreen.render();
            }
            resetStage();
            resetSprite(sprites[22]);
            sprites2[9].drawFrame(graphics, 21, 0, screenHeight, 0, 0, 0);
            if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(18)) {
                stats[12] += stats2[12];
                // The change can push the value below zero, so it is clamped: 5 with a change of
                // -12 gives -7, which is stored as 0.
                levelGrid[6][0] += stats2[13];
                if (levelGrid[6][0] < 0) {
                    levelGrid[6][0] = 0;
                }
                // Once applied, clearedCount 25 or 6 switches screens; otherwise stats[5] decides
                // between advancing an entry and resetting the panel.
                if (clearedCount == 25 || clearedCount == 6) {
                    setScreen(6, 0);
                } else if (stats[5] == 0) {
                    advanceEntry(1);
                } else {
                    resetPanel();
                }
            }
        }
    }

    private void updateStage2() {
        // Each loading stage runs for one frame, and the stage++ below moves on to the next.
        if (stage >= 0 && stage <= 5) {
            if (stage == 0) {
                try {
                    // Failures while releasing sprites are ignored so loading can go on.
                    Point.releaseAll();
                } catch (Exception e) {
                }
                resetFlags();
                hasSave = clearedCount == 25;
            } else if (stage == 1) {
                setLocale(2);
                drawResultScreen();
            } else if (stage == 2) {
                setFlags(9, 1, 0, 1);
                setFlags(63, 1, 0, 1);
                // The sheet variant is chosen by the bit mask 1 << playerStats[1]; stage 7
                // releases with the same mask.
                setFlags(88, 1, 0, 1 << playerStats[1]);
                setFlags(89, 1, 0, 1);
                setFlags(68, 1, 0, 1);
                setFlags(32, 1, 0, 1);
            } else if (stage == 3) {
                initScene();
                // Stage 3 repeats until activeSprite is -1: stage-- here and stage++ below leave
                // it at 3.
                if (activeSprite != -1) {
                    stage--;
                }
            } else if (stage == 4) {
                beginLoad();
                playerSprite = new Point(sprites2[88], screenWidth >> 1, 117);
                playerSprite.setAnimation(1, -1);
                logoSprite = new Point(sprites2[88], screenWidth >> 1, 117);
                logoSprite.setAnimation(7, -1);
                backgroundSprite = new Point(sprites2[9], 88, 215);
                backgroundSprite.setAnimation(35, -1);
                iconSprite = new Point(sprites2[9], 88, 215);
                iconSprite.setAnimation(39, -1);
                bannerSprite = new Point(sprites2[9], screenWidth >> 1, 120);
                bannerSprite.setAnimation(-1, -1);
                initLevelState();
                resetStats();
                bumpTimer = 0;
                focusCount = 0;
                angle = 0;
                angularDelta = 0;
                focusSteps = 0;
                focusWrap = 0;
                accel = 0;
                accelTimer = 0;
                elapsedMs2 = 0;
                focusEnd = 0;
                focusCursor = 0;
                levelCount = 0;
                if (!hasSave) {
                    difficulty = playerStats[12];
                }
                currentScore = 0;
                // Target score and length come from levelTable[5][6] and [5][7] for the
                // difficulty. The length is in seconds, and zero or less leaves the round untimed;
                // for example, 60 becomes 60000 ms.
                targetScore = levelTable[5][6][difficulty];
                pausedTime = levelTable[5][7][difficulty];
                timeLeftMs = pausedTime;
                if (timeLeftMs > 0) {
                    timed = true;
                    timeLeftMs *= 1000;
                    pausedTime *= 1000;
                }
                setPhase(29, 0L);
            }
            // The bar fills by a quarter per stage and reaches 100 at stage 4.
            drawProgress((stage * 100) / 4, screenHeight - 10);
            if (stage < 5) {
                stage++;
                return;
            }
            // Stage 5 waits for any key before play begins.
            if (stage == 5 && pollKey() >= 0) {
                stage++;
                playEffect(0, 5, 1, 15);
                return;
            }
        } else if (stage == 6) {
            // An interrupt forces a redraw this frame.
            if (interrupted) {
                pendingAction = -1;
            }
            playerSprite.update(frameTime);
            // Only phases 31 and 32 run the balance simulation after the switch
            simulation:
            {
                switch (phase) {
                    case 29:
                        // Phase 29 only hands over to phase 30 on the next frame.
                        setPhase(30, 0L);
                        break simulation;
                    case 30:
                        // Difficulty 0 goes through the tutorial in phase 31; any other difficulty
                        // moves the banner to 50,100 and starts play in phase 32 directly.
                        if (pollKey() >= 0) {
                            if (difficulty != 0) {
                                bannerSprite.setSheet(sprites2[68]);
                                bannerSprite.x = 50;
                                bannerSprite.y = 100;
                                bannerSprite.setAnimation(-1, -1);
                                setPhase(32, 0L);
                            } else {
                                setPhase(31, 0L);
                            }
                        } else if (System.currentTimeMillis() % 1000 < 500) {
                            drawText(1, getText(690), screenWidth >> 1, screenHeight - 10, 17);
                        }
                        break simulation;
                    case 31:
                        // The tutorial waits 1500 ms and shows the message at 972 + step, then
                        // waits for a confirm. After the first confirm the banner animates, and
                        // after another 1500 ms the second message appears. The third message
                        // follows straight after a confirm, because gridTime stays 0. After the
                        // third confirm, step 3 starts play.
                        if (!awaitingInput || interrupted) {
                            if (alertTimer == 0) {
                                activeIndex = 0;
                                gridTime = 1500;
                                alertTimer++;
                            }
                            // The first tutorial confirm starts the banner animation.
                            if (activeIndex == 1 && bannerSprite.animation == -1) {
                                bannerSprite.setAnimation(38, -1);
                            }
                            if (!interrupted) {
                                if (gridTime > 0) {
                                    gridTime -= frameTime;
                                } else if (activeIndex == 3) {
                                    bannerSprite.setSheet(sprites2[68]);
                                    bannerSprite.x = 50;
                                    bannerSprite.y = 100;
                                    bannerSprite.setAnimation(-1, -1);
                                    setPhase(32, 0L);
                                } else {
                                    int messageId = 972 + activeIndex;
                                    activeIndex++;
                                    showMessage(messageId, screenWidth >> 1, screenHeight >> 1, (screenWidth >> 1) + 18, screenHeight, 1);
                                    awaitingInput = true;
                                    if (activeIndex == 1) {
                                        gridTime = 1500;
                                    }
                                }
                            }
                        } else {
                            backgroundSprite.draw();
                            if (isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(11)) {
                                awaitingInput = false;
                            }
                            return;
                        }
                        break;
                    case 32:
                        break;
                    case 33:
                        // Runs once, while alertTimer is still 0: it adds the windows hit times
                        // levelTable[5][5] to stat 12, unless hasSave.
                        if (alertTimer == 0 && !hasSave) {
                            adjustStat(12, stats2[12] * levelTable[5][5][difficulty], 16);
                        }
                        alertTimer++;
                        updateProgressBars();
                        pendingAction = -1;
                        break simulation;
                    case 39:
                        handleKeyInput();
                        break simulation;
                    default:
                        break simulation;
                }
                setPendingMenu(9, -1);
                // During play, key 18 or an interrupt restarts the game and hands over to phase
                // 39.
                if (phase == 32 && (isKeyPressed(18) || interrupted)) {
                    restartGame();
                    setPhase(39, 0L);
                    return;
                }
                // After the round ends, the first frame of 10 ms or more runs this down. The
                // result is 2 above target, 1 at target and 0 below. A non-zero result unlocks
                // difficulty + 1 while playerStats[12] < 5. Elapsed seconds: 60000 ms with 12500
                // left gives 60 - 12 = 48.
                if (delayTicks2 > 0) {
                    delayTicks2 -= frameTime;
                    if (delayTicks2 <= 0) {
                        if (currentScore > targetScore) {
                            playerStats[17] = 2;
                        } else if (currentScore == targetScore) {
                            playerStats[17] = 1;
                        } else {
                            playerStats[17] = 0;
                        }
                        if (!hasSave && playerStats[17] != 0 && playerStats[12] < 5) {
                            playerStats[12] = difficulty + 1;
                        }
                        stats2[21] = (int) ((pausedTime / 1000) - (timeLeftMs / 1000));
                        setPhase(33, 0L);
                    }
                    return;
                }
                if (bumpTimer > 0) {
                    bumpTimer -= frameTime;
                }
                // A score counts only while the countdown is below 1000 ms. Holding key 11 or 5
                // scores once, and setting focusCount to 0 closes the window.
                if (focusCount > 0) {
                    focusCount -= frameTime;
                    if (focusCount < 1000) {
                        if (isKeyDown(11) || isKeyDown(5)) {
                            focusCount = 0;
                            bumpTimer = 1000;
                            currentScore++;
                            playerSprite.setAnimation(8, 1);
                            playEffect(0, 10, 1, 20);
                            stats2[22] = stats2[22] + levelTable[5][5][difficulty];
                            stats2[12]++;
                            bannerSprite.setAnimation(1, 1);
                        } else if (focusCount <= 0) {
                            bannerSprite.setAnimation(3, 1);
                        }
                    }
                } else if (phase != 31) {
                    focusCount = random(3000, 6000);
                    logoSprite.setAnimation(7, -1);
                }
                // With frame 40 ms, 300 drops by 40 each frame to 20 and then -20. The xor of 20
                // and -20 is negative, so the impulse and the ramp reset to 0.
                if (focusSteps != 0) {
                    int previousSteps = focusSteps;
                    focusSteps -= sign(focusSteps) * frameTime;
                    if (focusWrap < 300) {
                        focusWrap += frameTime;
                        if (focusWrap > 300) {
                            focusWrap = 300;
                        }
                    }
                    if ((focusSteps ^ previousSteps) <= 0) {
                        focusSteps = 0;
                        focusWrap = 0;
                    }
                }
                // Steering is blocked in the tutorial until its third message. Holding a key sets
                // the impulse back to ±300 every frame.
                if (phase != 31 || activeIndex > 2) {
                    if (isKeyDown(10) || isKeyDown(3)) {
                        focusSteps = -300;
                    } else if (isKeyDown(12) || isKeyDown(4)) {
                        focusSteps = 300;
                    }
                }
                angularDelta = 0;
                if (focusSteps != 0) {
                    // At full ramp the rate is ±100 << 8 = ±25600, which is 100 degrees per
                    // second; a ramp of 150 gives 25600*150/300 = 12800.
                    levelCount = ((sign(focusSteps) * 100) * 256) * focusWrap;
                    levelCount /= 300;
                } else {
                    levelCount -= levelCount / 2;
                }
                angularDelta += levelCount;
                // An upright angle with no rate would never move, so a random nudge is drawn until
                // it is non-zero.
                while (angle == 0 && angularDelta == 0) {
                    angularDelta = random(-1, 2);
                }
                // A segment ends after levelTimes[0][focusEnd] seconds of play; the index moves on
                // at most one step per frame and stops at the last column.
                if (elapsedMs2 > levelTimes[0][focusEnd] * 1000 && focusEnd < levelTimes[0].length - 1) {
                    focusEnd++;
                }
                // Crossing upright resets the pull so that it builds up again from zero on the new
                // side.
                if ((angle ^ (angle + angularDelta)) < 0) {
                    accel = 0;
                    accelTimer = 0;
                }
                // Eases accel toward levelTimes[1][focusEnd] << 8 over levelTimes[2][focusEnd] ms,
                // scaled by levelScores[playerStats[16]] percent. With a duration of 1000, a
                // target of 2560 and frame 100, the timer reaches 100 and accel gains 2560*100/900
                // = 284. The divisor stays positive here because the timer is still below the
                // duration.
                if (accelTimer < (levelTimes[2][focusEnd] * levelScores[playerStats[16]]) / 100) {
                    accelTimer += frameTime;
                    if (accelTimer >= (levelTimes[2][focusEnd] * levelScores[playerStats[16]]) / 100) {
                        accelTimer = (levelTimes[2][focusEnd] * levelScores[playerStats[16]]) / 100;
                        accel = levelTimes[1][focusEnd] << 8;
                    } else {
                        accel += ((levelTimes[1][focusEnd] << 8) - accel) * frameTime / ((levelTimes[2][focusEnd] * levelScores[playerStats[16]]) / 100 - accelTimer);
                    }
                }
                // The pull acts in the direction of the current tilt, pushing it further from
                // upright.
                angularDelta += sign(angle) * accel;
                // The tutorial freezes the tilt until its first message is shown.
                if (phase == 31 && activeIndex == 0) {
                    angularDelta = 0;
                }
                // Rate 12800 over a 50 ms frame adds 640, which is 2.5 degrees.
                angle += (angularDelta * frameTime) / 1000;
                if (abs(angle >> 8) >= 30) {
                    focusCursor += frameTime;
                } else {
                    focusCursor = 0;
                }
                // Staying at 30 degrees or more for over 2000 ms with no window open forces one
                // open at once.
                if ((focusCount <= 0 || focusCount > 1000) && focusCursor > 2000) {
                    focusCount = 1000;
                    focusCursor = 0;
                }
                // 0: still balancing, 1: tipped over, 2: time is up
                int outcome = 0;
                // At 90 degrees the tutorial clamps the angle to ±23040 and goes on, while play
                // ends with outcome 1.
                if (abs(angle >> 8) >= 90) {
                    if (phase == 31) {
                        angle = sign(angle) * 23040;
                    } else {
                        outcome = 1;
                    }
                } else if (playerSprite.animation != 8 || playerSprite.isFinished()) {
                    int absAngle = abs(angle >> 8);
                    if (absAngle > 90) {
                        angle = sign(angle) * 23040;
                        absAngle = abs(angle >> 8);
                    }
                    if (absAngle < 30) {
                        playerSprite.setAnimation(1, -1);
                    } else if (absAngle < 60) {
                        playerSprite.setAnimation(angle < 0 ? 2 : 4, -1);
                    } else {
                        playerSprite.setAnimation(angle < 0 ? 3 : 5, -1);
                    }
                }
                // Time only runs out on a timed round, and not during animation 8.
                if ((playerSprite.animation != 8 || playerSprite.isFinished()) && timeLeftMs <= 0 && timed) {
                    outcome = 2;
                }
                if (outcome != 0) {
                    // Reaching the target plays animation 9; otherwise the window is closed and
                    // animation 6 plays.
                    if (currentScore >= targetScore) {
                        playerSprite.setAnimation(9, -1);
                        delayTicks2 = 10;
                    } else {
                        focusCount = 0;
                        bumpTimer = 0;
                        playerSprite.setAnimation(6, 1);
                        delayTicks2 = 10;
                    }
                }
                // The clock and segment time only advance in phase 32.
                if (phase == 32) {
                    timeLeftMs -= frameTime;
                    elapsedMs2 += frameTime;
                }
                pendingAction = -1;
            }
            if (pendingAction == -1) {
                sprites2[88].loadVariant(playerStats[1]);
                sprites2[88].setVariant(playerStats[1]);
                // In phase 32 the full background is painted only on the frame when alertTimer is
                // still 0; the HUD branch below increments it.
                if (alertTimer == 0 || phase != 32) {
                    fillRegion(graphics, 0, 0, screenWidth, screenHeight, 10, 6734077, 220085);
                    for (int x = 0; x < screenWidth; x += 27) {
                        sprites2[32].drawFrame(graphics, ((x / 27) % 3) + 1, x, 95, 0, 0, 0);
                    }
                }
                // Three bands of cells have y offsets of a cosine scaled by >> 8 with amplitudes
                // 1, 2 and 3. The lower two bands take their phase from timeLeftMs and x, so they
                // move while the clock runs.
                for (int x = 0; x < screenWidth; x += 30) {
                    fillRegion(graphics, x, 79 + ((cos(angleQuarter) * 1) >> 8), 30, 30, 7, 14610886, 6524916);
                }
                for (int x = 0; x < screenWidth; x += 30) {
                    fillRegion(graphics, x, 108 + ((cos(angleQuarter - ((int) ((timeLeftMs / 10) + x))) * 2) >> 8), 30, 40, 10, 6524916, 2910708);
                }
                for (int x = 0; x < screenWidth; x += 10) {
                    fillRegion(graphics, x, 147 + ((cos(angleQuarter - ((int) ((timeLeftMs / 20) + x))) * 3) >> 8), 10, 80, 13, 2910708, 236517);
                }
                playerSprite.draw();
                if (focusCount > 0 && focusCount < 1000) {
                    logoSprite.draw();
                }
                sprites2[89].drawFrame(graphics, 0, screenWidth >> 1, 180, 0, 0, 0);
                graphics.setColor(16711680);
                // Whole degrees are converted to units where angleFull is a full turn, and the
                // marker is placed 35 pixels from the pivot at (screenWidth/2, 180).
                int tilt = (angle >> 8) * angleFull / 360;
                int swingX = (35 * cos(angleQuarter - tilt)) >> 8;
                int swingY = (35 * cos((angle >> 8) * angleFull / 360)) >> 8;
                int frame;
                // While bumpTimer runs, frame 3 flashes on and off every 100 ms.
                if (bumpTimer > 0 && System.currentTimeMillis() % 200 < 100) {
                    frame = 3;
                } else {
                    frame = 1;
                }
                sprites2[89].drawFrame(graphics, frame, (screenWidth >> 1) + swingX, 180 - swingY, 0, 0, 0);
                if (bannerSprite.animation != -1) {
                    // In the tutorial the banner follows the swinging marker; in other phases it
                    // is cleared once its animation has finished.
                    if (phase == 31) {
                        bannerSprite.x = (screenWidth >> 1) + swingX;
                        bannerSprite.y = 180 - swingY;
                    } else if (bannerSprite.isFinished()) {
                        bannerSprite.setAnimation(-1, -1);
                    }
                    bannerSprite.update(frameTime);
                    bannerSprite.draw();
                }
                if (focusCount > 0 && focusCount < 1000) {
                    iconSprite.x = (screenWidth >> 1) + swingX - 6;
                    iconSprite.y = 180 - swingY - 5;
                    iconSprite.update(frameTime);
                }
                // Overlays depend on phase: the title in 30, result rows in 33, the pause banner
                // in 31, and otherwise the map in 39 or the HUD.
                if (phase == 30) {
                    drawLevelTitle();
                } else if (phase == 33) {
                    drawRows(35, 15, 30);
                } else if (phase != 31) {
                    if (phase == 39) {
                        reloadMap();
                    } else {
                        drawPendingText();
                        drawHud();
                        alertTimer++;
                        if (focusCount > 0 && focusCount < 1000) {
                            iconSprite.draw();
                        }
                    }
                } else if (awaitingInput) {
                    drawPauseBanner();
                }
                // Clears the redraw request, so the next frame redraws only if something sets it
                // again.
                pendingAction = 0;
                return;
            }
        } else if (stage == 7) {
            // Teardown mirrors stage 2, using mode 2 with the same variant mask, and releases
            // slots 10, 7, 6 and 5.
            resetPanel();
            playerSprite = null;
            logoSprite = null;
            backgroundSprite = null;
            bannerSprite = null;
            releaseSlot(10);
            releaseSlot(7);
            releaseSlot(6);
            releaseSlot(5);
            setFlags(9, 2, 0, 1);
            setFlags(68, 2, 0, 1);
            setFlags(88, 2, 0, 1 << playerStats[1]);
            setFlags(89, 2, 0, 1);
            setFlags(63, 2, 0, 1);
            setFlags(32, 2, 0, 1);
            initScene();
        }
    }
}
