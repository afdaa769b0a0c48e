/*
 * An unlabeled group created expanded, so added children sort at once.
 */
package unnamed;

public final class RootGroup extends GroupNode {
  public final String getLabel() {
    return null;
  }

  public final int getSortKey() {
    return 0;
  }

  public RootGroup() {
    setExpanded(true);
  }
}
