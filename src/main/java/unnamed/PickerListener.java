package unnamed;

/** Receives the choice of a picker screen (GridPicker hands itself over). */
public interface PickerListener {
  /**
   * Called with the picker itself; the choice is read from it.
   */
  public abstract void onPicked(CanvasScreen picker);
}
