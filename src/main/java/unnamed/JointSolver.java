/*
 * Works out lazily, for each of up to 16 balls, which of six pockets it can reach unblocked and
 * the angle window for each. applyState and copyRanges load positions and clear cached bits in
 * computedMask, and the getters call computeStatus for any uncached ball. computeStatus measures
 * each pocket aim point, packs a window into packedRanges and casts a ray for blockers. linkMask
 * records which ball blocked which, so moving a blocker clears only its dependants.
 */
package unnamed;

// per ball: angle windows towards the six pockets and which of them are blocked by other balls
public final class JointSolver {
	/**
	 * Default window per pocket, used as is when the ball lies within 327680 of the aim point;
	 * angles wrap at 16<<20.
	 */
	public static final int[][] limits = {
		{ 2<<20, 10<<20 },
		{ 6<<20, 14<<20 },
		{ 14<<20, 14<<20 },
		{ 6<<20, 18<<20 },
		{ 14<<20, 6<<20 },
		{ 14<<20, 14<<20 }
	};
	/**
	 * Scratch vectors shared by all instances and overwritten by most methods here.
	 */
	private static int[] tmpA = new int[2];
	private static int[] tmpB = new int[2];
	public int[][] ranges = new int[16][2];
	public int activeMask;
	/**
	 * Entry pocket*16+ball holds the min angle shifted right by 8 in the high 16 bits and the max
	 * angle shifted right by 8 in the low 16 bits.
	 */
	private int[] packedRanges = new int[96];
	private int pottableMask = 0;
	private byte[] openPockets = new byte[16];
	private int computedMask;
	public int[] linkMask = new int[16];

	public final void applyState(int[][] states, int changedMask, int activeMask) {
		int i = -1;
		while ((i = MathUtil.nextBit(changedMask, i)) != -1) {
			this.ranges[i][0] = states[i][0];
			this.ranges[i][1] = states[i][1];
		}
		this.activeMask = activeMask;
		// A moved active ball other than 0 may block any ray, so all caches are dropped; otherwise
		// only balls recorded as blocked by a changed ball are invalidated.
		if (MathUtil.bitCount(changedMask & activeMask & ~1) > 0) {
			this.computedMask = 0;
			this.pottableMask = 0;
		} else {
			i = 0;
			while ((i = MathUtil.nextBit(changedMask, i)) != -1) {
				int links;
				if ((links = this.linkMask[i]) > 0) {
					int j = -1;
					while ((j = MathUtil.nextBit(links, j)) != -1) {
						this.computedMask &= ~(1 << j);
						this.pottableMask &= ~(1 << j);
					}
				}
			}
		}
		i = 0;
	}

	public final void copyRanges(int[][] ranges) {
		for (int i = 0; i < ranges.length; i++) {
			this.ranges[i][0] = ranges[i][0];
			this.ranges[i][1] = ranges[i][1];
		}
		this.computedMask = 0;
		this.pottableMask = 0;
	}

	public final boolean isInRange(int value, int min, int max) {
		if (min > max) {
			int offset = (16<<20) - min;
			int wrapped;
			// The window crosses the wrap point: shift min to 0, mask into one turn, then compare.
			// Example min 14<<20, max 2<<20, value 15<<20: offset 2<<20, shifted value 1<<20,
			// limit 4<<20, so true.
			if ((wrapped = value + offset & 0xFF0000) >= 0 && wrapped <= max + offset) {
				return true;
			}
			return false;
		}
		if (value >= min && value <= max) {
			return true;
		}
		return false;
	}

	public final int getOpenPockets(int ball) {
		if ((this.computedMask & 1 << ball) == 0) {
			this.computeStatus(ball);
		}
		return this.openPockets[ball];
	}

	public final int getMinAngle(int ball, int pocket) {
		if ((this.computedMask & 1 << ball) == 0) {
			this.computeStatus(ball);
		}
		// The packing drops the low 8 bits, so the result is a multiple of 256.
		return ((this.packedRanges[pocket * 16 + ball] & 0xFFFF0000) >> 16 & 0xFFFF) << 8;
	}

	public final int getMaxAngle(int ball, int pocket) {
		if ((this.computedMask & 1 << ball) == 0) {
			this.computeStatus(ball);
		}
		return (this.packedRanges[pocket * 16 + ball] & 0xFFFF) << 8;
	}

	public final int getPottableMask(int mask) {
		if ((this.computedMask & mask) != mask) {
			int i = -1;
			while ((i = MathUtil.nextBit(mask, i)) != -1) {
				this.computeStatus(i);
			}
		}
		return this.pottableMask & mask;
	}

