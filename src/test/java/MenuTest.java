/*
 * Shares static helpers (waitFor, select, open, answer, startAt) that MenuExitTest and PlayTest
 * also call. The tests run in name order on one MIDlet, and each ends back in the main menu (state
 * 6) so the next can start there. select reads CommandQueue's selected row and item ids, masking
 * off the top four bits to get a text id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus driven with keys through the real MIDlet; the save starts with progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static void waitFor(int state) throws InterruptedException {
        // Polls up to 1500 times at 10 ms, about 15 s, then asserts and waits 400 ms more before
        // the caller's next key.
        for (int i = 0; i < 1500 && GameScreen.currentState != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, GameScreen.currentState);
        Thread.sleep(400);
    }

    /** Moves down the list to the item with this text id (the first key only shows the cursor). */
    static void select(int id) throws InterruptedException {
        // Stops after 30 presses, so a missing id ends at the assertion rather than looping; the
        // selected < 0 test keeps a hidden cursor (-1) from being used as an index.
        for (int i = 0; i < 30 && (CommandQueue.selected < 0 || (CommandQueue.itemIds[CommandQueue.selected] & 0xFFFFFFF) != id); i++) {
            GameRun.tap('8');
        }
        assertEquals(id, CommandQueue.itemIds[CommandQueue.selected] & 0xFFFFFFF);
    }

    static void open(int id, int state) throws InterruptedException {
        select(id);
        GameRun.tap('5');
        waitFor(state);
    }

    /** Opens the confirm dialog of item id and answers it; yes is UP then 5. */
    static void answer(int id, boolean yes) throws InterruptedException {
        select(id);
        GameRun.tap('5');
        // 700 ms for the confirm dialog to open before dialogShown is checked; without the 2 the 5
        // confirms the default no.
        Thread.sleep(700);
        assertTrue(GameScreen.dialogShown);
        if (yes) {
            GameRun.tap('2');
        }
        GameRun.tap('5');
        Thread.sleep(700);
    }

    /** Starts the MIDlet with progress saved, answers the sound question and opens the main menu. */
    static void startAt(byte[] save) throws InterruptedException {
        GameRun.start();
        // The record is written before state 3 is awaited, so the game reads this progress when it
        // leaves the logo.
        BaseCanvas.saveRecord("MAHE", save);
        waitFor(3);
        // The first 5 answers the sound question; the second, 700 ms later, leaves the title for
        // the main menu.
        GameRun.tap('5');
        Thread.sleep(700);
        GameRun.tap('5');
        waitFor(6);
    }

    @BeforeClass
    public static void startWithProgress() throws InterruptedException {
        byte[] save = new byte[Layout.saveSize];
        save[0] = 1;
        // Short 2 at offset 8 and 5 at the star-flags offset are the progress that
        // cResetProgressEmptiesTheSave later expects to find cleared to 0.
        BaseCanvas.writeShort(save, 8, (short) 2);
        save[Layout.starFlagsOffset] = 5;
        startAt(save);
    }

    @Test
    public void aMainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
        // Pairs of item text id and the state its screen must reach; -7, the right soft key,
        // brings each back to 6.
        int[][] entries = {{19, 7}, {40, 8}, {41, 15}, {42, 18}, {44, 26}};
        for (int i = 0; i < entries.length; i++) {
            open(entries[i][0], entries[i][1]);
            GameRun.tap(-7);
            waitFor(6);
        }
        answer(39, false);
        assertEquals(6, GameScreen.currentState);
    }

    @Test
    public void bPauseMenuScrollsToEveryEntryAndEachIsLeft() throws Exception {
        // Item 50 starts a load (state 4); 5 is tapped every 300 ms, up to 50 times, until play
        // (17).
        open(50, 4);
        for (int i = 0; i < 50 && GameScreen.currentState != 17; i++) {
            GameRun.tap('5');
            Thread.sleep(300);
        }
        waitFor(17);
        int[][] screens = {{40, 13}, {41, 16}};
        for (int i = 0; i < screens.length; i++) {
            // -6, the left soft key, opens the pause menu (12); the two -7 presses close the
            // sub-screen and then the pause menu.
            GameRun.tap(-6);
            waitFor(12);
            open(screens[i][0], screens[i][1]);
            GameRun.tap(-7);
            waitFor(12);
            GameRun.tap(-7);
            waitFor(17);
        }
        GameRun.tap(-6);
        waitFor(12);
        answer(52, false);
        answer(43, false);
        // Moving down to items 52 and 43 has scrolled the pause list by 3 rows.
        assertEquals(3, CommandQueue.scrollOffset);
        open(51, 17);
        GameRun.tap(-6);
        waitFor(12);
        // Yes to 38 leaves the level and returns to the main menu.
        answer(38, true);
        waitFor(6);
    }

    @Test
    public void cResetProgressEmptiesTheSave() throws Exception {
        open(40, 8);
        // Four items while progress exists; after the reset the list has three.
        assertEquals(4, CommandQueue.itemCount);
        answer(46, true);
        byte[] save = BaseCanvas.loadBytes("MAHE");
        assertEquals(0, BaseCanvas.readShort(save, 8));
        assertEquals(0, BaseCanvas.readShort(save, Layout.starFlagsOffset));
        assertEquals(3, CommandQueue.itemCount);
        GameRun.tap('5');
        Thread.sleep(700);
        GameRun.tap(-7);
        waitFor(6);
    }

    @Test
    public void dVibrationToggleIsSavedAndReadBack() throws Exception {
        // Byte 5 of the record holds the vibration flag as 0 or 1, so one toggle turns before into
        // 1 - before.
        int before = BaseCanvas.loadBytes("MAHE")[5];
        open(40, 8);
        select(47);
        GameRun.tap('5');
        Thread.sleep(200);
        assertEquals(1 - before, BaseCanvas.loadBytes("MAHE")[5]);
        GameRun.tap(-7);
        waitFor(6);
        // A restart reads the record again when it leaves the logo (loadProgress).
        boolean vibration = GameScreen.vibrationOn;
        // Flipping the field first means the assertion passes only if loadProgress really read the
        // saved value back.
        GameScreen.vibrationOn = !vibration;
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(vibration, GameScreen.vibrationOn);
    }
}
