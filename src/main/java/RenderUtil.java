/*
 * Collects drawing, animation, array, text and binary-buffer helpers for a MIDP lcdui program,
 * most of them static or relying only on host for screen size and the shared reciprocal table.
 * Oscillators and motion states live in small byte or short arrays whose slots hold position,
 * bounds, velocity and tick counters; a create method builds each array and a step method, called
 * repeatedly, advances it in place. Text with inline image tags passes from padTaggedText to
 * wrapText to drawTextList, which hands each tag to drawInlineImage and drawSpriteFrame. The read
 * and write methods share data and the position cursor, so values must be read back in the order
 * and types they were written.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {
	/**
	 * Only fillBlackRect draws through this field; every other drawing method takes its Graphics
	 * as an argument.
	 */
	Graphics graphics;
	AppHost host;
	/**
	 * Buffer that the read and write methods walk through with position; the writers never grow
	 * it, so it must be large enough for everything written.
	 */
	byte data[];
	/**
	 * Cursor into data, starting at offset 20; each read or write advances it by the bytes it
	 * consumed.
	 */
	int position = 20;
	/**
	 * Shared with AppHost.reciprocalTable and used in fixed point: (x * table[n]) >> 16 stands for
	 * x / n, the division scaleValue falls back to when n is past the table.
	 */
	int trigTable[];
    /**
     * Background colour that copyImageWithBackground fills behind an image; loadImageWithColor
     * sets it.
     */
    int color;
    /**
     * Set true at construction and afterwards holds whatever host.drawProgressBar returned in the
     * last drawDialog call.
     */
    boolean ready;
    /**
     * Counter drawDialog uses to blink its text once the progress reaches its last step.
     */
    private byte phase = 0;
    /**
     * Cached result of probeMidGray: -1 not yet tested, 0 tested false or failed, 1 tested true.
     */
    static int probeState = -1;

	/**
	 * Keeps the host for screen size, unit size and reciprocal count, and shares its reciprocal
	 * table.
	 */
	public RenderUtil(AppHost v, BitmapFont font) {
        ready = true;
       color = 0x0;
		int y[] = {
			0, 10, 20, 30, 40, 50, 60, 70, 80, 90
		};

		int angles[] = {
			0, 174, 342, 500, 643, 766, 866, 940, 985, 1000
		};
		
		host = v;
		trigTable = AppHost.reciprocalTable;
	}

	/**
	 * Only grows: null, empty or already longer arrays come back unchanged, while an array of
	 * length size or less is copied into a new zero-filled array of length size, e.g. length 3 and
	 * size 5 gives 5 bytes with the last two 0. An array exactly size long is still copied.
	 */
	public static byte[] resizeBytes(byte[] array, int size) {
		if (array == null || array.length <= 0 || array.length > size) {
			return array;
		} else {
			byte temp[] = new byte[Math.max(size, array.length)];
			System.arraycopy(array, 0, temp, 0, array.length);
			return temp;
		}
	}

	/**
	 * Grows the outer array by the same rule as resizeBytes; the added rows stay null unless
	 * preserve is set, in which case each gets a new zeroed row as long as row 0. Existing rows
	 * are shared, not copied.
	 */
	public static short[][] resizeShortRows(short[][] array, int size, boolean preserve) {
		if (array == null || array.length <= 0 || array.length > size) {
			return array;
		} else {
			short temp[][] = new short[Math.max(size, array.length)][];
			System.arraycopy(array, 0, temp, 0, array.length);
			if(preserve){
				for(int i = array.length; i < temp.length; i++){
					temp[i] = new short[array[0].length];
				}
			}
			return temp;
		}
	}

	/**
	 * Same growth rule as resizeShortRows for int rows; findPath passes preserve so the new slots
	 * can be written without a null check.
	 */
	public static int[][] resizeIntRows(int[][] array, int size, boolean preserve) {
		if (array == null || array.length <= 0 || array.length > size) {
			return array;
		} else {
			int temp[][] = new int[Math.max(size, array.length)][];
			System.arraycopy(array, 0, temp, 0, array.length);
			if(preserve){
				for(int i = array.length; i < temp.length; i++){
					temp[i] = new int[array[0].length];
				}
			}
			return temp;
		}
	}

	/**
	 * Same growth rule for strings; the added slots are null.
	 */
	private static String[] resizeStrings(String[] array, int size) {
		if (array == null || array.length <= 0 || array.length > size) {
			return array;
		} else {
			String temp[] = new String[Math.max(size, array.length)];
			System.arraycopy(array, 0, temp, 0, array.length);
			return temp;
		}
	}

	/**
	 * Builds an oscillator: [0] current value, starting at 0, [1] lower and [2] upper bound in
	 * either argument order, [3] step, [4] signed direction, [5] wrap flag (nonzero when back is
	 * true and value nonzero), and, only when tt is above 1, [6] tick counter and [7] period.
	 * Every value is narrowed to a byte, so all must lie in -128..127.
	 */
	static byte[] createOscillator(int from, int to, int step, int value, boolean back, int tt) {
		byte sch[] = new byte[tt > 1 ? 8 : 6];
		
		sch[0] = (byte) 0; // current
		sch[1] = (byte) Math.min(from, to); // from
		sch[2] = (byte) Math.max(from, to); // to
		sch[3] = (byte) step; // speed
		sch[4] = (byte) value; // direction
		sch[5] = (byte) (back ? value : 0); // back
		if(tt > 1){
			sch[6] = 0; // tick
			sch[7] = (byte) tt; // how often
		}
		
		return sch;
	}

	/**
	 * Advances an oscillator by step times direction. With a period the value moves only on every
	 * period-th call, e.g. period 3 returns on ticks 1 and 2 and moves on the third. Without the
	 * wrap flag it bounces: bounds 0..10, step 4, direction 1 give 4, 8, then 12 clamped to 10
	 * with the direction flipped, then 6. With the wrap flag, reaching the upper bound jumps to
	 * the lower one and the reverse.
	 */
	static void stepOscillator(byte sch[]) {
		if(sch.length > 6 && sch[7] >= 2){
            sch[6]++;
            if(sch[6] < sch[7]){
                return;
            }
            sch[6] = 0;
		}
		
		sch[0] += sch[3] * sch[4]; // move

		if (sch[5] == (byte) 0) {
			if (sch[0] >= sch[2]) {
				sch[4] = (byte) -Math.abs(sch[4]); // direction
				sch[0] = sch[2]; // current
			}
			if (sch[0] <= sch[1]) {
				sch[4] = (byte) Math.abs(sch[4]); // direction
				sch[0] = sch[1]; // current
			}
		} else {
			if (sch[0] >= sch[2]) {
				sch[0] = sch[1]; // current
			} else if (sch[0] <= sch[1]) {
				sch[0] = sch[2]; // current
			}
		}
	}

	/**
	 * Pushes a stepDecay state by acc and sets its multiplier to 1, which restarts a state that
	 * stepDecay had stopped by zeroing the multiplier.
	 */
	static void addToPosition(short schY[], int acc) {
		schY[0] += acc; // pos
		schY[2] = (short) 1; // how often
	}

	/**
	 * Layout of the stepDecay states: [0] position, [1] velocity, [2] multiplier (0 means
	 * stopped), [3] mode, 0 for falling to a floor at 0 and 1 for settling on 0 from either side,
	 * [4] speed.
	 */
	private static short[] createShortState(int pos, int acc, int max, int back, int speed) {
		short sch[] = new short[5];
		
		sch[0] = (short) pos; // position 0
		sch[1] = (short) acc; // distance
		sch[2] = (short) max; // how often / max
		sch[3] = (short) back; // back
		sch[4] = (short) speed; // speed
		
		return sch;
	}

	/**
	 * Mode 0 state at pos with max as its velocity and stt as its multiplier.
	 */
	final short[] createMotion(int pos, int max, int stt) {
		return createShortState(pos, max, stt, 0, 1000);
	}

	/**
	 * Returns a mode 0 state whose negative velocity makes stepDecay lift the position by at least
	 * stt before falling. With max 0 and stt 5, speed runs -1, -2, -3 while stt goes 4, 2, -1, so
	 * the state starts at 0 with velocity -3 and climbs by 3, 2 and 1 to a peak of 6. Otherwise
	 * max is raised to at least stt and speed flips to twice its size once stt drops below 0; stt
	 * 2, max 2 end with position 2 and velocity 2.
	 */
	final short[] createBoundedMotion(int max, int stt) {
		int speed = 0;
		if (max == 0) {
			while (stt > 0) {
				speed--;
				stt += speed * 1;
			}
		} else {

			if (max < stt) {
				max = stt;
			}
			speed = 0;
			while (stt <= max) {
				speed--;
				stt += speed * 1;
				if (stt < 0) {
					speed = Math.abs(speed) * 2;
				}
			}

		}

		return createShortState(max, speed, 1, 0, 1000);
	}

	/**
	 * Mode 1 state that starts at dir with no velocity; stepDecay then pulls it back to 0.
	 */
	final short[] createSimpleMotion(int dir) {
		return createShortState(dir, 0, 1, 1, 10);
	}

	/**
	 * Same as createSimpleMotion with a caller-chosen value in slot [4].
	 */
	final short[] createLimitedMotion(int dir, int speed) {
		return createShortState(dir, 0, 1, 1, speed);
	}

	/**
	 * Steps a state from createShortState; a multiplier of 0 means stopped and returns at once.
	 * Mode 0 moves the position by -velocity × multiplier and adds 1 to the velocity each call, so
	 * a negative velocity rises and then falls. On reaching 0 the position is clamped and bounces
	 * back with velocity -(|v >> 1| - 1), e.g. 6 becomes -2; at |v| of 1 or less the state stops.
	 */
	static void stepDecay(short yp[]) {
		if (yp[3] == 0) {
			if (yp[2] == 0) {
				return;
			}
			yp[0] -= yp[1] * yp[2];
			if (yp[0] <= 0) {
				yp[0] = 0;
				if (Math.abs(yp[1]) <= 1) {
					yp[1] = 0;
					yp[2] = 0;
					return;
				}
				yp[1] = (short) -(Math.abs(yp[1] >> 1) - 1);
			} else {
				yp[1]++;
			}
		} else if (yp[3] == 1) {
			if (yp[2] == 0) {
				return;
			}
			
			// Mode 1 keeps the sign before the move, then nudges the velocity so the next move
			// heads back toward 0. Starting at 3 with velocity 0 it goes 3, 2, then 0, where it
			// stops.
			short dir = yp[0];

			yp[0] -= yp[1] * yp[2];
			
			yp[1] += yp[0] < 0 ? -1 : 1;
	
			if (Math.abs(yp[0]) <= 0) {
				yp[1] = 0;
				yp[2] = 0;
				return;
			}
			// When the move crossed zero, or started from it, the velocity is halved keeping its
			// sign, so each overshoot is smaller than the last.
			if(dir >= 0 && yp[0] < 0 || dir <= 0 && yp[0] > 0){
                yp[1] = (short) ((Math.abs(yp[1]) >> 1) * (yp[1] > 0 ? 1 : -1));
			}
		}
	}

	/**
	 * Packs 0..255 channels into 0xRRGGBB; it adds rather than ORs, so a channel outside that
	 * range spills into its neighbour. 255, 128, 0 gives 0xFF8000.
	 */
	static int packRgb(int r, int g, int b) {
		return (r << 16) + (g << 8) + b;
	}

	/**
	 * Reads the first length characters, or the whole string if shorter, as a decimal number with
	 * the last of them as ones: "0427" with length 3 gives 42. No character is checked, so a
	 * non-digit adds its offset from '0' times its weight, and the result is narrowed to a short.
	 */
	private static short parseDigits(String str, int length) {
		int result = 0;
		int power = 1;
		int max = Math.min(str.length() - 1, length - 1);
		for (int i = max; i >= 0; i--) {
			result += ((int) (str.charAt(i)) - (int) '0') * power;
			power *= 10;
		}

		return (short) result;
	}

	/**
	 * Whole-string form of parseDigits, used for the three-digit ids inside image tags.
	 */
	private short parseShort(String str) {
		return parseDigits(str, str.length());
	}

	/**
	 * Copies column from into column to across every row; each row must be long enough for both
	 * indexes.
	 */
	static void copyColumn(short[][] values, int from, int to) {
		for (int i = 0; i < values.length; i++) {
			values[i][to] = values[i][from];
		}
	}

	/**
	 * Prints the six fields from currentTimestamp with the year offset added back and no zero
	 * padding, so a minute of 7 prints as 7, not 07.
	 */
	static String formatTimestamp(byte[] values) {
		String string = "";
		return string +="" + (values[0] + 2000) + "/" + values[1] + "/" + values[2] + " " + values[3] + ":" + values[4] + ":" + values[5];

	}

	public final byte[] currentTimestamp() {
		// Calendar.getInstance gives the default time zone, so the fields are local time;
		// monthToNumber turns Calendar's 0-based month into 1..12.
		Calendar calendar = Calendar.getInstance();
		int y = calendar.get(Calendar.YEAR);
		int m = monthToNumber(calendar.get(Calendar.MONTH));
		int d = calendar.get(Calendar.DATE);
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int mi = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);
		// The order is year-2000, month, day, as formatTimestamp prints it.
		byte array[] = {(byte) (y - 2000), (byte) m, (byte) d, (byte) h, (byte) mi, (byte) s};
		return array;

	}

	/**
	 * Maps Calendar.MONTH values 0..11 to 1..12 and anything else to 0.
	 */
	private static int monthToNumber(int month) {
		switch (month) {

			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 5;
			case 5:
				return 6;
			case 6:
				return 7;
			case 7:
				return 8;
			case 8:
				return 9;
			case 9:
				return 10;
			case 10:
				return 11;
			case 11:
				return 12;
			default:
				return 0;

		}
	}

	/**
	 * Removes only the space character, not tabs or other whitespace, from both ends; a string of
	 * spaces becomes empty, and null or empty input is returned as is.
	 */
	private static String trimSpaces(String str) {
		if (str != null && str.length() > 0) {
			while (str.length() >= 1 && str.charAt(0) == ' ') {
				str = str.substring(1, str.length());
			}
			while (str.length() >= 1 && str.charAt(str.length() - 1) == ' ') {
				str = str.substring(0, str.length() - 1);
			}
			return str;
		} else {
			return str;
		}
	}

	/**
	 * Trims each element in place, so the caller's array is changed and also returned.
	 */
	private String[] trimAll(String[] array) {
		if (array != null && array.length > 0) {

			for (byte i = 0; i < array.length; i++) {
				array[i] = trimSpaces(array[i]);
			}
			return array;
		} else {
			return array;
		}
	}

