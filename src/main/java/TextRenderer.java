import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

	// extra spacing drawn between each character
	int charSpacing = 1;
	
	int lineGap = 1;  // vertical offset
	
	int textColor = 0x29559C;
	/**
	 * 0xFFFFFFFF is negative as an int, so by default no outline is drawn.
	 */
	int outlineColor = 0xFFFFFFFF;  // negative means no outline
	
	// font height less the line gap
	int ascent;
	
	String colorCode = "";
	Font font;
	
	public TextRenderer()
	{
		updateMetrics();
		
		if ( font == null )
			initFont();
	}


	/**
	 * Returns the x/y offset for drawing the given text with the given anchor.
	 * Centering or right aligning text requires measuring the given text.
	 * @param s  A reference to the String to render.
	 * @param align  The alignment value to print with.
	 * @param start  The beginning character position, must be zero when drawing the entire string.
	 * @param count  The number of characters to draw in the String.
	 */
	private final int[] alignOffset( String s, int align, int start, int count )
	{
		int[] offset = new int[ 2 ];
		
		// Line height is the full font height, as ascent is the height less lineGap.
		int heightLine = ascent + lineGap;  // actual line height, used for vertical bottom alignment
		
		int width;
		width = measureRange( s, start, count );
		
		// bottom align
		if ( ( align & Graphics.BOTTOM ) > 0 )
		{
			// Offsets are relative to the drawing point; bottom and right anchors shift up and
			// left by the full height or width.
			offset[ 1 ] -= heightLine;
		}
		
		// center vertically
		if ( ( align & Graphics.VCENTER ) > 0 )
		{
			offset[ 1 ] -= ( heightLine >> 1 );
		}
		
		// apply horizontal alignment

		// align right
		if ( ( align & Graphics.RIGHT ) > 0 )
			offset[ 0 ] -= width;

		// center horizontally
		if ( ( align & Graphics.HCENTER ) > 0 )
			offset[ 0 ] -= ( width >> 1 );
		
		return offset;
	}

	public final int charAdvance( char ch )
	{
		// Line breaks take no width, so measuring a string with breaks sums only visible
		// characters.
		if ( ch != '\n' && ch != '\r' )
		{
			int a = font.charWidth( ch ) + charSpacing;
			return a;
		}
		
		return 0;
	}
	
	// caches the font specs for the current font
	private final void updateMetrics()
	{
		if ( font == null )
			initFont();
	
		ascent = font.getHeight() - lineGap;
	}
	  
	 
	private final void initFont()
	{
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

		if ( colorCode.length() > 0 )
		{
			switch ( colorCode.charAt( 0 ) )
			{
				case '2':
					textColor = 0xFFFFFF;
					break;
			} 
		}
	}
	  
	// draws one char with its outline and returns its advance width
	private int drawGlyph( Graphics g, char ch, int x, int y )
	{
		try
		{
			g.setFont( font );
			
			int startClr = g.getColor();
			
			// Callers pass y as top plus ascent; subtracting the font height draws the glyph
			// lineGap pixels above the given top.
			y -= font.getHeight();
			
			// draw the outline
			if ( outlineColor >= 0 )
			{
				g.setColor( outlineColor );
				
				int size = 0;
				int dist = 1;
				
				// With dist 1 the outline is the eight neighbours one pixel around the glyph,
				// drawn before the glyph so the glyph sits on top.
				int px = size + dist + 0;
				
				for ( int oy = y - px; oy <= y + px; oy++ )
				{
					for ( int ox = x - px; ox <= x + px; ox++ )
					{
						if ( ox != x || oy != y )
						{
							g.drawChar( ch, ox, oy, Graphics.TOP | Graphics.LEFT );
						}
					}
				}
			}
			
			g.setColor( textColor );
		g.drawChar( ch, x, y, Graphics.TOP | Graphics.LEFT );
			
		// The caller's colour is restored so text drawing leaves the graphics state as it found
		// it.
		g.setColor( startClr );			
			
		}
		catch ( Exception e )
		{
		}
		
		return charAdvance( ch );
	}
	  
	  /**
	   * Renders the provided char into the provided graphics context.
	   * @param g  graphics context
	   * @param ch  the char to render
	   * @param x  the x value of where to put the char
	   * @param y  the y value of where to put the char
	   * @param anchor  alignment and offset anchor
	   * @return  advance width of rendered character
	   */
	public final int drawChar( Graphics g, char ch, int x, int y, int anchor )
	{
		int dx = x;
		int dy = y + ascent;
		
		String chStr = "" + ch;
	
		// Performance note:  Only require measuring of text if it isn't anchored top left.
		if ( anchor != 0 && anchor != ( Graphics.TOP | Graphics.LEFT ) )
		{
			
			int[] offset = alignOffset( chStr, anchor, 0, 1 );
			
			dx += offset[ 0 ];
			dy += offset[ 1 ];
		} 
		
		return drawGlyph( g, ch, dx, dy );
	}
	  
	public final void drawString( Graphics g, String str, int x, int y, int anchor )
	{
		drawStringRange( g, str, 0, str.length(), x, y, anchor );
	}
	
	/**
	 * Draws the provided string at the location provided starting at the start offset
	 * and rendering the count number of characters provided, anchored at the anchor
	 * point provided.
	 * @param g  graphics context
	 * @param str  string to render
	 * @param start  start offset within the string
	 * @param count  number of characters rendered
	 * @param x  x position to place the text
	 * @param y  y position to place the text
	 * @param anchor  anchor point for the text to be centered on (x,y)
	 */
	private void drawStringRange( Graphics g, String str, int start, int count, int x, int y, int anchor )
	{
		int dx = x;
		int dy = y + ascent;
		
		// only measure the text if it isn't anchored top left
		if ( anchor != 0 && anchor != ( Graphics.TOP | Graphics.LEFT ) )
		{
			int[] offset = alignOffset( str, anchor, start, count );
			
			dx += offset[ 0 ];
			dy += offset[ 1 ];
		}
		
		for ( int i = start; i < start + count; i++ )
		{
			char ch = str.charAt( i );

			// Each glyph advances by its width plus charSpacing, matching measureString.
			dx += drawGlyph( g, ch, dx, dy );
		}
	}
	  
	public static TextRenderer create()
	{			
		 return new TextRenderer();
	}
	
	public final int getLineHeight(){
		return lineGap + ascent;
	}
	
	public final int measureString( String str )
	{
		int dx = 0;
		
		int len = str.length();
		for ( int i = 0; i < len; i++ )
		{
			char ch = str.charAt( i );
			
			dx += charAdvance( ch );
		}
		
		return dx;
	}
	
	/**
	 * Returns the drawn width of a part of the string, in pixels.
	 * @param ch  the String
	 * @param start  the index of the first char to measure
	 * @param offset  how many characters to evaluate the width of
	 * @return  the width of the string in pixels
	 */
	private int measureRange( String ch, int start, int offset )
	{
		int dx = 0;
	
		int len = offset;
		for ( int i = 0; i < len; i++ )
		{
			// The range is start to start plus offset; it must lie within the string or charAt
			// throws.
			char chr = ch.charAt( i + start );
			
			dx += charAdvance( chr );
		}
		
		return dx;
	}
	
}
