package unnamed;

public final class CacheRecord2 {

    byte[] data;
    int recordId;
    boolean isNew = false;
    boolean pending = false;
}
