/*
 * Plays WAV sounds on two channels through a background thread, keeps a pre-painted picture of
 * each of two tile-map layers, and, per instance, steps the frames of one sprite's animation. Game
 * calls such as playSound and stop only record a request under lock and bump asked; updateAll
 * starts the sound thread, which serves each waiting request, and the players' listener then
 * replays or ends the sound. For layers, setViewport must come before initLayer so a buffered
 * layer gets its picture; setLayerOrigin and getGraphics mark it stale and clearLayer repaints it.
 * An instance is driven by loadAsset, update and getFrame.
 */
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
    static int masterVolume = 100;

    // Sounds: the WAV bytes of each id, read from a pack. A player is made for each play, because
    // MicroEmulator's players close themselves at their end, and on the sound thread, because
    // closing a clip can hold Java Sound's mixer for seconds. Music (the streamed sounds) plays
    // again at each end until something else is asked of its channel.
    private static byte[][] sounds;
    /**
     * Per sound id: true for streamed sounds, which playSound turns into endless plays whatever
     * loops it is given.
     */
    private static boolean[] music;
    /**
     * Shift applied to every channel volume: 0 leaves it whole, 1 halves it.
     */
    private static int mode;
    /**
     * Non-null while a sound thread runs; it is set and cleared only under lock, so at most one
     * thread serves the channels.
     */
    private static Thread thread;
    private static final Object lock = new Object();
    private static final Channels channels = new Channels();
    // Per channel: its player, the sound asked for (-1 = none), its state as Assets keeps it
    // (MicroEmulator's Player.getState always answers 0), plays left (-1 = endless), volume, and
    // the requests asked (by the game) and done (by the sound thread).
    private static final Player[] players = new Player[2];
    /**
     * A channel has a waiting request while asked differs from done. done takes the asked value
     * the thread read when it began the request, so a play or stop made during that work still
     * counts as waiting and is served on the thread's next pass.
     */
    private static final int[] ids = {-1, -1}, states = new int[2], plays = new int[2], volumes = new int[2],
            asked = new int[2], done = new int[2];

    static void initSounds(int count) {
        // Must run before any load or play; it replaces both arrays, so every sound loaded before
        // is dropped.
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
        masterVolume = volume;
        // Re-applies the volume to the players that exist now; a later player gets it when the
        // thread makes it.
        setMode(mode);
    }

    /** Sound id replaces the channel's sound; GameCanvas has gated it by priority. */
    static void playSound(int channel, int id, int loops, int volume, int priority) {
        // An id that is not loaded changes nothing, so the channel keeps whatever it was playing.
        if (sounds == null || sounds[id] == null) return;
        synchronized (lock) {
            ids[channel] = id;
            plays[channel] = music[id] ? -1 : loops;
            volumes[channel] = volume;
            // The state reads STARTED at once, before the thread has made a player, so isPlaying
            // is true from this call on.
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
            // CLOSED at once; the thread still serves this request, closing the old player and
            // making none because ids is -1.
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
            // A thread already running picks up new requests in its loop, so only a missing thread
            // needs starting.
            if (thread == null && (asked[0] != done[0] || asked[1] != done[1])) {
                thread = new Thread(channels);
                thread.start();
            }
        }
    }

    /** Mode 1 plays at half volume (as under a scene's speech), mode 0 at full volume. */
    static void setMode(int m) {
        mode = m;
        applyVolume(players[0], volumes[0]);
        applyVolume(players[1], volumes[1]);
    }

    private static void applyVolume(Player p, int volume) {
        try {
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(volume * masterVolume / 100 >> mode);
        } catch (Exception e) {
            // no player, or no volume control
        }
    }

    /** The sound thread (it ends when no request waits) and the players' listener. */
    private static class Channels implements Runnable, PlayerListener {
        /**
         * Each name is padded with spaces, and playerUpdate searches for the event padded the same
         * way, so only a whole event name matches.
         */
        private static final String ENDS = " " + END_OF_MEDIA + " " + STOPPED + " " + ERROR + " " + CLOSED + " "
                + DEVICE_UNAVAILABLE + " ";

        public void run() {
            while (true) {
                int c, request;
                byte[] data;
                Player p;
                synchronized (lock) {
                    // Channel 0 is served first when both wait.
                    c = asked[0] != done[0] ? 0 : asked[1] != done[1] ? 1 : -1;
                    if (c < 0) {
                        thread = null;
                        return;
                    }
                    request = asked[c];
                    // Read under lock because the game may change ids or unload the sound
                    // meanwhile; a stop leaves data null.
                    data = ids[c] < 0 ? null : sounds[ids[c]];
                    p = players[c];
                }
                // Closed outside the lock, since closing can block; game calls and the listener
                // can take the lock meanwhile.
                if (p != null) p.close();
                p = null;
                try {
                    if (data != null) {
                        p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                        p.addPlayerListener(this);
                        // A failure in creating, prefetching or starting lands in the catch: the
                        // player is closed and the channel ends as if it had no sound.
                        p.prefetch();
                        applyVolume(p, volumes[c]);
                        // players[c] and done are set before start, so the events this player
                        // sends find it as the channel's player with no request waiting.
                        finish(c, p, request);
                        p.start();
                        // Back to the top to serve any other waiting request, or to end the
                        // thread.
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
                // The state becomes CLOSED only if no newer request came in meanwhile; otherwise a
                // newer play keeps its STARTED.
                if (p == null && asked[c] == request) states[c] = Player.CLOSED;
            }
        }

        /** An end of a channel's player, while no request waits, plays the sound again or ends it. */
        public void playerUpdate(Player p, String event, Object data) {
            synchronized (lock) {
                for (int c = 0; c < 2; c++) {
                    // Events from a replaced player, events while a request waits, and events not
                    // in ENDS are ignored.
                    if (p != players[c] || asked[c] != done[c] || ENDS.indexOf(" " + event + " ") < 0) continue;
                    // With plays 3: the first end makes it 2 and asks a replay, the second makes
                    // it 1 and replays, the third sets PREFETCHED, so the sound sounds three
                    // times. Endless plays (-1) are never changed.
                    if (plays[c] != 1 && END_OF_MEDIA.equals(event)) {
                        if (plays[c] > 1) plays[c]--;
                        asked[c]++;
                    } else {
                        // Not STARTED, so isPlaying turns false, yet not CLOSED like a stopped
                        // channel.
                        states[c] = Player.PREFETCHED;
                    }
                }
            }
        }
    }

    // Tile layers: per layer its map (u16 columns, u16 rows, then a tile byte per cell, row by row,
    // 0xFF for none), the tiles drawn behind it (a byte per cell, or null), its tileset (frame n
    // draws tile n), its origin (the map pixel at the view's top left) and its picture: the view,
    // turned as the screen is, which clearLayer paints when the origin has moved or someone drew on
    // it.
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static final byte[][] maps = new byte[2][];
    private static final byte[][] backs = new byte[2][];
    private static final Sprite[] tilesets = new Sprite[2];
    private static final int[] originX = new int[2], originY = new int[2];
    private static final Image[] pictures = new Image[2];
    private static final boolean[] painted = new boolean[2];
    /** What the picture shows where there is no tile. */
    private static final int BACKGROUND = 0x182030;

    /** The view: width x height pixels of the picture's bottom, in tiles of tileWidth x tileHeight. */
    static void setViewport(int width, int height, int tileWidth, int tileHeight) {
        viewWidth = width;
        viewHeight = height;
        Assets.tileWidth = tileWidth;
        Assets.tileHeight = tileHeight;
        // Both pictures are dropped because the view size changed; initLayer or getLayerImage
        // makes them again at the new size.
        pictures[0] = pictures[1] = null;
    }

    /**
     * Gives a layer its map, the tiles behind it (null: none) and its tileset, at origin (x, y).
     * A buffered layer keeps a picture of the view. flags and the fourth argument are not used.
     */
    static void initLayer(int layer, byte[] map, byte[] back, Object unused, Sprite tileset, boolean buffered, int flags, int x, int y) {
        maps[layer] = map;
        backs[layer] = back;
        tilesets[layer] = tileset;
        originX[layer] = x;
        originY[layer] = y;
        // Forces the next clearLayer to paint the new map.
        painted[layer] = false;
        if (!buffered) {
            pictures[layer] = null;
        } else if (pictures[layer] == null && viewWidth > 0 && viewHeight > 0) {
            // Width and height are swapped: the picture is viewHeight wide and viewWidth tall,
            // turned like the screen.
            pictures[layer] = Image.createImage(viewHeight, viewWidth);
        }
    }

    /** Forgets the layer's map and tileset; its picture stays for the next map. */
    static void releaseLayer(int layer) {
        maps[layer] = null;
        backs[layer] = null;
        tilesets[layer] = null;
        painted[layer] = false;
    }

    /**
     * Paints the layer's picture anew if its origin moved or it was drawn on since: the background,
     * then the tiles behind and in front. all drops the picture instead.
     */
    static void clearLayer(int layer, boolean all) {
        if (all) {
            // With the picture gone, the check below returns at once; the next getLayerImage makes
            // a fresh, unpainted one.
            pictures[layer] = null;
        }
        Image picture = pictures[layer];
        // Painted and not moved since: the picture is still right and nothing is drawn.
        if (picture == null || painted[layer]) {
            return;
        }
        painted[layer] = true;
        Graphics g = picture.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        Sprite tileset = tilesets[layer];
        // Without a map or tileset only the background is filled.
        if (tileset == null || maps[layer] == null) {
            return;
        }
        int x0 = originX[layer];
        int y0 = originY[layer];
        // The picture is the bottom of the screen: view y 0 is logical y top.
        int top = Sprite.pixelWidth - viewHeight;
        // The loops cover every cell touching the view, including ones cut off at its edges: with
        // y0 30, 20-pixel tiles and a view 205 high, rows 1 to 11 are drawn, row 1 starting 10
        // pixels above the view's top.
        for (int row = cell(y0, tileHeight); row * tileHeight < y0 + viewHeight; row++) {
            for (int column = cell(x0, tileWidth); column * tileWidth < x0 + viewWidth; column++) {
                int x = column * tileWidth - x0;
                int y = row * tileHeight - y0 + top;
                // The tile behind is drawn first so the map's own tile covers it in the same cell.
                int behind = tile(backs[layer], layer, column, row);
                if (behind != 0xFF) {
                    tileset.drawFrame(g, behind, x, y, 0);
                }
                int front = getTile(layer, column, row);
                if (front != 0xFF) {
                    tileset.drawFrame(g, front, x, y, 0);
                }
            }
        }
    }

    /** Sets the map pixel shown at the view's top left. */
    static void setLayerOrigin(int layer, int x, int y) {
        if (x != originX[layer] || y != originY[layer]) {
            originX[layer] = x;
            originY[layer] = y;
            painted[layer] = false;
        }
    }

    /** The map's width in pixels. */
    static int getLayerWidth(int layer) {
        // The & 0xFFFF reads the column count as unsigned; 50 columns of 20-pixel tiles give 1000.
        return maps[layer] == null ? 0 : (GameCanvas.readShort(maps[layer], 0) & 0xFFFF) * tileWidth;
    }

    static int getLayerHeight(int layer) {
        return maps[layer] == null ? 0 : (GameCanvas.readShort(maps[layer], 2) & 0xFFFF) * tileHeight;
    }

    /** The layer's picture, turned as the screen is (null without a viewport). */
    static Image getLayerImage(int layer) {
        // Made lazily and marked unpainted so the next clearLayer fills it.
        if (pictures[layer] == null && viewWidth > 0 && viewHeight > 0) {
            pictures[layer] = Image.createImage(viewHeight, viewWidth);
            painted[layer] = false;
        }
        return pictures[layer];
    }

    /** Something to draw on the layer's picture with; the next clearLayer paints the map again. */
    static Graphics getGraphics(int layer) {
        Image picture = getLayerImage(layer);
        // Marked unpainted even when there is no picture yet.
        painted[layer] = false;
        return picture == null ? null : picture.getGraphics();
    }

    /** The tile at a cell of the layer's map, 0xFF for none or outside the map. */
    static int getTile(int layer, int tileX, int tileY) {
        return tile(maps[layer], layer, tileX, tileY);
    }

    /** A cell of a byte per cell table (after the map's 4-byte header for the map itself). */
    private static int tile(byte[] cells, int layer, int column, int row) {
        byte[] map = maps[layer];
        // A missing map, or one shorter than its 4-byte header, has no cells.
        if (cells == null || map == null || map.length < 4) {
            return 0xFF;
        }
        int columns = GameCanvas.readShort(map, 0) & 0xFFFF;
        // With 50 columns, column 3 of row 2 is at 2*50+3 = 103 in the tiles behind and at 107 in
        // the map, past its header.
        int at = row * columns + column + (cells == map ? 4 : 0);
        // Columns are checked against the map's width; rows past the last are caught by the length
        // check.
        if (column < 0 || row < 0 || column >= columns || at >= cells.length) {
            return 0xFF;
        }
        return cells[at] & 0xFF;
    }

    /** The cell of a pixel, also left of or above 0. */
    private static int cell(int pixel, int size) {
        // Rounds down also for negatives: with size 20, pixel -1 gives 0/20-1 = -1 and pixel -21
        // gives -20/20-1 = -2, while 25 gives 1.
        return pixel < 0 ? (pixel + 1) / size - 1 : pixel / size;
    }

    // An animation player over a sprite: the animation shown, its frame and the time spent on it.
    /** How long a frame of an animation shows, in ms (a frame every second game frame). */
    private static final int FRAME_TIME = 120;
    private Sprite sprite;
    private int animation;
    private int frame;
    private int time;

    Assets(Sprite sprite, int animation, int frame) {
        this.sprite = sprite;
        this.animation = animation;
        this.frame = frame;
    }

    /** Shows an animation from its first frame; the one showing goes on. */
    void loadAsset(int animation) {
        // Asking again for the animation already shown keeps its frame and time, so calling this
        // every frame does not restart it.
        if (animation != this.animation) {
            this.animation = animation;
            frame = 0;
            time = 0;
        }
    }

    /** True until the animation has come to its last frame. */
    boolean hasPending() {
        // With no frames, frameCount is 0 and this is false.
        return frame < frameCount() - 1;
    }

    /** Advances by ms; after its last frame an animation starts again. */
    void update(int ms) {
        int count = frameCount();
        if (count == 0) {
            return;
        }
        // Spare time carries over: time 100 plus 150 ms gives 250, two frames on, and 10 ms kept.
        for (time += ms; time >= FRAME_TIME; time -= FRAME_TIME) {
            frame = (frame + 1) % count;
        }
    }

    int getFrame() {
        return frame;
    }

    void setFrame(int frame) {
        this.frame = frame;
        // The new frame shows a full FRAME_TIME before the next.
        time = 0;
    }

    private int frameCount() {
        return sprite == null ? 0 : sprite.getFrameCount(animation);
    }
}
