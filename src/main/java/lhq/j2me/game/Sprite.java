package lhq.j2me.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite loaded from an .an file. The file, one entry a line:
 * <pre>
 * image /file.png
 * action name
 * frame sx sy w h ax ay dx dy ticks   (image region, its top left from the position, move a tick, ticks shown)
 * box x y w h type                    (a box of the frame above, from the position; 0 foot, 1 attack, 2 body)
 * </pre>
 * Boxes are indexed [frame][box] over the frames of every action; boxes holds them as the sprite faces now,
 * baseBoxes as they are in the file (not flipped).
 */
public final class Sprite {
	private static final Random rand = new Random();
	/** Sprites that updateAll animates: those of the current map */
	static Vector active = new Vector();

	private String name;
	private Image image;
	private String[] actionNames;
	private int[] actionStart; // first frame of each action, and one past the last
	private int[][] frameData; // [frame] = {sx, sy, w, h, ax, ay, dx, dy, ticks}

	public int x;
	public int y;
	public boolean flipped;
	public int width;
	public int height;
	public int[][][] boxes;
	public int[][][] baseBoxes;
	private boolean boxesFlipped;

	private int action;
	private int frame; // index within the action
	private int tick;
	private int loops;
	private int loopsDone;
	private boolean done;
	private int queuedAction = -1;
	private int queuedLoops;
	private int hitStop;

	private Sprite() {
	}

	/** A new sprite of the given .an file, read once and kept by TileMap's cache. */
	public static Sprite load(String file) {
		// The parsed file is shared through the cache. Each caller gets a copy, so its position,
		// facing and boxes are its own.
		Sprite data = TileMap.load(file);
		return data == null ? null : data.copy();
	}

