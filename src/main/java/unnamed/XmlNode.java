/*
 * Parses XML from an InputStream into a tree of XmlNode objects that the stanza handlers query by
 * child name. read skips to the next tag, passing over declarations and comments, and element
 * reads the tag's name and attributes, then recurses for text and children until a closing tag
 * ends them. Apart from the stream opening, each call yields one complete top-level element. Text
 * and attribute values are unescaped, and nextChild lets a caller drain a node's children.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of the XMPP stream: name, attributes, text and child elements. read() pulls one
 * whole element off the stream, except that the opening tag of the stream is returned alone.
 */
public final class XmlNode {

    /**
     * The tag name as written, prefix included (such as stream:features); child and hasChild
     * compare against it exactly.
     */
    public String name;

    public String text = "";

    /**
     * Children in document order; nextChild takes from the front, so draining it consumes the
     * node.
     */
    public Vector children = new Vector();

    private final Hashtable attributes = new Hashtable();

    /**
     * Removes and returns the first child.
     */
    public final XmlNode nextChild() {
        // Precondition: children must not be empty, since Vector.elementAt(0) throws on an empty
        // vector; callers test isEmpty first.
        XmlNode child = (XmlNode) children.elementAt(0);
        children.removeElementAt(0);
        return child;
    }

    /**
     * @return the attribute value, or null when absent
     */
    public final String attribute(String key) {
        return (String) attributes.get(key);
    }

    public final boolean hasChild(String childName) {
        return null != child(childName);
    }

    /**
     * @return the first child of that name, or null
     */
    public final XmlNode child(String childName) {
        for (int i = 0; i < children.size(); i++) {
            XmlNode node = (XmlNode) children.elementAt(i);
            if (node.name.equals(childName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * @return the text of the first child of that name, or null
     */
    public final String childText(String childName) {
        XmlNode node = child(childName);
        return null == node ? null : node.text;
    }

    /**
     * Reads the next element. Declarations and comments are skipped.
     *
     * @return the element, or null at a closing tag (the end of the stream)
     */
    public static XmlNode read(InputStream in) throws IOException {
        int c;
        do {
            // Anything before the next '<', such as whitespace keep-alives between stanzas, is
            // discarded.
            while ((c = next(in)) != '<') {
            }
            c = next(in);
            if ('?' == c || '!' == c) {
                while (next(in) != '>') {
                }
            }
        } while ('?' == c || '!' == c);
        return element(in, c);
    }

    private static int next(InputStream in) throws IOException {
        int c = in.read();
        // End of input throws instead of returning -1, so a half-read element never comes back as
        // a node.
        if (c < 0) {
            throw new IOException();
        }
        return c;
    }

    private static XmlNode element(InputStream in, int c) throws IOException {
        // Any closing tag returns null, and its name is not checked, so the caller's element ends
        // at whichever closing tag comes next.
        if ('/' == c) {
            while (next(in) != '>') {
            }
            return null;
        }
        // The tag is collected up to its '>', skipping any '>' inside quoted values.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int quote = 0;
        // c already holds the first character after '<', so it is written too; for <a x='>'> the
        // tag text is a x='>'.
        for (; 0 != quote || '>' != c; c = next(in)) {
            if (0 == quote && ('\'' == c || '"' == c)) {
                quote = c;
            } else if (quote == c) {
                quote = 0;
            }
            buf.write(c);
        }
        String tag = decode(buf).trim();
        boolean empty = tag.endsWith("/");
        if (empty) {
            tag = tag.substring(0, tag.length() - 1);
        }

        XmlNode node = new XmlNode();
        int i = 0;
        // The name runs to the first character whose code is at most a space.
        while (i < tag.length() && ' ' < tag.charAt(i)) {
            i++;
        }
        node.name = tag.substring(0, i);
        int eq;
        // Each pass takes the text from i to '=' as the key and expects the quote directly after
        // '='; the value ends at the next same quote. For a x='1' y="2" this gives x=1 and y=2.
        while ((eq = tag.indexOf('=', i)) > 0) {
            char q = tag.charAt(eq + 1);
            int end = tag.indexOf(q, eq + 2);
            node.attributes.put(tag.substring(i, eq).trim(), unescape(tag.substring(eq + 2, end)));
            i = end + 1;
        }
        // The stream opening stays unclosed all session, so reading its content would swallow
        // every later stanza.
        if (empty || "stream:stream".equals(node.name)) {
            return node;
        }

        StringBuffer text = new StringBuffer();
        buf.reset();
        while (true) {
            if ('<' != (c = next(in))) {
                buf.write(c);
                continue;
            }
            text.append(decode(buf));
            buf.reset();
            // A null child is this element's own closing tag: <a>hi<b/>!</a> gives text hi! and
            // one child b.
            XmlNode child = element(in, next(in));
            if (null == child) {
                node.text = unescape(text.toString());
                return node;
            }
            node.children.addElement(child);
        }
    }

    private static String decode(ByteArrayOutputStream buf) {
        byte[] data = buf.toByteArray();
        return StringUtil.fromBytes(data, 0, data.length);
    }

    private static String unescape(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.substring(0, amp));
        while (amp < s.length()) {
            char ch = s.charAt(amp);
            int semi = s.indexOf(';', amp);
            // A character other than '&', or an '&' with no ';' after it, is copied as is.
            if ('&' != ch || semi < 0) {
                sb.append(ch);
                amp++;
                continue;
            }
            String entity = s.substring(amp + 1, semi);
            if ("lt".equals(entity)) {
                sb.append('<');
            } else if ("gt".equals(entity)) {
                sb.append('>');
            } else if ("amp".equals(entity)) {
                sb.append('&');
            } else if ("quot".equals(entity)) {
                sb.append('"');
            } else if ("apos".equals(entity)) {
                sb.append('\'');
            } else if (entity.startsWith("#x")) {
                sb.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                sb.append((char) Integer.parseInt(entity.substring(1)));
            }
            amp = semi + 1;
        }
        return sb.toString();
    }
}
