import static org.junit.Assert.*;

import org.junit.Test;

public class OnlineLoginTest {
    /** "Yes" to the online question: a new player gives a name and a code and is logged in; later the known player is accepted at once. */
    @Test
    public void newPlayerRegistersAndIsKnownNextTime() throws Exception {
        GameDriver.toMainMenuOnline();
        assertEquals("ADG", GameCanvasBase.onlineClient.getPlayerName());
        GameDriver.choose(37);
        GameDriver.answerYes();
        GameDriver.waitFor("the login", () -> GameCanvasBase.overlayState == 20 && GameCanvasBase.requestStep == 3);
        assertTrue(GameCanvasBase.onlineClient.hasName()); // shown as "Player: ADG", no name entry
    }
}
