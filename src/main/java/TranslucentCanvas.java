/*
 * A full-screen Nokia canvas with helpers that fill a rectangle blended by an alpha value. The
 * fill goes through DirectGraphics when a one-time probe shows it blends, else through drawRGB
 * with a reused ARGB buffer, else as an opaque fill. The reported size is fixed at 360 by 360.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TranslucentCanvas extends FullCanvas
{


	static int[] alphaBuffer;


	/**
	 * c must be plain RGB with no alpha bits and a must be in 0..255, because the alpha is added
	 * into the top byte.
	 */
	static final void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int c, int a)
	{
		if (isAlphaSupported())
		{
			fillRectDirect(g, x, y, w, h, c, a);
			return;
		}

		// The translation is undone so drawRGB works in absolute coordinates, and it is restored
		// at the end.
		int transX = g.getTranslateX();
		int transY = g.getTranslateY();
		g.translate(-transX, -transY);
		x += transX;
		y += transY;

		int count = 720;
		if (count < w)
			count = w;
		if (alphaBuffer != null && count < alphaBuffer.length)
			count = alphaBuffer.length;
		boolean fail = true;
		try
		{
			Display d = Display.getDisplay(NET_Lizard.instance);
			
			c += a << 24;
			if (d.numAlphaLevels() > 2)
			{
				// The buffer is refilled only when its length or its color changes. It never
				// shrinks, because count takes any larger existing length.
				if (alphaBuffer == null || alphaBuffer.length != count || alphaBuffer[0] != c)
				{
					if (alphaBuffer == null || alphaBuffer.length != count)
					{
						if (alphaBuffer != null)
							alphaBuffer = null;
						alphaBuffer = new int[count];
					}
					int[] buff = alphaBuffer;
					for (int a2 = 0; a2 < buff.length; a2++)
						buff[a2] = c;
				}
				// Scan length 0 makes every row reuse the first w buffer entries, so the buffer
				// needs only max(w, 720) ints.
				g.drawRGB(alphaBuffer, 0, 0, x, y, w, h, true);
				fail = false;
			}
		}
		catch (Exception e)
		{
		}
		if (fail)
		{
			try
			{
				int temp = g.getColor();
				g.setColor(c);
				g.fillRect(x, y, w, h);
				g.setColor(temp);
			}
			catch (Exception e) {}
		}

		g.translate(transX, transY);
	}


	static final void fillRectDirect(Graphics g, int x, int y, int w, int h, int c, int a)
	{
		try
		{
			int temp = g.getColor();
			c += a << 24;
			try
			{
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.setARGBColor(c);
			}
			catch (Exception e)
			{
			}
			g.fillRect(x, y, w, h);
			g.setColor(temp);
		}
		catch (Exception e) {}
	}


	static final int passthrough(int o)
	{
		return o;
	}


	public void paint(Graphics g)
	{
	}


	public
	int getHeight()
	{
		return 360;
	}
	public
	int getWidth()
	{
		return 360;
	}


	// 0 until tested, then SUPPORTED or UNSUPPORTED
	static int alphaSupport = 0;
	static final int SUPPORTED = 40;
	static final int UNSUPPORTED = 60;


	/**
	 * The result is cached. UNSUPPORTED is set first, so any exception during the probe leaves
	 * that answer. Black at alpha 0x7F over white reads back near 128 in the low byte when
	 * blending works, and 0 when alpha is ignored.
	 */
	static final boolean isAlphaSupported()
	{
		if (alphaSupport == 0)
		{
			alphaSupport = UNSUPPORTED;
			try
			{
				Class.forName("com.nokia.mid.ui.DirectUtils");
				Class.forName("com.nokia.mid.ui.DirectGraphics");

				{
					Image img = Image.createImage(1, 1);
					Graphics g = img.getGraphics();

					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, 1, 1);
					DirectUtils.getDirectGraphics(g).setARGBColor(0x7F000000);
					g.fillRect(0, 0, 1, 1);
					int[] rgb = {0};
					img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
					rgb[0] &= 0xFF;

					// half-transparent black over white has to come out as mid grey
					if (rgb[0] > 96 && rgb[0] < 160)
						alphaSupport = SUPPORTED;
				}
			}
			catch (Exception e)
			{
			}
		}
		
		if (alphaSupport == SUPPORTED)
			return true;

		return false;
	}
}
