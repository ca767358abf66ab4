/*
 * Engine base of the game canvas: the frame loop with its persistent back buffer, key latching,
 * the text and resource packs, RMS records, small maths and drawing helpers. Everything the game
 * reads is static; the game subclass only overrides runState(), which is called once per frame.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class Platform extends Canvas implements Runnable {

    /** Canvas size, valid from the first frame on. */
    static int screenWidth, screenHeight;
    /** Graphics of the off-screen back buffer that all drawing goes to. */
    static Graphics graphics;
    /** The game canvas (the last Platform created). */
    static Canvas canvas;
    /** Milliseconds of the last frame, 1..200. */
    static int frameTime;
    /** Frames run since start. */
    static int frameCount;
    /** True for one frame after the canvas was hidden or shown. */
    static boolean wasInterrupted;
    /** -1 ends the game: the loop stops and the MIDlet is destroyed. */
    static int exitState;
    /** Angle units: a quarter and a full turn. */
    static int angleQuarter = 64, angleFull = 256;
    /** Curve sample count and the last point from curvePoint. */
    static int curveSteps = 10, curveX, curveY;
    /** ARGB row used by drawBackdrop; null = no dimming. */
    static int[] backdrop;

    /** Frame length aimed at, in ms (20 fps). */
    private static final int FRAME_MS = 50;
    /** Number of game key slots (keys 1..23). */
    private static final int KEYS = 24;

    private static Image buffer;
    private static final Random rnd = new Random();
    private static final int[] cosTable = new int[256];

    private final Object midlet;
    private Thread thread;

    // key state written by the UI thread (guarded by keyLock) and the per-frame snapshot
    private static final Object keyLock = new Object();
    private static final Hashtable codeKeys = new Hashtable(), actionKeys = new Hashtable();
    private static final boolean[] held = new boolean[KEYS], hit = new boolean[KEYS], rep = new boolean[KEYS];
    private static final boolean[] pressed = new boolean[KEYS], down = new boolean[KEYS], repeated = new boolean[KEYS];
    private static final long[] nextRepeat = new long[KEYS];
    private static int lastHit = -1, frameKey = -1;
    private static boolean interrupted, platformRepeats;

    // packs: parsed packs by name, the open pack, the text table
    static final Hashtable packs = new Hashtable();
    private static Object[] packItems;
    private static String packName, textName;
    private static int textPart;
    static String[] texts = new String[0];

    // pack parser state
    private static String src, srcName, back;
    private static int pos, srcItem;

    static {
        for (int i = 0; i < 256; i++) {
            cosTable[i] = (int) Math.floor(Math.cos(i * Math.PI / 128) * 256 + 0.5);
        }
        int[] codes = { -1, -2, -3, -4, -5, -6, -7, 42, 35 };
        int[] keys = { 1, 2, 3, 4, 5, 18, 19, 16, 17 };
        for (int i = 0; i < codes.length; i++) {
            mapKey(false, codes[i], keys[i]);
        }
        for (int i = 0; i < 10; i++) {
            mapKey(false, 48 + i, 6 + i);
        }
        mapKey(true, UP, 1);
        mapKey(true, DOWN, 2);
        mapKey(true, LEFT, 3);
        mapKey(true, RIGHT, 4);
        mapKey(true, FIRE, 5);
    }

    /**
     * Creates the full-screen canvas and its back buffer. midlet (may be null) is destroyed when
     * exitState becomes -1; display is unused.
     */
    Platform(Object midlet, Object display) {
        this.midlet = midlet;
        setFullScreenMode(true);
        canvas = this;
        fitBuffer();
    }

    Platform() {
        this(null, null);
    }

    /** Runs one frame of the game; overridden by the game. */
    void runState() {
    }

    /** Starts the game thread (once). */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** The frame loop. */
    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            int ms = (int) (now - last);
            frameTime = ms < 1 ? 1 : ms > 200 ? 200 : ms;
            last = now;
            frameCount++;
            fitBuffer();
            latchKeys(now);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            try {
                runState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wasInterrupted = false;
            synchronized (keyLock) {
                for (int k = 0; k < KEYS; k++) {
                    pressed[k] = repeated[k] = false;
                }
                frameKey = -1;
            }
            if (exitState == -1) {
                if (midlet != null) {
                    ((MIDlet) midlet).notifyDestroyed();
                }
                break;
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
            }
        }
        synchronized (this) {
            thread = null;
        }
    }

    /** (Re)creates the back buffer when the canvas size differs, keeping its picture. */
    private void fitBuffer() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            if (buffer != null) {
                return;
            }
            w = 176;
            h = 220;
        }
        if (buffer != null && w == screenWidth && h == screenHeight) {
            return;
        }
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        buffer = img;
        graphics = g;
        screenWidth = w;
        screenHeight = h;
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        synchronized (keyLock) {
            interrupted = true;
            for (int k = 0; k < KEYS; k++) {
                held[k] = false;
            }
        }
    }

    protected void showNotify() {
        interrupted = true;
    }

    /* ---------------------------------------------------------------- keys */

    /** Game key for a raw key code: explicit mapping first, then the game action; 0 = none. */
    private int gameKey(int code) {
        Integer k = (Integer) codeKeys.get(new Integer(code));
        if (k == null) {
            try {
                k = (Integer) actionKeys.get(new Integer(getGameAction(code)));
            } catch (Exception e) {
                return 0;
            }
        }
        return k == null || k.intValue() <= 0 || k.intValue() >= KEYS ? 0 : k.intValue();
    }

    protected void keyPressed(int code) {
        int k = gameKey(code);
        synchronized (keyLock) {
            if (k == 0) {
                return;
            } else if (held[k]) {
                rep[k] = true;
            } else {
                held[k] = hit[k] = true;
                lastHit = k;
            }
        }
    }

    protected void keyReleased(int code) {
        int k = gameKey(code);
        synchronized (keyLock) {
            held[k] = false;
        }
    }

    protected void keyRepeated(int code) {
        int k = gameKey(code);
        synchronized (keyLock) {
            if (k != 0 && held[k]) {
                rep[k] = platformRepeats = true;
            }
        }
    }

    /**
     * Snapshots the keys (and the interrupt flag) for the frame starting at time now (ms).
     * Without platform repeat events a held key repeats after 400 ms, then every 100 ms.
     */
    static void latchKeys(long now) {
        synchronized (keyLock) {
            for (int k = 0; k < KEYS; k++) {
                pressed[k] = hit[k];
                down[k] = held[k] || hit[k];
                boolean r = rep[k] && held[k];
                if (pressed[k]) {
                    nextRepeat[k] = now + 400;
                } else if (down[k] && !platformRepeats && now >= nextRepeat[k]) {
                    r = true;
                    nextRepeat[k] = now + 100;
                }
                repeated[k] = pressed[k] || r;
                hit[k] = rep[k] = false;
            }
            frameKey = lastHit;
            lastHit = -1;
            wasInterrupted = interrupted;
            interrupted = false;
        }
    }

    /** True in the one frame after the key was pressed. */
    static boolean isPressed(int key) {
        return key > 0 && key < KEYS && pressed[key];
    }

    /** True while the key is held (and in the frame of a quick press and release). */
    static boolean isKeyDown(int key) {
        return key > 0 && key < KEYS && down[key];
    }

    /** True when the key was pressed this frame or auto-repeats while held. */
    static boolean isKeyRepeated(int key) {
        return key > 0 && key < KEYS && repeated[key];
    }

    /** The game key newly pressed this frame, or -1. */
    static int readKey() {
        return frameKey;
    }

    /** Maps a raw key code (gameAction false) or a Canvas game action (true) to a game key. */
    static void mapKey(boolean gameAction, int code, int gameKey) {
        (gameAction ? actionKeys : codeKeys).put(new Integer(code), new Integer(gameKey));
    }

    /** Forgets all pressed and held keys. */
    static void resetInput() {
        synchronized (keyLock) {
            for (int k = 0; k < KEYS; k++) {
                held[k] = hit[k] = rep[k] = pressed[k] = down[k] = repeated[k] = false;
            }
            lastHit = frameKey = -1;
        }
    }

    /* ---------------------------------------------------------------- text */

    /** Loads part of the text pack (its shared lines and those of the part) unless already loaded. */
    static void loadText(String pack, int part) {
        if (!pack.equals(textName) || part != textPart) {
            String s = readFile(pack);
            texts = s == null ? new String[0] : parseText(pack, s, part);
            textName = pack;
            textPart = part;
        }
    }

    /** Text id of the loaded text pack, "" when missing. */
    static String getText(int id) {
        String s = id >= 0 && id < texts.length ? texts[id] : null;
        return s == null ? "" : s;
    }

    /**
     * Parses "id text" lines; '#' lines are comments, "\n" is a newline, "\\" a backslash. A line
     * "@N" starts part N; the lines before the first one belong to every part.
     */
    static String[] parseText(String name, String s, int part) {
        String[] t = new String[64];
        int line = 0;
        int currentPart = part;
        for (int p = 0; p < s.length(); ) {
            int e = s.indexOf('\n', p);
            if (e < 0) {
                e = s.length();
            }
            String l = s.substring(p, e);
            p = e + 1;
            line++;
            if (l.endsWith("\r")) {
                l = l.substring(0, l.length() - 1);
            }
            if (l.trim().length() == 0 || l.charAt(0) == '#') {
                continue;
            }
            if (l.charAt(0) == '@') {
                currentPart = Integer.parseInt(l.substring(1).trim());
                continue;
            }
            if (currentPart != part) {
                continue;
            }
            int i = 0;
            while (i < l.length() && l.charAt(i) >= '0' && l.charAt(i) <= '9') {
                i++;
            }
            if (i == 0 || i > 6 || (i < l.length() && l.charAt(i) != ' ' && l.charAt(i) != '\t')) {
                throw new RuntimeException("text " + name + " line " + line + ": expected id and text");
            }
            int id = Integer.parseInt(l.substring(0, i));
            while (i < l.length() && (l.charAt(i) == ' ' || l.charAt(i) == '\t')) {
                i++;
            }
            StringBuffer b = new StringBuffer();
            for (; i < l.length(); i++) {
                char c = l.charAt(i);
                if (c == '\\' && i + 1 < l.length()) {
                    c = l.charAt(++i);
                    if (c == 'n') {
                        c = '\n';
                    }
                }
                b.append(c);
            }
            if (id >= t.length) {
                String[] grown = new String[Math.max(id + 1, t.length * 2)];
                System.arraycopy(t, 0, grown, 0, t.length);
                t = grown;
            }
            t[id] = b.toString();
        }
        return t;
    }

    /* ---------------------------------------------------------------- packs */

    /** Opens a pack (parsed once and cached); a missing pack opens empty. */
    static void openResource(String name) {
        if (name.equals(packName) && packItems != null) {
            return;
        }
        Object[] items = (Object[]) packs.get(name);
        if (items == null) {
            String s = readFile(name);
            items = s == null ? new Object[0] : parsePack(name, s);
            packs.put(name, items);
        }
        packName = name;
        packItems = items;
    }

    /** Raw byte item of the open pack, null if absent. */
    static byte[] getResource(int item) {
        Object o = readObject(item);
        if (o != null && !(o instanceof byte[])) {
            throw new RuntimeException("pack " + packName + " item " + item + ": not byte[]");
        }
        return (byte[]) o;
    }

    /** Typed array item of the open pack, null if absent. */
    static Object readObject(int item) {
        return packItems != null && item >= 0 && item < packItems.length ? packItems[item] : null;
    }

    /** Closes the open pack (it stays cached). */
    static void flush() {
        packItems = null;
        packName = null;
    }

    static void releaseResource(String name) {
    }

    static void loadResource(String name, int a, int b) {
    }

    /** Whole resource file as UTF-8 text, null if missing. */
    private static String readFile(String name) {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer b = new StringBuffer();
            char[] c = new char[1024];
            for (int n; (n = r.read(c, 0, c.length)) > 0; ) {
                b.append(c, 0, n);
            }
            r.close();
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException("pack " + name + ": " + e);
        }
    }

    /** Parses pack text into its items (index = item number, absent = null). */
    static synchronized Object[] parsePack(String name, String s) {
        src = s;
        srcName = name;
        pos = 0;
        back = null;
        srcItem = -1;
        Vector items = new Vector();
        for (String t; (t = token()) != null; ) {
            if (!t.startsWith("@")) {
                fail("expected @item, got '" + t + "'");
            }
            srcItem = (int) number(t.substring(1), 0, 0x7fff);
            String type = token();
            int br = type == null ? -1 : type.indexOf('[');
            String base = br < 0 ? "" : type.substring(0, br);
            int dims = (type == null ? 0 : type.length() - br) / 2;
            if (br < 0 || !(base.equals("byte") || base.equals("short") || base.equals("int"))
                    || dims > 3 || !type.substring(br).equals("[][][]".substring(0, dims * 2))) {
                fail("bad type '" + type + "'");
            }
            if (srcItem < items.size() && items.elementAt(srcItem) != null) {
                fail("defined twice");
            }
            if (srcItem >= items.size()) {
                items.setSize(srcItem + 1);
            }
            items.setElementAt(list(base.charAt(0), dims, false), srcItem);
        }
        Object[] a = new Object[items.size()];
        items.copyInto(a);
        src = null;
        return a;
    }

    /** Reads list elements up to '}' (nested) or the next item (top level). */
    private static Object list(char base, int dims, boolean nested) {
        Vector v = new Vector();
        int[] nums = new int[16];
        int n = 0;
        while (true) {
            String t = token();
            if (t == null || t.startsWith("@")) {
                if (nested) {
                    fail("missing '}'");
                }
                back = t;
                break;
            }
            if (t.equals("}")) {
                if (!nested) {
                    fail("unexpected '}'");
                }
                break;
            }
            if (dims == 1) {
                long min = base == 'b' ? -128 : base == 's' ? -32768 : Integer.MIN_VALUE;
                long max = base == 'b' ? 255 : base == 's' ? 65535 : 0xffffffffL;
                if (n == nums.length) {
                    int[] grown = new int[n * 2];
                    System.arraycopy(nums, 0, grown, 0, n);
                    nums = grown;
                }
                nums[n++] = (int) number(t, min, max);
            } else if (t.equals("null")) {
                v.addElement(null);
            } else if (t.equals("{")) {
                v.addElement(list(base, dims - 1, true));
            } else {
                fail("expected '{' or null, got '" + t + "'");
            }
        }
        if (dims == 1) {
            if (base == 'b') {
                byte[] a = new byte[n];
                for (int i = 0; i < n; i++) {
                    a[i] = (byte) nums[i];
                }
                return a;
            }
            if (base == 's') {
                short[] a = new short[n];
                for (int i = 0; i < n; i++) {
                    a[i] = (short) nums[i];
                }
                return a;
            }
            int[] a = new int[n];
            System.arraycopy(nums, 0, a, 0, n);
            return a;
        }
        Object[] a;
        int size = v.size();
        if (dims == 2) {
            a = base == 'b' ? (Object[]) new byte[size][] : base == 's' ? (Object[]) new short[size][] : new int[size][];
        } else {
            a = base == 'b' ? (Object[]) new byte[size][][] : base == 's' ? (Object[]) new short[size][][] : new int[size][][];
        }
        v.copyInto(a);
        return a;
    }

    /** Next token: '{', '}' or a run of other non-blank characters; '#' starts a comment. */
    private static String token() {
        if (back != null) {
            String t = back;
            back = null;
            return t;
        }
        int len = src.length();
        while (pos < len) {
            char c = src.charAt(pos);
            if (c == '#') {
                while (pos < len && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c <= ' ') {
                pos++;
            } else {
                break;
            }
        }
        if (pos >= len) {
            return null;
        }
        int start = pos++;
        char c = src.charAt(start);
        if (c != '{' && c != '}') {
            while (pos < len && (c = src.charAt(pos)) > ' ' && c != '{' && c != '}' && c != '#') {
                pos++;
            }
        }
        return src.substring(start, pos);
    }

    /** Decimal or 0x hex number, optionally negative, within min..max. */
    private static long number(String t, long min, long max) {
        long v = 0;
        try {
            boolean neg = t.startsWith("-");
            String digits = neg ? t.substring(1) : t;
            boolean hex = digits.startsWith("0x") || digits.startsWith("0X");
            digits = hex ? digits.substring(2) : digits;
            if (digits.length() == 0 || digits.length() > 10 || digits.charAt(0) == '+' || digits.charAt(0) == '-') {
                throw new NumberFormatException();
            }
            v = Long.parseLong(digits, hex ? 16 : 10);
            v = neg ? -v : v;
        } catch (NumberFormatException e) {
            fail("bad number '" + t + "'");
        }
        if (v < min || v > max) {
            fail("number out of range '" + t + "'");
        }
        return v;
    }

    private static void fail(String msg) {
        throw new RuntimeException("pack " + srcName + " item " + srcItem + ": " + msg);
    }

    /* ---------------------------------------------------------------- bytes and records */

    /** Big-endian short at off. */
    static short readShort(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
    }

    /** Writes v as a big-endian short at off. */
    static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /** Copies dst.length bytes from src[off..] into dst. */
    static void readBytes(byte[] src, int off, byte[] dst) {
        System.arraycopy(src, off, dst, 0, dst.length);
    }

    /** Copies src into dst at off. */
    static void writeBytes(byte[] dst, int off, byte[] src) {
        System.arraycopy(src, 0, dst, off, src.length);
    }

    /** Record 1 of record store name, null when absent. */
    static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Stores data as the single record of record store name. */
    static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        int len = data == null ? 0 : data.length;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /* ---------------------------------------------------------------- maths */

    /** Random int in min..maxExclusive-1; min when the range is empty. */
    static int random(int min, int maxExclusive) {
        return maxExclusive <= min ? min : min + rnd.nextInt(maxExclusive - min);
    }

    /** Cosine of angle (256 per turn), 1.0 = 256. */
    static int cos(int angle) {
        return cosTable[angle & 255];
    }

    /** Direction of (dx, dy) in 0..255: 0 = +x, 64 = +y. */
    static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx), ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        double t = ax >= ay ? (double) ay / ax : (double) ax / ay;
        // atan(t) for t in 0..1 (error < 0.005 rad), in 1/256 turns
        int a = (int) (t * (Math.PI / 4 + 0.273 * (1 - t)) * 128 / Math.PI + 0.5);
        if (ay > ax) {
            a = 64 - a;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    /** Quadratic Bezier through control point (x1,y1) at t = step/curveSteps into curveX/curveY. */
    static void curvePoint(int x0, int y0, int x1, int y1, int x2, int y2, int step) {
        long n = curveSteps > 0 ? curveSteps : 1, s = step, r = n - s;
        curveX = (int) ((r * r * x0 + 2 * r * s * x1 + s * s * x2) / (n * n));
        curveY = (int) ((r * r * y0 + 2 * r * s * y1 + s * s * y2) / (n * n));
    }

    /* ---------------------------------------------------------------- drawing */

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** Filled arc (clock wipe) on graphics. */
    static void drawSpotlight(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    /** Blends the ARGB row (tiled) over the rectangle of graphics; null row = nothing. */
    static void drawBackdrop(int[] argbRow, int x, int y, int w, int h) {
        if (argbRow == null || argbRow.length == 0) {
            return;
        }
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i += argbRow.length) {
                graphics.drawRGB(argbRow, 0, argbRow.length, i, j, Math.min(argbRow.length, x + w - i), 1, true);
            }
        }
    }

    /** Image from PNG bytes, null when they are not an image. */
    static Image createImage(byte[] b, int off, int len) {
        try {
            return Image.createImage(b, off, len);
        } catch (Exception e) {
            return null;
        }
    }
}
