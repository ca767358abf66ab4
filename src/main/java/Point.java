import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animation player on a SpriteSheet at a screen position. The statics hold the tile-map
 * layers and the sound channels.
 *
 * Map bytes: layout = widthCells heightCells (unsigned); cells = one signed byte per cell, row-major,
 * tile index or -1 (empty); tiles = r g b per tile index (placeholder colour of that tile).
 * Sound item bytes: either a tone list (program, then note length pairs: note = MIDI note 0..127 or
 * -1 rest, length in 50 ms ticks, unsigned), played as a MIDI file built in memory, or a raw
 * MIDI ("MThd") or WAV ("RIFF") file as a byte list.
 */
public class Point {

	/** Draw position (the frame's anchor). */
	int x, y;
	/** The sheet played. */
	SpriteSheet spriteSheet;
	/** Current animation, -1 = none. */
	int animation = -1;
	/** Current aframe index within the animation. */
	int frame;

	/** Per layer: {tileW, tileH, widthCells, heightCells, pixelW, pixelH}. */
	static int[][] mapInfo = new int[4][6];

	private static final int TICK = 50;
	private static final int[] TRANSFORMS = { 0, 2, 1, 3, 6, 4, 7, 5 };

	private int loops, time, flags;
	private boolean done;

	private static int viewW, viewH, tileW = 16, tileH = 16;
	private static byte[][] cells = new byte[4][];
	private static byte[][] tiles = new byte[4][];
	private static SpriteSheet[] tileSheets = new SpriteSheet[4];
	private static int[] cameraX = new int[4], cameraY = new int[4];

	private static byte[][] sounds = new byte[0][];
	private static int[] soundMs = new int[0];
	private static Player[] players = new Player[2];
	private static int[] playing = { -1, -1 };
	private static int[] volumes = { 100, 100 };
	private static long[] playEnd = new long[2];
	private static int[] serial = new int[2];
	private static boolean noAudio;

	public Point() {
	}

	public Point(SpriteSheet sheet, int x, int y) {
		spriteSheet = sheet;
		this.x = x;
		this.y = y;
	}

	/** Binds the sheet (the animation state is kept). */
	void setSheet(SpriteSheet sheet) {
		spriteSheet = sheet;
	}

	/**
	 * Starts anim (-1 = none), played loops times (-1 or below = forever, 0 = once). Does nothing
	 * when anim is already the current animation, so it can be called every frame.
	 */
	void setAnimation(int anim, int loops) {
		if (anim == animation) {
			return;
		}
		animation = anim;
		this.loops = loops < 0 ? -1 : loops == 0 ? 1 : loops;
		frame = time = 0;
		done = false;
	}

	/** Same as setAnimation(anim, -1). */
	void loopAnimation(int anim) {
		setAnimation(anim, -1);
	}

	/** Advances the animation by ms milliseconds (aframe durations are 50 ms ticks, 0 = hold). */
	void update(int ms) {
		int n = count();
		if (n == 0 || done || ms <= 0) {
			return;
		}
		if (frame >= n) {
			frame = n - 1;
		}
		time += ms > 1000 ? 1000 : ms;
		while (true) {
			int duration = spriteSheet.animFrameDuration(animation, frame) * TICK;
			if (duration == 0) {
				time = 0;
				done = frame == n - 1 && loops > 0;
				return;
			}
			if (time < duration) {
				return;
			}
			time -= duration;
			if (frame + 1 < n) {
				frame++;
			} else if (loops < 0 || --loops > 0) {
				frame = 0;
			} else {
				time = 0;
				done = true;
				return;
			}
		}
	}

	/** Draws the current frame at x,y into Platform.graphics; nothing without a playable animation. */
	void draw() {
		int n = count();
		if (n > 0) {
			spriteSheet.drawFrame(Platform.graphics, spriteSheet.frameIndex(animation, frame < n ? frame : n - 1), x, y, flags, 0, 0);
		}
	}

	/** True once a counted animation has played out (or when nothing can play). */
	boolean isFinished() {
		return done || count() == 0;
	}

	/** Sets a MIDP Sprite transform (0 none, 2 mirror, ...). */
	void setTransform(int t) {
		flags = TRANSFORMS[t & 7];
	}

	private int count() {
		return spriteSheet == null || animation < 0 ? 0 : spriteSheet.animFrameCount(animation);
	}

	/** Sets the view size and tile size used by the map layers. */
	static void initView(int w, int h, int tw, int th) {
		viewW = w;
		viewH = h;
		tileW = tw > 0 ? tw : 16;
		tileH = th > 0 ? th : 16;
	}

