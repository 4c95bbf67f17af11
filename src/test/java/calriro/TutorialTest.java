package calriro;

import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void newGameWaitsInTheUnpaidCheckThenThePromptStartsStageOneOrTheTutorial() throws Exception {
        GameCanvas canvas = Game.menu();
        Game.key(Game.SELECT);
        assertEquals(-14, Game.phase());
        Game.pause(500);
        assertEquals("unpaid, the game waits in the check", -14, Game.phase());
        Game.setPaid();
        Game.waitFor(() -> Game.phase() == 27, 2000);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(-13, canvas.state);
        assertNull("the menu images are released", Game.get(canvas, "titleImage"));
        Game.waitFor(() -> Game.sceneState() == 22, 10000);
        assertEquals(1, (byte) (Byte) Game.get(Game.scene(), "stage"));

        // back to the menu through the pause menu, then the prompt's left key
        Game.key(Game.LEFT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        Game.waitFor(() -> canvas.state == -12 && Game.phase() == 23, 10000);
        Game.key(Game.SELECT);
        Game.waitFor(() -> Game.phase() == 27, 2000);
        Game.key(Game.LEFT_SOFT);
        assertEquals(-13, canvas.state);
        assertEquals(0, (byte) (Byte) Game.get(Game.scene(), "stage"));
        Game.waitFor(() -> Game.sceneState() == 20, 10000);
    }

    @Test
    public void theTutorialPlaysToItsEnd() throws Exception {
        GameCanvas canvas = Game.menu();
        Game.onStoppedGame(() -> {
            Game.scene().startTutorial();
            canvas.setState((byte) -13);
            return true;
        });
        Game.waitFor(() -> Game.sceneState() == 20, 10000);
        BattleScene scene = Game.scene();
        OrangeTank player = Game.player();
        assertEquals(175, player.x);
        assertEquals(437, player.y);
        assertTrue((Boolean) Game.get(scene, "dialogShown"));

        // phase 0: the controls dialog; phase 1: free driving, ended above y 384 for 10 health
        Game.key(Game.LEFT_SOFT);
        assertEquals(1, phase(scene));
        Game.hold(Game.UP, () -> phase(scene) == 2);
        assertEquals(player.maxHealth - 10, player.health);
        assertTrue(player.y < 384);

        // phase 2: two enemies and three type 42 buildings, up, left and right of the tank
        Game.key(Game.LEFT_SOFT);
        Game.fire(4);
        Game.key(Game.LEFT);
        Game.fire(5);
        Game.key(Game.RIGHT);
        Game.fire(7);
        Game.key(Game.UP);
        Game.fire(3);
        Game.waitFor(() -> phase(scene) == 3, 5000);
        assertTrue((Boolean) Game.get(scene, "dialogShown"));

        // phase 3: the live door kills the tank, which comes back at 143, 429; the power plant
        // below that point switches the door off
        Game.key(Game.LEFT_SOFT);
        Game.hold(Game.RIGHT, () -> player.isDead());
        Game.waitFor(() -> player.visible, 5000);
        assertEquals(143, player.x);
        assertEquals(429, player.y);
        Game.key(Game.DOWN);
        Game.fire(13);
        Game.waitFor(() -> phase(scene) == 4, 5000);
        assertTrue(((boolean[]) Game.get(scene, "doorDestroyed"))[0]);

        // phase 4: through the switched-off door to the base
        Game.key(Game.LEFT_SOFT);
        Game.hold(Game.UP, () -> player.y <= 376);
        Game.hold(Game.RIGHT, () -> player.x >= 330);
        assertFalse(player.isDead());
        Game.fire(23);
        Game.waitFor(() -> phase(scene) == 5, 5000);

        // phase 5: the left key starts stage 1 with upgrades cleared
        Game.key(Game.LEFT_SOFT);
        assertEquals(21, Game.sceneState());
        assertEquals(1, (byte) (Byte) Game.get(scene, "stage"));
        assertEquals(0, player.expGained);
        Game.waitFor(() -> Game.sceneState() == 22, 10000);
    }

    private static byte phase(BattleScene scene) throws Exception {
        return (Byte) Game.get(scene, "phase");
    }
}
