package unnamed;

/**
 * A contact-info request of an account and its reply: dispatch hands it to the account
 * (onMessage), the protocol fills the texts in and calls show, which lists them in view and lets
 * the contact take its nickname from them.
 */
public final class ContactInfo {
    public final Account account;
    public String title;
    public String userId;
    public InfoScreen view;
    /** Nickname, last name and first name from the reply. */
    public String nickname;
    public String lastName;
    public String firstName;

    public ContactInfo(Account account) {
        this.account = account;
    }

    /** The full name: first and last name. */
    public final String fullName() {
        // trim drops the joining space when one of the two parts is empty.
        return new StringBuffer().append(StringUtil.normalize(firstName)).append(' ')
                .append(StringUtil.normalize(lastName)).toString().trim();
    }

    public final void dispatch() {
        account.onMessage(this);
    }

    public final void show() {
        if (null != view) {
            view.reset();
            view.addLine(null, StringUtil.normalize(title));
            view.addEntry(account.getUserIdLabel(), null, userId);
            view.addTextLine(null, nickname);
            String name = fullName();
            // An empty full name is passed as null rather than "".
            view.addTextLine(null, 0 == name.length() ? null : name);
            view.requestRepaint();
        }
        // The contact is updated even when no view shows the reply.
        Contact contact = account.findContact(userId);
        if (null != contact) {
            contact.onMessage(this);
        }
    }
}
