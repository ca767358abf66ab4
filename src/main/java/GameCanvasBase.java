/*
 * Holds the game's shared state as static fields: sprite pools, menus, keypad text entry, high
 * scores, timers, the shop, achievements, entities and cutscene data. Because the fields are
 * static, every object of this class and every subclass reads and writes the same values. The
 * static initializer fills in the defaults and lookup tables once, when the class is first loaded
 * and before either constructor runs. The two constructors only forward to Platform, so the class
 * adds data to Platform but no behaviour of its own.
 */
import javax.microedition.lcdui.Image;

public class GameCanvasBase extends Platform
{
	static boolean paused;
	static boolean hintsEnabled;
	/**
	 * Starts true while the other flags here start false, so music counts as enabled until
	 * something clears it.
	 */
	static boolean musicOn = true;
	/**
	 * Each of the 25 Point slots stays null until it is assigned, so readers must check for null
	 * before use.
	 */
	static Point[] sprites = new Point[25];
	/**
	 * SpritePool, frameOffsets and frameCounts all have 97 entries, so one sprite index addresses
	 * all three together.
	 */
	static SpriteSheet[] SpritePool = new SpriteSheet[97];
	private static byte[] frameOffsets = new byte[97];
	private static byte[] frameCounts = new byte[97];
	static SpriteSheet font;
	private static byte[] ngageMemory;
	private static int screenMode;
	static int cheatState;
	static int achievementMask;
	static int achievementFlags;
	static int col_y;
	static int hintCount;
	static int dialogTimer;
	static int bossBattleMode;
	static int gameOverTimer;
	/**
	 * pointCount, pointValues and pointTimers are parallel arrays of 33, and one index selects a
	 * matching count, value and timer.
	 */
	static int[] pointCount = new int[33];
	static int[] pointValues = new int[33];
	static int[] pointTimers = new int[33];
	/**
	 * Nine rows of three ints each.
	 */
	static int[][] levelOffsets = new int[9][3];
	static byte[] fontSizes = new byte[35];
	static byte[] fontLookup = new byte[13];
	static int glyphOffsetX;
	static int bounceTimer;
	static int menuAnimTimer;
	static int menuState;
	static int lifeAddScore;
	static int pauseMenuBobPhase;
	static int deathEffectTimer;
	static boolean pauseMenuOpen;
	static short[] primaryNames;
	static short[] secondaryNames;
	/**
	 * The five names, highScoreNames, highScores and highScoreRanks all have length 5, so one rank
	 * position indexes every array of the table.
	 */
	static String[] names = new String[5];
	static String[] highScoreNames = new String[5];
	static int[] highScores = new int[5];
	static byte[] highScoreRanks = new byte[5];
	static byte[] paletteBytes = new byte[16];
	static String inputText;
	static int pageIndex;
	static short[][] mapRows;
	static int cursorIndex;
	private static int cursorMax;
	private static int[] choiceValues;
	private static int selectedChoice;
	/**
	 * Three prices, one for each row of difficultyTable below, which is 3 by 3.
	 */
	private static int[] basePrices = {450, 350, 300};
	private static int[][] difficultyTable = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
	static byte[] saveBuffer;
	static int needsReload;
	private static int bestTime;
	private static int locale;
	static int coinsEarned;
	static int enemyCount;
	static int flashCounter;
	static int[] enemyTypes;
	static String groupName;
	static int lastChoice;
	static boolean gameOver;
	private static int lastKey;
	static byte[] resourceBuffer;
	static int lastSlot;
	static Image backgroundImage;
	static boolean finished;
	private static boolean bonusFlag;
	private static int cameraX;
	private static int cameraY;
	private static long elapsedMs;
	/**
	 * Unlike nearly every other field, keyMapping, screenRegions, offsetX, offsetY, keyStates,
	 * screenBuffer, backBuffer and cursorPoint are instance fields, so each object has its own
	 * copy. The other fields are shared by all instances. keyMapping holds 24 entries, and many of
	 * them are -1.
	 */
	private short[] keyMapping = {-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68,
			68};
	static byte[] levelData;
	/**
	 * Eight ints held per instance.
	 */
	private int[] screenRegions = {199, 399, 50, 299, 399, 199, 50, 199};
	private static boolean musicPlaying;
	private static boolean inPanel;
	private static int fadeState;
	private static int fadeAlpha;
	private static int fadeSpeed;
	private static int fadeColor;
	private static int fadeTimer;
	static boolean isFullscreen;
	static int[] levelBounds;
	static int pendingSound;
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean[] keyStates;
	private static String[] menuItems;
	private static int menuItemCount;
	private static int[] rowLengths;
	private static int selectedRow;
	private static boolean menuChanged;
	private static int previousState;
	static int currentLevel;
	static boolean levelComplete;
	static int[] playerPosition;
	static int stageIndex;
	private static int animFrame;
	private static int animTick;
	private static int animTarget;
	static int scoreBonus;
	static int scoreMultiplier;
	static boolean bonusActive;
	static int timerSeconds;
	static int timerMinutes;
	static byte livesLeft;
	static boolean timerRunning;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static byte currentWorld;
	static byte currentStage;
	/**
	 * This is a blank final, so the static block must assign it exactly once. It cannot be
	 * reassigned later, although the elements of the array can still change.
	 */
	static final int[] levelThresholds;
	private static int[] targetScores;
	private static int[] parScores;
	private static int targetIndex;
	private static int[][] statsTable;
	private static int statsCount;
	private static boolean statsDirty;
	static int selectedItem;
	static int highlightedItem;
	static byte[] itemFlags;
	static byte itemState;
	static short[][] tileLayers;
	static short[] tileIndexes;
	static short[] tileAttributes;
	static int tileCount;
	static byte[] objectTypes;
	static byte[] objectStates;
	static short[] objectPositions;
	static byte[] objectFrames;
	static byte[] objectTimers;
	static int objectCount;
	static short[][] pathPoints;
	static byte[][] pathTypes;
	static short[][] pathLengths;
	static int pathIndex;
	static int pathX;
	static int pathY;
	static int pathStep;
	static int pathCount;
	private static int pathTimer;
	static int targetX;
	static int targetY;
	static byte[][] waveData;
	static int waveIndex;
	static int waveCount;
	private static int waveTimer;
	static int spawnX;
	static int spawnY;
	static int spawnTimer;
	static int spawnCount;
	static int spawnType;
	static int spawnSlot;
	static byte[] spawnQueue;
	private static int queueHead;
	private static int queueTail;
	static int messageX;
	static int messageY;
	static int messageTimer;
	static String messageTitle;
	static String messageBody;
	private static short[] messageLines;
	static int lineCount;
	static int lineOffset;
	private static int scrollDelay;
	static int scrollPosition;
	private static int scrollLimit;
	static int entityTotal;
	static Entity[] entities;
	private static Entity[] spareEntities;
	static int activeEntities;
	static int freeEntities;
	private static int entityCursor;
	static int particleCount;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	static int worldX;
	static int worldY;
	static int worldWidth;
	static int worldHeight;
	private static int worldFlags;
	static int tileWidth;
	static int tileHeight;
	static int[] collectedItems;
	static int[] medalCounts;
	static int totalScore;
	static int bestScore;
	static String statusText;
	static int[] tileTypeMap;
	private static int[][] rewardTable;
	static int[] columnWidths;
	static byte[][] animationFrames;
	static byte[][] animationDelays;
	static byte[][] animationLoops;
	static byte[] animationIds;
	static short[] frameRects;
	static int[][] frameSizes;
	static int[] frameIndexes;
	static int frameTotal;
	static short[] moduleData;
	static short[][][] frameModules;
	static short[] moduleOffsets;
	private static int moduleCount;
	static int[] slotX;
	static int[] slotY;
	private static int[] slotStates;
	static int activeSlot;
	static int slotTimer;
	static int slotCount;
	static int[] gridValues;
	static byte[][] gridRows;
	static short[][] gridPaths;
	static short[][][][] sceneLayers;
	static byte[][] sceneFlags;
	static int sceneIndex;
	private static int sceneTimer;
	private static byte[] sceneOrder;
	static byte[][] cutsceneData;
	static short[][] cutsceneFrames;
	static short[][][] cutsceneLayers;
	static int cutsceneIndex;
	static int cutsceneTimer;
	static byte[][] dialogSpeakers;
	static byte[][] dialogLines;
	static short[][] dialogPositions;
	static int dialogIndex;
	static int dialogCount;
	private static boolean dialogOpen;
	static boolean dialogFinished;
	/**
	 * Starts null because the static block sets it to null, and it stays null until something
	 * assigns it.
	 */
	private static PlayerName playerName;
	private static int[] mainMenuItems;
	private static int[] optionsMenuItems;
	private static int firstOptionIndex;
	private static int secondOptionIndex;
	private static int thirdOptionIndex;
	private static int fourthOptionIndex;
	private static int fifthOptionIndex;
	private static int optionCount;
	private static int[] extraMenuItems;
	private static int extraMenuCount;
	private static boolean cursorVisible;
	private static char lastChar;
	private static String enteredText;
	private static int textCursor;
	private static byte keyRepeat;
	private static long lastKeyTime;
	private static char[][] keypadChars;
	private static int charIndex;
	private static int lastKeypadKey;
	private static int textLength;
	private static int listOffset;
	private static int listScroll;
	private static int listSelection;
	private static int listPrevious;
	private static int listPending;
	private static int listWidth;
	private static int listHeight;
	private static int listTop;
	private static int listBottom;
	private static int listVisibleRows;
	private static int[] listItems;
	private static int listCount;
	private static String[] modeCodes;
	private static boolean firstFrame;
	private static boolean frameSkipped;
	private static int tickCount;
	private static int ticksPerSecond;
	private static long startTime;
	private static long lastFrameTime;
	private static long frameTime;
	private static long pauseTime;
	private static long levelStartTime;
	private static long levelTime;
	private static boolean timeFrozen;
	private static int clockSeconds;
	private static int clockMinutes;
	private static int clockLimit;
	static int gameMode;
	private static int bonusX;
	private static int bonusY;
	private static int bonusType;
	private static int bonusTimer;
	private static boolean bonusVisible;
	private static Point bonusPoint;
	static int[] achievementValues;
	private static int[] achievementTargets;
	private static int[] achievementIds;
	private static int[] achievementOrder;
	private static int achievementIndex;
	private static int achievementCount;
	private static int achievementTimer;
	private static int achievementPopup;
	private static int achievementScroll;
	private static boolean achievementShown;
	private static boolean achievementsLoaded;
	/**
	 * This is also a blank final, assigned only in the static block, and its nested arrays remain
	 * mutable.
	 */
	static final int[][][] modeTables;
	private static int modeIndex;
	private static int[] shopItems;
	private static int[] shopPrices;
	private static int[] shopLevels;
	private static int[] shopLimits;
	private static int[][] shopTable;
	private static long shopOpenTime;
	private static long shopCloseTime;
	private static boolean shopOpen;
	private static long purchaseTime;
	private static int itemCount;
	private static int price;
	private static int displayGold;
	private static int mistakes;
	private static int globalCount;
	private static int tileCacheHeight;
	private static boolean purchaseFailed;
	private static int tileCacheId;
	private static int tileCacheWidth;
	private static int tileCacheLength;
	private static boolean tileCacheValid;
	private static int[][] tileCache;
	private static int[][] tileCacheMasks;
	private static int[][] tileCacheColors;
	private static int[] animatedTiles;
	private static int[] animatedFrames;
	private static int[] animatedDelays;
	private static int[] animatedTimers;
	private static int[] animatedIndexes;
	private static Point topLeftPoint;
	private static Point topRightPoint;
	private static Point bottomLeftPoint;
	private static Point bottomRightPoint;
	private static Point[] cornerPoints;
	/**
	 * These buffers are per instance and are not given a value at construction, so they stay null
	 * until assigned.
	 */
	private int[][] screenBuffer;
	private int[][] backBuffer;
	private static long[][] recordTimes;
	private static int[][] recordScores;
	private static int[] recordLevels;
	private static int recordCount;
	private static long recordTime;
	private static boolean newRecord;
	private static int recordRank;
	private Point cursorPoint;
	private static int effectX;
	private static int effectY;
	private static int effectWidth;
	private static int effectHeight;
	private static int effectTimer;
	private static int effectType;
	private static int effectColor;
	private static int effectSpeed;
	private static int effectStep;
	private static int effectCount;
	private static int effectDelay;
	private static int[][] speedTables;
	private static int speedLevel;
	private static int[] bonusScores;
	private static Point startPoint;
	private static Point endPoint;
	private static Point checkPoint;
	private static Point exitPoint;
	private static boolean exitReached;
	static int exitTimer;
	private static Point spawnPoint;
	static Point playerPoint;
	static int playerState;
	private static int playerTimer;
	static byte[] saveSlots;
	static byte[] saveHeader;
	static byte[] saveData;
	static Entity player;
	private static int volume;
	private static int currentTrack;
	private static int queuedTrack;

