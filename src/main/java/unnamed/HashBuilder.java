/*
 * Bytes are copied one at a time into a 64-byte block, and each full block is mixed into the four
 * state words by transform(). count holds every byte fed so far, padding included. finish() pads
 * the input, appends its bit length and writes the state as hex. It does not reset the object, so
 * call reset() before hashing new input.
 */
package unnamed;

/**
 * MD5 (RFC 1321) fed piece by piece: reset, update..., finish, then digest() as lower-case hex.
 */
public final class HashBuilder {
    /**
     * Rotation amounts, four for each round of 16 steps, picked by round * 4 + (step & 3).
     */
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] T = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // The product reaches 2^32, past the int range, so the cast goes through long to keep
            // the low 32 bits.
            T[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private final int[] state = new int[4];
    private final byte[] block = new byte[64];
    /**
     * Its low six bits are the next free position in block.
     */
    private long count;
    private String hex;

    public HashBuilder() {
        reset();
    }

    public final void reset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count = 0;
        hex = null;
    }

    public final void update(String s) {
        byte[] data = StringUtil.toBytes(s);
        update(data, data.length);
    }

    public final void update(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            put(data[i]);
        }
    }

    private void put(byte b) {
        block[(int) (count & 63)] = b;
        // The 64th byte fills the block, for example when count goes from 63 to 64, and triggers
        // transform.
        if (0 == (++count & 63)) {
            transform();
        }
    }

    public final void finish() {
        // The length is taken before padding, so 3 input bytes give 24.
        long bits = count << 3;
        put((byte) 0x80);
        // If the 0x80 byte lands past position 56, the zeros run on through a transform into the
        // next block.
        while (56 != (count & 63)) {
            put((byte) 0);
        }
        for (int i = 0; i < 8; i++) {
            put((byte) (bits >>> (8 * i)));
        }
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < 16; i++) {
            // Each state word is written low byte first: byte i comes from word i / 4, shifted by
            // 8 * (i & 3).
            int b = state[i >> 2] >>> (8 * (i & 3)) & 0xFF;
            sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
        }
        hex = sb.toString();
    }

    /**
     * This is null from reset() until finish().
     */
    public final String digest() {
        return hex;
    }

    private void transform() {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // The message words are read little-endian.
            x[i] = block[4 * i] & 0xFF | (block[4 * i + 1] & 0xFF) << 8 | (block[4 * i + 2] & 0xFF) << 16 | (block[4 * i + 3] & 0xFF) << 24;
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            switch (i >> 4) {
                case 0: f = b & c | ~b & d; g = i; break;
                case 1: f = d & b | ~d & c; g = (5 * i + 1) & 15; break;
                case 2: f = b ^ c ^ d; g = (3 * i + 5) & 15; break;
                default: f = c ^ (b | ~d); g = 7 * i & 15;
            }
            int tmp = d;
            d = c;
            c = b;
            int sum = a + f + T[i] + x[g];
            int s = S[(i >> 4) * 4 + (i & 3)];
            b = b + (sum << s | sum >>> (32 - s));
            a = tmp;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
