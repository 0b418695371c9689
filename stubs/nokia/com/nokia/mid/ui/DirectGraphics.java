/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves and the emulator
 * lacks: the members the game calls, drawn through MIDP 2.0's Graphics by DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface has more methods than these two.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    int TYPE_INT_8888_ARGB = 8888;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
