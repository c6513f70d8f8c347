package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// sprite sheet class -- frames are rectangles within one or more images
public final class SpriteSheet
{
	public Image[] images;			// separate sets of images that make up the sprite
	/**
	 * Each frame has 8 slots (index << 3) and only the first six are used. For example, frame 2
	 * starts at slot 16.
	 */
	public short[] frameData;		// array containing x,y,w,h,xoffset,yoffset for each frame (in that order)
	/**
	 * When this is null, every frame is drawn from images[0].
	 */
	public byte[] imageIndex;		// each frame index includes an index into the array for the required image
	public Vector imageNames;		// image file names
	public int frameCount;
	
	public static boolean debugForce = false;	// draw without culling against the viewport
	
	public SpriteSheet()
	{ }
	
	// sprite frame offsets
	// frame data must always start with x,y,w,h,xoffset,yoffset
	
	public final short getFrameX( int index ) { return frameData[ ( index << 3 ) + 0 ]; }
	public final short getFrameY( int index ) { return frameData[ ( index << 3 ) + 1 ]; }
	public final short getFrameWidth( int index ) { return frameData[ ( index << 3 ) + 2 ]; }
	public final short getFrameHeight( int index ) { return frameData[ ( index << 3 ) + 3 ]; }
	public final short getFrameOffsetX( int index ) { return frameData[ ( index << 3 ) + 4 ]; }
	public final short getFrameOffsetY( int index ) { return frameData[ ( index << 3 ) + 5 ]; }
	
	public final void setFrame( int i, int x, int y, int w, int h, int ox, int oy )
	{
		frameData[ ( i << 3 ) + 0 ] = ( short )x;
		frameData[ ( i << 3 ) + 1 ] = ( short )y;
		frameData[ ( i << 3 ) + 2 ] = ( short )w;
		frameData[ ( i << 3 ) + 3 ] = ( short )h;
		frameData[ ( i << 3 ) + 4 ] = ( short )ox;
		frameData[ ( i << 3 ) + 5 ] = ( short )oy;
	}
	
	/**
	 * A name that is already present returns its existing index, so names are never duplicated.
	 */
	public final int addName( String name )
	{
		// get array index of name
		int index = indexOfName( name );
		
		if ( index == -1 )
		{
			// not found - create frameName
			index = imageNames.size();
			imageNames.addElement( name );
		}
		
		return index;
	}
	
