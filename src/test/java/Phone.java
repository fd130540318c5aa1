import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game in MicroEmulator's headless emulator, presses its keys as a player does and reads
 * the game's static fields through the MIDlet's class loader. Record stores are files below
 * target/phone, so they survive a restart within a test.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final File HOME = new File("target/phone").getAbsoluteFile();

    static {
        System.setProperty("user.home", HOME.getPath());
    }

    MIDlet midlet;

    /**
     * A new phone: no records, the game started and at its title menu.
     */
    static Phone fresh() throws Exception {
        delete(HOME);
        return restart();
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Starts the game and returns at once, at the splash.
     */
    static Phone launch() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--classpath", new File("target/classes").getAbsoluteFile().toURI().toString(), "Game"});
        Phone phone = new Phone();
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    /**
     * Starts the game again on the same phone, skipping the splash with a key, and waits for the
     * title menu.
     */
    static Phone restart() throws Exception {
        final Phone phone = launch();
        phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (phone.is("MainScreen.state", 0)) {
                    phone.tap(FIRE);
                }
                return phone.is("MainScreen.loadState", 1024) && phone.is("MainScreen.menus[0].ready", true);
            }
        });
        return phone;
    }

    void stop() throws Exception {
        Object canvas = get("Game.canvas");
        java.lang.reflect.Method stop = canvas.getClass().getMethod("stopThread");
        stop.setAccessible(true);
        stop.invoke(canvas);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(120);
    }

    void release(int key) throws Exception {
        display().keyReleased(key);
        Thread.sleep(120);
    }

    void tap(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            release(key);
        }
    }

    /**
     * Holds a key until the condition holds.
     */
    void hold(int key, Callable<Boolean> until) throws Exception {
        display().keyPressed(key);
        await(until);
        release(key);
    }

    /**
     * Presses select on the title menu's Exit and waits until the MIDlet has ended.
     */
    void exit() throws Exception {
        press(FIRE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return midlet != MIDletBridge.getCurrentMIDlet();
            }
        });
    }

    /**
     * Waits for the condition; one that throws (a field not yet loaded) is not met yet.
     */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!met(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static boolean met(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    void awaitValue(final String path, final Object value) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is(path, value);
            }
        });
    }

    boolean is(String path, Object value) throws Exception {
        Object v = get(path);
        return v instanceof Number && value instanceof Number ? ((Number)v).longValue() == ((Number)value).longValue() : value.equals(v);
    }

    int num(String path) throws Exception {
        return ((Number)get(path)).intValue();
    }

    /**
     * Reads a path such as "MainScreen.menus[0].selected": a class, then fields and indexes.
     */
    Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object target = null;
        Class<?> type = midlet.getClass().getClassLoader().loadClass(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String name = parts[i].replaceAll("\\[.*", "");
            target = field(type, name).get(target);
            for (String index : parts[i].substring(name.length()).replace("[", "").split("]")) {
                if (index.length() > 0) {
                    target = Array.get(target, Integer.parseInt(index));
                }
            }
            type = target == null ? null : target.getClass();
        }
        return target;
    }

    /**
     * Sets a field: the last part of the path names it, the rest names its owner.
     */
    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> type = target == null ? midlet.getClass().getClassLoader().loadClass(owner) : target.getClass();
        field(type, path.substring(dot + 1)).set(target, value);
    }

    /**
     * Calls a static method of the game by name, such as "Game.readRecordStream".
     */
    Object call(String path, Object... args) throws Exception {
        int dot = path.indexOf('.');
        for (java.lang.reflect.Method method : midlet.getClass().getClassLoader().loadClass(path.substring(0, dot)).getDeclaredMethods()) {
            if (method.getName().equals(path.substring(dot + 1))) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(path);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
