import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueAtStopTest {
    /** Arriving at the town saves the journey; Continue after quitting loads the town's scene. */
    @Test
    public void continueReturnsToTheSavedStop() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.answerUntil(1330);
        String leader = GameCanvasBase.names[0];
        GameDriver.press(1);
        GameDriver.press(5); // "Yes": into the town
        GameDriver.pressUntil(5, "the town", () -> GameCanvasBase.mode == 14 && GameCanvasBase.screenPhase == 17);
        GameDriver.quitToMainMenu();
        GameCanvasBase.names[0] = "LOST"; // what a restart forgets
        GameDriver.choose(54);
        GameDriver.waitFor("the stop's scene", () -> GameCanvasBase.mode == 13);
        assertEquals(2, GameCanvasBase.levelIndex);
        assertEquals(leader, GameCanvasBase.names[0]);
        GameDriver.pressUntil(5, "the town", () -> GameCanvasBase.mode == 14 && GameCanvasBase.worldId == 2);
    }
}
