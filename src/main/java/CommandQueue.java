class CommandQueue {
    static int[] commandArgs;
    static int itemCount;
    static int[] itemIds;
    static int pendingCommand;
    static int[] queue;
    static int[] savedSelection;
    static int scrollOffset;
    static int selected;
    static Cursor[][] spriteCache;

    static void addItem(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static void clearKeys(int a) {
        throw new UnsupportedOperationException();
    }

    static void clearSprite(int a) {
        throw new UnsupportedOperationException();
    }

    static void drawBanner(int a, int b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    static void drawMenu(int a, int b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    static void drawPanel(int a, int b, int c, int d) {
        throw new UnsupportedOperationException();
    }

    static void drawSoftKey(int a, int b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    static void drawTitle(int a) {
        throw new UnsupportedOperationException();
    }

    static void enqueue(boolean a) {
        throw new UnsupportedOperationException();
    }

    static void enqueue(int a, Sprite b) {
        throw new UnsupportedOperationException();
    }

    static void enqueue(int a, boolean b) {
        throw new UnsupportedOperationException();
    }

    static void enqueue(int a, int[] b, int c) {
        throw new UnsupportedOperationException();
    }

    static void enqueue(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static void enqueue(int a, int b, int c, int d) {
        throw new UnsupportedOperationException();
    }

    static void fill(int a, int b, int c, int d) {
        throw new UnsupportedOperationException();
    }

    static short getAnchorX(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static short getAnchorY(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static int getCommand() {
        throw new UnsupportedOperationException();
    }

    static void hide(int a) {
        throw new UnsupportedOperationException();
    }

    static void init() {
        throw new UnsupportedOperationException();
    }

    static boolean isKeyShown(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static void loadEntry(int a) {
        throw new UnsupportedOperationException();
    }

    static void push(int a) {
        throw new UnsupportedOperationException();
    }

    static void setFont(int a, Sprite b) {
        throw new UnsupportedOperationException();
    }

    static void setItems(int a, int[] b, int c) {
        throw new UnsupportedOperationException();
    }

    static void setSprite(int a, Sprite b) {
        throw new UnsupportedOperationException();
    }

    static void unloadEntry(int a) {
        throw new UnsupportedOperationException();
    }

    static void update() {
        throw new UnsupportedOperationException();
    }

    static void drainTaps() {
        throw new UnsupportedOperationException();
    }

    static void drawSoftKeyPressed(int a, int b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    static void resetItems(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static void setItemEnabled(int a, boolean b) {
        throw new UnsupportedOperationException();
    }

    static void setLayout(int a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    static void updateSelection(boolean a) {
        throw new UnsupportedOperationException();
    }

    static int centerX(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static int centerY(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static int itemHeight(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static int itemWidth(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static short itemX(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static int itemY(int a, int b) {
        throw new UnsupportedOperationException();
    }
}
