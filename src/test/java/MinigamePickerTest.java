import static org.junit.Assert.*;

import org.junit.Test;

public class MinigamePickerTest {
    /** Minigames: categories, then levels locked until met on the trail; back steps out level by level. */
    @Test
    public void lockedLevelsDoNotStartAndBackStepsOut() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.toMinigameLevels(61);
        assertEquals(31, GameCanvasBase.menuInfo[48][2]); // five levels shown
        assertEquals(50, GameCanvasBase.actionTable[48][0]); // none unlocked yet
        GameDriver.press(5);
        assertEquals(25, GameCanvasBase.mode);
        GameDriver.press(19);
        GameDriver.waitFor("the categories", () -> GameCanvasBase.currentMenu == 22);
        GameDriver.press(19);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6);
    }
}
