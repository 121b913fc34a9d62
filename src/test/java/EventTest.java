/*
 * Plays level 0 until the hero first walks into an event. It then checks the dialogue the event
 * opens, the step forward with 5, and the skip with the right soft key (-7), including the sound
 * track the skip leaves on the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {

    /**
     * On level 0 the hero walks right into the first trigger: its event opens the dialogue at
     * line 0; 5 advances it to line 1 and the right soft key skips the rest of the event, with the
     * skip sound (21).
     */
    @Test
    public void walkingIntoAnEventOpensADialogueThatAdvancesAndSkips() throws Exception {
        GameRun.start();
        long end = System.currentTimeMillis() + 30000;
        // Taps 5 through the start screens and menus until play (state 17) with a hero present.
        while (!(GameScreen.currentState == 17 && GameScreen.hero != null) && System.currentTimeMillis() < end) {
            GameRun.tap('5');
        }
        GameScreen.soundEffectsOn = true; // sound effects on
        GameRun.tap('5');
        // 6 is held, not tapped, until an event with a dialogue appears and is released only then,
        // so the hero walks right only as far as the trigger.
        GloftMAHE.engine.keyPressed('6');
        end = System.currentTimeMillis() + 20000;
        while (!(GameScreen.activeEvent != null && GameScreen.dialog != null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GloftMAHE.engine.keyReleased('6');
        ActiveEvent event = GameScreen.activeEvent;
        DialogueBox box = GameScreen.dialog;
        assertTrue("an event opened a dialogue", event != null && box != null);
        assertTrue(event.isRunning() && event.skippable && !event.interactive);
        // The pause lets the dialogue settle before its text id is read.
        Thread.sleep(1000);
        assertEquals(0, box.getTextId());
        GameRun.tap('5');
        Thread.sleep(500);
        assertEquals(1, box.getTextId());
        GameRun.tap(-7);
        Thread.sleep(300);
        assertNull(GameScreen.activeEvent);
        assertNull(GameScreen.dialog);
        assertTrue(event.isDone() && event.skipped);
        assertEquals(21, Cursor.trackOf(0));
    }
}
