/*
 * Drives the game through the Game test helper to check what follows or interrupts a battle: the
 * pause menu, the minimap, skill study after a win, saving to and loading from the three slots,
 * and the closing after stage nine. Each test starts a stage or the menu, sends key codes, then
 * reads scene state numbers, private scene fields and the stored records. The values they expect
 * are 22 for the running battle, 23 for the pause menu, 24 for skill study, 27 for the minimap and
 * 29 for a confirm dialog. The main menu shows as canvas state -12 with phase 23.
 */
package calriro;

import static org.junit.Assert.*;

import org.junit.Test;

public class AfterBattleTest {

    /**
     * Seven zero upgrade levels, one for each skill that skill study cycles through.
     */
    private static final byte[] NONE = new byte[7];

    @Test
    public void thePauseMenuStopsTheBattleAndItsEntriesContinueOrLeave() throws Exception {
        Game.play(1, NONE, 0);
        BattleScene scene = Game.scene();
        EnemyTank enemy = Game.enemies()[1];
        Game.key(Game.LEFT_SOFT);
        assertEquals(23, Game.sceneState());
        // The enemy's position is taken once the pause menu is up, so the equality 500 ms later
        // shows that nothing moved while it stayed open.
        int x = enemy.x;
        int y = enemy.y;
        Game.pause(500);
        assertEquals("the battle stands still", x + "," + y, enemy.x + "," + enemy.y);
        // The menu has two entries and wraps both ways: down from 0 gives 1, down again wraps to
        // 0, and up does the same in reverse.
        int[] moves = {Game.DOWN, Game.DOWN, Game.UP, Game.UP};
        int[] expected = {1, 0, 1, 0};
        for (int i = 0; i < moves.length; i++) {
            Game.key(moves[i]);
            assertEquals(expected[i], (byte) (Byte) Game.get(scene, "miniMenuIndex"));
        }
        // Entry 0 resumes, so the state goes back to 22 and the enemy must be seen moving again
        // within 3 s.
        Game.key(Game.SELECT);
        assertEquals(22, Game.sceneState());
        Game.waitFor(() -> enemy.x != x || enemy.y != y, 3000);

        // Reopening the menu and choosing entry 1 leaves the battle for the main menu.
        Game.key(Game.LEFT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        Game.waitFor(() -> GameMIDlet.canvas.state == -12 && Game.phase() == 23, 10000);
    }

    @Test
    public void theMinimapShowsTheBasePowerPlantAndPlayerOverTheBattle() throws Exception {
        Game.play(1, NONE, 0);
        // The right soft key opens the minimap over the battle, and pressed again it returns to
        // state 22 with the scene's paused flag cleared.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(27, Game.sceneState());
        Game.pause(200);
        int[] screen = Game.screen();
        // 30x30 tiles at 5 pixels a tile: a 150 square at 105, 85
        assertEquals("the base", 0xff0000, Game.pixel(screen, 105 + 50, 85 + 50));
        assertEquals("the power plant", 0xffff00, Game.pixel(screen, 105 + 10, 85 + 55));
        assertEquals("the player", 0x00ff00, Game.pixel(screen, 105 + 25, 85 + 50));
        // Outside the minimap square the battle's last picture, here the HUD's grey, must still be
        // on screen.
        assertEquals("the battle around it", 0x464646, Game.pixel(screen, 5, 305));
        Game.key(Game.RIGHT_SOFT);
        assertEquals(22, Game.sceneState());
        assertFalse((Boolean) Game.get(Game.scene(), "paused"));
    }

    @Test
    public void skillStudyWrapsAndBuysLevelsWithinExpAndTheCap() throws Exception {
        // Stage 1 with the strong upgrades and 2000 exp to spend once it is won.
        Game.play(1, Game.STRONG, 2000);
        Game.winStageOne();
        Game.waitFor(() -> Game.sceneState() == 24, 6000);
        BattleScene scene = Game.scene();
        OrangeTank player = Game.player();
        // Up from 0 wraps to the last skill, 6, and down wraps back to 0; key codes 56 and 50 are
        // the number keys 8 and 2, which move down and up like the arrows.
        int[] keys = {Game.UP, Game.DOWN, 56, 50, Game.DOWN};
        int[] expected = {6, 0, 1, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
            assertEquals(expected[i], (byte) (Byte) Game.get(scene, "skillIndex"));
        }
        // Each level of skill 1 costs more: 150 for the first, then 450 and 750 through key 53
        // (number key 5), leaving 2000 - 1350 = 650 exp and base speed 6.
        Game.key(Game.SELECT);
        assertEquals(2000 - 150, player.expGained);
        assertEquals(1, player.upgradeLevels[1]);
        Game.key(53);
        Game.key(53);
        assertEquals(3, player.upgradeLevels[1]);
        assertEquals(6, player.baseSpeed);
        assertEquals(2000 - 150 - 450 - 750, player.expGained);
        // The fourth level would cost 1350, more than the 650 left, so the level stays at 3.
        Game.key(53);
        assertEquals("1350 is more than the exp left", 3, player.upgradeLevels[1]);
        // Skill 3 is already at its cap of 4 under Game.STRONG, so selecting it spends nothing and
        // exp stays at 650.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertEquals("power is at its top level", 4, player.upgradeLevels[3]);
        assertEquals(650, player.expGained);

        // Left soft shows the save prompt and right soft declines it; stage 2 then loads with the
        // bought speed of 6 in force.
        Game.key(Game.LEFT_SOFT);
        assertTrue((Boolean) Game.get(scene, "savePromptShown"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.sceneState() == 22, 10000);
        assertEquals(2, (byte) (Byte) Game.get(scene, "stage"));
        assertEquals(6, player.speed);
    }

    @Test
    public void savingWritesAFreeSlotAndTheNextStageLoads() throws Exception {
        // Slot 0 turns out used once the stage is played, so the save goes to slot 1, the first
        // free one. Record 1 holds a used flag per slot, and each slot's record sits two above its
        // slot number.
        Game.clearSaves();
        Game.play(1, Game.STRONG, 0);
        Game.winStageOne();
        Game.waitFor(() -> Game.sceneState() == 24, 6000);
        Game.key(Game.LEFT_SOFT);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.sceneState() == 21, 3000);
        assertArrayEquals(new boolean[] {true, true, false}, BattleScene.savedSlots);
        assertArrayEquals(new byte[] {1, 1, 0}, Game.record(1));
        // The slot's last byte is the stage to continue from, and byte 3 is the power level of 4
        // that Game.STRONG gives.
        byte[] slot = Game.record(3);
        assertEquals("the stage after the one won", 2, slot[slot.length - 1]);
        assertEquals(4, slot[3]);
        Game.waitFor(() -> Game.sceneState() == 22, 10000);
        assertEquals(2, (byte) (Byte) Game.get(Game.scene(), "stage"));
    }

    @Test
    public void withAllSlotsUsedTheOverwriteDialogPicksOneThenTheMenuOpens() throws Exception {
        // Slots 1 and 2 are saved here and play uses slot 0, so no slot is free and saving opens
        // the overwrite dialog, state 29.
        Game.clearSaves();
        Game.save(1, NONE, 0, 5);
        Game.save(2, NONE, 0, 6);
        Game.play(1, Game.STRONG, 0);
        Game.winStageOne();
        Game.waitFor(() -> Game.sceneState() == 24, 6000);
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.LEFT_SOFT);
        assertEquals(29, Game.sceneState());
        // Three downs end on slot 2; up then picks slot 1, which left soft overwrites with stage 2
        // before the menu opens.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(2, (byte) (Byte) Game.get(Game.scene(), "saveSelection"));
        Game.key(Game.UP);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor(() -> GameMIDlet.canvas.state == -12 && Game.phase() == 23, 10000);
        byte[] slot = Game.record(3);
        assertEquals(2, slot[slot.length - 1]);
        slot = Game.record(4);
        assertEquals("the other slots stay", 6, slot[slot.length - 1]);
        assertArrayEquals(new byte[] {1, 1, 1}, Game.record(1));
    }

