/*
 * Rectangle stored as shorts; the constructor narrows its int arguments with a cast, so values
 * outside the short range wrap.
 */
package unnamed;

// rectangle with short-based coordinates for positioning
public final class ShortRect {
	public short originX;
	public short originY;
	public short width;
	public short height;

	public ShortRect(int x, int y, int w, int h) {
		this.originX = (short)x;
		this.originY = (short)y;
		this.width = (short)w;
		this.height = (short)h;
	}

	/**
	 * Moves this origin by another rectangle's origin; untranslate undoes the move.
	 */
	public final void translate(ShortRect other) {
		this.originX += other.originX;
		this.originY += other.originY;
	}

	public final void untranslate(ShortRect other) {
		this.originX -= other.originX;
		this.originY -= other.originY;
	}
}
