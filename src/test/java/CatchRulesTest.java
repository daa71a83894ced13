import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The catch rules of a running round (level 1, three columns). The game thread is parked
 * (Phone.freeze), and each test runs the game frame by frame (Board.frames).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchRulesTest extends Board {
    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
        playAndFreeze();
    }

    @Test
    public void a_eachItemTypeMovesItsCatcherAndSendsItsFlyer() {
        // type, frame of type 11, catcher row before, after; bombs, tokens, lives, power, energy gained
        int[][] cases = {{1, 0, 1, 2, 0, 0, 0, 0, 0}, {5, 0, 2, 3, 0, 0, 0, 0, 0}, {11, 27, 1, 2, 0, 0, 0, 0, 0},
            {9, 0, 1, 2, 1, 0, 0, 0, 0}, {12, 0, 1, 2, 0, 0, 0, 0, 1}, {16, 0, 1, 2, 0, 1, 0, 0, 0},
            {2, 0, 2, 1, 0, 0, 0, 0, 0}, {6, 0, 2, 1, 0, 0, 0, 0, 0}, {11, 24, 2, 1, 0, 0, 0, 0, 0},
            {13, 0, 2, 1, 1, 0, 0, 0, 0}, {14, 0, 2, 1, 0, 0, 0, 0, 1}, {17, 0, 2, 1, 0, 1, 0, 0, 0},
            {3, 0, 1, 4, 0, 0, 0, 0, 0}, {4, 0, 3, 0, 0, 0, 0, 0, 0},
            {15, 0, 1, 1, 0, 0, 0, 1, 0}, {18, 0, 1, 1, 0, 0, 1, 0, 0}};
        for (int[] c : cases) {
            fresh();
            String at = "type " + c[0] + (c[1] != 0 ? " at frame " + c[1] : "") + ": ";
            int bombs = Phone.getInt("bombCount");
            int tokens = Phone.getInt("tokenCount");
            int lives = Phone.getInt("lifeCount");
            int power = Phone.getInt("powerMeter");
            Phone.set("energyLevel", ROW);
            ints("entityHeight", 2)[0] = c[2] * ROW;
            ints("entityFrame", 1)[0] = c[1];
            drop(0, c[0]);
            frames(60);
            assertEquals(at + "catcher height", c[3] * ROW, ints("entityHeight", 2)[0]);
            assertEquals(at + "catcher done", c[3] == 4, flags("catcherCompleted")[0]);
            assertFalse(at + "item removed", flags("entityVisible", 1)[0]);
            assertTrue(at + "column settled", flags("columnSettled")[0]);
            assertEquals(at + "bombs", bombs + c[4], Phone.getInt("bombCount"));
            assertEquals(at + "tokens", tokens + c[5], Phone.getInt("tokenCount"));
            assertEquals(at + "lives", lives + c[6], Phone.getInt("lifeCount"));
            assertEquals(at + "power", power + c[7], Phone.getInt("powerMeter"));
            assertEquals(at + "energy refilled", c[8] == 1, Phone.getInt("energyLevel") > ROW);
        }
    }

    @Test
    public void b_stunLetsItemsPassForTwoRoundsAndLaunchesADoneCatcher() {
        fresh();
        ints("entityHeight", 2)[1] = 4 * ROW;
        Phone.call("checkCatcherDone", 1);
        drop(0, 7);
        drop(1, 7);
        drop(2, 0);
        frames(1);
        assertEquals("stunned", 9, ints("entityState", 2)[0]);
        assertFalse(flags("entityCollidable", 2)[0]);
        assertEquals("a rise item is queued for the next round", 3, ints("queuedItemTypes")[0]);
        assertFalse("the done catcher is launched", flags("entityVisible", 2)[1]);
        assertTrue(flags("catcherCompleted")[1]);

        drop(0, 1);
        frames(1);
        assertEquals("the item falls through the stunned catcher", 2, ints("entityState", 1)[0]);
        framesUntil("the round end", () -> Phone.getInt("gamePhase") == 11, 60);
        assertEquals(0, ints("entityHeight", 2)[0]);
        assertEquals("one stunned round left", 1, ints("catcherCountdown")[0]);
        frames(1);
        assertEquals(12, Phone.getInt("gamePhase"));
        assertEquals("the queued item", 3, ints("itemType")[0]);
        assertFalse(flags("entityCollidable", 2)[0]);

        for (int i = 0; i < 3; i++) {
            ints("entityState", 1)[i] = 0;
            flags("columnSettled")[i] = true;
        }
        frames(1);
        assertEquals(11, Phone.getInt("gamePhase"));
        assertTrue("collidable after two rounds", flags("entityCollidable", 2)[0]);
        assertFalse(flags("catcherStunned")[0]);
    }

    @Test
    public void c_reversalSwapsTheNextCatchAndCancelsAStun() {
        fresh();
        ints("entityHeight", 2)[0] = 2 * ROW;
        drop(0, 10);
        frames(1);
        assertTrue(flags("catcherReversed")[0]);
        drop(0, 1);
        frames(40);
        assertEquals("a reversed bonus sinks the catcher", ROW, ints("entityHeight", 2)[0]);
        assertFalse("the reversal is used up", flags("catcherReversed")[0]);

        drop(0, 10);
        frames(1);
        drop(0, 7);
        frames(1);
        assertTrue("a reversed stun does not stun", flags("entityCollidable", 2)[0]);
        assertEquals(15, ints("queuedItemTypes")[0]);
        Phone.call("startRound");
        assertEquals("a power-up item replaces it next round", 15, ints("itemType")[0]);
    }

    @Test
    public void d_fullPowerGuardsEveryCatcherUntilItsChargesRunOut() {
        fresh();
        Phone.set("powerMeter", 5);
        drop(0, 15);
        frames(1);
        for (int i = 0; i < 3; i++) {
            assertTrue("guarded " + i, flags("catcherGuarding")[i]);
            assertEquals(5, ints("catcherCountdown")[i]);
        }
        ints("entityHeight", 2)[1] = ROW;
        drop(1, 2);
        frames(1);
        assertEquals("one charge used", 4, ints("catcherCountdown")[1]);
        assertTrue("the knocked item's column settles at once", flags("columnSettled")[1]);
        assertFalse(flags("entityVisible", 1)[1]);
        ints("catcherCountdown")[1] = 1;
        drop(1, 2);
        frames(20);
        assertEquals("knocked items do not move the catcher", ROW, ints("entityHeight", 2)[1]);
        assertFalse("charges used up", flags("catcherGuarding")[1]);
        drop(1, 2);
        frames(30);
        assertEquals("caught again after the guard", 0, ints("entityHeight", 2)[1]);
    }

    @Test
    public void e_itemsReachingTheGroundSettleTheRoundAndANewOneStarts() {
        fresh();
        for (int i = 0; i < 3; i++) {
            ints("entityHeight", 2)[i] = 2 * ROW;
            drop(i, 1);
            ints("fallHeight")[i] = ROW / 4;
        }
        framesUntil("the round end", () -> Phone.getInt("gamePhase") == 11, 60);
        for (int i = 0; i < 3; i++) {
            assertEquals("not caught " + i, 2 * ROW, ints("entityHeight", 2)[i]);
            assertEquals("item removed " + i, 0, ints("entityState", 1)[i]);
        }
        frames(1);
        assertEquals(12, Phone.getInt("gamePhase"));
        for (int i = 0; i < 3; i++) {
            assertEquals("new item waits " + i, 1, ints("entityState", 1)[i]);
            assertFalse(flags("columnSettled")[i]);
        }
    }

    @Test
    public void f_aFlownOffCatcherGetsNoGuardAndTheLevelStillClears() {
        fresh();
        Phone.set("powerMeter", 5);
        ints("entityHeight", 2)[2] = 4 * ROW;
        Phone.call("checkCatcherDone", 2);
        drop(2, 7);
        frames(1);
        assertFalse("flown off", flags("entityVisible", 2)[2]);
        drop(0, 15);
        frames(1);
        assertTrue(flags("catcherGuarding")[0]);
        assertFalse("no guard off the board", flags("catcherGuarding")[2]);
        for (int n = 0; n <= 5; n++) {
            drop(2, 2);
            framesUntil("the item on the ground", () -> ints("entityState", 1)[2] == 0, 80);
        }
        assertTrue("still done", flags("catcherCompleted")[2]);
        for (int i = 0; i < 2; i++) {
            ints("entityHeight", 2)[i] = 4 * ROW;
            Phone.call("checkCatcherDone", i);
        }
        frames(1);
        assertEquals("cleared", 14, Phone.getInt("gamePhase"));
    }
}
