/*
 * Drives the running game through three whole scenarios by setting game state directly, pressing
 * keys and waiting on GameState.currentState: saving at the inn and continuing from the main menu,
 * picking a node on the world map once map3's spy is gone, and downing the last boss through the
 * credits back to an emptied game. Static helpers from the other test classes load maps, press
 * keys and find tasks, so all tests share one emulated game and its static state. Persisted data
 * is checked through a newly opened GameDatabase named "Revolution".
 */
package game;

import static game.CombatTest.killAll;
import static game.CombatTest.play;
import static game.FirstLevelTest.key;
import static game.FirstLevelTest.press;
import static game.FirstLevelTest.waitPressing;
import static game.ScriptTest.task;
import static game.ScriptTest.through;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameDatabase;
import lhq.j2me.game.GameState;
import lhq.j2me.game.ScriptPlayer;

import org.junit.Test;

/** The inn's save and the main menu's continue, the world map between chapters, and the ending. */
public class SaveMapEndingTest {

    /** Reads the scripts' alerts and dialogs with FIRE until the game runs the state; no key reaches that state. */
    static void readOnTo(GameState state) throws InterruptedException {
        // Bounded at 300 rounds of 100 ms, about 30 seconds, before the assertSame below fails.
        for (int i = 0; i < 300 && GameState.currentState != state; i++) {
            // Only these two screens get FIRE, so a ConfirmDialog met on the way is left waiting
            // and the loop ends on the assertion.
            if (GameState.currentState == AlertScreen.getInstance() || GameState.currentState == MessageDialog.getInstance()) {
                press(key(Canvas.FIRE));
            }
            Thread.sleep(100);
        }
        assertSame(state, GameState.currentState);
    }

    @Test
    public void theInnSavesOnYesOnlyAndContinueReadsTheGameBack() throws Exception {
        Hero hero = play("map4.m");
        // Each value is distinct so that it can be told apart after the game is read back.
        hero.health = 77;
        hero.mana = 33;
        hero.money = 1234;
        // Emptying the items first makes the later count of item 0 exactly 5.
        hero.items.removeAllElements();
        hero.addItem(Item.createItem(0, 5));
        ScriptPlayer.variables.put("warned", "1");
        Task items = Task.get("3");
        // Task 3 is reset to not completed and added only when missing, so the list never holds it
        // twice.
        items.completed = false;
        if (task("3") == null) {
            GameScreen.tasks.addElement(items);
        }
        task("1").progress[4] = "2";
        LevelInfo.getByStageIndex(1, 0).passed = true;
        // The inn trigger sits here; FIRE at this spot opens its ConfirmDialog.
        hero.sprite.x = 170;
        hero.sprite.y = 210;
        // no: nothing written beyond the save made on entering the map
        press(key(Canvas.FIRE));
        waitPressing(ConfirmDialog.getInstance(), 0);
        press(GameCanvas.softKeyRight);
        assertSame(GameScreen.getInstance(), GameState.currentState);
        // The stored hero record must not yet hold the 77 just given at index 2, proving that
        // declining saved nothing.
        assertTrue(new GameDatabase("Revolution").getInts("heromsg")[2] != 77);
        press(key(Canvas.FIRE));
        waitPressing(ConfirmDialog.getInstance(), 0);
        // The left soft key accepts, the save runs, and its alert is read through.
        press(GameCanvas.softKeyLeft);
        assertSame(AlertScreen.getInstance(), GameState.currentState);
        through(GameScreen.getInstance());
        // back to the menu, and the store read afresh, as after a restart
        LoadingScreen.getInstance().beginReturn(GameScreen.getInstance());
        waitPressing(MainMenuScreen.getInstance(), 0);
        // A new database object makes the menu read the store rather than anything held in memory.
        GameCanvas.gameDb = new GameDatabase("Revolution");
        // Index 1 is the entry this test uses as continue.
        MainMenuScreen.getInstance().selected = 1;
        press(key(Canvas.FIRE));
        waitPressing(GameScreen.getInstance(), 0);
        hero = GameScreen.hero;
        assertEquals("map4.m", GameScreen.map.getName());
        assertEquals(170, hero.sprite.x);
        assertEquals(210, hero.sprite.y);
        assertEquals(77, hero.health);
        assertEquals(33, hero.mana);
        assertEquals(1234, hero.money);
        assertEquals(5, ScriptTest.count(0));
        assertEquals("1", ScriptPlayer.variables.get("warned"));
        // Task 3 comes back open and with no progress array.
        assertTrue(task("3") != null && !task("3").completed && task("3").progress == null);
        assertEquals("2", task("1").progress[4]);
        assertTrue(LevelInfo.getByStageIndex(1, 0).passed);
    }

    @Test
    public void theWorldMapGoesOnlyToOpenNodesAndLoadsTheChosenOne() throws Exception {
        Hero hero = ScriptTest.intoMap3();
        Wanderer spy = (Wanderer) Wanderer.registry.elementAt(0);
        // Positions are set between frames, 116 apart as in the spy test of ScriptTest, so the
        // follow task ends and its scripts lead on to the world map.
        FirstLevelTest.betweenFrames();
        hero.sprite.x = 1040;
        spy.sprite.x = 1156;
        readOnTo(WorldMapScreen.getInstance());
        assertTrue(LevelInfo.getByStageIndex(1, 0).passed);
        // at 2_0: the node to the right is not open yet, the passed one to the left is
        press(key(Canvas.RIGHT));
        press(key(Canvas.LEFT));
        press(key(Canvas.FIRE));
        // FIRE is pressed until the chosen map is running, reading any scripts on the way.
        waitPressing(GameScreen.getInstance(), key(Canvas.FIRE));
        assertEquals("map1.m", GameScreen.map.getName());
        // The opened map's key "1_0" is now in the stored list.
        assertTrue(Arrays.asList(new GameDatabase("Revolution").getStrings("okmaps")).contains("1_0"));
    }

    @Test
    public void theLastBossDownTheEndingPlaysAndEndGameClearsTheGame() throws Exception {
        play("boss4.m");
        ScriptPlayer.variables.put("warned", "1");
        BossAi boss = (BossAi) BossAi.instances.elementAt(0);
        FirstLevelTest.betweenFrames();
        // With every other enemy down, the boss's health is zeroed and its action set, and FIRE is
        // then pressed until the credits appear.
        killAll();
        boss.health.health = 0;
        boss.sprite.setAction("sw", 1);
        waitPressing(CreditsScreen.getInstance(), key(Canvas.FIRE));
        assertEquals("CG4.m", GameScreen.map.getName());
        assertTrue(LevelInfo.getByStageIndex(3, 0).passed);
        // Key 0 on the credits leaves them; the remaining alerts and dialogs are read up to the
        // menu.
        press(Canvas.KEY_NUM0);
        readOnTo(MainMenuScreen.getInstance());
        assertNull(GameScreen.hero);
        assertTrue(GameScreen.tasks.isEmpty() && ScriptPlayer.variables.isEmpty());
        assertNull(LevelInfo.byKey);
        // a new game runs its first level's tutorial again, as task 1 is not taken
        FirstLevelTest.newGame();
        assertEquals("0", task("1").progress[4]);
    }
}
