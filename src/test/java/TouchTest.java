/*
 * Presses, drags and releases the pointer on the emulated 640x360 screen and watches
 * BaseCanvas.heldTicks to learn which key the game derived from each touch. keyDown busy-polls
 * that array and also records CommandQueue.selected at that moment. Tap points come from
 * CommandQueue's item geometry and sprite 9's frame widths where those exist. toMainMenu works
 * both on a fresh start and when an earlier test already reached the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Feeds pointer events to the real MIDlet and checks the key each touch gives. The menus come
 * first: once a level is in play the main menu cannot be reached again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

    /**
     * The heldTicks index of key 5.
     */
    private static final int FIVE = BaseCanvas.KEY_DIGIT0 + 5;

    /** The menu selection when the last key came (the next state may clear it). */
    private static int selectedAtKey;

    /** The index of the first key the game sees down within ms, or -1. */
    private static int keyDown(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Polls with no sleep, so a key held only briefly is not missed.
            for (int k = 0; k < BaseCanvas.heldTicks.length; k++) {
                if (BaseCanvas.heldTicks[k] > 0) {
                    selectedAtKey = CommandQueue.selected;
                    return k;
                }
            }
        }
        return -1;
    }

    /** Touches (x, y) for 150 ms and returns the key the touch then gives. */
    private static int tap(int x, int y) throws InterruptedException {
        GloftMAHE.engine.pointerPressed(x, y);
        Thread.sleep(150);
        GloftMAHE.engine.pointerReleased(x, y);
        // The key is looked for after release, for up to 1.5 s; the 400 ms after that lets the
        // game act on it before the next touch.
        int key = keyDown(1500);
        Thread.sleep(400);
        return key;
    }

    private static void await(int state) throws InterruptedException {
        for (int i = 0; i < 600 && GameScreen.currentState != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameScreen.currentState);
        Thread.sleep(600);
    }

    /** Taps the main menu row of the item with this text id (-1: the first row), a layout 5 box. */
    private static int tapMenuItem(int id) throws InterruptedException {
        int i = 0;
        while (id != -1 && (CommandQueue.itemIds[i] & 0xFFFFFFF) != id) {
            i++;
        }
        // Layout 5 places list row r at position 2r + 1, so item 2 with scrollOffset 0 is tapped
        // at position 5, at the centre given by itemX/itemWidth and itemY/itemHeight.
        int p = 2 * (i - CommandQueue.scrollOffset) + 1;
        int key = tap(CommandQueue.itemX(5, p) + CommandQueue.itemWidth(5, p) / 2,
                CommandQueue.itemY(5, p) + CommandQueue.itemHeight(5, p) / 2);
        // The row selected when the key arrived must be the one tapped.
        assertEquals(i, selectedAtKey);
        return key;
    }

    /** Answers the sound question with the right ("no") button and leaves the title with a tap. */
    private static void toMainMenu() throws InterruptedException {
        GameRun.start();
        for (int i = 0; i < 600 && GameScreen.currentState != 3 && GameScreen.currentState != 6; i++) {
            Thread.sleep(50);
        }
        if (GameScreen.currentState == 3) {
            Thread.sleep(600);
            // Half the width of sprite 9's frame 0, right of the centre x 320, lands on the right
            // (no) button; dialogChoice 0 confirms that no was taken.
            int w = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
            assertEquals(FIVE, tap(320 + w / 2, 191));
            assertEquals(0, GameScreen.dialogChoice);
            assertEquals(FIVE, tap(320, 100));
        }
        await(6);
    }

    @Test
    public void a_helpArrowsAndLevelSelectSwipeAndArrowsGiveTheirKeys() throws Exception {
        toMainMenu();
        assertEquals(FIVE, tapMenuItem(41));
        await(15);
        // Frame 10 of sprite 9 sizes the arrows: half a width outside x 50 and x 590 gives 4 and
        // 6, and (600, 330) gives the right soft key.
        int w = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(10, 0));
        assertEquals(BaseCanvas.KEY_DIGIT0 + 4, tap(50 - w / 2, 200));
        assertEquals(BaseCanvas.KEY_DIGIT0 + 6, tap(590 + w / 2, 200));
        assertEquals(BaseCanvas.KEY_SOFT_RIGHT, tap(600, 330));
        await(6);

        assertEquals(FIVE, tapMenuItem(19));
        await(7);
        // A 300 px drag left in 50 px steps every 40 ms; the key must appear while the finger is
        // still down, and holding 1 s more must still turn just one page.
        GloftMAHE.engine.pointerPressed(500, 150);
        for (int x = 450; x >= 200; x -= 50) {
            Thread.sleep(40);
            GloftMAHE.engine.pointerDragged(x, 150);
        }
        assertEquals("a swipe to the left gives 6", BaseCanvas.KEY_DIGIT0 + 6, keyDown(500));
        Thread.sleep(1000);
        GloftMAHE.engine.pointerReleased(200, 150);
        Thread.sleep(600);
        assertEquals("a held swipe turns one page", 1, GameScreen.selectedLevel);
        assertEquals(BaseCanvas.KEY_DIGIT0 + 4, tap(45 - w / 2, 170));
        assertEquals(0, GameScreen.selectedLevel);
        assertEquals(BaseCanvas.KEY_SOFT_RIGHT, tap(600, 330));
        await(6);
    }

    @Test
    public void b_inALevelThePadMovesTheHeroTheButtonFiresAndThePauseMenuTakesTaps() throws Exception {
        toMainMenu();
        // -1 taps the first row, which goes to loading (state 4); taps at the screen centre then
        // pass the loading screens until play.
        assertEquals(FIVE, tapMenuItem(-1));
        await(4);
        while (GameScreen.currentState == 4) {
            assertEquals(FIVE, tap(320, 180));
        }
        await(17);
        int y = GameScreen.hero.y;
        // (105, 170) lies in the pad's upper sector and (105, 257) at its centre; dragging between
        // them presses and releases 2 without lifting.
        GloftMAHE.engine.pointerPressed(105, 170);
        assertEquals("the pad's upper sector gives 2", BaseCanvas.KEY_DIGIT0 + 2, keyDown(500));
        Thread.sleep(500);
        GloftMAHE.engine.pointerDragged(105, 257);
        Thread.sleep(200);
        assertEquals("the centre lets go of 2", 0, BaseCanvas.heldTicks[BaseCanvas.KEY_DIGIT0 + 2]);
        GloftMAHE.engine.pointerDragged(105, 170);
        assertEquals("back in the sector gives 2 again", BaseCanvas.KEY_DIGIT0 + 2, keyDown(500));
        Thread.sleep(200);
        GloftMAHE.engine.pointerReleased(105, 170);
        assertTrue("the hero walked up", GameScreen.hero.y < y);
        Thread.sleep(200);
        assertEquals("lifting lets go of 2", 0, BaseCanvas.heldTicks[BaseCanvas.KEY_DIGIT0 + 2]);

        // (500, 300) is the action button, which gives 5 and lets go of it on release.
        GloftMAHE.engine.pointerPressed(500, 300);
        assertEquals(FIVE, keyDown(500));
        GloftMAHE.engine.pointerReleased(500, 300);
        Thread.sleep(200);
        assertEquals("the action button lets go of 5", 0, BaseCanvas.heldTicks[FIVE]);

        // (30, 75) gives the left soft key and opens the pause menu (12); in layout 6, position 3
        // asks to restart and position 1 returns to play.
        assertEquals(BaseCanvas.KEY_SOFT_LEFT, tap(30, 75));
        await(12);
        assertEquals(FIVE, tap(CommandQueue.centerX(6, 3), CommandQueue.centerY(6, 3)));
        assertTrue("restart asks first", GameScreen.dialogShown);
        int w = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
        assertEquals(FIVE, tap(320 + w / 2, 191));
        assertEquals(0, GameScreen.dialogChoice);
        Thread.sleep(600);
        assertFalse("no closes the question", GameScreen.dialogShown);
        assertEquals(FIVE, tap(CommandQueue.centerX(6, 1), CommandQueue.centerY(6, 1)));
        await(17);
    }
}
