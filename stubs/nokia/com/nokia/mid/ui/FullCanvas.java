/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves and the emulator
 * lacks: a Canvas in full-screen mode, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's softkey key-code constants are absent here.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
