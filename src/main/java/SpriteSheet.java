import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (image pieces), frames (a rect plus modules at offsets) and
 * animations (lists of frame, duration). All art is missing, so the sheet bytes only describe
 * geometry: a frame is drawn as an empty outline of its rect in the current palette's colour
 * (in a sheet with modules, a frame that places modules as those modules, filled), and text is
 * drawn with the device font.
 *
 * Sheet bytes (counts are 2 bytes big-endian, everything else 1 byte):
 * moduleCount, then per module w h (unsigned);
 * frameCount, then per frame x y (signed) w h (unsigned) partCount, then per part module dx dy (dx, dy signed);
 * animCount, then per animation aframeCount, then per aframe frame duration (unsigned; duration in
 * 50 ms ticks, 0 = hold). Missing trailing bytes read as 0.
 * Palette bytes: r g b per colour; colour 0 is used for drawing, colour 1 fills frames in a sheet
 * without modules, colour 1 + m fills module m.
 */
public class SpriteSheet {

	/** Width of the last measured or drawn text (widest line). */
	static int textWidth;

	/** Raw sheet bytes; null = not loaded. */
	byte[] data;
	/** Number of modules. */
	int moduleCount;
	/** Extra pixels between text lines (the font sets 2). */
	int lineSpacing;
	/** 4 bytes per frame: x, y (signed, relative to the anchor), w, h (read them with & 0xFF). */
	byte[] frameOffsets;

	private static final int[] TEXT = { 0xFFFFFF, 0xFFD040, 0x80FF80, 0x80C0FF };
	private static Font font;

	private int modules;       // offset of the module sizes in data
	private int[] frameParts;  // per frame: offset of its part count byte in data
	private int[] anims;       // per animation: offset of its aframe count byte in data
	private int[][] palettes;
	private int palette;
	private byte[] charMap;

	public SpriteSheet() {
	}

