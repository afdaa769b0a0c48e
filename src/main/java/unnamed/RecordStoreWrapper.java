package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * One named record store with 1-based record numbers, plus the settings blobs (1 = version,
 * 2 = settings table) kept as records of their own store.
 */
public final class RecordStoreWrapper {
    private static final String BLOB_STORE = "settings";

    private final String name;
    public RecordStore recordStore;

    public RecordStoreWrapper(String name) {
        this.name = name;
    }

    /** Opens the store; without create a missing store throws. */
    public final void open(boolean create) throws IOException {
        try {
            recordStore = RecordStore.openRecordStore(name, create);
        } catch (Exception e) {
            // Every failure, runtime ones included, becomes an IOException with the cause's text,
            // so callers catch one type.
            throw new IOException(e.toString());
        }
    }

    /** Makes sure records 1..id exist (new ones are empty), so id can be written. */
    public final void ensureRecord(int id) throws IOException {
        try {
            // Record ids are 1-based and each add takes the next one, so adding empty records
            // until the next id passes id makes id exist. On a new store, ensureRecord(2) adds
            // records 1 and 2.
            while (recordStore.getNextRecordID() <= id) {
                recordStore.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public final byte[] readRecord(int id) throws IOException {
        try {
            // RecordStore.getRecord returns null for a record without data.
            return recordStore.getRecord(id);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public final void writeRecord(int id, byte[] data) throws IOException {
        try {
            recordStore.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public final int addRecord(byte[] data) throws IOException {
        try {
            return recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public final void close() {
        try {
            if (null != recordStore) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        recordStore = null;
    }

    /** The blob, or null when it was never written. */
    public static byte[] readBlob(int id) {
        RecordStoreWrapper store = new RecordStoreWrapper(BLOB_STORE);
        try {
            store.open(false);
            byte[] data = store.readRecord(id);
            // An empty record (as ensureRecord makes) reads as null and is turned into an empty
            // array. Null then means only a missing store or record.
            return null == data ? new byte[0] : data;
        } catch (IOException e) {
            // open(false) throws when the store does not exist yet.
            return null;
        } finally {
            store.close();
        }
    }

    public static void writeBlob(int id, byte[] data) {
        RecordStoreWrapper store = new RecordStoreWrapper(BLOB_STORE);
        try {
            store.open(true);
            // setRecord fails on an id that does not exist yet, so the record is made first.
            store.ensureRecord(id);
            store.writeRecord(id, data);
        } catch (IOException e) {
            // Unlike readBlob, a failed write surfaces as an unchecked exception.
            throw new RuntimeException(e.getMessage());
        } finally {
            store.close();
        }
    }
}
