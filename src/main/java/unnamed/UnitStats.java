/*
 * Holds one candidate play's parameters and turns them into two 16.16 fixed-point ratings.
 * computeScore sums weighted terms from the play's fields and the solver's positions, then maps
 * the result into the range rangeTable gives for the play's kind. evaluate builds stage from
 * target, pocket and hit terms and scales it down as score rises, so computeScore must run first.
 * copyStats returns an independent duplicate with its own position arrays.
 */
package unnamed;

public final class UnitStats {
   /**
    * For each kind, the low and high ends of the integer score range; kind 0 is never scored and
    * keeps score 0.
    */
   public static final int[][] rangeTable = new int[][]{{0,0},{10,70},{20,80},{30,80},{40,80},{10,50},{30,70},{50,90}};
   public int power;
   public int col;
   public int row;
   public int[] targetPos = new int[2];
   public int[] cornerPos = new int[2];
   public int[] basePos = new int[2];
   public int cueTravel;

   public int hitMask;
   public short mainSlot;
   public short secondSlot;
   public short pocket;
   public short cushion;
   public short targetSlot = -1;
   public short nextPocket;
   public short spinType;
   public int flags = 0;
   public int score;
   public int kind;
   public int stage;
   /**
    * For kinds 5 and 6, 100 minus this value, floored at 0, adds to stage.
    */
   public int leaveCost = 100;

   public final UnitStats copyStats() {
      UnitStats ns;
      (ns = new UnitStats()).power = this.power;
      ns.col = this.col;
      ns.row = this.row;
      ns.targetPos[0] = this.targetPos[0];
      ns.targetPos[1] = this.targetPos[1];
      ns.basePos[0] = this.basePos[0];
      ns.basePos[1] = this.basePos[1];
      ns.cornerPos[0] = this.cornerPos[0];
      ns.cornerPos[1] = this.cornerPos[1];
      ns.mainSlot = this.mainSlot;
      ns.secondSlot = this.secondSlot;
      ns.targetSlot = this.targetSlot;
      ns.nextPocket = this.nextPocket;
      ns.pocket = this.pocket;
      ns.cushion = this.cushion;
      ns.stage = this.stage;
      ns.kind = this.kind;
      ns.score = this.score;
      ns.cueTravel = this.cueTravel;
      ns.hitMask = this.hitMask;
      ns.flags = this.flags;
      ns.spinType = this.spinType;
      ns.leaveCost = this.leaveCost;
      return ns;
   }

   public final boolean isSafety() {
      return this.kind == 5 || this.kind == 6 || this.kind == 7;
   }

   // scores are accumulated in 16.16 fixed point and mapped into the kind's range
   public final void computeScore(JointSolver solver) {
      this.score = 0;
      if (this.kind != 0) {
         // Weighted terms in 16.16: power and |col| at 10, 15 per hit bit counting at most two,
         // cue travel up to 20, and 40 when flag 0 is set.
         this.score += MathUtil.mul(655360, this.power);
         this.score += MathUtil.mul(655360, MathUtil.abs(this.col));
         if (this.hitMask != 0) {
            int hitCount = MathUtil.min(MathUtil.bitCount(this.hitMask), 2);
            this.score += 983040 * hitCount;
         }

         // Ratios are capped at 1.0 (65536), so a long travel or distance cannot push its term
         // above its weight.
         int factor = MathUtil.min(65536, MathUtil.div(this.cueTravel, 12178070));
         this.score += MathUtil.mul(factor, 1310720);
         if (this.hasFlag(0)) {
            this.score += 2621440;
         }

         if (!this.isSafety()) {
            factor = MathUtil.min(65536, MathUtil.div(VectorMath.distance(solver.ranges[0], solver.ranges[this.secondSlot]), 6089035));
            this.score += MathUtil.mul(factor, 3276800);
            this.score += this.computeBonus(solver);
         } else {
            factor = MathUtil.min(65536, MathUtil.div(VectorMath.distance(solver.ranges[0], solver.ranges[this.mainSlot]), 6089035));
            this.score += MathUtil.mul(factor, 3276800);
         }

         // Divides by the maximum total (100.0 for safety kinds, 200.0 otherwise) to get a
         // fraction, then places it in the kind's range; for kind 1 (10 to 70), a fraction of 0.5
         // gives 10 + 60 * 0.5 = 40.
         int scoreLimit = this.isSafety() ? 6553600 : 13107200;
         this.score = MathUtil.div(this.score, scoreLimit);
         // The sign branches make the shifts symmetric, so converting to and from 16.16 truncates
         // toward zero instead of rounding negatives down.
         int span = rangeTable[this.kind][1] - rangeTable[this.kind][0] < 0 ? -(-(rangeTable[this.kind][1] - rangeTable[this.kind][0]) << 16) : rangeTable[this.kind][1] - rangeTable[this.kind][0] << 16;
         this.score = (rangeTable[this.kind][0] < 0 ? -(-rangeTable[this.kind][0] << 16) : rangeTable[this.kind][0] << 16) + MathUtil.mul(span, this.score);
         this.score = this.score < 0 ? -(-this.score >> 16) : this.score >> 16;
      }
   }

