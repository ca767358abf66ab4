/*
 * Opens the options from the main menu and flips the sound and vibration entries. It checks the
 * GameCanvasBase flags, the channel Point reports and, after leaving, byte 1179 of the OT record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    /** Sound and vibration toggle in place; leaving the options saves the vibration setting. */
    @Test
    public void togglesAndSavesOnLeaving() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(38);
        GameDriver.waitFor("the options", () -> GameCanvasBase.screenPhase == 4 && GameCanvasBase.currentMenu == 1);
        assertFalse(GameCanvasBase.soundEnabled);
        GameDriver.choose(18);
        assertTrue(GameCanvasBase.soundEnabled);
        assertEquals("the title music starts", 0, Point.currentSound(0));
        GameDriver.press(5);
        assertFalse(GameCanvasBase.soundEnabled);
        assertEquals("the music stops", -1, Point.currentSound(0));
        GameDriver.press(5);
        // The starting vibration value is read rather than assumed, so the test holds whichever
        // setting an earlier run saved.
        boolean vibration = GameCanvasBase.vibrationEnabled;
        GameDriver.choose(19);
        assertEquals(!vibration, GameCanvasBase.vibrationEnabled);
        GameDriver.press(19);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.screenPhase == 0);
        // The byte holds the new setting: 1 when vibration ended up on, 0 when it ended up off.
        assertEquals(vibration ? 0 : 1, Platform.loadRecord("OT")[1179]);
    }
}
