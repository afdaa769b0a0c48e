/*
 * Holds one named cache entry: its index, head and tail as shorts and a deleted flag, with a
 * toString that lists them.
 */
package unnamed;

public final class CacheEntry {

    final public String toString() {
        return new StringBuffer()
                .append(super.toString())
                .append(",index ").append(this.index)
                .append(",name ").append(this.name)
                .append(",head ").append(this.head)
                .append(",tail ").append(this.tail)
                .append(",deleted ").append(this.deleted)
                .toString();
    }

    short index;
    String name;
    short tail;
    short head;
    boolean deleted = false;
}
