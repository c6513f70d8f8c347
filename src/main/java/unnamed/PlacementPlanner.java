/*
 * Builds, tests and ranks candidate shots on a pool board, then hands back the one to play.
 * generate resets the per-turn masks and score limit and picks a path. The first shot goes to an
 * opening placement. Otherwise it tries cue-ball placements when the ball is in hand, then direct,
 * bank, combo and kick shots for each pottable ball and open pocket, then seed, edge and corner
 * shots and a positioning cell. Each candidate's strength is found by stepping the rules engine
 * through the shot and restoring positions with applySavedPositions. addCandidate scores and keeps
 * candidates, rankCandidates and refine extend the best ones with a follow-up target, and pickBest
 * returns the highest stage. Most scratch buffers are static, so every instance shares them and
 * each call overwrites what the previous call left there.
 */
package unnamed;

import java.util.Vector;

/**
 * attach must run before generate or any simulation, because almost every method dereferences
 * board and rules.
 */
public final class PlacementPlanner {
	
	//Container of final candidates
	private Vector candidates = new Vector(3, 3);
	// Candidates sorted according to their rating
	private UnitStats[] rankedCandidates = null;
	
	// Scratch copy of the board used while refining candidates
	private JointSolver scratchState = new JointSolver();
	/**
	 * Bit i set means ball i may be struck now (tested as 1 << i); every generator reads this
	 * mask, and generate captures it once per turn.
	 */
	private int activeMask = 0;
	/**
	 * generateLocal walks the set bits of this mask to choose which balls to try potting.
	 */
	private int pottableMask = 0;
	/**
	 * Balls the other player may play; bestCell scores cells against these balls.
	 */
	private int opponentMask = 0;
	/**
	 * targetSlot of the last kind 1 shot returned by pickBest, passed to every later evaluate
	 * call; -1 until such a shot is picked.
	 */
	private int lastIndex = -1;
	
	// Pointer to the main state
	private JointSolver board;
	// Pointer to the rules engine
	private PoolGame rules;
	
	// Maximum weight of a shot
	public static int initialScore = 100;
	// Weight of the best shot so far
	public static int scoreLimit = 100;
	
	// Scaling factor passed to the evaluation of a candidate
	public static int distanceScale = 655360;
	
	// Step of the strength search
	public static int depthStep = 2;
	// Number of target balls with free sides tried per candidate
	public static int minCount = 1;
	// Maximum number of ranked candidates
	public static int maxCandidates = 5;
	
	/**
	 * Set when the fallback has to use corner shots; it makes fallbackPlan skip planCell and
	 * pickBest choose at random. generate clears it.
	 */
	public static boolean finished = false;
	
	/**
	 * tmpPos usually holds an aim point and tmpPair a cushion or mirrored point; a value is only
	 * valid until the next method that writes the same buffer.
	 */
	private static int[] tmpPair = new int[2];
	private static int[] tmpPos = new int[2];
	
	// Coordinates of the six initial cue ball positions
	public static final int[][] offsetsA = {
		{0, -1451306}, {0, -2237738}, {1379032, -1451306}, 
		{-1379032, -1451306}, {689516, -1451306}, {-689516, -1451306}};
	
	// Initial cue ball positions used in mode 0
	public static final int[][] offsetsB = 
	{{157385, -1451306}, {-157385, -1451306}, {314770, -1451306}, {-314770, -
		1451306}, {472155, -1451306}, {-472155, -1451306}};
	
	/**
	 * tmpVec holds the direction used in tryAlignOpening, savedPos keeps ball 0's three
	 * coordinates so placement trials can be undone, and tmpDir holds the unrotated ball-to-pocket
	 * direction.
	 */
	private static int[] tmpVec = new int[2];
	private static int[] savedPos = new int[3];
	private static int[] tmpDir = new int[2];
	/**
	 * Axis neighbours sit 472155 away and diagonal ones 314770 away on each axis; tryNeighbors
	 * tests each as a cue-ball spot.
	 */
	private static final int neighborOffsets[][] =
		// Offsets to the eight positions around a ball
	{	{0, 472155},
		{314770, 314770},
		{472155, 0},
		{472155, -314770},
		{0, -472155},
		{-314770, -314770},
		{-472155, 0}, {-314770, 314770}
	};
	
	/**
	 * Outputs of fillNormals: perpBuf is its working point, pairBuf receives the two points beside
	 * a ball, and spinSigns receives the matching -65536 and 65536 signs.
	 */
	private static int[] perpBuf = new int[2];
	private static int[][] pairBuf = new int[2][2];
	private static int[] spinSigns = new int[2];
	
	/**
	 * Direction vector that canReach builds from an angle before intersecting it with a segment.
	 */
	private static int[] inputBuf = new int[3];
	/**
	 * Per-instance scratch direction used by almost every simulation helper; each use overwrites
	 * it, so it never carries a value between calls.
	 */
	private int[] scratchVec = new int[2];
	
	/**
	 * Ball 0's position before and after each simulated step, the crossing point found by
	 * canReachAny, and the follow-up aim point used by searchSlot.
	 */
	private static int[] prevPos = new int[3];
	private static int[] curPos = new int[3];
	private static int[] diffPos = new int[3];
	private static int[] pathBuf = new int[2];
	
	/**
	 * edgeBuf holds the allowed angle range toward the follow-up pocket; gridMin, gridMax and
	 * cellCenter describe the cell currently being tested.
	 */
	private static int[] edgeBuf = new int[2];
	private static int[] gridMin = new int[2];
	private static int[] gridMax = new int[2];
	private static int[] cellCenter = new int[2];
	
	/**
	 * Edge directions given to lineIntersectT in crossesGrid: dirRight and dirLeft run along
	 * coordinate 1, dirUp and dirDown along coordinate 0.
	 */
	private static int[] dirRight = {
		0, 1
	};
	private static int[] dirLeft = {
		0, -1
	};
	private static int[] dirDown = {
		-1, 0
	};
	private static int[] dirUp = {
		1, 0
	};
	
	/**
	 * One cost per cell of a 4-column by 8-row grid, indexed column + row * 4; bestCell fills it
	 * and costAt reads it.
	 */
	private static int[] cellCost = new int[32];
	/**
	 * Lowest cell cost reached by a simulated stop in searchCell and the power that reached it;
	 * searchCell resets them to 100 and -1.
	 */
	private static int bestCost;
	private static int bestIndex;
	
	// Initialize pointers to objects
	public final void attach(JointSolver solver, PoolGame game) {
		// No null check is made here; a later generate call fails if either reference is null.
		rules = game;
		board = solver;
	}
	
	// Sort candidates by rating
	private void rankCandidates() {
		
		// Allocate the array 
		rankedCandidates = new UnitStats[
		                                 	MathUtil.min(
		                                 			maxCandidates, candidates.size())];
		
		// Selection sort by stage: each pass scans every untaken candidate and takes the highest.
		// With 8 candidates and maxCandidates 5, the array holds the top 5.
		int rank = 0;
		// Marks candidates already placed so that no entry is ranked twice.
		boolean[] taken = new boolean[candidates.size()];
		
		// For each entry
		while (rank < rankedCandidates.length) {
			// Starts near the int minimum so that the first untaken candidate usually wins. The
			// strict greater-than test keeps the earliest index when stages tie.
			int bestStage = -2147483647;
			int best = -1;
			
			// Get the not yet taken candidate
			// with the highest stage
			for (int i = 0; i < candidates.size(); i++)
				if (!taken[i]) {
					UnitStats candidate1;
					if ((candidate1 = (UnitStats)candidates.elementAt(i)).stage > bestStage) {
						best = i;
						bestStage = candidate1.stage;
					}
				}

			// Store it in the ranked array
			if (best >= 0)
				candidates.size();
			if (rank >= 0)
				candidates.size();
			taken[best] = true;
			// Stores a reference to the object in the list, not a copy, so later changes to a
			// ranked entry also change the listed one.
			rankedCandidates[rank] = (UnitStats)candidates.elementAt(best);
			rank++;
		}
	}

