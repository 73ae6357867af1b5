/*
 * Holds the game's tuning numbers as static fields that loadTables fills in one pass: damage caps,
 * eight-entry per-craft-type physics arrays, race and final point scales, and a wall table of
 * angle rows. The fields are public static, so anything that reads them depends on loadTables
 * having run first. The per-type arrays and the spin and drift limits are written only when
 * GameContext reports touch disabled. The shop and prize constants are final and need no loading.
 */
package unnamed;

public final class GameTables {
    /**
     * Set to 0 only inside the non-touch branch of loadTables; with touch enabled it keeps its
     * prior value.
     */
    public static int debugMode;
    /**
     * loadTables sets rowCount to 2 and maxCrafts to 8, which is the length of every per-type
     * array it builds.
     */
    public static int rowCount, maxCrafts;
    public static int[] craftWidths, craftLengths, boostCaps, speedCaps, spinFrictions, forwardAccels, driftRates, driftDrags, brakeForces, steerAccels, reverseCaps, steerLimits, sideFrictions, hitSpins, hitDrifts, baseTurnRadii, hitPushes, fullTurnRadii;
    public static int maxSpin, maxDrift, unusedLimit;
    /**
     * Built by loadTables with 30 rows: rows 0 and 1 have three entries, the rest five. Rows 2 to
     * 5 give cos and sin as literals of 0, 0x400 or -0x400. The others call FixedMath.cos and
     * FixedMath.sin on the row's angle when the table is built, so FixedMath must be usable then.
     * Those rows all hold 0x200 in the fourth slot and 170, 510, 850, 256, 768 or 512 in the
     * fifth.
     */
    public static int[][] wallTable;
    public static int[] racePoints;
    public static int[] finalPoints;
    public static int hitDamage;
    /**
     * Assigned 0x46 (70) by loadTables, while enemyDamageMax gets seven entries rising from 200 to
     * 300.
     */
    public static int playerDamageMax;
    public static int[] enemyDamageMax;

    /**
     * Prize money of places 1 to 3.
     */
    public static final String[] prizeLabels = {"$500", "$250", "$100"};
    /**
     * The three groups together list each index 0 to 13 exactly once, one per entry of
     * itemPrices.
     */
    public static final int[][] shopGroups = {{0, 1, 3, 5, 7}, {9, 2, 4, 6, 8}, {10, 11, 12, 13}};
    /**
     * Fourteen prices, reached through shopGroups; e.g. the first group's indexes 0, 1, 3, 5, 7
     * cost 300, 600, 500, 700, 100, and index 13 in the last group costs 2800.
     */
    public static final int[] itemPrices = {300, 600, 400, 500, 500, 700, 600, 100, 100, 300, 200, 600, 1400, 2800};

