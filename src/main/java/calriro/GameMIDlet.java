package calriro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It owns the one GameCanvas and its game thread.
 */
public final class GameMIDlet extends MIDlet {

    static GameMIDlet instance;
    static GameCanvas canvas;
    /** Set when the canvas is hidden or the host pauses the MIDlet; a key press clears it. */
    static boolean paused;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The host calls startApp again to resume after pauseApp, and the canvas' thread is still
        // running then, so the canvas is made and started only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    /** Ends the game: stops the canvas' thread and tells the host the MIDlet is done. */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
