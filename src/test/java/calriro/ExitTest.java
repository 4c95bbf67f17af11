/*
 * Checks that selecting the main menu's last entry, reached by wrapping up from index 0, stops the
 * game thread.
 */
package calriro;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        GameCanvas canvas = Game.menu();
        Thread thread = (Thread) Game.get(canvas, "gameThread");
        Game.key(Game.UP);
        assertEquals(6, canvas.menuIndex);
        Game.press(Game.SELECT);   // the press ends the MIDlet, so no release follows
        // The bounded wait makes a thread that keeps running fail the assertion below instead of
        // hanging the test.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertFalse((Boolean) Game.get(canvas, "isRunning"));
    }
}
