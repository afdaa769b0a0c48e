/*
 * Coordinates the accounts held by the main canvas with a global status mode, a shared extended
 * status (type, name, description), the main menu and the quit flow, all through one instance
 * created when the class loads. rebuildAccounts turns a list of AccountInfo into canvas entries,
 * reusing accounts that still fit and tearing down the rest, then links them to the meta account
 * when setting 178 asks for merged mode. Several account-wide queries switch to the meta account
 * whenever getMetaAccount returns one, and otherwise walk the canvas entries. Incoming messages
 * pass through addMessage, which feeds chat sessions, alerts, the contact list entry and the
 * message icon. Menu choices arrive in onOptionSelected and dialog or filter commands in
 * commandAction, while setMode, openMain and applyToAll push the mode to the accounts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Acts as the runnable for the exit thread, the command listener for the quit dialog and the
 * filter box, and the option listener of the main menu.
 */
public final class AppController
implements Runnable, CommandListener, ListListener
{
    /**
     * Reset by shutdown and shown from menu option 12.
     */
    private final InfoScreen aboutScreen = new InfoScreen(null);
    private final OptionList mainMenu = new OptionList();
    private final Composer composer = new Composer();
    /**
     * Rebuilt in place by buildMainMenu, which keeps its selection across the rebuild.
     */
    private MenuView mainMenuView;

    private MainCanvas mainCanvas;
    /**
     * Countdown tasks that are processed only when tickTimers is called.
     */
    private TaskList timers = new TaskList();

    /**
     * Created at class initialisation, so the static helpers such as collectAccounts and
     * refreshView can reach the canvas through it.
     */
    private static final AppController instance = new AppController();

    /**
     * Only stored and returned here; nothing in this class reads it for its own logic.
     */
    private Contact currentItem;

    /**
     * Text box for the contact list filter; the constructor routes its commands back to
     * commandAction.
     */
    private TextBox filterBox = new TextBox("t2", 15);

    /**
     * Global status mode. 0 means offline: setMode(0) disconnects every account, and a nonzero
     * value is passed to changeStatus of the accounts.
     */
    private int mode = 0;
    /**
     * Extended status type, -1 until loadMeta (default 26) or setMeta assigns it.
     */
    private int type = -1;
    private String name = "";
    private String description = "";

    /**
     * Storage sync started on the first switch away from mode 0; setMode(0) and applyToAll stop it
     * from reloading and drop the reference.
     */
    private StorageSyncTask pendingTask = null;

    public static AppController getInstance() {
        return instance;
    }

    public final TaskList getTimers() {
        return timers;
    }

    /**
     * Returns a fresh Vector of the non-null canvas accounts on each call.
     */
    public static Vector getAccounts() {
        return collectAccounts();
    }

    /**
     * A task whose account is null or not connecting is removed without running. Example: a task
     * with ticksLeft 3 runs on the third call, provided its account is connecting then.
     */
    public final void tickTimers() {
        TaskList list = timers;
        for (int i = list.items.size() - 1; 0 <= i; --i) {
            Task task = (Task) list.items.elementAt(i);
            // Each call lowers the task's countdown by one; a task fires once ticksLeft reaches
            // zero or below. The loop runs from the end because fired tasks are removed in place.
            if (0 >= --task.ticksLeft) {
                Account account = task.getAccount();
                if (null != account
                 && account.isConnecting()) {
                    task.execute();

                    // After the task runs, the account handles error 126.
                    account.handleError(new AppException(126, 0, (byte) 0));
                }

                // Removal happens whether the task ran or not, so a fired task is not visited
                // again.
                list.items.removeElementAt(i);
            }
        }
    }

    /**
     * Private so the static instance is the only one; it wires this controller as listener of the
     * canvas, the main menu and the filter box before any of them is used.
     */
    private AppController() {
        mainCanvas = new MainCanvas();
        mainCanvas.setListener(this);

        mainMenu.owner = this;
        mainMenuView = new MenuView(mainMenu);

        filterBox.commandListener = this;
        filterBox.forwardCommands = true;
    }

    /**
     * Returns how many autoLogin infos were handled, reused or newly created alike. Example: infos
     * A (account reused), B (new account) and C (autoLogin false) give 2, and any old account not
     * bound to A is released.
     */
    public final int rebuildAccounts(Vector infos) {
        int changed = 0;

        Vector accounts = collectAccounts();
        // Snapshot of the previous accounts; a slot is nulled once reused, so whatever is still
        // non-null after the loop is torn down.
        Account[] oldAccounts = new Account[accounts.size()];
        for (int i = 0; i < oldAccounts.length; ++i) {
            oldAccounts[i] = (Account) accounts.elementAt(i);
        }

        mainCanvas.clearItems();
        for (int i = 0; i < infos.size(); ++i) {
            AccountInfo info = (AccountInfo) infos.elementAt(i);
            if (null != info
             && info.autoLogin) {
                // reuse an existing account bound to this info if its class fits the protocol
                boolean accept = false;
                for (int j = 0; j < oldAccounts.length; ++j) {
                    Account account = oldAccounts[j];
                    if (null != account
                     && account.info == info) {
                        // The protocol groups match the creation switch below: 0 is IcqAccount, 1
                        // MraAccount, 2 and 11 to 15 XmppAccount. An account of the wrong class is
                        // not reused, so a changed protocol gives a new account and the old one is
                        // released.
                        switch (info.protocol) {
                        case 0:
                            accept = account instanceof IcqAccount;
                            break;
                        case 2:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            accept = account instanceof XmppAccount;
                            break;
                        case 1:
                            accept = account instanceof MraAccount;
                            break;
                        default:
                            break;
                        }
                        if (accept) {
                            mainCanvas.addAccount(account);
                            // Clearing info marks the entry as handled, so the creation step below
                            // is skipped for it.
                            info = null;

                            ++changed;

                            // Nulling the slot keeps the account from being matched a second time
                            // and from being released below.
                            oldAccounts[j] = null;

                            break;
                        }
                    }
                }

                if (null != info) {
                    // unknown protocols fall back to the first supported one
                    byte protocol = AccountInfo.protocolCodes[0];
                    for (int j = 0; j < AccountInfo.protocolCodes.length; ++j) {
                        if (info.protocol == AccountInfo.protocolCodes[j]) {
                            protocol = info.protocol;

                            break;
                        }
                    }

                    Account account = null;
                    switch (protocol) {
                    case 0:
                        account = new IcqAccount();

                        break;
                    case 2:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // The protocol code is passed on, so the one XMPP class serves all six
                        // codes.
                        account = new XmppAccount(protocol);

                        break;
                    case 1:
                        account = new MraAccount();

                        break;
                    default:
                        break;
                    }
                    if (null != account) {
                        account.setProfile(info);
                    }
                    if (null != account) {
                        mainCanvas.addAccount(account);

                        // The account is loaded after it is on the canvas; its privacy mode comes
                        // from setting 93 and its starting presence from the status code stored in
                        // its info.
                        account.load();
                        account.setPrivacyMode((byte) AccountSettings.getInt(93));

                        account.touchTimestamp();
                        account.presence.setCode(account.info.statusCode);
                    }

                    ++changed;
                }
            }
        }

        // release accounts that no longer have a matching info
        for (int i = 0; i < oldAccounts.length; ++i) {
            Account account = oldAccounts[i];
            if (null != account) {
                // Teardown order: disconnect, refresh, disconnect again, destroy each contact,
                // empty and unlink each group, then drop info and the lists.
                account.disconnect();
                account.onRefresh();

                account.disconnect();

                // Walking from the end keeps the indexes valid if destroy takes the contact out of
                // this list.
                for (int j = account.contacts.size() - 1; 0 <= j; --j) {
                    Contact contact = (Contact) account.contacts.elementAt(j);

                    contact.destroy();
                }
                for (int j = account.groups.size() - 1; 0 <= j; --j) {
                    ContactGroup group = (ContactGroup) account.groups.elementAt(j);

                    group.contacts.removeAllElements();

                    group.owner = null;
                }

                // Dropping info and the lists detaches the account, so findAccount no longer
                // matches it.
                account.info = null;

                account.contacts = null;
                account.groups = null;
            }
        }

        // Entries are committed before metaAccount is set, so getAccountCount sees the new set.
        mainCanvas.commitEntries();

        // The value is assigned even when null, so with merged mode off every account ends up with
        // no meta account.
        MetaAccount metaAccount = getMetaAccount();
        for (int i = 0; i < mainCanvas.getAccountCount(); ++i) {
            mainCanvas.getAccount(i).metaAccount = metaAccount;
        }

        if (null != metaAccount) {
            metaAccount.load();
        }

        // Reload and notify run after the meta account loads, so the re-added entries and their
        // status text reflect the final state.
        reloadAccounts();

        notifyAccounts();

        return changed;
    }

    /**
     * Matches by identity of the info object, not by equal contents; returns null when no canvas
     * entry holds that info.
     */
    public final Account findAccount(AccountInfo info) {
        for (int i = 0, n = mainCanvas.getAccountCount(); i < n; ++i) {
            Account account = mainCanvas.getAccount(i);
            if (null != account
             && account.info == info) {
                return account;
            }
        }

        return null;
    }

    /**
     * When settings flag 178 is on, the canvas tree must be a MetaTree and its meta account is
     * the merged account. When the flag is off, this returns null and callers go through the
     * separate accounts.
     */
    public final MetaAccount getMetaAccount() {
        return AccountSettings.getBoolean(178)
                ? ((MetaTree) mainCanvas.getTree()).metaAccount : null;
    }

    /**
     * Shows the meta account in merged mode, otherwise the account selected on the canvas.
     */
    public static void refreshView() {
        instance.mainCanvas.setAccount(instance.getActiveAccount());
        instance.mainCanvas.show();
    }

    public final void shutdown() {
        aboutScreen.reset();
    }

    public final Composer getComposer() {
        return composer;
    }

    /**
     * Brings the tree in line with setting 178. When leaving merged mode, each meta contact with
     * an active session passes it to its primary contact so open chats carry over; the view is
     * then rebuilt and a default account ensured before the entries are committed. onChanged runs
     * on every account whether or not the tree changed.
     */
    public final void syncState() {
        boolean merged
                = mainCanvas.getTree() instanceof MetaTree;
        boolean mergeWanted
                = AccountSettings.getBoolean(178);

        if (merged != mergeWanted) {
            if (merged) {
                Vector metaContacts = ((MetaTree) mainCanvas.getTree()).metaAccount.contacts;
                for (int i = 0; i < metaContacts.size(); ++i) {
                    MetaContact metaContact = (MetaContact) metaContacts.elementAt(i);
                    if (metaContact.hasActiveSession()
                     && null != metaContact.getPrimary()) {
                        metaContact.getPrimary().copySessionFrom(metaContact);
                    }
                }
            }

            mainCanvas.initView();

            AccountSettings.ensureDefaultAccount();

            mainCanvas.commitEntries();
        }

        Vector accounts = getAccounts();
        for (int i = 0; i < accounts.size(); ++i) {
            ((Account) accounts.elementAt(i)).onChanged();
        }
    }

    /**
     * With mode already 0 nothing happens; otherwise the mode falls back to 0 once no account is
     * connected or connecting, e.g. after the last connection drops.
     */
    public final void resetIfIdle() {
        if (0 != mode) {
            boolean idle = true;
            for (int i = 0, n = mainCanvas.getAccountCount();
                    i < n; ++i) {
                Account account = mainCanvas.getAccount(i);
                if (null != account) {
                    if (account.isConnected()
                     || account.isConnecting()) {
                        idle = false;

                        break;
                    }
                }
            }
            if (idle) {
                setMode(0);
            }
        }
    }

    public final Account getActiveAccount() {
        MetaAccount metaAccount = getMetaAccount();
        return null != metaAccount
                ? metaAccount : mainCanvas.getSelectedAccount();
    }

    /**
     * Only isConnected counts here, so an account that is merely connecting gives false.
     */
    public final boolean hasConnectedAccount() {
        for (int i = 0, n = mainCanvas.getAccountCount();
                i < n; ++i) {
            Account account = mainCanvas.getAccount(i);

            if (null != account
             && account.isConnected()) {
                return true;
            }
        }

        return false;
    }

    public final void stop() {
        setMode(0);
    }

    public final void refreshAccounts() {
        for (int i = 0, n = mainCanvas.getAccountCount();
                i < n; ++i) {
            Account account = mainCanvas.getAccount(i);
            if (null != account) {
                account.onRefresh();
            }
        }
    }

    /**
     * Exceptions from the canvas are swallowed, so a failed reload leaves the canvas as far as it
     * got.
     */
    public final void reloadAccount(Account account) {
        try {
            mainCanvas.clearLoaded();

            mainCanvas.setAccount(account);
        } catch (Exception e) { }
    }

    /**
     * In merged mode only the meta account is reloaded. Otherwise each entry is added again, from
     * the last one back.
     */
    public final void reloadAccounts() {
        try {
            MetaAccount metaAccount = getMetaAccount();
            if (null != metaAccount) {
                reloadAccount(metaAccount);
            } else {
                for (int i = mainCanvas.getAccountCount() - 1; 0 <= i; --i) {
                    Account account = mainCanvas.getAccount(i);
                    if (null != account) {
                        mainCanvas.clearLoaded();

                        mainCanvas.setAccount(account);
                    }
                }
            }
        } catch (Exception e) { }
    }

    public final MainCanvas getMainCanvas() {
        return mainCanvas;
    }

    /**
     * In merged mode a plain contact is replaced by its meta contact, whose status is refreshed; a
     * MetaContact, or any contact when merged mode is off, is returned unchanged.
     */
    private Contact wrapContact(Contact item) {
        MetaAccount metaAccount = getMetaAccount();
        if (null != metaAccount) {
            if (!(item instanceof MetaContact)) {
                item = metaAccount.metaContactFor(item);

                ((MetaContact) item).updateStatus();
            }
        }

        return item;
    }

    /**
     * Every enqueue, replace and addItemFirst variant ends here with its own pair of flags; e.g.
     * replaceItem passes replace true and keepSelection true.
     */
    private void updateContact(Contact contact, boolean replace, boolean keepSelection) {
        mainCanvas.updateItem(wrapContact(contact), replace, keepSelection);
    }

    /**
     * A null group is handed to the canvas as it is; otherwise it is mapped to its meta group in
     * merged mode.
     */
    private void setGroupShown(ContactGroup group, boolean on) {
        MainCanvas canvas = this.mainCanvas;
        ContactGroup metaGroup = group;
        if (null != group) {
            MetaAccount metaAccount = getMetaAccount();
            metaGroup = null != metaAccount
                    ? metaAccount.metaGroupFor(group) : group;
        }
        canvas.setGroupExpanded(metaGroup, on);
    }

    /**
     * replace false and keepSelection false; enqueueItemQuiet passes exactly the same flags.
     */
    public final void enqueueItem(Contact item) {
        updateContact(item, false, false);
    }

    public final void enqueueItemQuiet(Contact item) {
        updateContact(item, false, false);
    }

    /**
     * Differs from enqueueItem only in keeping the current selection.
     */
    public final void enqueueItemSilent(Contact item) {
        updateContact(item, false, true);
    }

    public final void replaceItem(Contact item) {
        updateContact(item, true, true);
    }

    public final void replaceItemQuiet(Contact item) {
        updateContact(item, true, true);
    }

    /**
     * replace true without keeping the selection; the Quiet variant passes the same flags.
     */
    public final void addItemFirst(Contact item) {
        updateContact(item, true, false);
    }

    public final void addItemFirstQuiet(Contact item) {
        updateContact(item, true, false);
    }

    public final void showGroup(ContactGroup group) {
        setGroupShown(group, true);
    }

    public final void hideGroup(ContactGroup group) {
        setGroupShown(group, false);
    }

    /**
     * Messages for a contact whose account is not connected are dropped. A message for an
     * AccountContact only un-minimises the application and raises a notification; it is not stored
     * in a session.
     */
    public final void addMessage(Contact contact, ChatMessage message) {
        if (!contact.getAccount().isConnected()) {
            return;
        }

        if (contact instanceof AccountContact) {
            Device.setMinimized(false);

            contact.notifyEvent(contact.getNickname(), message.getText());

            return;
        }

        Contact source = contact;
        // In merged mode the message lands in the meta contact's session, with the originating
        // contact selected inside it.
        Contact metaItem = wrapContact(source);
        if (metaItem instanceof MetaContact) {
            ((MetaContact) metaItem).selectContact(source);
        }
        contact = metaItem;

        contact.getOrCreateSession().addMessage(message);

        // The session is registered with the open chats list and its menu refreshed on each
        // message.
        OpenChats.INSTANCE.addItem(contact.getOrCreateSession());
        OpenChats.INSTANCE.refreshMenu();

        ChatMessage message2 = message;
        Contact subscriber = contact;

        // addressed starts as canChat; for a contact that cannot chat it can only become true
        // through the nick check below.
        boolean addressed = subscriber.canChat();

        boolean mentioned = false;

        // in group chats a message counts as addressed when it starts with our nick
        if (!addressed
         && !message2.isSystem()) {
            String text = message2.getText();
            String subject = subscriber.getSubtitle();
            addressed = text.startsWith(subject)
                    && text.startsWith(" ", subject.length() + 1);
            mentioned = ChatSession.mentions(text, subject);
        }

        // hidden holds while the device is minimised and minimising is allowed; a hidden message
        // gets no event notification further down.
        boolean hidden = Device.isMinimized()
                && canMinimize();
        // When setting 151 is on and an addressed message arrives while the application is
        // minimised, it is brought back and no event notification is raised.
        if (hidden
         && addressed
         && AccountSettings.getBoolean(151)) {
            Device.setMinimized(false);

            hidden = false;
        }

        // System messages play no alert here; a mention that is not addressed plays alert 3.
        if (!message2.isSystem()) {
            if (addressed) {
                // Alert 4 is used only for an incoming message on a subscribed chat with no
                // pending authorisation. Any other addressed message gets alert 0.
                if (subscriber.canChat()
                 && subscriber.isSubscribed()
                 && message2.isIncoming()
                 && !subscriber.isPendingAuth()) {
                    Alerts.play(4);
                } else {
                    Alerts.play(0);
                }
            } else if (mentioned) {
                Alerts.play(3);
            }
        }

        if (Device.isKeyLocked()) {
            SplashScreen.refreshLevel();
        }

        // Only a contact still held by its account gets its list entry updated.
        if (subscriber.getAccount().containsContact(subscriber)) {
            // The selection follows the contact only for addressed messages while the contact
            // list is the current screen.
            updateContact(subscriber, false, addressed
                    && Device.getCurrent() == mainCanvas);
        }

        // Example: body "/me waves" from sender S becomes "S waves". A body of just "/me " returns
        // here, which also skips the icon update at the end.
        if (!hidden
         && addressed
         && message2 instanceof TextMessage
         && !message2.isSystem()) {
            String msg = message2.getBody();
            if (msg.startsWith("/me ")) {
                String action = msg.substring(4);
                if (0 == action.length()) {
                    return;
                }

                msg = message2.getSender()
                        + " " + action;
            }

            // For a contact that cannot chat the sender is shown as message sender, "@", contact
            // nickname.
            String sender = subscriber.getNickname();
            if (!subscriber.canChat()) {
                sender = message2.getSender()
                        + "@" + sender;
            }

            subscriber.notifyEvent(sender, msg);
        }

        // The icon is recomputed here only while none is showing; refreshIcon handles the case
        // where one is showing.
        if (null == BaseForm.getMessageIcon()) {
            updateIcon();
        }
    }

    public final void refreshIcon() {
        if (null != BaseForm.getMessageIcon()) {
            updateIcon();
        }
    }

    /**
     * Priority is type 1 messages, then type 4, then type 2; with none of them the icon is
     * cleared. The canvas is repainted only when the new reference differs from the current one.
     */
    private void updateIcon() {
        IconRef icon;

        if (hasMessagesOfType(1)) {
            icon = Icon.of(IconStrip.messages.get(3));
        } else if (hasMessagesOfType(4)) {
            icon = Icon.of(IconStrip.messages.get(0));
        } else if (hasMessagesOfType(2)) {
            icon = Icon.of(IconStrip.messages.get(1));
        } else {
            icon = null;
        }

        if (icon != BaseForm.getMessageIcon()) {
            BaseForm.setMessageIcon(icon);

            ((Canvas) ScreenCanvas.getCanvas()).repaint();
        }
    }

    /**
     * Alert 2 plays only when ended is set and the account is connected; the repaint happens in
     * every case.
     */
    public final void setTyping(Contact contact, boolean ended) {
        if (ended
         && contact.getAccount().isConnected()) {
            Alerts.play(2);
        }

        mainCanvas.requestRepaint();
    }

    public final void updateTitle() {
        mainCanvas.updateTitle();
    }

    public final Contact getCurrentItem() {
        return currentItem;
    }

    public final void setCurrentItem(Contact item) {
        currentItem = item;
    }

    /**
     * Minimising is offered when device option 0 or option 4 is on; the menu entry 13 and the
     * hidden check in addMessage both rely on it.
     */
    private static boolean canMinimize() {
        return Device.isOptionOn((byte) 0)
                || Device.isOptionOn((byte) 4);
    }

    /**
     * Rebuilds the menu first, then sets selection 7 before showing it.
     */
    public final void showMenu() {
        buildMainMenu();

        mainMenu.setSelected(7);

        mainMenuView.show();
    }

    /**
     * Fills the account part of a menu. With self set, the account is not used and may be null; the
     * entries then show the global mode and type and stop after entry 21.
     */
    public final void fillAccountMenu(OptionList list, Account account, boolean self) {
        list.addLocalized("N4", null, 7);

        if (self) {
            list.addLocalized("E", null, 8);

            // In self mode the icons come from the global mode and type fields instead of an
            // account.
            list.setEntryLocalized(7, "N4",
                    new StatusIcons(null).iconAt((byte) mode));

            XStatusIcon writer = new XStatusIcon();
            writer.setType((byte) type);

            list.setEntryLocalized(8, "E", writer.getIcon());
        } else {
            list.setEntryLocalized(7, "N4", account.getIcon());
        }
        list.markSubmenu(7);
        list.markSubmenu(8);

        if (self) {
            list.addLocalized("06", null, 21);
            list.markSubmenu(21);

            return;
        }

        // ICQ accounts get entry 9 and, when more than one language exists, entry 16; the icons of
        // both are set at the end of the method.
        if (account instanceof IcqAccount) {
            list.addLocalized("v0", null, 9);
            list.markSubmenu(9);

            if (1 < Languages.getLanguages().length) {
                list.addLocalized("L0", null, 16);
                list.markSubmenu(16);
            }
        }

        // online requires connected and not connecting, so entries 3, 15 and 10 stay out while a
        // connection is in progress.
        boolean online = account.isConnected()
                && !account.isConnecting();
        if (online) {
            boolean roster = true;
            // For XMPP, protocols 12 and 13 leave out entry 15 and protocol 13 also leaves out
            // entry 3; accounts of other classes get 15 and 10 but never 3.
            if (account instanceof XmppAccount) {
                switch (((XmppAccount) account).info.protocol) {
                case 12:
                case 13:
                    roster = false;
                    break;
                default:
                    break;
                }

                boolean group = true;
                switch (((XmppAccount) account).info.protocol) {
                case 13:
                    group = false;
                    break;
                default:
                    break;
                }

                if (group) {
                    list.addLocalized("G4", null, 3);
                }
            }

            if (roster) {
                list.addLocalized("C3", null, 15);
            }

            list.addLocalized("m3", null, 10);
            list.markSubmenu(10);
        }

        if (account instanceof IcqAccount) {
            list.setEntryLocalized(16, "L0",
                    ((IcqAccount) account).language.icon());
            list.setEntryLocalized(9, "v0",
                    AccountIcons.xStatusIcon(account));
        }
    }

    /**
     * Synchronized so concurrent rebuilds do not interleave clear and add on the shared list. The
     * entry 22 label depends on whether a filter is active.
     */
    private synchronized void buildMainMenu() {
        int selection = mainMenuView.getSelection();

        mainMenu.clear();

        mainMenu.addLocalized("33", null, 6);

        fillAccountMenu(mainMenu, null, true);

        mainMenu.addLocalized(MainCanvas.isFilterActive()
                ? "u2" : "v2", null, 22);

        mainMenu.addLocalized("V3", null, 4);
        mainMenu.markSubmenu(4);

        mainMenu.addLocalized("G0", null, 14);

        mainMenu.addLocalized("m", null, 5);

        mainMenu.addLocalized("Z0", null, 12);

        if (canMinimize()) {
            mainMenu.addLocalized("x3", null, 13);
        }

        mainMenu.addLocalized("g2", null, 20);

        // Entry 14 is added with "G0" and relabelled here, so its text follows setting 150 after
        // each rebuild.
        boolean lit = AccountSettings.getBoolean(150);
        mainMenu.setEntryLocalized(14, lit ? "G0" : "H0", null);

        mainMenu.setSelected(selection);

        mainMenuView.list = mainMenu;
        mainMenuView.refresh();
        mainMenuView.requestRepaint();
    }

    public static void rebuildMainMenu() {
        instance.buildMainMenu();
    }

    /**
     * In merged mode the meta account answers alone; otherwise any canvas account with such
     * messages gives true.
     */
    private boolean hasMessagesOfType(int flag) {
        if (null != getMetaAccount()) {
            return getMetaAccount().hasMessagesOfType(flag);
        }

        for (int i = 0; i < mainCanvas.getAccountCount(); ++i) {
            Account account = mainCanvas.getAccount(i);

            if (null != account
             && account.hasMessagesOfType(flag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sums getUnreadCount over the account's contacts.
     */
    private static int countUnread(Account account) {
        int count = 0;

        Vector items = account.contacts;
        for (int i = items.size() - 1; 0 <= i; --i) {
            Contact contact = (Contact) items.elementAt(i);

            count += contact.getUnreadCount();
        }

        return count;
    }

    /**
     * Example: separate accounts with 2 and 3 unread give 5; in merged mode only the meta
     * account's contacts are counted.
     */
    public final int countAllUnread() {
        if (null != getMetaAccount()) {
            return countUnread(getMetaAccount());
        }

        int count = 0;
        for (int i = 0; i < mainCanvas.getAccountCount(); ++i) {
            Account account = mainCanvas.getAccount(i);
            if (null != account) {
                count += countUnread(account);
            }
        }

        return count;
    }

    /**
     * Unless confirmed is set, unread messages first ask for confirmation through a dialog. That
     * dialog calls back into commandAction, which quits again with confirmed set.
     */
    private void quit(boolean confirmed) {
        // Open screens are dismissed before either the confirmation dialog or the exit dialog is
        // shown.
        ScreenCanvas.dismissAll();

        if (!confirmed) {
            int count = countAllUnread();
            if (0 < count) {
                DialogScreen.showWithListener(Resources.getString("L2"), this);
                return;
            }
        }

        DialogScreen.show(Resources.getString("g2"));

        // The exit runs on its own thread so the UI thread is not blocked.
        new Thread(this).start();
    }

    /**
     * Body of the exit thread started by quit.
     */
    public final void run() {
        Device.exit();
    }

    /**
     * The dialog OK does not return, so the filter checks below still run for that command. Filter
     * OK applies the box text and shows the list; filter close clears the filter.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (DialogScreen.isOkCommand(command)) {
            quit(true);
        }

        if (filterBox.isOkCommand(command)) {
            mainCanvas.setFilter(filterBox.getAllText());
            mainCanvas.show();

            return;
        }

        if (filterBox.isCloseCommand(command)) {
            mainCanvas.setFilter("");
        }
    }

    /**
     * Ids match those added by buildMainMenu and fillAccountMenu. Option 14 rebuilds the menu so
     * the backlight entry label follows the new setting.
     */
    public final void onOptionSelected(MenuView view, OptionList list, int id) {
        switch (id) {
        case 7:
            new StatusPicker(null).goBack();

            break;
        case 20:
            quit(false);

            break;
        case 8:
            new XStatusPicker().goBack();

            break;
        case 21:
            AccountList accountList = new AccountList();
            Vector accounts = collectAccounts();
            accountList.accounts = accounts;
            accountList.list = new OptionList();
            // Each entry uses its index as id, so a chosen id is a position in the accounts
            // Vector; a connecting account shows icon 0 instead of its own.
            for (int i = 0; i < accounts.size(); ++i) {
                Account account = (Account) accounts.elementAt(i);
                IconRef icon = account.getIcon();

                if (account.isConnecting()) {
                    icon = account.icons.iconAt((byte) 0);
                }

                accountList.list.add(account.getTitle(), icon, i);
                accountList.list.markSubmenu(i);
            }
            accountList.list.owner = accountList;

            new MenuView(accountList.list).show();

            break;
        case 4:
            SettingsScreen settings = new SettingsScreen();
            settings.buildMainMenu();
            new MenuView(settings.mainMenu).show();

            break;
        case 6:
            Device.reconnect();

            break;
        case 5:
            new TrafficScreen().goBack();

            break;
        case 12:
            aboutScreen.showAbout();
            aboutScreen.goBack();

            break;
        case 13:
            Device.setMinimized(true);

            break;
        case 14:
            Alerts.toggleBacklight(false);

            buildMainMenu();

            break;
        case 22:
            // With a filter active the filter box opens empty; otherwise the filter is cleared and
            // the list shown.
            if (MainCanvas.isFilterActive()) {
                filterBox.setAllText("");

                filterBox.goBack();
            } else {
                mainCanvas.setFilter("");
                mainCanvas.show();
            }

            break;
        }
    }

    /**
     * Fresh Vector of the non-null canvas entries in canvas order, read through the static
     * instance.
     */
    private static Vector collectAccounts() {
        int n = instance.mainCanvas.getAccountCount();
        Vector accounts = new Vector();
        for (int i = 0; i < n; ++i) {
            Account account = instance.mainCanvas.getAccount(i);
            if (null != account) {
                accounts.addElement(account);
            }
        }

        return accounts;
    }

    /**
     * Turning an account off lowers the global mode to 0 only when no account is still connected.
     * Turning one on raises the global mode only from 0, so e.g. global mode 2 with an account set
     * to 3 stays 2.
     */
    public final void updateAccountMode(Account account, int mode) {
        if (mode == 0) {
            account.changeStatus(mode, "");

            if (!hasConnectedAccount()) {
                this.mode = mode;
                mainCanvas.updateTitle();
            }
        } else {
            if (this.mode == 0) {
                this.mode = mode;
                mainCanvas.updateTitle();
            }

            account.changeStatus(mode, "");
        }
    }

    /**
     * connectedFlip is true only for a change from 0 to nonzero. Mode 0 cancels the pending sync
     * and disconnects every account and the meta account; a nonzero mode either starts the sync
     * (first flip with a protocol 15 account present) or goes through openMain.
     */
    public final void setMode(int mode) {
        boolean connectedFlip
                = this.mode == 0 && mode != 0;

        this.mode = mode;

        Vector accounts = collectAccounts();
        int n = accounts.size();

        if (this.mode == 0) {
            StorageSyncTask pending = pendingTask;
            if (null != pending) {
                pending.setReloadOnFinish(false);
            }
            pendingTask = null;

            for (int i = 0; i < n; ++i) {
                Account account = (Account) accounts.elementAt(i);

                account.disconnect();
            }

            Account metaAccount = getMetaAccount();
            if (null != metaAccount) {
                metaAccount.disconnect();
            }
        } else {
            AccountInfo selfInfo = findSelfInfo();

            // on the first switch away from mode 0 the stored records are synced first
            if (connectedFlip
             && null != selfInfo) {
                accounts = collectAccounts();
                Account selfAccount = null;
                for (int i = 0; i < accounts.size(); ++i) {
                    Account account = (Account) accounts.elementAt(i);
                    // Same search as findSelfInfo over the same accounts, so with selfInfo
                    // non-null an account is found.
                    if (15 == account.info.protocol) {
                        selfAccount = account;
                        break;
                    }
                }

                // A blank password here makes askForPasswords find at least this account, so the
                // prompt appears and the sync does not start.
                if (StringUtil.isBlank(selfAccount.getPassword())
                 && askForPasswords(false)) {
                    return;
                }

                pendingTask = new StorageSyncTask(selfInfo);
                // Marked to reload when it finishes; setMode(0) and applyToAll clear that mark.
                pendingTask.setReloadOnFinish(true);
                pendingTask.start();

                return;
            }

            openMain();
        }
    }

    /**
     * Shows the dialog list if any account has a blank password. Returns true in that case, so the
     * caller stops.
     */
    private static boolean askForPasswords(boolean always) {
        Vector accounts = collectAccounts();
        int n = accounts.size();
        for (int i = 0; i < n; ++i) {
            Account account = (Account) accounts.elementAt(i);

            if (StringUtil.isBlank(account.getPassword())) {
                // The prompt receives the whole account list, not only the account with the blank
                // password, along with the always flag.
                PasswordPrompt dialogs = new PasswordPrompt(accounts, always);
                dialogs.view.goBack();

                return true;
            }
        }

        return false;
    }

    /**
     * applyToAll runs only when no account has a blank password.
     */
    public final void openMain() {
        if (askForPasswords(true)) {
            return;
        }

        applyToAll();
    }

    public final void applyToAll() {
        // Any running sync is told not to reload, since the mode is applied directly now.
        StorageSyncTask pending = pendingTask;
        if (null != pending) {
            pending.setReloadOnFinish(false);
        }
        pendingTask = null;

        // The mode is taken from the batch rather than from the field. Accounts with no password
        // are skipped.
        AccountBatch batch = new AccountBatch(collectAccounts(), mode);
        Vector accounts = batch.accounts;
        for (int i = 0, n = accounts.size(); i < n; ++i) {
            Account account = (Account) accounts.elementAt(i);
            if (!StringUtil.isBlank(account.getPassword())) {
                account.changeStatus(batch.mode, "");
            }
        }
    }

    /**
     * The fields change before the write, so a failed write still updates memory and the accounts.
     * Record 1 of store "meta-opt" holds a byte type, then normalized name and description as UTF
     * strings, in the order loadMeta reads them.
     */
    public final void setMeta(int type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Only the low 8 bits are kept and readByte returns them signed, so e.g. type 200
            // reads back as -56.
            dos.writeByte(this.type);
            dos.writeUTF(StringUtil.normalize(this.name));
            dos.writeUTF(StringUtil.normalize(this.description));

            RecordStoreWrapper store = new RecordStoreWrapper("meta-opt");
            store.open(true);
            store.ensureRecord(1);
            store.writeRecord(1, bos.toByteArray());
            store.close();

            bos.close();
        } catch (Exception e) { }

        notifyAccounts();
    }

    /**
     * Pushes the current type, name and description to every canvas account.
     */
    private void notifyAccounts() {
        Vector accounts = collectAccounts();
        for (int i = 0; i < accounts.size(); ++i) {
            ((Account) accounts.elementAt(i)).setXStatus(type, name, description);
        }
    }

    public final int getMode() {
        return mode;
    }

    public final int getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Defaults are set first and replaced by the stored record when it exists; a failure midway
     * keeps whatever fields were already read. The mode is forced to 0 in every case.
     */
    public final void loadMeta() {
        mode = 0;
        type = 26;
        name = Resources.getString("G");
        description = Resources.getString("H");
        try {
            RecordStoreWrapper store = new RecordStoreWrapper("meta-opt");
            store.open(false);

            byte[] data = store.readRecord(1);
            store.close();

            if (null != data) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dais = new DataInputStream(bais);

                type = dais.readByte();
                name = dais.readUTF();
                description = dais.readUTF();

                bais.close();
            }
        } catch (Exception e) { }

        notifyAccounts();

        setMode(0);

        notifyAccounts();
    }

    /**
     * Returns the info of the first canvas account with protocol 15, or null when there is none.
     */
    public static AccountInfo findSelfInfo() {
        Vector accounts = collectAccounts();

        for (int i = 0; i < accounts.size(); ++i) {
            Account account = (Account) accounts.elementAt(i);

            if (15 == account.info.protocol) {
                return account.info;
            }
        }

        return null;
    }
}
