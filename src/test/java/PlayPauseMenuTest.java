import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The left soft key pauses; Quit keeps the progress and the next Play offers to continue it. */
public class PlayPauseMenuTest {

    @Test
    public void thePauseMenuContinuesAndQuits() {
        Play.start(false, false);
        Phone.set("levelNumber", 3);
        Phone.set("resumeLevel", 3);
        Phone.set("lifeCount", 1);
        // Mid-level values that quitting must discard.
        Phone.set("bombCount", 4);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(28);
        for (int id : new int[] {28, 12, 65, 67}) {
            assertTrue("pause menu item " + id, Phone.menuHas(id));
        }
        // The main menu's item 11 is not in the pause menu.
        assertFalse(Phone.menuHas(11));
        int energy = Phone.getInt("energyLevel");
        Phone.sleep(300);
        // The energy holds still while paused.
        assertEquals("the game waits", energy, Phone.getInt("energyLevel"));
        Phone.choose(28);
        Phone.await("the game going on", () -> Phone.getInt("energyLevel") < energy);

        // Quit before the level is won: lives and bombs of the level start are kept.
        quit();
        assertTrue("a saved game", (Boolean) Phone.get("hasSavedGame"));
        // Back to the 2 lives and 0 bombs of the level start, not the 1 and 4 set during play.
        assertEquals(2, Phone.getInt("lifeCount"));
        assertEquals(0, Phone.getInt("bombCount"));
        assertEquals(3, Phone.getInt("resumeLevel"));
        Phone.choose(11);
        assertEquals("continue?", Play.text(20), Play.awaitShown());
        Phone.press(Phone.FIRE);
        Play.awaitPhase(12);
        assertEquals(3, Phone.getInt("levelNumber"));

        // Quit after the level is won: the tally is added and the next level is saved.
        Phone.set("tokenCount", 1);
        Phone.set("energyLevel", 20000);
        Play.clearLevel();
        Play.awaitPhase(14);
        // Read in the cleared phase, once the bar has stopped. One token gives 400.
        int timeBonus = 200 * ((Phone.getInt("energyLevel") + 4095) / 4096);
        quit();
        assertEquals(400 + timeBonus, Phone.getInt("score"));
        // The next level, index 4, is saved.
        assertEquals(4, Phone.getInt("resumeLevel"));
        assertTrue("level 5 unlocked in the picker", Phone.menuHas(33));

        // No to the question starts afresh.
        Phone.choose(11);
        Play.awaitShown();
        // The right soft key answers no.
        Phone.press(Phone.SOFT_RIGHT);
        Play.awaitPhase(12);
        assertEquals(0, Phone.getInt("levelNumber"));
        assertEquals(0, Phone.getInt("score"));
    }

    private static void quit() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(12);
        assertEquals(Play.text(16) + Play.text(17), Play.awaitShown());
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(11);
        // Quitting unloads the level.
        assertFalse((Boolean) Phone.get("levelLoaded"));
    }
}
