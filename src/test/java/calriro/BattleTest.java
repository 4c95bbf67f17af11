/*
 * Plays stage 1 through the Game helper to check the battle itself: loading and scrolling,
 * shooting and reloading, kills with their exp and drops, the enemy spawners, wall collisions,
 * pickups, the power plant's door, and the win and loss endings. Tests park enemies where they
 * need them through standStill, which edits a tank inside Game.onStoppedGame. They then drive the
 * player with held or pressed keys and poll scene fields until the expected change happens or a
 * timeout passes. Pixel checks subtract the camera position, because everything is drawn at its
 * map position minus the view's.
 */
package calriro;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BattleTest {

    private static final byte[] NONE = new byte[7];

    /** Puts an enemy at a point where it neither moves nor, with range 0, fires. */
    private static void standStill(Tank tank, int x, int y) throws Exception {
        Game.onStoppedGame(() -> {
            tank.setPosition(x, y);
            // Speed 0 makes every step of Tank.move land where the tank already stands. Range 0
            // fails both range tests in EnemyTank.update, so the tank never lines up to fire,
            // though it may still turn in place.
            tank.speed = 0;
            tank.range = 0;
            return true;
        });
    }

    /**
     * Construction health is a private field, read by its name.
     */
    private static int health(ConstructionSprite construction) throws Exception {
        return (Integer) Game.get(construction, "health");
    }

    @Test
    public void aStageLoadsAndShowsTheBattleAndDrivingScrollsUntilAWallStops() throws Exception {
        Game.menu();
        Game.clearSaves();
        Game.save(0, NONE, 0, 1);
        Game.openSaves();
        // Slot 0 is the one selected first, so SELECT loads its stage 1.
        Game.key(Game.SELECT);
        Game.waitFor(() -> Game.sceneState() == 21, 2000);
        int seen = 0;
        // Samples loadProgress every 5 ms while state 21 lasts: some nonzero value must be seen,
        // and the value must end at 182 or more.
        while (Game.sceneState() == 21) {
            seen = Math.max(seen, (Integer) Game.get(Game.scene(), "loadProgress"));
            Game.pause(5);
        }
        assertTrue(seen > 0);
        assertEquals(22, Game.sceneState());
        assertTrue((Integer) Game.get(Game.scene(), "loadProgress") >= 182);

        OrangeTank player = Game.player();
        EnemyTank enemy = Game.enemies()[0];
        standStill(enemy, 100, 440);
        int[] screen = Game.screen();
        Camera camera = Game.camera();
        assertEquals(0x325a32, Game.pixel(screen, 100, 50));
        assertEquals("the player", 0xff8c00, Game.pixel(screen, 175 - camera.x, 362 - camera.y));
        // The enemy stands at 100, 440, and a tank is drawn with its bottom at y, so the point 10
        // pixels above its bottom falls inside its sprite.
        assertEquals("an enemy", 0xb42828, Game.pixel(screen, 100 - camera.x, 430 - camera.y));
        assertEquals("a crate", 0x8c6e46, Game.pixel(screen, 175 - camera.x, 270 - camera.y));
        assertEquals("the base", 0xa03c3c, Game.pixel(screen, 370 - camera.x, 340 - camera.y));
        assertEquals("the HUD", 0x464646, Game.pixel(screen, 5, 305));

        int cameraX = camera.x;
        // Driving right until x reaches 191 must move the view along with the player.
        Game.hold(Game.RIGHT, () -> player.x >= 191);
        assertTrue("the view follows", camera.x > cameraX);
        // The tank's box ends at y - 1, so from y 384 the next step would reach into the wall row
        // below and canStand refuses it; 300 ms later y must still be 384.
        Game.hold(Game.DOWN, () -> player.y >= 384);
        Game.pause(300);
        assertEquals("the wall below stops it", 384, player.y);
    }

    @Test
    public void shotsBurstOnBuildingsAndWallsAndAnEmptyMagazineReloads() throws Exception {
        Game.play(1, NONE, 0);
        OrangeTank player = Game.player();
        ConstructionSprite crate = Game.constructions()[6];
        // One shot leaves the crate at 40 health, with the crate-hit effect showing and 9 of the
        // 10 rounds left.
        Game.fire(1);
        Game.waitFor(() -> health(crate) == 40, 2000);
        assertTrue(((AnimatedSprite[]) Game.get(Game.scene(), "hitEffect2"))[0].active);
        assertEquals(9, player.weapon.ammo);

        // Facing down, the next shot bursts on a wall, which hitEffect5 shows.
        Game.key(Game.DOWN);
        Game.fire(1);
        Game.waitFor(() -> ((AnimatedSprite[]) Game.get(Game.scene(), "hitEffect5"))[0].active, 2000);
        // Eight more shots empty the magazine (1 + 1 + 8 = 10) and start the reload. SELECT then
        // fires nothing, because Weapon.isReady stays false until the reload refills the magazine
        // to 10.
        Game.fire(8);
        assertEquals(0, player.weapon.ammo);
        assertTrue(player.weapon.reloading);
        Game.key(Game.SELECT);
        assertEquals(0, player.weapon.ammo);
        Game.waitFor(() -> player.weapon.ammo == 10, 4000);
        assertFalse(player.weapon.reloading);
    }

    @Test
    public void aKillGivesItsExpDoubledUnderTheDoubleExpBoostAndMayDropAPickup() throws Exception {
        Game.play(1, NONE, 0);
        OrangeTank player = Game.player();
        EnemyTank first = Game.enemies()[0];
        // A drop chance of 100 makes this kill certain to drop a pickup.
        first.dropChance = 100;
        standStill(first, 175, 340);
        // Two shots kill it, the first leaving 40 health; a new tank then fills the freed enemy
        // slot, and the kill is worth 50 exp.
        Game.fire(1);
        Game.waitFor(() -> first.health == 40, 2000);
        Game.fire(1);
        Game.waitFor(() -> Game.enemies()[0] != first, 2000);
        assertEquals(50, player.expGained);
        assertEquals(1, ((Vector<?>) Game.get(Game.scene(), "pickups")).size());

        Game.fire(2);   // the crate above drops the double-exp boost
        // Driving up collects the double-exp pickup, so the second kill of a 50-exp tank adds 100,
        // for a total of 150.
        Game.hold(Game.UP, () -> player.doubleExpActive);
        EnemyTank second = Game.enemies()[1];
        standStill(second, 175, 200);
        Game.fire(2);
        Game.waitFor(() -> Game.enemies()[1] != second, 3000);
        assertEquals(50 + 2 * 50, player.expGained);
    }

    @Test
    public void enemiesSpawnFromTheirSpawnerShootTheHeroAndAFallenSpawnerStops() throws Exception {
        Game.play(1, Game.STRONG, 0);
        OrangeTank player = Game.player();
        BattleScene scene = Game.scene();
        EnemyTank first = Game.enemies()[0];
        // After 300 ms no schedule row has been used, because both enemy slots are filled.
        Game.pause(300);
        assertEquals("both slots are taken, so no row is used", 0, (int) (Integer) Game.get(scene, "scheduleIndex"));
        standStill(first, 175, 340);
        Game.fire(1);
        // The kill frees slot 0, and the spawner refills it at 544, 672 with spawnIndex 0, using
        // schedule row 0.
        Game.waitFor(() -> Game.enemies()[0] != null && Game.enemies()[0] != first, 3000);
        EnemyTank spawned = Game.enemies()[0];
        assertEquals(544, spawned.x);
        assertEquals(672, spawned.y);
        assertEquals(0, spawned.spawnIndex);
        assertEquals(1, (int) (Integer) Game.get(scene, "scheduleIndex"));
        assertEquals(2, ((int[]) Game.get(scene, "aliveCount"))[0]);

        int health = player.health;
        EnemyTank shooter = Game.enemies()[1];
        // The shooter keeps its range and sits at x 175 like the player, so dx is 0, under half
        // its width, and EnemyTank.update turns it along y and fires.
        Game.onStoppedGame(() -> {
            shooter.setPosition(175, 330);
            shooter.speed = 0;
            return true;
        });
        Game.waitFor(() -> player.health < health, 5000);

        // Up to 20 shots, 150 ms apart, bring construction 1 to state 4, which marks spawner 0 as
        // destroyed.
        Game.moveTo(520, 740);
        ConstructionSprite spawner = Game.constructions()[1];
        for (int i = 0; i < 20 && spawner.state != 4; i++) {
            Game.fire(1);
            Game.pause(150);
        }
        assertEquals(4, spawner.state);
        assertTrue(((boolean[]) Game.get(scene, "spawnDestroyed"))[0]);
        int index = (Integer) Game.get(scene, "scheduleIndex");
        EnemyTank last = Game.enemies()[1];
        // With its spawner gone, the last tank's death leaves slot 1 empty and the schedule index
        // unchanged.
        standStill(last, 520, 680);
        Game.fire(1);
        Game.waitFor(() -> Game.enemies()[1] == null, 3000);
        Game.pause(500);
        assertNull("no tank replaces it", Game.enemies()[1]);
        assertEquals(index, (int) (Integer) Game.get(scene, "scheduleIndex"));
    }

    @Test
    public void anEnemyThatAWallStopsTurns() throws Exception {
        Game.play(1, NONE, 0);
        EnemyTank enemy = Game.enemies()[0];
        // The enemy starts at 175, 448 heading up with range 0, so only move and the turning rules
        // act on it.
        Game.onStoppedGame(() -> {
            enemy.setPosition(175, 448);
            enemy.setDirection((byte) -1);
            enemy.moving = true;
            enemy.range = 0;
            return true;
        });
        // A blocked step clears moving, and EnemyTank.update then draws a new direction; the top
        // of its box, y - height, must not have crossed 416.
        Game.waitFor(() -> enemy.direction != -1, 800);
        assertTrue("the wall above held it", enemy.y - enemy.height >= 416);
    }

    @Test
    public void eachPickupGivesItsBoostAndShowsItsLabel() throws Exception {
        Game.play(1, Game.STRONG, 0);
        OrangeTank player = Game.player();
        // Damage comes first, so the repair pickup has health to restore.
        player.takeDamage(150);
        // Both enemies are parked far away at 800, 800 and 850, 800, so they cannot get in the
        // way.
        standStill(Game.enemies()[0], 800, 800);
        standStill(Game.enemies()[1], 850, 800);
        // The five crates stand 32 pixels apart, from 111 to 239, and x maps to construction index
        // 4 + (x - 111) / 32, so 111 is index 4 and 239 is index 8.
        int[] xs = {175, 143, 111, 207, 239};
        for (int x : xs) {
            if (x < player.x) {
                Game.hold(Game.LEFT, () -> player.x <= x);
            } else if (x > player.x) {
                Game.hold(Game.RIGHT, () -> player.x >= x);
            }
            Game.key(Game.UP);
            Game.fire(1);
            Game.waitFor(() -> Game.constructions()[4 + (x - 111) / 32].state == 4, 3000);
        }
        Game.waitFor(() -> ((Vector<?>) Game.get(Game.scene(), "pickups")).size() == 5, 3000);
        // After the last crate at 239, the player drives up to y 290 and then left past all five
        // pickups to x 105, recording every effect label type shown on the way.
        Game.hold(Game.UP, () -> player.y <= 290);
        boolean[] labels = new boolean[5];
        Game.press(Game.LEFT);
        try {
            Game.waitFor(() -> {
                for (byte type : player.effectType) {
                    labels[type] = true;
                }
                return player.x <= 105;
            }, 10000);
        } finally {
            Game.release(Game.LEFT);
        }
        assertTrue(((Vector<?>) Game.get(Game.scene(), "pickups")).isEmpty());
        // Each pickup has had its effect as Pickup.applyTo gives it: health 250 after the repair,
        // wudi, double exp, speed plus 2 and range plus 50.
        assertEquals(250, player.health);
        assertTrue(player.isWudi());
        assertTrue(player.doubleExpActive);
        assertEquals(player.baseSpeed + 2, player.speed);
        assertEquals(player.baseRange + 50, player.range);
        assertTrue("health, wudi and double-exp labels", labels[1] && labels[3] && labels[4]);
    }

    @Test
    public void aLiveDoorStopsBulletsUntilItsPowerPlantFalls() throws Exception {
        Game.play(1, Game.STRONG, 0);
        ConstructionSprite base = Game.constructions()[0];
        // Facing right, two shots hit the live door, and the base keeps its 900 health.
        Game.key(Game.RIGHT);
        Game.fire(2);
        Game.pause(800);
        assertEquals(900, health(base));
        // Five shots to the left destroy the power plant, which takes down the door and stops its
        // animation.
        Game.key(Game.LEFT);
        Game.fire(5);
        Game.waitFor(() -> ((boolean[]) Game.get(Game.scene(), "doorDestroyed"))[0], 3000);
        assertFalse(((AnimatedSprite[]) Game.get(Game.scene(), "doorAnims"))[0].active);
        // With the door gone, one shot reaches the base: 900 - 780 = 120 damage.
        Game.key(Game.RIGHT);
        Game.fire(1);
        Game.waitFor(() -> health(base) == 780, 3000);
    }

    @Test
    public void destroyingTheBasePlaysTheWinThenOpensSkillStudy() throws Exception {
        Game.play(1, Game.STRONG, 0);
        // endResult 2 marks a win, and the win animation plays before skill study, state 24.
        Game.winStageOne();
        assertEquals(2, (byte) (Byte) Game.get(Game.scene(), "endResult"));
        assertTrue(((AnimatedSprite) Game.get(Game.scene(), "playerWinAnim")).active);
        Game.waitFor(() -> Game.sceneState() == 24, 6000);
    }

    @Test
    public void touchingALiveDoorKillsAndGameOverReturnsToTheMenu() throws Exception {
        Game.play(1, NONE, 0);
        OrangeTank player = Game.player();
        // Driving right into the live door kills the player at once, and takeDamage hides it;
        // state 26 with endResult 1 marks the loss before the menu returns.
        Game.hold(Game.RIGHT, () -> player.isDead());
        assertFalse(player.visible);
        Game.waitFor(() -> Game.sceneState() == 26, 3000);
        assertEquals(1, (byte) (Byte) Game.get(Game.scene(), "endResult"));
        Game.waitFor(() -> GameMIDlet.canvas.state == -12 && Game.phase() == 23, 10000);
    }
}
