// Ball physics for PoolGame: cloth friction, spin, cushion bounce and ball impact (16.16, inches, seconds).
package unnamed;

/**
 * Values are 16.16, so SLIDE is 48 in/s², ROLL 24 in/s², ROLL_SPIN 0.4 and BOUNCE about 0.8.
 * SLIDE_CLOSE is 67.2, which is 48 × 1.4: the spin moves by SLIDE while its natural-roll target
 * moves the other way by 0.4 × SLIDE.
 */
public final class BallPhysics
{
    // Sliding friction in in/s per second; PoolGame.moveBall traces with the same rate (3145728).
    private static final int SLIDE = 3145728;
    // Rate at which a sliding ball's spin closes on natural roll: speed and spin both change at SLIDE.
    private static final int SLIDE_CLOSE = 4404019;
    // Rolling resistance in in/s per second.
    private static final int ROLL = 1572864;
    // Spin of natural roll per in/s of speed (0.4: friction turns the spin 2.5 times as fast as the speed).
    private static final int ROLL_SPIN = 26214;
    // Side spin lost on the cloth per second while sliding; PoolGame.moveBall traces with the same rate (327680).
    private static final int SIDE_DECAY = 327680;
    // Cushion restitution of the speed across the cushion.
    private static final int BOUNCE = 52429;

    /**
     * Shared scratch. moveStraight and collideBalls both overwrite tmpDir, so none of these
     * methods may run inside another or on two threads.
     */
    private static int[] tmpDir = new int[2];
    private static int[] tmpRel = new int[2];

    // Spin value of natural roll at this speed.
    public static final int naturalSpin(int speed) {
        return MathUtil.mul(speed, ROLL_SPIN);
    }

    // Time a sliding ball takes to bring its spin to natural roll.
    public static final int timeToRoll(int speed, int spin) {
        int gap = MathUtil.abs(spin - naturalSpin(speed));

        if (gap == 0) {
            return 0;
        }

        // Any nonzero gap reports at least 1024, which is 1/64 s, never zero.
        return MathUtil.max(MathUtil.div(gap, SLIDE_CLOSE), 1024);
    }

    // Spin moved toward natural roll at this speed by rate * time.
    public static final int spinTowardRoll(int spin, int speed, int time, int rate) {
        int target = naturalSpin(speed);
        // The step is not capped at the target, so rate * time larger than the gap carries the
        // spin past natural roll.
        int step = MathUtil.mul(rate, time);

        if (spin < target) {
            return spin + step;
        }

        if (spin > target) {
            return spin - step;
        }

        return spin;
    }

    // Value moved toward zero by rate * time, never past it.
    public static final int damp(int value, int time, int rate) {
        int step = MathUtil.mul(rate, time);

        if (value > step) {
            return value - step;
        }

        if (value < -step) {
            return value + step;
        }

        return 0;
    }

    // Distance a ball moving straight at this speed covers until it stops: sliding until natural roll, then rolling.
    public static final int maxTravel(int speed, int spin) {
        // A positive gap (spin above natural roll) speeds the ball up while sliding; a negative
        // gap slows it.
        int gap = spin - naturalSpin(speed);
        int slideTime = MathUtil.div(MathUtil.abs(gap), SLIDE_CLOSE);
        int rollSpeed = (gap > 0) ? (speed + MathUtil.mul(SLIDE, slideTime)) : (speed - MathUtil.mul(SLIDE, slideTime));

        if (rollSpeed < 0) {
            // The ball stops before it reaches natural roll: v²/(2·SLIDE). For example, 48 in/s
            // slides 24 in.
            return MathUtil.mul(speed, MathUtil.div(speed, SLIDE * 2));
        }

        // Sliding part at the average of start and roll speed, then v²/(2·ROLL) while rolling.
        return MathUtil.mul(slideTime, (speed + rollSpeed) / 2)
            + MathUtil.mul(rollSpeed, MathUtil.div(rollSpeed, ROLL * 2));
    }