	static {
		int[][] presetValues = {{1, 25, 1, 1, 1}, {1, 50, 2, 2, 2}, {1, 100, 3, 3, 3}};
		saveBuffer = new byte[4];
		// A value of -1 lies outside any array index, and it stays that way until a real locale is
		// chosen.
		locale = -1;
		lastChoice = -1;
		finished = false;
		elapsedMs = 0L;
		musicPlaying = false;
		inPanel = false;
		levelBounds = new int[4];
		// Five row lengths, which add up to 7 + 8 + 9 + 9 + 8 = 41.
		rowLengths = new int[]{7, 8, 9, 9, 8};
		previousState = -1;
		levelComplete = false;
		playerPosition = new int[2];
		animTick = 0;
		animTarget = -1;
		scoreBonus = 0;
		timerSeconds = 0;
		timerMinutes = 0;
		livesLeft = 0;
		timerRunning = false;
		// The three thresholds rise in order: 24, then 31, then 39.
		levelThresholds = new int[]{24, 31, 39};
		// targetScores and parScores pair up by index, and each par is below its target: 250 <
		// 300, 300 < 350 and 300 < 400.
		targetScores = new int[]{300, 350, 400};
		parScores = new int[]{250, 300, 300};
		statsTable = new int[5][9];
		// highlightedItem, pathIndex and spawnSlot all start at -1, a value that cannot be a valid
		// index.
		highlightedItem = -1;
		pathIndex = -1;
		spawnSlot = -1;
		// The three-byte queue is used with queueHead and queueTail, which both keep the default
		// of 0 here.
		spawnQueue = new byte[3];
		// entities and spareEntities each have 200 slots, all null until Entity objects are placed
		// in them.
		entities = new Entity[200];
		spareEntities = new Entity[200];
		collectedItems = new int[9];
		medalCounts = new int[3];
		statusText = "";
		// There are 24 entries, and the first one maps to -1 while the others map to non-negative
		// values.
		tileTypeMap = new int[]{-1, 0, 1, 4, 2, 5, 8, 7, 11, 12, 15, 13, 14, 16, 20, 19, 23, 24, 25, 27, 29, 30, 32, 34};
		rewardTable = new int[][]{{0, 1, 2}, {0, 7, 23}, {5, 20, 35}};
		columnWidths = new int[]{8, 16, 13};
		int[][] itemLengths = {new int[0], {2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
		slotX = new int[18];
		slotY = new int[18];
		activeSlot = -1;
		gridValues = new int[54];
		sceneOrder = new byte[14];
		dialogPositions = new short[6][3];
		dialogFinished = false;
		playerName = null;
		mainMenuItems = new int[]{115, 116};
		optionsMenuItems = new int[]{95, 131, 44};
		firstOptionIndex = 0;
		secondOptionIndex = 1;
		// consecutive option indices 2, 3 and 4
		fifthOptionIndex = (fourthOptionIndex = (thirdOptionIndex = 1 + 1) + 1) + 1;
		// The count is taken from the array's length, which is 3 here, so adding or removing
		// entries in optionsMenuItems changes it automatically.
		optionCount = optionsMenuItems.length;
		int[] pairValues = {6, 7};
		// One expression stores the array and records its length, which is 10, so the count always
		// matches the array.
		extraMenuCount = (extraMenuItems = new int[]{102, 103, 104, 105, 106, 107, 108, 109, 110, 111}).length;
		cursorVisible = true;
		lastChar = '\0';
		enteredText = "";
		textCursor = 0;
		keyRepeat = 0;
		lastKeyTime = 0L;
		// characters cycled by each phone keypad key 0..9
		keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
				{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
				{'W', 'X', 'Y', 'Z', '9'}};
		charIndex = 0;
		lastKeypadKey = -1;
		listOffset = 0;
		listScroll = 0;
		listSelection = 0;
		listPrevious = -1;
		listPending = -1;
		// Five rows are visible at once in the list.
		listVisibleRows = 5;
		// There are seven codes, and "TRA" appears at both index 2 and index 4, so a code does not
		// by itself identify a single index.
		modeCodes = new String[]{"PIO", "GOL", "TRA", "RUS", "TRA", "TOU", "SET"};
		firstFrame = true;
		tickCount = 0;
		achievementValues = new int[27];
		achievementTargets = new int[27];
		achievementsLoaded = false;
		// Seven entries, each made of eight int arrays. In every entry the last three arrays have
		// the same length, for example 16 in the first, 13 in the second and 4 in the third, so
		// one index can walk all three together.
		modeTables = new int[][][]{{{0, 5, 6, 8, 27, 28, 23, 24}, {0}, {763, 765, 766, 768, 740}, {0},
				{50, 0, 50, 50, 0, 50, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 10, 0, 0, 10, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10},
				{3, 5, 8, 3, 2, 3, 3, 4, 5, 0, 0, 0, 0, 1, 6, 6},
				{90, 90, 120, 120, 90, 120, 90, 120, 120, 60, 90, 90, 60, 30, 90, 60}},
				{{16, 8, 15, 13, 27, 28, 23, 24}, {0}, {775, 767, 774, 772, -1}, {0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
				{25, 40, 60, 60, 70, 30, 40, 50, 100, 100, 60, 30, 4},
				{50, 50, 60, 30, 30, 30, 40, 40, 40, 40, 40, 40, 120}},
				{{11, 12, 13, 27, 28, 23, 24}, {10, 11, 12, 13, 27, 28, 23, 24}, {771, 784, 772, -1},
				{770, 771, 784, 772, -1}, {0, 50, 0, 50}, {10, 0, 10, 0}, {5, 2, 0, 2}, {-1, -1, -1, -1}},
				{{21, 17, 18, 19, 27, 28, 23, 24}, {0}, {780, 776, 777, 778, -1}, {0}, {50, 50, 50, 50}, {0, 0, 0, 0},
				{15, 20, 20, 25}, {40, 50, 50, 50}},
				{{9, 11, 12, 27, 28, 23, 24}, {9, 10, 11, 12, 27, 28, 23, 24}, {769, 771, 784, -1},
				{769, 770, 771, 784, -1}, {10, 50, 10, 50, 0}, {10, 10, 10, 10, 0}, {30, 50, 0, 0, 0},
				{-1, -1, -1, -1, -1}},
				{{21, 12, 22, 27}, {0}, {783, 784, 785, 761}, {0}, {0}, {5, 5, 5, 5, 5, 5}, {3, 6, 10, 15, 20, 25},
				{45, 60, 60, 90, 90, 99}},
				{{21, 12, 22, 27}, {0}, {783, 784, 785, 762}, {0}, {0}, {25, 25, 10, 10, 20, 5, 10, 300, 20, 10},
				{4, 4, 10, 10, 5, 20, 10, 1, 5, 10}, {40, 60, 80, 100, 90, 180, 130, 90, 60, 115}}};
		// Three rows of 14 values each. The first two rows rise, and the second levels off at 55.
		// The third row holds 1000 for nine steps and then drops 800, 600, 400, 200, 100.
		speedTables = new int[][]{{5, 10, 15, 25, 30, 35, 40, 45, 60, 75, 90, 100, 110, 120},
				{10, 15, 20, 25, 28, 30, 33, 35, 40, 45, 50, 55, 55, 55},
				{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 800, 600, 400, 200, 100}};
		// Each bonus is half of the one before: 200, then 100, then 50.
		bonusScores = new int[]{200, 100, 50};
		exitReached = false;
		volume = 100;
		// Both track fields start at -1, a value no array index can take.
		currentTrack = -1;
		queuedTrack = -1;
	}

	/**
	 * Forwards both arguments unchanged to Platform's two-argument constructor and does nothing
	 * else.
	 */
	GameCanvasBase(Object signature, Object message) {
		super(signature, message);
	}

	/**
	 * Calls the same Platform constructor with null for both arguments, so all setup comes from
	 * Platform and from the static defaults above.
	 */
	public GameCanvasBase() {
		super(null, null);
	}
}
