import static org.junit.Assert.*;

import org.junit.Test;

public class GoldFieldViewTest {
    static final int GRASS = 0xFF3C7832; // tile 0's colour in /7

    /**
     * The gold field's view shows the ground around the title card and, in play, the ground and the
     * player's frame, also when Actor's class loads before the canvas has its size.
     */
    @Test
    public void theFieldShowsTheGroundAndThePlayer() throws Exception {
        assertEquals(-1, Actor.playerIndex); // Actor's class loads before the canvas has its size
        GameDriver.toMainMenu();
        GameCanvasBase.unlockedCounts[2] = 1; // the trail's gold field unlocks it, at the route's end
        GameDriver.toMinigameLevels(62);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the title card", () -> (Integer) GameDriver.field("phase") == 35);
        int[] screen = GameDriver.screen();
        for (int x = 60; x < 116; x++) {
            assertEquals("above the title card at x " + x, GRASS, screen[36 * 176 + x]); // where the loading tip's title was
        }
        GameDriver.pressUntil(5, "play", () -> (Integer) GameDriver.field("phase") == 37);
        screen = GameDriver.screen();
        assertEquals(GRASS, screen[40 * 176 + 10]);
        assertNotEquals(GRASS, screen[112 * 176 + 88]); // the player's frame, 14 x 14, stands centred in the view
        assertEquals(GRASS, screen[112 * 176 + 100]);
    }
}
