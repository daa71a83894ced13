import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games (shown because the JAD sets GET_MORE_GAMES_URL): asks, opens the URL, ends the MIDlet. */
public class MoreGamesTest {

    @Test
    public void moreGamesAsksThenHandsTheUrlToThePlatformAndEnds() throws Exception {
        StringBuffer requests = new StringBuffer();
        Message.addListener((level, title, text, error) -> requests.append(text).append('\n'));
        Phone.startToMenu(false);
        Thread game = (Thread) Phone.get("gameThread");
        Phone.choose(4);
        assertEquals("Get more games online?", Play.awaitShown());
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Phone.FIRE);
        game.join(10000);
        assertFalse("the game thread ends", game.isAlive());
        Phone.await("the URL request", () -> requests.toString().contains("following URL: http://localhost/"));
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
