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
        Game.waitFor(() -> canvas.state == -12, 5000);
        int seen = 0;
        while (Game.phase() == 22) {
            seen = Math.max(seen, (Integer) Game.get(canvas, "displayProgress"));
            Game.pause(10);
        }
        assertTrue("the bar reached 100 %", seen >= 182 || (Integer) Game.get(canvas, "displayProgress") >= 182);
        assertEquals(23, Game.phase());
        assertNotNull(Game.get(canvas, "titleImage"));
    }
}
