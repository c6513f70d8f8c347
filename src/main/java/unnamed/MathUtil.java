// Integer math helpers: 16.16 fixed point, table sine (1<<24 per turn), bit masks and plain int utilities.
package unnamed;

/**
 * 16.16 means 65536 is 1.0.
 */
public final class MathUtil
{
    // sin over a quarter turn in 1024 steps (plus one past the end for interpolation), 16.16.
    private static int[] sinTable;

    // pi/2 in 2.30 fixed point.
    private static final long HALF_PI = 1686629713L;

    // Builds the sine table by Taylor series in 2.30 fixed point; calling it again does nothing.
    public static final void init() {
        if (sinTable != null) {
            return;
        }
        int[] table = new int[1026];
        for (int k = 0; k < 1026; k++) {
            // x = k·(π/2)/1024. Entry 1025 lies past the quarter turn and is read when the sine
            // interpolates at index 1024.
            long x = (HALF_PI * k) >> 10;
            long term = x;
            long sum = x;
            for (int n = 2; term != 0; n += 2) {
                // Next Taylor term: term·x²/(n(n+1)). The loop stops once a term rounds to 0.
                term = -(((term * x) >> 30) * x >> 30) / (n * (n + 1));
                sum += term;
            }
            // 2.30 to 16.16: shift by 14, adding 8192 (half of 1 << 14) to round.
            table[k] = (int)((sum + 8192) >> 14);
        }
        sinTable = table;
    }

    public static final int mul( int a, int b ) {
        // The product is formed in a long; the shift rounds toward negative infinity.
        return (int)(((long)a * b) >> 16);
    }

    // a / b in 16.16; b == 0 gives the largest value with the sign of a.
    public static final int div( int a, int b ) {
        if (b == 0) {
            return a < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
        }
        return (int)(((long)a << 16) / b);
    }

    // Square root of a 16.16 value; 0 for x <= 0.
    public static final int sqrt( int x ) {
        if (x <= 0) {
            return 0;
        }
        // The shift makes the integer root a 16.16 root: 4.0 is 262144, shifted it is 2^34, whose
        // root 131072 is 2.0.
        return isqrt((long)x << 16);
    }

    // Integer square root (floor) of a non-negative long.
    static final int isqrt( long x ) {
        long root = 0;
        long bit = 1L << 62;
        // Starts at the highest power of four not above x.
        while (bit > x) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (x >= root + bit) {
                x -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int)root;
    }

    // Sine of an angle with 16777216 per full turn (any sign), 16.16 in [-65536, 65536].
    public static final int sin( int a ) {
        // Any angle, including a negative one, wraps into one turn.
        a &= 0xFFFFFF;
        int r = a & 0x3FFFFF;
        // The second and fourth quarters read the table mirrored.
        if ((a & 0x400000) != 0) {
            r = 0x400000 - r;
        }
        // 1024 steps of 4096 angle units. The low 12 bits interpolate linearly.
        int i = r >> 12;
        int v = sinTable[i] + (((sinTable[i + 1] - sinTable[i]) * (r & 0xFFF)) >> 12);
        return (a & 0x800000) != 0 ? -v : v;
    }

    // Inverse of sin: x (clamped to +-1.0) to an angle in [-0x400000, 0x400000].
    public static final int asin( int x ) {
        int ax = x < 0 ? -x : x;
        if (ax > 65536) {
            ax = 65536;
        }
        int lo = 0;
        int hi = 1024;
        while (lo < hi) {
            // Rounding m up makes lo always advance, so the loop ends.
            int m = (lo + hi + 1) >> 1;
            if (sinTable[m] <= ax) {
                lo = m;
            } else {
                hi = m - 1;
            }
        }
        int r = 0x400000;
        // lo 1024 means ax is 1.0, a quarter turn.
        if (lo < 1024) {
            r = (lo << 12) + ((ax - sinTable[lo]) << 12) / (sinTable[lo + 1] - sinTable[lo]);
        }
        return x < 0 ? -r : r;
    }

    // Decimal string ("-2.5", "0.886") to 16.16, rounded.
    public static final int parseFixed( String s ) {
        // Only a sign, digits and one point are handled; an empty string throws.
        boolean negative = s.charAt(0) == '-';
        int i = negative ? 1 : 0;
        long whole = 0;
        while (i < s.length() && s.charAt(i) != '.') {
            whole = whole * 10 + (s.charAt(i++) - '0');
        }
        long frac = 0;
        long scale = 1;
        for (i++; i < s.length(); i++) {
            frac = frac * 10 + (s.charAt(i) - '0');
            scale *= 10;
        }
        // "0.886" gives (886·65536 + 500)/1000 = 58065.
        int v = (int)((whole << 16) + ((frac << 16) + (scale >> 1)) / scale);
        return negative ? -v : v;
    }

    public static final int abs( int a ) {
        return a < 0 ? -a : a;
    }

    public static final int min( int a, int b ) {
        return a < b ? a : b;
    }

    public static final int max( int a, int b ) {
        return a > b ? a : b;
    }

    public static final short max( short a, short b ) {
        return a > b ? a : b;
    }

    // v limited to lo..hi; lo wins when hi < lo.
    public static final int clamp( int v, int lo, int hi ) {
        return max(lo, min(v, hi));
    }

    public static final int bitCount( int mask ) {
        int n = 0;
        while (mask != 0) {
            // Clears the lowest set bit each pass.
            mask &= mask - 1;
            n++;
        }
        return n;
    }

    // Lowest set bit strictly above from (from = -1 starts at bit 0), or -1.
    public static final int nextBit( int mask, int from ) {
        for (int i = from < 0 ? 0 : from + 1; i < 32; i++) {
            if ((mask & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    // Highest set bit strictly below from (from < 0: no bound), or -1.
    public static final int previousSetBit( int mask, int from ) {
        // from above 32 also means no bound; from 0 gives -1.
        for (int i = (from < 0 || from > 32) ? 31 : from - 1; i >= 0; i--) {
            if ((mask & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    // Stun-shot back spin factor: minus distance b over reach a (the caller divides it by the power).
    public static final int stunSpin( int a, int b ) {
        return -div(b, a);
    }
}
