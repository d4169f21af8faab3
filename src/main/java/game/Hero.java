package game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import lhq.j2me.game.GameState;
import lhq.j2me.game.ScriptPlayer;
import lhq.j2me.game.Sprite;

/**
 * Represents the player character.
 *
 * Holds a sprite, basic stats (health, mana, attack, defense, level),
 * an inventory, two skill slots, and a reference to a target.
 * Frame boxes of type 0 in the sprite are reset to a fixed 26x8
 * rectangle around the hero's position.
 */
public final class Hero {
    /** Animation indexes loaded from the character sprite */
    private static int walkAnim;
    public static int jumpAnim;
    private static int idleAnim;
    private static int hurtAnim;
    public static int attackAnim1;
    public static int attackAnim2;
    public static int attackAnim3;
    private static int attackAnim4;
    public static int pageAnim;
    private static int deathAnim;
    public static int skillAnim1;
    public static int skillAnim2;
    public static int skillAnim3;
    public static int skillAnim4;

    public Sprite sprite;

    // Stats (maxHealth/maxMana are filled from hero.xml for the current level)
    public int health = -1;
    public int mana = -1;
    public int maxHealth;
    public int maxMana;
    public int level = 1;
    public int experience;
    private int attack;
    private int defense;
    public int bonus = 0;
    public int money = 100;

    // Inventory and equipment
    public Vector items;
    public Equipment[] skillSlots;

    /** Target monster, or null. */
    public Equipment target;

    /** "levelN" -> String[]{maxHealth, maxMana, attack, defense, ...} read from hero.xml */
    private static Hashtable levelData;

    /** While true, incoming hits are ignored. */
    public boolean busy = false;
    private int stunTimer = 0;

    /** Counter decremented on every update while above 0. */
    public int invulnerable = 0;

    /** Cleared when an animation is on its first frame or when the hero is hit. */
    public int[] hitBoxes;

    private long keyLeftTime = 0L; private long keyRightTime = 0L;
    private long keyUpTime = 0L; private long keyDownTime = 0L;

    /**
     * Creates a player around the given sprite.
     * Frame boxes of type 0 are reset to a fixed rectangle around the hero.
     * Stats are populated from hero.xml for the current level.
     */
    public Hero(Sprite s) {
        items = new Vector();
        skillSlots = new Equipment[2];
        busy = false;
        stunTimer = 0;
        invulnerable = 0;
        if (s != null) {
            bindSprite(s);
        }
    }

    /**
     * Sets every type-0 frame box to the 26x8 rectangle from x -13 to 13 and y -6 to 2 around the
     * anchor, writing both boxes and baseBoxes so the two hold the same values. The animation
     * indexes are static, so the sprite bound last decides them for every Hero.
     */
    public final void bindSprite(Sprite s) {
        sprite = s;
        int i;
        int j;
        if (sprite.boxes != null) {
            for (i = 0; i < sprite.boxes.length; i++) {
                if (sprite.boxes[i] != null) {
                    for (j = 0; j < sprite.boxes[i].length; j++) {
                        // Index 4 holds the box type. Only type 0 is rewritten; other types, such
                        // as the type 7 read in update, keep their own geometry.
                        if (sprite.boxes[i][j][4] == 0) {
                        	sprite.boxes[i][j][0] = -13;
                        	sprite.boxes[i][j][1] = -6;
                            sprite.boxes[i][j][2] = 26;
                            sprite.boxes[i][j][3] = 8;
                        	sprite.baseBoxes[i][j][0] = -13;
                        	sprite.baseBoxes[i][j][1] = -6;
                        	sprite.baseBoxes[i][j][2] = 26;
                        	sprite.baseBoxes[i][j][3] = 8;
                        }
                    }
                }
            }
        }   
        // Cache the indices of all animations we need
        walkAnim = sprite.findAction("zl");
        jumpAnim = sprite.findAction("pd");
        idleAnim = sprite.findAction("dj");
        hurtAnim = sprite.findAction("bj");
        attackAnim1 = sprite.findAction("gj1");
        attackAnim2 = sprite.findAction("gj2");
        attackAnim3 = sprite.findAction("gj3");
        attackAnim4 = sprite.findAction("gj4");
        pageAnim = sprite.findAction("pagj");
        deathAnim = sprite.findAction("sw");
        deathAnim = sprite.findAction("xs");
        skillAnim1 = sprite.findAction("jn01");
        skillAnim2 = sprite.findAction("jn02");
        skillAnim3 = sprite.findAction("jn03");
        skillAnim4 = sprite.findAction("jn4");
        try {
            // hero.xml is parsed only on the first bind. Entries are read as level1, level2, ...
            // and reading stops at the first missing number, so any entries after a gap are never
            // loaded.
            if (levelData == null) {
                levelData = new Hashtable();
                XmlReader x = new XmlReader("/hero.xml");
                i = 1;
                while (x.findElement("level" + i)) {
                    String[] arr = Sprite.split(x.getAttribute("value"), ',');
                    levelData.put("level" + i, arr);
                    i++;
                }
            }
            // If the current level has no entry, arr is null. The exception is caught below, the
            // stats keep their earlier values, and the error flag is set.
            String[] arr = (String[]) levelData.get("level" + level);
            maxHealth = Integer.parseInt(arr[0]);
            maxMana = Integer.parseInt(arr[1]);
            attack = Integer.parseInt(arr[2]);
            defense = Integer.parseInt(arr[3]);
            Integer.parseInt(arr[4]);
            // health and mana start at -1, so only the first bind fills them to the maximum. A
            // later rebind keeps the current values.
            if (health < 0) health = maxHealth;
            if (mana < 0) mana = maxMana;
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = "hero" + e.toString();
        }
    }

