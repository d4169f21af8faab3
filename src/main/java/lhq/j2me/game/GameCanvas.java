/*
 * Runs the game loop on its own thread and routes display events to GameState.currentState: each
 * frame the loop calls update, repaints and sleeps so that a frame lasts at least frameDelayMs.
 * Painting centres the fixed screenWidth by screenHeight view in the canvas and blacks out the
 * margins, and pointer coordinates are shifted by the same offsets. Key presses are recorded per
 * slot from keyToSlot with their time and in a short newest-first history, which getKeyPressTime
 * and matchesKeySequence read back and clearKeyState resets. The static screen field must hold the
 * first state before construction; it is entered once and then cleared.
 */
package lhq.j2me.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	// soft key left
	public static int softKeyLeft = -6;
	// soft key right
	public static int softKeyRight = -7;
	private static boolean doubleBuffered = false;
	private static boolean wasPaused = false;
	/**
	 * Offset of the view inside the canvas; -1 until the first paint computes it.
	 */
	private static int offsetX = -1;
	private static int offsetY = -1;
	private static int frameCounter = 0;
	private static Image buffer;
	private static Graphics bufferGraphics;
	private static boolean running = true;
	/**
	 * Target length of one frame in milliseconds; run sleeps off whatever update and painting
	 * leave of it, so 100 gives at most ten frames a second.
	 */
	private static int frameDelayMs = 100;
	public static GameState screen;
	public static GameDatabase gameDb;
	/**
	 * Time of the last press for each key slot from keyToSlot (eleven slots), 0 while the key is
	 * up.
	 */
	private static long[] keyPressTimes = new long[11];
	/**
	 * The last ten slotted key codes, newest at index 0, with their press times at the same index
	 * in recentKeyTimes.
	 */
	private static int[] recentKeys = new int[10];
	private static long[] recentKeyTimes = new long[10];
	/**
	 * Per-button action indices for the pressed and released looks, filled by loadButtonCodes.
	 */
	private static int[] downCodes = new int[11];
	private static int[] upCodes = new int[11];
	/**
	 * Set at the end of the constructor; paint does nothing before then.
	 */
	private static boolean ready = false;

	public GameCanvas() {
		setFullScreenMode(true);
		GameState.canvas = this;
		// The first state comes from the static screen field, so it must be assigned before the
		// canvas is built.
		if (screen == null) {
			System.out.println("error: Cvs.initScreen is null!");
		} else {
			loadButtonCodes(null, 0);
			loadButtonCodes(null, 1);
			loadButtonCodes(null, 2);
			loadButtonCodes(null, 3);
			loadButtonCodes(null, 4);
			loadButtonCodes(null, 5);
			loadButtonCodes(null, 6);
			loadButtonCodes(null, 7);
			loadButtonCodes(null, 8);
			loadButtonCodes(null, 9);
			loadButtonCodes(null, 10);
			if (doubleBuffered) {
				buffer = Image.createImage(GameState.screenWidth, GameState.screenHeight);
				bufferGraphics = buffer.getGraphics();
			}
			// The record store is opened once and shared; stop closes it.
			if (gameDb == null) gameDb = new GameDatabase("GameDB");
			// Entered before the loop thread starts, so the first update already has a current
			// state.
			screen.enter(null);
			screen = null;
			new Thread(this).start();
		}
		ready = true;
	}

	/**
	 * Losing the display pauses the whole MIDlet.
	 */
	public final void hideNotify() {
		GameState.midlet.pause();
	}

	/**
	 * Nothing restarts here; run keeps polling and resumes updates once this canvas is current
	 * again.
	 */
	public final void showNotify() {
	}

	public final void paint(Graphics g) {
		// Skips painting while another displayable is shown or before the constructor has
		// finished.
		if (GameState.display.getCurrent() != this || !ready) return;
		if (doubleBuffered) {
			if (offsetX == -1) {
				// Centres the view: a 240×320 canvas with a 176×208 view gives offsetX 32 and
				// offsetY 56, and a canvas smaller than the view gives negative offsets.
				offsetX = (getWidth() - GameState.screenWidth) / 2;
				offsetY = (getHeight() - GameState.screenHeight) / 2;
			}
			// paint buffer
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			bufferGraphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			// The state paints into the off-screen buffer, which Sprite.drawBuffer then copies to
			// the canvas at the centring offsets.
			GameState.currentState.paint(bufferGraphics);
			Sprite.drawBuffer(g, buffer, 0, 0, GameState.screenWidth, GameState.screenHeight, 0, offsetX, offsetY, getWidth(), getHeight());
		} else {
			if (offsetX == -1) {
				offsetX = (getWidth() - GameState.screenWidth) / 2;
				offsetY = (getHeight() - GameState.screenHeight) / 2;
			}
			// paint copy of stage
			g.translate(offsetX, offsetY);
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			GameState.currentState.paint(g);
			// paint background borders when the display is larger than view size
			if (offsetX > 0 || offsetY > 0) {
				g.setColor(0);
				// The clip is widened to the whole canvas in translated coordinates, so the margin
				// strips outside the view can be filled.
				g.setClip(-offsetX, -offsetY, getWidth(), getHeight());
				if (offsetX > 0) {
					g.fillRect(-offsetX, -offsetY, offsetX, getHeight());
					g.fillRect(GameState.screenWidth, -offsetY, getWidth() - GameState.screenWidth - offsetX, getHeight());
				}
				if (offsetY > 0) {
					g.fillRect(-offsetX, -offsetY, getWidth(), offsetY);
					g.fillRect(-offsetX, GameState.screenHeight, getWidth(), getHeight() - GameState.screenHeight - offsetY);
				}
			}
			g.translate(0, 0);
		}
		// paint simulation buttons
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
		paintSprite(g, null);
	}

	public final void run() {
		try {
			long oldTime = 0, newTime = 0;
			while (running) {
				// wait while another displayable is shown (and read the display again, not a cached value)
				if (GameState.display.getCurrent() != this) Thread.sleep(frameDelayMs);
				if (GameState.display.getCurrent() == this) {
					oldTime = System.currentTimeMillis();
					// update stage state
					if (GameState.currentState != null) {
						GameState.currentState.update();
						// repaint canvas
						repaint();
					}
					serviceRepaints();
					newTime = System.currentTimeMillis();
					// Frame pacing: if update and paint took 30 ms, the thread sleeps 70 ms to
					// fill the 100 ms frame; a slower frame gets no sleep.
					if (newTime - oldTime < frameDelayMs) {
						Thread.sleep(frameDelayMs - (newTime - oldTime));
					}
				}
			}
			// Reached when stop clears running; an exception in the loop skips this and ends the
			// thread.
			GameState.midlet.notifyDestroyed();
		} catch (Exception exit) {
			exit.printStackTrace();
		}
	}

	/**
	 * Closes the database first, then lets run finish its current frame and destroy the MIDlet.
	 */
	public static void stop() {
		gameDb.close();
		running = false;
	}

	public final int getGameAction(int keyCode) {
		try {
			// The platform mapping is used when it accepts the code; the keypad fallback runs only
			// when it throws.
			return super.getGameAction(keyCode);
		} catch (Exception e) {
			// fall back to numeric keypad directions
			if (keyCode == 50) {
				return UP;
			} else if (keyCode == 56) {
				return DOWN;
			} else if (keyCode == 52) {
				return LEFT;
			} else if (keyCode == 54) {
				return RIGHT;
			}
		}
		// Reached when no direction was found: the key code itself comes back.
		return keyCode;
	}

	public final void keyReleased(int keyCode) {
		if (GameState.display.getCurrent() != this) return;
		// The state sees the release before the slot time is cleared, so it can still read how
		// long the key was held through getKeyPressTime.
		GameState.currentState.handleKeyRelease(keyCode);
		// record key stats
		int slot = keyToSlot(keyCode);
		if (slot >= 0) {
			keyPressTimes[slot] = 0;
		}
	}

	public final void keyPressed(int keyCode) {
		if (GameState.display.getCurrent() != this) return;
		// record key stats
		int slot = keyToSlot(keyCode);
		if (slot >= 0) {
			keyPressTimes[slot] = System.currentTimeMillis();
			// record recent key press data
			for (int i = recentKeys.length - 1; i > 0; i--) {
				recentKeys[i] = recentKeys[i - 1];
				recentKeyTimes[i] = recentKeyTimes[i - 1];
			}
			recentKeys[0] = keyCode;
			recentKeyTimes[0] = keyPressTimes[slot];
		}
		// Recording happens before dispatch, so the state's handleKey already sees this press in
		// the history.
		GameState.currentState.handleKey(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		if (GameState.display.getCurrent() != this) return;
		Sprite button = pressButtonAt(x, y);
		// adjust x and y offset
		if (button == null) GameState.currentState.handlePointer(x - offsetX, y - offsetY);
	}

	public final void pointerReleased(int x, int y) {
		if (GameState.display.getCurrent() != this) return;
		if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[0], 0);
			keyReleased(getKeyCode(UP));
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[1], 0);
			keyReleased(getKeyCode(DOWN));
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[2], 0);
			keyReleased(getKeyCode(LEFT));
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[3], 0);
			keyReleased(getKeyCode(RIGHT));
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[4], 0);
			keyReleased(getKeyCode(FIRE));
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[5], 0);
			keyReleased('1');
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[6], 0);
			keyReleased('3');
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[7], 0);
			keyReleased('7');
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[8], 0);
			keyReleased('9');
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[9], 0);
			keyReleased(softKeyLeft);
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(upCodes[10], 0);
			keyReleased(softKeyRight);
		}
	}

	public final void pointerDragged(int x, int y) {
		if (GameState.display.getCurrent() != this) return;
		Sprite button = pressButtonAt(x, y);
		boolean pressed = null != button;
		if (pressed) {
			((Sprite) null).setAction(upCodes[0], 0);
			keyReleased(getKeyCode(UP));
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[1], 0);
			keyReleased(getKeyCode(DOWN));
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[2], 0);
			keyReleased(getKeyCode(LEFT));
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[3], 0);
			keyReleased(getKeyCode(RIGHT));
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[4], 0);
			keyReleased(getKeyCode(FIRE));
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[5], 0);
			keyReleased('1');
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[6], 0);
			keyReleased('3');
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[7], 0);
			keyReleased('7');
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[8], 0);
			keyReleased('9');
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[9], 0);
			keyReleased(softKeyLeft);
		}
		if (pressed) {
			((Sprite) null).setAction(upCodes[10], 0);
			keyReleased(softKeyRight);
		}
		if (button != null) return;
	}

	/**
	 * Returns the press time of a held key, 0 once it is released or cleared, and -1 for a key
	 * with no slot.
	 */
	public final long getKeyPressTime(int key) {
		int slot = keyToSlot(key);
		if (slot >= 0) {
			return keyPressTimes[slot];
		} else {
			return -1;
		}
	}

	/**
	 * keyCodes is given oldest first while the history is newest first, so the last code is
	 * compared with recentKeys[0]. For {4,5,6} the history must start with 6, 5, 4, and the newest
	 * and oldest of those three presses must lie at most timeInterval ms apart.
	 */
	public final boolean matchesKeySequence(int[] keyCodes, long timeInterval) {
		if (keyCodes.length > recentKeys.length) return false;
		// check if key sequence matches
		for (int i = keyCodes.length - 1, j = 0; i >= 0; i--, j++) {
			if (recentKeys[j] != keyCodes[i]) return false;
		}
		// check if key sequence is within specified time interval
		if (recentKeyTimes[0] - recentKeyTimes[keyCodes.length - 1] > timeInterval) return false;
		return true;
	}

	/**
	 * Forgets held keys and the whole history, so a key pressed before a dialog opens neither
	 * counts as held nor completes a sequence afterwards.
	 */
	public static void clearKeyState() {
		for (int i = 0; i < keyPressTimes.length; i++) {
			keyPressTimes[i] = 0;
		}
		for (int i = 0; i < recentKeyTimes.length; i++) {
			recentKeyTimes[i] = 0;
		}
		for (int i = 0; i < recentKeys.length; i++) {
			recentKeys[i] = 0;
		}
	}

	/**
	 * Search specified sprite button, find "up" and "down" frame code
	 */
	private void loadButtonCodes(Sprite button, int index) {
		// Without a sprite the slot keeps action index 0 for both looks.
		if (button != null) {
			upCodes[index] = button.findAction("up");
			downCodes[index] = button.findAction("down");
			button.width = getWidth();
			button.height = getHeight();
		}
	}

	/**
	 * Maps the specified key code to a key slot ID. The key slot ID is a unique
	 * id used for storing information about this key in arrays.
	 */
	private int keyToSlot(int keyCode) {
		// The 1, 3, 7 and 9 keys and the soft keys are matched by code before getGameAction, so
		// they keep slots 5 to 10 whatever game action the device gives them; the arrows and FIRE
		// get slots 0 to 4.
		if (keyCode == '1') {
			return 5;
		} else if (keyCode == '3') {
			return 6;
		} else if (keyCode == '7') {
			return 7;
		} else if (keyCode == '9') {
			return 8;
		} else if (keyCode == softKeyLeft) {
			return 9;
		} else if (keyCode == softKeyRight) {
			return 10;
		}
		keyCode = getGameAction(keyCode);
		if (keyCode == UP) {
			return 0;
		} else if (keyCode == DOWN) {
			return 1;
		} else if (keyCode == LEFT) {
			return 2;
		} else if (keyCode == RIGHT) {
			return 3;
		} else if (keyCode == FIRE) {
			return 4;
		}
		// Key has no slot ID
		return -1;
	}

	private static boolean isOverButton(Sprite button, int x, int y) {
		if (button != null) {
			int[][] hitBoxes = button.getCurrentFrameBoxes();
			if (hitBoxes != null) {
				// Only the first box of the current frame counts, offset by the sprite position
				// and tested with strict bounds: a box {-10,-10,20,20} at (50,50) accepts x and y
				// from 41 to 59.
				if (x > hitBoxes[0][0] + button.x && x < hitBoxes[0][0] + button.x + hitBoxes[0][2] && y > hitBoxes[0][1] + button.y && y < hitBoxes[0][1] + button.y + hitBoxes[0][3]) {
					return true;
				}
			}
		}
		return false;
	}

	private Sprite pressButtonAt(int x, int y) {
		if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[0], 0);
			keyPressed(getKeyCode(UP));
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[1], 0);
			keyPressed(getKeyCode(DOWN));
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[2], 0);
			keyPressed(getKeyCode(LEFT));
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[3], 0);
			keyPressed(getKeyCode(RIGHT));
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[4], 0);
			keyPressed(getKeyCode(FIRE));
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[5], 0);
			keyPressed('1');
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[6], 0);
			keyPressed('3');
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[7], 0);
			keyPressed('7');
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[8], 0);
			keyPressed('9');
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[9], 0);
			keyPressed(softKeyLeft);
			return null;
		} else if (isOverButton(null, x, y)) {
			((Sprite) null).setAction(downCodes[10], 0);
			keyPressed(softKeyRight);
			return null;
		}
		return null;
	}

	/**
	 * Draws the sprite at its own position and releases it on every call.
	 */
	private static void paintSprite(Graphics g, Sprite button) {
		if (button != null) {
			button.draw(g, 0, 0);
			Sprite.release(button);
		}
	}
}
