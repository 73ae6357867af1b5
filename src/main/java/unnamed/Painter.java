/*
 * Draws sprites, text and simple shapes onto an attached MIDP Graphics, and keeps a size-bounded
 * LRU cache of decoded images whose PNG palettes can be recoloured per key. load must run first:
 * it reads the cache limit, sprite references, per-image resource ids and sizes, trimmed frame
 * records, mapped (transformed) entries and fonts from one stream, and lays out every mapped
 * entry. A sprite index resolves through spriteRefs to a whole image, a frame record in frameData
 * or a mapped entry in frameMap and frameBounds, and from there to an image index for the cache.
 * Drawing calls acquire to fetch or decode the image, which evicts the oldest entries when memory
 * runs out or the pixel total passes the limit, then draws the region with Graphics transforms and
 * anchors. Layout and cache state is static and shared by every Painter, while colours, fill and
 * outline modes, the palette key and the target Graphics belong to each instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

public final class Painter {
    /**
     * mapA to mapG are seven-entry tables indexed by a stored transform code 0 to 6; mapTransform
     * chooses one of them, or mapK, by the requested transform.
     */
    private static final int[] mapA = { 0, 5, 6, 1, 4, 2, 7 };
    private static final int[] mapB = { 6, 0, 3, 7, 1, 4, 2 };
    private static final int[] mapC = { 5, 3, 0, 4, 2, 7, 1 };
    private static final int[] mapD = { 1, 7, 4, 0, 6, 3, 5 };
    private static final int[] mapE = { 2, 4, 7, 3, 5, 0, 6 };
    private static final int[] mapF = { 4, 1, 2, 5, 0, 6, 3 };
    private static final int[] mapG = { 7, 2, 1, 6, 3, 5, 0 };
    /**
     * Scratch pair written by setOffsets and read straight after by the transformed drawFrame; it
     * is per instance, so two Painters never share it.
     */
    private int[] offsets = new int[2];
    /**
     * Built by the first crc32 call and reused afterwards.
     */
    private static long[] crcTable;
    // PNG file signature, stored in reverse order
    private static final byte[] pngSignature = new byte[] { 10, 26, 10, 13, 71, 78, 80, (byte) 137 };
    // Cache nodes are Object[6]: [0] LRU previous, [1] LRU next, [2] image,
    // [3] palette key, [4] next node of the same image, [5] previous node of the same image
    private static Object[] cacheEntries;
    /**
     * lruHead and lruTail are the sentinels of the LRU ring: lruHead[1] is the most recently used
     * node and lruTail[0] the oldest.
     */
    private static Object[] lruHead;
    /**
     * Both sentinels are created by load and point at each other while the cache is empty, which
     * pollOldest uses to detect an empty ring.
     */
    private static Object[] lruTail;
    /**
     * Upper bound on cacheBytes; acquire drops the oldest nodes while the total exceeds it. load
     * replaces this default with the stream's value.
     */
    private static int maxCacheBytes = 5242880;
    /**
     * Sum of width × height of every counted decoded image, so it measures pixels: decodeImage
     * adds, subtractBytes removes. A 64 × 32 image adds 2048.
     */
    private static int cacheBytes = 0;
    /**
     * Per image index, the resource id handed to Resources for reading or naming the image.
     */
    private static int[] resourceIds;
    /**
     * Width and height per image, interleaved: image i at [2i] and [2i + 1], as read by load
     * rather than taken from the decoded image.
     */
    private static short[] imageSizes;
    private static Font[] fonts;
    /**
     * Extra pixels added to each font's height to give its line height.
     */
    private static short[] fontLeading;
    /**
     * Distance above y at which BASELINE-anchored text starts, per font.
     */
    private static short[] fontBaseline;
    /**
     * Per-font text colour; a negative value makes the text methods fall back to the instance's
     * color.
     */
    private static int[] fontColors;
    /**
     * Font index chosen by the latest setFont and shared by all instances; the text methods index
     * fonts, fontColors and the other per-font arrays with it, so it must be in range when text is
     * drawn.
     */
    private static int currentFont;
    /**
     * Converts a mapped entry's stored code into the transform handed to drawRegion; none of its
     * values is 0, so a mapped sprite always takes the transformed path in drawFrame.
     */
    private static final int[] mapK = { 3, 6, 5, 2, 7, 1, 4 };
    /**
     * Two ints per mapped entry: [2m] the stored transform code and [2m + 1] the target reference,
     * a whole image below staticCount and a frame record otherwise.
     */
    private static int[] frameMap;
    /**
     * References at or above this are mapped entries; it equals staticCount plus the number of
     * frame records.
     */
    private static int dynamicStart;
    /**
     * Six shorts per mapped entry, filled by layoutFrame: region width and height, full width and
     * height (both pairs swapped for transforms 4 to 7), and the x and y offsets adjusted for the
     * transform. A nonzero [0] marks the entry as laid out.
     */
    private static short[] frameBounds;
    /**
     * Nine shorts per frame record: image index, source x, y, width and height, x and y offsets,
     * then full frame width and height. The offsets act as negated positions of the trimmed region
     * in the full frame: drawFrame places it at x - [5] and y - [6].
     */
    private static short[] frameData;
    /**
     * Number of whole images; references below it are image indices, and frame record r has
     * reference staticCount + r.
     */
    private static int staticCount;
    /**
     * Maps each sprite index to a reference in one of three ranges: below staticCount a whole
     * image, from staticCount to dynamicStart a frame record, from dynamicStart up a mapped entry.
     */
    private static short[] spriteRefs;
    /**
     * Target of every draw call; set by attach, which must come before any drawing.
     */
    private Graphics graphics;
    public int color;
    /**
     * Colour of the one-pixel outline copies in drawString; negative means fillColor is used
     * instead.
     */
    public int outlineColor = -1;
    public int fillColor;
    /**
     * Bit 1 fills and bit 2 outlines in drawBox, drawRoundBox and drawTriangle; both may be set.
     */
    public int fillMode;
    /**
     * Bits choose drawString's outline copies: 0x4 one pixel left, 0x10 right, 0x20 up, 0x40 down.
     */
    public int outlineMode = 0;
    /**
     * Key passed to acquire by both drawFrame methods; -1 leaves the palette untouched, and any
     * other value gets its own cached recoloured copy of a cacheable image.
     */
    public int paletteKey = -1;
    /**
     * Images marked true are always read into memory and may be recoloured per key; the others
     * share one copy under key -1.
     */
    private static boolean[] cacheable;
    /**
     * When false, decodeImage first releases every cached variant of a cacheable image before
     * decoding it again.
     */
    private static boolean autoEvict = true;
    
    /**
     * Preloads a sprite's image under key -1, for which decodeImage leaves the palette unchanged.
     */
    public static void loadFrame(int sprite) {
        loadFrame(sprite, -1);
    }
    
    /**
     * Decodes the image into the cache or moves it to the front, and lays out the sprite's mapped
     * entry, without drawing; key selects the palette variant.
     */
    public static void loadFrame(int sprite, int key) {
        final int image = resolveIndex(sprite);
        Painter.acquire(image, sprite, key);
        Painter.computeFrame(sprite, image, key);
    }
    
    /**
     * Key -2 matches every variant, so all cached copies of the sprite's image are dropped.
     */
    public static void release(int sprite) {
        release(sprite, -2);
    }
    
    /**
     * Negative sprite indices are ignored; otherwise the sprite resolves to its image index and
     * evict drops the node for key, or every node for -2.
     */
    public static void release(int sprite, int key) {
        if (sprite < 0) {
            return;
        }
        evict(resolveIndex(sprite), key, 0);
    }
    
    /**
     * Draws a sprite at (x, y) with Graphics anchor bits: RIGHT 8, HCENTER 1, BOTTOM 32, and
     * VCENTER 2 or BASELINE 64 both centre vertically. Mapped frames use the transform and offsets
     * precomputed in frameBounds, plain frames the record's own offsets.
     */
    public final void drawFrame(int sprite, int x, int y, int anchor) {
        final int image = resolveIndex(sprite);
        int ref = spriteRefs[sprite];
        // Acquiring before drawing moves the image to the front of the LRU ring; computeFrame
        // returns at once for entries already laid out.
        final Object cached = acquire(image, sprite, this.paletteKey);
        computeFrame(sprite, image, this.paletteKey);
        // mapped is the entry index for references at or above dynamicStart and negative
        // otherwise; for a mapped sprite ref is replaced by its target, so the rest works on the
        // underlying record or image.
        final int mapped = ref - dynamicStart;
        final int transform = (mapped >= 0) ? mapK[frameMap[mapped << 1]] : 0;
        ref = ((mapped >= 0) ? frameMap[(mapped << 1) + 1] : ref) - staticCount;
        // Negative here means a whole image, drawn with the caller's anchor so Graphics does the
        // alignment.
        if (ref < 0) {
            if (transform == 0) {
                this.graphics.drawImage((Image)cached, x, y, anchor);
            }
            else {
                final Image m = (Image)cached;
                this.graphics.drawRegion(m, 0, 0, m.getWidth(), m.getHeight(), transform, x, y, anchor);
            }
            return;
        }
        // Width and height are the full frame size (swapped for transforms 4 to 7 on mapped
        // sprites), so the anchor aligns the whole frame rather than the trimmed region.
        final int base = ref * 9;
        final int width = frameWidth(sprite);
        final int height = frameHeight(sprite);
        final Image img = (Image)cached;
        final int srcX = frameData[base + 1];
        final int srcY = frameData[base + 2];
        final int srcWidth = frameData[base + 3];
        final int srcHeight = frameData[base + 4];
        int offsetX;
        // Untransformed records use their own offsets; mapped ones use the offsets layoutFrame
        // adjusted for the transform.
        if (transform == 0) {
            offsetX = frameData[base + 5];
        }
        else {
            offsetX = frameBounds[mapped * 6 + 4];
        }
        // Example: x = 100, offsetX = -6, width 40 and HCENTER give shiftedX = 106 and left = 86.
        final int shiftedX = x - offsetX;
        int left = shiftedX;
        if ((anchor & 0x8) == 8) {
            left = shiftedX - width;
        }
        else if ((anchor & 0x1) == 0x1) {
            left = shiftedX - width / 2;
        }
        int offsetY;
        if (transform == 0) {
            offsetY = frameData[base + 6];
        }
        else {
            offsetY = frameBounds[mapped * 6 + 5];
        }
        final int shiftedY = y - offsetY;
        int top = shiftedY;
        if ((anchor & 0x20) == 32) {
            top = shiftedY - height;
        }
        else if ((anchor & 0x2) == 0x2 || (anchor & 0x40) == 0x40) {
            top = shiftedY - height / 2;
        }
        // The helper anchors at TOP | LEFT, so the computed corner is used as is.
        this.drawRegion(img, srcX, srcY, srcWidth, srcHeight, transform, left, top);
    }
    
    /**
     * Combines a mapped entry's stored code with an extra requested transform by table lookup;
     * requested 0 gives the same value as drawFrame's plain mapK lookup, and a requested value
     * outside 0 to 7 yields 0.
     */
    private static int mapTransform(final int stored, final int requested) {
        switch (requested) {
            case 0: {
                return Painter.mapK[stored];
            }
            case 1: {
                return Painter.mapE[stored];
            }
            case 2: {
                return Painter.mapD[stored];
            }
            case 3: {
                return Painter.mapA[stored];
            }
            case 4: {
                return Painter.mapG[stored];
            }
            case 5: {
                return Painter.mapB[stored];
            }
            case 6: {
                return Painter.mapC[stored];
            }
            case 7: {
                return Painter.mapF[stored];
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Draws a sprite with an extra transform; 0 takes the untransformed path. A mapped
     * reference folds its own transform into it first, and width and height swap for transforms 4
     * to 7 so anchoring uses the drawn size.
     */
    public final void drawFrame(final int sprite, final int x, final int y, final int anchor, int transform) {
        // Transform 0 keeps the plain path, including its computeFrame call.
        if (transform == 0) {
            this.drawFrame(sprite, x, y, anchor);
            return;
        }
        int ref = spriteRefs[sprite];
        final int mapped = ref - dynamicStart;
        // For a mapped sprite the draw continues with the target reference and the combined
        // transform.
        if (mapped >= 0) {
            final int mappedTransform = frameMap[mapped << 1];
            ref = frameMap[(mapped << 1) + 1];
            transform = mapTransform(mappedTransform, transform);
        }
        final int imageIndex = resolveIndex(sprite);
        int frame = ref - staticCount;
        // Unlike the plain drawFrame, this path does not call computeFrame; load has already laid
        // out every mapped entry.
        final Image image = (Image)acquire(imageIndex, sprite, paletteKey);
        int width = frameWidth(sprite);
        int height = frameHeight(sprite);
        // Transforms 4 to 7 turn the region by 90 or 270 degrees, so the drawn box has width and
        // height exchanged.
        if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // Whole images are drawn with the caller's anchor, leaving alignment to Graphics.
        if (frame < 0) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            return;
        }
        // frame becomes the record's start index in frameData.
        frame = frame * 9;
        // Cleared first because setOffsets starts from the current values, which a transform
        // outside 1 to 7 keeps.
        this.offsets[1] = 0;
        this.offsets[0] = 0;
        this.setOffsets(frame, transform, width, height);
        // The region lands at the aligned corner of the transformed full frame plus the offsets
        // from setOffsets.
        this.drawRegion(image, frameData[frame + 1], frameData[frame + 2], frameData[frame + 3], frameData[frame + 4], transform, alignX(x, width, anchor) + this.offsets[0], alignY(y, height, anchor) + this.offsets[1]);
    }
    
    /**
     * Anchor 20 is TOP | LEFT, so x and y are the region's top-left corner after the transform.
     */
    private void drawRegion(final Image image, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int transform, final int x, final int y) {
        graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, 20);
    }
    
    /**
     * Moves the trimmed region to where it lands after the transform inside the transformed full
     * size width × height; index is the record start.
     */
    private void setOffsets(final int index, final int transform, final int width, final int height) {
        int offsetX = this.offsets[0];
        int offsetY = this.offsets[1];
        // Offsets are negated positions, so an unflipped axis simply uses -offset, while a flipped
        // axis measures from the far edge: mirror (2) with width 32, source width 20 and
        // frameData[5] = -4 gives 32 - 20 - 4 = 8, the left edge of a region that started 4 pixels
        // in.
        switch (transform) {
            case 1: {
                offsetX = -frameData[index + 5];
                offsetY = height - frameData[index + 4] + frameData[index + 6];
                break;
            }
            case 2: {
                offsetX = width - frameData[index + 3] + frameData[index + 5];
                offsetY = -frameData[index + 6];
                break;
            }
            case 3: {
                offsetX = width - frameData[index + 3] + frameData[index + 5];
                offsetY = height - frameData[index + 4] + frameData[index + 6];
                break;
            }
            // Transforms 4 to 7 exchange axes, so the y offset feeds x, and source height is set
            // against the already swapped width.
            case 4: {
                offsetX = -frameData[index + 6];
                offsetY = -frameData[index + 5];
                break;
            }
            case 5: {
                offsetX = width - frameData[index + 4] + frameData[index + 6];
                offsetY = -frameData[index + 5];
                break;
            }
            case 6: {
                offsetX = -frameData[index + 6];
                offsetY = height - frameData[index + 3] + frameData[index + 5];
                break;
            }
            case 7: {
                offsetX = width - frameData[index + 4] + frameData[index + 6];
                offsetY = height - frameData[index + 3] + frameData[index + 5];
                break;
            }
        }
        this.offsets[0] = offsetX;
        this.offsets[1] = offsetY;
    }
    
    /**
     * Full width of the sprite's frame: mapped entries from frameBounds (already swapped for their
     * transform), records from frameData[7], whole images from imageSizes.
     */
    public static int frameWidth(final int sprite) {
      int ref = spriteRefs[sprite];
      if (ref >= dynamicStart) {
          return frameBounds[(ref - dynamicStart) * 6 + 2];
      }
      if (ref >= staticCount) {
          return frameData[(ref - staticCount) * 9 + 7];
      }
      return imageSizes[ref << 1];
    }
    
    /**
     * Height counterpart of frameWidth, reading frameBounds[3], frameData[8] or the image's second
     * imageSizes slot.
     */
    public static int frameHeight(final int sprite) {
      int ref = spriteRefs[sprite];
      if (ref >= dynamicStart) {
          return frameBounds[(ref - dynamicStart) * 6 + 3];
      }
      if (ref >= staticCount) {
          return frameData[(ref - staticCount) * 9 + 8];
      }
      return imageSizes[(ref << 1) + 1];
    }
    
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * Null is ignored. LEFT (0x4) skips measuring; other anchors align by the string's width in
     * the current font, and every copy is then drawn with anchor 0, which Graphics treats as TOP |
     * LEFT.
     */
    public final void drawString(final String s, int x, final int y, final int anchor) {
        if (s == null) {
            return;
        }
        final int textY = textY(y, anchor, Painter.currentFont);
        if ((anchor & 0x4) != 0x4) {
            x = alignX(x, stringWidth(Painter.currentFont, s), anchor);
        }
        // Outline copies go first so the main text is drawn over them.
        if (this.outlineMode != 0) {
            graphics.setColor((this.outlineColor < 0) ? this.fillColor : this.outlineColor);
            if ((this.outlineMode & 0x4) != 0x0) {
                graphics.drawString(s, x - 1, textY, 0);
            }
            if ((this.outlineMode & 0x10) != 0x0) {
                graphics.drawString(s, x + 1, textY, 0);
            }
            if ((this.outlineMode & 0x20) != 0x0) {
                graphics.drawString(s, x, textY - 1, 0);
            }
            if ((this.outlineMode & 0x40) != 0x0) {
                graphics.drawString(s, x, textY + 1, 0);
            }
        }
        // A font colour of zero or more overrides the instance colour.
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        graphics.drawString(s, x, textY, 0);
    }
    
    /**
     * Nothing is drawn for null or a non-positive length; alignment measures only the chosen
     * substring.
     */
    public final void drawSubstring(final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        if (length <= 0 || s == null) {
            return;
        }
        final int textY = textY(y, anchor, Painter.currentFont);
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        int left = x;
        if ((anchor & 0x4) != 0x4) {
            left = alignX(x, substringWidth(Painter.currentFont, s, offset, length), anchor);
        }
        graphics.drawSubstring(s, offset, length, left, textY, 0);
    }
    
    /**
     * TOP (0x10) skips the vertical step, which textY would also leave at y; font colour fallback
     * and horizontal alignment follow drawString, with no outline.
     */
    public final void drawChars(final char[] chars, final int offset, final int length, final int x, final int y, final int anchor) {
        int textY = y;
        if ((anchor & 0x10) != 0x10) {
            textY = textY(y, anchor, Painter.currentFont);
        }
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        int left = x;
        if ((anchor & 0x4) != 0x4) {
            left = alignX(x, charsWidth(Painter.currentFont, chars, offset, length), anchor);
        }
        graphics.drawChars(chars, offset, length, left, textY, 0);
    }
    
    /**
     * Draws the whole buffer one character at a time through drawTextBuffer.
     */
    public final void drawText(final StringBuffer sb, final int x, final int y, final int anchor) {
        drawTextBuffer(sb, 0, sb.length(), x, y, anchor);
    }
    
    /**
     * Alignment measures with charWidth plus letterSpacing, dropping the spacing after the last
     * character, while drawing advances by the Graphics font's own widths.
     */
    private void drawTextBuffer(final StringBuffer sb, final int offset, final int length, final int x, int y, final int anchor) {
        if ((anchor & 0x10) != 0x10) {
            y = textY(y, anchor, Painter.currentFont);
        }
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        final int end = length + offset;
        int width = 0;
        int left = x;
        if ((anchor & 0x4) != 0x4) {
            // With letterSpacing() returning 0, the measured width is the sum of character widths
            // in fonts[currentFont].
            int letterSpacing = letterSpacing();
            for (int i = offset; i < end; ++i) {
                width += charWidth(Painter.currentFont, sb.charAt(i)) + letterSpacing;
            }
            left = alignX(x, width - letterSpacing, anchor);
            width = 0;
        }
        for (int j = offset; j < end; ++j) {
            final char c = sb.charAt(j);
            // Each character advances by the width the Graphics font reports, which setFont keeps
            // in step with currentFont when the index is valid.
            graphics.drawChar(c, left + width, y, 0);
            width += graphics.getFont().charWidth(c);
        }
    }
    
    /**
     * Fill, then outline, per fillMode bits; the outline uses width - 1 and height - 1 because
     * Graphics.drawRect covers one pixel more than its size, so both cover the same width × height
     * area.
     */
    public final void drawBox(final int x, final int y, final int width, final int height) {
        if ((fillMode & 0x1) != 0x0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if ((fillMode & 0x2) != 0x0) {
            graphics.setColor(color);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }
    
    public final void fillBox(final int x, final int y, final int width, final int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Saves the clip, narrows it to the box plus one pixel, draws, then restores the saved clip so
     * later drawing is unaffected.
     */
    public final void drawRoundBox(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        clipRect(x, y, width + 1, height + 1);
        if ((fillMode & 0x1) != 0x0) {
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if ((fillMode & 0x2) != 0x0) {
            graphics.setColor(color);
            graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
            // The straight right edge between the two corner arcs is drawn again as a line; it is
            // skipped when the arcs meet or overlap.
            final int right = x + width - 1;
            final int top = y + arcHeight;
            final int bottom = y + height - 1 - arcHeight;
            if (top < bottom) {
                graphics.drawLine(right, top, right, bottom);
            }
        }
        setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Same fillMode bits as drawBox; the outline is three lines joining the corners.
     */
    public final void drawTriangle(final int x, final int y, final int x2, final int y2, final int x3, final int y3) {
        if ((fillMode & 0x1) != 0x0) {
            graphics.setColor(fillColor);
            graphics.fillTriangle(x, y, x2, y2, x3, y3);
        }
        if ((fillMode & 0x2) != 0x0) {
            graphics.setColor(color);
            graphics.drawLine(x, y, x2, y2);
            graphics.drawLine(x2, y2, x3, y3);
            graphics.drawLine(x, y, x3, y3);
        }
    }
    
    public final void setClip(final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }
    
    /**
     * Intersects with the current clip, whereas setClip replaces it.
     */
    private void clipRect(final int x, final int y, final int width, final int height) {
        graphics.clipRect(x, y, width, height);
    }
    
    public final int getClipX() {
        return graphics.getClipX();
    }
    
    public final int getClipY() {
        return graphics.getClipY();
    }
    
    public final int getClipWidth() {
        return graphics.getClipWidth();
    }
    
    public final int getClipHeight() {
        return graphics.getClipHeight();
    }
    
    /**
     * currentFont is stored even when out of range, but the Graphics font changes only for an
     * index below fonts.length.
     */
    public final void setFont(final int font) {
        if ((Painter.currentFont = font) - fonts.length < 0) {
            graphics.setFont(fonts[font]);
        }
    }
    
    private static int charsWidth(final int font, final char[] chars, final int offset, final int length) {
        return fonts[font].charsWidth(chars, offset, length);
    }
    
    public static final int charWidth(final int font, final char c) {
        return fonts[font].charWidth(c);
    }
    
    private static int substringWidth(final int font, final String s, final int offset, final int length) {
        return fonts[font].substringWidth(s, offset, length);
    }
    
    public static final int stringWidth(final int font, final String s) {
        return substringWidth(font, s, 0, s.length());
    }
    
    /**
     * Returns where a line starting at index pos should end so that its width in the font stays
     * within maxWidth. Whitespace (any char up to ' ') and the character right after '@' are break
     * points, and when Resources.breaksAtAnyChar() is true every character is. The result is the
     * start of the last whitespace run before the character that overflows, or that character's
     * index when no break was seen; CR or LF ends the line early. With every width 5 and maxWidth = 12,
     * "ab cd" from 0 returns 2, since 'c' brings the total to 20.
     */
    public static final int findLineBreak(final String s, int pos, final int font, final int maxWidth) {
        Screen.yieldBefore();
        final int length = s.length();
        // inBreak: the previous character was a break point; seenText: a non-space character has
        // been passed; canBreak: a break point follows some text, so the line may end there.
        int inBreak = 0;
        int seenText = 0;
        int canBreak = 0;
        // breakAt is the candidate end that is returned; resumeAt is where text resumes after the
        // latest break run.
        int breakAt = pos;
        int resumeAt = pos;
        boolean writeEnabled = Resources.breaksAtAnyChar();
        int afterAt = 0;
        int lineWidth = 0;
        while (pos != length) {
            final char c;
            // CR or LF ends the line: inside a break run the run's start is kept, otherwise the
            // newline's own index is returned.
            if ((c = s.charAt(pos)) == '\r' || c == '\n') {
                if (inBreak == 0) {
                    breakAt = pos;
                }
                Screen.yieldAfter();
                return breakAt;
            }
            lineWidth += charWidth(font, c);
            final int isSpace;
            // a character right after '@' is also a break opportunity
            if ((isSpace = ((c & '\uffff') <= ' ') ? 1 : 0) != 0 || writeEnabled || afterAt != 0) {
                if (seenText != 0) {
                    canBreak = 1;
                }
                // The first character of a run sets breakAt; later characters of the same run keep
                // it, unless no text came before.
                if (inBreak == 0 || canBreak == 0) {
                    breakAt = pos;
                }
                inBreak = 1;
            }
            if (isSpace == 0) {
                if (inBreak != 0) {
                    resumeAt = pos;
                }
                // Until a break point follows text, breakAt tracks the current character, so an
                // overflowing first word is split at the character that overflows.
                if (canBreak == 0) {
                    breakAt = pos;
                }
                // The check is strict, so a line exactly maxWidth wide fits; whitespace never triggers
                // it, so trailing spaces may run past the limit.
                if (lineWidth > maxWidth) {
                    if (canBreak != 0) {
                        pos = resumeAt;
                    }
                    break;
                }
                inBreak = 0;
                seenText = 1;
            }
            afterAt = ((c == '@') ? 1 : 0);
            ++pos;
        }
        // Reaching the end outside a break run means the rest fits, so the line runs to the end;
        // ending in whitespace keeps breakAt at the start of that trailing run, so "ab " returns
        // 2.
        if (pos == length && inBreak == 0) {
            breakAt = pos;
        }
        Screen.yieldAfter();
        return breakAt;
    }
    
    /**
     * Font height plus the per-font extra kept in fontLeading.
     */
    public static int getLineHeight(final int font) {
        return fonts[font].getHeight() + fontLeading[font];
    }
    
    public static final int getFontLeading(final int font) {
        return fontLeading[font];
    }
    
    /**
     * Passes skip 0, so evict drops every cached variant of every image.
     */
    public static final void evictAll() {
        evictAllBy(0);
    }
    
    private static final void evictAllBy(final int skip) {
        for (int i = 0; i < Painter.cacheEntries.length; ++i) {
            evict(i, -2, skip);
        }
    }
    
    private static int resolveIndex(final int sprite) {
      return resolveBase(spriteRefs[sprite]);
    }

    /**
     * Turns a reference into an image index: a mapped entry follows its target once, a record
     * gives its frameData[0], and a whole image is its own index. With staticCount 10, reference
     * 12 reads frameData[18], the first short of record 2.
     */
    private static int resolveBase(int ref) {
      if (ref >= dynamicStart) {
          final int entry = (ref - dynamicStart << 1) + 1;
          int mapped = frameMap[entry];
          return mapped >= staticCount ? frameData[(mapped - staticCount) * 9 + 0] : mapped;
      }
      if (ref >= staticCount) {
          return frameData[(ref - staticCount) * 9 + 0];
      }
      return ref;
    }
    
    /**
     * Always 0, so drawTextBuffer measures text with plain character widths.
     */
    private static int letterSpacing() {
      return 0;
    }
    
    /**
     * Resets colours, fillMode (2: outline only) and paletteKey; outline settings and currentFont
     * carry over.
     */
    public final void attach(final Graphics graphics) {
        this.graphics = graphics;
        this.color = 0;
        this.fillColor = 0;
        this.fillMode = 2;
        this.paletteKey = -1;
    }
    
    /**
     * Reads in order: cache limit (int), sprite references (count, shorts), images (count;
     * resource id, cacheable flag, width, height), frame records (count, 9 shorts each), mapped
     * entries (count; transform byte, target unsigned short) and fonts (count; face, style and
     * size bytes, leading, baseline, colour int). It replaces the layout and font tables and
     * rebuilds empty cache lists.
     */
    public static void load(final DataInputStream dataInputStream) throws IOException {
        Screen.yieldBefore();
        Painter.maxCacheBytes = dataInputStream.readInt();
        Painter.spriteRefs = new short[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < Painter.spriteRefs.length; ++i) {
            Painter.spriteRefs[i] = dataInputStream.readShort();
        }
        int imageCount;
        Painter.cacheEntries = new Object[imageCount = dataInputStream.readUnsignedShort()];
        Painter.resourceIds = new int[imageCount];
        Painter.imageSizes = new short[imageCount << 1];
        Painter.cacheable = new boolean[imageCount];
        for (int j = 0; j < imageCount; ++j) {
            // Each image gets a head node with null key and no image; findCached skips it, and
            // insertAfter hangs variants after it.
            Painter.cacheEntries[j] = new Object[6];
            Painter.resourceIds[j] = dataInputStream.readUnsignedShort();
            Painter.cacheable[j] = dataInputStream.readBoolean();
            Painter.imageSizes[j << 1] = dataInputStream.readShort();
            Painter.imageSizes[(j << 1) + 1] = dataInputStream.readShort();
            Framework.yieldThread();
        }
        // Images take references 0 to imageCount - 1, so records start right after them.
        Painter.staticCount = imageCount;
        int recordCount;
        Painter.frameData = new short[(recordCount = dataInputStream.readUnsignedShort()) * 9];
        for (int k = 0; k < recordCount * 9; ++k) {
            Painter.frameData[k] = dataInputStream.readShort();
        }
        Painter.lruHead = new Object[6];
        Painter.lruTail = new Object[6];
        // Sentinels pointing at each other form the empty ring.
        Painter.lruTail[0] = Painter.lruHead;
        Painter.lruHead[1] = Painter.lruTail;
        Painter.dynamicStart = Painter.staticCount + recordCount;
        int mappedCount = 0;
        Painter.frameBounds = new short[6 * (mappedCount = dataInputStream.readUnsignedShort())];
        Painter.frameMap = new int[mappedCount << 1];
        int frameRef = Painter.dynamicStart;
        int index = 0;
        while (index < mappedCount << 1) {
            // Stored transform code, later an index into mapK and the mapA to mapG tables.
            Painter.frameMap[index++] = dataInputStream.readUnsignedByte();
            final int target;
            Painter.frameMap[index++] = (target = dataInputStream.readUnsignedShort());
            // Mapped frames are laid out here, which needs imageSizes and frameData already
            // read.
            layoutFrame(frameRef, resolveBase(target));
            ++frameRef;
            Framework.yieldThread();
        }
        int fontCount = 0;
        Painter.fonts = new Font[fontCount = dataInputStream.readUnsignedShort()];
        Painter.fontLeading = new short[fontCount];
        Painter.fontBaseline = new short[fontCount];
        Painter.fontColors = new int[fontCount];
        for (int i = 0; i < fontCount; ++i) {
            Painter.fonts[i] = Font.getFont(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
            Painter.fontLeading[i] = dataInputStream.readShort();
            Painter.fontBaseline[i] = dataInputStream.readShort();
            Painter.fontColors[i] = dataInputStream.readInt();
            Framework.yieldThread();
        }
        Screen.yieldAfter();
    }
    
    /**
     * Drops cached variants of the image with the given key: -2 removes all of them, any other key only the
     * first match. Nonzero skip makes it a no-op.
     */
    private static final void evict(final int image, final int key, final int skip) {
        Screen.yieldBefore();
        // Every exit pairs the yieldBefore above with a yieldAfter.
        if (skip != 0) {
            Screen.yieldAfter();
            return;
        }
        Object[] node;
        do {
            if ((node = findCached(image, key)) == null) {
                Screen.yieldAfter();
                return;
            }
            // The node leaves the image's chain and the LRU ring, and its pixels leave cacheBytes.
            detach(node);
            unlink(node);
            subtractBytes(node);
        } while (node != null && key == -2);
        Screen.yieldAfter();
    }
    
    /**
     * Returns the image at index image with palette key key, decoding and caching it on a miss, or
     * null when decoding fails; a hit moves to the front of the LRU ring. Images not marked
     * cacheable are always keyed -1, so all keys share one decoded copy.
     */
    private static Object acquire(final int image, final int sprite, int key) {
        Screen.yieldBefore();
        if (!cacheable[image]) {
            key = -1;
        }
        Object[] node;
        // A miss, or a node without an image, decodes under the effective key.
        if ((node = findCached(image, key)) == null || node[2] == null) {
            Object decoded = null;
            try {
                Framework.yieldThread();
                decoded = Painter.decodeImage(image, sprite, key, true);
                Framework.yieldThread();
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // On out-of-memory the oldest nodes are dropped one at a time with a decode retry
                // after each, until one succeeds or the ring is empty; other failures leave
                // decoded null.
                boolean empty;
                do {
                    final Object[] pollOldest;
                    if (!(empty = ((pollOldest = pollOldest()) == null))) {
                        subtractBytes(pollOldest);
                    }
                    try {
                        decoded = Painter.decodeImage(image, sprite, key, true);
                    }
                    catch (Throwable t) {}
                } while (!empty && decoded == null);
            }
            catch (Throwable t2) {}
            // The new node joins the front of both the image's chain and the LRU ring, then the
            // oldest nodes are dropped while the pixel total exceeds maxCacheBytes; the new node
            // is polled only once every older one is gone.
            if (decoded != null) {
                node = new Object[6];
                node[2] = decoded;
                node[3] = new Integer(key);
                insertAfter((Object[])Painter.cacheEntries[image], node);
                linkFront(node);
                while (Painter.cacheBytes > Painter.maxCacheBytes) {
                    final Object[] pollOldest2;
                    if ((pollOldest2 = pollOldest()) == null) {
                        break;
                    }
                    subtractBytes(pollOldest2);
                }
            }
        }
        else {
            // A hit moves to the front so it is evicted last.
            unlink(node);
            linkFront(node);
        }
        Screen.yieldAfter();
        // Null only when decoding failed.
        return (node != null) ? node[2] : null;
    }
    
    /**
     * Standard reflected CRC-32 as used by PNG, over length bytes from offset; the table is built on first
     * use. Masking with 0xFF undoes the sign extension of each byte.
     */
    private static long crc32(final byte[] data, final int offset, final int length) {
        // Each table entry is the byte's CRC after eight shift steps with the reflected
        // polynomial.
        if (Painter.crcTable == null) {
            Painter.crcTable = new long[256];
            for (int i = 0; i < 256; ++i) {
                long c = i;
                for (int j = 0; j < 8; ++j) {
                    if ((c & 0x1L) != 0x0L) {
                        c = 3988292384L ^ c >> 1;
                    }
                    else {
                        c >>= 1;
                    }
                }
                Painter.crcTable[i] = c;
            }
        }
        // A long keeps the 32-bit value non-negative, so >> shifts in zeros; the caller casts the
        // result to int when writing it.
        long crc = 4294967295L;
        for (int k = offset; k < offset + length; ++k) {
            crc = (Painter.crcTable[(int)((crc ^ data[k]) & 0xFFL)] ^ crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }
    
    // Returns the offset just past the PLTE chunk type, or 0 if not found
    private static int findPngEnd(final byte[] data) {
        Screen.yieldBefore();
        int i = 0;
        final int length = data.length;
        // The signature array is reversed and read from its end, so data[0] is compared with
        // pngSignature[7], data[1] with [6], and so on.
        int signatureLeft = Painter.pngSignature.length;
        try {
            while (i < length) {
                if (--signatureLeft >= 0) {
                    if (Painter.pngSignature[signatureLeft] != data[i++]) {
                        Screen.yieldAfter();
                        return 0;
                    }
                }
                else {
                    // Bytes 4 to 7 of a chunk hold its type; on a PLTE match the start of its data
                    // is returned.
                    if (data[i + 4] == 80 && data[i + 5] == 76 && data[i + 6] == 84 && data[i + 7] == 69) {
                        Screen.yieldAfter();
                        return i + 8;
                    }
                    // skip the chunk: data length plus type and CRC
                    int skip = (((data[i++] & 0xFF) << 8) + (data[i++] & 0xFF) << 8) + (data[i++] & 0xFF) << 8;
                    skip += (data[i++] & 0xFF) + 8;
                    i += skip;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {}
        Screen.yieldAfter();
        return 0;
    }
    
    /**
     * Reads the bytes into memory for debug builds, read-only resources and cacheable images. For
     * cacheable images with both a frame and a key set, the palette is patched in place before
     * decoding, so each key yields its own recoloured image. When count is true, a decoded image adds
     * width × height to cacheBytes; no image throws IOException.
     */
    private static Object decodeImage(final int image, final int sprite, final int key, final boolean count) throws Throwable {
        Screen.yieldBefore();
        try {
            byte[] data = null;
            final int resId = Painter.resourceIds[image];
            // Bytes are read when Resources.loadsInMemory() or Resources.isWritable(resId) is
            // true, or the image is cacheable.
            final boolean inMemory = Resources.loadsInMemory() || Resources.isWritable(resId);
            if (inMemory || Painter.cacheable[image]) {
                data = Resources.readResource(resId);
            }
            if (Painter.cacheable[image]) {
                if (!Painter.autoEvict) {
                    release(sprite);
                }
                int plte;
                // findPngEnd returns 0 for data without a readable PLTE chunk, and the bytes are
                // then decoded unchanged.
                if (sprite != -1 && key != -1 && Painter.cacheable[image] && (plte = findPngEnd(data)) > 0) {
                    // PLTE data length from the low two bytes of the big-endian length field, which
                    // ends 4 bytes before plte; a palette holds at most 256 × 3 = 768 bytes, so the
                    // upper two bytes are zero.
                    final int plteLength = (data[plte - 5] & 0xFF) + ((data[plte - 6] & 0xFF) << 8);
                    Framework.gameEngine.applyPalette(data, plte, plteLength, sprite, key);
                    // rewrite the PLTE chunk CRC after the palette data changed
                    int pos = plte + plteLength;
                    // The CRC covers the chunk type and data, starting at the type 4 bytes before plte,
                    // and is stored big-endian right after the data. A 16-entry palette has plteLength = 48,
                    // so the CRC goes to plte + 48 through plte + 51.
                    final int crc = (int) crc32(data, plte - 4, plteLength + 4);
                    data[pos] = (byte)(crc >> 24 & 0xFF);
                    pos++;
                    data[pos] = (byte)(crc >> 16 & 0xFF);
                    pos++;
                    data[pos] = (byte)(crc >> 8 & 0xFF);
                    pos++;
                    data[pos] = (byte)(crc & 0xFF);
                }
            }
            Image decoded;
            // Only images whose bytes were not read are created from the resource name.
            if (!inMemory && !Painter.cacheable[image]) {
                decoded = Image.createImage(Resources.getResourceName(resId));
            }
            else {
                decoded = Image.createImage(data, 0, data.length);
            }
            // acquire passes count as true, so every cached decode adds its pixels.
            if (decoded != null && count) {
                Painter.cacheBytes += decoded.getWidth() * decoded.getHeight();
            }
            if (decoded == null) {
                throw new IOException("Unknown Device IOException");
            }
            return decoded;
        }
        finally {
            Screen.yieldAfter();
        }
    }
    
    /**
     * RIGHT (8) moves left by the full width and HCENTER (1) by half, rounded toward zero; other
     * anchors leave x. Width 41 with HCENTER at x = 100 gives 80.
     */
    private static int alignX(final int x, final int width, final int anchor) {
        int left = x;
        if ((anchor & 0x8) == 0x8) {
            left = x - width;
        }
        else if ((anchor & 0x1) == 0x1) {
            left = x - width / 2;
        }
        return left;
    }
    
    /**
     * BOTTOM (0x20) subtracts the full height, VCENTER (2) or BASELINE (0x40) half of it; BOTTOM
     * wins if combined.
     */
    private static final int alignY(final int y, final int height, final int anchor) {
        int top = y;
        if ((anchor & 0x20) == 0x20) {
            top = y - height;
        }
        else if ((anchor & 0x2) == 0x2 || (anchor & 0x40) == 0x40) {
            top = y - height / 2;
        }
        return top;
    }
    
    /**
     * BASELINE puts the text fontBaseline[font] above y; other anchors align the full line height,
     * so height 14 plus 2 gives 16 and BOTTOM at y = 100 starts at 84.
     */
    private static final int textY(final int y, final int anchor, final int font) {
        int top;
        if ((anchor & 0x40) == 0x40) {
            top = y - Painter.fontBaseline[font];
        }
        else {
            top = alignY(y, getLineHeight(font), anchor);
        }
        return top;
    }
    
    /**
     * key is not used; layout depends only on the sprite's reference and its image index.
     */
    private static final void computeFrame(final int sprite, final int image, final int key) {
      layoutFrame(spriteRefs[sprite], image);
    }

    /**
     * Fills a mapped entry's frameBounds once; non-mapped references and entries whose [0] is
     * already nonzero return at once, while an entry with region width 0 stays unmarked and is
     * computed again on each call.
     */
    private static final void layoutFrame(int ref, int base) {
      final int mapped = ref - dynamicStart;
      final int bounds = mapped * 6;
      if (mapped < 0 || (frameBounds[bounds] != 0)) {
          return;
      }
      // base is the image index, used for whole-image targets, where region and full size both
      // equal the image size and the offsets are 0.
      final int fullWidth = imageSizes[base << 1];
      final int fullHeight = imageSizes[(base << 1) + 1];
      final int transform = mapK[frameMap[(mapped << 1)]];
      final int record = frameMap[(mapped << 1) + 1] - staticCount;
      final int recordBase = record * 9;
      frameBounds[bounds + 2] = (short) (record >= 0 ? frameData[recordBase + 7] : fullWidth);
      frameBounds[bounds + 3] = (short) (record >= 0 ? frameData[recordBase + 8] : fullHeight);
      frameBounds[bounds + 0] = (short) (record >= 0 ? frameData[recordBase + 3] : fullWidth);
      frameBounds[bounds + 1] = (short) (record >= 0 ? frameData[recordBase + 4] : fullHeight);
      frameBounds[bounds + 4] = (short) (record < 0 ? 0 : frameData[recordBase + 5]);
      frameBounds[bounds + 5] = (short) (record < 0 ? 0 : frameData[recordBase + 6]);
      // Same rule as setOffsets, but stored for subtraction: a flipped x offset is -(fullWidth -
      // srcWidth + offset). With full height 40, source height 30 and frameData[6] = -5, transform
      // 1 stores -5, so y - (-5) puts the region 5 pixels down, matching 40 - 30 - 5.
      if (record >= 0) {
          switch (transform) {
              case 1:
                  frameBounds[bounds + 5] = (short) -(frameData[recordBase + 8] - frameData[recordBase + 4] - (-frameData[recordBase + 6]));
                  break;
              case 2:
                  frameBounds[bounds + 4] = (short) -(frameData[recordBase + 7] - frameData[recordBase + 3] - (-frameData[recordBase + 5]));
                  break;
              case 3:
                  frameBounds[bounds + 4] = (short) -(frameData[recordBase + 7] - frameData[recordBase + 3] - (-frameData[recordBase + 5]));
                  frameBounds[bounds + 5] = (short) -(frameData[recordBase + 8] - frameData[recordBase + 4] - (-frameData[recordBase + 6]));
                  break;
              case 4:
                  frameBounds[bounds + 4] = frameData[recordBase + 6];
                  frameBounds[bounds + 5] = frameData[recordBase + 5];
                  break;
              case 5:
                  frameBounds[bounds + 4] = (short) -(frameData[recordBase + 8] - frameData[recordBase + 4] - (-frameData[recordBase + 6]));
                  frameBounds[bounds + 5] = frameData[recordBase + 5];
                  break;
              case 6:
                  frameBounds[bounds + 4] = frameData[recordBase + 6];
                  frameBounds[bounds + 5] = (short) -(frameData[recordBase + 7] - frameData[recordBase + 3] - (-frameData[recordBase + 5]));
                  break;
              case 7:
                  frameBounds[bounds + 4] = (short) -(frameData[recordBase + 8] - frameData[recordBase + 4] - (-frameData[recordBase + 6]));
                  frameBounds[bounds + 5] = (short) -(frameData[recordBase + 7] - frameData[recordBase + 3] - (-frameData[recordBase + 5]));
                  break;
          }
      }
      // For transforms 4 to 7 both size pairs are swapped; the offsets above already use the
      // swapped axes.
      if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
          final short tmp = frameBounds[bounds + 0];
          frameBounds[bounds + 0] = frameBounds[bounds + 1];
          frameBounds[bounds + 1] = tmp;
          final short tmpWidth = frameBounds[bounds + 2];
          frameBounds[bounds + 2] = frameBounds[bounds + 3];
          frameBounds[bounds + 3] = tmpWidth;
      }
    }
    
    /**
     * Inserts right after lruHead, making the node the most recently used; null is ignored.
     */
    private static final void linkFront(final Object[] node) {
        if (node == null) {
            return;
        }
        final Object[] head = Painter.lruHead;
        final Object[] next = (Object[])head[1];
        node[1] = next;
        next[0] = node;
        head[1] = node;
        node[0] = head;
    }
    
    /**
     * Removes a node from the LRU ring by joining its neighbours; the node's own links are left as
     * they were.
     */
    private static final void unlink(final Object[] node) {
        if (node == null) {
            return;
        }
        ((Object[])node[0])[1] = node[1];
        ((Object[])node[1])[0] = node[0];
    }
    
    /**
     * head is the image's head node.
     */
    private static final void insertAfter(final Object[] head, final Object[] node) {
        // Variants sit right after the image's head node, linked through slots 4 (next) and 5
        // (previous); the newest comes first.
        if (node == null) {
            return;
        }
        final Object[] next = (Object[])head[4];
        if ((node[4] = next) != null) {
            next[5] = node;
        }
        head[4] = node;
        node[5] = head;
    }
    
    /**
     * Unlinks a node from its image's chain; [5] is set for every inserted node, pointing at the
     * head or an earlier variant.
     */
    private static final void detach(final Object[] node) {
        if (node == null) {
            return;
        }
        final Object[] next = (Object[])node[4];
        final Object[] prev = (Object[])node[5];
        if (next != null) {
            next[5] = prev;
        }
        prev[4] = next;
    }
    
    /**
     * Removes the least recently used node from both lists and returns it, leaving the caller to
     * subtract its pixels; returns null before load or when the ring is empty.
     */
    private static final Object[] pollOldest() {
        final Object oldest;
        // an empty list links the tail straight back to the head sentinel
        if ((oldest = Painter.lruTail[0]) == null || oldest == Painter.lruHead) {
            return null;
        }
        final Object[] node = (Object[])oldest;
        unlink(node);
        detach(node);
        return node;
    }
    
    /**
     * Walks the image's chain from its head node, whose null key never matches; key -2 matches the
     * first variant of any key. Returns null for an empty chain.
     */
    private static final Object[] findCached(final int image, final int key) {
        Object[] node = (Object[])Painter.cacheEntries[image];
        if (node[4] != null) {
            for (; node != null; node = (Object[])node[4]) {
                final Object nodeKey;
                if ((nodeKey = node[3]) != null && (((Integer)nodeKey).intValue() == key || key == -2)) {
                    return node;
                }
            }
        }
        return null;
    }
    
    /**
     * Undoes the width × height that decodeImage added for the node's image.
     */
    private static final void subtractBytes(final Object[] node) {
        final Image image = (Image)node[2];
        Painter.cacheBytes -= image.getWidth() * image.getHeight();
    }
}
