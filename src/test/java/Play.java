import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;

/** Helpers for the play tests: start a level, read per-layer arrays, hold keys, read the HUD. */
final class Play {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Play() {
    }

    /** Starts the MIDlet, sets the tips option and plays until the first level's banner is up. */
    static void start(boolean sound, boolean tips) {
        Phone.startToMenu(sound);
        // Set before the choice below, so the new game starts with this tips setting.
        Phone.set("tipsEnabled", tips);
        Phone.choose(11);
        awaitPhase(12);
    }

    static void awaitPhase(int phase) {
        // Both must hold: the phase is only checked while the game mode is 8.
        Phone.await("phase " + phase, () -> Phone.getInt("gameMode") == 8 && Phone.getInt("gamePhase") == phase);
    }

    /** One layer (0 hatch, 1 item, 2 catcher) of a per-layer int table such as entityHeight. */
    static int[] layer(String name, int layer) {
        return ((int[][]) Phone.get(name))[layer];
    }

    /**
     * Checks that a level started with a full bar (163840): since then it has only drained energyDrain
     * a tick, and the banner's timer counts those ticks down from 60.
     */
    static void assertFullBarAtStart() {
        int drained = 163840 - Phone.getInt("energyLevel");
        // Ticks since the banner began: a timer at 58 gives 3 ticks, so at most 3 * energyDrain
        // may be gone.
        int ticks = 61 - Phone.getInt("phaseTimer");
        int step = Phone.getInt("energyDrain");
        // The drain must be a whole number of steps. An energyDrain of 0 would throw
        // ArithmeticException here.
        assertTrue(drained + " drained in " + ticks + " ticks", drained % step == 0 && drained <= ticks * step);
    }

    /** Marks every catcher done, so that the running game clears the level on its next tick. */
    static void clearLevel() {
        // Fills every entry, so this works for any column count.
        java.util.Arrays.fill((boolean[]) Phone.get("catcherCompleted"), true);
    }

    static void hold(int key, boolean down) {
        if (down) {
            // Sends the press or the release alone, so the key stays down between the two calls.
            MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(key);
        }
    }

    static String text(int id) {
        // Not Phone.call: from the 16th call of a method, reflection needs a class the MIDlet's loader lacks.
        return new String(((char[][]) Phone.get("textTable"))[id]);
    }

    /** Waits for a message or dialog and returns its text. */
    static String awaitShown() {
        Phone.await("a message", () -> Phone.getInt("gameMode") == 2 && Phone.shown() != null);
        return Phone.shown();
    }

    /** Presses fire until the message on screen (all its pages) is gone. */
    static void dismiss() {
        Object message = Phone.get("messageText");
        // Compares by identity and stops once messageText is another object or null. The cap of
        // ten presses keeps a message that never goes from hanging the test.
        for (int i = 0; i < 10 && message != null && Phone.get("messageText") == message; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** The pixels of a HUD field in the HUD buffer, with the font's line height. */
    static int[] hud(int x, int y, int width) {
        Image buffer = (Image) Phone.get("hudBuffer");
        // Only the low byte of the first metric is the height: 0x010C gives 12 rows.
        int height = ((short[]) Phone.get("fontLineMetrics"))[0] & 0xFF;
        int[] pixels = new int[width * height];
        // The scan length equals the width, so the pixels come out row by row, width * height in
        // all.
        buffer.getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }
}
