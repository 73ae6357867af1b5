package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

public final class Painter {
    private static final int[] mapA = { 0, 5, 6, 1, 4, 2, 7 };
    private static final int[] mapB = { 6, 0, 3, 7, 1, 4, 2 };
    private static final int[] mapC = { 5, 3, 0, 4, 2, 7, 1 };
    private static final int[] mapD = { 1, 7, 4, 0, 6, 3, 5 };
    private static final int[] mapE = { 2, 4, 7, 3, 5, 0, 6 };
    private static final int[] mapF = { 4, 1, 2, 5, 0, 6, 3 };
    private static final int[] mapG = { 7, 2, 1, 6, 3, 5, 0 };
    private int[] offsets = new int[2];
    private static long[] crcTable;
    // PNG file signature, stored in reverse order
    private static final byte[] pngSignature = new byte[] { 10, 26, 10, 13, 71, 78, 80, (byte) 137 };
    // Cache nodes are Object[6]: [0] LRU previous, [1] LRU next, [2] image,
    // [3] frame key, [4] next node of the same image, [5] previous node of the same image
    private static Object[] cacheEntries;
    /**
     * lruHead and lruList are the sentinels of the LRU ring: lruHead[1] is the most recently used
     * node and lruList[0] the oldest.
     */
    private static Object[] lruHead;
    private static Object[] lruList;
    /**
     * Budget for cacheBytes, replaced by the first int read in load(). Both count pixels, so a 64
     * × 32 image adds 2048.
     */
    private static int maxCacheBytes = 5242880;
    private static int cacheBytes = 0;
    private static int[] resourceIds;
    /**
     * Pairs per image index i: [2i] width and [2i+1] height.
     */
    private static short[] frameOffsets;
    private static Font[] fonts;
    private static short[] fontAscent;
    private static short[] fontBaseline;
    private static int[] fontColors;
    private static int currentFont;
    private static final int[] mapK = { 3, 6, 5, 2, 7, 1, 4 };
    /**
     * Pairs per mapped frame: [2m] a transform code indexing mapK (0 to 6), [2m+1] the reference
     * it draws.
     */
    private static int[] frameMap;
    private static int dynamicStart;
    /**
     * 6 shorts per mapped frame, all after the transform: [0] and [1] region size, [2] and [3]
     * frame width and height, [4] and [5] offsets. [0] doubles as the laid-out flag, so a record
     * whose region width is 0 is recomputed on each call.
     */
    private static short[] frameBounds;
    /**
     * 9 shorts per record: [0] image index, [1] to [4] source x, y, width and height, [5] and [6]
     * offsets subtracted from the draw position, [7] and [8] full frame width and height.
     */
    private static short[] frameData;
    private static int staticCount;
    /**
     * Maps a sprite index to a reference. Below staticCount a reference is an image index; up to
     * dynamicStart it selects a 9-short frameData record; from dynamicStart a frameMap pair and a
     * 6-short frameBounds record. With 10 images and 5 records, staticCount is 10, dynamicStart
     * 15, and reference 12 reads frameData from 18.
     */
    private static short[] spriteRefs;
    private Graphics graphics;
    public int color;
    public int outlineColor = -1;
    public int fillColor;
    public int fillMode;
    public int outlineMode = 0;
    public int frameIndex = -1;
    private static boolean[] cacheable;
    private static boolean autoEvict = true;
    
    /**
     * Key -1 loads the shared unkeyed variant.
     */
    public static void loadFrame(int fi) {
        loadFrame(fi, -1);
    }
    
    public static void loadFrame(int si, int fi) {
        final int ci = resolveIndex(si);
        Painter.acquire(ci, si, fi);
        Painter.computeFrame(si, ci, fi);
    }
    
    /**
     * Key -2 releases every cached variant of the sprite's image.
     */
    public static void release(int i) {
        release(i, -2);
    }
    
    /**
     * Negative sprite indexes are ignored.
     */
    public static void release(int si, int fi) {
        if (si < 0) {
            return;
        }
        evict(resolveIndex(si), fi, 0);
    }
    
