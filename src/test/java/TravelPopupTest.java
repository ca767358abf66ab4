import static org.junit.Assert.*;

import org.junit.Test;

public class TravelPopupTest {
    /** The icon bar's pop-up: resting eats food, restores health and takes a day; the map shows the visited places. */
    @Test
    public void restTakesADayAndTheMapShowsThePlace() throws Exception {
        GameDriver.toJourney();
        GameCanvasBase.levelGrid[6][0] -= 30; // hurt, as the trail's events do: rest is offered below full health
        int food = GameCanvasBase.stats[1];
        int health = GameCanvasBase.stats[0];
        int day = GameCanvasBase.stats[10];
        GameDriver.press(5);
        GameDriver.waitFor("the pop-up", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 6);
        GameDriver.choose(85);
        GameDriver.waitFor("the day of rest", () -> GameCanvasBase.stats[10] == day + 1);
        assertEquals(Math.max(0, food - 10), GameCanvasBase.stats[1]);
        assertEquals(health + 25, GameCanvasBase.stats[0]);

        GameDriver.choose(83);
        GameDriver.waitFor("the map", () -> GameCanvasBase.screenPhase == 15);
        assertEquals(0, GameCanvasBase.visitedEntries[GameCanvasBase.visitedEntryIndex]); // the start
        GameDriver.press(5);
        assertTrue(GameCanvasBase.listLocked);
        GameDriver.press(19);
        GameDriver.waitFor("the trail", () -> GameCanvasBase.screenPhase == 1);
        assertFalse(GameCanvasBase.listLocked);
    }
}
