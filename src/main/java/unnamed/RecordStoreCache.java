/*
 * Keeps per-name chains of timestamped byte records in two numbered stores of a RecordBackend:
 * store 1 holds one index record plus a name record per entry, and store 2 holds 5000-byte data
 * blocks. The index record mirrors the static indexBuffer, which carries the header, a 5-byte slot
 * per entry and a 5-byte link header per block. writeEntry and writeBlockHeader change only that
 * buffer, and nothing of it reaches storage until saveHeader writes it whole. The first
 * constructor call restores or rebuilds the index, later calls only count opens, and release
 * closes once the count returns to zero. writeRecord appends records to an entry's ring of blocks,
 * growing store 2 up to a limit and then recycling blocks in id order, while readRecords and the
 * cursor methods decode records and merge sub-contacts' records by date.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so every instance shares one store, one index buffer and one allocator;
 * instances only add to the open count and give access to writeRecord and the cursor methods.
 */
public final class RecordStoreCache {   
    
    /**
     * Entries by index-store record id: positions 0 to 4 hold null so that element i is the entry
     * kept in record i, and deleted entries stay in place so their slots can be reused.
     */
    private static Vector entries;
    /**
     * Maps an entry name to its live entry; deleted entries are removed from it but stay in
     * entries.
     */
    private static Hashtable entryIndex;
    //expected version of the index record layout
    private static int magic = 7;
    //version read from the index record
    private static int version;
    // phase 1: resource not fully allocated, phase 2: recycling old blocks
    private static int phase = 1;
    //holds the last allocated block
    private static short lastBlock = 0;
    //count of freed data blocks
    private static short freeCount = 0;
    //head and tail blocks, persisted in the index header
    private static short headBlock = 0;
    private static short tailBlock = 0;
    /**
     * Number of data blocks the allocator grows to before recycling, and the ring size writeRecord
     * uses when measuring the distance from lastBlock to an entry's head; the default of 500
     * matches the 500 block headers that fit in indexBuffer.
     */
    private static int blockLimit = 500;

    /**
     * Shared by all instances; its monitor also serialises removeEntry, freeBlocks and
     * writeRecord.
     */
    private static RecordBackend store;
    /**
     * Reference count of constructions not yet matched by release.
     */
    private static int openCount = 0;
    /**
     * 5050 bytes: header bytes 0 to 10, 500 entry slots from offset 50 (entries 5 to 504) and 500
     * block headers from offset 2550 (blocks 1 to 500, the last one ending at byte 5049).
     */
    private static byte[] indexBuffer =
        new byte[5 + 5045]; //header, entry slots from offset 50, block headers from offset 2550

    /**
     * Runs the regular open, then sets the static blockLimit to 16, so the allocator stops growing
     * store 2 at 16 blocks for every user of the cache; a later no-argument construction sets it
     * back to 500.
     */
    public RecordStoreCache(byte storeType) {
        this();
        blockLimit = 16;
    }

    // Factory method
    private static RecordBackend openStore() {
        // Each call builds a new backend; the constructor calls it again to reopen after closing.
        return new RmsStorage(new RmsBackend());
    }

    /**
     * Only the first of nested constructions touches storage: it restores the index from store 1,
     * record 1, when the stored version equals magic, and otherwise deletes the listed record
     * stores and builds an empty index.
     */
    public RecordStoreCache() {
        // Runs on every construction, nested ones included.
        blockLimit = 500;
        
        if (openCount == 0) {
            openCount++;
            store = openStore();
            try {
                boolean isFresh = true;
            
                // A store with no index records counts as fresh.
                if (store.getNumRecords(1) != 0) {
                
                    byte[] header = store.readRecord(1, 1); //index
                    ByteArrayInputStream bais = new ByteArrayInputStream(header);
                    DataInputStream dis = new DataInputStream(bais);
                    // Only the leading short is read here, to compare the layout version.
                    version = dis.readShort();
                
                    dis.close();
                    bais.close();
                
                    if (version != magic) {
                        // The store is closed before its record stores are deleted; deletion
                        // errors, such as a store that does not exist, are ignored.
                        store.closeStorage();
                    
                        // Delete all known record stores
                        String[] rmsBases = new String[] { "rsMain", "rsData", "rsData0", "rsData1", "rsData2", "rsData3", "rsData4", "rsData5"};
                        for (int i = 0; i < rmsBases.length; i++) {
                        
                            try {
                                RecordStore.deleteRecordStore(rmsBases[i]);
                            } catch (RecordStoreException e) {
                            }
                        }
                    
                        // Start fresh
                        store = openStore();
                    
                    } else {
                        // isFresh stays true after a version mismatch, so the blank index below is
                        // built once the old stores are deleted.
                        isFresh = false;
                    
                        // Restore RMS values from record 1 of index
                        indexBuffer = store.readRecord(1, 1);
                        // indexBuffer is replaced by the stored record, so entry slots and block
                        // headers come back together with the header fields read here.
                        version = readShort(indexBuffer, 0);
                        phase = indexBuffer[2];
                        lastBlock = readShort(indexBuffer, 3);
                        freeCount = readShort(indexBuffer, 5);
                        headBlock = readShort(indexBuffer, 7);
                        tailBlock = readShort(indexBuffer, 9);
                        
                        // Entry records run from id 5 up to the record count, because ids 2 to 4
                        // are the reserved one-byte records.
                        int count = store.getNumRecords(1);
                        entries = new Vector(count + 1);
                        for (int i = 0; i < 5; i++) {
                            entries.addElement(null);
                        }
                        entryIndex = new Hashtable(count);

                        // Restore entries from index
                        for (short i = 5; i <= count; i++) {
                            // Deleted entries are still added, so vector position keeps matching
                            // record id, but only live ones become findable by name.
                            CacheEntry entry = readEntry(i);
                            entries.addElement(entry);
                            if (!entry.deleted) {
                                entryIndex.put(entry.name, entry);
                            }
                        }
                    }
                }
                // Reached for an empty store and after a version mismatch.
                if (isFresh) {
                    version = magic;

                    // Add a blank index record and make room for entries
                    byte[] idx = new byte[5 + 5045];
                    // Record 1 starts as 5050 zero bytes, matching indexBuffer's size; saveHeader
                    // later overwrites it with the whole buffer.
                    store.addRecord(idx, 1);
                    entries = new Vector();
                    for (int i = 0; i < 5; i++) {
                        entries.addElement(null);
                    }
                    
                    // Reserve records 2 to 4 of the index store
                    byte[] block = new byte[1];
                    block[0] = (byte)0;
                    // The three one-byte records take ids 2 to 4, so the first entry added gets id
                    // 5 and with it the first slot at offset 50.
                    for (int i = 2; i < 5; i++) {
                        store.addRecord(block, 1);
                    }
                    
                    entryIndex = new Hashtable();
                    phase = 1;
                    
                    // Persist memory on creation
                    saveHeader();
                    // By this point saveHeader has written version and phase into record 1; the
                    // store is then closed and opened again.
                    store.closeStorage();
                    store = openStore();
                }
            } catch (IOException ex) {
            }  
        } else {
            //stack a open only if opened already
            openCount++;
        }
    }
    /**
     * Each construction must be matched by one release; the call that brings the count to zero
     * writes the whole indexBuffer to record 1 and closes the store.
     */
    public static void release() {
        if (--openCount == 0) {
            // Persist memory on shutdown
            saveHeader();
            store.closeStorage();
        }
    }