	/** Reads an .an file. */
	static Sprite read(String file) throws Exception {
		Sprite s = new Sprite();
		s.name = file;
		String[] lines = split(TileMap.readText("/" + file), '\n');
		Vector names = new Vector();
		Vector starts = new Vector();
		Vector frames = new Vector();
		Vector boxes = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] w = words(lines[i]);
			if (w.length == 0) continue;
			if ("image".equals(w[0])) {
				s.image = Image.createImage(w[1]);
			} else if ("action".equals(w[0])) {
				names.addElement(w[1]);
				starts.addElement(new Integer(frames.size()));
			} else if ("frame".equals(w[0])) {
				frames.addElement(numbers(w));
				boxes.addElement(new Vector());
			} else if ("box".equals(w[0])) {
				((Vector) boxes.lastElement()).addElement(numbers(w));
			}
		}
		s.actionNames = new String[names.size()];
		names.copyInto(s.actionNames);
		s.actionStart = new int[names.size() + 1];
		for (int i = 0; i < names.size(); i++) s.actionStart[i] = ((Integer) starts.elementAt(i)).intValue();
		// One extra entry, so the last action's frame count is actionStart[a + 1] - actionStart[a]
		// like the others.
		s.actionStart[names.size()] = frames.size();
		s.frameData = new int[frames.size()][];
		frames.copyInto(s.frameData);
		s.baseBoxes = new int[frames.size()][][];
		for (int i = 0; i < s.baseBoxes.length; i++) {
			Vector v = (Vector) boxes.elementAt(i);
			s.baseBoxes[i] = new int[v.size()][];
			v.copyInto(s.baseBoxes[i]);
		}
		return s;
	}

	/** The words of a line; none for a comment line. */
	static String[] words(String line) {
		Vector v = new Vector();
		// Runs of spaces give empty parts, which are dropped below; an empty line gives null from
		// split.
		String[] parts = split(line.trim(), ' ');
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (parts[i].trim().length() > 0) v.addElement(parts[i].trim());
		}
		// A first word starting with # makes the whole line a comment.
		if (v.size() > 0 && ((String) v.elementAt(0)).startsWith("#")) v.removeAllElements();
		String[] w = new String[v.size()];
		v.copyInto(w);
		return w;
	}

	private static int[] numbers(String[] w) {
		int[] n = new int[w.length - 1];
		for (int i = 0; i < n.length; i++) n[i] = Integer.parseInt(w[i + 1]);
		return n;
	}

	private static int[][][] copyBoxes(int[][][] src) {
		int[][][] c = new int[src.length][][];
		for (int i = 0; i < src.length; i++) {
			c[i] = new int[src[i].length][];
			for (int j = 0; j < src[i].length; j++) {
				c[i][j] = new int[src[i][j].length];
				System.arraycopy(src[i][j], 0, c[i][j], 0, src[i][j].length);
			}
		}
		return c;
	}

	/** A new sprite sharing this one's image and actions, with its own boxes, position and facing. */
	public Sprite copy() {
		Sprite s = new Sprite();
		s.name = name;
		s.image = image;
		// The image and frame tables are shared with the cached sprite and must not be changed.
		s.actionNames = actionNames;
		s.actionStart = actionStart;
		s.frameData = frameData;
		s.baseBoxes = copyBoxes(baseBoxes);
		// Boxes start unflipped, with boxesFlipped false, so a flipped copy gets them flipped on
		// its first getCurrentFrameBoxes.
		s.boxes = copyBoxes(baseBoxes);
		s.x = x;
		s.y = y;
		s.flipped = flipped;
		s.setAction(action, loops);
		return s;
	}

	public static void release(Sprite s) {
		if (s != null) active.removeElement(s);
	}

	/** Advances every sprite placed in a map by one tick. */
	public static void updateAll() {
		for (int i = 0; i < active.size(); i++) {
			((Sprite) active.elementAt(i)).nextFrame();
		}
	}

	public String getName() {
		return name;
	}

	public int findAction(String actionName) {
		for (int i = 0; i < actionNames.length; i++) {
			if (actionNames[i].equals(actionName)) return i;
		}
		return -1;
	}

	/** Plays an action: loops 0 repeats it, n plays it n times. A repeating action already playing goes on. */
	public void setAction(int id, int loops) {
		if (id < 0 || id >= actionNames.length) return;
		// A repeating action already playing is not restarted, so calling this every tick keeps it
		// animating.
		if (id == action && loops == 0 && this.loops == 0 && !done && frameData.length > 0) return;
		action = id;
		this.loops = loops;
		frame = 0;
		tick = 0;
		loopsDone = 0;
		done = false;
		// Drops any queued action, so queueAnim must come after setAction, not before it.
		queuedAction = -1;
	}

	public void setAction(String actionName, int loops) {
		setAction(findAction(actionName), loops);
	}

	public int getAction() {
		return action;
	}

	/** True once an action played a number of times has played them all. */
	public boolean isActionDone() {
		return done;
	}

	/** Drops the action queued after this one. */
	public void reset() {
		queuedAction = -1;
	}

	/** Plays the given action when the current one is done. */
	public void queueAnim(int id, int loops) {
		queuedAction = id;
		queuedLoops = loops;
	}

	public int getFrameIndex() {
		return frame;
	}

	private int frameCount() {
		// With no actions the count is 0, so currentFrame is -1 and draw, boxes and offsets do
		// nothing.
		return action < actionNames.length ? actionStart[action + 1] - actionStart[action] : 0;
	}

	private int currentFrame() {
		return frameCount() > 0 ? actionStart[action] + frame : -1;
	}

	/** Stops the animation for n ticks. */
	public void setHitStop(int n) {
		hitStop = n;
	}

	public int getHitStop() {
		return hitStop;
	}

	/** Advances the animation by one tick. */
	public void nextFrame() {
		// Hit stop freezes the tick count too, so the frame resumes where it stopped.
		if (hitStop > 0) {
			hitStop--;
			return;
		}
		int f = currentFrame();
		// A ticks value of 0 or less shows the frame for one tick. Nothing advances once done, or
		// when there are no frames.
		if (f < 0 || done || ++tick < Math.max(1, frameData[f][8])) return;
		tick = 0;
		if (++frame < frameCount()) return;
		// Only counted plays end. With loops 0 the action wraps forever and never takes the queued
		// action.
		if (loops > 0 && ++loopsDone >= loops) {
			if (queuedAction >= 0) {
				setAction(queuedAction, queuedLoops);
				return;
			}
			// Held on the last frame. With done set, the sprite no longer moves, since
			// getFrameOffset gives 0, 0.
			frame = frameCount() - 1;
			done = true;
			return;
		}
		frame = 0;
	}

	/** The current frame's move {dx, dy}, dx turned with the facing. */
	public int[] getFrameOffset() {
		int f = currentFrame();
		if (f < 0 || done) return new int[] { 0, 0 };
		return new int[] { flipped ? -frameData[f][6] : frameData[f][6], frameData[f][7] };
	}

	/** The current frame's boxes, as the sprite faces now. */
	public int[][] getCurrentFrameBoxes() {
		int f = currentFrame();
		if (f < 0) return null;
		// Flipped lazily, only when the facing has changed since the last call; y, size and type
		// stay as in the file.
		if (boxesFlipped != flipped) {
			boxesFlipped = flipped;
			for (int i = 0; i < boxes.length; i++) {
				for (int j = 0; j < boxes[i].length; j++) {
					// Mirrors x about the position: x 4, w 10 becomes -14, covering -14..-4
					// instead of 4..14.
					boxes[i][j][0] = flipped ? -baseBoxes[i][j][0] - baseBoxes[i][j][2] : baseBoxes[i][j][0];
				}
			}
		}
		return boxes[f];
	}

	public void draw(Graphics g, int camX, int camY) {
		int f = currentFrame();
		if (f < 0 || image == null) return;
		int[] d = frameData[f];
		// Same mirroring as the boxes; TRANS_MIRROR flips the image region to match.
		int ax = flipped ? -d[4] - d[2] : d[4];
		g.drawRegion(image, d[0], d[1], d[2], d[3], flipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x - camX + ax, y - camY + d[5], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * True when a box of typeA of a meets a box of typeB of b; out, if given, gets the
	 * overlap {x, y, w, h} in map coordinates.
	 */
	public static boolean collides(Sprite a, int typeA, Sprite b, int typeB, int[] out) {
		int[][] ba = a.getCurrentFrameBoxes();
		int[][] bb = b.getCurrentFrameBoxes();
		if (ba == null || bb == null) return false;
		for (int i = 0; i < ba.length; i++) {
			if (ba[i][4] != typeA) continue;
			for (int j = 0; j < bb.length; j++) {
				if (bb[j][4] != typeB) continue;
				int x1 = Math.max(a.x + ba[i][0], b.x + bb[j][0]);
				int y1 = Math.max(a.y + ba[i][1], b.y + bb[j][1]);
				int x2 = Math.min(a.x + ba[i][0] + ba[i][2], b.x + bb[j][0] + bb[j][2]);
				int y2 = Math.min(a.y + ba[i][1] + ba[i][3], b.y + bb[j][1] + bb[j][3]);
				// Strict tests, so boxes that only touch at an edge do not collide. The first
				// matching pair decides, and out is left as it was when none meets.
				if (x1 < x2 && y1 < y2) {
					if (out != null) {
						out[0] = x1;
						out[1] = y1;
						out[2] = x2 - x1;
						out[3] = y2 - y1;
					}
					return true;
				}
			}
		}
		return false;
	}

	/** Draws a w x h region of an image at (dx, dy), clipped to dw x dh. */
	public static void drawBuffer(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int dw, int dh) {
		// The clip stays set to 0, 0, dw, dh after this call.
		g.setClip(0, 0, dw, dh);
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** The parts of text between separators; null for null or empty text (a saved task without progress). */
	public static String[] split(String text, char separator) {
		if (text == null || text.length() == 0) return null;
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept: "a,,b" gives {"a", "", "b"}, and a trailing separator gives an
		// empty last part.
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int abs(int n) {
		return n < 0 ? -n : n;
	}

	/** A random number from min to max, both included. */
	public static int random(int min, int max) {
		// max must not be below min; random(3, 3) always gives 3.
		return min + rand.nextInt(max - min + 1);
	}
}
