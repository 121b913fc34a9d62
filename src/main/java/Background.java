import javax.microedition.lcdui.Graphics;

class Background {


    Background() {
        throw new UnsupportedOperationException();
    }

    void paint(Graphics a) {
        throw new UnsupportedOperationException();
    }

    void scroll(int a) {
        throw new UnsupportedOperationException();
    }

    void setup(String a, int b, int c, int d, int e, int f, Sprite g, boolean h, boolean i) {
        throw new UnsupportedOperationException();
    }
}
