package unnamed;

/**
 * Static string helpers: null-safe tests, the UTF-8 text codec, sizes and the Cyrillic/Latin
 * transliteration tables behind setting 95 and the TextBox commands.
 */
public final class StringUtil {
    /** Cyrillic letters in alphabet order (lower case), then their Latin spellings. */
    private static final String CYRILLIC = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
    /**
     * LATIN[k] spells CYRILLIC.charAt(k). Both have 33 entries and must stay aligned.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "\"", "y", "'", "e'", "yu", "ya"};

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return null == s || 0 == s.length();
    }

    public static boolean isBlank(String s) {
        return null == s || 0 == s.trim().length();
    }

    /** null becomes "", so the result can go to writeUTF. */
    public static String normalize(String s) {
        return null == s ? "" : s;
    }

    /** Lower case that also folds Cyrillic (CLDC's toLowerCase covers Latin-1 only). */
    public static String lowerCase(String s) {
        if (null == s) {
            return "";
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // The Cyrillic capitals U+0410 to U+042F are exactly 32 below their lower case
            // letters. U+0401 lies outside that range and is mapped on its own.
            if (c >= '\u0410' && c <= '\u042f') {
                chars[i] = (char) (c + 32);
            } else if (c == '\u0401') {
                chars[i] = '\u0451';
            } else {
                chars[i] = Character.toLowerCase(c);
            }
        }
        return new String(chars);
    }

    public static byte[] toBytes(String s) {
        s = normalize(s);
        try {
            // Falls back to the platform's default encoding if UTF-8 is refused.
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String fromBytes(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (Exception e) {
            return new String(data, offset, length);
        }
    }

    /** Traffic size for the title: "12 kb", or "1.5 mb" from one MiB up. */
    public static String formatSize(int bytes) {
        // Sizes are rounded down. 1536 gives "1 kb". 1572864 gives 1 and (0x80000 * 10) >> 20 = 5,
        // so "1.5 mb". The multiplication stays below 10485760 and cannot overflow.
        if (bytes < 0x100000) {
            return new StringBuffer().append(bytes >> 10).append(" kb").toString();
        }
        return new StringBuffer().append(bytes >> 20).append('.').append(((bytes & 0xFFFFF) * 10) >> 20).append(" mb").toString();
    }

    /** Drops carriage returns and turns the other control characters but the newline into spaces. */
    public static String sanitize(String s) {
        if (null == s) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('\r' == c) {
                continue;
            }
            // Tabs and other control characters become spaces. Newlines are kept.
            sb.append(c < ' ' && '\n' != c ? ' ' : c);
        }
        return sb.toString();
    }

    /** The TextBox offers a transliteration command only for the directions this class knows. */
    public static boolean isFeatureEnabled(String name) {
        return "transliterate".equals(name) || "detransliterate".equals(name);
    }

    /** Cyrillic to Latin letters, keeping the case of the first letter. */
    public static String transliterate(String s) {
        s = normalize(s);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // c is upper case exactly when lower-casing it changes it.
            String low = lowerCase(String.valueOf(c));
            int k = CYRILLIC.indexOf(low.charAt(0));
            if (-1 == k) {
                sb.append(c);
            } else if (low.charAt(0) == c) {
                sb.append(LATIN[k]);
            } else {
                // Only the first Latin letter is raised. U+0416 gives "Zh".
                sb.append(Character.toUpperCase(LATIN[k].charAt(0))).append(LATIN[k].substring(1));
            }
        }
        return sb.toString();
    }

    /** Latin back to Cyrillic, taking the longest spelling that matches at each place. */
    public static String detransliterate(String s) {
        s = normalize(s);
        // Matching runs on the lower-case copy. The case comes from the source character at i.
        String low = s.toLowerCase();
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length();) {
            int best = -1;
            for (int k = 0; k < LATIN.length; k++) {
                // The longest spelling wins, so "sch" beats "sh" and "s", and "e'" beats "e".
                if (low.startsWith(LATIN[k], i) && (-1 == best || LATIN[k].length() > LATIN[best].length())) {
                    best = k;
                }
            }
            if (-1 == best) {
                sb.append(s.charAt(i++));
                continue;
            }
            char c = CYRILLIC.charAt(best);
            if (Character.isUpperCase(s.charAt(i))) {
                // Upper case is the lower case letter minus 32, except U+0451, which maps to
                // U+0401.
                c = '\u0451' == c ? '\u0401' : (char) (c - 32);
            }
            sb.append(c);
            i += LATIN[best].length();
        }
        return sb.toString();
    }
}
