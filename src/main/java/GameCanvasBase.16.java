/**
 * Drives one game level as a per-frame state machine: runStage is called repeatedly and advances
 * the static stage counter through loading stages 0 to 5, a play stage 6 and a teardown stage 7,
 * with all state kept in static fields that persist between frames. In stage 6 the phase value
 * picks a handler (intro, texts, running play, results, exit). Actors are then placed relative to
 * cameraActor, updated, and redrawn whenever pendingAction is -1. The static sound helpers wrap
 * Point's audio calls and swallow their exceptions, so an audio failure never aborts a frame.
 */
public class GameCanvasBase extends Platform {
    static final int TAG_COIN = 18;
    static final int STAT_TIME = 21;
    static final int STATE_RUNNING = 37;

    static boolean soundEnabled;
    static Point[] sprites = new Point[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static byte[] flags2 = new byte[97];
    private static int stage;
    static int mode;
    static int clearedCount;
    static int phase2;
    static int pendingAction;
    static int numPassages;
    static int numBeings;
    static int beingIndex;
    static int index3;
    static int numLevels;
    static int bonusPoints3;
    static int numRows;
    private static int activeSprite;
    static int mode2;
    static int pageIndex;
    static int offsetX;
    static int offsetY;
    static int cameraCol;
    static int cameraRow;
    static int numCols;
    static int numBodies;
    static int cursorIndex;
    static int joyConstant;
    static int flashCounter;
    static Actor[] actors;
    static int firstActor;
    static int currentActor;
    static int lastChoice;
    static int lastSlot;
    static int overlayIndex;
    static int currentScene;
    static int delayTicks;
    static int[] playerStats;
    private static int phase;
    private static long timeLeftMs;
    private static long alertTimer;
    private static long pausedTime;
    private static boolean hasSave;
    static int difficulty;
    private static int targetScore;
    private static int currentScore;
    private static Point backgroundSprite;
    static int[] stats2;
    private static int delayTicks2;
    private static boolean timed;
    static int[][][] levelTable;
    private static int activeIndex;
    static int menuOffset;
    private static Point buttonSprite;
    static Point coverSprite;
    static int coverCount;
    private static int coinTotal;
    static byte[] mapBytes;
    static byte[] mapCells;
    static byte[] tileCells;
    static Actor cameraActor;
    private static int musicVolume;

	/**
	 * Does one frame of work per call. Each loading stage runs once and then increments stage, so
	 * loading is spread over several frames and the progress bar is redrawn between them.
	 */
	private void runStage() {
		if (stage >= 0 && stage <= 5) {
			if (stage == 0) {
				try {
					Point.resetAudio();
				} catch (Exception e) {
				}

				clearSprites();
				resetFlags();

				// hasSave is true only when clearedCount is exactly 25. While it is set,
				// difficulty is not taken from playerStats[13], and the result neither raises it
				// nor adds points in phase 38.
				hasSave = (clearedCount == 25);
			} else if (stage == 1) {
				setLocale(0x02);

				drawResultScreen();
			} else if (stage == 2) {
				setFlags(0x09, 0x01, 0x00, 0x01);
				setFlags(0x3f, 0x01, 0x00, 0x01);
				// The last argument is a bit mask built from playerStats[1]: for example 1 << 2 =
				// 4 when playerStats[1] is 2. Stage 7 and the drawing code use the same index for
				// sheet 0x51.
				setFlags(0x51, 0x01, 0x00, 0x01 << playerStats[1]);
				setFlags(0x50, 0x01, 0x00, 0x01);
				setFlags(0x44, 0x01, 0x00, 0x01);
				resetMenus();
			} else if (stage == 3) {
				if (!hasSave) {
					difficulty = playerStats[13];
				}

				loadScene(6, false);

				resetMenus();

				// Together with the stage++ below, the net change is zero, so loadScene runs again
				// every frame until activeSprite becomes -1.
				if (activeSprite != -1) {
					// repeat this stage in the next frame
					stage--;
				}
			} else if (stage == 4) {
				Platform.resetInput();

				buttonSprite = new Point(sprites2[0x50], 0, 0);
				buttonSprite.setAnimation(0x01, -1);

				coverSprite = new Point(sprites2[0x09], 0, 0);
				coverSprite.setAnimation(-1, -1);

				backgroundSprite = new Point(sprites2[0x09], 0x58, 0xd7);
				backgroundSprite.setAnimation(0x23, -1);

				// start new level
				initLevelState();
				resetStats();

				if (!hasSave) {
					difficulty = playerStats[13];
				}

				currentScore = 0;
				// Both the target and the time limit are read from levelTable[6] and indexed by
				// difficulty, so difficulty must lie within the table's third dimension.
				targetScore = levelTable[6][6][difficulty];
				// A time limit of 0 or less means the level is untimed. pausedTime keeps the
				// starting value so that the elapsed time can be computed when the level ends.
				pausedTime = timeLeftMs = levelTable[6][7][difficulty];

				if (timeLeftMs > 0) {
					timed = true;
					// Converts seconds to milliseconds, for example 60 becomes 60000, so the value
					// can be decremented by frameDelta.
					timeLeftMs *= 1000;
					pausedTime *= 1000;
				} else {
					timed = false;
				}

				for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
					actors[currentActor].update();
				}

				// Counts the map cells tagged TAG_COIN. Collecting that many coins ends the level
				// in phase 37 even if time is left.
				coinTotal = 0;
				for (int i = 0; i < mapCells.length; i++) {
					if (mapCells[i] == TAG_COIN) {
						coinTotal++;
					}
				}

				setPhase(0x22, 0);
			}

			// update the progress bar
			drawProgress(stage * 100 / 4, (Platform.screenHeight - 10));

			// Stages 0 to 4 always advance. Stage 5 repeats until pollKey returns a non-negative
			// key, then plays effect 5 and moves to stage 6.
			if (stage < 5) {
				// load the next stage in the next frame
				stage++;
			} else if (stage == 5) {
				// wait for a key before starting
				if (pollKey() >= 0) {
					stage++;

					playEffect(0, 5, 1, 15);
				}
			}

			// Returns so that no play logic or drawing runs on loading frames.
			return;
		} else if (stage == 6) {
			// call the corresponding handler according to the current phase
			switch (phase) {
			case 34: {
				setPhase(0x23, 0);
				break;
			}
			case 35: {
				if (pollKey() >= 0) {
					// Only difficulty 0 goes through phase 36, which shows two texts before play;
					// any other difficulty goes straight to phase 37.
					if (difficulty == 0) {
						setPhase(0x24, 0);
						activeIndex = 0;
					} else {
						setPhase(37, 0);
					}
				} else {
					// request a redraw
					pendingAction = -1;
				}
				break;
			}
			case 36: {
				// On the frame where alertTimer is 0, text 970 + activeIndex is shown.
				if (alertTimer == 0) {
					showTextId((970 + activeIndex),
							Platform.screenWidth >> 1,
							Platform.screenHeight >> 1,
							(Platform.screenWidth >> 1) + 18,
							Platform.screenHeight, 0x01);

					setPendingMenu(-1, -1);

					// request a redraw
					pendingAction = -1;
				}

				// Keys are ignored for the first 10 frames. After that, each press of key 5 or 11
				// advances activeIndex (text 970, then 971), and the press after 971 sets
				// activeIndex to -1 and enters phase 37.
				if (alertTimer > 10) {
					backgroundSprite.update(Platform.frameDelta);

					if (Platform.keyPressed(5) || Platform.keyPressed(11)) {
						activeIndex++;
						if (activeIndex > 1) {
							activeIndex = -1;
							setPhase(37, 0);
							return;
						} else {
							showTextId((970 + activeIndex),
									Platform.screenWidth >> 1,
									Platform.screenHeight >> 1,
									(Platform.screenWidth >> 1) + 18,
									Platform.screenHeight, 0x01);
						}
					}

					// request a redraw
					pendingAction = -1;
				}

				alertTimer++;
				break;
			}
			case 37: {
				setPendingMenu(0x09, -1);

				// Key 18 or Platform.busy abandons the level: restartGame runs, then phase 0x27
				// begins, whose drawing branch calls reloadMap.
				if (Platform.keyPressed(18) || Platform.busy) {
					restartGame();
					setPhase(0x27, 0);
					return;
				} else {
					// A positive delayTicks2 means the level has ended and the one-second end
					// animation is running. Actor updates stop until it counts down.
					if (delayTicks2 > 0) {
						// decrease the delay
						delayTicks2 -= Platform.frameDelta;

						if (delayTicks2 <= 0) {
							// Stores the result in playerStats[17]: 2 above the target, 1 exactly
							// on it, 0 below it.
							if (currentScore > targetScore) {
								playerStats[17] = 2;
							} else if (currentScore == targetScore) {
								playerStats[17] = 1;
							} else {
								playerStats[17] = 0;
							}

							// Any non-zero result raises playerStats[13] to difficulty + 1.
							// Because difficulty came from playerStats[13], the < 9 check stops
							// the stored value at 9.
							if (!hasSave && playerStats[17] != 0
									&& playerStats[13] < 9) {
								playerStats[13] = difficulty + 1;
							}

							// Elapsed whole seconds. For example, 60000 ms at the start with 42500
							// left gives 60 - 42 = 18.
							stats2[STAT_TIME] = (int) (pausedTime / 1000 - timeLeftMs / 1000);
							setPhase(0x26, 0);
						}

						// request a redraw
						pendingAction = -1;
						break;
					} else if (phase == STATE_RUNNING) {
						// decrease the time
						timeLeftMs -= Platform.frameDelta;

						// The level ends when every coin is collected or, if timed, when the time
						// runs out. Setting delayTicks2 hands the following frames to the
						// countdown branch above.
						if (currentScore == coinTotal || (timeLeftMs <= 0 && timed)) {
							delayTicks2 = 1000;

							// Animation 5 plays when the score reaches the target, animation 6
							// otherwise.
							if (currentScore >= targetScore) {
								actors[Actor.playerIndex].sprite.setAnimation(
										0x05, -1);
							} else {
								delayTicks2 = 1000;
								actors[Actor.playerIndex].sprite.setAnimation(
										0x06, -1);
							}
						}
					}

					setPendingMenu(0x09, -1);

					// request a redraw
					pendingAction = -1;
				}
				break;
			}
			case 38: {
				// Points are added once, on the first frame of phase 38: coins collected times
				// levelTable[6][5][difficulty]. This step is skipped when hasSave is set.
				if (alertTimer == 0L && !hasSave) {
					adjustStat(12, (stats2[12]
							* levelTable[6][5][difficulty]), 16);
				}

				alertTimer++;
				updateProgressBars();
				pendingAction = -1;
				break;
			}
			case 39: {
				handleKeyInput();
				break;
			}
			default:
				break;
			}

			// Phase 39 only handles keys; the actor pass and the cover animation are skipped.
			if (phase != 39) {
				for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
					if (phase != 38) {
						switch (actors[currentActor].kind) {
						case 0x05: {
							// Kind-5 actors without flag 0x08 get screen positions from
							// fixed-point world coordinates. The difference from cameraActor is
							// shifted right by 8, so 2560 units apart becomes 10 pixels.
							if ((actors[currentActor].flags & 0x08) == 0) {
								// calculate the position
								actors[currentActor].sprite.x = (actors[currentActor].positions[0][0] - cameraActor.positions[0][0]) >> 8;
								actors[currentActor].sprite.y = (actors[currentActor].positions[0][1] - cameraActor.positions[0][1]) >> 8;

								if (actors[currentActor].subCount > 0) {
									// calculate the position
									actors[currentActor].subSprite.x = (actors[currentActor].positions[2][0] - cameraActor.positions[0][0]) >> 8;
									actors[currentActor].subSprite.y = (actors[currentActor].positions[2][1] - cameraActor.positions[0][1]) >> 8;
									actors[currentActor].subSprite
											.update(Platform.frameDelta);
								}

								actors[currentActor].sprite
										.update(Platform.frameDelta);

								// Flag bit 0x01 selects transform 2 for the sprite instead of 0.
								if ((actors[currentActor].flags & 0x01) == 0) {
									actors[currentActor].sprite.setTransform(0x00);
								} else {
									actors[currentActor].sprite.setTransform(0x02);
								}
							}
							break;
						}
						default:
							break;
						}
					}

					// Actor logic runs only in phase 37, once menuOffset has counted down to zero
					// and no end delay is active.
					if (menuOffset <= 0 && phase == STATE_RUNNING
							&& delayTicks2 <= 0) {
						actors[currentActor].update();
					}
				}

				menuOffset -= Platform.frameDelta;

				if (coverCount > 0) {
					// move toward the origin (linear)
					int cx = coverSprite.x
							+ (0 - coverSprite.x) * Platform.frameDelta
							/ coverCount;
					int cy = coverSprite.y
							+ (0 - coverSprite.y) * Platform.frameDelta
							/ coverCount;

					// Each frame covers frameDelta/coverCount of the remaining distance. For
					// example, x = 100, frameDelta 20 and coverCount 100 give 100 - 20 = 80. The
					// sprite reaches 0,0 as coverCount runs out.
					coverSprite.x = cx;
					coverSprite.y = cy;

					// When the countdown ends, one coin is counted: currentScore and stats2[12]
					// each go up by one and effect 10 plays.
					if ((coverCount -= Platform.frameDelta) <= 0) {
						// complete
						coverSprite.setAnimation(-1, -1);
						currentScore++;

						// update the stats
						stats2[12] += 1;

						// play a sound effect
						playEffect(0, 10, 1, 20);
					}
				}
			}

			// Drawing happens only on frames that set pendingAction to -1; it is reset to 0 once
			// drawing is done.
			if (pendingAction == -1) {
				sprites2[0x51].prepareVariant(playerStats[1]);
				sprites2[0x51].useVariant(playerStats[1]);

				// translate the clip
				Platform.graphics.translate(0, (Platform.screenHeight - Actor.viewBottom));

				// draw the actors
				for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
					// A layer-5 actor draws the tile map in place of itself, covering the view
					// starting from the tile under the camera.
					if (actors[currentActor].layer == 5) {
						int mapPosX = (cameraActor.positions[0][0] >> 8);
						int mapPosY = (cameraActor.positions[0][1] >> 8);
						int tileWidth = sprites2[0x50].frameWidth(0);
						int tileHeight = sprites2[0x50].frameHeight(0);

						// calculate the position in the clip
						int sty = ((mapPosX / tileWidth) * tileWidth - mapPosX);
						// The start offset is zero or negative, so the first tile begins at or
						// before the view edge. For example, camera x 37 with 16-wide tiles gives
						// column 2 and offset 32 - 37 = -5.
						int col = (mapPosX / tileWidth);
						int sx = ((mapPosY / tileHeight) * tileHeight - mapPosY);
						int row = (mapPosY / tileHeight);

						Point.setColor(Platform.graphics, 0, 0, 0);

						buttonSprite.update(Platform.frameDelta);

						for (int y = sx, j = row; y < Actor.viewBottom; y += tileHeight, j++) {
							for (int x = sty, i = col; x < Actor.viewRight; x += tileWidth, i++) {
								// calculate the index
								int index = i + (Point.mapLayout[0][2] * j);

								// Cell indices are row-major with a row width of
								// Point.mapLayout[0][2]. A cell of -1 draws nothing, and coin
								// cells also get buttonSprite drawn on top.
								if (tileCells[index] != -1) {
									sprites2[0x50].drawFrame(
											Platform.graphics,
											tileCells[index],
											x, y, 0, 0, 0);

									if (tileCells[index] == TAG_COIN) {
										buttonSprite.x = x;
										buttonSprite.y = y;
										buttonSprite.draw();
									}
								}
							}
						}
					} else {
						actors[currentActor].draw();
					}
				}

				// restore the translation
				Platform.graphics.translate(0, (-Platform.screenHeight + Actor.viewBottom));

				// reset the clip
				Platform.graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);

