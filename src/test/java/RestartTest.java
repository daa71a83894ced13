/*
 * Sets level progress in the menu, uses menu item 67, then exits with the right soft key and
 * confirms with fire. It waits for both the game thread and the MIDlet to end. It relaunches the
 * suite through the emulator launcher, points Phone at the new MIDlet and its freshly loaded
 * GameScreen class, and checks the progress and sound and tips flags read back at start. Finally
 * it walks from the backdrop through menu 27 to menu 33.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/** Exit Yes ends the MIDlet; settings and progress in "MPCData" are read back at the next start. */
public class RestartTest {

    @Test
    public void exitEndsTheMidletAndTheNextStartReadsTheRecordBack() throws Exception {
        Phone.startToMenu(true);
        Phone.set("maxUnlockedLevel", 3);
        Phone.set("level", 2);
        Phone.choose(67);
        Play.awaitShown();
        Play.dismiss();
        Phone.awaitMenu(11);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Really quit?", Play.awaitShown());
        // The thread is captured before the confirming key, because the MIDlet that owns it is
        // about to end.
        Thread game = (Thread) Phone.get("gameThread");
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Phone.FIRE);
        game.join(10000);
        assertFalse("the game thread ends", game.isAlive());
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        // start the suite again from the emulator's launcher: new classes, same record store
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        // The launcher keeps its emulator interface in a private field, read by reflection to call
        // initMIDlet again.
        Field common = launcher.getClass().getDeclaredField("common");
        common.setAccessible(true);
        ((CommonInterface) common.get(launcher)).initMIDlet(true);
        Phone.await("the new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != launcher);
        Class<?> old = Phone.game;
        Phone.midlet = MIDletBridge.getCurrentMIDlet();
        Phone.game = Phone.midlet.getClass().getClassLoader().loadClass("GameScreen");
        // A different GameScreen class proves the new MIDlet holds none of the old statics, so the
        // values below come from the record store.
        assertNotSame(old, Phone.game);
        Phone.awaitMode(5);
        assertEquals(3, Phone.getInt("maxUnlockedLevel"));
        assertEquals(2, Phone.getInt("level"));
        assertEquals(false, Phone.get("tipsEnabled"));
        assertEquals(true, Phone.get("soundEnabled"));
        // As at a first start, key 35 skips the backdrop wait to menu 27, and fire answers it.
        Phone.awaitMode(6);
        Phone.press(35);
        Phone.awaitMenu(27);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(33);
    }
}
