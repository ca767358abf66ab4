/*
 * Tests of the engine's own rules: pack and text parsing, key edges/levels/repeats, RMS records
 * and the frame loop. Runs inside MicroEmulator (EmulatorHarness) because Canvas and RecordStore
 * need the emulator.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share Platform's static state (packs, texts, key latches, exitState), so each test
 * resets or overwrites what it reads, such as resetInput before key checks and exitState put back
 * to 0 after the loop test.
 */
public class PlatformTest {

    /** Test-only MIDlet: shows a Platform canvas without starting its loop. */
    public static class TestMidlet extends MIDlet {
        /** Held strongly, as GloftOTGR holds itself, so the host's weakly kept state stays alive. */
        static TestMidlet started;

        protected void startApp() {
            started = this;
            Display.getDisplay(this).setCurrent(new Platform(this, null) { });
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Counts frames, throws in frame 2, asks to exit in frame 4. */
    static class LoopCanvas extends Platform {
        /**
         * The loop thread writes these and the test thread reads them, hence volatile; the sizes
         * are those the loop exposed on the latest frame.
         */
        volatile int frames, width, height, clipWidth;

        void runState() {
            frames++;
            width = screenWidth;
            height = screenHeight;
            clipWidth = graphics.getClipWidth();
            // The clip shrinks to 1x1 so the next frame shows whether the loop restores it: the
            // test expects clipWidth 176, not 1.
            graphics.setClip(0, 0, 1, 1);
            if (frames == 2) {
                // Frame 2 throws so the test can see that frames 3 and 4 still run.
                throw new RuntimeException("expected test exception: the loop must go on");
            }
            if (frames == 4) {
                // Setting exitState to -1 stops the loop, and the later wait confirms the count
                // stays at 4.
                exitState = -1;
            }
        }
    }

    private static MIDlet midlet;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The MIDlet is started once for the class; the loop test shows its canvas on this
        // MIDlet's display.
        midlet = EmulatorHarness.start("PlatformTest$TestMidlet", null);
    }

    @Test
    public void packItemsAreTypedNestedJaggedAndNullable() {
        // Each item is @index, a type, then values. Braces nest sub-arrays, {} is empty and null
        // is a null entry. Values wrap to the type's width: byte 255 becomes -1, short 0xffff
        // becomes -1 and int 0xFFFFFFFF becomes -1. Whitespace, newlines and a missing space
        // before { are all accepted.
        Object[] p = Platform.parsePack("/T",
                "# test pack\n"
                + "@0 byte[] 1 2 -3 255 0x7f # trailing comment\n"
                + "@2 short[][] {1 2 3} {} null {0xffff -32768}\n"
                + "@3 int[][][] {{1} {2 3}} null {null {}}\n"
                + "@4 int[]\n  -0x80000000\n  0xFFFFFFFF\n"
                + "@6 byte[][]{1 2}{3}");
        // The length is the highest index, 6, plus one; indices 1 and 5 are never given, so they
        // read as null.
        assertEquals(7, p.length);
        assertArrayEquals(new byte[] { 1, 2, -3, -1, 127 }, (byte[]) p[0]);
        assertNull(p[1]);
        short[][] s = (short[][]) p[2];
        assertEquals(4, s.length);
        assertArrayEquals(new short[] { 1, 2, 3 }, s[0]);
        assertEquals(0, s[1].length);
        assertNull(s[2]);
        assertArrayEquals(new short[] { -1, -32768 }, s[3]);
        int[][][] t = (int[][][]) p[3];
        assertArrayEquals(new int[] { 2, 3 }, t[0][1]);
        assertNull(t[1]);
        assertNull(t[2][0]);
        assertEquals(0, t[2][1].length);
        assertArrayEquals(new int[] { Integer.MIN_VALUE, -1 }, (int[]) p[4]);
        assertArrayEquals(new byte[] { 3 }, ((byte[][]) p[6])[1]);

        // Registering the parsed array under /T lets openResource use it without reading a file.
        // Index 99 is out of range and gives null, and after flush no pack is open.
        Platform.packs.put("/T", p);
        Platform.openResource("/T");
        assertArrayEquals(new byte[] { 1, 2, -3, -1, 127 }, Platform.getResource(0));
        assertSame(p[2], Platform.readObject(2));
        assertNull(Platform.getResource(1));
        assertNull(Platform.readObject(99));
        Platform.flush();
        assertNull(Platform.getResource(0));
    }

    @Test
    public void missingPackReadsAsEmpty() {
        // Releasing and loading names that were never registered, then opening a missing pack,
        // must not throw; reads then return null.
        Platform.releaseResource("/0");
        Platform.loadResource("/1", 0, 1);
        Platform.openResource("/no-such-pack");
        assertNull(Platform.getResource(0));
        assertNull(Platform.readObject(3));
        Platform.flush();
    }

