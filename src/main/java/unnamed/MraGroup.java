package unnamed;

/** A contact group of a Mail.ru Agent account. */
public final class MraGroup extends ContactGroup {
    /**
     * Adds nothing to ContactGroup; MraAccount.createGroup sets the id.
     */
    public MraGroup(MraAccount owner, String name) {
        super(owner, name);
    }
}
