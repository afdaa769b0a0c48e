package unnamed;

import java.util.Vector;

/**
 * Privacy lists parser/serializer.
 */
public final class PrivacyList {

    Vector allowList = new Vector();
    Vector denyPresenceList = new Vector();
    Vector blockList = new Vector();

    /**
     * Parse lists.
     *
     * @param query <iq> stanza.
     */
    public final void parseItems(XmlNode query) {
        // Consumes the query's children until none remain, so the node is empty afterwards.
        while (0 < query.children.size()) {
            XmlNode item = query.nextChild();
            String jid;
            if ("jid".equals(item.attribute("type"))) {
                jid = item.attribute("value");
                boolean deny = "deny".equals(item.attribute("action"));

                // A deny item with no child elements blocks the jid completely. A presence-out
                // child puts it in the allow or presence-deny list. Other items are ignored.
                boolean none = deny && 0 == item.children.size();
                if (none) {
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
     * @param contacts - container of the contacts.
     */
    public final void applyLists(XmppAccount contacts) {
        // Each list sets its own flag on matching contacts: allow 16, presence deny 32, block 64.
        // Flags are only set, never cleared here.
        int i = 0;
        for (i = 0; i < allowList.size(); ++i) {
            String jid = (String) allowList.elementAt(i);
            Contact contact = contacts.findContact(jid);
            if (null != contact) {
                contact.setFlag((byte) 16, true);
            }
        }
        for (i = 0; i < denyPresenceList.size(); ++i) {
            String jid = (String) denyPresenceList.elementAt(i);
            Contact contact = contacts.findContact(jid);
            if (null != contact) {
                contact
                        .setFlag((byte) 32, true);
            }
        }
        for (i = 0; i < blockList.size(); ++i) {
            String jid = (String) blockList.elementAt(i);
            Contact contact = contacts.findContact(jid);
            if (null != contact) {
                contact.setFlag((byte) 64, true);
            }
        }
    }

    /**
     * Flips membership of the entry's jid and sets the flag to match the new state.
     */
    static void toggleInList(XmppContact userControl, Vector list, byte flag) {
        boolean value = list.contains(userControl.getUserId());
        if (value) {
            list.removeElement(userControl.getUserId());
        } else {
            list.addElement(userControl.getUserId());
        }
        userControl.setFlag(flag, !value);
    }

    /**
     * Clears the flag only when the jid was in the list.
     */
    static void removeFromList(XmppContact userControl, Vector list, byte flag) {
        boolean value = list.contains(userControl.getUserId());
        if (value) {
            list.removeElement(userControl.getUserId());
            userControl.setFlag(flag, !value);
        }
    }

    /**
     * Upload list to the server.
     *
     * @param eo account whose connection sends the list.
     */
    final void upload(XmppAccount eo) {
        XmppStream conn = eo.connection;

        byte type = eo.presence.getCode();

        int num = 0;
        PrivacyList blocks = this;
        // Numbering starts at 2, and the first item gets 3. Order 1 is kept for the leading deny
        // item used with type 13.
        int order = num + 1;
        order = order + 1;
        StringBuffer xml = new StringBuffer();
        // Type 13 puts a catch-all presence deny at order 1, ahead of every jid item. Type 12
        // appends it after the last item.
        if (13 == type) {
            xml.append(denyItemXml(1));
        }
        // Items are written as allow, then presence deny, then block, each with an increasing
        // order. Jids are escaped before insertion into the attribute.
        for (int k = 0; k < blocks.allowList.size(); ++k) {
            String jid = (String) blocks.allowList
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
        for (int k = 0; k < blocks.denyPresenceList.size(); ++k) {
            String jid = (String) blocks.denyPresenceList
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
        for (int k = 0; k < blocks.blockList.size(); ++k) {
            String jid = (String) blocks.blockList.elementAt(k);
            String value = ByteCodec.escape(jid);
            ++order;
            xml.append("<item type='jid' value='");
            xml.append(value);
            xml.append("' action='deny' order='");
            xml.append(order);
            xml.append("'/>");
        }
        if (12 == type) {
            ++order;
            xml.append(denyItemXml(order));
        }

        conn.sendPrivacyList(xml.toString());
    }
}
