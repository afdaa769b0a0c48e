package unnamed;

/** Told when the user cancels a long task shown on the splash screen. */
public interface CancelListener {
    /**
     * Runs when the user cancels; stopping the task is left to the listener.
     */
    void onCancel();
}
