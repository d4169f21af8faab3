/*
 * Overlays the previous screen with a music on/off toggle. On entry, musicOn is set to 0 if music
 * is playing and 1 if not, and four images are loaded once into a static array kept across visits.
 * Left (game action 2) stops music and right (game action 5) starts a looping track; the left soft
 * key or FIRE (game action 8) returns to the previous state.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;

/**
 * Music on/off menu.
 *
 * Shows the music enabled/muted toggle graphics over the previous screen and
 * lets the player start or stop background music before going back.
 */
public final class MusicMenu extends GameState {

    private static Image[] icons;

    private static MusicMenu instance;
    /** Currently selected music toggle state */
    private static int musicOn;
    private int frame;

    public static MusicMenu getInstance() {
        if (instance == null) {
            instance = new MusicMenu();
        }
        return instance;
    }

    private MusicMenu() {
        frame = 0;
    }

    public final void enter(GameState f1) {
        super.enter(f1);
        // musicOn works as a half index into the toggle strip: 0 while music plays, 1 while it is
        // stopped.
        if (MusicPlayer.isPlaying()) {
            musicOn = 0;
        } else {
            musicOn = 1;
        }
        if (icons == null) {
            icons = new Image[4];
            int i = 0;
            try {
                while (i < icons.length) {
                    icons[i] = Image.createImage("/music" + i + ".png");
                    i++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                GameScreen.errorFlag = true;
                GameScreen.errorMessage = "music" + e.toString();
            }
        }
    }

    public final void paint(Graphics g) {
        baseState.paint(g);
        // frame runs 3, 6, 0, 3 and so on, so frame % 4 gives 3, 2, 0, which nudges the two arrow
        // halves in and out by up to 3 pixels.
        frame += 3;
        if (frame == 9) frame = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (icons != null) {
            // Anchor 3 is HCENTER|VCENTER, so each x and y below is the image centre.
            g.drawImage(icons[0], screenWidth >> 1, screenHeight >> 1, 3);
            g.drawImage(icons[1], (screenWidth >> 1) - 25, screenHeight >> 1, 3);
            // The clip is half the image wide, starting 26 pixels right of centre. With width 40,
            // musicOn 0 centres the image at +26, so the right half shows; musicOn 1 centres it at
            // +46, so the left half shows.
            g.setClip((screenWidth >> 1) + 26, (screenHeight - icons[2].getHeight()) >> 1, icons[2].getWidth() / 2, icons[2].getHeight());
            g.drawImage(icons[2], (screenWidth >> 1) + 26 + (musicOn * icons[2].getWidth()) / 2, screenHeight >> 1, 3);
            g.setClip(((screenWidth - icons[3].getWidth()) >> 1) + 25 - frame % 4, ((screenHeight - icons[3].getHeight()) + 1) >> 1, icons[3].getWidth() / 2, icons[3].getHeight());
            g.drawImage(icons[3], ((screenWidth) >> 1) + 25 - frame % 4, screenHeight >> 1, 3);
            g.setClip(((screenWidth) >> 1) + 45 + frame % 4, ((screenHeight - icons[3].getHeight()) + 1) >> 1, icons[3].getWidth() / 2, icons[3].getHeight());
            g.drawImage(icons[3], (screenWidth >> 1) + 45 + frame % 4, screenHeight >> 1, 3);
        }
    }

    public final void handleKey(int key) {
        int code = canvas.getGameAction(key);
        // Game actions 2, 5 and 8 are the MIDP LEFT, RIGHT and FIRE constants.
        if (key != lhq.j2me.game.GameCanvas.softKeyLeft && code != 8) {
            if (code == 2) {
                musicOn = 1;
                MusicPlayer.stop();
            } else if (code == 5) {
                musicOn = 0;
                MusicPlayer.play("/0.mid", -1);
            }
        } else {
            finish();
        }
    }

    public final void handleKeyRelease(int key) {
    }
}
