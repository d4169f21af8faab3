package lhq.j2me.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map loaded from an .m file, one entry a line, then its scripts:
 * <pre>
 * size w h
 * color rrggbb                     (background colour)
 * image layer /file.png x y        (layer 0 under the sprites, 1 over them)
 * block x y w h                    (ground nothing walks on)
 * trigger x y w h script           (10..800 runs when walked into, above 800 on FIRE)
 * sprite file.an action x y key=value ...
 * script:ID{ ... }
 * </pre>
 * It also caches the .an files its sprites are made from.
 */
public final class TileMap {
	/**
	 * Keyed by the .an file name and shared by every map; an entry stays until clearCache.
	 */
	private static Hashtable cache = new Hashtable();

	private String name;
	private int width;
	private int height;
	private int color;
	private Vector images = new Vector(); // {Image, int[]{layer, x, y}}
	private Vector blocks = new Vector();
	private int[][] triggers;
	private Vector entries = new Vector(); // {Sprite, Hashtable}
	private Vector sprites = new Vector();
	private String script;
	private int scrollX;
	private int scrollY;
	public int offsetX;
	public int offsetY;
	private int hitStop;
	private int transition = 3;

	/** Reads an .an file once; the sprite it gives is the pattern Sprite.load copies. */
	public static Sprite load(String file) {
		Sprite data = (Sprite) cache.get(file);
		// A failed read caches nothing, so this call returns null and the next call for the same
		// file tries again.
		if (data == null) {
			try {
				data = Sprite.read(file);
				cache.put(file, data);
			} catch (Exception e) {
				System.out.println("load error: " + file);
				e.printStackTrace();
			}
		}
		return data;
	}

	public static void clearCache() {
		cache.clear();
	}

