/*
 * Holds one cache block: a short id, prev/next and owner links as shorts, a byte payload and a
 * free flag.
 */
package unnamed;

public final class CacheBlock {

    final public String toString() {
        // Reads data.length, so a block without data makes this throw NullPointerException.
        return new StringBuffer()
                .append(super.toString())
                .append(",id ").append(this.id)
                .append(",prev ").append(this.prev)
                .append(",next ").append(this.next)
                .append(",owner,").append(this.owner)
                .append(",data.length,").append(this.data.length)
                .append(", free=").append(this.free)
                .toString();
    }

    short id;
    short prev;
    short next;
    short owner;
    byte[] data;
    boolean free = false;
}
