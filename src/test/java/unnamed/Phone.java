package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Test support: MicroEmulator as the phone, with record stores in memory. */
final class Phone {
    private static boolean started;

    private Phone() {
    }

    /** Record stores in memory, for tests that use RMS without a MIDlet. */
    static void rms() {
        // Only installs the in-memory manager when no emulator exists, so one set up by start() is
        // never replaced.
        if (MIDletBridge.getMicroEmulator() == null) {
            Common c = new Common(null);
            c.setRecordStoreManager(new MemoryRecordStoreManager());
            MIDletBridge.setMicroEmulator(c);
        }
    }

    /**
     * Starts the messenger MIDlet once per JVM, headless, on this class loader, with its record
     * stores in memory (a fresh phone each run).
     */
    static synchronized void start() {
        if (!started) {
            // Set before main runs, so a start that throws is not tried again in this JVM.
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "ru.ralnerel.QipMobile"});
        }
    }
}
