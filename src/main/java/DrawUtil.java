/*
 * Small drawing helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil {

    /**
     * Draws a marker glyph with its top-left corner at x,y: data as an Image if it is one,
     * otherwise a small left-pointing triangle in the current colour. flags is unused.
     */
    static void drawMarker(Graphics g, Object data, int x, int y, int flags) {
        if (data instanceof Image) {
            g.drawImage((Image) data, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.fillTriangle(x, y + 3, x + 5, y, x + 5, y + 6);
        }
    }
}
