package MyGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. Canvas reads and sets the screen in state and ends its loop when
 * isRunning turns false.
 */
public class Midlet extends MIDlet {

    /**
     * Canvas changes this as the player moves between screens; the tests wait on it.
     */
    public int state = 1;                 //Screen shown: 1 is the main menu
    public boolean isRunning = true;      //True while the game runs
    private Canvas canvas;

    public void startApp() {
        // startApp runs again after a pause, so the canvas is made only once.
        if (canvas == null) {
            canvas = new Canvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    public void pauseApp() {
    }

    /**
     * Called by Canvas when its loop ends, and by the host, which calls it once more while handling
     * notifyDestroyed; the canvas is let go on the first call, so the host is told only once.
     */
    public void destroyApp(boolean unconditional) {
        // Set before anything else, so Canvas's loop ends even when this is the host's second
        // call.
        isRunning = false;
        if (canvas != null) {
            canvas = null;
            // Reached only while canvas is set; the nested call from the host finds it null and
            // returns.
            notifyDestroyed();
        }
    }
}
