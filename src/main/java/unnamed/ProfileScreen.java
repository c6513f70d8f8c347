/*
 * Edits the player's six-character name and portrait. In mode 0 a doubled charset scrolls under a
 * fixed centre cell: tick moves scrollOffset through a fractional accumulator, paint draws the
 * strip shifted by that amount, and handleInput writes the centred character at the cursor. Mode 1
 * cycles portraitIndex through 7..15. Confirming stores the portrait and the trimmed name in
 * PlayerSelect; cancelling restores the portrait captured by reset. reset relies on the labels and
 * picker that initScreen builds.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// profile editor: name entry from a scrolling character strip and portrait selection
public final class ProfileScreen extends GridPanel {
	/**
	 * Kept at six characters by reset and handleInput, to match nameChars.
	 */
	public String profileName = "      ";
	public static int portraitIndex;
	/**
	 * Scratch buffer, shared across instances, for rebuilding the name one character at a time.
	 */
	private static char[] nameChars = new char[6];

	public int scrollOffset = 0;
	public int cursor = 0;
	public int[] slotIds = new int[6];
	public int cellSize;
	public int centerIndex = 0;
	public int mode = 0;
	public int highlightColor = 0x7F7FFF;
	private BitmapFont font;
	public TextLabel editProfileButton;
	public TextLabel portraitButton;
	public TextLabel nameButton;
	public TextLabel nameField;
	public Spinner portraitPicker;
	public static Image currentPortrait;
	public static Image savedPortrait;
	private String charset = "";
	private int charsetLength = 0;
	private String visibleText;
	private ShortRect scrollRect = new ShortRect(0, 0, 0, 0);
	private int visibleCount;
	private Drawable charStrip;
	public SpriteSheet portraitImage;
	private boolean initialized;
	/**
	 * Strip scroll state with 16 fractional bits, shared across instances; scrollSpeed goes back
	 * to 3<<20 whenever scrolling stops.
	 */
	private static int scrollAccum = 0;
	private static int scrollDirection = 0;
	private static int scrollSpeed = 3<<20;
	
	public ProfileScreen() {
		// Twelve grid rows; initScreen places cells only on the even rows.
		super(12);
		initialized = false;
		charStrip = new Drawable();
		for (int i = 0; i < 6; i++) {
			slotIds[i] = -1;
		}
	}

	// creates the labels, the name field and the portrait picker and places them in the grid
	public final void initScreen() {
		this.portraitImage = PlayerSelect.portraitImage;
		this.font = GameCanvas.smallFont;
		this.cellSize = font.maxGlyphWidth;
		this.editProfileButton = new TextLabel(this.font, "EDIT PROFILE");
		this.nameButton = new TextLabel(this.font, "NAME");
		this.nameField = new TextLabel(this.font, this.profileName, this.font.maxGlyphWidth);
		this.charStrip.bounds.height = this.font.getLineHeight();
		this.portraitButton = new TextLabel(this.font, "PORTRAIT");
		this.portraitPicker = new FramedItem(this.portraitImage, portraitIndex);
		this.setRowLayout(0, 1, -1, 0);
		this.setRowLayout(1, 1, 1, 0);
		this.setRowLayout(2, 1, -1, 0);
		this.setRowLayout(3, 1, 1, 0);
		this.setRowLayout(4, 1, -1, 0);
		this.setRowLayout(5, 1, 1, 0);
		this.setRowLayout(6, 1, -1, 0);
		this.setRowLayout(7, 1, 1, 0);
		this.setRowLayout(8, 1, -1, 0);
		this.setRowLayout(9, 1, 1, 0);
		this.setRowLayout(10, 1, -1, 0);
		this.setRowLayout(11, 1, 1, 0);
		this.setCell(0, 0, this.editProfileButton, -1, 0);
		this.setCell(2, 0, this.nameButton, -1, 0);
		this.setCell(4, 0, this.nameField, -1, 0);
		this.setCell(6, 0, this.charStrip, 1, 0);
		this.setCell(8, 0, this.portraitButton, -1, 0);
		this.setCell(10, 0, this.portraitPicker, 1, 3);
		this.updateLayout();
	}

	public final void onExit() {
		PlayerSelect.portraitImage.releaseImages();
	}

	public final void updateLayout() {
		// The panel is widened to fit the longer header label and pinned to the right edge of the
		// screen.
		short minWidth = MathUtil.max(this.editProfileButton.bounds.width, this.portraitButton.bounds.width);
		if (this.bounds.width < minWidth) {
			this.bounds.width = minWidth;
			this.bounds.originX = (short)(Screen.width - minWidth);
		}
		super.updateLayout();
		this.scrollRect.originX = 0;
		this.scrollRect.originY = this.charStrip.bounds.originY;
		this.scrollRect.width = this.charStrip.bounds.width;
		this.scrollRect.height = this.charStrip.bounds.height;
		// visibleCount is the number of whole cells that fit, and centerIndex is the middle one.
		// Example: width 80 with cellSize 8 gives 10 cells and a centre of 5.
		this.visibleCount = this.bounds.width / this.cellSize;
		this.centerIndex = this.bounds.width / this.cellSize / 2;
	}

	public final void reset() {
		// Pairs with onExit, which releases the same portrait images.
		this.portraitImage.reloadImages();
		this.charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&()*+.:;<=>[]";
		this.charsetLength = this.charset.length();
		// Doubling lets a substring start at any offset up to charsetLength - 1 and still take
		// visibleCount + 6 characters, as long as that count is at most 53.
		this.charset = new StringBuffer().append(this.charset).append(this.charset).toString();
		this.visibleText = this.charset.substring(this.scrollOffset, this.scrollOffset + this.visibleCount + 6);
		if (!this.initialized) {
			// Portrait and name come from PlayerSelect. The name is padded with spaces or cut to
			// six characters, so "AL" becomes "AL" followed by four spaces.
			portraitIndex = MathUtil.clamp(PlayerSelect.selectedPlayer, 7, 15);
			this.profileName = PlayerSelect.playerNames[0];
			while (this.profileName.length() < 6) {
				this.profileName = new StringBuffer().append(this.profileName).append(" ").toString();
			}
			while (this.profileName.length() > 6) {
				this.profileName = this.profileName.substring(0, 6);
			}
		}
		this.initialized = false;
		this.editProfileButton.setText("EDIT PROFILE");
		this.nameButton.setText("NAME");
		this.nameField.setText(this.profileName);
		this.portraitButton.setText("PORTRAIT");
		this.portraitPicker.index = portraitIndex;
		this.portraitPicker.update();
		this.updateLayout();
		this.cursor = 0;
		// Starting at -centerIndex and wrapping puts charset[0] in the centre cell. Example:
		// centerIndex 5 gives offset 48, and the centre character is charset[53], which is 'A'
		// again.
		this.scrollOffset = -this.centerIndex;
		while (this.scrollOffset < 0) {
			this.scrollOffset += this.charsetLength - 1 - 0 + 1;
		}
		while (this.scrollOffset > this.charsetLength - 1) {
			this.scrollOffset -= this.charsetLength - 1 - 0 + 1;
		}
		this.visibleText = this.charset.substring(this.scrollOffset, this.scrollOffset + this.visibleCount);
		this.scrollRect.width = this.font.measureWidth(this.visibleText);
		// Snapshot restored by the cancel key in mode 1.
		savedPortrait = currentPortrait;
	}

	public final void paint(Graphics g) {
		if (this.mode == 0) {
			short h;
			int x;
			// ProgressBar.paint narrows the clip and raises this flag, so the clip is widened here
			// before the boxes are drawn.
			if(SpriteSheet.clipReset) {
				g.setClip(0, 0, Screen.width*2, Screen.height*2);
				SpriteSheet.clipReset = false;
			}
			h = this.nameField.bounds.height;
			// Each highlight is a black box with a colour box inset one pixel; the first marks the
			// strip's centre cell and the second the cursor slot.
			x = this.bounds.originX + this.cellSize * this.centerIndex + (this.centerIndex - 1) * this.font.letterSpacing;
			g.setColor(0);
			g.fillRect(x - 1, this.bounds.originY + this.scrollRect.originY - Screen.scale(2), this.cellSize, h + Screen.scale(4) - 2);
			g.setColor(this.highlightColor);
			g.fillRect(x, this.bounds.originY + this.scrollRect.originY - Screen.scale(2) + 1, this.cellSize - 2, h + Screen.scale(4) - 4);
			x = this.bounds.originX + this.nameField.bounds.originX + this.cursor * this.cellSize + (this.cursor - 1) * this.font.letterSpacing;
			g.setColor(0);
			g.fillRect(x - 1, this.bounds.originY + this.nameField.bounds.originY - Screen.scale(2), this.cellSize, h + Screen.scale(4) - 2);
			g.setColor(this.highlightColor);
			g.fillRect(x, this.bounds.originY + this.nameField.bounds.originY - Screen.scale(2) + 1, this.cellSize - 2, h + Screen.scale(4) - 4);
		}
		super.paint(g);
		int frame = GameMenu.isBlinkOn() ? 1 : 0;
		if (this.mode == 0) {
			short savedX = this.scrollRect.originX;
			// Only the integer part of scrollAccum moves the text, truncated toward zero for
			// negatives; originX is restored afterwards so the shift does not build up across
			// frames.
			this.scrollRect.originX += (short)(scrollAccum < 0 ? -(-scrollAccum >> 16) : scrollAccum >> 16);
			// scrollRect is held relative to the panel and moved to screen coordinates only for
			// this draw.
			this.scrollRect.translate(this.bounds);
			this.font.drawTextSpaced(g, this.visibleText, this.scrollRect.originX, this.scrollRect.originY, this.scrollRect, this.cellSize);
			this.scrollRect.untranslate(this.bounds);
			this.scrollRect.originX = savedX;
		} else {
			// Portrait mode draws blinking arrows on either side of the picker, 4 pixels away and
			// vertically centred on it.
			GameMenu.leftArrowImage.drawFrame(g, frame, this.bounds.originX + this.portraitPicker.bounds.originX - GameMenu.leftArrowImage.getFrameWidth(0) - 4, this.bounds.originY + this.portraitPicker.bounds.originY + this.portraitPicker.bounds.height/2 - GameMenu.leftArrowImage.getFrameHeight(0)/2);
			GameMenu.rightArrowImage.drawFrame(g, frame, this.bounds.originX + this.portraitPicker.bounds.originX + this.portraitPicker.bounds.width + 4, this.bounds.originY + this.portraitPicker.bounds.originY + this.portraitPicker.bounds.height/2 - GameMenu.rightArrowImage.getFrameHeight(0)/2);
		}
	}

	public final void tick() {
		super.tick();
		this.handleInput();
		if (this.mode == 0) {
			// held comes from key code 6; without it, a scroll stops after one step.
			boolean held = BaseScreen.isKeyDown(6);
			if (BaseScreen.isKeyDown(2)) {
				scrollDirection = 1;
			}
			if (BaseScreen.isKeyDown(4)) {
				scrollDirection = -1;
			}
			// One character step, cell width plus letter spacing, in scrollAccum's units; cellSize
			// 8 and spacing 1 give 9<<16.
			int step = this.cellSize + this.font.letterSpacing < 0 ? -(-(this.cellSize + this.font.letterSpacing) << 16) : this.cellSize + this.font.letterSpacing << 16;
			if (scrollDirection != 0) {
				if (scrollDirection == 1) {
					scrollAccum += MathUtil.mul(Application.frameTicks, scrollSpeed);
				} else {
					scrollAccum -= MathUtil.mul(Application.frameTicks, scrollSpeed);
				}
				// A positive accumulation shows earlier characters, so the offset falls. While
				// held, speed grows by 24<<16 per step, in units of 1<<16 going 48, 72, 96, 120,
				// 144, where it stops because it is now at least 8<<20.
				while (scrollAccum > step) {
					scrollAccum -= step;
					this.scrollOffset--;
					if (!held) {
						scrollDirection = 0;
						scrollAccum = 0;
					} else if (scrollSpeed < 8<<20) {
						scrollSpeed += 24<<16;
					}
				}
				while (scrollAccum < 0) {
					scrollAccum += step;
					this.scrollOffset++;
					if (!held) {
						scrollDirection = 0;
						scrollAccum = 0;
						scrollOffset--;
					} else if (scrollSpeed < 8<<20) {
						scrollSpeed += 24<<16;
					}
				}
			}
			if (scrollDirection == 0) {
				scrollSpeed = 3<<20;
			}
			// Wrapping into 0..charsetLength-1 keeps the substring below inside the doubled
			// charset.
			while (this.scrollOffset < 0) {
				this.scrollOffset += this.charsetLength - 1 - 0 + 1;
			}
			while (this.scrollOffset > this.charsetLength - 1) {
				this.scrollOffset -= this.charsetLength - 1 - 0 + 1;
			}
			this.visibleText = this.charset.substring(this.scrollOffset, this.scrollOffset + this.visibleCount + 6);
			this.scrollRect.width = this.font.measureWidth(this.visibleText);
		}
	}

	public final void handleInput() {
		if (this.mode == 0) {
			// Key 16 writes the centred character at the cursor. At cursor 0 the old name is first
			// replaced by spaces. Example: cursor 0 with 'B' centred gives "B" plus five spaces
			// and cursor 1.
			if (BaseScreen.isKeyPressed(16)) {
				if (this.cursor == 6) {
					this.mode++;
					return;
				}
				if (this.cursor == 0) {
					"      ".getChars(0, 6, nameChars, 0);
				} else {
					this.profileName.getChars(0, this.profileName.length(), nameChars, 0);
				}
				nameChars[this.cursor] = this.visibleText.charAt(this.centerIndex);
				this.profileName = new String(nameChars);
				this.cursor = MathUtil.clamp(this.cursor + 1, 0, 6);
				this.nameField.setText(this.profileName);
				if (this.cursor == 6) {
					this.mode++;
				}
			}
			if (BaseScreen.isKeyPressed(32768)) {
				// Returning here keeps the same press from also confirming in mode 1 below.
				this.mode++;
				return;
			}
			if (BaseScreen.isKeyPressed(65536)) {
				// Backspace: at cursor 0 it blanks the whole name; otherwise it steps the cursor
				// back and blanks that slot.
				if (this.cursor == 0) {
					"      ".getChars(0, 6, nameChars, 0);
				} else {
					this.cursor = MathUtil.clamp(this.cursor - 1, 0, 5);
					this.profileName.getChars(0, this.profileName.length(), nameChars, 0);
					nameChars[this.cursor] = ' ';
				}
				this.profileName = new String(nameChars);
				this.nameField.setText(this.profileName);
			}
		}
		if (BaseScreen.isKeyPressed(8)) {
			if (this.mode < 1) {
				this.mode++;
			}
		}
		if (BaseScreen.isKeyPressed(1)) {
			if (this.mode > 0) {
				this.mode--;
			}
		}
		if (this.mode == 1) {
			if (BaseScreen.isKeyPressed(2)) {
				portraitIndex--;
			}
			if (BaseScreen.isKeyPressed(4)) {
				portraitIndex++;
			}
			// Wraps within the nine portraits 7..15, so 6 becomes 15 and 16 becomes 7.
			while (portraitIndex < 7) {
				portraitIndex += 9;
			}
			while (portraitIndex > 15) {
				portraitIndex -= 9;
			}
			this.portraitPicker.index = portraitIndex;
			if (BaseScreen.isKeyPressed(32768)) {
				PlayerSelect.selectPlayer(portraitIndex);
				// A blank name leaves the stored name and surname as they were; otherwise both
				// receive the trimmed name.
				if (this.profileName.trim().length() > 0) {
					PlayerSelect.playerNames[0] = this.profileName.trim();
					PlayerSelect.playerSurnames[0] = this.profileName.trim();
				}
				((GameCanvas)GameMenu.instance).goBack(true);
			}
			if (BaseScreen.isKeyPressed(65536)) {
				currentPortrait = savedPortrait;
				((GameCanvas)GameMenu.instance).goBack(true);
			}
		}
	}
}
