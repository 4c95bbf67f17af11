/*
 * Builds and runs one destructible map object. A factory maps a type code to a sprite sheet, frame
 * size, maximum health, anchor and four bounds values, then makes the object visible at full
 * health. Each update recomputes the screen position from the camera. For multi-frame objects it
 * also moves the state from intact to damaged to destroyed by health, and it counts down the short
 * flash that follows a hit. Rendering picks the sheet frame that matches the state. While the
 * flash runs on an object that is not destroyed, it also draws a health bar. In this class only
 * takeDamage lowers health, and it also starts the flash.
 */
package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConstructionSprite extends Collidable {

    /**
     * Holds the code passed to create, even when that code matched no case and the default
     * settings were used.
     */
    byte type;
    private int maxHealth;
    private int health;
    /**
     * takeDamage sets this flag with a timer of 5. Update counts the timer down, so the flag stays
     * set until the fifth update after a hit.
     */
    private boolean hurt;
    private byte flashTimer;
    /**
     * Frames are cut from the sheet in row order. Multi-frame objects use index 0 when intact, 1
     * when damaged and 2 when destroyed, so their sheets must hold at least three frames.
     * Single-frame objects read only index 0.
     */
    private Image[] frames;

    /**
     * False for every 5x and 6x type, and all of those get 10000 health. For them update never
     * changes the state, so only takeDamage can mark them destroyed.
     */
    boolean multiFrame;

    /**
     * Set by create from the per-type table and not read anywhere in this class.
     */
    int anchorX;
    int anchorY;

    /**
     * Holds the four setBounds arguments, in call order, at indices 0 to 3.
     */
    int[] bounds;

    // 1 = intact, 2 = damaged (half health or less), 4 = destroyed
    byte state;

    /** The pickup it may leave when destroyed and the chance in percent. */
    byte dropType;
    int  dropChance;

    /**
     * The constructor is private, so instances come only from create. Width and height take the
     * frame size, the state starts intact, and bounds is allocated here for setBounds to fill.
     */
    private ConstructionSprite(String imagePath, int frameW, int frameH) {
        this.frames = GraphicsUtil.loadFrames(imagePath, frameW, frameH);
        this.width  = frameW;
        this.height = frameH;
        this.state  = 1;
        this.hurt   = false;
        this.flashTimer = 0;
        this.bounds = new int[4];
    }

    /**
     * Unknown codes fall to the default, which uses the type-11 sheet, anchor and bounds but only
     * 400 health. Types 21 to 24 share one sheet, anchor and bounds and differ only in health,
     * from 900 up to 1500.
     */
    public static ConstructionSprite create(byte type) {
        ConstructionSprite cs = null;

        switch (type) {
            case 11:
                cs = new ConstructionSprite("/construction/cs11.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 700;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 8, 57, 45);
                break;
            case 12:
                cs = new ConstructionSprite("/construction/cs12.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 800;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 8, 55, 47);
                break;
            case 13:
                cs = new ConstructionSprite("/construction/cs13.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 900;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 8, 55, 47);
                break;
            case 14:
                cs = new ConstructionSprite("/construction/cs14.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 1200;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 8, 55, 47);
                break;
            case 21:
                cs = new ConstructionSprite("/construction/cs21.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 900;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 5, 50, 53);
                break;
            case 22:
                cs = new ConstructionSprite("/construction/cs21.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 1100;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 5, 50, 53);
                break;
            case 23:
                cs = new ConstructionSprite("/construction/cs21.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 1300;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 5, 50, 53);
                break;
            case 24:
                cs = new ConstructionSprite("/construction/cs21.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 1500;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 5, 50, 53);
                break;
            case 31:
                cs = new ConstructionSprite("/construction/cs31.png", 32, 36);
                cs.multiFrame = true;
                cs.maxHealth  = 500;
                cs.setAnchor(6, 26);
                cs.setBounds(3, 3, 25, 30);
                break;
            case 32:
                cs = new ConstructionSprite("/construction/cs32.png", 32, 36);
                cs.multiFrame = true;
                cs.maxHealth  = 500;
                cs.setAnchor(6, 26);
                cs.setBounds(3, 3, 25, 30);
                break;
            case 33:
                cs = new ConstructionSprite("/construction/cs33.png", 32, 32);
                cs.multiFrame = true;
                cs.maxHealth  = 500;
                cs.setAnchor(6, 26);
                cs.setBounds(2, 3, 26, 27);
                break;
            case 34:
                cs = new ConstructionSprite("/construction/cs34.png", 32, 34);
                cs.multiFrame = true;
                cs.maxHealth  = 500;
                cs.setAnchor(6, 26);
                cs.setBounds(3, 3, 25, 28);
                break;
            case 41:
                cs = new ConstructionSprite("/construction/cs41.png", 32, 32);
                cs.multiFrame = true;
                cs.maxHealth  = 400;
                cs.setAnchor(10, 23);
                cs.setBounds(4, 6, 25, 26);
                break;
            case 42:
                cs = new ConstructionSprite("/construction/cs42.png", 32, 32);
                cs.multiFrame = true;
                cs.maxHealth  = 200;
                cs.setAnchor(10, 24);
                cs.setBounds(5, 5, 20, 23);
                break;
            case 43:
                cs = new ConstructionSprite("/construction/cs43.png", 32, 32);
                cs.multiFrame = true;
                cs.maxHealth  = 300;
                cs.setAnchor(12, 24);
                cs.setBounds(4, 6, 20, 23);
                break;
            case 44:
                cs = new ConstructionSprite("/construction/cs44.png", 32, 32);
                cs.multiFrame = true;
                cs.maxHealth  = 80;
                cs.setAnchor(11, 23);
                cs.setBounds(2, 8, 26, 15);
                break;
            case 51:
                cs = new ConstructionSprite("/construction/cs51.png", 32, 32);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(8, 21);
                cs.setBounds(3, 3, 25, 25);
                break;
            case 52:
                cs = new ConstructionSprite("/construction/cs52.png", 32, 35);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(8, 21);
                cs.setBounds(3, 1, 25, 31);
                break;
            case 53:
                cs = new ConstructionSprite("/construction/cs53.png", 32, 30);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(10, 23);
                cs.setBounds(6, 2, 20, 25);
                break;
            case 54:
                cs = new ConstructionSprite("/construction/cs54.png", 32, 33);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(10, 24);
                cs.setBounds(4, 2, 23, 26);
                break;
            case 55:
                cs = new ConstructionSprite("/construction/cs55.png", 32, 34);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(8, 20);
                cs.setBounds(5, 3, 23, 24);
                break;
            case 56:
                cs = new ConstructionSprite("/construction/cs56.png", 32, 27);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(6, 22);
                cs.setBounds(3, 3, 25, 21);
                break;
            case 57:
                cs = new ConstructionSprite("/construction/cs57.png", 32, 27);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(6, 20);
                cs.setBounds(3, 3, 25, 21);
                break;
            case 58:
                cs = new ConstructionSprite("/construction/cs58.png", 32, 32);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(8, 23);
                cs.setBounds(5, 2, 22, 27);
                break;
            case 59:
                cs = new ConstructionSprite("/construction/cs59.png", 32, 32);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(8, 22);
                cs.setBounds(2, 2, 28, 25);
                break;
            case 61:
                cs = new ConstructionSprite("/construction/cs61.png", 32, 33);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(8, 20);
                cs.setBounds(2, 2, 27, 27);
                break;
            case 62:
                cs = new ConstructionSprite("/construction/cs62.png", 32, 35);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(6, 20);
                cs.setBounds(2, 2, 25, 28);
                break;
            case 63:
                cs = new ConstructionSprite("/construction/cs63.png", 32, 35);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(6, 20);
                cs.setBounds(2, 2, 25, 28);
                break;
            case 64:
                cs = new ConstructionSprite("/construction/cs64.png", 32, 35);
                cs.multiFrame = false;
                cs.maxHealth  = 10000;
                cs.setAnchor(6, 20);
                cs.setBounds(2, 2, 25, 28);
                break;
            default:
                cs = new ConstructionSprite("/construction/cs11.png", 64, 64);
                cs.multiFrame = true;
                cs.maxHealth  = 400;
                cs.setAnchor(18, 46);
                cs.setBounds(4, 8, 57, 45);
                break;
        }

        // Health is copied from maxHealth after the switch, so each case only needs to set the
        // maximum.
        cs.setVisible(true);
        cs.type   = type;
        cs.health = cs.maxHealth;
        return cs;
    }

    private void setBounds(int l, int t, int r, int b) {
        bounds[0] = l;
        bounds[1] = t;
        bounds[2] = r;
        bounds[3] = b;
    }

    /**
     * The map is applied before the position is set.
     */
    public final void place(TileMap tileMap, int px, int py) {
        load(tileMap);
        setPosition(px, py);
    }

    private void setAnchor(int ax, int ay) {
        anchorX = ax;
        anchorY = ay;
    }

    public final void update() {
        // Screen coordinates are refreshed on every update, even for destroyed objects, so the
        // destroyed frame still follows the camera.
        screenX = x - map.camera.x;
        screenY = y - map.camera.y;

        if (state != 4) {
            if (multiFrame) {
                switch (state) {
                    case 1:
                        // With maxHealth 700 the threshold is 350. Health from 350 down to 1 gives
                        // damaged, and 0 or below gives destroyed. For an odd maximum, integer
                        // division rounds the threshold down.
                        if (health <= maxHealth / 2 && health > 0) {
                            state = 2;
                        } else if (health <= 0) {
                            state = 4;
                        }
                        break;
                    case 2:
                        if (health <= 0) {
                            state = 4;
                        }
                        break;
                }
            }

            // Destroyed objects skip this countdown, so a killing hit leaves the flag set. Render
            // hides the bar once the state is 4.
            if (hurt) {
                flashTimer--;
                if (flashTimer <= 0) {
                    hurt        = false;
                    flashTimer  = 0;
                }
            }
        }
    }

    public final void render(Graphics g) {
        if (visible) {
            if (multiFrame) {
                switch (state) {
                    case 4:
                        g.drawImage(this.frames[2], screenX, screenY, 0);
                        break;
                    case 2:
                        g.drawImage(this.frames[1], screenX, screenY, 0);
                        break;
                    default:
                        g.drawImage(this.frames[0], screenX, screenY, 0);
                        break;
                }
            } else {
                g.drawImage(this.frames[0], screenX, screenY, 0);
            }

            // The red bar scales health to the frame width. For example, 350 of 700 on a 64-pixel
            // frame gives 32 pixels. It sits inside a blue outline 5 pixels tall, starting 8
            // pixels below the top.
            if (state != 4 && hurt) {
                g.setColor(0xFF0000);
                g.fillRect(screenX + 1, screenY + 9, health * width / maxHealth, 4);
                g.setColor(0x0000FF);
                g.drawRect(screenX, screenY + 8, width, 5);
            }
        }
    }

    /**
     * Health is clamped at 0, and the state jumps straight to destroyed, so one large hit skips
     * the damaged stage. Otherwise update sets the damaged state later. Every call, including one
     * with amount 0 or on a destroyed object, restarts the five-update flash.
     */
    public final void takeDamage(int amount) {
        health -= amount;
        if (health <= 0) {
            health = 0;
            state  = 4;
        }
        hurt       = true;
        flashTimer = 5;
    }
}