	/** Builds layer from layout, cells and tiles bytes (see class comment); the last four arguments are unused. */
	static void loadMap(int layer, byte[] layout, byte[] cellBytes, byte[] tileBytes, SpriteSheet tileSheet, boolean unusedFlag, int unusedA, int unusedB, int unusedC) {
		reset(layer);
		int n = cellBytes == null ? 0 : cellBytes.length;
		int w = layout != null && layout.length > 0 ? layout[0] & 0xFF : n;
		int h = layout != null && layout.length > 1 ? layout[1] & 0xFF : w > 0 ? n / w : 0;
		cells[layer] = cellBytes;
		tiles[layer] = tileBytes;
		tileSheets[layer] = tileSheet;
		int[] m = mapInfo[layer];
		m[0] = tileW;
		m[1] = tileH;
		m[2] = w;
		m[3] = h;
		m[4] = w * tileW;
		m[5] = h * tileH;
	}

	/** Sets the map pixel shown at the view's top-left corner. */
	static void setCamera(int layer, int x, int y) {
		cameraX[layer] = x;
		cameraY[layer] = y;
	}

	/**
	 * Draws the cells of layer visible in the view (placed at left,top) as rects in their tile colour;
	 * a tile without a colour is drawn as the tile sheet's frame of that index.
	 */
	static void drawBackground(Graphics g, int layer, int left, int top) {
		byte[] c = cells[layer];
		int[] m = mapInfo[layer];
		if (g == null || c == null) {
			return;
		}
		int tw = m[0], th = m[1], vw = viewW > 0 ? viewW : m[4], vh = viewH > 0 ? viewH : m[5];
		int cx = cameraX[layer], cy = cameraY[layer];
		int cl = g.getClipX(), ct = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(left, top, vw, vh);
		byte[] t = tiles[layer];
		for (int j = Math.max(0, cy / th); j < m[3] && j * th - cy < vh; j++) {
			for (int i = Math.max(0, cx / tw); i < m[2] && i * tw - cx < vw; i++) {
				int v = i + j * m[2] < c.length ? c[i + j * m[2]] : -1;
				int px = left + i * tw - cx, py = top + j * th - cy;
				if (v < 0) {
					continue;
				}
				if (t != null && 3 * v + 2 < t.length) {
					g.setColor((t[3 * v] & 0xFF) << 16 | (t[3 * v + 1] & 0xFF) << 8 | t[3 * v + 2] & 0xFF);
					g.fillRect(px, py, tw, th);
				} else if (tileSheets[layer] != null) {
					tileSheets[layer].drawFrame(g, v, px, py, 0, 0, 0);
				}
			}
		}
		g.setClip(cl, ct, cw, ch);
	}

	/** Frees layer. */
	static void reset(int layer) {
		cells[layer] = tiles[layer] = null;
		tileSheets[layer] = null;
		mapInfo[layer] = new int[6];
	}

	/** Makes room for sound ids 0..n-1. */
	static void prepareSound(int n) {
		if (n > sounds.length) {
			byte[][] s = new byte[n][];
			int[] ms = new int[n];
			System.arraycopy(sounds, 0, s, 0, sounds.length);
			System.arraycopy(soundMs, 0, ms, 0, soundMs.length);
			sounds = s;
			soundMs = ms;
		}
	}

