/*
 * Checks how a round ends and which item table a level uses, on a game frozen once before all
 * tests and stepped by frames. Tests run in name order because they share that game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How a round ends when time runs out, and which table a level's items come from. The game
 * thread is parked and the rules are run frame by frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundEndRulesTest extends Board {

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
        playAndFreeze();
    }

    @Test
    public void a_timeOutCostsALifeOnlyAfterASixtyTickGrace() {
        fresh();
        // Energy equal to one drain empties the bar on the first frame.
        Phone.set("energyLevel", Phone.getInt("energyDrain"));
        // After 60 frames the game is in grace but still playing; the 61st loses the life.
        frames(60);
        assertEquals("time is up: grace", 2, Phone.getInt("energyMode"));
        assertEquals("still playing in the grace period", 12, Phone.getInt("gamePhase"));
        frames(1);
        assertEquals("life lost", 15, Phone.getInt("gamePhase"));
    }

    @Test
    public void b_energyArrivingInTheGracePeriodSavesTheLife() {
        fresh();
        int lives = Phone.getInt("lifeCount");
        Phone.set("energyLevel", Phone.getInt("energyDrain"));
        // The drop set up here is what brings energy back while the grace runs, as the assertions
        // expect.
        drop(0, 12);
        frames(1);
        assertEquals("time is up: grace", 2, Phone.getInt("energyMode"));
        // 100 frames is well past the 60-tick grace, so a lost life would show by now.
        frames(100);
        assertEquals(12, Phone.getInt("gamePhase"));
        assertEquals(lives, Phone.getInt("lifeCount"));
        assertEquals("draining the refill", 0, Phone.getInt("energyMode"));
    }

    @Test
    public void c_aLevelOfTheSecondGroupDrawsItsItemsFromTheSecondTable() {
        // Index 10 is level 11, the first level that uses the second table.
        Phone.set("levelNumber", 10);
        byte[][][] tables = (byte[][][]) Phone.get("itemTables");
        byte[][] second = tables[1];
        // A one-entry stub table must make every item type 5; the finally puts the real table back
        // even if fresh fails.
        tables[1] = new byte[][] {{5, 0, 100}, {-1}};
        try {
            fresh();
        } finally {
            tables[1] = second;
        }
        for (int i = 0; i < Phone.getInt("columnCount"); i++) {
            assertEquals("item " + i, 5, ints("itemType")[i]);
        }
    }
}
