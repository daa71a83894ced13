/*
 * Starts a silent game, moves it to level index 3 and lets the energy run out twice. The first
 * time-out takes the lives from 2 to 1, lowers the raised catcher, and restarts the same level
 * with a full bar and a redrawn lives field. The second, with no life left, ends the game. The
 * record read back then holds 2 lives, level 0 and score 0, and the next Play starts from level 0
 * with no bombs or score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** A time-out costs a life and the level starts again; with no life left the game is over. */
public class PlayLostLifeTest {

    @Test
    public void aTimeOutCostsALifeAndTheLastOneEndsTheGame() {
        Play.start(false, false);
        Phone.set("levelNumber", 3);
        Phone.set("resumeLevel", 3);
        // The lives field is captured before any life is lost, so a changed pixel set later proves
        // the HUD redrew it.
        int x = Phone.getInt("livesX");
        int y = Phone.getInt("headerTextY");
        int width = Phone.getInt("twoDigitWidth");
        int[] twoLives = Play.hud(x, y, width);
        // Catcher 0 is lifted a row so the lost-life phase can be seen sinking it back to 0 with
        // state 6.
        Play.layer("entityHeight", 2)[0] = 65536;
        timeOut();
        assertEquals(1, Phone.getInt("lifeCount"));
        assertTrue("the lost-life banner", Phone.getInt("phaseTimer") > 0);
        Phone.await("the catchers sunk to the ground", () -> Play.layer("entityHeight", 2)[0] == 0
                && Play.layer("entityState", 2)[0] == 6);
        Play.awaitPhase(12);
        assertEquals("the same level again", 3, Phone.getInt("levelNumber"));
        assertEquals(1, Phone.getInt("lifeCount"));
        Play.assertFullBarAtStart();
        assertFalse((Boolean) Phone.get("roundOver"));
        Phone.await("the lives drawn", () -> !(Boolean) Phone.get("livesDirty"));
        assertFalse("lives on the HUD", Arrays.equals(twoLives, Play.hud(x, y, width)));

        // The last life: game over, back to the menu, and the next Play starts afresh.
        Phone.set("lifeCount", 0);
        Phone.set("bombCount", 3);
        Phone.set("score", 5000);
        // Saving with bombs 3 and score 5000 puts progress in the record, so the reload below
        // shows game over overwrote it.
        Phone.call("saveGame");
        timeOut();
        assertEquals(-1, Phone.getInt("lifeCount"));
        Phone.awaitMenu(11);
        assertFalse("no saved game", (Boolean) Phone.get("hasSavedGame"));
        // Reloading from storage makes the asserted values come from the record, not from memory.
        Phone.call("loadSettings");
        assertEquals("saved lives", 2, Phone.getInt("lifeCount"));
        assertEquals("saved level", 0, Phone.getInt("resumeLevel"));
        assertEquals("saved score", 0, Phone.getInt("score"));
        Phone.choose(11);
        Play.awaitPhase(12);
        assertEquals(0, Phone.getInt("levelNumber"));
        assertEquals(2, Phone.getInt("lifeCount"));
        assertEquals(0, Phone.getInt("bombCount"));
        assertEquals(0, Phone.getInt("score"));
    }

    /** Lets the energy run out and waits for the lost-life phase. */
    private static void timeOut() {
        // A level of 1 runs out on the next drain, which puts the game into the grace mode 2.
        Phone.set("energyLevel", 1);
        Phone.await("the grace period", () -> Phone.getInt("energyMode") == 2);
        // The grace counter is set to 2 so the lost-life phase 15 follows within a few ticks.
        Phone.set("graceTicks", 2);
        Play.awaitPhase(15);
    }
}
