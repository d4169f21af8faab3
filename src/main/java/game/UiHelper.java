/*
 * Static helpers for the UI: soft-key labels, loading a tagged section of a text resource, and
 * wrapping text into char-array lines for MessageDialog. They also tile an image over a rectangle
 * and build semi-transparent solid images. The class initializer builds two 40x40 overlays at
 * alpha 125 when the class is first used. Text-loading errors set GameScreen's error fields and
 * return null.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper {
    public static Image dimOverlay;
    public static Image tintOverlay;

    /**
     * The labels are anchored to fixed bottom corners of a 240x320 area.
     */
    public static void drawSoftKeys(Graphics g, int x, int y) {
        g.setColor(0xff0000);
        g.setClip(0, 0, 240, 320);
        g.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Loads a text resource and returns the part between <tag> and </tag>, or the whole text if the tags are missing.
    public static String loadTaggedText(String path, String encoding, String tag) {
        DataInputStream in = null;
        try {
            System.out.println("loadtxt:" + path);
            in = new DataInputStream(UiHelper.class.getResourceAsStream(path));
            // The whole stream is read in 1 KB chunks before decoding, so a multi-byte character
            // is never split across reads.
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
            int n = in.read(buf);
            while (n != -1) {
                bos.write(buf, 0, n);
                n = in.read(buf);
            }
            buf = bos.toByteArray();
            bos = null;
            String text = new String(buf, encoding);
            // Only the first opening and first closing tag are used; if either is missing, the
            // full text is returned.
            int start = text.indexOf("<" + tag + ">");
            if (start != -1) {
                int end = text.indexOf("</" + tag + ">");
                if (end != -1) {
                    // Adding tag.length() + 2 skips the opening tag itself; for tag "a", "<a>" is
                    // 1 + 2 = 3 characters.
                    text = text.substring(start + tag.length() + 2, end);
                }
            }
            return text;
        } catch (Exception e) {
            System.out.println(path + " load error");
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = "Common" + e.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ce) {
                    GameScreen.errorFlag = true;
                    GameScreen.errorMessage = "Common" + ce.toString();
                }
            }
        }
        return null;
    }

    /**
     * Splits text into char-array lines: tabs and carriage returns are dropped, while a line feed
     * or '&' forces a break. Each line fills until its width exceeds maxWidth minus one CJK glyph
     * width. For example, with maxWidth 134 and a glyph width of 12, a line breaks once it is
     * wider than 122. Empty text returns an empty vector.
     */
    public static Vector wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer();
        int cjkWidth = font.charWidth('国');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case 9:
                case 13:
                    // tabs and carriage returns are skipped
                    break;
                case 10:
                case '&':
                    lines.addElement(buf.toString().toCharArray());
                    buf.setLength(0);
                    break;
                default:
                    buf.append(c);
                    if (font.stringWidth(buf.toString()) <= maxWidth - cjkWidth) {
                        break;
                    } else {
                        // keep punctuation from starting a new line: move the last character down with it
                        if (i + 1 < text.length()) {
                            char next = text.charAt(i + 1);
                            if (next == '\uff0c' || next == '\uff1b' || next == '\u3002' || next == '\uff01' || next == '\uff1f' || next == '\u3001' || next == '\uff1a' || next == ',' || next == ';' || next == '.' || next == '!' || next == '?' || next == ':') {
                                buf.deleteCharAt(buf.length() - 1);
                                i = i - 1;
                            }
                        }
                        lines.addElement(buf.toString().toCharArray());
                        buf.setLength(0);
                        break;
                    }
            }
            // Flushes the remainder after the last character; this can add an empty line when the
            // text ends in a break or an overflow.
            if (i == text.length() - 1) {
                lines.addElement(buf.toString().toCharArray());
            }
        }
        // Only one trailing empty line is dropped; empty lines from consecutive breaks stay.
        if (lines.size() > 0) {
            char[] last = (char[]) lines.lastElement();
            if (last.length < 1) {
                lines.removeElementAt(lines.size() - 1);
            }
        }
        return lines;
    }

    /**
     * Draws the image in rows from (x, y) until w by h is covered, with the clip cutting off the
     * partial edge tiles; w = 100 with a 40-pixel-wide image gives columns at x, x + 40 and x +
     * 80.
     */
    public static void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        int startX = x;
        int startY = y;
        while (true) {
            g.drawImage(img, startX, startY, 0);
            startX += img.getWidth();
            if (startX < x + w) {
                continue;
            } else {
                startX = x;
                startY += img.getHeight();
                if (startY < y + h) {
                    continue;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Fills a mutable image with the colour, then rebuilds it with the given alpha, because a
     * mutable image cannot hold transparency itself.
     */
    public static Image createTintedImage(int width, int height, int color, int alpha) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        img = setAlphaValue(img, alpha);
        return img;
    }

    // Replaces the alpha of every non-transparent pixel with the given value.
    private static Image setAlphaValue(Image img, int alpha) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        int[] rgb = pixels;
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // The arithmetic shift makes an opaque pixel read as -1, which is still non-zero, so
            // only fully transparent pixels are skipped.
            int a = rgb[i] >> 24;
            if (a != 0) {
                rgb[i] = (alpha << 24) | (rgb[i] & 0xffffff);
            }
        }
        // The rebuilt image is created with alpha processing on, so the new top byte takes effect.
        return Image.createRGBImage(rgb, w, h, true);
    }

    static {
        if (dimOverlay == null) {
            dimOverlay = createTintedImage(40, 40, 0, 125);
        }
        if (tintOverlay == null) {
            tintOverlay = createTintedImage(40, 40, 30121, 125);
        }
    }
}
