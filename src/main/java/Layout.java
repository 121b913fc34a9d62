class Layout {
    static int firstTileOffset;
    static int hardModeOffset;
    static int saveSize;

    static short getX(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static short getY(int a, int b) {
        throw new UnsupportedOperationException();
    }

    static void load(int a) {
        throw new UnsupportedOperationException();
    }

    static void prepare(int a, int b) {
        throw new UnsupportedOperationException();
    }
}
