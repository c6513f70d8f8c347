// Ball physics and the top-down projection, on the PoolGame and camera of a running quick match
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class PhysicsTest
{
    /**
     * DIAMETER is about 2.4 units in 16.16; CENTRE_Z is half of it, the centre height of a ball
     * resting on the cloth.
     */
    private static final int DIAMETER = 157385, CENTRE_Z = 78692;
    private static byte[] table;
    private static int steps, minDist, maxY;

    private static void choose(ItemGroup menu, Object item) {
        // Bounded at ten presses so a missing item cannot hang the setup.
        for (int i = 0; i < 10 && menu.items.elementAt(menu.selectedIndex) != item; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    private static void chooseOn(ItemGroup menu, Object item) {
        assertTrue("menu current", GameHarness.waitFor(() -> GameHarness.isCurrent(menu), 5000));
        choose(menu, item);
    }

    // START > QUICK MATCH > 8 BALL (UK) > rival, then the in-game menu is opened: the game loop leaves the rack alone
    @BeforeClass
    public static void startMatch() {
        assertTrue(GameHarness.goToMainMenu());
        chooseOn(GameMenu.mainMenu, GameMenu.startButton);
        // The profile screen appears only when no profile exists yet; two SOFT_LEFTs get past it.
        if (GameHarness.waitFor(() -> GameHarness.isCurrent(GameMenu.setupScreen), 2000)) {
            GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT);
        }
        chooseOn(GameMenu.newGameMenu, GameMenu.quickMatchButton);
        if (GameHarness.waitFor(() -> GameHarness.isCurrent(GameMenu.promptDialog), 1000)) {
            GameHarness.press(GameHarness.FIRE);
        }
        chooseOn(GameMenu.levelSelectMenu, GameMenu.levelButtons[0]);
        assertTrue(GameHarness.waitFor(() -> GameHarness.isCurrent(GameMenu.playScreen), 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("match", GameHarness.waitFor(() -> GameApp.mode == 2 && GameCanvas.currentScreen == GameApp.game, 10000));
        for (int i = 0; i < 40 && !GameLogic.menuOpen; i++) {
            int s = GameLogic.rack.state;
            // In the rack states listed SOFT_RIGHT is pressed, otherwise FIRE, until the in-game
            // menu opens; 40 tries at most.
            GameHarness.press(s == 2 || s == 5 || s == 8 || s == 10 || s == 15 ? GameHarness.SOFT_RIGHT : GameHarness.FIRE);
            GameHarness.waitFor(() -> GameLogic.menuOpen, 500);
        }
        assertTrue("game menu", GameLogic.menuOpen);
        GameHarness.frames(10);
        // Snapshot of the rack, restored in leaveMatch after the tests have moved balls about.
        table = GameLogic.rack.saveState();
    }

    // leaves through the game menu's MAIN MENU and drops the quick-match slot that saves
    @AfterClass
    public static void leaveMatch() {
        GameLogic.rack.loadState(table);
        choose(GameLogic.gameMenu, GameLogic.mainMenuItem);
        GameHarness.waitFor(() -> GameApp.mode == 1, 5000);
        GameApp.deleteSlot(1);
        assertTrue(GameHarness.goToMainMenu());
    }

    private static boolean onCloth(int b) {
        // Only active balls at resting height count, so potted or airborne balls are left out of
        // the closest-pair check.
        return (PoolGame.activeBalls & 1 << b) != 0 && PoolGame.ballPositions[b][2] == CENTRE_Z;
    }

    private static void shoot(int mask, int[][] spots, int[] dir, int power) {
        GameLogic.rack.clearShotState();
        PoolGame.activeBalls = mask;
        // spots are given in ball-index order for the set bits of mask; null keeps the current
        // positions, such as the rack.
        for (int b = 0, k = 0; spots != null && b < PoolGame.ballCount; b++) {
            if ((mask & 1 << b) != 0) {
                PoolGame.ballPositions[b][0] = spots[k][0];
                PoolGame.ballPositions[b][1] = spots[k++][1];
                PoolGame.ballPositions[b][2] = CENTRE_Z;
            }
        }
        GameLogic.rack.initShot(dir, power, 0, 0);
        minDist = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        // Each step is 3276, 0.05 s in 16.16, so 1000 steps cap a shot at 50 s; steps < 1000 is
        // read as at rest.
        for (steps = 0; steps < 1000 && PoolGame.collisionMask != 0; steps++) {
            GameLogic.rack.simulate(3276);
            maxY = Math.max(maxY, PoolGame.ballPositions[0][1]);
            for (int a = 0; a < PoolGame.ballCount; a++) {
                for (int b = a + 1; b < PoolGame.ballCount; b++) {
                    if (onCloth(a) && onCloth(b)) {
                        minDist = Math.min(minDist, VectorMath.distance(PoolGame.ballPositions[a], PoolGame.ballPositions[b]));
                    }
                }
            }
        }
    }

    // a straight shot at a ball in front of the right middle pocket pots it
    @Test
    public void straightShotPots() {
        // Mask 3 is balls 0 and 1: cue at the origin, ball 1 twelve units along +x, power 19660 is
        // about 0.3.
        shoot(3, new int[][] {{0, 0}, {12 << 16, 0}}, new int[] {65536, 0}, 19660);
        // pottedBalls has bit 1 set, which is 2.
        assertEquals("ball 1 potted", 2, PoolGame.pottedBalls);
        assertEquals("ball 1 off the table", 1, PoolGame.activeBalls);
    }

    // a ball sent at the far cushion comes back off it and stops on the table
    @Test
    public void cushionRebound() {
        shoot(1, new int[][] {{0, 20 << 16}}, new int[] {0, 65536}, 19660);
        assertTrue("at rest", steps < 1000);
        assertEquals("not potted", 1, PoolGame.activeBalls);
        // 2823920 is about 43.09 units; the ball must reach within one unit of it without passing
        // it.
        assertTrue("reached the cushion " + maxY, maxY > 2823920 - 65536 && maxY <= 2823920);
        int[] p = PoolGame.ballPositions[0];
        // Back by more than a diameter from its furthest point, with x inside 1379064, about 21.04
        // units.
        assertTrue("came back " + p[1], p[1] < maxY - DIAMETER && Math.abs(p[0]) < 1379064);
    }

    // a full-power break from the racked 8-ball frame: no ball passes through another and all stop within 5 s
    @Test
    public void breakSettles() {
        GameLogic.rack.resetRack();
        shoot(PoolGame.activeBalls, null, new int[] {0, 65536}, 65536);
        // steps * 0.05 s under 5 s, that is fewer than about 100 steps.
        assertTrue("at rest after " + steps + " steps", steps * 3276 < 5 << 16);
        // 6554 is 0.1 unit of allowed overlap.
        assertTrue("closest pair " + minDist, minDist >= DIAMETER - 6554);
        // 0xFFFF: all sixteen balls moved at least once.
        assertEquals("every ball moved", 0xFFFF, PoolGame.accumulatedMask);
    }

    // a ball struck without roll slides until its spin meets natural roll, which timeToRoll times
    @Test
    public void slideEndsAtNaturalRoll() {
        // Speed 40 units/s, slide deceleration 3145728, that is 48 units/s².
        int speed = 40 << 16, slide = 3145728, t = BallPhysics.timeToRoll(speed, 0);
        int spin = BallPhysics.spinTowardRoll(0, speed, t, slide);
        // Tolerance 4096 is 1/16.
        assertEquals(BallPhysics.naturalSpin(speed - MathUtil.mul(slide, t)), spin, 4096);
    }

    // the computer's shot check follows the cue ball off a cushion to the ball it was meant to hit
    @Test
    public void kickShotReachesItsBall() {
        // Zero direction and power, so shoot only places the balls.
        shoot(3, new int[][] {{10 << 16, 0}, {1015808, 18 << 16}}, new int[] {0, 0}, 0);
        UnitStats kick = new UnitStats();
        kick.mainSlot = 1;
        kick.targetPos[0] = 21 << 16;
        kick.targetPos[1] = 11 << 16;
        kick.power = 32768;
        // The planner result 4 is taken as ball 1 hit but not potted.
        assertEquals("ball 1 hit, not potted", 4, PoolGame.planner.simulate(kick, new int[2], new int[2]));
    }

    // the match's top-down camera puts +x right of the table centre, the baulk end (-y) below it, all in view;
    // a point closer to the eye than the near plane is not drawn
    @Test
    public void topDownProjection() {
        assertEquals(0, GameLogic.viewMode);
        int[] centre = new int[3], ball = new int[3];
        Projector.projectPoint(centre, new int[] {0, 0, CENTRE_Z});
        Projector.projectPoint(ball, new int[] {10 << 16, -10 << 16, CENTRE_Z});
        int w = GameLogic.screenWidth, h = Screen.height;
        // Screen coordinates come back in 16.16, so >> 16 gives pixels.
        assertEquals("centre column", w / 2, centre[0] >> 16);
        int dx = (ball[0] - centre[0]) >> 16, dy = (ball[1] - centre[1]) >> 16;
        assertTrue("right of centre " + dx, dx > 30 && dx < w / 2);
        assertTrue("below centre " + dy, dy > 30 && dy < h / 2);
        assertTrue("depth in range " + ball[2], ball[2] > -65536 && ball[2] < 65536);
        assertTrue("table in front", Projector.view.depthOf(new int[] {0, 0, 0}) > Projector.nearPlane);
        // 90 and 200 units above the table both fail the near-plane test.
        assertTrue("near eye not drawn", Projector.view.depthOf(new int[] {0, 0, 90 << 16}) <= Projector.nearPlane);
        assertTrue("behind eye not drawn", Projector.view.depthOf(new int[] {0, 0, 200 << 16}) <= Projector.nearPlane);
    }
}