    /**
     * Returns the live entry for the name, or creates one with head and tail -1. A new entry takes
     * the first deleted slot found among records 5 upward, or else a newly appended record whose
     * id becomes its index. On IOException the stack trace is printed and the entry is still
     * returned.
     */
    public static CacheEntry getOrCreateEntry(String name) {
        CacheEntry entry = findEntry(name);
        if (entry != null) {
            return entry;
        }
        entry = new CacheEntry();
        entry.name = name;
        entry.head = -1;
        entry.tail = -1;
        
        // Scan for deleted entries
        CacheEntry scanEntry;
        short deletedEntry = -1;
        try {
            // readEntry runs once per record, so the scan costs one store read per existing entry
            // until a deleted one turns up.
            for (short i = 5; i <= store.getNumRecords(1); i++) {
                scanEntry = readEntry(i);
                if (scanEntry.deleted) {
                    deletedEntry = i;
                    break;
                }
            }

            // Serialize name
            byte[] nameBytes = serializeName(entry);

            if (deletedEntry != -1) {
                // Reuse the deleted entry's slot
                entry.index = deletedEntry;
                // Overwrites the deleted entry's name record and puts the new entry at the same
                // vector position.
                store.setRecord(nameBytes, 1, deletedEntry);
                entries.setElementAt(entry, entry.index);
            } else {
                // Appending depends on entries.size() equalling the new record id, which holds
                // while the vector mirrors the records from id 1 upward.
                entry.index = (short) store.addRecord(nameBytes, 1);
                entries.addElement(entry);
            }

            // Write entry index
            writeEntry(entry);

            // The slot just written has flags 0xC0 and both link bytes 0xFF, since head and tail
            // are -1; it exists only in indexBuffer until the next saveHeader.
            entryIndex.put(entry.name, entry);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return entry;
    }
    /**
     * Finds an existing CacheEntry
     * @param name Name of the entry
     * @return Existing CacheEntry with the matching name
     */
    public static CacheEntry findEntry(String name) {
        // Null when no live entry has the name; deleted entries are not in the map.
        return (CacheEntry) entryIndex.get(name);
    }
    /**
     * Disposes the specified file.
     * @param entry File to be removed
     */
    public static void removeEntry(CacheEntry entry) {
        // freeBlocks takes the same monitor again, which Java allows for the thread already
        // holding it.
        synchronized (store) {
            try {
                // Hashtable.contains tests values, so this returns early for any entry object that
                // is not the registered live one, including one removed before.
                if (!entryIndex.contains(entry)) {
                    return;
                }

                // Blocks are freed first, while head still points into the chain.
                freeBlocks(entry);

                // Invalidate entry (maintaining ownership of an index for accelerated access)
                entry.deleted = true;
                // persistEntry rewrites the name record and sets the deleted flag 0x01 in the
                // slot; the entry keeps its index and its vector position, which getOrCreateEntry
                // later reuses.
                persistEntry(entry);
                entryIndex.remove(entry.name);

                store.getNumRecords(1);
            } catch (IOException ex) {
            }
        }
    }
    /**
     * Frees blocks allocated by the specified cache file
     * @param entry File to remove blocks from
     */
    public static void freeBlocks(CacheEntry entry) {
        synchronized (store) {
            try {
                // Disassociate blocks in current use
                if (entry.head != -1) {

                    // Walks the ring from head along next links, marking each block free in its
                    // indexBuffer header and counting it in freeCount. The walk stops on meeting a
                    // block already free or on returning to head; link bytes and data stay as they
                    // are.
                    short id = entry.head;
                    for (;;) {

                        CacheBlock block = new CacheBlock();
                        block.id = id;

                        // Get block neighbours
                        readBlockHeader(block);

                        // A free block ends the walk, so blocks freed earlier are not counted
                        // again.
                        if (block.free) {
                            break;
                        }

                        // Store next block in sequence
                        id = block.next;

                        // Write inactive 
                        block.free = true;
                        // Only the header in indexBuffer changes; nothing is written to store 2
                        // here.
                        writeBlockHeader(block);

                        freeCount++;

                        // block.next was read before the header was rewritten, so this compares
                        // the original link.
                        if (block.next == entry.head) {
                            break;
                        }
                    }
                }
                // Detach the blocks from the entry
                entry.head = (short) -1;
                // Only head is reset and tail keeps its value; after persistEntry the slot reads
                // back with head -1.
                persistEntry(entry);

            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * Removes all cached files that are not the specified entry.
     * @param entry CacheEntry to remain
     */
    public static void removeOthers(CacheEntry entry) {
        CacheEntry cacheEntry;
        
        // Visits every position, deleted entries included; removeEntry returns early for those
        // because they are no longer map values, and positions 0 to 4 hold null.
        for (int i = 0; i < entries.size(); i++) {
            cacheEntry = (CacheEntry) entries.elementAt(i);
            if (cacheEntry != null) {
                // Compared by reference, so the entry to keep must be the very object held in
                // entries.
                if ((entry != cacheEntry)) {
                    removeEntry(cacheEntry);
                }
            }
        }
    }

    /**
     * Decodes all of the entry's records, oldest first: writeRecord links blocks so that head.prev
     * is the oldest block and each prev link leads to the next newer one, and reading stops after
     * head. Returns an empty vector when head is -1 or memory runs out, and the records gathered
     * so far on an IOException.
     */
    public static Vector readRecords(CacheEntry entry) {
        Vector records = new Vector();

        try {
            if (entry.head == -1) {
                return records;
            }

            // Get head block
            CacheBlock block = loadBlock(entry.head);

            // Read block
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The buffer restarts at every NUL, so each run is the bytes after one NUL up to and
            // including the next; first drops the run that ends at the very first NUL, the oldest
            // record's leading NUL.
            boolean first = true;
            do {
                // The first pass loads head.prev; each later pass moves one prev link further
                // until head itself has been read.
                block = loadBlock(block.prev);

                // Look for record terminations
                byte[] record;
                for (int i = 0; i < block.data.length; i++) {

                    // NUL could be part of the stream too
                    dos.writeByte(block.data[i]);

                    if (block.data[i] == 0) {

                        // Ignore first termination
                        if (first) {
                            first = false;
                        } else {
                            // A run is the key-and-flags byte, 8 date bytes, the payload and the
                            // closing NUL; for example, a 3-byte payload gives a 13-byte run.
                            record = baos.toByteArray();

                            // Double NUL padding ends the records
                            if (record[0] == 0) {
                                if (block.id != entry.head) {
                                    // padding reached before the head block
                                }
                                // A run of one NUL comes from two NULs in a row, the terminator
                                // and padding writeRecord leaves after the newest record, so
                                // reading ends there.
                                dos.close();
                                baos.close();
                                return records;
                            }
                            // More than 10 bytes means at least one payload byte; shorter runs are
                            // dropped.
                            if (record.length > 10) {

                                // writeRecord adds a key of 1 to 15 to flags 0x10 or 0x30, whose
                                // low nibble is zero, so the low nibble is the key and bit 0x20 is
                                // the incoming flag; for example, key 3 on an incoming record
                                // gives 0x33.
                                byte keyByte = (byte) (record[0] & 0x0F);

                                // Skip key byte and decrypt the timestamp bytes
                                for (int j = 1; j < 9; j++) {
                                    // XOR with the same key a second time gives back the bytes
                                    // writeRecord stored.
                                    record[j] = (byte) (record[j] ^ keyByte);
                                }

                                CacheRecord cacheRecord = new CacheRecord();
                                cacheRecord.incoming = (record[0] & (byte) 0x20) > 0;

                                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                                DataInputStream dis = new DataInputStream(bais);
                                dis.readByte(); // skip key
                                // Bytes 1 to 8 are read big-endian as the date.
                                cacheRecord.date = dis.readLong();
                                dis.close();
                                bais.close();

                                // The payload is bytes 9 up to the closing NUL, which excludes it:
                                // record length minus 10.
                                cacheRecord.data = new byte[record.length - 9 - 1];
                                System.arraycopy(record, 9, cacheRecord.data, 0, record.length - 9 - 1);

                                records.addElement(cacheRecord);
                            }
                        }
                        dos.close();
                        baos.close();
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                    }
                }
            } while (block.id != entry.head);
            
            dos.close();
            baos.close();

        } catch (OutOfMemoryError e) {
            // Records gathered before the error are dropped and an empty vector returned.
            System.gc();
            records = new Vector();
        } catch (IOException ex) {
        }

        return records;
    }

    // Picks the smallest key from 1 to 15 that no low nibble of bytes 2 to 9 uses
    private static byte pickNonce(byte[] buffer) {
        // Bytes 2 to 9 are the eight date bytes in writeRecord's buffer. A byte turns into zero
        // under XOR only when it equals the key, and such a byte has the key as its low nibble, so
        // avoiding those nibbles keeps every masked date byte nonzero and the NUL-based record
        // splitting intact. Eight bytes can rule out at most eight values, so the result is at
        // most 9.
        byte nonce = 1;
        search:
        while (nonce <= 15) {
            for (int i = 2; i < 10; i++) {
                if ((buffer[i] & 0x0F) == nonce) {
                    nonce++;
                    // A match restarts the scan of all eight bytes with the next candidate.
                    continue search;
                }
            }
            break;
        }
        return nonce;
    }

    /**
     * Appends a record to the entry's block chain.
     */
    public final void writeRecord(CacheEntry cacheEntry, CacheRecord cacheRecord) {
        
        // The whole append runs under the store monitor shared with removeEntry and freeBlocks.
        synchronized (store) {
            try {

                // 0x10 marks an outgoing record and 0x30 an incoming one; both leave the low
                // nibble free for the key.
                byte flags = (byte) (cacheRecord.incoming ? 0x30 : 0x10);

                long stamp = cacheRecord.date;
                
                // Buffer layout: byte 0 is a NUL separating this record from the one before it,
                // byte 1 the flags, bytes 2 to 9 the date, then the payload, the terminator and a
                // padding NUL; for example, a 4-byte payload makes 16 bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // Key placeholder
                dos.writeByte(0);

                // Metadata
                dos.writeByte(flags);
                dos.writeLong(stamp);

                // Payload
                dos.write(cacheRecord.data);

                // Record terminator
                dos.writeByte(0);

                // Trailing NUL padding
                dos.writeByte(0);
                byte[] recordData = baos.toByteArray();

                dos.close();
                baos.close();


                // Pick a key that none of the bytes to hide uses
                byte keyByte = pickNonce(recordData);
                // Obfuscate the timestamp bytes
                for (int i = 2; i < 10; i++) {
                    recordData[i] = (byte) (recordData[i] ^ keyByte);
                }
                // Key plus flags has no carry, since the key is at most 15 and the flags' low
                // nibble is zero; readers recover the key with & 0x0F.
                recordData[1] = (byte) (keyByte + flags);

                // Prepare to navigate cached entries
                int offset = -1;
                // nextBlock will be the ring's oldest block (head.prev); new blocks are spliced in
                // between the current head and it.
                CacheBlock cacheBlock = null, nextBlock = null, headNext = null;
                int recordOffset = 0;

                // Free the entry's blocks if the allocator is about to reach its head
                if (cacheEntry.head != (short) -1) {
                    // For example, a 100-byte record needs 0 + 2 = 2 blocks and a 12000-byte
                    // record 2 + 2 = 4.
                    int blocksNeeded = ((recordData.length + 2) / 5000) + 2;
                    int blocksRemaining = 0;
                    // Distance in allocation order from lastBlock to the entry's head, with ids
                    // wrapping after blockLimit; for example, with blockLimit 500, lastBlock 10
                    // and head 40 give 30, and lastBlock 498 and head 3 give 5. A head equal to
                    // lastBlock while still growing counts as a full ring less one.
                    if (cacheEntry.head == lastBlock && phase == 1) {
                        blocksRemaining = blockLimit - 1;
                    } else if (cacheEntry.head > lastBlock) {
                        blocksRemaining = cacheEntry.head - lastBlock;
                    } else {
                        blocksRemaining = -lastBlock + blockLimit + cacheEntry.head;
                    }
                    // The entry's older records then become unreachable: head is -1 afterwards, so
                    // the branch below starts a new chain.
                    if (blocksRemaining <= blocksNeeded) {

                        // Free all record blocks
                        freeBlocks(cacheEntry);
                    }
                }

                if (cacheEntry.head != -1) {

                    // There are cached entries
                    cacheBlock = loadBlock(cacheEntry.head);

                    // Check if initial record termination in place
                    boolean findGap = true;
                    // Handles a head starting with two NULs while other blocks exist: if the older
                    // block (head.next) already ends in a NUL, that NUL separates the records, so
                    // the new record's leading NUL is skipped and copying starts at byte 0.
                    if (cacheBlock.data[0] == 0 && cacheBlock.data[1] == 0 && cacheBlock.next != cacheBlock.id) {
                        CacheBlock nextInChain = loadBlock(cacheBlock.next);
                        
                        if (nextInChain.data[nextInChain.data.length - 1] == 0) {
                            // Preceding block already ends with a terminator: skip the leading NUL
                            recordOffset = 1;
                            findGap = false;
                            offset = 0;
                        }
                    }

                    // Otherwise the record goes at the first pair of adjacent NULs, its leading
                    // NUL overwriting the previous terminator and its key byte the padding; for
                    // example, a head holding one 16-byte record with a NUL-free payload gets the
                    // next record at offset 14.
                    if (findGap) {
                        for (int i = 1; i < cacheBlock.data.length; i++) {
                            if (cacheBlock.data[i - 1] == 0 && cacheBlock.data[i] == 0) {
                                offset = i - 1;
                                break;
                            }
                        }
                    }

					// A head alone in its ring links to itself, and headNext then stays null.
					if (cacheBlock.id != cacheBlock.next) {
						headNext = loadBlock(cacheBlock.next);
					}
                    // In a ring of one or two blocks, next and prev name the same block, so the
                    // copy already loaded is reused instead of reading a second object for it.
                    if (cacheBlock.next == cacheBlock.prev) {
                        nextBlock = headNext;
                    } else {
                        nextBlock = loadBlock(cacheBlock.prev);
                    }
                }
                else {
                    // No cached entries 
                    cacheBlock = allocBlock();
                    // The first block forms a one-block ring and becomes head; owner holds the
                    // entry's record id, which recycleBlock uses to find the entry in entries.
                    cacheBlock.owner = cacheEntry.index;
                    cacheBlock.prev = cacheBlock.id;
                    cacheBlock.next = cacheBlock.id;
                    cacheBlock.free = false;
                    offset = 0;

                    cacheEntry.head = cacheBlock.id;
                }

                // Copy the record, chaining new blocks as needed
                for (;;) {

                    // find the min between the remaining record length and block space
                    int length = recordData.length - recordOffset;
                    // As much as fits between offset and the block's end is copied; the rest
                    // spills into newly allocated blocks.
                    int available = cacheBlock.data.length - offset;
                    if (length > available)
                        length = available;

                    try
                    {
                        if (length > 0)
                            System.arraycopy(recordData, recordOffset, cacheBlock.data, offset, length);
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                    }

                    recordOffset += length;

                    if (recordOffset >= recordData.length) {
                        break;
                    }

                    // record is longer than the block can hold, we need more space
                    offset = 0;
                    // From here a new block is spliced in between the filled block and nextBlock,
                    // and the rest of the record is copied into the new block.
                    CacheBlock filledBlock = cacheBlock;

                    // A null nextBlock means a one-block ring, whose only neighbour is the filled
                    // block itself.
                    if (nextBlock == null)
                    {
                        nextBlock = cacheBlock;
                    }
                    
                    // allocBlock may recycle nextBlock itself; recycleBlock has then already
                    // unlinked it and joined its neighbours in indexBuffer, so the oldest block is
                    // looked up again through the filled block's stored header.
                    cacheBlock = allocBlock();
                    if (nextBlock.id == cacheBlock.id) {
                        // New block was the linked one: re-read its neighbour
                        nextBlock = loadBlock(loadBlock(filledBlock.id).prev);
                        // If the filled block is now alone, its in-memory copy is kept so the
                        // bytes just copied into it are not replaced by the stored version.
                        if (nextBlock.id == filledBlock.id) {
                            nextBlock = filledBlock;
                        }
                    }

                    // insert the new block between the filled block and nextBlock
                    filledBlock.prev = cacheBlock.id;
                    // Resulting links: filled.prev is the new block, new.next is filled, new.prev
                    // is nextBlock and nextBlock.next is the new block, so following prev from the
                    // oldest block still ends at the newest.
                    cacheBlock.owner = cacheEntry.index;
                    cacheBlock.next = filledBlock.id;

                    cacheBlock.prev = nextBlock.id;
                    cacheBlock.free = false;
                    nextBlock.next = cacheBlock.id;

                    // When the filled block is nextBlock, both of its links point to the new
                    // block, and it is saved later as nextBlock.
                    if (filledBlock.id == nextBlock.id) {
                        nextBlock.prev = cacheBlock.id;
                    } else {
                        saveBlock(filledBlock);
                    }

                    // Each distinct block object is saved once per step, so a stale copy of the
                    // same id never overwrites a changed one.
                    if (filledBlock.id != cacheBlock.id) {
                        saveBlock(cacheBlock);
                    }

                    if ((nextBlock.id != cacheBlock.id) && (nextBlock.id != filledBlock.id)) {
                        saveBlock(nextBlock);
                    }
                }

                // The block holding the end of the record becomes head, the newest block.
                cacheEntry.head = cacheBlock.id;
                persistEntry(cacheEntry);

                // nextBlock and the final block are saved last, because both may have changed
                // after the saves in the loop.
                if (nextBlock != null)
                {
                    saveBlock(nextBlock);
                }

                if (nextBlock == null || nextBlock.id != cacheBlock.id) {
                    saveBlock(cacheBlock);
                }
                // saveHeader writes indexBuffer, with every slot and header change made above, to
                // record 1 before the flush.
                saveHeader();

                store.flushStorage();

            } catch (IOException ex) {
            }
        }    

    }

    /**
     * While growing, appends a zero-filled record to store 2 and returns a block with that id; a
     * failed append (id -1) switches to recycling. The returned block's header is not written; the
     * caller sets its links and saves it.
     */
    private static CacheBlock allocBlock() throws IOException {
        if (phase == 1) {
            CacheBlock cacheBlock = new CacheBlock();
            // The in-memory data is 5000 bytes, the size saveBlock writes back.
            cacheBlock.data = new byte[5000];

            byte[] temp = new byte[5000 +5];
            int id = store.addRecord(temp, 2);

            if (id == -1) {
                phase = 2;
                return recycleBlock();
            }

            cacheBlock.id = (short) id;

            // Switch to recycling when space runs short or 500 (or blockLimit) blocks exist
            if (store.getSizeAvailable(2) < 5000 || store.getNumRecords(2) >= 500 || store.getNumRecords(2) >= blockLimit) {
                // The block just added is still returned, and the switch applies from the next
                // allocation; with blockLimit 16, the sixteenth block sets phase 2.
                phase = 2;
            }

            lastBlock = cacheBlock.id;

            return cacheBlock;
        } else {
            return recycleBlock();
        }
    }
    
    /**
     * Takes the block after lastBlock, or block 1 when no higher id exists, so blocks are reused
     * in id order as a ring. A block still in use is first unlinked from its owner's ring; then
     * its data is zeroed and its header fields reset for the caller to fill in.
     */
    private static CacheBlock recycleBlock() throws IOException {
        
        CacheBlock cacheBlock = null;
        int recycledId = -1;

        // Resolve next block in sequence
        int id = lastBlock + 1;
        
        // For example, with 500 blocks and lastBlock 500, id 501 does not exist and the search
        // wraps to block 1.
        if (id <= store.getNumRecords(2)) {
            cacheBlock = loadBlock(id);
            recycledId = id;
        }

        // Wraparound
        if (recycledId == -1) {
            int firstAvailable = 1;
            
            // Block 1 is taken whenever it exists, also when it is the last block allocated.
            if (firstAvailable <= store.getNumRecords(2)) {
                cacheBlock = loadBlock(firstAvailable);
            }
        }

        // Unlinking changes only the neighbours' headers or, for a lone block, the owner's head;
        // this block's data is cleared below.
        if (!cacheBlock.free) {
            // A block linked only to itself was its entry's whole chain, so that entry's head
            // becomes -1.
            if ((cacheBlock.id == cacheBlock.next) && (cacheBlock.id == cacheBlock.prev)) {
                CacheEntry entry = (CacheEntry) entries.elementAt(cacheBlock.owner);
                entry.head = (short) -1;
                persistEntry(entry);

            } else if ((cacheBlock.id == cacheBlock.prev) && (cacheBlock.id != cacheBlock.next)) {
                // nothing to relink
            } else if ((cacheBlock.id == cacheBlock.next) && (cacheBlock.id != cacheBlock.prev)) {
                // nothing to relink
            } else {
                // In a two-block ring both links name the one neighbour, which becomes a ring of
                // its own.
                if (cacheBlock.prev == cacheBlock.next) {
                    // Single neighbour now links to itself
                    CacheBlock neighbour = loadBlock(cacheBlock.next);
                    neighbour.prev = neighbour.id;
                    neighbour.next = neighbour.id;
                    saveBlock(neighbour);

                } else {

                    // Otherwise the next and prev neighbours are joined, closing the gap the block
                    // leaves.
                    CacheBlock lastCacheBlock = loadBlock(cacheBlock.next);
                    CacheBlock prevCacheBlock = loadBlock(cacheBlock.prev);

                    // Link the neighbours to each other
                    lastCacheBlock.prev = prevCacheBlock.id;
                    prevCacheBlock.next = lastCacheBlock.id;

                    saveBlock(prevCacheBlock);

                    saveBlock(lastCacheBlock);
                }
            }
        }

        // Invalidate block
        for (int i = 0; i < cacheBlock.data.length; i++) {
            // Zeroed bytes after a record's end read as NUL padding, so readers stop there.
            cacheBlock.data[i] = 0;
        }

        // Initialize header
        lastBlock = cacheBlock.id;
        cacheBlock.free = false;
        // owner, prev and next are placeholders that the caller overwrites before saveBlock.
        cacheBlock.owner = 0;
        cacheBlock.prev = 0;
        cacheBlock.next = 0;

        return cacheBlock;
    }

    /**
     * Data comes from store 2 and links and flags from indexBuffer, so header changes not yet
     * saved by saveHeader are already visible.
     */
    private static CacheBlock loadBlock(int id) {
        CacheBlock block = new CacheBlock();
        block.id = (short) id;
        block.data = store.readRecord(2, id);
        readBlockHeader(block);

        return block;
    }

    /**
     * The data reaches store 2 at once, but the header only reaches indexBuffer.
     */
    private static void saveBlock(CacheBlock block) {
        store.setRecord(block.data, 2, block.id);
        writeBlockHeader(block);
    }

    /**
     * Writes the whole 5050-byte indexBuffer, not only bytes 0 to 10, so it also commits every
     * pending entry slot and block header.
     */
    private static void saveHeader() {
        // Preserve current values
        writeShort(indexBuffer, (short)version, 0);
        indexBuffer[2] = (byte) phase;
        writeShort(indexBuffer, lastBlock, 3);
        writeShort(indexBuffer, freeCount, 5);
        writeShort(indexBuffer, headBlock, 7);
        writeShort(indexBuffer, tailBlock, 9);

        // Write preserved values
        store.setRecord(indexBuffer, 1, 1);
    }

    /**
     * The name comes from the entry's own record in store 1, and head, tail and the deleted flag
     * from its slot in indexBuffer; for example, entry 7 uses the slot at 5 + 45 + 2 * 5 = 60.
     */
    private static CacheEntry readEntry(short index) throws IOException {
        byte[] temp = store.readRecord(1, index);

        // Deserialize file name
        ByteArrayInputStream bais = new ByteArrayInputStream(temp);
        DataInputStream dis = new DataInputStream(bais);

        CacheEntry entry = new CacheEntry();
        entry.name = dis.readUTF();
        entry.index = index;

        dis.close();
        bais.close();

        // Setup initial positions
        int offset = 5 + 45 + ((entry.index - 5) * 5);
        byte flags = indexBuffer[offset];

        // Bit 0x40 extends tail and bit 0x80 extends head past one byte, matching writeEntry.
        int tailHigh = ((flags & 0x40) != 0) ? 1 : 0;
        entry.tail = (short) toLink(tailHigh != 0, indexBuffer[offset + 1]);

        int headHigh = ((flags & 0x80) != 0) ? 1 : 0;
        entry.head = (short) toLink(headHigh != 0, indexBuffer[offset + 2]);

        entry.deleted = (flags & 0x01) != 0;

        return entry;
    }

    /**
     * The name record is written to store 1 at once, while the slot reaches storage only with the
     * next saveHeader.
     */
    private static void persistEntry(CacheEntry entry) throws IOException {
        byte[] data = serializeName(entry);
        store.setRecord(data, 1, entry.index);
        writeEntry(entry);
    }

    /**
     * writeUTF prefixes a two-byte length, the form readEntry reads back with readUTF.
     */
    private static byte[] serializeName(CacheEntry entry) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeUTF(entry.name);
        byte[] data = baos.toByteArray();
        
        dos.close();
        baos.close();
        
        return data;
    }

    // Opens a cursor on the oldest record of the contact
    private RecordCursor findFirst(Contact contact) {
        if (contact == null) {
            return null;
        }

        if (contact instanceof MetaContact) {
            return openGroup((MetaContact) contact, false);
        }
        // Access CacheRecord in cached sequence
        CacheEntry entry = getOrCreateEntry(contact.getUserId());

        // getOrCreateEntry above creates an entry for an unknown user id, so opening a cursor can
        // add an index record.
        if (entry == null) {
            return null;
        }

        if (entry.head == -1) {
            return null;
        }

        CacheBlock block = loadBlock(entry.head);

        RecordCursor cursor = new RecordCursor();
        cursor.contact = contact;
        cursor.entry = entry;
        // head.prev is the oldest block, so reading from its byte 0 yields the first stored
        // record, and readRecordAt skips the leading NUL there.
        cursor.block = block.prev;
        cursor.offset = 0;

        // Null when the entry holds no record that decodes.
        cursor = readRecordAt(cursor);
        return cursor;
    }
    
    /**
     * With ascending true it picks the child record with the greatest date, otherwise the
     * smallest, and ties keep the lowest index because the comparison is strict; for example,
     * dates 5, 9 and 7 give child 1 when ascending and child 0 otherwise. If no child has a
     * record, childIndex is -1, record is null and bound is unchanged.
     */
    private static RecordCursor pickExtreme(RecordCursor cursor, boolean ascending) {
        long best;
        cursor.childIndex = -1;
        cursor.record = null;
        
        if (ascending) {
            // Starting from 0 means a record dated 0 is never picked when ascending, just as one
            // dated Long.MAX_VALUE is never picked when descending.
            best = 0L;
        } else {
            best = Long.MAX_VALUE;
        }
        
        // Find nearest record among children
        for (int i = 0; i < cursor.children.size(); i++) {
            RecordCursor child = (RecordCursor) cursor.children.elementAt(i);
            if (child != null) {
                CacheRecord record = child.record;
                if (record != null) {
                    if ((ascending && record.date > best)
                         || (!ascending && record.date < best)) {
                        cursor.childIndex = i;
                        cursor.record = record;
                        best = record.date;
                    }
                }
            }
        }
        
        if (cursor.childIndex != -1) {
            cursor.bound = best;
        }
        
        return cursor;
    }
    
    /**
     * Moves a merged cursor by one record. In the same direction, only the child that supplied the
     * current record is advanced. On a change of direction, exhausted children are reopened from
     * their far end when that record lies on the right side of bound, and children at or past
     * bound are advanced once; pickExtreme then chooses among the children.
     */
    private RecordCursor step(RecordCursor cursor, boolean forward) {
        // Get past boundary (if direction changed)
        if (forward == cursor.ascending) {
            if (cursor.childIndex != -1) {
                // Advance the child holding the current record
                RecordCursor advanced;
                if (forward) {
                    advanced = next((RecordCursor) cursor.children.elementAt(cursor.childIndex));
                } else {
                    advanced = previous((RecordCursor) cursor.children.elementAt(cursor.childIndex));
                }
                
                // The advanced child is null once it has run out, and pickExtreme skips null
                // children.
                cursor.children.setElementAt(advanced, cursor.childIndex);
            }
        } else {
            // Invert back to opposite domain
            cursor.ascending = forward;
            
            for (int i = 0; i < cursor.children.size(); i++) {
                RecordCursor child = (RecordCursor) cursor.children.elementAt(i);
                if (child == null || child.record == null) {
                    RecordCursor lastRecord;
                    // Child i matches sub-contact i by position, as openGroup built them.
                    Contact c = (Contact) ((MetaContact) cursor.contact).getSubContacts().elementAt(i);
                    if (forward) {
                        // findLast reopens the child at its newest record, which is kept only if
                        // it is not newer than bound.
                        lastRecord = findLast(c);
                        if (lastRecord != null && lastRecord.record != null) {
                            if (lastRecord.record.date <= cursor.bound) {
                                cursor.children.setElementAt(lastRecord, i);
                                child = lastRecord;
                            }
                        }
                    } else {
                        lastRecord = findFirst(c);
                        if (lastRecord != null && lastRecord.record != null) {
                            if (lastRecord.record.date >= cursor.bound) {
                                cursor.children.setElementAt(lastRecord, i);
                                child = lastRecord;
                            }
                        }
                    }
                }
                
                if (child != null && child.record != null) {
                    if (forward) {
                        // For example, on turning to next with bound 100, a child sitting at 150
                        // is advanced once while a child at 80 stays.
                        if (child.record.date >= cursor.bound) {
                            RecordCursor advanced = next((RecordCursor) cursor.children.elementAt(i));
                            cursor.children.setElementAt(advanced, i);
                        }
                    } else {
                        if (child.record.date <= cursor.bound) {
                            RecordCursor advanced = previous((RecordCursor) cursor.children.elementAt(i));
                            cursor.children.setElementAt(advanced, i);
                        }
                    }
                }
            }
        }
        
        return pickExtreme(cursor, forward);
    }
    
    // Opens a cursor on the newest record of the contact; groups get a merged cursor
    public final RecordCursor findLast(Contact contact) {
        if (contact == null) {
            return null;
        }

        if (contact instanceof MetaContact) {
            return openGroup((MetaContact) contact, true);
        }
        // Access CacheRecord in cached sequence
        CacheEntry entry = getOrCreateEntry(contact.getUserId());

        if (entry.head == -1) {
            return null;
        }

        CacheBlock block = loadBlock(entry.head);

        RecordCursor cursor = new RecordCursor();
        cursor.contact = contact;
        cursor.entry = entry;
        
        // Scanning backwards from head's last byte skips the zero padding and stops at the newest
        // record's leading NUL, which readRecordAt then decodes.
        cursor = scanBlock(cursor, block, false);
        return readRecordAt(cursor);
    }
    
    /**
     * Builds a merged cursor over the sub-contacts: each child opens at its newest record when
     * isForward and at its oldest otherwise, and pickExtreme picks the newest or oldest among
     * them. A sub-contact without records leaves a null child.
     */
    private RecordCursor openGroup(MetaContact contact, boolean isForward) {
        RecordCursor cursor = new RecordCursor();

        cursor.contact = contact;
        Vector v = contact.getSubContacts();
        cursor.children = new Vector();
        cursor.ascending = isForward;

        if (isForward) {
            // If no child has a record, bound keeps this value.
            cursor.bound = Long.MAX_VALUE;
        } else {
            cursor.bound = 0;
        }

        RecordCursor firstRec = null;
        for (int i = 0; i < v.size(); i++) {
            if (isForward) {
                // Extract last
                firstRec = findLast((Contact) v.elementAt(i));
            } else {
                // Extract first
                firstRec = findFirst((Contact) v.elementAt(i));
            }

            cursor.children.addElement(firstRec);
        }
        cursor.built = true;
        return pickExtreme(cursor, isForward);
    }
    
    /**
     * For a single-contact cursor, scans back from the current record's leading NUL to the NUL
     * before the preceding record and decodes that record, moving to older blocks through next
     * links; it returns null once the scan comes back to head. Merged cursors go through step.
     */
    public final RecordCursor next(RecordCursor cursor) {
        if (cursor == null) {
            return null;
        }
        
        if (cursor.built) {
            return step(cursor, true);
        } else {
            // Single subdomain: iterate directly
            cursor = scanBlock(cursor, null, false);
            return readRecordAt(cursor);
        }
    }

    /**
     * Restarts at the terminator of the record read last, kept in savedBlock and savedOffset, so
     * readRecordAt skips that NUL and decodes the record stored after it.
     */
    public final RecordCursor previous(RecordCursor cursor) {
        if (cursor == null) {
            return null;
        }
        
        if (cursor.built) {
            return step(cursor, false);
        }
        
        // Return to the position of the last read record
        cursor.block = cursor.savedBlock;
        cursor.offset = cursor.savedOffset;

        // Restore and read previous record
        return readRecordAt(cursor);
    }
    
    /**
     * Scans a block's bytes downward from start, skipping NULs until a non-NUL byte appears, and
     * returns the next NUL below it as the cursor position. Past byte 0 it goes on from the end of
     * block.next, and coming back to head returns null. A null block resumes from the cursor's own
     * block and offset.
     */
    private static RecordCursor scanBlock(RecordCursor cursor, CacheBlock block, boolean reverse) {
        int start;
        
        if (block == null) {
            block = loadBlock(cursor.block);
            start = cursor.offset;
        } else {
            start = block.data.length - 1;
        }

        // Full linear iterate
        for (;;) {

            // Skip the trailing NULs, then stop at the next NUL before data
            for (int i = start; i >= 0; i--) {

                byte b = block.data[i];
                if (!reverse) {
                    if (b != 0) {
                        reverse = true;
                    }
                } else {
                    if (b == 0) {
                        cursor.block = block.id;
                        cursor.offset = i;
                        return cursor;
                    }
                }
            }

            // next links lead to older blocks, the opposite direction to readRecordAt.
            block = loadBlock(block.next);
            start = block.data.length - 1;

            // Any block other than head is scanned in turn; coming back to head means every block
            // has been passed.
            if (block.id != cursor.entry.head) {
                continue;
            }

            return null;
        }
    }

    /**
     * Reads forward from the cursor position: the buffer restarts at every NUL, the first run is
     * skipped and the first run longer than 10 bytes becomes cursor.record. It moves to newer
     * blocks through prev links until head has been read. It returns null at the double-NUL end,
     * past head, when head is -1, on IOException or when memory runs out.
     */
    private static RecordCursor readRecordAt(RecordCursor cursor) {

        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.entry.head == -1) {
                return null;
            }

            // Find record block
            CacheBlock block = loadBlock(cursor.block);

            // Get record
            int nextData = cursor.offset;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            byte[] record;
            boolean first = true;

            for (;;) {
                if (nextData < block.data.length) {

                    // NUL could be part of the stream too
                    dos.writeByte(block.data[nextData]);

                    if (block.data[nextData] == 0) {

                        // Catch the first right-side termination char
                        if (first) {
                            first = false;
                        } else {
                            record = baos.toByteArray();

                            // Double NUL padding ends the records
                            if (record[0] == 0) {
                                if (block.id != cursor.entry.head) {
                                    // padding reached before the head block
                                }
                                break;
                            }
                            if (record.length > 10) {

                                // Same decoding as readRecords: key from the low nibble, XOR of
                                // bytes 1 to 8, big-endian date and the payload without the
                                // terminator.
                                byte keyByte = (byte) (record[0] & 0x0F);

                                // Skip key byte and decrypt the timestamp bytes
                                for (int j = 1; j < 9; j++) {
                                    record[j] = (byte) (record[j] ^ keyByte);
                                }

                                CacheRecord cacheRecord = new CacheRecord();
                                cacheRecord.incoming = (record[0] & 0x20) > 0;

                                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                                DataInputStream dis = new DataInputStream(bais);
                                dis.readByte(); // skip key                                
                                cacheRecord.date = dis.readLong();

                                dis.close();
                                bais.close();
                                cacheRecord.data = new byte[record.length - 9 - 1];
                                System.arraycopy(record, 9, cacheRecord.data, 0, record.length - 9 - 1);

                                cursor.record = cacheRecord;
                                cursor.savedBlock = block.id;
                                // savedOffset points at this record's terminator, where previous
                                // restarts.
                                cursor.savedOffset = nextData;
                                
                                // Incoming records take the contact's nickname as caption, all
                                // others its subtitle.
                                cursor.record.caption = cursor.record.incoming ? cursor.contact.getNickname()
                                        : cursor.contact.getSubtitle();
                                return cursor;
                            }
                        }
                        dos.close();
                        baos.close();
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                    }
                    ++nextData;

                } else if (block.id != cursor.entry.head) {
                    // prev leads to the next newer block; head is the last block read.
                    block = loadBlock(block.prev);
                    nextData = 0;

                } else {
                    break;
                }

            }

            dos.close();
            baos.close();

        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Fills the slot for entry.index with a flags byte and the low bytes of tail and head, all in
     * indexBuffer only; bits 0x40 and 0x80 mark a value above 0xFF or equal to -1, which toLink
     * turns back into the full value.
     */
    private static void writeEntry(CacheEntry entry) {
        // Position structure within index constraints
        int offset = 5 + 45 + ((entry.index - 5) * 5);
        int flags = 0;

        // Serialize flags
        flags += (entry.tail > 0xFF || entry.tail == -1) ? 0x40 : 0;
        // For example, head 300 sets 0x80 and stores byte 44, and head -1 sets 0x80 and stores
        // 0xFF.
        flags += (entry.head > 0xFF || entry.head == -1) ? 0x80 : 0;
        flags += entry.deleted ? 0x01 : 0;

        // Shorten references
        indexBuffer[offset] = (byte) flags;
        indexBuffer[offset + 1] = (byte) entry.tail;
        indexBuffer[offset + 2] = (byte) entry.head;
    }

    /**
     * The header of block n starts at 2550 + (n - 1) * 5 and holds a flags byte and the low bytes
     * of next, prev and owner; flag bits 0x10, 0x20 and 0x40 extend those three, and 0x01 marks
     * the block free.
     */
    private static void readBlockHeader(CacheBlock block) {
        // Position structure within index constraints
        int offset = 2550 + ((block.id - 1) * 5);

        int flags = indexBuffer[offset];
        block.free = (flags & 0x01) != 0;
        block.next = (short) toLink((flags & 0x10) != 0, indexBuffer[offset + 1]);
        block.prev = (short) toLink((flags & 0x20) != 0, indexBuffer[offset + 2]);
        block.owner = (short) toLink((flags & 0x40) != 0, indexBuffer[offset + 3]);
    }

    /**
     * The 0x80 bit already present in the stored flags byte is kept, and the other bits are
     * rebuilt from the block.
     */
    private static void writeBlockHeader(CacheBlock block) {
        // Position structure within index constraints
        int offset = 2550 + ((block.id - 1) * 5);

        // Serialize flags
        int flags = 0;
        flags += block.free ? 0x01 : 0;
        flags += (block.next > 0xFF || block.next == -1) ? 0x10 : 0;
        flags += (block.prev > 0xFF || block.prev == -1) ? 0x20 : 0;
        flags += (block.owner > 0xFF || block.owner == -1) ? 0x40 : 0;
        flags += (indexBuffer[offset] & 0x80) != 0 ? 0x80 : 0;

        // Shorten reference bytes
        indexBuffer[offset] = (byte) flags;
        indexBuffer[offset + 1] = (byte) block.next;
        indexBuffer[offset + 2] = (byte) block.prev;
        indexBuffer[offset + 3] = (byte) block.owner;
    }

    /**
     * Rebuilds a link from its low byte: the byte is read as unsigned 0 to 255 and the extension
     * bit adds 256, giving 0 to 511, where 511 stands for -1. For example, -1 is stored as 0xFF
     * with the bit set, 255 + 256 = 511 gives back -1, and 300 stored as 44 with the bit gives
     * 300.
     */
    private static int toLink(boolean extended, byte value) {
        int link = value;

        // Signed -> unsigned conversion
        if (link < 0) {
            link = link + 256;
        }

        // Expand by 2^8
        if (extended) {
            link = link + 0x200 / 2;
        }

        // Resolve nullification
        if (link == 0x01FF) {
            return -1;
        }

        return link;
    }

    /**
     * The high byte is value / 256 and the low byte the cast; for example, 300 gives 1 and 44.
     */
    private static void writeShort(byte[] buffer, short value, int offset) {
        // Big-endian
        buffer[offset] = (byte) (value / 0x100);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * The low byte is widened as unsigned and added to the signed high byte shifted left by 8; for
     * example, bytes 1 and 44 give 256 + 44 = 300.
     */
    private static short readShort(byte[] buffer, int offset) {
        // Big-endian
        byte hi = buffer[offset];
        byte lo = buffer[offset + 1];

        short s;
        if (lo >= 0) {
            s = (short) lo;
        } else {
            s = (short) (lo + 0x0100);
        }
        return (short) (s + (hi << 8));
    } 
}
