// 16.16 vector helpers on int[]: the output array comes first and may be one of the inputs; 2D members use [0],[1] only.
package unnamed;

/**
 * Fixed-point vector arithmetic that writes each result into an array the caller supplies rather
 * than allocating one, and uses MathUtil for fixed-point multiply, divide and square root. The 3D
 * variants also read and write index 2, while dot, length and distance return a scalar.
 */
public final class VectorMath
{
    public static final void subtract( int[] out, int[] a, int[] b ) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static final void subtract3D( int[] out, int[] a, int[] b ) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    public static final void add( int[] out, int[] a, int[] b ) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static final void scale( int[] out, int[] v, int s ) {
        out[0] = MathUtil.mul(v[0], s);
        out[1] = MathUtil.mul(v[1], s);
    }

    // out = base + dir * s
    public static final void addScaled( int[] out, int[] base, int[] dir, int s ) {
        out[0] = base[0] + MathUtil.mul(dir[0], s);
        out[1] = base[1] + MathUtil.mul(dir[1], s);
    }

    public static final void addScaled3D( int[] out, int[] base, int[] dir, int s ) {
        out[0] = base[0] + MathUtil.mul(dir[0], s);
        out[1] = base[1] + MathUtil.mul(dir[1], s);
        out[2] = base[2] + MathUtil.mul(dir[2], s);
    }

    // Component-wise product over [0..2].
    public static final void multiply( int[] out, int[] a, int[] b ) {
        out[0] = MathUtil.mul(a[0], b[0]);
        out[1] = MathUtil.mul(a[1], b[1]);
        out[2] = MathUtil.mul(a[2], b[2]);
    }

    // out = a x b (not normalized).
    public static final void cross( int[] out, int[] a, int[] b ) {
        // All three components are computed into locals before any store, so out may be a or b;
        // writing out[0] first would corrupt the a[0] or b[0] still needed for y and z.
        int x = MathUtil.mul(a[1], b[2]) - MathUtil.mul(a[2], b[1]);
        int y = MathUtil.mul(a[2], b[0]) - MathUtil.mul(a[0], b[2]);
        int z = MathUtil.mul(a[0], b[1]) - MathUtil.mul(a[1], b[0]);
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    public static final int dot( int[] a, int[] b ) {
        // Products are widened to long, summed, then shifted once by 16 to return to 16.16; for
        // example (1.0,0)·(1.0,0) gives 65536*65536>>16 = 65536, which is 1.0.
        return (int)(((long)a[0] * b[0] + (long)a[1] * b[1]) >> 16);
    }

    public static final int length( int[] v ) {
        // The squares carry 32 fraction bits, so the square root brings the result back to 16.16;
        // for example (3.0,4.0) gives 5.0.
        return MathUtil.isqrt((long)v[0] * v[0] + (long)v[1] * v[1]);
    }

    public static final int distance( int[] a, int[] b ) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return MathUtil.isqrt(dx * dx + dy * dy);
    }

    // out = v / |v|; returns |v|. A zero vector gives (0,0) and 0.
    public static final int normalize( int[] out, int[] v ) {
        int len = length(v);
        if (len == 0) {
            out[0] = 0;
            out[1] = 0;
            return 0;
        }
        // Dividing each component by the length gives a unit vector, so (3.0,4.0) with length 5.0
        // becomes (0.6,0.8).
        out[0] = MathUtil.div(v[0], len);
        out[1] = MathUtil.div(v[1], len);
        return len;
    }

    public static final int normalize3D( int[] out, int[] v ) {
        // Same as length but with a third squared term; the zero check below keeps div from
        // dividing by zero.
        int len = MathUtil.isqrt((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
        if (len == 0) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            return 0;
        }
        out[0] = MathUtil.div(v[0], len);
        out[1] = MathUtil.div(v[1], len);
        out[2] = MathUtil.div(v[2], len);
        return len;
    }
}
