package game;

import static game.FirstLevelTest.press;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;

import org.junit.Test;

/** The main menu's exit, which ends the MIDlet: a class of its own, as nothing runs after it. */
public class ExitTest {

    @Test
    public void exitAsksThenShowsTheLastPageWhoseSoftKeyQuits() throws Exception {
        StartTest.startGame();
        StartTest.waitFor(MainMenuScreen.getInstance());
        // Entry 6 is exit, and a question comes first.
        MenuTest.choose(6, MainMenuScreen.getInstance());
        // no: the menu again, its entries answering the arrows
        press(GameCanvas.softKeyRight);
        press(FirstLevelTest.key(Canvas.RIGHT));
        // Back on the menu, RIGHT moves the selection off the exit entry.
        assertTrue(MainMenuScreen.getInstance().selected == 0);
        MenuTest.choose(6, MainMenuScreen.getInstance());
        press(GameCanvas.softKeyLeft);
        // the last page: the arrows do nothing there, its right soft key quits
        press(FirstLevelTest.key(Canvas.RIGHT));
        // On the last page, RIGHT leaves both the selection and the state as they were.
        assertTrue(MainMenuScreen.getInstance().selected == 6);
        assertSame(MainMenuScreen.getInstance(), GameState.currentState);
        press(GameCanvas.softKeyRight);
        // Allows up to 5 s for the game loop thread to end.
        for (int i = 0; i < 50 && FirstLevelTest.gameLoop() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(FirstLevelTest.gameLoop());
    }
}
