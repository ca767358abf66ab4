import static org.junit.Assert.*;

import org.junit.Test;

public class TiltTest {
    static int angle() {
        return (Integer) GameDriver.field("angle");
    }

    /** The first raft level: after the lessons, leaning left tips the raft left; left alone it tips on, falls, and the tally leads to the menu. */
    @Test
    public void leaningTiltsTheRaftAndAFallEndsTheRound() throws Exception {
        GameDriver.toMainMenu();
        GameCanvasBase.maxRanges[1] = 1; // as for the hunt: only the trail unlocks levels
        GameDriver.choose(63);
        GameDriver.waitFor("the categories", () -> GameCanvasBase.currentMenu == 22);
        GameDriver.choose(61);
        GameDriver.waitFor("the levels", () -> GameCanvasBase.currentMenu == 48);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the raft", () -> (Integer) GameDriver.field("phase") == 32);
        GameDriver.holdUntil(3, "a lean to the left", () -> angle() < -10 << 8);
        GameDriver.waitFor("the fall", () -> (Integer) GameDriver.field("phase") == 33);
        assertTrue(angle() >> 8 <= -90); // the fall, on the side it was leant to
        assertTrue((Long) GameDriver.field("timeLeftMs") > 0);
        assertEquals(0, GameCanvasBase.vars[17]); // fewer catches than the target
        GameDriver.pressUntil(5, "the main menu", () -> GameCanvasBase.mode == 6);
    }
}
