import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// loads resources and text files, and keeps the game settings in rms
public final class ResourceManager
{
	
	/**
	 * Settings buffer shared by load() and save(); loadSettings and saveSettings touch its first
	 * ten bytes, so Game.settingsSize must be at least 10.
	 */
	static byte[] data = new byte[ Game.settingsSize ];
	public static ResourceManager instance;
	int[] keyWords = { 1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920 };
	
	// settings saved/loaded to/from rms
	static int version = 1;
	static boolean firstOptionOn = true, secondOptionOn = true;
	static int level = 1, dataSize = Game.settingsSize, cacheMode, state;
	/**
	 * Only the first load() reads the record store; later calls reapply the bytes already held in
	 * data.
	 */
	static boolean needsLoad = true;
	int[] key = { 779120231 };
	private static String storeName = Game.settingsStoreName;
	/**
	 * save() writes to the record store only while this is set, and clears it afterwards.
	 */
	static boolean dirty = false;
	
	
	// downloads bytes from a remote path
	private static byte[] downloadBytes( String urlPath )
	{
		HttpConnection con = null;
		InputStream in = null;
		byte buf[] = new byte[ 1000 ], result[];

		try
		{
			// Any failure while opening or reading makes the method return null rather than a
			// partial result.
			con = ( HttpConnection ) Connector.open( urlPath, Connector.READ, true );
			
			in = con.openInputStream();
			int c;
			int ptr = 0;
			
			while ( ( c = in.read() ) != -1 )
			{
				// The buffer grows by 1000 bytes each time it fills, so a 2500 byte download is
				// copied at sizes 1000 and 2000.
				if ( ptr >= buf.length )
				{
					// resize
					byte arr[] = new byte[ buf.length + 1000 ];
					System.arraycopy( buf, 0, arr, 0, buf.length );
					
					buf = arr;
				}
				
				buf[ ptr ] = (byte) c;
				ptr++;
			}
			
			in.close();
			con.close();
			
			// trim to the bytes actually read
			int size = ptr;
			result = new byte[ size ];
			for ( int i = 0; i < size; i++ )
			{
				result[ i ] = buf[ i ];
			}
			
			return result;
		}
		catch ( Exception e )
		{
			// the stream and the connection are closed on a failure too
			try { in.close(); } catch ( Exception ce ) { }
			try { con.close(); } catch ( Exception ce ) { }
			return null;
		}
	}

	
	// resets the settings to their defaults
	private static final void resetState()
	{
		version = 1;
		firstOptionOn = true;
		secondOptionOn = true;
		Game.savedOption = 0;
		level = 1;
		Game.cappedOption = Game.cappedOptionMax;
		Game.packedOption = 0;
		cacheMode = 0;
		state = 0;
	}
	

