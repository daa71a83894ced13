/*
 * Ties the MIDlet lifecycle to one GameScreen held in a static field: the constructor builds it,
 * startApp resumes it, and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static GameScreen canvas;

    public MainMidlet() {
        canvas = new GameScreen(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.resume();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    public void exitRequested() {
        // Runs the shutdown path itself, because notifyDestroyed tells the platform the MIDlet has
        // ended without calling destroyApp.
        destroyApp(false);
        notifyDestroyed();
    }
}
