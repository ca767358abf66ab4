/*
 * Starts MicroEmulator's headless launcher once per JVM, in-process, so tests can use the
 * MIDlet, its Display, Canvas key handling and RMS (in memory).
 */
import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public final class EmulatorHarness {

    private static MIDlet midlet;

    private EmulatorHarness() {
    }

    /**
     * Starts midletClass (loaded by the system class loader, so its statics are shared with the
     * test) with the properties of jadPath (null = a minimal generated JAD) and waits until it
     * shows a screen. Later calls return the same MIDlet.
     */
    public static synchronized MIDlet start(String midletClass, String jadPath) throws Exception {
        if (midlet != null) {
            if (!midlet.getClass().getName().equals(midletClass)) {
                throw new IllegalStateException("emulator already runs " + midlet.getClass().getName());
            }
            return midlet;
        }
        System.setProperty("java.awt.headless", "true");
        if (jadPath == null) {
            File f = File.createTempFile("harness", ".jad");
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write("MIDlet-Name: Test\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Test\n"
                    + "MIDlet-1: Test,," + midletClass + "\n");
            w.close();
            jadPath = f.getPath();
        }
        final String[] args = { "--appclassloader", "system", "--propertiesjad", jadPath, midletClass };
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }, "emulator");
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay creates a display when the MIDlet has none yet; asked while
            // startApp makes its own, it could replace that one, so wait until the MIDlet has one
            if (m != null && m.getClass().getName().equals(midletClass)
                    && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                    && Display.getDisplay(m).getCurrent() != null) {
                midlet = m;
                return m;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("MIDlet " + midletClass + " showed no screen within 180 s");
    }
}