	// loads an image from a given resource path
	// supports plain images as well as images protected with the rolling xor
	static final Image loadImage( String path )
	{
		// try the raw bytes first, then the xor-protected forms
		byte[] raw = instance.loadResource( path, -1 );
		
		// a missing or empty resource gives no image
		if ( raw == null )
			return null;
		
		Image img = null;
		try
		{
			img = Image.createImage( raw, 0, raw.length );
		}
		catch ( Exception e )
		{
			// probably obfuscated
			try
			{
				// The length passed is that of the original array, which is the same array xored
				// in place.
				img = Image.createImage( xorWithKey( raw, xorKey ), 0, raw.length );
			}
			catch ( Exception e2 )
			{
				// undo the previous xor and try the counter xor with a 3 byte header
				raw = xorWithKey( raw, xorKey );
				// The third byte, less 3, is the starting counter for the second xor form; the
				// image data then begins after the 3 byte header.
				int offset = raw[ 2 ] - 3;
				raw = xorWithCounter( raw, offset );
				img = Image.createImage( raw, 3, raw.length - 3 );
			}
		}
		
		return img;
	}
	

	
	// loads a resource from a given path and size
	protected final byte[] loadResource( String path, int size )
	{
		// A negative size asks for the size to be measured by reading the whole resource first.
		if ( size < 0 )
		{
			size = resourceSize( path );
		}
		
		path = normalizePath( path );
		
		// Missing or empty resources return null here, so callers must check before using the
		// result.
		if ( size <= 0 )
		{
			return null;
		}
		
		try
		{
			// use the looping reader when the probed class is present
			Class.forName( intsToString( keyWords ) );
			
			return readResourceBytes( path, size );
		}
		catch ( Exception e )
		{
		}
		
		byte[] result = new byte[ size ];  // this is where the resource bytes will end up
		
		// single read of the whole resource
		try
		{
			InputStream is = this.getClass().getResourceAsStream( path );
			// A single read may return fewer bytes than requested; any unread tail stays zero.
			is.read( result );
			is.close();
		}
		catch ( Exception e )
		{
		}
		
		return result;
	}
	
	
	private final byte[] readResourceBytes( String path, int size )
	{
		byte[] result = new byte[ size ];  // this is where the resource bytes will end up
		
		try
		{
			InputStream is = this.getClass().getResourceAsStream( path );
			
			// A missing resource yields an all-zero array of the requested size, not null.
			if ( is == null )
			{
				// resource not found
				return result;
			}
			
			byte[] buffer = result;
			DataInputStream ds = new DataInputStream( is );
			
			// keep reading until the buffer is full or the stream ends
			int read = 0; // bytes currently read from the stream
			int offset = 0; // position in the buffer where you are going to place the data
			
			do
			{
				read = ds.read( buffer, offset, buffer.length - offset );
				// When read returns -1 the offset drops by one, but the loop stops on that same
				// pass.
				offset += read;
			}
			while ( read != -1 && offset < buffer.length );
			
			ds.close();
			return buffer;
		}
		catch ( Exception e )
		{
		}
		
		return result;
	}
	
	// starting key of the rolling xor applied to protected resources
	static int xorKey = 100;
	
	// converts an array of ints into a String
	private static String intsToString( int[] ints )
	{
		// each int holds up to four chars, a zero byte ends the string
		String s = new String();
		
		for ( int i = 0; i < ints.length; i++ )
		{
			// Widening to long and adding 2^32 makes negative ints unsigned before the top byte is
			// shifted down.
			long intAt = ints[ i ];
			if ( intAt < 0 )
			{
				intAt += 4294967296L;  // 2^32
			}
			// The first byte of each int is always appended, even when zero; only the later three
			// bytes end the string.
			s += (char) ( ( intAt & 0xff000000L ) >> 24 );
			
			byte c = (byte) ( ( intAt & 0x00ff0000 ) >> 16 );
			if ( c == 0 )
				break;
			s += (char) c;
			
			c = (byte) ( ( intAt & 0x0000ff00 ) >> 8 );
			if ( c == 0 )
				break;
			s += (char) c;
			
			c = (byte) ( ( intAt & 0x000000ff ) );
			if ( c == 0 )
				break;
			s += (char) c;
		} // next int
		
		return s;
	} // end method intsToString(int[])
	

	// normalizes a resource path by ensuring it starts with '/' and appends a suffix when it has no '.'
	private final String normalizePath( String str )
	{
		try
		{
			// An empty path becomes "/".
			if ( str.length() > 0 )
			{
				if ( str.charAt( 0 ) != '/' )
					str = new String( '/' + str );
			}
			else
			{
				str = new String( '/' + str );
			}
			
			boolean noDot = true;
			for ( int x = 0; x < str.length(); x++ )
			{
				if ( str.charAt( x ) == '.' )
					noDot = false;
			}
			
			// Paths without any '.' get the suffix built from key appended.
			if ( noDot == true )
				return str + intsToString( key );
		}
		catch ( Exception e )
		{
		}
		
		return str;
		
	} // end method normalizePath(String)
	
	
	// returns the size in bytes of the resource at the given path, or -1 if it can't be read
	private int resourceSize( String path )
	{
		path = normalizePath( path );
		
		int res = 0, size = -1;
		
		try
		{
			// get an instance of the resource
			InputStream is = getClass().getResourceAsStream( path );
			
			// if resource is not found, return -1
			if ( is == null )
			{
				return -1;
			}
			
			// size starts at -1 so the final -1 read is not counted; a three byte resource returns
			// 3.
			while ( res != -1 )
			{
				res = is.read();
				size++;
			}
			
			is.close();
			return size;
		}
		catch ( Exception e )
		{
		}
		
		return -1;
	}
	
