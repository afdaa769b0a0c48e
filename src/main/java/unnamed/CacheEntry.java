package unnamed;

public final class CacheEntry {

    final public String toString() {
        return new StringBuffer()
                .append(super.toString())
                .append(",id ").append(this.id)
                .append(",name ").append(this.name)
                .append(",pointerToEnd ").append(this.pointerToEnd)
                .append(",pointerToStart ").append(this.pointerToStart)
                .append(",isDeleted ").append(this.isDeleted)
                .toString();
    }

    short id;
    String name;
    short pointerToStart;
    short pointerToEnd;
    boolean isDeleted = false;
}
