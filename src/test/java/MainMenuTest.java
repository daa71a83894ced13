import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Main menu items, in one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
    }

    @Test
    public void a_tipsAndSoundTogglesAreShownAndSaved() throws Exception {
        assertEquals("Tips: on", label(67));
        Phone.choose(67);
        assertEquals("Tips are off.", Play.awaitShown());
        Phone.press(Phone.FIRE);
        Phone.await("the new label", () -> label(67).equals("Tips: off"));
        assertEquals(false, Phone.get("tipsEnabled"));
        assertEquals(0, record()[13]);

        assertEquals("Sound: off", label(65));
        Phone.choose(65);
        Phone.await("the new label", () -> label(65).equals("Sound: on"));
        assertEquals(true, Phone.get("soundEnabled"));
        assertEquals(1, record()[26]);
    }

    @Test
    public void b_helpPagesAndAboutShowsTheVersion() {
        Phone.choose(5);
        assertTrue(Play.awaitShown().startsWith("Shift the falling items"));
        assertEquals(0, ((int[]) Phone.get("layoutTable"))[3]);
        assertEquals("Back", new String((char[]) Phone.get("footerRightText")));
        Phone.press(Phone.FIRE);
        Phone.await("the next page", () -> ((int[]) Phone.get("layoutTable"))[3] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the menu", () -> Phone.menuHas(11) && Phone.get("messageText") == null);

        Phone.choose(0);
        String about = Play.awaitShown();
        assertTrue(about, about.contains("Version 1.0.0") && !about.contains(":0:"));
        Play.dismiss();
        Phone.awaitMenu(11);
    }

    @Test
    public void c_exitAsksAndNoReturnsToTheMenu() {
        Phone.awaitMenu(11);
        assertFalse("Exit is on the right soft key, not listed", Phone.menuHas(2));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Really quit?", Play.awaitShown());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the menu on Play", () -> Phone.menuHas(11)
            && ((short[]) Phone.get("itemIds"))[Phone.getInt("menuCursor")] == 11);
        assertEquals(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(false, Phone.get("exitPending"));
    }

    @Test
    public void d_chooseLevelOnceALevelIsClearedThenPlayStartsThere() {
        assertFalse(Phone.menuHas(33));
        Phone.set("maxUnlockedLevel", 2);
        Phone.choose(65);
        Phone.choose(33);
        Phone.awaitMenu(6);
        assertEquals("starts at the current level", 1, picked());
        tap(Phone.LEFT);
        assertEquals(1, picked());
        for (int i = 0; i < 3; i++) {
            tap(Phone.RIGHT);
        }
        assertEquals("one past the best level", 3, picked());
        tap(Phone.LEFT);
        assertEquals(2, picked());
        Phone.press(Phone.FIRE);
        Phone.choose(11);
        assertEquals(1, Phone.getInt("level"));
        Phone.await("level 2 in play", () -> Phone.getInt("gameMode") == 8 && Phone.getInt("levelNumber") == 1);
    }

    private static String label(int id) {
        try {
            short[] ids = (short[]) Phone.get("itemIds");
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return new String(((char[][]) Phone.get("itemTexts"))[i]);
                }
            }
        } catch (RuntimeException e) {
            // the menu is being rebuilt
        }
        return "";
    }

    private static int picked() {
        return ((short[]) Phone.get("itemValues"))[Phone.getInt("menuCursor")];
    }

    /** Presses and releases at once: the picker steps once per tap. */
    private static void tap(int key) {
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(key);
        Phone.sleep(250);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MPCData", false);
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return saved;
    }
}
