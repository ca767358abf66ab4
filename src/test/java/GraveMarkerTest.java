import static org.junit.Assert.*;

import org.junit.Test;

public class GraveMarkerTest {
    /** Message 978's keypad entry starts empty, stays open on OK with nothing typed, and keeps the words typed, shown through %k. */
    @Test
    public void typedWordsAreKeptAndShown() throws Exception {
        GameDriver.toJourney();
        GameCanvasBase.inputText = "RUTH"; // left by an earlier entry, such as the setup's names
        GameDriver.toTheGraveMarker();
        assertEquals(" ", GameCanvasBase.messageText);
        GameDriver.press(18); // OK on an empty entry
        assertEquals(978, GameCanvasBase.messageTextId);
        assertEquals(3, GameCanvasBase.screenPhase);
        GameDriver.press(19); // Edit
        GameDriver.press(9); // '3': D
        GameDriver.press(12); // '6': M
        assertEquals("DM", GameCanvasBase.messageText); // shown while typed
        GameDriver.press(18);
        assertEquals("DM", GameCanvasBase.nameText);
        GameDriver.press(18);
        GameDriver.waitFor("the marker", () -> GameCanvasBase.messageTextId == 1374 && GameCanvasBase.screenPhase == 3);
        assertEquals("Here lies " + GameCanvasBase.names[GameCanvasBase.vars[0] - 8] + ". DM", GameCanvasBase.messageText);
    }
}
