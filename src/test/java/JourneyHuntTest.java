import static org.junit.Assert.*;

import org.junit.Test;

public class JourneyHuntTest {
    /** The last leg's hunting event plays the first hunt level; the meat feeds the party and the trail goes on. */
    @Test
    public void theStoryHuntFeedsThePartyAndReturnsToTheTrail() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.answerUntil(1330);
        GameDriver.press(2);
        GameDriver.press(5); // pass the town by
        GameDriver.answerUntil(1021);
        GameDriver.choose(89); // ford the river
        GameDriver.waitFor("the ford's outcome", () -> GameCanvasBase.mode == 19);
        GameDriver.press(5);
        GameDriver.waitFor("the last leg", () -> GameCanvasBase.mode == 13);
        GameDriver.pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14);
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
