import static org.junit.Assert.*;

import org.junit.Test;

public class TiltTest {
    static int angle() {
        return (Integer) GameDriver.field("angle");
    }

    static int phase() {
        return (Integer) GameDriver.field("phase");
    }

    /**
     * Caulk and float at the river is the raft's first level; three catches meet its target, the next
     * leg follows, and the journey's end saves the unlock. Then from Minigames, after the lessons,
     * leaning left tips the raft left; left alone it tips on, falls, and the tally leads to the menu.
     */
    @Test
    public void theRiverRaftUnlocksItsLevelWhereLeaningTiltsTheRaft() throws Exception {
        GameDriver.toTheRiver();
        GameDriver.choose(90);
        GameDriver.answerUntil(1324); // "you caulk the wagon and float it across"
        GameDriver.pressUntil(5, "the raft", () -> GameCanvasBase.mode == 23 && phase() == 32);
        while (phase() == 32) { // a catch at each "!", else a lean against the tilt; after the third, no keys: it falls
            int window = (Integer) GameDriver.field("windowTimer");
            if (GameCanvasBase.roundStats[12] < 3) {
                GameDriver.press(window > 0 && window < 1000 ? 5 : angle() > 0 ? 3 : 4);
            } else {
                GameDriver.frames(2);
            }
        }
        assertEquals(3, GameCanvasBase.roundStats[12]);
        assertEquals(1, GameCanvasBase.vars[12]); // the target met: level 1 is won
        GameDriver.pressUntil(5, "the next leg's trail", () -> GameCanvasBase.mode == 14);
        assertEquals(4, GameCanvasBase.levelIndex); // on to Fort Boise
        assertEquals(GameCanvasBase.entryTable[4][0], GameCanvasBase.stats[5]);
        GameDriver.endTheJourney();

        GameDriver.toMinigameLevels(61);
        assertEquals(67, GameCanvasBase.actionTable[48][0]); // level 1 unlocked
        assertEquals(50, GameCanvasBase.actionTable[48][1]);
        GameDriver.press(5);
        GameDriver.pressUntil(5, "the raft", () -> phase() == 32);
        GameDriver.holdUntil(3, "a lean to the left", () -> angle() < -10 << 8);
        GameDriver.waitFor("the fall", () -> phase() == 33);
        assertTrue(angle() >> 8 <= -90); // the fall, on the side it was leant to
        assertTrue((Long) GameDriver.field("timeLeftMs") > 0);
        assertEquals(0, GameCanvasBase.vars[17]); // fewer catches than the target
        GameDriver.pressUntil(5, "the main menu", () -> GameCanvasBase.mode == 6);
    }
}
