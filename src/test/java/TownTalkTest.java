import static org.junit.Assert.*;

import org.junit.Test;

public class TownTalkTest {
    /** In town, 5 next to a townsperson shows their words with their portrait. */
    @Test
    public void aTownspersonTalks() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.enterTheTown();
        GameDriver.holdUntil(4, "the settler", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 2);
        GameDriver.press(5);
        GameDriver.waitFor("the words", () -> GameCanvasBase.phase2 == 11);
        assertEquals(GameCanvasBase.spriteIds[2], GameCanvasBase.actionCode); // Fort Hall's first words (stage 2)
        assertNotNull(GameCanvasBase.sprites2[46]); // the settler's portrait
        GameDriver.pressUntil(5, "the street", () -> GameCanvasBase.phase2 == 17);
    }
}
