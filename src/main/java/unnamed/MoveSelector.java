package unnamed;

/**
 * Picks an AI target for craft playerIndex. Scores are held per opponent in four columns: chase
 * craft (0), cut it off on the path (1), head for fire target (2), nearby spawn (3).
 */
public final class MoveSelector {
    private int chosenStrategy;
    private int targetX;
    private int targetY;
    private int[][] scores;
    private Arena board;
    private Craft selfState;
    private int playerIndex;
    private int count;
    private int chosenIndex;
    private Craft chosenPiece;
    private int candX;
    private int candY;

    public MoveSelector(final int playerIndex, final int count, final Arena board) {
        this.board = board;
        this.playerIndex = playerIndex;
        this.selfState = board.craftAt(playerIndex);
        this.count = count;
        this.chosenStrategy = 2;
        // One row per other craft; row i maps to craft i below playerIndex and i+1 from
        // playerIndex upward.
        this.scores = new int[count - 1][4];
        this.chosenIndex = -1;
        this.chosenPiece = null;
    }

    public final void evaluateMoves() {
        if (!this.selfState.exploding) {
            for (int i = 0; i < this.count - 1; ++i) {
                final int[] array;
                (array = this.scores[i])[0] = (array[2] = (array[1] = (array[3] = 0)));
            }
            this.addScores();
            this.pickBest();
        }
    }

    private void addScores() {
        for (int i = 0; i < this.count - 1; ++i) {
            final int craftIndex = (i < this.playerIndex) ? i : (i + 1);
            final Craft craft;
            if (!(craft = this.board.craftAt(craftIndex)).exploding) {
                this.scoreAgainst(craftIndex, craft, i);
            }
            if (this.board.targetOf(craftIndex) == 0) {
                // Row 0 belongs to craft 0 unless this is craft 0, then row 1 does, so this always
                // scores the lowest-indexed opponent.
                final int firstRow = (0 < this.playerIndex) ? 0 : 1;
                this.scores[firstRow][0] += 2000;
            }
        }
        if (this.board.gameMode == 1) {
            for (int j = 0; j < this.count - 1; ++j) {
                this.scores[j][2] += 30000;
            }
        }
        final int[] firstScores = this.scores[(0 < this.playerIndex) ? 0 : 1];
        firstScores[0] += 4000;
        firstScores[2] += 0;
        firstScores[1] += 4000;
        // Integer division comes first, e.g. with count 5 and enemiesLeft 1: 12000/4*3 = 9000.
        final int turnBonus = 12000 / (this.count - 1) * (this.count - 1 - this.board.enemiesLeft);
        for (int k = 0; k < this.count - 1; ++k) {
            this.scores[k][0] += turnBonus;
        }
        if (this.selfState.hasEffect(1)) {
            for (int l = 0; l < this.count - 1; ++l) {
                this.scores[l][0] += 5000;
            }
        }
        if (this.selfState.hasEffect(3)) {
            for (int m = 0; m < this.count - 1; ++m) {
                this.scores[m][0] += 10000;
            }
        }
        // random noise so the choice varies
        for (int row = 0; row < this.scores.length; ++row) {
            final int[] rowScores = this.scores[row];
            // Noise of up to 14999 is large next to most single bonuses, so close options swap
            // between calls.
            final int noise0 = Random.nextInt() % 15000;
            final int noise1 = Random.nextInt() % 15000;
            final int noise2 = Random.nextInt() % 15000;
            rowScores[0] += noise0;
            rowScores[1] += noise1;
            rowScores[2] += noise2;
        }
    }

