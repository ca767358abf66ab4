import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
    /**
     * The game's own cheat keys jump to the final stop; the ending rates the journey, puts the
     * score in the high-score table and unlocks the hardest difficulty; that unlock and a raft level
     * won on the way stay through the next journey's loads.
     */
    @Test
    public void endingRecordsTheScoreAndUnlocksTheHardDifficulty() throws Exception {
        GameDriver.toJourney();
        GameCanvasBase.vars[12] = 1; // as if the raft's first level was won at the river
        GameDriver.endTheJourney();
        assertTrue(GameCanvasBase.highScores[0] > 0);
        assertEquals(GameCanvasBase.highScores[0], GameCanvasBase.lastRating);
        assertEquals(GameCanvasBase.names[0], GameCanvasBase.highScoreNames[0]);

        GameDriver.choose(41);
        GameDriver.waitFor("the high scores", () -> GameCanvasBase.mode == 11);
        GameDriver.press(19);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6 && GameCanvasBase.currentMenu == 0);
        GameDriver.choose(34);
        GameDriver.waitFor("the difficulty page", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 2);
        GameDriver.press(2);
        GameDriver.press(5); // Trail boss, unlocked now
        GameDriver.waitFor("the journey loading", () -> GameCanvasBase.mode == 12);
        assertEquals(2, GameCanvasBase.vars[16]);
        GameDriver.pressUntil(5, "the journey", () -> GameCanvasBase.mode == 14);
        GameDriver.leaveTheFirstStop();
        assertEquals(2, GameCanvasBase.trailBossUnlock);
        assertEquals(1, GameCanvasBase.unlockedCounts[1]);
    }
}
