import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game's rules on a parked game thread (see Phone.freeze), frame by frame as the
 * game loop runs them in play.
 */
abstract class Board {
    static final int ROW = 65536;

    private static Graphics screen;

    /**
     * Starts Play from the main menu at level 1, with tips off (a tip would stop the round), and
     * parks the game thread in its first round.
     */
    static void playAndFreeze() {
        Phone.set("tipsEnabled", false);
        Phone.set("level", 0);
        Phone.choose(11);
        Phone.await("a running round", () -> Phone.getInt("gameMode") == 8
                && Phone.getInt("gamePhase") == 12 && Phone.getInt("columnCount") == 3);
        Phone.freeze();
    }

    /** Rebuilds the current level as a retry does; its items wait behind their hatches. */
    static void fresh() {
        Phone.call("releaseLevel");
        Phone.call("clearFlyers");
        Phone.call("buildLevel");
        Phone.call("startRound");
        Arrays.fill(ints("releaseDelay"), 1000);
    }

    /** Sets the item of column col falling half a row above its catcher. */
    static void drop(int col, int type) {
        ints("itemType")[col] = type;
        ints("fallHeight")[col] = ints("entityHeight", 2)[col] + ROW / 2;
        ints("fallVelocity")[col] = 0;
        ints("fallAcceleration")[col] = -512;
        ints("entityState", 1)[col] = 2;
        flags("entityVisible", 1)[col] = true;
        flags("entityCollidable", 1)[col] = true;
        flags("columnSettled")[col] = false;
    }

    /**
     * Runs frames as the game loop does in play: a tick of the rules, then drawGame, which steps
     * the animations.
     */
    static void frames(int count) {
        if (screen == null) {
            screen = Image.createImage(Phone.getInt("screenWidth"), Phone.getInt("screenHeight")).getGraphics();
            Phone.set("activeGraphics", screen);
        }
        for (int n = 0; n < count; n++) {
            Phone.set("gameMode", 8);
            Phone.call("updateGame");
            Phone.call("drawGame", screen);
            Phone.set("gameMode", 3);
        }
    }

    static void framesUntil(String what, BooleanSupplier condition, int max) {
        for (int n = 0; !condition.getAsBoolean(); n++) {
            assertTrue("no " + what + " within " + max + " frames", n < max);
            frames(1);
        }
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
