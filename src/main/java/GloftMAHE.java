import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. The static fields expose the running instance and its engine to code
 * that cannot reach the MIDlet directly.
 */
public final class GloftMAHE extends MIDlet {

    public static GloftMAHE instance;

    public static GameScreen engine;

    public GloftMAHE() {
        // This is set in the constructor, before startApp runs, so Platform.init can read it.
        GloftMAHE.instance = this;
    }

    /**
     * startApp runs again after every pause. The null check builds the engine only on the first
     * call, and every later call just resumes it.
     */
    public final void startApp() {
        if (engine == null) {
            Canvas splashCanvas = new SplashCanvas();
            splashCanvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(splashCanvas);
            // The splash is painted synchronously, before the GameScreen is built, so the screen shows
            // white during loading instead of whatever was there before.
            splashCanvas.repaint();
            splashCanvas.serviceRepaints();
            GloftMAHE.engine = new GameScreen(this, Display.getDisplay(this));
            engine.initialize();
            // Platform gets its size from GameSettings only on this first start. Later changes to
            // those fields are not passed on here.
            Platform.init(GloftMAHE.instance, engine, GameSettings.screenWidth, GameSettings.screenHeight);
        }
        engine.resume();
    }

    public final void pauseApp() {
        BaseCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // If the app is destroyed before startApp ever built the engine, there is nothing to shut
        // down.
        if (engine != null) {
            BaseCanvas.shutdown();
        }
    }
}