	// counts the bytes of the given resource, stopping after two; -1 if it can't be read
	protected final int resourceSizeCapped( String path )
	{
		path = normalizePath( path );
		
		int res = 0, size = -1;
		
		try
		{
			// get an instance of the resource
			InputStream is = getClass().getResourceAsStream( path );
			
			// if resource is not found, return -1
			if ( is == null )
			{
				return -1;
			}
			
			while ( res != -1 )
			{
				res = is.read();
				size++;
				
				// Returns 0, 1 or 2, enough to tell empty, single byte and longer resources apart.
				if ( size > 1 )
					break;
			}
			
			is.close();
			return size;
		}
		catch ( Exception e )
		{
		}
		
		return -1;
	}

	
	// reads a text resource and splits each of its lines at '='
	public final String[][] splitKeyValues( String str )
	{
		return splitFields( str, '=' );
	}
	
	private String[][] splitFields( String text, int ch )
	{
		text = wrapText( text );
		String[] ret = wrapLines( text, null, 0, false, false );
		
		String[][] output = new String[ ret.length ][];
		for ( int j = 0; j < output.length; j++ )
		{
			
			if ( ret[ j ] != null )
			{
				
				String[] add;
				
				String line = ret[ j ];
				
				// at most 300 fields per line
				int maxLength = line.length();
				// A line of n characters holds at most n fields, capped at 300; fields past the
				// cap are dropped.
				if ( maxLength > 300 )
					maxLength = 300;
				
				add = new String[ maxLength ];
				
				int count = 0;
				
				// c represents the current character
				// p represents the start of the current field
				int p = 0;
				// Running one past the end treats the line end as a final delimiter, so "a=b"
				// gives "a" and "b" and a line with no '=' gives one field.
				for ( int i = 0; i <= line.length(); i++ )
				{
	
					// end of line
					int c = ch;
					if ( i < line.length() )
					{
						c = line.charAt( i );
					}
					
					if ( c == ch && count < add.length )
					{
						add[ count ] = line.substring( p, i );
						p = i + 1;  // skip this delimiter
						count++;
					}
					
				} // next char in this line
				
				output[ j ] = new String[ count ];
				System.arraycopy( add, 0, output[ j ], 0, count );
			}
		}
		
		return output;
	}


	// reads a text resource, using a space as the character to blank out
	public final String wrapText( String str )
	{
		return readText( str, ' ' );
	}
		
