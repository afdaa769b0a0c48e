package unnamed;

public final class CacheBlock {

    final public String toString() {
        return new StringBuffer()
                .append(super.toString())
                .append(",id ").append(this.id)
                .append(",prevChunk ").append(this.prevChunk)
                .append(",nextChunk ").append(this.nextChunk)
                .append(",channelId,").append(this.channelId)
                .append(",data.length,").append(this.data.length)
                .append(", deleted=").append(this.deleted)
                .toString();
    }

    short id;
    short prevChunk;
    short nextChunk;
    short channelId;
    byte[] data;
    boolean deleted = false;
}
