import static org.junit.Assert.*;

import org.junit.Test;

public class OnlineScoresTest {
    /** The saved score is sent; top lists by category, the list around the player and one rank's detail; back returns to the online menu. */
    @Test
    public void savedScoreIsSentAndRanked() throws Exception {
        GameDriver.toMainMenuOnline();
        GameCanvasBase.lastRating = 1234; // the saved score of a trader's journey
        GameCanvasBase.playerTitle = 2;
        GameDriver.toOnlineMenu();
        GameDriver.press(2); // Rankings
        GameDriver.press(5);
        GameDriver.answerYes();
        GameDriver.waitFor("the overall top list", () -> GameCanvasBase.overlayState == 24 && GameCanvasBase.requestStep == 3);
        PlayerName board = GameCanvasBase.onlineClient;
        assertEquals(1, board.size());
        assertEquals(1234, board.getScore(0));
        assertEquals(2, board.getTitleData(0)[0]);
        for (int category = 1; category <= 3; category++) {
            GameDriver.press(4);
            GameDriver.answerYes();
            GameDriver.waitFor("the next category", () -> GameCanvasBase.overlayState == 24 && GameCanvasBase.requestStep == 3);
            assertEquals(category == 3 ? 1 : 0, board.size()); // only the trader table holds the score
        }
        GameDriver.press(5);
        GameDriver.answerYes();
        GameDriver.waitFor("the list around the player", () -> GameCanvasBase.overlayState == 25 && GameCanvasBase.requestStep == 3);
        assertEquals("ADG", board.getName(0));
        GameDriver.press(19);
        GameDriver.waitFor("the online menu", () -> GameCanvasBase.overlayState == 3);

        GameDriver.press(2);
        GameDriver.press(2); // Rank list: 10 at the top, 1 at the bottom
        GameDriver.press(5);
        GameDriver.waitFor("the rank list", () -> GameCanvasBase.overlayState == 32);
        for (int i = 0; i < 9; i++) {
            GameDriver.press(2);
        }
        GameDriver.press(5);
        GameDriver.waitFor("rank 1's detail", () -> GameCanvasBase.overlayState == 26 && GameCanvasBase.requestStep == 3);
        assertEquals(1, board.getRank(0));
        assertEquals("ADG", board.getName(0));
        GameDriver.press(5);
        GameDriver.waitFor("the online menu", () -> GameCanvasBase.overlayState == 3);
    }
}
