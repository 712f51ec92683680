/*
 * Stand-in for Nokia's device UI class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves: a plain MIDP 2.0 Canvas that turns full-screen mode on. Nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added in this stub, unlike Nokia's FullCanvas, which throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