    /**
     * Must run before any table is read. The per-craft-type arrays and the spin and drift limits are assigned only
     * when touch is disabled. Otherwise they keep their earlier values, which are null or zero on
     * a first call.
     */
    public static void loadTables() {
        // Damage caps, counts, point tables, wallTable and hitDamage are reassigned on every call
        // whatever the touch mode, each call creating new arrays.
        playerDamageMax = 0x46;
        enemyDamageMax = new int[]{200, 210, 240, 250, 270, 280, 300};
        rowCount = 2;
        // Each per-type array holds maxCrafts (8) entries.
        maxCrafts = 8;
        // GameContext.isTouchEnabled is read only here, so a later change of touch mode has no
        // effect until loadTables runs again.
        if (!GameContext.isTouchEnabled()) {
            debugMode = 0;
            // Values are mostly multiples of 1024, e.g. 102400 = 100 * 1024.
            maxSpin = 102400;
            maxDrift = 102400;
            // A few arrays vary across columns, e.g. forwardAccels drops from 512000 to 256000 at
            // index 4.
            craftLengths = new int[]{20480, 20480, 20480, 20480, 20480, 20480, 20480, 20480};
            craftWidths = new int[]{36864, 36864, 36864, 36864, 36864, 36864, 36864, 36864};
            // boostCaps rise in three steps: 174080 at indexes 0 to 2, 184320 at 3 to 5, 189440 at
            // 6 and 7.
            boostCaps = new int[]{174080, 174080, 174080, 184320, 184320, 184320, 189440, 189440};
            driftRates = new int[]{153600, 148480, 153600, 158720, 158720, 163840, 163840, 163840};
            steerLimits = new int[]{194560, 194560, 194560, 194560, 194560, 194560, 194560, 194560};
            hitPushes = new int[]{5120, 5120, 5120, 5120, 5120, 5120, 5120, 5120};
            // baseTurnRadii alternate between 620 and 634 and, like driftDrags (51), hitSpins
            // (307) and hitDrifts (870), fall outside the 1024-multiple pattern.
            baseTurnRadii = new int[]{620, 620, 634, 620, 634, 634, 620, 634};
            fullTurnRadii = new int[]{1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536};
            steerAccels = new int[]{409600, 409600, 409600, 409600, 409600, 409600, 409600, 409600};
            speedCaps = new int[]{122880, 122880, 122880, 122880, 122880, 122880, 122880, 122880};
            reverseCaps = new int[]{112640, 112640, 112640, 112640, 112640, 112640, 112640, 112640};
            brakeForces = new int[]{286720, 286720, 286720, 286720, 286720, 286720, 286720, 286720};
            driftDrags = new int[]{51, 51, 51, 51, 51, 51, 51, 51};
            forwardAccels = new int[]{512000, 512000, 512000, 512000, 256000, 256000, 256000, 256000};
            sideFrictions = new int[]{30720, 30720, 30720, 30720, 30720, 30720, 30720, 30720};
            hitSpins = new int[]{307, 307, 307, 307, 307, 307, 307, 307};
            hitDrifts = new int[]{870, 870, 870, 870, 870, 870, 870, 870};
            // spinFrictions differ at every index except 0 and 2, which both hold 174080.
            spinFrictions = new int[]{174080, 168960, 174080, 179200, 178176, 181248, 184320, 190464};
        }
        // Ten entries: 5, 4, 3, 2, 1 for indexes 0 to 4 and 0 for the remaining five.
        racePoints = new int[]{
                5, 4, 3, 2, 1, 0, 0, 0, 0, 0
        };
        // 0x14 is 20, then 15, 11, 8, 6, 5, 4, 3, and the last two indexes score 0.
        finalPoints = new int[]{
                0x14, 15, 11, 8, 6, 5, 4, 3, 0, 0
        };
        // rows: fixed-point angle, cos, sin, then two further parameters
        wallTable = new int[][]{
                {0, 0, 0},
                {-1, -1, -1},
                {0x43800, 0, -0x400, 0x200, 0},
                {0, 0x400, 0, 0x400, 0x200},
                {0x16800, 0, 0x400, 0x200, 0x400},
                {0x2d000, -0x400, 0, 0, 0x200},
                {0x12000, FixedMath.cos(0x12000), FixedMath.sin(0x12000), 0x200, 850},
                {0x12000, FixedMath.cos(0x12000), FixedMath.sin(0x12000), 0x200, 510},
                {0x12000, FixedMath.cos(0x12000), FixedMath.sin(0x12000), 0x200, 170},
                {0x1b000, FixedMath.cos(0x1b000), FixedMath.sin(0x1b000), 0x200, 170},
                {0x1b000, FixedMath.cos(0x1b000), FixedMath.sin(0x1b000), 0x200, 510},
                {0x1b000, FixedMath.cos(0x1b000), FixedMath.sin(0x1b000), 0x200, 850},
                {0x48000, FixedMath.cos(0x48000), FixedMath.sin(0x48000), 0x200, 170},
                {0x48000, FixedMath.cos(0x48000), FixedMath.sin(0x48000), 0x200, 510},
                {0x48000, FixedMath.cos(0x48000), FixedMath.sin(0x48000), 0x200, 850},
                {0x3f000, FixedMath.cos(0x3f000), FixedMath.sin(0x3f000), 0x200, 850},
                {0x3f000, FixedMath.cos(0x3f000), FixedMath.sin(0x3f000), 0x200, 510},
                {0x3f000, FixedMath.cos(0x3f000), FixedMath.sin(0x3f000), 0x200, 170},
                {0x10000, FixedMath.cos(0x10000), FixedMath.sin(0x10000), 0x200, 768},
                {0x10000, FixedMath.cos(0x10000), FixedMath.sin(0x10000), 0x200, 256},
                {0x1d000, FixedMath.cos(0x1d000), FixedMath.sin(0x1d000), 0x200, 256},
                {0x1d000, FixedMath.cos(0x1d000), FixedMath.sin(0x1d000), 0x200, 768},
                {0x4a400, FixedMath.cos(0x4a400), FixedMath.sin(0x4a400), 0x200, 256},
                {0x4a400, FixedMath.cos(0x4a400), FixedMath.sin(0x4a400), 0x200, 768},
                {0x3d000, FixedMath.cos(0x3d000), FixedMath.sin(0x3d000), 0x200, 768},
                {0x3d000, FixedMath.cos(0x3d000), FixedMath.sin(0x3d000), 0x200, 256},
                {0xb400, FixedMath.cos(0xb400), FixedMath.sin(0xb400), 0x200, 512},
                {0x21c00, FixedMath.cos(0x21c00), FixedMath.sin(0x21c00), 0x200, 512},
                {0x38400, FixedMath.cos(0x38400), FixedMath.sin(0x38400), 0x200, 512},
                {0x4ec00, FixedMath.cos(0x4ec00), FixedMath.sin(0x4ec00), 0x200, 512}
        };
        // Fixed at 5 on every call.
        hitDamage = 5;
    }
}
