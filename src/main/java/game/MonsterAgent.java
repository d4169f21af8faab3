package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

public final class MonsterAgent {
    public Sprite sprite;
    public Sprite avatar;
    public int strength;
    public int savedX;
    public int savedY;
    private boolean facingRight;
    private int idleTicks;
    private int velX;
    private int velY;
    public String name;
    public HealthBar target;
    public static Vector allEnemies;
    private int[] hitBox;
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
                            this.sprite.offsets[action][layer][0] = -13;
                            this.sprite.offsets[action][layer][1] = -6;
                            this.sprite.offsets[action][layer][2] = 26;
                            this.sprite.offsets[action][layer][3] = 8;
                        }
                    }
                }
            }
        }
        if (firstLoad) {
            firstLoad = false;
            attackId = this.sprite.getAttr("gj");
            hurtId = this.sprite.getAttr("bj");
            idleId = this.sprite.getAttr("dj");
            walkId = this.sprite.getAttr("zl");
            deathId = this.sprite.getAttr("sw");
            removeId = this.sprite.getAttr("xs");
        }
        this.sprite.setAction(idleId, 0);
        avatar = Sprite.load("touxiang.an");
        avatar.setAction("szb", 0);
    }

    public final void update(Stage world) {
        int curAct = sprite.getAction();
        int dx = 0;
        int dy = 0;
        if (curAct == removeId) {
            if (sprite.isFinished()) {
                GameWorld.map.getSprites().removeElement(sprite);
                allEnemies.removeElement(this);
                GameWorld.spawnDrop(name, sprite);
                GameWorld.updateTaskProgress(sprite, savedX);
            }
            return;
        }
        if (curAct == deathId) {
            if (sprite.isFinished()) {
                sprite.setAction(removeId, 3);
            }
            return;
        }
        if (Sprite.abs(world.player.y - sprite.y) < 20) {
            if (Sprite.checkCollision(world.player, 6, sprite, 2, null)) {
                GameWorld.shakeTimer = 8;
            }
            boolean hurtNow = false;
            if (GameWorld.hero.invulnerable == 0 || GameWorld.hero.invulnerable == 3) {
                if (Sprite.checkCollision(world.player, 1, sprite, 2, hitBox)) {
                    sprite.setAction(hurtId, 3);
                    hurtNow = true;
                    int playerAct = world.player.getAction();
                    if (playerAct == Stage.ATTACK_1
                            || playerAct == Stage.ATTACK_2
                            || playerAct == Stage.ATTACK_3) {
                        GameWorld.shakeTimer = 8;
                        if (sprite.x > world.player.x) {
                            sprite.x += 10;
                        } else if (sprite.x < world.player.x) {
                            sprite.x -= 10;
                        }
                    } else {
                        GameWorld.hero.restoreMana(5);
                    }
                } else if (GameWorld.modalPanel != null
                        && Sprite.checkCollision(GameWorld.modalPanel.sprite, 1, sprite, 2, hitBox)) {
                    sprite.setAction(hurtId, 3);
                    hurtNow = true;
                    GameWorld.shakeTimer = 8;
                    if (sprite.x > world.player.x) {
                        sprite.x += 10;
                    } else if (sprite.x < world.player.x) {
                        sprite.x -= 10;
                    }
                    GameWorld.hero.restoreMana(5);
                }
            }
            if (hurtNow) {
                long now = System.currentTimeMillis();
                if (GameWorld.hero.hitBoxes == null) {
                    GameWorld.hero.hitBoxes = new int[] { hitBox[0] + (hitBox[2] / 2), hitBox[1] + (hitBox[3] / 2) };
                }
                GameWorld.hero.invulnerable = 3;
                GameWorld.hero.sprite.setFrame(GameWorld.hero.invulnerable - 1);
                int dmg = world.calcDamage(strength);
                int hitX = sprite.x;
                int hitY = hitBox[1] + (hitBox[3] / 2);
                target.takeDamage(dmg);
            }
        }
        if (curAct == hurtId) {
            if (sprite.isFinished()) {
                if (target.isDead()) {
                    sprite.setAction(deathId, 1);
                } else {
                    sprite.setAction(walkId, 0);
                }
            }
        } else if (curAct == walkId || curAct == idleId) {
            boolean moved = false;
            if (Sprite.abs(world.player.y - sprite.y) < 10) {
                velY = 0;
                if (Sprite.abs(world.player.x - sprite.x) < 60) {
                    int roll = Sprite.random(0, 100);
                    if (roll < 80) {
                        sprite.setAction(attackId, 1);
                    } else if (sprite.x < world.player.x) {
                        velX = -4;
                    } else {
                        velX = 4;
                    }
                    moved = true;
                }
            }
            if (!moved) {
                idleTicks++;
                if (idleTicks > 10) {
                    velY = 0;
                    velX = 0;
                    idleTicks = 0;
                    if (Sprite.abs(world.player.y - sprite.y) < 120
                            && Sprite.abs(world.player.x - sprite.x) < 120) {
                        // player nearby: move towards it
                        if (sprite.y < world.player.y) {
                            velY = 4;
                        } else {
                            velY = -4;
                        }
                        int branch = Sprite.random(0, 100);
                        if (branch < 60) {
                            if (sprite.x < world.player.x) {
                                velX = 4;
                            } else {
                                velX = -4;
                            }
                        }
                        sprite.setAction(walkId, 0);
                    } else {
                        // player far away: wander in a random direction or stand still
                        sprite.setAction(walkId, 0);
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
            dy = velY;
            dx = velX;
        }
        if (curAct == attackId) {
            if (Sprite.abs(world.player.y - sprite.y) < 20) {
                if (Sprite.checkCollision(world.player, 2, sprite, 6, null)) {
                    GameWorld.shakeTimer = 8;
                }
                if (Sprite.checkCollision(world.player, 2, sprite, 1, hitBox)) {
                    int dmg = ((savedY << 3) - (world.getDefense() << 1)) / 10;
                    int hitX = hitBox[0] + (hitBox[2] / 2);
                    int hitY = hitBox[1] + (hitBox[3] / 2);
                    world.showHitEffect(dmg, hitX, hitY);
                    if (sprite.x < world.player.x) {
                        if (!world.player.flipped) {
                            world.player.flipped = true;
                        }
                    } else if (sprite.x > world.player.x && world.player.flipped) {
                        world.player.flipped = false;
                    }
                }
            }
            if (sprite.isFinished()) {
                sprite.setAction(walkId, 0);
                GameWorld.shakeTimer = 8;
            }
        }
        int[] offset = sprite.getMotion();
        int fx = dx + offset[0];
        int fy = dy + offset[1];
        // each axis is moved separately and undone when it runs into a block or the map edge
        sprite.x += fx;
        if (fx != 0) {
            int collision = GameWorld.map.checkBlock(sprite, 0, null);
            if (collision == 0 || GameWorld.hitsBlocker(sprite) || sprite.x < 30 || sprite.x > GameWorld.map.getWidth() - 30) {
                sprite.x -= fx;
            }
        }
        sprite.y += fy;
        if (fy != 0) {
            int collision = GameWorld.map.checkBlock(sprite, 0, null);
            if (collision == 0 || GameWorld.hitsBlocker(sprite) || sprite.y < 0 || sprite.y > GameWorld.map.getHeight()) {
                sprite.y -= fy;
            }
        }
        if (curAct != deathId && curAct != hurtId) {
            facingRight = world.player.x < sprite.x;
            sprite.flipped = !facingRight;
        }
    }
}
