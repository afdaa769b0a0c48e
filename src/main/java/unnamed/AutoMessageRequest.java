/*
 * Sends its ContactMessage as the request and takes the first ICBM 0x0B reply whose 8-byte cookie
 * matches it, marking the request complete and storing the answer text on the contact.
 */
package unnamed;

/**
 * Sends a ContactMessage and takes the contact's answer: a status text goes to the contact's
 * status, an x-status answer ("title\ntext") to its x-status.
 */
public final class AutoMessageRequest extends PendingRequest {
    private final ContactMessage message;

    public AutoMessageRequest(ContactMessage message) {
        this.message = message;
    }

    protected final SequencedMessage build() {
        return message;
    }

    protected final boolean accept(DataMessage reply) {
        // Any other reply returns false and leaves the request open for the next one.
        if (!reply.is(4, 0x0B) || !matches(reply.readBytes(8))) return false;
        // Skips the channel word, the sender's uin and the reason word, laid out as
        // AutoMessages.answer writes them.
        reply.readShort();
        reply.readUin();
        reply.readShort();
        int kind = reply.readByte();
        reply.readBytes(5);
        String text = reply.readText();
        complete = true;
        if (kind == 0x1A) {
            // "Away\nback soon" gives cut 4: title "Away", "back soon" to setFullName; without a
            // newline the whole text is the title and "" goes to setFullName.
            int cut = text.indexOf('\n');
            message.contact.xStatus.setTitle(cut < 0 ? text : text.substring(0, cut));
            message.contact.setFullName(cut < 0 ? "" : text.substring(cut + 1), null);
        } else {
            message.contact.setTitle(text);
        }
        return true;
    }

    private boolean matches(byte[] cookie) {
        for (int i = 0; i < 8; i++) {
            if (cookie[i] != message.cookie[i]) return false;
        }
        return true;
    }
}
