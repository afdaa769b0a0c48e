/*
 * Keeps one account's contact and group lists, its status and its connect progress, and writes the
 * lists to a record store named after the login. List changes go through insertContactNoSave,
 * removeFromGroups and detachContact, then usually save, which rewrites the whole store, and
 * onChanged, which asks AppController to reload the account. When metaAccount is set, setLists and
 * updateGroup merge the changed contacts into it while holding its lock. Status changes go from
 * changeStatus through applyStatus to the onStatusChanged hook. disconnect clears the progress,
 * calls onReset and sets every contact offline.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Base for one protocol account. It holds contacts and groups and stores them in a record store
 * keyed by login. When metaAccount is set, every list change is also merged into that meta account.
 * Subclasses supply the protocol hooks.
 */
public abstract class Account {
    public StatusIcons icons;
    public Vector contacts = new Vector();
    public Vector groups = new Vector();
    public AccountInfo info;
    public String password;
    public String login = "";
    public MetaAccount metaAccount = null;
    /**
     * Set by markConnecting and cleared by changeStatus when the new status leaves the account
     * neither connected nor connecting.
     */
    public boolean dirty = false;
    /**
     * 100 means not connecting. setConnectProgress maps any negative value to it, and isConnecting
     * compares against it.
     */
    public byte connectProgress = 100;
    /**
     * setConnState stores this and then runs onConnected whenever isConnected reports true.
     */
    public byte connState = 0;
    /**
     * Privacy mode (setting 93 by default): 1 visible list only, 2 all but the invisible list,
     * 3 roster only, 4 nobody.
     */
    public byte privacyMode;
    public Presence presence = new Presence();
    /**
     * Seconds since the epoch, written by touchTimestamp on every status change.
     */
    public long lastTouchedSeconds;
    /**
     * Retry budget for handleError, loaded from setting 91 by markConnecting and changeStatus.
     * Each retryable error takes one away, and a retry runs only while the budget stays above
     * zero.
     */
    private int retryCount;
    /**
     * Reused by every getXStatus call, so all callers share this one instance and see it
     * change on the next call.
     */
    private final AccountXStatus xStatus = new AccountXStatus();

    // Record store names are limited to 32 characters.
    private String recordStoreName() {
        // For example, a 40-character login gives a 43-character name, which is cut to its first
        // 32 characters.
        String name = "cl-" + login;
        if (32 < name.length()) {
            return name.substring(0, 32);
        } else {
            return name;
        }
    }

    public boolean hasLogin() {
        return !StringUtil.isEmpty(login);
    }

    /**
     * Falls back to the localized string q3 when the profile title is null or empty.
     */
    public final String getTitle() {
        String title;
        if (StringUtil.isEmpty(title = info.title)) {
            return Resources.getString("q3");
        }
        return title;
    }

    /**
     * A separately set password wins over the profile's one. setProfile drops it when the profile
     * carries its own password.
     */
    public final String getPassword() {
        if (password == null) {
            return info.password;
        } else {
            return password;
        }
    }

    public final void setProfile(AccountInfo info) {
        this.info = info;

        String name = info.login;
        String suffix = null;

        switch (info.protocol) {
            case 11:
                suffix = "@livejournal.com";
                break;
            case 12:
                suffix = "@ya.ru";
                break;
            case 13:
                suffix = "@vk.com";
                break;
            case 14:
                suffix = "@gmail.com";
                break;
            case 15:
                suffix = "@ralnerel.ru";
                break;
        }

        // Only protocol 13 logins of two or more characters that start with a digit get the "id"
        // prefix, and this happens before the suffix check.
        if (13 == info.protocol && 1 < name.length() && Character.isDigit(name.charAt(0))) {
            name = "id" + name;
            info.login = name;
        }

        if ((suffix != null) && (!StringUtil.isEmpty(name) && -1 == name.indexOf(64))) {
            name = name + suffix;
        }

        // An empty name gives an empty login, which load and save treat as having no store at all.
        login = StringUtil.isEmpty(name) ? "" : normalizeLogin(name);

        if (!StringUtil.isEmpty(info.password)) {
            password = null;
        }

        if (StringUtil.isEmpty(info.guid)) {
            // Uses the already normalized login, so subclasses that change normalizeLogin also
            // change newly generated guids.
            info.guid = info.protocol + "." + login.replace('@', '$');
        }
    }

