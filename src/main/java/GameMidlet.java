/*
 * Publishes the MIDlet in midlet, makes GameCanvas.instance current on every start or resume, and
 * on the first start only runs GameCanvas thread commands -2 then -1. destroyApp raises quitting
 * for the game's threads, then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows GameCanvas.instance and starts its loader and repaint threads.
 */
public final class GameMidlet extends MIDlet {

    // resources are loaded through this instance's class
    public static GameMidlet midlet;
    // ends the game's threads
    public static volatile boolean quitting = false;

    private boolean started = false;

    protected void startApp() {
        midlet = this;
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        // startApp runs again after each pause, so this flag keeps the threads from being started
        // twice.
        if (!started) {
            started = true;
            GameCanvas.runThreadCommand(-2);
            GameCanvas.runThreadCommand(-1);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        quitting = true;
        notifyDestroyed();
    }
}
