import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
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

    /**
     * Starts the MIDlet and answers the sound prompt once its menu loop runs (runMenu drops the
     * keys pressed before), then waits for the main menu.
     */
    static void startToMenu(boolean sound) {
        start();
        awaitMenu(27);
        if (sound) {
            press(DOWN);
        }
        press(FIRE);
        awaitMenu(11);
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

    /** Waits until a menu holding the item runs (gameMode 2, no text shown). */
    static void awaitMenu(int id) {
        await("menu item " + id, () -> getInt("gameMode") == 2 && shown() == null && menuHas(id));
    }

    /** The text of the message or dialog on screen, or null. */
    static String shown() {
        char[] text = (char[]) get("messageText");
        return text == null ? null : new String(text);
    }

    static boolean menuHas(int id) {
        short[] ids = (short[]) get("itemIds");
        int count = getInt("menuItemCount");
        for (int i = 0; ids != null && i < count; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Moves the menu cursor to the item with the given id and selects it. */
    static void choose(int id) {
        awaitMenu(id);
        short[] ids = (short[]) get("itemIds");
        for (int guard = 0; ids[getInt("menuCursor")] != id; guard++) {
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
        await("game mode " + mode, () -> getInt("gameMode") == mode);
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

    /**
     * Parks the game thread in its pause wait (through the canvas's hideNotify), so that the test
     * thread can run the game's rules by itself; a request within a second of the last pause is
     * dropped by the game, so it is repeated until the thread is parked.
     */
    static void freeze() {
        await("the game thread to park", () -> {
            if (!(Boolean) get("pauseBlocked") && !(Boolean) get("pauseWanted")) {
                canvas("hideNotify");
            }
            return (Boolean) get("pauseBlocked") && getInt("gameMode") == 3;
        });
    }

    /** Releases the game thread parked by freeze (through the canvas's showNotify). */
    static void unfreeze() {
        canvas("showNotify");
        await("the game thread to resume", () -> !(Boolean) get("pauseBlocked"));
    }

    /** Calls a public method of the canvas, e.g. hideNotify. */
    static void canvas(String method) {
        Object canvas = get("instance");
        try {
            canvas.getClass().getMethod(method).invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final Map<String, MethodHandle> HANDLES = new HashMap<>();

    /**
     * Calls one of the game's static methods by name and argument count, through a method handle:
     * on JDK 9+, Method.invoke fails with NoClassDefFoundError (jdk/internal/reflect/
     * MethodAccessorImpl) from the 16th call of the same method, when it generates an accessor in
     * the MIDlet's class loader.
     */
    static Object call(String name, Object... args) {
        MethodHandle handle = HANDLES.get(name + "/" + args.length);
        try {
            if (handle == null) {
                for (Method m : game.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        handle = MethodHandles.lookup().unreflect(m);
                        HANDLES.put(name + "/" + args.length, handle);
                    }
                }
            }
            if (handle == null) {
                throw new AssertionError("no method " + name);
            }
            return handle.invokeWithArguments(args);
        } catch (Error | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }
}
