/*
 * Boots the game as a MIDlet, switches the shared menu canvas between menu mode (1) and game mode
 * (2), and keeps menu, profile and save-slot data in RMS record stores. The constructor builds the
 * menu canvas, and init then loads resources and saved state and finally creates the game logic.
 * Every store is written by deleting it, reopening it and adding one serialized record, so the
 * loaders read record 1. The static fields game, menu and mode are shared by all static methods,
 * and anything that touches game relies on init having finished.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseScreen;
import unnamed.GameLogic;
import unnamed.GameMenu;
import unnamed.MathUtil;
import unnamed.PlayerSelect;
import unnamed.Screen;

public class GameApp extends Application
{
	/**
	 * Indexed by the slot number in the slot methods and by GameMenu.selectedSlot; each name is a
	 * separate record store, so valid indexes are 0 to 3.
	 */
	public static final String modeNames[] = new String[] { "career","quick","multi","survival" }; 

	public static GameLogic game = null;
	public static GameMenu menu = null;
	/**
	 * setMode handles 1 (menu) and 2 (game); the starting value 0 matches neither, so the first
	 * switch releases nothing.
	 */
	public static int mode = 0;
	public static int slot = -1;

	static
	{
		// Default high-score names and scores; not referenced further
		final String[] names = { "AXTON", "BRYCE", "COLBY", "DREXL", "EMBER" };
		final int[][] scores =
		{ { 60000, 50000, 40000, 30000, 20000 }, { 60000, 50000, 40000, 30000, 20000 },
			{ 100000, 75000, 50000, 40000, 25000 }, { 5000, 4000, 3000, 2000, 1000 },
			{ 20000, 15000, 10000, 7500, 5000 } };
	}

	/**
	 * Creates the store if it is absent and returns null instead of throwing on RMS errors, so
	 * callers test for null.
	 */
	public static final synchronized RecordStore openStore(String nameK)
	{
		try
		{
			return RecordStore.openRecordStore(nameK,true);
		}
		catch (final RecordStoreException e)
		{
			return null;
		}
	}

	/**
	 * Missing-store and other RMS errors are swallowed, so callers can delete unconditionally
	 * before rewriting a store.
	 */
	public static final synchronized void deleteStore(final String nameK)
	{
		try
		{
			RecordStore.deleteRecordStore(nameK);
		}
		catch (final RecordStoreNotFoundException e) {}
		catch (final RecordStoreException e) {}
	}

	/**
	 * Opens without the create flag, so a missing store throws and yields false rather than
	 * leaving an empty store behind; a found store is closed at once.
	 */
	public static final synchronized boolean storeExists(final String nameK)
	{
		try
		{
			final RecordStore record;
			if ((record = RecordStore.openRecordStore(nameK,false)) == null)
				return false;
			record.closeRecordStore();
			return true;
		}
		catch (final Exception e) {}
		return false;
	}

	public GameApp()
	{
		final long[] trackStarts =
		{ 0L, 2027000L, 7949000L, 13073000L, 13686000L, 14218000L, 14863000L, 15342000L,
			16190000L, 16742000L, 17344000L, 18335000L, 19340000L, 20740000L };
		final long[] trackEnds =
		{ 1927000L, 7849000L, 12973000L, 13586000L, 14118000L, 14763000L, 15242000L,
			16090000L, 16642000L,17244000L, 18235000L, 19240000L, 20640000L, 21149000L };

		// Screen size is set before the menu canvas is created and registered, and the thread is
		// started only after the logo image is requested.
		MathUtil.init();
		Screen.setSize(240,320);
		menu = new GameMenu();
		menu.color = 0xFFFFFF;
		Screen.setCanvas(menu);
		menu.loadScreenImage("/plr1logo.png");
        lastSleepTime = System.currentTimeMillis();
		startThread();
	}

	@Override
	public final void init()
	{
		try
		{
			printMemoryStatus();
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			// Each stage marks its own code (2 memory report, 1 resources, 3 game creation), and
			// init carries on after any of them fails.
			markError(2);
		}

		// Load Resources
		try
		{
			menu.loadResources();
		}
		catch (final Exception ex2)
		{
			ex2.printStackTrace();
			markError(1);
		}

		RecordStore record = null;
		ByteArrayInputStream bais = null;
		DataInputStream    dis = null;
		byte buf[] = null;
		try
		{
			// Record 1 of frontEnd holds the menu state; any read failure is swallowed and leaves
			// the menu as constructed.
			if ((record = openStore("frontEnd")) != null)
			{
				try
				{
					buf = record.getRecord(1);
					bais = new ByteArrayInputStream(buf);
					dis = new DataInputStream(bais);
					menu.loadState(dis);
				}
				catch (final Exception ex2) { record.closeRecordStore(); }
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch (final Exception ex3) {}
				}
				record.closeRecordStore();
			}
		}
		catch (final Exception e) {}

		// Checked first because openStore would create the store; without this, a first run would
		// get an empty profiledata store and skip resetPlayer.
		if (GameApp.storeExists("profiledata"))
		{
			try
			{
				if ((record = openStore("profiledata")) != null)
				{
					try
					{
						buf = record.getRecord(1);
						bais = new ByteArrayInputStream(buf);
						dis = new DataInputStream(bais);
						GameMenu.playScreen.load(dis);
					}
					catch (final Exception ex2) { record.closeRecordStore(); }
					finally
					{
						try
						{
							bais.close();
							dis.close();
						}
						catch (final Exception ex3) {}
					}
					record.closeRecordStore();
				}
			}
			catch (final Exception e) {}
		}
		else
			GameMenu.playScreen.resetPlayer();

		printMemoryStatus();

		menu.showTitleScreen();

		try
		{
			// Created last, after the title screen is shown; setMode(2), loadState and saveState
			// dereference game.
			game = new GameLogic();
		}
		catch (final Exception ex3)
		{
			ex3.printStackTrace();
			markError(3);
		}
	}

	public static final void resumeMenu()
	{
		setMode(1);
		menu.showMainMenu();
	}

	// leave the game for the menu screen it was started from
	public static final void popScreen()
	{
		setMode(1);
		menu.goBack(false);
	}

	public static final void setScreen(final BaseScreen screenP)
	{
		setMode(1);
		menu.showScreen(screenP);
	}

	/**
	 * Pauses, releases the outgoing mode's resources, collects garbage, then prepares the new
	 * mode, so memory is freed before new resources load. Example: leaving a game with setMode(1)
	 * calls game.onRelease, then reloadMenuResources; calling it while already in mode 1 releases
	 * and reloads menu resources.
	 */
	public final static void setMode(final int newMode)
	{
		pauseGame();

		switch (mode)
		{
			case 1: menu.releaseMenuResources(); break;
			case 2: game.onRelease(); break;
		}

		collectGarbage();
		mode = newMode;

		switch (mode)
		{
			case 2:
				// Entering game mode resets the pause-menu selection and timer, refreshes
				// portraits and resets the game before it becomes the shown screen.
				GameLogic.gameMenu.selectedIndex = 1;
				GameLogic.timer = 0;
				PlayerSelect.updatePortraits();
				game.reset();
				menu.showScreen(game);
				break;
			case 1:
				menu.reloadMenuResources();
				break;
		}
	}

	@Override
	public final void update()
	{
		menu.update();
	}

	@Override
	public final void startApp() throws MIDletStateChangeException
	{
		// Resumes only after a pause, so the first start does nothing here.
		if (paused)
			onShow();
	}

	@Override
	public final void pauseApp()
	{
		onPause();
	}

	@Override
	public final void onPause()
	{
		// The slot is cleared only on the change from running to paused, not on repeated pause
		// calls.
		if (!paused)
		{
			slot = -1;
		}
		paused = true;
	}

	@Override
	public final void onShow()
	{
		if (paused)
		{
			paused = false;
			Screen.resume();
		}
	}

	@Override
	public final void onHide()
	{
		slot = -1;
	}

	@Override
	public final void destroyApp(final boolean unconditional)
	{
		try
		{
			// Writes only the menu and profile stores; the selected save slot is not written on
			// exit.
			if (running)
				saveProgress();
			super.destroyApp(unconditional);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A record begins with the gameMode int; for modes 1 and 4 reading stops there, so any game
	 * state that follows is ignored.
	 */
	public final static void loadState(final DataInputStream dis)
	{
		try
		{
			GameMenu.gameMode = dis.readInt();
			if (GameMenu.gameMode != 1 && GameMenu.gameMode != 4)
				game.loadState(dis);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	public final static void saveState(final DataOutputStream dos)
	{
		try
		{
			// Game state is written for every mode, even those whose game state loadState skips.
			dos.writeInt(GameMenu.gameMode);
			game.saveState(dos);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * An index outside 0 to 3 throws inside the try and so returns false, as does a missing store.
	 */
	public final static boolean slotExists(final int index)
	{
		try
		{
			RecordStore record;
			if ((record = RecordStore.openRecordStore(modeNames[index],false)) == null)
				return false;
			record.closeRecordStore();
			return true;
		}
		catch (final Exception e) {}

		return false;
	}

	public final static void deleteSlot(final int index)
	{
		// -1 means no slot and is ignored; any other index must be 0 to 3.
		if (index == -1)
			return;
		deleteStore(modeNames[index]);
	}

	public final static void loadSlot(final int index)
	{
		if (index == -1)
			return;
		RecordStore record = null;
		ByteArrayInputStream bais = null;
		DataInputStream    dis = null;
		byte buf[] = null;
		try
		{
			if ((record = openStore(modeNames[index])) != null)
			{
				try
				{
					buf = record.getRecord(1);
					bais = new ByteArrayInputStream(buf);
					dis = new DataInputStream(bais);
					// Reads the mode int first, then game state when the mode calls for it.
					loadState(dis);
				}
				catch (final Exception ex2) { record.closeRecordStore(); }
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch (final Exception ex3) {}
				}
				record.closeRecordStore();
			}
		}
		catch (final Exception e) {}
	}

	public static final void saveAll()
	{
		RecordStore record;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		// The slot is rewritten only when one is selected and a game is active; the menu and
		// profile stores are rewritten on every call.
		if (GameMenu.selectedSlot != -1 && GameLogic.isGameActive())
		{
			// Deleting before reopening leaves exactly one record, so its id is 1, which loadSlot
			// reads.
			deleteStore(modeNames[GameMenu.selectedSlot]);
			try
			{
				if ((record = openStore(modeNames[GameMenu.selectedSlot])) != null)
				{
					baos = null;
					dos = null;
					try
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						saveState(dos);
						record.addRecord(baos.toByteArray(),0,baos.size());
					}
					finally
					{
						try
						{
							baos.close();
							dos.close();
							record.closeRecordStore();
						}
						catch (final Exception e) {}
					}
				}
			}
			catch (final Exception e) {}
		}
		// Same delete-then-add pattern, giving the record id 1 that init reads.
		deleteStore("frontEnd");
		try
		{
			if ((record = openStore("frontEnd")) != null)
			{
				baos = null;
				dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					menu.saveState(dos);
					record.addRecord(baos.toByteArray(),0,baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
						record.closeRecordStore();
					}
					catch (final Exception e) {}
				}
			}
		}
		catch (final Exception e) {}

		deleteStore("profiledata");
		try
		{
			if ((record = openStore("profiledata")) != null)
			{
				baos = null;
				dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					// Profile bytes come from the play screen, mirroring GameMenu.playScreen.load
					// in init.
					GameMenu.playScreen.save(dos);
					record.addRecord(baos.toByteArray(),0,baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
						record.closeRecordStore();
					}
					catch (final Exception e) {}
				}
			}
		}
		catch (final Exception e) {}

		return;
	}

	public final static void saveSlot()
	{
		RecordStore record;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		// Unlike saveAll there is no -1 check, so selectedSlot must already be 0 to 3 or the index
		// throws before the try.
		deleteStore(modeNames[GameMenu.selectedSlot]);
		try
		{
			if ((record = openStore(modeNames[GameMenu.selectedSlot])) != null)
			{
				baos = null;
				dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					saveState(dos);
					record.addRecord(baos.toByteArray(),0,baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
						record.closeRecordStore();
					}
					catch (final Exception e) {}
				}
			}
		}
		catch (final Exception e) {}

		return;
	}

	/**
	 * Writes the same menu and profile stores as saveAll but no slot; destroyApp calls it while
	 * the app is running.
	 */
	public final static void saveProgress()
	{
		RecordStore record;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		deleteStore("frontEnd");
		try
		{
			if ((record = openStore("frontEnd")) != null)
			{
				baos = null;
				dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					menu.saveState(dos);
					record.addRecord(baos.toByteArray(),0,baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
						record.closeRecordStore();
					}
					catch (final Exception e) {}
				}
			}
		}
		catch (final Exception e) {}

		deleteStore("profiledata");
		try
		{
			if ((record = openStore("profiledata")) != null)
			{
				baos = null;
				dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					GameMenu.playScreen.save(dos);
					record.addRecord(baos.toByteArray(),0,baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
						record.closeRecordStore();
					}
					catch (final Exception e) {}
				}
			}
		}
		catch (final Exception e) {}

		return;
	}
}
