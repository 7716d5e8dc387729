/*
 * Runs the DCWall2 MIDlet inside MicroEmulator in this JVM, on a display with no window and with
 * record stores kept in memory. start builds the emulator context once and, on later calls, stops
 * the running engine and resets Platform's statics before launching again, so records survive a
 * restart until wipe deletes them. Tests send key codes through the MIDlet bridge with short
 * sleeps, read private fields by reflection, poll the menu model until a page is idle, and read
 * pixels from the display image. App properties passed to start are served by the getAppProperty
 * override.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.microemu.EmulatorContext;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

// starts the real DCWall2 in an in-process MicroEmulator with no UI; keys in, screen and state out
public class Emu {
    /**
     * Key codes as the tests send them to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final Hashtable props = new Hashtable();
    static Common common;
    /**
     * Set by every platformRequest call, so a test can check the URL the game opened.
     */
    static String request; // the last link handed to the platform

    /**
     * Casting to the unchecked T lets a checked exception escape a method that does not declare
     * it; because of erasure the cast does nothing at run time.
     */
    static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    // app properties as "key=value"; the first call sets up the emulator, later calls restart the MIDlet (records stay)
    static void start(String... appProps) throws Exception {
        props.clear();
        for (int i = 0; i < appProps.length; i++) {
            // Each entry splits at its first '=', so a value may contain '='; an entry without '='
            // makes substring throw.
            int eq = appProps[i].indexOf('=');
            props.put(appProps[i].substring(0, eq), appProps[i].substring(eq + 1));
        }
        if (common == null) {
            final NoUiDisplayComponent display = new NoUiDisplayComponent();
            final J2SEInputMethod input = new J2SEInputMethod();
            EmulatorContext ctx = new EmulatorContext() {
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
                // as MicroEmulator: shows the link and answers false; a platform without a handler refuses
                public boolean platformRequest(String url) {
                    request = url;
                    if (url.indexOf("unhandled") >= 0) {
                        Emu.<RuntimeException>raise(new javax.microedition.io.ConnectionNotFoundException());
                    }
                    return false;
                }
            };
            common = new Common(ctx) {
                public String getAppProperty(String key) {
                    return (String) props.get(key);
                }
            };
            // "--rms memory" keeps record stores in memory, so they last across restarts in this
            // JVM.
            common.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        } else {
            DCWall2 old = DCWall2.instance;
            // Clears the old engine's running flag and waits 100 ms for it. Clearing instance also
            // makes the wait loop below wait for the new MIDlet, not the old one.
            old.engine.running = false;
            Thread.sleep(100);
            DCWall2.instance = null;
        }
        // a new start loads the classes anew: reset the statics that hold loaded state
        setStatic(Platform.class, "language", new Integer(0));
        setStatic(Platform.class, "volume", new Integer(-1));
        setStatic(Platform.class, "strings", new Hashtable());
        setStatic(Platform.class, "leaderboard", null);
        setStatic(Platform.class, "store", null);
        // Statics are reset before initMIDlet, so the new MIDlet starts with language 0, volume
        // -1, an empty string table, and no leaderboard or store.
        common.initParams(new ArrayList(Arrays.asList(new String[]{"--appclassloader", "system", "DCWall2"})), null, J2SEDevice.class);
        common.initMIDlet(true);
        // Polls for up to 200 × 20 ms = 4 s until the new instance and its menu model exist; if
        // they never appear it returns without an error.
        for (int i = 0; i < 200 && (DCWall2.instance == null || DCWall2.instance.model == null); i++) {
            Thread.sleep(20);
        }
    }

    // a new device: no records
    static void wipe() {
        common.getRecordStoreManager().deleteStores();
    }

    // starts on a new device
    static void fresh(String... appProps) throws Exception {
        // The first start makes sure the emulator exists before stores are deleted; the second
        // launches the game on empty records.
        start(appProps);
        wipe();
        start(appProps);
    }

    static void setStatic(Class c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // white pixels above the soft keys: what a page shows over its backdrop
    static int whites() {
        // Counts pure white pixels in the top 176 × 200 area; the alpha byte is masked off before
        // the compare.
        int n = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 176; x++) {
                n += (screen().getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        return n;
    }

    static GameProgress progress() throws Exception {
        return (GameProgress) get(gs(), "gameState");
    }

    static Board board() throws Exception {
        return (Board) get(gs(), "board");
    }

    // main menu -> the item with this label
    static void mainItem(String label) throws Exception {
        if (!skipTo(0)) {
            throw new AssertionError("no main menu");
        }
        Menu m = model().current;
        // Steps DOWN at most 20 times until the selected item's text equals the label, then fires
        // whatever is selected.
        for (int i = 0; i < 20 && !label.equals(m.texts[m.selected]); i++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    static MenuModel model() {
        return DCWall2.instance.model;
    }

    static GameScreen gs() {
        return DCWall2.instance.screen;
    }

    static int page() {
        MenuModel m = model();
        // A page counts as shown only when the model's state is 0 and focus is -1; otherwise -1 is
        // returned, which callers treat as busy.
        return m.state == 0 && m.focus == -1 ? m.selected : -1;
    }

    // waits until the page is entered and idle
    static boolean waitPage(int page) throws InterruptedException {
        // Polls for up to 10 s; after a match it waits another 60 ms before returning true.
        for (int i = 0; i < 500; i++) {
            if (page() == page) {
                Thread.sleep(60);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void press(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // The 70 ms sleep after each press and release gives the game's loop time to see the
        // event.
        Thread.sleep(70);
    }

    static void release(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(70);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            release(codes[i]);
        }
    }

    // fire through the start-up pages until the page is shown
    static boolean skipTo(int page) throws InterruptedException {
        // At most 40 fire presses, each after the model has gone idle; waitPage then confirms the
        // page.
        for (int i = 0; i < 40 && page() != page; i++) {
            waitIdle();
            if (page() != page) {
                keys(FIRE);
            }
        }
        return waitPage(page);
    }

    // moves the current menu's selection down to the item, then selects it
    static void choose(int item) throws InterruptedException {
        for (int i = 0; i < 20 && model().current.selected != item; i++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    static void waitIdle() throws InterruptedException {
        for (int i = 0; i < 500 && page() == -1; i++) {
            Thread.sleep(20);
        }
    }

    static BufferedImage screen() {
        // The J2SE device display paints into a mutable image, whose backing BufferedImage is what
        // the tests read pixels from.
        return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
    }
}
