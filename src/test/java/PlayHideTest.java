import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Hiding the MIDlet pauses the game, even after a hide and show that came too soon to count. */
public class PlayHideTest {

    @Test
    public void aDroppedPauseRequestDoesNotSpoilTheNextOne() {
        Play.start(true, false);
        Phone.canvas("hideNotify");
        Phone.awaitMode(3);
        Phone.canvas("showNotify");
        Phone.awaitMenu(28);
        // Within a second of the pause: dropped.
        Phone.canvas("hideNotify");
        Phone.canvas("showNotify");
        Phone.sleep(1500);
        Phone.canvas("hideNotify");
        Phone.sleep(500);
        assertEquals("paused while hidden", 3, Phone.getInt("gameMode"));
        assertNull("silent while hidden", Phone.get("musicPlayer"));
    }
}
