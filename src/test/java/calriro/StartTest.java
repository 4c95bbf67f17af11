/*
 * Launches the MIDlet and follows its start: state -10 on a 360 by 360 canvas, then loading phase
 * 22, then menu phase 23 with the title image loaded.
 */
package calriro;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoThenLoadingBarFillsThenMainMenu() throws Exception {
        Game.launch();
        GameCanvas canvas = GameMIDlet.canvas;
        assertEquals(360, canvas.getWidth());
        assertEquals(360, canvas.getHeight());
        assertEquals(-10, canvas.state);
        Game.waitFor(() -> canvas.state == -12 && Game.phase() == 22, 5000);
        // 182 counts as a full bar, so it is short on entering phase 22 and full by phase 23.
        assertTrue("the bar starts short", (Integer) Game.get(canvas, "displayProgress") < 182);
        Game.waitFor(() -> Game.phase() == 23, 5000);
        assertTrue("the bar reached 100 %", (Integer) Game.get(canvas, "displayProgress") >= 182);
        assertNotNull(Game.get(canvas, "titleImage"));
    }
}
