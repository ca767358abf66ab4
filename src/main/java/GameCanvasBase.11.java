/*
 * Static drawing and setup routines for one game level: a results list revealed row by row, a
 * level title card, a heads-up display and a pause banner, all drawn from the shared sheets in
 * sprites2 through the inherited graphics. Text may embed a %t% or %n% token, which
 * drawFormattedText fills with the level's time limit or target count from levelTable, using digit
 * sprites. resetLevel reads the current difficulty to set spawn rate, pre-spawned animals, target,
 * timer and player position, then enters phase 14, the phase whose body text drawLevelTitle
 * offsets by difficulty. releaseResources drops the per-level objects that resetLevel writes to,
 * so those two must not run in that order without a reallocation between them.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Platform {
	static boolean paused;
	static SpriteSheet[] sprites2 = new SpriteSheet[97];
	private static byte[] flags2 = new byte[97];
	private static byte[] resourceData;
	static int mode;
	static int clearedCount;
	static int phase2;
	static int[] stats = new int[33];
	static int[] boxY = new int[33];
	static int[][] levelGrid = new int[9][3];
	static int mode2;
	private static int displayGold;
	static int actionCode;
	static int actionStep;
	static int firstActor; 
	static int currentActor;
	static int heartCount;
	static int bonus2;
	static int bonusCounter;
	static int lastScore;
	static int[] playerStats;
	private static int phase;
	private static long timeLeftMs;
	private static long alertTimer;
	private static boolean hasSave;
	private static int penaltyFlag;
	private static int levelType;
	static int difficulty;
	private static int targetScore;
	private static int currentScore;
	private static int countdown;
	private static int animIndex;
	private static boolean alertShown;
	private static Point backgroundSprite;
	static int[] stats2;
	private static int[] curStats;
	private static int[] animScript;
	private static int[] animScriptAlt;
	private static int spawnRate;
	private static int bonusSlots;
	private static int delayTicks2;
	private static boolean timed;
	private static boolean isBossSpawned;
	/**
	 * Indexed as [levelType][row][difficulty]; row 6 gives the target count and row 7 gives the
	 * time limit in seconds, both read by resetLevel and drawFormattedText.
	 */
	static final int[][][] levelTable;
	private static int[] playerPos;
	private static int[] cursorPos;
	private static int[] stageStarts;
	private static int[] ghostRect;
	private static int[][] drawOrder;
	private static long lastTickMs;
	private static boolean alarmRaised;
	private static int aiMode;
	private static int checkpointCount;
	private static int checkpointX;
	private static int deathTimer;
	private static int missCount;
	private static boolean chasing;
	private static int ammoCount;
	private static int ammoReload;
	private static boolean blocked;
	private static int[][] hitBoxes;
	private static int[][] cellCosts;
	private static int[][] animalSizes;
	private static int[] dirX;
	private static int[] dirY;
	private static Point aimCursor;
	private static Point buttonB;
	private static Point buttonC;
	private static Point buttonD;
	private static Point[] animalSprites;
	private int[][] animalStates;
	private static int activeIndex;
	private static long gridTime;
	private static boolean exitRequested;
	private static int gridOffset;
	private Point bonusActor;

	private static void drawRows(int x, int y, int step) {
            int[] colors = new int[] { 0xff0000, 0xff8000, 0xffff00, 0x00ff00 };

            sprites2[63].drawFrame(graphics, 4, screenWidth >> 1, 130, 0, 0, 0);
            drawText(1, getText(735), screenWidth >> 1, 50, 3);

            // Only animIndex+1 rows are drawn, so raising animIndex elsewhere reveals the list one
            // row at a time; indexes past animScriptAlt are ignored.
            for (int i = 0; i < animIndex + 1; i++) {
                if (i < animScriptAlt.length) {
                    // An animScript entry of 27 marks a paragraph drawn below the list; any other
                    // entry is an index into curStats paired with the label id in animScriptAlt.
                    if (animScript[i] != 27) {
                        int textId;
                        int curIndex = animScript[i];
                        textId = animScriptAlt[i];
                    // In mode 20 at difficulty 10, the rows for stats 6 and 8 stay blank but keep
                    // their vertical slot.
                    if ((animScript[i] == 6 || animScript[i] == 8) && mode == 20 && difficulty == 10) {
                }
                else {
                            // Row i sits at centre-35+15i, so on a 320-high screen row 2 is at y
                            // 155; the label is drawn from x 20 and the value is anchored at
                            // screenWidth-20.
                            drawText(1, getText(textId),
                                    20, (screenHeight >> 1) - 35 + i * 15, 6);
                            drawText(1, new StringBuffer().append("")
                                            .append(curStats[curIndex]).toString(), screenWidth - 20,
                                            (screenHeight >> 1) - 35 + i * 15, 10);
                        }
                    } else if (phase == 17)
                        drawFormattedText(getText(animScriptAlt[i] + difficulty + penaltyFlag), 20, (screenHeight >> 1) + 30, 6);
                    else
                        drawFormattedText(getText(animScriptAlt[i]), 20, (screenHeight >> 1) + 30, 6);
                }
            }
            // Once every row is shown, a sheet-68 frame is added, chosen by playerStats[17]: 0
            // gives frame 13, 1 gives frame 0, anything else gives frame 6.
            if (animIndex >= animScriptAlt.length) {
                int frameId;
                if (playerStats[17] == 0)
                    frameId = 13;
                else if (playerStats[17] == 1)
                    frameId = 0;
            else
                frameId = 6;
                sprites2[68].drawFrame(graphics, frameId, 214 - 111, 178 + 1,
                                    0, 0, 0);
            }
            if (animIndex >= animScript.length) {
                Point sprite = backgroundSprite;

                // The shared backgroundSprite is moved before it is drawn, and the new position
                // stays in that Point afterwards.
                sprite.x = 88;
                sprite.y = 215;
                backgroundSprite.draw();
            }
        if (!hasSave) {
            GameScreens.drawStatusPanel(0, stats[1], boxY[1], stats[2], levelGrid[6][0], 1, stats[3]);

            sprites2[9].drawFrame(graphics, 6, screenWidth >> 1, 0, 0, 0, 0);
            sprites2[9].drawFrame(graphics, 7, screenWidth >> 1, 0, 0, 0, 0);
                // The boxes are filled in the panel colour before drawValue writes stats[5] and
                // displayGold, so older digits are covered.
                graphics.setColor(0x645664);
                graphics.fillRect(37, 18, 23, 8);
                graphics.fillRect(117, 18, 26, 8);
                drawValue(stats[5], 129, screenHeight - 198, 3);
                drawValue(displayGold, 47, screenHeight - 198, 3);
            }
    }

    private static void drawLevelTitle() {
        sprites2[63].drawFrame(graphics, 4, screenWidth >> 1,
                        screenHeight >> 1, 0, 0, 0);
        String title;
        // Mode 20 shows difficulty as it is, with text 1017 at 0 and text 996 from 9 up; mode 22
        // at difficulty 4 shows 4; any other case shows difficulty+1, so difficulty 2 reads as 3.
        if (mode == 20 && difficulty >= 9)
            title = getText(996);
        else if (mode == 22 && difficulty == 4)
            title = new StringBuffer().append(getText(997)).append(" ").append(difficulty).toString();
        else if (mode == 20) {
            if (difficulty == 0) {
                title = getText(1017);
            } else {
                title = new StringBuffer().append(getText(997)).append(" ").append(difficulty).toString();
            }
        } else
            title = new StringBuffer().append(getText(997)).append(" ").append(difficulty + 1).toString();
		int titleId = 0;
		// Phases other than 14, 30 and 35 leave titleId at 0.
		switch (phase) {
			case 14: 
				titleId = 740;
				break;
			case 30: 
				titleId = 761;
				break;
			case 35: 
				titleId = 762;
				break;
			default: 
				break;
		}
		drawText(1, title, screenWidth >> 1, 50, 3);
		if (phase == 14) {
			// In phase 14, which resetLevel enters, the id is offset by difficulty+penaltyFlag, so
			// difficulty 3 with no penalty reads text 743.
			drawFormattedText(getText(titleId + difficulty + penaltyFlag), screenWidth >> 1, screenHeight >> 1, 3);
		} else {
			drawFormattedText(getText(titleId), screenWidth >> 1, screenHeight >> 1, 3);
		}
		// The prompt blinks: it is drawn only during the first 500 ms of each wall-clock second.
		if (System.currentTimeMillis() % 1000L < 500L) {
			drawText(1, getText(690), screenWidth >> 1, screenHeight - 10, 17);
		}
	}

	/**
	 * Draws text in which each line may carry one %key% token, measuring the parts around the
	 * token so the whole line can still be centred or right-aligned.
	 */
	private static void drawFormattedText(String text, int x, int y, int align) {
            int curX = x;
            int curY = y;
		int pct;
		if ((pct = text.indexOf('%')) == -1) {
			drawText(1, text, x, y, align);
			return;
		}
		// Holds the positions of up to ten newlines, so the text may have at most eleven lines.
		int[] lineEnds = new int[10];
		int lineCount = 0;

		for (int idx = 0; idx < text.length(); idx++) {
				char ch = text.charAt(idx);
				switch (ch) {
					case '\n':
						lineEnds[lineCount] = idx;
						lineCount++;
					break;
				default:
					break;
				}
			}
		// There is one more line than newlines; for a single line, the end is set to the full
		// length so substring takes all of it.
		lineCount++;
		String[] lines = new String[lineCount];
		int textLength = text.length();
		if (lineCount == 1)
			lineEnds[0] = textLength;

		for (int idx = 0; idx < lineCount; idx++) {
			if (idx == 0) {
				lines[idx] = text.substring(0, lineEnds[idx]);
			} else if (idx == lineCount - 1) {
				lines[idx] = text.substring(lineEnds[idx - 1] + 1, textLength);
			} else {
				lines[idx] = text.substring(lineEnds[idx - 1] + 1, lineEnds[idx]);
			}
			int pct1 = lines[idx].indexOf('%');
			int lineLength = lines[idx].length();
			// A line with an opening % must also have a closing one, because pct2 marks the end of
			// the key.
			int pct2 = lines[idx].indexOf('%', pct1 + 1);
			// Every line advances by the height of digit frame 33 plus 2 pixels, whether or not it
			// holds a token.
			int lineStep = sprites2[68].frameHeight(33) + 2;

			if (pct1 == -1) {
				drawText(1, lines[idx], x, curY, align);
			} else {
				String part1 = lines[idx].substring(0, pct1);
				String key = lines[idx].substring(pct1 + 1, pct2);
				String part3 = lines[idx].substring(pct2 + 1, lineLength);
				String keyCheck = key;
				String value = "";

				// %t% and %n% stand for the level's time limit and target count
				if (keyCheck.equals("t")) {
					// Any key other than t or n leaves value empty, so only part1 and part3
					// appear.
					value = String.valueOf(levelTable[levelType][7][difficulty]);
				} else if (keyCheck.equals("n")) {
					value = String.valueOf(levelTable[levelType][6][difficulty]);
				}
				String valueText = value;
				// drawn off screen only to measure the widths
				drawText(1, part1, x, -30, 6);
				int leftW = SpriteSheet.lastTextWidth;
				drawText(1, part3, x, -30, 6);
				int rightW = SpriteSheet.lastTextWidth;
				int charW = sprites2[68].frameWidth(33);

				// Example: leftW 40, value "60" with charW 7, rightW 30 gives totalW 84; centred
				// on x 120, the line starts at 78.
				int totalW = leftW + valueText.length() * charW + rightW;
				// Bits 1, 4 and 8 match the Graphics HCENTER, LEFT and RIGHT anchors; with none of
				// them set, curX keeps x.
				if ((align & 1) != 0) {
					curX = x - (totalW >> 1);
				} else if ((align & 4) != 0) {
					curX = x;
				} else if ((align & 8) != 0) {
					curX = x - totalW;
				}

				drawText(1, part1, curX, curY, 6);
				int startX2 = curX + SpriteSheet.lastTextWidth;
				Graphics canvas = graphics;
				int pad = 4;
				// Digits are drawn 10 pixels above the line's y.
				int digitY = curY - 10;
				int digitX = startX2;
				String digits = valueText;
				int flag = 0;

				int digitW = sprites2[68].frameWidth(33);
				int zero = 0;
				int xPos = digitX;
				for (int k = 0; k < digits.length(); k++) {
					// A character maps to frame char-47+32, so '0' is frame 33 and '7' is frame
					// 40; 'X' becomes frame 43.
					int digitIdx = digits.charAt(k) - 47;
					if (digits.charAt(k) == 'X') {
						digitIdx = 11;
					}
					SpriteSheet sprite = sprites2[68];
					int y2 = xPos;
					int frame = digitIdx + 32;
					Graphics gfx2 = canvas;
					SpriteSheet sprite1 = sprite;
					sprite.drawFrame(gfx2, frame, y2, digitY, 0, 0, 0);
					xPos += digitW;
				}
				// The right part starts after the space reserved for the value, at startX2 plus
				// the value length times charW.
				drawText(1, part3, startX2 + charW * valueText.length(), curY, 6);
			}
			curY += lineStep;
			curX = x;
		}
	}

	/**
	 * Rectangles are {x, y, width, height}, and edges that only touch count as overlap because the
	 * tests are strict. Example: {0,0,10,10} and {10,0,5,5} give aRight 10, which is not less than
	 * bLeft 10, so the result is true.
	 */
	private static boolean rectsIntersect(int[] a, int[] b) {
		int aLeft = a[0];
		int bLeft = b[0];
		int aRight = a[0] + a[2];
		int bRight = b[0] + b[2];
		int aTop = a[1];
		int bTop = b[1];
		int aBottom = a[1] + a[3];
		int bBottom = b[1] + b[3];
		if (aBottom < bTop)
			return false;
		if (aTop > bBottom)
			return false;
		if (aRight < bLeft)
			return false;
		if (aLeft > bRight)
			return false;
		return true;
	}

	private static void resetPanel() {
		// Values 25 and 6 go to screen 4 with playerStats[46] untouched; every other value clears
		// it before screen 13.
		if (clearedCount == 25 || clearedCount == 6)
			setScreen(4, 0);
		else {
			playerStats[46] = 0;
			setScreen(13, 0);
		}
	}

	private static void drawHud() {
		String scoreText = new StringBuffer().append(currentScore).append("/").append(targetScore).toString();
		// Time shows whole seconds by integer division, so 12999 ms displays as 12.
		String timeText = new StringBuffer().append(timeLeftMs / 1000L).append("").toString();
		// Level types 5 and 6 get their frame pair only while no alert is counting.
		if ((levelType == 5 || levelType == 6) && alertTimer == 0L) {
			sprites2[9].drawFrame(graphics, 165, screenWidth >> 1, 0, 0, 0, 0);

			sprites2[9].drawFrame(graphics, 167, screenWidth >> 1, 0, 0, 0, 0);
		}
		if (levelType == 0) {
			// Difficulties 9 to 13 of level type 0 use frames 166/168, and the score box is hidden
			// below; all other cases use 165/169.
			if (difficulty >= 9 && difficulty <= 13) {
				sprites2[9].drawFrame(graphics, 166, screenWidth >> 1, 0, 0, 0, 0);

				sprites2[9].drawFrame(graphics, 168, screenWidth >> 1, 0, 0, 0, 0);
			} else {
				sprites2[9].drawFrame(graphics, 165, screenWidth >> 1, 0, 0, 0, 0);

				sprites2[9].drawFrame(graphics, 169, screenWidth >> 1, 0, 0, 0, 0);
			}
		}
			// Both boxes are refilled before their text so that the previous frame's digits never
			// show through.
			graphics.setColor(0x645664);
			if (!(levelType == 0 && difficulty >= 9 && difficulty <= 13))
				graphics.fillRect(23, 9, 23, 8);
			graphics.fillRect(122, 9, 26, 8);
			if (!(levelType == 0 && difficulty >= 9 && difficulty <= 13))
				drawText(1, scoreText, 36, 13, 3);
			drawText(1, timeText, 136, 13, 3);
	}

	private static void drawPauseBanner() {
		sprites2[63].drawFrame(graphics, 12, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
		// The extra text line is shown while an alert is timing or in mode 10.
		if (alertTimer > 0L || mode == 10)
			drawTextLine();
	}

	/**
	 * Releases slots and sets flags on the sprite sheets, then drops the per-level objects;
	 * System.gc and Thread.yield give the collector a chance to run before the next load.
	 */
	private void releaseResources() {

		releaseSlot(10);
		releaseSlot(7);
		releaseSlot(6);
		releaseSlot(5);
		releaseSlot(9);
		if (hasSave)
			setFlags(9, 2, 0, 1);
		setFlags(68, 2, 0, 1);
		setFlags(15, 2, 0, 1);
		setFlags(14, 2, 0, 255);
		setFlags(63, 2, 0, 1);
		// The last argument is a one-bit mask from playerStats[1]; for example, 2 gives 4.
		setFlags(16, 2, 0, 1 << playerStats[1]);
		freeResources();
		// Only the first five entries are nulled, not the arrays themselves, so each array must
		// have at least five entries.
		for (int i = 0; i < 5; i++) {
			animalSprites[i] = null;
			hitBoxes[i] = null;
			animalSizes[i] = null;
			cellCosts[i] = null;
		}
		buttonD = null;
		buttonC = null;
		buttonB = null;
		aimCursor = null;
		playerPos = null;
		// resetLevel writes into animalStates and playerPos, so it must not run after this until
		// they are allocated again.
		animalStates = null;
		dirX = null;
		dirY = null;
		bonusActor = null;

		System.gc();
		Thread.yield();
	}

	/**
	 * Rebuilds per-level state for the current difficulty and ends in phase 14, whose title card
	 * shows that level's text.
	 */
	private void resetLevel() {
		initLevelState();
		isBossSpawned = false;
		ammoReload = 0;
		blocked = false;
		deathTimer = 0;
		missCount = 0;
		countdown = 0;
		alertTimer = 0L;
		for (int i = 0; i < 5; i++) {
			resetAnimal(i);
		}
		// With a save, difficulty keeps its value; either way it indexes levelTable and must lie
		// within the table.
		if (!hasSave)
			difficulty = playerStats[11];
		currentScore = 0;
		targetScore = levelTable[0][6][difficulty];
		spawnRate = 0;
		// activeIndex stays -1 except at difficulty 0, where it becomes 0 and later moves the
		// cursor to the bottom-right corner.
		activeIndex = -1;
		switch (difficulty) {
			case 10: 
				missCount = 85;
				spawnRate = 2;
				spawnAnimal(1, 0);
				animalStates[0][1] = 6;
				setAnimalSize(0, screenWidth >> 1, screenHeight >> 1);
				break;
			case 3: 
				spawnRate = 1;
				break;
			case 5: 
			case 8: 
				spawnRate = 4;
				break;
			// Difficulty 0 pre-spawns its animal and then falls through to share spawnRate 0 with
			// difficulties 1 and 2.
			case 0: 
				activeIndex = 0;
				gridTime = System.currentTimeMillis();
				spawnAnimal(1, 0);
				animalStates[0][1] = 3;
				setAnimalSize(0, (screenWidth >> 1) - 80, (screenHeight >> 1) - 50);
				// falls through
			case 1: 
			case 2: 
				spawnRate = 0;
				break;
			case 4: 
			case 7: 
				spawnRate = 4;
				break;
			case 11: 
				spawnRate = 3;
				break;
			case 6: 
			case 14: 
				spawnRate = 1;
				break;
			case 12: 
			case 13: 
				spawnRate = 3;
				spawnAnimal(3, 0);
				animalStates[0][1] = 3;
				setAnimalSize(0, (screenWidth >> 1) - 80, (screenHeight >> 1) - 80);
				break;
		}
		// One slot for a target and two for a time limit, so a level with both gets 3;
		// difficulties 16 and above get none.
		bonusSlots = 0;
		if (difficulty < 16) {
			if (targetScore > 0)
				bonusSlots++;
			if (levelTable[0][7][difficulty] > 0)
				bonusSlots += 2;
		}
		playerPos[2] = 26;
		playerPos[3] = 10;
		playerPos[4] = 0;
		playerPos[5] = 0;
		// The player position is drawn again until overlapsOthers returns false: +20..+60 from
		// centre for difficulty 0, +30..+50 for difficulty 13, and ±30 otherwise.
		do {
			if (difficulty == 0) {
				playerPos[0] = random((screenWidth >> 1) + 20, (screenWidth >> 1) + 60);
				playerPos[1] = random((screenHeight >> 1) + 20, (screenHeight >> 1) + 60);
			} else if (difficulty == 13) {
				playerPos[0] = random((screenWidth >> 1) + 30, (screenWidth >> 1) + 50);
				playerPos[1] = random((screenHeight >> 1) + 30, (screenHeight >> 1) + 50);
			}
			else {
				playerPos[0] = random((screenWidth >> 1) - 30, (screenWidth >> 1) + 30);
				playerPos[1] = random((screenHeight >> 1) - 30, (screenHeight >> 1) + 30);
			}
		} while (overlapsOthers(playerPos));
		aiMode = 0;
		alarmRaised = false;
		checkpointCount = 8;
		lastTickMs = 0L;
		chasing = false;
		ammoCount = -1;
		stageStarts[2] = 1;
		stageStarts[3] = 1;
		if (activeIndex == 0) {
			cursorPos[0] = screenWidth - 30;
			cursorPos[1] = screenHeight - 30;
		} else {
			cursorPos[0] = screenWidth >> 1;
			cursorPos[1] = screenHeight >> 1;
		}
		cursorPos[2] = 11;
		cursorPos[3] = 11;
		checkpointX = 0;
		gridOffset = 0;
		ghostRect[0] = 50;
		ghostRect[1] = 2;
		ghostRect[2] = 20;
		ghostRect[3] = 30;
		// Only the first 27 entries of stats2 and curStats are cleared.
		for (int i = 0; i < 27; i++) {
			stats2[i] = 0;
			curStats[i] = 0;
		}
		alertShown = false;
		resetStats();
		// The table value is in seconds; a positive value turns the timer on and is scaled, so 45
		// becomes 45000 ms, while 0 or less leaves the level untimed.
		timeLeftMs = levelTable[0][7][difficulty];
		delayTicks2 = 0;
		if (timeLeftMs > 0L) {
			timed = true;
			timeLeftMs *= 1000L;
		} else {
			timed = false;
		}
		// One row more than cellCosts has, with eight ints in each row.
		drawOrder = new int[cellCosts.length + 1][8];
		exitRequested = true;
		setPhase(14, 0L);
	}

}
