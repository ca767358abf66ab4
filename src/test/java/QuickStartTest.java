import static org.junit.Assert.*;

import org.junit.Test;

public class QuickStartTest {
    /** Quick start: difficulty, a random party, package and month, then the journey screen. */
    @Test
    public void reachesTheJourneyWithAFullParty() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(34);
        GameDriver.waitFor("the difficulty page", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 2);
        GameDriver.press(2);
        GameDriver.press(5); // Trail boss is locked until a journey was finished
        assertEquals(6, GameCanvasBase.mode);
        GameDriver.press(1);
        GameDriver.press(1);
        GameDriver.press(5); // Greenhorn
        GameDriver.waitFor("the journey loading", () -> GameCanvasBase.mode == 12);
        assertEquals(0, GameCanvasBase.vars[16]);
        GameDriver.pressUntil(5, "the journey", () -> GameCanvasBase.mode == 14);
        for (int i = 0; i < 5; i++) {
            assertNotNull(GameCanvasBase.names[i]);
            for (int j = 0; j < i; j++) {
                assertNotEquals(GameCanvasBase.names[j], GameCanvasBase.names[i]);
            }
        }
        // a start purse of 450, 350 or 300 less an outfit of 280 or 300
        int money = GameCanvasBase.stats[12];
        assertTrue("money after the outfit: " + money, java.util.Arrays.asList(170, 150, 70, 50, 20, 0).contains(money));
        assertTrue(GameCanvasBase.stats[10] > 0); // the start date
    }
}
