package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// text flow class for multi-line text lists
public final class TextFlow extends BaseScreen
{
	public Vector items;					// list of child drawables
	public Vector lineBreaks = new Vector();	// list of forced line breaks
	public int layoutFlags = 0;				// layout and alignment flags
	public int lineHeight = -1;					// custom line height (-1 = auto)
	public boolean pendingBreak = false;		// another line break needed after current text item
	public ShortRect contentBounds = new ShortRect( 0, 0, 0, 0 );	// bounds of all text
	public int scrollX = 0, scrollY = 0;	// scroll offsets
	/**
	 * paint draws nothing while this is false.
	 */
	public boolean laidOut = true;			// false while layout is out of date
	
	// for scrolling content greater than viewport (16.16 fixed point)
	public int scrollPos = 0;
	
	// child bounds saved while painting with clipped bounds
	public ShortRect savedBounds;
	public ShortRect clipBounds = new ShortRect( 0, 0, 0, 0 );
	
	public TextFlow()
	{
		// constructor
		items = new Vector();
	}
	
	public final void addItem( Drawable item )
	{
		// add child
		items.addElement( item );
	}
	
	public final void clear()
	{
		// remove all text and prevent drawing or updating
		pendingBreak = false;
		items.removeAllElements();
		lineBreaks.removeAllElements();
		contentBounds.height = 0;
		// Setting this stops paint until the next updateLayout.
		laidOut = false;
	}
	
	// reset state and layout
	public final void reset() { updateLayout(); }
	public final void onExit() { clear(); }
	
	public final void addLineBreak( int lineIndex )
	{
		// add new forced line break at specified line index
		lineBreaks.addElement( new Integer( lineIndex ) );
	}
	
	public final boolean isLineBreak( int lineIndex )
	{
		// check if specified line has a forced break
		for ( int i = 0; i < lineBreaks.size(); i++ )
		{
			Integer x = ( Integer )lineBreaks.elementAt( i );
			if ( x.intValue() == lineIndex ) return true;
		}
		return false;
	}
	
