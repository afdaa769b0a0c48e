package unnamed;

/**
 * State of one zlib stream being inflated by Inflater: input[inPos..inLimit) is read,
 * output[outPos..outLimit) is written.
 */
public final class InflateState {

    public byte[] input;
    public int inPos;
    public int inLimit;
    public byte[] output;
    public int outPos;
    public int outLimit;
    private int bitBuffer;
    private int bitCount;

    /** Starts a stream at inPos: drops any bits left and skips the 2-byte zlib header. */
    public final void start() {
        this.bitBuffer = 0;
        this.bitCount = 0;
        // The two header bytes are skipped without being read, so the first block starts at the
        // third byte.
        this.inPos += 2;
    }

    /** The next n bits, least significant first. Running out of input throws. */
    final int bits(int n) {
        int value = this.bitBuffer;
        while (this.bitCount < n) {
            if (this.inPos >= this.inLimit) {
                throw new ArrayIndexOutOfBoundsException();
            }
            value |= (this.input[this.inPos++] & 0xFF) << this.bitCount;
            this.bitCount += 8;
        }
        // Bits not yet returned stay in bitBuffer. Inflater asks for at most 13 bits at a time, so
        // at most 20 bits are ever held.
        this.bitBuffer = value >> n;
        this.bitCount -= n;
        // bits(0) returns 0 and reads no input, which the zero-extra-bit table entries rely on.
        return value & ((1 << n) - 1);
    }

    /** Drops the bits left in the current byte. */
    final void alignToByte() {
        // A byte is read only when bits are needed, so the dropped bits all belong to the last
        // byte read and inPos already points at the next byte.
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /** Writes one byte; a full output throws. */
    final void put(int b) {
        if (this.outPos >= this.outLimit) {
            throw new ArrayIndexOutOfBoundsException();
        }
        this.output[this.outPos++] = (byte) b;
    }
}
