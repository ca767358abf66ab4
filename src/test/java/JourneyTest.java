import static org.junit.Assert.*;

import org.junit.Test;

public class JourneyTest {
    /** Setting a pace starts the day; the story's yes/no picks its branch; Yes moves to the next stop. */
    @Test
    public void departureQuestionBranchesAndTravelMovesOn() throws Exception {
        GameDriver.toJourney();
        int day = GameCanvasBase.stats[10];
        int food = GameCanvasBase.stats[1];
        GameDriver.press(3); // a pace on the icon bar starts the day
        GameDriver.waitFor("the departure question", () -> GameCanvasBase.messageTextId == 1300 && GameCanvasBase.screenPhase == 3);
        GameDriver.press(5); // "No" is preselected: the party stays
        GameDriver.frames(20);
        assertEquals(14, GameCanvasBase.mode);
        assertEquals(0, GameCanvasBase.levelIndex);

        GameDriver.press(3); // a pace again: set off
        GameDriver.waitFor("the departure question", () -> GameCanvasBase.messageTextId == 1300 && GameCanvasBase.screenPhase == 3);
        GameDriver.press(1);
        GameDriver.press(5); // "Yes"
        GameDriver.waitFor("the next stop's scene", () -> GameCanvasBase.mode == 13);
        assertEquals(1, GameCanvasBase.levelIndex);
        assertEquals(GameCanvasBase.entryTable[1][0], GameCanvasBase.stats[5]); // miles to go
        assertTrue("days pass", GameCanvasBase.stats[10] > day);
        assertTrue("food is eaten", GameCanvasBase.stats[1] < food);
        GameDriver.pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14);
    }
}
