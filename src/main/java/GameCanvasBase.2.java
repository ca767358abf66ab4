/*
 * Runs the game's per-frame screen state machine: runState is called once per tick and dispatches
 * on mode, which is the current screen number. For each screen, stage counts frames or setup
 * steps, and stage 0 marks the first frame on that screen. Inside some screens, phase2 selects a
 * sub-page and hintCount == 0 marks a sub-page that still needs its one-time setup. Setting
 * pendingAction to -1 asks for a full repaint of the backdrop on the next frame. After the screen
 * switch, a second switch on lastCharIndex runs the online name-entry overlay, then the overlay is
 * drawn and delayTimer counts down.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvasBase extends Platform {
    /**
     * Set by the sound question screen (mode 3) or by its app-property shortcut, and flipped by
     * options action 18, where the sound is stopped before the flip and effect 0 is replayed after
     * it.
     */
    static boolean soundEnabled;
    /**
     * Flipped by options action 19 on main-menu page 4; this code never reads it.
     */
    static boolean hintsEnabled;
    /**
     * Created in loading step 3 as 25 fresh Point objects; this code uses slots 3, 4, 5, 20, 21
     * and 22, positioning them with drawSprite or by setting x and y directly.
     */
    static Point[] sprites = new Point[25];
    /**
     * Indexed sprite sheets shared by all screens; here only slots 0, 1, 9 and 63 are drawn,
     * always with the frame number passed as the second draw argument.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static byte[] flags2 = new byte[97];
    private static byte[] bufB = new byte[97];
    /**
     * Built in loading step 0 from resource "/2". It draws the fixed module 69 beside the footer
     * line on the title screens and lays out the text on screen 29.
     */
    static SpriteSheet font;
    /**
     * Kept in a field rather than a local so the module data read from resource item 0 stays
     * available to loadModules after Platform.flush has run.
     */
    private static byte[] resourceData;
    /**
     * Per-screen step counter. Stage 0 runs first-frame setup, and the loading screens advance it
     * once per frame so each step of heavy work gets its own frame.
     */
    private static int stage;
    /**
     * Sub-page setup marker: 0 means the current phase2 page has not run its one-time setup yet,
     * and the page increments it after setup so the setup runs once.
     */
    static int hintCount;
    /**
     * Frames left on a timed page. The splash pages set it to 40, and the end of runState
     * decrements it but never below 0.
     */
    static int delayTimer;
    /**
     * Screen number that selects the case in runState. The value -1 is the exit path and sets
     * exitState to -1.
     */
    static int mode;
    static int clearedCount;
    /**
     * Sub-page inside a screen. The splash uses 2 and 3; the main menu uses 0 (root menu), 1
     * (yes/no confirm), 2 (difficulty), 4 (options) and 5, which the overlay switch watches.
     */
    static int phase2;
    static int menuSubIndex;
    /**
     * Repaint request: -1 means the full backdrop must be redrawn on the next frame. Screens that
     * repaint every frame store 0 after drawing, and mode 22 ORs in bit 1 before rendering the
     * scene behind it.
     */
    static int pendingAction;
    static int[] stats = new int[33];
    static int[][] levelGrid = new int[9][3];
    static int timer;
    static int mode2;
    static boolean isPaused;
    static String[] highScoreNames = new String[5];
    static int[] highScores = new int[5];
    static byte[] highScoreRanks = new byte[5];
    static int cursorIndex;
    private static int cursorMax;
    /**
     * Only row 0 is read here: its first two entries are passed to drawStatusBars with the fixed
     * limits 300 and 250.
     */
    private static int[][] difficultyTable = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
    static boolean gameOver;
    /**
     * Key returned by pollKey on screen 7. Values above 0 are handled, so a 0 result counts as no
     * key there.
     */
    private static int lastKey;
    static byte[] dataBlock;
    static int pageIndex;
    static Image backgroundImage;
    static boolean finished;
    /**
     * Mirrored into bit 0x10 of levelInfo[0][2] at the end of loading. Screen 29 sets it on "yes"
     * and clears it on "no", and loading only sends the player to online menu 22 when it is set.
     */
    private static boolean bonusFlag;
    /**
     * On screen 25 it holds the screen to enter once an item is picked (20, 23 or 24), with -1
     * meaning no category has been chosen yet.
     */
    private static int cameraX;
    /**
     * Holds the value of bestScore while screen 7 runs, because that screen forces bestScore to 3;
     * the value is written back when key 19 leaves the screen.
     */
    private static int cameraY;
    static byte[] owned;
    static int soundMode;
    static boolean gameOver2;
    static int delayTicks;
    static int bonusTimer;
    static int flashTimer;
    static int blinkTimer;
    private static boolean cutsceneDone;
    static int bossIndex;
    static int flags;
    /**
     * Action code of each menu item, indexed [menu][item]. Screens switch on
     * actionTable[currentMenu][selected item], so an item's meaning comes from this table and not
     * from its position.
     */
    static short[][] actionTable;
    /**
     * Per-menu state indexed [menu][field]: field 1 is the selected item, and field 2 is a bit
     * mask. Screen 25 sets bit k in field 2 for each generated item k, and menu 0 also keeps bit 0
     * for save data, 8 for the dialogs and 0x10 for bonusFlag there.
     */
    static byte[][] levelInfo;
    static int currentMenu;
    static int bestScore;
    static int menuY;
    static int boxW;
    static int boxH;
    static int cursorX;
    static int cursorY;
    static int dashCount;
    static int bonusPoints2;
    static int firstVisible;
    static int lives;
    static int eventIndex;
    static byte[] eventBytes;
    static int chainCount;
    static int actionCode;
    private static short[] textWidths;
    private static int frameBudget;
    static int currentActor;
    static int comboLength;
    static int levelIndex;
    static int animPhase;
    static int bossPhase;
    static int dialogDelay;
    static int fontSize;
    static int activeBoss;
    static int[] playerStats;
    static int activeScript2;
    /**
     * PlayerName task for the online overlay. It is created lazily in overlay states 1 and 2, and
     * states 20 and 41 call it without a null check, so they rely on an earlier state having
     * created it.
     */
    private static PlayerName loadingTask;
    private static int menuCount;
    /**
     * Upper bound for highlightOffset in overlay state 32, which stays between 0 and recordCount -
     * 1.
     */
    private static int recordCount;
    /**
     * Receives at most seven characters of the text taken from loadingTask when the request ends
     * with result 5.
     */
    private static String fontName;
    /**
     * Selection in overlay state 3, clamped to 0..menuCount-1 and reset to 0 after each confirmed
     * choice.
     */
    private static int charIndex;
    /**
     * Current state of the online overlay run after the screen switch. A value of -1 means the
     * overlay is off, and screen 29 only runs its own menu while it is -1.
     */
    private static int lastCharIndex;
    /**
     * Sub-step of overlay state 20: 0 starts the request, 1 waits for its result, 2 routes the
     * result and 3 waits for the player to accept.
     */
    private static int browseState;
    /**
     * In overlay state 2 it is used as a two-way choice, not a timer: left keys move it down to 0,
     * right keys up to 1, and confirm acts on 0 (connect) or 1 (close).
     */
    private static int confirmTimer;
    private static int highlightOffset;
    private static int keyPressed;
    /**
     * Result code from loadingTask.getResult. -1 means still pending; other values are routed in
     * browseState step 2.
     */
    private static int inputCombo;
    private static int inputTimer;
    private static int inputState;
    private static int[] bestTimes;
    static int difficulty;
    static int[] stats2;
    /**
     * Refreshed from Point.getFlag(0) at the start of every tick while effect 0 is playing;
     * otherwise it keeps its last value.
     */
    private static int maxPower;

    final void runState() {
        // Checked before any screen logic, so screens see a value of maxPower that is current for
        // this frame.
        if (isEffectPlaying(0)) {
            maxPower = Point.getFlag(0);
        }
        // The label lets a nested phase2 switch leave the whole screen switch at once, skipping
        // the redraw code below it after the screen has changed.
        modeSwitch:
        switch (mode) {
            case -1:
                // Any exception from the release is swallowed, so exitState is still set to -1 and
                // the exit goes ahead even if cleanup fails.
                try {
                    Point.release();
                } catch (Exception ex) {
                }
                exitState = -1;
                break;
            case 0: {
                // Splash first frame: it sets flags, starts on sub-page 2, clears the input state
                // and allocates the eight-entry bestTimes array before stage moves past 0.
                if (stage == 0) {
                    setFlags(0, 1, 0, 1);
                    applyFlags();
                    int phase = 2;
                    changeState(2, 0);
                    inputTimer = 0;
                    inputState = 0;
                    bestTimes = new int[8];
                    stage++;
                }
                switch (phase2) {
                    // Both splash pages arm a 40-frame delay once. With delayTimer decremented at
                    // the end of each tick, a value of 40 set on frame 1 reaches 0 at the end of
                    // frame 40, so the page changes on frame 41.
                    case 2:
                        if (hintCount == 0) {
                            delayTimer = 40;
                            hintCount++;
                            // Forces a repaint of the new splash page by storing -1; the previous
                            // value is only copied to a local.
                            int pendingAction = GameCanvasBase.pendingAction;
                            GameCanvasBase.pendingAction = -1;
                        }
                        if (delayTimer == 0) {
                            int phase = 3;
                            changeState(3, 0);
                        }
                        break;
                    case 3:
                        if (hintCount == 0) {
                            delayTimer = 40;
                            hintCount++;
                            int pendingAction = GameCanvasBase.pendingAction;
                            GameCanvasBase.pendingAction = -1;
                        }
                        if (delayTimer == 0) {
                            setFlags(0, 2, 0, 1);
                            applyFlags();
                            setScreen(1, 0);
                            // Leaving through the label skips this frame's splash drawing, because
                            // the next screen draws its own content.
                            break modeSwitch;
                        }
                        break;
                    default:
                        break;
                }
                // Splash drawing only happens once the page has run its setup and a repaint is
                // due, either through pendingAction -1 or the Platform.pendingCount condition.
                if (hintCount != 0 && (GameCanvasBase.pendingAction == -1 || Platform.pendingCount)) {
                    int width = Platform.screenWidth;
                    int height = Platform.screenHeight;
                    Platform.fillBackground(Platform.graphics, 0, 0, width, height);
                    if (phase2 > 0) {
                        Platform.graphics.setColor(16777215);
                        int width1 = Platform.screenWidth;
                        int height1 = Platform.screenHeight;
                        Platform.drawBorder(Platform.graphics, 0, 0, width1, height1);
                    }
                    // Sub-pages 1 and 2 draw frame 0 of sheet 0 centred on the screen, and
                    // sub-page 3 draws frame 1 at the same point.
                    if (phase2 == 1 || phase2 == 2) {
                        SpriteSheet sprite = sprites2[0];
                        Graphics gfx = Platform.graphics;
                        int p1 = Platform.screenWidth >> 1;
                        int p2 = Platform.screenHeight >> 1;
                        int p3 = p1;
                        Graphics graphics = gfx;
                        SpriteSheet sprite1 = sprite;
                        sprite.draw(graphics, 0, p3, p2, 0, 0, 0);
                    }
                    if (phase2 == 3) {
                        SpriteSheet sprite = sprites2[0];
                        Graphics gfx = Platform.graphics;
                        int p1 = Platform.screenWidth >> 1;
                        int p2 = Platform.screenHeight >> 1;
                        int p3 = p1;
                        Graphics graphics = gfx;
                        SpriteSheet sprite1 = sprite;
                        sprite.draw(graphics, 1, p3, p2, 0, 0, 0);
                    }
                    if (phase2 == 1) {
                        int width1 = Platform.screenWidth;
                        int height1 = Platform.screenHeight;
                        Platform.fillBackground(Platform.graphics, 0, 0, width1, height1);
                    }
                    // The self-assignment leaves pendingAction at -1, so the splash is repainted
                    // on every frame it stays up.
                    GameCanvasBase.pendingAction = GameCanvasBase.pendingAction;
                }
                break;
            }
            // Screens 1 and 2 only forward, so the splash reaches loading screen 4 two frames
            // after it ends.
            case 1:
                setScreen(2, 0);
                break;
            case 2:
                setScreen(4, 0);
                break;
            // Sound question: if the HAS-SOUND-QUESTION app property exists and equals "0", the
            // question is skipped with sound turned on; otherwise menu 50 is opened with item 1
            // preselected.
            case 3: {
                if (stage == 0) {
                    String appProperty;
                    if ((appProperty = ((MIDlet) GloftOTGR.midlet).getAppProperty("HAS-SOUND-QUESTION")) != null
                            && appProperty.equals("0")) {
                        soundEnabled = true;
                        setScreen(5, 0);
                        break;
                    }
                    setFlags(9, 1, 0, 1);
                    applyFlags();
                    // Places sprites 3 and 4 at the bottom-left corner and at 23 pixels from the
                    // right edge, both with their y at the screen height.
                    drawSprite(sprites[3], 9, 7, 0, Platform.screenHeight);
                    drawSprite(sprites[4], 9, 8, Platform.screenWidth - 23, Platform.screenHeight);
                    setSoftKeys(7, -1);
                    openMenu(50, Platform.screenWidth >> 1, 163);
                    levelInfo[currentMenu][1] = 1;
                    GameCanvasBase.pendingAction = -1;
                    stage++;
                }
                // The full backdrop (sheet 1 frames 0 and 1, sheet 63 frame 1, all centred
                // horizontally) is drawn on every frame of this screen rather than only on repaint
                // requests.
                SpriteSheet sprite = sprites2[1];
                Graphics gfx = Platform.graphics;
                int p1 = Platform.screenWidth >> 1;
                Graphics graphics = gfx;
                SpriteSheet sprite1 = sprite;
                sprite.draw(graphics, 0, p1, 0, 0, 0, 0);
                SpriteSheet sprite2 = sprites2[1];
                Graphics gfx2 = Platform.graphics;
                int p2 = Platform.screenWidth >> 1;
                Graphics graphics1 = gfx2;
                SpriteSheet sprite3 = sprite2;
                sprite2.draw(graphics1, 1, p2, 128, 0, 0, 0);
                SpriteSheet sprite4 = sprites2[63];
                Graphics gfx3 = Platform.graphics;
                int p3 = Platform.screenWidth >> 1;
                Graphics graphics2 = gfx3;
                SpriteSheet sprite5 = sprite4;
                sprite4.draw(graphics2, 1, p3, 124, 0, 0, 0);
                drawText(1, Platform.getText(16), Platform.screenWidth >> 1, 109, 3);
                drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                GameCanvasBase.font.setPalette(1);
                GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                GameScreens.drawScrollingMenu(0, 0, 1);
                drawPendingText();
                // handleMenuInput moves the selection first, so a confirm key pressed on the same
                // frame acts on the item that is highlighted after the move.
                handleMenuInput(currentMenu);
                if (Platform.isKeyDown(5) || Platform.isKeyDown(11) || Platform.isKeyDown(18)) {
                    // Action 6 turns sound on and 7 turns it off; any other action leaves the
                    // setting unchanged, and every confirmed choice goes to the title screen 5.
                    switch (actionTable[currentMenu][levelInfo[currentMenu][1]]) {
                        case 6:
                            soundEnabled = true;
                            break;
                        case 7:
                            soundEnabled = false;
                            break;
                        default:
                            break;
                    }
                    setScreen(5, 0);
                }
                // Stores 0 because this screen has just repainted everything and does not need a
                // separate repaint request.
                GameCanvasBase.pendingAction = 0;
                break;
            }
            // Loading screen: each stage from 0 to 5 does one block of work per frame. The
            // progress bar shows stage * 100 / 5, so it reads 0, 20, 40, 60, 80 and 100 percent.
            case 4: {
                if (stage == 0) {
                    activeBoss = -1;
                    activeScript2 = -1;
                    // Stage 0 clears the game state and level before any new resources load; a
                    // failing Point.commit is ignored so loading continues.
                    resetState();
                    releaseLevel();
                    resetTimers();
                    Point.setup(0);
                    try {
                        Point.commit();
                    } catch (Exception ex) {
                    }
                    GameScreens.initStage(7);
                    GameCanvasBase.font = new SpriteSheet();
                    // Resource "/2" item 0 holds module data and item 1 holds the sheet bytes. The
                    // bytes are loaded before Platform.flush, while the module data survives the
                    // flush because it was saved to resourceData.
                    Platform.openResource("/2");
                    resourceData = (byte[]) Platform.readResource(0);
                    GameCanvasBase.font.load(Platform.readBytes(1), 0);
                    Platform.flush();
                    GameCanvasBase.font.loadModules(resourceData);
                    GameCanvasBase.font.setLoop(0);
                    SpriteSheet font;
                    (font = GameCanvasBase.font).loopMode = 2;
                    for (int p1 = 0; p1 < GameCanvasBase.font.frameCount; p1++) {
                        GameCanvasBase.font.setCell(p1, 0, -1, -1);
                    }
                    SpriteSheet font1;
                    (font1 = GameCanvasBase.font).setPlaying(true);
                    cutsceneDone = false;
                    owned = null;
                } else if (stage == 1) {
                    // Stage 1 sets locale 1 and applies it before the menu text is needed.
                    setLocale(1);
                    applyLocale();
                } else if (stage == 2) {
                    // Maps character codes 48 to 57 (the digits '0' to '9') to game keys 6 to 15,
                    // then swaps resource "/0" for "/1".
                    for (int p1 = 0; p1 < 10; p1++) {
                        Platform.mapKey(false, p1 + 48, p1 + 6);
                    }
                    Platform.releaseResource("/0");
                    Platform.loadResource("/1", 0, 1);
                } else if (stage == 3) {
                    // Stage 3 flags sheets 1, 63 and 9 for use, loads them with one applyFlags
                    // call and creates the 25 Point slots that later screens position.
                    setFlags(1, 1, 0, 1);
                    setFlags(63, 1, 0, 1);
                    setFlags(9, 1, 0, 1);
                    applyFlags();
                    for (int p1 = 0; p1 < 25; p1++) {
                        sprites[p1] = new Point();
                    }
                    GameScreens.initStage(6);
                } else if (stage != 4 && stage == 5) {
                    clearAll();
                    playTrack(0);
                    playTrack(10);
                    Platform.flush();
                    Platform.openResource("/5");
                    byte[] bytes;
                    // The background image is decoded from item 0 of resource "/5", and the
                    // resource is flushed once the image exists.
                    backgroundImage = Platform.createImage(bytes = Platform.readBytes(0), 0, bytes.length);
                    Platform.flush();
                    Dialogs.show(GloftOTGR.midlet,
                            Platform.canvas,
                            Platform.screenWidth,
                            Platform.screenHeight);
                    // Bit 8 of menu 0's mask follows Dialogs.isEnabled() and bit 0x10 follows
                    // bonusFlag, so the main menu can show or hide the matching items.
                    if (!Dialogs.isEnabled()) {
                        levelInfo[0][2] &= 0xfffffff7;
                    } else {
                        levelInfo[0][2] |= 8;
                    }
                    if (bonusFlag) {
                        levelInfo[0][2] |= 0x10;
                    } else {
                        levelInfo[0][2] &= 0xffffffef;
                    }
                    GameScreens.loadSaveRecord();
                }
                // Drawn before the increment, so stage 0 shows 0 percent and stage 5 shows 100
                // percent.
                drawProgress(stage * 100 / 5, 205);
                // Runs after the sixth frame. clearedCount 18 with bonusFlag set opens online menu
                // 22 and screen 6 with argument 1; any value other than 2 goes to main menu 6; a
                // value of 2 goes to the sound question 3 when USE_ONLINE is "0", and to online
                // question 29 otherwise.
                if (++stage == 6) {
                    if (GameCanvasBase.clearedCount == 18 && bonusFlag) {
                        int phase = 5;
                        changeState(5, 0);
                        showOnlineMenu(22, -1);
                        setScreen(6, 1);
                        break;
                    }
                    if (GameCanvasBase.clearedCount != 2) {
                        setFlags(1, 2, 0, 1);
                        applyFlags();
                        setScreen(6, 0);
                        break;
                    }
                    String appProperty;
                    if ((appProperty = ((MIDlet) GloftOTGR.midlet).getAppProperty("USE_ONLINE")) != null && appProperty
                            .equals("0")) {
                        setScreen(3, 0);
                        break;
                    }
                    setScreen(29, 0);
                }
                break;
            }
            case 5: {
                // Effect 0 starts on the first frame and again whenever the Platform.pendingCount
                // condition holds.
                if (stage == 0 || Platform.pendingCount) {
                    playEffect(0, 0, 1, 15);
                }
                if (stage == 0) {
                    GameCanvasBase.pendingAction = -1;
                    stage++;
                }
                // The top backdrop frame is painted only on a repaint request; the lower frame and
                // texts below are drawn on every frame.
                if (GameCanvasBase.pendingAction == -1 || Platform.pendingCount) {
                    SpriteSheet sprite = sprites2[1];
                    Graphics gfx = Platform.graphics;
                    int p1 = Platform.screenWidth >> 1;
                    Graphics graphics = gfx;
                    SpriteSheet sprite1 = sprite;
                    sprite.draw(graphics, 0, p1, 0, 0, 0, 0);
                    GameCanvasBase.pendingAction = 0;
                }
                SpriteSheet sprite2 = sprites2[1];
                Graphics gfx2 = Platform.graphics;
                int p2 = Platform.screenWidth >> 1;
                Graphics graphics1 = gfx2;
                SpriteSheet sprite3 = sprite2;
                sprite2.draw(graphics1, 1, p2, 128, 0, 0, 0);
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
                    setFlags(1, 2, 0, 1);
                    setScreen(6, 0);
                }
                break;
            }
            case 6: {
                // On entry, effect 0 plays only when clearedCount is 4, or whenever the
                // Platform.pendingCount condition holds.
                if ((stage == 0 && GameCanvasBase.clearedCount == 4) || (Platform.pendingCount)) {
                    playEffect(0, 0, 1, 15);
                }
                // First frame: loads sheets 9, 1 and 63, places sprites 3 and 4 at the bottom
                // corners, sets locale 1 and starts on sub-page 0 with its setup still pending.
                if (stage == 0) {
                    setFlags(9, 1, 0, 1);
                    setFlags(1, 1, 0, 1);
                    setFlags(63, 1, 0, 1);
                    applyFlags();
                    drawSprite(sprites[3], 9, 7, 0, Platform.screenHeight);
                    drawSprite(sprites[4], 9, 8, Platform.screenWidth - 23, Platform.screenHeight);
                    GameScreens.initStage(6);
                    setLocale(1);
                    int phase = 0;
                    changeState(0, 0);
                    hintCount = 0;
                    stage++;
                }
                switch (phase2) {
                    case 0:
                        // With save data, item 0 is preselected and bit 0 of menu 0's mask is set;
                        // without it, item 1 is preselected and bit 0 is cleared. Bit 0 later
                        // decides whether a new game first asks for confirmation.
                        if (hintCount == 0) {
                            if (hasSaveData()) {
                                levelInfo[0][1] = 0;
                                levelInfo[0][2] |= 1;
                            } else {
                                levelInfo[0][1] = 1;
                                levelInfo[0][2] &= 0xfffffffe;
                            }
                            openMenu(0, Platform.screenWidth >> 1, 134);
                            setSoftKeys(7, -1);
                            GameCanvasBase.pendingAction = -1;
                            hintCount++;
                        }
                        // Nothing below runs unless a confirm key (5, 11 or 18) is down this
                        // frame.
                        if (!Platform.isKeyDown(5) && !Platform.isKeyDown(11) && !Platform.isKeyDown(18)) {
                            break;
                        }
                        // Routes on the selected action. 34 or 35 go to the confirm page when save
                        // data exists and to the difficulty page otherwise; 36 saves and goes to
                        // screen 26; 37 opens online menu 1; 38 goes to options; and 39, 41, 42
                        // and 63 open screens 7, 11, 8 and 25.
                        switch (actionTable[currentMenu][levelInfo[currentMenu][1]]) {
                            case 34:
                            case 35: {
                                if ((levelInfo[0][2] & 1) != 0) {
                                    int phase = 1;
                                    changeState(1, 0);
                                    break;
                                }
                                int phase = 2;
                                changeState(2, 0);
                                break;
                            }
                            case 36:
                                setScreen(26, 0);
                                stopSound();
                                GameScreens.storeSaveRecord();
                                break;
                            case 37: {
                                showOnlineMenu(1, -1);
                                int phase = 5;
                                changeState(5, 0);
                                break;
                            }
                            case 38: {
                                int phase = 4;
                                changeState(4, 0);
                                break;
                            }
                            case 39:
                                setScreen(7, 0);
                                break;
                            case 41:
                                setScreen(11, 0);
                                break;
                            case 42:
                                setScreen(8, 0);
                                break;
                            case 44:
                                enterState(1);
                                break;
                            case 54:
                                GameScreen.startLevel();
                                break;
                            case 63:
                                setScreen(25, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: {
                        // sym is the root menu's chosen action, read again on each frame, and it
                        // decides both the confirm message and what "yes" or "no" does.
                        short sym = actionTable[0][levelInfo[0][1]];
                        if (hintCount == 0) {
                            int p1;
                            // Message 229 is shown for new-game actions, 289 for options and 288
                            // for the rest. Message 289 is also used when menuSubIndex is 4 and
                            // the options item is action 51.
                            if (sym == 35 || sym == 34) {
                                p1 = 229;
                            } else if (sym == 38) {
                                p1 = 289;
                            } else {
                                p1 = 288;
                            }
                            if (menuSubIndex == 4 && actionTable[1][levelInfo[1][1]] == 51) {
                                p1 = 289;
                            }
                            showTextString(Platform.getText(p1),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            openMenu(50, Platform.screenWidth >> 1, 163);
                            setSoftKeys(7, -1);
                            levelInfo[currentMenu][1] = 1;
                            GameCanvasBase.pendingAction = -1;
                            hintCount++;
                        }
                        if (!Platform.isKeyDown(5) && !Platform.isKeyDown(11) && !Platform.isKeyDown(18)) {
                            break;
                        }
                        // Action 6 is yes: new game moves to sub-state 2, options goes to 4 after
                        // prepareOptions, and action 44 sets screen -1, which leads to the exit
                        // case. Action 7 is no and returns to 0, or to 4 for options.
                        switch (actionTable[currentMenu][levelInfo[currentMenu][1]]) {
                            case 6:
                                if (sym == 35 || sym == 34) {
                                    enterState(2);
                                    break;
                                } else {
                                    if (sym == 38) {
                                        prepareOptions();
                                        enterState(4);
                                        break;
                                    }
                                    if (sym == 44) {
                                        setScreen(-1, 0);
                                    }
                                }
                                break;
                            case 7:
                                if (sym == 35 || sym == 34 || sym == 44) {
                                    enterState(0);
                                    break;
                                } else {
                                    if (sym == 38) {
                                        enterState(4);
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
                        if (hintCount == 0) {
                            prepareOptions();
                            openMenu(2, Platform.screenWidth >> 1, 163);
                            levelInfo[currentMenu][1] = 1;
                            showTextString(Platform.getText(231 + levelInfo[2][1]),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            setSoftKeys(7, 8);
                            GameCanvasBase.pendingAction = -1;
                            hintCount++;
                        }
                        // A confirm is ignored when the highlighted item is action 49 and
                        // pageIndex is not 2; key 19 then restores sprites 20 and 21 and goes
                        // back.
                        if (!Platform.isKeyDown(5) && !Platform.isKeyDown(11) && !Platform.isKeyDown(18)
                                || pageIndex != 2 && actionTable[currentMenu][levelInfo[currentMenu][1]] == 49) {
                            if (Platform.isKeyDown(19)) {
                                drawSprite(sprites[20], 9, 15, 0, 0);
                                drawSprite(sprites[21], 9, 15, 0, 0);
                                enterState(0);
                            }
                            break;
                        }
                        // The chosen difficulty index is stored in playerStats[16]. Action 34
                        // starts a fresh game with isPaused set; any other root action clears
                        // isPaused and opens screen 9.
                        playerStats[16] = levelInfo[currentMenu][1];
                        if (actionTable[0][levelInfo[0][1]] == 34) {
                            isPaused = true;
                            startNewGame();
                            break;
                        }
                        isPaused = false;
                        setScreen(9, 0);
                        break;
                    case 4:
                        if (hintCount == 0) {
                            // Options page: item 0 is preselected only when save data exists, and
                            // bit 0 of menu 1's mask records the same thing.
                            if (hasSaveData()) {
                                levelInfo[1][1] = 0;
                                levelInfo[1][2] |= 1;
                            } else {
                                levelInfo[1][1] = 1;
                                levelInfo[1][2] &= 0xfffffffe;
                            }
                            openMenu(1, Platform.screenWidth >> 1, 124);
                            setSoftKeys(7, 8);
                            GameCanvasBase.pendingAction = -1;
                            hintCount++;
                        }
                        if (Platform.isKeyDown(5) || Platform.isKeyDown(11) || Platform.isKeyDown(18)) {
                            switch (actionTable[currentMenu][levelInfo[currentMenu][1]]) {
                                case 18:
                                    stopSound();
                                    soundEnabled = !soundEnabled;
                                    playEffect(0, 0, 1, 15);
                                    break;
                                case 19:
                                    hintsEnabled = !hintsEnabled;
                                    break;
                                case 51:
                                    enterState(1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Key 19 stores the save record before leaving options, so the sound and
                        // hint toggles are saved.
                        if (Platform.isKeyDown(19)) {
                            GameScreens.storeSaveRecord();
                            enterState(0);
                        }
                        break;
                    default:
                        break;
                }
                // handleMenuInput returns true when the highlight moved; the page is then
                // repainted, and on the difficulty page the text and soft keys follow the new
                // item.
                if (handleMenuInput(currentMenu)) {
                    GameCanvasBase.pendingAction = -1;
                    if (phase2 == 2) {
                        // A locked item (action 49 while pageIndex is not 2) shows text 234 and
                        // only the right soft key; other items show description 231 plus their
                        // index with both soft keys.
                        if (pageIndex != 2 && actionTable[currentMenu][levelInfo[currentMenu][1]] == 49) {
                            drawSprite(sprites[20], 9, 36, 0, 0);
                            drawSprite(sprites[21], 9, 36, 0, 0);
                            showTextString(Platform.getText(234),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            setSoftKeys(-1, 8);
                        } else {
                            drawSprite(sprites[20], 9, 15, 0, 0);
                            drawSprite(sprites[21], 9, 15, 0, 0);
                            showTextString(Platform.getText(231 + levelInfo[2][1]),
                                    Platform.screenWidth >> 1,
                                    109,
                                    120,
                                    Platform.screenHeight,
                                    1);
                            setSoftKeys(7, 8);
                        }
                    }
                }
                // If any branch above changed the screen on this frame, the menu sheets are
                // released with flag value 2 and nothing more is drawn.
                if (mode != 6) {
                    setFlags(1, 2, 0, 1);
                    applyFlags();
                    break;
                }
                // Repaints only after the page has run its setup and a repaint is due. Page 2 adds
                // heading 46, and pages 1 and 2 also draw the text block laid out by
                // showTextString.
                if (hintCount != 0 && (GameCanvasBase.pendingAction == -1 || Platform.pendingCount)) {
                    SpriteSheet sprite2 = sprites2[1];
                    Graphics gfx2 = Platform.graphics;
                    int p2 = Platform.screenWidth >> 1;
                    Graphics graphics1 = gfx2;
                    SpriteSheet sprite3 = sprite2;
                    sprite2.draw(graphics1, 0, p2, 0, 0, 0, 0);
                    SpriteSheet sprite4 = sprites2[1];
                    Graphics gfx3 = Platform.graphics;
                    int p3 = Platform.screenWidth >> 1;
                    Graphics graphics2 = gfx3;
                    SpriteSheet sprite5 = sprite4;
                    sprite4.draw(graphics2, 1, p3, 128, 0, 0, 0);
                    SpriteSheet sprite6 = sprites2[63];
                    Graphics gfx4 = Platform.graphics;
                    int p4 = Platform.screenWidth >> 1;
                    Graphics graphics3 = gfx4;
                    SpriteSheet sprite7 = sprite6;
                    sprite6.draw(graphics3, 1, p4, 124, 0, 0, 0);
                    drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                    if (phase2 == 2) {
                        drawText(1, Platform.getText(46), Platform.screenWidth >> 1, 70, 17);
                    }
                    GameScreens.drawScrollingMenu(0, 0, 1);
                    if (phase2 != 0 && phase2 != 4) {
                        drawTextLine();
                    }
                    drawPendingText();
                }
                break;
            }
            case 7: {
                // First frame: seven pages (0 to 6), with a repaint requested. When clearedCount
                // is 6, sheet 9 is loaded, sprite 5 is placed and the HUD is hidden with flag 256.
                if (stage == 0) {
                    cursorIndex = 0;
                    cursorMax = 7;
                    GameCanvasBase.pendingAction = -1;
                    int clearedCount = GameCanvasBase.clearedCount;
                    setSoftKeys(-1, 8);
                    stage++;
                    if (GameCanvasBase.clearedCount == 6) {
                        setFlags(9, 1, 0, 1);
                        applyFlags();
                        drawSprite(sprites[5], 9, 15, 0, 0);
                        hideHud();
                        setHudFlags(256);
                    }
                    cameraY = bestScore;
                    bestScore = 3;
                }
                if ((lastKey = pollKey()) > 0) {
                    // Next and previous wrap around. With cursorMax 7, index 6 plus next becomes
                    // 7, which is at least 7, so it wraps to 0; index 0 minus previous becomes 6.
                    if (lastKey == 12 || lastKey == 4) {
                        cursorIndex++;
                        if (cursorIndex >= cursorMax) {
                            cursorIndex = 0;
                        }
                    } else if (lastKey == 10 || lastKey == 3) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = cursorMax - 1;
                        }
                    }

                    // Key 19 restores bestScore, releases sheet 9 if this screen loaded it, and
                    // returns to the screen number held in clearedCount.
                    if (lastKey == 19) {
                        if (GameCanvasBase.clearedCount == 6) {
                            setFlags(9, 2, 0, 1);
                        }
                        bestScore = cameraY;
                        GameCanvasBase.pendingAction = -1;
                        finished = true;
                        setScreen(GameCanvasBase.clearedCount, 0);
                        break;
                    }
                    GameCanvasBase.pendingAction = -1;
                }
                // The text id depends on where the screen was entered from: 258 plus the page when
                // clearedCount is 6, and 998 plus the page otherwise.
                if (GameCanvasBase.clearedCount == 6) {
                    showTextString(Platform.getText(258 + cursorIndex),
                            Platform.screenWidth >> 1,
                            90,
                            146,
                            Platform.screenHeight,
                            1);
                } else {
                    showTextString(Platform.getText(998 + cursorIndex),
                            Platform.screenWidth >> 1,
                            90,
                            146,
                            Platform.screenHeight,
                            1);
                }
                // While bonusTimer or flashTimer is running, the full scene is redrawn on every
                // frame.
                if (bonusTimer > 0 || flashTimer > 0) {
                    GameCanvasBase.pendingAction = -1;
                }
                if (GameCanvasBase.pendingAction != -1 && !Platform.pendingCount) {
                    break;
                }
                Platform.graphics.setColor(0);
                int width = Platform.screenWidth;
                int height = Platform.screenHeight;
                Platform.drawBorder(Platform.graphics, 0, 0, width, height);
                // Only the first two values of difficultyTable row 0 are passed, together with the
                // fixed limits 300 and 250.
                GameScreens.drawStatusBars(0,
                        difficultyTable[0][0],
                        0,
                        300,
                        difficultyTable[0][1],
                        0,
                        250);
                SpriteSheet sprite = sprites2[9];
                Graphics gfx = Platform.graphics;
                int p1 = Platform.screenWidth >> 1;
                Graphics graphics = gfx;
                SpriteSheet sprite1 = sprite;
                sprite.draw(graphics, 6, p1, 0, 0, 0, 0);
                SpriteSheet sprite2 = sprites2[9];
                Graphics gfx2 = Platform.graphics;
                int p2 = Platform.screenWidth >> 1;
                Graphics graphics1 = gfx2;
                SpriteSheet sprite3 = sprite2;
                sprite2.draw(graphics1, 7, p2, 0, 0, 0, 0);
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
                SpriteSheet sprite4 = sprites2[9];
                Graphics gfx3 = Platform.graphics;
                int p3 = Platform.screenWidth >> 1;
                int p4 = Platform.screenHeight - 23;
                int p5 = p3;
                Graphics graphics2 = gfx3;
                SpriteSheet sprite5 = sprite4;
                sprite4.draw(graphics2, 137, p5, p4, 0, 0, 0);
                drawLevel(Platform.screenHeight - 23 - 1);
                GameScreens.drawTileRow(Platform.screenHeight - 23 - 32);
                SpriteSheet sprite6 = sprites2[9];
                Graphics gfx4 = Platform.graphics;
                // The page marker is drawn at the per-page position from MenuLayout.positions, so
                // that table needs at least cursorMax (7) rows.
                int p6 = MenuLayout.positions[cursorIndex][0];
                int p7 = MenuLayout.positions[cursorIndex][1];
                int p8 = p6;
                Graphics graphics3 = gfx4;
                SpriteSheet sprite7 = sprite6;
                sprite6.draw(graphics3, 170, p8, p7, 0, 0, 0);
                drawTextLine();
                SpriteSheet sprite8 = sprites2[9];
                Graphics gfx5 = Platform.graphics;
                int p9 = Platform.screenWidth - 8;
                int p10 = Platform.screenHeight >> 1;
                int p11 = p9;
                Graphics graphics4 = gfx5;
                SpriteSheet sprite9 = sprite8;
                // Frame 41 is drawn at both side edges, with the right copy passing 1 where the
                // left one passes 0.
                sprite8.draw(graphics4, 41, p11, p10, 1, 0, 0);
                SpriteSheet sprite10 = sprites2[9];
                Graphics gfx6 = Platform.graphics;
                int p12 = Platform.screenHeight >> 1;
                Graphics graphics5 = gfx6;
                SpriteSheet sprite11 = sprite10;
                sprite10.draw(graphics5, 41, 8, p12, 0, 0, 0);
                drawPendingText();
                break;
            }
            case 8: {
                // Twenty-two pages: unlike screen 7, cursorMax is inclusive here, so indexes run
                // from 0 to 21 and the counter shows index + 1 over 22.
                if (stage == 0) {
                    cursorIndex = 0;
                    cursorMax = 21;
                    setPendingText(-1, 2);
                    stage++;
                }
                // Stage 1 means the page text must be laid out again. A page change sets stage
                // back to 1 after this check, so the new text is laid out on the next frame.
                if (stage == 1) {
                    showTextId(205 + cursorIndex,
                            Platform.screenWidth >> 1,
                            Platform.screenHeight >> 1,
                            Platform.screenWidth - 10,
                            Platform.screenHeight,
                            1);
                    stage++;
                }
                if (Platform.isKeyDown(12) || Platform.isKeyDown(4)) {
                    cursorIndex++;
                    // Wraps at values greater than cursorMax: index 21 plus next becomes 22, which
                    // is greater than 21, so it goes to 0.
                    if (cursorIndex > cursorMax) {
                        cursorIndex = 0;
                    }
                    stage = 1;
                } else {
                    if (Platform.isKeyDown(10) || Platform.isKeyDown(3)) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = cursorMax;
                        }
                        stage = 1;
                    }
                }

                if (Platform.isKeyDown(19)) {
                    setScreen(6, 0);
                }
                Platform.graphics.setColor(15587993);
                int width = Platform.screenWidth;
                int height = Platform.screenHeight;
                Platform.drawBorder(Platform.graphics, 0, 0, width, height);
                SpriteSheet sprite = sprites2[9];
                Graphics gfx = Platform.graphics;
                int p1 = Platform.screenHeight / 2;
                Graphics graphics = gfx;
                SpriteSheet sprite1 = sprite;
                sprite.draw(graphics, 41, 8, p1, 0, 0, 0);
                SpriteSheet sprite2 = sprites2[9];
                Graphics gfx2 = Platform.graphics;
                int p2 = Platform.screenWidth - 8;
                int p3 = Platform.screenHeight / 2;
                int p4 = p2;
                Graphics graphics1 = gfx2;
                SpriteSheet sprite3 = sprite2;
                sprite2.draw(graphics1, 41, p4, p3, 1, 0, 0);

                drawTextLine();
                drawText(0,
                        new StringBuffer().append(" ").append(cursorIndex + 1).append("/")
                                .append(cursorMax + 1).toString(),
                        Platform.screenWidth >> 1,
                        210,
                        3);
                // Pages 0 and 1 each add font module 69 at their own fixed position.
                if (cursorIndex == 0) {
                    GameCanvasBase.font.setPalette(0);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 11, 124, 0);
                }
                if (cursorIndex == 1) {
                    GameCanvasBase.font.setPalette(0);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 6, 55, 0);
                }
                setSoftKeys(-1, 8);
                drawPendingText();
                break;
            }
            case 9:
                updateScene();
                break;
            case 10:
                updateLevel();
                break;
            // High-score table with heading and column labels; key 19 returns to main menu 6.
            case 11: {
                if (stage == 0) {
                    setPendingText(-1, 2);
                    stage++;
                }
                if (Platform.isKeyDown(19)) {
                    setScreen(6, 0);
                }
                Platform.graphics.setColor(5259296);
                int width = Platform.screenWidth;
                int height = Platform.screenHeight;
                Platform.drawBorder(Platform.graphics, 0, 0, width, height);
                drawText(1, Platform.getText(41), Platform.screenWidth >> 1, 45, 3);
                drawText(1, Platform.getText(203), 15, 80, 6);
                drawText(1, Platform.getText(266), 70, 80, 6);
                drawText(1, Platform.getText(204), 165, 80, 10);
                // Rows stop at the first null or empty name, with at most 5 rows. Row i is drawn
                // at y = 85 + (i + 1) * 15, so the rows sit at 100, 115, 130, 145 and 160.
                for (int p1 = 0; p1 < 5 && highScoreNames[p1] != null && highScoreNames[p1]
                        .length() >= 1; p1++) {
                    drawText(1,
                            new StringBuffer().append(p1 + 1).append(". ").append(highScoreNames[p1])
                                    .toString(),
                            15,
                            85 + (p1 + 1) * 15,
                            6);
                    // The middle column shows text 268 plus the stored rank byte.
                    drawText(1,
                            Platform.getText(268 + highScoreRanks[p1]),
                            70,
                            85 + (p1 + 1) * 15,
                            6);
                    drawText(1,
                            new StringBuffer().append("").append(highScores[p1]).toString(),
                            165,
                            85 + (p1 + 1) * 15,
                            10);
                }
                drawPendingText();
                break;
            }
            case 12:
                // Game loading over stages 0 to 4. An exception before the increment leaves stage
                // unchanged, so the same step runs again on the next frame.
                try {
                    if (stage == 0) {
                        actionCode = -1;
                        stopSound();
                        releaseLevel();
                        Point.setup(0);
                        resetTimers();
                        applyFlags();
                    } else if (stage == 1) {
                        // gameOver guards the save: the record is stored only on the first pass
                        // through stage 1 after the flag was false.
                        if (!gameOver) {
                            gameOver = true;
                            GameScreens.storeSaveRecord();
                        }
                        setLocale(2);
                        applyLocale();
                    } else if (stage == 2) {
                        loadScene(0, false);
                        GameScreens.initStage(1);
                        applyFlags();
                    } else if (stage == 3) {
                        GameScreens.initStage(4);
                        GameScreens.initStage(5);
                        setState(0, 0);
                    } else if (stage == 4) {
                        GameScreens.initStage(3);
                    }
                    drawProgress(stage * 100 / 4, 205);
                    // After stage 4 the loader waits for any key, then sets chainCount to -1,
                    // switches to screen 14 and enters state 0.
                    if (++stage > 4 && pollKey() >= 0) {
                        chainCount = -1;
                        setScreen(14, 0);
                        enterState(0);
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 13:
                runLevelIntro();
                break;
            case 14:
                runGame();
                break;
            case 18:
                runInterlude();
                break;
            case 19:
                setupRound();
                break;
            case 20:
                updateStage();
                break;
            case 22:
                if (stage == 0) {
                    // A roll below 75 gives a gain of 5 to 10 into stats2[12] and 20 to 40 into
                    // stats2[13]. Any other roll gives a loss of 10 to 20 in stats2[13] and
                    // nothing in stats2[12].
                    int roll = Platform.random(0, 100);
                    stats2[12] = 0;
                    stats2[13] = 0;
                    if (roll < 75) {
                        stats2[12] = Platform.random(5, 10);
                        stats2[13] = Platform.random(20, 40);
                    } else {
                        stats2[13] = -Platform.random(10, 20);
                    }
                    // Message 1016 reports a loss and 1015 a gain, matching the sign of
                    // stats2[13].
                    showTextId(stats2[13] < 0 ? 1016 : 1015,
                            Platform.screenWidth >> 1,
                            Platform.screenHeight >> 1,
                            126,
                            Platform.screenHeight,
                            0);
                    // Sprite 22 is centred horizontally, 40 pixels above the bottom edge, before
                    // the event text is shown.
                    Point point = sprites[22];
                    int p1 = Platform.screenWidth >> 1;
                    int p2 = Platform.screenHeight - 40;
                    int p3 = p1;
                    Point point1 = point;
                    point.x = p3;
                    point1.y = p2;
                    stage++;
                    break;
                }
                if (stage == 1) {
                    // When the Platform.pendingCount condition holds, the game scene behind is
                    // repainted with bit 1 of pendingAction set and gameOver2 true.
                    if (Platform.pendingCount) {
                        Platform.graphics.setColor(8404992);
                        int width = Platform.screenWidth;
                        int height = Platform.screenHeight;
                        Platform.drawBorder(Platform.graphics, 0, 0, width, height);
                        GameCanvasBase.pendingAction |= 1;
                        gameOver2 = true;
                        GameScreen.render();
                    }
                    drawTextLine();
                    resetSprite(sprites[22]);
                    SpriteSheet sprite = sprites2[9];
                    Graphics gfx = Platform.graphics;
                    int height = Platform.screenHeight;
                    Graphics graphics = gfx;
                    SpriteSheet sprite1 = sprite;
                    sprite.draw(graphics, 21, 0, height, 0, 0, 0);
                    if (!Platform.isKeyDown(5) && !Platform.isKeyDown(11) && !Platform.isKeyDown(18)) {
                        break;
                    }
                    // The result is applied only on confirm. levelGrid[6][0] is clamped at 0, so a
                    // value of 15 with a loss of 18 becomes -3 and then 0.
                    stats[12] += stats2[12];
                    levelGrid[6][0] += stats2[13];
                    if (levelGrid[6][0] < 0) {
                        levelGrid[6][0] = 0;
                    }
                    stats[5] = 2;
                    resetPanel();
                }
                break;
            case 23:
                updateStage2();
                break;
            case 24:
                runStage();
                break;
            case 25: {
                // Two-level picker: category menu 22 first (stage 1), then a list built from
                // actionTable rows 48 or 49 (stage 2).
                if (stage == 0) {
                    releaseLevel();
                    setFlags(9, 1, 0, 1);
                    setFlags(63, 1, 0, 1);
                    setFlags(1, 1, 0, 1);
                    applyFlags();
                    GameScreens.initStage(6);
                    setLocale(1);
                    openMenu(22,
                            Platform.screenWidth >> 1,
                            (Platform.screenHeight >> 1) + 33);
                    levelInfo[currentMenu][1] = 0;
                    GameCanvasBase.pendingAction = -1;
                    GameCanvasBase.cameraX = -1;
                    stage++;
                }
                setSoftKeys(7, 8);
                // The backdrop and menu are repainted only on a repaint request; any confirm at
                // the end of the frame asks for one.
                if (GameCanvasBase.pendingAction == -1 || Platform.pendingCount) {
                    SpriteSheet sprite = sprites2[1];
                    Graphics gfx = Platform.graphics;
                    int p1 = Platform.screenWidth >> 1;
                    Graphics graphics = gfx;
                    SpriteSheet sprite1 = sprite;
                    sprite.draw(graphics, 0, p1, 0, 0, 0, 0);
                    SpriteSheet sprite2 = sprites2[1];
                    Graphics gfx2 = Platform.graphics;
                    int p2 = Platform.screenWidth >> 1;
                    Graphics graphics1 = gfx2;
                    SpriteSheet sprite3 = sprite2;
                    sprite2.draw(graphics1, 1, p2, 128, 0, 0, 0);
                    SpriteSheet sprite4 = sprites2[63];
                    Graphics gfx3 = Platform.graphics;
                    int p3 = Platform.screenWidth >> 1;
                    Graphics graphics2 = gfx3;
                    SpriteSheet sprite5 = sprite4;
                    sprite4.draw(graphics2, 1, p3, 124, 0, 0, 0);
                    drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);
                    GameScreens.drawScrollingMenu(0, 0, 1);
                    drawPendingText();
                }
                if (handleMenuInput(currentMenu)) {
                    GameCanvasBase.pendingAction = -1;
                }
                byte choice = -1;
                if (!Platform.isKeyDown(5) && !Platform.isKeyDown(11) && !Platform.isKeyDown(18)) {
                    // Key 19 at the category level goes back to main menu 6. At the list level it
                    // returns to menu 22 and sets its mask field to -1, which sets every bit.
                    if (stage == 1 && Platform.isKeyDown(19)) {
                        setScreen(6, 0);
                        break;
                    }
                    if (stage == 2 && Platform.isKeyDown(19)) {
                        stage--;
                        openMenu(22,
                                Platform.screenWidth >> 1,
                                (Platform.screenHeight >> 1) + 33);
                        levelInfo[currentMenu][2] = -1;
                    }
                    break;
                }
                if (stage == 1) {
                    // Each category sets the target screen and reads its unlocked count from
                    // eventBytes: 59 or 60 use byte 0 and screen 20, 61 uses byte 1 and screen 23,
                    // and 62 uses byte 2 and screen 24.
                    switch (actionTable[currentMenu][levelInfo[currentMenu][1]]) {
                        case 59:
                        case 60:
                            GameCanvasBase.cameraX = 20;
                            choice = eventBytes[0];
                            break;
                        case 61:
                            GameCanvasBase.cameraX = 23;
                            choice = eventBytes[1];
                            break;
                        case 62:
                            GameCanvasBase.cameraX = 24;
                            choice = eventBytes[2];
                            break;
                        default:
                            break;
                    }
                    // Action 2 builds no list. Otherwise the item count is 7 in menu 49 for action
                    // 60, 9 for 59, 5 for 61 and 9 for 62, and actionTable[48].length - 1 when no
                    // category matched.
                    if (actionTable[currentMenu][levelInfo[currentMenu][1]] != 2) {
                        int p1 = 0;
                        levelInfo[48][1] = 0;
                        levelInfo[48][2] = 0;
                        levelInfo[49][1] = 0;
                        levelInfo[49][2] = 0;
                        int p2 = actionTable[48].length - 1;
                        if (GameCanvasBase.cameraX == 20) {
                            if (actionTable[currentMenu][levelInfo[currentMenu][1]] == 60) {
                                p2 = 7;
                                p1 = 1;
                            } else {
                                p2 = 9;
                            }
                        } else if (GameCanvasBase.cameraX == 23) {
                            p2 = 5;
                        } else if (GameCanvasBase.cameraX == 24) {
                            p2 = 9;
                        }
                        int p3 = p1 != 0 ? 49 : 48;
                        // Every generated item gets its mask bit, but only the first choice items
                        // get action codes 67 and up; the rest get 50. For example, choice 3 with
                        // 5 items gives 67, 68, 69, 50, 50.
                        for (byte k = 0; k <= p2 - 1; k = (byte) (k + 1)) {
                            levelInfo[p3][2] |= 1 << k;
                            if (k <= choice - 1) {
                                actionTable[p3][k] = (byte) (k + 67);
                            } else {
                                actionTable[p3][k] = 50;
                            }
                        }
                        openMenu((p1 != 0 ? 49 : 48),
                                Platform.screenWidth >> 1,
                                (Platform.screenHeight >> 1) + 33);
                        stage++;
                    }
                } else {
                    // Picking an item with action 50 does nothing. Otherwise the saved screen
                    // opens, and difficulty is the list index for menu 48 or 9 plus the index for
                    // menu 49.
                    if (actionTable[currentMenu][levelInfo[currentMenu][1]] == 50) {
                        break;
                    }
                    setScreen(GameCanvasBase.cameraX, 0);
                    if (currentMenu == 48) {
                        difficulty = levelInfo[currentMenu][1];
                    } else {
                        int cameraX = GameCanvasBase.cameraX;
                        difficulty = 9 + levelInfo[currentMenu][1];
                    }
                }
                GameCanvasBase.pendingAction = -1;
                break;
            }
            case 26:
                handleMenuKeys();
                break;
            case 27:
                handleMenuKeys();
                break;
            case 29:
                // The online question runs only while the overlay is off, so it stops drawing and
                // reading keys once "yes" starts overlay state 1.
                if (lastCharIndex == -1) {
                    if (stage == 0) {
                        setFlags(9, 1, 0, 1);
                        applyFlags();
                        drawSprite(sprites[3], 9, 7, 0, Platform.screenHeight);
                        drawSprite(sprites[4], 9, 8, Platform.screenWidth - 23, Platform.screenHeight);
                        setSoftKeys(7, -1);
                        openMenu(50, Platform.screenWidth >> 1, 163);
                        levelInfo[currentMenu][1] = 1;
                        GameCanvasBase.pendingAction = -1;
                        stage++;
                    }
                    SpriteSheet sprite = sprites2[1];
                    Graphics gfx = Platform.graphics;
                    int p1 = Platform.screenWidth >> 1;
                    Graphics graphics = gfx;
                    SpriteSheet sprite1 = sprite;
                    sprite.draw(graphics, 0, p1, 0, 0, 0, 0);
                    SpriteSheet sprite2 = sprites2[1];
                    Graphics gfx2 = Platform.graphics;
                    int p2 = Platform.screenWidth >> 1;
                    Graphics graphics1 = gfx2;
                    SpriteSheet sprite3 = sprite2;
                    sprite2.draw(graphics1, 1, p2, 128, 0, 0, 0);
                    SpriteSheet sprite4 = sprites2[63];
                    Graphics gfx3 = Platform.graphics;
                    int p3 = Platform.screenWidth >> 1;
                    Graphics graphics2 = gfx3;
                    SpriteSheet sprite5 = sprite4;
                    sprite4.draw(graphics2, 1, p3, 124, 0, 0, 0);
                    String text = Platform.getText(17);
                    // Text 17 is wrapped to a width of 110 with the font's layout, and the
                    // resulting line widths are passed straight to drawString.
                    short[] widths = GameCanvasBase.font.layoutText(text, 110);
                    textWidths = null;
                    GameCanvasBase.font.setPalette(1);
                    SpriteSheet font = GameCanvasBase.font;
                    Graphics gfx4 = Platform.graphics;
                    int p4 = Platform.screenWidth >> 1;
                    short[] widths1 = widths;
                    String text1 = text;
                    Graphics graphics3 = gfx4;
                    SpriteSheet sprite6 = font;
                    font.drawString(graphics3, text1, widths1, p4, 109, 0, -1, 3, -1);
                    drawText(1, "© 2010 SAMPLE GAMES.", (Platform.screenWidth >> 1) + 8, 211, 17);
                    GameCanvasBase.font.setPalette(1);
                    GameCanvasBase.font.drawModule(Platform.graphics, 69, 45, 210, 0);

                    GameScreens.drawScrollingMenu(0, 0, 1);
                    drawPendingText();
                    handleMenuInput(currentMenu);
                    if (Platform.isKeyDown(5) || Platform.isKeyDown(11) || Platform.isKeyDown(18)) {
                        // "Yes" (6) sets bonusFlag, sets bit 0x10 of menu 0's mask and opens the
                        // online overlay. "No" (7) clears both and moves on to the sound question
                        // 3.
                        switch (actionTable[currentMenu][levelInfo[currentMenu][1]]) {
                            case 6:
                                bonusFlag = true;
                                levelInfo[0][2] |= 0x10;
                                setOnlineState(1);
                                break;
                            case 7:
                                bonusFlag = false;
                                levelInfo[0][2] &= 0xffffffef;
                                setScreen(3, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    GameCanvasBase.pendingAction = 0;
                }
                break;
            default:
                break;
        }

        // The online overlay runs after the screen code on every frame, so its key reads see the
        // same key state the screen just used.
        tickOnline();
        switch (lastCharIndex) {
            case -1:
                // With the overlay off, main-menu sub-page 5 sends the player back to screen 6
                // unless the current mode is 9.
                if (phase2 == 5 && mode != 9) {
                    setScreen(6, 0);
                }
                break;
            case 1:
                if (loadingTask == null) {
                    loadingTask = new PlayerName(GloftOTGR.midlet);
                }
                break;
            // Left keys (3, 10) and right keys (4, 12) move the choice between 0 and 1 without
            // wrapping. Confirm on 0 creates the task if needed and goes to state 3 if it is done,
            // or to state 20 to start a request; key 19 releases the task and closes the overlay.
            case 2:
                if (Platform.isKeyDown(3) || Platform.isKeyDown(10)) {
                    if (confirmTimer > 0) {
                        confirmTimer--;
                    }
                    break;
                }
                if (Platform.isKeyDown(4) || Platform.isKeyDown(12)) {
                    if (confirmTimer < 1) {
                        confirmTimer++;
                    }
                    break;
                }
                if (Platform.isKeyDown(5) || Platform.isKeyDown(11)) {
                    switch (confirmTimer) {
                        case 0:
                            if (loadingTask == null) {
                                loadingTask = new PlayerName(GloftOTGR.midlet);
                            }
                            if (loadingTask.isDone()) {
                                setOnlineState(3);
                                break;
                            }
                            setOnlineState(20);
                            break;
                        case 1:
                            lastCharIndex = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (Platform.isKeyDown(19)) {
                    if (loadingTask != null) {
                        loadingTask.release();
                    }
                    lastCharIndex = -1;
                }
                break;
            case 3:
                // Keys 1 or 8 and 2 or 14 move the selection, clamped to 0..menuCount-1. Choice 0
                // opens online menu 21 and choice 1 opens menu 24, both with 3 as the second
                // argument; choice 2 closes the overlay.
                if (Platform.isKeyDown(1) || Platform.isKeyDown(8)) {
                    if (charIndex > 0) {
                        charIndex--;
                    }
                    break;
                }
                if (Platform.isKeyDown(2) || Platform.isKeyDown(14)) {
                    if (charIndex < menuCount - 1) {
                        charIndex++;
                    }
                    break;
                }
                if (Platform.isKeyDown(5) || Platform.isKeyDown(11)) {
                    switch (charIndex) {
                        case 0:
                            showOnlineMenu(21, 3);
                            break;

                        case 1:
                            showOnlineMenu(24, 3);
                            break;

                        case 2:
                            lastCharIndex = -1;
                            break;

                        default:
                            break;
                    }
                    charIndex = 0;
                }
                break;
            case 4:
                updateOnlineStart();
                break;
            case 20:
                switch (browseState) {
                    // Step 0 starts the request and moves on at once, so waiting only happens in
                    // step 1.
                    case 0:
                        new StringBuffer().append("Xplayer is ").append(loadingTask);
                        loadingTask.begin(null);
                        setSubState(1);
                        break;
                    case 1:
                        // Key 19 cancels. From screen 29 it returns to the sound question;
                        // elsewhere it releases the task and clears its text and hint. The task is
                        // still ticked once more on this frame.
                        if (Platform.isKeyDown(19)) {
                            if (mode == 29) {
                                setOnlineState(-1);
                                setScreen(3, 0);
                            } else {
                                loadingTask.release();
                                loadingTask.setText("");
                                loadingTask.setHint("");
                                setOnlineState(-1);
                            }
                        }
                        loadingTask.tick();
                        // A result other than -1 ends the wait: the task is confirmed and the
                        // result is routed in step 2 on the next frame.
                        if ((inputCombo = loadingTask.getResult()) != -1) {
                            loadingTask.confirm();
                            setSubState(2);
                        }
                        break;
                    case 2:
                        // Result -2 goes to state 40 and 0 to the accept step. Results 2, 3 and 25
                        // clear the task text and go to state 30. Result 5 keeps the text and goes
                        // to 31. Any other result goes to the error state 41.
                        switch (inputCombo) {
                            case -2:
                                setOnlineState(40);
                                break;

                            case 0:
                                setSubState(3);
                                break;

                            case 2:
                            case 3:
                            case 25:
                                loadingTask.setText("");
                                loadingTask.setHint("");
                                setOnlineState(30);
                                keyPressed = -1;
                                break;

                            case 5:
                                fontName = loadingTask.getText();
                                // Longer text is cut to seven characters, so "ABCDEFGHI" becomes
                                // "ABCDEFG".
                                if (fontName.length() > 7) {
                                    fontName = fontName.substring(0, 7);
                                }
                                loadingTask.setText("");
                                setOnlineState(31);
                                keyPressed = 0;
                                break;

                            default:
                                setOnlineState(41);
                                break;
                        }
                        break;
                    case 3:
                        // On accept, screen 29 closes the overlay and opens the sound question;
                        // elsewhere inputTimer is reset and online menu 22 is shown.
                        if (Platform.isKeyDown(5) || Platform.isKeyDown(11)) {
                            if (mode == 29) {
                                setOnlineState(-1);
                                setScreen(3, 0);
                            } else {
                                inputTimer = 0;
                                showOnlineMenu(22, -1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                updateSaveMenu();
                break;
            case 22:
                updateSettingsMenu();
                break;
            case 24:
                updateCategoryBrowse();
                break;
            case 25:
                updateRecordBrowse();
                break;
            case 26:
                updateLevelSelect();
                break;
            case 27:
                updateInfoScreen();
                break;
            case 32:
                // Keys 1 and 2 move the highlight within 0..recordCount-1 without wrapping, and
                // confirm opens overlay state 26.
                if (Platform.isKeyDown(1)) {
                    if (highlightOffset > 0) {
                        highlightOffset--;
                    }
                    break;
                }
                if (Platform.isKeyDown(2)) {
                    if (highlightOffset < recordCount - 1) {
                        highlightOffset++;
                    }
                    break;
                }
                if (Platform.isKeyDown(5) || Platform.isKeyDown(11)) {
                    setOnlineState(26);
                    break;
                }
                if (Platform.isKeyDown(5) || Platform.isKeyDown(11)) {
                    setOnlineState(3);
                    break;
                }
                break;
            case 40:
                handleExitInput();
                break;
            case 41:
                // In the error state, any confirm key closes the overlay; isDone is called on the
                // task only for its effect.
                if (Platform.isKeyDown(5) || Platform.isKeyDown(11) || Platform.isKeyDown(18)) {
                    loadingTask.isDone();
                    lastCharIndex = -1;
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
}
