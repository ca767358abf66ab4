import static org.junit.Assert.*;

import org.junit.Test;

public class CoinFieldTest {
    /**
     * The coin minigame from the picker, level 1 (unlocked here by setting its count, as meeting it
     * on the trail would): the arrows walk the player onto coins, the round ends when all are found,
     * the tally shows, and a confirm goes back to the main menu.
     */
    @Test
    public void walkingPicksCoinsAndTheRoundEndsInTheTally() throws Exception {
        GameDriver.toMainMenu();
        GameCanvasBase.maxRanges[2] = 1;
        GameDriver.choose(63);
        GameDriver.waitFor("the categories", () -> GameCanvasBase.currentMenu == 22);
        GameDriver.choose(62);
        GameDriver.waitFor("the levels", () -> GameCanvasBase.currentMenu == 48);
        GameDriver.press(5);
        GameDriver.waitFor("the field", () -> GameCanvasBase.mode == 24 && GameCanvasBase.tileCells != null);
        for (int i = 0; i < 5; i++) { // a key, the title, two help texts; in play 5 does nothing
            GameDriver.frames(12);
            GameDriver.press(5);
        }
        Actor player = GameCanvasBase.actors[Actor.playerIndex];
        GameDriver.holdUntil(4, "the first coin", () -> GameCanvasBase.coverCount > 0);
        assertEquals(GameCanvasBase.TAG_COIN, GameCanvasBase.tileCells[10 + 8 * 16]); // found 2 cells east of the start
        GameDriver.holdUntil(4, "the east edge", () -> player.positions[0][0] == 255 << 8);
        GameDriver.holdUntil(2, "the south edge", () -> player.positions[0][1] == 255 << 8);
        GameDriver.holdUntil(3, "the last coin", () -> GameCanvasBase.stats2[12] == 6);
        GameDriver.waitFor("the tally", () -> GameCanvasBase.stats2[GameCanvasBase.STAT_TIME] > 0);
        assertEquals(2, GameCanvasBase.vars[17]); // above the target of 4
        assertEquals(6 * 25, GameCanvasBase.stats2[22]);
        GameDriver.pressUntil(5, "the main menu", () -> GameCanvasBase.mode == 6);
    }
}
