/*
 * Runs the side-scrolling play: the objects made from a level's script, a frame of their movement
 * against the map's 20-pixel tiles, touch between the player and the rest, drawing, and the
 * checkpoint save. create and createArea append objects to lists[1] and lists[2] in script order;
 * finishLoading copies lists[1] into objects for find. Each frame, tick or update calls step,
 * which drives the player (play, moveX, moveY, touch), the camera (follow) and the enemies
 * (patrol), then tests the areas. Static state shared with GameCanvas (hurtTimer, busy, selected,
 * the save buffer) carries across frames; hurtTimer counts frames, while each object's timer
 * counts milliseconds of frameDelta.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object: the player, the camera, the level's objects and the cutscene actors.
 *
 * Types are the ops of a level's object script (Resettable names each type's sprite slot and what
 * a save keeps of it): 1 the player's start, 2 the exit, 3 a checkpoint, 11 an enemy (a par object:
 * dealing with it counts in hitCount and adds 5 to the score), 70 a gem (adds 1 to the score,
 * stats[10]) and the area 18, which shows the warning once when the player enters it. At each
 * level's start the code makes two more: 501 the player (GameCanvas.gameData) and 500 the camera,
 * which follows the player. The area and the exit, when the player meets them, start the level's
 * cutscene script with their id, if it has one; a script drives an object by its id (find).
 *
 * Positions are map pixels: x is an object's centre, y its top (posZ lifts its picture), and its
 * box reaches getParam's half width either side and its height down. Motion is 8.8 fixed point
 * (256: a pixel a frame), stopped by the tile classes of the map (GameCanvas.getTileType).
 * status: 0 while a level object is in play; 1 once a gem is taken, a checkpoint has saved or an
 * area has warned; DEAD for an enemy dealt with and the player killed. The player keeps its spawn
 * status while it plays and is DONE at the exit. lists[1] holds the objects in the order of the
 * script (the order of a save), lists[2] the areas.
 */
public class GameData {
    static GameData[] objects = new GameData[0];
    static GameData[] templates = new GameData[0];
    /**
     * Three list heads: [1] objects and [2] areas fill through append.
     */
    static GameData[] lists = new GameData[3];
    static GameData selected;
    static GameData controlled;
    /**
     * Maps a script id to its index in objects plus 1, 0 for no object; null until find first
     * builds it.
     */
    static int[] lookupTable;
    static byte[] saveState;
    static int savedSeconds;
    static int selectedIndex = 1;
    static int selectedId = -1;
    /**
     * Frames left in which the player cannot be hurt again; step lowers it by one each frame.
     */
    static int hurtTimer;
    static int retryCount;
    static boolean hudChanged;
    static boolean busy;
    static boolean started;
    static boolean inPlay;
    static boolean tracking;
    static boolean loading;
    static boolean controlsEnabled = true;

    int type;
    int id;
    int status;
    int subStatus;
    int animState;
    int x;
    int y;
    int posZ;
    int groundY;
    int speedX;
    int speedY;
    int accelX;
    int accelY;
    /**
     * Holds the sentinel while no action is pending; startAction replaces it with the state and
     * animation to return to, and look puts the sentinel back once the action ends.
     */
    int actionCode = 0xFADEBEAD;
    int targetX;
    int targetY;
    int moveSpeedX;
    int moveSpeedY;
    int moveTimer;
    int moveStep;
    int scriptKey;
    int[] params;
    int[] vars;
    /**
     * Only indices 1 to 4 and 8 are set, by updateBounds and createArea.
     */
    int[] bounds = new int[9];
    int[] stats = new int[40];
    Assets anim;
    GameData next;
    GameData linked;

    // Types.
    private static final int PLAYER = 501, CAMERA = 500, START = 1, EXIT = 2, CHECKPOINT = 3, ENEMY = 11, GEM = 70;
    /**
     * DEAD and DONE are status values; DONE shares its number with WALK, but animState and status
     * are separate fields.
     */
    private static final int DEAD = 0x70000;
    private static final int DONE = 0x20000;
    // animState: what the object is doing.
    private static final int STAND = 0x10000, WALK = 0x20000, JUMP = 0x30000, CLIMB = 0x40000;
    // Flags: the picture faces left, on a ladder, driven by a script, a scripted move ended (a scene
    // then ends), out of play, no stored action.
    private static final int LEFT = 0x1, CLIMBING = 0x2, SCRIPTED = 0x100, ARRIVED = 32, INACTIVE = 4096,
            NO_ACTION = 4194304;
    // Tile types (getTileType).
    private static final int SOLID = 0, LADDER = 21, PLATFORM = 23, SPIKES = 28;
    /**
     * Pixel size of a map cell, used by every tile test and move.
     */
    private static final int TILE = 20;
    // Motion, 8.8 per frame.
    private static final int WALK_SPEED = 4 << 8, CLIMB_SPEED = 3 << 8, JUMP_SPEED = 12 << 8, GRAVITY = 384,
            MAX_FALL = 12 << 8, MOVE_SPEED = 2 << 8;
    // Per difficulty (GameData.selectedIndex: easy, normal, hard).
    private static final int[] MAX_HEALTH = {300, 200, 150};
    private static final int[] ENEMY_SPEED = {1 << 8, 2 << 8, 3 << 8};
    private static final int DAMAGE = 50;
    private static final int HURT_FRAMES = 16;
    // Per type, the half width and the height of its box (as its sprite and level/legend.txt have it).
    private static final int[] BOXES = {PLAYER, 7, 30, ENEMY, 9, 16, GEM, 5, 12, CHECKPOINT, 6, 30, EXIT, 10, 40};
    // The player's counters in stats: health, its most, the score (the HUD's and the summary's).
    private static final int HEALTH = 0, MOST = 1, SCORE = 10;

