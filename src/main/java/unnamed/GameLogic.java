/*
 * Runs the pool table screen of a MIDP (javax.microedition) game. It turns key presses into
 * aiming, spin, power, cue-ball placement and pocket nomination, hands the shot to the shared
 * PoolGame rack, and draws the table, balls, cue, guide lines and HUD through the Projector
 * camera. Each frame, tick reads keys through handleMenuInput and handleAimInput and then acts on
 * rack.state, while paint draws through paintScene and then the menu. State changes go through
 * setPhase, which starts a fade-out; updateAnimation applies the pending state when the fade ends,
 * and onPhaseChanged then prepares texts, labels and counters. Most state lives in static fields,
 * numbers are 16.16 fixed point where 65536 is one, and saveState and loadState share one fixed
 * field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Pool game screen: table rendering, shot input, in-game menu and rack flow.
 */
public final class GameLogic extends BaseScreen implements Listener
{
    /**
     * The one rack, created by the constructor; its state field selects the branch taken by tick,
     * handleMenuInput, paintStateOverlay and setSoftKeyLabels, and most methods here read or
     * change it directly.
     */
    public static PoolGame rack;
    /**
     * replayReady and hasReplay are only written to and read back from the save stream in this
     * class.
     */
    public static boolean replayReady = false;
    public static boolean hasReplay = false;
    public static boolean ready = false;
    public static int variant = 0;
    public static int guideLevel = 0;
    public static boolean hudHidden = false;
    public static int[] lastAim = null;
    /**
     * Rack tally for the match: onRackFinished adds to index 0 when the result is 0 and to index 1
     * otherwise; resetScores clears both, and both are saved and loaded.
     */
    public static int[] racksWon = new int[2];
    /**
     * Racks in the match; a side needs matchRacks / 2 + 1 wins, so 3 racks need 2 wins and 5 racks
     * need 3.
     */
    public static int matchRacks = 1;
    /**
     * Aim direction, kept between 0 and 65536 by the wrap loops in tick; it is shifted left 8
     * before MathUtil.sin, so the full range covers the 16777216 units that one turn takes in
     * drawRing and updateBallRotation.
     */
    public static int aimAngle = 64;
    /**
     * Spin offsets run from -65536 to 65536 and tick keeps |spinX| + |spinY| within 65536; when
     * the shot is fired both are quantized to thirds, matching the cells of drawSpinGrid.
     */
    public static int spinX = 0;
    public static int spinY = 0;
    /**
     * Shot power from 0 to 65536, starting at half; drawPowerMeter shows it as 28 rows and the
     * fire branch of tick snaps it to the same 28 steps.
     */
    public static int powerLevel = 32768;
    public static int bannerMinHeight = 0;
    private static int margin = 0;
    /**
     * Direction of the automatic power sweep used when the rack is not in open play;
     * onPhaseChanged sets it back to rising each time state 4 is entered.
     */
    private static boolean powerRising = true;
    public static ImageCache gameSprites;
    public static ImageCache stripeSprites;
    public static Image tableImage;
    public static Image cushionImage;
    /**
     * Both flags come from the frame count of the first stripe sheet: fewer than 16 frames drops
     * the row lookup in updateBallSprite, and exactly 8 frames makes stripeFrameIndex return the
     * column alone with no flip code.
     */
    public static boolean singleStripeSet = false;
    public static boolean singleFrameBalls = false;
    /**
     * Ball sheets per colour group, indexed by PoolGame.ballGroup; the constructor fills empty
     * entries with the matching top-down sheet, and paintBalls picks the frame from projected
     * depth.
     */
    private static SpriteSheet[] ballSprites = new SpriteSheet[9];
    private static SpriteSheet[] topdownBallSprites = new SpriteSheet[9];
    private static SpriteSheet topShadowSprite;
    private static SpriteSheet ballSpinSprite;
    private static SpriteSheet[] barSprites = new SpriteSheet[2];
    /**
     * Stripe overlay sheets in the order of the number in their name; paintBalls and paintNextBall
     * index this array with the ball sprite's frame number, and in the top-down view paintBalls
     * instead takes the first sheet at least as wide as the ball.
     */
    private static SpriteSheet[] stripeSprites2;
    public static BitmapFont gameFont;
    public static BitmapFont headerFont = null;
    /**
     * Colour names in the same order as ballColorName; the constructor builds each top-down sheet
     * key as topdown- plus the name, so entry 0 gives topdown-white.
     */
    public static final String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    /**
     * Three stat tables of six values; mergeStats adds entries 0 to 4 and keeps the larger entry
     * 5, and only tables 0 and 1 are written by saveState.
     */
    public static int[][] gameStats;
    public static int[][] fieldCorners;
    public static String message;
    public static int startingPlayer;
    public static int lastLevel;
    public static boolean lastRackWon;
    /**
     * Menu group currently shown; paint reads its bounds whenever menuOpen is set, so enterMenu
     * must have run before menuOpen becomes true, as openMenu arranges.
     */
    public static ItemGroup activeGroup;
    public static ItemGroup gameMenu;
    public static AttachedActor gameMenuItem;
    public static AttachedActor showControlsItem;
    public static AttachedActor concedeItem;
    public static AttachedActor optionsItem;
    public static AttachedActor mainMenuItem;
    public static AttachedActor showDemoItem;
    public static AttachedActor cheatItem;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static TextFlow panel;
    /**
     * blinkTimer collects frameDelta and flips blinkOn once per blinkPeriod, keeping the remainder
     * so the rhythm does not drift; blinkOn drives the press prompt and the ! and ? marks.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private static boolean blinkOn;
    /**
     * Index into aimSteps, 0 to 3, stepped by keys 8 and 1 in state 2 and drawn as lit rows in
     * drawAimSpeedMeter; onPhaseChanged sets it to 3 at the start of each turn.
     */
    public static int aimSpeed;
    /**
     * View index passed to setCameraIndex on every paint; 0 is the scrolling top-down view, which
     * has its own scrolling, sprite and input rules, and other values select perspective views.
     */
    public static int viewMode;
    public static boolean cueReady;
    /**
     * Ball picked in state 9 and moved in state 10; it is also the scroll target while
     * PoolGame.phase is 1.
     */
    public static int selectedBall;
    /**
     * Set by paintNextBall to lastHitBall whenever that ball is allowed, and read by the fire
     * branch of tick when the rack asks for a called pocket.
     */
    public static int nominatedBall;
    /**
     * State that state 15 returns to when its message is dismissed or its time runs out.
     */
    public static int returnState;
    public static int screenWidth;
    public static int screenHeight;
    public static ShortRect screenRect;
    public static Image snapshotImage;
    /**
     * -1 makes the next setCameraFrame call do its work for any index; loadResources and
     * clearCamera set it to force a reload.
     */
    private int currentCameraFrame = -1;
    public static String[] cameraNames;
    public static String[] cameraCushionNames;
    public static String[] backgroundNames;
    private static int imageHeight;
    /**
     * Source camera whose background and cushion images are currently held, so views sharing a
     * source skip the image load.
     */
    public int loadedFrame = -1;
    /**
     * pendingMode, animState, animTime and animValue form the transition machine: animState 1
     * fades in, 2 fades out toward pendingMode and 0 is settled; animValue runs from 0 to 65536
     * and positions the sliding HUD parts.
     */
    public static int pendingMode;
    public static int animState;
    public static int animTime;
    public static int animValue;
    public static boolean inputLocked;
    private static int leftTaps;
    private static int rightTaps;
    /**
     * Rack snapshot taken before a shot is applied, or when a pocket is confirmed in state 14;
     * retries, practice resets and saving during state 5 load it back.
     */
    public static byte[] savedShotState;
    public static int bestRun;
    public static Vector pendingEvents;
    /**
     * Aim rates for aimSpeed 0 to 3; tick adds delta times the chosen step to aimAngle, so the
     * fastest setting turns 256 times faster than the slowest.
     */
    public static final int[] aimSteps;
    private static int bannerTime;
    /**
     * Frames for which tick zeroes frameDelta and frameTicks; setCameraFrame sets it to 1 after
     * loading images, so the frame after a camera change advances nothing.
     */
    public static int refreshFrames;
    /**
     * Unit table directions for the current camera, set by setCameraIndex; state 10 moves the held
     * ball along them and states 9 and 13 search for the next ball along them.
     */
    private static int[] rotX;
    private static int[] rotY;
    private static int[] rotTmp;
    private static int[][] cameraMatrix;
    private static int[][] currentCamera;
    private static int[][] cameraTransform;
    /**
     * Near and far planes per source camera, looked up through cameraSourceIdx when setCameraIndex
     * builds the projection.
     */
    public static int[] nearPlanes;
    public static int[] farPlanes;
    /**
     * Top-down scrolling: cameraOffsetY is the viewport shift given to Projector, scrollRange half
     * of the background height that does not fit, viewHeight the screen minus the soft-key bar and
     * viewOffsetY half of the space left over; setCameraFrame fills the last three for view 0.
     */
    public static int cameraOffsetY;
    public static int scrollRange;
    public static int viewHeight;
    public static int viewOffsetY;
    /**
     * Fifteen derived views of four rows of three values; loadCameras copies them from the loaded
     * cameras and mirrors some, and row 3 serves as the camera position in computeRelPos and
     * paintBalls.
     */
    public static int[][][] cameraData;
    /**
     * Source camera and image set for each view; views built from the same source share their
     * background and cushion pictures.
     */
    public static final int[] cameraSourceIdx;
    /**
     * 1 where the background and cushion images are drawn mirrored; the flagged views 4, 6, 7, 11,
     * 13 and 14 are exactly those that loadCameras reflects in a single axis.
     */
    public static final int[] cameraFlipFlags;
    /**
     * Per-component sign vectors for loadCameras: mirrorX and mirrorY each negate one axis, while
     * mirrorZ negates both horizontal axes, which is a half turn rather than a reflection.
     */
    public static final int[] mirrorX;
    public static final int[] mirrorY;
    public static final int[] mirrorZ;
    /**
     * Last view set by setCameraIndex; -1 forces the matrices to be rebuilt on the next call.
     */
    private static int lastCameraIdx;
    private static int[] aimBuf;
    private static int[] aimVec;
    private static int[] tmpVec;
    /**
     * Held state of keys 1 and 8 during open play, read by drawSideBars to choose the pressed
     * frame of the top and bottom bar sprites.
     */
    public static boolean upPressed;
    public static boolean downPressed;
    /**
     * Power meter of 28 rows of rowHeight pixels plus one closing line; its x and width are
     * recalculated in drawPowerMeter each frame.
     */
    private final int rowHeight = scaleY(4);
    private final ShortRect powerMeterRect = new ShortRect(scaleX(6), scaleY(90), scaleX(12), rowHeight * 28 + 1);
    /**
     * Aim speed meter of four rows, one per aimSteps entry.
     */
    private final int aimSpeedRowHeight = scaleY(6);
    private final ShortRect aimSpeedRect = new ShortRect(scaleX(4), scaleY(138), scaleX(12), aimSpeedRowHeight * 4 + 1);
    private static String hintText;
    private static int hintY;
    private static String foulText;
    private static String outcomeText;
    private static int spinAngle;
    private int bannerY;
    private static int labelWidth;
    private static int labelTimer;
    private static int labelOffset;
    private static int lastLabelKey;
    public static String[] playerNames;
    public static String scoreText;
    public static int[] nameWidths;
    private static String[] scoreStrings;
    private static ShortRect labelRect;
    /**
     * Guide geometry from computeGuidePaths: ballTargetPos is where the cue ball ends its first
     * simulated move, pathStart and pathEnd the rest of its path, and pivotVec, pivotTemp and
     * pivotEnd the start, first stop and end of the struck ball's path.
     */
    public static int[] ballTargetPos;
    public static int[] pathStart;
    public static int[] pathEnd;
    public static int[] pivotVec;
    public static int[] pivotTemp;
    public static int[] pivotEnd;
    /**
     * Cue ball position and velocity saved by computeGuidePaths before simulating and written back
     * afterwards.
     */
    private static int[] savedCueBall;
    private static int[] savedCueVel;
    /**
     * Ball the last guide simulation reported as struck, -1 when none; positive values add the
     * object-ball guide and are copied into nominatedBall.
     */
    private static int lastHitBall;
    /**
     * Set by computeGuidePaths unless key mask 15 is held; tick simulates guides only while it is
     * false, and aim keys and spin or power releases clear it, so the simulation reruns only after
     * input changes.
     */
    public static boolean autoAiming;
    /**
     * Guide lengths indexed by guideLevel: maxRanges caps the cue ball's first segment, and
     * minRanges minus the distance to the struck ball sets that ball's guide length.
     */
    public static final int[] maxRanges;
    public static final int[] minRanges;
    private static int[] ghostLine;
    private static int[] ghostTmp;
    public static int[] aimVector;
    private static int[] rotatedAim;
    private static int[] rotAxis;
    private static int[][] ballCornerSrc;
    private static int[][] cushionTri;
    /**
     * Vertex index lists for Projector: A, B and C index the five points of cushionTri, D and E
     * the seven of cushionTriAlt, as used at the end of paintAimGuide.
     */
    private static final short[] triangleIndicesA;
    private static final short[] triangleIndicesB;
    private static final short[] triangleIndicesC;
    private static int[][] cushionTriAlt;
    private static final short[] triangleIndicesD;
    private static final short[] triangleIndicesE;
    /**
     * Half widths of the cue at its four sample points, tip first, used by paintAimGuide to push
     * the outline points sideways.
     */
    private static final int[] spinCoeffs;
    private static int[] projIn;
    private static int[] projPoint;
    private static int[][] lineSegs;
    /**
     * End points of the straight table line drawn by paintTableSurface; its y matches the arc
     * centre in buildBaulkArc and the placement limit in state 10.
     */
    private static final int[][] baulkLine;
    private static int[][] baulkArc;
    private static int[][] projPts;
    private static int[] segmentFlags;
    /**
     * Per ball projected x and y in 16.16 pixels, with a depth value in slot 2 that paintBalls
     * remaps and sortIndices orders by.
     */
    private static int[][] ballProjPos;
    private static int[] ballOrder;
    /**
     * One bit per ball that paintBalls will draw this frame.
     */
    private static int visibleMask;
    public static int[] ballFrameIdx;
    public static int[] ballFlipFlags;
    /**
     * Per ball orientation vector, randomised each rack by randomizeBallSpins and turned by
     * updateBallRotation; updateBallSprite turns it into a stripe frame and flip code.
     */
    public static int[][] ballOrientations;
    private static int[] ballRelPos;
    private static int[] rotatedVec;
    private static int[] rotatedAxis;
    public static final int[] unitZ;
    public int[] tmpX = new int[3];
    public int[] tmpY = new int[3];
    public int[] tmpZ = new int[3];
    public static final int[] unitY;
    /**
     * About (0.7071, -0.7071) in 16.16; together with unitY it splits directions into sectors in
     * cornerIndex and sideIndexOf.
     */
    public static final int[] diagonalAxis;
    private static int[] sideVecSrc;
    /**
     * Set when the camera or view changes so that paintBalls projects every active ball again;
     * only the perspective branch of paintBalls clears it.
     */
    public static boolean dirtyVisuals;
    private static int[] viewRect;
    public static String topLabel;
    public static String bottomLabel;
    public static int topKeyIcon;
    public static int bottomKeyIcon;
    public static boolean scrollTopText;
    public static boolean scrollBottomText;
    /**
     * Slide fraction passed to the soft-key drawer, recomputed by paintSoftKeyBar each frame.
     */
    private static int bannerSlide;
    public static TextFlow resultPanel;
    public static TextFlow secondPanel;
    /**
     * Banner state written by setBannerImage and showMessage; bannerPosIndex 0 puts the banner
     * below two text lines, other values centre it vertically in drawBanner.
     */
    public static int bannerPosIndex;
    public static int bannerValue;
    public static boolean bannerVisible;
    public static boolean bannerOn;
    private static int bannerPad;
    private static boolean showBannerIcon;
    public static boolean pendingReset = false;
    public static boolean introShown;
    public static boolean resuming;
    public static int timer;

