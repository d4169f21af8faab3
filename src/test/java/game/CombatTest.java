/*
 * Drives the running game through its combat, one scenario per test, by loading a map, placing the
 * hero and enemies by hand, and polling the game's static state until an expected outcome appears
 * or about eight seconds pass. `play` reuses the session that `FirstLevelTest.newGame` starts, and
 * it loads a map only when a different one is showing, so a map's objects carry over between tests
 * that share it. That is why each test moves its foes far to the right when it is done. The game
 * loop runs on its own thread, so the positions and actions a test sets must be written between
 * frames.
 */
package game;

import static game.FirstLevelTest.frames;
import static game.FirstLevelTest.key;
import static game.FirstLevelTest.press;
import static game.FirstLevelTest.waitPressing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

import org.junit.Test;

/** The enemies of the maps a new game leads through, fought by the hero. */
public class CombatTest {

    /** A game in the given map, with the hero ready at 200, 260 (a new game first, if none runs). */
    static Hero play(String map) throws Exception {
        // A missing hero or a current main menu (for example after a lost game) means no game is
        // running, so the whole opening is played again.
        if (GameScreen.hero == null || GameState.currentState == MainMenuScreen.getInstance()) {
            FirstLevelTest.newGame();
        }
        // Loading is skipped when the map already shows, so the enemies and tasks of that map keep
        // whatever earlier tests left in them.
        if (!map.equals(GameScreen.map.getName())) {
            // as a map script's loadmap does
            LoadingScreen.getInstance().beginNamed(GameScreen.getInstance(), map, 40, 250);
            // Two frames let the loading screen start. Then FIRE is pressed every half second
            // until `GameScreen` runs, which dismisses any dialog the new map opens.
            frames(2);
            waitPressing(GameScreen.getInstance(), key(Canvas.FIRE));
        }
        return FirstLevelTest.ready(200, 260);
    }

