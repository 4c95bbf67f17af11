/*
 * Models a tank shell that travels in a straight line over a TileMap in one of four directions and
 * is drawn with a per-type image. create builds one with the default type and passes the map to
 * load. Each update moves it by its type's speed. It deactivates the shell once it leaves the
 * camera view or passes its type's range, and sets hitWall when the map tile just ahead is a wall.
 * paint draws it only while active, at the screen position computed in the last update, and all
 * bullets share the four images.
 */
package calriro;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet
        extends Collidable {
    /**
     * Shared by every bullet and indexed by imageIndex; filled once in the static initializer.
     */
    static Image[] bulletImages;
    byte bulletType;
    /**
     * Footprint along the travel direction: horizontal travel swaps the image's width and height,
     * vertical travel keeps them. Used for the screen position and the wall look-ahead.
     */
    int bulletWidth;
    int bulletHeight;
    /**
     * Pixels the bullet may travel on its axis before checkRange deactivates it; set per type.
     */
    private int maxRange;
    /**
     * Pixels travelled so far on each axis; cleared whenever the bullet is deactivated, so a
     * reused bullet starts from zero.
     */
    private int distanceX;
    private int distanceY;
    /**
     * -1 moves up, -2 down, -3 left and -4 right, as update applies it; any other value leaves the
     * bullet in place and never range-checks it.
     */
    byte direction;
    private int speed;
    private byte imageIndex;
    Tank owner;
    /**
     * Recomputed on each update while active; true when the tile just ahead of the bullet is a
     * wall.
     */
    boolean hitWall;

    static {
        if (bulletImages == null) {
            bulletImages = new Image[4];
            // One failed load aborts the rest, so the failing image and every image after it stay
            // null.
            try {
                bulletImages[0] = Image.createImage("/bullet/bullet0.png");
                bulletImages[1] = Image.createImage("/bullet/bullet1.png");
                bulletImages[2] = Image.createImage("/bullet/bullet2.png");
                bulletImages[3] = Image.createImage("/bullet/bullet3.png");
            } catch (IOException ignored) {
                // images that fail to load stay null
            }
        }
    }

    private Bullet() {
    }

    public static Bullet create(TileMap tileMap) {
        Bullet bullet = new Bullet();
        // setType also leaves the new bullet inactive with zero distance.
        bullet.setType((byte) 1);
        bullet.load(tileMap);
        return bullet;
    }

    public final void setOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    public final void setType(byte type) {
        // Setting the current type again changes nothing and does not deactivate the bullet. The
        // field starts at 0, so the first call from create always runs.
        if (this.bulletType == type) {
            return;
        }
        this.bulletType = type;
        switch (type) {
            case 2: {
                this.imageIndex = 1;
                this.speed = 14;
                this.width = bulletImages[this.imageIndex].getWidth();
                this.height = bulletImages[this.imageIndex].getHeight();
                this.maxRange = 140;
                break;
            }
            case 3: {
                this.imageIndex = 2;
                this.speed = 16;
                this.width = bulletImages[this.imageIndex].getWidth();
                this.height = bulletImages[this.imageIndex].getHeight();
                this.maxRange = 160;
                break;
            }
            case 4: {
                this.imageIndex = 3;
                this.speed = 16;
                this.width = bulletImages[this.imageIndex].getWidth();
                this.height = bulletImages[this.imageIndex].getHeight();
                this.maxRange = 150;
                break;
            }
            // Type 1 and any value other than 2, 3 and 4 get image 0, speed 12 and range 120.
            default: {
                this.imageIndex = 0;
                this.speed = 12;
                this.width = bulletImages[this.imageIndex].getWidth();
                this.height = bulletImages[this.imageIndex].getHeight();
                this.maxRange = 120;
            }
        }
        // Changing type always deactivates the bullet, which also clears the travelled distances.
        this.setActive(false);
    }

    /**
     * Compares only the distance on the travel axis with maxRange. For the default type (speed 12,
     * range 120) the distance reaches 120 after ten updates and the bullet stays active; the
     * eleventh makes it 132 and deactivates it.
     */
    private void checkRange() {
        switch (this.direction) {
            case -4:
            case -3: {
                if (this.distanceX <= this.maxRange) break;
                this.setActive(false);
                break;
            }
            case -2:
            case -1: {
                if (this.distanceY <= this.maxRange) break;
                this.setActive(false);
            }
        }
    }

    /**
     * Any deactivation, whether from leaving the view, range or setType, also clears both
     * distances.
     */
    public final void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            this.distanceX = 0;
            this.distanceY = 0;
        }
    }

    public final void update() {
        if (this.active) {
            // map tile in front of the bullet, -10 when none was computed
            int row = -10;
            int col = -10;
            switch (this.direction) {
                case -4: {
                    // Horizontal travel swaps the image's width and height for the footprint.
                    this.bulletWidth = this.height;
                    this.bulletHeight = this.width;
                    this.screenX = this.x - this.bulletWidth / 2 - map.camera.x;
                    this.screenY = this.y - this.bulletHeight / 2 - map.camera.y;
                    this.x += this.speed;
                    this.distanceX += this.speed;
                    // Deactivates once the pre-move screen position is more than half a bullet
                    // width past the right edge of the camera view.
                    if (this.screenX - map.camera.width - this.width / 2 > 0) {
                        this.setActive(false);
                    }
                    if (this.active) {
                        row = (this.y + this.bulletHeight / 2) / map.tileHeight;
                        // Samples the tile holding a point 8 px inside the leading right edge, on
                        // the row through the footprint's centre.
                        col = (this.x + this.bulletWidth - 8) / map.tileWidth;
                    }
                    break;
                }
                case -3: {
                    this.bulletWidth = this.height;
                    this.bulletHeight = this.width;
                    this.screenX = this.x - this.bulletWidth / 2 - map.camera.x;
                    this.screenY = this.y - this.bulletHeight / 2 - map.camera.y;
                    this.x -= this.speed;
                    this.distanceX += this.speed;
                    // Deactivates once the pre-move screen position is within half a bullet width
                    // of the left edge, or past it.
                    if (this.screenX - this.width / 2 < 0) {
                        this.setActive(false);
                    }
                    if (this.active) {
                        row = (this.y + this.bulletHeight / 2) / map.tileHeight;
                        col = (this.x + 8) / map.tileWidth;
                    }
                    break;
                }
                case -2: {
                    this.bulletWidth = this.width;
                    this.bulletHeight = this.height;
                    this.screenX = this.x - this.bulletWidth / 2 - map.camera.x;
                    this.screenY = this.y - this.bulletHeight / 2 - map.camera.y;
                    this.y += this.speed;
                    this.distanceY += this.speed;
                    if (this.screenY - map.camera.height - this.height / 2 > 0) {
                        this.setActive(false);
                    }
                    if (this.active) {
                        // Downward travel samples the row 8 px below y plus the footprint height,
                        // in the column through its centre.
                        row = (this.y + this.bulletHeight + 8) / map.tileHeight;
                        col = (this.x + this.bulletWidth / 2) / map.tileWidth;
                    }
                    break;
                }
                case -1: {
                    this.bulletWidth = this.width;
                    this.bulletHeight = this.height;
                    this.screenX = this.x - this.bulletWidth / 2 - map.camera.x;
                    this.screenY = this.y - this.bulletHeight / 2 - map.camera.y;
                    this.y -= this.speed;
                    this.distanceY += this.speed;
                    if (this.screenY - this.height / 2 < 0) {
                        this.setActive(false);
                    }
                    if (this.active) {
                        // Upward travel samples the row of y minus the footprint height plus 8, in
                        // the column through its centre.
                        row = (this.y - this.bulletHeight + 8) / map.tileHeight;
                        col = (this.x + this.bulletWidth / 2) / map.tileWidth;
                    }
                    break;
                }
                default:
                    break;
            }
            // Range is checked after the move, so the step that crosses maxRange still moves the
            // bullet before it is deactivated.
            this.checkRange();
            this.hitWall = false;
            // The -10 sentinels and any tile outside the map fail the bounds test, so isWall is
            // asked only for valid cells. A bullet that left the view in this call keeps both at
            // -10 and never reports a wall.
            if (row >= 0 && row <= map.rows - 1 && col >= 0 && col <= map.cols - 1 && map.isWall(row, col)) {
                this.hitWall = true;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.active) {
            // Each direction passes its own fixed value to drawFrame with the same image and
            // position.
            switch (this.direction) {
                case -4: {
                    GraphicsUtil.drawFrame(graphics, bulletImages[this.imageIndex], this.screenX, this.screenY, 7);
                    break;
                }
                case -3: {
                    GraphicsUtil.drawFrame(graphics, bulletImages[this.imageIndex], this.screenX, this.screenY, 4);
                    break;
                }
                case -2: {
                    GraphicsUtil.drawFrame(graphics, bulletImages[this.imageIndex], this.screenX, this.screenY, 1);
                    break;
                }
                case -1: {
                    GraphicsUtil.drawFrame(graphics, bulletImages[this.imageIndex], this.screenX, this.screenY, 0);
                }
            }
        }
    }

    public final void setOwner(Tank owner) {
        this.owner = owner;
    }
}
