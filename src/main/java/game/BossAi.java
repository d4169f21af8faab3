/*
 * Drives one boss enemy frame by frame. update is a state machine keyed on the sprite's current
 * action: idle, walk, attack, hurt, death and removal. Below 85, 60 and 35 percent health it shows
 * one alert each, then on a later frame spawns reinforcements onto the tile map. Progress is kept
 * in static stage fields that every constructor resets. Hits go both ways through box collisions:
 * the hero's strikes cost health and push the boss back, and the boss's attack frames call takeHit
 * on the hero. Each move is applied one axis at a time and undone if it leaves walkable ground or
 * the map margins.
 */
package game;

import java.util.Vector;
import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;
import lhq.j2me.game.TileMap;

public final class BossAi
{
    /**
     * Shared list of live bosses; update removes its own entry once the removal action finishes,
     * so callers looping over it must allow for it shrinking mid-frame.
     */
    public static Vector instances = new Vector();
    private static int idleAnim;
    private static int walkAnim;
    private static int attackAnim;
    private static int hurtAnim;
    private static int deathAnim;
    private static int removeAnim;
    /**
     * Stays true only until the first constructor runs, so the six action ids are looked up on the
     * first boss sprite and reused for every later boss; all boss sprites must share that action
     * layout.
     */
    private static boolean idsLoaded = true;
    // 0 = waiting, 1 = taunt shown, 2 = reinforcements spawned
    private static int introStage = 0;
    /**
     * Same 0/1/2 scheme as introStage, for the 60 percent threshold and its larger wave.
     */
    private static int taunt2Stage = 0;
    /**
     * Same 0/1/2 scheme again, for the 35 percent threshold and the three-unit wave.
     */
    private static int taunt3Stage = 0;
    public Sprite sprite;
    public Sprite avatar;
    public int level;
    public int attack;
    public int defense;
    private boolean targetOnLeft = false;
    /**
     * Counts frames spent not engaging the hero; movement is re-planned when it passes 10, so a
     * new heading is chosen once every 11 frames.
     */
    private int idleTimer = 0;
    /**
     * moveX and moveY hold the planned step in pixels per frame (0 or ±4) and persist across
     * frames until the next re-plan or engagement check.
     */
    private int moveX;
    private int moveY;
    public String groupName;
    /**
     * Never set by the constructor; it must be assigned before the first update, which reads
     * health on every frame.
     */
    public HealthBar health;
    /**
     * Scratch rectangle handed to Sprite.collides and read back as x, y, width, height; the centre
     * used for effects is [0]+[2]/2, [1]+[3]/2.
     */
    private int[] hitBox = new int[4];
    
    /**
     * For each matching box, x runs from -13 to +13 and y from -6 to +2 around the sprite origin.
     * The box is written into both boxes and baseBoxes.
     */
    public BossAi(final Sprite sprite) {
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
        if (BossAi.idsLoaded) {
            BossAi.idsLoaded = false;
            BossAi.attackAnim = this.sprite.findAction("gj");
            BossAi.hurtAnim = this.sprite.findAction("bj");
            BossAi.idleAnim = this.sprite.findAction("dj");
            BossAi.walkAnim = this.sprite.findAction("zl");
            BossAi.deathAnim = this.sprite.findAction("sw");
            BossAi.removeAnim = this.sprite.findAction("xs");
        }
        this.sprite.setAction(BossAi.idleAnim, 0);
        // Resetting the static stages here means creating a boss restarts the whole taunt and
        // reinforcement sequence, even for bosses that already exist.
        BossAi.introStage = 0;
        BossAi.taunt2Stage = 0;
        BossAi.taunt3Stage = 0;
        // The portrait comes from a separate animation file and is parked on its "rc" action,
        // independent of the body sprite.
        this.avatar = Sprite.load("touxiang.an");
        this.avatar.setAction("rc", 0);
    }
    
