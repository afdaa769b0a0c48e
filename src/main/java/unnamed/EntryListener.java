package unnamed;

/** Told when an entry of a ListScreen changes. */
public interface EntryListener {
  /**
   * entryId names the entry of screen that changed.
   */
  public abstract void entryChanged(ListScreen screen, int entryId);
}
