package game;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameDatabase;
import lhq.j2me.game.GameState;
import lhq.j2me.game.MIDlhq;

/**
 * Midlet entry point.
 *
 * Creates the shared {@link lhq.j2me.game.GameDatabase}, configures the soft key codes,
 * the screen size, and starts on the logo screen.
 */
public class main extends MIDlhq {

    /** True while the game is in the paused state triggered by app hide notify */
    public static boolean paused = false;

    /**
     * Starts the midlet: creates the game database on first start
     * and starts with the logo screen.
     */
    public void startApp() {
        // gameDb is created only on the first start. Every start, including a resume, then applies
        // the same setup and begins again on a new LogoScreen.
        if (GameCanvas.gameDb == null) {
            GameCanvas.gameDb = new GameDatabase("Revolution");
            // -6 and -7 are the soft key codes that key handling compares against. The screen size
            // is fixed at 240x320.
            GameCanvas.softKeyLeft = -6;
            GameCanvas.softKeyRight = -7;
            GameState.screenWidth = 240;
            GameState.screenHeight = 320;
            GameCanvas.screen = new LogoScreen();
            super.startApp();
            return;
        }
        GameCanvas.softKeyLeft = -6;
        GameCanvas.softKeyRight = -7;
        GameState.screenWidth = 240;
        GameState.screenHeight = 320;
        GameCanvas.screen = new LogoScreen();
        super.startApp();
    }

    /**
     * When the app is paused, pause the background music
     * and show a pause dialog explaining how to resume.
     */
    public void pauseApp() {
    	super.pauseApp();
        // The paused flag lets pauseApp and onHideNotify share one pause. Whichever runs first
        // pauses the music and shows the alert; the other only clears keys and idles the hero. The
        // flag is not cleared here.
        if (!paused) {
            paused = true;
            MusicPlayer.pause();
            // This keeps the pause alert from being opened over itself.
            if (GameState.currentState != AlertScreen.getInstance()) {
                AlertScreen.getInstance().show(GameState.currentState, "游戏暂停！\n按5键继续游戏。");
            }
        }
        // Key state is cleared so a key held at pause time does not keep moving the hero. playIdle
        // also clears busy.
        GameCanvas.clearKeyState();
        if (GameScreen.hero != null && GameScreen.hero.sprite != null) {
            GameScreen.hero.playIdle();
        }
        System.out.println("pauseApp");
    }
    
    public final void onHideNotify() {
        if (!paused) {
            paused = true;
            MusicPlayer.pause();
            if (GameState.currentState != AlertScreen.getInstance()) {
                AlertScreen.getInstance().show(GameState.currentState, "游戏暂停！\n按5键继续游戏。");
            }
        }
        GameCanvas.clearKeyState();
        if (GameScreen.hero != null && GameScreen.hero.sprite != null) {
            GameScreen.hero.playIdle();
        }
        System.out.println("hideNotify");
    }
}
