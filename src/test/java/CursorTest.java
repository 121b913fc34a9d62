/*
 * Starts the game with GameRun.start and polls shared GameScreen state until the needed data has
 * loaded, then checks Cursor's frame stepping, the sound channel's timing and the drawing of tile
 * layers. The polling tests wait up to 3000 rounds of 10 ms each. The layer test records drawTile
 * calls through a Sprite subclass instead of reading pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class CursorTest {

    /** A two-frame animation played twice shows 0, 1, 0, 1 one frame per 40 ms, then holds frame 1. */
    @Test
    public void animationLoopsThenEndsOnItsLastFrame() throws Exception {
        GameRun.start();
        for (int i = 0; i < 3000 && (GameScreen.sprites == null || GameScreen.sprites[9] == null); i++) {
            Thread.sleep(10);
        }
        Cursor c = new Cursor(GameScreen.sprites[9], 0, 0);
        // loops 2 means the two-frame animation plays twice before it holds.
        c.setAnimation(11, 2);
        assertEquals(2, c.frameCount());
        c.update(40);
        assertEquals(1, c.getFrame());
        c.update(40);
        assertEquals(0, c.getFrame());
        assertFalse(c.isFinished());
        // Three steps: frame 1, then 2 wraps with loops 0 to frame 1, then 2 again falls back to
        // 1.
        c.update(120);
        assertTrue(c.isFinished());
        assertEquals(1, c.getFrame());
    }

    /**
     * Sound 12 plays only with sound effects on, and its channel goes quiet after its 250 ms; a
     * sound not loaded yet is loaded and played.
     */
    @Test
    public void effectPlaysAsTheOptionSaysThenStops() throws Exception {
        GameRun.start();
        // Waits for state 3, by which point the menu's sounds have loaded.
        for (int i = 0; i < 3000 && GameScreen.currentState != 3; i++) {
            Thread.sleep(10);
        }
        // Music off, so the channel plays only the effect under test.
        GameScreen.musicOn = false;
        GameScreen.soundEffectsOn = false;
        GameScreen.playSound(12);
        assertFalse(Cursor.isPlaying(0));
        GameScreen.soundEffectsOn = true;
        GameScreen.playSound(12);
        assertEquals(12, Cursor.trackOf(0));
        assertTrue(Cursor.isPlaying(0));
        // 600 ms is well past the sound's 250 ms, so updateSound has had ticks to stop it.
        Thread.sleep(600);
        assertFalse(Cursor.isPlaying(0));
        assertFalse("the menu has not loaded sound 30", Cursor.isSoundLoaded(30));
        GameScreen.playSound(30);
        assertEquals("a failed play loads the sound from /23 and plays it again", 30, Cursor.trackOf(0));
        assertTrue(Cursor.isPlaying(0));
    }

    /** A scrolled layer draws its non-empty cells in view, a mirrored tile from the far edge of its cell. */
    @Test
    public void layerDrawsItsTilesAtTheScroll() throws Exception {
        GameRun.start();
        final StringBuffer drawn = new StringBuffer();
        Sprite sheet = new Sprite() {
            void drawTile(Graphics g, int tile, int x, int y, int flags) {
                drawn.append(tile).append('@').append(x).append(',').append(y).append('/').append(flags).append(' ');
            }
        };
        Cursor.setViewport(640, 360, 30, 30);
        // A 2 by 2 layer: row 0 holds tile 7 and an empty cell, row 1 holds 9 mirrored left-right
        // and 4 mirrored top-bottom.
        Cursor.loadLayer(2, new byte[] {0, 2, 0, 2}, new byte[] {7, (byte) 255, 9, 4}, new byte[] {0, 0, 1, 2}, sheet, 0, 16, 0, 0);
        Cursor.scrollLayer(2, 10, 5);
        // Passing a Graphics skips the clear-to-black path, so only the tile draws are recorded.
        Cursor.drawLayer(javax.microedition.lcdui.Image.createImage(640, 360).getGraphics(), 2);
        assertEquals(60, Cursor.getLayerWidth(2));
        assertEquals(255, Cursor.tileAt(2, 1, 0));
        // Tile 7 at cell (0, 0) lands at -10, -5; the empty cell is skipped.
        assertEquals("7@-10,-5/0 9@20,25/1 4@20,55/2 ", drawn.toString());
    }
}
