/*
 * Moves one patrolling sprite each frame between two x bounds. The constructor orders the bounds,
 * gives type-0 hit boxes a fixed size and starts either the walk action or, for equal bounds, the
 * idle action. step moves 4 pixels in the facing direction. A blocked step or a reached bound
 * starts a 10-frame pause in the idle action, after which the sprite flips and walks again.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

/**
 * A guard (tw.an) patrolling a map: it walks between leftX and rightX, stops
 * for a moment at each end and turns round; a wall or blocker turns it early.
 */
public final class GuardMover {
    public static Vector entries = new Vector();
    private static int idleAnim;
    private static int walkAnim;
    private static boolean initialized = true;
    public Sprite sprite;
    private int leftX;
    private int rightX;
    private int pauseTicks;

    public GuardMover(Sprite sprite, int leftX, int rightX) {
        this.sprite = sprite;
        // The bounds may be given in either order.
        this.leftX = Math.min(leftX, rightX);
        this.rightX = Math.max(leftX, rightX);
        if (this.sprite.boxes != null) {
            // foot boxes get the same fixed box as the other walkers
            for (int i = 0; i < this.sprite.boxes.length; ++i) {
                for (int j = 0; j < this.sprite.boxes[i].length; ++j) {
                    // Boxes whose fifth value is 0 become 26×8 boxes centred horizontally on the
                    // sprite, from x-13 to x+13 and from y-6 to y+2, in both the current and the
                    // base box tables.
                    if (this.sprite.boxes[i][j][4] == 0) {
                        this.sprite.boxes[i][j][0] = this.sprite.baseBoxes[i][j][0] = -13;
                        this.sprite.boxes[i][j][1] = this.sprite.baseBoxes[i][j][1] = -6;
                        this.sprite.boxes[i][j][2] = this.sprite.baseBoxes[i][j][2] = 26;
                        this.sprite.boxes[i][j][3] = this.sprite.baseBoxes[i][j][3] = 8;
                    }
                }
            }
        }
        // The action indices are looked up on the first guard's sprite and shared by every later
        // guard.
        if (initialized) {
            initialized = false;
            idleAnim = this.sprite.findAction("dj");
            walkAnim = this.sprite.findAction("zl");
        }
        if (this.leftX == this.rightX) {
            this.sprite.setAction(idleAnim, 0);
        } else {
            this.sprite.setAction(walkAnim, 0);
        }
    }

    /** One frame of patrol; flipped means facing right. */
    public final void step(Hero hero) {
        if (leftX == rightX) {
            return;
        }
        if (pauseTicks > 0) {
            if (--pauseTicks == 0) {
                sprite.flipped = !sprite.flipped;
                sprite.setAction(walkAnim, 0);
            }
            return;
        }
        int dx = sprite.flipped ? 4 : -4;
        sprite.x += dx;
        boolean turn = false;
        // A result of 0 from the map check, or a hit on a blocker, undoes the step and turns the
        // guard where it stands.
        if (GameScreen.map.checkCollision(sprite, 0, null) == 0 || GameScreen.hitsBlocker(sprite)) {
            sprite.x -= dx;
            turn = true;
        } else if (sprite.x <= leftX) {
            sprite.x = leftX;
            turn = !sprite.flipped;
        } else if (sprite.x >= rightX) {
            sprite.x = rightX;
            turn = sprite.flipped;
        }
        if (turn) {
            // The flip waits until the pause runs out at the top of step.
            pauseTicks = 10;
            sprite.setAction(idleAnim, 0);
        }
    }
}
