/*
 * Chooses where one AI craft should drive by scoring every other craft against four strategies and
 * acting on the single highest score. evaluateMoves zeroes the table, addScores and scoreAgainst
 * add fixed bonuses from distance, targeting, speed, game mode, effects and random noise, and
 * pickBest turns the winning cell into chosenStrategy, chosenIndex and a target point.
 * getMoveFlags then refreshes that target for the current strategy and converts it, or a collision
 * state, into one flag value. Strategies 0 and 1 read chosenCraft, which only pickBest sets, so
 * the starting strategy 2 lets getMoveFlags run before any evaluation.
 */
package unnamed;

/**
 * Picks an AI target for craft selfIndex. Scores are held per opponent in four columns: chase
 * craft (0), cut it off on the path (1), head for the next checkpoint (2), nearby power-up (3).
 */
public final class MoveSelector {
    private int chosenStrategy;
    private int targetX;
    private int targetY;
    private int[][] scores;
    private Arena arena;
    private Craft self;
    private int selfIndex;
    private int craftCount;
    private int chosenIndex;
    private Craft chosenCraft;
    /**
     * Position of the power-up last examined by hasNearbyPowerup, which pickBest uses as the
     * target for column 3.
     */
    private int powerupX;
    private int powerupY;

    public MoveSelector(final int selfIndex, final int craftCount, final Arena arena) {
        this.arena = arena;
        this.selfIndex = selfIndex;
        this.self = arena.craftAt(selfIndex);
        this.craftCount = craftCount;
        // Start on the checkpoint strategy, which needs neither chosenCraft nor a filled score
        // table.
        this.chosenStrategy = 2;
        // One row per other craft; row i maps to craft i below selfIndex and i+1 from
        // selfIndex upward.
        this.scores = new int[craftCount - 1][4];
        // -1 marks that no craft has been chosen yet.
        this.chosenIndex = -1;
        this.chosenCraft = null;
    }

    /**
     * Does nothing while this craft is exploding, leaving the previous strategy and target in
     * place.
     */
    public final void evaluateMoves() {
        if (!this.self.exploding) {
            // Every column is zeroed first so scores never carry over from the previous
            // evaluation.
            for (int i = 0; i < this.craftCount - 1; ++i) {
                final int[] rowScores;
                (rowScores = this.scores[i])[0] = (rowScores[2] = (rowScores[1] = (rowScores[3] = 0)));
            }
            this.addScores();
            this.pickBest();
        }
    }

    private void addScores() {
        for (int i = 0; i < this.craftCount - 1; ++i) {
            // Skips selfIndex: with selfIndex 2, rows 0, 1, 2 and 3 stand for crafts 0, 1, 3 and
            // 4.
            final int craftIndex = (i < this.selfIndex) ? i : (i + 1);
            final Craft craft;
            // An exploding craft gets no per-craft scores, but its row still receives the
            // table-wide bonuses below.
            if (!(craft = this.arena.craftAt(craftIndex)).exploding) {
                this.scoreAgainst(craftIndex, craft, i);
            }
            // Adds 2000 for each craft whose target is craft 0, all into the chase column of row
            // 0, or of row 1 when selfIndex is 0.
            if (this.arena.targetOf(craftIndex) == 0) {
                final int firstRow = (0 < this.selfIndex) ? 0 : 1;
                this.scores[firstRow][0] += 2000;
            }
        }
        // In game mode 1 every row's checkpoint column starts with 30000.
        if (this.arena.gameMode == 1) {
            for (int j = 0; j < this.craftCount - 1; ++j) {
                this.scores[j][2] += 30000;
            }
        }
        // The same first row as above gets 4000 on both the chase and cut-off columns.
        final int[] firstScores = this.scores[(0 < this.selfIndex) ? 0 : 1];
        firstScores[0] += 4000;
        firstScores[2] += 0;
        firstScores[1] += 4000;
        // Integer division comes first, e.g. with craftCount 5 and enemiesLeft 1: 12000/4*3 = 9000.
        final int turnBonus = 12000 / (this.craftCount - 1) * (this.craftCount - 1 - this.arena.enemiesLeft);
        // turnBonus rises as enemiesLeft falls and is added to every row's chase column.
        for (int k = 0; k < this.craftCount - 1; ++k) {
            this.scores[k][0] += turnBonus;
        }
        // Effects 1 and 3 on this craft raise the chase column of every row, by 5000 and 10000
        // respectively.
        if (this.self.hasEffect(1)) {
            for (int l = 0; l < this.craftCount - 1; ++l) {
                this.scores[l][0] += 5000;
            }
        }
        if (this.self.hasEffect(3)) {
            for (int m = 0; m < this.craftCount - 1; ++m) {
                this.scores[m][0] += 10000;
            }
        }
        // random noise so the choice varies
        for (int row = 0; row < this.scores.length; ++row) {
            final int[] rowScores = this.scores[row];
            // Java's % keeps the sign of the dividend, so each noise value lies strictly between
            // -15000 and 15000; column 3 gets no noise, so it stays a whole multiple of 40000.
            final int noise0 = Random.nextInt() % 15000;
            final int noise1 = Random.nextInt() % 15000;
            final int noise2 = Random.nextInt() % 15000;
            rowScores[0] += noise0;
            rowScores[1] += noise1;
            rowScores[2] += noise2;
        }
    }

