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
        // Within a second of the pause: dropped, so the pause is not stamped again.
        long paused = lastPause();
        Phone.canvas("hideNotify");
        Phone.canvas("showNotify");
        // All three must hold before the next hide can count: both flags clear and more than a
        // second since the stamp.
        Phone.await("the second to pass", () -> !(Boolean) Phone.get("pauseWanted") && !(Boolean) Phone.get("pauseBlocked")
                && System.currentTimeMillis() - lastPause() > 1000);
        assertEquals("dropped", paused, lastPause());
        // This hide must pause the game even though the previous one was dropped.
        Phone.canvas("hideNotify");
        Phone.awaitMode(3);
        assertNull("silent while hidden", Phone.get("musicPlayer"));
    }

    private static long lastPause() {
        return (Long) Phone.get("lastPauseMs");
    }
}
