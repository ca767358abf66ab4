/**
 * Holds the shared static state of the game screen and the routines that act on it: menus, message
 * boxes, soft keys, the depth-sorted actor list, entry progression and scripted actor motion.
 * Tables such as entryTable, levelInfo, dataBlocks and blockOffsets are read into these fields,
 * and the drawing methods later read the fields back. A message is first laid out by
 * showTextString, which wraps and sizes it, and is then drawn each frame by drawTextLine from that
 * stored layout. advanceEntry picks the next levelIndex, reloads entryIds through loadEntryIds and
 * marks the entry done. Actor scripts begin with runScript and apply one triple per stepScript
 * call.
 */
public class GameCanvasBase extends Platform {

	static boolean paused;
	static boolean hintsEnabled;
	static boolean music = true;

	// Sprites used by run-time effects (menu cursor, soft key labels, ...).
	static Point[] sprites = new Point[25];

	/**
	 * Sprite sheets indexed by sheet number; the drawing code here uses sheet 9 for menu icons and
	 * sheet 63 for boxes.
	 */
	static SpriteSheet[] sprites2 = new SpriteSheet[97];

	private static byte[] spriteFlags = new byte[97];

	private static byte[] spriteModes = new byte[97];

	static SpriteSheet font;

	private static byte[] rawData;

	static int entryReadPos;
	static int screen;
	static int fromLevel;
	static int phase2;
	static int redrawFlags;

	/**
	 * Story counters that checkEntryConditions reads by index; initLevel clears them all, then
	 * gives slots 9 to 12 their start values.
	 */
	static int[] stats = new int[33];
	/**
	 * Nine rows addressed as id - 8 for ids 8 to 16; column 1 is a type that is tested against 0
	 * and 6, and column 0 starts at 198.
	 */
	static int[][] levelGrid = new int[9][3];
	static byte[] actorIds = new byte[35];
	static int selectedSlot;
	static int specialEntryCount;
	static String[] highScoreNames = new String[5];
	static int[] highScores = new int[5];
	static byte[] highScoreSlots = new byte[5];
	static int scoreRank;
	static short[][] mapRows;

	static int cursorIndex;

	/**
	 * Start value of stats[12], indexed by playerStats[1], so that value must be 0, 1 or 2.
	 */
	private static int[] startValues = { 450, 350, 300 };
	static int entryStep;

	static int tickCount;
	static int frameTimer;
	static boolean saveValid;
	static int pendingCount;
	static boolean boxVisible;
	static boolean specialVisited;

	static int scoreTotal;
	static byte bestSlot;
	static byte dirY2;
	static byte armorTier;
	private static boolean scriptPaused;
	static short[][] actionTable;
	static byte[][] levelInfo;
	static short[][] eventTable;
	static int currentMenu;
	static int menuX;
	static int menuY;
	static int boxW;
	private static int boxH;
	static int selectionStart;
	static int selectionEnd;
	static int cursorX;
	static int dashCount;
	static int bonusPoints2;
	static int firstVisible;
	static int eventIndex;
	static byte[] counters;
	private static int leftSoftKey;
	private static int rightSoftKey;
	static int comboLength;
	static int actionCode;
	static int actionDelay;
	static String messageText;
	private static short[] messageLines;
	static int actionTimer;
	static int actionFlag;
	private static int messageWidth;
	static int actionDelay2;
	private static int actionStep;
	static int actionCount;
	// Actors kept as a doubly linked list ordered by depth.
	static Actor[] actors;
	/**
	 * Index of the list head, which is the actor with the smallest depth.
	 */
	static int firstActor;
	static int currentActor;
	/**
	 * Index of the last actor in the depth list, kept up to date by addSprite.
	 */
	private static int projectileTimer;
	/**
	 * Number of stored actors, which is also the array slot the next added actor takes.
	 */
	static int heartCount;
	private static int fireRate;
	private static int hintTimer;
	static int bonus2;
	static int bonusCounter;
	static int lastScore;
	static int stateTimer;
	private static int prevStateArg;
	static int levelIndex;
	static int animPhase;
	static int[] entryIds;
	static int[] entryDone;
	static int entryResult;
	static String dialogText;
	/**
	 * Row 2 holds the upper entry-index bounds of the tiers, row 0 the tier returned for each
	 * bound, and row 1 a per-tier shift used by markEntryDone.
	 */
	private static int[][] keyMappings;
	static short[] exitTable;
	static int[] slotOrder;
	static int fontSize;
	private static int eventStart;
	static int[] condValues;
	static int[] condFlags;
	static int activeBoss;
	static int[] playerStats;
	static short[][] entryTable;
	static byte[][] entryCounters;
	static int activeScript2;
	private static int scriptPos;
	private static byte[] scriptDone;
	static byte[][] dataBlocks;
	static short[][] blockOffsets;
	static int blockCount;
	static int blockWidth;
	static byte[][] blockMasks;
	static short[][] blockDeltas;
	private static int phase;
	static int difficulty;