    private void scoreAgainst(final int craftIndex, final Craft craft, final int slot) {
        final int[] array = this.scores[slot];
        final int distanceX = FixedMath.abs(craft.getCenterX() - this.selfState.getCenterX());
        final int distanceY = FixedMath.abs(craft.getCenterY() - this.selfState.getCenterY());
        if (distanceX < 200 && distanceY < 200) {
            array[0] += 10000;
            if (this.board.gameMode == 0) {
                array[1] += 10000;
            }
        }
        if (distanceX < 100 && distanceY < 100) {
            array[0] += 10000;
            if (this.board.gameMode == 0) {
                array[1] += 10000;
            }
        }
        if (this.board.targetOf(craftIndex) == this.playerIndex) {
            if (this.board.gameMode == 0) {
                array[1] += 20000;
            }
            array[0] += 20000;
        }
        // Speed is shifted before comparing: adds the bonus when the other craft is slower than
        // twice this one's speed.
        if (craft.speed < this.selfState.speed << 1) {
            array[0] += 10000;
        }
        if (this.board.gameMode == 1 && FixedMath.abs(craft.getCenterX() - this.selfState.getCenterX()) < 20 && FixedMath.abs(craft.getCenterY() - this.selfState.getCenterY()) < 20) {
            array[0] += 10000;
        }
        if (this.board.gameMode == 0 && this.hasNearbyPiece()) {
            array[3] += 40000;
        }
        if (this.board.gameMode == 0 && craft.hasEffect(3)) {
            for (int i = 0; i < this.count - 1; ++i) {
                this.scores[i][1] += 10000;
            }
        }
    }

