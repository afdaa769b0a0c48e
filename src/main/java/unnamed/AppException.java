package unnamed;

/**
 * An error of the program, thrown where it happens and shown to the user by report(). Kind 0 (what
 * the connection paths pass) makes it fatal: the account drops its session on it.
 */
public final class AppException extends RuntimeException {
    public final int code;
    /**
     * This is not final, so a caller can change the fatality after construction.
     */
    public boolean fatal;
    /** The account login the error belongs to, filled in by Account.handleError. */
    public String login;

    public AppException(int code, int detail, byte kind) {
        // The message is "code.detail", e.g. code 12 and detail 3 give "12.3".
        super(new StringBuffer().append(code).append('.').append(detail).toString());
        this.code = code;
        // Any kind other than 0 is non-fatal.
        this.fatal = 0 == kind;
    }

    /** A local error (settings, camera) that leaves the connections alone. */
    public AppException(int code, int detail) {
        this(code, detail, (byte) 1);
    }

    /** Shows the error in a message box headed by the text of its code: "#code.detail login". */
    public static void report(AppException error) {
        StringBuffer text = new StringBuffer().append('#').append(error.getMessage());
        if (!StringUtil.isEmpty(error.login)) {
            text.append(' ').append(error.login);
        }
        // The code's text heads the box, and the body reads e.g. "#12.3 login".
        StackedMessageBox.show(null, String.valueOf(error.code), text.toString());
    }
}
