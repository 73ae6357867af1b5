/*
 * Loads a text-format animation set from a resource and draws the frame that matches a given time.
 * The constructor reads bytes through Resources.readResource, and parse fills five parallel
 * per-animation arrays: part lists per cell, names, a slot duration, slot counts per cell, and a
 * slot-to-cell table. draw turns a time into a slot with getCellIndex and looks up that slot's
 * cell. drawCell then paints each part through Painter.drawFrame, after turning or mirroring the
 * part's rectangle with transformX and transformY. Orientation values use the masks 4, 2 and 1.
 */
package unnamed;

public final class AnimFrame {

    /**
     * Indexed [animation][cell][part][field]; the four fields are tile, x, y and flags, with
     * tileBase already added to the tile.
     */
    private short[][][][] cells;

    private String[] names;

    private short[] slotDurations;

    /**
     * Per animation, how many time slots each cell lasts; cells with zero slots are never shown.
     */
    private short[][] cellSlots;

    /**
     * Per animation, the cell index for each time slot, built from cellSlots in parse; its length
     * is the animation's total slot count.
     */
    private short[][] slotCells;

    /**
     * Maps the index from combineOrientation to the last argument passed to Painter.drawFrame.
     */
    private static final int[] orientationOrder = {0, 5, 3, 6, 2, 7, 1, 4};

    public AnimFrame(int resourceId, int tileBase) {
        byte[] data = Resources.readResource(resourceId);
        parse(data, tileBase);
    }

    /**
     * Returns -1 for a bad animation, -2 for a bad cell, else 0 after drawing every part of the
     * cell.
     */
    private int drawCell(Painter canvas, int animIndex, int cellIndex, int xOffset, int yOffset, int orient) {
        if (animIndex < 0 || animIndex >= cells.length) {
            return -1;
        }
        if (cellIndex < 0 || cellIndex >= cells[animIndex].length) {
            return -2;
        }
        short[][] cellData = cells[animIndex][cellIndex];
        for (int j = 0; j < cellData.length; j++) {
            short[] desc = cellData[j];
            short tile = desc[0];
            short partX = desc[1];
            short partY = desc[2];
            short flags = desc[3];
            int tileW = Painter.frameWidth(tile);
            int tileH = Painter.frameHeight(tile);
            // Bit 0 of flags swaps width and height for a quarter-turned tile.
            int w = (flags & 1) == 0 ? tileW : tileH;
            int h = (flags & 1) == 0 ? tileH : tileW;
            int right = partX + w;
            int bottom = partY + h;
            // Both corners of the part are transformed, and the smaller coordinates are taken as
            // the drawn top-left. With w 4 and h 2 at (0,0) and orient 2, the far corner goes to
            // (-4,-2), so the tile is drawn at offset (-4,-2).
            int x0 = transformX(partX, partY, orient);
            int y0 = transformY(partX, partY, orient);
            int x1 = transformX(right, bottom, orient);
            int y1 = transformY(right, bottom, orient);
            int dx = x0 < x1 ? x0 : x1;
            int dy = y0 < y1 ? y0 : y1;
            // The part's own flags are folded into the requested orientation, so each tile turns
            // together with the whole cell.
            int orientIndex = combineOrientation(flags, orient);
            canvas.drawFrame(tile, xOffset + dx, yOffset + dy, 0, orientationOrder[orientIndex]);
        }
        return 0;
    }

    private int getCellIndex(int animIndex, int time) {
        if (animIndex < 0 || animIndex >= cells.length) {
            return -1;
        }
        int total = getDuration(animIndex);
        // With slotDurations 3 and slotCells {0,0,2} the duration is 9: time -1 wraps to 8, and
        // 8/3 picks slot 2, which is cell 2. A zero duration makes the modulo throw.
        int wrapped = time % total;
        if (wrapped < 0) {
            wrapped += total;
        }
        // For a positive slot duration, wrapped is below duration times slot count, so the
        // quotient stays inside slotCells.
        return slotCells[animIndex][wrapped / slotDurations[animIndex]];
    }

