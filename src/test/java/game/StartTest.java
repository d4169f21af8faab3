/*
 * Boots the game through MicroEmulator's headless launcher and checks that the main menu moves its
 * selection with keys. startGame starts the game only while GameState.canvas is unset, so every
 * test in the same JVM shares one running game. waitFor polls currentState until the wanted screen
 * runs.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import lhq.j2me.game.GameState;

import org.junit.Test;

/** Starts game.main in MicroEmulator's headless host, as the README's start does. */
public class StartTest {

    static void startGame() throws Exception {
        if (GameState.canvas == null) {
            // The device is a resizable 240 by 320 screen running the MIDlet class game.main.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "game.main"});
        }
    }

    static void waitFor(GameState state) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && GameState.currentState != state; i++) {
            Thread.sleep(100);
        }
        assertSame(state, GameState.currentState);
    }

    @Test
    public void startsOnTheMainMenuAndKeysMoveItsSelection() throws Exception {
        startGame();
        waitFor(MainMenuScreen.getInstance());
        int right = GameState.canvas.getKeyCode(Canvas.RIGHT);
        int left = GameState.canvas.getKeyCode(Canvas.LEFT);
        MainMenuScreen.getInstance().selected = 0;
        GameState.canvas.keyPressed(right);
        assertEquals(1, MainMenuScreen.getInstance().selected);
        GameState.canvas.keyPressed(left);
        GameState.canvas.keyPressed(left);
        // From 1, one LEFT gives 0 and a second wraps to 6, the last entry.
        assertEquals(6, MainMenuScreen.getInstance().selected);
    }
}
