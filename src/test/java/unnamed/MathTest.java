// 16.16 math the physics, aim and projection rest on: trig, mul/div, normalize, ball-set bit helpers
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathTest
{
    /**
     * Angles run 1 << 24 to a full turn, so a quarter is 1 << 22.
     */
    private static final int TURN = 1 << 24, QUARTER = 0x400000;

    @BeforeClass
    public static void table() {
        MathUtil.init();
    }

    // aim vector (-sin a, cos a): signs in each octant, unit length, a full turn either way and negative angles give the same
    @Test
    public void sineQuadrantsAndWrap() {
        assertEquals(0, MathUtil.sin(0));
        // A tolerance of 2 allows for rounding in the sine table.
        assertEquals(65536, MathUtil.sin(QUARTER), 2);
        assertEquals(-65536, MathUtil.sin(3 * QUARTER), 2);
        for (int k = 0; k < 8; k++) {
            // Octants are 1 << 21 wide, so (2k+1) << 20 is the middle of octant k.
            int a = (2 * k + 1) << 20;
            int s = MathUtil.sin(a), c = MathUtil.sin(a + QUARTER);
            assertTrue("sin sign octant " + k, k < 4 ? s > 0 : s < 0);
            assertTrue("cos sign octant " + k, k < 2 || k > 5 ? c > 0 : c < 0);
            // 64880 is about 0.99 in 16.16, allowing the table vector to fall about 1% short of
            // unit length.
            assertTrue("unit length octant " + k, VectorMath.dot(new int[] {-s, c}, new int[] {-s, c}) >= 64880);
            assertEquals("past a turn", s, MathUtil.sin(a + TURN));
            assertEquals("several turns", s, MathUtil.sin(a + 5 * TURN));
            assertEquals("negative angle", -s, MathUtil.sin(-a));
            assertEquals("a turn back", s, MathUtil.sin(a - TURN));
        }
    }

    // products and quotients keep the sign, use 64-bit intermediates, truncate toward zero; x/0 saturates by the sign of x
    @Test
    public void mulDivSignsRangeAndZero() {
        // -3.0 * 2.0 = -6.0 in 16.16.
        assertEquals(-393216, MathUtil.mul(-196608, 131072));
        assertEquals(-147456, MathUtil.mul(98304, -98304));
        // 100 * 100 = 10000; the raw product 6553600 squared overflows int, so this holds only
        // with a 64-bit intermediate.
        assertEquals(655360000, MathUtil.mul(6553600, 6553600));
        assertEquals(-196608, MathUtil.div(-393216, 131072));
        assertEquals(26214400, MathUtil.div(13107200, 32768));
        // One third truncates to 21845; the negative case gives -21845, not -21846, so rounding is
        // toward zero.
        assertEquals(21845, MathUtil.div(65536, 196608));
        assertEquals(-21845, MathUtil.div(-65536, 196608));
        assertEquals(Integer.MAX_VALUE, MathUtil.div(5, 0));
        assertEquals(-Integer.MAX_VALUE, MathUtil.div(-5, 0));
        // asin of the saturated quotient gives a quarter turn, so a zero-length vector still
        // yields an angle.
        assertEquals("zero-length vector angle", QUARTER, MathUtil.asin(MathUtil.div(0, 0)));
    }

    // normalize returns the length, works in place, and gives (0,0) and 0 for a ball at rest
    @Test
    public void normalize() {
        int[] v = {196608, 262144};
        // (3, 4) has length 5; 3/5 and 4/5 truncate to 39321 and 52428.
        assertEquals(327680, VectorMath.normalize(v, v));
        assertArrayEquals(new int[] {39321, 52428}, v);
        // Prefilled with 7 so the test sees zeros actually written.
        int[] out = {7, 7, 7};
        assertEquals(0, VectorMath.normalize(out, new int[] {0, 0}));
        assertEquals(0, VectorMath.normalize3D(out, new int[] {0, 0, 0}));
        assertArrayEquals(new int[] {0, 0, 0}, out);
    }

    // ball sets: nextBit from -1 walks every bit up to 31, previousSetBit from -1 starts at 31, both end in -1
    @Test
    public void bitHelpersAtTheEnds() {
        // Bits 0, 15 and 31; bit 31 makes the mask negative, so the sign bit is covered.
        int mask = 0x80008001, found = 0;
        for (int i = -1; (i = MathUtil.nextBit(mask, i)) != -1; found |= 1 << i) {
        }
        assertEquals(mask, found);
        assertEquals(-1, MathUtil.nextBit(0, -1));
        assertEquals(-1, MathUtil.nextBit(mask, 31));
        assertEquals(31, MathUtil.previousSetBit(mask, -1));
        assertEquals(15, MathUtil.previousSetBit(mask, 31));
        assertEquals(-1, MathUtil.previousSetBit(mask, 0));
        assertEquals(-1, MathUtil.previousSetBit(0, -1));
        assertEquals(3, MathUtil.bitCount(mask));
    }
}