    private int flags;
    private int animation = -1;
    private Sprite sprite;
    /**
     * Milliseconds to wait, counted down by frameDelta: the player's delay after death or the
     * exit, an enemy's time lying dead, a script's wait.
     */
    private int timer;
    private int target = -1;
    /**
     * 16.16 fixed point: 65536 keeps the type's box, 32768 halves it.
     */
    private int scale = 65536;

    public GameData() {
    }

    /**
     * Makes an object of a type from its script entry: params [0] id, [1] x, [2] y, [3] its
     * animation, [4] its status, [5] its subStatus. The start (op 1) makes nothing: it places the
     * player.
     */
    static GameData create(int type, int[] params) {
        GameData player = GameCanvas.gameData;
        // Only with a player present is the start turned into a placement; before then it gets an
        // object of its own like any other type.
        if (type == START && player != null) {
            player.setPosition(params[1], params[2]);
            player.setFlipped(false);
            return player;
        }
        GameData data = new GameData();
        data.type = type;
        data.id = params[0];
        data.params = params;
        data.status = params[4];
        data.subStatus = params[5];
        data.setPosition(params[1], params[2]);
        // The player uses the start's sprite slot; a type past the table's end or with a negative
        // entry gets no sprite and no animation player, so draw skips it.
        int slot = type == PLAYER ? START : type;
        if (slot < Resettable.RESOURCE_INDEX.length && Resettable.RESOURCE_INDEX[slot] >= 0) {
            data.sprite = GameCanvas.sprites[Resettable.RESOURCE_INDEX[slot]];
            data.anim = new Assets(data.sprite, -1, 0);
        }
        if (type == PLAYER) {
            GameCanvas.gameData = controlled = data;
            // Health starts full at the difficulty's maximum: 200 at the default normal
            // difficulty.
            data.stats[MOST] = data.stats[HEALTH] = MAX_HEALTH[difficulty()];
            data.setAnimation(STAND, 0);
        } else {
            data.setAnimation(params[3]);
        }
        if (type == ENEMY) {
            // 8.8 speed, so 1 << 8 moves an enemy one pixel a frame on easy; patrol flips its sign
            // at walls and ledges.
            data.speedX = ENEMY_SPEED[difficulty()];
        }
        // Appended at the tail, so lists[1] keeps the script's order, the order a save writes.
        append(1, data);
        return data;
    }

    /** An area from its script entry: params [0] id, then x, y, width and height. */
    static void createArea(int op, int[] params) {
        GameData area = new GameData();
        area.type = op;
        area.id = params[0];
        area.params = params;
        area.x = params[1];
        area.y = params[2];
        area.bounds[1] = params[1];
        area.bounds[2] = params[2];
        area.bounds[3] = params[1] + params[3];
        area.bounds[4] = params[2] + params[4];
        // Areas keep no scale; their box comes straight from the script, and step tests it with
        // overlaps.
        area.bounds[8] = params[3];
        append(2, area);
    }

    /** Index 0 a type's half width, 1 its height; 16 its count of script variables (none has any). */
    static int getParam(int type, int index) {
        // Indexes other than 0 and 1 fall out of the loop and return 0. getParam(ENEMY, 1) finds
        // 11 at i = 3 and returns BOXES[5] = 16.
        for (int i = 0; i < BOXES.length && index < 2; i += 3) {
            if (BOXES[i] == type) {
                return BOXES[i + 1 + index];
            }
        }
        return 0;
    }

    /**
     * After the script has made the level's objects: the camera object goes to the player, and
     * (mode 1) the camera follows it from the next frame on, placed at once on the first.
     */
    static void initialize(int mode) {
        // tracking is off during this follow, so it only sets the camera object's position without
        // moving the view.
        tracking = false;
        started = false;
        GameData player = GameCanvas.gameData;
        if (player != null && GameCanvas.cameraObject != null) {
            GameCanvas.cameraObject.follow(player);
        }
        tracking = mode != 0;
    }

    /** The objects made so far, as an array (find's lookupTable indexes it). */
    static void finishLoading() {
        // Two passes: one to size the array, one to fill it in list order.
        int count = 0;
        for (GameData o = lists[1]; o != null; o = o.next) {
            count++;
        }
        objects = new GameData[count];
        count = 0;
        for (GameData o = lists[1]; o != null; o = o.next) {
            objects[count++] = o;
        }
        // Dropped so the next find rebuilds it over the new array.
        lookupTable = null;
    }

    /**
     * Between loads: no one hurt, selected or held, the HUD drawn anew, and every object back in
     * play (a load then takes out the ones its save says are).
     */
    static void resetAll() {
        hurtTimer = 0;
        busy = false;
        selected = null;
        selectedId = -1;
        controlsEnabled = true;
        hudChanged = true;
        // Lists 1 and 2: every object and area comes back into play with no wait running.
        for (int l = 1; l < 3; l++) {
            for (GameData o = lists[l]; o != null; o = o.next) {
                o.clearFlag(INACTIVE);
                o.timer = 0;
            }
        }
    }

