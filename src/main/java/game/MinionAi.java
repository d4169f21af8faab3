/*
 * Drives one ordinary melee enemy each frame, with the same action-driven state machine as the
 * boss but with no health-triggered alerts or reinforcement waves. The hero's strikes, checked
 * through sprite box collisions, cost health and knock the minion back. Its own attack frames
 * damage the hero. When idle it chases a nearby hero or wanders at random. Moves go one axis at a
 * time and are undone on blocked tiles or past the map margins, and after the death and removal
 * animations it takes itself off the map and out of the shared instance list.
 */
package game;

import java.util.Vector;
import lhq.j2me.game.Sprite;

public final class MinionAi
{
    public static Vector instances = new Vector();
    private static int idleAnim;
    private static int walkAnim;
    private static int attackAnim;
    private static int hurtAnim;
    private static int deathAnim;
    private static int removeAnim;
    /**
     * Cleared by the first constructor, so every minion reuses the action ids found on the first
     * minion sprite.
     */
    private static boolean idsLoaded = true;
    public Sprite sprite;
    public Sprite avatar;
    public int level;
    public int attack;
    public int defense;
    private boolean targetOnLeft = false;
    private int idleTimer = 0;
    private int moveX;
    private int moveY;
    public String groupName;
    /**
     * Has to be assigned by the creator before update runs; the constructor leaves it null.
     */
    public HealthBar health;
    /**
     * Buffer passed to Sprite.collides and read back as x, y, width, height to find the contact
     * centre.
     */
    private int[] hitBox = new int[4];
    
    /**
     * The fixed box spans x from -13 to +13 and y from -6 to +2 around the origin, and is written
     * into both box arrays. The portrait is parked on its "zef" action.
     */
    public MinionAi(final Sprite sprite) {
        this.sprite = sprite;
        // frames with a type-0 box get a fixed body box
        if (this.sprite.boxes != null) {
            for (int i = 0; i < this.sprite.boxes.length; ++i) {
                if (this.sprite.boxes[i] != null) {
                    for (int j = 0; j < this.sprite.boxes[i].length; ++j) {
                        if (this.sprite.boxes[i][j][4] == 0) {
                            this.sprite.boxes[i][j][0] = -13;
                            this.sprite.boxes[i][j][1] = -6;
                            this.sprite.boxes[i][j][2] = 26;
                            this.sprite.boxes[i][j][3] = 8;
                            this.sprite.baseBoxes[i][j][0] = -13;
                            this.sprite.baseBoxes[i][j][1] = -6;
                            this.sprite.baseBoxes[i][j][2] = 26;
                            this.sprite.baseBoxes[i][j][3] = 8;
                        }
                    }
                }
            }
        }
        if (MinionAi.idsLoaded) {
            MinionAi.idsLoaded = false;
            MinionAi.attackAnim = this.sprite.findAction("gj");
            MinionAi.hurtAnim = this.sprite.findAction("bj");
            MinionAi.idleAnim = this.sprite.findAction("dj");
            MinionAi.walkAnim = this.sprite.findAction("zl");
            MinionAi.deathAnim = this.sprite.findAction("sw");
            MinionAi.removeAnim = this.sprite.findAction("xs");
        }
        this.sprite.setAction(MinionAi.idleAnim, 0);
        this.avatar = Sprite.load("touxiang.an");
        this.avatar.setAction("zef", 0);
    }
    
