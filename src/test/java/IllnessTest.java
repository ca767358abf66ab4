import static org.junit.Assert.*;

import org.junit.Test;

public class IllnessTest {
    /** On the way to the town a traveller falls ill: the message names them and the illness; a day of rest makes them well. */
    @Test
    public void theMessageNamesTheTravellerAndTheIllness() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.answerUntil(1370);
        int row = GameCanvasBase.vars[0] - 8;
        String illness = Platform.getText(244 + GameCanvasBase.levelGrid[row][1]);
        assertTrue(illness.length() > 0);
        assertEquals(GameCanvasBase.names[row] + " has " + illness + ". Rest here for a day?", GameCanvasBase.messageText);
        GameDriver.choose(6); // "Yes"
        GameDriver.waitFor("the recovery", () -> GameCanvasBase.messageTextId == 1372 && GameCanvasBase.screenPhase == 3);
        assertEquals(0, GameCanvasBase.levelGrid[row][1]);
    }
}