    /** Drops every object, before the level is made again. */
    static void removeAll() {
        // step returns at once while loading is set, so no frame runs on a half-made level.
        loading = true;
        releaseObjects();
        releaseLinks();
        objects = new GameData[0];
    }

    static void clearLists() {
        for (int l = 0; l < lists.length; l++) {
            lists[l] = null;
        }
    }

    /** A level starts: the camera is placed at once, nothing is selected. */
    static void resetState() {
        started = false;
        selected = null;
        selectedId = -1;
        hurtTimer = 0;
        busy = false;
        controlsEnabled = true;
    }

    /** The warning an area showed stops. */
    static void resetTriggers() {
        GameCanvas.shakeTimer = 0;
    }

    /** The level is left: its objects let go of their sprites. */
    static void releaseObjects() {
        for (int l = 1; l < 3; l++) {
            for (GameData o = lists[l]; o != null; o = o.next) {
                o.sprite = null;
                o.anim = null;
            }
        }
    }

    static void releaseLinks() {
        for (int l = 0; l < lists.length; l++) {
            GameData o = lists[l];
            lists[l] = null;
            // Every node is unlinked as well, so the old nodes hold no references to one another.
            while (o != null) {
                GameData following = o.next;
                o.next = null;
                o.linked = null;
                o = following;
            }
        }
    }

    static void releaseState() {
        controlled = null;
        selected = null;
        lookupTable = null;
        selectedId = -1;
        hurtTimer = 0;
        busy = false;
        tracking = false;
    }

    /** Nothing to prepare: each sprite brings its animations. */
    static void initAnimations() {
    }

    /** An empty in-level save until a level starts. */
    static void initTables() {
        // 64 bytes: enough for save's fields, the last written at offsets 45 and 46.
        saveState = new byte[0x40];
    }

    /** Draws the map's view and the objects on it, the player last, below the HUD. */
    static void drawScene() {
        render();
        Graphics g = GameCanvas.graphics;
        // 240 - 205 = 35, the HUD's height above the view.
        int top = GameConstants.SCREEN_HEIGHT - GameConstants.VIEW_HEIGHT;
        Image picture = Assets.getLayerImage(0);
        if (picture != null) {
            GameCanvas.drawImageAt(g, picture, Sprite.pixelWidth - top - GameConstants.VIEW_HEIGHT, 0,
                    Graphics.TOP | Graphics.LEFT, false);
        }
        GameData player = GameCanvas.gameData;
        // The player is skipped here and drawn after, so it covers the other objects.
        for (GameData o = lists[1]; o != null; o = o.next) {
            if (o != player) {
                o.draw(g, top);
            }
        }
        if (player != null) {
            player.draw(g, top);
        }
    }

    /** Brings the map's picture to the camera. */
    static void render() {
        // setLayerOrigin marks the picture stale only when the camera moved, so a still camera
        // costs no repaint.
        Assets.setLayerOrigin(0, GameCanvas.cameraX, GameCanvas.cameraY);
        Assets.clearLayer(0, false);
    }

    /** A frame of play without the keys: the objects move, the player only falls. */
    static void update() {
        step(false);
    }

    /** A frame of play: the player moved by the keys, the objects, then the camera. */
    static void tick() {
        step(true);
        GameCanvas.updateCamera();
    }

    /** A frame while a scene holds the level: only the animations go on. */
    static void refresh() {
        for (GameData o = lists[1]; o != null; o = o.next) {
            // Only the player and the enemies get a new animation from their state; other objects
            // keep their own.
            if (o.type == PLAYER || o.type == ENEMY) {
                o.look();
            }
            if (o.anim != null) {
                o.anim.update(GameCanvas.frameDelta);
            }
        }
    }

    /** The game is hidden or left: the player stops. */
    static void idle() {
        inPlay = false;
        if (GameCanvas.gameData != null) {
            GameCanvas.gameData.speedX = 0;
        }
    }

    static void reposition(GameData data) {
        data.updateBounds();
    }

    /** The object with a script id, null if there is none. */
    static GameData find(int id) {
        // Built lazily on the first call after a load.
        if (lookupTable == null) {
            int most = 0;
            for (int i = 0; i < objects.length; i++) {
                most = Math.max(most, objects[i].id);
            }
            lookupTable = new int[most + 1];
            // Filled from last to first, so with duplicate ids the earliest object wins: id 4 at
            // indices 0 and 2 is set to 3, then to 1, giving objects[0]. Negative ids are left
            // out.
            for (int i = objects.length - 1; i >= 0; i--) {
                if (objects[i].id >= 0) {
                    lookupTable[objects[i].id] = i + 1;
                }
            }
        }
        // An id out of the table's range or with no object gives null.
        return id >= 0 && id < lookupTable.length && lookupTable[id] > 0 ? objects[lookupTable[id] - 1] : null;
    }

    static void resetScripted() {
        for (GameData o = lists[1]; o != null; o = o.next) {
            o.clearFlag(SCRIPTED);
        }
    }

    /** Every object but the player stops where it is and stops following anyone. */
    static void clearAll() {
        for (GameData o = lists[1]; o != null; o = o.next) {
            if (o != GameCanvas.gameData) {
                o.stop();
                o.target = -1;
            }
        }
    }

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    void setFlag(int mask) {
        flags |= mask;
    }

    void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    void clearFlag(int mask) {
        flags &= ~mask;
    }

