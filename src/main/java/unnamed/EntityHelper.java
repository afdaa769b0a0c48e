package unnamed;

/**
 * Icons that describe an account in its menu.
 */
final class EntityHelper {
    /**
     * The account's x-status icon, null without one.
     */
    static IconRef describe(Account account) {
        return account.getProfileData().getIcon();
    }
}