    public final int getDefense() {
        return defense;
    }

    /**
     * Returns attack*8 - base*2, divided by 10, but at least 1.
     */
    public final int calcDamage(int base) {
        // Example: attack 30, base 20 gives (240 - 40) / 10 = 20. Division truncates toward zero,
        // so every result below 1, including negatives, becomes 1.
        int d = (attack << 3) - (base << 1);
        d /= 10;
        if (d < 1) d = 1;
        return d;
    }

    /**
     * Consumes mana, except on a roll of about one in ten where no mana is used.
     * Clamps at 0.
     */
    public final void spendMana(int amount) {
        if (Sprite.random(0, 100) <= 10) return;
        mana -= amount;
        if (mana < 0) mana = 0;
    }

    /** Restores mana, clamped to maximum. */
    public final void restoreMana(int amount) {
        mana += amount;
        if (mana > maxMana) mana = maxMana;
    }

    /**
     * Levels up if experience allows it (up to level 20).
     * Returns true when a new level was gained.
     */
    public final boolean advanceLevel() {
        // Level 3 needs 390 experience to advance. Experience resets to 0, so any excess is lost.
        // health and mana are not raised to the new maximums here.
        if (level >= 20 || experience < (level * 130)) return false;
        experience = 0;
        level++;
        bonus += 2;
        // This needs levelData already loaded by bindSprite and an entry for the new level. Unlike
        // bindSprite, nothing here catches the exception, so it reaches the caller.
        String[] data = (String[]) levelData.get("level" + level);
        maxHealth = Integer.parseInt(data[0]);
        maxMana = Integer.parseInt(data[1]);
        attack = Integer.parseInt(data[2]);
        defense = Integer.parseInt(data[3]);
        Integer.parseInt(data[4]);
        return true;
    }

