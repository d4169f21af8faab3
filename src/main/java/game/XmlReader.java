package game;

import java.util.Hashtable;

import lhq.j2me.game.TileMap;

/**
 * Reads a small UTF-8 XML resource of plain elements with attributes, such as
 * {@code <enemy anim="tw1" level="1" attack="5"/>}: callers step from element
 * to element by tag name and read the attributes of the current one.
 */
public final class XmlReader {

    private String text;
    /** Where the search for the next element starts */
    private int position;
    /** Attributes of the current element, or null before the first one is found */
    private Hashtable attributes;

    /** Reads the resource; throws if it is missing. */
    public XmlReader(String resourcePath) throws Exception {
        text = TileMap.readText(resourcePath);
    }

    /** Moves to the next element named tag; false when there is none. */
    public boolean findNextElement(String tag) {
        String open = "<" + tag;
        int start = text.indexOf(open, position);
        while (start != -1) {
            int after = start + open.length();
            char c = after < text.length() ? text.charAt(after) : '>';
            // "level1" must not match "level10"
            if (c == '>' || c == '/' || c <= ' ') {
                int end = text.indexOf('>', after);
                if (end == -1) {
                    end = text.length();
                }
                attributes = parseAttributes(text.substring(after, end));
                position = end;
                return true;
            }
            start = text.indexOf(open, after);
        }
        attributes = null;
        return false;
    }

    /** Moves to the first element named tag. */
    public boolean findElement(String tag) {
        position = 0;
        return findNextElement(tag);
    }

    /** An attribute of the current element, or null. */
    public String getAttribute(String name) {
        return attributes == null ? null : (String) attributes.get(name);
    }

    /** The name="value" pairs of a tag. */
    private static Hashtable parseAttributes(String s) {
        Hashtable table = new Hashtable();
        int eq = s.indexOf('=');
        while (eq != -1) {
            int open = s.indexOf('"', eq);
            int close = s.indexOf('"', open + 1);
            if (open == -1 || close == -1) {
                break;
            }
            table.put(s.substring(0, eq).trim(), s.substring(open + 1, close));
            s = s.substring(close + 1);
            eq = s.indexOf('=');
        }
        return table;
    }
}
