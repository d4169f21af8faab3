/*
 * Runs one enemy's per-frame behaviour as a state machine keyed on its sprite's current action:
 * idle, walk, attack, hurt, death and remove. The action IDs are looked up by name on the first
 * sprite constructed and then shared by all instances through static fields. update first checks
 * the hero's (and the modal panel's) attack box against this enemy and applies damage through
 * target. It then picks a movement or an attack, and checks the enemy's attack box against the
 * hero. Finally it moves each axis separately and rolls back blocked steps. When the remove action
 * finishes, update takes this enemy out of allEnemies and the map's sprites, then spawns its drop
 * and records task progress.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

public final class MonsterAgent {
    public Sprite sprite;
    public Sprite avatar;
    public int defense;
    public int level;
    public int attack;
    private boolean facingRight;
    private int idleTicks;
    private int velX;
    private int velY;
    public String name;
    /**
     * Health bar that receives this enemy's damage; its isDead result decides death once the hurt
     * action ends.
     */
    public HealthBar target;
    /**
     * Shared list of live enemies; update removes this entry itself.
     */
    public static Vector allEnemies;
    /**
     * Filled by Sprite.collides; indices 0 to 3 are read as x, y, width and height to find the hit
     * centre.
     */
    private int[] hitBox;
    /**
     * Action IDs are resolved only from the first sprite, so every enemy sprite must use the same
     * action names and order.
     */
    private static int idleId;
    private static int walkId;
    private static int attackId;
    private static int hurtId;
    private static int deathId;
    private static int removeId;
    private static boolean firstLoad;

    static {
        allEnemies = new Vector();
        firstLoad = true;
    }

    public MonsterAgent(Sprite sprite) {
        facingRight = false;
        idleTicks = 0;
        hitBox = new int[4];
        this.sprite = sprite;
        // frames without a set box get a default one
        if (this.sprite.boxes != null) {
            for (int action = 0; action < this.sprite.boxes.length; action++) {
                if (this.sprite.boxes[action] != null) {
                    for (int layer = 0; layer < this.sprite.boxes[action].length; layer++) {
                        if (this.sprite.boxes[action][layer][4] == 0) {
                            this.sprite.boxes[action][layer][0] = -13;
                            this.sprite.boxes[action][layer][1] = -6;
                            this.sprite.boxes[action][layer][2] = 26;
                            this.sprite.boxes[action][layer][3] = 8;
                            this.sprite.baseBoxes[action][layer][0] = -13;
                            this.sprite.baseBoxes[action][layer][1] = -6;
                            this.sprite.baseBoxes[action][layer][2] = 26;
                            this.sprite.baseBoxes[action][layer][3] = 8;
                        }
                    }
                }
            }
        }
        if (firstLoad) {
            firstLoad = false;
            attackId = this.sprite.findAction("gj");
            hurtId = this.sprite.findAction("bj");
            idleId = this.sprite.findAction("dj");
            walkId = this.sprite.findAction("zl");
            deathId = this.sprite.findAction("sw");
            removeId = this.sprite.findAction("xs");
        }
        // Every enemy starts in the idle action.
        this.sprite.setAction(idleId, 0);
        avatar = Sprite.load("touxiang.an");
        avatar.setAction("szb", 0);
    }

    public final void update(Hero hero) {
        int curAct = sprite.getAction();
        int dx = 0;
        int dy = 0;
        // While being removed nothing else runs; the cleanup happens on the frame the action
        // reports done.
        if (curAct == removeId) {
            if (sprite.isActionDone()) {
                GameScreen.map.getSprites().removeElement(sprite);
                allEnemies.removeElement(this);
                GameScreen.spawnDrop(name, sprite);
                GameScreen.updateTaskProgress(sprite, level);
            }
            return;
        }
        // Death always chains into the remove action.
        if (curAct == deathId) {
            if (sprite.isActionDone()) {
                sprite.setAction(removeId, 3);
            }
            return;
        }
        // Combat is checked only within 20 pixels vertically.
        if (Sprite.abs(hero.sprite.y - sprite.y) < 20) {
            // The hero's box 6 touching this sprite's box 2 only starts a screen shake; the
            // damaging test is box 1 against box 2.
            if (Sprite.collides(hero.sprite, 6, sprite, 2, null)) {
                GameScreen.shakeTimer = 8;
            }
            boolean hurtNow = false;
            // Hits land only while invulnerable is 0 or 3; a landed hit sets it to 3, so other
            // enemies can still be hit on the same frame.
            if (GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
                if (Sprite.collides(hero.sprite, 1, sprite, 2, hitBox)) {
                    sprite.setAction(hurtId, 3);
                    hurtNow = true;
                    int playerAct = hero.sprite.getAction();
                    // Skill animations knock the enemy 10 pixels away from the hero and shake the
                    // screen; a normal hit restores 5 mana instead.
                    if (playerAct == Hero.skillAnim1
                            || playerAct == Hero.skillAnim2
                            || playerAct == Hero.skillAnim3) {
                        GameScreen.shakeTimer = 8;
                        if (sprite.x > hero.sprite.x) {
                            sprite.x += 10;
                        } else if (sprite.x < hero.sprite.x) {
                            sprite.x -= 10;
                        }
                    } else {
                        GameScreen.hero.restoreMana(5);
                    }
                } else if (GameScreen.modalPanel != null
                        && Sprite.collides(GameScreen.modalPanel.sprite, 1, sprite, 2, hitBox)) {
                    sprite.setAction(hurtId, 3);
                    hurtNow = true;
                    GameScreen.shakeTimer = 8;
                    if (sprite.x > hero.sprite.x) {
                        sprite.x += 10;
                    } else if (sprite.x < hero.sprite.x) {
                        sprite.x -= 10;
                    }
                    GameScreen.hero.restoreMana(5);
                }
            }
            if (hurtNow) {
                long now = System.currentTimeMillis();
                // Only the first hit position is stored until something clears hitBoxes.
                if (GameScreen.hero.hitBoxes == null) {
                    GameScreen.hero.hitBoxes = new int[] { hitBox[0] + (hitBox[2] / 2), hitBox[1] + (hitBox[3] / 2) };
                }
                GameScreen.hero.invulnerable = 3;
                GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);
                int dmg = hero.calcDamage(defense);
                int hitX = sprite.x;
                int hitY = hitBox[1] + (hitBox[3] / 2);
                target.takeDamage(dmg);
                // curAct is switched so the hurt branch below handles this frame instead of
                // walking or attacking.
                curAct = hurtId;
            }
        }
        if (curAct == hurtId) {
            if (sprite.isActionDone()) {
                if (target.isDead()) {
                    sprite.setAction(deathId, 1);
                } else {
                    sprite.setAction(walkId, 0);
                }
            }
        } else if (curAct == walkId || curAct == idleId) {
            boolean moved = false;
            // Close in both axes (under 10 vertically, under 60 horizontally): a roll below 80
            // starts an attack, otherwise the enemy steps 4 pixels away from the hero.
            if (Sprite.abs(hero.sprite.y - sprite.y) < 10) {
                velY = 0;
                if (Sprite.abs(hero.sprite.x - sprite.x) < 60) {
                    int roll = Sprite.random(0, 100);
                    if (roll < 80) {
                        // curAct still holds the old action, so the attack branch below first runs
                        // on the next frame.
                        sprite.setAction(attackId, 1);
                    } else if (sprite.x < hero.sprite.x) {
                        velX = -4;
                    } else {
                        velX = 4;
                    }
                    // Set even when attacking, so idleTicks does not advance while the hero is
                    // close.
                    moved = true;
                }
            }
            if (!moved) {
                // A new movement is chosen only when idleTicks exceeds 10, that is every 11th
                // frame without close contact.
                idleTicks++;
                if (idleTicks > 10) {
                    velY = 0;
                    velX = 0;
                    idleTicks = 0;
                    // Within 120 pixels on both axes, the vertical step always heads towards the
                    // hero, and the horizontal step does so only on a roll below 60.
                    if (Sprite.abs(hero.sprite.y - sprite.y) < 120
                            && Sprite.abs(hero.sprite.x - sprite.x) < 120) {
                        // player nearby: move towards it
                        if (sprite.y < hero.sprite.y) {
                            velY = 4;
                        } else {
                            velY = -4;
                        }
                        int branch = Sprite.random(0, 100);
                        if (branch < 60) {
                            if (sprite.x < hero.sprite.x) {
                                velX = 4;
                            } else {
                                velX = -4;
                            }
                        }
                        sprite.setAction(walkId, 0);
                    } else {
                        // player far away: wander in a random direction or stand still
                        sprite.setAction(walkId, 0);
                        // Rolls 0 to 7 pick one of eight directions at 4 pixels a frame; any other
                        // roll switches to idle with zero velocity.
                        int roll = Sprite.random(0, 20);
                        if (roll == 0) {
                            velY = -4;
                        } else if (roll == 1) {
                            velY = 4;
                        } else if (roll == 2) {
                            velX = -4;
                        } else if (roll == 3) {
                            velX = 4;
                        } else if (roll == 4) {
                            velX = -4;
                            velY = -4;
                        } else if (roll == 5) {
                            velX = 4;
                            velY = -4;
                        } else if (roll == 6) {
                            velX = 4;
                            velY = 4;
                        } else if (roll == 7) {
                            velX = -4;
                            velY = 4;
                        } else {
                            sprite.setAction(idleId, 0);
                        }
                    }
                }
            }
            // velX and velY persist between frames, so a chosen direction keeps moving the enemy
            // until the next decision.
            dy = velY;
            dx = velX;
        }
        if (curAct == attackId) {
            if (Sprite.abs(hero.sprite.y - sprite.y) < 20) {
                if (Sprite.collides(hero.sprite, 2, sprite, 6, null)) {
                    GameScreen.shakeTimer = 8;
                }
                if (Sprite.collides(hero.sprite, 2, sprite, 1, hitBox)) {
                    // Damage is (attack * 8 - defense * 2) / 10; for example, attack 20 and
                    // defense 10 give (160 - 20) / 10 = 14.
                    int dmg = ((attack << 3) - (hero.getDefense() << 1)) / 10;
                    int hitX = hitBox[0] + (hitBox[2] / 2);
                    int hitY = hitBox[1] + (hitBox[3] / 2);
                    hero.takeHit(dmg, hitX, hitY);
                    // The hero is turned towards the attacker: flipped is set when the enemy is to
                    // its left and cleared when it is to its right.
                    if (sprite.x < hero.sprite.x) {
                        if (!hero.sprite.flipped) {
                            hero.sprite.flipped = true;
                        }
                    } else if (sprite.x > hero.sprite.x && hero.sprite.flipped) {
                        hero.sprite.flipped = false;
                    }
                }
            }
            if (sprite.isActionDone()) {
                sprite.setAction(walkId, 0);
                GameScreen.shakeTimer = 8;
            }
        }
        // The animation frame's own offset is added, so actions can carry their own displacement.
        int[] offset = sprite.getFrameOffset();
        int fx = dx + offset[0];
        int fy = dy + offset[1];
        // each axis is moved separately and undone when it runs into a block or the map edge
        sprite.x += fx;
        if (fx != 0) {
            int collision = GameScreen.map.checkCollision(sprite, 0, null);
            // A checkCollision result of 0, a blocker, or x within 30 pixels of either map edge
            // undoes the horizontal step only.
            if (collision == 0 || GameScreen.hitsBlocker(sprite) || sprite.x < 30 || sprite.x > GameScreen.map.getWidth() - 30) {
                sprite.x -= fx;
            }
        }
        sprite.y += fy;
        if (fy != 0) {
            int collision = GameScreen.map.checkCollision(sprite, 0, null);
            // Vertical steps are undone the same way, bounded by 0 and the map height.
            if (collision == 0 || GameScreen.hitsBlocker(sprite) || sprite.y < 0 || sprite.y > GameScreen.map.getHeight()) {
                sprite.y -= fy;
            }
        }
        // Except while dying or hurt, flipped is set whenever the hero is at or to the right of
        // this sprite.
        if (curAct != deathId && curAct != hurtId) {
            facingRight = hero.sprite.x < sprite.x;
            sprite.flipped = !facingRight;
        }
    }
}
