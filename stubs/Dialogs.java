/*
 * Stand-in for the maker's "more games" promotion screen (an outside library that is missing).
 * This is a plain local stand-in: it opens a panel with the text it is given, draws it in the
 * device font with a short hint line, and closes on select or back. It has nothing to promote
 * and opens no connection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialogs {
    /** Screen size remembered by the init call; 0 means "use the clip of the Graphics". */
    private static int width;
    private static int height;
    /** True between show(String, int) and a closing key. */
    private static boolean open;
    private static String text = "";
    /** First wrapped line shown; up and down move it when the text does not fit. */
    private static int scroll;

    private static final String HINT = "PRESS 5 TO CLOSE";
    private static final int MARGIN = 8;
    private static final int PAD = 4;

    /** Init at loading time: only the screen size is kept. */
    public static void show(Object midlet, Object canvas, int w, int h) {
        width = w;
        height = h;
        open = false;
    }

    /** The promotion item of the main menu is shown, so the screen can be opened from there. */
    public static boolean isEnabled() {
        return true;
    }

    /** Opens the panel with the given text. The mode (0 at the only call site) is not used. */
    public static void show(String message, int mode) {
        text = message == null ? "" : message;
        scroll = 0;
        open = true;
    }

    /**
     * Takes the game's dialog codes: 21 up, 22 down (23 left and 24 right do nothing), 25 select
     * and 26 back close the panel. Returns true when the panel is closed.
     */
    public static boolean handleInput(int code) {
        if (!open) {
            return true;
        }
        switch (code) {
            case 21:
                if (scroll > 0) {
                    scroll--;
                }
                break;
            case 22:
                scroll++; // clamped in draw, where the line count is known
                break;
            case 25:
            case 26:
                open = false;
                return true;
            default:
                break;
        }
        return false;
    }

    /** Draws the panel: a filled rectangle with a border, the wrapped text and the hint line. */
    public static void draw(Graphics g) {
        if (!open) {
            return;
        }
        int w = width > 0 ? width : g.getClipWidth();
        int h = height > 0 ? height : g.getClipHeight();
        Font font = Font.getDefaultFont();
        int lineH = font.getHeight();

        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0x202840);
        g.fillRect(MARGIN, MARGIN, w - 2 * MARGIN, h - 2 * MARGIN);
        g.setColor(0xD0D0D0);
        g.drawRect(MARGIN, MARGIN, w - 2 * MARGIN - 1, h - 2 * MARGIN - 1);

        String[] lines = wrap(text, font, w - 2 * (MARGIN + PAD));
        int top = MARGIN + PAD;
        int bottom = h - MARGIN - PAD - lineH - PAD; // room left for the hint line
        int visible = Math.max(1, (bottom - top) / lineH);
        int maxScroll = Math.max(0, lines.length - visible);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < visible && scroll + i < lines.length; i++) {
            g.drawString(lines[scroll + i], w / 2, top + i * lineH, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xD0D050);
        g.drawString(HINT, w / 2, h - MARGIN - PAD, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** Ending sequence: there is nothing to promote, so the normal ending path is taken. */
    public static boolean isConfirmed() {
        return false;
    }

    /** Splits s into lines no wider than maxW, breaking at spaces, at '\n' and inside long words. */
    private static String[] wrap(String s, Font font, int maxW) {
        java.util.Vector out = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                out.addElement(line.toString().trim());
                line.setLength(0);
                i++;
                continue;
            }
            if (c == ' ') {
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(' ') <= maxW) {
                    line.append(' ');
                }
                i++;
                continue;
            }
            int end = i;
            while (end < n && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                end++;
            }
            String word = s.substring(i, end);
            if (font.stringWidth(line.toString()) + font.stringWidth(word) <= maxW) {
                line.append(word);
                i = end;
            } else if (line.length() > 0) {
                out.addElement(line.toString().trim());
                line.setLength(0);
            } else {
                // a single word wider than the panel is cut where it stops fitting
                int k = 1;
                while (k < word.length() && font.substringWidth(word, 0, k + 1) <= maxW) {
                    k++;
                }
                out.addElement(word.substring(0, k));
                i += k;
            }
        }
        if (line.length() > 0) {
            out.addElement(line.toString().trim());
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }
}
