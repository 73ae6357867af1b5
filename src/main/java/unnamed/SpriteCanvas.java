/*
 * Draws sprites, shapes and text onto a MIDP Graphics context, with Nokia DirectGraphics used for
 * mirrored or rotated drawing. The static `load` reads the tables everything else indexes into:
 * sprite refs, image slots, atlas cells, transformed frames and fonts. Each ref resolves to an
 * image slot. `acquireImage` then returns a decoded Image from a pixel-budgeted LRU cache,
 * decoding on a miss and evicting on memory pressure. Palette-patchable PNG slots keep one cached
 * image per tag; their palette chunk is rewritten and its CRC recomputed before decoding. Instance
 * methods carry the per-canvas state (colours, paint mode, outline flags, cacheTag), and
 * `attachGraphics` must run before any drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

public final class SpriteCanvas {

    // mirror/rotation transform tables
    private static final int[] rotate180Table    = {0, 270, 90, 8372, 8462, 8192, 8282};
    /**
     * Each table is indexed by a frame's transform index, in the order used by identityTable. It
     * gives the code that results when one outer transform is applied over that frame's transform.
     * `mapByTransform` chooses the table from the outer code.
     */
    private static final int[] rotate270Table    = {90, 0, 180, 8282, 8372, 8462, 8192};
    private static final int[] rotate90Table     = {270, 180, 0, 8462, 8192, 8282, 8372};
    private static final int[] mirrorTable       = {8372, 8282, 8462, 0, 90, 180, 270};
    private static final int[] mirrorRot270Table = {8192, 8462, 8282, 180, 270, 0, 90};
    private static final int[] mirrorRot180Table = {8462, 8372, 8192, 270, 0, 90, 180};
    private static final int[] mirrorRot90Table  = {8282, 8192, 8372, 90, 180, 270, 0};
    private int[] drawOffset = new int[2]; // scratch buffer for drawSpriteTransformed offsets

    private static long[] crcTable; // lazily built CRC-32 lookup table for PNG patching
    private static final byte[] pngSignature = {10, 26, 10, 13, 71, 78, 80, -119};// PNG signature, stored in reverse order

    // clip state saved/restored around clipped sprite drawing
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    // image slot storage: per-slot list of Object[6] entries
    // entry layout: [0]/[1] LRU links, [2] image, [3] tag, [4]/[5] slot list links
    private static Object[] imageSlots;

    // LRU sentinel nodes (doubly-linked list for cache eviction)
    private static Object[] mruSentinel;  // most-recently-used sentinel
    private static Object[] lruSentinel;  // least-recently-used sentinel

    /**
     * `load` overwrites this value. The budget is compared with `cacheBytes`, which sums width
     * times height of cached images, so it counts pixels rather than bytes.
     */
    private static int maxCacheBytes = 5*1024*1024; // cache budget, counted in image pixels
    /**
     * Grows in `decodeImage` for each decoded image and shrinks in `untrackSize` when an entry
     * leaves the cache.
     */
    private static int cacheBytes = 0;

    // parallel arrays per image slot
    private static int[] resourceIds;                  // game resource ID for each slot
    private static short[] baseOffsets;                // (anchorX, anchorY) per image slot, 2 shorts each

    // font registry arrays, filled by load()
    private static Font[] fonts;
    private static short[] fontTopOffsets;             // extra line height per font
    private static short[] fontBottomOffsets;          // baseline offset per font
    private static int[] fontColors;                   // default text color per font (-1 = use drawColor)
    /**
     * Static, so every SpriteCanvas instance shares the selected font index.
     */
    private static int currentFont;                    // active font index for drawing/measuring

    // sprite reference array: encodes image+frame combos
    private static short[] spriteRefs;

    // maps a frame's transform index to a transform code
    private static final int[] identityTable = {180, 90, 270, 8192, 8282, 8372, 8462};

    private static int[] frameData;        // flat array: (transformIndex, imageSlot) per frame
    /**
     * Sprite refs fall into three ranges. Values below `imageCount` are whole image slots, values
     * from `imageCount` to `frameStart - 1` are atlas cells, and values from `frameStart` upward
     * are transformed frames. `load` sets this to `imageCount` plus the cell count.
     */
    private static int frameStart;         // first transform frame ref in spriteRefs range
    private static short[] frameCache;     // bounds cache: 8 shorts per frame (w, h, originX, originY, wInfl, hInfl, xOff, yOff)
    private static short[] cellData;       // sprite cell info: 9 shorts per cell (slot, srcX, srcY, w, h, tL, tT, anchorX, anchorY)
    private static int imageCount;         // number of image slots (= mapping slot base)
    private Graphics graphics;             // LCDUI graphics context
    private DirectGraphics directGraphics; // rotation/mirror transform drawing interface

    public int drawColor;              // RGB color for lines, strokes and text
    public int outlineColor = -1;      // text outline color, -1 = use fillColor
    public int fillColor;              // fill color for shapes/backgrounds

    public int paintMode;              // 1=fill, 2=stroke (flag combination)

    public int outlineMode = 0;        // 0 = off, combination of 0x04=left, 0x10=right, 0x20=up, 0x40=down
    /**
     * Only slots whose patch flag is set honour this tag. `acquireImage` maps every other slot to
     * tag -1, so they share one cached image.
     */
    public int cacheTag = -1;          // palette variant used when acquiring images

    private static boolean[] patchFlags;   // per image slot: true = PNG whose palette gets patched
    /**
     * Nothing in this class changes the value; `decodeImage` reads it before patching.
     */
    private static boolean allowPatching = true; // when false, a sprite's cached images are released before its palette is patched

    /**
     * Decodes and caches the sprite's image under tag -1. No palette patching happens, because
     * `decodeImage` only patches when the tag is not -1.
     */
    public static void preloadImage(int spriteId) {
        loadImage(spriteId, -1);
    }

    /**
     * Warms the cache for the given tag, then makes sure the frame bounds exist, without drawing
     * anything.
     */
    public static void loadImage(int spriteId, int tag) {
        int imageIndex = resolveImageIndex(spriteId);
        acquireImage(imageIndex, spriteId, tag);
        prepareSprite(spriteId, imageIndex, tag);
    }

    /**
     * Tag -2 matches any tag, so every cached variant of the sprite's image slot is dropped.
     */
    public static void releaseImage(int spriteId) {
        releaseImageEntries(spriteId, -2);
    }

    /**
     * A negative id is ignored, so a call with the -1 used for untied decodes does nothing.
     */
    private static void releaseImageEntries(int spriteId, int tag) {
        if (spriteId < 0) {
            return;
        }
        removeEntries(resolveImageIndex(spriteId), tag, 0);
    }

    /**
     * Draws a sprite according to its ref's range. A whole image is anchored with
     * `alignX`/`alignY` or handed to DirectGraphics with the frame transform. A transformed cell
     * is clipped to its cached frame bounds. A plain cell goes through `drawRegion`.
     * `acquireImage` may return null after a failed decode, so the cast and draw then work on
     * null.
     */
    public final void drawSprite(int spriteId, int x, int y, int anchor) {
        int imageIndex = resolveImageIndex(spriteId);
        int ref = spriteRefs[spriteId];
        Object source = acquireImage(imageIndex, spriteId, cacheTag);
        prepareSprite(spriteId, imageIndex, cacheTag);
        int frame = ref - frameStart;
        int transform = frame >= 0 ? identityTable[frameData[frame << 1]] : 0; // look up rotation/mirror transform for frame (0 if not a transform frame)
        int cellIndex = frame >= 0 ? frameData[(frame << 1) + 1] - imageCount : ref - imageCount; // sprite cell index (negative for whole images)
        Image image = (Image) source;
        // A frame can target a whole image as well as a cell, so a frame that yields a negative
        // cellIndex also lands here.
        if (cellIndex < 0) {
            if (transform == 0) {
                // Anchor 20 is TOP|LEFT, because the position is already aligned.
                this.graphics.drawImage(image, alignX(x, image.getWidth(), anchor), alignY(y, image.getHeight(), anchor), 20);
                return;
            }
            this.directGraphics.drawImage(image, x, y, anchor, transform);
            return;
        }
        int cell = cellIndex * 9;
        int anchorX = getAnchorX(spriteId);
        int anchorY = getAnchorY(spriteId);
        // This path uses the bounds that `prepareSprite` cached for the frame. Entries 0/1 are the
        // clip size, 2/3 the anchor box, 4/5 the clip offset and 6/7 the extra image offset.
        if (transform != 0) {
            int bounds = frame * 8;
            int alignedX = alignX(x, frameCache[bounds + 2], anchor); // aligned bbox x
            int alignedY = alignY(y, frameCache[bounds + 3], anchor); // aligned bbox y
            // The clip is intersected for this draw and then restored, so the caller's clip
            // survives. Without this, the whole atlas image would appear around the cell.
            saveClip();
            this.graphics.clipRect(alignedX - frameCache[bounds + 4], alignedY - frameCache[bounds + 5], frameCache[bounds + 0], frameCache[bounds + 1]);
            this.directGraphics.drawImage(image, (alignedX - frameCache[bounds + 4]) - frameCache[bounds + 6], (alignedY - frameCache[bounds + 5]) - frameCache[bounds + 7], 20, transform);
            restoreClip();
            return;
        }
        // The anchor box (anchorX, anchorY) is treated as the sprite's logical size for alignment.
        // The origin is first shifted by the cell's offsets at [5] and [6].
        this.graphics.drawRegion(image, cellData[cell + 1], cellData[cell + 2], cellData[cell + 3], cellData[cell + 4], 0, alignX(x - cellData[cell + 5], anchorX, anchor), alignY(y - cellData[cell + 6], anchorY, anchor), 20); // fast path: axis-aligned drawRegion
    }

    /**
     * Looks up the code for an outer transform applied over a frame's transform index. For
     * example, outer 90 over index 0 (identityTable gives 180) returns rotate90Table[0] = 270.
     * Codes not listed return 0, which callers treat as no transform.
     */
    private static int mapByTransform(int transformIndex, int transform) {
        switch (transform) {
            case 0:
                return identityTable[transformIndex];
            case 90:
                return rotate90Table[transformIndex];
            case 180:
                return rotate180Table[transformIndex];
            case 270:
                return rotate270Table[transformIndex];
            case 8192:
                return mirrorTable[transformIndex];
            case 8282:
                return mirrorRot180Table[transformIndex];
            case 8372:
                return mirrorRot270Table[transformIndex];
            case 8462:
                return mirrorRot90Table[transformIndex];
            default:
                return 0;
        }
    }

    /**
     * Draws a sprite with an extra transform. For a frame, the outer code is composed with the
     * frame's own transform and the frame's target ref is drawn instead. Unlike `drawSprite`, this
     * path does not call `prepareSprite` and does not read `frameCache`.
     */
    public final void drawSpriteTransformed(int spriteId, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            drawSprite(spriteId, x, y, anchor);
            return;
        }
        int ref = spriteRefs[spriteId];
        int frame = ref - frameStart;
        if (frame >= 0) {
            int frameTransform = frameData[frame << 1];
            ref = frameData[(frame << 1) + 1];
            transform = mapByTransform(frameTransform, transform); // compose transform over existing frame rotation
        }
        int imageIndex = resolveImageIndex(spriteId);
        int cellIndex = ref - imageCount;
        Object source = acquireImage(imageIndex, spriteId, cacheTag);
        int anchorX = getAnchorX(spriteId);
        int anchorY = getAnchorY(spriteId);
        // Codes 90, 270, 8282 and 8462 turn the sprite a quarter, so the anchor box's width and
        // height trade places before alignment.
        if (transform == 270 || transform == 90 || transform == 8282 || transform == 8462) {
            int swap = anchorX; //swap
            anchorX = anchorY;
            anchorY = swap;
        }
        // Whole images need no clipping; DirectGraphics applies the anchor and the transform
        // itself.
        if (cellIndex < 0) {
            Image image = (Image) source;
            this.directGraphics.drawImage(image, x, y, anchor, transform);
            return;
        }
        Image image = (Image) source;
        int cell = cellIndex * 9;
        short clipWidth = cellData[cell + 3];
        short clipHeight = cellData[cell + 4];
        // The clip uses the cell's own size, swapped for quarter turns.
        if (transform == 270 || transform == 90 || transform == 8282 || transform == 8462) {
            short swap = clipWidth;
            clipWidth = clipHeight;
            clipHeight = swap;
        }
        // Both offset helpers start from the current `drawOffset` values and keep them for codes
        // they do not handle. Zeroing first therefore makes an unhandled code give a zero offset
        // rather than a stale one.
        this.drawOffset[1] = 0;
        this.drawOffset[0] = 0;
        // Gives where the transformed cell lies inside the aligned anchor box; this positions the
        // clip rectangle.
        computeTransformOffset(cell, transform, anchorX, anchorY);
        int clipX = alignX(x, anchorX, anchor) + this.drawOffset[0];
        int clipY = alignY(y, anchorY, anchor) + this.drawOffset[1];
        this.drawOffset[1] = 0;
        this.drawOffset[0] = 0;
        // Gives where the whole source image must be placed so the transformed cell lands inside
        // that clip.
        computeImageTransformOffset(cell, image, transform, anchorX, anchorY);
        saveClip();
        this.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        this.directGraphics.drawImage(image, alignX(x, anchorX, anchor) + this.drawOffset[0], alignY(y, anchorY, anchor) + this.drawOffset[1], 20, transform);
        restoreClip();
    }

    /**
     * Writes the clip offset for a transformed cell into `drawOffset`. `width` and `height` are
     * the anchor box after any swap. For example, at 180 with width 20, cell width 12 and cell
     * offset [5] of 3, offsetX = 20 - 12 + 3 = 11.
     */
    private void computeTransformOffset(int cell, int transform, int width, int height) {
        int offsetX = this.drawOffset[0];
        int offsetY = this.drawOffset[1];
        switch (transform) {
            case 90:
                offsetX = -cellData[cell + 6];
                offsetY = (height - cellData[cell + 3]) + cellData[cell + 5];
                break;
            case 180:
                offsetX = (width - cellData[cell + 3]) + cellData[cell + 5];
                offsetY = (height - cellData[cell + 4]) + cellData[cell + 6];
                break;
            case 270:
                offsetX = (width - cellData[cell + 4]) + cellData[cell + 6];
                offsetY = -cellData[cell + 5];
                break;
            case 8192:
                offsetX = (width - cellData[cell + 3]) + cellData[cell + 5];
                offsetY = -cellData[cell + 6];
                break;
            case 8282:
                offsetX = (width - cellData[cell + 4]) + cellData[cell + 6];
                offsetY = (height - cellData[cell + 3]) + cellData[cell + 5];
                break;
            case 8372:
                offsetX = -cellData[cell + 5];
                offsetY = (height - cellData[cell + 4]) + cellData[cell + 6];
                break;
            case 8462:
                offsetX = -cellData[cell + 6];
                offsetY = -cellData[cell + 5];
                break;
        }
        this.drawOffset[0] = offsetX;
        this.drawOffset[1] = offsetY;
    }

    /**
     * Writes into `drawOffset` the offset at which the whole atlas image is drawn, so the cell's
     * source rectangle ends up under the clip. For example, at 180 with image width 64, srcX 16,
     * anchor width 20 and [5] of 3, offsetX = -64 + 16 + 20 + 3 = -25.
     */
    private void computeImageTransformOffset(int cell, Image image, int transform, int width, int height) {
        int offsetX = this.drawOffset[0];
        int offsetY = this.drawOffset[1];
        switch (transform) {
            case 90:
                offsetX = (-cellData[cell + 2]) - cellData[cell + 6];
                offsetY = (-image.getWidth()) + cellData[cell + 1] + height + cellData[cell + 5];
                break;
            case 180:
                offsetX = (-image.getWidth()) + cellData[cell + 1] + width + cellData[cell + 5];
                offsetY = (-image.getHeight()) + cellData[cell + 2] + height + cellData[cell + 6];
                break;
            case 270:
                offsetX = (-image.getHeight()) + cellData[cell + 2] + width + cellData[cell + 6];
                offsetY = (-cellData[cell + 1]) - cellData[cell + 5];
                break;
            case 8192:
                offsetX = (-image.getWidth()) + cellData[cell + 1] + width + cellData[cell + 5];
                offsetY = (-cellData[cell + 6]) - cellData[cell + 2];
                break;
            case 8282:
                offsetX = (-image.getHeight()) + cellData[cell + 2] + width + cellData[cell + 6];
                offsetY = (-image.getWidth()) + cellData[cell + 1] + height + cellData[cell + 5];
                break;
            case 8372:
                offsetX = (-cellData[cell + 5]) - cellData[cell + 1];
                offsetY = (-image.getHeight()) + cellData[cell + 2] + height + cellData[cell + 6];
                break;
            case 8462:
                offsetX = (-cellData[cell + 6]) - cellData[cell + 2];
                offsetY = (-cellData[cell + 5]) - cellData[cell + 1];
                break;
        }
        this.drawOffset[0] = offsetX;
        this.drawOffset[1] = offsetY;
    }

    /**
     * For a frame, this returns the cached anchor width, which is already swapped for quarter
     * turns. For a cell, it returns the cell's anchorX. For a whole image, it returns the slot's
     * first base value.
     */
    public static int getAnchorX(int spriteId) {
        int ref = spriteRefs[spriteId];
        return ref >= frameStart ? frameCache[((ref - frameStart) * 8) + 2] : ref >= imageCount ? cellData[((ref - imageCount) * 9) + 7] : baseOffsets[ref << 1];
    }

    public static int getAnchorY(int spriteId) {
        int ref = spriteRefs[spriteId];
        return ref >= frameStart ? frameCache[((ref - frameStart) * 8) + 3] : ref >= imageCount ? cellData[((ref - imageCount) * 9) + 8] : baseOffsets[(ref << 1) + 1];
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.setColor(this.drawColor);
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * A null string draws nothing. Outline passes go first, each one pixel off in a flagged
     * direction, so the main text is painted over them. Passing anchor 0 to Graphics means
     * TOP|LEFT, since x and y are already aligned here.
     */
    public final void drawString(String str, int x, int y, int anchor) {
        if (str == null) {
            return;
        }
        int drawY = alignFontY(y, anchor, currentFont);
        // Anchor bit 4 is LEFT; without it, `alignX` applies RIGHT or HCENTER against the measured
        // width.
        if ((anchor & 4) != 4) {
            x = alignX(x, stringWidth(currentFont, str), anchor); // center/right-align text to the string's pixel width
        }
        if (this.outlineMode != 0) {
            this.graphics.setColor(this.outlineColor < 0 ? this.fillColor : this.outlineColor); // draw outline passes in flagged directions (left/right/up/down)
            if ((this.outlineMode & 4) != 0) {
                this.graphics.drawString(str, x - 1, drawY, 0);
            }
            if ((this.outlineMode & 16) != 0) {
                this.graphics.drawString(str, x + 1, drawY, 0);
            }
            if ((this.outlineMode & 32) != 0) {
                this.graphics.drawString(str, x, drawY - 1, 0);
            }
            if ((this.outlineMode & 64) != 0) {
                this.graphics.drawString(str, x, drawY + 1, 0);
            }
        }
        int color = fontColors[currentFont]; // use font-specific color if registered, else fall back to drawColor
        if (color < 0) {
            color = this.drawColor;
        }
        this.graphics.setColor(color);
        this.graphics.drawString(str, x, drawY, 0);
    }

    /**
     * Draws nothing when length is not positive or the string is null. Unlike `drawString`, no
     * outline is drawn.
     */
    public final void drawSubstring(String str, int offset, int length, int x, int y, int anchor) {
        if (length > 0 && str != null) {
            int drawY = alignFontY(y, anchor, currentFont);
            int color = fontColors[currentFont];
            if (color < 0) {
                color = this.drawColor;
            }
            this.graphics.setColor(color);
            this.graphics.drawSubstring(str, offset, length, (anchor & 4) != 4 ? alignX(x, substringWidth(currentFont, str, offset, length), anchor) : x, drawY, 0);
            return;
        }
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        // With TOP (16) set, y is used as given; otherwise it goes through the font-aware vertical
        // alignment.
        if ((anchor & 16) != 16) {
            y = alignFontY(y, anchor, currentFont);
        }
        int color = fontColors[currentFont];
        if (color < 0) {
            color = this.drawColor;
        }
        this.graphics.setColor(color);
        this.graphics.drawChars(chars, offset, length, (anchor & 4) != 4 ? alignX(x, charsWidth(currentFont, chars, offset, length), anchor) : x, y, 0);
    }

    public final void drawStringBuffer(StringBuffer stringBuffer, int x, int y, int anchor) {
        drawStringBufferRange(stringBuffer, 0, stringBuffer.length(), x, y, anchor);
    }

    /**
     * Measures the range with the registered font and the letter spacing, then removes one
     * trailing spacing before aligning. Characters are drawn one at a time and advanced with the
     * width from the font currently set on the Graphics.
     */
    private void drawStringBufferRange(StringBuffer stringBuffer, int offset, int length, int x, int y, int anchor) {
        if ((anchor & 16) != 16) {
            y = alignFontY(y, anchor, currentFont);
        }
        int color = fontColors[currentFont];
        if (color < 0) {
            color = this.drawColor;
        }
        this.graphics.setColor(color);
        // `end` is exclusive; the caller must keep offset plus length within the buffer.
        int end = length + offset;
        int advance = 0;
        if ((anchor & 4) != 4) {
            int letterSpacing = getLetterSpacing();
            for (int i = offset; i < end; i++) {
                advance += charWidth(currentFont, stringBuffer.charAt(i)) + letterSpacing;
            }
            x = alignX(x, advance - letterSpacing, anchor);
            advance = 0;
        }
        for (int i = offset; i < end; i++) {
            char ch = stringBuffer.charAt(i);
            this.graphics.drawChar(ch, x + advance, y, 0);
            advance += this.graphics.getFont().charWidth(ch);
        }
    }

    /**
     * `paintMode` bit 1 fills and bit 2 strokes; both can be set. The stroke uses width - 1 and
     * height - 1 because MIDP `drawRect` covers one extra pixel on each axis, so the outline
     * matches the filled area.
     */
    public final void drawRect(int x, int y, int width, int height) {
        if ((this.paintMode & 1) != 0) {
            this.graphics.setColor(this.fillColor);
            this.graphics.fillRect(x, y, width, height);
        }
        if ((this.paintMode & 2) != 0) {
            this.graphics.setColor(this.drawColor);
            this.graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.setColor(this.drawColor);
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { // rounded rect clipped to its box, stroke adds a line along the right edge
        // `clipRect` only intersects the clip, so the caller's clip is saved here and put back
        // with `setClip` at the end.
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipWidth = this.graphics.getClipWidth();
        int clipHeight = this.graphics.getClipHeight();
        clipRect(x, y, width + 1, height + 1);
        if ((this.paintMode & 1) != 0) {
            this.graphics.setColor(this.fillColor);
            this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if ((this.paintMode & 2) != 0) {
            this.graphics.setColor(this.drawColor);
            this.graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
            int edgeX = (x + width) - 1;
            int edgeTop = y + arcHeight;
            int edgeBottom = ((y + height) - 1) - arcHeight;
            // The straight part of the right edge exists only when the box is taller than two
            // arcs. For example, with y 0, height 20 and arc 6, the line runs from 6 to 13.
            if (edgeTop < edgeBottom) {
                this.graphics.drawLine(edgeX, edgeTop, edgeX, edgeBottom);
            }
        }
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Follows the same `paintMode` bits as `drawRect`; the stroke is three separate lines, because
     * Graphics has no triangle outline.
     */
    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if ((this.paintMode & 1) != 0) {
            this.graphics.setColor(this.fillColor);
            this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
        if ((this.paintMode & 2) != 0) {
            this.graphics.setColor(this.drawColor);
            this.graphics.drawLine(x1, y1, x2, y2);
            this.graphics.drawLine(x2, y2, x3, y3);
            this.graphics.drawLine(x1, y1, x3, y3);
        }
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    private void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x, y, width, height);
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    /**
     * The index is stored even when it is outside the font table. In that case the Graphics keeps
     * its previous font, while later measuring and colour lookups still use the stored index.
     */
    public final void setFont(int font) {
        currentFont = font;
        if (font - fonts.length < 0) {
            this.graphics.setFont(fonts[font]);
        }
    }

    private static int charsWidth(int font, char[] chars, int offset, int length) {
        return fonts[font].charsWidth(chars, offset, length);
    }

    private static int charWidth(int font, char c) {
        return fonts[font].charWidth(c);
    }

    private static int substringWidth(int font, String str, int offset, int length) {
        return fonts[font].substringWidth(str, offset, length);
    }

    /**
     * Measures the whole string with the registered font, not the one currently set on the
     * Graphics.
     */
    public static final int stringWidth(int font, String str) {
        return substringWidth(font, str, 0, str.length());
    }

    /**
     * Returns the index where a line starting at `start` should end so it fits `maxWidth`. The
     * result is at most the string length. A CR or LF returns at once. Whitespace (code 32 or
     * below), any character when `breaksAnywhere` is on, and the character after an '@' are break
     * points. For example, "ab cd" with one-pixel characters and maxWidth 4 overflows at 'd'.
     * Since a break was seen after a word, the result is 2, the space. "abcdef" with maxWidth 3
     * has no break point and returns 3, the first character that overflows.
     */
    public static final int findLineBreak(String str, int start, int font, int maxWidth) {
        Tracer.enter();
        int length = str.length();
        boolean inBreak = false;
        boolean seenWord = false;
        boolean wrapped = false;
        int wordStart = start;
        int breakPos = start;
        int pos = start;
        boolean breakAnywhere = ResourceLoader.breaksAnywhere();
        boolean afterAt = false;
        int width = 0;
        while (pos != length) {
            char ch = str.charAt(pos);
            // If the newline follows a run of break characters, the break stays at the start of
            // that run instead of the newline.
            if (ch == '\r' || ch == '\n') {
                if (!inBreak) {
                    breakPos = pos;
                }
                Tracer.exit();
                return breakPos;
            }
            width += charWidth(font, ch) + 0;
            boolean isSpace = (65535 & ch) <= 32;
            if (isSpace || breakAnywhere || afterAt) {
                if (seenWord) {
                    wrapped = true;
                }
                // Once a word has been seen, only the first break character of a run records
                // `breakPos`, so trailing spaces are not counted on the line.
                if (!inBreak || !wrapped) {
                    breakPos = pos;
                }
                inBreak = true;
            }
            if (!isSpace) {
                if (inBreak) {
                    wordStart = pos; // start of a new word run
                }
                // Before any break point has followed a word, `breakPos` tracks each character
                // that fits. A single overlong word is therefore cut at the overflowing character.
                if (!wrapped) {
                    breakPos = pos;
                }
                if (width > maxWidth) {
                    if (wrapped) {
                        pos = wordStart; // rewind to start of last word
                    }
                    break;
                }
                inBreak = false;
                seenWord = true;
            }
            afterAt = ch == '@';
            pos++;
        }
        // Reaching the end while inside a word means the rest fits, so the break is the string
        // length. Ending in whitespace keeps the start of that final run.
        if (pos == length && !inBreak) {
            breakPos = pos;
        }
        Tracer.exit();
        return breakPos;
    }

    /**
     * The line height is the font's own height plus the per-font top offset read by `load`.
     */
    public static int getFontHeight(int font) {
        return fonts[font].getHeight() + fontTopOffsets[font];
    }

    public static final int getFontTopOffset(int font) {
        return fontTopOffsets[font];
    }

    /**
     * Mode 0 is the only mode that `removeEntries` acts on; tag -2 clears every entry of each
     * slot.
     */
    public static final void releaseAll() {
        releaseAllEntries(0);
    }

    private static final void releaseAllEntries(int mode) {
        for (int slot = 0; slot < imageSlots.length; slot++) {
            removeEntries(slot, -2, mode);
        }
    }

    private static int resolveImageIndex(int spriteId) {
        return resolveRef(spriteRefs[spriteId]);
    }

    /**
     * Maps any ref to its image slot. A frame follows its target, a cell gives its first field,
     * and a whole-image ref is already a slot.
     */
    private static int resolveRef(int ref) {
        if (ref >= frameStart) {
            int target = frameData[((ref - frameStart) << 1) + 1];
            return target >= imageCount ? cellData[((target - imageCount) * 9) + 0] : target;
        } else if (ref >= imageCount) {
            return cellData[((ref - imageCount) * 9) + 0];
        } else {
            return ref;
        }
    }

    private static int getLetterSpacing() {
        // no extra spacing between characters
        return 0;
    }

    /**
     * Must be called before any drawing, because every draw uses these two contexts. Colours go to
     * 0, paint mode to stroke-only and `cacheTag` back to -1, so no settings carry over from a
     * previous frame.
     */
    public final void attachGraphics(Graphics graphics) {
        this.graphics = graphics;
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.drawColor = 0;
        this.fillColor = 0;
        this.paintMode = 2;
        this.cacheTag = -1;
    }

    /**
     * Reads all tables in a fixed order: pixel budget, sprite refs, image slots, cells, frames,
     * then fonts. It must run before any other static method, because each one indexes these
     * arrays.
     */
    public static void load(DataInputStream dataInputStream) throws IOException {
        Tracer.enter();
        maxCacheBytes = dataInputStream.readInt();

        int spriteCount = dataInputStream.readUnsignedShort();
        spriteRefs = new short[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            spriteRefs[i] = dataInputStream.readShort();
        }

        // Each slot record holds an unsigned resource id, a patch flag and two shorts. The slot
        // count also becomes `imageCount`, the start of the cell ref range.
        int slotCount = dataInputStream.readUnsignedShort();
        imageSlots = new Object[slotCount];
        resourceIds = new int[slotCount];
        baseOffsets = new short[slotCount << 1];
        patchFlags = new boolean[slotCount];

        // Each slot gets an empty Object[6] head whose [4] link starts the slot's entry list.
        for(int i = 0; i < slotCount; i++) {
            imageSlots[i] = new Object[6];
            resourceIds[i] = dataInputStream.readUnsignedShort();
            patchFlags[i] = dataInputStream.readBoolean();
            baseOffsets[i << 1] = dataInputStream.readShort();
            baseOffsets[(i << 1) +1] = dataInputStream.readShort();
            Framework.keepAlive();
        }

        imageCount = slotCount;

        int cellCount = dataInputStream.readUnsignedShort();
        cellData = new short[cellCount *  9];
        for (int i = 0; i < cellCount * 9; i++) {
            cellData[i] = dataInputStream.readShort();
        }

        // The two sentinels point at each other, forming an empty LRU list. `evictOldest` relies
        // on this to detect that nothing is cached.
        mruSentinel = new Object[6];
        lruSentinel = new Object[6];
        lruSentinel[0] = mruSentinel;
        mruSentinel[1] = lruSentinel;

        frameStart = imageCount + cellCount;
        int frameCount = dataInputStream.readUnsignedShort();
        frameCache = new short[frameCount * 8];
        frameData = new int[frameCount << 1];
        int ref = frameStart;
        // The loop steps through (transformIndex, targetRef) pairs; the inner i++ moves to the
        // second value. Each frame's bounds are computed here, so `frameCache` is filled before
        // any draw.
        for (int i = 0; i < frameCount << 1; i++) {
            frameData[i++] = dataInputStream.readUnsignedByte();
            frameData[i] = dataInputStream.readUnsignedShort();
            computeFrameBounds(ref++, resolveRef(frameData[i]));
            Framework.keepAlive();
        }

        int fontCount = dataInputStream.readUnsignedShort();
        fonts = new Font[fontCount];
        fontTopOffsets = new short[fontCount];
        fontBottomOffsets = new short[fontCount];
        fontColors = new int[fontCount];
        int font = 0;
        while (font < fontCount) {
            // The three bytes are passed straight to `Font.getFont` as face, style and size.
            fonts[font] = Font.getFont(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
            fontTopOffsets[font] = dataInputStream.readShort();
            fontBottomOffsets[font] = dataInputStream.readShort();
            fontColors[font] = dataInputStream.readInt();
            font++;
            Framework.keepAlive();
        }
        Tracer.exit();
    }

    /**
     * Any mode other than 0 does nothing. Tag -2 repeats until the slot is empty; any other tag
     * removes only the first matching entry. Each removed entry is unlinked from both lists and
     * its pixels are subtracted from `cacheBytes`.
     */
    private static final void removeEntries(int slot, int tag, int mode) {
        Object[] found;
        Tracer.enter();
        if (mode != 0) {
            Tracer.exit();
            return;
        }
        do {
            found = findEntry(slot, tag);
            if (found == null) {
                Tracer.exit();
                return;
            }
            unlinkFromList(found);
            lruRemove(found);
            untrackSize(found);
        } while (found != null && tag == -2);
        Tracer.exit();
    }

    /**
     * Returns the cached image for the slot and tag, or decodes it and caches a new entry. A hit
     * moves the entry to the most-recently-used end. After an insert, oldest entries are evicted
     * until the pixel total is within budget or the list is empty.
     */
    private static Object acquireImage(int slot, int spriteId, int tag) {
        Object[] entry;
        Tracer.enter();
        if (!patchFlags[slot]) {
            tag = -1;
        }
        // Tag -2 would match any cached variant here, not one specific tag.
        Object[] found = findEntry(slot, tag);
        if ((found == null) || (found[2] == null)) {
            Object obj = null;
            boolean exhausted = false;
            try {
                Framework.keepAlive();
                obj = decodeImage(slot, spriteId, tag, true);
                Framework.keepAlive();
                entry = found;
            } catch (OutOfMemoryError e) {
                // evict cached images until the decode succeeds or nothing is left to evict
                do {
                    // Each round frees one least-recently-used entry and retries the decode. The
                    // loop ends when a decode succeeds or nothing is left to evict.
                    Object[] evicted = evictOldest();
                    if (evicted == null) {
                        exhausted = true;
                    } else {
                        untrackSize(evicted);
                    }
                    try {
                        obj = decodeImage(slot, spriteId, tag, true);
                    } catch (Throwable th) {
                    }
                    entry = evicted;
                } while (!exhausted && (obj == null));
            } catch (Throwable th2) {
                entry = found;
            }
            // A new entry is created even when `found` existed with no image. Entry layout: [2] is
            // the image and [3] the boxed tag.
            if (obj != null) {
                entry = new Object[6];
                entry[2] = obj;
                entry[3] = new Integer(tag);
                insertIntoList((Object[]) imageSlots[slot], entry);
                lruInsert(entry);
                // The new entry sits at the most-recently-used end, so it is evicted last. It is
                // still dropped if it alone exceeds the budget.
                while (cacheBytes > maxCacheBytes) {
                    Object[] evicted = evictOldest();
                    if (evicted == null) {
                        break;
                    }
                    untrackSize(evicted);
                }
            }
        } else {
            lruRemove(found);
            lruInsert(found);
            entry = found;
        }
        Tracer.exit();
        // entry is null when decoding failed and nothing was cached; there is no image then.
        return entry != null ? entry[2] : null;
    }

    /**
     * Standard reflected CRC-32, with the 256-entry table built on first use. The register starts
     * with all bits set and is inverted on return.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int i = offset;
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long value = n;
                for (int bit = 0; bit < 8; bit++) {
                    value = (value & 1) != 0 ? 0xedb88320L ^ (value >> 1) : value >> 1;
                }
                crcTable[n] = value;
            }
        }
        long crc = 4294967295L;
        while (i < offset + length) {
            // Only the low 8 bits of crc XOR the byte are used as the index, so a negative byte's
            // sign extension does not matter.
            crc = (crc >> 8)  ^ crcTable[(int)(crc ^ data[i]) & 255];
            i++;
        }
        return crc ^ 4294967295L;
    }

    /**
     * Returns the offset just past the type field of the palette chunk, which is where its data
     * begins. It returns 0 if the leading signature bytes do not match. It also returns 0 if no
     * such chunk is found before the data runs out or an index goes past the end.
     */
    private static int findPngPaletteEnd(byte[] data) {
        Tracer.enter();
        int result = 0;
        int length = data.length;
        int pos = 0;
        int signatureLeft = pngSignature.length;
        try {
            // The first eight rounds compare against the reversed signature table from its last
            // element down, consuming one byte per round.
            while (pos < length) {
                signatureLeft--;
                if (signatureLeft >= 0) {
                    if (pngSignature[signatureLeft] != data[pos]) {
                        Tracer.exit();
                        return 0;
                    }
                    pos++;
                } else if (data[pos + 4] == 80 && data[pos + 5] == 76 && data[pos + 6] == 84 && data[pos + 7] == 69) {
                    // `pos` points at the chunk's 4-byte length; the type occupies pos + 4 to pos
                    // + 7, so data begins at pos + 8.
                    result = pos + 8;
                    Tracer.exit();
                    return result;
                } else {
                    // skip the whole chunk: length field, type, data and CRC
                    int chunkLength = ((((((data[pos] & 255) << 8) + (data[pos + 1] & 255)) << 8) + (data[pos + 2] & 255)) << 8) + (data[pos + 3] & 255);
                    pos += 4;
                    // Moves past the type and CRC, 8 bytes, plus the chunk's data to the next
                    // chunk's length field.
                    pos += chunkLength + 8;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        Tracer.exit();
        return result;
    }

    /**
     * Loads the slot's resource and builds an Image. Bytes are read when the loader says so or the
     * slot is patchable; otherwise the image comes from the loader's source. Failure, or an image
     * that cannot be created, is thrown to `acquireImage`.
     */
    private static Object decodeImage(int slot, int spriteId, int tag, boolean track) throws Throwable {
        boolean loadBytes = false;
        Tracer.enter();
        byte[] bytes = null;
        int resourceId = resourceIds[slot];
        if (ResourceLoader.loadsAllAsBytes() || ResourceLoader.isPacked(resourceId)) {
            loadBytes = true;
        }
        if (loadBytes || patchFlags[slot]) {
            bytes = ResourceLoader.readBytes(resourceId);
        }
        if (patchFlags[slot]) {
            // With patching restricted, every cached image of this sprite's slot is released
            // before a new palette variant is built.
            if (!allowPatching) {
                releaseImage(spriteId);
            }
            // Patching needs a real sprite id and a tag other than -1; preloads and unpatched tags
            // decode the file unchanged.
            if (spriteId != -1 && tag != -1 && patchFlags[slot]) {
                int paletteEnd = findPngPaletteEnd(bytes);
                if (paletteEnd > 0) {
                    // Only the two low bytes of the chunk's 4-byte big-endian length field, just
                    // before the type, are read.
                    int paletteLength = ((bytes[paletteEnd - 5] & 255) + ((bytes[paletteEnd - 6] & 255) << 8));
                    Framework.palettePatcher.patch(bytes, paletteEnd, paletteLength, spriteId, tag);
                    int pos = paletteEnd + paletteLength; // patch crc32
                    // The PNG chunk CRC covers the type and the data, so it starts 4 bytes before
                    // `paletteEnd`. It is written big-endian right after the data.
                    long crc = crc32(bytes, paletteEnd - 4, paletteLength + 4);
                    int pos2 = pos + 1;
                    bytes[pos] = (byte) ((crc >> 24) & 255);
                    int pos3 = pos2 + 1;
                    bytes[pos2] = (byte) ((crc >> 16) & 255);
                    int pos4 = pos3 + 1;
                    bytes[pos3] = (byte) ((crc >> 8) & 255);
                    bytes[pos4] = (byte) (crc & 255);
                }
            }
        }
        Image image = (loadBytes || patchFlags[slot]) ? Image.createImage(bytes, 0, bytes.length) : Image.createImage(ResourceLoader.getImageSource(resourceId));
        // The cache budget is charged width times height here. `untrackSize` subtracts the same
        // amount on removal.
        if (image != null && track) {
            cacheBytes += image.getWidth() * image.getHeight();
        }
        Tracer.exit();
        if (image == null) {
            throw new IOException("Unknown Device IOException");
        }
        return image;
    }


    /**
     * Only one clip is saved per canvas, so `saveClip`/`restoreClip` pairs cannot be nested.
     */
    private final void saveClip() {
        this.savedClipX = getClipX();
        this.savedClipY = getClipY();
        this.savedClipWidth = getClipWidth();
        this.savedClipHeight = getClipHeight();
    }

    private final void restoreClip() {
        setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * Anchor bit 8 (RIGHT) moves x left by the full width, and bit 1 (HCENTER) by half. For
     * example, x 100, width 30 and HCENTER give 85. Any other anchor returns x unchanged.
     */
    private static int alignX(int x, int width, int anchor) {
        return (anchor & 8) == 8 ? x - width : (anchor & 1) == 1 ? x - (width / 2) : x;
    }

    /**
     * BOTTOM (32) subtracts the full height; VCENTER (2) or BASELINE (64) subtract half, rounded
     * toward zero. TOP and no vertical bit leave y unchanged.
     */
    private static final int alignY(int y, int height, int anchor) {
        return (anchor & 32) == 32 ? y - height : ((anchor & 2) == 2 || (anchor & 64) == 64) ? y - (height / 2) : y;
    }

    /**
     * BASELINE is handled first by subtracting the font's bottom offset, so `alignY` only sees the
     * other vertical anchors, measured against the full font height.
     */
    private static final int alignFontY(int y, int anchor, int font) {
        return (anchor & 64) == 64 ? y - fontBottomOffsets[font] : alignY(y, getFontHeight(font), anchor);
    }

    /**
     * Refs that are not frames return immediately inside `computeFrameBounds`, so this only fills
     * in a frame's bounds if they are still empty.
     */
    private static final void prepareSprite(int spriteId, int slot, int tag) {
        computeFrameBounds(spriteRefs[spriteId], slot);
    }

    /**
     * Fills a frame's 8-short bounds entry once. A nonzero clip width at [0] marks it done, so a
     * frame whose computed width is 0 is recomputed on every call. Whole-image frames take their
     * size from the slot's base values with zero offsets. Cell frames then adjust the clip and
     * image offsets for the transform.
     */
    private static final void computeFrameBounds(int ref, int slot) {
        int frame = ref - frameStart;
        int bounds = frame * 8;
        if (frame < 0 || frameCache[bounds + 0] != 0) {
            return;
        }
        short width = baseOffsets[slot << 1];
        short height = baseOffsets[(slot << 1) + 1];
        int transform = identityTable[frameData[(frame << 1) + 0]];
        int cellIndex = frameData[(frame << 1) + 1] - imageCount;
        int cell = cellIndex * 9;
        frameCache[bounds + 2] = (short) (cellIndex < 0 ? width : cellData[cell + 7]);
        frameCache[bounds + 3] = (short) (cellIndex < 0 ? height : cellData[cell + 8]);
        frameCache[bounds + 0] = (short) (cellIndex < 0 ? width : cellData[cell + 3]);
        frameCache[bounds + 1] = (short) (cellIndex < 0 ? height : cellData[cell + 4]);
        frameCache[bounds + 4] = (short) (cellIndex < 0 ? 0 : cellData[cell + 5]);
        frameCache[bounds + 5] = (short) (cellIndex < 0 ? 0 : cellData[cell + 6]);
        frameCache[bounds + 6] = (short) (cellIndex < 0 ? 0 : cellData[cell + 1]);
        frameCache[bounds + 7] = (short) (cellIndex < 0 ? 0 : cellData[cell + 2]);
        // Each case gives where the cell's margins inside its anchor box move under that
        // transform. For example, at 180 with anchor width 20, cell width 12 and offset 3, [4]
        // becomes -(20 - 12 + 3) = -11.
        if (cellIndex >= 0) {
            switch (transform) {
                case 90:
                    frameCache[bounds + 4] = cellData[cell + 6];
                    frameCache[bounds + 5] = (short) (-(((cellData[cell + 7] - cellData[cell + 3]) - (-cellData[cell + 5]))));
                    frameCache[bounds + 6] = cellData[cell + 2];
                    frameCache[bounds + 7] = (short) ((width - cellData[cell + 3]) - (cellData[cell + 1]));
                    break;
                case 180:
                    frameCache[bounds + 4] = (short) (-(((cellData[cell + 7] - cellData[cell + 3]) - (-cellData[cell + 5]))));
                    frameCache[bounds + 5] = (short) (-(((cellData[cell + 8] - cellData[cell + 4]) - (-cellData[cell + 6]))));
                    frameCache[bounds + 6] = (short) ((width - cellData[cell + 3]) - (cellData[cell + 1]));
                    frameCache[bounds + 7] = (short) ((height - cellData[cell + 4]) - (cellData[cell + 2]));
                    break;
                case 270:
                    frameCache[bounds + 4] = (short) (-(((cellData[cell + 8] - cellData[cell + 4]) - (-cellData[cell + 6]))));
                    frameCache[bounds + 5] = cellData[cell + 5];
                    frameCache[bounds + 6] = (short) ((height - cellData[cell + 2]) - (cellData[cell + 4]));
                    frameCache[bounds + 7] = cellData[cell + 1];
                    break;
                case 8192:
                    frameCache[bounds + 4] = (short) (-(((cellData[cell + 7] - cellData[cell + 3]) - (-cellData[cell + 5]))));
                    frameCache[bounds + 6] = (short) ((width - cellData[cell + 3]) - (cellData[cell + 1]));
                    break;
                case 8282:
                    frameCache[bounds + 4] = (short) (-(((cellData[cell + 8] - cellData[cell + 4]) - (-cellData[cell + 6]))));
                    frameCache[bounds + 5] = (short) (-(((cellData[cell + 7] - cellData[cell + 3]) - (-cellData[cell + 5]))));
                    frameCache[bounds + 6] = (short) ((height - cellData[cell + 2]) - (cellData[cell + 4]));
                    frameCache[bounds + 7] = (short) ((width - cellData[cell + 3]) - (cellData[cell + 1]));
                    break;
                case 8372:
                    frameCache[bounds + 5] = (short) (-(((cellData[cell + 8] - cellData[cell + 4]) - (-cellData[cell + 6]))));
                    frameCache[bounds + 7] = (short) ((height - cellData[cell + 4]) - (cellData[cell + 2]));
                    break;
                case 8462:
                    frameCache[bounds + 4] = cellData[cell + 6];
                    frameCache[bounds + 5] = cellData[cell + 5];
                    frameCache[bounds + 6] = cellData[cell + 2];
                    frameCache[bounds + 7] = cellData[cell + 1];
                    break;
            }
        }
        // After a quarter turn the clip size and anchor box trade axes; the offsets above are
        // already written in the turned frame.
        if (transform == 270 || transform == 90 || transform == 8282 || transform == 8462) {
            short swap = frameCache[bounds + 0];
            frameCache[bounds + 0] = frameCache[bounds + 1];
            frameCache[bounds + 1] = swap;
            short swap2 = frameCache[bounds + 2];
            frameCache[bounds + 2] = frameCache[bounds + 3];
            frameCache[bounds + 3] = swap2;
        }
    }

    /**
     * Links the entry right after `mruSentinel`. In entries, [0] points toward the most recent end
     * and [1] toward the oldest.
     */
    private static final void lruInsert(Object[] entry) {
        if (entry == null) {
            return;
        }
        Object[] next = (Object[]) mruSentinel[1];
        entry[1] = next;
        next[0] = entry;
        mruSentinel[1] = entry;
        entry[0] = mruSentinel;
    }

    /**
     * The entry's own links are left in place; callers relink it or drop it.
     */
    private static final void lruRemove(Object[] entry) {
        if (entry == null) {
            return;
        }
        ((Object[]) entry[0])[1] = entry[1];
        ((Object[]) entry[1])[0] = entry[0];
    }

    /**
     * Pushes the entry at the front of the slot's list, right after the head. [4] is the next link
     * and [5] the previous one.
     */
    private static final void insertIntoList(Object[] head, Object[] entry) {
        if (entry == null) {
            return;
        }
        Object[] next = head[4] != null ? (Object[]) head[4] : null;
        entry[4] = next;
        if (next != null) {
            next[5] = entry;
        }
        head[4] = entry;
        entry[5] = head;
    }

    /**
     * Needs a non-null previous link at [5], which every listed entry has, since the head sits
     * before the first entry.
     */
    private static final void unlinkFromList(Object[] entry) {
        if (entry == null) {
            return;
        }
        Object[] next = entry[4] != null ? (Object[]) entry[4] : null;
        Object[] previous = (Object[]) entry[5];
        if (next != null) {
            next[5] = previous;
        }
        previous[4] = next;
    }

    /**
     * Takes the entry just before `lruSentinel`, the least recently used, and unlinks it from both
     * lists. Subtracting its pixels is left to the caller.
     */
    private static final Object[] evictOldest() {
        Object[] oldest = (Object[]) lruSentinel[0];
        // An empty list links lruSentinel straight back to mruSentinel.
        if (oldest == null || oldest == mruSentinel) {
            return null;
        }
        lruRemove(oldest);
        unlinkFromList(oldest);
        return oldest;
    }

    /**
     * Walks the slot's list from the head; the head has no tag at [3], so it never matches. Tag -2
     * returns the first entry of any tag.
     */
    private static final Object[] findEntry(int slot, int tag) {
        Object[] head = (Object[]) imageSlots[slot];
        if (head[4] != null) {
            for (Object[] node = head; node != null; node = node[4] != null ? (Object[]) node[4] : null) {
                if (node[3] != null && (((Integer) node[3]).intValue() == tag || tag == -2)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Subtracts the same width times height that `decodeImage` added. The image reference stays in
     * the entry.
     */
    private static final void untrackSize(Object[] entry) {
        Image image = (Image)entry[2];
        cacheBytes -= image.getWidth() * image.getHeight();
    }

}
