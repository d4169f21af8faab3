package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;

/**
 * A short message in the /Alert.png frame over the state underneath, which is
 * painted but not run meanwhile. A key returns to that state; while the game is
 * paused (main.paused) only key 5 does, and it resumes the game and its music.
 */
public final class AlertScreen extends GameState {
    private static AlertScreen instance;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image alertImage;
    private TextBox textBox;
    private int textY;

    public static AlertScreen getInstance() {
        if (instance == null) {
            instance = new AlertScreen();
        }
        return instance;
    }

    private AlertScreen() {
    }

    public final void show(GameState under, String text) {
        textBox = new TextBox(text, 200, 0, 4, font, false);
        textBox.setTextColor(0xffff00);
        textY = (screenHeight - textBox.getHeight()) / 2;
        GameCanvas.clearKeyState();
        // shown again over itself: keep the state underneath
        enter(under == this ? baseState : under);
    }

    public final void paint(Graphics g) {
        if (baseState != null) {
            baseState.paint(g);
        }
        if (alertImage == null) {
            try {
                alertImage = Image.createImage("/Alert.png");
            } catch (IOException e) {
                e.printStackTrace();
                GameScreen.errorFlag = true;
                GameScreen.errorMessage = "alert" + e.toString();
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (alertImage != null) {
            g.drawImage(alertImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        textBox.paint(g, 20, textY);
    }

    public final void handleKey(int keyCode) {
        if (main.paused) {
            if (keyCode == Canvas.KEY_NUM5) {
                main.paused = false;
                MusicPlayer.resume();
                finish();
            }
        } else {
            finish();
        }
    }
}
