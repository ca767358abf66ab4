/*
 * Drives the game from the main menu into four information screens in turn, checking
 * GameCanvasBase's mode and infoPage after each key. Each screen is entered with choose and left
 * with a key, and the next section starts only after the wait sees mode 6 and menu 0 again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InfoScreensTest {
    /** How to play, About, High scores and the promotion screen open from the menu and go back. */
    @Test
    public void pagesTurnAndBackReturnsToTheMenu() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(39);
        GameDriver.waitFor("how to play", () -> GameCanvasBase.mode == 7);
        GameDriver.press(4);
        assertEquals(1, GameCanvasBase.infoPage);
        GameDriver.press(3);
        GameDriver.press(3);
        // Key 4 moved to page 1, so two presses of key 3 go 1 to 0 and then wrap to 6.
        assertEquals(6, GameCanvasBase.infoPage); // seven pages, wrapping
        GameDriver.press(19);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);

        GameDriver.choose(42);
        GameDriver.waitFor("the info pages", () -> GameCanvasBase.mode == 8);
        GameDriver.press(3);
        // From page 0, a single key 3 wraps straight to the last page.
        assertEquals(21, GameCanvasBase.infoPage); // 22 pages, wrapping
        GameDriver.press(19);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);

        GameDriver.choose(41);
        GameDriver.waitFor("the high scores", () -> GameCanvasBase.mode == 11);
        GameDriver.press(19);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);

        GameDriver.choose(36);
        GameDriver.waitFor("the promotion screen", () -> GameCanvasBase.mode == 26);
        // This screen is left with key 5 instead of 19, and the wait checks only the mode.
        GameDriver.press(5);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6);
    }
}
