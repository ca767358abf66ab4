import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
    /** A sick traveller taken on dies: hidden from the wagon's scene from then on, and the ending counts 4 of 5 survivors. */
    @Test
    public void theDeadTravellerIsHiddenAndNotASurvivor() throws Exception {
        GameDriver.toJourney();
        GameDriver.cheatOn();
        GameDriver.toTheGraveMarker();
        int member = GameCanvasBase.vars[0];
        assertEquals(6, GameCanvasBase.levelGrid[member - 8][1]);
        GameDriver.press(18);
        GameDriver.press(18); // no words
        GameDriver.answerUntil(1374);
        GameDriver.press(5);
        GameDriver.pressUntil(17, "the jump to the final stop", () -> GameCanvasBase.levelIndex == 34);
        GameDriver.answerUntil(1303);
        assertEquals(1, GameCanvasBase.actors[GameCanvasBase.actorIds[member]].hidden);
        GameDriver.press(5);
        GameDriver.waitFor("the ending's table", () -> GameCanvasBase.mode == 18 && GameDriver.field("resultValues") != null);
        assertEquals("4/5", ((String[]) GameDriver.field("resultValues"))[4]);
    }
}
