package unnamed;

/**
 * Icons that describe an account in its menu.
 */
final class AccountIcons {
    /**
     * The account's x-status icon, null without one.
     */
    static IconRef xStatusIcon(Account account) {
        // getXStatus must not return null. Only the icon may be null.
        return account.getXStatus().getIcon();
    }
}
