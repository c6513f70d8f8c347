/*
 * Vertical list of items with one selected entry that moves with keys and wraps around, skipping
 * items that are hidden or not selectable. updateLayout stacks the visible items with equal gaps
 * and aligns them horizontally. reset settles the selection, refreshes every item and lays them
 * out again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGroup extends BaseScreen {
   public Vector items;
   public int selectedIndex = 0;
   /**
    * Bit 1 centres each item and bit 512 right-aligns it; otherwise all items share the left edge
    * of a centred column as wide as the widest item.
    */
   public int alignment = 1;

   public ItemGroup() {
      items = new Vector();
   }

   public final void addItem(AttachedActor item) {
      items.addElement(item);
      item.owner = this;
   }

   public final void selectPrevious() {
      // Tries at most twice the item count steps, so a list with nothing selectable stops instead
      // of looping; it expects at least one item. Example: with 3 items and index 0, -1 wraps to
      // 2, and if item 2 is hidden the next try lands on 1.
      int attempts = items.size() * 2;
      AttachedActor item;
      do {
         selectedIndex--;
         items.size();
         while (selectedIndex < 0) {
            // Adds the item count; the subtraction and addition of 1 cancel out.
            selectedIndex += items.size() - 1 - 0 + 1;
         }
         
         while (selectedIndex > items.size() - 1) {
            selectedIndex -= items.size() - 1 - 0 + 1;
         }
         
         item = (AttachedActor)items.elementAt(selectedIndex);
      } while (--attempts > 0 && (!item.selectable || item.hidden));
   }

   public final void selectNext() {
      int attempts = items.size() * 2;
      AttachedActor item;
      do {
         selectedIndex++;
         items.size();
         while (selectedIndex < 0) {
            selectedIndex += items.size() - 1 - 0 + 1;
         }
         
         while (selectedIndex > items.size() - 1) {
            selectedIndex -= items.size() - 1 - 0 + 1;
         }
         
         item = (AttachedActor)items.elementAt(selectedIndex);
      } while (--attempts > 0 && (!item.selectable || item.hidden));
   }

   private void activateSelected() {
      ((AttachedActor)items.elementAt(selectedIndex)).activate();
   }

   public final void reset() {
      // Stepping back first makes the loop test the current index before moving on, so a
      // selectable current item stays selected.
      selectedIndex--;
      int attempts = items.size() * 2;
      AttachedActor item;
      do {
         selectedIndex++;
         items.size();
         while (selectedIndex < 0) {
            selectedIndex += items.size() - 1 - 0 + 1;
         }
         
         while (selectedIndex > items.size() - 1) {
            selectedIndex -= items.size() - 1 - 0 + 1;
         }
         
         item = (AttachedActor)items.elementAt(selectedIndex);
      } while (--attempts > 0 && (!item.selectable || item.hidden));

      for (int i = 0; i < items.size(); i++) {
         AttachedActor actor = (AttachedActor)items.elementAt(i);
         actor.update();
      }

      updateLayout();
   }

   public final void onExit() {
   }

   public final void updateLayout() {
      int itemCount = items.size();
      int totalHeight = 0;
      int visibleCount = 0;
      short maxWidth = 0;

      for (int i = 0; i < itemCount; i++) {
         AttachedActor actor = (AttachedActor)items.elementAt(i);
         Drawable item = actor;
         if (!actor.hidden) {
            totalHeight += item.bounds.height;
            if (item.bounds.width > maxWidth) {
               maxWidth = item.bounds.width;
            }

            visibleCount++;
         }
      }

      // free vertical space is spread evenly above, between and below the items
      int spacing;
      // Example: height 100 with two visible items 20 high gives a gap of (100 - 40) / 3 = 20,
      // placing the items at 20 and 60 from the top.
      int currentY = spacing = (this.bounds.height - totalHeight) / (visibleCount + 1);

      for (int i = 0; i < itemCount; i++) {
         AttachedActor actor = (AttachedActor)items.elementAt(i);
         Drawable item = actor;
         if (!actor.hidden) {
            ShortRect r = item.bounds;
            if ((this.alignment & 1) != 0) {
               r.originX = (short)(this.bounds.originX + (this.bounds.width - r.width) / 2);
            } else if ((this.alignment & 512) != 0) {
               r.originX = (short)(this.bounds.originX + (this.bounds.width - r.width));
            } else {
               r.originX = (short)(this.bounds.originX + (this.bounds.width - maxWidth) / 2);
            }

            r.originY = (short)(this.bounds.originY + currentY);
            currentY += r.height + spacing;
         }
      }
   }

   public final void paint(Graphics g) {
      int itemCount = items.size();

      for (int i = 0; i < itemCount; i++) {
         AttachedActor actor = (AttachedActor)items.elementAt(i);
         Drawable item = actor;
         if (!actor.hidden) {
            item.paint(g);
         }
      }
   }

   public final void tick() {
      // One action per tick, tested in this order: key mask 1 selects the previous item, 8 the
      // next one, and 32784 activates the selected item.
      if (isKeyPressed(1)) {
         this.selectPrevious();
      } else if (isKeyPressed(8)) {
         this.selectNext();
      } else if (isKeyPressed(32784)) {
         this.activateSelected();
      }
   }
}