    /**
     * Hook for subclasses, called only with a non-empty login. The base version returns it
     * unchanged.
     */
    protected String normalizeLogin(String login) {
        return login;
    }

    public final IconRef getIcon() {
        // With no connection and not connecting, the default presence icon is shown whatever the
        // stored code is.
        if (isConnected() || isConnecting()) {
            return icons.iconFor(presence);
        } else {
            return icons.iconFor(Presence.DEFAULT);
        }
    }

    public final void clearContacts() {
        // Only the account's list is replaced. The groups keep their own contact vectors.
        contacts = new Vector();
    }

    /**
     * Takes the given vectors as the account's lists rather than copying them. The order matters:
     * open chats are refreshed first, then each group rebuilds its contacts from the new list,
     * then the meta merge runs, and onChanged comes last.
     */
    public final void setLists(Vector groups, Vector contacts) {
        this.contacts = contacts;
        this.groups = groups;

        OpenChats.INSTANCE.refreshItemsFor(this);

        for (int i = 0; i < groups.size(); ++i) {
            ((ContactGroup) groups.elementAt(i)).refreshContacts();
        }

        if (this.metaAccount != null) {
            // The merge, the meta group refreshes and addMissingContacts all run under the one lock.
            synchronized (this.metaAccount.lock) {
                MetaContactMerger merger = new MetaContactMerger(this.metaAccount);
                merger.mergeContacts(contacts);

                Vector mergedGroups = merger.groups;
                for (int i = 0; i < mergedGroups.size(); ++i) {
                    ((ContactGroup) mergedGroups.elementAt(i)).refresh();
                }

                merger.addMissingContacts(this);
            }
        }

        onChanged();
    }

    /**
     * Marks the filter as changed only when no filter is active, then has AppController reload
     * this account.
     */
    protected void onChanged() {
        if (!MainCanvas.isFilterActive()) {
            MainCanvas.filterChanged = true;
        }

        AppController.getInstance().reloadAccount(this);
    }

    /**
     * Unlike setLists, only this group's contacts are merged, and only the matching meta group is
     * refreshed. The meta account is reloaded after the lock is released.
     */
    public final void updateGroup(ContactGroup group) {
        group.refreshContacts();
        group.refresh();

        if (this.metaAccount != null) {
            synchronized (this.metaAccount.lock) {
                MetaContactMerger merger = new MetaContactMerger(this.metaAccount);
                merger.mergeContacts(group.contacts);
                this.metaAccount.metaGroupFor(group).refresh();
            }

            AppController.getInstance().reloadAccount(this.metaAccount);
        }

        onChanged();
    }

    public final void setContactTyping(String name, boolean typing) {
        Contact contact;
        // An unknown name is created only when typing starts and setting 158 is off. Typing that
        // stops for an unknown name does nothing.
        if ((contact = findContact(name)) == null && typing) {
            if (AccountSettings.getBoolean(158)) {
                return;
            }
            // A contact created here starts pending auth and is inserted without saving the store.
            contact = getOrCreateContact(name, name);
            insertContactNoSave(contact);
        }

        applyTyping(contact, typing);
    }

    private static void applyTyping(Contact contact, boolean typing) {
        if (contact == null) {
            return;
        }

        // Only a real change runs the update hooks and setTyping, so repeating the same mark is a
        // no-op.
        if (contact.isTyping() != typing) {
            contact.setTyping(typing);
            contact.onUpdated();

            if (contact.hasActiveSession()) {
                contact.getOrCreateSession().typingChanged();
            }

            AppController.getInstance().setTyping(contact, typing);
        }
    }