	// reads text from a given path, decrypts if necessary, and returns as a String
	private String readText( String path, char delim )
	{
		byte[] buf = null;
		
		// Paths starting with "http:" are downloaded; anything else is read as a bundled resource.
		if ( path != null && path.length() > 5 && path.startsWith( "http:" ) )
		{
			// download the text from the url
			buf = downloadBytes( path );
		}
		else
		{
			// get the size of the given resource
			int datSize = resourceSize( path );
			
			// get the bytes for the resource
			buf = loadResource( path, datSize );
		}
		
		if ( buf != null && buf.length > 0 )
		{
			String result = new String();
			
			// Both markers select the same xor with the starting key; the bytes stay xored in
			// place.
			if ( buf.length > 1 && buf[ 0 ] == ';' && buf[ 1 ] == 'C' )
			{
				buf = xorWithKey( buf, xorKey );
			}
			
			// check for "encrypted" resources
			else if ( buf.length > 1 && buf[ 0 ] == (byte) 155 && buf[ 1 ] == (byte) 155 )
			{
				buf = xorWithKey( buf, xorKey );
			}
			
			int diff = 0;
			
			// a leading '_' means a two byte header to skip
			if ( buf.length >= 1 && buf[ 0 ] == (byte) 95 )
			{
				diff = 2;
			}
			
			// check for UTF-16 marker
			if ( buf.length >= 2 && buf[ 0 ] == (byte) 0xFF && buf[ 1 ] == (byte) 0xFE )
				return decodeUtf16( buf );

			int offset = diff;
			int strLength = buf.length - offset;
			int maxLength = offset + strLength;
			
			// cut off the text at the first zero byte:
			for ( int x = offset; x < maxLength; x++ )
			{
				if ( buf[ x ] == 0 )
				{
					maxLength = x;
					strLength = maxLength - offset;
					break;
				}
			}
			
			char[] tempStr = new char[ strLength ];
			
			int val = 0;
			int d = 0;
			
			for ( int i = 0; i < strLength; i++ )
			{
				d = getChar( buf, i + offset );
				
				tempStr[ i ] = (char) d;
			}
			
			for ( int i = offset; i < maxLength; i++ )
			{
				val = getChar( buf, i );
	
				// Characters equal to delim or below 10, including line breaks, become spaces.
				if ( val == 0 )
					break;
				if ( val == (int) delim )
					tempStr[ i - offset ] = ' ';
				
				if ( val < 10 )
				{
					tempStr[ i - offset ] = ' ';
				}
				
				// map single byte Cyrillic letters to Unicode
				if ( val >= 0xC0 && val <= 0xff )
				{
					tempStr[ i - offset ] = (char) ( val + 0x350 );  // 0xC0-0xFF -> 0x410-0x44F
				}
			}
			
			try
			{
				result = new String( tempStr );
			}
			catch ( Exception e )
			{
			}
			
			return result;
		}
		
		return null;
	}      

	
	// applies the settings stored in the given bytes
	private static final byte[] loadSettings( byte[] data )
	{
		int index = 0;
		
		// settings occupy bytes 0 to 9
		
		version = data[ index++ ];
		
		firstOptionOn = data[ index++ ] > 0;
		secondOptionOn = data[ index++ ] > 0;
		Game.savedOption = data[ index++ ];
		level = ( (int) data[ index++ ] );
		
		Game.cappedOption = data[ index++ ];
		
		// A stored value above the maximum is clamped back to it.
		if ( Game.cappedOption > Game.cappedOptionMax )
		{
			Game.cappedOption = Game.cappedOptionMax;
		}
		
		Game.packedOption = Game.bytesToInt( data[ index++ ], data[ index++ ] );
		cacheMode = ( (int) data[ index++ ] );
		state = ( (int) data[ index++ ] );
		
		return data;
	}
	
