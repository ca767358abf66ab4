import org.junit.Test;

public class GameStartTest {
    /** The MIDlet starts in its host and its frame loop runs from the splash into the loading screen. */
    @Test
    public void startsAndReachesTheLoadingScreen() throws Exception {
        GameDriver.start();
        GameDriver.waitFor("the loading screen", () -> GameCanvasBase.mode == 4);
    }
}