    /**
     * Returns -1 for an unknown animation; otherwise the time wraps around the animation's
     * duration and drawCell's result is passed back.
     */
    public final int draw(Painter canvas, int animIndex, int time, int xOffset, int yOffset, int orientation) {
        if (animIndex < 0 || animIndex >= cells.length) {
            return -1;
        }
        int index = getCellIndex(animIndex, time);
        return drawCell(canvas, animIndex, index, xOffset, yOffset, orientation);
    }

    public final int getDuration(int animIndex) {
        if (animIndex < 0 || animIndex >= cells.length) {
            return -1;
        }
        // The duration in ms is the slot duration times the number of slots.
        return slotDurations[animIndex] * slotCells[animIndex].length;
    }

    /**
     * Reads whitespace-separated tokens in order: the word aedit, three version numbers (the first
     * two must be 2) and the animation count. For each animation it then reads a name, a slot
     * duration and a cell count, and for each cell a slot count, a part count and four numbers per
     * part. Running off the end of data raises IndexOutOfBoundsException, which is rethrown with a
     * format message.
     */
    private void parse(byte[] data, int tileBase) {
        int[] pos = {0, 0};
        String token = null;
        int version1 = 0;
        int version2 = 0;
        int version3 = 0;
        try {
            token = readToken(data, pos);
            if (token.compareTo("aedit") != 0) {
                throw new RuntimeException("Incorrect animation data format: not an aedit resource file");
            }
            version1 = readInt(data, pos);
            version2 = readInt(data, pos);
            version3 = readInt(data, pos);
            if (version1 != 2 || version2 != 2) {
                throw new RuntimeException("Incompatible animation data version " + version1 + "." + version2 + "." + version3 + ", expected " + 2 + "." + 2 + ".X");
            }
            cells = new short[readInt(data, pos)][][][];
            names = new String[cells.length];
            slotDurations = new short[cells.length];
            cellSlots = new short[cells.length][];
            slotCells = new short[cells.length][];

            for (int i = 0; i < cells.length; i++) {
                names[i] = readToken(data, pos);
                slotDurations[i] = (short) readInt(data, pos);
                cells[i] = new short[readInt(data, pos)][][];
                cellSlots[i] = new short[cells[i].length];
                int totalSlots = 0;
                for (int j = 0; j < cells[i].length; j++) {
                    int slots = readInt(data, pos);
                    cellSlots[i][j] = (short) slots;
                    totalSlots += cellSlots[i][j];
                    int partCount = readInt(data, pos);
                    cells[i][j] = new short[partCount][4];
                    for (int k = 0; k < cells[i][j].length; k++) {
                        // Each part holds tile, x, y and flags, in that order.
                        cells[i][j][k][0] = (short) (readInt(data, pos) + tileBase);
                        cells[i][j][k][1] = (short) readInt(data, pos);
                        cells[i][j][k][2] = (short) readInt(data, pos);
                        cells[i][j][k][3] = (short) readInt(data, pos);
                    }
                }

                // Map each time slot to the cell it shows, skipping empty cells
                slotCells[i] = new short[totalSlots];
                int cell = 0;
                // Leading zero-slot cells are skipped, so slot 0 maps to the first cell that has
                // slots.
                while (cell < cellSlots[i].length && cellSlots[i][cell] == 0) {
                    cell++;
                }
                int counter = 0;
                int slot = 0;
                // Slot counts {2,0,1} give slotCells {0,0,2}.
                while (slot < totalSlots) {
                    slotCells[i][slot] = (short) cell;
                    counter++;
                    // Once the current cell has used all its slots, the do-while moves on to the
                    // next cell with a nonzero count. After the last slot, cell may pass the array
                    // end, but slot has then reached totalSlots and the loop stops before cell is
                    // read again.
                    if (counter >= cellSlots[i][cell]) {
                        do {
                            cell++;
                        } while (cell < cellSlots[i].length && (cellSlots[i][cell] == 0));
                        counter = 0;
                    }
                    slot++;
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
            throw new RuntimeException("Incorrect animation data format: Index out of bounds");
        } catch (NumberFormatException ignored) {
            throw new RuntimeException("Incorrect animation data format: Number format exception");
        }
    }

    /**
     * Skips bytes at or below space, then reads either a quoted run up to the next double quote or
     * a run of non-whitespace bytes. pos[1] marks the end of the run, and pos[0] is left one past
     * it, so the closing quote or the delimiter byte is consumed. When only whitespace remains,
     * data[pos[0]] is read past the end and throws.
     */
    private String readToken(byte[] data, int[] pos) {
        while (pos[0] < data.length && isWhitespace(data, pos[0])) {
            pos[0]++;
        }
        boolean quoted = false;
        if (data[pos[0]] == '"') {
            quoted = true;
            pos[0]++;
        }
        pos[1] = pos[0];
        if (quoted) {
            while (pos[1] < data.length && data[pos[1]] != '"') {
                pos[1]++;
            }
        } else {
            while (pos[1] < data.length && !isWhitespace(data, pos[1])) {
                pos[1]++;
            }
        }
        String token = new String(data, pos[0], pos[1] - pos[0]);
        pos[0] = pos[1] + 1;
        return token;
    }

    /**
     * Collects a run of digits and minus signs and evaluates it right to left. Each digit is added
     * at its place value, and a minus negates the sum so far, so "-12" gives 2, then 12, then -12.
     * An empty run gives 0, and pos[0] ends one byte past the run.
     */
    private int readInt(byte[] data, int[] pos) throws NumberFormatException {
        while (pos[0] < data.length && isWhitespace(data, pos[0])) {
            pos[0]++;
        }
        pos[1] = pos[0];
        while (pos[1] < data.length && isDigit(data, pos[1])) {
            pos[1]++;
        }
        int value = 0;
        int multiplier = 1;
        for (int i = pos[1] - 1; i >= pos[0]; i--) {
            if (data[i] == '-') {
                value *= -1;
            } else {
                value += (data[i] - '0') * multiplier;
                multiplier *= 10;
            }
        }
        pos[0] = pos[1] + 1;
        return value;
    }

    private static boolean isDigit(byte[] data, int pos) {
        if ((data[pos] >= '0' && data[pos] <= '9') || data[pos] == '-') {
            return true;
        }
        return false;
    }

    private static boolean isWhitespace(byte[] data, int pos) {
        // Bytes are signed, so every value up to space, including control bytes and bytes of 0x80
        // and above, counts as whitespace.
        if (data[pos] <= ' ') {
            return true;
        }
        return false;
    }

    /**
     * The low two flag bits are a quarter-turn count that is added to orient's low two bits, or
     * subtracted when orient has mask 4. Mask 4 of the result is the XOR of both mask-4 bits. For
     * flags 1 and orient 4: baseOrient is 4, sign is -1, combined is -1, and -1 & 3 is 3, so the
     * result is 7.
     */
    private static int combineOrientation(int flags, int orient) {
        int rotationBits = flags & 3;
        int baseOrient = (flags ^ orient) & 4;
        int signFlag = orient & 4;
        int sign = signFlag == 0 ? rotationBits : -rotationBits;
        int combined = sign + (orient & 3);
        return baseOrient | (combined & 3);
    }

    /**
     * Mask 4 negates x, mask 2 negates both axes, and mask 1 then returns -y. So (3,5) with orient
     * 1 gives x -5, and transformY gives 3 for the same point.
     */
    private static int transformX(int x, int y, int orient) {
        int dx = x;
        int dy = y;
        if ((orient & 4) != 0) {
            dx = -dx;
        }
        if ((orient & 2) != 0) {
            dx = -dx;
            dy = -dy;
        }
        if ((orient & 1) != 0) {
            dx = -dy;
        }
        return dx;
    }

    private static int transformY(int x, int y, int orient) {
        int dx = x;
        int dy = y;
        if ((orient & 4) != 0) {
            dx = -dx;
        }
        if ((orient & 2) != 0) {
            dx = -dx;
            dy = -dy;
        }
        if ((orient & 1) != 0) {
            dy = dx;
        }
        return dy;
    }
}
