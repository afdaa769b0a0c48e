/*
 * Exercises RecordStoreCache, the message history kept in the RMS stores "rsMain" and "rsData",
 * both directly and through ChatSession and MetaContact. Before each test both stores are deleted
 * and a new XmppAccount is put inside a MetaAccount, so every test starts with empty storage.
 * Every access follows one pattern: construct a RecordStoreCache, write or read, then call the
 * static release(). Several checks open a second cache after release to see what a reopen keeps.
 * Private state (ChatSession.messages, loadHistory, RecordStoreCache.phase) is reached by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

/** Message history in RMS (rsMain, rsData): the chat session's writes, cursors, deletion, recycling. */
public class StorageHistoryTest {
    /**
     * Rebuilt before every test in emptyStores, with protocol 2 and a fixed login.
     */
    private XmppAccount account;
    private MetaAccount meta;

    @Before
    public void emptyStores() {
        Phone.start();
        for (String name : new String[] {"rsMain", "rsData"}) {
            try {
                // Deleting both stores keeps history from earlier tests or from the running MIDlet
                // out. The exception for a store that does not exist yet is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
                // not there yet
            }
        }
        AccountInfo info = new AccountInfo();
        info.protocol = 2;
        info.login = "me@example.org";
        account = new XmppAccount((byte) 2);
        account.setProfile(info);
        meta = new MetaAccount();
        // The meta account holds just this one account.
        meta.accounts = new Vector();
        meta.accounts.addElement(account);
    }

    /**
     * Writes one incoming record straight into the contact's entry without ChatSession. It
     * releases at once, so each call is a complete open, write and release.
     */
    private static void store(Contact c, long date, String text) {
        RecordStoreCache cache = new RecordStoreCache();
        CacheRecord r = new CacheRecord();
        r.date = date;
        r.incoming = true;
        r.data = StringUtil.toBytes(text);
        cache.writeRecord(RecordStoreCache.getOrCreateEntry(c.getUserId()), r);
        RecordStoreCache.release();
    }

    private static String text(RecordCursor c) {
        // Returns null for a null cursor or a cursor without a record, so walking past either end
        // shows as null instead of throwing.
        return null == c || null == c.record ? null : StringUtil.fromBytes(c.record.data, 0, c.record.data.length);
    }

    @Test
    public void chatSessionStoresEachMessageAndCursorsReadItBack() throws Exception {
        Contact ann = new AccountContact(account, "ann@example.org", "Ann");
        ChatSession session = new ChatSession(ann);
        session.send(new TextMessage(account, ann, 1000, "one"));
        // This message names the contact by its id string instead of the Contact object, and it
        // must still land in the same history.
        session.send(new TextMessage(account, "ann@example.org", 2000, "two"));
        session.send(new TextMessage(account, ann, 3000, "three"));
        Field messages = ChatSession.class.getDeclaredField("messages");
        messages.setAccessible(true);
        // A second ChatSession on the same contact starts with nothing in memory, so invoking the
        // private loadHistory shows what was persisted.
        ChatSession reopened = new ChatSession(ann);
        java.lang.reflect.Method load = ChatSession.class.getDeclaredMethod("loadHistory");
        load.setAccessible(true);
        load.invoke(reopened);
        Vector loaded = (Vector) messages.get(reopened);
        assertEquals(3, loaded.size());
        // Loaded messages are oldest first, so index 1 of "one", "two", "three" is "two".
        assertEquals("two", ((ChatMessage) loaded.elementAt(1)).getText());

        RecordStoreCache cache = new RecordStoreCache();
        try {
            // Cursors run backward in time: findLast gives the newest, next moves older and
            // previous moves newer, so the walk is three, two, one, two.
            RecordCursor c = cache.findLast(ann);
            assertEquals("three", text(c));
            assertEquals("two", text(c = cache.next(c)));
            // The stored record must carry the caption "Ann" and the incoming flag.
            assertEquals("Ann", c.record.caption);
            assertTrue(c.record.incoming);
            assertEquals("one", text(c = cache.next(c)));
            assertEquals("two", text(c = cache.previous(c)));
            assertEquals(2000, c.record.date);
        } finally {
            RecordStoreCache.release();
        }
    }

    @Test
    public void metaContactHistoryMergesItsMembersByTime() {
        Contact ann = new AccountContact(account, "ann@example.org", "Ann");
        Contact bob = new AccountContact(account, "bob@example.org", "Bob");
        MetaContact both = new MetaContact(meta, new Vector(), 0);
        both.addSubContact(ann);
        both.addSubContact(bob);
        // The dates interleave the members: ann 1000, bob 2000, ann 3000, bob 4000.
        store(ann, 1000, "a1");
        store(bob, 2000, "b2");
        store(ann, 3000, "a3");
        store(bob, 4000, "b4");

        RecordStoreCache cache = new RecordStoreCache();
        try {
            // The merged history, newest first, reads b4 a3 b2 a1, and previous from a1 steps back
            // to b2.
            RecordCursor c = cache.findLast(both);
            StringBuffer seen = new StringBuffer(text(c));
            for (int i = 0; i < 3; i++) {
                seen.append(' ').append(text(c = cache.next(c)));
            }
            assertEquals("b4 a3 b2 a1", seen.toString());
            assertEquals("b2", text(cache.previous(c)));
        } finally {
            RecordStoreCache.release();
        }
    }