	public final void updateLayout()
	{
		// lay out children in lines, wrapping at the view width
		int px, py, col, cellHeight, finalCellHeight, finalCellWidth;
		Drawable d;
		ShortRect b;
		
		laidOut = false;
		scrollX = 0;
		scrollY = 0;
		scrollPos = 0;
		
		cellHeight = 0;
		
		for ( int i = 0; i < items.size(); i++ )
		{
			// call child update routines
			d = ( Drawable )items.elementAt( i );
			// Children are updated first so their bounds are current before they are positioned.
			d.update();
		}
		
		// loop through children again and perform layout
		col = 0; px = 0; py = 0;
		Vector lineWidths = new Vector(), lineCounts = new Vector();
		int maxWidth = 0;
		
		// start from the full screen width when the width wraps to the content
		if ( ( layoutFlags & 0x80 ) != 0 )
		{
			bounds.width = ( short )Screen.width;
		}
		
		for ( int i = 0; i < items.size(); i++ )
		{
			// get drawable
			b = ( ( Drawable )items.elementAt( i ) ).bounds;
			
			// check if flow should wrap when this cell is reached
			if ( col > 0 && px + b.width > bounds.width || isLineBreak( i ) )
			{
				// move down to the next line
				py += lineHeight == -1 ? cellHeight : lineHeight;
				maxWidth = MathUtil.max( maxWidth, px );
				lineWidths.addElement( new Integer( px ) );
				lineCounts.addElement( new Integer( col ) );
				col = 0;
				px = 0;
				cellHeight = 0;
			}
			// set cell X/Y position
			cellHeight = MathUtil.max( cellHeight, b.height );
			b.originX = ( short )px;
			b.originY = ( short )py;
			px += b.width;
			col++;
		}
		
		// set final size of items block
		finalCellHeight = py + ( lineHeight == -1 ? cellHeight : lineHeight );
		finalCellWidth = MathUtil.max( maxWidth, px );
		// The last line is recorded after the loop, so lineWidths and lineCounts hold exactly one
		// entry per line, even when there are no items.
		lineWidths.addElement( new Integer( px ) );
		lineCounts.addElement( new Integer( col ) );
		
		// perform alignment of items and set size of view
		if ( ( layoutFlags & 0x80 ) != 0 ) bounds.width = ( short )finalCellWidth;
		
		if ( layoutFlags != 0 )
		{
			// initial alignment variables
			int lineItems = 0, lineIndex = 0, totalLines = lineWidths.size(), alignOffset;
			int itemOffset = 0;
			lineItems = ( ( Integer )lineCounts.elementAt( 0 ) ).intValue();
			int rowWidth = ( ( Integer )lineWidths.elementAt( 0 ) ).intValue();
			int cellY = 0;
			int maxRowHeight = 0;
			
			for ( int i = 0; i < items.size(); i++ )
			{
				// get drawable
				b = ( ( Drawable )items.elementAt( i ) ).bounds;
				
				// check if cell has moved to another line
				if ( cellY != b.originY || isLineBreak( i ) )
				{
					// move to next row
					cellY = b.originY;
					alignOffset = 0;
					lineIndex++;
					itemOffset = 0;
					rowWidth = ( ( Integer )lineWidths.elementAt( lineIndex ) ).intValue();
					lineItems = ( ( Integer )lineCounts.elementAt( lineIndex ) ).intValue();
					maxRowHeight = 0;
				}
				
				maxRowHeight = MathUtil.max( maxRowHeight, b.height );
				
				// align cell on X-axis
				if ( ( layoutFlags & 1 ) != 0 )
				{
					// For example, width 100 and a row of 60 shift every item by 20.
					b.originX += ( bounds.width - rowWidth ) / 2;
				}
				else
				if ( ( layoutFlags & 4 ) != 0 )
				{
					if ( ( layoutFlags & 0x10 ) != 0 )
					{
						// spread items across the whole line
						if ( lineItems > 1 )
						{
							// The spare width is spread across the gaps. For example, width 100, a
							// row of 70 and 4 items give offsets 0, 10, 20 and 30.
							b.originX += ( bounds.width - rowWidth ) * itemOffset / ( lineItems - 1 );
						}
						else
						{
							// single item -- center it in available space
							b.originX += ( bounds.width - rowWidth ) / 2;
						}
					}
					else
					{
						// For example, width 100, a row of 60 and 2 items give offsets 10 and 20.
						b.originX += ( bounds.width - rowWidth ) * ( itemOffset + 1 ) / ( lineItems + 2 );
					}
				}
				else if ( ( layoutFlags & 0x200 ) != 0 )
				{
					// align to right edge
					b.originX += bounds.width - rowWidth;
				}
				
				// align cell on Y-axis
				if ( ( layoutFlags & 2 ) != 0 )
				{
					// center the whole block of lines vertically
					if ( ( alignOffset = ( bounds.height - finalCellHeight ) / 2 ) > 0 )
						b.originY += alignOffset;
				}
				else
				if ( ( layoutFlags & 8 ) != 0 )
				{
					if ( ( layoutFlags & 0x20 ) != 0 )
					{
						if ( totalLines > 1 )
							b.originY += ( bounds.height - finalCellHeight ) * lineIndex / ( totalLines - 1 );
					}
					else
					{
						b.originY += ( bounds.height - finalCellHeight ) / 2;
					}
				}
				
				if ( lineHeight != -1 && lineHeight > b.height )
				{
					// center cell on Y axis
					b.originY += ( lineHeight - b.height ) >> 1;
				}
				
				if ( lineHeight == -1 && maxRowHeight > b.height )
				{
					// center cell on Y axis
					b.originY += ( maxRowHeight - b.height ) >> 1;
				}
				
				// next column
				itemOffset++;
			}
		}
		
		contentBounds.originX = 0;
		// This mirrors the vertical centring offset and is clamped at 0. scrollBy uses it as the
		// upper scroll limit.
		contentBounds.originY = ( short )( ( layoutFlags & 2 ) != 0 ? ( bounds.height - finalCellHeight ) / 2 : 0 );
		contentBounds.originY = ( short )MathUtil.max( 0, contentBounds.originY );
		contentBounds.width = bounds.width;	// use actual size of grid
		contentBounds.height = ( short)finalCellHeight;
		
		// With flag 0x100, the height fits the content.
		if ( ( layoutFlags & 0x100 ) != 0 )
		{
			bounds.height = contentBounds.height;
		}
		
		laidOut = true;
	}
	
