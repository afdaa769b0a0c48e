package unnamed;

/**
 * An occupant of a group chat room (XmppContact.members).
 */
public final class Member {
    /** The nickname in the room. */
    public String name;
    /** The name shown for the nickname. */
    public String alias;
    /** The real jid, or null when the room hides it. */
    public String jid;
    /** 2 moderator, 1 participant, 0 visitor. */
    public byte role;
    /**
     * These start at the shared default objects rather than null, so readers need no null check.
     */
    public Presence presence = Presence.DEFAULT;
    public XStatus xStatus = XStatus.EMPTY;
    public final OnlineInfo onlineInfo = new OnlineInfo();
}
