// rules, turns, computer turns and match flow: matches started through the menus, shots ended by PoolGame's own code
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GameLogic.rack;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

public class RulesTest
{
    // runs r on the game's timer thread, between two frames
    static void onGame(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Application.instance.frameTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        }, 0);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void choose(ItemGroup menu, AttachedActor item) {
        for (int i = 0; i < 12 && menu.selectedIndex != menu.items.indexOf(item); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void state(int s) {
        assertTrue("state " + s + ", is " + rack.state, waitFor(() -> rack.state == s && GameLogic.animState == 0, 10000));
    }

    // FIRE in a game state, again if the press was lost (state unchanged, no transition started)
    static void fire() {
        int s = rack.state;
        for (int i = 0; i < 3; i++) {
            waitFor(() -> GameLogic.animState == 0, 5000);
            press(FIRE);
            if (waitFor(() -> rack.state != s || GameLogic.animState == 2 || GameApp.mode != 2, 1500)) {
                return;
            }
        }
    }

    static void fire(int next) {
        fire();
        state(next);
    }

    static String text(TextFlow f) {
        StringBuilder b = new StringBuilder();
        for (Object o : f.items) {
            b.append(((TextLabel) o).text);
        }
        return b.toString();
    }

    static String banner() {
        return text(GameLogic.resultPanel);
    }

    // START [-> profile SAVE] [-> NEW GAME] -> QUICK MATCH (rival: FIRE) or MULTIPLAYER [-> YES] -> game type [-> players]
    static void startMatch(boolean quick, int type, int players) {
        assertTrue(goToMainMenu());
        choose(GameMenu.mainMenu, GameMenu.startButton);
        waitFor(() -> isCurrent(GameMenu.newGameMenu) || isCurrent(GameMenu.setupScreen), 5000);
        if (isCurrent(GameMenu.setupScreen)) {
            press(SOFT_LEFT, SOFT_LEFT);
            waitFor(() -> isCurrent(GameMenu.newGameMenu), 5000);
        }
        if (!GameMenu.newGameButton.hidden) {
            choose(GameMenu.newGameMenu, GameMenu.newGameButton);
            waitFor(() -> isCurrent(GameMenu.newGameMenu), 5000);
        }
        choose(GameMenu.newGameMenu, quick ? GameMenu.quickMatchButton : GameMenu.multiplayerButton);
        waitFor(() -> isCurrent(GameMenu.levelSelectMenu) || isCurrent(GameCanvas.promptDialog), 5000);
        if (isCurrent(GameCanvas.promptDialog)) {
            press(FIRE);
        }
        assertTrue(waitFor(() -> isCurrent(GameMenu.levelSelectMenu), 5000));
        choose(GameMenu.levelSelectMenu, GameMenu.levelButtons[type]);
        if (quick) {
            assertTrue(waitFor(() -> isCurrent(GameMenu.playScreen), 5000));
            press(FIRE);
        }
        assertTrue(waitFor(() -> isCurrent(GameApp.game), 10000));
        if (players > 0) {
            state(19);
            for (int i = 2; i < players; i++) {
                press(UP);
            }
            waitFor(() -> rack.stateTime > 13107, 2000);
            fire();
        }
    }

    // from the frame start or a turn start to AIM, the toss won by player 1 (index 0)
    static void toAim() {
        for (int i = 0; i < 8 && waitFor(() -> GameLogic.animState == 0, 5000) && rack.state != 2; i++) {
            if (rack.state == 21) {
                onGame(() -> {
                    PoolGame.currentPlayer = 0;
                    rack.updateComputerTurn();
                });
            }
            fire();
        }
        state(2);
    }

    // the table after the break: player cp to shoot, the cue ball and 'balls' on the table
    static void table(int cp, int balls) {
        onGame(() -> {
            PoolGame.currentPlayer = cp;
            PoolGame.activeBalls = balls | 1;
            PoolGame.firstShot = false;
            rack.updateComputerTurn();
        });
    }

    // 8-ball groups chosen: player 1 (index 0) on the low balls, player 2 on the high ones
    static void groups(int cp, int balls) {
        table(cp, balls);
        onGame(() -> {
            PoolGame.tableOpen = false;
            PoolGame.stripesOn = true;
        });
    }

    static int pocketOf(int ball) {
        return CollisionGeometry.hexSector(PoolGame.ballPositions[ball]);
    }

    // a shot as it ends: the stroke (applyCueShot, cue ball then stopped), the call, the first contact (railed), the pots; state 5 ends it
    static void called(int nomBall, int nomPocket, int firstHit, int... potted) {
        onGame(() -> {
            rack.applyCueShot(new int[] {0, 65536}, 65536, 0, 0);
            PoolGame.ballVelocities[0][0] = PoolGame.ballVelocities[0][1] = 0;
            PoolGame.targetBall = nomBall;
            PoolGame.targetPocket = nomPocket;
            PoolGame.firstHitBall = firstHit;
            PoolGame.contactHistory = firstHit > 0 ? 1 << firstHit : 0;
            for (int b : potted) {
                PoolGame.contactHistory |= b > 0 ? 1 << b : 0;
                rack.pocketBall(b);
            }
            GameLogic.setPhase(5);
        });
    }

    static void shot(int firstHit, int... potted) {
        called(-1, -1, firstHit, potted);
    }

    static void frameOver(int lastTurnEnd, String text) {
        state(12);
        assertEquals(lastTurnEnd, PoolGame.lastTurnEnd);
        assertTrue(text(GameLogic.panel), text(GameLogic.panel).startsWith(text));
    }

    static void endFrame() {
        waitFor(() -> rack.stateTime > 70000, 3000);
        fire();
    }

    // RSK until the game menu is open (with ball in hand AIM first goes to MOVE BALL)
    static void openMenu() {
        for (int i = 0; i < 3 && !GameLogic.menuOpen; i++) {
            waitFor(() -> GameLogic.animState == 0 && isCurrent(GameApp.game), 5000);
            press(SOFT_RIGHT);
        }
        assertTrue(waitFor(() -> GameLogic.menuOpen, 3000));
    }

    // out of a finished frame into the next one, then game menu -> MAIN MENU
    static void leaveMatch() {
        if (rack.state == 12) {
            endFrame();
        }
        if (rack.state != 2 && rack.state != 10) {
            toAim();
        }
        openMenu();
        choose(GameLogic.gameMenu, GameLogic.mainMenuItem);
        assertTrue(waitFor(() -> GameApp.mode == 1, 5000));
    }

    @Test // UK 8-ball vs computer, the called black potted after clearing the group wins
    public void ukBlackWinsFrame() {
        startMatch(true, 0, 0);
        toAim();
        groups(0, 1 << 8 | 1 << 9 | 1 << 10);
        assertTrue(rack.mustCallPocket(-1));
        called(8, pocketOf(8), 8, 8);
        frameOver(0, "YOU WIN");
        assertEquals(1, GameLogic.racksWon[0]);
        leaveMatch();
    }

    @Test // USA 8-ball hot seat, the 8 potted with the group up loses the frame, after clearing it wins; 2 frames end the match
    public void usaEightBallDecidedByThe8() {
        startMatch(false, 1, 0);
        toAim();
        groups(0, 1 << 1 | 1 << 8 | 1 << 9);
        shot(1, 8);
        frameOver(1, "PLAYER 2 WINS");
        assertEquals(7, PoolGame.outcome);
        endFrame();
        toAim();
        groups(1, 1 << 1 | 1 << 8);
        assertEquals(1 << 8, PoolGame.getAllowedMaskNow());
        shot(8, 8);
        frameOver(1, "PLAYER 2 WINS");
        assertEquals(2, GameLogic.racksWon[1]);
        endFrame();
        assertTrue(waitFor(() -> isCurrent(GameMenu.mainMenu), 5000));
    }

    @Test // 9-ball, the 9 potted off the lowest ball wins with balls left
    public void nineBallComboOnTheNineWins() {
        startMatch(false, 2, 0);
        toAim();
        table(0, 1 << 3 | 1 << 5 | 1 << 9);
        assertEquals(1 << 3, PoolGame.getAllowedMaskNow());
        shot(3, 9);
        frameOver(0, "PLAYER 1 WINS");
        leaveMatch();
    }

    @Test // straight pool, a pot outside the called pocket is a foul that scores nothing and passes the turn; 20 wins
    public void straightPoolCalledPotsToTarget() {
        startMatch(false, 3, 2);
        assertEquals(20, PoolGame.minScore);
        toAim();
        table(0, 0x1e);
        called(1, (pocketOf(1) + 1) % 6, 1, 1);
        state(17);
        assertTrue(banner().contains("DID NOT NOMINATE"));
        assertEquals(0, PoolGame.scores[0]);
        fire(6);
        fire(1);
        assertEquals(1, PoolGame.currentPlayer);
        fire(2);
        table(1, 1 << 2 | 1 << 3);
        called(2, pocketOf(2), 2, 2, 3);
        assertTrue("re-racked", waitFor(() -> Integer.bitCount(PoolGame.activeBalls) == 15 && rack.state != 5, 10000));
        toAim();
        onGame(() -> PoolGame.scores[1] = 19);
        called(2, pocketOf(2), 2, 2);
        frameOver(1, "PLAYER 2 WINS");
        assertEquals(20, PoolGame.scores[1]);
        leaveMatch();
    }

    @Test // killer, 3 lives; a miss costs a life, a pot passes the turn, the last player with lives wins
    public void killerLivesToLastPlayer() {
        startMatch(false, 4, 3);
        assertEquals(3, PoolGame.playerCount);
        toAim();
        table(0, 0x1e);
        shot(0);
        state(17);
        fire(6);
        assertTrue(banner().startsWith("LIFE LOST"));
        assertEquals(2, PoolGame.scores[0]);
        fire(1);
        assertEquals(1, PoolGame.currentPlayer);
        fire(2);
        shot(1, 1);
        state(6);
        assertTrue(banner().startsWith("BALL POTTED"));
        assertEquals(3, PoolGame.scores[1]);
        fire(1);
        assertEquals(2, PoolGame.currentPlayer);
        fire(2);
        onGame(() -> {
            PoolGame.scores[0] = 0;
            PoolGame.scores[2] = 1;
        });
        shot(0);
        state(12);
        assertTrue(text(GameLogic.panel).startsWith("PLAYER 2"));
        leaveMatch();
    }

    @Test // 2-player killer, losing the last life loses the frame
    public void killerTwoPlayersLastLifeLoses() {
        startMatch(false, 4, 2);
        toAim();
        table(0, 0x1e);
        onGame(() -> PoolGame.scores[0] = 1);
        shot(0);
        frameOver(1, "PLAYER 2 WINS");
        leaveMatch();
    }

    @Test // bonus pool scores the pop-ups; 5000 wins
    public void bonusPoolPopUpsToTarget() {
        startMatch(false, 5, 2);
        assertEquals(5000, PoolGame.minScore);
        toAim();
        table(0, 0x1e);
        onGame(() -> PoolGame.scores[0] = 4900);
        shot(1, 2);
        frameOver(0, "PLAYER 1 WINS");
        assertEquals("PLANT!", PoolGame.messages[0]);
        assertEquals(5200, PoolGame.scores[0]);
        leaveMatch();
    }

    @Test // a pot on the open table picks the group; a foul gives two shots in UK 8-ball, ball in hand in USA 8-ball
    public void foulPenaltyPerGame() {
        startMatch(false, 0, 0);
        toAim();
        table(0, 1 << 1 | 1 << 2 | 1 << 8 | 1 << 9 | 1 << 10);
        shot(1, 1);
        state(15);
        assertTrue(banner().startsWith("P.ONE IS ON YELLOWS"));
        fire(2);
        assertEquals(0, PoolGame.currentPlayer);
        shot(2, 9);
        state(17);
        assertTrue(banner().contains("POTTED ILLEGAL BALL"));
        fire(6);
        assertTrue(banner().startsWith("P.TWO HAS TWO SHOTS"));
        fire(1);
        assertEquals(1, PoolGame.currentPlayer);
        fire(2);
        shot(10);
        state(2);
        assertEquals(1, PoolGame.currentPlayer);
        leaveMatch();

        startMatch(false, 1, 0);
        toAim();
        groups(0, 1 << 1 | 1 << 8 | 1 << 9);
        shot(9);
        state(17);
        assertTrue(banner().contains("HIT ILLEGAL BALL"));
        fire(6);
        assertTrue(banner().startsWith("P.TWO HAS BALL IN HAND"));
        fire(1);
        assertEquals(1, PoolGame.currentPlayer);
        fire(10);
        leaveMatch();
    }

    @Test // a break that pots nothing and rails fewer than 4 balls is re-racked for the same player
    public void illegalBreakReracks() {
        startMatch(false, 2, 0);
        toAim();
        onGame(() -> PoolGame.activeBalls &= ~(1 << 5));
        shot(1);
        state(6);
        assertTrue(banner().startsWith("ILLEGAL BREAK"));
        fire(1);
        assertEquals(0, PoolGame.currentPlayer);
        assertEquals(0x3ff, PoolGame.activeBalls);
        assertTrue(rack.isFirstShot());
        fire(10);
        leaveMatch();
    }

    @Test // the computer's break with the same draws strays further for a weaker potter; vs computer the turn
          // passes after a miss and the computer shoots by itself; no CONCEDE on its turn
    public void computerTakesItsTurn() {
        startMatch(true, 2, 0);
        toAim();
        int[] rival = {PlayerSelect.playerOrder[0], PlayerSelect.playerOrder[0]}, stray = new int[2];
        for (int p : PlayerSelect.playerOrder) {
            rival[0] = PlayerSelect.statValue(p, 0) < PlayerSelect.statValue(rival[0], 0) ? p : rival[0];
            rival[1] = PlayerSelect.statValue(p, 0) > PlayerSelect.statValue(rival[1], 0) ? p : rival[1];
        }
        int chosen = PoolGame.opponent;
        onGame(() -> {
            byte[] table = rack.saveState();
            int[] line = new int[2];
            for (int k = 0; k < 2; k++) {
                rack.loadState(table);
                PoolGame.opponent = rival[k];
                PoolGame.random.seed(1);
                rack.takeShot();
                VectorMath.subtract(line, PoolGame.planner.pickBest().targetPos, PoolGame.ballPositions[0]);
                VectorMath.normalize(line, line);
                stray[k] = VectorMath.distance(line, GameLogic.aimVector);
            }
            rack.loadState(table);
            rack.clearShotState();
            GameLogic.animState = 0;
            PoolGame.opponent = chosen;
        });
        assertTrue(stray[0] + " > " + stray[1], stray[0] > stray[1]);
        table(0, 0x3fe);
        shot(1);
        state(6);
        assertTrue(banner().startsWith("NOTHING POTTED"));
        onGame(() -> GameLogic.aimVector[0] = GameLogic.aimVector[1] = 0);
        fire();
        assertTrue(waitFor(() -> GameLogic.aimVector[0] != 0 || GameLogic.aimVector[1] != 0, 10000));
        assertEquals(1, PoolGame.currentPlayer);
        assertTrue(PoolGame.computerTurn);
        state(5);
        openMenu();
        assertTrue(GameLogic.concedeItem.hidden);
        choose(GameLogic.gameMenu, GameLogic.mainMenuItem);
        assertTrue(waitFor(() -> GameApp.mode == 1, 5000));
    }

    @Test // SHOW CONTROLS while aiming; CONCEDE asks first (NO returns to the game), YES loses the frame with "<name> CONCEDED!"
    public void concedeLosesFrame() {
        startMatch(true, 0, 0);
        toAim();
        openMenu();
        assertTrue(GameLogic.gameMenu.items.contains(GameLogic.showControlsItem) && !GameLogic.showControlsItem.hidden);
        choose(GameLogic.gameMenu, GameLogic.showControlsItem);
        assertTrue(GameMenu.showingControls && !GameLogic.menuOpen);
        GameMenu.showingControls = false;
        openMenu();
        choose(GameLogic.gameMenu, GameLogic.concedeItem);
        assertTrue(waitFor(() -> isCurrent(GameCanvas.promptDialog), 5000));
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> isCurrent(GameApp.game), 5000));
        assertTrue(!PoolGame.isWaiting);
        openMenu();
        choose(GameLogic.gameMenu, GameLogic.concedeItem);
        assertTrue(waitFor(() -> isCurrent(GameCanvas.promptDialog), 5000));
        press(FIRE);
        frameOver(4, GameLogic.playerNames[0]);
        assertTrue(text(GameLogic.panel).contains("CONCEDED!"));
        assertEquals(1, GameLogic.racksWon[1]);
        leaveMatch();
    }
}
