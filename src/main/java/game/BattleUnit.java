/*
 * Runs one enemy unit as a state machine over its sprite's current action: idle, move, attack,
 * hurt, dying and dead. Each update trades hits with the hero, or with a modal panel sprite when
 * one exists, takes damage through the unit's HealthBar, and picks headings that chase, back off
 * or wander. The action indices are static and shared by all units. When the dead animation
 * finishes, the unit unregisters itself and triggers a drop and task progress.
 */
package game;

import java.util.Vector;
import lhq.j2me.game.Sprite;

public final class BattleUnit {

    public static Vector activeUnits = new Vector();

    /**
     * Action indices are resolved once from the first unit's sprite and reused for every later
     * unit, so all sprites must share that action order.
     */
    private static boolean firstLoad = true;
    private static int attackState;
    private static int moveState;
    private static int idleState;
    private static int dyingState;
    private static int hurtState;
    private static int deadState;

    public Sprite sprite;
    public Sprite avatar;
    public int    level;

    public String ownerName;
    public int attack;
    public int defense;
    public HealthBar weapon;

    /**
     * Overlap rectangle filled by Sprite.collides, read as x, y, w, h; hits are reported at its
     * centre, so {100, 40, 20, 10} gives (110, 45).
     */
    private int[] hitBox = new int[4];

    private boolean targetOnRight = false;
    /**
     * Re-plan counter: the heading is re-rolled on every 11th move or idle call that makes no
     * close-range decision.
     */
    private int idleTicks = 0;
    private int dirX;  // 当前移动方向 X 分量（负=左，正=右）
    private int dirY;  // 当前移动方向 Y 分量（负=上/远，正=下/近）

