package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Alerts for events and the backlight. Events: 0 message, 1 contact online, 2 typing, 3 mention,
 * 4 message from a subscribed contact, 5 error. Each event has a choice slot as the alert settings
 * list it (off, [z5: notice only, typing], vibrate, sound if supported) and the slot after it holds
 * the sound volume 0..100. Slot 75 flashes the backlight with an alert; slot 150 keeps it lit.
 */
public final class Alerts {
    private static final Alerts instance = new Alerts();
    /**
     * This is indexed by event. Events 0, 3 and 4 share slot 66, so one choice governs all three.
     */
    private static final int[] slots = {66, 68, 88, 66, 66, 108};
    /**
     * These are tone notes for Manager.playTone, indexed by event; 60 is middle C.
     */
    private static final int[] notes = {76, 72, 79, 84, 76, 60};

    private Alerts() {
    }

    public static Alerts getInstance() {
        return instance;
    }

    /** Sound can be played (the device has the media API). */
    public final boolean canPlaySound(int event) {
        // The event is ignored, so every event gets the same answer.
        return null != System.getProperty("microedition.media.version");
    }

    public static void play(int event) {
        Display display = Device.getDisplay();
        int slot = slots[event];
        // The typing list has one more entry, so its choices shift down by one: a stored 2 means
        // vibrate (1), a stored 1 means no alert.
        int choice = AccountSettings.getInt(slot) - (88 == slot ? 1 : 0);
        // Failures of vibrate or playTone are swallowed, so an alert that fails is simply skipped.
        try {
            if (1 == choice && null != display) {
                display.vibrate(300);
            } else if (2 == choice && instance.canPlaySound(event)) {
                // The volume lives in the slot after the choice, e.g. slot 67 for slot 66.
                Manager.playTone(notes[event], 200, AccountSettings.getInt(slot + 1));
            }
            // Any choice above off also flashes the backlight when slot 75 is set.
            if (choice > 0 && 0 != AccountSettings.getInt(75) && null != display) {
                display.flashBacklight(1000);
            }
        } catch (Exception e) {
        }
    }

    /** Switches keeping the backlight lit (slot 150); notice shows the new state in a box. */
    public static void toggleBacklight(boolean notice) {
        boolean on = !AccountSettings.getBoolean(150);
        AccountSettings.setBoolean(150, on);
        Display display = Device.getDisplay();
        if (null != display) {
            // Integer.MAX_VALUE ms keeps the backlight lit; 0 ends it.
            display.flashBacklight(on ? Integer.MAX_VALUE : 0);
        }
        if (notice) {
            StackedMessageBox.show(null, on ? "G0" : "H0", "");
        }
    }
}
