import static org.junit.Assert.*;

import org.junit.Test;

public class RiderTest {
    /**
     * On the way to Fort Boise a rider asks to ride along and waits on the trail: 5 takes him, each
     * day's food then costs a unit more, and at Fort Boise's stable he gets down and pays. On a new
     * journey the offer is left to wait: when its time runs out, he rides on alone.
     */
    @Test
    public void theRiderIsTakenAlongAndSetDownOrHisOfferLapses() throws Exception {
        GameDriver.toTheRiver();
        toTheOffer();
        GameDriver.press(5); // take him along
        GameDriver.waitFor("the rider taken along", () -> GameCanvasBase.messageTextId == 1381 && GameCanvasBase.screenPhase == 3);
        assertEquals(2, GameCanvasBase.vars[4]);
        int food = GameCanvasBase.stats[1];
        GameDriver.answerUntil(1330); // the last 10 miles are one day at the slow pace
        assertEquals(food - 2 * (GameCanvasBase.stats[9] + 1), GameCanvasBase.stats[1]); // 2 units a day, a unit one more
        GameDriver.press(1);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the town", () -> GameCanvasBase.worldId == 2 && GameCanvasBase.screenPhase == 17);
        GameDriver.holdUntil(4, "the stable", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 1);
        int money = GameCanvasBase.stats[12];
        GameDriver.press(5);
        GameDriver.waitFor("the rider's thanks", () -> GameCanvasBase.messageTextId == 1383 && GameCanvasBase.screenPhase == 3);
        assertEquals(money + 25, GameCanvasBase.stats[12]);
        assertEquals(0, GameCanvasBase.vars[4]);
        GameDriver.pressUntil(5, "the street", () -> GameCanvasBase.screenPhase == 17);

        GameDriver.quitToMainMenu();
        GameDriver.quickStart();
        GameDriver.leaveTheFirstStop();
        GameDriver.passTheTownBy();
        GameDriver.answerUntil(1021);
        toTheOffer();
        GameDriver.waitFor("the offer's lapse", () -> GameCanvasBase.messageTextId == 1382 && GameCanvasBase.screenPhase == 3);
        assertEquals(0, GameCanvasBase.vars[4]);
    }

    /** At the river: fords it, up to the rider's offer, confirmed; he waits on the trail. */
    private static void toTheOffer() throws Exception {
        GameDriver.choose(89);
        GameDriver.waitFor("the ford's outcome", () -> GameCanvasBase.mode == 19);
        GameDriver.press(5);
        GameDriver.answerUntil(1380);
        GameDriver.press(5);
        GameDriver.waitFor("the rider waiting", () -> GameCanvasBase.screenPhase == 1 && GameCanvasBase.vars[4] == 1 && GameCanvasBase.vars[43] > 0);
    }
}
