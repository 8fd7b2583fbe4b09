/*
 * The first startApp keeps the MIDlet, builds the one canvas on its display and starts the loop;
 * destroyApp leaves the shutdown to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first start creates the one GameCanvas and starts the frame loop.
 */
public class GloftMIB3 extends MIDlet {
    static GloftMIB3 instance;
    static GameCanvas canvas;

    protected void startApp() {
        // Later starts, such as one after a pause, find the canvas and keep the loop that is
        // already running.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.startLoop();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.exitGame();
    }
}
