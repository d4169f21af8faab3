/*
 * Plays a new game from the main menu through the opening and the key tutorial into map1, and
 * tests the hero's moves there. It also holds the helpers the other test classes share. Keys go
 * straight to `GameState.canvas` while the game loop thread sleeps between frames. Timing rests on
 * sleeps of 100 ms per frame and on polling static game state with a bound. `newGame` runs once
 * for the class, and `CombatTest.play` calls it again whenever no game is running.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game from the main menu: the opening CG1.m, then the first level and what the hero does in it. */
public class FirstLevelTest {

    /**
     * The key code that the canvas maps to a game action such as `Canvas.FIRE`.
     */
    static int key(int gameAction) {
        return GameState.canvas.getKeyCode(gameAction);
    }

    /** Waits until the game loop sleeps between two frames, so that no update runs while a key is handled. */
    static void betweenFrames() throws InterruptedException {
        Thread loop = gameLoop();
        // The loop counts as between frames while its thread is in a timed wait. With no loop
        // thread this returns at once.
        while (loop != null && loop.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
    }

    /** The thread that runs GameCanvas.run, the game loop; null once the game has ended. */
    static Thread gameLoop() {
        // Takes a stack snapshot of every live thread and returns the first one with a
        // `GameCanvas.run` frame.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("lhq.j2me.game.GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    static void press(int keyCode) throws InterruptedException {
        // Press and release both happen within one sleep of the loop, so the next update sees a
        // complete tap.
        betweenFrames();
        GameState.canvas.keyPressed(keyCode);
        GameState.canvas.keyReleased(keyCode);
    }

    /** Waits until the game runs the state, pressing the key (if not 0) every half second. */
    static void waitPressing(GameState state, int keyCode) throws InterruptedException {
        for (int i = 0; i < 300 && GameState.currentState != state; i++) {
            // Up to 300 rounds of 100 ms, about 30 s. `i % 5 == 4` presses on rounds 4, 9, 14 and
            // so on, that is every half second.
            if (keyCode != 0 && i % 5 == 4) {
                press(keyCode);
            }
            Thread.sleep(100);
        }
        assertSame(state, GameState.currentState);
    }

    static void frames(int n) throws InterruptedException {
        // 100 ms per frame plus 50 ms of margin, so `frames(2)` sleeps 250 ms.
        Thread.sleep(n * 100 + 50);
    }

    /** Chooses "new game", skips the intro, reads the dialogs and follows the key tutorial of the first level. */
    @BeforeClass
    public static void newGame() throws Exception {
        StartTest.startGame();
        StartTest.waitFor(MainMenuScreen.getInstance());
        // Entry 0 is "new game".
        MainMenuScreen.getInstance().selected = 0;
        press(key(Canvas.FIRE));
        waitPressing(CreditsScreen.getInstance(), 0);
        // Key 0 skips the credits.
        press(Canvas.KEY_NUM0);
        waitPressing(MessageDialog.getInstance(), 0);
        assertEquals("CG1.m", GameScreen.map.getName());
        // FIRE every half second reads the opening's dialogs until the tutorial of map1 starts.
        waitPressing(KeyTutorialScreen.getInstance(), key(Canvas.FIRE));
        assertEquals("map1.m", GameScreen.map.getName());
        // The tutorial asks for these four keys in this order: walk right, attack, the first
        // skill, then throwing an item.
        int[] keys = {key(Canvas.RIGHT), key(Canvas.FIRE), Canvas.KEY_NUM1, Canvas.KEY_NUM9};
        for (int i = 0; i < keys.length; i++) {
            waitPressing(KeyTutorialScreen.getInstance(), 0);
            press(keys[i]);
            // About 1.25 s for the tutorial to play out each step before the next one is awaited.
            frames(12);
        }
        waitPressing(GameScreen.getInstance(), 0);
        // the soldiers wait far to the right, out of the way of the jobs tried at the left
        for (int i = 0; i < Enemy.enemies.size(); i++) {
            ((Enemy) Enemy.enemies.elementAt(i)).sprite.x = 700 + 80 * i;
        }
    }

    /** The idle hero at x, y, facing right, with full health and mana. */
    static Hero ready(int x, int y) throws InterruptedException {
        waitPressing(GameScreen.getInstance(), 0);
        Hero hero = GameScreen.hero;
        // Waits up to 30 frames for the current action to finish.
        for (int i = 0; i < 30 && hero.busy; i++) {
            frames(1);
        }
        // The hero's fields are written between frames so that no update sees half of them
        // changed.
        betweenFrames();
        hero.sprite.x = x;
        hero.sprite.y = y;
        hero.sprite.flipped = false;
        hero.health = hero.maxHealth;
        hero.mana = hero.maxMana;
        hero.playIdle();
        frames(2);
        return hero;
    }

    static int action(String name) {
        return GameScreen.hero.sprite.findAction(name);
    }

    /** Holds the key for n frames; the distance the hero went, {dx, dy}. */
    static int[] hold(int keyCode, int n) throws InterruptedException {
        // Returns the distance moved, {dx, dy}. For example, five frames holding right in open
        // street give dx of at least 16.
        Hero hero = GameScreen.hero;
        int x = hero.sprite.x;
        int y = hero.sprite.y;
        betweenFrames();
        GameState.canvas.keyPressed(keyCode);
        frames(n);
        GameState.canvas.keyReleased(keyCode);
        // One more frame lets the movement after the release settle before the distance is
        // measured.
        frames(1);
        return new int[] {hero.sprite.x - x, hero.sprite.y - y};
    }

    @Test
    public void theFirstLevelIsPlayedWithTheHeroWhereTheOpeningSentHim() {
        assertSame(GameScreen.getInstance(), GameState.currentState);
        assertTrue(GameScreen.map.getSprites().contains(GameScreen.hero.sprite));
        assertTrue(Enemy.enemies.size() > 0);
    }

    @Test
    public void heldArrowsWalkFourWaysAndTheViewFollows() throws Exception {
        Hero hero = ready(200, 260);
        assertTrue(hold(key(Canvas.RIGHT), 5)[0] >= 16);
        assertTrue(hold(key(Canvas.UP), 3)[1] <= -12);
        assertTrue(hold(key(Canvas.LEFT), 5)[0] <= -16);
        assertTrue(hold(key(Canvas.DOWN), 3)[1] >= 12);
        frames(5);
        // The view keeps the hero centred: scroll x equals the hero's x minus half the screen
        // width.
        assertEquals(hero.sprite.x - GameState.screenWidth / 2, GameScreen.map.getScrollX());
        // the street's edge, where the walls begin, stops the hero
        hero.sprite.y = 204;
        assertEquals(0, hold(key(Canvas.UP), 3)[1]);
    }

    @Test
    public void aDoubleTapJumpsAndTheJumpCoversGround() throws Exception {
        Hero hero = ready(300, 260);
        int left = key(Canvas.LEFT);
        press(left);
        // A tap followed at once by a second press, still held, makes the double tap that starts
        // the jump.
        GameState.canvas.keyPressed(left);
        assertEquals(Hero.jumpAnim, hero.sprite.getAction());
        int x = hero.sprite.x;
        frames(3);
        GameState.canvas.keyReleased(left);
        // The jump must carry the hero at least 24 px to the left in three frames.
        assertTrue(x - hero.sprite.x >= 24);
    }

    @Test
    public void fireAgainDuringAnAttackChainsItOneTwoThree() throws Exception {
        Hero hero = ready(200, 260);
        // Each FIRE during an attack moves the chain on: `attackAnim1`, then `attackAnim3`, then
        // `attackAnim2`, and then back to "dj".
        press(key(Canvas.FIRE));
        assertEquals(Hero.attackAnim1, hero.sprite.getAction());
        press(key(Canvas.FIRE));
        waitForAction(Hero.attackAnim3);
        press(key(Canvas.FIRE));
        waitForAction(Hero.attackAnim2);
        waitForAction(action("dj"));
    }

    static void waitForAction(int id) throws InterruptedException {
        // Polls up to 40 times at 25 ms, about one second.
        for (int i = 0; i < 40 && GameScreen.hero.sprite.getAction() != id; i++) {
            Thread.sleep(25);
        }
        assertEquals(id, GameScreen.hero.sprite.getAction());
    }

    @Test
    public void skillKeysSpendTheirManaAndAreRefusedBelowIt() throws Exception {
        int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7};
        int[] costs = {30, 65, 100};
        int[] skills = {Hero.skillAnim1, Hero.skillAnim2, Hero.skillAnim3};
        for (int i = 0; i < keys.length; i++) {
            Hero hero = ready(200, 260);
            // One below the cost: the key must leave the hero in "dj" and his mana untouched.
            hero.mana = costs[i] - 1;
            press(keys[i]);
            assertEquals(action("dj"), hero.sprite.getAction());
            assertEquals(costs[i] - 1, hero.mana);
            // Exactly the cost, so the skill either spends it all or, when free, spends nothing.
            hero.mana = costs[i];
            press(keys[i]);
            assertEquals(skills[i], hero.sprite.getAction());
            // about one use in ten is free
            assertTrue(hero.mana == 0 || hero.mana == costs[i]);
            waitForAction(action("dj"));
        }
    }

