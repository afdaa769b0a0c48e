package unnamed;

/**
 * One message of a channel's history in RecordStoreCache. caption is set by cursor reads: the
 * contact's nickname for incoming messages, the account title otherwise.
 */
public final class CacheRecord {

    public long date;
    public boolean incoming;
    /**
     * The message text as bytes; ChatSession stores StringUtil.toBytes of the text and reads it
     * back with fromBytes.
     */
    public byte[] data;
    public String caption;
}
