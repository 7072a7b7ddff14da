import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs MainMidlet in MicroEmulator with no window and drives it like the phone: keys in, painted
 * frames and the game's static fields out.
 *
 * The game classes are loaded by the emulator's MIDlet class loader, a new one at each start, so
 * every start sees fresh static fields, as a phone does. Test code must therefore not name
 * GameCanvas directly (that is another, never started copy of the class): read it through
 * field(). Record stores are files under ${user.home}/.microemulator and outlive a stop.
 */
public final class Phone {

    /**
     * MicroEmulator codes; tables.txt stores them with 20 added.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /** A state to wait for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private static MIDlet midlet;
    private static int[] frame;
    private static int frameCount;

    private Phone() {
    }

    /**
     * Starts MainMidlet, stopping the one before if it still runs, and waits up to 5 s until it
     * has made a displayable current. fresh deletes every record store first; otherwise the
     * stores of earlier starts are kept.
     */
    public static void start(boolean fresh) throws Exception {
        // Stops the old MIDlet so two copies never run against the same record stores.
        if (midlet != null && running()) {
            stop();
        }
        if (fresh) {
            // Deletes the whole configuration folder, record stores included.
            delete(Config.getConfigPath());
        }
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come through the current MIDlet's class, so its class loader decides what
            // is found.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The display keeps one image and paints every frame into it, so each frame is copied
        // (its getData() grabs the pixels once only).
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // getRGB with a null array returns a new one, so each frame keeps its own pixels.
                int[] pixels = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 128, 128, null, 0, 128);
                // Same lock as the synchronized static frame() and frameCount().
                synchronized (Phone.class) {
                    frame = pixels;
                    frameCount++;
                }
            }
        });
        // Reset before the start so frameCount counts only this start's frames.
        synchronized (Phone.class) {
            frame = null;
            frameCount = 0;
        }
        Common common = new Common(context);
        // "--rms file" keeps stores on disk across stops. The 128 x 128 size matches the getRGB
        // bounds above.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "file",
                "--resizableDevice", "128", "128", "MainMidlet"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Display.setCurrent only queues the change.
        if (!waitFor(new Condition() {
            public boolean holds() {
                return current() != null;
            }
        }, 5000)) {
            throw new IllegalStateException("MIDlet " + midlet + " showed nothing");
        }
    }

    /**
     * Destroys the MIDlet as the phone's exit does; returns once its threads have ended. Does
     * nothing if the MIDlet has already ended itself.
     */
    public static void stop() throws Exception {
        if (running()) {
            // destroyApp(true) gives the MIDlet no chance to refuse.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** Whether the MIDlet of the last start has not been destroyed. */
    public static boolean running() {
        // The context is gone once the MIDlet is destroyed.
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Deletes a file or a folder with everything in it. */
    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles is null for a plain file or a missing path, so the loop is skipped.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        // A file that cannot be deleted is passed over without notice.
        file.delete();
    }

    /** The display access of the running MIDlet. */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The MIDlet of the last start. */
    public static MIDlet midlet() {
        return midlet;
    }

    /** The displayable the MIDlet has made current, or null. */
    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Presses a key by MicroEmulator key code (digits 48..57, UP .. RIGHT_SOFT). The event is
     * queued to the emulator's event thread, so the game sees it a moment later.
     */
    public static void press(int key) {
        display().keyPressed(key);
    }

    /** Releases a key by MicroEmulator key code; queued like press. */
    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses a key, holds it for ms milliseconds and releases it. */
    public static void key(int key, long ms) throws InterruptedException {
        press(key);
        Thread.sleep(ms);
        release(key);
    }

    /** Waits ms milliseconds. */
    public static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Waits until the condition holds and returns true, or returns false after ms milliseconds. */
    public static boolean waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // holds() runs at least once, even with ms 0.
        while (!condition.holds()) {
            // Checked only after a failed holds(), so the wait can run over ms by one poll and one
            // holds().
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The last painted frame as 128 * 128 pixels 0xAARRGGBB, row by row; null before the first. */
    public static synchronized int[] frame() {
        return frame;
    }

    /** How many frames have been painted since the last start. */
    public static synchronized int frameCount() {
        return frameCount;
    }

    /** Reads a static field of the running GameCanvas, private or not. */
    public static Object field(String name) throws Exception {
        return field("GameCanvas", name);
    }

    /** Reads a static field of a class of the running game, private or not. */
    public static Object field(String className, String name) throws Exception {
        // Loaded and initialised in the MIDlet's own loader, so the statics read are this start's.
        Field field = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        field.setAccessible(true);
        // null as the target because the field is static.
        return field.get(null);
    }

    /** Reads a field of one of the game's objects, private or not. */
    public static Object member(Object object, String name) throws Exception {
        // Only the object's own class is searched; inherited fields throw NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
