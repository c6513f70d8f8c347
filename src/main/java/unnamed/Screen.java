package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

// screen size and scaling, clip rectangle, per-frame key state and repaint requests (all static)
public final class Screen
{
    public static int width;
    public static int height;
    public static int pixelScale;
    public static ShortRect viewport;
    public static ShortRect screenRect;
    public static int state = 0;
    public static boolean frozen = false;
    public static boolean paused = false;
    public static boolean debugEnabled = false;
    public static boolean cheatsEnabled = false;

    private static GameCanvas canvas;
    private static short[] clipStack = new short[32];
    private static int clipDepth = 0;
    private static int held;
    private static int latchPressed;
    private static int latchReleased;
    private static int down;
    private static int pressed;
    private static int released;

    public static void setSize(int w, int h) {
        width = w;
        height = h;
        // pixelScale is width over the 240-pixel design width in 16.16; a 480-wide screen gives
        // 0x20000, so scale(10) is 20.
        pixelScale = (w << 16) / 240;
        screenRect = new ShortRect(0, 0, w, h);
        viewport = new ShortRect(0, 0, w, h);
    }

    /**
     * The product is taken in 32 bits before the shift, so v times pixelScale must stay within int
     * range.
     */
    public static int scale(int v) {
        return (v * pixelScale) >> 16;
    }

    /**
     * Design coordinates are 240 wide; multiplying before dividing keeps the fraction, so with
     * width 176, scaleX(100) is 73.
     */
    public static int scaleX(int v) {
        return v * width / 240;
    }

    /**
     * Design coordinates are 320 high, so height 320 leaves values unchanged.
     */
    public static int scaleY(int v) {
        return v * height / 320;
    }

    // saves the viewport and narrows it to r
    public static void pushClip(ShortRect r) {
        // Intersects r with the current viewport; if they don't overlap, w or h comes out zero or
        // negative.
        ShortRect v = viewport;
        int x = Math.max(v.originX, r.originX);
        int y = Math.max(v.originY, r.originY);
        int w = Math.min(v.originX + v.width, r.originX + r.width) - x;
        int h = Math.min(v.originY + v.height, r.originY + r.height) - y;
        // Four shorts per level, so the 32-slot stack holds eight nested clips; every push needs a
        // matching popClip.
        clipStack[clipDepth++] = v.originX;
        clipStack[clipDepth++] = v.originY;
        clipStack[clipDepth++] = v.width;
        clipStack[clipDepth++] = v.height;
        v.originX = (short)x;
        v.originY = (short)y;
        v.width = (short)w;
        v.height = (short)h;
    }

    public static void popClip() {
        // Reads back in the reverse of the order pushClip wrote.
        viewport.height = clipStack[--clipDepth];
        viewport.width = clipStack[--clipDepth];
        viewport.originY = clipStack[--clipDepth];
        viewport.originX = clipStack[--clipDepth];
    }

    public static void setCanvas(GameCanvas c) {
        canvas = c;
        c.setFullScreenMode(true);
        Application.display.setCurrent(c);
    }

    public static void startUp() {
        // Clears held and down as well as the latches, so a key held while hidden is not read as
        // down after start-up.
        held = down = 0;
        resetKeys();
        // state becomes 1 only once the canvas is on screen; GameHarness.onTitle waits for that.
        if (canvas.isShown()) {
            state = 1;
        }
    }

    public static void resume() {
        // Drops keys held across the pause for the same reason as startUp.
        held = down = 0;
        resetKeys();
        canvas.repaint();
    }

    // key events arrive on the UI thread; they are latched until the next frame
    public static synchronized void setKey(int bits, boolean isDown) {
        if (isDown) {
            held |= bits;
            latchPressed |= bits;
        } else {
            held &= ~bits;
            latchReleased |= bits;
        }
    }

    /**
     * down includes pressed, so a key pressed and released between two frames still reads as down
     * for one frame.
     */
    public static synchronized void beginFrame() {
        pressed = latchPressed;
        released = latchReleased;
        down = held | pressed;
        // The latches are cleared under the same lock as the copy, so an event arriving from
        // setKey is never lost in between.
        latchPressed = 0;
        latchReleased = 0;
    }

    /**
     * Edges last exactly one frame, from beginFrame to endFrame.
     */
    public static void endFrame() {
        pressed = 0;
        released = 0;
    }

    /**
     * held and down are left alone; startUp and resume clear them separately.
     */
    public static synchronized void resetKeys() {
        pressed = released = 0;
        latchPressed = latchReleased = 0;
    }

    public static boolean keyDown(int mask) {
        return (down & mask) != 0;
    }

    public static boolean keyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean keyReleased(int mask) {
        return (released & mask) != 0;
    }

    /**
     * serviceRepaints blocks until the queued paint has run.
     */
    public static void flush() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void refresh() {
        canvas.repaint();
    }
}
