// quick match front end and the saved game: CHOOSE RIVAL, save to the slot, continue, replace prompt, unlock
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.FIRE;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SOFT_LEFT;
import static unnamed.GameHarness.SOFT_RIGHT;
import static unnamed.GameHarness.isCurrent;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.After;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class SaveTest
{
    private static void choose(ItemGroup menu, AttachedActor button) {
        assertTrue("menu current", waitFor(() -> isCurrent(menu), 5000));
        for (int i = 0; i < 8 && menu.items.elementAt(menu.selectedIndex) != button; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // BACK down to the main menu (each step waits only for its own transition), then START (saving a first profile if asked)
    private static void start() {
        for (int i = 0; i < 6 && GameApp.mode == 1 && !isCurrent(GameMenu.mainMenu) && (GameCanvas.softKeyFlags & 1) != 0; i++) {
            BaseScreen from = GameCanvas.currentScreen;
            press(SOFT_RIGHT);
            waitFor(() -> GameCanvas.currentScreen != from && GameCanvas.inputState == 1, 5000);
        }
        assertTrue("main menu", GameHarness.goToMainMenu());
        choose(GameMenu.mainMenu, GameMenu.startButton);
        assertTrue(waitFor(() -> isCurrent(GameMenu.setupScreen) || isCurrent(GameMenu.newGameMenu), 5000));
        if (GameCanvas.currentScreen == GameMenu.setupScreen) {
            press(DOWN, SOFT_LEFT);
        }
        assertTrue("new game menu", waitFor(() -> isCurrent(GameMenu.newGameMenu), 5000));
    }

    // START -> QUICK MATCH -> game type -> CHOOSE RIVAL
    private static void chooseRival(int gameType) {
        start();
        choose(GameMenu.newGameMenu, GameMenu.quickMatchButton);
        choose(GameMenu.levelSelectMenu, GameMenu.levelButtons[gameType]);
        assertTrue("choose rival", waitFor(() -> isCurrent(GameMenu.playScreen), 5000));
    }

    private static void inState(int state) {
        assertTrue("game state " + state, waitFor(() -> GameApp.mode == 2 && GameLogic.rack.state == state && GameLogic.animState == 0, 10000));
    }

    // from the racked table to the player's MOVE BALL on the break (the toss is the first draw: seed 0 gives it to the player)
    private static void toMoveBall() {
        inState(0);
        PoolGame.random.seed(0);
        press(FIRE);
        inState(21);
        assertEquals("player breaks", 0, PoolGame.currentPlayer);
        press(FIRE);
        inState(1);
        press(FIRE);
        inState(10);
    }

    private static void gameMenu(AttachedActor item) {
        if (!GameLogic.menuOpen) {
            press(SOFT_RIGHT);
        }
        assertTrue("game menu", waitFor(() -> GameLogic.menuOpen, 5000));
        for (int i = 0; i < 6 && GameLogic.gameMenu.items.elementAt(GameLogic.gameMenu.selectedIndex) != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // a quick 8-ball game left through the in-game MAIN MENU: saved, back on CHOOSE RIVAL
    private static void saveQuickGame() {
        chooseRival(0);
        press(FIRE);
        toMoveBall();
        gameMenu(GameLogic.mainMenuItem);
        assertTrue("back on choose rival", waitFor(() -> isCurrent(GameMenu.playScreen), 5000));
        assertTrue("quick slot", GameApp.slotExists(1));
    }

    private static boolean continueLayout() {
        return !GameMenu.newGameButton.hidden && GameMenu.gameModeButton.hidden;
    }

    private static int[] balls() {
        int[] b = new int[PoolGame.ballCount * 2];
        for (int i = 0; i < PoolGame.ballCount; i++) {
            b[2 * i] = PoolGame.ballPositions[i][0];
            b[2 * i + 1] = PoolGame.ballPositions[i][1];
        }
        return b;
    }

    private static String promptText() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameCanvas.promptDialog.items.size(); i++) {
            b.append(((TextLabel)GameCanvas.promptDialog.items.elementAt(i)).text);
        }
        return b.toString().toUpperCase();
    }

    // a failed test may leave a match running: FIRE on to a state with the game menu, then MAIN MENU
    @After
    public void cleanUp() {
        for (int i = 0; i < 10 && GameApp.mode == 2; i++) {
            press(GameLogic.rack.state == 0 || GameLogic.rack.state == 1 || GameLogic.rack.state == 21 ? FIRE : SOFT_RIGHT);
            if (GameLogic.menuOpen) {
                gameMenu(GameLogic.mainMenuItem);
            }
            waitFor(() -> GameApp.mode != 2, 1000);
        }
        Screen.cheatsEnabled = false;
        GameApp.deleteSlot(1);
    }

    // the first rival shown is the last unlocked; RIGHT stops there, LEFT goes down to the first; BACK returns to GAME SELECT
    @Test
    public void rivalsUnlockedOnlyAndBack() {
        chooseRival(0);
        int last = GameMenu.savedCounters[0];
        assertEquals(last, PlayerSelect.selectedIndex);
        press(RIGHT);
        assertEquals(last, PlayerSelect.selectedIndex);
        for (int i = last - 1; i >= 0; i--) {
            press(LEFT);
            assertEquals(i, PlayerSelect.selectedIndex);
            assertEquals(PlayerSelect.playerNames[PlayerSelect.playerOrder[i]].toUpperCase(), GameMenu.playScreen.player2Name.text.toUpperCase());
        }
        press(LEFT);
        assertEquals(0, PlayerSelect.selectedIndex);
        press(SOFT_RIGHT);
        assertTrue("game select", waitFor(() -> isCurrent(GameMenu.levelSelectMenu), 5000));
    }

    // FIRE starts the match against the rival shown; MAIN MENU saves it; START shows CONTINUE and QUICK MATCH resumes the saved turn
    @Test
    public void quickGameSavedAndResumed() {
        chooseRival(3);
        press(LEFT);
        int rival = PlayerSelect.playerOrder[PlayerSelect.selectedIndex];
        press(FIRE);
        inState(0);
        assertEquals(rival, PoolGame.opponent);
        assertEquals(20, PoolGame.minScore);
        toMoveBall();
        press(LEFT, LEFT, LEFT);
        gameMenu(GameLogic.mainMenuItem);
        assertTrue("back on choose rival", waitFor(() -> isCurrent(GameMenu.playScreen), 5000));
        assertTrue("quick slot", GameApp.slotExists(1));
        int[] balls = balls();
        // what a restart would lose
        PoolGame.opponent = PlayerSelect.playerOrder[0];
        PoolGame.minScore = 0;
        PoolGame.currentPlayer = 1;
        GameLogic.racksWon[0] = GameLogic.racksWon[1] = 1;
        PoolGame.scores[0] = PoolGame.scores[1] = 7;
        start();
        assertTrue("continue layout", continueLayout());
        assertFalse(GameMenu.quickMatchButton.hidden);
        assertTrue(GameMenu.multiplayerButton.hidden);
        choose(GameMenu.newGameMenu, GameMenu.quickMatchButton);
        inState(1);
        assertEquals(rival, PoolGame.opponent);
        assertEquals(3, GameLogic.variant);
        assertEquals(20, PoolGame.minScore);
        assertEquals(0, PoolGame.currentPlayer);
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, new int[] { GameLogic.racksWon[0], GameLogic.racksWon[1], PoolGame.scores[0], PoolGame.scores[1] });
        assertArrayEquals(balls, balls());
        press(FIRE);
        inState(10);
        gameMenu(GameLogic.mainMenuItem);
        assertTrue("back on the new game menu", waitFor(() -> isCurrent(GameMenu.newGameMenu), 5000));
    }

    // a 3-player killer game left through MAIN MENU resumes, in a new session too, with every player's name
    @Test
    public void hotSeatGameResumedWithEveryName() {
        RulesTest.startMatch(false, 4, 3);
        RulesTest.toAim();
        RulesTest.openMenu();
        RulesTest.choose(GameLogic.gameMenu, GameLogic.mainMenuItem);
        assertTrue("multi slot", waitFor(() -> GameApp.mode == 1 && GameApp.slotExists(2), 5000));
        // what a restart would lose
        PoolGame.playerCount = 2;
        GameLogic.playerNames[2] = null;
        start();
        choose(GameMenu.newGameMenu, GameMenu.multiplayerButton);
        inState(1);
        assertEquals(3, PoolGame.playerCount);
        assertEquals(GameLogic.defaultPlayerName(2), GameLogic.playerNames[2]);
        RulesTest.leaveMatch();
        GameApp.deleteSlot(2);
    }

    // with a saved quick game, QUICK MATCH in the NEW GAME layout asks first: NO keeps the slot, YES drops it and goes on to GAME SELECT
    @Test
    public void replacePromptNoKeepsYesDrops() {
        saveQuickGame();
        start();
        for (int answer = 0; answer < 2; answer++) {
            boolean yes = answer == 1;
            assertTrue("continue layout", continueLayout());
            choose(GameMenu.newGameMenu, GameMenu.newGameButton);
            assertTrue("new game layout", waitFor(() -> isCurrent(GameMenu.newGameMenu) && GameMenu.newGameButton.hidden, 5000));
            choose(GameMenu.newGameMenu, GameMenu.quickMatchButton);
            assertTrue("prompt", waitFor(() -> isCurrent(GameCanvas.promptDialog), 5000));
            assertTrue(promptText().startsWith("STARTING A NEW GAME WILL END PREVIOUS GAME. ARE YOU SURE?"));
            press(yes ? SOFT_LEFT : SOFT_RIGHT);
            assertTrue(waitFor(() -> isCurrent(yes ? GameMenu.levelSelectMenu : GameMenu.newGameMenu), 5000));
            assertEquals(!yes, GameApp.slotExists(1));
        }
    }

    // winning a quick match against the last unlocked rival unlocks the next (two frames won through the in-game CHEAT: FORCE WIN); the slot is dropped
    @Test
    public void wonMatchUnlocksNextRival() {
        chooseRival(0);
        int last = GameMenu.savedCounters[0];
        press(FIRE);
        toMoveBall();
        Screen.cheatsEnabled = true;
        for (int frame = 0; frame < 2; frame++) {
            if (frame == 1) {
                inState(21);
                press(FIRE);
                inState(1);
                press(FIRE);
                inState(10);
            }
            gameMenu(GameLogic.cheatItem);
            inState(12);
            assertTrue(waitFor(() -> GameLogic.rack.stateTime > 65536, 5000));
            press(FIRE);
        }
        assertTrue("back on choose rival", waitFor(() -> isCurrent(GameMenu.playScreen), 5000));
        assertEquals(last + 1, GameMenu.savedCounters[0]);
        assertEquals(last + 1, PlayerSelect.selectedIndex);
        assertFalse(GameApp.slotExists(1));
    }
}
