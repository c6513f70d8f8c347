package unnamed;

import javax.microedition.lcdui.Graphics;

// bitmap font class -- uses glyph images in the same order as the defined character set
public final class BitmapFont
{
	public SpriteSheet glyphs;		// source image
	/**
	 * Set from ImageCache.charMap by the constructor. Character i uses glyph frame i, so the
	 * charset order must match the frame order in the sheet.
	 */
	private String chars;				// defined character set
	/**
	 * Holds entries only for codes minCode..maxCode. Slot (code - minCode) holds the frame number,
	 * or -1 if the code has no glyph.
	 */
	private short[] charIndex;	// glyph index indexed by ascii char
	private short maxCode = 0, minCode = 255;
	private int lineHeightMax = 0;
	
	public boolean upperOnly;	// true if charset is only uppercase
	
	// padding values
	public int
	letterSpacing = 1,
	spaceWidth = 4,

	maxGlyphWidth = 0,
	topPad = 0, bottomPad = 0,
	charLeftPad = 0, charRightPad = 0;	// extra padding for each character

	
	public String name;
	
	// string helper functions
	public final static String toUpper( String s )
	{
		// convert text to upper case
		boolean upperOnly = true;
		
		if ( s == null || s.length() == 0 ) return s;
		
		// check if this string is already upper case
		int n = s.length();
		for ( int i = 0; i < n; i++ )
		{
			if ( Character.isLowerCase( s.charAt( i ) ) )
			{
				upperOnly = false;
				break;
			}
		}
		
		// No lowercase was found, so the same String instance is returned without a copy.
		if ( upperOnly ) return s;
		
		StringBuffer buff = new StringBuffer( s.length() + 6 );	// allow for a couple of ss chars
		
		for ( int i = 0; i < n; i++ )
		{
			char c = s.charAt( i );
			
			// add uppercase characters to new string
			if ( c == 223 )
			{
				buff.append( "SS" );
			}
			else
			{
				buff.append( Character.toUpperCase( c ) );
			}
		}
		
		return buff.toString();
	}

	public BitmapFont( ImageCache cache, String name )
	{
		// With no cache, the font has no glyphs, no charset and no index, and only the copy
		// constructor's fields are set.
		if ( cache == null ) return;
		
		// The charset is taken from ImageCache.charMap and the static is cleared. charMap must
		// therefore be set again before each font is constructed.
		chars = ImageCache.charMap;
		ImageCache.charMap = null;
		
		this.name = name;
		
		// get source image
		glyphs = cache.getImageSet( this.name );
		
		if ( glyphs == null ) return;
		
		// find max glyph size
		for ( short i = 0; i < glyphs.frameCount; i++ )
		{
			maxGlyphWidth = MathUtil.max( glyphs.getFrameWidth( i ), maxGlyphWidth );
		}
		
		// find min and max character codes
		for ( short i = 0; i < chars.length(); i++ )
		{
			if ( chars.charAt( i ) > maxCode ) maxCode = ( short )chars.charAt( i );
			if ( chars.charAt( i ) < minCode ) minCode = ( short )chars.charAt( i );
		}
		
		// build array of lookup values by ASCII code -- try to preserve memory by only allocating what's necessary
		charIndex = new short[ maxCode - minCode + 1 ];
		
		for ( short i = 0; i < maxCode - minCode + 1; i++ )
		{
			charIndex[ i ] = -1;
		}
		
		upperOnly = true;
		
		for ( short i = 0; i < chars.length(); i++ )
		{
			// If a character appears twice, the later position wins.
			charIndex[ ( short )( chars.charAt( i ) ) - minCode ] = i;
			lineHeightMax = MathUtil.max( glyphs.getFrameHeight( i ), lineHeightMax );
			// Code 223 does not clear upperOnly, because toUpper turns it into "SS".
			if ( upperOnly && Character.isLowerCase( chars.charAt( i ) ) && chars.charAt( i ) != 223 /* ss */ ) upperOnly = false;
		}
	}
	
	public BitmapFont( BitmapFont f )
	{
		// create a copy of the specified font
		chars = f.chars;
		glyphs = f.glyphs;
		maxGlyphWidth = f.maxGlyphWidth;
		maxCode = f.maxCode;
		minCode = f.minCode;
		charIndex = f.charIndex;
		lineHeightMax = f.lineHeightMax;
		name = f.name;
		
		upperOnly = f.upperOnly;
		
		// padding values
		letterSpacing = f.letterSpacing;
		spaceWidth = f.spaceWidth;
		topPad = f.topPad;
		bottomPad = f.bottomPad;
		charLeftPad = f.charLeftPad;
		charRightPad = f.charRightPad;
	}
	
	// get line height for this font instance
	public final short getLineHeight()
	{
		// For example, glyphs up to 7 high with topPad 1 and bottomPad 2 give a line height of 10.
		return ( short )( lineHeightMax + topPad + bottomPad );
	}
	
	public final short getCharIndex( char c )
	{
		// get character index from ASCII char code
		final int v = ( short )c - minCode;
		
		// Any code outside minCode..maxCode returns -1. This includes chars above 32767, which the
		// short cast makes negative.
		if ( v < 0 || v > ( maxCode - minCode ) ) return -1;
		
		return charIndex[ v ];
	}
	
