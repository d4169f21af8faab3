package lhq.j2me.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base: the first start creates the display and the canvas, which enters
 * GameCanvas.screen; a later start shows the canvas again where it was.
 */
public abstract class MIDlhq extends MIDlet {

	protected void startApp() {
		if (GameState.midlet == null) {
			GameState.midlet = this;
			GameState.display = Display.getDisplay(this);
		}
		if (GameState.canvas == null) new GameCanvas();
		GameState.display.setCurrent(GameState.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stop();
	}

	/** Called when the canvas is hidden. */
	public final void pause() {
		onHideNotify();
	}

	public void onHideNotify() {
	}
}
