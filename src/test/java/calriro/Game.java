package calriro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, once per test JVM, and drives it with
 * key codes the way the host does.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    static void launch() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "360", "360", "calriro.GameMIDlet"});
    }

    /** Starts the game if it is not running and brings it back to the main menu. */
    static GameCanvas menu() throws Exception {
        if (GameMIDlet.canvas == null) {
            launch();
        }
        GameCanvas canvas = GameMIDlet.canvas;
        GameMIDlet.paused = false;
        if (canvas.state == -13) {
            onStoppedGame(() -> call(scene(), "exitToMenu"));
        } else if (canvas.state == -12 && phase() != 22) {
            onStoppedGame(() -> call(canvas, "goToMenu"));
        }
        waitFor(() -> canvas.state == -12 && phase() == 23, 15000);
        return canvas;
    }

    static byte phase() throws Exception {
        return (Byte) get(GameMIDlet.canvas, "phase");
    }

    /** Runs the action while the game thread is stopped, then starts it again. */
    static void onStoppedGame(Condition action) throws Exception {
        GameCanvas canvas = GameMIDlet.canvas;
        Thread thread = (Thread) get(canvas, "gameThread");
        canvas.stop();
        thread.join();
        action.holds();
        canvas.start();
    }

    /**
     * Presses and releases a key through the host's event queue, as a phone's keypad does, waits
     * until the queue has handled both and then gives the game a few frames.
     */
    static void key(int code) {
        press(code);
        release(code);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(GameMIDlet.instance).callSerially(handled::countDown);
        try {
            handled.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        pause(100);
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Holds a key until the condition holds. */
    static void hold(int code, Condition until) throws Exception {
        press(code);
        try {
            waitFor(until, 20000);
        } finally {
            release(code);
        }
    }

    /** Fires n shots, each as soon as the player's weapon is ready. */
    static void fire(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            waitFor(() -> player().weapon.isReady(), 5000);
            key(SELECT);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static boolean call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
        return true;
    }

    static BattleScene scene() {
        return GameMIDlet.canvas.gameLogic;
    }

    static byte sceneState() throws Exception {
        return (Byte) get(scene(), "state");
    }

    static OrangeTank player() throws Exception {
        return (OrangeTank) get(scene(), "player");
    }

    static Camera camera() {
        return Camera.getInstance();
    }

    static ConstructionSprite[] constructions() throws Exception {
        return (ConstructionSprite[]) get(scene(), "constructions");
    }

    static EnemyTank[] enemies() throws Exception {
        return (EnemyTank[]) get(scene(), "enemies");
    }

    /**
     * Writes save slot `slot` as the game writes it (upgrade levels, score, exp, stage) and marks
     * it used in the header record; the other slots keep their flags.
     */
    static void save(int slot, byte[] upgrades, int exp, int stage) throws Exception {
        RecordStore store = RecordStore.openRecordStore("TANK_GAME_SAVE24", true);
        while (store.getNumRecords() < 4) {
            store.addRecord(new byte[3], 0, 3);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(upgrades);
        out.writeInt(0);
        out.writeInt(exp);
        out.writeByte(stage);
        store.setRecord(slot + 2, bytes.toByteArray(), 0, bytes.size());
        byte[] header = store.getRecord(1);
        header[slot] = 1;
        store.setRecord(1, header, 0, 3);
        store.closeRecordStore();
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    static void clearSaves() throws Exception {
        try {
            RecordStore.deleteRecordStore("TANK_GAME_SAVE24");
        } catch (Exception e) {
            // there was none
        }
    }

    /** Power at level 4 makes the player's shots 120 strong, so tests need few of them. */
    static final byte[] STRONG = {0, 0, 0, 4, 0, 0, 0};

    /** Opens the continue list from the main menu. */
    static void openSaves() throws Exception {
        key(DOWN);
        key(SELECT);
        waitFor(() -> phase() == 28, 3000);
    }

    /** Writes save slot 0, continues from it through the main menu and waits for the battle. */
    static void play(int stage, byte[] upgrades, int exp) throws Exception {
        menu();
        save(0, upgrades, exp, stage);
        openSaves();
        key(SELECT);
        waitFor(() -> GameMIDlet.canvas.state == -13 && sceneState() == 22, 15000);
    }

    /** Puts the player at a point with the view on it, as a stage start does. */
    static void moveTo(int x, int y) throws Exception {
        onStoppedGame(() -> {
            player().setPosition(x, y);
            camera().setPosition(x - 164, y - 233);
            return true;
        });
    }

    /** From stage 1's start point, switches the door off and destroys the base. */
    static void winStageOne() throws Exception {
        key(LEFT);
        fire(5);
        waitFor(() -> ((boolean[]) get(scene(), "doorDestroyed"))[0], 3000);
        key(RIGHT);
        for (int i = 0; i < 30 && sceneState() == 22; i++) {
            fire(1);
        }
        assertEquals(26, sceneState());
    }

    /**
     * Draws one frame of the canvas into an image and returns its pixels. The game thread, which
     * paints into the same buffer, is stopped for it.
     */
    static int[] screen() throws Exception {
        Image image = Image.createImage(360, 360);
        onStoppedGame(() -> {
            GameMIDlet.canvas.paint(image.getGraphics());
            return true;
        });
        int[] pixels = new int[360 * 360];
        image.getRGB(pixels, 0, 360, 0, 0, 360, 360);
        return pixels;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 360 + x] & 0xffffff;
    }

    /** Whether any pixel of the area is red, as red text draws. */
    static boolean redIn(int[] screen, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (pixel(screen, x, y) >> 16 > 0xc0 && (pixel(screen, x, y) & 0xffff) < 0x4040) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sets the outside purchase check's stand-in to paid; only tests do this. */
    static void setPaid() throws Exception {
        set(zzft.StartCheck.class, "passed", true);
    }
}
