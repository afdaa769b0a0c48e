/*
 * Deflate data is decoded from the state's input into its output, block by block. The 2-byte zlib
 * header is not parsed here; inflate starts at the bit position the state already holds, such as
 * the one InflateState.start leaves. inflate reads each block's header bits and copies stored
 * blocks directly. For Huffman blocks it builds canonical tables with build and reads symbols
 * through decode. Any exception during decoding just ends the call, leaving outPos at the last
 * byte written.
 */
package unnamed;

/**
 * Deflate (RFC 1951) decoder for an InflateState: stored, fixed and dynamic Huffman blocks. It stops
 * after the last block, at the end of the input or when the output is full.
 */
public final class Inflater {

    /**
     * Indexed by length symbol minus 257. For example, symbol 266 gives index 9: base 13 plus 1
     * extra bit, so 13 or 14.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Indexed by the distance symbol 0..29. For example, symbol 4 gives base 5 plus 1 extra bit,
     * so distance 5 or 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic header sends the 3-bit lengths of the 19-symbol code-length
     * alphabet.
     */
    private static final byte[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private Inflater() {
    }

    public static void inflate(InflateState c) {
        try {
            int last;
            do {
                last = c.bits(1);
                int type = c.bits(2);
                if (type == 0) {
                    c.alignToByte();
                    // bits loads whole bytes only as it needs them, so after the 3 header bits at
                    // most one partly read byte is dropped. inPos then sits on the 16-bit
                    // little-endian length; the next 2 bytes are skipped along with it by the +4.
                    int len = (c.input[c.inPos] & 0xFF) | (c.input[c.inPos + 1] & 0xFF) << 8;
                    c.inPos += 4;
                    while (0 < len--) {
                        c.put(c.input[c.inPos++]);
                    }
                } else if (type == 1 || type == 2) {
                    // Literal/length code lengths go at 0..287 and distance lengths at 288..317.
                    // 320 slots also hold the largest dynamic run: nlen up to 31+257 = 288 plus
                    // ndist up to 32.
                    short[] lengths = new short[320];
                    int nlen = 288;
                    int ndist = 30;
                    if (type == 1) {
                        for (int i = 0; i < 288; i++) {
                            // The fixed literal code: 0-143 use 8 bits, 144-255 use 9, 256-279 use
                            // 7 and 280-287 use 8.
                            lengths[i] = (short) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
                        }
                        for (int i = 0; i < 30; i++) {
                            lengths[288 + i] = 5;
                        }
                    } else {
                        nlen = c.bits(5) + 257;
                        ndist = c.bits(5) + 1;
                        int ncode = c.bits(4) + 4;
                        for (int i = 0; i < ncode; i++) {
                            // Slots not sent in this header keep 0 because the array is new.
                            lengths[CODE_ORDER[i]] = (short) c.bits(3);
                        }
                        short[][] code = build(lengths, 0, 19);
                        // The same array then receives the decoded lengths from index 0, so the
                        // code-length entries are cleared first.
                        for (int i = 0; i < 19; i++) {
                            lengths[i] = 0;
                        }
                        int i = 0;
                        while (i < nlen + ndist) {
                            int sym = decode(c, code);
                            if (sym < 16) {
                                lengths[i++] = (short) sym;
                            } else {
                                short repeat = 0;
                                int times;
                                if (sym == 16) {
                                    // 16 repeats the previous length 3-6 times, 17 writes zeros
                                    // 3-10 times and 18 writes zeros 11-138 times; repeat stays 0
                                    // for 17 and 18.
                                    repeat = lengths[i - 1];
                                    times = 3 + c.bits(2);
                                } else if (sym == 17) {
                                    times = 3 + c.bits(3);
                                } else {
                                    times = 11 + c.bits(7);
                                }
                                while (0 < times--) {
                                    lengths[i++] = repeat;
                                }
                            }
                        }
                        // the distance lengths follow the literal lengths directly
                        System.arraycopy(lengths, nlen, lengths, 288, ndist);
                    }
                    // Both alphabets share the lengths array; the distance table reads from offset
                    // 288.
                    short[][] lit = build(lengths, 0, nlen);
                    short[][] dist = build(lengths, 288, ndist);
                    for (;;) {
                        int sym = decode(c, lit);
                        if (sym < 256) {
                            c.put(sym);
                        } else if (sym == 256) {
                            break;
                        } else {
                            sym -= 257;
                            int len = LENGTH_BASE[sym] + c.bits(LENGTH_EXTRA[sym]);
                            int d = decode(c, dist);
                            d = DIST_BASE[d] + c.bits(DIST_EXTRA[d]);
                            while (0 < len--) {
                                // Copying one byte at a time lets the source overlap what is being
                                // written. With d = 1 and len = 5, the last byte is repeated 5
                                // times.
                                c.put(c.output[c.outPos - d]);
                            }
                        }
                    }
                } else {
                    // Block type 3 is reserved and ends decoding.
                    return;
                }
            } while (last == 0);
        } catch (RuntimeException e) {
            // end of input, full output or a broken stream: what was inflated so far stays
        }
    }

    /** Canonical Huffman table: [0] = code count per length, [1] = symbols by code. */
    private static short[][] build(short[] lengths, int from, int n) {
        // count holds the number of codes per bit length, and offs turns it into start offsets.
        // symbol lists the symbols ordered by code length, then by symbol value, which is
        // canonical code order.
        short[] count = new short[16];
        short[] symbol = new short[n];
        short[] offs = new short[16];
        for (int i = 0; i < n; i++) {
            count[lengths[from + i]]++;
        }
        // Unused symbols have length 0; dropping their count keeps decode from treating them as
        // codes.
        count[0] = 0;
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = (short) (offs[len] + count[len]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[from + i] != 0) {
                symbol[offs[lengths[from + i]]++] = (short) i;
            }
        }
        return new short[][] {count, symbol};
    }

    /**
     * decode reads the code one bit at a time, most significant bit first. first is the first code
     * of the current length and index is the number of symbols with shorter codes. For lengths
     * A=1, B=2, C=2, the bits 1,0 fail at length 1 (1-1 < 0 is false), then at length 2 code 2
     * gives 2-2 < 2, so it returns symbols[1+0] = B.
     */
    private static int decode(InflateState c, short[][] table) {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= c.bits(1);
            int count = table[0][len];
            if (code - count < first) {
                return table[1][index + (code - first)];
            }
            index += count;
            first += count;
            first <<= 1;
            code <<= 1;
        }
        // No code of up to 15 bits matched; inflate catches this and stops.
        throw new IllegalArgumentException();
    }
}
