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

/**
 * Static store of accounts and a 256-slot settings table; the slot number fixes the value type
 * (see saveSettings).
 */
public final class AccountSettings
{
    private static Vector accounts;
    private static Object settings[];

    static 
    {
        accounts = new Vector();
        settings = new Object[256];
    }

    private static String encodeString(String s)
    {
        HashBuilder hashbuilder;
        (hashbuilder = new HashBuilder()).reset();
        hashbuilder.update(s);
        hashbuilder.finish();
        return hashbuilder.digest();
    }

    public static String getOwnUid()
    {
        if(0 == accounts.size())
            return "";
        String s;
        boolean flag;
        // Regeneration is needed when the stored uid is empty, or when it lacks the 'q' marker
        // while the first login id contains '@'.
        if(!(flag = StringUtil.isEmpty(s = getString(31))) && 'q' != s.charAt(0) && -1 != QipMobile.getCredentials(null)[0].indexOf('@'))
            flag = true;
        if(flag)
        {
            String s2 = QipMobile.getCredentials(null)[0];
            if(-1 != s2.indexOf('@'))
                s = new StringBuffer().append('q').append(encodeString(s2)).toString();
            else
            {
                String s1 = AccountSettings.getAccount(0).password;
                s = new StringBuffer().append('o').append(encodeString(s1)).toString();
            }
            // Stored with its one-letter marker ('q' or 'o'); callers get the value with the
            // marker stripped.
            settings[31] = s;
            saveSettings();
        }
        return s.substring(1);
    }

    public static void setSelectedIndex(int i)
    {
        // The value is clamped to the account count, so it can equal size() and point one past the
        // last account.
        setInt(86, Math.min(i, accounts.size()));
    }

    public static int getSelectedIndex()
    {
        return getInt(86);
    }

    public static void ensureDefaultAccount()
    {
        AppController appcontroller;
        if((appcontroller = AppController.getInstance()).rebuildAccounts(accounts) == 0)
        {
            Vector vector = new Vector();
            AccountInfo account;
            (account = getAccount(0)).autoLogin = true;
            vector.addElement(account);
            appcontroller.rebuildAccounts(vector);
        }
        AppController.rebuildMainMenu();
    }

    public static void removeAccount(int i)
    {
        int j = getInt(86);
        accounts.removeElementAt(i);
        // Keeps the selection on the same account: deleting it resets to 0, and deleting an
        // earlier entry shifts it down by one.
        if(j == i)
            j = 0;
        if(i < j)
            j--;
        if(accounts.size() < j)
            j = 0;
        setSelectedIndex(j);
        AccountInfo accountinfo = null;
        RecordStoreWrapper recordstorewrapper = new RecordStoreWrapper("q-accounts");
        try
        {
            recordstorewrapper.open(false);
            // Records are 1-based. From the removed index onward each record is rewritten with the
            // shifted account, and trailing records are blanked with empty arrays rather than
            // deleted.
            for(; i < accounts.size(); i++)
            {
                accountinfo = (AccountInfo)accounts.elementAt(i);
                recordstorewrapper.writeRecord(i + 1, serializeAccount(accountinfo));
            }

            // An empty record marks the end of the list for loadAccounts.
            for(; i < recordstorewrapper.recordStore.getNumRecords(); i++)
                recordstorewrapper.writeRecord(i + 1, new byte[0]);

        }
        catch(Exception _ex) { }
        recordstorewrapper.close();
    }

    public static void insertAccount(int i, AccountInfo accountinfo)
    {
        int j;
        // An index at or past the end appends the account, capped at 998. loadAccounts passes 999
        // to mean "append".
        if((j = accounts.size()) <= i)
            i = Math.min(j, 998);
        // Names with '@' are rebuilt from their base name plus "/resource" when one resolves;
        // other names are lowercased.
        if(-1 != accountinfo.password.indexOf('@'))
        {
            String s;
            String s1 = (s = XmppStream.resourceOf(accountinfo.password, null)) != null ? new StringBuffer().append("/").append(s).toString() : "";
            accountinfo.password = new StringBuffer().append(XmppStream.bareJidOf(accountinfo.password)).append(s1).toString();
        } else
        {
            accountinfo.password = accountinfo.password.toLowerCase();
        }
        if(i < j)
            accounts.setElementAt(accountinfo, i);
        else
            accounts.addElement(accountinfo);
        saveAccount(accountinfo);
    }

