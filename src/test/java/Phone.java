import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the packaged MIDlet suite (target/game.jad and its jar) in MicroEmulator's
 * headless mode, presses the phone's keys and reads the game's static state.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static Class<?> game;

    private Phone() {
    }

    /** Starts the MIDlet and waits until its main menu is up, answering the sound prompt. */
    static void startToMenu(boolean sound) {
        start();
        awaitMode(6);
        await("the sound prompt", () -> menuHas(27));
        if (sound) {
            press(DOWN);
        }
        press(FIRE);
        awaitMenu();
    }

    static void start() {
        Headless.main(new String[] {System.getProperty("game.jad", "target/game.jad")});
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        try {
            game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        await("the canvas", () -> get("instance") != null);
    }

    /** Waits until the main menu (Play) or the pause menu (Continue) is up. */
    static void awaitMenu() {
        await("the menu", () -> menuHas(11) || menuHas(28));
    }

    static boolean menuHas(int id) {
        short[] ids = (short[]) get("entryType");
        int count = getInt("maxVisibleItems");
        for (int i = 0; ids != null && i < count; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Moves the menu cursor to the item with the given id and selects it. */
    static void choose(int id) {
        await("menu item " + id, () -> menuHas(id));
        short[] ids = (short[]) get("entryType");
        for (int guard = 0; ids[((Number) get("menuCursor")).intValue()] != id; guard++) {
            if (guard > 30) {
                throw new AssertionError("menu item " + id + " is not reachable");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sleep(150);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(150);
    }

    static void awaitMode(int mode) {
        await("game mode " + mode, () -> ((Number) get("gameMode")).intValue() == mode);
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, condition, 20000);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's static methods by name and argument count. */
    static Object call(String name, Object... args) {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
