/*
 * Runs multi-frame loading and results sequences, one slice of work per call, keyed by the shared
 * static stage counter. Both updateStage and exitStage draw a progress bar while stage advances,
 * then wait for a key. updateStage continues into a results scene: actors in the linked list
 * starting at firstActor are updated and drawn, selectedIndex counts up toward targetProgress, and
 * scripts chained through jumpCount play until the sequence finishes and a new screen is set.
 * reloadSprites applies the load and release requests kept per sheet in flags2 and bufB, and the
 * other methods call it to bring sheets in or out. All state is static and shared with the rest of
 * the game.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvasBase extends Platform {
	static boolean paused;
	static Point[] sprites = new Point[25];
	static SpriteSheet[] sprites2 = new SpriteSheet[97];
	/**
	 * Per-sheet request byte: low two bits are the request (1 load, 2 release), bit 0x4 is set
	 * once a load has been applied, 0x20 makes newly set parts shown, and a clear 0x40 makes the
	 * sheet get setBusy(true).
	 */
	private static byte[] flags2 = new byte[97];
	/**
	 * Per-sheet part bits: bit l (0..3) means part l is set up, and bit l+4 means part l has a
	 * change waiting for reloadSprites.
	 */
	private static byte[] bufB = new byte[97];
	/**
	 * Step counter read by both updateStage and exitStage; it must be zero when a sequence starts,
	 * and neither method here sets it back to zero.
	 */
	private static int stage;
	static int tickCount;
	static int mode;
	static int levelIndex;
	static int phase2;
	static int menuSubIndex;
	static int pendingAction;
	static int[] stats = new int[33];
	static int[][] levelGrid = new int[9][3];
	static int mode2;
	static int pageIndex;
	static int selectedIndex;
	private static int targetProgress;
	static int coinsEarned;
	private static int lastKey;
	static int lastSlot;
	static boolean isFullscreen;
	static int pendingSound;
	private int pendingCommand = 0;
	private int visitCount = 0;
	/**
	 * One entry per first five levelGrid rows, false when that row's column 1 is 6; entries 0 and
	 * 1 hide actor types 3 and 4, and entries 2..4 set how many type 5 actors run.
	 */
	private boolean[] visibleFlags;
	private static String[] dialogLines;
	private static int fadeHeight;
	private static int pendingScene;
	static int currentScene;
	private static int slideOffset;
	private static int inputMask;
	private static int inputHeld;
	static int delayTicks;
	static int flashTimer;
	static int blinkTimer;
	static int shotCount;
	private static boolean cutsceneDone;
	static int activeScript;
	static int jumpCount;
	static int flags;
	static int menuY;
	static int boxW;
	static int rowIndex;
	static int menuWidth;
	static int colCount;
	static int chainCount;
	static int elapsedTicks;
	static int lastStage;
	private static short[] textWidths;
	static int scrollY;
	private static int animSpeed;
	private static int progressStep;
	static Actor[] actors;
	static int firstActor;
	static int currentActor;
	static int levelSeed;
	static int selectedTab;
	static int[] fontHeights;
	static int activeBoss;
	static int eventArgument;
	static int[] playerStats;
	static int activeScript2;
	private static boolean isRouteLocked;
	private static boolean isSaveDirty;

	/**
	 * Stages 0..3 each do one load step per call, stage 4 waits for a key, 5 sets up the scene, 6
	 * plays it until the closing bars meet, 7 waits for a confirm key, and 8 onward counts
	 * selectedIndex up and chains scripts.
	 */
	private void updateStage() {
		boolean finished = false;
		if (stage == 0) {
			// delayTicks receives the rating as well as passing it to insertScore.
			insertScore(delayTicks = computeRating());
			activeBoss = -1;
			activeScript2 = -1;
			resetSession();
			cutsceneDone = false;
			// Any exception from releaseAll is dropped so the load steps still run.
			try {
				Point.releaseAll();
			} catch (Exception ex) {
			}
			resetFlags();
			visibleFlags = new boolean[5];
			pendingCommand = 0;
			visitCount = 0;
			fadeHeight = 0;
			for (int i = 0; i < 5; ++i) {
				visibleFlags[i] = (levelGrid[i][1] != 6);
			}
			// count the enabled slots 2..4
			for (int j = 2; j < 5; ++j) {
				if (visibleFlags[j]) {
					// pendingCommand caps how many type 5 actors stage 6 runs; with slots 2 and 4
					// enabled it is 2, so only the first two type 5 actors in the list are
					// updated.
					++pendingCommand;
				}
			}
			setLocale(1);
			drawResultScreen();
		}
		else if (stage == 1) {
			clearSprites();
			loadScene(4, false);
		}
		else if (stage == 2) {
			setFlags(9, 1, 0, 1);
			setFlags(63, 1, 0, 1);
			setFlags(90, 1, 64, 0);
			reloadSprites();
			drawSprite(sprites[22], 9, 35, 0, 0);
		}
		else if (stage == 3) {
			lastSlot = 2;
			(dialogLines = new String[8])[0] = Platform.getText(47 + playerStats[16]);
			dialogLines[1] = "" + (stats[10] - stats[11]);
			dialogLines[2] = "" + stats[6];
			dialogLines[3] = "" + stats[32];
			final int score = computeScores()[1];
			dialogLines[4] = "" + score + "/5";
			for (int k = 0; k < 3; ++k) {
				dialogLines[k + 5] = "" + stats[k + 29];
			}
			GameScreens.storeSaveRecord();
			tickCount = 0;
			pendingAction = -1;
		}
		// Stages 0..3 advance once per call; from stage 4 the early return below holds the
		// sequence until a key is read.
		if (stage <= 3) {
			++stage;
		}
		if (stage < 5) {
			// The bar uses the advanced stage with integer division: after step 0 it shows 33,
			// after step 2 it shows 100.
			drawProgress(stage * 100 / 3, 205);
			showTextString(1, Platform.getText(287), 90, 32, 17);
			if (stage == 4 && pollKey() >= 0) {
				++stage;
			}
			return;
		}
		// One update and draw pass gives every actor an initial frame before changeState(11, 0).
		if (stage == 5) {
			loadScript(0);
			updateScripts();
			// Actors form a list linked by next indices ending at -1; the background is drawn
			// once, just before the first actor, so it lies under all of them.
			for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
				if (currentActor == firstActor) {
					Point.drawBackground(Platform.graphics, 0, 0, 0);
				}
				actors[currentActor].update();
				actors[currentActor].draw();
			}
			changeState(11, 0);
			++stage;
		}
		else if (stage == 6) {
			lastKey = pollKey();
			if (!updateScripts()) {
				if (jumpCount == 1) {
					loadScript(1);
				}
				if (jumpCount == 0 && activeBoss == -1) {
					runAction(58, 1);
				}
				// Keys 18, 5 and 11 act as confirm here; they run script 1 only when updateScripts
				// returns false.
				if (lastKey > 0 && (lastKey == 18 || lastKey == 5 || lastKey == 11)) {
					GameScreen.runScript(1);
				}
			}
			updateScroll();
			GameScreen.update();
			currentActor = firstActor;
			visitCount = 0;
			while (currentActor != -1) {
				// visitCount is incremented for every type 5 actor reached, so actors past the
				// pendingCommand count are skipped.
				if ((actors[currentActor].type == 4 && !visibleFlags[1]) || (actors[currentActor].type == 3 && !visibleFlags[0])) {
					currentActor = actors[currentActor].next;
				}
				else if (actors[currentActor].type == 5 && visitCount++ >= pendingCommand) {
					currentActor = actors[currentActor].next;
				}
				else {
					actors[currentActor].update();
					// The background is drawn only when the first list actor is not skipped; if it
					// is skipped, no background is drawn that frame.
					if (currentActor == firstActor) {
						Point.drawBackground(Platform.graphics, 0, 0, 0);
					}
					actors[currentActor].draw();
					currentActor = actors[currentActor].next;
				}
			}
			if (activeBoss == -1) {
				fillGradient(Platform.graphics, 0, 137, Platform.screenWidth, 78, 15, 15773784, 0);
				sprites2[9].drawFrame(Platform.graphics, 53, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Platform.graphics, 14, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Platform.graphics, 137, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				if (jumpCount == 1) {
					// closing bars from top and bottom
					Platform.graphics.setColor(0);
					Platform.graphics.fillRect(0, 0, Platform.screenWidth, fadeHeight);
					Platform.graphics.fillRect(0, Platform.screenHeight - fadeHeight, Platform.screenWidth, fadeHeight);
					// Bars grow 5 pixels per frame; on a 320 pixel high screen they pass 160 after
					// 33 frames and stage moves to 7.
					if ((fadeHeight += 5) > Platform.screenHeight / 2) {
						++stage;
					}
				}
			}
			else if (phase2 == 11 && (playerStats[38] & 0x4) != 0x0) {
				sprites2[9].drawFrame(Platform.graphics, 12, Platform.screenWidth >> 1, 134, 0, 0, 0);
				sprites2[9].drawFrame(Platform.graphics, 13, Platform.screenWidth >> 1, Platform.screenHeight, 0, 0, 0);
				drawTextLine();
				sprites[22].x = 168;
				sprites[22].y = scrollY + 32;
				drawPoint(sprites[22]);
				// Sheet 44 is null while unloaded, so its part is set only when it is present.
				if (sprites2[44] != null) {
					sprites2[44].setPart(playerStats[1]);
					sprites2[44].showPart(playerStats[1]);
				}
				drawPoint(sprites[11]);
			}
			else if (phase2 == 19) {
				fillGradient(Platform.graphics, 0, 137, Platform.screenWidth, 78, 15, 15773784, 0);
				sprites2[9].drawFrame(Platform.graphics, 53, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Platform.graphics, 14, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Platform.graphics, 137, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sprites2[63].drawFrame(Platform.graphics, 12, Platform.screenWidth >> 1, Platform.screenHeight >> 1, 0, 0, 0);
				drawTextLine();
				sprites[22].x = 144;
				sprites[22].y = scrollY + 32 - 10;
				drawPoint(sprites[22]);
			}
		}
		if (stage == 7) {
			lastKey = pollKey();
			if (lastKey == 18 || lastKey == 5 || lastKey == 11) {
				++stage;
				// The counter target is 20 or 19 depending on Dialogs.isConfirmed; counting
				// restarts at 0 with text 208.
				if (Dialogs.isConfirmed()) {
					targetProgress = 20;
				}
				else {
					targetProgress = 19;
				}
				selectedIndex = 0;
				showTextId(208 + selectedIndex, Platform.screenWidth >> 1, Platform.screenHeight - 25, Platform.screenWidth, 50, 1);
			}
			Platform.graphics.setColor(0);
			Platform.graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
			drawScoreScreen();
			sprites[22].x = 168;
			sprites[22].y = 185;
			drawPoint(sprites[22]);
		}
		// stage doubles as a frame timer here: it is reset to 8 on each step and, after a reset,
		// reaches a multiple of 25 at 25, 17 calls later, unless key 18 steps sooner.
		if (stage >= 8) {
			++stage;
			if (selectedIndex <= targetProgress && (stage % 25 == 0 || Platform.isPressed(18))) {
				// Once the target is reached, only key 18 finishes the sequence.
				if (selectedIndex == targetProgress) {
					if (Platform.isPressed(18)) {
						finished = true;
					}
				}
				else {
					stage = 8;
					// elapsedTicks is not reset here, so selectedIndex and its text move on only
					// when the accumulated progressStep total reaches textWidths[0].
					if ((elapsedTicks += progressStep) >= textWidths[0]) {
						++selectedIndex;
						showTextId(208 + selectedIndex, Platform.screenWidth >> 1, Platform.screenHeight - 25, Platform.screenWidth, 50, 1);
						if (selectedIndex == targetProgress) {
							playSound(44, -1);
						}
					}
				}
			}
			// When no script is running, a zero inputMask starts a slide; once inputHeld is zero
			// and bit 0x1 or 0x4 is set, the next script loads, and passing script 13 finishes.
			if (!updateScripts()) {
				if (inputMask == 0) {
					initSlide();
				}
				else if (inputHeld == 0 && ((inputMask & 0x4) != 0x0 || (inputMask & 0x1) != 0x0)) {
					if (++jumpCount > 13) {
						finished = true;
					}
					else {
						loadScript(jumpCount);
					}
				}
			}
			if (finished) {
				try {
					Point.releaseAll();
				} catch (Exception ex2) {
				}
				initLevel();
				isSaveDirty = true;
				// Confirmed starts a fresh session and goes to screen 26; otherwise screen 4.
				if (Dialogs.isConfirmed()) {
					activeBoss = -1;
					activeScript2 = -1;
					Point.reset(0);
					resetSession();
					clearSprites();
					resetFlags();
					// This first pass applies whatever requests resetFlags left, before sheets 1,
					// 63 and 9 are requested and loaded by the second pass.
					reloadSprites();
					setFlags(1, 1, 0, 1);
					setFlags(63, 1, 0, 1);
					setFlags(9, 1, 0, 1);
					reloadSprites();
					try {
						Point.releaseAll();
					} catch (Exception ex3) {
					}
					GameScreens.initStage(7);
					setScreen(26, 0);
					GameScreens.storeSaveRecord();
				}
				else {
					setScreen(4, 0);
				}
				return;
			}
			updateSlide();
			// Actors are drawn 34 pixels lower; the matching translate below restores the origin.
			Platform.graphics.translate(0, 34);
			for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
				// An actor in state 5 is not updated; the background is drawn in its place.
				if (actors[currentActor].state == 5) {
					Point.drawBackground(Platform.graphics, 0, 0, 0);
				}
				else {
					actors[currentActor].update();
					actors[currentActor].draw();
				}
			}
			Platform.graphics.translate(0, -34);
			Platform.graphics.setColor(0);
			Platform.graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
			drawBand(Platform.graphics, 0, 0, Platform.screenWidth, 50);
			drawBand(Platform.graphics, 0, Platform.screenHeight - 50, Platform.screenWidth, 50);
			if (inputMask != 0) {
				Platform.graphics.setColor(0);
				// Bits 0x1 or 0x2 draw a circle wipe; bits 0x4 or 0x8 draw two half-height bands
				// placed by slideOffset from the top and bottom; any other mask draws one
				// full-screen band.
				if ((inputMask & 0x1) == 0x0 && (inputMask & 0x2) == 0x0) {
					if ((inputMask & 0x4) == 0x0 && (inputMask & 0x8) == 0x0) {
						drawBand(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
					}
					else {
						drawBand(Platform.graphics, 0, -(Platform.screenHeight >> 1) + slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
						drawBand(Platform.graphics, 0, Platform.screenHeight - slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
					}
				}
				else {
					drawCircleWipe((Platform.screenWidth >> 1) - 200, (Platform.screenHeight >> 1) - 200 - 50, 400, 400, 90, slideOffset);
				}
			}
			drawTextLine();
			drawPendingText();
		}
	}

	/**
	 * Six load steps run one per call; once stage passes 6, a key read moves to screen 14 with
	 * elapsedTicks at -1.
	 */
	private static void exitStage() {
		if (stage == 0) {
			lastStage = -1;
			try {
				Point.releaseAll();
			} catch (Exception ex) {}
			resetFlags();
			cutsceneDone = false;
			resetCounters();
			Point.reset(0);
		}
		else if (stage == 1) {
			setLocale(2);
			drawResultScreen();
		}
		else if (stage == 2) {
			clearSprites();
			// playerStats[46] picks the scene, and a 0 uses initStage(1) instead of initStage(2).
			loadScene(playerStats[46], false);
			if (playerStats[46] == 0) {
				GameScreens.initStage(1);
			}
			else {
				GameScreens.initStage(2);
			}
		}
		else if (stage == 3) {
			reloadSprites();
			// Parts are pointed at the current sprites2 entries after the reload: left parts at
			// the sheet indexed by the actor type, right parts at sheet 43.
			for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
				if (actors[currentActor].leftPart != null) {
					actors[currentActor].leftPart.sprite = sprites2[actors[currentActor].type];
				}
				if (actors[currentActor].rightPart != null) {
					actors[currentActor].rightPart.sprite = sprites2[43];
				}
			}
		}
		else if (stage == 4) {
			GameScreens.initStage(4);
			GameScreens.initStage(5);
		}
		else if (stage == 5) {
			GameScreens.initStage(3);
		}
		else if (stage == 6) {
			if (playerStats[46] == 0) {
				setState(4, 7, 0, 0, 1, 2);
				if (coinsEarned == 1) {
					pendingSound = 57;
				}
				else if (levelIndex >= 20 && levelIndex <= 24) {
					GameScreen.runAction(2);
					isRouteLocked = true;
				}
				else {
					pendingSound = 30;
				}
				stopScript();
				drawStatusBars();
				updateEnemyStates();
			}
			else if (playerStats[46] == 2) {
				if (levelIndex == 10) {
					isFullscreen = true;
				}
				if (activeBoss == -1) {
					activeBoss = 28;
					eventArgument = 3;
				}
				stopScript();
			}
			coinsEarned = 0;
			setSubState(0, 0);
			changeState(0, 0);
		}
		// The bar uses stage before it is incremented: step 3 shows 50, step 6 shows 100.
		drawProgress(stage * 100 / 6, 205);
		if (++stage > 6 && pollKey() >= 0) {
			elapsedTicks = -1;
			setScreen(14, 0);
		}
	}

	/**
	 * selectedTab -2 uses levelSeed; positive tabs are lowered by one, so tab 3 reads
	 * difficultyOf(2), while 0 and -1 pass unchanged.
	 */
	static void drawDifficultyChart(final int x, final int y, final int anchor) {
		int tab = selectedTab;
		if (tab > 0) {
			--tab;
		}
		final int difficulty = (selectedTab == -2) ? difficultyOf(levelSeed) : difficultyOf(tab);
		sprites2[90].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 120, 0, 0, 0);
		sprites2[90].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 120, 0, 0, 0);
		// Each difficulty owns three frames of sheet 10: base art, path points, overlay;
		// difficulty 1 uses frames 3, 4 and 5.
		final int frame = 1 + difficulty * 3;
		sprites2[10].drawFrame(Platform.graphics, frame - 1, 88, 120, 0, 0, 0);
		// Every path takes five points, so the point count divided by 5 gives the path count.
		final int partCount = sprites2[10].partCount(frame) / 5;
		Platform.graphics.setColor(16711680);
		// every path is five points joined by four segments
		for (int i = 0; i < partCount; ++i) {
			for (int j = 0; j < 4; ++j) {
				Platform.drawLine(sprites2[10].pointX(frame, i * 5 + j) + 88, sprites2[10].pointY(frame, i * 5 + j) + 120, sprites2[10].pointX(frame, i * 5 + j + 1) + 88, sprites2[10].pointY(frame, i * 5 + j + 1) + 120);
			}
		}
		Platform.graphics.setColor(65280);
		int rangeStart;
		// Each difficulty maps a range of fontHeights values to paths; value 10 at difficulty 1 is
		// path 3, points 15..19.
		int rangeEnd;
		if (difficulty == 0) {
			rangeStart = 0;
			rangeEnd = 7;
		}
		else if (difficulty == 1) {
			rangeStart = 7;
			rangeEnd = 23;
		}
		else {
			rangeStart = 23;
			rangeEnd = 36;
		}
		// The first three entries are always read; after them the scan stops at the first zero.
		// Negative entries are skipped.
		for (int idx = 0; idx < fontHeights.length && (idx <= 2 || fontHeights[idx] != 0); ++idx) {
			if (fontHeights[idx] >= 0 && fontHeights[idx] >= rangeStart && fontHeights[idx] < rangeEnd) {
				for (int seg = 0; seg < 4; ++seg) {
					Platform.drawLine(sprites2[10].pointX(frame, (fontHeights[idx] - rangeStart) * 5 + seg) + 88, sprites2[10].pointY(frame, (fontHeights[idx] - rangeStart) * 5 + seg) + 120, sprites2[10].pointX(frame, (fontHeights[idx] - rangeStart) * 5 + seg + 1) + 88, sprites2[10].pointY(frame, (fontHeights[idx] - rangeStart) * 5 + seg + 1) + 120);
				}
			}
			else if (fontHeights[idx] >= 0 && fontHeights[idx] == 20 && difficulty == 2) {
				for (int seg = 0; seg < 4; ++seg) {
					Platform.drawLine(sprites2[10].pointX(frame, seg + 65) + 88, sprites2[10].pointY(frame, seg + 65) + 120, sprites2[10].pointX(frame, seg + 65 + 1) + 88, sprites2[10].pointY(frame, seg + 65 + 1) + 120);
				}
			}
		}
		sprites2[10].drawFrame(Platform.graphics, frame + 1, 88, 120, 0, 0, 0);
		showTextString(1, Platform.getText(60), Platform.screenWidth >> 1, 44, 17);
	}

	/**
	 * Calls reloadSprites at least once and keeps calling it until pendingScene is -1.
	 */
	private static void waitForScene() {
		do {
			reloadSprites();
		} while (pendingScene != -1);
	}

	// Applies the load (state 1) and release (state 2) requests kept in the low bits of flags2.
	static void reloadSprites() {
		boolean hasPalettes = false;
		int i = 0;
		while (i < 97) {
			// Releases run first, so sheets are freed before any new sheet is loaded.
			if ((flags2[i] & 0x3) == 0x2) {
				int palette = 0;
				while (palette < 4) {
					// For each part with a pending change, a part that is set up has its frames
					// cleared; then both its bits are cleared.
					if ((bufB[i] & 1 << palette + 4) != 0x0) {
						if ((bufB[i] & 1 << palette) != 0x0) {
							sprites2[i].clearFrame(palette, -1);
						}
						bufB[i] &= (byte)~(1 << palette);
						bufB[i] &= (byte)~(1 << palette + 4);
					}
					++palette;
				}
				// With no part left set up, the whole sheet is released and its slot emptied;
				// otherwise only the request bits are cleared and the sheet stays.
				if ((bufB[i] & 0xF) == 0x0) {
					sprites2[i].release();
					sprites2[i] = null;
					flags2[i] = 0;
					System.gc();
					Thread.yield();
				}
				else {
					flags2[i] &= ~3;
				}
			}
			++i;
		}
		for (int j = 0; j < 97; ++j) {
			// Only requested sheets whose slot is null get a new SpriteSheet and data.
			if ((flags2[j] & 0x3) == 0x1 && sprites2[j] == null) {
				Platform.showLog("/4");
				// These six sheets take three palettes each, read from resources 0..17 in order,
				// after all loads are flushed.
				if (j == 3 || j == 7 || j == 16 || j == 81 || j == 88 || j == 44) {
					hasPalettes = true;
				}
				if (sprites2[j] == null) {
					sprites2[j] = new SpriteSheet();
				}
				if (sprites2[j].data == null) {
					sprites2[j].load(Platform.getResource(j), 0);
				}
			}
		}
		Platform.flush();
		if (hasPalettes) {
			Platform.showLog("/8");
			if (sprites2[3] != null) {
				sprites2[3].loadPalette(0, (byte[])Platform.getResource(0));
				sprites2[3].loadPalette(1, (byte[])Platform.getResource(1));
				sprites2[3].loadPalette(2, (byte[])Platform.getResource(2));
			}
			if (sprites2[7] != null) {
				sprites2[7].loadPalette(0, (byte[])Platform.getResource(3));
				sprites2[7].loadPalette(1, (byte[])Platform.getResource(4));
				sprites2[7].loadPalette(2, (byte[])Platform.getResource(5));
			}
			if (sprites2[16] != null) {
				sprites2[16].loadPalette(0, (byte[])Platform.getResource(6));
				sprites2[16].loadPalette(1, (byte[])Platform.getResource(7));
				sprites2[16].loadPalette(2, (byte[])Platform.getResource(8));
			}
			if (sprites2[81] != null) {
				sprites2[81].loadPalette(0, (byte[])Platform.getResource(9));
				sprites2[81].loadPalette(1, (byte[])Platform.getResource(10));
				sprites2[81].loadPalette(2, (byte[])Platform.getResource(11));
			}
			if (sprites2[88] != null) {
				sprites2[88].loadPalette(0, (byte[])Platform.getResource(12));
				sprites2[88].loadPalette(1, (byte[])Platform.getResource(13));
				sprites2[88].loadPalette(2, (byte[])Platform.getResource(14));
			}
			if (sprites2[44] != null) {
				sprites2[44].loadPalette(0, (byte[])Platform.getResource(15));
				sprites2[44].loadPalette(1, (byte[])Platform.getResource(16));
				sprites2[44].loadPalette(2, (byte[])Platform.getResource(17));
			}
			Platform.flush();
		}
		// Sheets still holding a load request get each pending part set up once; a part already
		// set up only has its bits updated.
		for (int k = 0; k < 97; ++k) {
			if ((flags2[k] & 0x3) == 0x1) {
				for (int l = 0; l < 4; ++l) {
					if ((bufB[k] & 1 << l + 4) != 0x0) {
						if ((bufB[k] & 1 << l) == 0x0) {
							if (k == 3) {
								// Sheet 3 gets all but its last three frames plus one of those
								// three per part: with 20 frames, part 1 gets 0..16 and 18.
								sprites2[k].setFrame(l, 0, sprites2[k].frameCount - 1 - 3, -1);
								sprites2[k].setFrame(l, sprites2[k].frameCount - 3 + l, sprites2[k].frameCount - 3 + l, -1);
							}
							else if (k == 7) {
								sprites2[k].setFrame(l, 0, 6, -1);
								// Frames 7..12 come in pairs picked by playerStats[15]; scene 1
								// gets all three pairs.
								if (currentScene == 1 || playerStats[15] == 0) {
									sprites2[k].setFrame(l, 7, 7, -1);
									sprites2[k].setFrame(l, 8, 8, -1);
								}
								if (currentScene == 1 || playerStats[15] == 1) {
									sprites2[k].setFrame(l, 9, 9, -1);
									sprites2[k].setFrame(l, 10, 10, -1);
								}
								if (currentScene == 1 || playerStats[15] == 2) {
									sprites2[k].setFrame(l, 11, 11, -1);
									sprites2[k].setFrame(l, 12, 12, -1);
								}
							}
							else if (k == 44) {
								sprites2[k].setFrame(l, 0, 2, -1);
								// playerStats[1] picks the extra frames; values outside 0..2 get
								// only frames 0..2.
								if (playerStats[1] == 0) {
									sprites2[k].setFrame(l, 3, 3, -1);
									sprites2[k].setFrame(l, 4, 4, -1);
									sprites2[k].setFrame(l, 8, 8, -1);
								}
								else if (playerStats[1] == 1) {
									sprites2[k].setFrame(l, 5, 5, -1);
									sprites2[k].setFrame(l, 6, 6, -1);
									sprites2[k].setFrame(l, 8, 8, -1);
								}
								else if (playerStats[1] == 2) {
									sprites2[k].setFrame(l, 5, 5, -1);
									sprites2[k].setFrame(l, 6, 6, -1);
									sprites2[k].setFrame(l, 7, 7, -1);
								}
							}
							else {
								sprites2[k].setFrame(l, 0, -1, -1);
							}
							if ((flags2[k] & 0x20) != 0x0) {
								sprites2[k].showPart(l);
							}
						}
						// The part is marked set up and its pending bit cleared.
						bufB[k] |= (byte)(1 << l);
						bufB[k] &= (byte)~(1 << l + 4);
					}
				}
				if ((flags2[k] & 0x40) == 0x0) {
					sprites2[k].setBusy(true);
					System.gc();
					Thread.yield();
				}
				// Clearing the request and setting 0x4 keeps later passes from loading this sheet
				// again.
				flags2[k] &= ~3;
				flags2[k] |= 4;
				((Canvas)GloftOTGR.canvas).repaint();
				((Canvas)GloftOTGR.canvas).serviceRepaints();
			}
		}
	}
}
