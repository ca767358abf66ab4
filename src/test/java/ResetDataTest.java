/*
 * Starts a journey and quits to the menu so Continue is offered, then confirms Options > Reset all
 * data. Afterwards it checks the options menu flags and the OT record loaded through Platform:
 * byte 43 and two byte ranges.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResetDataTest {
    /** A started journey is saved; Options > Reset all data, confirmed, wipes the OT record. */
    @Test
    public void resetWipesTheSavedJourney() throws Exception {
        GameDriver.toJourney();

        GameDriver.quitToMainMenu();
        assertEquals(54, GameCanvasBase.actionTable[0][GameCanvasBase.menuInfo[0][1]]); // Continue

        GameDriver.choose(38);
        GameDriver.waitFor("the options", () -> GameCanvasBase.screenPhase == 4 && GameCanvasBase.currentMenu == 1);
        GameDriver.choose(51);
        GameDriver.waitFor("the reset question", () -> GameCanvasBase.screenPhase == 1 && GameCanvasBase.currentMenu == 50);
        // The question preselects No, so key 1 moves to Yes before key 5 confirms.
        GameDriver.press(1);
        GameDriver.press(5);
        GameDriver.waitFor("the options again", () -> GameCanvasBase.screenPhase == 4);
        assertEquals("Reset is shown only with a saved journey", 0, GameCanvasBase.menuInfo[1][2] & 1);
        byte[] record = Platform.loadRecord("OT");
        assertEquals(-1, record[43]); // no route entry
        // Both range ends are exclusive: bytes 1113 to 1177 here, and 1182 to 1189 below.
        for (int i = 1113; i < 1178; i++) {
            assertEquals("high scores are wiped", 0, record[i]);
        }
        for (int i = 1182; i < 1190; i++) {
            assertEquals("counters are wiped", 0, record[i]);
        }
    }
}