    void resetMotion() {
        speedX = speedY = accelX = accelY = 0;
    }

    void setVelocity(int vx, int vy) {
        speedX = vx;
        speedY = vy;
    }

    /** Ends a scripted move. */
    void stopMoving() {
        moveTimer = 0;
        moveSpeedX = moveSpeedY = 0;
    }

    void stop() {
        stopMoving();
        resetMotion();
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // groundY is the box's bottom, where the object stands.
        groundY = y + getHeight();
        updateBounds();
    }

    /** Starts a scripted move to (x, y), MOVE_SPEED a frame on each axis. */
    void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        // Each axis moves toward its target at 2 pixels a frame; an axis already there gets 0.
        moveSpeedX = x > this.x ? MOVE_SPEED : x < this.x ? -MOVE_SPEED : 0;
        moveSpeedY = y > this.y ? MOVE_SPEED : y < this.y ? -MOVE_SPEED : 0;
        // A non-zero moveTimer is what runSequence checks to know a move is under way.
        moveTimer = 1;
        clearFlag(ARRIVED);
    }

    /** bounds: [1] left, [2] top, [3] right, [4] bottom (past the box), [8] width. */
    void updateBounds() {
        // The half width scaled by scale: 7 at 65536 stays 7, at 32768 becomes 3.
        int w = getParam(type, 0) * scale >> 16;
        bounds[1] = x - w;
        bounds[2] = y;
        bounds[3] = x + w;
        bounds[4] = y + getHeight();
        bounds[8] = 2 * w;
    }

    void setAltitude(int altitude) {
        posZ = altitude;
    }

    int getAltitude() {
        return posZ;
    }

    int getHeight() {
        return getParam(type, 1) * scale >> 16;
    }

    /** The animation shown. */
    int getAnimation() {
        return animation;
    }

    /**
     * Plays an animation as an action: once it has shown its last frame, the object goes back to
     * animState actionHigh and animation actionLow.
     */
    void startAction(int animation, int actionHigh, int actionLow) {
        // & binds before |, so this is actionHigh | (actionLow & 0xFFFF): the state in the high
        // half, the animation in the low.
        actionCode = actionHigh | actionLow & 0xFFFF;
        clearFlag(NO_ACTION);
        setAnimation(animation);
    }

    /**
     * A script's action: animation, then animState state << 16 and animation nextAnimation; self
     * waits wait ms.
     */
    void startAction(int animation, int state, int nextAnimation, int wait, GameData self) {
        // The script's state is shifted into animState's range, so state 1 means 0x10000.
        self.startAction(animation, state << 16, nextAnimation);
        self.setTimer(wait);
    }

    void setAnimation(int animation) {
        this.animation = animation;
        if (anim != null) {
            anim.loadAsset(animation);
        }
    }

    /** An animation and its frame; an animState (0x10000 and up) shows that state's animation. */
    void setAnimation(int animation, int frame) {
        // Values from 0x10000 up are animStates: the sentinel clears any pending action and look
        // picks the animation for the state and facing.
        if (animation >= 0x10000) {
            animState = animation;
            actionCode = 0xFADEBEAD;
            look();
        } else {
            setAnimation(animation);
        }
        if (anim != null) {
            anim.setFrame(frame);
        }
    }

    /** 65536 is the size of the box as the type has it. */
    void setScale(int scale) {
        this.scale = scale;
        updateBounds();
    }

    /** Turned about the upright axis: within a quarter turn of a half turn it faces left. */
    void setRotation(int rotation) {
        // & binds after -, so this keeps rotation modulo fullTurn, which needs fullTurn to be a
        // power of two.
        int angle = rotation & GameCanvas.fullTurn - 1;
        // Strictly between a quarter and three quarters of a turn faces left; the bounds
        // themselves face right.
        setFlipped(angle > GameCanvas.quarterTurn && angle < GameCanvas.threeQuarterTurn);
    }

    /** A scripted object is moved only by its script. */
    void setScripted(boolean scripted) {
        setFlag(SCRIPTED, scripted);
    }

    /** The object waits ms: no keys or moves of its own. */
    void setTimer(int ms) {
        timer = ms;
    }

    /** The object with this id is the one to face, -1 none. */
    void setTarget(int target) {
        this.target = target;
    }

    /** 1 on a ladder, 0 on foot. */
    void setMode(int mode) {
        setFlag(CLIMBING, mode == 1);
    }

    boolean isActive() {
        return !hasFlag(INACTIVE);
    }

    /** Facing left. */
    boolean isFlipped() {
        return hasFlag(LEFT);
    }

    void setFlipped(boolean flipped) {
        setFlag(LEFT, flipped);
    }

    /** The player has one form. */
    boolean isTransformed() {
        return false;
    }

    /**
     * Puts the object in status state (-2: keeps its status) and shows it so: a gem taken, an
     * enemy dealt with, leave play. With a -1 the player takes its counters from the in-level save
     * (saveState) and plays on from there.
     */
    void applyState(int state, int a, int b) {
        if (state != -2) {
            status = state;
        }
        // A -1 in either argument restores the player from saveState, but only when one exists.
        if (type == PLAYER && (a == -1 || b == -1) && saveState != null) {
            status = params[4];
            // Saved health is kept within 1 and the maximum, so a save at 0 comes back as 1 and
            // 250 against a maximum of 200 as 200.
            stats[HEALTH] = Math.max(1, Math.min(stats[MOST], GameCanvas.readShort(saveState, 8)));
            stats[SCORE] = GameCanvas.readShort(saveState, 12);
            GameCanvas.hitCount = GameCanvas.readShort(saveState, 14);
            // The seconds come from savedSeconds; saveState's own time field at offset 45 is not
            // read here.
            GameCanvas.playTime = 1000L * savedSeconds;
            setMode(0);
            resetMotion();
            setAnimation(STAND, 0);
            // Recomputes groundY and the box at the current position.
            setPosition(x, y);
            started = false;
            hudChanged = true;
        } else if (type == GEM && status != 0 || type == ENEMY && status == DEAD) {
            setFlag(INACTIVE);
        } else if (type == CHECKPOINT) {
            // A checkpoint shows animation 1 once used, 0 before.
            setAnimation(status == 0 ? 0 : 1);
        }
    }

    int getHealth() {
        return stats[HEALTH];
    }

    int getMaxHealth() {
        return stats[MOST];
    }

    /** One step of the object's scripted move; it is ARRIVED (a scene then ends) at its target. */
    void runSequence() {
        if (moveTimer == 0) {
            return;
        }
        // moveSpeed >> 8 gives 2 pixels a frame; approach snaps to the target instead of passing
        // it.
        x = approach(x, targetX, moveSpeedX >> 8);
        y = approach(y, targetY, moveSpeedY >> 8);
        if (x == targetX && y == targetY) {
            stopMoving();
            moveStep++;
            setFlag(ARRIVED);
        }
        updateBounds();
    }

    /** Back as the script made it. */
    void restore() {
        setPosition(params[1], params[2]);
        status = params[4];
        subStatus = params[5];
        // Clears every flag, including INACTIVE, LEFT and SCRIPTED.
        flags = 0;
        stop();
        setAnimation(params[3]);
    }

    // ---- a frame of play ----

    private static void step(boolean keys) {
        GameData player = GameCanvas.gameData;
        // No frame runs without a player or during a load.
        if (player == null || loading) {
            return;
        }
        inPlay = true;
        // hurtTimer counts frames, lowered once per step before any object moves.
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        for (GameData o = lists[1]; o != null; o = o.next) {
            if (!o.isActive()) {
                continue;
            }
            // A scripted object only follows its scripted move; its own behaviour is skipped.
            if (o.hasFlag(SCRIPTED)) {
                o.runSequence();
            } else if (o.type == PLAYER) {
                o.play(keys);
            } else if (o.type == CAMERA) {
                o.follow(player);
            } else if (o.type == ENEMY) {
                o.patrol();
            }
            if (o.anim != null) {
                o.anim.update(GameCanvas.frameDelta);
            }
        }
        for (GameData area = lists[2]; area != null; area = area.next) {
            // An area fires once: its status becomes 1 and it is not tested again until something
            // resets it.
            if (area.status == 0 && area.overlaps(player)) {
                area.status = 1;
                GameCanvas.shakeTimer = 2000;
                // The script with the area's id, if the level has one, plays while play goes on.
                GameCanvas.startScript(GameCanvas.findScript(area.id));
            }
        }
        // busy is true while the player is dead, done, or without controls.
        busy = player.status == DEAD || player.status == DONE || !controlsEnabled;
        selectedId = selected == null ? -1 : selected.id;
    }

    /** The camera: its position is the view's top left that keeps the player in place. */
    private void follow(GameData player) {
        x = player.x - GameConstants.VIEW_OFFSET_X;
        // The camera's y is 1.5 VIEW_OFFSET_Y above the player's top: a player at (500, 300) puts
        // it at (300, 180).
        y = player.y - GameConstants.VIEW_OFFSET_Y - (GameConstants.VIEW_OFFSET_Y >> 1);
        if (tracking) {
            // The first placed frame passes 3 and every later one 0, switched by started.
            GameCanvas.placeCamera(x, y, 28, started ? 0 : 3, 0);
            started = true;
        }
    }

    /**
     * The player's frame: the keys (left and right walk, up climbs a ladder or, pressed, jumps,
     * down climbs down, fire acts), gravity or the ladder, the map, then what it touches.
     */
    private void play(boolean keys) {
        int dir = 0;
        boolean up = false;
        boolean jump = false;
        boolean down = false;
        boolean act = false;
        boolean playing = status != DEAD && status != DONE;
        // While the player waits, the keys are not read at all.
        if (timer > 0) {
            timer -= GameCanvas.frameDelta;
            // The wait after death or the exit ends the level's play.
            if (timer <= 0 && !playing) {
                GameCanvas.setPendingCommand(status == DEAD ? 25 : 29);
            }
        } else if (keys && playing && controlsEnabled) {
            // dir is +1 for keys 4 or 12, -1 for keys 3 or 10, and 0 for both or neither.
            dir = (held(4, 12) ? 1 : 0) - (held(3, 10) ? 1 : 0);
            up = held(1, 8);
            // A jump needs a fresh press, while up climbs as long as it is held.
            jump = GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyJustPressed(8);
            down = held(2, 14);
            act = GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11) || GameCanvas.isKeyJustPressed(7)
                    || GameCanvas.isKeyJustPressed(9) || GameCanvas.isKeyJustPressed(16);
        }
        if (dir != 0) {
            setFlipped(dir < 0);
        }
        int w = getParam(type, 0);
        int h = getHeight();
        // Taken before the ladder test and move, so a jump starts only from ground the player
        // stood on at the frame's start.
        boolean ground = standing(w, down);
        // Up grabs a ladder in the cell the feet are in; down grabs one in the cell below them, at
        // a ladder's top.
        if (!hasFlag(CLIMBING) && (up && ladder(x, y + h - 1) || down && ladder(x, y + h))) {
            setMode(1);
            // Centred on the ladder's column: x 47 becomes 40 + 10 = 50.
            x = x / TILE * TILE + TILE / 2;
        }
        // Walking sideways lets go of the ladder.
        if (hasFlag(CLIMBING) && dir != 0) {
            setMode(0);
        }
        if (hasFlag(CLIMBING)) {
            speedX = 0;
            // On a ladder there is no gravity, and a jump press does nothing.
            speedY = up ? -CLIMB_SPEED : down ? CLIMB_SPEED : 0;
        } else {
            // Knocked back for a few frames after a hurt.
            if (hurtTimer < HURT_FRAMES - 4 || this != GameCanvas.gameData) {
                speedX = dir * WALK_SPEED;
            }
            // On the ground gravity still adds 384, one pixel after the shift, and moveY lands the
            // player back on its floor and zeroes speedY, which keeps it standing every frame.
            speedY = jump && ground ? -JUMP_SPEED : Math.min(speedY + GRAVITY, MAX_FALL);
        }
        // The feet before moving tell touch whether the player came down onto an enemy from above.
        int feet = y + h;
        moveX(speedX >> 8, w, h);
        moveY(speedY >> 8, w, h, down);
        // Leaves the ladder once neither the feet's cell nor the one below holds one.
        if (hasFlag(CLIMBING) && !ladder(x, y + h - 1) && !ladder(x, y + h)) {
            setMode(0);
        }
        ground = standing(w, down);
        if (!playing) {
            speedX = 0;
        } else if (y > Assets.getLayerHeight(0)) {
            die();
        } else if (ground && spikesBelow(w)) {
            hurt(0);
        }
        animState = hasFlag(CLIMBING) ? CLIMB : !ground ? JUMP : speedX != 0 ? WALK : STAND;
        updateBounds();
        // touch runs after the box is updated, so it tests where the player is now.
        touch(feet, act);
        look();
    }

    /** What the player meets: gems, enemies, a checkpoint, the exit. act saves or strikes. */
    private void touch(int feetBefore, boolean act) {
        if (status == DEAD || status == DONE) {
            return;
        }
        // Cleared each frame, so selected is only a checkpoint touched this frame.
        selected = null;
        for (GameData o = lists[1]; o != null; o = o.next) {
            if (o == this || !o.isActive() || !o.overlaps(this)) {
                continue;
            }
            if (o.type == GEM && o.status == 0) {
                o.status = 1;
                o.setFlag(INACTIVE);
                stats[SCORE]++;
            } else if (o.type == ENEMY && o.status != DEAD) {
                // A stomp needs the player falling, with its feet before the move no more than 4
                // pixels below the enemy's top; it then bounces at half a jump.
                if (speedY > 0 && feetBefore <= o.y + 4) {
                    o.defeat(this);
                    speedY = -JUMP_SPEED / 2;
                } else {
                    // Pushed away from the enemy: an enemy to the left gives +1, to the right.
                    hurt(o.x < x ? 1 : -1);
                }
            } else if (o.type == CHECKPOINT) {
                selected = o;
                // Only the first touch saves; later ones need act.
                if (o.status == 0) {
                    save(o);
                }
            } else if (o.type == EXIT) {
                status = DONE;
                timer = 800;
                stop();
                // The script with the exit's id, if the level has one, plays as a cutscene first.
                GameCanvas.setSuspended();
                GameCanvas.startScript(GameCanvas.findScript(o.id));
                // Returns at once, so nothing else is touched and act does nothing on this frame.
                return;
            }
        }
        if (act && selected != null) {
            save(selected);
        } else if (act) {
            // A strike reaches 32 px ahead: an enemy up to 16 px from the player's box.
            for (GameData o = lists[1]; o != null; o = o.next) {
                // Measured from centre to centre in the facing direction; enemies behind the
                // player give 0 or less.
                int ahead = isFlipped() ? x - o.x : o.x - x;
                // The enemy must be 1 to 32 pixels ahead and its box must overlap the player's
                // rows.
                if (o.type == ENEMY && o.status != DEAD && o.isActive() && ahead > 0 && ahead <= 32
                        && o.y < y + getHeight() && y < o.y + o.getHeight()) {
                    o.defeat(this);
                }
            }
        }
    }

    /** Loses DAMAGE health, knocked toward side (0: straight up), and is safe for a while. */
    private void hurt(int side) {
        // One hit per invulnerable stretch; no damage to a dead or finished player.
        if (hurtTimer > 0 || status == DEAD || status == DONE) {
            return;
        }
        // 50 off 200 health takes four hits at normal difficulty.
        stats[HEALTH] -= DAMAGE;
        hurtTimer = HURT_FRAMES;
        speedX = side * WALK_SPEED;
        speedY = -JUMP_SPEED / 2;
        setMode(0);
        GameCanvas.shakeFrames = GameCanvas.shakeDuration = 6;
        GameCanvas.shakeAmplitude = 3;
        GameCanvas.continuousShake = false;
        // At 0 or below the player dies on the same frame.
        if (stats[HEALTH] <= 0) {
            die();
        }
    }

    private void die() {
        stats[HEALTH] = 0;
        status = DEAD;
        // After 1200 ms play sends the death command.
        timer = 1200;
        setMode(0);
        speedX = 0;
    }

    /** An enemy dealt with: it counts and lies flat a moment before it leaves play. */
    private void defeat(GameData player) {
        status = DEAD;
        // Lies dead for 400 ms; patrol counts it down and then takes the enemy out of play.
        timer = 400;
        speedX = 0;
        player.stats[SCORE] += 5;
        GameCanvas.hitCount++;
    }

    /**
     * An enemy's frame: it walks its floor, turning at walls and edges, and falls if it has none
     * (out of the map, out of play).
     */
    private void patrol() {
        if (status == DEAD) {
            // The timer counts down in ms while look shows the dead animation.
            if ((timer -= GameCanvas.frameDelta) <= 0) {
                setFlag(INACTIVE);
            }
            look();
            return;
        }
        // A script's wait holds the enemy still.
        if (timer > 0) {
            timer -= GameCanvas.frameDelta;
            return;
        }
        int w = getParam(type, 0);
        int h = getHeight();
        if (standing(w, false)) {
            int step = speedX >> 8;
            // The pixel column of the leading edge after the step: x 100, half width 9 and step 2
            // give 110, cell 5.
            int edge = step > 0 ? x + step + w - 1 : x + step - w;
            boolean wall = false;
            for (int row = cell(y); row <= cell(y + h - 1); row++) {
                wall |= solid(GameCanvas.getTileType(cell(edge), row));
            }
            // Turns at a wall in any row the box covers, or at a ledge where no floor lies under
            // the leading edge.
            if (wall || !floor(cell(edge), cell(y + h), false)) {
                speedX = -speedX;
            } else {
                x += step;
            }
            speedY = 0;
        } else if (y > Assets.getLayerHeight(0)) {
            // Fallen below the map, it leaves play.
            setFlag(INACTIVE);
        } else {
            speedY = Math.min(speedY + GRAVITY, MAX_FALL);
            moveY(speedY >> 8, w, h, false);
        }
        GameData chased = target < 0 ? null : find(target);
        // Faces the object with the target id if there is one, else the way it moves.
        setFlipped(chased != null ? chased.x < x : speedX < 0);
        animState = WALK;
        updateBounds();
        look();
    }

    /** The animation for animState and facing (the player and the enemies; others keep theirs). */
    private void look() {
        // A pending action keeps its animation until the last frame shows; without an animation
        // player it ends at once.
        if (actionCode != 0xFADEBEAD && anim != null && anim.hasPending()) {
            return;
        }
        boolean left = isFlipped();
        int shown = animation;
        if (type == PLAYER) {
            // The player's animations: 7 dead, 6 climbing, 4 and 5 in the air, 2 and 3 walking, 0
            // and 1 standing, the odd ones facing left.
            shown = status == DEAD ? 7 : animState == CLIMB ? 6 : animState == JUMP ? (left ? 5 : 4)
                    : animState == WALK ? (left ? 3 : 2) : (left ? 1 : 0);
        } else if (type == ENEMY) {
            shown = status == DEAD ? 2 : left ? 1 : 0;
        }
        if (actionCode != 0xFADEBEAD) {
            // An action ended: back to the state and animation it named.
            animState = actionCode & 0xFFFF0000;
            shown = actionCode & 0xFFFF;
            actionCode = 0xFADEBEAD;
            setFlag(NO_ACTION);
        }
        // Set only on a change, so an unchanged animation keeps its frame.
        if (shown != animation) {
            setAnimation(shown);
        }
    }

    /** Writes the in-level save at a checkpoint: the player here, every object and area as they are. */
    private void save(GameData checkpoint) {
        checkpoint.status = 1;
        checkpoint.setAnimation(1);
        // Without a data blob only the checkpoint shows as used; nothing is written.
        if (GameCanvas.dataBlob == null) {
            return;
        }
        GameCanvas.clearSpriteBuffer();
        for (GameData o = lists[1]; o != null; o = o.next) {
            // Objects with an id above 0 are written, the player apart, which has its own fields
            // below.
            if (o.id > 0 && o != this) {
                GameCanvas.writeSpriteState(o);
            }
        }
        // The area records (MIBM) exist when the level has areas.
        if (lists[2] != null) {
            GameCanvas.clearRecordBuffer();
            for (GameData area = lists[2]; area != null; area = area.next) {
                GameCanvas.writeRecord(area);
            }
        }
        // saveState layout, two bytes each: 0 a save exists, 2 x, 4 y, 6 posZ, 8 health, 10 facing
        // left, 12 score, 14 hitCount, 45 seconds played.
        GameCanvas.writeShort(saveState, 0, (short) 1);
        GameCanvas.writeShort(saveState, 2, (short) x);
        GameCanvas.writeShort(saveState, 4, (short) y);
        GameCanvas.writeShort(saveState, 6, (short) posZ);
        GameCanvas.writeShort(saveState, 8, (short) stats[HEALTH]);
        GameCanvas.writeShort(saveState, 10, (short) (isFlipped() ? 1 : 0));
        GameCanvas.writeShort(saveState, 12, (short) stats[SCORE]);
        GameCanvas.writeShort(saveState, 14, (short) GameCanvas.hitCount);
        GameCanvas.writeShort(saveState, 45, (short) (GameCanvas.playTime / 1000));
        GameCanvas.saveRecords();
    }

    private void draw(Graphics g, int top) {
        if (sprite == null || anim == null || animation < 0 || !isActive()) {
            return;
        }
        int sx = x - GameCanvas.cameraX;
        // Drawn only when its centre is within 40 pixels of the screen's sides; there is no
        // vertical test.
        if (sx > -TILE * 2 && sx < GameConstants.SCREEN_WIDTH + TILE * 2) {
            // top moves the object below the HUD, and posZ lifts its picture.
            sprite.drawFrame(g, animation, anim.getFrame(), sx, y - posZ - GameCanvas.cameraY + top, 0);
        }
    }

    private boolean overlaps(GameData o) {
        // Strict comparisons, so boxes that only share an edge do not overlap.
        return bounds[1] < o.bounds[3] && o.bounds[1] < bounds[3] && bounds[2] < o.bounds[4] && o.bounds[2] < bounds[4];
    }

    // ---- the map ----

    /** Moves across by dx, stopped by solid tiles. */
    private void moveX(int dx, int w, int h) {
        if (dx == 0) {
            return;
        }
        int nx = x + dx;
        // The column holding the box's leading edge after the move.
        int column = cell(dx > 0 ? nx + w - 1 : nx - w);
        for (int row = cell(y); row <= cell(y + h - 1); row++) {
            if (solid(GameCanvas.getTileType(column, row))) {
                // Placed flush against the wall: from x 90 with half width 7 and dx 4, the edge
                // 100 lies in column 5, so if that is solid x becomes 100 - 7 = 93, its right edge
                // at pixel 99.
                nx = dx > 0 ? column * TILE - w : (column + 1) * TILE + w;
                speedX = 0;
                break;
            }
        }
        x = nx;
    }

    /** Moves down by dy, landing on floors (platforms only from above), or up, stopped by solid tiles. */
    private void moveY(int dy, int w, int h, boolean through) {
        if (dy == 0) {
            return;
        }
        int ny = y + dy;
        // The row of the new bottom pixel going down, or of the new top pixel going up.
        int row = cell(dy > 0 ? ny + h - 1 : ny);
        for (int column = cell(x - w); column <= cell(x + w - 1); column++) {
            // Lands only if the feet were at or above that row's top before the move, which lets
            // the player rise through platforms and ladder tops from below.
            if (dy > 0 && y + h <= row * TILE && floor(column, row, through)) {
                ny = row * TILE - h;
                groundY = row * TILE;
                speedY = 0;
                break;
            }
            if (dy < 0 && solid(GameCanvas.getTileType(column, row))) {
                // The head stops just under the solid row.
                ny = (row + 1) * TILE;
                speedY = 0;
                break;
            }
        }
        y = ny;
    }

    /** On a floor: the row below the box holds one, and the box stands right on it. */
    private boolean standing(int w, boolean through) {
        int feet = y + getHeight();
        // Only feet exactly on a tile boundary stand: y 30 and height 30 give feet 60, row 3.
        if (feet % TILE != 0) {
            return false;
        }
        for (int column = cell(x - w); column <= cell(x + w - 1); column++) {
            if (floor(column, feet / TILE, through)) {
                return true;
            }
        }
        return false;
    }

    /** A cell to stand on: solid, a platform, or a ladder's top (unless climbing or going down). */
    private boolean floor(int column, int row, boolean through) {
        int type = GameCanvas.getTileType(column, row);
        // A ladder cell is a floor only at the ladder's top (no ladder above), and not while
        // climbing or going down.
        return solid(type) || type == PLATFORM || type == LADDER && !through && !hasFlag(CLIMBING)
                && GameCanvas.getTileType(column, row - 1) != LADDER;
    }

    private boolean spikesBelow(int w) {
        // The row just under the feet.
        int row = (y + getHeight()) / TILE;
        for (int column = cell(x - w); column <= cell(x + w - 1); column++) {
            if (GameCanvas.getTileType(column, row) == SPIKES) {
                return true;
            }
        }
        return false;
    }

    private static boolean ladder(int x, int y) {
        return GameCanvas.getTileType(cell(x), cell(y)) == LADDER;
    }

    private static boolean solid(int type) {
        // Spikes also block movement like solid tiles.
        return type == SOLID || type == SPIKES;
    }

    private static int cell(int pixel) {
        // Rounds down also for negatives, as Assets.cell does: -1 gives -1, -21 gives -2.
        return pixel < 0 ? (pixel + 1) / TILE - 1 : pixel / TILE;
    }

    private static int approach(int from, int to, int step) {
        int next = from + step;
        // Gives the target once the step would pass it or when the step is 0: from 10 to 13 by 2
        // gives 12, then 13.
        return step > 0 && next > to || step < 0 && next < to || step == 0 ? to : next;
    }

    private static boolean held(int key, int other) {
        return GameCanvas.isKeyDown(key) || GameCanvas.isKeyDown(other);
    }

    private static void append(int list, GameData data) {
        if (lists[list] == null) {
            lists[list] = data;
            return;
        }
        GameData last = lists[list];
        // Walks to the tail, keeping insertion order.
        while (last.next != null) {
            last = last.next;
        }
        last.next = data;
    }

    private static int difficulty() {
        // Clamps selectedIndex to 0..2 so the difficulty tables are always indexed in range.
        return selectedIndex < 0 ? 0 : selectedIndex > 2 ? 2 : selectedIndex;
    }
}
