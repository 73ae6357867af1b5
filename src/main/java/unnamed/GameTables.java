package unnamed;

/**
 * Static game tables. Fields that are not final stay zero or null until loadTables runs.
 */
public final class GameTables {
    public static int levelStart;
    public static int rowCount, colCount;
    public static int[] sizeLimitsA, sizeLimitsB, sizeLimitsC, sizeLimitsD, sizeLimitsE, sizeLimitsF, sizeLimitsG, sizeLimitsH, sizeLimitsI, sizeLimitsJ, sizeLimitsK, sizeLimitsL, sizeLimitsM, sizeLimitsN, sizeLimitsO, sizeLimitsP, sizeLimitsQ, sizeLimitsR;
    public static int maxBytes, maxCacheBytes, unusedLimit;
    public static int[][] conditionTable;
    public static int[] scoreDecrements;
    public static int[] priorityTable;
    public static int defaultLevel;
    public static int fallbackValue;
    public static int[] timeLimits;

    /**
     * Three labels, one per row of groupIndices.
     */
    public static final String[] prizeLabels = {"$500", "$250", "$100"};
    /**
     * The three groups together list each index 0 to 13 exactly once, one per entry of
     * penaltyTable.
     */
    public static final int[][] groupIndices = {{0, 1, 3, 5, 7}, {9, 2, 4, 6, 8}, {10, 11, 12, 13}};
    public static final int[] penaltyTable = {300, 600, 400, 500, 500, 700, 600, 100, 100, 300, 200, 600, 1400, 2800};

    /**
     * Must run before any table is read. The sizeLimits arrays and byte limits are assigned only
     * when touch is disabled. Otherwise they keep their earlier values, which are null or zero on
     * a first call.
     */
    public static void loadTables() {
        fallbackValue = 0x46;
        // Seven entries in rising order.
        timeLimits = new int[]{200, 210, 240, 250, 270, 280, 300};
        rowCount = 2;
        // Each sizeLimits array holds colCount (8) entries.
        colCount = 8;
        if (!GameContext.isTouchEnabled()) {
            levelStart = 0;
            // Sizes are mostly multiples of 1024, e.g. 102400 = 100 * 1024.
            maxBytes = 102400;
            maxCacheBytes = 102400;
            // A few arrays vary across columns, e.g. sizeLimitsF drops from 512000 to 256000 at
            // index 4.
            sizeLimitsB = new int[]{20480, 20480, 20480, 20480, 20480, 20480, 20480, 20480};
            sizeLimitsA = new int[]{36864, 36864, 36864, 36864, 36864, 36864, 36864, 36864};
            sizeLimitsC = new int[]{174080, 174080, 174080, 184320, 184320, 184320, 189440, 189440};
            sizeLimitsG = new int[]{153600, 148480, 153600, 158720, 158720, 163840, 163840, 163840};
            sizeLimitsL = new int[]{194560, 194560, 194560, 194560, 194560, 194560, 194560, 194560};
            sizeLimitsQ = new int[]{5120, 5120, 5120, 5120, 5120, 5120, 5120, 5120};
            sizeLimitsP = new int[]{620, 620, 634, 620, 634, 634, 620, 634};
            sizeLimitsR = new int[]{1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536};
            sizeLimitsJ = new int[]{409600, 409600, 409600, 409600, 409600, 409600, 409600, 409600};
            sizeLimitsD = new int[]{122880, 122880, 122880, 122880, 122880, 122880, 122880, 122880};
            sizeLimitsK = new int[]{112640, 112640, 112640, 112640, 112640, 112640, 112640, 112640};
            sizeLimitsI = new int[]{286720, 286720, 286720, 286720, 286720, 286720, 286720, 286720};
            sizeLimitsH = new int[]{51, 51, 51, 51, 51, 51, 51, 51};
            sizeLimitsF = new int[]{512000, 512000, 512000, 512000, 256000, 256000, 256000, 256000};
            sizeLimitsM = new int[]{30720, 30720, 30720, 30720, 30720, 30720, 30720, 30720};
            sizeLimitsN = new int[]{307, 307, 307, 307, 307, 307, 307, 307};
            sizeLimitsO = new int[]{870, 870, 870, 870, 870, 870, 870, 870};
            sizeLimitsE = new int[]{174080, 168960, 174080, 179200, 178176, 181248, 184320, 190464};
        }
        // Both tables have ten entries. Trailing entries are zero.
        scoreDecrements = new int[]{
                5, 4, 3, 2, 1, 0, 0, 0, 0, 0
        };
        priorityTable = new int[]{
                0x14, 15, 11, 8, 6, 5, 4, 3, 0, 0
        };
        // rows: fixed-point angle, cos, sin, then two further parameters
        conditionTable = new int[][]{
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
        defaultLevel = 5;
    }
}