    /**
     * Adds one craft's bonuses to its row; distances are measured per axis, so each proximity test
     * is a square around this craft, not a circle.
     */
    private void scoreAgainst(final int craftIndex, final Craft craft, final int slot) {
        final int[] rowScores = this.scores[slot];
        final int distanceX = FixedMath.abs(craft.getCenterX() - this.self.getCenterX());
        final int distanceY = FixedMath.abs(craft.getCenterY() - this.self.getCenterY());
        // The two squares nest: a craft 150 away on X and 50 on Y earns 10000 chase, one within
        // 100 on both axes earns 20000, and the cut-off column gets the same only in game mode 0.
        if (distanceX < 200 && distanceY < 200) {
            rowScores[0] += 10000;
            if (this.arena.gameMode == 0) {
                rowScores[1] += 10000;
            }
        }
        if (distanceX < 100 && distanceY < 100) {
            rowScores[0] += 10000;
            if (this.arena.gameMode == 0) {
                rowScores[1] += 10000;
            }
        }
        // A craft whose target is this craft earns 20000 chase, plus 20000 cut-off in game mode 0.
        if (this.arena.targetOf(craftIndex) == this.selfIndex) {
            if (this.arena.gameMode == 0) {
                rowScores[1] += 20000;
            }
            rowScores[0] += 20000;
        }
        // The shift binds tighter than <, so the test is craft.speed < 2 * self.speed; with
        // self.speed 10, a craft at 15 qualifies and one at 25 does not.
        if (craft.speed < this.self.speed << 1) {
            rowScores[0] += 10000;
        }
        // In mode 1 a craft within 20 on both axes earns another 10000 chase.
        if (this.arena.gameMode == 1 && FixedMath.abs(craft.getCenterX() - this.self.getCenterX()) < 20 && FixedMath.abs(craft.getCenterY() - this.self.getCenterY()) < 20) {
            rowScores[0] += 10000;
        }
        // The power-up test depends only on this craft's position, so in mode 0 every
        // non-exploding craft's row gets the same 40000.
        if (this.arena.gameMode == 0 && this.hasNearbyPowerup()) {
            rowScores[3] += 40000;
        }
        // A craft with effect 3 raises the cut-off column of every row, not just its own, so two
        // such crafts add 20000 to each row.
        if (this.arena.gameMode == 0 && craft.hasEffect(3)) {
            for (int i = 0; i < this.craftCount - 1; ++i) {
                this.scores[i][1] += 10000;
            }
        }
    }

    /**
     * Returns true at the first active power-up within 170 on both axes, leaving powerupX and
     * powerupY at that one; when none matches they keep the last one examined, or their old values
     * if there are no active power-ups.
     */
    private boolean hasNearbyPowerup() {
        final int centerX = this.self.getCenterX();
        final int centerY = this.self.getCenterY();
        for (int i = 0; i < this.arena.track.activePowerups; ++i) {
            this.powerupX = this.arena.track.getPowerupX(i);
            this.powerupY = this.arena.track.getPowerupY(i);
            if (FixedMath.abs(this.powerupX - centerX) < 170 && FixedMath.abs(this.powerupY - centerY) < 170) {
                return true;
            }
        }
        return false;
    }

