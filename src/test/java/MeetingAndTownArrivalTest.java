import static org.junit.Assert.*;

import org.junit.Test;

public class MeetingAndTownArrivalTest {
    /**
     * On the first leg the party meets a family by the trail, who follow and catch up a day later;
     * the broken wheel further on still comes. Entering Fort Hall (stage 2) shows its greeting
     * before the street.
     */
    @Test
    public void theFamilyMetOnTheFirstLegCatchesUpAndFortHallGreetsTheParty() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.answerUntil(1385);
        assertEquals(4, GameCanvasBase.entryTable[1][0] - GameCanvasBase.stats[5]); // at mile 4 of the first leg
        assertEquals(3, ((int[][]) GameDriver.field("effects"))[0][6]); // the family follows
        GameDriver.answerUntil(1386);
        assertEquals(1, GameCanvasBase.levelIndex);
        GameDriver.answerUntil(1310);

        GameDriver.answerUntil(1330);
        GameDriver.press(1);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the town", () -> GameCanvasBase.mode == 14 && GameCanvasBase.worldId == 2);
        GameDriver.waitFor("Fort Hall's greeting", () -> GameCanvasBase.messageTextId == 1384 && GameCanvasBase.screenPhase == 3);
        GameDriver.press(5);
        GameDriver.waitFor("the street", () -> GameCanvasBase.screenPhase == 17);
    }
}
