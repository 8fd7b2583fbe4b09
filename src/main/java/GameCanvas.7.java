import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every instance shares one map, camera and script engine.
 */
public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
    private static boolean redrawNeeded;
    private static int[] mapTiles;
    private static int[] mapFlags;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectTypes;
    private static byte[] mapData;
    private static Layer[] layers;
    private static int mapWidth;
    public static int mapHeight;
    public static int levelIndex;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerWidths;
    private static int[] markerHeights;
    private static boolean textPending;
    private static Graphics scriptGraphics;
    private static boolean fading;
    private static boolean fadeRequested;
    private static int fadeTarget;
    public static boolean hudHidden;
    public static int cameraX;
    public static int cameraY;
    private static int cameraStepX;
    private static int cameraStepY;
    static int effectDuration;
    static boolean effectFlag;
    static int effectStrength;
    static int effectTimer;
    public static boolean gamePaused;
    private static SoundPlayer soundPlayer;
    private static Vector textQueue;
    static Actor player;
    public static String currentText;
    public static boolean hudEnabled;
    public static boolean questionYesNo;
    // per script: its tracks, each the raw track bytes followed by the body offset
    private static byte[][][] scriptTracks;
    private static short[] scriptIds;
    // per script: current frame, -1 when idle, -2 when just finished
    private static short[] scriptFrames;
    private static int[][] trackPositions;
    private static boolean scriptPending;
    private static boolean skipping;
    // script to chain after the current one, -1 for none, -2 when cancelled
    private static int nextScript;
    public static boolean cutscene;
    private static boolean skippable;
    private static boolean keepState;
    private static int waitKey;
    private static boolean waitDone;
    private static int waitScript;
    private static int[] keyCodes;
    private static int maxTracked;
    private static Actor[] trackedActors;
    private static int[] trackedTracks;
    private static int trackedCount;
    private static int fadeSpeed;
    private static short[] textOffsets;
    private static byte[] textBytes;

    private static void loadScripts(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        pos++;
        short count;
        // The first byte is the script count, read as a signed byte.
        scriptTracks = new byte[count = (short) data[0]][][];
        scriptIds = new short[count];
        trackPositions = new int[count][];
        for (int script = 0; script < count; script++) {
            // Script header: a 2-byte little-endian id, a 1-byte track count, then two skipped
            // bytes.
            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte trackCount = data[pos++];
            pos += 2;
            scriptTracks[script] = new byte[trackCount][];
            trackPositions[script] = new int[trackCount];
            for (int track = 0; track < trackCount; track++) {
                int trackStart = pos;
                // Track header: a type byte and one skipped byte; types 2 and 3 add a 2-byte actor
                // id or spawn key, which updateScripts reads back from offsets 2 and 3. After the
                // 2-byte key frame count the body starts, at offset 4 or 6.
                byte type = data[pos++];
                pos++;
                switch (type) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short keyFrameCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int bodyStart = pos;
                for (int keyFrame = 0; keyFrame < keyFrameCount; keyFrame++) {
                    // Each key frame record is a 2-byte frame number, a 1-byte command count, then
                    // the commands, each a code byte followed by its arguments.
                    pos += 2;
                    byte commandCount = data[pos++];
                    for (int c = 0; c < commandCount; c++) {
                        byte command;
                        if ((command = data[pos++]) >= 100) {
                            // Commands from 100 up get their size from commandSize; below 100 the
                            // size is fixed here, and codes not listed carry no arguments.
                            pos += commandSize(command);
                        } else {
                            switch (command) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                    pos += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 25:
                                    pos += 2;
                                    break;
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Commands 34-36 carry a 2-byte target id plus one, two or
                                    // three 2-byte arguments. Example: 35 gives ((1 % 3) + 1) << 1
                                    // = 4 argument bytes, plus 2, so 6. These sizes must match the
                                    // reads in updateScripts, or every later command is parsed out
                                    // of step.
                                    pos += ((command - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Commands 37-39 carry the same argument lists without a
                                    // target id: 2, 4 and 6 bytes.
                                    pos += (command - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                int length = pos - trackStart;
                // The two extra bytes past the copied track hold the body offset, low byte first.
                scriptTracks[script][track] = new byte[length + 2];
                trackPositions[script][track] = bodyStart - trackStart;
                System.arraycopy(data, trackStart, scriptTracks[script][track], 0, length);
                // keep the body offset at the end so a track can be rewound
                scriptTracks[script][track][length] = (byte) trackPositions[script][track];
                scriptTracks[script][track][length + 1] = (byte) (trackPositions[script][track] >> 8);
            }
        }
        scriptFrames = new short[count];
        resetScripts();
    }

    /**
     * Stops every script, drops any pending chain and rewinds each track to the offset kept in its
     * trailing bytes.
     */
    private static void resetScripts() {
        scriptPending = false;
        nextScript = -1;
        if (scriptFrames != null) {
            for (int i = 0; i < scriptFrames.length; i++) {
                scriptFrames[i] = -1;
            }
        }
        if (scriptIds != null) {
            for (int script = 0; script < scriptIds.length; script++) {
                byte[][] tracks = scriptTracks[script];
                for (int track = 0; track < tracks.length; track++) {
                    byte[] trackData = tracks[track];
                    trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
                }
            }
        }
    }

    public static void startScript(int index) {
        startScript(index, true, true, true);
    }

    /**
     * index is meant to come from findScript; a negative index, as returned for an unknown id, is
     * ignored. Starting a script other than the pending chained one cancels the chain by setting
     * it to -2.
     */
    public static void startScript(int index, boolean canSkip, boolean fast, boolean keep) {
        if (index < 0) {
            return;
        }
        skippable = canSkip;
        keepState = keep;
        // A cutscene stops the player's velocity and acceleration on both axes, so player must
        // exist whenever cutscene is set.
        if (cutscene) {
            player.velX = 0;
            player.accX = 0;
            player.velY = 0;
            player.accY = 0;
        }
        // fadeSpeed is only raised here; with neither flag set it keeps its current value.
        if (canSkip || fast) {
            fadeSpeed = 30;
        }
        scriptFrames[index] = 0;
        if (nextScript >= 0 && index != nextScript) {
            nextScript = -2;
        }
        if (skippable) {
            setControls(-2, 5, false);
        } else {
            setControls(-2, -1, false);
        }
        fadeRequested = false;
        if (player != null) {
            player.setTransform(65536, 0);
            player.refresh();
        }
        Actor.resetScripted();
    }

    /**
     * The script is marked -2 before the scan so it does not count itself as running; fadeSpeed
     * drops to 0 only once no script has a frame of 0 or more.
     */
    private static void endScript(int index) {
        boolean allDone = true;
        scriptFrames[index] = -2;
        for (int i = 0; i < scriptFrames.length; i++) {
            if (scriptFrames[i] >= 0) {
                allDone = false;
            }
        }
        if (allDone) {
            fadeSpeed = 0;
        }
        restoreView();
        // Without keepState the script is made idle (-1) and rewound at once; with it, the script
        // stays at -2 with its tracks at their end.
        if (!keepState) {
            int script = index;
            scriptFrames[script] = -1;
            byte[][] tracks = scriptTracks[script];
            for (int track = 0; track < tracks.length; track++) {
                byte[] trackData = tracks[track];
                trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
            }
        }
        setControls(-2, -1, false);
        redrawNeeded = true;
        fading = false;
        scriptGraphics = null;
    }

    /**
     * Returns the first slot with the id, or -1. scriptIds is read without a null check, so
     * loadScripts must have run.
     */
    public static int findScript(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also clears cutscene whenever no script has a non-negative frame, including before any
     * scripts are loaded.
     */
    private static boolean isScriptRunning() {
        if (scriptFrames != null) {
            for (int i = 0; i < scriptFrames.length; i++) {
                if (scriptFrames[i] >= 0) {
                    return true;
                }
            }
        }
        cutscene = false;
        return false;
    }

    /**
     * Advances every running script by one frame: one key frame record per track, then the
     * interpolated camera, position and altitude moves. Once set, skipping suppresses text,
     * questions, the effect, most sounds and chaining.
     */
    private static void updateScripts() {
        cameraStepX = 0;
        cameraStepY = 0;
        Actor target = null;
        // skipping is never cleared in this method.
        if (skippable && isKeyPressed(19)) {
            skipping = true;
            playSound(1, 9, false);
            updateSounds();
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptFrames[script] >= 0) {
                boolean finished = true;
                byte[][] tracks = scriptTracks[script];
                // This is a post-increment, so the pass uses the frame number before the increment
                // and a freshly started script runs its frame-0 records first.
                short frame = scriptFrames[script]++;
                for (int track = 0; track < tracks.length; track++) {
                    Actor actor = null;
                    byte[] data = tracks[track];
                    // The last two bytes of every track hold its body offset, so the commands end
                    // two bytes before the array does.
                    if (trackPositions[script][track] >= data.length - 2) {
                        trackFinished(track);
                    } else {
                        byte type;
                        switch (type = data[0]) {
                            case 0:
                                {
                                    if (waitKey > 0 && pressedKey() == keyCodes[waitKey] && !waitDone) {
                                        waitDone = true;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    if ((actor = Actor.find((data[2] & 0xff) + ((data[3] & 0xff) << 8))) == null) {
                                        // With the actor absent the track is skipped for this
                                        // frame without clearing finished, so it does not keep the
                                        // script alive. A script whose remaining tracks all name
                                        // missing actors ends.
                                        continue;
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    short key = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                                    // Spawned actors are matched by a packed key: the header value
                                    // in the top 16 bits, then the script and track index in one
                                    // byte each. Example: key 5 in script 1, track 2 gives (5 <<
                                    // 16) + (1 << 8) + 2 = 327938. A script or track index of 256
                                    // or more would spill into the next field.
                                    int scriptKey = (key << 16) + (script << 8) + track;
                                    Actor found = null;
                                    for (int t = 0; t < trackedCount; t++) {
                                        if (trackedActors[t] != null && trackedActors[t].scriptKey == scriptKey) {
                                            found = trackedActors[t];
                                            break;
                                        }
                                    }
                                    actor = found;
                                    if (found != null) {
                                        break;
                                    }
                                    continue;
                                }
                            default:
                                break;
                        }
                        register: {
                            // Every actor driven by a track is marked scripted, reset to scale
                            // 65536 and recorded once in the tracked list. Once maxTracked entries
                            // exist, further actors are still driven but not recorded.
                            if (actor != null) {
                                actor.setScripted(true);
                                actor.setScale(65536);
                                for (int t = 0; t < trackedCount; t++) {
                                    if (trackedActors[t] == actor) {
                                        break register;
                                    }
                                }
                                if (trackedCount < maxTracked) {
                                    trackedTracks[trackedCount] = track;
                                    trackedActors[trackedCount++] = actor;
                                }
                            }
                        }
                        int pos = trackPositions[script][track];
                        int destX = 0;
                        int destY = 0;
                        short destAltitude = 0;
                        short moveEnd = -1;
                        short altitudeEnd = -1;
                        // pos is at the start of the current key frame record.
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = data[pos++];
                        for (int c = 0; c < commandCount; c++) {
                            byte command;
                            if ((command = data[pos++]) >= 100) {
                                // commands from 100 up run only on their own key frame
                                int start = pos;
                                int argPos = pos;
                                int size = commandSize(command);
                                // These commands fire only on the exact key frame, but pos is
                                // always moved past their arguments by commandSize so the
                                // following commands stay aligned.
                                if (frame == keyFrame) {
                                    switch (command) {
                                        case 101:
                                            {
                                                short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                // A cancelled chain (-2) swallows this request and
                                                // returns to -1 instead of chaining. findScript may
                                                // yield -1, which also means no chain.
                                                if (nextScript != -2) {
                                                    nextScript = findScript(id);
                                                    break;
                                                }
                                                nextScript = -1;
                                                break;
                                            }
                                        case 102:
                                            {
                                                short sound;
                                                if ((sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) < 0) {
                                                    if (sound == -1) {
                                                        SoundPlayer.setMode(0);
                                                        break;
                                                    }
                                                    if (sound == -2) {
                                                        SoundPlayer.setMode(1);
                                                    }
                                                    break;
                                                }
                                                // Sound ids 0-8 go to player 0 and 9 up to player 1;
                                                // id 8 plays even while skipping. -1 and -2 switch
                                                // the SoundPlayer mode instead.
                                                if (sound < 9) {
                                                    if (sound != 8) {
                                                        if (!skipping) {
                                                            playSound(0, sound, false);
                                                        }
                                                        break;
                                                    }
                                                    playSound(0, sound, false);
                                                    break;
                                                }
                                                if (!skipping) {
                                                    playSound(1, sound, false);
                                                }
                                                break;
                                            }
                                        case 103:
                                            closeText();
                                            break;
                                        case 104:
                                            {
                                                short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short strength = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                if (!skipping) {
                                                    // Arguments are duration, strength, then one flag
                                                    // byte; a zero byte sets effectFlag, and a negative
                                                    // duration is taken by its absolute value.
                                                    effectFlag = (data[argPos] & 0xff) == 0;
                                                    effectDuration = Math.abs(duration);
                                                    effectStrength = strength;
                                                    effectTimer = effectDuration;
                                                }
                                                break;
                                            }
                                        case 105:
                                            {
                                                short mode;
                                                if ((mode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 1) {
                                                    questionYesNo = true;
                                                } else {
                                                    questionYesNo = false;
                                                }
                                                argPos += 2;
                                                short textId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short answer = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                // Modes other than 1 leave questionYesNo false. The
                                                // text is looked up with 1 + levelIndex, and a true
                                                // result switches to state 28.
                                                if (!skipping && askQuestion(0, 1 + levelIndex, textId, answer)) {
                                                    setState(28);
                                                }
                                                break;
                                            }
                                        case 106:
                                            {
                                                short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short second = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short third = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                // Needs a type 2 or 3 track whose actor was found;
                                                // on other tracks actor is null here.
                                                actor.startAction(first, second, third,
                                                        (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)), actor);
                                                break;
                                            }
                                        case 108:
                                            {
                                                short textId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                if (!skipping) {
                                                    showText(getText(1 + levelIndex, textId));
                                                    textPending = true;
                                                }
                                                break;
                                            }
                                        case 109:
                                            {
                                                int flag = (data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8);
                                                argPos += 2;
                                                actor.setFlag(flag, (data[argPos] & 0xff) == 0);
                                                break;
                                            }
                                        case 110:
                                            {
                                                waitKey = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short check;
                                                if ((check = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 1) {
                                                    waitKey = -1;
                                                }
                                                argPos += 2;
                                                waitScript = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                // With check 1 the key wait is cleared; if it had
                                                // already succeeded, script 0 is ended and
                                                // waitScript starts with the current skip and keep
                                                // settings, fast when fadeSpeed is 30. waitDone is
                                                // reset either way.
                                                if (check == 1) {
                                                    if (waitDone) {
                                                        endScript(0);
                                                        startScript(findScript(waitScript), skippable, fadeSpeed == 30, keepState);
                                                    }
                                                    waitDone = false;
                                                    break;
                                                }
                                                waitDone = false;
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                pos = start + size;
                            } else {
                                // Animation, scale, rotation and spawn placement call the track's
                                // actor directly, so those commands belong only in tracks of type
                                // 2 or 3.
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        {
                                            short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // Position targets take effect on every frame up to
                                            // and including their key frame; after it the values
                                            // are read only to advance pos.
                                            if (frame <= keyFrame) {
                                                destX = x;
                                                destY = y;
                                                if (command == 21) {
                                                    // For command 21 a negative coordinate keeps the
                                                    // actor's current value on that axis.
                                                    if (x < 0) {
                                                        destX = actor.x;
                                                    }
                                                    if (y < 0) {
                                                        destY = actor.y;
                                                    }
                                                }
                                                if (command == 12) {
                                                    // Command 12 is shifted by the view offset before
                                                    // the clamp below.
                                                    destX -= GameConstants.VIEW_OFFSET_X;
                                                    destY -= GameConstants.VIEW_OFFSET_Y;
                                                }
                                                // camera targets stay inside the map
                                                if (command == 11 || command == 12) {
                                                    if (destX < 0) {
                                                        destX = 0;
                                                    } else if (destX > mapWidth - GameConstants.VIEW_WIDTH) {
                                                        destX = mapWidth - GameConstants.VIEW_WIDTH;
                                                    }
                                                    if (destY < 0) {
                                                        destY = 0;
                                                    } else if (destY > mapHeight - GameConstants.VIEW_HEIGHT) {
                                                        destY = mapHeight - GameConstants.VIEW_HEIGHT;
                                                    }
                                                }
                                                moveEnd = keyFrame;
                                            }
                                            // A spawn track places its actor directly on key frame
                                            // 0 and stops it instead of interpolating.
                                            if (type == 3 && frame == 0 && keyFrame == 0) {
                                                actor.setPosition(x, y);
                                                actor.stopMoving();
                                                actor.updateBounds();
                                            }
                                            continue;
                                        }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Animation, scale and rotation are set once the key frame
                                        // is reached, not interpolated.
                                        if (keyFrame <= frame) {
                                            int animation = data[pos];
                                            if (command == 22) {
                                                animation = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            }
                                            // For the one-byte forms this reads the byte as 0-255.
                                            if (animation < 0) {
                                                animation += 256;
                                            }
                                            actor.setAnimation(animation);
                                        }
                                        if (command == 22) {
                                            pos += 2;
                                            continue;
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyFrame <= frame) {
                                            // A 4-byte little-endian signed value.
                                            actor.setScale((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            actor.setRotation((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
                                        }
                                        pos += 4;
                                        continue;
                                    case 25:
                                        {
                                            short altitude = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // Altitude targets follow the same rule as position
                                            // targets and are interpolated below.
                                            if (frame <= keyFrame) {
                                                destAltitude = altitude;
                                                altitudeEnd = keyFrame;
                                            }
                                            continue;
                                        }
                                    case 34:
                                    case 35:
                                    case 36:
                                        {
                                            int targetId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                            pos += 2;
                                            target = Actor.find(targetId);
                                            break;
                                        }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // 34 and 37 take one argument, 35 and 38 two, 36 and 39 three; the
                                // third is skipped.
                                int argCount = (command - 34) % 3 + 1;
                                int second = -1;
                                int first = -1;
                                if (argCount >= 1) {
                                    first = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    second = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    pos += 2;
                                }
                                // Commands with a target id only consume their arguments; only the
                                // two-argument 38 on its key frame reaches the switch below.
                                if (target != null) {
                                    target = null;
                                } else if (keyFrame == frame) {
                                    // first selects the action; second is read only by the fade
                                    // cases 7 and 8.
                                    if (argCount != 1 && argCount == 2) {
                                        switch (first) {
                                            case 0:
                                                fadeSpeed = GameConstants.FRAME_RATE >> 1;
                                                break;
                                            case 1:
                                                fadeSpeed = 30;
                                                break;
                                            case 2:
                                                fadeSpeed = 0;
                                                break;
                                            case 3:
                                                Actor.clearAll();
                                                break;
                                            case 4:
                                                hudHidden = true;
                                                break;
                                            case 5:
                                                hudHidden = false;
                                                break;
                                            case 6:
                                                Actor.controlsEnabled = false;
                                                break;
                                            case 7:
                                                fadeRequested = true;
                                                fadeTarget = second;
                                                fading = true;
                                                break;
                                            case 8:
                                                fadeRequested = true;
                                                fadeTarget = second;
                                                fading = true;
                                                break;
                                            case 9:
                                                player.setTimer(800);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // A track stays on its current key frame record, re-reading it every
                        // frame, until the frame counter reaches that key frame; only then does
                        // pos move on to the next record. Records must therefore have strictly
                        // increasing frame numbers. A record that repeats the previous number is
                        // reached one frame late, so its commands from 100 up never match and are
                        // skipped.
                        if (keyFrame == frame) {
                            trackPositions[script][track] = pos;
                        } else if (keyFrame < frame) {
                            trackPositions[script][track] = pos;
                        }
                        // Any track not yet at its end keeps the script running.
                        if (trackPositions[script][track] < data.length - 2) {
                            finished = false;
                        }
                        // move a share of the remaining distance each frame until the key frame
                        if (moveEnd >= 0) {
                            if (type == 1) {
                                // Each frame moves by the remaining distance divided by the frames
                                // left including this one, so the last step lands exactly on the
                                // target despite integer division. Example: from 0 to 100 with the
                                // key frame at 4, frame 0 steps 100/5 = 20, frame 1 steps 80/4 =
                                // 20, and frame 4 steps the final 20/1. The divisor is never zero
                                // because moveEnd is only set while frame <= keyFrame.
                                cameraStepX = (destX - cameraX) / (moveEnd - frame + 1);
                                cameraX += cameraStepX;
                                cameraStepY = (destY - cameraY) / (moveEnd - frame + 1);
                                cameraY += cameraStepY;
                                centerCamera(cameraX, cameraY, 0, 3, 2);
                            } else if (actor != null) {
                                actor.setPosition(actor.x + (destX - actor.x) / (moveEnd - frame + 1), actor.y + (destY - actor.y) / (moveEnd - frame + 1));
                                actor.updateBounds();
                            }
                        }
                        // Altitude moves need an actor, so on tracks without one this command has
                        // no effect.
                        if (altitudeEnd >= 0 && actor != null) {
                            actor.setAltitude(actor.getAltitude() + (destAltitude - actor.getAltitude()) / (altitudeEnd - frame + 1));
                        }
                    }
                }
                // When chaining, the finished script is rewound after the next one starts,
                // whatever keepState says, so a chain to the same script restarts it from its
                // first record.
                if (finished) {
                    endScript(script);
                    if (nextScript >= 0 && !skipping) {
                        startScript(nextScript, true, true, true);
                        byte[][] doneTracks = scriptTracks[script];
                        for (int track = 0; track < doneTracks.length; track++) {
                            byte[] trackData = doneTracks[track];
                            trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
                        }
                    }
                }
            }
        }
    }
}