    public static void saveAccount(AccountInfo accountinfo)
    {
        int i;
        // Only accounts already in the list with a non-empty name are stored, at the record
        // matching their list position.
        if((i = accounts.indexOf(accountinfo)) < 0)
            return;
        if(StringUtil.isEmpty(accountinfo.password))
            return;
        RecordStoreWrapper recordstorewrapper = new RecordStoreWrapper("q-accounts");
        try
        {
            recordstorewrapper.open(true);
            byte abyte0[] = serializeAccount(accountinfo);
            if(i < recordstorewrapper.recordStore.getNumRecords())
                recordstorewrapper.writeRecord(i + 1, abyte0);
            else
                recordstorewrapper.addRecord(abyte0);
        }
        catch(Exception _ex)
        {
            AppException.report(new AppException(172, 0));
        }
        recordstorewrapper.close();
    }

    /**
     * Field order must match deserializeAccount. The auto-login flag is last, so shorter records
     * still parse. On failure an empty array is returned, and loadAccounts reads that as end of
     * list.
     */
    private static byte[] serializeAccount(AccountInfo accountinfo)
    {
        DataOutputStream dataoutputstream;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(accountinfo.protocol);
            dataoutputstream.writeUTF(StringUtil.normalize(accountinfo.password));
            dataoutputstream.writeUTF(StringUtil.normalize(accountinfo.server));
            dataoutputstream.writeUTF(StringUtil.normalize(accountinfo.host));
            dataoutputstream.writeByte(accountinfo.proxyType);
            dataoutputstream.writeUTF(StringUtil.normalize(accountinfo.proxyHost));
            dataoutputstream.writeUTF(StringUtil.normalize(accountinfo.proxyUser));
            dataoutputstream.writeBoolean(accountinfo.autoLogin);
            byte abyte0[] = ByteCodec.transform(bytearrayoutputstream.toByteArray());
            bytearrayoutputstream.close();
            return abyte0;
        }
        catch(Exception _ex)
        {
            return new byte[0];
        }
    }

    private static AccountInfo deserializeAccount(byte abyte0[])
    {
        AccountInfo accountinfo = new AccountInfo();
        byte abyte1[];
        try
        {
            abyte1 = ByteCodec.transform(abyte0);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte1);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            accountinfo.protocol = datainputstream.readByte();
            accountinfo.password = datainputstream.readUTF();
            accountinfo.server = datainputstream.readUTF();
            accountinfo.host = datainputstream.readUTF();
            // The status code and email are not stored and are reset on every load.
            accountinfo.statusCode = 1;
            accountinfo.email = "";
            accountinfo.proxyType = datainputstream.readByte();
            accountinfo.proxyHost = datainputstream.readUTF();
            accountinfo.proxyUser = datainputstream.readUTF();
            accountinfo.autoLogin = true;
            // Older records end before the auto-login flag
            if(0 < datainputstream.available())
                accountinfo.autoLogin = datainputstream.readBoolean();
            bytearrayinputstream.close();
        }
        catch(IOException _ex) { }
        return accountinfo;
    }

    public static void loadAccounts()
    {
        accounts.removeAllElements();
        RecordStoreWrapper recordstorewrapper = new RecordStoreWrapper("q-accounts");
        try
        {
            recordstorewrapper.open(false);
            int i = recordstorewrapper.recordStore.getNumRecords();
            for(int j = 0; j < i; j++)
            {
                byte abyte0[];
                // Reading stops at the first empty record, so later records are ignored.
                if((abyte0 = recordstorewrapper.readRecord(j + 1)) == null || 0 == abyte0.length)
                    break;
                AccountInfo accountinfo;
                if(!StringUtil.isEmpty((accountinfo = deserializeAccount(abyte0)).password))
                    accounts.addElement(accountinfo);
            }

        }
        catch(Exception _ex)
        {
            // If the store cannot be opened or read, accounts are rebuilt from the separate
            // setting slots. Each source slot is cleared once copied.
            recordstorewrapper.close();
            addDefaultAccount(0, 228, 21);
            addDefaultAccount(14, 229, 22);
            addDefaultAccount(15, 230, 23);
        }
        recordstorewrapper.close();
    }

    private static void addDefaultAccount(int i, int j, int k)
    {
        String s;
        if(!StringUtil.isEmpty(s = getString(i)))
        {
            AccountInfo accountinfo;
            (accountinfo = new AccountInfo()).password = s;
            accountinfo.server = getString(j);
            accountinfo.host = getString(k);
            insertAccount(999, accountinfo);
            settings[i] = "";
        }
    }

    public static int getAccountCount()
    {
        return accounts.size();
    }

    /**
     * An out-of-range index returns a fresh blank AccountInfo instead of throwing.
     */
    public static final AccountInfo getAccount(int i)
    {
        if(accounts.size() <= i)
        {
            return new AccountInfo();
        }
		return (AccountInfo)accounts.elementAt(i);
    }

    public static void loadSettings()
    {
        try
        {
            initDefaults();
            // The selection is reset before the blob loads, so a stored value overrides it.
            setInt(86, 0);
            byte abyte0[];
            if((abyte0 = RecordStoreWrapper.readBlob(2)) != null)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                do
                {
                    // The loop stops when the stream is exhausted. A truncated entry throws, and
                    // the catch then discards everything loaded and reapplies the defaults.
                    if(datainputstream.available() <= 0)
                        break;
                    
                    int i;
                    // The type ranges here must match saveSettings exactly, or later entries
                    // misparse.
                    if((i = datainputstream.readUnsignedByte()) < 64)
                    {
                        String s = datainputstream.readUTF();
                        settings[i] = s;
                    } else
                    if(i < 128)
                        setInt(i, datainputstream.readInt());
                    else
                    if(i < 192)
                        setBoolean(i, datainputstream.readBoolean());
                    else
                    if(i < 224)
                    {
                        setLong(i, datainputstream.readLong());
                    } else
                    {
                        // Slots 224 and above hold a length-prefixed byte block that is
                        // transformed and then decoded as a string.
                        byte abyte1[] = new byte[datainputstream.readUnsignedShort()];
                        datainputstream.readFully(abyte1);
                        abyte0 = ByteCodec.transform(abyte1);
                        String s1 = StringUtil.fromBytes(abyte0, 0, abyte0.length);
                        settings[i] = s1;
                    }
                } while(true);
            }
        }
        catch(Exception _ex)
        {
            initDefaults();
            // Slot 148 set to true records that the stored settings failed to load.
            setBoolean(148, true);
        }
    }

    public static boolean isVersionOutdated()
    {
        String s;
        try
        {
            byte abyte0[];
            s = StringUtil.fromBytes(abyte0 = RecordStoreWrapper.readBlob(1), 0, abyte0.length);
        }
        catch(Exception _ex)
        {
            s = null;
        }
        // A missing or unreadable version counts as current. Otherwise the first three components
        // are compared with "1.3.85" in order.
        if(StringUtil.isEmpty(s))
            return false;
        int ai[] = VersionParser.parse(s);
        int ai1[] = VersionParser.parse("1.3.85");
        if(ai[0] < ai1[0])
            return true;
        if(ai[0] != ai1[0])
            return false;
        if(ai[1] < ai1[1])
            return true;
        if(ai[1] != ai1[1])
            return false;
        if(ai[2] < ai1[2])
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
        // 0x36ee80 is 3,600,000 ms, so the raw offset is stored in whole hours; for example, UTC+3
        // stores 3.
        setInt(87, TimeZone.getDefault().getRawOffset() / 0x36ee80);
        setInt(90, 0);
        setBoolean(148, false);
        setBoolean(176, true);
    }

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
                // Null slots are skipped, so a loaded table has only the slots that were written,
                // and defaults fill the rest.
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
                    byte abyte0[] = ByteCodec.transform(StringUtil.toBytes((String)settings[i]));
                    // The length is written as a short; loadSettings reads it as unsigned, so
                    // blocks up to 65535 bytes round-trip.
                    dataoutputstream.writeShort(abyte0.length);
                    dataoutputstream.write(abyte0);
                }
            }

            RecordStoreWrapper.writeBlob(2, bytearrayoutputstream.toByteArray());
        }
        catch(Exception _ex)
        {
            AppException.report(new AppException(172, 0));
        }
    }

    public static boolean hasSecret()
    {
        if(null != settings[191])
            return true;
        return false;
    }

    public static String getString(int i)
    {
        String s;
        return (s = (String)settings[i]) != null?s:"";
    }

    public static int getInt(int i)
    {
        Integer integer;
        return (integer = (Integer)settings[i]) != null?integer.intValue():0;
    }

    public static boolean getBoolean(int i)
    {
        Boolean boolean1;
        return (boolean1 = (Boolean)settings[i]) != null?boolean1.booleanValue():false;
    }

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

    public static void rotateLoginHosts()
    {
        String s;
        // The separator is a space when the value already has spaces, otherwise a newline (10).
        int i = ((s = getString(1)).indexOf(' ') < 0 ? 10 : 32);
        String as[];
        // Rotates the words, moving the first to the end: "a b c" becomes "b c a". With fewer than
        // two words nothing changes.
        if((as = ByteCodec.split(s.replace('\n', ' '), ' ')).length < 2)
            return;
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 1; j < as.length; j++)
        {
            stringbuffer.append(as[j]);
            stringbuffer.append((char)i);
        }

        stringbuffer.append(as[0]);
        String s1 = stringbuffer.toString();
        settings[1] = s1;
    }

    static void resetSettings()
    {
        String as[] = RecordStore.listRecordStores();
        for(int i = 0; i < as.length; i++)
            try
            {
                RecordStore.deleteRecordStore(as[i]);
            }
            catch(Exception _ex) { }

        // The table is recreated after the stores are deleted, so only the defaults remain and the
        // accounts Vector is left as it was.
        settings = new Object[256];
        initDefaults();
    }
}
