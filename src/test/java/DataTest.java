/*
 * Drives the running MIDlet with 5 until the main menu (state 6) is up, then checks that every
 * text id from 0 to 218 resolves. It then forces each of the nine levels through GameScreen's
 * private load path by setting its static fields and invoking requestState by reflection. Each
 * level must reach loadStep 72 with sceneReady set, a new hero, some level lines and a map whose
 * third entry is at least 660. All loops share the one emulator GameRun started, so each level
 * loads straight after the previous one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/** Loads the packs through the real loader: the menu set, every text, then the nine levels in turn. */
public class DataTest {

    /**
     * Opens a private field of GameScreen for reflection; callers read and write it with a null
     * instance, so only static fields can be used this way.
     */
    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void everyLevelLoadsFromItsPacks() throws Exception {
        GameRun.start();
        // A 30 s deadline, so a menu load that stalls fails at the assertion below instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.currentState != 6 && System.currentTimeMillis() < end) {
            GameRun.tap('5');
        }
        assertEquals("the menu loaded", 6, GameScreen.currentState);
        for (int id = 0; id <= 218; id++) {
            assertNotNull("text " + id, BaseCanvas.getString(id));
        }
        Method enter = GameScreen.class.getDeclaredMethod("requestState", int.class);
        enter.setAccessible(true);
        for (int level = 0; level < 9; level++) {
            // From play into the next level's load, as after a level's results.
            while (GameScreen.currentState == 4) {
                GameRun.tap('5');
            }
            Actor2 before = GameScreen.hero;
            GameScreen.currentLevel = level;
            // These writes come before the requestState(4) call, so the load that call starts
            // already has the chosen level and target.
            field("targetState").setInt(null, 17);
            field("loadSequence").setInt(null, 1);
            enter.invoke(null, 4);
            end = System.currentTimeMillis() + 20000;
            // First waits for the load to restart (state 4 with loadStep back under 72), so the
            // next loop cannot pass on the previous level's finished load.
            while (!(GameScreen.currentState == 4 && field("loadStep").getInt(null) < 72) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            while (!(field("loadStep").getInt(null) == 72 && field("sceneReady").getBoolean(null))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("level " + level + " loaded", 72, field("loadStep").getInt(null));
            assertTrue("level " + level + " hero", GameScreen.hero != null && GameScreen.hero != before);
            assertTrue("level " + level + " lines", GameScreen.levelStrings.length > 0);
            assertTrue("level " + level + " map", ((int[]) field("mapInfo").get(null))[2] >= 660);
        }
        // Map records 1, -1 (no id) and 0: the sort puts -1 last, so findActorById finds each id.
        Method spawn = GameScreen.class.getDeclaredMethod("spawnActors", byte[].class, boolean.class);
        spawn.setAccessible(true);
        spawn.invoke(null, new byte[] {4, 9, 0, 1, 0, 0, 0, 0, 0, 4, 9, 0, -1, -1, 0, 0, 0, 0, 4, 9, 0, 0, 0, 0, 0, 0, 0}, true);
        Method sort = GameScreen.class.getDeclaredMethod("sortActors", int.class);
        sort.setAccessible(true);
        sort.invoke(null, 0);
        assertEquals(0, GameScreen.findActorById(0).id);
        assertEquals(1, GameScreen.findActorById(1).id);
    }
}
