/*
 * Lays out a TextFlow beside a narrow ProgressBar scroll bar in one grid row. updateLayout sizes
 * and lays out the text first so the bar's total can use the content height, then runs the grid
 * layout. tick keeps the bar's position in step with the text scroll and switches the bar's column
 * weight between 0 and -1 when the bar's visibility changes.
 */
package unnamed;

public final class TextScreen extends GridPanel
{
	// Screen used to display scrollable text
	public TextFlow textArea;
	public ProgressBar scrollBar;
	
	public TextScreen()
	{
		// constructor
		super( 1 );
		
		// add text area
		textArea = new TextFlow();
		
		// add scroll bar
		scrollBar = new ProgressBar( 2 );
		
		setRowLayout( 0, 2, -1, 0 );
		setCell( 0, 0, textArea, 1, 0 );
		setCell( 0, 1, scrollBar, -1, 0 );
	}
	
	public final void updateLayout()
	{
		textArea.bounds.width = bounds.width;
		textArea.bounds.height = bounds.height;
		textArea.updateLayout();
		scrollBar.bounds.width = 4;
		scrollBar.bounds.height = bounds.height;
		scrollBar.pageSize = bounds.height;
		scrollBar.total = textArea.contentBounds.height;
		super.updateLayout();
		// Lays the text out again once the grid has placed its cells.
		textArea.updateLayout();
	}
	
	public final void reset()
	{
		super.reset();
		// scrollBy keeps scrollY at zero or below, so negating it gives a position of zero or
		// more.
		scrollBar.setPosition( -textArea.scrollY );
	}
	
	public final void tick()
	{
		super.tick();
		scrollBar.setPosition( -textArea.scrollY );
		
		// toggle scrollbar visibility
		if ( !scrollBar.visible && weights[ 0 ][ 1 ] != 0 )
		{
			weights[ 0 ][ 1 ] = 0;
			updateLayout();
		}
		else if ( scrollBar.visible && weights[ 0 ][ 1 ] == 0 )
		{
			weights[ 0 ][ 1 ] = -1;
			updateLayout();
		}
	}
}
