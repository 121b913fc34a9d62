/*
 * Checks the main menu's exit item (text id 43) on a save holding only a 1 in its first byte.
 * After no, frameTick must keep advancing; after yes, it must stay still across 200 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuExitTest {

    /** Exit in the main menu asks first; no keeps the game running, yes ends the MIDlet. */
    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        byte[] save = new byte[Layout.saveSize];
        save[0] = 1;
        MenuTest.startAt(save);
        MenuTest.answer(43, false);
        int tick = BaseCanvas.frameTick;
        Thread.sleep(200);
        assertTrue(BaseCanvas.frameTick > tick);
        MenuTest.answer(43, true);
        tick = BaseCanvas.frameTick;
        Thread.sleep(200);
        assertEquals(tick, BaseCanvas.frameTick);
    }
}