    @Test
    public void deletingAContactRemovesItsHistoryForGood() {
        Contact ann = new AccountContact(account, "ann@example.org", "Ann");
        // The contact is marked pending authorization before command 1007 deletes it.
        ann.setPendingAuth(true);
        store(ann, 1000, "hello");
        ann.handleCommand(1007);

        // after a reopen the deleted channel stays deleted, and its slot serves a new channel alone
        new RecordStoreCache();
        try {
            assertNull(RecordStoreCache.findEntry("ann@example.org"));
        } finally {
            RecordStoreCache.release();
        }
        Contact bob = new AccountContact(account, "bob@example.org", "Bob");
        store(bob, 2000, "hi");
        new RecordStoreCache();
        try {
            // Looking up ann's id again yields an entry with no records, so the deleted history
            // does not return even when the id is reused.
            assertEquals(0, RecordStoreCache.readRecords(RecordStoreCache.getOrCreateEntry("ann@example.org")).size());
            assertEquals(1, RecordStoreCache.readRecords(RecordStoreCache.findEntry("bob@example.org")).size());
        } finally {
            RecordStoreCache.release();
        }
    }

    @Test
    public void bufferCyclingReusesBlocksWithinItsLimit() throws Exception {
        // The only test that uses the byte-argument constructor. Forty writes of 3000 bytes each,
        // 120000 bytes in all, must leave no more than 16 records in rsData.
        RecordStoreCache cache = new RecordStoreCache((byte) 0);
        CacheEntry entry = RecordStoreCache.getOrCreateEntry("channel");
        byte[] body = new byte[3000];
        for (int i = 0; i < 40; i++) {
            // Each record gets its own fill letter, from 'a' through 'z' and then wrapping.
            java.util.Arrays.fill(body, (byte) ('a' + i % 26));
            CacheRecord r = new CacheRecord();
            r.date = i;
            r.data = body;
            cache.writeRecord(entry, r);
        }
        Vector kept = RecordStoreCache.readRecords(entry);
        RecordStoreCache.release();
        RecordStore data = RecordStore.openRecordStore("rsData", false);
        int blocks = data.getNumRecords();
        data.closeRecordStore();
        // Sixteen or fewer records after 40 large writes shows that blocks were reused instead of
        // added.
        assertTrue("blocks " + blocks, blocks <= 16);
        CacheRecord last = (CacheRecord) kept.lastElement();
        assertEquals(39, last.date);
        // Only a tail survives: the last record written (date 39) and a consecutive run before it.
        // So the first kept date plus the count minus 1 equals 39; for example, 10 kept records
        // start at date 30.
        assertTrue(kept.size() > 1 && kept.size() < 40);
        assertEquals(((CacheRecord) kept.elementAt(0)).date + kept.size() - 1, last.date);
    }

    @Test
    public void recordsWrittenInOneOpenAllSurviveAReopen() {
        // Three 3000-byte records are written within one open, and a separate open afterwards must
        // count all three.
        RecordStoreCache cache = new RecordStoreCache();
        CacheEntry entry = RecordStoreCache.getOrCreateEntry("channel");
        for (int i = 0; i < 3; i++) {
            CacheRecord r = new CacheRecord();
            r.date = i;
            r.data = new byte[3000];
            java.util.Arrays.fill(r.data, (byte) 'a');
            cache.writeRecord(entry, r);
        }
        RecordStoreCache.release();
        new RecordStoreCache();
        try {
            assertEquals(3, RecordStoreCache.readRecords(RecordStoreCache.findEntry("channel")).size());
        } finally {
            RecordStoreCache.release();
        }
    }

    @Test
    public void storageShortAfterTheFirstBlockHandsThatBlockToTheNextChannel() throws Exception {
        // phase is a private static field, so setInt(null, ...) writes it without an instance.
        Field phase = RecordStoreCache.class.getDeclaredField("phase");
        phase.setAccessible(true);
        new RecordStoreCache();
        try {
            store(new AccountContact(account, "ann@example.org", "Ann"), 1000, "hello");
            // storage ran short: the allocator recycles from now on
            phase.setInt(null, 2);
            store(new AccountContact(account, "bob@example.org", "Bob"), 2000, "hi");
        } finally {
            RecordStoreCache.release();
        }
        new RecordStoreCache();
        try {
            // After ann's block went to bob, ann's entry must read back empty and bob's first
            // record must start with "hi".
            assertEquals(0, RecordStoreCache.readRecords(RecordStoreCache.findEntry("ann@example.org")).size());
            Vector bob = RecordStoreCache.readRecords(RecordStoreCache.findEntry("bob@example.org"));
            assertEquals("hi", StringUtil.fromBytes(((CacheRecord) bob.elementAt(0)).data, 0, 2));
        } finally {
            RecordStoreCache.release();
        }
    }
}