    /**
     * best starts at 0 and only a strictly larger value replaces it, so ties go to the first cell
     * in row-then-column order and, when no cell exceeds 0, row 0 column 0 wins.
     */
    private void pickBest() {
        int best = 0;
        int bestRow = 0;
        int bestColumn = 0;
        for (int i = 0; i < this.scores.length; ++i) {
            final int[] rowScores;
            for (int length = (rowScores = this.scores[i]).length, j = 0; j < length; ++j) {
                final int value;
                if (best < (value = rowScores[j])) {
                    best = value;
                    bestRow = i;
                    bestColumn = j;
                }
            }
        }
        // Maps the row back to a craft index with the same skip over selfIndex used in addScores.
        this.chosenIndex = ((bestRow < this.selfIndex) ? bestRow : (bestRow + 1));
        this.chosenStrategy = bestColumn;
        switch (this.chosenStrategy) {
            case 0: {
                this.chosenCraft = this.arena.craftAt(this.chosenIndex);
                this.targetX = this.chosenCraft.getCenterX();
                this.targetY = this.chosenCraft.getCenterY();
                return;
            }
            case 1: {
                this.chosenCraft = this.arena.craftAt(this.chosenIndex);
                // A negative speed means the chased craft is reversing, so its path is searched
                // along the opposite heading.
                final int direction = (this.chosenCraft.speed < 0) ? -1 : 1;
                final int bestTarget = this.findBestTarget(this.chosenCraft.getCenterX(), this.chosenCraft.getCenterY(), 51200, this.chosenCraft.heading, direction);
                // With touch enabled the target is left as it was.
                if (!GameContext.isTouchEnabled()) {
                    this.targetX = this.arena.track.pathX[0][bestTarget];
                    this.targetY = this.arena.track.pathY[0][bestTarget];
                }
                break;
            }
            case 2: {
                final int checkpoint = this.arena.nextCheckpoints[this.selfIndex];
                this.targetX = this.arena.checkpointX(checkpoint);
                this.targetY = this.arena.checkpointY(checkpoint);
                return;
            }
            case 3: {
                // Relies on the values hasNearbyPowerup left during this evaluation.
                this.targetX = this.powerupX;
                this.targetY = this.powerupY;
                return;
            }
        }
    }

    /**
     * Returns 0 while exploding. For strategies 0 to 2 the target is recomputed from live
     * positions on every call, while a power-up target stays fixed until the next evaluation.
     */
    public final int getMoveFlags() {
        int flags = 0;
        if (this.self.exploding) {
            return flags;
        }
        switch (this.chosenStrategy) {
            case 0: {
                this.targetX = this.chosenCraft.getCenterX();
                this.targetY = this.chosenCraft.getCenterY();
                break;
            }
            case 1: {
                final int direction = (this.chosenCraft.speed < 0) ? -1 : 1;
                final int bestTarget = this.findBestTarget(this.chosenCraft.getCenterX(), this.chosenCraft.getCenterY(), 51200, this.chosenCraft.heading, direction);
                if (!GameContext.isTouchEnabled()) {
                    this.targetX = this.arena.track.pathX[0][bestTarget];
                    this.targetY = this.arena.track.pathY[0][bestTarget];
                    break;
                }
                break;
            }
            case 2: {
                final int checkpoint = this.arena.nextCheckpoints[this.selfIndex];
                this.targetX = this.arena.checkpointX(checkpoint);
                this.targetY = this.arena.checkpointY(checkpoint);
                break;
            }
        }
        // Collision states override steering: colliding gives 1027 unless prevRearHit or
        // prevFrontHit is set, which gives 1026; collidedWithOther gives 1026 when collidedLeft is
        // set, else 1027.
        if (this.self.colliding) {
            if (!this.self.prevRearHit && !this.self.prevFrontHit) {
                flags = 1027;
            } else {
                flags = 1026;
            }
        } else if (this.self.collidedWithOther) {
            if (this.self.collidedLeft) {
                flags = 1026;
            } else {
                flags = 1027;
            }
        } else {
            final int dx = this.targetX - this.self.getCenterX();
            final int dy = this.targetY - this.self.getCenterY();
            // target position in the craft's own frame
            final int lateral = -FixedMath.mul(dx, this.self.sinHeading) + FixedMath.mul(dy, this.self.cosHeading);
            final int forward;
            // forward is the target's offset along the heading; a negative value means the target
            // is behind and yields flag 2.
            if ((forward = FixedMath.mul(dx, this.self.cosHeading) + FixedMath.mul(dy, this.self.sinHeading)) < 0) {
                flags = 2;
            } else if (lateral != 0) {
                // Turns only when the sideways offset exceeds half the forward offset: with
                // forward 100, a lateral offset of 60 gives 512 when positive or 256 when
                // negative, while 40 gives 1027.
                if (FixedMath.abs(lateral) > FixedMath.abs(forward >> 1)) {
                    flags = (lateral > 0) ? 512 : 256;
                } else {
                    flags = 1027;
                }
            } else {
                flags = 1027;
            }
        }
        return flags;
    }

