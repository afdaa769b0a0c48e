package unnamed;

/**
 * Fetches a contact's user info; the contact takes its nickname from it while it has none but its
 * user id (ContactInfo.show, Contact.onMessage).
 */
public final class ContactDetails extends PendingRequest {
    private final String userId;

    public ContactDetails(String userId) {
        this.userId = userId;
    }

    protected final SequencedMessage build() {
        return UserInfoRequest.request(userId);
    }

    protected final boolean accept(DataMessage reply) {
        if (!answers(reply)) return false;
        complete = true;
        // Only subtype 6 carries the info; any other answer still completes the request.
        if (reply.subtype == 6) {
            ContactInfo info = new ContactInfo(account);
            info.userId = reply.readUin();
            UserInfoRequest.fill(info, reply);
            info.show();
        }
        return true;
    }
}