    @Test
    public void keyNineThrowsAnItemWhileOneIsLeft() throws Exception {
        Hero hero = ready(200, 260);
        // A single item: the first throw spends it and puts the thrown object's sprite on the map,
        // and a second press finds nothing and leaves the hero in "dj".
        hero.addItem(Item.createItem(0, 1));
        Item item = (Item) hero.items.elementAt(0);
        assertEquals(1, item.count);
        press(Canvas.KEY_NUM9);
        assertEquals(Hero.skillAnim4, hero.sprite.getAction());
        assertEquals(0, item.count);
        for (int i = 0; i < 40 && GameScreen.modalPanel == null; i++) {
            Thread.sleep(25);
        }
        assertNotNull(GameScreen.modalPanel);
        assertTrue(GameScreen.map.getSprites().contains(GameScreen.modalPanel.sprite));
        ready(200, 260);
        press(Canvas.KEY_NUM9);
        assertEquals(action("dj"), hero.sprite.getAction());
    }

    @Test
    public void theHudShowsHealthAndManaBarsAndNumbersAndTheItemCount() throws Exception {
        Hero hero = ready(200, 260);
        hero.health = hero.maxHealth / 2;
        hero.mana = hero.maxMana;
        // Painting into an off-screen image of the screen's size lets pixels be read without the
        // display.
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        GameScreen.getInstance().paint(screen.getGraphics());
        assertEquals(0xd02020, pixel(screen, 36 + 10, 12)); // health bar, half full
        // At half health the bar stops before x 106, while x 46 is inside it.
        assertTrue(pixel(screen, 36 + 70, 12) != 0xd02020);
        assertEquals(0x2040d0, pixel(screen, 36 + 70, 29)); // mana bar, full
        assertEquals(0xffffff, pixel(screen, 40, 5)); // health number
        assertEquals(0xffffff, pixel(screen, 33, 45)); // item count
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the colour compares as plain 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void hitsInARowCountAsACombo() throws Exception {
        Hero hero = ready(300, 260);
        Enemy enemy = (Enemy) Enemy.enemies.elementAt(0);
        // 36 px right of the hero, within reach of the chained blows.
        enemy.sprite.x = 336;
        enemy.sprite.y = 260;
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        boolean shown = false;
        for (int i = 0; i < 60 && !shown; i++) {
            if (GameScreen.comboCount >= 2) {
                Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
                GameScreen.getInstance().paint(screen.getGraphics());
                // the digits and the label are drawn from ui.png, in its colour
                for (int p = 0; p < 240 * 150 && !shown; p++) {
                    shown = pixel(screen, p % 240, 100 + p / 240) == 0x806040;
                }
            }
            Thread.sleep(25);
        }
        // The enemy is moved back before the assertion, so a failure does not leave him in the
        // next test's way.
        enemy.sprite.x = 700;
        assertTrue(shown);
    }
}