	public final int indexOfName( String name )
	{
		for ( int i = 0; i < imageNames.size(); i++ )
		{
			// return frame index
			String s = ( String )imageNames.elementAt( i );
			
			if ( s.equals( name ) )
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public final Image getFrameImage( int frame )
	{
		// get source image for frame
		if ( imageIndex == null ) return images[ 0 ]; // uncompressed PNG
		
		return images[ imageIndex[ frame ] ];
	}
	
	private static int[] scratch = new int[ 4 ];
	public static boolean clipReset = false;
	
	public static final SpriteSheet load( String url )
	{
		// load a single PNG as a one-frame sprite
		SpriteSheet sprite = new SpriteSheet();
		
		// strip leading slash
		if ( url.startsWith( "/" ) ) url = url.substring( 1, url.length() );
		
		sprite.imageNames = new Vector();
		
		sprite.addName( url );
		sprite.images = new Image[ 1 ]; // single image only
		sprite.frameData = new short[ 8 ]; // frame offsets within image
		
		// load PNG
		sprite.images[ 0 ] = ImageCache.loadPng( "/" + url );
		
		if ( sprite.images[ 0 ] != null )
		{
			// set full size frame
			sprite.setFrame( 0, 0, 0, sprite.images[ 0 ].getWidth(), sprite.images[ 0 ].getHeight(), 0, 0 );
		}
		else
		{
			// image could not be loaded
			sprite.setFrame( 0, 0, 0, 0, 0, 0, 0 );
			// Callers get null, not an empty sheet, when the PNG cannot be loaded.
			return null;
		}
		
		sprite.frameCount = 1;
		return sprite;
	}
	
	public static final SpriteSheet create( int width, int height, int frameCount )
	{
		// create art for each frame
		SpriteSheet sprite;
		
		try
		{
			sprite = new SpriteSheet();
			sprite.imageNames = new Vector();				// image file names for caching and searching
			// Only images[0] is created and imageIndex stays null, so every frame lives on that
			// one image. The width must fit frameCount frames side by side.
			sprite.images = new Image[ frameCount ];
			sprite.frameData = new short[ 8 * frameCount ];	// rect for each frame
			sprite.frameCount = frameCount;
			sprite.images[ 0 ] = Image.createImage( width, height );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}
		
		return sprite;
	}
	
	public final void copyFrame( SpriteSheet sprite, int srcIndex, int index )
	{
		// blit source frame to our sprite frame
		try
		{
			// Frames are packed left to right at index * source width, which assumes every copied
			// frame has the same width.
			setFrame( index, index * sprite.getFrameWidth( srcIndex ), 0, sprite.getFrameWidth( srcIndex ), sprite.getFrameHeight( srcIndex ), sprite.getFrameOffsetX( srcIndex ), sprite.getFrameOffsetY( srcIndex ) );
			if ( sprite.getFrameImage( srcIndex ) != null )
			{
				// The clip equals the target frame rect, so drawing cannot spill into neighbouring
				// frames.
				sprite.drawFrameClipped( getFrameImage( index ).getGraphics(), srcIndex, getFrameX( index ), getFrameY( index ), new int[] { getFrameX( index ), getFrameY( index ), getFrameWidth( index ), getFrameHeight( index ) } );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public final void setFrameImage( Image src, int index )
	{
		// set frame to image contents
		try
		{
			setFrame( index, index * src.getWidth(), 0, src.getWidth(), src.getHeight(), 0, 0 );
			Graphics g = getFrameImage( index ).getGraphics();
			g.drawImage( src, index * src.getWidth(), 0, Graphics.TOP | Graphics.LEFT );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public final void releaseImages()
	{
		// delete our cached images
		for ( int i = 0; i < images.length; i++ )
		{
			// Only the images are dropped. frameData and imageNames are kept so reloadImages can
			// restore the same sheet.
			images[ i ] = null;
		}
	}
	
	public final void reloadImages()
	{
		// reload images from cache
		for ( int i = 0; i < images.length; i++ )
		{
			// This relies on imageNames entry i naming images[i].
			String url = ( String )imageNames.elementAt( i );
			
			if ( images[ i ] == null )
				images[ i ] = ImageCache.loadPng( "/" + url );
		}
	}
	
	public final void drawFrame( Graphics g, int frame, int px, int py )
	{
		// draw sprite -- clipping based on scroll offset and screen size
		
		try
		{
			if ( getFrameImage( frame ) == null )
			{
				return;
			}
			
			if ( !debugForce )
			{
				// The frame is skipped when it lies wholly left of or above the viewport, or
				// starts at or beyond its right or bottom edge.
				if ( px + getFrameWidth( frame ) <= Screen.viewport.originX || px - Screen.viewport.originX >= Screen.width || py + getFrameHeight( frame ) <= Screen.viewport.originY || py - Screen.viewport.originY >= Screen.height )
				{
					// no drawing required -- short-circuit out of this method
					return;
				}
			}
			
			// reset clip after loading screen and menus
			if ( clipReset )
			{
				// The clip is reset only once: the first draw after clipReset is set clears the
				// flag.
				g.setClip( 0, 0, Screen.width * 2, Screen.height * 2 );
				clipReset = false;
			}
			
			// The region is clamped to the image edge, because drawRegion rejects a source region
			// that runs past the image. For example, x 90 and w 20 on a 100-wide image give 10.
			int frameWidth = MathUtil.min( getFrameX( frame ) + getFrameWidth( frame ), getFrameImage( frame ).getWidth() ) - getFrameX( frame );
			int frameHeight = MathUtil.min( getFrameY( frame ) + getFrameHeight( frame ), getFrameImage( frame ).getHeight() ) - getFrameY( frame );
			
			g.drawRegion( getFrameImage( frame ), getFrameX( frame ), getFrameY( frame ), frameWidth, frameHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public final void drawFrameFlipped( Graphics g, int frame, int px, int py, int flipFlags )
	{
		// draw flipped frame
		try
		{
			if ( getFrameImage( frame ) == null ) return;
			
			if ( !debugForce )
			{
				if ( px + getFrameWidth( frame ) <= Screen.viewport.originX || px - Screen.viewport.originX >= Screen.width || py + getFrameHeight( frame ) <= Screen.viewport.originY || py - Screen.viewport.originY >= Screen.height ) return;
			}
			
			// reset clip after loading screen and menus
			if ( clipReset )
			{
				g.setClip( 0, 0, Screen.width * 2, Screen.height * 2 );
				clipReset = false;
			}
			
			int frameWidth = MathUtil.min( getFrameX( frame ) + getFrameWidth( frame ), getFrameImage( frame ).getWidth() ) - getFrameX( frame );
			int frameHeight = MathUtil.min( getFrameY( frame ) + getFrameHeight( frame ), getFrameImage( frame ).getHeight() ) - getFrameY( frame );
			
			g.drawRegion( getFrameImage( frame ), getFrameX( frame ), getFrameY( frame ), frameWidth, frameHeight, flipFlags, px, py, Graphics.TOP | Graphics.LEFT );
		}
		catch ( Exception e )
		{
		}
	}
	
	public final void drawFrameClipped( Graphics g, int frame, int px, int py, int[] clip )
	{
		// draw sprite -- clipping based on specified clip rect
		
		try
		{
			if ( getFrameImage( frame ) == null ) return;
			
			// scratch becomes the intersection of the frame rect and the clip rect.
			scratch[ 0 ] = MathUtil.max( px, clip[ 0 ] );
			scratch[ 1 ] = MathUtil.max( py, clip[ 1 ] );
			
			int frameWidth = MathUtil.min( getFrameX( frame ) + getFrameWidth( frame ), getFrameImage( frame ).getWidth() ) - getFrameX( frame );
			int frameHeight = MathUtil.min( getFrameY( frame ) + getFrameHeight( frame ), getFrameImage( frame ).getHeight() ) - getFrameY( frame );
			
			// For example, px 5, frame width 10 and a clip of x 0 width 8 give x 5 and width 3.
			scratch[ 2 ] = MathUtil.min( px + frameWidth, clip[ 0 ] + clip[ 2 ] ) - scratch[ 0 ];
			scratch[ 3 ] = MathUtil.min( py + frameHeight, clip[ 1 ] + clip[ 3 ] ) - scratch[ 1 ];
			
			// fully clipped -- no drawing to be done
			if ( scratch[ 2 ] <= 0 || scratch[ 3 ] <= 0 ) return;
			
			if ( clipReset )
			{
				g.setClip( 0, 0, Screen.width * 2, Screen.height * 2 );
				clipReset = false;
			}
			
			// The source is shifted by the amount cut off the left and top, so the visible part
			// stays aligned.
			g.drawRegion( getFrameImage( frame ), getFrameX( frame ) + ( scratch[ 0 ] - px ), getFrameY( frame ) + ( scratch[ 1 ] - py ), scratch[ 2 ], scratch[ 3 ], Sprite.TRANS_NONE, scratch[ 0 ], scratch[ 1 ], Graphics.TOP | Graphics.LEFT );
		}
		catch ( Exception e )
		{
		}
	}
	
}
