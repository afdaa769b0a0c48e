package unnamed;

/**
 * Base row type; selected is set by ItemTree during list building to mark nesting depth.
 */
public abstract class TreeNode implements ContactStorage {
  boolean selected;

  public OptionList getAction() {
    return null;
  }

  public void fillIcons(IconRef[] iconBuffer) {}

  public void fillStatusIcon(IconRef[] iconBuffer) {}
}
