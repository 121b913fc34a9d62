import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays level 0 with keys through the real MIDlet, in this order: a wall, hits until death and
 * the retry (which also gives the last test a fresh level), the goal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static void tap(int key) throws InterruptedException {
        GloftMAHE.engine.keyPressed(key);
        Thread.sleep(120);
        GloftMAHE.engine.keyReleased(key);
        Thread.sleep(120);
    }

    private static void hold(int key, boolean down) {
        if (down) {
            GloftMAHE.engine.keyPressed(key);
        } else {
            GloftMAHE.engine.keyReleased(key);
        }
    }

    /** Taps 5 from wherever the game is (menus, the brief) until a level is in play. */
    private static Actor2 play() throws InterruptedException {
        GameRun.start();
        long end = System.currentTimeMillis() + 40000;
        while (!(GameScreen.currentState == 17 && GameScreen.hero != null) && System.currentTimeMillis() < end) {
            tap(GameScreen.activeEvent != null ? -7 : '5');
        }
        return GameScreen.hero;
    }

    /** Holds the keys until done holds (skipping any event with the right soft key) or ms pass. */
    private static boolean walk(String keys, long ms, Condition done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!done.holds() && System.currentTimeMillis() < end) {
                if (GameScreen.activeEvent != null || GameScreen.dialog != null) {
                    tap(-7);
                    tap('5');
                }
                for (int i = 0; i < keys.length(); i++) {
                    hold(keys.charAt(i), true);
                }
                Thread.sleep(20);
            }
        } finally {
            for (int i = 0; i < keys.length(); i++) {
                hold(keys.charAt(i), false);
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
        walk("2", 4000, new Condition() {
            public boolean holds() {
                return false;
            }
        });
        assertTrue("he walked up", hero.y >> 8 < startY);
        assertTrue("the solid rows stop his feet at y 180: " + (hero.y >> 8), hero.y >> 8 >= 180 && hero.y >> 8 < 185);
    }

    @Test
    public void b_enemyHitsLowerHealthUntilTheHeroDiesAndTheLevelIsRetried() throws Exception {
        final Actor2 hero = play();
        final int full = hero.stats[3];
        int retries = GameScreen.cooldowns[2];
        assertTrue("the enemy reached and hit him", walk("6", 30000, new Condition() {
            public boolean holds() {
                return hero.stats[3] < full;
            }
        }));
        assertTrue("the hit flashes the screen", GameScreen.flashTicks > 0 || GameScreen.cooldowns[5] > 0);
        long end = System.currentTimeMillis() + 30000;
        while ((GameScreen.hero == hero || GameScreen.currentState != 17) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame("state 20 built the level again", hero, GameScreen.hero);
        assertEquals(full, GameScreen.hero.stats[3]);
        assertEquals(retries + 1, GameScreen.cooldowns[2]);
    }

    @Test
    public void c_shootingThroughToTheGoalClearsTheLevelAndShowsTheResults() throws Exception {
        play();
        boolean results = walk("56", 60000, new Condition() {
            public boolean holds() {
                return GameScreen.currentState == 21;
            }
        });
        assertTrue("state 19 then 21 after the goal", results);
        assertTrue("the enemy was shot dead", GameScreen.cooldowns[1] >= 1);
    }
}