	public final int getUnpottableMask(int mask) {
		return mask ^ this.getPottableMask(mask);
	}

	public final boolean isWithinLimits(int[] point, int ball, int pocket) {
		this.computeAimPoint(tmpB, ball, pocket, 1);
		VectorMath.subtract(tmpA, point, tmpB);
		if (this.isInRange(CollisionGeometry.polarAngle(tmpA), this.getMinAngle(ball, pocket), this.getMaxAngle(ball, pocket))) {
			return true;
		}
		return false;
	}

	public final boolean compareLimit(int type, int ball) {
		switch (type) {
			case 0:
				if (this.ranges[0][0] > this.ranges[ball][0]) {
					return true;
				}
				return false;
			case 1:
				if (this.ranges[0][1] < this.ranges[ball][1]) {
					return true;
				}
				return false;
			case 2:
				if (this.ranges[0][0] < this.ranges[ball][0]) {
					return true;
				}
				return false;
			case 3:
				if (this.ranges[0][1] > this.ranges[ball][1]) {
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	public final void computeStatus(int ball) {
		if ((this.computedMask & 1 << ball) != 0) {
			return;
		}
		this.openPockets[ball] = 0;
		int[] range = this.ranges[ball];
		for (int side = 0; side < 6; side++) {
			int dist;
			int[] point = CollisionGeometry.pocketAimPoints[side];
			// Pockets 2 and 3 have a shorter reach and also need the approach angle to fall inside
			// a fixed window.
			if ((dist = VectorMath.distance(range, point)) <= (side != 2 && side != 3 ? 6<<20 : 5505024)) {
				VectorMath.subtract(tmpA, range, point);
				int angle = CollisionGeometry.polarAngle(tmpA);
				if ((side != 2 || angle >= 1376256 && angle <= 7012352) && (side != 3 || angle <= 15400960 && angle >= 9764864)) {
					int min = JointSolver.limits[side][0];
					int max = JointSolver.limits[side][1];
					int scale;
					// Past 327680 the window centres on the real angle; scale falls linearly from
					// 3604480 at that distance to 0 at 3932160 and stays 0 beyond, which narrows
					// the spread to 2752512.
					if (dist > 327680) {
						scale = 0;
						if (dist <= 3932160) {
							scale = MathUtil.min(3604480 - (dist - 327680), 3604480);
						}
						int spread = MathUtil.mul(scale, 1441792) + 2752512;
						min = (16<<20) + angle - spread & 0xFF0000;
						max = angle + spread & 0xFF0000;
					}
					this.packedRanges[side * 16 + ball] = (min & 0xFFFF00) >> 8 << 16 | (max & 0xFFFF00) >> 8;
					this.computeAimPoint(tmpB, ball, side, 1);
					int neighbor;
					// Ball 0 never counts as a blocker. A clear ray opens the pocket; otherwise
					// the blocker's linkMask remembers this ball.
					if ((neighbor = this.findBlockingBall(range, point, 0)) == -1) {
						this.openPockets[ball] |= 1 << side;
						this.pottableMask |= 1 << ball;
					} else {
						this.linkMask[neighbor] |= 1 << ball;
					}
				}
			}
		}
		this.computedMask |= 1 << ball;
	}

	public final int findBlockingBall(int[] from, int[] to, int exclude) {
		VectorMath.subtract(tmpA, to, from);
		VectorMath.normalize(tmpA, tmpA);
		int hit;
		if ((hit = PoolGame.findNearestBall(this.ranges, from, tmpA, tmpB, this.activeMask)) != exclude && hit != -1) {
			return hit;
		}
		return -1;
	}

	/**
	 * out ends 157385 beyond the ball, on the line from the pocket through the ball; a negative
	 * sign moves it to the pocket side.
	 */
	public final void computeAimPoint(int[] out, int ball, int pocket, int sign) {
		VectorMath.subtract(out, this.ranges[ball], CollisionGeometry.pocketAimPoints[pocket]);
		VectorMath.normalize(out, out);
		VectorMath.addScaled(out, this.ranges[ball], out, 157385 * sign);
	}

	public final void computeAimPointToward(int[] out, int shift, int ball) {
		VectorMath.subtract(out, this.ranges[ball], out);
		VectorMath.normalize(out, out);
		VectorMath.addScaled(out, this.ranges[ball], out, 157385);
	}
}
