/*
 * Plays the small cutscene scripts attached to a level, running commands frame by frame. start
 * parses the level's script text into blocks of lines keyed by id. runScript selects a block,
 * resets playback and enters this state over a scene. update is then called each frame and, in
 * this order, counts down a wait, eases the map scroll toward a target, steps queued sprite moves,
 * or runs lines until one yields or the block ends, then calls finish. The static variables table
 * outlives each script and feeds if, setAnimxy and moveAnim.
 */
package lhq.j2me.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptPlayer extends GameState {
	private static ScriptPlayer instance;
	private TileMap map; // current level
	private int scriptId;
	private int lineIndex; // current script line number
	/**
	 * Maps each script id, the exact text between "script:" and "{", to that block's lines;
	 * cleared on every start.
	 */
	private Hashtable scripts = new Hashtable();
	/**
	 * Values are kept as text and parsed as ints by if, setAnimxy and moveAnim.
	 */
	public static Hashtable variables = new Hashtable();
	private String[] lines;
	private int waitFrames = 0;
	public GameState returnScene;
	/**
	 * True from startMove until every queued move reaches its target; while true, update only
	 * steps moves.
	 */
	private boolean moving = false;
	private Vector moves = new Vector();
	/**
	 * Holds {x, y, speed} from moveView, or null when no scroll is pending.
	 */
	private int[] viewTarget;

	public static ScriptPlayer getInstance() {
		if (instance == null) instance = new ScriptPlayer();
		return instance;
	}

	private ScriptPlayer() {
	}

	/**
	 * Example: "script:3{ wait(5) }" stores id "3" with lines ["wait(5)"]; the id is not trimmed,
	 * so "script: 3{" would never match runScript(…, 3).
	 */
	public final void start(TileMap level, GameState returnScene) {
		map = level;
		this.returnScene = returnScene;
		scripts.clear();
		lines = null;
		String source = map.getScript();
		if (source == null || source.length() < 0) return;
		try {
			int index = source.indexOf("script:");
			while (index != -1) {
				int open = source.indexOf("{", index + 6);
				String id = source.substring(index + 7, open);
				// A block ends at the first "}" after its "{", so braces cannot nest inside a
				// script.
				int end = source.indexOf("}", open + 1);
				String script = source.substring(open + 1, end).trim();
				String[] lines = Sprite.split(script, '\n');
				if (lines != null) scripts.put(id, lines);
				index = source.indexOf("script:", end);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * The underlying scene is drawn unchanged while the script runs.
	 */
	public final void paint(Graphics g) {
		baseState.paint(g);
	}

	public final void handleKey(int code) {
	}

	/**
	 * An unknown id leaves lines null, so the next update finishes at once; any pending scroll,
	 * wait or queued move is discarded, which includes jumps made by the if command.
	 */
	public final void runScript(GameState scene, int script) {
		scriptId = script;
		String key = String.valueOf(scriptId);
		lines = (String[]) scripts.get(key);
		lineIndex = 0;
		waitFrames = 0;
		viewTarget = null;
		moving = false;
		moves.removeAllElements();
		super.enter(scene);
	}

	/**
	 * Lets a coordinate parameter name a variable; otherwise the literal text is returned for
	 * parseInt.
	 */
	private static String resolveVariable(String value) {
		String resolved = (String) variables.get(value);
		return resolved != null ? resolved : value;
	}

	public final void update() {
		try {
			if (waitFrames > 0) {
				waitFrames--;
				return;
			}
			// update scene scroll
			if (viewTarget != null && viewTarget != null) {
				int speed = viewTarget[2];
				// update horizontal scroll
				if (map.getScrollX() < viewTarget[0]) {
					// move to right
					map.moveScroll(speed, 0);
					// Clamps overshoot: scrollX 95, target 100, speed 10 gives 105, reset to 100.
					if (map.getScrollX() > viewTarget[0]) {
						map.setScroll(viewTarget[0], map.getScrollY());
					}
				} else if (map.getScrollX() > viewTarget[0]) {
					// move to left
					map.moveScroll(-speed, 0);
					if (map.getScrollX() < viewTarget[0]) {
						map.setScroll(viewTarget[0], map.getScrollY());
					}
				}
				// Clamping at the map edges also moves the target there, so a target outside the
				// map still lets the scroll finish.
				if (map.getScrollX() <= 0) {
					map.setScroll(0, map.getScrollY());
					viewTarget[0] = map.getScrollX();
				} else if (map.getScrollX() + screenWidth >= map.getWidth()) {
					map.setScroll(map.getWidth() - screenWidth, map.getScrollY());
					viewTarget[0] = map.getScrollX();
				}
				// update vertical scroll
				if (map.getScrollY() < viewTarget[1]) {
					// move down
					map.moveScroll(0, speed);
					if (map.getScrollY() > viewTarget[1]) {
						map.setScroll(map.getScrollX(), viewTarget[1]);
					}
				} else if (map.getScrollY() > viewTarget[1]) {
					// move up
					map.moveScroll(0, -speed);
					if (map.getScrollY() < viewTarget[1]) {
						map.setScroll(map.getScrollX(), viewTarget[1]);
					}
				}
				if (map.getScrollY() <= 0) {
					map.setScroll(map.getScrollX(), 0);
					viewTarget[1] = map.getScrollY();
				} else if (map.getScrollY() + screenHeight >= map.getHeight()) {
					map.setScroll(map.getScrollX(), map.getHeight() - screenHeight);
					viewTarget[1] = map.getScrollY();
				}
				// scroll has reached target position
				if (map.getScrollX() == viewTarget[0] && map.getScrollY() == viewTarget[1]) {
					viewTarget = null;
				}
				return;
			}
			if (moving) {
				updateMoves();
				return;
			}
			// Lines that do not yield all run in one frame, so setVariable and similar commands
			// cost no frame time.
			while (lines != null && lineIndex < lines.length) {
				String text = lines[lineIndex].trim();
				int start = text.indexOf("(");
				if (start != -1) {
					String command = text.substring(0, start);
					// Drops the last character, which the syntax expects to be ")"; lines without
					// "(" are skipped.
					String str = text.substring(start + 1, text.length() - 1);
					String[] param = Sprite.split(str, ',');
					if (param != null && param.length > 0) for (int i = 0; i < param.length; i++) param[i] = param[i].trim();
					// run script command
					if ("if".equals(command)) {
						String value = (String) variables.get(param[0]);
						// An unset variable counts as 0; a true test jumps to another script,
						// while a false test or an unknown operator falls through to the next
						// line.
						if (value == null) value = "0";
						String op = param[1];
						String operand = param[2];
						int nextScript = Integer.parseInt(param[3]);
						if ("=".equals(op)) {
							if (Integer.parseInt(value) == Integer.parseInt(operand)) {
								// goto next script
								runScript(baseState, nextScript);
								return;
							}
						} else if (">".equals(op)) {
							if (Integer.parseInt(value) > Integer.parseInt(operand)) {
								// goto next script
								runScript(baseState, nextScript);
								return;
							}
						} else if ("<".equals(op)) {
							if (Integer.parseInt(value) < Integer.parseInt(operand)) {
								// goto next script
								runScript(baseState, nextScript);
								return;
							}
						}
					} else if ("delscript".equals(command)) {
						// disable triggers bound to the given script
						int[][] triggers = map.getTriggers();
						if (triggers != null) {
							for (int i = 0; i < triggers.length; i++) {
								// Every trigger whose fifth column equals the given script id gets
								// -1 there.
								if (triggers[i][4] == Integer.parseInt(param[0])) triggers[i][4] = -1;
							}
						}
					} else if ("moveView".equals(command)) {
						// move view
						int x = Integer.parseInt(param[0]);
						int y = Integer.parseInt(param[1]);
						int speed = Integer.parseInt(param[2]);
						viewTarget = new int[] {
								x, y, speed
						};
						// Yields so the scroll starts on the next frame.
						lineIndex++;
						return;
					} else if ("wait".equals(command)) {
						// wait(frames)
						waitFrames = Integer.parseInt(param[0]);
						lineIndex++;
						return;
					} else if ("setAction".equals(command)) {
						// setAction(spriteName, action, frame)
						String sprite = param[0];
						String action = param[1];
						int frame = Integer.parseInt(param[2]);
						Sprite anim = map.findSprite(sprite);
						if (anim != null) {
							// is sprite
							anim.setAction(action, frame);
						} else {
							System.out.println("script error: " + map.getName() + "," + scriptId + " not found " + sprite);
						}
					} else if ("setAnimxy".equals(command)) {
						// setAnimxy(spriteName, x, y)
						String sprite = param[0];
						int x = Integer.parseInt(resolveVariable(param[1]));
						int y = Integer.parseInt(resolveVariable(param[2]));
						Sprite anim = map.findSprite(sprite);
						if (anim != null) {
							// is sprite
							anim.x = x;
							anim.y = y;
						} else {
							System.out.println("script error: " + map.getName() + "," + scriptId + " not found " + sprite);
						}
					} else if ("setMirror".equals(command)) {
						// setMirror(spriteName, mirror)
						String sprite = param[0];
						Sprite anim = map.findSprite(sprite);
						if (anim != null) {
							// is sprite
							anim.flipped = "1".equals(param[1]);
						} else {
							System.out.println("script error: " + map.getName() + "," + scriptId + " not found " + sprite);
						}
					} else if ("delAnim".equals(command)) {
						String sprite = param[0];
						Sprite anim = map.findSprite(sprite);
						// Removes every sprite with this name, not only the first.
						while (anim != null) {
							map.removeSprite(anim);
							anim = map.findSprite(sprite);
						}
					} else if ("moveAnim".equals(command)) {
						// moveAnim(spriteName, x, y, speed, startAnim, endAnim)
						String sprite = param[0];
						int x = Integer.parseInt(resolveVariable(param[1]));
						int y = Integer.parseInt(resolveVariable(param[2]));
						int speed = Integer.parseInt(param[3]);
						String startAnim = param[4];
						String endAnim = param[5];
						Sprite anim = map.findSprite(sprite);
						// Only queues the move; nothing moves until startMove, and each moveAnim
						// line costs one frame.
						if (anim != null) {
							// is sprite
							MoveTask move = new MoveTask();
							move.sprite = anim;
							move.targetX = x;
							move.targetY = y;
							move.speed = speed;
							move.startAnim = startAnim;
							move.endAnim = endAnim;
							moves.addElement(move);
						} else {
							System.out.println("script error: " + map.getName() + "," + scriptId + " not found " + sprite);
						}
						lineIndex++;
						return;
					} else if ("startMove".equals(command)) {
						// Gives each queued sprite its start action and takes the first step in
						// this same frame.
						moving = true;
						for (int i = 0; i < moves.size(); i++) {
							MoveTask move = (MoveTask) moves.elementAt(i);
							move.sprite.setAction(move.startAnim, 0);
						}
						updateMoves();
						lineIndex++;
						return;
					} else if ("setVariable".equals(command)) {
						// The value is stored as written, without variable lookup.
						variables.put(param[0], param[1]);
					} else if ("random".equals(command)) {
						int num = Sprite.random(Integer.parseInt(param[0]), Integer.parseInt(param[1]));
						variables.put(param[2], String.valueOf(num));
					} else if ("getAnimX".equals(command)) {
						String sprite = param[0];
						Sprite anim = map.findSprite(sprite);
						// If the sprite is missing, the variable keeps its old value.
						if (anim != null) variables.put(param[1], String.valueOf(anim.x));
					} else if ("getAnimY".equals(command)) {
						String sprite = param[0];
						Sprite anim = map.findSprite(sprite);
						if (anim != null) variables.put(param[1], String.valueOf(anim.y));
					} else if (returnScene.handleCommand(command, param)) {
						lineIndex++;
						return;
					}
				}
				lineIndex++;
			}
			finish();
		} catch (Exception e) {
			System.out.println("script error:" + map.getName() + "," + scriptId);
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Each axis moves independently by speed and is clamped: x 10, target 25, speed 10 goes 20,
	 * then 25, so a sprite may finish one axis before the other.
	 */
	private void updateMoves() {
		if (!moving) return;
		for (int i = 0; i < moves.size(); i++) {
			MoveTask move = (MoveTask) moves.elementAt(i);
			if (move.sprite.x < move.targetX) {
				// move to right
				move.sprite.x += move.speed;
				if (move.sprite.x > move.targetX) move.sprite.x = move.targetX;
			} else if (move.sprite.x > move.targetX) {
				// move to left
				move.sprite.x -= move.speed;
				if (move.sprite.x < move.targetX) move.sprite.x = move.targetX;
			}
			if (move.sprite.y < move.targetY) {
				// move to down
				move.sprite.y += move.speed;
				if (move.sprite.y > move.targetY) move.sprite.y = move.targetY;
			} else if (move.sprite.y > move.targetY) {
				// move to upper
				move.sprite.y -= move.speed;
				if (move.sprite.y < move.targetY) move.sprite.y = move.targetY;
			}
			if (move.sprite.x == move.targetX && move.sprite.y == move.targetY) {
				// reach target location
				move.sprite.setAction(move.endAnim, 0);
				moves.removeElement(move);
				// Steps back because removal shifts the next move into slot i.
				i--;
			}
		}
		// Clearing moving lets update resume script lines on the next frame.
		if (moves.size() < 1) moving = false;
	}
}
