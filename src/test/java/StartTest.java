import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void theStartCommandLoadsTheMidletAndItsGame() throws Exception {
        GameRun.start();
        assertNotNull(GloftMAHE.instance);
        assertNotNull(GloftMAHE.engine);
        assertSame(GloftMAHE.instance, BaseCanvas.midlet);
        assertEquals(640, BaseCanvas.screenWidth());
        assertEquals(360, BaseCanvas.screenHeight());
    }
}
