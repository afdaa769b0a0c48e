package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The chat session with one contact (for a meta contact, with all its sub-contacts): the
 * conversation in order, newest at the bottom, headed by the contact's icons and nickname. When
 * first shown it adds the last stored messages (RecordStoreCache) before its own; it stores each
 * new one. Incoming
 * messages that arrive while it is not on screen count as unread, by type: 1 addressed to us,
 * 2 service notice, 4 group chat.
 */
public final class ChatSession extends CanvasScreen implements ListListener {
    /** How many stored messages a new session shows. */
    private static final int HISTORY = 20;

    private Contact contact;
    /**
     * In time order, oldest first: stored history is inserted at index 0 and new messages go at
     * the end.
     */
    final Vector messages = new Vector();
    private int unread;
    private int unreadTypes;
    /** False while a group chat cannot take our messages (setWritable). */
    private boolean writable = true;
    /** Lines scrolled up from the newest. */
    private int scroll;
    /** The wrapped lines and their styles (0 text, 1 incoming header, 2 outgoing header). */
    private final Vector lines = new Vector();
    private final Vector styles = new Vector();
    /**
     * -1 forces a new layout on the next paint; any other value is the width the lines were
     * wrapped to.
     */
    private int layoutWidth = -1;
    /**
     * Set once and never cleared, not even by release.
     */
    private boolean historyLoaded;

    public ChatSession(Contact contact) {
        this.contact = contact;
    }