	// Generates all possible moves
	public final void generate(int i) {
		// Candidates from an earlier turn are dropped before anything is generated.
		candidates.removeAllElements();
		finished = false;
		// Masks are read once here and then shared by every generator during this call.
		activeMask = PoolGame.getAllowedMaskNow();
		pottableMask = board.getPottableMask(PoolGame.getAllowedMask());
		opponentMask = rules.getOtherPlayerAllowed();
		// addCandidate moves scoreLimit to each accepted score, so it must start from initialScore
		// every turn.
		scoreLimit = initialScore;
		// The first shot of a game only uses seedFirst and skips ranking and refinement.
		if (rules.isFirstShot())
			seedFirst();
		else {
			// With the cue ball in hand outside mode 0, placement shots are tried first, and
			// generateLocal runs only if those add nothing.
			if (PoolGame.cueBallInHand && !PoolGame.isMode0())
				tryAlignOpening();
			// When rules.alwaysFalse() returns true, generation goes straight to the fallback
			// plan.
			if (rules.alwaysFalse()) {
				fallbackPlan();
				return;
			}
			if (!hasCandidates())
				generateLocal();
			if (hasCandidates()) {
				rankCandidates();
				
				// In mode 4 the ranked candidates are left unrefined and no follow-up target is
				// searched.
				if (!PoolGame.isMode4()) {
					// Refine to compute physical moves
					refine();
					return;
				}
			} else {
				// No pot was found, so placement, seed, edge and corner shots are tried in turn.
				fallbackPlan();
			}
		}
	}
	
	// Runs the generator of the given method
	private void dispatchGenerator(
			int method, int j, int k) {
		// Methods 1 to 4 map to direct, bank, combo and kick shots; 0 and any other value do
		// nothing.
		switch (method) {
		case 0:
			return; 
		case 1:
			tryDirectPot(j, k);
			return; 
		case 2:
			tryBankShot(j, k);
			return; 
		case 3:
			tryComboShot(j, k);
			return; 
		case 4 :
			tryKickShot(j, k);
			return;
		}
	}

	// Generates all tentative candidates for each ball
	private void generateLocal() {
		// Tries every method on each pottable ball i and each open pocket k from getOpenPockets.
		int i = -1;
		// for each ball
		while ((i = MathUtil.nextBit(pottableMask, i)) != -1) {
			// Sides of the ball
			int j = board.getOpenPockets(i);
			int k = -1;
			// scoreLimit is reset once per ball, not per pocket, so the pockets of one ball
			// compete against each other's scores.
			for (scoreLimit = initialScore;
					(k = MathUtil.nextBit(j, k)) != -1;
					) {
				
				// Skip methods that need an active ball
				// or whose score exceeds the limit
				for (int method = 1; method < 5; method++) {
					// Methods other than 3 need ball i itself to be active, because combos reach
					// it through another active ball. A method is also skipped when its rangeTable
					// entry is at least scoreLimit + 10: with a limit of 40, an entry of 50 is
					// skipped and 49 is tried.
					if ((method != 3
							&& (activeMask & (1 << i)) == 0)
							|| (UnitStats.rangeTable[method][0]
							>= scoreLimit + 10))
						continue;
					
					dispatchGenerator(method, i, k);
				}

			}
		}
	}

	/**
	 * Direct pot: checks that the cue ball can reach the aim point, then tries one candidate per
	 * spin type 0 to 3.
	 */
	private void tryDirectPot(int pid0, int side0) {
		// Only active balls
		if ((activeMask & (1 << pid0)) == 0)
			return;
		// isSafeStep also fails when the cue position is outside board limits for this ball and
		// pocket.
		if (!isSafeStep(pid0, side0))
			return;
		// Each spin type is added separately, and each acceptance moves scoreLimit, so later spin
		// types may be rejected by addCandidate.
		for (int k = 0; k < 4; k++) {
			board.computeAimPoint(tmpPos, 
					pid0, side0, 1);
			UnitStats candidate1 = newCandidate(
					pid0, pid0, side0, -1, 1, k, 0, tmpPos);
			if (searchDirection(candidate1))
				addCandidate(candidate1);
		}
	}

	//Check over a bunch of active balls
	private void tryBankShot(int srcIdx, int side1) {
		// Bank shot: for each nearby cushion allowed for pocket side1, aims the cue ball at a
		// point just off the ball on the far side from the cushion contact.
		if ((activeMask & (1 << srcIdx)) == 0)
			return;
		// Cushions near the ball that can bank it into pocket side1
		int i = CollisionGeometry.regionCode(board.ranges[srcIdx], 0x180000);
		i &= CollisionGeometry.sideOrderOf(side1);

		int cushion = -1;
		while ((cushion = MathUtil.nextBit(i, cushion)) != -1) {
			if (!board.compareLimit(cushion, srcIdx))
				continue;
			// Arrive there with no obstacles
			if (board.findBlockingBall(board.ranges[srcIdx],
					CollisionGeometry.pocketAimPoints[side1], 0) != -1)
				continue;
			int adjacent = CollisionGeometry.adjacentSide(side1,
					cushion);
			// The aim point is the ball position offset by 157385 along the normalized difference
			// between the ball and the cushion point placed by placeAtSide.
			CollisionGeometry.placeAtSide(tmpPair, adjacent, cushion);
			VectorMath.subtract(tmpPos, board.ranges[srcIdx],
					tmpPair);
			VectorMath.normalize(tmpPos, tmpPos);
			VectorMath.addScaled(tmpPos, board.ranges[srcIdx],
					tmpPos, 157385);
			// Get destination for neighbor into tmpPos 
			// If path is occupied continue
			if (board.findBlockingBall(
					board.ranges[0], tmpPos, srcIdx) != -1)
				continue;
			UnitStats moveCandidate = newCandidate(
					srcIdx, srcIdx, side1,
					cushion, 2, 0, 0, tmpPos);
			if (searchDirection(moveCandidate))
				addCandidate(moveCandidate);
		}
	}

	//Check over a bunch of active balls
	private void tryComboShot(int target, int side) {
		// Combo: each other active ball is a first-hit ball that must then drive target into
		// pocket side. The candidate keeps target as mainSlot and the first-hit ball as
		// secondSlot, which checkMove requires in that order.
		int other = -1;
		while ((other = MathUtil.nextBit(activeMask,
				other)) != -1) {
			if (other == target)
				continue;
			// Pairs that zeroPower rejects are skipped before any path test.
			if (!PoolGame.zeroPower(other, target))
				continue;
			board.computeAimPoint(tmpPos, 
					target, side, 1);
			// First test: the first-hit ball must have a clear path to target's aim point.
			if (board.findBlockingBall(
					board.ranges[other], tmpPos,
					target) != -1)
				continue;
			// The cue aim point is then moved onto the first-hit ball, toward target, and the cue
			// ball's path to it is tested.
			board.computeAimPointToward(tmpPos, 
					target, other);
			if (board.findBlockingBall(
					board.ranges[0], tmpPos, other) != -1)
				continue;
			UnitStats comboCandidate = newCandidate(target,
					other, side, -1,
					3, 0, 0, tmpPos);
			if (searchDirection(comboCandidate))
				addCandidate(comboCandidate);
		}

	}

	//Check over a bunch of active balls
	private void tryKickShot(int j, int k) {
		// Kick shot: aims the cue ball at the pocket aim point mirrored by reflectOffSide for each
		// nearby cushion, and records that cushion on the candidate.
		if ((activeMask & (1 << j)) == 0)
			return;
		int region = CollisionGeometry.regionCode(board.ranges[j], 0x180000);
		board.computeAimPoint(tmpPos, j, k, 1);
		int side = -1;
		while ((side = MathUtil.nextBit(region, side)) != -1) {
			tmpPair[0] = tmpPos[0];
			tmpPair[1] = tmpPos[1];
			// tmpPair is reset from tmpPos each time, so every cushion mirrors the same
			// unreflected aim point.
			CollisionGeometry.reflectOffSide(tmpPair, side);
			UnitStats p = newCandidate(j, j, k, side,
					4, 0, 0, tmpPair);
			if (searchDirection(p))
				addCandidate(p);
		}
	}

