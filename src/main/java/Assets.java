import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sounds and tile layers (static), and an animation player over a sprite (instance).
 */
public class Assets {
    /** Volume 0 to 100 (settings byte 5). */
    static int setting = 100;

    // Sounds: the WAV bytes of each id, read from a pack. A player is made for each play, because
    // MicroEmulator's players close themselves at their end, and on the sound thread, because
    // closing a clip can hold Java Sound's mixer for seconds. Music (the streamed sounds) plays
    // again at each end until something else is asked of its channel.
    private static byte[][] sounds;
    private static boolean[] music;
    private static int mode;
    private static Thread thread;
    private static final Object lock = new Object();
    private static final Channels channels = new Channels();
    // Per channel: its player, the sound asked for (-1 = none), its state as Assets keeps it
    // (MicroEmulator's Player.getState always answers 0), plays left (-1 = endless), volume, and
    // the requests asked (by the game) and done (by the sound thread).
    private static final Player[] players = new Player[2];
    private static final int[] ids = {-1, -1}, states = new int[2], plays = new int[2], volumes = new int[2],
            asked = new int[2], done = new int[2];

    static void initSounds(int count) {
        sounds = new byte[count][];
        music = new boolean[count];
    }

    static boolean isSoundLoaded(int id) {
        return sounds[id] != null;
    }

    /**
     * Reads record id of the pack (the WAV file). It makes no player, so a missing audio line cannot
     * fail it. The pack stays open for the next sound; the next resource opened closes it.
     */
    static void loadSound(String pack, int id, boolean streamed) {
        GameCanvas.openResource(pack);
        music[id] = streamed;
        sounds[id] = GameCanvas.readBytes(id);
    }

    static void loadStreamedSound(String pack, int id) {
        loadSound(pack, id, true);
    }

    static void unloadSound(int id) {
        sounds[id] = null;
    }

    static void setVolume(int volume) {
        setting = volume;
        setMode(mode);
    }

    /** Sound id replaces the channel's sound; GameCanvas has gated it by priority. */
    static void playSound(int channel, int id, int loops, int volume, int priority) {
        if (sounds == null || sounds[id] == null) return;
        synchronized (lock) {
            ids[channel] = id;
            plays[channel] = music[id] ? -1 : loops;
            volumes[channel] = volume;
            states[channel] = Player.STARTED;
            asked[channel]++;
        }
        updateAll();
    }

    static Player getPlayer(int channel) {
        return players[channel];
    }

    static int getState(int channel) {
        return states[channel];
    }

    static boolean isPlaying(int channel) {
        return states[channel] == Player.STARTED;
    }

    static void stop(int channel) {
        synchronized (lock) {
            ids[channel] = -1;
            states[channel] = Player.CLOSED;
            asked[channel]++;
        }
        updateAll();
    }

    static void releaseAll() {
        stop(0);
        stop(1);
    }

    /** Starts the sound thread while a request waits: a play, a stop, or music's next round. */
    static void updateAll() {
        synchronized (lock) {
            if (thread == null && (asked[0] != done[0] || asked[1] != done[1])) {
                thread = new Thread(channels);
                thread.start();
            }
        }
    }

    /** Mode 1 plays at half volume (as under a scene's speech), mode 0 at full volume. */
    static void setMode(int m) {
        mode = m;
        level(players[0], volumes[0]);
        level(players[1], volumes[1]);
    }

    private static void level(Player p, int volume) {
        try {
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(volume * setting / 100 >> mode);
        } catch (Exception e) {
            // no player, or no volume control
        }
    }

    /** The sound thread (it ends when no request waits) and the players' listener. */
    private static class Channels implements Runnable, PlayerListener {
        private static final String ENDS = " " + END_OF_MEDIA + " " + STOPPED + " " + ERROR + " " + CLOSED + " "
                + DEVICE_UNAVAILABLE + " ";

        public void run() {
            while (true) {
                int c, request;
                byte[] data;
                Player p;
                synchronized (lock) {
                    c = asked[0] != done[0] ? 0 : asked[1] != done[1] ? 1 : -1;
                    if (c < 0) {
                        thread = null;
                        return;
                    }
                    request = asked[c];
                    data = ids[c] < 0 ? null : sounds[ids[c]];
                    p = players[c];
                }
                if (p != null) p.close();
                p = null;
                try {
                    if (data != null) {
                        p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                        p.addPlayerListener(this);
                        p.prefetch();
                        level(p, volumes[c]);
                        finish(c, p, request);
                        p.start();
                        continue;
                    }
                } catch (Exception e) {
                    if (p != null) p.close();
                }
                finish(c, null, request);
            }
        }

        /** Comes before the start, so that the player's events find it. Without a player the sound ends. */
        private static void finish(int c, Player p, int request) {
            synchronized (lock) {
                players[c] = p;
                done[c] = request;
                if (p == null && asked[c] == request) states[c] = Player.CLOSED;
            }
        }

        /** An end of a channel's player, while no request waits, plays the sound again or ends it. */
        public void playerUpdate(Player p, String event, Object data) {
            synchronized (lock) {
                for (int c = 0; c < 2; c++) {
                    if (p != players[c] || asked[c] != done[c] || ENDS.indexOf(" " + event + " ") < 0) continue;
                    if (plays[c] != 1 && END_OF_MEDIA.equals(event)) {
                        if (plays[c] > 1) plays[c]--;
                        asked[c]++;
                    } else {
                        states[c] = Player.PREFETCHED;
                    }
                }
            }
        }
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
