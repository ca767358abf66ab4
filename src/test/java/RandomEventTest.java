import static org.junit.Assert.*;

import org.junit.Test;

public class RandomEventTest {
    /** A story event on the trail opens the random event, its outcome drawn the same on every frame; confirming applies its money and health. */
    @Test
    public void eventAppliesItsGainOrLoss() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.answerUntil(1310); // the broken wheel
        GameDriver.press(5);
        GameDriver.waitFor("the random event", () -> GameCanvasBase.mode == 22 && (GameCanvasBase.messageTextId == 1015 || GameCanvasBase.messageTextId == 1016));
        int[] first = textBand();
        GameDriver.frames(20);
        assertArrayEquals("the outcome's line, drawn again over itself", first, textBand());
        int money = GameCanvasBase.stats[12];
        int health = GameCanvasBase.levelGrid[6][0];
        int gain = GameCanvasBase.roundStats[12];
        int change = GameCanvasBase.roundStats[13];
        assertEquals(change < 0 ? 1016 : 1015, GameCanvasBase.messageTextId);
        GameDriver.press(5);
        GameDriver.waitFor("the trail", () -> GameCanvasBase.mode == 13);
        assertEquals(money + gain, GameCanvasBase.stats[12]);
        assertEquals(Math.max(0, health + change), GameCanvasBase.levelGrid[6][0]);
    }

    /** The rows of the outcome's text, centred at y 110. */
    private static int[] textBand() throws Exception {
        return java.util.Arrays.copyOfRange(GameDriver.screen(), 96 * 176, 125 * 176);
    }
}
