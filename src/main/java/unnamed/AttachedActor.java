package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a child drawable, drawing it clipped to this node's bounds,
 * and reports activation to the owner's listener.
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

	public boolean hidden = false;

	/**
	 * Whether the item can be selected; only then activation sends events to the owner's listener.
	 */
	public boolean selectable = false;

	/**
	 * Screen that is toggled on when this node is activated, if any
	 */
	public BaseScreen linkedScreen = null;
	
	public ShortRect savedBox;
	public ShortRect tempBox = new ShortRect(0,0,0,0);

	/**
	 * @see AttachedActor#AttachedActor(boolean)
	 */
	public AttachedActor(BaseScreen screen) {
		linkedScreen = screen;
		selectable = true;
	}
	/**
	 * Create a new attachment
	 * @param explicit whether activation sends events
	 */
	public AttachedActor(boolean explicit) {
		selectable = explicit;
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
			// savedBox keeps the child's own bounds object so it can be put back after painting.
			// The child sees the screen-placed tempBox only during its paint call.
			savedBox = child.bounds;
			tempBox.originX = (short)(bounds.originX + child.bounds.originX);
			tempBox.originY = (short)(bounds.originY + child.bounds.originY);
			// Width is cut at this node's right edge. For example, bounds (10, w50) and child (20,
			// w60) give origin 30 and width min(90, 60) - 30 = 30. The width goes negative when
			// the child starts past the edge.
			tempBox.width = (short)(MathUtil.min(tempBox.originX + child.bounds.width, bounds.originX + bounds.width) - tempBox.originX);
			tempBox.height = (short)(MathUtil.min(tempBox.originY + child.bounds.height, bounds.originY + bounds.height) - tempBox.originY);
			
			child.bounds = tempBox;
			child.paint(g);
			
			child.bounds = savedBox;
		}
	}

	/**
	 * Sends a message if selectable, and also sets the linked screen to active.
	 */
	public final void activate() {
		if (selectable) {
			// owner must be set before a selectable node is activated.
			owner.listener.onItemEvent(owner, this);
			if (linkedScreen != null) {
				owner.listener.onShowScreen(linkedScreen, true);
			}
		}
	}
}
