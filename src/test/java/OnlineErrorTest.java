import static org.junit.Assert.*;

import org.junit.Test;

public class OnlineErrorTest {
    /** A rank nobody holds is answered with an error code: the error screen shows it and confirm closes the overlay. */
    @Test
    public void missingRankLeadsToTheErrorScreen() throws Exception {
        GameDriver.toMainMenuOnline();
        GameDriver.toOnlineMenu();
        GameDriver.press(2);
        GameDriver.press(2);
        GameDriver.press(5);
        GameDriver.waitFor("the rank list", () -> GameCanvasBase.overlayState == 32);
        GameDriver.press(5); // rank 10: one player only
        GameDriver.waitFor("the error screen", () -> GameCanvasBase.overlayState == 41);
        assertEquals(22, GameCanvasBase.onlineClient.getScore());
        GameDriver.press(5);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.overlayState == -1 && GameCanvasBase.mode == 6 && GameCanvasBase.screenPhase == 0);
    }
}
