package unnamed;

/**
 * Takes the JPEG bytes of a camera snapshot (CameraCanvas).
 */
public interface SnapshotListener {
  /**
   * The whole picture arrives in memory; SnapshotTask sends it as snapshot.jpg.
   */
  public abstract void onSnapshot(byte[] jpeg);
}
