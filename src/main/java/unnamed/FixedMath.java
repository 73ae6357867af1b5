package unnamed;

/**
 * Fixed-point math with 10 fraction bits (1.0 = 1024); angles are degrees * 1024, so 360 degrees
 * is 368640. The sine table (whole degrees 0..90) is computed when the class loads.
 */
public final class FixedMath {
	private static final int[] sineTable = new int[91];
	private static int bitResult;
	private static int randomSeed;

	static {
		for (int i = 0; i <= 90; i++) {
			sineTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
	}

	public static int atan2(int nLongA, int nLongB) {
		int nAbsA = abs(nLongA);
		int nAbsB = abs(nLongB);

		if (nLongA == 0) {
			if (nLongB < 0) {
				return 184320; // 180 degrees
			}
			return 0;
		}

		int nContext;
		if (nAbsA < nAbsB) {
			nContext = div(nAbsA, nAbsB);
		} else {
			nContext = div(nAbsB, nAbsA);
		}

		// polynomial approximation of atan in radians (fixed point)
		int nTemp = mul(nContext, nContext);
		int nAngle = mul(nContext, div(572, 1442 + nTemp) + 617 - mul(52, nTemp));

		if (nAbsA >= nAbsB) {
			nAngle = 1608 - nAngle;
		}
		if (nLongB < 0) {
			nAngle = 3216 - nAngle;
		}
		if (nLongA < 0) {
			nAngle = -nAngle;
		}
		// radians to degrees, wrapped to 0..360
		int nDegrees = div(mul(nAngle, 92160), 1608) % 368640;
		if (nDegrees < 0) {
			return nDegrees + 368640;
		}
		return nDegrees;
	}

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

	public static int sign(final int h) {
		return h < 0 ? -1 : 1;
	}

	// one step of the integer square root used by sqrt
	private static void shiftBit(final int j) {
		final int maskTemp = bitResult + (1 << j);
		if (randomSeed >= (maskTemp << j)) {
			randomSeed -= (maskTemp << j);
			bitResult |= (2 << j);
		}
	}

	public static int abs(final int abs) {
		return abs <= 0 ? -abs : abs;
	}

	public static int max(final int max1, final int max2) {
		return max1 <= max2 ? max2 : max1;
	}

	public static int min(final int min1, final int min2) {
		return min1 < min2 ? min1 : min2;
	}

	public static int sqrt(final int maskTemp) {
		randomSeed = maskTemp;
		bitResult = 0;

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

		return bitResult << 4;
	}

	public static int sin(final int pAngle) {
		if (pAngle < 0) {
			return -FixedMath.sin(-pAngle);
		}
		final int angle = (pAngle >> 10) % 360;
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

	public static int cos(final int pAngle) {
		return FixedMath.sin(pAngle + 92160);
	}

	public static int toFixed(final int value) {
		return value << 10;
	}

	public static int mul(int m1, int m2) {
		return (int) (((long) m1 * m2) >> 10);
	}

	public static int div(int m1, int m2) {
		return (int) ((((long) m1) << 10) / m2);
	}
}
