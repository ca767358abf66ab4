import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    /** The highlight moves over the shown items only, and Exit asks first, then ends the MIDlet. */
    @Test
    public void highlightSkipsHiddenItemsAndExitEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(0, GameCanvasBase.currentMenu);
        assertEquals(34, GameCanvasBase.actionTable[0][GameCanvasBase.menuInfo[0][1]]);
        GameDriver.press(1); // up from the first shown item wraps past the hidden Continue
        assertEquals(44, GameCanvasBase.actionTable[0][GameCanvasBase.menuInfo[0][1]]);
        for (int i = 0; i < 4; i++) {
            GameDriver.press(2); // Quick start, New journey, More games, then Online stays hidden
        }
        assertEquals(63, GameCanvasBase.actionTable[0][GameCanvasBase.menuInfo[0][1]]);

        GameDriver.choose(44);
        GameDriver.waitFor("the exit question", () -> GameCanvasBase.screenPhase == 1 && GameCanvasBase.currentMenu == 50);
        GameDriver.press(5); // "No" is preselected
        GameDriver.waitFor("the main menu again", () -> GameCanvasBase.screenPhase == 0);
        assertEquals(6, GameCanvasBase.mode);

        GameDriver.choose(44);
        GameDriver.waitFor("the exit question", () -> GameCanvasBase.screenPhase == 1 && GameCanvasBase.currentMenu == 50);
        GameDriver.press(1);
        GameDriver.press(5);
        GameDriver.waitFor("the end of the MIDlet", () -> Platform.exitState == -1);
    }
}