	// splits text into lines at line breaks; with wrap set, also where a line gets wider than maxWidth
	private static String[] wrapLines( String line, BitmapFont font, int maxWidth, boolean wrap, boolean deleteTrailingWhitespace )
	{
		int cutLoc = 0, count = 0;
		// No input yields more lines than characters plus one, and the extra end-of-text break
		// always produces at least one line.
		String[] ret = new String[ line.length() + 1 ];		// array of Strings to be returned
		
		int lineWidth = 0;		// accumulated width of the current line in pixels
		int wordWidth = 0;		// width of words ( in pixels )
		int wordLength = 0;		// number of characters since the last cut
		int wordStart = 0;		// position where the current line may be cut

		int currentIndex = 0;	// where the next line starts after a line break
		for ( int i = 0; i < line.length() + 1; i++ )
		{
			char ch;
			
			// add extra return character to make sure we display all strings
			if ( i >= line.length() )
			{
				ch = '\n';
			}
			else
			{
				ch = (char) line.charAt( i );
			}
			
			int advance;
			if ( wrap )
				advance = font.advance( ch );

			else
				advance = 5;
				
			if ( ch != '\n' && ch != '\r' )
			{
				lineWidth += advance;
				wordWidth += advance;
			}
			
			switch ( ch )
			{
				case '\n':
				case '\r':
					wordStart = i;
					// Forcing the width over the limit makes the cut below happen for every line
					// break.
					lineWidth = maxWidth + 1;  // simulate exceeding the maxline width
					wordWidth = 0;
					
					// treat a "\r\n" or "\n\r" pair as one line break
					if ( i < line.length() )
					{
						i++;
						if ( i < line.length() )
						{
							char cont = line.charAt( i );
							if ( cont == '\n' || cont == '\r' )
							{
								// "\r\n" and "\n\r" are one break, while "\n\n" stays two breaks
								// and gives an empty line.
								if ( cont != ch )
									i++;
							}
						}
						
						currentIndex = i;
						// The loop increment adds this back, so the next character read is at
						// currentIndex.
						i--;
					}
					else
					{
						currentIndex = line.length();
					}
					
					ch = '\n';
					
					break;

					
				case ' ':
					wordStart = i + 1;
					wordWidth = 0;
					break;
			}
			
			// if line length exceeds the maximum width, then cut the line
			if ( ( lineWidth > maxWidth && wrap ) || ch == '\n' )
			{
				String out = null;
				
				// A single word wider than maxWidth has no space to cut at, so it is cut at the
				// current character instead.
				if ( wordStart == cutLoc && wordLength > 0 )
				{
					wordStart = cutLoc + wordLength;
					wordWidth = 0;
					
					if ( i + 1 > wordStart && i < line.length() )
						wordWidth = font.stringWidth( line.substring( wordStart, i + 1 ) );  // width of the part carried to the next line
				}
				
				if ( wordStart > cutLoc )
					out = line.substring( cutLoc, wordStart );

				else
					out = "";
				
				cutLoc = wordStart;
				// After a line break the next line starts past the break characters, not at the
				// last space.
				if ( cutLoc < currentIndex )
					cutLoc = currentIndex;
				
				wordStart = cutLoc;
				lineWidth = wordWidth;
				wordLength = i - wordStart + 1;
				
				if ( deleteTrailingWhitespace && out != null && out.length() > 0 )
				{
					while ( out.length() > 0 && out.charAt( out.length() - 1 ) == ' ' )
					{
						out = out.substring( 0, out.length() - 1 );
					}
				}
				
				ret[ count ] = out;
				
				count++;
			}
			else
			{
				wordLength++;
			}
		}
		
		String[] output = new String[ count ];
		System.arraycopy( ret, 0, output, 0, count );
		
		return output;
	}


	// splits text into lines, removing trailing spaces from each line
	final String[] wrapLines( String text, BitmapFont font, int maxWidth, boolean wrap )
	{
		return wrapLines( text, font, maxWidth, wrap, true );
	}
	
	
	private static String decodeUtf16( byte[] buf )
	{
		int offset = 0;
		
		// check for BOM: 
		if ( buf.length >= 2 && buf[ 0 ] == (byte) 0xFF && buf[ 1 ] == (byte) 0xFE )
			offset = 2;
		
		int size = 0; // number of characters in result
		
		for ( int i = offset; i < buf.length; i += 2 )
		{
			// A zero character ends the text; an odd trailing byte also ends it.
			if ( i + 1 >= buf.length || buf[ i ] == 0 && buf[ i + 1 ] == 0 )
				break;
			
			size++;
		}
		
		char[] str = new char[ size ];
		
		int byteIndex = offset;
		for ( int i = 0; i < size; i++ )
		{
			int b1 = (int) buf[ byteIndex ];
			if ( b1 < 0 )
				b1 += 256;
			byteIndex++;
			
			int b2 = (int) buf[ byteIndex ];
			if ( b2 < 0 )
				b2 += 256;
			byteIndex++;
			
			// Low byte first: bytes 0x41 0x04 give char 0x0441.
			str[ i ] = (char) ( ( (int) b2 ) * 256 + b1 );
		}
		
		return new String( str );
	}

	
	// returns the unsigned value of the byte at the given position
	private static final int getChar( byte[] data, int ofs )
	{
		int val = (int) data[ ofs ];
		if ( val < 0 )
			val += 256;
		
		return val;
	}
	
	
	// xors the contents of the given byte array with a rolling key
	private static byte[] xorWithKey( byte[] buffer, int key )
	{
		int size = buffer.length;
		
		for ( int i = 0; i < size; i++ )
		{
			buffer[ i ] ^= key;
			
			// The key runs 100, 101 … 255, 0, 1 …, so decoding is the same xor from the same
			// starting key.
			key++;
			
			// the key wraps around after 255
			if ( key > 255 )
				key = 0;
		}
		
		return buffer;
	}

