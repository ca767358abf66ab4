import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TravelBackdropTest {
    /** The travel screen repaints its band between the sky and the ground, and its icon bar: nothing of the loading tip, an earlier selection or the closed map stays. */
    @Test
    public void bandKeepsNothingOfEarlierScreens() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(34);
        GameDriver.waitFor("the difficulty page", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 2);
        GameDriver.press(5);
        GameDriver.waitFor("the loading tip", () -> GameCanvasBase.mode == 12 && GameCanvasBase.messageTextId >= 936 && GameCanvasBase.messageTextId < 950);
        GameDriver.frames(2);
        int[] tip = band();
        GameDriver.pressUntil(5, "the journey", () -> GameCanvasBase.mode == 14);
        GameDriver.frames(5);
        assertNothingLeft(tip);
        int[] bar = iconBar();
        GameDriver.press(4);
        GameDriver.press(3);
        GameDriver.frames(5);
        assertArrayEquals("the icon bar, moved right and back", bar, iconBar());

        GameDriver.press(5);
        GameDriver.waitFor("the pop-up", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 6);
        GameDriver.choose(83);
        GameDriver.waitFor("the map", () -> GameCanvasBase.screenPhase == 15);
        GameDriver.frames(2);
        int[] map = band();
        GameDriver.press(19);
        GameDriver.waitFor("the trail", () -> GameCanvasBase.screenPhase == 1);
        GameDriver.frames(5);
        assertNothingLeft(map);
    }

    /** Pixels of the screen between the sky (y 0..45) and the ground (y 148 on). */
    private static int[] band() throws Exception {
        return Arrays.copyOfRange(GameDriver.screen(), 46 * 176, 148 * 176);
    }

    /** The icon bar's cells (y 150..184), below the selection's bouncing pointer. */
    private static int[] iconBar() throws Exception {
        return Arrays.copyOfRange(GameDriver.screen(), 150 * 176, 184 * 176);
    }

    private static void assertNothingLeft(int[] before) throws Exception {
        int[] now = band();
        int same = 0;
        for (int i = 0; i < now.length; i++) {
            same += now[i] == before[i] ? 1 : 0;
        }
        assertEquals("pixels left over in the band", 0, same);
    }
}
