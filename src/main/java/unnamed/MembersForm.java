/*
 * Shows a chat room's occupants as a grouped, scrollable list and turns the chosen occupant into
 * chat, info and moderation actions. reload rebuilds items from the room's member vector: a title
 * String is followed by the Member rows for roles 2, 1 and 0 in turn. getItemHeight and drawItem
 * tell titles from members by type. getSelectedName gives a nick only for Member rows. getMenu and
 * onOptionSelected use the same numeric ids. The user's own role is read once, in the constructor,
 * and decides whether moderation options appear.
 */
package unnamed;

import java.util.Vector;

/**
 * Occupants list
 */
public final class MembersForm extends BaseForm implements ListListener {

    /** The parent window. */
    private ChatRoom room;

    /** Contains all items: group titles and members. */
    private Vector items = new Vector();
    
    /** Current user's role within conference. */
    private int role;

    /**
     * Initializes new info window.
     *
     * @param parent parent window
     */
    public MembersForm(ChatRoom parent) {
        // The parent is cast to Contact for its display name, so the ChatRoom passed in must also
        // be a Contact (and an XmppContact, see roleOf).
        super(((Contact) parent).getNickname());
        room = parent;
        // roleOf reads the room's member vector, so room has to be assigned before this call and
        // before reload.
        role = roleOf(room.getRoomNick());
        reload();
    }

    /**
     * The count includes group title rows, not just occupants.
     */
    protected final int getItemCount() {
        return items.size();
    }