	/**
	 * targetSlot -1 means no follow-up ball yet; refine and planCell set it later. All indices are
	 * narrowed to short.
	 */
	private UnitStats newCandidate(int mainIdx, int secIdx, 
			int pocket, int cushion, int method, int spinType, int spinX, int aimPoint[]) {
		UnitStats candidate1 = new UnitStats();
		candidate1.mainSlot = (short)mainIdx;
		candidate1.secondSlot = (short)secIdx;
		candidate1.targetSlot = -1;
		candidate1.pocket = (short)pocket;
		candidate1.cushion = (short)cushion;
		candidate1.kind = (short)method;
		candidate1.spinType = (short)spinType;
		// The spinX argument is stored in row, which initShot later receives as its third spin
		// value.
		candidate1.row = (short)spinX;
		candidate1.targetPos[0] = aimPoint[0];
		candidate1.targetPos[1] = aimPoint[1];
		return candidate1;
	}

	/**
	 * Fallbacks run in a fixed order, and each later step runs only if the earlier ones added
	 * nothing: placement, seeds, a second seed pass when freeBall is set, edge shots, then corner
	 * shots.
	 */
	private void fallbackPlan() {
		if (PoolGame.cueBallInHand && !PoolGame.isMode0())
			tryNeighbors();
		if (!hasCandidates()) {
			addSeeds();
			if (PoolGame.freeBall && !hasCandidates())
				addSeeds();
		}
		if (!hasCandidates())
			addEdgeCandidates();
		// Corner shots set finished first, so pickBest will pick among them at random and planCell
		// is skipped.
		if (!hasCandidates()) {
			finished = true;
			addCornerCandidates();
		}
		hasCandidates();
		// Positioning shots toward a cell are added on top of the existing candidates, not in
		// place of them.
		if (!finished && hasCandidates())
			planCell();
	}

	//! \brief Selects the best cell and computes positioning shots towards it
	private void planCell() {
		// Ranking must come first because the loop below reads rankedCandidates.
		rankCandidates();
		
		// Pick the cell with the lowest cost
		int bestCell = bestCell(opponentMask);
		
		// Set board bounds
		setCellBounds(bestCell);

		// Each ranked candidate is copied so that the original stays in the list unchanged. A copy
		// that reaches the cell gets targetSlot 0 and is added as a separate candidate.
		for (int i = 0; i < rankedCandidates.length; i++) {
			UnitStats candidate2 = 
					rankedCandidates[i].copyStats();
			if (searchCell(candidate2, bestCell)) {
				candidate2.targetSlot = 0;
				addCandidate(candidate2);
			}
		}
	}

	private void seedFirst() {
		// In mode 3 the cue ball is placed at a random opening spot, offsetsB in mode 0 and
		// offsetsA otherwise, and the normal fallback shots are planned from there.
		if (PoolGame.isMode3()) {
			int layouts[][] = PoolGame.isMode0() ? offsetsB : offsetsA;
			int spot[] = 
				layouts[PoolGame.randomInt(0, layouts.length - 1)];
			// The spot is written to both PoolGame and board and is not restored, so the placement
			// remains after this call.
			PoolGame.ballPositions[0][0] = spot[0];
			PoolGame.ballPositions[0][1] = spot[1];
			board.ranges[0][0] = spot[0];
			board.ranges[0][1] = spot[1];
			PoolGame.ballPositions[0][2] = 78692;
			addSeeds();
			if (!hasCandidates())
				addEdgeCandidates();
			planCell();
			hasCandidates();
		} else {
			int layouts[][] = 
				PoolGame.isMode0() ? offsetsB : offsetsA;
			int spot[] = 
				layouts[PoolGame.randomInt(0, layouts.length - 1)];
			// Otherwise an opening shot is aimed at the centre of the active ball nearest to ball
			// 0, found by a minimum-distance scan that starts from the int maximum.
			int i = -1;
			int j = 0x7fffffff;
			int ball = -1;
			while ((ball = MathUtil.nextBit(activeMask, ball)) != -1) {
				int dist;
				if ((dist = VectorMath.distance(
						board.ranges[ball], board.ranges[0])) < j) {
					i = ball;
					j = dist;
				}
			}

			UnitStats firstCandidate = newCandidate(i, i, 
					-1, -1, 0, 0, 0, board.ranges[i]);
			// Picks a side spin of -65536, 0 or 65536: a first draw of 1 and a second of -1 gives
			// -1 << 16, and a first draw of -1 followed by 1 gives -(-1 << 16) = 65536.
			firstCandidate.col = 
				PoolGame.randomInt(-1, 1) >= 0 ? PoolGame
						.randomInt(-1, 1) << 16
						: -(-PoolGame.randomInt(-1, 1) << 16);
			firstCandidate.power = PoolGame.randomBreakPower();
			firstCandidate.cornerPos[0] = spot[0];
			firstCandidate.cornerPos[1] = spot[1];
			// The opening candidate is added directly with its random power and no strength
			// search; cornerPos carries the chosen spot.
			firstCandidate.setFlag(2);
			addCandidate(firstCandidate);
		}
	}

	/**
	 * Looks for the active ball with the fewest open pockets whose cue placement spot is on the
	 * table and not occupied by another ball. Among balls with the same count, the one closest to
	 * its pocket's flat point wins. It then tries three cue placements behind that ball.
	 */
	private void tryAlignOpening() {
		int i = -1;
		int j = -1;
		int k = -1;
		// l holds the open-pocket count of the best ball so far; starting at 6 rules out balls
		// with more than 6 open pockets.
		int l = 6;
		int bestDist = 0x7fffffff;
		int bestPos[] = new int[2];
		// Trials move ball 0 in both PoolGame and board, so its position is saved here and
		// restored after the loop.
		savedPos[0] = PoolGame.ballPositions[0][0];
		savedPos[1] = PoolGame.ballPositions[0][1];
		savedPos[2] = PoolGame.ballPositions[0][2];
		while ((i = MathUtil.nextBit(activeMask,
				i)) != -1) {
			int sides;
			int sideCount;
			// A ball with fewer open pockets than the current best is taken at any distance, and
			// an equal count needs a shorter distance. For example, a 2-pocket ball replaces a
			// 3-pocket one even when it is farther away.
			if ((sideCount = MathUtil.bitCount(sides = board.getOpenPockets(i))) > l)
				continue;
			int side = -1;
			while ((side = MathUtil.nextBit(sides, side)) != -1) {
				int dist;
				if ((dist = VectorMath.distance(
						CollisionGeometry.flatPoints[side], board.ranges[i])) >= bestDist
						&& sideCount >= l)
					continue;
				board.computeAimPoint(tmpPos, i, side, 3);
				// The placement spot comes from computeAimPoint with mode 3 and must lie inside
				// the inner bounds and clear of other balls.
				if (CollisionGeometry.withinInnerBounds(tmpPos)
						&& PoolGame.findOverlappingBall(
								board.ranges, tmpPos, board.activeMask,
								1 << i) == -1) {
					l = sideCount;
					j = i;
					k = side;
					bestDist = dist;
					bestPos[0] = tmpPos[0];
					bestPos[1] = tmpPos[1];
				}
			}
		}
		if (j != -1) {
			for (int attempt = 0; attempt < 3; attempt++) {
				UnitStats candidate1;
				(candidate1 = new UnitStats()).kind = 1;
				candidate1.col = 0;
				board.computeAimPoint(candidate1.targetPos, 
						j, k, 1);
				VectorMath.subtract(tmpDir, board.ranges[j],
						CollisionGeometry.pocketAimPoints[k]);
				VectorMath.normalize(tmpDir, tmpDir);
				// Rotate the direction slightly to either side
				if (attempt == 0) {
					// Attempt 0 and attempt 2 combine the base direction with sines of two fixed
					// arguments; attempt 1 keeps the direction unchanged. Each direction gives one
					// placement.
					int cosArg = 4849664;
					int sinArg = 655360;
					tmpVec[0] = MathUtil.mul(tmpDir[0], MathUtil.sin(cosArg)) - MathUtil.mul(tmpDir[1], MathUtil.sin(sinArg));
					tmpVec[1] = MathUtil.mul(tmpDir[0], MathUtil.sin(sinArg)) + MathUtil.mul(tmpDir[1], MathUtil.sin(cosArg));
				} else
				if (attempt == 1) {
					tmpVec[0] = tmpDir[0];
					tmpVec[1] = tmpDir[1];
				} else
				if (attempt == 2) {
					int cosArg = 20316160;
					int sinArg = 16121856;
					tmpVec[0] = MathUtil.mul(tmpDir[0], MathUtil.sin(cosArg)) - MathUtil.mul(tmpDir[1], MathUtil.sin(sinArg));
					tmpVec[1] = MathUtil.mul(tmpDir[0], MathUtil.sin(sinArg)) + MathUtil.mul(tmpDir[1], MathUtil.sin(cosArg));
				}
				// Ball 0 is placed 472155 from the ball along the chosen direction, which comes
				// from the ball position minus the pocket aim point.
				VectorMath.addScaled(candidate1.cornerPos, 
						board.ranges[j], tmpVec, 472155);
				candidate1.setFlag(2);
				candidate1.secondSlot = (short)j;
				candidate1.mainSlot = (short)j;
				candidate1.pocket = (short)k;
				candidate1.targetSlot = -1;
				candidate1.spinType = 0;
				// searchDirection simulates from ball 0's stored position, so ball 0 must be moved
				// to the trial spot before the search.
				PoolGame.ballPositions[0][0] = candidate1.cornerPos[0];
				PoolGame.ballPositions[0][1] = candidate1.cornerPos[1];
				board.ranges[0][0] = candidate1.cornerPos[0];
				board.ranges[0][1] = candidate1.cornerPos[1];
				PoolGame.ballPositions[0][2] = 78692;
				if (searchDirection(candidate1))
					addCandidate(candidate1);
			}

		}
		// Restores ball 0; board.ranges holds only two coordinates here, while PoolGame also gets
		// back the third.
		PoolGame.ballPositions[0][0] = savedPos[0];
		PoolGame.ballPositions[0][1] = savedPos[1];
		PoolGame.ballPositions[0][2] = savedPos[2];
		board.ranges[0][0] = savedPos[0];
		board.ranges[0][1] = savedPos[1];
	}

