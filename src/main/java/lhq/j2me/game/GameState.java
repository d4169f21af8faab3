package lhq.j2me.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen. The canvas updates and paints the current state and
 * hands it the keys; a state entered over another keeps it as its base state
 * and returns to it when it finishes.
 */
public abstract class GameState {
	public static MIDlhq midlet;
	public static Display display;
	public static GameCanvas canvas;
	public static int screenWidth;
	public static int screenHeight;
	/** The state the canvas runs */
	public static GameState currentState;
	/** The state underneath this one */
	public GameState baseState;

	public void enter(GameState previous) {
		baseState = previous;
		currentState = this;
	}

	/** Returns to the state underneath. */
	public void finish() {
		currentState = baseState;
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void handleKey(int keyCode) {
	}

	public void handleKeyRelease(int keyCode) {
	}

	public void handlePointer(int x, int y) {
	}

	/** A script command; true when the script waits for this state to finish. */
	public boolean handleCommand(String command, String[] args) {
		return false;
	}
}
