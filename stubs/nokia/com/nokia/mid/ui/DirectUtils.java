/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves and the emulator
 * lacks: DirectGraphics on top of MIDP 2.0's Graphics. A manipulation flips first, then turns
 * counter-clockwise, and becomes the matching javax.microedition.lcdui.game.Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    // Sprite transforms by mirror (0, 1) and clockwise quarter turns (0 to 3).
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        toTransform(manipulation), x, y, anchor);
            }

            // format is ignored and pixels are always taken as 32-bit ARGB, whereas Nokia's reads
            // them in the format given.
            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    System.arraycopy(pixels, offset + row * scanlength, argb, row * width, width);
                }
                drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT, manipulation);
            }
        };
    }

    private static int toTransform(int manipulation) {
        int mirror = 0;
        int turns = 0;
        if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            mirror ^= 1;
        }
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror ^= 1;
            turns += 2;
        }
        // Nokia turns counter-clockwise, Sprite clockwise.
        turns += (360 - (manipulation & 0x1ff) % 360) / 90;
        return TRANSFORMS[mirror * 4 + turns % 4];
    }
}
