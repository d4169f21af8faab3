/*
 * Plays the maps' scripts through the running game: each test loads a map, puts the hero at a
 * trigger, presses or holds keys, and checks the screens, tasks, items, money and script variables
 * that follow. Static helpers are shared with the save, map and ending tests: task and count
 * search the shared task list and the hero's items, fresh reloads a map, clear downs every enemy,
 * intoMap3 enters map3, and rowWith reads colours off a painted screen. Game state is static and
 * survives between tests, so tests add tasks only when missing or restore what they change in a
 * finally block.
 */
package game;

import static game.CombatTest.killAll;
import static game.CombatTest.play;
import static game.CombatTest.until;
import static game.FirstLevelTest.hold;
import static game.FirstLevelTest.key;
import static game.FirstLevelTest.press;
import static game.FirstLevelTest.waitPressing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;
import lhq.j2me.game.ScriptPlayer;
import lhq.j2me.game.Sprite;

import org.junit.Test;

/** The maps' scripts as a player meets them: triggers walked into or pressed at, and the tasks they give. */
public class ScriptTest {

    /**
     * Linear search of the taken tasks; the first with a matching id wins, and null means the task
     * is not taken.
     */
    static Task task(String id) {
        for (int i = 0; i < GameScreen.tasks.size(); i++) {
            Task task = (Task) GameScreen.tasks.elementAt(i);
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Needs a running game, as it reads GameScreen.hero; gives the count of the first stack with
     * that id, or 0 when the hero has none.
     */
    static int count(int itemId) {
        for (int i = 0; i < GameScreen.hero.items.size(); i++) {
            Item item = (Item) GameScreen.hero.items.elementAt(i);
            if (item.id == itemId) {
                return item.count;
            }
        }
        return 0;
    }

    /** Presses FIRE every half second until the game runs the state, then reads nothing more. */
    static void through(GameState state) throws InterruptedException {
        waitPressing(state, key(Canvas.FIRE));
    }

    /** The map loaded afresh, its enemies and triggers as the file has them, with the hero ready at 200, 260. */
    static Hero fresh(String map) throws Exception {
        // When the map is already the current one it is first loaded anew at 40, 250; two frames
        // let the load start before FIRE reads its scripts.
        if (GameScreen.map != null && map.equals(GameScreen.map.getName())) {
            LoadingScreen.getInstance().beginNamed(GameScreen.getInstance(), map, 40, 250);
            FirstLevelTest.frames(2);
            through(GameScreen.getInstance());
        }
        return play(map);
    }

    /** Every enemy down, and script 700 read through. */
    static void clear() throws Exception {
        killAll();
        // Waits until the enemy list, every controller and every combat unit are all empty, not
        // just the enemy list.
        until("all are down", () -> Enemy.enemies.isEmpty() && EnemyController.all.isEmpty() && CombatUnit.units.isEmpty());
        FirstLevelTest.frames(3);
        through(GameScreen.getInstance());
    }

    @Test
    public void theKillTaskOfTheFirstLevelIsHandedInWhenTheStreetIsClear() throws Exception {
        // The kill task pays 100 money and two of item 1, and sets progress entry 4 to "3".
        Hero hero = fresh("map1.m");
        Task task = task("1");
        int money = hero.money;
        int packs = count(1);
        killAll();
        waitPressing(AlertScreen.getInstance(), 0);
        assertEquals("3", task.progress[4]);
        assertTrue(task.completed);
        assertEquals(money + 100, hero.money);
        assertEquals(packs + 2, count(1));
        through(GameScreen.getInstance());
        until("map2", () -> "map2.m".equals(GameScreen.map.getName()));
    }

    @Test
    public void aWarningWalkedIntoComesOnceAGame() throws Exception {
        Hero hero = fresh("map2.m");
        clear();
        // Walking right from 680 for three frames reaches the warning; the alert stops the hero
        // before 687.
        hero.sprite.x = 680;
        hold(key(Canvas.RIGHT), 3);
        assertSame(AlertScreen.getInstance(), GameState.currentState);
        assertTrue(hero.sprite.x < 687);
        through(GameScreen.getInstance());
        // The same walk now passes 690 with no alert, so the trigger fired only once.
        hold(key(Canvas.RIGHT), 3);
        assertSame(GameScreen.getInstance(), GameState.currentState);
        assertTrue(hero.sprite.x > 690);
        // nor when the map is entered again
        hero = fresh("map2.m");
        clear();
        hero.sprite.x = 680;
        hold(key(Canvas.RIGHT), 6);
        assertSame(GameScreen.getInstance(), GameState.currentState);
        assertTrue(hero.sprite.x > 690);
    }

    @Test
    public void theTownsmansItemTaskIsTakenAtHisDoorAndHandedInWithTheItems() throws Exception {
        Hero hero = fresh("map2.m");
        clear();
        // The townsman's door: FIRE here starts the script player.
        hero.sprite.x = 670;
        hero.sprite.y = 210;
        press(key(Canvas.FIRE));
        assertSame(ScriptPlayer.getInstance(), GameState.currentState);
        through(GameScreen.getInstance());
        Task task = task("3");
        assertEquals("找回暗器", task.name);
        // not yet: the hero has none
        hero.items.removeAllElements();
        press(key(Canvas.FIRE));
        waitPressing(MessageDialog.getInstance(), 0);
        through(GameScreen.getInstance());
        assertTrue(!task.completed);
        // Four of item 0 are given; after handing in one is left, so three are taken, and a single
        // item 1 comes as the reward along with 50 money.
        hero.addItem(Item.createItem(0, 4));
        int money = hero.money;
        press(key(Canvas.FIRE));
        waitPressing(AlertScreen.getInstance(), 0);
        assertTrue(task.completed);
        assertEquals(1, count(0));
        assertEquals(1, count(1));
        assertEquals(money + 50, hero.money);
        through(GameScreen.getInstance());
        // the thanks, and the door is shut
        press(key(Canvas.FIRE));
        waitPressing(MessageDialog.getInstance(), 0);
        through(GameScreen.getInstance());
        // Once the door is shut, FIRE at the same spot makes the hero attack instead of starting a
        // script.
        FirstLevelTest.ready(670, 210);
        press(key(Canvas.FIRE));
        assertEquals(Hero.attackAnim1, hero.sprite.getAction());
    }

    @Test
    public void theWayOnOpensOnlyWhenEveryEnemyIsDown() throws Exception {
        Hero hero = fresh("map2.m");
        // Walking right from 860 with enemies left gives an alert, and the map does not change.
        hero.sprite.x = 860;
        hold(key(Canvas.RIGHT), 3);
        assertSame(AlertScreen.getInstance(), GameState.currentState);
        through(GameScreen.getInstance());
        clear();
        assertEquals("map2.m", GameScreen.map.getName());
        // After clear the same walk from 870 gives a message and then map3.
        FirstLevelTest.ready(870, 260);
        hold(key(Canvas.RIGHT), 3);
        waitPressing(MessageDialog.getInstance(), 0);
        through(GameScreen.getInstance());
        until("map3", () -> "map3.m".equals(GameScreen.map.getName()));
    }

    @Test
    public void loadmapWithOnlyTheMapAndThePlaceLoadsThatMap() throws Exception {
        play("map1.m");
        FirstLevelTest.betweenFrames();
        // as a script line loadmap(map2,40,250) hands it on
        assertTrue(GameScreen.getInstance().handleCommand("loadmap", new String[] {"map2", "40", "250"}));
        FirstLevelTest.frames(2);
        through(GameScreen.getInstance());
        assertEquals("map2.m", GameScreen.map.getName());
    }

    /** map3 entered at the left, as from map2: the spy waits 110 ahead. */
    static Hero intoMap3() throws Exception {
        // map1 is loaded first so that a game is running before map3 is loaded over it.
        play("map1.m");
        LoadingScreen.getInstance().beginNamed(GameScreen.getInstance(), "map3.m", 40, 250);
        FirstLevelTest.frames(2);
        through(GameScreen.getInstance());
        return GameScreen.hero;
    }

    @Test
    public void theSpyGettingAwayUnseenFulfilsTheFollowTaskWhichLeadsToTheNext() throws Exception {
        Hero hero = intoMap3();
        Task task = task("2");
        Wanderer spy = (Wanderer) Wanderer.registry.elementAt(0);
        int money = hero.money;
        FirstLevelTest.betweenFrames();
        // The hero is put 116 behind the spy between frames; the alert that follows marks the
        // follow task done, pays 50, and hands out task 4.
        hero.sprite.x = 1040;
        spy.sprite.x = 1156;
        waitPressing(AlertScreen.getInstance(), 0);
        assertTrue(task.completed);
        assertEquals(money + 50, hero.money);
        assertTrue(task("4") != null);
        through(GameScreen.getInstance());
        until("map4", () -> "map4.m".equals(GameScreen.map.getName()));
    }

    @Test
    public void theGateAsksFirstThenTheGuardRunsUpAndIsKnockedDown() throws Exception {
        Hero hero = fresh("map4.m");
        // Task 4 is needed for the gate's script, and it is added only when an earlier test has
        // not given it.
        if (task("4") == null) {
            GameScreen.tasks.addElement(Task.get("4"));
        }
        hero.sprite.x = 880;
        hold(key(Canvas.RIGHT), 3);
        assertSame(ConfirmDialog.getInstance(), GameState.currentState);
        // 否: the hero stays
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        waitPressing(GameScreen.getInstance(), 0);
        assertEquals("1", ScriptPlayer.variables.get("confirm"));
        hold(key(Canvas.RIGHT), 3);
        assertSame(ConfirmDialog.getInstance(), GameState.currentState);
        // FIRE on the first answer brings the guard to x 850 on the hero's row while the message
        // shows.
        press(key(Canvas.FIRE));
        waitPressing(MessageDialog.getInstance(), 0);
        Sprite guard = GameScreen.map.findSprite("tw.an");
        assertEquals(850, guard.x);
        assertEquals(hero.sprite.y, guard.y);
        // the guard is down; the hero has two seconds in the game before the script goes on
        through(GameScreen.getInstance());
        // After the message the guard's sprite is gone and task 4 is done, then a further message
        // leads to boss1.
        assertNull(GameScreen.map.findSprite("tw.an"));
        assertTrue(task("4").completed);
        waitPressing(MessageDialog.getInstance(), 0);
        through(GameScreen.getInstance());
        until("boss1", () -> "boss1.m".equals(GameScreen.map.getName()));
    }

    /** The first screen row between top and bottom that holds a pixel near the colour (text is smoothed); -1 if none. */
    static int rowWith(int colour, int top, int bottom) {
        // Paints the current state into an off-screen image of screen size, so nothing on the
        // device is read.
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        GameState.currentState.paint(screen.getGraphics());
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < GameState.screenWidth; x++) {
                int p = FirstLevelTest.pixel(screen, x, y);
                // Each channel must differ by less than 60; for red 0xff0000, green and blue must
                // both be below 60.
                if (Math.abs((p >> 16) - (colour >> 16)) < 60 && Math.abs((p >> 8 & 255) - (colour >> 8 & 255)) < 60
                        && Math.abs((p & 255) - (colour & 255)) < 60) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void theRightSoftKeyListsTheOpenTasksWithTheirStatus() throws Exception {
        fresh("map1.m");
        // The task list and the two tasks' flags are saved here and put back in the finally block,
        // as other tests rely on them.
        Vector taken = GameScreen.tasks;
        Task[] open = {Task.get("2"), Task.get("3")};
        boolean[] completed = {open[0].completed, open[1].completed};
        try {
            GameScreen.tasks = new Vector();
            // A completed task sits between the two open ones; the two DOWN presses wrapping below
            // show that it is not listed.
            Task done = new Task();
            done.completed = true;
            open[0].completed = false;
            open[1].completed = false;
            GameScreen.tasks.addElement(open[0]);
            GameScreen.tasks.addElement(done);
            GameScreen.tasks.addElement(open[1]);
            press(GameCanvas.softKeyRight);
            assertSame(TaskScreen.getInstance(), GameState.currentState);
            // the selected name is red; the status of the selected task is white text below the list
            int first = rowWith(0xff0000, 60, 150);
            assertTrue(first > 0);
            assertTrue(rowWith(0xffffff, 152, 202) > 0);
            press(key(Canvas.DOWN));
            assertTrue(rowWith(0xff0000, 60, 150) > first);
            // two open tasks: a second DOWN wraps to the first
            press(key(Canvas.DOWN));
            assertEquals(first, rowWith(0xff0000, 60, 150));
            press(GameCanvas.softKeyRight);
            assertSame(GameScreen.getInstance(), GameState.currentState);
        } finally {
            GameScreen.tasks = taken;
            open[0].completed = completed[0];
            open[1].completed = completed[1];
        }
    }
}
