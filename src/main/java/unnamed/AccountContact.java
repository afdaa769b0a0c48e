package unnamed;

/**
 * A sender that speaks for the account itself (a server or service notice): it has no chat of its
 * own, its messages only raise a notification (AppController.addMessage) and nothing is sent
 * to it.
 */
public class AccountContact extends Contact {
    public AccountContact(Account account, String userId, String nickname) {
        this.account = account;
        this.userId = userId;
        setNickname(nickname);
    }

    /**
     * This resets the sender to the default presence. It has no other status.
     */
    public void setOffline() {
        status = Presence.DEFAULT;
    }

    /**
     * Nothing is ever sent to this sender, so every send reports failure.
     */
    protected boolean doSend(TextMessage message) {
        return false;
    }

    protected void buildMenu(OptionList menu) {
    }

    public boolean isVisibleInList() {
        return true;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Only slot 0 is filled. The account's own icon stands for this sender.
     */
    public final void fillIcons(IconRef[] icons) {
        icons[0] = account.getIcon();
    }
}
