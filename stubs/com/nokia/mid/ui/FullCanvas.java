// Stand-in for Nokia's UI API (served by no registry here): a Canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas also makes addCommand throw IllegalStateException; here commands can
     * still be added.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
