/*
 * Holds one status code and an optional status text. isOnline counts codes 0, 2 and 9 to 12 as
 * online, so DEFAULT, with code 0, counts as online.
 */
package unnamed;

public final class Presence {
    public static final Presence DEFAULT = new Presence();
    private byte code = 0;
    private String text;

    public final void setCode(byte code) {
        this.code = code;
    }

    public final byte getCode() {
        return this.code;
    }

    public final boolean isOnline() {
        switch (code) {
            case 0:
            case 2:
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
