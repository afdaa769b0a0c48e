/*
 * Downloads a user's stored data over HTTP, rebuilds the local account list from it and, when a
 * meta account exists, rebuilds that meta account's groups and contacts. run executes on its own
 * thread under a class-wide lock. fetchUrl fetches the reply, findBlock picks a typed block,
 * stripHeader and decompress turn it into a plain payload, and the parsing loops feed
 * AccountSettings and MetaAccount.saveLists. Access failures are reported through AppException,
 * other failures end the sync quietly, and afterwards the main screen can be reopened.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class StorageSyncTask implements Runnable {

    /**
     * When true, run reopens the main screen after the sync, whether or not it succeeded.
     */
    private boolean reloadOnFinish;

    private String login;

    private String password;

    /**
     * The login exactly as the account stores it, used to replace Jabber-family records whose
     * login equals the normalized one.
     */
    private String username;

    /**
     * Set by fetchUrl only when the server answers with a non-200 status; run uses it to choose
     * the error code.
     */
    private int httpStatus = 0;

    /**
     * Shared by all instances, so two syncs started close together run one after the other instead
     * of interleaving their writes to the account settings.
     */
    private static Object LOCK = new Object();

    public StorageSyncTask(final AccountInfo info) {

        String login = info.login;

        username = info.login;

        // A login without '@' gets a fixed default domain before normalization, so the credentials
        // carry a full address.
        if (-1 == login.indexOf('@')) {
            login = new StringBuffer().append(login).append("@ralnerel.ru").toString();
        }

        this.login = XmppStream.normalize(login);
        this.password = info.password;
        this.reloadOnFinish = false;
    }

    public final void setReloadOnFinish(final boolean reloadOnFinish) {
        this.reloadOnFinish = reloadOnFinish;
    }

    /**
     * Executes run on a new thread, so the caller returns at once.
     */
    public final void start() {
        new Thread(this).start();
    }

    public final void run() {

        synchronized (LOCK) {

            StorageSyncTask self = this;

            // The label lets break sync skip all remaining work while still reaching the
            // reloadOnFinish check below.
            sync:
            try {
                final MetaAccount metaAccount = AppController.getInstance().getMetaAccount();

                // With an empty password nothing is fetched, and the sync does nothing but the
                // optional reload.
                if (!StringUtil.isEmpty(self.password)) {

                    byte[] reply = null;

                    final String baseUrl = "https://storage.ralnerel.ru/storage/read_storage_data3.php?xmlns=http%3A%2F%2Fqip.ru%2Fpk";

                    try {
                        // fetchUrl returns null for failures inside its request. An exception that
                        // reaches this point, such as one from opening the connection, ends the
                        // sync without a report.
                        reply = self.fetchUrl(baseUrl, self.login, self.password);
                    } catch (Exception err) {
                        break sync;
                    }

                    if (null == reply) {
                        // A 403 status maps to code 111. Every other failure maps to 128,
                        // including one where no status was recorded and httpStatus is still 0.
                        throw new AppException(403 == httpStatus ? 111 : 128, httpStatus, (byte) 0);
                    } else {

                        // Block 32769 carries the accounts; its payload loses a 38-byte header and
                        // is then inflated.
                        final byte[] accountsBlock = StorageSyncTask.decompress(StorageSyncTask.stripHeader(StorageSyncTask.findBlock(reply, 32769)));

                        // The accounts payload starts with byte 42, then a string ending at the
                        // splitter sequence, then length-prefixed account records. Any other first
                        // byte leaves the stored accounts as they are.
                        if (42 == accountsBlock[0]) {
                            final byte[] splitter =
                                    "F088BADFAD5545C48FC99C21CC4A7353".getBytes();
                            final int idx = indexOfBytes(accountsBlock, splitter);
                            StringUtil.fromBytes(accountsBlock, 1, idx - 1);

                            int offset = idx + splitter.length;

                            while (offset < accountsBlock.length) {
                                // Each record is a 4-byte length followed by fields made of a
                                // 2-byte type and a 4-byte length. A record length of 0 ends the
                                // list.
                                final int length = (int) ByteCodec.readInt(accountsBlock, offset);
                                offset += 4;

                                if (0 == length) {
                                    break;
                                }

                                String guid = null;

                                String login = null;
                                String password = null;
                                String host = null;
                                String server = null;
                                boolean isServerEnabled = false;

                                boolean autoLogin = false;

                                int pos = offset;
                                // end bounds the field walk to this record, while offset keeps
                                // pointing at its start until it advances by length below.
                                final int end = offset + length;

                                while (pos < end) {
                                    final int type = ByteCodec.readUnsignedShort(accountsBlock, pos);
                                    pos += 2;

                                    final int fieldLength = (int) ByteCodec.readInt(accountsBlock, pos);
                                    pos += 4;

                                    switch (type) {
                                        case 7:
                                            guid = StringUtil.fromBytes(accountsBlock, pos, fieldLength);
                                            break;

                                        case 6:
                                            StringUtil.fromBytes(accountsBlock, pos, fieldLength);
                                            break;

                                        case 8:
                                            autoLogin = 0 != accountsBlock[pos];
                                            break;

                                        // Type 3 holds nested fields whose type and length are
                                        // both 2 bytes. Login, password, server and host values
                                        // are decoded in place with a starting key of 1.
                                        case 3: {

                                            int fieldPos = pos;
                                            final int fieldEnd = pos + fieldLength;

                                            while (fieldPos < fieldEnd) {
                                                final int controlType = ByteCodec.readUnsignedShort(accountsBlock, fieldPos);
                                                fieldPos += 2;

                                                final int len = ByteCodec.readUnsignedShort(accountsBlock, fieldPos);
                                                fieldPos += 2;

                                                switch (controlType) {
                                                    case 1:
                                                        login = StorageSyncTask.decodeString(accountsBlock, fieldPos, len, 1);
                                                        break;

                                                    case 2:
                                                        password = StorageSyncTask.decodeString(accountsBlock, fieldPos, len, 1);
                                                        break;

                                                    case 3:
                                                        server = StorageSyncTask.decodeString(accountsBlock, fieldPos, len, 1);
                                                        break;

                                                    case 4:
                                                        isServerEnabled = 0 != accountsBlock[fieldPos];
                                                        break;

                                                    case 7:
                                                        host = StorageSyncTask.decodeString(accountsBlock, fieldPos, len, 1);
                                                        break;
                                                }
                                                // Advancing by len even for unknown types skips them
                                                // without breaking the walk; the outer field loop
                                                // does the same with fieldLength.
                                                fieldPos += len;
                                            }
                                            break;
                                        }
                                    }
                                    pos += fieldLength;
                                }

                                // Upper-casing both values makes the substring tests below
                                // case-insensitive.
                                guid = StringUtil.normalize(guid).toUpperCase();
                                login = StringUtil.normalize(login).toUpperCase();

                                // "JABBERQIP" is tested before "JABBER" because the latter would
                                // match it too. A Jabber guid then picks a protocol code from the
                                // login's domain, falling back to 2, and a guid with no known
                                // marker gives -1. For example, guid "JABBERQIP-1" gives 15
                                // whatever the login is.
                                final int protocol =
                                        -1 != guid.indexOf("JABBERQIP") ? 15
                                        : -1 != guid.indexOf("JABBER")
                                        ? (-1 != login.indexOf("@VK.COM") ? 13
                                        : (-1 != login.indexOf("@GMAIL.COM") ? 14
                                        : (-1 != login.indexOf("@LIVEJOURNAL.COM") ? 11
                                        : (-1 != login.indexOf("@YA.RU") ? 12
                                        : 2))))
                                        : (-1 != guid.indexOf("ICQ") ? 0 : (-1 != guid.indexOf("MRA")
                                        ? 1
                                        : -1));

                                if (-1 != protocol) {

                                    final String selfLogin = self.login.toUpperCase();

                                    // For Jabber-family codes other than 2, a login equal to this
                                    // sync's own login is replaced by the username as stored. For
                                    // code 2, a bare login gets the default domain.
                                    if (-1 != guid.indexOf("JABBER")) {
                                        if (2 != protocol) {
                                            if (login.equals(selfLogin)) {
                                                login = self.username;
                                            }
                                        } else {
                                            if (-1 == login.indexOf('@')) {
                                                login = new StringBuffer().append(login).append("@ralnerel.ru").toString();
                                            }
                                        }
                                    }

                                    // The login is lower-cased; if that leaves it empty, the
                                    // decoded password value is used in its place.
                                    if (StringUtil.isEmpty(login = StringUtil.lowerCase(login))) {
                                        if (!StringUtil.isEmpty(password)) {
                                            login = password;
                                        }
                                    }

                                    // findAccountIndex gives the index of a stored account with
                                    // the same protocol and login, or 1000 when none matches. That
                                    // index is passed unchanged to getAccount and insertAccount.
                                    final int i = findAccountIndex(login, (byte) protocol);

                                    final AccountInfo info = AccountSettings.getAccount(i);

                                    // For an existing account, the local auto-login choice wins
                                    // over the stored one.
                                    if (i < 1000) {
                                        autoLogin = info.autoLogin;
                                    }

                                    info.login = login;

                                    if (isServerEnabled) {
                                        info.password = server;
                                    }

                                    info.title = host;
                                    info.autoLogin = autoLogin;
                                    info.protocol = (byte) protocol;
                                    info.guid = guid;

                                    AccountSettings.insertAccount(i, info);
                                }

                                // Moving by the record length rather than by pos keeps the walk
                                // aligned with the record boundaries.
                                offset += length;
                            }
                        }

                        // Runs whether or not the accounts payload began with 42.
                        AccountSettings.ensureDefaultAccount();

                        if (null != metaAccount) {

                            // Block 32770 holds the contacts and is unpacked the same way as the
                            // accounts.
                            final byte[] contactsBlock = StorageSyncTask.decompress(StorageSyncTask.stripHeader(StorageSyncTask.findBlock(reply, 32770)));

                            // Without a contacts block the sync stops here, keeping the account
                            // changes already made.
                            if (null == contactsBlock) {
                                break sync;
                            }

                            final Vector groups = new Vector();
                            final Vector contacts = new Vector();
                            // The previous contact list is taken before clearContacts so that
                            // existing contacts can be matched and reused below.
                            final Vector oldContacts = metaAccount.contacts;

                            metaAccount.clearContacts();

                            // One "guid:" prefix per active account; a contact is kept only if one
                            // of its entries starts with such a prefix.
                            final String[] accountPrefixes = StorageSyncTask.buildAccountPrefixes(AppController.getAccounts());

                            final byte[] splitter = "F088BADFAD5545C48FC99C21CC4A7353".getBytes();
                            // Contact records fill the payload up to the splitter, and after it
                            // comes a newline-separated list of group names.
                            final int end = StorageSyncTask.indexOfBytes(contactsBlock, splitter);

                            int offset = end;
                            int length;
                            byte tag;

                            offset += splitter.length;

                            final String[] groupNames = ByteCodec.split(StringUtil.normalize(StringUtil.fromBytes(contactsBlock, offset, contactsBlock.length - offset)).trim(), '\n');

                            for (int i = 0; i < groupNames.length; i++) {
                                // Groups are numbered by their position in that list.
                                groups.addElement(new MetaGroup(metaAccount, groupNames[i], groups.size()));
                            }

                            offset = 0;

                            while (offset < end) {
                                final Vector uids = new Vector();
                                String group = "";
                                String nick = "";

                                int pos = offset + 4;
                                // offset moves to the next record at once, computed in long so
                                // that the 4-byte length plus 4 does not wrap in int arithmetic.
                                // pos walks the current record's tags.
                                offset = (int) (offset + (ByteCodec.readInt(contactsBlock, offset) + 4L));

                                while (pos < offset) {
                                    tag = contactsBlock[pos++];

                                    // Only tag 4 has a 4-byte length; every other tag has a 2-byte
                                    // one.
                                    if (4 == tag) {
                                        length = (int) ByteCodec.readInt(contactsBlock, pos);
                                        pos += 4;
                                    } else {
                                        length = ByteCodec.readUnsignedShort(contactsBlock, pos);
                                        pos += 2;
                                    }

                                    switch (tag) {

                                        case 3: {
                                            nick = StringUtil.fromBytes(contactsBlock, pos, length);
                                            break;
                                        }
                                        case 2: {
                                            group = StringUtil.fromBytes(contactsBlock, pos, length);
                                            break;
                                        }
                                        case 4: {

                                            int chunkOffset = 0;

                                            while (chunkOffset < length) {
                                                // The pre-increment skips one byte before each
                                                // 2-byte length. An entry is therefore one byte, the
                                                // uin length, the uin, one byte, the uid length and
                                                // the uid. With chunkOffset 0, the uin length is
                                                // read at pos + 1 and the uin starts at pos + 3.
                                                final int uinLength = ByteCodec.readUnsignedShort(contactsBlock, pos + ++chunkOffset);
                                                chunkOffset += 2;
                                                final String uin = StringUtil.fromBytes(contactsBlock, pos + chunkOffset, uinLength);
                                                chunkOffset += uinLength;

                                                final int uidLength = ByteCodec.readUnsignedShort(contactsBlock, pos + ++chunkOffset);
                                                chunkOffset += 2;
                                                final String uid = StringUtil.fromBytes(contactsBlock, pos + chunkOffset, uidLength).toUpperCase();
                                                chunkOffset += uidLength;

                                                // Only entries whose upper-cased uid names an
                                                // account of the meta account are kept, stored as
                                                // "UID:uin".
                                                if (null != metaAccount.findAccount(uid)) {
                                                    uids.addElement(new StringBuffer().append(uid).append(':').append(uin).toString());
                                                }
                                            }

                                            break;
                                        }

                                    }

                                    pos += length;
                                }

                                if (0 < uids.size() && StorageSyncTask.hasPrefixMatch(accountPrefixes, uids)) {
                                    MetaContact c;

                                    // An old contact with the same keys is reused and renumbered
                                    // to its new position; otherwise a new contact is created at
                                    // that position.
                                    if (null == (c = StorageSyncTask.findMatchingEntry(oldContacts, uids))) {
                                        c = new MetaContact(metaAccount, uids, contacts.size());
                                    } else {
                                        c.setIdFromIndex(contacts.size());
                                    }

                                    // Group names must match exactly, and an unknown name gives
                                    // null.
                                    c.setGroup(StorageSyncTask.findGroupByName(groups,
                                            group));

                                    c.setNickname(nick);
                                    contacts.addElement(c);
                                }
                            }

                            offset = oldContacts.size();

                            // When setting 147 is on, old contacts absent from the new list are
                            // appended, marked as pending authorization, cleared of flag 2 and
                            // left without a group. The old list is walked from its end.
                            if (AccountSettings.getBoolean(147)) {
                                while (0 <= --offset) {
                                    final Contact c = (MetaContact) oldContacts.elementAt(offset);
                                    if (-1 == ByteCodec.indexOf(contacts, c)) {
                                        c.setPendingAuth(true);
                                        c.setFlag((byte) 2, false);
                                        c.setGroup(null);
                                        contacts.addElement(c);
                                    }
                                }
                            }

                            // The new groups and contacts replace the stored lists in one call.
                            metaAccount.saveLists(groups, contacts);
                        }
                    }
                }
            } catch (AppException err) {
                // Only AppException is reported; any other exception ends the sync without notice.
                AppException.report(err);
            } catch (Exception e) {
            }

            // This still runs inside the lock, so the main screen opens only after this sync has
            // finished writing.
            if (reloadOnFinish) {
                AppController.getInstance().openMain();
            }
        }
    }

    /**
     * Decodes in place: each byte becomes the low 8 bits of the complement of the byte plus k, and
     * k grows by one per byte. With k = 1, bytes 0 and 0 become 0xFE and 0xFD. Because the array
     * is overwritten, decoding the same range twice gives a different result.
     */
    private static String decodeString(final byte[] dataArray, final int offset, final int length, int k) {
        for (int j = 0; j < length; ++j) {
            dataArray[offset + j] = (byte) (0xFF & (~(dataArray[offset + j] + k)));
            ++k;
        }
        return StringUtil.fromBytes(dataArray, offset, length);
    }

    /**
     * Linear search for the first stored account with the same protocol and an equal login; 1000
     * stands for no match.
     */
    private static int findAccountIndex(final String login, final byte protocol) {
        for (int i = 0, n = AccountSettings.getAccountCount(); i < n; ++i) {
            final AccountInfo info = AccountSettings.getAccount(i);
            if ((info.protocol == protocol) && (login.equals(info.login))) {
                return i;
            }
        }
        return 1000;
    }

    /**
     * Naive search for the first full occurrence of dest in src, giving -1 when there is none. For
     * src "abcbcd" and dest "cd", the try at index 2 fails on 'b' and the one at index 4 succeeds.
     */
    private static int indexOfBytes(final byte[] src, final byte[] dest) {
        int match = 0;
        for (int idx = 0; idx < src.length; ++idx) {
            for (match = 0; idx + match < src.length && src[idx + match] == dest[match]; ++match) {
                if (match + 1 == dest.length) {
                    return idx;
                }
            }
        }
        return -1;
    }

    private static byte[] decompress(final byte[] data) {
        if (null == data) {
            return null;
        }
        final InflateState compressor;

        (compressor = new InflateState()).output = new byte[data.length * 5];
        compressor.outPos = 0;
        compressor.outLimit = compressor.output.length;
        compressor.input = data;
        compressor.inPos = 0;
        compressor.inLimit = data.length;

        compressor.start();

        Inflater.inflate(compressor);

        final byte[] buffer = new byte[compressor.outPos];

        System.arraycopy(compressor.output, 0, buffer, 0, buffer.length);

        return buffer;
    }

    /**
     * Performs a GET, with Basic authorization when login is non-empty. It returns the body, an
     * empty array when the length is 0, or null on any failure after the connection opens.
     * Exceptions from opening the connection propagate to the caller.
     */
    private byte[] fetchUrl(final String url, final String login, final String password) throws IOException {
        final HttpConnection connection = (HttpConnection) Connector.open(url);
        byte[] result = new byte[0];

        try {
            connection.setRequestMethod("GET");

            if (0 < login.length()) {
                // The credential is "login:password" converted to bytes by StringUtil and then
                // Base64-encoded, as Basic authorization specifies.
                final String auth = login + ':' + password;
                final byte[] authData = StringUtil.toBytes(auth);
                connection.setRequestProperty(
                        "Authorization",
                        new StringBuffer()
                        .append("Basic ")
                        .append(ByteCodec.encodeBase64(authData))
                        .toString());
            }

            // The status is read first: the phone refuses to open the stream of an error reply.
            if (200 != connection.getResponseCode()) {
                // Recorded before throwing so that run can tell a 403 from other refusals.
                this.httpStatus = connection.getResponseCode();

                throw new IOException(new StringBuffer()
                        .append("code ")
                        .append(connection.getResponseCode())
                        .toString());
            }

            final InputStream stream = connection.openInputStream();

            final int length = (int) connection.getLength();

            int offset = 0;

            if (0 != length) {
                // With a known length, the body is read into a buffer of exactly that size,
                // looping because a read may return less. A length of -1 means unknown, and the
                // body is then read byte by byte until end of stream.
                if (-1 != length) {
                    final byte[] buffer = new byte[length];
                    int read = 0;
                    while (offset < buffer.length) {
                        read = stream.read(buffer, offset, buffer.length - offset);
                        if (-1 == read) {
                            throw new IOException("short reply");
                        }
                        offset += read;
                    }
                    result = buffer;
                } else {
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    while (-1 != (offset = stream.read())) {
                        buffer.write(offset);
                    }
                    result = buffer.toByteArray();
                    buffer.close();
                }
            }
            stream.close();

        } catch (Exception err) {
            result = null;
        }

        // The connection is closed after both success and failure, and errors from closing are
        // ignored.
        try {
            connection.close();
        } catch (Exception err) {
        }

        return result;
    }

    /**
     * Walks a sequence of blocks, each a 2-byte type followed by a length whose size depends on
     * the type's top bit: 4 bytes when it is set, 2 when it is clear. Type 32769 is 0x8001, so its
     * length takes 4 bytes. Returns a copy of the first matching payload, or null.
     */
    private static byte[] findBlock(final byte[] data, final int id) {
        int pos = 0;

        while (pos < data.length) {
            final int type = ByteCodec.readUnsignedShort(data, pos);
            pos += 2;

            final int length;

            if (0 != (type & 0x8000)) {
                length = (int) ByteCodec.readInt(data, pos);
                pos += 4;
            } else {
                length = ByteCodec.readUnsignedShort(data, pos);
                pos += 2;
            }

            if (id == type) {
                final byte[] buffer = new byte[length];
                System.arraycopy(data, pos, buffer, 0, length);
                return buffer;
            }

            pos += length;
        }

        return null;
    }

    private static byte[] stripHeader(final byte[] buffer) {
        if (null == buffer) {
            return null;
        }
        // Drops the first 38 bytes of the block; a block shorter than that makes the size negative
        // and throws.
        final byte[] packet = new byte[buffer.length - 38];
        System.arraycopy(buffer, 38, packet, 0, packet.length);
        return packet;
    }

    /**
     * Returns the first group whose name equals name exactly; name must not be null.
     */
    private static ContactGroup findGroupByName(final Vector groups, final String name) {
        for (int i = 0; i < groups.size(); ++i) {
            final ContactGroup g = (ContactGroup) groups.elementAt(i);
            if (name.equals(g.name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Returns the first old contact whose keys equal uids according to hasSameKeys, or null.
     */
    private static MetaContact findMatchingEntry(final Vector list, final Vector uids) {
        for (int k = 0; k < list.size(); ++k) {
            final MetaContact c = (MetaContact) list.elementAt(k);
            if (c.hasSameKeys(uids)) {
                return c;
            }
        }
        return null;
    }

    private static String[] buildAccountPrefixes(final Vector accounts) {
        final String[] prefixes = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); ++i) {
            // Each prefix is the account's guid plus ':', which matches the "UID:uin" form built
            // for contact entries, where the UID part is upper-cased.
            prefixes[i] = new StringBuffer().append(((Account) accounts.elementAt(i)).info.guid).append(':').toString();
        }
        return prefixes;
    }

    /**
     * Returns true as soon as any entry starts with any prefix; the prefix tests are
     * case-sensitive.
     */
    private static boolean hasPrefixMatch(final String[] prefixes, final Vector uids) {
        String uid = null;
        for (int i = 0; i < uids.size(); ++i) {
            uid = (String) uids.elementAt(i);
            for (int k = 0; k < prefixes.length; ++k) {
                if (uid.startsWith(prefixes[k])) {
                    return true;
                }
            }
        }
        return false;
    }
}
