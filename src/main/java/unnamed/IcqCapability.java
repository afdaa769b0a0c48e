package unnamed;

/**
 * The 16-byte capability blocks that ICQ clients announce, or their leading bytes: a client's
 * capability list is a run of such blocks.
 */
public final class IcqCapability {
    /** Extended statuses: 15 bytes, then the status byte of IcqStatusCodec. */
    public static final IcqCapability statusPrefix = new IcqCapability(new byte[] {
            0x3B, 0x60, (byte) 0xB3, (byte) 0xEF, (byte) 0xD8, 0x2A, 0x6C, 0x45,
            (byte) 0xA4, (byte) 0xE0, (byte) 0x9C, 0x5A, 0x5E, 0x67, (byte) 0xE8});
    /** The birthday mark. */
    public static final IcqCapability birthday = new IcqCapability(new byte[] {
            0x3B, 0x60, (byte) 0xB3, (byte) 0xEF, (byte) 0xD8, 0x2A, 0x6C, 0x45,
            (byte) 0xA4, (byte) 0xE0, (byte) 0x9C, 0x5A, 0x5E, 0x67, (byte) 0xE9, 0x01});
    /** The x-status: 15 bytes, then the x-status type. */
    public static final IcqCapability xStatusPrefix = new IcqCapability(new byte[] {
            0x3B, 0x60, (byte) 0xB3, (byte) 0xEF, (byte) 0xD8, 0x2A, 0x6C, 0x45,
            (byte) 0xA4, (byte) 0xE0, (byte) 0x9C, 0x5A, 0x5E, 0x67, (byte) 0xEA});
    /** Typing notifications. */
    public static final IcqCapability typing = new IcqCapability(new byte[] {
            0x56, 0x3F, (byte) 0xC8, 0x09, 0x0B, 0x6F, 0x41, (byte) 0xBD,
            (byte) 0x9F, 0x79, 0x42, 0x26, 0x09, (byte) 0xDF, (byte) 0xA2, (byte) 0xF3});
    /** Answers requests for the x-status text. */
    public static final IcqCapability xtraz = new IcqCapability(new byte[] {
            0x1A, 0x09, 0x3C, 0x6C, (byte) 0xD7, (byte) 0xFD, 0x4E, (byte) 0xC5,
            (byte) 0x9D, 0x51, (byte) 0xA6, 0x47, 0x4E, 0x34, (byte) 0xF5, (byte) 0xA0});
    /** The client's platform: these 4 bytes, then up to 12 bytes of its name. */
    public static final IcqCapability platformPrefix = new IcqCapability(new byte[] {0x4D, 0x49, 0x44, 0x50});

    private final byte[] pattern;

    private IcqCapability(byte[] pattern) {
        this.pattern = pattern;
    }

    /**
     * Returns the stored array itself, not a copy, so writing to it changes what every later match
     * compares against.
     */
    public final byte[] getBytes() {
        return pattern;
    }

    /** Whether the first length bytes of the pattern stand at offset. */
    public final boolean matchesAt(byte[] data, int offset, int length) {
        // Length must not exceed the pattern's length, since pattern[i] is read for every i below
        // it. Null data or too few bytes after offset gives false.
        if (data == null || offset + length > data.length) return false;
        for (int i = 0; i < length; i++) {
            if (data[offset + i] != pattern[i]) return false;
        }
        return true;
    }

    /** The offset of the first block that starts with the pattern, or -1. */
    public final int find(byte[] data) {
        // Only whole 16-byte blocks starting at multiples of 16 are checked: with 40 bytes,
        // offsets 0 and 16 are tried and the last 8 bytes are not. Null data gives -1.
        for (int offset = 0; data != null && offset + 16 <= data.length; offset += 16) {
            if (matchesAt(data, offset, pattern.length)) return offset;
        }
        return -1;
    }

    public final boolean foundIn(byte[] data) {
        return find(data) >= 0;
    }
}
