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
    /** Canvas key codes of the default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -6, CONFIRM = -7, STAR = 42, POUND = 35;

    /** Starts the MIDlet and waits for the start menu. */
    static void boot() throws Exception {
        start();
        if (!waitFor(() -> Game.instance.screens.size() > 0 && top().screenType == 1, 12000)) throw new AssertionError("no start menu");
    }

    /** From the start menu: 开始游戏 (confirming over a save), then waits for the map with no script running. */
    static void play() throws Exception {
        select(0);
        press(SELECT);
        if (Game.instance.screens.size() > 0 && top().startConfirm) press(CONFIRM);
        settle();
    }

    /** Waits for the map, then closes the messages of its first script. */
    static void settle() throws Exception {
        if (!waitFor(() -> Game.instance.inGame && Game.instance.screens.isEmpty(), 8000)) throw new AssertionError("no map");
        waitFor(() -> !GameScreen.commandQueue.isEmpty(), 1000);
        for (int i = 0; i < 9 && !GameScreen.commandQueue.isEmpty(); i++) press(CONFIRM);
        Thread.sleep(200);
    }

    static Sprite hero() {
        return Game.instance.sprites[0];
    }

    /** Puts the sprite with its feet on the tile. */
    static void place(Sprite s, int tileX, int tileY) {
        synchronized (Game.instance) {
            s.setPosition(tileX * 16, (tileY + 1) * 16 - s.getSpriteHeight());
        }
    }

    static GameScreen top() {
        return (GameScreen) Game.instance.screens.lastElement();
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Steps the top screen's selection to index with DOWN presses (RIGHT on the start menu). */
    static void select(int index) throws Exception {
        for (int i = 0; i < 9 && (Integer) field(top(), "selectedIndex") != index; i++) press(top().screenType == 1 ? RIGHT : DOWN);
    }

    /** Opens the in-game menu, waits for its slide, and opens entry index. */
    static void menu(int index) throws Exception {
        press(BACK);
        waitFor(() -> !Game.instance.screens.isEmpty(), 1000);
        GameScreen m = top();
        if (!waitFor(() -> { try { return !(Boolean) field(m, "slidingIn"); } catch (Exception e) { return false; } }, 3000)) throw new AssertionError("menu");
        select(index);
        press(SELECT);
    }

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