    /**
     * Takes only the hero. All map and blocker checks go through GameScreen.map. The local action
     * snapshot decides the branches, and a hit this frame overrides it to hurt.
     */
    public final void update(final Hero stage) {
        int action = this.sprite.getAction();
        int dy = 0;
        int dx = 0;
        // After the removal animation the sprite and instance are dropped, then the drop and task
        // progress are reported. Death and removal frames return early with no AI or movement.
        if (action == MinionAi.removeAnim) {
            if (this.sprite.isActionDone()) {
                GameScreen.map.getSprites().removeElement(this.sprite);
                MinionAi.instances.removeElement(this);
                GameScreen.spawnDrop(this.groupName, this.sprite);
                GameScreen.updateTaskProgress(this.sprite, this.level);
            }
            return;
        }
        if (action == MinionAi.deathAnim) {
            if (this.sprite.isActionDone()) {
                this.sprite.setAction(MinionAi.removeAnim, 3);
            }
            return;
        }
        // Hit tests need the two sprites within 20 pixels vertically. A hit counts only while the
        // hero's invulnerable counter is 0 or 3.
        if (Sprite.abs(stage.sprite.y - this.sprite.y) < 20) {
            if (Sprite.collides(stage.sprite, 6, this.sprite, 2, null)) {
                GameScreen.shakeTimer = 8;
            }
            boolean hit = false;
            if (GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
                if (Sprite.collides(stage.sprite, 1, this.sprite, 2, this.hitBox)) {
                    this.sprite.setAction(MinionAi.hurtAnim, 3);
                    hit = true;
                    // Skill-action strikes shake the screen and push the minion 10 pixels away
                    // from the hero. Plain strikes restore 5 mana instead.
                    if (stage.sprite.getAction() != Hero.skillAnim1 && stage.sprite.getAction() != Hero.skillAnim2 && stage.sprite.getAction() != Hero.skillAnim3) {
                        GameScreen.hero.restoreMana(5);
                    }
                    else {
                        GameScreen.shakeTimer = 8;
                        if (this.sprite.x > stage.sprite.x) {
                            this.sprite.x += 10;
                        }
                        else if (this.sprite.x < stage.sprite.x) {
                            this.sprite.x -= 10;
                        }
                    }
                }
                else if (GameScreen.modalPanel != null && Sprite.collides(GameScreen.modalPanel.sprite, 1, this.sprite, 2, this.hitBox)) {
                    this.sprite.setAction(MinionAi.hurtAnim, 3);
                    hit = true;
                    GameScreen.shakeTimer = 8;
                    if (this.sprite.x > stage.sprite.x) {
                        this.sprite.x += 10;
                    }
                    else if (this.sprite.x < stage.sprite.x) {
                        this.sprite.x -= 10;
                    }
                    GameScreen.hero.restoreMana(5);
                }
            }
            // The first contact centre is stored on the hero only while its field is null, and
            // each hit resets the invulnerable counter to 3.
            if (hit) {
                System.currentTimeMillis();
                if (GameScreen.hero.hitBoxes == null) {
                    GameScreen.hero.hitBoxes = new int[] { this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2 };
                }
                GameScreen.hero.invulnerable = 3;
                GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);
                final int damage = stage.calcDamage(this.defense);
                final int spriteX = this.sprite.x;
                final int hitY = this.hitBox[1] + this.hitBox[3] / 2;
                final int hitX = spriteX;
                this.health.takeDamage(damage);
                // Routing the rest of this frame through the hurt branch stops planning and
                // attacking on the frame of the hit.
                action = MinionAi.hurtAnim;
            }
        }
        if (action == MinionAi.hurtAnim) {
            if (this.sprite.isActionDone()) {
                // At the end of the hurt animation a dead health bar leads to death, anything else
                // back to walking.
                if (this.health.isDead()) {
                    this.sprite.setAction(MinionAi.deathAnim, 1);
                }
                else {
                    this.sprite.setAction(MinionAi.walkAnim, 0);
                }
            }
        }
        else if (action == MinionAi.walkAnim || action == MinionAi.idleAnim) {
            boolean engaged = false;
            if (Sprite.abs(stage.sprite.y - this.sprite.y) < 10) {
                this.moveY = 0;
                // Within 10 pixels vertically and 60 horizontally, a roll under 80 attacks.
                // Otherwise the minion steps 4 pixels away from the hero.
                if (Sprite.abs(stage.sprite.x - this.sprite.x) < 60) {
                    final int roll = Sprite.random(0, 100);
                    if (roll < 80) {
                        this.sprite.setAction(MinionAi.attackAnim, 1);
                    }
                    else if (this.sprite.x < stage.sprite.x) {
                        this.moveX = -4;
                    }
                    else {
                        this.moveX = 4;
                    }
                    engaged = true;
                }
            }
            if (!engaged) {
                // The counter triggers on its 11th increment, clears both steps and picks again,
                // so idle behaviour changes about every 11 frames.
                if (++this.idleTimer > 10) {
                    this.moveY = 0;
                    this.moveX = 0;
                    this.idleTimer = 0;
                    // Inside 120 pixels on both axes the minion closes in vertically, and
                    // horizontally only on a roll under 60.
                    if (Sprite.abs(stage.sprite.y - this.sprite.y) < 120 && Sprite.abs(stage.sprite.x - this.sprite.x) < 120) {
                        if (this.sprite.y < stage.sprite.y) {
                            this.moveY = 4;
                        }
                        else {
                            this.moveY = -4;
                        }
                        if (Sprite.random(0, 100) < 60) {
                            if (this.sprite.x < stage.sprite.x) {
                                this.moveX = 4;
                            }
                            else {
                                this.moveX = -4;
                            }
                        }
                        this.sprite.setAction(MinionAi.walkAnim, 0);
                    }
                    else {
                        // wander in a random direction or stand still
                        this.sprite.setAction(MinionAi.walkAnim, 0);
                        // Values 0 to 7 map to the eight directions. Anything else leaves both
                        // steps at zero and shows the idle action.
                        final int roll = Sprite.random(0, 20);
                        if (roll == 0) {
                            this.moveY = -4;
                        }
                        else if (roll == 1) {
                            this.moveY = 4;
                        }
                        else if (roll == 2) {
                            this.moveX = -4;
                        }
                        else if (roll == 3) {
                            this.moveX = 4;
                        }
                        else if (roll == 4) {
                            this.moveX = -4;
                            this.moveY = -4;
                        }
                        else if (roll == 5) {
                            this.moveX = 4;
                            this.moveY = -4;
                        }
                        else if (roll == 6) {
                            this.moveX = 4;
                            this.moveY = 4;
                        }
                        else if (roll == 7) {
                            this.moveX = -4;
                            this.moveY = 4;
                        }
                        else {
                            this.sprite.setAction(MinionAi.idleAnim, 0);
                        }
                    }
                }
            }
            dy = this.moveY;
            dx = this.moveX;
        }
        // The strike is tested on every attack frame in the 20-pixel band. When the animation
        // ends, walking resumes.
        if (action == MinionAi.attackAnim) {
            if (Sprite.abs(stage.sprite.y - this.sprite.y) < 20) {
                if (Sprite.collides(stage.sprite, 2, this.sprite, 6, null)) {
                    GameScreen.shakeTimer = 8;
                }
                if (Sprite.collides(stage.sprite, 2, this.sprite, 1, this.hitBox)) {
                    // Damage is (attack×8 − defense×2)/10 in integer maths, for example attack 15
                    // and defense 5 give (120−10)/10 = 11, and the hero's facing is then set from
                    // the minion's side.
                    stage.takeHit(((this.attack << 3) - (stage.getDefense() << 1)) / 10, this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2);
                    if (this.sprite.x < stage.sprite.x) {
                        if (!stage.sprite.flipped) {
                            stage.sprite.flipped = true;
                        }
                    }
                    else if (this.sprite.x > stage.sprite.x && stage.sprite.flipped) {
                        stage.sprite.flipped = false;
                    }
                }
            }
            if (this.sprite.isActionDone()) {
                this.sprite.setAction(MinionAi.walkAnim, 0);
            }
        }
        // move per axis and undo the step if it leaves the walkable area
        final int[] offset = this.sprite.getFrameOffset();
        // The frame offset is added on top of the planned step, which is zero outside walk and
        // idle.
        final int stepX = dx + offset[0];
        final int stepY = dy + offset[1];
        this.sprite.x += stepX;
        if (stepX != 0) {
            final int tile = GameScreen.map.checkCollision(this.sprite, 0, null);
            // The step is rolled back on collision result 0, a blocker, or x outside 30 pixels of
            // either map edge. For example, x 28 after a −4 step is undone.
            if (tile == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.x < 30 || this.sprite.x > GameScreen.map.getWidth() - 30) {
                this.sprite.x -= stepX;
            }
        }
        this.sprite.y += stepY;
        if (stepY != 0) {
            final int tile = GameScreen.map.checkCollision(this.sprite, 0, null);
            // Vertically the step is undone on the same tile and blocker checks, or when y leaves
            // the range 0 to the map height.
            if (tile == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.y < 0 || this.sprite.y > GameScreen.map.getHeight()) {
                this.sprite.y -= stepY;
            }
        }
        // Facing is left alone during death and hurt. Otherwise flipped becomes true whenever the
        // hero is not to the minion's left.
        if (action != MinionAi.deathAnim && action != MinionAi.hurtAnim) {
            this.targetOnLeft = (stage.sprite.x < this.sprite.x);
            this.sprite.flipped = !this.targetOnLeft;
        }
    }
}