/**
 * Desenha uma barra com gradiente em x1,y1 (superior esquerdo), de largura w1 e altura h1, em faixas de 'step' pixels,
 * da cor r1,g1,b1 [RGB] -> cor r2,g2,b2, direction - 28/82 (gradiente vertical), 46/64 (gradiente horizontal) */
    private void drawGradientBar(Graphics g, int x1, int y1, int w1, int h1,
                                 int step, int r1, int g1, int b1,
                                 int r2, int g2, int b2,
                                 int direction) {

		// Each of the four direction codes widens the area by one step on the edge its bands start
		// from; any other code keeps times at 3 and the loop draws nothing.
		if (direction == 28) {
			y1 -= step;
			h1 += step;
		}
		if (direction == 82) {
			h1 += step;
		}
		if (direction == 46) {
			x1 -= step;
			w1 += step;
		}
		if (direction == 64) {
			w1 += step;
		}

		int times;
        times = 3;
		if (direction == 46 || direction == 64) {
			// times is the band count, the length along the gradient divided by step through the
			// reciprocal table, so step must be a valid table index.
			times = w1 * trigTable[step] >> 16;
		}
		if (direction == 28 || direction == 82) {
			times = h1 * trigTable[step] >> 16;
		}

		int _R, _G, _B;

		// Per-band decrease of each channel in fixed point with 6 fraction bits (×64), at least 1.
		// Each channel starts from the larger of its two values and falls toward the smaller: r1
		// 0, r2 255 over 11 bands drops red by about 16320 / 11, or 1483, per band, so the first
		// band is red 231.
		if (times < host.reciprocalCount) {
			_R = (int) Math.abs(r2 - r1) * 16 * 4 * trigTable[times] >> 16;
			_G = (int) Math.abs(g2 - g1) * 16 * 4 * trigTable[times] >> 16;
			_B = (int) Math.abs(b2 - b1) * 16 * 4 * trigTable[times] >> 16;

		} else {
			_R = ((int) Math.abs(r2 - r1) * 16 * 4) / times;
			_G = ((int) Math.abs(g2 - g1) * 16 * 4) / times;
			_B = ((int) Math.abs(b2 - b1)) * 16 * 4 / times;
		}
		if (_R <= 0) {
			_R = 1;
		}
		if (_G <= 0) {
			_G = 1;
		}
		if (_B <= 0) {
			_B = 1;
		}
		int _r = Math.max(r2, r1) * 16 * 4;
		int _g = Math.max(g2, g1) * 16 * 4;
		int _b = Math.max(b2, b1) * 16 * 4;
		// Directions 46 and 28 draw times + 1 bands backward from the far edge; 64 and 82 return
		// before the band at index times, drawing times bands forward from the near edge.
		for (short num = 0; num <= times; num++) {

			_r -= _R;
			_g -= _G;
			_b -= _B;

			if (_r < 0) {
				_r = 0;
			}
			if (_g < 0) {
				_g = 0;
			}
			if (_b < 0) {
				_b = 0;
			}
			// Shifting by 6 drops the fraction bits, bringing each channel back to 0..255.
			g.setColor(_r >> 6, _g >> 6, _b >> 6);

			if (direction == 46) {
				g.fillRect(x1 + (w1 - num * step), y1, step, h1);
			}
			if (direction == 28) {
				g.fillRect(x1, y1 + (h1 - num * step), w1, step);
			}
			if (direction == 64) {
				if (num >= times) return;
				g.fillRect(x1 + num * step, y1, step, h1);
			}
			if (direction == 82) {
				if (num >= times) return;
				g.fillRect(x1, y1 + num * step, w1, step);
			}
		}
	}

