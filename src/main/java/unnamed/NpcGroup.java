package unnamed;

/** A contact group of a Mail.ru Agent account. */
public final class NpcGroup extends ContactGroup {
    public NpcGroup(NpcEntity owner, String name) {
        super(owner, name);
    }
}
