/*
 * Draws sprites from a cache of decoded images and builds a ranked score-style menu on a
 * ScrollList. A sprite id maps through spriteRefs to a cache index. Below staticCount the index is
 * a plain image sized by entryBounds. From staticCount up to dynamicStart it is an atlas frame of
 * nine shorts in frameData. At or above dynamicStart it is a transformed frame, with a pair in
 * frameMap and six shorts in transformedFrames. Loaded entries are Object[] records holding the
 * image at index 2. They are chained into a used list through indices 0 and 1 and an eviction
 * queue through 4 and 5, and imageMemoryUsed tracks their pixel total.
 */
package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

public final class GameCanvasView implements Drawable
{
    // PNG signature, stored back to front
    private static final byte[] pngSignature;
    private static final int[] charWidths;
    private static final int[] charOffsets;
    /**
     * Indexed by upgrade and then by level minus one; isUnlocked compares money against these
     * values.
     */
    private static final int[][] unlockThresholds;
    private static final int[] cellWidths;
    private static final int[] cellHeights;
    private static final int[] borderSizes;
    private static final int[] charIndices;
    //animation flags
    private static final int[] flagTable;
    private static final int[] nameIds;
    private static final int[] counts;
    public static final int[][] layoutTable;
    public static final int[][] colorPairs;

    //game scene reference
    private GameScene game;

    private static int defaultSelection;
    private static int selectionOffset;

    // images whose palette is rewritten before decoding
    private static boolean[] recolorEnabled;
    private static boolean autoEvict;

    // CRC-32 lookup table, built on first use
    private static long[] crcTable;

    /**
     * Indexed by the font numbers given to stringWidth, lineHeight and setFontIndex.
     */
    private static Font[] fonts;

    // width and height per plain image
    private static short[] entryBounds;
    private static Object[] imageSlots;

    // extra spacing added to each font's height
    private static short[] fontLineSpacing;

    /**
     * Sentinel of the used list; records link to their neighbours through slots 0 and 1.
     */
    private static Object[] usedListHead;
    private static short[] slotIds;
    /**
     * Slot 0 holds the first record waiting for eviction; records chain through slots 4 and 5.
     */
    private static Object[] evictionQueue;

    // six values per transformed frame
    private static short[] transformedFrames;

    // nine values per atlas frame
    private static short[] frameData;
    /**
     * Maps a sprite id to its cache index, whose range selects plain, atlas or transformed
     * handling.
     */
    private static short[] spriteRefs;

    // pixels held by loaded images
    private static int imageMemoryUsed;
    /**
     * Maps an image slot to the resource id used to read or locate its data.
     */
    private static int[] resourceIds;

    //currently selected font
    private static int fontIndex;

    /**
     * Cache indices at or above this value are transformed frames; cache indices at or above
     * staticCount but below it are atlas frames.
     */
    private static int dynamicStart;
    private static int staticCount;
    /**
     * Two ints per transformed frame: a flagTable code, then the underlying cache index that is
     * resolved again against staticCount.
     */
    private static int[] frameMap;
    private static int smallLineHeight;
    private static int largeLineHeight;
    private static int largeRowHeight;
    private static int cursorOffset;
    private static int smallRowHeight;
    public static boolean paletteDirty;
    private int scrollStep;
    private int selectedRow;
    public Graphics graphics;
    private String title;
    private GameCanvasView parentScreen;

    //string builders reused across frames
    private StringBuffer textBuffer;
    private ScrollList menu;
    private String label;
    private StringBuffer valueBuffer;
    private boolean closeRequested;
    private boolean framed;
    private int[] bounds;
    private boolean interactive;
    private int menuState;
    public int clipX;
    public int clipWidth;
    public int clipY;
    public int baseIndex;
    public int currentState;
    public int clipHeight;
    public int menuDepth;

