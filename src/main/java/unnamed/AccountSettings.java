/*
 * Stores the app's accounts and a 256-slot settings table in MIDP record stores. Accounts live in
 * the "q-accounts" store, one record per account, with record id equal to list index plus one.
 * Settings are kept in memory as an Object array and written as a single blob. The slot number
 * decides the value type on both save and load. Callers run loadSettings before loadAccounts,
 * because a failed account load falls back to login slots that only loadSettings fills, and they
 * call saveSettings after changing settings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import ru.ralnerel.QipMobile;

public final class AccountSettings
{
    /**
     * In-memory account list in display order; the position of each AccountInfo must match its
     * record id minus one in "q-accounts".
     */
    private static Vector accounts;
    /**
     * Slot-indexed settings: 0–63 hold String, 64–127 Integer, 128–191 Boolean, 192–223 Long,
     * 224–255 String stored in encoded form; a null slot is never written.
     */
    private static Object settings[];

    static 
    {
        accounts = new Vector();
        settings = new Object[256];
    }

    /**
     * Runs the text through a fresh HashBuilder (reset, update, finish) and returns its digest as
     * the string result.
     */
    private static String encodeString(String s)
    {
        HashBuilder hashbuilder;
        (hashbuilder = new HashBuilder()).reset();
        hashbuilder.update(s);
        hashbuilder.finish();
        return hashbuilder.digest();
    }

    /**
     * Computes once and caches in slot 31 a value whose first character records its source: 'q'
     * when built from a credentials login containing '@', 'o' when built from the first account's
     * login. The slot is rebuilt when it is empty, or when it is not a 'q' value but the
     * credentials now contain '@'. The marker character is dropped from the returned string.
     */
    public static String getOwnUid()
    {
        if(0 == accounts.size())
            return "";
        String s;
        boolean flag;
        if(!(flag = StringUtil.isEmpty(s = getString(31))) && 'q' != s.charAt(0) && -1 != QipMobile.getCredentials(null)[0].indexOf('@'))
            flag = true;
        if(flag)
        {
            String s2 = QipMobile.getCredentials(null)[0];
            if(-1 != s2.indexOf('@'))
                s = new StringBuffer().append('q').append(encodeString(s2)).toString();
            else
            {
                String s1 = AccountSettings.getAccount(0).login;
                s = new StringBuffer().append('o').append(encodeString(s1)).toString();
            }
            settings[31] = s;
            saveSettings();
        }
        return s.substring(1);
    }

    public static void setSelectedIndex(int i)
    {
        // Clamps only from above, to the account count, so with 3 accounts a request for 7 stores
        // 3; negative values pass through unchanged.
        setInt(86, Math.min(i, accounts.size()));
    }

    public static int getSelectedIndex()
    {
        return getInt(86);
    }

    public static void ensureDefaultAccount()
    {
        AppController controller;
        // rebuildAccounts returns a count; zero triggers a second call with just account 0 forced
        // to auto-login, and getAccount supplies an empty AccountInfo when the list is empty.
        if((controller = AppController.getInstance()).rebuildAccounts(accounts) == 0)
        {
            Vector infos = new Vector();
            AccountInfo info;
            (info = getAccount(0)).autoLogin = true;
            infos.addElement(info);
            controller.rebuildAccounts(infos);
        }
        AppController.rebuildMainMenu();
    }

    public static void removeAccount(int index)
    {
        // Keeps the selection on the same account: with 5 accounts and 3 selected, removing index
        // 1 gives 2, and removing index 3 itself resets it to 0.
        int selected = getInt(86);
        accounts.removeElementAt(index);
        if(selected == index)
            selected = 0;
        if(index < selected)
            selected--;
        if(accounts.size() < selected)
            selected = 0;
        setSelectedIndex(selected);
        AccountInfo info = null;
        RecordStoreWrapper store = new RecordStoreWrapper("q-accounts");
        try
        {
            store.open(false);
            // Shifts every later account down one record, because record ids are tied to list
            // positions.
            for(; index < accounts.size(); index++)
            {
                info = (AccountInfo)accounts.elementAt(index);
                store.writeRecord(index + 1, serializeAccount(info));
            }

            // Trailing records are blanked instead of deleted; loadAccounts stops at the first
            // empty record, so these end the list. Example: 4 records, remove index 1, records 2–3
            // rewritten, record 4 emptied.
            for(; index < store.recordStore.getNumRecords(); index++)
                store.writeRecord(index + 1, new byte[0]);

        }
        catch(Exception e) { }
        store.close();
    }

    public static void insertAccount(int index, AccountInfo info)
    {
        int count;
        // An index at or past the end becomes min(count, 998): normally this is count, so the
        // account is appended, but with more than 998 accounts slot 998 is overwritten.
        if((count = accounts.size()) <= index)
            index = Math.min(count, 998);
        // Logins containing '@' are rebuilt as bare id plus "/resource" when a resource exists;
        // any other login is lowercased, so the same login typed in different case is stored one
        // way.
        if(-1 != info.login.indexOf('@'))
        {
            String resource;
            String suffix = (resource = XmppStream.resourceOf(info.login, null)) != null ? new StringBuffer().append("/").append(resource).toString() : "";
            info.login = new StringBuffer().append(XmppStream.bareJidOf(info.login)).append(suffix).toString();
        } else
        {
            info.login = info.login.toLowerCase();
        }
        if(index < count)
            accounts.setElementAt(info, index);
        else
            accounts.addElement(info);
        saveAccount(info);
    }

    public static void saveAccount(AccountInfo info)
    {
        int index;
        // Accounts not in the list or with an empty login are not persisted; otherwise the record
        // at index + 1 is overwritten, or a new record is appended when the store is shorter.
        if((index = accounts.indexOf(info)) < 0)
            return;
        if(StringUtil.isEmpty(info.login))
            return;
        RecordStoreWrapper store = new RecordStoreWrapper("q-accounts");
        try
        {
            store.open(true);
            byte data[] = serializeAccount(info);
            if(index < store.recordStore.getNumRecords())
                store.writeRecord(index + 1, data);
            else
                store.addRecord(data);
        }
        catch(Exception e)
        {
            AppException.report(new AppException(172, 0));
        }
        store.close();
    }

    /**
     * Record layout: protocol byte, login, password and title as UTF, extended-status byte, its
     * title and text as UTF, then the auto-login flag, with the whole buffer passed through
     * ByteCodec.transform. deserializeAccount reads the same fields in the same order. On failure
     * an empty array is returned, which loadAccounts treats as end of list.
     */
    private static byte[] serializeAccount(AccountInfo info)
    {
        DataOutputStream dataoutputstream;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(info.protocol);
            dataoutputstream.writeUTF(StringUtil.normalize(info.login));
            dataoutputstream.writeUTF(StringUtil.normalize(info.password));
            dataoutputstream.writeUTF(StringUtil.normalize(info.title));
            dataoutputstream.writeByte(info.xStatusType);
            dataoutputstream.writeUTF(StringUtil.normalize(info.xStatusTitle));
            dataoutputstream.writeUTF(StringUtil.normalize(info.xStatusText));
            dataoutputstream.writeBoolean(info.autoLogin);
            byte data[] = ByteCodec.transform(bytearrayoutputstream.toByteArray());
            bytearrayoutputstream.close();
            return data;
        }
        catch(Exception e)
        {
            return new byte[0];
        }
    }

    private static AccountInfo deserializeAccount(byte record[])
    {
        AccountInfo info = new AccountInfo();
        byte data[];
        try
        {
            data = ByteCodec.transform(record);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            info.protocol = datainputstream.readByte();
            info.login = datainputstream.readUTF();
            info.password = datainputstream.readUTF();
            info.title = datainputstream.readUTF();
            // Status code and text are not stored, so every loaded account starts with code 1 and
            // empty text.
            info.statusCode = 1;
            info.statusText = "";
            info.xStatusType = datainputstream.readByte();
            info.xStatusTitle = datainputstream.readUTF();
            info.xStatusText = datainputstream.readUTF();
            info.autoLogin = true;
            // Older records end before the auto-login flag
            if(0 < datainputstream.available())
                info.autoLogin = datainputstream.readBoolean();
            bytearrayinputstream.close();
        }
        catch(IOException e) { }
        return info;
    }

    public static void loadAccounts()
    {
        accounts.removeAllElements();
        RecordStoreWrapper store = new RecordStoreWrapper("q-accounts");
        try
        {
            store.open(false);
            int count = store.recordStore.getNumRecords();
            for(int j = 0; j < count; j++)
            {
                byte record[];
                // Record ids start at 1; the first missing or empty record ends the list, matching
                // the blanking in removeAccount.
                if((record = store.readRecord(j + 1)) == null || 0 == record.length)
                    break;
                AccountInfo info;
                if(!StringUtil.isEmpty((info = deserializeAccount(record)).login))
                    accounts.addElement(info);
            }

        }
        catch(Exception e)
        {
            store.close();
            // Any failure, such as a missing store, falls back to logins kept in settings: login
            // slots 0, 14 and 15 paired with password slots 228–230 and nick slots 21–23.
            addDefaultAccount(0, 228, 21);
            addDefaultAccount(14, 229, 22);
            addDefaultAccount(15, 230, 23);
        }
        store.close();
    }

    private static void addDefaultAccount(int loginSlot, int passwordSlot, int nickSlot)
    {
        String login;
        if(!StringUtil.isEmpty(login = getString(loginSlot)))
        {
            AccountInfo info;
            (info = new AccountInfo()).login = login;
            info.password = getString(passwordSlot);
            info.title = getString(nickSlot);
            // Index 999 always lands at the end via insertAccount, which also saves the record;
            // clearing the login slot stops the same account from being added again once settings
            // are saved.
            insertAccount(999, info);
            settings[loginSlot] = "";
        }
    }

    public static int getAccountCount()
    {
        return accounts.size();
    }

    public static final AccountInfo getAccount(int i)
    {
        if(accounts.size() <= i)
        {
            // The returned object is not added to the list, so changes to it are not saved by
            // saveAccount.
            return new AccountInfo();
        }
		return (AccountInfo)accounts.elementAt(i);
    }

    public static void loadSettings()
    {
        try
        {
            // Defaults are set first so keys absent from the stored blob keep them; a stored value
            // for slot 86 still overrides the reset to 0.
            initDefaults();
            setInt(86, 0);
            byte data[];
            if((data = RecordStoreWrapper.readBlob(2)) != null)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                do
                {
                    // The blob has no count; pairs of key byte and typed value are read until the
                    // stream is exhausted, each decoded by the same slot ranges saveSettings uses.
                    if(datainputstream.available() <= 0)
                        break;
                    
                    int slot;
                    if((slot = datainputstream.readUnsignedByte()) < 64)
                    {
                        String value = datainputstream.readUTF();
                        settings[slot] = value;
                    } else
                    if(slot < 128)
                        setInt(slot, datainputstream.readInt());
                    else
                    if(slot < 192)
                        setBoolean(slot, datainputstream.readBoolean());
                    else
                    if(slot < 224)
                    {
                        setLong(slot, datainputstream.readLong());
                    } else
                    {
                        // Encoded strings carry an unsigned 16-bit length, so at most 65535 bytes
                        // after transform.
                        byte encoded[] = new byte[datainputstream.readUnsignedShort()];
                        datainputstream.readFully(encoded);
                        data = ByteCodec.transform(encoded);
                        String text = StringUtil.fromBytes(data, 0, data.length);
                        settings[slot] = text;
                    }
                } while(true);
            }
        }
        catch(Exception e)
        {
            // A corrupt blob drops everything read so far and restores defaults, with slot 148 set
            // to true.
            initDefaults();
            setBoolean(148, true);
        }
    }

    public static boolean isVersionOutdated()
    {
        String version;
        try
        {
            byte data[];
            version = StringUtil.fromBytes(data = RecordStoreWrapper.readBlob(1), 0, data.length);
        }
        catch(Exception e)
        {
            version = null;
        }
        // A missing or unreadable version blob counts as not outdated.
        if(StringUtil.isEmpty(version))
            return false;
        // Compares major, minor, then patch against "1.3.85": "1.3.80" is outdated (80 < 85),
        // while "1.4.0" is not, because the minor 4 differs and is not smaller.
        int stored[] = VersionParser.parse(version);
        int current[] = VersionParser.parse("1.3.85");
        if(stored[0] < current[0])
            return true;
        if(stored[0] != current[0])
            return false;
        if(stored[1] < current[1])
            return true;
        if(stored[1] != current[1])
            return false;
        if(stored[2] < current[2])
            return true;
        return false;
    }

    public static void saveVersion()
    {
        RecordStoreWrapper.writeBlob(1, StringUtil.toBytes("1.3.85"));
    }

    private static void initDefaults()
    {
        settings[1] = "login.icq.com";
        settings[2] = "5190";
        setBoolean(128, true);
        setBoolean(149, true);
        setInt(91, 10);
        settings[13] = "120";
        setInt(83, 0);
        setBoolean(139, Device.isOptionOn((byte)2));
        setBoolean(144, true);
        setBoolean(138, false);
        String s;
        settings[3] = s = Resources.getLocaleCode();
        setBoolean(129, true);
        setInt(65, 0);
        setBoolean(130, false);
        setInt(107, 120);
        setBoolean(178, false);
        setBoolean(174, true);
        setInt(66, 2);
        setInt(68, 0);
        setInt(88, 1);
        setInt(67, 50);
        setInt(69, 50);
        setInt(89, 50);
        setBoolean(153, true);
        setBoolean(169, false);
        setBoolean(162, true);
        setInt(95, 0);
        setBoolean(133, Resources.getLocaleCode().equals(getString(3)));
        setInt(75, 0);
        if(Device.isOptionOn((byte) 6))
            setBoolean(172, true);
        settings[29] = "http sms www";
        setInt(70, 0);
        setInt(71, 0);
        setInt(72, 1024);
        settings[6] = "$";
        setLong(192, 1L);
        setInt(93, 2);
        setBoolean(135, true);
        setBoolean(157, Device.getPlatformVersion() < 16);
        setBoolean(136, true);
        setBoolean(137, true);
        setInt(73, 1);
        setBoolean(142, true);
        setBoolean(173, true);
        setBoolean(177, false);
        setInt(76, 0);
        settings[8] = "";
        settings[9] = "1080";
        settings[10] = "1";
        settings[11] = "";
        settings[12] = "";
        setInt(85, 0);
        setInt(96, Config.current.getStatusCode());
        setBoolean(150, false);
        setInt(78, 16);
        setInt(77, 13);
        setInt(79, 13);
        setInt(80, 2);
        setInt(81, 8);
        setInt(82, 7);
        setInt(84, 0);
        setBoolean(143, false);
        setBoolean(168, false);
        setBoolean(151, true);
        // getRawOffset is in milliseconds and 0x36ee80 is 3,600,000, so this stores whole hours;
        // integer division truncates, so +5:30 (19,800,000 ms) stores 5.
        setInt(87, TimeZone.getDefault().getRawOffset() / 0x36ee80);
        setInt(90, 0);
        setBoolean(148, false);
        setBoolean(176, true);
    }

    /**
     * Writes non-null slots in ascending order as a key byte followed by the value. A slot holding
     * the wrong type for its range raises ClassCastException, which aborts the whole write and
     * reports error 172.
     */
    public static synchronized void saveSettings()
    {
        DataOutputStream dataoutputstream;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The key range selects the value type: <64 string, <128 int, <192 boolean, <224 long, rest encoded string
            for(int i = 0; i < settings.length; i++)
            {
                if(null == settings[i])
                    continue;
                dataoutputstream.writeByte(i);
                if(i < 64)
                    dataoutputstream.writeUTF((String)settings[i]);
                else
                if(i < 128)
                    dataoutputstream.writeInt(((Integer)settings[i]).intValue());
                else
                if(i < 192)
                    dataoutputstream.writeBoolean(((Boolean)settings[i]).booleanValue());
                else
                if(i < 224)
                    dataoutputstream.writeLong(((Long)settings[i]).longValue());
                else
                if(i < 256)
                {
                    byte data[] = ByteCodec.transform(StringUtil.toBytes((String)settings[i]));
                    dataoutputstream.writeShort(data.length);
                    dataoutputstream.write(data);
                }
            }

            RecordStoreWrapper.writeBlob(2, bytearrayoutputstream.toByteArray());
        }
        catch(Exception e)
        {
            AppException.report(new AppException(172, 0));
        }
    }

    public static boolean hasSecret()
    {
        // Any non-null value counts, including Boolean false.
        if(null != settings[191])
            return true;
        return false;
    }

    /**
     * Unset slots read as "", 0 or false; a slot holding a different type throws
     * ClassCastException.
     */
    public static String getString(int i)
    {
        String value;
        return (value = (String)settings[i]) != null?value:"";
    }

    public static int getInt(int i)
    {
        Integer value;
        return (value = (Integer)settings[i]) != null?value.intValue():0;
    }

    public static boolean getBoolean(int i)
    {
        Boolean value;
        return (value = (Boolean)settings[i]) != null?value.booleanValue():false;
    }

    /**
     * Accepts any slot, but a String stored in a non-String range makes saveSettings fail.
     */
    public static void setString(int i, String s)
    {
        settings[i] = s;
    }

    public static void setInt(int i, int j)
    {
        settings[i] = new Integer(j);
    }

    public static void setBoolean(int i, boolean flag)
    {
        settings[i] = new Boolean(flag);
    }

    private static void setLong(int i, long l)
    {
        settings[i] = new Long(l);
    }

    /**
     * Moves the first host in slot 1 to the end, e.g. "a b c" becomes "b c a". The separator is a
     * space if the list already contains one, otherwise a newline; lists with fewer than two hosts
     * are left as they are. The change is only in memory until saveSettings runs.
     */
    public static void rotateLoginHosts()
    {
        String s;
        int separator = ((s = getString(1)).indexOf(' ') < 0 ? 10 : 32);
        String words[];
        if((words = ByteCodec.split(s.replace('\n', ' '), ' ')).length < 2)
            return;
        StringBuffer hosts = new StringBuffer();
        for(int j = 1; j < words.length; j++)
        {
            hosts.append(words[j]);
            hosts.append((char)separator);
        }

        hosts.append(words[0]);
        settings[1] = hosts.toString();
    }

    static void resetSettings()
    {
        // Deletes every record store in the suite, ignoring stores that fail to delete.
        String names[] = RecordStore.listRecordStores();
        for(int i = 0; i < names.length; i++)
            try
            {
                RecordStore.deleteRecordStore(names[i]);
            }
            catch(Exception e) { }

        // The table is recreated after the stores are deleted, so only the defaults remain and the
        // accounts Vector is left names it was.
        settings = new Object[256];
        initDefaults();
    }
}
