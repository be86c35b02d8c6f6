/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone supplies. setARGBColor sets the
 * colour of the Graphics it wraps; MIDP's Graphics fills without alpha, so the alpha byte is
 * dropped, and TranslucentCanvas's probe then finds no blending and draws with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void setARGBColor(int argb)
	{
		graphics.setColor(argb & 0xFFFFFF);
	}
}
