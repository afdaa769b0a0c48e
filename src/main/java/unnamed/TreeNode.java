package unnamed;

/**
 * Base row type; nested is set by ItemTree during list building to mark nesting depth. Rows sort
 * by getSortKey, then by their label (getLabel).
 */
public abstract class TreeNode {
  boolean nested;

  public abstract String getLabel();

  public abstract int getSortKey();

  public OptionList getAction() {
    return null;
  }

  public void fillIcons(IconRef[] iconBuffer) {}

  public void fillStatusIcon(IconRef[] iconBuffer) {}
}
