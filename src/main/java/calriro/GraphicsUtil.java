/*
 * Static helpers for drawing and timing. They cut sprite sheets into frames, load images, draw a
 * whole image with a transform, sleep, and test rectangle overlap. Others place text against the
 * screen edges using the Screen and GameCanvas sizes or draw numbers from digit images. One Random
 * instance, created when the class loads, backs both random helpers.
 */
package calriro;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    public static Random random;

    static {
        random = new Random();
    }

    private GraphicsUtil() {
    }

    // Splits a sheet into frameW x frameH tiles, row by row; null if the sheet size doesn't divide evenly.
    public static final Image[] loadFrames(String path, int frameW, int frameH) {
        Image[] frames = null;
        // The IOException is swallowed, so a sheet that cannot be read also returns null.
        try {
            Image strip = Image.createImage(path);

            if (0 == strip.getWidth() % frameW && 0 == strip.getHeight() % frameH) {
                int frameIndex  = 0;
                int colCount    = strip.getWidth()  / frameW;
                int rowCount    = strip.getHeight() / frameH;
                int totalFrames = colCount * rowCount;

                frames = new Image[totalFrames];

                for (int row = 0; row < rowCount; row++) {
                    // The index is row * colCount + col. A 128x64 sheet cut into 32x32 frames has
                    // 4 columns, so row 1, column 2 lands in frames[6].
                    int base = row * colCount;
                    for (int col = 0; col < colCount; col++) {
                        frames[base + col] = Image.createImage(
                            strip,
                            col * frameW,
                            row * frameH,
                            frameW, frameH, 0);
                    }
                }
            }
        } catch (IOException e) {
        }
        return frames;
    }

    /**
     * Returns null instead of throwing when the resource cannot be read.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
        }
        return img;
    }

    /**
     * Draws the whole image with anchor 0, which MIDP treats as top-left. So x and y give the
     * corner of the image after the transform.
     */
    public static final void drawFrame(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    /**
     * An interrupt ends the sleep early, and the caller gets no signal of it.
     */
    public static final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static final boolean overlaps(int ax, int ay, int aw, int ah,
                                         int bx, int by, int bw, int bh) {
        // Edges count as inclusive. A box at x 0 with width 10 and a box at x 10 count as
        // overlapping.
        return bx + bw >= ax && ax + aw >= bx && by + bh >= ay && ay + ah >= by;
    }

    public static void drawCenteredText(Graphics g, String text, int y, int color) {
        g.setColor(color);
        g.drawString(text, Screen.width >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    public static void drawBottomLeftText(Graphics g, String text, int color) {
        g.setColor(color);
        g.drawString(text, 1, Screen.height - GameCanvas.fontHeight - 2, 0);
    }

    public static void drawBottomRightText(Graphics g, String text, int color) {
        g.setColor(color);
        // Text width is estimated as chineseCharWidth per character, so the string ends at the
        // right edge only when every character has that width.
        g.drawString(text, Screen.width - GameCanvas.chineseCharWidth * text.length(),
                     Screen.height - GameCanvas.fontHeight - 2, 0);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    public static int randomInt() {
        return random.nextInt();
    }

    public static int randomAbs() {
        return Math.abs(random.nextInt());
    }

    // Draws up to four digits; leading zeros are skipped, inner zeros are drawn.
    public static void drawNumber(Graphics g, Image[] digits, int num, int x, int y) {
        // The column counter stays 0 until a nonzero digit is drawn, and that is what skips
        // leading zeros. For 1005, the 1 goes in column 0, zeros go in columns 1 and 2 because col
        // is already positive, and the 5 goes in column 3. The number 7, or 0, draws one digit in
        // column 0.
        int w = digits[0].getWidth();

        int col = 0;
        int thousands = num / 1000;
        if (thousands != 0) {
            g.drawImage(digits[thousands], x + w * col, y, 0);
            num -= thousands * 1000;
            col++;
        }

        int hundreds = num / 100;
        if (hundreds != 0) {
            g.drawImage(digits[hundreds], x + w * col, y, 0);
            num -= hundreds * 100;
            col++;
        } else if (col > 0) {
            g.drawImage(digits[0], x + w * col, y, 0);
            col++;
        }

        int tens = num / 10;
        if (tens != 0) {
            g.drawImage(digits[tens], x + w * col, y, 0);
            num -= tens * 10;
            col++;
        } else if (col > 0) {
            g.drawImage(digits[0], x + w * col, y, 0);
            col++;
        }

        g.drawImage(digits[num], x + w * col, y, 0);
    }
}