	static void drawMenu(int unused, int unused2, boolean firstRun) {
		redrawFlags = -1;

		int i, j, k;
		if ((~0 & 1) != 0 || (redrawFlags & 2) != 0) {
			// This first pass only counts the icons that will be drawn, so the row can be centred.
			for (k = i = 0; i < 5; i++) {
				if ((playerStats[33] & (1 << i)) != 0 && ((playerStats[34 + levelInfo[currentMenu][1]] & (1 << (i * 2))) != 0 || (playerStats[34 + levelInfo[currentMenu][1]] & (1 << (i * 2 + 1))) != 0))
					k++;
			}
			if (k != 0) {
				int w = sprites2[9].frameWidth(80);
				// Centres the row: with w = 20 and 3 icons, k starts 20 pixels left of the screen
				// middle, and each drawn icon then moves k on by w.
				k = (Platform.screenWidth >> 1) - (w >> 1) * (k - 1);
				for (i = 0; i < 5; i++) {
					if ((playerStats[33] & (1 << i)) != 0) {
						j = -1;
						// j ends at 0 when only bit 2i is set, 1 when only bit 2i+1 is set, and 2
						// when both are; -1 means neither, so no icon is drawn.
						if ((playerStats[34 + levelInfo[currentMenu][1]] & (1 << (i * 2))) != 0)
							j += 1;
						if ((playerStats[34 + levelInfo[currentMenu][1]] & (1 << (i * 2 + 1))) != 0)
							j += 2;
						if (j >= 0) {
							sprites2[9].drawFrame(Platform.graphics, j + 80, k, 205, 0, 0, 0);
							sprites2[9].drawFrame(Platform.graphics, i + 86, k, 205, 0, 0, 0);
							// Icon 3 on menus 15, 13, 53, 26 and 23 is drawn as frame 84 at two
							// heights instead, unless firstVisible is non-zero or the level-info
							// value is odd.
							if ((currentMenu != 15 && currentMenu != 13 && currentMenu != 53 && currentMenu != 26 && currentMenu != 23) || i != 3 || firstVisible != 0
									|| (levelInfo[currentMenu][1] & 1) != 0)
								sprites2[9].drawFrame(Platform.graphics, j + 83, k, 205, 0, 0, 0);
							else {
								sprites2[9].drawFrame(Platform.graphics, 84, k, 203, 0, 0, 0);
								sprites2[9].drawFrame(Platform.graphics, 84, k, 207, 0, 0, 0);
							}
							k += w;
						}
					}
				}
			}

			// subtitles
			for (i = 0; i < eventTable.length; i++) {
				// Each eventTable row maps a menu id in column 0 to a subtitle string for each
				// level-info variant; the last matching row wins, no row is taken while flags 5,
				// 11 or 18 are set, and otherwise eventIndex keeps its earlier value.
				if (currentMenu == eventTable[i][0] && !Platform.hasFlag(5) && !Platform.hasFlag(11) && !Platform.hasFlag(18)) {
					eventIndex = eventTable[i][1 + levelInfo[currentMenu][1]];
				}
			}
			if (eventIndex != -1) {
				String s, s2;
				{
					s = Platform.getString(eventIndex);

					sprites2[63].drawFrame(Platform.graphics, 12, Platform.screenWidth >> 1, 60, 0, 0, 0);
					font.setStyle(1);
					// expand placeholders of the subtitle without losing the current message
					s2 = messageText;
					messageText = s;
					GameScreens.expandPlaceholders();
					s = messageText;
					messageText = s2;
					short[] lines = font.wrapText(s, 110);
					// Setting messageLines to null makes the next drawTextLine call wrap
					// messageText again.
					messageLines = null;
					font.drawText(Platform.graphics, s, lines, Platform.screenWidth >> 1, 60, 0, -1, 3, -1);
				}
			}

			// Items are drawn 3 pixels higher, and menuY is restored afterwards so the shift does
			// not build up across frames.
			menuY -= 3;
			drawMenuItems(55, 57, 0, menuX, menuY, measureMenuWidth());

			GameScreens.drawScrollingMenu(0, 0, 1);

			menuY += 3;

			// Draw cursor sprite
			sprites[2].setFrame(10, -1);

			stepSelection(currentMenu, true);

			stepSelection(currentMenu, false);

			// The cursor is placed at menuX horizontally and at boxH vertically.
			sprites[2].x = menuX;
			sprites[2].y = boxH;
			resetSprite(sprites[2]);
		}
	}

