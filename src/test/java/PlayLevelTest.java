import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * A level: banner, hatches, a catch, falling items, energy, bombs and the HUD, the item shift,
 * fast drop.
 */
public class PlayLevelTest {

    @Test
    public void aLevelPlaysWithTheKeys() {
        Play.start(true, false);
        assertTrue("the Level N banner", Phone.getInt("phaseTimer") > 0);
        assertEquals(0, Phone.getInt("levelNumber"));
        assertEquals(3, Phone.getInt("columnCount"));
        // Layer 0 is the hatches. Each item in layer 1 starts at its own hatch's x.
        int[] hatchX = Play.layer("entityX", 0);
        for (int i = 0; i < 3; i++) {
            assertEquals("hatch " + i + " open", 1, Play.layer("entityState", 0)[i]);
            assertEquals("item behind hatch " + i, hatchX[i], Play.layer("entityX", 1)[i]);
            assertEquals(i, Play.layer("entityColumn", 1)[i]);
            // The hatch x values strictly increase from left to right.
            assertTrue("one hatch per column", i == 0 || hatchX[i] > hatchX[i - 1]);
        }

        // The waiting items made bonuses (type 1): each catcher rises one row when it catches its
        // item. All three, so that no catch of this round delivers a bomb (types 16, 17) while the
        // bombs are counted below.
        int[] types = (int[]) Phone.get("itemType");
        for (int i = 0; i < 3; i++) {
            assertEquals("item " + i + " waits behind its hatch", 1, Play.layer("entityState", 1)[i]);
            types[i] = 1;
        }
        // 65536 is one row. No catcher may be left in state 1.
        Phone.await("the catchers one row up", () -> Arrays.equals(new int[] {65536, 65536, 65536},
                Play.layer("entityHeight", 2)) && Arrays.stream(Play.layer("entityState", 2)).noneMatch(s -> s == 1));
        int energy = Phone.getInt("energyLevel");
        Phone.await("the energy draining", () -> Phone.getInt("energyLevel") < energy);
        assertEquals(0, Phone.getInt("energyMode"));
        // All four flags must be clear, so the HUD is fully drawn before its pixels are read.
        Phone.await("the HUD", () -> !(Boolean) Phone.get("livesDirty") && !(Boolean) Phone.get("bombsDirty")
                && !(Boolean) Phone.get("scoreDirty") && !(Boolean) Phone.get("tokensDirty"));

        // Up spends one bomb per press (not one per falling item), and the HUD shows the count.
        Phone.set("bombCount", 2);
        // Forces a redraw, so the baseline pixels show a count of exactly 2.
        Phone.set("bombsDirty", true);
        Phone.await("the bomb count drawn", () -> !(Boolean) Phone.get("bombsDirty"));
        int x = Phone.getInt("bombsX");
        int y = Phone.getInt("headerTextY");
        int width = Phone.getInt("twoDigitWidth");
        int[] two = Play.hud(x, y, width);
        // An item is in the air when Up is pressed, yet the press must still cost only one bomb.
        falling();
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("bombCount"));
        Phone.await("the bomb count drawn", () -> !(Boolean) Phone.get("bombsDirty"));
        assertFalse("bombs on the HUD", Arrays.equals(two, Play.hud(x, y, width)));

        // Left and right move every item a column, wrapping at the edges.
        shift(Phone.LEFT, -1);
        shift(Phone.RIGHT, 1);

        // Down drops 12288 a tick (the top speed is 8192) and costs 288 of speed a tick.
        int item = falling();
        Play.hold(Phone.DOWN, true);
        // Read while the key is held, so both readings come from ticks of fast drop.
        int[] before = fall(item);
        Phone.sleep(250);
        int[] after = fall(item);
        Play.hold(Phone.DOWN, false);
        // Speed falls by 288 each tick, so a speed change of 864 means 3 ticks and 3 * 12288 =
        // 36864 of height.
        int ticks = (before[0] - after[0]) / 288;
        // 250 ms must cover at least two ticks.
        assertTrue("ticks held: " + ticks, ticks >= 2);
        assertEquals(12288 * ticks, before[1] - after[1]);
    }

    /**
     * Holds a shift key until the items have moved, then releases it; a held key shifts again only
     * five ticks later, once shiftCooldown (set when shiftItems ends) has run down.
     */
    private static void shift(int key, int direction) {
        // Cloned, because the live array changes as the items shift.
        int[] before = Play.layer("entityColumn", 1).clone();
        Play.hold(key, true);
        Phone.await("the items shifted", () -> !Arrays.equals(before, Play.layer("entityColumn", 1))
                && Phone.getInt("shiftCooldown") > 0);
        Play.hold(key, false);
        int[] expected = new int[3];
        for (int i = 0; i < 3; i++) {
            // Adding 3 keeps the remainder non-negative: column 0 shifted left goes to (0 - 1 + 3)
            // % 3 = 2.
            expected[i] = (before[i] + direction + 3) % 3;
        }
        assertArrayEquals(expected, Play.layer("entityColumn", 1));
    }

    /** Waits for an item falling high up and returns its column. */
    private static int falling() {
        // An array, because the lambda cannot assign to a local variable.
        int[] column = new int[1];
        Phone.await("a falling item", () -> {
            for (column[0] = 0; column[0] < 3; column[0]++) {
                // State 2 and above 200000 high leaves room to watch the item fall for a while.
                if (Play.layer("entityState", 1)[column[0]] == 2 && Play.layer("entityHeight", 1)[column[0]] > 200000) {
                    return true;
                }
            }
            return false;
        });
        return column[0];
    }

    /** The speed and height of an item, read between two ticks. */
    private static int[] fall(int item) {
        int speed;
        int height;
        do {
            speed = ((int[]) Phone.get("fallVelocity"))[item];
            height = ((int[]) Phone.get("fallHeight"))[item];
        } while (speed != ((int[]) Phone.get("fallVelocity"))[item]);
        return new int[] {speed, height};
    }
}
