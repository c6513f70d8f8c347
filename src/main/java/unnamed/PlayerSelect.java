/*
 * Rival-selection screen laid out as a five-row grid: heading, player-one name, two portraits with
 * a VS label between, rival name, and a panel of the rival's stat bars. Static tables map a
 * position in playerOrder to a player number, a player number to a rating band and so to a row of
 * playerStats, and an index to a portrait frame through two bit masks of player numbers that
 * selectPlayer rebuilds. reset rebuilds the selection and loads the portrait images, tick moves
 * selectedIndex with the left and right keys and confirms, and confirmChoice sets the opponent,
 * fills portraitBuffer through updatePortraits and starts the game. onExit releases the images
 * again.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelect extends GridPanel
{
    public Spinner playerPortrait;
    public Spinner rivalPortrait;
    
    public TextLabel headingLabel;
    public TextLabel player1Name;
    public TextLabel vsLabel;
    public TextLabel player2Name;
    
    /**
     * Anonymous panel built in the constructor; it shows the rival's stats only.
     */
    public Drawable statsPanel;
    
    public static SpriteSheet portraitImage;
    public static ImageCache portraitArchive;
    
    /**
     * Three frames wide: frame 0 for player one, 1 for the opponent and 2 chosen by
     * PoolGame.phase, all filled by updatePortraits.
     */
    public static SpriteSheet portraitBuffer;
    
    /**
     * Line height of the medium font; the stats panel is four of these rows tall.
     */
    public int statRowHeight;
    
    /**
     * Set at the end of reset and cleared by onExit; paint draws nothing while it is false.
     */
    private static boolean visible = false; // Is screen visible?
    
    /**
     * Position in playerOrder of the rival shown, kept within GameMenu.savedCounters[0] and the
     * list's last index.
     */
    public static int selectedIndex = 0;
    /**
     * -1 means no player chosen, in which case portraitFor(0) uses the fixed frame 0xb.
     */
    public static int selectedPlayer = -1;
    
    private boolean showLeftArrow = true;
    private boolean showRightArrow = true;
    
    public static final String[] presetNames = new String[]
    {
        "QUICK MATCH",
    };
    
    /**
     * Order in which rivals are offered; each entry is a player number indexing playerNames and
     * playerSurnames.
     */
    public static final int[] playerOrder = new int[]
    {
        8, 15, 20, 21, 26, 33, 36, 4, 5, 3, 2, 6, 7, 1
    };
    
    /**
     * Inclusive ranges of player numbers paired with highBounds: range 0 covers 1 to 7, which
     * ratingBand maps to themselves, and ranges 1 to 5 map to bands 8 to 12.
     */
    public static final int[] lowBounds = new int[]
    {
        1, 8, 14, 20, 26, 32
    };
    
    public static final int[] highBounds = new int[]
    {
        7, 13, 19, 25, 31, 37
    };
    
    /**
     * Bit sets over player numbers that portraitFor draws frames from; both stay 0 until
     * resetMasks runs.
     */
    private static int lowMask = 0x00000000;
    private static int highMask = 0x00000000;
    
    /**
     * Indexed by portraitFor's argument; a nonzero entry fixes how many steps through the mask are
     * taken instead of the value derived from the index.
     */
    private static int[] playerSkips = new int[]
    {
        0, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 0, 0, 0, 0, 0,
        1, 0, 0, 0, 0,
        2, 2, 0, 0, 0,
        0,
        3, 0, 0, 0, 0, 0,
        0, 3, 0, 0, 4,
        0
    };
    
    /**
     * Slot 0 holds the local player's name, rewritten by resetPlayer and load; the other entries
     * are indexed by player number.
     */
    public static String[] playerNames = new String[]
    {
        "DUMMY", "Steve Davis", "Ronnie O'Sullivan", "Earl Strickland", "Johnny Archer", "Ralph Souquet", "Efren Reyes", "Francis Bustmante",
        "Scott Roberts", "Evelyne Park", "Bryan Dupont", "Carol Smith", "Tim Grosso", "Lisa Landrum",
        "Earl Smith", "Sarah Abbey", "Fritz Wyatt", "Phebe Roche", "Billy Reed",
        "Elaine Mills", "Douglas Pulver", "Angela Jones", "Andy Heyman", "Norma Koster", "Roy Mayers",
        "Michele Lohr",
        "Keith Rondeau", "Nina Bennett", "Frank Fitz", "Jenny Harper", "Charles Usher",
        "Gabi Bettini", "Rolf Muller", "Julie Graff", "Chris Rubio", "Hailey Stewart",
        "Ben Bullard", "Deirdre Lynch"
    };
    
    public static String[] playerSurnames = new String[]
    {
        "DUMMY", "DAVIS", "RONNIE", "EARL", "JOHNNY", "RALPH", "EFREN", "FRANCIS",
        "ROBERTS", "PARK", "DUPONT", "SMITH", "GROSSO", "LANDRUM",
        "SMITH", "ABBEY", "WYATT", "ROCHE", "REED",
        "MILLS", "PULVER", "JONES", "HEYMAN", "KOSTER", "MAYERS",
        "LOHR",
        "RONDEAU", "BENNETT", "FITZ", "HARPER", "USHER",
        "BETTINI", "MULLER", "GRAFF", "RUBIO", "STEWART",
        "BULLARD", "LYNCH"
    };
    
    /**
     * Rows are the bands returned by ratingBand; the stats panel shows the first four columns as
     * percentages.
     */
    public static final int[][] playerStats = new int[][]
    {
        new int[] { 75, 85, 50, 75, 50 },
        new int[] { 75, 65, 80, 65, 100 },
        new int[] { 65, 85, 70, 65, 70 },
        new int[] { 65, 85, 60, 65, 80 },
        new int[] { 65, 75, 80, 65, 90 },
        new int[] { 65, 75, 80, 65, 90 },
        new int[] { 65, 75, 80, 65, 90 },
        new int[] { 65, 95, 80, 65, 90 },
        new int[] { 15, 25, 20, 25, 10 },
        new int[] { 25, 35, 30, 35, 20 },
        new int[] { 35, 45, 40, 35, 30 },
        new int[] { 45, 55, 50, 35, 40 },
        new int[] { 55, 65, 60, 45, 50 }
    };
    
    private static final int[] bitMasks = new int[]
    {
        0x5555,
        0xaaaa,
        0x10000
    };
    
    /**
     * arrowFrame toggles between 0 and 1 each time arrowTimer, counted down in milliseconds by
     * paint, drops below zero.
     */
    private int arrowFrame = 0;
    private int arrowTimer = 200;
    
    public final void resetPlayer()
    {
        selectedPlayer = -1;
        
        // One assignment writes the same string into slot 0 of both name tables, the slot
        // defaultPlayerIndex points at.
        playerNames[0] = playerSurnames[0] = "PLAYER";
        
        resetMasks();
    }
    
    public static final void resetMasks()
    {
        // lowMask has bits 11 to 15 set and highMask bits 7 to 10.
        lowMask = 0xf800;
        highMask = 0x780;
    }
    
    public static final void selectPlayer(int nPlayer)
    {
        // Rebuilding first means only the latest player is ever taken out: selecting 12 clears bit
        // 12 of lowMask, selecting 8 clears bit 8 of highMask, and a player in neither mask leaves
        // both full.
        resetMasks();
        
        if ((lowMask & (1 << nPlayer)) != 0)
        {
            lowMask &= ~(1 << nPlayer);
        }
        else if ((highMask & (1 << nPlayer)) != 0)
        {
            highMask &= ~(1 << nPlayer);
        }
        
        selectedPlayer = nPlayer;
    }
    
    public final void load(DataInputStream iStream)
    {
        try
        {
            // Reads must match save's order, an int then a UTF string; any failure, including a
            // short stream, falls back to resetPlayer.
            selectedPlayer = iStream.readInt();
            
            selectPlayer(selectedPlayer);
            
            playerNames[0] = playerSurnames[0] = iStream.readUTF();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            resetPlayer(); // Reset
        }
    }
    
    public final void save(DataOutputStream oStream)
    {
        try
        {
            // -1 is written as is when no player was chosen.
            oStream.writeInt(selectedPlayer);
            
            oStream.writeUTF(playerNames[0]);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public static final int portraitFor(int nIndex)
    {
        // Index 0 is the local player; indices 1 to 7 map to the frame one lower, e.g. 5 gives 4.
        if (nIndex == 0)
        {
            return (selectedPlayer == -1) ? 0xb : selectedPlayer;
        }
        
        if (nIndex <= highBounds[0])
        {
            return (--nIndex);
        }
        
        int nBits = 0;
        
        int nMask = 0x00000000;
        
        // Odd indices draw from the high mask, even ones from the low mask
        nMask = ((nIndex % 2) == 1) ? highMask : lowMask;
        
        // Example: index 10 is even, so lowMask is used, and nVal is (10 / 2) % nBits + 1 unless
        // playerSkips[10] overrides it; playerSkips[8] is 1, so index 8 takes one step.
        nBits = unnamed.MathUtil.bitCount(nMask);
        
        int nVal = ((nIndex / 2) % nBits) + 1;
        
        if (playerSkips[nIndex] != 0)
        {
            nVal = playerSkips[nIndex];
        }
        
        int nPlayer = -1;
        
        // Each step feeds the previous result back into MathUtil.nextBit, starting from -1, so the
        // mask is walked nVal times.
        for (int x = 0; x < nVal; x++)
        {
            nPlayer = unnamed.MathUtil.nextBit(nMask, nPlayer);
        }
        
        return nPlayer;
    }
    
    public static final int ratingBand(int nIndex)
    {
        // Numbers 0 to 7 are their own band. Worked: 15 lies in 14..19 (i = 2) and gives 9, 36
        // lies in 32..37 and gives 12, and anything above 37 gives -1.
        if (nIndex <= highBounds[0])
        {
            return nIndex;
        }
        
        for (int i = 1; i < 6; i++)
        {
            if (nIndex >= lowBounds[i] && nIndex <= highBounds[i])
            {
                return (7 + i);
            }
        }
        
        return -1;
    }
    
    public static final int statFor(int nIndex, int nStat, int t)
    {
        return statValue(nIndex, nStat);
    }
    
    public static final int statValue(int nIndex, int nStat)
    {
        // Example: rival 15 gives band 9, whose row begins 25, 35, 30, 35.
        return playerStats[ratingBand(nIndex)][nStat];
    }
    
    public static final int indexOfPlayer(int nPlayer)
    {
        for (int i = 0; i < playerOrder.length; i++)
        {
            if (nPlayer == playerOrder[i])
            {
                return i;
            }
        }
        
        // A number missing from playerOrder also returns 0, the same as the first entry.
        return 0;
    }
    
    public PlayerSelect()
    {
        // Five grid rows, matching the five setRowLayout calls below.
        super(5);
        
        portraitArchive = new ImageCache("/portraits.is", false, false, false);
        portraitImage = portraitArchive.getImageSet("portrait");
        
        // Buffer stuff
        
        if (portraitImage != null)
        {
            // The buffer and both portrait items are created only when the portrait set exists;
            // otherwise the portraits stay null, which reset and paint check.
            portraitBuffer = SpriteSheet.create(portraitImage.getFrameWidth(0) * 3, portraitImage.getFrameHeight(0), 3);
            
            // All three buffer frames start as copies of portrait frame 0 until updatePortraits
            // replaces them.
            portraitBuffer.copyFrame(portraitImage, 0, 0);
            portraitBuffer.copyFrame(portraitImage, 0, 1);
            portraitBuffer.copyFrame(portraitImage, 0, 2);
            
            playerPortrait = new FramedItem(portraitImage, 0);
            rivalPortrait = new FramedItem(portraitImage, 0);
        }
        
        BitmapFont nameFont = GameCanvas.mediumFont;
        
        headingLabel = new TextLabel(GameCanvas.smallFont, "VERSUS");
        
        // defaultPlayerIndex is 0, so player one's label shows the name in slot 0.
        player1Name = new TextLabel(nameFont, playerSurnames[defaultPlayerIndex()]);
        
        vsLabel = new TextLabel(GameCanvas.smallFont, "VS");
        
        player2Name = new TextLabel(nameFont, playerSurnames[rivalIndex()]);
        
        // Create the panel of stats
        
        statRowHeight = GameCanvas.mediumFont.getLineHeight();
        
        statsPanel = new Drawable()
        {
            public int dividerX;
            
            private final PlayerSelect outer = PlayerSelect.this;
            
            public final void update()
            {
                // Only the height and the divider are set here: four stat rows tall.
                bounds.height = (short)(outer.statRowHeight * 4);
                
                dividerX = 0;
                
                dividerX = unnamed.MathUtil.max(dividerX, GameCanvas.mediumFont.measureWidth("POTTING"));
                dividerX = unnamed.MathUtil.max(dividerX, GameCanvas.mediumFont.measureWidth("POSITION"));
                dividerX = unnamed.MathUtil.max(dividerX, GameCanvas.mediumFont.measureWidth("AGGRESSION"));
                dividerX = unnamed.MathUtil.max(dividerX, GameCanvas.mediumFont.measureWidth("NERVE"));
                
                // dividerX ends one pixel right of the widest of the four labels in the medium
                // font, so the vertical rule clears the text.
                dividerX++;
            }
            
            public final void paint(Graphics graphics)
            {
                // GraphicsUtil.drawStripes may have left a narrowed clip; it is widened before
                // drawing.
                if (SpriteSheet.clipReset)
                {
                    graphics.setClip(0, 0, unnamed.Screen.width * 2, unnamed.Screen.height * 2);
                    
                    SpriteSheet.clipReset = false;
                }
                
                // Fills the background, outlines it, then draws the label divider and three lines
                // between the four rows.
                graphics.setColor(0x00030A00);
                graphics.fillRect(bounds.originX, bounds.originY, bounds.width, bounds.height);
                graphics.setColor(0x001d2806);
                graphics.drawRect(bounds.originX, bounds.originY, bounds.width, bounds.height);
                graphics.drawLine(bounds.originX + dividerX, bounds.originY, bounds.originX + dividerX, bounds.originY + bounds.height);
                graphics.drawLine(bounds.originX, (bounds.originY + outer.statRowHeight), (bounds.originX + bounds.width), (bounds.originY + outer.statRowHeight));
                graphics.drawLine(bounds.originX, (bounds.originY + (outer.statRowHeight * 2)), (bounds.originX + bounds.width), (bounds.originY + (outer.statRowHeight * 2)));
                graphics.drawLine(bounds.originX, (bounds.originY + (outer.statRowHeight * 3)), (bounds.originX + bounds.width), (bounds.originY + (outer.statRowHeight * 3)));
                int nTextPos = bounds.originY + unnamed.Screen.scale(2);
                GameCanvas.mediumFont.drawText(graphics, "POTTING", 0, nTextPos, bounds);
                GameCanvas.mediumFont.drawText(graphics, "POSITION", 0, nTextPos += outer.statRowHeight, bounds);
                GameCanvas.mediumFont.drawText(graphics, "AGGRESSION", 0, nTextPos += outer.statRowHeight, bounds);
                GameCanvas.mediumFont.drawText(graphics, "NERVE", 0, nTextPos += outer.statRowHeight, bounds);
                
                // Bars
                
                if (SpriteSheet.clipReset)
                {
                    graphics.setClip(0, 0, unnamed.Screen.width * 2, unnamed.Screen.height * 2);
                    
                    SpriteSheet.clipReset = false;
                }
                
                // Bars are the row height less a scaled 8 and start a scaled 4 below each row's
                // top, leaving a margin inside the row.
                int nCell = outer.statRowHeight - unnamed.Screen.scale(8);
                nTextPos = bounds.originY + unnamed.Screen.scale(4);
                
                int nRival = rivalIndex();
                
                // Each stat becomes a 16.16 fraction of 100: 65 gives (65 << 16) / 100 = 42598,
                // about 0.65.
                paintBar(graphics, (statValue(nRival, 0) << 16) / 100, nTextPos, nCell);
                paintBar(graphics, (statValue(nRival, 1) << 16) / 100, (nTextPos += outer.statRowHeight), nCell);
                paintBar(graphics, (statValue(nRival, 2) << 16) / 100, (nTextPos += outer.statRowHeight), nCell);
                paintBar(graphics, (statValue(nRival, 3) << 16) / 100, (nTextPos + outer.statRowHeight), nCell);
            }
            
            public final void paintBar(Graphics graphics, int nBar, int nY, int nHeight)
            {
                // Fourteen cells share the width right of the divider, less a scaled 4-pixel
                // margin on each side; each block is two pixels narrower than its cell.
                final int nLength = 14;
                
                int nRule = unnamed.Screen.scale(4);
                int nWidth = bounds.width - dividerX - (nRule * 2);
                int nCell = nWidth / nLength;
                int nBlock = nCell - 2;
                
                graphics.setColor(0);
                
                // A black copy offset one pixel right and down is drawn under every cell first as
                // a shadow.
                for (int i = 0; i < nLength; i++)
                {
                    graphics.fillRect
                    (
                        dividerX + nRule + 1 + (i * nCell),
                        nY + 1,
                        
                        nBlock,
                        nHeight
                    );
                }
                
                // The fraction is scaled by 15 and truncated: 0.65 gives 9.75, so 9 cells light;
                // 100 gives 15 and is held to all 14.
                nBar = unnamed.MathUtil.mul(nBar, 15 << 16);
                
                int nBars = unnamed.MathUtil.clamp(nBar < 0 ? -(-nBar >> 16) : nBar >> 16, 0, nLength);
                
                for (int i = 0; i < nLength; i++)
                {
                    // Lit cells blend from 0x014c61 at the first cell to 0xEB3A32 at the last with
                    // ratio i/13; unlit cells use 0x252C22.
                    int nBrightness = unnamed.MathUtil.div(i << 16, (nLength - 1) << 16);
                    
                    graphics.setColor(i < nBars ? unnamed.GraphicsUtil.blendColor(nBrightness, 0x014c61, 0xEB3A32) : 0x252C22);
                    
                    graphics.fillRect
                    (
                        dividerX + nRule + (i * nCell),
                        nY,
                        
                        nBlock,
                        nHeight
                    );
                }
            }
        };
        
        // Run once now so dividerX and the height exist before layout and painting.
        statsPanel.update();
        
        // Alignment
        
        setRowLayout(0, 1, -1, 0);
        setRowLayout(1, 1, 1, 0);
        setRowLayout(2, 3, -1, 0);
        setRowLayout(3, 1, 1, 0);
        setRowLayout(4, 1, 4, 0);
        
        // Row grid
        
        setCell(0, 0, headingLabel, 1, 1);
        
        setCell(1, 0, player1Name, 1, 3);
        
        setCell(2, 0, playerPortrait, 1, 3);
        
        setCell(2, 1, vsLabel, 1, 3);
        
        setCell(2, 2, rivalPortrait, 1, 3);
        
        setCell(3, 0, player2Name, 1, 3);
        
        setCell(4, 0, statsPanel, 1, 2);
    }
    
    public final void reloadPortraits()
    {
        try
        {
            portraitArchive.reloadImages();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public final void releasePortraits()
    {
        try
        {
            portraitArchive.releaseImages();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public final void reset()
    {
        if (GameMenu.gameMode != 1)
        {
            // Outside mode 1 the selection is rebuilt: player one from slot 0, and the rival from
            // the saved position, capped at the list's last index.
            selectPlayerAt(0);
            
            selectedIndex = unnamed.MathUtil.min(GameMenu.savedCounters[0], playerOrder.length - 1);
            
            selectRival(selectedIndex);
        }
        
        if (GameMenu.selectedSlot == -1)
        {
            // In mode 0 an unset slot defaults to 1.
            if (GameMenu.gameMode == 0)
            {
                GameMenu.selectedSlot = 1;
            }
        }
        
        // Images loaded here are released again in onExit, so they are held only while the screen
        // is shown.
        reloadPortraits();
        
        super.reset();
        
        GameCanvas.place(headingLabel, 20, 700, 300);
        GameCanvas.place(vsLabel, 20, 800, 300);
        
        GameCanvas.place(player1Name, 17, 900, 350);
        GameCanvas.place(player2Name, 18, 1200, 350);
        
        GameCanvas.place(statsPanel, 24, 1200, 750);
        
        if (playerPortrait != null)
        {
            GameCanvas.place(playerPortrait, 17, 600, 350);
        }
        
        if (rivalPortrait != null)
        {
            GameCanvas.place(rivalPortrait, 18, 800, 350);
        }
        
        visible = true;
    }
    
    public final void onExit()
    {
        // Clearing visible first stops paint before the exit runs and the images are released.
        visible = false;
        
        super.onExit();
        
        releasePortraits();
    }
    
    public static final int defaultPlayerIndex()
    {
        return 0;
    }
    
    public static final int rivalIndex()
    {
        // Converts selectedIndex to a player number; the rival label and stat bars both use this.
        return playerOrder[selectedIndex];
    }
    
    public final void updateLayout()
    {
        super.updateLayout();
        
        // The constructor's heading is replaced each time layout runs.
        headingLabel.setText("CHOOSE RIVAL");
        player1Name.setText(playerNames[defaultPlayerIndex()]);
        player2Name.setText(playerNames[rivalIndex()]);
    }
    
    public final void paint(Graphics graphics)
    {
        if (visible == false)
        {
            return;
        }
        
        // At 20 ms per frame, ten frames pass between arrow swaps.
        arrowTimer -= Application.frameDelta;
        
        if (arrowTimer < 0)
        {
            arrowTimer += 200;
            
            arrowFrame = 1 - arrowFrame;
        }
        
        int nFontHeight = GameCanvas.mediumFont.getLineHeight();
        
        // The striped band runs from one medium-font line above player one's name to one line
        // below the rival's name across the panel's full width; drawing it before super.paint
        // keeps the widgets on top.
        int y = player1Name.bounds.originY - nFontHeight;
        int nTop = y;
        
        y = player2Name.bounds.originY + player2Name.bounds.height + nFontHeight;
        int nBottom = y;
        
        GraphicsUtil.drawStripes(graphics, 0x000000, bounds.originX, nTop, bounds.width, nBottom - nTop);
        
        super.paint(graphics);
        
        if (portraitImage != null)
        {
            // Player 16 shows the ProfileScreen image, drawn one pixel inside player one's
            // portrait over the frame super.paint drew.
            if (selectedPlayer == 16)
            {
                if (ProfileScreen.currentPortrait != null)
                {
                    graphics.drawImage(ProfileScreen.currentPortrait, playerPortrait.bounds.originX + 1, playerPortrait.bounds.originY + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // Arrows appear only in modes 0 and 2, the modes in which tick lets the rival change; each
        // is centred on the rival name's height, two pixels outside it.
        if (GameMenu.gameMode == 0 || GameMenu.gameMode == 2)
        {
            Drawable visibleLabel = player2Name;
            
            int y2 = visibleLabel.bounds.originY + unnamed.Screen.scale(4);
            
            if (showLeftArrow)
            {
                GameMenu.leftArrowImage.drawFrame
                (
                    graphics,
                    arrowFrame,
                    
                    visibleLabel.bounds.originX - GameMenu.leftArrowImage.getFrameWidth(0) - 2,
                    y2 + (visibleLabel.bounds.height / 2) - (GameMenu.leftArrowImage.getFrameHeight(0) / 2)
                );
            }
            
            if (showRightArrow)
            {
                GameMenu.rightArrowImage.drawFrame
                (
                    graphics,
                    arrowFrame,
                    
                    visibleLabel.bounds.originX + visibleLabel.bounds.width + 2,
                    y2 + (visibleLabel.bounds.height / 2) - (GameMenu.rightArrowImage.getFrameHeight(0) / 2)
                );
            }
        }
    }
    
    public static final void updatePortraits()
    {
        // With no buffer or no portrait set, nothing is filled.
        if (portraitBuffer == null)
        {
            // Do nada
        }
        else if (portraitImage != null)
        {
            // The set is loaded only for the copies below and released at the end.
            portraitImage.reloadImages();
            
            int nPortrait1 = portraitFor(PoolGame.playerOneIndex);
            int nPortrait2 = portraitFor(PoolGame.opponent);
            
            if (ProfileScreen.currentPortrait != null)
            {
                // Frame 0 takes the profile image only when player one's frame is 16 and such an
                // image exists; otherwise it is copied from the set.
                if (nPortrait1 == 16)
                {
                    portraitBuffer.setFrameImage(ProfileScreen.currentPortrait, 0);
                }
                else
                {
                    portraitBuffer.copyFrame(portraitImage, nPortrait1, 0);
                }
            }
            else
            {
                portraitBuffer.copyFrame(portraitImage, nPortrait1, 0);
            }
            
            portraitBuffer.copyFrame(portraitImage, nPortrait2, 1);
            
            // Frame 2 is portrait frame 0 in phase 3 and frame 17 in any other phase.
            if (PoolGame.phase == 3)
            {
                portraitBuffer.copyFrame(portraitImage, 0, 2);
            }
            else
            {
                portraitBuffer.copyFrame(portraitImage, 17, 2);
            }
            
            portraitImage.releaseImages();
        }
    }
    
    public final void confirmChoice()
    {
        int nPlayer = playerOrder[selectedIndex]; // Get player number
        
        // The opponent must be set first, because updatePortraits reads PoolGame.opponent; outside
        // mode 1 setMatchRacks is given 3 before the game starts.
        PoolGame.setOpponent(nPlayer);
        
        if (GameMenu.gameMode != 1)
        {
            GameLogic.setMatchRacks(3);
        }
        
        updatePortraits();
        
        GameMenu.instance.startGame();
    }
    
    public final void selectRival(int nIndex)
    {
        // nIndex is a position in playerOrder; the player number there picks the name and, through
        // portraitFor, the portrait frame.
        int nPlayer = playerOrder[nIndex];
        
        player2Name.setText(playerNames[nPlayer]);
        rivalPortrait.index = portraitFor(nPlayer);
        
        updateLayout();
        
        // The left arrow hides at the first position and the right one at savedCounters[0] or the
        // last entry, the limits tick enforces.
        showLeftArrow = (selectedIndex > 0);
        showRightArrow = (selectedIndex != GameMenu.savedCounters[0] && selectedIndex != playerOrder.length - 1);
    }
    
    public final void selectPlayerAt(int nIndex)
    {
        // Here nIndex indexes playerNames and portraitFor directly; reset passes 0, the local
        // player's slot.
        player1Name.setText(playerNames[nIndex]);
        playerPortrait.index = portraitFor(nIndex);
        
        showLeftArrow = (nIndex > 0);
        showRightArrow = (nIndex != GameMenu.savedCounters[0] && nIndex != playerOrder.length - 1);
        
        updateLayout(); // Update
    }
    
    public final void tick()
    {
        // Input is handled only in input state 1.
        if (GameCanvas.inputState != 1)
        {
            return;
        }
        
        if (GameMenu.gameMode == 0 || GameMenu.gameMode == 2)
        {
            if (BaseScreen.isKeyPressed(2))
            {
                // Left stops at 0; right stops at savedCounters[0] or the last entry, whichever is
                // lower, so with savedCounters[0] at 5 the rival goes no further than
                // playerOrder[5], number 33.
                selectedIndex = unnamed.MathUtil.max(selectedIndex - 1, 0);
                
                selectRival(selectedIndex);
            }
            
            if (BaseScreen.isKeyPressed(4))
            {
                selectedIndex = unnamed.MathUtil.min(selectedIndex + 1, GameMenu.savedCounters[0]);
                selectedIndex = unnamed.MathUtil.min(selectedIndex, playerOrder.length - 1);
                
                selectRival(selectedIndex);
            }
        }
        
        // Confirmation is checked in every mode, including those where the rival cannot change.
        if (BaseScreen.isKeyPressed(32784))
        {
            confirmChoice();
        }
    }
}
