package unnamed;

/**
 * Opens a contact's chat from a menu ("open chat", command 1025): when shown it brings up the
 * contact's chat session.
 */
public final class ContactScreen extends ScreenHolder {
    private final Contact contact;

    public ContactScreen(Contact contact) {
        this.contact = contact;
    }

    /**
     * Dismissing opens the session too, so the chat comes up either way.
     */
    public final void dismiss() {
        show();
    }

    public final void show() {
        contact.openSession();
    }
}
