package unnamed;

/**
 * Sends an authorization notice of the user to a contact (SNAC 0x13): 5 asks for authorization
 * (0x18), 4 answers a request, granting or denying it (0x1A), 6 gives it in advance (0x14).
 */
public final class AuthorizationNotice extends PendingRequest {
    private final AccountNotice message;

    public AuthorizationNotice(AccountNotice message) {
        this.message = message;
    }

    protected final SequencedMessage build() {
        // The request is complete once built, so no reply is awaited.
        complete = true;
        // Type 4 maps to 0x1A and type 5 to 0x18. Type 6, like any other type, maps to 0x14.
        SequencedMessage packet = new SequencedMessage(0x13, message.type == 4 ? 0x1A : message.type == 5 ? 0x18 : 0x14);
        packet.putUin(message.getUserId());
        // Only the answer carries the grant byte (1 granted, 0 denied), placed before the text.
        if (message.type == 4) packet.putByte(message.granted ? 1 : 0);
        packet.putText(message.getText());
        // The request and the advance grant end with a zero short after the text.
        if (message.type != 4) packet.putShort(0);
        return packet;
    }
}