				// Drawn after the translation is undone, so the cover sprite's coordinates are
				// screen coordinates.
				if (coverCount > 0) {
					coverSprite.update(Platform.frameDelta);
					coverSprite.draw();
				}

				// The overlay depends on the phase; every other phase shows the HUD and the
				// pending text.
				if (phase == 0x23) {
					drawLevelTitle();
				} else if (phase == 0x24) {
					drawPauseBanner();
					if (alertTimer > 10) {
						backgroundSprite.draw();
					}
				} else if (phase == 0x26) {
					drawRows(35, 15, 30);
				} else if (phase == 0x27) {
					reloadMap();
				} else {
					drawHud();
					drawPendingText();
				}

				// the redraw is done
				pendingAction = 0;

				return;
			}
		} else if (stage == 7) {
			// Frees the level: the map arrays are dropped, sound slots are released, and the flag
			// ids set in stage 2 are set again with 2 in place of 1.
			resetPanel();

			mapBytes =
			mapCells = null;

			releaseSlot(0x0a);
			releaseSlot(0x07);
			releaseSlot(0x06);
			releaseSlot(0x05);

			setFlags(0x09, 0x02, 0x00, 0x01);
			setFlags(0x44, 0x02, 0x00, 0x01);
			setFlags(0x51, 0x02, 0x00, 0x01 << playerStats[1]);
			setFlags(0x3f, 0x02, 0x00, 0x01);

			Point.clearCache(0);
			resetMenus();
		}
	}

    private static void prepareSounds() {
        try {
            Point.prepareSound(11);
        } catch (Exception e) {
        }
    }

    /**
     * Negative ids are ignored, and any exception from loading is swallowed.
     */
    static void loadTrack(int id) {
        if (id < 0) {
            return;
        }
        try {
            Point.loadSound("/3", id, false);
        } catch (Exception e) {
        }
    }

    static void releaseSlot(int slot) {
        if (slot < 0) {
            return;
        }
        try {
            Point.unloadSound(slot);
        } catch (Exception e) {
        }
    }

    /**
     * Plays nothing when sound is disabled or the same id is already playing on channel 0, so
     * calling this every frame does not restart the sound. The volume comes from musicVolume.
     */
    static void playEffect(int channel, int id, int loops, int priority) {
        if (id < 0) {
            return;
        }
        try {
            if (!soundEnabled) {
                return;
            }
            // the same track is already running
            if (currentTrack(0) == id && isSoundPlaying(0)) {
                return;
            }
            Point.playSound(0, id, loops, musicVolume, priority);
            syncSound();
        } catch (Exception e) {
        }
    }

    /**
     * An exception from the query is reported as not playing.
     */
    private static boolean isSoundPlaying(int channel) {
        try {
            return Point.isPlaying(0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops and flushes only when something is playing.
     */
    static void stopMusic(int channel) {
        try {
            if (isSoundPlaying(0)) {
                Point.stopSound(0);
                syncSound();
            }
        } catch (Exception e) {
        }
    }

    static void resetSound() {
        try {
            Point.resetAudio();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 if the query throws; playEffect never passes a negative id, so -1 never matches
     * it.
     */
    private static int currentTrack(int channel) {
        try {
            return Point.currentSound(0);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Flushing is skipped while sound is disabled.
     */
    private static void syncSound() {
        try {
            if (!soundEnabled) {
                return;
            }
            Point.flushSound();
        } catch (Exception e) {
        }
    }
}