    /**
     * Called once per frame with the hero as stage. tileMap is used only to add spawned
     * reinforcements, while movement checks go against GameScreen.map. Local action is the action
     * at frame start; later branches read it, not the sprite, so a hit this frame is handled as
     * hurt right away.
     */
    public final void update(final Hero stage, final TileMap tileMap) {
        int action = this.sprite.getAction();
        int dy = 0;
        int dx = 0;
        // Removal is the last state: when its animation ends the sprite leaves the map and the
        // instance list, then the drop and task progress are reported, all in that order and only
        // once.
        if (action == BossAi.removeAnim) {
            if (this.sprite.isActionDone()) {
                GameScreen.map.getSprites().removeElement(this.sprite);
                BossAi.instances.removeElement(this);
                GameScreen.spawnDrop(this.groupName, this.sprite);
                GameScreen.updateTaskProgress(this.sprite, this.level);
            }
            return;
        }
        // Death only waits for its animation and then hands over to removal; neither of these two
        // states runs AI, hit checks or movement.
        if (action == BossAi.deathAnim) {
            if (this.sprite.isActionDone()) {
                this.sprite.setAction(BossAi.removeAnim, 3);
            }
            return;
        }
        // Thresholds are checked in sequence, each only after the previous stage has left 0.
        // Example with maxHealth 1000: health 840 is below 850, so introStage becomes 1, the alert
        // shows and the frame ends. The 60 percent check (below 600) is reached only on later
        // frames. With integer maths, maxHealth 10 gives an 8 threshold for 85 percent.
        if (BossAi.introStage == 0) {
            if (BossAi.introStage != 2 && this.health.health > 0 && this.health.health < this.health.maxHealth * 85 / 100) {
                BossAi.introStage = 1;
                AlertScreen.getInstance().show(GameState.currentState, "\u6ca1\u770b\u51fa\u6765\u4f60\u5c0f\u5b50\u8fd8\u633a\u5389\u5bb3\u7684");
                return;
            }
        }
        else if (BossAi.taunt2Stage == 0) {
            if (BossAi.taunt2Stage != 2 && this.health.health > 0 && this.health.health < this.health.maxHealth * 60 / 100) {
                BossAi.taunt2Stage = 1;
                AlertScreen.getInstance().show(GameState.currentState, "\u5982\u679c\u4f60\u6280\u6b62\u4e8e\u6b64\uff0c\u90a3\u4e48\u4f60\u5c31\u53bb\u6b7b\u5427");
                return;
            }
        }
        else if (BossAi.taunt3Stage == 0 && BossAi.taunt3Stage != 2 && this.health.health > 0 && this.health.health < this.health.maxHealth * 35 / 100) {
            BossAi.taunt3Stage = 1;
            AlertScreen.getInstance().show(GameState.currentState, "\u6211\u662f\u4e0d\u53ef\u80fd\u88ab\u4f60\u6253\u8d25\u7684\uff01");
            return;
        }
        // At most one pending wave spawns per frame, tried in order intro, second, third. Each
        // sets its stage to 2 so it never repeats.
        final TileMap spawnMap = tileMap;
        final BossAi bossAi = this;
        if (BossAi.introStage == 1) {
            // The intro wave is one Enemy placed 40 pixels to the right of the boss at the same
            // height.
            final Sprite enemySprite = Sprite.load("db.an");
            enemySprite.x = bossAi.sprite.x + 40;
            enemySprite.y = bossAi.sprite.y;
            spawnMap.addSprite(enemySprite);
            final Enemy enemy = new Enemy(enemySprite);
            // Stats rows are String arrays of attack, defense, hit points and name. The key must
            // be present and its first three fields must parse as integers, or this line and the
            // next ones throw.
            final String[] enemyStats = (String[])GameScreen.enemyStats.get("db.an_1");
            enemy.level = 1;
            enemy.attack = Integer.parseInt(enemyStats[0]);
            enemy.defense = Integer.parseInt(enemyStats[1]);
            final int enemyHp = Integer.parseInt(enemyStats[2]);
            enemy.name = enemyStats[3];
            enemy.skill = new HealthBar(enemyHp, enemy.avatar);
            Enemy.enemies.addElement(enemy);
            BossAi.introStage = 2;
        }
        else if (BossAi.taunt2Stage == 1) {
            final Sprite controllerSprite = Sprite.load("tw1.an");
            controllerSprite.x = bossAi.sprite.x - 40;
            controllerSprite.y = bossAi.sprite.y - 30;
            spawnMap.addSprite(controllerSprite);
            final EnemyController enemyController = new EnemyController(controllerSprite);
            final String[] controllerStats = (String[])GameScreen.enemyStats.get("tw1.an_1");
            enemyController.level = 1;
            enemyController.attack = Integer.parseInt(controllerStats[0]);
            enemyController.defense = Integer.parseInt(controllerStats[1]);
            final int controllerHp = Integer.parseInt(controllerStats[2]);
            enemyController.name = controllerStats[3];
            enemyController.healthBar = new HealthBar(controllerHp, enemyController.portrait);
            EnemyController.all.addElement(enemyController);
            final Sprite unitSprite = Sprite.load("ss.an");
            unitSprite.x = bossAi.sprite.x - 40;
            unitSprite.y = bossAi.sprite.y + 30;
            spawnMap.addSprite(unitSprite);
            final CombatUnit combatUnit = new CombatUnit(unitSprite);
            final String[] unitStats = (String[])GameScreen.enemyStats.get("ss.an_1");
            combatUnit.level = 1;
            combatUnit.attack = Integer.parseInt(unitStats[0]);
            combatUnit.defense = Integer.parseInt(unitStats[1]);
            final int unitHp = Integer.parseInt(unitStats[2]);
            combatUnit.name = unitStats[3];
            combatUnit.health = new HealthBar(unitHp, combatUnit.avatar);
            CombatUnit.units.addElement(combatUnit);
            BossAi.taunt2Stage = 2;
        }
        else if (BossAi.taunt3Stage == 1) {
            final Sprite controllerSprite = Sprite.load("tw1.an");
            controllerSprite.x = bossAi.sprite.x - 40;
            controllerSprite.y = bossAi.sprite.y - 40;
            spawnMap.addSprite(controllerSprite);
            final EnemyController enemyController2 = new EnemyController(controllerSprite);
            final String[] controllerStats = (String[])GameScreen.enemyStats.get("tw1.an_1");
            enemyController2.level = 1;
            enemyController2.attack = Integer.parseInt(controllerStats[0]);
            enemyController2.defense = Integer.parseInt(controllerStats[1]);
            final int controllerHp = Integer.parseInt(controllerStats[2]);
            enemyController2.name = controllerStats[3];
            enemyController2.healthBar = new HealthBar(controllerHp, enemyController2.portrait);
            EnemyController.all.addElement(enemyController2);
            final Sprite unitSprite = Sprite.load("ss.an");
            unitSprite.x = bossAi.sprite.x - 40;
            unitSprite.y = bossAi.sprite.y + 40;
            spawnMap.addSprite(unitSprite);
            final CombatUnit combatUnit2 = new CombatUnit(unitSprite);
            final String[] unitStats = (String[])GameScreen.enemyStats.get("ss.an_1");
            combatUnit2.level = 1;
            combatUnit2.attack = Integer.parseInt(unitStats[0]);
            combatUnit2.defense = Integer.parseInt(unitStats[1]);
            final int unitHp = Integer.parseInt(unitStats[2]);
            combatUnit2.name = unitStats[3];
            combatUnit2.health = new HealthBar(unitHp, combatUnit2.avatar);
            CombatUnit.units.addElement(combatUnit2);
            final Sprite enemySprite = Sprite.load("db.an");
            enemySprite.x = bossAi.sprite.x - 40;
            enemySprite.y = bossAi.sprite.y;
            spawnMap.addSprite(enemySprite);
            final Enemy enemy2 = new Enemy(enemySprite);
            final String[] enemyStats = (String[])GameScreen.enemyStats.get("db.an_1");
            enemy2.level = 1;
            enemy2.attack = Integer.parseInt(enemyStats[0]);
            enemy2.defense = Integer.parseInt(enemyStats[1]);
            final int enemyHp = Integer.parseInt(enemyStats[2]);
            enemy2.name = enemyStats[3];
            enemy2.skill = new HealthBar(enemyHp, enemy2.avatar);
            Enemy.enemies.addElement(enemy2);
            BossAi.taunt3Stage = 2;
        }
        // Hero hits are only tested when the two sprites are within 20 pixels vertically, which
        // keeps the pseudo-depth lanes separate.
        if (Sprite.abs(stage.sprite.y - this.sprite.y) < 20) {
            if (Sprite.collides(stage.sprite, 6, this.sprite, 2, null)) {
                GameScreen.shakeTimer = 8;
            }
            boolean hit = false;
            // The hero's invulnerable counter must be 0 or 3 for a strike to count; each
            // registered hit sets it back to 3.
            if (GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
                if (Sprite.collides(stage.sprite, 1, this.sprite, 2, this.hitBox)) {
                    this.sprite.setAction(BossAi.hurtAnim, 3);
                    hit = true;
                    // A normal strike restores 5 mana. A strike made in one of the three skill
                    // actions shakes the screen and knocks the boss 10 pixels away from the hero
                    // instead, with no push when both x values are equal.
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
                    this.sprite.setAction(BossAi.hurtAnim, 3);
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
            if (hit) {
                System.currentTimeMillis();
                // Only the first contact point is kept; the centre of the collision box is stored
                // as an x, y pair while the hero's field is still null.
                if (GameScreen.hero.hitBoxes == null) {
                    GameScreen.hero.hitBoxes = new int[] { this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2 };
                }
                GameScreen.hero.invulnerable = 3;
                GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);
                // Damage is worked out by the hero from the boss's defense and then subtracted
                // from the health bar.
                final int damage = stage.calcDamage(this.defense);
                final int spriteX = this.sprite.x;
                final int hitY = this.hitBox[1] + this.hitBox[3] / 2;
                final int hitX = spriteX;
                this.health.takeDamage(damage);
                // Forcing the local action to hurt sends this frame into the hurt branch below, so
                // the boss neither plans a move nor attacks on the frame it is hit.
                action = BossAi.hurtAnim;
            }
        }
        // Once the hurt animation ends, the boss goes to death if its health bar reports dead,
        // otherwise back to walking.
        if (action == BossAi.hurtAnim) {
            if (this.sprite.isActionDone()) {
                if (this.health.isDead()) {
                    this.sprite.setAction(BossAi.deathAnim, 1);
                }
                else {
                    this.sprite.setAction(BossAi.walkAnim, 0);
                }
            }
        }
        else if (action == BossAi.walkAnim || action == BossAi.idleAnim) {
            boolean engaged = false;
            if (Sprite.abs(stage.sprite.y - this.sprite.y) < 10) {
                this.moveY = 0;
                if (Sprite.abs(stage.sprite.x - this.sprite.x) < 60) {
                    final int roll = Sprite.random(0, 100);
                    // A roll under 80 starts an attack. Any other roll sets a 4-pixel step away
                    // from the hero, for example x 100 against hero x 130 gives moveX -4.
                    if (roll < 80) {
                        this.sprite.setAction(BossAi.attackAnim, 1);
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
                // On re-plan both steps are cleared first, so any direction not picked below
                // leaves that axis still.
                if (++this.idleTimer > 10) {
                    this.moveY = 0;
                    this.moveX = 0;
                    this.idleTimer = 0;
                    // Inside a 120 by 120 pixel window the boss always closes in vertically, and
                    // closes in horizontally only when the roll is under 60.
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
                        this.sprite.setAction(BossAi.walkAnim, 0);
                    }
                    else {
                        // wander in a random direction or stand still
                        this.sprite.setAction(BossAi.walkAnim, 0);
                        // Rolls 0 to 7 pick one of eight directions at 4 pixels. Any other roll
                        // switches to idle with both steps already zero.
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
                            this.sprite.setAction(BossAi.idleAnim, 0);
                        }
                    }
                }
            }
            // The planned step is copied out only in walk or idle; other actions move only by the
            // frame offset below.
            dy = this.moveY;
            dx = this.moveX;
        }
        // The boss's strike is tested every frame of the attack animation while the hero is within
        // 20 pixels vertically, not just once per swing.
        if (action == BossAi.attackAnim) {
            if (Sprite.abs(stage.sprite.y - this.sprite.y) < 20) {
                if (Sprite.collides(stage.sprite, 2, this.sprite, 6, null)) {
                    GameScreen.shakeTimer = 8;
                }
                if (Sprite.collides(stage.sprite, 2, this.sprite, 1, this.hitBox)) {
                    // Damage is (attack×8 − defense×2)/10 with integer division. For example,
                    // attack 20 and defense 10 give (160−20)/10 = 14, and attack 10 with defense
                    // 50 gives −2. The contact centre from hitBox is passed along.
                    stage.takeHit(((this.attack << 3) - (stage.getDefense() << 1)) / 10, this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2);
                    // The hero's flipped flag is set from which side the boss stands on; equal x
                    // leaves it unchanged.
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
                this.sprite.setAction(BossAi.walkAnim, 0);
            }
        }
        // move per axis and undo the step if it leaves the walkable area
        final int[] offset = this.sprite.getFrameOffset();
        // The current frame's built-in offset is added to the planned step, so attack or hurt
        // frames can still shift the sprite.
        final int stepX = dx + offset[0];
        final int stepY = dy + offset[1];
        this.sprite.x += stepX;
        if (stepX != 0) {
            final int tile = GameScreen.map.checkCollision(this.sprite, 0, null);
            // A horizontal step is undone if the collision check returns 0, a blocker is hit, or x
            // leaves the 30-pixel side margins. For example, on a 480-wide map, x 452 plus 4 gives
            // 456, which is above 450 and is rolled back.
            if (tile == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.x < 30 || this.sprite.x > GameScreen.map.getWidth() - 30) {
                this.sprite.x -= stepX;
            }
        }
        this.sprite.y += stepY;
        if (stepY != 0) {
            final int tile = GameScreen.map.checkCollision(this.sprite, 0, null);
            // Vertically the limits are the map's full height from 0, with no margin, and the y
            // step is checked separately from the x step.
            if (tile == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.y < 0 || this.sprite.y > GameScreen.map.getHeight()) {
                this.sprite.y -= stepY;
            }
        }
        // During death and hurt the facing is frozen. Otherwise flipped is set whenever the hero's
        // x is at or right of the boss's x.
        if (action != BossAi.deathAnim && action != BossAi.hurtAnim) {
            this.targetOnLeft = (stage.sprite.x < this.sprite.x);
            this.sprite.flipped = !this.targetOnLeft;
        }
    }
}