	/**
	 * Draws a centred message: string 935 at y 100 for menu 11, or string 663 at y 80 for any
	 * other menu. Box frame 1 or 2 is chosen by phase and screen, the text sits at menuY - 2 *
	 * cursorX, and the scrolling menu is drawn last.
	 */
	static void showMessageBox() {
		int k2 = 11 == currentMenu ? 935 : 663;

		measureMenuWidth();
		font.layoutText(Platform.getString(k2), null);

		if (phase2 == 12) {
			font.layoutText(Platform.getString(124) + " : " + Platform.getString(97), null);
			sprites2[9].frameWidth(70);
		}

		menuY = 11 == currentMenu ? 100 : 80;

		if (39 == phase && 14 != screen)
			sprites2[63].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 80 - 3, 0, 0, 0);
		else
			sprites2[63].drawFrame(Platform.graphics, 2, Platform.screenWidth >> 1, 80 + 32 + 3, 0, 0, 0);

		drawText(1, Platform.getString(k2), Platform.screenWidth >> 1,
				menuY - 2 * cursorX, 3);

		GameScreens.drawScrollingMenu(0, 0, 1);
	}

	/**
	 * Clears the hint flag, the pending count and the three counters; counters must already be
	 * allocated.
	 */
	static void resetCounters() {
		hintsEnabled = false;
		pendingCount = 0;
		counters[0] = 0;
		counters[1] = 0;
		counters[2] = 0;
	}

	/**
	 * Starts a new game: clears the OT record, resets entry, player and story state, then stores a
	 * save record. When screen is 6 and the world value from actionTable is 38, the high-score
	 * tables and counters are cleared too, and every OT byte except bytes 1 and 1179 is zeroed.
	 */
	private static void initLevel() {
		short world = actionTable[0][levelInfo[0][1]];
		boolean mgr = false;

		if (screen == 6 && world == 38) {
			mgr = true;
		}

		int i;
		{
			// clear the "OT" record, keeping only a few entries
			byte[] ba = Platform.loadRecord("OT");
			if (ba != null) {
				for (i = 0; i < ba.length; i++) {
					if (mgr) {
						if (i != 1 && i != 1179)
							ba[i] = 0;
					} else if (i != 1 && i != 1179 && i < 1113 && i >= 1178 && i != 1181) {
						ba[i] = 0;
					}
				}

				Platform.saveRecord("OT", ba);
			}
		}

		if (mgr) {
			highScores = new int[5];
			highScoreSlots = new byte[5];
			highScoreNames = new String[5];

			pendingCount = 0;
			counters[0] = 0;
			counters[1] = 0;
			counters[2] = 0;

			scoreTotal = 0;
			bestSlot = 0;
		}

		// levelIndex -1 and all entryIds at -1 mean that no entry is loaded yet.
		levelIndex = -1;
		for (i = 0; i < entryIds.length; i++)
			entryIds[i] = -1;

		fontSize = 0;
		// slotOrder records visited entries in order and fontSize is its fill count; slot 0 holds
		// -1 as a start marker.
		slotOrder = new int[entryTable.length];
		slotOrder[(fontSize++)] = -1;
		animPhase = 2;
		specialEntryCount = 0;
		dirY2 = 0;
		armorTier = 0;

		// -- reset player sheet
		for (i = 0; i < 17; i++)
			playerStats[i] = 0;
		// playerStats[1] comes from level-info row 43 and indexes startValues below.
		playerStats[1] = levelInfo[43][1];

		playerStats[4] = 0;

		playerStats[8] = 0;
		playerStats[9] = 0;

		for (i = 0; i < 33; i++)
			stats[i] = 0;

		stats[12] = startValues[playerStats[1]];
		stats[9] = 5;
		// stats[11] and stats[10] both start at the value sumMonthDays returns for
		// levelInfo[47][1] + 2.
		stats[11] = sumMonthDays(levelInfo[47][1] + 2, 0);
		stats[10] = stats[11];

		activeScript2 = -1;
		for (i = 0; i < scriptDone.length; i++)
			scriptDone[i] = 0;

		for (i = 0; i < blockDeltas.length; i++) {
			blockDeltas[i][0] = 0;
			blockDeltas[i][2] = 0;
		}

		// condValues start at column 0 of the first 18 entryCounters rows, so entryCounters needs
		// at least 18 rows.
		for (i = 0; i < 18; i++) {
			condValues[i] = entryCounters[i][0];
			condFlags[i] = 0;
		}

		activeBoss = -1;

		for (i = 0; i < 3; i++)
			entryDone[i] = 0;

		// All nine levelGrid rows, ids 8 to 16, get type 0 and value 198.
		for (i = 8; i <= 16; i++) {
			levelGrid[i - 8][1] = 0;
			levelGrid[i - 8][0] = 198;
		}
		entryStep = 1;

		dialogText = "";

		// With saveValid false, hasSaveData reports no save until the flag is set again.
		saveValid = false;

		GameScreens.storeSaveRecord();
	}

	/**
	 * Returns true only when an OT record exists and saveValid is set.
	 */
	private static boolean hasSaveData() {
		byte[] ba = Platform.loadRecord("OT");

		if (ba != null && saveValid)
			return true;

		return false;
	}

	// big-endian
	static void writeInt(byte[] arr, int index, int value) {
		// Writes four bytes at index to index + 3, most significant first; for example, 0x01020304
		// gives 1, 2, 3, 4.
		arr[index++] = (byte) (0xff & (value >> 24));
		arr[index++] = (byte) (0xff & (value >> 16));
		arr[index++] = (byte) (0xff & (value >> 8));
		arr[index] = (byte) (0xff & value);
	}

	/**
	 * Reverses writeInt; masking each byte with 0xFF stops sign extension, so a byte of 0xFF adds
	 * 255, not -1.
	 */
	static int readInt(byte[] arr, int index) {
		return ((arr[index++] & 0xFF) << 24) | ((arr[index++] & 0xFF) << 16)
				| ((arr[index++] & 0xFF) << 8) | (arr[index] & 0xFF);
	}

	/**
	 * Each soft key value works the same way: above -1 it is a string id drawn as text in a bottom
	 * corner, -2 means a sprite set by setPendingMenu (sprites[3] on the left, sprites[4] on the
	 * right), and -1 draws nothing.
	 */
	static void drawPendingText() {
		if (leftSoftKey > -1) {
			drawText(1, Platform.getString(leftSoftKey), 2, Platform.screenHeight, 36);
		} else if (leftSoftKey == -2) {
			resetSprite(sprites[3]);
		}

		if (rightSoftKey > -1) {
			drawText(1, Platform.getString(rightSoftKey), Platform.screenWidth - 2, Platform.screenHeight, 36 + 4);
		} else if (rightSoftKey == -2) {
			resetSprite(sprites[4]);
		}
	}

	static void setPendingText(int titleId, int subtitleId) {
		leftSoftKey = titleId;
		rightSoftKey = subtitleId;
	}

	/**
	 * Sets the soft keys as sprites instead of text; passing -1 for either argument clears that
	 * key. The right sprite sits 23 pixels in from the right edge at the bottom of the screen.
	 */
	static void setPendingMenu(int titleStrId, int arrowStrId) {
		if (titleStrId != -1) {
			// title
			sprites[3].setFrame(titleStrId, -1);
			leftSoftKey = -2;
		} else
			leftSoftKey = -1;

		if (arrowStrId != -1) {
			sprites[4].setFrame(arrowStrId, -1);
			sprites[4].x = Platform.screenWidth - 23;
			sprites[4].y = Platform.screenHeight;

			rightSoftKey = -2;
		} else
			rightSoftKey = -1;
	}

	/**
	 * Shows string 978 again, using the position, width and height of the previous message.
	 */
	static void showTextAt(int slot, int style) {
		showTextId(978, actionTimer, actionFlag, messageWidth, actionDelay2, style);
	}

	static void showTextId(int key, int x, int y, int maxWidth, int height,
			int style) {
		actionCode = key;
		showTextString(Platform.getString(key), x, y, maxWidth, height, style);
	}

	/**
	 * Stores the message and its layout for drawTextLine, using the first element of the wrap
	 * result as the line count. With height -1 the box height becomes line count times line pitch,
	 * so 3 lines at pitch 12 give 36; actionStep is the number of whole lines that fit, here 3.
	 */
	static void showTextString(String s, int x, int y, int maxWidth,
			int height, int style) {
		messageText = s;
		GameScreens.expandPlaceholders();
		// comboLength 0 marks the message as active; -1 makes drawTextLine skip drawing.
		comboLength = 0;
		if (height == -1)
			actionDelay2 = Platform.screenWidth;
		else
			actionDelay2 = height;
		actionTimer = x;
		actionFlag = y;
		messageWidth = maxWidth;

		messageLines = font.wrapText(messageText, messageWidth);
		int i = font.lineHeight() + font.lineGap();

		// height -1: fit the box to the number of wrapped lines
		if (height == -1)
			actionDelay2 = messageLines[0] * i;

		actionStep = actionDelay2 / i;

		actionCount = style;
	}

	/**
	 * Draws the stored message, and wraps it first if messageLines was cleared.
	 */
	static void drawTextLine() {
		if (comboLength == -1)
			return;

		font.setStyle(actionCount);

		if (messageLines == null)
			messageLines = font.wrapText(messageText, messageWidth);
		font.drawText(Platform.graphics, messageText, messageLines, actionTimer, actionFlag,
				comboLength, actionStep, 3, -1);
	}

	// inserts the actor into the list, sorted by depth
	static void addSprite(Actor actor) {
		// For the first actor there are no neighbours, so the code below makes it both head and
		// tail.
		if (heartCount == 0) {
			actor.next = -1;
			actor.prev = -1;
		} else {
			// Finds the first actor that is deeper than the new one; actors of equal depth stay in
			// front of it, so ties keep the order they were added in.
			for (currentActor = firstActor; currentActor != -1
					&& actors[currentActor].depth <= actor.depth; currentActor = actors[currentActor].next)
				;

			// Links the new actor in before that one; its index is heartCount because the actor is
			// stored in that slot at the end.
			if (currentActor != -1) {
				actor.prev = actors[currentActor].prev;
				actor.next = currentActor;
				if (actors[currentActor].prev != -1)
					actors[actors[currentActor].prev].next = heartCount;
				actors[currentActor].prev = heartCount;
			} else {
				// When no actor is deeper, the new one is appended after the current tail.
				actor.prev = projectileTimer;
				actor.next = currentActor;
				actors[projectileTimer].next = heartCount;
			}
		}

		if (actor.prev == -1) {
			firstActor = heartCount;
		}

		if (actor.next == -1) {
			projectileTimer = heartCount;
		}

		// The capacity is actors.length; adding beyond it throws ArrayIndexOutOfBoundsException.
		actors[heartCount++] = actor;
	}

	/**
	 * Empties the actor list by dropping every reference and resetting the count, then requests
	 * garbage collection.
	 */
	private static void clearSprites() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		fireRate = 0;
		heartCount = 0;
		System.gc();
		Thread.yield();
	}

	/**
	 * Entry n runs action 34 + 2n, so entry 3 runs 40; enemies use the odd ids 35 + 2n in the same
	 * numbering.
	 */
	static void enterEntry(int index) {
		runAction(34 + (index << 1), 1);
	}

	/**
	 * Slot 0 holds the state and slot 2 an accumulating count; setting slot 0 to 1 from another
	 * value increments stats[28]. The value is cut to a byte before it is stored or added.
	 */
	static void setEnemyState(int index, int slot, int value) {
		if (slot == 0 && value == 1 && blockDeltas[index][slot] != 1)
			stats[28]++;

		if (slot == 2) {
			blockDeltas[index][slot] += (byte) value;
		} else {
			blockDeltas[index][slot] = (byte) value;
			if (slot == 0 && value == 1 && blockDeltas[index][slot] != 1)
				blockDeltas[index][1] = (byte) stats[10];
		}
	}

	/**
	 * Enemies in state 1 move to state 3 once the current map row's column 1 exceeds
	 * blockMasks[i][3] and their count exceeds blockMasks[i][2].
	 */
	static void updateEnemyStates() {
		for (int i = 0; i < blockDeltas.length; i++) {
			int v = mapRows[levelIndex][1];

			if (blockDeltas[i][0] == 1 && v > blockMasks[i][3]
					&& blockDeltas[i][2] > blockMasks[i][2]) {
				blockDeltas[i][0] = 3;
			}
		}
	}

	/**
	 * Puts the enemy's count and threshold into playerStats[8] and [9] before running its action.
	 */
	static void enterEnemy(int index) {
		playerStats[8] = blockDeltas[index][2];
		playerStats[9] = blockMasks[index][2];
		runAction(35 + (index << 1), 1);
	}

	static int currentEntryDifficulty() {
		return difficultyOf(levelIndex);
	}

	/**
	 * Maps an entry index to a tier using two rising bounds: with bounds 5 and 12, index 5 gives
	 * keyMappings[0][0], indexes 6 to 12 give [0][1], and higher ones give [0][2].
	 */
	static int difficultyOf(int entryIndex) {
		if (entryIndex <= keyMappings[2][0])
			return keyMappings[0][0];

		if (entryIndex <= keyMappings[2][1])
			return keyMappings[0][1];

		return keyMappings[0][2];
	}

	/**
	 * Sets bit levelIndex, shifted right by the tier's offset, in that tier's entryDone mask; for
	 * example, index 7 with offset 5 sets bit 2. levelIndex must be below 31 for the shift to
	 * hold.
	 */
	static void markEntryDone() {
		int t = difficultyOf(levelIndex);
		int v = keyMappings[1][t];
		entryDone[t] |= ((1 << levelIndex) >> v);

		entryResult = -2;
	}

	/**
	 * Reads dataBlocks[index] as a list of conditions and returns false at the first one that
	 * fails. Opcode 0 reads a grid id and fails if its type is 6; opcodes 1 and 2 compare
	 * levelIndex or a stats entry against a number; opcode 3 reads a count and a list of ids and
	 * passes if any of them has type 0.
	 */
	static boolean checkEntryConditions(int index) {
		int i = 0, j, k;
		boolean cond = true;

		if (index >= 0 && index < 14 && scriptDone[index] == 1)
			return false;

		if (index == -1)
			return false;

		for (i = 0; i < dataBlocks[index].length;) {
			j = dataBlocks[index][i++];

			switch (j) {
			case 0:
				j = dataBlocks[index][i++];
				if (levelGrid[j - 8][1] == 6)
					cond = false;
				break;

			case 1:

			case 2:
				// story var index
				if (dataBlocks[index][i - 1] == 1)
					k = levelIndex;
				else
					k = stats[dataBlocks[index][i++]];
				// math comparator
				j = dataBlocks[index][i++];
				// number
				int number = dataBlocks[index][i++];

				// Comparator 0 fails once the value has reached the number and comparator 1 fails
				// at or below it; a stats value of 4 with comparator 0 and number 4 fails. Any
				// other comparator passes.
				if ((j == 0 && k >= number) || (j == 1 && k <= number))
					cond = false;
				break;

			case 3:
				j = dataBlocks[index][i++];
				cond = false;
				for (k = 0; k < j; k++) {
					int v = dataBlocks[index][i++];
					if (levelGrid[v - 8][1] == 0)
						cond = true;
				}
				break;

			// Unknown opcodes read nothing further, so the next byte is taken as an opcode.
			default:
				break;
			}

			if (!cond)
				return false;
		}

		return true;
	}

	/**
	 * Starts the script at position 1, past the mode in column 0, and applies its first step.
	 */
	static void runScript(int index) {
		activeScript2 = index;
		scriptPos = 1;

		stepScript();
	}

	/**
	 * Negative ids are placeholders resolved against the current grid id in playerStats[0];
	 * positive ids and unlisted negative ids come back unchanged. Each family adds playerStats[0]
	 * - 9 to its base, so grid id 9 gets the base itself.
	 */
	static int resolveEntryId(int id) {
		int type = levelGrid[playerStats[0] - 8][1];

		if (id == -1) {
			int v = 2;

			// Grid id 9 widens the random range by one.
			if (playerStats[0] == 9) {
				v += 1;
			}
			switch (Platform.random(0, v)) {
			case 0:
				id = 38;
				break;

			case 1:
				id = 46;
				if (type == 7) {
					id = 42;
				}
				break;

			case 2:
				id = 50;
				break;

			default:
				break;
			}

			id += playerStats[0] - 9;
		} else if (id == -2) {
			id = 51 + (playerStats[0] - 9);
		}

		else if (id == -3) {
			if (type == 2)
				id = 63 + (playerStats[0] - 9);
			else if (type == 1)
				id = 59 + (playerStats[0] - 9);
			else
				id = 55 + (playerStats[0] - 9);
		}

		else if (id == -5) {
			id = 67 + (playerStats[0] - 9);
		} else if (id == -6) {
			id = 79 + (playerStats[0] - 9);
		} else if (id == -9) {
			id = 97 + (playerStats[0] - 9);
			// Grid id 12 has no entry in this family and yields -1.
			if (playerStats[0] == 12)
				id = -1;
		} else if (id == -10) {
			id = 107 + (playerStats[0] - 9);
		}
		return id;
	}

	// script entries are triples: motion type, actor slot, duration
	static void stepScript() {
		int v = 0;

		if (activeScript2 != -1) {
			// In mode 1 a random triple is chosen while the script is at its start, re-rolling
			// while that triple's slot, read as a grid id, has type 6. The next call finds
			// scriptPos past 1, so a random script plays one triple and then ends.
			if (blockOffsets[activeScript2][0] == 1) { // random
				if (scriptPos == 1) {
					int i;
					for (;;) {
						scriptPos = 1 + Platform.random(0, blockOffsets[activeScript2].length / 3) * 3;
						i = blockOffsets[activeScript2][scriptPos + 1];

						if (levelGrid[i - 8][1] == 6)
							continue;
						v = 1;
						break;
					}
				}
			} else {
				if (scriptPos < blockOffsets[activeScript2].length)
					v = 1;
			}
		}

		// While scriptPaused is set, the script ends as if it were finished.
		if (v == 1 && !scriptPaused) {
			short motionType = blockOffsets[activeScript2][scriptPos++];
			short slot = blockOffsets[activeScript2][scriptPos++];
			// The duration is multiplied by 20, so 3 becomes 60.
			int duration = blockOffsets[activeScript2][scriptPos++] * 20;

			actors[actorIds[slot]].motion = motionType;
			actors[actorIds[slot]].motionTimer = duration;
		} else {
			// Only scripts 0 to 13 are remembered as done, matching the check in
			// checkEntryConditions.
			if (activeScript2 >= 0 && activeScript2 < 14)
				scriptDone[activeScript2] = 1;

			scriptPos = 1;
			activeScript2 = -1;
		}
	}

	/**
	 * Records a new state and its argument, and keeps the previous argument in prevStateArg.
	 * bonusCounter takes the previous state only when it differs, and stateTimer restarts at 0.
	 */
	static void setState(int state, int arg) {
		prevStateArg = lastScore;
		if (bonus2 != state)
			bonusCounter = bonus2;
		bonus2 = state;
		lastScore = arg;
		stateTimer = 0;
	}

	/**
	 * Shows a message centred at the bottom with width 170. If arg2 is a menu id, it also sets bit
	 * 2 of levelInfo[arg2][3] and configures that menu below the text, with the text midpoint at
	 * 146 plus half its height. It then enters state 3 and state 4.
	 */
	static void showSelectionMenu(int messageStringId, int arg2) {
		int i;

		actionDelay = arg2;
		i = sprites2[9].frameHeight(57) + 1;

		showTextId(messageStringId, Platform.screenWidth >> 1, Platform.screenHeight, 170, -1, 0);

		if (arg2 != -1) {
			levelInfo[arg2][3] |= 2;

			configureMenu(arg2, Platform.screenWidth >> 1, Platform.screenHeight, true, i,
					17);
			bonusPoints2 = 2;
			actionFlag = 146 + actionDelay2 / 2;

			// Menu items start below the text box plus one item height i.
			menuY = 146 + actionDelay2 + i;
			dashCount = 0;
			blockWidth = 0;
		} else
			actionFlag = Platform.screenHeight - 40;

		blockCount = 80;

		changeState(3, 0);
		setActivity(0, false);

		levelInfo[3][1] = 3;
		setState(4, -1);
	}

	/**
	 * Bits 0 to 8 of column 5 mark which of nine ids follow, packed in order from column 6 onward,
	 * and missing ones become -1. Mask 0b101 gives entryIds[0] from column 6 and entryIds[2] from
	 * column 7, and entryReadPos ends just past the last id read.
	 */
	static void loadEntryIds() {
		entryReadPos = 6;
		for (int t = 0; t < 9; t++) {
			if ((entryTable[levelIndex][5] & (1 << t)) != 0)
				entryIds[t] = entryTable[levelIndex][entryReadPos++];
			else
				entryIds[t] = -1;
		}
	}

	/**
	 * Direction 1 moves to the next entry: a branch uses levelInfo[entryIds[5]][1] to pick
	 * entryIds 1, 2 or 3, a single link uses entryIds[1], and otherwise the next index is taken.
	 * Any other direction runs the action for the current entry's type 5, 6 or 7.
	 */
	static void advanceEntry(int direction) {
		if (direction == 1) {
			if (entryIds[1] > 0 && entryIds[2] > 0) {
				if (levelInfo[entryIds[5]][1] == 0)
					levelIndex = entryIds[1];
				else if (levelInfo[entryIds[5]][1] == 1)
					levelIndex = entryIds[2];
				else
					levelIndex = entryIds[3];
			} else if (entryIds[1] > 0) {
				levelIndex = entryIds[1];
			} else {
				levelIndex++;
			}
			loadEntryIds();
			difficulty = -1;
			if (-1 > -1)
				setScreen(22, 0);
			else if (bonus2 != 0) {
				playerStats[46] = 0;
				setScreen(13, 0);
			}
			markEntryDone();

			playerStats[23] = levelIndex;
			// Adds the entry to the visit history; slotOrder has entryTable.length slots, one of
			// them taken by the -1 marker.
			slotOrder[(fontSize++)] = levelIndex;
			entryStep = 1;
			stats[5] = entryTable[levelIndex][0];

			if (entryIds[0] != -1)
				animPhase = entryIds[0];

			playerStats[5] = entryTable[levelIndex][4];
			hintTimer = 1;
			eventStart = 0;

			clearEffects();

			updateTriggers();
		}

		else {
			// Type 5 entries pick a random position inside one of three rectangles in exitTable,
			// four values per row: entry 0 uses row 0, entry 8 uses row 1 and any other entry uses
			// row 2.
			if (entryTable[levelIndex][1] == 5) {
				int cityIndex = 0;
				if (levelIndex == 0)
					cityIndex = 0;
				else if (levelIndex == 8)
					cityIndex = 1;
				else
					cityIndex = 2;

				playerStats[6] = Platform.random(
						exitTable[(cityIndex << 2) + 2],
						exitTable[(cityIndex << 2) + 0] + 1);
				playerStats[7] = Platform.random(
						exitTable[(cityIndex << 2) + 3],
						exitTable[(cityIndex << 2) + 1] + 1);

				playerStats[24] = levelGrid[6][0];
				runAction(27, 1);
			} else if (entryTable[levelIndex][1] == 6) {
				specialEntryCount++;
				runAction(28, 1);

				specialVisited = true;
			} else if (entryTable[levelIndex][1] == 7) {
				runAction(29, 1);
			}
		}
	}

}
