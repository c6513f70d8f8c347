/*
 * Holds the state of every ball on one table in static arrays indexed by slot (slot 0 is the cue
 * ball), runs the shot simulation in fixed time steps, then scores the shot and drives the rules
 * state machine. A shot enters through fireCue or takeShot, goes on to applyCueShot and initShot,
 * which load the cue ball's velocity and spin and reset the per-shot masks. After that,
 * updateTimers calls updatePhysics each frame. updatePhysics steps simulate, which moves balls,
 * resolves ball and cushion contacts and drops balls into pockets through applyPocketPhysics and
 * pocketBall. Once collisionMask shows that nothing moves, endShot runs computeOutcome and
 * scorePotted and turns the result code in nextAction into turn changes, rack results or state
 * changes through setState. Ball sets travel as bit masks (bit n for slot n), and saveState and
 * loadState serialize positions, rule flags and cue inputs in one fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Physics / game rules core for the billiards game. Holds ball positions,
 * velocities and spin, runs the shot simulation, awards bonus messages and
 * applies the rule state machine shot by shot.
 */
public final class PoolGame {
    // Rack layouts, grouped by row from the apex down (-1 = random ball).
    private static int[][] rackLayoutA = {{1}, {2, 10}, {9, 8, 4}, {5, 14, 3, 11}, {15, 7, 12, 13, 6}};
    /**
     * Fixed fifteen-ball layout for variant 1; rows run from the apex at the smallest y to the
     * widest row.
     */
    private static int[][] rackLayoutB = {{1}, {2, 11}, {12, 8, 3}, {7, 10, 4, 13}, {15, 14, 5, 9, 6}};
    /**
     * Nine places in a 1-2-3-2-1 diamond, which matches the ten slots that resetRack uses for
     * variant 2 (cue plus nine). Ball 1 at the apex and ball 9 in the centre are fixed, and
     * pickRandomBall fills the other places from balls 2 to 8.
     */
    private static int[][] rackPairs = {{1}, {-1, -1}, {-1, 9, -1}, {-1, -1}, {-1}};
    /**
     * Every place is random; refillRack also uses rows 1 to 4 of this layout (14 places) to
     * re-rack around the balls still in play.
     */
    private static int[][] rackEmpty = {{-1}, {-1, -1}, {-1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
    /**
     * Indexed directly by GameLogic.variant: variants 0 and 1 get fixed racks, variant 2 gets the
     * diamond, and variants 3 to 5 get an all-random rack. The array needs one entry for every
     * variant value in use.
     */
    private static int[][][] rackLayouts = {rackLayoutA, rackLayoutB, rackPairs, rackEmpty, rackEmpty, rackEmpty};
    // Points awarded for runs of consecutive pots (scoreByRun[k] = points for k+1 balls).
    private static final int[] scoreByRun = {0, 0, 100, 0, 200, 0, 0, 0, 0, 500, 0, 0, 0, 0, 1000};
    // Points scored when a single shot pots 1..5 balls (scoreAtOnce[k] = points for k+1 pots).
    private static final int[] scoreAtOnce = {0, 200, 300, 300, 300};
    // Bonus messages queued during a shot and shown one after another.
    public static String[] messages = new String[5];
    /**
     * Points for each queued message, parallel to messages; addMessage also adds each amount to
     * messageTotal, which scorePotted credits in game mode 1 and variant 5.
     */
    public static int[] messageScores = new int[5];
    /**
     * messageIndex is the message on screen, messageCount how many are queued (at most five),
     * messageTimer the display time left, which Application.frameDelta counts down, and
     * messageTotal the sum of queued points; initShot clears all four.
     */
    public static int messageIndex = 0;
    public static int messageCount = 0;
    public static int messageTimer = 0;
    public static int messageTotal = 0;
    /**
     * Shared generator, seeded from the clock in the constructor; randomInt draws from it, so an
     * instance must exist before any static helper calls randomInt.
     */
    public static Rng random;
    public JointSolver board;
    /**
     * Attached to board and to the instance in the constructor; takeShot asks it for candidate
     * computer shots and picks the best.
     */
    public static PlacementPlanner planner;
    // UI state machine.
    public int state;
    /**
     * setState copies the old state here before it switches.
     */
    public int previousState;
    public int stateTime;
    /**
     * Starts at 65536; in state 7 it multiplies frame time in updatePhysics and divides the stroke
     * wait in getStrokeTime.
     */
    public int power;
    // Per-slot ball state: ballPositions = current position, ballVelocities = velocity
    // vector, ballSpins = two spin components per ball, ballDirections = per-ball unit
    // direction of travel, contactMask = per-ball pairwise contact bitmask,
    // neighborMask = per-ball set of touching balls used for multi-ball contact sharing.
    public static int[][] ballPositions;
    public static int[][] ballVelocities;
    public static int[][] ballSpins;
    public static int[][] ballDirections;
    /**
     * Bit j of contactMask[i] is set by resolveCollision when balls i and j collide and cleared by
     * clearContacts once they separate or both stop; findCollision skips pairs that have the bit
     * set, so a touching pair is not struck again on every tick.
     */
    public static int[] contactMask;
    /**
     * Filled by updateNeighbors at the start of a shot; separateBalls removes pairs as it passes
     * impulses along.
     */
    public static int[] neighborMask;
    // Number of balls in play and the active-ball bitmask (cleared as balls are potted).
    public static int ballCount;
    public static int activeBalls;
    // Per-shot masks: borderMask = balls touching a cushion, collisionMask = balls moving
    // this tick, accumulatedMask = balls that moved during the shot, contactHistory = balls
    // dropped or railed after the first hit, railHistory = balls that hit a cushion after
    // the first hit, kissHistory = object balls that touched each other.
    public static int borderMask;
    /**
     * Rebuilt at the start of each simulate call; zero means every ball has stopped, and
     * updatePhysics then ends the shot.
     */
    public static int collisionMask;
    public static int accumulatedMask;
    public static int contactHistory;
    public static int railHistory;
    public static int kissHistory;
    /**
     * Set when the cue ball reaches a cushion before it hits any object ball; awardBonuses then
     * pays the rail-shot bonus.
     */
    public static boolean railShotHappened;
    // First cushion side hit after the first contact (-1 = none) and the shot clock.
    public static int firstRailSide;
    /**
     * -1 means no clock; updateShotClock sets 25000 when needsShotClock is true, and updateTimers
     * ends the shot when the clock reaches 0, which computeOutcome reports as foul 9.
     */
    public static int shotClock;
    // Game rules config: turnMode = who is computer controlled, phase = game variant
    // state, pocketFlag = unused flag.
    public static int turnMode;
    /**
     * Phase 0 applies the full turn and foul rules, phases 3 and 4 compare each attempt against a
     * saved reference result in endShot, and phase 6 runs the attempt counter of variant 5.
     */
    public static int phase;
    public static int pocketFlag;
    // opponent = opponent stat index, currentPlayer = active player index, targetBall/targetPocket
    // = the called ball and pocket, lastPocketed = pocket of the called ball, strokeTime =
    // power-dependent shot wait, playerCount = number of shooters.
    public static int opponent;
    public static int currentPlayer;
    public static int targetBall;
    public static int targetPocket;
    /**
     * Set by pocketBall only when the called ball drops; isLegalBreak, scorePotted and
     * computeOutcome compare it with targetPocket.
     */
    public static int lastPocketed;
    /**
     * initShot sets it to 98304 minus the speed, so a shot at full power (65536) waits 32768
     * before physics starts and a shot at zero power waits 98304.
     */
    public static int strokeTime;
    public static int playerCount;
    // difficulty = CPU difficulty, aimedBall = slot of the CPU's aimed-at ball,
    // computerTurn = the computer shoots this turn.
    public static int difficulty;
    public static int aimedBall;
    public static boolean computerTurn;
    // isWaiting = the game is waiting, lastTurnEnd = result of the finished game.
    public static boolean isWaiting;
    public static int lastTurnEnd;
    // playerOneIndex = profile index of player one, shotPlanned = the computer's shot waits one
    // frame ("THINKING..."), pendingNotice / demoAvailable = unused flags.
    public static int playerOneIndex = 0;
    public static boolean shotPlanned;
    public static boolean pendingNotice;
    public static boolean demoAvailable;
    // Scores per player and the per-turn shot / scoring counters.
    public static int[] scores;
    /**
     * Shots taken this turn; isFirstShot treats the rack as at its break only while this is 0 (or
     * 1 in state 7).
     */
    public static int shotCount;
    /**
     * Points this turn, one per legal pot; pocketBall passes it to awardBonuses as the run already
     * made before this shot.
     */
    public static int shotScore;
    // Per-shot pot tracking: pottedBalls = bitmask of balls potted this shot,
    // tableMask / allowedMask / targetMask = legal ball sets, colorBall = slot of the
    // ball that decides the game (or 0).
    public static int pottedBalls;
    /**
     * Taken by initShot from getAllowedMaskNow before any ball moves; computeOutcome requires the
     * first ball hit to be in it.
     */
    public static int tableMask;
    /**
     * The balls whose pots count for this shot; scorePotted, awardBonuses and removeBall look only
     * at balls in it.
     */
    public static int allowedMask;
    /**
     * Potting any ball in it lets the shooter continue (see endShot).
     */
    public static int targetMask;
    /**
     * Potting this ball cleanly wins in endShot, and potting it on a foul turns the foul into 7 in
     * computeOutcome; 0 means no such ball.
     */
    public static int colorBall;
    // minScore = score that ends the game, nextAction = result code of the shot.
    public static int minScore;
    /**
     * Action code built by endShot: 1 and 2 keep the turn, 3 and negative codes end the turn, the
     * rack or the game, and the switch at the end of endShot carries them out.
     */
    public static int nextAction;
    // outcome = foul code, firstHitBall = first object ball hit (0 = none),
    // firstPocket = pocket of the first pot, followedBall = ball followed for banners.
    public static int outcome;
    public static int firstHitBall;
    public static int firstPocket;
    /**
     * Starts at the first ball the cue ball strikes and moves on to each ball that the followed
     * ball strikes; scoreBall ranks it higher.
     */
    public static int followedBall;
    /**
     * Group assignment once the table closes: when true, player 0 owns balls 1-7 and player 1 owns
     * 9-15; when false, the other way round (see filterTargets).
     */
    public static boolean stripesOn;
    // tableOpen = table still open, turnOver = this player's turn has ended,
    // freeBall = a free ball after a foul.
    public static boolean tableOpen;
    public static boolean turnOver;
    public static boolean freeBall;
    /**
     * Set by updateSnookered when no legal ball can be reached in a straight line from the cue
     * ball.
     */
    public static boolean snookered;
    public static boolean cueBallInHand;
    /**
     * With more than one ball potted, computeOutcome turns this into foul 3; cleared at each new
     * turn and by action 2.
     */
    public static boolean foulCommitted;
    public static boolean canAim;
    /**
     * When set as motion stops outside state 7, updatePhysics goes back to state 2 instead of
     * ending the shot.
     */
    public static boolean respotPending;
    public static boolean replayFlag;
    /**
     * Turns on the shot clock for every shot after the break (see needsShotClock).
     */
    public static boolean switchRequired;
    // shotPhase = shots remaining in the current visit, checkSavedPocket = compare first
    // hit and pot in trick shots, physicsTime = simulated time, breakState = stage of a
    // trick shot, savedActive / savedFirstHit / savedFirstPocket = saved reference result,
    // shotsLeft = attempts remaining.
    public static int shotPhase;
    public static boolean checkSavedPocket;
    public static int physicsTime;
    /**
     * -1 before any attempt; endShot records the reference result while it is 0, and on a later
     * attempt sets 3 for failure or 2 for success, while setState(1) sets 1 in phases 3 and 4.
     */
    public static int breakState;
    public static int savedActive;
    public static int savedFirstHit;
    public static int savedFirstPocket;
    public static int shotsLeft;
    // cueEntry = saved cue ball position, savedLimit = allowed distance from it,
    // timeoutTimer = remaining game timer, scoreThreshold = score goal, cueSpeedClass = shot strength class.
    public static int[] cueEntry;
    /**
     * When above 0 in phase 4, isLegalPosition also requires the cue ball to stop within this
     * distance of cueEntry.
     */
    public static int savedLimit;
    /**
     * -1 means no timer; updateTimers counts it down in playing states and ends the shot at 0,
     * which computeOutcome reports as foul 10.
     */
    public static int timeoutTimer;
    /**
     * When above 0, advanceShot finishes the rack with result 0 if shotScore reached it and result
     * 1 otherwise.
     */
    public static int scoreThreshold;
    /**
     * 8 for shots at 32768 or more, 9 for softer ones, and -1 again once physics starts in
     * updateTimers.
     */
    public static int cueSpeedClass;
    public static int cueSpeed;
    // lastPlayer remembers the player who broke.
    public int lastPlayer = 1;
    /**
     * True until the first turn of a rack ends in advanceShot; isFirstShot combines it with
     * shotCount.
     */
    public static boolean firstShot;
    /**
     * Results of the last isLegalPosition check.
     */
    public static boolean sameBalls;
    public static boolean samePocket;
    // Reused scratch vectors.
    private static int[] cueDir;
    /**
     * Point the computer aims at; takeShot may shift it by random error before deriving the cue
     * direction.
     */
    private static int[] shotTarget;
    private static int[] tmpVecA;
    private static int[] tmpVecB;
    private static int[] tmpVecC;
    private static int[] tmpVecD;
    private static int[] tmpVecE;
    private static int[] tmpVecF;
    private static int[] tmpVecG;
    private static int[] tmpVecH;
    /**
     * Sum of the time covered by moveBall steps; clearShotState resets it.
     */
    public int accumulatedError = 0;
    // lastBall / prevPos / repeatCount: stop a ball that keeps tracing without moving.
    private static int lastBall;
    private static int[] prevPos;
    private static int repeatCount;
    // Positions saved before a traced move, and the bitmask of saved balls.
    private static int[][] savedPositions;
    private static int savedMask;
    private static int[] tmpPosA;
    private static int[] tmpPosB;
    private static int[] tmpDirW;
    private static int[] tmpPosC;
    private static int[] tmpVecY;
    private static int[] tmpVecZ;
    private static int[] tmpVecA2;
    private static int[] tmpPosB2;
    /**
     * Written by CollisionGeometry.projectOntoField and read by BallPhysics.bounceCushion for the
     * cushion just met.
     */
    public static int[] edgeNormal;
    private static int[] tmpCorner;
    /**
     * Counts simulate calls.
     */
    private static int tickCount;
    private static int[] tmpD;
    private static int[] tmpE;
    private static int[] tmpF;
    private static int[] tmpG;
    private static int[] tmpH;
    private static int[] tmpI;
    private static int[] tmpJ;
    // Accumulator for fixed-step physics.
    private static int physicsAccumulator;
    // Cushion segments (start point, direction) used to predict pocket entry.
    public static final int[][][] cushionSegments;
    private static int[] tmpK;
    private static int[] tmpL;
    private static int[] tmpM;
    private static int[] tmpN;
    /**
     * Cue ball position at the moment of the shot, copied by initShot.
     */
    public static int[] cueSnapshot;
    // Depth below which a falling ball counts as potted.
    private static int potDepth;

    static {
        // Every per-ball array has 16 slots, so variant 2 uses only the first ten; the scratch
        // vectors below are created once and reused by the physics helpers.
        ballPositions = new int[16][3];
        ballVelocities = new int[16][3];
        ballSpins = new int[16][2];
        ballDirections = new int[16][2];
        contactMask = new int[16];
        neighborMask = new int[16];
        ballCount = 16;
        activeBalls = 0;
        borderMask = 0;
        collisionMask = 0;
        accumulatedMask = 0;
        contactHistory = 0;
        railHistory = 0;
        kissHistory = 0;
        railShotHappened = false;
        // -1 marks that no cushion side and no shot clock have been recorded yet.
        firstRailSide = -1;
        shotClock = -1;
        turnMode = 1;
        phase = 0;
        pocketFlag = 0;
        opponent = 1;
        currentPlayer = 0;
        targetBall = -1;
        targetPocket = -1;
        lastPocketed = -1;
        strokeTime = 65536;
        playerCount = 2;
        difficulty = 2;
        aimedBall = -1;
        computerTurn = false;
        // Starts true, so endShot only changes phase until beginTurn clears the flag.
        isWaiting = true;
        lastTurnEnd = -1;
        scores = new int[8];
        shotCount = 0;
        shotScore = 0;
        pottedBalls = 0;
        tableMask = 0;
        allowedMask = 0;
        targetMask = 0;
        colorBall = 0;
        minScore = 0;
        nextAction = 0;
        outcome = 0;
        firstHitBall = 0;
        firstPocket = -1;
        followedBall = 0;
        stripesOn = false;
        tableOpen = false;
        turnOver = false;
        freeBall = false;
        snookered = false;
        cueBallInHand = false;
        foulCommitted = false;
        canAim = true;
        respotPending = false;
        replayFlag = false;
        switchRequired = false;
        shotPhase = 0;
        checkSavedPocket = true;
        physicsTime = 0;
        // -1 until a trick-shot attempt begins.
        breakState = -1;
        savedActive = 0;
        savedFirstHit = 0;
        savedFirstPocket = -1;
        shotsLeft = 0;
        cueEntry = new int[2];
        savedLimit = 0;
        timeoutTimer = -1;
        scoreThreshold = 0;
        // A ball counts as potted once its height drops below -65536, that is more than 144228
        // below the resting height of 78692.
        potDepth = 65536;
        cueSnapshot = new int[3];
        cueSpeedClass = -1;
        cueSpeed = 0;
        firstShot = true;
        sameBalls = false;
        samePocket = false;
        cueDir = new int[2];
        shotTarget = new int[2];
        tmpVecA = new int[2];
        tmpVecB = new int[2];
        tmpVecC = new int[2];
        tmpVecD = new int[2];
        tmpVecE = new int[2];
        tmpVecF = new int[2];
        tmpVecG = new int[2];
        tmpVecH = new int[2];
        lastBall = -1;
        prevPos = new int[2];
        repeatCount = 0;
        savedPositions = new int[16][2];
        savedMask = 0;
        tmpPosA = new int[2];
        tmpPosB = new int[2];
        tmpDirW = new int[2];
        tmpPosC = new int[2];
        tmpVecY = new int[2];
        tmpVecZ = new int[2];
        tmpVecA2 = new int[2];
        tmpPosB2 = new int[2];
        edgeNormal = new int[2];
        tmpCorner = new int[2];
        tickCount = 0;
        tmpD = new int[2];
        tmpE = new int[2];
        tmpF = new int[2];
        tmpG = new int[3];
        tmpH = new int[3];
        tmpI = new int[2];
        tmpJ = new int[2];
        physicsAccumulator = 0;
        cushionSegments = new int[][][] {
            {
                {
                    -1522259, 2967115, 0
                },
                {
                    65536, 0, 0
                }
            }, {
                {
                    -1522259, -2967115, 0
                },
                {
                    65536, 0, 0
                }
            }, {
                {
                    -1522259, -2967115, 0
                },
                {
                    0, 65536, 0
                }
            }, {
                {
                    1522259, -2967115, 0
                },
                {
                    0, 65536, 0
                }
            }
        };
        tmpK = new int[3];
        tmpL = new int[3];
        tmpM = new int[3];
        tmpN = new int[3];
    }

    /**
     * Narrows a ball mask to the balls that the current player may hit first. Phases other than
     * 0-2 return the mask unchanged. Variants 3-5 allow every object ball, and variant 2 allows
     * only the ball that MathUtil.nextBit finds after slot 0 (none when it returns -1). Variants 0
     * and 1 allow all object balls except 8 while the table is open, then the player's group, then
     * ball 8 alone once that group has gone. Unlisted variants allow nothing.
     */
    public static final int filterTargets(final int aim) {
        switch (phase) {
            default:
                return aim;

            case 0:
            case 1:
            case 2:

                break;
        }

        int mask = 0;

        switch (GameLogic.variant) {
            default:
                break;

            case 3:
            case 4:
            case 5:
                mask = 65534;

                break;

            case 2:
                final int bit = MathUtil.nextBit(aim, 0);

                if (bit != -1) {
                    mask = 1 << bit;
                }

                break;

            case 0:
            case 1:
                // True when the current player owns balls 1-7: player 0 when stripesOn is set,
                // player 1 when it is not.
                final boolean yellowTurn = (currentPlayer == 0 && stripesOn) || (currentPlayer == 1 && !stripesOn);

                if (tableOpen) {
                    // 0xfefe: every object ball except 8 while the groups are undecided.
                    mask = 65278;

                    break;
                }

                if (yellowTurn) {
                    // Only when the player's group has no ball left in aim does ball 8 (bit 256)
                    // become the target; otherwise 254 keeps balls 1-7.
                    if ((aim & 0xfe) == 0) {
                        mask = 256;
                    } else {
                        mask = 254;
                    }
                } else {
                    // Same rule for the 9-15 group, whose mask is 0xfe00.
                    if ((aim & 0xfe00) == 0) {
                        mask = 256;
                    } else {
                        mask = 65024;
                    }
                }

                break;
        }

        return aim & mask;
    }

    /**
     * Returns the balls that the given player may target. Phases other than 0 and 1 pass the mask
     * through. Variants 2, 3 and 5, and variants 0 and 1 once the table is closed, use
     * filterTargets, which judges by currentPlayer rather than player. Variant 4 and unlisted
     * variants return 0.
     */
    public final int targetsForPlayer(final int mask, final int player) {
        switch (phase) {
            default:
                return mask;

            case 0:
            case 1:

                break;
        }

        switch (GameLogic.variant) {
            default:
                return 0;

            case 2:
            case 3:
            case 5:
                return filterTargets(mask);

            case 0:
            case 1:
                if (!tableOpen) {
                    return filterTargets(mask);
                }

                // The player index is tested as a bit of 0xfe00, so only indices 9 to 15 choose
                // balls 9-15; players 0 to 8 get balls 1-7.
                if ((0xfe00 & (1 << player)) != 0) {
                    return mask & 0xfe00;
                } else {
                    return mask & 0xfe;
                }

            case 4:
                return 0;
        }
    }

    /**
     * Legal pots for the coming shot among balls still on the table: every object ball in variants
     * 2-5, the current player's balls from filterTargets in variants 0 and 1, none in other
     * variants.
     */
    public static final int getAllowedMask() {
        int mask = 0;

        switch (GameLogic.variant) {
            default:
                break;

            case 2:
                mask = 65534;

                break;

            case 3:
            case 4:
            case 5:
                mask = 65534;

                break;

            case 0:
            case 1:
                mask = getAllowedMaskNow();

                break;
        }

        return mask & activeBalls;
    }

    /**
     * Sets which pots let the turn continue and which ball decides the game: every object ball in
     * variants 2-5, with ball 9 deciding in variant 2, and the shot's tableMask with ball 8
     * deciding in variants 0 and 1.
     */
    public final void updateTargetMask() {
        targetMask = getAllowedMask();
        targetMask = 0;
        colorBall = 0;

        switch (GameLogic.variant) {
            default:
                break;

            case 2:
                targetMask = 65534;
                colorBall = 9;

                break;

            case 3:
            case 4:
            case 5:
                targetMask = 65534;

                break;

            case 0:
            case 1:
                targetMask = tableMask;
                colorBall = 8;

                break;
        }

        // Balls already potted never count toward continuing.
        targetMask &= activeBalls;
    }

    public static final boolean isNotTerminal() {
        return GameLogic.variant != 0 && GameLogic.variant != 4;
    }

    public static final boolean isPlayMode() {
        return GameLogic.variant == 0 || GameLogic.variant == 1;
    }

    public static final boolean zeroPower(final int first, final int second) {
        return true;
    }

    /**
     * Only phase 0 checks fouls. Every code is checked there except 6 (no ball reached a cushion
     * or pocket after contact), which does not apply in variants 0, 4 and 5.
     */
    public static final boolean isFoulChecked(final int foul) {
        switch (phase) {
            default:
                return false;

            case 0:
                switch (foul) {
                    default:
                        return true;

                    case 6:
                        return (GameLogic.variant != 0) && (GameLogic.variant != 4) && (GameLogic.variant != 5);
                }
        }
    }

    /**
     * Whether a shot at ball must name a pocket. In phase 0, variant 0 requires it for ball 8, and
     * for ball -1 (no ball chosen) whenever ball 8 is among the legal pots. Variant 3 requires it
     * for every ball.
     */
    public final boolean mustCallPocket(final int ball) {
        switch (phase) {
            default:
                return false;

            case 0:
                if (GameLogic.variant == 0 && ball == 8) {
                    return true;
                }

                if (GameLogic.variant == 0 && ball == -1) {
                    final int mask = getAllowedMask();

                    if ((mask & 0x100) != 0) {
                        return true;
                    }

                    return false;
                }

                if (GameLogic.variant == 3) {
                    return true;
                }

                return false;
        }
    }

    /**
     * Variant 0 has no stripes; in other variants balls above 8 count as stripes.
     */
    public static final boolean isStripe(final int ball) {
        if (GameLogic.variant == 0) {
            return false;
        }

        return ball > 8;
    }

    public static final boolean isMode0() {
        return GameLogic.variant == 0;
    }

    public static final boolean isMode3() {
        return GameLogic.variant == 3;
    }

    /**
     * Rolls a break power from the opponent's stat 4 (raised to at least 60) up to 100, as a share
     * of 100: the roll is shifted left 16 bits and divided by 6553600, which is 100 << 16.
     * Example: a roll of 80 gives MathUtil.div(5242880, 6553600).
     */
    public static final int randomBreakPower() {
        final int low = MathUtil.max(60, PlayerSelect.statValue(opponent, 4));
        final int roll = randomInt(low, 100);

        return MathUtil.div((roll < 0) ? (-(-roll << 16)) : (roll << 16), 6553600);
    }

    public static final boolean isMode4() {
        return GameLogic.variant == 4;
    }

    public static final boolean alwaysTrue() {
        return true;
    }

    /**
     * Maps a ball number to a group code. The cue ball gives 0. In variant 0, ball 8 stays 8,
     * lower balls give 1 and higher balls give 3. Elsewhere balls 9-15 fold onto 1-7; for example,
     * 12 gives 4.
     */
    public static final int ballGroup(final int value) {
        if (value == 0) {
            return 0;
        }

        if (GameLogic.variant == 0) {
            if (value == 8) {
                return 8;
            }

            if (value < 8) {
                return 1;
            }

            return 3;
        }

        if (value <= 8) {
            return value;
        }

        return value - 8;
    }

    /**
     * Judges the break. Computer shots always pass. potCount counts the object balls in
     * contactHistory, that is balls that dropped or met a cushion after the first contact.
     * Variants 0-2 need a pot or at least four such balls, and variants 4 and 5 always pass.
     * Variant 3 passes with no pot and at least two such balls while the cue ball also met a
     * cushion or left the table, or when the called ball dropped in the called pocket.
     */
    public static final boolean isLegalBreak(final int potted) {
        if (computerTurn) {
            return true;
        }

        int potCount = MathUtil.bitCount(contactHistory);

        if ((contactHistory & 1) != 0) {
            potCount--;
        }

        // 1 when the cue ball's active bit is clear, meaning it has left the table.
        final int free = ((activeBalls & 1) != 0) ? 0 : 1;

        switch (GameLogic.variant) {
            case 0:
            case 1:
            case 2:

                if ((potted > 0) || (potCount >= 4)) {
                    return true;
                }

                return false;

            case 4:
            case 5:
                return true;

            case 3:

                if (((potted == 0) && (((contactHistory & 1) != 0) || (free != 0)) && (potCount >= 2))
                    || ((targetPocket != -1) && (targetPocket == lastPocketed))) {
                    return true;
                }

            // Variant 3 falls through to here when neither of its conditions holds.
            default:
                return false;
        }
    }

    /**
     * Puts the cue ball back in play at x 0, y -1451306, at the resting height of 78692; the y is
     * the negation of the rack apex used by resetRack.
     */
    public final void resetCueBall() {
        activeBalls |= 1;
        ballPositions[0][0] = 0;
        ballPositions[0][1] = -1451306;
        ballPositions[0][2] = 78692;
    }

    /**
     * Rebuilds the rack for the current variant. It clears every active bit, restores the cue
     * ball, lays out each layout row at a larger y and zeroes motion and spin for every slot. In
     * phases 2 and 3 only the cue ball is placed. In phase 0 the new layout is passed to board.
     */
    public final void resetRack() {
        activeBalls = 0;
        resetCueBall();

        // Row spacing is one ball diameter (157385) times 0.886, so rows lie closer than one
        // diameter; placeBalls offsets each row's balls by half a diameter from the row before.
        final int ballRadius = MathUtil.mul(157385, MathUtil.parseFixed("0.886"));
        ballCount = 16;

        if (GameLogic.variant == 2) {
            ballCount = 10;
        } else {
            ballCount = 16;
        }

        int startY = 1451306;
        final int[][] layout = rackLayouts[GameLogic.variant];
        int frontMask = 0;

        // Fixed balls are collected before any placing, so pickRandomBall never draws a ball that
        // a later row places by number.
        for (int row = 0; row < layout.length; row++) {
            for (int col = 0; col < layout[row].length; col++) {
                final int ball = layout[row][col];

                if (ball != -1) {
                    frontMask |= 1 << ball;
                }
            }
        }

        if ((phase != 3) && (phase != 2)) {
            for (int row = 0; row < layout.length; row++) {
                final int y = startY + (ballRadius * row);

                placeBalls(layout[row], y, frontMask);
            }
        }

        // Clears motion for every slot, including slots of balls not placed.
        for (int i = 0; i < ballCount; i++) {
            ballVelocities[i][2] = ballVelocities[i][1] = ballVelocities[i][0] = 0;
            ballSpins[i][1] = ballSpins[i][0] = 0;
        }

        shotCount = 0;

        if (phase == 0) {
            board.applyState(ballPositions, 65535, activeBalls);
        }
    }

    /**
     * True when a ball lies in the rack area: within three row spacings of x 0 and from the apex
     * line at y 1451306 up to three row spacings beyond it. refillRack uses it to clear that area
     * before re-racking.
     */
    public final boolean isOnSpot(final int ball) {
        final int radius = MathUtil.mul(157385, MathUtil.parseFixed("0.886"));
        return (ballPositions[ball][0] >= (-radius * 3)) && (ballPositions[ball][0] <= (radius * 3))
               && (ballPositions[ball][1] >= 1451306) && (ballPositions[ball][1] <= (1451306 + (radius * 3)));
    }

    /**
     * Re-racks variant 3 when at most two balls remain. A cue ball in the rack area goes back to
     * its start. The first remaining object ball, if it lies in the rack area, moves to the table
     * centre when the cue ball was reset, and otherwise to the cue ball's start. Rows 1-4 of the
     * all-random layout are then filled with every ball not in play.
     */
    public final void refillRack() {
        final int firstBall = MathUtil.nextBit(activeBalls, 0);
        boolean cueReset = false;

        if (isOnSpot(0)) {
            resetCueBall();
            cueReset = true;
        }

        if (firstBall != -1 && isOnSpot(firstBall)) {
            if (cueReset) {
                // Both the cue ball start and the rack area are in use, so this ball goes to 0, 0.
                ballPositions[firstBall][1] = ballPositions[firstBall][0] = 0;
            } else {
                ballPositions[firstBall][0] = 0;
                ballPositions[firstBall][1] = -1451306;
            }
        }

        final int ballRadius = MathUtil.mul(157385, MathUtil.parseFixed("0.886"));
        int startY = 1451306;
        final int[][] layout = rackLayouts[3];

        for (int row = 1; row < layout.length; row++) {
            final int y = startY + (ballRadius * row);

            placeBalls(layout[row], y, 0);
        }

        for (int i = 0; i < ballCount; i++) {
            ballVelocities[i][2] = ballVelocities[i][1] = ballVelocities[i][0] = 0;
            ballSpins[i][1] = ballSpins[i][0] = 0;
        }

        if (phase == 0) {
            board.applyState(ballPositions, 65535, activeBalls);
        }
    }

    /**
     * Lays out one row centred on x 0 with one diameter (157385) between centres, at resting
     * height, and marks each ball active. A -1 place takes a random ball that is neither in
     * fillMask nor already active. Example: a three-ball row puts its centres at -157385, 0 and
     * 157385.
     */
    private void placeBalls(final int[] slots, final int y, final int fillMask) {
        for (int i = 0; i < slots.length; i++) {
            int ball = slots[i];

            if (ball == -1) {
                ball = pickRandomBall(fillMask);
            }

            ballPositions[ball][0] = (-157385 * (slots.length - 1) / 2) + (157385 * i);
            ballPositions[ball][1] = y;
            ballPositions[ball][2] = 78692;
            // Marking the ball at once keeps pickRandomBall from drawing it again for a later
            // place.
            activeBalls |= 1 << ball;
        }
    }

    /**
     * Draws a ball that is neither in mask nor active, from balls 1-15 (1-8 in variant 2). A
     * number is rolled between the lowest and highest free ball; if that ball is taken, the next
     * free ball above is used, or else the nearest one below. Example: free balls 3, 7 and 12 and
     * a roll of 9 give 12.
     */
    private int pickRandomBall(final int mask) {
        int range = 65534;

        if (GameLogic.variant == 2) {
            range = 510;
        }

        final int free = ~mask & (~activeBalls & range);
        final int low = MathUtil.nextBit(free, -1);
        final int high = MathUtil.previousSetBit(free, -1);
        final int first = randomInt(low, high);
        final int pick;

        if ((free & (1 << first)) != 0) {
            pick = first;
        } else {
            final int next = MathUtil.nextBit(free, first);

            if (next != -1) {
                pick = next;
            } else {
                pick = MathUtil.previousSetBit(free, first);
            }
        }

        return pick;
    }

    public final boolean alwaysFalse() {
        return false;
    }

    public final boolean isAllowed(final int shot) {
        return true;
    }

    /**
     * Credits this shot's legal pots; a foul makes points 0. Game mode 1 and variant 5 add the
     * bonus total messageTotal to the score on a clean shot, while shotScore counts balls. Variant
     * 4 scores nothing. Variant 3 scores only when lastPocketed equals targetPocket. Other
     * variants add one point per legal pot to both totals.
     */
    public final void scorePotted() {
        final int potted = pottedBalls & allowedMask;
        final int points = ((outcome == 0) ? MathUtil.bitCount(potted) : 0);

        if (GameMenu.gameMode == 1) {
            if (outcome == 0) {
                scores[currentPlayer] += messageTotal;
                shotScore += points;
            }
        } else {
            switch (GameLogic.variant) {
                default:
                    scores[currentPlayer] += points;
                    shotScore += points;

                    break;

                case 4:
                    break;

                case 3:
                    if (lastPocketed == targetPocket) {
                        scores[currentPlayer] += points;
                        shotScore += points;
                    }

                    break;

                case 5:
                    if (outcome == 0) {
                        scores[currentPlayer] += messageTotal;
                        shotScore += points;
                    }

                    break;
            }
        }
    }

    /**
     * Variant 4 returns the highest-numbered player who still has lives, or -1 when none has;
     * other variants return the last player index.
     */
    public static final int findPrevPlayer() {
        switch (GameLogic.variant) {
            default:
                return playerCount - 1;

            case 4:
                for (int i = playerCount - 1; i >= 0; i--) {
                    if (scores[i] > 0) {
                        return i;
                    }
                }

                break;
        }

        return -1;
    }

    /**
     * Returns the leading player or -1. Variants other than 3-5 compare players 0 and 1 and give
     * -1 on a tie. Variants 3 and 5 take the first highest positive score, so a tie keeps the
     * lower index and all-zero scores give -1. Variant 4 returns the only player with lives left,
     * or -1 when none or several remain.
     */
    public static final int findBestPlayer() {
        int best = -1;

        switch (GameLogic.variant) {
            default:
                if (scores[0] > scores[1]) {
                    best = 0;
                } else if (scores[0] < scores[1]) {
                    best = 1;
                }

                break;

            case 5:
            case 3:
                int bestScore = 0;

                for (int i = 0; i < playerCount; i++) {
                    if (scores[i] > bestScore) {
                        bestScore = scores[i];
                        best = i;
                    }
                }

                break;

            case 4:
                int alive = 0;

                for (int i = 0; i < playerCount; i++) {
                    if (scores[i] > 0) {
                        best = i;

                        if (++alive > 1) {
                            best = -1;

                            break;
                        }
                    }
                }
        }

        return best;
    }

    private boolean isColorBallPotted() {
        if ((colorBall > 0) && ((pottedBalls & (1 << colorBall)) != 0)) {
            return true;
        }

        return false;
    }

    /**
     * -11 makes endShot finish the rack for the current player, or for the last player left in
     * variant 4.
     */
    private void setGameWon() {
        nextAction = -11;
    }

    /**
     * Action 1 keeps the shooter at the table; in phase 0, variants 3 and 5 turn it into a win
     * (-11) once the shooter's score reaches minScore.
     */
    private void continueTurn() {
        nextAction = 1;

        if (phase == 0) {
            if (GameLogic.variant == 3 && scores[currentPlayer] >= minScore) {
                nextAction = -11;
            }

            if (GameLogic.variant == 5 && scores[currentPlayer] >= minScore) {
                nextAction = -11;
            }
        }
    }

    /**
     * Overrides nextAction per variant after scoring. In variant 4, a clean shot that potted gives
     * 3, which ends the turn without penalty, and a clean miss with a second shot left in the
     * visit gives 1; any other shot costs a life, then -11 ends the game if one player is left,
     * else -4 ends the turn. In variant 5 phase 6, a foul or a clean miss with no shot left uses
     * up an attempt.
     */
    private void checkTurnSwitch() {
        if (GameLogic.variant == 4) {
            if ((outcome == 0) && ((nextAction != 0) || (shotPhase > 1))) {
                if ((nextAction == 0) && (shotPhase > 1)) {
                    nextAction = 1;

                    return;
                } else {
                    nextAction = 3;

                    return;
                }
            }

            scores[currentPlayer]--;

            // findBestPlayer gives a player here only when exactly one still has lives.
            if (findBestPlayer() != -1) {
                nextAction = -11;
            } else {
                nextAction = -4;
            }
        } else if ((GameLogic.variant == 5) && (phase == 6)) {
            if ((outcome != 0) || ((nextAction == 0) && (shotPhase <= 1))) {
                shotsLeft--;

                if (shotsLeft <= 0) {
                    nextAction = -11;
                } else {
                    nextAction = -4;
                }
            } else {
                nextAction = 1;
            }
        }
    }

    /**
     * Runs on action 1: when the table is open in variants 0 or 1, it closes it and gives the
     * shooter the group they potted more of, the low group on a tie, then writes the announcement
     * unless a message is pending. Example: player 1 potting balls 10 and 12 makes lowAhead false,
     * so stripesOn becomes true, which filterTargets reads as player 1 owning balls 9-15.
     */
    private void announceChoice() {
        if (tableOpen && isPlayMode()) {
            tableOpen = false;

            final int lowBalls = MathUtil.bitCount(0xfe & pottedBalls);
            final int highBalls = MathUtil.bitCount(0xfe00 & pottedBalls);
            final boolean lowAhead = lowBalls >= highBalls;

            if ((currentPlayer == 0) && lowAhead) {
                stripesOn = true;
            } else if ((currentPlayer == 1) && !lowAhead) {
                stripesOn = true;
            } else {
                stripesOn = false;
            }

            if (!GameLogic.hasMessage()) {
                GameLogic.message = new StringBuffer().append(GameLogic.playerNames[currentPlayer]).append(" IS ON").append(" ")
                                                      .toString();

                // Same test as yellowTurn in filterTargets: the low group is called YELLOWS in
                // variant 0 and SPOTS otherwise.
                if ((currentPlayer == 0) && stripesOn || (currentPlayer == 1) && !stripesOn) {
                    GameLogic.message = new StringBuffer().append(GameLogic.message)
                                                          .append((GameLogic.variant == 0) ? "YELLOWS" : "SPOTS").toString();
                }

                if ((currentPlayer == 0) && !stripesOn || (currentPlayer == 1) && stripesOn) {
                    GameLogic.message = new StringBuffer().append(GameLogic.message)
                                                          .append((GameLogic.variant == 0) ? "REDS" : "STRIPES").toString();
                }
            }
        }
    }

    /**
     * In phase 0, moves play to the next player, skipping players with no lives in variant 4;
     * other phases return player 0.
     */
    public static final int nextPlayerIndex() {
        if (phase == 0) {
            if (GameLogic.variant == 4) {
                return findNextPlayer();
            }

            return (currentPlayer + 1) % playerCount;
        }

        return 0;
    }

    /**
     * Walks forward from the current player, wrapping round, to the first player with a positive
     * score; if there is none, the loop stops back at the current player. Example: three players,
     * current 0 and scores {2, 0, 1} give 2.
     */
    public static final int findNextPlayer() {
        int next = currentPlayer;

        do {
            next = (next + 1) % playerCount;
        } while ((next != currentPlayer) && (scores[next] <= 0));

        return next;
    }

    public final void updateComputerTurn() {
        if (phase == 0) {
            // turnMode 2 makes every turn a computer turn; turnMode 1 only player 1's.
            computerTurn = (turnMode == 2) || ((turnMode == 1) && (currentPlayer == 1));
        } else {
            computerTurn = false;
        }
    }

    /**
     * Restores the table between shots on entering state 1. In phases 0 and 6, action -6 (illegal
     * break), or at most one ball left in variants 4 and 5, re-racks fully with ball in hand and a
     * fresh break, and variants 4 and 5 get a two-shot visit. Variant 3 instead re-racks around
     * the last ball once at most two remain, the cue ball included.
     */
    private void resolveShot() {
        final int ballsLeft = MathUtil.bitCount(activeBalls);
        boolean reset = false;

        if (((phase == 0) || (phase == 6))
                && (((GameLogic.variant == 4) || (GameLogic.variant == 5)) && (ballsLeft <= 1) || (nextAction == -6))) {
            reset = true;
        }

        if (reset) {
            resetRack();
            firstShot = true;
            shotCount = 0;
            shotScore = 0;
            cueBallInHand = true;

            if ((GameLogic.variant == 4) || (GameLogic.variant == 5)) {
                shotPhase = 2;
            }
        } else if ((GameLogic.variant == 3) && (ballsLeft <= 2)) {
            refillRack();
        }
    }

    private int getPottedMask() {
        return pottedBalls & allowedMask;
    }

    /**
     * Potted balls outside excluded, without the cue ball. In variant 1 the result is 0 unless
     * ball 8 also dropped, so other pots outside the legal set are not judged as fouls there.
     */
    private int getIllegalPots(final int excluded) {
        int mask = (pottedBalls & ~excluded);

        mask &= 0x0000fffe;

        if ((GameLogic.variant == 1) && ((pottedBalls & 0x100) == 0)) {
            mask = 0;
        }

        return mask;
    }

    /**
     * Maps the foul in outcome to an action for endShot. Phase 2 gives -7 for a timeout and 3
     * otherwise. Fouls 1-4, 6 and 9 give -10 in phase 0 variant 0 (free ball, two shots for the
     * next player) and -9 elsewhere (ball in hand). 5 re-racks through -6, 8 just ends the turn,
     * and 7 and 10 lose the rack for the shooter.
     */
    public final int getShotOutcome() {
        if (phase == 2) {
            if (outcome == 10) {
                return -7;
            }

            return 3;
        }

        switch (outcome) {
            default:
                return -3;

            case 1:
            case 9:

                if (isRulesMode0()) {
                    return -10;
                }

                return -9;

            case 2:
            case 3:
            case 4:
            case 6:

                if (isRulesMode0()) {
                    return -10;
                }

                return -9;

            case 5:
                return -6;

            case 8:
                return -3;

            case 7:
            case 10:
                return -7;
        }
    }

    /**
     * Variant 4 gives each player three lives, kept in scores; other variants start at 0.
     */
    private int getStartScore() {
        if (GameLogic.variant == 4) {
            return 3;
        }

        return 0;
    }

    public final int shotBudget(final int mode) {
        switch (mode) {
            case 3:
            case 4:
            case 5:
                return 8;
            default:
                return 2;
        }
    }

    /**
     * Variant 3 always counts as open play; other variants do once the break is over.
     */
    public final boolean isOpenPlay() {
        switch (GameLogic.variant) {
            case 3:
                return true;
        }

        if (!isFirstShot()) {
            return true;
        }

        return false;
    }

    /**
     * Queues up to five bonus messages per shot; further ones are dropped along with their points.
     * The first message shows at once for 1000; later ones wait for updateMessages.
     */
    public static final void addMessage(final String text, final int points) {
        if (messageCount >= 5) {
            return;
        }

        messages[messageCount] = text;
        messageScores[messageCount] = points;
        messageTotal += points;

        if (messageTimer <= 0) {
            messageIndex = messageCount;
            messageTimer = 1000;
        }

        messageCount++;
    }

    /**
     * Counts the display time down by the frame time and, each time it runs out, moves on to the
     * next queued message with a new 1000; the last message simply expires.
     */
    public static final void updateMessages() {
        if (messageTimer > 0) {
            messageTimer -= Application.frameDelta;

            if ((messageTimer <= 0) && (messageIndex < (messageCount - 1))) {
                messageIndex++;
                messageTimer = 1000;
            }
        }
    }

    /**
     * Queues bonus messages for a legal pot during a shot. It runs only outside state 7, only in
     * variant 5 or game mode 1, and only for player 0 unless the variant is 5. After the break, at
     * most one trick bonus is awarded, then the multi-pot, ran-rack and run-length bonuses follow.
     * streak is shotScore, the legal pots already made this turn.
     */
    private void awardBonuses(final int ball, final int pocket, final int streak) {
        if (state == 7) {
            return;
        }

        if ((GameLogic.variant != 5) && (GameMenu.gameMode != 1)) {
            return;
        }

        if ((GameLogic.variant != 5) && (currentPlayer == 1)) {
            return;
        }

        final int potted = pottedBalls & allowedMask;

        if ((potted & (1 << ball)) == 0) {
            return;
        }

        // Counts this shot's legal pots so far, this ball included, since pocketBall sets its bit
        // before calling here; it is therefore at least 1.
        final int ballsDown = MathUtil.bitCount(potted & pottedBalls);

        if (!isFirstShot()) {
            // Checked in order, and only the first matching branch can award: rail shot when the
            // cue ball met a cushion before striking this ball, plant when this ball was not the
            // first hit, double when it met a cushion and firstRailSide is not in the pocket's
            // sideMask, and canon when it touched another object ball.
            if (railShotHappened && (firstHitBall == ball)) {
                addMessage("RAIL SHOT!", 200);
            } else if (firstHitBall != ball) {
                addMessage("PLANT!", 300);
            } else if ((firstHitBall == ball) && ((railHistory & (1 << ball)) != 0)) {
                final int sideMask = CollisionGeometry.sideMask[pocket];

                if ((firstRailSide != -1) && ((sideMask & (1 << firstRailSide)) == 0)) {
                    addMessage("DOUBLE!", 100);
                }
            } else if ((kissHistory & (1 << ball)) != 0) {
                addMessage("CANON!", 200);
            }
        }

        // The index is the pot count minus one, capped at the table size. Example: a second legal
        // pot in one shot gives index 1, 200 points and "2 AT ONCE", while the first pot gives
        // index 0 and nothing.
        final int atOnceIndex = MathUtil.min(ballsDown, scoreAtOnce.length) - 1;
        final int atOnceScore = scoreAtOnce[atOnceIndex];

        if (atOnceScore > 0) {
            addMessage(new StringBuffer().append(ballsDown).append(" AT ONCE").toString(), atOnceScore);
        }

        // Potting the deciding ball alone at the end of a full run clears the rack.
        int rackSize = -1;

        if (GameLogic.variant == 2) {
            rackSize = 9;
        } else if ((GameLogic.variant == 0) || (GameLogic.variant == 1)) {
            rackSize = 8;
        }

        // Fires when the deciding ball is this shot's only legal pot and the earlier pots plus
        // this one reach the rack size; it replaces the run bonus. Example: in variant 0, seven
        // earlier pots plus ball 8 alone give 8.
        if ((rackSize != -1) && ((streak + ballsDown) >= rackSize) && (ballsDown == 1) && ((potted & (1 << colorBall)) != 0)) {
            addMessage("RAN RACK!", 1000);

            return;
        }

        // Run bonus over all pots this turn, capped at 15. Example: streak 2 plus one ball gives
        // index 2, 100 points and "3 IN A ROW"; runs of 5, 10 and 15 pay 200, 500 and 1000.
        final int runIndex = MathUtil.min(streak + ballsDown, scoreByRun.length) - 1;
        final int runScore = scoreByRun[runIndex];

        if (runScore > 0) {
            addMessage(new StringBuffer().append(streak + ballsDown).append(" IN A ROW").toString(), runScore);
        }
    }

    /**
     * Each new instance replaces the shared static generator, solver and planner and attaches the
     * planner to itself.
     */
    public PoolGame() {
        this.state = -1;
        this.previousState = -1;
        this.power = 65536;
        random = new Rng();
        board = new JointSolver();
        planner = new PlacementPlanner();
        // Seeded from the clock, so racks and computer errors differ from run to run.
        random.seed((int)System.currentTimeMillis());
        planner.attach(board, this);
    }

    /**
     * True for the break: phase 0 or 6 with firstShot still set and either no shot counted yet or
     * one shot counted while in state 7.
     */
    public final boolean isFirstShot() {
        if (((phase == 0) || (phase == 6)) && firstShot) {
            if (shotCount == 0) {
                return true;
            }

            if ((state == 7) && (shotCount == 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Configures the AI shot generator from the opponent's stats and difficulty.
     */
    public static final void setOpponent(final int opponentIndex) {
        opponent = opponentIndex;

        // Rating bands: below 30 gives 6, below 70 gives 4, otherwise 2, and the rating divided by
        // 10 is the last parameter. Example: rating 55 gives band 4 and 5.
        final int stat = PlayerSelect.statValue(opponent, 2);
        final int rating = PlayerSelect.statFor(opponent, 1, difficulty);
        int band = 2;

        if (rating < 30) {
            band = 6;
        } else if (rating < 70) {
            band = 4;
        }

        PlacementPlanner.configure(stat, 15, band, rating / 10);
    }

    /**
     * Returns a value from min to max inclusive, taking the absolute random value modulo the size
     * of the range. Example: randomInt(10, 30) takes modulo 21 and adds 10.
     */
    public static final int randomInt(final int min, final int max) {
        return (Math.abs(random.next()) % (max - min + 1)) + min;
    }

    /**
     * Flips currentPlayer (0 and 1 only) to read the other player's legal balls, then flips it
     * back, so no other code may read currentPlayer in between.
     */
    public final int getOtherPlayerAllowed() {
        currentPlayer = 1 - currentPlayer;

        final int mask = getAllowedMaskNow();
        currentPlayer = 1 - currentPlayer;

        return mask;
    }

    /**
     * Legal first-contact balls for the current player among the balls still active.
     */
    public static final int getAllowedMaskNow() {
        return filterTargets(activeBalls);
    }

    public static final boolean isPlayable() {
        return (phase == 0) || (phase == 4);
    }

    public static final boolean isRulesMode0() {
        if (phase != 0) {
            return false;
        }

        return GameLogic.variant == 0;
    }

    /**
     * Chooses the foul code for the finished shot, first match wins: 9 shot clock, 10 game timer,
     * 5 illegal break, 2 cue ball potted, 3 several pots while foulCommitted, 1 nothing hit in
     * phase 0 without a free ball. With a first hit inside tableMask, 3 is for pots outside the
     * legal set, 8 for the called ball in another pocket and 6 for no ball reaching a cushion or
     * pocket; any other first hit gives 4.
     */
    public final void computeOutcome() {
        outcome = 0;

        final int mask = getPottedMask();
        final int illegal = getIllegalPots(mask);

        if (shotClock == 0) {
            outcome = 9;
        } else if (timeoutTimer == 0) {
            outcome = 10;
        } else if ((phase == 0) && isFirstShot() && !isLegalBreak(mask)) {
            outcome = 5;
        } else if ((pottedBalls & 1) != 0) {
            outcome = 2;
        } else if (foulCommitted && (MathUtil.bitCount(pottedBalls) > 1)) {
            outcome = 3;
        } else if ((phase == 0) && (firstHitBall == 0) && (!freeBall || !alwaysTrue())) {
            outcome = 1;
        } else if ((tableMask & (1 << firstHitBall)) != 0) {
            if (illegal > 0) {
                outcome = 3;
            } else if ((illegal & (1 << colorBall)) != 0) {
                outcome = 3;
            } else if ((mask > 0) && (targetBall != -1) && (targetPocket != lastPocketed)) {
                outcome = 8;
            } else if (isFoulChecked(6) && (contactHistory == 0)) {
                outcome = 6;
            }
        } else {
            outcome = 4;
        }

        // Any foul that also drops the deciding ball becomes 7, a lost rack.
        if ((outcome != 0) && (colorBall > 0) && ((pottedBalls & (1 << colorBall)) != 0)) {
            outcome = 7;
        }
    }

    public final void setPlayerCount(final int slot, final int count) {
        playerCount = count;
    }

    /**
     * Records a ball dropping: it marks the ball potted, notes the pocket (hexSector of the ball's
     * position) for the called ball and for the shot's first pot, queues bonuses, then clears the
     * ball's active bit. awardBonuses reads pottedBalls, so the bit is set before it runs.
     */
    public final void pocketBall(final int ball) {
        pottedBalls |= 1 << ball;
        final int sector = CollisionGeometry.hexSector(ballPositions[ball]);

        if (ball == targetBall) {
            lastPocketed = sector;
        }

        if (firstPocket == -1) {
            firstPocket = sector;
        }

        awardBonuses(ball, sector, shotScore);
        activeBalls &= ~(1 << ball);
    }

    /**
     * Builds the cue direction from the angle with two MathUtil.sin calls, stores it as the cue
     * ball's direction and fires through applyCueShot.
     */
    public final void fireCue(final int angle, final int speed, final int spinX, final int spinY) {
        ballDirections[0][0] = -MathUtil.sin(angle);
        ballDirections[0][1] = MathUtil.sin(angle + 4194304);
        applyCueShot(ballDirections[0], speed, spinX, spinY);
    }

    /**
     * Shared entry for player and computer shots: it records the speed class and stores the cue
     * inputs in GameLogic, which writeCue saves, arms the shot clock, takes the ball out of hand
     * and starts the simulation through initShot.
     */
    public final void applyCueShot(final int[] pos, final int speed, final int spinX, final int spinY) {
        if (speed >= 32768) {
            cueSpeedClass = 8;
        } else {
            cueSpeedClass = 9;
        }

        cueSpeed = speed;
        GameLogic.aimVector[0] = pos[0];
        GameLogic.aimVector[1] = pos[1];
        GameLogic.powerLevel = speed;
        GameLogic.spinX = spinX;
        GameLogic.spinY = spinY;
        updateShotClock();
        cueBallInHand = false;
        replayFlag = false;
        initShot(pos, speed, spinX, spinY);
    }

    /**
     * Starts a rack: resets scores, swaps the breaker, clears the rule flags, gives ball in hand
     * in phases 0 and 6, sets one shot per visit (two in variants 4 and 5), re-racks and picks the
     * first UI state.
     */
    public final void beginTurn() {
        final int startScore = getStartScore();

        // In game mode 1, scores carry over once either side has won a rack.
        if ((GameMenu.gameMode != 1) || ((GameLogic.racksWon[0] <= 0) && (GameLogic.racksWon[1] <= 0))) {
            for (int i = 0; i < 8; i++) {
                scores[i] = startScore;
            }
        }

        GameLogic.setScoreTexts();
        shotScore = 0;
        shotCount = 0;
        // lastPlayer broke the previous rack, so the other player breaks this one; turnMode 0
        // always starts with player 0.
        currentPlayer = 1 - lastPlayer;

        if (turnMode == 0) {
            currentPlayer = 0;
        }

        updateComputerTurn();
        stripesOn = false;
        // Only variants 0 and 1 begin with an open table, where the first pots decide the groups.
        tableOpen = isPlayMode();
        foulCommitted = false;
        replayFlag = false;
        targetBall = -1;
        targetPocket = -1;
        nextAction = 0;
        outcome = 0;
        firstShot = true;
        isWaiting = false;
        freeBall = false;
        lastTurnEnd = -1;
        canAim = true;
        scoreThreshold = 0;
        timeoutTimer = -1;

        if (GameMenu.gameMode != 1) {
            switchRequired = false;
        }

        if ((phase != 0) && (phase != 6)) {
            cueBallInHand = false;
        } else {
            cueBallInHand = true;
        }

        if ((GameLogic.variant != 4) && (GameLogic.variant != 5)) {
            shotPhase = 1;
        } else {
            shotPhase = 2;
        }

        resetRack();

        // State 9 in phase 1; when a later rack begins, 21 in phase 0 and 1 otherwise; the first
        // rack starts in state 0.
        if (phase == 1) {
            setState(9);
        } else if ((GameLogic.racksWon[0] > 0) || (GameLogic.racksWon[1] > 0)) {
            if (phase == 0) {
                setState(21);
            } else {
                setState(1);
            }
        } else {
            setState(0);
        }

        GameLogic.setCameraMode(0);
    }

    /**
     * With a score goal set, finishes the rack at once by comparing shotScore with it. Otherwise,
     * when forced or when the visit's shots run out, it marks the turn over, records the breaker
     * after the break, and resets the visit to one shot.
     */
    public final void advanceShot(final boolean forceEnd) {
        if (scoreThreshold > 0) {
            GameLogic.onRackFinished((shotScore >= scoreThreshold) ? 0 : 1);

            return;
        }

        // A running game timer finishes the rack with result 1 and then goes on with the turn
        // logic below.
        if (timeoutTimer > 0) {
            GameLogic.onRackFinished(1);
        }

        if (forceEnd || (--shotPhase <= 0)) {
            turnOver = true;

            if (firstShot) {
                lastPlayer = currentPlayer;
                firstShot = false;
            }

            shotPhase = 1;
        }
    }

    /**
     * Runs once motion stops or a timer runs out. It scores the shot, builds nextAction, lets
     * checkTurnSwitch override it, counts the shot and then carries out the action for the current
     * phase. computeOutcome runs before scorePotted, which reads outcome, and nextAction is
     * cleared after scoring, so only this shot's result sets the action.
     */
    public final void endShot() {
        // While waiting, the only step is moving to phase 12, unless the state is already 12 or
        // 16.
        if (isWaiting) {
            if ((state != 12) && (state != 16)) {
                GameLogic.setPhase(12);
            }

            return;
        }

        computeOutcome();

        if (outcome == 0) {
            GameLogic.setPhase(6);
        } else {
            GameLogic.setPhase(17);
        }

        scorePotted();
        nextAction = 0;

        if (outcome == 0) {
            final int active = pottedBalls & allowedMask;

            if ((state != 7) && (currentPlayer == 0) && (active > 0)) {
                GameLogic.addStat(0, 1, 1);
            }

            // Dropping the deciding ball cleanly wins; any ball in targetMask keeps the turn, and
            // a clean shot with neither leaves 0, which uses up one shot of the visit.
            if (isColorBallPotted()) {
                setGameWon();
            } else if ((pottedBalls & targetMask) != 0) {
                continueTurn();
            }
        } else {
            nextAction = getShotOutcome();
        }

        checkTurnSwitch();
        GameLogic.setScoreTexts();
        shotCount++;

        if ((state != 7) && (currentPlayer == 0)) {
            GameLogic.addStat(0, 0, 1);
        }

        // Passes the balls that moved during this shot to board, then clears the mask for the next
        // shot.
        if (phase == 0) {
            board.applyState(ballPositions, accumulatedMask, activeBalls);
        }

        accumulatedMask = 0;

        if (phase == 0) {
            // In phase 0, codes 3, -1 to -4, -9 and -10 end the turn, 0 and -8 use up one shot of
            // the visit, 1 and 2 keep the turn, and -5, -7 and -11 finish the rack.
            switch (nextAction) {
                default:
                    break;

                case -3:
                    advanceShot(true);

                    break;

                case -2:
                    advanceShot(true);

                    break;

                case -1:
                    advanceShot(true);

                    break;

                case 0:
                    advanceShot(false);

                    break;

                case 1:
                    announceChoice();

                    break;

                case 2:
                    foulCommitted = false;

                    break;

                case 3:
                    advanceShot(true);

                    break;

                case -4:
                    advanceShot(true);

                    break;

                case -5:
                    // -5 gives the rack to player 0 only when player 0 is ahead; a tie goes to
                    // player 1.
                    lastTurnEnd = (scores[0] > scores[1]) ? 0 : 1;
                    GameLogic.onRackFinished(lastTurnEnd);

                    break;

                case -7:
                    // -7 is a loss for the current player, so the result names the other side.
                    lastTurnEnd = (currentPlayer == 0) ? 1 : 0;
                    GameLogic.onRackFinished(lastTurnEnd);

                    break;

                case -8:
                    advanceShot(false);
                    replayFlag = true;

                    break;

                case -9:
                    advanceShot(true);

                    break;

                case -10:
                    advanceShot(true);
                    // -10 leaves the incoming player two shots; the check near the end keeps the 2
                    // because the turn is over.
                    shotPhase = 2;

                    break;

                case -11:
                    lastTurnEnd = (((GameLogic.variant == 4) ? findBestPlayer() : currentPlayer) == 1) ? 1 : 0;
                    GameLogic.onRackFinished(lastTurnEnd);

                    break;
            }

            // When the same player continues, play returns to aiming (phase 1), through the
            // message screen (phase 15) if one is waiting; game mode 3 leaves the phase alone.
            if (!turnOver && !isWaiting) {
                if (!GameLogic.hasMessage()) {
                    final int currentBalls = getAllowedMaskNow();

                    if (((colorBall <= 0) || ((currentBalls & (1 << colorBall)) == 0)) && (shotScore > 1)) {
                        randomInt(0, 2);
                    }
                }

                if (GameMenu.gameMode != 3) {
                    if (GameLogic.hasMessage()) {
                        GameLogic.returnState = 1;

                        GameLogic.setPhase(15);
                    } else {
                        GameLogic.setPhase(1);
                    }
                }
            }

            if (nextAction == -6) {
                GameLogic.setPhase(6);
            }

            // Player 0's run is recorded when the turn ends.
            if (turnOver && !isWaiting && (currentPlayer == 0) && (state != 7)) {
                GameLogic.maxStat(0, 5, shotScore);
                GameLogic.setBestRun(shotScore);
            }
        } else if ((phase == 3) || (phase == 4)) {
            // In phases 3 and 4, the first completed shot (breakState 0) is stored as the
            // reference. Each later attempt outside state 7 uses up one of shotsLeft and wins the
            // rack if it matches the reference, or loses it when no attempts remain.
            if (breakState == 0) {
                if (savedActive == 0) {
                    savedActive = activeBalls;
                    savedFirstHit = firstHitBall;
                    savedFirstPocket = firstPocket;

                    if (phase == 4) {
                        cueEntry[0] = ballPositions[0][0];
                        cueEntry[1] = ballPositions[0][1];
                    }

                    shotCount = 0;
                }
            } else if (state != 7) {
                breakState = 3;
                shotsLeft--;

                if (isLegalPosition()) {
                    breakState = 2;

                    GameLogic.onRackFinished(0);
                } else if (shotsLeft == 0) {
                    GameLogic.onRackFinished(1);
                }

                advanceShot(true);
            }
        } else if (phase == 6) {
            // In phase 6 a clean shot returns to aiming, -11 ends the game with result 0, and -4
            // ends the turn and stays in phase 6.
            if (outcome == 0) {
                GameLogic.setPhase(1);
            }

            if (nextAction == -11) {
                GameLogic.onRackFinished(0);
            } else if (nextAction == -4) {
                advanceShot(true);
                GameLogic.setPhase(6);
            }
        }

        // A two-shot visit that continued drops back to a single shot.
        if (!turnOver && (shotPhase == 2)) {
            shotPhase = 1;
        }

        freeBall = false;
        GameLogic.setScoreTexts();
    }

    /**
     * An attempt matches the reference when the same balls remain, the same ball was hit first and
     * the first pot used the same pocket (unless checkSavedPocket is off), and the cue ball was
     * not potted; in phase 4 with savedLimit set, the cue ball must also stop within savedLimit of
     * cueEntry.
     */
    public final boolean isLegalPosition() {
        sameBalls = savedActive == activeBalls;

        if (checkSavedPocket) {
            samePocket = (savedFirstHit == firstHitBall) && (savedFirstPocket == firstPocket);
        } else {
            samePocket = true;
        }

        if (sameBalls && samePocket && (outcome != 2)) {
            if ((phase == 4) && (savedLimit > 0)) {
                final int distance = VectorMath.distance(cueEntry, ballPositions[0]);

                if (distance < savedLimit) {
                    return true;
                }

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Records player 0's run, merges stats and finishes the rack for the side opposite player;
     * lastTurnEnd 4 or 5 records which side conceded.
     */
    public final void concede(final int player) {
        if (currentPlayer == 0) {
            GameLogic.maxStat(0, 5, shotScore);
            GameLogic.setBestRun(shotScore);
        }

        GameLogic.mergeStats(1, 0);
        GameLogic.onRackFinished((player == 0) ? 1 : 0);

        if (player == 0) {
            lastTurnEnd = 4;
        } else {
            lastTurnEnd = 5;
        }
    }

    public final void nextTurn() {
        if (phase == 0) {
            // In phase 0, play passes through nextPlayerIndex and the computer flag is refreshed;
            // other phases always give player 0.
            currentPlayer = nextPlayerIndex();
            updateComputerTurn();
        } else {
            currentPlayer = 0;
        }

        turnOver = false;
        foulCommitted = false;
        shotCount = 0;
        shotScore = 0;
    }

    public final boolean isSnookered() {
        final int mask = getAllowedMaskNow();

        if (!hasDirectShot(mask)) {
            return true;
        }

        return false;
    }

    /**
     * Only phase 0 with the cue ball on the table is checked; with ball in hand, snookered is
     * always false.
     */
    public final void updateSnookered() {
        if ((phase == 0) && !cueBallInHand) {
            snookered = isSnookered();
        } else {
            snookered = false;
        }
    }

    public final boolean needsShotClock() {
        if (switchRequired && !isFirstShot()) {
            return true;
        }

        return false;
    }

    private void updateShotClock() {
        if (needsShotClock()) {
            shotClock = 25000;
        } else {
            shotClock = -1;
        }
    }

    /**
     * Switches the UI state, records the previous one, restarts stateTime and notifies GameLogic.
     * Entering state 1 is the step between shots: restore a potted cue ball, re-rack if needed,
     * clear the first-hit data and arm the shot clock, then either pass the turn on or move a
     * human who can shoot to state 2. The onward state is set by a recursive call after the
     * notification, so observers see state 1 first.
     */
    public final void setState(final int newState) {
        Screen.refresh();
        previousState = state;
        state = newState;
        stateTime = 0;

        int next = -1;

        switch (state) {
            default:
                break;

            case 1:
                boolean restored = false;

                if ((activeBalls & 1) == 0) {
                    resetCueBall();
                    restored = true;
                }

                resolveShot();
                firstHitBall = 0;
                firstPocket = -1;
                followedBall = 0;
                updateShotClock();

                if (turnOver) {
                    nextTurn();
                    updateSnookered();
                } else {
                    updateSnookered();
                    updateComputerTurn();

                    if (!computerTurn && !snookered && !cueBallInHand) {
                        if (GameLogic.cueReady) {
                            next = 2;
                        } else {
                            // Assigning 2 directly makes the recursive setState(8) record 2 as
                            // previousState.
                            state = 2;
                            next = 8;
                        }
                    }
                }

                canAim = isAllowed(currentPlayer);

                // -9 or a restored cue ball gives ball in hand, but only in phases 0 and 4.
                if (((nextAction == -9) || restored) && isPlayable()) {
                    cueBallInHand = true;
                }

                // A foul that leaves the player snookered, or action -10, grants a free ball,
                // which excuses a miss in computeOutcome.
                if (((outcome != 0) && !cueBallInHand && snookered) || (nextAction == -10)) {
                    freeBall = true;
                }

                // Cleared so the next shot starts from a clean result.
                outcome = 0;
                nextAction = 0;

                if ((phase == 3) || (phase == 4)) {
                    breakState = 1;
                }

                break;
        }

        GameLogic.onPhaseChanged(newState);

        if (next != -1) {
            setState(next);
        }
    }

    /**
     * In state 7, the wait is divided by power, matching the frame time that updatePhysics
     * multiplies by power there.
     */
    public final int getStrokeTime() {
        int max = strokeTime;
        if (state == 7) {
            max = MathUtil.div(max, power);
        }
        return max;
    }

    /**
     * Per-frame driver. It counts the shot clock down in states 2, 3, 4 and 8, and counts the game
     * timer down outside the listed states while object balls remain. In states 5 and 7 it runs
     * physics once stateTime passes the stroke wait. Either timer reaching 0 calls endShot, where
     * computeOutcome reports foul 9 or 10.
     */
    public final void updateTimers() {
        final int frameTicksNow = Application.frameTicks;

        if (((state == 8) || (state == 2) || (state == 3) || (state == 4)) && (shotClock > 0)) {
            shotClock = MathUtil.max(shotClock - Application.frameDelta, 0);

            if (shotClock == 0) {
                endShot();
            }
        }

        stateTime += frameTicksNow;

        // activeBalls != 1 stops the timer once only the cue ball is left.
        if ((timeoutTimer > 0) && (state != 0) && (state != 6) && (state != 7) && (state != 17) && (state != 11)
                && (state != 12) && (activeBalls != 1)) {
            timeoutTimer = MathUtil.max(timeoutTimer - Application.frameDelta, 0);

            if ((timeoutTimer == 0) && (state != 5)) {
                endShot();
            }
        }

        switch (state) {
            default:
                return;

            case 5:
            case 7:
                // Physics starts only after the stroke wait; cueSpeedClass returns to -1 at that
                // point.
                if (stateTime > getStrokeTime()) {
                    if (cueSpeedClass >= 0) {
                        cueSpeedClass = -1;
                    }
                    if (collisionMask != 0) {
                        updatePhysics();
                    }
                }

                break;

            case 1:
            case 2:
            case 3:
            case 4:
                return;
        }
    }

    /**
     * Returns first times a random 10 to 30 shifted left 16 bits, divided by second, with a random
     * sign when asked. takeShot passes the accuracy shifted left 16 bits as second, so doubling
     * the accuracy halves the offset.
     */
    private static int randomOffset(final int first, final int second, final boolean randomSign) {
        int offset = randomInt(10, 30) << 16;

        if (randomSign && (randomInt(0, 1) == 0)) {
            offset = -offset;
        }

        return MathUtil.div(MathUtil.mul(offset, first), second);
    }

    /**
     * Only marks a computer shot as pending; takeShot does the work and clears the mark.
     */
    public final void planShot(final int player) {
        shotPlanned = true;
    }

    /**
     * Plays the computer's shot. It saves the table state, asks the planner for candidates and
     * takes the best. It names the pocket when mustCallPocket requires it, may move the cue ball,
     * adds aim, power and spin error from the opponent's stats, and fires. With no candidate it
     * fires along angle 0 at 32768.
     */
    public final void takeShot() {
        shotPlanned = false;
        aimedBall = -1;
        outcome = 0;
        nextAction = 0;
        GameLogic.savedShotState = saveState();
        planner.generate(activeBalls);

        if (planner.hasCandidates()) {
            final UnitStats plan = planner.pickBest();

            if (mustCallPocket(plan.mainSlot) && !plan.isSafety()) {
                targetBall = plan.mainSlot;
                targetPocket = plan.pocket;
            } else {
                targetBall = -1;
                targetPocket = -1;
            }

            aimedBall = plan.mainSlot;
            shotTarget[0] = plan.targetPos[0];
            shotTarget[1] = plan.targetPos[1];

            // With flag 2 set, the cue ball moves to plan.cornerPos, in both ballPositions and
            // board.ranges, before aiming.
            if (plan.hasFlag(2)) {
                ballPositions[0][0] = plan.cornerPos[0];
                ballPositions[0][1] = plan.cornerPos[1];
                board.ranges[0][0] = plan.cornerPos[0];
                board.ranges[0][1] = plan.cornerPos[1];
            }

            int accuracy = PlayerSelect.statFor(opponent, 0, difficulty);

            // A shot at the deciding ball halves accuracy unless a roll from 0 to 100 falls below
            // stat 3.
            if (plan.mainSlot == colorBall) {
                final int statAlt = PlayerSelect.statValue(opponent, 3);

                if (randomInt(0, 100) >= statAlt) {
                    accuracy >>= 1;
                }
            }

            // Miss chance depends on the shooter's accuracy and the difficulty of the shot.
            int errorX = 0;
            int errorY = 0;
            // Error threshold: accuracy minus the plan's score plus half the accuracy, clamped to
            // 10-99. Example: accuracy 60 and score 50 give 40, so rolls of 41 to 100 add error.
            // The break always gets the error.
            final int limit = MathUtil.clamp(accuracy - plan.score + (accuracy / 2), 10, 99);
            final int roll = randomInt(0, 100);

            if ((roll > limit) || isFirstShot()) {
                // The target point moves by an offset that shrinks as accuracy rises (see
                // randomOffset).
                final int offsetX = randomOffset(39346, accuracy << 16, true);
                final int offsetY = randomOffset(39346, accuracy << 16, true);

                shotTarget[0] += offsetX;
                shotTarget[1] += offsetY;

                final int statX = PlayerSelect.statFor(opponent, 0, difficulty);
                final int statY = PlayerSelect.statFor(opponent, 1, difficulty);

                // Power and spin error are always positive, sized from stats 0 and 1.
                errorX = randomOffset(21845, (statX < 0) ? (-(-statX << 16)) : (statX << 16), false);
                errorY = randomOffset(21845, (statY < 0) ? (-(-statY << 16)) : (statY << 16), false);
            }

            // The cue direction is the unit vector from the cue ball to the target, which may have
            // been shifted.
            VectorMath.subtract(cueDir, shotTarget, ballPositions[0]);
            VectorMath.normalize(cueDir, cueDir);

            // The error is clamped so power stays between 0 and 65536.
            final int cuePower = MathUtil.clamp(plan.power + errorX, 0, 65536);

            applyCueShot(cueDir, cuePower, plan.row + errorY, plan.col + errorY);
        } else {
            fireCue(0, 32768, 0, 0);
        }

        Screen.refresh();
        Application.lastFrameTime = System.currentTimeMillis();
        GameLogic.setPhase(5);
    }

    /**
     * Tests each ball in mask for a clear straight line from the cue ball: a ray to its centre,
     * then rays to points beside it on each side, each checked with findNearestBall over all
     * active balls. Returns true at the first ray whose nearest hit is that ball.
     */
    public final boolean hasDirectShot(final int mask) {
        final int[] cue = ballPositions[0];

        for (int i = 0; i < ballCount; i++) {
            if ((mask & (1 << i)) != 0) {
                final int[] target = ballPositions[i];

                VectorMath.subtract(tmpVecA, target, cue);
                VectorMath.normalize(tmpVecA, tmpVecA);

                int hit = findNearestBall(ballPositions, cue, tmpVecA, tmpVecD, activeBalls);

                if (hit == i) {
                    return true;
                }

                // The unit direction is scaled to length 141001 and turned a quarter turn each way
                // to give the two side points.
                VectorMath.scale(tmpVecA, tmpVecA, 141001);
                tmpVecB[0] = -tmpVecA[1];
                tmpVecB[1] = tmpVecA[0];
                VectorMath.add(tmpVecB, tmpVecB, target);
                VectorMath.subtract(tmpVecB, tmpVecB, cue);
                VectorMath.normalize(tmpVecB, tmpVecB);

                hit = findNearestBall(ballPositions, cue, tmpVecB, tmpVecD, activeBalls);

                if (hit == i) {
                    return true;
                }

                tmpVecC[0] = tmpVecA[1];
                tmpVecC[1] = -tmpVecA[0];
                VectorMath.add(tmpVecC, tmpVecC, target);
                VectorMath.subtract(tmpVecC, tmpVecC, cue);
                VectorMath.normalize(tmpVecC, tmpVecC);

                hit = findNearestBall(ballPositions, cue, tmpVecC, tmpVecD, activeBalls);

                if (hit == i) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the shot: sets the cue ball's direction, velocity and spin and resets the per-shot tracking.
     */
    public final void initShot(final int[] pos, final int speed, final int spinX, final int spinY) {
        // Velocity is the unit direction times mul(speed, 13107200); each spin component is its
        // input scaled by speed and then by 6553600, with x negated.
        final int limit = MathUtil.mul(speed, 13107200);
        final int scaledX = MathUtil.mul(spinX, speed);
        final int scaledY = MathUtil.mul(spinY, speed);

        ballDirections[0][0] = ballVelocities[0][0] = pos[0];
        ballDirections[0][1] = ballVelocities[0][1] = pos[1];
        ballVelocities[0][2] = 0;

        ballVelocities[0][0] = MathUtil.mul(ballVelocities[0][0], limit);
        ballVelocities[0][1] = MathUtil.mul(ballVelocities[0][1], limit);
        ballSpins[0][0] = MathUtil.mul(-scaledX, 6553600);
        ballSpins[0][1] = MathUtil.mul(scaledY, 6553600);

        cueSnapshot[0] = ballPositions[0][0];
        cueSnapshot[1] = ballPositions[0][1];
        firstHitBall = 0;
        firstPocket = -1;
        followedBall = 0;
        physicsAccumulator = 0;
        nextAction = 0;
        outcome = 0;
        physicsTime = 0;
        // Only the cue ball moves at first, so both masks start as bit 0.
        collisionMask = 1;
        borderMask = 0;
        accumulatedMask = 1;
        railHistory = 0;
        kissHistory = 0;
        contactHistory = 0;
        railShotHappened = false;
        firstRailSide = -1;
        messageCount = 0;
        messageIndex = 0;
        messageTimer = 0;
        messageTotal = 0;
        // Full power (65536) gives 32768 and zero power gives 98304.
        strokeTime = 65536 - speed + 32768;
        pottedBalls = 0;
        // Read before any ball moves, so computeOutcome judges the first hit and the pots against
        // the balls that were legal at the start.
        tableMask = getAllowedMaskNow();
        allowedMask = getAllowedMask();
        lastPocketed = -1;
        updateTargetMask();
        // Run after every position is final, because separateBalls uses these neighbour sets
        // during the shot.
        updateNeighbors();
    }

    /**
     * Casts a ray from `from` along dir and returns the nearest object ball (slot 1 upward) in
     * mask that lies ahead of the start and is touched by the ray, writing the contact point to
     * hitOut; returns -1 when none is found. Distance is centre to centre, starting from a cap of
     * 1 << 24. It shares static scratch vectors with rayHitsBall, so it cannot run inside another
     * call of itself.
     */
    public static final int findNearestBall(final int[][] positions, final int[] from, final int[] dir, final int[] hitOut,
            final int mask) {
        int bestDist = 1 << 24;
        int bestIndex = -1;

        for (int i = 1; i < ballCount; i++) {
            if ((mask & (1 << i)) != 0) {
                final int[] pos = positions[i];

                VectorMath.subtract(tmpVecF, pos, from);
                VectorMath.normalize(tmpVecF, tmpVecF);

                // A positive dot product drops balls behind the start of the ray.
                if ((VectorMath.dot(tmpVecF, dir) > 0) && rayHitsBall(tmpVecE, from, dir, pos)) {
                    final int dist = VectorMath.distance(from, pos);

                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = i;

                        hitOut[0] = tmpVecE[0];
                        hitOut[1] = tmpVecE[1];
                    }
                }
            }
        }

        return bestIndex;
    }

    /**
     * Finds the point of the ray closest to target by intersecting the ray with the perpendicular
     * through target. The ray touches the ball when that point is within one diameter (157385) of
     * the centre, and slideOut, given both radii of 78692, then writes the contact point into hit.
     */
    public static final boolean rayHitsBall(final int[] hit, final int[] from, final int[] dir, final int[] target) {
        tmpVecH[0] = -dir[1];
        tmpVecH[1] = dir[0];
        CollisionGeometry.intersectSegment(tmpVecG, from, dir, target, tmpVecH);

        final int dist = VectorMath.distance(target, tmpVecG);

        if (dist < 157385) {
            CollisionGeometry.slideOut(hit, from, tmpVecG, target, 78692, 78692);

            return true;
        }

        return false;
    }

    /**
     * Zeroes contacts, velocity, spin and direction for all 16 slots and resets the stuck-ball
     * tracking; positions stay.
     */
    public final void clearShotState() {
        accumulatedError = 0;
        lastBall = -1;
        prevPos[0] = 0;
        prevPos[1] = 0;
        repeatCount = 0;

        for (int i = 0; i < 16; i++) {
            contactMask[i] = 0;
            ballSpins[i][0] = 0;
            ballSpins[i][1] = 0;
            ballVelocities[i][0] = 0;
            ballVelocities[i][1] = 0;
            ballVelocities[i][2] = 0;
            ballDirections[i][0] = 0;
            ballDirections[i][1] = 0;
        }
    }

    /**
     * Puts back the positions that moveBall saved, for balls still on the table and at resting
     * height, then clears motion and contacts. Runs when motion stops and before a state is
     * loaded, so positions moved by moveBall are reverted.
     */
    public final void applySavedPositions() {
        for (int i = 0; i < 16; i++) {
            if ((savedMask & (1 << i)) != 0) {
                if ((activeBalls & (1 << i)) != 0) {
                    ballPositions[i][0] = savedPositions[i][0];
                    ballPositions[i][1] = savedPositions[i][1];
                    ballPositions[i][2] = 78692;
                }
            }
        }

        savedMask = 0;
        clearShotState();
    }

    /**
     * Advances one ball by one traced step; the first move of each ball saves its position for
     * applySavedPositions. It returns -2 when the ball is off the table, stopped, rolled to rest,
     * or has made more than 20 steps within 65536 of its last position; -1 after a cushion; the
     * struck slot after hitting a ball; -3 while it is still sliding. With flag set, contacts move
     * the ball but change no velocity.
     */
    public final int moveBall(final int ball, final boolean flag) {
        if ((savedMask & (1 << ball)) == 0) {
            final int[] current = ballPositions[ball];
            final int[] saved = savedPositions[ball];

            saved[0] = current[0];
            saved[1] = current[1];
            savedMask |= 1 << ball;
        }

        if (isOffTable(ball)) {
            return -2;
        }

        if (ball != lastBall) {
            lastBall = ball;
            repeatCount = 0;
        } else {
            final int dist = VectorMath.distance(prevPos, ballPositions[ball]);

            if (dist > 65536) {
                repeatCount = 0;
            } else {
                if (++repeatCount > 20) {
                    return -2;
                }
            }
        }

        prevPos[0] = ballPositions[ball][0];
        prevPos[1] = ballPositions[ball][1];

        final int[] pos = ballPositions[ball];
        final int[] spin = ballSpins[ball];
        final int[] velocity = ballVelocities[ball];
        final int speed = VectorMath.normalize(tmpDirW, velocity);
        final int alignment = VectorMath.dot(ballDirections[ball], tmpDirW);

        // An alignment of 64880 or more (0.99 of 65536) counts as rolling straight, and the
        // velocity of such a ball is scaled by 62259.
        if (MathUtil.abs(alignment) >= 64880) {
            VectorMath.scale(velocity, velocity, 62259);
        }

        if (speed == 0) {
            return -2;
        }

        int travel = BallPhysics.maxTravel(speed, spin[1]);
        int turn = BallPhysics.stopTime(speed, spin[1]);
        int result = -2;

        // Sliding case: the step lasts only until spin and speed settle, at most 8192, and the
        // velocity is pushed along the ball's direction according to the sign of the spin excess.
        if ((MathUtil.abs(alignment) < 64880)) {
            turn = MathUtil.min(8192, BallPhysics.timeToRoll(speed, spin[1]));
            result = -3;

            final int scaledTurn = MathUtil.mul(3145728, turn);
            final int side = spin[1] - BallPhysics.naturalSpin(speed);
            final int sideDiff = side > 0 ? 1 : (side < 0 ? (-1) : 0);

            VectorMath.addScaled(velocity, velocity, ballDirections[ball], scaledTurn * sideDiff);

            final int newSpeed = VectorMath.normalize(tmpPosC, velocity);

            travel = MathUtil.min(travel, MathUtil.mul(turn, (speed + newSpeed) / 2));

            spin[1] = BallPhysics.spinTowardRoll(spin[1], speed, turn, 3145728);
            spin[0] = BallPhysics.damp(spin[0], turn, 327680);

            final int dirDot = VectorMath.dot(tmpDirW, tmpPosC);

            // A reversed velocity flips the spin; if the spin excess changed sign, the direction
            // follows the velocity and the spin is set to the settled value.
            if (dirDot < 0) {
                spin[1] = -spin[1];
            } else {
                final int settled = BallPhysics.naturalSpin(newSpeed);
                final int remaining = spin[1] - settled;

                final int newSide = remaining > 0 ? 1 : (remaining < 0 ? (-1) : 0);

                if (sideDiff != newSide) {
                    VectorMath.normalize(ballDirections[ball], velocity);
                    spin[1] = settled;
                }
            }

            tmpDirW[0] = tmpPosC[0];
            tmpDirW[1] = tmpPosC[1];
        }

        // Swept trace: test collisions along the movement path.
        VectorMath.addScaled(tmpPosA, pos, tmpDirW, travel);

        int hitBall;

        if ((hitBall = findCollision(pos, tmpPosA, 0)) != -1) {
            final int dx = pos[0] - tmpPosA[0];
            final int dy = pos[1] - tmpPosA[1];
            final int adx = MathUtil.abs(dx);
            final int ady = MathUtil.abs(dy);

            // The contact must lie within the travel box.
            if (adx < travel && ady < travel) {
                final int hitDist = VectorMath.distance(pos, tmpPosA);

                // A contact beyond the cushion lines (±1378936, ±2823792) is dropped when a
                // cushion lies nearer along the path.
                if ((tmpPosA[0] < -1378936 || tmpPosA[0] > 1378936 || tmpPosA[1] < -2823792
                        || tmpPosA[1] > 2823792)
                        && CollisionGeometry.moveToNearestSide(tmpPosB, pos, tmpDirW) != -1
                        && VectorMath.distance(pos, tmpPosB) < hitDist) {
                    hitBall = -1;
                }

                if ((hitDist < travel && hitBall != -1)) {
                    pos[0] = tmpPosA[0];
                    pos[1] = tmpPosA[1];

                    // Only a real move changes velocities; with flag set, the ball is just placed
                    // at the contact point.
                    if (!flag) {
                        accumulatedError += BallPhysics.moveStraight(velocity, spin, ballDirections[ball], hitDist);
                        resolveCollision(ball, hitBall);
                        VectorMath.normalize(ballDirections[hitBall], ballVelocities[hitBall]);
                    }

                    return hitBall;
                }
            }
        }

        // Cushion check
        if (hitBall == -1 && CollisionGeometry.moveToNearestSide(tmpPosA, pos, tmpDirW) != -1) {
            final int dx = pos[0] - tmpPosA[0];
            final int dy = pos[1] - tmpPosA[1];
            final int adx = MathUtil.abs(dx);
            final int ady = MathUtil.abs(dy);

            if (adx < travel && ady < travel) {
                final int hitDist = VectorMath.distance(pos, tmpPosA);

                if (hitDist < travel) {
                    // The ball stops 16384 short of the cushion; tmpPosB lies 283810 past the
                    // contact and is used only if the ball ends off the table.
                    VectorMath.addScaled(tmpPosB, pos, tmpDirW, hitDist + 283810);
                    VectorMath.addScaled(tmpPosA, pos, tmpDirW, MathUtil.max(hitDist + 16384, travel));
                    VectorMath.addScaled(pos, pos, tmpDirW, hitDist - 16384);

                    // When projectOntoField finds a cushion, the ball bounces; otherwise it moves
                    // to tmpPosA and stops, and if that point is off the table it goes to tmpPosB
                    // and -2 is returned.
                    if (CollisionGeometry.projectOntoField(pos, edgeNormal, pos, tmpPosA) != -1) {
                        if (!flag) {
                            accumulatedError += BallPhysics.moveStraight(velocity, spin, ballDirections[ball], hitDist);
                            spin[0] = BallPhysics.bounceCushion(spin[0], velocity, edgeNormal);
                            VectorMath.normalize(ballDirections[ball], velocity);
                        }
                    } else {
                        pos[0] = tmpPosA[0];
                        pos[1] = tmpPosA[1];
                        velocity[1] = velocity[0] = 0;

                        if (isOffTable(ball)) {
                            pos[0] = tmpPosB[0];
                            pos[1] = tmpPosB[1];

                            return -2;
                        }
                    }

                    return -1;
                }
            }
        }

        // Otherwise advance through movement
        VectorMath.addScaled(pos, pos, tmpDirW, travel);

        // A ball that was already rolling straight covers its whole stopping distance in one step
        // and stops.
        if (result == -2) {
            velocity[1] = velocity[0] = 0;
        }

        // Each step adds its time to accumulatedError.
        accumulatedError += turn;

        return result;
    }

    // Drops a ball into a pocket.
    private static void removeBall(final int ball) {
        if (((ball != colorBall) || ((allowedMask & (1 << ball)) == 0)) && (ball != 0)
            && ((allowedMask & (1 << ball)) != 0)) {
            VectorMath.length(ballVelocities[ball]);
            randomInt(0, 1);
        }

        // The ball loses sideways speed, gets a downward velocity of -3145728 and drops below the
        // resting height to 74596, so checks for height 78692 no longer see it as on the surface;
        // simulate calls pocketBall once it falls below -potDepth.
        ballVelocities[ball][1] = ballVelocities[ball][0] = 0;
        ballVelocities[ball][2] = -3145728;
        ballPositions[ball][2] = 74596;

        // The cue ball is never added to contactHistory here, so isLegalBreak does not count it as
        // a potted ball.
        if (ball > 0) {
            contactHistory |= (1 << ball);
        }
    }

    /** Returns the slot of the overlapping ball, or -1. */
    public static final int findOverlappingBall(final int[][] positions, final int[] pos, final int excluded, final int mask) {
        for (int i = 0; i < ballCount; i++) {
            // Only balls in excluded and not in mask are tested; centres closer than 165577
            // overlap, and the box test avoids computing a distance for balls that are far away.
            if ((excluded & (1 << i)) != 0 && ((mask & (1 << i)) == 0)) {
                final int[] other = ballPositions[i];

                final int adx = MathUtil.abs(pos[0] - other[0]);
                final int ady = MathUtil.abs(pos[1] - other[1]);

                if (adx < 165577 && ady < 165577) {
                    if (VectorMath.distance(pos, other) < 165577) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Same 165577 distance test as findOverlappingBall, between two points.
     */
    public final boolean isClose(final int[] first, final int[] second) {
        final int adx = MathUtil.abs(first[0] - second[0]);
        final int ady = MathUtil.abs(first[1] - second[1]);

        if (adx < 165577 && ady < 165577) {
            if (VectorMath.distance(first, second) < 165577) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds, for every active ball, the set of other active balls within 165577, so that
     * touching clusters such as the rack are known before the shot; inactive slots get an empty
     * set.
     */
    public final void updateNeighbors() {
        for (int i = 0; i < ballCount; i++) {
            neighborMask[i] = 0;

            if ((activeBalls & (1 << i)) != 0) {
                final int[] pos = ballPositions[i];

                for (int other = 0; other < ballCount; other++) {
                    if ((activeBalls & (1 << other)) != 0) {
                        if (i != other && isClose(pos, ballPositions[other])) {
                            neighborMask[i] |= (1 << other);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves pos away from every active ball except excluded, for up to 100 passes or until a pass
     * moves nothing. Any ball closer than 157385 pushes pos out to 190153 from its centre, and
     * points within 16 of each other first get a random direction.
     */
    public final void pushApart(final int[] pos, final int excluded) {
        boolean moved = false;
        for (int iter = 0; iter < 100; iter++) {
            moved = false;

            for (int other = 0; other < ballCount; other++) {
                if ((activeBalls & (1 << other)) != 0 && excluded != other) {
                    VectorMath.subtract(tmpVecY, pos, ballPositions[other]);

                    // Exactly coincident balls get a random push direction.
                    if (tmpVecY[0] > -16 && tmpVecY[0] < 16 && tmpVecY[1] > -16 && tmpVecY[1] < 16) {
                        tmpVecY[0] = randomInt(-65536, 65536);
                        tmpVecY[1] = randomInt(-65536, 65536);
                    }

                    int len;

                    if ((MathUtil.abs(tmpVecY[0]) < 157385) && (MathUtil.abs(tmpVecY[1]) < 157385)
                            && ((len = VectorMath.normalize(tmpVecY, tmpVecY)) < 157385)) {
                        VectorMath.addScaled(pos, pos, tmpVecY, -(len - 190153));

                        moved = true;
                    }
                }
            }

            if (!moved) {
                break;
            }
        }
    }

    /**
     * After each tick, separates active pairs whose centres are closer than 155337 by splitting
     * the shortfall from a diameter between the two and keeping each ball inside the cushions,
     * then collides them with the faster ball as striker. Pairs already in contact collide only if
     * they approach each other and are not both nearly still; other pairs always collide.
     */
    public final void resolveOverlaps() {
        for (int i = 0; i < ballCount; i++) {
            if ((activeBalls & (1 << i)) != 0) {
                final int[] pos = ballPositions[i];

                for (int other = 0; other < ballCount; other++) {
                    if ((activeBalls & (1 << other)) != 0 && i != other) {
                        final int[] otherPos = ballPositions[other];

                        final int adx = MathUtil.abs(pos[0] - otherPos[0]);
                        final int ady = MathUtil.abs(pos[1] - otherPos[1]);

                        if (adx < 155337 && ady < 155337) {
                            VectorMath.subtract(tmpVecY, pos, otherPos);

                            final int overlap = VectorMath.normalize(tmpVecY, tmpVecY);

                            if (overlap < 155337) {
                                // excess is negative, so -half moves pos away and +half moves
                                // otherPos away. Example: centres 150000 apart give an excess of
                                // -7385, and each ball moves 3692 outward.
                                final int excess = overlap - 157385;

                                final int half = excess / 2;

                                tmpPosB2[0] = pos[0];
                                tmpPosB2[1] = pos[1];

                                VectorMath.addScaled(pos, pos, tmpVecY, -half);
                                // projectOntoField keeps the moved ball inside the cushions, using
                                // its position before the push as the start of the move.
                                CollisionGeometry.projectOntoField(pos, edgeNormal, tmpPosB2, pos);

                                tmpPosB2[0] = pos[0];
                                tmpPosB2[1] = pos[1];

                                VectorMath.addScaled(otherPos, otherPos, tmpVecY, half);
                                CollisionGeometry.projectOntoField(otherPos, edgeNormal, tmpPosB2, otherPos);

                                if ((contactMask[i] & (1 << other)) != 0 && ((contactMask[other] & (1 << i)) != 0)) {
                                    final int speedFirst = VectorMath.normalize(tmpVecZ, ballVelocities[i]);
                                    final int speedOther = VectorMath.normalize(tmpVecA2, ballVelocities[other]);

                                    // Skip collision handling when both balls are essentially stationary
                                    if (speedFirst < 1024 && speedOther < 1024) {
                                        continue;
                                    }

                                    // The slower ball's direction is replaced by the line toward
                                    // the other ball, so a negative dot product means the faster
                                    // ball is heading toward the slower one.
                                    if (speedFirst < speedOther) {
                                        VectorMath.subtract(tmpVecZ, ballPositions[other], ballPositions[i]);
                                        VectorMath.normalize(tmpVecZ, tmpVecZ);
                                    } else {
                                        VectorMath.subtract(tmpVecA2, ballPositions[i], ballPositions[other]);
                                        VectorMath.normalize(tmpVecA2, tmpVecA2);
                                    }

                                    final int approach = VectorMath.dot(tmpVecZ, tmpVecA2);

                                    if (approach < 0) {
                                        if (speedFirst > speedOther) {
                                            resolveCollision(i, other);
                                        } else {
                                            resolveCollision(other, i);
                                        }
                                    }
                                } else if (VectorMath.normalize(tmpVecZ, ballVelocities[i]) > VectorMath
                                    .normalize(tmpVecA2, ballVelocities[other])) {
                                    resolveCollision(i, other);
                                } else {
                                    resolveCollision(other, i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops contact bits for balls no longer active, for the ball itself, for balls farther than
     * 190153, and for pairs where both balls are nearly still (velocity within 16); findCollision
     * can then report those pairs again.
     */
    public final void clearContacts(final int ball) {
        final boolean wasNear = ballVelocities[ball][0] > -16 && (ballVelocities[ball][0] < 16)
                                && (ballVelocities[ball][1] > -16) && (ballVelocities[ball][1] < 16);
        final int[] pos = ballPositions[ball];

        for (int other = 0; other < ballCount; other++) {
            if ((contactMask[ball] & (1 << other)) != 0) {
                if (!((activeBalls & (1 << other)) != 0) || ball == other) {
                    contactMask[ball] &= ~(1 << other);
                } else {
                    final int[] otherPos = ballPositions[other];

                    final int adx = MathUtil.abs(pos[0] - otherPos[0]);
                    final int ady = MathUtil.abs(pos[1] - otherPos[1]);

                    if (adx > 190153 || ady > 190153) {
                        VectorMath.subtract(tmpVecY, pos, otherPos);

                        if (VectorMath.normalize(tmpVecY, tmpVecY) > 190153) {
                            contactMask[ball] &= ~(1 << other);
                        }
                    } else {
                        if (wasNear) {
                            if (ballVelocities[other][0] > -16 && (ballVelocities[other][0] < 16)
                                    && (ballVelocities[other][1] > -16) && (ballVelocities[other][1] < 16)) {
                                contactMask[ball] &= ~(1 << other);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A ball inside the cushion lines (±1379064, ±2823920) is on the table. Beyond them it is off
     * if it is outside the outer frame (±1599661, ±3044517) or inside one of the six
     * CollisionGeometry anchor circles, whose radius is element 2.
     */
    public final boolean isOffTable(final int ball) {
        final int[] pos = ballPositions[ball];

        if (MathUtil.abs(pos[0]) > 1379064 || MathUtil.abs(pos[1]) > 2823920) {
            if (MathUtil.abs(pos[0]) > 1599661 || MathUtil.abs(pos[1]) > 3044517) {
                return true;
            }

            for (int side = 0; side < 6; side++) {
                VectorMath.subtract(tmpCorner, CollisionGeometry.anchorPoints[side], pos);

                final int limit = CollisionGeometry.anchorPoints[side][2];

                if (VectorMath.normalize(tmpCorner, tmpCorner) < limit) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves a ball inside the nearest of the six anchor circles to one radius (78692) within its
     * edge; with no anchor nearer than 1 << 24, the position is clamped to the outer frame
     * instead.
     */
    public final void pushOntoTable(final int ball) {
        final int[] pos = ballPositions[ball];
        int best = 1 << 24;
        int bestSide = -1;

        for (int side = 0; side < 6; side++) {
            VectorMath.subtract(tmpCorner, CollisionGeometry.anchorPoints[side], pos);
            int dist;
            if (MathUtil.abs(tmpCorner[0]) < best && MathUtil.abs(tmpCorner[1]) < best) {
                if ((dist = VectorMath.normalize(tmpCorner, tmpCorner)) < best) {
                    best = dist;
                    bestSide = side;
                }
            }
        }

        if (bestSide == -1) {
            pos[0] = MathUtil.clamp(pos[0], -1599661, 1599661);
            pos[1] = MathUtil.clamp(pos[1], -3044517, 3044517);

            return;
        }

        final int limit = CollisionGeometry.anchorPoints[bestSide][2];

        VectorMath.subtract(tmpCorner, CollisionGeometry.anchorPoints[bestSide], pos);

        final int len;

        if ((len = VectorMath.normalize(tmpCorner, tmpCorner)) > limit - 78692) {
            VectorMath.addScaled(pos, pos, tmpCorner, len - limit + 78692);
        }
    }

    /**
     * Handles a ball near or past the cushion line. Beyond the outer frame, a ball at resting
     * height is dropped and pulled back into an anchor circle, and a falling ball stops sideways.
     * Within an anchor's reach (its radius plus 32768), a surface ball more than 78692 inside the
     * reach drops, otherwise it is pulled toward the anchor by 3145728 times the step; a falling
     * ball there stops sideways.
     */
    public final void applyPocketPhysics(final int ball, final int stepTicks) {
        final int[] pos = ballPositions[ball];
        final int[] vel = ballVelocities[ball];

        if (MathUtil.abs(pos[0]) > 1599661 || (MathUtil.abs(pos[1]) > 3044517)) {
            if (pos[2] == 78692) {
                removeBall(ball);
                pushOntoTable(ball);
            } else {
                ballVelocities[ball][1] = ballVelocities[ball][0] = 0;
            }

            return;
        }

        for (int side = 0; side < 6; side++) {
            VectorMath.subtract(tmpCorner, CollisionGeometry.anchorPoints[side], pos);

            final int reach = CollisionGeometry.anchorPoints[side][2] + 32768;
            int dist;
            if (MathUtil.abs(tmpCorner[0]) < reach && MathUtil.abs(tmpCorner[1]) < reach) {
                if ((dist = VectorMath.normalize(tmpCorner, tmpCorner)) < reach) {
                    if (ballPositions[ball][2] == 78692) {
                        if (dist < reach - 78692) {
                            removeBall(ball);
                        } else {
                            final int kick = MathUtil.mul(3145728, stepTicks);

                            VectorMath.addScaled(vel, vel, tmpCorner, kick);
                        }
                    } else {
                        vel[0] = 0;
                        vel[1] = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs a single physics tick for all moving balls and returns true if any ball or cushion collision occurred.
     */
    public final boolean simulate(final int stepTicks) {
        // Every ball that is still moving is added back to the mask during this tick.
        collisionMask = 0;

        boolean ballHit = false;
        boolean cushionHit = false;
        // Read before the loop, so the final check knows whether the first contact came in an
        // earlier tick.
        final boolean hadPrimary = firstHitBall != 0;

        tickCount++;

        for (int ball = 0; ball < ballCount; ball++) {
            if ((activeBalls & (1 << ball)) != 0) {
                final int[] pos = ballPositions[ball];
                final int[] vel = ballVelocities[ball];
                final int[] spin = ballSpins[ball];

                // A ball whose velocity and spin[1] are all within 16 of zero counts as stopped:
                // side spin and direction are cleared and it stays out of collisionMask.
                if (vel[0] > -16 && (vel[0] < 16) && (vel[1] > -16) && (vel[1] < 16) && (vel[2] > -16)
                        && (vel[2] < 16) && (spin[1] > -16) && (spin[1] < 16)) {
                    spin[0] = 0;
                    ballDirections[ball][0] = 0;
                    ballDirections[ball][1] = 0;
                } else {
                    collisionMask |= (1 << ball);

                    // Friction applies only at resting height, and its result becomes the ball's
                    // borderMask bit.
                    if (pos[2] == 78692) {
                        final boolean prevMulti = (borderMask & (1 << ball)) != 0;

                        if (BallPhysics.applyFriction(stepTicks, vel, spin, ballDirections[ball], prevMulti)) {
                            borderMask |= (1 << ball);
                        } else {
                            borderMask &= ~(1 << ball);
                        }
                    }

                    // Position before this tick's move, used by findCollision and by cushion
                    // projection.
                    tmpPosB2[0] = pos[0];
                    tmpPosB2[1] = pos[1];

                    VectorMath.addScaled3D(pos, pos, vel, stepTicks);

                    // Falling below -potDepth completes the pot.
                    if (pos[2] < -potDepth) {
                        pocketBall(ball);
                        vel[2] = 0;
                        vel[1] = 0;
                        vel[0] = 0;
                        collisionMask &= ~(1 << ball);
                    } else {
                        // Ball-ball collision
                        final int hitSlot;

                        // Only balls at resting height collide, and findCollision moves pos back
                        // to the contact point.
                        if ((ballPositions[ball][2] == 78692) && ((hitSlot = findCollision(tmpPosB2, pos,
                                ball)) != -1)) {
                            ballHit = true;

                            VectorMath.length(vel);

                            resolveCollision(ball, hitSlot);

                            // The cue ball's first contact sets firstHitBall and followedBall and
                            // adds the struck ball to collisionMask this tick.
                            if ((ball == 0) && (firstHitBall == 0)) {
                                firstHitBall = followedBall = hitSlot;
                                collisionMask |= (1 << firstHitBall);
                                GameLogic.resetBanner();
                            } else if (ball == followedBall) {
                                followedBall = hitSlot;
                                GameLogic.resetBanner();
                            }

                            if (ball != 0 && hitSlot != 0) {
                                kissHistory |= (1 << ball);
                                kissHistory |= (1 << hitSlot);
                            }
                        }

                        // Near a cushion line, projectOntoField keeps the ball in the field. A
                        // bounce after the first contact adds the ball to railHistory and
                        // contactHistory and records the first rail side; a cue ball bounce before
                        // any contact sets railShotHappened.
                        if ((MathUtil.abs(pos[0]) >= 1379000 || MathUtil.abs(pos[1]) >= 2823856)
                                && CollisionGeometry.projectOntoField(pos, edgeNormal, tmpPosB2, pos) != -1) {
                            if (firstHitBall > 0) {
                                railHistory |= (1 << ball);
                                contactHistory |= (1 << ball);

                                if (firstRailSide == -1) {
                                    firstRailSide = CollisionGeometry.nearestSide(pos);
                                }
                            } else if (ball == 0) {
                                railShotHappened = true;
                            }

                            VectorMath.length(pos);
                            randomInt(0, 1);
                            spin[0] = BallPhysics.bounceCushion(spin[0], vel, edgeNormal);
                            borderMask |= (1 << ball);
                            cushionHit = true;
                        }

                        if ((MathUtil.abs(pos[0]) >= 1379000 || MathUtil.abs(pos[1]) >= 2823856)) {
                            applyPocketPhysics(ball, stepTicks);
                        }
                    }
                }

                // Clear stale contacts after physics
                if (contactMask[ball] != 0) {
                    clearContacts(ball);
                }
            }
        }

        // Keeps every ball that moved on any tick, for board.applyState in endShot.
        accumulatedMask |= collisionMask;
        resolveOverlaps();

        if (ballHit && (hadPrimary || (firstHitBall == 0) || !isFirstShot())) {
            randomInt(0, 1);
        }

        if (!ballHit && !cushionHit) {
            return false;
        }

        return true;
    }

    /**
     * Returns the slot of the nearest ball hit along the path, or -1; the path end is moved to the contact point.
     */
    public final int findCollision(final int[] from, final int[] to, final int self) {
        // Starts with no hit; `to` is moved in place to the nearest contact point.
        int hit = -1;
        boolean first = true;

        // Bounding box of the path, widened by one ball diameter.
        final int minX = MathUtil.min(from[0], to[0]) - 157385;
        final int minY = MathUtil.min(from[1], to[1]) - 157385;
        final int maxX = MathUtil.max(from[0], to[0]) + 157385;
        final int maxY = MathUtil.max(from[1], to[1]) + 157385;

        int bestDist;

        // For paths shorter than 8388608 on both axes, only contacts nearer than the path end
        // count; longer paths accept any contact.
        if (maxX - minX < 8388608 && maxY - minY < 8388608) {
            bestDist = VectorMath.distance(from, to);
        } else {
            bestDist = Integer.MAX_VALUE;
        }

        for (int index = 0; index < ballCount; index++) {
            final int[] other = ballPositions[index];

            // Skipped: the ball itself, inactive or falling balls, balls already in contact with
            // self, and balls outside the widened box.
            if (index == self || ((activeBalls & (1 << index)) == 0)
                    || other[2] != 78692
                    || ((contactMask[index] & (1 << self)) != 0)
                    || other[0] <= minX || other[0] >= maxX || other[1] <= minY || other[1] >= maxY) {
                continue;
            }

            // The unit path direction is computed once, at the first candidate.
            if (first) {
                VectorMath.subtract(tmpD, to, from);
                VectorMath.normalize(tmpD, tmpD);

                first = false;
            }

            int dist;

            // Each nearer contact shortens both bestDist and `to`, so the final `to` is the
            // nearest contact point.
            if (rayHitsBall(tmpE, from, tmpD, other) && (dist = VectorMath.distance(from, tmpE)) < bestDist) {
                bestDist = dist;
                hit = index;

                to[0] = tmpE[0];
                to[1] = tmpE[1];
            }
        }

        return hit;
    }

    /**
     * Passes second's new velocity on to the balls touching it. Neighbours still close and lying
     * ahead of second's motion (positive dot product) are collected, and those no longer close
     * leave both sets. A single such neighbour gets a plain collision. With several, a copy of
     * second's velocity, scaled by MathUtil.div(65536, sumDist), is collided with each in turn and
     * each change is added back to second. Handled pairs leave both sets, so each impulse passes
     * once.
     */
    public final void separateBalls(final int first, final int second) {
        neighborMask[second] &= ~(1 << first);
        neighborMask[first] &= ~(1 << second);
        int count = 0;
        int sumDist = 0;
        int mask = 0;

        VectorMath.normalize(tmpJ, ballVelocities[second]);

        for (int other = 0; other < ballCount; other++) {
            if ((neighborMask[second] & (1 << other)) != 0) {
                if (second != first) {
                    if (isClose(ballPositions[other], ballPositions[second])) {
                        VectorMath.subtract(tmpF, ballPositions[other], ballPositions[second]);
                        VectorMath.normalize(tmpF, tmpF);

                        int dot;

                        if ((dot = VectorMath.dot(tmpJ, tmpF)) > 0) {
                            sumDist += dot;
                            count++;
                            mask |= (1 << other);
                        }
                    } else {
                        neighborMask[second] &= ~(1 << other);
                        neighborMask[other] &= ~(1 << second);
                    }
                }
            }
        }

        if (count > 0) {
            if (count == 1) {
                for (int other = 0; other < ballCount; other++) {
                    if ((mask & (1 << other)) != 0) {
                        BallPhysics.collideBalls(ballVelocities[second], ballVelocities[other],
                            ballPositions[second], ballPositions[other], ballSpins[second][1]);
                        neighborMask[second] &= ~(1 << other);
                        neighborMask[other] &= ~(1 << second);
                    }
                }

                return;
            }

            int scale = MathUtil.div(65536, sumDist);

            VectorMath.scale(tmpG, ballVelocities[second], scale);

            for (int other = 0; other < ballCount; other++) {
                if ((mask & (1 << other)) != 0) {
                    tmpH[0] = tmpG[0];
                    tmpH[1] = tmpG[1];
                    tmpH[2] = tmpG[2];

                    BallPhysics.collideBalls(tmpH, ballVelocities[other], ballPositions[second],
                        ballPositions[other], ballSpins[second][1]);

                    VectorMath.subtract(tmpI, tmpH, tmpG);

                    VectorMath.add(ballVelocities[second], ballVelocities[second], tmpI);

                    neighborMask[second] &= ~(1 << other);
                    neighborMask[other] &= ~(1 << second);
                }
            }
        }
    }

    /**
     * Collides first into second, scales first's velocity by 62259, passes the impulse to second's
     * neighbours, transfers spin, marks the pair as touching for findCollision and clearContacts,
     * and clears both borderMask bits.
     */
    public final void resolveCollision(final int first, final int second) {
        BallPhysics.collideBalls(ballVelocities[first], ballVelocities[second],
            ballPositions[first], ballPositions[second], ballSpins[first][1]);
        VectorMath.scale(ballVelocities[first], ballVelocities[first], 62259);
        // Pass the impulse on to balls touching the struck ball.
        if (neighborMask[second] != 0) {
            try {
                separateBalls(first, second);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        BallPhysics.transferSpin(ballSpins[first], ballSpins[second]);
        contactMask[first] |= (1 << second);
        contactMask[second] |= (1 << first);
        borderMask &= ~((1 << second) | (1 << first));
    }

    /**
     * Adds frame time, scaled by power in state 7, and runs simulate in fixed steps of 3276, each
     * frame adding at most 6553. Example: 5000 ticks with nothing carried over give one step and
     * carry 1724. When nothing moves any more, the saved positions come back and the shot ends,
     * unless a respot is pending outside state 7.
     */
    public final void updatePhysics() {
        int frameTicksNow = Application.frameTicks;

        if (state == 7) {
            frameTicksNow = MathUtil.mul(frameTicksNow, power);
        }

        physicsAccumulator += MathUtil.min(frameTicksNow, 6553);

        final int dt = 3276;

        while (physicsAccumulator > dt) {
            physicsTime += dt;

            final boolean hit = simulate(dt);

            GameApp.game.updateBallRotation(dt);

            physicsAccumulator -= dt;

            if (hit) GameLogic.dirtyVisuals = true;
        }

        if (collisionMask == 0) {
            applySavedPositions();

            if (state == 7) {
                // In state 7, the shot ends here only in phase 5 or when the game is not remote.
                if ((phase == 5) || !GameLogic.isRemoteGame()) {
                    endShot();
                    if (GameLogic.pendingReset) {
                        GameLogic.pendingReset = false;
                        return;
                    }
                }
            } else {
                if (respotPending) {
                    respotPending = false;
                    setState(2);
                    return;
                }

                endShot();
            }
        }
    }

    // Rates a moving ball by speed, whether it is the followed ball and whether it is heading for a pocket.
    private int scoreBall(final int ball) {
        int value = 0;
        final int speed = VectorMath.length(ballVelocities[ball]);

        // Speed divided by 13107200 and weighted by 196608; being followed adds 327680 and heading
        // into a pocket within 327680 adds 393216, so at equal speed a ball bound for a pocket
        // ranks above the followed ball.
        value += MathUtil.mul(MathUtil.div(speed, 13107200), 196608);

        if (ball == followedBall) {
            value += 327680;
        }

        if (findPocketFor(ball, 327680) != -1) {
            value += 393216;
        }

        return value;
    }

    /**
     * Returns the moving ball with the highest scoreBall value; 0 when nothing moves or no ball
     * scores above -65536.
     */
    public final int findBestBall() {
        if (collisionMask == 0) {
            return 0;
        }

        int remaining = collisionMask;
        int bestScore = -65536;
        int bestBall = 0;

        int index = -1;

        while ((index = MathUtil.nextBit(remaining, index)) != -1) {
            final int score;

            if ((score = scoreBall(index)) > bestScore) {
                bestScore = score;
                bestBall = index;
            }
        }

        return bestBall;
    }

    /** Returns the pocket the ball will reach within the given time, or -1. */
    public static final int findPocketFor(final int ball, final int limit) {
        tmpK[0] = ballVelocities[ball][0];
        tmpK[1] = ballVelocities[ball][1];
        tmpK[2] = 0;

        final int[] pos = ballPositions[ball];

        VectorMath.addScaled3D(tmpL, pos, tmpK, limit);
        // cap is the path length covered within limit; only cushion crossings nearer than that
        // count.
        final int cap = MathUtil.mul(VectorMath.normalize(tmpK, tmpK), limit);

        int best = cap;
        boolean found = false;

        // Intersects the path with the four cushion lines and keeps the nearest crossing,
        // measuring distance as the larger of the x and y offsets.
        for (int side = 0; side < 4; side++) {
            int dist;

            if (CollisionGeometry.intersectSegment(tmpN, pos, tmpK, cushionSegments[side][0], cushionSegments[side][1])
                    && (dist = MathUtil.max(MathUtil.abs(pos[0] - tmpN[0]), MathUtil.abs(pos[1] - tmpN[1]))) < best) {
                best = dist;

                tmpM[0] = tmpN[0];
                tmpM[1] = tmpN[1];

                found = true;
            }
        }

        if (found) {
            // The crossing counts only if it lies within 786432 of the flat point of the sector it
            // falls in, and that sector is returned as the pocket.
            final int reach = 786432;
            final int sector = CollisionGeometry.hexSector(tmpM);

            if (VectorMath.distance(CollisionGeometry.flatPoints[sector], tmpM) < reach) {
                return sector;
            }
        }

        return -1;
    }

    /**
     * Starting buffer size in bytes, four per int; ByteArrayOutputStream grows if more is written.
     * Example: 16 balls give (2 + 32 + 5 + 5) * 4 = 176.
     */
    public final int getSaveSize() {
        final int size;

        size = 2 + (2 * ballCount) + 5 + 5;

        return size * 4;
    }

    /**
     * Writes balls, then rule flags, then cue inputs; readAll reads in the same order, so every
     * writer and its reader must change together.
     */
    public final byte[] saveState() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(getSaveSize());
        final DataOutputStream out = new DataOutputStream(bytes);

        writeBalls(out);
        writeStateFlags(out);
        writeCue(out);

        return bytes.toByteArray();
    }

    /**
     * Marks visuals dirty after loading so that the restored table is drawn.
     */
    public final void loadState(final byte[] data) {
        final ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        readAll(new DataInputStream(bytes));
        GameLogic.dirtyVisuals = true;
    }

    /**
     * Restores ball positions, state flags, and cue parameters from a saved data stream.
     */
    public final void readAll(final DataInputStream input) {
        // The order must match saveState: balls, then flags, then cue.
        readBalls(input);
        readFlags(input);
        readCue(input);
    }

    /**
     * applySavedPositions runs first to clear moveBall's saved positions, so a later restore
     * cannot overwrite the loaded ones. Then ballCount, the active mask and each ball's x and y
     * are read, at resting height, and handed to board. A read error is printed and leaves the
     * fields partly updated; a ballCount above 16 fails on the array bounds.
     */
    public final void readBalls(final DataInputStream input) {
        try {
            applySavedPositions();
            ballCount = input.readInt();
            activeBalls = input.readInt();
            for (int i = 0; i < ballCount; i++) {
                ballPositions[i][0] = input.readInt();
                ballPositions[i][1] = input.readInt();
                ballPositions[i][2] = 78692;
            }

            board.applyState(ballPositions, activeBalls, activeBalls);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the fields in writeStateFlags' order and unpacks the same flag bits.
     */
    public final void readFlags(final DataInputStream input) {
        try {
            currentPlayer = input.readInt();
            scores[0] = input.readInt();
            scores[1] = input.readInt();
            targetBall = input.readInt();
            GameLogic.variant = input.readInt();

            final int flags = input.readInt();

            foulCommitted = (flags & 1) != 0;
            tableOpen = (flags & 2) != 0;
            stripesOn = (flags & 4) != 0;
            freeBall = (flags & 16) != 0;
            cueBallInHand = (flags & 32) != 0;
            firstShot = (flags & 64) != 0;
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        GameLogic.setScoreTexts();
    }

    /**
     * Packs six booleans into one int: 1 foul committed, 2 table open, 4 stripesOn, 16 free ball,
     * 32 ball in hand, 64 first shot.
     */
    public final void writeStateFlags(final DataOutputStream output) {
        try {
            output.writeInt(currentPlayer);
            output.writeInt(scores[0]);
            output.writeInt(scores[1]);
            output.writeInt(targetBall);
            output.writeInt(GameLogic.variant);

            int flags = 0;

            if (foulCommitted) {
                flags = 1;
            }

            if (tableOpen) {
                flags |= 2;
            }

            if (stripesOn) {
                flags |= 4;
            }

            if (freeBall) {
                flags |= 16;
            }

            if (cueBallInHand) {
                flags |= 32;
            }

            if (firstShot) {
                flags |= 64;
            }

            output.writeInt(flags);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only x and y are written; readBalls restores each height to 78692.
     */
    public final void writeBalls(final DataOutputStream output) {
        try {
            output.writeInt(ballCount);
            output.writeInt(activeBalls);

            for (int i = 0; i < ballCount; i++) {
                output.writeInt(ballPositions[i][0]);
                output.writeInt(ballPositions[i][1]);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the aim, spin and power inputs in writeCue's order.
     */
    public final void readCue(final DataInputStream input) {
        try {
            GameLogic.aimVector[0] = input.readInt();
            GameLogic.aimVector[1] = input.readInt();
            GameLogic.spinX = input.readInt();
            GameLogic.spinY = input.readInt();
            GameLogic.powerLevel = input.readInt();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same five values, in the same order, as readCue.
     */
    public final void writeCue(final DataOutputStream output) {
        try {
            output.writeInt(GameLogic.aimVector[0]);
            output.writeInt(GameLogic.aimVector[1]);
            output.writeInt(GameLogic.spinX);
            output.writeInt(GameLogic.spinY);
            output.writeInt(GameLogic.powerLevel);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
