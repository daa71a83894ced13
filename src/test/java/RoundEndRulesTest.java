import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How a round ends: running out of time, clearing the level with its tally and advance, game
 * over and the last level. The game thread is parked and the rules are run frame by frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundEndRulesTest extends Board {
    static final int FULL = 163840;

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
        playAndFreeze();
    }

    @Test
    public void a_timeOutCostsALifeAfterTheGraceAndRetriesTheLevel() {
        fresh();
        int lives = Phone.getInt("coins");
        ints("slotPosFixed", 2)[0] = ROW;
        Phone.set("autoAdvance", Phone.getInt("baseX"));
        frames(60);
        assertEquals("time is up: grace", 2, Phone.getInt("bonusState"));
        assertEquals("still playing in the grace period", 12, Phone.getInt("maxRows"));
        frames(1);
        assertEquals("life lost", 15, Phone.getInt("maxRows"));
        assertEquals(lives - 1, Phone.getInt("coins"));
        frames(20);
        assertEquals("catchers sink to the ground", 0, ints("slotPosFixed", 2)[0]);
        assertEquals(6, ints("chanVolume", 2)[0]);
        framesUntil("the retry", () -> Phone.getInt("maxRows") == 12, 40);
        assertEquals(lives - 1, Phone.getInt("coins"));
        assertEquals("same level", 0, Phone.getInt("levelNumber"));
        assertEquals("full energy", FULL - Phone.getInt("baseX"), Phone.getInt("autoAdvance"));
        assertFalse((Boolean) Phone.get("gameOver2"));
    }

    @Test
    public void b_energyArrivingInTheGracePeriodSavesTheLife() {
        fresh();
        int lives = Phone.getInt("coins");
        Phone.set("autoAdvance", Phone.getInt("baseX"));
        drop(0, 12);
        frames(1);
        assertEquals("time is up: grace", 2, Phone.getInt("bonusState"));
        frames(100);
        assertEquals(12, Phone.getInt("maxRows"));
        assertEquals(lives, Phone.getInt("coins"));
        assertEquals("draining the refill", 0, Phone.getInt("bonusState"));
    }

    @Test
    public void c_clearedLevelTalliesTokensAndEnergyThenAdvances() {
        fresh();
        int score = Phone.getInt("score");
        Phone.set("bonusCount", 2);
        Phone.set("autoAdvance", 3 * 4096 + Phone.getInt("baseX"));
        completeAll();
        frames(1);
        assertEquals("cleared", 14, Phone.getInt("maxRows"));
        assertEquals("time stops", 3, Phone.getInt("bonusState"));
        assertEquals("next level unlocked", 1, Phone.getInt("bestWave"));
        framesUntil("the summary", () -> Phone.getInt("maxRows") == 20, 200);
        assertEquals("2 tokens x 400 + 3 energy steps x 200", score + 1400, Phone.getInt("score"));
        assertEquals(0, Phone.getInt("bonusCount"));
        assertEquals(0, Phone.getInt("autoAdvance"));
        assertEquals(0, Phone.getInt("levelNumber"));
        framesUntil("the next level", () -> Phone.getInt("maxRows") == 12, 40);
        assertEquals(1, Phone.getInt("levelNumber"));
        assertEquals(1, Phone.getInt("frameTick"));
        assertTrue("a game to continue", (Boolean) Phone.get("gameOver"));
        assertEquals(FULL - Phone.getInt("baseX"), Phone.getInt("autoAdvance"));
    }

    @Test
    public void d_skippedTallyAddsAllAtOnceAndLevelTenHasFourColumns() {
        Phone.set("levelNumber", 9);
        Phone.set("frameTick", 9);
        fresh();
        int score = Phone.getInt("score");
        Phone.set("bonusCount", 3);
        Phone.set("autoAdvance", 2 * 4096 + Phone.getInt("baseX"));
        completeAll();
        framesUntil("the tally", () -> Phone.getInt("maxRows") == 17, 80);
        Phone.set("gameAction", 9);
        frames(2);
        assertEquals("3 tokens x 400 + 2 energy steps x 200", score + 1600, Phone.getInt("score"));
        assertEquals("the skip key is used up", 0, Phone.getInt("gameAction"));
        assertEquals("the summary still shows", 9, Phone.getInt("levelNumber"));
        byte[][][] tables = (byte[][][]) Phone.get("tableData");
        byte[][] second = tables[1];
        tables[1] = new byte[][] {{5, 0, 100}, {-1}};
        try {
            framesUntil("the next level", () -> Phone.getInt("maxRows") == 12, 40);
        } finally {
            tables[1] = second;
        }
        assertEquals(10, Phone.getInt("levelNumber"));
        assertEquals(4, Phone.getInt("cellCount"));
        for (int i = 0; i < 4; i++) {
            assertEquals("item from the second group's table", 5, ints("cellTargets")[i]);
        }
    }

    @Test
    public void e_gameOverSavesAFreshGameAndReturnsToTheMenu() {
        Phone.set("coins", 0);
        Phone.call("saveGame");
        fresh();
        Phone.set("autoAdvance", Phone.getInt("baseX"));
        frames(61);
        assertEquals(-1, Phone.getInt("coins"));
        framesUntil("the game over", () -> Phone.getInt("gameMode") == 7, 61);
        assertEquals(0, Phone.getInt("cellCount"));
        assertFalse((Boolean) Phone.get("levelLoaded"));
        Phone.call("loadSettings");
        assertEquals("saved lives", 2, Phone.getInt("coins"));
        assertEquals("saved level", 0, Phone.getInt("frameTick"));
        assertEquals("saved score", 0, Phone.getInt("score"));
        Phone.unfreeze();
        awaitMainMenu();
    }

    @Test
    public void f_lastLevelEndsTheGameWithTheScoresAndResetsProgress() {
        playAndFreeze();
        int unlocked = Phone.getInt("bestWave");
        Phone.set("levelNumber", 49);
        fresh();
        assertEquals(6, Phone.getInt("cellCount"));
        Phone.set("score", 4321);
        completeAll();
        framesUntil("the end of the game", () -> Phone.getInt("gameMode") == 9, 200);
        assertEquals(0, Phone.getInt("levelNumber"));
        assertEquals(0, Phone.getInt("frameTick"));
        assertEquals(0, Phone.getInt("level"));
        assertEquals("nothing beyond level 50 unlocked", unlocked, Phone.getInt("bestWave"));
        int score = Phone.getInt("score");
        Phone.unfreeze();
        awaitMainMenu();
        assertFalse((Boolean) Phone.get("levelLoaded"));
        assertEquals("high score", score, Phone.getInt("bestScore2"));
        assertEquals("progress reset", 0, Phone.getInt("score"));
        assertFalse((Boolean) Phone.get("gameOver"));
    }
}
