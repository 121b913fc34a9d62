import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    static int height;
    static short[][] tileIds;
    static Sprite[][] tiles;
    static int width;

    Sprite() {
        throw new UnsupportedOperationException();
    }

    void addFrame(int a, int b, int c, int d) {
        throw new UnsupportedOperationException();
    }

    void applyBlend(int a, int b) {
        throw new UnsupportedOperationException();
    }

    void applyColor(int a, int b) {
        throw new UnsupportedOperationException();
    }

    void applyGray(int a) {
        throw new UnsupportedOperationException();
    }

    void buildImage(int a, int b, int c, int d) {
        throw new UnsupportedOperationException();
    }

    void cacheText(String a) {
        throw new UnsupportedOperationException();
    }

    int charWidth(char a) {
        throw new UnsupportedOperationException();
    }

    void drawFrame(Graphics a, int b, int c, int d, int e, int f) {
        throw new UnsupportedOperationException();
    }

    void drawIcon(Graphics a, int b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    void drawString(Graphics a, String b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    void drawTile(Graphics a, int b, int c, int d, int e) {
        throw new UnsupportedOperationException();
    }

    void drawWrapped(Graphics a, String b, short[] c, int d, int e, int f, int g, int h) {
        throw new UnsupportedOperationException();
    }

    int frameHeight(int a) {
        throw new UnsupportedOperationException();
    }

    int frameIndex(int a, int b) {
        throw new UnsupportedOperationException();
    }

    int frameWidth(int a) {
        throw new UnsupportedOperationException();
    }

    Image getImage(int a) {
        throw new UnsupportedOperationException();
    }

    static int getLineCount() {
        throw new UnsupportedOperationException();
    }

    static void initPalette(int a) {
        throw new UnsupportedOperationException();
    }

    int lineHeight() {
        throw new UnsupportedOperationException();
    }

    int lineSpacing() {
        throw new UnsupportedOperationException();
    }

    void load(byte[] a, int b) {
        throw new UnsupportedOperationException();
    }

    void loadModule(int a, byte[] b) {
        throw new UnsupportedOperationException();
    }


    void prepareText(String a) {
        throw new UnsupportedOperationException();
    }

    void release() {
        throw new UnsupportedOperationException();
    }

    static void resetRow(int a) {
        throw new UnsupportedOperationException();
    }

    void setAlpha(int a, int b) {
        throw new UnsupportedOperationException();
    }

    void setCell(int a, int b) {
        throw new UnsupportedOperationException();
    }

    void setCharMap(short[] a) {
        throw new UnsupportedOperationException();
    }

    void setGray(boolean a) {
        throw new UnsupportedOperationException();
    }

    void setIndex(int a) {
        throw new UnsupportedOperationException();
    }

    void setLooping(boolean a) {
        throw new UnsupportedOperationException();
    }

    void setOffset(int a) {
        throw new UnsupportedOperationException();
    }

    void setPalette(int a) {
        throw new UnsupportedOperationException();
    }

    static void setPaletteEntry(int a, int b) {
        throw new UnsupportedOperationException();
    }


    static int textHeight() {
        throw new UnsupportedOperationException();
    }

    static int textWidth() {
        throw new UnsupportedOperationException();
    }

    String wrapText(String a, int b) {
        throw new UnsupportedOperationException();
    }

    short[] wrapText(String a, int b, int c) {
        throw new UnsupportedOperationException();
    }

    void setLineSpacing(int a) {
        throw new UnsupportedOperationException();
    }
}
