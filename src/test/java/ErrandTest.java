import static org.junit.Assert.*;

import org.junit.Test;

public class ErrandTest {
    /**
     * Fort Hall's postmaster and trader each give an errand; Papers shows them carried. At Fort
     * Boise the letter is delivered for its pay; past Fort Boise, Papers shows it done and the
     * parcel, never delivered, lapsed.
     */
    @Test
    public void anErrandIsCarriedThenDoneAndAnotherLapses() throws Exception {
        GameDriver.toJourney();
        GameDriver.leaveTheFirstStop();
        GameDriver.enterTheTown();
        talkTo(3, 1410); // the postmaster's letter
        talkTo(4, 1411); // the trader's parcel
        papers(1009, 1009);

        GameDriver.press(19);
        GameDriver.press(3); // a pace: travel on
        GameDriver.answerUntil(1021);
        GameDriver.choose(89); // ford the river
        GameDriver.pressUntil(5, "the next leg", () -> GameCanvasBase.mode == 13);
        GameDriver.enterTheTown();
        assertEquals(4, GameCanvasBase.levelIndex); // Fort Boise
        int money = GameCanvasBase.stats[12];
        talkTo(2, 1412); // the settler takes the letter
        assertEquals(money + 20, GameCanvasBase.stats[12]);
        papers(1008, 995);
    }

    /** Walks to the townsperson of the selection and presses 5: they say the text. */
    private static void talkTo(int selection, int text) throws Exception {
        GameDriver.holdUntil(4, "townsperson " + selection, () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == selection);
        GameDriver.press(5);
        GameDriver.waitFor("the words", () -> GameCanvasBase.screenPhase == 11);
        assertEquals(text, GameCanvasBase.messageTextId);
        GameDriver.pressUntil(5, "the street", () -> GameCanvasBase.screenPhase == 17);
    }

    /** Leaves the town and opens the trail pop-up's Papers: the letter's state, then the parcel's. */
    private static void papers(int letter, int parcel) throws Exception {
        GameDriver.holdUntil(4, "the way out", () -> GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection == 8);
        GameDriver.press(5);
        GameDriver.waitFor("the question", () -> GameCanvasBase.screenPhase == 3);
        GameDriver.press(1);
        GameDriver.press(5); // "Yes": leave the town
        GameDriver.pressUntil(5, "the trail", () -> GameCanvasBase.mode == 14 && GameCanvasBase.screenPhase == 1);
        while (GameCanvasBase.actionTable[3][GameCanvasBase.menuInfo[3][1]] != 33) {
            GameDriver.press(4);
        }
        GameDriver.press(5);
        GameDriver.waitFor("the pop-up", () -> GameCanvasBase.screenPhase == 2);
        GameDriver.choose(84);
        GameDriver.waitFor("the papers", () -> GameCanvasBase.screenPhase == 18);
        GameDriver.frames(2);
        assertEquals(Platform.getText(308), GameCanvasBase.messageText); // the letter
        assertEquals(Platform.getText(letter), GameCanvasBase.infoText);
        GameDriver.press(4);
        assertEquals(Platform.getText(309), GameCanvasBase.messageText); // the parcel
        assertEquals(Platform.getText(parcel), GameCanvasBase.infoText);
    }
}