    /** Draws a sprite, loading its image first if needed. */
    public final void drawSprite(int spriteId, int x, int y, int anchor) {
        // The resource id comes from resolveResource, so transformed and atlas entries end up at
        // the image that holds their pixels.
        int resourceId = mapIndex(spriteId);
        short cacheIndex = spriteRefs[spriteId];

        // Load or retrieve the sprite image
        Object spriteData = getOrLoad(resourceId, spriteId, currentState);
        computeFrame(spriteId, resourceId, currentState);

        // Resolve transformation flag (rotation/mirror)
        int flags = 0;
        // A transformed entry looks up its flags through its frameMap pair. Every other entry
        // keeps flags at zero and draws untransformed.
        if (cacheIndex - dynamicStart >= 0) {
            flags = frameMap[cacheIndex - dynamicStart << 1];
            flags = flagTable[flags];
        }

        // Resolve frame index
        int frameIdx;
        // A negative frameIdx marks a whole image with no atlas record. For example, with
        // staticCount 10, cacheIndex 13 gives frameIdx 3 and reads frameData from offset 27.
        if (cacheIndex - dynamicStart >= 0) {
            int m = cacheIndex - dynamicStart << 1;
            frameIdx = frameMap[m + 1];
            frameIdx -= staticCount;
        } else {
            int r = cacheIndex - staticCount;
            frameIdx = r;
        }

        Image img = (Image) spriteData;
        
        // Draw from a pre-defined atlas frame
        if (frameIdx >= 0) {
            int frameW = frameWidth(spriteId);
            int frameH = frameHeight(spriteId);
            // Record layout: 0 is the resource id, 1 and 2 are the source x and y, 3 and 4 are the
            // region size, 5 and 6 are the region's offset inside the frame, and 7 and 8 are the
            // full frame size.
            int recordBase = frameIdx * 9;
            
            int srcX = frameData[recordBase + 1];
            int srcY = frameData[recordBase + 2];
            int w = frameData[recordBase + 3];
            int h = frameData[recordBase + 4];
            int dstX;
            // Transformed frames take their offset from slots 4 and 5 of their own six-value
            // record instead of the atlas record.
            if (flags == 0) {
                dstX = frameData[recordBase + 5];
            } else {
                dstX = transformedFrames[(cacheIndex - dynamicStart) * 6 + 4];
            }
            int dstY;
            if (flags == 0) {
                dstY = frameData[recordBase + 6];
            } else {
                dstY = transformedFrames[(cacheIndex - dynamicStart) * 6 + 5];
            }

            // The region offset is removed first, so anchoring is computed against the whole frame
            // size rather than the cut region.
            int alignedX = alignX(x - dstX, frameW, anchor);
            int alignedY = alignY(y - dstY, frameH, anchor);
            drawImageRegion(img, srcX, srcY, w, h, flags, alignedX, alignedY);

        } else if (flags != 0) {
            // Draw transformed raw image
            int imgW = img.getWidth();
            int imgH = img.getHeight();
            int alignedX = alignX(x, frameWidth(spriteId), anchor);
            int alignedY = alignY(y, frameHeight(spriteId), anchor);
            drawImageRegion(img, 0, 0, imgW, imgH, flags, alignedX, alignedY);

        } else {
            // Draw simple image
            graphics.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Fills a new list placed under the menuDepth header and above a bottom strip of fontSize
     * height. The first row is an empty key/value pair. Each later row shows a rank, a name string
     * from id 68 plus the entry index, and optionally a value.
     */
    public void populateMenu(int[] codes, int offset, int count, String header, int initialIndex, boolean hasCaptions, boolean descending) {
        this.title = header;
        menu = new ScrollList(0, menuDepth, 
            GameController.getScreenWidth(), 
            GameController.getScreenHeight() - menuDepth - GameController.fontSize, 
            true);

        int[] sortedIndices = new int[count];

        // Add header column for values
        MenuItem header2 = MenuItem.createKeyValue("", "", 1, -1);
        menu.addItem(header2);

        // Entries not reached yet show a single line instead of the list
        boolean notReached;
        // An offset is treated as not reached when it lies past the current stage, or equals it
        // while race is 0, and is also below 7. Such an offset gets a single message row instead.
        if ((offset == GameScene.stage && GameScene.race == 0) || offset > GameScene.stage) {
            notReached = offset < 7;
        } else {
            notReached = false;
        }

        if (notReached) {
            menu.addItem(MenuItem.createLabel(GameScene.getString(212), 1, -1));
        } else {
            int[] buffer;
            // In race 0 the spare table is used when the previous stage's spawn count exceeds 3;
            // otherwise the reserve table is used.
            if (GameScene.race == 0 && GameScene.stage > 0 && GameScene.spawnTable[GameScene.stage - 1] > 3) {
                buffer = Craft.spareTable;
            } else {
                buffer = Craft.reserveTable;
            }

            // codes holds fieldCount values per offset; only the non-descending path reads at this
            // base, while descending mode reads codes[i] directly.
            int offsetIdx = offset * Craft.fieldCount;
            for (int i = 0; i < count; ++i) {
                int selNum;
                if (!descending) {
                    // Pick the largest value not listed yet
                    int j = -1;
                    int val = 0;
                    // Selection sort by value; the strict comparison keeps the first index among
                    // equal values. For example, values {5, 9, 5} list indices 1, 0, 2.
                    for (int k = 0; k < count; ++k) {
                        if (codes[offsetIdx + k] > j) {
                            boolean used = false;
                            for (int u = 0; u < i; u++) {
                                if (sortedIndices[u] == k) {
                                    used = true;
                                    break;
                                }
                            }
                            if (!used) {
                                j = codes[offsetIdx + k];
                                val = k;
                            }
                        }
                    }
                    sortedIndices[i] = selNum = val;
                } else {
                    selNum = codes[i];
                }
                int textIndex = selNum;

                // Build item text
                textBuffer.delete(0, textBuffer.length()).append(i + 1).append("").append(GameScene.getString(68 + textIndex));
                valueBuffer.delete(0, valueBuffer.length());
                // Descending mode shows the table value for that rank, and the top three ranks
                // also get a slash and a label. The other mode shows the entry's own code value.
                if (hasCaptions) {
                    int selNum2;
                    if (descending) {
                        selNum2 = buffer[i];
                    } else {
                        selNum2 = codes[offsetIdx + textIndex];
                    }
                    valueBuffer.append(selNum2);
                    if (descending && i < 3) {
                        valueBuffer.append('/').append(Craft.labels[i]);
                    }
                }
                
                // Add menu item
                MenuItem item = MenuItem.createKeyValue(textBuffer.toString(), valueBuffer.toString(), 1, -1);
                menu.addItem(item);
            }
        }

        // Set the default selection
        menu.setLabelCodes(bounds, initialIndex, 1);
        menu.layoutCompact();
    }

    /** Loads an image, rewriting its PNG palette and CRC first when the slot allows recoloring. */
    private static Object decodeImage(int slot, int spriteId, int palette, boolean countMemory) {
        try {
            int resourceId = resourceIds[slot];
            byte[] data = null;
            int readBytes;
            if (!GameScene.isBytesModeEnabled() && !GameScene.isPacked(resourceId)) {
                readBytes = 0;
            } else {
                readBytes = 1;
            }
            if (readBytes != 0 || recolorEnabled[slot]) {
                data = GameScene.readResource(resourceId);
            }
            if (recolorEnabled[slot]) {
                if (!autoEvict) {
                    // Without autoEvict, every cached palette variant of this sprite is dropped
                    // before a new recolored copy is built.
                    releaseSpriteAllPalettes(spriteId);
                }
                if (spriteId != -1 && palette != -1 && recolorEnabled[slot]) {
                    int pos = 0;
                    int length = data.length;
                    int sigIndex = pngSignature.length;
                    int paletteStart;
                    scan: {
                        try {
                            while (pos < length) {
                                // The signature array is walked from its end, so its reversed
                                // storage is compared in file order. A mismatch leaves
                                // paletteStart at 0 and nothing is recolored.
                                if (--sigIndex >= 0) {
                                    int next = pos + 1;
                                    if (pngSignature[sigIndex] == data[pos]) {
                                        pos = next;
                                        continue;
                                    }
                                    paletteStart = 0;
                                    break scan;
                                }
                                // chunk type "PLTE"
                                if (data[pos + 4] == 80 && data[pos + 5] == 76 && data[pos + 6] == 84 && data[pos + 7] == 69) {
                                    paletteStart = pos + 8;
                                    break scan;
                                }
                                int pos1 = pos + 1;
                                int pos2 = pos1 + 1;
                                int pos3 = pos2 + 1;
                                // Each chunk advances pos by its big-endian four-byte length plus
                                // 12, covering the length, type and CRC fields. A 13-byte chunk
                                // moves pos by 25.
                                pos = pos3 + 1 + (((((data[pos] & 0xff) << 8) + (data[pos1] & 0xff) << 8) + (data[pos2] & 0xff) << 8)
                                        + (data[pos3] & 0xff) + 8);
                            }
                        } catch (ArrayIndexOutOfBoundsException e1) {}
                        // Reached when the chunks run out, or when a truncated chunk indexes past
                        // the array, with no palette found.
                        paletteStart = 0;
                    }
                    if (paletteStart > 0) {
                        // The palette length is read only from the low two bytes of the chunk's
                        // length field, six and five bytes before the data.
                        int paletteLength = (data[paletteStart - 5] & 0xff) + ((data[paletteStart - 6] & 0xff) << 8);
                        int crcLength = paletteLength + 4;
                        int crcPos = paletteStart + paletteLength;
                        Framework.paletteSwapper.recolor(data, paletteStart, paletteLength, spriteId, palette);
                        // The CRC covers the four type bytes plus the data. A 48-byte palette
                        // starting at p is summed from p-4 through p+47 and written to p+48
                        // through p+51.
                        int crcStart = paletteStart - 4;
                        // The table is built once and kept for every later recolor; each entry is
                        // n run through eight reflected shift-and-XOR steps.
                        if (crcTable == null) {
                            crcTable = new long[256];
                            for (int n = 0; n < 256; n++) {
                                long c = n;
                                for (int bit = 0; bit < 8; bit++) {
                                    if ((c & 1L) == 0L) {
                                        c >>= 1;
                                    } else {
                                        c = 0xedb88320L ^ c >> 1;
                                    }
                                }
                                crcTable[n] = c;
                            }
                        }
                        // Standard CRC-32: start from all ones, fold each byte through the table,
                        // XOR with all ones at the end, then store big-endian as PNG requires.
                        long crc = 4294967295L;
                        for (int n = crcStart; n < crcStart + crcLength; n++) {
                            crc = crcTable[(int) (crc ^ data[n]) & 0xff] ^ crc >> 8;
                        }
                        int value = (int) ((crc ^ 0xffffffffL) & -1);
                        data[crcPos] = (byte) (value >> 24 & 0xff);
                        int crcPos1 = crcPos + 1;
                        data[crcPos1] = (byte) (value >> 16 & 0xff);
                        int crcPos2 = crcPos1 + 1;
                        data[crcPos2] = (byte) (value >> 8 & 0xff);
                        data[crcPos2 + 1] = (byte) (value & 0xff);
                    }
                }
            }
            Image image;
            // The path-based load is used only when no bytes were read, because recoloring always
            // needs the byte array.
            if (readBytes == 0 && !recolorEnabled[slot]) {
                image = ImageLoader.load(GameScene.resourcePath(resourceId));
            } else {
                image = Image.createImage(data, 0, data.length);
            }
            if (image != null && countMemory) {
                imageMemoryUsed += image.getWidth() * image.getHeight();
            }
            if (image == null) {
                throw new IOException("");
            }
            return image;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static final void releaseImageMemory(Object[] entry) {
        // Subtracts the same width-times-height figure that decodeImage added when memory was
        // counted.
        Image image = (Image) entry[2];
        imageMemoryUsed -= image.getWidth() * image.getHeight();
    }

    // inserts the entry right after the list head
    private static final void addToUsedList(Object[] entry) {
        // The sentinel's next slot is always a record or the sentinel itself, so first[0] can be
        // set before head[1] is moved to the new entry.
        Object[] head = usedListHead;
        Object[] first = (Object[]) head[1];
        entry[1] = first;
        first[0] = entry;
        head[1] = entry;
        entry[0] = head;
    }

    private static final void unlinkUsed(Object[] entry) {
        // Joins the two neighbours; the removed record's own links are left as they were.
        Object[] prev = (Object[]) entry[0];
        Object[] next = (Object[]) entry[1];
        prev[1] = next;
        next[0] = prev;
    }

    public static final int stringWidth(int font, String text) {
        return substringWidth(font, text, 0, text.length());
    }

    private static int substringWidth(int font, String text, int offset, int length) {
        return fonts[font].substringWidth(text, offset, length);
    }

    private static int charWidth(int font, char ch) {
        return fonts[font].charWidth(ch);
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight() + fontLineSpacing[font];
    }

    /**
     * Returns the oldest queued record after removing it from both lists, or null when nothing is
     * waiting for eviction.
     */
    private static final Object[] pollEvictable() {
        Object first = evictionQueue[0];
        // An empty queue links the tail straight back to the head sentinel.
        if (first != null && first != usedListHead) {
            Object[] entry = (Object[]) first;
            unlinkUsed(entry);
            unlinkEviction(entry);
            return entry;
        }
        return null;
    }

    private static boolean isUnlocked(int index) {
        // Level 0 is never unlocked; level n checks threshold n-1, so level 2 needs money of at
        // least unlockThresholds[index][1].
        int level = GameScene.upgradeLevels[index];
        if (level != 0 && GameScene.money >= unlockThresholds[index][level - 1]) {
            return true;
        }
        return false;
    }

    private static boolean isLandscape() {
        // A square screen counts as portrait.
        if (GameController.getScreenWidth() <= GameController.getScreenHeight()) {
            return false;
        }
        return true;
    }

    private static void resetDisplay() {
        // A failed mode change is ignored so the refresh below still runs.
        try {
            GameController.setDisplayMode(Framework.displayConfig);
        } catch (Throwable e1) {}
        GameController.refresh();
    }

    private static void closeOverlay() {
        GameController.dispose(GameController.overlay);
        GameController.overlay = null;
    }

    public void onEnter() {}

    /**
     * Drops the menu and parent and clears paletteDirty, which applyPalette sets.
     */
    public void onExit() {
        menu = null;
        parentScreen = null;
        paletteDirty = false;
        GameController.keyBar.reset();
    }

    public static void releaseSpriteAllPalettes(int spriteId) {
        // -2 is the palette value releaseAllImages also passes for every slot.
        releaseSprite(spriteId, -2);
    }

    public static void loadSpriteDefaultPalette(int spriteId) {
        loadSprite(spriteId, -1);
    }

    public void requestClose() {
        closeRequested = true;
    }

    public static final int lineSpacing(int font) {
        return fontLineSpacing[font];
    }

    private static int mapIndex(int spriteId) {
        return resolveResource(spriteRefs[spriteId]);
    }

    public static void loadSprite(int spriteId, int palette) {
        // Same load-then-frame order as drawSprite, so a sprite can be cached ahead of drawing
        // with a chosen palette.
        int resourceId = mapIndex(spriteId);
        getOrLoad(resourceId, spriteId, palette);
        computeFrame(spriteId, resourceId, palette);
    }

    // copies one range of the chosen palette into the active palette
    public static void applyPalette(int range, int palette) {
        // Each paletteRanges row holds a start and a length; the same positions are copied from
        // the chosen palette into the active one.
        int start = GameController.paletteRanges[range][0];
        int length = GameController.paletteRanges[range][1];
        System.arraycopy(GameController.palettes[palette], start, GameController.activePalette, start, length);
        paletteDirty = true;
    }

    private void switchPalette(int range, int palette) {
        // Progress is saved before the palette changes; the selection state then returns to its
        // defaults.
        GameScene.saveProgress();
        applyPalette(range, palette);
        baseIndex = defaultSelection;
        menuState = 0;
        selectionOffset = 0;
    }

    /**
     * Resets the clip origin, puts baseIndex at 2 and sets currentState to -1, which drawSprite
     * then uses as the default palette.
     */
    public final void bindGraphics(Graphics graphics) {
        this.graphics = graphics;
        clipX = 0;
        clipY = 0;
        baseIndex = 2;
        currentState = -1;
    }

    /**
     * currentState 32 is also the panel's top y in paint, above a 128 by 64 area.
     */
    private GameCanvasView(GameScene game) {
        this.game = game;
        currentState = 32;
        clipWidth = 128;
        clipHeight = 64;
    }

    public GameCanvasView() {
        bounds = new int[2];
        clipWidth = -1;
        currentState = -1;
    }

    /**
     * Loads the bounds codes and creates the two buffers populateMenu reuses for every row.
     */
    public GameCanvasView(int menuDepth) {
        bounds = loadCodes(222,
                "");
        this.menuDepth = menuDepth;
        textBuffer = new StringBuffer();
        valueBuffer = new StringBuffer();
    }

    /**
     * Caches line heights for fonts 0 and 1 as small and large row heights.
     */
    public GameCanvasView(boolean variant) {
        new GameController(6);
        interactive = true;
        scrollStep = 1;
        selectedRow = -1;
        bounds = loadCodes(218,
                "");
        framed = true;
        largeLineHeight = lineHeight(1);
        smallLineHeight = lineHeight(0);
        smallRowHeight = lineHeight(0);
        largeRowHeight = lineHeight(1);
    }

    private static final void unlinkEviction(Object[] entry) {
        // Slot 4 is the previous record and slot 5 the next; with no previous record only the next
        // record's back link is cleared.
        Object[] prev;
        if (entry[4] != null) {
            prev = (Object[]) entry[4];
        } else {
            prev = null;
        }
        Object[] next = (Object[]) entry[5];
        if (prev != null) {
            prev[5] = next;
        }
        next[4] = prev;
    }

    public final void setFontIndex(int font) {
        // The index is stored even when it is past the font array, but only an index below its
        // length changes the Graphics font.
        fontIndex = font;
        if (font - fonts.length < 0) {
            graphics.setFont(fonts[font]);
        }
    }

    public static void releaseSprite(int spriteId, int palette) {
        // Negative sprite ids are ignored; otherwise the sprite's resource slot is flushed for the
        // given palette.
        if (spriteId >= 0) {
            flushEntries(mapIndex(spriteId), palette, 0);
        }
    }

    public void onKey(int action, int key) {
        if (menu != null) {
            menu.handleKey(key);
        }
    }

    public void paint(GameCanvasView target) {
        // In touch mode the hint string is drawn horizontally centred, five pixels below the panel
        // top, with anchor 17 (HCENTER | TOP).
        GameController.drawPanel(target, 0, currentState, clipWidth, clipHeight);
        if (Framework.touchMode) {
            target.setFontIndex(1);
            target.drawString(GameScene.getString(284), GameController.getScreenWidth() >> 1, currentState + 5, 17);
        }
        if (menu != null) {
            menu.paint(target);
        }
    }

    public void restart() {
        // Touch mode starts in mode 6, other input in mode 0.
        menuState = 0;
        if (Framework.touchMode) {
            setMode(6);
            return;
        }
        setMode(0);
    }

    public static final void releaseAllImages() {
        for (int slot = 0; slot < imageSlots.length; slot++) {
            flushEntries(slot, -2, 0);
        }
    }

    private static int resolveResource(int index) {
        // For example, with staticCount 10 and dynamicStart 20, index 4 returns 4 and index 13
        // returns frameData[27]. Index 22 first reads its frameMap pair, which may point to either
        // kind.
        if (index >= dynamicStart) {
            index = frameMap[(index - dynamicStart << 1) + 1];
            if (index >= staticCount) {
                return frameData[(index - staticCount) * 9 + 0];
            }
        } else if (index >= staticCount) {
            return frameData[(index - staticCount) * 9 + 0];
        }
        return index;
    }

    public static int frameWidth(int spriteId) {
        // Transformed frames use slot 2 of their six-value record, atlas frames slot 7, and plain
        // images the first of their two entryBounds values.
        short cacheIndex = spriteRefs[spriteId];
        if (cacheIndex >= dynamicStart) {
            return transformedFrames[(cacheIndex - dynamicStart) * 6 + 2];
        }
        if (cacheIndex >= staticCount) {
            return frameData[(cacheIndex - staticCount) * 9 + 7];
        }
        return entryBounds[cacheIndex << 1];
    }

    public static int frameHeight(int spriteId) {
        // Heights use the slot after each width: 3, 8, or the second entryBounds value.
        short cacheIndex = spriteRefs[spriteId];
        if (cacheIndex >= dynamicStart) {
            return transformedFrames[(cacheIndex - dynamicStart) * 6 + 3];
        }
        if (cacheIndex < staticCount) {
            return entryBounds[cacheIndex * 2 + 1];
        }
        return frameData[(cacheIndex - staticCount) * 9 + 8];
    }
}
