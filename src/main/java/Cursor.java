import javax.microedition.lcdui.Graphics;

class Cursor {
    int flags;

    Cursor(Sprite a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static void allocSounds(int a) {
        throw new UnsupportedOperationException();
    }

    static boolean canSelect(int a) {
        throw new UnsupportedOperationException();
    }

    void draw() {
        throw new UnsupportedOperationException();
    }

    void draw(Graphics a) {
        throw new UnsupportedOperationException();
    }

    static void drawLayer(Graphics a, int b) {
        throw new UnsupportedOperationException();
    }

    int frameCount() {
        throw new UnsupportedOperationException();
    }

    void freeze() {
        throw new UnsupportedOperationException();
    }

    int getAnimation() {
        throw new UnsupportedOperationException();
    }

    int getFrame() {
        throw new UnsupportedOperationException();
    }

    static int getLayerHeight(int a) {
        throw new UnsupportedOperationException();
    }

    static int getLayerWidth(int a) {
        throw new UnsupportedOperationException();
    }

    static int getOption(int a) {
        throw new UnsupportedOperationException();
    }

    Sprite getSprite() {
        throw new UnsupportedOperationException();
    }

    static void invalidateLayer(int a) {
        throw new UnsupportedOperationException();
    }

    boolean isAnimating() {
        throw new UnsupportedOperationException();
    }

    boolean isFinished() {
        throw new UnsupportedOperationException();
    }

    static boolean isPlaying(int a) {
        throw new UnsupportedOperationException();
    }

    static boolean isReady(int a) {
        throw new UnsupportedOperationException();
    }

    static boolean isSoundLoaded(int a) {
        throw new UnsupportedOperationException();
    }

    static void loadLayer(int a, byte[] b, byte[] c, byte[] d, Sprite e, int f, int g, int h, int i) {
        throw new UnsupportedOperationException();
    }

    static void loadSound(String a, int b) {
        throw new UnsupportedOperationException();
    }

    static void play(int a, int b, int c, int d, byte e) {
        throw new UnsupportedOperationException();
    }

    static void release(int a) {
        throw new UnsupportedOperationException();
    }

    static void scrollLayer(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static int scrollX(int a) {
        throw new UnsupportedOperationException();
    }

    static int scrollY(int a) {
        throw new UnsupportedOperationException();
    }

    void setAnimation(int a, int b) {
        throw new UnsupportedOperationException();
    }

    void setFrame(int a) {
        throw new UnsupportedOperationException();
    }

    static void setLayerOffset(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    void setPosition(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static void setSoundSize(int a, int b) {
        throw new UnsupportedOperationException();
    }

    void setSprite(Sprite a) {
        throw new UnsupportedOperationException();
    }

    static void setViewport(int a, int b, int c, int d) {
        throw new UnsupportedOperationException();
    }

    static void stop(int a) {
        throw new UnsupportedOperationException();
    }

    void tick() {
        throw new UnsupportedOperationException();
    }

    static int tileAt(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static int tileFlagsAt(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static int trackOf(int a) {
        throw new UnsupportedOperationException();
    }

    void update(int a) {
        throw new UnsupportedOperationException();
    }

    static void updateLayer(int a) {
        throw new UnsupportedOperationException();
    }

    void flush() {
        throw new UnsupportedOperationException();
    }

    void paint(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static void updateCursor() {
        throw new UnsupportedOperationException();
    }
}
