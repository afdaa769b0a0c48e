/*
 * Singleton that reports the progress of a long task on the splash screen and records whether a
 * cancel came in. start registers it as the splash screen's cancel listener and resets progress to
 * 0. Callers then feed setProgress and poll isCancelled, and reaching 100 unregisters the listener
 * and refreshes the main view.
 */
package unnamed;

public final class SplashProgress implements CancelListener {

    private static SplashProgress instance = new SplashProgress();
    private boolean cancelled;

    private SplashProgress() {
    }

    public static SplashProgress getInstance() {
        return instance;
    }

    public final void start(String messageKey) {
        this.cancelled = false;
        SplashScreen.setListener(this);
        SplashScreen.showMessage(Resources.getString(messageKey));
        this.setProgress(0);
    }

    public final void setProgress(int progress) {
        SplashScreen.setProgress(progress);
        // A restart at 0 also clears an earlier cancel.
        if (progress == 0) {
            this.cancelled = false;
            SplashScreen.refresh();
        }

        if (100 == progress) {
            SplashScreen.setListener(null);
            AppController.refreshView();
        }

    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * cancelled becomes true only here. It is cleared again when progress restarts at 0.
     */
    public final void onCancel() {
        try {
            this.cancelled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppController.refreshView();
    }
}