    private boolean hasNearbyPiece() {
        final int centerX = this.selfState.getCenterX();
        final int centerY = this.selfState.getCenterY();
        for (int i = 0; i < this.board.track.activeSpawns; ++i) {
            this.candX = this.board.track.getSpawnPosX(i);
            this.candY = this.board.track.getSpawnPosY(i);
            if (FixedMath.abs(this.candX - centerX) < 170 && FixedMath.abs(this.candY - centerY) < 170) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only positive scores win. If all are zero, row 0 column 0 is kept.
     */
    private void pickBest() {
        int best = 0;
        int bestRow = 0;
        int bestColumn = 0;
        for (int i = 0; i < this.scores.length; ++i) {
            final int[] array;
            for (int length = (array = this.scores[i]).length, j = 0; j < length; ++j) {
                final int value;
                if (best < (value = array[j])) {
                    best = value;
                    bestRow = i;
                    bestColumn = j;
                }
            }
        }
        // Turns the row back into a craft index, skipping this craft's own slot.
        this.chosenIndex = ((bestRow < this.playerIndex) ? bestRow : (bestRow + 1));
        this.chosenStrategy = bestColumn;
        switch (this.chosenStrategy) {
            case 0: {
                this.chosenPiece = this.board.craftAt(this.chosenIndex);
                this.targetX = this.chosenPiece.getCenterX();
                this.targetY = this.chosenPiece.getCenterY();
                return;
            }
            case 1: {
                this.chosenPiece = this.board.craftAt(this.chosenIndex);
                final int direction = (this.chosenPiece.speed < 0) ? -1 : 1;
                final int bestTarget = this.findBestTarget(this.chosenPiece.getCenterX(), this.chosenPiece.getCenterY(), 51200, this.chosenPiece.heading, direction);
                if (!GameContext.isTouchEnabled()) {
                    this.targetX = this.board.track.pathX[0][bestTarget];
                    this.targetY = this.board.track.pathY[0][bestTarget];
                }
                break;
            }
            case 2: {
                final int craftTarget = this.board.nextCheckpoints[this.playerIndex];
                this.targetX = this.board.targetXOf(craftTarget);
                this.targetY = this.board.targetYOf(craftTarget);
                return;
            }
            case 3: {
                this.targetX = this.candX;
                this.targetY = this.candY;
                return;
            }
        }
    }

    /**
     * Returns the control bits for this frame and refreshes the target, since the chosen craft
     * moves.
     */
    public final int getMoveFlags() {
        int flags = 0;
        if (this.selfState.exploding) {
            return flags;
        }
        switch (this.chosenStrategy) {
            case 0: {
                this.targetX = this.chosenPiece.getCenterX();
                this.targetY = this.chosenPiece.getCenterY();
                break;
            }
            case 1: {
                final int direction = (this.chosenPiece.speed < 0) ? -1 : 1;
                final int bestTarget = this.findBestTarget(this.chosenPiece.getCenterX(), this.chosenPiece.getCenterY(), 51200, this.chosenPiece.heading, direction);
                if (!GameContext.isTouchEnabled()) {
                    this.targetX = this.board.track.pathX[0][bestTarget];
                    this.targetY = this.board.track.pathY[0][bestTarget];
                    break;
                }
                break;
            }
            case 2: {
                final int craftTarget = this.board.nextCheckpoints[this.playerIndex];
                this.targetX = this.board.targetXOf(craftTarget);
                this.targetY = this.board.targetYOf(craftTarget);
                break;
            }
        }
        if (this.selfState.colliding) {
            if (!this.selfState.prevRearHit && !this.selfState.prevFrontHit) {
                // Collision bits override steering; which side was hit picks the turn direction.
                flags = 1027;
            } else {
                flags = 1026;
            }
        } else if (this.selfState.collidedWithOther) {
            if (this.selfState.collidedLeft) {
                flags = 1026;
            } else {
                flags = 1027;
            }
        } else {
            final int dx = this.targetX - this.selfState.getCenterX();
            final int dy = this.targetY - this.selfState.getCenterY();
            // target position in the craft's own frame
            final int lateral = -FixedMath.mul(dx, this.selfState.sinHeading) + FixedMath.mul(dy, this.selfState.cosHeading);
            final int forward;
            if ((forward = FixedMath.mul(dx, this.selfState.cosHeading) + FixedMath.mul(dy, this.selfState.sinHeading)) < 0) {
                flags = 2;
            } else if (lateral != 0) {
                // Turns only when the sideways offset is more than half the forward distance;
                // otherwise keeps going straight ahead.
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
     * Returns the index of a path point at least minDistance away, on the far side of this craft's
     * heading, whose direction best matches heading. If none fits, picks one at random.
     */
    private int findBestTarget(final int x, final int y, final int minDistance, int heading, final int direction) {
        final TileMap map = GameContext.arena.track;
        int selfHeading = this.selfState.heading;
        if (this.selfState.speed < 0) {
            // turn by half a circle
            selfHeading = (selfHeading + 184320) % 368640;
        }
        final int sin = FixedMath.sin(selfHeading);
        final int cos = FixedMath.cos(selfHeading);
        // which side of this craft's heading the given point lies on
        int ahead = 0;
        if (FixedMath.mul(x - this.selfState.getCenterX(), cos) + FixedMath.mul(y - this.selfState.getCenterY(), sin) >= 0) {
            ahead = 1;
        }
        if (direction == -1) {
            heading = (heading + 184320) % 368640;
        }
        final int dirX = FixedMath.cos(heading);
        final int dirY = FixedMath.sin(heading);
        final int dirLength = FixedMath.sqrt(FixedMath.mul(dirX, dirX) + FixedMath.mul(dirY, dirY));
        int dx = 0;
        int dy = 0;
        int distance = 0;
        int alignment = 0;
        int product = 0;
        int bestAlignment = 1024;
        int bestIndex = -1;
        int pointCount = 0;
        if (!GameContext.isTouchEnabled()) {
            pointCount = map.pathPointCount[0];
        }
        for (int i = 0; i < pointCount; ++i) {
            if (!GameContext.isTouchEnabled()) {
                dx = map.pathX[0][i] - this.selfState.getCenterX();
                dy = map.pathY[0][i] - this.selfState.getCenterY();
            }
            if ((ahead != 0 && FixedMath.mul(dx, cos) + FixedMath.mul(dy, sin) < 0 || ahead == 0 && FixedMath.mul(dx, cos) + FixedMath.mul(dy, sin) >= 0)
                    && (distance = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy))) >= minDistance
                    && (alignment = (((product = FixedMath.mul(dirLength, distance)) != 0) ? FixedMath.abs(FixedMath.div(FixedMath.mul(dirX, dx) + FixedMath.mul(dirY, dy), product)) : 1)) < bestAlignment) {
                bestAlignment = alignment;
                bestIndex = i;
            }
        }
        if (!GameContext.isTouchEnabled() && bestIndex == -1) {
            bestIndex = Random.nextInt() % map.pathPointCount[0];
        }
        return bestIndex;
    }

    public final int getChosenIndex() {
        if (this.chosenStrategy == 0) {
            return this.chosenIndex;
        }
        return -1;
    }
}
