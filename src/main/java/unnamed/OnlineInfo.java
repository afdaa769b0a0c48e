/*
 * Holds a contact's idle, member-since and online-since times, and a birthday flag that getIcon
 * shows.
 */
package unnamed;

public final class OnlineInfo {
  private boolean birthday;
  public long idleSince;
  private static final IconStrip birthdayIcon = IconStrip.load("/happy.png");
  public long memberSince, onlineSince;

  public final void setFlags(int flags, byte[] data) {
    // Mask 8 in flags or the birthday capability in data sets it; otherwise it is cleared.
    birthday = (flags & 8) != 0 || IcqCapability.birthday.foundIn(data);
  }

  public final boolean isBirthday() {
    return birthday;
  }

  public final IconRef getIcon() {
    return birthday ? birthdayIcon.get(0) : null;
  }
}