    /**
     * Returns the index of a lane-0 path point for the cut-off strategy. It keeps points on the
     * other side of this craft's facing line from (x, y), at least minDistance away, and takes the
     * one whose direction from this craft is closest to perpendicular to heading, scored as the
     * absolute cosine between them. Returns -1 when touch is enabled, since no points are examined
     * then.
     */
    private int findBestTarget(final int x, final int y, final int minDistance, int heading, final int direction) {
        final TileMap map = GameContext.arena.track;
        int selfHeading = this.self.heading;
        // A reversing craft effectively faces backwards, so its heading is flipped before the side
        // test.
        if (this.self.speed < 0) {
            // turn by half a circle
            selfHeading = (selfHeading + 184320) % 368640;
        }
        final int sin = FixedMath.sin(selfHeading);
        final int cos = FixedMath.cos(selfHeading);
        // which side of this craft's heading the given point lies on
        int ahead = 0;
        // ahead is 1 when (x, y) lies in front of this craft or exactly abreast, 0 when behind.
        if (FixedMath.mul(x - this.self.getCenterX(), cos) + FixedMath.mul(y - this.self.getCenterY(), sin) >= 0) {
            ahead = 1;
        }
        if (direction == -1) {
            heading = (heading + 184320) % 368640;
        }
        final int dirX = FixedMath.cos(heading);
        final int dirY = FixedMath.sin(heading);
        // Length of the heading vector, used with distance to normalize the dot product.
        final int dirLength = FixedMath.sqrt(FixedMath.mul(dirX, dirX) + FixedMath.mul(dirY, dirY));
        int dx = 0;
        int dy = 0;
        int distance = 0;
        int alignment = 0;
        int product = 0;
        // A point must score below 1024 to be taken; a zero product scores 1.
        int bestAlignment = 1024;
        int bestIndex = -1;
        int pointCount = 0;
        if (!GameContext.isTouchEnabled()) {
            pointCount = map.pathPointCount[0];
        }
        for (int i = 0; i < pointCount; ++i) {
            if (!GameContext.isTouchEnabled()) {
                dx = map.pathX[0][i] - this.self.getCenterX();
                dy = map.pathY[0][i] - this.self.getCenterY();
            }
            if ((ahead != 0 && FixedMath.mul(dx, cos) + FixedMath.mul(dy, sin) < 0 || ahead == 0 && FixedMath.mul(dx, cos) + FixedMath.mul(dy, sin) >= 0)
                    && (distance = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy))) >= minDistance
                    && (alignment = (((product = FixedMath.mul(dirLength, distance)) != 0) ? FixedMath.abs(FixedMath.div(FixedMath.mul(dirX, dx) + FixedMath.mul(dirY, dy), product)) : 1)) < bestAlignment) {
                bestAlignment = alignment;
                bestIndex = i;
            }
        }
        // With no qualifying point a random path index is used instead.
        if (!GameContext.isTouchEnabled() && bestIndex == -1) {
            bestIndex = Random.nextInt() % map.pathPointCount[0];
        }
        return bestIndex;
    }

    /**
     * Returns the chased craft only under strategy 0, otherwise -1, even when a craft was picked
     * for cut-off.
     */
    public final int getChosenIndex() {
        if (this.chosenStrategy == 0) {
            return this.chosenIndex;
        }
        return -1;
    }
}
