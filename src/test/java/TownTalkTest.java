import static org.junit.Assert.*;

import org.junit.Test;

public class TownTalkTest {
    /** In town, the bottom panel names the spot the party stands at, and 5 next to a townsperson shows their words with their portrait. */
    @Test
    public void aTownspersonTalks() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.enterTheTown();
        GameDriver.holdUntil(4, "the settler", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 2);
        assertTrue("the settler's label", labelPixels() > 0);
        GameDriver.press(5);
        GameDriver.waitFor("the words", () -> GameCanvasBase.screenPhase == 11);
        assertEquals(GameCanvasBase.stageTextBase[2], GameCanvasBase.messageTextId); // Fort Hall's first words (stage 2)
        assertNotNull(GameCanvasBase.sheets[46]); // the settler's portrait
        GameDriver.pressUntil(5, "the street", () -> GameCanvasBase.screenPhase == 17);
        GameDriver.holdUntil(4, "no spot", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 0);
        assertEquals("no label off the spots", 0, labelPixels());
    }

    /** Pixels in the label's colour (text palette 1) in the panel's band around y 195. */
    private static int labelPixels() throws Exception {
        int[] screen = GameDriver.screen();
        int count = 0;
        for (int i = 186 * 176; i < 205 * 176; i++) {
            if ((screen[i] & 0xFFFFFF) == 0xFFD040) {
                count++;
            }
        }
        return count;
    }
}
