package unnamed;

public final class SimpleGroup extends ContactGroup {
    public SimpleGroup(IcqAccount parentList, String hint) {
        super(parentList, hint);
        // Records made from a parent list start with all four low visibility bits set, 15 being
        // binary 1111.
        super.visibilityFlags = 15;
    }

    public SimpleGroup(XmppAccount server, String userId, int protocol) {
        super(server, userId);
        super.setGroupIndex(protocol);
    }
}