    /**
     * Returns name of the currently selected item.
     *
     * @return name of the selected item
     */
    private final String getSelectedName() {
        int index;

        // A selected index past the end of the list, for example after a rebuild that shrank it,
        // is treated as no selection.
        if ((index = getSelectedIndex()) >= 0 && items.size() > index) {
            Object o;
            Member m;

            // Title rows are Strings, so selecting one yields null, which the menu and key
            // handlers treat as no occupant.
            if ((o = items.elementAt(index)) instanceof Member) {
                m = (Member) o;
                return m.name;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    protected final void onSelect() {
        // Acts only while the room is available, the same condition under which getMenu adds
        // option id 0.
        if (room.isAvailable()) {
            getMenu().select(null, 0);
        }
    }

    protected final void onKey(int keyCode, int gameAction, int eventType) {
        if (DialogScreen.isKeyBound(keyCode)) {
            String name, jid;

            if ((name = getSelectedName()) != null) {
                // The occupant's address is the room's user id, then '/', then the nick,
                // normalized. Bound keys are handed to that contact, and if handleKey returns
                // false they fall through to the base form.
                jid = XmppStream.normalize(((Contact) room).getUserId() + '/' + name);
                if (DialogScreen.handleKey(((Contact) room).getAccount()
                        .findContact(jid), keyCode, eventType)) {
                    return;
                }
            }
        }

        super.onKey(keyCode, gameAction, eventType);
    }

    /**
     * Returns context menu commands.
     *
     * @return commands
     */
    protected final OptionList getMenu() {
        OptionList menu;
        String name;
        int targetRole;

        menu = new OptionList();
        // With no occupant selected, the menu holds only the close entry, -10002.
        if ((name = getSelectedName()) == null) {
            menu.addLocalized("o1", null, -10002);
            menu.owner = this;
            return menu;
        }

        if (room.isAvailable()) {
            menu.addLocalized("o4", null, 0);
        }
        menu.addLocalized("_6", null, 1);
        menu.addLocalized("V2", null, 2);
        menu.addLocalized("J5", null, 8);
        menu.addLocalized("J1", null, 3);
        // Moderation entries appear only when the user's own role is 2 and the target's role is
        // not 2. Example: a target with role 1 gets option 6 (visitor) and a target with role 0
        // gets option 7 (participant); either one also gets options 4 and 5.
        if (2 == role) {
            targetRole = roleOf(name);
            if (2 != targetRole) {
                if (1 == targetRole) {
                    menu.addLocalized("26", null, 6);
                } else {
                    menu.addLocalized("16", null, 7);
                }
                menu.addLocalized("36", null, 4);
                menu.addLocalized("46", null, 5);
            }
        }

        menu.addLocalized("o1", null, -10002);
        menu.owner = this;
        return menu;
    }

    /**
     * Reloads window items and marks selected one.
     */
    private void reload() {
        int selected;

        // markBusy and finishUpdate bracket the rebuild so the list is not shown half-filled.
        super.markBusy();
        // The index is captured before the list is cleared so setSelectedIndex can reapply it to
        // the rebuilt rows.
        selected = getSelectedIndex();
        items.removeAllElements();

        // Groups are appended in the order role 2, 1, 0, each headed by its title.
        addGroupRows("Moderators", (byte) 2);
        addGroupRows("Participants", (byte) 1);
        addGroupRows("Visitors", (byte) 0);

        setSelectedIndex(selected);
        super.finishUpdate();
    }

    /**
     * Returns role for the specified resource.
     *
     * @param nick nickname in the room
     * @return role, or 0 if there is no such member
     */
    private final int roleOf(String nick) {
        Member m;

        m = null;
        // An empty nick skips the search and returns 0, the same value as an unknown member and as
        // the Visitors role.
        if (!StringUtil.isEmpty(nick)) {
            Vector v;

            v = ((XmppContact) room).members;
            // If nicks are duplicated, the first matching member wins.
            for (int i = 0; i < v.size(); i++) {
                Member candidate = (Member) v.elementAt(i);
                if (nick.equals(candidate.name)) {
                    m = candidate;
                    break;
                }
            }
        }

        if (m == null) {
            return 0;
        } else {
            return m.role;
        }
    }

    /**
     * Adds items for specified group to display list.
     *
     * @param title group title
     * @param role group role
     */
    private void addGroupRows(String title, byte role) {
        Vector v;
        boolean exists;

        // The first pass only checks that the group has a member, so no title is added for an
        // empty group. The second pass adds the matches in member-vector order.
        exists = false;
        v = ((XmppContact) room).members;
        for (int i = 0; i < v.size(); i++) {
            if (((Member) v.elementAt(i)).role == role) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            return;
        }

        items.addElement(title);
        Member member;
        for (int i = 0; i < v.size(); i++) {
            member = (Member) v.elementAt(i);
            if (member.role == role) {
                items.addElement(member);
            }
        }
    }

    protected final int getItemHeight(int index) {
        Object item;

        item = items.elementAt(index);
        if (item instanceof Member) {
            Member member = (Member) item;
            // Height starts at font height plus 1 and rises to the taller icon. Example: font 14
            // gives 15; an online-info icon of 16 raises it to 16; a presence icon of 12 leaves it
            // at 16.
            int height = getFont().getHeight() + 1;
            
            if (null != member.onlineInfo.getIcon()) {
                height = Math.max(height, member.onlineInfo.getIcon().height);
            }
            
            // Take roster icon into account if available
            StatusIcons rosterIcons = ((Account) ((Contact) room).getAccount()).icons;
            IconRef presenceIcon = rosterIcons.iconFor(member.presence);
            if (presenceIcon != null) {
                height = Math.max(height, presenceIcon.height);
            }

            return Math.max(height, 0);
        } else {
            // Title rows are measured with the second font, the same one drawItem uses for them.
            return getFonts()[1].getHeight() + 1;
        }
    }

    /**
     * One-element arrays refilled for each row, so drawItem passes icons to drawItemRow without
     * allocating new arrays.
     */
    private final IconRef prefixIcons[] = {null};
    private final IconRef suffixIcons[] = {null};

    protected final void drawItem(Painter painter, int index, int top, int right, int bottom) {
        Object item;

        painter.setColor((byte) 1);
        item = items.elementAt(index);
        if (item instanceof Member) {
            Member member = (Member) item;
            painter.setFont(getFont());

            // Draw roster icon if available
            StatusIcons rosterIcons = ((Account) ((Contact) room).getAccount()).icons;
            prefixIcons[0] = rosterIcons.iconFor(member.presence);
            suffixIcons[0] = member.onlineInfo.getIcon();
            // The row is inset by 2 pixels on the left and the right.
            painter.drawItemRow(prefixIcons, member.name, suffixIcons, 2, top, right - 2, bottom - top);
        } else {
            String title = (String) item;
            painter.setFont(getFonts()[1]);
            painter.drawClippedText(title, 2, top, right - 2, bottom - top);
        }
    }

    public final void onOptionSelected(MenuView view, OptionList menu, int id) {
        String name;

        // Close is handled before the selection check, so it works even when a title row is
        // selected.
        if (-10002 == id) {
            dismissResult();
            return;
        }

        // Every other id needs a selected occupant.
        if ((name = getSelectedName()) == null) {
            return;
        }

        switch (id) {
            case 0:
                /*
                 * Append the nickname to the text being edited for this
                 * room, otherwise insert it into the room's session.
                 */
                Composer composer;
                TextBox box;
                String text;

                // If the composer is open for this room and already has text, the nick is appended
                // to that text. Otherwise it is inserted into the room's session.
                if ((composer = AppController.getInstance().getComposer()).isCurrentContact(room)
                        && !StringUtil.isEmpty(text = (box = composer.chatForm).getAllText())) {
                    String separator = TextBox.getSeparator();

                    // Insert separator and nickname
                    if (!text.endsWith(separator)) {
                        // A one-character separator is appended as is. A longer one is replaced by
                        // a space when the text already ends with a space.
                        if (1 == separator.length()) {
                            text += separator;
                        } else {
                            text += text.endsWith(" ") ? " " : separator;
                        }
                    }

                    // Example with separator " ": text "Bob," becomes "Bob, ", which ends with ",
                    // ", so the result is "Bob, name, ". Text "hi" gives "hi name ".
                    if (text.endsWith(',' + separator)) {
                        text += (name + ',' + separator);
                    } else {
                        text += name + separator;
                    }

                    box.setAllText(text);
                    box.goBack();
                } else {
                    ((Contact) room).getOrCreateSession().insertText(name);
                }
                break;

            case 1:
                /*
                 * Open private chat with the occupant.
                 */
                room.openChild(name);
                break;

            case 2:
                /*
                 * Show contact info, using the real jid when it is known.
                 */
                String jid;

                // When the room does not know the occupant's real jid, the room-nick address is
                // used instead.
                if ((jid = room.getMemberJid(name)) == null) {
                    jid = XmppStream.normalize(((Contact) room).getUserId()
                            + '/' + name);
                }

                ((Contact) room).getAccount().findContact(jid).onShow();
                break;

            case 3:
                /*
                 * Setup auto-prefix to the specified nickname.
                 */
                DialogScreen.setPrefix(name);
                dismiss();
                break;

            case 4:
                // In multi-user chat, setting the role to "none" removes the occupant from the
                // room. The list is then rebuilt from the current member vector.
                room.setRole(name, "none");
                reload();
                break;

            case 5:
                // The affiliation "outcast" bans the occupant.
                room.setAffiliation(name, "outcast");
                reload();
                break;

            case 6:
                room.setRole(name, "visitor");
                reload();
                break;

            case 7:
                room.setRole(name, "participant");
                reload();
                break;
            case 8:
                /*
                 * Show the occupant's commands menu.
                 */
                String str1 = XmppStream.normalize(((Contact) room).getUserId() + '/' + name);
                // The contact found for the occupant address is cast to ChatRoom. If getAction
                // returns null, nothing is shown.
                ChatRoom node = (ChatRoom) ((Contact) room).getAccount().findContact(str1);

                OptionList nodeCommands;
                if ((nodeCommands = node.getAction()) != null)
                    (new MenuView(nodeCommands)).show();
        }

        return;
    }
}
