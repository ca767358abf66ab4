import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    /**
     * A new journey is saved while it loads; after quitting and losing the state, Continue brings
     * the party and money back and, with no route stop reached in the save, loads the journey anew.
     */
    @Test
    public void continueRestoresTheSavedJourney() throws Exception {
        GameDriver.toJourney();
        String leader = GameCanvasBase.names[0];
        int money = GameCanvasBase.stats[12];

        GameDriver.quitToMainMenu();
        GameDriver.choose(34); // a new journey over the save asks first
        GameDriver.waitFor("the overwrite question", () -> GameCanvasBase.screenPhase == 1 && GameCanvasBase.currentMenu == 50);
        GameDriver.press(5); // "No"
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.screenPhase == 0 && GameCanvasBase.currentMenu == 0);
        GameCanvasBase.names[0] = "LOST"; // what a restart forgets
        GameCanvasBase.stats[12] = 0;
        GameDriver.choose(54);
        GameDriver.waitFor("the journey loading", () -> GameCanvasBase.mode == 12);
        assertEquals(leader, GameCanvasBase.names[0]);
        assertEquals(money, GameCanvasBase.stats[12]);
        assertEquals(-1, GameCanvasBase.levelIndex);
        GameDriver.pressUntil(5, "the journey", () -> GameCanvasBase.mode == 14);
    }
}
