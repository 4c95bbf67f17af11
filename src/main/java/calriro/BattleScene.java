/*
 * Runs one battle scene of a tile-map tank game on the MIDP APIs. It loads a stage in timed steps,
 * then each frame moves the player, enemy tanks, bullets, buildings and dropped items, resolves
 * their hits and blocking, and draws them under a HUD. A byte state, changed only through
 * setState, decides what update, paint, onKey and onKeyReleased do: loading, tutorial, battle,
 * pause menu, minimap, upgrade and save screen, full-save dialog, result animation and ending.
 * Stage files fill parallel arrays for spawners and electric doors, which spawning, door and
 * minimap code read by shared index. Saves live in a RecordStore, and images are dropped on
 * background threads when a screen is left or the game returns to the menu.
 */
package calriro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance is kept across stages. startTutorial, startGame or loadGame must run before update
 * and paint, because they create the player and choose the loading state that builds the camera,
 * map, bullet pools and stage arrays every other method reads.
 */
public final class BattleScene {

    /** 当前关卡, 0 为教学关 */
    private byte stage;
    /**
     * Holds the state in force before the last change; setState stores it and
     * releaseStateImagesAsync reads it to choose which screen-only images to drop.
     */
    private byte prevState;
    /**
     * Chooses the branch taken by update, paint, onKey and onKeyReleased. It is assigned only
     * inside setState, which also runs the entry code for the new value.
     */
    private byte state;
    /**
     * While true, updateBattle returns at once, so the world stands still under the pause menu and
     * the minimap; onKey also stops passing keys to the player in state 22.
     */
    private boolean paused;
    /** 当前关卡的任务目标结果 1: game over; 2: player win */
    private byte endResult;

    /**
     * Replaced by Camera.getInstance() on every load and set to null by releaseResources, so it is
     * only usable once a load has passed its camera step.
     */
    private Camera camera;
    /**
     * Built anew by each load; bullets, tanks, items and buildings are given this map, so they are
     * set up after it in both loading methods.
     */
    private TileMap map;

    /**
     * Created on demand by the three start methods and kept between stages, so upgrades, score and
     * experience carry over; exitToMenu sets it to null.
     */
    private OrangeTank player;
    private int constructionCount;
    /**
     * Filled by loadStage. A construction whose state is 4 is treated as ruined: it stops blocking
     * tanks and stopping bullets, and is drawn in the lowest layer with the doors.
     */
    private ConstructionSprite[] constructions;
    /**
     * Dropped items. trySpawnItem appends, tryPickup removes an item once it has been applied, and
     * each load makes a new empty Vector.
     */
    private Vector<Pickup> pickups;
    /**
     * Five pools of impact animations, one per image set, built by loadImages. spawnHitEffect
     * starts the first idle sprite of a pool; when every sprite is running the impact is not
     * shown, so the pool sizes (6, or 20 for hitEffect5) cap how many play at once.
     */
    private AnimatedSprite[] hitEffect1;
    private AnimatedSprite[] hitEffect2;
    private AnimatedSprite[] hitEffect3;
    private AnimatedSprite[] hitEffect4;
    private AnimatedSprite[] hitEffect5;
    private AnimatedSprite[] tankDeadEffects;
    private AnimatedSprite[] ruinEffects;
    /**
     * Frame arrays cut by GraphicsUtil.loadFrames in loadImages. The animation pools only hold
     * frame indices and receive these arrays on each update and draw call.
     */
    private Image[] bulletEffect1Images;
    private Image[] bulletEffect2Images;
    private Image[] bulletEffect3Images;
    private Image[] bulletEffect4Images;
    private Image[] bulletEffect5Images;
    private Image[] tankDeadImages;
    private Image[] ruinImages;
    /**
     * One frame set per door type 0 to 3, in that order; updateAnimations and drawDoors choose
     * among them by doorType.
     */
    private Image[] elecDoor1Images;
    private Image[] elecDoor2Images;
    private Image[] elecDoor3Images;
    private Image[] elecDoor4Images;
    /**
     * Loaded only for real stages, in prepareStage, and drawn by drawResult through gameOverAnim
     * or playerWinAnim.
     */
    private Image[] gameOverImages;
    private Image[] playerWinImages;
    private Image resetBulletTipImage;
    private Image[] numberImages;
    private Image gameUiImage;
    private Image bulletNumTipImage;
    /**
     * Made inactive at load and switched on by the loss path in update (state 31) or by
     * startWinResult.
     */
    private AnimatedSprite gameOverAnim;
    private AnimatedSprite playerWinAnim;
    private Image[] cannonTipImages;
    private Image[] hpBarImages;
    private Image translucentBgImage;

    /**
     * Images used by the full-save dialog of state 29; setState loads them when that state is
     * entered and releaseResources drops them.
     */
    private Image[] menuTipImages;
    private Image[] saveBarImages;
    /**
     * Row chosen in the full-save dialog, clamped to 0..2 by onKey and passed to deleteSave as a
     * slot index.
     */
    private byte saveSelection;
    /**
     * Frames spent in the result state. setState(26) zeroes it, updateResult counts it up to 40,
     * and onKey lets a win be skipped once it reaches 15.
     */
    private int animTimer;
    private Image[] playerTipImages;
    private Image enemyBaseTipImage;
    private Image elecPowerTipImage;
    /** 敌方基地在地图上的位置 */
    private int baseX;
    private int baseY;
    /**
     * Largest minimap side in pixels: 200 in the tutorial, 160 in stages. miniMapScale is this
     * divided by the column count when the map is at least as wide as it is tall, else by the row
     * count, so a 40-column map wider than tall gets scale 160 / 40 = 4 and a 160 pixel wide
     * minimap.
     */
    private int miniMapBudget;
    private int miniMapScale;
    private int miniMapWidth;
    private int miniMapHeight;
    private int miniMapX;
    private int miniMapY;
    private Image miniMenuBarImage;
    private Image[] miniMenuImages;
    /**
     * Highlighted pause menu row; onKey wraps it between 0 and 1 and setState(23) resets it to 0.
     */
    private byte miniMenuIndex;
    private Image loadingBgImage;
    private Image loadingBarImage;
    /** 已完成的载入步骤 */
    private int loadTarget;
    /** 进度条显示的进度 */
    private int loadProgress;
    /**
     * Number of spawners. Each index i names one spawner in every array from spawnTileX through
     * cooldownTimer, and EnemyTank.spawnIndex refers to the same index.
     */
    private int spawnCount;
    /**
     * Position compared by markSpawnDestroyed with the x and y of a ruined construction; this is
     * what ties a spawner to the building it belongs to.
     */
    private int[] spawnTileX;
    private int[] spawnTileY;
    /**
     * Bottom-centre point where new tanks are placed; loadStage adds 16 and 32 to the stored
     * values to get it.
     */
    private int[] spawnX;
    private int[] spawnY;
    /**
     * Rectangle handed to EnemyTank.setBounds for every tank this spawner places.
     */
    private int[] spawnRectX;
    private int[] spawnRectY;
    private int[] spawnRectW;
    private int[] spawnRectH;
    /**
     * Limit on this spawner's tanks alive at the same time, compared with aliveCount in
     * trySpawnEnemy.
     */
    private int[] maxAlive;
    /**
     * Limit on tanks this spawner places during the whole stage, compared with spawnedCount.
     */
    private int[] maxTotal;
    /**
     * Tanks of this spawner now alive. It starts from the stage file, trySpawnEnemy raises it, and
     * a kill in updateBattle lowers it through the dead tank's spawnIndex.
     */
    private int[] aliveCount;
    /**
     * Tanks placed so far by this spawner; loadStage resets it to 0.
     */
    private int[] spawnedCount;
    /**
     * Frames a spawner waits after one of its tanks is killed. trySpawnEnemy copies it into
     * cooldownTimer, which updateBattle counts down only while spawnDelayed is set.
     */
    private int[] spawnCooldown;
    private int[] cooldownTimer;
    /**
     * Set when one of this spawner's tanks dies, and cleared by the countdown at the end of
     * updateBattle. With 30 left in cooldownTimer, the kill's own frame takes it to 29, it reaches
     * 0 thirty frames later counting that frame, and the next frame clears the flag.
     */
    private boolean[] spawnDelayed;
    /**
     * Set by markSpawnDestroyed. A destroyed spawner places no more tanks and its countdown stops
     * being run.
     */
    private boolean[] spawnDestroyed;
    private int enemyCount;
    /**
     * Fixed slots sized by the enemy file. Null entries are free: trySpawnEnemy fills the first
     * free one and a kill sets the slot back to null, so the file's enemy count also caps how many
     * tanks can exist at once.
     */
    private EnemyTank[] enemies;
    /**
     * Next row of spawnSchedule. It is shared by all spawners, so rows are used in order by
     * whichever spawner places a tank first.
     */
    private int scheduleIndex;
    private int scheduleLength;
    /**
     * Rows of four ints read by loadEnemies: tank type, level, drop type and drop chance, as
     * trySpawnEnemy applies them.
     */
    private int[][] spawnSchedule;

    /**
     * Number of electric doors; index i ties doorX/Y, doorType, doorDestroyed and doorAnims to the
     * plant position in powerPlantX/Y.
     */
    private int doorCount;
    /**
     * Position of the construction that powers door i; markDoorDestroyed compares it with a ruined
     * construction and drawMiniMap draws the power marker there.
     */
    private int[] powerPlantX;
    private int[] powerPlantY;
    private int[] doorX;
    private int[] doorY;
    private boolean[] doorDestroyed;
    /**
     * Types 0 and 2 are horizontal doors 32 and 64 pixels long, 1 and 3 vertical doors of the same
     * lengths, all 19 pixels thick, as the frame sizes in loadImages and the boxes in
     * updateBulletDoors show.
     */
    private byte[] doorType;
    /**
     * One sprite per door, built by loadImages after the door arrays are read; markDoorDestroyed
     * stops it.
     */
    private AnimatedSprite[] doorAnims;

    //局部引用（由全局创建和释放）
    static Bullet[] playerBullets;
    /**
     * Pool of 30 made by createBullets and handed to every enemy tank; like the 15 playerBullets,
     * it is nulled by releaseResources and rebuilt for each map.
     */
    static Bullet[] enemyBullets;

    //菜单
    private Image skillBgImage;
    private Image[] skillContentImages;
    private Image skillBarImage;
    /**
     * Row on the upgrade screen; onKey wraps it between 0 and 6, and setState(24) resets it to 0.
     */
    private byte skillIndex;
    public boolean upgradeAllowed;

    /**
     * Tutorial step, 0 to 5. updateTutorial advances it, drawTutorial chooses the dialog and the
     * flashing targets from it, and onKey closes dialogs by it.
     */
    private byte phase;
    /**
     * Frames counted in tutorial phase 1; once it passes 40 the tutorial moves on even if the
     * player has not driven up.
     */
    private int phaseTimer;
    /**
     * While true the tutorial dialog of the current phase is drawn and key presses are not passed
     * to the player; onKey clears it on key -6.
     */
    private boolean dialogShown;
    /**
     * Frames left before a tutorial respawn; a door death sets it to 20. From 0 the respawn
     * happens on the first dead frame, since one decrement already takes it below 1.
     */
    private int respawnTimer;
    private boolean respawnPending;
    private Image dialogImage;

    /**
     * Enemies still to kill in tutorial phase 2; setState(20) sets it to 2 and remainingBuildings
     * to 3.
     */
    private byte remainingTargets;
    private byte remainingBuildings;
    /**
     * While true the upgrade screen shows the save question or the saving message in place of its
     * soft-key labels, and onKey sends keys to the save choice.
     */
    private boolean savePromptShown;
    /**
     * Whether the upgrade screen was left with key -6 (go on) or -7 (back to the menu); acted on
     * once saving ends.
     */
    private boolean continueFlag;
    /**
     * 0 while the save question is open, 1 while saving, 2 when saving finished or was skipped;
     * update in state 24 waits for 2.
     */
    private byte saveChoice;
    /**
     * Name of the RecordStore. Record 1 holds the three slot flags and records 2 to 4 the saved
     * games of slots 0 to 2.
     */
    private static final String SAVE_NAME = "TANK_GAME_SAVE24";
    /**
     * In-memory copy of record 1: read by loadSaveSlots and written back by deleteSave and
     * writeSaveSlots.
     */
    public static boolean[] savedSlots = new boolean[3];
    /**
     * Set by the constructor; while false a won stage skips the save question.
     */
    public static boolean canSave;

    /**
     * Same indexing as enemies and sized with it by loadEnemies; refilled every battle frame and
     * read by drawBattle.
     */
    private boolean[] enemyBehind;
    private boolean playerBehind;
    /**
     * Scratch result of the latest overlap test, reused by several loops.
     */
    private boolean hitFlag;
    /**
     * Set once the minimap background has been drawn, so later paints in state 27 only redraw the
     * player marker; drawSkillStudy likewise draws its background only while it is false, and
     * setState clears it on entry to most states.
     */
    private boolean minimapDrawn;

    /** 弹窗关闭定时器 */
    private byte exitTimer;
    /** 玩家死亡后的计时,超过10帧切换到失败状态 */
    private int deathTimer;