	private void tryNeighbors() {
		// Tries the eight neighbour spots around each active ball as cue placements. It stops once
		// the list holds 5 candidates, counting ones added before this call.
		int spot[] = new int[2];
		int i = -1;
		int j = 0;
		int saved[];
		(saved = new int[3])[0] = PoolGame.ballPositions[0][0];
		saved[1] = PoolGame.ballPositions[0][1];
		saved[2] = PoolGame.ballPositions[0][2];
		while (candidates.size() < 5 && (i = MathUtil.nextBit(activeMask,
				i)) != -1) {
			for (int k = 0; k < neighborOffsets.length; k++) {
				VectorMath.add(spot, board.ranges[i],
						neighborOffsets[k]);
				// A spot must be inside the inner bounds and must not overlap any ball other than
				// ball i.
				if (!CollisionGeometry.withinInnerBounds(spot)
						|| PoolGame.findOverlappingBall(
								board.ranges, spot, board.activeMask, 
								1 << i) != -1)
					continue;
				// Ball 0 is moved to the spot so that buildSeedCandidate simulates from there;
				// cornerPos records the spot for the shot.
				PoolGame.ballPositions[0][0] = spot[0];
				PoolGame.ballPositions[0][1] = spot[1];
				PoolGame.ballPositions[0][2] = 78692;
				board.ranges[0][0] = spot[0];
				board.ranges[0][1] = spot[1];
				UnitStats seedCandidate;
				if ((seedCandidate = buildSeedCandidate(
						i)) != null) {
					seedCandidate.cornerPos[0] = spot[0];
					seedCandidate.cornerPos[1] = spot[1];
					seedCandidate.setFlag(2);
					addCandidate(seedCandidate);
				}
				if (candidates.size() >= 5)
					break;
			}
		}
		// Ball 0 is put back to where it was before any trial.
		PoolGame.ballPositions[0][0] = saved[0];
		PoolGame.ballPositions[0][1] = saved[1];
		PoolGame.ballPositions[0][2] = saved[2];
		board.ranges[0][0] = saved[0];
		board.ranges[0][1] = saved[1];
	}

	/*
	 *  Iterates over the members of a mask, starting after b.
	 *  Returns -1 when there are no more.
	 */
	public final int nextBit(int a, int b) { 
		// Only delegates to MathUtil.nextBit; refine uses it to walk masks.
		return MathUtil.nextBit(a, b);
	}

	/*
	 *  Refine the best rated shots with possible targets and scan up the energy spectrum
	 */
	public final boolean refine() {
		// For each ranked candidate, a scratch board is made with the potted ball removed.
		// Follow-up candidates for target balls and their open pockets are then searched with
		// searchSlot and added.
		boolean added = false;		
		for (int movNum = 0; movNum < rankedCandidates.length; movNum++) {
			UnitStats current = rankedCandidates[movNum];
			int origRange = board.activeMask;
			
			// Copy the board state
			scratchState.copyRanges(board.ranges);
			// ..without the candidate's own ball
			int newRange = origRange & (~(1 << current.mainSlot));
			
			// simulate later checks the cue's final path on scratchState, so the mask must drop
			// mainSlot before any searchSlot call.
			scratchState.activeMask = newRange;			
			int newNewRange = rules.targetsForPlayer(newRange, current.mainSlot) & newRange;
			
			// For each ball that can move
			int indexA = -1;
			// countdown limits how many target balls with at least one open pocket are expanded;
			// with minCount 1 only the first such ball is used. tries stops the walk after 3
			// additions, but it is checked only here, so one ball can add more than 3.
			int countdown = minCount;
			int tries = 3;
			while ((indexA = nextBit(newNewRange, indexA)) != -1
					&& countdown > 0 && tries > 0) {
				
				// Find the sides of that ball that can move.
				int newLiveSides = scratchState.getOpenPockets(indexA);
				// Balls with no open pockets are passed over without using up countdown.
				if (newLiveSides != 0)
					countdown--;

				// For each such side
				int indexB = -1;
				while ((indexB = MathUtil.nextBit(newLiveSides, indexB)) != -1) {
					// For each remaining spin type
					
					for (int spinType = current.spinType; spinType < 4; spinType++) {
						
						/*
						 * Copy main candidate and add info about 
						 * target, side of attack and spin type
						 */ 
						
						UnitStats finalStats = current.copyStats();
						// Each copy gets its own target, pocket and spin type; spin types start at
						// the candidate's own spinType and go up to 3.
						finalStats.targetSlot = (short)indexA;
						finalStats.nextPocket = (short)indexB;
						finalStats.spinType = (short)spinType;
						// tries drops only when the strength search succeeds and addCandidate also
						// accepts the copy.
						if (searchSlot(finalStats) && addCandidate(finalStats)) {
							tries--;
							added = true;
						}
					}

				}
			}
			
		}
		return added;
	}

	/*
	 * Tells whether any candidates have been generated so far
	 */
	public final boolean hasCandidates() {
		return !candidates.isEmpty();
	}
	/*
	 * Insert a new candidate into the plan
	 */
	public final boolean addCandidate(UnitStats candidate1) {
		
		// Rate it
		candidate1.computeScore(board);
		
		// reject low score candidates
		if (!PoolGame.isMode4()
				&& candidate1.score > scoreLimit + 10
				&& !candidate1.isSafety())
			return false;
		
		/* Jog the limit to the new shot */
		scoreLimit = candidate1.score;
		
		// Evaluate the resulting position
		candidate1.evaluate(board, distanceScale, lastIndex);
		// And put it in the planner container
		candidates.addElement(candidate1);
		// Reaching here means the score passed the check above. With a limit of 40, a score of 48
		// passes (48 <= 50) and becomes the new limit; 55 is refused unless the candidate is a
		// safety or mode 4 is on.
		return true;
	}

	//! \brief Pick randomly among all candidate shots
	public final UnitStats pickRandom() {
		// An empty list gives null here.
		if (candidates.isEmpty())
			return null;
		else {
			int i = PoolGame.randomInt(0, candidates.size() - 1);
			return (UnitStats) candidates.elementAt(i);
		}
	}

	// pick best 
	public final UnitStats pickBest() {
		// After corner fallbacks the stages are not compared.
		if (finished)
			return pickRandom();

		// Find candidate of highest quality
		int bestStage = -1;
		UnitStats best = null;
		for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
			UnitStats candidate2;
			if ((candidate2 = (UnitStats)candidates.elementAt(candidateIndex)).stage > bestStage) {
				bestStage = candidate2.stage;
				best = candidate2;
			}
		}

