/*
 * Draws a framed track and a thumb whose offset and length are position and pageSize, scaled from
 * total to the inner width or height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// bar with a thumb sized pageSize/total at position; horizontal when direction is 1, otherwise vertical
public final class ProgressBar extends Drawable {
	private int direction;
	public int total = Screen.height;
	public int position = 0;
	public int pageSize = Screen.height;
	public int frameColor = -5263441;
	public int trackColor = -5263441;
	public int thumbColor = -1;
	public int borderWidth = 1;
	public boolean visible = true;

	public ProgressBar(int direction) {
		this.direction = direction;
	}

	public final void setPosition(int pos) {
		// The upper bound total - pageSize keeps the thumb's far end within total.
		this.position = MathUtil.clamp(pos, 0, this.total - this.pageSize);
	}

	public final void paint(Graphics g) {
		// The bar is hidden when everything fits or total is not positive, which also keeps the
		// divisions below from dividing by zero.
		if (this.total < this.pageSize || this.total <= 0) {
			this.visible = false;
			return;
		}
		g.setClip(this.bounds.originX, this.bounds.originY, this.bounds.width, this.bounds.height);
		// Flags that the clip was narrowed, so later painters can widen it again.
		SpriteSheet.clipReset = true;
		g.setColor(this.frameColor);
		// The border is drawn as borderWidth nested one-pixel rectangles.
		for (int i = 0; i < this.borderWidth; i++) {
			g.drawRect(this.bounds.originX + i, this.bounds.originY + i, this.bounds.width - 1 - i * 2, this.bounds.height - 1 - i * 2);
		}
		g.setColor(this.trackColor);
		g.fillRect(this.bounds.originX + this.borderWidth, this.bounds.originY + this.borderWidth, this.bounds.width - this.borderWidth * 2, this.bounds.height - this.borderWidth * 2);
		g.setColor(this.thumbColor);
		if (this.direction == 1) {
			// Example: inner width 100, total 200, pageSize 50 and position 100 give a thumb that
			// starts 50 pixels in and is 25 pixels wide.
			g.fillRect(this.bounds.originX + this.borderWidth + this.position * (this.bounds.width - this.borderWidth * 2) / this.total, this.bounds.originY + this.borderWidth, this.pageSize * (this.bounds.width - this.borderWidth * 2) / this.total, this.bounds.height - this.borderWidth * 2);
		} else {
			g.fillRect(this.bounds.originX + this.borderWidth, this.bounds.originY + this.borderWidth + this.position * (this.bounds.height - this.borderWidth * 2) / this.total, this.bounds.width - this.borderWidth * 2, this.pageSize * (this.bounds.height - this.borderWidth * 2) / this.total);
		}
		this.visible = true;
	}
}
