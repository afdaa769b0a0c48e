package unnamed;

/**
 * Base row type; selected is set by ItemTree during list building to mark nesting depth. Rows sort
 * by getStorageVersion, then by their label getStoragePath.
 */
public abstract class TreeNode {
  boolean selected;

  public abstract String getStoragePath();

  public abstract int getStorageVersion();

  public OptionList getAction() {
    return null;
  }

  public void fillIcons(IconRef[] iconBuffer) {}

  public void fillStatusIcon(IconRef[] iconBuffer) {}
}
