/*
 * Drives the main menu and its sub-screens with real key events through Game and checks indices,
 * phases and pixels. Each test starts from Game.menu(), so it finds the menu at phase 23 whatever
 * the previous test left. A pause or an unsupported screen size freezes the static frame counter.
 */
package calriro;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.impl.Rectangle;

public class MenuTest {

    @Test
    public void upAndDownMoveOverTheReachableEntriesAndWrap() throws Exception {
        GameCanvas canvas = Game.menu();
        // From index 0, each DOWN steps to 1, 3, 5, 6 and back to 0, so indices 2 and 4 are never
        // reached.
        int[] down = {1, 3, 5, 6, 0};
        for (int expected : down) {
            Game.key(Game.DOWN);
            assertEquals(expected, canvas.menuIndex);
        }
        // UP from 0 wraps to the last entry, 6, then steps back to 5.
        Game.key(Game.UP);
        assertEquals(6, canvas.menuIndex);
        Game.key(Game.UP);
        assertEquals(5, canvas.menuIndex);
    }

    @Test
    public void helpAndAboutScrollTheirBackgroundAndRightSoftKeyReturns() throws Exception {
        GameCanvas canvas = Game.menu();
        // Two DOWNs reach index 3, whose select opens phase 24 with a background scrolling left.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertEquals(24, Game.phase());
        Game.waitFor(() -> (Integer) Game.get(canvas, "scrollX") < -8, 2000);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(23, Game.phase());
        assertEquals(0, canvas.menuIndex);
        // Back at index 0, three DOWNs give 1, 3 and 5; there the left soft key opens phase 25,
        // which scrolls up.
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.LEFT_SOFT);
        assertEquals(25, Game.phase());
        Game.waitFor(() -> (Integer) Game.get(canvas, "scrollY") < -8, 2000);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(23, Game.phase());
    }

    @Test
    public void continueShowsThreeFreeSlotsOnANewStore() throws Exception {
        Game.menu();
        // The store is deleted after menu(), so the continue list opens on a store with no
        // records.
        Game.clearSaves();
        Game.openSaves();
        assertArrayEquals(new boolean[] {false, false, false}, BattleScene.savedSlots);
        Game.key(Game.SELECT);
        assertEquals("a free slot starts nothing", 28, Game.phase());
        // Save slots clamp at 0 and 2 instead of wrapping like the main menu.
        Game.key(Game.UP);
        assertEquals("the first slot stays", 0, (byte) (Byte) Game.get(GameMIDlet.canvas, "saveSlot"));
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals("the last slot stays", 2, (byte) (Byte) Game.get(GameMIDlet.canvas, "saveSlot"));
        Game.key(Game.RIGHT_SOFT);
        assertEquals(23, Game.phase());
    }

    @Test
    public void hidingPausesUnderABandAndAnyKeyResumes() throws Exception {
        GameCanvas canvas = Game.menu();
        canvas.hideNotify();
        // frameCounter is static, so an unchanged value across 400 ms shows that no frame ran.
        int frame = GameCanvas.frameCounter;
        Game.pause(400);
        assertEquals("nothing advances", frame, GameCanvas.frameCounter);
        int[] screen = Game.screen();
        assertEquals(0, Game.pixel(screen, 2, 182));
        // The first key only clears the pause; only the second moves the menu.
        Game.key(Game.DOWN);
        assertFalse(GameMIDlet.paused);
        assertEquals("the resuming key does nothing else", 0, canvas.menuIndex);
        Game.key(Game.DOWN);
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void aScreenOtherThan360SquareShowsTheTurnMessage() throws Exception {
        GameCanvas canvas = Game.menu();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle full = display.getDisplayRectangle();
        try {
            display.setDisplayRectangle(new Rectangle(0, 0, 360, 300));
            display.setDisplayPaintable(new Rectangle(0, 0, 360, 300));
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            int frame = GameCanvas.frameCounter;
            Game.pause(300);
            assertEquals("the game waits", frame, GameCanvas.frameCounter);
            int[] screen = Game.screen();
            // The row band from 75 starts a quarter of the way down the 300-high screen, and the
            // columns from 90 start a quarter of the way across its 360 width.
            assertTrue("the message is drawn at a quarter of the screen", Game.redIn(screen, 90, 75, 300, 95));
            assertEquals(0, Game.pixel(screen, 5, 200));
        } finally {
            display.setDisplayRectangle(full);
            display.setDisplayPaintable(full);
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        }
        // Waiting for a fresh frame after the restore lets the next test find the game running
        // again.
        int frame = GameCanvas.frameCounter;
        Game.waitFor(() -> GameCanvas.frameCounter > frame, 2000);
    }
}
