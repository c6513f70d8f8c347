/*
 * Base for anything drawn: full-screen default bounds with empty update and paint hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Drawable {
   public ShortRect bounds = new ShortRect(0, 0, Screen.width, Screen.height);

   public void update() {
   }

   public void paint(Graphics g) {
   }
}