    public BattleUnit(Sprite sprite) {
        this.sprite = sprite;

        int i;
        int j;
        // 类型为 0 的碰撞框统一设为默认大小
        if (this.sprite.boxes != null)
        {
            // Boxes are read as {x, y, w, h, type}; each type 0 box becomes a 26 by 8 rectangle
            // spanning -13 to +13 in x and -6 to +2 in y, in both boxes and baseBoxes, which must
            // match boxes in shape.
            for (i = 0; i < this.sprite.boxes.length; i++)
            {
                if (this.sprite.boxes[i] != null)
                {
                    for (j = 0; j < this.sprite.boxes[i].length; j++)
                    {
                        if (this.sprite.boxes[i][j][4] == 0)
                        {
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
        if (firstLoad)
        {
            firstLoad = false;

            attackState = this.sprite.findAction("gj");
            hurtState = this.sprite.findAction("bj");
            idleState = this.sprite.findAction("dj");
            moveState = this.sprite.findAction("zl");
            dyingState = this.sprite.findAction("sw");
            deadState = this.sprite.findAction("xs");
        }

        this.sprite.setAction(idleState, 0);


        avatar = Sprite.load("touxiang.an");
        avatar.setAction("yc",0);


    }

    /**
     * Advances one frame; the action read here picks the branches, so most state changes made
     * below act on the next call.
     */
    public final void update(Hero stage) {
        int stateType = this.sprite.getAction();
        int moveX = 0;
        int moveY = 0;

        // Dead units only wait for the animation, then leave the map and activeUnits and report
        // the kill; the early return skips movement and facing.
        if (stateType == deadState)
        {
            if (this.sprite.isActionDone())
            {
                GameScreen.map.getSprites().removeElement(this.sprite);
                activeUnits.removeElement(this);
                GameScreen.spawnDrop(this.ownerName, sprite);
                GameScreen.updateTaskProgress(this.sprite, this.level);
            }
            return;
        }
        if (stateType == dyingState)
        {
            if (sprite.isActionDone())
                sprite.setAction(deadState, 3);
            return;
        }
        if (Sprite.abs(stage.sprite.y - sprite.y) < 20)
        {
            boolean attackHitPlayer;
            // Hero box 6 on unit box 2 only shakes the screen; real hits need hero invulnerable at
            // 0 or 3, within 20 pixels vertically.
            if (Sprite.collides(stage.sprite, 6, sprite, 2, null)) GameScreen.shakeTimer = 8;
            attackHitPlayer = false;
            if (GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
                // Hero box 1 on unit box 2 hurts the unit: a plain move refunds 5 mana, while a
                // skill animation instead shakes and knocks the unit 10 pixels away from the hero,
                // with no push at equal x.
                if (Sprite.collides(stage.sprite, 1, sprite, 2, hitBox)) {
                    this.sprite.setAction(this.hurtState, 3);
                    attackHitPlayer = true;
                    if (stage.sprite.getAction() != Hero.skillAnim1
                            && stage.sprite.getAction() != Hero.skillAnim2
                            && stage.sprite.getAction() != Hero.skillAnim3) {
                        GameScreen.hero.restoreMana(5);
                    } else {
                        GameScreen.shakeTimer = 8;

                        if (sprite.x > stage.sprite.x) {
                            sprite.x = sprite.x + 10;
                        } else if (sprite.x < stage.sprite.x) {
                            sprite.x = sprite.x - 10;
                        }
                    }
                } else if (GameScreen.modalPanel != null && Sprite.collides(GameScreen.modalPanel.sprite, 1, this.sprite, 2, hitBox)) {
                    sprite.setAction(hurtState, 3);
                    attackHitPlayer = true;
                    GameScreen.shakeTimer = 8;

                    if (sprite.x > stage.sprite.x) {
                        sprite.x = sprite.x + 10;
                    } else if (sprite.x < stage.sprite.x) {
                        sprite.x = sprite.x - 10;
                    }

                    GameScreen.hero.restoreMana(5);
                }
            }

            // Seeds the hero's hitBoxes with the overlap centre only if it is empty, sets
            // invulnerable 3 and hit stop 2, and takes stage.calcDamage(defense) off the
            // HealthBar; forcing hurtState runs the hurt branch this frame.
            if (attackHitPlayer)
            {
                long now = System.currentTimeMillis();
                if (GameScreen.hero.hitBoxes == null) {
                    GameScreen.hero.hitBoxes = new int[] {
                            hitBox[0] + hitBox[2] / 2,
                            hitBox[1] + hitBox[3] / 2
                    };
                }
                GameScreen.hero.invulnerable = 3;
                GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);

                int dmg = stage.calcDamage(defense);
                int unitX = sprite.x;
                int unitY = hitBox[1] + (hitBox[3] / 2);

                weapon.takeDamage(dmg);
                stateType = hurtState;
            }
        }

        // Leaves hurt when its animation ends: to dying if the HealthBar is dead, otherwise to
        // move.
        if (stateType == hurtState)
        {
            if (sprite.isActionDone())
            {
                if (weapon.isDead()) {
                    sprite.setAction(dyingState, 1);
                } else {
                    sprite.setAction(moveState, 0);
                }
            }
        } else if (stateType == moveState || stateType == idleState)
        {
            boolean handled = false;
            // Within 10 pixels vertically and 60 horizontally it decides at once: a roll below 80
            // starts an attack, otherwise dirX steps 4 away from the hero; dirY is cleared either
            // way.
            if (Sprite.abs(stage.sprite.y - sprite.y) < 10) {
                dirY = 0;
                if (Sprite.abs(stage.sprite.x - sprite.x) < 60) {
                    int action = Sprite.random(0, 100);

                    if (action < 80) {
                        sprite.setAction(attackState, 1);
                    } else if (sprite.x < stage.sprite.x) {
                        dirX = -4;
                    } else {
                        dirX = 4;
                    }
                    handled = true;
                }
            }

            if (!handled)
            {
                idleTicks++;
                if (idleTicks > 10)
                {
                    dirY = 0;
                    dirX = 0;
                    idleTicks = 0;

                    // Within 120 on both axes it closes in: dirY steps 4 toward the hero, and a
                    // roll below 60 also steps dirX toward it.
                    if (Sprite.abs(stage.sprite.y - sprite.y) < 120 && Sprite.abs(stage.sprite.x - sprite.x) < 120) {

                        if (sprite.y < stage.sprite.y) {
                            dirY = 4;
                        } else {
                            dirY = -4;
                        }
                        int move = Sprite.random(0, 100);

                        if (move < 60) {

                            if (sprite.x < stage.sprite.x) {
                                dirX = +4;
                            } else {
                                dirX = -4;
                            }
                        }
                        sprite.setAction(moveState, 0);
                    }
                    else
                    {
                        // Farther off it wanders: rolls 0 to 7 pick one of eight directions of
                        // step 4 (4 gives -4, -4), and any other roll idles with both components
                        // still 0.
                        sprite.setAction(moveState, 0);
                        int move = Sprite.random(0, 20);

                        if (move == 0) {
                            dirY = -4;
                        } else if (move == 1) {
                            dirY = 4;
                        } else if (move == 2) {
                            dirX = -4;
                        } else if (move == 3) {
                            dirX = 4;
                        } else if (move == 4) {
                            dirX = -4;
                            dirY = -4;
                        } else if (move == 5) {
                            dirX = 4;
                            dirY = -4;
                        } else if (move == 6) {
                            dirX = 4;
                            dirY = 4;
                        } else if (move == 7) {
                            dirX = -4;
                            dirY = 4;
                        } else {
                            sprite.setAction(idleState, 0);
                        }
                    }
                }
            }
            // The heading persists between re-plans and is applied even when an attack was just
            // chosen, since stateType still holds move or idle.
            moveY = dirY;
            moveX = dirX;

        }

        // An attack chosen above first checks hits on the next call; it returns to move once the
        // animation ends.
        if (stateType == attackState)
        {
            if (Sprite.abs(stage.sprite.y - sprite.y) < 20)
            {
                if (Sprite.collides(stage.sprite, 2, sprite, 6, null)) GameScreen.shakeTimer = 8;

                // Unit box 1 on hero box 2 deals (attack * 8 - defense * 2) / 10 at the overlap
                // centre, so 50 and 10 give (400 - 20) / 10 = 38, then turns the hero to face the
                // unit.
                if (Sprite.collides(stage.sprite, 2, sprite, 1, hitBox))
                {
                    stage.takeHit(((attack << 3) - (stage.getDefense() << 1)) / 10,
                            hitBox[0] + (hitBox[2] / 2),
                            hitBox[1] + (hitBox[3] / 2));

                    if (sprite.x < stage.sprite.x) {
                        if (!stage.sprite.flipped) {
                            stage.sprite.flipped = true;
                        }
                    } else if (sprite.x > stage.sprite.x) {
                        if (stage.sprite.flipped) {
                            stage.sprite.flipped = false;
                        }
                    }
                }
            }
            if (sprite.isActionDone()) sprite.setAction(moveState, 0);
        }
        // The animation's own frame displacement is added so it is moved and collision-checked
        // like the AI step.
        int[] drawOffset = sprite.getFrameOffset();

        moveX += drawOffset[0];
        moveY += drawOffset[1];

        // Each axis is moved and undone separately, so a blocked axis doesn't cancel the other; x
        // is refused on checkCollision 0, on a blocker, or within 30 of either edge, for example
        // outside 30 to 610 on a 640-wide map.
        sprite.x += moveX;
        if (moveX != 0)
        {
            int result = GameScreen.map.checkCollision(sprite, 0, null);
            if (result == 0 || GameScreen.hitsBlocker(sprite) ||
                    sprite.x < 30 || sprite.x > GameScreen.map.getWidth() - 30) {
                sprite.x -= moveX;
            }
        }

        sprite.y += moveY;
        if (moveY != 0)
        {
            int result = GameScreen.map.checkCollision(sprite, 0, null);
            // y must stay between 0 and the map height.
            if (result == 0 || GameScreen.hitsBlocker(sprite) ||
                    sprite.y < 0 || sprite.y > GameScreen.map.getHeight()) {
                sprite.y -= moveY;
            }
        }

        // Outside hurt and dying the unit faces the hero: flipped is true when the hero's x is at
        // least the unit's.
        if (stateType != dyingState && stateType != hurtState)
        {
            targetOnRight = (stage.sprite.x < sprite.x);
            sprite.flipped = !targetOnRight;
        }
    }
}
