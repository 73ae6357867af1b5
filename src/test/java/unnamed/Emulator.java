package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator without a window, one at a time, as org.microemu.app.Headless
 * does. The game's classes come from the emulator's class loader, so their state is read by
 * reflection.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** The last URL the game asked the phone to open. */
    static String requestedUrl;
    private final File jad;

    private Emulator(File jad) {
        this.jad = jad;
    }

    /** Starts vallevel.Framework with these JAD properties; rms null gives a fresh record store. */
    static Emulator start(Map<String, String> props, RecordStoreManager rms) throws Exception {
        MIDletThread.graceTerminationPeriod = 0;
        File jad = File.createTempFile("racer", ".jad");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            w.write("MIDlet-1: Racer,,vallevel.Framework\nMIDlet-Name: Racer\nMIDlet-Vendor: vallevel\n"
                    + "MIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
            for (Map.Entry<String, String> e : props.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet", "--propertiesjad",
                jad.getAbsolutePath(), "--device", DeviceImpl.DEFAULT_LOCATION, "vallevel.Framework"));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        if (rms != null) {
            common.setRecordStoreManager(rms);
        }
        common.initMIDlet(true);
        return new Emulator(jad);
    }

    /** Starts the game and answers the sound prompt with yes, up to the main menu. */
    static Emulator startToMainMenu(Map<String, String> props, RecordStoreManager rms) throws Exception {
        Emulator emu = start(props, rms);
        waitForMenu(23, 20);
        emu.press(FIRE);
        waitForMenu(1, 20);
        return emu;
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits a few frames for the game thread to take it. */
    void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
        Thread.sleep(150);
    }

    void keyDown(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        sync();
    }

    void keyUp(int keyCode) throws Exception {
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits until the events queued so far have been handled. */
    void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** A static field of a game class, or a field of the object reached through a static. */
    static Object get(String className, String... path) throws Exception {
        Class<?> c = type(className);
        Object o = null;
        for (String name : path) {
            Field f = field(o == null ? c : o.getClass(), name);
            o = f.get(o);
        }
        return o;
    }

    static void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /** A game class by simple name ("MainMenu") or full name ("vallevel.Framework"). */
    static Class<?> type(String className) throws ClassNotFoundException {
        return Class.forName(className.contains(".") ? className : "unnamed." + className, true,
                MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** True while the game is the running MIDlet (after notifyDestroyed the emulator shows its launcher). */
    static boolean gameRunning() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("vallevel.Framework");
    }

    /** A pixel of the screen as last painted, 0xRRGGBB. */
    static int pixel(int x, int y) {
        Object image = ((org.microemu.device.j2se.J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        return ((java.awt.image.BufferedImage) image).getRGB(x, y) & 0xFFFFFF;
    }

    /** The class name of the screen GameContext shows, or "" when none. */
    static String screen() throws Exception {
        Object screen = get("GameContext", "currentScreen");
        return screen == null ? "" : screen.getClass().getSimpleName();
    }

    /** MainMenu's state number, or -1 while another screen is shown. */
    static int menuState() throws Exception {
        return screen().equals("MainMenu")
                ? (Integer) get("GameContext", "mainMenu", "screenState") : -1;
    }

    /** Polls until the condition holds, failing after the given seconds. */
    static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a menu state, then a few frames, since a screen swap drops the keys queued before it. */
    static void waitForMenu(int state, int seconds) throws Exception {
        waitFor("menu state " + state, seconds, () -> menuState() == state);
        Thread.sleep(200);
    }

    void close() {
        try {
            if (MIDletBridge.getMIDletAccess() != null) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
        } catch (Exception e) {
            // already destroyed by the game
        }
        DeviceFactory.getDevice().getInputMethod().dispose();
        jad.delete();
    }
}
