import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Sounds and tile layers (static), and an animation player over a sprite (instance).
 */
public class Assets {
    static int setting = 100;

    static void initSounds(int count) {
    }

    static boolean isSoundLoaded(int id) {
        return false;
    }

    static void loadSound(String pack, int id, boolean streamed) {
    }

    static void loadStreamedSound(String pack, int id) {
    }

    static void unloadSound(int id) {
    }

    static void setVolume(int volume) {
        setting = volume;
    }

    static void playSound(int channel, int id, int loops, int volume, int priority) {
    }

    static Player getPlayer(int channel) {
        return null;
    }

    static int getState(int channel) {
        return 0;
    }

    static boolean isPlaying(int channel) {
        return false;
    }

    static void stop(int channel) {
    }

    static void releaseAll() {
    }

    static void updateAll() {
    }

    static void setMode(int mode) {
    }

    static void setViewport(int width, int height, int tileWidth, int tileHeight) {
    }

    static void initLayer(int layer, byte[] map, byte[] classes, Object unused, Sprite tileset, boolean buffered, int flags, int x, int y) {
    }

    static void releaseLayer(int layer) {
    }

    static void clearLayer(int layer, boolean all) {
    }

    static void setLayerOrigin(int layer, int x, int y) {
    }

    static int getLayerWidth(int layer) {
        return 0;
    }

    static int getLayerHeight(int layer) {
        return 0;
    }

    static Image getLayerImage(int layer) {
        return null;
    }

    static Graphics getGraphics(int layer) {
        return null;
    }

    static int getTile(int layer, int tileX, int tileY) {
        return 0xFF;
    }

    Assets(Sprite sprite, int animation, int frame) {
    }

    void loadAsset(int animation) {
    }

    boolean hasPending() {
        return false;
    }

    void update(int ms) {
    }

    int getFrame() {
        return 0;
    }

    void setFrame(int frame) {
    }
}
