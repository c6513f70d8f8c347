/*
 * Draws a sprite frame, optionally over a second frame that scrolls sideways and wraps, all
 * clipped to the current viewport. The constructor sizes the node from the fixed frame, and paint
 * advances the scroll before drawing the scrolling pair and then the fixed frame on top.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public class Spinner extends Drawable {
    public SpriteSheet track;
    public int      index = 0;
    public int      selectedIndex = -1;
    
    private int     rotation = 0;
    
    /**
     * Shared by every Spinner and refilled from Screen.viewport on each paint as x, y, width,
     * height.
     */
    public static int[] clipBounds = new int[4];
    
    public Spinner(SpriteSheet sprSheet, int selIndex) {
        track = sprSheet;
        index = selIndex;
        
        
        bounds.width = track.getFrameWidth(index);
        bounds.height = track.getFrameHeight(index);
    }
    
    public void paint(Graphics g) {
        clipBounds[0] = Screen.viewport.originX;
        clipBounds[1] = Screen.viewport.originY;
        clipBounds[2] = Screen.viewport.width;
        clipBounds[3] = Screen.viewport.height;
        
        if (selectedIndex != -1) {
            short w = track.getFrameWidth(selectedIndex);
            
            // Scroll the selected frame horizontally, wrapping within its width
            rotation += Application.frameTicks * 80;
            // rotation is 16.16 fixed point growing by 80 per frame tick, and each wrap shifts it
            // by (w << 16) + 1. With w = 32 and rotation >> 16 at 10, the two copies land at
            // originX + 10 and originX - 22, together covering the 32-pixel span.
            while (rotation < 0) {
                rotation += (w << 16) - (0) + 1;
            }
            while (rotation > (w << 16)) {
                rotation -= (w << 16) - (0) + 1;
            }
    
            
            track.drawFrameClipped(g, 
                    selectedIndex, 
                    bounds.originX + (rotation >> 16),
                    bounds.originY,
                    clipBounds);
            track.drawFrameClipped(g, 
                    selectedIndex, 
                    bounds.originX + (rotation >> 16) - w,
                    bounds.originY,
                    clipBounds);
        }
        track.drawFrameClipped(g, 
                index, 
                bounds.originX,
                bounds.originY,
                clipBounds);
    }
}
