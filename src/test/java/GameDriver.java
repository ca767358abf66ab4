/*
 * Test helper: starts the real MIDlet GloftOTGR the way the host does (MicroEmulator's headless
 * launcher, in this JVM), presses game keys on its canvas and waits on the game's own state.
 */
import java.util.function.BooleanSupplier;

final class GameDriver {
    /** Raw key codes of MicroEmulator's default device for game keys 0..19. */
    private static final int[] CODES = { 0, -1, -2, -3, -4, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6, -7 };

    private GameDriver() {
    }

    /** Starts the game once per JVM with the project's JAD. */
    static void start() throws Exception {
        EmulatorHarness.start("GloftOTGR", "GloftOTGR.jad");
    }

    /** Starts the game and answers the first-run questions (no online, sound off) up to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("the online question", () -> GameCanvasBase.mode == 29);
        press(5);
        toMainMenuFromSound();
    }

    /** "Yes" to the online question and a new player registered as ADG (code 2222222222), up to the main menu. */
    static void toMainMenuOnline() throws Exception {
        start();
        waitFor("the online question", () -> GameCanvasBase.mode == 29);
        press(1);
        press(5);
        waitFor("the name entry", () -> GameCanvasBase.overlayState == 30);
        for (int key = 8; key <= 10; key++) {
            press(key); // keypad 2, 3, 4: A, D, G (G is still pending at the submit)
        }
        press(18);
        for (int i = 0; i < 10; i++) {
            press(8);
        }
        press(18);
        answerYes();
        waitFor("the login", () -> GameCanvasBase.overlayState == 20 && GameCanvasBase.requestStep == 3);
        press(5);
        toMainMenuFromSound();
    }

    /** Main menu "Online", connect, send the saved score, up to the online menu. */
    static void toOnlineMenu() throws Exception {
        choose(37);
        answerYes();
        waitFor("the login", () -> GameCanvasBase.overlayState == 20 && GameCanvasBase.requestStep == 3);
        press(5);
        answerYes();
        waitFor("the submission", () -> GameCanvasBase.overlayState == 21 && GameCanvasBase.requestStep == 3);
        press(5);
        waitFor("the online menu", () -> GameCanvasBase.overlayState == 3);
    }

    /** "Yes" to the online overlay's question ("No" is preselected). */
    static void answerYes() throws Exception {
        waitFor("the online question", () -> GameCanvasBase.overlayState == 4);
        frames(2); // the question opens its menu on the frame after it starts
        press(1);
        press(5);
    }

