package unnamed;

/**
 * Single shared instance that follows splash progress.
 */
public final class SessionManager implements CancelListener {

    private static SessionManager instance = new SessionManager();
    private boolean active;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public final void start(String messageKey) {
        this.active = false;
        SplashScreen.setListener(this);
        SplashScreen.showMessage(Resources.getString(messageKey));
        this.handleCode(0);
    }

    public final void handleCode(int progress) {
        SplashScreen.setProgress(progress);
        if (progress == 0) {
            this.active = false;
            SplashScreen.refresh();
        }

        // At 100 the listener is removed and the main view is refreshed.
        if (100 == progress) {
            SplashScreen.setListener((SessionManager) null);
            AppController.refreshView();
        }

    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * active becomes true only here. It is cleared again when progress restarts at 0.
     */
    public final void onCancel() {
        try {
            this.active = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppController.refreshView();
    }
}
