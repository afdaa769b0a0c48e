package unnamed;

/**
 * The status of one contact (its status icon and texts), one screen shared by all contacts
 * (Contact.statusScreen). getMenu decides which of commands 1 to 6 appear.
 */
public final class ContactStatusScreen extends InfoScreen implements ListListener {
    private Contact contact;

    public ContactStatusScreen() {
        super(null);
    }

    public final void onOptionSelected(MenuView menu, OptionList list, int cmd) {
        switch (cmd) {
            case 1:
            case 2:
                // Commands 1 and 2 differ only in the flag passed, which is true for 2.
                this.copyToPrefix(2 == cmd);
                this.dismiss();
                return;
            case 3:
                // Command 3 leaves the screen and clears its lines.
                this.dismissResult();
                this.reset();
                return;
            case 4: {
                ScreenHolder screen;
                // When showList gives null, command 4 does nothing and the screen stays.
                if ((screen = new InfoScreen("").showList(getEntryText(0, false))) != null) {
                    screen.goBack();
                    return;
                }
                break;
            }
            case 5: {
                IcqContact icqContact;
                // The cast relies on getMenu offering command 5 only for an online IcqContact.
                if ((icqContact = (IcqContact) this.contact).isOnline()) {
                    requestXStatus(icqContact);
                    // The title is emptied once the request has gone out.
                    icqContact.setTitle("");
                }
                this.dismiss();
                return;
            }
            case 6:
                // getMenu offers command 6 only when the x-status is set and flag 1 is on.
                AutoMessages.requestXStatus((IcqContact) this.contact);
                this.dismiss();
        }
    }

    /**
     * Asks the contact for its x-status text (also sent without asking when setting 162 is on and
     * the text is missing).
     */
    static void requestXStatus(IcqContact contact) {
        int messageType;
        // Presence codes 2, 9, 10 and 11 map to types 1000, 1002, 1001 and 1003. Any
        // other code falls back to 1000.
        switch (contact.status.getCode()) {
            case 2:
                messageType = 1000;
                break;
            case 9:
                messageType = 1002;
                break;
            case 10:
                messageType = 1001;
                break;
            case 11:
                messageType = 1003;
                break;
            default:
                messageType = 1000;
                break;
        }
        // ContactMessage turns types 1000..1003 into message types 0xE8..0xEB.
        ContactMessage request = new ContactMessage(contact.getAccount(), contact, messageType);
        ((IcqAccount) contact.getAccount()).submit(new AutoMessageRequest(request));
    }

    public final void showStatusIcon(Account account, Presence presence) {
        this.addLine(account.icons.iconFor(presence), StatusIcons.statusNameFor(presence));
    }

    /**
     * Commands 1, 2 and 3 always appear, with 3 last; commands 5 and 6 need an online IcqContact.
     */
    protected final OptionList getMenu() {
        OptionList menu;
        (menu = new OptionList()).addLocalized("J1", null, 1);
        menu.addLocalized("K1", null, 2);
        // Command 4 appears only with more than one item and a first entry with links.
        if (1 < this.getItemCount() && ByteCodec.hasLinks(this.getEntryText(0, false))) {
            menu.addLocalized("F2", null, 4);
        }
        if (this.contact instanceof IcqContact && this.contact.isOnline()) {
            IcqContact icqContact = (IcqContact) this.contact;
            menu.addLocalized("q4", null, 5);
            // Command 6 also needs an x-status other than EMPTY and flag 1 set.
            if (XStatus.EMPTY != icqContact.xStatus && icqContact.capabilities.hasFlag(1)) {
                menu.addLocalized("m0", null, 6);
            }
        }

        menu.addLocalized("o1", null, 3);
        menu.owner = this;
        return menu;
    }

    /**
     * Must run before the menu is built, because getMenu and onOptionSelected read this contact.
     */
    public final void setContact(Contact contact) {
        this.contact = contact;
        this.bindKeys(3, 1);
        this.setSubtitle(null);
        // The previous contact's lines are cleared before the new title and entry are added.
        this.reset();
        this.setTitle(contact.getNickname());
        this.addEntry(contact.getAccount().getUserIdLabel(), null, contact.getUserId());
    }

    /**
     * Repaints, then shows the screen again.
     */
    public final void refreshMenu() {
        this.requestRepaint();
        super.goBack();
    }
}
