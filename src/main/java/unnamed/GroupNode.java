/*
 * Holds a child list for a tree row and keeps it sorted only while expanded, sorting on expand, on
 * add and on refresh; a collapsed group just appends.
 */
package unnamed;

import java.util.Vector;

public abstract class GroupNode extends TreeNode {
  public boolean expanded = false;
  /**
   * Holds TreeNode elements; their order is meaningful only while expanded.
   */
  final Vector children = new Vector();

  public final void setExpanded(boolean expanded) {
    this.expanded = expanded;
    if (this.expanded) ByteCodec.sortNodes(children);
  }

  public final TreeNode getChild(int idx) {
    return (TreeNode) children.elementAt(idx);
  }

  final void addChild(TreeNode child) {
    children.addElement(child);
    if (expanded) ByteCodec.sortNodes(children);
  }

  final void refresh() {
    if (expanded) ByteCodec.sortNodes(children);
  }

  final boolean containsChild(TreeNode child) {
    if (-1 != ByteCodec.indexOf(children, child)) return true;
    return false;
  }

  final boolean removeChild(TreeNode child) {
    return children.removeElement(child);
  }
}
