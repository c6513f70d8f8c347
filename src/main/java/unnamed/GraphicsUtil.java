/*
 * Small drawing helpers over a MIDP Graphics. setColor records the colour with a full alpha byte
 * so fillTriangle can hand it to DirectGraphics, which takes ARGB. drawStripes leaves a narrowed
 * clip and sets SpriteSheet.clipReset, and drawCross and fillTriangle widen the clip again when
 * that flag is set. blendColor mixes two RGB colours by a 16.16 ratio.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{
    /**
     * All bits set, opaque white, until setColor is first called; fillTriangle uses this value
     * rather than the Graphics colour, so a colour set directly on Graphics does not reach
     * triangles.
     */
    private static int lastColor = -0x00000001;
    
    public static final void drawCross(Graphics graphics, int nX, int nY)
    {
        if (SpriteSheet.clipReset)
        {
            // A clip of twice the screen size leaves nothing on screen cut off, and clearing the
            // flag lets later draws skip this step.
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            
            SpriteSheet.clipReset = false;
        }
        
        graphics.drawLine(nX - 1, nY, nX + 1, nY);
        graphics.drawLine(nX, nY - 1, nX, nY + 1);
    }
    
    public static final void setColor(Graphics graphics, int nColor)
    {
        // Graphics.setColor ignores the top byte, so the added alpha matters only for the ARGB
        // value fillTriangle passes on.
        lastColor = 0xff000000 | nColor;
        
        graphics.setColor(lastColor);
    }
    
    public static final void fillTriangle(Graphics graphics, int nX1, int nY1, int nX2, int nY2, int nX3, int nY3)
    {
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            
            SpriteSheet.clipReset = false;
        }
        
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        
        directGraphics.fillTriangle(nX1, nY1, nX2, nY2, nX3, nY3, lastColor);
    }
    
    public static final void drawStripes(Graphics graphics, int nColor, int nX, int nY, int nWidth, int nHeight)
    {
        graphics.setClip(nX, nY, nWidth, nHeight);
        
        SpriteSheet.clipReset = true;
        
        graphics.setColor(nColor);
        
        // Both loops draw 45-degree lines two pixels apart, the first starting along the top edge
        // and the second along the left edge; the clip set above trims them to the rectangle.
        for (int i = 0; i < nWidth; i += 2)
        {
            graphics.drawLine
            (
                (nX + i),
                nY,
                
                (nX + i + nWidth),
                (nY + nWidth)
            );
        }
        
        for (int i = 0; i < nHeight; i += 2)
        {
            graphics.drawLine
            (
                nX,
                (nY + i),
                
                (nX + nHeight),
                (nY + i + nHeight)
            );
        }
    }
    
    /**
     * ratio is a 16.16 fraction from c1 toward c2: each channel's difference is shifted to 16.16
     * and multiplied by it, so ratio 0x8000 with reds 0 and 200 gives red 100. Each channel is
     * wrapped to 8 bits and any alpha byte is dropped.
     */
    public static final int blendColor(int ratio, int c1, int c2)
    {
        int c1r = (c1 >> 16) & 255;
        int c1g = (c1 >> 8) & 255;
        int c1b = c1 & 255;
        
        int c2r = (c2 >> 16) & 255;
        int c2g = (c2 >> 8) & 255;
        int c2b = c2 & 255;
        
        int nRed = unnamed.MathUtil.mul
        (
            (c2r - c1r) << 16,
            
            ratio
        );
        
        int nGreen = unnamed.MathUtil.mul
        (
            (c2g - c1g) << 16,
            
            ratio
        );
        
        int nBlue = unnamed.MathUtil.mul
        (
            (c2b - c1b) << 16,
            
            ratio
        );
        
        // Fixed point to integer, truncating toward zero
        nRed = (nRed < 0) ? -(-nRed >> 16) : (nRed >> 16);
        nGreen = (nGreen < 0) ? -(-nGreen >> 16) : (nGreen >> 16);
        nBlue = (nBlue < 0) ? -(-nBlue >> 16) : (nBlue >> 16);
        
        return ((((nRed + c1r)) & 255) << 16) | ((((nGreen + c1g)) & 255) << 8) | (((nBlue + c1b)) & 255);
    }
}
