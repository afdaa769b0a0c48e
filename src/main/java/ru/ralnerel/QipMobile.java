package ru.ralnerel;

import javax.microedition.midlet.MIDlet;

import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.AccountSettings;
import unnamed.AppController;
import unnamed.ScreenCanvas;
import unnamed.Device;
import unnamed.Blinker;
import unnamed.SplashScreen;
import unnamed.VersionParser;

/**
 * The messenger's MIDlet. startApp sets the program going in the order its classes need: the
 * display, settings and accounts, the splash, the controller and its contact tree, the default
 * account, the x-status, the blink thread and the 250 ms tick, then the contact list (after an
 * upgrade, the form of the new options first).
 */
public final class QipMobile extends MIDlet implements Runnable {
    /**
     * The MIDlet-Description attribute, shown on the About page.
     */
    public static String aboutInfo;

    /**
     * startApp runs again after every pauseApp, so this flag keeps the set-up below to the first
     * call.
     */
    private boolean started;

    /**
     * The login and password of the account bound to info, or of the own-server account for
     * null; empty strings without one.
     */
    public static String[] getCredentials(AccountInfo info) {
        // Null asks for the own-server account. findSelfInfo may find none, which is why info is
        // checked for null again.
        if (null == info) {
            info = AppController.findSelfInfo();
        }
        Account account = null == info ? null : AppController.getInstance().findAccount(info);
        return null == account ? new String[] {"", ""}
                : new String[] {account.login, account.getPassword()};
    }

    protected void startApp() {
        // A resume after pauseApp shows the current screen again.
        if (started) {
            Device.refresh();
            return;
        }
        started = true;
        Device.init(this);
        aboutInfo = getAppProperty("MIDlet-Description");
        AccountSettings.loadSettings();
        AccountSettings.loadAccounts();
        SplashScreen.refresh();
        ScreenCanvas.refresh();

        AppController controller = AppController.getInstance();
        controller.getMainCanvas().initView();
        AccountSettings.ensureDefaultAccount();
        controller.loadMeta();

        Blinker.INSTANCE.start();
        // This is the 250 ms tick thread running run(). Blinker runs its own thread.
        new Thread(this).start();

        if (AccountSettings.isVersionOutdated()) {
            VersionParser.check();
        } else {
            AppController.refreshView();
        }
    }

    /**
     * The tick: the accounts' connect timeouts and the timers of the screen on the canvas.
     */
    public void run() {
        AppController controller = AppController.getInstance();
        while (true) {
            // Any exception, an interrupted sleep included, is swallowed so the tick never stops.
            // The first tick comes 250 ms after start.
            try {
                Thread.sleep(250L);
                controller.tickTimers();
                // The canvas screen ticks only while it is what the display shows.
                if (ScreenCanvas.getActive() == Device.getCurrent()) {
                    ScreenCanvas.tick();
                }
            } catch (Exception e) {
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The controller is stopped here. pauseApp leaves it running.
        AppController.getInstance().stop();
    }
}
