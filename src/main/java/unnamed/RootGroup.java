package unnamed;

/**
 * Always-expanded container, so its children stay sorted on every insert.
 */
public final class RootGroup extends GroupNode {
  public final String getStoragePath() {
    return null;
  }

  public final int getStorageVersion() {
    return 0;
  }

  public RootGroup() {
    setExpanded(true);
  }
}
