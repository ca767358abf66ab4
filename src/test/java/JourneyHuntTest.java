import static org.junit.Assert.*;

import org.junit.Test;

public class JourneyHuntTest {
    /** The last leg's hunting event plays the first hunt level; the meat feeds the party and the trail goes on. */
    @Test
    public void theStoryHuntFeedsThePartyAndReturnsToTheTrail() throws Exception {
        GameDriver.toTheRiver();
        GameDriver.fordTheRiver();
        GameDriver.answerUntil(1311);
        GameDriver.press(5);
        GameDriver.waitFor("the hunt", () -> GameCanvasBase.mode == 20);
        GameDriver.pressUntil(5, "the hunt's play", () -> (Integer) GameDriver.field("phase") == 15);
        GameDriver.huntUntilTheRoundEnds();
        int food = GameCanvasBase.stats[1];
        GameDriver.pressUntil(5, "the trail again", () -> GameCanvasBase.mode == 14);
        assertTrue("the meat is food", GameCanvasBase.stats[1] > food);
        assertEquals(1, GameCanvasBase.vars[11]); // the next hunt level is reached
        assertEquals(34, GameCanvasBase.levelIndex);
    }
}
