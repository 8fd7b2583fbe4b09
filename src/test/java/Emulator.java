/*
 * Launches MicroEmulator headless with a 240x400 device, the MIDlet's classes and, if present, its
 * JAD, and then lets tests drive and inspect the running MIDlet. Fields and methods are found by
 * name, searching up the class hierarchy and made accessible, because the MIDlet's types cannot be
 * named from test code. Keys go through the device's own buttons when one matches and straight to
 * the display otherwise, and press-release helpers add short pauses so the game sees each one.
 * waitFor polls a condition until a deadline, and onEventThread runs code in step with paint and
 * key events and blocks until it is done. start must run before anything that touches the loader,
 * the display or the device.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.InputMethodImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator inside the test JVM.
 * The MIDlet's classes live in the emulator's MIDlet class loader, so tests
 * reach them only through the reflection helpers here, never directly.
 */
public final class Emulator {
    /**
     * Codes for keyPress and keyRelease: button() looks each one up among the device's buttons by
     * key code, and a code no button reports goes directly to the display instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';
    /**
     * Default wait in milliseconds for waitFor, and the fixed limit for onEventThread.
     */
    public static final long TIMEOUT = 10000;

    /**
     * Never reset, so once start has run, later calls do nothing, even after stop.
     */
    private static boolean started;
    /**
     * Cached on the first call to loader() and kept from then on.
     */
    private static ClassLoader loader;

    private Emulator() {}

