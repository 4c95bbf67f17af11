/*
 * Drives the keyboard-controlled tank. Key events set direction, driving and firing, and each
 * update moves the tank, snaps it back at edges, scrolls the camera and counts down timed boosts.
 * reset applies the upgrade levels to the base stats before copying them into the live ones, so
 * level changes take effect only at the next reset. setWudi, setDoubleExp, addExp and addHealth
 * queue a floating label in a six-slot pool that paintEffects draws, lifts and expires. setCamera
 * must be called before update or paintEffects, which read the camera directly.
 */
package calriro;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tank with timed boosts (wudi, speed, double exp), floating effect labels and a camera that
 * follows it. Durations and timers count update calls.
 */
public final class OrangeTank
        extends Tank {
    private Image[] wudiFrames;
    private Image[] signFrames;
    private Image[] numberFrames;
    private Image expTip;
    private Image lifeTip;
    private Image wudiTip;
    private Image doubleExpTip;
    /**
     * Spawn-shield countdown, set to 38 by reset. While it is positive the shield animation runs
     * and is drawn, independent of wudiActive.
     */
    private int wudiTimer;
    /**
     * Six parallel slots for floating labels; a slot is free when its effectType is 0, and its x
     * and y are map coordinates.
     */
    int[] effectX;
    int[] effectY;
    byte[] effectType;
    int[] effectTimer;
    int[] effectValue;
    /**
     * Tank position relative to map.camera, taken at the start of each update before moving.
     */
    int screenX;
    int screenY;
    /**
     * expTotal is capped at 19600 by addExp, and expGained adds only the counted part; only
     * clearUpgrades resets both.
     */
    int expTotal;
    int expGained;
    /**
     * One level per upgrade, each used as an index from 0 to 4 into a table in applyUpgrades.
     */
    byte[] upgradeLevels;
    private Camera camera;
    private AnimatedSprite wudiAnim;
    private AnimatedSprite signAnim;
    /**
     * Boost lengths in update calls, set from the upgrade levels in applyUpgrades; the matching
     * Remaining fields count down from them.
     */
    private int wudiDuration;
    private int speedBoostDuration;
    private int doubleExpDuration;
    private int wudiRemaining;
    private int speedBoostRemaining;
    private int doubleExpRemaining;
    private boolean speedBoostActive;
    private boolean wudiActive;
    boolean doubleExpActive;
    /**
     * Half the Screen size: scrollCamera moves the view once the tank comes closer than this to
     * the edge it drives toward.
     */
    private static final int halfScreenWidth;
    private static final int halfScreenHeight;
    /**
     * Seven rows of six entries, each row starting and ending with 0; the row count matches the
     * seven upgrade slots.
     */
    public static final int[][] upgradeCosts;

    /**
     * Drawing also advances each label: it rises 6 px per call and its slot frees after 13 calls,
     * so a label climbs 78 px in total.
     */
    public final void paintEffects(Graphics graphics) {
        for (int i = 0; i < this.effectType.length; i++) {
            if (this.effectType[i] == 0) {
                continue;
            }
            drawEffect(graphics, this.effectType[i], this.effectValue[i], this.effectX[i] - this.camera.x, this.effectY[i] - this.camera.y);
            this.effectY[i] -= 6;
            this.effectTimer[i]--;
            if (this.effectTimer[i] == 0) {
                this.effectType[i] = 0;
            }
        }
    }

    /**
     * Takes the first free slot; when all six are busy the label is dropped.
     */
    private void addEffect(byte type, int value) {
        for (int i = 0; i < this.effectType.length; i++) {
            if (this.effectType[i] != 0) continue;
            this.effectType[i] = type;
            this.effectValue[i] = value;
            // Starts at the tank's left edge, 8 px below its top. x is the horizontal centre
            // and y the bottom.
            this.effectX[i] = x - width / 2;
            this.effectY[i] = y - height + 8;
            this.effectTimer[i] = 13;
            break;
        }
    }

    /**
     * Types 1 and 2 draw the number 32 px right of the tip image, 3 and 4 draw only the tip, and
     * any other type draws nothing.
     */
    private void drawEffect(Graphics graphics, byte type, int value, int x, int y) {
        switch (type) {
            case 1: {
                graphics.drawImage(this.lifeTip, x, y, 0);
                GraphicsUtil.drawNumber(graphics, this.numberFrames, value, x + 32, y);
                break;
            }
            case 2: {
                graphics.drawImage(this.expTip, x, y, 0);
                GraphicsUtil.drawNumber(graphics, this.numberFrames, value, x + 32, y);
                break;
            }
            case 3: {
                graphics.drawImage(this.wudiTip, x, y, 0);
                break;
            }
            case 4: {
                graphics.drawImage(this.doubleExpTip, x, y, 0);
            }
        }
    }

    private OrangeTank(String spritePath, String imagePath) {
        // Loads shield frames (47 by 47) and sign frames (48 by 42) and builds their animations.
        // It then allocates seven upgrade slots and six effect slots; the sign animation starts
        // active.
        super(spritePath, imagePath);
        if (this.wudiFrames == null) {
            this.wudiFrames = GraphicsUtil.loadFrames("/cartoon/wudi.png", 47, 47);
        }
        if (this.wudiAnim == null) {
            int[] frames = new int[]{0, 1, 2, 3};
            this.wudiAnim = new AnimatedSprite(frames, 100);
            this.wudiAnim.setLoopLimit(-1);
        }
        if (this.signFrames == null) {
            this.signFrames = GraphicsUtil.loadFrames("/cartoon/sign.png", 48, 42);
        }
        if (this.signAnim == null) {
            int[] frames = new int[]{0, 1};
            this.signAnim = new AnimatedSprite(frames, 100);
            this.signAnim.setActive(true);
            this.signAnim.setLoopLimit(-1);
        }
        if (this.upgradeLevels == null) {
            this.upgradeLevels = new byte[7];
        }
        if (this.numberFrames == null) {
            this.numberFrames = GraphicsUtil.loadFrames("/ui/number2.png", 11, 13);
        }
        // A failed load skips the remaining tip images, which then stay null.
        try {
            if (this.expTip == null) {
                this.expTip = Image.createImage("/ui/addExpStateTip.png");
            }
            if (this.lifeTip == null) {
                this.lifeTip = Image.createImage("/ui/addLifeStateTip.png");
            }
            if (this.wudiTip == null) {
                this.wudiTip = Image.createImage("/ui/wudiStateTip.png");
            }
            if (this.doubleExpTip == null) {
                this.doubleExpTip = Image.createImage("/ui/doubleExpStateTip.png");
            }
        } catch (IOException ignored) {
            // images that fail to load stay null
        }
        if (this.effectX == null) {
            this.effectX = new int[6];
        }
        if (this.effectY == null) {
            this.effectY = new int[6];
        }
        if (this.effectType == null) {
            this.effectType = new byte[6];
        }
        if (this.effectTimer == null) {
            this.effectTimer = new int[6];
        }
        if (this.effectValue == null) {
            this.effectValue = new int[6];
        }
    }

    public static OrangeTank create() {
        return new OrangeTank("/tank/orangeTANK.sprite", "/tank/orangeTANK.png");
    }

    public final void reset() {
        // applyUpgrades runs first so range, speed and health copy freshly computed base values.
        applyUpgrades();
        counter = 0;
        range = baseRange;
        speed = baseSpeed;
        health = maxHealth;
        this.wudiRemaining = 0;
        this.speedBoostRemaining = 0;
        this.doubleExpRemaining = 0;
        this.wudiActive = false;
        this.speedBoostActive = false;
        this.doubleExpActive = false;
        // Type 2, facing up and standing.
        setType((byte) 2);
        setDirection((byte) -1);
        setAction(STAND);
        resetFrames();
        setDepth((byte) -10);
        // Starts the 38-update spawn shield with its animation on.
        this.wudiTimer = 38;
        this.wudiAnim.setActive(true);
        setActive(true);
    }

    public final void clearUpgrades() {
        // Does not recompute stats; they change at the next reset, which calls applyUpgrades.
        int i = 0;
        while (i < this.upgradeLevels.length) {
            this.upgradeLevels[i] = 0;
            ++i;
        }
        this.expTotal = 0;
        this.expGained = 0;
    }

    private void updateScreenPos() {
        this.screenX = x - map.camera.x;
        this.screenY = y - map.camera.y;
    }

    public final void update() {
        // A dead tank neither moves nor counts down its boosts. The screen position is taken
        // before move, and clampToBounds tests that pre-move position before scrollCamera follows.
        // With wudiDuration 120, the shield ends on the 120th update after setWudi(true).
        if (isDead()) {
            return;
        }
        if (this.wudiTimer > 0) {
            this.wudiAnim.update(this.wudiFrames);
            --this.wudiTimer;
            if (this.wudiTimer <= 0) {
                this.wudiAnim.setActive(false);
            }
        }
        this.updateScreenPos();
        this.moving = true;
        this.move();
        this.clampToBounds();
        this.scrollCamera();
        System.out.println(x + ", " + y + " " + this.screenX + ", " + this.screenY);

        this.signAnim.update(this.signFrames);
        if (wudiActive) {
            this.wudiAnim.update(this.wudiFrames);
            wudiRemaining--;
            if (wudiRemaining <= 0) {
                this.setWudi(false);
            }
        }
        if (speedBoostActive) {
            speedBoostRemaining--;
            if (speedBoostRemaining <= 0) {
                this.endSpeedBoost();
            }
        }
        if (doubleExpActive) {
            doubleExpRemaining--;
            if (doubleExpRemaining <= 0) {
                this.setDoubleExp(false);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The shield is drawn when wudiActive is set or the spawn timer is positive, and the tank
        // is drawn last; the position comes from the last update.
        if (visible) {
            this.signAnim.drawCentered(graphics, this.signFrames, this.screenX, this.screenY - height / 2 + 3, false);
            if (this.wudiActive) {
                this.wudiAnim.drawCentered(graphics, this.wudiFrames, this.screenX, this.screenY - height / 2, false);
            }
            if (this.wudiTimer > 0) {
                this.wudiAnim.drawCentered(graphics, this.wudiFrames, this.screenX, this.screenY - height / 2, false);
            }
            super.drawAt(graphics, this.screenX, this.screenY);
        }
    }

    // keeps the tank inside the visible area in its moving direction
    private void clampToBounds() {
        // Only the edge in the current direction is checked, using the pre-move screen position.
        // On crossing, x snaps to width/2 or map.width - width/2, and y to height or map.height, y
        // being the tank's bottom.
        switch (direction) {
            case -4: {
                if (this.screenX + width / 2 - this.camera.width <= 0) break;
                x = map.width - width / 2;
                break;
            }
            case -3: {
                if (this.screenX - width / 2 >= 0) break;
                x = width / 2;
                break;
            }
            case -2: {
                if (this.screenY - this.camera.height <= 0) break;
                y = map.height;
                break;
            }
            case -1: {
                if (this.screenY - height >= 0) break;
                y = height;
            }
        }
    }

    // scrolls the camera once the tank gets within half a screen of the view edge
    private void scrollCamera() {
        // Scrolls by the tank's speed so the view keeps pace. Driving right with halfScreenWidth
        // 120, camera width 240, tank width 30 and screenX 130 gives 240 - 130 - 15 = 95, which is
        // under 120, so the view moves right.
        switch (direction) {
            case -4: {
                if (this.camera.width - this.screenX - width / 2 >= halfScreenWidth) break;
                this.camera.scroll(speed, 0);
                break;
            }
            case -3: {
                if (this.screenX - width / 2 >= halfScreenWidth) break;
                this.camera.scroll(-speed, 0);
                break;
            }
            case -2: {
                if (this.camera.height - this.screenY >= halfScreenHeight) break;
                this.camera.scroll(0, speed);
                break;
            }
            case -1: {
                if (this.screenY - height >= halfScreenHeight) break;
                this.camera.scroll(0, -speed);
            }
        }
    }

    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    /** Arrows or 2, 8, 4 and 6 turn the tank and drive it while held; 5 or select fires. */
    public final void keyPressed(int key) {
        // directionOf returns 0 for keys that are not directions, which then fall through to the
        // fire check.
        if (directionOf(key) != 0) {
            setDirection(directionOf(key));
            setAction(DRIVE);
        } else if (key == -5 || key == 53) {
            fire();
        }
    }

    public final void keyReleased(int key) {
        // Only releasing the key for the current direction stops the tank, so letting go of an
        // earlier key after turning keeps it driving.
        if (directionOf(key) == direction) {
            setAction(STAND);
        }
    }

    /**
     * Maps the negative key codes and 2, 8, 4 and 6 to -1 up, -2 down, -3 left and -4 right, the
     * same codes Bullet moves by; 0 means no direction.
     */
    private static byte directionOf(int key) {
        switch (key) {
            case -1:
            case 50:
                return -1;
            case -2:
            case 56:
                return -2;
            case -3:
            case 52:
                return -3;
            case -4:
            case 54:
                return -4;
            default:
                return 0;
        }
    }

    /**
     * Overwritten at the start of the next update.
     */
    public final void setScreenPos(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public final boolean isWudi() {
        return this.wudiActive;
    }

    public final void setWudi(boolean active) {
        // Turning it on restarts the full duration even when already active and queues a shield
        // label.
        this.wudiActive = active;
        if (active) {
            this.wudiAnim.setActive(true);
            this.wudiRemaining = this.wudiDuration;
            this.addEffect((byte) 3, 0);
        } else {
            this.wudiAnim.setActive(false);
        }
    }

    public final void setDoubleExp(boolean active) {
        // Turning it off only clears the flag and leaves the remaining count as is.
        this.doubleExpActive = active;
        if (active) {
            this.doubleExpRemaining = this.doubleExpDuration;
            this.addEffect((byte) 4, 0);
        }
    }

    public final void activateSpeedBoost(int amount) {
        // Adds to speed only when it equals baseSpeed, so boosts refresh the timer without
        // stacking. With base 4 and amount 3 the first gives 7, and a second keeps 7 and restarts
        // the countdown.
        if (speed == baseSpeed) {
            speed += amount;
        }
        this.speedBoostActive = true;
        this.speedBoostRemaining = this.speedBoostDuration;
    }

    private void endSpeedBoost() {
        speed = baseSpeed;
        this.speedBoostActive = false;
    }

    public final void boostRange(int amount) {
        // Same non-stacking rule as speed but with no timer; reset restores baseRange.
        if (range == baseRange) {
            range += amount;
        }
    }

    // experience is capped at 19600; only the part below the cap is counted
    public final void addExp(int amount) {
        // With expTotal 19500 and amount 300 the total becomes 19800. That counts and shows 300 -
        // 200 = 100, and expTotal is set back to 19600.
        this.expTotal += amount;
        if (this.expTotal > 19600) {
            this.expGained += amount - (this.expTotal - 19600);
            this.addEffect((byte) 2, amount - (this.expTotal - 19600));
            this.expTotal = 19600;
        } else {
            this.expGained += amount;
            this.addEffect((byte) 2, amount);
        }
    }

    public final void addHealth(int amount) {
        super.addHealth(amount);
        // The label shows the amount passed in, whatever super.addHealth applied.
        this.addEffect((byte) 1, amount);
    }

    public final void applyUpgrades() {
        // Each upgrade slot picks from its own five-entry table: 0 range, 1 speed, 2 max health, 3
        // power and 4 to 6 the boost durations. Only base values and durations change here; reset
        // copies them into the live stats.
        int[] healthLevels = new int[]{300, 400, 500, 600, 700};
        int[] speedLevels = new int[]{4, 4, 5, 6, 7};
        int[] rangeLevels = new int[]{150, 180, 220, 260, 300};
        int[] powerLevels = new int[]{4, 6, 8, 10, 12};
        int[] wudiDurations = new int[]{120, 132, 144, 156, 168};
        int[] speedBoostDurations = new int[]{120, 132, 144, 156, 168};
        int[] doubleExpDurations = new int[]{120, 144, 168, 192, 216};
        int i = 0;
        while (i < this.upgradeLevels.length) {
            switch (i) {
                case 0: {
                    baseRange = rangeLevels[this.upgradeLevels[i]];
                    break;
                }
                case 1: {
                    baseSpeed = speedLevels[this.upgradeLevels[i]];
                    break;
                }
                case 2: {
                    maxHealth = healthLevels[this.upgradeLevels[i]];
                    break;
                }
                case 3: {
                    power = powerLevels[this.upgradeLevels[i]];
                    break;
                }
                case 4: {
                    this.wudiDuration = wudiDurations[this.upgradeLevels[i]];
                    break;
                }
                case 5: {
                    this.speedBoostDuration = speedBoostDurations[this.upgradeLevels[i]];
                    break;
                }
                case 6: {
                    this.doubleExpDuration = doubleExpDurations[this.upgradeLevels[i]];
                }
            }
            ++i;
        }
        // Requests a collection after the temporary tables go out of use.
        System.gc();
    }

    static {
        halfScreenWidth = Screen.width / 2;
        halfScreenHeight = Screen.height / 2;
        upgradeCosts = new int[][]{{0, 300, 650, 1000, 1500, 0}, {0, 150, 450, 750, 1350, 0}, {0, 200, 400, 700, 1100, 0}, {0, 250, 350, 650, 1350, 0}, {0, 300, 650, 1100, 1650, 0}, {0, 250, 500, 800, 1350, 0}, {0, 200, 400, 650, 900, 0}};
    }
}
