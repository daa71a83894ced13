import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Drives the game's rules on a parked game thread (see Phone.freeze): a frame is one updateGame
 * followed by the catcher and flyer animation steps that drawGame takes.
 */
abstract class Board {
    static final int ROW = 65536;

    /**
     * Starts Play from the main menu at level 1, with tips off (a tip would stop the round), and
     * parks the game thread in its first round.
     */
    static void playAndFreeze() {
        Phone.set("cheatArmed", false);
        Phone.set("level", 0);
        Phone.choose(11);
        Phone.await("a running round", () -> Phone.getInt("gameMode") == 8
                && Phone.getInt("maxRows") == 12 && Phone.getInt("cellCount") == 3);
        Phone.freeze();
    }

    /** Rebuilds the current level as a retry does; its items wait behind closed hatches. */
    static void fresh() {
        Phone.call("releaseLevel");
        Phone.call("resetActors");
        Phone.call("buildLevel");
        Phone.call("startRound");
    }

    /** Sets the item of column col falling half a row above its catcher. */
    static void drop(int col, int type) {
        ints("cellTargets")[col] = type;
        ints("cellXs")[col] = ints("slotPosFixed", 2)[col] + ROW / 2;
        ints("cellRows")[col] = 0;
        ints("cellYs")[col] = -512;
        ints("chanVolume", 1)[col] = 2;
        flags("slotEnabled", 1)[col] = true;
        flags("rowDirections", 1)[col] = true;
        flags("cellDone")[col] = false;
    }

    /** Raises every catcher to the top row, where it is done. */
    static void completeAll() {
        for (int i = 0; i < Phone.getInt("cellCount"); i++) {
            ints("slotPosFixed", 2)[i] = 4 * ROW;
        }
        Phone.call("updateAllColumns");
    }

    static void frames(int count) {
        for (int n = 0; n < count; n++) {
            Phone.call("updateGame");
            boolean[] shown = flags("slotEnabled", 2);
            for (int i = 0; shown != null && i < shown.length; i++) {
                if (shown[i]) {
                    Phone.call("nextNote", 2, i);
                }
            }
            for (int slot = 0; slot < 20; slot++) {
                if (flags("slotUsed")[slot]) {
                    Phone.call("nextNote", 3, slot);
                }
            }
        }
    }

    static void framesUntil(String what, BooleanSupplier condition, int max) {
        for (int n = 0; !condition.getAsBoolean(); n++) {
            assertTrue("no " + what + " within " + max + " frames", n < max);
            frames(1);
        }
    }

    /** Waits for the main menu (Play), paging on through any messages before it. */
    static void awaitMainMenu() {
        Phone.await("the main menu", () -> {
            boolean shown = Phone.getInt("gameMode") == 2;
            if (shown && Phone.getInt("contextFlag") == 1) {
                Phone.press(Phone.FIRE);
            }
            return shown && Phone.getInt("contextFlag") == 0 && Phone.menuHas(11);
        }, 30000);
    }

    static int[] ints(String name) {
        return (int[]) Phone.get(name);
    }

    static int[] ints(String name, int layer) {
        return ((int[][]) Phone.get(name))[layer];
    }

    static boolean[] flags(String name) {
        return (boolean[]) Phone.get(name);
    }

    static boolean[] flags(String name, int layer) {
        return ((boolean[][]) Phone.get(name))[layer];
    }
}
