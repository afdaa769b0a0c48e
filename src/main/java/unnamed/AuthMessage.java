package unnamed;

/**
 * A channel 1 frame: the version word 1, then TLVs. From the server it is the hello (with no TLVs,
 * or with a cookie alone); from the client the login (user id, roasted password, the platform,
 * the client id and the language) or, after the redirect, the cookie.
 */
public final class AuthMessage extends Packet {
    /**
     * This is the XOR table for the password. Byte i uses ROAST[i % 16].
     */
    private static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86, (byte) 0xDB,
            (byte) 0x92, 0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    public final byte[] cookie;

    public AuthMessage() {
        super(1);
        cookie = null;
        // The version word 1 precedes any TLV.
        putInt(1);
    }

    public AuthMessage(byte[] cookie) {
        super(1);
        this.cookie = cookie;
        putInt(1);
        // The cookie goes back in TLV 6, the same tag the hello carries it in.
        putTlv(6, cookie);
    }

    public AuthMessage(String uin, String password, String language) {
        super(1);
        cookie = null;
        byte[] roasted = StringUtil.toBytes(password);
        // The roast wraps around the table: for example, byte 17 is XORed with ROAST[1].
        for (int i = 0; i < roasted.length; i++) {
            roasted[i] ^= ROAST[i % ROAST.length];
        }
        putInt(1);
        putTlv(1, StringUtil.toBytes(uin));
        putTlv(2, roasted);
        putTlv(3, StringUtil.toBytes(System.getProperty("microedition.platform")));
        putTlv(22, new byte[] {1, 10});
        putTlv(15, StringUtil.toBytes(language));
    }
}