    private static void toMainMenuFromSound() throws Exception {
        waitFor("the sound question", () -> GameCanvasBase.mode == 3);
        press(5);
        waitFor("the title", () -> GameCanvasBase.mode == 5);
        press(8);
        waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);
    }

    /** Quick start on the first difficulty, up to the journey screen. */
    static void toJourney() throws Exception {
        toMainMenu();
        quickStart();
    }

    /** From the main menu: Quick start ("Yes" to losing a saved journey) on the first difficulty, up to the journey screen. */
    static void quickStart() throws Exception {
        choose(34);
        waitFor("the difficulty page", () -> GameCanvasBase.screenPhase == 1 || GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 2);
        if (GameCanvasBase.screenPhase == 1) {
            frames(2); // the question opens its menu on its first frame
            press(1);
            press(5); // "Yes" ("No" is preselected)
            waitFor("the difficulty page", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 2);
        }
        press(5);
        waitFor("the journey loading", () -> GameCanvasBase.mode == 12);
        pressUntil(5, "the journey", () -> GameCanvasBase.mode == 14);
        frames(5);
    }

    /** From the journey: the game menu's quit, confirmed, up to the main menu. */
    static void quitToMainMenu() throws Exception {
        press(18);
        waitFor("the game menu", () -> GameCanvasBase.screenPhase == 12 && GameCanvasBase.currentMenu == 30);
        choose(119);
        waitFor("the quit question", () -> GameCanvasBase.screenPhase == 13);
        press(1);
        press(5);
        waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);
    }

    /** From the journey's start: a pace, then "Yes" to leaving, up to the trail of the next stop. */
    static void leaveTheFirstStop() throws Exception {
        press(3);
        waitFor("the departure question", () -> GameCanvasBase.messageTextId == 1300 && GameCanvasBase.screenPhase == 3);
        press(1);
        press(5);
        waitFor("the next stop's scene", () -> GameCanvasBase.mode == 13);
        pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14);
    }

    /** From Quick start: leaves the first stop, passes the town by, up to the river's question. */
    static void toTheRiver() throws Exception {
        toJourney();
        leaveTheFirstStop();
        passTheTownBy();
        answerUntil(1021);
    }

    /** Story messages up to the next town's question, "No": the trail goes on. */
    static void passTheTownBy() throws Exception {
        answerUntil(1330);
        press(2);
        press(5);
    }

    /** At the river's question: fords it and confirms the outcome, passes Fort Boise by, up to the trail of the last leg. */
    static void fordTheRiver() throws Exception {
        choose(89);
        waitFor("the ford's outcome", () -> GameCanvasBase.mode == 19);
        press(5);
        passTheTownBy();
        waitFor("the last leg", () -> GameCanvasBase.mode == 13);
        pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14);
    }

    /** On the trail: the cheat's # jumps to the last stop, whose arrival saves; the ending, up to the main menu. */
    static void endTheJourney() throws Exception {
        cheatOn();
        press(17);
        press(3); // a pace moves on
        waitFor("the final message", () -> GameCanvasBase.messageTextId == 1303 && GameCanvasBase.screenPhase == 3);
        press(5);
        waitFor("the ending", () -> GameCanvasBase.mode == 18);
        pressUntil(5, "the end of the credits", () -> GameCanvasBase.mode != 18);
        waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);
    }

    /** The game's own cheat keys, 1 2 3 3 2: from then on '#' jumps to the final stop. */
    static void cheatOn() throws Exception {
        for (int key : new int[] { 7, 8, 9, 9, 8 }) {
            press(key);
        }
    }

    /** From the journey's start: "No" to resting the traveller who falls ill on the way to the town, up to their grave marker's keypad entry (message 978). */
    static void toTheGraveMarker() throws Exception {
        leaveTheFirstStop();
        answerUntil(1370);
        choose(7); // "No": travel on
        answerUntil(978);
        waitFor("the keypad entry", () -> GameCanvasBase.phaseStep == 2);
    }

    /** Story messages up to the next town's question, "Yes", up to the town's street. */
    static void enterTheTown() throws Exception {
        answerUntil(1330);
        press(1);
        press(5);
        pressUntil(5, "the town", () -> GameCanvasBase.mode == 14 && GameCanvasBase.worldId == 2 && GameCanvasBase.screenPhase == 17);
    }

    /** From the main menu: Minigames, then the category of the given action, up to its levels. */
    static void toMinigameLevels(int category) throws Exception {
        choose(63);
        waitFor("the categories", () -> GameCanvasBase.mode == 25 && GameCanvasBase.currentMenu == 22);
        choose(category);
        waitFor("the levels", () -> GameCanvasBase.currentMenu == 48);
    }

    /** Confirms every story message and event until the message with the given text shows. */
    static void answerUntil(int text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvasBase.messageTextId == text && GameCanvasBase.screenPhase == 3 && GameCanvasBase.mode == 14)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for text " + text + " (mode " + GameCanvasBase.mode + ")");
            }
            if (GameCanvasBase.screenPhase == 3 || GameCanvasBase.mode != 14) {
                press(5);
            }
            frames(5);
        }
    }

    /** Holds a game key down until the condition holds. */
    static void holdUntil(int gameKey, String what, BooleanSupplier condition) throws Exception {
        Platform canvas = (Platform) GloftOTGR.canvas;
        canvas.keyPressed(CODES[gameKey]);
        try {
            waitFor(what, condition);
        } finally {
            canvas.keyReleased(CODES[gameKey]);
            frames(2);
        }
    }

    /** Moves the highlight of the open menu down to the item with the given action and confirms it. */
    static void choose(int action) throws Exception {
        for (int i = 0; i < 20 && GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]] != action; i++) {
            press(2);
        }
        press(5);
    }

    /** Presses and releases a game key, then lets two frames run so the game has seen it. */
    static void press(int gameKey) throws Exception {
        Platform canvas = (Platform) GloftOTGR.canvas;
        canvas.keyPressed(CODES[gameKey]);
        canvas.keyReleased(CODES[gameKey]);
        frames(2);
    }

    /** Presses the key every few frames until the condition holds (a screen that waits for a key). */
    static void pressUntil(int gameKey, String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + GameCanvasBase.mode + ")");
            }
            press(gameKey);
            frames(3);
        }
    }

    /** In a hunt: presses 5 on messages and game under the sights, else steers to the game (a downed one first), until the round ends. */
    static void huntUntilTheRoundEnds() throws Exception {
        int[] sights = (int[]) field("cursorPos");
        long end = System.currentTimeMillis() + 60000;
        while ((Integer) field("phase") != 17) { // a message or game under the sights: 5; else steer to the game (a downed one first)
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hunt did not end");
            }
            int[][] states = (int[][]) field("animalStates");
            int[][] rects = (int[][]) field("animalRects");
            int aim = (Integer) field("aimState");
            int target = -1;
            for (int k = 0; k < 5; k++) {
                int[] r = rects[k];
                if (states[k][1] >= 2 && states[k][1] <= 6 && r[0] > 0 && r[0] < 176 && r[1] > 0 && r[1] < 200 && (target < 0 || states[k][1] == 6)) {
                    target = k;
                }
            }
            int dx = target < 0 ? 0 : rects[target][0] + rects[target][2] / 2 - sights[0] - sights[2] / 2;
            int dy = target < 0 ? 0 : rects[target][1] + rects[target][3] / 2 - sights[1] - sights[3] / 2;
            if ((Integer) field("phase") == 16 || aim == 2 || aim == 4) {
                press(5);
            } else if (target >= 0) {
                press(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 3 : 4) : (dy < 0 ? 1 : 2));
            } else {
                frames(5);
            }
    }
    }

    /** Reads a game field that has no package access (private, or held by the canvas). */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvasBase.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GloftOTGR.canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The canvas's picture (ARGB, row-major) just after a frame, while the game waits for the next. */
    static int[] screen() throws Exception {
        frames(1);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Platform.screenWidth, Platform.screenHeight);
        ((Platform) GloftOTGR.canvas).paint(image.getGraphics());
        int[] argb = new int[Platform.screenWidth * Platform.screenHeight];
        image.getRGB(argb, 0, Platform.screenWidth, 0, 0, Platform.screenWidth, Platform.screenHeight);
        return argb;
    }

    /** Waits for n more frames of the game loop. */
    static void frames(int n) throws Exception {
        int end = Platform.frameCount + n;
        waitFor("frame " + end, () -> Platform.frameCount >= end);
    }

    /** Waits up to 20 s for the condition, failing the test with its description. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + GameCanvasBase.mode + ")");
            }
            Thread.sleep(10);
        }
    }
}