    static
    {
        String[] modeNames = {"", "practice", "time", "trick", "talent", "venue"};
        (new String[1][])[0] = new String[] {"8BallUK", "8BallUS", "9Ball", "Straight", "Killer", "Bonus"};
        int[] ballFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1};
        gameStats = new int[3][6];
        fieldCorners = new int[2][3];
        message = new String();
        startingPlayer = 1;
        lastLevel = 2;
        lastRackWon = false;
        activeGroup = null;
        gameMenu = new ItemGroup();
        gameMenuItem = new AttachedActor(false);
        showControlsItem = new AttachedActor(true);
        concedeItem = new AttachedActor(true);
        optionsItem = new AttachedActor(true);
        mainMenuItem = new AttachedActor(true);
        showDemoItem = new AttachedActor(true);
        cheatItem = new AttachedActor(true);
        menuOpen = false;
        menuClosing = false;
        blinkOn = false;
        aimSpeed = 0;
        viewMode = 0;
        cueReady = true;
        selectedBall = 0;
        nominatedBall = -1;
        returnState = -1;
        pendingMode = -1;
        animState = 1;
        animTime = 0;
        animValue = 0;
        inputLocked = false;
        leftTaps = 0;
        rightTaps = 0;
        bestRun = 0;
        pendingEvents = new Vector<>();
        aimSteps = new int[] {64, 256, 2048, 16384};
        bannerTime = 0;
        refreshFrames = 0;
        rotX = new int[2];
        rotY = new int[2];
        rotTmp = new int[2];
        int[] upVector = {0, 0, 65536};
        cameraMatrix = new int[4][4];
        currentCamera = (int[][]) null;
        cameraTransform = new int[4][4];
        int[][] cameraPairs = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
        // parseFixed turns the decimal text into the same 16.16 form as the rest of the math.
        nearPlanes = new int[] {MathUtil.parseFixed("25"), MathUtil.parseFixed("90"), MathUtil.parseFixed("41.6"), MathUtil.parseFixed("30.8"), MathUtil.parseFixed("32.9"), MathUtil.parseFixed("24")};
        farPlanes = new int[] {MathUtil.parseFixed("200"), MathUtil.parseFixed("270"), MathUtil.parseFixed("180.3"), MathUtil.parseFixed("95.7"), MathUtil.parseFixed("320"), MathUtil.parseFixed("360")};
        cameraOffsetY = 0;
        scrollRange = 0;
        viewHeight = 0;
        viewOffsetY = 0;
        cameraData = new int[15][4][3];
        cameraSourceIdx = new int[] {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
        cameraFlipFlags = new int[] {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
        mirrorX = new int[] {-65536, 65536, 65536};
        mirrorY = new int[] {65536, -65536, 65536};
        mirrorZ = new int[] {-65536, -65536, 65536};
        lastCameraIdx = -1;
        aimBuf = new int[2];
        aimVec = new int[3];
        tmpVec = new int[3];
        upPressed = false;
        downPressed = false;
        hintText = "";
        hintY = 0;
        foulText = "";
        outcomeText = "";
        spinAngle = 0;
        // screenWidth is only assigned in the constructor, so at class set-up this gives 0;
        // paintNextBall recomputes labelWidth before the label is drawn.
        labelWidth = 2 * screenWidth / 5;
        labelTimer = 0;
        // Shifting the magnitude and restoring the sign keeps the conversion symmetric for
        // negative widths.
        labelOffset = labelWidth < 0 ? -(-labelWidth << 16) : labelWidth << 16;
        lastLabelKey = -1;
        playerNames = new String[8];
        scoreText = "";
        nameWidths = new int[8];
        scoreStrings = new String[8];
        labelRect = new ShortRect(0, 0, 0, 0);
        ballTargetPos = new int[2];
        pathStart = new int[2];
        pathEnd = new int[2];
        pivotVec = new int[2];
        pivotTemp = new int[2];
        pivotEnd = new int[2];
        savedCueBall = new int[2];
        savedCueVel = new int[2];
        lastHitBall = -1;
        autoAiming = false;
        maxRanges = new int[] {1179648, 16711680};
        minRanges = new int[] {1572864, 16711680};
        ghostLine = new int[3];
        ghostTmp = new int[3];
        aimVector = new int[3];
        rotatedAim = new int[3];
        rotAxis = new int[3];
        ballCornerSrc = new int[4][3];
        cushionTri = new int[5][3];
        triangleIndicesA = new short[] {0, 1, 2, 0, 2, 3, 2, 4, 3};
        triangleIndicesB = new short[] {3, 0, 1, 2};
        triangleIndicesC = new short[] {2, 4, 3};
        cushionTriAlt = new int[7][3];
        triangleIndicesD = new short[] {0, 1, 5, 0, 6, 1};
        triangleIndicesE = new short[] {6, 0, 1, 5};
        spinCoeffs = new int[] {19660, 47185, 58326, 58982};
        projIn = new int[3];
        projPoint = new int[3];
        lineSegs = new int[2][3];
        baulkLine = new int[][] {{-1451306, -1451306, 0}, {1451306, -1451306, 0}};
        projPts = new int[2][4];
        segmentFlags = new int[2];
        ballProjPos = new int[16][4];
        ballOrder = new int[16];
        // Per ball arrays are sized from PoolGame.ballCount, while ballProjPos and ballOrder are
        // fixed at 16 entries.
        ballFrameIdx = new int[PoolGame.ballCount];
        ballFlipFlags = new int[PoolGame.ballCount];
        ballOrientations = new int[PoolGame.ballCount][3];
        ballRelPos = new int[4];
        rotatedVec = new int[3];
        rotatedAxis = new int[3];
        unitZ = new int[] {0, 0, 65536};
        int[] forwardVector = {0, 0, 65536};
        unitY = new int[] {0, 65536};
        diagonalAxis = new int[] {46341, -46341};
        int[] sideVector = {65536, 0};
        sideVecSrc = new int[3];
        dirtyVisuals = true;
        viewRect = new int[4];
        scrollTopText = true;
        scrollBottomText = true;
        bannerSlide = 65536;
        bannerVisible = false;
        bannerOn = false;
        bannerPad = 4;
        showBannerIcon = false;
    }

    /**
     * Upper-case label for a colour group, used by the next-ball label in variant 0; numbers
     * outside 0 to 8 give an empty string.
     */
    public static final String ballColorName(int i)
    {
        switch (i)
        {
        case 0:
            return "WHITE";
        case 1:
            return "YELLOW";
        case 2:
            return "BLUE";
        case 3:
            return "RED";
        case 4:
            return "PURPLE";
        case 5:
            return "ORANGE";
        case 6:
            return "GREEN";
        case 7:
            return "WINE";
        case 8:
            return "BLACK";
        default:
            return "";
        }
    }

    /**
     * Names used in hot-seat games where turnMode is 0; setPlayerNames takes one per player, up to
     * eight.
     */
    public static final String defaultPlayerName(int i)
    {
        switch (i)
        {
        case 0:
            return "P.ONE";
        case 1:
            return "P.TWO";
        case 2:
            return "P.THREE";
        case 3:
            return "P.FOUR";
        case 4:
            return "P.FIVE";
        case 5:
            return "P.SIX";
        case 6:
            return "P.SEVEN";
        case 7:
            return "P.EIGHT";
        default:
            return "";
        }
    }

    /**
     * Only table 0 has names; type 3 and 5 match the labels updateHintText uses for variants 3 and
     * 5, and any other combination gives an empty string.
     */
    public static final String gameTypeName(int table, int type)
    {
        switch (table)
        {
        case 0:
            switch (type)
            {
            case 0:
                return "8 BALL (UK)";
            case 1:
                return "8 BALL (USA)";
            case 2:
                return "9 BALL";
            case 3:
                return "STRAIGHT POOL";
            case 4:
                return "KILLER POOL";
            case 5:
                return "BONUS POOL";
            default:
                return "";
            }
        default:
            break;
        }
        return "";
    }

    /**
     * Forwards to Screen's scaling; the meter field initialisers and layout code size everything
     * through scaleX and scaleY.
     */
    public static final int scaleX(int i)
    {
        return Screen.scaleX(i);
    }

    public static final int scaleY(int i)
    {
        return Screen.scaleY(i);
    }

    public final void onExit()
    {
    }

    public final void updateLayout()
    {
    }

    /**
     * Reloads images and camera state, then lays out the game menu again if it was open while
     * resources were released.
     */
    public final void reset()
    {
        loadResources();
        if (menuOpen)
        {
            gameMenu.reset();
            gameMenu.updateLayout();
        }
    }

    /**
     * Drops the panel, snapshot, camera images and sprite images; reset brings them back through
     * loadResources.
     */
    public final void onRelease()
    {
        releaseResources();
    }

    /**
     * Order matters here: screen metrics are copied first because panel and menu layout read them,
     * and ready is set last, so the setCameraIndex call made during construction builds matrices
     * but setCameraFrame loads no images until loadResources runs restoreView.
     */
    public GameLogic()
    {
        screenWidth = Screen.width;
        screenHeight = Screen.height;
        screenRect = Screen.screenRect;
        System.out.println("Creating GameLogic");
        Application.yieldThread();
        rack = new PoolGame();
        Application.yieldThread();
        System.out.println("Created GameLogic");
        gameSprites = new ImageCache("/game.is", false, false, false);
        ballSpinSprite = gameSprites.getImageSet("ballspin");
        barSprites[0] = gameSprites.getImageSet("topbar");
        barSprites[1] = gameSprites.getImageSet("bottombar");
        topShadowSprite = gameSprites.getImageSet("topshadow");
        ImageCache fontCache = new ImageCache("/gamefont.is", false, true, true);
        gameFont = new BitmapFont(fontCache, "gamefont");
        // When the font cache holds no gamefont set, the shared small font is used instead.
        if (fontCache.getImageSet("gamefont") == null)
        {
            gameFont = GameCanvas.smallFont;
        }
        // headerFont is assigned twice; the narrow font is the one that stays.
        headerFont = GameCanvas.mediumFont;
        headerFont = GameCanvas.narrowFont;
        // Only the top-down ball sheets are looked up, and any ballSprites entry that is still
        // empty takes the same sheet, so both arrays can point at one sheet.
        for (int i = 0; i < ballColorNames.length; i++)
        {
            topdownBallSprites[i] = gameSprites.getImageSet(new StringBuffer().append("topdown-").append(ballColorNames[i]).toString());
            if (ballSprites[i] == null)
            {
                ballSprites[i] = topdownBallSprites[i];
            }
        }
        stripeSprites = new ImageCache("/stripes.is", false, false, false);
        int count;
        stripeSprites2 = new SpriteSheet[count = stripeSprites.size()];
        int first = 0;
        SpriteSheet found = null;
        // find the number of the first stripe sheet present in the cache
        while (found == null)
        {
            String name = new StringBuffer().append("ball-stripe-").append(Application.padNumber(first + 1, 2, '0')).toString();
            if ((found = stripeSprites.getImageSet(name)) == null)
            {
                first++;
            }
        }
        // With fewer than 10 sheets only every second number is used: 8 sheets starting at 01 read
        // 01, 03, 05 up to 15; with 10 or more the numbers run on from the first one found.
        int step = count < 10 ? 2 : 1;
        for (int k = 0; k < count; k++)
        {
            String name = new StringBuffer().append("ball-stripe-").append(Application.padNumber(first + k * step + 1, 2, '0'))
                    .toString();
            stripeSprites2[k] = stripeSprites.getImageSet(name);
        }
        singleStripeSet = stripeSprites2[0].frameCount < 16;
        singleFrameBalls = stripeSprites2[0].frameCount == 8;
        // Cameras must be loaded before setCameraIndex uses cameraData, and the arc must exist
        // before paintTableSurface draws it.
        loadCameras();
        setCameraIndex(0);
        buildBaulkArc();
        CollisionGeometry.initVertices();
        setupMenus();
        // bannerY is one small-font line above two bar heights from the bottom; the press prompt
        // is drawn there, and paintStateOverlay recomputes it each frame.
        bannerY = screenHeight - GameMenu.barImage.getFrameHeight(0) * 2 - GameCanvas.smallFont.getLineHeight();
        panel = new TextFlow();
        panel.layoutFlags = 3;
        panel.bounds.originY = (short) (GameCanvas.smallFont.getLineHeight() * 2);
        panel.bounds.height = (short) (bannerY - panel.bounds.originY);
        panel.bounds.originX = 0;
        panel.bounds.width = (short) screenWidth;
        // Minimum banner height leaves room for a portrait, one medium-font line and a margin
        // above and below.
        margin = scaleY(8);
        bannerMinHeight = PlayerSelect.portraitBuffer.getFrameHeight(0) + GameCanvas.mediumFont.getLineHeight() + margin * 2;
        resultPanel = new TextFlow();
        resultPanel.layoutFlags = 3;
        resultPanel.bounds.width = (short) scaleX(160);
        secondPanel = new TextFlow();
        secondPanel.layoutFlags = 1;
        secondPanel.bounds.width = resultPanel.bounds.width;
        // Both banner panels share the vertical band of the main panel; their x is set when drawn.
        secondPanel.bounds.originY = resultPanel.bounds.originY = panel.bounds.originY;
        secondPanel.bounds.height = resultPanel.bounds.height = panel.bounds.height;
        ready = true;
    }

    /**
     * Rebuilds the label children of the fixed items; the cheat item's label is set only in
     * setupMenus.
     */
    public final void createMenuLabels()
    {
        BitmapFont font = GameCanvas.narrowFont;
        gameMenuItem.child = new TextLabel(GameCanvas.smallFont, "GAME MENU");
        showControlsItem.child = new TextLabel(font, "SHOW CONTROLS");
        concedeItem.child = new TextLabel(font, "CONCEDE");
        showDemoItem.child = new TextLabel(font, "SHOW DEMO");
        optionsItem.child = new TextLabel(font, "OPTIONS");
        mainMenuItem.child = new TextLabel(font, "MAIN MENU");
        gameMenu.updateLayout();
    }

    /**
     * The order of addItem calls is the on-screen order; originY is first computed from the height
     * before layout and then recomputed by layoutMenu.
     */
    private void setupMenus()
    {
        createMenuLabels();
        cheatItem.child = new TextLabel(GameCanvas.mediumFont, "CHEAT: FORCE WIN");
        gameMenu.addItem(gameMenuItem);
        gameMenu.addItem(showControlsItem);
        gameMenu.addItem(showDemoItem);
        gameMenu.addItem(concedeItem);
        gameMenu.addItem(cheatItem);
        gameMenu.addItem(mainMenuItem);
        gameMenu.listener = this;
        gameMenu.bounds.width = (short) screenWidth;
        gameMenu.bounds.originX = 0;
        gameMenu.bounds.originY = (short) ((screenHeight - gameMenu.bounds.height) / 2);
        layoutMenu(gameMenu);
        gameMenu.reset();
    }

    /**
     * Height is the sum of the visible items only, so callers must run this after changing hidden
     * flags; the group is then centred, e.g. four items of 20 pixels on a 320 pixel screen start
     * at y 120.
     */
    public final void layoutMenu(ItemGroup group)
    {
        group.bounds.height = 0;
        for (int i = 0; i < group.items.size(); i++)
        {
            AttachedActor item = (AttachedActor) group.items.elementAt(i);
            if (!item.hidden)
            {
                group.bounds.height += item.bounds.height;
            }
        }
        group.bounds.originY = (short) ((screenHeight - group.bounds.height) / 2);
    }

    /**
     * The flag is not read; the group given becomes the one that paint and handleMenuInput use,
     * after being laid out and reset.
     */
    public final void enterMenu(BaseScreen screen, boolean flag)
    {
        activeGroup = (ItemGroup) screen;
        layoutMenu(activeGroup);
        activeGroup.reset();
    }

    /**
     * Does nothing while PoolGame.phase is 1; otherwise shows the controls toggle only in shot
     * states, the cheat only when cheats are on, concede only outside replays with at most two
     * players on a human turn, and the demo only in phase 3 when one is available and the rack is
     * not in state 5.
     */
    public final void openMenu()
    {
        // The soft keys switch to the menu's OK and CLOSE pair before the menu opens.
        setSoftKeyLabels(-1);
        if (PoolGame.phase != 1)
        {
            if (isShotPhase())
            {
                TextLabel label = (TextLabel) showControlsItem.child;
                if (GameMenu.showingControls)
                {
                    label.setText("HIDE CONTROLS");
                }
                else
                {
                    label.setText("SHOW CONTROLS");
                }
                showControlsItem.hidden = false;
            }
            else
            {
                showControlsItem.hidden = true;
            }
            cheatItem.hidden = !Screen.cheatsEnabled;
            concedeItem.hidden = GameMenu.gameMode == 3 || PoolGame.playerCount > 2 || PoolGame.computerTurn;
            showDemoItem.hidden = PoolGame.phase != 3 || !PoolGame.demoAvailable || GameLogic.rack.state == 5;
            layoutMenu(gameMenu);
            enterMenu(gameMenu, true);
            menuOpen = true;
        }
    }

    /**
     * Records the end of a rack unless this is a replay (gameMode 3): marks the game waiting,
     * stores the result, updates stats and the rack tally unless the rack is in state 7, then
     * requests the results state 12.
     */
    public static final void onRackFinished(int result)
    {
        if (GameMenu.gameMode != 3)
        {
            PoolGame.isWaiting = true;
            PoolGame.lastTurnEnd = result;
            lastRackWon = result == 0;
            if (rack.state != 7)
            {
                // Run statistics only count turns of player 0.
                if (PoolGame.currentPlayer == 0)
                {
                    maxStat(0, 5, PoolGame.shotScore);
                    setBestRun(PoolGame.shotScore);
                    // A run of 100 or more increments stat 2 of table 0; bestRun holds the highest
                    // run so far.
                    if (bestRun >= 100)
                    {
                        addStat(0, 2, 1);
                    }
                }
                // Table 0 holds the current rack's figures; merging adds them into table 1 before
                // its rack count and win count are raised.
                mergeStats(1, 0);
                addStat(1, 3, 1);
                if (result == 0)
                {
                    racksWon[0]++;
                    addStat(1, 4, 1);
                }
                else
                {
                    racksWon[1]++;
                }
            }
            setPhase(12);
        }
    }

    /**
     * Handles a chosen game-menu item; several items only clear menuOpen, and the last check
     * restores the soft keys for the current rack state whenever the menu has closed.
     */
    public final void onItemEvent(BaseScreen screen, AttachedActor item)
    {
        if (screen == gameMenu)
        {
            if (item == mainMenuItem)
            {
                // With a save slot in use the game is saved and marked waiting before the screen
                // is left.
                if (GameMenu.selectedSlot != -1)
                {
                    GameApp.saveAll();
                    PoolGame.isWaiting = true;
                }
                GameApp.popScreen();
            }
            if (item == concedeItem)
            {
                // The menu is popped first and the concede question is shown through the main
                // canvas; 23 and 24 are passed straight through to showPrompt.
                GameApp.popScreen();
                ((GameCanvas) GameMenu.instance).showPrompt("Are you sure you want to concede the current rack?", 23, 24, true);
            }
            if (item == showControlsItem)
            {
                GameMenu.showingControls = !GameMenu.showingControls;
                if (GameMenu.showingControls)
                {
                    // Turning the controls on clears the panel and restarts stateTime, because
                    // paintStateOverlay shows the controls only while stateTime is below 327680.
                    clearPanel();
                    rack.stateTime = 0;
                }
                menuOpen = false;
            }
            if (item == showDemoItem)
            {
                menuOpen = false;
            }
            // Forced win: records the run as if the player had potted it, sets breakState 2 and
            // finishes the rack with result 0, which onRackFinished counts for side 0.
            if (item == cheatItem)
            {
                if (PoolGame.currentPlayer == 0)
                {
                    setBestRun(PoolGame.shotScore);
                }
                if (PoolGame.currentPlayer == 0)
                {
                    maxStat(0, 5, PoolGame.shotScore);
                }
                PoolGame.breakState = 2;
                onRackFinished(0);
                menuOpen = false;
            }
        }
        if (!menuOpen)
        {
            setSoftKeyLabels(rack.state);
        }
    }

    public final void onShowScreen(BaseScreen screen, boolean flag)
    {
        enterMenu(screen, flag);
    }

    /**
     * Leaves the game only when GameApp.mode is 2; in gameMode 0 a won rack unlocks the next
     * opponent in PlayerSelect order, then the save slot is deleted and the next screen is chosen
     * from PoolGame.phase.
     */
    public static final void exitGame()
    {
        if (GameApp.mode != 2)
        {
            return;
        }
        if (GameMenu.gameMode == 0 && PoolGame.lastTurnEnd == 0)
        {
            // next stays -1 when the opponent is last in playerOrder, so nothing is unlocked after
            // the final one.
            int index = PlayerSelect.indexOfPlayer(PoolGame.opponent);
            int next = -1;
            if (index < PlayerSelect.playerOrder.length - 1)
            {
                next = index + 1;
            }
            if (next != -1)
            {
                GameMenu.trySetMax(0, next);
            }
        }
        if (GameMenu.gameMode == 0)
        {
            GameApp.deleteSlot(GameMenu.selectedSlot);
            switch (PoolGame.phase)
            {
            case 0:
                if (PoolGame.turnMode == 0)
                {
                    GameApp.setScreen(GameMenu.mainMenu);
                    return;
                }
                GameApp.setScreen(GameMenu.playScreen);
                return;
            case 2:
            case 3:
                GameApp.setScreen(GameMenu.careerMenu);
                return;
            default:
                GameApp.popScreen();
                return;
            }
        }
        if (GameMenu.gameMode == 4)
        {
            GameApp.deleteSlot(GameMenu.selectedSlot);
            GameApp.setScreen(GameMenu.careerMenu);
            return;
        }
        GameApp.popScreen();
    }

    /**
     * Clearing lastCameraIdx, currentCameraFrame and loadedFrame forces the next setCameraIndex
     * and setCameraFrame to rebuild matrices and reload images; an exception is printed and the
     * screen carries on with null images, which paintScene skips.
     */
    public final void loadResources()
    {
        lastCameraIdx = -1;
        currentCameraFrame = -1;
        loadedFrame = -1;
        panel.updateLayout();
        try
        {
            restoreView();
            gameSprites.reloadImages();
            stripeSprites.reloadImages();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Releases in the reverse order of loadResources; the camera images are cleared through
     * clearCamera so the indices are reset with them.
     */
    public final void releaseResources()
    {
        panel.release();
        try
        {
            snapshotImage = null;
            clearCamera();
            gameSprites.releaseImages();
            stripeSprites.releaseImages();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads view 0's images through setCameraFrame(0), which does nothing until ready is set, then
     * recentres the game menu.
     */
    public final void restoreView()
    {
        try
        {
            setCameraFrame(0);
            layoutMenu(gameMenu);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * File names come from loadCameras: /cam_n-cushion.png and /cam_n.png for source n.
     */
    public final Image loadCameraCushion(int i)
    {
        return ImageCache.loadPng(new StringBuffer().append(cameraCushionNames[i]).append(".png").toString());
    }

    public final Image loadCameraBackground(int i)
    {
        return ImageCache.loadPng(new StringBuffer().append(cameraNames[i]).append(".png").toString());
    }

    /**
     * Switches to the background and cushion images of a view; images are only reloaded when the
     * view's source differs from loadedFrame, so mirrored views of one source share them. Both
     * fields are cleared before loading, so only one pair is held at a time.
     */
    public final void setCameraFrame(int index)
    {
        if (currentCameraFrame != index && ready)
        {
            dirtyVisuals = true;
            if (loadedFrame != cameraSourceIdx[index])
            {
                tableImage = null;
                cushionImage = null;
                tableImage = loadCameraBackground(cameraSourceIdx[index]);
                cushionImage = loadCameraCushion(cameraSourceIdx[index]);
                loadedFrame = cameraSourceIdx[index];
            }
            if (tableImage != null)
            {
                imageHeight = tableImage.getHeight();
            }
            else
            {
                imageHeight = 0;
            }
            // Scroll limits are only set for the top-down view: a 400 pixel image with a 300 pixel
            // view gives scrollRange 50, and on a 320 pixel screen viewOffsetY is 10.
            if (index == 0)
            {
                viewHeight = screenHeight - GameMenu.barImage.getFrameHeight(0);
                scrollRange = (imageHeight - viewHeight) / 2;
                viewOffsetY = (screenHeight - viewHeight) / 2;
            }
            currentCameraFrame = index;
            refreshFrames = 1;
        }
    }

    public final void clearCamera()
    {
        currentCameraFrame = -1;
        loadedFrame = -1;
        tableImage = null;
        cushionImage = null;
    }

    /**
     * Starting a new match length clears the rack tally and last result first.
     */
    public static final void setMatchRacks(int count)
    {
        resetScores();
        matchRacks = count;
    }

    public static final void resetScores()
    {
        racksWon[0] = 0;
        racksWon[1] = 0;
        lastRackWon = false;
    }

    /**
     * aimAngle gets a random value between 60 and 68 from PoolGame.randomInt, close to the initial
     * 64.
     */
    public static final void resetShotSettings()
    {
        aimAngle = PoolGame.randomInt(60, 68);
        spinX = 0;
        spinY = 0;
        powerLevel = 32768;
    }

    /**
     * Prepares a new rack: closes the menu, resets aim, spin, power, view and HUD, lets the rack
     * begin its turn and then sets ball orientations and names; loadState calls it before reading
     * the rack's own data.
     */
    public final void restartGame()
    {
        menuOpen = false;
        menuClosing = false;
        dirtyVisuals = true;
        bestRun = 0;
        resetShotSettings();
        lastCameraIdx = -1;
        viewMode = 0;
        lastAim = null;
        hudHidden = false;
        rack.beginTurn();
        randomizeBallSpins();
        setPlayerNames();
        Application.collectGarbage();
    }

    public static final boolean isGameActive()
    {
        if (!PoolGame.isWaiting)
        {
            return true;
        }
        return false;
    }

    /**
     * Requests a state change by recording pendingMode and starting the fade-out; updateAnimation
     * calls rack.setState when the fade ends. A repeat request for the pending phase, or for the
     * current state while no fade-out runs, is ignored, and a different request during a fade-out
     * replaces the pending one, so the last call in a frame wins.
     */
    public static final void setPhase(int phase)
    {
        if (animState == 2 && pendingMode == phase)
        {
            return;
        }
        if (animState != 2 && rack.state == phase)
        {
            return;
        }
        pendingMode = phase;
        animState = 2;
    }

    /**
     * Advances the transition by frameTicks, clamped at 16384; animValue is animTime times 4.0, so
     * animTime 8192 gives 32768. At the end of a fade-out the pending state is applied and the
     * method returns with animState still 2; onPhaseChanged is what sets animState back to 1.
     */
    public final void updateAnimation()
    {
        if (animState != 0)
        {
            animTime = MathUtil.clamp(animTime + Application.frameTicks, 0, 16384);
            if (animState == 1)
            {
                animValue = MathUtil.mul(animTime, 262144);
            }
            else
            {
                animValue = 65536 - MathUtil.mul(animTime, 262144);
            }
            if (animTime >= 16384)
            {
                animTime = 0;
                if (animState == 2)
                {
                    rack.setState(pendingMode);
                    return;
                }
                animState = 0;
                return;
            }
        }
        else
        {
            // Settled means fully shown.
            animValue = 65536;
        }
    }

    /**
     * Prepares the HUD for a state just entered: starts the fade-in, resets per-turn values in
     * state 1, builds outcome, foul, result and toss messages, and ends by refreshing soft-key
     * labels and the hint. In GameApp.mode 2 the key state is reset first.
     */
    public static final void onPhaseChanged(int phase)
    {
        if (GameApp.mode == 2)
        {
            Screen.resetKeys();
        }
        animTime = 0;
        animState = 1;
        animValue = 0;
        switch (phase)
        {
        // Start of a turn: spin, power, aim speed, tap counters and auto aiming go back to
        // defaults, the next-ball label is reset to slide in again and the view returns to
        // top-down.
        case 1:
            resetLabel();
            spinX = 0;
            spinY = 0;
            powerLevel = 32768;
            aimSpeed = 3;
            autoAiming = false;
            leftTaps = 0;
            rightTaps = 0;
            setScoreTexts();
            viewMode = 0;
            break;
        case 2:
            // Coming from state 1 the view returns to top-down; returning from another state keeps
            // the chosen view.
            if (rack.previousState == 1)
            {
                viewMode = 0;
            }
            autoAiming = false;
            break;
        case 4:
            powerRising = true;
            break;
        case 5:
            if (!PoolGame.computerTurn)
            {
                // A human shot sets cueReady only when it is taken from the top-down view.
                cueReady = viewMode == 0;
            }
            GameMenu.showingControls = false;
            break;
        case 6:
            // Attempt-based games (phase 3, or phase 4 while not waiting) get attempt messages;
            // other games use outcomeMessage.
            if (PoolGame.phase != 3 && (PoolGame.phase != 4 || PoolGame.isWaiting))
            {
                outcomeText = outcomeMessage();
            }
            else if (PoolGame.breakState == 0)
            {
                // With breakState 0 the player is invited to try, with PoolGame.shotsLeft attempts
                // shown.
                outcomeText = "Now you try.\n";
                outcomeText = new StringBuffer().append(outcomeText).append("You have ").append(PoolGame.shotsLeft).append(" attempts left.\n")
                        .toString();
            }
            else
            {
                // Failure reasons are checked in order: wrong balls potted, then wrong first
                // contact, then the general text; the count then uses the singular only for
                // exactly one, e.g. "You have 1 attempt left."
                if (!PoolGame.sameBalls)
                {
                    outcomeText = "You must pot the correct balls!\n";
                }
                else if (!PoolGame.samePocket)
                {
                    outcomeText = "You must hit the correct ball first!\n";
                }
                else
                {
                    outcomeText = "$game.outcome.trick.fail.line0$\n";
                }
                outcomeText = new StringBuffer().append(outcomeText).append("You have ").append(PoolGame.shotsLeft).toString();
                if (PoolGame.shotsLeft == 1)
                {
                    outcomeText = new StringBuffer().append(outcomeText).append(" attempt left.\n").toString();
                }
                else
                {
                    outcomeText = new StringBuffer().append(outcomeText).append(" attempts left.\n").toString();
                }
            }
            showMessage(outcomeText);
            if (rack.previousState != 7)
            {
            }
            break;
        case 12:
            panel.clear();
            // In gameMode 0, more than two players names the best player from findBestPlayer; with
            // two, lastTurnEnd picks the text, where 4 and 5 show the names of players 0 and 1
            // followed by CONCEDED!, and hot-seat games name players by number instead of YOU WIN
            // or YOU LOSE.
            if (GameMenu.gameMode == 0)
            {
                if (PoolGame.playerCount > 2)
                {
                    int winner = PoolGame.findBestPlayer();
                    panel.appendText(gameFont, new StringBuffer().append("PLAYER ").append(winner + 1).append("\n").toString());
                    panel.appendText(gameFont, "WINS");
                }
                else
                {
                    int hotSeat = PoolGame.turnMode == 0 ? 1 : 0;
                    String text;
                    switch (PoolGame.lastTurnEnd)
                    {
                    case 0:
                        text = hotSeat != 0 ? "PLAYER 1 WINS" : "YOU WIN";
                        break;
                    case 1:
                        text = hotSeat != 0 ? "PLAYER 2 WINS" : "YOU LOSE";
                        break;
                    case 4:
                        text = playerNames[0];
                        break;
                    case 5:
                        text = playerNames[1];
                        break;
                    default:
                        text = "ERROR!";
                        break;
                    }
                    panel.appendText(gameFont, new StringBuffer().append(text).append("\n").toString());
                    if (PoolGame.lastTurnEnd == 4 || PoolGame.lastTurnEnd == 5)
                    {
                        panel.appendText(gameFont, "CONCEDED!\n");
                    }
                }
            }
            else if (GameMenu.gameMode != 1 && GameMenu.gameMode == 4 && PoolGame.phase == 3)
            {
                // gameMode 4 in phase 3 reports success when breakState is 2.
                if (PoolGame.breakState == 2)
                {
                    panel.appendText(gameFont, "Well done, trick complete!");
                }
                else
                {
                    panel.appendText(gameFont, "Unlucky");
                }
            }
            panel.updateLayout();
            GameCanvas.clearMoves();
            // The panel's top is reset below two small-font lines before it is handed to
            // GameCanvas.place.
            panel.bounds.originY = (short) (GameCanvas.smallFont.getLineHeight() * 2);
            GameCanvas.place(panel, 17, 500, 500);
            break;
        case 15:
        {
            int frame = 0;
            int position = 0;
            setBannerImage(null, PlayerSelect.portraitBuffer, 2, 0, 0, 0);
            showMessage(message, 2, 0);
            break;
        }
        case 17:
            foulText = foulMessage();
            showMessage(foulText);
            break;
        case 21:
            // The first rack of a match picks the breaker at random; later racks give the break to
            // the player other than rack.lastPlayer.
            if (racksWon[0] == 0 && racksWon[1] == 0)
            {
                PoolGame.currentPlayer = PoolGame.randomInt(0, 1);
                showMessage(new StringBuffer().append(playerNames[PoolGame.currentPlayer]).append(" has won the toss and will break first.").toString());
            }
            else
            {
                PoolGame.currentPlayer = 1 - rack.lastPlayer;
                showMessage(new StringBuffer().append(playerNames[PoolGame.currentPlayer]).append(" to break.").toString());
            }
            rack.updateComputerTurn();
            break;
        default:
            break;
        }
        if (GameMenu.showingControls)
        {
            clearPanel();
        }
        // Labels and hint are refreshed for every state; updateHintText reads rack.state rather
        // than the phase argument.
        setSoftKeyLabels(phase);
        updateHintText();
    }

    /**
     * Keeps the highest run; equal or lower runs leave it unchanged.
     */
    public static final void setBestRun(int best)
    {
        if (best > bestRun)
        {
            bestRun = best;
        }
    }

    public static final boolean isRemoteGame()
    {
        return false;
    }

    /**
     * In phase 0 a variant change resets a two-player rack and, in hot-seat games whose shotBudget
     * exceeds 2, goes to state 19 to pick the player count, with shotBudget as the upper limit
     * there. Phases 2, 3 and 4 go to state 11. loadState calls this after restartGame and before
     * reading rack data.
     */
    public static final void setVariant(int newVariant)
    {
        variant = newVariant;
        if (PoolGame.phase == 0)
        {
            rack.setPlayerCount(variant, 2);
            rack.resetRack();
            if (PoolGame.turnMode == 0 && rack.shotBudget(variant) > 2)
            {
                rack.setState(19);
            }
        }
        panel.clear();
        if (PoolGame.phase == 3 || PoolGame.phase == 4 || PoolGame.phase == 2)
        {
            rack.setState(11);
        }
    }

    /**
     * True in aim, spin and power (2 to 4), free view (8) and ball placement (10); openMenu uses
     * it to offer the controls item and paintStateOverlay to show the controls panel.
     */
    public static final boolean isShotPhase()
    {
        if (rack.state != 2 && rack.state != 3 && rack.state != 4 && rack.state != 8 && rack.state != 10)
        {
            return false;
        }
        return true;
    }

    public static final void clearPanel()
    {
        panel.clear();
    }

    /**
     * bannerTime counts down by frameDelta in tick; 2000 starts it again.
     */
    public static final void resetBanner()
    {
        bannerTime = 2000;
    }

    /**
     * Scrolls the top-down view toward a table point: the point is projected at height 78692 with
     * an unshifted viewport, its distance from the middle of the view becomes a desired offset
     * within scrollRange, and cameraOffsetY moves toward it one pixel at a time without passing
     * it.
     */
    public final void scrollViewTo(int[] target)
    {
        projIn[0] = target[0];
        projIn[1] = target[1];
        projIn[2] = 78692;
        Projector.setViewport(0, 0, screenWidth, screenHeight);
        Projector.projectPoint(projPts[0], projIn);
        // The sign test makes the shift truncate toward zero: -98304 gives -1 where a plain >> 16
        // would give -2; the result is measured from the middle of the view.
        int offset = (projPts[0][1] < 0 ? -(-projPts[0][1] >> 16) : projPts[0][1] >> 16) - viewHeight / 2;
        // E.g. viewHeight 300, scrollRange 50 and a point 40 pixels below the middle give -4 * 50
        // * 40 / 300 = -26; the clamp keeps it within scrollRange before the margin above the view
        // is subtracted.
        int shift = -4 * scrollRange * offset / viewHeight;
        int desired = MathUtil.clamp(shift, -scrollRange, scrollRange) - (screenHeight - viewHeight) / 2;
        // scroll the top-down view towards the target a few pixels per frame
        if (desired != cameraOffsetY)
        {
            // Speed grows with the gap but is at least 75: a 36 pixel gap gives 108, and with
            // frameTicks 3277 the loop moves 108 * 3277 >> 16 = 5 pixels this frame.
            int speed = MathUtil.max(75, MathUtil.abs(cameraOffsetY - desired) * 3);
            int stepsFixed = MathUtil.mul(speed < 0 ? -(-speed << 16) : speed << 16, Application.frameTicks);
            int steps = stepsFixed < 0 ? -(-stepsFixed >> 16) : stepsFixed >> 16;
            for (int k = 0; k < steps; k++)
            {
                if (desired < cameraOffsetY)
                {
                    cameraOffsetY--;
                }
                else if (desired > cameraOffsetY)
                {
                    cameraOffsetY++;
                }
            }
        }
        // The viewport is set again with the new offset, since the projection above used an
        // unshifted one.
        Projector.setViewport(0, cameraOffsetY, screenWidth, screenHeight);
        dirtyVisuals = true;
    }

    /**
     * Chooses what the top-down view follows: the selected ball in phase 1, the target ball in
     * state 13, the target pocket in state 14, the aim guide while aiming with autoAiming set, and
     * outside state 8 the ball from rack.findBestBall. An exception resets the scroll instead of
     * ending the paint.
     */
    public final void updateViewScroll()
    {
        if (viewMode == 0)
        {
            try
            {
                if (PoolGame.phase == 1)
                {
                    scrollViewTo(PoolGame.ballPositions[selectedBall]);
                }
                else if (rack.state == 13)
                {
                    scrollViewTo(PoolGame.ballPositions[PoolGame.targetBall]);
                }
                else if (rack.state == 14)
                {
                    scrollViewTo(CollisionGeometry.flatPoints[PoolGame.targetPocket]);
                }
                else if (rack.state < 5)
                {
                    if (autoAiming)
                    {
                        computeAimVector(aimBuf, aimVec);
                        // With a struck ball the scroll target's y is clamped within 1599661 of
                        // that ball's y.
                        if (lastHitBall > 0)
                        {
                            aimBuf[1] = MathUtil.clamp(aimBuf[1], PoolGame.ballPositions[lastHitBall][1] - 1599661, PoolGame.ballPositions[lastHitBall][1] + 1599661);
                        }
                        scrollViewTo(aimBuf);
                    }
                }
                else if (rack.state != 8)
                {
                    int best = rack.findBestBall();
                    scrollViewTo(PoolGame.ballPositions[best]);
                }
                return;
            }
            catch (Exception exception)
            {
                cameraOffsetY = 0;
                dirtyVisuals = true;
                exception.printStackTrace();
                return;
            }
        }
    }

    /**
     * Outside phase 0 a match is always decided; in phase 0 it is decided once either side reaches
     * matchRacks / 2 + 1 or all racks are played. With 5 racks 2-2 is open and 3-1 decided; with 4
     * racks 2-2 is decided by count.
     */
    private static boolean isMatchDecided()
    {
        if (PoolGame.phase == 0)
        {
            int needed = matchRacks / 2 + 1;
            if (racksWon[0] < needed && racksWon[1] < needed)
            {
                if (racksWon[0] + racksWon[1] == matchRacks)
                {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Runs one frame of logic: menu and release input first, then held-key flags, frame-time
     * handling and the transition, and, once no menu is open and the transition has settled, the
     * handling of rack.state. Rack timers run only while settled, and the guide simulation runs
     * last when a human is aiming.
     */
    public final void tick()
    {
        if (Application.paused)
        {
            return;
        }
        // A menu snapshot is only kept while a menu group is active.
        if (snapshotImage != null && activeGroup == null)
        {
            snapshotImage = null;
        }
        handleMenuInput();
        handleAimInput();
        upPressed = BaseScreen.isKeyDown(1) && rack.isOpenPlay();
        downPressed = BaseScreen.isKeyDown(8) && rack.isOpenPlay();
        // Zeroing both time values makes the rest of this frame, including the transition, advance
        // by nothing.
        if (refreshFrames > 0)
        {
            Application.frameDelta = 0;
            Application.frameTicks = 0;
            refreshFrames--;
        }
        updateAnimation();
        // With the menu open the game stops here, after input and transition handling.
        if (menuOpen)
        {
            return;
        }
        blinkTimer += Application.frameDelta;
        if (blinkTimer > blinkPeriod)
        {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
        bannerTime -= Application.frameDelta;
        int delta = Application.frameTicks;
        if (animState == 0)
        {
            switch (rack.state)
            {
            case 1:
                rack.updateComputerTurn();
                // On a computer turn planShot is called until PoolGame.shotPlanned is set, and
                // takeShot is called after that.
                if (PoolGame.computerTurn && !PoolGame.isWaiting)
                {
                    if (PoolGame.shotPlanned)
                    {
                        rack.takeShot();
                        break;
                    }
                    rack.planShot(PoolGame.currentPlayer);
                    break;
                }
                // Key 16 starts a human turn: placing the cue ball (state 10) when it is in hand,
                // otherwise aiming (state 2).
                if (BaseScreen.isKeyPressed(16) && !inputLocked)
                {
                    if (PoolGame.cueBallInHand)
                    {
                        setPhase(10);
                        break;
                    }
                    setPhase(2);
                }
                break;
            case 2:
                if (BaseScreen.isKeyDown(2))
                {
                    // Keys 2 and 4 turn the aim at the rate chosen by aimSpeed; e.g. aimSpeed 3
                    // and delta 3277 change aimAngle by 3277 * 16384 >> 16 = 819 in a frame.
                    aimAngle += MathUtil.mul(delta, aimSteps[aimSpeed]);
                    autoAiming = false;
                }
                if (BaseScreen.isKeyDown(4))
                {
                    aimAngle -= MathUtil.mul(delta, aimSteps[aimSpeed]);
                    autoAiming = false;
                }
                // Both loops keep aimAngle within 0 to 65536.
                while (aimAngle < 0)
                {
                    aimAngle += 65537;
                }
                while (aimAngle > 65536)
                {
                    aimAngle -= 65537;
                }
                if (BaseScreen.isKeyPressed(16))
                {
                    setPhase(3);
                }
                break;
            case 3:
            {
                if (BaseScreen.isKeyDown(2))
                {
                    // Spin moves by delta itself, so with frameTicks 3277 a held key shifts spin
                    // by 3277 a frame.
                    spinX -= MathUtil.mul(delta, 65536);
                }
                if (BaseScreen.isKeyDown(4))
                {
                    spinX += MathUtil.mul(delta, 65536);
                }
                if (BaseScreen.isKeyDown(1))
                {
                    spinY += MathUtil.mul(delta, 65536);
                }
                if (BaseScreen.isKeyDown(8))
                {
                    spinY -= MathUtil.mul(delta, 65536);
                }
                spinX = MathUtil.clamp(spinX, -65536, 65536);
                spinY = MathUtil.clamp(spinY, -65536, 65536);
                int absX = MathUtil.abs(spinX);
                int absY = MathUtil.abs(spinY);
                // keep the spin point inside the diamond |x| + |y| <= 1
                if (absX + absY > 65536)
                {
                    // The larger axis is kept and the other shrunk: spinX 50000 and spinY 30000
                    // become spinY 15536.
                    if (absX > absY)
                    {
                        spinY = (spinY > 0 ? 1 : spinY < 0 ? -1 : 0) * (65536 - absX);
                    }
                    else
                    {
                        spinX = (spinX > 0 ? 1 : spinX < 0 ? -1 : 0) * (65536 - absY);
                    }
                }
                if (BaseScreen.isKeyPressed(16))
                {
                    setPhase(4);
                }
                break;
            }
            case 4:
                if (BaseScreen.isKeyPressed(16))
                {
                    // Firing: the aim vector takes minus the sine of the angle and the sine
                    // shifted by a quarter turn, and power and spin are snapped to the 28 power
                    // rows and the spin thirds the meters show.
                    aimVector[0] = -MathUtil.sin(aimAngle << 8);
                    aimVector[1] = MathUtil.sin((aimAngle << 8) + 4194304);
                    powerLevel = quantize(powerLevel, 28);
                    spinX = quantize(spinX, 3);
                    spinY = quantize(spinY, 3);
                    // Without a called pocket the pre-shot state is saved now; with one, state 14
                    // saves it when the pocket is confirmed.
                    if (!rack.mustCallPocket(nominatedBall))
                    {
                        PoolGame.cueBallInHand = false;
                        savedShotState = rack.saveState();
                    }
                    rack.applyCueShot(aimVector, powerLevel, spinX, spinY);
                    if (rack.mustCallPocket(nominatedBall))
                    {
                        // The nominated ball defaults to 0 when none is set, and the first
                        // suggested pocket comes from the ball's position; in variant 0 the 8 ball
                        // goes straight to pocket choice, other balls start at ball choice in
                        // state 13.
                        PoolGame.targetBall = nominatedBall != -1 ? nominatedBall : 0;
                        PoolGame.targetPocket = CollisionGeometry.hexSector(PoolGame.ballPositions[PoolGame.targetBall]);
                        viewMode = 0;
                        if (variant == 0 && PoolGame.targetBall == 8)
                        {
                            setPhase(14);
                            break;
                        }
                        setPhase(13);
                        break;
                    }
                    PoolGame.targetPocket = -1;
                    PoolGame.targetBall = -1;
                    setPhase(5);
                    break;
                }
                // Outside open play the player only times the press while power sweeps up and
                // down; in open play keys 1 and 8 set it directly.
                if (!rack.isOpenPlay())
                {
                    // power oscillates automatically until the shot is taken
                    if (powerRising)
                    {
                        // Growth is proportional to the current power, 4.0 times powerLevel per
                        // unit of delta, so the sweep speeds up as it rises; the fall turns back
                        // at 6553, about a tenth of full.
                        powerLevel += MathUtil.mul(delta, MathUtil.mul(262144, powerLevel));
                        if (powerLevel >= 65536)
                        {
                            powerRising = false;
                            powerLevel = 65536;
                        }
                        break;
                    }
                    powerLevel -= MathUtil.mul(delta, MathUtil.mul(262144, powerLevel));
                    if (powerLevel <= 6553)
                    {
                        powerRising = true;
                    }
                    break;
                }
                if (BaseScreen.isKeyDown(1))
                {
                    // In open play held keys change power by half of full per unit of delta,
                    // clamped to 0..65536.
                    powerLevel += MathUtil.mul(delta, 32768);
                }
                if (BaseScreen.isKeyDown(8))
                {
                    powerLevel -= MathUtil.mul(delta, 32768);
                }
                powerLevel = MathUtil.clamp(powerLevel, 0, 65536);
                break;
            case 6:
                // 32784 is 16 | 32768, so either key moves on from the outcome message.
                if (BaseScreen.isKeyPressed(32784))
                {
                    if (GameMenu.gameMode == 3)
                    {
                        exitGame();
                    }
                    else if (PoolGame.isWaiting)
                    {
                        // A finished game goes to the results state.
                        setPhase(12);
                    }
                    else
                    {
                        // What follows depends on PoolGame.phase: phases 0 and 2 continue play,
                        // phase 1 restores the pre-shot state and returns to ball selection,
                        // phases 3 and 4 restore the attempt while carrying variant across the
                        // reload, and others go back to state 1.
                        switch (PoolGame.phase)
                        {
                        case 0:
                        case 2:
                        {
                            clearMessage();
                            if (PoolGame.pendingNotice)
                            {
                                setPhase(18);
                            }
                            else
                            {
                                setPhase(1);
                            }
                            // Only variants 3, 4 and 5 show the score or lives table; it appears
                            // when play returns to the player from findPrevPlayer in games of more
                            // than two players, replacing the state requested above because the
                            // later setPhase wins.
                            if (variant != 4 && variant != 5 && variant != 3)
                            {
                                break;
                            }
                            int first = PoolGame.findPrevPlayer();
                            if (PoolGame.currentPlayer == first && PoolGame.playerCount > 2)
                            {
                                setPhase(20);
                                break;
                            }
                            setPhase(1);
                            break;
                        }
                        case 1:
                            rack.loadState(savedShotState);
                            setPhase(9);
                            break;
                        case 3:
                        case 4:
                        {
                            int keptVariant = variant;
                            rack.loadState(savedShotState);
                            variant = keptVariant;
                            setPhase(1);
                            break;
                        }
                        default:
                            setPhase(1);
                            break;
                        }
                    }
                }
                // In phase 0 a computer turn that is not over moves on from the outcome state
                // without waiting for a key.
                if (PoolGame.phase == 0 && animState == 0 && PoolGame.computerTurn && !PoolGame.turnOver && !PoolGame.isWaiting && GameMenu.gameMode != 3)
                {
                    rack.takeShot();
                }
                break;
            case 8:
                // Free view in the top-down mode: keys 2 and 4 scroll by 8 pixels a frame, kept
                // within the image's scroll limits measured relative to viewOffsetY.
                if (viewMode == 0)
                {
                    if (BaseScreen.isKeyDown(2))
                    {
                        cameraOffsetY += 8;
                        dirtyVisuals = true;
                    }
                    if (BaseScreen.isKeyDown(4))
                    {
                        cameraOffsetY -= 8;
                        dirtyVisuals = true;
                    }
                    cameraOffsetY = MathUtil.clamp(cameraOffsetY, -scrollRange - viewOffsetY, scrollRange - viewOffsetY);
                    Projector.setViewport(0, cameraOffsetY, screenWidth, screenHeight);
                }
                break;
            case 9:
                if (BaseScreen.isKeyPressed(16))
                {
                    setPhase(10);
                }
                break;
            case 10:
            {
                // Placement: the ball is made active at height 78692 and moved along the camera's
                // table directions at 10.0 table units per unit of delta; the clamps below keep it
                // in the allowed area before pushApart moves it clear of other balls.
                PoolGame.activeBalls |= 1 << selectedBall;
                PoolGame.ballPositions[selectedBall][2] = 78692;
                int across = 0;
                int along = 0;
                if (BaseScreen.isKeyDown(2))
                {
                    across = 0 + MathUtil.mul(delta, 655360);
                    dirtyVisuals = true;
                }
                if (BaseScreen.isKeyDown(4))
                {
                    across -= MathUtil.mul(delta, 655360);
                    dirtyVisuals = true;
                }
                if (BaseScreen.isKeyDown(1))
                {
                    along = 0 + MathUtil.mul(delta, 655360);
                    dirtyVisuals = true;
                }
                if (BaseScreen.isKeyDown(8))
                {
                    along -= MathUtil.mul(delta, 655360);
                    dirtyVisuals = true;
                }
                VectorMath.addScaled(PoolGame.ballPositions[selectedBall], PoolGame.ballPositions[selectedBall], rotX, along);
                VectorMath.addScaled(PoolGame.ballPositions[selectedBall], PoolGame.ballPositions[selectedBall], rotY, across);
                // Outside phase 1 in mode 0 the ball is first boxed behind the line and then
                // pulled back to within 485918 of dCenter, the radius buildBaulkArc uses for the
                // drawn arc.
                if (PoolGame.phase != 1 && PoolGame.isMode0())
                {
                    // cue ball must stay inside the D
                    PoolGame.ballPositions[selectedBall][0] = MathUtil.clamp(PoolGame.ballPositions[selectedBall][0], -485918, 485918);
                    PoolGame.ballPositions[selectedBall][1] = MathUtil.clamp(PoolGame.ballPositions[selectedBall][1], -1937224, -1451306);
                    VectorMath.subtract(rotTmp, PoolGame.ballPositions[selectedBall], CollisionGeometry.dCenter);
                    if (VectorMath.normalize(rotTmp, rotTmp) > 485918)
                    {
                        VectorMath.addScaled(PoolGame.ballPositions[selectedBall], CollisionGeometry.dCenter, rotTmp, 485918);
                    }
                }
                else if (PoolGame.phase != 1 && (rack.isFirstShot() || !PoolGame.isNotTerminal()))
                {
                    // On the first shot, or when isNotTerminal is false, the ball must stay behind
                    // the line at y -1451306; otherwise the whole bed is allowed.
                    PoolGame.ballPositions[selectedBall][1] = MathUtil.clamp(PoolGame.ballPositions[selectedBall][1], -2823888, -1451306);
                    PoolGame.ballPositions[selectedBall][0] = MathUtil.clamp(PoolGame.ballPositions[selectedBall][0], -1379032, 1379032);
                }
                else
                {
                    PoolGame.ballPositions[selectedBall][0] = MathUtil.clamp(PoolGame.ballPositions[selectedBall][0], -1379032, 1379032);
                    PoolGame.ballPositions[selectedBall][1] = MathUtil.clamp(PoolGame.ballPositions[selectedBall][1], -2823888, 2823888);
                }
                rack.pushApart(PoolGame.ballPositions[selectedBall], selectedBall);
                // Phase 1 returns to ball selection after placing; other phases go on to aiming.
                if (BaseScreen.isKeyPressed(16))
                {
                    if (PoolGame.phase == 1)
                    {
                        setPhase(9);
                        break;
                    }
                    setPhase(2);
                }
                break;
            }
            case 11:
                if (BaseScreen.isKeyPressed(16))
                {
                }
                break;
            case 12:
                // The results screen accepts a key only once stateTime passes 65536.
                if (BaseScreen.isKeyPressed(32784) && rack.stateTime > 65536)
                {
                    if (GameMenu.gameMode == 1)
                    {
                        // gameMode 1 restarts and saves the slot until isMatchDecided holds;
                        // gameMode 0 restarts while neither side has matchRacks / 2 + 1 racks;
                        // other modes leave the game.
                        if (!isMatchDecided())
                        {
                            int unused = 0;
                            restartGame();
                            GameApp.saveSlot();
                            break;
                        }
                        exitGame();
                        break;
                    }
                    if (GameMenu.gameMode == 0)
                    {
                        if (racksWon[0] < matchRacks / 2 + 1 && racksWon[1] < matchRacks / 2 + 1)
                        {
                            restartGame();
                            break;
                        }
                        exitGame();
                        break;
                    }
                    exitGame();
                }
                break;
            case 16:
                if (BaseScreen.isKeyPressed(16) && rack.stateTime > 65536)
                {
                    exitGame();
                }
                break;
            case 18:
                if (BaseScreen.isKeyPressed(16))
                {
                    clearMessage();
                    PoolGame.pendingNotice = false;
                    setPhase(1);
                }
                break;
            case 19:
                // The chosen player count is applied to the names before play starts.
                if (BaseScreen.isKeyPressed(16) && rack.stateTime > 13107)
                {
                    setPlayerNames();
                    setPhase(1);
                }
                break;
            case 20:
                if (BaseScreen.isKeyPressed(16) && rack.stateTime > 65536)
                {
                    setPhase(1);
                }
                break;
            default:
                break;
            }
        }
        // Rack timers only run while no transition is in progress.
        if (animState == 0)
        {
            rack.updateTimers();
        }
        // Guides are simulated while fading in or settled, on a human turn in states 2 to 4, and
        // only while autoAiming is false.
        if ((animState == 0 || animState == 1) && !autoAiming && !PoolGame.computerTurn && rack.state >= 2 && rack.state <= 4)
        {
            computeGuidePaths();
        }
    }

    /**
     * Reads the camera file, names each source's images /cam_n.png and /cam_n-cushion.png, and
     * builds the fifteen views. Views reflected in one axis get row 0 rebuilt as the cross product
     * of rows 1 and 2 so the basis keeps its handedness; the mirrorZ views negate both horizontal
     * axes of every row, a half turn, so no rebuild is needed.
     */
    public final void loadCameras()
    {
        int count;
        cameraNames = new String[count = Projector.loadCameras("/cameras.bin", -2012478, MathUtil.parseFixed("1.0"))];
        cameraCushionNames = new String[count];
        backgroundNames = new String[count];
        for (int i = 0; i < count; i++)
        {
            cameraNames[i] = new StringBuffer().append("/cam_").append(i).toString();
            cameraCushionNames[i] = new StringBuffer().append(cameraNames[i]).append("-cushion").toString();
            backgroundNames[i] = new StringBuffer().append("/bg_").append(i).append("a.png").toString();
        }
        // mirrored camera views are derived from the stored ones
        for (int i = 0; i < cameraSourceIdx.length; i++)
        {
            Projector.copyCamera(cameraData[i], Projector.cameraSets[cameraSourceIdx[i]]);
            switch (i)
            {
            case 4:
            case 6:
            case 7:
            case 19:
                VectorMath.multiply(cameraData[i][1], cameraData[i][1], mirrorY);
                VectorMath.multiply(cameraData[i][2], cameraData[i][2], mirrorY);
                VectorMath.cross(cameraData[i][0], cameraData[i][1], cameraData[i][2]);
                VectorMath.multiply(cameraData[i][3], cameraData[i][3], mirrorY);
                break;
            case 8:
            case 9:
            case 10:
            case 12:
            case 17:
            case 18:
                VectorMath.multiply(cameraData[i][0], cameraData[i][0], mirrorZ);
                VectorMath.multiply(cameraData[i][1], cameraData[i][1], mirrorZ);
                VectorMath.multiply(cameraData[i][2], cameraData[i][2], mirrorZ);
                VectorMath.multiply(cameraData[i][3], cameraData[i][3], mirrorZ);
                break;
            case 11:
            case 13:
            case 14:
            case 16:
                VectorMath.multiply(cameraData[i][1], cameraData[i][1], mirrorX);
                VectorMath.multiply(cameraData[i][2], cameraData[i][2], mirrorX);
                VectorMath.cross(cameraData[i][0], cameraData[i][1], cameraData[i][2]);
                VectorMath.multiply(cameraData[i][3], cameraData[i][3], mirrorX);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Switching view only records the index and marks balls for reprojection; paintScene applies
     * it through setCameraIndex.
     */
    public static final void setCameraMode(int mode)
    {
        viewMode = mode;
        dirtyVisuals = true;
    }

    /**
     * Rebuilds view and projection for a new view with the near and far planes of its source; the
     * top-down view takes its vertical table direction from row 1 and keeps the scroll offset,
     * other views use row 2 and an unshifted viewport. Stripe frames depend on the camera, so
     * active stripe balls are updated.
     */
    public final void setCameraIndex(int index)
    {
        if (lastCameraIdx != index)
        {
            lastCameraIdx = index;
            setCameraFrame(index);
            currentCamera = cameraData[index];
            int source = cameraSourceIdx[index];
            Projector.buildViewMatrix(cameraMatrix, currentCamera[3], currentCamera[0], currentCamera[1], currentCamera[2]);
            Projector.buildProjection(cameraTransform, nearPlanes[source], farPlanes[source], Projector.cameraScales[source], 49152);
            Projector.combine(cameraMatrix, cameraTransform, currentCamera[3]);
            if (index == 0)
            {
                VectorMath.normalize(rotX, currentCamera[1]);
                Projector.setViewport(0, cameraOffsetY, screenWidth, screenHeight);
            }
            else
            {
                VectorMath.normalize(rotX, currentCamera[2]);
                Projector.setViewport(0, 0, screenWidth, screenHeight);
            }
            VectorMath.normalize(rotY, cameraData[index][0]);
            for (int ball = 0; ball < PoolGame.ballCount; ball++)
            {
                if ((PoolGame.activeBalls & 1 << ball) != 0 && PoolGame.isStripe(ball))
                {
                    updateBallSprite(ball);
                }
            }
        }
    }

    /**
     * Returns the closest other active ball lying within 45 degrees of direction (dot product at
     * least 46341, about 0.7071), or of the opposite direction when reverse is set; if none
     * qualifies, from comes back unchanged.
     */
    public static final int nearestBallIndex(int from, int[] direction, boolean reverse)
    {
        int bestDistance = Integer.MAX_VALUE;
        int best = from;
        for (int ball = 0; ball < PoolGame.ballCount; ball++)
        {
            if ((PoolGame.activeBalls & 1 << ball) != 0 && ball != from)
            {
                VectorMath.subtract(tmpVec, PoolGame.ballPositions[ball], PoolGame.ballPositions[from]);
                int distance = VectorMath.normalize(tmpVec, tmpVec);
                int along = VectorMath.dot(tmpVec, direction);
                if (reverse)
                {
                    along = -along;
                }
                if (along >= 46341 && distance < bestDistance)
                {
                    bestDistance = distance;
                    best = ball;
                }
            }
        }
        return best;
    }

    /**
     * Writes the auto-scroll target into out and uses direction as scratch. When the struck ball's
     * path points within about 75 degrees of the aim (dot above 16384), the target comes from
     * CollisionGeometry.nearestSideHit along that path; otherwise it is the cue ball's first stop.
     */
    public static final void computeAimVector(int[] out, int[] direction)
    {
        VectorMath.subtract(direction, pivotTemp, pivotVec);
        VectorMath.normalize(direction, direction);
        int along = VectorMath.dot(direction, aimVector);
        if (lastHitBall != -1 && along > 16384)
        {
            CollisionGeometry.nearestSideHit(out, pivotVec, direction);
            return;
        }
        VectorMath.subtract(direction, ballTargetPos, PoolGame.ballPositions[0]);
        VectorMath.normalize(direction, direction);
        out[0] = ballTargetPos[0];
        out[1] = ballTargetPos[1];
    }

    /**
     * Draws borders three pixels wide and a line at both sides of a meter, with the top and bottom
     * bar sprites above and below; each bar uses frame 1 while its key is held in open play.
     */
    private void drawSideBars(Graphics graphics, ShortRect rect)
    {
        // When SpriteSheet.clipReset is set the clip is widened to twice the screen size and the
        // flag cleared; the same check comes before each direct drawing call in this class.
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        GraphicsUtil.setColor(graphics, 0);
        graphics.fillRect(rect.originX - 3, rect.originY, 3, rect.height);
        graphics.fillRect(rect.originX + rect.width, rect.originY, 3, rect.height);
        GraphicsUtil.setColor(graphics, 8618883);
        graphics.drawLine(rect.originX - 2, rect.originY, rect.originX - 2, rect.originY + rect.height);
        graphics.drawLine(rect.originX + rect.width + 1, rect.originY, rect.originX + rect.width + 1, rect.originY + rect.height);
        barSprites[0].drawFrame(graphics, upPressed ? 1 : 0, rect.originX - 3, rect.originY - barSprites[0].getFrameHeight(0));
        barSprites[1].drawFrame(graphics, downPressed ? 1 : 0, rect.originX - 3, rect.originY + rect.height);
    }

    /**
     * Slides the meter in from the left with animValue and lights rows from the bottom up to the
     * quantized power.
     */
    private void drawPowerMeter(Graphics graphics)
    {
        powerMeterRect.originX = (short) lerp(animValue, -powerMeterRect.width, scaleX(4));
        powerMeterRect.width = (short) (barSprites[0].getFrameWidth(0) - 6);
        drawSideBars(graphics, powerMeterRect);
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        int rounded = quantize(powerLevel, 28);
        // Adding 64 keeps truncation from losing a row: quantize gives 39789 for 17 rows, 39789 *
        // 28 = 1114092 is just below 17 << 16, and adding 64 reaches 1114156, which yields 17.
        int scaled = rounded * 28 + 64;
        int lit = MathUtil.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 28);
        for (int row = 0; row < 28; row++)
        {
            // 1769472 is 27 << 16, so ratio runs from 0 on the bottom row to 65536 on the top row
            // and blends the lit colours along the meter.
            int ratio = MathUtil.div(row < 0 ? -(-row << 16) : row << 16, 1769472);
            int border;
            int fill;
            if (row < lit)
            {
                border = GraphicsUtil.blendColor(ratio, 5853018, 12729768);
                fill = GraphicsUtil.blendColor(ratio, 3210898, 16721411);
            }
            else
            {
                fill = 4144959;
                border = 2039583;
            }
            GraphicsUtil.setColor(graphics, border);
            // Row 0 is drawn lowest: its y is originY plus 27 row heights.
            graphics.drawRect(powerMeterRect.originX, powerMeterRect.originY + (28 - row - 1) * rowHeight, powerMeterRect.width - 1, rowHeight);
            GraphicsUtil.setColor(graphics, fill);
            graphics.fillRect(powerMeterRect.originX + 1, powerMeterRect.originY + (28 - row - 1) * rowHeight + 1, powerMeterRect.width - 2, rowHeight - 1);
        }
    }

    /**
     * Draws the spin sprite and marks the spin cell in a diamond of seven rows, where row r holds
     * 7 - 2|r| cells centred on the middle column. The sprite slides in from the left when spin is
     * entered from free view or aiming, and out when leaving toward a state other than 3 or 4.
     */
    private void drawSpinGrid(Graphics graphics)
    {
        int cell = ballSpinSprite.getFrameWidth(0) / 7;
        int originX = ballSpinSprite.getFrameWidth(0) - cell >> 1;
        int originY = ballSpinSprite.getFrameHeight(0) - cell >> 1;
        int slide = 0;
        if (rack.previousState == 8 && animState == 1 || pendingMode != 3 && pendingMode != 4 && animState == 2
                || rack.previousState == 2 && rack.state == 3 && animState == 1
                || rack.state == 4 && pendingMode != 3 && animState == 2)
        {
            slide = lerp(animValue, -ballSpinSprite.getFrameWidth(0), 0);
        }
        ballSpinSprite.drawFrame(graphics, 0, slide, 0);
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        // Quantized spin times 4 gives the cell: spinX 21845, one third, lands in column 1, and
        // 65536 gives 4, clamped to 3; y is negated because screen rows grow downwards.
        int scaledX = quantize(spinX, 3) * 4;
        int scaledY = -quantize(spinY, 3) * 4;
        int column = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        int rowIndex = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        int markX = MathUtil.clamp(column, -3, 3);
        int markY = MathUtil.clamp(rowIndex, -3, 3);
        for (int row = -3; row < 4; row++)
        {
            for (int col = 0; col < 7 - MathUtil.abs(row) * 2; col++)
            {
                int x = originX + col * cell - cell * (3 - MathUtil.abs(row)) + slide;
                int y = originY + row * cell;
                // Cell col of row r lies at col - (3 - |r|) from the centre, so this marks the
                // cell under the spin point.
                if (markX == col - (3 - MathUtil.abs(row)) && markY == row)
                {
                    GraphicsUtil.setColor(graphics, 65280);
                    graphics.fillRect(x, y, cell, cell);
                    GraphicsUtil.setColor(graphics, 0);
                    graphics.drawRect(x, y, cell, cell);
                }
            }
        }
    }

    /**
     * Linear blend with t clamped to 0..65536: lerp(32768, -20, 10) gives -5.
     */
    private static int lerp(int t, int from, int to)
    {
        int ratio = MathUtil.clamp(t, 0, 65536);
        return MathUtil.mul(to - from, ratio) + from;
    }

    /**
     * In the top-down view the slide is also limited by how far the view has scrolled from its
     * centred position: ratio reaches 65536 once the shift equals the meter's height, so the meter
     * stays hidden while the view is centred.
     */
    private void drawAimSpeedMeter(Graphics graphics)
    {
        int value = animValue;
        if (viewMode == 0)
        {
            int offset = MathUtil.abs(cameraOffsetY + viewOffsetY) < 0 ? -(-MathUtil.abs(cameraOffsetY + viewOffsetY) << 16) : MathUtil.abs(cameraOffsetY + viewOffsetY) << 16;
            int ratio = offset / aimSpeedRect.height;
            value = MathUtil.min(ratio, value);
        }
        aimSpeedRect.originX = (short) lerp(value, -aimSpeedRect.width, scaleX(4));
        aimSpeedRect.width = (short) (barSprites[0].getFrameWidth(0) - 6);
        drawSideBars(graphics, aimSpeedRect);
        // While controls are shown an outline around the meter blinks for the first 327680 of
        // stateTime.
        if (blinkOn && GameMenu.showingControls && animState == 0 && rack.stateTime < 327680)
        {
            GraphicsUtil.setColor(graphics, 16776960);
            if (SpriteSheet.clipReset)
            {
                graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
                SpriteSheet.clipReset = false;
            }
            graphics.drawRect(aimSpeedRect.originX - scaleX(3), aimSpeedRect.originY - scaleY(8), aimSpeedRect.width + scaleX(6), aimSpeedRect.height + scaleY(16));
        }
        int levels = aimSpeed + 1;
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        for (int row = 0; row < 4; row++)
        {
            int border = 0;
            int fill = 0;
            int spare = 0;
            if (row < levels)
            {
                switch (row)
                {
                case 0:
                    fill = 244929;
                    break;
                case 1:
                    fill = 2424777;
                    break;
                case 2:
                    fill = 2293628;
                    break;
                case 3:
                    fill = 2424648;
                    break;
                default:
                    break;
                }
            }
            else
            {
                fill = 4144959;
            }
            GraphicsUtil.setColor(graphics, 0);
            graphics.drawRect(aimSpeedRect.originX, aimSpeedRect.originY + (4 - row - 1) * aimSpeedRowHeight, aimSpeedRect.width - 1, aimSpeedRowHeight);
            GraphicsUtil.setColor(graphics, fill);
            graphics.fillRect(aimSpeedRect.originX + 1, aimSpeedRect.originY + (4 - row - 1) * aimSpeedRowHeight + 1, aimSpeedRect.width - 2, aimSpeedRowHeight - 1);
        }
    }

    /**
     * Shows milliseconds as minutes and padded seconds beside the spin sprite on human turns:
     * 75000 gives 1:15.
     */
    private static void drawTimer(Graphics graphics, int millis)
    {
        if (!PoolGame.computerTurn)
        {
            int seconds = millis / 1000 % 60;
            int minutes = millis / 60000;
            String text = new StringBuffer().append("").append(minutes).append(":").append(Application.padNumber(seconds, 2, '0')).toString();
            GameCanvas.smallFont.drawText(graphics, text, ballSpinSprite.getFrameWidth(0), 0, screenRect);
        }
    }

    /**
     * Fills the triangle in color and then draws its three edges in colour 0.
     */
    public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        GraphicsUtil.setColor(graphics, color);
        GraphicsUtil.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        GraphicsUtil.setColor(graphics, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Sets the hint for the current rack state; state 11 keeps the hint it had, and states without
     * a case set null so paintHint draws nothing.
     */
    private static void updateHintText()
    {
        switch (rack.state)
        {
        case 2:
            hintText = "AIM";
            return;
        case 3:
            hintText = "SPIN";
            return;
        case 4:
            hintText = "POWER";
            return;
        case 8:
            hintText = "VIEW";
            return;
        case 9:
            hintText = "SELECT BALL";
            return;
        case 10:
            hintText = "MOVE BALL";
            return;
        case 11:
            return;
        case 13:
            hintText = "NOMINATE BALL";
            return;
        case 14:
            hintText = "NOMINATE POCKET";
            return;
        case 19:
            if (variant == 5)
            {
                hintText = "BONUS POOL";
                return;
            }
            if (variant == 3)
            {
                hintText = "STRAIGHT POOL";
                return;
            }
            hintText = "KILLER POOL";
            return;
        case 20:
            if (variant == 5)
            {
                hintText = "SCORE";
                return;
            }
            hintText = "LIVES LEFT";
            return;
        default:
            hintText = null;
            return;
        }
    }

    /**
     * The hint slides down from above the screen with animValue; in states 2 to 4 it also slides
     * back out as stateTime runs from 196608 to 262144. A VIEW hint gets button icons on both
     * sides of the word.
     */
    private void paintHint(Graphics graphics)
    {
        if (hintText != null)
        {
            short lineHeight = GameCanvas.smallFont.getLineHeight();
            int value = GameLogic.animValue;
            if (GameLogic.rack.state >= 2 && GameLogic.rack.state <= 4)
            {
                int fade = GameLogic.rack.stateTime > 196608 ? 65536 - (GameLogic.rack.stateTime - 196608) : 65536;
                value = MathUtil.min(MathUtil.clamp(fade, 0, 65536), GameLogic.animValue);
            }
            hintY = lerp(value, -lineHeight, lineHeight);
            drawCentered(graphics, GameCanvas.smallFont, hintText, hintY);
            if (hintText.indexOf("VIEW") != -1)
            {
                short viewWidth = GameCanvas.smallFont.measureWidth("VIEW");
                int iconY = hintY + (GameCanvas.smallFont.getLineHeight() >> 1) - (GameCanvas.buttonIcon.getFrameHeight(3) >> 1);
                GameCanvas.buttonIcon.drawFrame(graphics, 2, (Screen.width >> 1) - (viewWidth >> 1) - GameCanvas.buttonIcon.getFrameWidth(2) - 1, iconY);
                GameCanvas.buttonIcon.drawFrame(graphics, 3, (Screen.width >> 1) + (viewWidth >> 1) + 1, iconY);
            }
        }
    }

    /**
     * Builds the foul text from PoolGame.outcome: most codes add a reason after FOUL!, codes 1 and
     * 9 replace the whole text, and every result ends with a newline; code 7 names the 9 in
     * variant 2 and the 8 otherwise.
     */
    private static String foulMessage()
    {
        foulText = "FOUL!\n";
        switch (PoolGame.outcome)
        {
        case 1:
            foulText = "MISS";
            break;
        case 2:
            foulText = new StringBuffer().append(foulText).append("SCRATCH").toString();
            break;
        case 3:
            foulText = new StringBuffer().append(foulText).append("POTTED ILLEGAL BALL").toString();
            break;
        case 4:
            foulText = new StringBuffer().append(foulText).append("HIT ILLEGAL BALL").toString();
            break;
        case 5:
            foulText = new StringBuffer().append(foulText).append("ILLEGAL BREAK").toString();
            break;
        case 6:
            foulText = new StringBuffer().append(foulText).append("DIDN'T HIT RAIL").toString();
            break;
        case 7:
            foulText = new StringBuffer().append(foulText).append("FOUL ON ").append(variant == 2 ? "9" : "8").toString();
            break;
        case 8:
            foulText = new StringBuffer().append(foulText).append("DID NOT NOMINATE").toString();
            break;
        case 9:
            foulText = "TIME FOUL";
            break;
        default:
            break;
        }
        foulText = new StringBuffer().append(foulText).append("\n").toString();
        return foulText;
    }

    /**
     * Builds the end-of-shot text from PoolGame.nextAction: negative codes report penalties and
     * turn changes, 0 counts the balls potted, e.g. 3 gives "3 BALLS POTTED" and a TURN OVER line,
     * and unknown codes give an empty string.
     */
    private static String outcomeMessage()
    {
        outcomeText = "";
        switch (PoolGame.nextAction)
        {
        case -10:
            outcomeText = new StringBuffer().append(outcomeText).append(playerNames[PoolGame.nextPlayerIndex()]).append(" HAS TWO SHOTS").toString();
            break;
        case -9:
            outcomeText = new StringBuffer().append(outcomeText).append(playerNames[PoolGame.nextPlayerIndex()]).append(" HAS BALL IN HAND").toString();
            break;
        case -6:
        {
            String reason = variant == 3
                    ? "You must pot the nominated ball or cause 2 balls and the cue ball to hit a cushion."
                    : "You must pot a ball or cause 4 balls to hit a cushion.";
            outcomeText = new StringBuffer().append(outcomeText).append("ILLEGAL BREAK\n").append(reason).toString();
            break;
        }
        case -5:
            outcomeText = new StringBuffer().append(outcomeText).append("GAME OVER").toString();
            break;
        case -4:
            // In variant 4 a player whose score is still above 0 loses a life; at 0 they are
            // eliminated.
            if (variant == 4)
            {
                if (PoolGame.scores[PoolGame.currentPlayer] > 0)
                {
                    outcomeText = "LIFE LOST";
                    break;
                }
                outcomeText = new StringBuffer().append("PLAYER ").append(PoolGame.currentPlayer + 1).append("\nIS ELIMINATED").toString();
                break;
            }
            outcomeText = "LIFE LOST";
            break;
        case -3:
            outcomeText = "TURN OVER";
            break;
        case 0:
            if (PoolGame.shotScore == 0)
            {
                outcomeText = "NOTHING POTTED";
            }
            else if (PoolGame.shotScore == 1)
            {
                outcomeText = "1 BALL POTTED";
            }
            else
            {
                outcomeText = new StringBuffer().append(PoolGame.shotScore).append(" ").append("BALLS POTTED").toString();
            }
            outcomeText = new StringBuffer().append(outcomeText).append("\nTURN OVER").toString();
            break;
        case 3:
            outcomeText = "BALL POTTED\nTURN OVER";
            break;
        default:
            break;
        }
        return outcomeText;
    }

    /**
     * Callers pass blinkOn as show to make the prompt flash; it is never drawn while the menu is
     * open.
     */
    private void drawPressMessage(Graphics graphics, boolean show)
    {
        BitmapFont font = GameCanvas.narrowFont;
        if (!menuOpen && show)
        {
            drawCentered(graphics, font, "PRESS 5 OR FIRE", bannerY);
        }
    }

    /**
     * Draws the per-state HUD over the table; besides painting, states 15 and 21 move on once
     * stateTime passes 327680, so those changes happen from the paint path.
     */
    private void paintStateOverlay(Graphics graphics)
    {
        int top = GameCanvas.mediumFont.getLineHeight() * 3;
        short lineHeight = GameCanvas.smallFont.getLineHeight();
        bannerY = screenHeight - GameMenu.barImage.getFrameHeight(0) * 2 - lineHeight;
        // The shot clock shows in states 2 to 4 when the rack needs one; the timeout timer shows
        // in states 1 to 6 whenever it is not negative, at the same position.
        if (GameLogic.rack.needsShotClock())
        {
            switch (GameLogic.rack.state)
            {
            case 2:
            case 3:
            case 4:
                drawTimer(graphics, PoolGame.shotClock);
                break;
            default:
                break;
            }
        }
        if (PoolGame.timeoutTimer >= 0)
        {
            switch (GameLogic.rack.state)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawTimer(graphics, PoolGame.timeoutTimer);
                break;
            default:
                break;
            }
        }
        switch (GameLogic.rack.state)
        {
        case 0:
            // gameMode 1 shows both portraits and the two names around VS before the rack starts.
            if (GameMenu.gameMode == 1)
            {
                int spareX = 0;
                int spareY = 0;
                int side = Screen.scaleX(4);
                int portraitY = screenHeight / 2 - PlayerSelect.portraitBuffer.getFrameHeight(0) / 2;
                FramedItem.paintFramed(graphics, PlayerSelect.portraitBuffer, 0, side, portraitY, null);
                FramedItem.paintFramed(graphics, PlayerSelect.portraitBuffer, 1, screenWidth - side * 2 - PlayerSelect.portraitBuffer.getFrameWidth(0), portraitY, null);
                int versusY = screenHeight / 2 - gameFont.getLineHeight() / 2;
                drawCentered(graphics, GameCanvas.narrowFont, playerNames[0], versusY - GameCanvas.narrowFont.getLineHeight());
                drawCentered(graphics, gameFont, "VS", versusY);
                drawCentered(graphics, GameCanvas.narrowFont, playerNames[1], versusY + gameFont.getLineHeight());
            }
            if (!menuOpen)
            {
                panel.paint(graphics);
            }
            drawPressMessage(graphics, blinkOn);
            break;
        case 1:
        {
            if (PoolGame.turnMode == 1)
            {
                int player = PoolGame.currentPlayer;
                int portraitX = screenWidth - PlayerSelect.portraitBuffer.getFrameWidth(0) >> 1;
                int portraitY = (screenHeight - PlayerSelect.portraitBuffer.getFrameHeight(0) >> 1) - lineHeight * 2;
                FramedItem.paintFramed(graphics, PlayerSelect.portraitBuffer, player, portraitX, portraitY, null);
                drawCentered(graphics, GameCanvas.mediumFont, playerNames[PoolGame.currentPlayer], portraitY + PlayerSelect.portraitBuffer.getFrameHeight(0) + 4);
            }
            else
            {
                int nameY = screenHeight / 2 - lineHeight / 2;
                drawCentered(graphics, GameCanvas.smallFont, "NEXT UP:", nameY);
                drawCentered(graphics, GameCanvas.smallFont, playerNames[PoolGame.currentPlayer], nameY + lineHeight);
            }
            int statusY = bannerY - lineHeight;
            if (PoolGame.cueBallInHand)
            {
                drawCentered(graphics, GameCanvas.mediumFont, "PLACE CUE BALL", statusY);
            }
            else if (PoolGame.freeBall)
            {
                drawCentered(graphics, GameCanvas.mediumFont, "FREE BALL", statusY);
            }
            else if (PoolGame.snookered)
            {
                drawCentered(graphics, GameCanvas.mediumFont, "SNOOKERED", statusY);
            }
            // During the first 8192 of a fade-in only the status line shows; after that the
            // computer's THINKING text or the blinking prompt follows.
            if (animTime <= 8192 && animState != 0 && animState != 2)
            {
                break;
            }
            if (PoolGame.computerTurn)
            {
                drawCentered(graphics, GameCanvas.smallFont, "THINKING...", bannerY);
                break;
            }
            if (animState == 0)
            {
                drawPressMessage(graphics, blinkOn);
            }
            break;
        }
        case 2:
            drawAimSpeedMeter(graphics);
            break;
        case 3:
            drawSpinGrid(graphics);
            break;
        case 4:
            drawSpinGrid(graphics);
            drawPowerMeter(graphics);
            break;
        case 5:
            // Bonus messages cycle through PoolGame.messages while balls run, each with its
            // points.
            PoolGame.updateMessages();
            if (PoolGame.messageCount > 0)
            {
                int bonusY = screenHeight / 2 - lineHeight / 2;
                drawCentered(graphics, gameFont, PoolGame.messages[PoolGame.messageIndex], bonusY);
                drawCentered(graphics, gameFont, new StringBuffer().append("").append(PoolGame.messageScores[PoolGame.messageIndex]).append(" POINTS").toString(),
                        bonusY + lineHeight);
            }
            break;
        case 6:
            if (GameMenu.gameMode == 3)
            {
                if (animState == 0)
                {
                    drawPressMessage(graphics, blinkOn);
                }
                break;
            }
            drawBanner(graphics);
            if (PoolGame.phase == 0)
            {
                // In phase 0 the prompt waits until stateTime passes 81920; a computer turn that
                // continues by itself shows THINKING instead.
                if (animState == 0 && GameLogic.rack.stateTime > 81920)
                {
                    if (PoolGame.phase == 0 && PoolGame.computerTurn && !PoolGame.isWaiting && !PoolGame.turnOver && GameMenu.gameMode != 3)
                    {
                        drawCentered(graphics, GameCanvas.smallFont, "THINKING...", bannerY);
                        break;
                    }
                    drawPressMessage(graphics, blinkOn);
                }
                break;
            }
            drawPressMessage(graphics, blinkOn);
            break;
        case 9:
            // Selection and placement ring the chosen ball: radius 157384 while choosing, 118038
            // while moving it.
            drawRing(graphics, PoolGame.ballPositions[selectedBall][0], PoolGame.ballPositions[selectedBall][1], 78692, 157384, 14939352);
            break;
        case 10:
            drawRing(graphics, PoolGame.ballPositions[selectedBall][0], PoolGame.ballPositions[selectedBall][1], 78692, 118038, 14939352);
            break;
        case 12:
            if (GameLogic.rack.stateTime > 32768)
            {
                if (!menuOpen)
                {
                    panel.paint(graphics);
                }
                if (GameLogic.rack.stateTime > 65536)
                {
                    drawPressMessage(graphics, blinkOn);
                }
            }
            break;
        case 13:
        {
            // spinAngle grows by frameTicks and wraps after 65536, so the ring grows from 78692 to
            // twice that each cycle; state 14 shares the same counter.
            spinAngle += Application.frameTicks;
            if (spinAngle > 65536)
            {
                spinAngle = 0;
            }
            int radius = 78692 + MathUtil.mul(78692, MathUtil.div(spinAngle, 65536));
            if (PoolGame.targetBall != -1)
            {
                drawRing(graphics, PoolGame.ballPositions[PoolGame.targetBall][0], PoolGame.ballPositions[PoolGame.targetBall][1], 78692, radius, 14939352);
            }
            break;
        }
        case 14:
        {
            spinAngle += Application.frameTicks;
            if (spinAngle > 65536)
            {
                spinAngle = 0;
            }
            int ratio = MathUtil.div(spinAngle, 65536);
            int outerRadius = 78692 + MathUtil.mul(78692, ratio);
            // Two rings pulse around the pocket: the outer from 78692 to 157384, the inner from 0
            // to 78692.
            int innerRadius = MathUtil.mul(78692, ratio);
            if (PoolGame.targetPocket != -1)
            {
                drawRing(graphics, CollisionGeometry.flatPoints[PoolGame.targetPocket][0], CollisionGeometry.flatPoints[PoolGame.targetPocket][1], 78692, outerRadius, 14939352);
                drawRing(graphics, CollisionGeometry.flatPoints[PoolGame.targetPocket][0], CollisionGeometry.flatPoints[PoolGame.targetPocket][1], 78692, innerRadius, 14939352);
            }
            break;
        }
        case 15:
            drawBanner(graphics);
            if (GameLogic.rack.stateTime > 327680)
            {
                clearMessage();
                setPhase(returnState);
            }
            drawPressMessage(graphics, blinkOn);
            break;
        case 17:
            drawBanner(graphics);
            break;
        case 18:
            drawBanner(graphics);
            break;
        case 19:
        {
            int spare = 0;
            drawCentered(graphics, GameCanvas.smallFont, "SELECT NUMBER", top + lineHeight * 3);
            drawCentered(graphics, GameCanvas.smallFont, "OF PLAYERS", top + lineHeight * 4);
            drawCentered(graphics, GameCanvas.smallFont, new StringBuffer().append("").append(PoolGame.playerCount).toString(), top + lineHeight * 5);
            // Arrows sit one count width left and right of the centre, the left one pointing up
            // and the right one down.
            short countWidth = gameFont.measureWidth(new StringBuffer().append("").append(PoolGame.playerCount).toString());
            int arrowSize = scaleX(8);
            int leftX = screenWidth / 2 - countWidth;
            int rightX = screenWidth / 2 + countWidth;
            int upY = top + lineHeight * 5 + arrowSize + lineHeight / 4;
            drawTriangle(graphics, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 16776960);
            int downY = top + lineHeight * 5 + lineHeight / 4;
            drawTriangle(graphics, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize, 16776960);
            drawPressMessage(graphics, blinkOn);
            break;
        }
        case 20:
        {
            // Players appear one by one, player k once stateTime passes k * 10922; in variant 4
            // only players with lives left are listed, and line only advances for listed players,
            // so there are no gaps.
            int line = 1;
            int spare = 0;
            for (int player = 0; player < PoolGame.playerCount; player++)
            {
                if (GameLogic.rack.stateTime > player * 10922)
                {
                    if (variant == 4)
                    {
                        if (PoolGame.scores[player] > 0)
                        {
                            drawCentered(graphics, GameCanvas.smallFont,
                                    new StringBuffer().append(playerNames[player]).append(": ").append(PoolGame.scores[player]).toString(),
                                    top + lineHeight * line++);
                        }
                    }
                    else
                    {
                        drawCentered(graphics, GameCanvas.smallFont,
                                new StringBuffer().append(playerNames[player]).append(": ").append(PoolGame.scores[player]).toString(),
                                top + lineHeight * line++);
                    }
                }
            }
            if (GameLogic.rack.stateTime > 98304)
            {
                drawPressMessage(graphics, blinkOn);
            }
            break;
        }
        case 21:
            drawBanner(graphics);
            if (GameLogic.rack.stateTime > 327680)
            {
                clearMessage();
                setPhase(1);
            }
            break;
        default:
            break;
        }
        paintHint(graphics);
        // The next-ball label is shown only in phases 0 and 2 and never for variants 3, 4 and 5.
        if ((PoolGame.phase == 0 || PoolGame.phase == 2) && variant != 4 && variant != 5 && variant != 3)
        {
            paintNextBall(graphics);
        }
        if (GameMenu.showingControls && isShotPhase() && animState == 0 && GameLogic.rack.stateTime < 327680 && panel != null && !menuOpen)
        {
            panel.paint(graphics);
        }
    }

    /**
     * Pushes the next-ball label right by its full width and forgets the last target, so
     * paintNextBall slides it in again.
     */
    public static final void resetLabel()
    {
        labelTimer = 0;
        labelOffset = labelWidth < 0 ? -(-labelWidth << 16) : labelWidth << 16;
        lastLabelKey = -1;
    }

    /**
     * Draws the NEXT label in the top right corner, a ball sprite with a text naming the allowed
     * target. Before its phase check it also sets nominatedBall to lastHitBall when that ball is
     * allowed, so the fire branch of tick relies on this paint having run.
     */
    public final void paintNextBall(Graphics graphics)
    {
        if (!inputLocked && GameLogic.rack.state != 0 && (GameLogic.rack.state < 6 || GameLogic.rack.state == 10) && GameLogic.pendingMode != 6)
        {
            BitmapFont font = GameCanvas.narrowFont;
            int allowed = PoolGame.getAllowedMaskNow();
            // warn is 1 while aiming when the ball the guide strikes is not in the allowed mask;
            // it makes a ! blink over the ball and keeps the label in view.
            int warn = GameLogic.rack.state >= 2 && GameLogic.rack.state <= 4 && lastHitBall != -1 && (allowed & 1 << lastHitBall) == 0 ? 1 : 0;
            int next = MathUtil.nextBit(allowed, -1);
            if (PoolGame.computerTurn && PoolGame.aimedBall != -1)
            {
                next = PoolGame.aimedBall;
            }
            if (warn == 0)
            {
                nominatedBall = lastHitBall;
            }
            if (PoolGame.phase != 0 && PoolGame.phase != 2)
            {
                return;
            }
            // The label's ball uses the frame four sevenths through the sheet; with 14 frames that
            // is frame 8.
            int frame = ballSprites[0].frameCount * 4 / 7;
            short nextWidth;
            labelWidth = (nextWidth = font.measureWidth("NEXT:")) + ballSprites[0].getFrameWidth(frame) * 2 + 2;
            String text = "";
            if (PoolGame.freeBall)
            {
                text = "FREE BALL";
            }
            else if (next != -1)
            {
                if (PoolGame.isPlayMode())
                {
                    if (PoolGame.tableOpen)
                    {
                        text = "OPEN";
                    }
                    else if (variant == 0)
                    {
                        text = ballColorName(PoolGame.ballGroup(next));
                    }
                    else if (next == 8)
                    {
                        text = new StringBuffer().append(next).append(" ").append("BALL").toString();
                    }
                    else if (PoolGame.isStripe(next))
                    {
                        text = "STRIPES";
                    }
                    else
                    {
                        text = "SPOTS";
                    }
                }
                else if (variant == 2)
                {
                    text = new StringBuffer().append(next).append(" ").append("BALL").toString();
                }
                else
                {
                    text = "OPEN";
                }
            }
            short textWidth;
            if ((textWidth = font.measureWidth(text)) > labelWidth)
            {
                labelWidth = textWidth;
            }
            // the label slides out after a while and back in when the target changes
            if (animState == 0)
            {
                // A new target or a warning restarts the timer, so the label slides back in, and
                // after 458752 it slides out; moving labelWidth * 2 per unit of frameTicks, a full
                // slide takes 32768.
                if (next != lastLabelKey || warn != 0)
                {
                    labelTimer = 0;
                    lastLabelKey = next;
                }
                labelTimer += Application.frameTicks;
                if (labelTimer > 458752 && labelOffset < labelWidth << 16)
                {
                    labelOffset += labelWidth * Application.frameTicks * 2;
                }
                if (labelTimer < 458752 && labelOffset > 0)
                {
                    labelOffset -= labelWidth * Application.frameTicks * 2;
                }
                labelOffset = MathUtil.clamp(labelOffset, 0, labelWidth << 16);
            }
            int slide = labelOffset < 0 ? -(-labelOffset >> 16) : labelOffset >> 16;
            int following = -1;
            if (variant == 2)
            {
                following = MathUtil.nextBit(PoolGame.activeBalls, next);
            }
            short lineHeight = font.getLineHeight();
            int ballX = screenWidth - ballSprites[0].getFrameWidth(frame);
            if (following != -1)
            {
                ballX = screenWidth - ballSprites[0].getFrameWidth(frame) * 22 / 10;
            }
            int followingX = screenWidth - ballSprites[0].getFrameWidth(frame);
            if (next != -1)
            {
                int group = PoolGame.ballGroup(next);
                int cycle = MathUtil.div(GameLogic.rack.stateTime, 32768);
                int cycleSteps = cycle < 0 ? -(-cycle >> 16) : cycle >> 16;
                // With an open table the shown ball changes each time stateTime passes a multiple
                // of 32768: in variant 0 between balls 1 and 10, since 9 is moved past 8,
                // otherwise through 1 to 7 and 9 to 15. Variant 1 cycles through allowed balls:
                // allowed 3, 5 and 6 with cycleSteps 4 pick the second, ball 5.
                if (PoolGame.tableOpen)
                {
                    if (variant == 0)
                    {
                        next = cycleSteps % 2 == 0 ? 1 : 9;
                    }
                    else
                    {
                        next = cycleSteps % 14 + 1;
                    }
                    if (next >= 8)
                    {
                        next++;
                    }
                    group = PoolGame.ballGroup(next);
                }
                else if (variant == 1)
                {
                    int pick = cycleSteps % MathUtil.bitCount(allowed);
                    next = -1;
                    for (int k = 0; k <= pick; k++)
                    {
                        next = MathUtil.nextBit(allowed, next);
                    }
                    group = PoolGame.ballGroup(next);
                }
                ballSprites[group].drawFrame(graphics, frame, slide + ballX, 0);
                if (PoolGame.isStripe(next))
                {
                    int spare = 0;
                    int rotation;
                    // The label's stripe turns through eight columns as stateTime passes each
                    // 4096, using row 0 of the stripe frame layout.
                    int column = ((rotation = MathUtil.div(GameLogic.rack.stateTime, 4096)) < 0 ? -(-rotation >> 16) : rotation >> 16) % 8;
                    int slot = stripeFrameIndex(0, column);
                    int flip = stripeFlipFlags(0, column);
                    int stripeFrame = MathUtil.clamp(slot, 0, stripeSprites2[frame].frameCount - 1);
                    if (singleStripeSet || singleFrameBalls)
                    {
                        stripeFrame = 0;
                        flip = 0;
                    }
                    stripeSprites2[frame].drawFrameFlipped(graphics, stripeFrame, slide + ballX, 0, flip);
                }
                if (following != -1)
                {
                    int followingGroup = PoolGame.ballGroup(following);
                    ballSprites[followingGroup].drawFrame(graphics, frame, slide + followingX, 0);
                    if (PoolGame.isStripe(following))
                    {
                        stripeSprites2[frame].drawFrame(graphics, 0, slide + followingX, 0);
                    }
                }
            }
            font.drawText(graphics, "NEXT:", slide + ballX - nextWidth, 0, screenRect);
            short drawnWidth = font.measureWidth(text);
            font.drawText(graphics, text, slide + screenWidth - drawnWidth, lineHeight, screenRect);
            if (blinkOn)
            {
                if (next == -1)
                {
                    short markWidth = font.measureWidth("?");
                    font.drawText(graphics, "?", slide + ballX + (ballSprites[0].getFrameWidth(frame) >> 1) - (markWidth >> 1), 0, screenRect);
                    return;
                }
                if (warn != 0)
                {
                    short markWidth = font.measureWidth("!");
                    font.drawText(graphics, "!", slide + ballX + (ballSprites[0].getFrameWidth(frame) >> 1) - (markWidth >> 1), 0, screenRect);
                }
            }
        }
    }

    /**
     * Fills playerNames and widths: gameModes 4 and 5 use the first preset name for both, hot-seat
     * games number the players, and other games use the chosen player and the opponent, REPLAY in
     * gameMode 3 or PRACTICE in phase 1.
     */
    public static final void setPlayerNames()
    {
        if (GameMenu.gameMode != 4 && GameMenu.gameMode != 5)
        {
            if (PoolGame.turnMode == 0)
            {
                for (int i = 0; i < PoolGame.playerCount; i++)
                {
                    playerNames[i] = defaultPlayerName(i);
                    nameWidths[i] = GameCanvas.narrowFont.measureWidth(playerNames[i]);
                }
                return;
            }
            playerNames[0] = PlayerSelect.playerNames[PoolGame.playerOneIndex];
            if (GameMenu.gameMode == 3)
            {
                playerNames[1] = "REPLAY";
            }
            else if (PoolGame.phase == 1)
            {
                playerNames[1] = "PRACTICE";
            }
            else
            {
                playerNames[1] = PlayerSelect.playerNames[PoolGame.opponent];
            }
            nameWidths[0] = GameCanvas.narrowFont.measureWidth(playerNames[0]);
            nameWidths[1] = GameCanvas.narrowFont.measureWidth(playerNames[1]);
            return;
        }
        playerNames[0] = playerNames[1] = PlayerSelect.presetNames[0];
        nameWidths[0] = nameWidths[1] = GameCanvas.narrowFont.measureWidth(playerNames[0]);
    }

    /**
     * Prepares per-player score strings and the match text: phase 3 shows shotsLeft for both
     * players; in phase 0 variants 3 and 5 show PoolGame.minScore, variant 4 shows "-", and the
     * others show the tally with the match length in brackets, e.g. 1(3)0.
     */
    public static final void setScoreTexts()
    {
        if (PoolGame.phase == 3)
        {
            scoreStrings[0] = new StringBuffer().append("").append(PoolGame.shotsLeft).toString();
            scoreStrings[1] = new StringBuffer().append("").append(PoolGame.shotsLeft).toString();
        }
        else
        {
            for (int i = 0; i < PoolGame.playerCount; i++)
            {
                scoreStrings[i] = new StringBuffer().append("").append(PoolGame.scores[i]).toString();
            }
        }
        if (PoolGame.phase == 0)
        {
            if (variant != 5 && variant != 3)
            {
                if (variant == 4)
                {
                    scoreText = "-";
                    return;
                }
                scoreText = new StringBuffer().append("").append(racksWon[0]).append("(").append(matchRacks).append(")").append(racksWon[1])
                        .toString();
                return;
            }
            scoreText = new StringBuffer().append("").append(PoolGame.minScore).toString();
            return;
        }
        if (PoolGame.phase == 6)
        {
            scoreText = new StringBuffer().append("").append(PoolGame.shotsLeft).toString();
            return;
        }
        scoreText = "";
    }

    /**
     * Draws the current player's name at the left of the bottom bar, their score right-aligned at
     * scaleX(179) and the match text right-aligned at scaleX(239) outside phase 2.
     */
    public final void paintScores(Graphics graphics)
    {
        short lineHeight = GameCanvas.narrowFont.getLineHeight();
        int barTop;
        int textY = (barTop = screenHeight - GameMenu.barImage.getFrameHeight(0)) + (GameMenu.barImage.getFrameHeight(0) - lineHeight) / 2;
        int player = PoolGame.currentPlayer;
        short nameWidth = GameCanvas.narrowFont.measureWidth(playerNames[player]);
        labelRect.originX = (short) scaleX(1);
        labelRect.originY = (short) textY;
        labelRect.width = (short) nameWidth;
        labelRect.height = (short) lineHeight;
        GameCanvas.narrowFont.drawText(graphics, playerNames[player], labelRect.originX, labelRect.originY, labelRect);
        short scoreWidth = GameCanvas.narrowFont.measureWidth(scoreStrings[player]);
        labelRect.originX = (short) (scaleX(179) - (scoreWidth - scaleX(1)));
        labelRect.originY = (short) textY;
        labelRect.width = (short) scoreWidth;
        labelRect.height = (short) lineHeight;
        GameCanvas.narrowFont.drawText(graphics, scoreStrings[player], labelRect.originX, labelRect.originY, labelRect);
        if (PoolGame.phase != 2)
        {
            short totalWidth = GameCanvas.narrowFont.measureWidth(scoreText);
            labelRect.originX = (short) (scaleX(239) - (totalWidth - scaleX(1)));
            labelRect.originY = (short) textY;
            labelRect.width = (short) totalWidth;
            labelRect.height = (short) lineHeight;
            GameCanvas.narrowFont.drawText(graphics, scoreText, labelRect.originX, labelRect.originY, labelRect);
        }
    }

    public final void paintFrame(Graphics graphics)
    {
        paintSoftKeyBar(graphics);
        if (!hudHidden)
        {
            paintScores(graphics);
        }
        int spare = 0;
        paintStateOverlay(graphics);
    }

    /**
     * Predicts the shot by running the rack's own motion code, then puts every ball back. The
     * first moveBall call gives the cue ball's first stop and any struck ball; unless key mask 15
     * is held, further calls trace the rest of the cue path and the struck ball's path, each cut
     * to a range. Results go to ballTargetPos, pathStart, pathEnd, the pivot fields and
     * lastHitBall.
     */
    public static final void computeGuidePaths()
    {
        aimVector[0] = -MathUtil.sin(aimAngle << 8);
        aimVector[1] = MathUtil.sin((aimAngle << 8) + 4194304);
        savedCueBall[0] = PoolGame.ballPositions[0][0];
        savedCueBall[1] = PoolGame.ballPositions[0][1];
        savedCueVel[0] = PoolGame.ballVelocities[0][0];
        savedCueVel[1] = PoolGame.ballVelocities[0][1];
        rack.clearShotState();
        boolean quick;
        // 15 is the mask 1 | 2 | 4 | 8: while any of those keys is held only the first contact is
        // traced and autoAiming stays false, so the guide is redone every frame.
        if (!(quick = BaseScreen.isKeyDown(15)))
        {
            autoAiming = true;
        }
        rack.initShot(aimVector, powerLevel, spinX, spinY);
        int hit = rack.moveBall(0, quick);
        int spare = 0;
        ballTargetPos[0] = PoolGame.ballPositions[0][0];
        ballTargetPos[1] = PoolGame.ballPositions[0][1];
        if (!quick)
        {
            int level = guideLevel;
            int maxRange = maxRanges[level];
            int step;
            // moveBall returns -3 while it wants to be called again; each of these loops runs it
            // until another value comes back.
            while ((step = rack.moveBall(0, false)) == -3)
            {
            }
            VectorMath.subtract(pathStart, PoolGame.ballPositions[0], ballTargetPos);
            int length;
            // A first leg longer than maxRange stops at maxRange along it, with pathEnd equal to
            // pathStart, which paintAimGuide draws as a single segment.
            if ((length = VectorMath.length(pathStart)) > maxRange)
            {
                VectorMath.normalize(pathStart, pathStart);
                VectorMath.addScaled(pathStart, ballTargetPos, pathStart, maxRange);
                pathEnd[0] = pathStart[0];
                pathEnd[1] = pathStart[1];
            }
            else
            {
                // A struck ball found only by the continued run is used when the first call found
                // none.
                if (step != -1 && hit == -1)
                {
                    hit = step;
                }
                pathStart[0] = PoolGame.ballPositions[0][0];
                pathStart[1] = PoolGame.ballPositions[0][1];
                int bounce;
                while ((bounce = rack.moveBall(0, true)) == -3)
                {
                }
                VectorMath.subtract(pathEnd, PoolGame.ballPositions[0], pathStart);
                int bounceLength;
                // The second leg is shown whole when shorter than half of maxRange, otherwise cut
                // to that length.
                if ((bounceLength = VectorMath.length(pathEnd)) < maxRange / 2)
                {
                    pathEnd[0] = PoolGame.ballPositions[0][0];
                    pathEnd[1] = PoolGame.ballPositions[0][1];
                }
                else
                {
                    VectorMath.normalize(pathEnd, pathEnd);
                    VectorMath.addScaled(pathEnd, pathStart, pathEnd, maxRange / 2);
                }
            }
            if (hit > 0)
            {
                pivotVec[0] = PoolGame.ballPositions[hit][0];
                pivotVec[1] = PoolGame.ballPositions[hit][1];
                int distance = VectorMath.distance(savedCueBall, pivotVec);
                int offset;
                // The struck ball's guide shrinks the farther it starts from the cue ball, within
                // 393216 to 1179648: at level 0 a ball 524288 away gets 1572864 - 524288 =
                // 1048576.
                int objectRange = MathUtil.clamp(offset = minRanges[level] - distance, 393216, 1179648);
                int objectStep;
                while ((objectStep = rack.moveBall(hit, false)) == -3)
                {
                }
                VectorMath.subtract(pivotTemp, PoolGame.ballPositions[hit], pivotVec);
                int objectLength;
                if ((objectLength = VectorMath.length(pivotTemp)) > objectRange)
                {
                    VectorMath.normalize(pivotTemp, pivotTemp);
                    VectorMath.addScaled(pivotTemp, pivotVec, pivotTemp, objectRange);
                    pivotEnd[0] = pivotTemp[0];
                    pivotEnd[1] = pivotTemp[1];
                }
                else
                {
                    pivotTemp[0] = PoolGame.ballPositions[hit][0];
                    pivotTemp[1] = PoolGame.ballPositions[hit][1];
                    int objectBounce;
                    while ((objectBounce = rack.moveBall(hit, true)) == -3)
                    {
                    }
                    VectorMath.subtract(pivotEnd, PoolGame.ballPositions[hit], pivotTemp);
                    int objectBounceLength;
                    if ((objectBounceLength = VectorMath.length(pivotEnd)) < objectRange / 2)
                    {
                        pivotEnd[0] = PoolGame.ballPositions[hit][0];
                        pivotEnd[1] = PoolGame.ballPositions[hit][1];
                    }
                    else
                    {
                        VectorMath.normalize(pivotEnd, pivotEnd);
                        VectorMath.addScaled(pivotEnd, pivotTemp, pivotEnd, objectRange / 2);
                    }
                }
                // The struck ball is put back here; applySavedPositions then restores the rest of
                // the rack.
                PoolGame.ballPositions[hit][0] = pivotVec[0];
                PoolGame.ballPositions[hit][1] = pivotVec[1];
            }
        }
        else
        {
            // In quick mode all guide points collapse onto the first contact, so only the line to
            // it is drawn.
            if (hit > 0)
            {
                pivotVec[0] = PoolGame.ballPositions[hit][0];
                pivotVec[1] = PoolGame.ballPositions[hit][1];
                pivotTemp[0] = PoolGame.ballPositions[hit][0];
                pivotTemp[1] = PoolGame.ballPositions[hit][1];
                pivotEnd[0] = PoolGame.ballPositions[hit][0];
                pivotEnd[1] = PoolGame.ballPositions[hit][1];
            }
            pathStart[0] = ballTargetPos[0];
            pathStart[1] = ballTargetPos[1];
            pathEnd[0] = ballTargetPos[0];
            pathEnd[1] = ballTargetPos[1];
        }
        rack.applySavedPositions();
        PoolGame.ballPositions[0][0] = savedCueBall[0];
        PoolGame.ballPositions[0][1] = savedCueBall[1];
        PoolGame.ballVelocities[0][0] = savedCueVel[0];
        PoolGame.ballVelocities[0][1] = savedCueVel[1];
        lastHitBall = hit;
    }

    /**
     * Ball 0 gets one colour pair and every other ball a second pair, through guideColor and
     * guideShadowColor.
     */
    public final int guideColor(int ball)
    {
        switch (ball)
        {
        case 0:
            return 14939352;
        default:
            return 15673344;
        }
    }

    public final int guideShadowColor(int ball)
    {
        switch (ball)
        {
        case 0:
            return 10272722;
        default:
            return 7827875;
        }
    }

    /**
     * Draws the aim guides while aiming and the cue stick up to state 7, except state 6; the cue
     * sits behind PoolGame.cueSnapshot along the reversed aim, outlined from four sample points
     * pushed sideways across the view.
     */
    public final void paintAimGuide(Graphics graphics)
    {
        if (rack.state <= 7 && rack.state != 6)
        {
            rotatedAim[0] = -aimVector[0];
            rotatedAim[1] = -aimVector[1];
            rotatedAim[2] = 0;
            VectorMath.cross(rotAxis, rotatedAim, cameraData[viewMode][2]);
            // At zero power the tip sits 786432 + 78692 behind the snapshot point, and full power
            // adds another 786432, since 65536 * 12 is 786432.
            int offset = 786432 + powerLevel * 12 + 78692;
            int visible = 1;
            // cue stroke animation: draw back, strike, then follow through
            if (rack.state == 5 || rack.state == 7)
            {
                int spare = 0;
                int duration = rack.getStrokeTime();
                if (rack.stateTime < duration)
                {
                    int clamped;
                    int ratio;
                    // First stroke period: angle covers half a turn and pull = 1 - sin, doubled in
                    // the second half, so the offset grows to twice its start at the middle and
                    // returns to 0 at the end. The second period holds the tip at the ball, the
                    // third eases it back out to 6291456, and after that the cue is hidden.
                    int angle = MathUtil.mul(ratio = MathUtil.div(clamped = MathUtil.clamp(rack.stateTime, 0, duration), duration), 8388608);
                    int pull = 65536 - MathUtil.sin(angle);
                    if (angle > 4194304)
                    {
                        pull *= 2;
                    }
                    offset += MathUtil.mul(65536 - pull, offset);
                }
                else if (rack.stateTime < duration * 2)
                {
                    offset -= offset;
                }
                else if (rack.stateTime < duration * 3)
                {
                    int clamped;
                    int ratio;
                    int angle;
                    offset += MathUtil.mul(MathUtil.sin(angle = MathUtil.mul(ratio = MathUtil.div(clamped = MathUtil.clamp(rack.stateTime - duration * 2, 0, duration), duration), 4194304)), 6291456)
                            - offset;
                }
                else
                {
                    visible = 0;
                }
            }
            if (visible != 0)
            {
                // Sample points along the cue: tip at offset, then 2752512, 3866624 and 3932160
                // further back; the sideways offsets from spinCoeffs widen the outline toward the
                // butt.
                VectorMath.addScaled3D(fieldCorners[0], PoolGame.cueSnapshot, rotatedAim, offset);
                VectorMath.addScaled3D(fieldCorners[1], PoolGame.cueSnapshot, rotatedAim, offset + 3932160);
                ballCornerSrc[0][0] = fieldCorners[0][0];
                ballCornerSrc[0][1] = fieldCorners[0][1];
                ballCornerSrc[0][2] = fieldCorners[0][2];
                ballCornerSrc[3][0] = fieldCorners[1][0];
                ballCornerSrc[3][1] = fieldCorners[1][1];
                ballCornerSrc[3][2] = fieldCorners[1][2];
                VectorMath.addScaled3D(ballCornerSrc[1], PoolGame.cueSnapshot, rotatedAim, offset + 2752512);
                VectorMath.addScaled3D(ballCornerSrc[2], PoolGame.cueSnapshot, rotatedAim, offset + 3866624);
                VectorMath.addScaled3D(cushionTri[0], ballCornerSrc[0], rotAxis, spinCoeffs[0]);
                VectorMath.addScaled3D(cushionTri[1], ballCornerSrc[0], rotAxis, -spinCoeffs[0]);
                VectorMath.addScaled3D(cushionTri[2], ballCornerSrc[1], rotAxis, -spinCoeffs[1]);
                VectorMath.addScaled3D(cushionTri[3], ballCornerSrc[1], rotAxis, spinCoeffs[1]);
                cushionTri[4][0] = ballCornerSrc[2][0];
                cushionTri[4][1] = ballCornerSrc[2][1];
                cushionTri[4][2] = ballCornerSrc[2][2];
                VectorMath.addScaled3D(cushionTriAlt[0], ballCornerSrc[3], rotAxis, spinCoeffs[3]);
                VectorMath.addScaled3D(cushionTriAlt[1], ballCornerSrc[3], rotAxis, -spinCoeffs[3]);
                VectorMath.addScaled3D(cushionTriAlt[2], ballCornerSrc[2], rotAxis, -spinCoeffs[2]);
                VectorMath.addScaled3D(cushionTriAlt[3], ballCornerSrc[2], rotAxis, spinCoeffs[2]);
                cushionTriAlt[4][0] = cushionTri[4][0];
                cushionTriAlt[4][1] = cushionTri[4][1];
                cushionTriAlt[4][2] = cushionTri[4][2];
                cushionTriAlt[5][0] = cushionTri[2][0];
                cushionTriAlt[5][1] = cushionTri[2][1];
                cushionTriAlt[5][2] = cushionTri[2][2];
                cushionTriAlt[6][0] = cushionTri[3][0];
                cushionTriAlt[6][1] = cushionTri[3][1];
                cushionTriAlt[6][2] = cushionTri[3][2];
                if (SpriteSheet.clipReset)
                {
                    graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
                    SpriteSheet.clipReset = false;
                }
                if (rack.state >= 2 && rack.state < 5)
                {
                    int color = guideColor(0);
                    int shadow = guideShadowColor(0);
                    // The cue line starts 157384 ahead of the cue ball along the aim and runs to
                    // the first stop, which gets a ring; a second leg and ring follow when pathEnd
                    // differs from pathStart.
                    VectorMath.addScaled(ghostLine, PoolGame.ballPositions[0], rotatedAim, -157384);
                    drawGuideLine(graphics, ghostLine, ballTargetPos, color, shadow);
                    drawRing(graphics, ballTargetPos[0], ballTargetPos[1], 78692, 78692, color);
                    if (pathEnd[0] == pathStart[0] && pathEnd[1] == pathStart[1])
                    {
                        drawGuideLine(graphics, ballTargetPos, pathStart, color, shadow);
                    }
                    else
                    {
                        drawGuideLine(graphics, ballTargetPos, pathStart, color, shadow);
                        drawRing(graphics, pathStart[0], pathStart[1], 78692, 78692, color);
                        drawGuideLine(graphics, pathStart, pathEnd, color, shadow);
                    }
                    if (lastHitBall > 0)
                    {
                        int objectColor = guideColor(lastHitBall);
                        int objectShadow = guideShadowColor(lastHitBall);
                        // The object-ball line starts 157384 from the ball's start along its
                        // direction of travel.
                        VectorMath.subtract(ghostTmp, pivotTemp, pivotVec);
                        VectorMath.normalize(ghostTmp, ghostTmp);
                        VectorMath.addScaled(ghostLine, pivotVec, ghostTmp, 157384);
                        drawGuideLine(graphics, ghostLine, pivotTemp, objectColor, objectShadow);
                        if (pivotEnd[0] != pivotTemp[0] || pivotEnd[1] != pivotTemp[1])
                        {
                            drawRing(graphics, pivotTemp[0], pivotTemp[1], 78692, 78692, objectColor);
                            drawGuideLine(graphics, pivotTemp, pivotEnd, objectColor, objectShadow);
                        }
                    }
                }
                // The five Projector calls paint the cue parts in this order, fills before the
                // outlines drawn over them.
                GraphicsUtil.setColor(graphics, 10272722);
                Projector.fillPolygon(graphics, cushionTri, triangleIndicesB);
                GraphicsUtil.setColor(graphics, 16128);
                Projector.fillPolygon(graphics, cushionTriAlt, triangleIndicesE);
                GraphicsUtil.setColor(graphics, 14939352);
                Projector.drawPolygon(graphics, cushionTri, triangleIndicesA);
                GraphicsUtil.setColor(graphics, 3092271);
                Projector.fillPolygon(graphics, cushionTri, triangleIndicesC);
                GraphicsUtil.setColor(graphics, 0);
                Projector.drawPolygon(graphics, cushionTriAlt, triangleIndicesD);
            }
        }
    }

    /**
     * Projects 17 points of a flat circle at height z and joins each to the one before; step times
     * 1048576 reaches 16777216, one full turn, on the last point, so the ring closes, and the two
     * projPts slots alternate to keep the previous point.
     */
    public final void drawRing(Graphics graphics, int x, int y, int z, int radius, int color)
    {
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        GraphicsUtil.setColor(graphics, color);
        int current = 0;
        for (int step = 0; step < 17; step++)
        {
            int sin = MathUtil.sin((step < 0 ? -(-step << 16) : step << 16) * 16);
            int cos = MathUtil.sin((step < 0 ? -(-step << 16) : step << 16) * 16 + 4194304);
            projIn[0] = x + MathUtil.mul(sin, radius);
            projIn[1] = y + MathUtil.mul(cos, radius);
            projIn[2] = z;
            Projector.projectPoint(projPts[current], projIn);
            if (step > 0)
            {
                graphics.drawLine(projPts[current][0] < 0 ? -(-projPts[current][0] >> 16) : projPts[current][0] >> 16,
                        projPts[current][1] < 0 ? -(-projPts[current][1] >> 16) : projPts[current][1] >> 16,
                        projPts[1 - current][0] < 0 ? -(-projPts[1 - current][0] >> 16) : projPts[1 - current][0] >> 16,
                        projPts[1 - current][1] < 0 ? -(-projPts[1 - current][1] >> 16) : projPts[1 - current][1] >> 16);
            }
            current = 1 - current;
        }
    }

    /**
     * Projects a table point at height 0 and draws a cross with a one-pixel centre.
     */
    public final void drawDot(Graphics graphics, int x, int y)
    {
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        projPoint[0] = x;
        projPoint[1] = y;
        projPoint[2] = 0;
        Projector.projectPoint(projPts[0], projPoint);
        int screenX = projPts[0][0] < 0 ? -(-projPts[0][0] >> 16) : projPts[0][0] >> 16;
        int screenY = projPts[0][1] < 0 ? -(-projPts[0][1] >> 16) : projPts[0][1] >> 16;
        GraphicsUtil.setColor(graphics, 10272722);
        GraphicsUtil.drawCross(graphics, screenX, screenY);
        GraphicsUtil.setColor(graphics, 14939352);
        graphics.drawLine(screenX, screenY, screenX, screenY);
    }

    /**
     * Draws a polyline through points from index from up to to, clamped to the array, and skips
     * any segment with an end at or behind Projector.nearPlane.
     */
    public static final void drawLinePoly(Graphics graphics, int[][] points, int from, int to, int color, int shadowColor)
    {
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        int current = 0;
        int end = MathUtil.clamp(to, from, points.length);
        int start;
        for (int k = start = MathUtil.clamp(from, 0, end - 1); k < end; k++)
        {
            Projector.projectPoint(projPts[current], points[k]);
            segmentFlags[current] = Projector.view.depthOf(points[k]);
            // only draw segments whose both ends are in front of the camera
            if (k > start && segmentFlags[current] > Projector.nearPlane && segmentFlags[1 - current] > Projector.nearPlane)
            {
                int dx = MathUtil.abs(projPts[current][0] - projPts[1 - current][0]);
                int dy = MathUtil.abs(projPts[current][1] - projPts[1 - current][1]);
                int x1 = projPts[current][0] < 0 ? -(-projPts[current][0] >> 16) : projPts[current][0] >> 16;
                int y1 = projPts[current][1] < 0 ? -(-projPts[current][1] >> 16) : projPts[current][1] >> 16;
                int x2 = projPts[1 - current][0] < 0 ? -(-projPts[1 - current][0] >> 16) : projPts[1 - current][0] >> 16;
                int y2 = projPts[1 - current][1] < 0 ? -(-projPts[1 - current][1] >> 16) : projPts[1 - current][1] >> 16;
                GraphicsUtil.setColor(graphics, shadowColor);
                // Shadow copies are drawn shifted in x for lines wider than tall and in y
                // otherwise; thickness is half the ratio of the longer to the shorter extent,
                // clamped to 1..2, so dx 30 and dy 5 give 6 >> 1 = 3, clamped to 2. Exactly
                // horizontal or vertical lines get no copies.
                if (dx > dy)
                {
                    if (dy > 0)
                    {
                        int ratio;
                        int thickness = MathUtil.clamp(ratio = dx / dy >> 1, 1, 2);
                        Projector.drawLine(graphics, x1 - thickness, y1, x2 - thickness, y2);
                        Projector.drawLine(graphics, x1 + thickness, y1, x2 + thickness, y2);
                    }
                }
                else if (dx > 0)
                {
                    int ratio;
                    int thickness = MathUtil.clamp(ratio = dy / dx >> 1, 1, 2);
                    Projector.drawLine(graphics, x1, y1 - thickness, x2, y2 - thickness);
                    Projector.drawLine(graphics, x1, y1 + thickness, x2, y2 + thickness);
                }
                GraphicsUtil.setColor(graphics, color);
                Projector.drawLine(graphics, x1, y1, x2, y2);
            }
            // The current point is copied into the other slot before the swap, so the next segment
            // starts from it.
            projPts[1 - current][0] = projPts[current][0];
            projPts[1 - current][1] = projPts[current][1];
            segmentFlags[1 - current] = segmentFlags[current];
            current = 1 - current;
        }
    }

    /**
     * Lifts both ends to height 78692, the height placed balls get in state 10, and draws one
     * segment.
     */
    public static final void drawGuideLine(Graphics graphics, int[] from, int[] to, int color, int shadowColor)
    {
        lineSegs[0][0] = from[0];
        lineSegs[0][1] = from[1];
        lineSegs[1][0] = to[0];
        lineSegs[1][1] = to[1];
        int[] first = lineSegs[0];
        lineSegs[1][2] = 78692;
        first[2] = 78692;
        drawLinePoly(graphics, lineSegs, 0, 2, color, shadowColor);
    }

    /**
     * Builds an 11-point half circle of radius 485918 centred at y -1451306, x taking sin of the
     * angle plus a quarter turn and y sin plus half a turn: k 0 gives (485918, -1451306), k 5
     * gives (0, -1937224), the y limit state 10 clamps to, and k 10 gives (-485918, -1451306).
     */
    public final void buildBaulkArc()
    {
        int spare = 0;
        baulkArc = new int[11][3];
        int spareX = 0;
        int spareY = 0;
        int radius = 485918;
        int step = MathUtil.div(8388608, 10 << 16);
        int centerX = 0;
        int centerY = -1451306;
        for (int k = 0; k <= 10; k++)
        {
            int angle;
            int sin = MathUtil.sin(MathUtil.mul(angle = k < 0 ? -(-k << 16) : k << 16, step) + 4194304);
            int cos = MathUtil.sin(MathUtil.mul(angle, step) + 4194304 + 4194304);
            baulkArc[k][0] = MathUtil.mul(sin, radius) + 0;
            baulkArc[k][1] = MathUtil.mul(cos, radius) + centerY;
            baulkArc[k][2] = 0;
        }
    }

    /**
     * Draws the straight line, the arc only in mode 0, and a dot at y 1451306, the line's y with
     * the sign flipped.
     */
    public final void paintTableSurface(Graphics graphics)
    {
        drawLinePoly(graphics, baulkLine, 0, baulkLine.length, 14939352, 10272722);
        if (PoolGame.isMode0())
        {
            drawLinePoly(graphics, baulkArc, 0, baulkArc.length, 14939352, 10272722);
        }
        drawDot(graphics, 0, 1451306);
    }

    /**
     * Sorts order so that entries with larger depths[..][2] come first. Each pass scans from low
     * to high; the first swap sets low to one before it so the next pass starts there, and a pass
     * without swaps leaves low at order.length, which ends the loop; high stays at ballCount - 1.
     */
    public static final void sortIndices(int[] order, int[][] depths)
    {
        int low = 0;
        int high = PoolGame.ballCount - 1;
        while (low < high)
        {
            int end = high;
            int start = low;
            low = order.length;
            for (int k = start; k < end; k++)
            {
                if (depths[order[k]][2] < depths[order[k + 1]][2])
                {
                    int swap = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = swap;
                    if (k < low)
                    {
                        if ((low = k - 1) < 0)
                        {
                            low = 0;
                        }
                    }
                    else if (k > high)
                    {
                        high = k + 1;
                    }
                }
            }
        }
    }

    /**
     * Turns the orientation of moving balls from PoolGame.ballSpins: a component 0 of size 16 or
     * more rotates about the vertical axis, a component 1 of size 16 or more about the horizontal
     * axis across the velocity; angles are negated, scaled and wrapped into 0..16777216 first.
     */
    public final void updateBallRotation(int delta)
    {
        for (int ball = 0; ball < PoolGame.ballCount; ball++)
        {
            if ((PoolGame.collisionMask & 1 << ball) != 0)
            {
                int[] spin;
                if ((spin = PoolGame.ballSpins[ball])[0] <= -16 || spin[0] >= 16)
                {
                    int scaled;
                    int angle;
                    for (angle = -MathUtil.mul(scaled = spin[0] * 4, delta); angle < 0; angle += 16777217)
                    {
                    }
                    for (; angle > 16777216; angle -= 16777217)
                    {
                    }
                    Projector.rotateAboutZ(ballOrientations[ball], angle);
                }
                if (spin[1] <= -16 || spin[1] >= 16)
                {
                    int scaled;
                    int angle;
                    for (angle = -MathUtil.mul(scaled = spin[1] * 16, delta); angle < 0; angle += 16777217)
                    {
                    }
                    for (; angle > 16777216; angle -= 16777217)
                    {
                    }
                    VectorMath.normalize3D(rotatedAxis, PoolGame.ballVelocities[ball]);
                    VectorMath.cross(rotatedVec, rotatedAxis, unitZ);
                    Projector.rotateAxis(ballOrientations[ball], rotatedVec, angle);
                }
            }
        }
    }

    /**
     * Picks a ball's stripe frame and flip code from its orientation as seen from the camera:
     * cornerIndex gives the column and, unless singleStripeSet, sideIndexOf gives the row.
     */
    public final void updateBallSprite(int ball)
    {
        computeRelPos(ballRelPos, PoolGame.ballPositions[ball], ballOrientations[ball]);
        int column = cornerIndex(ballRelPos);
        int row = 0;
        if (!singleStripeSet)
        {
            row = sideIndexOf(ballRelPos);
        }
        ballFrameIdx[ball] = stripeFrameIndex(row, column);
        ballFlipFlags[ball] = stripeFlipFlags(row, column);
    }

    /**
     * Each component is a whole number from PoolGame.randomInt(0, 10) before the vector is
     * normalised.
     */
    public final void randomizeBallSpins()
    {
        for (int i = 0; i < PoolGame.ballCount; i++)
        {
            ballOrientations[i][0] = 65536 * PoolGame.randomInt(0, 10);
            ballOrientations[i][1] = 65536 * PoolGame.randomInt(0, 10);
            ballOrientations[i][2] = 65536 * PoolGame.randomInt(0, 10);
            VectorMath.normalize3D(ballOrientations[i], ballOrientations[i]);
        }
    }

    /**
     * Builds a basis pointing from the camera position to the ball (tmpZ), crosses camera row 1
     * with it for tmpY and crosses again for tmpX, then sums the basis vectors weighted by the
     * orientation components.
     */
    public final void computeRelPos(int[] out, int[] position, int[] orientation)
    {
        VectorMath.subtract3D(tmpZ, position, currentCamera[3]);
        VectorMath.normalize3D(tmpZ, tmpZ);
        VectorMath.cross(tmpY, currentCamera[1], tmpZ);
        VectorMath.cross(tmpX, tmpZ, tmpY);
        out[0] = MathUtil.mul(orientation[0], tmpY[0]) + MathUtil.mul(orientation[1], tmpX[0]) + MathUtil.mul(orientation[2], tmpZ[0]);
        out[1] = MathUtil.mul(orientation[0], tmpY[1]) + MathUtil.mul(orientation[1], tmpX[1]) + MathUtil.mul(orientation[2], tmpZ[1]);
        out[2] = MathUtil.mul(orientation[0], tmpY[2]) + MathUtil.mul(orientation[1], tmpX[2]) + MathUtil.mul(orientation[2], tmpZ[2]);
    }

    /**
     * Sorts a direction into eight columns: near the diagonals (|dot| with diagonalAxis above
     * 46341) columns 0 to 3 rise as the y part shrinks, otherwise columns 4 to 7 rise with it;
     * (65536, 0) gives column 4 and (46341, -46341) gives column 1.
     */
    public final int cornerIndex(int[] vector)
    {
        VectorMath.normalize(sideVecSrc, vector);
        int along = MathUtil.abs(VectorMath.dot(sideVecSrc, unitY));
        int diagonal = MathUtil.abs(VectorMath.dot(sideVecSrc, diagonalAxis));
        if (diagonal > 46341)
        {
            int scaled = (65536 - along) * 4;
            return MathUtil.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 3);
        }
        int scaled = along * 4;
        return MathUtil.clamp(4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16), 4, 7);
    }

    /**
     * Same sectoring on the z and x components: near the diagonals rows 4 to 6, elsewhere rows 0
     * to 3.
     */
    public final int sideIndexOf(int[] vector)
    {
        sideVecSrc[0] = vector[2];
        sideVecSrc[1] = vector[0];
        VectorMath.normalize(sideVecSrc, sideVecSrc);
        int along = MathUtil.abs(VectorMath.dot(sideVecSrc, unitY));
        int diagonal = MathUtil.abs(VectorMath.dot(sideVecSrc, diagonalAxis));
        if (diagonal > 46341)
        {
            int scaled = along * 3;
            return MathUtil.clamp(4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16), 4, 6);
        }
        int scaled = (65536 - along) * 4;
        return MathUtil.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 3);
    }

    /**
     * Frames are stored as column * 4 + row for the first four columns and rows; higher columns
     * drop by 4 and higher rows fold back as 7 - row, drawn with the code from stripeFlipFlags, so
     * row 5, column 6 gives frame 10 with code 6.
     */
    public final int stripeFrameIndex(int row, int column)
    {
        if (singleFrameBalls)
        {
            return column;
        }
        if (column >= 4)
        {
            column -= 4;
        }
        if (row >= 4)
        {
            row = 8 - row - 1;
        }
        return column * 4 + row;
    }

    public final int stripeFlipFlags(int row, int column)
    {
        if (singleFrameBalls)
        {
            return 0;
        }
        if (column >= 4 && row >= 4)
        {
            return 6;
        }
        if (column >= 4)
        {
            return 5;
        }
        if (row >= 4)
        {
            return 3;
        }
        return 0;
    }

    /**
     * Projects and draws the balls: after a camera change every active ball, otherwise only balls
     * in collisionMask; slot 2 becomes a depth value that picks the sprite frame. Perspective
     * views sort the draw order when anything changed, and the top-down view draws in ball order
     * at one size.
     */
    public final void paintBalls(Graphics graphics)
    {
        if (dirtyVisuals)
        {
            visibleMask = 0;
        }
        int changed = 0;
        for (int ball = 0; ball < PoolGame.ballCount; ball++)
        {
            if (dirtyVisuals)
            {
                ballOrder[ball] = ball;
            }
            if ((PoolGame.activeBalls & 1 << ball) != 0)
            {
                if (dirtyVisuals || (PoolGame.collisionMask & 1 << ball) != 0)
                {
                    ballProjPos[ball][2] = 16777216;
                    visibleMask &= ~(1 << ball);
                    Projector.projectPoint(ballProjPos[ball], PoolGame.ballPositions[ball]);
                    visibleMask |= 1 << ball;
                    changed++;
                    // The remap gives (1 - z) / 2 of the projected depth: z 0 gives 32768, z 65536
                    // gives 0.
                    ballProjPos[ball][2] = MathUtil.div(131072 - (ballProjPos[ball][2] + 65536), 131072);
                    if (viewMode == 0)
                    {
                        ballProjPos[ball][2] = 15073;
                    }
                    else if (PoolGame.ballPositions[ball][2] < 0
                            && MathUtil.max(MathUtil.abs(PoolGame.ballPositions[ball][0] - cameraData[viewMode][3][0]), MathUtil.abs(PoolGame.ballPositions[ball][1] - cameraData[viewMode][3][1])) > 2359296)
                    {
                        // In perspective views a ball below height 0 that is more than 2359296
                        // from the camera in x or y is not drawn.
                        visibleMask &= ~(1 << ball);
                        changed--;
                    }
                }
            }
            else
            {
                ballProjPos[ball][2] = 16777216;
                visibleMask &= ~(1 << ball);
            }
        }
        // viewRect keeps the projected table corners, padded by 2 pixels on each side, for the
        // top-down view.
        if (viewMode == 0)
        {
            projIn[0] = CollisionGeometry.cornerOffsets[0][0];
            projIn[1] = CollisionGeometry.cornerOffsets[0][1];
            projIn[2] = 78692;
            Projector.projectPoint(projPts[0], projIn);
            projIn[0] = CollisionGeometry.cornerOffsets[1][0];
            projIn[1] = CollisionGeometry.cornerOffsets[1][1];
            projIn[2] = 78692;
            Projector.projectPoint(projPts[1], projIn);
            viewRect[0] = (projPts[0][0] < 0 ? -(-projPts[0][0] >> 16) : projPts[0][0] >> 16) - 2;
            viewRect[1] = (projPts[1][1] < 0 ? -(-projPts[1][1] >> 16) : projPts[1][1] >> 16) - 2;
            viewRect[2] = (projPts[1][0] - projPts[0][0] < 0 ? -(-(projPts[1][0] - projPts[0][0]) >> 16) : projPts[1][0] - projPts[0][0] >> 16) + 4;
            viewRect[3] = (projPts[0][1] - projPts[1][1] < 0 ? -(-(projPts[0][1] - projPts[1][1]) >> 16) : projPts[0][1] - projPts[1][1] >> 16) + 4;
        }
        else if (dirtyVisuals || changed > 0)
        {
            // draw far balls first
            sortIndices(ballOrder, ballProjPos);
            dirtyVisuals = false;
        }
        for (int k = 0; k < PoolGame.ballCount; k++)
        {
            int ball = viewMode == 0 ? k : ballOrder[k];
            if ((visibleMask & 1 << ball) != 0)
            {
                int group = PoolGame.ballGroup(ball);
                int x = ballProjPos[ball][0] < 0 ? -(-ballProjPos[ball][0] >> 16) : ballProjPos[ball][0] >> 16;
                int y = ballProjPos[ball][1] < 0 ? -(-ballProjPos[ball][1] >> 16) : ballProjPos[ball][1] >> 16;
                int scaled;
                // Larger depth values give lower frames: with 8 frames a value of 32768 gives
                // depthFrame 4, so frame 3 is drawn.
                int depthFrame = MathUtil.clamp((scaled = ballProjPos[ball][2] * GameLogic.ballSprites[group].frameCount) < 0 ? -(-scaled >> 16) : scaled >> 16, 0,
                        GameLogic.ballSprites[group].frameCount - 1);
                int frame = GameLogic.ballSprites[group].frameCount - 1 - depthFrame;
                int spare = 0;
                SpriteSheet[] sheets = GameLogic.ballSprites;
                if (viewMode == 0)
                {
                    sheets = topdownBallSprites;
                    frame = 0;
                }
                // An exception while drawing one ball is ignored and that ball is skipped.
                try
                {
                    short width = sheets[group].getFrameWidth(frame);
                    short height = sheets[group].getFrameHeight(frame);
                    sheets[group].drawFrame(graphics, frame, x - (width >> 1), y - (height >> 1));
                    if (PoolGame.isStripe(ball))
                    {
                        if ((PoolGame.collisionMask & 1 << ball) != 0)
                        {
                            updateBallSprite(ball);
                        }
                        int stripeFrame = MathUtil.clamp(ballFrameIdx[ball], 0, stripeSprites2[frame].frameCount - 1);
                        if (viewMode == 0)
                        {
                            for (int sheet = 0; sheet < stripeSprites2.length; sheet++)
                            {
                                if (stripeSprites2[sheet].getFrameWidth(0) >= width)
                                {
                                    frame = sheet;
                                    break;
                                }
                            }
                        }
                        stripeSprites2[frame].drawFrameFlipped(graphics, stripeFrame, x - (stripeSprites2[frame].getFrameWidth(stripeFrame) >> 1), y - (stripeSprites2[frame].getFrameHeight(stripeFrame) >> 1), ballFlipFlags[ball]);
                    }
                }
                catch (Exception exception)
                {
                }
            }
        }
    }

    /**
     * Paints the frame in layers: camera and scroll, background, table markings, the phase 4
     * circle, balls, the cushion picture over the balls in perspective views, cue and guides, then
     * the HUD.
     */
    public final void paintScene(Graphics graphics)
    {
        setCameraIndex(viewMode);
        if (!menuOpen)
        {
            updateViewScroll();
        }
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        int spare = 0;
        if (viewMode != 0)
        {
            int transform = cameraFlipFlags[viewMode] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            if (tableImage != null)
            {
                try
                {
                    graphics.drawRegion(tableImage, 0, 0, screenWidth, imageHeight, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception exception)
                {
                }
            }
        }
        else
        {
            // The top-down image is shifted by the scroll, and any screen area below it is filled
            // with colour 0.
            int top = -scrollRange + cameraOffsetY + viewOffsetY;
            if (tableImage != null)
            {
                graphics.drawImage(tableImage, 0, top, Graphics.TOP | Graphics.LEFT);
            }
            if (top + imageHeight < screenHeight)
            {
                GraphicsUtil.setColor(graphics, 0);
                graphics.fillRect(0, top + imageHeight, screenWidth, screenHeight);
            }
        }
        paintTableSurface(graphics);
        // In phase 4 states 6 and 12 a circle of radius savedLimit around cueEntry is drawn in one
        // colour when the cue ball lies inside it and another when not.
        if (PoolGame.phase == 4 && PoolGame.savedLimit > 0 && (rack.state == 6 || rack.state == 12))
        {
            int color = VectorMath.distance(PoolGame.cueEntry, PoolGame.ballPositions[0]) < PoolGame.savedLimit ? 65280 : 16711680;
            drawRing(graphics, PoolGame.cueEntry[0], PoolGame.cueEntry[1], 78692, PoolGame.savedLimit, color);
            drawRing(graphics, PoolGame.cueEntry[0], PoolGame.cueEntry[1], 78692, PoolGame.savedLimit, color);
        }
        paintBalls(graphics);
        if (viewMode != 0)
        {
            int transform = cameraFlipFlags[viewMode] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            if (cushionImage != null)
            {
                try
                {
                    graphics.drawRegion(cushionImage, 0, 0, cushionImage.getWidth(), cushionImage.getHeight(), transform, 0, screenHeight - cushionImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        paintAimGuide(graphics);
        paintFrame(graphics);
    }

    /**
     * Centres text horizontally; the shift applies to the whole difference screenWidth - width.
     */
    public static final void drawCentered(Graphics graphics, BitmapFont font, String text, int y)
    {
        short width = font.measureWidth(text);
        font.drawText(graphics, text, screenWidth - width >> 1, y, screenRect);
    }

    /**
     * Chooses the soft-key texts and icons for a state, -1 meaning the menu is open; a label that
     * changes is flagged to slide in again, and icons keep their old value when a label is null.
     */
    public static final void setSoftKeyLabels(int phase)
    {
        String top = null;
        String bottom = null;
        switch (phase)
        {
        case -1:
            top = "OK";
            topKeyIcon = 0;
            bottom = "CLOSE";
            bottomKeyIcon = 1;
            break;
        case 2:
        case 3:
        case 4:
            top = "VIEW";
            topKeyIcon = 5;
            if (rack.state <= 2 && !PoolGame.cueBallInHand)
            {
                bottom = "MENU";
                bottomKeyIcon = 4;
                break;
            }
            bottom = "BACK";
            bottomKeyIcon = 2;
            break;
        case 5:
            bottom = "MENU";
            bottomKeyIcon = 4;
            break;
        case 6:
            top = "OK";
            topKeyIcon = 0;
            break;
        case 7:
            if (!hudHidden && PoolGame.breakState != 0)
            {
                top = "SKIP";
                topKeyIcon = 6;
                if (GameMenu.gameMode != 3)
                {
                    bottom = "MENU";
                    bottomKeyIcon = 4;
                }
            }
            break;
        case 8:
            top = "SHOOT";
            topKeyIcon = 0;
            bottom = "MENU";
            bottomKeyIcon = 4;
            break;
        case 9:
        case 10:
            top = "VIEW";
            topKeyIcon = 5;
            bottom = "MENU";
            bottomKeyIcon = 4;
            break;
        case 12:
            top = "OK";
            topKeyIcon = 0;
            break;
        case 13:
        case 14:
            top = "SELECT";
            topKeyIcon = 0;
            bottom = "BACK";
            bottomKeyIcon = 2;
            break;
        case 15:
            top = "OK";
            topKeyIcon = 0;
            bottom = "MENU";
            bottomKeyIcon = 4;
            break;
        case 17:
            top = "OK";
            topKeyIcon = 0;
            break;
        default:
            break;
        }
        if (top != null && !top.equals(topLabel))
        {
            scrollTopText = true;
        }
        if (bottom != null && !bottom.equals(bottomLabel))
        {
            scrollBottomText = true;
        }
        topLabel = top;
        bottomLabel = bottom;
    }

    /**
     * Draws the bottom bar and soft keys; labels slide with 65536 - animValue and, once stateTime
     * passes 196608, by stateTime - 196608 until that reaches 65536, after which both slide flags
     * are cleared.
     */
    public final void paintSoftKeyBar(Graphics graphics)
    {
        short barHeight = GameMenu.barImage.getFrameHeight(0);
        int y = screenHeight - barHeight;
        if (!GameLogic.hudHidden)
        {
            GameMenu.barImage.drawFrame(graphics, 0, 0, y);
            y -= barHeight;
        }
        if (menuOpen)
        {
            bannerSlide = 0;
            ((GameCanvas) GameMenu.instance).drawSoftKey(graphics, 0, topLabel, y, barHeight, 0, topKeyIcon);
            ((GameCanvas) GameMenu.instance).drawSoftKey(graphics, 1, bottomLabel, y, barHeight, 0, bottomKeyIcon);
            return;
        }
        bannerSlide = 65536 - animValue;
        if (rack.stateTime > 196608)
        {
            bannerSlide = MathUtil.clamp(rack.stateTime - 196608, 0, 65536);
            if (bannerSlide == 65536)
            {
                scrollTopText = false;
                scrollBottomText = false;
            }
        }
        if (topLabel != null)
        {
            ((GameCanvas) GameMenu.instance).drawSoftKey(graphics, 0, topLabel, y, barHeight, scrollTopText ? bannerSlide : 65536, topKeyIcon);
        }
        if (bottomLabel != null)
        {
            ((GameCanvas) GameMenu.instance).drawSoftKey(graphics, 1, bottomLabel, y, barHeight, scrollBottomText ? bannerSlide : 65536, bottomKeyIcon);
        }
    }

    /**
     * Paints the scene except in state 7 while the game is not waiting, then, with the menu open
     * and the screen not paused, a backdrop from the snapshot or a filled box, two rules and the
     * active group.
     */
    public final void paint(Graphics graphics)
    {
        if (rack.state != 7 || PoolGame.isWaiting)
        {
            paintScene(graphics);
        }
        if (menuOpen && !Screen.paused)
        {
            if (SpriteSheet.clipReset)
            {
                graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
                SpriteSheet.clipReset = false;
            }
            if (snapshotImage != null)
            {
                graphics.drawImage(snapshotImage, activeGroup.bounds.originX, activeGroup.bounds.originY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                GraphicsUtil.setColor(graphics, 2840715);
                graphics.fillRect(activeGroup.bounds.originX, activeGroup.bounds.originY, activeGroup.bounds.width, activeGroup.bounds.height + GameCanvas.mediumFont.getLineHeight() / 2);
            }
            GraphicsUtil.setColor(graphics, 928846);
            graphics.fillRect(activeGroup.bounds.originX, activeGroup.bounds.originY, activeGroup.bounds.width, 2);
            graphics.fillRect(activeGroup.bounds.originX, activeGroup.bounds.originY + activeGroup.bounds.height + GameCanvas.mediumFont.getLineHeight() / 2 - 2, activeGroup.bounds.width, 2);
            GameMenu.instance.paintSelectionMarker(graphics, activeGroup);
            activeGroup.paint(graphics);
        }
    }

    /**
     * Rounds value to the nearest multiple of 65536 / steps, halves away from zero:
     * quantize(40000, 28) scales to 1120000, adds 32768, keeps the whole part 17 << 16 and divides
     * back to 39789; quantize(-30000, 3) gives -21845.
     */
    public final int quantize(int value, int steps)
    {
        int scaled;
        if ((scaled = value * steps) < 32768)
        {
            scaled -= 32768;
        }
        else
        {
            scaled += 32768;
        }
        return (scaled < 0 ? -(-scaled & ~0xffff) : scaled & ~0xffff) / steps;
    }

    /**
     * Handles presses that change state or open menus: with a menu open it only ticks the menu or
     * closes it on 65536, and Screen.resetKeys runs after the menu's tick; otherwise each rack
     * state reacts to its keys.
     */
    public final void handleMenuInput()
    {
        if (menuOpen && !menuClosing)
        {
            if (BaseScreen.isKeyPressed(65536))
            {
                menuOpen = false;
                setSoftKeyLabels(rack.state);
                return;
            }
            activeGroup.tick();
            Screen.resetKeys();
            return;
        }
        switch (rack.state)
        {
        case 0:
            if (BaseScreen.isKeyPressed(16))
            {
                viewMode = 0;
                if (hudHidden)
                {
                    break;
                }
                if (PoolGame.phase == 0)
                {
                    setPhase(21);
                    break;
                }
                setPhase(1);
            }
            break;
        case 2:
            // pressing left and right alternately more than five times each shows the controls
            if (BaseScreen.isKeyPressed(2))
            {
                leftTaps++;
            }
            if (BaseScreen.isKeyPressed(4))
            {
                rightTaps++;
            }
            // Key mask 9, 1 | 8, clears both counts.
            if (BaseScreen.isKeyPressed(9))
            {
                leftTaps = 0;
                rightTaps = 0;
            }
            if (leftTaps > 5 && rightTaps > 5)
            {
                clearPanel();
                GameMenu.showingControls = true;
                rack.stateTime = 0;
                rightTaps = 0;
                leftTaps = 0;
            }
            // fall through
        case 3:
        case 4:
            // 32768 opens free view from aiming, spin or power; 65536 steps back one stage, and in
            // state 2 goes to placement when the ball is in hand or opens the menu.
            if (BaseScreen.isKeyPressed(32768))
            {
                setPhase(8);
                return;
            }
            if (BaseScreen.isKeyPressed(65536))
            {
                if (rack.state == 2)
                {
                    if (PoolGame.cueBallInHand)
                    {
                        setPhase(10);
                        return;
                    }
                    openMenu();
                    return;
                }
                if (rack.state > 2 && rack.state < 5)
                {
                    setPhase(rack.state - 1);
                }
                return;
            }
            break;
        case 5:
            if (BaseScreen.isKeyPressed(65536))
            {
                openMenu();
                return;
            }
            break;
        case 6:
            if (GameMenu.gameMode != 3 && pendingEvents.size() > 0 && BaseScreen.isKeyPressed(65536))
            {
            }
            break;
        case 8:
            // Unless input is locked, 32768 or 16 leaves free view for the state it was entered
            // from.
            if (inputLocked)
            {
                if (!BaseScreen.isKeyPressed(32768) && !BaseScreen.isKeyPressed(16) || pendingEvents.size() <= 0)
                {
                }
            }
            else if (BaseScreen.isKeyPressed(32768) || BaseScreen.isKeyPressed(16))
            {
                setPhase(rack.previousState);
                return;
            }
            if (BaseScreen.isKeyPressed(65536))
            {
                openMenu();
                return;
            }
            break;
        case 9:
            // Keys 2 and 4 pick the nearest ball along rotY, keys 1 and 8 along rotX; only one key
            // is handled per frame.
            if (BaseScreen.isKeyPressed(2))
            {
                selectedBall = nearestBallIndex(selectedBall, rotY, false);
                break;
            }
            if (BaseScreen.isKeyPressed(4))
            {
                selectedBall = nearestBallIndex(selectedBall, rotY, true);
                break;
            }
            if (BaseScreen.isKeyPressed(1))
            {
                selectedBall = nearestBallIndex(selectedBall, rotX, false);
                break;
            }
            if (BaseScreen.isKeyPressed(8))
            {
                selectedBall = nearestBallIndex(selectedBall, rotX, true);
            }
            break;
        case 10:
            if (BaseScreen.isKeyPressed(32768))
            {
                setPhase(8);
                return;
            }
            if (BaseScreen.isKeyPressed(65536))
            {
                openMenu();
                return;
            }
            break;
        case 12:
            if (BaseScreen.isKeyPressed(65536) && pendingEvents.size() > 0)
            {
            }
            break;
        case 13:
            if (BaseScreen.isKeyPressed(2))
            {
                PoolGame.targetBall = nearestBallIndex(PoolGame.targetBall, rotY, false);
                break;
            }
            if (BaseScreen.isKeyPressed(4))
            {
                PoolGame.targetBall = nearestBallIndex(PoolGame.targetBall, rotY, true);
                break;
            }
            if (BaseScreen.isKeyPressed(1))
            {
                PoolGame.targetBall = nearestBallIndex(PoolGame.targetBall, rotX, false);
                break;
            }
            if (BaseScreen.isKeyPressed(8))
            {
                PoolGame.targetBall = nearestBallIndex(PoolGame.targetBall, rotX, true);
                break;
            }
            if (BaseScreen.isKeyPressed(16))
            {
                setPhase(14);
                break;
            }
            if (BaseScreen.isKeyPressed(65536))
            {
                setPhase(4);
            }
            break;
        case 14:
            // pockets are numbered 0..5 in two columns
            if (BaseScreen.isKeyPressed(2) && PoolGame.targetPocket % 2 != 0)
            {
                PoolGame.targetPocket = MathUtil.clamp(PoolGame.targetPocket - 1, 0, 4);
            }
            if (BaseScreen.isKeyPressed(4) && PoolGame.targetPocket % 2 == 0)
            {
                PoolGame.targetPocket = MathUtil.clamp(PoolGame.targetPocket + 1, 1, 5);
            }
            if (BaseScreen.isKeyPressed(1) && PoolGame.targetPocket > 1)
            {
                PoolGame.targetPocket = MathUtil.clamp(PoolGame.targetPocket - 2, 0, 3);
            }
            if (BaseScreen.isKeyPressed(8) && PoolGame.targetPocket < 4)
            {
                PoolGame.targetPocket = MathUtil.clamp(PoolGame.targetPocket + 2, 2, 5);
            }
            // Confirming saves the rack and moves to state 5; the cue shot itself was applied
            // before nomination began.
            if (BaseScreen.isKeyPressed(16))
            {
                PoolGame.cueBallInHand = false;
                savedShotState = rack.saveState();
                setPhase(5);
                break;
            }
            if (BaseScreen.isKeyPressed(65536))
            {
                setPhase(13);
            }
            break;
        case 15:
            if (BaseScreen.isKeyPressed(32784))
            {
                clearMessage();
                setPhase(returnState);
            }
            if (BaseScreen.isKeyPressed(65536))
            {
                openMenu();
                return;
            }
            break;
        case 17:
            if (BaseScreen.isKeyPressed(32784))
            {
                clearMessage();
                setPhase(6);
            }
            if (BaseScreen.isKeyPressed(65536) && pendingEvents.size() > 0)
            {
                return;
            }
            break;
        case 19:
            // The player count stays between 2 and rack.shotBudget(variant).
            if (BaseScreen.isKeyPressed(1))
            {
                PoolGame.playerCount = MathUtil.clamp(PoolGame.playerCount + 1, 2, rack.shotBudget(variant));
            }
            if (BaseScreen.isKeyPressed(8))
            {
                PoolGame.playerCount = MathUtil.clamp(PoolGame.playerCount - 1, 2, rack.shotBudget(variant));
            }
            break;
        case 21:
            if (BaseScreen.isKeyPressed(16))
            {
                setPhase(1);
            }
            break;
        default:
            break;
        }
        // While settled, single presses also step values: in state 2 keys 8 and 1 lower and raise
        // aimSpeed within 0 to 3, in state 3 each press moves spin by 11946, and in state 4 during
        // open play each press moves power by 512; tick's held-key handling adds to these.
        if (animState == 0)
        {
            if (rack.state == 2)
            {
                if (BaseScreen.isKeyPressed(8) && aimSpeed > 0)
                {
                    aimSpeed--;
                }
                if (BaseScreen.isKeyPressed(1) && aimSpeed < 3)
                {
                    aimSpeed++;
                }
            }
            if (rack.state == 3)
            {
                if (BaseScreen.isKeyPressed(8))
                {
                    spinY -= 11946;
                }
                if (BaseScreen.isKeyPressed(1))
                {
                    spinY += 11946;
                }
                if (BaseScreen.isKeyPressed(2))
                {
                    spinX -= 11946;
                }
                if (BaseScreen.isKeyPressed(4))
                {
                    spinX += 11946;
                }
            }
            if (rack.state == 4 && rack.isOpenPlay())
            {
                if (BaseScreen.isKeyPressed(8))
                {
                    powerLevel -= 512;
                }
                if (BaseScreen.isKeyPressed(1))
                {
                    powerLevel += 512;
                }
            }
        }
    }

    /**
     * On releasing a spin key spin snaps to the nearest third, and on releasing key 1 or 8 (mask
     * 9) in open play power snaps to the 28 meter rows; each release clears autoAiming so tick
     * simulates the guide again.
     */
    public final void handleAimInput()
    {
        if (animState == 0)
        {
            if (rack.state == 3)
            {
                if (BaseScreen.isKeyReleased(8))
                {
                    spinY = quantize(spinY, 3);
                    autoAiming = false;
                }
                if (BaseScreen.isKeyReleased(1))
                {
                    spinY = quantize(spinY, 3);
                    autoAiming = false;
                }
                if (BaseScreen.isKeyReleased(2))
                {
                    spinX = quantize(spinX, 3);
                    autoAiming = false;
                }
                if (BaseScreen.isKeyReleased(4))
                {
                    spinX = quantize(spinX, 3);
                    autoAiming = false;
                }
            }
            if (rack.state == 4 && BaseScreen.isKeyReleased(9) && rack.isOpenPlay())
            {
                powerLevel = quantize(powerLevel, 28);
                autoAiming = false;
            }
        }
    }

    /**
     * Of its arguments only frame and position are stored; the banner stays hidden until
     * showMessage marks it visible.
     */
    public static final void setBannerImage(Object source, SpriteSheet sheet, int frame, int position, int reservedA, int reservedB)
    {
        bannerVisible = false;
        bannerOn = false;
        bannerPosIndex = position;
        bannerValue = frame;
    }

    /**
     * Lays out text in the result panel twice: first to measure it, then again after the height is
     * set to at least bannerMinHeight, or the content plus half a header line.
     */
    public static final void showMessage(String text, int frame, int position)
    {
        if (showBannerIcon)
        {
            resultPanel.bounds.width = (short) (screenWidth - scaleX(bannerPad) * 2 - PlayerSelect.portraitBuffer.getFrameWidth(0) - 3);
        }
        else
        {
            resultPanel.bounds.width = (short) (screenWidth - scaleX(bannerPad) * 2);
        }
        resultPanel.clear();
        resultPanel.appendText(headerFont, text);
        resultPanel.updateLayout();
        resultPanel.bounds.height = (short) MathUtil.max(bannerMinHeight, resultPanel.contentBounds.height + headerFont.getLineHeight() / 2);
        resultPanel.updateLayout();
        bannerVisible = true;
        bannerPosIndex = position;
        bannerValue = frame;
    }

    /**
     * Draws the result panel: its bar opens through drawPanelBar until stateTime 8192, then the
     * text slides in from the right edge between stateTime 8192 and 24576.
     */
    public static final void drawBanner(Graphics graphics)
    {
        if (!menuOpen && !Screen.paused)
        {
            int pad = scaleX(bannerPad);
            int spareA = 0;
            int spareB = 0;
            int restX = screenWidth - resultPanel.bounds.width - scaleX(6);
            int spareC = 0;
            int top;
            if (bannerPosIndex == 0)
            {
                top = GameCanvas.smallFont.getLineHeight() * 2;
            }
            else
            {
                top = screenHeight / 2 - resultPanel.bounds.height / 2;
            }
            // slide in from the right edge
            resultPanel.bounds.originX = (short) lerp(rack.stateTime * 4 - 32768, screenWidth, restX);
            resultPanel.bounds.originY = (short) top;
            drawPanelBar(graphics, resultPanel, 928846, false);
            short height = resultPanel.bounds.height;
            short iconHeight = PlayerSelect.portraitImage.getFrameHeight(0);
            int spareD = 0;
            if (showBannerIcon)
            {
                FramedItem.paintFramed(graphics, PlayerSelect.portraitBuffer, bannerValue, pad, top + (height - iconHeight) / 2, null);
            }
            return;
        }
    }

    /**
     * Opens a full-width bar from the panel's centre as stateTime grows: at 4096 it is half the
     * panel's height, from 8192 on it is full.
     */
    private static void drawPanelBar(Graphics graphics, TextFlow flow, int color, boolean flag)
    {
        if (SpriteSheet.clipReset)
        {
            graphics.setClip(0, 0, Screen.width * 2, Screen.height * 2);
            SpriteSheet.clipReset = false;
        }
        short top = flow.bounds.originY;
        short height = flow.bounds.height;
        int open = MathUtil.clamp(rack.stateTime * 8, 0, 65536);
        int center = top + height / 2;
        int barHeight = height * open < 0 ? -(-(height * open) >> 16) : height * open >> 16;
        int barTop = center - barHeight / 2;
        GraphicsUtil.setColor(graphics, color);
        graphics.fillRect(0, barTop, screenWidth, barHeight);
        GraphicsUtil.setColor(graphics, 16777148);
        graphics.drawLine(0, barTop, screenWidth, barTop);
        graphics.drawLine(0, barTop + barHeight, screenWidth, barTop + barHeight);
        flow.paint(graphics);
    }

    /**
     * The one-argument form puts the message at the top position with frame 2.
     */
    public static final void showMessage(String text)
    {
        int frame = 0;
        int position = 0;
        setBannerImage(null, PlayerSelect.portraitBuffer, 2, 0, 0, 0);
        showMessage(text, 2, 0);
    }

    public static final void clearMessage()
    {
        message = "";
    }

    public static final boolean hasMessage()
    {
        if (message.length() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes a flag, then, for an active game that is not a replay, the fields in the order
     * loadState reads them. In state 5 the pre-shot snapshot is loaded first and shotCount
     * lowered, so the saved game resumes before that shot; failures are printed and the stream may
     * be left part written.
     */
    public final void saveState(DataOutputStream stream)
    {
        try
        {
            if (isGameActive() && GameMenu.gameMode != 3)
            {
                stream.writeBoolean(true);
                if (rack.state == 5)
                {
                    rack.loadState(savedShotState);
                    PoolGame.shotCount--;
                }
                stream.writeBoolean(replayReady);
                stream.writeBoolean(hasReplay);
                stream.writeInt(PoolGame.phase);
                stream.writeInt(variant);
                stream.writeInt(matchRacks);
                stream.writeInt(racksWon[0]);
                stream.writeInt(racksWon[1]);
                stream.writeInt(PoolGame.turnMode);
                stream.writeInt(PoolGame.opponent);
                stream.writeInt(PoolGame.playerOneIndex);
                stream.writeBoolean(PoolGame.turnOver);
                stream.writeInt(PoolGame.shotCount);
                stream.writeInt(PoolGame.shotScore);
                stream.writeInt(PoolGame.shotPhase);
                stream.writeInt(PoolGame.playerCount);
                // Only scores from player 2 upward are written here; loadState reads the same
                // range.
                for (int i = 2; i < PoolGame.playerCount; i++)
                {
                    stream.writeInt(PoolGame.scores[i]);
                }
                rack.writeBalls(stream);
                rack.writeStateFlags(stream);
                rack.writeCue(stream);
                for (int i = 0; i < 6; i++)
                {
                    stream.writeInt(gameStats[0][i]);
                    stream.writeInt(gameStats[1][i]);
                }
                stream.writeInt(bestRun);
                stream.writeInt(lastLevel);
                stream.writeInt(GameLogic.startingPlayer);
                stream.writeInt(PoolGame.minScore);
                stream.writeInt(PoolGame.timeoutTimer);
                stream.writeInt(PoolGame.shotClock);
                stream.writeInt(PoolGame.scoreThreshold);
                stream.writeInt(PoolGame.shotsLeft);
                stream.writeBoolean(lastRackWon);
            }
            else
            {
                stream.writeBoolean(false);
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Reads the layout written by saveState. After the match settings it calls restartGame and
     * setVariant, which reset the rack, then reads the rest over that state and sets rack state 1;
     * a negative shotCount, which saveState's decrement can produce from 0, becomes 0.
     */
    public final void loadState(DataInputStream stream) throws IOException
    {
        try
        {
            if (stream.readBoolean())
            {
                replayReady = stream.readBoolean();
                hasReplay = stream.readBoolean();
                PoolGame.phase = stream.readInt();
                int savedVariant = stream.readInt();
                matchRacks = stream.readInt();
                racksWon[0] = stream.readInt();
                racksWon[1] = stream.readInt();
                PoolGame.turnMode = stream.readInt();
                int opponent;
                PoolGame.setOpponent(opponent = stream.readInt());
                PoolGame.playerOneIndex = stream.readInt();
                restartGame();
                setVariant(savedVariant);
                PoolGame.turnOver = stream.readBoolean();
                PoolGame.shotCount = stream.readInt();
                if (PoolGame.shotCount < 0)
                {
                    PoolGame.shotCount = 0;
                }
                PoolGame.shotScore = stream.readInt();
                PoolGame.shotPhase = stream.readInt();
                PoolGame.playerCount = stream.readInt();
                for (int i = 2; i < PoolGame.playerCount; i++)
                {
                    PoolGame.scores[i] = stream.readInt();
                }
                setPlayerNames();
                rack.readBalls(stream);
                rack.readFlags(stream);
                rack.readCue(stream);
                rack.setState(1);
                for (int i = 0; i < 6; i++)
                {
                    gameStats[0][i] = stream.readInt();
                    gameStats[1][i] = stream.readInt();
                }
                bestRun = stream.readInt();
                lastLevel = stream.readInt();
                GameLogic.startingPlayer = stream.readInt();
                PoolGame.minScore = stream.readInt();
                PoolGame.timeoutTimer = stream.readInt();
                PoolGame.shotClock = stream.readInt();
                PoolGame.scoreThreshold = stream.readInt();
                PoolGame.shotsLeft = stream.readInt();
                lastRackWon = stream.readBoolean();
                // A rack saved before its first shot starts with the cue ball in hand.
                if (PoolGame.shotCount == 0 && PoolGame.firstShot)
                {
                    PoolGame.cueBallInHand = true;
                }
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * addStat and maxStat both write through this method.
     */
    public static final void setGameStat(int table, int index, int value)
    {
        gameStats[table][index] = value;
    }

    public static final void addStat(int table, int index, int amount)
    {
        setGameStat(table, index, gameStats[table][index] + amount);
    }

    public static final void maxStat(int table, int index, int value)
    {
        if (value > gameStats[table][index])
        {
            setGameStat(table, index, value);
        }
    }

    public static final void mergeStats(int target, int source)
    {
        // the first five stats are totals, the last one is a best value
        for (int k = 0; k < 5; k++)
        {
            setGameStat(target, k, gameStats[target][k] + gameStats[source][k]);
        }
        for (int k = 5; k < 6; k++)
        {
            if (gameStats[source][k] > gameStats[target][k])
            {
                setGameStat(target, k, gameStats[source][k]);
            }
        }
    }

    /**
     * Zeroes one table; tables 0 and 1 are the ones saved.
     */
    public static final void resetStats(int table)
    {
        for (int k = 0; k < 6; k++)
        {
            gameStats[table][k] = 0;
        }
    }
}
