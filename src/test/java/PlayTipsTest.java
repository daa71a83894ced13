import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With tips on, the first time a hint bit is raised its tip shows once, between frames. */
public class PlayTipsTest {

    @Test
    public void eachTipShowsOnceWhileTipsAreOn() {
        Play.start(false, true);
        int shown = 0;
        long end = System.currentTimeMillis() + 30000;
        while (Integer.bitCount(shown) < 2) {
            assertTrue("two tips in 30 s", System.currentTimeMillis() < end);
            // A message over a saved mode of 8 is a tip shown during play, not some other message.
            if (Phone.getInt("gameMode") == 2 && Phone.getInt("savedMode") == 8 && Phone.shown() != null) {
                // Only the bits not yet seen by this loop.
                int bit = Phone.getInt("tipBitsShown") & ~shown;
                // A bit shown before is never shown again: each tip adds exactly one new bit.
                assertEquals("one new tip at a time", 1, Integer.bitCount(bit));
                assertTrue("a raised bit", (Phone.getInt("tipBitsEarned") & bit) != 0);
                assertEquals(Play.text(13), Phone.get("menuTitle"));
                // Tip texts start at 40 and follow the bit index: bit 0x4 shows text 42.
                assertEquals(Play.text(40 + Integer.numberOfTrailingZeros(bit)), Phone.shown());
                int energy = Phone.getInt("energyLevel");
                Phone.sleep(200);
                // The energy holds still for 200 ms, which shows the game thread is held by the
                // tip.
                assertEquals("the game waits for the tip", energy, Phone.getInt("energyLevel"));
                shown |= bit;
                if (Integer.bitCount(shown) == 2) {
                    // Set while the tip holds the game thread: every bit counts as shown, no tip follows.
                    Phone.set("tipBitsShown", -1);
                }
                Play.dismiss();
            }
            // Polls every 20 ms until 30 s have passed.
            Phone.sleep(20);
        }

        // Tips off: shown bits are forgotten and nothing shows.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(67);
        assertEquals(Play.text(63), Play.awaitShown());
        Play.dismiss();
        Phone.choose(28);
        Play.awaitPhase(12);
        // Raises bit 13, whose tip (text 53) would show if tips were on.
        Phone.set("tipBitsEarned", Phone.getInt("tipBitsEarned") | 0x2000);
        // Ten ticks of play, read off the draining energy.
        int energy = Phone.getInt("energyLevel");
        // Ten drains of energyDrain each count as ten ticks.
        Phone.await("ten ticks", () -> Phone.getInt("energyLevel") <= energy - 10 * Phone.getInt("energyDrain"), 30000);
        assertEquals(8, Phone.getInt("gameMode"));
        // Turning tips off cleared the shown bits.
        assertEquals(0, Phone.getInt("tipBitsShown"));
    }
}
