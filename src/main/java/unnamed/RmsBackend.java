/*
 * Backs RecordBackend with MIDP record stores chosen by type: 1 opens "rsMain", any other type
 * "rsData". A store is created if missing, opened on first use and cached until closeStorage, so a
 * later call reopens it. Store errors never escape; each method returns a fallback instead.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RecordBackend on the phone's record stores: type 1 is "rsMain", type 2 is "rsData". A store is
 * opened on first use and stays open until closeStorage.
 */
public final class RmsBackend implements RecordBackend {

    /**
     * Indexed directly by type, so type 1 uses slot 1 and type 2 slot 2.
     */
    private RecordStore[] stores = new RecordStore[3];

    private RecordStore open(int type) throws RecordStoreException {
        if (this.stores[type] == null) {
            this.stores[type] = RecordStore.openRecordStore(type == 1 ? "rsMain" : "rsData", true);
        }
        return this.stores[type];
    }

    public final int addRecord(byte[] data, int type) {
        try {
            return open(type).addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            // A full store also ends here, since RecordStoreFullException is a
            // RecordStoreException.
            return -1;
        }
    }

    public final void setRecord(byte[] data, int type, int id) {
        try {
            open(type).setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
        }
    }

    public final byte[] readRecord(int type, int id) {
        try {
            byte[] data = open(type).getRecord(id);
            if (data != null) {
                return data;
            }
        } catch (RecordStoreException e) {
        }
        // A record with no data or a failed read gives an empty array rather than null.
        return new byte[0];
    }

    public final int getNumRecords(int type) {
        try {
            return open(type).getNumRecords();
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public final int getNextRecordId(int type) {
        try {
            return open(type).getNextRecordID();
        } catch (RecordStoreException e) {
            // 1 is the first id an empty store hands out.
            return 1;
        }
    }

    public final int getSizeAvailable(int type) {
        try {
            return open(type).getSizeAvailable();
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public final void flushStorage() {
    }

    public final void closeStorage() {
        // Each closed slot is set to null so that open() reopens its store on the next call.
        for (int i = 1; i < this.stores.length; i++) {
            if (this.stores[i] != null) {
                try {
                    this.stores[i].closeRecordStore();
                } catch (RecordStoreException e) {
                }
                this.stores[i] = null;
            }
        }
    }
}
