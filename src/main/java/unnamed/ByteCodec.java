package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static byte, number, time and list helpers shared by the whole program.
 */
public final class ByteCodec {
    private static final Random RANDOM = new Random();
    private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /** Key of the stored-secret obfuscation; XOR makes transform its own inverse. */
    private static final byte[] KEY = "q-accounts/1.3.85".getBytes();

    private ByteCodec() {
    }

    /** Position of the very object (not an equal one) in the vector, or -1. */
    public static int indexOf(Vector v, Object o) {
        // The scan runs from the end, so an object held twice gives its last position.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (v.elementAt(i) == o) {
                return i;
            }
        }
        return -1;
    }

    /** Sorts tree rows by sort weight, then by label ignoring case (stable insertion sort). */
    public static void sortNodes(Vector nodes) {
        for (int i = 1; i < nodes.size(); i++) {
            TreeNode node = (TreeNode) nodes.elementAt(i);
            int j = i;
            // The strict > keeps rows with equal keys in their order. Each row is moved at most
            // once per pass.
            while (j > 0 && compare((TreeNode) nodes.elementAt(j - 1), node) > 0) {
                j--;
            }
            if (j != i) {
                nodes.removeElementAt(i);
                nodes.insertElementAt(node, j);
            }
        }
    }

    private static int compare(TreeNode a, TreeNode b) {
        // A lower sort key sorts first; on a tie the lowercase labels decide.
        int d = a.getSortKey() - b.getSortKey();
        return 0 != d ? d : StringUtil.lowerCase(a.getLabel()).compareTo(StringUtil.lowerCase(b.getLabel()));
    }

    /** Self-inverse obfuscation of stored secrets (q-accounts records, settings slots 224+). */
    public static byte[] transform(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Mixing in i makes equal bytes differ by position; i is truncated to its low byte.
            // transform(transform(x)) equals x.
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ i);
        }
        return out;
    }

    /**
     * s must not be null. "a,,b" gives {"a", "", "b"} and "" gives {""}, so there is always at
     * least one part.
     */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i; -1 != (i = s.indexOf(separator, start)); start = i + 1) {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * from must not be empty: indexOf would return start each time and the loop would never
     * advance.
     */
    public static String replace(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int i; -1 != (i = s.indexOf(from, start)); start = i + from.length()) {
            sb.append(s.substring(start, i)).append(to);
        }
        return sb.append(s.substring(start)).toString();
    }

    /** XML text and attribute escaping (attributes may be single-quoted). */
    public static String escape(String s) {
        s = StringUtil.normalize(s);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // &apos; keeps single-quoted attributes intact.
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encodeBase64(byte[] data) {
        // The capacity is exact: 5 bytes give 8 chars.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xFF;
            sb.append(BASE64[n >> 18 & 63]).append(BASE64[n >> 12 & 63]);
            // A last group of 1 byte ends in "==", one of 2 bytes in "=".
            sb.append(i + 1 < data.length ? BASE64[n >> 6 & 63] : '=');
            sb.append(i + 2 < data.length ? BASE64[n & 63] : '=');
        }
        return sb.toString();
    }

    public static int randomInt() {
        // The mask clears the sign bit, giving 0 to 2^31-1.
        return RANDOM.nextInt() & 0x7FFFFFFF;
    }

    public static int getByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    public static long readInt(byte[] data, int offset) {
        // A long keeps values above 2^31 positive: FF FF FF FF gives 4294967295.
        return (long) readUnsignedShort(data, offset) << 16 | readUnsignedShort(data, offset + 2);
    }

    public static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** 2-byte length prefix, big-endian or little-endian. */
    public static void writeLength(byte[] data, int offset, int length, boolean bigEndian) {
        // Little-endian puts the low byte first: length 0x0102 is written 02 01.
        data[offset + (bigEndian ? 0 : 1)] = (byte) (length >> 8);
        data[offset + (bigEndian ? 1 : 0)] = (byte) length;
    }

    public static int readLength(byte[] data, int offset, boolean bigEndian) {
        return bigEndian ? readUnsignedShort(data, offset) : (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
    }

    /** The value of the (tag 2, length 2, value) field at offset, or null when it overruns. */
    public static byte[] getTlvValue(byte[] data, int offset) {
        if (offset + 4 > data.length) {
            return null;
        }
        int length = readUnsignedShort(data, offset + 2);
        // The length is unsigned, up to 65535.
        if (offset + 4 + length > data.length) {
            return null;
        }
        byte[] value = new byte[length];
        System.arraycopy(data, offset + 4, value, 0, length);
        return value;
    }

    public static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(StringUtil.normalize(s).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** A price field in thousandths: "1.5" gives 1500; anything unparsable gives 0. */
    public static int parseValue(String s) {
        // A comma is taken as the decimal point.
        s = StringUtil.normalize(s).trim().replace(',', '.');
        int dot = s.indexOf('.');
        String frac = -1 == dot ? "" : s.substring(dot + 1);
        // The fraction is padded or cut to 3 digits: "1.5" gives 1500, "1.2345" gives 1234.
        frac = (frac + "000").substring(0, 3);
        int whole = parseInt(-1 == dot ? s : s.substring(0, dot), 0);
        return whole * 1000 + parseInt(frac, 0);
    }

    public static String formatValue(int value) {
        // Adding 1000 zero-pads the fraction: 1005 gives "1.005".
        String frac = String.valueOf(1000 + value % 1000).substring(1);
        return new StringBuffer().append(value / 1000).append('.').append(frac).toString();
    }

    public static String padTwoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Now in ms. The local clock is UTC shifted by the time zone of setting 87 and the correction
     * of setting 90 (hours); utc skips the shift.
     */
    public static long currentTime(boolean utc) {
        long now = System.currentTimeMillis();
        // The hours are multiplied as long: zone 3 and correction -1 add 7,200,000 ms.
        return utc ? now : now + (AccountSettings.getInt(87) + AccountSettings.getInt(90)) * 3600000L;
    }

    /** {second, minute, hour, day, month (1-12), year} of a time from currentTime(false). */
    public static int[] toTimeFields(long time) {
        // GMT is used because currentTime already applied the shift; a local zone would shift
        // again.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        // Calendar.MONTH counts from 0, hence the +1.
        return new int[] {c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)};
    }

    /** "HH:MM", or "DD.MM.YYYY HH:MM" with the date. */
    public static String formatTime(long time, boolean withDate) {
        int[] f = toTimeFields(time);
        StringBuffer sb = new StringBuffer();
        if (withDate) {
            sb.append(formatDate(f)).append(' ');
        }
        return sb.append(padTwoDigits(f[2])).append(':').append(padTwoDigits(f[1])).toString();
    }

    private static String formatDate(int[] f) {
        return new StringBuffer().append(padTwoDigits(f[3])).append('.').append(padTwoDigits(f[4])).append('.').append(f[5]).toString();
    }

    /** "3d 04:05" style elapsed time; days only when there are any. */
    public static String formatDuration(long ms) {
        // A negative span counts as 0. 1440 minutes make a day: 4565 minutes give "3d 04:05".
        long minutes = Math.max(ms, 0) / 60000L;
        StringBuffer sb = new StringBuffer();
        if (minutes >= 1440) {
            sb.append(minutes / 1440).append("d ");
        }
        return sb.append(padTwoDigits((int) (minutes / 60 % 24))).append(':').append(padTwoDigits((int) (minutes % 60))).toString();
    }

    /** The lock screen's clock line. */
    public static String getClockText(boolean withDate) {
        return formatTime(currentTime(false), withDate);
    }

    /** The lock screen's date line. */
    public static String getDateText() {
        return formatDate(toTimeFields(currentTime(false)));
    }

    /**
     * The links of a text (web addresses, e-mail and XMPP addresses), one per element, or null
     * when it has none.
     */
    public static Vector findLinks(String s) {
        Vector links = new Vector();
        s = StringUtil.normalize(s).replace('\n', ' ').replace('\t', ' ');
        String[] words = split(s, ' ');
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            while (w.length() > 0 && -1 != ".,;:!?)(<>\"'".indexOf(w.charAt(w.length() - 1))) {
                w = w.substring(0, w.length() - 1);
            }
            String low = w.toLowerCase();
            // An address needs '@' past the first char with a dot somewhere after it.
            if (-1 != low.indexOf("://") || low.startsWith("www.") || (0 < low.indexOf('@') && -1 != low.indexOf('.', low.indexOf('@')))) {
                links.addElement(w);
            }
        }
        // This returns null rather than an empty vector, which hasLinks relies on.
        return links.isEmpty() ? null : links;
    }

    public static boolean hasLinks(String s) {
        return null != findLinks(s);
    }

    /** An address for an xmpp: link: trimmed, any scheme dropped, the bare part lower-cased. */
    public static String normalizeAddress(String s) {
        s = StringUtil.normalize(s).trim();
        int colon = s.indexOf(':');
        // A scheme is dropped only when its colon comes before '@'. "xmpp:User@Host/Res" gives
        // "user@host/Res", and the resource keeps its case.
        if (-1 != colon && colon < s.indexOf('@')) {
            s = s.substring(colon + 1);
        }
        int slash = s.indexOf('/');
        return -1 == slash ? s.toLowerCase() : s.substring(0, slash).toLowerCase() + s.substring(slash);
    }

    /** The image shrunk to fit width x height, keeping its proportions. */
    public static Image scaleImage(Image src, int width, int height) {
        int w = src.getWidth();
        int h = src.getHeight();
        // The image is never enlarged; one that fits is returned as is.
        if (w <= width && h <= height) {
            return src;
        }
        int dw = width;
        // Width is fitted first, then height if needed: 200x100 into 100x100 gives 100x50.
        int dh = h * width / w;
        if (dh > height) {
            dh = height;
            dw = w * height / h;
        }
        // At least 1 px is kept so thin images never get a zero size.
        dw = Math.max(dw, 1);
        dh = Math.max(dh, 1);
        int[] row = new int[w];
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            // This is nearest-neighbour sampling: output row y takes source row y*h/dh.
            src.getRGB(row, 0, w, 0, y * h / dh, w, 1);
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = row[x * w / dw];
            }
        }
        // true keeps the alpha channel, so transparency survives.
        return Image.createRGBImage(out, dw, dh, true);
    }
}
