/*
 * Renders text from a single font image by clipping the graphics context to each glyph's box and
 * drawing the whole image shifted so that glyph lands inside it. Per-glyph metrics come from a
 * data resource of six bytes per glyph, loaded into glyphs. glyphIndex maps a character to its
 * row, advance and the width methods measure with it, and the draw methods turn the metrics into
 * clip and image positions. The instance initializer loads the default resources, and load()
 * reloads them with chosen suffixes. Every draw call restores the caller's clip before it returns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    /** number of glyph's shift for which the code looks up the charMap[] */
    private static final int CHARMAP_SHIFT = 100;


	String imageSuffix;


	int charSpacing;
	int lineSpacing;
	int ascent;


	Image image;


	/**
	 * One row of six values per glyph: 0 and 1 are the glyph's x and y in the image (kept in
	 * 0..255), 2 its width, 3 its height, 4 a horizontal offset, and 5 how far the glyph's bottom
	 * sits above the baseline; rows past the loaded data stay zero.
	 */
	short[][] glyphs;
	final byte[] charMap;


	/* internals/helpers */
	int glyphCount;
	String dataSuffix;


	// initializer: defaults, then loads metrics and image
	{
		imageSuffix = "";
		dataSuffix = "";
		glyphCount = 127;
		// glyph slots for characters from 0xC0 on
		charMap = new byte[]
		{
			   0,  4,  0,  0,  0,  0,  0,  0,  0,  8,  0,  0,  0, 10,  0,  0,
			   0,  0,  0, 12,  0,  0,  2,  0,  0,  0, 16,  0,  3, 17,  0,  1,
			   0,  4,  0,  0,  0,  0,  0,  0,  0,  8,  0,  0,  0, 10,  0,  0,
			   0,  0,  0, 12,  0,  0,  2,  0,  0,  0, 16,  0,  3, 17,  1,  0,
			   0,  0,  5,  5, 19, 19, 20, 20,  0,  0,  0,  0,  6,  6,  7,  7,
			   0,  0,  0,  0,  0,  0,  0,  0, 21, 21,  9,  9,  0,  0,  0,  0,
			   0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
			   0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
			   0, 22, 22, 23, 23,  0,  0, 11, 11,  0,  0,  0,  0,  0,  0,  0,
			   0,  0,  0,  0,  0,  0,  0,  0, 13, 13, 24, 24,  0,  0,  0,  0,
			  14, 14,  0,  0, 15, 15,  0,  0,  0,  0,  0,  0,  0,  0, 27, 27,
			   0,  0,  0,  0,  0,  0,  0,  0,  0, 25, 25, 26, 26, 18, 18,  0,
			   0,  0,
		};
		charSpacing = 1;
		lineSpacing = 1;

		// charMap, glyphCount and the spacings are assigned first because loadMetrics calls
		// glyphIndex. glyphs and image are always null at this point, so each new instance loads
		// the "cf" data and the "/fnt.png" image.
		if (glyphs == null)
			loadMetrics();
		if (image == null)
			loadImage();
	}


	/**
	 * Returns {dx, dy} to add to a top-left position for the anchor bits in modifier, using the
	 * width of text[beginIndex, endIndex) and one line height. For HCENTER over a 21-pixel width,
	 * dx = -(21 >> 1) = -10; set flags add their shifts together.
	 */
	private final int[] alignOffset(String text, int modifier, int beginIndex, int endIndex)
	{
		int rv[] = {0, 0};

		int h = ascent + lineSpacing;
		int w = substringWidth(text, beginIndex, endIndex - beginIndex);

		if ((modifier & Graphics.BOTTOM) > 0) // bottom
			rv[1] -= h;
		if ((modifier & Graphics.VCENTER) > 0) // vertical center
			rv[1] -= h >> 1; // (h >> 1) == (h / 2)
		if ((modifier & Graphics.RIGHT) > 0) // right
			rv[0] -= w;
		if ((modifier & Graphics.HCENTER) > 0) // horizontal center
			rv[0] -= w >> 1; // (w >> 1) == (w / 2)

		return rv;
	}


	public final int advance(char c)
	{
		if (c == '\n' || c == '\r')
		{
			return 0;	
		}
		// Adds the glyph width and the spacing, so stringWidth also counts one charSpacing after
		// the last character.
		return charSpacing + (int)glyphs[glyphIndex(c)][2];
	}


    private final void loadMetrics()
	{
		// Each glyph takes six signed bytes, so a 600-byte resource gives 100 glyphs; glyphCount
		// never drops below its default of 127.
		byte rawGlyphData[] = ResourceManager.instance.loadResource("cf" + dataSuffix, -1);

		int maxGlyphCount = rawGlyphData.length / 6;
		if (glyphCount < maxGlyphCount)
			glyphCount = maxGlyphCount;

		// Two rows beyond glyphCount are allocated; any row not filled from the data stays all
		// zero.
		glyphs = new short[glyphCount + 2][0x6];

		int idx = 0;
		for (int i = 0; i < glyphCount; i++)
		{
			for (int j = 0; j < 0x6; j++)
				glyphs[i][j] = rawGlyphData[idx++];

			// Image coordinates are stored as bytes, so negative values are mapped back to
			// 128..255.
			if (glyphs[i][0x0] < 0)
				glyphs[i][0x0] += 256;
			if (glyphs[i][0x1] < 0)
				glyphs[i][0x1] += 256;

			// The loop stops when the data runs out, so a short resource leaves the later rows
			// zero.
			if (idx >= rawGlyphData.length)
				break;
		}

		if (glyphs[0][0x2] == 0)
			glyphs[0][0x2] = glyphs[16][0x2]; // a space without width gets the width of '0'

		// Glyph 0 gets zero height, so it draws nothing. glyphIndex falls back to it for unmapped
		// characters, including '\n' and '\r'.
		glyphs[0][0x3] = 0;

		// ascent is the tallest of '0', 'a' and 'A'
		ascent = Math.max(glyphs[glyphIndex('0')][0x3], Math.max(glyphs[glyphIndex('a')][0x3], glyphs[glyphIndex('A')][0x3]));

		// shift vertical offsets so that 'B' has offset 0
		int shift = glyphs[glyphIndex('B')][0x5];
		// After the shift, 'B' has its bottom on the baseline. Every row is shifted, including the
		// two extra rows.
		for (int i = 0; i < glyphs.length; i++)
			glyphs[i][0x5] -= shift;
    }


	private final void loadImage()
	{
		try
		{
			// Any exception is caught here, so image keeps its previous value.
			image = ResourceManager.loadImage("/fnt" + imageSuffix + ".png");
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Draws c with y as the top of the line (y + ascent is the baseline) at anchor a. Anchors 0
	 * and 0x14 (TOP | LEFT) need no offset. It returns advance(c) so the caller can step x.
	 */
	public final int drawChar(Graphics g, char c, int x, int y, int a)
	{
		int xx = x;
		int yy = y + ascent;

		String text = "" + c;
		if (a != 0 && a != 0x14)
		{
			int[] o = alignOffset(text, a, 0, 1);
			xx += o[0];
			yy += o[1];
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int i = glyphIndex(c);
		int top = glyphs[i][0x3];
		int destX = xx + glyphs[i][0x4];
		// This is the top of the glyph box, placed height plus glyph[5] above the baseline.
		int destY = yy - (glyphs[i][0x5] + top);
		int w = glyphs[i][0x2];
		int h = glyphs[i][0x3];

		// correct clipping...
		int destX2 = destX;
		int destY2 = destY;

		// Intersects the glyph box with the current clip. For a clip starting at x 0, destX -3 and
		// width 8 give destX2 0 and w 5. destX and destY stay unclipped because the image is
		// placed from them.
		if (destX2 < clipX)
		{
			w -= clipX - destX2;
			destX2 = clipX;
		}
		if (destY2 < clipY)
		{
			h -= clipY - destY2;
			destY2 = clipY;
		}
		if (destX2 + w > clipX + clipW)
			w = (clipX + clipW) - destX2;
		if (destY2 + h > clipY + clipH)
			h = (clipY + clipH) - destY2;

		if (w > 0 && h > 0 && destX >= -w)
		{
			g.setClip(destX2, destY2, w, h);
			// The full image is drawn shifted back by the glyph's image position, and the clip set
			// above leaves only this glyph visible.
			g.drawImage(image, destX - (int)glyphs[i][0x0], destY - (int)glyphs[i][0x1], 0x14);
		}
		g.setClip(clipX, clipY, clipW, clipH); // restore

		return advance(c);
	}


	/**
	 * Works like drawChar, but y is the baseline itself and no anchor is applied.
	 */
	public final int drawCharAt(Graphics g, char c, int x, int y)
	{
		int xx = x;
		int yy = y;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int i = glyphIndex(c);
		short[] glyph = glyphs[i];
		int top = glyph[0x3];
		int destX = xx + glyph[0x4];
		int destY = yy - (glyph[0x5] + top);
		int w = glyph[0x2];
		int h = glyph[0x3];

		// correct clipping...
		int destX2 = destX;
		int destY2 = destY;

		if (destX2 < clipX)
		{
			w -= clipX - destX2;
			destX2 = clipX;
		}
		if (destY2 < clipY)
		{
			h -= clipY - destY2;
			destY2 = clipY;
		}
		if (destX2 + w > clipX + clipW)
			w = (clipX + clipW) - destX2;
		if (destY2 + h > clipY + clipH)
			h = (clipY + clipH) - destY2;

		if (w > 0 && h > 0)
		{
			g.setClip(destX2, destY2, w, h);
			g.drawImage(image, destX - (int)glyph[0x0], destY - (int)glyph[0x1], 0x14);
		}
		g.setClip(clipX, clipY, clipW, clipH); // restore

		return advance(c);
	}


	public final void drawString(Graphics g, String s, int x, int y, int a)
	{
		drawSubstring(g, s, 0, s.length(), x, y, a);
	}


	/**
	 * Draws l characters from index b. The clip is saved once, and each glyph box is intersected
	 * with that saved clip rather than with the previous glyph's clip.
	 */
	public final void drawSubstring(Graphics g, String s, int b, int l, int x, int y, int a)
	{
		int xx = x;
		int yy = y + ascent;

		if (a != 0 && a != 0x14)
		{
			int[] o = alignOffset(s, a, b, b + l);
			xx += o[0];
			yy += o[1];
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int j = b; j < b + l; j++)
		{
			char c = s.charAt(j);

				int i = glyphIndex(c);
				short[] glyph = glyphs[i];
				int top = glyph[0x3];
				int destX = xx + glyph[0x4];
				int destY = yy - (glyph[0x5] + top);
				int w = glyph[0x2];
				int h = glyph[0x3];

				// correct clipping...
				int destX2 = destX;
				int destY2 = destY;

				if (destX2 < clipX)
				{
					w -= clipX - destX2;
					destX2 = clipX;
				}
				if (destY2 < clipY)
				{
					h -= clipY - destY2;
					destY2 = clipY;
				}
				if (destX2 + w > clipX + clipW)
					w = (clipX + clipW) - destX2;
				if (destY2 + h > clipY + clipH)
					h = (clipY + clipH) - destY2;

				if (w > 0 && h > 0)
				{
					g.setClip(destX2, destY2, w, h);
					g.drawImage(image, destX - (int)glyph[0x0], destY - (int)glyph[0x1], 0x14);
				}

				// Line breaks leave x unchanged, and nothing here moves drawing to a next line.
				if (c != '\n' && c != '\r')
					xx += glyph[0x2] + charSpacing;
		}
		g.setClip(clipX, clipY, clipW, clipH); // restore
	}


	/**
	 * create() has already run the initializer with empty suffixes. The fields are reset here so
	 * the metrics and the image are loaded again with the given suffixes.
	 */
	public final static BitmapFont load(String imageSuffix, String dataSuffix)
	{
		BitmapFont font = BitmapFont.create();
		font.imageSuffix = imageSuffix;
		font.dataSuffix = dataSuffix;
		font.glyphs = null;
		font.loadMetrics();
		font.image = null;
		font.loadImage();

		return font;
	}


	public final static BitmapFont create()
	{
		return new BitmapFont();
	}


	public final int getLineHeight()
	{
		return lineSpacing + ascent;
	}


	/**
	 * Maps a character to a row of glyphs. From 0xC0 to the end of charMap, the table gives an
	 * offset from CHARMAP_SHIFT. Otherwise the code folds case and ranges down, then subtracts
	 * 0x20: 'a' becomes 0x41 and then 33, '0' becomes 16, and 0x410 goes to 0xC0, then 0x60, then
	 * 64. Results outside 0..glyphCount-1 fall back to 0.
	 */
	final int glyphIndex(int c)
	{
		// Greek small beta is drawn with the glyph of 0xDF
		if (c == 0x3B2)
			c = 0xDF;

		if (c >= 0xC0 && c - 0xC0 < charMap.length)
			return CHARMAP_SHIFT + charMap[c - 0xC0];
		// Cyrillic 0x410..0x44F -> 0xC0..0xFF
		if (c > 0x350)
			c -= 0x350;

		// lowercase -> uppercase
		if (c >= 'a' && c <= 'z')
			c -= 0x20;
		else
		// 0xC0..0xDF -> 0x60..0x7F
		if (c >= 0xC0 && c <= 0xDF)
			c -= 0x60;
		else
		// 0xE0..0xFF -> 0x60..0x7F
		if (c >= 0xE0 && c <= 0xFF)
			c -= 0x80;


		c -= 0x20; // 0x20 is 0
		if (c < 0 || c >= glyphCount)
			c = 0;
		return c;
	}


	public final int stringWidth(String s)
	{
		int w = 0;
		for (int j = 0, length = s.length(); j < length; j++)
		{
			char c = s.charAt(j);
			w += advance(c);
		}
		return w;
	}


	/**
	 * Sums advance over len characters starting at offset, so offset + len must not exceed the
	 * string's length.
	 */
	public final int substringWidth(String substring, int offset, int len)
	{
		int w = 0;
		for (int j = 0; j < len; j++)
		{
			char c = substring.charAt(j + offset);
			w += advance(c);
		}
		return w;
	}
}
