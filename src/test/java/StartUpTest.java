import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    /** First run: online question, sound question, title, main menu, as a user answers them. */
    @Test
    public void firstRunQuestionsLeadToTheMainMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitFor("the online question", () -> GameCanvasBase.mode == 29);
        GameDriver.press(5); // "No" is preselected
        GameDriver.waitFor("the sound question", () -> GameCanvasBase.mode == 3);
        GameDriver.press(1);
        GameDriver.press(5); // "Yes"
        GameDriver.waitFor("the title", () -> GameCanvasBase.mode == 5);
        assertTrue(GameCanvasBase.soundEnabled);
        GameDriver.press(8);
        GameDriver.waitFor("the main menu", () -> GameCanvasBase.mode == 6);
    }
}
