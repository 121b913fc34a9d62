/*
 * Canvas that fills the whole screen with white on every paint, shown while loading.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class SplashCanvas extends Canvas {
    public final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
    }
}