    /**
     * Places the next scheduled tank at this spawner. The spawn is skipped for this frame when its
     * 32x32 box, centred on spawnX and ending at spawnY, touches the player or any enemy, so a new
     * tank never appears inside another. It is also skipped while every slot of enemies is taken,
     * so no scheduled tank is used up without a place to go.
     */
    private void trySpawnEnemy(int spawner) {
        // A fixed 32 by 32 box around each tank's bottom-centre point is tested, whatever the
        // tank's real size.
        if (collides(spawnX[spawner] - 16, spawnY[spawner] - 32, 32, 32, player.x - 16, player.y - 32, 32, 32)) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && collides(spawnX[spawner] - 16, spawnY[spawner] - 32, 32, 32,
                    enemies[i].x - 16, enemies[i].y - 32, 32, 32)) {
                return;
            }
        }
        // The first free slot is looked up here only to make sure one exists; the loop further
        // down puts the tank into this same first null slot.
        int slot = 0;
        while (slot < enemies.length && enemies[slot] != null) {
            slot++;
        }
        if (slot == enemies.length) {
            return;
        }
        // Five conditions must all hold: spawner standing, not in its post-kill wait, below
        // maxAlive, below maxTotal, and schedule rows left. With maxAlive 2 and aliveCount 2 the
        // spawner waits until a kill lowers the count.
        if (!spawnDestroyed[spawner] && !spawnDelayed[spawner] && aliveCount[spawner] < maxAlive[spawner]
                && spawnedCount[spawner] < maxTotal[spawner] && scheduleIndex < scheduleLength) {
            // Schedule columns 0 to 3 give tank type, level, drop type and drop chance, in the
            // same order as loadEnemies reads them.
            EnemyTank enemy = EnemyTank.create((byte) spawnSchedule[scheduleIndex][0]);
            enemy.setLevel((byte) spawnSchedule[scheduleIndex][1]);
            enemy.setMap(map);
            enemy.dropType = (byte) spawnSchedule[scheduleIndex][2];
            enemy.dropChance = spawnSchedule[scheduleIndex][3];
            enemy.setBullets(enemyBullets);
            // A new tank shares the enemy bullet pool and targets the player, as loadEnemies does
            // for tanks placed from the file.
            enemy.setTarget(player);
            enemy.setPosition(spawnX[spawner], spawnY[spawner]);
            enemy.setBounds(spawnRectX[spawner], spawnRectY[spawner], spawnRectW[spawner], spawnRectH[spawner]);
            enemy.spawnIndex = spawner;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] == null) {
                    enemies[i] = enemy;
                    enemies[i].setVisible(true);
                    break;
                }
            }
            // Counters and schedule move on only after a tank is placed, so a frame where the
            // spawn is skipped uses up nothing.
            aliveCount[spawner]++;
            spawnedCount[spawner]++;
            scheduleIndex++;
            // The cooldown reloads on each spawn; it runs down only after a kill sets
            // spawnDelayed.
            cooldownTimer[spawner] = spawnCooldown[spawner];
        }
    }

    /**
     * Gives every spawner one attempt per call, in index order, so lower spawners take free slots
     * first; each places at most one tank per call. updateBattle calls it once a frame while the
     * player is alive.
     */
    private void spawnAllEnemies() {
        for (int i = 0; i < spawnCount; i++) {
            trySpawnEnemy(i);
        }
    }

    /**
     * Marks only the first spawner whose spawnTileX/Y equal the construction's x and y; a
     * construction that matches none changes nothing.
     */
    private void markSpawnDestroyed(ConstructionSprite construction) {
        for (int i = 0; i < spawnCount; i++) {
            if (spawnTileX[i] == construction.x && spawnTileY[i] == construction.y) {
                spawnDestroyed[i] = true;
                return;
            }
        }
    }

    /**
     * Types 11 to 14 and 21 to 24. The base types 21 to 24 are included, so updateBattle stops a
     * base's spawner before it checks for a win.
     */
    private static boolean isSpawnerType(ConstructionSprite construction) {
        if (construction.type != 11 && construction.type != 12 && construction.type != 13 && construction.type != 14
                && construction.type != 21 && construction.type != 22 && construction.type != 23
                && construction.type != 24) {
            return false;
        }
        return true;
    }

    /**
     * Types 21 to 24. Ruining one wins a stage in updateBattle and finishes the tutorial's last
     * target phase.
     */
    private static boolean isBaseType(ConstructionSprite construction) {
        if (construction.type != 21 && construction.type != 22 && construction.type != 23 && construction.type != 24) {
            return false;
        }
        return true;
    }

    /**
     * Types 31 to 34. Destroying one switches off the door it powers.
     */
    private static boolean isPowerPlantType(ConstructionSprite construction) {
        if (construction.type != 31 && construction.type != 32 && construction.type != 33 && construction.type != 34) {
            return false;
        }
        return true;
    }

    /**
     * A destroyed construction switches off the first live door whose powerPlantX/Y equal its
     * position, and that door's sprite stops. The minimap draws the power marker at the same
     * coordinates.
     */
    private void markDoorDestroyed(ConstructionSprite construction) {
        for (int i = 0; i < doorCount; i++) {
            if (!doorDestroyed[i] && powerPlantX[i] == construction.x && powerPlantY[i] == construction.y) {
                doorDestroyed[i] = true;
                doorAnims[i].setActive(false);
                return;
            }
        }
    }

    /**
     * Reads the construction file with DataInputStream, whose ints are big-endian. Layout: a count
     * and five ints per construction, a count and twelve ints per spawner, a door count and three
     * door blocks, then the base position. An IOException stops reading quietly, so fields not yet
     * reached keep what they held before.
     */
    private void loadStage(String path) {
        long startTime = System.currentTimeMillis();
        InputStream resource = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resource);
        try {
            constructionCount = stream.readInt();
            constructions = new ConstructionSprite[constructionCount];
            for (int i = 0; i < constructionCount; i++) {
                // Each construction is stored as type, x, y, drop type and drop chance. The drop is
                // the pickup it may leave when it is destroyed.
                constructions[i] = ConstructionSprite.create((byte) stream.readInt());
                constructions[i].place(map, stream.readInt(), stream.readInt());
                constructions[i].dropType = (byte) stream.readInt();
                constructions[i].dropChance = stream.readInt();
                constructions[i].update();
            }
            // Counters that change during play are reset here; only aliveCount takes its starting
            // value from the file.
            spawnCount = stream.readInt();
            spawnTileX = new int[spawnCount];
            spawnTileY = new int[spawnCount];
            spawnX = new int[spawnCount];
            spawnY = new int[spawnCount];
            spawnRectX = new int[spawnCount];
            spawnRectY = new int[spawnCount];
            spawnRectW = new int[spawnCount];
            spawnRectH = new int[spawnCount];
            maxAlive = new int[spawnCount];
            maxTotal = new int[spawnCount];
            spawnCooldown = new int[spawnCount];
            spawnDelayed = new boolean[spawnCount];
            spawnDestroyed = new boolean[spawnCount];
            spawnedCount = new int[spawnCount];
            aliveCount = new int[spawnCount];
            cooldownTimer = new int[spawnCount];
            for (int i = 0; i < spawnCount; i++) {
                spawnTileX[i] = stream.readInt();
                spawnTileY[i] = stream.readInt();
                // The file stores a spawner's top-left tile corner; adding 16 and 32 moves it to
                // the bottom centre of a 32 by 32 tank. Stored (64, 96) becomes (80, 128), so
                // trySpawnEnemy's box covers x 64 to 96 and y 96 to 128.
                spawnX[i] = stream.readInt() + 16;
                spawnY[i] = stream.readInt() + 32;
                spawnRectX[i] = stream.readInt();
                spawnRectY[i] = stream.readInt();
                spawnRectW[i] = stream.readInt();
                spawnRectH[i] = stream.readInt();
                // The file lists maxTotal before maxAlive.
                maxTotal[i] = stream.readInt();
                maxAlive[i] = stream.readInt();
                spawnCooldown[i] = stream.readInt();
                // Tanks placed by loadEnemies lower aliveCount[spawnIndex] when they die, so this
                // starting value is what counts them against maxAlive.
                aliveCount[i] = stream.readInt();
                spawnDelayed[i] = false;
                spawnDestroyed[i] = false;
                spawnedCount[i] = 0;
            }
            doorCount = stream.readInt();
            powerPlantX = new int[doorCount];
            powerPlantY = new int[doorCount];
            doorX = new int[doorCount];
            doorY = new int[doorCount];
            doorDestroyed = new boolean[doorCount];
            doorType = new byte[doorCount];
            // Doors are stored field by field: first the positions of the power plants that feed
            // them, then their own positions, then all types. These three loops must keep that order.
            for (int i = 0; i < doorCount; i++) {
                powerPlantX[i] = stream.readInt();
                powerPlantY[i] = stream.readInt();
                doorDestroyed[i] = false;
            }
            for (int i = 0; i < doorCount; i++) {
                doorX[i] = stream.readInt();
                doorY[i] = stream.readInt();
            }
            for (int i = 0; i < doorCount; i++) {
                doorType[i] = (byte) stream.readInt();
            }
            // Pixel position of the enemy base, used only to place the minimap marker.
            baseX = stream.readInt();
            baseY = stream.readInt();
        } catch (NullPointerException e) {
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
                if (resource != null) {
                    resource.close();
                }
            } catch (IOException e) {
            }
        }
        // Prints the load time in milliseconds.
        System.out.println("加载建筑用时：" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Reads the enemy file: a count, thirteen ints per tank, then a schedule length and four ints
     * per schedule row. It runs after createBullets and after the player exists, since each tank
     * receives enemyBullets and the player here. The enemies array it builds is also the slot pool
     * that scheduled spawns fill later.
     */
    private void loadEnemies(String path) {
        long startTime = System.currentTimeMillis();
        InputStream resource = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resource);
        try {
            enemyCount = stream.readInt();
            enemies = new EnemyTank[enemyCount];
            enemyBehind = new boolean[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = EnemyTank.create((byte) stream.readInt());
                enemies[i].setLevel((byte) stream.readInt());
                enemies[i].setMap(map);
                // Java evaluates arguments left to right, so x is read before y. The stored point
                // is the frame's top-left; adding half the frame width and the full height gives
                // the bottom centre tanks use, so (100, 200) with a 32 by 32 frame becomes (116,
                // 232).
                enemies[i].setPosition(stream.readInt() + enemies[i].getFrameWidth() / 2,
                        stream.readInt() + enemies[i].getFrameHeight());
                // 两个未使用的字段
                stream.readInt();
                stream.readInt();
                enemies[i].setBounds(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
                enemies[i].dropType = (byte) stream.readInt();
                enemies[i].dropChance = stream.readInt();
                // updateBattle indexes aliveCount and spawnDelayed with this value when the tank
                // dies, so it has to be a spawner index of the same stage.
                enemies[i].spawnIndex = stream.readInt();
                enemies[i].setBullets(enemyBullets);
                enemies[i].setTarget(player);
            }
            // Schedule rows are read row by row, four ints each, in the column order trySpawnEnemy
            // expects.
            scheduleLength = stream.readInt();
            spawnSchedule = new int[scheduleLength][4];
            for (int i = 0; i < spawnSchedule.length; i++) {
                for (int j = 0; j < spawnSchedule[i].length; j++) {
                    spawnSchedule[i][j] = stream.readInt();
                }
            }
            // Scheduled spawning starts from the first row on each load.
            scheduleIndex = 0;
        } catch (NullPointerException e) {
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
                if (resource != null) {
                    resource.close();
                }
            } catch (IOException e) {
            }
        }
        System.out.println("加载敌人用时：" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Builds each pool only when it is null. releaseResources nulls both at the start of each
     * load, so every stage gets bullets created for its own map; the sizes 15 and 30 limit the
     * shots in flight.
     */
    private static void createBullets(TileMap tileMap) {
        if (playerBullets == null) {
            playerBullets = new Bullet[15];
            for (int i = 0; i < playerBullets.length; i++) {
                playerBullets[i] = Bullet.create(tileMap);
            }
        }
        if (enemyBullets == null) {
            enemyBullets = new Bullet[30];
            for (int i = 0; i < enemyBullets.length; i++) {
                enemyBullets[i] = Bullet.create(tileMap);
            }
        }
    }

    /**
     * Loads each image set only when it is null and builds the effect pools. It runs after
     * loadStage, because doorAnims is sized by doorCount and laid out by doorType;
     * releaseResources nulls doorAnims, so each stage rebuilds it for its own doors.
     */
    private void loadImages() {
        if (bulletEffect1Images == null) {
            bulletEffect1Images = GraphicsUtil.loadFrames("/cartoon/bulletEffet1.png", 32, 32);
        }
        if (bulletEffect2Images == null) {
            bulletEffect2Images = GraphicsUtil.loadFrames("/cartoon/bulletEffet2.png", 64, 65);
        }
        if (bulletEffect3Images == null) {
            bulletEffect3Images = GraphicsUtil.loadFrames("/cartoon/bulletEffet3.png", 32, 32);
        }
        if (bulletEffect4Images == null) {
            bulletEffect4Images = GraphicsUtil.loadFrames("/cartoon/bulletEffet4.png", 30, 30);
        }
        if (bulletEffect5Images == null) {
            bulletEffect5Images = GraphicsUtil.loadFrames("/cartoon/bulletEffet5.png", 32, 32);
        }
        if (tankDeadImages == null) {
            tankDeadImages = GraphicsUtil.loadFrames("/cartoon/tankDead.png", 64, 64);
        }
        if (ruinImages == null) {
            ruinImages = GraphicsUtil.loadFrames("/cartoon/constructionRuin.png", 50, 50);
        }
        if (elecDoor1Images == null) {
            elecDoor1Images = GraphicsUtil.loadFrames("/cartoon/elecDoor1.png", 32, 19);
        }
        if (elecDoor2Images == null) {
            elecDoor2Images = GraphicsUtil.loadFrames("/cartoon/elecDoor2.png", 19, 32);
        }
        if (elecDoor3Images == null) {
            elecDoor3Images = GraphicsUtil.loadFrames("/cartoon/elecDoor3.png", 64, 19);
        }
        if (elecDoor4Images == null) {
            elecDoor4Images = GraphicsUtil.loadFrames("/cartoon/elecDoor4.png", 19, 64);
        }
        if (hitEffect1 == null) {
            hitEffect1 = new AnimatedSprite[6];
            // Each int array lists frame indices into the matching image set; every pool starts
            // idle until a hit starts one of its sprites.
            int[] frames = {0, 1, 2};
            for (int i = 0; i < hitEffect1.length; i++) {
                hitEffect1[i] = new AnimatedSprite(frames, 100);
                hitEffect1[i].setActive(false);
            }
        }
        if (hitEffect2 == null) {
            hitEffect2 = new AnimatedSprite[6];
            int[] frames = {0, 1, 2, 3};
            for (int i = 0; i < hitEffect2.length; i++) {
                hitEffect2[i] = new AnimatedSprite(frames, 60);
                hitEffect2[i].setActive(false);
            }
        }
        if (hitEffect3 == null) {
            hitEffect3 = new AnimatedSprite[6];
            int[] frames = {0, 1, 2};
            for (int i = 0; i < hitEffect3.length; i++) {
                hitEffect3[i] = new AnimatedSprite(frames, 60);
                hitEffect3[i].setActive(false);
            }
        }
        if (hitEffect4 == null) {
            hitEffect4 = new AnimatedSprite[6];
            int[] frames = {0, 1, 2, 3};
            for (int i = 0; i < hitEffect4.length; i++) {
                hitEffect4[i] = new AnimatedSprite(frames, 60);
                hitEffect4[i].setActive(false);
            }
        }
        if (hitEffect5 == null) {
            hitEffect5 = new AnimatedSprite[20];
            int[] frames = {0, 1, 2};
            for (int i = 0; i < hitEffect5.length; i++) {
                hitEffect5[i] = new AnimatedSprite(frames, 80);
                hitEffect5[i].setActive(false);
            }
        }
        if (tankDeadEffects == null) {
            tankDeadEffects = new AnimatedSprite[6];
            // Frame 2 is listed twice, so it takes two steps of the sequence.
            int[] frames = {0, 1, 2, 2, 3, 4};
            for (int i = 0; i < tankDeadEffects.length; i++) {
                tankDeadEffects[i] = new AnimatedSprite(frames, 80);
                tankDeadEffects[i].setActive(false);
            }
        }
        if (ruinEffects == null) {
            ruinEffects = new AnimatedSprite[6];
            int[] frames = {0, 1, 2, 2, 3, 4, 5};
            for (int i = 0; i < ruinEffects.length; i++) {
                ruinEffects[i] = new AnimatedSprite(frames, 80);
                ruinEffects[i].setActive(false);
            }
        }
        if (doorAnims == null) {
            // Door sprites are placed half the door's length along its long side: +16 for a 32
            // pixel door, +32 for a 64 pixel one.
            doorAnims = new AnimatedSprite[doorCount];
            int[] frames = {0, 1};
            for (int i = 0; i < doorCount; i++) {
                switch (doorType[i]) {
                    case 0:
                        doorAnims[i] = new AnimatedSprite(frames, 80);
                        doorAnims[i].setPosition(doorX[i] + 16, doorY[i] + 16);
                        break;
                    case 1:
                        doorAnims[i] = new AnimatedSprite(frames, 80);
                        doorAnims[i].setPosition(doorX[i] + 16, doorY[i] + 16);
                        break;
                    case 2:
                        doorAnims[i] = new AnimatedSprite(frames, 80);
                        doorAnims[i].setPosition(doorX[i] + 32, doorY[i] + 16);
                        break;
                    case 3:
                        doorAnims[i] = new AnimatedSprite(frames, 80);
                        doorAnims[i].setPosition(doorX[i] + 16, doorY[i] + 32);
                        break;
                    default:
                        break;
                }
                // Every door starts lit; markDoorDestroyed switches its sprite off.
                doorAnims[i].setActive(true);
            }
        }
    }

    /**
     * The camera passed here is replaced by Camera.getInstance() as soon as a stage loads.
     */
    public BattleScene(Camera cam) {
        this.camera = cam;
        canSave = true;
    }

    /**
     * Stage 0 selects the tutorial files, upgrades are cleared, and state 28 then runs
     * prepareTutorial over the following frames.
     */
    public final void startTutorial() {
        if (player == null) {
            player = OrangeTank.create();
        }
        player.clearUpgrades();
        stage = 0;
        prevState = 0;
        setState((byte) 28);
    }

    /**
     * Starts a new game at stage 1 with upgrades cleared; state 21 then runs prepareStage over the
     * following frames.
     */
    public final void startGame() {
        if (player == null) {
            player = OrangeTank.create();
        }
        player.clearUpgrades();
        stage = 1;
        prevState = 0;
        setState((byte) 21);
    }

    /**
     * Upgrades, score, experience and stage come from the save instead of being cleared. slot goes
     * straight to readSave, which only accepts record numbers 2 to 4; any other value leaves stage
     * and player data as they were.
     */
    public final void loadGame(int slot) {
        if (player == null) {
            player = OrangeTank.create();
        }
        prevState = 0;
        readSave(slot);
        setState((byte) 21);
    }

    /** 读取首条记录中三个存档位的占用标记 */
    public static void loadSaveSlots() {
        // Flags are reset first, so a missing or unreadable store shows three empty slots. Opening
        // with false does not create the store; when it is absent a RecordStoreException is thrown
        // and caught.
        savedSlots[0] = false;
        savedSlots[1] = false;
        savedSlots[2] = false;
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            if ((store = RecordStore.openRecordStore(SAVE_NAME, false)) != null && store.getNumRecords() > 0) {
                bytes = new ByteArrayInputStream(store.getRecord(1));
                in = new DataInputStream(bytes);
                savedSlots[0] = in.readBoolean();
                savedSlots[1] = in.readBoolean();
                savedSlots[2] = in.readBoolean();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (bytes != null) {
                    bytes.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * slot is a 0..2 index here. Only its flag in record 1 is cleared; the game data in record
     * slot + 2 stays and is left for writeSaveSlots to reuse. Nothing changes when the store has
     * no records.
     */
    public static void deleteSave(int slot) {
        if (slot != 0 && slot != 1 && slot != 2) {
            return;
        }
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            if ((store = RecordStore.openRecordStore(SAVE_NAME, false)).getNumRecords() > 0) {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                for (int i = 0; i < 3; i++) {
                    if (i == slot) {
                        savedSlots[i] = false;
                    }
                    out.writeBoolean(savedSlots[i]);
                }
                out.flush();
                byte[] data = bytes.toByteArray();
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (bytes != null) {
                    bytes.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** 存档记录 2~4 保存升级等级、玩家数值和关卡 */
    private void readSave(int record) {
        // Expects the layout writeSaveSlots writes: upgrade bytes, score, experience and one stage
        // byte. read fills upgradeLevels from the start of the record, so the array must have the
        // length it had when saved. The stage read back is the one after the won stage, because
        // saves store stage + 1.
        if (record != 2 && record != 3 && record != 4) {
            return;
        }
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            if ((store = RecordStore.openRecordStore(SAVE_NAME, false)) != null && store.getNumRecords() >= record) {
                bytes = new ByteArrayInputStream(store.getRecord(record));
                in = new DataInputStream(bytes);
                in.read(player.upgradeLevels);
                player.score = in.readInt();
                player.expGained = in.readInt();
                stage = in.readByte();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (bytes != null) {
                    bytes.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Saves the current game into a slot and rewrites the flags record. A new store first gets
     * three false flags, and since RMS numbers records from 1 that record is 1. With fewer than
     * four records it reuses a data record whose flag is false or adds the next one; with four it
     * overwrites the first free slot, or opens the overwrite dialog when all three are taken.
     */
    private void writeSaveSlots() {
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            store = RecordStore.openRecordStore(SAVE_NAME, true);
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            if (store.getNumRecords() == 0) {
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.flush();
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            // Example: records 1 and 2 exist and slot 0 is taken. The loop checks only record 2,
            // finds it used, so the save is added as record 3 and savedSlots[1] is set.
            int numRecords = store.getNumRecords();
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            if (numRecords < 4) {
                boolean written = false;
                for (int record = 2; record <= numRecords; record++) {
                    if (!savedSlots[record - 2]) {
                        out.write(player.upgradeLevels);
                        out.writeInt(player.score);
                        out.writeInt(player.expGained);
                        // The stage after the current one is stored, so a loaded save resumes at
                        // the next stage.
                        out.writeByte(stage + 1);
                        out.flush();
                        byte[] data = bytes.toByteArray();
                        store.setRecord(record, data, 0, data.length);
                        written = true;
                        savedSlots[record - 2] = true;
                        break;
                    }
                }
                // With no free existing record, addRecord creates record numRecords + 1, which
                // belongs to slot numRecords - 1.
                if (!written) {
                    out.write(player.upgradeLevels);
                    out.writeInt(player.score);
                    out.writeInt(player.expGained);
                    out.writeByte(stage + 1);
                    out.flush();
                    byte[] data = bytes.toByteArray();
                    store.addRecord(data, 0, data.length);
                    savedSlots[numRecords + 1 - 2] = true;
                }
            } else if (numRecords == 4) {
                // Returning here skips the flags rewrite and leaves saveChoice at 1; state 29
                // calls this method again once a slot has been freed.
                if (savedSlots[0] && savedSlots[1] && savedSlots[2]) {
                    // 存档已满,让玩家选择覆盖
                    setState((byte) 29);
                    return;
                }
                out.write(player.upgradeLevels);
                out.writeInt(player.score);
                out.writeInt(player.expGained);
                out.writeByte(stage + 1);
                out.flush();
                byte[] data = bytes.toByteArray();
                // All four records exist here, so the first free slot's record is overwritten in
                // place.
                for (int i = 0; i < 3; i++) {
                    if (!savedSlots[i]) {
                        store.setRecord(i + 2, data, 0, data.length);
                        savedSlots[i] = true;
                        break;
                    }
                }
            }
            // Record 1 is rewritten on every path that reaches this point, so it stays in step
            // with savedSlots.
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeBoolean(savedSlots[0]);
            out.writeBoolean(savedSlots[1]);
            out.writeBoolean(savedSlots[2]);
            out.flush();
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (bytes != null) {
                    bytes.close();
                }
            } catch (IOException e) {
            }
        }
        // Tells update in state 24 that saving has ended.
        saveChoice = 2;
    }

    /** 教学关 */
    private void updateTutorial() {
        // Phase 1 waits for the player to drive up and phase 2 asks for the kills and buildings;
        // later phases only change which buildings take hits. Apart from the early returns, the
        // whole world is updated below in every phase.
        switch (phase) {
            case 1:
                phaseTimer++;
                // Phase 1 ends once more than 40 frames have passed or the player's y is below
                // 384; phase 2 then opens its dialog and the player takes 10 damage.
                if (phaseTimer <= 40 && player.y >= 384) {
                    break;
                }
                phase = 2;
                phaseTimer = 0;
                dialogShown = true;
                player.takeDamage(10);
                break;
            case 2:
                // remainingTargets counts enemy kills and remainingBuildings counts destroyed
                // buildings; both must reach 0.
                if (remainingTargets <= 0 && remainingBuildings <= 0) {
                    phase = 3;
                    dialogShown = true;
                    return;
                }
                break;
            default:
                break;
        }
        // After a door death respawnTimer counts down; when it runs out the player is reset at a
        // fixed point and the camera is moved so the player appears at screen position (135, 230).
        if (player.isDead()) {
            if (!respawnPending) {
                respawnTimer--;
                if (respawnTimer <= 0) {
                    respawnTimer = 0;
                    respawnPending = true;
                }
            }
            if (respawnPending) {
                player.reset();
                player.setPosition(143, 429);
                player.setScreenPos(135, 230);
                camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                player.setVisible(true);
                respawnPending = false;
            }
        }
        // Only the player's bullets are updated here; enemy bullets stay where they are in the
        // tutorial.
        for (int i = 0; i < pickups.size(); i++) {
            Pickup pickup = pickups.elementAt(i);
            if (pickup != null) {
                pickup.update();
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].update();
            }
        }
        player.update();
        for (int i = 0; i < constructions.length; i++) {
            constructions[i].update();
        }
        for (int i = 0; i < playerBullets.length; i++) {
            playerBullets[i].update();
        }
        // Offscreen tanks are hidden, and hidden tanks are skipped by bullet hits and by blocking
        // with the player.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].isDead()) {
                boolean visible = !isOffscreen(
                        enemies[i].x - camera.x - enemies[i].width / 2,
                        enemies[i].y - camera.y - enemies[i].height,
                        enemies[i].width,
                        enemies[i].height);
                enemies[i].setVisible(visible);
            }
        }
        for (int i = 0; i < constructions.length; i++) {
            boolean visible = !isOffscreen(constructions[i].screenX, constructions[i].screenY,
                    constructions[i].width, constructions[i].height);
            constructions[i].setVisible(visible);
        }
        // Enemies take hits only in phase 2; in other phases player bullets are not tested against
        // them.
        if (phase == 2) {
            for (int i = 0; i < playerBullets.length; i++) {
                if (!playerBullets[i].active) {
                    continue;
                }
                for (int j1 = 0; j1 < enemies.length; j1++) {
                    if (enemies[j1] != null && playerBullets[i].active && enemies[j1].visible && !enemies[j1].isDead()
                            && GraphicsUtil.overlaps(
                                    playerBullets[i].x, playerBullets[i].y,
                                    playerBullets[i].width, playerBullets[i].height,
                                    enemies[j1].x - enemies[j1].width / 2,
                                    enemies[j1].y - enemies[j1].height,
                                    enemies[j1].width,
                                    enemies[j1].height)) {
                        spawnBulletHit(playerBullets[i]);
                        enemies[j1].takeDamage(player.getAttack());
                        if (enemies[j1].isDead()) {
                            if (player.doubleExpActive) {
                                player.addExp(enemies[j1].exp * 2);
                            } else {
                                player.addExp(enemies[j1].exp);
                            }
                            if (enemies[j1].dropChance != 0) {
                                trySpawnItem(enemies[j1].dropType, enemies[j1].dropChance,
                                        enemies[j1].x,
                                        enemies[j1].y - enemies[j1].height / 2);
                            }
                            spawnExplosion(enemies[j1]);
                            enemies[j1] = null;
                            remainingTargets--;
                        }
                        playerBullets[i].setActive(false);
                    }
                }
            }
        }
        // Which standing buildings can be hit depends on the phase: phase 2 only ordinary ones,
        // phase 3 power plants as well, phase 4 everything including bases. A building that is not
        // multiFrame absorbs the bullet without taking damage.
        if (phase == 2 || phase == 3 || phase == 4) {
            for (int i = 0; i < constructions.length; i++) {
                ConstructionSprite construction = constructions[i];
                if (construction.active && construction.state != 4
                        && (phase == 3 || !isPowerPlantType(construction) && !isBaseType(construction) || phase == 4)
                        && (phase == 4 || !isBaseType(construction))) {
                    for (int j1 = 0; j1 < playerBullets.length; j1++) {
                        if (playerBullets[j1].active && GraphicsUtil.overlaps(
                                playerBullets[j1].x, playerBullets[j1].y,
                                playerBullets[j1].width, playerBullets[j1].height,
                                construction.x, construction.y,
                                construction.width, construction.height)) {
                            spawnBulletHit(playerBullets[j1]);
                            if (construction.multiFrame) {
                                construction.takeDamage(player.getAttack());
                                if (construction.state == 4) {
                                    spawnRuin(construction);
                                    if (construction.dropChance != 0) {
                                        trySpawnItem(construction.dropType, construction.dropChance,
                                                construction.x + construction.bounds[0] + construction.bounds[2] / 2,
                                                construction.y + construction.bounds[1] + construction.bounds[3] / 2);
                                    }
                                    remainingBuildings--;
                                    if (isBaseType(construction)) {
                                        // Ruining the base ends the tutorial frame at once,
                                        // skipping blocking, doors and the map update.
                                        phase = 5;
                                        dialogShown = true;
                                        return;
                                    }
                                    // A ruined power plant switches its door off and moves the
                                    // tutorial to phase 4 with a new dialog.
                                    if (isPowerPlantType(construction)) {
                                        markDoorDestroyed(construction);
                                        phase = 4;
                                        dialogShown = true;
                                    }
                                }
                            }
                            playerBullets[j1].setActive(false);
                        }
                    }
                }
            }
        }
        updatePickups();
        // Ruined multiFrame buildings stop blocking, while single-frame ones block for as long as
        // they are active.
        if (player.visible) {
            for (int i = 0; i < constructions.length; i++) {
                if (constructions[i].active) {
                    if (constructions[i].multiFrame) {
                        if (constructions[i].state != 4) {
                            resolveBlock(player, constructions[i]);
                        }
                    } else {
                        resolveBlock(player, constructions[i]);
                    }
                }
            }
        }
        if (player.visible) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].visible) {
                    resolveActors(player, enemies[i]);
                }
            }
        }
        // Only the player is sorted against buildings here; drawTutorial draws every enemy below
        // the buildings.
        playerBehind = false;
        for (int i = 0; i < constructions.length; i++) {
            if (constructions[i].active && constructions[i].state != 4 && !playerBehind && player.visible) {
                hitFlag = collides(
                        player.x - player.width / 2,
                        player.y - player.height,
                        player.width,
                        player.height,
                        constructions[i].x,
                        constructions[i].y,
                        constructions[i].width,
                        constructions[i].height);
                if (hitFlag && player.y <= constructions[i].y + constructions[i].anchorX) {
                    playerBehind = true;
                }
            }
        }
        updateAnimations();
        // Touching a live door destroys the player and starts the 20-frame respawn countdown.
        if (player.visible) {
            for (int i = 0; i < doorCount; i++) {
                if (!doorDestroyed[i]) {
                    hitFlag = GraphicsUtil.overlaps(doorX[i], doorY[i] + 7, doorAnims[i].frameWidth, doorAnims[i].frameHeight,
                            player.x - player.width / 2, player.y - player.height, player.width, player.height);
                    if (hitFlag) {
                        player.kill();
                        spawnExplosion(player);
                        respawnTimer = 20;
                        respawnPending = false;
                    }
                }
            }
        }
        // The map is updated last, after every actor has moved.
        map.update();
    }

    /**
     * Called once per frame. States 21 and 28 load in steps, 20 and 22 run the world, 24 waits for
     * the save choice, 26 runs the world under the result animation, 30 shows the ending for 40
     * frames, and 31 sets up a loss.
     */
    public final void update() {
        switch (state) {
            case 20:
                updateTutorial();
                break;
            case 21:
                // Each frame runs one loading step, then raises the bar by up to 19 pixels but
                // never past loadTarget, so the bar cannot pass unfinished steps. With loadTarget
                // 80, loadProgress 75 and a roll of 12 the sum 87 is cut back to 80. At 182, the
                // full bar width, the battle starts.
                if (loadProgress <= 182) {
                    prepareStage();
                    if (loadProgress <= loadTarget) {
                        loadProgress += GraphicsUtil.randomAbs() % 20;
                        if (loadProgress > loadTarget) {
                            loadProgress = loadTarget;
                        }
                    }
                }
                if (loadProgress >= 182) {
                    setState((byte) 22);
                }
                break;
            case 22:
                updateBattle();
                break;
            case 24:
                // State 24 is entered only after a win, so endResult is 2 here: with continueFlag
                // set the next stage loads, otherwise the game goes back to the menu.
                if (saveChoice == 2) {
                    if (continueFlag) {
                        if (endResult == 2) {
                            stage++;
                        }
                        setState((byte) 21);
                    } else {
                        exitToMenu();
                    }
                }
                break;
            // The battle keeps moving under the result animation.
            case 26:
                updateBattle();
                updateResult();
                break;
            case 27:
                break;
            // Same stepped loading for the tutorial; when the bar is full state 20 takes over.
            case 28:
                if (loadProgress <= 182) {
                    prepareTutorial();
                    if (loadProgress <= loadTarget) {
                        loadProgress += GraphicsUtil.randomAbs() % 20;
                        if (loadProgress > loadTarget) {
                            loadProgress = loadTarget;
                        }
                    }
                }
                if (loadProgress >= 182) {
                    setState((byte) 20);
                }
                break;
            case 30:
                exitTimer++;
                // setState(30) zeroed exitTimer, so the ending text stays for 40 frames.
                if (exitTimer >= 40) {
                    exitToMenu();
                }
                break;
            // Sets the loss result and enters state 26 at once, where the loss animation plays.
            case 31:
                endResult = 1;
                gameOverAnim.setActive(true);
                setState((byte) 26);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one battle frame in a fixed order: move everything, hide offscreen tanks, resolve
     * bullet hits, handle walls, items and blocking, sort tanks behind buildings, doors, tank
     * collisions, effects, spawning and spawn countdowns. Bullet hits on tanks, buildings and
     * doors are tested only while no result is set.
     */
    private void updateBattle() {
        if (paused) {
            return;
        }
        // A loss waits out 10 frames after death: on the 11th dead frame the timer resets and
        // state 31 sets the result.
        if (endResult == 0 && player.isDead()) {
            deathTimer++;
            if (deathTimer > 10) {
                deathTimer = 0;
                setState((byte) 31);
            }
        }

        // Everything moves before any hit test, so the hits below use this frame's positions.
        for (int i = 0; i < pickups.size(); i++) {
            Pickup pickup = pickups.elementAt(i);
            if (pickup != null) {
                pickup.update();
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].update();
            }
        }
        player.update();
        for (int i = 0; i < constructions.length; i++) {
            constructions[i].update();
        }
        for (int i = 0; i < playerBullets.length; i++) {
            playerBullets[i].update();
        }
        for (int i = 0; i < enemyBullets.length; i++) {
            enemyBullets[i].update();
        }
        // Invisible tanks are skipped by bullet hits and by collisions with the player, but still
        // collide with other enemies and with buildings.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].isDead()) {
                boolean visible = !isOffscreen(
                        enemies[i].x - camera.x - enemies[i].width / 2,
                        enemies[i].y - camera.y - enemies[i].height,
                        enemies[i].width,
                        enemies[i].height);
                enemies[i].setVisible(visible);
            }
        }
        // Buildings are tested with the screen position they keep themselves, while tanks are
        // converted from map to screen with camera.x and camera.y.
        for (int i = 0; i < constructions.length; i++) {
            boolean visible = !isOffscreen(constructions[i].screenX, constructions[i].screenY,
                    constructions[i].width, constructions[i].height);
            constructions[i].setVisible(visible);
        }
        if (endResult == 0) {
            // Player bullets are tested against the full sprite rectangle of each standing
            // building.
            for (int i = 0; i < constructions.length; i++) {
                if (!constructions[i].active || constructions[i].state == 4) {
                    continue;
                }
                for (int j1 = 0; j1 < playerBullets.length; j1++) {
                    if (!playerBullets[j1].active) {
                        continue;
                    }
                    boolean hit = GraphicsUtil.overlaps(
                            playerBullets[j1].x, playerBullets[j1].y,
                            playerBullets[j1].width, playerBullets[j1].height,
                            constructions[i].x, constructions[i].y,
                            constructions[i].width, constructions[i].height);
                    if (hit) {
                        spawnBulletHit(playerBullets[j1]);
                        if (constructions[i].multiFrame) {
                            constructions[i].takeDamage(player.getAttack());
                            if (constructions[i].state == 4) {
                                spawnRuin(constructions[i]);
                                camera.shake(6, 2, 2);
                                if (constructions[i].dropChance != 0) {
                                    trySpawnItem(constructions[i].dropType, constructions[i].dropChance,
                                            constructions[i].x + constructions[i].bounds[0] + constructions[i].bounds[2] / 2,
                                            constructions[i].y + constructions[i].bounds[1] + constructions[i].bounds[3] / 2);
                                }
                                // A base is also a spawner, so its spawner is marked first; the
                                // win then returns at once and skips the rest of this frame.
                                if (isSpawnerType(constructions[i])) {
                                    markSpawnDestroyed(constructions[i]);
                                    if (isBaseType(constructions[i])) {
                                        startWinResult();
                                        player.takeDamage(10);
                                        return;
                                    }
                                } else if (isPowerPlantType(constructions[i])) {
                                    markDoorDestroyed(constructions[i]);
                                }
                            }
                        }
                        playerBullets[j1].setActive(false);
                    }
                }
            }
            for (int i = 0; i < playerBullets.length; i++) {
                if (!playerBullets[i].active) {
                    continue;
                }
                for (int j1 = 0; j1 < enemies.length; j1++) {
                    // The bullet's active flag is checked again for every tank, so one bullet hits
                    // at most one tank.
                    if (enemies[j1] == null || !playerBullets[i].active || !enemies[j1].visible || enemies[j1].isDead()) {
                        continue;
                    }
                    boolean hit = GraphicsUtil.overlaps(
                            playerBullets[i].x, playerBullets[i].y,
                            playerBullets[i].width, playerBullets[i].height,
                            enemies[j1].x - enemies[j1].width / 2,
                            enemies[j1].y - enemies[j1].height,
                            enemies[j1].width,
                            enemies[j1].height);
                    if (hit) {
                        spawnBulletHit(playerBullets[i]);
                        enemies[j1].takeDamage(player.getAttack());
                        if (enemies[j1].isDead()) {
                            // While doubleExpActive is set, a kill gives double experience.
                            if (player.doubleExpActive) {
                                player.addExp(enemies[j1].exp * 2);
                            } else {
                                player.addExp(enemies[j1].exp);
                            }
                            if (enemies[j1].dropChance != 0) {
                                trySpawnItem(enemies[j1].dropType, enemies[j1].dropChance,
                                        enemies[j1].x,
                                        enemies[j1].y - enemies[j1].height / 2);
                            }
                            spawnExplosion(enemies[j1]);
                            // The kill lowers the spawner's alive count and starts its wait, so
                            // that spawner places nothing until the countdown at the end of this
                            // method clears spawnDelayed.
                            aliveCount[enemies[j1].spawnIndex]--;
                            spawnDelayed[enemies[j1].spawnIndex] = true;
                            enemies[j1] = null;
                        }
                        playerBullets[i].setActive(false);
                    }
                }
            }
            // Lit doors stop player bullets before the bullet-against-bullet test runs.
            updateBulletDoors();
            // A player bullet and an enemy bullet that overlap cancel each other.
            for (int i = 0; i < playerBullets.length; i++) {
                if (!playerBullets[i].active) {
                    continue;
                }
                for (int j1 = 0; j1 < enemyBullets.length; j1++) {
                    if (!enemyBullets[j1].active) {
                        continue;
                    }
                    boolean hit = GraphicsUtil.overlaps(
                            playerBullets[i].x, playerBullets[i].y,
                            playerBullets[i].width, playerBullets[i].height,
                            enemyBullets[j1].x, enemyBullets[j1].y,
                            enemyBullets[j1].width, enemyBullets[j1].height);
                    if (hit) {
                        playerBullets[i].setActive(false);
                        enemyBullets[j1].setActive(false);
                    }
                }
            }
            // While isWudi is true a hit does no damage; the bullet is spent either way and shows
            // the plain impact.
            if (player.visible) {
                for (int i = 0; i < enemyBullets.length; i++) {
                    if (!enemyBullets[i].active) {
                        continue;
                    }
                    boolean hit = GraphicsUtil.overlaps(
                            enemyBullets[i].x, enemyBullets[i].y,
                            enemyBullets[i].width, enemyBullets[i].height,
                            player.x - player.width / 2,
                            player.y - player.height,
                            player.width,
                            player.height);
                    if (hit) {
                        if (!player.isDead() && !player.isWudi()) {
                            // Damage is the attack of the tank that fired the bullet, reached
                            // through Bullet.owner.
                            player.takeDamage(enemyBullets[i].owner.getAttack());
                            if (player.isDead()) {
                                spawnExplosion(player);
                            }
                        }
                        enemyBullets[i].setActive(false);
                        spawnPlainHit(enemyBullets[i]);
                    }
                }
            }
        }
        // Enemy bullets stop on a building's inner bounds box and never damage it; this runs even
        // after a result is set.
        for (int i = 0; i < enemyBullets.length; i++) {
            if (!enemyBullets[i].active) {
                continue;
            }
            for (int j1 = 0; j1 < constructions.length; j1++) {
                if (constructions[j1].active && constructions[j1].state != 4) {
                    boolean hit = GraphicsUtil.overlaps(
                            enemyBullets[i].x, enemyBullets[i].y,
                            enemyBullets[i].width, enemyBullets[i].height,
                            constructions[j1].x + constructions[j1].bounds[0],
                            constructions[j1].y + constructions[j1].bounds[1],
                            constructions[j1].bounds[2],
                            constructions[j1].bounds[3]);
                    if (hit) {
                        enemyBullets[i].setActive(false);
                        spawnPlainHit(enemyBullets[i]);
                    }
                }
            }
        }
        // hitWall is set by the bullet's own update; bullets that hit a wall end with the plain
        // impact.
        for (int i = 0; i < playerBullets.length; i++) {
            if (playerBullets[i].active && playerBullets[i].hitWall) {
                spawnPlainHit(playerBullets[i]);
                playerBullets[i].setActive(false);
            }
        }
        for (int i = 0; i < enemyBullets.length; i++) {
            if (enemyBullets[i].active && enemyBullets[i].hitWall) {
                spawnPlainHit(enemyBullets[i]);
                enemyBullets[i].setActive(false);
            }
        }
        updatePickups();
        // Player blocking checks active, while enemies are blocked by every standing building.
        if (player.visible) {
            for (int i = 0; i < constructions.length; i++) {
                if (constructions[i].state != 4 && constructions[i].active) {
                    resolveBlock(player, constructions[i]);
                }
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                for (int j1 = 0; j1 < constructions.length; j1++) {
                    if (constructions[j1].state != 4) {
                        resolveBlock(enemies[i], constructions[j1]);
                    }
                }
            }
        }
        // playerBehind and enemyBehind[i] mean the tank overlaps a standing building while its
        // bottom is above that building's y + anchorX. Such a tank is drawn before the building so
        // it appears behind it.
        playerBehind = false;
        for (int i = 0; i < enemies.length; i++) {
            enemyBehind[i] = false;
        }
        // Each tank is marked at most once per frame; the first building it overlaps from above
        // decides.
        for (int i = 0; i < constructions.length; i++) {
            if (constructions[i].state == 4) {
                continue;
            }
            if (!playerBehind && player.visible) {
                hitFlag = collides(
                        player.x - player.width / 2,
                        player.y - player.height,
                        player.width,
                        player.height,
                        constructions[i].x,
                        constructions[i].y,
                        constructions[i].width,
                        constructions[i].height);
                if (hitFlag && player.y <= constructions[i].y + constructions[i].anchorX) {
                    playerBehind = true;
                }
            }
            for (int k1 = 0; k1 < enemies.length; k1++) {
                if (enemies[k1] != null && !enemyBehind[k1]) {
                    hitFlag = collides(
                            enemies[k1].x - enemies[k1].width / 2,
                            enemies[k1].y - enemies[k1].height,
                            enemies[k1].width,
                            enemies[k1].height,
                            constructions[i].x,
                            constructions[i].y,
                            constructions[i].width,
                            constructions[i].height);
                    if (hitFlag && enemies[k1].y <= constructions[i].y + constructions[i].anchorX) {
                        enemyBehind[k1] = true;
                    }
                }
            }
        }
        // updateDoors kills the player on contact on every frame, whether or not a result is set.
        updateDoors();
        // Each enemy pair is tested in both orders, so whichever tank is moving into the other is
        // pushed back.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                for (int j1 = 0; j1 < enemies.length; j1++) {
                    if (i != j1 && enemies[j1] != null) {
                        resolveActors(enemies[i], enemies[j1]);
                    }
                }
            }
        }
        // Player against enemies is also tested from both sides, for the same reason.
        if (!player.isDead()) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].visible) {
                    resolveActors(player, enemies[i]);
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].visible) {
                    resolveActors(enemies[i], player);
                }
            }
        }
        updateAnimations();
        // No tanks are placed while the player is dead.
        if (!player.isDead()) {
            spawnAllEnemies();
        }
        // Countdowns run after spawning, so a spawner whose wait ends on this frame places its
        // next tank on the following frame.
        for (int i = 0; i < spawnCount; i++) {
            if (spawnDestroyed[i] || !spawnDelayed[i]) {
                continue;
            }
            if (cooldownTimer[i] > 0) {
                cooldownTimer[i]--;
            } else {
                spawnDelayed[i] = false;
            }
        }
        map.update();
    }

    /**
     * Door boxes are offset 7 pixels across the door's short side and take their size from the
     * door sprite's frame. Contact kills the player and starts an explosion.
     */
    private void updateDoors() {
        if (!player.visible) {
            return;
        }
        for (int i = 0; i < doorCount; i++) {
            if (doorDestroyed[i]) {
                continue;
            }
            switch (doorType[i]) {
                case 0:
                case 2:
                    hitFlag = GraphicsUtil.overlaps(doorX[i], doorY[i] + 7, doorAnims[i].frameWidth, doorAnims[i].frameHeight,
                            player.x - player.width / 2, player.y - player.height, player.width, player.height);
                    break;
                case 1:
                case 3:
                    hitFlag = GraphicsUtil.overlaps(doorX[i] + 7, doorY[i], doorAnims[i].frameWidth, doorAnims[i].frameHeight,
                            player.x - player.width / 2, player.y - player.height, player.width, player.height);
                    break;
                default:
                    break;
            }
            if (hitFlag) {
                player.kill();
                spawnExplosion(player);
            }
        }
    }

    /**
     * The roll is GraphicsUtil.randomAbs() % 100 and the item appears when it is at most chance,
     * so chance 30 accepts the 31 roll values 0 to 30. Types rejected by Pickup.isValidType make
     * no item.
     */
    private void trySpawnItem(byte type, int chance, int x, int y) {
        if (Pickup.isValidType(type) && GraphicsUtil.randomAbs() % 100 <= chance) {
            Pickup item = new Pickup(type);
            item.place(map, x, y);
            item.init();
            pickups.addElement(item);
        }
    }

    /**
     * Both results wait 40 frames. A loss goes back to the menu; a win opens the upgrade screen,
     * or the ending screen after stage 9.
     */
    private void updateResult() {
        if (endResult == 1) {
            gameOverAnim.update(gameOverImages);
            animTimer++;
            if (animTimer >= 40) {
                exitToMenu();
            }
            return;
        }
        if (endResult == 2) {
            playerWinAnim.update(playerWinImages);
            animTimer++;
            if (animTimer >= 40) {
                setState(stage < 9 ? (byte) 24 : (byte) 30);
            }
        }
    }

    /**
     * Advances each running effect with its image set; lit doors animate and switched-off doors
     * are skipped.
     */
    private void updateAnimations() {
        for (int i = 0; i < hitEffect1.length; i++) {
            if (hitEffect1[i].active) {
                hitEffect1[i].update(bulletEffect1Images);
            }
        }
        for (int i = 0; i < hitEffect2.length; i++) {
            if (hitEffect2[i].active) {
                hitEffect2[i].update(bulletEffect2Images);
            }
        }
        for (int i = 0; i < hitEffect3.length; i++) {
            if (hitEffect3[i].active) {
                hitEffect3[i].update(bulletEffect3Images);
            }
        }
        for (int i = 0; i < hitEffect4.length; i++) {
            if (hitEffect4[i].active) {
                hitEffect4[i].update(bulletEffect4Images);
            }
        }
        for (int i = 0; i < hitEffect5.length; i++) {
            if (hitEffect5[i].active) {
                hitEffect5[i].update(bulletEffect5Images);
            }
        }
        for (int i = 0; i < tankDeadEffects.length; i++) {
            if (tankDeadEffects[i].active) {
                tankDeadEffects[i].update(tankDeadImages);
            }
        }
        for (int i = 0; i < ruinEffects.length; i++) {
            if (ruinEffects[i].active) {
                ruinEffects[i].update(ruinImages);
            }
        }
        for (int i = 0; i < doorCount; i++) {
            if (doorDestroyed[i]) {
                continue;
            }
            switch (doorType[i]) {
                case 0:
                    doorAnims[i].update(elecDoor1Images);
                    break;
                case 1:
                    doorAnims[i].update(elecDoor2Images);
                    break;
                case 2:
                    doorAnims[i].update(elecDoor3Images);
                    break;
                case 3:
                    doorAnims[i].update(elecDoor4Images);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the screen for the current state. The pause menu and minimap draw the battle beneath
     * themselves; state 31 draws nothing.
     */
    protected final void paint(Graphics g) {
        switch (state) {
            case 20:
                drawTutorial(g);
                break;
            case 21:
            case 28:
                drawLoading(g);
                break;
            case 22:
                drawBattle(g);
                break;
            case 23:
                drawMiniMenu(g);
                break;
            case 24:
                drawSkillStudy(g);
                break;
            case 26:
                drawBattle(g);
                drawResult(g);
                break;
            case 27:
                drawMiniMap(g);
                break;
            case 29:
                drawSaveDialog(g);
                break;
            case 30:
                GraphicsUtil.drawCenteredText(g, "你已通过了全部关卡！", 110, 0xff0000);
                break;
            default:
                break;
        }
    }

    /** 教学关 */
    private void drawTutorial(Graphics g) {
        // Layer order: ruins and doors under the tanks, a player behind a building before that
        // building, then items, bullets, effects, HUD and dialog on top. Targets flash in red on
        // every fourth frame while no dialog is open.
        camera.paint(g);
        map.paint(g);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].visible) {
                enemies[i].paint(g);
                // In phase 2 every visible enemy is a target.
                if (phase == 2 && !dialogShown && GameCanvas.frameCounter % 4 == 0) {
                    g.setColor(0xff0000);
                    g.drawRect(enemies[i].x - enemies[i].width / 2 - camera.x,
                            enemies[i].y - enemies[i].height - camera.y,
                            enemies[i].width, enemies[i].height);
                }
            }
        }
        for (int i = 0; i < constructions.length; i++) {
            if (constructions[i].state == 4) {
                constructions[i].render(g);
            }
        }
        drawDoors(g);
        if (playerBehind) {
            player.paint(g);
        }
        for (int i = 0; i < constructions.length; i++) {
            if (constructions[i].state != 4) {
                constructions[i].render(g);
                if (constructions[i].state != 4) {
                    // Types 42, 31 and 21 are the flashing targets of phases 2, 3 and 4.
                    if (phase == 2 && constructions[i].type == 42 && !dialogShown
                            && GameCanvas.frameCounter % 4 == 0) {
                        g.setColor(0xff0000);
                        g.drawRect(constructions[i].x - camera.x,
                                constructions[i].y - camera.y,
                                constructions[i].width,
                                constructions[i].height);
                    } else if (phase == 3 && constructions[i].type == 31 && !dialogShown
                            && GameCanvas.frameCounter % 4 == 0) {
                        g.setColor(0xff0000);
                        g.drawRect(constructions[i].x - camera.x,
                                constructions[i].y - camera.y,
                                constructions[i].width,
                                constructions[i].height);
                    } else if (phase == 4 && constructions[i].type == 21 && !dialogShown
                            && GameCanvas.frameCounter % 4 == 0) {
                        g.setColor(0xff0000);
                        g.drawRect(constructions[i].x - camera.x,
                                constructions[i].y - camera.y,
                                constructions[i].width,
                                constructions[i].height);
                    }
                }
            }
        }
        drawPickups(g);
        if (!playerBehind) {
            player.paint(g);
        }
        for (int i = 0; i < enemyBullets.length; i++) {
            enemyBullets[i].paint(g);
        }
        for (int i = 0; i < playerBullets.length; i++) {
            playerBullets[i].paint(g);
        }
        drawAnimations(g);
        if (!player.isDead()) {
            player.paintEffects(g);
        }
        drawHud(g);
        // 对话框
        if (dialogShown) {
            // The dialog image is centred across the screen; text lines are 20 pixels apart from y
            // 115 and the key labels sit at y 210.
            final int dx = (Screen.width - dialogImage.getWidth()) / 2;
            switch (phase) {
                case 0:
                    g.drawImage(dialogImage, dx, 100, 0);
                    g.setColor(0xff9900);
                    g.drawString("操作指令提示：", dx + 15, 115, 0);
                    g.drawString("移动按键：", dx + 15, 135, 0);
                    g.drawString("2:上,8:下,4:左,6:右.", dx + 15, 155, 0);
                    g.drawString("攻击按键：5和中键", dx + 12, 175, 0);
                    g.setColor(0x00ff00);
                    g.drawString("继续", dx + 10, 210, 0);
                    break;
                case 1:
                    break;
                case 2:
                    g.drawImage(dialogImage, dx, 100, 0);
                    g.setColor(0xff9900);
                    g.drawString("教学任务：", dx + 15, 115, 0);
                    g.drawString("消灭敌人目标", dx + 15, 135, 0);
                    g.drawString("消灭所有闪烁目标！", dx + 15, 155, 0);
                    g.drawString("注意开炮时有弹药限制！", dx + 15, 175, 0);
                    g.setColor(0x00ff00);
                    g.drawString("继续", dx + 10, 210, 0);
                    break;
                case 3:
                    g.drawImage(dialogImage, dx, 100, 0);
                    g.setColor(0xff9900);
                    g.drawString("通过电磁门：", dx + 15, 115, 0);
                    g.drawString("要通过电磁门，", dx + 15, 135, 0);
                    g.drawString("先摧毁对其供电的电厂！", dx + 15, 155, 0);
                    g.drawString("电磁门危险！", dx + 15, 175, 0);
                    g.setColor(0x00ff00);
                    g.drawString("继续", dx + 10, 210, 0);
                    break;
                case 4:
                    g.drawImage(dialogImage, dx, 100, 0);
                    g.setColor(0xff9900);
                    g.drawString("胜利体验：", dx + 15, 115, 0);
                    g.drawString("电门已打开！", dx + 15, 135, 0);
                    g.drawString("消灭基地即可通卡！", dx + 15, 155, 0);
                    g.setColor(0x00ff00);
                    g.drawString("继续", dx + 10, 210, 0);
                    break;
                case 5:
                    g.drawImage(dialogImage, dx, 100, 0);
                    g.setColor(0xff9900);
                    g.drawString("教学结束！", dx + 15, 115, 0);
                    g.drawString("更多道具，精彩特效！", dx + 15, 135, 0);
                    g.drawString("游戏中需要智慧和技巧！", dx + 15, 155, 0);
                    g.drawString("赶快开始游戏吧！", dx + 15, 175, 0);
                    g.setColor(0x00ff00);
                    g.drawString("开始游戏", dx + 10, 210, 0);
                    // The right-hand label is placed so four characters end 264 pixels from the
                    // dialog's left edge.
                    g.drawString("返回菜单", dx + 264 - GameCanvas.chineseCharWidth * 4, 210, 0);
                    break;
            }
        }
    }

    /**
     * Ruins and doors come first, then tanks that overlap a building from above, then standing
     * buildings, then the other tanks, so a building covers a tank standing behind it. Bullets,
     * effects and the HUD go on top.
     */
    private void drawBattle(Graphics g) {
        camera.paint(g);
        map.paint(g);
        for (int i = 0; i < constructions.length; i++) {
            if (constructions[i].state == 4) {
                constructions[i].render(g);
            }
        }
        drawDoors(g);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemyBehind[i]) {
                enemies[i].paint(g);
            }
        }
        if (playerBehind) {
            player.paint(g);
        }
        for (int i = 0; i < constructions.length; i++) {
            if (constructions[i].state != 4) {
                constructions[i].render(g);
            }
        }
        drawPickups(g);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemyBehind[i]) {
                enemies[i].paint(g);
            }
        }
        if (!playerBehind) {
            player.paint(g);
        }
        for (int i = 0; i < enemyBullets.length; i++) {
            enemyBullets[i].paint(g);
        }
        for (int i = 0; i < playerBullets.length; i++) {
            playerBullets[i].paint(g);
        }
        drawAnimations(g);
        if (!player.isDead()) {
            player.paintEffects(g);
        }
        drawHud(g);
    }

    /**
     * The bar is loadingBarImage clipped to loadProgress pixels of a 182 pixel slot, whose
     * background is redrawn first. The percentage is loadProgress * 100 / 182, so 91 shows 50.
     */
    private void drawLoading(Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.drawImage(loadingBgImage, 0, 0, 0);
        if (stage == 0) {
            g.setColor(0xff9900);
            g.drawString("教学关", 146, 135, 0);
        } else {
            g.setColor(0xff9900);
            g.drawString("第" + stage + "关", 146, 135, 0);
            minimapDrawn = true;
        }
        g.setClip(80, 169, 182, 24);
        g.drawImage(loadingBgImage, 0, 0, 0);
        g.setClip(80, 169, loadProgress, 24);
        g.drawImage(loadingBarImage, 80, 169, 0);
        g.setClip(80, 169, 182, 24);
        g.setColor(0x0000ff);
        if (loadProgress < 182) {
            g.drawString(String.valueOf(loadProgress * 100 / 182), 160, 175, 0);
        } else {
            g.drawString(String.valueOf(100), 160, 175, 0);
        }
        g.drawString("%", 180, 175, 0);
    }

    /**
     * Three slot bars are 30 pixels apart from y 122; the highlighted bar is drawn over the one at
     * saveSelection, and three tip images label rows 0 to 2.
     */
    private void drawSaveDialog(Graphics g) {
        GraphicsUtil.fillScreen(g, 0xb0e2ff);
        g.setClip(60, 66, 241, 171);
        g.setColor(0x000000);
        g.fillRoundRect(60, 66, 241, 171, 5, 5);
        g.setColor(0xffff00);
        g.drawRoundRect(60, 66, 241 - 1, 171 - 1, 5, 5);
        GraphicsUtil.drawCenteredText(g, "存档空间已全部使用!", 80, 0xff9900);
        GraphicsUtil.drawCenteredText(g, "请选择要覆盖的存档!", 100, 0xff9900);
        int x = (Screen.width - saveBarImages[0].getWidth()) / 2;
        g.drawImage(saveBarImages[0], x, 122, 0);
        g.drawImage(saveBarImages[0], x, 122 + 30, 0);
        g.drawImage(saveBarImages[0], x, 122 + 60, 0);
        g.drawImage(saveBarImages[1], x, 122 + 30 * saveSelection, 0);
        x = (Screen.width - menuTipImages[5].getWidth()) / 2;
        g.drawImage(menuTipImages[3], x, 130, 0);
        g.drawImage(menuTipImages[4], x, 160, 0);
        g.drawImage(menuTipImages[5], x, 190, 0);
        int bottom = 236 - GameCanvas.fontHeight;
        g.setColor(0xff9900);
        g.drawString("覆盖存档", 65, bottom, 0);
        g.setColor(0xff9900);
        g.drawString("跳过", 300 - GameCanvas.chineseCharWidth * 2, bottom, 0);
    }

    private void drawPickups(Graphics g) {
        for (int i = 0; i < pickups.size(); i++) {
            Pickup pickup = pickups.elementAt(i);
            if (pickup != null) {
                pickup.paint(g);
            }
        }
    }

    /**
     * Only lit doors are drawn, each with the frame set of its type.
     */
    private void drawDoors(Graphics g) {
        for (int i = 0; i < doorCount; i++) {
            if (doorDestroyed[i]) {
                continue;
            }
            switch (doorType[i]) {
                case 0:
                    doorAnims[i].drawAt(g, elecDoor1Images, false, map);
                    break;
                case 1:
                    doorAnims[i].drawAt(g, elecDoor2Images, false, map);
                    break;
                case 2:
                    doorAnims[i].drawAt(g, elecDoor3Images, false, map);
                    break;
                case 3:
                    doorAnims[i].drawAt(g, elecDoor4Images, false, map);
                    break;
            }
        }
    }

    /**
     * Draws every running effect; finished ones are skipped.
     */
    private void drawAnimations(Graphics g) {
        for (int i = 0; i < hitEffect1.length; i++) {
            if (hitEffect1[i].active) {
                hitEffect1[i].drawAt(g, bulletEffect1Images, false, map);
            }
        }
        for (int i = 0; i < hitEffect2.length; i++) {
            if (hitEffect2[i].active) {
                hitEffect2[i].drawAt(g, bulletEffect2Images, false, map);
            }
        }
        for (int i = 0; i < hitEffect3.length; i++) {
            if (hitEffect3[i].active) {
                hitEffect3[i].drawAt(g, bulletEffect3Images, false, map);
            }
        }
        for (int i = 0; i < hitEffect4.length; i++) {
            if (hitEffect4[i].active) {
                hitEffect4[i].drawAt(g, bulletEffect4Images, false, map);
            }
        }
        for (int i = 0; i < hitEffect5.length; i++) {
            if (hitEffect5[i].active) {
                hitEffect5[i].drawAt(g, bulletEffect5Images, false, map);
            }
        }
        for (int i = 0; i < tankDeadEffects.length; i++) {
            if (tankDeadEffects[i].active) {
                tankDeadEffects[i].drawAt(g, tankDeadImages, false, map);
            }
        }
        for (int i = 0; i < ruinEffects.length; i++) {
            if (ruinEffects[i].active) {
                ruinEffects[i].drawAt(g, ruinImages, false, map);
            }
        }
    }

    /**
     * Draws the HUD into the bottom 58 pixels left free by the camera viewport. Ammo icons sit 4
     * pixels apart from x 225, and the loop stops after 22 of them. While reloading or charging
     * the tip flashes on every fourth frame; otherwise the tip for cannon types 1 to 4 is shown
     * steadily.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.drawImage(gameUiImage, 0, Screen.height - 58, 0);
        if(player != null && player.visible){
            for (int i = 0 ; i < player.weapon.ammo; i++) {
                g.drawImage(bulletNumTipImage, 225 + i * 4, 313, 0);
                if (i > 20) {
                    break;
                }
            }
            System.out.println(455);
            if (player.weapon.reloading) {
                if(GameCanvas.frameCounter % 4 == 0){
                    g.drawImage(resetBulletTipImage, 165, 320 , 0);
                }
            } else if (player.weapon.charging) {
                if (GameCanvas.frameCounter % 4 == 0) {
                    switch (player.cannonType) {
                        case 1:
                            g.drawImage(cannonTipImages[0], 155, 305, 0);
                            break;
                        case 2:
                            g.drawImage(cannonTipImages[1], 155, 305 , 0);
                            break;
                        case 3:
                            g.drawImage(cannonTipImages[2], 155, 305, 0);
                            break;
                        case 4:
                            g.drawImage(cannonTipImages[3], 155, 305, 0);
                            break;
                    }
                }
            } else {
                switch (player.cannonType) {
                    case 1:
                        g.drawImage(cannonTipImages[0], 155, 305, 0);
                        break;
                    case 2:
                        g.drawImage(cannonTipImages[1], 155, 305, 0);
                        break;
                    case 3:
                        g.drawImage(cannonTipImages[2], 155, 305, 0);
                        break;
                    case 4:
                        g.drawImage(cannonTipImages[3], 155, 305, 0);
                        break;
                }
            }
        }
        System.out.println(111);
        g.setClip(50, 310, 93, 19);
        g.drawImage(hpBarImages[1], 50, 310, 0);
        // The green bar is health * 93 / maxHealth pixels wide; for example health 30 of 120 gives
        // 23. maxHealth must not be 0.
        g.setClip(50, 310, player.health * 93 / player.maxHealth, 19);
        g.drawImage(hpBarImages[0], 50, 310, 0);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x00ff00);
        GraphicsUtil.drawNumber(g, numberImages, player.expGained, 50, 340);
    }

    /**
     * Only a set result is drawn, centred at (180, 140).
     */
    private void drawResult(Graphics g) {
        AnimatedSprite anim = null;
        Image[] frames = null;
        if (endResult == 1) {
            anim = gameOverAnim;
            frames = gameOverImages;
        } else if (endResult == 2) {
            anim = playerWinAnim;
            frames = playerWinImages;
        } else {
            return;
        }
        anim.drawCentered(g, frames, 180, 140, false);
    }

    /**
     * The pause box is tiled with 16 pixel translucent squares, 6 by 4, to cover 96 by 64. Row i
     * sits at y 100 + 20 * i: the other row is drawn plainly and the selected one over the
     * highlight bar, so row 1 has its bar at 116 and its text at 120.
     */
    private void drawMiniMenu(Graphics g) {
        drawBattle(g);
        g.setClip(120, 86, 96 + 1, 64 + 42);
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(translucentBgImage, 120 + i * 16, 86 + j * 16, 0);
            }
        }
        g.setColor(0xffff00);
        g.drawRoundRect(120, 86, 96, 64, 5, 5);
        for (int i = 0; i < 2; i++) {
            if (i == miniMenuIndex) {
                continue;
            }
            if (i != 2) {
                g.setClip(132, 100 + i * 20 - 4, 72, 23);
                g.drawImage(miniMenuImages[i], 137, 100 + i * 20, 0);
            } else {
                g.setClip(132, 136, 72, 23);
            }
        }
        if (miniMenuIndex == 2) {
            g.setClip(132, 136, 72, 23);
            g.drawImage(miniMenuBarImage, 132, 136, 0);
        } else {
            g.setClip(132, 100 + miniMenuIndex * 20 - 4, 72, 23);
            g.drawImage(miniMenuBarImage, 132, 100 + miniMenuIndex * 20 - 4, 0);
            g.drawImage(miniMenuImages[miniMenuIndex], 137, 100 + miniMenuIndex * 20, 0);
        }
    }

    /**
     * Upgrade rows are 25 pixels apart from y 90. Each shows the next level, stored level plus
     * one, and its cost upgradeCosts[i][level + 1]; the selected row is drawn last, over the
     * highlight bar.
     */
    private void drawSkillStudy(Graphics g) {
        if (!minimapDrawn) {
            g.drawImage(skillBgImage, 0, 0, 0);
        }
        for (int i = 0; i < skillContentImages.length; i++) {
            if (i != skillIndex) {
                g.drawImage(skillContentImages[i], 80, 90 + i * 25, 0);
                GraphicsUtil.drawNumber(g, numberImages, player.upgradeLevels[i] + 1, 172, 92 + i * 25);
                GraphicsUtil.drawNumber(g, numberImages, OrangeTank.upgradeCosts[i][player.upgradeLevels[i] + 1], 250, 92 + i * 25);
            }
        }
        g.drawImage(skillBarImage, 56, 85 + skillIndex * 25, 0);
        g.drawImage(skillContentImages[skillIndex], 80, 90 + skillIndex * 25, 0);
        g.setColor(0xff0000);
        GraphicsUtil.drawNumber(g, numberImages, player.upgradeLevels[skillIndex] + 1, 172, 92 + skillIndex * 25);
        GraphicsUtil.drawNumber(g, numberImages, OrangeTank.upgradeCosts[skillIndex][player.upgradeLevels[skillIndex] + 1], 250, 92 + skillIndex * 25);
        GraphicsUtil.drawNumber(g, numberImages, player.expGained, 217, 310);
        // The soft-key labels are hidden while the save question or saving message is open.
        if (!savePromptShown) {
            GraphicsUtil.drawBottomLeftText(g, "继续", 0xff9900);
            GraphicsUtil.drawBottomRightText(g, "菜单", 0xff9900);
        }
        if (savePromptShown) {
            g.setClip(100, 86, 160 + 1, 80 + 1);
            g.setColor(0x000000);
            g.fillRoundRect(100, 86, 160 + 1, 80 + 1, 5, 5);
            g.setColor(0xffff00);
            g.drawRoundRect(100, 86, 160, 80, 5, 5);
            if (saveChoice == 0) {
                g.setColor(0xff9900);
                g.drawString("是否保存游戏?", (Screen.width - GameCanvas.chineseCharWidth * 6) / 2, 110, 0);
                int bottom = 164 - GameCanvas.fontHeight;
                g.drawString("是", 123, bottom, 0);
                g.drawString("否", 238 - GameCanvas.chineseCharWidth, bottom, 0);
            } else {
                GraphicsUtil.drawCenteredText(g, "正在保存游戏!", 120, 0xff9900);
            }
        }
    }

    /**
     * The battle, the translucent box and the base and plant markers are drawn only on the first
     * paint after entering state 27; later paints redraw just the player marker, alternating two
     * images on even and odd frames. Map pixels are divided by tile size before scaling, so x 320
     * with 32 pixel tiles and scale 4 lands at 40.
     */
    private void drawMiniMap(Graphics g) {
        if (!minimapDrawn) {
            drawBattle(g);
            g.setClip(miniMapX, miniMapY, miniMapWidth, miniMapHeight);
            int w = miniMapWidth / 16 + 1;
            int h = miniMapHeight / 16 + 1;
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    g.drawImage(translucentBgImage, miniMapX + i * 16, miniMapY + j * 16, 0);
                }
            }
            g.setColor(0xffff00);
            g.drawRoundRect(miniMapX, miniMapY, miniMapWidth - 1, miniMapHeight - 1, 5, 5);
            int baseMapX = baseX / map.tileWidth * miniMapScale;
            int baseMapY = baseY / map.tileHeight * miniMapScale;
            g.setClip(miniMapX + baseMapX, miniMapY + baseMapY, 16, 16);
            g.drawImage(enemyBaseTipImage, miniMapX + baseMapX, miniMapY + baseMapY, 0);
            for (int i = 0; i < doorCount; i++) {
                int powerMapX = powerPlantX[i] / map.tileWidth * miniMapScale;
                int powerMapY = powerPlantY[i] / map.tileHeight * miniMapScale;
                g.setClip(miniMapX + powerMapX, miniMapY + powerMapY, 11, 11);
                g.drawImage(elecPowerTipImage, miniMapX + powerMapX, miniMapY + powerMapY, 0);
            }
            minimapDrawn = true;
        }
        int playerMapX = (player.x - player.width / 2) / map.tileWidth * miniMapScale;
        int playerMapY = (player.y - player.height) / map.tileHeight * miniMapScale;
        g.setClip(miniMapX + playerMapX, miniMapY + playerMapY, 9, 8);
        if (GameCanvas.frameCounter % 2 == 0) {
            g.drawImage(playerTipImages[1], miniMapX + playerMapX, miniMapY + playerMapY, 0);
        } else {
            g.drawImage(playerTipImages[0], miniMapX + playerMapX, miniMapY + playerMapY, 0);
        }
    }

    /**
     * Keys -1 and -2 move selections up and down, -5 confirms, and -6 and -7 act on the left and
     * right labels drawn at the bottom of each screen.
     */
    public final void onKey(int key) {
        switch (state) {
            case 20:
                // While a dialog is open the player gets no keys; once it is closed every key, -6
                // included, also reaches the player.
                if (!dialogShown) {
                    player.keyPressed(key);
                }
                if (key == -6) {
                    // -6 closes the dialog; in phase 0 it also starts phase 1, and in phase 5 it
                    // starts a new game at stage 1 with upgrades cleared.
                    switch (phase) {
                        case 0:
                            phase = 1;
                            dialogShown = false;
                            return;
                        case 2:
                            dialogShown = false;
                            return;
                        case 3:
                            dialogShown = false;
                            return;
                        case 4:
                            dialogShown = false;
                            return;
                        case 5:
                            dialogShown = false;
                            player.clearUpgrades();
                            stage = 1;
                            setState((byte) 21);
                            return;
                        case 1:
                            return;
                    }
                    return;
                }
                // -7 in the last phase goes back to the menu after GraphicsUtil.sleep(300L).
                if (key == -7 && phase == 5) {
                    dialogShown = false;
                    GraphicsUtil.sleep(300L);
                    exitToMenu();
                }
                break;
            case 22:
                // Keys reach the player only while the battle runs; -7 opens the minimap and -6
                // the pause menu.
                if (endResult == 0 && !paused) {
                    player.keyPressed(key);
                }
                if (endResult == 0) {
                    if (key == -7) {
                        setState((byte) 27);
                        return;
                    }
                    if (key == -6) {
                        setState((byte) 23);
                        return;
                    }
                }
                break;
            case 23:
                // Row 0 resumes the battle and row 1 returns to the menu.
                if (key == -6 || key == -5) {
                    switch (miniMenuIndex) {
                        case 0:
                            paused = false;
                            setState((byte) 22);
                            break;
                        case 1:
                            exitToMenu();
                            break;
                        case 2:
                            break;
                        case 3:
                            GameMIDlet.instance.exit();
                            break;
                    }
                } else if (key == -1) {
                    miniMenuIndex--;
                    if (miniMenuIndex < 0) {
                        miniMenuIndex = 1;
                    }
                } else if (key == -2) {
                    miniMenuIndex++;
                    if (miniMenuIndex > 1) {
                        miniMenuIndex = 0;
                    }
                }
                break;
            case 24:
                if (!savePromptShown) {
                    // Both soft keys first offer saving after a win while canSave is set;
                    // otherwise saveChoice goes straight to 2 and update acts on continueFlag.
                    if (key == -6) {
                        continueFlag = true;
                        if (endResult == 2 && canSave) {
                            savePromptShown = true;
                        } else {
                            savePromptShown = false;
                            saveChoice = 2;
                        }
                    } else if (key == -7) {
                        continueFlag = false;
                        if (endResult == 2 && canSave) {
                            savePromptShown = true;
                        } else {
                            savePromptShown = false;
                            saveChoice = 2;
                        }
                    } else if (key == -5 || key == 53) {
                        // A purchase only happens while upgradeAllowed is true. It is cleared for
                        // the length of one purchase so a nested key event cannot buy twice, and
                        // setState(24) sets it true on entry.
                        if (upgradeAllowed) {
                            upgradeAllowed = false;
                            // A purchase needs experience for the next level and a level below 4.
                            // Example: level 2, cost upgradeCosts[i][3] of 50 and 80 experience
                            // leave 30 experience and level 3.
                            if (player.expGained >= OrangeTank.upgradeCosts[skillIndex][player.upgradeLevels[skillIndex] + 1]
                                    && player.upgradeLevels[skillIndex] < 4) {
                                player.expGained -= OrangeTank.upgradeCosts[skillIndex][player.upgradeLevels[skillIndex] + 1];
                                player.upgradeLevels[skillIndex]++;
                                player.applyUpgrades();
                                System.out.println("升级了");
                            }
                            upgradeAllowed = true;
                        }
                    } else if (key == -1 || key == 50) {
                        // Rows wrap from 0 to 6 and back.
                        skillIndex--;
                        if (skillIndex < 0) {
                            skillIndex = 6;
                        }
                    } else if (key == -2 || key == 56) {
                        skillIndex++;
                        if (skillIndex > 6) {
                            skillIndex = 0;
                        }
                    }
                } else if (saveChoice == 0) {
                    if (key == -6) {
                        saveChoice = 1;
                        writeSaveSlots();
                    } else if (key == -7) {
                        saveChoice = 2;
                    }
                }
                break;
            case 26:
                // After a win, any key pressed once 15 result frames have passed skips the rest of
                // the wait.
                if (endResult == 2 && animTimer >= 15) {
                    setState(stage < 9 ? (byte) 24 : (byte) 30);
                }
                break;
            case 27:
                // Closing the minimap resumes the battle.
                if (key == -7) {
                    setState((byte) 22);
                    paused = false;
                }
                break;
            case 29:
                // The selection is clamped, not wrapped, to rows 0 to 2.
                if (key == -1) {
                    saveSelection--;
                    if (saveSelection < 0) {
                        saveSelection = 0;
                    }
                } else if (key == -2) {
                    saveSelection++;
                    if (saveSelection > 2) {
                        saveSelection = 2;
                    }
                } else if (key == -6) {
                    // Clearing the chosen slot's flag first lets writeSaveSlots find that slot
                    // free and overwrite its record.
                    deleteSave(saveSelection);
                    writeSaveSlots();
                    if (continueFlag) {
                        if (endResult == 2) {
                            stage++;
                        }
                        setState((byte) 21);
                    } else {
                        exitToMenu();
                    }
                } else if (key == -7) {
                    if (continueFlag) {
                        if (endResult == 2) {
                            stage++;
                        }
                        setState((byte) 21);
                    } else {
                        exitToMenu();
                    }
                }
                break;
        }
    }

    /**
     * Key releases reach the player in the tutorial and in a running battle only.
     */
    public final void onKeyReleased(int key) {
        switch (state) {
            case 20:
                player.keyReleased(key);
                break;
            case 22:
                if (endResult == 0 && !paused) {
                    player.keyReleased(key);
                }
                break;
        }
    }

    /**
     * Entering state 26 resets animTimer, so the 40-frame win wait starts here.
     */
    private void startWinResult() {
        endResult = 2;
        playerWinAnim.setActive(true);
        setState((byte) 26);
    }

    /** 屏幕外返回 true */
    private boolean isOffscreen(int x, int y, int w, int h) {
        // Takes screen coordinates. Touching an edge counts as on screen; only a rectangle wholly
        // left of, right of, above or below the viewport is off.
        if (x + w >= 0 && x <= camera.width && y + h >= 0 && y <= camera.height) {
            return false;
        }
        return true;
    }

    /**
     * Compares the distance between centres with half the summed sizes, all with integer division,
     * so touching edges count as a collision. Two 32 by 32 boxes at x 0 and x 32 have centres 16
     * and 48, distance 32, which equals (32 + 32) / 2.
     */
    private static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (Math.abs(x1 + w1 / 2 - x2 - w2 / 2) <= (w1 + w2) / 2 && Math.abs(y1 + h1 / 2 - y2 - h2 / 2) <= (h1 + h2) / 2) {
            return true;
        }
        return false;
    }

    /** 沿移动方向把坦克推出建筑的阻挡区域 */
    private static boolean resolveBlock(Tank actor, ConstructionSprite block) {
        // The blocking area spans bounds[0] to bounds[0] + bounds[2] across and y + anchorX to y +
        // anchorY down. Only the edge facing the tank's direction is tested: -4 moves toward
        // larger x, -3 smaller x, -2 larger y, -1 smaller y.
        int left = block.x + block.bounds[0];
        int right = block.x + block.bounds[0] + block.bounds[2];
        switch (actor.direction) {
            case -4:
                // Example: left edge 100 and a 32 wide tank at x 90; its right side 106 is past
                // 100, so x becomes 84.
                if (actor.x + actor.width / 2 > left && actor.x + actor.width / 2 < right
                        && actor.y > block.y + block.anchorX && actor.y - actor.height < block.y + block.anchorY) {
                    actor.x = left - actor.width / 2;
                    return true;
                }
                break;
            case -3:
                if (actor.x - actor.width / 2 < right && actor.x - actor.width / 2 > left
                        && actor.y > block.y + block.anchorX && actor.y - actor.height < block.y + block.anchorY) {
                    actor.x = right + actor.width / 2;
                    return true;
                }
                break;
            case -2:
                if (actor.y > block.y + block.anchorX && actor.y < block.y + block.anchorY
                        && actor.x + actor.width / 2 > left && actor.x - actor.width / 2 < right) {
                    actor.y = block.y + block.anchorX;
                    return true;
                }
                break;
            case -1:
                if (actor.y - actor.height < block.y + block.anchorY && actor.y - actor.height > block.y + block.anchorX
                        && actor.x + actor.width / 2 > left && actor.x - actor.width / 2 < right) {
                    actor.y = block.y + block.anchorY + actor.height;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only the player collects items, and only while visible.
     */
    private void updatePickups() {
        if (player.visible) {
            for (int i = 0; i < pickups.size(); i++) {
                Pickup item = pickups.elementAt(i);
                if (item != null) {
                    tryPickup(player, item);
                }
            }
        }
    }

    /**
     * An item is taken when the player's centre, x and y minus half the height, is within 15
     * pixels of it on both axes; the direction only needs to be one of the four moving directions.
     * The item is applied, disposed and removed from pickups.
     */
    private void tryPickup(Tank actor, Pickup item) {
        if (item.active) {
            switch (actor.direction) {
                case -4:
                case -3:
                    if (Math.abs(player.x - item.x) < 15 && Math.abs(player.y - player.height / 2 - item.y) < 15) {
                        item.applyTo(player);
                        item.dispose();
                        pickups.removeElement(item);
                        return;
                    }
                    break;
                case -2:
                case -1:
                    if (Math.abs(player.x - item.x) < 15 && Math.abs(player.y - player.height / 2 - item.y) < 15) {
                        item.applyTo(player);
                        item.dispose();
                        pickups.removeElement(item);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pushes mover flush against other on the side it is heading to and stops it; other stops too
     * when the two face each other. Example for -4: mover 32 wide at x 100 and other 32 wide at x
     * 120 overlap, so mover moves to 120 - 16 - 16 = 88.
     */
    private boolean resolveActors(Tank mover, Tank other) {
        boolean blocked = false;
        switch (mover.direction) {
            case -4:
                if (mover.x + mover.width / 2 >= other.x - other.width / 2 && mover.x < other.x
                        && mover.y > other.y - other.height && mover.y - mover.height < other.y) {
                    mover.x = other.x - other.width / 2 - mover.width / 2;
                    blocked = true;
                }
                break;
            case -3:
                if (mover.x - mover.width / 2 <= other.x + other.width / 2 && mover.x > other.x
                        && mover.y > other.y - other.height && mover.y - mover.height < other.y) {
                    mover.x = other.x + other.width / 2 + mover.width / 2;
                    blocked = true;
                }
                break;
            case -2:
                if (mover.y >= other.y - other.height && mover.y < other.y
                        && mover.x + mover.width / 2 > other.x - other.width / 2
                        && mover.x - mover.width / 2 < other.x + other.width / 2) {
                    mover.y = other.y - other.height;
                    blocked = true;
                }
                break;
            case -1:
                if (mover.y - mover.height <= other.y && mover.y > other.y
                        && mover.x + mover.width / 2 > other.x - other.width / 2
                        && mover.x - mover.width / 2 < other.x + other.width / 2) {
                    mover.y = other.y + mover.height;
                    blocked = true;
                }
                break;
            default:
                break;
        }
        if (blocked) {
            mover.moving = false;
            if (isFacing(mover, other)) {
                other.moving = false;
            }
            return true;
        }
        return false;
    }

    /** 两辆坦克是否相向而行 */
    private static boolean isFacing(Tank first, Tank second) {
        // The opposite pairs are -4 with -3 and -2 with -1.
        switch (first.direction) {
            case -4:
                if (second.direction == -3) {
                    return true;
                }
                break;
            case -3:
                if (second.direction == -4) {
                    return true;
                }
                break;
            case -2:
                if (second.direction == -1) {
                    return true;
                }
                break;
            case -1:
                if (second.direction == -2) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only player bullets are stopped by lit doors, and only while the player is visible. Each
     * door type has its own box, 19 pixels thick and offset 7 across its short side.
     */
    private void updateBulletDoors() {
        if (player.visible) {
            for (int i = 0; i < playerBullets.length; i++) {
                if (!playerBullets[i].active) {
                    continue;
                }
                for (int j = 0; j < doorCount; j++) {
                    if (doorDestroyed[j]) {
                        continue;
                    }
                    boolean hit;
                    switch (doorType[j]) {
                        case 0:
                            hit = GraphicsUtil.overlaps(playerBullets[i].x, playerBullets[i].y,
                                    playerBullets[i].width, playerBullets[i].height, doorX[j], doorY[j] + 7, 32, 19);
                            break;
                        case 1:
                            hit = GraphicsUtil.overlaps(playerBullets[i].x, playerBullets[i].y,
                                    playerBullets[i].width, playerBullets[i].height, doorX[j] + 7, doorY[j], 19, 32);
                            break;
                        case 2:
                            hit = GraphicsUtil.overlaps(playerBullets[i].x, playerBullets[i].y,
                                    playerBullets[i].width, playerBullets[i].height, doorX[j], doorY[j] + 7, 64, 19);
                            break;
                        case 3:
                            hit = GraphicsUtil.overlaps(playerBullets[i].x, playerBullets[i].y,
                                    playerBullets[i].width, playerBullets[i].height, doorX[j] + 7, doorY[j], 19, 64);
                            break;
                        default:
                            continue;
                    }
                    if (hit) {
                        playerBullets[i].setActive(false);
                        spawnBulletHit(playerBullets[i]);
                    }
                }
            }
        }
    }

    /** 按子弹类型播放命中特效 */
    private void spawnBulletHit(Bullet bullet) {
        // Bullet types 1 to 4 use their own pools; any other type shows no impact.
        if (bullet.bulletType == 1) {
            spawnHitEffect(bullet, hitEffect1);
        } else if (bullet.bulletType == 2) {
            spawnHitEffect(bullet, hitEffect2);
        } else if (bullet.bulletType == 3) {
            spawnHitEffect(bullet, hitEffect3);
        } else if (bullet.bulletType == 4) {
            spawnHitEffect(bullet, hitEffect4);
        }
    }

    /**
     * Takes the first idle sprite, sets it to play once and places it 2 pixels further along the
     * bullet's path; with no idle sprite nothing is shown.
     */
    private static void spawnHitEffect(Bullet bullet, AnimatedSprite[] pool) {
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].active) {
                pool[i].setLoopLimit(1);
                switch (bullet.direction) {
                    case -4:
                        pool[i].setPosition(bullet.x + 2, bullet.y);
                        break;
                    case -3:
                        pool[i].setPosition(bullet.x - 2, bullet.y);
                        break;
                    case -2:
                        pool[i].setPosition(bullet.x, bullet.y + 2);
                        break;
                    case -1:
                        pool[i].setPosition(bullet.x, bullet.y - 2);
                        break;
                    default:
                        break;
                }
                pool[i].setActive(true);
                break;
            }
        }
    }

    /** The one impact, whatever the bullet type, for enemy bullets and for hits on walls. */
    private void spawnPlainHit(Bullet bullet) {
        spawnHitEffect(bullet, hitEffect5);
    }

    /**
     * Uses the first free of the six explosion slots, centred on the tank's body half its height
     * above its bottom point.
     */
    private void spawnExplosion(Tank tank) {
        for (int i = 0; i < tankDeadEffects.length; i++) {
            if (!tankDeadEffects[i].active) {
                tankDeadEffects[i].setLoopLimit(1);
                tankDeadEffects[i].setPosition(tank.x, tank.y - tank.height / 2);
                tankDeadEffects[i].setActive(true);
                return;
            }
        }
    }

    /**
     * The ruin plays once at the centre of the building's bounds box.
     */
    private void spawnRuin(ConstructionSprite construction) {
        for (int i = 0; i < ruinEffects.length; i++) {
            if (!ruinEffects[i].active) {
                ruinEffects[i].setLoopLimit(1);
                ruinEffects[i].setPosition(construction.x + construction.bounds[0] + construction.bounds[2] / 2,
                        construction.y + construction.bounds[1] + construction.bounds[3] / 2);
                ruinEffects[i].setActive(true);
                return;
            }
        }
    }

    /** 教学关的分步载入 */
    private void prepareTutorial() {
        // Each call runs one step and raises loadTarget to the next cap, 40, 80, 120, 160 and 182,
        // which limits the bar. releaseResources runs first so createBullets and loadImages
        // rebuild their pools; loadEnemies follows createBullets and player set-up, and loadImages
        // follows loadStage.
        if (loadTarget < 40) {
            releaseResources();
            loadTarget = 40;
        } else if (loadTarget < 80) {
            player.reset();
            loadTarget = 80;
        } else if (loadTarget < 120) {
            cannonTipImages = GraphicsUtil.loadFrames("/ui/cannonTip.png", 50, 50);
            paused = false;
            endResult = 0;
            camera = Camera.getInstance();
            camera.setViewport(0, 0, Screen.width, Screen.height - 58);
            map = new TileMap("/stage/mp4.png", 32, 32, "/stage/mp0.mp");
            map.setCamera(camera);
            createBullets(map);
            loadTarget = 120;
        } else if (loadTarget < 160) {
            player.setMap(map);
            player.setPosition(175, 437);
            player.setBounds(0, 0, map.width, map.height);
            player.setCamera(camera);
            player.setBullets(playerBullets);
            player.setScreenPos(164, 262);
            player.setLevel((byte) 10);
            camera.setMap(map);
            camera.setPosition(player.x - player.screenX, player.y - player.screenY);
            loadEnemies("/stage/etk0.etk");
            loadStage("/stage/csn0.csn");
            player.update();
            map.update();
            camera.refresh();
            loadImages();
            loadTarget = 160;
        } else if (loadTarget < 182) {
            pickups = new Vector<Pickup>();
            try {
                if (gameUiImage == null) {
                    gameUiImage = Image.createImage("/ui/gameUI.png");
                }
                if (bulletNumTipImage == null) {
                    bulletNumTipImage = Image.createImage("/ui/bulletNumTip.png");
                }
                if (resetBulletTipImage == null) {
                    resetBulletTipImage = Image.createImage("/ui/resetBulletStateTip.png");
                }
            } catch (IOException e) {
            }
            if (hpBarImages == null) {
                hpBarImages = GraphicsUtil.loadFrames("/ui/hpTip.png", 93, 19);
            }
            if (numberImages == null) {
                numberImages = GraphicsUtil.loadFrames("/ui/number.png", 8, 10);
            }
            System.gc();
            // With the 200 pixel budget a 50-column map wider than tall gets scale 4 and a 200
            // pixel wide minimap, centred and raised 20 pixels.
            miniMapBudget = 200;
            miniMapScale = map.width >= map.height ? miniMapBudget / map.cols : miniMapBudget / map.rows;
            miniMapWidth = miniMapScale * map.cols;
            miniMapHeight = miniMapScale * map.rows;
            miniMapX = (Screen.width - miniMapWidth) / 2;
            miniMapY = (Screen.height - miniMapHeight) / 2 - 20;
            loadTarget = 182;
        }
    }

    /** 正式关卡的分步载入 */
    private void prepareStage() {
        // Same step scheme as prepareTutorial, with each branch running on a separate frame.
        if (loadTarget < 40) {
            releaseResources();
            player.reset();
            loadTarget = 40;
        } else if (loadTarget < 80) {
            // Result animations are created here only; the tutorial code never reaches the result
            // states.
            gameOverImages = GraphicsUtil.loadFrames("/ui/gameOver.png", 148, 32);
            playerWinImages = GraphicsUtil.loadFrames("/ui/playerWin.png", 152, 32);
            final int[] frames = {0, 1, 2, 3, 4};
            gameOverAnim = new AnimatedSprite(frames, 100);
            gameOverAnim.setActive(false);
            playerWinAnim = new AnimatedSprite(frames, 100);
            playerWinAnim.setActive(false);
            cannonTipImages = GraphicsUtil.loadFrames("/ui/cannonTip.png", 50, 50);
            paused = false;
            endResult = 0;
            camera = Camera.getInstance();
            camera.setViewport(0, 0, Screen.width, Screen.height - 58);
            loadTarget = 80;
        } else if (loadTarget < 120) {
            // Each case follows the same order: map, bullets for that map, player set-up on it,
            // camera, then enemies and constructions. Only the file numbers, start position and
            // the player's screen position differ.
            switch (stage) {
                case 1:
                    map = new TileMap("/stage/mp1.png", 32, 32, "/stage/mp1.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(175, 376);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(164, 233);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk1.etk");
                    loadStage("/stage/csn1.csn");
                    break;
                case 2:
                    map = new TileMap("/stage/mp2.png", 32, 32, "/stage/mp2.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(275, 508);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(162, 269);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk2.etk");
                    loadStage("/stage/csn2.csn");
                    break;
                case 3:
                    map = new TileMap("/stage/mp3.png", 32, 32, "/stage/mp3.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(300, 514);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(199, 214);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk3.etk");
                    loadStage("/stage/csn3.csn");
                    break;
                case 4:
                    map = new TileMap("/stage/mp4.png", 32, 32, "/stage/mp4.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(148, 576);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(124, 224);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk4.etk");
                    loadStage("/stage/csn4.csn");
                    break;
                case 5:
                    map = new TileMap("/stage/mp5.png", 32, 32, "/stage/mp5.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(396, 750);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(113, 255);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk5.etk");
                    loadStage("/stage/csn5.csn");
                    break;
                case 6:
                    map = new TileMap("/stage/mp6.png", 32, 32, "/stage/mp6.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(560, 748);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(120, 262);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk6.etk");
                    loadStage("/stage/csn6.csn");
                    break;
                case 7:
                    map = new TileMap("/stage/mp7.png", 32, 32, "/stage/mp7.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(96, 96);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(96, 96);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk7.etk");
                    loadStage("/stage/csn7.csn");
                    break;
                case 8:
                    map = new TileMap("/stage/mp8.png", 32, 32, "/stage/mp8.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(752, 895);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(171, 240);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk8.etk");
                    loadStage("/stage/csn8.csn");
                    break;
                case 9:
                    map = new TileMap("/stage/mp9.png", 32, 32, "/stage/mp9.mp");
                    map.setCamera(camera);
                    createBullets(map);
                    player.setMap(map);
                    player.setPosition(480, 820);
                    player.setBounds(0, 0, map.width, map.height);
                    player.setCamera(camera);
                    player.setBullets(playerBullets);
                    player.setScreenPos(96, 214);
                    camera.setMap(map);
                    camera.setPosition(player.x - player.screenX, player.y - player.screenY);
                    loadEnemies("/stage/etk9.etk");
                    loadStage("/stage/csn9.csn");
                    break;
            }
            loadTarget = 120;
        } else if (loadTarget < 160) {
            // Images are loaded after loadStage has set doorCount and doorType.
            player.update();
            map.update();
            camera.refresh();
            loadImages();
            pickups = new Vector<Pickup>();
            try {
                if (gameUiImage == null) {
                    gameUiImage = Image.createImage("/ui/gameUI.png");
                }
                if (bulletNumTipImage == null) {
                    bulletNumTipImage = Image.createImage("/ui/bulletNumTip.png");
                }
                if (resetBulletTipImage == null) {
                    resetBulletTipImage = Image.createImage("/ui/resetBulletStateTip.png");
                }
                if (translucentBgImage == null) {
                    translucentBgImage = Image.createImage("/ui/translucentBg.png");
                }
            } catch (IOException e) {
            }
            if (hpBarImages == null) {
                hpBarImages = GraphicsUtil.loadFrames("/ui/hpTip.png", 93, 19);
            }
            if (numberImages == null) {
                numberImages = GraphicsUtil.loadFrames("/ui/number.png", 8, 10);
            }
            loadTarget = 160;
        } else if (loadTarget < 182) {
            // Same sizing as the tutorial with a 160 pixel budget: a 40 by 30 tile map wider than
            // tall gets scale 4 and a 160 by 120 minimap.
            miniMapBudget = 160;
            miniMapScale = map.width >= map.height ? miniMapBudget / map.cols : miniMapBudget / map.rows;
            miniMapWidth = miniMapScale * map.cols;
            miniMapHeight = miniMapScale * map.rows;
            miniMapX = (Screen.width - miniMapWidth) / 2;
            miniMapY = (Screen.height - miniMapHeight) / 2 - 20;
            loadTarget = 182;
        }
    }

    /**
     * Entering a state resets its fields and loads its images when they are null. Leaving it lets
     * releaseStateImagesAsync drop them. Setting the current state again does nothing, so a load
     * already under way is not restarted.
     */
    private synchronized void setState(byte newState) {
        // The new state's entry code runs below, then a background thread drops the images of the
        // state just left.
        if (state == newState) {
            return;
        }
        prevState = state;
        state = newState;
        switch (state) {
            case 20:
                // The tutorial starts in phase 0 with its first dialog open and the kill and
                // building counts set.
                respawnTimer = 0;
                respawnPending = false;
                dialogShown = true;
                minimapDrawn = false;
                phase = 0;
                phaseTimer = 0;
                remainingTargets = 2;
                remainingBuildings = 3;
                break;
            case 21:
                // Zeroing both counters makes the following frames load from the first step.
                loadTarget = 0;
                loadProgress = 0;
                try {
                    if (loadingBgImage == null) {
                        loadingBgImage = Image.createImage("/ui/loadingBg.png");
                    }
                    if (loadingBarImage == null) {
                        loadingBarImage = Image.createImage("/ui/loadingBar.png");
                    }
                } catch (IOException e) {
                    System.out.println("LOADIN Image load failed!");
                }
                minimapDrawn = false;
                break;
            case 22:
                // Returning to battle from the pause menu or the minimap ends the pause.
                paused = false;
                camera.setFrozen(false);
                break;
            case 23:
                try {
                    if (miniMenuBarImage == null) {
                        miniMenuBarImage = Image.createImage("/ui/miniMenuChooseBar.png");
                    }
                } catch (Exception e) {
                    System.out.println("MiniMenu image load failed!");
                }
                if (miniMenuImages == null) {
                    miniMenuImages = GraphicsUtil.loadFrames("/ui/miniMenuContent.png", 61, 13);
                }
                // The pause menu freezes the battle until a row is chosen.
                paused = true;
                minimapDrawn = false;
                miniMenuIndex = 0;
                break;
            case 24:
                skillIndex = 0;
                // Purchases are allowed on entry; the save question starts hidden, with
                // continueFlag true and saveChoice 0.
                upgradeAllowed = true;
                minimapDrawn = false;
                savePromptShown = false;
                continueFlag = true;
                saveChoice = 0;
                try {
                    if (skillBgImage == null) {
                        skillBgImage = Image.createImage("/ui/skillStudyBg.png");
                    }
                    if (skillBarImage == null) {
                        skillBarImage = Image.createImage("/ui/skillStudyBar.png");
                    }
                } catch (IOException e) {
                    System.out.println("Study Skill images load failed!");
                }
                if (skillContentImages == null) {
                    skillContentImages = GraphicsUtil.loadFrames("/ui/skillContent.png", 49, 13);
                }
                break;
            case 26:
                animTimer = 0;
                break;
            case 27:
                try {
                    if (enemyBaseTipImage == null) {
                        enemyBaseTipImage = Image.createImage("/ui/enemyBaseTip.png");
                    }
                    if (elecPowerTipImage == null) {
                        elecPowerTipImage = Image.createImage("/ui/elecPowerTip.png");
                    }
                } catch (Exception e) {
                    System.out.println("MiniMap image load failed!");
                }
                if (playerTipImages == null) {
                    playerTipImages = GraphicsUtil.loadFrames("/ui/playerTankTip.png", 9, 8);
                }
                // The minimap pauses the battle and forces a full draw of its background on the
                // first paint.
                paused = true;
                minimapDrawn = false;
                break;
            case 28:
                loadTarget = 0;
                loadProgress = 0;
                try {
                    if (loadingBgImage == null) {
                        loadingBgImage = Image.createImage("/ui/loadingBg.png");
                    }
                    if (loadingBarImage == null) {
                        loadingBarImage = Image.createImage("/ui/loadingBar.png");
                    }
                    if (dialogImage == null) {
                        dialogImage = Image.createImage("/ui/dialog.png");
                    }
                } catch (IOException e) {
                    System.out.println("LOADIN Image load failed!");
                }
                minimapDrawn = false;
                break;
            case 29:
                if (menuTipImages == null) {
                    menuTipImages = GraphicsUtil.loadFrames("/ui/menuTips.png", 75, 13);
                }
                if (saveBarImages == null) {
                    saveBarImages = GraphicsUtil.loadFrames("/ui/showSaveBar.png", 156, 35);
                }
                saveSelection = 0;
                break;
            case 30:
                exitTimer = 0;
                break;
            default:
                break;
        }
        // Runs on every change, so images of the state just left are released even if a later
        // state loads them again.
        releaseStateImagesAsync();
    }

    /** 在后台释放上一个状态专用的图片 */
    private void releaseStateImagesAsync() {
        (new Thread() {
            // The scene and the state just left are captured when the thread object is built,
            // before setState returns.
            private final BattleScene scene;
            private final byte leftState;

            {
                scene = BattleScene.this;
                leftState = prevState;
            }

            public final void run() {
                // This runs on its own thread after the state has changed, so it may only drop
                // images the new state does not use. Each state reloads what it needs on entry.
                // It holds the scene, as setState does, and drops nothing once that state is back.
                synchronized (scene) {
                    // Leaving state 21 drops dialogImage as well as the loading images; leaving 28
                    // drops only the loading images.
                    switch (scene.state == leftState ? 0 : leftState) {
                        case 21:
                            scene.dialogImage = null;
                            // 继续释放载入图片
                        case 28:
                            scene.loadingBgImage = null;
                            scene.loadingBarImage = null;
                            break;
                        case 23:
                            scene.miniMenuBarImage = null;
                            scene.miniMenuImages = null;
                            System.gc();
                            System.out.println("小菜单资源释放完成！");
                            break;
                        case 24:
                            scene.skillBgImage = null;
                            scene.skillBarImage = null;
                            scene.skillContentImages = null;
                            System.gc();
                            break;
                        case 27:
                            scene.playerTipImages = null;
                            scene.enemyBaseTipImage = null;
                            scene.elecPowerTipImage = null;
                            System.gc();
                            System.out.println("小地图资源释放完成！");
                            break;
                        default:
                            break;
                    }
                }
                System.gc();
            }
        }).start();
    }

    /**
     * Releases stage data on another thread, so returning to the menu does not wait for it.
     */
    private void exitAsync() {
        (new Thread() {
            private final BattleScene scene;

            {
                scene = BattleScene.this;
            }

            public final void run() {
                scene.releaseResources();
            }
        }).start();
    }

    /**
     * Drops stage data, pools and most images, the static bullet pools included, then asks for
     * garbage collection. Both loading methods call it as their first step. Images not listed,
     * such as loadingBgImage, translucentBgImage and dialogImage, survive to the next load.
     */
    public final void releaseResources() {
        camera = null;
        map = null;
        playerBullets = null;
        enemyBullets = null;
        constructions = null;
        pickups = null;
        hitEffect1 = null;
        hitEffect2 = null;
        hitEffect3 = null;
        hitEffect4 = null;
        hitEffect5 = null;
        tankDeadEffects = null;
        ruinEffects = null;
        gameUiImage = null;
        bulletNumTipImage = null;
        hpBarImages = null;
        gameOverAnim = null;
        playerWinAnim = null;
        cannonTipImages = null;
        playerTipImages = null;
        enemyBaseTipImage = null;
        elecPowerTipImage = null;
        spawnTileX = null;
        spawnTileY = null;
        spawnX = null;
        spawnY = null;
        spawnRectX = null;
        spawnRectY = null;
        spawnRectW = null;
        spawnRectH = null;
        maxAlive = null;
        maxTotal = null;
        aliveCount = null;
        spawnedCount = null;
        spawnCooldown = null;
        cooldownTimer = null;
        spawnDelayed = null;
        spawnDestroyed = null;
        enemies = null;
        powerPlantX = null;
        powerPlantY = null;
        doorX = null;
        doorY = null;
        doorDestroyed = null;
        doorType = null;
        doorAnims = null;
        skillBgImage = null;
        skillContentImages = null;
        skillBarImage = null;
        miniMenuBarImage = null;
        miniMenuImages = null;
        resetBulletTipImage = null;
        numberImages = null;
        menuTipImages = null;
        saveBarImages = null;
        System.gc();
    }

    /**
     * Hands control to GameMIDlet.canvas with state -12 and drops the player, so the next start
     * creates a new tank; stage data is released in the background.
     */
    private void exitToMenu() {
        GameMIDlet.canvas.setState((byte)-12);
        player = null;
        exitAsync();
    }

}