    /**
     * Contacts that are filtered out are skipped, so their messages never make this true.
     */
    public final boolean hasMessagesOfType(int type) {
        for (int i = contacts.size() - 1; i >= 0; --i) {
            Contact contact;
            if ((contact = (Contact) contacts.elementAt(i)).isFilteredOut()) {
                continue;
            }

            if (contact.hasMessagesOfType(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact, case-sensitive match on the user id. The list is scanned from the end, so a duplicate
     * id returns the later entry.
     */
    public final Contact findContact(String name) {
        for (int i = contacts.size() - 1; i >= 0; --i) {
            Contact contact;
            if ((contact = (Contact) contacts.elementAt(i)).getUserId().equals(name)) {
                return contact;
            }
        }

        return null;
    }

    public final ContactGroup findGroupById(int id) {
        for (int i = groups.size() - 1; i >= 0; --i) {
            ContactGroup group;
            if ((group = (ContactGroup) groups.elementAt(i)).groupId == id) {
                return group;
            }
        }

        return null;
    }

    /**
     * Case-sensitive name match. When names repeat, the group nearest the end wins.
     */
    public ContactGroup findGroup(String name) {
        for (int i = groups.size() - 1; i >= 0; --i) {
            ContactGroup group;
            if ((group = (ContactGroup) groups.elementAt(i)).name.equals(name)) {
                return group;
            }
        }

        return null;
    }

    public final boolean containsContact(Contact contact) {
        // Any result other than -1 from ByteCodec.indexOf counts as present.
        if (-1 != ByteCodec.indexOf(contacts, contact)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The argument is true only when the change crosses between a code 12 or 13 status and any
     * other status.
     */
    protected abstract void onStatusChanged(boolean privacyChanged);

    /**
     * Code 0 disconnects. Otherwise the status is recorded first. If the account is then neither
     * connected nor connecting, dirty is cleared, the retry budget is reset, and disconnect
     * is followed by onDisconnect.
     */
    public final void changeStatus(int statusCode, String statusText) {
        if (statusCode == 0) {
            disconnect();
        } else {
            applyStatus(statusCode, statusText);

            if (isConnected() || isConnecting()) {
                return;
            }

            dirty = false;
            retryCount = AccountSettings.getInt(91);

            disconnect();
            onDisconnect();
            touchTimestamp();
        }
    }

    /**
     * Records the status in the profile and in the presence even while offline. The protocol hook
     * runs only when connected. For example, 12 to 13 passes false, and 0 to 12 passes true.
     */
    public final void applyStatus(int statusCode, String statusText) {
        byte oldStatus = info.statusCode;
        info.statusCode = (byte) statusCode;
        info.statusText = statusText;
        touchTimestamp();

        presence.setCode((byte) statusCode);

        if (isConnected()) {
            boolean wasPrivacy = isPrivacyStatus(oldStatus);
            boolean isPrivacy = isPrivacyStatus(info.statusCode);
            onStatusChanged(wasPrivacy ^ isPrivacy);
        }
    }

    private static boolean isPrivacyStatus(byte statusCode) {
        switch (statusCode) {
            case 12:
            case 13:
                return true;
            default:
                return false;
        }
    }

    public final void setConnState(byte connState) {
        this.connState = connState;

        if (isConnected()) {
            onConnected();
        }
    }

    public void onStatusText(String text) {
    }

    /**
     * For example, -5 becomes 100 (not connecting), while 200 is stored as the byte -56, which
     * isConnecting reports as connecting.
     */
    public final void setConnectProgress(int progress) {
        // Values above 127 also wrap when narrowed to a byte.
        if (progress < 0) {
            progress = 100;
        }

        connectProgress = (byte) progress;
        AppController.getInstance().getMainCanvas().requestRepaint();
    }

    public final boolean isConnecting() {
        if (100 != connectProgress) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * While offline, the x-status is only stored in the profile. onProfileChanged sends it only
     * when connected.
     */
    public final void setXStatus(int type, String title, String text) {
        info.xStatusType = (byte) type;
        info.xStatusTitle = title;
        info.xStatusText = text;

        if (isConnected()) {
            onProfileChanged();
        }
    }

    public final AccountXStatus getXStatus() {
        xStatus.setType(info.xStatusType);
        xStatus.setText(info.xStatusTitle, info.xStatusText);
        return xStatus;
    }

    /**
     * Default label shown next to the user id, for example by ContactStatusScreen.setContact.
     * Subclasses can override it.
     */
    public String getUserIdLabel() {
        return "UIN";
    }

    public abstract boolean isConnected();

    protected abstract void onConnected();

    protected abstract void onDisconnect();

    protected abstract void onReset();

    /**
     * The connect progress is cleared before onReset, and then every contact is set offline.
     * Groups are refreshed only when setting 136 is on and a filter is active.
     */
    public final void disconnect() {
        // Setting -1 stores 100, so isConnecting is already false when onReset runs.
        setConnectProgress(-1);
        onReset();

        int i = contacts.size() - 1;

        while (i >= 0) {
            ((Contact) contacts.elementAt(i)).setOffline();
            --i;
        }

        if (AccountSettings.getBoolean(136) && MainCanvas.isFilterActive()) {
            for (i = groups.size() - 1; i >= 0; --i) {
                ((ContactGroup) groups.elementAt(i)).refresh();
            }
        }

        // Traffic counters are saved on every disconnect, and any failure there is kept quiet.
        TrafficMonitor.getInstance().saveQuietly();
        onChanged();
    }

    protected abstract void setContactName(Contact contact, String nickname);

    public final void touchTimestamp() {
        lastTouchedSeconds = System.currentTimeMillis() / 1000L;
    }

    public final void setPrivacyMode(byte mode) {
        this.privacyMode = mode;
    }

    /**
     * Marks the account as wanting a connection and refills the retry budget that handleError
     * uses.
     */
    public final void markConnecting() {
        dirty = true;
        retryCount = AccountSettings.getInt(91);
    }

    protected abstract void onProfileChanged();

    /**
     * An unknown sender that MessageFilter matches is dropped. Any other unknown sender is created
     * pending auth and inserted without a save. Contacts in the ignore list are dropped. Typing is
     * cleared before delivery.
     */
    public final void receiveMessage(ChatMessage message) {
        Contact contact;
        if ((contact = findContact(message.getUserId())) == null && MessageFilter.matches(this, message)) {
            return;
        }

        if (contact == null) {
            String key = message.getUserId();
            contact = getOrCreateContact(key, key);
            insertContactNoSave(contact);
        }

        // createContact may return null, and then the message is dropped.
        if (contact == null) {
            return;
        }

        if (contact.isInIgnoreList()) {
            return;
        }

        applyTyping(contact, false);

        // Messages consisting only of whitespace are not delivered.
        if (message instanceof TextMessage) {
            // Any char at or below ' ' counts as blank, so a body of only tabs, newlines or
            // control characters is dropped as well.
            boolean empty = true;
            String s = message.getBody();
            int i = 0;
            while (true) {
                if (i < s.length()) {
                    if (' ' < s.charAt(i)) {
                        empty = false;
                        break;
                    }
                    ++i;
                    continue;
                }
                break;
            }
            if (empty) {
                return;
            }
        }

        AppController.getInstance().addMessage(contact, message);
    }

    /**
     * Does nothing for an unknown name or when isSubscribed already equals the new value. Flag 2
     * is set when authorization is revoked and cleared when it is granted. A revoked contact is
     * also set offline.
     */
    public final void setContactAuthorized(String name, boolean authorized) {
        Contact contact;
        if ((contact = findContact(name)) == null) {
            return;
        }

        if (authorized == contact.isSubscribed()) {
            return;
        }

        contact.setFlag((byte) 2, authorized ? false : true);
        if (!authorized) {
            contact.setOffline();
        }

        AppController.getInstance().enqueueItemQuiet(contact);
    }

    /**
     * An error is retryable only when setting 149 is on, the error is fatal, and its code is
     * outside 110 to 117 and is neither 127 nor 140. With budget left, the account disconnects,
     * rotates login hosts and calls onDisconnect instead of reporting the error. Otherwise a fatal
     * error disconnects, and the error is tagged with the login and reported.
     */
    public final void handleError(AppException error) {
        Alerts.play(5);
        AppException errorCopy = error;
        boolean retryable = AccountSettings.getBoolean(149) && errorCopy.fatal &&
                (errorCopy.code < 110 || errorCopy.code > 117) &&
                (errorCopy.code != 127) &&
                (errorCopy.code != 140);

        if (retryable) {
            --retryCount;

            if (0 < retryCount) {
                int code = error.code;
                if (121 == code || 118 == code) {
                    try {
                        // Waits before retrying codes 121 and 118, 10 more seconds per retry used,
                        // up to 120. With setting 91 at 5, the first retry leaves the budget at 4
                        // and waits (5-4)*10 = 10 seconds. This blocks the calling thread, and an
                        // interrupt only ends the wait early.
                        Thread.sleep(Math.min((AccountSettings.getInt(91) - retryCount) * 10, 120) * 1000);
                    } catch (Exception ignored) {
                    }
                }

                disconnect();
                AccountSettings.rotateLoginHosts();
                onDisconnect();
                return;
            }
        }

        if (error.fatal) {
            disconnect();
        }

        error.login = login;
        AppController.getInstance().resetIfIdle();
        AppException.report(error);
    }

    /**
     * The protocol rename runs before the local name changes, and the store is saved after.
     */
    public final void setGroupName(ContactGroup group, String name) {
        renameGroup(group, name);
        group.name = name;
        save();
    }

    protected abstract void renameGroup(ContactGroup group, String name);

    protected abstract void onContactMoved(Contact contact, ContactGroup group);

    /**
     * The protocol hook sees the old group before the local move. A null group leaves the contact
     * in no group.
     */
    public final void moveContact(Contact contact, ContactGroup group) {
        onContactMoved(contact, group);
        removeFromGroups(contact);
        contact.setGroup(group);

        if (group != null) {
            group.addContact(contact);
        }

        save();
        AppController.getInstance().replaceItemQuiet(contact);
    }

    protected void beforeContactAdded(Contact contact) {
    }

    protected void onContactAdded(Contact contact) {
    }

    /**
     * Clears pending auth before inserting, saves, and only then calls the protocol hook.
     */
    public final void addContact(Contact contact) {
        beforeContactAdded(contact);
        contact.setPendingAuth(false);
        insertContactNoSave(contact);
        save();
        onContactAdded(contact);
    }

    /**
     * Unlike addContact, this neither saves nor clears pending auth nor calls the hooks.
     */
    public final void insertContact(Contact contact) {
        insertContactNoSave(contact);
    }

    /**
     * Unlike insertContactNoSave, group membership is left alone when the contact is already in
     * its own group. The contact is also put first in the view instead of being replaced there.
     */
    public final void attachContact(Contact contact) {
        if (contact == null) {
            return;
        }

        if (!containsContact(contact)) {
            contacts.addElement(contact);
        }

        ContactGroup group;
        if ((group = contact.getGroup()) != null) {
            if (-1 == ByteCodec.indexOf(group.contacts, contact)) {
                removeFromGroups(contact);
                group.addContact(contact);
            }
        } else {
            removeFromGroups(contact);
        }

        AppController.getInstance().addItemFirst(contact);
    }

    /**
     * The contact is taken out of a group before it is added to the one it names, so calling this
     * after setGroup moves it. A contact that is already listed is not added twice.
     */
    public final void insertContactNoSave(Contact contact) {
        if (contact == null) {
            return;
        }

        removeFromGroups(contact);

        ContactGroup group;
        if ((group = contact.getGroup()) != null) {
            group.addContact(contact);
        }

        if (!containsContact(contact)) {
            contacts.addElement(contact);
        }

        AppController.getInstance().replaceItem(contact);
    }

    /**
     * Stops after the first group that held the contact, so at most one membership is removed per
     * call.
     */
    private void removeFromGroups(Contact contact) {
        Vector groups = this.groups;
        for (int i = 0; i < groups.size(); ++i) {
            if (((ContactGroup) groups.elementAt(i)).contacts.removeElement(contact)) {
                return;
            }
        }
    }

    public final void unlinkContact(Contact contact) {
        detachContact(contact);
    }

    private void detachContact(Contact contact) {
        // Does nothing for a contact that is not in the list. With metaAccount set, the contact
        // leaves its meta contact, and an emptied meta contact is removed. destroy and save follow
        // either way.
        if (!containsContact(contact)) {
            return;
        }

        contacts.removeElement(contact);
        removeFromGroups(contact);

        if (metaAccount == null) {
            AppController.getInstance().addItemFirstQuiet(contact);
        } else {
            MetaAccount meta = metaAccount;
            MetaContact metaContact = meta.findMetaContact(contact);
            if (metaContact != null) {
                metaContact.removeSubContact(contact);

                if (metaContact.isEmpty()) {
                    meta.removeContact(metaContact);
                }
            }
        }

        contact.destroy();
        save();
    }

    /**
     * The protocol hook runs before the local change. The store is saved afterwards.
     */
    public final void addGroup(ContactGroup group) {
        onGroupAdded(group);
        groups.addElement(group);
        AppController.getInstance().showGroup(group);
        save();
    }

    public final void removeGroup(ContactGroup group) {
        onGroupRemoved(group);
        groups.removeElement(group);
        AppController.getInstance().hideGroup(group);
        save();
    }

    protected abstract void onGroupAdded(ContactGroup group);

    protected abstract void onGroupRemoved(ContactGroup group);

    /**
     * A pending-auth contact is removed locally even while offline, and no hooks run. Any other
     * contact needs a connection and is wrapped by beforeContactRemoved and onContactRemoved.
     * onContactRemoved runs even when detachContact finds nothing to remove.
     */
    public final void removeContact(Contact contact) {
        boolean notified = false;

        if (!contact.isPendingAuth()) {
            if (!isConnected()) {
                return;
            }

            notified = true;
            beforeContactRemoved(contact);
        }

        detachContact(contact);

        if (notified) {
            onContactRemoved(contact);
        }
    }

    protected void beforeContactRemoved(Contact contact) {
    }

    protected void onContactRemoved(Contact contact) {
    }

    /**
     * An empty name is ignored. A contact not in the list only gets the nickname, with no save. A
     * contact that is not pending auth needs a connection, and the new name is sent through
     * setContactName before the local change.
     */
    public final void renameContact(Contact contact, String name) {
        if (StringUtil.isEmpty(name)) {
            return;
        }

        if (!containsContact(contact)) {
            contact.setNickname(name);
            return;
        }

        if (!contact.isPendingAuth()) {
            if (!isConnected()) {
                return;
            }

            setContactName(contact, name);
        }

        contact.setNickname(name);
        save();
        AppController.getInstance().enqueueItemSilent(contact);
    }

    /**
     * Does nothing without a login or while connected, so the lists in memory are kept. If no
     * store exists, the lists also stay as they are. Record 1 must hold the header string, record
     * 2 goes to readExtra, and each later record holds tagged entries: 0 for a contact and 1 for a
     * group (int id, UTF name, boolean expanded).
     */
    public void load() {
        if ("".equals(login)) {
            return;
        }
        if (isConnected()) {
            return;
        }

        try {
            String[] stores = RecordStore.listRecordStores();
            String targetName = recordStoreName();

            boolean found = false;
            for (int i = 0; i < stores.length; ++i) {
                if (targetName.equals(stores[i])) {
                    found = true;
                    break;
                }
            }

            if (found) {
                Account account = this;

                RecordStore rs;
                Vector newContacts = new Vector();
                Vector newGroups = new Vector();

                rs = RecordStore.openRecordStore(account.recordStoreName(), false);
                try {
                    byte[] header = rs.getRecord(1);
                    ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
                    DataInputStream headerIn = new DataInputStream(headerStream);
                    // A header mismatch throws into the catch below, so the account ends up with
                    // empty lists.
                    if (!headerIn.readUTF().equals("1.3.85")) {
                        throw new Exception();
                    }

                    account.readExtra(rs.getRecord(2));

                    // Records are read by id from 3 upward, which matches save writing the records
                    // in order into a freshly created store.
                    for (int i = 3; i <= rs.getNumRecords(); ++i) {
                        try {
                            byte[] data;
                            if ((data = rs.getRecord(i)) == null) {
                                continue;
                            }
                            if (0 == data.length) {
                                continue;
                            }

                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream in = new DataInputStream(bais);

                            // One record can hold many entries, so entries are read until the
                            // record's bytes are used up.
                            while (0 < in.available()) {
                                int tag = in.readByte();

                                switch (tag) {
                                    case 0:
                                        newContacts.addElement(account.readContact(in));
                                        break;
                                    case 1: {
                                        DataInputStream dis = in;
                                        Account owner = account;
                                        int groupId = dis.readInt();
                                        String name = dis.readUTF();
                                        ContactGroup cg = owner.createGroup(name);
                                        cg.setGroupId(groupId);
                                        cg.setExpanded(dis.readBoolean());
                                        newGroups.addElement(cg);
                                        break;
                                    }
                                }
                            }
                        } catch (EOFException ignored) {
                        }
                    }
                } catch (Exception e) {
                    // Any other failure drops everything read so far, and the account gets empty
                    // lists.
                    newContacts = new Vector();
                    newGroups = new Vector();
                }

                rs.closeRecordStore();
                account.setLists(newGroups, newContacts);
            }
        } catch (Exception ignored) {
            // Failing to list or open the store also leaves the account with empty lists.
            setLists(new Vector(), new Vector());
        }
    }

    /**
     * Rebuilds the store from scratch while holding this object's lock, so two saves cannot
     * interleave their records. Deleting first means a new store numbers its records from 1, as
     * load expects. If writing fails, the store is deleted, so no partial store remains.
     */
    public final void save() {
        if ("".equals(login)) {
            return;
        }

        synchronized (this) {
            try {
                RecordStore.deleteRecordStore(recordStoreName());
            } catch (Exception ignored) {
            }

            boolean failed = false;
            RecordStore out = null;

            try {
                out = RecordStore.openRecordStore(recordStoreName(), true);
                Account account = this;
                RecordStore rs = out;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF("1.3.85");

                byte[] header = baos.toByteArray();
                rs.addRecord(header, 0, header.length);
                baos.reset();

                byte[] extra = account.buildExtra();
                rs.addRecord(extra, 0, extra.length);
                baos.reset();

                int numContacts = account.contacts.size();
                int totalCount = numContacts + account.groups.size();

                // Contacts are written first and groups after them, each with its tag byte, into
                // one shared buffer.
                for (int i = 0; i < totalCount; ++i) {
                    if (i < numContacts) {
                        dos.writeByte(0);
                        account.writeContact(dos, (Contact) account.contacts.elementAt(i));
                    } else {
                        dos.writeByte(1);
                        ContactGroup group = (ContactGroup) account.groups.elementAt(i - numContacts);
                        DataOutputStream groupOut = dos;
                        groupOut.writeInt(group.groupId);
                        groupOut.writeUTF(group.name);
                        groupOut.writeBoolean(group.expanded);
                    }

                    // A record is written once the buffer holds at least 4000 bytes, or after the
                    // last entry. For example, at about 100 bytes per contact, each record holds
                    // about 40 contacts. With no contacts and no groups, only the header and extra
                    // records are written.
                    if (0xFA0 <= baos.size() || i == totalCount - 1) {
                        byte[] chunk = baos.toByteArray();
                        rs.addRecord(chunk, 0, chunk.length);
                        baos.reset();
                    }
                }
            } catch (Exception ignored) {
                failed = true;
            }

            try {
                out.closeRecordStore();
            } catch (Exception ignored) {
            }

            if (failed) {
                try {
                    RecordStore.deleteRecordStore(recordStoreName());
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the fields in the order writeContact writes them: UTF id, UTF nickname, int group id,
     * flag byte. A subclass that overrides one of the two must override the other to match.
     */
    protected Contact readContact(DataInputStream dis) throws IOException {
        String id = dis.readUTF();
        String name = dis.readUTF();
        int groupId = dis.readInt();
        byte flags = dis.readByte();

        Contact contact;
        (contact = createContact(id, name)).setGroupId(groupId);
        contact.setFlags(flags);

        return contact;
    }

    /**
     * Receives record 2 on load. It is the counterpart of buildExtra, and the base ignores the
     * data.
     */
    protected void readExtra(byte[] data) throws IOException {
    }

    /**
     * Its bytes become record 2 on save. The base writes an empty record.
     */
    protected byte[] buildExtra() throws IOException {
        return new byte[0];
    }

    protected void writeContact(DataOutputStream dos, Contact contact) throws IOException {
        dos.writeUTF(contact.getUserId());
        dos.writeUTF(contact.getNickname());
        dos.writeInt(contact.getGroupId());
        dos.writeByte(contact.getFlags());
    }

    public abstract ContactGroup createGroup(String name);

    protected abstract Contact createContact(String id, String name);

    /**
     * A new contact is not added to the list; callers insert it. It starts pending auth and is
     * set offline when it has no status.
     */
    public final Contact getOrCreateContact(String id, String nickname) {
        Contact existing;
        if ((existing = findContact(id)) != null) {
            return existing;
        }

        Contact created;
        if ((created = createContact(id, nickname)) != null) {
            created.setPendingAuth(true);
            if (null == created.getStatus()) {
                created.setOffline();
            }
        }

        return created;
    }

    /**
     * Uses the id as the nickname too. Like getOrCreateContact, it does not insert a new contact
     * into the list.
     */
    public final Contact ensureContact(String id) {
        return getOrCreateContact(id, id);
    }

    public final void submitTask(Dialog dialog) {
        processTask(dialog);
    }

    protected abstract void processTask(Dialog dialog);

    public void onPayload(UploadTask upload, String localPath, String filename) {
    }

    public void onPacket(ContactInfo event) {
    }

    public abstract void onMessage(ContactInfo event);

    public void onRefresh() {
    }

    /** An entry of the account's menu (AccountMenu) that the protocol carries out. */
    public void handleCommand(int id) {
    }
}
