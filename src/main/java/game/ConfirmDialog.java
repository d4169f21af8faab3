/*
 * Both show methods reset the selection and key state through open and then enter the parent as
 * the state beneath, so paint can draw it first under a dimming tile. The panel form draws and
 * animates its sprite with soft-key labels; the choice form lays out a tinted box sized from the
 * question and the number of choices. answer releases the panel sprite, drops its references and
 * calls finish before calling the parent, so the parent is current again when it handles the
 * result.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

/**
 * A question over the state underneath. showPanel shows a sprite panel and is
 * answered with the soft keys (left yes, right no); showChoice shows a question
 * and choices picked with the arrows and FIRE. Either way the dialog returns to
 * its parent and then hands it the answer, 0 for yes or the first choice, 1 for
 * no or the second, through GameScreen.onDialogResult.
 */
public final class ConfirmDialog extends GameState {
    private static ConfirmDialog instance;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Sprite panel;
    private TextBox question;
    private String[] choices;
    private int selected;

    public static ConfirmDialog getInstance() {
        if (instance == null) {
            instance = new ConfirmDialog();
        }
        return instance;
    }

    private ConfirmDialog() {
    }

    public final void showPanel(GameState parent, Sprite panel) {
        this.panel = panel;
        question = null;
        choices = null;
        // The panel sprite is centred on the screen, and paint draws it with no extra offset.
        panel.x = screenWidth >> 1;
        panel.y = screenHeight >> 1;
        open(parent);
    }

    public final void showChoice(GameState parent, String text, String[] choices) {
        panel = null;
        question = new TextBox(text, 180, 0, 4, font, false);
        question.setTextColor(0xffffff);
        this.choices = choices;
        open(parent);
    }

    private void open(GameState parent) {
        selected = 0;
        // Cleared so that a key still held from the parent does not count in the dialog.
        GameCanvas.clearKeyState();
        enter(parent);
    }

    public final void paint(Graphics g) {
        baseState.paint(g);
        UiHelper.tileImage(g, UiHelper.dimOverlay, 0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (panel != null) {
            panel.draw(g, 0, 0);
            // Advanced once per paint, so the panel animates at the frame rate.
            panel.nextFrame();
            UiHelper.drawSoftKeys(g, 0, 0);
            return;
        }
        g.setFont(font);
        int rowHeight = font.getHeight() + 4;
        // The box holds the question and the rows with 10-pixel margins: a 24-pixel question and
        // two 16-pixel rows give 24+10+32+10 = 76, so on a 208-pixel screen the box starts at y
        // 66.
        int boxHeight = question.getHeight() + 10 + choices.length * rowHeight + 10;
        int boxY = (screenHeight - boxHeight) >> 1;
        UiHelper.tileImage(g, UiHelper.tintOverlay, 20, boxY, screenWidth - 40, boxHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(13674287);
        // Width and height one less than the box keep the outline inside the tinted area.
        g.drawRect(20, boxY, screenWidth - 41, boxHeight - 1);
        question.paint(g, 30, boxY + 10);
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = boxY + 10 + question.getHeight() + 10;
        for (int i = 0; i < choices.length; i++) {
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString(i == selected ? "> " + choices[i] : choices[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }

    public final void handleKey(int keyCode) {
        if (panel != null) {
            if (keyCode == GameCanvas.softKeyLeft) {
                answer(0);
            } else if (keyCode == GameCanvas.softKeyRight) {
                answer(1);
            }
            return;
        }
        // Arrows and FIRE go through the canvas mapping, which also accepts keypad 2, 4, 6 and 8
        // when the platform rejects a code.
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.LEFT) {
            // Moving before the first choice wraps to the last, and moving past the last wraps
            // back to the first.
            if (--selected < 0) {
                selected = choices.length - 1;
            }
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            if (++selected >= choices.length) {
                selected = 0;
            }
        } else if (action == Canvas.FIRE) {
            answer(selected);
        }
    }

    /** Returns to the parent, then gives it the answer. */
    private void answer(int index) {
        Sprite.release(panel);
        panel = null;
        question = null;
        // The parent is read before finish returns control to it.
        GameState parent = baseState;
        finish();
        // Only a GameScreen parent receives the answer; any other parent just becomes current
        // again.
        if (parent instanceof GameScreen) {
            ((GameScreen) parent).onDialogResult(index);
        }
    }
}
