/*
 * Shows a paged text box over another game state, revealing the text one character per frame. open
 * wraps the text into char-array lines, moves the first page from pendingLines into visibleLines,
 * and then enters the state. paint draws the underlying state and slides the panel in by 20 pixels
 * a frame. Once the slide ends, paint types out the page. handleKey on fire either completes the
 * page, loads the next page, or releases the panel and finishes. Closing nulls both line vectors,
 * which is why paint checks visibleLines for null.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

public final class MessageDialog extends GameState {
    /**
     * Lazily created by getInstance; open resets every per-message field, so one instance serves
     * all dialogs.
     */
    private static MessageDialog instance;

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Wrapped lines not yet shown, drained from the front one page at a time by open and
     * handleKey.
     */
    private Vector pendingLines;
    /**
     * The page on screen, at most linesPerPage lines.
     */
    private Vector visibleLines;
    private String layout;
    private int textWidth;
    private int areaHeight;
    private int textX;
    private int textY;
    /**
     * Count of fully shown lines on the page; it equals visibleLines.size() once the page is
     * complete, which handleKey tests.
     */
    private int lineIndex;
    /**
     * Characters of line lineIndex drawn so far.
     */
    private int charIndex;
    private Sprite panel;
    private String caption;
    private int linesPerPage;
    /**
     * Starting slide offset; paint lowers it by 20 per frame, 86, 66, 46, 26, 6, then clamps to 0,
     * so the text box waits five frames.
     */
    private int slideTarget = 86;
    private int slideOffset;
    /**
     * Text-box frame shared by every dialog, loaded once by loadSprites.
     */
    public static Sprite[] uiSprites;

    public static MessageDialog getInstance() {
        if (instance == null) {
            instance = new MessageDialog();
        }
        return instance;
    }

    private MessageDialog() {
        loadSprites();
    }

    /**
     * Loads only when still null, so repeated calls keep the same sprite.
     */
    public static void loadSprites() {
        if (uiSprites == null) {
            uiSprites = new Sprite[1];
            uiSprites[0] = Sprite.load("ui.an");
            uiSprites[0].setAction("dhk", 0);
        }
    }

    public final void open(GameState gs, String text, Sprite panelSprite, String title, String layoutType) {
        this.panel = panelSprite;
        this.caption = title;
        this.layout = layoutType;
        lineIndex = 0;
        charIndex = 0;
        textWidth = 164;
        areaHeight = (int) 58.0f;
        // With font height h this is 48 / (h + 2); for example h = 14 gives 3 lines per page.
        linesPerPage = (areaHeight - 10) / (font.getHeight() + 2);
        // Only the exact value "up" picks the upper text position, while paint tests
        // endsWith("up").
        if (layout != null && layout.equals("up")) {
            textX = 15;
            textY = 70;
        } else {
            textX = 80;
            textY = 218;
        }
        slideOffset = slideTarget;
        // Wrap width is 164 - 30 = 134, and wrapText reserves one further CJK glyph width inside
        // it.
        pendingLines = UiHelper.wrapText(text, font, textWidth - 30);
        visibleLines = new Vector();
        // Empty text leaves visibleLines empty, so the first fire press closes the dialog.
        for (int i = 0; i < linesPerPage && pendingLines.size() > 0; i++) {
            char[] line = (char[]) pendingLines.firstElement();
            pendingLines.removeElementAt(0);
            visibleLines.addElement(line);
        }
        if (panel != null) {
            panel.x = 0;
            panel.y = 0;
        }
        super.enter(gs);
    }

    public final void paint(Graphics g) {
        // The base state is drawn first so the dialog overlays it.
        baseState.paint(g);
        slideOffset -= 20;
        if (slideOffset <= 0) {
            slideOffset = 0;
        }
        if (panel != null) {
            if (layout != null && layout.endsWith("up")) {
                panel.draw(g, -slideOffset - screenWidth + slideTarget, 0);
            } else {
                panel.draw(g, slideOffset, (int) -150.0f);
            }
        }
        g.setFont(font);
        g.setColor(0xffffff);
        // the text box appears once the panel has finished sliding in
        if (panel == null || slideOffset == 0) {
            if (layout != null && layout.endsWith("up")) {
                uiSprites[0].draw(g, (int) -10.0f, (int) -68.0f);
            } else {
                uiSprites[0].draw(g, (int) -75.0f, (int) -216.0f);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            if (visibleLines != null) {
                int y = textY;
                // Lines before lineIndex are complete and drawn whole, each font height + 2 below
                // the previous.
                for (int i = 0; i < lineIndex && i < visibleLines.size(); i++) {
                    char[] lineData = (char[]) visibleLines.elementAt(i);
                    g.drawChars(lineData, 0, lineData.length, textX, y, 0);
                    y += font.getHeight() + 2;
                }
                // typewriter effect: the current line grows by one character per frame
                if (lineIndex < visibleLines.size()) {
                    char[] current = (char[]) visibleLines.elementAt(lineIndex);
                    if (charIndex > 0) {
                        g.drawChars(current, 0, charIndex, textX, y, 0);
                    }
                    // A line of 3 characters is drawn with 0, 1, 2 and then 3 characters; the next
                    // frame sees charIndex 4 > 3 and advances, so each line takes length + 1
                    // frames.
                    charIndex++;
                    if (charIndex > current.length) {
                        charIndex = 0;
                        lineIndex++;
                    }
                }
            }
            if (caption != null) {
                g.setColor(0xf9e00b);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (layout != null && layout.endsWith("up")) {
                    g.drawString(caption + "", 170, 86, 0);
                } else {
                    g.drawString(caption + "", 15, 236, 0);
                }
            }
        }
    }

    public final void handleKey(int keyCode) {
        int keyAction = canvas.getGameAction(keyCode);
        // 8 is the fire action
        if (keyAction == 8) {
            // The page is fully revealed: show the next page if any lines remain, otherwise close.
            if (lineIndex >= visibleLines.size()) {
                if (pendingLines.size() > 0) {
                    visibleLines.removeAllElements();
                    for (int i = 0; i < linesPerPage && pendingLines.size() > 0; i++) {
                        char[] line = (char[]) pendingLines.firstElement();
                        pendingLines.removeElementAt(0);
                        visibleLines.addElement(line);
                    }
                    lineIndex = 0;
                    charIndex = 0;
                } else {
                    // Nulled before finish; paint skips the text while visibleLines is null.
                    pendingLines = null;
                    visibleLines = null;
                    Sprite.release(panel);
                    panel = null;
                    finish();
                }
            } else {
                // Skips the typing so paint draws every line of the page at once; charIndex is
                // reset when the next page loads.
                lineIndex = visibleLines.size();
            }
        }
    }
}
