/**
 * A game object: the player, the level's objects and the cutscene actors.
 */
public class GameData {
    static GameData[] objects = new GameData[0];
    static GameData[] templates = new GameData[0];
    static GameData[] lists = new GameData[3];
    static GameData selected;
    static GameData controlled;
    static int[] lookupTable;
    static byte[] saveState;
    static int savedState;
    static int selectedIndex = 1;
    static int pendingX = -1;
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
    int[] bounds;
    int[] stats = new int[40];
    Assets anim;
    GameData next;
    GameData linked;

    public GameData() {
    }

    static GameData create(int type, int[] params) {
        GameData data = new GameData();
        data.type = type;
        data.params = params;
        return data;
    }

    static void createArea(int op, int[] params) {
    }

    static int getParam(int type, int index) {
        return 0;
    }

    static void initialize(int mode) {
    }

    static void finishLoading() {
    }

    static void resetAll() {
    }

    static void removeAll() {
    }

    static void clearLists() {
    }

    static void resetState() {
    }

    static void resetTriggers() {
    }

    static void releaseObjects() {
    }

    static void releaseLinks() {
    }

    static void releaseState() {
    }

    static void initAnimations() {
    }

    static void initTables() {
    }

    static void drawScene() {
    }

    static void render() {
    }

    static void update() {
    }

    static void tick() {
    }

    static void refresh() {
    }

    static void idle() {
    }

    static void reposition(GameData data) {
    }

    static GameData find(int id) {
        return null;
    }

    static void resetScripted() {
    }

    static void clearAll() {
    }

    boolean hasFlag(int mask) {
        return false;
    }

    void setFlag(int mask) {
    }

    void setFlag(int mask, boolean on) {
    }

    void clearFlag(int mask) {
    }

    void resetMotion() {
    }

    void setVelocity(int vx, int vy) {
    }

    void stopMoving() {
    }

    void stop() {
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setPosition(int x, int y) {
    }

    void moveTo(int x, int y) {
    }

    void updateBounds() {
    }

    void setAltitude(int altitude) {
    }

    int getAltitude() {
        return 0;
    }

    int getHeight() {
        return 0;
    }

    int getAction() {
        return 0;
    }

    void startAction(int animation, int actionHigh, int actionLow) {
    }

    void startAction(int animation, int a, int b, int c, GameData self) {
    }

    void setAnimation(int animation) {
    }

    void setAnimation(int animation, int frame) {
    }

    void setScale(int scale) {
    }

    void setRotation(int rotation) {
    }

    void setScripted(boolean scripted) {
    }

    void setTimer(int ms) {
    }

    void setTarget(int target) {
    }

    void setMode(int mode) {
    }

    boolean isActive() {
        return false;
    }

    boolean isFlipped() {
        return false;
    }

    void setFlipped(boolean flipped) {
    }

    boolean isTransformed() {
        return false;
    }

    void applyState(int state, int a, int b) {
    }

    int getHealth() {
        return 0;
    }

    int getMaxHealth() {
        return 0;
    }

    void runSequence() {
    }

    void restore() {
    }
}
