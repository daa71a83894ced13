import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clearing level 50 shows the end screen with the score and the best score, then the menu. */
public class PlayLastLevelTest {

    @Test
    public void theLastLevelEndsTheGame() {
        Phone.startToMenu(false);
        Phone.set("tipsEnabled", false);
        // Zero-based, so 49 is level 50.
        Phone.set("level", 49);
        Phone.choose(11);
        Play.awaitPhase(12);
        assertEquals("level 50", 49, Phone.getInt("levelNumber"));
        assertEquals(6, Phone.getInt("columnCount"));
        int unlocked = Phone.getInt("maxUnlockedLevel");
        // Starts from 5000. The second run starts from 0, so its score comes out below this one.
        int score = finishLastLevel(5000);
        assertEquals("nothing unlocked past level 50", unlocked, Phone.getInt("maxUnlockedLevel"));
        // The end screen's score line ends with a space and the final score.
        assertTrue("score on the end screen", new String((char[]) Phone.get("scoreLineText")).endsWith(" " + score));
        Play.dismiss();
        assertEquals("a new record", Play.text(31) + " " + score, Play.awaitShown());
        Play.dismiss();
        Phone.awaitMenu(11);
        assertEquals(score, Phone.getInt("highScore"));
        assertEquals(0, Phone.getInt("resumeLevel"));
        assertEquals(0, Phone.getInt("score"));
        assertFalse("no saved game", (Boolean) Phone.get("hasSavedGame"));

        // A lower score next time shows the best score beside it.
        Phone.choose(11);
        Play.awaitPhase(12);
        assertEquals(0, Phone.getInt("levelNumber"));
        int lower = finishLastLevel(0);
        Play.dismiss();
        // The lower score, then the best score after text 30.
        assertEquals(Play.text(32) + " " + lower + Play.text(30) + " " + score, Play.awaitShown());
        Play.dismiss();
        Phone.awaitMenu(11);
        assertEquals(score, Phone.getInt("highScore"));
    }

    /** Clears level 50 from the given score, skipping the tally; returns the final score. */
    private static int finishLastLevel(int score) {
        // Set again on each run, because clearing level 50 leaves levelNumber at 0.
        Phone.set("levelNumber", 49);
        Phone.set("resumeLevel", 49);
        Phone.set("score", score);
        Play.clearLevel();
        Play.awaitPhase(17);
        Phone.press(Phone.FIRE);
        // showMessage puts up its text just before it saves the mode it returns to (9)
        Phone.await("the end screen", () -> Play.text(19).equals(Phone.shown()) && Phone.getInt("savedMode") == 9);
        // After level 50 the level number goes back to 0.
        assertEquals(0, Phone.getInt("levelNumber"));
        return Phone.getInt("score");
    }
}