    /**
     * Polls up to 400 times at 20 ms, about eight seconds, and then checks once more, so a
     * condition met on that last check still passes. The assertion message is `what`.
     */
    static void until(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.met(); i++) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.met());
    }

    interface Condition {
        boolean met();
    }

    /**
     * Parses the first three fields of the enemy's `anim + "_1"` entry. The tests compare index 2
     * with the health bar's maximum and pass index 1 to `hero.calcDamage`.
     */
    static int[] stats(String anim) {
        String[] s = (String[]) GameScreen.enemyStats.get(anim + "_1");
        return new int[] {Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2])};
    }

    /** The first soldier of map1, put at x, y. */
    static Enemy soldier(int x, int y) {
        // The first entry of `Enemy.enemies`, which is only a soldier of map1 while map1 is
        // loaded.
        Enemy enemy = (Enemy) Enemy.enemies.elementAt(0);
        enemy.sprite.x = x;
        enemy.sprite.y = y;
        return enemy;
    }

    @Test
    public void soldiersChaseTheHeroAndTheirAttackHurtsByTheFormula() throws Exception {
        final Hero hero = play("map1.m");
        Enemy enemy = soldier(300, 290);
        // Only the vertical gap is checked: the soldier counts as arrived once he is within 10 px
        // of the hero's row.
        until("the soldier comes to the hero", () -> Sprite.abs(GameScreen.hero.sprite.y - enemy.sprite.y) < 10);
        until("and hurts him", () -> hero.health < hero.maxHealth);
        // attack 20 against defence 10: (20 * 8 - 10 * 2) / 10 a blow
        assertEquals(0, (hero.maxHealth - hero.health) % 14);
        // Sent back to the far right, where `newGame` parks the soldiers, so later tests at the
        // left are not attacked.
        enemy.sprite.x = 700;
    }

    /** Every kind of enemy: the map it is fought in, and its sprite. */
    static final String[][] kinds = {{"map1.m", "db.an"}, {"map2.m", "tw1.an"}, {"map2.m", "qb.an"}, {"map2.m", "ss.an"},
        {"map4.m", "zef.an"}, {"boss1.m", "fqboss.an"}, {"boss2.m", "szbboss.an"}, {"boss3.m", "ycboss.an"}, {"boss4.m", "rcboss.an"}};

    @Test
    public void everyKindIsHurtByTheHerosBlowsByItsOwnDefence() throws Exception {
        // Consecutive kinds on the same map reuse it, because `play` reloads only on a change of
        // map.
        for (int i = 0; i < kinds.length; i++) {
            final Hero hero = play(kinds[i][0]);
            Sprite foe = GameScreen.map.findSprite(kinds[i][1]);
            // `ready` leaves the hero facing right, so 36 px to his right on the same row is
            // inside the reach of his first blow.
            foe.x = hero.sprite.x + 36;
            foe.y = hero.sprite.y;
            // Cleared so that only a hit made by this blow can set it again.
            GameScreen.hintSprite = null;
            press(key(Canvas.FIRE));
            until(kinds[i][1] + " is hit", () -> GameScreen.hintSprite != null);
            int[] stats = stats(kinds[i][1]);
            assertEquals(kinds[i][1], stats[2], GameScreen.hintSprite.maxHealth);
            // The first blow must take exactly `calcDamage` of the foe's own stat from its full
            // health.
            assertEquals(kinds[i][1], hero.calcDamage(stats[1]), stats[2] - GameScreen.hintSprite.health);
            foe.x = 440;
        }
    }

    @Test
    public void aBlowOnAnyKindStandingCloseByHurtsItInThatFrameAndALastBlowKills() throws Exception {
        for (int i = 0; i < kinds.length; i++) {
            final Hero hero = play(kinds[i][0]);
            final Sprite foe = GameScreen.map.findSprite(kinds[i][1]);
            // between two frames: the next one strikes the foe while he stands
            FirstLevelTest.betweenFrames();
            foe.x = hero.sprite.x + 36;
            foe.y = hero.sprite.y;
            // Frame 0 of "dj" is set, so the foe stands still while the blow's frame runs.
            foe.setAction("dj", 0);
            hero.sprite.setAction(Hero.attackAnim1, 1);
            hero.sprite.nextFrame(); // the frame whose box strikes
            GameScreen.hintSprite = null;
            until(kinds[i][1] + " is struck", () -> GameScreen.hintSprite != null);
            // Being struck switches the foe to its "bj" action.
            assertEquals(kinds[i][1], foe.findAction("bj"), foe.getAction());
            HealthBar bar = GameScreen.hintSprite;
            // With the bar at zero, the foe must reach its "sw" action.
            bar.health = 0;
            hero.playIdle();
            until(kinds[i][1] + " dies", () -> foe.getAction() == foe.findAction("sw"));
            // up again, out of the way of the next test
            bar.health = bar.maxHealth;
            foe.setAction("dj", 0);
            foe.x = 440;
        }
    }

    @Test
    public void skillsKnockBackAndShakeAndEveryHitStopsTheHeroBriefly() throws Exception {
        final Hero hero = play("map1.m");
        Enemy enemy = soldier(236, 260);
        enemy.sprite.setAction("bj", 3); // hurt: he stands still till the skill comes
        // Reset so that a positive timer proves this skill started the shake.
        GameScreen.shakeTimer = 0;
        // Key 1 is the first skill key, whose mana cost `FirstLevelTest` gives as 30.
        press(Canvas.KEY_NUM1);
        // A hit-stop on the hero's sprite marks the moment the skill lands.
        until("the skill hits", () -> hero.sprite.getHitStop() > 0);
        // The soldier started at 236, so 246 or more means he was knocked back at least 10 px.
        assertTrue(enemy.sprite.x >= 246);
        assertTrue(GameScreen.shakeTimer > 0);
        enemy.sprite.x = 700;
    }

    @Test
    public void theDeadVanishDropWhatFliesToTheHeroAndCountForTheTask() throws Exception {
        final Hero hero = play("map1.m");
        final Enemy enemy = soldier(236, 260);
        final Task task = (Task) GameScreen.tasks.elementAt(0);
        // The task's fifth progress field holds the kill count as text.
        int kills = Integer.parseInt(task.progress[4]);
        hero.addItem(Item.createItem(0, 1));
        final Item carried = (Item) hero.items.elementAt(0);
        int count = carried.count;
        // At 1 health a single blow kills.
        enemy.skill.health = 1;
        // The drop spec in the same form that `spawnDrop` takes. Its third field, 3, is the amount
        // the last assertion expects to be added to the carried item.
        enemy.name = "0,100,3";
        press(key(Canvas.FIRE));
        // Removal from `Enemy.enemies` is checked first. The sprite must also be gone from the
        // map, and the task counter must have gone up by one.
        until("the soldier is gone", () -> !Enemy.enemies.contains(enemy));
        assertFalse(GameScreen.map.getSprites().contains(enemy.sprite));
        assertEquals(kills + 1, Integer.parseInt(task.progress[4]));
        until("the drop reaches the hero", () -> carried.count > count);
        assertEquals(count + 3, carried.count);
    }

    @Test
    public void pickedUpItemOneHealsAThirdAndItemZeroStopsAt99() throws Exception {
        final Hero hero = play("map1.m");
        hero.addItem(Item.createItem(0, 1));
        final Item carried = (Item) hero.items.elementAt(0);
        // 98 plus a drop of 5 would be 103, so reaching exactly 99 shows the count is capped
        // there.
        carried.count = 98;
        GameScreen.spawnDrop("0,100,5", hero.sprite);
        until("the drop reaches the hero", () -> carried.count == 99);
        hero.health = 10;
        GameScreen.spawnDrop("1,100,1", hero.sprite);
        until("the pack heals", () -> hero.health > 10);
        // The heal is `maxHealth * 3 / 10` in integer arithmetic. For example, a maximum of 100
        // gives 30, so health goes from 10 to 40.
        assertEquals(10 + hero.maxHealth * 3 / 10, hero.health);
    }

    @Test
    public void theComboCountsHitsAndEndsAfterTenIdleFramesOrAHitTaken() throws Exception {
        final Hero hero = play("map1.m");
        Enemy enemy = soldier(236, 260);
        press(key(Canvas.FIRE));
        until("a combo", () -> GameScreen.comboCount >= 1);
        // Moving the soldier out of reach leaves nothing to hit, so the idle frames run out and
        // the combo resets.
        enemy.sprite.x = 700;
        until("it ends", () -> GameScreen.comboCount == 0);
        GameScreen.comboCount = 5;
        hero.busy = false;
        hero.takeHit(1, 0, 0);
        // A single hit taken ends a combo of 5 at once, without waiting for idle frames.
        assertEquals(0, GameScreen.comboCount);
    }

    @Test
    public void whenEveryMonsterIsDeadScript700RunsAndLeadsOn() throws Exception {
        play("map1.m");
        killAll();
        // Script 700 shows another state, which is then left with FIRE and leads to map2.
        until("script 700 runs", () -> GameState.currentState != GameScreen.getInstance());
        waitPressing(GameScreen.getInstance(), key(Canvas.FIRE));
        assertEquals("map2.m", GameScreen.map.getName());
    }

    static void killAll() {
        // Snapshots of the three lists are taken, so the loop does not walk the live lists the
        // game thread may change. Any entry that is neither an `Enemy` nor an `EnemyController` is
        // treated as a `CombatUnit`.
        Object[][] lists = {EnemyController.all.toArray(), Enemy.enemies.toArray(), CombatUnit.units.toArray()};
        for (int i = 0; i < lists.length; i++) {
            for (int j = 0; j < lists[i].length; j++) {
                Object foe = lists[i][j];
                if (foe instanceof Enemy) {
                    ((Enemy) foe).skill.health = 0;
                    ((Enemy) foe).sprite.setAction("sw", 1);
                } else if (foe instanceof EnemyController) {
                    ((EnemyController) foe).healthBar.health = 0;
                    ((EnemyController) foe).sprite.setAction("sw", 1);
                } else {
                    ((CombatUnit) foe).health.health = 0;
                    ((CombatUnit) foe).sprite.setAction("sw", 1);
                }
            }
        }
    }

    @Test
    public void theLastBossTauntsThreeTimesAndCallsHelp() throws Exception {
        play("boss4.m");
        BossAi boss = (BossAi) BossAi.instances.elementAt(0);
        boss.sprite.x = 420;
        // each a single blow past the taunt's band
        int[] percent = {70, 45, 20};
        // Expected sizes of `Enemy.enemies` and `CombatUnit.units` after the first, second and
        // third taunt.
        int[] soldiers = {1, 1, 2};
        int[] riflemen = {0, 1, 2};
        for (int i = 0; i < percent.length; i++) {
            // For example, a maximum of 1000 gives 700, then 450, then 200.
            boss.health.health = boss.health.maxHealth * percent[i] / 100;
            // The taunt shows as an alert. Nothing is pressed until it appears, and then FIRE
            // closes it.
            waitPressing(AlertScreen.getInstance(), 0);
            press(key(Canvas.FIRE));
            waitPressing(GameScreen.getInstance(), 0);
            // Two frames let the called help appear before the lists are counted.
            frames(2);
            assertEquals(soldiers[i], Enemy.enemies.size());
            assertEquals(riflemen[i], CombatUnit.units.size());
        }
    }

    @Test
    public void theFollowedManIsLostWhenTheHeroComesWithin70OrFallsBeyond150() throws Exception {
        // The hero is placed 50 px to the left of the man (within 70) and then 170 px to the left
        // (beyond 150). Either case must end in an alert with the hero at 0 health.
        int[] gaps = {-50, -170};
        for (int i = 0; i < gaps.length; i++) {
            Hero hero = play("map3.m");
            Wanderer spy = (Wanderer) Wanderer.registry.elementAt(0);
            hero.sprite.x = spy.sprite.x + gaps[i];
            waitPressing(AlertScreen.getInstance(), 0);
            assertEquals(0, hero.health);
            press(key(Canvas.FIRE));
            lostToTheMenu();
        }
    }

    /** Game over, then FIRE once its picture is in: the main menu, with "continue" selected. */
    static void lostToTheMenu() throws InterruptedException {
        waitPressing(GameOverScreen.getInstance(), 0);
        assertSame(GameScreen.getInstance(), GameOverScreen.getInstance().baseState);
        // About 2.5 s for the game-over picture to come in before FIRE is accepted.
        frames(25);
        press(key(Canvas.FIRE));
        waitPressing(MainMenuScreen.getInstance(), 0);
        // Entry 1 of the main menu is the "continue" the documentation speaks of.
        assertEquals(1, MainMenuScreen.getInstance().selected);
    }

    @Test
    public void theGuardPatrolsBetweenItsEnds() throws Exception {
        play("map4.m");
        GuardMover guard = (GuardMover) GuardMover.entries.elementAt(0);
        // Starting at the opposite extremes lets the first sample set both bounds.
        int least = 960;
        int most = 0;
        // 150 samples at 20 ms cover about three seconds of patrol.
        for (int i = 0; i < 150; i++) {
            least = Math.min(least, guard.sprite.x);
            most = Math.max(most, guard.sprite.x);
            Thread.sleep(20);
        }
        // The guard must stay within x 300 to 700 and cover at least 40 px of ground.
        assertTrue(least >= 300 && most <= 700 && most - least >= 40);
    }

    @Test
    public void heroAtNoHealthLosesAndFireGoesBackToTheMenuOnContinue() throws Exception {
        final Hero hero = play("map1.m");
        hero.health = 1;
        // At x 250 the soldier is next to the hero at 200, and with 1 health his first blow ends
        // the game.
        soldier(250, 260);
        lostToTheMenu();
    }

    @Test
    public void theRiflemanShootsAndHisBulletHurtsByHisAttack() throws Exception {
        final Hero hero = play("map2.m");
        // Every controller and the first soldier are moved to x 900, so only the rifleman can hurt
        // the hero.
        for (int i = 0; i < EnemyController.all.size(); i++) {
            ((EnemyController) EnemyController.all.elementAt(i)).sprite.x = 900;
        }
        ((Enemy) Enemy.enemies.elementAt(0)).sprite.x = 900;
        CombatUnit rifleman = (CombatUnit) CombatUnit.units.elementAt(0);
        rifleman.sprite.x = 300;
        rifleman.sprite.y = 260;
        until("the bullet hits", () -> hero.health < hero.maxHealth);
        // attack 30 against defence 10
        assertEquals(0, (hero.maxHealth - hero.health) % 22);
    }

    @Test
    public void aCrateStopsTheHero() throws Exception {
        Hero hero = play("map2.m");
        hero.sprite.x = 250;
        hero.sprite.y = 228;
        FirstLevelTest.hold(key(Canvas.RIGHT), 6);
        // Six frames of walking would go well past the 16 px of five frames in open street, so a
        // stop between 251 and 266 shows the crate blocks him.
        assertTrue(hero.sprite.x > 250 && hero.sprite.x <= 266);
    }
}
