/*
 * The MIDlet: creates the game canvas, shows it and starts the game's frame loop. The canvas ends
 * the MIDlet itself (notifyDestroyed) when the game sets exitState to -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOTGR extends MIDlet {
	/** The running MIDlet; the game reads its JAD properties through both names. */
	static MIDlet midlet, instance;
	static Canvas canvas;

	protected void startApp() {
		if (canvas == null) {
			midlet = instance = this;
			GameCanvasBase game = new GameCanvasBase(this, Display.getDisplay(this));
			canvas = game;
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