    @Test
    public void malformedPackNamesPackAndItem() {
        // Each string breaks one rule: a byte out of range, an unclosed brace, an unknown type, a
        // non-number, a scalar where a nested array is due, a bad hex sign, a stray closing brace,
        // and a repeated index.
        String[] bad = { "@1 byte[] 1 2 300", "@1 short[][] {1 2", "@1 long[] 1", "@1 byte[] 1 x",
                "@1 int[][] 5", "@1 byte[] 0x-5", "@1 byte[] 1 }", "@1 byte[] @1 byte[]" };
        for (int i = 0; i < bad.length; i++) {
            try {
                Platform.parsePack("/bad", bad[i]);
                fail("accepted: " + bad[i]);
            } catch (RuntimeException e) {
                // The message must name the pack and the item, so every case uses index 1.
                assertTrue(e.getMessage(), e.getMessage().startsWith("pack /bad item 1:"));
            }
        }
    }

    @Test
    public void textPackParsesIdsEscapesAndComments() {
        String[] t = Platform.parseText("/EN", "# comment\r\n6 Hello  world\r\n\n7\tline\\none\n"
                + "8 100% #1 \\\\ end\n2000 far\n9\n@1\n10 menu\n@2\n10 game\n11 only in game\n", 1);
        Platform.texts = t;
        assertEquals("Hello  world", Platform.getText(6));
        assertEquals("line\none", Platform.getText(7));
        assertEquals("100% #1 \\ end", Platform.getText(8));
        assertEquals("far", Platform.getText(2000));
        // Ids with no text, ids that are skipped, ids beyond the table and negative ids all read
        // as empty strings, not null.
        assertEquals("", Platform.getText(9));
        assertEquals("", Platform.getText(5));
        assertEquals("", Platform.getText(5000));
        assertEquals("", Platform.getText(-1));
        assertEquals("a part keeps its own text under an id another part uses", "menu", Platform.getText(10));
        assertEquals("", Platform.getText(11));
        try {
            Platform.parseText("/EN", "6 ok\nnot a line\n", 1);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("/EN line 2") >= 0);
        }
    }

    @Test
    public void keyEdgesAndLevels() {
        // Key state is static, so an anonymous Platform with null arguments only feeds events,
        // while latchKeys and the queries are called on the class.
        Platform p = new Platform(null, null) { };
        Platform.resetInput();
        // Code -1 latches as key 1; latchKeys takes the frame time in ms and turns queued events
        // into this frame's state.
        p.keyPressed(-1);
        Platform.latchKeys(1000);
        assertTrue(Platform.isPressed(1));
        assertTrue(Platform.isKeyDown(1));
        assertEquals(1, Platform.readKey());
        // readKey does not consume the key: it gives 1 again within the frame. On the next latch
        // the key is still down but no longer pressed, and readKey gives -1.
        assertEquals(1, Platform.readKey());
        Platform.latchKeys(1050);
        assertFalse(Platform.isPressed(1));
        assertTrue(Platform.isKeyDown(1));
        assertEquals(-1, Platform.readKey());
        p.keyReleased(-1);
        Platform.latchKeys(1100);
        assertFalse(Platform.isKeyDown(1));

        // a press and release between two frames is seen for exactly one frame
        p.keyPressed(-5);
        p.keyReleased(-5);
        Platform.latchKeys(1150);
        assertTrue(Platform.isPressed(5));
        assertTrue(Platform.isKeyDown(5));
        Platform.latchKeys(1200);
        assertFalse(Platform.isPressed(5));
        assertFalse(Platform.isKeyDown(5));

        // explicit codes beat the game action; soft keys, '*', '#', custom mapping
        p.keyPressed('2');
        p.keyPressed(-6);
        p.keyPressed(-7);
        p.keyPressed('*');
        p.keyPressed('#');
        Platform.latchKeys(1250);
        // '2' latches as 8, -6 as 18, -7 as 19, '*' as 16 and '#' as 17.
        assertTrue(Platform.isPressed(8) && Platform.isPressed(18) && Platform.isPressed(19)
                && Platform.isPressed(16) && Platform.isPressed(17));
        assertFalse(Platform.isPressed(1));
        assertEquals(17, Platform.readKey());
        // Adds a mapping so that 'q' latches as key 9.
        Platform.mapKey(false, 'q', 9);
        p.keyPressed('q');
        Platform.latchKeys(1300);
        assertTrue(Platform.isPressed(9));

        // resetInput forgets held keys and pending presses
        p.keyPressed('5');
        Platform.resetInput();
        Platform.latchKeys(1350);
        // Key 8 is checked too: the earlier '2' was never released, so its clearing shows that
        // resetInput drops held keys as well as the pending '5' (key 11).
        assertFalse(Platform.isPressed(11) || Platform.isKeyDown(11) || Platform.isKeyDown(8));
        assertEquals(-1, Platform.readKey());

        // hide/show raise the interrupt flag for one frame
        p.hideNotify();
        p.showNotify();
        Platform.latchKeys(1400);
        assertTrue(Platform.wasInterrupted);
        Platform.latchKeys(1450);
        assertFalse(Platform.wasInterrupted);
    }