    /**
     * Draws sprite fx at (x, y) with Graphics anchor bits: RIGHT 8, HCENTER 1, BOTTOM 32, and
     * VCENTER 2 or BASELINE 64 both centre vertically. Mapped frames use the transform and offsets
     * precomputed in frameBounds, plain frames the record's own offsets.
     */
    public final void drawFrame(int fx, int x, int y, int anchor) {
        final int idx = resolveIndex(fx);
        int sv = spriteRefs[fx];
        final Object d2 = acquire(idx, fx, this.frameIndex);
        computeFrame(fx, idx, this.frameIndex);
        final int par = sv - dynamicStart;
        final int img = (par >= 0) ? mapK[frameMap[par << 1]] : 0;
        sv = ((par >= 0) ? frameMap[(par << 1) + 1] : sv) - staticCount;
        // Negative means the reference is a whole image, so the caller's anchor goes to Graphics
        // unchanged.
        if (sv < 0) {
            if (img == 0) {
                this.graphics.drawImage((Image)d2, x, y, anchor);
            }
            else {
                final Image m = (Image)d2;
                this.graphics.drawRegion(m, 0, 0, m.getWidth(), m.getHeight(), img, x, y, anchor);
            }
            return;
        }
        final int base = sv * 9;
        final int width = frameWidth(fx);
        final int height = frameHeight(fx);
        final Image im = (Image)d2;
        final int n = frameData[base + 1];
        final int n2 = frameData[base + 2];
        final int n3 = frameData[base + 3];
        final int n4 = frameData[base + 4];
        int n5;
        if (img == 0) {
            n5 = frameData[base + 5];
        }
        else {
            n5 = frameBounds[par * 6 + 4];
        }
        final int n6 = x - n5;
        final int n7 = width;
        final int n8 = anchor & 0x8;
        int n9 = n6;
        if (n8 == 8) {
            n9 = n6 - n7;
        }
        else if ((anchor & 0x1) == 0x1) {
            n9 = n6 - n7 / 2;
        }
        int n10;
        if (img == 0) {
            n10 = frameData[base + 6];
        }
        else {
            n10 = frameBounds[par * 6 + 5];
        }
        final int n11 = y - n10;
        final int n12 = height;
        final int n13 = anchor & 0x20;
        int n14 = n11;
        if (n13 == 32) {
            n14 = n11 - n12;
        }
        else if ((anchor & 0x2) == 0x2 || (anchor & 0x40) == 0x40) {
            n14 = n11 - n12 / 2;
        }
        // The position is already aligned, so drawRegion uses TOP | LEFT.
        this.drawRegion(im, n, n2, n3, n4, img, n9, n14);
    }
    
