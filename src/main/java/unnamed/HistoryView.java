package unnamed;

import java.util.Vector;

/**
 * The stored history of one jid (RecordStoreCache), shown as a read-only list, oldest first:
 * ChatRoom opens it for a room that is offline.
 */
public final class HistoryView {
    private final InfoScreen view = new InfoScreen("");

    public final void select(String jid) {
        // The view is reused, so the previous jid's lines are cleared.
        view.reset();
        view.setTitle(jid);
        // An instance is created before the static reads, and release runs in finally whatever
        // happens.
        new RecordStoreCache();
        try {
            CacheEntry entry = RecordStoreCache.findEntry(jid);
            // No entry gives an empty view.
            Vector records = null == entry ? new Vector() : RecordStoreCache.readRecords(entry);
            for (int i = 0; i < records.size(); i++) {
                CacheRecord record = (CacheRecord) records.elementAt(i);
                // "<< " marks an incoming record and ">> " an outgoing one.
                view.addLine(null, new StringBuffer().append(record.incoming ? "<< " : ">> ")
                        .append(ByteCodec.formatTime(record.date, true)).toString());
                view.addTextLine(null, StringUtil.fromBytes(record.data, 0, record.data.length));
            }
        } finally {
            RecordStoreCache.release();
        }
    }

    public final void show() {
        view.goBack();
    }
}
