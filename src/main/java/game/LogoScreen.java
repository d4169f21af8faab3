/*
 * Counts update calls from entry and leaves for MainMenuScreen after 20 of them or on the first
 * key, painting the logo centred on black in between.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;

/**
 * The first screen: shows /logo.png on black for about two seconds, or until
 * a key is pressed, then enters the main menu.
 */
public final class LogoScreen extends GameState {
    private Image logo;
    private int ticks;

    public final void enter(GameState previous) {
        ticks = 0;
        try {
            logo = Image.createImage("/logo.png");
        } catch (IOException e) {
            // A missing image leaves logo null, so only the black fill is painted.
            e.printStackTrace();
        }
        super.enter(previous);
    }

    public final void update() {
        if (++ticks >= 20) {
            next();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (logo != null) {
            g.drawImage(logo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void handleKey(int keyCode) {
        next();
    }

    private void next() {
        // The timer and a key can both call next; the check on currentState lets only the first
        // call enter the menu.
        if (currentState == this) {
            // The image is dropped on leaving, and enter loads it again.
            logo = null;
            MainMenuScreen.getInstance().enter(null);
        }
    }
}