    // Time a ball moving straight at this speed takes to stop (see maxTravel).
    public static final int stopTime(int speed, int spin) {
        int gap = spin - naturalSpin(speed);
        int slideTime = MathUtil.div(MathUtil.abs(gap), SLIDE_CLOSE);
        int rollSpeed = (gap > 0) ? (speed + MathUtil.mul(SLIDE, slideTime)) : (speed - MathUtil.mul(SLIDE, slideTime));

        if (rollSpeed < 0) {
            return MathUtil.div(speed, SLIDE);
        }

        return slideTime + MathUtil.div(rollSpeed, ROLL);
    }

    // Moves a ball straight over dist: sets vel to the speed left and spin[1] to the spin left; returns the time taken.
    public static final int moveStraight(int[] vel, int[] spin, int[] dir, int dist) {
        // speed is the length of vel; tmpDir becomes its unit direction, and vel keeps that
        // direction.
        int speed = VectorMath.normalize(tmpDir, vel);
        int gap = spin[1] - naturalSpin(speed);
        int slideTime = MathUtil.div(MathUtil.abs(gap), SLIDE_CLOSE);
        int rollSpeed = (gap > 0) ? (speed + MathUtil.mul(SLIDE, slideTime)) : (speed - MathUtil.mul(SLIDE, slideTime));
        int left;
        int time;

        // The ball stops while still sliding, so the whole move is the slide phase.
        if (rollSpeed < 0) {
            rollSpeed = 0;
            slideTime = MathUtil.div(speed, SLIDE);
        }

        int slideDist = MathUtil.mul(slideTime, (speed + rollSpeed) / 2);

        if (dist < slideDist) {
            // Still sliding: v^2 = v0^2 + 2 a d, worked on a quarter of the speed to stay in range.
            left = MathUtil.sqrt(MathUtil.mul(speed >> 2, speed >> 2)
                + MathUtil.mul((gap > 0) ? (SLIDE >> 3) : -(SLIDE >> 3), dist)) << 2;
            // Speed changes at SLIDE while sliding, so time is |Δv| / SLIDE.
            time = MathUtil.div(MathUtil.abs(left - speed), SLIDE);
            spin[1] = spinTowardRoll(spin[1], speed, time, SLIDE);
        } else {
            // Past the stopping point the root's argument goes negative, sqrt gives 0 and the ball
            // is left at rest.
            left = MathUtil.sqrt(MathUtil.mul(rollSpeed >> 2, rollSpeed >> 2)
                - MathUtil.mul(ROLL >> 3, dist - slideDist)) << 2;
            time = slideTime + MathUtil.div(rollSpeed - left, ROLL);
            spin[1] = naturalSpin(left);
        }

        VectorMath.scale(vel, tmpDir, left);

        return time;
    }

    // Bounces vel off the cushion with this unit tangent; side spin throws the ball along the cushion.
    // Returns the side spin left.
    public static final int bounceCushion(int sideSpin, int[] vel, int[] tangent) {
        // Normal facing the ball's motion, so the speed across the cushion is negative.
        int nx = tangent[1];
        int ny = -tangent[0];
        int across = MathUtil.mul(vel[0], nx) + MathUtil.mul(vel[1], ny);

        // Flips the normal so that across is never positive, whichever way the tangent points.
        if (across > 0) {
            nx = -nx;
            ny = -ny;
            across = -across;
        }

        // push = across·(1 + BOUNCE). Subtracting push·n reverses the normal speed at 0.8: across
        // -10 gives push -18 and +8 out.
        int push = across + MathUtil.mul(across, BOUNCE);
        // Because across ≤ 0, the lower bound is below the upper one. With across -10 and side
        // spin 30, english is 5.
        int english = MathUtil.clamp(sideSpin / 2, across / 2, -across / 2);

        // english acts along (ny, -nx), the cushion direction.
        vel[0] += -MathUtil.mul(push, nx) + MathUtil.mul(english, ny);
        vel[1] += -MathUtil.mul(push, ny) - MathUtil.mul(english, nx);

        return sideSpin - english;
    }