    /** Starts the emulator once per JVM (surefire forks one JVM per test class). */
    public static synchronized void start() {
        // The flag is set before launching, so if Headless.main throws, a later start does not try
        // again.
        if (started) return;
        started = true;
        String classes = System.getProperty("app.classes", "target/classes");
        String jad = System.getProperty("app.jad", "target/app.jad");
        // Width 240 and height 400; the game draws in the turned 400x240 space that
        // LevelTest.pixel maps back.
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "400"));
        // The JAD is optional: without the file the MIDlet still starts, but its app properties
        // come from nowhere.
        if (new File(jad).exists()) args.addAll(Arrays.asList("--propertiesjad", jad)); // getAppProperty
        args.addAll(Arrays.asList("--appclasspath", classes, midletClass()));
        // Headless.main builds the device, loads the MIDlet through the MIDlet
        // class loader, calls startApp and returns; it never calls System.exit.
        Headless.main(args.toArray(new String[0]));
    }

    /** Starts the emulator and waits until the MIDlet shows a displayable of the given class. */
    public static void startAndWaitFor(final String displayableClass) {
        // Matches by class name because the displayable's class lives in the MIDlet's loader, so
        // comparing Class objects from the test's loader would never be equal.
        start();
        waitFor("current displayable " + displayableClass, new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = current();
                return d != null && d.getClass().getName().equals(displayableClass);
            }
        });
    }

    /** Destroys the MIDlet if it still runs; surefire's forked JVM exits afterwards in any case. */
    public static synchronized void stop() {
        MIDlet m = midlet();
        // Does nothing if the emulator never started or the current MIDlet is no longer the app's
        // class, so stop can run after the app has exited.
        if (!started || m == null || !m.getClass().getName().equals(midletClass())) return;
        try {
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(m)); // waits briefly for MIDlet threads
    }

    static String midletClass() {
        // The app.midlet system property overrides this name.
        return System.getProperty("app.midlet", "GloftMIB3");
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The class loader of the MIDlet's classes (kept after the MIDlet exits to the launcher). */
    public static synchronized ClassLoader loader() {
        if (loader == null) {
            MIDlet m = midlet();
            // Also throws before start, when no MIDlet is current yet.
            if (m == null || !m.getClass().getName().equals(midletClass())) {
                throw new IllegalStateException("MIDlet not running: " + m);
            }
            loader = m.getClass().getClassLoader();
        }
        return loader;
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null while no MIDlet access exists; current() then returns null, which waitFor
        // conditions see as not yet true.
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    // ---- reflection through the MIDlet class loader ----

    public static Class<?> type(String className) {
        try {
            // Initialises the class, so its static initialisers have run before any field is read.
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /** Static field value: get("GameCanvas", "mode"). */
    public static Object get(String className, String field) {
        return get(type(className), null, field);
    }

    /** Instance field value. */
    public static Object get(Object target, String field) {
        // Uses the target's runtime class, so fields declared in it or in any of its superclasses
        // are found.
        return get(target.getClass(), target, field);
    }

    public static int getInt(String className, String field) {
        // Going through Number lets byte, short and long fields work too; a non-number field
        // throws ClassCastException and a null one NullPointerException.
        return ((Number) get(className, field)).intValue();
    }

    public static void set(String className, String field, Object value) {
        set(type(className), null, field, value);
    }

    public static void set(Object target, String field, Object value) {
        set(target.getClass(), target, field, value);
    }

    /** Static method call: call("GameCanvas", "getText", 82). */
    public static Object call(String className, String method, Object... args) {
        return invoke(type(className), null, method, args);
    }

    /** Instance method call (also private and inherited ones). */
    public static Object call(Object target, String method, Object... args) {
        // Private and inherited methods are reachable because invoke searches declared methods up
        // the superclass chain.
        return invoke(target.getClass(), target, method, args);
    }

    private static Object get(Class<?> c, Object target, String name) {
        try {
            return field(c, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Class<?> c, Object target, String name, Object value) {
        try {
            field(c, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // The nearest class wins, so a subclass field hides a superclass field of the same name;
        // interfaces are not searched, so an interface constant must be asked for by the
        // interface's own name.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // The first method in declaration order whose name, arity and argument types fit
                // is taken, not the most specific overload; instance methods are skipped when
                // there is no target.
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)
                        && (target != null || Modifier.isStatic(m.getModifiers()))) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the reflection wrapper, so the test sees the MIDlet's own
                        // exception or error.
                        Throwable t = e.getCause();
                        if (t instanceof RuntimeException) throw (RuntimeException) t;
                        if (t instanceof Error) throw (Error) t;
                        throw new RuntimeException(t);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name + " for " + args.length + " args");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        // Primitive parameters accept their boxed type: call("GameCanvas", "getText", 82) boxes 82
        // to Integer, and box(int) is Integer, so it fits; there is no widening, so a Short does
        // not fit an int parameter.
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                // A null argument fits only a reference parameter.
                if (t.isPrimitive()) return false;
            } else if (!box(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == byte.class) return Byte.class;
        if (t == short.class) return Short.class;
        if (t == char.class) return Character.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        // Reached only for void.class, the one primitive type left.
        return Void.class;
    }

    /** Runs code on the MIDlet's event thread (serialised with paint and key events) and waits for it. */
    public static void onEventThread(final Runnable r) {
        // One-element arrays act as holders the anonymous Runnable can write to and the waiting
        // thread can read.
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        // callSerially queues the task on the display's event queue and returns at once; the wait
        // below blocks until the task finishes.
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                // Set and notified under the same lock the waiter holds, so a finish that lands
                // just before wait is not lost.
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The deadline is fixed before the loop, so spurious wakeups never add up to more than
            // TIMEOUT in total.
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!done[0]) {
                long left = end - System.currentTimeMillis();
                // On timeout the task stays queued and may still run after the test has failed.
                if (left <= 0) throw new AssertionError("event thread did not run the task");
                try {
                    done.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // The task's failure is rethrown wrapped, with the original as its cause.
        if (error[0] != null) throw new RuntimeException(error[0]);
    }

    // ---- input, through the emulator's own input method like the real keypad ----

    /** Presses a phone key: UP..SOFT_RIGHT, '0'..'9', STAR, POUND. */
    public static void keyPress(int keyCode) {
        J2SEButton b = button(keyCode);
        // A matching button goes through the J2SE input method as a real keypad press would; a
        // code with no button goes straight to the display.
        if (b != null) {
            inputMethod().buttonPressed(b, '\0');
        } else {
            display().keyPressed(keyCode);
        }
    }

    /** Releases a phone key (the emulator delivers keyReleased about 50 ms later). */
    public static void keyRelease(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) {
            inputMethod().buttonReleased(b, '\0');
        } else {
            display().keyReleased(keyCode);
        }
    }

    /** Press, short hold, release, and a pause for the game to see it. */
    public static void key(int keyCode) {
        // A 100 ms hold, then 150 ms after release, which covers the roughly 50 ms the emulator
        // takes to deliver keyReleased.
        keyPress(keyCode);
        sleep(100);
        keyRelease(keyCode);
        sleep(150);
    }

    /** Pointer at a point of the 240x400 screen (device coordinates). */
    public static void pointerPress(int x, int y) {
        ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerPressed(x, y);
    }

    public static void pointerDrag(int x, int y) {
        ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerDragged(x, y);
    }

    public static void pointerRelease(int x, int y) {
        ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerReleased(x, y);
    }

    /**
     * Same timing as key: a 100 ms hold and a 150 ms pause after release.
     */
    public static void tap(int x, int y) {
        pointerPress(x, y);
        sleep(100);
        pointerRelease(x, y);
        sleep(150);
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        // Linear scan over the device's buttons; null when none reports this key code, which sends
        // keyPress and keyRelease to the display instead.
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (o instanceof J2SEButton && ((J2SEButton) o).getKeyCode() == keyCode) return (J2SEButton) o;
        }
        return null;
    }

    // ---- waiting and pictures ----

    /** Waits up to TIMEOUT ms until the condition holds, else fails with the description. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, TIMEOUT, condition);
    }

    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Throwable last = null;
        // The condition is always checked at least once, even with a zero timeout, because the
        // time is compared only after each check.
        while (true) {
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                last = null;
            } catch (Throwable t) {
                last = t;
            }
            if (System.currentTimeMillis() > end) {
                AssertionError e = new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
                if (last != null) e.initCause(last);
                throw e;
            }
            // Polls every 20 ms.
            sleep(20);
        }
    }

    /** The last frame the emulator painted (240x400), or null before the first paint. */
    public static BufferedImage frame() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    /** Writes the last painted frame as a PNG; false if nothing was painted yet. */
    public static boolean screenshot(File png) throws java.io.IOException {
        BufferedImage img = frame();
        // Short-circuits so nothing is written before the first paint; ImageIO.write also returns
        // false when it has no writer for the format.
        return img != null && ImageIO.write(img, "png", png);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
