package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable, word-wrapped text display used by dialogs and info screens.
 *
 * The text is word-wrapped to a width, and may either scroll vertically
 * (smooth) or be paged through line by line. The number of lines visible at
 * once is computed from the box height; callers enable scrolling with {@link #startScroll()}.
 */
public final class TextBox {

    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    private Font font = Font.getFont(0, 0, 8);

    /** Wrapped lines (each element is a char[] line) */
    private Vector lines;
    private int width;
    private int height;
    /** Number of whole lines visible in the box */
    private int linesPerPage;
    private int lineHeight;
    /** Index of the first visible line (paged mode) */
    private int firstLine;
    private int textColor;
    /** True when scrolling drawing instead of paged drawing is active */
    private boolean scrolling;
    private boolean scrollDone;
    /** Current vertical scroll offset (pixels) */
    private int scrollOffset;
    private int textHeight;
    private int scrollSpeed;

    /**
     * Wraps the text and computes paging/scroll geometry.
     *
     * @param message    text content
     * @param width      wrap width
     * @param height     visible height (below 1 = size to content)
     * @param spacing    unused
     * @param includeAdvance unused
     */
    public TextBox(String message, int width, int height, int spacing, Font customFont, boolean includeAdvance) {
        firstLine = 0;
        textColor = 0;
        scrolling = false;
        scrollDone = false;
        scrollSpeed = 2;
        this.width = width;
        this.height = height;
        if (customFont != null) {
            font = customFont;
        }
        // Wrapping uses a width 2 px narrower than the box. A null result becomes an empty list,
        // so paging and paint never see null.
        lines = UiHelper.wrapText(message, font, this.width - 2);
        if (lines == null) {
            lines = new Vector();
        }
        // Auto height example: 3 lines with a 12 px font gives lineHeight 16 and height 48 - 4 =
        // 44, dropping the gap after the last line. With no lines, the given height is kept.
        lineHeight = font.getHeight() + 4;
        if (this.height < 1 && lines.size() > 0) {
            this.height = lines.size() * lineHeight;
            if (lines.size() > 1) {
                this.height -= 4;
            }
            linesPerPage = lines.size();
        } else {
            linesPerPage = this.height / lineHeight;
        }
        scrolling = false;
        textHeight = lines.size() * lineHeight;
        // Scrolling starts half a box down, so the first line enters from the middle.
        scrollOffset = this.height / 2;
    }

    public final void startScroll() {
        // scrolling is set only here, together with scrollDone, so once scrolling starts, the text
        // moves even when it fits in the box.
        scrollDone = true;
        scrolling = true;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final int getHeight() {
        return height;
    }

    public final void scrollUp() {
        if (firstLine > 0) firstLine--;
    }

    public final void scrollDown() {
        // firstLine stops once the last page is full, so it never exceeds lines.size() -
        // linesPerPage.
        if (firstLine + linesPerPage < lines.size()) firstLine++;
    }

    public final boolean canScrollDown() {
        return (firstLine + linesPerPage) < lines.size();
    }

    /**
     * Draws the text box. In scroll mode, all lines are drawn shifted by a
     * scrolling offset that advances each frame; in paged mode only the
     * current page is drawn.
     */
    public final void paint(Graphics g, int x, int y) {
        // Set the active font for all drawing in this method
        g.setFont(font);
        
        // Clip to the text box bounds
        int clipX = x;
        int clipY = y;
        int clipRight = x + width;
        int clipBottom = y + height;
        // The box is intersected with the current clip, then widened by 1 px on each side. The new
        // clip is left set for the caller.
        if (clipX < g.getClipX()) {
            clipX = g.getClipX();
        }
        if (clipY < g.getClipY()) {
            clipY = g.getClipY();
        }
        if (clipRight > g.getClipX() + g.getClipWidth()) {
            clipRight = g.getClipX() + g.getClipWidth();
        }
        if (clipBottom > g.getClipY() + g.getClipHeight()) {
            clipBottom = g.getClipY() + g.getClipHeight();
        }
        g.setClip(clipX - 1, clipY - 1, clipRight - clipX + 2, clipBottom - clipY + 2);
        if (!scrolling) {
            int lastLine = firstLine + linesPerPage;
            if (lastLine > lines.size()) {
                lastLine = lines.size();
            }
            int lineY = y;
            for (int i = firstLine; i < lastLine; i++) {
                char[] line = (char[]) lines.elementAt(i);
                g.setColor(textColor);
                g.drawChars(line, 0, line.length, x, lineY, 0);
                lineY += lineHeight;
            }
        } else {
            int lineY = y;
            // The text rises 2 px per paint. Once the last line is fully above the top
            // (scrollOffset + textHeight < 0), it restarts from the bottom edge.
            if (textHeight > height || scrollDone) {
                lineY += scrollOffset;
                scrollOffset -= scrollSpeed;
                if ((scrollOffset + textHeight) < 0) {
                    scrollOffset = height;
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                char[] line = (char[]) lines.elementAt(i);
                g.setColor(textColor);
                g.drawChars(line, 0, line.length, x, lineY, 0);
                lineY += lineHeight;
            }
        }
    }
}
