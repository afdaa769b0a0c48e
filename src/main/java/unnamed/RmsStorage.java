/*
 * Write-back cache in front of a RecordBackend for two record types: type 1 is cached in a
 * 100-slot queue and type 2 in a 3-slot queue. Reads, writes and adds go through the queues, and
 * only pending records reach the backend, either when evicted or on flushStorage. Adds get ids
 * predicted from the backend's next id plus the count of adds not yet committed. Commits go oldest
 * first so the backend assigns those same ids; a mismatch throws IllegalArgumentException.
 */
package unnamed;

/**
 * A caching wrapper around a RecordBackend. It buffers reads/writes in ring buffers.
 */
public final class RmsStorage implements RecordBackend {

    private RecordBackend storage;
    private RingBuffer indexQueue;
    private RingBuffer dataQueue;
    /**
     * Adds queued but not yet committed, per type; they offset the record counts and next ids
     * reported to callers.
     */
    private int indexAdds;
    private int dataAdds;

    RmsStorage(RecordBackend storage) {
        this.indexQueue = new RingBuffer(100);
        this.dataQueue = new RingBuffer(3);
        this.indexAdds = 0;
        this.dataAdds = 0;
        this.storage = storage;
    }

    private RingBuffer queueFor(int type) {
        if (type == 1) return this.indexQueue;
        if (type == 2) return this.dataQueue;
        // Only types 1 and 2 have queues; any other type gets null, and the callers then fail with
        // NullPointerException.
        return null;
    }

    private int countFor(int type) {
        if (type == 1) return this.indexAdds;
        if (type == 2) return this.dataAdds;
        return 0;
    }

    private void adjustCount(int type, int delta) {
        if (type == 1) this.indexAdds += delta;
        if (type == 2) this.dataAdds += delta;
    }

    /**
     * Does nothing for a record that is not pending; a new record is added to the backend, an
     * existing one is overwritten at its id.
     */
    private void commitOne(int type, QueuedRecord record) {
        if (!record.pending) return;

        if (record.isNew) {
            int assignedId = this.storage.addRecord(record.data, type);
            if (assignedId != record.recordId) {
                throw new IllegalArgumentException(new StringBuffer()
                        .append("Error in check index on commit. id=").append(assignedId)
                        .append(" cd.id=").append(record.recordId)
                        .append(" StorageDataConnectorCache.commitOneRecord").toString());
            }
            adjustCount(type, -1);
            if (countFor(type) < 0) {
                throw new IllegalArgumentException(
                        "Error in check addRecords value . StorageDataConnectorCache.commitOneRecord");
            }
            record.pending = false;
            record.isNew = false;
        } else {
            this.storage.setRecord(record.data, type, record.recordId);
            record.pending = false;
        }
    }

    private QueuedRecord findRecord(int type, int recordId) {
        RingBuffer queue = queueFor(type);
        for (int i = 0; i < queue.count; ++i) {
            if (((QueuedRecord) queue.items[i]).recordId == recordId) {
                return (QueuedRecord) queue.items[i];
            }
        }
        return null;
    }

    private void enqueue(int type, QueuedRecord record) {
        RingBuffer queue = queueFor(type);
        QueuedRecord evicted = null;

        // A full queue drops its oldest entry by shifting the rest left, so eviction is first-in
        // first-out and adds reach the backend in id order; the dropped entry is committed after
        // the new one is in place.
        if (queue.count == queue.capacity) {
            evicted = (QueuedRecord) queue.items[0];
            for (int i = 0; i < queue.count - 1; ++i) {
                queue.items[i] = queue.items[i + 1];
            }
            queue.items[queue.count - 1] = record;
        } else {
            queue.items[queue.count] = record;
            queue.count += 1;
        }

        if (evicted != null) {
            commitOne(type, evicted);
        }
    }

    public final int addRecord(byte[] data, int type) {
        QueuedRecord record = new QueuedRecord();
        record.data = data;
        record.isNew = true;
        // Example: backend next id 10 with two adds still queued gives id 12.
        int newId = countFor(type) + this.storage.getNextRecordId(type);
        adjustCount(type, 1);
        record.recordId = newId;
        record.pending = true;
        enqueue(type, record);
        return newId;
    }

    public final void setRecord(byte[] data, int type, int recordId) {
        QueuedRecord existing = findRecord(type, recordId);
        // An uncached record is queued as a pending overwrite without reading the backend first.
        if (existing == null) {
            QueuedRecord record = new QueuedRecord();
            record.isNew = false;
            record.recordId = recordId;
            record.data = data;
            record.pending = true;
            enqueue(type, record);
        } else {
            // Simple byte comparison; the cached array itself, changed in place, counts as changed
            byte[] cachedData = existing.data;
            boolean isSame = (data != cachedData && data.length == cachedData.length);
            if (isSame) {
                for (int k = 0; k < data.length; ++k) {
                    if (data[k] != cachedData[k]) {
                        isSame = false;
                        break;
                    }
                }
            }
            // Unchanged content keeps the existing array and pending flag.
            if (!isSame) {
                existing.data = data;
                existing.pending = true;
            }
        }
    }

    public final byte[] readRecord(int type, int recordId) {
        QueuedRecord record = findRecord(type, recordId);
        if (record == null) {
            byte[] data = this.storage.readRecord(type, recordId);
            QueuedRecord read = new QueuedRecord();
            read.isNew = false;
            read.recordId = recordId;
            read.data = data;
            read.pending = false;
            // Data read from the backend is cached as not pending, so its later eviction writes
            // nothing.
            enqueue(type, read);
            // Callers get a copy, so changing the returned array does not change the cached bytes.
            return copyBytes(data);
        }
        return copyBytes(record.data);
    }

    private static byte[] copyBytes(byte[] source) {
        byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    public final int getNumRecords(int type) {
        // Any type other than 1 takes the type 2 add count.
        int offset = type == 1 ? this.indexAdds : this.dataAdds;
        return this.storage.getNumRecords(type) + offset;
    }

    public final int getNextRecordId(int type) {
        int offset = type == 1 ? this.indexAdds : this.dataAdds;
        return this.storage.getNextRecordId(type) + offset;
    }

    /**
     * Commits index records before data records, each queue oldest first; records stay cached as
     * not pending. If any add count is still nonzero, the backend is not flushed and an exception
     * is thrown.
     */
    public final void flushStorage() {
        for (int i = 0; i < this.indexQueue.count; ++i) {
            commitOne(1, (QueuedRecord) this.indexQueue.items[i]);
        }
        for (int i = 0; i < this.dataQueue.count; ++i) {
            commitOne(2, (QueuedRecord) this.dataQueue.items[i]);
        }

        if (this.indexAdds == 0 && this.dataAdds == 0) {
            this.storage.flushStorage();
        } else {
            throw new IllegalArgumentException(
                    "Error in check addRecords value . StorageDataConnectorCache.commit");
        }
    }

    public final void closeStorage() {
        // Flushing first sends every pending record before the backend closes.
        flushStorage();
        this.storage.closeStorage();
    }

    public final int getSizeAvailable(int type) {
        // Reserves 7500 units per cached record, pending or not: 4 cached records subtract 30000.
        return this.storage.getSizeAvailable(type) - (int) ((this.indexQueue.count + this.dataQueue.count) * 5000 * 1.5);
    }
}
