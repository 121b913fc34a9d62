import javax.microedition.lcdui.Graphics;

class Actor {
    static int visibleTicks;
    static int progress;
    static int hideTimer;
    int action;
    static int activeCount;
    int animSet;
    Cursor animation;
    int[] attackBox;
    static boolean bossMode;
    int[] bounds;
    static boolean cameraLocked;
    static boolean cursorHighlighted;
    int dialogueIndex;
    int direction;
    ActiveEvent event;
    static boolean flag;
    int flags;
    static int[] frameTable;
    static int freezeTicks;
    static boolean frozen;
    static boolean gameOpen;
    static boolean hasMenuFlag;
    static boolean hasShieldFlag;
    static boolean helpOpen;
    int[] hitBox;
    static int hitCooldown;
    static int hitStopTicks;
    int id;
    static boolean introOpen;
    static boolean isLocked;
    Body itemData;
    int kind;
    static boolean levelCleared;
    static boolean levelLocked;
    static boolean levelTriggered;
    Object linked;
    static int mana;
    static boolean menuOpen;
    static boolean needsRefresh;
    static int nextId;
    static int[] offsetTable;
    Cursor overlay;
    static boolean overlayActive;
    int[] owner;
    static boolean panelsHidden;
    int[] params;
    static boolean paused;
    static boolean pendingSpawn;
    int posture;
    static boolean powerUp;
    static int powerUpTime;
    static boolean redrawAll;
    static Object[] registry;
    static int registryCount;
    int repeatEnabled;
    int screenX;
    int screenY;
    static int scrollY;
    static int slotCount;
    static int slotCursor;
    static Slot[] slots;
    static boolean slotsLocked;
    static int slowTicks;
    int speed;
    int spriteX;
    int spriteY;
    int state;
    int stateFlags;
    static boolean stateMode;
    int[] stats;
    int type;
    int variant;
    int velX;
    int x;
    int y;

    void activate() {
        throw new UnsupportedOperationException();
    }

    void applyParams() {
        throw new UnsupportedOperationException();
    }

    static boolean canAimAt(Actor2 a, int b) {
        throw new UnsupportedOperationException();
    }

    boolean canRespawn() {
        throw new UnsupportedOperationException();
    }

    void commit() {
        throw new UnsupportedOperationException();
    }

    static Actor create(short a, short[] b) {
        throw new UnsupportedOperationException();
    }

    int currentMove() {
        throw new UnsupportedOperationException();
    }

    void draw(Graphics a) {
        throw new UnsupportedOperationException();
    }

    static void drawHealthBar(Graphics a, int b, int c, int d, int e, boolean f) {
        throw new UnsupportedOperationException();
    }

    static void drawScreenFlash() {
        throw new UnsupportedOperationException();
    }

    static int getFacing(int a) {
        throw new UnsupportedOperationException();
    }

    int getHp() {
        throw new UnsupportedOperationException();
    }

    static boolean hasShield() {
        throw new UnsupportedOperationException();
    }

    boolean isActive() {
        throw new UnsupportedOperationException();
    }

    boolean isAlive() {
        throw new UnsupportedOperationException();
    }

    boolean isCrouching() {
        throw new UnsupportedOperationException();
    }

    static boolean isCutsceneActive() {
        throw new UnsupportedOperationException();
    }

    boolean isDead() {
        throw new UnsupportedOperationException();
    }

    boolean isDying() {
        throw new UnsupportedOperationException();
    }

    boolean isFacingLeft() {
        throw new UnsupportedOperationException();
    }

    boolean isGore() {
        throw new UnsupportedOperationException();
    }

    boolean isLying() {
        throw new UnsupportedOperationException();
    }

    static boolean isMeleeAction(int a) {
        throw new UnsupportedOperationException();
    }

    static boolean isPaused() {
        throw new UnsupportedOperationException();
    }

    static boolean isPinned(Actor a) {
        throw new UnsupportedOperationException();
    }

    boolean isSitting() {
        throw new UnsupportedOperationException();
    }

    static boolean isSlowShot(int a) {
        throw new UnsupportedOperationException();
    }

    static boolean isSolid(int a) {
        throw new UnsupportedOperationException();
    }

    static boolean isSpecialMode() {
        throw new UnsupportedOperationException();
    }

    static boolean isStatic(int a) {
        throw new UnsupportedOperationException();
    }

    int layer() {
        throw new UnsupportedOperationException();
    }

    static boolean needsRedraw() {
        throw new UnsupportedOperationException();
    }

    void release() {
        throw new UnsupportedOperationException();
    }

    static void releaseResources() {
        throw new UnsupportedOperationException();
    }

    void remove() {
        throw new UnsupportedOperationException();
    }

    static void resetCounters() {
        throw new UnsupportedOperationException();
    }

    static void resetGlobals() {
        throw new UnsupportedOperationException();
    }

    void resetState() {
        throw new UnsupportedOperationException();
    }

    void setAnimation(short a, short b) {
        throw new UnsupportedOperationException();
    }

    void setState(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static Actor spawn(int a, short[] b) {
        throw new UnsupportedOperationException();
    }

    static void spawnEffect(int a, short[] b) {
        throw new UnsupportedOperationException();
    }

    void update(boolean a) {
        throw new UnsupportedOperationException();
    }

    static void updateFlagged(int a) {
        throw new UnsupportedOperationException();
    }

    static void updateParticles() {
        throw new UnsupportedOperationException();
    }

    void updateStep(int a) {
        throw new UnsupportedOperationException();
    }

    int stateKind() {
        throw new UnsupportedOperationException();
    }
}
