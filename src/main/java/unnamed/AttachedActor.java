package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a child drawable, drawing it clipped to this node's bounds,
 * and reports activation to the owner's scene.
 */
public final class AttachedActor extends Drawable {
	/**
	 * @see BaseScreen
	 */
	public BaseScreen owner;
	/**
	 * The drawable attached to this node.
	 */
	public Drawable child;

	public boolean mirrored = false;

	/**
	 * Whether activation sends events to the owner's scene.
	 */
	public boolean attached = false;

	/**
	 * Screen that is toggled on when this node is activated, if any
	 */
	public BaseScreen anchor = null;
	
	public ShortRect savedBox;
	public ShortRect tempBox = new ShortRect(0,0,0,0);

	/**
	 * @see AttachedActor#AttachedActor(boolean)
	 */
	public AttachedActor(BaseScreen callback) {
		anchor = callback;
		attached = true;
	}
	/**
	 * Create a new attachment
	 * @param explicit whether activation sends events
	 */
	public AttachedActor(boolean explicit) {
		attached = explicit;
	}

	/**
	 * Updates the child if one is present and takes over its size.
	 */
	public final void update() {
		if (child != null) {
            child.update();
            bounds.width = child.bounds.width;
            bounds.height = child.bounds.height;
        }
	}

	/**
	 * Positions the child inside of the attachment box before drawing.
	 */
	public final void paint(Graphics g) {
		if (child != null) {
			savedBox = child.bounds;
			tempBox.originX = (short)(bounds.originX + child.bounds.originX);
			tempBox.originY = (short)(bounds.originY + child.bounds.originY);
			tempBox.width = (short)(MathUtil.min(tempBox.originX + child.bounds.width, bounds.originX + bounds.width) - tempBox.originX);
			tempBox.height = (short)(MathUtil.min(tempBox.originY + child.bounds.height, bounds.originY + bounds.height) - tempBox.originY);
			
			child.bounds = tempBox;
			child.paint(g);
			
			child.bounds = savedBox;
		}
	}

	/**
	 * Sends a message if attached, and also sets the target anchor to active.
	 */
	public final void attach() {
		if (attached) {
			owner.scene.onItemEvent(owner, this);
			if (anchor != null) {
				owner.scene.onToggleEvent(anchor, true);
			}
		}
	}
}
