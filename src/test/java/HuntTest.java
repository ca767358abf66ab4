import static org.junit.Assert.*;

import org.junit.Test;

public class HuntTest {
    static int phase() {
        return (Integer) GameDriver.field("phase");
    }

    /** The first hunt level: the sights follow the keys, shots bring game down, fetching the target ends the round, the tally leads to the menu. */
    @Test
    public void huntToTheTargetThenTally() throws Exception {
        GameDriver.toMainMenu();
        GameCanvasBase.maxRanges[0] = 1; // only a hunt on the trail unlocks levels, and the route has none
        GameDriver.choose(63);
        GameDriver.waitFor("the categories", () -> GameCanvasBase.currentMenu == 22);
        GameDriver.choose(59);
        GameDriver.waitFor("the levels", () -> GameCanvasBase.currentMenu == 48);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the hunt", () -> phase() == 15);
        int[] sights = (int[]) GameDriver.field("cursorPos");
        int x = sights[0];
        GameDriver.press(3);
        assertEquals(x - 12, sights[0]);
        long end = System.currentTimeMillis() + 60000;
        while (phase() != 17) { // a message or game under the sights: 5; else steer to the game (a downed one first)
            assertTrue("the round ends", System.currentTimeMillis() < end);
            int[][] states = (int[][]) GameDriver.field("animalStates");
            int[][] rects = (int[][]) GameDriver.field("animalSizes");
            int aim = (Integer) GameDriver.field("checkpointX");
            int target = -1;
            for (int k = 0; k < 5; k++) {
                int[] r = rects[k];
                if (states[k][1] >= 2 && states[k][1] <= 6 && r[0] > 0 && r[0] < 176 && r[1] > 0 && r[1] < 200 && (target < 0 || states[k][1] == 6)) {
                    target = k;
                }
            }
            int dx = target < 0 ? 0 : rects[target][0] + rects[target][2] / 2 - sights[0] - sights[2] / 2;
            int dy = target < 0 ? 0 : rects[target][1] + rects[target][3] / 2 - sights[1] - sights[3] / 2;
            if (phase() == 16 || aim == 2 || aim == 4) {
                GameDriver.press(5);
            } else if (target >= 0) {
                GameDriver.press(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 3 : 4) : (dy < 0 ? 1 : 2));
            } else {
                GameDriver.frames(5);
            }
        }
        assertTrue((Integer) GameDriver.field("currentScore") >= 3);
        assertTrue(GameCanvasBase.stats2[6] >= 3 && GameCanvasBase.stats2[0] >= GameCanvasBase.stats2[6]);
        assertEquals(2, GameCanvasBase.vars[17]); // the target met
        GameDriver.pressUntil(5, "the tally's end", () -> (Integer) GameDriver.field("animIndex") == 8);
        assertEquals(GameCanvasBase.stats2[6], ((int[]) GameDriver.field("curStats"))[6]);
        GameDriver.pressUntil(5, "the main menu", () -> GameCanvasBase.mode == 6);
    }
}