	/** Parses the sheet in d from off. A null d leaves the sheet empty and unloaded. */
	void load(byte[] d, int off) {
		data = d;
		frameOffsets = new byte[0];
		frameParts = anims = new int[0];
		moduleCount = 0;
		if (d == null) {
			return;
		}
		int p = off;
		moduleCount = word(p);
		modules = p + 2;
		p = modules + 2 * moduleCount;
		int n = word(p);
		p += 2;
		frameOffsets = new byte[4 * n];
		frameParts = new int[n];
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 4; k++) {
				frameOffsets[4 * i + k] = (byte) at(p + k);
			}
			frameParts[i] = p + 4;
			p += 5 + 3 * (at(p + 4) & 0xFF);
		}
		n = word(p);
		p += 2;
		anims = new int[n];
		for (int i = 0; i < n; i++) {
			anims[i] = p;
			p += 1 + 2 * (at(p) & 0xFF);
		}
		// Optional trailing r g b colours: the sheet's own palette, used while none is loaded.
		if (p + 3 <= d.length) {
			loadPalette(0, copy(d, p));
		}
	}

	private static byte[] copy(byte[] d, int from) {
		byte[] c = new byte[d.length - from];
		System.arraycopy(d, from, c, 0, c.length);
		return c;
	}

	/** Installs palette pal: r g b bytes per colour (null removes it). */
	void loadPalette(int pal, byte[] d) {
		if (pal < 0) {
			return;
		}
		if (palettes == null || pal >= palettes.length) {
			int[][] p = new int[pal + 1][];
			if (palettes != null) {
				System.arraycopy(palettes, 0, p, 0, palettes.length);
			}
			palettes = p;
		}
		int[] c = null;
		if (d != null) {
			c = new int[d.length / 3];
			for (int i = 0; i < c.length; i++) {
				c[i] = (d[3 * i] & 0xFF) << 16 | (d[3 * i + 1] & 0xFF) << 8 | d[3 * i + 2] & 0xFF;
			}
		}
		palettes[pal] = c;
	}

	/** Builds the images of modules first..last (-1 = to the end) for pal: nothing to build without art. */
	void buildModules(int pal, int first, int last, int unused) {
	}

	/** Frees pal's module images: none exist without art. */
	void freeModules(int pal, int unused) {
	}

	/** Frees everything; data becomes null. */
	void release() {
		load(null, 0);
		palettes = null;
		charMap = null;
	}

	/** Would drop raw module pixels after caching; the geometry in data is kept. */
	void setBusy(boolean b) {
	}

	/** Selects palette pal (the font calls setLoop(0) after loading). */
	void setLoop(int pal) {
		palette = pal;
	}

	/** Keeps the font's char-to-module map (text itself uses the device font). */
	void loadModules(byte[] map) {
		charMap = map;
	}

	/** Selects the palette used for drawing. */
	void setPart(int pal) {
		palette = pal;
	}

	/** Selects the palette used for drawing. */
	void setPalette(int pal) {
		palette = pal;
	}

	/**
	 * Draws frame at its anchor x,y: flags 1 flip X, 2 flip Y, 4 rotate 90° clockwise (after the flips).
	 * In a sheet with modules, a frame whose parts place modules is drawn as them (the art's pieces).
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
		if (g == null || frame < 0 || frameOffsets == null || frame >= frameOffsets.length / 4) {
			return;
		}
		int n = moduleCount > 0 ? partCount(frame) : 0;
		for (int i = 0; i < n; i++) {
			int p = frameParts[frame] + 1 + 3 * i, m = at(p) & 0xFF;
			if (m < moduleCount) {
				place(g, x, y, at(p + 1), at(p + 2), at(modules + 2 * m) & 0xFF, at(modules + 2 * m + 1) & 0xFF, flags, 1 + m);
			}
		}
		if (n == 0) {
			place(g, x, y, frameOffsets[4 * frame], frameOffsets[4 * frame + 1], frameOffsets[4 * frame + 2] & 0xFF,
					frameOffsets[4 * frame + 3] & 0xFF, flags, moduleCount > 0 ? -1 : 1);
		}
	}

	/** Draws the rect rx, ry, w, h (relative to the anchor x,y, after the flags) as outline(fill). */
	private void place(Graphics g, int x, int y, int rx, int ry, int w, int h, int flags, int fill) {
		if ((flags & 1) != 0) {
			rx = -rx - w;
		}
		if ((flags & 2) != 0) {
			ry = -ry - h;
		}
		if ((flags & 4) != 0) {
			int t = rx;
			rx = -ry - h;
			ry = t;
			t = w;
			w = h;
			h = t;
		}
		outline(g, x + rx, y + ry, w, h, fill);
	}

	/** Draws module m with its top-left at x,y (flag 4 swaps width and height). */
	void drawModule(Graphics g, int m, int x, int y, int flags) {
		if (g == null || m < 0 || m >= moduleCount) {
			return;
		}
		int w = at(modules + 2 * m) & 0xFF, h = at(modules + 2 * m + 1) & 0xFF;
		if ((flags & 4) != 0) {
			outline(g, x, y, h, w, 1 + m);
		} else {
			outline(g, x, y, w, h, 1 + m);
		}
	}

	/** Width of frame's rect (0 if out of range). */
	int frameWidth(int frame) {
		return rect(frame, 2);
	}

	/** Height of frame's rect (0 if out of range). */
	int frameHeight(int frame) {
		return rect(frame, 3);
	}

	/** Frame shown by aframe of anim (0 if out of range). */
	int frameIndex(int anim, int aframe) {
		return aframe < 0 || aframe >= animFrameCount(anim) ? 0 : at(anims[anim] + 1 + 2 * aframe) & 0xFF;
	}

	/** Number of aframes in anim (0 if out of range). */
	int animFrameCount(int anim) {
		return anims == null || anim < 0 || anim >= anims.length ? 0 : at(anims[anim]) & 0xFF;
	}

	/** Duration of aframe of anim in 50 ms ticks, 0 = hold (0 if out of range). */
	int animFrameDuration(int anim, int aframe) {
		return aframe < 0 || aframe >= animFrameCount(anim) ? 0 : at(anims[anim] + 2 + 2 * aframe) & 0xFF;
	}

	/** Number of modules placed in frame. */
	int partCount(int frame) {
		return frameParts == null || frame < 0 || frame >= frameParts.length ? 0 : at(frameParts[frame]) & 0xFF;
	}

	/** X offset of part i of frame. */
	int partX(int frame, int i) {
		return i < 0 || i >= partCount(frame) ? 0 : at(frameParts[frame] + 2 + 3 * i);
	}

	/** Y offset of part i of frame. */
	int partY(int frame, int i) {
		return i < 0 || i >= partCount(frame) ? 0 : at(frameParts[frame] + 3 + 3 * i);
	}

	/**
	 * Word-wraps s to maxWidth pixels at spaces (and inside words longer than a line) and at '\n'.
	 * Returns {lineCount, start0, end0, start1, end1, ...} as char offsets into s.
	 */
	short[] wrapText(String s, int maxWidth) {
		if (s == null) {
			s = "";
		}
		Font f = font();
		int len = s.length(), n = 0, i = 0;
		short[] r = new short[3 + 2 * len];
		do {
			int start = i, w = 0, space = -1, end = len, next = len + 1;
			for (; i < len; i++) {
				char c = s.charAt(i);
				if (c == '\n') {
					end = i;
					next = i + 1;
					break;
				}
				if (c == ' ') {
					space = i;
				}
				w += f.charWidth(c);
				if (w > maxWidth && i > start) {
					end = space > start ? space : i;
					next = space > start ? space + 1 : i;
					break;
				}
			}
			r[1 + 2 * n] = (short) start;
			r[2 + 2 * n] = (short) end;
			n++;
			i = next;
		} while (i <= len);
		short[] out = new short[1 + 2 * n];
		System.arraycopy(r, 0, out, 0, out.length);
		out[0] = (short) n;
		return out;
	}

	/**
	 * Draws lines firstLine..firstLine+nLines-1 (nLines -1 = all) of s as laid out by wrapText
	 * (null = split at '\n' only). The anchor places the block of lines; HCENTER/RIGHT apply per
	 * line. maxChars (-1 = all) limits the characters shown. g null only measures. Sets textWidth.
	 */
	void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int nLines, int anchor, int maxChars) {
		textWidth = 0;
		if (s == null) {
			return;
		}
		if (lines == null) {
			lines = wrapText(s, 0x7FFF);
		}
		if (firstLine < 0) {
			firstLine = 0;
		}
		int count = lines[0] - firstLine;
		if (nLines >= 0 && nLines < count) {
			count = nLines;
		}
		if (count <= 0) {
			return;
		}
		Font f = font();
		int pitch = lineHeight() + lineGap();
		int h = count * pitch - lineGap();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= f.getBaselinePosition();
		}
		if (g != null) {
			g.setFont(f);
			g.setColor(colour(true));
		}
		for (int k = 0; k < count; k++) {
			int start = lines[1 + 2 * (firstLine + k)], end = lines[2 + 2 * (firstLine + k)];
			if (end > s.length()) {
				end = s.length();
			}
			if (start > end) {
				start = end;
			}
			if (maxChars >= 0) {
				if (end - start > maxChars) {
					end = start + maxChars;
				}
				maxChars -= end - start;
			}
			String line = s.substring(start, end);
			int w = f.stringWidth(line), lx = x;
			if (w > textWidth) {
				textWidth = w;
			}
			if ((anchor & Graphics.HCENTER) != 0) {
				lx -= w / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx -= w;
			}
			if (g != null) {
				drawLine(g, line, lx, y + k * pitch, w, f);
			}
		}
	}

	/**
	 * Draws one line as the game's bitmap font did: each pixel is either the text colour or left
	 * as it was, so a line drawn again over itself changes nothing (the device font's smoothed
	 * edges would thicken on every frame).
	 */
	private static void drawLine(Graphics g, String line, int x, int y, int w, Font f) {
		int h = f.getHeight();
		if (w <= 0) {
			return;
		}
		Image img = Image.createImage(w, h);
		Graphics ig = img.getGraphics();
		ig.setFont(f);
		ig.setColor(0);
		ig.drawString(line, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		int c = 0xFF000000 | g.getColor();
		for (int i = 0; i < px.length; i++) {
			px[i] = (px[i] & 0xFF) < 0x80 ? c : 0;
		}
		g.drawImage(Image.createRGBImage(px, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws s (one line; '\n' still breaks) at x,y with a MIDP anchor; sets textWidth. */
	void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
		drawText(g, s, null, x, y, 0, -1, anchor, -1);
	}

	/** Sets textWidth to the width of s (widest line). */
	void measureText(String s, short[] unused) {
		drawText(null, s, null, 0, 0, 0, -1, 0, -1);
	}

	/** Height of a text line. */
	int lineHeight() {
		return font().getHeight();
	}

	/** Extra space between text lines (lineSpacing). */
	int lineGap() {
		return lineSpacing;
	}

	private static Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	/** Colour i of the current palette, or def when it has none. */
	private int colour(int i, int def) {
		int p = palette;
		if (palettes != null && p >= 0 && p < palettes.length && palettes[p] != null && palettes[p].length > i) {
			return palettes[p][i];
		}
		return def;
	}

	/** Colour 0 of the current palette; defaults: light grey for frames, TEXT[pal] for text. */
	private int colour(boolean text) {
		return colour(0, text ? TEXT[palette & 3] : 0xC0C0C0);
	}

	/**
	 * The placeholder of missing art: the rect's outline in colour 0, filled first with colour fill
	 * where the palette has one (opaque backdrops; -1 none). Module fill colours are 1 + module, and
	 * a filled module has no outline, so the pieces of a frame join. The caller's colour is kept.
	 */
	private void outline(Graphics g, int x, int y, int w, int h, int fill) {
		if (w > 0 && h > 0) {
			int keep = g.getColor();
			int c = fill < 0 ? -1 : colour(fill, -1);
			if (c != -1) {
				g.setColor(c);
				g.fillRect(x, y, w, h);
			}
			if (c == -1 || fill == 1 && moduleCount == 0) {
				g.setColor(colour(false));
				g.drawRect(x, y, w - 1, h - 1);
			}
			g.setColor(keep);
		}
	}

	private int rect(int frame, int k) {
		return frameOffsets == null || frame < 0 || frame >= frameOffsets.length / 4 ? 0 : frameOffsets[4 * frame + k] & 0xFF;
	}

	private int at(int i) {
		return data != null && i >= 0 && i < data.length ? data[i] : 0;
	}

	private int word(int i) {
		return (at(i) & 0xFF) << 8 | at(i + 1) & 0xFF;
	}
}