    // One step of cloth friction. Not running straight (after the stroke or an impact): friction acts along dir,
    // the way the spin points, until the spin reaches natural roll. Running straight (after that or a cushion): dir
    // follows the velocity, the ball slides until the spin reaches natural roll, then rolls.
    // Returns true when the ball runs straight.
    public static final boolean applyFriction(int dt, int[] vel, int[] spin, int[] dir, boolean straight) {
        if (!straight) {
            // A zero dir means no direction yet, so the velocity gives it.
            if (dir[0] == 0 && dir[1] == 0) {
                VectorMath.normalize(dir, vel);
            }

            // The speed along dir and the spin close on natural roll at SLIDE_CLOSE; stop there, not past it.
            int along = VectorMath.dot(vel, dir);
            int gap = spin[1] - naturalSpin(along);
            int slide = MathUtil.min(dt, MathUtil.div(MathUtil.abs(gap), SLIDE_CLOSE));

            VectorMath.addScaled(vel, vel, dir, (gap > 0) ? MathUtil.mul(SLIDE, slide) : -MathUtil.mul(SLIDE, slide));
            spin[1] = spinTowardRoll(spin[1], along, slide, SLIDE);
            spin[0] = damp(spin[0], slide, SIDE_DECAY);

            // All of dt went to sliding, so the ball is still not straight.
            if (slide == dt) {
                return false;
            }

            // Spin reached roll: dir is realigned with the velocity and the spin is set exactly to
            // natural roll. The rest of dt after slide is not applied in this call.
            spin[1] = naturalSpin(VectorMath.normalize(dir, vel));

            return true;
        }

        int speed = VectorMath.normalize(dir, vel);
        int gap = spin[1] - naturalSpin(speed);
        int slide = MathUtil.min(dt, MathUtil.div(MathUtil.abs(gap), SLIDE_CLOSE));

        spin[0] = damp(spin[0], slide, SIDE_DECAY);

        // Roll is reached inside dt: slide for slide seconds, then roll for the rest at ROLL, with
        // the speed floored at 0.
        if (slide < dt) {
            speed += (gap > 0) ? MathUtil.mul(SLIDE, slide) : -MathUtil.mul(SLIDE, slide);
            speed = MathUtil.max(0, speed - MathUtil.mul(ROLL, dt - slide));
            spin[1] = naturalSpin(speed);
        } else {
            spin[1] = spinTowardRoll(spin[1], speed, dt, SLIDE);
            speed += (gap > 0) ? MathUtil.mul(SLIDE, dt) : -MathUtil.mul(SLIDE, dt);

            if (speed < 0) {
                // Stopped and running back: the same spin, counted along the new way.
                speed = -speed;
                dir[0] = -dir[0];
                dir[1] = -dir[1];
                spin[1] = -spin[1];
            }
        }

        VectorMath.scale(vel, dir, speed);

        return true;
    }

    // Equal-mass impact: the speed of A toward B along the line of centres passes from A to B.
    public static final void collideBalls(int[] velA, int[] velB, int[] posA, int[] posB, int spinA) {
        // Unit line of centres, pointing from A to B.
        VectorMath.subtract(tmpDir, posB, posA);
        VectorMath.normalize(tmpDir, tmpDir);
        VectorMath.subtract(tmpRel, velA, velB);

        int impulse = VectorMath.dot(tmpRel, tmpDir);

        // Only a closing speed is exchanged; balls already moving apart are left alone. The sum of
        // the velocities is unchanged. For a head-on hit, A at 10 with B at rest ends with A at 0
        // and B at 10.
        if (impulse > 0) {
            VectorMath.addScaled(velA, velA, tmpDir, -impulse);
            VectorMath.addScaled(velB, velB, tmpDir, impulse);
        }
    }

    // At contact half of A's side spin passes to B, turned the other way.
    public static final void transferSpin(int[] spinA, int[] spinB) {
        // Division truncates toward zero: spinA[0] = 7 gives half 3, so A keeps 4 and B loses 3.
        int half = spinA[0] / 2;

        spinA[0] -= half;
        spinB[0] -= half;
    }
}
