import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static art and drawing helpers shared by the screens.
 */
final class ImageAssets
{
	public static DataInputStream input;

	public static Image[] cardImages = new Image[ 2 ]; // face, back
	public static Image[] symbolImages = new Image[ 5 ]; // the face of the card in each slot
	public static Image[] tabImages = new Image[ 2 ]; // enabled, dimmed
	public static Image counterImage;
	public static Image backButtonImage;
	private static Image faces; // rank glyphs 7x9 in a row, suit glyphs 7x7 below

	public static byte[] font; // 8x8 glyphs from ' ', bit 7 leftmost

	public static final int[] slideOffsets = { 10, 5, 0 };
	public static final int[] swingOffsets = { 0, 1, 1, 2, 2, 3 };

	public static int activeMode;

	private static Random random = new Random();

	public static final void loadResources( DataInputStream dis ) throws Exception
	{
		input = dis;
		cardImages[ 0 ] = readImage();
		cardImages[ 1 ] = readImage();
		tabImages[ 0 ] = readImage();
		tabImages[ 1 ] = readImage();
		counterImage = readImage();
		backButtonImage = readImage();
		faces = readImage();
		font = new byte[ dis.readShort() ];
		dis.readFully( font );
		for ( int i = 0; i < 5; ++i )
			symbolImages[ i ] = Image.createImage( 17, 30 );
	}

	// a short length, then that many PNG bytes
	public static final Image readImage() throws Exception
	{
		byte[] png = new byte[ input.readShort() ];
		input.readFully( png );
		return Image.createImage( png, 0, png.length );
	}

	public static final void drawCardFace( Image image, int x, int y, int card )
	{
		Graphics g = image.getGraphics();
		g.setColor( 0xffffff );
		g.fillRect( x, y, 17, 30 );
		g.setClip( x + 1, y + 1, 7, 9 );
		g.drawImage( faces, x + 1 - card % 13 * 7, y + 1, 0 );
		g.setClip( x + 5, y + 12, 7, 7 );
		g.drawImage( faces, x + 5 - card / 13 * 7, y + 3, 0 );
	}

	/**
	 * Darkens the palette of a paletted PNG to level eighths of its brightness, in place, and
	 * mends the CRC of its PLTE chunk.
	 */
	public static final void adjustImageData( byte[] png, int level )
	{
		for ( int p = 8; p + 8 <= png.length; )
		{
			int length = ( png[ p ] & 0xff ) << 24 | ( png[ p + 1 ] & 0xff ) << 16 | ( png[ p + 2 ] & 0xff ) << 8 | png[ p + 3 ] & 0xff;
			int end = p + 8 + length;
			if ( png[ p + 4 ] == 'P' && png[ p + 5 ] == 'L' && png[ p + 6 ] == 'T' && png[ p + 7 ] == 'E' )
			{
				for ( int i = p + 8; i < end; ++i )
					png[ i ] = ( byte ) ( ( png[ i ] & 0xff ) * level >> 3 );
				int crc = -1;
				for ( int i = p + 4; i < end; ++i )
				{
					crc ^= png[ i ] & 0xff;
					for ( int k = 0; k < 8; ++k )
						crc = ( crc >>> 1 ) ^ ( 0xedb88320 & -( crc & 1 ) );
				}
				for ( int k = 0; k < 4; ++k )
					png[ end + k ] = ( byte ) ( ~crc >>> ( 24 - 8 * k ) );
				return;
			}
			p = end + 4;
		}
	}

	// the zero-ended text, perLine characters a line, centred in the box or from its corner
	public static final void drawText( Graphics g, char[] text, int perLine, boolean centred, int x, int y, int w, int h )
	{
		int n = 0;
		while ( n < text.length && text[ n ] != 0 )
			++n;
		int lines = ( n + perLine - 1 ) / perLine;
		g.setColor( 0xffffff );
		for ( int i = 0; i < n; ++i )
		{
			int line = i / perLine;
			int left = x + i % perLine * 8 + ( centred ? ( w - 8 * Math.min( perLine, n - line * perLine ) ) / 2 : 0 );
			int top = y + line * 8 + ( centred ? ( h - 8 * lines ) / 2 : 0 );
			for ( int row = 0; row < 8; ++row )
				for ( int col = 0; col < 8; ++col )
					if ( ( font[ ( text[ i ] - 32 ) * 8 + row ] & ( 0x80 >> col ) ) != 0 )
						g.fillRect( left + col, top + row, 1, 1 );
		}
	}

	// the highlight one pixel around an element of w by h at x + 1, y + 1
	public static final void drawCursor( Graphics g, int x, int y, int w, int h )
	{
		g.setClip( x, y, w + 2, h + 2 );
		g.setColor( 0xffff00 );
		g.drawRect( x, y, w + 1, h + 1 );
	}

	public static final void drawFrame( Graphics g, int x, int y, int w, int h )
	{
		g.setColor( 0x660066 );
		g.drawRect( x, y, w + 1, h + 1 );
	}

	/**
	 * Twinkles inside the box: state holds x, y and frames left of each, and a spent one moves
	 * to a new random spot.
	 */
	public static final void drawSparkles( Graphics g, int[] state, int count, boolean large, int x, int y, int w, int h )
	{
		int margin = large ? 2 : 1;
		g.setColor( 0xffffff );
		for ( int i = 0; i < count * 3; i += 3 )
		{
			if ( --state[ i + 2 ] < 0 )
			{
				state[ i ] = margin + random.nextInt( w - 2 * margin );
				state[ i + 1 ] = margin + random.nextInt( h - 2 * margin );
				state[ i + 2 ] = 4 + random.nextInt( 12 );
			}
			int arm = margin * ( ( state[ i + 2 ] >> 1 ) & 1 );
			int cx = x + state[ i ];
			int cy = y + state[ i + 1 ];
			g.drawLine( cx - arm, cy, cx + arm, cy );
			g.drawLine( cx, cy - arm, cx, cy + arm );
		}
	}
}
