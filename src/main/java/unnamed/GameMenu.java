/*
 * Runs the menu side of a pool game on a MIDP canvas: the title splash, the main, new-game,
 * game-type, options and help menus, text panels, a profile screen and an optional "more games"
 * link read from application properties. The static initializer builds the widgets, and
 * loadResources then loads fonts and sprite sheets, fills the menus and sets up a four-row grid
 * with the title in row 0, the active screen in row 2 and the soft-key bar in row 3.
 * onButtonPressed and handleCommand turn presses and prompt command codes into screen changes,
 * save-slot loads and game starts, and setScreen adjusts the grid rows and soft-key flags for each
 * screen. update and paintGame run each frame, and saveState and loadState persist savedCounters
 * and levelsLocked in a fixed order. loadResources must run before any menu screen is shown or
 * painted, because fonts, barImage and levelButtons are only set there.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMenu extends GameCanvas
{
	/**
	 * Set by the constructor, so it refers to the most recently built menu.
	 */
	public static GameMenu instance;
	/**
	 * True while newGameMenu shows the continue layout, where QUICK MATCH and MULTIPLAYER load
	 * their saved slot instead of starting fresh; setScreen clears it whenever any other screen is
	 * shown.
	 */
	private static boolean continueMode = false;
	
	// get more games menu item
	public static AttachedActor moreGamesButton = new AttachedActor(true);
	public static int operatorMode = 0; // 0 - dead (no Get More Games), 1 - just quits to browser, 2 - tries create link on menu, 3 - show Message and then try create link on menu
	/**
	 * Filled by readOperatorProperties; prompt, message and menu text are upper-cased there, and
	 * the URL is upper-cased only for display in showOperatorMessage.
	 */
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenu = null;
	public String[] urlSeparators = { "/", "?", "." }; // places where a long URL may be wrapped
	
	// ----- pool game
	public static int gameMode;
	/**
	 * Save slot in use: 1 for quick match, 2 for multiplayer, 0 for gameMode 1, 3 for modes 4 and
	 * 5, and -1 once the main menu is shown.
	 */
	public static int selectedSlot;
	/**
	 * Set to true by command 17 and to false by command 18.
	 */
	public static boolean showingPrompt;
	/**
	 * Persisted by saveState; relockLevels sets it and unlockAll clears it.
	 */
	public static boolean levelsLocked;
	public static boolean showingControls = false;
	
	// ----- custom mobile menu stuff
	public static GridPanel menuLayout;
	public Spinner logoSprite;
	public Drawable softKeyBar;
	public static PlayerSelect playScreen;
	public static ProfileScreen setupScreen;
	public static ItemGroup mainMenu;
	public static ItemGroup recordsMenu;
	public static ItemGroup careerMenu;
	public static ItemGroup optionsMenu;
	public static ItemGroup helpMenu;
	public static ItemGroup competitionMenu;
	public static ItemGroup newGameMenu;
	public static ItemGroup levelSelectMenu;
	public static ItemGroup confirmMenu;
	private static TextScreen controlsPanel;
	private static TextScreen helpPanel;
	private static TextScreen extraPanel;
	private static TextScreen aboutPanel;
	public static TextFlow cupScreen;
	public static AttachedActor startButton;
	private static AttachedActor optionsButton;
	private static AttachedActor helpButton;
	private static AttachedActor quitButton;
	public static AttachedActor gameModeButton;
	public static AttachedActor quickMatchButton;
	public static AttachedActor multiplayerButton;
	public static AttachedActor gameSelectButton;
	public static AttachedActor[] levelButtons;
	public static AttachedActor continueButton;
	public static AttachedActor resumeButton;
	public static AttachedActor newGameButton;
	public static AttachedActor competitionButton;
	public static AttachedActor editProfileButton;
	public static AttachedActor recordsButton;
	public static AttachedActor profileButton;
	private static AttachedActor settingsButton;
	private static AttachedActor cheatResetButton;
	private static AttachedActor cheatUnlockButton;
	private static AttachedActor helpMenuButton;
	private static AttachedActor controlsButton;
	private static AttachedActor aboutButton;
	
	/**
	 * Chooses an OK label instead of SELECT and, on text screens, a select flag instead of a back
	 * flag.
	 */
	public static boolean selectWithOk;
	public static boolean altConfirm;
	
	// timing
	private static int frameTimer;
	private static int ballFrame;
	
	// menu graphics stuff
	public static ImageCache menuSheet;
	public static ImageCache barSheet;
	public static SpriteSheet barImage;
	public static SpriteSheet stickImage;
	public static SpriteSheet titleImage;
	public static SpriteSheet ballImage;
	public static SpriteSheet backgroundImage;
	public static SpriteSheet leftArrowImage;
	public static SpriteSheet rightArrowImage;
	/**
	 * Starts at 1 and becomes 0x200 in loadResources only when backgroundImage is set; setScreen
	 * copies it onto every ItemGroup it shows.
	 */
	public static int menuAlignment; // ItemGroup alignment flags
	
	/**
	 * Three persisted counters starting at {3, 1, 0}; relockLevels restores these values,
	 * unlockAll raises the first two, and trySetMax only ever raises an entry.
	 */
	public static int[] savedCounters;
	// cycles from 0 to 1000, drives the blinking "PRESS ANY KEY" text
	private static int blinkTimer;
	
	/**
	 * Builds every menu, panel and button at class load so they exist before loadResources adds
	 * them to menus and labels them; several buttons are built around a screen object instead of a
	 * boolean flag.
	 */
	static
	{
		String[] difficultyNames = { "$menu.game.diff0$", "$menu.game.diff1$", "$menu.game.diff2$" };
		gameMode = 0;
		selectedSlot = -1;
		showingPrompt = false;
		levelsLocked = true;
		menuLayout = new GridPanel(4);
		setupScreen = new ProfileScreen();
		mainMenu = new ItemGroup();
		recordsMenu = new ItemGroup();
		careerMenu = new ItemGroup();
		optionsMenu = new ItemGroup();
		helpMenu = new ItemGroup();
		competitionMenu = new ItemGroup();
		newGameMenu = new ItemGroup();
		levelSelectMenu = new ItemGroup();
		confirmMenu = new ItemGroup();
		new ItemGroup();
		controlsPanel = new TextScreen();
		helpPanel = new TextScreen();
		extraPanel = new TextScreen();
		aboutPanel = new TextScreen();
		cupScreen = new TextFlow();
		new AttachedActor(false);
		startButton = new AttachedActor(true);
		optionsButton = new AttachedActor(true);
		helpButton = new AttachedActor(true);
		quitButton = new AttachedActor(true);
		gameModeButton = new AttachedActor(false);
		quickMatchButton = new AttachedActor(true);
		new AttachedActor(true);
		multiplayerButton = new AttachedActor(true);
		gameSelectButton = new AttachedActor(false);
		// Only the array is made here; the six entries are created in loadResources, so they are
		// null until then.
		levelButtons = new AttachedActor[6];
		new AttachedActor(true);
		new AttachedActor(true);
		continueButton = new AttachedActor(false);
		resumeButton = new AttachedActor(true);
		newGameButton = new AttachedActor(true);
		competitionButton = new AttachedActor(false);
		editProfileButton = new AttachedActor(true);
		recordsButton = new AttachedActor(false);
		profileButton = new AttachedActor(setupScreen);
		settingsButton = new AttachedActor(false);
		cheatResetButton = new AttachedActor(true);
		cheatUnlockButton = new AttachedActor(true);
		helpMenuButton = new AttachedActor(false);
		controlsButton = new AttachedActor(controlsPanel);
		new AttachedActor(helpPanel);
		new AttachedActor(extraPanel);
		new AttachedActor(cupScreen);
		aboutButton = new AttachedActor(aboutPanel);
		selectWithOk = false;
		altConfirm = false;
		frameTimer = 0;
		ballFrame = 0;
		menuAlignment = 1;
		savedCounters = new int[] { 3, 1, 0 };
		blinkTimer = 0;
	}
	
	/**
	 * Modes 1 and 2 with a prompt text open a dialog whose two commands are 25, which
	 * handleCommand routes to tryOpenUrl, and 3, which does nothing. The dialog is cleared and
	 * refilled with operatorPrompt because showPrompt is given an empty title. Without a prompt
	 * the link opens at once, and mode 3 shows the URL message instead.
	 */
	private void openGetMoreGames()
	{
		if (operatorMode == 1 || operatorMode == 2)
		{
			// show prompt if we have one, otherwise connect immediately
			if (operatorPrompt != null && operatorPrompt.length() != 0)
			{
				// 25 connects and 3 dismisses; the final true is passed through unchanged.
				showPrompt("", 25, 3, true);
				promptDialog.clear();
				promptDialog.appendText(narrowFont, operatorPrompt);
				promptDialog.updateLayout();				
			}
			else
				handleCommand(25);
		}
		else if (operatorMode == 3)
			showOperatorMessage(false);
	}
	
	/**
	 * Succeeds when openUrl returns true; mode 1 then quits through command 2 while mode 2 returns
	 * to the menu. A failed request shows the operator message if one exists, and any exception
	 * quits the application.
	 */
	private void tryOpenUrl()
	{
		try
		{
			System.out.println("Attempting to connect to: " + operatorUrl);
			if (openUrl(operatorUrl))
			{
				if (operatorMode == 1)
				{
					System.out.println("Connected OK, quitting...");
					handleCommand(2);
				}
			}
			else if (operatorMessage != null && operatorMessage.length() != 0)
			{
				System.out.println("Failed to connect, showing error message...");
				showOperatorMessage(false);				
			}
		}
		catch (Exception ex)
		{
			System.out.println("Exception reading app property: " + ex);
			handleCommand(2);
		}
	}
	
	/**
	 * Decides the link mode from application properties. Operator-Mode is scanned for the digits 0
	 * to 3 in that order with indexOf, so a value such as "31" yields 1 and "10" yields 0. Without
	 * Operator-Mode, a GameLinkEnabled value containing true, True or TRUE selects mode 2. Modes 1
	 * and 2 need both a menu text and a URL or fall back to 0; otherwise the labelled button is
	 * added to mainMenu. loadResources calls this between adding ABOUT and QUIT, so the button
	 * lands just above QUIT.
	 */
	private void setupGetMoreGames()
	{
		String modeStr;
		if ((modeStr = ((MIDlet)Application.instance).getAppProperty("Operator-Mode")) != null)
		{
			if (modeStr.indexOf("0") != -1)
				operatorMode = 0;
			else if (modeStr.indexOf("1") != -1)
				operatorMode = 1;
			else if (modeStr.indexOf("2") != -1)
				operatorMode = 2;
			else if (modeStr.indexOf("3") != -1)
				operatorMode = 3;
		}
		else
		{
			// the older attribute only switches the menu link on
			String str;
			if ((str = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled")) != null)
			{
				if (str.indexOf("TRUE") != -1 || str.indexOf("True") != -1 || str.indexOf("true") != -1)
					operatorMode = 2;
			}
		}
		
		if (operatorMode != 0)
		{
			readOperatorProperties();
			operatorLogo = getOperatorProperty("Operator-Logo");
			if (operatorLogo == null)
				operatorLogo = "gmg.png";
			
			// Loading the logo into screenImage is the existence test; a missing file leaves
			// screenImage null and clears operatorLogo, and showGetMoreGamesMessage only shows its
			// message when operatorLogo is null or empty.
			if (operatorMode == 3)
			{
				// try and load the logo to check it exists		
				Application.holdSplash();
				loadScreenImage("/" + operatorLogo);
				if (screenImage == null)
					operatorLogo = null;
			}
			
			if (operatorMode == 1 || operatorMode == 2)
			{
				if (operatorMenu == null || operatorUrl == null || operatorMenu.length() == 0 || operatorUrl.length() == 0)
				{
					System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0; // switch it off
				}
				else
				{
					moreGamesButton.child = new TextLabel(narrowFont, operatorMenu);
					mainMenu.addItem(moreGamesButton);
				}
			}
		}
	}
			
	/**
	 * Returns the nearest index of any separator strictly after from, or -1 when none follows; for
	 * "A.B/C" with from 0 the candidates are 1 for "." and 3 for "/", so 1 is returned. Because
	 * the search starts at from + 1, a separator at index 0 is not found even when from is 0.
	 */
	private int findSeparator(String text, int from)
	{
		int best = -1;
		for (int i = 0; i < urlSeparators.length; i++)
		{
			int next = text.indexOf(urlSeparators[i], from + 1);
			if (next != -1 && (next < best || best == -1))
				best = next;				
		}
		
		return best;
	}
	
	private String decodeUnicode(String encoded)
	{
		int p = 0;
		int length = encoded.length();
		StringBuffer buffer = new StringBuffer();
		while (p < length)
		{
			char c;
			if ((c = encoded.charAt(p)) == '\\' && p + 6 <= length && encoded.charAt(p + 1) == 'u')
			{
				// decode escaped sequence
				buffer.append((char)Integer.parseInt(encoded.substring(p + 2, p + 6), 16));
				
				// step forward 6 characters
				p += 6;
			}
			else
			{
				buffer.append(c);
				p++;
			}
		}

		return buffer.toString();
	}
	
	/**
	 * Tries name-en first, then name-gn, then the bare name, and unescapes the first one found; a
	 * missing property or any exception during lookup or decoding gives null.
	 */
	private String getOperatorProperty(String propName)
	{
		try
		{
			String result;
			if ((result = ((MIDlet)Application.instance).getAppProperty(propName + "-" + "en")) == null)
				result = ((MIDlet)Application.instance).getAppProperty(propName + "-" + "gn");
						
			if (result == null)
				result = ((MIDlet)Application.instance).getAppProperty(propName);
			
			if (result == null)
				return null;
			
			// decode \\uXXXX escapes
			result = decodeUnicode(result);
			return result;				
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Operator-URL falls back to GameUrl and Operator-Menu to GameLinkName. setButtonLabels calls
	 * this before setupGetMoreGames runs, so during loadResources the properties are read twice.
	 */
	private void readOperatorProperties()
	{
		try
		{
			operatorUrl = getOperatorProperty("Operator-URL");
			if (operatorUrl == null)
				operatorUrl = getOperatorProperty("GameUrl");
			
			operatorPrompt = getOperatorProperty("Operator-Prompt");
			if (operatorPrompt != null)
				operatorPrompt = operatorPrompt.toUpperCase();
			
			operatorMessage = getOperatorProperty("Operator-Message");
			if (operatorMessage != null)
				operatorMessage = operatorMessage.toUpperCase();
			
			operatorMenu = getOperatorProperty("Operator-Menu");
			if (operatorMenu == null)
				operatorMenu = getOperatorProperty("GameLinkName");
			if (operatorMenu != null)
				operatorMenu = operatorMenu.toUpperCase();
			
			// The button only has a label once setupGetMoreGames has added it, so this relabels it
			// on later calls without creating a label for a hidden link.
			if (moreGamesButton.child != null)
				moreGamesButton.child = new TextLabel(narrowFont, operatorMenu);
		}
		catch (Exception ex)
		{
			// Any failure while reading is recorded as error 4 and leaves whatever values were
			// read before it.
			Application.markError(4);			
		}
	}
	
	/**
	 * Wraps the upper-cased URL at separators so each piece fits the screen width minus a scaled
	 * 16-pixel margin, then shows operatorMessage, a blank line and the wrapped URL in a prompt.
	 * With prompt true the dialog's command is 26, which shows the main menu, and otherwise it is
	 * 3; the second command is -1, so only OK is offered.
	 */
	private void showOperatorMessage(boolean prompt)
	{		
		try
		{
			String remaining = operatorUrl != null ? operatorUrl.toUpperCase() : null;
			String lines = "";
			
			while (remaining != null)
			{
				// find the last separator that still fits on the line
				int lastBreak = -1;
				// Walks forward through the separators and keeps the last one whose prefix,
				// excluding the separator itself, still fits; for "AB.CD/EF" where "AB" fits but
				// "AB.CD" does not, lastBreak ends at 2.
				int p = findSeparator(remaining, 0);
				while (p != -1)
				{
					// check this won't be too wide
					if (smallFont.measureWidth(remaining.substring(0, p)) >= Screen.width - Screen.scaleX(16))
						break;
					
					lastBreak = p;
					p = findSeparator(remaining, p);
				}
				
				// The cut is made only when the whole remainder is too wide, and it keeps the
				// separator on the line, giving "AB. " and a new remainder "CD/EF". A remainder
				// with no fitting separator is appended whole, which ends the loop.
				if (lastBreak != -1 && smallFont.measureWidth(remaining) > Screen.width - Screen.scaleX(16))
				{
					lines += remaining.substring(0, lastBreak + 1) + " ";
					remaining = remaining.substring(lastBreak + 1, remaining.length());
  				}
				else
				{
					lines += remaining;
					remaining = null;
				}
			}

			showPrompt(operatorMessage + "\n\n" + lines, prompt ? 26 : 3, -1, true);
		}
		catch (Exception ex)
		{			
			return;
		}
	}
	
	/**
	 * Returns true only in mode 3 with no usable logo and a non-empty message, after showing that
	 * message so that its OK leads to the main menu through command 26. A mode 3 setup without a
	 * message is switched off here, and callers show the main menu whenever this returns false.
	 */
	private boolean showGetMoreGamesMessage()
	{
		if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0))
		{		
			if (operatorMessage != null && operatorMessage.length() != 0)
			{
				System.out.println("GetMoreGames: showing screen");
				showOperatorMessage(true);
				return true;
			}
			else
			{
				System.out.println("GetMoreGames: error reading Operator-Message from JAD");
				operatorMode = 0; // switch it off
			}				
		}
		
		System.out.println("GetMoreGames: Message not active");
		System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
		
		return false;
	}	
	
	/**
	 * True means platformRequest returned without throwing; any exception is printed and gives
	 * false.
	 */
	public static final boolean openUrl(String url)
	{
		try
		{
			((MIDlet)Application.instance).platformRequest(url);
			return true;
		}
		catch (ConnectionNotFoundException e)
		{
			System.out.println(e.toString());
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}

		return false;
	}
	
	public GameMenu()
	{
		instance = this;		
	}
	
	/**
	 * Non-resume modes clear the resume flag and set three racks; the intro is reset unless the
	 * game phase is 3. The variant is applied again after restartGame, and the app then switches
	 * to mode 2.
	 */
	public final void startGame()
	{
		if (gameMode != 1)
		{
			GameLogic.resuming = false;
			GameLogic.setMatchRacks(3);
		}
		
		if (gameMode != 1 && PoolGame.phase != 3)
			GameLogic.introShown = false;
		
		GameApp.game.restartGame();
		GameLogic.setVariant(GameLogic.variant);		
		GameApp.setMode(2);
	}
	
	/**
	 * Loads fonts and sprite sheets, builds the grid and screens, and fills every menu with its
	 * buttons; it must run once before any menu is shown.
	 */
	public final void loadResources()
	{	
		// load fonts
		ImageCache fontImages = new ImageCache("/smallfont.is", false, true, true);
		smallFont = new BitmapFont(fontImages, "smallfont");
		// Without a mediumfont image set, mediumFont becomes the same object as smallFont, so the
		// smallFont settings below also apply to it and its letterSpacing ends at -1 rather than
		// 0.
		if ((fontImages = new ImageCache("/mediumfont.is", false, true, true)).getImageSet("mediumfont") != null)
		{
			mediumFont = new BitmapFont(fontImages, "mediumfont");
			
			// keep buttons small vertically
			mediumFont.topPad = 0;
			mediumFont.bottomPad = 0;
		}
		else
			mediumFont = smallFont;
		
		mediumFont.letterSpacing = 0;
		smallFont.letterSpacing = -1;
		smallFont.topPad = -1;
		smallFont.bottomPad = -1;
		
		// Copied only after smallFont's padding is set, so the narrow font shares that padding and
		// changes only its spacing.
		narrowFont = new BitmapFont(smallFont);
		narrowFont.letterSpacing = -3;
		
		barSheet = new ImageCache("/menubars.is", false, true, false);
		barImage = barSheet.getImageSet("bar");		
		titleImage = SpriteSheet.load("/menu-title_00.png");

		// get sprites for controls
		menuSheet = new ImageCache("/menu.is", false, true, false);
		buttonIcon = menuSheet.getImageSet("button-icon");
		stickImage = menuSheet.getImageSet("stick");
		leftArrowImage = menuSheet.getImageSet("left-tri");
		rightArrowImage = menuSheet.getImageSet("right-tri");
		ballImage = menuSheet.getImageSet("menu-ball");
		Spinner s;
		s = new Spinner(leftArrowImage, 0);
		s = new Spinner(rightArrowImage, 0);

		// show logo
		Application.holdSplash();
		loadScreenImage("/slglogo.png");
		
		// create sprites for grid layout
		logoSprite = new Spinner(titleImage, 0);
		softKeyBar = new Drawable();
		// The bar is as tall as the larger of a narrow text line and frame 2 of the button icon;
		// softKeyHeight keeps this value for drawSoftKey and for sizing playScreen.
		softKeyBar.bounds.height = MathUtil.max(narrowFont.getLineHeight(), buttonIcon.getFrameHeight(2));
		softKeyHeight = softKeyBar.bounds.height;
		
		menuLayout.listener = this;
		menuLayout.setRowLayout(0, 1, -1, 0);
		menuLayout.setRowLayout(1, 1,  1, 0);
		menuLayout.setRowLayout(2, 1,  3, 0);
		menuLayout.setRowLayout(3, 1, -1, 0);
		// Row 0 holds the title sprite and row 3 the soft-key bar; row 2 stays empty until
		// setScreen places a screen there.
		menuLayout.setCell(0, 0, logoSprite, 1, 3);
		menuLayout.setCell(3, 0, softKeyBar, 1, 0);
		if (backgroundImage != null)
			menuAlignment = 0x200;
		
		// create screens
		try
		{
			playScreen = new PlayerSelect();
			playScreen.bounds.originY = 0;
			playScreen.bounds.height = (short)(Screen.height - softKeyHeight);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		setupScreen.initScreen();
		// The entries must exist before setButtonLabels, which gives each one a game-type name.
		for (int i = 0; i < 6; i++)
			levelButtons[i] = new AttachedActor(true);
		
		setButtonLabels();
		
		// add buttons to menus
		mainMenu.addItem(startButton);
		mainMenu.addItem(editProfileButton);
		mainMenu.addItem(optionsButton);
		mainMenu.addItem(helpButton);
		mainMenu.addItem(aboutButton);
		// Guarded so that a failure in the link setup still lets QUIT and the other menus be
		// filled.
		try
		{
			setupGetMoreGames();
		}
		catch (Exception ex)
		{
			System.out.println("Exception in setupGetMoreGames()");				
		}
		mainMenu.addItem(quitButton);
		
		newGameMenu.addItem(newGameButton);
		newGameMenu.addItem(continueButton);
		newGameMenu.addItem(gameModeButton);
		newGameMenu.addItem(quickMatchButton);
		newGameMenu.addItem(multiplayerButton);
		
		levelSelectMenu.addItem(gameSelectButton);
		for (int i = 0; i < 6; i++)
			levelSelectMenu.addItem(levelButtons[i]);
		
		competitionMenu.addItem(competitionButton);
		
		recordsMenu.addItem(recordsButton);
		recordsMenu.addItem(profileButton);
		
		optionsMenu.addItem(settingsButton);
		optionsMenu.addItem(cheatUnlockButton);
		optionsMenu.addItem(cheatResetButton);

		helpMenu.addItem(helpMenuButton);
		helpMenu.addItem(controlsButton);
	}

	/**
	 * Creates a fresh label for every button, with the six level buttons named by
	 * GameLogic.gameTypeName(0, i), and sets layoutFlags 1 on all four text panels.
	 */
	public final void setButtonLabels()
	{
		// get more games (premium mobile games MIDlet support)
		readOperatorProperties();
		
		continueButton.child = new TextLabel(smallFont, "-CONTINUE-");
		resumeButton.child = new TextLabel(smallFont, "-CONTINUE-");
		newGameButton.child = new TextLabel(smallFont, "NEW GAME");		
		
		startButton.child = new TextLabel(smallFont, "START");
		editProfileButton.child = new TextLabel(narrowFont, "EDIT PROFILE");
		optionsButton.child = new TextLabel(smallFont, "OPTIONS");
		helpButton.child = new TextLabel(smallFont, "HELP");
		quitButton.child = new TextLabel(smallFont, "QUIT");
		
		gameModeButton.child = new TextLabel(mediumFont, "GAME MODE");
		quickMatchButton.child = new TextLabel(smallFont, "QUICK MATCH");
		multiplayerButton.child = new TextLabel(smallFont, "MULTIPLAYER");
		gameSelectButton.child = new TextLabel(mediumFont, "GAME SELECT");
		competitionButton.child = new TextLabel(mediumFont, "COMPETITION");

		for (int i = 0; i < 6; i++)
			levelButtons[i].child = new TextLabel(smallFont, GameLogic.gameTypeName(0, i));
		
		recordsButton.child = new TextLabel(mediumFont, "RECORDS");
		profileButton.child = new TextLabel(narrowFont, "EDIT PROFILE");
		settingsButton.child = new TextLabel(mediumFont, "OPTIONS");

		cheatResetButton.child = new TextLabel(smallFont, "CHEAT: RESET HISCORES");
		cheatUnlockButton.child = new TextLabel(smallFont, "CHEAT: UNLOCK ALL");
		
		helpMenuButton.child = new TextLabel(mediumFont, "HELP");
		controlsButton.child = new TextLabel(smallFont, "CONTROLS");
		aboutButton.child = new TextLabel(smallFont, "ABOUT");
		
		controlsPanel.textArea.layoutFlags = 1;
		helpPanel.textArea.layoutFlags = 1;
		extraPanel.textArea.layoutFlags = 1;
		aboutPanel.textArea.layoutFlags = 1;
	}
	
	/**
	 * setScreen calls this on each visit, so the panel is cleared and rebuilt every time and the
	 * version shown comes from the MIDlet-Version property.
	 */
	public final void showAbout()
	{
        Application.pauseGame();
		aboutPanel.textArea.clear();
		aboutPanel.textArea.appendText(mediumFont, "\nABOUT\n");
		aboutPanel.textArea.appendText(smallFont, "\nSTEVE DAVIS POOL STAR\n" + "V" +  ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutPanel.textArea.appendText(smallFont, "PUBLISHED BY BRIGHTFIELD INTERACTIVE\n\nDEVELOPED BY MOONCRAFT STUDIO\n\n\n\n\n");
		aboutPanel.textArea.appendText(smallFont, "WWW.MOONCRAFT.EXAMPLE\n\nWWW.BRIGHTFIELD.EXAMPLE\n\n\n\n");
		aboutPanel.textArea.appendText(smallFont, "Copyright 2008 Brightfield Interactive. All rights reserved." + "\n\n" + 
				"Steve Davis Pool Star is officially endorsed by Steve Davis and his name, likeness, image are used under license from Steve Davis. " + 
				"\n\n" + "All other trademarks, names and likenesses are the property of their respective owners." + "\n\n\n\n");
	}
	
	/**
	 * Rebuilt from scratch on each visit like the about panel, after pausing the game.
	 */
	public final void showControls()
	{
        Application.pauseGame();
		controlsPanel.textArea.clear();
		controlsPanel.textArea.appendText(mediumFont, "\nCONTROLS\n");
		controlsPanel.textArea.appendText(smallFont, "\n\nTOP DOWN VIEW MODE\n===============\n\nSCROLL TABLE UP:\nLEFT OR 4\n\nSCROLL TABLE DOWN:\nRIGHT OR 6\n\n"
				+ "SWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\nGAME MENU:\nRIGHT SOFT KEY\n \n\n");
		controlsPanel.textArea.appendText(smallFont, "\n\nAIM/SPIN/POWER MODES\n================\n\nSWITCH TO VIEW MODE:\nLEFT SOFT KEY\n\nNEXT MODE:\nFIRE OR 5\n\nPREVIOUS MODE:\nRIGHT SOFT KEY\n"
				+ "\nAIM MODE\n======\n\nAIM CUE RIGHT:\nRIGHT OR 6\n\nAIM CUE LEFT:\nLEFT OR 4\n\nINCREASE AIMING SPEED:\nUP OR 2\n\nDECREASE AIMING SPEED:\nDOWN OR 8\n"
				+ "\nSPIN MODE\n=======\n\nCHANGE SPIN:\nNAVIGATION KEYS OR 2, 4, 6, AND 8\n" + "\nPOWER MODE\n=========\n\nINCREASE POWER:\nUP OR 2\n\nDECREASE POWER:\nDOWN OR 8\n\nTAKE SHOT:\nFIRE OR 5\n \n\n");
	}
	
	/**
	 * Multiplayer (slot 2) shows all six game types, and any other slot shows only the first four;
	 * with selectedSlot 1, buttons 4 and 5 stay hidden.
	 */
	private void updateLevelButtons()
	{
		for (int i = 0; i < 6; i++)
		{
			levelButtons[i].hidden = true;
			if (selectedSlot == 2)
			{
				levelButtons[i].hidden = false;
			}
			else if (i < 4)
				levelButtons[i].hidden = false;
		}		
	}
	
	/**
	 * Both cheat entries are visible only when Screen.debugEnabled is set.
	 */
	private void updateOptionButtons()
	{
		cheatResetButton.hidden = !Screen.debugEnabled;
		cheatUnlockButton.hidden = !Screen.debugEnabled;
	}
	
	/**
	 * Shows the three ways to start and hides NEW GAME and CONTINUE, then selects index 0 and
	 * re-lays out the menu.
	 */
	private void setNewGameLayout()
	{
		continueMode = false; 
		gameModeButton.hidden = false;		
		quickMatchButton.hidden = false;
		multiplayerButton.hidden = false;
		newGameButton.hidden = true;
		continueButton.hidden = true;
		newGameMenu.selectedIndex = 0;
		newGameMenu.updateLayout();		
	}
	
	/**
	 * QUICK MATCH and MULTIPLAYER stay visible only if their slots 1 and 2 exist, and CONTINUE is
	 * hidden when neither does.
	 */
	private void setContinueLayout()
	{
		newGameMenu.selectedIndex = 0;
		continueMode = true;
		gameModeButton.hidden = true;
		newGameButton.hidden = false;
		quickMatchButton.hidden = !GameApp.slotExists(1);
		multiplayerButton.hidden = !GameApp.slotExists(2);
		continueButton.hidden = quickMatchButton.hidden && multiplayerButton.hidden;
		newGameMenu.updateLayout();				
	}
	
	/**
	 * Drops the old screen image and collects garbage before loading title.png so both images are
	 * not held at once, falling back to the menu title image. Soft-key flag 4 makes any key leave
	 * the screen in update.
	 */
	public final void showTitleScreen()
	{
		Application.holdSplash();
		Application.pauseGame();
		screenImage = null;
		Application.collectGarbage();		
		loadScreenImage("/title.png");
		if (screenImage == null)
			loadScreenImage("/menu-title_00.png");
        fadeMode = -1;
        softKeyFlags = 4;
	}
	
	/**
	 * Lets the current screen run its exit step, then releases the title images and the screen
	 * image.
	 */
	public final void releaseMenuResources()
	{
		Application.printMemoryStatus();		
		if (GameCanvas.currentScreen != null)
			GameCanvas.currentScreen.onExit();
		titleImage.releaseImages();
		
		// delete screen image
		screenImage = null;
		
		Application.printMemoryStatus();
		Application.printMemoryStatus();
	}
	
	/**
	 * Reloads the background, menu sheet and title images, then clears key state so a key still
	 * held from the game does not act in the menu.
	 */
	public final void reloadMenuResources()
	{
		Application.printMemoryStatus();	

		loadMenuBackground();		
		menuSheet.reloadImages();		

		if (titleImage != null)
			titleImage.reloadImages();

		Application.printMemoryStatus();

		Screen.resetKeys();
	}
	
	public final void loadMenuBackground()
	{
		loadScreenImage("/menu_bg.png");
	}
	
	public final void showMainMenu()
	{
		showRootScreen(mainMenu);
		fadeMode = 0;
	}
	
	/**
	 * Puts the three counters and the lock back to the values set at class load.
	 */
	public static final void relockLevels()
	{
		savedCounters[0] = 3;
		savedCounters[1] = 1;
		savedCounters[2] = 0;
		levelsLocked = true;
	}
	
	/**
	 * Sets the first counter to the number of entries in PlayerSelect.playerOrder and the second
	 * to 2, leaving the third counter unchanged.
	 */
	public static final void unlockAll()
	{
		savedCounters[0] = PlayerSelect.playerOrder.length;
		savedCounters[1] = 2;
		levelsLocked = false;
	}

	/**
	 * Raises the entry only when value is larger and reports whether it changed; with
	 * savedCounters[1] at 1, trySetMax(1, 2) returns true and a second identical call returns
	 * false.
	 */
	public static final boolean trySetMax(int which, int value)
	{
		if (savedCounters[which] < value)
		{
			savedCounters[which] = value;
			return true;
		}
		return false;
	}

	/**
	 * Places the screen in grid row 2 unless it is the game itself, sizes rows 0 and 1 for that
	 * screen, and then sets softKeyFlags, where later checks override earlier ones. The player
	 * screen collapses both the title and spacer rows, the profile and text screens keep the title
	 * but collapse the spacer, and menus keep both.
	 */
	public final void setScreen(BaseScreen screen)
	{
		// add given screen to layout
		if (screen != GameApp.game)
		{
			menuLayout.setCell(2, 0, screen, 1, 0);
			if (screen instanceof ItemGroup)
			{
				((ItemGroup)screen).alignment = menuAlignment;
			}
			if (screen == playScreen)
			{
				menuLayout.setRowSize(0, 0, 0);
				menuLayout.setRowSize(1, 0, 0);
			}
			else if (screen == setupScreen)
			{
				menuLayout.setRowSize(0, -1, 0);
				menuLayout.setRowSize(1, 0, 0);
			}
			else if (screen == setupScreen || screen instanceof TextFlow || screen instanceof TextScreen)
			{
				menuLayout.setRowSize(0, -1, 0);
				menuLayout.setRowSize(1, 0, 0);
			}
			else
			{
				menuLayout.setRowSize(0, -1, 0);
				menuLayout.setRowSize(1,  1, 0);							
			}
			menuLayout.updateLayout();
			
			// leave room for the side image on the profile screen
			if (screen == setupScreen)
			{
				if (backgroundImage != null)
					setupScreen.bounds.originX = backgroundImage.getFrameWidth(0);
				else
					setupScreen.bounds.originX = (short)(Screen.width / 8);
				setupScreen.bounds.width = (short)(Screen.width - setupScreen.bounds.originX);
				setupScreen.updateLayout();
			}
		}		
		
		// soft key flags: 1 = back, 2 = select, 4 = any key leaves
		if (screen instanceof ItemGroup)
		{
			ItemGroup group = (ItemGroup)screen;
			// Resetting to -1 before selectNext makes the first selectable item the selection.
			group.selectedIndex = -1;
			group.selectNext();
			if (group == mainMenu)
			{
				softKeyFlags = 2;
			}
			else
				softKeyFlags = 3;
		}
		
		if (screen instanceof TextScreen || screen instanceof TextFlow)
		{
			if (selectWithOk)
				softKeyFlags = 2;
			else
				softKeyFlags = 1;
		}
		// Runs after the text-screen check, so these four panels show only BACK even when
		// selectWithOk is set.
		if (screen == aboutPanel || screen == controlsPanel || screen == extraPanel || screen == helpPanel)
			softKeyFlags = 1;
		if (screen == aboutPanel)
			showAbout();
		if (screen == controlsPanel)
			showControls();
		
		if (screen == promptDialog)
			softKeyFlags = 2 | (promptNoCommand == -1 ? 0 : 1);

		if (screen == playScreen)
			softKeyFlags = 2 | (gameMode != 1 ? 1 : 0);
		
		if (screen == setupScreen)
			softKeyFlags = 2;
		
		if (screen == mainMenu)
		{
			selectedSlot = -1;
			optionsButton.hidden = !Screen.debugEnabled;
		}
		// The continue layout appears only when some slot 0 to 3 exists, newGameMenu is not
		// already on top and continueMode is off. Pressing NEW GAME shows newGameMenu while it is
		// on top, so the copy is popped and the new-game layout replaces the continue layout.
		if (screen == newGameMenu)
		{
			boolean foundSomething = false;
			if (GameApp.slotExists(0) || GameApp.slotExists(1) || 
				GameApp.slotExists(2) || GameApp.slotExists(3))
				foundSomething = true;
			if (!foundSomething || topScreen() == newGameMenu || continueMode)
			{	
				if (topScreen() == newGameMenu)
					popScreen();
				setNewGameLayout();												
			}
			else
				setContinueLayout();
		}
		else
			continueMode = false;
	}
	
	public static final void resetGameStats()
	{
		GameLogic.resetStats(1);
	}

	/**
	 * Mode 5 maps to slot 3 in updateSelectedSlot; phase 6, variant 5 and difficulty 3 are set
	 * before startGame, which then keeps phase 6 from resetting the intro only if it differs from
	 * 3.
	 */
	public final void startQuickPlay()
	{
		gameMode = 5;
		PoolGame.phase = 6;
		GameLogic.variant = 5;
		PoolGame.difficulty = 3;
		startGame();
	}

	/**
	 * Presses are ignored while the app is in mode 1 and inputState is not 1.
	 */
	public final void onButtonPressed(BaseScreen sender, AttachedActor button)
	{
		// ignore presses while menu input is not ready
		if (inputState != 1 && GameApp.mode == 1)
			return;
		
		// get more games
		if (button == moreGamesButton)
			openGetMoreGames();
		
		// main menu
		if (sender == mainMenu)
		{
			// ----- if no profile, force user to create
			if (button == startButton)
			{
				// Without a selected player, newGameMenu is pushed first and the profile screen on
				// top of it, both with false.
				if (PlayerSelect.selectedPlayer == -1)
				{
					showScreen(newGameMenu, false);
					showScreen(setupScreen, false);
				}
				else
					showScreen(newGameMenu, true);
			}
			if (button == editProfileButton)
				showScreen(setupScreen, true);
			if (button == helpButton)
				showScreen(controlsPanel, true);
			if (button == optionsButton)
			{
				updateOptionButtons();
				showScreen(optionsMenu, true);
			}
			// Command 2 destroys the application and command 3 closes the prompt with no further
			// action.
			if (button == quitButton)
				showPrompt("Are you sure you want to quit? ", 2, 3, false);
		}
		
		// new game menu
		if (sender == newGameMenu)
		{
			if (button == newGameButton)
			{
				showScreen(newGameMenu, true);					
			}
			// In the continue layout the saved quick-match slot is loaded; otherwise an existing
			// slot 1 needs confirmation through command 4, which deletes it, and a free slot goes
			// straight to game-type selection.
			if (button == quickMatchButton)
			{
				PoolGame.turnMode = 1;
				gameMode = 0; // normal game mode
				selectedSlot = 1;
				if (continueMode)
				{
			           if( GameApp.slotExists( selectedSlot ) );
						startSelectedGame();
				}
				else
				{
					if (GameApp.slotExists(selectedSlot))
						showPrompt("Starting a new game will end previous game. Are you sure? ", 4, 3, false);
					else
					{
						updateLevelButtons();
						showScreen(levelSelectMenu, true);	
					}
				}				
			}
			if (button == multiplayerButton)
			{
				PoolGame.turnMode = 0;
				gameMode = 0; // normal game mode
				selectedSlot = 2;
				if (continueMode)
				{
			           if( GameApp.slotExists( selectedSlot ) );
						startSelectedGame();					
				}
				else
				{
					GameLogic.startingPlayer = 0;
					if (GameApp.slotExists(selectedSlot))
						showPrompt("Starting a new game will end previous game. Are you sure? ", 4, 3, false);
					else
					{				
						updateLevelButtons();
						showScreen(levelSelectMenu, true);
					}
				}	
			}
		}
		
		// game type select
		if (sender == levelSelectMenu)
		{
			// i reaches 6 only when the button is not one of the level buttons.
			int i;
			for (i=0; i < 6; i++)
			{
				if (button == levelButtons[i])
					break;
			}
			if (i != 6)
			{				
					// Variant 3 sets a minimum score of 20 and variant 5 one of 5000, while other
					// variants keep the previous minScore. Single-player matches (turnMode 1)
					// choose an opponent before starting.
					PoolGame.phase = 0;				
					GameLogic.variant = i;
					if (i == 3)
						PoolGame.minScore = 20;
					else if (i == 5)
						PoolGame.minScore = 5000;
					if (PoolGame.turnMode == 1) // choose an opponent first
						showScreen(playScreen, true);
					else
			            startGame();
			}
		}

		// options menu
		if (sender == optionsMenu)
		{
			// The -1 commands give a prompt with only OK.
			if (button == cheatUnlockButton)
			{
				unlockAll();
				showPrompt("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
			}
			else if (button == cheatResetButton)
			{
				relockLevels();
				showPrompt("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			}
		}
	}
	
	/**
	 * Loads the selected slot; gameMode 4 stops after loading, and other modes switch to the game
	 * only if the loaded game is active.
	 */
	private void startSelectedGame()
	{
		GameApp.loadSlot( selectedSlot );

		if (gameMode == 4)
			return;				

		if( GameLogic.isGameActive() )
			GameApp.setMode(2);
		
	}
	
	/**
	 * Scrolls only when the text is taller than the panel, by a step scaled with pixelScale and
	 * frameTicks; key 1 scrolls by +delta and key 8 by -delta, and the scroll bar is moved to the
	 * negated scrollY.
	 */
	private void scrollPanel(TextScreen panel)
	{
		if (panel.textArea.contentBounds.height > panel.bounds.height)
		{
			int speed = MathUtil.mul(8388608, Screen.pixelScale);
			int delta = MathUtil.mul(Application.frameTicks, speed);
			if (Screen.keyDown(1))
			{
				panel.textArea.scrollBy(delta);
			}
			else if (Screen.keyDown(8))
			{
				panel.textArea.scrollBy(-delta);
			}
			// ----- sync scrollbar position
			panel.scrollBar.setPosition(-panel.textArea.scrollY);
		}
	}
	
	/**
	 * On for the second half of the 0 to 1000 cycle, so a timer of 600 is on and 400 is off.
	 */
	public static final boolean isBlinkOn()
	{
		if (blinkTimer > 0x1F4)
			return true;
		return false;
	}
	
	/**
	 * The splash branch returns early and skips the menu timers. Otherwise the blink timer wraps
	 * by subtracting 1000, keeping the remainder (990 + 30 gives 20), and the ball frame wraps
	 * modulo the sheet's frame count.
	 */
	public final void update()
	{
		// splash screen
		if (GameApp.mode == 0)
		{
			updateSplash();
			
			// ----- ensure widgets update as normal
			super.update();
			return;
		}
				
		blinkTimer += Application.frameDelta;
		if (blinkTimer > 0x3E8)
			blinkTimer -= 0x3E8;
		
		// advance the menu ball animation
		frameTimer += Application.frameTicks;
		if (frameTimer > 0x1000)
		{
			frameTimer -= 0x1000;
			ballFrame = (ballFrame + 1) % ballImage.frameCount;
		}
		
		// any key leaves this screen
		if ((softKeyFlags & 4) != 0)
		{
			// The same key mask as the splash screen, so any of those keys goes back one screen.
			if (Screen.keyPressed(1048575))
			{
				goBack(true);
			}			
		}
		
		// scroll text panels
		if (currentScreen instanceof TextScreen)
			scrollPanel((TextScreen)currentScreen);
		
		// update base object
		super.update();
	}
	
	/**
	 * Recomputes the slot from gameMode and turnMode; values other than 0, 1, 4 and 5 leave
	 * selectedSlot unchanged.
	 */
	private void updateSelectedSlot()
	{
		if (gameMode == 0)
		{
			if (PoolGame.turnMode == 1)
				selectedSlot = 1;
			else
				selectedSlot = 2;
		}
		else if (gameMode == 1)
		{
			selectedSlot = 0;
		}
		else if (gameMode == 4 || gameMode == 5)
		{
			selectedSlot = 3;
		}
	}
	
	/**
	 * The base class handles the command first, then the menu-specific codes below; codes not
	 * listed fall through with no extra action.
	 */
	public final void handleCommand(int command)
	{
		// general menu stuff
		super.handleCommand(command);
		
		// menu flow actions
		switch (command)
		{
		case 2: // quit
			Application.destroy();
			return;
		case 3:
			return;
		// Slots 1 and 2 reopen game-type selection and slot 3 the career menu. The slot's stats
		// and save are cleared before the menu is shown, and a screen is then popped before the
		// slot is recomputed from gameMode.
		case 4: // previous game is to be replaced
		{
			ItemGroup menu = null;
			switch (selectedSlot)
			{
			case 1:
				menu = levelSelectMenu;
				break;
			case 2:
				menu = levelSelectMenu;
				break;
			case 3:
				menu = careerMenu;
				break;
			default:
				break;
			}
			resetGameStats();
			updateLevelButtons();
			GameApp.deleteSlot(selectedSlot);
			showScreen(menu, true);
			popScreen();
			updateSelectedSlot();
			return;
		}
		case 5:
			showMainMenu();
			updateSelectedSlot();
			return;
		case 10:
			goBack(true);
			return;
		case 11:
			startGame();
			return;
		case 12:
			GameApp.resumeMenu();
			return;
		// Commands 17 and 18 differ only in showingPrompt and the pause; both let the operator
		// message take the place of the main menu.
		case 17:
			showingPrompt = true;
			Application.pauseGame();
			if (!showGetMoreGamesMessage())
				showMainMenu();
			break;
		case 18:
			showingPrompt = false;
			if (!showGetMoreGamesMessage())
				showMainMenu();
			break;
		case 19:
			GameApp.setScreen(playScreen);
			return;
		// Concedes the current rack for the current player and closes the in-game menu before
		// returning to the game.
		case 23:
			GameApp.setMode(2);
			GameLogic.rack.concede(PoolGame.currentPlayer);
			GameLogic.menuOpen = false;
			updateSelectedSlot();
			return;
		case 24:
			GameApp.setMode(2);
			updateSelectedSlot();
			return;
		case 25:
			tryOpenUrl();
			return;
		case 26:
			showMainMenu();
			return;
		case 29:
			startQuickPlay();
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Code 0 slides each menu button in, or the whole text or profile screen, and schedules code 1
	 * after 325 or 500 respectively, or at once for other screens. Code 2 moves every menu button
	 * except the selected one with effect 34, and code 3 moves all of them with effect 34 or the
	 * text screen with effect 40. Code 1 needs no action here.
	 */
	public final void onTransition(int code)
	{
		super.onTransition(code);
        switch (code)
        {
        case 0:
        {
			// slide all menu items
			if (currentScreen instanceof ItemGroup)
			{
				ItemGroup group;
				(group = (ItemGroup)currentScreen).updateLayout();
				
				for (int i = 0; i < group.items.size(); i++)
				{
					AttachedActor button = (AttachedActor)group.items.elementAt(i);
					place(button, 18, 75, 250);
				}
				scheduleSwitch(1, 325);
				return;
			}
            
			if (currentScreen instanceof TextScreen || currentScreen instanceof TextFlow || currentScreen == GameMenu.setupScreen)
			{
				place(currentScreen, 24, 0, 500);
				scheduleSwitch(1, 500);
			}
			else
				scheduleSwitch(1, 0);
        }
        return;
        case 1:
        	return;
        case 2:
        {
			// select: if we have an item group, pop out all but the selected item
			if (currentScreen instanceof ItemGroup)
			{
				ItemGroup group;
				(group = (ItemGroup)currentScreen).updateLayout();
				
				int count = group.items.size();
				for (int i = 0; i < group.items.size(); i++)
				{
					AttachedActor button = (AttachedActor)group.items.elementAt(i);
					if (group.selectedIndex != i)
					{
						place(button, 34, 75, 250);						
					}
				}
				
				scheduleSwitch(1, 325);
				return;
			}
			else
			{
			      scheduleSwitch(1, 0);
			}
        }
        return;
        case 3:
        {
			if (currentScreen instanceof ItemGroup)
			{
				ItemGroup group;
				(group = (ItemGroup)currentScreen).updateLayout();
				
				for (int i = 0; i < group.items.size(); i++)
				{
					AttachedActor button = (AttachedActor)group.items.elementAt(i);
					place(button, 34, 75, 250);
				}
				scheduleSwitch(1, 325);
				return;
	        }
            
			if (currentScreen instanceof TextScreen || currentScreen instanceof TextFlow || currentScreen == GameMenu.setupScreen)
			{
				place(currentScreen, 40, 0, 500);
				scheduleSwitch(1, 500);
				return;
			}
			else
				scheduleSwitch(1, 0);
        }
        break;
        default:
        	break;
        }
	}
	
	/**
	 * Without a splash image the menu resumes at once. Otherwise any key clears the image, resumes
	 * the menu and resets the keys so the same press does not also act in the menu.
	 */
	public final void updateSplash()
	{
		if (screenImage != null)
		{
			blinkTimer += Application.frameDelta;
			if (blinkTimer > 0x3E8)
				blinkTimer -= 0x3E8;
			
			// any key leaves the splash screen
			if (Screen.keyPressed(1048575))
			{
				screenImage = null;
				GameApp.resumeMenu();
				Screen.resetKeys();
			}
		}
		else
			GameApp.resumeMenu();
	}
	
	public final void paintScreen(Graphics g)
	{
		if (screenImage != null)
			g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		else
			paintGradient(g);
	}
	
	/**
	 * Menu painting waits until barImage is loaded. The selection ball is drawn before the grid,
	 * so the grid paints over it. The profile screen's button bounds are moved into screen
	 * coordinates only for drawing the marker and are restored afterwards.
	 */
	public final void paintGame(Graphics g)
	{
		if (GameApp.mode == 1 && barImage != null)
		{
			paintScreen(g);
			
			if (currentScreen != null && currentScreen instanceof ItemGroup ||
				currentScreen == aboutPanel || currentScreen == controlsPanel ||
				currentScreen == helpPanel || currentScreen == extraPanel ||
				currentScreen == cupScreen || currentScreen == setupScreen)
			{
				if (currentScreen instanceof ItemGroup)
				{
					paintSelectionMarker(g, (ItemGroup)currentScreen);
				}
				// mark the active button of the profile screen
				if (currentScreen == setupScreen)
				{
					if (setupScreen.mode == 0)
					{
						setupScreen.nameButton.bounds.translate(setupScreen.bounds);
						paintMarker(g, setupScreen.nameButton);
						setupScreen.nameButton.bounds.untranslate(setupScreen.bounds);
					}
					else
					{
						setupScreen.portraitButton.bounds.translate(setupScreen.bounds);
						paintMarker(g, setupScreen.portraitButton);
						setupScreen.portraitButton.bounds.untranslate(setupScreen.bounds);
					}
				}
			}
						
			menuLayout.paint(g);	
			
			// paints the soft keys and the control icon
			paintSoftKeys(g);		
		}
		else if (GameApp.mode == 0) 
		{
			// splash screen
			super.paintGame(g);
			// Blinks with the same 500 threshold as isBlinkOn, centring the text horizontally at a
			// scaled y of 290.
			if (blinkTimer > 0x1F4)
			{
				int w = narrowFont.measureWidth("PRESS ANY KEY");
				narrowFont.drawText(g, "PRESS ANY KEY", (Screen.width - w) / 2, Screen.scaleY(290), Screen.screenRect);
			}
		}
		else if (GameApp.mode == 2) 
		{
			GameCanvas.currentScreen.paint(g);
		}				
	}

	/**
	 * Restores a double-size clip first when SpriteSheet.clipReset is set. Each step draws one row
	 * just above the middle and one just below it, moving outward, with frac computed from i and
	 * the screen height, both shifted left 16 with their sign kept, so the blend changes with
	 * distance from the centre.
	 */
	public final void paintGradient(Graphics g)
	{
		// no image, paint gradient
		if (SpriteSheet.clipReset)
		{
			g.setClip(0, 0, Screen.width * 2, Screen.height * 2);
			SpriteSheet.clipReset = false;
		}

		for (int i = 0; i < (Screen.height >> 1); i++)
		{
			int frac = MathUtil.div(i < 0 ? -(-i << 16) : i << 16, Screen.height < 0 ? -(-Screen.height << 16) : Screen.height << 16);
 			
 			// up
			g.setColor(GraphicsUtil.blendColor(frac, 14024189, 1488882));
 			g.fillRect(0, (Screen.height >> 1) - (i + 1), Screen.width, 1);
 			
 			// down
			g.setColor(GraphicsUtil.blendColor(frac, 13416430, 1312807));
 			g.fillRect(0, (Screen.height >> 1) + i, Screen.width, 1);
		}
	}
	
	// layout painting
	public final void paintSelectionMarker(Graphics g, ItemGroup menu)
	{
		paintMarker(g, (Drawable)menu.items.elementAt(menu.selectedIndex));
	}
	
	/**
	 * Draws the ball left of the item by the ball's width plus a scaled 5 pixels and centres it
	 * vertically; a 16-pixel ball beside a 10-pixel item is drawn 3 pixels above the item's top.
	 */
	public final void paintMarker(Graphics g, Drawable item)
	{
		int x = item.bounds.originX;
		x -= ballImage.getFrameWidth(0);
		x -= Screen.scaleX(5);
		int y = item.bounds.originY;
		y -= (ballImage.getFrameHeight(0) - item.bounds.height) / 2;
		ballImage.drawFrame(g, ballFrame, x, y);		
	}
	
	/**
	 * Prompts show OK, or YES and NO when a no-command exists, and the profile and confirm screens
	 * use their own labels. Other screens follow softKeyFlags, where bit 1 adds BACK and bit 2
	 * adds the select key, except when icon frame 3 marks a scrollable text panel.
	 */
	public final void paintSoftKeys(Graphics g)
	{
		int iconFrame = -1;
		short menuH = softKeyBar.bounds.originY;
		
		if (currentScreen != null && currentScreen instanceof ItemGroup)
		{
			ItemGroup group;
			if ((group = (ItemGroup)currentScreen) == optionsMenu)
				iconFrame = 2;
			else
				iconFrame = 2;
		}
		
		if (currentScreen != null && currentScreen instanceof TextScreen)
		{
			TextScreen textPanel = (TextScreen)currentScreen;
			if (textPanel.textArea.contentBounds.height > textPanel.bounds.height)
			{
				iconFrame = 3;
			}
		}
		

		if (currentScreen == promptDialog)
		{
			if (promptNoCommand == -1)
			{
				drawSoftKey(g, 0, "OK", menuH, softKeyHeight, 0, 0);
			}
			else
			{
				drawSoftKey(g, 0, "YES", menuH, softKeyHeight, 0, 0);
				drawSoftKey(g, 1, "NO", menuH, softKeyHeight, 0, 1);
			}			
		}
		else if (currentScreen == GameMenu.setupScreen)
		{
			if (setupScreen.mode == 0)
			{
				drawSoftKey(g, 0, "DONE", menuH, softKeyHeight, 0, 0);
				drawSoftKey(g, 1, "CLEAR", menuH, softKeyHeight, 0, 2);
				iconFrame = 2;
			}
			else
			{
				drawSoftKey(g, 0, "SAVE", menuH, softKeyHeight, 0, 0);
				drawSoftKey(g, 1, "CANCEL", menuH, softKeyHeight, 0, 1);
				if (ProfileScreen.portraitIndex == 0x10)
					iconFrame = 2;
			}
		}
		else if (currentScreen == GameMenu.confirmMenu)
		{
			if (altConfirm)
			{
				drawSoftKey(g, 0, "OK", menuH, softKeyHeight, 0, 0);
				drawSoftKey(g, 1, "CANCEL", menuH, softKeyHeight, 0, 2);								
			}
			else
			{
				drawSoftKey(g, 0, "OK", menuH, softKeyHeight, 0, 0);
				drawSoftKey(g, 1, "BACK", menuH, softKeyHeight, 0, 2);								
			}
		}
		else
		{
			// back
			if ((softKeyFlags & 1) != 0)
				drawSoftKey(g, 1, "BACK", menuH, softKeyHeight, 0, 2);
			// select
			if ((softKeyFlags & 2) != 0 && (iconFrame == -1 || iconFrame == 2))
			{
				if (selectWithOk)
					drawSoftKey(g, 0, "OK", menuH, softKeyHeight, 0, 0);
				else
					drawSoftKey(g, 0, "SELECT", menuH, softKeyHeight, 0, 0);
			}
		}

		// draw icon for control
		if (iconFrame != -1 && stickImage != null)
		{
			// Centres the icon in the area below the bar's top and clamps it so its bottom stays
			// on screen.
			int y = menuH + (Screen.height - menuH - stickImage.getFrameHeight(iconFrame)) / 2;
			y = MathUtil.min(y, Screen.height - stickImage.getFrameHeight(iconFrame));
			stickImage.drawFrame(g, iconFrame, (Screen.width - stickImage.getFrameWidth(iconFrame)) / 2, y);
		}
	}
	
    /**
     * Writes the counters in index order followed by levelsLocked; loadState reads them in the
     * same order, so changing the array length changes the stored format. Errors are printed, not
     * thrown.
     */
    public final void saveState(DataOutputStream os)
    {
        try
        {
    		for (int i = 0; i < savedCounters.length; i++)
    			os.writeInt(savedCounters[i]);
    		os.writeBoolean(levelsLocked);
        }
        catch (Exception e)
        {
			e.printStackTrace();
        }
    }
    
    /**
     * A read that fails partway leaves the entries already read in place and the rest at their
     * earlier values.
     */
    public final void loadState(DataInputStream is) throws IOException
    {
        try
        {
    		for (int i = 0; i < savedCounters.length; i++)
    			savedCounters[i] = is.readInt();
    		levelsLocked = is.readBoolean();
        }
        catch (Exception e)
        {
			e.printStackTrace();
        }
    }
}