/**
 * Tworzy gradient z dwoch gradientów drawGradientBar o tym samym 'step', podzielonych w procencie 'percent'
 * i zgodnie z kierunkiem 'direction' (28,82,46,64) */
    public final void drawGradientSplit(Graphics g, int x1, int y1, int w1, int h1,
                                        int step, int r1, int g1, int b1,
                                        int r2, int g2, int b2,
                                        int r3, int g3, int b3,
                                        int direction, int percent) {
		if (direction == 46 || direction == 64) {
			// gwid is w1 × percent / 100 through the reciprocal table, e.g. 200 wide at 30 gives
			// 60; the second bar fills the remaining width. Each half's direction comes from the
			// red components only: the first uses 46 when r1 < r2, the second when r1 > r2, and
			// both use 64 when they are equal.
			int gwid = w1 * percent * trigTable[100] >> 16;
			drawGradientBar(g, x1, y1, gwid, h1, step, r1, g1, b1, r2, g2, b2, r1 < r2 ? 46 : 64);
			drawGradientBar(g, x1 + gwid, y1, w1 - gwid, h1, step, r2, g2, b2, r3, g3, b3, r1 > r2 ? 46 : 64);
		}
		if (direction == 28 || direction == 82) {
			// The vertical case splits the height the same way, with 28 and 82 in place of 46 and
			// 64.
			int ggid = h1 * percent * trigTable[100] >> 16;
			drawGradientBar(g, x1, y1, w1, ggid, step, r1, g1, b1, r2, g2, b2, r1 < r2 ? 28 : 82);
			drawGradientBar(g, x1, y1 + ggid, w1, h1 - ggid, step, r2, g2, b2, r3, g3, b3, r1 > r2 ? 28 : 82);
		}
	}

	// anchor h: 1..9 laid out as on a keypad (1 top-left, 5 center, 9 bottom-right)
	private void drawAnchoredImage(Graphics g, Image image, int x_, int y_, int h, boolean clip, int x, int y, int width, int height) {
		if (image == null) {
			return;
		}

		// Anchor 1 and any unlisted value keep the point as the top-left corner; the others shift
		// it by the image's full or half size.
		switch (h) {
			case 9:
				y_ -= image.getHeight();
				x_ -= image.getWidth();
				break;

			case 8:
				y_ -= image.getHeight();
				x_ -= image.getWidth() >> 1;
				break;

			case 7:
				y_ -= image.getHeight();
				break;

			case 6:
				y_ -= image.getHeight() >> 1;
				x_ -= image.getWidth();
				break;

			case 5:
				y_ -= image.getHeight() >> 1;
				x_ -= image.getWidth() >> 1;
				break;

			case 4:
				y_ -= image.getHeight() >> 1;
				break;

			default:
				break;

			case 2:
				x_ -= image.getWidth() >> 1;
				break;

			case 3:
				x_ -= image.getWidth();
				break;
		}

		// The screen test drops images lying wholly off screen; then the far edges are clamped to
		// width and height and the near edges pulled up to x and y before the clip is set. The
		// clip stays set after the call.
		if (clip) {
			int endX = x_ + image.getWidth();
			int endY = y_ + image.getHeight();
			if (x_ > host.screenWidth || y_ > host.screenHeight || endX < 0 || endY < 0) {
				return;
			}

			if (endX > width) {
				endX = width;
			}
			if (endY > height) {
				endY = height;
			}

			short srcX, srcY;
			srcX = (short) x_;
			srcY = (short) y_;
			if (srcX < x) {
				endX = (short) (endX + (srcX - x));
				srcX = (short) x;
			}
			if (srcY < y) {
				endY = (short) (endY + (srcY - y));
				srcY = (short) y;
			}
			// Nothing is drawn when both clipped extents are zero.
			if (endX - x_ == 0 && endY - y_ == 0) {
				return;
			}

			g.setClip(srcX, srcY, endX - x_, endY - y_);
		}

		g.drawImage(image, x_, y_, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Anchored draw limited to the whole screen.
	 */
	public final void drawImage(Graphics g, Image image, int x_, int y_, int h, boolean clip) {
		this.drawAnchoredImage(g, image, x_, y_, h, clip, 0, 0, host.screenWidth, host.screenHeight);
	}

	/**
	 * Draws image at the anchor if present; otherwise draws a placeholder square whose side, since
	 * both arguments are null on that path, is an eighth of the shorter screen side (30 on a 240 ×
	 * 320 screen). Only anchors 7 and 9 move the square. Type 0 adds two lines meeting at the
	 * bottom centre, type 1 a cross; other types leave just the outline.
	 */
	final void drawImageOrPlaceholder(Graphics g, Image image, int x, int y, int anchor, boolean noclip, int type) {
		if(image != null){
			drawImage(g, image, x, y, anchor, noclip);
			return;
		}
		short scale = maxImageHeight(image, image);
		int scx = x, scy = y;
		if (anchor == 7) {
			scy -= scale;
		}
		if (anchor == 9) {
			scy -= scale;
			scx -= scale;
		}

		// The flag that turns clipping on for the image path also limits the placeholder's clip to
		// its square.
		if (noclip) {
			this.setClipRect(g, scx, scy, scale, scale);
		}
		int outer = 0xffc910;

		g.setColor(0x041d88);
		g.drawRect(scx, scy, scale -1, scale -1);
		g.setColor(outer);

		switch (type) {
			case 0:
				g.drawLine(scx, scy + (scale>>2), scx + (scale >> 1), scy + scale);
				g.drawLine(scx + scale, scy, scx + (scale >> 1), scy + scale);
				break;
			case 1:
				g.drawLine(scx, scy, scx + scale, scy + scale);
				g.drawLine(scx + scale, scy, scx, scy + scale);
				break;
		}
	}

	/**
	 * Returns the taller image's height, or an eighth of the shorter screen side when neither
	 * image is given or both are zero high.
	 */
	final short maxImageHeight(Image imageA, Image imageB) {
		int h = 0;

		if (imageA != null) {
			h = Math.max(imageA.getHeight(), h);
		}
		if (imageB != null) {
			h = Math.max(imageB.getHeight(), h);
		}
		if (h <= 0) {
			h = Math.min(host.screenHeight, host.screenWidth) >> 3;
		}
		return (short) h;
	}

	/**
	 * osc is the layout from createSliderLayout: [0..3] x, y, width, height, [4] and [5] the space
	 * held by the top and mid images, [6] the thumb size and [7] a flag. Draws a rail down the
	 * centre between those spaces, the top image above it, the mid image below it, and the thumb
	 * at slider[0] scaled over slider[2] - slider[1] onto the free height.
	 */
	final void drawSlider(Graphics g, Image top, Image mid, Image bottom, short[] slider, short osc[]) {
		g.setClip(osc[0], osc[1], osc[2], osc[3]);
		g.setColor(0xa15525);
		g.drawLine(osc[0] + (osc[2] >> 1), osc[1] + osc[4], osc[0] + (osc[2] >> 1), osc[1] + osc[3] - osc[5] - 1);
		boolean topL = false, midL = false;
		// osc[7] alternates: on a call after it was set it is cleared; otherwise, when slider[7]
		// is non-negative and slider[3] nonzero, it is set and this call draws the top image
		// (slider[3] < 0) shifted down by the gap, or the mid image shifted up by it. While
		// slider[3] stays nonzero that image alternates between two positions on successive calls.
		if (osc[7] != 0) {
			osc[7] = 0;
		} else {
			if (slider[7] >= 0) {
				if (slider[3] != 0) {
					osc[7] = 1;
					if (slider[3] < 0) {
						topL = true;
					} else {
						midL = true;
					}
				}
			}
		}
		if (top != null) {
			g.drawImage(top, osc[0] + (osc[2] >> 1) - (top.getWidth() >> 1), osc[1] + (topL ? osc[4] - top.getHeight() : 0), Graphics.LEFT | Graphics.TOP);
		}
		if (mid != null) {
			g.drawImage(mid, osc[0] + (osc[2] >> 1) - (mid.getWidth() >> 1), osc[1] + osc[3] - (midL ? osc[5] : mid.getHeight()), Graphics.LEFT | Graphics.TOP);
		}

		// Free travel is the height less both end spaces and the thumb, so when slider[0] equals
		// the range the thumb still ends just above the mid image.
		int val = this.scaleValue(slider[0], (slider[2] - slider[1]), (osc[3] - osc[4]) - (osc[5]) - (osc[6]));

		if (bottom != null) {
			g.drawImage(bottom, osc[0] + (osc[2] >> 1) - (bottom.getWidth() >> 1), osc[1] + osc[4] + val, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(0xffea00);
			g.fillRect(osc[0] + (osc[2] >> 1) - (osc[6] >> 1), osc[1] + osc[4] + val, osc[6], osc[6]);
		}
	}

	/**
	 * Width is the widest of the three images, or three units when none has width, plus gap on
	 * both sides. When left is true the strip is placed against the right screen edge, otherwise
	 * at x 0; it runs from marg down to y4 above the bottom. [4] and [5] add y2 to the end image
	 * heights, and [6] is the thumb image height or three units.
	 */
	final short[] createSliderLayout(Image top, Image mid, Image bottom, int y2, int marg, int y4, boolean left, int gap) {
		int defaultWidth = host.unitSize * 3;
		short osc[] = new short[8];

		int width = Math.max((bottom != null ? bottom.getWidth() : 0), Math.max((top != null ? top.getWidth() : 0), (mid != null ? mid.getWidth() : 0)));
		if (width == 0) {
			width = defaultWidth;
		}
		width += gap * 2;
		osc[2] = (short) width;

		if (left) {
			osc[0] = (short) (host.screenWidth - width);
		} else {
			osc[0] = 0;
		}
		osc[1] = (short) marg;

		osc[3] = (short) (host.screenHeight - marg - y4);

		osc[4] = (short) (top == null ? 0 : top.getHeight() + y2);
		osc[5] = (short) (mid == null ? 0 : mid.getHeight() + y2);
		osc[6] = (short) (bottom == null ? defaultWidth : bottom.getHeight());
		osc[7] = (short) 0;

		return osc;
	}

	static short getSize(short[] slider) {
		return slider[2];
	}

	/**
	 * Steps a private copy of the wavy oscillator, so the caller's state stays unchanged; each
	 * character is drawn at y plus the current value and the copy is advanced once per character,
	 * so successive characters trace the wave.
	 */
	final void drawWavyText(Graphics g, BitmapFont font, String text, int x, int y, byte[] wavy) {
		byte mul[] = new byte[wavy.length];
		System.arraycopy(wavy, 0, mul, 0, wavy.length);

		for (int ch = 0; ch < text.length(); ch++) {
			font.drawString(g, "" + text.charAt(ch), x, y + mul[0], Graphics.LEFT | Graphics.TOP);

			x += font.advance(text.charAt(ch));
			stepOscillator(mul);
		}
	}

//------------------------------------------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------- DRAW TEXT LIST --------------------------------------------

    // align: 4 left, 5 centered, 6 right
    final void drawTextList(Graphics graphics, BitmapFont font, int align, String lines[], int x, int y, int w, int h, short[] xy, short imageMap[][], Image images[]) {
		// Clips to the list area; xy[0] is the vertical scroll offset in pixels.
		int lineHeight = font.getLineHeight();
		graphics.setClip(x, y, w, h);
		int startCount = x;
		// A negative character spacing moves the start right by its size.
		if(font.charSpacing < 0){
			startCount -= font.charSpacing;
		}
		int lineFrom = xy[0] * AppHost.reciprocalTable[lineHeight] >> 16;
        int lineCount = h * AppHost.reciprocalTable[lineHeight] >> 16;
		
		lineCount = lineFrom + 2 + lineCount; 
		if(lineCount > lines.length){
			lineCount = lines.length;
		}

		int offsetX = startCount;
		int addCount = 0;
		short yStart = xy[0];
        for (int i = lineFrom; i < lineCount; i++) {
			if (align == 4) {
				offsetX = startCount;
			} else if(align == 5) {
				offsetX = startCount + (w>>1) - (font.stringWidth(lines[i]) >> 1);
			} else if(align == 6) {
				offsetX = startCount + w - (font.stringWidth(lines[i]));
			} 
			int offsetY = i * lineHeight - yStart + y;
		
			int globalStart = 0;
			int addY = 0;
			int adds = 0;
			String adj = "";
			
			// A line with an "<i" tag is drawn in pieces: the text before the tag, then the image,
			// then the rest. The lines that follow and start with "<>" are the fillers wrapText
			// adds below a tall image; counting them gives the block height addY, and the text is
			// centred vertically in that block.
			for(int k = 0; k < lines[i].length() -1; k++)
			{
				if(lines[i].charAt(k) == '<' && lines[i].charAt(k+1) == 'i')
				{
					adj = lines[i];
					adds = 1;
					for(int u = i + adds; u < lines.length && lines[u].length() >= 2; u++){
						if(lines[u].charAt(0) == '<' && lines[u].charAt(1) == '>'){
							adds++;
						} else break;
					}
					addY = font.getLineHeight() * adds;
					if(k > 0){ 
						graphics.setClip(x, y, w, h);
						font.drawSubstring(graphics, adj, globalStart, k - globalStart, offsetX, (offsetY + ((addY - font.getLineHeight())>>1)), Graphics.LEFT | Graphics.TOP);
						offsetX += font.substringWidth(adj,  globalStart, k - globalStart);
					}
					// drawInlineImage returns the tag's length including its padding '>'
					// characters, so globalStart moves past the tag and offsetX past its width.
					globalStart = k + drawInlineImage(graphics, font, offsetX, offsetY, addY, adj.substring(k, adj.length()), imageMap, images, startCount, y, w, h);
					graphics.setClip(x, y, w, h);
					offsetX += font.substringWidth(adj, k,  globalStart - k);
				}
			}	
			
			// After a tagged line the rest of it is drawn and i jumps over the filler lines; lines
			// without tags are drawn whole.
			if(globalStart > 0) {
				if(globalStart < lines[i].length() && adj.length() > 0){
					font.drawSubstring(graphics, adj, globalStart, adj.length() - globalStart, offsetX, (offsetY + ((addY - font.getLineHeight())>>1)), Graphics.LEFT | Graphics.TOP);	
				}
				i += adds-1;
			} else {
				font.drawString(graphics, lines[i], offsetX, offsetY, Graphics.LEFT | Graphics.TOP);					
			}
		}
	}
	
/// Draws the image named by an <iNNN> tag and returns the tag's length
	private final short drawInlineImage(Graphics graphics, BitmapFont font, int dx, int dy, int lineHeight, String pre, short imageMap[][], Image images[] , int x, int y, int w, int h) {
		// pre begins at the tag; the digits at 2..4 give the frame id and the run of '>' from
		// index 5 gives the tag's full length. Tags shorter than six characters draw nothing and
		// return 0. Subtracting rows 4 and 5 here cancels the offsets drawSpriteFrame adds back,
		// and anchor 5 centres the frame, so it sits centred on the tag's width and the block's
		// height.
		int num = 0;
		if(pre.length() >= 6){
			short id = parseShort("" + pre.charAt(2) + pre.charAt(3) + pre.charAt(4));
			for(num = 5; num < pre.length() && pre.charAt(num) == '>'; num++){
			}
			drawSpriteFrame(graphics, id, dx + (font.stringWidth(pre.substring(0, num)) >> 1) - imageMap[4][id], dy + (lineHeight >> 1) - imageMap[5][id], imageMap, images, 5, x, y, w, h);
		}
		return (short) num;
	}

    final String padTaggedText(String text, BitmapFont font, short imageMap[][]) {
		// Copies text and, after each six-character span from '<' to '>' with a known id, appends
		// '>' characters until the tag is wider than the image width in imageMap[2]. Tag text 30
		// wide, '>' 5 wide and an image 40 wide add three, for widths 35, 40 and 45. Only '<' and
		// '>' are checked, not the letter after '<', and unknown ids are copied unchanged.
		int d = font.stringWidth(">");

		String buf = "";
		int num = 0;
		short id = 0;
		int numMatch = 0;
		for (int i = 0; i < text.length(); i++) {
			buf += text.charAt(i);
			// Looks back 5 characters for '<', the start of a six-character tag "<iNNN>". A tag at
			// index 0 is never matched because numMatch must be above 0.
			numMatch = i - 5;
			
			if (numMatch > 0 && text.charAt(i) == '>' && text.charAt(numMatch) == '<') {
				num = 0;
				String widBuf = "";
				for(int q = numMatch; q <= i; q++){
					widBuf += "" + text.charAt(q);				
				}
				
				id = parseShort("" + widBuf.charAt(2) + widBuf.charAt(3) + widBuf.charAt(4));

				if (id >= imageMap[0].length) {
					num += widBuf.length();
				} else {
					num = imageMap[2][id];
					int lineLen = font.stringWidth(widBuf);

					///Dodaje paddingu dla icon tekstu (> < >)
					while (num >= lineLen) {
                        lineLen += d;
						buf += '>';
					}

					// A space follows the tag unless one is there already or the text ends.
					if (i + 1 < text.length() && text.charAt(i + 1) != ' ')  buf += ' ';	
				}			
			}
		}
		return buf;
	}

    /**
     * Copies lines and inserts "<>" filler lines after any line whose image tags are taller than
     * one line, so drawTextList leaves room below. An image needs ceil(height / lineHeight) lines:
     * 30 px at a line height of 12 needs 3, adding 2 fillers. gxHei holds the fillers already
     * added for the current line, so a second, smaller image on it adds none. Every entry of the
     * input array is set to null.
     */
    final String[] wrapText(BitmapFont font, String lines[], short imageMap[][]) {
		String extension = "<>";
		// Starts with 25% extra room and grows by 20 whenever fewer than 10 free slots are left,
		// or a filler line would pass the end, since an image can add many filler lines.
		String textBuf[] = new String[lines.length + (lines.length >> 2)];
		int jumpLines = 0;
		int height = font.getLineHeight();
		int imageHeight = 0;
		int anchorHeight = 0;
		
		for (int line = 0; line < lines.length; line++) {
			int gxHei = 0;

			if (line + jumpLines + 10 >= textBuf.length) {
				textBuf = resizeStrings(textBuf, line + jumpLines + 20);
			}

			textBuf[line + jumpLines] = lines[line];
			if(lines[line] != null){
				for(int q = 0; q < lines[line].length() - 5; q++){
					// A tag here needs '<' at q, 'i' at q + 1 and '>' at q + 5; its three digits
					// must name a valid column of imageMap.
					if( lines[line].length() >= q + 8 - 2 && lines[line].charAt(q+1) == 'i' && lines[line].charAt(q + 0) == '<' && lines[line].charAt(q + 7 - 2) == '>'){
						String clean = lines[line];
						short id = parseShort("" + clean.charAt(2 + q) + clean.charAt(3 + q) + clean.charAt(4 + q)) ;
						imageHeight = imageMap[3][id];
						anchorHeight = 0;
						while(imageHeight > 0){
							anchorHeight++;
							imageHeight -= height;
						}
						for(int c = 1; c < anchorHeight - gxHei; c++){
							jumpLines++;
							if (line + jumpLines >= textBuf.length) {
								textBuf = resizeStrings(textBuf, line + jumpLines + 20);
							}
							textBuf[line + jumpLines] = extension; 
						}
						if(anchorHeight > gxHei) gxHei = anchorHeight -1;
					}
				}
			}
			lines[line] = null;
		}
		return truncateStrings(textBuf, lines.length + jumpLines);
	}
		
	/**
	 * Fills a triangle pointing toward keypad direction 2, 8, 4 or 6, placed around (x, y); size
	 * is at least 2 and other codes draw nothing.
	 */
	static void drawArrow(Graphics graphics, int x, int y, int color, int size, int dir)
    {
	    graphics.setColor(color);
        size = Math.max(2, size);
        int step = size >> 1;
        int step2 = size;
        switch (dir) {
            case 2: // up
                graphics.fillTriangle (x - step2 - 1, y + step, x + step2 + 1, y + step, x, y + step - step2 - 1);
                break;
            case 8: // down
                graphics.fillTriangle (x - step2, y - step, x + step2, y - step, x, y - step + step2);
                break;
            case 4: // left
                graphics.fillTriangle (x + step, y - step2, x + step, y + step2, x + step - step2, y);
                break;
            case 6: // right
                graphics.fillTriangle (x - step, y - step2, x - step, y + step2, x - step + step2, y);
                break;
        }
    }

	/**
	 * Fills with black through the graphics field and leaves its clip set to the rectangle.
	 */
	private void fillBlackRect(int x, int y, int width, int height) {
		this.graphics.setClip(x, y, width, height);
		this.graphics.setColor(0x000000);
		this.graphics.fillRect(x, y, width, height);
	}

	/**
	 * Blacks out the whole screen through fillBlackRect.
	 */
	final void clearScreen(int color) {
		this.fillBlackRect(0, 0, host.screenWidth, host.screenHeight);
	}

	/**
	 * Breadth-first flood from (x1, y1) that writes step numbers into _array until a cell next to
	 * (x2, y2) is reached, the frontier empties or the step passes maxMoves, then walks back down
	 * the numbers and returns one {x, y} point: the last one recorded, which is the turn nearest
	 * the start, or the end cell when there is no turn. Cells holding 100000 or more block
	 * movement and are never overwritten. Returns null when the start is blocked or the walk
	 * records nothing.
	 */
	public final short[] findPath(int[][] _array, byte[][] movePoints, int x1, int y1, int x2, int y2, int canDirection, boolean optimize, boolean terrain, int maxMoves) {
        int canFrom = 0;
        int next = 0;
        int curSpot = 0;

        Object toUse[] = null;
        Object fromUse[] = null;
        Object use[] = null;

        int xDir = 0;
        int yDir = 0;

        // Clears earlier step numbers: every cell below 100000 goes back to 0, the value the flood
        // treats as unvisited.
        for(int i=0; i<_array.length; i++){
            for(int c=0; c<_array[0].length; c++){
                if(_array[i][c] < 100000){
                    _array[i][c] = 0;
                }
            }
        }

        // With optimize and a canDirection of 1 to 4, the neighbour at -x, -y, +x or +y
        // respectively gets 99999, so the flood, which enters only cells holding 0, never steps
        // into it. A start on the border skips this.
        if (optimize && canDirection != 0 && x1 > 0 && x1 < _array.length - 1 && y1 > 0 && y1 < _array[0].length - 1) {
            xDir = 0;
            yDir = 0;
            if (canDirection == 1) {
                xDir = -1;
            } else if (canDirection == 2) {
                yDir = -1;
            } else if (canDirection == 3) {
                xDir = 1;
            } else if (canDirection == 4) {
                yDir = 1;
            }
            if (_array[xDir + x1][yDir + y1] < 100000) {
                _array[xDir + x1][yDir + y1] = 99999;
            }
        }

        // reachable is true when the end cell holds 99999 or more. Then the search stops beside it
        // without writing it, and dead stays true so the walk back starts from that neighbour.
        boolean reachable = _array[x2][y2] >= 99999;

        boolean dead = true;

        int firX = -1;
        int firY = -1;
        int wCount = 0;
        // wTime holds cells waiting in terrain mode as {x, y, step at which they enter}; nx and dd
        // are the next and current frontiers, swapped after each pass.
        int wTime[][] = new int[_array.length * 2][3];

        int nx[][] = new int[_array.length * 2][2];
        int next2 = 0;

        int dd[][] = new int[_array.length * 2][2];
        int cur2 = 0;

        boolean found = false;
        curSpot = 1;
        if (_array[x1][y1] >= 100000) {
            return null;
        }
        // The start holds 1 and the first pass writes 2 into its neighbours; each pass writes
        // curSpot into new cells, so apart from terrain cells a frontier cell holds curSpot - 1
        // during its pass.
        _array[x1][y1] = 1;
        curSpot++;
        cur2 = 0;
        dd[cur2][0] = x1;
        dd[cur2][1] = y1;
        cur2++;

        while (true) {

            // Each frontier cell adds at most 4 cells to the next frontier, so the buffers, which
            // start at twice the grid width, grow to hold 4 per cell before the pass.
            if (cur2 * 4 >= nx.length) {
                nx = (int[][]) RenderUtil.resizeIntRows(nx, cur2 * 4 + (_array.length >> 1), true);
                dd = (int[][]) RenderUtil.resizeIntRows(dd, cur2 * 4 + (_array.length >> 1), true);
            }

            // and the wait list grows the same way, to hold 4 more per cell of the pass
            if (wCount + cur2 * 4 >= wTime.length) {
                wTime = (int[][]) RenderUtil.resizeIntRows(wTime, wCount + cur2 * 4 + (_array.length >> 1), true);
            }

            for (int i = 0; i < cur2; i++) {
                firX = dd[i][0];
                firY = dd[i][1];
                boolean ax = firX < _array.length - 1;
                boolean ad = firY > 0;
                boolean ai = firX > 0;
                boolean as = firY < _array[0].length - 1;

                // A frontier cell beside the end finishes the search; unless reachable is set, the
                // end is stepped onto and given curSpot, and dead is cleared.
                if (ax && firX + 1 == x2 && firY == y2) {

                    if (!reachable) {
                        firX = firX + 1;
                        if (_array[firX][firY] < 100000) {
                            _array[firX][firY] = curSpot;
                        }
                        dead = false;
                    }
                    found = true;
                    break;
                }

                if (ad && firX == x2 && (firY - 1) == y2) {

                    if (!reachable) {
                        firY = firY - 1;
                        if (_array[firX][firY] < 100000) {
                            _array[firX][firY] = curSpot;
                        }

                        dead = false;
                    }
                    found = true;
                    break;
                }

                if (ai && (firX - 1) == x2 && firY == y2) {

                    if (!reachable) {
                        firX = firX - 1;
                        if (_array[firX][firY] < 100000) {
                            _array[firX][firY] = curSpot;
                        }
                        dead = false;
                    }
                    found = true;
                    break;
                }

                if (as && firX == x2 && (firY + 1) == y2) {

                    if (!reachable) {
                        firY = firY + 1;
                        if (_array[firX][firY] < 100000) {
                            _array[firX][firY] = curSpot;
                        }
                        dead = false;
                    }
                    found = true;
                    break;
                }

                // An unvisited neighbour gets curSpot, plus its movePoints in terrain mode. With
                // terrain and positive movePoints it waits in wTime until curSpot reaches that
                // value instead of joining the next frontier, so costly cells are entered later.
                if (ax && _array[firX + 1][firY] == 0) {
                    if (terrain && movePoints[firX + 1][firY] > 0) {
						wTime[wCount][0] = firX + 1;
                        wTime[wCount][1] = firY;
                        wTime[wCount][2] = curSpot + movePoints[firX + 1][firY];
                        wCount++;
                    } else {
                        nx[next2][0] = firX + 1;
                        nx[next2][1] = firY;
                        next2++;
                    }

                    if (_array[firX + 1][firY] < 100000) {
                        _array[firX + 1][firY] = curSpot + ( terrain ? movePoints[firX + 1][firY] : 0);
                    }
                }
                if (ad && _array[firX][firY - 1] == 0) {
                    if (terrain && movePoints[firX][firY - 1] > 0) {
                        wTime[wCount][0] = firX;
                        wTime[wCount][1] = firY - 1;
                        wTime[wCount][2] = curSpot + movePoints[firX][firY - 1];
                        wCount++;
                    } else {
                        nx[next2][0] = firX;
                        nx[next2][1] = firY - 1;
                        next2++;
                    }

                    if (_array[firX][firY - 1] < 100000) {
                        _array[firX][firY - 1] = curSpot + (terrain ? movePoints[firX][firY - 1] : 0);
                    }
                }
                if (ai && _array[firX - 1][firY] == 0) {
                    if (terrain && movePoints[firX - 1][firY] > 0) {
                        wTime[wCount][0] = firX - 1;
                        wTime[wCount][1] = firY;
                        wTime[wCount][2] = curSpot + movePoints[firX - 1][firY];
                        wCount++;
                    } else {
                        nx[next2][0] = firX - 1;
                        nx[next2][1] = firY;
                        next2++;
                    }

                    if (_array[firX - 1][firY] < 100000) {
                        _array[firX - 1][firY] = curSpot + ( terrain ? movePoints[firX - 1][firY] : 0);
                    }
                }
                if (as && _array[firX][firY + 1] == 0) {
                    if (terrain && movePoints[firX][firY + 1] > 0) {
                        wTime[wCount][0] = firX;
                        wTime[wCount][1] = firY + 1;
                        wTime[wCount][2] = curSpot + movePoints[firX][firY + 1];
                        wCount++;
                    } else {
                        nx[next2][0] = firX;
                        nx[next2][1] = firY + 1;
                        next2++;
                    }

                    if (_array[firX][firY + 1] < 100000) {
                        _array[firX][firY + 1] = curSpot + (terrain ? movePoints[firX][firY + 1] : 0);
                    }
                }
            }
            // When only waiting cells remain, those whose due step equals curSpot move into the
            // frontier and the rest are compacted forward; if none are due, curSpot advances and
            // the list is checked again, bounded by the grid's cell count.
            if (terrain) {
                while (next2 <= 0 && wCount > 0 && curSpot < movePoints.length * movePoints[0].length) {
                    int gcc = 0;
                    for (int i = 0; i < wCount; i++) {
                        if (next2 + 4 >= nx.length) {
                            nx = (int[][]) RenderUtil.resizeIntRows(nx, nx.length + (_array.length >> 1), true);
                            dd = (int[][]) RenderUtil.resizeIntRows(dd, dd.length + (_array.length >> 1), true);
                        }
                        if (wTime[i][2] == curSpot) {
                            nx[next2][0] = wTime[i][0];
                            nx[next2][1] = wTime[i][1];
                            next2++;
                            gcc++;
						} else {
							if (gcc > 0) {
								wTime[i - gcc][0] = wTime[i][0];
								wTime[i - gcc][1] = wTime[i][1];
								wTime[i - gcc][2] = wTime[i][2];
							}
						}
                    }

                    wCount -= gcc;
                    if (next2 <= 0) {
                        curSpot++;
                    }
                }
            }
            if (next2 <= 0 || found) {
                break;
            }
            if (curSpot > maxMoves) {
                break;
            }
            // Swaps the frontier buffers instead of allocating.
            curSpot++;
            int[][] ck = dd;
            dd = nx;
            nx = ck;
            cur2 = next2;
            next2 = 0;

        }
        next2 = 0;
        short[][] use2 = new short[10][2];

        int xCheck = firX;
        int yCheck = firY;
        int oldDir = 0, newDir = 0;
        // A walk that starts on a frontier cell rather than the end begins one number lower, since
        // that cell holds curSpot - 1.
        if(dead) { curSpot--; }

        // Each step looks for a neighbour holding the next lower number, preferring +x, -y, -x,
        // +y. Terrain cells hold higher numbers, so when none matches the number keeps dropping
        // without moving; at 0 or below the walk jumps to the start and ends.
        while (xCheck != x1 || yCheck != y1) {
            curSpot--;

            boolean xLeft = xCheck < _array.length - 1;
            boolean yUp = yCheck > 0;
            boolean xRight = xCheck > 0;
            boolean yDown = yCheck < _array[0].length - 1;

            if (next2 + 1 >= use2.length) {
                use2 = (short[][]) RenderUtil.resizeShortRows(use2, use2.length + 10, true);
            }

            // The first point is the cell the walk starts from; after that a point is added only
            // where the direction changes.
            if (oldDir == 0 && newDir == 0) {
                use2[next2][0] = (short) xCheck;
                use2[next2][1] = (short) yCheck;
                next2++;
            }

            int prevX = xCheck;
            int prevY = yCheck;

            if (xLeft && curSpot == _array[xCheck + 1][yCheck]) {
                newDir = 1;
                xCheck = xCheck + 1;
            } else if (yUp && curSpot == _array[xCheck][yCheck - 1]) {
                yCheck = yCheck - 1;
                newDir = 2;
            } else if (xRight && curSpot == _array[xCheck - 1][yCheck]) {
                newDir = 3;
                xCheck = xCheck - 1;
            } else if (yDown && curSpot == _array[xCheck][yCheck + 1]) {
                yCheck = yCheck + 1;
                newDir = 4;
            } else {
                if (curSpot <= 0) {
                    xCheck = x1;
                    yCheck = y1;
                }
                continue;
            }

            if (oldDir == 0) {
                oldDir = newDir;
            }
            // At a turn the corner cell is recorded, and in terrain mode the cell just stepped to
            // has its movePoints raised by 1, changing the caller's array.
            if (oldDir != newDir) {

                if (terrain) {
                    movePoints[xCheck][yCheck] = (byte) (movePoints[xCheck][yCheck] + 1);
                }

                use2[next2][0] = (short) prevX;
                use2[next2][1] = (short) prevY;
                next2++;

                oldDir = newDir;
            }
        }

        // The recorded list runs from the end toward the start, so its last entry is the corner
        // nearest the start.
        short current2[][] = (short[][]) RenderUtil.truncateShortRows(use2, next2);

        if (current2 == null || current2.length <= 0)  return null;
        if (current2.length == 1) return current2[0];
        return current2[next2 - 1];
    }

	/**
	 * Linear scan; an empty array gives false.
	 */
	static boolean contains(boolean[] array, boolean contains) {
		for (int idx = 0; idx < array.length; idx++) {
			if (array[idx] == contains) {
				return true;
			}
		}
		return false;
	}

	static boolean contains(int[] array, int contains) {
		for (int idx = 0; idx < array.length; idx++) {
			if (array[idx] == contains) {
				return true;
			}
		}
		return false;
	}


	static boolean contains(byte[] array, byte contains) {
		for (int idx = 0; idx < array.length; idx++) {
			if (array[idx] == contains) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the byte at position and moves past it.
	 */
	final byte readByte() {
		position++;
		return data[position - 1];
	}

	/**
	 * Reads a two-byte little-endian count, then that many bytes; a count of 0 gives null,
	 * matching what writeBytes stores for null or empty input.
	 */
	final byte[] readBytes() {
		short size = readShort();
		if (size == 0) {
			return null;
		}
		byte _temp[] = new byte[size];
		for (int i = 0; i < size; i++) {
			_temp[i] = data[position];
			position++;
		}
		return _temp;
	}

	/**
	 * Reads a count and then that many arrays in readBytes form; a count of 0 gives null and empty
	 * rows come back null.
	 */
	final byte[][] readByteRows() {
		short size = readShort();
		if (size == 0) {
			return null;
		}
		byte _temp[][] = new byte[size][];
		for (int i = 0; i < size; i++) {
			_temp[i] = readBytes();

		}
		return _temp;
	}

	/**
	 * Little-endian: low byte first, each made unsigned before combining, so bytes 0x34, 0x12 read
	 * as 0x1234. Values of 0x8000 and up come back negative after the cast.
	 */
	final short readShort() {
		int num1 = data[position];
		position++;
		if (num1 < 0) {
			num1 += 0x100;
		}

		int num2 = data[position];
		position++;
		if (num2 < 0) {
			num2 += 0x100;
		}

		return (short) (num1 + (num2 << 8));
	}

	/**
	 * Count followed by that many little-endian shorts, decoded inline as readShort does; a count
	 * of 0 gives null.
	 */
	final short[] readShortArray() {
		short size = readShort();
		if (size == 0) {
			return null;
		}
		short _temp[] = new short[size];
		for (int i = 0; i < size; i++) {

			int num1 = data[position];
			position++;
			if (num1 < 0) {
				num1 += 0x100;
			}

			int num2 = data[position];
			position++;
			if (num2 < 0) {
				num2 += 0x100;
			}

			_temp[i] = (short) (num1 + (num2 << 8));
		}
		return _temp;
	}

//------------------------------------------------------------------------------------------------------------------------------------
//----------------------------------------------------------------- CONVERT CASE -------------------------------------------------------

	public final String[][] convertCaseRows(String[][] values, boolean toUpperCase) {
		for (int i = 0; i < values.length; i++) {
			values[i] = convertCaseArray(values[i], toUpperCase);
		}
		return values;
	}

	private String[] convertCaseArray(String[] values, boolean toUpperCase) {
		for (int i = 0; i < values.length; i++) {
			values[i] = convertCase(values[i], toUpperCase);
		}
		return values;
	}
/// Converts the case of Latin, Cyrillic and the listed Central European letters
	private static String convertCase(String s, boolean toUpperCase) {

		if (s == null || s.length() <= 0) {
			return s;
		}

		String newString = "";

		for (int i = 0; i < s.length(); i++) {
			char character = s.charAt(i);

			if (toUpperCase) {
				boolean noChange = true;
				int idx = 0;
				for (idx = 0; idx < "\u00df\u0103\u010d\u010f\u0115\u0148\u0159\u0161\u0165\u017e\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u016f".length(); idx++) {
					if ("\u00df\u0103\u010d\u010f\u0115\u0148\u0159\u0161\u0165\u017e\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u016f".charAt(idx) == character) {
						noChange = false;
						break;
					}
				}
				if (noChange == false && "\u00df\u0103\u010d\u010f\u0115\u0148\u0159\u0161\u0165\u017e\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u016f".charAt(idx) != (char) 0x00DF) {
					character--;
				}

				if (noChange) {
					for (idx = idx; idx < "\u00df\u0102\u010c\u010e\u0114\u0147\u0158\u0160\u0164\u017d\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u016e".length(); idx++) {
						if ("\u00df\u0102\u010c\u010e\u0114\u0147\u0158\u0160\u0164\u017d\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u016e".charAt(idx) == character) {
							noChange = false;
							break;
						}
					}
				}

				if (noChange) {
					if (character >= 'a' && character <= 'z') {
						character -= 32;
					}
					if (character >= '\u0430' && character <= '\u044f') {
						character -= 32;
					}
				}
			} else {
				// toLowerCase
				boolean noChange = true;
				int idx = 0;
				for (idx = 0; idx < "\u00df\u0102\u010c\u010e\u0114\u0147\u0158\u0160\u0164\u017d\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u016e".length(); idx++) {
					if ("\u00df\u0102\u010c\u010e\u0114\u0147\u0158\u0160\u0164\u017d\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u016e".charAt(idx) == character) {
						noChange = false;
						break;
					}
				}
				if (noChange == false &&  "\u00df\u0102\u010c\u010e\u0114\u0147\u0158\u0160\u0164\u017d\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u016e".charAt(idx) != (char) 0x00DF) {
					character++;
				}
				if (noChange) {
					for (idx = idx; idx < "\u00df\u0103\u010d\u010f\u0115\u0148\u0159\u0161\u0165\u017e\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u016f".length(); idx++) {
						if ("\u00df\u0103\u010d\u010f\u0115\u0148\u0159\u0161\u0165\u017e\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u016f".charAt(idx) == character) {
							noChange = false;
							break;
						}
					}
				}

				if (noChange) {
					if (character >= 'A' && character <= 'Z') {
						character += 32;
					}
					if (character >= '\u0410' && character <= '\u042f') {
						character += 32;
					}
				}
			}

			newString = newString += "" + character;
		}

		return newString;
	}

///Zwraca true, jesli liczba jest parzysta.
	public static boolean isEven(int number) {
		// Halving with an arithmetic shift and doubling back recovers the number only when it is
		// even, negatives included: -3 >> 1 is -2, doubled -4.
		int div = number >> 1;
		div = div * 2;
		if (div == number) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the resource with a leading slash added; when transparent is set the image is
	 * flattened onto color by copyImageWithBackground. Any exception or OutOfMemoryError gives
	 * null.
	 */
	public final Image loadImage(String filePath, boolean transparent) {
		Image result = null;
		try {
			try {
				result = ResourceManager.loadImage("/" + filePath);
				if(transparent){
					result = copyImageWithBackground(result);
				}
			} catch (OutOfMemoryError e) {
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A negative color keeps the stored colour and leaves the image unflattened; otherwise it
	 * becomes the stored colour and the image is flattened onto it.
	 */
	public final Image loadImageWithColor(String k, int color) {
		if (color >= 0) {
			this.color = color;
		}
		return loadImage(k, color >= 0);
	}

/// Marks in relationMap the entries referenced by nearestLinks through the last row of relationPoints; clears it first when specialNot is set
	static void markReachable(boolean relationMap[], short nearestLinks[][], short relationPoints[][], boolean specialNot) {
		//fill empty
		if (specialNot) {
			for (int i = 0; i < relationMap.length; i++) {
				relationMap[i] = false;
			}
		}

		// A link is used only when it is above 0 and below the length of relationPoints[0], and
		// the last row's value there is a valid relationMap index; other entries are ignored.
		// Every row is scanned to the length of row 0.
		if (nearestLinks != null) {
			for (int i = 0; i < nearestLinks.length; i++) {
				for (int u = 0; u < nearestLinks[0].length; u++) {
					if (nearestLinks[i][u] > 0 && nearestLinks[i][u] < relationPoints[0].length && relationPoints[relationPoints.length - 1][nearestLinks[i][u]] >= 0 && relationPoints[relationPoints.length - 1][nearestLinks[i][u]] < relationMap.length) {
						relationMap[relationPoints[relationPoints.length - 1][nearestLinks[i][u]]] = true;
					}
				}
			}
		}
	}

    /**
     * Adds 256 to the negative entries of one row in place, turning byte-range values -128..-1
     * into 128..255.
     */
    public static short[][] unsignRow(short[][] values, int row)
	{
	   for(int u=0; u<values[row].length; u++){
		  if(values[row][u] < 0){
				values[row][u] += 0x100;
			}
	   }
	   return values;
	}

	/**
	 * Reads a two-byte header, width then height, each unsigned, followed by rows of width bytes.
	 * A height of 0 is derived from the remaining length, e.g. width 3 and 8 bytes in all give 2
	 * rows. The result is indexed [x][y]; a missing resource gives null.
	 */
	public static byte[][] loadByteGrid(String filePath) {
		byte[] byteArray = ResourceManager.instance.loadResource(filePath, -1);
		if (byteArray == null) {
			return null;
		}

		int width = byteArray[0] + (byteArray[0] < 0 ? 0x100 : 0);
		int height = byteArray[1] + (byteArray[1] < 0 ? 0x100 : 0);
		if (height == 0) {
			height = (byteArray.length - 2) / width;
		}
		byte[][] out = new byte[width][height];

		int pos = 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out[x][y] = byteArray[pos];
				pos++;
			}
		}

		return out;
	}

	/**
	 * Widens the grid from loadByteGrid keeping its [x][y] layout. With signed true, negative
	 * bytes get 256 added so cells read 0..255; with false they keep their sign. Any exception
	 * gives null.
	 */
	public final short[][] loadShortGrid(String filePath, boolean signed) {
		try {

            byte[][] in = loadByteGrid(filePath);
            if (in == null) return null;

			short[][] out = new short[in.length][in[0].length];
			for (int y = 0; y < in.length; y++){
				for (int x = 0; x < in[0].length; x++){
					out[y][x] = (short) (in[y][x] + ((signed == true) && (in[y][x] < 0) ? 0x100 : 0));
				}
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Scales the source area at (offsetX, offsetY), xWid by yHei, to nW by nH by nearest neighbour
	 * in two passes, rows into an xWid by nH image and then columns into the final one, each
	 * copied through a one-pixel clip. Output row y takes source row offsetY + y × yHei / nH, so
	 * yHei 10 into nH 20 repeats each row twice. Both buffers are first filled with overBck, which
	 * shows wherever the source is transparent.
	 */
	static Image createTiledImage(Image img, int offsetX, int offsetY, int xWid, int yHei, int nW, int nH, int overBck) {

		Image temp = Image.createImage(xWid, nH);
		Graphics tG = temp.getGraphics();
		
		
		tG.setColor(overBck);
		tG.fillRect(0, 0, temp.getWidth(), temp.getHeight());
		
		for (int y = 0; y < nH; y++) {
			tG.setClip(0, y, xWid, 1);	
			int yf = y * yHei / nH;
			tG.drawImage(img, 0 - offsetX, y - offsetY - (yf), Graphics.LEFT | Graphics.TOP);
		}
		img = temp;		
		temp = null;
		
		temp = Image.createImage(nW, nH);
		tG = temp.getGraphics();
		tG.setColor(overBck);
		tG.fillRect(0, 0, temp.getWidth(), temp.getHeight());
		
		for (int x = 0; x < nW; x++){
			tG.setClip(x, 0, 1, nH);
			int xf = x * xWid / nW;
			tG.drawImage(img, x - (xf), 0, Graphics.LEFT | Graphics.TOP);
		}
		img = temp;
		
		tG = null;

		return temp;
	}

	/**
	 * Subtracts max - xCor until the value is below max; a d already below max comes back
	 * unchanged, negatives included.
	 */
	private static short wrapModulo(int xCor, int max, int d) {
		short point = 0;

		for (point = (short) d; point >= max; point -= max - xCor) {
		}

		return point;
	}

	/**
	 * Reduces a non-negative index into 0..iMax-1: iMax 5 and index 12 give 7, then 2.
	 */
	final short wrapIndex(int iMax, int index) {
		return wrapModulo(0, iMax, index);
	}

	/**
	 * Draws a one-pixel line every gap rows, starting gap below the top, and leaves the clip set
	 * to the area.
	 */
	private static void fillStripes(Graphics g, int x, int y, int width, int height, int gap, int stripe) {
		g.setClip(x, y, width, height);

		g.setColor(stripe);
		for (int p = y + gap; p < y + height; p += gap) {
			g.fillRect(x, p, width, 1);
		}
	}

	/**
	 * Black lines on every third row of the screen.
	 */
	final void drawStripedBackground(Graphics g) {
		fillStripes(g, 0, 0, host.screenWidth, host.screenHeight, 3, 0x000000);
	}

	final void drawDialog(Graphics g, boolean background, BitmapFont font, Image top, Image bottom, String[] lines, int characterWidth, int bottomOffset, int boxWidth, int boxHeight, int from, int to) {
		// Any exception thrown while drawing is caught and ignored.
		try {
			if (background) {
				this.clearScreen(0x000000);
			}

			// Both images are centred horizontally at the top of the screen with the top-left
			// anchor.
			if (top != null) {
				this.drawAnchoredImage(g, top, (host.screenWidth >> 1) - (top.getWidth() >> 1), 0, 1, true,
										
					0, 0, host.screenWidth, host.screenHeight);
			}
			if (bottom != null) {
				this.drawAnchoredImage(g, bottom, (host.screenWidth >> 1) - (bottom.getWidth() >> 1), 0, 1, true,
										
					0, 0, host.screenWidth, host.screenHeight);
			}

			g.setClip(0, 0, host.screenWidth, host.screenHeight);
			g.setColor(0x0);		
			g.fillRect(0, host.screenHeight >> 1, host.screenWidth, host.screenHeight>>1);
					
			// The bar spans the screen less characterWidth on each side and one box; wid is that
			// width over to steps, pos centres the to-step bar and wTo places the box at step
			// from. Screen 240, characterWidth 10, boxWidth 20, to 10 and from 3 give width 200,
			// wid 20, pos 10 and the box at x 70.
			int x = characterWidth;
			int y = host.screenHeight - bottomOffset - boxHeight;
			int width = host.screenWidth - x * 2 - boxWidth;
			int wid = (width * AppHost.reciprocalTable[to] >> 16);
			int wToCut = wid * to;
			int pos = (host.screenWidth - (wToCut) - (boxWidth)) >> 1;
			int wTo = wid * from;
			int inc = font.getLineHeight() >> 3;

			if (inc <= 0) {
				inc = 1;
			}
            // ready keeps the host's result for the caller.
            ready = host.drawProgressBar(g, pos + wTo, y, boxWidth, boxHeight, wid, pos);

            g.setClip(0, 0, host.screenWidth, host.screenHeight);

			if (lines != null) {
				// Odcina spacje z lewej i prawej
				String nLines[] = trimAll(lines);
				// The caller's lines were trimmed in place; a black band behind them sits just
				// above the bar.
				g.setColor(0x0);
				g.fillRect(0, y - nLines.length * font.getLineHeight() - (inc * 3), host.screenWidth, (nLines.length * font.getLineHeight() + (inc * 2)));
				
				// phase blinks the text: it stays 0 while from < to - 1, and once from reaches to
				// - 1 it counts up each call, so the lines show on phases 0 and 1 and hide on 2
				// and 3, wrapping at 4.
				if(from < to - 1 || phase >= 4){
					phase = 0;
				}
				
				g.setClip(0, 0, host.screenWidth, host.screenHeight);
				if(phase < 2){			
					for (int i = 0; i < nLines.length; i++) {
						int px = 0 + (host.screenWidth >> 1) - (font.stringWidth(nLines[i]) >> 1);
						int py = y - font.getLineHeight() * (nLines.length - i) - (inc * 2);
																
						font.drawString(g, nLines[i], px, py, 20);
					}
				}
				
				if(from >= to - 1){
					phase++;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps text to width with ResourceManager.instance.wrapLines, then centres the block both
	 * ways inside the area, each line centred on its own. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	public final void drawCenteredText(Graphics g, BitmapFont font, String text, int x, int y, int width, int height, boolean drawBox, int boxColor, int opacity, int padY, int padX) {
		g.setClip(x, y, width, height);

		String lines[] = ResourceManager.instance.wrapLines(text, font, width, true);

		int colWid = 0;
		for (int i = 0; i < lines.length; i++) {
			int tWid = font.stringWidth(lines[i]);
			if (tWid > colWid) {
				colWid = tWid;
			}
		}
		int nHei = lines.length * font.getLineHeight();
		int sX = x + (width >> 1) - (colWid >> 1);
		int sY = y + (height >> 1) - (nHei >> 1);

		// The box wraps the widest line plus padX and padY. A full-screen width replaces padX with
		// sX + 2, so the box starts two pixels left of the screen edge. Opacity 1..255 fills it
		// translucently; any other value draws an outline in boxColor.
		if (drawBox) {

			if (width >= host.screenWidth) {
				padX = sX + 2;
			}
			if (opacity <= 0xff && opacity > 0) {
				TranslucentCanvas.fillTranslucentRect(g, sX - padX, sY - padY, colWid + (padX << 1), nHei + (padY << 1), boxColor, opacity);
			} else {
				g.setColor(boxColor);
				g.drawRect(sX - padX, sY - padY, colWid + (padX << 1), nHei + (padY << 1));
			}
		}

		for (int i = 0; i < lines.length; i++) {
			font.drawString(g, lines[i], x + (font.lineSpacing < 0 ? -font.lineSpacing : 0) + (width >> 1) - (font.stringWidth(lines[i]) >> 1), sY + font.getLineHeight() * i, 20);
		}

		lines = null;
	}

	public final void drawCenteredTextSimple(Graphics g, BitmapFont font, String text, int x, int y, int width, int height) {
		drawCenteredText(g, font, text, x, y, width, height, false, 0, 0, 0, 0);
	}

	/**
	 * Returns val × totalInt / toInt; val equal to toInt returns totalInt exactly, so the full
	 * value reaches the end despite fixed-point rounding. Past the table it divides: val 50, toInt
	 * 200 and totalInt 80 give 20.
	 */
	final int scaleValue(int val, int toInt, int totalInt) {
		int in = 0;
		if (toInt == val) {
			return totalInt;
		}
		if (toInt < AppHost.reciprocalTable.length) {
			in = (totalInt * val * AppHost.reciprocalTable[toInt]) >> 16;
		} else {
			in = (totalInt * val) / toInt;
		}
		return in;
	}

	/**
	 * Adds acc × [6] to the velocity [3], clamped between [4] and [5], and sets the tick [7] to at
	 * least 1, which holds off damping in stepMotion.
	 */
	static void advanceMotion(short[] motion, int acc) {
		int zm = motion[3] + acc * motion[6];
		motion[3] = (short) (zm > motion[5] ? motion[5] : zm < motion[4] ? motion[4] : zm);
		if (motion[7] < 0) {
			motion[7] = 0;
		}
		motion[7]++;
	}

	/**
	 * Layout: [0] position, [1] and [2] its bounds (the upper raised to the lower if smaller), [3]
	 * velocity, [4] and [5] the velocity's lower and upper limits for advanceMotion, [6] both the
	 * push factor and the per-call damping, [7] tick, -1 when idle.
	 */
	static short[] createMotionState(int fromLen, int minV, int maxV, int value, int toElasticity, int fromElasticity, int momentum) {
		short[] motion = new short[8];
		motion[0] = (short) (fromLen);
		motion[1] = (short) (minV);
		motion[2] = (short) (Math.max(maxV, minV));

		motion[3] = (short) value;
		motion[4] = (short) toElasticity;
		motion[5] = (short) fromElasticity;
		motion[6] = (short) momentum;
		motion[7] = -1; // tick

		return motion;
	}

	/**
	 * Tick -1 damps the velocity toward 0 by [6]; a positive tick drops to 0 and 0 to -1, so the
	 * two calls after a push move undamped. Velocity 10 with [6] 3, idle, runs 7, 4, 1, 0. The
	 * position then moves by the velocity and, if it would leave [1]..[2], is clamped with
	 * velocity 0 and tick -1.
	 */
	static void stepMotion(short[] motion) {
		if (motion[7] == -1) {
			int damping = Math.abs(motion[3]) - motion[6];
			motion[3] = (short) (damping < 0 ? 0 : damping * (motion[3] < 0 ? -1 : 1));
		}
		if (motion[7] == 0) {
			motion[7] = -1;
		}
		if (motion[7] > 0) {
			motion[7] = 0;
		}

		int align = motion[0] + motion[3];

		if (align > motion[2] || align < motion[1]) {
			motion[3] = 0;
			motion[7] = -1;
		}

		motion[0] = (short) (align > motion[2] ? motion[2] : align < motion[1] ? motion[1] : align);
	}

	// Sets the clip to the given rectangle, limited to the screen
	private void setClipRect(Graphics graphics, int x, int y, int width, int height) {
		// Leaves the clip unchanged when the rectangle is wholly off screen; otherwise clamps the
		// far edges to the screen and the near edges to 0.
		int screenW = host.screenWidth;
		int screenH = host.screenHeight;
		int endX = x + width;
		int endY = y + height;
		if (x <= host.screenWidth && y <= host.screenHeight && endX >= 0 && endY >= 0) {
			if (endX > screenW) {
				endX = screenW;
			}
			if (endY > screenH) {
				endY = screenH;
			}
			short clipX = (short) x;
			short clipY = (short) y;
			if (clipX < 0) {
				endX = (short) (endX + (clipX - 0));
				clipX = 0;
			}
			if (clipY < 0) {
				endY = (short) (endY + (clipY - 0));
				clipY = 0;
			}
			if (endX - x == 0 && endY - y == 0) {
				return;
			}
			graphics.setClip(clipX, clipY, endX - x, endY - y);
		}
	}

	/**
	 * Sorts the first count rows by column 0 ascending in place by swapping row references; equal
	 * keys may change order and rows past count stay put.
	 */
	public static int[][] sortByFirst(int[][] rows, int count) {
		for (int i = 0; i < count; i++) {
			for (int j = i + 1; j < count; j++) {
				if (rows[i][0] > rows[j][0]) {
					int[] temp = rows[i];
					rows[i] = rows[j];
					rows[j] = temp;
				}
			}
		}
		return rows;
	}

	/**
	 * Makes the next probeMidGray call test again.
	 */
	static final void resetProbe() {
		probeState = -1;
	}

	/**
	 * Returns a new array of the first size rows when size is within the length, sharing the rows;
	 * otherwise, or for null or empty input, the same array. Size 0 gives an empty array.
	 */
	public static int[][] truncateIntRows(int[][] array, int size) {
		if (array != null && array.length > 0 && array.length >= size) {
			int temp[][] = new int[size][];
			System.arraycopy(array, 0, temp, 0, size);
			return temp;
		}
		return array;
	}

	/**
	 * Same rule as truncateIntRows for short rows.
	 */
	private static short[][] truncateShortRows(short[][] array, int size) {
		if (array != null && array.length > 0 && array.length >= size) {
			short temp[][] = new short[size][];
			System.arraycopy(array, 0, temp, 0, size);
			return temp;
		}
		return array;
	}

	/**
	 * Same rule for strings.
	 */
	private static String[] truncateStrings(String[] array, int size) {
		if (array != null && array.length > 0 && array.length >= size) {
			String temp[] = new String[size];
			System.arraycopy(array, 0, temp, 0, temp.length);
			return temp;
		}
		return array;
	}

	/**
	 * Stores at position and advances; data is never grown, so it must have room.
	 */
	final void writeByte(byte value) {
		data[position] = value;
		position++;
	}

	/**
	 * Writes a little-endian count and then the bytes; null and empty both write a count of 0,
	 * which readBytes reads back as null.
	 */
	final void writeBytes(byte[] values) {
		if (values != null && values.length > 0) {
			int length = values.length;
			writeShort((short) length);
			for (int i = 0; i < length; i++) {
				data[position] = values[i];
				position++;
			}
			return;
		}
		data[position] = 0;
		position++;
		data[position] = 0;
		position++;
	}

	/**
	 * Count then each row in writeBytes form, the layout readByteRows expects.
	 */
	final void writeByteRows(byte[][] values) {
		if (values != null && values.length > 0) {
			int length = values.length;
			writeShort((short) length);
			for (int i = 0; i < length; i++) {
				writeBytes(values[i]);
			}
			return;
		}
		data[position] = 0;
		position++;
		data[position] = 0;
		position++;
	}

	/**
	 * Low byte then high: 0x1234 writes 0x34, 0x12.
	 */
	final void writeShort(short value) {
		data[position] = (byte) (value & 0xff);
		short high = (short) (value >> 8);
		position++;
		data[position] = (byte) (high & 0xff);
		position++;
	}

	/**
	 * Count then each value low byte first, as readShortArray reads them.
	 */
	final void writeShortArray(short[] values) {
		if (values != null && values.length > 0) {
			int length = values.length;
			writeShort((short) length);
			for (int i = 0; i < length; i++) {
				short value = values[i];
				data[position] = (byte) (value & 0xff);
				short high = (short) (value >> 8);
				position++;
				data[position] = (byte) (high & 0xff);
				position++;
			}
			return;
		}
		data[position] = 0;
		position++;
		data[position] = 0;
		position++;
	}

	/**
	 * Keypad anchors: 2, 5 and 8 centre on x; 3, 6 and 9 put x at the right edge.
	 */
	private static short alignX(int width, int x, int h) {
		if (h == 2 || h == 5 || h == 8) {
			x -= width >> 1;
		}
		if (h == 3 || h == 6 || h == 9) {
			x -= width;
		}
		return (short) x;
	}

	/**
	 * 4, 5 and 6 centre on y; 7, 8 and 9 put y at the bottom.
	 */
	private static short alignY(int height, int y, int v) {
		if (v == 4 || v == 5 || v == 6) {
			y -= height >> 1;
		}
		if (v == 7 || v == 8 || v == 9) {
			y -= height;
		}
		return (short) y;
	}

	/**
	 * Draws the image over a new mutable image filled with color; mutable images are opaque, so
	 * transparent pixels come out as that colour.
	 */
	public final Image copyImageWithBackground(Image image) {
		Image backImage = Image.createImage(image.getWidth(), image.getHeight());
		Graphics backGraphics = backImage.getGraphics();

		backGraphics.setColor(color);
		backGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());
		backGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		return backImage;
	}

	/**
	 * imageMap columns describe frames of sheet images: rows [0] and [1] give the frame's corner
	 * in the sheet, [2] and [3] its size, [4] and [5] an offset added to the point, and the last
	 * row the index into images. Frames past the map, missing images or wholly off-screen frames
	 * draw nothing. Anchor 1 keeps the point as the corner; others align by keypad position. The
	 * clip is the frame's rectangle limited to (x, y, w, h), so only that frame of the sheet
	 * shows.
	 */
	void drawSpriteFrame(Graphics g, int frame, int ax, int ay, short imageMap[][], Image images[], int pos, int x, int y, int w, int h) {
		int yh = h + y;
		if (frame < imageMap[0].length) {
			if (imageMap[imageMap.length - 1][frame] >= images.length) {
				return;
			}
			Image image = images[imageMap[imageMap.length - 1][frame]];
			if (image == null) {
				return;
			}
			ax = ax + imageMap[4][frame];
			ay = ay + imageMap[5][frame];

			if(pos != 1){
				ax = alignX(imageMap[2][frame], ax, pos);
				ay = alignY(imageMap[3][frame], ay, pos);
			}

			short endX = (short) (ax + imageMap[2][frame]);
			short endY = (short) (ay + imageMap[3][frame]);

			if (ax > host.screenWidth || ay > host.screenHeight || endX < 0 || endY < 0) {
				return;
			}

			if (endX > x + w) {
				endX = (short) (x + w);
			}
			if (endY > yh) {
				endY = (short) yh;
			}
			short clipX = (short) ax;
			short clipY = (short) ay;

			if (clipX < x) {
				endX = (short) (endX + (clipX - x));
				clipX = (short) x;
			}
			if (clipY < y) {
				endY = (short) (endY + (clipY - y));
				clipY = (short) y;
			}

			if (endX - ax == 0 && endY - ay == 0) {
				return;
			}

			g.setClip(clipX, clipY, endX - ax, endY - ay);

			g.drawImage(image, ax - imageMap[0][frame], ay - imageMap[1][frame], Graphics.LEFT | Graphics.TOP);

		}
	}

	/**
	 * Bit-by-bit floor square root, settling one result bit per pass from the top: 10 gives 3, and
	 * a negative n gives 0.
	 */
	static int integerSqrt(int n) {
		int p = 1 << 30;
		int r = 0;
		int h = 0;

		while (p != 0) {
			h = r | p;
			r = r >> 1;
			if (n >= h) {
				n -= h;
				r = r | p;
			}
			p = p >> 2;
		}

		return r;
	}

	/**
	 * Fills a white pixel, covers it with black at alpha 127 through TranslucentCanvas and reads
	 * the pixel back; only a blue channel strictly between 0x60 and 0xa0, a blended grey, counts
	 * as true. The result is cached in probeState, and any exception leaves it false.
	 */
	static final boolean probeMidGray() {
		if (probeState < 0) {
			probeState = 0;
			try {
				Image test = Image.createImage(1, 1);
				Graphics tG = test.getGraphics();
				tG.setColor(0xffffff);
				tG.fillRect(0, 0, 1, 1);
				TranslucentCanvas.fillTranslucentRect(tG, 0, 0, 1, 1, 0, 127);
				int rgb[] = new int[1];
				test.getRGB(rgb, 0, 1, 0, 0, 1, 1);
				int colorValue = rgb[0] & 0xff;
				if (colorValue > 0x60 && colorValue < 0xa0) {
					probeState = 1;
				}
			} catch(Exception e){
			}
		}
		return probeState > 0;
	}
}
