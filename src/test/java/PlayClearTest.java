/*
 * Starts a silent game without tips, clears the first level by marking its catchers done, and
 * checks that the cleared banner stops the energy bar and unlocks level 2. It then checks the
 * step-by-step tally, the save and the fresh level, and that the HUD score was redrawn. Last, it
 * jumps to level 10, skips that tally with fire, and checks the same sum lands in the score, level
 * 11 unlocks and the board widens to four columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** A cleared level: banner, tally (step by step, or skipped with fire), next level, picker unlock. */
public class PlayClearTest {

    @Test
    public void aClearedLevelIsTalliedAndTheNextOneStarts() {
        Play.start(false, false);
        // The score field runs from just past the two-digit bombs field to the right edge; its
        // pixels are taken before any scoring so a later difference proves a redraw.
        int x = Phone.getInt("bombsX") + Phone.getInt("twoDigitWidth");
        int y = Phone.getInt("headerTextY");
        int[] scoreShown = Play.hud(x, y, Phone.getInt("screenWidth") - x);
        // Two tokens give a bonus of 2 × 400 = 800.
        Phone.set("tokenCount", 2);
        Phone.set("energyLevel", 20000);
        Play.clearLevel();
        Play.awaitPhase(14);
        assertTrue("the cleared banner", Phone.getInt("phaseTimer") > 0);
        assertEquals("level 2 unlocked in the picker", 1, Phone.getInt("maxUnlockedLevel"));
        // Energy is read after the clear, when it has stopped draining, so it fixes the time bonus
        // paid below.
        int energy = Phone.getInt("energyLevel");
        Phone.sleep(200);
        assertEquals("the bar stops", energy, Phone.getInt("energyLevel"));

        // Step by step: tokens at 400, then each 4096 of energy left at 200.
        Phone.await("level 2", () -> Phone.getInt("levelNumber") == 1, 30000);
        // Rounds up to whole 4096 blocks: 20000 gives (20000 + 4095) / 4096 = 5 blocks, so 5 × 200
        // = 1000.
        int timeBonus = 200 * ((energy + 4095) / 4096);
        assertEquals(800, Phone.getInt("bonusScore"));
        assertEquals(timeBonus, Phone.getInt("timeBonus"));
        // The score is expected to be exactly bonus plus time bonus, so nothing else was scored on
        // level 1.
        assertEquals(800 + timeBonus, Phone.getInt("score"));
        Play.awaitPhase(12);
        assertTrue("the Level 2 banner", Phone.getInt("phaseTimer") > 0);
        assertEquals("resume level", 1, Phone.getInt("resumeLevel"));
        assertTrue("a saved game", (Boolean) Phone.get("hasSavedGame"));
        assertEquals("tokens counted off", 0, Phone.getInt("tokenCount"));
        Play.assertFullBarAtStart();
        Phone.await("the score drawn", () -> !(Boolean) Phone.get("scoreDirty"));
        assertFalse("the score on the HUD", Arrays.equals(scoreShown, Play.hud(x, y, Phone.getInt("screenWidth") - x)));

        // Fire skips the tally; after level 10 the board has 4 columns.
        Phone.set("levelNumber", 9);
        // Index 9 is level 10, the last before the board widens; three tokens add 3 × 400 = 1200.
        Phone.set("resumeLevel", 9);
        Phone.set("tokenCount", 3);
        Phone.set("energyLevel", 20000);
        int score = Phone.getInt("score");
        Play.clearLevel();
        Play.awaitPhase(17);
        energy = Phone.getInt("energyLevel");
        Phone.press(Phone.FIRE);
        // Phase 20 while levelNumber is still 9 shows the summary comes after the skipped tally
        // and before the next level.
        Phone.await("the summary after the skip", () -> Phone.getInt("gamePhase") == 20
                && Phone.getInt("levelNumber") == 9);
        Phone.await("level 11", () -> Phone.getInt("levelNumber") == 10);
        assertEquals(score + 1200 + 200 * ((energy + 4095) / 4096), Phone.getInt("score"));
        assertEquals(10, Phone.getInt("maxUnlockedLevel"));
        Play.awaitPhase(12);
        // Every per-column array must grow with columnCount, or level 11 would index past the end.
        assertEquals(4, Phone.getInt("columnCount"));
        assertEquals(4, Play.layer("entityX", 0).length);
        assertEquals(4, ((boolean[]) Phone.get("catcherCompleted")).length);
    }
}
