package unnamed;

public final class SimpleGroup extends ContactGroup {
    public SimpleGroup(IcqAccount account, String name) {
        super(account, name);
        // Groups of an ICQ account start with all four low visibility bits set, 15 being
        // binary 1111.
        super.visibilityFlags = 15;
    }

    public SimpleGroup(XmppAccount account, String name, int id) {
        super(account, name);
        // Only XMPP groups get their id here.
        super.setGroupId(id);
    }
}
