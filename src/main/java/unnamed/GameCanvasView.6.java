package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helper around a {@link Graphics}.  It also holds the static resource
 * tables read by {@link #load(DataInputStream)}, the layout table built from
 * them and a cache of loaded objects.
 */
public final class GameCanvasView implements Drawable {

    private static final byte[] byteBuffer;
    private static final int[] charOffsets;
    private static final int[] cellWidths;
    private static final int[] cellHeights;
    private static final int[] charIndices;

    /** Maps the transform value of a layout row to a transform index (0..7). */
    private static final int[] flagTable;

    public static final int[][] colorPairs;

    // ------------------------------------------------------------------
    // Object cache (one node is an Object[6]:
    //   [2] cached object, [3] palette, [4] next, [5] previous)
    // ------------------------------------------------------------------

    /** Sentinel node; linked to {@link #evictionQueue} through slots 0 and 1. */
    private static Object[] usedListHead;

    /** Head node of the cache list of every resource entry. */
    private static Object[] imageSlots;

    /** Sentinel node; linked to {@link #usedListHead} through slots 0 and 1. */
    private static Object[] evictionQueue;

    /** Resource id of each resource entry. */
    private static int[] resourceIds;

    // ------------------------------------------------------------------
    // Font table
    // ------------------------------------------------------------------

    private static Font[]  fonts;
    private static short[] fontLineSpacing;
    private static short[] baselines;

    // ------------------------------------------------------------------
    // Layout table
    // ------------------------------------------------------------------

    /**
     * Two values per layout row: the transform value (looked up in
     * {@link #flagTable}) and the frame reference.
     */
    private static int[] frameMap;

    /** Six values per layout row, see {@link #buildLayoutRow(int, int)}. */
    private static short[] transformedFrames;
    /** Two default values per resource entry. */
    private static short[] entryBounds;
    private static short[] spriteRefs;
    /** Nine values per frame. */
    private static short[] frameData;

    // ------------------------------------------------------------------
    // Table bounds and cache limits
    // ------------------------------------------------------------------

    /** Number of resource entries; frame references start after them. */
    private static int staticCount;

    /** Index of the first layout row (resource entries plus frames). */
    private static int dynamicStart;

    /** Limit for {@link #imageMemoryUsed}; above it cached nodes are freed. */
    private static int maxCacheBytes;

    /** Cached amount that is compared against {@link #maxCacheBytes}. */
    private static int imageMemoryUsed;

    /** Int value read for every font entry. */
    private static int[] fontColors;

    // ------------------------------------------------------------------
    // Instance state
    // ------------------------------------------------------------------

    private Graphics graphics;

    /** Color for lines, outlines and {@link #fillRect(int, int, int, int)}. */
    public int clipX;

    /** Fill color of {@link #drawBox} and {@link #drawRoundBox}. */
    public int clipY;

    private int savedCursor;

    /** Style bits: 1 = fill the box, 2 = stroke the box. */
    public int baseIndex;

    // ------------------------------------------------------------------
    // Layout table construction
    //
    // One row in the table is 6 16 bit values:
    //   [0..3]  rectangle
    //   [4..5]  offset
    // ------------------------------------------------------------------

    private static final void buildLayoutRow(int index, int slot) {
        // Indexes below dynamicStart belong to resource entries or frames and have no layout row, so
        // the method returns before off is used.
        int rel = index - dynamicStart;
        int off = rel * 6;

        // Already processed?
        if (rel < 0) return;
        // A nonzero first value marks a built row. A row whose trimWidth value is 0 is built again
        // on each call, which gives the same values.
        if (transformedFrames[off] != 0) return;

        // Defaults come from the resource entry
        short trimWidth   = entryBounds[slot << 1];
        short trimHeight    = entryBounds[(slot << 1) + 1];
        int transform = flagTable[frameMap[rel << 1]];

        // References below staticCount name a resource entry, not a frame. Then record is negative,
        // recordBase is unused, and the entry's two defaults serve as both the trimmed and the full
        // size, with a zero offset.
        int record = frameMap[(rel << 1) + 1] - staticCount;
        int recordBase = record * 9;
        short w  = trimWidth;
        short h  = trimHeight;
        short cx = 0;
        short cy = 0;
        if (record >= 0) {
            // Frame values 3..8 are trimWidth, trimHeight, offset x, offset y, width and height;
            // values 0..2 are not read here.
            w      = frameData[recordBase + 7];
            h      = frameData[recordBase + 8];
            trimWidth   = frameData[recordBase + 3];
            trimHeight    = frameData[recordBase + 4];
            cx     = frameData[recordBase + 5];
            cy     = frameData[recordBase + 6];

            // adjust the offset for the transform
            short t;
            switch (transform) {
                case 1:
                    // For example, h=20, trimHeight=5 and cy=3 give cy = -(20-5+3) = -18. The short cast
                    // wraps results outside -32768..32767.
                    cy = (short) -(h - trimHeight + cy);
                    break;
                case 2:
                    cx = (short) -(w - trimWidth + cx);
                    break;
                case 3:
                    cx = (short) -(w - trimWidth + cx);
                    cy = (short) -(h - trimHeight + cy);
                    break;
                case 4:
                    // Case 4 only swaps the offset, while cases 5..7 also negate one axis as cases
                    // 1..3 do.
                    t = cx; cx = cy; cy = t;
                    break;
                case 5:
                    t = cx;
                    cx = (short) -(h - trimHeight + cy);
                    cy = t;
                    break;
                case 6:
                    t = cy;
                    cy = (short) -(w - trimWidth + cx);
                    cx = t;
                    break;
                case 7:
                    t = (short) -(h - trimHeight + cy);
                    cy = (short) -(w - trimWidth + cx);
                    cx = t;
                    break;
            }
        }

        transformedFrames[off]        = trimWidth;
        transformedFrames[off + 1]    = trimHeight;
        transformedFrames[off + 2]    = w;
        transformedFrames[off + 3]    = h;
        transformedFrames[off + 4]    = cx;
        transformedFrames[off + 5]    = cy;

        // transforms 4..7 exchange the axes of the rectangle
        if (transform == 5
                || transform == 6
                || transform == 7
                || transform == 4) {
            // This swap also runs when record is negative, so entry defaults are swapped too. The
            // offset was already swapped in the switch and is left alone.
            short t = transformedFrames[off];
            transformedFrames[off] = transformedFrames[off + 1];
            transformedFrames[off + 1] = t;
            t = transformedFrames[off + 2];
            transformedFrames[off + 2] = transformedFrames[off + 3];
            transformedFrames[off + 3] = t;
        }
    }

    // ------------------------------------------------------------------
    // Text layout
    //
    // A line may break at whitespace and after an '@'.  When
    // Settings.isDebugOff() is true it may break after any character.
    // A word wider than the line is broken where it overflows.
    // ------------------------------------------------------------------

    /**
     * Finds where the line starting at {@code offset} ends so that it fits
     * into {@code width} pixels.
     *
     * @param text   the text to break
     * @param offset index of the first character of the line
     * @param font   font id used for measuring
     * @param width  maximum line width
     * @return index where the line ends
     */
    public static final int findLineBreak(String text, int offset, int font, int width) {
        int size = offset;                  // last word character after a break opportunity
        boolean pending = false;            // a break opportunity follows the last word character
        int end = offset;                   // current break position
        int textLen = text.length();
        boolean canBreak = false;           // a break opportunity exists after some word character
        boolean seenWord = false;           // a word character has fitted on the line
        int origin = 0;                     // width of the line so far
        // With breakAnywhere every character is a break opportunity, so a line ends just before
        // the first character that overflows.
        boolean breakAnywhere = Settings.isDebugOff();
        boolean afterAt = false;            // the previous character was '@'

        int stop = textLen;
        for (int i = offset; i != textLen; i++) {
            char c = text.charAt(i);

            // A line ending ends the line here, and any whitespace just before it is left out by
            // returning end.
            if (c == '\r' || c == '\n') {
                return pending ? end : i;
            }

            origin += charWidth(font, c);

            // Every char up to 32, control characters included, counts as whitespace, and its
            // width is still added to origin.
            boolean space = (c & 0xFFFF) <= 32;
            if (space || breakAnywhere || afterAt) {
                if (seenWord) {
                    canBreak = true;
                }
                // Only the first whitespace after a word moves end, so end stays at the start of a
                // whitespace run.
                if (!pending || !canBreak) {
                    end = i;
                }
                pending = true;
            }

            // Only a non-whitespace character can end the line for width, so trailing whitespace
            // may run past width.
            if (!space) {
                if (pending) {
                    size = i;
                }
                if (!canBreak) {
                    end = i;
                }
                // The overflowing character's own width already counts here. For example, with "ab
                // cd", one pixel per character and width 3, 'c' brings origin to 4, so the result
                // is 2, the index of the space. With no earlier break opportunity the result is
                // the index of the overflowing character, and it is offset itself when the first
                // character alone is too wide.
                if (origin > width) {
                    stop = canBreak ? size : i;
                    break;
                }
                pending = false;
                seenWord = true;
            }
            afterAt = c == '@';
        }
        // Text that fits and does not end in whitespace returns textLen. Trailing whitespace after
        // a word gives the index where that whitespace starts.
        if (stop == textLen && !pending) {
            return stop;
        }
        return end;
    }

    // ------------------------------------------------------------------
    // Primitive drawing
    // ------------------------------------------------------------------

    /**
     * Draws a region of an image anchored at its top left corner.
     */
    private void drawImageRegion(Image img, int src_x, int src_y, int w, int h, int transform, int dst_x, int dst_y) {
        // 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so dst_x and dst_y place the top-left
        // corner of the transformed region.
        graphics.drawRegion(img, src_x, src_y, w, h, transform, dst_x, dst_y, 20);
    }

    public final void setClipRect(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }
    
    /**
     * Fills a rectangle with the foreground color.
     */
    public final void fillRect(int x, int y, int w, int h) {
        graphics.setColor(clipX);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.setColor(clipX);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws the outline of a triangle and fills it with vertical lines from
     * {@code y1} towards the edge from the first to the third vertex.
     */
    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.setColor(clipX);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x1, y1, x3, y3);

        // When x1 equals x3, only the outline is drawn.
        if (x3 > x1) {
            int y = y1;
            for (int slopeTenths = 10 * (y3 - y1) / (x3 - x1); x1 < x3; x1++) {
                graphics.drawLine(x1, y1,    x1, y );
                y += slopeTenths / 10;
            }
        } else if (x1 > x3) {
            int y = y1;
            for (int slopeTenths = 10 * (y3 - y1) / (x1 - x3); x1 > x3; x1--) {
                graphics.drawLine(x1, y1,    x1, y);
                y += slopeTenths / 10;
            }
        }
    }

    public final void drawBox(int x, int y, int w, int h) {
        if ((baseIndex & 1) != 0) {
            graphics.setColor(clipY);
            graphics.fillRect(x, y, w, h);
        }
        if ((baseIndex & 2) != 0) {
            graphics.setColor(clipX);
            // MIDP drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the outline
            // inside the w by h fill.
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Filled and/or stroked round rectangle.
     */
    public final void drawRoundBox(int x, int y, int w, int h, int arcW, int arcH) {
        if ((baseIndex & 1) != 0) {
            graphics.setColor(clipY);
            graphics.fillRoundRect(x, y, w, h, arcW, arcH);
        }
        if ((baseIndex & 2) != 0) {
            graphics.setColor(clipX);
            // As in drawBox, w-1 and h-1 keep the outline inside the filled area.
            graphics.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
        }
    }

    // ------------------------------------------------------------------
    // Object cache
    // ------------------------------------------------------------------

    /**
     * Removes the cache node of the given entry and palette.  A palette of -2
     * removes every node of the entry.  Does nothing unless {@code flag} is 0.
     */
    private static final void flushEntries(int index, int palette, int flag) {
        if (flag != 0) return;
        // With palette -2 the loop runs until findEntry finds nothing. With any other palette at most
        // one node is removed.
        do {
            Object[] node = findEntry(index, palette);
            if (node == null) return;
            unlinkEviction(node);
            unlinkUsed(node);
            releaseImageMemory(node);
        } while (palette == -2);
    }

    /**
     * Returns the cache node for the given entry and palette (-2 matches any
     * palette), or {@code null}.
     */
    private static final Object[] findEntry(int index, int palette) {
        // This slot holds the entry's head node. Its palette slot stays null, so the head never
        // matches, and an empty slot 4 means nothing is cached.
        Object[] node = (Object[]) imageSlots[index];
        if (node[4] == null) return null;
        while (node != null) {
            Object o = node[3];
            if (o != null && (((Integer) o).intValue() == palette || palette == -2)) {
                return node;
            }
            Object next = node[4];
            node = next != null ? (Object[]) next : null;
        }
        return null;
    }

    /**
     * Returns the cached object for the entry and palette, loading it when it is
     * missing.  When loading runs out of memory, cached nodes are freed one at
     * a time and loading is retried.  After a new node is linked, nodes are
     * freed while the cached amount exceeds {@code maxCacheBytes}.
     */
    private static Object getOrLoad(int index, int spriteId, int palette) {
        Object img;

        // Entries that are not cached per palette share the palette -1
        if (!recolorEnabled[index]) {
            palette = -1;
        }

        // Already cached?
        Object[] node = findEntry(index, palette);
        // A node found without an object in slot 2 is not reused; a new node is loaded and
        // inserted ahead of it.
        if (node != null && node[2] != null) {
            unlinkUsed(node);
            addToUsedList(node);
            return node[2];
        }

        try {
            img = decodeImage(index, spriteId, palette, true);
        } catch (OutOfMemoryError e) {
            img = null;
            // Each pass frees at most one node before retrying. When no node is left to free, one
            // last attempt is made and the loop ends even if it failed.
            for (;;) {
                node = pollEvictable();
                boolean empty = node == null;
                if (!empty) releaseImageMemory(node);
                try {
                    img = decodeImage(index, spriteId, palette, true);
                } catch (Throwable t) {
                    img = null;
                }
                if (empty || img != null) break;
            }
        } catch (Throwable e) {
            img = null;
        }
        if (img == null) {
            return null;
        }
        // The new node goes directly after the entry's head, so findEntry finds the latest load
        // first.
        node = new Object[6];
        node[2] = img;
        node[3] = new Integer(palette);
        Object[] head = (Object[]) imageSlots[index];
        Object next = head[4] != null ? head[4] : null;
        node[4] = next;
        if (next != null) ((Object[]) next)[5] = node;
        head[4] = node;
        node[5] = head;
        addToUsedList(node);

        // Free nodes while over the limit
        while (imageMemoryUsed > maxCacheBytes) {
            Object[] spare = pollEvictable();
            if (spare == null) break;
            releaseImageMemory(spare);
        }
        return node[2];
    }

    /**
     * Reads the resource tables, builds the layout table and reads the font
     * table.
     */
    public static void load(DataInputStream is)  {
        try {
        // The read order below is the stream format: this int, then spriteRefs, entries, frames,
        // layout rows and fonts, each table led by an unsigned 16 bit count.
        maxCacheBytes = is.readInt();

        int n = is.readUnsignedShort();
        spriteRefs     = new short[n];
        for (int i = 0; i < n; i++) {
            spriteRefs[i] = is.readShort();
        }

        // Resource entries
        n = is.readUnsignedShort();
        imageSlots  = new Object[n];
        resourceIds = new int[n];
        entryBounds = new short[n << 1];
        recolorEnabled = new boolean[n];
        for (int i = 0; i < n; i++) {
            imageSlots[i] = new Object[6];
            resourceIds[i] = is.readUnsignedShort();
            recolorEnabled[i] = is.readBoolean();
            entryBounds[i << 1]       = is.readShort();
            entryBounds[(i << 1) + 1] = is.readShort();
        }
        // Frame references in layout rows are counted past this value, so it must be set before
        // any row is built.
        staticCount = n;

        // Frame table, nine shorts per frame
        n = is.readUnsignedShort();
        frameData = new short[n * 9];
        for (int i = 0, e = n * 9; i < e; i++) {
            frameData[i] = is.readShort();
        }

        // Sentinel nodes
        usedListHead = new Object[6];
        evictionQueue  = new Object[6];
        // The two sentinels start linked to each other, so the list between them starts empty.
        evictionQueue[0] = usedListHead;
        usedListHead[1] = evictionQueue;

        // Layout table: two values per row, each row is built right away
        dynamicStart = staticCount + n;
        n = is.readUnsignedShort();
        transformedFrames = new short[n * 6];
        frameMap  = new int[n << 1];
        for (int i = dynamicStart, k = 0, e = n << 1; k < e; k += 2) {
            frameMap[k]     = is.readUnsignedByte();
            frameMap[k + 1] = is.readUnsignedShort();
            // Each row is built right after its two values are read. It also needs entryBounds,
            // frameData and staticCount, which are already filled.
            buildLayoutRow(i++, mapIndex(frameMap[k + 1]));
        }

        // Font table
        n = is.readUnsignedShort();
        fonts        = new Font[n];
        fontLineSpacing      = new short[n];
        baselines     = new short[n];
        fontColors   = new int[n];
        for (int i = 0; i < n; i++) {
            int face  = is.readByte();
            int style = is.readByte();
            int size  = is.readByte();
            // Font.getFont throws IllegalArgumentException for face, style or size values that are
            // not MIDP constants. Like any read failure, this leaves load through sneakyThrow, and
            // the tables assigned so far stay set.
            fonts[i]        = Font.getFont(face, style, size);
            fontLineSpacing[i]      = is.readShort();
            baselines[i]     = is.readShort();
            fontColors[i]   = is.readInt();
        }
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure makes this cast unchecked, so t is thrown unchanged, checked exceptions
        // included, with no throws clause needed. The RuntimeException return type only lets
        // callers write throw sneakyThrow(e).
        throw (T) t;
    }

    /**
     * Whether an entry is cached per palette; otherwise the palette -1 is used.
     */
    private static boolean[] recolorEnabled;

    private static long[] timestamps;

}
