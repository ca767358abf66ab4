public class GameCanvasBase extends Platform {

    /**
     * Both halves return early unless mode is 14, so in other modes only clipping, the reset
     * branch and the bit 2 decision take effect.
     */
    private void update() {
        int key;
        // Resets the clip so a clip set by earlier drawing cannot hide parts of this frame.
        Platform.graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
        if (lastFrame != 0) {
            finished = true;
        }
        if (stage == 0 || Platform.stopped) {
            GameCanvasBase.pendingAction = -1;
            gameOver2 = true;
            finished = true;
            if (lastFrame != 0) {
                initSlide();
                slideOffset = 0;
            }
            stage++;
        }
        // Bit 2 is granted only when not stopped and outside phases 12, 13, 15 and 18; phase 16
        // also needs hintCount to be 2.
        if (phase2 != 12 && phase2 != 13 && phase2 != 15 && phase2 != 18 && phase2 != 12 && !Platform.stopped &&
                (phase2 != 16 || hintCount == 2)) {
            GameCanvasBase.pendingAction |= 2;
        }
        if (phase2 != 12 && phase2 != 13 && (GameCanvasBase.pendingAction & 2) != 0) {
            // Track progress through the cheat key sequence
            if ((key = Platform.readKey()) == cheatCode[cheatIndex]) {
                // A matching key advances the cursor, and a complete match wraps it to 0 and turns
                // the mode on; -1 means no key, and any other key sends the cursor back to 0.
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatIndex = 0;
                    cheatActive = true;
                }
            } else if (key != -1) {
                cheatIndex = 0;
            }
            // Each frame that key 16 is held in this mode, these stats and column 0 of every
            // levelGrid row are set to fixed values again.
            if (cheatActive && Platform.isKeyHeld(16)) {
                stats[5] = 5;
                stats[12] = 9999;
                stats[1] = 300;
                for (int i = 0; i < levelGrid.length; i++) {
                    levelGrid[i][0] = 250;
                }
            }
            // Key 17 zeroes stats[5] and jumps levelIndex to 34, but only when no script is
            // active.
            if (cheatActive && Platform.isKeyHeld(17) && activeScript == -1) {
                stats[5] = 0;
                levelIndex = 34;
            }
            if (cheatActive) {
                System.out.println("cheat mode");
            }
            // On the first pass of bonus2 states 1, 2 and 3, changeState gets argument 17 in scene
            // 2 and 1 otherwise.
            if (comboLength == 0) {
                if (bonus2 == 1 || bonus2 == 3 || bonus2 == 2) {
                    if (currentScene != 2) {
                        changeState(1, 0);
                    } else {
                        changeState(17, 0);
                    }
                }
            }
            // One-shot: clearing bonusTimer keeps script 33 from loading again, and lastScore 400
            // restarts the countdown.
            if (bonus2 == 3 && lastScore == 18 && bonusTimer == 1) {
                loadScript(33);
                bonusTimer = 0;
                lastScore = 400;
            }
            if (lastScore != -1 && lastScore <= 0) {
                switch (bonus2) {
                    case 0:
                        if (levelIndex == -1) {
                            GameScreen.runAction(11);
                            setActivity(0, true);
                        } else {
                            setState(1, 0);
                        }
                        break;
                    case 1:
                        // When bonusCounter is not 2, the first pass only bumps comboLength and
                        // later passes do nothing.
                        if (bonusCounter == 2) {
                            setState(5, 0);
                            bonusCounter = 2;
                        } else if (comboLength == 0) {
                            comboLength++;
                        }
                        break;
                    case 2:
                        // Two stages: the first pass loads script 34 and restarts the countdown at
                        // 50; about 50 frames later the second pass calls setState(5, 0).
                        if (comboLength == 0) {
                            loadScript(34);
                            try {
                                Point.flush();
                            } catch (Exception e) {
                            }
                            // Flush failures are ignored so the countdown and the flag below are
                            // still set.
                            lastScore = 50;
                            levelInfo[bestScore][2] = 0;
                            comboLength++;
                        } else {
                            setState(5, 0);
                        }
                        break;
                    case 3:
                        // Same two-stage pattern as case 2, with a 25-frame wait and no script.
                        if (comboLength == 0) {
                            comboLength++;
                            lastScore = 25;
                        } else {
                            setState(5, 0);
                        }
                        break;
                    case 4:
                        // With no boss active, restores bonusCounter and the saved argument;
                        // otherwise script 7 runs again on every frame this state lasts.
                        if (activeBoss == -1) {
                            setState(bonusCounter, prevStateArg);
                        } else {
                            GameScreen.runScript(7);
                        }
                        break;
                    case 5:
                        if (comboLength == 0) {
                            GameScreen.runScript(4);
                            if (bonusCounter == 2 || bonusCounter == 3 || bonusCounter == 1) {
                                int rounds = 1;
                                // For bonusCounter 2 the round count is levelInfo[10][1] + 1, so a
                                // stored 2 gives 3 rounds, and stats[27] counts these events.
                                if (bonusCounter == 2) {
                                    rounds = levelInfo[10][1] + 1;
                                    stats[27]++;
                                }
                                for (int round = 0; round < rounds; round++) {
                                    int roundNumber = round + 1;
                                    int unitCost = stats[9];
                                    // Example: stats[9] = 3 with config[4] = 2 gives unitCost 4.
                                    if (config[4] == 2) {
                                        unitCost++;
                                    }
                                    // For bonusCounters 1 and 2 each round adds 1 to stat 10 and
                                    // subtracts twice the unit cost from stat 1, which is -8 for
                                    // unitCost 4.
                                    if (bonusCounter == 2 || bonusCounter == 1) {
                                        int statDelta = -unitCost * 2;
                                        adjustStat(10, 1, 16);
                                        adjustStat(1, statDelta, 16);
                                        applySpeed(16, roundNumber);
                                    } else {
                                        // A stats[7] of 0 is replaced by stats[8] before it
                                        // indexes bitmapRows.
                                        if (stats[7] == 0) {
                                            stats[7] = stats[8];
                                        }
                                        int tier;
                                        // levelGrid[6][0] selects the tier: below 83 gives 0, 83
                                        // to 165 gives 1, 166 and above gives 2.
                                        if (levelGrid[6][0] < 83) {
                                            tier = 0;
                                        } else if (levelGrid[6][0] < 166) {
                                            tier = 1;
                                        } else {
                                            tier = 2;
                                        }
                                        byte limit = 0;
                                        // If stats[7] is still 0, limit stays 0, which makes the
                                        // step below 0.
                                        if (stats[7] != 0) {
                                            limit = bitmapRows[tier][stats[7] - 1];
                                        }
                                        // Distance to the next event ahead of the current position
                                        int event = eventStart;
                                        int distance = 0;
                                        while (event < animationFrames[levelIndex].length) {
                                            // Finds the first event past the current position,
                                            // entryTable[levelIndex][0] - stats[5], and saves it
                                            // in eventStart so later scans resume there; for
                                            // example entry 100 and stats[5] 30 put the position
                                            // at 70, so an event at 85 gives distance 15.
                                            if (animationFrames[levelIndex][event][0] > entryTable[levelIndex][0]
                                                    - stats[5]) {
                                                eventStart = event;
                                                distance = animationFrames[levelIndex][event][0]
                                                        - entryTable[levelIndex][0] + stats[5];
                                                break;
                                            }
                                            event++;
                                        }
                                        // When no event lies ahead, 65535 stands for no cap from
                                        // events.
                                        if (distance == 0) {
                                            distance = 65535;
                                        }
                                        int step;
                                        // The step is minus the smallest of stats[5], limit and
                                        // distance; for example stats[5] 30, limit 20 and distance
                                        // 15 give -15.
                                        if (stats[5] > limit || stats[5] > distance) {
                                            if (distance > limit) {
                                                step = -limit;
                                            } else {
                                                step = -distance;
                                            }
                                        } else {
                                            step = -stats[5];
                                        }
                                        // The cost scales with stats[7] + 1, so stats[7] 2 with
                                        // unitCost 4 gives -12; config[1] = 2 replaces this with a
                                        // flat -2 × unitCost.
                                        int statDelta = -(stats[7] + 1) * unitCost;
                                        if (config[1] == 2) {
                                            statDelta = unitCost * -2;
                                        }
                                        adjustStat(5, step, 16);
                                        adjustStat(10, 1, 16);
                                        adjustStat(1, statDelta, 16);
                                        applySpeed(16, roundNumber);
                                    }
                                    // After each round attackTimer is cleared and the actors in
                                    // slots 8 to 12 and 14 refresh from the changed stats.
                                    attackTimer = 0;
                                    for (int slot = 8; slot <= 12; slot++) {
                                        actors[actorIds[slot]].refreshState();
                                    }
                                    actors[actorIds[14]].refreshState();
                                }
                                if (bonusCounter == 2 && stats[1] > 0) {
                                    int chance;
                                    // The chance grows with the round count: 1 round gives 5, 2
                                    // give 7, 3 give 10, and any other count falls back to 5.
                                    if (rounds == 3) {
                                        chance = 10;
                                    } else if (rounds == 2) {
                                        chance = 7;
                                    } else {
                                        chance = 5;
                                    }
                                    for (int slot = 8; slot <= 12; slot++) {
                                        // Rows 0 to 4 of levelGrid belong to actor slots 8 to 12;
                                        // a row whose column 1 is not 6 has that column cleared
                                        // and its actor unhidden when the random draw does not
                                        // exceed the chance.
                                        if (levelGrid[slot - 8][1] != 6
                                                && chance >= Platform.randomInt(0, 10)) {
                                            levelGrid[slot - 8][1] = 0;
                                            actors[actorIds[slot]].hidden = 0;
                                        }
                                    }
                                }
                            }
                            // Marks the first pass as done so the rounds do not repeat on later
                            // frames.
                            comboLength++;
                        }
                        // The turn waits while boxY entries 5, 1 or 10 are non-zero or any boss or
                        // script is active; entries 5 and 1 also keep levelInfo[bestScore][2] at
                        // 0.
                        if (boxY[5] != 0 || boxY[1] != 0 || boxY[10] != 0 || activeBoss != -1 || activeScript != -1
                                || activeScript2 != -1) {
                            if (boxY[5] != 0 || boxY[1] != 0) {
                                levelInfo[bestScore][2] = 0;
                            }
                        } else {
                            // Once everything has settled, the row flag becomes -1 and the turn
                            // ends.
                            levelInfo[bestScore][2] = -1;
                            gameOver2 = true;
                            if (bonusCounter == 2 || bonusCounter == 1) {
                                // A queued comboTimer action takes precedence and is consumed
                                // once; otherwise the game returns to state 1.
                                if (comboTimer != 0) {
                                    levelInfo[bestScore][2] = 0;
                                    runAction(comboTimer, 1);
                                    comboTimer = 0;
                                } else {
                                    setState(1, 0);
                                }
                            } else if (bonusCounter == 3) {
                                boolean forceEnd = false;
                                // config[16] picks the end rule: values 0 and 1 end when past
                                // level 1 with levelGrid[6][0] at or below 0, value 2 ends on that
                                // grid value or when stats[9] is 0, and other values never force
                                // an end.
                                switch (config[16]) {
                                    case 0:
                                    case 1:
                                        if (levelIndex > 1 && levelGrid[6][0] <= 0) {
                                            forceEnd = true;
                                        }
                                        break;
                                    case 2:
                                        if (levelGrid[6][0] <= 0 || stats[9] == 0) {
                                            forceEnd = true;
                                        }
                                        break;
                                }
                                // The checks run in priority order: forced end, no remaining
                                // stats[5], queued combo action, not yet at the saved event's
                                // position, and finally a trigger event at that exact position.
                                if (forceEnd) {
                                    runAction(53, 1);
                                } else if (stats[5] == 0) {
                                    advanceEntry(0);
                                } else if (comboTimer != 0) {
                                    runAction(comboTimer, 1);
                                    comboTimer = 0;
                                } else if (animationFrames[levelIndex][eventStart][0] != entryTable[levelIndex][0]
                                        - stats[5]) {
                                    // When cutsceneDone is false and stats[1] has run out, actors
                                    // 8 to 12 are reset before the next action.
                                    if (!cutsceneDone && stats[1] <= 0) {
                                        for (int slot = 8; slot <= 12; slot++) {
                                            actors[actorIds[slot]].resetState();
                                        }
                                    }
                                    if (attackTimer != 0) {
                                        runAction(attackTimer, 1);
                                    } else {
                                        setState(bonusCounter, 0);
                                    }
                                } else if (!runTriggerEvent()) {
                                    setState(bonusCounter, 0);
                                }
                                // The high bits of boxY[10] (>> 8) are subtracted from stats[10],
                                // and a script may start only when the difference is a multiple of
                                // 10, stats[5] is above 15 and no secondary script is running.
                                int progress = stats[10] - (boxY[10] >> 8);
                                if ((progress % 10) == 0 && stats[5] > 15 && activeScript2 <= -1) {
                                    // Pick a random entry among those whose conditions are met
                                    int pick = -1;
                                    int[] candidates = new int[14];
                                    int candidateCount = 0;
                                    for (int i = 0; i < 14; i++) {
                                        // Flags each of the 14 entries whose conditions hold and
                                        // counts them.
                                        if (checkEntryConditions(i)) {
                                            candidates[i] = 1;
                                            candidateCount++;
                                        } else {
                                            candidates[i] = 0;
                                        }
                                    }
                                    if (candidateCount > 0) {
                                        int[] choices;
                                        do {
                                            // Collects the flagged indices into a dense array,
                                            // resetting candidateCount while refilling it; for
                                            // example flags on 2, 5 and 9 give choices {2, 5, 9},
                                            // and one of them is drawn at random.
                                            choices = new int[candidateCount];
                                            candidateCount = 0;
                                            for (int i = 0; i < candidates.length; i++) {
                                                if (candidates[i] == 1) {
                                                    choices[candidateCount++] = i;
                                                }
                                            }
                                        } while ((pick = choices[Platform.randomInt(0, candidateCount)]) < 0);
                                    }
                                    // pick stays -1 when nothing qualified, and then no script
                                    // starts.
                                    if (pick >= 0) {
                                        runScript(pick);
                                    }
                                }
                                // Triggers are updated after every bonusCounter 3 end of turn,
                                // whichever branch ran.
                                updateTriggers();
                            }
                        }
                        break;
                    case 7:
                        // Waits until the slide timer is 0 and lastFrame is exactly 4 or 1 before
                        // restoring the saved state and running script 8.
                        if (slideTimer == 0 && (lastFrame == 4 || lastFrame == 1)) {
                            setState(bonusCounter, prevStateArg);
                            GameScreen.runScript(8);
                        }
                        break;
                    case 8:
                        // First pass: resets activity, switches to state 1 and marks the row flag
                        // 0.
                        if (comboLength == 0) {
                            setActivity(0, false);
                            changeState(1, 0);
                            levelInfo[bestScore][2] = 0;
                            comboLength++;
                        }
                        // Completion waits until boxY entries 10 and 1 are both 0; the activity
                        // chosen next depends on bonus2 as it stands after setState.
                        if (boxY[10] == 0 && boxY[1] == 0) {
                            setState(bonusCounter, prevStateArg);
                            if (bonus2 == 4) {
                                setActivity(0, false);
                                bonusCounter = 1;
                            } else if (bonus2 == 1) {
                                setActivity(0, false);
                            } else if (bonus2 == 3) {
                                setActivity(stats[8], false);
                            }
                            // changeState(1, 0) applies only if comboLength reads 0 here;
                            // otherwise the state returns to menuIndex.
                            if (comboLength == 0 && (bonus2 == 1 || bonus2 == 3 || bonus2 == 2)) {
                                changeState(1, 0);
                            } else {
                                changeState(menuIndex, 0);
                            }
                            levelInfo[bestScore][2] = -1;
                            // Stores 3 - stats[7] as a byte, so stats[7] 1 stores 2.
                            levelInfo[3][1] = (byte) (3 - stats[7]);
                            gameOver2 = true;
                        }
                        break;
                }
            } else if (lastScore > 0 && (bonus2 != 3 || activeScript == -1)) {
                // Ticks the countdown down by one per frame; in bonus2 3 it pauses while a script
                // is active.
                lastScore--;
            }
            if (mode != 14) {
                // This return also skips GameScreen.update and all drawing for the frame.
                return;
            } else {
                // scriptRunning starts true, so when stopped or clearedCount is 7 the active
                // script is neither stepped nor stopped.
                boolean scriptRunning = true;
                if (!Platform.stopped && clearedCount != 7) {
                    scriptRunning = stepScript();
                }
                if (!scriptRunning) {
                    // Script 8 chains straight into script 9; scripts 31 to 33 arm a 6-frame
                    // countdown before the script is stopped.
                    if (activeScript == 8) {
                        loadScript(9);
                    } else {
                        if (activeScript >= 31 && activeScript <= 33) {
                            lastScore = 6;
                        }
                        stopScript();
                        // Script 4 follows unless config[46] is 2 or bonus2 is 4.
                        if (config[46] != 2 && bonus2 != 4) {
                            GameScreen.runScript(4);
                        }
                    }
                }
                // Actors form a singly linked list that starts at firstActor, follows next and
                // ends at -1; currentActor is static, so other code can read which actor is being
                // processed.
                currentActor = firstActor;
                while (currentActor != -1) {
                    actors[currentActor].tick();
                    currentActor = actors[currentActor].next;
                }
                // Scrolling updates after every actor has moved.
                updateScroll();
                if (paused) {
                    boolean targetChanged = false;
                    // powerTimer keeps the last seen lastTarget, so a change is detected once and
                    // forces a restart below.
                    if (powerTimer != lastTarget) {
                        powerTimer = lastTarget;
                        targetChanged = true;
                    }
                    // Music is left alone during bosses 27 to 29, in bonus2 2, in phases 12 and
                    // 13, and while stopped unless the phase is 15 or 18.
                    if (activeBoss != 27 && activeBoss != 28 && activeBoss != 29
                            && ((!Platform.stopped || phase2 == 15 || phase2 == 18)
                            && bonus2 != 2 && phase2 != 12 && phase2 != 13)) {
                        // Scene 2 always uses track 1: if another track is at the play position,
                        // or track 1 has stopped playing, it flushes and starts track 1 again.
                        if (currentScene == 2) {
                            if (getPlayPosition(0) != 1
                                    || getPlayPosition(0) == 1 && !isEffectPlaying(0)) {
                                if (isEffectPlaying(0) && getPlayPosition(0) != 1) {
                                    try {
                                        Point.flush();
                                    } catch (Exception e) {
                                    }
                                }
                                playEffect(0, 1, 0, 15);
                            }
                        } else if (targetChanged || getPlayPosition(0) != lastTarget
                                || getPlayPosition(0) == lastTarget && !isEffectPlaying(0)) {
                            if (isEffectPlaying(0) && getPlayPosition(0) != lastTarget) {
                                try {
                                    Point.flush();
                                } catch (Exception e) {
                                }
                            }
                            playEffect(0, lastTarget, 0, 15);
                        }
                    }
                }
            }
        }
        // GameScreen.update runs on every frame that reaches here, whether or not bit 2 was set.
        GameScreen.update();
        if (mode != 14) {
            return;
        } else {
            // config[46] values 3 and 2 run script 5 and clear the flag, skipping all drawing and
            // the bit 2 clear on this frame.
            if (config[46] == 3 || config[46] == 2) {
                GameScreen.runScript(5);
                config[46] = 0;
            } else {
                // Both the route unlock and the pending sound are one-shot and consumed here.
                if (isRouteLocked) {
                    isRouteLocked = false;
                    GameScreen.runScript(4);
                }
                if (pendingSound != 0) {
                    runAction(pendingSound, 1);
                    pendingSound = 0;
                }
                // Bit 1, set by the previous frame's overlay or by the -1 reset, skips clearing
                // the area below the 18-pixel header.
                if ((GameCanvasBase.pendingAction & 1) == 0) {
                    Platform.fillArea(Platform.graphics, 0, 18, Platform.screenWidth, Platform.screenHeight - 18);
                }
                // By Java precedence the condition is (bit 2 and phase not 3, 11, 12 or 19) or
                // finished; actors are then painted with a downward translate of 12, which is
                // undone afterwards.
                if ((GameCanvasBase.pendingAction & 2) != 0
                        && (phase2 != 3 && phase2 != 11 && phase2 != 12 && phase2 != 19) || finished) {
                    currentActor = firstActor;
                    Platform.graphics.setColor(4364025);
                    Platform.graphics.fillRect(0, 0, Platform.screenWidth, 18);
                    Platform.graphics.translate(0, 12);
                    while (currentActor != -1) {
                        // In scene 2, Point.drawAt draws at the origin once, before the first
                        // actor.
                        if (currentScene == 2 && currentActor == firstActor) {
                            Point.drawAt(Platform.graphics, 0, 0, 0);
                        }
                        actors[currentActor].paint();
                        currentActor = actors[currentActor].next;
                    }
                    Platform.graphics.translate(0, -12);
                }
                // GameScreen.render is skipped only when finished is set and pendingAction is 0.
                if (!finished || GameCanvasBase.pendingAction != 0) {
                    GameScreen.render();
                }
                if (finished) {
                    finished = false;
                }
                Platform.fillArea(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                // Screen transition overlay
                if (lastFrame != 0 && !Platform.stopped) {
                    Platform.graphics.setColor(0);
                    // lastFrame bits pick the style: bits 1 or 2 give a spotlight in a 400-pixel
                    // box around the screen centre, bits 4 or 8 give two half-height bars, and no
                    // bit gives a full frame.
                    if ((lastFrame & 1) == 0 && (lastFrame & 2) == 0) {
                        if ((lastFrame & 4) == 0 && (lastFrame & 8) == 0) {
                            Platform.drawFrame(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                        } else {
                            // With screenHeight 320, the top bar sits at y -160 + slideOffset and
                            // the bottom bar at 320 - slideOffset, so at offset 160 they meet in
                            // the middle.
                            Platform.drawFrame(Platform.graphics, 0, -(Platform.screenHeight >> 1) + slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
                            Platform.drawFrame(Platform.graphics, 0, Platform.screenHeight - slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
                        }
                    } else {
                        Platform.drawSpotlight((Platform.screenWidth >> 1) - 200, (Platform.screenHeight >> 1) - 250, 400, 400, 90, slideOffset);
                    }
                    // Setting bit 1 makes the next frame skip the play-area fill so the overlay is
                    // not wiped out.
                    GameCanvasBase.pendingAction |= 1;
                    gameOver2 = true;
                }
                GameCanvasBase.pendingAction &= ~2;
            }
        }
    }

    /**
     * Music handling runs only while this is true.
     */
    static boolean paused;
    static boolean musicOn = true;
    static Point[] sprites = new Point[25];
    /**
     * Counts passes through the reset branch; 0 marks the first frame.
     */
    private static int stage;
    static int hintCount;
    static int mode;
    static int clearedCount;
    static int phase2;
    static int menuIndex;
    /**
     * Bit flags: 1 means an overlay was drawn last frame, 2 enables logic and actor drawing for
     * this frame, and -1 sets all bits.
     */
    static int pendingAction;
    static int[] stats = new int[33];
    static int[] boxY = new int[33];
    /**
     * Rows 0 to 4 map to actor slots 8 to 12; column 0 of row 6 selects the tier.
     */
    static int[][] levelGrid = new int[9][3];
    /**
     * Maps a slot number to an index into actors.
     */
    static byte[] actorIds = new byte[35];
    static int bonusPoints3;
    static int timer;
    static int mode2;
    static int pageIndex;
    static boolean finished;
    static int pendingSound;
    private static int[] cheatCode;
    private static int cheatIndex;
    private static boolean cheatActive;
    static int currentScene;
    static int sceneTick;
    private static int slideOffset;
    /**
     * Bit mask choosing the transition overlay style; 0 means no transition.
     */
    private static int lastFrame;
    private static int slideTimer;
    static boolean gameOver2;
    static int hintTimer;
    /**
     * Action id queued to run at the end of a turn; 0 means none.
     */
    private static int comboTimer;
    private static boolean cutsceneDone;
    static int activeScript;
    static int jumpCount;
    /**
     * Column 2 of row bestScore is set to 0 while a turn is in progress and to -1 when it
     * finishes.
     */
    static byte[][] levelInfo;
    static int bestScore;
    static int colCount;
    /**
     * Pool of actors linked through next, starting at firstActor.
     */
    static Actor[] actors;
    static int firstActor;
    static int currentActor;
    private static int bonusTimer;
    static int bonus2;
    static int bonusCounter;
    /**
     * Frame countdown that triggers the bonus2 handler at 0; -1 means off.
     */
    static int lastScore;
    /**
     * Pass counter for the current bonus2 handler; 0 means the first pass.
     */
    static int comboLength;
    private static int prevStateArg;
    static int levelIndex;
    static byte[][] bitmapRows;
    static short[][][] animationFrames;
    /**
     * Scan cursor into animationFrames[levelIndex] that only moves forward during resolution
     * rounds.
     */
    private static int eventStart;
    static int activeBoss;
    static int[] config;
    static short[][] entryTable;
    static int activeScript2;
    static int attackTimer;
    private static boolean isRouteLocked;
    /**
     * Music track to play; powerTimer holds its previous value for change detection.
     */
    private static int lastTarget;
    private static int powerTimer;
}
