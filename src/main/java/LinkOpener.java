/**
 * Opens the URL-SUPPORT link on its own thread, so platformRequest never blocks the frame loop.
 */
public class LinkOpener implements Runnable {
    public LinkOpener(GameCanvas canvas) {
    }

    public void run() {
        try {
            // Any exception from the request is dropped, so a link the platform refuses leaves the
            // game running.
            GameCanvas.midlet.platformRequest(GameCanvas.urlSupport);
        } catch (Exception ignored) {
        }
    }
}
