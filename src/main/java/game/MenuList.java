package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of labelled entries with one selected, as TaskScreen shows
 * its tasks: each entry carries a key string, the list scrolls to keep the
 * selection within its height, and moving past an end wraps when enabled.
 */
public final class MenuList {
    private Font font;
    private int width;
    private int height;
    /** Distance from one row to the next */
    private int rowHeight;
    private Vector keys = new Vector();
    private Vector labels = new Vector();
    private int selected;
    /** First row shown */
    private int top;
    private boolean wrap;
    private int color = 0xffffff;
    private int selectedColor = 0xff0000;

    /**
     * @param width   width of the list
     * @param height  height of the list; the rows that fit are shown
     * @param spacing space between rows
     * @param font    font of the labels, or null for the small system font
     */
    public MenuList(int width, int height, int spacing, Font font) {
        this.font = font != null ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.width = width;
        this.height = height;
        this.rowHeight = this.font.getHeight() + spacing;
    }

    public final void addItem(String key, String label) {
        keys.addElement(key);
        labels.addElement(label);
    }

    public final void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /** Colours of the labels and of the selected label. */
    public final void setColors(int color, int selectedColor) {
        this.color = color;
        this.selectedColor = selectedColor;
    }

    public final int getCount() {
        return keys.size();
    }

    /** Key of the selected entry, or null when the list is empty. */
    public final String getSelectedItem() {
        return keys.size() > 0 ? (String) keys.elementAt(selected) : null;
    }

    /** Row of the selected entry among the rows shown. */
    public final int getSelected() {
        return selected - top;
    }

    public final void moveUp() {
        if (selected > 0) {
            selected--;
        } else if (wrap) {
            selected = keys.size() - 1;
        }
        scrollToSelected();
    }

    public final void moveDown() {
        if (selected < keys.size() - 1) {
            selected++;
        } else if (wrap) {
            selected = 0;
        }
        scrollToSelected();
    }

    private int visibleRows() {
        return Math.max(1, height / rowHeight);
    }

    private void scrollToSelected() {
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visibleRows()) {
            top = selected - visibleRows() + 1;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        g.setFont(font);
        g.setClip(x, y, width, height);
        int end = Math.min(keys.size(), top + visibleRows());
        for (int i = top; i < end; i++) {
            g.setColor(i == selected ? selectedColor : color);
            g.drawString((String) labels.elementAt(i), x, y + (i - top) * rowHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
