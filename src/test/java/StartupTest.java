/*
 * Starts the MIDlet and times the splash, found by its 144-wide image, at close to three seconds
 * before the backdrop, found by its 220-high image. Key 35 skips the backdrop wait to the sound
 * prompt, where No is preselected. Down then fire turns sound on, and the newest record in
 * "MPCData" keeps version 12 and the sound flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Start: splash, then the menu backdrop, then the sound prompt; the answer is kept. */
public class StartupTest {

    @Test
    public void splashThenSoundPromptWhoseAnswerIsKept() throws Exception {
        Phone.start();
        Phone.await("the /a splash", () -> Phone.getInt("gameMode") == 5 && Phone.getInt("backgroundWidth") == 144);
        long splash = System.currentTimeMillis();
        Phone.awaitMode(6);
        // 2700 ms rather than 3000 allows for timer and polling slack.
        assertTrue("the splash stays 3 s", System.currentTimeMillis() - splash > 2700);
        assertEquals("the /s backdrop", 220, Phone.getInt("backgroundHeight"));
        long backdrop = System.currentTimeMillis();
        Phone.press(35);
        Phone.awaitMenu(27);
        assertTrue("a key skips the wait", System.currentTimeMillis() - backdrop < 3000);
        assertEquals("Play with sound?", Phone.get("menuTitle"));
        assertEquals("No is preselected", 26, ((short[]) Phone.get("itemIds"))[Phone.getInt("menuCursor")]);
        // Down moves off the preselected No to the answer that turns sound on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(11);
        assertEquals(true, Phone.get("soundEnabled"));
        RecordStore store = RecordStore.openRecordStore("MPCData", false);
        // The newest record has the id just below the next one to be given.
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("record version", 12, saved[0]);
        // Byte 26 of the record holds the sound flag, 1 for on.
        assertEquals("sound flag saved", 1, saved[26]);
    }
}
