/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone supplies: a Canvas that takes the
 * whole screen. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
