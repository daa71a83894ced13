import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.Test;

/** Music loops during play and behind the pause menu; hiding the MIDlet pauses the game. */
public class PlayMusicTest {

    @Test
    public void musicPlaysDuringTheGameAndHidingPausesIt() throws ReflectiveOperationException {
        Phone.startToMenu(true);
        assertNull("no music in the main menu", Phone.get("musicPlayer"));
        Phone.set("tipsEnabled", false);
        Phone.choose(11);
        Play.awaitPhase(12);
        Player music = playing();
        // The player's loop count is private, so it is read by reflection. -1 means it loops
        // without end.
        Field loops = music.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        assertEquals("loops", -1, loops.getInt(music));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(28);
        // It is the same player, so pausing does not restart the music.
        assertSame("behind the pause menu", music, playing());
        Phone.choose(28);
        Phone.awaitMode(8);

        // Hidden: the game stops with its music; shown again: the pause menu, with music.
        Phone.canvas("hideNotify");
        Phone.awaitMode(3);
        // Hiding releases the player, not just pauses it.
        assertNull(Phone.get("musicPlayer"));
        int energy = Phone.getInt("energyLevel");
        Phone.sleep(300);
        // The energy stays unchanged while hidden, which shows the game is stopped.
        assertEquals("the game waits", energy, Phone.getInt("energyLevel"));
        Phone.canvas("showNotify");
        Phone.awaitMenu(28);
        playing();
        Phone.choose(28);
        // Draining energy shows the game has resumed.
        Phone.await("the game going on", () -> Phone.getInt("energyLevel") < energy);

        // Back in the main menu the music stops.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(12);
        Play.awaitShown();
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(11);
        assertNull(Phone.get("musicPlayer"));

        // With the sound off the game plays silently.
        Phone.choose(65);
        Phone.choose(11);
        Play.awaitShown();
        Phone.press(Phone.FIRE);
        Play.awaitPhase(12);
        // Leaves time for music to start, if it were going to.
        Phone.sleep(200);
        assertNull(Phone.get("musicPlayer"));

        // Sound on from the pause menu: the music starts at once, with the menu still up.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(65);
        // Waits for the player first, then checks that the pause menu is still up.
        Phone.await("the music", () -> Phone.get("musicPlayer") != null);
        Phone.awaitMenu(28);
        playing();
    }

    private static Player playing() {
        Player music = (Player) Phone.get("musicPlayer");
        assertNotNull("music", music);
        // The player must be STARTED, not merely realized or prefetched.
        assertEquals("started", Player.STARTED, music.getState());
        return music;
    }
}
