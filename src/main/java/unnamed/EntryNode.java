/*
 * Represents one account as a top-level collapsible row whose label is the account title and whose
 * action is the account menu. Its icons come from the account and, for three account kinds, from
 * their state. It starts collapsed, and while collapsed it shows a pending-message marker chosen
 * by priority.
 */
package unnamed;

public final class EntryNode extends GroupNode {
  /**
   * Set once by the constructor; ItemTree.findEntry and MainCanvas match accounts through this
   * reference.
   */
  Account account;

  public EntryNode(Account account) {
    this.account = account;
    setExpanded(false);
  }

  public final String getLabel() {
    return account.getTitle();
  }

  public final int getSortKey() {
    return 0;
  }

  /**
   * Slot 1 gets the x-status icon only for the three known account kinds; otherwise it is null.
   */
  public final void fillIcons(IconRef[] iconBuffer) {
    iconBuffer[0] = account.getIcon();
    IconRef xStatusIcon = null;
    if (account instanceof IcqAccount) {
      xStatusIcon = ((IcqAccount) account).getState().getIcon();
    }
    if (account instanceof MraAccount) {
      xStatusIcon = ((MraAccount) account).getState().getIcon();
    }
    if (account instanceof XmppAccount) {
      xStatusIcon = ((XmppAccount) account).getState().getIcon();
    }
    iconBuffer[1] = xStatusIcon;
  }

  public final void fillStatusIcon(IconRef[] iconBuffer) {
    // When expanded, slot 0 is left as the caller set it.
    if (!(expanded)) {
      // Priority is type 1, then 4, then 2; e.g. an account with types 2 and 4 pending gets strip
      // index 0.
      int idx = -1;
      if (account.hasMessagesOfType(1)) {
        idx = 3;
      } else if (account.hasMessagesOfType(4)) {
        idx = 0;
      } else if (account.hasMessagesOfType(2)) {
        idx = 1;
      }
      if (idx == -1) {
        iconBuffer[0] = null;
      } else {
        iconBuffer[0] = Icon.of(IconStrip.messages.get(idx));
      }
    }
  }

  public final OptionList getAction() {
    // No menu while offline or mid-connect; callers treat null as no action.
    if (!account.isConnected()) return null;
    if (account.isConnecting()) return null;
    return new AccountMenu(account).menu;
  }
}