    @Test
    public void heldKeyRepeatsAfter400msThenEvery100ms() {
        Platform p = new Platform(null, null) { };
        Platform.resetInput();
        // Held from t=1000, the key repeats on its first frame, then at 1400 (after 400 ms), 1500
        // and 1600 (every 100 ms). Latches in between, such as 1399 or 1450, report no repeat.
        p.keyPressed(-4);
        Platform.latchKeys(1000);
        assertTrue(Platform.isKeyRepeated(4));
        long[] times = { 1200, 1399, 1400, 1450, 1499, 1500, 1550, 1600 };
        boolean[] want = { false, false, true, false, false, true, false, true };
        for (int i = 0; i < times.length; i++) {
            Platform.latchKeys(times[i]);
            assertEquals("t=" + times[i], want[i], Platform.isKeyRepeated(4));
            // After its first frame the key only counts as held, never as newly pressed.
            assertFalse(Platform.isPressed(4));
        }
        // a second press while held (platform auto-repeat as keyPressed) is a repeat, not a press
        p.keyPressed(-4);
        Platform.latchKeys(1610);
        assertTrue(Platform.isKeyRepeated(4));
        assertFalse(Platform.isPressed(4));
        p.keyReleased(-4);
        Platform.latchKeys(2000);
        assertFalse(Platform.isKeyRepeated(4) || Platform.isKeyDown(4));
        // keyRepeated is ignored for keys not held
        p.keyRepeated(-3);
        Platform.latchKeys(2050);
        assertFalse(Platform.isKeyRepeated(3));
    }

    @Test
    public void recordRoundTrip() {
        // A missing record reads as null, and saving under the same name replaces the bytes,
        // including a shorter length.
        assertNull(Platform.loadRecord("absent"));
        Platform.saveRecord("OTtest", new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, Platform.loadRecord("OTtest"));
        Platform.saveRecord("OTtest", new byte[] { 9, 8 });
        assertArrayEquals(new byte[] { 9, 8 }, Platform.loadRecord("OTtest"));
    }

    @Test
    public void bytesAndMaths() {
        byte[] b = new byte[4];
        // The short is stored big-endian at the offset: 0x1234 at offset 1 gives 0x12 then 0x34,
        // and -2 reads back signed.
        Platform.writeShort(b, 1, -2);
        assertEquals(-2, Platform.readShort(b, 1));
        Platform.writeShort(b, 1, 0x1234);
        assertArrayEquals(new byte[] { 0, 0x12, 0x34, 0 }, b);
        // Angles run 0 to 255 per turn and cos is scaled by 256: 64 is a quarter turn, -128 a half
        // turn, and angleOf(-3, -3) gives 160, five eighths of a turn.
        assertEquals(256, Platform.cos(0));
        assertEquals(0, Platform.cos(64));
        assertEquals(-256, Platform.cos(-128));
        assertEquals(0, Platform.angleOf(5, 0));
        assertEquals(64, Platform.angleOf(0, 5));
        assertEquals(160, Platform.angleOf(-3, -3));
        assertEquals(7, Platform.random(7, 7));
        // With 10 steps, step 5 of the curve from (0,0) via (50,100) to (100,0) is its midpoint:
        // 0.25*0 + 0.5*50 + 0.25*100 = 50 for x, and 0.5*100 = 50 for y.
        Platform.curveSteps = 10;
        Platform.curvePoint(0, 0, 50, 100, 100, 0, 5);
        assertEquals(50, Platform.curveX);
        assertEquals(50, Platform.curveY);
        // Bytes that are not an image give null rather than an exception.
        assertNull(Platform.createImage(new byte[] { 1, 2, 3 }, 0, 3));
    }

    @Test
    public void loopRunsFramesSurvivesExceptionsAndExits() throws Exception {
        LoopCanvas c = new LoopCanvas();
        Display.getDisplay(midlet).setCurrent(c);
        Platform.exitState = 0;
        c.start();
        // Polls for up to 5 s until the fourth frame, then waits 300 ms more so that any extra
        // frame would be counted.
        for (int i = 0; i < 100 && c.frames < 4; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(4, c.frames);
        // The sizes are the emulator screen's, and a clipWidth of 176 shows that the 1x1 clip from
        // frame 3 was reset before frame 4.
        assertEquals(176, c.width);
        assertEquals(220, c.height);
        assertEquals(176, c.clipWidth);
        assertTrue(Platform.frameTime >= 1 && Platform.frameTime <= 200);
        // Put back so that loops in later tests are not told to exit.
        Platform.exitState = 0;
    }
}
