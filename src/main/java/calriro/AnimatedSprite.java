/*
 * Plays a frame sequence and counts how many times it has run through. Each update call adds a
 * tick, moves to the next entry of the index list once enough ticks have passed, and counts each
 * wrap back to the start. When a positive loop limit is reached, the sprite turns itself off and
 * rewinds. The draw methods use the current entry to pick an image from the caller's frame array
 * and can mirror it.
 */
package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    boolean active;

    private int   ticksPerFrame;
    private int   tickCount;
    private int   frameIndex;
    private int   frameCount;
    private int   loopLimit;
    private int   loopCount;
    private int[] frameIndices;

    int   frameWidth;
    int   frameHeight;
    int   x;
    int   y;

    public AnimatedSprite(int[] indices, int totalAnimTime) {
        frameIndices = indices;
        frameCount   = indices.length;
        // Integer division sets the ticks per frame: 400 gives 5. Any value under 80 gives 0, and
        // then the frame advances on every tick.
        ticksPerFrame = totalAnimTime / 80;
        reset();
    }

    public final void update(Image[] frames) {
        if (active) {
            tick();

            // A loop limit of 0 or less never stops the sprite. With a limit of 1 and four frames,
            // the fifth advance wraps to index 0 and sets the count to 1, so the sprite goes
            // inactive and rewound.
            if (loopLimit > 0 && loopCount >= loopLimit) {
                setActive(false);
                reset();
            }

            // Width and height come from the current frame on each active update. Until the first
            // one they stay 0, so a draw puts the image's top-left corner at the given point.
            frameWidth  = frames[frameIndices[frameIndex]].getWidth();
            frameHeight = frames[frameIndices[frameIndex]].getHeight();
        }
    }

    private void tick() {
        tickCount++;
        if (tickCount >= ticksPerFrame) {
            tickCount = 0;
            nextFrame();
        }
    }

    private void nextFrame() {
        frameIndex++;
        if (frameIndex >= frameCount) {
            loopCount++;
            frameIndex = 0;
        }
    }

    /**
     * Transform 0 draws the image unchanged. Transform 2 is the MIDP Sprite mirror code and flips
     * the image horizontally.
     */
    public final void drawCentered(Graphics g, Image[] frames, int cx, int cy, boolean flip) {
        if (active) {
            if (!flip) {
                GraphicsUtil.drawFrame(g, frames[frameIndices[frameIndex]],
                    cx - frameWidth / 2, cy - frameHeight / 2, 0);
            } else {
                GraphicsUtil.drawFrame(g, frames[frameIndices[frameIndex]],
                    cx - frameWidth / 2, cy - frameHeight / 2, 2);
            }
        }
    }

    /**
     * Same as drawCentered, but uses the stored position shifted by the map's camera.
     */
    public final void drawAt(Graphics g, Image[] frames, boolean flip, TileMap map) {
        if (active) {
            if (!flip) {
                GraphicsUtil.drawFrame(g, frames[frameIndices[frameIndex]],
                    x - frameWidth / 2 - map.camera.x,
                    y - frameHeight / 2 - map.camera.y, 0);
            } else {
                GraphicsUtil.drawFrame(g, frames[frameIndices[frameIndex]],
                    x - frameWidth / 2 - map.camera.x,
                    y - frameHeight / 2 - map.camera.y, 2);
            }
        }
    }

    public final void setActive(boolean val) {
        active = val;
    }

    public final void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    public final void setLoopLimit(int n) {
        loopLimit = n;
    }

    private void reset() {
        frameIndex = 0;
        loopCount  = 0;
    }
}
