import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    /** In town the party walks to the store: food is bought, a dearer item is refused, and leaving returns to town. */
    @Test
    public void buyingLowersMoneyAndShortMoneyIsRefused() throws Exception {
        GameDriver.toJourney();
        GameCanvasBase.stats[12] = 170; // the best purse quick start gives (a random one may be empty)
        GameDriver.leaveTheFirstStop();
        GameDriver.enterTheTown();
        GameDriver.holdUntil(4, "the store", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 7);
        GameDriver.press(5);
        GameDriver.waitFor("the store", () -> GameCanvasBase.mode == 10 && GameCanvasBase.phase2 == 1);
        assertEquals(2, GameCanvasBase.actionCode - 238); // food is offered first (text 236 + 2 * 2)
        int money = GameCanvasBase.stats[12];
        int food = GameCanvasBase.stats[1];
        GameDriver.press(5);
        GameDriver.waitFor("the purchase", () -> GameCanvasBase.phase2 == 1 && GameCanvasBase.stats[12] == money - 50);
        assertEquals(Math.min(GameCanvasBase.stats[2], food + 50), GameCanvasBase.stats[1]);

        GameDriver.press(4); // the tent, 199
        GameDriver.press(5);
        GameDriver.waitFor("the refusal", () -> GameCanvasBase.phase2 == 2 && GameCanvasBase.actionCode == 153);
        assertEquals(money - 50, GameCanvasBase.stats[12]);
        GameDriver.press(5);
        GameDriver.waitFor("the store", () -> GameCanvasBase.phase2 == 1);
        GameDriver.press(19);
        GameDriver.waitFor("the town loading", () -> GameCanvasBase.mode == 13);
        GameDriver.pressUntil(5, "the town", () -> GameCanvasBase.mode == 14 && GameCanvasBase.worldId == 2);
    }
}
