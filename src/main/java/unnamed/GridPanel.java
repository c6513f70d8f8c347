/*
 * Lays out child drawables in rows and columns, then paints and ticks them. Each row is sized with
 * setRowLayout and then filled with setCell. updateLayout splits the panel height among rows and
 * each row's width among its cells by weight; a negative weight means a fixed size taken from the
 * children. Cell bounds stay relative to the panel origin, and paint shifts and clips them to the
 * panel only while each child paints. Nested BaseScreen children are laid out, ticked and exited
 * recursively.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GridPanel extends BaseScreen {
   /**
    * Rows of children; a row stays null until setRowLayout gives it columns, and every pass skips
    * null rows.
    */
   public Drawable[][] cells;
   /**
    * Per-cell weight: a non-negative weight shares the row's free width, and a negative one keeps
    * the child's own width.
    */
   public int[][] weights;
   /**
    * Per-cell flags: bit 1 centres the child horizontally and keeps its width, and bit 2 centres
    * it vertically and keeps its height; without them the child is stretched to its slot.
    */
   public int[][] flags;
   /**
    * Per-row weight: a non-negative weight shares the free height, and a negative one sizes the
    * row to its tallest child; 0 also keeps the row from being painted.
    */
   public int[] rowWeights;
   public int[] minSizes;
   public int rows;
   public ShortRect savedBounds;
   /**
    * Shared scratch rect lent to each child as its bounds during paint, while savedBounds holds
    * the child's own rect.
    */
   public ShortRect tempBounds = new ShortRect(0, 0, 0, 0);

   public GridPanel(int numRows) {
      this.rows = numRows;
      this.cells = new Drawable[this.rows][];
      this.weights = new int[this.rows][];
      this.flags = new int[this.rows][];
      this.rowWeights = new int[this.rows];
      this.minSizes = new int[this.rows];
   }

   /**
    * Must run for a row before setCell on it: it allocates the row's cell, weight and flag arrays,
    * sets every column weight to 1 and drops any cells already set.
    */
   public final void setRowLayout(int rowIndex, int columns, int weight, int minSize) {
      this.rowWeights[rowIndex] = weight;
      this.minSizes[rowIndex] = minSize;
      this.weights[rowIndex] = new int[columns];

      for (int i = 0; i < columns; i++) {
         this.weights[rowIndex][i] = 1;
      }

      this.flags[rowIndex] = new int[columns];
      this.cells[rowIndex] = new Drawable[columns];
   }

   /**
    * Changes only the row's weight and minimum and keeps its cells.
    */
   public final void setRowSize(int rowIndex, int weight, int minSize) {
      this.rowWeights[rowIndex] = weight;
      this.minSizes[rowIndex] = minSize;
   }

   public final void setCell(int row, int column, Drawable widget, int weight, int flag) {
      this.weights[row][column] = weight;
      this.flags[row][column] = flag;
      this.cells[row][column] = widget;
   }

   public void reset() {
      this.updateLayout();
   }

   /**
    * Passes onExit to each BaseScreen child; plain drawables are skipped.
    */
   public void onExit() {
      for (int i = 0; i < this.rows; i++) {
         if (this.cells[i] != null) {
            for (int j = 0; j < this.cells[i].length; j++) {
               Drawable cell = this.cells[i][j];
               if (cell instanceof BaseScreen) {
                  ((BaseScreen)cell).onExit();
               }
            }
         }
      }
   }

   public void updateLayout() {
      try {
         int totalRowWeight = 0;

         for (int r = 0; r < this.rows; r++) {
            // Only non-negative weights count toward the share total; negative ones mark
            // auto-height rows.
            if (this.rowWeights[r] >= 0) {
               totalRowWeight += this.rowWeights[r];
            }
         }

         int[] rowY = new int[this.rows];
         int[] rowHeight = new int[this.rows];

         int rowWeightOffset = 0;
         int autoHeightTotal = 0;
         short availableHeight = this.bounds.height;

         // rows with a negative weight take the height of their tallest cell
         for (int row = 0; row < this.rows; row++) {
            int rowMax = 0;
            if (this.cells[row] != null) {
               for (int c = 0; c < this.cells[row].length; c++) {
                  if (this.cells[row][c] != null) {
                     try {
                        // update runs on each child first so its bounds are current before
                        // measuring; a child that throws is skipped and adds nothing to the row
                        // height.
                        this.cells[row][c].update();
                        rowMax = MathUtil.max(rowMax, this.cells[row][c].bounds.height);
                     } catch (Exception e) {
                     }
                  }
               }
            }

            if (this.rowWeights[row] < 0) {
               autoHeightTotal += rowMax;
            }
         }

         int remainingHeight;
         // If the auto rows fill the panel exactly or no row has weight, weighted rows get
         // nothing, the panel height shrinks to the sum of the auto rows, and the total becomes 1
         // to avoid dividing by zero.
         if ((remainingHeight = availableHeight - autoHeightTotal) == 0 || totalRowWeight == 0) {
            remainingHeight = 0;
            this.bounds.height = (short)autoHeightTotal;
            totalRowWeight = 1;
         }

         int yOffset = 0;

         for (int r = 0; r < this.rows; r++) {
            // Row edges come from cumulative weight, so each row ends exactly where the next
            // begins and rounding leaves no gaps. Example: height 100 and weights 1, -1 (tallest
            // child 20), 3 give a total of 4 and 80 free pixels, so rows start at 0, 20 and 40
            // with heights 20, 20 and 60.
            rowY[r] = yOffset + rowWeightOffset * remainingHeight / totalRowWeight;

            if (this.rowWeights[r] >= 0) {
               rowWeightOffset += this.rowWeights[r];
            } else {
               int rowMax = 0;
               if (this.cells[r] != null) {
                  for (int col = 0; col < this.cells[r].length; col++) {
                     if (this.cells[r][col] != null) {
                        rowMax = MathUtil.max(rowMax, this.cells[r][col].bounds.height);
                     }
                  }
               }

               yOffset += rowMax;
            }

            rowHeight[r] = yOffset + rowWeightOffset * remainingHeight / totalRowWeight - rowY[r];
         }

         int maxWidth = 0;

         for (int r = 0; r < this.rows; r++) {
            if (this.weights[r] != null) {
               int totalWeight = 0;
               int fixedWidth = 0;
               int weightOffset = 0;
               short availableWidth = this.bounds.width;

               for (int c = 0; c < this.weights[r].length; c++) {
                  if (this.weights[r][c] >= 0) {
                     totalWeight += this.weights[r][c];
                  } else {
                     // Fixed-width cells keep their current width, and the rest of the row width
                     // is shared by weight.
                     fixedWidth += this.cells[r][c].bounds.width;
                  }
               }

               int remainingWidth;
               // A row with both free width and weights spans the panel width; otherwise only its
               // fixed widths count toward maxWidth, which the panel width takes at the end when
               // it is non-zero.
               if ((remainingWidth = availableWidth - fixedWidth) != 0 && totalWeight != 0) {
                  maxWidth = this.bounds.width;
               } else {
                  remainingWidth = 0;
                  maxWidth = MathUtil.max(maxWidth, fixedWidth);
                  totalWeight = 1;
               }

               try {
                  int layoutX = 0;
                  for (int c = 0; c < this.weights[r].length; c++) {
                     Drawable cell = this.cells[r][c];
                     if (cell != null) {
                        // Column edges use the same cumulative scheme as rows, with fixed widths
                        // added through layoutX.
                        int tryX = weightOffset * remainingWidth / totalWeight + layoutX;
                        int tryY = rowY[r];

                        if (this.weights[r][c] >= 0) {
                           weightOffset += this.weights[r][c];
                        } else {
                           layoutX += cell.bounds.width;
                        }

                        int tryWidth = weightOffset * remainingWidth / totalWeight + layoutX - tryX;
                        int tryHeight = rowHeight[r];
                        if ((this.flags[r][c] & 2) != 0) {
                           if (tryHeight - cell.bounds.height > 0) {
                              cell.bounds.originY = (short)(tryY + (tryHeight - cell.bounds.height) / 2);
                           } else {
                              cell.bounds.originY = (short)tryY;
                           }
                        } else {
                           cell.bounds.originY = (short)tryY;
                           cell.bounds.height = (short)tryHeight;
                        }

                        if ((this.flags[r][c] & 1) != 0) {
                           if (tryWidth - cell.bounds.width > 0) {
                              cell.bounds.originX = (short)(tryX + (tryWidth - cell.bounds.width) / 2);
                           } else {
                              cell.bounds.originX = (short)tryX;
                           }
                        } else {
                           cell.bounds.originX = (short)tryX;
                           cell.bounds.width = (short)tryWidth;
                        }

                        // Nested panels lay out their own children again inside their new bounds.
                        if (cell instanceof BaseScreen) {
                           ((BaseScreen)cell).updateLayout();
                        }
                     } else {
                        // An empty slot still uses up its weight and leaves a gap.
                        weightOffset += this.weights[r][c];
                     }
                  }
               } catch (Exception e) {
               }
            }
         }

         if (maxWidth != 0) {
            this.bounds.width = (short)maxWidth;
         }
      } catch (Exception e) {
      }
   }

   public void paint(Graphics g) {
      for (int row = 0; row < this.rows; row++) {
         if (this.cells[row] != null && this.rowWeights[row] != 0) {
            for (int col = 0; col < this.cells[row].length; col++) {
               Drawable cell = this.cells[row][col];
               try {
                  if (cell != null) {
                     this.savedBounds = cell.bounds;

                     // Translates the child's relative bounds by the panel origin and cuts width
                     // and height at the panel's right and bottom edges; the left and top edges
                     // are not clipped.
                     this.tempBounds.originX = (short)(this.bounds.originX + cell.bounds.originX);
                     this.tempBounds.originY = (short)(this.bounds.originY + cell.bounds.originY);
                     this.tempBounds.width = (short)(MathUtil.min(this.tempBounds.originX + cell.bounds.width, this.bounds.originX + this.bounds.width) - this.tempBounds.originX);
                     this.tempBounds.height = (short)(MathUtil.min(this.tempBounds.originY + cell.bounds.height, this.bounds.originY + this.bounds.height) - this.tempBounds.originY);

                     // The child paints with the temporary rect and then gets its own rect back,
                     // so its layout position stays relative.
                     cell.bounds = this.tempBounds;
                     cell.paint(g);
                     cell.bounds = this.savedBounds;
                  }
               } catch (Exception e) {
               }
            }
         }
      }
   }

   /**
    * Only BaseScreen children receive tick.
    */
   public void tick() {
      for (int row = 0; row < this.rows; row++) {
         if (this.cells[row] != null) {
            for (int col = 0; col < this.cells[row].length; col++) {
               Drawable cell;
               if ((cell = this.cells[row][col]) != null && cell instanceof BaseScreen) {
                  ((BaseScreen)cell).tick();
               }
            }
         }
      }
   }
}
