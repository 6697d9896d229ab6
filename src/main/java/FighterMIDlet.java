/*
 * Builds one FighterCanvas on the first startApp, reuses it on later calls and shows it, while
 * exitGame stops the canvas's loop before telling the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FighterMIDlet extends MIDlet {
	FighterCanvas canvas = null;

	public void startApp() {
		if (canvas == null) {
			canvas = new FighterCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exitGame() {
		canvas.stopRequested = true;
		destroyApp(true);
		notifyDestroyed();
	}
}
