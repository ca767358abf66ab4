import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
    /** The travel screen's menu, opened by an interruption: help and back to it; "No" to quitting keeps the journey. */
    @Test
    public void helpAndQuitNoReturnToTheTrail() throws Exception {
        GameDriver.toJourney();
        Platform canvas = (Platform) GloftOTGR.canvas;
        canvas.hideNotify(); // an incoming call pauses the game in its menu
        canvas.showNotify();
        GameDriver.waitFor("the in-game menu", () -> GameCanvasBase.screenPhase == 12 && GameCanvasBase.currentMenu == 30);
        GameDriver.choose(123);
        GameDriver.waitFor("the help", () -> GameCanvasBase.mode == 7);
        GameDriver.pressUntil(19, "the game menu again", () -> GameCanvasBase.mode == 14 && GameCanvasBase.screenPhase == 12);
        GameDriver.choose(119);
        GameDriver.waitFor("the confirm", () -> GameCanvasBase.screenPhase == 13 && GameCanvasBase.currentMenu == 11);
        GameDriver.press(5); // "No" is preselected
        GameDriver.waitFor("the in-game menu", () -> GameCanvasBase.screenPhase == 12 && GameCanvasBase.currentMenu == 30);
        GameDriver.press(19);
        GameDriver.waitFor("the trail", () -> GameCanvasBase.screenPhase == 1);
        assertEquals(14, GameCanvasBase.mode);
    }
}