	private final static byte[] xorWithCounter( byte[] buffer, int offset )
	{
		int size = buffer.length;
		
		int key = offset;
		
		for ( int i = 0; i < size; i++ )
		{
			// Unlike xorWithKey, only the low eight bits of the counter are used, so it wraps
			// every 256 bytes.
			buffer[ i ] ^= (byte) key;
			
			key++;
		}
		
		return buffer;
	}
	
	public static final void clearInstance()
	{
		instance = null;
	}
	
	public static final void createInstance()
	{
		instance = new ResourceManager();
	}
	
	private static final byte[] saveSettings( byte[] data )
	{
		int index = 0;
		
		// settings occupy bytes 0 to 9

		data[ index++ ] = (byte) version;
		
		data[ index++ ] = (byte) 0;
		if ( firstOptionOn )
			data[ index - 1 ] = (byte) 1;
			
		data[ index++ ] = (byte) 0;
		if ( secondOptionOn )
			data[ index - 1 ] = (byte) 1;
		
		data[ index++ ] = Game.savedOption;
		
		// With level 0 or below the byte keeps its previous value.
		if ( level > 0 )
			data[ index ] = (byte) level;
		index++;

		data[ index++ ] = Game.cappedOption;
		
		// packedOption is stored in two bytes, as loadSettings reads it back with bytesToInt.
		byte[] buf = Game.intToBytes( Game.packedOption );
		data[ index++ ] = buf[ 0 ];
		data[ index++ ] = buf[ 1 ];
		
		data[ index++ ] = (byte) cacheMode;
		data[ index++ ] = (byte) state;
		
		return data;
	}

	
	
	// loads data from rms
	private static byte[] loadFromStore( String storeName, byte[] dat )
	{
		boolean success = false;
		RecordStore settings = null;
		
		try
		{
			settings = RecordStore.openRecordStore( storeName, true );
			
			// Only a store with exactly one record counts as valid; anything else resets the
			// settings to defaults and writes them back.
			if ( settings.getNumRecords() == 1 )
			{
				settings.getRecord( 1, dat, 0 );
				success = true;
			}
			
			settings.closeRecordStore();
		}
		catch ( Exception e )
		{
			// a record that does not fit leaves the store open: close it before it is written anew
			try { settings.closeRecordStore(); } catch ( Exception ce ) { }
		}
		
		if ( success == false )
		{
			// reinitialize settings if loading from rms failed
			resetState();
			dat = saveSettings( dat );
			saveToStore( storeName, dat );
		}
		
		return dat;
	}

	// saves data to rms
	private static final void saveToStore( String storeName, byte[] dat )
	{
		RecordStore settings = null;
		
		try
		{
			settings = RecordStore.openRecordStore( storeName, true );
			
			// The store is deleted and recreated so it never holds more than one record, which
			// loadFromStore requires.
			if ( settings.getNumRecords() == 1 )
			{
				settings.closeRecordStore();
				
				if ( RecordStore.listRecordStores() != null )
				{
					RecordStore.deleteRecordStore( storeName );
				}
				
				settings = RecordStore.openRecordStore( storeName, true );
			}
			
			settings.addRecord( dat, 0, dat.length );
			
			settings.closeRecordStore();
		}
		catch ( Exception e )
		{
			// a failed write, a full store say, leaves it open: close it
			try { settings.closeRecordStore(); } catch ( Exception ce ) { }
		}
	}
	
	// loads the saved settings
	static final void load()
	{
		if ( needsLoad )
		{
			data = loadFromStore( storeName, data );
		}
		
		needsLoad = false;
		
		// Settings are applied on every call, including after defaults were written on a failed
		// read.
		data = loadSettings( data );
	}
	
	// saves current game settings
	static final void save()
	{
		data = saveSettings( data );
		
		if ( dirty )
		{
			saveToStore( storeName, data );
		}
		
		dirty = false;
	}		

}
