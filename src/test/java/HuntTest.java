import static org.junit.Assert.*;

import org.junit.Test;

public class HuntTest {
    /** The first hunt level: the sights follow the keys, shots bring game down, fetching the target ends the round, the tally leads to the menu. */
    @Test
    public void huntToTheTargetThenTally() throws Exception {
        GameDriver.toMainMenu();
        GameCanvasBase.unlockedCounts[0] = 1; // a hunt on the trail unlocks it, at the route's end
        GameDriver.toMinigameLevels(59);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the hunt", () -> (Integer) GameDriver.field("phase") == 15);
        int[] sights = (int[]) GameDriver.field("cursorPos");
        int x = sights[0];
        GameDriver.press(3);
        assertEquals(x - 12, sights[0]);
        GameDriver.huntUntilTheRoundEnds();
        assertTrue((Integer) GameDriver.field("currentScore") >= 3);
        assertTrue(GameCanvasBase.roundStats[6] >= 3 && GameCanvasBase.roundStats[0] >= GameCanvasBase.roundStats[6]);
        assertEquals(2, GameCanvasBase.vars[17]); // the target met
        GameDriver.pressUntil(5, "the tally's end", () -> (Integer) GameDriver.field("tallyIndex") == 8);
        assertEquals(GameCanvasBase.roundStats[6], ((int[]) GameDriver.field("tallyShown"))[6]);
        GameDriver.pressUntil(5, "the main menu", () -> GameCanvasBase.mode == 6);
    }
}
