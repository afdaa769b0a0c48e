package unnamed;

/**
 * A program version as its dotted parts; current is this build.
 */
final class Versions {
    static final Versions current = new Versions("1.3.85");

    private final int[] parts;

    Versions(String version) {
        parts = VersionParser.parse(version);
    }

    /**
     * The first count parts joined by dots, all of them for 0.
     */
    final String describe(int count) {
        // 0, or more than there are, gives all parts. For "1.3.85", 2 gives "1.3". A negative
        // count gives "".
        if (0 == count || count > parts.length) {
            count = parts.length;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            sb.append(0 == i ? "" : ".").append(parts[i]);
        }
        return sb.toString();
    }

    final String describe() {
        return describe(0);
    }
}