    /**
     * Per-frame hero logic: handles hit stop, the death animation, the fourth
     * skill's projectile, movement input and map transitions.
     */
    public final void update() {
        // The decrement comes before the hit-stop return, so invulnerability keeps running out
        // during a freeze.
        if (invulnerable > 0) invulnerable--;
        if (GameScreen.map.getHitStop() > 0 || sprite.getHitStop() > 0) {
            return;
        }

        // A frame box of type 7 starts a short hit stop on the map
        if (stunTimer == 0) {
            int[][] frames = sprite.getCurrentFrameBoxes();
            if (frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] != null && frames[i][4] == 7) {
                        stunTimer = 7;
                        GameScreen.map.setHitStop(stunTimer - 2);
                        break;
                    }
                }
            }
        } else {
            stunTimer--;
        }

        // Clear the hit boxes whenever an animation is on its first frame
        if (sprite.getFrameIndex() == 0) {
            hitBoxes = null;
        }

        int animIndex = sprite.getAction();
        int moveX = 0;
        int moveY = 0;

        // Death: once the animation is over, switch to action 0 and stop
        if (animIndex == deathAnim) {
            if (sprite.isActionDone()) {
                sprite.setAction(0, 0);
            }
            return;
        }

        // When the fourth skill ends, launch a sliding projectile
        if (animIndex == skillAnim4 && sprite.isActionDone()) {
        	int sx;
            if (sprite.flipped) {
                sx = sprite.x;
                GameScreen.modalPanel = new SlidingSprite(sx - 5, sprite.y - 30, sx - 150);
            } else {
                sx = sprite.x;
                GameScreen.modalPanel = new SlidingSprite(sx + 5, sprite.y - 30, sx + 150);
            }
            GameScreen.map.addSprite(GameScreen.modalPanel.sprite);
            GameScreen.modalPanel.sprite.flipped = sprite.flipped;
        }
        // advance returning false ends the projectile. Its sprite is taken off the map before the
        // reference is dropped.
        if (GameScreen.modalPanel != null && !GameScreen.modalPanel.advance()) {
            GameScreen.map.removeSprite(GameScreen.modalPanel.sprite);
            GameScreen.modalPanel = null;
        }

        // Movement input allowed only while idle, walking or jumping.
        // Press-duration: how long the directional key has been held.
        if ((animIndex == idleAnim) || (animIndex == walkAnim) || (animIndex == jumpAnim)) {
            keyLeftTime = GameState.canvas.getKeyPressTime(GameState.canvas.getKeyCode(Canvas.LEFT));
            keyRightTime = GameState.canvas.getKeyPressTime(GameState.canvas.getKeyCode(Canvas.RIGHT));
            keyUpTime = GameState.canvas.getKeyPressTime(GameState.canvas.getKeyCode(Canvas.UP));
            keyDownTime = GameState.canvas.getKeyPressTime(GameState.canvas.getKeyCode(Canvas.DOWN));

            // If left and right are both held, the key with the larger press time wins, and equal
            // times move neither way. Step sizes are 4 px walking and 12 px jumping. If up and
            // down are both held, down is checked later and sets moveY last.
            if (keyLeftTime > 0L && keyLeftTime > keyRightTime) {
                sprite.flipped = true;
                if (animIndex == idleAnim) walkLeft();
                moveX = (animIndex == jumpAnim) ? -12 : -4;
            }
            if (keyRightTime > 0L && keyRightTime > keyLeftTime) {
                sprite.flipped = false;
                if (animIndex == idleAnim) walkRight();
                moveX = (animIndex == jumpAnim) ? 12 : 4;
            }
            if (keyUpTime > 0L) {
                if (animIndex == idleAnim) walkUp();
                moveY = (animIndex == jumpAnim) ? -8 : -6;
            }
            if (keyDownTime > 0L) {
                if (animIndex == idleAnim) walkDown();
                moveY = (animIndex == jumpAnim) ? 8 : 6;
            }
            if (keyDownTime == 0L && keyUpTime == 0L && keyRightTime == 0L && keyLeftTime == 0L) {
                playIdle();
            }
        }

        // Per-animation behavior
        if (animIndex == attackAnim2) {
            if (sprite.isActionDone()) playIdle();
        } else if (animIndex == attackAnim3) {
            if (sprite.getFrameIndex() == 0 && target != null) {
                Sprite.random(0, 100);
            }
            if (sprite.isActionDone()) playIdle();
        } else if (animIndex == attackAnim4) {
            moveX = sprite.flipped ? -8 : 8;
            if (sprite.isActionDone()) playIdle();
        } else if (sprite.isActionDone()) {
            playIdle();
        }

        // Apply movement plus the current frame's offset
        int[] anchorOffsets = sprite.getFrameOffset();
        moveX += anchorOffsets[0];
        moveY += anchorOffsets[1];
        sprite.x += moveX;
        sprite.y += moveY;
        if (moveX != 0 || moveY != 0) {
            // Until all monsters are dead, the hero is kept more than 30 px from each side edge.
            // The later checks then run on the restored position.
            if (!GameScreen.allMonstersDead && (sprite.x < 30 || sprite.x > GameScreen.map.getWidth() - 30)) {
                sprite.x -= moveX;
                sprite.y -= moveY;
            }
            int collisionId = GameScreen.map.checkCollision(sprite, 0, null);
            // Ids 10 to 800 trigger scripts. The move is undone, the hero idles, the script with
            // that id runs, and the return skips the bound checks below.
            if (collisionId >= 10 && collisionId <= 800) {
                sprite.x -= moveX;
                sprite.y -= moveY;
                playIdle();
                KeyTutorialScreen.getInstance().baseState = null;
                ScriptPlayer.getInstance().runScript(GameScreen.getInstance(), collisionId);
                return;
            }
            // Id 0 counts as blocked, as does leaving the map rectangle. The whole step is undone
            // on both axes, not just the axis that failed.
            if (collisionId == 0 || GameScreen.hitsBlocker(sprite) || sprite.x < 0 || sprite.x > GameScreen.map.getWidth() || sprite.y < 0 || sprite.y > GameScreen.map.getHeight()) {
                sprite.x -= moveX;
                sprite.y -= moveY;
            }
        }
    }

    /** Plays the idle animation. */
    public final void playIdle() {
        sprite.setAction(idleAnim, 0);
        busy = false;
    }

    /** Starts walking; faces left, plays the walk animation. */
    public final void walkLeft() {
        sprite.flipped = true;
        sprite.setAction(walkAnim, 0);
    }

    /** Starts walking; faces right, plays the walk animation. */
    public final void walkRight() {
        sprite.flipped = false;
        sprite.setAction(walkAnim, 0);
    }

    /** Continues walking animation in the current direction (up/down). */
    public final void walkUp() {
        sprite.setAction(walkAnim, 0);
    }

    /** Continues walking animation in the current direction (up/down). */
    public final void walkDown() {
        sprite.setAction(walkAnim, 0);
    }

    /** Starts jumping; faces left. */
    public final void jumpLeft() {
        sprite.flipped = true;
        sprite.setAction(jumpAnim, 0);
    }

    /** Starts jumping; faces right. */
    public final void jumpRight() {
        sprite.flipped = false;
        sprite.setAction(jumpAnim, 0);
    }

    /**
     * Applies damage to the hero (unless busy). Plays hurt animation and,
     * unless a dodge roll of about one in ten succeeds, reduces health and
     * restores one mana. If health reaches 0, plays the death animation.
     */
    public final void takeHit(int damage, int effectType, int effectDirection) {
        // A busy hero skips everything below, including the combo reset.
        if (busy) return;
        sprite.setAction(hurtAnim, 1);
        // On the dodge roll, the hurt animation still plays and the combo state still resets, but
        // health is unchanged.
        if (Sprite.random(0, 100) <= 10) {
        }
        else {
        	health -= damage;
        	GameScreen.hero.restoreMana(1);
        }
        GameScreen.combo++;
        hitBoxes = null;
        GameScreen.comboCount = 0;
        GameScreen.comboIdleTicks = 0;
        // The death animation replaces the hurt one. health can end up below zero and is not
        // clamped.
        if (health <= 0) {
            sprite.setAction(deathAnim, 1);
        }
    }

    /**
     * Adds an item to the inventory, stacking when the same id exists.
     * Items with id 0 cap at 99.
     */
    public final void addItem(Item newItem) {
        // Matching is by id only. newItem itself is stored only when no entry has its id;
        // otherwise its count is merged and the object is not kept.
        for (int i = 0; i < items.size(); i++) {
            Item existing = (Item) items.elementAt(i);
            if (existing.id == newItem.id) {
                existing.count += newItem.count;
                if (existing.id == 0 && existing.count > 99) existing.count = 99;
                return;
            }
        }
        items.addElement(newItem);
    }
}
