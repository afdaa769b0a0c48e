/*
 * Maps status codes, used as indexes into two parallel 14-entry tables, to a capability byte or a
 * flag mask, and back again from a flag word plus capability data; an index outside 0..13 throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class IcqStatusCodec {
  private static final byte[] capabilityBytes = new byte[]{0, 0, 0, 117, 118, 119, 121, 112, 120, 0, 0, 0, 0, 0};

  private static final int[] statusFlags = new int[]{-65536, 0, 1, 32, 20480, 24576, 12288, 16384, 8193, 4, 16, 2, 256, 512};

  public static byte mapByte(byte statusCode) {
    return capabilityBytes[statusCode];
  }

  /**
   * Tries in order: flags equal to -65536 (gives 0), a 16-byte block matching the status prefix
   * whose last byte equals a nonzero table byte, an exact flag match, then the first nonzero mask
   * wholly set in the reduced flags; otherwise 1.
   */
  public static byte findCode(int flags, byte[] data) {
    if (-65536 == flags) return 0;

    int dataOffset = 0;
    for (int length = data.length; dataOffset < length; dataOffset += 16) {
      if (IcqCapability.statusPrefix.matchesAt(data, dataOffset, 15)) {
        byte lastByte = data[dataOffset + 15];

        for (byte i = 0; i < capabilityBytes.length; i++) {
          if (0 != capabilityBytes[i] && lastByte == capabilityBytes[i]) return i;
        }
      }
    }

    for (byte i = 0; i < statusFlags.length; i++) {
      if (statusFlags[i] == flags) return i;
    }

    // Clears 0x100 and 0x200 and keeps the low 16 bits, so flags 0x10220 reduce to 0x20 and return
    // 3.
    flags &= (0xFFFFFFFF ^ (0x100 | 0x200));
    flags = (flags & 0xFFFF);

    for (byte j = 0; j < statusFlags.length; j++) {
      int currentMask;
      if ((currentMask = statusFlags[j]) != 0 && (currentMask & flags) == currentMask) return j;
    }

    return 1;
  }

  public static int flagAt(int statusCode) {
    return statusFlags[statusCode];
  }
}
