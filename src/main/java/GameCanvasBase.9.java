/*
 * Holds the static state shared by the game screens and runs three jobs on it. One is a weighted
 * random choice of script slots with per-slot cooldowns (pickSlot, useSlot), which trigger events
 * use to run scripts through runAction. Another is a scan of the current level's frame list that
 * spawns effect rows as entries come into view. The last is a screen state machine keyed by
 * lastCharIndex: enterState and setScreen switch screens, paintScreen draws the current one each
 * frame, and handleNameInput provides multi-tap text entry.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Platform
{
	static boolean paused;

	/**
	 * Sprite sheets indexed by fixed ids; the painting code below draws from entries 1 and 63.
	 */
	static SpriteSheet sprites2[] = new SpriteSheet[97];
	private static byte flags2[] = new byte[97];
	private static byte bufB[] = new byte[97];
	static SpriteSheet font;

	/**
	 * enterState sets this to 1; screen 4's painter does its one-time menu setup when it sees 1
	 * and then increments it, so the setup is not repeated every frame.
	 */
	private static int stage;
	private static boolean introDone;

	static int cameraX2;
	static int mode;
	static int pendingAction;
	static int[] stats = new int[33];
	/*[9][3]*/ static int levelGrid[][] = new int[9][3];
	static byte[] actorIds = new byte[35];
	static int timer;
	static boolean isPaused;
	static int pageIndex, cursorIndex, lastSlot;
	static int[] valueTable;
	static int offsetX;
	static int stepCount;
	private static int[][] effects;
	private static boolean cutsceneDone;
	static byte[][] levelInfo;
	static int currentMenu;
	static int resultValue, scoreValue, timeValue;
	private static short[] textWidths;
	static Actor[] actors;
	static int firstActor;
	static int currentActor;
	static int levelIndex;
	static int[][] fontOffsets;
	static short[] glyphIndices;
	static short[][][] animationFrames;
	private static int eventStart;
	/**
	 * Per-slot weight: pickSlot accepts a slot only when a random roll is below this value, and
	 * useSlot raises or resets it.
	 */
	static int[] condValues;
	/**
	 * Per-slot cooldown counter; while it is above zero, useSlot counts it down instead of raising
	 * the slot's weight.
	 */
	static int[] condFlags;
	/**
	 * Permutation of slot ids 0..17, created on first use by pickSlot and kept between calls; each
	 * pick re-sorts it ascending by condValues.
	 */
	private static int[] frameBases;
	static int activeBoss;
	static int frameCount;
	static int loopCount;
	static int[] playerStats;
	static short[][] entryTable;
	static byte[][] entryCounters;
	static int attackTimer;

	private static PlayerName loadingTask;
	private static int menuTexts[], menuIds[], menuCount;
	private static boolean isShowingMenu;
	private static char currentChar;
	private static String fontName;
	private static int fontKerning;
	private static byte charIndex2;
	private static long lastKeyTime;

	/**
	 * One row of characters per digit key; multi-tap input cycles through a row, and confirming
	 * mode uses only its last entry.
	 */
	private static char charMap[][];

	/**
	 * lastCharIndex holds the current screen id and backScreen the one before it; browseState is
	 * the screen's sub-state and confirmTimer the index of the option shown on screen 2.
	 */
	private static int charIndex, lastCharIndex, backScreen, browseState, confirmTimer, keyPressed, inputDelay, inputRepeat, resultCode;

	/**
	 * Zeros indices 17 to 53 inclusive, so playerStats must have at least 54 entries; runAction
	 * calls this before a real run.
	 */
	private static void clearPlayerStats() {
		for (int i = 17; i < 54; i++) {
			playerStats[i] = 0;
		}
	}

	// 按权重排序后随机选取可用的槽位
	private static int pickSlot(int flags, int override) {
		// Sorts slots by weight, then scans from the heaviest down. A slot is accepted when
		// glyphIndices[slot] shares a bit with flags and is not above flags, a trial runAction
		// succeeds, and a random roll falls below its weight. The roll's upper argument is 101 /
		// attempt (101, 50, 33, ...), so later passes accept lower weights more easily. The loop
		// only ends when some pass accepts a slot.
		int slot = -1;
		if (frameBases == null) {
			frameBases = new int[18];
			for (int k = 0; k < 18; k++) {
				frameBases[k] = k;
			}
		}
		// Insertion sort on condValues; the strict comparison keeps slots with equal weight in
		// their previous relative order.
		for (int k = 1; k < 18; k++) {
			int key = condValues[frameBases[k]];
			for (int m = k; m > 0 && condValues[frameBases[m - 1]] > key; m--) {
				int tmp = frameBases[m];
				frameBases[m] = frameBases[m - 1];
				frameBases[m - 1] = tmp;
			}
		}
		int attempt = 1;
		int idx;
		do {
			for (idx = 17; idx >= 0; idx--) {
				slot = frameBases[idx];
				int roll = Platform.random(0, 101 / attempt);
				// runAction with 0 is a trial run that restores activeBoss, frameCount and
				// loopCount, so probing a candidate leaves that state unchanged.
				if ((glyphIndices[slot] & flags) != 0 && flags >= glyphIndices[slot] && runAction(slot, 0) && roll < condValues[slot]) {
					break;
				}
			}
			// From the tenth pass on, when an override is given, the flag mask is replaced by it,
			// widening the set of eligible slots.
			if (override != -1 && attempt == 10) {
				flags = override;
			}
			attempt++;
		} while (idx == -1);
		return slot;
	}

	/**
	 * Records that a slot was used. Every other slot either counts its cooldown down by one or,
	 * once the cooldown is zero, gains weight entryCounters[other][1]. The used slot gets cooldown
	 * entryCounters[slot][2] and weight entryCounters[slot][0]. For example, another slot with
	 * cooldown 0, weight 30 and increment 5 goes to 35. Ids of 18 or more are ignored.
	 */
	private static void useSlot(int slot) {
		if (slot < 18) {
			for (int other = 0; other < 18; other++) {
				if (other != slot) {
					if (condFlags[other] > 0) {
						condFlags[other]--;
					} else {
						condValues[other] += entryCounters[other][1];
					}
				}
			}
			condFlags[slot] = entryCounters[slot][2];
			condValues[slot] = entryCounters[slot][0];
		}
	}

	/**
	 * saveState 0 is a trial run: the three script globals are saved and restored around the call.
	 * Any other value is a real run: playerStats 17..53 are cleared first, and the changes the
	 * script makes are kept.
	 */
	static boolean runAction(int actionId, int saveState) {
		int savedBoss = -1;
		int savedFrame = -1;
		int savedLoop = -1;
		if (saveState == 0) {
			savedBoss = GameCanvasBase.activeBoss;
			savedFrame = frameCount;
			savedLoop = loopCount;
		} else {
			clearPlayerStats();
		}
		// GameScreen.runScript is called with activeBoss set to the action id and frameCount reset
		// to -1.
		GameCanvasBase.activeBoss = actionId;
		frameCount = -1;
		boolean ran = GameScreen.runScript(saveState);
		if (saveState == 0) {
			GameCanvasBase.activeBoss = savedBoss;
			frameCount = savedFrame;
			loopCount = savedLoop;
		}
		return ran;
	}

	static void refreshView() {
		// Passes playerStats[18] and playerStats[20] as the two arguments of showSelectionMenu.
		showSelectionMenu(playerStats[18], playerStats[20]);
	}

	static void stepCutscene() {
		GameScreens.storeSaveRecord();
	}

	/**
	 * Walks the actor linked list from firstActor through next until -1. field 1, 2 or 3 limits
	 * the walk to actors whose kind, group or state equals match; any other field value affects
	 * every actor. The opcode then sets flag bits, clears them, copies savedPos row 0 into row 1,
	 * copies row 1 back into row 0, or sets pathIndex.
	 */
	static void applyToActors(int opcode, int value, int arg3, int arg4, int field, int match) {
		currentActor = firstActor;
		while (currentActor != -1) {
			int skip = 0;
			switch (field) {
				case 1:
					if (actors[currentActor].kind != match) {
						skip = 1;
					}
					break;
				case 2:
					if (actors[currentActor].group != match) {
						skip = 1;
					}
					break;
				case 3:
					if (actors[currentActor].state != match) {
						skip = 1;
					}
					break;
			}
			if (skip == 0) {
				// The change is made on actors[slot] using the actor's own slot field, which need
				// not equal currentActor.
				int slot = actors[currentActor].slot;
				int actorValue = value;
				int op = opcode;
				int actorSlot = slot;
				switch (op) {
					case 0:
						actors[actorSlot].flags |= actorValue;
						break;
					case 1:
						actors[actorSlot].flags &= ~actorValue;
						break;
					case 2:
						for (int k = 0; k <= 2; k++) {
							actors[actorSlot].savedPos[1][k] = actors[actorSlot].savedPos[0][k];
						}
						break;
					case 3:
						for (int k = 0; k <= 2; k++) {
							actors[actorSlot].savedPos[0][k] = actors[actorSlot].savedPos[1][k];
						}
						break;
					case 4:
						Actor actor = actors[actorSlot];
						int pathIndex2 = actorValue;
						Actor actorCopy = actor;

						actor.pathIndex = pathIndex2;
						break;
				}
			}
			// next is read after the change, and -1 ends the walk, leaving currentActor at -1.
			currentActor = actors[currentActor].next;
		}
	}

	/**
	 * Counts free slots 9..12 and returns 8 when none is free. Otherwise it draws random
	 * candidates until it gets a free one: hint -1 draws with Platform.random(9, 13) and hint -6
	 * with Platform.random(10, 13).
	 */
	static int pickRandomSlot(int hint) {
		int slot = -1;
		int freeCount = 0;
		for (int k = 9; k <= 12; k++) {
			if (levelGrid[k - 8][1] != 6) {
				freeCount++;
			}
		}
		if (freeCount == 0) {
			return 8;
		}
		while (slot == -1) {
			if (hint == -1) {
				slot = Platform.random(9, 13);
			} else if (hint == -6) {
				slot = Platform.random(10, 13);
			}
			// A taken slot is reset to -1 so the loop draws again.
			if (levelGrid[slot - 8][1] == 6) {
				slot = -1;
			}
		}
		return slot;
	}

	/**
	 * Zeroing column 6 frees every effect row, because the trigger scan reuses only rows whose
	 * column 6 is 0.
	 */
	private static void clearEffects() {
		for (int i = 0; i < effects.length; i++) {
			effects[i][6] = 0;
		}
	}

	private static void updateTriggers() {
		// offset = stats[5] - entryTable[levelIndex][0] turns a frame's column-0 position into a
		// screen x.
		int offset = -(entryTable[GameCanvasBase.levelIndex][0] - stats[5]);
		for (int level = GameCanvasBase.levelIndex; level < GameCanvasBase.levelIndex + 1 && level < 36; level++) {
			// Scanning starts at eventStart within the current level only.
			for (int frame = ( (level == GameCanvasBase.levelIndex) ? (eventStart) : (0) ); frame < animationFrames[level].length; frame++) {
				int screenX;
				// The scan stops at the first frame whose screen x is beyond 130, so later frames
				// wait for a later call; frames at x 0 or less are skipped.
				if ( (screenX = animationFrames[level][frame][0] + offset) > 130) {
					return;
				}
				if (screenX > 0) {
					// Type 4 stores its flag mask in column 2. The mask is replaced by a slot
					// chosen through pickSlot and recorded with useSlot, and the frame becomes
					// type 3.
					if (animationFrames[level][frame][1] == 4) {
						animationFrames[level][frame][1] = 3;
						animationFrames[level][frame][2] = (short) pickSlot(animationFrames[level][frame][2], -1);
						useSlot(animationFrames[level][frame][2]);
					}
					// Type 3 spawns the fontOffsets row whose column 0 equals the frame's slot id,
					// then becomes type 0 so it is never spawned again, even when no effect row
					// was free.
					if (animationFrames[level][frame][1] == 3) {
						for (int k = 0; k < fontOffsets.length; k++) {
							if (fontOffsets[k][0] == animationFrames[level][frame][2]) {
								int[] row = fontOffsets[k];
								int startX = screenX;
								int[] rowCopy = row;

								int effectSlot = 0;
								while (effectSlot < effects.length) {
									if ( (effects[effectSlot][6] != 0) ) {
										effectSlot++;
										continue;
									}
									for (int col = 0; col < rowCopy.length; col++) {
										effects[effectSlot][col] = rowCopy[col];
									}
									// Stores the negated screen x with 8 fractional bits; screen x
									// 90 gives -23040.
									effects[effectSlot][7] = -startX << 8;
									effects[effectSlot][8] = 0;
									int freeSlot = effectSlot;
									break;
								}
								animationFrames[level][frame][1] = 0;
								break;
							}
						}
					}
				}
			}
			if (level == GameCanvasBase.levelIndex) {
				offset = stats[5];
			} else {
				offset += entryTable[GameCanvasBase.levelIndex][0];
			}
		}
	}

	static boolean runTriggerEvent() {
		// Dispatches on the type of the frame at eventStart and returns true when the event was
		// handled.
		switch (animationFrames[levelIndex][eventStart][1]) {
			case 1: 
			case 3:
			{
				short actionSlot;
				// Types 1 and 3: the stored slot is tried first; if its trial fails, a slot is
				// picked with mask 16 and run without useSlot.
				if (!runAction(actionSlot = animationFrames[levelIndex][eventStart][2], 0)) {
					int pickedSlot;
					runAction(pickedSlot = pickSlot(16, -1), 1);
				} else {
					runAction(actionSlot, 1);
					useSlot(actionSlot);
				}
				break;
			}
			case 2: 
			case 4:
			{
				short actionSlot;
				int pickedSlot;
				// Types 2 and 4: column 2 is a flag mask, with 16 used as the override from the
				// tenth pass on; the picked slot is run and recorded.
				runAction(pickedSlot = pickSlot(actionSlot = animationFrames[levelIndex][eventStart][2], 16), 1);
				useSlot(pickedSlot);
				break;
			}
			case 5:
				// Type 5 resets the actors referenced by actorIds[8..12] unless cutsceneDone is
				// set, and runs the attackTimer action only when it is nonzero.
				if (!cutsceneDone) {
					for (int i = 8; i <= 12; i++) {
						actors[actorIds[i]].reset();
					}
				}
				if (attackTimer != 0) {
					runAction(attackTimer, 1);
					return true;
				}
				return false;
			default:
				System.out.println("Story_EventsMap_TriggerCrtEvent() default !!!!!!!!!!!!!!!!!!!!!!!");
				return false;
		}
		return true;
	}

	/**
	 * Switches to screen 4, remembering the previous screen, and sets stage to 1 so screen 4 does
	 * its one-time setup on the next paint.
	 */
	private static void enterState(int delay, int repeat) {
		backScreen = lastCharIndex;
		lastCharIndex = 4;
		inputDelay = delay;
		inputRepeat = repeat;
		browseState = 0;

		Platform.resetInput();

		stage = 1;
	}

	/**
	 * Changes screen without touching stage; -1 is the screen paintScreen draws no background for.
	 */
	private static void setScreen(int screen) {
		backScreen = lastCharIndex;
		lastCharIndex = screen;
		browseState = 0;

		Platform.resetInput();
		
	}

	private static void setSubState(int browse) {
		GameCanvasBase.browseState = browse;
	}

	// 多键输入：数字键循环切换字符，确认模式下直接输入该键的最后一个字符
	private static String handleNameInput( String title, String prompt, boolean confirming, int unusedA, int unusedB, int maxLength, Graphics graphics) {
		try {
			String result = null;
			if ( Platform.isKeyDown(19) ) {
				// Key 19 cancels: in mode 29 it leaves the screen and changes mode; otherwise it
				// clears the stored name and code and the typing buffer.
				if (mode == 29) {
					setScreen(-1);
					changeMode(3, 0);
				} else {
					loadingTask.setName("");
					loadingTask.setCode("");
					setScreen(-1);
					setScreen(-1);
					fontName = "";
					currentChar = '\0';
				}
			}
			// Set after a submission, so the following frame first clears the screen to black.
			if (isShowingMenu) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			}
			graphics.setColor(208, 80, 80);
			drawText(1, title, Platform.screenWidth >> 1, 90, 3);
			drawText(1, prompt, Platform.screenWidth >> 1, 110, 3);
			isShowingMenu = false;
			// The pending character is shown while there is room; the cursor "_" is hidden only
			// during the 1000 ms multi-tap window.
			if ( ( confirming || currentChar != '\0' ) && (maxLength > fontName.length()) ) {
				if ( !confirming && (System.currentTimeMillis() - lastKeyTime <= 1000L) ) {
					drawText(1, (new StringBuffer()).append(fontName).append(currentChar).toString(), Platform.screenWidth >> 1, 135, 3);
				} else {
					drawText(1, (new StringBuffer()).append(fontName).append(currentChar).append("_").toString(), Platform.screenWidth >> 1, 135, 3);
				}
			} else if ( (fontName.length() == 0) && (System.currentTimeMillis() - lastKeyTime > 1000L) ) {
				drawText(1, (new StringBuffer()).append(fontName).append("_").toString(), Platform.screenWidth >> 1, 135, 3);
			} else {
				drawText(1, fontName, Platform.screenWidth >> 1, 135, 3);
			}
			// A pending character is committed before submitting. Confirming mode keeps fontName
			// after submitting, and multi-tap mode clears it.
			if ( Platform.isKeyDown(18) && ( 2 < fontName.length() ) ) {

				if ( (currentChar != '\0') && (maxLength > fontName.length()) ) {
					fontName = (new StringBuffer()).append(fontName).append(currentChar).toString();
				}
				result = fontName;
				isShowingMenu = true;
				if (!confirming) {
					fontName = "";
				}
				currentChar = '\0';
			}
			if ( (keyPressed = pollKey()) >= 0 ) {

				// Keys 6..15 map to charMap rows 0..9. In confirming mode with no text, keys 6 and
				// 7 return at once.
				if ( (keyPressed >= 6) && (keyPressed <= 15) ) {
					if ( ( confirming ) && (fontName.length() == 0) && ( (keyPressed == 6) || (keyPressed == 7) ) ) {
						return result;
					}

					keyPressed -= 6;
					if (!confirming) {
						// A different key, or the same key after more than 1000 ms, commits the
						// pending character and starts at the key's first character; a quick
						// repeat cycles and wraps, so five quick presses on a four-character row
						// give indices 0,1,2,3,0.
						if (keyPressed != fontKerning) {
							if ( (currentChar != '\0') && (maxLength > fontName.length()) ) {
								fontName = (new StringBuffer()).append(fontName).append(currentChar).toString();
							}
							charIndex2 = 0;
							currentChar = charMap[keyPressed][charIndex2];
							lastKeyTime = System.currentTimeMillis();
							fontKerning = keyPressed;
						} else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
							if ( (currentChar != '\0') && (maxLength > fontName.length()) ) {
								fontName = (new StringBuffer()).append(fontName).append(currentChar).toString();
							}
							charIndex2 = 0;
							currentChar = charMap[keyPressed][charIndex2];
							lastKeyTime = System.currentTimeMillis();
							fontKerning = keyPressed;
						} else {
							charIndex2 = (byte) ((charIndex2 + 1) % charMap[keyPressed].length);
							currentChar = charMap[keyPressed][charIndex2];
							lastKeyTime = System.currentTimeMillis();
							fontKerning = keyPressed;
						}
					} else {
						if ( (keyPressed != fontKerning) && (currentChar != '\0') && (maxLength > fontName.length()) ) {
							fontName = (new StringBuffer()).append(fontName).append(currentChar).toString();
						}
						// Confirming mode appends the key's last character at once and leaves
						// nothing pending.
						charIndex2 = (byte) (charMap[keyPressed].length - 1);
						currentChar = charMap[keyPressed][charIndex2];
						lastKeyTime = System.currentTimeMillis();
						fontKerning = keyPressed;
						if ( (currentChar != '\0') && (maxLength > fontName.length()) ) {
							fontName = (new StringBuffer()).append(fontName).append(currentChar).toString();
						}
						currentChar = '\0';
						charIndex2 = 0;
					}
				} else if (keyPressed == 16) {
					lastKeyTime = System.currentTimeMillis();
					if (fontName.length() > 0) {
						if ( (confirming) || (maxLength <= fontName.length()) ) {
							currentChar = '\0';
						} else {
							currentChar = fontName.charAt(fontName.length() - 1);
						}
						lastKeyTime = System.currentTimeMillis();
						fontName = fontName.substring(0, fontName.length() - 1);
					} else if (currentChar != '\0') {
						currentChar = '\0';
					} else {
						result = "";
					}
				}
				keyPressed = 0;
			}
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	private static void paintScreen(Graphics graphics) {
		try {
			graphics.setColor(208, 80, 80);
			if (lastCharIndex != -1) {
				SpriteSheet spriteA = sprites2[1];
				int centerX = Platform.screenWidth >> 1;
				Graphics gfx = graphics;
				SpriteSheet spriteARef = spriteA;


				spriteA.drawFrame(gfx, 0, centerX, 0, 0, 0, 0);
				SpriteSheet spriteB = sprites2[1];
				int centerX2 = Platform.screenWidth >> 1;
				Graphics gfx2 = graphics;
				SpriteSheet spriteBRef = spriteB;

				spriteB.drawFrame(gfx2, 1, centerX2, 128, 0, 0, 0);
				SpriteSheet spriteC = sprites2[63];
				int centerX3 = Platform.screenWidth >> 1;
				Graphics gfx3 = graphics;
				SpriteSheet spriteCRef = spriteC;

				spriteC.drawFrame(gfx3, 14, centerX3, 124, 0, 0, 0);
			}
			// Screens 20..27 show a fixed message and stop there unless browseState is 3; screens
			// 24 and 25 omit the corner label.
			if ( ( lastCharIndex >= 20 ) && ( lastCharIndex <= 27 ) && (browseState != 3) ) {

				drawText(1, Platform.getText(126), Platform.screenWidth >> 1, 125, 17);
				if ( ( lastCharIndex != 24 ) && ( lastCharIndex != 25 ) ) {
					drawText(1, Platform.getText(94), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
				}
				return;
			}
			switch ( lastCharIndex ) {
				case 1:
					// Screen 1 goes to screen 20 when introDone is set, otherwise to screen 4.
					if ( introDone ) {
						setScreen(20);
						return;
					}
					enterState(20, -1);
					break;
				case 2:
				{
					Graphics gfx = graphics;
					drawText(1, Platform.getText(91), gfx.getClipWidth() / 2, gfx.getClipHeight() / 4, 17);
					gfx.setColor(192, 176, 0);
					// Screen 2 offers two options, indices 0 and 1: an arrow points left when a
					// lower index exists and right when a higher one does.
					String text = Platform.getText(menuTexts[confirmTimer]);
					if (confirmTimer > 0) {
						text = (new StringBuffer()).append("<- ").append(text).toString();
					}
					if (confirmTimer < 1) {
						text = (new StringBuffer()).append(text).append(" ->").toString();
					}
					drawText(1, text, gfx.getClipWidth() / 2, gfx.getClipHeight() / 2, 17);
					drawText(1, Platform.getText(92), gfx.getClipWidth() / 2, 193, 3);
					break;
				}
				case 3:
					paintMenu(graphics);
					break;
				case 4:
				{
					Graphics gfx = graphics;
					// One-time setup for screen 4, guarded by stage and done before the first
					// draw.
					if (stage == 1) {
						openMenu(50, Platform.screenWidth >> 1, 163);

						levelInfo[currentMenu][1] = 1;
						pendingAction = -1;
						stage++;
					}
					SpriteSheet spriteA = sprites2[1];
					int centerX = Platform.screenWidth >> 1;
					Graphics gfx2 = gfx;
					SpriteSheet spriteARef = spriteA;
					spriteA.drawFrame(gfx2, 0, centerX, 0, 0, 0, 0);
					SpriteSheet spriteB = sprites2[1];
					int centerX2 = Platform.screenWidth >> 1;
					Graphics gfx3 = gfx;
					SpriteSheet spriteBRef = spriteB;
					spriteB.drawFrame(gfx3, 1, centerX2, 128, 0, 0, 0);
					SpriteSheet spriteC = sprites2[63];
					int centerX3 = Platform.screenWidth >> 1;
					Graphics gfx4 = gfx;
					SpriteSheet spriteCRef = spriteC;

					spriteC.drawFrame(gfx4, 1, centerX3, 124, 0, 0, 0);
					String text = Platform.getText(133);
					short[] glyphs = font.splitLines(text, 110);
					textWidths = null;
					font.selectPalette(1);

					SpriteSheet fontSheet = font;
					centerX = Platform.screenWidth >> 1;
					short[] glyphs1 = glyphs;
					String text1 = text;
					Graphics gfx5 = gfx;
					SpriteSheet fontRef = fontSheet;
					fontSheet.drawLines(gfx5, text1, glyphs1, centerX, 109, 0, -1, 3, -1);

					drawPendingText();
					// A failure while drawing the scrolling menu is printed and ends this paint.
					try {
						GameScreens.drawScrollingMenu(0, 0, 1);
					} catch (Exception ex) {
						Exception failure = ex;
						ex.printStackTrace();
						return;
					}
					break;
				}
				case 20:
				{
					Graphics gfx = graphics;
					if ( loadingTask.hasName() ) {
						drawText(1, (new StringBuffer()).append(Platform.getText(121)).append(" ").append(loadingTask.getName()).toString(), gfx.getClipWidth() / 2, 95, 17);

						drawText(1, Platform.getText(92), Platform.screenWidth >> 1, 193, 3);
					} 
					break;
				}
				case 21:
				{
					Graphics gfx = graphics;
					String text = "";
					// resultCode picks the message; values other than 0..2 draw an empty string.
					if (resultCode == 0) {
						text = Platform.getText(127);
					} else if (resultCode == 1) {
						text = Platform.getText(129);
					} else if (resultCode == 2) {
						text = Platform.getText(130);
					}
					drawText(1, text, Platform.screenWidth >> 1, 125, 3);
					drawText(1, Platform.getText(92), gfx.getClipWidth() / 2, 193, 3);
					break;
				}
				case 22:
				{
					Graphics gfx = graphics;
					drawText(1, Platform.getText(126), gfx.getClipWidth() / 2, ( gfx.getClipHeight() / 2 ) + 15, 17);
					drawText(1, Platform.getText(94), gfx.getClipWidth() - 1, gfx.getClipHeight() - 1, 40);
					break;
				}
				case 24: 
				{
					Graphics gfx = graphics;
					paintTopScores(graphics);
					break;
				}
				case 25:
				{
					Graphics gfx = graphics;
					paintTopScores(graphics);
					break;
				}
				case 26: 
				{
					Graphics gfx = graphics;
					drawText(1, Platform.getText(92), gfx.getClipWidth() / 2, 193, 3);
					drawText(1, Platform.getText(122), 5, gfx.getClipHeight() >> 1, 0);
					break;
				}
				case 27: 
				{
					Graphics gfx = graphics;
					drawText(1, Platform.getText(92), gfx.getClipWidth() / 2, 193, 3);
					drawText(1, Platform.getText(123), 5, gfx.getClipHeight() >> 1, 0);
					break;
				}
				case 30:
				{
					Graphics gfx = graphics;
					String s;
					// Screen 30 asks first for a name of up to 7 characters (multi-tap), then for
					// a code of exactly 10 (confirming mode). The input statics are reset after
					// each accepted entry so the next starts fresh.
					if ( (s = loadingTask.getName()).length() == 0 ) {
						String text1;
						if ( (text1 = handleNameInput(Platform.getText(113), Platform.getText(114), false, -1, 0, 7, gfx)) != null && (text1.length() > 0) && (text1.length() <= 7) ) {

							lastKeyTime = 0L;
							fontKerning = 0;
							charIndex2 = 0;
							currentChar = '\0';
							loadingTask.setName(text1);
						}
					} else {
						String text1;
						if ( (text1 = handleNameInput(Platform.getText(117), Platform.getText(118), true, -1, 0, 10, gfx)) != null && text1.length() == 10 ) {

							lastKeyTime = 0L;
							fontKerning = 0;
							charIndex2 = 0;
							currentChar = '\0';
							loadingTask.setCode(text1);

							enterState(20, -1);
						} 
					}
					drawText(1, Platform.getText(119), gfx.getClipWidth() / 2, 170, 1);
					drawText(1, Platform.getText(93), 1, gfx.getClipHeight() - 1, 36);
					drawText(1, Platform.getText(94), gfx.getClipWidth() - 1, gfx.getClipHeight() - 1, 40);
					break;
				}
				case 31:
				{
					Graphics gfx = graphics;
					String s = loadingTask.getName();

					drawText(1, Platform.getText(119), gfx.getClipWidth() / 2, 170, 1);
					drawText(1, Platform.getText(93), 1, gfx.getClipHeight() - 1, 36);
					drawText(1, Platform.getText(94), gfx.getClipWidth() - 1, gfx.getClipHeight() - 1, 40);

					String text1;
					// Screen 31 only asks for a name; once one is accepted it moves on to screen
					// 4.
					if ( (s.length() == 0) && (text1 = handleNameInput(Platform.getText(120), Platform.getText(114), false, -1, 0, 7, gfx)) != null && text1.length() > 0 ) {
						lastKeyTime = 0L;
						fontKerning = 0;
						charIndex2 = 0;
						currentChar = '\0';
						loadingTask.setName(text1);
						enterState(20, -1);
					} 
					break;
				}
				case 32:
					paintRankList(graphics);
					break;
				case 40:
				{
					Graphics gfx = graphics;
					graphics.setColor(0);
					gfx.fillRect(0, 0, gfx.getClipWidth(), gfx.getClipHeight());
					// 13652048 is 0xD05050, the same colour as setColor(208, 80, 80).
					gfx.setColor(13652048);
					String text = Platform.getText(124);
					String upper = text.toUpperCase();
					short[] glyphs = font.splitLines(upper, 110);
					textWidths = null;
					font.selectPalette(1);

					SpriteSheet fontSheet = font;
					int centerX = Platform.screenWidth >> 1;
					short[] glyphs1 = glyphs;
					String text1 = upper;
					Graphics gfx2 = gfx;
					SpriteSheet fontRef = fontSheet;
					fontSheet.drawLines(gfx2, text1, glyphs1, centerX, 90, 0, -1, 3, -1);

					drawText(1, Platform.getText(93), 1, gfx.getClipHeight() - 1, 36);
					drawText(1, Platform.getText(132), gfx.getClipWidth() - 1, gfx.getClipHeight() - 1, 40);
					break;
				}
				case 41: 
				{
					Graphics gfx = graphics;
					graphics.setColor(0);
					gfx.fillRect(0, 0, gfx.getClipWidth(), gfx.getClipHeight());
					gfx.setColor(13652048);
					drawText(1, (new StringBuffer()).append(Platform.getText(125)).append(":").append(loadingTask.getScore()).toString(), Platform.screenWidth >> 1, ( Platform.screenHeight >> 1 ) + 15, 3);
					drawText(1, Platform.getText(93), 1, gfx.getClipHeight() - 1, 36);
					break;
				}
			}		
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Lists menuCount entries 15 pixels apart from y 120, drawing the highlight frame behind the
	 * entry whose index equals charIndex.
	 */
	private static void paintMenu(Graphics graphics) {
		drawText(1, Platform.getText(112), graphics.getClipWidth() / 2, 80, 17);
		for (int i = 0; i < menuCount; i++) {
			String text = Platform.getText(menuIds[i]);
			if (charIndex == i) {

				SpriteSheet sprite = sprites2[63];
				int centerX = graphics.getClipWidth() / 2;
				int y = 120 + i * 15;
				int centerXCopy = centerX;
				Graphics gfx = graphics;
				SpriteSheet spriteRef = sprite;

				sprite.drawFrame(gfx, 13, centerXCopy, y, 0, 0, 0);
			}
			drawText(1, text, graphics.getClipWidth() / 2, 120 + i * 15, 3);
		}
		drawText(1, Platform.getText(92), graphics.getClipWidth() / 2, 193, 3);
	}

}
