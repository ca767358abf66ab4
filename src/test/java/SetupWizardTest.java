import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class SetupWizardTest {
    /** New journey: the setup wizard takes a package, a typed name (shown while typed), an outfit and a month, then loads. */
    @Test
    public void typedNameIsKeptAndSaved() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(35);
        GameDriver.waitFor("the difficulty page", () -> GameCanvasBase.screenPhase == 2 && GameCanvasBase.currentMenu == 2);
        GameDriver.press(5);
        GameDriver.waitFor("the wizard", () -> GameCanvasBase.mode == 9 && GameCanvasBase.phaseStep == 1);
        GameDriver.pressUntil(5, "the package menu", () -> GameCanvasBase.currentMenu == 43);
        assertOneLeftLabel(); // "OK", after the first page's "Continue"
        GameDriver.press(2);
        GameDriver.press(5); // the carpenter's package
        assertEquals(350, GameCanvasBase.stats[12]);
        GameDriver.waitFor("the names question", () -> GameCanvasBase.currentMenu == 50);
        GameDriver.press(1);
        GameDriver.press(5); // choose the names
        GameDriver.waitFor("the name entry", () -> GameCanvasBase.screenPhase == 4 && GameCanvasBase.phaseStep == 2);
        GameDriver.frames(2); // the entry's first frame reads no key
        for (int i = 0; i < 7; i++) {
            GameDriver.press(3); // delete the name picked at random
        }
        int[] empty = entryRow();
        GameDriver.press(9); // '3': D
        GameDriver.press(12); // '6': M
        GameDriver.press(12); // '6' again: N
        assertFalse("the row shows the letters typed before OK", Arrays.equals(empty, entryRow()));
        GameDriver.press(5);
        assertEquals("DN", GameCanvasBase.names[0]);
        GameDriver.waitFor("the name list", () -> GameCanvasBase.phaseStep == 1);
        GameDriver.press(18);
        GameDriver.waitFor("the rest of the party", () -> GameCanvasBase.screenPhase == 5);
        GameDriver.pressUntil(18, "the outfits", () -> GameCanvasBase.screenPhase == 11);
        GameDriver.press(5);
        GameDriver.pressUntil(18, "the months", () -> GameCanvasBase.screenPhase == 8);
        GameDriver.press(5);
        GameDriver.waitFor("the journey loading", () -> GameCanvasBase.mode == 12);
        GameDriver.pressUntil(5, "the journey", () -> GameCanvasBase.mode == 14);
        assertEquals("DN", GameCanvasBase.names[0]);
        byte[] record = Platform.loadRecord("OT");
        assertEquals(2, record[48]);
        assertEquals("DN", new String(record, 49, 2));
    }

    /** The name entry's row (y 180..199) on a frame where its blinking cursor is hidden. */
    private static int[] entryRow() throws Exception {
        int[] screen;
        do {
            screen = GameDriver.screen();
        } while (Platform.frameCount % 10 > 5);
        return Arrays.copyOfRange(screen, 180 * 176, 200 * 176);
    }

    /** Right of the left soft key's "OK" the key bar shows only its panel: no earlier label stays. */
    private static void assertOneLeftLabel() throws Exception {
        int[] screen = GameDriver.screen();
        int from = 2 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(Platform.getText(1)) + 1;
        for (int y = 207; y < 220; y++) {
            for (int x = from; x < 60; x++) {
                assertEquals("key bar pixel " + x + "," + y, screen[214 * 176 + 60], screen[y * 176 + x]);
            }
        }
    }
}