	public final short getGlyphIndex( char c )
	{
		// get character index for requested character
		short index = getCharIndex( c );
		
		if ( index != -1 )
		{
			// basic character
			return index;
		}
		
		// control characters and spaces have no glyph
		
		if ( c == '\0' || c == '\t' || c == '\n' || c == 26 /* SUB */ || c == ' ' )
		{
			return index;
		}
		else if ( "\u00c0\u00c1\u00c2\u00c4".indexOf( c ) >= 0 )
		{
			// À Á Â Ä	
			index = getCharIndex( 'A' );
		}
		else if ( "\u00c8\u00c9\u00ca".indexOf( c ) >= 0 )
		{
			// È É Ê
			index = getCharIndex( 'E' );
		}
		else if ( "\u00cC\u00cd\u00ce\u00cf".indexOf( c ) >= 0 )
		{
			// Ì Í Î Ï
			index = getCharIndex( 'I' );
		}
		else if ( "\u00d2\u00d3\u00d4\u00d6".indexOf( c ) >= 0 )
		{
			// Ò Ó Ô Ö
			index = getCharIndex( 'O' );
		}
		else if ( "\u00d9\u00da\u00db\u00dc".indexOf( c ) >= 0 )
		{
			// Ù Ú Û Ü
			index = getCharIndex( 'U' );
		}
		else if ( "\u00d1".indexOf( c ) >= 0 )
		{
			// Ñ
			index = getCharIndex( 'N' );
		}
		else if ( "\u00c7".indexOf( c ) >= 0 )
		{
			// Ç
			index = getCharIndex( 'C' );
		}
		else
		{
			// use '$' or 'X' glyph to denote a missing character
			index = getCharIndex( '$' );
			if ( index == -1 ) index = getCharIndex( 'X' );
		}
		
		return index;
	}

	public final short measureWidth( String s )
	{
		int width = 0;
		short index;
		int n;
		
		// convert to upper-case if font only contains upper-case characters
		if ( upperOnly ) s = toUpper( s );
		
		n = s.length();
		for ( int i = 0; i < n; i++ )
		{
			char c = s.charAt( i );
			
			if ( c == ' ' )
			{
				width += spaceWidth;
			}
			else
			{
				index = getGlyphIndex( c );
				
				if ( index != -1 ) 
				{
					width += glyphs.getFrameWidth( index ) + charLeftPad + charRightPad;
				}
			}
			
			// Spacing goes only between characters. For example, "AB" with glyph widths 5 and 6,
			// no padding and spacing 1 measures 12.
			if ( i < n - 1 ) width += letterSpacing;
		}
		
		return ( short )width;
	}
	
	public final short measureGlyphWidth( String s )
	{
		// measure width of widest glyph in a string
		short index;
		int maxWidth = 0;
		
		// convert to upper-case if font only contains upper-case characters
		if ( upperOnly ) s = toUpper( s );
		
		for ( int i = 0; i < s.length(); i++ )
		{
			// find index of this character if present
			if ( ( index = getGlyphIndex( s.charAt( i ) ) ) != -1 )
			{
				maxWidth = MathUtil.max( maxWidth, glyphs.getFrameWidth( index ) );
			}
		}
		
		return ( short )maxWidth;
	}
	
	public final short measureSpacedWidth( String s, int charWidth )
	{
		if ( upperOnly ) s = toUpper( s );
		
		if ( charWidth == 0 )
		{
			// regular string width
			return measureWidth( s );
		}
		else
		{
			// assume characters have a consistent width specified by charWidth
			return ( short )( ( charWidth + charLeftPad + charRightPad ) * s.length() + ( letterSpacing * ( s.length() - 1 ) ) );
		}
	}
	
	public final void drawText( Graphics g, String s, int x, int y, ShortRect clip )
	{
		short index;
		char c;
		int n;
		
		if ( upperOnly ) s = toUpper( s );
		
		// The clip is copied into the int[] form drawFrameClipped takes. The static array is
		// shared by every font instance.
		scratch[ 0 ] = clip.originX;
		scratch[ 1 ] = clip.originY;
		scratch[ 2 ] = clip.width;
		scratch[ 3 ] = clip.height;
		
		n = s.length();
		for ( int i = 0; i < n; i++ )
		{
			c = s.charAt( i );
			
			if ( c == ' ' )
			{
				x += spaceWidth;
			}
			else
			{
				if ( ( index = getGlyphIndex( c ) ) != -1 )
				{
					glyphs.drawFrameClipped( g, index, x + charLeftPad, y + topPad, scratch );
					x += glyphs.getFrameWidth( index ) + charLeftPad + charRightPad;
				}
			}
			
			x += letterSpacing;
		}
	}
	
	private static int[] scratch = new int[ 4 ];
	
	public final void drawTextSpaced( Graphics g, String s, int x, int y, ShortRect clip, int charWidth )
	{
		// draw text with a specific character spacing
		short index;
		char c;
		int n;
		
		if ( upperOnly ) s = toUpper( s );
		
		if ( charWidth == 0 )
		{
			drawText( g, s, x, y, clip );
			return;
		}
		
		scratch[ 0 ] = clip.originX;
		scratch[ 1 ] = clip.originY;
		scratch[ 2 ] = clip.width;
		scratch[ 3 ] = clip.height;
		
		n = s.length();
		for ( int i = 0; i < n; i++ )
		{
			c = s.charAt( i );
			
			if ( c == ' ' )
			{
				x += charWidth;
			}
			else
			{
				if ( ( index = getGlyphIndex( c ) ) != -1 )
				{
					// A glyph narrower than the cell is centred in it. For example, charWidth 8
					// and a glyph width of 5 give a pad of 1.
					int pad = ( charWidth > glyphs.getFrameWidth( index ) ? ( charWidth - glyphs.getFrameWidth( index ) ) >> 1 : 0 );
					glyphs.drawFrameClipped( g, index, x + charLeftPad + pad, y + topPad, scratch );
					// The pen always advances by the full cell, even when the glyph is wider than
					// charWidth.
					x += charWidth + charLeftPad + charRightPad;
				}
			}
			
			x += letterSpacing;
		}
	}
}