    @Test
    public void afterStageNineAllStagesAreClearedAndTheMenuOpens() throws Exception {
        // Winning stage 9 shows the closing text in red, state 30, and then returns to the menu.
        Game.play(9, Game.STRONG, 0);
        Game.moveTo(175, 376);
        Game.winStageOne();
        Game.waitFor(() -> Game.sceneState() == 30, 6000);
        int[] screen = Game.screen();
        assertTrue("the closing text", Game.redIn(screen, 100, 110, 260, 125));
        Game.waitFor(() -> GameMIDlet.canvas.state == -12 && Game.phase() == 23, 10000);
    }

    @Test
    public void continueLoadsTheChosenSlotWithItsStageUpgradesAndExp() throws Exception {
        // Only slot 1 is saved: upgrade levels 1 and 2 for skills 0 and 1, 777 exp and stage 4.
        Game.menu();
        Game.clearSaves();
        Game.save(1, new byte[] {1, 2, 0, 0, 0, 0, 0}, 777, 4);
        Game.openSaves();
        assertArrayEquals(new boolean[] {false, true, false}, BattleScene.savedSlots);
        // The selection starts on slot 0, which is free, so SELECT keeps phase 28; down moves to
        // slot 1 and left soft loads it.
        Game.key(Game.SELECT);
        assertEquals("a free slot does nothing", 28, Game.phase());
        Game.key(Game.DOWN);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.sceneState() == 22, 10000);
        OrangeTank player = Game.player();
        assertEquals(4, (byte) (Byte) Game.get(Game.scene(), "stage"));
        assertEquals(777, player.expGained);
        // Range level 1 gives base range 180, and speed level 2 gives 5, one below the 6 that
        // three levels gave in the skill study test.
        assertEquals(180, player.baseRange);
        assertEquals(5, player.baseSpeed);
        assertEquals(148, player.x);
        assertEquals(576, player.y);
    }

    @Test
    public void zeroDeletesAUsedSlotOnceConfirmed() throws Exception {
        Game.menu();
        Game.clearSaves();
        Game.save(0, NONE, 0, 3);
        Game.openSaves();
        // Key 48 (number key 0) on a used slot opens the confirm dialog. Right soft cancels and
        // keeps the slot, while left soft deletes it and clears its flag in record 1.
        Game.key(48);
        assertEquals(29, Game.phase());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(28, Game.phase());
        assertTrue(BattleScene.savedSlots[0]);
        Game.key(48);
        Game.key(Game.LEFT_SOFT);
        assertEquals(28, Game.phase());
        assertFalse(BattleScene.savedSlots[0]);
        assertArrayEquals(new byte[] {0, 0, 0}, Game.record(1));
        Game.key(48);
        assertEquals("a free slot has nothing to delete", 28, Game.phase());
    }
}