    /**
     * Combines a stored transform code (0 to 6, indexing each table) with a requested transform
     * that picks the table; values outside 0 to 7 give 0.
     */
    private static int mapTransform(final int transform, final int anchor) {
        switch (anchor) {
            case 0: {
                return Painter.mapK[transform];
            }
            case 1: {
                return Painter.mapE[transform];
            }
            case 2: {
                return Painter.mapD[transform];
            }
            case 3: {
                return Painter.mapA[transform];
            }
            case 4: {
                return Painter.mapG[transform];
            }
            case 5: {
                return Painter.mapB[transform];
            }
            case 6: {
                return Painter.mapC[transform];
            }
            case 7: {
                return Painter.mapF[transform];
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Draws sprite n with an extra transform n5; 0 takes the untransformed path. A mapped
     * reference folds its own transform into n5 first, and width and height swap for transforms 4
     * to 7 so anchoring uses the drawn size.
     */
    public final void drawFrame(final int n, final int n2, final int n3, final int n4, int n5) {
        if (n5 == 0) {
            this.drawFrame(n, n2, n3, n4);
            return;
        }
        int ref = spriteRefs[n];
        final int n6 = ref - dynamicStart;
        if (n6 >= 0) {
            final int n7 = frameMap[n6 << 1];
            ref = frameMap[(n6 << 1) + 1];
            n5 = mapTransform(n7, n5);
        }
        final int acquire = resolveIndex(n);
        int frame = ref - staticCount;
        final Image image = (Image)acquire(acquire, n, frameIndex);
        int width = frameWidth(n);
        int height = frameHeight(n);
        if (n5 == 5 || n5 == 6 || n5 == 7 || n5 == 4) {
            final int n11 = width;
            width = height;
            height = n11;
        }
        if (frame < 0) {
            final Image image2 = image;
            graphics.drawRegion(image2, 0, 0, image2.getWidth(), image2.getHeight(), n5, n2, n3, n4);
            return;
        }
        frame = frame * 9;
        // setOffsets leaves offsets unchanged for transform 0, so they must be zeroed first.
        this.offsets[1] = 0;
        this.offsets[0] = 0;
        this.setOffsets(frame, n5, width, height);
        this.drawRegion(image, frameData[frame + 1], frameData[frame + 2], frameData[frame + 3], frameData[frame + 4], n5, alignX(n2, width, n4) + this.offsets[0], alignY(n3, height, n4) + this.offsets[1]);
    }
    
    /**
     * 20 is TOP | LEFT.
     */
    private void drawRegion(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        graphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, 20);
    }
    
    /**
     * Moves the trimmed region to where it lands after transform x inside the transformed full
     * size n × n2; index is the record start.
     */
    private void setOffsets(final int index, final int x, final int n, final int n2) {
        int n3 = this.offsets[0];
        int n4 = this.offsets[1];
        switch (x) {
            case 1: {
                n3 = -frameData[index + 5];
                n4 = n2 - frameData[index + 4] + frameData[index + 6];
                break;
            }
            case 2: {
                n3 = n - frameData[index + 3] + frameData[index + 5];
                n4 = -frameData[index + 6];
                break;
            }
            case 3: {
                n3 = n - frameData[index + 3] + frameData[index + 5];
                n4 = n2 - frameData[index + 4] + frameData[index + 6];
                break;
            }
            case 4: {
                n3 = -frameData[index + 6];
                n4 = -frameData[index + 5];
                break;
            }
            case 5: {
                n3 = n - frameData[index + 4] + frameData[index + 6];
                n4 = -frameData[index + 5];
                break;
            }
            case 6: {
                n3 = -frameData[index + 6];
                n4 = n2 - frameData[index + 3] + frameData[index + 5];
                break;
            }
            case 7: {
                n3 = n - frameData[index + 4] + frameData[index + 6];
                n4 = n2 - frameData[index + 3] + frameData[index + 5];
                break;
            }
        }
        this.offsets[0] = n3;
        this.offsets[1] = n4;
    }
    
    public static int frameWidth(final int fi) {
      int par = spriteRefs[fi];
      if (par >= dynamicStart) {
          return frameBounds[(par - dynamicStart) * 6 + 2];
      }
      if (par >= staticCount) {
          return frameData[(par - staticCount) * 9 + 7];
      }
      return frameOffsets[par << 1];
    }
    
    public static int frameHeight(final int fi) {
      int par = spriteRefs[fi];
      if (par >= dynamicStart) {
          return frameBounds[(par - dynamicStart) * 6 + 3];
      }
      if (par >= staticCount) {
          return frameData[(par - staticCount) * 9 + 8];
      }
      return frameOffsets[(par << 1) + 1];
    }
    
    public final void drawLine(final int n, final int y, final int n2, final int n3) {
        graphics.setColor(color);
        graphics.drawLine(n, y, n2, n3);
    }
    
    /**
     * Outline passes are drawn first so the main text lands on top. outlineMode bits: 0x4 one
     * pixel left, 0x10 right, 0x20 up, 0x40 down; a negative outlineColor falls back to fillColor
     * and a negative font colour to this.color. The LEFT bit skips horizontal alignment; anchor 0
     * then acts as TOP | LEFT.
     */
    public final void drawString(final String s, int x, final int y, final int anchor) {
        if (s == null) {
            return;
        }
        final int textY = textY(y, anchor, Painter.currentFont);
        if ((anchor & 0x4) != 0x4) {
            x = alignX(x, stringWidth(Painter.currentFont, s), anchor);
        }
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
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        graphics.drawString(s, x, textY, 0);
    }
    
    public final void drawSubstring(final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n2 <= 0 || s == null) {
            return;
        }
        final int textY = textY(n4, n5, Painter.currentFont);
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        int x = n3;
        if ((n5 & 0x4) != 0x4) {
            x = alignX(n3, substringWidth2(Painter.currentFont, s, n, n2), n5);
        }
        graphics.drawSubstring(s, n, n2, x, textY, 0);
    }
    
    public final void drawChars(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        int n6 = n4;
        if ((n5 & 0x10) != 0x10) {
            n6 = textY(n4, n5, Painter.currentFont);
        }
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        int n7 = n3;
        if ((n5 & 0x4) != 0x4) {
            n7 = alignX(n3, charsWidth2(Painter.currentFont, array, n, n2), n5);
        }
        graphics.drawChars(array, n, n2, n7, n6, 0);
    }
    
    public final void drawText(final StringBuffer sb, final int n, final int n2, final int n3) {
        drawTextBuffer(sb, 0, sb.length(), n, n2, n3);
    }
    
    /**
     * Alignment measures with charWidth2 plus letterSpacing, dropping the spacing after the last
     * character, while drawing advances by the Graphics font's own widths.
     */
    private void drawTextBuffer(final StringBuffer sb, final int n, final int n2, final int n3, int textY, final int n4) {
        if ((n4 & 0x10) != 0x10) {
            textY = textY(textY, n4, Painter.currentFont);
        }
        int color;
        if ((color = fontColors[Painter.currentFont]) < 0) {
            color = this.color;
        }
        graphics.setColor(color);
        final int n5 = n2 + n;
        int n6 = 0;
        int n7 = n3;
        if ((n4 & 0x4) != 0x4) {
            int letterSpacing = letterSpacing();
            for (int i = n; i < n5; ++i) {
                n6 += charWidth2(Painter.currentFont, sb.charAt(i)) + letterSpacing;
            }
            n7 = alignX(n3, n6 - letterSpacing, n4);
            n6 = 0;
        }
        for (int j = n; j < n5; ++j) {
            final char char1 = sb.charAt(j);
            graphics.drawChar(char1, n7 + n6, textY, 0);
            n6 += graphics.getFont().charWidth(char1);
        }
    }
    
    public final void drawBox(final int n, final int n2, final int n3, final int n4) {
        if ((fillMode & 0x1) != 0x0) {
            graphics.setColor(fillColor);
            graphics.fillRect(n, n2, n3, n4);
        }
        if ((fillMode & 0x2) != 0x0) {
            graphics.setColor(color);
            // drawRect covers width + 1 by height + 1 pixels, so 1 is taken off to match the
            // filled area.
            graphics.drawRect(n, n2, n3 - 1, n4 - 1);
        }
    }
    
    public final void fillBox(final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(color);
        graphics.fillRect(n, n2, n3, n4);
    }
    
    public final void drawRoundBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Clipped to the box plus one pixel; the caller's clip is restored afterwards.
        clipRect(n, n2, n3 + 1, n4 + 1);
        if ((fillMode & 0x1) != 0x0) {
            graphics.setColor(fillColor);
            graphics.fillRoundRect(n, n2, n3, n4, n5, n6);
        }
        if ((fillMode & 0x2) != 0x0) {
            graphics.setColor(color);
            graphics.drawRoundRect(n, n2, n3 - 1, n4 - 1, n5, n6);
            // Redraws the right edge between the corner arcs, skipped when the arcs meet.
            final int n7 = n + n3 - 1;
            final int n8 = n2 + n6;
            final int n9 = n2 + n4 - 1 - n6;
            if (n8 < n9) {
                graphics.drawLine(n7, n8, n7, n9);
            }
        }
        setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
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
    
    private void clipRect(final int n, final int n2, final int n3, final int n4) {
        graphics.clipRect(n, n2, n3, n4);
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
     * currentFont is stored even when out of range; the Graphics font changes only for an index
     * below fonts.length.
     */
    public final void setFont(final int n) {
        if ((Painter.currentFont = n) - fonts.length < 0) {
            graphics.setFont(fonts[n]);
        }
    }
    
    private static int charsWidth2(final int n, final char[] array, final int n2, final int n3) {
        return fonts[n].charsWidth(array, n2, n3);
    }
    
    public static final int charWidth2(final int n, final char c) {
        return fonts[n].charWidth(c);
    }
    
    private static int substringWidth2(final int n, final String s, final int n2, final int n3) {
        return fonts[n].substringWidth(s, n2, n3);
    }
    
    public static final int stringWidth(final int n, final String s) {
        return substringWidth2(n, s, 0, s.length());
    }
    
    /**
     * Returns where a line starting at index n should end so that its width in font n2 stays
     * within n3. Whitespace (any char up to ' ') and the character right after '@' are break
     * points, and when Resources.breaksAtAnyChar() is true every character is. The result is the
     * start of the last whitespace run before the character that overflows, or that character's
     * index when no break was seen; CR or LF ends the line early. With every width 5 and n3 = 12,
     * "ab cd" from 0 returns 2, since 'c' brings the total to 20.
     */
    public static final int findLineBreak(final String s, int n, final int n2, final int n3) {
        Screen.yieldBefore();
        final int length = s.length();
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = n;
        int n8 = n;
        boolean writeEnabled = Resources.breaksAtAnyChar();
        int n11 = 0;
        int n12 = 0;
        while (n != length) {
            final char char1;
            if ((char1 = s.charAt(n)) == '\r' || char1 == '\n') {
                if (n4 == 0) {
                    n7 = n;
                }
                Screen.yieldAfter();
                return n7;
            }
            n12 += charWidth2(n2, char1) + 0;
            final int n13;
            // a character right after '@' is also a break opportunity
            if ((n13 = ((char1 & '\uffff') <= ' ') ? 1 : 0) != 0 || writeEnabled || n11 != 0) {
                if (n5 != 0) {
                    n6 = 1;
                }
                if (n4 == 0 || n6 == 0) {
                    n7 = n;
                }
                n4 = 1;
            }
            if (n13 == 0) {
                if (n4 != 0) {
                    n8 = n;
                }
                if (n6 == 0) {
                    n7 = n;
                }
                // The check is strict, so a line exactly n3 wide fits; whitespace never triggers
                // it, so trailing spaces may run past the limit.
                if (n12 > n3) {
                    if (n6 != 0) {
                        n = n8;
                    }
                    break;
                }
                n4 = 0;
                n5 = 1;
            }
            n11 = ((char1 == '@') ? 1 : 0);
            ++n;
        }
        // Reaching the end on a non-space character makes the whole remainder one line.
        if (n == length && n4 == 0) {
            n7 = n;
        }
        Screen.yieldAfter();
        return n7;
    }
    
    /**
     * Font height plus the per-font extra kept in fontAscent.
     */
    public static int getLineHeight(final int n) {
        return fonts[n].getHeight() + fontAscent[n];
    }
    
    public static final int getFontAscent(final int n) {
        return fontAscent[n];
    }
    
    public static final void evictAll() {
        evictAllBy(0);
    }
    
    private static final void evictAllBy(final int n) {
        for (int i = 0; i < Painter.cacheEntries.length; ++i) {
            evict(i, -2, n);
        }
    }
    
    private static int resolveIndex(final int n) {
      return resolveBase(spriteRefs[n]);
    }

    /**
     * Resolves a reference to the image index it draws from. Mapped entries are followed one level
     * only: their target is read as an image index below staticCount and as a frameData record
     * otherwise.
     */
    private static int resolveBase(int idx) {
      if (idx >= dynamicStart) {
          final int mi = (idx - dynamicStart << 1) + 1;
          int mapped = frameMap[mi];
          return mapped >= staticCount ? frameData[(mapped - staticCount) * 9 + 0] : mapped;
      }
      if (idx >= staticCount) {
          return frameData[(idx - staticCount) * 9 + 0];
      }
      return idx;
    }
    
    private static int letterSpacing() {
      return 0;
    }
    
    /**
     * Resets colours, fillMode (2: outline only) and frameIndex; outline settings and currentFont
     * carry over.
     */
    public final void attach(final Graphics graphics) {
        this.graphics = graphics;
        this.color = 0;
        this.fillColor = 0;
        this.fillMode = 2;
        this.frameIndex = -1;
    }
    
    /**
     * Reads in this fixed order: int cache budget; ushort count and shorts for spriteRefs; ushort
     * image count with ushort resource id, boolean cacheable, short width and short height each;
     * ushort record count with 9 shorts each; ushort mapped count with a ubyte transform code and
     * ushort reference each; ushort font count with face, style and size bytes, two shorts and an
     * int colour each.
     */
    public static void load(final DataInputStream dataInputStream) throws IOException {
        Screen.yieldBefore();
        Painter.maxCacheBytes = dataInputStream.readInt();
        Painter.spriteRefs = new short[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < Painter.spriteRefs.length; ++i) {
            Painter.spriteRefs[i] = dataInputStream.readShort();
        }
        int n;
        Painter.cacheEntries = new Object[n = dataInputStream.readUnsignedShort()];
        Painter.resourceIds = new int[n];
        Painter.frameOffsets = new short[n << 1];
        Painter.cacheable = new boolean[n];
        for (int j = 0; j < n; ++j) {
            Painter.cacheEntries[j] = new Object[6];
            Painter.resourceIds[j] = dataInputStream.readUnsignedShort();
            Painter.cacheable[j] = dataInputStream.readBoolean();
            Painter.frameOffsets[j << 1] = dataInputStream.readShort();
            Painter.frameOffsets[(j << 1) + 1] = dataInputStream.readShort();
            Framework.yieldThread();
        }
        Painter.staticCount = n;
        int n2;
        Painter.frameData = new short[(n2 = dataInputStream.readUnsignedShort()) * 9];
        for (int k = 0; k < n2 * 9; ++k) {
            Painter.frameData[k] = dataInputStream.readShort();
        }
        // The ring starts empty, with the two sentinels linked to each other.
        Painter.lruHead = new Object[6];
        Painter.lruList = new Object[6];
        Painter.lruList[0] = Painter.lruHead;
        Painter.lruHead[1] = Painter.lruList;
        Painter.dynamicStart = Painter.staticCount + n2;
        int n3 = 0;
        Painter.frameBounds = new short[6 * (n3 = dataInputStream.readUnsignedShort())];
        Painter.frameMap = new int[n3 << 1];
        int frameRef = Painter.dynamicStart;
        int index = 0;
        while (index < n3 << 1) {
            Painter.frameMap[index++] = dataInputStream.readUnsignedByte();
            final int unsignedShort;
            Painter.frameMap[index++] = (unsignedShort = dataInputStream.readUnsignedShort());
            // Mapped frames are laid out here, which needs frameOffsets and frameData already
            // read.
            layoutFrame(frameRef, resolveBase(unsignedShort));
            ++frameRef;
            Framework.yieldThread();
        }
        int n5 = 0;
        Painter.fonts = new Font[n5 = dataInputStream.readUnsignedShort()];
        Painter.fontAscent = new short[n5];
        Painter.fontBaseline = new short[n5];
        Painter.fontColors = new int[n5];
        for (int n6 = 0; n6 < n5; ++n6) {
            Painter.fonts[n6] = Font.getFont(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
            Painter.fontAscent[n6] = dataInputStream.readShort();
            Painter.fontBaseline[n6] = dataInputStream.readShort();
            Painter.fontColors[n6] = dataInputStream.readInt();
            Framework.yieldThread();
        }
        Screen.yieldAfter();
    }
    
    /**
     * Drops cached variants of image n with key n2: -2 removes all of them, any other key only the
     * first match. Nonzero n3 makes it a no-op.
     */
    private static final void evict(final int n, final int n2, final int n3) {
        Screen.yieldBefore();
        if (n3 != 0) {
            Screen.yieldAfter();
            return;
        }
        Object[] unlink;
        do {
            if ((unlink = findCached(n, n2)) == null) {
                Screen.yieldAfter();
                return;
            }
            // A node must leave the image chain and the LRU ring and have its size subtracted;
            // skipping one leaves cacheBytes or the lists inconsistent.
            detach(unlink);
            unlink(unlink);
            subtractBytes(unlink);
        } while (unlink != null && n2 == -2);
        Screen.yieldAfter();
    }
    
    /**
     * Returns the image for image index n with frame key n3, decoding and caching it on a miss, or
     * null when decoding fails; a hit moves to the front of the LRU ring. Images not marked
     * cacheable are always keyed -1, so all keys share one decoded copy.
     */
    private static Object acquire(final int n, final int n2, int n3) {
        Screen.yieldBefore();
        if (!cacheable[n]) {
            n3 = -1;
        }
        Object[] unlink;
        if ((unlink = findCached(n, n3)) == null || unlink[2] == null) {
            Object image = null;
            try {
                Framework.yieldThread();
                image = Painter.decodeImage(n, n2, n3, true);
                Framework.yieldThread();
            }
            catch (OutOfMemoryError outOfMemoryError) {
                boolean b;
                do {
                    final Object[] pollOldest;
                    if (!(b = ((pollOldest = pollOldest()) == null))) {
                        subtractBytes(pollOldest);
                    }
                    try {
                        image = Painter.decodeImage(n, n2, n3, true);
                    }
                    catch (Throwable t) {}
                } while (!b && image == null);
            }
            catch (Throwable t2) {}
            if (image != null) {
                unlink = new Object[6];
                unlink[2] = image;
                // New variants go right after the image's head node, so findCached meets the
                // newest first.
                unlink[3] = new Integer(n3);
                insertAfter((Object[])Painter.cacheEntries[n], unlink);
                linkFront(unlink);
                // Trimming runs after the new node is at the front, so older images go first; the
                // new image is still returned even if the budget forces it out too.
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
            unlink(unlink);
            linkFront(unlink);
        }
        Screen.yieldAfter();
        return (unlink != null) ? unlink[2] : null;
    }
    
    /**
     * Standard reflected CRC-32 as used by PNG, over n2 bytes from n; the table is built on first
     * use. Masking with 0xFF undoes the sign extension of each byte.
     */
    private static long crc32(final byte[] array, final int n, final int n2) {
        if (Painter.crcTable == null) {
            Painter.crcTable = new long[256];
            for (int i = 0; i < 256; ++i) {
                long lng = i;
                for (int j = 0; j < 8; ++j) {
                    if ((lng & 0x1L) != 0x0L) {
                        lng = 3988292384L ^ lng >> 1;
                    }
                    else {
                        lng >>= 1;
                    }
                }
                Painter.crcTable[i] = lng;
            }
        }
        long n3 = 4294967295L;
        for (int k = n; k < n + n2; ++k) {
            n3 = (Painter.crcTable[(int)((n3 ^ array[k]) & 0xFFL)] ^ n3 >> 8);
        }
        return n3 ^ 0xFFFFFFFFL;
    }
    
    // Returns the offset just past the PLTE chunk type, or 0 if not found
    private static int findPngEnd(final byte[] array) {
        Screen.yieldBefore();
        int i = 0;
        final int length = array.length;
        int n = Painter.pngSignature.length;
        try {
            while (i < length) {
                if (--n >= 0) {
                    if (Painter.pngSignature[n] != array[i++]) {
                        Screen.yieldAfter();
                        return 0;
                    }
                }
                else {
                    if (array[i + 4] == 80 && array[i + 5] == 76 && array[i + 6] == 84 && array[i + 7] == 69) {
                        Screen.yieldAfter();
                        return i + 8;
                    }
                    // skip the chunk: data length plus type and CRC
                    int n2 = (((array[i++] & 0xFF) << 8) + (array[i++] & 0xFF) << 8) + (array[i++] & 0xFF) << 8;
                    n2 += (array[i++] & 0xFF) + 8;
                    i += n2;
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
     * decoding, so each key yields its own recoloured image. When b is true, a decoded image adds
     * width × height to cacheBytes; no image throws IOException.
     */
    private static Object decodeImage(final int n, final int n2, final int n3, final boolean b) throws Throwable {
        Screen.yieldBefore();
        try {
            byte[] array = null;
            final int n4 = Painter.resourceIds[n];
            final boolean b3 = Resources.loadsInMemory() || Resources.isWritable(n4);
            if (b3 || Painter.cacheable[n]) {
                array = Resources.readResource(n4);
            }
            if (Painter.cacheable[n]) {
                if (!Painter.autoEvict) {
                    release(n2);
                }
                int n7;
                if (n2 != -1 && n3 != -1 && Painter.cacheable[n] && (n7 = findPngEnd(array)) > 0) {
                    // PLTE data length from the low two bytes of the big-endian length field, which
                    // ends 4 bytes before n7; a palette holds at most 256 × 3 = 768 bytes, so the
                    // upper two bytes are zero.
                    final int n8 = (array[n7 - 5] & 0xFF) + ((array[n7 - 6] & 0xFF) << 8);
                    Framework.gameEngine.applyPalette(array, n7, n8, n2, n3);
                    // rewrite the PLTE chunk CRC after the palette data changed
                    int n10 = n7 + n8;
                    // The CRC covers the chunk type and data, starting at the type 4 bytes before n7,
                    // and is stored big-endian right after the data. A 16-entry palette has n8 = 48,
                    // so the CRC goes to n7 + 48 through n7 + 51.
                    final int n9 = (int) crc32(array, n7 - 4, n8 + 4);
                    array[n10] = (byte)(n9 >> 24 & 0xFF);
                    n10++;
                    array[n10] = (byte)(n9 >> 16 & 0xFF);
                    n10++;
                    array[n10] = (byte)(n9 >> 8 & 0xFF);
                    n10++;
                    array[n10] = (byte)(n9 & 0xFF);
                }
            }
            Image image;
            if (!b3 && !Painter.cacheable[n]) {
                image = Image.createImage(Resources.getResourceName(n4));
            }
            else {
                image = Image.createImage(array, 0, array.length);
            }
            if (image != null && b) {
                Painter.cacheBytes += image.getWidth() * image.getHeight();
            }
            if (image == null) {
                throw new IOException("Unknown Device IOException");
            }
            return image;
        }
        finally {
            Screen.yieldAfter();
        }
    }
    
    /**
     * RIGHT wins over HCENTER: x = 100 and width 30 give 70 for RIGHT and 85 for HCENTER.
     */
    private static int alignX(final int n, final int n2, final int n3) {
        int n4 = n;
        if ((n3 & 0x8) == 0x8) {
            n4 = n - n2;
        }
        else if ((n3 & 0x1) == 0x1) {
            n4 = n - n2 / 2;
        }
        return n4;
    }
    
    /**
     * BOTTOM wins over VCENTER and BASELINE, which both centre.
     */
    private static final int alignY(final int n, final int n2, final int n3) {
        int n4 = n;
        if ((n3 & 0x20) == 0x20) {
            n4 = n - n2;
        }
        else if ((n3 & 0x2) == 0x2 || (n3 & 0x40) == 0x40) {
            n4 = n - n2 / 2;
        }
        return n4;
    }
    
    /**
     * BASELINE puts the text fontBaseline[n3] above y; other anchors align the full line height,
     * so height 14 plus 2 gives 16 and BOTTOM at y = 100 starts at 84.
     */
    private static final int textY(final int n, final int n2, final int n3) {
        int n4;
        if ((n2 & 0x40) == 0x40) {
            n4 = n - Painter.fontBaseline[n3];
        }
        else {
            n4 = alignY(n, getLineHeight(n3), n2);
        }
        return n4;
    }
    
    private static final void computeFrame(final int si, final int base, final int fi) {
      layoutFrame(spriteRefs[si], base);
    }

    /**
     * Fills the frameBounds record of mapped reference ref once; other references and filled
     * records return at once. base is the image index, whose full size and zero offsets are used
     * when the target is a whole image.
     */
    private static final void layoutFrame(int ref, int base) {
      final int mi = ref - dynamicStart;
      final int bi = mi * 6;
      if (mi < 0 || (frameBounds[bi] != 0)) {
          return;
      }
      final int fw = frameOffsets[base << 1];
      final int fh = frameOffsets[(base << 1) + 1];
      final int map = mapK[frameMap[(mi << 1)]];
      final int fi = frameMap[(mi << 1) + 1] - staticCount;
      final int fiBase = fi * 9;
      frameBounds[bi + 2] = (short) (fi >= 0 ? frameData[fiBase + 7] : fw);
      frameBounds[bi + 3] = (short) (fi >= 0 ? frameData[fiBase + 8] : fh);
      frameBounds[bi + 0] = (short) (fi >= 0 ? frameData[fiBase + 3] : fw);
      frameBounds[bi + 1] = (short) (fi >= 0 ? frameData[fiBase + 4] : fh);
      frameBounds[bi + 4] = (short) (fi < 0 ? 0 : frameData[fiBase + 5]);
      frameBounds[bi + 5] = (short) (fi < 0 ? 0 : frameData[fiBase + 6]);
      if (fi >= 0) {
          // Flips mirror the offset across the full size: for x, -(full width - region width +
          // offset), so 32, 20 and -4 give -16. Transforms 4 to 7 also trade the x and y offsets.
          switch (map) {
              case 1:
                  frameBounds[bi + 5] = (short) -(frameData[fiBase + 8] - frameData[fiBase + 4] - (-frameData[fiBase + 6]));
                  break;
              case 2:
                  frameBounds[bi + 4] = (short) -(frameData[fiBase + 7] - frameData[fiBase + 3] - (-frameData[fiBase + 5]));
                  break;
              case 3:
                  frameBounds[bi + 4] = (short) -(frameData[fiBase + 7] - frameData[fiBase + 3] - (-frameData[fiBase + 5]));
                  frameBounds[bi + 5] = (short) -(frameData[fiBase + 8] - frameData[fiBase + 4] - (-frameData[fiBase + 6]));
                  break;
              case 4:
                  frameBounds[bi + 4] = frameData[fiBase + 6];
                  frameBounds[bi + 5] = frameData[fiBase + 5];
                  break;
              case 5:
                  frameBounds[bi + 4] = (short) -(frameData[fiBase + 8] - frameData[fiBase + 4] - (-frameData[fiBase + 6]));
                  frameBounds[bi + 5] = frameData[fiBase + 5];
                  break;
              case 6:
                  frameBounds[bi + 4] = frameData[fiBase + 6];
                  frameBounds[bi + 5] = (short) -(frameData[fiBase + 7] - frameData[fiBase + 3] - (-frameData[fiBase + 5]));
                  break;
              case 7:
                  frameBounds[bi + 4] = (short) -(frameData[fiBase + 8] - frameData[fiBase + 4] - (-frameData[fiBase + 6]));
                  frameBounds[bi + 5] = (short) -(frameData[fiBase + 7] - frameData[fiBase + 3] - (-frameData[fiBase + 5]));
                  break;
          }
      }
      // Transforms 4 to 7 rotate by 90 or 270 degrees, so sizes swap.
      if (map == 5 || map == 6 || map == 7 || map == 4) {
          final short tmp = frameBounds[bi + 0];
          frameBounds[bi + 0] = frameBounds[bi + 1];
          frameBounds[bi + 1] = tmp;
          final short tmpW = frameBounds[bi + 2];
          frameBounds[bi + 2] = frameBounds[bi + 3];
          frameBounds[bi + 3] = tmpW;
      }
    }
    
    private static final void linkFront(final Object[] array) {
        if (array == null) {
            return;
        }
        final Object[] head = Painter.lruHead;
        final Object[] next = (Object[])head[1];
        array[1] = next;
        next[0] = array;
        head[1] = array;
        array[0] = head;
    }
    
    private static final void unlink(final Object[] array) {
        if (array == null) {
            return;
        }
        ((Object[])array[0])[1] = array[1];
        ((Object[])array[1])[0] = array[0];
    }
    
    /**
     * array is the image's head node.
     */
    private static final void insertAfter(final Object[] array, final Object[] array2) {
        if (array2 == null) {
            return;
        }
        final Object[] array3 = (array[4] != null) ? ((Object[])array[4]) : null;
        if ((array2[4] = array3) != null) {
            array3[5] = array2;
        }
        array[4] = array2;
        array2[5] = array;
    }
    
    /**
     * Every cached node has a predecessor, at least the head node, so [5] is set here.
     */
    private static final void detach(final Object[] array) {
        if (array == null) {
            return;
        }
        final Object[] array2 = (array[4] != null) ? ((Object[])array[4]) : null;
        final Object[] array3 = (Object[])array[5];
        if (array2 != null) {
            array2[5] = array3;
        }
        array3[4] = array2;
    }
    
    /**
     * Takes the least recently used node out of both lists; cacheBytes is left to the caller.
     */
    private static final Object[] pollOldest() {
        final Object o;
        // an empty list links the tail straight back to the head sentinel
        if ((o = Painter.lruList[0]) == null || o == Painter.lruHead) {
            return null;
        }
        final Object[] array = (Object[])o;
        unlink(array);
        detach(array);
        return array;
    }
    
    /**
     * The head node has no key, so it is never returned; -2 matches any key.
     */
    private static final Object[] findCached(final int n, final int n2) {
        Object[] array = (Object[])Painter.cacheEntries[n];
        if (array[4] != null) {
            for (; array != null; array = (array[4] != null) ? ((Object[])array[4]) : null) {
                final Object o;
                if ((o = array[3]) != null && (((Integer)o).intValue() == n2 || n2 == -2)) {
                    return array;
                }
            }
        }
        return null;
    }
    
    private static final void subtractBytes(final Object[] array) {
        final Image image = (Image)array[2];
        Painter.cacheBytes -= image.getWidth() * image.getHeight();
    }
}
