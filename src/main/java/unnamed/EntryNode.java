package unnamed;

/**
 * Top-level tree node for one account; starts collapsed.
 */
public final class EntryNode extends GroupNode {
  Account source;

  public EntryNode(Account account) {
    this.source = account;
    setExpanded(false);
  }

  public final String getStoragePath() {
    return source.getTitle();
  }

  public final int getStorageVersion() {
    return 0;
  }

  /**
   * Slot 1 gets a state icon only for the three known account kinds; otherwise it is null.
   */
  public final void fillIcons(IconRef[] iconBuffer) {
    iconBuffer[0] = source.getIcon();
    IconRef checkResult = null;
    if (source instanceof IcqAccount) {
      checkResult = ((IcqAccount) source).getState().getIcon();
    }
    if (source instanceof MraAccount) {
      checkResult = ((MraAccount) source).getState().getIcon();
    }
    if (source instanceof XmppAccount) {
      checkResult = ((XmppAccount) source).getState().getIcon();
    }
    iconBuffer[1] = checkResult;
  }

  /**
   * Only a collapsed entry shows a flag icon; flag 1 wins over 4, and 4 wins over 2.
   */
  public final void fillStatusIcon(IconRef[] iconBuffer) {
    if (!(expanded)) {
      int idx = -1;
      if (source.hasContactFlag(1)) {
        idx = 3;
      } else if (source.hasContactFlag(4)) {
        idx = 0;
      } else if (source.hasContactFlag(2)) {
        idx = 1;
      }
      if (idx == -1) {
        iconBuffer[0] = null;
      } else {
        iconBuffer[0] = Icon.of(IconStrip.messages.get(idx));
      }
    }
  }

  /**
   * No menu while the account is disabled or still connecting.
   */
  public final OptionList getAction() {
    if (!source.isConnected()) return null;
    if (source.hasStatusMode()) return null;
    return new AccountMenu(source).menu;
  }
}
