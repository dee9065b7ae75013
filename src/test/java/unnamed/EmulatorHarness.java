package unnamed;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs com.tordetix.hor.MainMIDlet on MicroEmulator's headless default device, in this JVM. */
public class EmulatorHarness {
    /** Starts the MIDlet (constructor and startApp run on this thread); RMS in memory, app properties from target/hor.jad. */
    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/hor.jad",
                "com.tordetix.hor.MainMIDlet"});
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses the device button whose Canvas key code is keyCode, as the emulator window does. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 100);
    }

    /** keyPressed, ms later keyReleased (the emulator delivers it 50 ms after that), then waits for it. */
    public static void hold(int keyCode, long ms) throws InterruptedException {
        J2SEInputMethod in = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = button(keyCode);
        in.buttonPressed(b, '\0');
        Thread.sleep(ms);
        in.buttonReleased(b, '\0');
        Thread.sleep(100);
    }

    static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        }
        throw new IllegalArgumentException("no button with key code " + keyCode);
    }

    /** pauseApp, as the emulator window does when minimized. */
    public static void pause() {
        MIDletBridge.getMIDletAccess(midlet()).pauseApp();
    }

    /** startApp, as the emulator window does when restored. */
    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet()).startApp();
    }

    /** A copy of the device screen (176x220) as last painted, or null before the first paint. */
    public static BufferedImage screen() {
        J2SEMutableImage m = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (m == null) return null;
        BufferedImage copy = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(m.getImage(), 0, 0, null);
        return copy;
    }

    /** Polls cond every 20 ms; true once it holds, false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** destroyApp(true) through the emulator. */
    public static void stop() throws Exception {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a != null) a.destroyApp(true);
    }
}