	/** A UTF-8 text resource. */
	public static String readText(String path) throws Exception {
		InputStream in = TileMap.class.getResourceAsStream(path);
		if (in == null) throw new Exception("not found " + path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
		in.close();
		// Decoding once after the last chunk keeps a multi-byte character whole even when it is
		// split between two 1024-byte reads.
		return new String(bytes.toByteArray(), "UTF-8");
	}

	/** A map kept in a folder of its own. */
	public TileMap(String pkg, String file) {
		this(pkg + "/" + file);
	}

	public TileMap(String file) {
		name = file;
		// The new map's sprite list replaces Sprite.active before any sprite below is loaded.
		Sprite.active = sprites;
		Vector triggerList = new Vector();
		try {
			String text = readText("/" + file);
			// Everything from the first "script:" on is script text, even where "script:" stands
			// inside an entry line; a map without one gets "".
			int index = text.indexOf("script:");
			script = index == -1 ? "" : text.substring(index);
			String[] lines = Sprite.split(index == -1 ? text : text.substring(0, index), '\n');
			for (int i = 0; i < lines.length; i++) {
				String[] w = Sprite.words(lines[i]);
				// Blank lines are skipped, and lines with an unknown first word are ignored.
				if (w.length == 0) continue;
				if ("size".equals(w[0])) {
					width = Integer.parseInt(w[1]);
					height = Integer.parseInt(w[2]);
				} else if ("color".equals(w[0])) {
					// Hex, so "color ff8000" gives 0xff8000.
					color = Integer.parseInt(w[1], 16);
				} else if ("image".equals(w[0])) {
					// The words come as layer, path, x, y, and the numbers are stored as {layer,
					// x, y}.
					images.addElement(new Object[] { Image.createImage(w[2]), new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[3]), Integer.parseInt(w[4]) } });
				} else if ("block".equals(w[0])) {
					blocks.addElement(numbers(w, 4));
				} else if ("trigger".equals(w[0])) {
					triggerList.addElement(numbers(w, 5));
				} else if ("sprite".equals(w[0])) {
					Sprite s = Sprite.load(w[1]);
					s.setAction(w[2], 0);
					s.x = Integer.parseInt(w[3]);
					s.y = Integer.parseInt(w[4]);
					Hashtable attributes = new Hashtable();
					attributes.put("anfile", w[1]);
					// Each word after the fourth is split at its first '=', so "say=a=b" maps say
					// to "a=b"; a word without '=' throws and ends the reading.
					for (int j = 5; j < w.length; j++) {
						int eq = w[j].indexOf('=');
						attributes.put(w[j].substring(0, eq), w[j].substring(eq + 1));
					}
					entries.addElement(new Object[] { s, attributes });
					sprites.addElement(s);
				}
			}
		} catch (Exception e) {
			System.out.println("map error: " + file);
			e.printStackTrace();
		}
		// This is outside the try, so triggers is never null, only empty, even when the file is
		// missing.
		triggers = new int[triggerList.size()][];
		triggerList.copyInto(triggers);
	}

	private static int[] numbers(String[] w, int count) {
		int[] n = new int[count];
		for (int i = 0; i < count; i++) n[i] = Integer.parseInt(w[i + 1]);
		return n;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}

	/** {x, y, w, h, script}; a script of -1 is switched off. */
	public int[][] getTriggers() {
		// This is the array itself: a -1 written into a script slot switches that trigger off for
		// checkCollision.
		return triggers;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Sprite getSprite(int entry) {
		return (Sprite) ((Object[]) entries.elementAt(entry))[0];
	}

	public String getAttribute(int entry, String key) {
		return (String) ((Hashtable) ((Object[]) entries.elementAt(entry))[1]).get(key);
	}

	public Vector getSprites() {
		return sprites;
	}

	public Sprite findSprite(String spriteName) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			if (spriteName.equals(s.getName())) return s;
		}
		return null;
	}

	public void addSprite(Sprite s) {
		if (!sprites.contains(s)) sprites.addElement(s);
	}

	public void placeSprite(Sprite s) {
		addSprite(s);
	}

	public void removeSprite(Sprite s) {
		sprites.removeElement(s);
	}

	/** Takes the sprite off the map when it is on it, else puts it on. */
	public void toggleSprite(Sprite s) {
		if (sprites.contains(s)) {
			removeSprite(s);
		} else {
			addSprite(s);
		}
	}

	/**
	 * What the boxes of the given type of a sprite stand on: 0 blocked ground (or the same boxes
	 * of other, if given), a trigger's script, else 1.
	 */
	public int checkCollision(Sprite s, int type, Sprite other) {
		int[][] boxes = s.getCurrentFrameBoxes();
		if (boxes == null) return 1;
		// Touching other is answered before the ground is looked at.
		if (other != null && Sprite.collides(s, type, other, type, null)) return 0;
		int found = 1;
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i][4] != type) continue;
			int bx = s.x + boxes[i][0];
			int by = s.y + boxes[i][1];
			for (int j = 0; j < blocks.size(); j++) {
				int[] b = (int[]) blocks.elementAt(j);
				// A block wins over any trigger already found through an earlier box.
				if (meets(b, bx, by, boxes[i][2], boxes[i][3])) return 0;
			}
			// Only scripts above 0 count, and the first trigger met, in file order, is kept.
			for (int j = 0; j < triggers.length && found == 1; j++) {
				if (triggers[j][4] > 0 && meets(triggers[j], bx, by, boxes[i][2], boxes[i][3])) found = triggers[j][4];
			}
		}
		return found;
	}

	private static boolean meets(int[] r, int x, int y, int w, int h) {
		// Edges are exclusive: a box at x 10 does not meet a rect that starts at 0 with width 10.
		return x < r[0] + r[2] && r[0] < x + w && y < r[1] + r[3] && r[1] < y + h;
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public void moveScroll(int dx, int dy) {
		setScroll(scrollX + dx, scrollY + dy);
	}

	/** Points the view at x, y, kept inside the map. */
	public void scrollTo(int x, int y) {
		// With width 960 and screenWidth 240, x stays in 0..720; a map narrower than the screen
		// pins it at 0.
		setScroll(Math.max(0, Math.min(x, width - GameState.screenWidth)), Math.max(0, Math.min(y, height - GameState.screenHeight)));
	}

	/** Once a frame: the painted view closes on the scroll position; the transition and hit stop run down. */
	public void updateScroll() {
		// The first three frames of a map snap the view. After that it halves the gap each frame,
		// so 0 toward 100 goes 50, 75, 88, and a gap of 1 closes at once since 1 / 2 is 0.
		if (transition > 0) {
			transition--;
			offsetX = scrollX;
			offsetY = scrollY;
		} else {
			offsetX = scrollX - (scrollX - offsetX) / 2;
			offsetY = scrollY - (scrollY - offsetY) / 2;
		}
		// Counts down to 0 and stops there.
		if (hitStop > 0) hitStop--;
	}

	/** Frames the map's opening transition still runs. */
	public int getTransitionState() {
		return transition;
	}

	public int getHitStop() {
		return hitStop;
	}

	public void setHitStop(int frames) {
		hitStop = frames;
	}

	public void paintBackground(Graphics g) {
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		paintLayer(g, 0);
	}

	/** The sprites, the lower on the map the later. */
	public void paintForeground(Graphics g) {
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		// Sorting a copy leaves the order of sprites untouched.
		Sprite[] sorted = new Sprite[sprites.size()];
		sprites.copyInto(sorted);
		for (int i = 1; i < sorted.length; i++) {
			Sprite s = sorted[i];
			int j = i - 1;
			// The strict > keeps sprites of equal y in list order, so they do not swap from frame
			// to frame.
			for (; j >= 0 && sorted[j].y > s.y; j--) sorted[j + 1] = sorted[j];
			sorted[j + 1] = s;
		}
		for (int i = 0; i < sorted.length; i++) sorted[i].draw(g, offsetX, offsetY);
	}

	public void paintOverlay(Graphics g) {
		paintLayer(g, 1);
	}

	private void paintLayer(Graphics g, int layer) {
		for (int i = 0; i < images.size(); i++) {
			Object[] image = (Object[]) images.elementAt(i);
			int[] at = (int[]) image[1];
			// A layer other than 0 or 1 is never painted.
			if (at[0] == layer) g.drawImage((Image) image[0], at[1] - offsetX, at[2] - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void release() {
		// The Vector is emptied in place, and it is the same one handed to Sprite.active; blocks
		// and triggers stay.
		sprites.removeAllElements();
		entries.removeAllElements();
		images.removeAllElements();
	}
}
