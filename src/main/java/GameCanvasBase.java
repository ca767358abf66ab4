/**
 * Holds the game's shared state as static fields (sprite sheets, menus, keypad text entry, high
 * scores, timers, the shop, actors, scripts and minigame data) and the routines that act on it.
 * Because the fields are static, every object of this class and every subclass reads and writes
 * the same values. The static initializer fills in the defaults and lookup tables once, and the
 * two constructors only forward to Platform. runState is called once per tick and dispatches on
 * mode, the current screen number: stage counts frames or setup steps and stage 0 marks the first
 * frame, while inside some screens screenPhase selects a sub-page and phaseStep == 0 marks a
 * sub-page that still needs its one-time setup. switchMode changes the mode and changeState the
 * sub-page. Setting redrawFlags to -1 asks for a full repaint on the next frame. After the screen
 * switch, a second switch on overlayState runs the online overlay, then the overlay is drawn and
 * delayTimer counts down. Sheets are requested with requestSheet and loaded or released by
 * applySheetRequests. adjustStat changes stats at once and queues the same amount in statDeltas, which
 * updateStats drains over several frames. Menus are described by menuInfo and actionTable rows:
 * configureMenu sets one up, handleMenuInput moves the selection and drawMenuBox renders it.
 * Messages are laid out by showTextString and drawn each frame by drawTextLine. The minigame
 * screens load one step per call behind a progress bar, then run one frame of play per call keyed
 * by phase, and release their resources in a last stage; their per-slot data lives in parallel
 * arrays that share the slot index, with every rectangle stored as x, y, width, height.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Platform
{
    /**
     * Music and effects play only while this is true. Set by the sound question screen (mode 3) or
     * by its app-property shortcut, and flipped by options action 18, where the sound is stopped
     * before the flip and effect 0 is replayed after it.
     */
	static boolean soundEnabled;
    /**
     * Flipped by options action 19 on main-menu page 4; this code never reads it.
     */
	static boolean vibrationEnabled;
	/**
	 * Starts true while the other flags here start false, so music counts as enabled until
	 * something clears it.
	 */
	static boolean musicOn = true;
    /**
     * Created in loading step 3 as 25 fresh Point objects. Slot 2 follows the menu highlight, 5 is
     * the strip's main sprite, and 6 onward hold one sprite per effect row.
     */
	static Point[] sprites = new Point[25];
    /**
     * Sprite sheets indexed by sheet number; sheetRequests and sheetParts keep per-sheet state at
     * the same 97 indexes.
     */
	static SpriteSheet[] sheets = new SpriteSheet[97];
    /**
     * Per-sheet request byte written by requestSheet and applySheetRequests: low two bits are the request (1
     * load, 2 release), bit 0x4 is set once a load has been applied and survives every requestSheet
     * call, 0x20 makes each newly set-up part the active palette, and a clear 0x40 makes the sheet
     * get setBusy(true).
     */
	private static byte[] sheetRequests = new byte[97];
    /**
     * Per-sheet part bits: bit l (0..3) means part l is set up, and bit l+4 means part l has a
     * change waiting for applySheetRequests. requestSheet stores its mask in the high nibble.
     */
	private static byte[] sheetParts = new byte[97];
    /**
     * Built in loading step 0 from resource "/2". It draws the fixed module 69 beside the footer
     * line on the title screens and lays out the text on screen 29.
     */
	static SpriteSheet font;
    /**
     * Kept in a field rather than a local so the module data read from resource item 0 stays
     * available to loadModules after Platform.flush has run.
     */
	private static byte[] fontModuleData;
    /**
     * Per-screen step counter, set by switchMode (usually to 0). Stage 0 runs first-frame setup,
     * and the loading screens advance it once per frame so each step of heavy work gets its own
     * frame.
     */
	private static int stage;
    /**
     * Sub-step within the current screenPhase page: 0 means the page has not run its one-time
     * setup yet, and the page increments it after setup so the setup runs once. changeState resets
     * it.
     */
	static int phaseStep;
    /**
     * Frames left on a timed page. The splash pages set it to 40, and the end of runState
     * decrements it but never below 0. Text entry sets it to -1 right after setText so the next
     * poll is skipped, 30 after a letter key and 0 after a delete.
     */
	static int delayTimer;
	static int actorRecordPos;
    /**
     * Screen number that selects the case in runState. The value -1 is the exit path and sets
     * exitState to -1.
     */
	static int mode;
   /**
    * Holds the mode that was active before the last switchMode call.
    */
	static int lastMode;
    /**
     * Sub-page inside a screen, written only by changeState. The splash uses 2 and 3; the main
     * menu uses 0 (root menu), 1 (yes/no confirm), 2 (difficulty), 4 (options) and 5, which the
     * overlay switch watches.
     */
	static int screenPhase;
   /**
    * Holds the phase that was active before the last phase change.
    */
	static int previousPhase;
    /**
     * Repaint request: -1 means the full backdrop must be redrawn on the next frame, and screens
     * that repaint every frame store 0 after drawing. In the game scene, bit 1 lets the frame draw
     * unclipped, header included, and bit 2 enables actor drawing for that frame.
     */
	static int redrawFlags;
    /**
     * Stat values by index; stats, statDeltas and frameCounts are parallel arrays of 33.
     * adjustStat gives indexes 0, 1, 5, 10 and 12 side effects on other entries, and
     * checkMotionScriptConditions reads entries by index. resetGameProgress clears them all, then gives slots 9
     * to 12 their start values. Index 5, minus statDeltas[5] scaled down by 256, is the strip's
     * scroll amount; index 7 selects the effect speed in applySpeed.
     */
	static int[] stats = new int[33];
    /**
     * Part of each stat's last change still to be animated, in 8-bit fixed point; updateStats
     * drains it toward zero.
     */
	static int[] statDeltas = new int[33];
    /**
     * Frames left over which the matching statDeltas amount is drained.
     */
	static int[] frameCounts = new int[33];
    /**
     * Nine rows addressed as id - 8 for ids 8 to 16; rows 0 to 4 belong to actor slots 8 to 12.
     * Column 0 starts at 198. Column 1 is a type tested against 0 and 6, and 6 leaves a row out of
     * scoring. Column 2 of rows 0 to 4 picks the name list in pickRandomWords. Row 6 column 0
     * follows stat 0, selects the tier and is restored by applyOutfitPurchase.
     */
	/*[9][3]*/ static int levelGrid[][] = new int[9][3];
    /**
     * Maps a slot number to an index into actors.
     */
	static byte[] actorIds = new byte[35];
	static byte[] itemSlot = new byte[13];
	static int viewX;
	static int viewY;
	static int viewTargetX;
	static int viewTargetY;
	static int viewStepX;
	static int viewStepY;
	static int specialEntryCount;
	static boolean freshGame;
	static short[] primaryNames;
	static short[] secondaryNames;
    /**
     * Filled by pickRandomWords with five texts whose ids all differ; the name-entry phases edit
     * the entry chosen in menu 44, and names[0] is the name written into the high-score table.
     */
	static String[] names = new String[5];
	static String[] highScoreNames = new String[5];
    /**
     * Sorted highest first; highScoreTitles and highScoreNames are shifted in step so the three
     * arrays stay parallel.
     */
	static int[] highScores = new int[5];
	static byte[] highScoreTitles = new byte[5];
  /**
   * Fixed 16-byte buffer holding the text being edited, zero past its end; inputText is rebuilt
   * from it.
   */
	static byte[] textBuffer = new byte[16];
	static String inputText;
	static int cursorIndex;
	static short[][] stageData;
	static int infoPage;
	private static int infoPageLimit;
  /**
   * First two columns of the chosen outfitTable row, set once per new game.
   */
	private static int[] outfitSupplies;
	private static int outfitCost;
    /**
     * Start value of stats[12], indexed by vars[1], so that value must be 0, 1 or 2; the entry for
     * the menu 43 choice is drawn as a dollar price.
     */
	private static int[] startingMoney = {450, 350, 300};
    /**
     * Indexed by the menu 51 choice, or by a random row for a fresh game. The first two columns
     * become outfitSupplies, and the third is shown as a dollar price and multiplied by 100 into
     * outfitCost.
     */
	private static int[][] outfitTable = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
	static byte[] pickedItems;
	static int facingDirection;
	private static int bestTime;
	private static int loadedTextPart;
	static int coinsEarned;
	static int shopEntryX;
	static boolean saveValid;
    /**
     * Key returned by the latest pollKey call; values above 0 are keys. The shooting play loop
     * polls it at the start of each frame and resets it to -1 at the end, so one press is acted on
     * in one frame only.
     */
	private static int lastKey;
    /**
     * The first twelve bytes are read as month lengths by the date helpers.
     */
	static byte[] monthLengths;
	static int trailBossUnlock;
	static Image backgroundImage;
	static boolean finished;
    /**
     * Mirrored into bit 0x10 of menuInfo[0][2] at the end of loading. Screen 29 sets it on "yes"
     * and clears it on "no", and loading only sends the player to online menu 22 when it is set.
     */
	private static boolean onlineEnabled;
    /**
     * On screen 25 it holds the screen to enter once an item is picked (20, 23 or 24), with -1
     * meaning no category has been chosen yet.
     */
	private static int targetScreen;
    /**
     * Holds the value of iconMenu while screen 7 runs, because that screen forces iconMenu to 3;
     * the value is written back when key 19 leaves the screen.
     */
	private static int savedIconMenu;
   /**
    * Accumulates frame time in phase 7 so that phase can end after two seconds.
    */
	private static long elapsedMs;
    /**
     * Bitmask of the items offered in each shop, indexed by stageData[levelIndex][1]; -1 offers
     * all of them.
     */
	private short[] shopItemMasks = {-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68,
			68};
	static byte[] owned;
    /**
     * Price of each of the eight shop items, indexed by the selected item bit.
     */
	private int[] itemPrices = {199, 399, 50, 299, 399, 199, 50, 199};
	private static boolean multiItems;
	private static boolean inPanel;
  /**
   * Index (0..7) of the shop item currently selected, or -1 while none has been found.
   */
	private static int shopItem;
  /**
   * Bitmask of items offered by the current shop, taken from shopItemMasks and reduced for maxed
   * upgrades.
   */
	private static int shopItemMask;
	private static int itemCount;
	private static int price;
	private static int displayGold;
	static boolean restoreSlotStates;
	static int[] savedSlotStates;
	static int pendingRunAction;
	private int type5ActorLimit = 0;
	private int type5ActorCount = 0;
	/**
	 * One entry per first five levelGrid rows, false when that row's column 1 is 6; entries 0 and
	 * 1 hide actor types 3 and 4, and entries 2..4 set how many type 5 actors run.
	 */
	private boolean[] visibleFlags;
	private static String[] resultValues;
	private static int barHeight;
	private static int[] cheatCode;
	private static int cheatIndex;
	private static boolean cheatActive;
  /**
   * While this is not -1, stage 4 repeats setupStage on the next call.
   */
	private static int pendingScene;
	static int worldId;
	static boolean specialVisited;
	static int[] markerPos;
	static int stageIndex;
    /**
     * Slide transition state: transitionPhase holds one direction bit, slideTimer counts the three
     * steps, and slideOffset is the resulting shift.
     */
	private static int slideOffset;
    /**
     * Bit mask choosing the transition overlay style; 0 means no transition.
     */
	private static int transitionPhase;
	private static int slideTimer;
	static int scoreBonus;
	static int scoreMultiplier;
	static boolean dirty;
	static int timerSeconds;
	static int lastRating;
	static byte playerTitle;
	static boolean isInvincible;
	static int leftFlashTime;
	static int rightFlashTime;
	static int dateFlashTime;
	static int viewHeight;
	static byte foodCapTier;
	static byte healthCapTier;
	/**
	 * This is a blank final, so the static block must assign it exactly once. It cannot be
	 * reassigned later, although the elements of the array can still change.
	 */
	static final int[] gaugeWidths;
	private static int[] foodCaps;
	private static int[] healthCaps;
    /**
     * X of the first repeated strip tile, scaled by 256.
     */
	private static int stripScroll;
    /**
     * One row per effect slot: [0] value copied to queuedAction on finish, [1] restart position, [2]
     * animation threshold, [3] and [4] two animations, [6] state, [7] position scaled by 256, [8]
     * own speed.
     */
	private static int[][] effects;
    /**
     * Action id queued to run at the end of a turn; 0 means none.
     */
	private static int queuedAction;
    /**
     * Set while a state-3 slot is moving and cleared when one finishes.
     */
	private static boolean scriptPaused;
    /**
     * loadScene sets this to the chain count read from the first byte of the scene script.
     */
	static int sceneChainCount;
    /**
     * -1 when no script runs; otherwise the row of chainOffsets being executed.
     */
	static int activeScript;
	static byte[] chainData; // script byte data
	static byte scriptFlags; // bit 0: stop requested, bit 1: skip the next update
    /**
     * For each chain, the offsets into chainData where each of its entries starts.
     */
	static short[][] chainOffsets;
    /**
     * chainOffsets holds, per script, each slot header's offset in chainData; chainPos is the
     * position just past each header, where the slot's body begins.
     */
	static short[] chainPos;
	static short[] slotWaits; // remaining wait per slot
	static int minSlotWait; // smallest remaining wait of the active slots
	static byte[] opcodes; // per-slot opcode
	static byte[] operands;
	static short[] scriptActor; // actor index for opcode 2
	static byte[] extras; // extra byte for opcode 3
	static byte[] chainStepsLeft; // 0 when the slot is inactive
   /**
    * Bit set checked before each intro script is loaded (1, 2, 4, 8, 16, 32 for scripts 0 to 5); a
    * script loads only while its bit is clear, so setting flags to 0 lets all of them load again.
    */
	static int flags; // bitmask of loaded scripts
    /**
     * Action code of each menu item, indexed [menu][item]; its low byte is also the item's text
     * id. Screens switch on actionTable[currentMenu][selected item], so an item's meaning comes
     * from this table and not from its position.
     */
	static short[][] actionTable;
    /**
     * Per-menu state indexed [menu][field]: [0] item count, [1] selected index, [2] bitmask of
     * shown items, [3] flags (bit 0 picks the key set, bit 1 forbids wrapping). Field 2 of menu
     * iconMenu is 0 while a turn is in progress and -1 when it finishes; screen 25 sets bit k in
     * field 2 for each generated item k, and menu 0 keeps bit 0 for save data, 8 for the dialogs
     * and 0x10 for onlineEnabled there.
     */
	static byte[][] menuInfo;
	static short[][] menuSubtitleTable;
	static int currentMenu;
	static int iconMenu;
	static int menuX;
	static int menuY;
    /**
     * highlightX and highlightY receive the X and Y of the highlighted row while drawMenuItems runs.
     */
	static int highlightX;
	private static int highlightY;
	static int lastRightValue;
    /**
     * Selection before the latest step, stored by handleMenuInput and playWrapAnimation.
     */
	static int prevSelection;
	static byte[][] waveData;
    /**
     * Number of shown items, as counted by configureMenu.
     */
	static int shownItemCount;
    /**
     * Vertical spacing between menu rows.
     */
	static int rowHeight;
	private static int alignFlags;
    /**
     * Bit 1 reverses the direction of key input.
     */
	static int inputFlags;
	static int dashCount;
    /**
     * Most rows drawn at once; firstVisible is the index of the first of them.
     */
	static int visibleRows;
	static int firstVisible;
	static int lives;
   /**
    * Text id shown as the headline above the scene, or -1 for none; changeState clears it.
    */
	static int headlineTextId;
	static byte[] unlockedCounts;
	private static int leftSoftKey;
	private static int rightSoftKey;
	static int messageFirstLine;
	static int messageTextId;
	static int selectionMenuId;
	static String expandedText;
	static String messageText;
	private static short[] messageLines;
	static int messageX;
	static int messageY;
	private static int messageWidth;
	static int messageHeight;
	private static int messageRows;
	static int messageStyle;
    /**
     * Pool of actors kept as a doubly linked list ordered by depth: it starts at firstActor,
     * follows next and ends at -1.
     */
	static Actor[] actors;
	private static Actor[] spareEntities;
	/**
	 * Index of the list head, which is the actor with the smallest depth.
	 */
	static int firstActor;
	static int currentActor;
	/**
	 * Index of the last actor in the depth list, kept up to date by insertActor.
	 */
	private static int lastActor;
	/**
	 * Number of stored actors, which is also the array slot the next added actor takes.
	 */
	static int actorCount;
	private static int fireRate;
	static int entryScriptPending;
	private static int seasonIndex;
	static int journeyState;
	static int prevJourneyState;
    /**
     * Frame countdown that triggers the journeyState handler at 0; -1 means off.
     */
	static int journeyStateArg;
    /**
     * Pass counter for the current journeyState handler; 0 means the first pass.
     */
	static int journeyStatePass;
	private static int prevStateArg;
	static int levelIndex;
	static int animPhase;
	static int[] entryIds;
	static int[] entryDone;
	static int panelEntry;
	static int bestScore;
	static String friendName;
	static int[] tileTypeMap;
	/**
	 * Row 2 holds the upper entry-index bounds of the tiers, row 0 the tier returned for each
	 * bound, and row 1 a per-tier shift used by markEntryDone.
	 */
	private static int[][] entryTierTable;
	static int[] categorySizes;
	static byte[][] travelStepLimits;
	static byte[][] animationDelays;
	static byte[][] animationLoops;
	static byte[] animationIds;
	static short[] exitTable;
	static int[][] effectTemplates;
    /**
     * entryTable rows of the earlier entries, with -1 for a gap; only indices 0 to visitedCount - 2
     * are read.
     */
	static int[] visitedEntries;
	static int visitedCount;
	static short[] slotMasks;
	static short[][][] routeEvents;
	static short[] moduleOffsets;
    /**
     * Scan cursor into routeEvents[levelIndex] that only moves forward during resolution
     * rounds.
     */
	private static int eventStart;
	/**
	 * Per-slot weight: pickSlot accepts a slot only when a random roll is below this value, and
	 * useSlot raises or resets it.
	 */
	static int[] slotWeights;
	/**
	 * Per-slot cooldown counter; while it is above zero, useSlot counts it down instead of raising
	 * the slot's weight.
	 */
	static int[] slotCooldowns;
	/**
	 * Permutation of slot ids 0..17, created on first use by pickSlot and kept between calls; each
	 * pick re-sorts it ascending by slotWeights.
	 */
	private static int[] slotOrder;
	static int runningScript;
	static int scriptRow;
	static int scriptCursor;
  /**
   * Indices used here: 1 picks the player sprite frame, palette and a flag bit; 11 holds a
   * progress value; 17 holds the round grade.
   */
	static int[] vars;
	static byte[][] gridRows;
    /**
     * Per entry: [0] width added when spacing, [1] frame selector (frame 62 + value - 5), [5]
     * behavior flags.
     */
	static short[][] entryTable;
	static short[][][][] scriptData;
	static byte[][] slotParams;
	static int motionScript;
	private static int scriptPos;
	private static byte[] scriptDone;
	static byte[][] motionScriptConditions;
	static short[][] motionScripts;
	static short[][][] choiceActorStates;
	static int blockCount;
	static int blockWidth;
	static byte[][] dialogSpeakers;
	static byte[][] enemyStats;
	static short[][] enemyStates;
	static int dialogIndex;
	static int pendingEventAction;
	private static boolean isRouteLocked;
	static boolean dialogFinished;
    /**
     * PlayerName task for the online overlay. It is created lazily in overlay states 1 and 2, and
     * states 20 and 41 call it without a null check, so they rely on an earlier state having
     * created it.
     */
	static PlayerName onlineClient;
	private static int[] menuTexts;
	private static int[] overlayMenuTextIds;
	private static int firstOptionIndex;
	private static int secondOptionIndex;
	private static int thirdOptionIndex;
	private static int fourthOptionIndex;
	private static int fifthOptionIndex;
	private static int menuCount;
	/**
	 * Read in paintRankList as rankTitleIds[i-1] for ranks 1 to recordCount, so it needs at least
	 * recordCount entries.
	 */
	private static int[] rankTitleIds;
    /**
     * Upper bound for highlightOffset in overlay state 32, which stays between 0 and recordCount -
     * 1.
     */
	private static int recordCount;
	private static boolean clearScreenPending;
	private static char currentChar;
    /**
     * Receives at most seven characters of the text taken from onlineClient when the request ends
     * with result 5.
     */
	private static String suggestedName;
	private static int lastTapKey;
	private static byte tapIndex;
	private static long lastKeyTime;
	/**
	 * One row of characters per digit key; multi-tap input cycles through a row, and confirming
	 * mode uses only its last entry.
	 */
	private static char[][] charMap;
    /**
     * Selection in overlay state 3, clamped to 0..menuCount-1 and reset to 0 after each confirmed
     * choice.
     */
	private static int overlaySelection;
    /**
     * Current state of the online overlay run after the screen switch. A value of -1 means the
     * overlay is off, and screen 29 only runs its own menu while it is -1.
     */
	static int overlayState;
	private static int backScreen;
    /**
     * Sub-step of the online request screens: 0 sends the request, 1 polls it, 2 maps the status
     * and 3 waits for the player's keys.
     */
	static int requestStep;
    /**
     * In overlay state 2 it is a two-way choice: left keys move it down to 0,
     * right keys up to 1, and confirm acts on 0 (connect) or 1 (close).
     */
	private static int overlayChoice;
	private static int highlightOffset;
	private static int keyPressed;
    /**
     * Result code from onlineClient.getResult. -1 means still pending; other values are routed in
     * requestStep step 2.
     */
	private static int taskResult;
	/**
	 * In the browse screens this holds the category, 0 to 7, that paintTopScores labels; the left
	 * and right keys keep it in that range.
	 */
	private static int scoreCategory;
	/**
	 * The page index; page p shows rows p*scorePageSize up to but not including (p+1)*scorePageSize.
	 */
	private static int scorePage;
	private static int firstOptionTarget;
	private static int secondOptionTarget;
	private static int scorePageSize;
	/**
	 * Best score per category: index 0 is the overall table and 1 to 7 the others.
	 * updateBestScoresFetch fills it and updateScoreSubmit compares against it.
	 */
	private static int[] bestScores;
	private static int resultCode;
	private static String[] rankNames;
	static boolean firstLoad;
	private static boolean isSaveDirty;
	private static int tickCount;
    /**
     * Play-loop sub-state of the minigame screens. In the shooting game 13 waits for a key to
     * reset, 14 shows the level title, 15 is live play, 16 shows a message, 17 shows results, 18
     * leaves the screen and 39 is the pause; at 15, overlapsOthers also rejects spots that overlap
     * the player rect. The balance game uses 29 to 39.
     */
	private static int phase;
    /**
     * Milliseconds left in a timed round, loaded per level from levelTable; once timed is set, a
     * value of zero or below ends the round. It is lowered by the frame time only in live play
     * (while tutorialStep is -1 in the shooting game, in phase 32 in the balance game), and the
     * scoring rules of difficulties 9, 10 and 11 can zero it.
     */
	private static long timeLeftMs;
  /**
   * Counts frames in phase 16 (0 shows the message, above 10 accepts a key) and also counts down
   * with the round time in live play.
   */
	private static long phaseFrames;
	private static long pausedDuration;
    /**
     * Full round length in ms, kept so the elapsed seconds can be worked out when the round ends.
     */
	private static long roundLengthMs;
    /**
     * Stamped with the current time whenever the alarm is raised; the bonus row slides into view
     * while less than 3000 ms have passed since this time, and slides out after that.
     */
	private static long lastCatchTime;
	private static long pauseStartTime;
    /**
     * True when lastMode was 25 at load; difficulty is then left as it was, and the round
     * neither grants its stat reward nor unlocks a difficulty.
     */
	private static boolean allCleared;
	private static int titleTextOffset;
	private static int levelType;
    /**
     * Vertical slide of the bonus row, where 20 is fully shown; once it drops below 0 the row is
     * no longer drawn. Raising the alarm floors it at 0.
     */
	private static int bonusRowSlide;
    /**
     * Level variant, also the last index into levelTable; values 9 to 15 switch on special goals,
     * spawn sides, scare rules and scoring throughout the play loop, and 12 and 15 switch off
     * sensing.
     */
	static int difficulty;
	private static int targetScore;
    /**
     * Goes up by one per qualifying arrival in state 7; difficulty 10 lowers it instead.
     */
	private static int currentScore;
	/**
	 * Counts the frames spent on the current script entry; it is -1 until the first
	 * updateTally call.
	 */
	private static int tallyFrame;
	private static int tallyIndex;
	private static boolean tallySkipped;
	private static Point keyPromptSprite;
    /**
     * Round tallies, which the tally screen counts up to. In the shooting game: 0 shots, 1 hits, 2
     * to 4 downs by actor kind, 5 accuracy percent, 6 total downs, 7 raised alarms (shown in the
     * bonus row; difficulties 9 and 11 zero timeLeftMs once it reaches 5), 8 the sum of column 3
     * of each scored animal's animalStates row, capped at 100 and passed to adjustStat. Entries 25
     * and 26 hold the pending bonus deltas for stats 23 and 24.
     */
	static int[] roundStats;
/**
 * The values shown while tallying; updateStat moves each one toward its target in roundStats, and
 * resetStats seeds entries 23 and 24.
 */
	private static int[] tallyShown;
	/**
	 * The tally script: each entry is a stat index for updateTally, taken from
	 * levelTable[levelType][0].
	 */
	private static int[] tallyEntries;
	private static int[] tallyLabels;
  /**
   * Chooses which kinds a spawn may pick; with value 4, a spawn may instead be a chaser aimed at
   * an actor that has waited too long.
   */
	private static int spawnMix;
	private static int bonusSlots;
    /**
     * End-of-round countdown: 0 means the goal is still being checked, and a positive value counts
     * down. The shooting game counts frames (a kind-3 animal scoring on difficulty 13 sets 30) and
     * sets -1 once the round has ended; the other games count milliseconds and, when it runs out,
     * record the result in vars[17] and move on.
     */
	private static int endCountdown;
	private static int cashTotal;
	private static int healthTotal;
	private static boolean timed;
	private static boolean isBossSpawned;
    /**
     * Indexed as [levelType][row][difficulty]; row 6 gives the target count and row 7 gives the
     * time limit in seconds, both read by resetLevel and drawFormattedText.
     */
	static final int[][][] levelTable;
	private static int returnPhase;
    /**
     * Player rectangle as x, y, width, height in the first four entries; cursorPos, walkTarget and
     * each actor row use the same layout. The animals' sense, chase and exit decisions are
     * measured against it.
     */
	private static int[] playerPos;
	private static int[] cursorPos;
  /**
   * Walk target for the player, taken from findFreeRect or from a downed actor's position.
   */
	private static int[] walkTarget;
    /**
     * Destination rect for state 7; the step passed to stepToward grows each tick until it returns
     * true.
     */
	private static int[] scoreBoxRect;
  /**
   * Draw list, one row per drawable: entries 0 to 3 a rectangle, 6 the actor slot, 7 the type,
   * where 1 is an actor and 3 is the player.
   */
	private static int[][] drawOrder;
  /**
   * Reload countdown in frames: set to 7 on a shot, lowered by one each live
   * frame, and firing needs it at 0.
   */
	private static long reloadTicks;
  /**
   * Time the cursor left an actor; for 337 ms after that, a shot is still allowed.
   */
	private static long graceStartTime;
    /**
     * One-shot latch: while it is true, further catches neither bump the counters nor restart the
     * alarm clocks.
     */
	private static boolean alarmRaised;
	private static long alarmStartTime;
    /**
     * Player action: 0 idle, 1 walking to walkTarget, 2 firing this frame, 3 walking to a downed
     * actor, 4 alarm, when aiming input is ignored. While it is 1, a kind-4 animal whose tracePath
     * test fails leaves without the field-of-view check.
     */
	private static int playerAction;
  /**
   * Step size passed to stepTowards on every walk.
   */
	private static int walkStep;
  /**
   * Aim state from what is under the cursor: 0 nothing, 2 a live actor, 3 grace period just after
   * leaving one, 4 a downed actor that can be collected.
   */
	private static int aimState;
  /**
   * Look of the aiming cursor, used as its animation and size; for a live actor in range it equals
   * the power level 0 to 3.
   */
	private static int cursorLook;
  /**
   * Frames counted toward the next spawn check; a check runs once this passes spawnDelay.
   */
	private static int spawnTimer;
  /**
   * Spawn gap in frames; each downed actor adds 5, except in difficulties 9 and 10, so spawns slow
   * as the round goes on.
   */
	private static int spawnDelay;
    /**
     * True while a chaser is on the field; it blocks new spawns until that actor is downed, and it
     * is also cleared whenever a kind-3 or kind-4 animal resets or exits.
     */
	private static boolean chasing;
    /**
     * Slot of the actor under the cursor by findActorAt mode 0, or a negative value if none; in
     * state 6 that slot gets the alternate 34 to 36 animation.
     */
	private static int hoveredActor;
  /**
   * Slot of the downed actor the player is walking to in playerAction 3.
   */
	private static int collectTarget;
    /**
     * Slot found by findActorAt mode 1, used to snap the idle cursor onto an actor; findActorAt
     * returns it unchanged while cursorSnapped is set.
     */
	private static int snapTarget;
    /**
     * Set once the cursor has snapped, so it does not snap again until a direction key moves it;
     * while it is true, findActorAt skips its scan and returns snapTarget.
     */
	private static boolean cursorSnapped;
    /**
     * Per-slot hit rects, tested by findHitEnemy in mode 1.
     */
	private static int[][] hitBoxes;
    /**
     * Per-slot rects tested by overlapsOthers; column 1 also ranks hits in findActorAt, and slot 0
     * is the fixed target on difficulty 10. Their row count also decides which draw-list rows are
     * actors.
     */
	private static int[][] collisionRects;
    /**
     * Per-slot actor rectangle as x, y, width, height, used for hit tests, drawing and walk
     * targets; x and y become -74 to park a slot after it scores.
     */
	private static int[][] animalRects;
    /**
     * Hits taken per slot; kind 1 goes straight to 2, and any slot reaching 2 is downed. A
     * positive entry gives step 2 when chasing or leaving; zero or below gives 4.
     */
	private static int[] animalHits;
    /**
     * Slot an actor is linked to or chasing; a negative value means the player or none. An animal
     * stores findCollidingAnimal's result here when sensing, and is not alerted when it is below
     * -1.
     */
	private static int[] preySlots;
    /**
     * Counts catches this slot made while the alarm was down; on difficulty 10 a kind-4 animal
     * re-alerts only while this is 0.
     */
	private static int[] animalCatches;
    /**
     * Horizontal facing per slot: +1 when the actor entered from the left, then recomputed each
     * tick from the target rect as 1 when the target lies further right and -1 otherwise,
     * including a tie.
     */
	private static int[] dirX;
    /**
     * Same rule on y, except that the entry value comes from the parity of the entry y; it picks
     * the animation, using the base index when 1 and the base plus one otherwise.
     */
	private static int[] dirY;
  /**
   * Marker drawn at the walk target while playerAction is 1.
   */
	private static Point walkMarker;
  /**
   * One-shot marker showing where a shot landed, animation 7 on a hit and 8 on a miss.
   */
	private static Point shotMarker;
  /**
   * The aiming cursor sprite, drawn centred on cursorPos.
   */
	private static Point cursorSprite;
  /**
   * The player sprite, anchored at the player's feet each live frame.
   */
	private static Point hunterSprite;
	private static Point[] animalSprites;
    /**
     * Per slot: column 0 is the kind, 1 to 5. Column 1 is the state: 0 does nothing, 1 waits to
     * enter, 2 moves to the target, 3 pauses, 4 reacts to the player, 5 heads off screen, 6 plays
     * a body animation (the actor is downed), 7 flies to scoreBoxRect and scores, and 8 is set on
     * a carried animal. Column 3 is banked into roundStats[8], 4 is the step for stepToward, 6
     * counts the stops left, and 8 is the state a kind-2 animal returns to.
     */
	private int[][] animalStates;
    /**
     * Per-slot target rect for stepToward, in the same layout as animalRects. Rows can be replaced
     * by fresh arrays from offscreenRect or findFreeRect, so a held reference may go stale.
     */
	private int[][] animalTargets;
    /**
     * Per-slot timestamps: column 0 is the entry start (3000 ms wait), 1 the pause start, 2 the
     * alert time, and 3 the time the first state-6 animation finished, which stays 0 while it
     * still runs; a nonzero column 3 older than 5000 ms lets a chaser choose that slot as prey.
     */
	private static long[][] animalTimestamps;
  /**
   * Two exit positions; an actor may be sent to one whose flag in exitFlags is 1.
   */
	private static int[][] exitPoints;
	private static int[] exitFlags;
    /**
     * Tutorial step, -1 in normal play. In the shooting game, values 0 to 2 are steps that show
     * message 967 plus this value, during which shots always hit, time stands still and nothing
     * spawns; the other games also count their tutorial messages with it. Sensing runs only while
     * it is -1, and while it is not -1, slot 0 never finishes a pause.
     */
	private static int tutorialStep;
    /**
     * Milliseconds the tutorial waits before showing its next message.
     */
	private static long tutorialTime;
  /**
   * Asks the draw block to rebuild and re-sort the draw list; it is set on a key press or a spawn
   * and cleared after drawing.
   */
	private static boolean resortRequested;
  /**
   * Counts spawns.
   */
	private static int spawnCount;
    /**
     * Restarted on animation 0 whenever the alarm is raised.
     */
	private Point bonusRowSprite;
	private static int scoreFlashTimer;
    /**
     * Countdown to the next scoring window; the window is the final 1000 ms of the countdown.
     */
	private static int windowTimer;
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
	private static int steerImpulse;
    /**
     * Steering ramp in ms, from 0 up to 300, that scales how strong the steering is.
     */
	private static int steerRamp;
    /**
     * Pull away from upright in fixed-point degrees per second, eased toward a per-segment target.
     */
	private static int tipPullRate;
	private static int tipPullRampMs;
	private static int playTimeMs;
	private static int segmentIndex;
    /**
     * Milliseconds spent at 30 degrees of tilt or more, used to force a scoring window open.
     */
	private static int tiltTime;
	private static int[][] tiltSegments;
    /**
     * Steering contribution to the rate; when no steering is held it halves every frame.
     */
	private static int steerRate;
	private static int[] pullRampPercent;
	private static Point playerSprite;
	private static Point windowSprite;
	private static Point iconSprite;
	private static Point bannerSprite;
	private static boolean awaitingInput;
	static int startDelayMs;
	private static Point coinSprite;
	static Point coinFlySprite;
	static int coinFlyMs;
	private static int coinTotal;
	static byte[] mapBytes;
	static byte[] mapCells;
	static byte[] foundCoinCells;
	static Actor cameraActor;
    /**
     * Refreshed from Point.getVolume(0) at the start of every tick while effect 0 is playing;
     * otherwise it keeps its last value.
     */
	private static int musicVolume;
    /**
     * Music track to play; lastSeenTrack holds its previous value for change detection.
     */
	private static int musicTrack;
	private static int lastSeenTrack;
    static int soundMode;
    static int bossPhase;
    static int dialogDelay;

  static int timerValue;

  static int holdCounter;

  static int scrollX;

  static int scrollY;

  static int viewWidth;

  static int tileCount;

  static int animFrame;
    static int sceneTick;
    static int hintTimer;
	static int shotCount;
    static int comboCount;
    private static int lastDamage;
	static boolean music = true;
	static int selectedSlot;
	static int frameTimer;
	static boolean boxVisible;
	static int[] valueTable;
	static int offsetX;
	static int stepCount;
	static int resultValue, scoreValue, timeValue;
	static int restartFrames;
	static int menuHeight;
	static int menuSelection;
	static int menuScroll;

    static boolean active;
    static final int TAG_COIN = 18;
    static final int STAT_TIME = 21;
    static final int STATE_RUNNING = 37;
    static int numPassages;
    static int numBeings;
    static int beingIndex;
    static int index3;
    static int numLevels;
    static int numRows;
    static int mode2;
    static int pageIndex;
    static int offsetY;
    static int cameraCol;
    static int cameraRow;
    static int numCols;
    static int numBodies;
    static int joyConstant;
    static int lastSlot;
    static int overlayIndex;
    static int currentScene;
	/**
	 * Read by GameScreen and GameScreens. cursorX is the x of the selected bar slot; pendingRoom
	 * is -1 when none.
	 */
	static int cursorX;
	static int pendingRoom = -1;
	static int currentRegion;
	static int exitDelay;
	static int fadeCount;
	static int forcedRedrawFrames;
	static int moveTimer;
	static int panelX;
	static int pressedKeys;
	static int returnFlag;
	static int errandCount;
	static int errandPage;
	static int[] errandSlots;
	static int sceneFlag;
	static int visitedEntryIndex;
	static int selectedStage;
	static int resultTallyPending;
	static int animTime;
	static int listSelected;
	static String infoText;
	static String nameText = "";
	static boolean listLocked;
	static boolean mapLoaded;
	static boolean resetPending;
	static boolean sceneDirty;
	static Object pendingMenu;
	static Object markerData;
	static byte[][] opSpec;
	static byte[][] enemyLists;
	static byte[][] directionTable;
	static byte[][] dropTable;
	static byte[][] itemMapTable;
	static byte[] soundTable;
	static short[] stageTextBase;

	static {
		int[][] presetValues = {{1, 25, 1, 1, 1}, {1, 50, 2, 2, 2}, {1, 100, 3, 3, 3}};
		pickedItems = new byte[4];
		// A value of -1 lies outside any array index, and it stays that way until a real locale is
		// chosen.
		loadedTextPart = -1;
		shopEntryX = -1;
		finished = false;
		elapsedMs = 0L;
		multiItems = false;
		inPanel = false;
		savedSlotStates = new int[4];
		// Five row lengths, which add up to 7 + 8 + 9 + 9 + 8 = 41.
		cheatCode = new int[]{7, 8, 9, 9, 8};
		pendingScene = -1;
		specialVisited = false;
		markerPos = new int[2];
		transitionPhase = 0;
		slideTimer = -1;
		scoreBonus = 0;
		timerSeconds = 0;
		lastRating = 0;
		playerTitle = 0;
		isInvincible = false;
		// The three thresholds rise in order: 24, then 31, then 39.
		gaugeWidths = new int[]{24, 31, 39};
		// targetScores and parScores pair up by index, and each par is below its target: 250 <
		// 300, 300 < 350 and 300 < 400.
		foodCaps = new int[]{300, 350, 400};
		healthCaps = new int[]{250, 300, 300};
		effects = new int[5][9];
		// highlightedItem, pathIndex and spawnSlot all start at -1, a value that cannot be a valid
		// index.
		activeScript = -1;
		currentMenu = -1;
		headlineTextId = -1;
		// The three-byte queue is used with queueHead and queueTail, which both keep the default
		// of 0 here.
		unlockedCounts = new byte[3];
		// entities and spareEntities each have 200 slots, all null until Entity objects are placed
		// in them.
		actors = new Actor[200];
		spareEntities = new Actor[200];
		entryIds = new int[9];
		entryDone = new int[3];
		friendName = "";
		// There are 24 entries, and the first one maps to -1 while the others map to non-negative
		// values.
		tileTypeMap = new int[]{-1, 0, 1, 4, 2, 5, 8, 7, 11, 12, 15, 13, 14, 16, 20, 19, 23, 24, 25, 27, 29, 30, 32, 34};
		entryTierTable = new int[][]{{0, 1, 2}, {0, 7, 23}, {5, 20, 35}};
		categorySizes = new int[]{8, 16, 13};
		int[][] itemLengths = {new int[0], {2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
		slotWeights = new int[18];
		slotCooldowns = new int[18];
		runningScript = -1;
		vars = new int[54];
		scriptDone = new byte[14];
		enemyStates = new short[6][3];
		dialogFinished = false;
		onlineClient = null;
		menuTexts = new int[]{115, 116};
		overlayMenuTextIds = new int[]{95, 131, 96, 44};
		firstOptionIndex = 0;
		secondOptionIndex = 1;
		// consecutive option indices 2, 3 and 4
		fifthOptionIndex = (fourthOptionIndex = (thirdOptionIndex = 1 + 1) + 1) + 1;
		// The count is taken from the array's length, which is 4 here, so adding or removing
		// entries in optionsMenuItems changes it automatically.
		menuCount = overlayMenuTextIds.length;
		int[] pairValues = {6, 7};
		// One expression stores the array and records its length, which is 10, so the count always
		// matches the array.
		recordCount = (rankTitleIds = new int[]{102, 103, 104, 105, 106, 107, 108, 109, 110, 111}).length;
		clearScreenPending = true;
		currentChar = '\0';
		suggestedName = "";
		lastTapKey = 0;
		tapIndex = 0;
		lastKeyTime = 0L;
		// characters cycled by each phone keypad key 0..9
		charMap = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
				{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
				{'W', 'X', 'Y', 'Z', '9'}};
		overlaySelection = 0;
		overlayState = -1;
		requestStep = 0;
		overlayChoice = 0;
		highlightOffset = 0;
		keyPressed = -1;
		taskResult = -1;
		// Five rows are visible at once in the list.
		scorePageSize = 5;
		// There are seven codes, and "TRA" appears at both index 2 and index 4, so a code does not
		// by itself identify a single index.
		rankNames = new String[]{"PIO", "GOL", "TRA", "RUS", "TRA", "TOU", "SET"};
		firstLoad = true;
		tickCount = 0;
		roundStats = new int[27];
		tallyShown = new int[27];
		isBossSpawned = false;
		// Seven entries, each made of eight int arrays. In every entry the last three arrays have
		// the same length, for example 16 in the first, 13 in the second and 4 in the third, so
		// one index can walk all three together.
		levelTable = new int[][][]{{{0, 5, 6, 8, 27, 28, 23, 24}, {0}, {763, 765, 766, 768, 740}, {0},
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
		tiltSegments = new int[][]{{5, 10, 15, 25, 30, 35, 40, 45, 60, 75, 90, 100, 110, 120},
				{10, 15, 20, 25, 28, 30, 33, 35, 40, 45, 50, 55, 55, 55},
				{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 800, 600, 400, 200, 100}};
		// Each bonus is half of the one before: 200, then 100, then 50.
		pullRampPercent = new int[]{200, 100, 50};
		awaitingInput = false;
		musicVolume = 100;
		// Both track fields start at -1, a value no array index can take.
		musicTrack = -1;
		lastSeenTrack = -1;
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


    final void runState() {
        // Checked before any screen logic, so screens see a value of musicVolume that is current for
        // this frame.
        if (isSoundPlaying(0)) {
            musicVolume = Point.getVolume(0);
        }
        // The label lets a nested screenPhase switch leave the whole screen switch at once, skipping
        // the redraw code below it after the screen has changed.
        modeSwitch:
        switch (mode) {
            case -1:
                // Any exception from the release is swallowed, so exitState is still set to -1 and
                // the exit goes ahead even if cleanup fails.
                try {
                    Point.releaseAll();
                } catch (Exception ex) {
                }
                exitState = -1;
                break;
            case 0: {
                // Splash first frame: it sets flags, starts on sub-page 2, clears the input state
                // and allocates the eight-entry bestScores array before stage moves past 0.
                if (stage == 0) {
                    requestSheet(0, 1, 0, 1);
                    applySheetRequests();
                    changeState(2, 0);
                    scoreCategory = 0;
                    scorePage = 0;
                    bestScores = new int[8];
                    stage++;
                }
                switch (screenPhase) {
                    // Both splash pages arm a 40-frame delay once. With delayTimer decremented at
                    // the end of each tick, a value of 40 set on frame 1 reaches 0 at the end of
                    // frame 40, so the page changes on frame 41.
                    case 2:
                        if (phaseStep == 0) {
                            delayTimer = 40;
                            phaseStep++;
                            // Forces a repaint of the new splash page by storing -1.
                            GameCanvasBase.redrawFlags = -1;
                        }
                        if (delayTimer == 0) {
                            changeState(3, 0);
                        }
                        break;
                    case 3:
                        if (phaseStep == 0) {
                            delayTimer = 40;
                            phaseStep++;
                            GameCanvasBase.redrawFlags = -1;
                        }
                        if (delayTimer == 0) {
                            requestSheet(0, 2, 0, 1);
                            applySheetRequests();
                            switchMode(1, 0);
                            // Leaving through the label skips this frame's splash drawing, because
                            // the next screen draws its own content.
                            break modeSwitch;
                        }
                        break;
                    default:
                        break;
                }
                // Splash drawing only happens once the page has run its setup and a repaint is
                // due, either through redrawFlags -1 or the Platform.wasInterrupted condition.
                if (phaseStep != 0 && (GameCanvasBase.redrawFlags == -1 || Platform.wasInterrupted)) {
                    Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                    if (screenPhase > 0) {
                        Platform.graphics.setColor(16777215);
                        Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                    }
                    // Sub-pages 1 and 2 draw frame 0 of sheet 0 centred on the screen, and
                    // sub-page 3 draws frame 1 at the same point.
                    if (screenPhase == 1 || screenPhase == 2) {
                        sheets[0].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, Platform.screenHeight >> 1, 0, 0, 0);
                    }
                    if (screenPhase == 3) {
                        sheets[0].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, Platform.screenHeight >> 1, 0, 0, 0);
                    }
                    if (screenPhase == 1) {
                        Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                    }
                    // The self-assignment leaves redrawFlags at -1, so the splash is repainted
                    // on every frame it stays up.
                    GameCanvasBase.redrawFlags = GameCanvasBase.redrawFlags;
                }
                break;
            }
            // Screens 1 and 2 only forward, so the splash reaches loading screen 4 two frames
            // after it ends.
            case 1:
                switchMode(2, 0);
                break;
            case 2:
                switchMode(4, 0);
                break;
            // Sound question: if the HAS-SOUND-QUESTION app property exists and equals "0", the
            // question is skipped with sound turned on; otherwise menu 50 is opened with item 1
            // preselected.
            case 3: {
                if (stage == 0) {
                    String appProperty;
                    if ((appProperty = GloftOTGR.midlet.getAppProperty("HAS-SOUND-QUESTION")) != null
                            && appProperty.equals("0")) {
                        soundEnabled = true;
                        switchMode(5, 0);
                        break;
                    }
                    requestSheet(9, 1, 0, 1);
                    applySheetRequests();
                    // Places sprites 3 and 4 at the bottom-left corner and at 23 pixels from the
                    // right edge, both with their y at the screen height.
                    initIcon(sprites[3], 9, 7, 0, Platform.screenHeight);
                    initIcon(sprites[4], 9, 8, Platform.screenWidth - 23, Platform.screenHeight);
                    setSoftKeySprites(7, -1);
                    openMenu(50, Platform.screenWidth >> 1, 163);
                    menuInfo[currentMenu][1] = 1;
                    GameCanvasBase.redrawFlags = -1;
                    stage++;
                }
                // The full backdrop (sheet 1 frames 0 and 1, sheet 63 frame 1, all centred
                // horizontally) is drawn on every frame of this screen rather than only on repaint
                // requests.
                sheets[1].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
                sheets[1].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);
                sheets[63].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 124, 0, 0, 0);
                drawText(1, Platform.getText(16), Platform.screenWidth >> 1, 109, 3);
                drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                GameCanvasBase.font.setPalette(1);
                GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                GameScreens.drawScrollingMenu(0, 0, 1);
                drawSoftKeys();
                // handleMenuInput moves the selection first, so a confirm key pressed on the same
                // frame acts on the item that is highlighted after the move.
                handleMenuInput(currentMenu);
                if (Platform.isPressed(5) || Platform.isPressed(11) || Platform.isPressed(18)) {
                    // Action 6 turns sound on and 7 turns it off; any other action leaves the
                    // setting unchanged, and every confirmed choice goes to the title screen 5.
                    switch (actionTable[currentMenu][menuInfo[currentMenu][1]]) {
                        case 6:
                            soundEnabled = true;
                            break;
                        case 7:
                            soundEnabled = false;
                            break;
                        default:
                            break;
                    }
                    switchMode(5, 0);
                }
                // Stores 0 because this screen has just repainted everything and does not need a
                // separate repaint request.
                GameCanvasBase.redrawFlags = 0;
                break;
            }
            // Loading screen: each stage from 0 to 5 does one block of work per frame. The
            // progress bar shows stage * 100 / 5, so it reads 0, 20, 40, 60, 80 and 100 percent.
            case 4: {
                if (stage == 0) {
                    runningScript = -1;
                    motionScript = -1;
                    // Stage 0 clears the game state and level before any new resources load; a
                    // failing Point.releaseAll is ignored so loading continues.
                    resetSession();
                    releaseAllSheets();
                    resetTimers();
                    Point.reset(0);
                    try {
                        Point.releaseAll();
                    } catch (Exception ex) {
                    }
                    GameScreens.runResourceStep(7);
                    GameCanvasBase.font = new SpriteSheet();
                    // Resource "/2" item 0 holds module data and item 1 holds the sheet bytes. The
                    // bytes are loaded before Platform.flush, while the module data survives the
                    // flush because it was saved to fontModuleData.
                    Platform.openResource("/2");
                    fontModuleData = Platform.getResource(0);
                    GameCanvasBase.font.load(Platform.getResource(1), 0);
                    Platform.flush();
                    GameCanvasBase.font.loadModules(fontModuleData);
                    GameCanvasBase.font.setLoop(0);
                    GameCanvasBase.font.lineSpacing = 2;
                    for (int frame = 0; frame < GameCanvasBase.font.moduleCount; frame++) {
                        GameCanvasBase.font.buildModules(frame, 0, -1, -1);
                    }
                    GameCanvasBase.font.setBusy(true);
                    scriptPaused = false;
                    owned = null;
                } else if (stage == 1) {
                    // Stage 1 sets locale 1 and applies it before the menu text is needed.
                    loadTextPart(1);
                    pickLoadingText();
                } else if (stage == 2) {
                    // Maps character codes 48 to 57 (the digits '0' to '9') to game keys 6 to 15,
                    // then swaps resource "/0" for "/1".
                    for (int digit = 0; digit < 10; digit++) {
                        Platform.mapKey(false, digit + 48, digit + 6);
                    }
                    Platform.releaseResource("/0");
                    Platform.loadResource("/1", 0, 1);
                } else if (stage == 3) {
                    // Stage 3 flags sheets 1, 63 and 9 for use, loads them with one applySheetRequests
                    // call and creates the 25 Point slots that later screens position.
                    requestSheet(1, 1, 0, 1);
                    requestSheet(63, 1, 0, 1);
                    requestSheet(9, 1, 0, 1);
                    applySheetRequests();
                    for (int slot = 0; slot < 25; slot++) {
                        sprites[slot] = new Point();
                    }
                    GameScreens.runResourceStep(6);
                } else if (stage != 4 && stage == 5) {
                    resetSound();
                    loadSoundClip(0);
                    loadSoundClip(10);
                    Platform.flush();
                    Platform.openResource("/5");
                    byte[] bytes;
                    // The background image is decoded from item 0 of resource "/5", and the
                    // resource is flushed once the image exists.
                    backgroundImage = Platform.createImage(bytes = Platform.getResource(0), 0, bytes.length);
                    Platform.flush();
                    Dialogs.show(GloftOTGR.midlet,
                            Platform.canvas,
                            Platform.screenWidth,
                            Platform.screenHeight);
                    // Bit 8 of menu 0's mask follows Dialogs.isEnabled() and bit 0x10 follows
                    // onlineEnabled, so the main menu can show or hide the matching items.
                    if (!Dialogs.isEnabled()) {
                        menuInfo[0][2] &= 0xfffffff7;
                    } else {
                        menuInfo[0][2] |= 8;
                    }
                    if (onlineEnabled) {
                        menuInfo[0][2] |= 0x10;
                    } else {
                        menuInfo[0][2] &= 0xffffffef;
                    }
                    GameScreens.loadSaveRecord();
                }
                // Drawn before the increment, so stage 0 shows 0 percent and stage 5 shows 100
                // percent.
                drawProgress(stage * 100 / 5, 205);
                // Runs after the sixth frame. lastMode 18 with onlineEnabled set opens online menu
                // 22 and screen 6 with argument 1; any value other than 2 goes to main menu 6; a
                // value of 2 goes to the sound question 3 when USE_ONLINE is "0", and to online
                // question 29 otherwise.
                if (++stage == 6) {
                    if (GameCanvasBase.lastMode == 18 && onlineEnabled) {
                        changeState(5, 0);
                        openOptionScreen(22, -1);
                        switchMode(6, 1);
                        break;
                    }
                    if (GameCanvasBase.lastMode != 2) {
                        requestSheet(1, 2, 0, 1);
                        applySheetRequests();
                        switchMode(6, 0);
                        break;
                    }
                    String appProperty;
                    if ((appProperty = GloftOTGR.midlet.getAppProperty("USE_ONLINE")) != null && appProperty
                            .equals("0")) {
                        switchMode(3, 0);
                        break;
                    }
                    switchMode(29, 0);
                }
                break;
            }
            case 5: {
                // Effect 0 starts on the first frame and again whenever the Platform.wasInterrupted
                // condition holds.
                if (stage == 0 || Platform.wasInterrupted) {
                    playEffect(0, 0, 1, 15);
                }
                if (stage == 0) {
                    GameCanvasBase.redrawFlags = -1;
                    stage++;
                }
                // The top backdrop frame is painted only on a repaint request; the lower frame and
                // texts below are drawn on every frame.
                if (GameCanvasBase.redrawFlags == -1 || Platform.wasInterrupted) {
                    sheets[1].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
                    GameCanvasBase.redrawFlags = 0;
                }
                sheets[1].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);
                // The prompt is visible during the first 500 ms of each wall-clock second, so it
                // blinks at 1 Hz whatever the frame rate is.
                if (System.currentTimeMillis() % 1000L < 500L) {
                    drawText(1, Platform.getText(27), Platform.screenWidth >> 1, 200, 17);
                }
                drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                GameCanvasBase.font.setPalette(1);
                GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                // Any key, including one reported as 0, leaves the title for main menu 6.
                if (pollKey() >= 0) {
                    requestSheet(1, 2, 0, 1);
                    switchMode(6, 0);
                }
                break;
            }
            case 6: {
                // On entry, effect 0 plays only when lastMode is 4, or whenever the
                // Platform.wasInterrupted condition holds.
                if ((stage == 0 && GameCanvasBase.lastMode == 4) || (Platform.wasInterrupted)) {
                    playEffect(0, 0, 1, 15);
                }
                // First frame: loads sheets 9, 1 and 63, places sprites 3 and 4 at the bottom
                // corners, sets locale 1 and starts on sub-page 0 with its setup still pending.
                if (stage == 0) {
                    requestSheet(9, 1, 0, 1);
                    requestSheet(1, 1, 0, 1);
                    requestSheet(63, 1, 0, 1);
                    applySheetRequests();
                    initIcon(sprites[3], 9, 7, 0, Platform.screenHeight);
                    initIcon(sprites[4], 9, 8, Platform.screenWidth - 23, Platform.screenHeight);
                    GameScreens.runResourceStep(6);
                    loadTextPart(1);
                    changeState(0, 0);
                    phaseStep = 0;
                    stage++;
                }
                switch (screenPhase) {
                    case 0:
                        // With save data, item 0 is preselected and bit 0 of menu 0's mask is set;
                        // without it, item 1 is preselected and bit 0 is cleared. Bit 0 later
                        // decides whether a new game first asks for confirmation.
                        if (phaseStep == 0) {
                            if (hasSaveData()) {
                                menuInfo[0][1] = 0;
                                menuInfo[0][2] |= 1;
                            } else {
                                menuInfo[0][1] = 1;
                                menuInfo[0][2] &= 0xfffffffe;
                            }
                            openMenu(0, Platform.screenWidth >> 1, 134);
                            setSoftKeySprites(7, -1);
                            GameCanvasBase.redrawFlags = -1;
                            phaseStep++;
                        }
                        // Nothing below runs unless a confirm key (5, 11 or 18) is down this
                        // frame.
                        if (!Platform.isPressed(5) && !Platform.isPressed(11) && !Platform.isPressed(18)) {
                            break;
                        }
                        // Routes on the selected action. 34 or 35 go to the confirm page when save
                        // data exists and to the difficulty page otherwise; 36 saves and goes to
                        // screen 26; 37 opens online menu 1; 38 goes to options; and 39, 41, 42
                        // and 63 open screens 7, 11, 8 and 25.
                        switch (actionTable[currentMenu][menuInfo[currentMenu][1]]) {
                            case 34:
                            case 35: {
                                if ((menuInfo[0][2] & 1) != 0) {
                                    changeState(1, 0);
                                    break;
                                }
                                changeState(2, 0);
                                break;
                            }
                            case 36:
                                switchMode(26, 0);
                                stopMusic(0);
                                GameScreens.storeSaveRecord();
                                break;
                            case 37: {
                                openOptionScreen(1, -1);
                                changeState(5, 0);
                                break;
                            }
                            case 38: {
                                changeState(4, 0);
                                break;
                            }
                            case 39:
                                switchMode(7, 0);
                                break;
                            case 41:
                                switchMode(11, 0);
                                break;
                            case 42:
                                switchMode(8, 0);
                                break;
                            case 44:
                                enterPhase(1);
                                break;
                            case 54:
                                GameScreen.startLevel();
                                break;
                            case 63:
                                switchMode(25, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: {
                        // sym is the root menu's chosen action, read again on each frame, and it
                        // decides both the confirm message and what "yes" or "no" does.
                        short sym = actionTable[0][menuInfo[0][1]];
                        if (phaseStep == 0) {
                            int textId;
                            // Message 229 is shown for new-game actions, 289 for options and 288
                            // for the rest. Message 289 is also used when previousPhase is 4 and
                            // the options item is action 51.
                            if (sym == 35 || sym == 34) {
                                textId = 229;
                            } else if (sym == 38) {
                                textId = 289;
                            } else {
                                textId = 288;
                            }
                            if (previousPhase == 4 && actionTable[1][menuInfo[1][1]] == 51) {
                                textId = 289;
                            }
                            showTextString(Platform.getText(textId),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            openMenu(50, Platform.screenWidth >> 1, 163);
                            setSoftKeySprites(7, -1);
                            menuInfo[currentMenu][1] = 1;
                            GameCanvasBase.redrawFlags = -1;
                            phaseStep++;
                        }
                        if (!Platform.isPressed(5) && !Platform.isPressed(11) && !Platform.isPressed(18)) {
                            break;
                        }
                        // Action 6 is yes: new game moves to sub-state 2, options goes to 4 after
                        // resetGameProgress, and action 44 sets screen -1, which leads to the exit
                        // case. Action 7 is no and returns to 0, or to 4 for options.
                        switch (actionTable[currentMenu][menuInfo[currentMenu][1]]) {
                            case 6:
                                if (sym == 35 || sym == 34) {
                                    enterPhase(2);
                                    break;
                                } else {
                                    if (sym == 38) {
                                        resetGameProgress();
                                        enterPhase(4);
                                        break;
                                    }
                                    if (sym == 44) {
                                        switchMode(-1, 0);
                                    }
                                }
                                break;
                            case 7:
                                if (sym == 35 || sym == 34 || sym == 44) {
                                    enterPhase(0);
                                    break;
                                } else {
                                    if (sym == 38) {
                                        enterPhase(4);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                    case 2:
                        // Difficulty page: menu 2 opens with item 1 preselected, and its
                        // description text is 231 plus the selected index.
                        if (phaseStep == 0) {
                            resetGameProgress();
                            openMenu(2, Platform.screenWidth >> 1, 163);
                            menuInfo[currentMenu][1] = 1;
                            showTextString(Platform.getText(231 + menuInfo[2][1]),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            setSoftKeySprites(7, 8);
                            GameCanvasBase.redrawFlags = -1;
                            phaseStep++;
                        }
                        // A confirm is ignored when the highlighted item is action 49 and
                        // trailBossUnlock is not 2; key 19 then restores sprites 20 and 21 and goes
                        // back.
                        if (!Platform.isPressed(5) && !Platform.isPressed(11) && !Platform.isPressed(18)
                                || trailBossUnlock != 2 && actionTable[currentMenu][menuInfo[currentMenu][1]] == 49) {
                            if (Platform.isPressed(19)) {
                                initIcon(sprites[20], 9, 15, 0, 0);
                                initIcon(sprites[21], 9, 15, 0, 0);
                                enterPhase(0);
                            }
                            break;
                        }
                        // The chosen difficulty index is stored in vars[16]. Action 34
                        // starts a fresh game with freshGame set; any other root action clears
                        // freshGame and opens screen 9.
                        vars[16] = menuInfo[currentMenu][1];
                        if (actionTable[0][menuInfo[0][1]] == 34) {
                            freshGame = true;
                            startNewGame();
                            break;
                        }
                        freshGame = false;
                        switchMode(9, 0);
                        break;
                    case 4:
                        if (phaseStep == 0) {
                            // Options page: item 0 is preselected only when save data exists, and
                            // bit 0 of menu 1's mask records the same thing.
                            if (hasSaveData()) {
                                menuInfo[1][1] = 0;
                                menuInfo[1][2] |= 1;
                            } else {
                                menuInfo[1][1] = 1;
                                menuInfo[1][2] &= 0xfffffffe;
                            }
                            openMenu(1, Platform.screenWidth >> 1, 124);
                            setSoftKeySprites(7, 8);
                            GameCanvasBase.redrawFlags = -1;
                            phaseStep++;
                        }
                        if (Platform.isPressed(5) || Platform.isPressed(11) || Platform.isPressed(18)) {
                            switch (actionTable[currentMenu][menuInfo[currentMenu][1]]) {
                                case 18:
                                    stopMusic(0);
                                    soundEnabled = !soundEnabled;
                                    playEffect(0, 0, 1, 15);
                                    break;
                                case 19:
                                    vibrationEnabled = !vibrationEnabled;
                                    break;
                                case 51:
                                    enterPhase(1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Key 19 stores the save record before leaving options, so the sound and
                        // hint toggles are saved.
                        if (Platform.isPressed(19)) {
                            GameScreens.storeSaveRecord();
                            enterPhase(0);
                        }
                        break;
                    default:
                        break;
                }
                // handleMenuInput returns true when the highlight moved; the page is then
                // repainted, and on the difficulty page the text and soft keys follow the new
                // item.
                if (handleMenuInput(currentMenu)) {
                    GameCanvasBase.redrawFlags = -1;
                    if (screenPhase == 2) {
                        // A locked item (action 49 while trailBossUnlock is not 2) shows text 234 and
                        // only the right soft key; other items show description 231 plus their
                        // index with both soft keys.
                        if (trailBossUnlock != 2 && actionTable[currentMenu][menuInfo[currentMenu][1]] == 49) {
                            initIcon(sprites[20], 9, 36, 0, 0);
                            initIcon(sprites[21], 9, 36, 0, 0);
                            showTextString(Platform.getText(234),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            setSoftKeySprites(-1, 8);
                        } else {
                            initIcon(sprites[20], 9, 15, 0, 0);
                            initIcon(sprites[21], 9, 15, 0, 0);
                            showTextString(Platform.getText(231 + menuInfo[2][1]),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            setSoftKeySprites(7, 8);
                        }
                    }
                }
                // If any branch above changed the screen on this frame, the menu sheets are
                // released with flag value 2 and nothing more is drawn.
                if (mode != 6) {
                    requestSheet(1, 2, 0, 1);
                    applySheetRequests();
                    break;
                }
                // Repaints only after the page has run its setup and a repaint is due. Page 2 adds
                // heading 46, and pages 1 and 2 also draw the text block laid out by
                // showTextString.
                if (phaseStep != 0 && (GameCanvasBase.redrawFlags == -1 || Platform.wasInterrupted)) {
                    sheets[1].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
                    sheets[1].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);
                    sheets[63].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 124, 0, 0, 0);
                    drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                    if (screenPhase == 2) {
                        drawText(1, Platform.getText(46), Platform.screenWidth >> 1, 70, 17);
                    }
                    GameScreens.drawScrollingMenu(0, 0, 1);
                    if (screenPhase != 0 && screenPhase != 4) {
                        drawTextLine();
                    }
                    drawSoftKeys();
                }
                break;
            }
            case 7: {
                // First frame: seven pages (0 to 6), with a repaint requested. When lastMode
                // is 6, sheet 9 is loaded, sprite 5 is placed and the HUD is hidden with flag 256.
                if (stage == 0) {
                    infoPage = 0;
                    infoPageLimit = 7;
                    GameCanvasBase.redrawFlags = -1;
                    setSoftKeySprites(-1, 8);
                    stage++;
                    if (GameCanvasBase.lastMode == 6) {
                        requestSheet(9, 1, 0, 1);
                        applySheetRequests();
                        initIcon(sprites[5], 9, 15, 0, 0);
                        initStripScroll();
                        advanceTicks(256);
                    }
                    savedIconMenu = iconMenu;
                    iconMenu = 3;
                }
                if ((lastKey = pollKey()) > 0) {
                    // Next and previous wrap around. With infoPageLimit 7, index 6 plus next becomes
                    // 7, which is at least 7, so it wraps to 0; index 0 minus previous becomes 6.
                    if (lastKey == 12 || lastKey == 4) {
                        infoPage++;
                        if (infoPage >= infoPageLimit) {
                            infoPage = 0;
                        }
                    } else if (lastKey == 10 || lastKey == 3) {
                        infoPage--;
                        if (infoPage < 0) {
                            infoPage = infoPageLimit - 1;
                        }
                    }

                    // Key 19 restores iconMenu, releases sheet 9 if this screen loaded it, and
                    // returns to the screen number held in lastMode.
                    if (lastKey == 19) {
                        if (GameCanvasBase.lastMode == 6) {
                            requestSheet(9, 2, 0, 1);
                        }
                        iconMenu = savedIconMenu;
                        GameCanvasBase.redrawFlags = -1;
                        finished = true;
                        switchMode(GameCanvasBase.lastMode, 0);
                        break;
                    }
                    GameCanvasBase.redrawFlags = -1;
                }
                // The text id depends on where the screen was entered from: 258 plus the page when
                // lastMode is 6, and 998 plus the page otherwise.
                if (GameCanvasBase.lastMode == 6) {
                    showTextString(Platform.getText(258 + infoPage),
                            Platform.screenWidth >> 1,
                            90,
                            146,
                            Platform.screenHeight,
                            1);
                } else {
                    showTextString(Platform.getText(998 + infoPage),
                            Platform.screenWidth >> 1,
                            90,
                            146,
                            Platform.screenHeight,
                            1);
                }
                // While leftFlashTime or rightFlashTime is running, the full scene is redrawn on every
                // frame.
                if (leftFlashTime > 0 || rightFlashTime > 0) {
                    GameCanvasBase.redrawFlags = -1;
                }
                if (GameCanvasBase.redrawFlags != -1 && !Platform.wasInterrupted) {
                    break;
                }
                Platform.graphics.setColor(0);
                Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                // Only the first two values of outfitTable row 0 are passed, together with the
                // fixed limits 300 and 250.
                GameScreens.drawStatusBars(0,
                        outfitTable[0][0],
                        0,
                        300,
                        outfitTable[0][1],
                        0,
                        250);
                sheets[9].drawFrame(Platform.graphics, 6, Platform.screenWidth >> 1, 0, 0, 0, 0);
                sheets[9].drawFrame(Platform.graphics, 7, Platform.screenWidth >> 1, 0, 0, 0, 0);
                Platform.graphics.setColor(6575716);
                Platform.graphics.fillRect(37, 18, 23, 8);
                Platform.graphics.fillRect(117, 18, 26, 8);

                // Two values are drawn at fixed x positions, 198 pixels above the bottom edge.
                drawValue(102,
                        129,
                        Platform.screenHeight - 198,
                        3);
                drawValue(300,
                        47,
                        Platform.screenHeight - 198,
                        3);
                sheets[9].drawFrame(Platform.graphics, 137, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
                drawLevel(Platform.screenHeight - 23 - 1);
                GameScreens.drawTileRow(Platform.screenHeight - 23 - 32);
                // The page marker is drawn at the per-page position from MenuLayout.positions, so
                // that table needs at least infoPageLimit (7) rows.
                sheets[9].drawFrame(Platform.graphics, 170, MenuLayout.positions[infoPage][0], MenuLayout.positions[infoPage][1], 0, 0, 0);
                drawTextLine();
                // Frame 41 is drawn at both side edges, with the right copy passing 1 where the
                // left one passes 0.
                sheets[9].drawFrame(Platform.graphics, 41, Platform.screenWidth - 8, Platform.screenHeight >> 1, 1, 0, 0);
                sheets[9].drawFrame(Platform.graphics, 41, 8, Platform.screenHeight >> 1, 0, 0, 0);
                drawSoftKeys();
                break;
            }
            case 8: {
                // Twenty-two pages: unlike screen 7, infoPageLimit is inclusive here, so indexes run
                // from 0 to 21 and the counter shows index + 1 over 22.
                if (stage == 0) {
                    infoPage = 0;
                    infoPageLimit = 21;
                    setSoftKeyTexts(-1, 2);
                    stage++;
                }
                // Stage 1 means the page text must be laid out again. A page change sets stage
                // back to 1 after this check, so the new text is laid out on the next frame.
                if (stage == 1) {
                    showTextId(205 + infoPage,
                            Platform.screenWidth >> 1,
                            Platform.screenHeight >> 1,
                            Platform.screenWidth - 10,
                            Platform.screenHeight,
                            1);
                    stage++;
                }
                if (Platform.isPressed(12) || Platform.isPressed(4)) {
                    infoPage++;
                    // Wraps at values greater than infoPageLimit: index 21 plus next becomes 22, which
                    // is greater than 21, so it goes to 0.
                    if (infoPage > infoPageLimit) {
                        infoPage = 0;
                    }
                    stage = 1;
                } else {
                    if (Platform.isPressed(10) || Platform.isPressed(3)) {
                        infoPage--;
                        if (infoPage < 0) {
                            infoPage = infoPageLimit;
                        }
                        stage = 1;
                    }
                }

                if (Platform.isPressed(19)) {
                    switchMode(6, 0);
                }
                Platform.graphics.setColor(15587993);
                Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                sheets[9].drawFrame(Platform.graphics, 41, 8, Platform.screenHeight / 2, 0, 0, 0);
                sheets[9].drawFrame(Platform.graphics, 41, Platform.screenWidth - 8, Platform.screenHeight / 2, 1, 0, 0);

                drawTextLine();
                drawText(0,
                        new StringBuffer().append(" ").append(infoPage + 1).append("/")
                                .append(infoPageLimit + 1).toString(),
                        Platform.screenWidth >> 1,
                        210,
                        3);
                // Pages 0 and 1 each add font module 69 at their own fixed position.
                if (infoPage == 0) {
                    GameCanvasBase.font.setPalette(0);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 11, 124, 0);
                }
                if (infoPage == 1) {
                    GameCanvasBase.font.setPalette(0);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 6, 55, 0);
                }
                setSoftKeySprites(-1, 8);
                drawSoftKeys();
                break;
            }
            case 9:
                updateNewGameSetup();
                break;
            case 10:
                updateShop();
                break;
            // High-score table with heading and column labels; key 19 returns to main menu 6.
            case 11: {
                if (stage == 0) {
                    setSoftKeyTexts(-1, 2);
                    stage++;
                }
                if (Platform.isPressed(19)) {
                    switchMode(6, 0);
                }
                Platform.graphics.setColor(5259296);
                Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                drawText(1, Platform.getText(41), Platform.screenWidth >> 1, 45, 3);
                drawText(1, Platform.getText(203), 15, 80, 6);
                drawText(1, Platform.getText(266), 70, 80, 6);
                drawText(1, Platform.getText(204), 165, 80, 10);
                // Rows stop at the first null or empty name, with at most 5 rows. Row i is drawn
                // at y = 85 + (i + 1) * 15, so the rows sit at 100, 115, 130, 145 and 160.
                for (int row = 0; row < 5 && highScoreNames[row] != null && highScoreNames[row]
                        .length() >= 1; row++) {
                    drawText(1,
                            new StringBuffer().append(row + 1).append(". ").append(highScoreNames[row])
                                    .toString(),
                            15,
                            85 + (row + 1) * 15,
                            6);
                    // The middle column shows text 268 plus the stored rank byte.
                    drawText(1,
                            Platform.getText(268 + highScoreTitles[row]),
                            70,
                            85 + (row + 1) * 15,
                            6);
                    drawText(1,
                            new StringBuffer().append("").append(highScores[row]).toString(),
                            165,
                            85 + (row + 1) * 15,
                            10);
                }
                drawSoftKeys();
                break;
            }
            case 12:
                // Game loading over stages 0 to 4. An exception before the increment leaves stage
                // unchanged, so the same step runs again on the next frame.
                try {
                    if (stage == 0) {
                        messageTextId = -1;
                        stopMusic(0);
                        releaseAllSheets();
                        Point.reset(0);
                        resetTimers();
                        applySheetRequests();
                    } else if (stage == 1) {
                        // saveValid guards the save: the record is stored only on the first pass
                        // through stage 1 after the flag was false.
                        if (!saveValid) {
                            saveValid = true;
                            GameScreens.storeSaveRecord();
                        }
                        loadTextPart(2);
                        pickLoadingText();
                    } else if (stage == 2) {
                        loadScene(0, false);
                        GameScreens.runResourceStep(1);
                        applySheetRequests();
                    } else if (stage == 3) {
                        GameScreens.runResourceStep(4);
                        GameScreens.runResourceStep(5);
                        setState(0, 0);
                    } else if (stage == 4) {
                        GameScreens.runResourceStep(3);
                    }
                    drawProgress(stage * 100 / 4, 205);
                    // After stage 4 the loader waits for any key, then sets messageFirstLine to -1,
                    // switches to screen 14 and enters state 0.
                    if (++stage > 4 && pollKey() >= 0) {
                        messageFirstLine = -1;
                        switchMode(14, 0);
                        enterPhase(0);
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 13:
                loadLevel();
                break;
            case 14:
                runGame();
                break;
            case 18:
                runTrailEnding();
                break;
            case 19:
                runRewardScreen();
                break;
            case 20:
                updateHuntStage();
                break;
            case 22:
                if (stage == 0) {
                    // A roll below 75 gives a gain of 5 to 10 into roundStats[12] and 20 to 40 into
                    // roundStats[13]. Any other roll gives a loss of 10 to 20 in roundStats[13] and
                    // nothing in roundStats[12].
                    int roll = Platform.random(0, 100);
                    roundStats[12] = 0;
                    roundStats[13] = 0;
                    if (roll < 75) {
                        roundStats[12] = Platform.random(5, 10);
                        roundStats[13] = Platform.random(20, 40);
                    } else {
                        roundStats[13] = -Platform.random(10, 20);
                    }
                    // Message 1016 reports a loss and 1015 a gain, matching the sign of
                    // roundStats[13].
                    showTextId(roundStats[13] < 0 ? 1016 : 1015,
                            Platform.screenWidth >> 1,
                            Platform.screenHeight >> 1,
                            126,
                            Platform.screenHeight,
                            0);
                    // Sprite 22 is centred horizontally, 40 pixels above the bottom edge, before
                    // the event text is shown.
                    Point point = sprites[22];
                    int centreX = Platform.screenWidth >> 1;
                    int y = Platform.screenHeight - 40;
                    point.x = centreX;
                    point.y = y;
                    stage++;
                    break;
                }
                if (stage == 1) {
                    // When the Platform.wasInterrupted condition holds, the game scene behind is
                    // repainted with bit 1 of redrawFlags set and dirty true.
                    if (Platform.wasInterrupted) {
                        Platform.graphics.setColor(8404992);
                        Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                        GameCanvasBase.redrawFlags |= 1;
                        dirty = true;
                        GameScreen.render();
                    }
                    drawTextLine();
                    updateAndDraw(sprites[22]);
                    sheets[9].drawFrame(Platform.graphics, 21, 0, Platform.screenHeight, 0, 0, 0);
                    if (!Platform.isPressed(5) && !Platform.isPressed(11) && !Platform.isPressed(18)) {
                        break;
                    }
                    // The result is applied only on confirm. levelGrid[6][0] is clamped at 0, so a
                    // value of 15 with a loss of 18 becomes -3 and then 0.
                    stats[12] += roundStats[12];
                    levelGrid[6][0] += roundStats[13];
                    if (levelGrid[6][0] < 0) {
                        levelGrid[6][0] = 0;
                    }
                    stats[5] = 2;
                    exitMinigame();
                }
                break;
            case 23:
                updateBalanceStage();
                break;
            case 24:
                runStage();
                break;
            case 25: {
                // Two-level picker: category menu 22 first (stage 1), then a list built from
                // actionTable rows 48 or 49 (stage 2).
                if (stage == 0) {
                    releaseAllSheets();
                    requestSheet(9, 1, 0, 1);
                    requestSheet(63, 1, 0, 1);
                    requestSheet(1, 1, 0, 1);
                    applySheetRequests();
                    GameScreens.runResourceStep(6);
                    loadTextPart(1);
                    openMenu(22,
                            Platform.screenWidth >> 1,
                            (Platform.screenHeight >> 1) + 33);
                    menuInfo[currentMenu][1] = 0;
                    GameCanvasBase.redrawFlags = -1;
                    GameCanvasBase.targetScreen = -1;
                    stage++;
                }
                setSoftKeySprites(7, 8);
                // The backdrop and menu are repainted only on a repaint request; any confirm at
                // the end of the frame asks for one.
                if (GameCanvasBase.redrawFlags == -1 || Platform.wasInterrupted) {
                    sheets[1].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
                    sheets[1].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);
                    sheets[63].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 124, 0, 0, 0);
                    drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                    GameScreens.drawScrollingMenu(0, 0, 1);
                    drawSoftKeys();
                }
                if (handleMenuInput(currentMenu)) {
                    GameCanvasBase.redrawFlags = -1;
                }
                byte choice = -1;
                if (!Platform.isPressed(5) && !Platform.isPressed(11) && !Platform.isPressed(18)) {
                    // Key 19 at the category level goes back to main menu 6. At the list level it
                    // returns to menu 22 and sets its mask field to -1, which sets every bit.
                    if (stage == 1 && Platform.isPressed(19)) {
                        switchMode(6, 0);
                        break;
                    }
                    if (stage == 2 && Platform.isPressed(19)) {
                        stage--;
                        openMenu(22,
                                Platform.screenWidth >> 1,
                                (Platform.screenHeight >> 1) + 33);
                        menuInfo[currentMenu][2] = -1;
                    }
                    break;
                }
                if (stage == 1) {
                    // Each category sets the target screen and reads its unlocked count from
                    // unlockedCounts: 59 or 60 use byte 0 and screen 20, 61 uses byte 1 and screen 23,
                    // and 62 uses byte 2 and screen 24.
                    switch (actionTable[currentMenu][menuInfo[currentMenu][1]]) {
                        case 59:
                        case 60:
                            GameCanvasBase.targetScreen = 20;
                            choice = unlockedCounts[0];
                            break;
                        case 61:
                            GameCanvasBase.targetScreen = 23;
                            choice = unlockedCounts[1];
                            break;
                        case 62:
                            GameCanvasBase.targetScreen = 24;
                            choice = unlockedCounts[2];
                            break;
                        default:
                            break;
                    }
                    // Action 2 builds no list. Otherwise the item count is 7 in menu 49 for action
                    // 60, 9 for 59, 5 for 61 and 9 for 62, and actionTable[48].length - 1 when no
                    // category matched.
                    if (actionTable[currentMenu][menuInfo[currentMenu][1]] != 2) {
                        int useSecondList = 0;
                        menuInfo[48][1] = 0;
                        menuInfo[48][2] = 0;
                        menuInfo[49][1] = 0;
                        menuInfo[49][2] = 0;
                        int listSize = actionTable[48].length - 1;
                        if (GameCanvasBase.targetScreen == 20) {
                            if (actionTable[currentMenu][menuInfo[currentMenu][1]] == 60) {
                                listSize = 7;
                                useSecondList = 1;
                            } else {
                                listSize = 9;
                            }
                        } else if (GameCanvasBase.targetScreen == 23) {
                            listSize = 5;
                        } else if (GameCanvasBase.targetScreen == 24) {
                            listSize = 9;
                        }
                        int listMenu = useSecondList != 0 ? 49 : 48;
                        // Every generated item gets its mask bit, but only the first choice items
                        // get action codes 67 and up; the rest get 50. For example, choice 3 with
                        // 5 items gives 67, 68, 69, 50, 50.
                        for (byte k = 0; k <= listSize - 1; k = (byte) (k + 1)) {
                            menuInfo[listMenu][2] |= 1 << k;
                            if (k <= choice - 1) {
                                actionTable[listMenu][k] = (byte) (k + 67);
                            } else {
                                actionTable[listMenu][k] = 50;
                            }
                        }
                        openMenu((useSecondList != 0 ? 49 : 48),
                                Platform.screenWidth >> 1,
                                (Platform.screenHeight >> 1) + 33);
                        stage++;
                    }
                } else {
                    // Picking an item with action 50 does nothing. Otherwise the saved screen
                    // opens, and difficulty is the list index for menu 48 or 9 plus the index for
                    // menu 49.
                    if (actionTable[currentMenu][menuInfo[currentMenu][1]] == 50) {
                        break;
                    }
                    switchMode(GameCanvasBase.targetScreen, 0);
                    if (currentMenu == 48) {
                        difficulty = menuInfo[currentMenu][1];
                    } else {
                        difficulty = 9 + menuInfo[currentMenu][1];
                    }
                }
                GameCanvasBase.redrawFlags = -1;
                break;
            }
            case 26:
                updateDialog();
                break;
            case 27:
                updateDialog();
                break;
            case 29:
                // The online question runs only while the overlay is off, so it stops drawing and
                // reading keys once "yes" starts overlay state 1.
                if (overlayState == -1) {
                    if (stage == 0) {
                        requestSheet(9, 1, 0, 1);
                        applySheetRequests();
                        initIcon(sprites[3], 9, 7, 0, Platform.screenHeight);
                        initIcon(sprites[4], 9, 8, Platform.screenWidth - 23, Platform.screenHeight);
                        setSoftKeySprites(7, -1);
                        openMenu(50, Platform.screenWidth >> 1, 163);
                        menuInfo[currentMenu][1] = 1;
                        GameCanvasBase.redrawFlags = -1;
                        stage++;
                    }
                    sheets[1].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
                    sheets[1].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);
                    sheets[63].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 124, 0, 0, 0);
                    String text = Platform.getText(17);
                    // Text 17 is wrapped to a width of 110 with the font's layout, and the
                    // resulting line widths are passed straight to drawText.
                    short[] widths = GameCanvasBase.font.wrapText(text, 110);
                    messageLines = null;
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawText(Platform.graphics, text, widths, Platform.screenWidth >> 1, 109, 0, -1, 3, -1);
                    drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);

                    GameScreens.drawScrollingMenu(0, 0, 1);
                    drawSoftKeys();
                    handleMenuInput(currentMenu);
                    if (Platform.isPressed(5) || Platform.isPressed(11) || Platform.isPressed(18)) {
                        // "Yes" (6) sets onlineEnabled, sets bit 0x10 of menu 0's mask and opens the
                        // online overlay. "No" (7) clears both and moves on to the sound question
                        // 3.
                        switch (actionTable[currentMenu][menuInfo[currentMenu][1]]) {
                            case 6:
                                onlineEnabled = true;
                                menuInfo[0][2] |= 0x10;
                                setScreen(1);
                                break;
                            case 7:
                                onlineEnabled = false;
                                menuInfo[0][2] &= 0xffffffef;
                                switchMode(3, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    GameCanvasBase.redrawFlags = 0;
                }
                break;
            default:
                break;
        }

        // The online overlay runs after the screen code on every frame, so its key reads see the
        // same key state the screen just used.
        switch (overlayState) {
            case -1:
                // With the overlay off, main-menu sub-page 5 sends the player back to screen 6
                // unless the current mode is 9.
                if (screenPhase == 5 && mode != 9) {
                    switchMode(6, 0);
                }
                break;
            case 1:
                if (onlineClient == null) {
                    onlineClient = new PlayerName(GloftOTGR.midlet);
                }
                break;
            // Left keys (3, 10) and right keys (4, 12) move the choice between 0 and 1 without
            // wrapping. Confirm on 0 creates the task if needed and goes to state 3 if it is done,
            // or to state 20 to start a request; key 19 releases the task and closes the overlay.
            case 2:
                if (Platform.isPressed(3) || Platform.isPressed(10)) {
                    if (overlayChoice > 0) {
                        overlayChoice--;
                    }
                    break;
                }
                if (Platform.isPressed(4) || Platform.isPressed(12)) {
                    if (overlayChoice < 1) {
                        overlayChoice++;
                    }
                    break;
                }
                if (Platform.isPressed(5) || Platform.isPressed(11)) {
                    switch (overlayChoice) {
                        case 0:
                            if (onlineClient == null) {
                                onlineClient = new PlayerName(GloftOTGR.midlet);
                            }
                            if (onlineClient.isDone()) {
                                setScreen(3);
                                break;
                            }
                            setScreen(20);
                            break;
                        case 1:
                            overlayState = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (Platform.isPressed(19)) {
                    if (onlineClient != null) {
                        onlineClient.release();
                    }
                    overlayState = -1;
                }
                break;
            case 3:
                // Keys 1 or 8 and 2 or 14 move the selection, clamped to 0..menuCount-1. Choice 0
                // opens online menu 21 and choice 1 opens menu 24, both with 3 as the second
                // argument; choice 2 opens the rank list 32 and choice 3 closes the overlay.
                if (Platform.isPressed(1) || Platform.isPressed(8)) {
                    if (overlaySelection > 0) {
                        overlaySelection--;
                    }
                    break;
                }
                if (Platform.isPressed(2) || Platform.isPressed(14)) {
                    if (overlaySelection < menuCount - 1) {
                        overlaySelection++;
                    }
                    break;
                }
                if (Platform.isPressed(5) || Platform.isPressed(11)) {
                    switch (overlaySelection) {
                        case 0:
                            openOptionScreen(21, 3);
                            break;

                        case 1:
                            openOptionScreen(24, 3);
                            break;

                        case 2:
                            setScreen(32);
                            break;

                        case 3:
                            overlayState = -1;
                            break;

                        default:
                            break;
                    }
                    overlaySelection = 0;
                }
                break;
            case 4:
                updateOnlineStart();
                break;
            case 20:
                switch (requestStep) {
                    // Step 0 starts the request and moves on at once, so waiting only happens in
                    // step 1.
                    case 0:
                        new StringBuffer().append("Xplayer is ").append(onlineClient);
                        onlineClient.begin(null);
                        setSubState(1);
                        break;
                    case 1:
                        // Key 19 cancels. From screen 29 it returns to the sound question;
                        // elsewhere it releases the task and clears its text and hint. The task is
                        // still ticked once more on this frame.
                        if (Platform.isPressed(19)) {
                            if (mode == 29) {
                                setScreen(-1);
                                switchMode(3, 0);
                            } else {
                                onlineClient.release();
                                onlineClient.setText("");
                                onlineClient.setHint("");
                                setScreen(-1);
                            }
                        }
                        onlineClient.tick();
                        // A result other than -1 ends the wait: the task is confirmed and the
                        // result is routed in step 2 on the next frame.
                        if ((taskResult = onlineClient.getResult()) != -1) {
                            onlineClient.confirm();
                            setSubState(2);
                        }
                        break;
                    case 2:
                        // Result -2 goes to state 40 and 0 to the accept step. Results 2, 3 and 25
                        // clear the task text and go to state 30. Result 5 keeps the text and goes
                        // to 31. Any other result goes to the error state 41.
                        switch (taskResult) {
                            case -2:
                                setScreen(40);
                                break;

                            case 0:
                                setSubState(3);
                                break;

                            case 2:
                            case 3:
                            case 25:
                                onlineClient.setText("");
                                onlineClient.setHint("");
                                setScreen(30);
                                keyPressed = -1;
                                break;

                            case 5:
                                suggestedName = onlineClient.getText();
                                // Longer text is cut to seven characters, so "ABCDEFGHI" becomes
                                // "ABCDEFG".
                                if (suggestedName.length() > 7) {
                                    suggestedName = suggestedName.substring(0, 7);
                                }
                                onlineClient.setText("");
                                setScreen(31);
                                keyPressed = 0;
                                break;

                            default:
                                setScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        // On accept, screen 29 closes the overlay and opens the sound question;
                        // elsewhere scoreCategory is reset and online menu 22 is shown.
                        if (Platform.isPressed(5) || Platform.isPressed(11)) {
                            if (mode == 29) {
                                setScreen(-1);
                                switchMode(3, 0);
                            } else {
                                scoreCategory = 0;
                                openOptionScreen(22, -1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                updateScoreSubmit();
                break;
            case 22:
                updateBestScoresFetch();
                break;
            case 24:
                updateCategoryBrowse();
                break;
            case 25:
                updateAroundBrowse();
                break;
            case 26:
                updateRankFetch();
                break;
            case 27:
                updateInfoScreen();
                break;
            case 32:
                // Keys 1 and 2 move the highlight within 0..recordCount-1 without wrapping, and
                // confirm opens overlay state 26; key 19 goes back to the online menu 3.
                if (Platform.isPressed(1)) {
                    if (highlightOffset > 0) {
                        highlightOffset--;
                    }
                    break;
                }
                if (Platform.isPressed(2)) {
                    if (highlightOffset < recordCount - 1) {
                        highlightOffset++;
                    }
                    break;
                }
                if (Platform.isPressed(5) || Platform.isPressed(11)) {
                    setScreen(26);
                    break;
                }
                if (Platform.isPressed(19)) {
                    setScreen(3);
                    break;
                }
                break;
            case 40:
                handleExitInput();
                break;
            case 41:
                // In the error state, any confirm key closes the overlay; isDone is called on the
                // task only for its effect.
                if (Platform.isPressed(5) || Platform.isPressed(11) || Platform.isPressed(18)) {
                    onlineClient.isDone();
                    overlayState = -1;
                }
                break;
            default:
                break;
        }
        // The overlay is drawn after all screen drawing so it sits on top. delayTimer counts down
        // afterwards, so a page that sets it during this frame also sees it reduced by one on this
        // frame.
        drawOverlay(Platform.graphics);
        if (delayTimer > 0) {
            delayTimer--;
        }
    }


   /**
    * Stores the previous mode in lastMode before overwriting it, so updateDialog can tell
    * which mode opened the dialog. Mode 4 also runs stage setup, and any exception from that setup
    * is swallowed so the mode switch still completes.
    */
   static void switchMode(int newMode, int newStage) {
      lastMode = mode;
      mode = newMode;
      stage = newStage;
      delayTimer = 0;

      try {
         if (newMode == 4) {
            GameScreens.runResourceStep(0);
         }
      } catch (Exception e) {
      }

   }


   static void enterPhase(int newPhase) {
      changeState(newPhase, 0);
   }


   /**
    * Does nothing when newPhase equals the current phase, so calling it every frame is harmless.
    * Otherwise it records the old phase, resets phaseStep so the new phase's setup block runs on
    * its next frame, and clears the headline. The option argument is not read.
    */
   static void changeState(int newPhase, int option) {
      if (screenPhase != newPhase) {
         if (newPhase == 1 || newPhase == 17) {
            dirty = true;
         }

         previousPhase = screenPhase;
         screenPhase = newPhase;
         phaseStep = 0;
         if (newPhase == 16 && mode == 14) {
            isInvincible = true;
         }

         finished = true;
         headlineTextId = -1;
      }
   }


   // Fills a vertical gradient from cTop to cBot using d horizontal bands.
   public static void fillGradient(Graphics g, int x, int y, int w, int h, int d, int cTop, int cBot) {
      // With d of 0 or 1 nothing is drawn at all.
      if (d > 1) {
         // The h % d rows left over are filled with cBot after the loop. For example, h=100 and
         // d=3 gives bands of 33 rows at y, y+33 and y+66, plus one row of cBot at y+99.
         int dh = h / d;
         int wh = h % d;
         int rd = (cBot >> 16 & 255) - (cTop >> 16 & 255);
         int gd = (cBot >> 8 & 255) - (cTop >> 8 & 255);
         int bd = (cBot & 255) - (cTop & 255);
         // Steps are truncated toward zero, so rs*i never passes rd for any i < d and each channel
         // stays within 0..255. For example, a red change from 0 to 255 with d=3 gives band reds
         // 0, 85 and 170, and the last row gets 255 from cBot.
         int rs = rd / d;
         int gs = gd / d;
         int bs = bd / d;

         for(int i = 0; i < d; ++i) {
            g.setColor(((cTop >> 16 & 255) + rs * i << 16) | (((cTop >> 8 & 255) + gs * i) << 8) | ((cTop & 255) + bs * i));
            g.fillRect(x, y + i * dh, w, dh);
         }

         g.setColor(cBot);
         g.fillRect(x, y + d * dh, w, wh);
      }

   }


   public static int pollKey() {
      int key;
      // Returns -1 both when no key is pending and for key codes 20 to 23, so callers treat those
      // codes as no input.
      return (key = Platform.readKey()) != 0 && key != -1 && key != 21 && key != 20 && key != 23 && key != 22 ? key : -1;
   }


   private static void updateDialog() {
      // Shows the dialog text only on the first call after switchMode, because stage becomes
      // nonzero afterwards.
      if (stage == 0) {
         Dialogs.show(Platform.getText(26), 0);
         ++stage;
      }

      int dialogCode = 0;
      // Pairs of raw codes map to the same dialog code, and code 19 maps to 26. Since dialogCode
      // starts at 0, each |= acts as a plain assignment.
      switch(pollKey()) {
      case 1:
      case 8:
         dialogCode |= 21;
         break;
      case 2:
      case 14:
         dialogCode |= 22;
         break;
      case 3:
      case 10:
         dialogCode |= 23;
         break;
      case 4:
      case 12:
         dialogCode |= 24;
         break;
      case 5:
      case 11:
      case 18:
         dialogCode |= 25;
         break;
      case 19:
         dialogCode |= 26;
      }

      // The dialog closing always leaves for mode 6. If the dialog was opened from mode 18 while
      // onlineEnabled is set, it also enters stage 1 and phase 5 and fires event 22.
      if (Dialogs.handleInput(dialogCode)) {
         if (lastMode == 18 && onlineEnabled) {
            switchMode(6, 1);
            changeState(5, 0);
            openOptionScreen(22, -1);
         } else {
            switchMode(6, 0);
         }
      }

      Dialogs.draw(Platform.graphics);
   }


   /**
    * Stages 0 to 4 each do one loading step per frame, then stage 5 and above runs the phase
    * logic. Input is handled before drawing, so a phase change made this frame is first drawn on
    * the next frame.
    */
   private void updateNewGameSetup() {
      int editResult = 0;
      // Loading runs over several frames before the scene becomes interactive.
      if (stage == 0) {
         clearActors();
         stopMusic(0);
      } else if (stage == 1) {
         loadScene(1, false);
         pickLoadingText();
      } else if (stage == 2) {
         requestSheet(9, 1, 0, 1);
         requestSheet(96, 1, 0, 1);
         applySheetRequests();
      } else if (stage == 3) {
         initIcon(sprites[2], 9, 10, 0, 0);
      } else if (stage == 4) {
         changeState(0, 0);
         phaseStep = 0;
         redrawFlags = -1;
      }

      // The check happens before the increment, so the effect starts on the frame that runs stage
      // 4, and again whenever a full redraw is requested.
      if (stage == 4 || Platform.wasInterrupted) {
         playEffect(0, 0, 1, 15);
      }

      if (stage <= 4) {
         ++stage;
      }

      if (stage < 5) {
         // Uses the already advanced stage. The frame that ran stage 0 shows 0 percent, stage 1
         // shows 25, and so on up to 75 after stage 3. After stage 4 the stage is 5, so no bar is
         // drawn.
         drawProgress((stage - 1) * 100 / 4, 205);
      } else {
         // In the name-entry phases, phaseStep 2 means a text field is being edited. editResult
         // carries this frame's edit outcome into the phase code below, where 2 means the edit
         // ended and sends the phase back to browsing.
         if (phaseStep == 2 && (screenPhase == 4 || screenPhase == 6)) {
            editResult = handleTextInput(7);
            if (editResult != 0) {
               redrawFlags = -1;
            }
         }

         switch(screenPhase) {
         case 0:
            // One-time intro setup: runs and draws the actor list once, then records messageRows for
            // the first confirm press to copy into messageFirstLine.
            if (phaseStep == 0) {
               showTextString(Platform.getText(161), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setSoftKeyTexts(1, 2);
               if ((flags & 32) == 0) {
                  loadScript(5);
               }

               updateScripts();
               currentActor = firstActor;

               while(currentActor != -1) {
                  actors[currentActor].update();
                  actors[currentActor].draw();
                  currentActor = actors[currentActor].next;
               }

               messageFirstLine = 0;
               messageRows = messageLines[0] - 1;
               ++phaseStep;
            }

            // Confirm keys are 18, 5 and 11, and key 19 backs out. In this phase the first confirm
            // moves phaseStep from 1 to 2 and the second moves to phase 1.
            if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
               if (phaseStep == 1) {
                  messageFirstLine = messageRows;
                  ++phaseStep;
               } else if (phaseStep >= 2) {
                  changeState(1, 0);
               }
            } else if (Platform.isPressed(19)) {
               switchMode(6, 0);
               return;
            }
            break;
         case 1:
            if (phaseStep == 0) {
               showTextString(Platform.getText(163), Platform.screenWidth >> 1, 180, 170, 106, 0);
               if ((flags & 1) == 0) {
                  loadScript(0);
               }

               setSoftKeyTexts(5, -1);
               ++phaseStep;
            }

            if (Platform.isPressed(18)) {
               resetWaits();
            }

            // updateScripts returns false once the loaded script has finished, and that moves the
            // flow forward; key 18 skips the script's waits.
            if (!updateScripts()) {
               changeState(2, 0);
            }
            break;
         case 2:
            if (phaseStep == 0) {
               int h = sheets[9].frameHeight(57) + 2;
               configureMenu(43, Platform.screenWidth >> 1, 185, true, h, 3);
               dashCount = Platform.screenHeight - 185 + (h * shownItemCount >> 1);
               setSoftKeyTexts(1, 2);
               ++phaseStep;
            }

            // A changed selection sets phaseStep back to 1, so the block below refreshes the
            // headline to text 164 plus the choice index.
            if (handleMenuInput(currentMenu)) {
               phaseStep = 1;
            }

            if (phaseStep == 1) {
               headlineTextId = 164 + menuInfo[43][1];
               vars[1] = menuInfo[43][1];
               ++phaseStep;
            }

            if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
               changeState(3, 0);
               vars[1] = menuInfo[43][1];
               // Stores the chosen price; for example, choice 1 stores 350.
               stats[12] = startingMoney[vars[1]];
            } else if (Platform.isPressed(19)) {
               switchMode(6, 0);
               return;
            }
            break;
         case 3:
            if (phaseStep == 0) {
               currentMenu = -1;
               int raise = 0;
               // Raises the text by 4 pixels when glyph 99 is at most 70 pixels tall.
               if (sheets[9].frameHeight(99) <= 70) {
                  raise += 4;
               }

               showTextString(Platform.getText(162), Platform.screenWidth >> 1, 164 - raise, 170, 106, 0);
               if ((flags & 2) == 0) {
                  loadScript(1);
               }

               setSoftKeyTexts(5, -1);
               ++phaseStep;
            }

            // The menu is built only after script 1 finishes. currentMenu of -1 marks it as not
            // yet built, so configureMenu runs once and the default choice becomes 1.
            if (activeScript == 1 && !updateScripts()) {
               if (currentMenu == -1) {
                  int h = sheets[9].frameHeight(57) + 2;
                  configureMenu(50, Platform.screenWidth >> 1, 208, true, h, 3);
                  dashCount = Platform.screenHeight - 185 + (h * shownItemCount >> 1);
                  menuInfo[currentMenu][1] = 1;
               }

               handleMenuInput(currentMenu);
               setSoftKeyTexts(1, 2);
               if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
                  pickRandomWords();
                  // Choice 0 goes to name entry in phase 4. Choice 1 plays script 2 if its flag
                  // bit is clear, otherwise it goes straight to phase 10.
                  switch(menuInfo[currentMenu][1]) {
                  case 0:
                     changeState(4, 0);
                     break;
                  case 1:
                     if ((flags & 4) == 0) {
                        setSoftKeyTexts(5, -1);
                        loadScript(2);
                     } else {
                        changeState(10, 0);
                        flags = 0;
                     }
                  }
               } else if (Platform.isPressed(19)) {
                  changeState(1, 0);
                  flags = 0;
               }
            }

            if (Platform.isPressed(18)) {
               resetWaits();
            }

            // Script 2 started above runs on later frames through this check, which moves on to
            // phase 10 when the script ends.
            if (activeScript == 2 && !updateScripts()) {
               changeState(10, 0);
            }
            break;
         case 4:
            // Setup skips phaseStep 1 and starts directly in edit mode (2) on the name in slot 0.
            if (phaseStep == 0) {
               showTextString(Platform.getText(167), Platform.screenWidth >> 1, 160, 170, 40, 0);
               menuInfo[44][2] = 1;
               menuInfo[44][1] = 0;
               configureMenu(44, Platform.screenWidth >> 1, 191, true, sheets[9].frameHeight(57) + 2, 17);
               inputFlags |= 1;
               setText(names[menuInfo[44][1]], 7);
               phaseStep = 2;
            }

            if (phaseStep == 1) {
               setSoftKeyTexts(1, 2);
            } else if (phaseStep == 2) {
               // Softkey labels depend on whether text has been typed or a timer is still running.
               if (cursorIndex > 0 || cursorIndex == 0 && delayTimer > 0) {
                  setSoftKeyTexts(1, 9);
               } else {
                  setSoftKeyTexts(3, -1);
               }
            }

            if (phaseStep == 1 && editResult == 0) {
               if (Platform.isPressed(5) || Platform.isPressed(11)) {
                  setText(names[menuInfo[44][1]], 7);
                  phaseStep = 2;
               }

               if (Platform.isPressed(18)) {
                  changeState(5, 0);
               } else if (Platform.isPressed(19)) {
                  changeState(1, 0);
                  flags = 0;
               }
            } else if (phaseStep == 2) {
               // A confirm commits the typed text into the selected name slot only if it is
               // non-empty, so an empty entry keeps the old name.
               if ((Platform.isPressed(18) || Platform.isPressed(5)) && inputText.length() > 0) {
                  names[menuInfo[44][1]] = inputText;
               }

               if (editResult == 2) {
                  phaseStep = 1;
               }
            }
            break;
         case 5:
            if (phaseStep == 0) {
               showTextString(Platform.getText(168), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setSoftKeyTexts(4, -1);
               if ((flags & 2) == 0) {
                  loadScript(1);
               }

               ++phaseStep;
            }

            if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
               changeState(6, 0);
            }
            break;
         case 6:
            // Same name-entry flow as phase 4, but it starts on slot 1 with the menu placed
            // higher. It also exits through script 2 or phase 10 instead of phase 5.
            if (phaseStep == 0) {
               menuInfo[44][2] = -1;
               menuInfo[44][1] = 1;
               sheets[9].frameHeight(99);
               configureMenu(44, Platform.screenWidth >> 1, 140, true, sheets[9].frameHeight(57), 17);
               inputFlags |= 1;
               setText(names[menuInfo[44][1]], 7);
               phaseStep = 2;
            }

            if (phaseStep == 1) {
               setSoftKeyTexts(1, 2);
            } else if (phaseStep == 2) {
               if (cursorIndex > 0 || cursorIndex == 0 && delayTimer > 0) {
                  setSoftKeyTexts(1, 9);
               } else {
                  setSoftKeyTexts(3, -1);
               }
            }

            // Keys 1 and 2 leave edit mode back to browsing. They save the text only when it is
            // non-empty and cursorIndex is positive.
            if (phaseStep == 2 && (Platform.isPressed(1) || Platform.isPressed(2))) {
               if (inputText.length() > 0 && cursorIndex > 0) {
                  names[menuInfo[44][1]] = inputText;
               }

               phaseStep = 1;
            }

            if (phaseStep == 1 && editResult == 0) {
               handleMenuInput(currentMenu);
               if (!Platform.isPressed(5) && !Platform.isPressed(11)) {
                  if (Platform.isPressed(18)) {
                     if ((flags & 4) == 0) {
                        loadScript(2);
                        setSoftKeyTexts(5, -1);
                        currentMenu = -1;
                        // phaseStep 3 matches neither browse nor edit, and currentMenu -1 hides
                        // the name list, so only the script is active until it ends.
                        phaseStep = 3;
                     } else {
                        changeState(10, 0);
                     }
                  } else if (Platform.isPressed(19)) {
                     changeState(1, 0);
                     flags = 0;
                  }
               } else {
                  setText(names[menuInfo[44][1]], 7);
                  phaseStep = 2;
               }
            } else if (phaseStep == 2) {
               if ((Platform.isPressed(18) || Platform.isPressed(5)) && inputText.length() > 0) {
                  names[menuInfo[44][1]] = inputText;
               }

               if (editResult == 2) {
                  phaseStep = 1;
               }
            }

            if (Platform.isPressed(18)) {
               resetWaits();
            }

            if (activeScript == 2 && !updateScripts()) {
               changeState(10, 0);
            }
            break;
         case 7:
            if (phaseStep == 0) {
               showTextString(Platform.getText(199), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setSoftKeyTexts(-1, -1);
               ++phaseStep;
               elapsedMs = 0L;
            }

            // Frame time adds up across frames, so the move to phase 8 happens on the first frame
            // at or after 2000 ms, whatever the frame rate.
            elapsedMs += Platform.frameTime;
            if (elapsedMs >= 2000L) {
               changeState(8, 0);
               flags = 0;
            }
            break;
         case 8:
            if (phaseStep == 0) {
               int h = sheets[9].frameHeight(57) + 2;
               configureMenu(47, Platform.screenWidth >> 1, 185, true, h, 3);
               dashCount = Platform.screenHeight - 185 + (h * shownItemCount >> 1);
               setSoftKeyTexts(1, 2);
               ++phaseStep;
            }

            if (handleMenuInput(currentMenu)) {
               phaseStep = 1;
            }

            if (phaseStep == 1) {
               // Headline tracks the menu 47 choice, starting at text 200.
               headlineTextId = 200 + menuInfo[currentMenu][1];
               ++phaseStep;
            }

            if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
               // Passes the menu 47 choice plus 2 to sumMonthDays and stores the result in both
               // stats[10] and stats[11].
               stats[11] = sumMonthDays(menuInfo[47][1] + 2, 0);
               stats[10] = stats[11];
               this.startNewGame();
            } else if (Platform.isPressed(19)) {
               changeState(1, 0);
               flags = 0;
            }
            break;
         case 9:
            if (phaseStep == 0) {
               showTextString(Platform.getText(169), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setSoftKeyTexts(1, 2);
               ++phaseStep;
            }

            if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
               this.startNewGame();
            } else if (Platform.isPressed(19)) {
               changeState(7, 0);
            }
            break;
         case 10:
            if (phaseStep == 0) {
               if ((flags & 8) == 0) {
                  loadScript(3);
               }

               showTextString(Platform.getText(144), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setSoftKeyTexts(5, -1);
               ++phaseStep;
            }

            if (Platform.isPressed(18)) {
               resetWaits();
            }

            if (!updateScripts()) {
               changeState(11, 0);
               activeScript = -1;
            }
            break;
         case 11:
            // Menu 51 sits at x 88 rather than centred, and its default choice is 0.
            if (phaseStep == 0) {
               configureMenu(51, 88, 155, true, sheets[9].frameHeight(57) + 2, 17);
               menuInfo[currentMenu][1] = 0;
               setSoftKeyTexts(1, 2);
               ++phaseStep;
            }

            // Menu input is ignored while script 4 plays, so the choice cannot change after
            // confirming.
            if (activeScript != 4 && handleMenuInput(currentMenu)) {
               phaseStep = 1;
            }

            if (phaseStep == 1) {
               vars[15] = menuInfo[currentMenu][1];
               headlineTextId = 145 + menuInfo[currentMenu][1];
               ++phaseStep;
            }

            if (activeScript != 4) {
               if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
                  headlineTextId = -1;
                  foodCapTier = 0;
                  healthCapTier = 0;
                  stats[2] = 300;
                  stats[3] = 250;
                  vars[15] = menuInfo[currentMenu][1];
                  byte row = (byte)vars[15];
                  // For example, choice 0 gives an outfitCost of 280 * 100 = 28000 and outfitSupplies
                  // {240, 200}.
                  outfitCost = outfitTable[row][2] * 100;
                  outfitSupplies = new int[2];

                  for(int j = 0; j < 2; ++j) {
                     outfitSupplies[j] = outfitTable[row][j];
                  }

                  applyOutfitPurchase();
                  if ((flags & 16) == 0) {
                     loadScript(4);
                     setSoftKeyTexts(5, -1);
                  } else {
                     changeState(7, 0);
                  }
               } else if (Platform.isPressed(19)) {
                  changeState(1, 0);
                  flags = 0;
               }
            }

            if (Platform.isPressed(18)) {
               resetWaits();
            }

            if (activeScript == 4 && !updateScripts()) {
               changeState(7, 0);
            }
            break;
         default:
            break;
         }
      }

      // Nothing is drawn on a frame where the phase changed and its setup has not run yet.
      if (phaseStep == 0) {
         return;
      }

      // Drawing happens only when no action is pending or a full redraw is forced.
      if (redrawFlags == -1 || Platform.wasInterrupted) {
         currentActor = firstActor;

         while(currentActor != -1) {
            actors[currentActor].update();
            // The background is drawn after the first actor updates but before any actor draws, so
            // every actor appears on top of it.
            if (currentActor == firstActor) {
               Point.drawBackground(Platform.graphics, 0, 0, 0);
            }

            actors[currentActor].draw();
            currentActor = actors[currentActor].next;
         }

         drawText(1, Platform.getText(160), Platform.screenWidth >> 1, 10, 3);
         sheets[9].drawFrame(Platform.graphics, 99, Platform.screenWidth >> 1, Platform.screenHeight - sheets[9].frameHeight(99) + 45, 0, 0, 0);
         if (headlineTextId != -1) {
            int y = 2;
            String text = Platform.getText(headlineTextId);
            sheets[63].drawFrame(Platform.graphics, 6, Platform.screenWidth >> 1, y, 0, 0, 0);
            font.setPalette(1);
            // expandPlaceholders works on messageText, so the headline is swapped in, expanded,
            // read back, and the old message is restored.
            String oldMsg = messageText;
            messageText = text;
            GameScreens.expandPlaceholders();
            text = messageText;
            messageText = oldMsg;
            // Wraps the headline to 150 pixels and draws it centred at y 30.
            short[] widths = font.wrapText(text, 150);
            messageLines = null;
            font.drawText(Platform.graphics, text, widths, Platform.screenWidth >> 1, 30, 0, -1, 3, -1);
         }

         if (screenPhase == 0 || screenPhase == 1 || screenPhase == 4 || screenPhase == 5 || screenPhase == 7 || screenPhase == 9 || screenPhase == 3 || screenPhase == 10) {
            drawTextLine();
         }

         if (screenPhase != 2 && screenPhase != 8 && screenPhase != 3 && screenPhase != 11) {
            // Name-entry phases draw the name list, using glyph 97 for rows while editing and
            // glyph 57 otherwise. Phase 6 also moves sprites[2] to the list position.
            if (screenPhase == 4 || screenPhase == 6) {
               if (currentMenu != -1) {
                  if (phaseStep == 2) {
                     drawMenuItems(-1, 97, 0, menuX, menuY, 80);
                  } else {
                     drawMenuItems(-1, 57, 0, menuX, menuY, 80);
                  }

                  GameScreens.drawScrollingMenu(0, 0, 1);
                  if (phaseStep == 2) {
                     drawInputCursor(highlightX, GameCanvasBase.highlightY, 7);
                  }

                  if (screenPhase == 6) {
                     sprites[2].x = menuX;
                     sprites[2].y = GameCanvasBase.highlightY;
                     updateAndDraw(sprites[2]);
                  }
               }

               if (phaseStep == 1) {
                  drawText(1, Platform.getText(230), Platform.screenWidth >> 1, 216, 3);
               }
            }
         } else {
            if (currentMenu != -1) {
               drawMenuBox();
            }

            dashCount = 0;
            if (screenPhase != 2 && screenPhase != 8) {
               if (screenPhase == 11) {
                  // Shows the price column of the chosen difficulty; for example, choice 2 shows
                  // "$300".
                  drawText(1, "$" + outfitTable[menuInfo[currentMenu][1]][2], Platform.screenWidth >> 1, 214, 3);
               }
            } else {
               if (dashCount == 0) {
                  if (screenPhase == 2) {
                     // When the choice is nonzero, the price moves 12 pixels left to make room for
                     // the badge drawn at +12 below.
                     int shiftX = 0;
                     if (menuInfo[43][1] != 0) {
                        shiftX = -12;
                     }

                     drawText(1, "$" + startingMoney[menuInfo[43][1]], (Platform.screenWidth >> 1) + shiftX, 209, 3);
                  }

                  if (screenPhase == 8) {
                     byte secondDigit;
                     byte firstDigit;
                     // Maps choice 0 to digits 1 and 0, choice 1 to 2 and 2, and choice 2 to 0 and
                     // 1. Each digit is drawn as a stack of three glyphs in two columns, each one
                     // glyph-80 width wide and centred on the screen.
                     if (menuInfo[47][1] == 0) {
                        secondDigit = 0;
                        firstDigit = 1;
                     } else if (menuInfo[47][1] == 1) {
                        secondDigit = 2;
                        firstDigit = 2;
                     } else {
                        secondDigit = 1;
                        firstDigit = 0;
                     }

                     int offsetX = -(sheets[9].frameWidth(80) >> 1);
                     sheets[9].drawFrame(Platform.graphics, 80 + firstDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sheets[9].drawFrame(Platform.graphics, 86, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sheets[9].drawFrame(Platform.graphics, 83 + firstDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     offsetX += sheets[9].frameWidth(80);
                     sheets[9].drawFrame(Platform.graphics, 80 + secondDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sheets[9].drawFrame(Platform.graphics, 89, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sheets[9].drawFrame(Platform.graphics, 83 + secondDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                  }
               }

               // The badge is a stack of glyphs 80 and 83 with 88 for choice 1 and 87 for choice
               // 2; choice 0 shows no badge.
               if (screenPhase == 2 && menuInfo[43][1] != 0) {
                  sheets[9].drawFrame(Platform.graphics, 80, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
                  if (menuInfo[43][1] == 1) {
                     sheets[9].drawFrame(Platform.graphics, 88, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
                  } else {
                     sheets[9].drawFrame(Platform.graphics, 87, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
                  }

                  sheets[9].drawFrame(Platform.graphics, 83, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
               }
            }
         }

         if (screenPhase == 8) {
            // Draws the frame of sheet 96 that matches the menu 47 choice.
            sheets[96].drawFrame(Platform.graphics, 0 + menuInfo[47][1], Platform.screenWidth >> 1, 100, 0, 0, 0);
         }

         // Softkey labels are drawn last so they appear above everything else.
         drawSoftKeys();
      }

   }


  /**
   * Resets the run's stats only when freshGame is set, then always leaves for screen 12.
   */
  private void startNewGame() {
    // Clearing freshGame at the end makes this reset happen once per new game.
    if (freshGame) {
      vars[1] = Platform.random(0, 3);
      stats[12] = startingMoney[vars[1]];
      foodCapTier = 0;
      healthCapTier = 0;
      stats[2] = 300;
      stats[3] = 250;
      int index = Platform.random(0, 3);
      // One random difficulty row supplies both outfitCost (third column times 100) and the two
      // outfitSupplies values.
      outfitCost = outfitTable[index][2] * 100;
      outfitSupplies = new int[2];
      for (int i = 0; i < 2; i++) {
        outfitSupplies[i] = outfitTable[index][i];
      }
      applyOutfitPurchase();
      pickRandomWords();
      stats[11] = sumMonthDays(Platform.random(2, 5), 0);
      stats[10] = stats[11];
      freshGame = false;
    }
    stopMusic(0);
    releaseSlot(0);
    requestSheet(9, 2, 0, 1);
    requestSheet(92, 2, 0, 1);
    switchMode(12, 0);
  }


  /**
   * The text must fit in the 16-byte buffer; the cursor lands on the last character or is clamped
   * to length - 1.
   */
  static void setText(String text, int length) {
    inputText = text;
    System.arraycopy(text.getBytes(), 0, textBuffer, 0, inputText.length());
    cursorIndex = inputText.length();
    if (cursorIndex >= length) {
      cursorIndex = length - 1;
    }
    for (int i = inputText.length(); i < textBuffer.length; i++) {
      textBuffer[i] = 0;
    }
    // Makes the first handleTextInput call return 0 without reading a key.
    delayTimer = -1;
  }


  // Keys 8..15 cycle through letters like a phone keypad, key 16 enters a space.
  // Returns 1 when a character changed, 2 on confirm and 3 on delete.
  static int handleTextInput(int maxLen) {
    int result = 0;
    if (delayTimer == -1) {
      delayTimer = 0;
      result = 0;
      return result;
    }
    // Once the letter timeout has reached 1, the cursor moves past the committed letter and clears
    // the next slot.
    if (delayTimer == 1) {
      if (cursorIndex < maxLen - 1) {
        cursorIndex++;
        textBuffer[cursorIndex] = 0;
      }
    }
    lastKey = pollKey();
    if ((lastKey >= 8 && lastKey <= 15) || lastKey == 16) {
      int baseChar = 65;
      int charRange = 0;
      if (lastKey != 16) {
        // Walks the eight letter groups, three letters each except groups 5 and 7 with four; key
        // 13 stops at i = 5, giving baseChar 80 ('P') and range 4.
        for (int i = 0; i < 8; i++) {
          charRange = 3;
          if (i == 5 || i == 7) {
            charRange = 4;
          }
          if (lastKey == i + 8) {
            break;
          }
          baseChar += charRange;
        }
      } else {
        // A space is refused as the first character.
        if (cursorIndex == 0) {
          result = 0;
          return result;
        }
        baseChar = 32;
        charRange = 1;
      }
      if (cursorIndex == -1) {
        cursorIndex = 0;
      }
      // Pressing the same key again cycles within its group: 'S' (83) becomes 84, which wraps back
      // to 'P'.
      if (textBuffer[cursorIndex] >= baseChar && textBuffer[cursorIndex] < baseChar + charRange) {
        textBuffer[cursorIndex]++;
        if (textBuffer[cursorIndex] >= baseChar + charRange) {
          textBuffer[cursorIndex] = (byte) baseChar;
        }
      } else {
        // A different key moves to the next slot unless the current one is empty or the maximum
        // length is reached, where it overwrites.
        if (textBuffer[cursorIndex] != 0 && cursorIndex < maxLen - 1) {
          cursorIndex++;
        }
        textBuffer[cursorIndex] = (byte) baseChar;
      }
      delayTimer = 30;
      result = 1;
    } else if (lastKey == 18 || lastKey == 5) {
      result = 2;
    } else if (lastKey == 19 || lastKey == 3) {
      // Deleting on an empty slot steps back first, so the previous character is the one cleared.
      if (textBuffer[cursorIndex] == 0) {
        if (cursorIndex > 0) {
          cursorIndex--;
        }
      }
      textBuffer[cursorIndex] = 0;
      delayTimer = 0;
      result = 3;
    }
    if (result != 0) {
      if (result == 2) {
        // On confirm, trailing empty slots and spaces are trimmed; a fully blank entry leaves
        // cursorIndex at -1 and inputText empty.
        while (cursorIndex >= 0 && (textBuffer[cursorIndex] == 0 || textBuffer[cursorIndex] == 32)) {
          cursorIndex--;
        }
      }
      inputText = new String(textBuffer);
      inputText = inputText.substring(0, cursorIndex + 1);
    }
    return result;
  }


  /**
   * maxLength is the maximum text length; the cursor shows on frames 6..9 of every 10.
   */
  static void drawInputCursor(int x, int y, int maxLength) {
    if (Platform.frameCount % 10 > 5) {
      int offset;
      // The cursor sits 3 pixels past the text while idle with room left, and 3 pixels back over
      // the last letter while a letter is pending or the buffer is full.
      if (delayTimer == 0 && (inputText.length() != maxLength || textBuffer[maxLength - 1] == 0)) {
        offset = 3;
      } else {
        offset = -3;
      }
      // measureText is called for SpriteSheet.textWidth, which is read on the next line.
      font.measureText(inputText, null);
      drawText(1, "_", x + SpriteSheet.textWidth / 2 + offset, y + 5, 3);
    }
  }


  /**
   * Scans shopItemMask for the next set bit after or before currentIndex and returns -1 when none is
   * left, so callers handle wrap-around.
   */
  private static int nextItemBit(boolean isRight, int currentIndex) {
    int i;
    if (isRight) {
      for (i = currentIndex + 1; i < 8; i++) {
        if ((shopItemMask & (1 << i)) != 0) {
          return i;
        }
      }
    } else {
      for (i = currentIndex - 1; i >= 0; i--) {
        if ((shopItemMask & (1 << i)) != 0) {
          return i;
        }
      }
    }
    return -1;
  }


  private void updateShop() {
    // Resources are loaded over several frames while a progress bar is shown.
    if (stage == 0) {
      // Stores the positions of the two actors named by itemSlot[5] and itemSlot[6] before
      // the sprites are cleared.
      savedSlotStates[0] = actors[itemSlot[5]].flags;
      savedSlotStates[1] = actors[itemSlot[5]].itemType;
      savedSlotStates[2] = actors[itemSlot[6]].flags;
      savedSlotStates[3] = actors[itemSlot[6]].itemType;
      clearActors();
      releaseAllSheets();
      try {
        // A failure in Point.releaseAll is ignored so loading continues.
        Point.releaseAll();
      } catch (Exception e) {
      }
    } else if (stage == 1) {
      loadTextPart(1);
      pickLoadingText();
    } else if (stage == 2) {
      requestSheet(90, 1, 0, 1);
      requestSheet(9, 1, 0, 1);
      requestSheet(91, 1, 0, 1);
      requestSheet(63, 1, 0, 1);
      applySheetRequests();
    } else if (stage == 3) {
      loadSoundClip(8);
      Platform.resetInput();
    } else if (stage == 4) {
      changeState(0, 0);
      redrawFlags = -1;
    }
    if (stage <= 4) {
      stage++;
    }
    // Steps 0..3 each draw progress (25, 50, 75, 100) and return; after step 4 stage is 5 and
    // the shop runs in the same call.
    if (stage < 5) {
      drawProgress(stage * 100 / 4, 205);
      return;
    }
    switch (screenPhase) {
    case 0:
      // Example: mask 68 has bits 2 and 6, giving itemCount 2 and first selection 2; -1 offers all
      // eight with selection 0.
      shopItemMask = shopItemMasks[stageData[levelIndex][1]];
      // Only on the first visit are fully upgraded items removed: bits 0 and 1 once foodCapTier is 2,
      // bits 4 and 5 once healthCapTier is 2.
      if (owned == null) {
        owned = new byte[8];
        if (foodCapTier == 2) {
          shopItemMask &= ~(1 | 2);
        }
        if (healthCapTier == 2) {
          shopItemMask &= ~(16 | 32);
        }
      }
      itemCount = 0;
      shopItem = -1;
      for (int i = 0; i < 8; i++) {
        if ((shopItemMask & (1 << i)) != 0) {
          if (shopItem == -1) {
            shopItem = i;
          }
          itemCount++;
        }
      }
      if (itemCount > 1) {
        multiItems = true;
      }
      displayGold = stats[12];
      showTextId(235 + 2 * shopItem + 1, 93, 111, 130, 80, 0);
      changeState(1, 0);
      break;
    case 1:
      inPanel = false;
      if (owned[shopItem] == 1) {
        setSoftKeySprites(-1, 8);
      } else {
        setSoftKeySprites(7, 8);
      }
      // Items 2 and 6 are shown as owned while the matching stat equals its limit.
      if (stats[1] == stats[2]) {
        owned[2] = 1;
      }
      if (levelGrid[6][0] == stats[3]) {
        owned[6] = 1;
      }
      // Key 19 leaves the shop for screen 13.
      if (Platform.isPressed(19)) {
        requestSheet(91, 2, 0, 1);
        applySheetRequests();
        stopMusic(0);
        releaseSlot(8);
        setSoftKeyTexts(-1, -1);
        vars[46] = 2;
        switchMode(13, 0);
        return;
      }
      // A purchase needs an unowned item and enough gold; otherwise alert text 153 opens in state
      // 2 and waits for a key.
      if (Platform.isPressed(18) || Platform.isPressed(5) || Platform.isPressed(11)) {
        price = itemPrices[shopItem];
        displayGold = stats[12];
        if (owned[shopItem] == 1) {
          return;
        }
        if (price > displayGold) {
          showTextId(153, Platform.screenWidth >> 1, Platform.screenHeight >> 1, Platform.screenWidth >> 1, Platform.screenHeight, 1);
          awaitingInput = true;
          phaseFrames = 10;
          changeState(2, 0);
          return;
        }
        playEffect(0, 8, 1, 15);
        // stats[28] counts purchases, but items 2 and 6 undo the count and add 50 to stat 1 or
        // stat 0 instead.
        adjustStat(12, -price, 16);
        stats[28]++;
        if ((4 & (1 << shopItem)) != 0) {
          adjustStat(1, 50, 16);
          stats[28]--;
        }
        if ((0x40 & (1 << shopItem)) != 0) {
          adjustStat(0, 50, 16);
          stats[28]--;
        }
        // Items 0 and 1 raise foodCapTier and items 4 and 5 raise healthCapTier, each capped at 2; the new
        // tier's value becomes the limit in stats[2] or stats[3].
        if ((3 & (1 << shopItem)) != 0) {
          foodCapTier = (byte) (foodCapTier + 1);
          if (foodCapTier > 2) {
            foodCapTier = 2;
          }
          stats[2] = foodCaps[foodCapTier];
        }
        if ((0x30 & (1 << shopItem)) != 0) {
          healthCapTier = (byte) (healthCapTier + 1);
          if (healthCapTier > 2) {
            healthCapTier = 2;
          }
          stats[3] = healthCaps[healthCapTier];
        }
        // Items 2 and 6 are never marked owned by buying, so they can be bought again.
        if (shopItem != 2 && shopItem != 6) {
          owned[shopItem] = 1;
        }
        changeState(2, 0);
      }
      if (itemCount > 1) {
        if (Platform.isKeyRepeated(12) || Platform.isKeyRepeated(4)) {
          shopItem = nextItemBit(true, shopItem);
          // With no higher bit, a second scan from -1 wraps to the lowest offered item; with mask
          // 68 at item 6, right moves to item 2.
          if (shopItem == -1) {
            shopItem = nextItemBit(true, shopItem);
          }
        } else if (itemCount > 1) {
          if (Platform.isKeyRepeated(10) || Platform.isKeyRepeated(3)) {
            shopItem = nextItemBit(false, shopItem);
            // Starting again from 8 wraps left to the highest offered item.
            if (shopItem == -1) {
              shopItem = 8;
              shopItem = nextItemBit(false, shopItem);
            }
          }
        }
      }
      redrawFlags = -1;
      showTextId(235 + 2 * shopItem + 1, 93, 111, 130, 80, 0);
      break;
    case 2:
      inPanel = true;
      updateStats();
      // The shown gold moves toward the real value by the difference divided by frameCounts[12] each
      // frame.
      if (stats[12] != displayGold) {
        displayGold += (stats[12] - displayGold) / frameCounts[12];
      }
      // Without an alert, state 1 resumes once statDeltas[0], statDeltas[1] and statDeltas[12] are all zero.
      if (!awaitingInput && statDeltas[1] == 0 && statDeltas[0] == 0 && statDeltas[12] == 0) {
        displayGold = stats[12];
        changeState(1, 0);
      }
      lastKey = pollKey();
      if (awaitingInput && lastKey > 0) {
        displayGold = stats[12];
        inPanel = false;
        awaitingInput = false;
        changeState(1, 0);
      }
      redrawFlags = 2;
      break;
    }
    // The shop panel is drawn 13 pixels lower, and the offset is undone before the alert and
    // status bar.
    Platform.graphics.translate(0, 13);
    // redrawFlags -1 redraws everything, 1 only the item area, and 2 only the status bar.
    if (redrawFlags == -1) {
      Platform.graphics.setColor(0);
      Platform.graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
      sheets[90].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 110, 0, 0, 0);
      sheets[90].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 110, 0, 0, 0);
      if (multiItems) {
        sheets[90].drawFrame(Platform.graphics, 2, 30, 36, 0, 0, 0);
        sheets[90].drawFrame(Platform.graphics, 3, 145, 36, 0, 0, 0);
      }
      sheets[90].drawFrame(Platform.graphics, 9, Platform.screenWidth >> 1, 64, 0, 0, 0);
      sheets[90].drawFrame(Platform.graphics, 10, 57, 163, 0, 0, 0);
      drawText(1, Platform.getText(251), 33, 153, 20);
      drawText(1, Platform.getText(252), 33, 165, 20);
      sheets[90].drawFrame(Platform.graphics, 11, 125, 163, 0, 0, 0);
    }
    if (redrawFlags == -1 || redrawFlags == 1) {
      drawText(1, Platform.getText(235 + 2 * shopItem), Platform.screenWidth >> 1, 38, 3);
      sheets[91].drawFrame(Platform.graphics, 0 + shopItem, Platform.screenWidth >> 1, 64, 0, 0, 0);
      drawTextLine();
      drawText(1, "" + stats[12], 78, 153, 24);
      drawText(1, "" + itemPrices[shopItem], 78, 165, 24);
      if (owned[shopItem] == 1) {
        sheets[91].drawFrame(Platform.graphics, 8, 107, 153, 0, 0, 0);
      } else {
        sheets[9].drawFrame(Platform.graphics, 170, 125, 163, 0, 0, 0);
      }
    }
    Platform.graphics.translate(0, -13);
    if (awaitingInput) {
      drawMessageOverlay();
      drawText(1, Platform.getText(27), Platform.screenWidth >> 1, 194, 3);
    }
    // inPanel is set here, so the status bar always draws when redrawFlags allows it.
    inPanel = true;
    if (redrawFlags == -1 || redrawFlags == 2) {
      if (inPanel) {
        GameScreens.drawStatusBars(0, stats[1], statDeltas[1], stats[2], levelGrid[6][0], 1, stats[3]);
        sheets[9].drawFrame(Platform.graphics, 6, Platform.screenWidth >> 1, 0, 0, 0, 0);
        sheets[9].drawFrame(Platform.graphics, 7, Platform.screenWidth >> 1, 0, 0, 0, 0);
        Platform.graphics.setColor(6575716);
        Platform.graphics.fillRect(37, 18, 23, 8);
        Platform.graphics.fillRect(117, 18, 26, 8);
        drawValue(stats[5], 129, Platform.screenHeight - 198, 3);
        drawValue(displayGold, 47, Platform.screenHeight - 198, 3);
      }
    }
    drawSoftKeys();
  }


    /**
     * Both halves return early unless mode is 14, so in other modes only clipping, the reset
     * branch and the bit 2 decision take effect.
     */
    private void runGame() {
        int key;
        // Resets the clip so a clip set by earlier drawing cannot hide parts of this frame.
        Platform.graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
        if (transitionPhase != 0) {
            finished = true;
        }
        if (stage == 0 || Platform.wasInterrupted) {
            GameCanvasBase.redrawFlags = -1;
            dirty = true;
            finished = true;
            if (transitionPhase != 0) {
                initSlide();
                slideOffset = 0;
            }
            stage++;
        }
        // Bit 2 is granted only when not stopped and outside phases 12, 13, 15 and 18; phase 16
        // also needs phaseStep to be 2.
        if (screenPhase != 12 && screenPhase != 13 && screenPhase != 15 && screenPhase != 18 && screenPhase != 12 && !Platform.wasInterrupted &&
                (screenPhase != 16 || phaseStep == 2)) {
            GameCanvasBase.redrawFlags |= 2;
        }
        if (screenPhase != 12 && screenPhase != 13 && (GameCanvasBase.redrawFlags & 2) != 0) {
            // The animated stat changes (and the strip) advance one step a frame.
            updateStats();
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
            if (cheatActive && Platform.isKeyDown(16)) {
                stats[5] = 5;
                stats[12] = 9999;
                stats[1] = 300;
                for (int i = 0; i < levelGrid.length; i++) {
                    levelGrid[i][0] = 250;
                }
            }
            // Key 17 zeroes stats[5] and jumps levelIndex to 34, but only when no script is
            // active.
            if (cheatActive && Platform.isKeyDown(17) && activeScript == -1) {
                stats[5] = 0;
                levelIndex = 34;
            }
            if (cheatActive) {
                System.out.println("cheat mode");
            }
            // On the first pass of journeyState states 1, 2 and 3, changeState gets argument 17 in scene
            // 2 and 1 otherwise.
            if (journeyStatePass == 0) {
                if (journeyState == 1 || journeyState == 3 || journeyState == 2) {
                    if (worldId != 2) {
                        changeState(1, 0);
                    } else {
                        changeState(17, 0);
                    }
                }
            }
            // One-shot: clearing entryScriptPending keeps script 33 from loading again, and journeyStateArg 400
            // restarts the countdown.
            if (journeyState == 3 && journeyStateArg == 18 && entryScriptPending == 1) {
                loadScript(33);
                entryScriptPending = 0;
                journeyStateArg = 400;
            }
            if (journeyStateArg != -1 && journeyStateArg <= 0) {
                switch (journeyState) {
                    case 0:
                        if (levelIndex == -1) {
                            GameScreen.runScriptAction(11);
                            setTravelPace(0, true);
                        } else {
                            setState(1, 0);
                        }
                        break;
                    case 1:
                        // When prevJourneyState is not 2, the first pass only bumps journeyStatePass and
                        // later passes do nothing.
                        if (prevJourneyState == 2) {
                            setState(5, 0);
                            prevJourneyState = 2;
                        } else if (journeyStatePass == 0) {
                            journeyStatePass++;
                        }
                        break;
                    case 2:
                        // Two stages: the first pass loads script 34 and restarts the countdown at
                        // 50; about 50 frames later the second pass calls setState(5, 0).
                        if (journeyStatePass == 0) {
                            loadScript(34);
                            try {
                                Point.stopAll();
                            } catch (Exception e) {
                            }
                            // Point.stopAll failures are ignored so the countdown and the flag below are
                            // still set.
                            journeyStateArg = 50;
                            menuInfo[iconMenu][2] = 0;
                            journeyStatePass++;
                        } else {
                            setState(5, 0);
                        }
                        break;
                    case 3:
                        // Same two-stage pattern as case 2, with a 25-frame wait and no script.
                        if (journeyStatePass == 0) {
                            journeyStatePass++;
                            journeyStateArg = 25;
                        } else {
                            setState(5, 0);
                        }
                        break;
                    case 4:
                        // With no boss active, restores prevJourneyState and the saved argument;
                        // otherwise script 7 runs again on every frame this state lasts.
                        if (runningScript == -1) {
                            setState(prevJourneyState, prevStateArg);
                        } else {
                            GameScreen.runScript(7);
                        }
                        break;
                    case 5:
                        if (journeyStatePass == 0) {
                            GameScreen.runScript(4);
                            if (prevJourneyState == 2 || prevJourneyState == 3 || prevJourneyState == 1) {
                                int rounds = 1;
                                // For prevJourneyState 2 the round count is menuInfo[10][1] + 1, so a
                                // stored 2 gives 3 rounds, and stats[27] counts these events.
                                if (prevJourneyState == 2) {
                                    rounds = menuInfo[10][1] + 1;
                                    stats[27]++;
                                }
                                for (int round = 0; round < rounds; round++) {
                                    int roundNumber = round + 1;
                                    int unitCost = stats[9];
                                    // Example: stats[9] = 3 with vars[4] = 2 gives unitCost 4.
                                    if (vars[4] == 2) {
                                        unitCost++;
                                    }
                                    // For prevJourneyState 1 and 2 each round adds 1 to stat 10 and
                                    // subtracts twice the unit cost from stat 1, which is -8 for
                                    // unitCost 4.
                                    if (prevJourneyState == 2 || prevJourneyState == 1) {
                                        int statDelta = -unitCost * 2;
                                        adjustStat(10, 1, 16);
                                        adjustStat(1, statDelta, 16);
                                        applySpeed(16, roundNumber);
                                    } else {
                                        // A stats[7] of 0 is replaced by stats[8] before it
                                        // indexes travelStepLimits.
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
                                            limit = travelStepLimits[tier][stats[7] - 1];
                                        }
                                        // Distance to the next event ahead of the current position
                                        int event = eventStart;
                                        int distance = 0;
                                        while (event < routeEvents[levelIndex].length) {
                                            // Finds the first event past the current position,
                                            // entryTable[levelIndex][0] - stats[5], and saves it
                                            // in eventStart so later scans resume there; for
                                            // example entry 100 and stats[5] 30 put the position
                                            // at 70, so an event at 85 gives distance 15.
                                            if (routeEvents[levelIndex][event][0] > entryTable[levelIndex][0]
                                                    - stats[5]) {
                                                eventStart = event;
                                                distance = routeEvents[levelIndex][event][0]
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
                                        // unitCost 4 gives -12; vars[1] = 2 replaces this with a
                                        // flat -2 × unitCost.
                                        int statDelta = -(stats[7] + 1) * unitCost;
                                        if (vars[1] == 2) {
                                            statDelta = unitCost * -2;
                                        }
                                        adjustStat(5, step, 16);
                                        adjustStat(10, 1, 16);
                                        adjustStat(1, statDelta, 16);
                                        applySpeed(16, roundNumber);
                                    }
                                    // After each round pendingEventAction is cleared and the actors in
                                    // slots 8 to 12 and 14 refresh from the changed stats.
                                    pendingEventAction = 0;
                                    for (int slot = 8; slot <= 12; slot++) {
                                        actors[actorIds[slot]].refreshState();
                                    }
                                    actors[actorIds[14]].refreshState();
                                }
                                if (prevJourneyState == 2 && stats[1] > 0) {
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
                                                && chance >= Platform.random(0, 10)) {
                                            levelGrid[slot - 8][1] = 0;
                                            actors[actorIds[slot]].hidden = 0;
                                        }
                                    }
                                }
                            }
                            // Marks the first pass as done so the rounds do not repeat on later
                            // frames.
                            journeyStatePass++;
                        }
                        // The turn waits while statDeltas entries 5, 1 or 10 are non-zero or any boss or
                        // script is active; entries 5 and 1 also keep menuInfo[iconMenu][2] at
                        // 0.
                        if (statDeltas[5] != 0 || statDeltas[1] != 0 || statDeltas[10] != 0 || runningScript != -1 || activeScript != -1
                                || motionScript != -1) {
                            if (statDeltas[5] != 0 || statDeltas[1] != 0) {
                                menuInfo[iconMenu][2] = 0;
                            }
                        } else {
                            // Once everything has settled, the row flag becomes -1 and the turn
                            // ends.
                            menuInfo[iconMenu][2] = -1;
                            dirty = true;
                            if (prevJourneyState == 2 || prevJourneyState == 1) {
                                // A queued queuedAction action takes precedence and is consumed
                                // once; otherwise the game returns to state 1.
                                if (queuedAction != 0) {
                                    menuInfo[iconMenu][2] = 0;
                                    runAction(queuedAction, 1);
                                    queuedAction = 0;
                                } else {
                                    setState(1, 0);
                                }
                            } else if (prevJourneyState == 3) {
                                boolean forceEnd = false;
                                // vars[16] picks the end rule: values 0 and 1 end when past
                                // level 1 with levelGrid[6][0] at or below 0, value 2 ends on that
                                // grid value or when stats[9] is 0, and other values never force
                                // an end.
                                switch (vars[16]) {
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
                                } else if (queuedAction != 0) {
                                    runAction(queuedAction, 1);
                                    queuedAction = 0;
                                } else if (routeEvents[levelIndex][eventStart][0] != entryTable[levelIndex][0]
                                        - stats[5]) {
                                    // When scriptPaused is false and stats[1] has run out, actors
                                    // 8 to 12 are reset before the next action.
                                    if (!scriptPaused && stats[1] <= 0) {
                                        for (int slot = 8; slot <= 12; slot++) {
                                            actors[actorIds[slot]].reset();
                                        }
                                    }
                                    if (pendingEventAction != 0) {
                                        runAction(pendingEventAction, 1);
                                    } else {
                                        setState(prevJourneyState, 0);
                                    }
                                } else if (!runTriggerEvent()) {
                                    setState(prevJourneyState, 0);
                                }
                                // The high bits of statDeltas[10] (>> 8) are subtracted from stats[10],
                                // and a script may start only when the difference is a multiple of
                                // 10, stats[5] is above 15 and no secondary script is running.
                                int progress = stats[10] - (statDeltas[10] >> 8);
                                if ((progress % 10) == 0 && stats[5] > 15 && motionScript <= -1) {
                                    // Pick a random entry among those whose conditions are met
                                    int pick = -1;
                                    int[] candidates = new int[14];
                                    int candidateCount = 0;
                                    for (int i = 0; i < 14; i++) {
                                        // Flags each of the 14 entries whose conditions hold and
                                        // counts them.
                                        if (checkMotionScriptConditions(i)) {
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
                                        } while ((pick = choices[Platform.random(0, candidateCount)]) < 0);
                                    }
                                    // pick stays -1 when nothing qualified, and then no script
                                    // starts.
                                    if (pick >= 0) {
                                        startMotionScript(pick);
                                    }
                                }
                                // Triggers are updated after every prevJourneyState 3 end of turn,
                                // whichever branch ran.
                                updateTriggers();
                            }
                        }
                        break;
                    case 7:
                        // Waits until the slide timer is 0 and transitionPhase is exactly 4 or 1 before
                        // restoring the saved state and running script 8.
                        if (slideTimer == 0 && (transitionPhase == 4 || transitionPhase == 1)) {
                            setState(prevJourneyState, prevStateArg);
                            GameScreen.runScript(8);
                        }
                        break;
                    case 8:
                        // First pass: resets activity, switches to state 1 and marks the row flag
                        // 0.
                        if (journeyStatePass == 0) {
                            setTravelPace(0, false);
                            changeState(1, 0);
                            menuInfo[iconMenu][2] = 0;
                            journeyStatePass++;
                        }
                        // Completion waits until statDeltas entries 10 and 1 are both 0; the activity
                        // chosen next depends on journeyState as it stands after setState.
                        if (statDeltas[10] == 0 && statDeltas[1] == 0) {
                            setState(prevJourneyState, prevStateArg);
                            if (journeyState == 4) {
                                setTravelPace(0, false);
                                prevJourneyState = 1;
                            } else if (journeyState == 1) {
                                setTravelPace(0, false);
                            } else if (journeyState == 3) {
                                setTravelPace(stats[8], false);
                            }
                            // changeState(1, 0) applies only if journeyStatePass reads 0 here;
                            // otherwise the state returns to previousPhase.
                            if (journeyStatePass == 0 && (journeyState == 1 || journeyState == 3 || journeyState == 2)) {
                                changeState(1, 0);
                            } else {
                                changeState(previousPhase, 0);
                            }
                            menuInfo[iconMenu][2] = -1;
                            // Stores 3 - stats[7] as a byte, so stats[7] 1 stores 2.
                            menuInfo[3][1] = (byte) (3 - stats[7]);
                            dirty = true;
                        }
                        break;
                }
            } else if (journeyStateArg > 0 && (journeyState != 3 || activeScript == -1)) {
                // Ticks the countdown down by one per frame; in journeyState 3 it pauses while a script
                // is active.
                journeyStateArg--;
            }
            if (mode != 14) {
                // This return also skips GameScreen.update and all drawing for the frame.
                return;
            } else {
                // scriptRunning starts true, so when stopped or lastMode is 7 the active
                // script is neither stepped nor stopped.
                boolean scriptRunning = true;
                if (!Platform.wasInterrupted && lastMode != 7) {
                    scriptRunning = updateScripts();
                }
                if (!scriptRunning) {
                    // Script 8 chains straight into script 9; scripts 31 to 33 arm a 6-frame
                    // countdown before the script is stopped.
                    if (activeScript == 8) {
                        loadScript(9);
                    } else {
                        if (activeScript >= 31 && activeScript <= 33) {
                            journeyStateArg = 6;
                        }
                        stopScript();
                        // Script 4 follows unless vars[46] is 2 or journeyState is 4.
                        if (vars[46] != 2 && journeyState != 4) {
                            GameScreen.runScript(4);
                        }
                    }
                }
                // Actors form a singly linked list that starts at firstActor, follows next and
                // ends at -1; currentActor is static, so other code can read which actor is being
                // processed.
                currentActor = firstActor;
                while (currentActor != -1) {
                    actors[currentActor].update();
                    currentActor = actors[currentActor].next;
                }
                // Scrolling updates after every actor has moved.
                updateScroll();
                if (soundEnabled) {
                    boolean targetChanged = false;
                    // lastSeenTrack keeps the last seen musicTrack, so a change is detected once and
                    // forces a restart below.
                    if (lastSeenTrack != musicTrack) {
                        lastSeenTrack = musicTrack;
                        targetChanged = true;
                    }
                    // Music is left alone during bosses 27 to 29, in journeyState 2, in phases 12 and
                    // 13, and while stopped unless the phase is 15 or 18.
                    if (runningScript != 27 && runningScript != 28 && runningScript != 29
                            && ((!Platform.wasInterrupted || screenPhase == 15 || screenPhase == 18)
                            && journeyState != 2 && screenPhase != 12 && screenPhase != 13)) {
                        // Scene 2 always uses track 1: if another track is at the play position,
                        // or track 1 has stopped playing, it flushes and starts track 1 again.
                        if (worldId == 2) {
                            if (currentTrack(0) != 1
                                    || currentTrack(0) == 1 && !isSoundPlaying(0)) {
                                if (isSoundPlaying(0) && currentTrack(0) != 1) {
                                    try {
                                        Point.stopAll();
                                    } catch (Exception e) {
                                    }
                                }
                                playEffect(0, 1, 0, 15);
                            }
                        } else if (targetChanged || currentTrack(0) != musicTrack
                                || currentTrack(0) == musicTrack && !isSoundPlaying(0)) {
                            if (isSoundPlaying(0) && currentTrack(0) != musicTrack) {
                                try {
                                    Point.stopAll();
                                } catch (Exception e) {
                                }
                            }
                            playEffect(0, musicTrack, 0, 15);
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
            // vars[46] values 3 and 2 run script 5 and clear the flag, skipping all drawing and
            // the bit 2 clear on this frame.
            if (vars[46] == 3 || vars[46] == 2) {
                GameScreen.runScript(5);
                vars[46] = 0;
            } else {
                // Both the route unlock and the pending sound are one-shot and consumed here.
                if (isRouteLocked) {
                    isRouteLocked = false;
                    GameScreen.runScript(4);
                }
                if (pendingRunAction != 0) {
                    runAction(pendingRunAction, 1);
                    pendingRunAction = 0;
                }
                // Without bit 1 (the status bars need no redraw) drawing is clipped to the area
                // below the 18-pixel header; the clip is reset to the full screen after render.
                if ((GameCanvasBase.redrawFlags & 1) == 0) {
                    Platform.setClip(Platform.graphics, 0, 18, Platform.screenWidth, Platform.screenHeight - 18);
                }
                // By Java precedence the condition is (bit 2 and phase not 3, 11, 12 or 19) or
                // finished; actors are then painted with a downward translate of 12, which is
                // undone afterwards.
                if ((GameCanvasBase.redrawFlags & 2) != 0
                        && (screenPhase != 3 && screenPhase != 11 && screenPhase != 12 && screenPhase != 19) || finished) {
                    currentActor = firstActor;
                    Platform.graphics.setColor(4364025);
                    Platform.graphics.fillRect(0, 0, Platform.screenWidth, 18);
                    Platform.graphics.translate(0, 12);
                    while (currentActor != -1) {
                        // In scene 2, Point.drawBackground draws at the origin once, before the first
                        // actor.
                        if (worldId == 2 && currentActor == firstActor) {
                            Point.drawBackground(Platform.graphics, 0, 0, 0);
                        }
                        actors[currentActor].draw();
                        currentActor = actors[currentActor].next;
                    }
                    Platform.graphics.translate(0, -12);
                }
                // GameScreen.render is skipped only when finished is set and redrawFlags is 0.
                if (!finished || GameCanvasBase.redrawFlags != 0) {
                    GameScreen.render();
                }
                if (finished) {
                    finished = false;
                }
                Platform.setClip(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                // Screen transition overlay
                if (transitionPhase != 0 && !Platform.wasInterrupted) {
                    Platform.graphics.setColor(0);
                    // transitionPhase bits pick the style: bits 1 or 2 give a spotlight in a 400-pixel
                    // box around the screen centre, bits 4 or 8 give two half-height bars, and no
                    // bit gives a full frame.
                    if ((transitionPhase & 1) == 0 && (transitionPhase & 2) == 0) {
                        if ((transitionPhase & 4) == 0 && (transitionPhase & 8) == 0) {
                            Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
                        } else {
                            // With screenHeight 320, the top bar sits at y -160 + slideOffset and
                            // the bottom bar at 320 - slideOffset, so at offset 160 they meet in
                            // the middle.
                            Platform.fillRect(Platform.graphics, 0, -(Platform.screenHeight >> 1) + slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
                            Platform.fillRect(Platform.graphics, 0, Platform.screenHeight - slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
                        }
                    } else {
                        Platform.drawSpotlight((Platform.screenWidth >> 1) - 200, (Platform.screenHeight >> 1) - 250, 400, 400, 90, slideOffset);
                    }
                    // Setting bit 1 lets the next frame draw unclipped, header included.
                    GameCanvasBase.redrawFlags |= 1;
                    dirty = true;
                }
                GameCanvasBase.redrawFlags &= ~2;
            }
        }
    }


	/**
	 * Stages 0..3 each do one load step per call, stage 4 waits for a key, 5 sets up the scene, 6
	 * plays it until the closing bars meet, 7 waits for a confirm key, and 8 onward counts
	 * infoPage up and chains scripts.
	 */
	private void runTrailEnding() {
		boolean sequenceDone = false;
		if (stage == 0) {
			// lastRating receives the rating as well as passing it to insertScore.
			insertScore(lastRating = computeRating());
			runningScript = -1;
			motionScript = -1;
			resetSession();
			scriptPaused = false;
			// Any exception from releaseAll is dropped so the load steps still run.
			try {
				Point.releaseAll();
			} catch (Exception ex) {
			}
			releaseAllSheets();
			visibleFlags = new boolean[5];
			type5ActorLimit = 0;
			type5ActorCount = 0;
			barHeight = 0;
			for (int i = 0; i < 5; ++i) {
				visibleFlags[i] = (levelGrid[i][1] != 6);
			}
			// count the enabled slots 2..4
			for (int j = 2; j < 5; ++j) {
				if (visibleFlags[j]) {
					// type5ActorLimit caps how many type 5 actors stage 6 runs; with slots 2 and 4
					// enabled it is 2, so only the first two type 5 actors in the list are
					// updated.
					++type5ActorLimit;
				}
			}
			loadTextPart(1);
			pickLoadingText();
		}
		else if (stage == 1) {
			clearActors();
			loadScene(4, false);
		}
		else if (stage == 2) {
			requestSheet(9, 1, 0, 1);
			requestSheet(63, 1, 0, 1);
			requestSheet(90, 1, 64, 0);
			applySheetRequests();
			initIcon(sprites[22], 9, 35, 0, 0);
		}
		else if (stage == 3) {
			trailBossUnlock = 2;
			(resultValues = new String[8])[0] = Platform.getText(47 + vars[16]);
			resultValues[1] = "" + (stats[10] - stats[11]);
			resultValues[2] = "" + stats[6];
			resultValues[3] = "" + stats[32];
			final int score = computeScores()[1];
			resultValues[4] = "" + score + "/5";
			for (int k = 0; k < 3; ++k) {
				resultValues[k + 5] = "" + stats[k + 29];
			}
			GameScreens.storeSaveRecord();
			phaseStep = 0;
			redrawFlags = -1;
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
			drawText(1, Platform.getText(287), 90, 32, 17);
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
				if (minSlotWait == 1) {
					loadScript(1);
				}
				if (minSlotWait == 0 && runningScript == -1) {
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
			type5ActorCount = 0;
			while (currentActor != -1) {
				// type5ActorCount is incremented for every type 5 actor reached, so actors past the
				// type5ActorLimit count are skipped.
				if ((actors[currentActor].type == 4 && !visibleFlags[1]) || (actors[currentActor].type == 3 && !visibleFlags[0])) {
					currentActor = actors[currentActor].next;
				}
				else if (actors[currentActor].type == 5 && type5ActorCount++ >= type5ActorLimit) {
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
			if (runningScript == -1) {
				fillGradient(Platform.graphics, 0, 137, Platform.screenWidth, 78, 15, 15773784, 0);
				sheets[9].drawFrame(Platform.graphics, 53, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sheets[9].drawFrame(Platform.graphics, 14, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sheets[9].drawFrame(Platform.graphics, 137, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				if (minSlotWait == 1) {
					// closing bars from top and bottom
					Platform.graphics.setColor(0);
					Platform.graphics.fillRect(0, 0, Platform.screenWidth, barHeight);
					Platform.graphics.fillRect(0, Platform.screenHeight - barHeight, Platform.screenWidth, barHeight);
					// Bars grow 5 pixels per frame; on a 320 pixel high screen they pass 160 after
					// 33 frames and stage moves to 7.
					if ((barHeight += 5) > Platform.screenHeight / 2) {
						++stage;
					}
				}
			}
			else if (screenPhase == 11 && (vars[38] & 0x4) != 0x0) {
				sheets[9].drawFrame(Platform.graphics, 12, Platform.screenWidth >> 1, 134, 0, 0, 0);
				sheets[9].drawFrame(Platform.graphics, 13, Platform.screenWidth >> 1, Platform.screenHeight, 0, 0, 0);
				drawTextLine();
				sprites[22].x = 168;
				sprites[22].y = messageY + 32;
				updateAndDraw(sprites[22]);
				// Sheet 44 is null while unloaded, so its part is set only when it is present.
				if (sheets[44] != null) {
					sheets[44].setPart(vars[1]);
					sheets[44].setPalette(vars[1]);
				}
				updateAndDraw(sprites[11]);
			}
			else if (screenPhase == 19) {
				fillGradient(Platform.graphics, 0, 137, Platform.screenWidth, 78, 15, 15773784, 0);
				sheets[9].drawFrame(Platform.graphics, 53, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sheets[9].drawFrame(Platform.graphics, 14, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sheets[9].drawFrame(Platform.graphics, 137, Platform.screenWidth >> 1, Platform.screenHeight - 23, 0, 0, 0);
				sheets[63].drawFrame(Platform.graphics, 12, Platform.screenWidth >> 1, Platform.screenHeight >> 1, 0, 0, 0);
				drawTextLine();
				sprites[22].x = 144;
				sprites[22].y = messageY + 32 - 10;
				updateAndDraw(sprites[22]);
			}
		}
		if (stage == 7) {
			lastKey = pollKey();
			if (lastKey == 18 || lastKey == 5 || lastKey == 11) {
				++stage;
				// The counter target is 20 or 19 depending on Dialogs.isConfirmed; counting
				// restarts at 0 with text 208.
				if (Dialogs.isConfirmed()) {
					infoPageLimit = 20;
				}
				else {
					infoPageLimit = 19;
				}
				infoPage = 0;
				showTextId(208 + infoPage, Platform.screenWidth >> 1, Platform.screenHeight - 25, Platform.screenWidth, 50, 1);
			}
			Platform.graphics.setColor(0);
			Platform.graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
			drawScoreScreen();
			sprites[22].x = 168;
			sprites[22].y = 185;
			updateAndDraw(sprites[22]);
		}
		// stage doubles as a frame timer here: it is reset to 8 on each step and, after a reset,
		// reaches a multiple of 25 at 25, 17 calls later, unless key 18 steps sooner.
		if (stage >= 8) {
			++stage;
			if (infoPage <= infoPageLimit && (stage % 25 == 0 || Platform.isPressed(18))) {
				// Once the target is reached, only key 18 finishes the sequence.
				if (infoPage == infoPageLimit) {
					if (Platform.isPressed(18)) {
						sequenceDone = true;
					}
				}
				else {
					stage = 8;
					// messageFirstLine is not reset here, so infoPage and its text move on only
					// when the accumulated messageRows total reaches messageLines[0].
					if ((messageFirstLine += messageRows) >= messageLines[0]) {
						++infoPage;
						showTextId(208 + infoPage, Platform.screenWidth >> 1, Platform.screenHeight - 25, Platform.screenWidth, 50, 1);
						if (infoPage == infoPageLimit) {
							setSoftKeyTexts(44, -1);
						}
					}
				}
			}
			// When no script is running, a zero transitionPhase starts a slide; once slideTimer is zero
			// and bit 0x1 or 0x4 is set, the next script loads, and passing script 13 finishes.
			if (!updateScripts()) {
				if (transitionPhase == 0) {
					initSlide();
				}
				else if (slideTimer == 0 && ((transitionPhase & 0x4) != 0x0 || (transitionPhase & 0x1) != 0x0)) {
					if (++minSlotWait > 13) {
						sequenceDone = true;
					}
					else {
						loadScript(minSlotWait);
					}
				}
			}
			if (sequenceDone) {
				try {
					Point.releaseAll();
				} catch (Exception ex) {
				}
				resetGameProgress();
				isSaveDirty = true;
				// Confirmed starts a fresh session and goes to screen 26; otherwise screen 4.
				if (Dialogs.isConfirmed()) {
					runningScript = -1;
					motionScript = -1;
					Point.reset(0);
					resetSession();
					clearActors();
					releaseAllSheets();
					// This first pass applies whatever requests releaseAllSheets left, before sheets 1,
					// 63 and 9 are requested and loaded by the second pass.
					applySheetRequests();
					requestSheet(1, 1, 0, 1);
					requestSheet(63, 1, 0, 1);
					requestSheet(9, 1, 0, 1);
					applySheetRequests();
					try {
						Point.releaseAll();
					} catch (Exception ex) {
					}
					GameScreens.runResourceStep(7);
					switchMode(26, 0);
					GameScreens.storeSaveRecord();
				}
				else {
					switchMode(4, 0);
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
			fillRect(Platform.graphics, 0, 0, Platform.screenWidth, 50);
			fillRect(Platform.graphics, 0, Platform.screenHeight - 50, Platform.screenWidth, 50);
			if (transitionPhase != 0) {
				Platform.graphics.setColor(0);
				// Bits 0x1 or 0x2 draw a circle wipe; bits 0x4 or 0x8 draw two half-height bands
				// placed by slideOffset from the top and bottom; any other mask draws one
				// full-screen band.
				if ((transitionPhase & 0x1) == 0x0 && (transitionPhase & 0x2) == 0x0) {
					if ((transitionPhase & 0x4) == 0x0 && (transitionPhase & 0x8) == 0x0) {
						fillRect(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
					}
					else {
						fillRect(Platform.graphics, 0, -(Platform.screenHeight >> 1) + slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
						fillRect(Platform.graphics, 0, Platform.screenHeight - slideOffset, Platform.screenWidth, Platform.screenHeight >> 1);
					}
				}
				else {
					drawSpotlight((Platform.screenWidth >> 1) - 200, (Platform.screenHeight >> 1) - 200 - 50, 400, 400, 90, slideOffset);
				}
			}
			drawTextLine();
			drawSoftKeys();
		}
	}


	/**
	 * Six load steps run one per call; once stage passes 6, a key read moves to screen 14 with
	 * messageFirstLine at -1.
	 */
	private static void loadLevel() {
		if (stage == 0) {
			messageTextId = -1;
			try {
				Point.releaseAll();
			} catch (Exception ex) {}
			releaseAllSheets();
			scriptPaused = false;
			resetTimers();
			Point.reset(0);
		}
		else if (stage == 1) {
			loadTextPart(2);
			pickLoadingText();
		}
		else if (stage == 2) {
			clearActors();
			// vars[46] picks the scene, and a 0 uses runResourceStep(1) instead of runResourceStep(2).
			loadScene(vars[46], false);
			if (vars[46] == 0) {
				GameScreens.runResourceStep(1);
			}
			else {
				GameScreens.runResourceStep(2);
			}
		}
		else if (stage == 3) {
			applySheetRequests();
			// Parts are pointed at the current sheets entries after the reload: left parts at
			// the sheet indexed by the actor type, right parts at sheet 43.
			for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
				if (actors[currentActor].sprite != null) {
					actors[currentActor].sprite.spriteSheet = sheets[actors[currentActor].type];
				}
				if (actors[currentActor].subSprite != null) {
					actors[currentActor].subSprite.spriteSheet = sheets[43];
				}
			}
		}
		else if (stage == 4) {
			GameScreens.runResourceStep(4);
			GameScreens.runResourceStep(5);
		}
		else if (stage == 5) {
			GameScreens.runResourceStep(3);
		}
		else if (stage == 6) {
			if (vars[46] == 0) {
				applyToActors(4, 7, 0, 0, 1, 2);
				if (coinsEarned == 1) {
					pendingRunAction = 57;
				}
				else if (lastMode >= 20 && lastMode <= 24) {
					GameScreen.runScriptAction(2);
					isRouteLocked = true;
				}
				else {
					pendingRunAction = 30;
				}
				stopScript();
				resetScroll();
				updateEnemyStates();
			}
			else if (vars[46] == 2) {
				if (lastMode == 10) {
					restoreSlotStates = true;
				}
				if (runningScript == -1) {
					runningScript = 28;
					scriptRow = 3;
				}
				stopScript();
			}
			coinsEarned = 0;
			setState(0, 0);
			changeState(0, 0);
		}
		// The bar uses stage before it is incremented: step 3 shows 50, step 6 shows 100.
		drawProgress(stage * 100 / 6, 205);
		if (++stage > 6 && pollKey() >= 0) {
			messageFirstLine = -1;
			switchMode(14, 0);
		}
	}


	/**
	 * panelEntry -2 uses levelIndex; positive tabs are lowered by one, so tab 3 reads
	 * difficultyOf(2), while 0 and -1 pass unchanged.
	 */
	static void drawDifficultyChart(final int x, final int y, final int anchor) {
		int tab = panelEntry;
		if (tab > 0) {
			--tab;
		}
		final int difficulty = (panelEntry == -2) ? difficultyOf(levelIndex) : difficultyOf(tab);
		sheets[90].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 120, 0, 0, 0);
		sheets[90].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 120, 0, 0, 0);
		// Each difficulty owns three frames of sheet 10: base art, path points, overlay;
		// difficulty 1 uses frames 3, 4 and 5.
		final int frame = 1 + difficulty * 3;
		sheets[10].drawFrame(Platform.graphics, frame - 1, 88, 120, 0, 0, 0);
		// Every path takes five points, so the point count divided by 5 gives the path count.
		final int partCount = sheets[10].partCount(frame) / 5;
		Platform.graphics.setColor(16711680);
		// every path is five points joined by four segments
		for (int i = 0; i < partCount; ++i) {
			for (int j = 0; j < 4; ++j) {
				Platform.drawLine(sheets[10].partX(frame, i * 5 + j) + 88, sheets[10].partY(frame, i * 5 + j) + 120, sheets[10].partX(frame, i * 5 + j + 1) + 88, sheets[10].partY(frame, i * 5 + j + 1) + 120);
			}
		}
		Platform.graphics.setColor(65280);
		int rangeStart;
		// Each difficulty maps a range of visitedEntries values to paths; value 10 at difficulty 1 is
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
		for (int idx = 0; idx < visitedEntries.length && (idx <= 2 || visitedEntries[idx] != 0); ++idx) {
			if (visitedEntries[idx] >= 0 && visitedEntries[idx] >= rangeStart && visitedEntries[idx] < rangeEnd) {
				for (int seg = 0; seg < 4; ++seg) {
					Platform.drawLine(sheets[10].partX(frame, (visitedEntries[idx] - rangeStart) * 5 + seg) + 88, sheets[10].partY(frame, (visitedEntries[idx] - rangeStart) * 5 + seg) + 120, sheets[10].partX(frame, (visitedEntries[idx] - rangeStart) * 5 + seg + 1) + 88, sheets[10].partY(frame, (visitedEntries[idx] - rangeStart) * 5 + seg + 1) + 120);
				}
			}
			else if (visitedEntries[idx] >= 0 && visitedEntries[idx] == 20 && difficulty == 2) {
				for (int seg = 0; seg < 4; ++seg) {
					Platform.drawLine(sheets[10].partX(frame, seg + 65) + 88, sheets[10].partY(frame, seg + 65) + 120, sheets[10].partX(frame, seg + 65 + 1) + 88, sheets[10].partY(frame, seg + 65 + 1) + 120);
				}
			}
		}
		sheets[10].drawFrame(Platform.graphics, frame + 1, 88, 120, 0, 0, 0);
		drawText(1, Platform.getText(60), Platform.screenWidth >> 1, 44, 17);
	}


	/**
	 * Calls applySheetRequests at least once and keeps calling it until pendingScene is -1.
	 */
	private static void waitForScene() {
		do {
			applySheetRequests();
		} while (pendingScene != -1);
	}


	// Applies the load (state 1) and release (state 2) requests kept in the low bits of sheetRequests.
	static void applySheetRequests() {
		boolean hasPalettes = false;
		int i = 0;
		while (i < 97) {
			// Releases run first, so sheets are freed before any new sheet is loaded.
			if ((sheetRequests[i] & 0x3) == 0x2) {
				int palette = 0;
				while (palette < 4) {
					// For each part with a pending change, a part that is set up has its frames
					// cleared; then both its bits are cleared.
					if ((sheetParts[i] & 1 << palette + 4) != 0x0) {
						if ((sheetParts[i] & 1 << palette) != 0x0) {
							sheets[i].freeModules(palette, -1);
						}
						sheetParts[i] &= ~(1 << palette);
						sheetParts[i] &= ~(1 << palette + 4);
					}
					++palette;
				}
				// With no part left set up, the whole sheet is released and its slot emptied;
				// otherwise only the request bits are cleared and the sheet stays.
				if ((sheetParts[i] & 0xF) == 0x0) {
					sheets[i].release();
					sheets[i] = null;
					sheetRequests[i] = 0;
					System.gc();
					Thread.yield();
				}
				else {
					sheetRequests[i] &= ~3;
				}
			}
			++i;
		}
		for (int j = 0; j < 97; ++j) {
			// Only requested sheets whose slot is null get a new SpriteSheet and data.
			if ((sheetRequests[j] & 0x3) == 0x1 && sheets[j] == null) {
				Platform.openResource("/4");
				// These six sheets take three palettes each, read from resources 0..17 in order,
				// after all loads are flushed.
				if (j == 3 || j == 7 || j == 16 || j == 81 || j == 88 || j == 44) {
					hasPalettes = true;
				}
				if (sheets[j] == null) {
					sheets[j] = new SpriteSheet();
				}
				if (sheets[j].data == null) {
					sheets[j].load(Platform.getResource(j), 0);
				}
			}
		}
		Platform.flush();
		if (hasPalettes) {
			Platform.openResource("/8");
			if (sheets[3] != null) {
				sheets[3].loadPalette(0, Platform.getResource(0));
				sheets[3].loadPalette(1, Platform.getResource(1));
				sheets[3].loadPalette(2, Platform.getResource(2));
			}
			if (sheets[7] != null) {
				sheets[7].loadPalette(0, Platform.getResource(3));
				sheets[7].loadPalette(1, Platform.getResource(4));
				sheets[7].loadPalette(2, Platform.getResource(5));
			}
			if (sheets[16] != null) {
				sheets[16].loadPalette(0, Platform.getResource(6));
				sheets[16].loadPalette(1, Platform.getResource(7));
				sheets[16].loadPalette(2, Platform.getResource(8));
			}
			if (sheets[81] != null) {
				sheets[81].loadPalette(0, Platform.getResource(9));
				sheets[81].loadPalette(1, Platform.getResource(10));
				sheets[81].loadPalette(2, Platform.getResource(11));
			}
			if (sheets[88] != null) {
				sheets[88].loadPalette(0, Platform.getResource(12));
				sheets[88].loadPalette(1, Platform.getResource(13));
				sheets[88].loadPalette(2, Platform.getResource(14));
			}
			if (sheets[44] != null) {
				sheets[44].loadPalette(0, Platform.getResource(15));
				sheets[44].loadPalette(1, Platform.getResource(16));
				sheets[44].loadPalette(2, Platform.getResource(17));
			}
			Platform.flush();
		}
		// Sheets still holding a load request get each pending part set up once; a part already
		// set up only has its bits updated.
		for (int k = 0; k < 97; ++k) {
			if ((sheetRequests[k] & 0x3) == 0x1) {
				for (int palette = 0; palette < 4; ++palette) {
					if ((sheetParts[k] & 1 << palette + 4) != 0x0) {
						if ((sheetParts[k] & 1 << palette) == 0x0) {
							if (k == 3) {
								// Sheet 3 gets all but its last three frames plus one of those
								// three per part: with 20 frames, part 1 gets 0..16 and 18.
								sheets[k].buildModules(palette, 0, sheets[k].moduleCount - 1 - 3, -1);
								sheets[k].buildModules(palette, sheets[k].moduleCount - 3 + palette, sheets[k].moduleCount - 3 + palette, -1);
							}
							else if (k == 7) {
								sheets[k].buildModules(palette, 0, 6, -1);
								// Frames 7..12 come in pairs picked by playerStats[15]; scene 1
								// gets all three pairs.
								if (worldId == 1 || vars[15] == 0) {
									sheets[k].buildModules(palette, 7, 7, -1);
									sheets[k].buildModules(palette, 8, 8, -1);
								}
								if (worldId == 1 || vars[15] == 1) {
									sheets[k].buildModules(palette, 9, 9, -1);
									sheets[k].buildModules(palette, 10, 10, -1);
								}
								if (worldId == 1 || vars[15] == 2) {
									sheets[k].buildModules(palette, 11, 11, -1);
									sheets[k].buildModules(palette, 12, 12, -1);
								}
							}
							else if (k == 44) {
								sheets[k].buildModules(palette, 0, 2, -1);
								// playerStats[1] picks the extra frames; values outside 0..2 get
								// only frames 0..2.
								if (vars[1] == 0) {
									sheets[k].buildModules(palette, 3, 3, -1);
									sheets[k].buildModules(palette, 4, 4, -1);
									sheets[k].buildModules(palette, 8, 8, -1);
								}
								else if (vars[1] == 1) {
									sheets[k].buildModules(palette, 5, 5, -1);
									sheets[k].buildModules(palette, 6, 6, -1);
									sheets[k].buildModules(palette, 8, 8, -1);
								}
								else if (vars[1] == 2) {
									sheets[k].buildModules(palette, 5, 5, -1);
									sheets[k].buildModules(palette, 6, 6, -1);
									sheets[k].buildModules(palette, 7, 7, -1);
								}
							}
							else {
								sheets[k].buildModules(palette, 0, -1, -1);
							}
							if ((sheetRequests[k] & 0x20) != 0x0) {
								sheets[k].setPalette(palette);
							}
						}
						// The part is marked set up and its pending bit cleared.
						sheetParts[k] |= 1 << palette;
						sheetParts[k] &= ~(1 << palette + 4);
					}
				}
				if ((sheetRequests[k] & 0x40) == 0x0) {
					sheets[k].setBusy(true);
					System.gc();
					Thread.yield();
				}
				// Clearing the request and setting 0x4 keeps later passes from loading this sheet
				// again.
				sheetRequests[k] &= ~3;
				sheetRequests[k] |= 4;
				GloftOTGR.canvas.repaint();
				GloftOTGR.canvas.serviceRepaints();
			}
		}
	}


    /**
     * Sheets without bit 2 in sheetRequests only have bit 0 cleared; the rest take type 2 with mask 15.
     */
    private static void releaseAllSheets() {

        for ( int index = 0; index < 97; index++ ) {

            requestSheet( index, 2, 0, 15 );

        }

    }



    // Low two bits of sheetRequests hold the type, bit 2 is kept; sheetParts keeps the mask in its high nibble.
    static void requestSheet( int index, int type, int extra, int mask ) {

        boolean newVal;

        if ( type == 1 ) {

                // True when mask has a bit missing from sheetParts's low nibble; for example, a low
                // nibble of 3 with mask 4 gives true.
                newVal = ( ~( sheetParts[index] & 15 ) & mask ) != 0;

                // With bit 2 set and no new mask bit, the call only clears bit 1 and returns,
                // leaving type and mask as they were.
                if ( ( sheetRequests[index] & 4 ) != 0 && !newVal ) {
                    if ( ( sheetRequests[index] & 2 ) != 0 ) {
                        sheetRequests[index] &= 65533;
                    }
                    return;
                }

        } else if ( type == 2 ) {
            // Type 2 takes effect only when bit 2 is set; otherwise bit 0 is cleared and nothing
            // else changes.
            if ( ( sheetRequests[index] & 4 ) == 0 ) {
                if ( ( sheetRequests[index] & 1 ) != 0 ) {
                    sheetRequests[index] &= 65534;
                }
                return;
            }
        }

        // Clears the two type bits before the new type is merged in.
        sheetRequests[index] &= 65532;
        // Bit 2 is carried over, and extra is ORed in unmasked, so it can set any bit.
        sheetRequests[index] = ( byte ) ( type | ( sheetRequests[index] & 4 ) | extra );
        // Only the low four bits of mask survive the shift into a byte.
        sheetParts[index] = ( byte ) ( mask << 4 );

    }


    /**
     * Binds the point to sheet imageIndex, starts the given animation and places it at (x, y).
     */
    static void initIcon( Point point, int imageIndex, int animation, int x, int y ) {
        point.setSheet( sheets[imageIndex] );
        point.setAnimation( animation, -1 );
        point.x = x;
        point.y = y;
    }


    /**
     * Advances the point's animation to the current platform time, then draws it.
     */
    static void updateAndDraw( Point point ) {
        point.update( Platform.frameTime );
        point.draw();
    }


    /**
     * Text is reloaded only when the locale actually changes, so repeated calls cost nothing.
     */
    private static void loadTextPart( int newLocale ) {

        if ( loadedTextPart != newLocale ) {

            loadedTextPart = newLocale;

            Platform.loadText( "/EN", loadedTextPart );

        }

    }


    /**
     * keepState true keeps the current actors and rebuilds only the script tables and the map.
     */
    private static void loadScene( int sceneId, boolean keepState ) {

        worldId = sceneId;

        // Groups months into quarters of the year: (m + 1) / 4 maps months 0–2 to 0, 3–6 to 1,
        // 7–10 to 2 and 11 to 3.
        seasonIndex = ( getMonthIndex( stats[10] ) + 1 ) / 4;
        // The pack stays open through every resource load below and is closed at the end.
        Platform.openResource( "/7" );

        if ( !keepState ) {

            clearActors();

            byte[] header = Platform.getResource( sceneId + 0 );

            // Resets the read cursor that each Actor constructor advances, so actors are read from
            // the start of the header.
            actorRecordPos = 0;

            // Each Actor reads its own record and advances actorRecordPos.
            while ( actorRecordPos < header.length ) {
                new Actor( header );
            }

        }

        // The script for a scene sits seven resource ids after its actor header.
        byte[] data = Platform.getResource( sceneId + 7 );

        int pos = 0;
        byte maxCount = 0;

        chainData = data;

        pos++;
        chainOffsets = new short[sceneChainCount = data[0]][];


        byte count;

        for ( int chain = 0; chain < sceneChainCount; chain++ ) {

            // Tracks the largest entry count over all chains, so the scratch arrays allocated
            // afterwards fit any chain.
            if ( ( count = data[pos++] ) > maxCount ) {
                maxCount = count;
            }

            chainOffsets[chain] = new short[count];

            for ( int entry = 0; entry < count; entry++ ) {
                // Stores where the entry starts, so later code can jump straight to it without
                // walking the blob again.
                chainOffsets[chain][entry] = ( short ) pos;

                // Each entry begins with a kind byte and one more byte; kind 2 carries two extra
                // bytes and kind 3 carries one.
                byte kind = data[pos++];
                pos++;

                if ( kind == 2 ) {

                    pos += 2;

                } else if ( kind == 3 ) {

                    pos++;

                }

                // Each step is two bytes, then an unsigned argument count, then that many opcodes
                // with their operands.
                byte stepCount = data[pos++];

                for ( int step = 0; step < stepCount; step++ ) {

                    pos += 2;

                    // Masked to read the count as unsigned, so values 128–255 are not treated as
                    // negative.
                    int argCount = data[pos++] & 255;

                    for ( int arg = 0; arg < argCount; arg++ ) {

                        int opcode;

                        // Skip the operand bytes of each opcode.
                        switch ( opcode = data[pos++] & 255 ) {

                            // Opcodes with no case carry no operand bytes; each size here must
                            // match the data, or every offset recorded afterwards is shifted.
                            case 11:
                                pos += 4;
                                break;

                            case 12:
                                pos += 4;
                                break;

                            case 13:
                                pos += 5;
                                break;

                            case 21:
                                pos += 4;
                                break;

                            case 22:
                                pos++;
                                break;

                            case 23:
                                pos++;
                                break;

                            case 24:
                                pos++;
                                break;

                            case 31:
                                pos += 4;
                                break;

                            case 32:
                                pos++;
                                break;

                            case 34:
                                pos += 3;
                                break;

                            case 35:
                                pos += 5;
                                break;

                            case 36:
                                pos += 7;
                                break;

                            case 37:
                                pos++;
                                break;

                            case 38:
                                pos += 3;
                                break;

                            case 39:
                                pos += 5;
                                break;

                            case 41:
                                pos += 4;
                                break;

                            case 42:
                                pos++;
                                break;

                            case 43:
                                pos++;
                                break;

                            case 44:
                                pos++;
                                break;

                            case 101:
                                pos += 3;
                                break;

                            case 102:
                                pos += 3;
                                break;

                            case 103:
                                pos += 2;
                                break;

                            case 104:
                                pos += 2;
                                break;

                            case 105:
                                pos++;
                                break;

                            case 106:
                                pos++;
                                break;

                            case 107:
                                pos++;
                                break;

                        }

                    }

                }

            }

        }

        // All scratch arrays share the largest entry count; when no chain has entries they all
        // have length 0.
        opcodes = new byte[maxCount];
        operands = new byte[maxCount];
        scriptActor = new short[maxCount];
        extras = new byte[maxCount];
        chainPos = new short[maxCount];
        slotWaits = new short[maxCount];
        chainStepsLeft = new byte[maxCount];
        flags = 0;

        if ( sceneId == 6 ) {

            // Each difficulty owns three consecutive resources (layout, cells, tiles); difficulty
            // 2 gives ids 20, 21 and 22.
            int baseIndex = 14 + difficulty * 3;
            int mapIdx = 44;
            int spriteIdx = 80;

            // The view's tile size comes from frame 0 of sheet 80.
            Point.initView( Actor.viewWidth, Actor.viewBottom, sheets[spriteIdx].frameWidth( 0 ), sheets[spriteIdx].frameHeight( 0 ) );

            byte[] layout = Platform.getResource( baseIndex + 0 );

            byte[] cells;

            mapCells = cells = Platform.getResource( baseIndex + 1 );

            // Same length as the map cells and filled with -1.
            foundCoinCells = new byte[cells.length];

            for ( int k = 0; k < foundCoinCells.length; k++ ) {
                foundCoinCells[k] = -1;
            }

            byte[] tiles = Platform.getResource( baseIndex + 2 );

            mapBytes = Platform.getResource( mapIdx );

            Point.loadMap( 0, layout, cells, tiles, sheets[spriteIdx], true, 16, 0, 0 );

            // Actor movement is bounded by the map size held in entries 4 and 5 of map 0's info.
            Actor.boundLeft = 0;
            Actor.boundTop = 0;
            Actor.boundRight = Point.mapInfo[0][4];
            Actor.boundBottom = Point.mapInfo[0][5];

            // Actor coordinates carry 8 fractional bits, so shifting by 8 gives whole pixels for
            // the camera.
            Point.setCamera( 0, cameraActor.positions[0][0] >> 8, cameraActor.positions[0][1] >> 8 );

        }

        // Scenes 1, 2 and 4 each load a map from their own triple of resources, three ids apart,
        // drawn with sheet 92.
        if ( sceneId == 1 ) {
            loadMapScene( 0, 45, 92 );
        }

        if ( sceneId == 2 ) {
            loadMapScene( 0, 48, 92 );
        }

        if ( sceneId == 4 ) {
            loadMapScene( 0, 51, 92 );
        }

        // Closes the pack opened at the start of this method.
        Platform.flush();

    }


    /**
     * Loads the layout, cells and tiles at mapIndex, mapIndex + 1 and mapIndex + 2 with 16×16
     * tiles and sheet 92, and clamps actors to the map.
     */
    private static void loadMapScene( int unused, int mapIndex, int unusedSheet ) {

        requestSheet( 92, 1, 0, 1 );

        applySheetRequests();

        Platform.openResource( "/7" );
        Point.initView( Actor.viewWidth, Actor.viewBottom, 16, 16 );

        byte[] layout = Platform.getResource( mapIndex );

        mapCells = Platform.getResource( mapIndex + 1 );

        Point.loadMap( 0, layout, mapCells, Platform.getResource( mapIndex + 2 ), sheets[92], true, 16, 0, 0 );

        Actor.boundLeft = 0;
        Actor.boundTop = 0;
        Actor.boundRight = Point.mapInfo[0][4];
        Actor.boundBottom = Point.mapInfo[0][5];

        // Clears the two positions that updateScroll moves toward their targets.
        viewX = 0;
        viewY = 0;

        Point.setCamera( 0, cameraActor.positions[0][0] >> 8, cameraActor.positions[0][1] >> 8 );

    }


    /**
     * Selects the font style, then draws through the shared platform graphics context.
     */
    static void drawText( int fontId, String text, int x, int y, int align ) {
        font.setPalette( fontId );
        font.drawString( Platform.graphics, text, x, y, align, true );
    }


    /**
     * Draws the number with style 1 and anchor 3.
     */
    static void drawValue( int value, int x, int y, int align ) {
        font.setPalette( 1 );
        font.drawString( Platform.graphics, "" + value, x, y, 3, true );
    }


    static int getDayStringId() {
        // 793 when no script is active (negative id), otherwise 792.
        return runningScript < 0 ? 793 : 792;
    }


    static String getDateText( int variant ) {
        String dateText;

        // mode 7 shows text 265 once lastMode reaches 6, otherwise 1005; the final else, text
        // 663, covers variant 1 on menu 3 when that menu's info kind is 3 or 4.
        if ( mode == 7 ) {

            dateText = lastMode == 6 ? Platform.getText( 265 ) : Platform.getText( 1005 );

        } else if ( variant != 1 || currentMenu != 3 || menuInfo[currentMenu][1] != 3 && menuInfo[currentMenu][1] != 4 ) {

            int day;
            // Subtracts the part of a day change still animating, so the shown date follows the
            // animation; stats[10] 40 with statDeltas[10] 5 << 8 gives day 35.
            int monthId = getMonthIndex( ( day = stats[10] - ( statDeltas[10] >> 8 ) ) );

            int dayOfYear = day % 365;
            int dayInMonth = 0;

            int m = 0;

            // Subtracts month lengths until the remainder fits; day 35 with a 31-day first month
            // gives day 4 of month 1, shown as "05".
            for ( m = 0; m < 12; m++ ) {

                if ( dayOfYear < monthLengths[m] ) {
                    dayInMonth = dayOfYear;
                    break;
                }

                dayOfYear -= monthLengths[m];

            }

            // Prefixing "0" and keeping the last two characters pads the day: 5 gives "05", and 12
            // gives "012", which becomes "12".
            String dayText = "0" + ( dayInMonth + 1 );

            dateText = Platform.getText( monthId + 233 ) + " " + dayText.substring( dayText.length() - 2 );

        } else {

            dateText = Platform.getText( 663 );

        }

        return dateText;

    }


    /**
     * Uses the same month walk as getDateText; a day past the sum of all twelve lengths falls back
     * to month 0.
     */
    private static int getMonthIndex( int dayCount ) {
        int dayOfYear = dayCount % 365;
        int monthId = 0;
        int m = 0;

        for ( m = 0; m < 12; m++ ) {

            if ( dayOfYear < monthLengths[m] ) {
                monthId = m;
                break;
            }

            dayOfYear -= monthLengths[m];

        }

        return monthId;
    }


    /**
     * Total days before month months; months 2 gives monthLengths[0] + monthLengths[1].
     */
    private static int sumMonthDays( int months, int unused ) {
        int total = 0;

        for ( int m = 0; m < months; m++ ) {
            total += monthLengths[m];
        }

        return total;

    }


    static void adjustStat( int index, int delta, int frames ) {
        dirty = true;

        // Trims the delta so the stat never drops below zero; a stat of 3 with delta -5 is changed
        // by -3.
        if ( stats[index] + delta < 0 ) {
            delta = -stats[index];
        }

        stats[index] += delta;

        // Stat 5 moves stats 6 and 21 by the same trimmed amount in the opposite direction.
        if ( index == 5 ) {
            stats[6] -= delta;
            stats[21] -= delta;
        }

        // Queues the change in 8-bit fixed point for updateStats, to be drained over that many frames.
        statDeltas[index] += delta << 8;
        frameCounts[index] = frames;

        if ( index == 10 ) {

            // Day changes add to the total in stats[22] and, for activity 1 or 3, to stats[25] or
            // stats[24].
            stats[22] += delta;

            if ( stats[7] == 1 ) {
                stats[25] += delta;
            } else if ( stats[7] == 3 ) {
                stats[24] += delta;
            }

        } else if ( index == 1 ) {

            // Stat 1 is capped by stats[2]; statDeltas still animates the full delta.
            if ( stats[index] > stats[2] ) {
                stats[index] = stats[2];
            }

            leftFlashTime = 1000;

            if ( delta < 0 ) {
                // Losses of stat 1 build up in stats[17].
                stats[17] += Math.abs( delta );
            }

        } else if ( index == 0 ) {

            // Stat 0 also feeds levelGrid[6][0], which is capped by stats[3].
            levelGrid[6][0] += delta;

            if ( levelGrid[6][0] > stats[3] ) {
                levelGrid[6][0] = stats[3];
            }

            rightFlashTime = 1000;

        } else if ( index == 12 ) {

            // Losses of stat 12 build up in stats[23] (subtracting a negative delta) and gains in
            // stats[32].
            if ( delta < 0 ) {
                stats[23] -= delta;
            } else {
                stats[32] += delta;
            }

        }

    }


    static void updateStats() {
        int row;

        for ( int index = 0; index < 33; index++ ) {

            if ( statDeltas[index] != 0 ) {

                // The count drops before the division below; value 4 with statDeltas 1024 drains 341,
                // 341 and 342 over three frames, reaching zero when the count hits 1.
                frameCounts[index]--;

                if ( index == 5 ) {

                    // Stat 5 passes its negated share for this frame to advanceTicks and raises
                    // redrawFlags bit 4.
                    advanceTicks( -statDeltas[index] / frameCounts[index] );

                    redrawFlags |= 4;

                } else if ( index == 1 ) {

                    redrawFlags |= 1;

                } else if ( index == 10 ) {

                    // While a day change animates with prevJourneyState at 2, enemies are updated with
                    // no time delta every frame.
                    if ( prevJourneyState == 2 ) {
                        updateEffects( 0 );
                    }

                    // Ticks effects only when this frame's drain crosses a whole-unit boundary;
                    // statDeltas 600 with a share of 200 goes from 2 to 1 in the integer part.
                    if ( ( statDeltas[index] - 1 >> 8 ) - ( statDeltas[index] - statDeltas[index] / frameCounts[index] - 1 >> 8 ) >= 1 && journeyState != 1 ) {

                        for ( row = 0; row < effects.length; row++ ) {

                            // Effects in state 0 or 1 are skipped.
                            if ( effects[row][6] != 1 && effects[row][6] != 0 ) {

                                // Counters of 10 or more always count down; smaller counters count
                                // down only while stats[5] is nonzero, otherwise the effect is
                                // reset to state 0.
                                if ( effects[row][5] != 0 && ( effects[row][5] >= 10 || stats[5] != 0 ) ) {

                                    effects[row][5]--;

                                } else {

                                    if ( effects[row][6] == 3 ) {
                                        scriptPaused = false;
                                    }

                                    effects[row][6] = 0;

                                }

                            }

                        }

                    }

                    redrawFlags |= 1;

                }

                statDeltas[index] -= statDeltas[index] / frameCounts[index];

            }

            // Recaps stat 1 every frame, so it follows stats[2] even when stats[2] drops.
            if ( index == 1 && stats[1] > stats[2] ) {
                stats[1] = stats[2];
            }

        }

    }


    static void setTravelPace( int activity, boolean notify ) {

        // The previous activity is saved only on a real change, so a repeated call keeps the older
        // activity in stats[8].
        if ( activity != stats[7] ) {
            stats[8] = stats[7];
        }

        stats[7] = activity;
        musicTrack = activity + 1;

        // When journeyState is 5 or 7, nothing is notified; positive activities switch to state 3 unless
        // journeyState is already 3, and zero or negative ones switch to state 1.
        if ( notify && journeyState != 5 && journeyState != 7 ) {

            if ( stats[7] > 0 ) {

                if ( journeyState != 3 ) {
                    setState( 3, 0 );
                }

            } else {

                setState( 1, 0 );

            }

        }

        bestTime |= 1;
        redrawFlags |= 1;

    }


    static int[] computeScores() {
        int totalScore = 0;
        int count = 0;
        int sumRatings = 0;

        for ( int row = 0; row < 5; row++ ) {

            // Rows 0–4 with status other than 6 score 200 plus 100 per 50 points of value; a value
            // of 120 gives rating 2 and adds 400.
            if ( levelGrid[row][1] != 6 ) {

                int rating = levelGrid[row][0] / 50;

                count++;
                sumRatings += rating;
                totalScore += 200 + rating * 100;

            }

        }

        // The average rating is capped at 3; with no row counted it is 0.
        int avgBonus = count == 0 ? 0 : sumRatings / count;

        if ( avgBonus > 3 ) {
            avgBonus = 3;
        }

        totalScore += 50;
        totalScore += stats[1] / 25;
        totalScore += stats[12] / 5;

        // The whole total is multiplied by vars[1] + 1.
        totalScore *= vars[1] + 1;

        return new int[]{totalScore, count, avgBonus};

    }


    static int computeRating() {
        // Starts at 5000 and loses 10 per elapsed day (stats[10] minus stats[11]); 30 days gives
        // 4700.
        int rating = 5000 - ( stats[10] - stats[11] ) * 10;

        rating += stats[12];

        int row;

        for ( row = 2; row < 5; row++ ) {

            if ( levelGrid[row][1] != 6 ) {
                rating += 500;
            }
        }

        rating += stats[28] * 50;

        for ( row = 0; row < 6; row++ ) {

            if ( enemyStates[row][0] == 2 ) {
                rating += 150;
            }

        }

        rating += stats[29] * 30 + stats[30] * 20 + stats[31] * 10;
        // Adds half the rating once for each unit of vars[16].
        rating += ( rating / 2 ) * vars[16];

        if ( rating < 0 ) {
            rating = 0;
        }

        // The first matching condition wins; the percentage tests compare stats[24] and stats[25]
        // with elapsed days.
        playerTitle = 0;

        if ( stats[23] == 0 ) {
            playerTitle = 1;
        } else if ( stats[23] >= 1000 ) {
            playerTitle = 2;
        } else if ( 100 * stats[24] / ( stats[10] - stats[11] ) > 75 ) {
            playerTitle = 3;
        } else if ( stats[26] >= 6 ) {
            playerTitle = 4;
        } else if ( 100 * stats[25] / ( stats[10] - stats[11] ) > 75 ) {
            playerTitle = 5;
        } else if ( stats[27] >= 6 ) {
            playerTitle = 6;
        }

        return rating;

    }


    private static void drawScoreScreen() {
        // Draws two panel frames of sheet 90, a title, eight labels 13 pixels apart, a marker
        // frame beside each, and the eight resultValues values.
        computeScores();

        sheets[90].drawFrame( Platform.graphics, 0, Platform.screenWidth >> 1, 110, 0, 0, 0 );

        sheets[90].drawFrame( Platform.graphics, 1, Platform.screenWidth >> 1, 110, 0, 0, 0 );

        drawText( 0, Platform.getText( 285 ), 90, 32, 17 );

        for ( int i = 0; i < 8; i++ ) {
            drawText( 0, Platform.getText( i + 275 ), 105, 56 + i * 13, 24 );
        }

        for ( int i = 0; i < 8; i++ ) {

            sheets[90].drawFrame( Platform.graphics, 25, 140, 59 + i * 13, 0, 0, 0 );

        }

        for ( int i = 0; i < 8; i++ ) {
            drawText( 0, resultValues[i], 140, 56 + i * 13, 17 );
        }

        // playerTitle 0–6 selects text 268–274 for the rank line.
        drawText( 0, Platform.getText( 283 ) + Platform.getText( 268 + playerTitle ), Platform.screenWidth >> 1, 175, 17 );
        drawText( 0, Platform.getText( 284 ) + lastRating, Platform.screenWidth >> 1, 160, 17 );

    }


    static void insertScore( int score ) {

        // The first slot with a lower score takes the new one; ties go below existing entries, and
        // slot 4 drops off. With scores 900, 500, 300, a score of 600 lands in slot 1.
        for ( int slot = 0; slot < 5; slot++ ) {

            if ( score > highScores[slot] ) {

                for ( int shift = 4; shift > slot; shift-- ) {
                    highScores[shift] = highScores[shift - 1];
                    highScoreTitles[shift] = highScoreTitles[shift - 1];
                    highScoreNames[shift] = highScoreNames[shift - 1];
                }

                highScores[slot] = score;
                highScoreTitles[slot] = playerTitle;
                highScoreNames[slot] = names[0];

                return;

            }

        }

    }


    static void resetScroll() {
        if ( shopEntryX != -1 ) {

            // Targets actor itemSlot[0] minus half a screen in 8-bit fixed point, clamped to 0
            // through screenWidth << 8.
            viewX = actors[itemSlot[0]].positions[0][0] - ( Platform.screenWidth >> 1 << 8 );

            if ( viewX < 0 ) {
                viewX = 0;
                viewTargetX = 0;
            } else if ( viewX > Platform.screenWidth << 8 ) {
                viewTargetX = viewX = Platform.screenWidth << 8;
            }

            // Clearing shopEntryX makes the next call take the else branch, which snaps both
            // positions to screenWidth << 8.
            viewStepX = 0;
            shopEntryX = -1;

        } else {
            viewX = viewTargetX = Platform.screenWidth << 8;
        }

        viewTargetY = 0;
        viewY = 0;

    }


    // Steps each position toward its target, snapping to it once the step would overshoot.
    private static void updateScroll() {
        if ( viewX != viewTargetX ) {

            // Equal signs of the distance before and after the step mean no overshoot; at 100
            // toward 150 by 30 the distances are -50 then -20, so it steps, and from 130 it snaps
            // to 150.
            if ( ( viewX + viewStepX - viewTargetX ^ viewX - viewTargetX ) >= 0 ) {
                viewX += viewStepX;
            } else {
                viewX = viewTargetX;
            }

        }

        if ( viewY != viewTargetY ) {

            if ( ( viewY + viewStepY - viewTargetY ^ viewY - viewTargetY ) >= 0 ) {
                viewY += viewStepY;
            } else {
                viewY = viewTargetY;
            }

        }

    }


    static void drawPapersScreen() {
        int width = Platform.screenWidth;
        int height = Platform.screenHeight;
        // Clears the screen, then draws the panel, title 1010 and, when hints exist, the current
        // group page.
        Platform.fillRect( Platform.graphics, 0, 0, width, height );

        sheets[90].drawFrame( Platform.graphics, 0, Platform.screenWidth >> 1, 120, 0, 0, 0 );

        sheets[90].drawFrame( Platform.graphics, 1, Platform.screenWidth >> 1, 120, 0, 0, 0 );

        drawText( 1, Platform.getText( 1010 ), Platform.screenWidth >> 1, 44, 17 );

        if ( phaseStep > 0 ) {

            drawTextLine();

            if ( errandCount > 0 ) {

                int color = 0;

                // The state line's style follows the shown errand's state: 1 gives style 1, 3 gives
                // style 2, and anything else gives style 0.
                if ( infoText != "" ) {

                    if ( enemyStates[errandSlots[errandPage]][0] == 1 ) {
                        color = 1;
                    } else if ( enemyStates[errandSlots[errandPage]][0] == 2 ) {
                        color = 0;
                    } else if ( enemyStates[errandSlots[errandPage]][0] == 3 ) {
                        color = 2;
                    }

                }

                drawText( color, infoText, Platform.screenWidth >> 1, 127, 17 );

                int pageCount = errandCount == 0 ? 1 : errandCount;

                // Shows the 1-based page number out of errandCount.
                drawText( 0, Platform.getText( 1012 ) + " " + ( errandPage + 1 ) + "/" + pageCount, Platform.screenWidth >> 1, 178, 3 );

                // Frames 2 and 3 are drawn only when there is more than one page to move between.
                if ( errandCount > 1 ) {

                    sheets[90].drawFrame( Platform.graphics, 2, 30, 46, 0, 0, 0 );

                    sheets[90].drawFrame( Platform.graphics, 3, 145, 46, 0, 0, 0 );

                }

            }

        }

    }


    static void initStripScroll() {
        // The budget starts at the width of frame 60 of sheet 9, in 8-bit fixed point.
        stripScroll = sheets[9].frameWidth( 60 ) << 8;
    }


    static void advanceTicks( int delta ) {
        stripScroll += delta;

        // Wraps a non-negative budget back below zero in steps of frame 72's width; the loop ends
        // only if that width is positive.
        while ( stripScroll >= 0 ) {
            stripScroll -= sheets[9].frameWidth( 72 ) << 8;
        }

        sprites[5].update( Platform.frameTime );

        // In mode 7 only sprite 5 animates; enemies are not updated.
        if ( mode == 7 ) {
            return;
        }

        updateEffects( delta );

    }


	static void drawMenu(int unusedA, int unusedB, boolean firstRun) {
		redrawFlags = -1;

		int i, j, k;
		if ((~0 & 1) != 0 || (redrawFlags & 2) != 0) {
			// This first pass only counts the icons that will be drawn, so the row can be centred.
			for (k = i = 0; i < 5; i++) {
				if ((vars[33] & (1 << i)) != 0 && ((vars[34 + menuInfo[currentMenu][1]] & (1 << (i * 2))) != 0 || (vars[34 + menuInfo[currentMenu][1]] & (1 << (i * 2 + 1))) != 0))
					k++;
			}
			if (k != 0) {
				int iconWidth = sheets[9].frameWidth(80);
				// Centres the row: with iconWidth = 20 and 3 icons, k starts 20 pixels left of the
				// screen middle, and each drawn icon then moves k on by iconWidth.
				k = (Platform.screenWidth >> 1) - (iconWidth >> 1) * (k - 1);
				for (i = 0; i < 5; i++) {
					if ((vars[33] & (1 << i)) != 0) {
						j = -1;
						// j ends at 0 when only bit 2i is set, 1 when only bit 2i+1 is set, and 2
						// when both are; -1 means neither, so no icon is drawn.
						if ((vars[34 + menuInfo[currentMenu][1]] & (1 << (i * 2))) != 0)
							j += 1;
						if ((vars[34 + menuInfo[currentMenu][1]] & (1 << (i * 2 + 1))) != 0)
							j += 2;
						if (j >= 0) {
							sheets[9].drawFrame(Platform.graphics, j + 80, k, 205, 0, 0, 0);
							sheets[9].drawFrame(Platform.graphics, i + 86, k, 205, 0, 0, 0);
							// Icon 3 on menus 15, 13, 53, 26 and 23 is drawn as frame 84 at two
							// heights instead, unless firstVisible is non-zero or the level-info
							// value is odd.
							if ((currentMenu != 15 && currentMenu != 13 && currentMenu != 53 && currentMenu != 26 && currentMenu != 23) || i != 3 || firstVisible != 0
									|| (menuInfo[currentMenu][1] & 1) != 0)
								sheets[9].drawFrame(Platform.graphics, j + 83, k, 205, 0, 0, 0);
							else {
								sheets[9].drawFrame(Platform.graphics, 84, k, 203, 0, 0, 0);
								sheets[9].drawFrame(Platform.graphics, 84, k, 207, 0, 0, 0);
							}
							k += iconWidth;
						}
					}
				}
			}

			// subtitles
			for (i = 0; i < menuSubtitleTable.length; i++) {
				// Each menuSubtitleTable row maps a menu id in column 0 to a subtitle string for each
				// level-info variant; the last matching row wins, no row is taken while flags 5,
				// 11 or 18 are set, and otherwise headlineTextId keeps its earlier value.
				if (currentMenu == menuSubtitleTable[i][0] && !Platform.isPressed(5) && !Platform.isPressed(11) && !Platform.isPressed(18)) {
					headlineTextId = menuSubtitleTable[i][1 + menuInfo[currentMenu][1]];
				}
			}
			if (headlineTextId != -1) {
				String subtitle, savedMessage;
				{
					subtitle = Platform.getText(headlineTextId);

					sheets[63].drawFrame(Platform.graphics, 12, Platform.screenWidth >> 1, 60, 0, 0, 0);
					font.setPalette(1);
					// expand placeholders of the subtitle without losing the current message
					savedMessage = messageText;
					messageText = subtitle;
					GameScreens.expandPlaceholders();
					subtitle = messageText;
					messageText = savedMessage;
					short[] lines = font.wrapText(subtitle, 110);
					// Setting messageLines to null makes the next drawTextLine call wrap
					// messageText again.
					messageLines = null;
					font.drawText(Platform.graphics, subtitle, lines, Platform.screenWidth >> 1, 60, 0, -1, 3, -1);
				}
			}

			// Items are drawn 3 pixels higher, and menuY is restored afterwards so the shift does
			// not build up across frames.
			menuY -= 3;
			drawMenuItems(55, 57, 0, menuX, menuY, measureMenuWidth());

			GameScreens.drawScrollingMenu(0, 0, 1);

			menuY += 3;

			// Draw cursor sprite
			sprites[2].setAnimation(10, -1);

			playWrapAnimation(currentMenu, true);

			playWrapAnimation(currentMenu, false);

			// The cursor is placed at menuX horizontally and at highlightY vertically.
			sprites[2].x = menuX;
			sprites[2].y = highlightY;
			updateAndDraw(sprites[2]);
		}
	}


	/**
	 * Draws a centred message: string 935 at y 100 for menu 11, or string 663 at y 80 for any
	 * other menu. Box frame 1 or 2 is chosen by phase and screen, the text sits at menuY - 2 *
	 * cursorX, and the scrolling menu is drawn last.
	 */
	static void showMessageBox() {
		int messageId = 11 == currentMenu ? 935 : 663;

		measureMenuWidth();
		font.measureText(Platform.getText(messageId), null);

		if (screenPhase == 12) {
			font.measureText(Platform.getText(124) + " : " + Platform.getText(97), null);
			sheets[9].frameWidth(70);
		}

		menuY = 11 == currentMenu ? 100 : 80;

		if (39 == phase && 14 != mode)
			sheets[63].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 80 - 3, 0, 0, 0);
		else
			sheets[63].drawFrame(Platform.graphics, 2, Platform.screenWidth >> 1, 80 + 32 + 3, 0, 0, 0);

		drawText(1, Platform.getText(messageId), Platform.screenWidth >> 1,
				menuY - 2 * rowHeight, 3);

		GameScreens.drawScrollingMenu(0, 0, 1);
	}


	/**
	 * Clears the Vibration option, the Trail boss unlock and the three minigame unlock counts;
	 * unlockedCounts must already be allocated.
	 */
	static void resetCounters() {
		vibrationEnabled = false;
		trailBossUnlock = 0;
		unlockedCounts[0] = 0;
		unlockedCounts[1] = 0;
		unlockedCounts[2] = 0;
	}

	/** The loaders' stage 0: a load starts with no timed page pending. */
	static void resetTimers() {
		delayTimer = 0;
	}


	/**
	 * Starts a new game: clears the OT record, resets entry, player and story state, then stores a
	 * save record. When screen is 6 and the world value from actionTable is 38, the high-score
	 * tables and counters are cleared too, and every OT byte except bytes 1 and 1179 is zeroed.
	 */
	static void resetGameProgress() {
		short world = actionTable[0][menuInfo[0][1]];
		boolean fullReset = false;

		if (mode == 6 && world == 38) {
			fullReset = true;
		}

		int i;
		{
			// clear the "OT" record, keeping only a few entries
			byte[] record = Platform.loadRecord("OT");
			if (record != null) {
				for (i = 0; i < record.length; i++) {
					if (fullReset) {
						if (i != 1 && i != 1179)
							record[i] = 0;
					} else if (i != 1 && i != 1179 && (i < 1113 || i >= 1178) && i != 1181) {
						record[i] = 0;
					}
				}

				Platform.saveRecord("OT", record);
			}
		}

		if (fullReset) {
			highScores = new int[5];
			highScoreTitles = new byte[5];
			highScoreNames = new String[5];

			trailBossUnlock = 0;
			unlockedCounts[0] = 0;
			unlockedCounts[1] = 0;
			unlockedCounts[2] = 0;

			lastRating = 0;
			playerTitle = 0;
		}

		// levelIndex -1 and all entryIds at -1 mean that no entry is loaded yet.
		levelIndex = -1;
		for (i = 0; i < entryIds.length; i++)
			entryIds[i] = -1;

		visitedCount = 0;
		// visitedEntries records visited entries in order and visitedCount is its fill count; slot 0 holds
		// -1 as a start marker.
		visitedEntries = new int[entryTable.length];
		visitedEntries[(visitedCount++)] = -1;
		animPhase = 2;
		specialEntryCount = 0;
		foodCapTier = 0;
		healthCapTier = 0;

		// -- reset player sheet
		for (i = 0; i < 17; i++)
			vars[i] = 0;
		// vars[1] comes from level-info row 43 and indexes startValues below.
		vars[1] = menuInfo[43][1];

		vars[4] = 0;

		vars[8] = 0;
		vars[9] = 0;

		for (i = 0; i < 33; i++)
			stats[i] = 0;

		stats[12] = startingMoney[vars[1]];
		stats[9] = 5;
		// stats[11] and stats[10] both start at the value sumMonthDays returns for
		// menuInfo[47][1] + 2.
		stats[11] = sumMonthDays(menuInfo[47][1] + 2, 0);
		stats[10] = stats[11];

		motionScript = -1;
		for (i = 0; i < scriptDone.length; i++)
			scriptDone[i] = 0;

		for (i = 0; i < enemyStates.length; i++) {
			enemyStates[i][0] = 0;
			enemyStates[i][2] = 0;
		}

		// slotWeights start at column 0 of the first 18 slotParams rows, so slotParams needs
		// at least 18 rows.
		for (i = 0; i < 18; i++) {
			slotWeights[i] = slotParams[i][0];
			slotCooldowns[i] = 0;
		}

		runningScript = -1;

		for (i = 0; i < 3; i++)
			entryDone[i] = 0;

		// All nine levelGrid rows, ids 8 to 16, get type 0 and value 198.
		for (i = 8; i <= 16; i++) {
			levelGrid[i - 8][1] = 0;
			levelGrid[i - 8][0] = 198;
		}
		facingDirection = 1;

		friendName = "";

		// With saveValid false, hasSaveData reports no save until the flag is set again.
		saveValid = false;

		GameScreens.storeSaveRecord();
	}


	/**
	 * Returns true only when an OT record exists and saveValid is set.
	 */
	private static boolean hasSaveData() {
		byte[] record = Platform.loadRecord("OT");

		if (record != null && saveValid)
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
	static void drawSoftKeys() {
		if (leftSoftKey > -1) {
			drawText(1, Platform.getText(leftSoftKey), 2, Platform.screenHeight, 36);
		} else if (leftSoftKey == -2) {
			updateAndDraw(sprites[3]);
		}

		if (rightSoftKey > -1) {
			drawText(1, Platform.getText(rightSoftKey), Platform.screenWidth - 2, Platform.screenHeight, 36 + 4);
		} else if (rightSoftKey == -2) {
			updateAndDraw(sprites[4]);
		}
	}


	static void setSoftKeyTexts(int leftTextId, int rightTextId) {
		leftSoftKey = leftTextId;
		rightSoftKey = rightTextId;
	}


	/**
	 * Sets the soft keys as sprites instead of text; passing -1 for either argument clears that
	 * key. The right sprite sits 23 pixels in from the right edge at the bottom of the screen.
	 */
	static void setSoftKeySprites(int leftAnimation, int rightAnimation) {
		if (leftAnimation != -1) {
			sprites[3].setAnimation(leftAnimation, -1);
			leftSoftKey = -2;
		} else
			leftSoftKey = -1;

		if (rightAnimation != -1) {
			sprites[4].setAnimation(rightAnimation, -1);
			sprites[4].x = Platform.screenWidth - 23;
			sprites[4].y = Platform.screenHeight;

			rightSoftKey = -2;
		} else
			rightSoftKey = -1;
	}


	/**
	 * Shows string 978 again, using the position, width and height of the previous message.
	 */
	static void repeatMessage(int slot, int style) {
		showTextId(978, messageX, messageY, messageWidth, messageHeight, style);
	}


	static void showTextId(int key, int x, int y, int maxWidth, int height,
			int style) {
		messageTextId = key;
		showTextString(Platform.getText(key), x, y, maxWidth, height, style);
	}


	/**
	 * Stores the message and its layout for drawTextLine, using the first element of the wrap
	 * result as the line count. With height -1 the box height becomes line count times line pitch,
	 * so 3 lines at pitch 12 give 36; messageRows is the number of whole lines that fit, here 3.
	 */
	static void showTextString(String text, int x, int y, int maxWidth,
			int height, int style) {
		messageText = text;
		GameScreens.expandPlaceholders();
		// messageFirstLine 0 marks the message as active; -1 makes drawTextLine skip drawing.
		messageFirstLine = 0;
		if (height == -1)
			messageHeight = Platform.screenWidth;
		else
			messageHeight = height;
		messageX = x;
		messageY = y;
		messageWidth = maxWidth;

		messageLines = font.wrapText(messageText, messageWidth);
		int linePitch = font.lineHeight() + font.lineGap();

		// height -1: fit the box to the number of wrapped lines
		if (height == -1)
			messageHeight = messageLines[0] * linePitch;

		messageRows = messageHeight / linePitch;

		messageStyle = style;
	}


	/**
	 * Draws the stored message, and wraps it first if messageLines was cleared.
	 */
	static void drawTextLine() {
		if (messageFirstLine == -1)
			return;

		font.setPalette(messageStyle);

		if (messageLines == null)
			messageLines = font.wrapText(messageText, messageWidth);
		font.drawText(Platform.graphics, messageText, messageLines, messageX, messageY,
				messageFirstLine, messageRows, 3, -1);
	}


	// inserts the actor into the list, sorted by depth
	static void insertActor(Actor actor) {
		// For the first actor there are no neighbours, so the code below makes it both head and
		// tail.
		if (actorCount == 0) {
			actor.next = -1;
			actor.prev = -1;
		} else {
			// Finds the first actor that is deeper than the new one; actors of equal depth stay in
			// front of it, so ties keep the order they were added in.
			for (currentActor = firstActor; currentActor != -1
					&& actors[currentActor].depth <= actor.depth; currentActor = actors[currentActor].next)
				;

			// Links the new actor in before that one; its index is actorCount because the actor is
			// stored in that slot at the end.
			if (currentActor != -1) {
				actor.prev = actors[currentActor].prev;
				actor.next = currentActor;
				if (actors[currentActor].prev != -1)
					actors[actors[currentActor].prev].next = actorCount;
				actors[currentActor].prev = actorCount;
			} else {
				// When no actor is deeper, the new one is appended after the current tail.
				actor.prev = lastActor;
				actor.next = currentActor;
				actors[lastActor].next = actorCount;
			}
		}

		if (actor.prev == -1) {
			firstActor = actorCount;
		}

		if (actor.next == -1) {
			lastActor = actorCount;
		}

		// The capacity is actors.length; adding beyond it throws ArrayIndexOutOfBoundsException.
		actors[actorCount++] = actor;
	}


	/**
	 * Empties the actor list by dropping every reference and resetting the count, then requests
	 * garbage collection.
	 */
	private static void clearActors() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		fireRate = 0;
		actorCount = 0;
		firstActor = -1;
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
		if (slot == 0 && value == 1 && enemyStates[index][slot] != 1)
			stats[28]++;

		if (slot == 2) {
			enemyStates[index][slot] += (byte) value;
		} else {
			if (slot == 0 && value == 1 && enemyStates[index][slot] != 1)
				enemyStates[index][1] = (byte) stats[10];
			enemyStates[index][slot] = (byte) value;
		}
	}


	/**
	 * Enemies in state 1 move to state 3 once the current map row's column 1 exceeds
	 * enemyStats[i][3] and their count exceeds enemyStats[i][2].
	 */
	static void updateEnemyStates() {
		for (int i = 0; i < enemyStates.length; i++) {
			int v = stageData[levelIndex][1];

			if (enemyStates[i][0] == 1 && v > enemyStats[i][3]
					&& enemyStates[i][2] > enemyStats[i][2]) {
				enemyStates[i][0] = 3;
			}
		}
	}


	/**
	 * Puts the enemy's count and threshold into vars[8] and [9] before running its action.
	 */
	static void enterEnemy(int index) {
		vars[8] = enemyStates[index][2];
		vars[9] = enemyStats[index][2];
		runAction(35 + (index << 1), 1);
	}


	static int currentEntryDifficulty() {
		return difficultyOf(levelIndex);
	}


	/**
	 * Maps an entry index to a tier using two rising bounds: with bounds 5 and 12, index 5 gives
	 * entryTierTable[0][0], indexes 6 to 12 give [0][1], and higher ones give [0][2].
	 */
	static int difficultyOf(int entryIndex) {
		if (entryIndex <= entryTierTable[2][0])
			return entryTierTable[0][0];

		if (entryIndex <= entryTierTable[2][1])
			return entryTierTable[0][1];

		return entryTierTable[0][2];
	}


	/**
	 * Sets bit levelIndex, shifted right by the tier's offset, in that tier's entryDone mask; for
	 * example, index 7 with offset 5 sets bit 2. levelIndex must be below 31 for the shift to
	 * hold.
	 */
	static void markEntryDone() {
		int tier = difficultyOf(levelIndex);
		int offset = entryTierTable[1][tier];
		entryDone[tier] |= ((1 << levelIndex) >> offset);

		panelEntry = -2;
	}


	/**
	 * Reads motionScriptConditions[index] as a list of conditions and returns false at the first one that
	 * fails. Opcode 0 reads a grid id and fails if its type is 6; opcodes 1 and 2 compare
	 * levelIndex or a stats entry against a number; opcode 3 reads a count and a list of ids and
	 * passes if any of them has type 0.
	 */
	static boolean checkMotionScriptConditions(int index) {
		int i = 0, j, k;
		boolean cond = true;

		if (index >= 0 && index < 14 && scriptDone[index] == 1)
			return false;

		if (index == -1)
			return false;

		for (i = 0; i < motionScriptConditions[index].length;) {
			j = motionScriptConditions[index][i++];

			switch (j) {
			case 0:
				j = motionScriptConditions[index][i++];
				if (levelGrid[j - 8][1] == 6)
					cond = false;
				break;

			case 1:

			case 2:
				// story var index
				if (motionScriptConditions[index][i - 1] == 1)
					k = levelIndex;
				else
					k = stats[motionScriptConditions[index][i++]];
				// math comparator
				j = motionScriptConditions[index][i++];
				// number
				int number = motionScriptConditions[index][i++];

				// Comparator 0 fails once the value has reached the number and comparator 1 fails
				// at or below it; a stats value of 4 with comparator 0 and number 4 fails. Any
				// other comparator passes.
				if ((j == 0 && k >= number) || (j == 1 && k <= number))
					cond = false;
				break;

			case 3:
				j = motionScriptConditions[index][i++];
				cond = false;
				for (k = 0; k < j; k++) {
					int gridId = motionScriptConditions[index][i++];
					if (levelGrid[gridId - 8][1] == 0)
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
	static void startMotionScript(int index) {
		motionScript = index;
		scriptPos = 1;

		stepScript();
	}


	/**
	 * Negative ids are placeholders resolved against the current grid id in vars[0];
	 * positive ids and unlisted negative ids come back unchanged. Each family adds vars[0]
	 * - 9 to its base, so grid id 9 gets the base itself.
	 */
	static int resolveEntryId(int id) {
		int type = levelGrid[vars[0] - 8][1];

		if (id == -1) {
			int rollRange = 2;

			// Grid id 9 widens the random range by one.
			if (vars[0] == 9) {
				rollRange += 1;
			}
			switch (Platform.random(0, rollRange)) {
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

			id += vars[0] - 9;
		} else if (id == -2) {
			id = 51 + (vars[0] - 9);
		}

		else if (id == -3) {
			if (type == 2)
				id = 63 + (vars[0] - 9);
			else if (type == 1)
				id = 59 + (vars[0] - 9);
			else
				id = 55 + (vars[0] - 9);
		}

		else if (id == -5) {
			id = 67 + (vars[0] - 9);
		} else if (id == -6) {
			id = 79 + (vars[0] - 9);
		} else if (id == -9) {
			id = 97 + (vars[0] - 9);
			// Grid id 12 has no entry in this family and yields -1.
			if (vars[0] == 12)
				id = -1;
		} else if (id == -10) {
			id = 107 + (vars[0] - 9);
		}
		return id;
	}


	// script entries are triples: motion type, actor slot, duration
	static void stepScript() {
		int stepReady = 0;

		if (motionScript != -1) {
			// In mode 1 a random triple is chosen while the script is at its start, re-rolling
			// while that triple's slot, read as a grid id, has type 6. The next call finds
			// scriptPos past 1, so a random script plays one triple and then ends.
			if (motionScripts[motionScript][0] == 1) { // random
				if (scriptPos == 1) {
					int gridId;
					for (;;) {
						scriptPos = 1 + Platform.random(0, motionScripts[motionScript].length / 3) * 3;
						gridId = motionScripts[motionScript][scriptPos + 1];

						if (levelGrid[gridId - 8][1] == 6)
							continue;
						stepReady = 1;
						break;
					}
				}
			} else {
				if (scriptPos < motionScripts[motionScript].length)
					stepReady = 1;
			}
		}

		// While scriptPaused is set, the script ends as if it were finished.
		if (stepReady == 1 && !scriptPaused) {
			short motionType = motionScripts[motionScript][scriptPos++];
			short slot = motionScripts[motionScript][scriptPos++];
			// The duration is multiplied by 20, so 3 becomes 60.
			int duration = motionScripts[motionScript][scriptPos++] * 20;

			actors[actorIds[slot]].motion = motionType;
			actors[actorIds[slot]].motionTimer = duration;
		} else {
			// Only scripts 0 to 13 are remembered as done, matching the check in
			// checkMotionScriptConditions.
			if (motionScript >= 0 && motionScript < 14)
				scriptDone[motionScript] = 1;

			scriptPos = 1;
			motionScript = -1;
		}
	}


	/**
	 * Records a new state and its argument, and keeps the previous argument in prevStateArg.
	 * prevJourneyState takes the previous state only when it differs, and stateTimer restarts at 0.
	 */
	static void setState(int state, int arg) {
		prevStateArg = journeyStateArg;
		if (journeyState != state)
			prevJourneyState = journeyState;
		journeyState = state;
		journeyStateArg = arg;
		journeyStatePass = 0;
	}


	/**
	 * Shows a message centred at the bottom with width 170. If menuId is not -1, it also sets bit
	 * 2 of menuInfo[menuId][3] and configures that menu below the text, with the text midpoint at
	 * 146 plus half its height. It then enters state 3 and state 4.
	 */
	static void showSelectionMenu(int messageStringId, int menuId) {
		int itemHeight;

		selectionMenuId = menuId;
		itemHeight = sheets[9].frameHeight(57) + 1;

		showTextId(messageStringId, Platform.screenWidth >> 1, Platform.screenHeight, 170, -1, 0);

		if (menuId != -1) {
			menuInfo[menuId][3] |= 2;

			configureMenu(menuId, Platform.screenWidth >> 1, Platform.screenHeight, true, itemHeight,
					17);
			visibleRows = 2;
			messageY = 146 + messageHeight / 2;

			// Menu items start below the text box plus one item height.
			menuY = 146 + messageHeight + itemHeight;
			dashCount = 0;
			blockWidth = 0;
		} else
			messageY = Platform.screenHeight - 40;

		blockCount = 80;

		changeState(3, 0);
		setTravelPace(0, false);

		menuInfo[3][1] = 3;
		setState(4, -1);
	}


	/**
	 * Bits 0 to 8 of column 5 mark which of nine ids follow, packed in order from column 6 onward,
	 * and missing ones become -1. Mask 0b101 gives entryIds[0] from column 6 and entryIds[2] from
	 * column 7, and entryReadPos ends just past the last id read.
	 */
	static void loadEntryIds() {
		actorRecordPos = 6;
		for (int t = 0; t < 9; t++) {
			if ((entryTable[levelIndex][5] & (1 << t)) != 0)
				entryIds[t] = entryTable[levelIndex][actorRecordPos++];
			else
				entryIds[t] = -1;
		}
	}


	/**
	 * Direction 1 moves to the next entry: a branch uses menuInfo[entryIds[5]][1] to pick
	 * entryIds 1, 2 or 3, a single link uses entryIds[1], and otherwise the next index is taken.
	 * Any other direction runs the action for the current entry's type 5, 6 or 7.
	 */
	static void advanceEntry(int direction) {
		if (direction == 1) {
			if (entryIds[1] > 0 && entryIds[2] > 0) {
				if (menuInfo[entryIds[5]][1] == 0)
					levelIndex = entryIds[1];
				else if (menuInfo[entryIds[5]][1] == 1)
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
				switchMode(22, 0);
			else if (journeyState != 0) {
				vars[46] = 0;
				switchMode(13, 0);
			}
			markEntryDone();

			vars[23] = levelIndex;
			// Adds the entry to the visit history; visitedEntries has entryTable.length slots, one of
			// them taken by the -1 marker.
			visitedEntries[(visitedCount++)] = levelIndex;
			facingDirection = 1;
			stats[5] = entryTable[levelIndex][0];

			if (entryIds[0] != -1)
				animPhase = entryIds[0];

			vars[5] = entryTable[levelIndex][4];
			entryScriptPending = 1;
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

				vars[6] = Platform.random(
						exitTable[(cityIndex << 2) + 2],
						exitTable[(cityIndex << 2) + 0] + 1);
				vars[7] = Platform.random(
						exitTable[(cityIndex << 2) + 3],
						exitTable[(cityIndex << 2) + 1] + 1);

				vars[24] = levelGrid[6][0];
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


	/**
	 * Zeros indices 17 to 53 inclusive, so vars must have at least 54 entries; runAction
	 * calls this before a real run.
	 */
	private static void clearScriptVars() {
		for (int i = 17; i < 54; i++) {
			vars[i] = 0;
		}
	}


	// Sorts the slots by weight and picks an available one at random.
	private static int pickSlot(int flags, int override) {
		// Sorts slots by weight, then scans from the heaviest down. A slot is accepted when
		// slotMasks[slot] shares a bit with flags and is not above flags, a trial runAction
		// succeeds, and a random roll falls below its weight. The roll's upper argument is 101 /
		// attempt (101, 50, 33, ...), so later passes accept lower weights more easily. The loop
		// only ends when some pass accepts a slot.
		int slot = -1;
		if (slotOrder == null) {
			slotOrder = new int[18];
			for (int k = 0; k < 18; k++) {
				slotOrder[k] = k;
			}
		}
		// Insertion sort on slotWeights; the strict comparison keeps slots with equal weight in
		// their previous relative order.
		for (int k = 1; k < 18; k++) {
			int key = slotWeights[slotOrder[k]];
			for (int m = k; m > 0 && slotWeights[slotOrder[m - 1]] > key; m--) {
				int tmp = slotOrder[m];
				slotOrder[m] = slotOrder[m - 1];
				slotOrder[m - 1] = tmp;
			}
		}
		int attempt = 1;
		int idx;
		do {
			for (idx = 17; idx >= 0; idx--) {
				slot = slotOrder[idx];
				int roll = Platform.random(0, 101 / attempt);
				// runAction with 0 is a trial run that restores runningScript, scriptRow and
				// loopCount, so probing a candidate leaves that state unchanged.
				if ((slotMasks[slot] & flags) != 0 && flags >= slotMasks[slot] && runAction(slot, 0) && roll < slotWeights[slot]) {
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
	 * once the cooldown is zero, gains weight slotParams[other][1]. The used slot gets cooldown
	 * slotParams[slot][2] and weight slotParams[slot][0]. For example, another slot with
	 * cooldown 0, weight 30 and increment 5 goes to 35. Ids of 18 or more are ignored.
	 */
	private static void useSlot(int slot) {
		if (slot < 18) {
			for (int other = 0; other < 18; other++) {
				if (other != slot) {
					if (slotCooldowns[other] > 0) {
						slotCooldowns[other]--;
					} else {
						slotWeights[other] += slotParams[other][1];
					}
				}
			}
			slotCooldowns[slot] = slotParams[slot][2];
			slotWeights[slot] = slotParams[slot][0];
		}
	}


	/**
	 * saveState 0 is a trial run: the three script globals are saved and restored around the call.
	 * Any other value is a real run: vars 17..53 are cleared first, and the changes the
	 * script makes are kept.
	 */
	static boolean runAction(int actionId, int saveState) {
		int savedBoss = -1;
		int savedFrame = -1;
		int savedLoop = -1;
		if (saveState == 0) {
			savedBoss = GameCanvasBase.runningScript;
			savedFrame = scriptRow;
			savedLoop = scriptCursor;
		} else {
			clearScriptVars();
		}
		// GameScreen.runScript is called with runningScript set to the action id and scriptRow reset
		// to -1.
		GameCanvasBase.runningScript = actionId;
		scriptRow = -1;
		boolean ran = GameScreen.runScript(saveState);
		if (saveState == 0) {
			GameCanvasBase.runningScript = savedBoss;
			scriptRow = savedFrame;
			scriptCursor = savedLoop;
		}
		return ran;
	}


	static void showScriptSelectionMenu() {
		// Passes vars[18] and vars[20] as the two arguments of showSelectionMenu.
		showSelectionMenu(vars[18], vars[20]);
	}


	static void saveProgress() {
		GameScreens.storeSaveRecord();
	}


	/**
	 * Walks the actor linked list from firstActor through next until -1. field 1, 2 or 3 limits
	 * the walk to actors whose kind, group or state equals match; any other field value affects
	 * every actor. The opcode then sets flag bits, clears them, copies positions row 0 into row 1,
	 * copies row 1 back into row 0, or sets pathIndex.
	 */
	static void applyToActors(int opcode, int value, int unusedA, int unusedB, int field, int match) {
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
				int slot = actors[currentActor].index;
				switch (opcode) {
					case 0:
						actors[slot].flags |= value;
						break;
					case 1:
						actors[slot].flags &= ~value;
						break;
					case 2:
						for (int k = 0; k <= 2; k++) {
							actors[slot].positions[1][k] = actors[slot].positions[0][k];
						}
						break;
					case 3:
						for (int k = 0; k <= 2; k++) {
							actors[slot].positions[0][k] = actors[slot].positions[1][k];
						}
						break;
					case 4:
						actors[slot].pathIndex = value;
						break;
				}
			}
			// next is read after the change, and -1 ends the walk, leaving currentActor at -1.
			currentActor = actors[currentActor].next;
		}
	}


	/**
	 * Counts the free slots it may draw (9..12, or 10..12 for hint -6) and returns 8 when none is
	 * free. Otherwise it draws random candidates until it gets a free one: hint -1 draws with
	 * Platform.random(9, 13) and hint -6 with Platform.random(10, 13).
	 */
	static int pickRandomSlot(int hint) {
		int slot = -1;
		int freeCount = 0;
		for (int k = hint == -6 ? 10 : 9; k <= 12; k++) {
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
			for (int frame = ( (level == GameCanvasBase.levelIndex) ? (eventStart) : (0) ); frame < routeEvents[level].length; frame++) {
				int screenX;
				// The scan stops at the first frame whose screen x is beyond 130, so later frames
				// wait for a later call; frames at x 0 or less are skipped.
				if ( (screenX = routeEvents[level][frame][0] + offset) > 130) {
					return;
				}
				if (screenX > 0) {
					// Type 4 stores its flag mask in column 2. The mask is replaced by a slot
					// chosen through pickSlot and recorded with useSlot, and the frame becomes
					// type 3.
					if (routeEvents[level][frame][1] == 4) {
						routeEvents[level][frame][1] = 3;
						routeEvents[level][frame][2] = (short) pickSlot(routeEvents[level][frame][2], -1);
						useSlot(routeEvents[level][frame][2]);
					}
					// Type 3 spawns the effectTemplates row whose column 0 equals the frame's slot id,
					// then becomes type 0 so it is never spawned again, even when no effect row
					// was free.
					if (routeEvents[level][frame][1] == 3) {
						for (int k = 0; k < effectTemplates.length; k++) {
							if (effectTemplates[k][0] == routeEvents[level][frame][2]) {
								int[] row = effectTemplates[k];

								int effectSlot = 0;
								while (effectSlot < effects.length) {
									if ( (effects[effectSlot][6] != 0) ) {
										effectSlot++;
										continue;
									}
									for (int col = 0; col < row.length; col++) {
										effects[effectSlot][col] = row[col];
									}
									// Stores the negated screen x with 8 fractional bits; screen x
									// 90 gives -23040.
									effects[effectSlot][7] = -screenX << 8;
									effects[effectSlot][8] = 0;
									break;
								}
								routeEvents[level][frame][1] = 0;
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
		switch (routeEvents[levelIndex][eventStart][1]) {
			case 1: 
			case 3:
			{
				short actionSlot;
				// Types 1 and 3: the stored slot is tried first; if its trial fails, a slot is
				// picked with mask 16 and run without useSlot.
				if (!runAction(actionSlot = routeEvents[levelIndex][eventStart][2], 0)) {
					runAction(pickSlot(16, -1), 1);
				} else {
					runAction(actionSlot, 1);
					useSlot(actionSlot);
				}
				break;
			}
			case 2: 
			case 4:
			{
				int pickedSlot;
				// Types 2 and 4: column 2 is a flag mask, with 16 used as the override from the
				// tenth pass on; the picked slot is run and recorded.
				runAction(pickedSlot = pickSlot(routeEvents[levelIndex][eventStart][2], 16), 1);
				useSlot(pickedSlot);
				break;
			}
			case 5:
				// Type 5 resets the actors referenced by actorIds[8..12] unless scriptPaused is
				// set, and runs the pendingEventAction action only when it is nonzero.
				if (!scriptPaused) {
					for (int i = 8; i <= 12; i++) {
						actors[actorIds[i]].reset();
					}
				}
				if (pendingEventAction != 0) {
					runAction(pendingEventAction, 1);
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
	private static void openOptionScreen(int firstOptionScreen, int secondOptionScreen) {
		backScreen = overlayState;
		overlayState = 4;
		firstOptionTarget = firstOptionScreen;
		secondOptionTarget = secondOptionScreen;
		requestStep = 0;

		Platform.resetInput();

		stage = 1;
	}


	/**
	 * Changes screen without touching stage; -1 is the screen paintScreen draws no background for.
	 */
	private static void setScreen(int screen) {
		backScreen = overlayState;
		overlayState = screen;
		requestStep = 0;

		Platform.resetInput();
		
	}


	private static void setSubState(int browse) {
		GameCanvasBase.requestStep = browse;
	}


	// Multi-tap input: a number key cycles through its characters; confirm mode enters its last one.
	private static String handleNameInput( String title, String prompt, boolean confirming, int unusedA, int unusedB, int maxLength, Graphics graphics) {
		try {
			String result = null;
			if ( Platform.isPressed(19) ) {
				// Key 19 cancels: in mode 29 it leaves the screen and changes mode; otherwise it
				// clears the stored name and code and the typing buffer.
				if (mode == 29) {
					setScreen(-1);
					switchMode(3, 0);
				} else {
					onlineClient.setName("");
					onlineClient.setCode("");
					setScreen(-1);
					setScreen(-1);
					suggestedName = "";
					currentChar = '\0';
				}
			}
			// Set after a submission, so the following frame first clears the screen to black.
			if (clearScreenPending) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			}
			graphics.setColor(208, 80, 80);
			drawText(1, title, Platform.screenWidth >> 1, 90, 3);
			drawText(1, prompt, Platform.screenWidth >> 1, 110, 3);
			clearScreenPending = false;
			// The pending character is shown while there is room; the cursor "_" is hidden only
			// during the 1000 ms multi-tap window.
			if ( ( confirming || currentChar != '\0' ) && (maxLength > suggestedName.length()) ) {
				if ( !confirming && (System.currentTimeMillis() - lastKeyTime <= 1000L) ) {
					drawText(1, (new StringBuffer()).append(suggestedName).append(currentChar).toString(), Platform.screenWidth >> 1, 135, 3);
				} else {
					drawText(1, (new StringBuffer()).append(suggestedName).append(currentChar).append("_").toString(), Platform.screenWidth >> 1, 135, 3);
				}
			} else if ( (suggestedName.length() == 0) && (System.currentTimeMillis() - lastKeyTime > 1000L) ) {
				drawText(1, (new StringBuffer()).append(suggestedName).append("_").toString(), Platform.screenWidth >> 1, 135, 3);
			} else {
				drawText(1, suggestedName, Platform.screenWidth >> 1, 135, 3);
			}
			// A pending character is committed before submitting. Confirming mode keeps suggestedName
			// after submitting, and multi-tap mode clears it.
			if ( Platform.isPressed(18) && ( 2 < suggestedName.length() + (currentChar != '\0' ? 1 : 0) ) ) {

				if ( (currentChar != '\0') && (maxLength > suggestedName.length()) ) {
					suggestedName = (new StringBuffer()).append(suggestedName).append(currentChar).toString();
				}
				result = suggestedName;
				clearScreenPending = true;
				if (!confirming) {
					suggestedName = "";
				}
				currentChar = '\0';
			}
			if ( (keyPressed = pollKey()) >= 0 ) {

				// Keys 6..15 map to charMap rows 0..9. In confirming mode with no text, keys 6 and
				// 7 return at once.
				if ( (keyPressed >= 6) && (keyPressed <= 15) ) {
					if ( ( confirming ) && (suggestedName.length() == 0) && ( (keyPressed == 6) || (keyPressed == 7) ) ) {
						return result;
					}

					keyPressed -= 6;
					if (!confirming) {
						// A different key, or the same key after more than 1000 ms, commits the
						// pending character and starts at the key's first character; a quick
						// repeat cycles and wraps, so five quick presses on a four-character row
						// give indices 0,1,2,3,0.
						if (keyPressed != lastTapKey) {
							if ( (currentChar != '\0') && (maxLength > suggestedName.length()) ) {
								suggestedName = (new StringBuffer()).append(suggestedName).append(currentChar).toString();
							}
							tapIndex = 0;
							currentChar = charMap[keyPressed][tapIndex];
							lastKeyTime = System.currentTimeMillis();
							lastTapKey = keyPressed;
						} else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
							if ( (currentChar != '\0') && (maxLength > suggestedName.length()) ) {
								suggestedName = (new StringBuffer()).append(suggestedName).append(currentChar).toString();
							}
							tapIndex = 0;
							currentChar = charMap[keyPressed][tapIndex];
							lastKeyTime = System.currentTimeMillis();
							lastTapKey = keyPressed;
						} else {
							tapIndex = (byte) ((tapIndex + 1) % charMap[keyPressed].length);
							currentChar = charMap[keyPressed][tapIndex];
							lastKeyTime = System.currentTimeMillis();
							lastTapKey = keyPressed;
						}
					} else {
						if ( (keyPressed != lastTapKey) && (currentChar != '\0') && (maxLength > suggestedName.length()) ) {
							suggestedName = (new StringBuffer()).append(suggestedName).append(currentChar).toString();
						}
						// Confirming mode appends the key's last character at once and leaves
						// nothing pending.
						tapIndex = (byte) (charMap[keyPressed].length - 1);
						currentChar = charMap[keyPressed][tapIndex];
						lastKeyTime = System.currentTimeMillis();
						lastTapKey = keyPressed;
						if ( (currentChar != '\0') && (maxLength > suggestedName.length()) ) {
							suggestedName = (new StringBuffer()).append(suggestedName).append(currentChar).toString();
						}
						currentChar = '\0';
						tapIndex = 0;
					}
				} else if (keyPressed == 16) {
					lastKeyTime = System.currentTimeMillis();
					if (suggestedName.length() > 0) {
						if ( (confirming) || (maxLength <= suggestedName.length()) ) {
							currentChar = '\0';
						} else {
							currentChar = suggestedName.charAt(suggestedName.length() - 1);
						}
						lastKeyTime = System.currentTimeMillis();
						suggestedName = suggestedName.substring(0, suggestedName.length() - 1);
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


	private static void drawOverlay(Graphics graphics) {
		try {
			graphics.setColor(208, 80, 80);
			if (overlayState != -1) {
				sheets[1].drawFrame(graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
				sheets[1].drawFrame(graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);

				sheets[63].drawFrame(graphics, 14, Platform.screenWidth >> 1, 124, 0, 0, 0);
			}
			// Screens 20..27 show a fixed message and stop there unless requestStep is 3; screens
			// 24 and 25 omit the corner label.
			if ( ( overlayState >= 20 ) && ( overlayState <= 27 ) && (requestStep != 3) ) {

				drawText(1, Platform.getText(126), Platform.screenWidth >> 1, 125, 17);
				if ( ( overlayState != 24 ) && ( overlayState != 25 ) ) {
					drawText(1, Platform.getText(94), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
				}
				return;
			}
			switch ( overlayState ) {
				case 1:
					// Screen 1 goes to screen 20 when onlineEnabled is set, otherwise to screen 4.
					if ( onlineEnabled ) {
						setScreen(20);
						return;
					}
					openOptionScreen(20, -1);
					break;
				case 2:
				{
					drawText(1, Platform.getText(91), graphics.getClipWidth() / 2, graphics.getClipHeight() / 4, 17);
					graphics.setColor(192, 176, 0);
					// Screen 2 offers two options, indices 0 and 1: an arrow points left when a
					// lower index exists and right when a higher one does.
					String text = Platform.getText(menuTexts[overlayChoice]);
					if (overlayChoice > 0) {
						text = (new StringBuffer()).append("<- ").append(text).toString();
					}
					if (overlayChoice < 1) {
						text = (new StringBuffer()).append(text).append(" ->").toString();
					}
					drawText(1, text, graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 17);
					drawText(1, Platform.getText(92), graphics.getClipWidth() / 2, 193, 3);
					break;
				}
				case 3:
					paintMenu(graphics);
					break;
				case 4:
				{
					// One-time setup for screen 4, guarded by stage and done before the first
					// draw.
					if (stage == 1) {
						openMenu(50, Platform.screenWidth >> 1, 163);

						menuInfo[currentMenu][1] = 1;
						redrawFlags = -1;
						stage++;
					}
					sheets[1].drawFrame(graphics, 0, Platform.screenWidth >> 1, 0, 0, 0, 0);
					sheets[1].drawFrame(graphics, 1, Platform.screenWidth >> 1, 128, 0, 0, 0);

					sheets[63].drawFrame(graphics, 1, Platform.screenWidth >> 1, 124, 0, 0, 0);
					String text = Platform.getText(133);
					short[] glyphs = font.wrapText(text, 110);
					messageLines = null;
					font.setPalette(1);

					font.drawText(graphics, text, glyphs, Platform.screenWidth >> 1, 109, 0, -1, 3, -1);

					drawSoftKeys();
					// A failure while drawing the scrolling menu is printed and ends this paint.
					try {
						GameScreens.drawScrollingMenu(0, 0, 1);
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					break;
				}
				case 20:
				{
					if ( onlineClient.hasName() ) {
						drawText(1, (new StringBuffer()).append(Platform.getText(121)).append(" ").append(onlineClient.getName()).toString(), graphics.getClipWidth() / 2, 95, 17);

						drawText(1, Platform.getText(92), Platform.screenWidth >> 1, 193, 3);
					} 
					break;
				}
				case 21:
				{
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
					drawText(1, Platform.getText(92), graphics.getClipWidth() / 2, 193, 3);
					break;
				}
				case 22:
				{
					drawText(1, Platform.getText(126), graphics.getClipWidth() / 2, ( graphics.getClipHeight() / 2 ) + 15, 17);
					drawText(1, Platform.getText(94), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
					break;
				}
				case 24: 
				{
					paintTopScores(graphics);
					break;
				}
				case 25:
				{
					paintTopScores(graphics);
					break;
				}
				case 26: 
				{
					drawText(1, Platform.getText(92), graphics.getClipWidth() / 2, 193, 3);
					drawText(1, Platform.getText(122), 5, graphics.getClipHeight() >> 1, 0);
					break;
				}
				case 27: 
				{
					drawText(1, Platform.getText(92), graphics.getClipWidth() / 2, 193, 3);
					drawText(1, Platform.getText(123), 5, graphics.getClipHeight() >> 1, 0);
					break;
				}
				case 30:
				{
					// Screen 30 asks first for a name of up to 7 characters (multi-tap), then for
					// a code of exactly 10 (confirming mode). The input statics are reset after
					// each accepted entry so the next starts fresh.
					if ( onlineClient.getName().length() == 0 ) {
						String enteredName;
						if ( (enteredName = handleNameInput(Platform.getText(113), Platform.getText(114), false, -1, 0, 7, graphics)) != null && (enteredName.length() > 0) && (enteredName.length() <= 7) ) {

							lastKeyTime = 0L;
							lastTapKey = 0;
							tapIndex = 0;
							currentChar = '\0';
							onlineClient.setName(enteredName);
						}
					} else {
						String enteredCode;
						if ( (enteredCode = handleNameInput(Platform.getText(117), Platform.getText(118), true, -1, 0, 10, graphics)) != null && enteredCode.length() == 10 ) {

							lastKeyTime = 0L;
							lastTapKey = 0;
							tapIndex = 0;
							currentChar = '\0';
							onlineClient.setCode(enteredCode);

							openOptionScreen(20, -1);
						} 
					}
					drawText(1, Platform.getText(119), graphics.getClipWidth() / 2, 170, 1);
					drawText(1, Platform.getText(93), 1, graphics.getClipHeight() - 1, 36);
					drawText(1, Platform.getText(94), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
					break;
				}
				case 31:
				{
					String storedName = onlineClient.getName();

					drawText(1, Platform.getText(119), graphics.getClipWidth() / 2, 170, 1);
					drawText(1, Platform.getText(93), 1, graphics.getClipHeight() - 1, 36);
					drawText(1, Platform.getText(94), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);

					String enteredName;
					// Screen 31 only asks for a name; once one is accepted it moves on to screen
					// 4.
					if ( (storedName.length() == 0) && (enteredName = handleNameInput(Platform.getText(120), Platform.getText(114), false, -1, 0, 7, graphics)) != null && enteredName.length() > 0 ) {
						lastKeyTime = 0L;
						lastTapKey = 0;
						tapIndex = 0;
						currentChar = '\0';
						onlineClient.setName(enteredName);
						openOptionScreen(20, -1);
					} 
					break;
				}
				case 32:
					paintRankList(graphics);
					break;
				case 40:
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
					// 13652048 is 0xD05050, the same colour as setColor(208, 80, 80).
					graphics.setColor(13652048);
					String text = Platform.getText(124);
					String upper = text.toUpperCase();
					short[] glyphs = font.wrapText(upper, 110);
					messageLines = null;
					font.setPalette(1);

					font.drawText(graphics, upper, glyphs, Platform.screenWidth >> 1, 90, 0, -1, 3, -1);

					drawText(1, Platform.getText(93), 1, graphics.getClipHeight() - 1, 36);
					drawText(1, Platform.getText(132), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
					break;
				}
				case 41: 
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
					graphics.setColor(13652048);
					drawText(1, (new StringBuffer()).append(Platform.getText(125)).append(":").append(onlineClient.getScore()).toString(), Platform.screenWidth >> 1, ( Platform.screenHeight >> 1 ) + 15, 3);
					drawText(1, Platform.getText(93), 1, graphics.getClipHeight() - 1, 36);
					break;
				}
			}		
		} catch (Exception ex) {
			return;
		}
	}


	/**
	 * Lists menuCount entries 15 pixels apart from y 120, drawing the highlight frame behind the
	 * entry whose index equals overlaySelection.
	 */
	private static void paintMenu(Graphics graphics) {
		drawText(1, Platform.getText(112), graphics.getClipWidth() / 2, 80, 17);
		for (int i = 0; i < menuCount; i++) {
			String text = Platform.getText(overlayMenuTextIds[i]);
			if (overlaySelection == i) {

				sheets[63].drawFrame(graphics, 13, graphics.getClipWidth() / 2, 120 + i * 15, 0, 0, 0);
			}
			drawText(1, text, graphics.getClipWidth() / 2, 120 + i * 15, 3);
		}
		drawText(1, Platform.getText(92), graphics.getClipWidth() / 2, 193, 3);
	}


/**
 * Draws one page of the fetched leaderboard for category scoreCategory. Rows run from
 * scorePage*scorePageSize while they stay below both size() and the page end, each 12 pixels below
 * the last starting at y 125; with scorePageSize 5 and scorePage 2 that is rows 10 to 14. Arrow
 * sprites appear only where a move is possible: up past page 0, down when rows remain, left above
 * category 0, right below 7.
 */
private static void paintTopScores(Graphics graphics) {
    drawText(1, Platform.getText(94), graphics.getClipWidth()-1,
             graphics.getClipHeight()-1, 40);
    Platform.drawBackdrop(Platform.backdrop, 0, 0, screenWidth, screenHeight);

    if(overlayState==24)
		drawText(1, "PRESS 5 to "+
		"AROUND PLAYER", graphics.getClipWidth()/2,193,
         1 << 5 | 1);
else
        drawText(1, "PRESS 5 to "+
		"TOPSCORE", graphics.getClipWidth()/2,193,
	             1 << 5 | 1);
    int rowCount;
    rowCount=onlineClient.size();
      String info="";
        // Category 0 is not part of the else-if chain below, but no later test matches 0, so it
        // keeps the OVERALL label.
        if(scoreCategory==0)
            info="OVERALL";
		if(scoreCategory==1)
                info="PIONEER";
                else if(scoreCategory==2)
                info="GOLD LOVER";
                else if(scoreCategory==3)
                info="TRADER";
                else if(scoreCategory==4)
                info="RUSHER";
                else if(scoreCategory==5)
                info="TRAPPER";
                else if(scoreCategory==6)
                info="TOURIST";
                else if(scoreCategory==7)
                info="SETTLER";
        drawText(1,info,screenWidth>>1,84,1 << 1 | 1);
    String name;
    int row;
    int lineY=125,color=1;
        drawText(1,"NAME",26,98,1 << 2 | 1 << 1);
        if(scoreCategory==0){
              drawText(1,"TITLE",96,98,1 << 2 | 1 << 1);
        }
        drawText(1,"SCORE",138,98,1 << 2 | 1 << 1);

    for(row=scorePage*scorePageSize;row<rowCount&&row<(scorePage*scorePageSize)+scorePageSize;row++){

        // The player's own entry is matched by name, then drawn in colour 2 and shown as YOU.
        if(onlineClient.getName(row).compareTo(onlineClient.getPlayerName())==0)
            color=2;
        else
            color=1;
            drawText(1,onlineClient.getRank(row)+":",26,lineY,1 << 3 | 1 << 1);
			if(onlineClient.getName(row).compareTo(onlineClient.getPlayerName())==0){
                  name="YOU";
          }
          else{
                  name=onlineClient.getName(row);
          }
          drawText(color,name,26,lineY,1 << 2 | 1 << 1);
		  // Only the overall category has a title column; getTitleData(row)[0] indexes rankNames.
		  if(scoreCategory==0){
              int[]titleData=onlineClient.getTitleData(row);
              drawText(color,""+rankNames[titleData[0]],96,lineY,1 << 2 | 1 << 1);
          }
          drawText(color,""+onlineClient.getScore(row),138,lineY,1 << 2 | 1 << 1);
          lineY+=12;
    }
    if(scorePage>0)
    sheets[9].drawFrame(graphics, 6 * 9 + 5, screenWidth >> 1, 119, 0, 0, 0);

    // The down arrow needs the next page to start before size(); with scorePageSize 5, scorePage 1
    // and 12 rows, 10 < 12, so it is drawn.
    if(((scorePage+1)*scorePageSize)< rowCount)
		sheets[9].drawFrame(graphics, 6 * 9 + 5, screenWidth >> 1, 178, 2, 0, 0);
    if (scoreCategory > 0)
        sheets[9].drawFrame(graphics, 6 * 9 + 5, 54, 6 * 14 - 1, 6, 0, 0);
    if(scoreCategory<7)
        sheets[9].drawFrame(graphics, 6 * 9 + 5, 6 * 20, 6 * 14 - 1, 4, 0, 0);
}

/**
 * Lists ranks from recordCount down to 1, top to bottom, at y = 20 + 10*(recordCount-i). The
 * highlighted row is rank recordCount-highlightOffset, the same rank updateRankFetch requests;
 * with recordCount 5 and highlightOffset 0, rank 5 is highlighted on the top line. Text takes its
 * colour from the font palette, so the highlighted row is drawn in palette 2.
 */
private static void paintRankList(Graphics graphics) {
    for(int i = recordCount; i > 0; i--) {
        if(recordCount-highlightOffset == i)
            graphics.setColor(13696768);
        else
			graphics.setColor(13652048);
            drawText(recordCount-highlightOffset == i ? 2 : 1, ""+i+" - "+Platform.getText(rankTitleIds[i-1]), graphics.getClipWidth()/2, 20 + 10*(recordCount-i), 17);
    }
    graphics.setColor(13652048);
    drawText(1, Platform.getText(94), graphics.getClipWidth()-1,
             graphics.getClipHeight()-1, 40);
    drawText(1, Platform.getText(93), 1,
             graphics.getClipHeight()-1, 1 << 2 | 1 << 5);

}

	private static void updateOnlineStart() {
				// On stage 1 the sprite and pending menu 7 are set up before the usual menu
				// processing.
				if(stage==1){
            requestSheet(9, 1, 0, 1);
            applySheetRequests();
			initIcon(sprites[3], 9, 7, 0, screenHeight);
            setSoftKeySprites(7, -1);
        }

        if(mode!=6)
            handleMenuInput(currentMenu);

    if( Platform.isPressed(18)||
          Platform.isPressed(5)||
          Platform.isPressed(11)){
                // lives selects what the confirm keys do. With 0 they move to screen firstOptionTarget.
                // With 1 they leave the mode when mode is 29, or otherwise go to screen
                // secondOptionTarget. Any other value ignores the keys.
                switch(menuInfo[currentMenu][1]){
                case 0:
                                setScreen(firstOptionTarget);
                                return;
                case 1:
                                if(mode==29){
                                     setScreen(-1);
                                     switchMode(3,0);
                                }else{
                                      setScreen(secondOptionTarget);
                                }
                                break;
            }

             }
        }


	/**
	 * Submits the run's score, lastRating, into every table it beats. A zero score sets resultCode
	 * to 2 and skips the network. Otherwise resultCode stays 1 unless some best is beaten, which
	 * sets it to 0.
	 */
	private static void updateScoreSubmit(){
				switch(requestStep){
		case 0:
            if(lastRating==0)
            resultCode=2;
            else{
                resultCode=1;
                 onlineClient.resetScores();
                 int[]log=new int[1];
                  log[0]=playerTitle;
                  // The overall table at index 0 logs playerTitle. The per-category loop below only
                  // accepts the score in the playerTitle category and logs 0 there. With playerTitle 2
                  // and lastRating above bestScores[3], the score is added to table 3.
                  if(lastRating > bestScores[0]){
                          onlineClient.addScore(lastRating,0,1,log);
                          resultCode=0;
                          // Raising bestScores here means a later submission in the same session
                          // compares against the new best.
                          bestScores[0] = lastRating;
                  }
                  for(int i=0; i < 7; i++){
                          log[0] = 0;
                          if(playerTitle == i && lastRating > bestScores[i+1]){
                                  onlineClient.addScore(lastRating,i+1,1,log);
                                  resultCode=0;
                                 bestScores[i+1] = lastRating;
                          }
                  }
            }
            // Only a beaten best is sent; otherwise requestStep is set to 3.
            if(resultCode==0){
                onlineClient.submitScores();
				                requestStep=1;
            }
            else{
			        requestStep=3;
            }
            // falls through to poll the submission in the same frame
	case 1:
	if( Platform.isPressed(5)||  Platform.isPressed(11)){
    	onlineClient.cancel();
		overlayState=-1;
        }
		onlineClient.updateSubmit();
            // getStatus() returns -1 while the request runs; any other value is kept in taskResult
            // for case 2.
            if((taskResult=onlineClient.getStatus())!=-1){
				onlineClient.closeRequest();
        		requestStep=2;
			}
			break;
	case 2:
		// Every path through the inner switch reaches the return, so the loop body runs once: -2
		// leads to screen 40, 0 to state 3, and anything else to screen 41.
		for(;;){
			switch(taskResult){
			case -2:
				setScreen(40);
			break;
			case 0:
				requestStep=3;
                break;
				default:
				setScreen(41);
            }
                return;
        }
	case 3:
		if( Platform.isPressed(5)||  Platform.isPressed(11)){
			setScreen(3);
				}
				break;
			}
	}

/**
 * Fetches the single top score of category scoreCategory and stores it in bestScores, then steps to
 * the next category and calls setScreen(22) again, so a full pass reads categories 0 to 7. After
 * category 7 it resets scoreCategory. It then goes to screen 21 if finished was set, clearing
 * finished, and to screen 3 otherwise.
 */
private static void updateBestScoresFetch(){
		switch(requestStep){
		case 0:
		      onlineClient.requestTop(scoreCategory,1, 1, 1);
		requestStep=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				onlineClient.cancel();
				overlayState=-1;
			}
			onlineClient.updateTop();
            if((taskResult=onlineClient.getStatus())!=-1){
				onlineClient.closeRequest();
				requestStep=2;
			}
            break;
	case 2:
            switch(taskResult){
			case -2:
				setScreen(40);
			break;
			case 0:
				requestStep=3;
			break;
			default:
				setScreen(41);
		}
	return;
	case 3:
		bestScores[scoreCategory] = onlineClient.getBestScore();
		if(scoreCategory < 7){
			scoreCategory++;
			setScreen(22);
			return;
                }
		    scoreCategory=0;
		    if(finished){
		        setScreen(21);
		        finished = false;
		    }else{
		        setScreen(3);
		    }
		break;
	}
}

	/**
	 * Fetches the top 20 of category scoreCategory and lets the keys change the category or page
	 * through the results.
	 */
	private static void updateCategoryBrowse() {
			switch(requestStep){
		case 0:
            onlineClient.requestTop(scoreCategory, 20, 1, 1);
		requestStep=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				onlineClient.cancel();
				setScreen(3);
			}
			onlineClient.updateTop();
            if((taskResult=onlineClient.getStatus())!=-1){
				onlineClient.closeRequest();
				requestStep=2;
			}
break;
	case 2:
		for(;;){
			switch(taskResult){
			case -2:
				setScreen(40);
				return;
			case 0:
				requestStep=3;
			return;
			default:
				setScreen(41);
			return;
            }
		}
	case 3:
		// Any navigation key is handled here. The confirm and key-19 handling in the else branch
		// runs only on frames with no navigation key pressed.
		if( Platform.isPressed( 3)||
		  Platform.isPressed( 10)||
		  Platform.isPressed( 4)||
		  Platform.isPressed( 12)||
		     Platform.isPressed( 1)||
		  Platform.isPressed( 8)||
		     Platform.isPressed( 2)||
		    Platform.isPressed(14)){
				int size=onlineClient.size();
				// oldCategory keeps the category from before the key, so a change can be detected
				// below.
				int oldCategory=scoreCategory;
				if(  Platform.isPressed( 3)||  Platform.isPressed( 10)){
					if(scoreCategory>0){
						scoreCategory--;
						scorePage=0;}
				}else if(  Platform.isPressed( 4)||  Platform.isPressed( 12)){
					// Categories stay within 0 to 7, and changing one returns to page 0.
					if(scoreCategory<7){
						scoreCategory++;
						scorePage=0;
              }
              }else if(  Platform.isPressed( 1)||
			  Platform.isPressed( 8) ){
          		if(scorePage>0)
					scorePage--;
          }else if(  Platform.isPressed( 2)||
			  Platform.isPressed(14)){
					// Paging down needs the next page's first row, (scorePage+1)*scorePageSize, to
					// exist; with scorePageSize 5 and 8 rows, page 0 may advance to page 1 but page 1
					// may not.
					if(((scorePage+1)*scorePageSize)<size)
						scorePage++;
          }
            // A new category calls openOptionScreen(24, 3), while confirm calls openOptionScreen(25, 3);
            // updateAroundBrowse uses the two ids the other way round.
            if(oldCategory!=	scoreCategory){
            openOptionScreen(24, 3);
            return;
        }
		}else{
            if( Platform.isPressed(5)||
			      Platform.isPressed(11)){
				openOptionScreen(25,3);
				scorePage=0;
        	return;
        }
		if( Platform.isPressed(19)){
            onlineClient.cancel();
			setScreen(3);
        }

	break;
}
}
}

/**
 * Same flow as updateCategoryBrowse, but fetches the scorePageSize entries around the player through
 * requestAround.
 */
private static void updateAroundBrowse() {
			switch(requestStep){
	case 0:
		  onlineClient.requestAround(	scoreCategory,  scorePageSize, 1, 1);
		requestStep=1;
	break;
	case 1:
		if( Platform.isPressed( 19)){
			onlineClient.cancel();
				overlayState=-1;
        }
            onlineClient.updateAround();
            if((taskResult=onlineClient.getStatus())!=-1){
					onlineClient.closeRequest();

				requestStep=2;
			}
break;
	case 2:
	    switch(taskResult){
					case -2:
            setScreen(40);
        return;
					// Status -100 is treated as a ready result here, the same as 0.
					case -100:
            		requestStep=3;
		return;
					case 0:
            		requestStep=3;
        return;
	default:
 	  setScreen(41);
	return;
      }
	case 3:
		if( Platform.isPressed( 3)||
		  Platform.isPressed(10)||
		  Platform.isPressed( 4)||
		  Platform.isPressed( 12)||
		     Platform.isPressed(1)||
		  Platform.isPressed( 8)||
		     Platform.isPressed(2)||
		    Platform.isPressed(14)){
          		int size=onlineClient.size();
          		int oldCategory=scoreCategory;
				if( Platform.isPressed(3)||  Platform.isPressed(10)){
					if(scoreCategory>0){
						scoreCategory--;
						scorePage=0;}
				}else if( Platform.isPressed( 4)||  Platform.isPressed( 12)){
					if(scoreCategory<7){
						scoreCategory++;
						scorePage=0;
					}
				}else if( Platform.isPressed( 1)||  Platform.isPressed( 8) ){
					if(scorePage>0)
						scorePage--;
				}else if( Platform.isPressed( 2)||  Platform.isPressed( 14)){
					if(((scorePage+1)*scorePageSize)<size)
						scorePage++;
				}
				if(oldCategory!=	scoreCategory){
					openOptionScreen(25, 3);
		              			return;
            	}
		}else{
            if( Platform.isPressed( 5)||
		      Platform.isPressed( 11)){
				openOptionScreen(24, 3);
                                    scorePage=0;
			return;
			              }
			if( Platform.isPressed(19)){
				onlineClient.cancel();
				setScreen(3);
                	}
	break;
                }
        }
    }


/**
 * Requests the rank highlighted in paintRankList, recordCount-highlightOffset, and waits for it
 * the same way as the other handlers.
 */
private static void updateRankFetch() {
			switch(requestStep){
		case 0:
            onlineClient.requestRank(recordCount-highlightOffset);
		requestStep=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				onlineClient.cancel();
				setScreen(3);
			}
			onlineClient.updateRank();
            if((taskResult=onlineClient.getStatus())!=-1){
				onlineClient.closeRequest();
				requestStep=2;
}
break;
	case 2:
            switch(taskResult){
			case -2:
				setScreen(40);
			break;
			case 0:
				requestStep=3;
			break;
			default:
				setScreen(41);
			break;
	}
break;
	case 3:
		if(  Platform.isPressed( 5)||  Platform.isPressed( 11)){
					setScreen(3);
		}
break;
	}
	}

	/**
	 * Fetches info with requestInfo through the same request, poll, result and wait states.
	 */
	private static void updateInfoScreen() {
			switch(requestStep){
		case 0:
			onlineClient.requestInfo();
		requestStep=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				onlineClient.cancel();
				setScreen(3);
}onlineClient.updateInfo();
			if((taskResult=onlineClient.getStatus())!=-1){
				onlineClient.closeRequest();
				requestStep=2;
}break;
	case 2:
		switch(taskResult){
			case -2:
				setScreen(40);

			break;
			case 0:
				requestStep=3;
			break;
			default:
				setScreen(41);
			break;
		}break;
	case 3:
		if(  Platform.isPressed( 5)||  Platform.isPressed( 11)){
			setScreen(3);
		}
		break;
	}
	}


/**
 * Confirm or key 18 first asks onlineClient.goBack(). When that returns false in mode 29, the mode
 * is left via setScreen(-1) and switchMode(3, 0). Key 19 returns to backScreen.
 */
private static void handleExitInput() {
		if( Platform.isPressed( 5)||  Platform.isPressed( 11)||  Platform.isPressed( 18)){
		if(   onlineClient.goBack()  ){
                overlayState=-1;
		}else{
                    if(	mode==29){
                     setScreen(-1);
                    switchMode(3,0);}
                else overlayState=-1;
		}
            }
        else if( Platform.isPressed( 19)){
                setScreen(backScreen);
            }
        }

/**
 * Besides setting phase, clears phaseFrames and redrawFlags so nothing from the previous phase
 * carries over.
 */
private static void setPhase(int newPhase, long startTime) {
	phase=newPhase;
	phaseFrames=0;
	redrawFlags=-1;
}

/**
 * Prepares a level: resets titleTextOffset and bonusRowSlide, calls playSound for 10, 7, 6 and 5, and
 * refreshes resources. It maps modes 19 to 24 onto levelType 2, 0, 3, 4, 5 and 6. Any other mode
 * keeps the previous levelType, which resetStats then uses to index levelTable.
 */
private static void initLevelState() {
		 titleTextOffset=0;
	loadSoundClip(10);
	loadSoundClip(7);
	loadSoundClip(6);
	loadSoundClip(5);
	Platform.flush();
            switch(mode){
	case 19:
		levelType=2;
        break;
	case 20:
        levelType=0;
        break;
	case 21:
            levelType=3;
	break;
	case 22:
            levelType=4;
		 // Mode 22 at difficulty 4 sets titleTextOffset to -1 when vars[16] is at most 1.
		 if(difficulty==4&&vars[16]<=1)
		     titleTextOffset=-1;
	break;
	case 23:
		 levelType=5;
	break;
	case 24:
        levelType=6;
	break;
    }
    bonusRowSlide=0;
}

/**
 * Calls Point.stopAll, ignoring any exception, and stamps frameTime for pausedDuration. It then opens
 * menu 46 on its first row and saves phase in returnPhase so that action 117 can restore it.
 */
private static void openPauseMenu() {
        try{
                Point.stopAll();
        }catch(Exception e){}
        pauseStartTime=System.currentTimeMillis();
	// When lastMode is 25, bit 2 of menuInfo[46][2] is cleared before the menu opens.
	if(lastMode==25)
        {
		if((menuInfo[46][2] & 1 << 2 ) != 0){
             menuInfo[46][2] &= ~(1 << 2 );
        }}configureMenu(46, screenWidth>>1, 80, true, 10, 3);
                // menuInfo[m][1] is the selected row of menu m; updatePauseMenu reads it to look
                // up actionTable.
                menuInfo[currentMenu][1] = 0;
    	returnPhase = phase;
        }

	/**
	 * Runs the menu opened by openPauseMenu, acting on a confirm key through the selected row's
	 * action code. Choosing 119, 120 or 122 opens menu 11 on row 1. Action 97 there carries out
	 * whatever is still selected in menu 46, and action 98 reopens menu 46.
	 */
	private void updatePauseMenu() {
		setSoftKeyTexts(666, -1);
		handleMenuInput(currentMenu);
		if( Platform.isPressed(18)||  Platform.isPressed(5)||  Platform.isPressed(11)){
			switch(actionTable[currentMenu][menuInfo[currentMenu][1]]){
			case 97:
				// 119 sets lastMode to 6 and advances stage. 120 calls switchMode(-1, 0). 122
				// advances stage after calling restartRun in mode 20, ignoring any exception from
				// it.
				if(actionTable[46][menuInfo[46][1]]==119){
					lastMode=6;
					stage++;
					break;
				}
				if(actionTable[46][menuInfo[46][1]]==120){
					switchMode(-1, 0);
					break;
				}
				if(actionTable[46][menuInfo[46][1]]==122){
					try{
						if(mode==20){
							resetSound();
						}
					}catch(Exception e){}
					stage++;
				}
				break;
			case 98:
				configureMenu(46, screenWidth>>1, screenHeight>>1, true, 10, 3);
				menuInfo[currentMenu][1] = 0;
				break;
			case 117:
				// 117 restores the phase saved by openPauseMenu and sets resortRequested.
				setPhase(returnPhase, 0L);
				resortRequested = true;
				break;
			case 119:
			case 120:
				configureMenu(11, screenWidth>>1, 80, true, 10, 3);
				menuInfo[currentMenu][1] = 1;
				break;
			case 122:
				configureMenu(11, screenWidth>>1, 80, true, 10, 3);
				menuInfo[currentMenu][1] = 1;
				break;
			case 124:
				soundEnabled = !soundEnabled;
				try{
					Point.stopAll();
				}catch(Exception e){}
				playEffect(0, 10, 1, 15);
				break;
			case 125:
				vibrationEnabled = !vibrationEnabled;
				break;
			}
			// redrawFlags is cleared after any confirm, whichever action ran.
			redrawFlags=-1;
		}
		// pausedDuration is measured from the frameTime set in openPauseMenu.
		pausedDuration=System.currentTimeMillis()-pauseStartTime;
	}

/**
 * Sets up the tally. It zeroes roundStats[0..26] and seeds stats 23 and 24 in both tallyShown and
 * roundStats, from stats[1] and levelGrid[6][0], or with 150 and 125 when lastMode is 25. It also
 * clears the totals. initLevelState must run first, since levelType picks the script rows from
 * levelTable.
 */
private static void resetStats(){
        for(int k=0;k<27;k++){
            roundStats[k]=0;
        }
        if(lastMode!=25){
					tallyShown[23]=roundStats[23]=stats[1];
					tallyShown[24]=roundStats[24]=levelGrid[6][0];
	}
			else {
            tallyShown[23]=150;
            roundStats[23]=150;
            tallyShown[24]=125;
            roundStats[24]=125;
	}
		roundStats[26]=0;
                roundStats[25]=0;
                cashTotal=0;
                healthTotal=0;
                vars[17]=0;
				tallyIndex=0;
				tallySkipped=false;
       // A tallyFrame of -1 marks a tally not yet started; updateTally turns it to 0 on its
       // first call.
       tallyFrame=-1;
	   try{
       loadSoundClip(6);
                loadSoundClip(7);
                Platform.flush();
                }catch(Exception e){
                }
               if(allCleared){
            initIcon(sprites[18], 9, 2, 0, 0);
            initIcon(sprites[19], 9, 4, 0, 0);

            }

                   leftFlashTime=0;
		rightFlashTime=0;
		tallyEntries=levelTable[levelType][0];
		tallyLabels=levelTable[levelType][2];
        }

/**
 * Plays the tally one frame at a time. Each script entry is held for Timing.tallyFrames frames
 * while updateStat moves that stat toward its target. A confirm key sets tallySkipped; from then on
 * each entry jumps to its final value and takes one frame. Once the script is done, a confirm key
 * either moves to phase 41 or releases slots 6 and 7 and advances stage.
 */
private static void updateTally() {

        if(tallyFrame==-1){
            tallyFrame=0;
        }
		updateStats();
		// displayGold closes a share of the gap to stats[12] each frame: going from 40 toward 100
		// with frameCounts[12] at 3, it rises by 20 to 60.
		if(stats[12]!=displayGold&&frameCounts[12]!=0){
		displayGold+=(stats[12]-displayGold)/frameCounts[12];
		}
		if(tallyIndex<tallyEntries.length){
            if( Platform.isPressed(5)||  Platform.isPressed(11))
				tallySkipped=true;
			int entry;
			entry=tallyEntries[tallyIndex];
			// In mode 19 at difficulty 3, entry 13 is shown as stat 14.
			if(entry==13&&mode==19&&difficulty==3)entry=14;
			 if(entry< 27){
			    int healthBonus=0,cashBonus=0;
                                // An entry can cause healthBonus, a change to stat 24, and cashBonus, a change
                                // to stat 23; with roundStats[11] at 3, entry 11 gives healthBonus = -15. In mode
                                // 21, entry 13 or 21 gives 40 percent of roundStats[21].
                                if(entry==11){
                                    healthBonus=-roundStats[11]*5;
                                }
				else if(entry==8){
                                    cashBonus=roundStats[8];
                                }
				else if(entry==13||entry==STAT_TIME)
                                    healthBonus=mode==21?(roundStats[STAT_TIME]*40/100):roundStats[13]*5;
				else if(entry==23)
                                    cashBonus=vars[17] == 0? 0:levelTable[levelType][4][difficulty];
				else if(entry==24)
                                    healthBonus=vars[17] == 0? 0: levelTable[levelType][5][difficulty];
				if(healthBonus!=0 || cashBonus!=0) {
				    // When skipping, the bonuses are also summed into healthTotal and cashTotal.
				    if(tallySkipped){
					cashTotal+=cashBonus;
					healthTotal+=healthBonus;
					}
                    // The deltas are left in roundStats[25] and roundStats[26], where updateStat reads
                    // them for stats 23 and 24.
                    if(cashBonus!=0)
						roundStats[25]=cashBonus;
				    if(healthBonus!=0)
						roundStats[26]=healthBonus;
						// For ordinary entries the bonus is animated on stats 23 and 24 in step
						// with the entry itself; entries 23 and 24 animate through the call below.
						if(entry!=23&&entry!=24){
					if(healthBonus!=0)
						updateStat(24, tallySkipped ? -1 : tallyFrame);
					if(cashBonus!=0)
						updateStat(23, tallySkipped ? -1 : tallyFrame);
				    }

				}
				updateStat(entry, tallySkipped ? -1 : tallyFrame);
			}
			// Stays on the entry until tallyFrame reaches tallyFrames. On the frame where it equals
			// tallyFrames, updateStat sees frame at tallyFrames and commits the bonus.
			if(!tallySkipped&&(tallyFrame<Timing.tallyFrames||tallyIndex>=tallyEntries.length)){
                tallyFrame++;
				return;
			}
			tallyFrame=0;
			// The effect plays as the script reaches its last three entries, choosing 6 or 7 by
			// vars[17].
			if(++tallyIndex==tallyEntries.length-3){
				playEffect(1, vars[17] != 0 ? 6 : 7, 1, 15);
				return;
			}
			if(tallyIndex < tallyEntries.length-3)
				return;
        }
        else{
                leftFlashTime=0;
                rightFlashTime=0;
                keyPromptSprite.update(Platform.frameTime);
		if(Platform.isPressed( 5)||  Platform.isPressed( 11)){
                    // With no save, playerStats[17] at zero and mode 21, confirm leads to phase 41
                    // instead of advancing stage.
                    if(!allCleared&&vars[17]==0&&mode==21){
                    setPhase(41,0);
			return;
		}
		releaseSlot(6);
		releaseSlot(7);
		stage++;
		}
        }
        }


        /**
         * Moves tallyShown[stat] toward its target for the given frame of tallyFrames, or straight to
         * it when frame is -1. Targets below tallyFrames count up by 1 per call. Larger ones scale, so
         * with tallyFrames 20, a target of 100 and frame at 5, the value shown is 25.
         */
        private static void updateStat(int stat, int frame){
		if(stat!=23&&stat!=24){
			if(roundStats[stat]<Timing.tallyFrames){
				tallyShown[stat]++;
			}else
				tallyShown[stat]=roundStats[stat]*frame/Timing.tallyFrames;
            if(tallyShown[stat]>=roundStats[stat]||frame==-1)
				tallyShown[stat]=roundStats[stat];
			return;
		}
		int delta;
		// Stats 24 and 23 instead animate the pending delta from roundStats[26] or roundStats[25], and
		// raise rightFlashTime or entryScriptPending while it is non-zero.
		delta=stat==24?roundStats[26]:roundStats[25];
		if(delta!=0){
			if(stat==24)
				rightFlashTime=1;
			else if(stat==23)
				leftFlashTime=1;
			}if(delta>0&&tallyShown[stat]<roundStats[stat]+delta ||
			delta<0&&tallyShown[stat]>roundStats[stat]+delta){
			// A delta smaller than tallyFrames steps by 1 per call. A larger one scales: base 150,
			// delta -40, frame 10 and tallyFrames 20 give 150 + (-400/20) = 130. The result is then
			// held so it never passes base plus delta.
			if(Math.abs(delta)<Timing.tallyFrames){
				tallyShown[stat]+=delta>0?1:-1;
			}else
                tallyShown[stat]=roundStats[stat]+(delta*frame)/Timing.tallyFrames;
			if(delta>0&&tallyShown[stat]>roundStats[stat]+delta||
			delta<0&&tallyShown[stat]<roundStats[stat]+delta)
                tallyShown[stat]=roundStats[stat]+delta;
			}if(frame==-1||frame>=Timing.tallyFrames){
			roundStats[stat]+=delta;
			// The delta is used up, so a later entry without a bonus does not add it again.
			if(stat==24) roundStats[26]=0; else roundStats[25]=0;
			tallyShown[stat]=roundStats[stat];
			if(tallyShown[stat]>300){
				roundStats[stat]=300;
                tallyShown[stat]=300;
            }else if(tallyShown[stat]<0){
				roundStats[stat]=0;
				tallyShown[stat]=0;
			}
		}
	}


	private static void drawTally(int x, int y, int step) {
            sheets[63].drawFrame(graphics, 4, screenWidth >> 1, 130, 0, 0, 0);
            drawText(1, getText(735), screenWidth >> 1, 50, 3);

            // Only tallyIndex+1 rows are drawn, so raising tallyIndex elsewhere reveals the list one
            // row at a time; indexes past tallyLabels are ignored.
            for (int i = 0; i < tallyIndex + 1; i++) {
                if (i < tallyLabels.length) {
                    // An tallyEntries entry of 27 marks a paragraph drawn below the list; any other
                    // entry is an index into tallyShown paired with the label id in tallyLabels.
                    if (tallyEntries[i] != 27) {
                        int textId;
                        int curIndex = tallyEntries[i];
                        textId = tallyLabels[i];
                    // In mode 20 at difficulty 10, the rows for stats 6 and 8 stay blank but keep
                    // their vertical slot.
                    if ((tallyEntries[i] == 6 || tallyEntries[i] == 8) && mode == 20 && difficulty == 10) {
                }
                else {
                            // Row i sits at centre-35+15i, so on a 320-high screen row 2 is at y
                            // 155; the label is drawn from x 20 and the value is anchored at
                            // screenWidth-20.
                            drawText(1, getText(textId),
                                    20, (screenHeight >> 1) - 35 + i * 15, 6);
                            drawText(1, new StringBuffer().append("")
                                            .append(tallyShown[curIndex]).toString(), screenWidth - 20,
                                            (screenHeight >> 1) - 35 + i * 15, 10);
                        }
                    } else if (phase == 17)
                        drawFormattedText(getText(tallyLabels[i] + difficulty + titleTextOffset), 20, (screenHeight >> 1) + 30, 6);
                    else
                        drawFormattedText(getText(tallyLabels[i]), 20, (screenHeight >> 1) + 30, 6);
                }
            }
            // Once every row is shown, a sheet-68 frame is added, chosen by vars[17]: 0
            // gives frame 13, 1 gives frame 0, anything else gives frame 6.
            if (tallyIndex >= tallyLabels.length) {
                int frameId;
                if (vars[17] == 0)
                    frameId = 13;
                else if (vars[17] == 1)
                    frameId = 0;
            else
                frameId = 6;
                sheets[68].drawFrame(graphics, frameId, 214 - 111, 178 + 1,
                                    0, 0, 0);
            }
            if (tallyIndex >= tallyEntries.length) {
                // The shared keyPromptSprite is moved before it is drawn, and the new position
                // stays in that Point afterwards.
                keyPromptSprite.x = 88;
                keyPromptSprite.y = 215;
                keyPromptSprite.draw();
            }
        if (!allCleared) {
            GameScreens.drawStatusBars(0, stats[1], statDeltas[1], stats[2], levelGrid[6][0], 1, stats[3]);

            sheets[9].drawFrame(graphics, 6, screenWidth >> 1, 0, 0, 0, 0);
            sheets[9].drawFrame(graphics, 7, screenWidth >> 1, 0, 0, 0, 0);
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
        sheets[63].drawFrame(graphics, 4, screenWidth >> 1,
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
			// In phase 14, which resetLevel enters, the id is offset by difficulty+titleTextOffset, so
			// difficulty 3 with no penalty reads text 743.
			drawFormattedText(getText(titleId + difficulty + titleTextOffset), screenWidth >> 1, screenHeight >> 1, 3);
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
		if (text.indexOf('%') == -1) {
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
			int keyStart = lines[idx].indexOf('%');
			int lineLength = lines[idx].length();
			// A line with an opening % must also have a closing one, because keyEnd marks the end of
			// the key.
			int keyEnd = lines[idx].indexOf('%', keyStart + 1);
			// Every line advances by the height of digit frame 33 plus 2 pixels, whether or not it
			// holds a token.
			int lineStep = sheets[68].frameHeight(33) + 2;

			if (keyStart == -1) {
				drawText(1, lines[idx], x, curY, align);
			} else {
				String leftPart = lines[idx].substring(0, keyStart);
				String key = lines[idx].substring(keyStart + 1, keyEnd);
				String rightPart = lines[idx].substring(keyEnd + 1, lineLength);
				String value = "";

				// %t% and %n% stand for the level's time limit and target count
				if (key.equals("t")) {
					// Any key other than t or n leaves value empty, so only leftPart and rightPart
					// appear.
					value = String.valueOf(levelTable[levelType][7][difficulty]);
				} else if (key.equals("n")) {
					value = String.valueOf(levelTable[levelType][6][difficulty]);
				}
				// drawn off screen only to measure the widths
				drawText(1, leftPart, x, -30, 6);
				int leftW = SpriteSheet.textWidth;
				drawText(1, rightPart, x, -30, 6);
				int rightW = SpriteSheet.textWidth;
				int charW = sheets[68].frameWidth(33);

				// Example: leftW 40, value "60" with charW 7, rightW 30 gives totalW 84; centred
				// on x 120, the line starts at 78.
				int totalW = leftW + value.length() * charW + rightW;
				// Bits 1, 4 and 8 match the Graphics HCENTER, LEFT and RIGHT anchors; with none of
				// them set, curX keeps x.
				if ((align & 1) != 0) {
					curX = x - (totalW >> 1);
				} else if ((align & 4) != 0) {
					curX = x;
				} else if ((align & 8) != 0) {
					curX = x - totalW;
				}

				drawText(1, leftPart, curX, curY, 6);
				int valueX = curX + SpriteSheet.textWidth;
				// Digits are drawn 10 pixels above the line's y.
				int digitY = curY - 10;

				int digitW = sheets[68].frameWidth(33);
				int xPos = valueX;
				for (int k = 0; k < value.length(); k++) {
					// A character maps to frame char-47+32, so '0' is frame 33 and '7' is frame
					// 40; 'X' becomes frame 43.
					int digitIdx = value.charAt(k) - 47;
					if (value.charAt(k) == 'X') {
						digitIdx = 11;
					}
					sheets[68].drawFrame(graphics, digitIdx + 32, xPos, digitY, 0, 0, 0);
					xPos += digitW;
				}
				// The right part starts after the space reserved for the value, at valueX plus
				// the value length times charW.
				drawText(1, rightPart, valueX + charW * value.length(), curY, 6);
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


	private static void exitMinigame() {
		// Values 25 and 6 go to screen 4 with vars[46] untouched; every other value clears
		// it before screen 13.
		if (lastMode == 25 || lastMode == 6)
			switchMode(4, 0);
		else {
			vars[46] = 0;
			switchMode(13, 0);
		}
	}


	private static void drawHud() {
		String scoreText = new StringBuffer().append(currentScore).append("/").append(targetScore).toString();
		// Time shows whole seconds by integer division, so 12999 ms displays as 12.
		String timeText = new StringBuffer().append(timeLeftMs / 1000L).append("").toString();
		// Level types 5 and 6 get their frame pair only while no alert is counting.
		if ((levelType == 5 || levelType == 6) && phaseFrames == 0L) {
			sheets[9].drawFrame(graphics, 165, screenWidth >> 1, 0, 0, 0, 0);

			sheets[9].drawFrame(graphics, 167, screenWidth >> 1, 0, 0, 0, 0);
		}
		if (levelType == 0) {
			// Difficulties 9 to 13 of level type 0 use frames 166/168, and the score box is hidden
			// below; all other cases use 165/169.
			if (difficulty >= 9 && difficulty <= 13) {
				sheets[9].drawFrame(graphics, 166, screenWidth >> 1, 0, 0, 0, 0);

				sheets[9].drawFrame(graphics, 168, screenWidth >> 1, 0, 0, 0, 0);
			} else {
				sheets[9].drawFrame(graphics, 165, screenWidth >> 1, 0, 0, 0, 0);

				sheets[9].drawFrame(graphics, 169, screenWidth >> 1, 0, 0, 0, 0);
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


	private static void drawMessageOverlay() {
		sheets[63].drawFrame(graphics, 12, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
		// The extra text line is shown while an alert is timing or in mode 10.
		if (phaseFrames > 0L || mode == 10)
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
		if (allCleared)
			requestSheet(9, 2, 0, 1);
		requestSheet(68, 2, 0, 1);
		requestSheet(15, 2, 0, 1);
		requestSheet(14, 2, 0, 255);
		requestSheet(63, 2, 0, 1);
		// The last argument is a one-bit mask from vars[1]; for example, 2 gives 4.
		requestSheet(16, 2, 0, 1 << vars[1]);
		applySheetRequests();
		// Only the first five entries are nulled, not the arrays themselves, so each array must
		// have at least five entries.
		for (int i = 0; i < 5; i++) {
			animalSprites[i] = null;
			hitBoxes[i] = null;
			animalRects[i] = null;
			collisionRects[i] = null;
		}
		hunterSprite = null;
		cursorSprite = null;
		shotMarker = null;
		walkMarker = null;
		playerPos = null;
		// resetLevel writes into animalStates and playerPos, so it must not run after this until
		// they are allocated again.
		animalStates = null;
		dirX = null;
		dirY = null;
		bonusRowSprite = null;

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
		snapTarget = 0;
		cursorSnapped = false;
		spawnTimer = 0;
		spawnDelay = 0;
		tallyFrame = 0;
		phaseFrames = 0L;
		for (int i = 0; i < 5; i++) {
			resetAnimal(i);
		}
		// With a save, difficulty keeps its value; either way it indexes levelTable and must lie
		// within the table.
		if (!allCleared)
			difficulty = vars[11];
		currentScore = 0;
		targetScore = levelTable[0][6][difficulty];
		spawnMix = 0;
		// tutorialStep stays -1 except at difficulty 0, where it becomes 0 and later moves the
		// cursor to the bottom-right corner.
		tutorialStep = -1;
		switch (difficulty) {
			case 10: 
				spawnDelay = 85;
				spawnMix = 2;
				spawnAnimal(1, 0);
				animalStates[0][1] = 6;
				setAnimalSize(0, screenWidth >> 1, screenHeight >> 1);
				break;
			case 3: 
				spawnMix = 1;
				break;
			case 5: 
			case 8: 
				spawnMix = 4;
				break;
			// Difficulty 0 pre-spawns its animal and then falls through to share spawnMix 0 with
			// difficulties 1 and 2.
			case 0: 
				tutorialStep = 0;
				tutorialTime = System.currentTimeMillis();
				spawnAnimal(1, 0);
				animalStates[0][1] = 3;
				setAnimalSize(0, (screenWidth >> 1) - 80, (screenHeight >> 1) - 50);
				// falls through
			case 1: 
			case 2: 
				spawnMix = 0;
				break;
			case 4: 
			case 7: 
				spawnMix = 4;
				break;
			case 11: 
				spawnMix = 3;
				break;
			case 6: 
			case 14: 
				spawnMix = 1;
				break;
			case 12: 
			case 13: 
				spawnMix = 3;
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
		playerAction = 0;
		alarmRaised = false;
		walkStep = 8;
		reloadTicks = 0L;
		chasing = false;
		hoveredActor = -1;
		walkTarget[2] = 1;
		walkTarget[3] = 1;
		if (tutorialStep == 0) {
			cursorPos[0] = screenWidth - 30;
			cursorPos[1] = screenHeight - 30;
		} else {
			cursorPos[0] = screenWidth >> 1;
			cursorPos[1] = screenHeight >> 1;
		}
		cursorPos[2] = 11;
		cursorPos[3] = 11;
		aimState = 0;
		spawnCount = 0;
		scoreBoxRect[0] = 50;
		scoreBoxRect[1] = 2;
		scoreBoxRect[2] = 20;
		scoreBoxRect[3] = 30;
		// Only the first 27 entries of roundStats and tallyShown are cleared.
		for (int i = 0; i < 27; i++) {
			roundStats[i] = 0;
			tallyShown[i] = 0;
		}
		tallySkipped = false;
		resetStats();
		// The table value is in seconds; a positive value turns the timer on and is scaled, so 45
		// becomes 45000 ms, while 0 or less leaves the level untimed.
		timeLeftMs = levelTable[0][7][difficulty];
		endCountdown = 0;
		if (timeLeftMs > 0L) {
			timed = true;
			timeLeftMs *= 1000L;
		} else {
			timed = false;
		}
		// One row more than collisionRects has, with eight ints in each row.
		drawOrder = new int[collisionRects.length + 1][8];
		resortRequested = true;
		setPhase(14, 0L);
	}


  /**
   * Called once per frame by the owner; while loading, each call does one step and advances stage
   * by one, so eight calls finish setup before play begins.
   */
  private void updateHuntStage() {
    if (stage >= 0 && stage <= 7) {
      if (stage == 0) {
        try {
          Point.releaseAll();
        } catch (Exception e) {}
        // Shared chain and opcode tables are dropped here so the loading steps start without data
        // left from an earlier screen.
        releaseAllSheets();
        clearActors();
        chainData = null;
        chainOffsets = null;
        opcodes = null;
        operands = null;
        scriptActor = null;
        extras = null;
        chainPos = null;
        slotWaits = null;
        // True only when lastMode is exactly 25; it forces seasonIndex 2 at stage 3 and skips the
        // progress and stat updates at round end.
        allCleared = (lastMode == 25);
      } else if (stage == 1) {
        loadTextPart(2);
        pickLoadingText();
      } else if (stage == 2) {
        requestSheet(9, 1, 0, 1);
        requestSheet(63, 1, 0, 1);
        requestSheet(15, 1, 0, 1);
      } else if (stage == 3) {
        if (allCleared)
          seasonIndex = 2; 
        requestSheet(68, 1, 0, 1);
        requestSheet(14, 1, 0, 1);
        // The last argument is a single bit chosen by vars[1]; for example a value of 2
        // gives 4.
        requestSheet(16, 1, 0, 1 << vars[1]);
        applySheetRequests();
      } else if (stage == 4) {
        applySheetRequests();
        // Stepping back cancels the increment below, so stage 4 runs again on the next call until
        // pendingScene becomes -1.
        if (pendingScene != -1)
          stage--; 
        loadSoundClip(9);
      } else if (stage == 5) {
        // Every per-slot array is sized 5, one row per actor slot; the loops below all count to 5
        // and rely on this.
        playerPos = new int[6];
        cursorPos = new int[6];
        walkTarget = new int[6];
        scoreBoxRect = new int[6];
        hitBoxes = new int[5][6];
        animalRects = new int[5][6];
        collisionRects = new int[5][6];
        animalHits = new int[5];
        animalCatches = new int[5];
        animalTimestamps = new long[5][4];
        dirX = new int[5];
        dirY = new int[5];
        preySlots = new int[5];
        this.animalStates = new int[5][9];
        this.animalTargets = new int[5][6];
        exitPoints = new int[2][6];
        exitFlags = new int[2];
        animalSprites = new Point[5];
        hunterSprite = new Point(sheets[16], 1, 1);
        cursorSprite = new Point(sheets[14], 1, 1);
        shotMarker = new Point(sheets[14], 1, 1);
        walkMarker = new Point(sheets[14], 1, 1);
      } else if (stage == 6) {
        for (int slot = 0; slot < 5; slot++) {
          animalSprites[slot] = new Point(sheets[15], 1, 1);
        } 
        this.bonusRowSprite = new Point(sheets[68], 0, 0);
        this.bonusRowSprite.setAnimation(0, 1);
        // Started with a looping animation, it is drawn only in phase 16 after more than 10
        // frames.
        keyPromptSprite = new Point(sheets[9], 88, 215);
        keyPromptSprite.setAnimation(35, -1);
        resetLevel();
      } 
      // Progress over the six steps, for example stage 3 gives 300 / 6 = 50.
      drawProgress(stage * 100 / 6, screenHeight - 10);
      if (stage < 7) {
        stage++;
      } else if (stage == 7 && pollKey() >= 0) {
        stats[26]++;
        stage++;
        playEffect(0, 5, 1, 15);
      } 
    } else if (stage == 8) {
      // Read once per frame; the phase handlers below use this value rather than polling again.
      lastKey = pollKey();
      try {
        sheets[16].setPart(vars[1]);
        sheets[16].setPalette(vars[1]);
        // The full field is redrawn only when a redraw was asked for or a menu is open; otherwise
        // the frame goes straight to the phase logic.
        if (redrawFlags == -1 || Platform.wasInterrupted) {
          graphics.setColor(0);
          fillRect(graphics, 0, 0, screenWidth, screenHeight);
          sheets[14].drawFrame(graphics, 17, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
          // Phases other than 15 and 16 draw their own screens here and clear the redraw request.
          if (phase != 15 && phase != 16) {
            if (phase == 39) {
              showMessageBox();
              redrawFlags = 0;
              resortRequested = false;
            } else if (phase == 14) {
              drawLevelTitle();
            } else {
              if (phase == 17)
                drawTally(35, 15, 30); 
              redrawFlags = 0;
              resortRequested = false;
            } 
          } else {
            // Sorting happens only after a key press or a spawn, so the order stays fixed between
            // those events even while actors move.
            if (resortRequested) {
              // Rebuild the draw list: animals first, the player in the remaining slots.
              for (int k = 0; k < drawOrder.length; k++) {
                // Rows below the actor count take a live actor's rectangle; empty actor slots keep
                // the rectangle they held before, and the remaining rows hold the player.
                if (k < collisionRects.length) {
                  if (this.animalStates[k][1] != 0) {
                    drawOrder[k][0] = animalRects[k][0];
                    drawOrder[k][1] = animalRects[k][1];
                    drawOrder[k][2] = animalRects[k][2];
                    drawOrder[k][3] = animalRects[k][3];
                    drawOrder[k][6] = k;
                    drawOrder[k][7] = 1;
                  } 
                } else {
                  drawOrder[k][0] = playerPos[0];
                  drawOrder[k][1] = playerPos[1];
                  drawOrder[k][2] = playerPos[2];
                  drawOrder[k][3] = playerPos[3];
                  drawOrder[k][6] = 0;
                  drawOrder[k][7] = 3;
                } 
              }  
              // Depth-sort by bottom edge.
              for (int k = 0; k < drawOrder.length; k++) {
                for (int other = k + 1; other < drawOrder.length; other++) {
                  // Compares bottom edges (y plus height), so a row whose bottom is higher on
                  // screen moves earlier and is drawn behind; for example y 40, h 30 (70) goes
                  // before y 50, h 30 (80).
                  if (drawOrder[other][1] + drawOrder[other][3] < drawOrder[k][1] + drawOrder[k][3]) {
                    int[] swap = drawOrder[k];
                    drawOrder[k] = drawOrder[other];
                    drawOrder[other] = swap;
                  } 
                } 
              } 
            } 
            for (int k = 0; k < drawOrder.length; k++) {
              // Actors in states 0, 1 and 8 are skipped in the sorted pass; state 1 actors are
              // drawn in the next loop, on top of everything sorted.
              if (drawOrder[k][7] == 1) {
                int slot = drawOrder[k][6];
                if (this.animalStates[slot][1] != 1 && this.animalStates[slot][1] != 0 && this.animalStates[slot][1] != 8) {
                  animalSprites[slot].draw();
                }
              } else if (drawOrder[k][7] == 3) {
                hunterSprite.draw();
              } 
            } 
            for (int k = 0; k < drawOrder.length; k++) {
              if (drawOrder[k][7] == 1 && this.animalStates[drawOrder[k][6]][1] == 1)
                animalSprites[drawOrder[k][6]].draw(); 
            } 
            if (playerAction == 1)
              walkMarker.draw(); 
            cursorSprite.draw();
            if (!shotMarker.isFinished()) {
              shotMarker.draw();
            } 
            // Reload bar over the player's head: its width is 30 * (7 - t) / 7, so t = 7 gives 0
            // and t = 1 gives 25.
            if (reloadTicks > 0L) {
              int barWidth = (int)(30L * (7L - reloadTicks) / 7L);
              graphics.setColor(0);
              fillRect(graphics, playerPos[0], playerPos[1], 32, 4);
              graphics.setColor(16711680);
              fillRect(graphics, playerPos[0] + 1, playerPos[1] + 1, barWidth, 2);
            } 
            drawHud();
            // Bonus row for difficulties 9 and 11: five icons, where slots below the remaining
            // count use frame 30 and the others frame 31.
            if (difficulty == 9 || difficulty == 11) {
              int remaining;
              // Remaining is 5 minus the bonus count, clamped at 0, so it is the slot where the
              // animated bonus actor is shown.
              if ((remaining = 5 - roundStats[7]) < 0)
                remaining = 0; 
              if (bonusRowSlide > -1) {
                if (39 != phase) {
                  // With frameTime of 50, the row slides 20 * 50 / 500 = 2 pixels per frame, and y =
                  // screenHeight - 13 + (20 - bonusRowSlide) puts it 20 pixels lower at offset 0.
                  if (System.currentTimeMillis() - lastCatchTime < 3000L) {
                    if (bonusRowSlide < 20)
                      bonusRowSlide += 20 * frameTime / 500;
                  } else {
                    bonusRowSlide -= 20 * frameTime / 500;
                  }  
                }
                for (int slot = 0; slot < 5; slot++) {
                  if (slot == remaining && !this.bonusRowSprite.isFinished()) {
                    this.bonusRowSprite.x = 40 + slot * 25;
                    this.bonusRowSprite.y = screenHeight - 13 + (20 - bonusRowSlide);
                    this.bonusRowSprite.draw();
                    this.bonusRowSprite.update(frameTime);
                  } else {
                    int frame = 30 + ((slot < remaining) ? 0 : 1);
                    sheets[68].drawFrame(graphics, frame, 40 + slot * 25, screenHeight - 13 + (20 - bonusRowSlide), 0, 0, 0);
                  }
                } 
              } 
            } 
            // Pending text is skipped on the message screen and at guided step 0 in play.
            if (phase != 16 && (phase != 15 || tutorialStep != 0))
              drawSoftKeys(); 
            if (phase == 16) {
              drawMessageOverlay();
              if (phaseFrames > 10L)
                keyPromptSprite.draw(); 
            } 
            redrawFlags = 0;
            resortRequested = false;
          } 
        } else {
          resortRequested = false;
        } 
        switch (phase) {
          case 13:
            // Any key restarts the level and reloads the target score for the current difficulty.
            if (lastKey >= 0) {
              resetLevel();
              currentScore = 0;
              targetScore = levelTable[0][6][difficulty];
            } 
            break;
          case 14:
            if (lastKey >= 0)
              setPhase(15, 0L); 
            break;
          case 15:
            setSoftKeySprites(9, -1);
            // Key 18 or an open menu sends play to the pause branch at the end of this case
            // instead.
            if (!isPressed(18) && !Platform.wasInterrupted) {
              // At step 0, once 1500 ms have passed since tutorialTime, the next message is shown.
              if (tutorialStep == 0 && System.currentTimeMillis() - tutorialTime > 1500L) {
                setPhase(16, 0L);
              }
              // Mode 1 is used only to find an actor to snap to; the hit test below uses mode 0.
              snapTarget = findActorAt(cursorPos, 1);
              // While the alarm is raised, movement and firing input are ignored until the alarm
              // case clears it.
              if (alarmRaised)
                playerAction = 4; 
              if (playerAction != 4) {
                // Eight-way cursor movement; snap to the animal under the cursor when idle.
                if (isKeyDown(7) || isKeyDown(1) && isKeyDown(3) || isKeyDown(8) && isKeyDown(10)) {
                  // Diagonals move 9 pixels on each axis, about the same length as the 12 pixel
                  // straight step; each direction also accepts a pair of keys held together.
                  cursorPos[0] -= 9;
                  cursorPos[1] -= 9;
                  cursorSnapped = false;
                } else if (isKeyDown(9) || isKeyDown(1) && isKeyDown(4) || isKeyDown(8) && isKeyDown(12)) {
                  cursorPos[0] += 9;
                  cursorPos[1] -= 9;
                  cursorSnapped = false;
                } else if (isKeyDown(13) || isKeyDown(2) && isKeyDown(3) || isKeyDown(14) && isKeyDown(10)) {
                  cursorPos[0] -= 9;
                  cursorPos[1] += 9;
                  cursorSnapped = false;
                } else if (isKeyDown(15) || isKeyDown(2) && isKeyDown(4) || isKeyDown(14) && isKeyDown(12)) {
                  cursorPos[0] += 9;
                  cursorPos[1] += 9;
                  cursorSnapped = false;
                } else if (isKeyDown(1) || isKeyDown(8)) {
                  cursorPos[1] -= 12;
                  cursorSnapped = false;
                } else if (isKeyDown(2) || isKeyDown(14)) {
                  cursorPos[1] += 12;
                  cursorSnapped = false;
                } else if (isKeyDown(3) || isKeyDown(10)) {
                  cursorPos[0] -= 12;
                  cursorSnapped = false;
                } else if (isKeyDown(4) || isKeyDown(12)) {
                  cursorPos[0] += 12;
                  cursorSnapped = false;
                } else if (snapTarget >= 0 && !cursorSnapped) {
                  int target = snapTarget;
                  cursorPos[0] = animalRects[target][0] + (animalRects[target][2] >> 1) - 5;
                  cursorPos[1] = animalRects[target][1] + (animalRects[target][3] >> 1) - 5;
                  cursorSnapped = true;
                } 
                // Any key press in live play asks for the draw list to be rebuilt on the next
                // frame.
                if (lastKey > 0)
                  resortRequested = true; 
              } 
              if (cursorPos[0] < 0)
                cursorPos[0] = 0; 
              if (cursorPos[1] < 0)
                cursorPos[1] = 0; 
              // The bottom limit checks half the cursor height against screenHeight - 13, leaving
              // the bonus row area below free; the right limit uses the full width.
              if (cursorPos[1] + (cursorPos[3] >> 1) > screenHeight - 13)
                cursorPos[1] = screenHeight - 13 - (cursorPos[3] >> 1); 
              if (cursorPos[0] + cursorPos[2] > screenWidth)
                cursorPos[0] = screenWidth - cursorPos[2]; 
              int hit;
              hoveredActor = hit = findActorAt(cursorPos, 0);
              // A live actor gives state 2; a downed actor gives 4, except in difficulty 10;
              // leaving an actor from state 2 starts the 337 ms grace state 3; otherwise the state
              // falls back to 0.
              if (hit >= 0) {
                if (this.animalStates[hit][1] != 6) {
                  aimState = 2;
                } else if (difficulty != 10) {
                  aimState = 4;
                } 
              } else if (aimState == 2) {
                graceStartTime = System.currentTimeMillis();
                aimState = 3;
              } else if (aimState != 3) {
                aimState = 0;
              } 
              int dx = cursorPos[0] - playerPos[0];
              int dy = cursorPos[1] - playerPos[1];
              // Squared distance avoids a square root; the bounds match distances of 180, 130 and
              // 80 pixels, so closer aim gives higher power, for example dx 60 and dy 80 gives
              // 10000, which is power 2.
              int distSq = dx * dx + dy * dy;
              int power;
              if (distSq > 32400) {
                power = 0;
              } else if (distSq > 16900) {
                power = 1;
              } else if (distSq > 6400) {
                power = 2;
              } else {
                power = 3;
              } 
              // Eight direction sectors from the aim angle.
              int direction = -1;
              int angle;
              // The angle range is cut into 32-wide sectors from 16 to 240, mapped to directions
              // 3, 4, 5, 6, 7, 0, 1; anything outside falls to direction 2, for example an angle
              // of 100 gives direction 5.
              if ((angle = angleOf(dx, dy)) <= 240 && angle > 16) {
                if (angle <= 48) {
                  direction = 3;
                } else if (angle <= 80) {
                  direction = 4;
                } else if (angle <= 112) {
                  direction = 5;
                } else if (angle <= 144) {
                  direction = 6;
                } else if (angle <= 176) {
                  direction = 7;
                } else if (angle <= 208) {
                  direction = 0;
                } else if (angle <= 240) {
                  direction = 1;
                } 
              } else {
                direction = 2;
              } 
              // Reset each frame, so the cursor look is rebuilt from the aim state below.
              cursorLook = 0;
              if (reloadTicks > 0L)
                reloadTicks -= 1L; 
              switch (aimState) {
                case 0:
                case 1:
                  // Firing with nothing under the cursor walks the player toward it; at a guided
                  // step the target is set but playerAction stays unchanged.
                  if (playerAction != 4 && (lastKey == 5 || lastKey == 11)) {
                    if (tutorialStep == -1)
                      playerAction = 1; 
                    // The y is clamped so the player's rectangle stays above the bottom edge with
                    // 2 pixels to spare.
                    walkTarget = findFreeRect(playerPos, cursorPos[0], cursorPos[1]);
                    if (walkTarget[1] > screenHeight - playerPos[3])
                      walkTarget[1] = screenHeight - playerPos[3] - 2; 
                    walkMarker.x = walkTarget[0] + (cursorPos[2] >> 1);
                    walkMarker.y = walkTarget[1] + (cursorPos[3] >> 1);
                  } 
                  break;
                case 2:
                  if (difficulty == 10 && hit == 0)
                    aimState = 1; 
                  // A shot needs the actor within range of the player and the reload at 0; out of
                  // range, the cursor shows look 6.
                  if (inRange(playerPos, cursorPos)) {
                    // At step 1, reaching range ends the frame here and shows the next message.
                    if (tutorialStep == 1) {
                      setPhase(16, 0L);
                      return;
                    } 
                    if ((lastKey == 5 || lastKey == 11) && playerAction != 4 && reloadTicks == 0L) {
                      reloadTicks = 7L;
                      playerAction = 2;
                    } 
                    cursorLook = power;
                    break;
                  } 
                  cursorLook = 6;
                  break;
                case 3:
                  // After 337 ms the grace period ends and the state returns to 0; until then a
                  // shot at the last actor can still be taken.
                  if (System.currentTimeMillis() - graceStartTime > 337L) {
                    aimState = 0;
                    graceStartTime = System.currentTimeMillis();
                  } 
                  if ((lastKey == 5 || lastKey == 11) && playerAction != 4 && reloadTicks == 0L) {
                    reloadTicks = 7L;
                    playerAction = 2;
                  } 
                  cursorLook = power;
                  break;
                case 4:
                  // Firing at a downed actor walks the player to it; walkTarget is reused only as
                  // the point the player faces.
                  if (playerAction != 4 && (lastKey == 5 || lastKey == 11)) {
                    walkTarget[0] = animalRects[hit][0];
                    walkTarget[1] = animalRects[hit][1];
                    collectTarget = hit;
                    playerAction = 3;
                  } 
                  cursorLook = 11;
                  break;
                default:
                  break;
              } 
              // Power 0 gives the widest cursor (21) and power 3 or out of range the smallest
              // (11); look 11 leaves the size unchanged.
              switch (cursorLook) {
                case 0:
                  cursorPos[2] = 21;
                  cursorPos[3] = 21;
                  break;
                case 1:
                  cursorPos[2] = 19;
                  cursorPos[3] = 19;
                  break;
                case 2:
                  cursorPos[2] = 17;
                  cursorPos[3] = 17;
                  break;
                case 3:
                case 6:
                  cursorPos[2] = 11;
                  cursorPos[3] = 11;
                  break;
                case 4:
                  cursorPos[2] = 9;
                  cursorPos[3] = 9;
                  break;
                default:
                  break;
              } 
              // The cursor sprite is centred on the cursor rectangle using its half width and
              // height.
              cursorSprite.setAnimation(cursorLook, -1);
              cursorSprite.x = cursorPos[0] + (cursorPos[2] >> 1);
              cursorSprite.y = cursorPos[1] + (cursorPos[3] >> 1);
              cursorSprite.update(frameTime);
              walkStep = 8;
              switch (playerAction) {
                case 0: {
                  int anim = 0;
                  switch (direction) {
                    case 1:
                    case 7:
                      anim++;
                      break;
                    case 2:
                    case 6:
                      anim += 2;
                      break;
                    case 3:
                    case 5:
                      anim += 3;
                      break;
                    case 4:
                      anim += 4;
                      break;
                    default:
                      break;
                  } 
                  // The facing animation is replaced only when the shot animation (14 to 18) has
                  // finished, when no shot animation is playing, or during the alarm pose 24.
                  if (hunterSprite.animation >= 14 && hunterSprite.animation <= 18 && hunterSprite.isFinished() || hunterSprite.animation < 14 || hunterSprite.animation == 24) {
                    hunterSprite.setAnimation(anim, -1);
                    // Directions 5 to 7 reuse the frames of 3 to 1 and are mirrored by transform
                    // 2, so five animations cover eight directions.
                    if (direction > 4) {
                      hunterSprite.setTransform(2);
                      break;
                    } 
                    hunterSprite.setTransform(0);
                  } 
                  break;
                }
                case 1: {
                  walkMarker.setAnimation(5, -1);
                  walkMarker.update(frameTime);
                  // stepToward returns true on arrival, which ends the walk.
                  if (stepToward(-1, walkTarget, walkStep, true))
                    playerAction = 0; 
                  int anim;
                  if (playerPos[1] < walkTarget[1]) {
                    anim = 6;
                  } else {
                    anim = 5;
                  } 
                  hunterSprite.setAnimation(anim, -1);
                  if (playerPos[0] > walkTarget[0]) {
                    hunterSprite.setTransform(2);
                    break;
                  } 
                  hunterSprite.setTransform(0);
                  break;
                }
                case 2: {
                  // Every shot counts toward roundStats[0], hit or not, and feeds the accuracy figure
                  // at round end.
                  roundStats[0]++;
                  // An 80 by 80 box centred on the cursor; on a miss its corner is reused to place
                  // the miss marker.
                  int[] shot = new int[6];
                  shot[2] = 80;
                  shot[3] = 80;
                  shot[0] = cursorPos[0] - shot[2] / 2;
                  shot[1] = cursorPos[1] - shot[3] / 2;
                  if (tutorialStep == -1) {
                    // A shot scares the other animals that are still in the field.
                    for (int k = 0; k < 5; k++) {
                      // Only actors in states 2 and 3 other than the one hit react: kind 3 flees
                      // with state 4 and drops its target; kinds other than 4 go to state 5, or in
                      // difficulties 12 and 15 get column 4 set instead.
                      if (this.animalStates[k][1] > 1 && this.animalStates[k][1] < 4 && k != hit) {
                        if (this.animalStates[k][0] == 3) {
                          preySlots[k] = -1;
                          this.animalStates[k][1] = 4;
                        } else if (this.animalStates[k][0] != 4) {
                          if (difficulty != 12 && difficulty != 15) {
                            this.animalStates[k][1] = 5;
                          } else {
                            this.animalStates[k][4] = 4;
                          } 
                        } 
                      } 
                    } 
                  } 
                  // States 0 and 3 draw only a miss marker at the cursor; in state 2 the shot
                  // resolves against the actor under the cursor.
                  if (aimState != 3 && aimState != 0) {
                    if (aimState == 2) {
                      // Hitting a kind 4 actor always counts, downs its linked slot, and sends the
                      // kind 4 actor to state 5.
                      if (this.animalStates[hit][0] == 4) {
                        roundStats[1]++;
                        if (preySlots[hit] >= 0)
                          this.animalStates[preySlots[hit]][1] = 6;
                        // The linked actor (if any) is moved onto the kind 4 actor's rectangle
                        // after that rectangle is clamped inside the screen.
                        if (preySlots[hit] >= 0 && this.animalStates[hit][0] == 4 && this.animalStates[hit][1] == 2 && this.animalStates[hit][6] == 0) {
                          if (animalRects[hit][0] < 0) {
                            animalRects[hit][0] = 0;
                          } else if (animalRects[hit][0] + animalRects[hit][2] > screenWidth) {
                            animalRects[hit][0] = screenWidth - animalRects[hit][2];
                          } 
                          if (animalRects[hit][1] < 0) {
                            animalRects[hit][1] = 0;
                          } else if (animalRects[hit][1] + animalRects[hit][3] > screenHeight) {
                            animalRects[hit][1] = screenHeight - animalRects[hit][3];
                          } 
                          setAnimalSize(preySlots[hit], animalRects[hit][0], animalRects[hit][1]);
                        } 
                        this.animalStates[hit][1] = 5;
                      } else {
                        // Hit chance is 70 plus 10 per power level, so power 2 gives 90; at guided
                        // steps 101 makes every shot hit.
                        int chance = 70 + cursorLook * 10;
                        if (tutorialStep != -1)
                          chance = 101; 
                        if (chance > random(0, 100)) {
                          roundStats[1]++;
                          if (this.animalStates[hit][0] == 1) {
                            animalHits[hit] = 2;
                          } else {
                            animalHits[hit]++;
                          } 
                          // A second hit downs the actor, counts it by kind and in roundStats[6], and
                          // lengthens the spawn gap.
                          if (animalHits[hit] >= 2) {
                            if (difficulty != 9 && difficulty != 10)
                              spawnDelay += 5; 
                            // At step 2, downing an actor shows the next message.
                            if (tutorialStep == 2)
                              setPhase(16, 0L); 
                            switch (this.animalStates[hit][0]) {
                              case 1:
                                roundStats[2]++;
                                break;
                              case 2:
                                roundStats[3]++;
                                break;
                              case 3:
                                // Downing a kind 3 actor clears chasing, so spawns can resume.
                                if (chasing)
                                  chasing = false; 
                                roundStats[4]++;
                                break;
                              default:
                                break;
                            } 
                            this.animalStates[hit][1] = 6;
                            roundStats[6]++;
                          } else if (animalHits[hit] > 0) {
                            if (this.animalStates[hit][0] == 3) {
                              this.animalStates[hit][1] = 4;
                              if (this.animalStates[hit][0] == 3)
                                preySlots[hit] = -1; 
                            } else {
                              this.animalStates[hit][1] = 5;
                            } 
                          } 
                          // The hit marker is placed at a random point inside the actor's
                          // rectangle.
                          shotMarker.setAnimation(7, 1);
                          shotMarker.x = animalRects[hit][0] + random(0, animalRects[hit][2]);
                          shotMarker.y = animalRects[hit][1] + random(0, animalRects[hit][3]);
                        } else {
                          shotMarker.setAnimation(8, 1);
                          // Place the miss marker near, but not on, the animal.
                          do {
                            // Candidates fall within 20 pixels around the actor; the loop repeats
                            // until the box no longer overlaps it.
                            shot[0] = random(animalRects[hit][0] - 20, animalRects[hit][0] + animalRects[hit][2] + 20);
                            shot[1] = random(animalRects[hit][1] - 20, animalRects[hit][1] + animalRects[hit][3] + 20);
                          } while (rectsIntersect(shot, animalRects[hit]));
                          shotMarker.x = shot[0];
                          shotMarker.y = shot[1];
                          if (this.animalStates[hit][0] == 3) {
                            this.animalStates[hit][1] = 4;
                            if (this.animalStates[hit][0] == 3)
                              preySlots[hit] = -1; 
                          } else {
                            this.animalStates[hit][1] = 5;
                          } 
                        } 
                      } 
                    } 
                  } else {
                    shotMarker.setAnimation(8, 1);
                    shotMarker.x = cursorPos[0];
                    shotMarker.y = cursorPos[1];
                  } 
                  // Shot animations 14 to 18 follow the same direction mapping and mirroring as
                  // the idle facing and play once.
                  int anim = 14;
                  switch (direction) {
                    case 1:
                    case 7:
                      anim++;
                      break;
                    case 2:
                    case 6:
                      anim += 2;
                      break;
                    case 3:
                    case 5:
                      anim += 3;
                      break;
                    case 4:
                      anim += 4;
                      break;
                    default:
                      break;
                  } 
                  hunterSprite.setAnimation(anim, 1);
                  if (direction > 4) {
                    hunterSprite.setTransform(2);
                  } else {
                    hunterSprite.setTransform(0);
                  } 
                  playEffect(0, 9, 1, 20);
                  playerAction = 0;
                  break;
                }
                case 3: {
                  // Arriving at a downed actor clears its age timestamp, sets column 4 to 30 and
                  // moves it to state 7.
                  if (stepToward(-1, animalRects[collectTarget], walkStep, true)) {
                    animalTimestamps[collectTarget][3] = 0L;
                    this.animalStates[collectTarget][4] = 30;
                    this.animalStates[collectTarget][1] = 7;
                    playEffect(0, 10, 1, 20);
                    playerAction = 0;
                  } 
                  int anim;
                  if (playerPos[1] < walkTarget[1]) {
                    anim = 6;
                  } else {
                    anim = 5;
                  } 
                  hunterSprite.setAnimation(anim, -1);
                  if (playerPos[0] > walkTarget[0]) {
                    hunterSprite.setTransform(2);
                    break;
                  } 
                  hunterSprite.setTransform(0);
                  break;
                }
                // The alarm shows pose 24 for 2000 ms; in difficulties 12 and 15 the player must
                // also finish walking to walkTarget before control returns.
                case 4:
                  hunterSprite.setAnimation(24, -1);
                  if (difficulty != 12 && difficulty != 15) {
                    if (System.currentTimeMillis() - alarmStartTime > 2000L) {
                      alarmRaised = false;
                      playerAction = 0;
                    } 
                    break;
                  } 
                  walkTarget[2] = 1;
                  walkTarget[3] = 1;
                  if (stepToward(-1, walkTarget, walkStep, false) && System.currentTimeMillis() - alarmStartTime > 2000L) {
                    alarmRaised = false;
                    playerAction = 0;
                  } 
                  break;
                default:
                  break;
              } 
              shotMarker.update(frameTime);
              // The player sprite is anchored 13 pixels right of the player's left edge, at the
              // bottom of its rectangle.
              hunterSprite.x = playerPos[0] + 13;
              hunterSprite.y = playerPos[1] + playerPos[3];
              hunterSprite.update(frameTime);
              // Each non-empty slot is updated, then its sprite is placed at the bottom centre of
              // its rectangle and mirrored when moving right, except when downed.
              for (int k = 0; k < 5; k++) {
                if (this.animalStates[k][1] != 0) {
                  updateAnimal(k);
                  if (this.animalStates[k][1] > 1) {
                    animalSprites[k].x = animalRects[k][0] + (animalRects[k][2] >> 1);
                    animalSprites[k].y = animalRects[k][1] + animalRects[k][3];
                    if (this.animalStates[k][1] != 6) {
                      animalSprites[k].setTransform(0);
                      if (dirX[k] > 0)
                        animalSprites[k].setTransform(2); 
                    } 
                  } else if (this.animalStates[k][1] == 1) {
                    // State 1 actors are pinned to the screen edge they enter from, mirrored when
                    // entering from the left.
                    animalSprites[k].setTransform(0);
                    if (animalRects[k][0] < 0) {
                      animalSprites[k].setTransform(2);
                      animalSprites[k].x = 0;
                      animalSprites[k].y = animalRects[k][1];
                    } else {
                      animalSprites[k].x = screenWidth;
                      animalSprites[k].y = animalRects[k][1];
                    } 
                  } else {
                    animalSprites[k].x = animalRects[k][0] + (animalRects[k][2] >> 1);
                    animalSprites[k].y = animalRects[k][1] + animalRects[k][3];
                  } 
                  animalSprites[k].update(frameTime);
                } 
              } 
              // Difficulties 9 to 13 end on their own goals after 30 frames; other difficulties
              // end one frame after the score reaches the target.
              if (endCountdown == 0) {
                if (difficulty >= 9 && difficulty <= 13) {
                  if ((difficulty == 10 || difficulty == 13) && isRectOffScreen(animalRects[0]) || (difficulty == 9 || difficulty == 11) && roundStats[7] >= 5
                      || difficulty == 13 && (isRectOffScreen(animalRects[0]) || currentScore >= targetScore)) {
                    // Every goal difficulty except 13 sets the score to -1 when its goal is met.
                    if (difficulty != 13)
                      currentScore = -1; 
                    endCountdown = 30;
                  } 
                } else if (currentScore >= targetScore) {
                  endCountdown = 1;
                } 
              } 
              // When the countdown reaches zero, the round time is forced to 0 and timed is set,
              // so the round-end check below fires on this same frame.
              if (endCountdown > 0 && --endCountdown == 0) {
                endCountdown = -1;
                timeLeftMs = 0L;
                timed = true;
              } 
              // Spawn a new animal once every active one has left the field.
              if (difficulty != 13 && tutorialStep == -1 && (timeLeftMs > 0L || !timed) && ++spawnTimer > spawnDelay && !chasing) {
                // Spawning is off for difficulty 13, at guided steps, after time runs out and
                // while a chaser is on the field.
                spawnTimer = 0;
                // Any actor in states 1 to 5 blocks spawning, so only one group is on the field at
                // a time.
                boolean allIdle = true;
                for (int k = 0; k < 5; k++) {
                  if (this.animalStates[k][1] >= 1 && this.animalStates[k][1] <= 5)
                    allIdle = false; 
                } 
                if (allIdle) {
                  // The first empty slot gets the new actor; the labelled break leaves the whole
                  // search when placement gives up.
                  spawn: for (int slot = 0; slot < 5; slot++) {
                    if (this.animalStates[slot][1] == 0) {
                      spawnCount++;
                      resetAnimal(slot);
                      resortRequested = true;
                      int roll = random(0, 100);
                      this.animalStates[slot][0] = 0;
                      boolean fresh = true;
                      int kind = -1;
                      int prey = -1;
                      // With spawnMix 4, an actor whose column 3 timestamp is set and older than
                      // 5000 ms becomes prey, and this spawn becomes a chaser instead.
                      if (spawnMix == 4) {
                        for (int other = 0; other < 5; other++) {
                          if (animalTimestamps[other][3] != 0L && System.currentTimeMillis() - animalTimestamps[other][3] > 5000L) {
                            fresh = false;
                            prey = other;
                            break;
                          } 
                        } 
                      } 
                      // Rate 0 always gives kind 1, 2 gives kind 4, 3 gives kind 3; rate 4 gives
                      // kind 3 below 20, kind 2 below 40, otherwise kind 1.
                      switch (spawnMix) {
                        case 0:
                          kind = 1;
                          break;
                        case 1:
                          if (difficulty == 14) {
                            if (roll >= 50) {
                              kind = 1;
                              break;
                            } 
                            kind = 1;
                            break;
                          } 
                          if (roll < 50) {
                            kind = 2;
                            break;
                          } 
                          kind = 1;
                          break;
                        case 2:
                          kind = 4;
                          break;
                        case 3:
                          kind = 3;
                          break;
                        case 4:
                          if (roll < 20) {
                            kind = 3;
                            break;
                          } 
                          if (roll < 40) {
                            kind = 2;
                            break;
                          } 
                          kind = 1;
                          break;
                        default:
                          break;
                      } 
                      if (fresh) {
                        spawnAnimal(kind, slot);
                        int tries = 0;
                        int startX;
                        int startY;
                        // Actors start 74 pixels beyond the left or right edge at a random height;
                        // placement repeats until it overlaps no other actor.
                        do {
                          if (difficulty != 12 && difficulty != 15) {
                            if (random(0, 2) % 2 == 0) {
                              startX = -74;
                              startY = random(55, screenHeight - 30);
                            } else {
                              startX = screenWidth + 74;
                              startY = random(30, screenHeight - 30);
                            } 
                          } else {
                            // Difficulties 12 and 15 spawn only from the right near the top; after
                            // 20 failed placements the spawn is dropped for this check.
                            if (tries > 20)
                              break spawn; 
                            startX = screenWidth + 74;
                            startY = random(0, 70);
                          } 
                          setAnimalSize(slot, startX, startY);
                          tries++;
                        } while (overlapsOthers(collisionRects[slot]));
                        // The route decides the destination; difficulties 12 and 15 force 9, the
                        // cross-screen path.
                        int route = random(10, 30);
                        if (difficulty == 12 || difficulty == 15)
                          route = 9; 
                        // In difficulty 10, each new actor heads for slot 0's rectangle and is
                        // linked to slot 0.
                        if (difficulty == 10) {
                          this.animalStates[slot][6] = 1;
                          this.animalTargets[slot][3] = 1;
                          this.animalTargets[slot][2] = 1;
                          preySlots[slot] = 0;
                          this.animalTargets[slot][0] = collisionRects[0][0];
                          this.animalTargets[slot][1] = collisionRects[0][1];
                        } else {
                          // A cross-screen actor targets the opposite edge at a random height; in
                          // difficulties 12 and 15 it heads to the left edge 150 pixels lower.
                          if (route < 10) {
                            this.animalTargets[slot][3] = 1;
                            this.animalTargets[slot][2] = 1;
                            if (difficulty != 12 && difficulty != 15) {
                              if (startX < 0) {
                                this.animalTargets[slot][0] = screenWidth + 74;
                              } else {
                                this.animalTargets[slot][0] = -74;
                              } 
                              this.animalTargets[slot][1] = random(0, screenHeight);
                              this.animalStates[slot][6] = 1;
                            } else {
                              this.animalTargets[slot][0] = -74;
                              this.animalTargets[slot][1] = startY + 150;
                              this.animalStates[slot][6] = 0;
                            } 
                          } else if (route < 30) {
                            this.animalStates[slot][6] = random(1, 3);
                            int[] dest = new int[6];
                            dest[3] = 1;
                            dest[2] = 1;
                            // A stop point inside the screen with a 20-pixel margin, retried until
                            // it overlaps no actor.
                            do {
                              dest[0] = random(20, screenWidth - animalRects[slot][2] - 20);
                              dest[1] = random(20, screenHeight - animalRects[slot][3] - 20);
                            } while (overlapsOthers(dest));
                            this.animalTargets[slot] = findFreeRect(collisionRects[slot], dest[0], dest[1]);
                          } else {
                            this.animalStates[slot][6] = 1;
                            // With both exits open, the second one wins because the loop keeps the
                            // last match.
                            for (int exit = 0; exit < 2; exit++) {
                              if (exitFlags[exit] == 1)
                                this.animalTargets[slot] = findFreeRect(collisionRects[slot], exitPoints[exit][0], exitPoints[exit][1]); 
                            } 
                          } 
                          preySlots[slot] = -1;
                        } 
                        // Entering from the left or from x 0 faces right; an even entry y moves
                        // up.
                        dirX[slot] = startX <= 0 ? 1 : -1;
                        dirY[slot] = startY % 2 == 0 ? -1 : 1;
                        break;
                      } 
                      // A predator goes after an animal that has been waiting too long.
                      chasing = true;
                      // The chaser is kind 3 after the first two levels, otherwise kind 4.
                      if (levelIndex > 1) {
                        spawnAnimal(3, slot);
                      } else {
                        spawnAnimal(4, slot);
                      } 
                      this.animalStates[slot][6] = 1;
                      int startY;
                      int startX;
                      // The chaser enters from a random side, retrying until it overlaps no actor.
                      do {
                        int side = random(0, 2);
                        startY = random(30, screenHeight - 30);
                        if (side % 2 == 0) {
                          startX = -74;
                          startY = random(55, screenHeight - 30);
                        } else {
                          startX = screenWidth + 74;
                        } 
                        setAnimalSize(slot, startX, startY);
                      } while (overlapsOthers(animalRects[slot]));
                      // The chaser's destination is a copy of the prey's rectangle at the moment
                      // of spawning.
                      preySlots[slot] = prey;
                      this.animalTargets[slot][0] = animalRects[prey][0];
                      this.animalTargets[slot][1] = animalRects[prey][1];
                      this.animalTargets[slot][2] = animalRects[prey][2];
                      this.animalTargets[slot][3] = animalRects[prey][3];
                      dirX[slot] = startX <= 0 ? 1 : -1;
                      dirY[slot] = startY % 2 == 0 ? -1 : 1;
                      break;
                    } 
                  } 
                } 
              } 
              // Round end runs once: the phase moves to 17, so this block is not reached again.
              if (timeLeftMs <= 0L && timed && phase == 15) {
                if (roundStats[8] > 100)
                  roundStats[8] = 100; 
                // Accuracy is hits times 100 over shots, 0 when no shot was taken; for example 6
                // hits of 8 shots gives 75.
                if (roundStats[0] == 0) {
                  roundStats[5] = 0;
                } else {
                  roundStats[5] = roundStats[1] * 100 / roundStats[0];
                } 
                // Grade 2 for reaching the target (0 in difficulties 9 and 11 when five bonuses
                // were collected), 1 for more than half, otherwise unchanged; with a target of 10,
                // a score of 6 gives 1.
                if (currentScore >= targetScore) {
                  if (difficulty != 9 && difficulty != 11) {
                    vars[17] = 2;
                  } else if (roundStats[7] >= 5) {
                    vars[17] = 0;
                  } else {
                    vars[17] = 2;
                  } 
                } else if (currentScore > targetScore >> 1) {
                  vars[17] = 1;
                } 
                // Progress is recorded as difficulty + 1 only without allCleared, with a nonzero
                // grade, and while the stored value is below 8.
                if (!allCleared && vars[17] != 0 && vars[11] < 8)
                  vars[11] = difficulty + 1; 
                try {
                  Point.releaseAll();
                } catch (Exception e) {}
                setPhase(17, 0L);
                // Clearing the key keeps the press that ended the round from acting on the results
                // screen.
                lastKey = -1;
              } 
              // Round and alert timers stand still at guided steps.
              if (tutorialStep == -1) {
                timeLeftMs -= frameTime;
                phaseFrames -= frameTime;
              } 
              // Live play asks for a full redraw on every frame.
              redrawFlags = -1;
              break;
            } 
            // A pause or open menu stops play here and enters phase 39, whose exit shifts
            // timestamps by the paused time.
            openPauseMenu();
            setPhase(39, 0L);
            break;
          case 16:
            // The message for the current step is shown once, on the first frame of phase 16.
            if (phaseFrames == 0L) {
              showTextId(967 + tutorialStep, screenWidth >> 1, screenHeight >> 1, screenWidth >> 1, screenHeight, 1);
              setSoftKeySprites(-1, -1);
              redrawFlags = -1;
            } 
            // Keys are accepted only after 10 frames, so the press that opened the message cannot
            // dismiss it.
            if (phaseFrames > 10L) {
              keyPromptSprite.update(frameTime);
              if (isPressed(5) || isPressed(11)) {
                // Steps run 0, 1, 2, and after step 2 the value wraps to -1, which is normal play.
                if (++tutorialStep > 2)
                  tutorialStep = -1; 
                setPhase(15, 0L);
              } 
              redrawFlags = -1;
            } 
            phaseFrames++;
            break;
          case 17:
            // The stat update happens once, when the result animation reaches its midpoint, and
            // only without allCleared.
            if (tallyIndex == tallyEntries.length / 2 && !allCleared)
              adjustStat(1, roundStats[8], 16); 
            phaseFrames++;
            updateTally();
            redrawFlags = -1;
            break;
          case 18:
            // Moves stage to 9, so the next call releases resources instead of running play.
            stage++;
            break;
          case 39:
            updatePauseMenu();
            if (phase != 39) {
              // Shift stored timestamps by the time spent paused.
              graceStartTime += pausedDuration;
              alarmStartTime += pausedDuration;
              for (int k = 0; k < 5; k++) {
                animalTimestamps[k][0] += pausedDuration;
                animalTimestamps[k][1] += pausedDuration;
                animalTimestamps[k][2] += pausedDuration;
                animalTimestamps[k][3] += pausedDuration;
              } 
            } 
            break;
          default:
            break;
        } 
      } catch (Exception exception) {}
      // Any exception in the frame is swallowed above, and the key is still cleared so it cannot
      // repeat.
      lastKey = -1;
    } else {
      // Stage 9 makes sure progress is at least 1 before resources are released; stages beyond 9
      // do nothing.
      if (stage == 9) {
        if (vars[11] == 0)
          vars[11] = 1; 
        releaseResources();
        exitMinigame();
      } 
    } 
  }


    /**
     * Moves an entity one step toward a target position.
     * Handles sliding along obstacles when blocked.
     *
     * @param entity The entity index to move (-1 for the player).
     * @param target The target coordinates to move toward.
     * @return true if there is nothing left to move or the next step touches the target.
     */
    private boolean stepToward(int entity, int[] target, int stepSize, boolean enableSliding) {
        resortRequested = true;
        int[] position;
        // The chosen array is edited in place, so every probe below changes the real position and
        // must be undone before the next test.
        if (entity < 0) {
            position = playerPos;
        } else {
            position = collisionRects[entity];
        }
        int dx = target[0] - position[0];
        int dy = target[1] - position[1];
        // Integer division truncates toward zero. For example, dx=10, dy=-4 and stepSize=2 give
        // stepsX=5 and stepsY=-2, which becomes 2, so maxSteps is 5.
        int stepsX = dx / stepSize;
        int stepsY = dy / stepSize;
        boolean slideX = false;
        boolean collision = false;
        if (stepsX < 0) {
            stepsX = -stepsX;
        }
        if (stepsY < 0) {
            stepsY = -stepsY;
        }
        int maxSteps;
        if (stepsX > stepsY) {
            maxSteps = stepsX;
        } else {
            maxSteps = stepsY;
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
        cursorSnapped = false;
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

        // All three entity tables receive the same step, so their relative offsets never change.
        if (entity < 0) {
            playerPos[0] += stepX;
            playerPos[1] += stepY;
        } else {
            animalRects[entity][0] += stepX;
            animalRects[entity][1] += stepY;

            collisionRects[entity][0] += stepX;
            collisionRects[entity][1] += stepY;

            hitBoxes[entity][0] += stepX;
            hitBoxes[entity][1] += stepY;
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
    private int[] findFreeRect(int[] entity, int candidateX, int candidateY) {
        // The starting candidate fixes the direction of the search once, so the shift never
        // reverses while the loop runs.
        int[] candidate = new int[6];
        int[] position = new int[6];

        position[0] = candidateX;
        candidate[0] = candidateX;

        position[1] = candidateY;
        candidate[1] = candidateY;

        // Only the size is copied from entity. Slots 4 and 5 stay 0, and the caller's array is
        // never changed.
        candidate[2] = position[2] = entity[2];
        candidate[3] = position[3] = entity[3];

        // Each pass moves 2 on both axes toward the screen centre. For example, on a 240 by 320
        // screen, a candidate at (10, 300) moves by +2 in x and -2 in y.
        while (overlapsOthers(position)) {
            if (candidate[0] < Platform.screenWidth >> 1) {
                position[0] += 2;
            } else {
                position[0] -= 2;
            }
            if (candidate[1] < Platform.screenHeight >> 1) {
                position[1] += 2;
                // This continue skips the downward-shift line, so y changes only once per pass.
                continue;
            }
            position[1] -= 2;
        }

        return position;
    }


    // Advances the state machine of one animal by a single tick.
    private void updateAnimal(int idx) {
        // A slot in state 0 skips even the sensing block and the direction update.
        if(this.animalStates[idx][1] == 0) {
            return;
        }
        int margin = 0;
        int anim = 0;
        // chaser is 1 for kinds 3 and 4. It decides whether exits and resets clear chasing, and it
        // moves the entry animation from 19 to 20.
        int chaser = 0;
        if(this.animalStates[idx][0] == 3
                || this.animalStates[idx][0] == 4) {
            chaser = 1;
        }
        int[] senseRect = new int[6];
        if(this.animalStates[idx][1] == 3) {
            margin = 20;
        } else if(this.animalStates[idx][1] == 2
                || this.animalStates[idx][1] == 4) {
            margin = 30;
        }
        // Example: a state-2 animal at (100, 50), 20 by 20, gets margin 30 and senseRect (70, 20,
        // 80, 80); state 3 uses margin 20, and any other state uses the bare rect.
        senseRect[0] = this.animalRects[idx][0]-margin;
        senseRect[1] = this.animalRects[idx][1]-margin;
        senseRect[2] = this.animalRects[idx][2]+(margin<<1);
        senseRect[3] = this.animalRects[idx][3]+(margin<<1);
        // Sensing needs no active slot, difficulty other than 12 or 15, state 2 or 3, and the
        // animal on screen.
        if(tutorialStep == -1
                && difficulty != 12
                && difficulty != 15
                && this.animalStates[idx][1] >= 2
                && this.animalStates[idx][1] < 4) {
            if(isRectOnScreen(this.animalRects[idx])) {
                boolean playerNear = false;
                if(rectsIntersect(GameCanvasBase.playerPos, senseRect)) {
                    playerNear = true;
                }
                switch(this.animalStates[idx][0]) {
                    case 1:
                    case 2: {
                        // A kind-1 or kind-2 animal that senses the player records the alert time
                        // and its current state, so kind 2 can resume that state once the player
                        // moves away.
                        if(playerNear) {
                            this.animalTimestamps[idx][2] = System.currentTimeMillis();
                            this.animalStates[idx][8] = this.animalStates[idx][1];
                            this.animalStates[idx][1] = 4;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 3: {
                        if(!playerNear) {
                            break;
                        }
                        // On difficulty 11 a kind-3 animal always targets the player.
                        if(difficulty == 11) {
                            this.preySlots[idx] = -1;
                            this.animalStates[idx][1] = 4;
                            break;
                        }
                        // Any result of -1 or higher alerts it; a lower result leaves its state as
                        // it was.
                        this.preySlots[idx] = findCollidingAnimal(idx, senseRect);
                        if(this.preySlots[idx] >= -1) {
                            this.animalStates[idx][1] = 4;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 4: {
                        chaser = 1;
                        int hit = findCollidingAnimal(idx, senseRect);
                        // On difficulty 10 a kind-4 animal re-alerts only when the result is -1,
                        // it has no catches yet and it still has stops left.
                        if(difficulty == 10) {
                            if(hit == -1 && this.animalCatches[idx] == 0 &&
                                    this.animalStates[idx][6] > 0) {
                                this.animalStates[idx][1] = 4;
                            }
                            break;
                        }
                        // A kind-4 animal that overlaps another animal sends that animal into
                        // state 5.
                        if(hit >= 0) {
                            this.animalStates[hit][1] = 5;
                            break;
                        }
                        else if(hit == -1) {
                            // If tracePath fails and playerAction is not 1, the animal leaves only when
                            // it is on screen, the player lies in its view rect and tracePath then
                            // succeeds; otherwise its state stays as it was.
                            if(!this.tracePath(GameCanvasBase.playerPos, this.animalRects[idx]) &&
                                    GameCanvasBase.playerAction != 1) {
                                // dirX still holds last tick's value, because it is recomputed
                                // only after this block.
                                int facing = this.dirX[idx];
                                int canSee = 1;
                                if(isRectOnScreen(this.animalRects[idx])) {
                                    // Field of view in front of the animal
                                    int[] viewRect = new int[6];
                                    // The view rect is four widths long and two heights tall,
                                    // starting half a height above the animal. Example: x 100, y
                                    // 40, width 10, height 8 gives (110, 36, 40, 16) facing right
                                    // and (60, 36, 40, 16) facing left.
                                    if(facing > 0) {
                                        viewRect[0] = this.animalRects[idx][0]+this.animalRects[idx][2];
                                        viewRect[1] = this.animalRects[idx][1]-(this.animalRects[idx][3]>>1);
                                    }
                                    else {
                                        viewRect[0] = this.animalRects[idx][0]-(this.animalRects[idx][2]<<2);
                                        viewRect[1] = this.animalRects[idx][1]-(this.animalRects[idx][3]>>1);
                                    }
                                    viewRect[2] = this.animalRects[idx][2]<<2;
                                    viewRect[3] = this.animalRects[idx][3]<<1;
                                    if(!rectsIntersect(GameCanvasBase.playerPos, viewRect) ||
                                            !this.tracePath(GameCanvasBase.playerPos, this.animalRects[idx])) {
                                        canSee = 0;
                                    }
                                }
                                else {
                                    canSee = 0;
                                }
                                if(canSee == 0) {
                                    break;
                                }
                            }
                            // Reached when tracePath succeeds, when playerAction is 1, or when the view
                            // check passes.
                            this.animalStates[idx][1] = 5;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
            }
        }
        // Directions point from the current rect toward animalTargets, so they follow whichever
        // target the state set up on the previous tick.
        if(this.animalTargets[idx][0] > this.animalRects[idx][0]) {
            this.dirX[idx] = 1;
        }
        else {
            this.dirX[idx] = -1;
        }
        if(this.animalTargets[idx][1] > this.animalRects[idx][1]) {
            this.dirY[idx] = 1;
        }
        else {
            this.dirY[idx] = -1;
        }
        switch(this.animalStates[idx][1]) {
            case 0:
            {
                return;
            }
            case 1:
            {
                // Entry waits 3000 ms from column 0 of animalTimestamps, showing animation 19 or
                // 20 according to chaser.
                if(System.currentTimeMillis()-this.animalTimestamps[idx][0] < 3000) {
                    if(this.animalRects[idx][0] < 0) {
                        this.animalSprites[idx].setAnimation(chaser+19, -1);
                    }
                    else {
                        this.animalSprites[idx].setAnimation(chaser+19, -1);
                    }
                }
                else {
                    this.animalSprites[idx].loopAnimation(0);
                    int startX = 0;
                    // Difficulties 9 and 11 skip wandering and go straight to state 4.
                    if(difficulty == 9 || difficulty == 11) {
                        this.animalStates[idx][1] = 4;
                    }
                    else {
                        this.animalStates[idx][1] = 2;
                    }
                    // An animal left of the screen starts just outside the left edge (x equals
                    // minus its width), and one right of it starts at screenWidth; otherwise x
                    // becomes 0. y is kept.
                    if(this.animalRects[idx][0] < 0) {
                        startX = -this.animalRects[idx][2];
                    }
                    else if(this.animalRects[idx][0] > Platform.screenWidth) {
                        startX = Platform.screenWidth;
                    }
                    this.setAnimalSize(idx, startX, this.animalRects[idx][1]);
                }
                return;
            }
            case 2:
            {
                // Moving animation bases: kind 1 uses 0, kind 2 uses 6, kind 3 uses 12, kind 4
                // uses 24, and kind 5 keeps 0.
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        anim = 0;
                        break;
                    }
                    case 2: {
                        anim = 6;
                        break;
                    }
                    case 3: {
                        anim = 12;
                        break;
                    }
                    case 4: {
                        anim = 24;
                        break;
                    }
                }
                // A kind-3 or kind-4 animal with stops left switches to leaving whenever its
                // target animal is not in state 6; the rest of this tick's movement still runs.
                if((this.preySlots[idx] >= 0)
                        && ((this.animalStates[idx][0] == 4) || (this.animalStates[idx][0] == 3))
                        && (this.animalStates[idx][6] > 0)
                        && this.animalStates[this.preySlots[idx]][1] != 6) {
                    this.animalStates[idx][1] = 5;
                }
                // On difficulty 10 the target is re-copied from collisionRects[0] every tick while
                // stops remain.
                if(difficulty == 10 && this.animalStates[idx][6] > 0) {
                    this.animalTargets[idx][0] = this.collisionRects[0][0];
                    this.animalTargets[idx][1] = this.collisionRects[0][1];
                    this.animalTargets[idx][2] = this.collisionRects[0][2];
                    this.animalTargets[idx][3] = this.collisionRects[0][3];
                }
                // When stepToward returns true and stops remain, the pause clock starts; with no
                // stops left the slot is reset instead.
                if(this.stepToward(idx, this.animalTargets[idx], this.animalStates[idx][4], true)) {
                    if(this.animalStates[idx][6] > 0) {
                        this.animalTimestamps[idx][1] = System.currentTimeMillis();
                        this.animalStates[idx][1] = 3;
                    }
                    else {
                        if(chaser == 1) {
                            GameCanvasBase.chasing = false;
                        }
                        this.resetAnimal(idx);
                    }
                }
                else {
                    // A kind-4 animal on its last leg carries its target animal, moving it to its
                    // own x and y and holding it in state 8. This needs preySlots[idx] to be a
                    // slot index, as the grab in state 4 sets it to 0.
                    if(this.animalStates[idx][0] == 4 && this.animalStates[idx][6] == 0) {
                        this.animalRects[this.preySlots[idx]][0] = this.animalRects[idx][0];
                        this.animalRects[this.preySlots[idx]][1] = this.animalRects[idx][1];
                        this.setAnimalSize(this.preySlots[idx], this.animalRects[this.preySlots[idx]][0], this.animalRects[this.preySlots[idx]][1]);
                        this.animalStates[this.preySlots[idx]][1] = 8;
                        if(difficulty == 10) {
                            anim = 26;
                        }
                    }
                    // Base animation when dirY is 1, base plus one otherwise; the same pattern
                    // repeats in every state.
                    if(this.dirY[idx] == 1) {
                        this.animalSprites[idx].setAnimation(anim, -1);
                    }
                    else {
                        this.animalSprites[idx].setAnimation(anim+1, -1);
                    }
                }
                // An animal with no stops left that is off screen is reset; kind 4 also returns
                // its carried animal to state 0.
                if((this.animalStates[idx][6] == 0)
                        && (this.isRectOffScreen(this.animalRects[idx]))) {
                    this.resetAnimal(idx);
                    if(chaser == 1) {
                        GameCanvasBase.chasing = false;
                    }
                    if(this.animalStates[idx][0] == 4) {
                        this.animalStates[this.preySlots[idx]][1] = 0;
                        return;
                    }
                }
                break;
            }
            case 3:
            {
                // Pause animations: kind 1 uses 2, kind 2 uses 4, kind 3 uses 14 (or 18, always
                // facing down, on difficulty 13) and kind 4 uses 24.
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        anim = 2;
                        break;
                    }
                    case 2: {
                        anim = 4;
                        break;
                    }
                    case 3: {
                        if(difficulty == 13) {
                            anim = 18;
                            this.dirY[idx] = 1;
                        }
                        else {
                            anim = 14;
                        }
                        break;
                    }
                    case 4: {
                        anim = 24;
                        break;
                    }
                }
                // Restamping every tick keeps the elapsed time near zero. Slot 0 therefore never
                // finishes its pause while tutorialStep is set, and no animal finishes on
                // difficulty 13.
                if((GameCanvasBase.tutorialStep != -1
                        && idx == 0) || difficulty == 13) {
                    this.animalTimestamps[idx][1] = System.currentTimeMillis();
                }
                // A pause lasts 3000 ms, or 1500 ms on difficulty 10.
                int waitMs = 3000;
                if(difficulty == 10) {
                    waitMs = 1500;
                }
                if(System.currentTimeMillis()-this.animalTimestamps[idx][1] > waitMs) {
                    // Each finished pause uses one stop. Example: column 6 at 2 drops to 1 and a
                    // new random spot is picked; at 1 it drops to 0 and the animal heads for an
                    // exit point.
                    this.animalStates[idx][6]--;
                    // The targeted animal is released, to state 8 for kind 4 and to state 0
                    // otherwise.
                    if(this.preySlots[idx] >= 0) {
                        if(this.animalStates[idx][0] == 4) {
                            this.animalStates[this.preySlots[idx]][1] = 8;
                        }
                        else {
                            this.animalStates[this.preySlots[idx]][1] = 0;
                        }
                    }
                    if(this.animalStates[idx][6] > 0) {
                        // Pick a random free spot on screen as the next target
                        boolean searching = true;
                        int[] nextSpot = new int[6];
                        nextSpot[2] = 1;
                        nextSpot[3] = 1;
                        do {
                            nextSpot[0] = Platform.random(0, Platform.screenWidth-this.animalRects[idx][2]);
                            nextSpot[1] = Platform.random(0, Platform.screenHeight-this.animalRects[idx][3]);
                            if(!this.overlapsOthers(nextSpot)) {
                                searching = false;
                            }
                        } while(searching);
                        // The row is replaced by the new array, not copied into.
                        this.animalTargets[idx] = nextSpot;
                    }
                    else {
                        this.animalTargets[idx] = GameCanvasBase.offscreenRect(this.animalRects[idx]);
                    }
                    this.animalStates[idx][1] = 2;
                }
                else {
                    // On difficulty 10 the animal keeps tracking collisionRects[0] while pausing, and
                    // it switches to leaving when stepToward returns false or slot 0 is in state
                    // 8.
                    if(difficulty == 10) {
                        this.animalTargets[idx][0] = this.collisionRects[0][0];
                        this.animalTargets[idx][1] = this.collisionRects[0][1];
                        this.animalTargets[idx][2] = this.collisionRects[0][2];
                        this.animalTargets[idx][3] = this.collisionRects[0][3];
                        if(!this.stepToward(idx, this.animalTargets[idx], this.animalStates[idx][4], true)
                                || this.animalStates[0][1] == 8) {
                            this.animalStates[idx][1] = 5;
                        }
                    }
                    if(this.dirY[idx] == 1) {
                        this.animalSprites[idx].setAnimation(anim, -1);
                    }
                    else {
                        this.animalSprites[idx].setAnimation(anim+1, -1);
                    }
                }
                return;
            }
            case 4:
            {
                switch(this.animalStates[idx][0]) {
                    case 1:
                    case 4:
                    {
                        // Only kind 1 on difficulty 9 and kind 4 on difficulty 10 chase the
                        // player; every other kind-1 or kind-4 animal shows its alert animation
                        // and then leaves.
                        if(difficulty != 9 || this.animalStates[idx][0] != 1) {
                            if(difficulty != 10 || this.animalStates[idx][0] != 4) {
                                switch(this.animalStates[idx][0]) {
                                    case 1: {
                                        anim = 2;
                                        break;
                                    }
                                    case 4: {
                                        anim = 24;
                                        break;
                                    }
                                }
                                // Kind 1 leaves once a second has passed since the alert time;
                                // kind 4 leaves at once.
                                if((System.currentTimeMillis()-this.animalTimestamps[idx][2] > 1000)
                                        || this.animalStates[idx][0] == 4) {
                                    this.animalStates[idx][1] = 5;
                                }
                                if(this.dirY[idx] == 1) {
                                    this.animalSprites[idx].setAnimation(anim, -1);
                                }
                                else {
                                    this.animalSprites[idx].setAnimation(anim+1, -1);
                                }
                                return;
                            }
                        }
                        // The chaser uses step 4 straight toward the player's rect, with dirX set
                        // from the x positions alone.
                        this.animalStates[idx][4] = 4;
                        if(this.animalRects[idx][0]-GameCanvasBase.playerPos[0] > 0) {
                            this.dirX[idx] = -1;
                        }
                        else {
                            this.dirX[idx] = 1;
                        }
                        this.animalTargets[idx][0] = GameCanvasBase.playerPos[0];
                        this.animalTargets[idx][1] = GameCanvasBase.playerPos[1];
                        this.animalTargets[idx][2] = GameCanvasBase.playerPos[2];
                        this.animalTargets[idx][3] = GameCanvasBase.playerPos[3];
                        // When stepToward returns true and the alarm is down, the alarm is raised:
                        // both catch counters rise, bonusRowSlide is floored at 0, both clocks
                        // restart and bonusRowSprite plays. A catch while the alarm is up skips all of
                        // this.
                        if(this.stepToward(idx, this.animalTargets[idx], this.animalStates[idx][4], true)) {
                            if(!alarmRaised) {
                                ++this.animalCatches[idx];
                                ++GameCanvasBase.roundStats[7];
                                if(bonusRowSlide < 0) {
                                    bonusRowSlide = 0;
                                }
                                lastCatchTime = System.currentTimeMillis();
                                this.bonusRowSprite.setAnimation(0, 1);
                                GameCanvasBase.alarmRaised = true;
                                GameCanvasBase.alarmStartTime = System.currentTimeMillis();
                            }
                            // A kind-4 chaser then grabs slot 0 with one stop and a 1-by-1 target
                            // at slot 0's position. State 2 takes it there, and its pause and last
                            // leg then carry slot 0 off screen.
                            if(this.animalStates[idx][0] == 4) {
                                this.animalStates[idx][1] = 2;
                                this.animalStates[idx][6] = 1;
                                this.preySlots[idx] = 0;
                                this.animalTargets[idx][0] = this.animalRects[0][0];
                                this.animalTargets[idx][1] = this.animalRects[0][1];
                                this.animalTargets[idx][3] = 1;
                                this.animalTargets[idx][2] = 1;
                            }
                            else {
                                this.animalStates[idx][1] = 5;
                            }
                        }
                        // Only kind 4 changes the chase animation; kind 1 keeps 0.
                        switch(this.animalStates[idx][0]) {
                            case 4: {
                                anim = 24;
                                break;
                            }
                        }
                        if(this.dirY[idx] == 1) {
                            this.animalSprites[idx].setAnimation(anim, -1);
                        }
                        else {
                            this.animalSprites[idx].setAnimation(anim+1, -1);
                        }
                        break;
                    }
                    case 2: {
                        // A kind-2 animal stays alert for 2000 ms from the alert time. It shows 10
                        // or 11 while the player is still in senseRect and returns to its saved
                        // state as soon as the player is not; after 2000 ms it leaves.
                        if(System.currentTimeMillis()-this.animalTimestamps[idx][2] <= 2000) {
                            if(rectsIntersect(GameCanvasBase.playerPos, senseRect)) {
                                if(dirY[idx] == 1) {
                                    this.animalSprites[idx].setAnimation(10, -1);
                                }
                                else {
                                    this.animalSprites[idx].setAnimation(11, -1);
                                }
                            }
                            else {
                                this.animalStates[idx][1] = this.animalStates[idx][8];
                            }
                        }
                        else {
                            this.animalStates[idx][1] = 5;
                        }
                        break;
                    }
                    case 3: {
                        // Kind 3 heads for its target animal's rect, or for the player's rect when
                        // the target is negative.
                        if(this.animalHits[idx] > 0) {
                            this.animalStates[idx][4] = 2;
                        }
                        else {
                            this.animalStates[idx][4] = 4;
                        }
                        if(this.preySlots[idx] >= 0) {
                            this.animalTargets[idx][0] = this.animalRects[this.preySlots[idx]][0];
                            this.animalTargets[idx][1] = this.animalRects[this.preySlots[idx]][1];
                            this.animalTargets[idx][2] = this.animalRects[this.preySlots[idx]][2];
                            this.animalTargets[idx][3] = this.animalRects[this.preySlots[idx]][3];
                        }
                        else {
                            this.animalTargets[idx][0] = GameCanvasBase.playerPos[0];
                            this.animalTargets[idx][1] = GameCanvasBase.playerPos[1];
                            this.animalTargets[idx][2] = GameCanvasBase.playerPos[2];
                            this.animalTargets[idx][3] = GameCanvasBase.playerPos[3];
                        }
                        if(this.stepToward(idx, this.animalTargets[idx], this.animalStates[idx][4], true)) {
                            // When stepToward returns true, animation 16 or 17 starts once with
                            // argument 1. Later ticks leave it running until isFinished; then the
                            // target animal goes to state 6, or for the player the alarm is raised
                            // if it is down, and the animal leaves.
                            if(this.animalSprites[idx].animation != 17
                                            && this.animalSprites[idx].animation != 16) {
                                if(this.dirY[idx] == 1) {
                                    this.animalSprites[idx].setAnimation(16, 1);
                                }
                                else {
                                    this.animalSprites[idx].setAnimation(17, 1);
                                }
                            }
                            if((this.animalSprites[idx].animation == 17
                                            || this.animalSprites[idx].animation == 16)
                                    && this.animalSprites[idx].isFinished()) {
                                if(this.preySlots[idx] >= 0) {
                                    this.animalStates[this.preySlots[idx]][1] = 6;
                                }
                                else if(!GameCanvasBase.alarmRaised) {
                                    ++this.animalCatches[idx];
                                    ++GameCanvasBase.roundStats[7];
                                    if(bonusRowSlide < 0) {
                                        bonusRowSlide = 0;
                                    }
                                    lastCatchTime = System.currentTimeMillis();
                                    this.bonusRowSprite.setAnimation(0, 1);
                                    GameCanvasBase.alarmRaised = true;
                                    GameCanvasBase.alarmStartTime = System.currentTimeMillis();
                                }
                                this.animalStates[idx][1] = 5;
                                break;
                            }
                            break;
                        }
                        else if(this.dirY[idx] == 1) {
                            this.animalSprites[idx].setAnimation(12, -1);
                            break;
                        }
                        else {
                            this.animalSprites[idx].setAnimation(12+1, -1);
                            break;
                        }
                    }
                }
                break;
            }
            case 5:
            {
                // Leaving animations: kind 1 uses 0, kind 2 uses 8, kind 3 uses 12 and kind 4 uses
                // 24.
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        anim = 0;
                        break;
                    }
                    case 2: {
                        anim = 8;
                        break;
                    }
                    case 3: {
                        anim = 12;
                        break;
                    }
                    case 4: {
                        anim = 24;
                        break;
                    }
                }
                if(this.animalHits[idx] > 0) {
                    this.animalStates[idx][4] = 2;
                }
                else {
                    this.animalStates[idx][4] = 4;
                }
                // The exit point is recomputed every tick from the current player position, so it
                // can switch corners as the player moves.
                this.animalTargets[idx] = GameCanvasBase.offscreenRect(this.animalRects[idx]);
                // Reaching the exit resets the slot and clears chasing for kinds 3 and 4.
                if(this.stepToward(idx, this.animalTargets[idx], this.animalStates[idx][4], true)) {
                    this.resetAnimal(idx);
                    if(chaser == 1) {
                        GameCanvasBase.chasing = false;
                    }
                }
                if(this.dirY[idx] == 1) {
                    this.animalSprites[idx].setAnimation(anim, -1);
                }
                else {
                    this.animalSprites[idx].setAnimation(anim+1, -1);
                }
                return;
            }
            case 6:
            {
                // Size and animation by kind: 21, 22 or 23 while column 3 of animalTimestamps is
                // 0, then 34 to 36 for the slot equal to hoveredActor and 31 to 33 for the rest. Kind
                // 5 uses 28 at 11 by 13, or 29 at 21 by 25 on difficulty 10, which kind 1 also
                // uses there.
                int width = 0;
                int height = 0;
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        width = 15;
                        height = 10;
                        if(difficulty == 10) {
                            width = 21;
                            height = 25;
                            anim = 29;
                        }
                        else if(this.animalTimestamps[idx][3] == 0) {
                            anim = 21;
                        }
                        else if(GameCanvasBase.hoveredActor == idx) {
                            anim = 36;
                        }
                        else {
                            anim = 33;
                        }
                        break;
                    }
                    case 2: {
                        width = 17;
                        height = 15;
                        if(this.animalTimestamps[idx][3] == 0) {
                            anim = 22;
                        }
                        else if(GameCanvasBase.hoveredActor == idx) {
                            anim = 35;
                        }
                        else {
                            anim = 32;
                        }
                        break;
                    }
                    case 3: {
                        width = 28;
                        height = 28;
                        if(this.animalTimestamps[idx][3] == 0) {
                            anim = 23;
                        }
                        else if(GameCanvasBase.hoveredActor == idx) {
                            anim = 34;
                        }
                        else {
                            anim = 31;
                        }
                        break;
                    }
                    case 5: {
                        if(difficulty == 10) {
                            width = 21;
                            height = 25;
                            anim = 29;
                        }
                        else {
                            anim = 28;
                            width = 11;
                            height = 13;
                        }
                        break;
                    }
                }
                // Until the first animation finishes it is restarted with argument 1, and the
                // finish time is stored on the tick isFinished reports true. The rect takes the
                // new size and, if isRectOnScreen rejects it, is moved back toward the
                // screen.
                if(this.animalTimestamps[idx][3] == 0) {
                    if(this.animalSprites[idx].isFinished()) {
                        this.animalTimestamps[idx][3] = System.currentTimeMillis();
                    }
                    else {
                        this.animalSprites[idx].setAnimation(anim, 1);
                    }
                    this.animalRects[idx][2] = width;
                    this.animalRects[idx][3] = height;
                    if(!this.isRectOnScreen(this.animalRects[idx])) {
                        if(this.animalRects[idx][0] < 0) {
                            this.animalRects[idx][0] = 0+this.animalRects[idx][2];
                        }
                        else if(this.animalRects[idx][0]+this.animalRects[idx][2] > Platform.screenWidth) {
                            this.animalRects[idx][0] = Platform.screenWidth-this.animalRects[idx][2];
                        }
                        if(this.animalRects[idx][1] < 0) {
                            this.animalRects[idx][1] = 0;
                        }
                        else if(this.animalRects[idx][1]+this.animalRects[idx][3] > Platform.screenHeight) {
                            this.animalRects[idx][1] = Platform.screenHeight-this.animalRects[idx][3];
                        }
                    }
                }
                else if(difficulty == 10 && anim == 29) {
                    this.animalSprites[idx].setAnimation(anim, 0);
                }
                else {
                    this.animalSprites[idx].setAnimation(anim, 1);
                }
                break;
            }
            case 7:
            {
                // The post-increment passes the current step and raises it for the next tick, so
                // the flight speeds up: a column 4 of 2 gives steps 2, 3, 4 and so on.
                if(this.stepToward(idx, this.scoreBoxRect, this.animalStates[idx][4]++, false)) {
                    // On arrival, column 3 is banked into roundStats[8] and the rect is parked at
                    // (-74, -74) before scoring.
                    GameCanvasBase.roundStats[8] += this.animalStates[idx][3];
                    this.animalRects[idx][0] = -74;
                    this.animalRects[idx][1] = -74;
                    // Each difficulty rewards one kind: 0 to 2 and 14 score kind 1, 3 and 6 score
                    // kind 2, and 4, 5, 7, 8, 13 and 15 score kind 3; any other difficulty gains
                    // no point.
                    switch(difficulty) {
                        case 0:
                        case 1:
                        case 2: {
                            if(this.animalStates[idx][0] == 1) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 8:
                        case 7: {
                            if(this.animalStates[idx][0] == 3) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 6: {
                            if(this.animalStates[idx][0] == 2) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 3: {
                            if(this.animalStates[idx][0] == 2) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 5:
                        case 4: {
                            if(this.animalStates[idx][0] == 3) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 13: {
                            if(this.animalStates[idx][0] == 3) {
                                ++GameCanvasBase.currentScore;
                                GameCanvasBase.endCountdown = 30;
                            }
                            break;
                        }
                        // Difficulty 10 instead takes a point away and zeroes timeLeftMs when slot
                        // 0 is in state 0 or this rect counts as off screen.
                        case 10: {
                            if(this.animalStates[0][1] == 0
                                    || this.isRectOffScreen(this.animalRects[idx])) {
                                --GameCanvasBase.currentScore;
                                GameCanvasBase.timeLeftMs = 0;
                            }
                            break;
                        }
                        case 14: {
                            if(this.animalStates[idx][0] == 1) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        // Difficulties 9 and 11 zero timeLeftMs once five alarms have been
                        // counted.
                        case 9: {
                            if(GameCanvasBase.roundStats[7] >= 5) {
                                GameCanvasBase.timeLeftMs = 0;
                            }
                            break;
                        }
                        case 11: {
                            if(GameCanvasBase.roundStats[7] >= 5) {
                                GameCanvasBase.timeLeftMs = 0;
                            }
                            break;
                        }
                        case 15: {
                            if(this.animalStates[idx][0] == 3) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                    }
                    // The slot returns to state 0 whatever the scoring outcome.
                    this.animalStates[idx][1] = 0;
                }
            }
        }
    }


    // Target point off screen, on the side of the rect away from the player.
    private static int[] offscreenRect(int[] rect) {
        // Returns a new 1-by-1 rect 74 units past a screen corner. Example: a rect at (10, 20)
        // with the player at (50, 60) gives (-74, -74). When either coordinate equals the
        // player's, no branch matches and the point stays at (0, 0).
        int[] result = new int[6];
        result[2] = 1;
        result[3] = 1;
        if((rect[0] < GameCanvasBase.playerPos[0]) && (rect[1] < GameCanvasBase.playerPos[1])) {
            result[0] = -74;
            result[1] = -74;
        }
        else if((rect[0] > GameCanvasBase.playerPos[0]) && (rect[1] > GameCanvasBase.playerPos[1])) {
            result[0] = (Platform.screenWidth+74);
            result[1] = (Platform.screenHeight+74);
        }
        else if((rect[0] > GameCanvasBase.playerPos[0]) && (rect[1] < GameCanvasBase.playerPos[1])) {
            result[0] = (Platform.screenWidth+74);
            result[1] = -74;
        }
        else if((rect[0] < GameCanvasBase.playerPos[0]) && (rect[1] > GameCanvasBase.playerPos[1])) {
            result[0] = -74;
            result[1] = (Platform.screenHeight+74);
        }
        return result;
    }


    /**
     * True when rect overlaps the collisionRects rect of a slot in states 2 to 5; on difficulty 10 a
     * kind-5 slot 0 in state 6 also blocks, and so does the player in phase 15. It rejects random
     * pause spots.
     */
    private boolean overlapsOthers(int[] rect) {
        if((GameCanvasBase.difficulty == 10) && (this.animalStates[0][1] == 6)
                && (this.animalStates[0][0] == 5)) {
            if(rectsIntersect(this.collisionRects[0], rect)) {
                return true;
            }
        }
        // Five slots are scanned. The identity check lets a caller pass one of the collisionRects
        // arrays without it blocking itself.
        for(int i = 0; i < 5; ++i) {
            if(this.animalStates[i][1] <= 1 || this.animalStates[i][1] >= 6
                    || !rectsIntersect(this.collisionRects[i], rect)
                    || rect == this.collisionRects[i]) {
            }
            else {
                return true;
            }
        }
        if(GameCanvasBase.phase == 15) {
            if((rectsIntersect(rect, GameCanvasBase.playerPos))) {
                // Passing playerPos itself never counts as an overlap.
                if(rect == GameCanvasBase.playerPos || GameCanvasBase.playerPos == null) {
                }
                else {
                    return true;
                }
            }
        }
        return false;
    }


    // Returns the index of the hit animal, -1 if only the player is hit, -2 if nothing.
    private int findActorAt(int[] rect, int mode) {
        // While cursorSnapped is set, the stored snapTarget index is returned without looking at rect.
        if(GameCanvasBase.cursorSnapped) {
            return GameCanvasBase.snapTarget;
        }
        int[] hits = new int[5];
        int count = 0;
        for(int i = 0; i < 5; ++i) {
            // Candidates are slots in states 2 to 6, leaving out kind 5 on difficulty 10. Mode 0
            // tests animalRects, mode 1 tests hitBoxes and also drops state 6, and any other mode
            // finds no animal.
            if(this.animalStates[i][1] >= 2 && this.animalStates[i][1] <= 6
                    && (GameCanvasBase.difficulty != 10
                        || this.animalStates[i][0] != 5)) {
                if(mode == 0) {
                    if((rectsIntersect(this.animalRects[i], rect))) {
                        hits[count++] = i;
                    }
                }
                else if(mode == 1) {
                    if((rectsIntersect(this.hitBoxes[i], rect))) {
                        if(this.animalStates[i][1] != 6) {
                            hits[count++] = i;
                        }
                    }
                }
            }
        }
        if(count > 0) {
            // One pass moves the preferred hit to the front: one with a larger column 1 in
            // collisionRects, or any hit not in state 6 over one that is. Example: hits 1 and 3 with
            // column 1 values 40 and 70 return 3.
            if(count > 1) {
                for(int j = 1; j < count; ++j) {
                    if(this.collisionRects[hits[j]][1] > this.collisionRects[hits[0]][1]
                            || this.animalStates[hits[0]][1] == 6
                                    && this.animalStates[hits[j]][1] != 6) {
                        int tmp = hits[0];
                        hits[0] = hits[j];
                        hits[j] = tmp;
                    }
                }
            }
            if(GameCanvasBase.snapTarget != hits[0]) {
                GameCanvasBase.cursorSnapped = false;
            }
            return hits[0];
        }
        else if(rectsIntersect(GameCanvasBase.playerPos, rect)) {
            return -1;
        }
        else {
            return -2;
        }
    }


    // Walks the curve between the centres of both rects.
    private boolean tracePath(int[] from, int[] to) {
        boolean clear = true;
        // Centres add half the width and height by a right shift; a rect at x 10 with width 20 has
        // centre x 20.
        int fromX = from[0]+(from[2]>>1);
        int fromY = from[1]+(from[3]>>1);
        int toX = to[0]+(to[2]>>1);
        int toY = to[1]+(to[3]>>1);
        int controlX = fromX+(toX-fromX);
        int controlY = fromY+(toY-fromY);
        int[] point = new int[6];
        int step;
        for(step = 0; step < Platform.curveSteps && clear; ++step) {
            // curvePoint reports through the shared Platform.curveX and curveY, so they are read
            // right after each call, before another call overwrites them.
            Platform.curvePoint(fromX, fromY, controlX, controlY, toX, toY, step);
            point[0] = Platform.curveX;
            point[1] = Platform.curveY;
            point[2] = 2;
            point[3] = 2;
        }
        return clear;
    }


    /**
     * The slot type in animalStates[i][0] picks the drawn width and height, a collision rect and
     * an enlarged hit box. A type outside 1–5 keeps the width and height stored earlier and leaves
     * the collision rect unchanged.
     */
    private void setAnimalSize(int animalIndex, int x, int y) {
        this.animalRects[animalIndex][0] = x;
        this.animalRects[animalIndex][1] = y;
        switch (this.animalStates[animalIndex][0]) {
            case 1:
                this.animalRects[animalIndex][2] = 23;
                this.animalRects[animalIndex][3] = 23;
                // Type 1 collides with its whole drawn rect.
                this.collisionRects[animalIndex][0] = this.animalRects[animalIndex][0];
                this.collisionRects[animalIndex][1] = this.animalRects[animalIndex][1];
                this.collisionRects[animalIndex][2] = this.animalRects[animalIndex][2];
                this.collisionRects[animalIndex][3] = this.animalRects[animalIndex][3];
                break;
            case 2:
                this.animalRects[animalIndex][2] = 31;
                this.animalRects[animalIndex][3] = 47;
                // Types 2–5 collide only along a strip at the bottom of the sprite. For example,
                // type 2 at y=100 gives strip y = 100+47-15 = 132 with height 15, so the strip
                // ends at the sprite's bottom edge, 147.
                this.collisionRects[animalIndex][0] = x;
                this.collisionRects[animalIndex][1] = (y + this.animalRects[animalIndex][3]) - 15;
                this.collisionRects[animalIndex][2] = 31;
                this.collisionRects[animalIndex][3] = 15;
                break;
            case 3:
                this.animalRects[animalIndex][2] = 58;
                this.animalRects[animalIndex][3] = 55;
                this.collisionRects[animalIndex][0] = x;
                this.collisionRects[animalIndex][1] = (y + this.animalRects[animalIndex][3]) - 22;
                this.collisionRects[animalIndex][2] = 58;
                this.collisionRects[animalIndex][3] = 22;
                break;
            case 4:
                this.animalRects[animalIndex][2] = 27;
                this.animalRects[animalIndex][3] = 33;
                this.collisionRects[animalIndex][0] = x;
                this.collisionRects[animalIndex][1] = (y + this.animalRects[animalIndex][3]) - 25;
                this.collisionRects[animalIndex][2] = 27;
                this.collisionRects[animalIndex][3] = 25;
                break;
            case 5:
                this.animalRects[animalIndex][2] = 21;
                this.animalRects[animalIndex][3] = 25;
                this.collisionRects[animalIndex][0] = x;
                this.collisionRects[animalIndex][1] = (y + this.animalRects[animalIndex][3]) - 20;
                this.collisionRects[animalIndex][2] = 21;
                this.collisionRects[animalIndex][3] = 20;
                System.out.println(new StringBuffer().append("animalCollisionRect[animalIndex][MINIGAME.RECT_X] : ").append(this.collisionRects[animalIndex][0]).toString());
                System.out.println(new StringBuffer().append("animalCollisionRect[animalIndex][MINIGAME.RECT_Y] : ").append(this.collisionRects[animalIndex][1]).toString());
                break;
        }
        // The hit box grows by about a third in each dimension and stays centred. For type 3,
        // width 58 shifts x left by 58/6 = 9 and gives width 58+19 = 77.
        this.hitBoxes[animalIndex][0] = x - (this.animalRects[animalIndex][2] / 6);
        this.hitBoxes[animalIndex][1] = y - (this.animalRects[animalIndex][3] / 6);
        this.hitBoxes[animalIndex][2] = this.animalRects[animalIndex][2] + (this.animalRects[animalIndex][2] / 3);
        this.hitBoxes[animalIndex][3] = this.animalRects[animalIndex][3] + (this.animalRects[animalIndex][3] / 3);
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
            if (this.animalStates[i][1] > 1 && this.animalStates[i][1] < 6 && rectsIntersect(this.animalRects[i], rect) && i != excludedIndex && this.animalStates[i][0] != 3) {
                return i;
            }
        }
        if (rectsIntersect(this.playerPos, rect)) {
            return -1;
        }
        return -2;
    }


    /**
     * Puts a slot back to idle: type and state are 0, [4] goes back to its default of 3, flags [2]
     * and [3] are 1, and the sprite is parked at -5,-5 before updateAndDraw.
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
        this.animalTargets[animalIndex][0] = 0;
        this.animalTargets[animalIndex][1] = 0;
        this.animalTargets[animalIndex][2] = 1;
        this.animalTargets[animalIndex][3] = 1;
        this.animalHits[animalIndex] = 0;
        this.animalCatches[animalIndex] = 0;
        this.animalSprites[animalIndex].x = -5;
        this.animalSprites[animalIndex].y = -5;
        updateAndDraw(this.animalSprites[animalIndex]);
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
    private static void runRewardScreen() {
        if (stage == 0) {
            // At or below 60 in vars[7]: a roll under 75 gives a gain from random(5, 10)
            // and a positive change from random(10, 20); otherwise there is no gain and the change
            // is negative. Above 60 the split is at 50 and the ranges double.
            int roll = random(0, 100);
            roundStats[12] = 0;
            roundStats[13] = 0;
            if (vars[7] <= 60) {
                if (roll < 75) {
                    roundStats[12] = random(5, 10);
                    roundStats[13] = random(10, 20);
                } else {
                    roundStats[13] = -random(10, 20);
                }
            } else if (roll < 50) {
                roundStats[12] = random(10, 20);
                roundStats[13] = random(20, 40);
            } else {
                roundStats[13] = -random(20, 40);
            }
            // The message depends only on the sign of the change.
            showTextId(roundStats[13] < 0 ? 1016 : 1015, screenWidth >> 1, screenHeight >> 1, 126, screenHeight, 0);
            sprites[22].x = screenWidth >> 1;
            sprites[22].y = screenHeight - 40;
            stage++;
            return;
        }
        if (stage == 1) {
            // After an interrupt, each actor is refreshed by walking the list through next until
            // -1, and a full redraw is forced.
            if (Platform.wasInterrupted) {
                currentActor = firstActor;
                while (currentActor != -1) {
                    actors[currentActor].draw();
                    currentActor = actors[currentActor].next;
                }
                redrawFlags |= 1;
                dirty = true;
                GameScreen.render();
            }
            drawTextLine();
            updateAndDraw(sprites[22]);
            sheets[9].drawFrame(graphics, 21, 0, screenHeight, 0, 0, 0);
            if (isPressed(5) || isPressed(11) || isPressed(18)) {
                stats[12] += roundStats[12];
                // The change can push the value below zero, so it is clamped: 5 with a change of
                // -12 gives -7, which is stored as 0.
                levelGrid[6][0] += roundStats[13];
                if (levelGrid[6][0] < 0) {
                    levelGrid[6][0] = 0;
                }
                // Once applied, lastMode 25 or 6 switches screens; otherwise stats[5] decides
                // between advancing an entry and resetting the panel.
                if (lastMode == 25 || lastMode == 6) {
                    switchMode(6, 0);
                } else if (stats[5] == 0) {
                    advanceEntry(1);
                } else {
                    exitMinigame();
                }
            }
        }
    }


    private void updateBalanceStage() {
        // Each loading stage runs for one frame, and the stage++ below moves on to the next.
        if (stage >= 0 && stage <= 5) {
            if (stage == 0) {
                try {
                    // Failures while releasing sprites are ignored so loading can go on.
                    Point.releaseAll();
                } catch (Exception e) {
                }
                releaseAllSheets();
                allCleared = lastMode == 25;
            } else if (stage == 1) {
                loadTextPart(2);
                pickLoadingText();
            } else if (stage == 2) {
                requestSheet(9, 1, 0, 1);
                requestSheet(63, 1, 0, 1);
                // The sheet variant is chosen by the bit mask 1 << vars[1]; stage 7
                // releases with the same mask.
                requestSheet(88, 1, 0, 1 << vars[1]);
                requestSheet(89, 1, 0, 1);
                requestSheet(68, 1, 0, 1);
                requestSheet(32, 1, 0, 1);
            } else if (stage == 3) {
                applySheetRequests();
                // Stage 3 repeats until pendingScene is -1: stage-- here and stage++ below leave
                // it at 3.
                if (pendingScene != -1) {
                    stage--;
                }
            } else if (stage == 4) {
                resetInput();
                playerSprite = new Point(sheets[88], screenWidth >> 1, 117);
                playerSprite.setAnimation(1, -1);
                windowSprite = new Point(sheets[88], screenWidth >> 1, 117);
                windowSprite.setAnimation(7, -1);
                keyPromptSprite = new Point(sheets[9], 88, 215);
                keyPromptSprite.setAnimation(35, -1);
                iconSprite = new Point(sheets[9], 88, 215);
                iconSprite.setAnimation(39, -1);
                bannerSprite = new Point(sheets[9], screenWidth >> 1, 120);
                bannerSprite.setAnimation(-1, -1);
                initLevelState();
                resetStats();
                scoreFlashTimer = 0;
                windowTimer = 0;
                angle = 0;
                angularDelta = 0;
                steerImpulse = 0;
                steerRamp = 0;
                tipPullRate = 0;
                tipPullRampMs = 0;
                playTimeMs = 0;
                segmentIndex = 0;
                tiltTime = 0;
                steerRate = 0;
                if (!allCleared) {
                    difficulty = vars[12];
                }
                currentScore = 0;
                // Target score and length come from levelTable[5][6] and [5][7] for the
                // difficulty. The length is in seconds, and zero or less leaves the round untimed;
                // for example, 60 becomes 60000 ms.
                targetScore = levelTable[5][6][difficulty];
                roundLengthMs = levelTable[5][7][difficulty];
                timeLeftMs = roundLengthMs;
                if (timeLeftMs > 0) {
                    timed = true;
                    timeLeftMs *= 1000;
                    roundLengthMs *= 1000;
                } else {
                    timed = false;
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
            if (Platform.wasInterrupted) {
                redrawFlags = -1;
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
                                bannerSprite.setSheet(sheets[68]);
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
                        // follows straight after a confirm, because tutorialTime stays 0. After the
                        // third confirm, step 3 starts play.
                        if (!awaitingInput || Platform.wasInterrupted) {
                            if (phaseFrames == 0) {
                                tutorialStep = 0;
                                tutorialTime = 1500;
                                phaseFrames++;
                            }
                            // The first tutorial confirm starts the banner animation.
                            if (tutorialStep == 1 && bannerSprite.animation == -1) {
                                bannerSprite.setAnimation(38, -1);
                            }
                            if (!Platform.wasInterrupted) {
                                if (tutorialTime > 0) {
                                    tutorialTime -= frameTime;
                                } else if (tutorialStep == 3) {
                                    bannerSprite.setSheet(sheets[68]);
                                    bannerSprite.x = 50;
                                    bannerSprite.y = 100;
                                    bannerSprite.setAnimation(-1, -1);
                                    setPhase(32, 0L);
                                } else {
                                    int messageId = 972 + tutorialStep;
                                    tutorialStep++;
                                    showTextId(messageId, screenWidth >> 1, screenHeight >> 1, (screenWidth >> 1) + 18, screenHeight, 1);
                                    awaitingInput = true;
                                    if (tutorialStep == 1) {
                                        tutorialTime = 1500;
                                    }
                                }
                            }
                        } else {
                            keyPromptSprite.draw();
                            if (isPressed(18) || isPressed(5) || isPressed(11)) {
                                awaitingInput = false;
                            }
                            return;
                        }
                        break;
                    case 32:
                        break;
                    case 33:
                        // Runs once, while phaseFrames is still 0: it adds the windows hit times
                        // levelTable[5][5] to stat 12, unless allCleared.
                        if (phaseFrames == 0 && !allCleared) {
                            adjustStat(12, roundStats[12] * levelTable[5][5][difficulty], 16);
                        }
                        phaseFrames++;
                        updateTally();
                        redrawFlags = -1;
                        break simulation;
                    case 39:
                        updatePauseMenu();
                        break simulation;
                    default:
                        break simulation;
                }
                setSoftKeySprites(9, -1);
                // During play, key 18 or an interrupt restarts the game and hands over to phase
                // 39.
                if (phase == 32 && (isPressed(18) || Platform.wasInterrupted)) {
                    openPauseMenu();
                    setPhase(39, 0L);
                    return;
                }
                // After the round ends, the first frame of 10 ms or more runs this down. The
                // result is 2 above target, 1 at target and 0 below. A non-zero result unlocks
                // difficulty + 1 while vars[12] < 5. Elapsed seconds: 60000 ms with 12500
                // left gives 60 - 12 = 48.
                if (endCountdown > 0) {
                    endCountdown -= frameTime;
                    if (endCountdown <= 0) {
                        if (currentScore > targetScore) {
                            vars[17] = 2;
                        } else if (currentScore == targetScore) {
                            vars[17] = 1;
                        } else {
                            vars[17] = 0;
                        }
                        if (!allCleared && vars[17] != 0 && vars[12] < 5) {
                            vars[12] = difficulty + 1;
                        }
                        roundStats[STAT_TIME] = (int) ((roundLengthMs / 1000) - (timeLeftMs / 1000));
                        setPhase(33, 0L);
                    }
                    return;
                }
                if (scoreFlashTimer > 0) {
                    scoreFlashTimer -= frameTime;
                }
                // A score counts only while the countdown is below 1000 ms. Holding key 11 or 5
                // scores once, and setting windowTimer to 0 closes the window.
                if (windowTimer > 0) {
                    windowTimer -= frameTime;
                    if (windowTimer < 1000) {
                        if (isKeyDown(11) || isKeyDown(5)) {
                            windowTimer = 0;
                            scoreFlashTimer = 1000;
                            currentScore++;
                            playerSprite.setAnimation(8, 1);
                            playEffect(0, 10, 1, 20);
                            roundStats[22] = roundStats[22] + levelTable[5][5][difficulty];
                            roundStats[12]++;
                            bannerSprite.setAnimation(1, 1);
                        } else if (windowTimer <= 0) {
                            bannerSprite.setAnimation(3, 1);
                        }
                    }
                } else if (phase != 31) {
                    windowTimer = random(3000, 6000);
                    windowSprite.setAnimation(7, -1);
                }
                // With frame 40 ms, 300 drops by 40 each frame to 20 and then -20. The xor of 20
                // and -20 is negative, so the impulse and the ramp reset to 0.
                if (steerImpulse != 0) {
                    int previousSteps = steerImpulse;
                    steerImpulse -= sign(steerImpulse) * frameTime;
                    if (steerRamp < 300) {
                        steerRamp += frameTime;
                        if (steerRamp > 300) {
                            steerRamp = 300;
                        }
                    }
                    if ((steerImpulse ^ previousSteps) <= 0) {
                        steerImpulse = 0;
                        steerRamp = 0;
                    }
                }
                // Steering is blocked in the tutorial until its third message. Holding a key sets
                // the impulse back to ±300 every frame.
                if (phase != 31 || tutorialStep > 2) {
                    if (isKeyDown(10) || isKeyDown(3)) {
                        steerImpulse = -300;
                    } else if (isKeyDown(12) || isKeyDown(4)) {
                        steerImpulse = 300;
                    }
                }
                angularDelta = 0;
                if (steerImpulse != 0) {
                    // At full ramp the rate is ±100 << 8 = ±25600, which is 100 degrees per
                    // second; a ramp of 150 gives 25600*150/300 = 12800.
                    steerRate = ((sign(steerImpulse) * 100) * 256) * steerRamp;
                    steerRate /= 300;
                } else {
                    steerRate -= steerRate / 2;
                }
                angularDelta += steerRate;
                // An upright angle with no rate would never move, so a random nudge is drawn until
                // it is non-zero.
                while (angle == 0 && angularDelta == 0) {
                    angularDelta = random(-1, 2);
                }
                // A segment ends after tiltSegments[0][segmentIndex] seconds of play; the index moves on
                // at most one step per frame and stops at the last column.
                if (playTimeMs > tiltSegments[0][segmentIndex] * 1000 && segmentIndex < tiltSegments[0].length - 1) {
                    segmentIndex++;
                }
                // Crossing upright resets the pull so that it builds up again from zero on the new
                // side.
                if ((angle ^ (angle + angularDelta)) < 0) {
                    tipPullRate = 0;
                    tipPullRampMs = 0;
                }
                // Eases tipPullRate toward tiltSegments[1][segmentIndex] << 8 over tiltSegments[2][segmentIndex] ms,
                // scaled by pullRampPercent[vars[16]] percent. With a duration of 1000, a
                // target of 2560 and frame 100, the timer reaches 100 and tipPullRate gains 2560*100/900
                // = 284. The divisor stays positive here because the timer is still below the
                // duration.
                if (tipPullRampMs < (tiltSegments[2][segmentIndex] * pullRampPercent[vars[16]]) / 100) {
                    tipPullRampMs += frameTime;
                    if (tipPullRampMs >= (tiltSegments[2][segmentIndex] * pullRampPercent[vars[16]]) / 100) {
                        tipPullRampMs = (tiltSegments[2][segmentIndex] * pullRampPercent[vars[16]]) / 100;
                        tipPullRate = tiltSegments[1][segmentIndex] << 8;
                    } else {
                        tipPullRate += ((tiltSegments[1][segmentIndex] << 8) - tipPullRate) * frameTime / ((tiltSegments[2][segmentIndex] * pullRampPercent[vars[16]]) / 100 - tipPullRampMs);
                    }
                }
                // The pull acts in the direction of the current tilt, pushing it further from
                // upright.
                angularDelta += sign(angle) * tipPullRate;
                // The tutorial freezes the tilt until its first message is shown.
                if (phase == 31 && tutorialStep == 0) {
                    angularDelta = 0;
                }
                // Rate 12800 over a 50 ms frame adds 640, which is 2.5 degrees.
                angle += (angularDelta * frameTime) / 1000;
                if (abs(angle >> 8) >= 30) {
                    tiltTime += frameTime;
                } else {
                    tiltTime = 0;
                }
                // Staying at 30 degrees or more for over 2000 ms with no window open forces one
                // open at once.
                if ((windowTimer <= 0 || windowTimer > 1000) && tiltTime > 2000) {
                    windowTimer = 1000;
                    tiltTime = 0;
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
                        endCountdown = 10;
                    } else {
                        windowTimer = 0;
                        scoreFlashTimer = 0;
                        playerSprite.setAnimation(6, 1);
                        endCountdown = 10;
                    }
                }
                // The clock and segment time only advance in phase 32.
                if (phase == 32) {
                    timeLeftMs -= frameTime;
                    playTimeMs += frameTime;
                }
                redrawFlags = -1;
            }
            if (redrawFlags == -1) {
                sheets[88].setPart(vars[1]);
                sheets[88].setPalette(vars[1]);
                // In phase 32 the full background is painted only on the frame when phaseFrames is
                // still 0; the HUD branch below increments it.
                if (phaseFrames == 0 || phase != 32) {
                    fillGradient(graphics, 0, 0, screenWidth, screenHeight, 10, 6734077, 220085);
                    for (int x = 0; x < screenWidth; x += 27) {
                        sheets[32].drawFrame(graphics, ((x / 27) % 3) + 1, x, 95, 0, 0, 0);
                    }
                }
                // Three bands of cells have y offsets of a cosine scaled by >> 8 with amplitudes
                // 1, 2 and 3. The lower two bands take their phase from timeLeftMs and x, so they
                // move while the clock runs.
                for (int x = 0; x < screenWidth; x += 30) {
                    fillGradient(graphics, x, 79 + ((cos(angleQuarter) * 1) >> 8), 30, 30, 7, 14610886, 6524916);
                }
                for (int x = 0; x < screenWidth; x += 30) {
                    fillGradient(graphics, x, 108 + ((cos(angleQuarter - ((int) ((timeLeftMs / 10) + x))) * 2) >> 8), 30, 40, 10, 6524916, 2910708);
                }
                for (int x = 0; x < screenWidth; x += 10) {
                    fillGradient(graphics, x, 147 + ((cos(angleQuarter - ((int) ((timeLeftMs / 20) + x))) * 3) >> 8), 10, 80, 13, 2910708, 236517);
                }
                playerSprite.draw();
                if (windowTimer > 0 && windowTimer < 1000) {
                    windowSprite.draw();
                }
                sheets[89].drawFrame(graphics, 0, screenWidth >> 1, 180, 0, 0, 0);
                graphics.setColor(16711680);
                // Whole degrees are converted to units where angleFull is a full turn, and the
                // marker is placed 35 pixels from the pivot at (screenWidth/2, 180).
                int tilt = (angle >> 8) * angleFull / 360;
                int swingX = (35 * cos(angleQuarter - tilt)) >> 8;
                int swingY = (35 * cos((angle >> 8) * angleFull / 360)) >> 8;
                int frame;
                // While scoreFlashTimer runs, frame 3 flashes on and off every 100 ms.
                if (scoreFlashTimer > 0 && System.currentTimeMillis() % 200 < 100) {
                    frame = 3;
                } else {
                    frame = 1;
                }
                sheets[89].drawFrame(graphics, frame, (screenWidth >> 1) + swingX, 180 - swingY, 0, 0, 0);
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
                if (windowTimer > 0 && windowTimer < 1000) {
                    iconSprite.x = (screenWidth >> 1) + swingX - 6;
                    iconSprite.y = 180 - swingY - 5;
                    iconSprite.update(frameTime);
                }
                // Overlays depend on phase: the title in 30, result rows in 33, the pause banner
                // in 31, and otherwise the map in 39 or the HUD.
                if (phase == 30) {
                    drawLevelTitle();
                } else if (phase == 33) {
                    drawTally(35, 15, 30);
                } else if (phase != 31) {
                    if (phase == 39) {
                        showMessageBox();
                    } else {
                        drawSoftKeys();
                        drawHud();
                        phaseFrames++;
                        if (windowTimer > 0 && windowTimer < 1000) {
                            iconSprite.draw();
                        }
                    }
                } else if (awaitingInput) {
                    drawMessageOverlay();
                }
                // Clears the redraw request, so the next frame redraws only if something sets it
                // again.
                redrawFlags = 0;
                return;
            }
        } else if (stage == 7) {
            // Teardown mirrors stage 2, using mode 2 with the same variant mask, and releases
            // slots 10, 7, 6 and 5.
            exitMinigame();
            playerSprite = null;
            windowSprite = null;
            keyPromptSprite = null;
            bannerSprite = null;
            releaseSlot(10);
            releaseSlot(7);
            releaseSlot(6);
            releaseSlot(5);
            requestSheet(9, 2, 0, 1);
            requestSheet(68, 2, 0, 1);
            requestSheet(88, 2, 0, 1 << vars[1]);
            requestSheet(89, 2, 0, 1);
            requestSheet(63, 2, 0, 1);
            requestSheet(32, 2, 0, 1);
            applySheetRequests();
        }
    }


	/**
	 * Does one frame of work per call. Each loading stage runs once and then increments stage, so
	 * loading is spread over several frames and the progress bar is redrawn between them.
	 */
	private void runStage() {
		if (stage >= 0 && stage <= 5) {
			if (stage == 0) {
				try {
					Point.releaseAll();
				} catch (Exception e) {
				}

				clearActors();
				releaseAllSheets();

				// allCleared is true only when lastMode is exactly 25. While it is set,
				// difficulty is not taken from vars[13], and the result neither raises it
				// nor adds points in phase 38.
				allCleared = (lastMode == 25);
			} else if (stage == 1) {
				loadTextPart(0x02);

				pickLoadingText();
			} else if (stage == 2) {
				requestSheet(0x09, 0x01, 0x00, 0x01);
				requestSheet(0x3f, 0x01, 0x00, 0x01);
				// The last argument is a bit mask built from vars[1]: for example 1 << 2 =
				// 4 when vars[1] is 2. Stage 7 and the drawing code use the same index for
				// sheet 0x51.
				requestSheet(0x51, 0x01, 0x00, 0x01 << vars[1]);
				requestSheet(0x50, 0x01, 0x00, 0x01);
				requestSheet(0x44, 0x01, 0x00, 0x01);
				applySheetRequests();
			} else if (stage == 3) {
				if (!allCleared) {
					difficulty = vars[13];
				}

				loadScene(6, false);

				applySheetRequests();

				// Together with the stage++ below, the net change is zero, so loadScene runs again
				// every frame until pendingScene becomes -1.
				if (pendingScene != -1) {
					// repeat this stage in the next frame
					stage--;
				}
			} else if (stage == 4) {
				Platform.resetInput();

				coinSprite = new Point(sheets[0x50], 0, 0);
				coinSprite.setAnimation(0x01, -1);

				coinFlySprite = new Point(sheets[0x09], 0, 0);
				coinFlySprite.setAnimation(-1, -1);

				keyPromptSprite = new Point(sheets[0x09], 0x58, 0xd7);
				keyPromptSprite.setAnimation(0x23, -1);

				// start new level
				initLevelState();
				resetStats();

				if (!allCleared) {
					difficulty = vars[13];
				}

				currentScore = 0;
				// Both the target and the time limit are read from levelTable[6] and indexed by
				// difficulty, so difficulty must lie within the table's third dimension.
				targetScore = levelTable[6][6][difficulty];
				// A time limit of 0 or less means the level is untimed. roundLengthMs keeps the
				// starting value so that the elapsed time can be computed when the level ends.
				roundLengthMs = timeLeftMs = levelTable[6][7][difficulty];

				if (timeLeftMs > 0) {
					timed = true;
					// Converts seconds to milliseconds, for example 60 becomes 60000, so the value
					// can be decremented by frameTime.
					timeLeftMs *= 1000;
					roundLengthMs *= 1000;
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
						tutorialStep = 0;
					} else {
						setPhase(STATE_RUNNING, 0);
					}
				} else {
					// request a redraw
					redrawFlags = -1;
				}
				break;
			}
			case 36: {
				// On the frame where phaseFrames is 0, text 970 + tutorialStep is shown.
				if (phaseFrames == 0) {
					showTextId((970 + tutorialStep),
							Platform.screenWidth >> 1,
							Platform.screenHeight >> 1,
							(Platform.screenWidth >> 1) + 18,
							Platform.screenHeight, 0x01);

					setSoftKeySprites(-1, -1);

					// request a redraw
					redrawFlags = -1;
				}

				// Keys are ignored for the first 10 frames. After that, each press of key 5 or 11
				// advances tutorialStep (text 970, then 971), and the press after 971 sets
				// tutorialStep to -1 and enters phase 37.
				if (phaseFrames > 10) {
					keyPromptSprite.update(Platform.frameTime);

					if (Platform.isPressed(5) || Platform.isPressed(11)) {
						tutorialStep++;
						if (tutorialStep > 1) {
							tutorialStep = -1;
							setPhase(STATE_RUNNING, 0);
							return;
						} else {
							showTextId((970 + tutorialStep),
									Platform.screenWidth >> 1,
									Platform.screenHeight >> 1,
									(Platform.screenWidth >> 1) + 18,
									Platform.screenHeight, 0x01);
						}
					}

					// request a redraw
					redrawFlags = -1;
				}

				phaseFrames++;
				break;
			}
			case STATE_RUNNING: {
				setSoftKeySprites(0x09, -1);

				// Key 18 or Platform.wasInterrupted abandons the level: openPauseMenu runs, then phase 0x27
				// begins, whose drawing branch calls reloadMap.
				if (Platform.isPressed(18) || Platform.wasInterrupted) {
					openPauseMenu();
					setPhase(0x27, 0);
					return;
				} else {
					// A positive endCountdown means the level has ended and the one-second end
					// animation is running. Actor updates stop until it counts down.
					if (endCountdown > 0) {
						// decrease the delay
						endCountdown -= Platform.frameTime;

						if (endCountdown <= 0) {
							// Stores the result in vars[17]: 2 above the target, 1 exactly
							// on it, 0 below it.
							if (currentScore > targetScore) {
								vars[17] = 2;
							} else if (currentScore == targetScore) {
								vars[17] = 1;
							} else {
								vars[17] = 0;
							}

							// Any non-zero result raises vars[13] to difficulty + 1.
							// Because difficulty came from vars[13], the < 9 check stops
							// the stored value at 9.
							if (!allCleared && vars[17] != 0
									&& vars[13] < 9) {
								vars[13] = difficulty + 1;
							}

							// Elapsed whole seconds. For example, 60000 ms at the start with 42500
							// left gives 60 - 42 = 18.
							roundStats[STAT_TIME] = (int) (roundLengthMs / 1000 - timeLeftMs / 1000);
							setPhase(0x26, 0);
						}

						// request a redraw
						redrawFlags = -1;
						break;
					} else if (phase == STATE_RUNNING) {
						// decrease the time
						timeLeftMs -= Platform.frameTime;

						// The level ends when every coin is collected or, if timed, when the time
						// runs out. Setting endCountdown hands the following frames to the
						// countdown branch above.
						if (currentScore == coinTotal || (timeLeftMs <= 0 && timed)) {
							endCountdown = 1000;

							// Animation 5 plays when the score reaches the target, animation 6
							// otherwise.
							if (currentScore >= targetScore) {
								actors[Actor.playerIndex].sprite.setAnimation(
										0x05, -1);
							} else {
								endCountdown = 1000;
								actors[Actor.playerIndex].sprite.setAnimation(
										0x06, -1);
							}
						}
					}

					setSoftKeySprites(0x09, -1);

					// request a redraw
					redrawFlags = -1;
				}
				break;
			}
			case 38: {
				// Points are added once, on the first frame of phase 38: coins collected times
				// levelTable[6][5][difficulty]. This step is skipped when allCleared is set.
				if (phaseFrames == 0L && !allCleared) {
					adjustStat(12, (roundStats[12]
							* levelTable[6][5][difficulty]), 16);
				}

				phaseFrames++;
				updateTally();
				redrawFlags = -1;
				break;
			}
			case 39: {
				updatePauseMenu();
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
											.update(Platform.frameTime);
								}

								actors[currentActor].sprite
										.update(Platform.frameTime);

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

					// Actor logic runs only in phase 37, once startDelayMs has counted down to zero
					// and no end delay is active.
					if (startDelayMs <= 0 && phase == STATE_RUNNING
							&& endCountdown <= 0) {
						actors[currentActor].update();
					}
				}

				startDelayMs -= Platform.frameTime;

				if (coinFlyMs > 0) {
					// move toward the origin (linear)
					int cx = coinFlySprite.x
							+ (0 - coinFlySprite.x) * Platform.frameTime
							/ coinFlyMs;
					int cy = coinFlySprite.y
							+ (0 - coinFlySprite.y) * Platform.frameTime
							/ coinFlyMs;

					// Each frame covers frameTime/coinFlyMs of the remaining distance. For
					// example, x = 100, frameTime 20 and coinFlyMs 100 give 100 - 20 = 80. The
					// sprite reaches 0,0 as coinFlyMs runs out.
					coinFlySprite.x = cx;
					coinFlySprite.y = cy;

					// When the countdown ends, one coin is counted: currentScore and roundStats[12]
					// each go up by one and effect 10 plays.
					if ((coinFlyMs -= Platform.frameTime) <= 0) {
						// complete
						coinFlySprite.setAnimation(-1, -1);
						currentScore++;

						// update the stats
						roundStats[12] += 1;

						// play a sound effect
						playEffect(0, 10, 1, 20);
					}
				}
			}

			// Drawing happens only on frames that set redrawFlags to -1; it is reset to 0 once
			// drawing is done.
			if (redrawFlags == -1) {
				sheets[0x51].setPart(vars[1]);
				sheets[0x51].setPalette(vars[1]);

				// translate the clip
				Platform.graphics.translate(0, (Platform.screenHeight - Actor.viewBottom));

				// draw the actors
				for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
					// A layer-5 actor draws the tile map in place of itself, covering the view
					// starting from the tile under the camera.
					if (actors[currentActor].layer == 5) {
						int mapPosX = (cameraActor.positions[0][0] >> 8);
						int mapPosY = (cameraActor.positions[0][1] >> 8);
						int tileWidth = sheets[0x50].frameWidth(0);
						int tileHeight = sheets[0x50].frameHeight(0);

						// calculate the position in the clip
						int firstTileX = ((mapPosX / tileWidth) * tileWidth - mapPosX);
						// The start offset is zero or negative, so the first tile begins at or
						// before the view edge. For example, camera x 37 with 16-wide tiles gives
						// column 2 and offset 32 - 37 = -5.
						int col = (mapPosX / tileWidth);
						int firstTileY = ((mapPosY / tileHeight) * tileHeight - mapPosY);
						int row = (mapPosY / tileHeight);

						Point.drawBackground(Platform.graphics, 0, 0, 0);

						coinSprite.update(Platform.frameTime);

						for (int y = firstTileY, j = row; y < Actor.viewBottom; y += tileHeight, j++) {
							for (int x = firstTileX, i = col; x < Actor.viewWidth; x += tileWidth, i++) {
								// calculate the index
								int index = i + (Point.mapInfo[0][2] * j);

								// Cell indices are row-major with a row width of
								// Point.mapInfo[0][2]. A cell of -1 draws nothing, and coin
								// cells also get coinSprite drawn on top.
								if (foundCoinCells[index] != -1) {
									sheets[0x50].drawFrame(
											Platform.graphics,
											foundCoinCells[index],
											x, y, 0, 0, 0);

									if (foundCoinCells[index] == TAG_COIN) {
										coinSprite.x = x;
										coinSprite.y = y;
										coinSprite.draw();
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
				if (coinFlyMs > 0) {
					coinFlySprite.update(Platform.frameTime);
					coinFlySprite.draw();
				}

				// The overlay depends on the phase; every other phase shows the HUD and the
				// pending text.
				if (phase == 0x23) {
					drawLevelTitle();
				} else if (phase == 0x24) {
					drawMessageOverlay();
					if (phaseFrames > 10) {
						keyPromptSprite.draw();
					}
				} else if (phase == 0x26) {
					drawTally(35, 15, 30);
				} else if (phase == 0x27) {
					showMessageBox();
				} else {
					drawHud();
					drawSoftKeys();
				}

				// the redraw is done
				redrawFlags = 0;

				return;
			}
		} else if (stage == 7) {
			// Frees the level: the map arrays are dropped, sound slots are released, and the flag
			// ids set in stage 2 are set again with 2 in place of 1.
			exitMinigame();

			mapBytes =
			mapCells = null;

			releaseSlot(0x0a);
			releaseSlot(0x07);
			releaseSlot(0x06);
			releaseSlot(0x05);

			requestSheet(0x09, 0x02, 0x00, 0x01);
			requestSheet(0x44, 0x02, 0x00, 0x01);
			requestSheet(0x51, 0x02, 0x00, 0x01 << vars[1]);
			requestSheet(0x50, 0x02, 0x00, 0x01);
			requestSheet(0x3f, 0x02, 0x00, 0x01);

			Point.reset(0);
			applySheetRequests();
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
    static void loadSoundClip(int id) {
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
            Point.releaseAll();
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

    
    
    
    
    /**
     * Draws the scrolling strip: background, repeated tiles, the entries before and after
     * the current one, the moving effect sprites and the main sprite.
     * @param centerY Vertical center of the strip.
     */
    static void drawLevel(int centerY)
    {
        // Frame 60 is the background; its size sets the clip rectangle, centered horizontally and
        // on centerY.
        int w = sheets[9].frameWidth(60);
        int h = sheets[9].frameHeight(60);
        // Extents of the main sprite's current frame; their sum is the gap to the first earlier
        // entry.
        int mainFrame = sheets[9].frameIndex(sprites[5].animation, sprites[5].frame); 
        byte mainOffX = sheets[9].frameOffsets[mainFrame * 4];
        byte mainFrameWidth = sheets[9].frameOffsets[mainFrame * 4 + 2];
        
        int mainRight = mainOffX + mainFrameWidth;
        
        int bgX = (screenWidth - w) >> 1;
        int bgY = centerY - (h >> 1);
        
        setClip(graphics, bgX, bgY, w, h);
        
        // background
        sheets[9].drawFrame(graphics, 60, screenWidth >> 1, centerY, 0, 0, 0);
        
        // repeated tiles
        for(int tileX = stripScroll >> 8; tileX < screenWidth; tileX += sheets[9].frameWidth(72))
        {
            // Tiles start at stripScroll scaled down by 256 and repeat one frame-72 width apart up
            // to the right screen edge.
            sheets[9].drawFrame(graphics, 72, tileX, centerY, 0, 0, 0);
        }

        if(mode != 7)
        {
            // Starts right of the main sprite by its extents plus the current entry's width, minus
            // the scroll amount; for example, center 120, extents 20, width 40 and scroll 15 give
            // 165.
            int entryX = (screenWidth >> 1) + mainRight + entryTable[levelIndex][0] - (stats[5] - (statDeltas[5] >> 8));

            // earlier entries, right of the center
            for(int prevIdx = visitedCount - 2; prevIdx >= 0; prevIdx--)
            {
                // A gap uses frame 63; otherwise, for example, entry type 7 maps to frame 62 + 7 -
                // 5 = 64.
                int entryFrame = 0;
                if(visitedEntries[prevIdx] == -1)
                    entryFrame = 63;
                else
                    entryFrame = 62 + entryTable[visitedEntries[prevIdx]][1] - 5;

                byte entryOffX = sheets[9].frameOffsets[entryFrame * 4];
                int drawX = entryX - entryOffX;
                sheets[9].drawFrame(graphics, entryFrame, drawX, centerY, 0, 0, 0);
                // The frame offset is subtracted for drawing and added back, so only the entry
                // width advances entryX.
                entryX = drawX + entryOffX;
                
                if (visitedEntries[prevIdx] != -1) {
                    entryX += entryTable[visitedEntries[prevIdx]][0];
                }
                
                // Stops once the next entry would start past the right edge.
                if(entryX > screenWidth) break;
            }

            // current and next entry, left of the center
            int rawOffX = mainOffX;
            // Neighbors are placed leftwards, starting 5 pixels left of the center plus mainOffX.
            int neighborStartX = (screenWidth >> 1) + rawOffX - 5; 

            for(int neighborIdx = 0; neighborIdx < 2; neighborIdx++)
            {
                int neighborId = levelIndex + neighborIdx;
                // Only entries below index 36 are drawn.
                if(neighborId >= 36) break;

                int currentXPos;

                if(neighborIdx == 0)
                {
                    // The current entry is shifted by the scroll amount; the next one sits its own
                    // width further left.
                    currentXPos = neighborStartX - (stats[5] - (statDeltas[5] >> 8));
                }
                else
                {
                    currentXPos = neighborStartX - entryTable[neighborId][0];
                }

                if(currentXPos < 0) break; // Don't render off-screen

                int neighborFrame = 62 + entryTable[neighborId][1] - 5;
                
                int neighborShift = sheets[9].frameOffsets[neighborFrame * 4 + 2] + rawOffX;
                int neighborX = currentXPos - neighborShift;
                sheets[9].drawFrame(graphics, neighborFrame, neighborX, centerY, 0, 0, 0);
                // neighborX + neighborShift equals currentXPos, so the next neighbor is measured
                // from where this one was placed.
                neighborStartX = neighborX + neighborShift; 

                // bit 1 ends the row here
                int behaviorFlags = entryTable[neighborId][5];
                if((behaviorFlags & 2) != 0) break;
            }   
            int mainFrameNow = sheets[9].frameIndex(sprites[5].animation, sprites[5].frame); 
            if(mode != 7)
            {
                mainOffX = sheets[9].frameOffsets[mainFrameNow * 4];
                mainFrameWidth = sheets[9].frameOffsets[mainFrameNow * 4 + 2];
                int mainRightNow = mainOffX + mainFrameWidth;
                
                // effect sprites, placed beside the main sprite
                for (int slot = 0; slot < effects.length; slot++)
                {
                    // Slots in state 0 or 1 are not shown; sprite 6 + i belongs to row i, so
                    // effects may have at most 19 rows.
                    if(effects[slot][6] == 0 || effects[slot][6] == 1)
                        continue;
                    
                    int effectPos = effects[slot][7] >> 8;
                    int anim = 0;
                    
                    // Animation [3] is chosen only while the sprite is not already on [4] and the
                    // position has moved at least [2] pixels from zero; once on [4], the sprite
                    // stays there.
                    if(sprites[6 + slot].animation != effects[slot][4] 
                            && abs(effects[slot][7]) >= abs(effects[slot][2] << 8))
                    {
                        anim = effects[slot][3];
                        sprites[6 + slot].setAnimation(anim, -1);
                    } else {
                        anim = effects[slot][4];
                        // In level 1, the switch of a state-3 slot from [3] back to [4] fires
                        // action 52.
                        if( levelIndex == 1 && effects[slot][6] == 3 
                                && sprites[6 + slot].animation == effects[slot][3])
                            runAction(52, 1);
                        sprites[6 + slot].setAnimation(anim, -1);
                    }
                    
                    int slotFrame = sheets[9].frameIndex(sprites[6 + slot].animation, sprites[6 + slot].frame);
                    byte slotOffX = sheets[9].frameOffsets[slotFrame * 4];
                    byte slotFrameWidth = sheets[9].frameOffsets[slotFrame * 4 + 2];
                    int slotRight = slotOffX + slotFrameWidth;
                    
                    int effectX;
                    // A non-positive position puts the sprite left of the main sprite and a
                    // positive one right of it, offset by the position in pixels.
                    if(effectPos <= 0)
                    {
                        effectX = mainOffX - slotRight + effectPos;
                    } else {
                        effectX = mainRightNow - slotOffX + effectPos;
                    } 
                      
                    sprites[6 + slot].x = (screenWidth >> 1) + effectX;
                    sprites[6 + slot].y = centerY;

                    updateAndDraw(sprites[6 + slot]);
                }
            }
        }
        
        // The main sprite is drawn last, on top, at the strip center.
        sprites[5].x = screenWidth >> 1;
        sprites[5].y = centerY;
        sprites[5].draw();
        
        // Restores the full-screen clip for later drawing.
        setClip(graphics, 0, 0, screenWidth, screenHeight);
    }

    
    
    // Advances the effect slots; slots in state 3 move by their own speed, the others by delta.
    private static void updateEffects(int delta)
    {
        // Every slot is moved, including slots in state 0.
        for(int slot = 0; slot < effects.length; ++slot)
        {
            int step = 0;
            // State-3 slots use their own speed [8]; all other slots move by delta.
            if(effects[slot][6] == 3)
                step = effects[slot][8];
            else
                step += delta;
        
            effects[slot][7] += step;
            
            
            switch (effects[slot][6]) {
                case 3:
                    scriptPaused = true;
                    // A slot finishes when its position is within 0..255 or its sign flipped in
                    // this step: for example, 100 moved by -300 gives -200, and 100 XOR -200 is
                    // negative.
                    if ( effects[slot][7] >> 8 == 0 || (effects[slot][7] ^ effects[slot][7]-step) < 0 )
                    {
                        queuedAction = effects[slot][0];
                        effects[slot][6] = 0;
                        scriptPaused = false;
                    }
                    break;
                case 2:
                case 4:

                    if ( effects[slot][7] >> 8 == 0 || (effects[slot][7] ^ effects[slot][7]-step) < 0 )
                    {
                        queuedAction = effects[slot][0];
                        effects[slot][6] = 0;
                    }
                    // screenWidth << 7 is half the screen width scaled by 256, for example 120
                    // pixels on a 240-wide screen.
                    if(effects[slot][7] >= screenWidth << 7)
                    {
                        effects[slot][6] = 0;
                    }
                    break;
                case 1:
                    // A state-1 slot that crosses zero restarts at [1] pixels and stands still in
                    // state 3 until applySpeed gives it a speed.
                    if (  (effects[slot][7] ^ effects[slot][7]-step) < 0 )
                    {
                        effects[slot][6] = 3;
                        if(levelIndex == 1)
                        {
                            queuedAction = 51;
                        }
                        effects[slot][7] = effects[slot][1] << 8;
                        effects[slot][8] = 0;
                    }
                break;
            }
            
        }
    }

    
    /**
     * Sets the speed of every state-3 slot to -426 * speedScale (about 1.66 pixels per update when
     * speedScale is 1) when stats[7] is 1 or 2 or prevJourneyState is 2; otherwise it sets 0.
     */
    private static void applySpeed(int unused, int speedScale)
    {
        for(int slot = 0; slot < effects.length; ++slot)
        {
            if(effects[slot][6] == 3)
            {
                if(stats[7] == 1 || prevJourneyState == 2)
                    effects[slot][8] = -426 * speedScale;
                else if(stats[7] == 2){
                    effects[slot][8] = -426 * speedScale; 
                } else { effects[slot][8] = 0; }
            }
        }
    
    }

        
    
    /**
     * Zero counts as positive and returns 1.
     */
    static int sign(int value)
    {
        return value >= 0 ? 1 : -1;
    }

    
    static int abs(int value)
    {
        return value < 0 ? -value : value;
    }

   
    
    /**
     * Draws a loading screen on black, with either a 100-pixel bar filled qty pixels or a blinking
     * prompt once qty passes 100, and clears redrawFlags.
     */
    private static void drawProgress(int qty, int y)
    {
        graphics.setColor(0);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        
        // Text ids 936 to 949 and 286 are the ones pickLoadingText can choose, so their text line
        // is drawn under the bar.
        if( (messageTextId >= 936 && messageTextId <= 949) || messageTextId == 286 )
        {
            if(loadedTextPart == 2 && levelIndex < 36 )
                GameScreens.drawResultsScreen(20, false);
            drawTextLine();
            
        }

        // above 100 a blinking prompt replaces the bar
        if(qty > 100)
        {
            // The prompt is visible during the first half of each second.
            if(System.currentTimeMillis() % 1000L < 500L)
                drawText(1, getText(loadedTextPart == 1 ? 27: 690), screenWidth >> 1, y, 17);
        } else
        {
            int fillWidth = qty * 100 / 100;
            int barX = (screenWidth - 100) >> 1;
            graphics.setColor(16777215);
            
            // White frame one pixel around the bar, red for the remainder and green for the filled
            // part; qty 40 fills 40 of the 100 pixels.
            fillRect(graphics, barX-1, y-1, 100+2, 11);
            graphics.setColor(0xff0000);
            fillRect(graphics, barX, y, 100 ,9);
            
            graphics.setColor(0x00ff00);
            fillRect(graphics, barX, y, fillWidth ,9);
            drawText(1, qty + "%", screenWidth >> 1, y + 1, 17);
        }
        
        redrawFlags = -1;
    }

    
    /**
     * Chooses the result text from locale and mode; when no case matches, messageTextId becomes -1,
     * so drawProgress skips the text.
     */
    private static void pickLoadingText()
    {
        if(loadedTextPart == 2)
        {
            // Picks one of the ids starting at 936, the range drawProgress checks.
            showTextId(random(936, 950), screenWidth >> 1, screenHeight >> 1, screenWidth - 20, screenHeight >> 1, 1);
        } else if(mode == 18 && loadedTextPart == 1) {
            
            showTextId(286, screenWidth >> 1, screenHeight >> 1, screenWidth - 20, screenHeight >> 1, 1);
        } else {
            messageTextId = -1;
        }    
    }

    
    
    
    /**
     * Fills names with five texts, drawing at random until each id differs from every id picked
     * before it, across both lists.
     */
    private static void pickRandomWords()
    {
        short[] pickedIds = new short[5];
        
        for(int slot = 0; slot < pickedIds.length; ++slot)
        {
            // This is true for every index except 1, so only entry 1 comes from secondaryNames.
            if( slot == 0 || slot != 1 ||  1 != slot )
                levelGrid[slot][2] = 0;
            else
                levelGrid[slot][2] = 1;
            
            short[] candidates = null;
            if( levelGrid[slot][2] == 0 ) candidates = primaryNames;
            else candidates = secondaryNames;
            
            
            // draw until the word differs from the ones already picked
            while(true)
            {
                
                boolean taken = false;
                // pickedIds starts as zeros, so an id of 0 always counts as taken; each list needs
                // enough distinct nonzero ids for this loop to end.
                int pick = random(0, candidates.length);
                
                for(int j = 0; j < pickedIds.length; ++j)
                {
                    if(candidates[pick] == pickedIds[j])
                    {
                        taken = true;
                        break;
                    }
                }

                if(!taken)
                {
                    pickedIds[slot] = candidates[pick];
                    names[slot] = getText(pickedIds[slot]);
                    break;
                }
            }
            
            
        }
    }

    
    private static void applyOutfitPurchase()
    {
        stats[1] = outfitSupplies[0];
        levelGrid[6][0] = outfitSupplies[1];
        // bonus is divided by 100 with truncation, so 250 lowers stats[12] by 2.
        stats[12] -= outfitCost / 100;
    }

    
    
    /**
     * Starts the two-phase vertical slide: bit 4 first, then bit 8 once updateSlide switches
     * phases.
     */
    static void initSlide()
    {
        transitionPhase = 4;
        slideTimer = 3;
    }

    
    /**
     * Call once per frame after initSlide; each phase takes three steps plus one call at zero that
     * switches to the next phase.
     */
    static void updateSlide()
    {
        if(slideTimer > 0)
        {
            --slideTimer;
            
            if((transitionPhase & 1) != 0)
            {
                // Bit 1 moves from 0 to -360 in steps of 120 (-120, -240, -360); bit 2 runs 240,
                // 120, 0.
                slideOffset = -(360 - (360 * slideTimer) / 3);
            } else if((transitionPhase & 2) != 0)
            {
                slideOffset = (360 * slideTimer) / 3;
            } else if((transitionPhase & 4) != 0)
            {
                // With screenHeight 320, bit 4 gives 54, 107, 160, and bit 8 then gives 106, 53,
                // 0.
                slideOffset = (screenHeight >> 1) - ((screenHeight >> 1) * slideTimer) / 3;
            } else if((transitionPhase & 8) != 0)
            {
                slideOffset = ((screenHeight >> 1) * slideTimer) / 3;
            }
        } else if(slideTimer == 0)
        {
            // Bit 4 is followed by bit 8 and bit 1 by bit 2; after those, transitionPhase becomes 0 and
            // the slide ends.
            if(((transitionPhase & 4) == 0) && ((transitionPhase & 1) == 0))
                transitionPhase = 0;
            else
            {
                if((transitionPhase & 4) != 0)
                    transitionPhase = 8;
                else
                    transitionPhase = 2;
                
                slideTimer = 3;
            }
        }
    }

    
    
    
    /**
     * Decodes the slot headers of script scriptId from chainData into the per-slot arrays and sets
     * the script's bit in flags.
     */
    static void loadScript(int scriptId)
    {
        activeScript = scriptId;
        // -3 clears bit 1, so a pending skip cannot swallow the first update of the new script.
        scriptFlags &= -3;
        
        for(int slot = 0; slot < chainOffsets[activeScript].length; ++slot)
        {
            int readPos = chainOffsets[activeScript][slot];
            // Header layout: opcode, operand, a two-byte actor id for opcode 2, one extra byte for
            // opcode 3, then the active byte; an opcode-2 header therefore uses five bytes.
            opcodes[slot] = chainData[readPos++]; 
            operands[slot] = chainData[readPos++]; 
            if(opcodes[slot] == 2)
            {
                short actorId = readShort(chainData, readPos);
                readPos += 2;
                
                // currentActor is shared and is left on the match or on -1; if no actor matches,
                // scriptActor keeps its old value.
                for(currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next)
                {
                    if(actors[currentActor].id == actorId)
                    {
                        scriptActor[slot] = (short)actors[currentActor].index;
                        break;
                    }
                }
            } else scriptActor[slot] = -1;
            
            if(opcodes[slot] == 3)
                extras[slot] = chainData[readPos++];
            else 
                extras[slot] = -1;
            
            // A zero wait makes the first updateScripts call run the slot at once.
            slotWaits[slot] = 0;

            chainStepsLeft[slot] = chainData[readPos++];
            chainPos[slot] = (short)readPos;
            
        }
        flags |= 1 << activeScript; 
        
    }

    
    /**
     * Zeroes every slot's wait so that all active slots run on the next updateScripts.
     */
    private static void resetWaits()
    {
        for(int slot = 0; slot < chainOffsets[activeScript].length; slotWaits[slot++] = 0){}
    }

    
    
    // Returns true when no script runs or this update is skipped, else whether any slot is still active.
    private static boolean updateScripts()
    {
        if(activeScript == -1)
        {
            return true;
        } else if((scriptFlags & 2) != 0)
        {
            scriptFlags &= -3; 
            return true;
        } else
        {
            // The minimum starts at 65535, so any active slot's wait replaces it.
            minSlotWait = '\uffff';
            boolean thereAreActiveScripts = false;
            
            for(int slot = 0; slot < chainOffsets[activeScript].length; ++slot)
            {
                boolean slotActive = false;
                if(chainStepsLeft[slot] == 0)
                {
                    
                } else {
                    // A wait of 3 counts down to 2 and 1 and runs on the third update.
                    slotWaits[slot]--;
                    
                    if(slotWaits[slot] <= 0)
                    {
                        // Phase 0 may deactivate the slot; phase 1 is then skipped, and the slot
                        // neither counts as active nor affects minSlotWait.
                        GameScreens.runChainStep(slot, 0);
                        if(chainStepsLeft[slot] == 0) {
                            slotActive = false;
                            continue; 
                        }
                        
                        GameScreens.runChainStep(slot, 1);
                        
                    }
                    
                    
                    if(slotWaits[slot] < minSlotWait)
                    {
                        minSlotWait = slotWaits[slot];
                    }

                    slotActive = true;
                }

                if(slotActive) 
                    thereAreActiveScripts = true;
            }

            return thereAreActiveScripts;
        }
    }

    
    /**
     * Sets stop bit 0 and clears activeScript, so updateScripts returns true from then on; the
     * slot arrays and flags keep their values.
     */
    static void stopScript()
    {
        if (activeScript == -1)
            return;
        
        scriptFlags |= 1;
        activeScript = -1;
    }

    
    
    /**
     * Draws a horizontal bar of sprite frames: an end piece, repeated middle pieces and the mirrored end piece.
     * @param capFrame Frame of the end piece; the middle piece is the next frame.
     * @param width Width the middle pieces have to cover.
     * @param centerX Center X position of the bar.
     * @param centerY Y position of the bar.
     */
    private static void drawSpriteBar(int capFrame, int width, int centerX, int centerY)
    {
        int middleFrame = capFrame + 1;
        int capWidth = sheets[9].frameWidth(capFrame);
        int middleWidth = sheets[9].frameWidth(middleFrame);
        // Uses one more middle piece than the width needs, so the pieces always cover it: width 50
        // with 16-pixel pieces gives 4 (64 pixels). The middle frame needs a nonzero width.
        int repeats = width / middleWidth + 1;
        int totalWidth = capWidth * 2 + repeats * middleWidth;
        // Centers the whole bar on centerX; 8-pixel ends with that middle give a total of 80 and a
        // start 40 pixels left of centerX.
        int startX = centerX - totalWidth / 2;
        sheets[9].drawFrame(graphics, capFrame, startX, centerY, 0, 0, 0);
        startX += capWidth;

        for(int i = 0; i < repeats; ++i)
        {
            sheets[9].drawFrame(graphics, middleFrame, startX, centerY, 0, 0, 0);
            startX += middleWidth;
        }

        // The mirrored end piece is passed transform 1 and drawn one end-piece width past the last
        // middle piece.
        sheets[9].drawFrame(graphics, capFrame, startX + capWidth, centerY, 1, 0, 0);
    }

    
    /**
     * Draws the rows of currentMenu from item firstVisible downward from startY, rowHeight apart,
     * and stops after visibleRows rows.
     */
    private static void drawMenuItems(int itemImage, 
            int selectedImage, int upDirection, int centerX, int startY, int width)
    {
        int rowY = startY - 0 * rowHeight;
        int shownRows = 0;
        for(int item = firstVisible; item < menuInfo[currentMenu][0]; ++item)
        {
            // A hidden item is still drawn when shownItemCount equals the item count, which is the case
            // when configureMenu did not drop hidden items.
            if((menuInfo[currentMenu][2] & (1 << item)) != 0 ||
                    (menuInfo[currentMenu][2] & (1 << item)) == 0 && shownItemCount == menuInfo[currentMenu][0])
            {
                // background of every shown item
                if(itemImage != -1)
                {
                    drawSpriteBar(itemImage, width, centerX, rowY);
                }

                // highlight of the selected item
                if(selectedImage != -1 && item == menuInfo[currentMenu][1])
                {
                    // The row of the selected item gets the highlight; highlightX and highlightY record where
                    // it went.
                    drawSpriteBar(selectedImage, width, centerX, rowY);
                    highlightX = centerX;
                    highlightY = rowY;
                }

                rowY += rowHeight;
                ++shownRows;
            }
            
            if(shownRows == visibleRows) { return; }
        }
    }

    
    
    static void drawMenuBox()
    {
        sprites[2].setAnimation(10, -1);
        // menuY is shifted by +5 or -3 for drawing only and restored afterward, so the stored
        // anchor never drifts.
        if(screenPhase == 11 && mode == 9)
        {
            menuY -= -5;
        } else
        {
            menuY -= 3;
        }
        highlightX = menuX;
        // Frames 55 and 57 are the row and highlight pieces, sized to the widest label.
        drawMenuItems(55, 57, 0, highlightX, menuY, measureMenuWidth());
        // highlightX was reset to menuX before drawing, so this passes the highlight's X shift from the
        // anchor.
        GameScreens.drawScrollingMenu(highlightX - menuX, 0, 1);
        if(screenPhase == 11 && mode == 9)
        {
            menuY -= 5;
        } else
        {
            menuY += 3;
        }
        
        // The highlight sprite follows the highlighted row only when more than one item is shown.
        if (shownItemCount > 1)
        {
            sprites[2].x = menuX;
            sprites[2].y = highlightY;
            updateAndDraw(sprites[2]);
        }
            
    }

    
    
    
    
    /**
     * Returns the widest label of the shown items, read from SpriteSheet.textWidth after each
     * measureText call, or 0 when no item is shown.
     */
    private static int measureMenuWidth()
    {
        int maxWidth = 0;
    
        for(int item = 0; item < menuInfo[currentMenu][0]; ++item)
        {
            if((menuInfo[currentMenu][2] & (1 << item)) != 0)
            {
                String label = getText(actionTable[currentMenu][item] & 0xff);
                font.measureText(label, null);
                if(maxWidth < SpriteSheet.textWidth)
                    maxWidth = SpriteSheet.textWidth;
            }
        }
        
        return maxWidth;
    }

    
    // Moves the selection of the given menu on key input; returns true when it moved.
    static boolean handleMenuInput(int menu)
    {
        if(Platform.wasInterrupted)
        {
            // Some menus restart on a fixed item when the selection is reset.
            if(menu == 50 || menu == 11 )
                menuInfo[menu][1] = 1; 
            else if(menu == 46 || menu == 30 )
                menuInfo[menu][1] = 0;
            
            redrawFlags = -1;
        }

        int step = 0;
        // (1 << count) - 1 masks the first count items; if none of them is shown, there is nothing
        // to select.
        if((menuInfo[menu][2] & (1 << menuInfo[menu][0]) - 1) == 0)
            return false;
        
        // Bit 0 of [3] chooses which pair of keys steps forward and which pair steps back.
        if((menuInfo[menu][3] & 1) == 0 && (Platform.isPressed(2) || Platform.isPressed(14)) ||
                (menuInfo[menu][3] & 1) != 0 && (Platform.isPressed(4) || Platform.isPressed(12)))
        {
            step = 1;
            redrawFlags = -1;
        } else if((menuInfo[menu][3] & 1) == 0 && (Platform.isPressed(1) || Platform.isPressed(8)) ||
               (menuInfo[menu][3] & 1) != 0 && (Platform.isPressed(3) || Platform.isPressed(10)))
        {
            step = -1;
            redrawFlags = -1;
        }

        if((inputFlags & 2) != 0)
        {
            step = -step;
        }

        if(step != 0)
        {
            dirty = true;
            int next = prevSelection = menuInfo[menu][1];

            // skip hidden items
            do
            {
                // Adding the count keeps the index non-negative: with 4 items, 0 - 1 + 4 gives 3
                // and 3 + 1 + 4 gives 0. Hidden items are skipped, and in screenPhase 6 item 0 is
                // passed over.
                next = (next + step + menuInfo[menu][0]) % menuInfo[menu][0];

                if(screenPhase == 6 && next == 0)
                {
                    next = (next + step + menuInfo[menu][0]) % menuInfo[menu][0];
                }
            } while((menuInfo[menu][2] & (1 << next)) == 0);

            // no wrap-around for menus with bit 1 set
            if((menuInfo[menu][3] & 2) != 0 && (next == prevSelection || ((next - prevSelection) / abs(next - prevSelection)) != step))
            {
                // A wrap moves against the key direction: 3 to 0 on +1 gives (0 - 3) / 3 = -1, so
                // the step is refused, as is a step back onto the same (only shown) item.
                return false;
            }

            menuInfo[menu][1] = (byte)next;
            if(currentMenu == menu)
            {
                // Scrolls the window so the selection stays visible: with 3 rows, firstVisible 1
                // and selection 5, firstVisible becomes 3.
                if(firstVisible > menuInfo[menu][1])
                    firstVisible =  menuInfo[menu][1];
                if(firstVisible + visibleRows - 1 <  menuInfo[menu][1])
                    firstVisible = menuInfo[menu][1] - visibleRows + 1;
            }

            return true;
        } else if(currentMenu == menu)
        {
            step = 0;

            // Counts the leading hidden items; the earlier return guarantees a shown item, so this
            // loop ends.
            for(firstVisible = 0; (menuInfo[menu][2] & (1 << step)) == 0; ++step)
            {
                ++firstVisible;
            }

            if(firstVisible > menuInfo[menu][1])
                firstVisible = menuInfo[menu][1];
            if(firstVisible + visibleRows - 1 <  menuInfo[menu][1])
                firstVisible = menuInfo[menu][1] - visibleRows + 1;
        }

        return false;
    }

    
    
    /**
     * Row spacing is the font's line height plus its gap plus 1; hidden items are dropped, and
     * align flags 3 center the menu vertically.
     */
    static void openMenu(int newCurrentMenu, int newMenuX, int newMenuY)
    {
        configureMenu(newCurrentMenu, newMenuX, newMenuY, true, font.lineHeight() + font.lineGap() + 1, 3);
    }

    
    static void configureMenu(int newCurrentMenu, int newMenuX, int newMenuY,
            boolean skipHidden, int newRowHeight, int newAlignFlags)
    {
        // Only a change of menu or position resets the state, so repeated calls each frame keep
        // the selection and the scroll position. The stored menuY carries the alignment shift
        // made below, so the shift is undone before comparing.
        if(newCurrentMenu != currentMenu
            || menuX != newMenuX
            || menuY + ((alignFlags & 2) != 0 ? shownItemCount * rowHeight / 2 : (alignFlags & 0x20) != 0 ? shownItemCount * rowHeight : 0) != newMenuY)
        {
            currentMenu = newCurrentMenu;
            menuX = newMenuX;
            menuY = newMenuY;
            dashCount = 0;
            rowHeight = newRowHeight;
            
            shownItemCount = menuInfo[currentMenu][0];
            
            if(skipHidden)
            {
                // bit i of [2] marks item i as shown
                for(int i = 0; i < menuInfo[currentMenu][0]; ++i)
                {
                    // Each hidden item lowers shownItemCount; if the selected item is hidden, it moves
                    // to the first shown item, after which this check fails for later items.
                    if((menuInfo[currentMenu][2] & (1 << i)) == 0)
                        --shownItemCount;
                    else if((menuInfo[currentMenu][2] & (1 << menuInfo[currentMenu][1])) == 0)
                        menuInfo[currentMenu][1] = (byte)i;
                }
            }

            prevSelection = menuInfo[currentMenu][1];
            alignFlags = newAlignFlags;
            // Flag 2 centers the rows on menuY and flag 0x20 ends them there: 4 rows 12 apart move
            // menuY up by 24 or 48.
            if((newAlignFlags & 2) != 0)
            {
                menuY -= shownItemCount * rowHeight / 2;
            } else if((alignFlags & 0x20) != 0)
            {
                menuY -= shownItemCount * rowHeight;
            }

            inputFlags = 0;
            firstVisible = 0;
            // The window starts at the top and allows every item.
            visibleRows = menuInfo[currentMenu][0];
        }
    }

    
    // Plays the bump animation when stepping the selection would wrap around.
    private static void playWrapAnimation(int menu, boolean backwards)
    {
        int step;
        if(backwards)
        {
            step = -1;
        } else
        {
            step = 1;
        }
        // Repeats the stepping of handleMenuInput without changing the selection, though prevSelection
        // is overwritten.
        int next = prevSelection = menuInfo[menu][1];
        do
        {
            next = (next + step + menuInfo[menu][0]) % menuInfo[menu][0];
            if(screenPhase == 6 && next == 0)
            {
                next = (next + step + menuInfo[menu][0]) % menuInfo[menu][0];
            }
        } while((menuInfo[menu][2] & (1 << next)) == 0);
        
        // Only menus that forbid wrapping get animation 42 for a forward bump or 41 for a backward
        // one; with a single shown item every step bumps.
        if((menuInfo[menu][3] & 2) != 0 && (next == prevSelection || (next - prevSelection) / abs(next - prevSelection) != step))
        {
            if(step > 0)
            {
                sprites[2].setAnimation(42, -1);
                return;
            }
            sprites[2].setAnimation(41, -1);
        }
    }


	/**
	 * Clears what one session leaves behind before the next starts: the running scene script,
	 * the effect timers and the queued actions.
	 */
	static void resetSession() {
		stopScript();
		clearEffects();
		queuedAction = pendingEventAction = pendingRunAction = 0;
		isRouteLocked = false;
	}

	/** One frame for every actor in the list. */
	static void updateActors() {
		for (currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next) {
			actors[currentActor].update();
		}
	}

	/**
	 * The player (itemSlot 0) selects the item slot 1..12 whose actor it stands at, 0 for none,
	 * so the screen can read this frame's selection.
	 */
	static void updateNearbySelection() {
		Actor player = actors[itemSlot[0]];
		if (player == null) {
			return;
		}
		int before = player.selection;
		player.selection = 0;
		for (int i = 1; i < itemSlot.length; i++) {
			Actor a = actors[itemSlot[i]];
			if (a != null && a != player && a.hidden == 0 && Math.abs(a.positions[0][0] - player.positions[0][0]) < 16 << 8) {
				player.selection = i;
			}
		}
		// A new spot (or none) changes the label in the bottom panel, drawn on full redraws only.
		if (player.selection != before) {
			dirty = true;
		}
	}

	/** The region that story scripts and entries set for the scene. */
	static void setCurrentRegion(int region) {
		currentRegion = region;
	}

	/** A script operand names a variable in its low seven bits (123 = the matching stat). */
	static int varKind(int operand) {
		return operand & 127;
	}

	/** The rest of the operand is the multiplier; 0 means 1. */
	static int scriptScale(int operand) {
		return (operand >> 7) == 0 ? 1 : operand >> 7;
	}

	/** A shot reaches when the centres of the two rectangles are at most 180 pixels apart. */
	static boolean inRange(int[] from, int[] to) {
		int dx = from[0] + (from[2] >> 1) - to[0] - (to[2] >> 1);
		int dy = from[1] + (from[3] >> 1) - to[1] - (to[3] >> 1);
		return dx * dx + dy * dy <= 32400;
	}
}
