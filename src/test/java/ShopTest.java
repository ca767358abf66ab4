import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    /** In town the party walks to the store: food is bought, an item the rest of the purse does not cover is refused, and leaving returns to town. */
    @Test
    public void buyingLowersMoneyAndShortMoneyIsRefused() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.enterTheTown();
        GameCanvasBase.stats[12] = 90; // a purse for one item: food, then medicine is refused
        GameCanvasBase.levelGrid[6][0] = GameCanvasBase.stats[3] - 50; // medicine is for sale only below full health
        GameDriver.holdUntil(4, "the store", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 7);
        GameDriver.press(5);
        GameDriver.waitFor("the store", () -> GameCanvasBase.mode == 10 && GameCanvasBase.screenPhase == 1);
        assertEquals(2, GameCanvasBase.messageTextId - 238); // food is offered first (text 236 + 2 * 2)
        int money = GameCanvasBase.stats[12];
        int food = GameCanvasBase.stats[1];
        GameDriver.press(5);
        GameDriver.waitFor("the purchase", () -> GameCanvasBase.screenPhase == 1 && GameCanvasBase.stats[12] == money - 50);
        assertEquals(Math.min(GameCanvasBase.stats[2], food + 50), GameCanvasBase.stats[1]);

        GameDriver.press(4); // medicine, 50
        GameDriver.press(5);
        GameDriver.waitFor("the refusal", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.messageTextId == 153);
        assertEquals(money - 50, GameCanvasBase.stats[12]);
        GameDriver.press(5);
        GameDriver.waitFor("the store", () -> GameCanvasBase.screenPhase == 1);
        GameDriver.press(19);
        GameDriver.waitFor("the town loading", () -> GameCanvasBase.mode == 13);
        GameDriver.pressUntil(5, "the town", () -> GameCanvasBase.mode == 14 && GameCanvasBase.worldId == 2);
    }
}
