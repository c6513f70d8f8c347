package unnamed;

import javax.microedition.lcdui.Graphics;

// single piece of text drawn with a bitmap font
public final class TextLabel extends Drawable
{
	private BitmapFont font;
	public String text;
	public int charWidth = 0;	// fixed character width (0 = proportional)
	public boolean visible = true;
	
	public TextLabel( BitmapFont f, String s )
	{
		font = f;
		setText( s );
	}
	
	public TextLabel( BitmapFont f, String s, int charWidth )
	{
		font = f;
		this.charWidth = charWidth;
		setText( s );
	}
	
	public final void setText( String s )
	{
		// set text for label - convert to uppercase if font only has uppercase characters
		this.text = ( font.upperOnly ? BitmapFont.toUpper( s ) : s );
		
		// set bounds
		bounds.width = font.measureSpacedWidth( text, charWidth );
		bounds.height = font.getLineHeight();
	}
	
	public final void paint( Graphics g )
	{
		if ( visible )
		{
			// reset clip after loading screen and menus
			if ( SpriteSheet.clipReset )
			{
				g.setClip( 0, 0, Screen.width * 2, Screen.height * 2 );
				SpriteSheet.clipReset = false;
			}
			
			// Drawing is clipped to Screen.viewport. The bounds set by TextFlow only supply the
			// position.
			font.drawTextSpaced( g, text, bounds.originX, bounds.originY, Screen.viewport, charWidth );
		}
	}
}
