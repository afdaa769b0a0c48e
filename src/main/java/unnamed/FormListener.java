package unnamed;

/** Takes over a BaseForm key action when takesAction accepts it. */
public interface FormListener {
  /**
   * A true result means the listener has taken the action.
   */
  public abstract boolean takesAction(int action);
}
