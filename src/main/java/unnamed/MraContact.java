package unnamed;

/** A contact of a Mail.ru Agent account (MraAccount): its user id is the e-mail. */
public final class MraContact extends Contact {
    public MraContact(MraAccount owner, String userId, String nickname) {
        account = owner;
        this.userId = userId;
        setNickname(nickname);
    }

    public final void setOffline() {
        status = Presence.DEFAULT;
    }

    protected final boolean doSend(TextMessage msg) {
        // False when the account has no session.
        return ((MraAccount) account).send(MraAccount.MESSAGE, userId, msg.getText());
    }

    /** The server hides the statuses 12 and 13 from everybody. */
    public final boolean isVisibleInList() {
        // The account's own presence decides this, not the contact's.
        byte code = account.presence.getCode();
        return 12 != code && 13 != code;
    }

    public final void fillIcons(IconRef[] icons) {
        // The pending icon only replaces the status icon while the contact is offline.
        icons[0] = isPendingAuth() && !isOnline() ? account.icons.getPendingAuthIcon()
                : account.icons.iconFor(status);
        icons[2] = isSubscribed() ? null : Contact.authIcon.get(0);
        // Slots from 4 on come from fillMenuIcons.
        fillMenuIcons(icons, 4);
    }

    public final void fillStatusIcon(IconRef[] icons) {
        icons[0] = getIcon();
    }

    public final OptionList getAction() {
        actionMenu.clear();
        addMenuItems(actionMenu);
        actionMenu.addLocalized("V2", null, 1012);
        actionMenu.addLocalized("l3", null, 1038);
        // 1038 opens a submenu and so gets an arrow in MenuView.
        actionMenu.markSubmenu(1038);
        if (isOnline()) {
            actionMenu.addLocalized("K5", null, 1016);
        }
        actionMenu.owner = this;
        return actionMenu;
    }

    protected final void buildMenu(OptionList menu) {
        if (account.isConnected()) {
            if (isPendingAuth()) {
                menu.addText("41", 1018);
            } else if (1 < account.contacts.size()) {
                menu.addText("A3", 1015);
            }
            if (!isSubscribed()) {
                menu.addText("p4", 1004);
            }
            menu.addLocalized("H2", null, 1019);
        }
        menu.addText("l4", 1009);
        menu.addBack();
        menu.addText("i4", 1007);
    }

    /**
     * 1004 asks the contact for authorization again, 1019 and the chat menu's grant (1021)
     * authorize it; the protocol has no refusal, so a deny (1022) leaves the request unanswered.
     */
    public final void handleCommand(int action) {
        // The base handling runs first, then the protocol packet.
        super.handleCommand(action);
        if (1004 == action) {
            ((MraAccount) account).send(MraAccount.AUTH_REQUEST, userId, "");
        } else if (1019 == action || 1021 == action) {
            ((MraAccount) account).send(MraAccount.AUTH_GRANT, userId, null);
        }
    }

    /** The status window: presence and status text. */
    public final void onHide() {
        AppController.getInstance().setCurrentItem(this);
        Contact.statusScreen.setContact(this);
        Contact.statusScreen.showStatusIcon(account, status);
        Contact.statusScreen.addTextLine(null, status.getText());
        Contact.statusScreen.refreshMenu();
    }

    /** The contact's details: its title and e-mail. */
    public final void onShow() {
        ContactInfo event = new ContactInfo(account);
        event.title = getNickname();
        event.userId = userId;
        event.view = new InfoScreen(getNickname());
        event.dispatch();
        // The details screen is shown after the event is dispatched.
        event.view.goBack();
    }
}
