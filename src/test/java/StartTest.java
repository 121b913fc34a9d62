/*
 * Records each distinct GameScreen.currentState from start until the sound question (3) and checks
 * that sequence. It also checks the ready flag, that a save record exists, and that the screen
 * width is the 640 GameRun passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class StartTest {

    /** From the splash the game shows the logo (2), loads the menu (4) and asks the sound question (3). */
    @Test
    public void startGoesFromLogoThroughLoadingToTheSoundQuestion() throws Exception {
        GameRun.start();
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.currentState != 3 && System.currentTimeMillis() < end) {
            Integer s = new Integer(GameScreen.currentState);
            // Only changes are kept, polled every 5 ms, so a state lasting many polls appears
            // once.
            if (seen.isEmpty() || !seen.lastElement().equals(s)) {
                seen.addElement(s);
            }
            Thread.sleep(5);
        }
        seen.addElement(new Integer(GameScreen.currentState));
        // A leading 1 is dropped, since it is seen only when sampling begins before the logo.
        assertEquals("[2, 4, 3]", seen.toString().replaceFirst("^\\[1, ", "["));
        assertTrue("HAS-BLOOD is absent, so gore stays on", GameScreen.ready);
        assertNotNull("leaving the logo wrote the save record", BaseCanvas.loadBytes("MAHE"));
        assertEquals(640, BaseCanvas.screenWidth());
    }
}
