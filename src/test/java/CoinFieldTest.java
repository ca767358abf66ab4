import static org.junit.Assert.*;

import org.junit.Test;

public class CoinFieldTest {
    /**
     * The gold field met on the last leg (past the hunt, skipped from its menu) is level 1: the arrows
     * walk the player onto coins, the round ends when all are found, the tally shows and the trail
     * goes on. The journey's end saves the unlock; from Minigames level 1 plays again, back to the menu.
     */
    @Test
    public void theTrailsGoldFieldUnlocksItsLevelWhereWalkingPicksCoins() throws Exception {
        GameDriver.toTheRiver();
        GameDriver.fordTheRiver();
        GameDriver.answerUntil(1311);
        GameDriver.pressUntil(5, "the hunt", () -> GameCanvasBase.mode == 20 && (Integer) GameDriver.field("phase") == 15);
        GameDriver.press(18);
        GameDriver.choose(122); // skip
        GameDriver.choose(97);
        GameDriver.waitFor("the trail's scene", () -> GameCanvasBase.mode == 13);
        GameDriver.pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14);
        GameDriver.press(3); // a pace: travel on
        GameDriver.answerUntil(1350); // "gold glints in a creek"
        GameDriver.press(5);
        walkTheField();
        assertEquals(1, GameCanvasBase.vars[13]); // the target met: level 1 is won
        GameDriver.pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14);
        assertEquals(34, GameCanvasBase.levelIndex);
        GameDriver.endTheJourney();

        GameDriver.toMinigameLevels(62);
        assertEquals(67, GameCanvasBase.actionTable[48][0]); // level 1 unlocked
        assertEquals(50, GameCanvasBase.actionTable[48][1]);
        GameDriver.press(5);
        walkTheField();
        GameDriver.pressUntil(5, "the main menu", () -> GameCanvasBase.mode == 6);
    }

    static void walkTheField() throws Exception {
        GameDriver.waitFor("the field", () -> GameCanvasBase.mode == 24 && GameCanvasBase.foundCoinCells != null);
        for (int i = 0; i < 5; i++) { // a key, the title, two help texts; in play 5 does nothing
            GameDriver.frames(12);
            GameDriver.press(5);
        }
        Actor player = GameCanvasBase.actors[Actor.playerIndex];
        GameDriver.holdUntil(4, "the first coin", () -> GameCanvasBase.coinFlyMs > 0);
        assertEquals(GameCanvasBase.TAG_COIN, GameCanvasBase.foundCoinCells[10 + 8 * 16]); // found 2 cells east of the start
        GameDriver.holdUntil(4, "the east edge", () -> player.positions[0][0] == 255 << 8);
        GameDriver.holdUntil(2, "the south edge", () -> player.positions[0][1] == 255 << 8);
        GameDriver.holdUntil(3, "the last coin", () -> GameCanvasBase.roundStats[12] == 6);
        GameDriver.waitFor("the tally", () -> GameCanvasBase.roundStats[GameCanvasBase.STAT_TIME] > 0);
        assertEquals(2, GameCanvasBase.vars[17]); // above the target of 4
        assertEquals(6 * 25, GameCanvasBase.roundStats[22]);
    }
}
