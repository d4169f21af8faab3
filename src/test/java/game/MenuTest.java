package game;

import static game.CombatTest.play;
import static game.FirstLevelTest.key;
import static game.FirstLevelTest.press;
import static game.FirstLevelTest.waitPressing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;

import org.junit.Test;

/** The in-game menu, the music menu, help and about, and the pause the host brings. */
public class MenuTest {

    /** The main menu, reached as a player would from wherever the game is. */
    static void mainMenu() throws Exception {
        // A test that already left the game on the main menu skips the trip; otherwise a map is
        // played first, so that beginReturn has a game to leave.
        if (GameState.currentState != MainMenuScreen.getInstance()) {
            play("map1.m");
            LoadingScreen.getInstance().beginReturn(GameScreen.getInstance());
            waitPressing(MainMenuScreen.getInstance(), 0);
        }
    }

    /** The main menu's entry chosen with FIRE, which opens the screen. */
    static void choose(int entry, GameState screen) throws InterruptedException {
        // The selection is set directly rather than stepped with keys, so the screen opened does
        // not depend on where an earlier test left it.
        MainMenuScreen.getInstance().selected = entry;
        press(key(Canvas.FIRE));
        assertSame(screen, GameState.currentState);
    }

    @Test
    public void theInGameMenuResumesAndAsksBeforeGoingBackToTheMainMenu() throws Exception {
        play("map1.m");
        press(GameCanvas.softKeyLeft);
        assertSame(MainMenuScreen2.getInstance(), GameState.currentState);
        // UP from the first entry wraps to the last, "back to the main menu", which asks first
        press(key(Canvas.UP));
        press(key(Canvas.FIRE));
        // The right soft key declines the question, so the in-game menu stays open.
        press(GameCanvas.softKeyRight);
        assertSame(MainMenuScreen2.getInstance(), GameState.currentState);
        // DOWN wraps to the first, resume
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertSame(GameScreen.getInstance(), GameState.currentState);
        press(GameCanvas.softKeyLeft);
        press(key(Canvas.UP));
        press(key(Canvas.FIRE));
        // This time the left soft key accepts, and the game is left for the main menu.
        press(GameCanvas.softKeyLeft);
        waitPressing(MainMenuScreen.getInstance(), 0);
        // Leaving the game drops the hero and every taken task.
        assertNull(GameScreen.hero);
        assertTrue(GameScreen.tasks.isEmpty());
        // a new game runs its tutorial again, and the menu opens on its entries, not on the question
        play("map1.m");
        press(GameCanvas.softKeyLeft);
        press(key(Canvas.FIRE));
        assertSame(GameScreen.getInstance(), GameState.currentState);
    }

    @Test
    public void theMusicMenuStopsAndPlaysTheTune() throws Exception {
        mainMenu();
        // Entry 3 of the main menu opens the music menu.
        choose(3, MusicMenu.getInstance());
        // RIGHT starts the tune and LEFT stops it.
        press(key(Canvas.RIGHT));
        assertTrue(MusicPlayer.isPlaying());
        press(key(Canvas.LEFT));
        assertTrue(!MusicPlayer.isPlaying());
        press(key(Canvas.FIRE));
        assertSame(MainMenuScreen.getInstance(), GameState.currentState);
    }

    /** The help panel's text area as painted now. */
    static int[] textArea() {
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        GameState.currentState.paint(screen.getGraphics());
        // This is a 130 by 145 block at x 60, y 90. The scan length equals the width, so the rows
        // pack without gaps into 18850 ints.
        int[] rgb = new int[130 * 145];
        screen.getRGB(rgb, 0, 130, 60, 90, 130, 145);
        return rgb;
    }

    @Test
    public void helpScrollsItsTextAndAboutShowsTheStudio() throws Exception {
        mainMenu();
        choose(4, HelpScreen.getInstance());
        int[] help = textArea();
        press(key(Canvas.DOWN));
        // DOWN scrolls the text, and UP must restore the very same pixels.
        assertTrue(!Arrays.equals(help, textArea()));
        press(key(Canvas.UP));
        assertArrayEquals(help, textArea());
        press(GameCanvas.softKeyRight);
        assertSame(MainMenuScreen.getInstance(), GameState.currentState);
        // Entry 5 opens the same screen object with other text, so its pixels must differ from
        // help's.
        choose(5, HelpScreen.getInstance());
        assertTrue(!Arrays.equals(help, textArea()));
        press(GameCanvas.softKeyRight);
    }

    @Test
    public void aPauseStopsTheMusicAndFiveResumesBoth() throws Exception {
        mainMenu();
        // The music is started so that the pause has something to stop.
        MusicPlayer.play("/0.mid", -1);
        // This runs twice, so a pause after a resume must behave as the first pause did.
        for (int i = 0; i < 2; i++) {
            ((main) GameState.midlet).pauseApp();
            assertSame(AlertScreen.getInstance(), GameState.currentState);
            assertTrue(!MusicPlayer.isPlaying());
            // FIRE does not dismiss the pause alert; only key 5 resumes.
            press(key(Canvas.FIRE));
            assertSame(AlertScreen.getInstance(), GameState.currentState);
            press(Canvas.KEY_NUM5);
            assertSame(MainMenuScreen.getInstance(), GameState.currentState);
            assertTrue(MusicPlayer.isPlaying());
        }
        // The music is stopped so that later tests do not start with it playing.
        MusicPlayer.stop();
    }
}
