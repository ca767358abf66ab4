import org.junit.Test;
public class ProbeMiniTest {
    static void log(String s) { System.out.println("PROBE " + s + " mode=" + GameCanvasBase.mode + " menu=" + GameCanvasBase.currentMenu + " diff=" + GameCanvasBase.difficulty); }
    @Test public void t() throws Exception {
        GameDriver.toMainMenu();
        GameCanvasBase.maxRanges[0] = 3; GameCanvasBase.maxRanges[1] = 3; GameCanvasBase.maxRanges[2] = 3;
        for (int cat : new int[]{61, 62, 59}) {
            GameDriver.choose(63);
            GameDriver.waitFor("cats", () -> GameCanvasBase.mode == 25 && GameCanvasBase.currentMenu == 22);
            GameDriver.choose(cat);
            GameDriver.waitFor("levels", () -> GameCanvasBase.currentMenu == 48);
            GameDriver.press(5);
            for (int i = 0; i < 12; i++) { GameDriver.frames(10); log(cat + " a" + i); }
            for (int i = 0; i < 40; i++) { GameDriver.press(5); GameDriver.frames(10); if (i % 5 == 0) log(cat + " b" + i); }
            GameDriver.press(18); GameDriver.frames(10); log("pause");
            for (int i = 0; i < 6; i++) { GameDriver.press(2); }
            GameDriver.press(5); GameDriver.frames(10); log("menu choice");
            GameDriver.press(1); GameDriver.press(5);
            for (int i = 0; i < 30 && GameCanvasBase.mode != 6; i++) { GameDriver.press(5); GameDriver.frames(10); }
            log("after " + cat);
            if (GameCanvasBase.mode != 6) return;
        }
    }
}
