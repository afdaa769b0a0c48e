package unnamed;

/**
 * A channel 4 frame. From the login server: the redirect (user id, "host:port" of the session
 * server, cookie) or a refusal (error code and its text); empty, the end of the session, which
 * the client also sends when it leaves.
 */
public final class ResultMessage extends Packet {
    public final String uin;
    public final String address;
    public final byte[] cookie;
    public final int error;
    public final String text;

    public ResultMessage() {
        // Error -1 marks "no error". The empty message has every field null.
        this(null, null, null, -1, null);
    }

    public ResultMessage(String uin, String address, byte[] cookie) {
        this(uin, address, cookie, -1, null);
    }

    public ResultMessage(int error, String text) {
        this(null, null, null, error, text);
    }

    private ResultMessage(String uin, String address, byte[] cookie, int error, String text) {
        // encode writes none of these fields, so every instance goes out as an empty channel 4
        // frame.
        super(4);
        this.uin = uin;
        this.address = address;
        this.cookie = cookie;
        this.error = error;
        this.text = text;
    }
}
