/*
 * Shows a text as vertical columns of characters that drift rightwards across a black screen, next
 * to an optional portrait sprite and speaker name, and leaves the state once the text has scrolled
 * past the right edge or the 0 key is pressed. The single shared instance must be primed by start
 * before paint or update run, since both read the character array it sets.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

public final class CreditsScreen extends GameState {
    private static CreditsScreen instance;
    private static Font font;
    static {
        font = Font.getFont(0, 0, 8);
    }
    private int textX;
    private int textY;
    private char[] chars;
    private int charsShown = 0;
    private int frame = 0;
    private int baseY = 0;
    private int baseX = 0;
    private int scrollX = 0;
    private int linesPerColumn;
    private Sprite dialog;
    private String speaker;
    private int panelWidth = 86;

    public static CreditsScreen getInstance() {
        if (instance == null) {
            instance = new CreditsScreen();
        }

        return instance;
    }

    private CreditsScreen() {
    }

    public final void start(GameState previous, String text, Sprite dialog, String speaker) {
        chars = text.toCharArray();
        textX = panelWidth;
        textY = 10;
        charsShown = 0;
        frame = 0;
        baseY = textY;
        baseX = textX;
        scrollX = 0;
        // One less than the number of characters per column, since paint wraps only after the
        // count exceeds this: with a 320-pixel screen and a 15-pixel font, (320 - 90) / 16 = 14,
        // so each column holds 15 characters.
        linesPerColumn = (screenHeight - 90) / (font.getHeight() + 1);
        this.dialog = dialog;
        this.speaker = speaker;
        if (this.dialog != null) {
            this.dialog.x = 0;
            this.dialog.y = 0;
        }

        super.enter(previous);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setFont(font);
        // Blinking skip hint, hidden on every third frame.
        if (frame % 3 != 0) {
            g.drawString("按0键跳过", screenWidth >> 1, screenHeight - 10, 32 | 1);
        }

        g.setColor(16375819);
        if (dialog != null) {
            dialog.draw(g, 0, -150);
            g.setFont(Font.getFont(0, 0, 0));
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(speaker, 25, 240, 0);
        }

        // Layout below moves textX and textY, so both restart from the base position on every
        // paint.
        textY = baseY;
        textX = baseX;
        g.setClip(panelWidth + 10, 0, screenWidth - panelWidth, screenHeight);

        // text runs top to bottom in columns, each new column placed to the left
        for (int index = 0; index < chars.length; ++index) {
            g.drawChar(chars[index], textX + scrollX, textY, 16 | 1);
            textY += font.getHeight() + 1;
            if ((textY - baseY) / (font.getHeight() + 1) > linesPerColumn) {
                // Steps two character widths left, leaving a blank column between columns of text.
                textX -= 2 * (font.charWidth('国') + 1);
                textY = baseY;
            }
        }

    }

    public final void update() {
        // charsShown grows only on even frames, because the && skips the increment otherwise, and
        // is capped at the text length.
        if (++frame % 2 == 0 && ++charsShown > chars.length) {
            charsShown = chars.length;
        }

        scrollX += 2;
        // textX still holds the x of the last column laid out by paint, so the screen finishes
        // once that column has scrolled half a character width past the right edge.
        if (textX + scrollX > screenWidth + font.charWidth('国') / 2) {
            finish();
        }

    }

    public final void handleKey(int keyCode) {
        if (keyCode == 48) {
            finish();
        }
    }
}
