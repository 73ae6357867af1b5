/*
 * Integer fixed-point helpers with 10 fraction bits. mul and div widen to long before shifting,
 * and sin and cos read a quarter-wave table of whole degrees. atan2 approximates with a polynomial
 * and returns degrees * 1024, and sqrt runs a bitwise integer root that keeps its running values
 * in two static fields.
 */
package unnamed;

/**
 * Fixed-point math with 10 fraction bits (1.0 = 1024); angles are degrees * 1024, so 360 degrees
 * is 368640. The sine table (whole degrees 0..90) is computed when the class loads.
 */
public final class FixedMath {
	private static final int[] sineTable = new int[91];
	private static int sqrtRoot;
	private static int sqrtRemainder;

	static {
		for (int i = 0; i <= 90; i++) {
			sineTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
	}

	/**
	 * For example, atan2(1024, 1024) gives ratio 1024 and a polynomial value of 802. Since y is
	 * not below x, it is reflected to 1608 - 802 = 806, where 1608 is about pi/2, and returns
	 * 46194, about 45.1 degrees. y 0 returns 0, or 180 degrees for negative x.
	 */
	public static int atan2(int y, int x) {
		int absY = abs(y);
		int absX = abs(x);

		if (y == 0) {
			if (x < 0) {
				return 184320; // 180 degrees
			}
			return 0;
		}

		int ratio;
		if (absY < absX) {
			ratio = div(absY, absX);
		} else {
			ratio = div(absX, absY);
		}

		// polynomial approximation of atan in radians (fixed point)
		int ratioSquared = mul(ratio, ratio);
		int angle = mul(ratio, div(572, 1442 + ratioSquared) + 617 - mul(52, ratioSquared));

		if (absY >= absX) {
			angle = 1608 - angle;
		}
		if (x < 0) {
			angle = 3216 - angle;
		}
		if (y < 0) {
			angle = -angle;
		}
		// radians to degrees, wrapped to 0..360
		int degrees = div(mul(angle, 92160), 1608) % 368640;
		if (degrees < 0) {
			return degrees + 368640;
		}
		return degrees;
	}

	/**
	 * Keeps at most four fraction digits. For example, "1.5" pads to "5000", giving 5000 * 1024 /
	 * 10000 = 512, plus 1024, for 1536. "-1.5" parses the digits after the sign and negates them
	 * to -1536.
	 */
	public static int parseFixed(String str) {
		int sign = str.charAt(0) != '-' ? 0 : 1;
		final int dotIdx = str.indexOf('.');
		if (dotIdx == -1) return toFixed(Integer.parseInt(str));
		int frac = 0;
		String fracStr = str.substring(dotIdx + 1, str.length()) + "0000";
		if (fracStr.length() > 4) {
			fracStr = fracStr.substring(0, 4);
		}
		frac = toFixed(Integer.parseInt(fracStr)) / 10000;
		frac += toFixed(Integer.parseInt(str.substring(0 + sign, dotIdx)));
		return sign == 1 ? -frac : frac;
	}

	/**
	 * Zero counts as positive.
	 */
	public static int sign(final int value) {
		return value < 0 ? -1 : 1;
	}

	// one step of the integer square root used by sqrt
	private static void shiftBit(final int j) {
		// Tries bit j of the root. When the remainder allows, it subtracts and sets bit j + 1 of
		// sqrtRoot, which holds twice the root.
		final int trial = sqrtRoot + (1 << j);
		if (sqrtRemainder >= (trial << j)) {
			sqrtRemainder -= (trial << j);
			sqrtRoot |= (2 << j);
		}
	}

	public static int abs(final int value) {
		return value <= 0 ? -value : value;
	}

	public static int max(final int a, final int b) {
		return a <= b ? b : a;
	}

	public static int min(final int a, final int b) {
		return a < b ? a : b;
	}

	/**
	 * Takes a fixed-point value and returns its fixed-point root. sqrtRoot ends at twice the
	 * integer root, and << 4 scales that by 32 for the 10 fraction bits. For example, 4096 (4.0)
	 * gives root 128 and returns 2048 (2.0).
	 */
	public static int sqrt(final int value) {
		sqrtRemainder = value;
		sqrtRoot = 0;

		shiftBit(15);
		shiftBit(14);
		shiftBit(13);
		shiftBit(12);
		shiftBit(11);
		shiftBit(10);
		shiftBit(9);
		shiftBit(8);
		shiftBit(7);
		shiftBit(6);
		shiftBit(5);
		shiftBit(4);
		shiftBit(3);
		shiftBit(2);
		shiftBit(1);
		shiftBit(0);

		return sqrtRoot << 4;
	}

	/**
	 * Drops the fraction to whole degrees and folds the angle into the table by quadrant. For
	 * example, 150 degrees reads entry 30, which is 512 (0.5). Negative angles use sin(-a) =
	 * -sin(a).
	 */
	public static int sin(final int angleFixed) {
		if (angleFixed < 0) {
			return -FixedMath.sin(-angleFixed);
		}
		final int angle = (angleFixed >> 10) % 360;
		switch (angle / 90) {
			case 0:
				return FixedMath.sineTable[angle];
			case 1:
				return FixedMath.sineTable[90 - (angle - 90)];
			case 2:
				return -FixedMath.sineTable[angle - 180];
			case 3:
				return -FixedMath.sineTable[90 - (angle - 270)];
			default:
				return 0;
		}
	}

	/**
	 * 92160 is 90 degrees, so cos(a) = sin(a + 90).
	 */
	public static int cos(final int angleFixed) {
		return FixedMath.sin(angleFixed + 92160);
	}

	public static int toFixed(final int value) {
		return value << 10;
	}

	/**
	 * For example, mul(1536, 2048) = 3072, that is 1.5 * 2.0 = 3.0.
	 */
	public static int mul(int m1, int m2) {
		return (int) (((long) m1 * m2) >> 10);
	}

	/**
	 * For example, div(1024, 2048) = 512, that is 0.5. A zero divisor throws ArithmeticException.
	 */
	public static int div(int m1, int m2) {
		return (int) ((((long) m1) << 10) / m2);
	}
}
