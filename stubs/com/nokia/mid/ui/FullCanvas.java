/*
 * Stand-in for the handset's full-screen Canvas of the Nokia UI API, which no package registry
 * serves: a Canvas that switches to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
