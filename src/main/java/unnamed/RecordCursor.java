package unnamed;

import java.util.Vector;

/**
 * Position in a contact's history (RecordStoreCache.findLast/next/previous). A meta contact gets a
 * built cursor that merges one child cursor per sub-contact by date.
 */
public final class RecordCursor {

    public CacheRecord record;
    Contact contact;
    CacheEntry entry;
    // block and offset of the NUL before the current record
    short block;
    int offset;
    // where the current record was read, for previous()
    short savedBlock;
    int savedOffset;
    /**
     * For a meta contact, one cursor per sub-contact, merged by date.
     */
    Vector children;
    int childIndex;
    // true while moving to older records
    boolean ascending;
    long bound;
    /**
     * Set on the merged cursor of a meta contact.
     */
    boolean built;
}
