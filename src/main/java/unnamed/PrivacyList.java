/*
 * Holds the jids from a server privacy list in three vectors: presence allowed, presence denied,
 * and fully blocked. parseItems fills the vectors from a list element, and applyLists sets contact
 * flags 16, 32 and 64 for them. toggleInList and removeFromList keep a vector in step with one
 * contact's flag. upload writes all entries back as ordered items, adding a catch-all presence
 * deny for account presence codes 13 and 12.
 */
package unnamed;

import java.util.Vector;

/**
 * Privacy lists parser/serializer.
 */
public final class PrivacyList {

    /**
     * Jids with an allow item over outgoing presence; their contacts get flag 16.
     */
    Vector allowList = new Vector();
    /**
     * Jids with a deny item over outgoing presence only; their contacts get flag 32.
     */
    Vector denyPresenceList = new Vector();
    /**
     * Jids with a deny item and no children, which block everything; their contacts get flag 64.
     */
    Vector blockList = new Vector();

    /**
     * Parse lists.
     *
     * @param list <list> element.
     */
    public final void parseItems(XmlNode list) {
        // Consumes the list's children until none remain, so the node is empty afterwards.
        while (0 < list.children.size()) {
            XmlNode item = list.nextChild();
            String jid;
            // Only jid-typed items count. A childless deny goes to blockList, and an item with
            // presence-out goes to the allow or deny list; all other items are dropped.
            if ("jid".equals(item.attribute("type"))) {
                jid = item.attribute("value");
                boolean deny = "deny".equals(item.attribute("action"));

                if (deny && 0 == item.children.size()) {
                    blockList.addElement(jid);
                } else if (item.hasChild("presence-out")) {
                	if(deny) {
                		denyPresenceList.addElement(jid);
                    } else {
                    	allowList.addElement(jid); 
                    }
                }
            }
        }
    }

    private static String denyItemXml(int order) {
        return "<item action='deny' order='" + order + "'><presence-out/></item>";
    }

    /**
     * Apply flags to the supplied contacts.
     *
     * @param account the account whose contacts get the flags.
     */
    public final void applyLists(XmppAccount account) {
        int i = 0;
        // Flags are only ever set to true here, and jids without a matching contact are skipped.
        for (i = 0; i < allowList.size(); ++i) {
            String jid = (String) allowList.elementAt(i);
            Contact contact = account.findContact(jid);
            if (null != contact) {
                contact.setFlag((byte) 16, true);
            }
        }
        for (i = 0; i < denyPresenceList.size(); ++i) {
            String jid = (String) denyPresenceList.elementAt(i);
            Contact contact = account.findContact(jid);
            if (null != contact) {
                contact
                        .setFlag((byte) 32, true);
            }
        }
        for (i = 0; i < blockList.size(); ++i) {
            String jid = (String) blockList.elementAt(i);
            Contact contact = account.findContact(jid);
            if (null != contact) {
                contact.setFlag((byte) 64, true);
            }
        }
    }

    static void toggleInList(XmppContact contact, Vector list, byte flag) {
        // Flips membership: a listed jid is removed and its flag cleared, and an unlisted one is
        // added and flagged.
        boolean listed = list.contains(contact.getUserId());
        if (listed) {
            list.removeElement(contact.getUserId());
        } else {
            list.addElement(contact.getUserId());
        }
        contact.setFlag(flag, !listed);
    }

    static void removeFromList(XmppContact contact, Vector list, byte flag) {
        boolean listed = list.contains(contact.getUserId());
        // Acts only when the jid is listed, so the flag is always cleared, never set.
        if (listed) {
            list.removeElement(contact.getUserId());
            contact.setFlag(flag, !listed);
        }
    }

    /**
     * Upload list to the server.
     *
     * @param account account whose connection sends the list.
     */
    final void upload(XmppAccount account) {
        XmppStream stream = account.connection;

        byte code = account.presence.getCode();

        int num = 0;
        PrivacyList lists = this;
        // Numbering starts at 2, and the first item gets 3. Order 1 is kept for the leading deny
        // item used with status 13.
        int order = num + 1;
        // For example, with allow [a], block [b] and code 12: order starts at 2, a gets 3, b gets
        // 4, and the trailing deny gets 5.
        order = order + 1;
        StringBuffer xml = new StringBuffer();
        // Status 13 puts a catch-all presence deny at order 1, ahead of every jid item. Status 12
        // appends it after the last item.
        if (13 == code) {
            xml.append(denyItemXml(1));
        }
        for (int k = 0; k < lists.allowList.size(); ++k) {
            String jid = (String) lists.allowList
                    .elementAt(k);
            String value = ByteCodec.escape(jid);
            ++order;
            xml.append("<item type='jid' value='");
            xml.append(value);
            xml.append("' action='allow' order='");
            xml.append(order);
            xml
                    .append("'><presence-out/></item>");
        }
        for (int k = 0; k < lists.denyPresenceList.size(); ++k) {
            String jid = (String) lists.denyPresenceList
                    .elementAt(k);
            String value = ByteCodec.escape(jid);
            ++order;
            xml.append("<item type='jid' value='");
            xml.append(value);
            xml.append("' action='deny' order='");
            xml.append(order);
            xml
                    .append("'><presence-out/></item>");
        }
        for (int k = 0; k < lists.blockList.size(); ++k) {
            String jid = (String) lists.blockList.elementAt(k);
            String value = ByteCodec.escape(jid);
            ++order;
            xml.append("<item type='jid' value='");
            xml.append(value);
            xml.append("' action='deny' order='");
            xml.append(order);
            xml.append("'/>");
        }
        // The catch-all deny takes the next order after the last jid item, so every jid rule is
        // checked before it.
        if (12 == code) {
            ++order;
            xml.append(denyItemXml(order));
        }

        stream.sendPrivacyList(xml.toString());
    }
}