	/** Loads sound id from item id of pack (see class comment for the item bytes). */
	static void loadSound(String pack, int id, boolean b) {
		if (id < 0) {
			return;
		}
		Platform.openResource(pack);
		byte[] d = Platform.getResource(id);
		Platform.flush();
		prepareSound(id + 1);
		sounds[id] = null;
		if (d == null || d.length == 0) {
			return;
		}
		if (d.length > 4 && (d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd' || d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F')) {
			sounds[id] = d;
			soundMs[id] = 3000;
			return;
		}
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(0);
		track.write(0xC0);
		track.write(d[0] & 0x7F);
		int wait = 0, ms = 0;
		for (int i = 1; i + 1 < d.length; i += 2) {
			int len = (d[i + 1] & 0xFF) * TICK;
			ms += len;
			if (d[i] < 0) {
				wait += len;
				continue;
			}
			delta(track, wait);
			track.write(0x90);
			track.write(d[i]);
			track.write(100);
			delta(track, len);
			track.write(0x80);
			track.write(d[i]);
			track.write(0);
			wait = 0;
		}
		delta(track, wait);
		track.write(0xFF);
		track.write(0x2F);
		track.write(0);
		int n = track.size();
		// format 0, one track, 500 ticks per quarter at the default 120 bpm: 1 tick = 1 ms
		byte[] head = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xF4,
				'M', 'T', 'r', 'k', (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
		byte[] file = new byte[head.length + n];
		System.arraycopy(head, 0, file, 0, head.length);
		System.arraycopy(track.toByteArray(), 0, file, head.length, n);
		sounds[id] = file;
		soundMs[id] = ms;
	}

	private static void delta(ByteArrayOutputStream track, int ticks) {
		for (int shift = 21; shift > 0; shift -= 7) {
			if (ticks >> shift != 0) {
				track.write(ticks >> shift & 0x7F | 0x80);
			}
		}
		track.write(ticks & 0x7F);
	}

	/** Frees sound id (stopping it if it plays). */
	static void unloadSound(int id) {
		for (int ch = 0; ch < 2; ch++) {
			if (playing[ch] == id) {
				stopSound(ch);
			}
		}
		if (id >= 0 && id < sounds.length) {
			sounds[id] = null;
		}
	}

	/**
	 * Plays sound id on channel ch (0 or 1), loops times (-1 = forever, 0 = once) at volume 0..100;
	 * nothing if id already plays there. The player is created on its own thread, so the game never
	 * waits for it. Without working audio the channel still reports the sound as playing for its
	 * length, so the game's bookkeeping stays the same.
	 */
	static void playSound(int ch, int id, int loops, int volume, int priority) {
		if (ch < 0 || ch > 1 || id < 0 || id >= sounds.length || sounds[id] == null || playing[ch] == id && isPlaying(ch)) {
			return;
		}
		stopSound(ch);
		final int channel = ch, plays = loops < 0 ? -1 : loops == 0 ? 1 : loops, startSerial = serial[ch];
		final int level = volume < 0 ? 0 : volume > 100 ? 100 : volume;
		final long length = plays < 0 ? Long.MAX_VALUE / 2 : (long) soundMs[id] * plays;
		final byte[] d = sounds[id];
		playing[ch] = id;
		volumes[ch] = level;
		playEnd[ch] = noAudio ? System.currentTimeMillis() + length : Long.MAX_VALUE;
		if (!noAudio) {
			new Thread() {
				public void run() {
					startPlayer(channel, startSerial, d, plays, level, length);
				}
			}.start();
		}
	}

	private static void startPlayer(int ch, int startSerial, byte[] d, int plays, int level, long length) {
		Player p = null;
		try {
			p = Manager.createPlayer(new ByteArrayInputStream(d), d[0] == 'R' ? "audio/x-wav" : "audio/midi");
			if (p == null || p.getState() == Player.CLOSED) {
				throw new MediaException("no audio");
			}
			p.realize();
			p.prefetch();
			p.setLoopCount(plays);
			VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
			synchronized (players) {
				if (serial[ch] == startSerial) {
					players[ch] = p;
					p.start();
					return;
				}
			}
		} catch (Throwable e) {
			noAudio = true;
			synchronized (players) {
				if (serial[ch] == startSerial) {
					players[ch] = null;
					playEnd[ch] = System.currentTimeMillis() + length;
				}
			}
		}
		try {
			if (p != null) {
				p.close();
			}
		} catch (Throwable e) {
		}
	}

	/** True while channel ch plays. */
	static boolean isPlaying(int ch) {
		if (ch < 0 || ch > 1 || playing[ch] < 0) {
			return false;
		}
		Player p = players[ch];
		if (p != null) {
			return p.getState() == Player.STARTED;
		}
		return System.currentTimeMillis() < playEnd[ch];
	}

	/** Stops channel ch. */
	static void stopSound(int ch) {
		if (ch < 0 || ch > 1) {
			return;
		}
		Player p;
		synchronized (players) {
			serial[ch]++;
			p = players[ch];
			players[ch] = null;
			playing[ch] = -1;
			playEnd[ch] = 0;
		}
		try {
			if (p != null) {
				p.close();
			}
		} catch (Throwable e) {
		}
	}

	/** Id of the sound last started on ch, -1 after a stop. */
	static int currentSound(int ch) {
		return ch < 0 || ch > 1 ? -1 : playing[ch];
	}

	/** The volume (0..100) of the sound last started on ch. */
	static int getVolume(int ch) {
		return ch < 0 || ch > 1 ? 0 : volumes[ch];
	}

	/** Nothing to flush: players start at once. */
	static void flushSound() {
	}

	/** Stops all channels and frees all sounds. */
	static void releaseAll() {
		stopAll();
		sounds = new byte[0][];
		soundMs = new int[0];
	}

	/** Stops all channels. */
	static void stopAll() {
		stopSound(0);
		stopSound(1);
	}
}
