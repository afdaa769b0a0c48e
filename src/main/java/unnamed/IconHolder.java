package unnamed;

public final class IconHolder {
  private boolean enabled;
  public long expiresAt;
  private static final ImageCache icon = ImageCache.load("/happy.png");
  public long createdAt, updatedAt;

  public final void setFlags(int flags, byte[] data) {
    // Either flag bit 8 or the marker found in the data turns the icon on.
    enabled = (flags & 8) != 0 || IcqCapability.birthday.foundIn(data);
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final IconRef getIcon() {
    return enabled ? icon.get(0) : null;
  }
}
