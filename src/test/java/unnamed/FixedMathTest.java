/*
 * Checks the fixed-point helpers against worked values. It covers sine and cosine at exact angles,
 * including negative angles and angles past a full turn, and atan2 in every quadrant to within one
 * degree. It also covers mul, div, sqrt and parseFixed, including products and quotients whose
 * intermediates overflow an int.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fixed-point rules the race rests on: 1.0 = 1024, angles in degrees * 1024 (360 degrees = 368640). */
public class FixedMathTest {
    /**
     * One degree in the angle scale, which is also the value 1.0.
     */
    private static final int DEG = 1024;

    @Test
    public void sineAndCosineFollowTheTablesConvention() {
        assertEquals(1024, FixedMath.cos(0));
        assertEquals(1024, FixedMath.sin(90 * DEG));
        assertEquals(-1024, FixedMath.cos(180 * DEG));
        assertEquals(-1024, FixedMath.sin(270 * DEG));
        assertEquals(512, FixedMath.sin(30 * DEG));
        assertEquals(-512, FixedMath.sin(210 * DEG));
        // -30 degrees gives -0.5, so negative angles are brought into range before the lookup.
        assertEquals(-512, FixedMath.sin(-30 * DEG));
        assertEquals(512, FixedMath.sin(390 * DEG));
        assertEquals(512, FixedMath.cos(300 * DEG));
    }

    @Test
    public void atan2GivesTheHeadingInEachQuadrant() {
        // Each case is {first argument, second argument, expected degrees}; {1, 2, 27} is
        // atan(0.5) = 26.57, rounded.
        int[][] cases = {{0, 1, 0}, {1, 1, 45}, {1, 0, 90}, {1, -1, 135}, {0, -1, 180}, {-1, -1, 225}, {-1, 0, 270},
                {-1, 1, 315}, {1, 2, 27}};
        for (int[] c : cases) {
            int angle = FixedMath.atan2(c[0] * 50 * DEG, c[1] * 50 * DEG);
            // The delta of DEG lets the angle be off by up to one degree.
            assertEquals("atan2(" + c[0] + ", " + c[1] + ")", c[2] * DEG, angle, DEG);
        }
    }

    @Test
    public void mulDivAndSqrtKeepTenFractionBits() {
        assertEquals(3072, FixedMath.mul(1536, 2048));
        assertEquals(-3072, FixedMath.mul(-1536, 2048));
        // 200000 * 200000 = 4e10 overflows an int, and 4e10 / 1024 = 39062500, so the product
        // needs a wider type.
        assertEquals(39062500, FixedMath.mul(200000, 200000));
        assertEquals(341, FixedMath.div(1024, 3072));
        assertEquals(1500000, FixedMath.div(3000000, 2048));
        // 51200 * 1024 / 1024000 = 51.2, and the fraction is dropped.
        assertEquals(51, FixedMath.div(50 << 10, 1024000));
        assertEquals(0, FixedMath.sqrt(0));
        assertEquals(1024, FixedMath.sqrt(1024));
        assertEquals(1536, FixedMath.sqrt(2304));
        assertEquals(200 * 1024, FixedMath.sqrt(40000 * 1024));
        // 0.195 * 1024 = 199.68, truncated rather than rounded.
        assertEquals(199, FixedMath.parseFixed("0.195"));
        assertEquals(-1536, FixedMath.parseFixed("-1.5"));
        assertEquals(2048, FixedMath.parseFixed("2"));
    }
}
