/*
 * Reaches the river and fords it. Confirming the outcome adds roundStats[12] to the money and
 * roundStats[13] to the health in levelGrid[6][0], floored at 0, and then moves to the next stop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundRewardTest {
    /** At a river, fording opens the round's outcome; confirming applies it and moves to the next stop. */
    @Test
    public void fordingAppliesTheOutcomeAndMovesOn() throws Exception {
        GameDriver.toTheRiver();
        assertEquals(3, GameCanvasBase.levelIndex);
        assertEquals(9, GameCanvasBase.currentMenu);
        assertEquals("the town's save note is not shown again", 0, GameCanvasBase.returnFlag);
        GameDriver.choose(89);
        GameDriver.waitFor("the ford's outcome", () -> GameCanvasBase.mode == 19 && (GameCanvasBase.messageTextId == 1015 || GameCanvasBase.messageTextId == 1016));
        // The expected values are taken while the outcome is shown, before key 5 applies it; for
        // example, health 3 with a change of -5 must end at 0.
        int money = GameCanvasBase.stats[12] + GameCanvasBase.roundStats[12];
        int health = Math.max(0, GameCanvasBase.levelGrid[6][0] + GameCanvasBase.roundStats[13]);
        GameDriver.press(5);
        GameDriver.waitFor("the next stop", () -> GameCanvasBase.mode == 13);
        assertEquals(money, GameCanvasBase.stats[12]);
        assertEquals(health, GameCanvasBase.levelGrid[6][0]);
        assertEquals(4, GameCanvasBase.levelIndex); // Fort Boise
    }
}