		// Only direct shots (kind 1) record their target; addCandidate passes it to evaluate on
		// later calls.
		if (best != null && best.kind == 1)
			lastIndex = best.targetSlot;
		return best;
	}

	/**
	 * True only when the cue ball lies within limits for ball p1 and pocket p2 and nothing blocks
	 * its path to the aim point.
	 */
	private boolean isSafeStep(int p1, int p2) {
		if (!board.isWithinLimits(board.ranges[0], p1, p2))
			return false;
		board.computeAimPoint(tmpPos, p1, p2, 1);
		if (board.findBlockingBall(board.ranges[0], tmpPos, p1) != -1)
			return false;
		return true;
	}

	// Vertical spin for the shot, by spin type
	private int computeSpinY(int[] p1, int p2, int p3) {
		// Spin type 0 gives 0, type 2 gives -49152 and type 3 gives 49152. Type 1 divides a
		// stunSpin value, built from power and cue distance, by power, and uses -49152 when the
		// quotient is below -65536: -70000 becomes -49152, while -30000 is kept.
		int i = 0;
		switch (p3) {
		case 1: {
			int dist = VectorMath.distance(p1, board.ranges[0]);
			int reach = MathUtil.mul(p2, 13107200);
			if ((i = MathUtil.div(MathUtil.stunSpin(reach, dist), p2)) < -65536) {
				i = -49152;
				break;
			}
			break;
		}
		case 2:
			i = -49152;
			break;
		case 3:
			i = 49152;
			break;
		}
		return i;
	}

	/**
	 * True when ai1 is lower than ai on both coordinates, or when ai1 is not lower on coordinate 1
	 * but is greater on coordinate 0.
	 */
	private boolean isBefore(int ai[], int ai1[]) {
		if (ai1[1] < ai[1]) {
			if (ai1[0] < ai[0])
				return true;
		}
		else
		if (ai1[0] > ai[0])
			return true;
		return false;
	}

	/**
	 * Produces two points beside ball ballIdx, each offset 141001 perpendicular to the line from
	 * point to the ball. isBefore decides which of the two gets slot 0, and the slot given the
	 * (-y, x) offset gets sign -65536.
	 */
	private void fillNormals(int point[], int ballIdx, int signs[],
			int out[][]) {
		VectorMath.subtract(scratchVec, board.ranges[ballIdx],
				point);
		VectorMath.normalize(scratchVec, scratchVec);
		VectorMath.scale(scratchVec, scratchVec, 141001);
		int k = !isBefore(board.ranges[ballIdx], point) ? 1 : 0;
		perpBuf[0] = -scratchVec[1];
		perpBuf[1] = scratchVec[0];
		VectorMath.add(perpBuf, perpBuf, board.ranges[ballIdx]);
		out[k][0] = perpBuf[0];
		out[k][1] = perpBuf[1];
		signs[k] = -65536;
		// The other slot gets the opposite perpendicular and sign 65536.
		int l = 1 - k;
		perpBuf[0] = scratchVec[1];
		perpBuf[1] = -scratchVec[0];
		VectorMath.add(perpBuf, perpBuf, board.ranges[ballIdx]);
		out[l][0] = perpBuf[0];
		out[l][1] = perpBuf[1];
		signs[l] = 65536;
	}

	/**
	 * Tries each side point of ball j in order and returns the first kind 5 shot that trySeed
	 * accepts; returns null if both are blocked or fail.
	 */
	private UnitStats buildSeedCandidate(int j) {
		fillNormals(board.ranges[0], j, spinSigns, pairBuf);
		for (int k = 0; k < 2; k++) {
			if (board.findBlockingBall(board.ranges[0], pairBuf[k], j) != -1)
				continue;
			UnitStats candidate1;
			(candidate1 = new UnitStats()).targetPos[0] = pairBuf[k][0];
			candidate1.targetPos[1] = pairBuf[k][1];
			// The side's sign becomes the row spin, so the spin matches the side being aimed at.
			candidate1.row = spinSigns[k];
			candidate1.mainSlot = (short)j;
			candidate1.pocket = -1;
			candidate1.targetSlot = -1;
			candidate1.kind = 5;
			candidate1.spinType = 0;
			if (trySeed(candidate1))
				return candidate1;
		}

		return null;
	}

	/**
	 * Adds at most one seed shot per active ball.
	 */
	private void addSeeds() {
		int i = -1;
		while ((i = MathUtil.nextBit(activeMask,
				i)) != -1) {
			UnitStats candidate1;
			if ((candidate1 = buildSeedCandidate(
					i)) != null)
				addCandidate(candidate1);
		}

	}

	/**
	 * Mirrors each of a ball's two side points across each of the four sides, so each active ball
	 * can give up to 8 kind 6 cushion shots.
	 */
	private void addEdgeCandidates() {
		int i = -1;
		while ((i = MathUtil.nextBit(activeMask,
				i)) != -1) {
			fillNormals(board.ranges[0], i, spinSigns, pairBuf);
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 4; k++) {
					tmpPair[0] = pairBuf[j][0];
					tmpPair[1] = pairBuf[j][1];
					// pairBuf is copied into tmpPair each time, so each side mirrors the
					// unreflected point.
					CollisionGeometry.reflectOffSide(tmpPair, k);
					UnitStats candidate1;
					(candidate1 = new UnitStats()).targetPos[0] = tmpPair[0];
					candidate1.targetPos[1] = tmpPair[1];
					candidate1.mainSlot = (short)i;
					candidate1.secondSlot = (short)i;
					candidate1.cushion = (short)k;
					candidate1.pocket = -1;
					candidate1.targetSlot = -1;
					candidate1.kind = 6;
					candidate1.row = 0;
					if (trySeed(candidate1))
						addCandidate(candidate1);
				}

			}

		}

	}

	/**
	 * Corner shots mirror each active ball across two sides, one even-numbered and one
	 * odd-numbered, giving 8 pairs per ball. Each uses a fixed power of 49152 and is added only if
	 * ball 0 stays on the table.
	 */
	private void addCornerCandidates() {
		int i = -1;
		while ((i = MathUtil.nextBit(activeMask,
				i)) != -1) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					// The test keeps only pairs where one side is in {0, 2} and the other in {1,
					// 3}, for example (0, 1) or (3, 2); any other pair is skipped.
					if ((j != 0 && j != 2 || k != 1 && k != 3)
							&& ((j != 1 && j != 3) || k != 0 && k != 2))
						continue;
					tmpPair[0] = board.ranges[i][0];
					tmpPair[1] = board.ranges[i][1];
					CollisionGeometry.reflectOffSide(tmpPair, j);
					CollisionGeometry.reflectOffSide(tmpPair, k);
					// The mirrored point is dropped if it is within 25 of the pocket aim point for
					// its hexSector or if the cue path to it is blocked.
					int sector = CollisionGeometry.hexSector(tmpPair);
					if ((VectorMath.distance(
							tmpPair, CollisionGeometry.pocketAimPoints[sector])) > 25
							&& board.findBlockingBall(
									board.ranges[0], tmpPair, 0) == -1) {
						UnitStats cornerCandidate;
						(cornerCandidate = new UnitStats()).targetPos[0] = tmpPair[0];
						cornerCandidate.targetPos[1] = tmpPair[1];
						cornerCandidate.mainSlot = (short)i;
						cornerCandidate.secondSlot = (short)i;
						cornerCandidate.pocket = -1;
						cornerCandidate.targetSlot = -1;
						cornerCandidate.power = 49152;
						cornerCandidate.cushion = (short)j;
						cornerCandidate.kind = 7;
						cornerCandidate.row = 0;
						if (!collides(cornerCandidate))
							addCandidate(cornerCandidate);
					}
				}

			}

		}

	}

	public final boolean canReach(int origin[], int j, int start[],
			int dir[], int out[]) {
		// Builds a direction from two sines of angle j and intersects the line from origin along
		// it with the segment starting at start along dir.
		inputBuf[0] = MathUtil.sin(j);
		inputBuf[1] = MathUtil.sin(j + 0x400000);
		inputBuf[2] = 0;
		// Returns true only if the segments meet and the meeting point, written to out, lies
		// within the field.
		return CollisionGeometry.intersectSegment(out, origin, inputBuf, start, dir)
				&& CollisionGeometry.withinField(out);
	}

	public final boolean canReachAny(int from[], int to[],
			int origin[], int angleRange[], int out[]) {
		// Tries both bounding angles and stops at the first hit, leaving that point in out.
		VectorMath.subtract(scratchVec, to, from);
		VectorMath.normalize(scratchVec, scratchVec);
		for (int i = 0; i < 2; i++) {
			if (canReach(origin, angleRange[i], from, scratchVec, out))
				return true;
		}

		return false;
	}

	/*
	 * Simulates a positioning shot towards the current cell.
	 * Returns 1 if ball 0 stops close to the cell center, 2 if its path crossed the cell,
	 * 3 if the first ball hit is not the main one, 4 if ball 0 leaves the table
	 */
	public final int simulateWithCost(UnitStats p, int destIndex) {
		// Each call starts from a cleared shot state and ends with applySavedPositions, so
		// simulations do not change the board.
		rules.clearShotState();
		VectorMath.subtract(scratchVec, p.targetPos,
				PoolGame.ballPositions[0]);
		VectorMath.normalize(scratchVec, scratchVec);
		rules.initShot(scratchVec, p.power, p.row,
				p.col);
		// Ball 0 is stepped while moveBall returns -1 or -3; the next value is taken as the first
		// ball hit, and -2 means ball 0 stopped.
		int i = -1;
		while (i == -1 || i == -3)
			i = rules.moveBall(0, false);
		// A stop or any other first ball than mainSlot returns 3 here, before any further steps.
		if (i != p.mainSlot) {
			rules.applySavedPositions();
			return 3;
		}
		prevPos[0] = PoolGame.ballPositions[0][0];
		prevPos[1] = PoolGame.ballPositions[0][1];
		prevPos[2] = PoolGame.ballPositions[0][2];
		int k = 0;
		int l = 0;
		int i1 = 0;
		int j;
		do {
			j = rules.moveBall(0, false);
			curPos[0] = PoolGame.ballPositions[0][0];
			curPos[1] = PoolGame.ballPositions[0][1];
			curPos[2] = PoolGame.ballPositions[0][2];
			if (rules.isOffTable(0)) {
				rules.applySavedPositions();
				return 4;
			}
			// Flag 0 records that ball 0 passed near the flat point of its sector at some step.
			if (isNear(0, PoolGame.ballPositions[0]))
				p.setFlag(0);
			k += VectorMath.distance(curPos, prevPos);
			if (j > 0)
				l |= 1 << j;
			// Only the first crossing matters, so once it is marked 2 the grid is not tested
			// again.
			if (i1 == 0 && crossesGrid(prevPos, curPos))
				i1 = 2;
			prevPos[0] = curPos[0];
			prevPos[1] = curPos[1];
			prevPos[2] = curPos[2];
		} while (j != -2);
		p.basePos[0] = PoolGame.ballPositions[0][0];
		p.basePos[1] = PoolGame.ballPositions[0][1];
		p.cueTravel = k;
		p.hitMask = l;
		int dist;
		// A stop within 786432 of the cell centre returns 1. Otherwise the stop's cell cost may
		// become the new bestCost, with this power kept in bestIndex for searchCell.
		if ((dist = VectorMath.distance(
				PoolGame.ballPositions[0], cellCenter)) <= 786432) 
			i1 = 1;
		else
		if ((dist = costAt(PoolGame.ballPositions[0])) < bestCost) {
			bestCost = dist;
			bestIndex = p.power;
		}
		rules.applySavedPositions();
		return i1;
	}

	private int speedForStep(int guy) {
		// Divides the step, shifted left by 16, by 1835008, which is 28 shifted left by 16, so
		// step 14 gives half the value of step 28.
		return MathUtil.div(guy << 16, 1835008);
	}
	
	/*
	 * Binary search on the strength until the shot reaches its target
	 */
	private boolean searchSlot(UnitStats candidate1) {
		// Searches strength steps between a lower bound taken from the current power and a top of
		// 28. It stops at the first step whose simulation returns 1 and leaves power at the last
		// step tried.
		int high = 28;
		
		// Pockets 2 and 3 cap the search at step 14 instead of 28.
		if (candidate1.pocket == 2 || candidate1.pocket == 3)
			high = 14;
		
		// 0x1c0000 is the same factor as in speedForStep, so the current power is mapped back onto
		// a step.
		int low = MathUtil.mul(0x1c0000, candidate1.power) 
				>> 16;
		candidate1.power = speedForStep(low);
		// Spin is fixed once from the starting power and is not recomputed as power changes.
		candidate1.col = computeSpinY(candidate1.targetPos, 
				candidate1.power, candidate1.spinType);
		
		// Angle range and direction towards the target side
		int mid = low;
		// The angle range and aim point for the follow-up pocket are fixed for the whole search.
		edgeBuf[0] = board.getMinAngle(candidate1.targetSlot, candidate1.nextPocket);
		edgeBuf[1] = board.getMaxAngle(candidate1.targetSlot, candidate1.nextPocket);
		board.computeAimPoint(pathBuf, candidate1.targetSlot, candidate1.nextPocket, 1);
		
		int result;
		do {
			candidate1.power = speedForStep(mid);
			result = simulate(candidate1, pathBuf, edgeBuf);
			if (result == 1)
				return true;
			// Results 0, 3 and 4 raise low by depthStep; any other result other than 1 (in
			// practice 2, the cue ball passing near the aim point) lowers high by depthStep.
			if (result == 0)
				low = mid + depthStep;
			else 
			if (result == 3) 
				low = mid + depthStep;
			else 
			if (result == 4)
				low = mid + depthStep;
			else 
			if (result == 4)
				high = mid - depthStep;
			else high = mid - depthStep;
			// With low 10 and high 28, the first try is step 10. A 0 moves low to 12 and the next
			// try to 20; a 2 at 20 makes high 18 and the next try 15.
			mid = low + (high - low) / 2;
		} while (result != 1 && low < high);

		return false;
	}

	// Checks a placement candidate: 6 if it hits the main ball first
	public final int checkPlacement(UnitStats candidate1) {
		// Returns 3 if ball 0 stops without hitting anything, 7 if it hits another ball first, 4
		// if it leaves the table, and otherwise 6. Positions are restored every time.
		int i = 0;
		rules.clearShotState();
		VectorMath.subtract(scratchVec, candidate1.targetPos,
				PoolGame.ballPositions[0]);
		VectorMath.normalize(scratchVec, scratchVec);
		rules.initShot(scratchVec, candidate1.power, candidate1.row,
				candidate1.col);
		int first = -1;
		while (first == -1 || first == -3)
			first = rules.moveBall(0, false);
		if (first == -2) {
			rules.applySavedPositions();
			return 3;
		}

		if (first != candidate1.mainSlot) {
			rules.applySavedPositions();
			return 7;
		}
		
		if ((i = simulateSteps()) == 4) {
			rules.applySavedPositions();
			return 4;
		}
		
		// Flag 0 is set only on the success path, when ball 0 came near its sector's flat point.
		if (i == 8)
			candidate1.setFlag(0);
		
		rules.applySavedPositions();
		return 6;
	}

	/**
	 * Replays a pot: the first ball hit must be secondSlot. In a combo secondSlot must then hit
	 * mainSlot, and mainSlot must end off the table, which returns 5. Every other outcome returns
	 * 3 or 4.
	 */
	public final int checkMove(UnitStats candidate1) {
		rules.clearShotState();
		int i = 0;
		VectorMath.subtract(scratchVec, candidate1.targetPos,
				PoolGame.ballPositions[0]);
		VectorMath.normalize(scratchVec, scratchVec);
		rules.initShot(scratchVec, candidate1.power, candidate1.row,
				candidate1.col);
		int hit = -1;
		while (hit == -1 || hit == -3)
			hit = rules.moveBall(0, false);
		if (hit != candidate1.secondSlot) {
			rules.applySavedPositions();
			return 3;
		}
		if ((i = simulateSteps()) == 4) {
			rules.applySavedPositions();
			return 4;
		}
		if (i == 8)
			candidate1.setFlag(0);
		// basePos is the cue ball's rest point, taken before the other balls are stepped.
		candidate1.basePos[0] = PoolGame.ballPositions[0][0];
		candidate1.basePos[1] = PoolGame.ballPositions[0][1];
		// Balls are stepped one after another, so the cue ball has finished before the first
		// object ball starts moving.
		if (candidate1.secondSlot != candidate1.mainSlot) {
			for (hit = -3; hit == -3;) {
				hit = rules.moveBall(candidate1.secondSlot, 
						false);
			}

			if (hit != candidate1.mainSlot) {
				rules.applySavedPositions();
				return 4;
			}
		}
		hit = 0;
		while (hit != -2) 
			hit = rules.moveBall(candidate1.mainSlot, 
					false);
		// mainSlot still on the table means the pot failed.
		if (!rules.isOffTable(candidate1.mainSlot)) {
			rules.applySavedPositions();
			return 4;
		}
		rules.applySavedPositions();
		return 5;
	}

	/**
	 * Checks that step 14 pots the ball, then looks for the lowest step that does, starting at 4
	 * and rising by depthStep while the step is below 14. On success power is left at that step.
	 */
	private boolean searchDirection(UnitStats candidate1) {
		VectorMath.subtract(scratchVec, board.ranges[candidate1.mainSlot],
				CollisionGeometry.flatPoints[candidate1.pocket]);
		VectorMath.normalize(scratchVec, scratchVec);
		CollisionGeometry.polarAngle(scratchVec);
		int i = 0;
		int j = 0;
		int k = 4;
		int l = 14;
		// Spin is computed once from the step 14 power and kept through the search.
		candidate1.power = speedForStep(l);
		candidate1.col = 
			computeSpinY(candidate1.targetPos,
					candidate1.power, candidate1.spinType);
		int result = checkMove(candidate1);
		if (result != 5)
			return false;
		do {
			i = k;
			candidate1.power = speedForStep(i);
			result = checkMove(candidate1);
			if (result == 5)
				return true;
			// checkMove returns only 3, 4 or 5, so each failed try moves up by depthStep; with
			// depthStep 2 the tries are 4, 6, 8, 10 and 12.
			if (result == 3)
				k = i + depthStep;
			else 
			if (result == 4)
				k = i + depthStep;
			else 
			if (result == 4)
				return false;
		} while (result != 1 && k < l);
		return false;
	}

	public static final void configure(int b, int num, int den, int lim) {
		initialScore = b;
		// num is shifted left by 16; the default 655360 is 10 shifted left by 16. maxCandidates is
		// not changed here.
		distanceScale = num << 16;
		depthStep = den;
		minCount = lim;
	}

	/**
	 * Tests a square, not a circle: both axis distances from the sector's flat point must be under
	 * 472155.
	 */
	public final boolean isNear(int ballIdx, int pos[]) {
		// The sector is taken from the ball's current position, while pos is the point being
		// tested.
		int index = CollisionGeometry.hexSector(PoolGame.ballPositions[ballIdx]);
		int x = MathUtil.abs(pos[0] - CollisionGeometry.flatPoints[index][0]);
		int y = MathUtil.abs(pos[1] - CollisionGeometry.flatPoints[index][1]);
		if (x < 472155 && y < 472155)
			return true;
		return false;
	}

	// Runs ball 0 until it stops: 4 if it leaves the table, 8 if it came near its sector point, else 9
	public final int simulateSteps() {
		// Steps ball 0 until moveBall returns -2, for at most 100 steps. It returns 9 or 8 even if
		// the cap ends the loop, and it does not restore positions, which is left to the caller.
		int i = 0;
		int j = 9;
		int k = 100;
		for (; i != -2 && k-- > 0;) {
			i = rules.moveBall(0, false);
			if (rules.isOffTable(0))
				return 4;
			if (isNear(0, PoolGame.ballPositions[0]))
				j = 8;
		}
		return j;
	}

	/*
	 * Returns true if the shot sends ball 0 off the table
	 */
	public final boolean collides(UnitStats candidate1) {
		// Unlike the other checks, this does not look for a first hit; it runs ball 0 straight
		// through simulateSteps.
		boolean flag = false;
		rules.clearShotState();
		VectorMath.subtract(scratchVec, candidate1.targetPos,
				PoolGame.ballPositions[0]);
		VectorMath.normalize(scratchVec, scratchVec);
		rules.initShot(scratchVec, candidate1.power, candidate1.row,
				candidate1.col);
		if (simulateSteps() == 4)
			flag = true;
		rules.applySavedPositions();
		return flag;
	}

	// Simulates a given shot
	public final int simulate(UnitStats candidate, int aimPoint[], int angleRange[]) {
		// Replays a pot with a follow-up. Ball 0 must hit mainSlot first (else 3) and mainSlot
		// must end off the table (else 4). Then ball 0's remaining travel is stepped and scored
		// against the follow-up aim point, and positions are restored before returning.
		rules.clearShotState();
		VectorMath.subtract(scratchVec, candidate.targetPos,
				PoolGame.ballPositions[0]);
		VectorMath.normalize(scratchVec, scratchVec);
		rules.initShot(scratchVec, candidate.power, candidate.row,
				candidate.col);
		// Starting at -3 makes the loop run at least once.
		int i = -3;
		while (i == -1 || i == -3)
			i = rules.moveBall(0, false);
		// Hits the wrong ball
		if (i != candidate.mainSlot) {
			rules.applySavedPositions();
			return 3;
		}
		int j;
		// The object ball is stepped to rest before the cue ball's remaining motion is stepped.
		for (j = rules.moveBall(candidate.mainSlot, 
				false); j != -2; j = rules.moveBall(candidate.mainSlot, false));
		
		if (!rules.isOffTable(candidate.mainSlot)) {
			rules.applySavedPositions();
			return 4;
		}
		prevPos[0] = PoolGame.ballPositions[0][0];
		prevPos[1] = PoolGame.ballPositions[0][1];
		prevPos[2] = PoolGame.ballPositions[0][2];
		int k = 0;
		int l = 0;
		int i1 = 0;
		do {
			j = rules.moveBall(0, false);
			curPos[0] = PoolGame.ballPositions[0][0];
			curPos[1] = PoolGame.ballPositions[0][1];
			curPos[2] = PoolGame.ballPositions[0][2];
			if (rules.isOffTable(0)) {
				rules.applySavedPositions();
				return 4;
			}
			if (isNear(0, PoolGame.ballPositions[0]))
				candidate.setFlag(0);
			k += VectorMath.distance(curPos, prevPos);
			// Each positive result is a ball ball 0 touched; touching targetSlot sets flag 1.
			if (j > 0) {
				l |= 1 << j;
				if (j == candidate.targetSlot)
					candidate.setFlag(1);
			}
			int dist;
			// The first step whose segment meets one of the two angle rays from the aim point, at
			// a distance over 0x20000 and under 0x300000, marks the result 2.
			if (i1 == 0 && canReachAny(prevPos, curPos, aimPoint, angleRange,
					diffPos) && (dist = VectorMath.distance(diffPos, aimPoint)) < 0x300000
					&& dist > 0x20000)
				i1 = 2;
			prevPos[0] = curPos[0];
			prevPos[1] = curPos[1];
			prevPos[2] = curPos[2];
		} while (j != -2);

		candidate.basePos[0] = PoolGame.ballPositions[0][0];
		candidate.basePos[1] = PoolGame.ballPositions[0][1];
		candidate.cueTravel = k;
		candidate.hitMask = l;
		VectorMath.subtract(scratchVec, PoolGame.ballPositions[0],
				aimPoint);
		int length = VectorMath.normalize(scratchVec, scratchVec);
		int angle = CollisionGeometry.polarAngle(scratchVec);
		// Result 1 needs the rest point to be within 0x300000 of the aim point and inside the
		// angle range, with a clear path on scratchState, where the potted ball is already
		// removed.
		if (length < 0x300000 && board.isInRange(angle, angleRange[0], angleRange[1])
				&& scratchState.findBlockingBall(candidate.basePos, aimPoint,
						candidate.targetSlot) == -1)
			i1 = 1;
		rules.applySavedPositions();
		return i1;
	}

	private void setCellBounds(int i) {
		int column = i % 4;
		int row = i / 4;
		// Cells are squares 786432 wide, with the grid's lower corner at (-1599661, -3044517).
		// Cell 5 is column 1 and row 1, so gridMin is (-813229, -2258085).
		gridMin[0] = (column * 786432) - 1599661;
		gridMin[1] = row * 786432 - 3044517;
		gridMax[0] = gridMin[0] + 786432;
		gridMax[1] = gridMin[1] + 786432;
	}

	private void setCellCenter(int i) {
		setCellCenterXY(i % 4, i / 4);
	}

	private void setCellCenterXY(int column, int row) {
		// 393216 is half a cell, so column 0 and row 0 centre on (-1206445, -2651301).
		cellCenter[0] = (column * 786432) - 1599661 + 393216;
		cellCenter[1] = row * 786432 - 3044517 + 393216;
	}

	private int costAt(int pos[]) {
		// 0xc0000 equals the cell size 786432. A position (0, 0) falls in column 2 and row 3, cell
		// 14, whose bounds from setCellBounds contain it.
		int i = MathUtil.div(
				1599661 + pos[0], 0xc0000) >> 16;
		int j = MathUtil.div(
				3044517 + pos[1], 0xc0000) >> 16;
		// Positions off the grid are clamped into the edge cells, so costAt always reads one of
		// the 32 entries.
		if (i < 0)
			i = 0;
		else 
		if (i >= 4)
			i = 3;
		if (j < 0)
			j = 0;
		else
		if (j >= 8)
			j = 7;
		return cellCost[i + j * 4];
	}

	/**
	 * Sums, for every ball in mask i, a term that falls as the ball gets farther from the cell
	 * centre, plus 10 per open pocket for which the centre is within limits. bestCell keeps the
	 * lowest sum.
	 */
	private int evaluateCell(int i, int j, int k) {
		int ball = -1;
		int value = 0;
		setCellCenterXY(j, k);
		// Dividing by this factor scales closeness to a fraction of it before the 5x weight.
		int unboundedScaledFactor = 6089035;
		while ((ball = MathUtil.nextBit(i, ball)) != -1) {
			int ballPos[];
			int closeness = MathUtil.div(unboundedScaledFactor
					- VectorMath.distance(
							ballPos = board.ranges[ball],
							cellCenter), unboundedScaledFactor);
			// Negative products are negated before the shift so the result truncates toward zero:
			// -98304 gives -1, not the -2 a plain >> 16 would give.
			value += MathUtil.mul(
					5 * 65536, closeness) < 0 ? -(-MathUtil.mul(
							5 * 65536, closeness) >> 16)
							: MathUtil.mul(5 * 65536, closeness) >> 16;
			int pockets = board.getOpenPockets(ball);
			int pocket = -1;
			// The pocket term reuses ballPos and cellCenter from the closeness step.
			while ((pocket = MathUtil.nextBit(pockets, pocket)) != -1)
				if (board.isWithinLimits(cellCenter,
						ball, pocket)) {
					int sideCloseness = MathUtil.div(
							6 * 1048576 - VectorMath.distance(
									cellCenter, ballPos), 
							6 * 1048576);
					value += MathUtil.mul(10 * 65536, 
							sideCloseness) < 0 ? -(-MathUtil.mul(
									10 * 65536, sideCloseness) >> 16)
									: MathUtil.mul(10 * 65536, sideCloseness) >> 16;
				}
		}
		return value;
	}

	/**
	 * Rejects segments that lie wholly on one side of the cell. Otherwise it tests the four edges
	 * with lineIntersectT, which must return a distance from 0 up to, but not including, one cell
	 * length.
	 */
	private boolean crossesGrid(int from[], int to[]) {
		if (from[0] < gridMin[0] && to[0] < gridMin[0])
			return false;
		if (from[0] >= gridMax[0] && to[0] >= gridMax[0])
			return false;
		if (from[1] < gridMin[1] && to[1] < gridMin[1])
			return false;
		if (from[1] >= gridMax[1] && to[1] >= gridMax[1])
			return false;
		// Each edge is tested from gridMin or gridMax along an axis direction.
		VectorMath.subtract(scratchVec, to, from);
		VectorMath.normalize(scratchVec, scratchVec);
		int l;
		if (
				(l = CollisionGeometry.lineIntersectT(gridMin,
						dirRight, from, scratchVec)) >= 0 && l < 786432)
			return true;
		if (
				(l = CollisionGeometry.lineIntersectT(gridMin,
						dirUp, from, scratchVec)) >= 0 && l < 786432)
			return true;
		if (
				(l = CollisionGeometry.lineIntersectT(gridMax,
						dirLeft, from, scratchVec)) >= 0 && l < 786432)
			return true;
		return 
		(l = CollisionGeometry.lineIntersectT(gridMax,
				dirDown, from, scratchVec)) >= 0
				&& l < 786432;
	}

	/**
	 * Fills every entry of cellCost and returns the cheapest cell. Columns are scanned outermost,
	 * so in a tie cell 0 wins over cell 4 and cell 4 over cell 1.
	 */
	private int bestCell(int i) {
		int j = -1;
		int k = 0x7fffffff;
		for (int column = 0; column < 4; column++)
			for (int row = 0; row < 8; row++) {
				// Index layout matches costAt and setCellBounds: column + row * 4.
				int index = column + (row << 2);
				int cost = evaluateCell(i, column, row);
				setCellBounds(index);
				cellCost[index] = cost;
				if (cost < k) {
					j = index;
					k = cost;
				}
			}

		return j;
	}

	/**
	 * Searches strength steps so that ball 0 stops in the chosen cell, while tracking the cheapest
	 * cell reached on the way.
	 */
	private boolean searchCell(UnitStats candidate1, int cellIndex) {
		setCellBounds(cellIndex);
		setCellCenter(cellIndex);
		// A stop counts only if its cell cost is below 100.
		bestCost = 100;
		bestIndex = -1;
		int i = 14;
		// The lower step starts 2 above the step mapped from the current power, and the top is 14.
		int v = (MathUtil.mul(0x1c0000, candidate1.power) >> 16) + 2;
		candidate1.power = speedForStep(v);
		candidate1.col = 0;
		int mid = v;
		int result;
		do {
			candidate1.power = speedForStep(mid);
			result = simulateWithCost(candidate1, cellIndex);
			// On success power is set from bestIndex, the power of the cheapest stop seen, not
			// necessarily the step that returned 1.
			if (result == 1) {
				candidate1.leaveCost = MathUtil.clamp(bestCost, 0, initialScore);
				candidate1.power = 13107 + bestIndex;
				return true;
			}
			// Results 0 and 3 raise the lower bound by depthStep, 4 lowers the top by depthStep,
			// and 2 lowers it by 1.
			if (result == 0)
				v = mid + depthStep;
				else 
				if (result == 3) 
					v = mid + depthStep;
				else 
				if (result == 4)
					i = mid - depthStep;
				else i = mid - 1;
			
			mid = v + (i - v) / 2;
		} while (result != 1 && v < i);

		// If no step stopped in the cell, the cheapest stop under 100 still makes the shot usable.
		if (bestCost < 100) {
			candidate1.power = 13107 + bestIndex;
			candidate1.leaveCost = MathUtil.clamp(bestCost, 0, initialScore);
			return true;
		}
		return false;
	}

	/**
	 * Checks that step 16 gives a placement hit (6), then searches upward from step 3 by depthStep
	 * for the lowest step that does.
	 */
	private boolean trySeed(UnitStats candidate1) {
		int i = 0;
		int i1 = 3;
		int j1 = 16;
		candidate1.power = speedForStep(j1);
		candidate1.col = 0;
		// A first try at step 16 that returns anything but 6 rejects the seed at once.
		int l = checkPlacement(candidate1);
		if (l != 6)
			return false;
		do {
			i = i1;
			candidate1.power = speedForStep(i);
			l = checkPlacement(candidate1);
			if (l == 6)
				return true;
			// Hitting the wrong ball first (7) or leaving the table (4) ends the search.
			if (l == 7)
				return false;
			// Stopping short (3) moves to the next step; with depthStep 2 the tries are 3, 5, 7
			// and so on while the step is below 16.
			if (l == 3)
				i1 = i + depthStep;
			else 
			if (l == 10)
				i1 = i + depthStep;
			else 
			if (l == 4)
				return false;
		} while (l != 1 && i1 < j1);
		return false;
	}
}
