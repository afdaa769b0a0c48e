/*
 * Cached record for RmsStorage: payload, id, and flags for a pending add or write.
 */
package unnamed;

public final class QueuedRecord {

    byte[] data;
    int recordId;
    boolean isNew = false;
    boolean pending = false;
}
