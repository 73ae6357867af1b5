package unnamed;

/**
 * The one static pseudo-random generator of the game; its results are never negative.
 */
public final class Random {
	private static final java.util.Random generator = new java.util.Random();

	public static int nextInt() {
		return generator.nextInt() >>> 1;
	}
}
