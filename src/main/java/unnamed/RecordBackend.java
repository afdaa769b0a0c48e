package unnamed;

/**
 * Record-store connector for RecordStoreCache. type 1 is the index store, type 2 the data store;
 * ids are record ids.
 */
public interface RecordBackend {
  /** Adds a record and returns its id, or -1 when the store is full. */
  public abstract int addRecord(byte[] data, int type);

  /**
   * Overwrites record id in the store of that type.
   */
  public abstract void setRecord(byte[] data, int type, int id);

  /**
   * Bytes of record id in the store of that type.
   */
  public abstract byte[] readRecord(int type, int id);

  /** Number of records. */
  public abstract int getNumRecords(int type);

  /** Id the next added record gets. */
  public abstract int getNextRecordId(int type);

  /** Bytes still available. */
  public abstract int getSizeAvailable(int type);

  /**
   * RmsBackend's flush does nothing; closeStorage closes its stores.
   */
  public abstract void flushStorage();

  public abstract void closeStorage();
}
