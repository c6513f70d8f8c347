/*
 * Draws a sprite frame inside a white one-pixel border with a black drop shadow, clipped or not.
 * The instance paint fills the inherited clip array from the screen viewport and passes it to the
 * static paintFramed, which can also be called directly with a null clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FramedItem extends Spinner {
   /**
    * Grows the inherited bounds by 3 pixels each way so the border and shadow offset fit around
    * the frame.
    */
   public FramedItem(SpriteSheet set, int frame) {
      super(set, frame);
      this.bounds.width += 3;
      this.bounds.height += 3;
   }

   public static final void paintFramed(Graphics g, SpriteSheet set, int frame, int x, int y, int[] clip) {
      // Unclipped path: while clipReset is set, the clip is widened to twice the screen size and
      // the flag cleared, both before and after drawing the frame.
      if (clip == null) {
         if (SpriteSheet.clipReset) {
            g.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
         }

         g.setColor(0);
         g.fillRect(x + 2, y + 2, set.getFrameWidth(frame) + 2, set.getFrameHeight(frame) + 2);
         set.drawFrame(g, frame, x + 1, y + 1);
         if (SpriteSheet.clipReset) {
            g.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
         }

         g.setColor(16777215);
         g.drawRect(x, y, set.getFrameWidth(frame) + 1, set.getFrameHeight(frame) + 1);
      } else {
         // Clipped path: the clip is set before the shadow and again before the border, and
         // clipReset is raised so the next unclipped call widens it.
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
         SpriteSheet.clipReset = true;
         g.setColor(0);
         g.fillRect(x + 2, y + 2, set.getFrameWidth(frame) + 2, set.getFrameHeight(frame) + 2);
         set.drawFrameClipped(g, frame, x + 1, y + 1, clip);
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
         SpriteSheet.clipReset = true;
         g.setColor(16777215);
         g.drawRect(x, y, set.getFrameWidth(frame) + 1, set.getFrameHeight(frame) + 1);
      }
   }

   public final void paint(Graphics g) {
      clipBounds[0] = Screen.viewport.originX;
      clipBounds[1] = Screen.viewport.originY;
      clipBounds[2] = Screen.viewport.width;
      clipBounds[3] = Screen.viewport.height;
      paintFramed(g, this.track, this.index, this.bounds.originX, this.bounds.originY, clipBounds);
   }
}