	// skip painting until the next updateLayout
	public final void release()
	{
		laidOut = false;
	}
	
	public final void appendText( BitmapFont font, String text )
	{
		// add text
		int endIndex, len = text.length();
		laidOut = false;
		int i = 0, start, width = 0;
		
		if ( ( layoutFlags & 0x40 ) != 0 )
		{
			// find widest glyph in text
			width = font.measureGlyphWidth( text );
		}
		
		while ( i < len )
		{
			// test for manual line break
			if ( pendingBreak )
			{
				// The break is keyed to the index of the next item, so it applies to the token
				// after the newline. pendingBreak carries over between appendText calls.
				addLineBreak( items.size() );
				pendingBreak = false;
			}
			
			start = i;
			int endIndex_space, endIndex_newline;
			// A token ends after the first space or newline and keeps that delimiter. For example,
			// "Hi there\nyou" gives "Hi ", "there\n" and "you".
			endIndex_space = text.indexOf( ' ', start ) + 1;
			endIndex_newline = text.indexOf( '\n', start ) + 1;
			
			if ( endIndex_space > 0 && ( endIndex_space < endIndex_newline || endIndex_newline == 0 ) )
			{
				// include space at end
				endIndex = endIndex_space;
			}
			else
			if ( endIndex_newline > 0 )
			{
				// newline at end
				endIndex = endIndex_newline;
				pendingBreak = true;
			}
			else
			{
				endIndex = len;
			}
			
			String token = text.substring( i, endIndex );
			addItem( new TextLabel( font, token, width ) );
			i = endIndex;
		}
	}
	
	public final void paint( Graphics g )
	{
		if ( !laidOut ) return;
		
		// paint all child Drawables, clipping to our bounds
		Screen.pushClip( bounds );
		
		for ( int i = 0; i < items.size(); i++ )
		{
			// get drawable
			Drawable item = ( Drawable )items.elementAt( i );
			
			// check if drawable actually appears in the viewable region first
			if ( item.bounds.originX + item.bounds.width + scrollX > 0 &&
				 item.bounds.originX + scrollX < 0 + bounds.width &&
				 item.bounds.originY + item.bounds.height + scrollY > 0 &&
				 item.bounds.originY + scrollY < 0 + bounds.height )
			{
				// draw it
				if ( laidOut == false ) break;
				
				// offset bounds
				savedBounds = item.bounds;
				
				// The item is painted with its absolute screen position, clipped to this flow's
				// right and bottom edges. clipBounds is shared, and the real bounds are restored
				// after painting.
				clipBounds.originX = ( short )( bounds.originX + item.bounds.originX + scrollX );
				clipBounds.originY = ( short )( bounds.originY + item.bounds.originY + scrollY );
				clipBounds.width = ( short )( MathUtil.min( clipBounds.originX + item.bounds.width, bounds.originX + bounds.width ) - clipBounds.originX );
				clipBounds.height = ( short )( MathUtil.min( clipBounds.originY + item.bounds.height, bounds.originY + bounds.height ) - clipBounds.originY );
				
				item.bounds = clipBounds;
				
				item.paint( g );
				
				// restore bounds
				item.bounds = savedBounds;
			}
		}
		
		Screen.popClip();
	}
	
	// nothing to animate
	public final void tick() { }
	
	public final boolean scrollBy( int dy )
	{
		int lastScrollPos = scrollPos;
		
		// turn these into offsets
		int max = -contentBounds.originY;
		int min = -MathUtil.max( 0, contentBounds.height - bounds.height );
		
		// Shifting the magnitude and negating keeps sign handling symmetric in 16.16 fixed point.
		scrollPos = MathUtil.clamp( scrollPos + dy, min < 0 ? -( -min << 16 ) : min << 16, max < 0 ? -( -max << 16 ) : max << 16 );
		
		// The result rounds toward zero. For example, -98304 (-1.5) gives -1, where >> 16 alone
		// would give -2.
		scrollY = ( scrollPos < 0 ? -( -scrollPos >> 16 ) : scrollPos >> 16 );
		// Returns true if the position moved. A call with dy 0 also returns true.
		return ( lastScrollPos != scrollPos || dy == 0 );
	}
}
