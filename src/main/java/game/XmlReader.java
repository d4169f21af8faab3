package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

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

    /**
     * Reads the whole resource.
     *
     * @throws Exception when the resource is missing or cannot be read
     */
    public XmlReader(String resourcePath) throws Exception {
        InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in == null) {
            throw new Exception("missing " + resourcePath);
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            text = new String(bos.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** Moves to the next element named tag after the current one; true if found. */
    public boolean findNextElement(String tag) {
        String open = "<" + tag;
        int start = text.indexOf(open, position);
        while (start != -1) {
            int after = start + open.length();
            char c = after < text.length() ? text.charAt(after) : '>';
            if (c == '>' || c == '/' || c <= ' ') {
                int end = findTagEnd(after);
                attributes = parseAttributes(text.substring(after, end));
                position = end;
                return true;
            }
            start = text.indexOf(open, after);
        }
        attributes = null;
        return false;
    }

    /** Moves to the first element named tag in the document; true if found. */
    public boolean findElement(String tag) {
        position = 0;
        return findNextElement(tag);
    }

    /** The value of the current element's attribute, or null if it has none of that name. */
    public String getAttribute(String name) {
        return attributes == null ? null : (String) attributes.get(name);
    }

    /** Index of the '>' closing the tag, skipping quoted values. */
    private int findTagEnd(int from) {
        char quote = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return text.length();
    }

    private static Hashtable parseAttributes(String s) {
        Hashtable table = new Hashtable();
        int i = 0;
        int len = s.length();
        while (i < len) {
            while (i < len && (s.charAt(i) <= ' ' || s.charAt(i) == '/')) {
                i++;
            }
            int nameStart = i;
            while (i < len && s.charAt(i) != '=' && s.charAt(i) > ' ' && s.charAt(i) != '/') {
                i++;
            }
            String name = s.substring(nameStart, i);
            while (i < len && s.charAt(i) <= ' ') {
                i++;
            }
            if (i >= len || s.charAt(i) != '=') {
                continue;
            }
            i++;
            while (i < len && s.charAt(i) <= ' ') {
                i++;
            }
            if (i >= len) {
                break;
            }
            char quote = s.charAt(i);
            int valueEnd;
            if (quote == '"' || quote == '\'') {
                valueEnd = s.indexOf(quote, i + 1);
                if (valueEnd == -1) {
                    valueEnd = len;
                }
                table.put(name, unescape(s.substring(i + 1, valueEnd)));
                i = valueEnd + 1;
            } else {
                valueEnd = i;
                while (valueEnd < len && s.charAt(valueEnd) > ' ' && s.charAt(valueEnd) != '/') {
                    valueEnd++;
                }
                table.put(name, unescape(s.substring(i, valueEnd)));
                i = valueEnd;
            }
        }
        return table;
    }

    /** Replaces the five predefined XML entities. */
    private static String unescape(String value) {
        if (value.indexOf('&') == -1) {
            return value;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            int semi = c == '&' ? value.indexOf(';', i) : -1;
            if (semi != -1) {
                String entity = value.substring(i + 1, semi);
                if ("lt".equals(entity)) {
                    c = '<';
                } else if ("gt".equals(entity)) {
                    c = '>';
                } else if ("amp".equals(entity)) {
                    c = '&';
                } else if ("quot".equals(entity)) {
                    c = '"';
                } else if ("apos".equals(entity)) {
                    c = '\'';
                } else {
                    semi = -1;
                }
            }
            sb.append(c);
            i = semi != -1 ? semi + 1 : i + 1;
        }
        return sb.toString();
    }
}
