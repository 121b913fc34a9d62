/*
 * Tests run in name order on one MIDlet, and each begins with play(), which taps 5 (or -7 while an
 * event runs) until a level is in play. walk holds a set of keys, pressing them again every 20 ms
 * and skipping any event or dialogue, until a Condition holds or time runs out. It always releases
 * the keys in finally. Positions are read as x >> 8 and y >> 8, whole pixels from the actors'
 * fixed-point values. hero.params[3] is the value the health assertions read and params[21] the
 * special meter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays level 0 with keys through the real MIDlet, in this order: a wall, hits until death and
 * the retry, a retry from the checkpoint, the goal, the special on the next level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** Taps 5 from wherever the game is (menus, the brief) until a level is in play. */
    private static Actor2 play() throws InterruptedException {
        GameRun.start();
        long end = System.currentTimeMillis() + 40000;
        // A 40 s cap; requiring a non-null hero as well as state 17 keeps the loop tapping while a
        // level is still loading.
        while (!(GameScreen.currentState == 17 && GameScreen.hero != null) && System.currentTimeMillis() < end) {
            GameRun.tap(GameScreen.activeEvent != null ? -7 : '5');
        }
        return GameScreen.hero;
    }

    /** Holds the keys until done holds (skipping any event with the right soft key) or ms pass. */
    private static boolean walk(String keys, long ms, Condition done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!done.holds() && System.currentTimeMillis() < end) {
                // Any event or dialogue is closed with -7 then 5 before the keys go down again, so
                // a walk carries on past triggers.
                if (GameScreen.activeEvent != null || GameScreen.dialog != null) {
                    GameRun.tap(-7);
                    GameRun.tap('5');
                }
                for (int i = 0; i < keys.length(); i++) {
                    GloftMAHE.engine.keyPressed(keys.charAt(i));
                }
                Thread.sleep(20);
            }
        } finally {
            // Released in finally, so a failed condition or an interrupt never leaves a key down
            // for the next test.
            for (int i = 0; i < keys.length(); i++) {
                GloftMAHE.engine.keyReleased(keys.charAt(i));
            }
        }
        return done.holds();
    }

    private interface Condition {
        boolean holds();
    }

    @Test
    public void a_theHeroWalksUpToTheWallAndStops() throws Exception {
        final Actor2 hero = play();
        int startY = hero.y >> 8;
        // A condition that never holds makes this a plain 4 s walk up.
        walk("2", 4000, new Condition() {
            public boolean holds() {
                return false;
            }
        });
        assertTrue("he walked up", hero.y >> 8 < startY);
        // Feet stopping at y 180 to 184 is the wall check; startY only shows that he moved at all.
        assertTrue("the solid rows stop his feet at y 180: " + (hero.y >> 8), hero.y >> 8 >= 180 && hero.y >> 8 < 185);
    }

    /** MicroEmulator calls pauseApp when its window is minimised and startApp when it is restored. */
    @Test
    public void ab_pauseAndStartAppInALevelOpenThePauseMenu() throws Exception {
        play();
        MIDletAccess app = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        app.pauseApp();
        // 200 ms for the pause to take effect before frameTick is sampled; it must not change over
        // the next 200 ms.
        Thread.sleep(200);
        int tick = BaseCanvas.frameTick;
        Thread.sleep(200);
        assertEquals("no tick while paused", tick, BaseCanvas.frameTick);
        app.startApp();
        MenuTest.waitFor(12);
        // More than 5 ticks after startApp shows that the loop runs again, not that a single stray
        // frame was drawn.
        assertTrue("the game ticks again", BaseCanvas.frameTick > tick + 5);
        GameRun.tap(-7);
        MenuTest.waitFor(17);
    }

    @Test
    public void b_enemyHitsLowerHealthUntilTheHeroDiesAndTheLevelIsRetried() throws Exception {
        final Actor2 hero = play();
        // Full health is taken before any hit, so both the hit condition and the retry check
        // compare against it.
        final int full = hero.params[3];
        // levelStats[2] counts retries; one death must add exactly one.
        int retries = GameScreen.levelStats[2];
        assertTrue("the enemy reached and hit him", walk("6", 30000, new Condition() {
            public boolean holds() {
                return hero.params[3] < full;
            }
        }));
        long end = System.currentTimeMillis() + 30000;
        // Waits for a new hero object and play state together, so neither the dying hero nor the
        // reload state ends the wait early.
        while ((GameScreen.hero == hero || GameScreen.currentState != 17) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame("state 20 built the level again", hero, GameScreen.hero);
        // x 60 is the level start; a retry without a checkpoint puts him there at full health.
        assertEquals("no checkpoint yet: from the start", 60, GameScreen.hero.x >> 8);
        assertEquals(full, GameScreen.hero.params[3]);
        assertEquals(retries + 1, GameScreen.levelStats[2]);
    }

    /** Past the checkpoint (x 400) he takes the health pickup (id 3) and dies; then a restart from the pause menu. */
    @Test
    public void bb_theRetryAfterACheckpointPutsHimBackThereWithWhatHeHad() throws Exception {
        final Actor2 hero = play();
        // hasLevelSave is private, so the condition calls it by reflection; a reflection failure
        // becomes an unchecked exception because holds() declares none.
        final java.lang.reflect.Method saved = GameScreen.class.getDeclaredMethod("hasLevelSave");
        saved.setAccessible(true);
        assertTrue("the checkpoint saves", walk("6", 20000, new Condition() {
            public boolean holds() {
                try {
                    return ((Boolean) saved.invoke(null)).booleanValue();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }));
        // Clip, reserve and item counts taken at the checkpoint must come back unchanged after the
        // retry.
        int clip = hero.params[10];
        int reserve = hero.params[11];
        int items = hero.params[16];
        assertTrue("the health pickup is taken", walk("6", 20000, new Condition() {
            public boolean holds() {
                return GameScreen.findActorById(3) == null;
            }
        }));
        long end = System.currentTimeMillis() + 40000;
        while ((GameScreen.hero == hero || GameScreen.currentState != 17) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Actor2 back = GameScreen.hero;
        assertNotSame("he died and the level was retried", hero, back);
        // 385 to 399 is the band the retry must place him in, just left of the checkpoint at x
        // 400.
        assertTrue("at the checkpoint: " + (back.x >> 8), back.x >> 8 >= 385 && back.x >> 8 < 400);
        assertEquals(clip, back.params[10]);
        assertEquals(reserve, back.params[11]);
        assertEquals(items, back.params[16]);
        assertEquals("the ammo pickup taken before stays taken", null, GameScreen.findActorById(2));
        assertTrue("the health pickup taken after is back", GameScreen.findActorById(3) != null);
        // The left soft key opens the pause menu, and yes to restart (52) must then ignore the
        // checkpoint.
        GameRun.tap(-6);
        MenuTest.waitFor(12);
        MenuTest.answer(52, true);
        MenuTest.waitFor(17);
        assertEquals("restart in the pause menu starts from the beginning", 60, GameScreen.hero.x >> 8);
    }

    @Test
    public void c_shootingThroughToTheGoalClearsTheLevelAndShowsTheResults() throws Exception {
        play();
        // 5 and 6 together fire while walking right, for up to 60 s.
        assertTrue("the goal clears the level (state 19)", walk("56", 60000, new Condition() {
            public boolean holds() {
                return GameScreen.currentState == 19;
            }
        }));
        assertTrue("the enemy was shot dead", GameScreen.levelStats[1] >= 1);
        long end = System.currentTimeMillis() + 5000;
        // The results (21) must follow the clear within 5 s.
        while (GameScreen.currentState != 21 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the results follow", 21, GameScreen.currentState);
    }

    /** Then the next level: 0 does nothing until its pickup fills the meter, then strikes the enemy in view. */
    @Test
    public void d_theFullSpecialMeterStrikesTheEnemiesInViewAndEmpties() throws Exception {
        final Actor2 hero = play();
        // levelStats[8] counts enemies struck by the special.
        int struck = GameScreen.levelStats[8];
        GameRun.tap('0');
        assertEquals("0 does nothing while the meter is not full", struck, GameScreen.levelStats[8]);
        assertTrue("the pickup fills the meter", walk("6", 20000, new Condition() {
            public boolean holds() {
                return hero.params[21] >= 10;
            }
        }));
        GameRun.tap('0');
        // The meter drops to 0 and the kill adds one, so it reads 1 afterwards, not 0.
        assertEquals("the meter empties; the kill puts one back", 1, hero.params[21]);
        assertEquals("the enemy in view was struck", struck + 1, GameScreen.levelStats[8]);
    }
}
