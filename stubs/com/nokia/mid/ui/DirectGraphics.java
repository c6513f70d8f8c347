// Stand-in for Nokia's UI API (com.nokia.mid.ui), not the maker's code: written from its callers (GraphicsUtil); draws through MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private Graphics graphics;
    
    DirectGraphics(Graphics g)
    {
        graphics = g;
    }
    
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
    {
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