    /** True when the message text names nick as a word of its own, ignoring case. */
    public static boolean mentions(String text, String nick) {
        if (StringUtil.isEmpty(nick) || null == text) {
            return false;
        }
        String t = StringUtil.lowerCase(text);
        String n = StringUtil.lowerCase(nick);
        // Tries every occurrence, since the first may sit inside a longer word. For "ann" in
        // "joanne, ann" the hit at 2 fails ('o' before it) and the hit at 8 matches.
        for (int i = t.indexOf(n); -1 != i; i = t.indexOf(n, i + 1)) {
            int end = i + n.length();
            if ((0 == i || !isWordChar(t.charAt(i - 1))) && (end == t.length() || !isWordChar(t.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        // Any char above 127 counts as part of a word, so a nick touching a non-ASCII letter is no
        // match. Upper case is not listed because both strings are lower-cased before the search.
        return c > 127 || Character.isDigit(c) || (c >= 'a' && c <= 'z') || '_' == c;
    }

    public final Contact getContact() {
        return contact;
    }

    /** The session now belongs to another contact (a meta contact takes it over, or gives it back). */
    public final void attach(Contact contact) {
        this.contact = contact;
        requestRepaint();
    }

    /** The unread count. */
    public final int getUnreadCount() {
        return unread;
    }

    public final boolean hasUnreadType(int type) {
        return 0 != (unreadTypes & type);
    }

    /** True while the session holds nothing to show. */
    public final boolean isEmpty() {
        return messages.isEmpty();
    }

    public final void addMessage(ChatMessage message) {
        append(message);
        if (message.isIncoming()) {
            // Only messages that arrive while another screen is current count as unread; onResume
            // clears the count.
            if (this != Device.getCurrent()) {
                ++unread;
                unreadTypes |= typeOf(message);
            }
            // Service notices never update the prefix info.
            if (!message.isSystem()) {
                DialogScreen.setPrefixInfo(message.getText(), message.getUserId(), message.getSender());
            }
        }
    }

    /** Keeps a message the contact was just sent. */
    public final void send(TextMessage message) {
        // Outgoing messages never count as unread and set no prefix info.
        append(message);
    }

    private int typeOf(ChatMessage message) {
        if (message.isSystem()) {
            return 2;
        }
        // A contact that can chat makes every message type 1. Otherwise a message is type 1 only
        // when it names the contact's subtitle as a word, and type 4 if not.
        return contact.canChat() || mentions(message.getText(), contact.getSubtitle()) ? 1 : 4;
    }

    private void append(ChatMessage message) {
        messages.addElement(message);
        // reader threads and the screen's thread share the store's static state
        if (!message.isSystem()) synchronized (RecordStoreCache.class) {
            // Service notices stay in memory only and are never stored. Every store is released in
            // finally, even when writeRecord throws.
            RecordStoreCache cache = new RecordStoreCache();
            try {
                CacheRecord record = new CacheRecord();
                record.date = message.time;
                record.incoming = message.isIncoming();
                record.data = StringUtil.toBytes(message.getText());
                cache.writeRecord(RecordStoreCache.getOrCreateEntry(message.getUserId()), record);
            } finally {
                RecordStoreCache.release();
            }
        }
        // A new message jumps back to the newest line and forces a relayout.
        scroll = 0;
        refresh();
    }

    /**
     * Puts the newest stored messages older than the session's own before them (merged over a
     * meta contact's members); the session's own messages are stored already.
     */
    private void loadHistory() {
        Account account = contact.getAccount();
        // Only records older than the session's first message are taken, because the session's own
        // messages were stored on arrival and would show twice. An empty session takes any record.
        long before = messages.isEmpty() ? Long.MAX_VALUE : ((ChatMessage) messages.elementAt(0)).time;
        synchronized (RecordStoreCache.class) {
            RecordStoreCache cache = new RecordStoreCache();
            try {
                RecordCursor cursor = cache.findLast(contact);
                // n counts only the records taken, so skipped newer records don't use up the limit
                // of 20. Inserting each one at 0 puts the oldest on top, since the cursor starts
                // at the last record.
                for (int n = 0; n < HISTORY && null != cursor && null != cursor.record; cursor = cache.next(cursor)) {
                    CacheRecord record = cursor.record;
                    if (record.date < before) {
                        // record.caption becomes the sender: the contact's nickname for incoming
                        // records, the account title otherwise.
                        TextMessage message = new TextMessage(account, contact.getUserId(), record.caption, record.date,
                                StringUtil.fromBytes(record.data, 0, record.data.length));
                        // The direction comes from the record, not from the TextMessage
                        // constructor.
                        message.incoming = record.incoming;
                        messages.insertElementAt(message, 0);
                        n++;
                    }
                }
            } finally {
                RecordStoreCache.release();
            }
        }
        // No repaint is asked for here; onResume runs before the screen paints.
        layoutWidth = -1;
    }

    /** The session ends: its messages go. */
    public final void release() {
        // Only the in-memory copy and the counts go; the stored history stays.
        messages.removeAllElements();
        unread = 0;
        unreadTypes = 0;
    }

    /** Closes the chat (the clear key on the contact list, "close" in the menu). */
    public final void close() {
        contact.releaseSession();
    }

    public final void setWritable(boolean writable) {
        this.writable = writable;
        requestRepaint();
    }

    /** Shows the session (a group chat once joined). */
    public final void update() {
        AppController.getInstance().setCurrentItem(contact);
        show();
    }

    /** Shows the session over prev, which returns when it is left. */
    public final void open(Object prev) {
        AppController.getInstance().setCurrentItem(contact);
        setResult(prev);
    }

    /** Opens the composer with the text (a nickname picked in a group chat). */
    public final void insertText(String text) {
        contact.openComposer(text);
    }

    public final void refresh() {
        layoutWidth = -1;
        requestRepaint();
    }

    public final void refreshIcon() {
        requestRepaint();
    }

    /** The contact's typing mark changed: back to the newest line. */
    public final void typingChanged() {
        scroll = 0;
        requestRepaint();
    }

    protected final void resetCanvas() {
        ScreenCanvas.setLabels("r3", "o1");
    }

    /** On screen, the session's messages count as read; the first time it also shows the history. */
    protected final void onResume() {
        // History is loaded on first showing, not in the constructor.
        if (!historyLoaded) {
            historyLoaded = true;
            loadHistory();
        }
        unread = 0;
        unreadTypes = 0;
        AppController.getInstance().refreshIcon();
        // A contact without an account is not queued.
        if (null != contact.getAccount()) {
            AppController.getInstance().enqueueItem(contact);
        }
        OpenChats.INSTANCE.refreshMenu();
    }

    /**
     * fonts[0] draws message text, fonts[1] draws headers; setting 157 picks the set passed to
     * Painter.
     */
    private Font[] fonts() {
        return Painter.getFonts(AccountSettings.getBoolean(157) ? 8 : 0);
    }

    private void layout(int width) {
        Font[] fonts = fonts();
        lines.removeAllElements();
        styles.removeAllElements();
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = (ChatMessage) messages.elementAt(i);
            // Each message becomes a header line, "sender (time)", in style 1 or 2, followed by
            // its text in style 0.
            String header = new StringBuffer().append(message.getSender()).append(" (")
                    .append(ByteCodec.formatTime(message.time, false)).append(')').toString();
            addLines(header, fonts[1], width, message.isIncoming() ? 1 : 2);
            addLines(message.getText(), fonts[0], width, 0);
        }
        // With the width kept here, paint skips layout until the width changes or refresh resets
        // it to -1.
        layoutWidth = width;
    }

    /** Word-wraps text into lines no wider than width; a word too long for a line is cut. */
    private void addLines(String text, Font font, int width, int style) {
        // One Integer is shared by all lines of this text.
        Integer s = new Integer(style);
        text = StringUtil.normalize(text);
        int start = 0;
        do {
            // Each '\n' starts a new line. An empty text still gives one empty line, and a
            // trailing '\n' gives a trailing empty line.
            int nl = text.indexOf('\n', start);
            String rest = text.substring(start, -1 == nl ? text.length() : nl);
            while (font.stringWidth(rest) > width) {
                // cut starts one char short of the whole rest and shrinks until the head fits,
                // stopping at 1.
                int cut = rest.length() - 1;
                while (cut > 1 && font.stringWidth(rest.substring(0, cut)) > width) {
                    --cut;
                }
                // Breaks at the last space at or before cut when there is one past position 0;
                // otherwise the word is cut where it stands.
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(rest.substring(0, cut));
                styles.addElement(s);
                // trim drops the break space and any blanks around the rest.
                rest = rest.substring(cut).trim();
            }
            lines.addElement(rest);
            styles.addElement(s);
            start = -1 == nl ? -1 : nl + 1;
        } while (-1 != start);
    }

    protected final void paint(Painter painter) {
        int width = ScreenCanvas.getWidth();
        int height = ScreenCanvas.getHeight();
        Account account = contact.getAccount();
        IconRef[] icons = {null == account ? null : account.icons.iconFor(contact.getStatus()), contact.getIcon()};
        int top = Painter.headerHeight(icons);
        painter.setColor((byte) 0);
        painter.fillRectangle(0, top, width, height - top);
        painter.drawHeaderBackground(top);
        painter.drawHeader(icons, contact.getNickname(), null, top);
        // Lines are wrapped 4 pixels narrower than the screen, leaving the margin at x 2.
        if (layoutWidth != width - 4) {
            layout(width - 4);
        }
        Font[] fonts = fonts();
        int lineHeight = Math.max(fonts[0].getHeight(), fonts[1].getHeight()) + 1;
        // At least one row, even when the header leaves no room.
        int rows = Math.max((height - top) / lineHeight, 1);
        // scroll is clamped here, so onKey may push it out of range. With 50 lines and 10 rows,
        // scroll stays within 0..40 and the first line drawn is 40 - scroll. With fewer lines than
        // rows, both are 0.
        scroll = Math.max(0, Math.min(scroll, lines.size() - rows));
        int first = Math.max(0, lines.size() - rows - scroll);
        int y = top;
        for (int i = first; i < lines.size() && i < first + rows; i++, y += lineHeight) {
            int style = ((Integer) styles.elementAt(i)).intValue();
            painter.setFont(fonts[0 == style ? 0 : 1]);
            // Palette index by style: 10 for text, 8 for an incoming header, 9 for an outgoing
            // header.
            painter.setColor((byte) (0 == style ? 10 : 1 == style ? 8 : 9));
            painter.drawText((String) lines.elementAt(i), 2, y, 20);
        }
    }

    protected final void onKey(int keyCode, int gameAction, int eventType) {
        // Event type 3 is ignored. Scroll actions work on every other type; the other actions and
        // keys work only on type 1.
        if (3 == eventType) {
            return;
        }
        switch (gameAction) {
            case 1048587:
                // A larger scroll shows older lines; paint clamps the value.
                ++scroll;
                requestRepaint();
                return;
            case 1048588:
                --scroll;
                requestRepaint();
                return;
            case 1048585:
            case 1048586:
                if (1 == eventType) {
                    OpenChats.INSTANCE.focusNext(this, 1048585 == gameAction);
                }
                return;
            case 1048589:
                if (1 == eventType) {
                    reply();
                }
                return;
        }
        if (1 != eventType) {
            return;
        }
        // Key codes are read only when no game action above matched; anything left over goes to
        // DialogScreen.
        switch (keyCode) {
            case 1048576:
                showMenu();
                return;
            case 1048577:
            case 1048579:
                back();
                return;
            case 1048578:
                // close releases the session through the contact, then back leaves the screen.
                close();
                back();
                return;
        }
        DialogScreen.handleKey(contact, keyCode, eventType);
    }

    private void reply() {
        if (writable) {
            contact.openComposer(null);
        }
    }

    /**
     * result is the screen given to open; without one, the main view is redrawn.
     */
    private void back() {
        if (null != result) {
            dismissResult();
        } else {
            AppController.refreshView();
        }
    }

    private void showMenu() {
        OptionList menu = new OptionList();
        if (writable) {
            // Reply is offered only while a group chat can take our messages.
            menu.addLocalized("s3", null, 1);
        }
        menu.addLocalized("G1", null, 2);
        Object last = messages.isEmpty() ? null : messages.lastElement();
        // Only the newest message counts; a type 5 notice further up offers no grant or deny.
        if (last instanceof AccountNotice && 5 == ((AccountNotice) last).type) {
            // an authorization request: grant or deny it
            menu.addLocalized("Y5", null, 1021);
            menu.addLocalized("J3", null, 1022);
        }
        // Switching chats needs more than one open chat.
        if (1 < OpenChats.INSTANCE.itemCount()) {
            menu.addLocalized("U3", null, 3);
        }
        menu.addLocalized("o1", null, 4);
        menu.owner = this;
        new MenuView(menu).goBack();
    }

    public final void onOptionSelected(MenuView view, OptionList list, int id) {
        // The menu is dismissed before the chosen action runs.
        view.dismissResult();
        switch (id) {
            case 1:
                reply();
                break;
            case 2:
                contact.handleCommand(1032);
                break;
            case 3:
                OpenChats.INSTANCE.showMenu();
                break;
            case 4:
                close();
                back();
                break;
            case 1021:
            case 1022:
                // Grant and deny go to the contact under the same ids.
                contact.onOptionSelected(view, list, id);
                break;
        }
    }
}