   public final int computeBonus(JointSolver solver) {
      int sum = 0;
      switch(this.kind) {
      case 1:
      case 2:
         // Each bonus is a distance clamped to a cap and divided by that cap, so it lies between 0
         // and 1, and is then weighted by 40.
         sum = MathUtil.div(MathUtil.clamp(VectorMath.distance(solver.ranges[this.mainSlot], CollisionGeometry.pocketAimPoints[this.pocket]), 0, 5505024), 5505024);
         break;
      case 3:
         sum = MathUtil.div(MathUtil.clamp(VectorMath.distance(solver.ranges[this.secondSlot], solver.ranges[this.mainSlot]), 0, 786432), 786432);
         break;
      case 4:
         sum = MathUtil.div(MathUtil.clamp(CollisionGeometry.distanceToSide(solver.ranges[this.mainSlot], this.cushion), 0, 1572864), 1572864);
      }

      return MathUtil.mul(sum, 2621440);
   }

   public final void evaluate(JointSolver solver, int scale, int lastTarget) {
      this.stage = 0;
      if (this.targetSlot != -1) {
         // A target nearer basePos and a target nearer its next pocket each add more; beyond
         // distances of 48.0 or 84.0 the terms turn negative.
         int toBase = MathUtil.div(3145728 - VectorMath.distance(this.basePos, solver.ranges[this.targetSlot]), 3145728);
         this.stage += MathUtil.mul(2621440, toBase);
         int toTarget = MathUtil.div(5505024 - VectorMath.distance(solver.ranges[this.targetSlot], CollisionGeometry.pocketAimPoints[this.nextPocket]), 5505024);
         this.stage += MathUtil.mul(1310720, toTarget);
      }

      if (lastTarget != -1 && this.mainSlot == lastTarget) {
         this.stage += 1310720;
      }

      // Kind 7 also takes this branch, since only kinds 5 and 6 use leaveCost.
      if (this.kind != 5 && this.kind != 6) {
         if (GameLogic.variant == 2 && this.mainSlot == 9) {
            this.stage += 2621440;
         } else {
            this.stage += 655360;
         }

         int matching;
         if ((matching = solver.getUnpottableMask(solver.activeMask) & PoolGame.getAllowedMask() & this.hitMask) != 0) {
            this.stage += 655360 * MathUtil.bitCount(matching);
         }
      } else {
         this.leaveCost = MathUtil.max(0, this.leaveCost);
         this.stage += 100 - this.leaveCost < 0 ? -(-(100 - this.leaveCost) << 16) : 100 - this.leaveCost << 16;
      }

      // Multiplying by (100 - score) / 100 lowers stage as score rises: a score of 40 keeps 60
      // percent.
      int scoreFactor = MathUtil.div(6553600 - (this.score < 0 ? -(-this.score << 16) : this.score << 16), 6553600);
      this.stage = MathUtil.mul(this.stage, scoreFactor);
      this.stage = this.stage < 0 ? -(-this.stage >> 16) : this.stage >> 16;
   }

   public final boolean hasFlag(int bit) {
      return (this.flags & 1 << bit) != 0;
   }

   public final void setFlag(int bit) {
      this.flags |= 1 << bit;
   }
}
