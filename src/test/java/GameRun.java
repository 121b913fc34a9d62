/*
 * Holds the start and key-tap helpers every test uses. start launches the headless emulator only
 * while GloftMAHE.engine is still null. It then polls up to 200 times at 25 ms, about 5 s, for the
 * engine to appear. A second caller finds the engine set and returns at once.
 */
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test run in MicroEmulator's headless host, as the README's
 * start command does, with the system class loader so that tests see the game's own statics.
 */
final class GameRun {

    private GameRun() {
    }

    static synchronized void start() throws InterruptedException {
        if (GloftMAHE.engine == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "GloftMAHE", "--propertiesjad",
                    "src/main/resources/GloftMAHE.jad"});
        }
        for (int i = 0; i < 200 && GloftMAHE.engine == null; i++) {
            Thread.sleep(25);
        }
    }

    /** Presses and releases a key, each held across a few game ticks. */
    static void tap(int keyCode) throws InterruptedException {
        GloftMAHE.engine.keyPressed(keyCode);
        Thread.sleep(120);
        GloftMAHE.engine.keyReleased(keyCode);
        Thread.sleep(120);
    }
}
