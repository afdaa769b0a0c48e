package unnamed;

/**
 * One edit of the server-side contact list (SNAC 0x13: 8 add, 9 change, 10 delete) of one item:
 * its name, group id, item id, type (0 contact, 1 group, 2 visible list, 3 invisible list,
 * 4 privacy mode, 14 ignore list) and TLVs. The server answers with one result code; 0 is done,
 * 0x0E means the contact asks for authorization, so it is added again as awaiting it.
 */
public final class ContactCommand extends PendingRequest {
    private final int action;
    private final int type;
    private final String name;
    private final int group;
    private final int id;
    private final byte[] tlvs;
    private final IcqContact contact;
    private int itemId;

    /** Puts the contact on list 2, 3 or 14, or takes it off when it is there. */
    public ContactCommand(int type, IcqContact contact) {
        // Item id 0 means the contact is not on that list. Then it is added (8) with a new item
        // id; otherwise it is deleted (10) by its id.
        this(listId(type, contact) == 0 ? 8 : 10, type, contact.getUserId(), 0, listId(type, contact), new byte[0], contact);
    }

    public ContactCommand(int action, int type, String name, int group, int id, byte[] tlvs, IcqContact contact) {
        this.action = action;
        this.type = type;
        this.name = name;
        this.group = group;
        this.id = id;
        this.tlvs = tlvs;
        this.contact = contact;
    }

    private static int listId(int type, IcqContact contact) {
        // Any type other than 2 and 3 reads the ignore-list id.
        return type == 2 ? contact.visibleItemId : type == 3 ? contact.invisibleItemId : contact.ignoreItemId;
    }

    protected final SequencedMessage build() {
        SequencedMessage message = new SequencedMessage(0x13, action);
        message.putText(name);
        // A zero id gets a fresh item id from the account, except for a group (type 1), which
        // keeps 0.
        itemId = id != 0 || type == 1 ? id : account.nextItemId();
        message.putShort(group).putShort(itemId);
        message.putShort(type).putShort(tlvs.length).putBytes(tlvs);
        return message;
    }

    protected final boolean accept(DataMessage reply) {
        // Only a reply to this request with subtype 0x0E is taken; any other message is left for
        // other requests.
        if (!answers(reply) || !reply.is(0x13, 0x0E)) return false;
        complete = true;
        int code = reply.readShort();
        // Only an added contact (action 8, type 0) is retried on 0x0E, with buddy TLVs built with
        // true.
        if (code == 0x0E && action == 8 && type == 0) {
            account.submit(new ContactCommand(8, 0, name, group, id, IcqAccount.buddyTlvs(contact.getNickname(), true), contact));
            // The contact is marked as not authorized while it awaits authorization.
            account.setContactAuthorized(name, false);
        }
        // A non-zero code, 0x0E included, or a request without a contact changes nothing locally.
        if (code != 0 || contact == null) return true;
        // A deletion stores 0, the mark for "not on the list".
        if (action == 10) itemId = 0;
        switch (type) {
            case 0:
                // The contact keeps its item id as a short.
                contact.itemId = (short) itemId;
                break;
            case 2:
                contact.setVisibleItemId(itemId);
                break;
            case 3:
                contact.setInvisibleItemId(itemId);
                break;
            case 14:
                contact.setIgnoreItemId(itemId);
                break;
        }
        AppController.refreshView();
        return true;
    }
}
