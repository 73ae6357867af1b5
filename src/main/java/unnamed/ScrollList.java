/*
 * Lays out and paints a framed vertical list of MenuItem entries with an optional header line. The
 * header is either a strip of option labels whose focused label can scroll, or one or two text
 * lines. Items enter through addItem into entries; the first layout call copies them into the
 * items array. From then on getItem, updateScroll and paint use that array, so layout must run
 * before updateScroll or paint, and later additions do not appear. Layout decides whether the
 * items overflow. updateScroll then runs a 300 ms scroll animation or, for lists without
 * selectable items, a flag-driven glide. Scroll positions are in 1/1024 pixel units.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import vallevel.Framework;

public final class ScrollList
{
    /**
     * True once addItem has received a selectable item.
     */
    public final boolean hasFocusable()
    {
        if (firstFocusable >= 0)
            return true;
        else
            return false;
    }

    /**
     * Clears iconSize on the current item, then steps back past non-selectable items, wrapping
     * from below firstFocusable to lastFocusable, and marks the result with iconSize 1. With
     * selectable items 1 to 4, going back from 1 gives 4. Needs at least one selectable item; with
     * exactly one, the same index comes back.
     */
    public final int selectPrevious(int currentFocus)
    {
        getItem(currentFocus).iconSize = 0;
        int newFocus = currentFocus;
        do
        {
            newFocus--;
            if (newFocus < firstFocusable)
            {
                newFocus = lastFocusable;
            }
        } while (!getItem(newFocus).isSelectable());
        getItem(newFocus).iconSize = 1;
        onFocusMoved(newFocus, currentFocus);
        return newFocus;
    }

    /**
     * Mirrors selectPrevious going forward: past lastFocusable it wraps to firstFocusable, so from
     * 4 it goes to 1 when items 1 to 4 are selectable.
     */
    public final int selectNext(int currentFocus) {
        getItem(currentFocus).iconSize = 0;
        int newFocus = currentFocus;
        do {
            newFocus++;
            if (newFocus > lastFocusable) {
                newFocus = firstFocusable;
            }
        } while (!getItem(newFocus).isSelectable());
        getItem(newFocus).iconSize = 1;
        onFocusMoved(newFocus, currentFocus);
        return newFocus;
    }

    public final void resetVelocity(int flags) {
        // updateScroll applies the velocity only to lists without selectable items, so only those
        // are reset.
        if (!hasFocusable()) {
            scrollVelocity = 0;
        }
    }

    /**
     * Called each frame with the elapsed milliseconds. Every item is updated first, so layout must
     * already have built items.
     */
    public final void updateScroll(int deltaTime)
    {
        if (false)
        {
            shrinkLevel -= deltaTime;
            if (shrinkLevel > 0)
            {
                return;
            }
        }

        for (int j = 0; j < items.length; j++) {
            items[j].update(deltaTime);
        }

        if (scrollable)
        {
            // A scroll started by beginScroll moves linearly over 300 ms. From scrollStart 0 to
            // scrollTarget -40960 (40 pixels), a scrollStep of 150 gives -20480. The position uses
            // the step before this frame's time is added; at 300 it snaps to the target, and
            // scrollStep returns to -1.
            if (scrollStep >= 0)
            {
                scrollPos = scrollStart + scrollStep * (scrollTarget - scrollStart) / 300;
                scrollStep += deltaTime;
                if (scrollStep >= 300)
                {
                    scrollPos = scrollTarget;
                    scrollStep = -1;
                }
            }

            // Gliding runs only when the list is not frozen and has no selectable items.
            if (!frozen)
            {
                if (!hasFocusable())
                {
                    // Flag 1 glides one way and flag 2 the other; with both or neither held, the
                    // velocity drops to 0 at once.
                    boolean forward = GameState.activeGame.hasFlag(1L);

                    if (forward == GameState.activeGame.hasFlag(2))
                    {
                        scrollVelocity = 0;
                        return;
                    }

                    // 200 pixels per second squared, e.g. 10240 for a 50 ms frame. Velocity is in
                    // 1/1024 pixel per second.
                    int acceleration = (1024 * deltaTime * 200) / 1000;
                    if (forward)
                    {
                        // The velocity starts at no less than 200 * 256 = 51200 (50 pixels per
                        // second), gains acceleration and is capped at 500 pixels per second. The
                        // other direction mirrors this with negative values.
                        if (scrollVelocity < 200 * 256)
                        {
                            scrollVelocity = 200 * 256;
                        }
                        scrollVelocity += acceleration;
                        if (scrollVelocity > 500 * 1024)
                        {
                            scrollVelocity = 500 * 1024;
                        }
                    }
                    else
                    {
                        if (scrollVelocity > -(200 * 256))
                        {
                            scrollVelocity = -(200 * 256);
                        }
                        scrollVelocity -= acceleration;
                        if (scrollVelocity < -(500 * 1024))
                        {
                            scrollVelocity = -(500 * 1024);
                        }
                    }

                    // Example: 61440 * 50 / 1000 = 3072, three pixels in a 50 ms frame.
                    scrollPos += scrollVelocity * deltaTime / 1000;

                    // The position stays between 0 and the amount by which content plus the header
                    // line exceeds remainingHeight. With remainingHeight 100, contentHeight 180
                    // and lineHeight 20, the lower bound is -100 pixels, or -102400 units.
                    if (scrollPos > 0)
                    {
                        scrollPos = 0;
                    }
                    if (scrollPos < ((remainingHeight - contentHeight - lineHeight) << 10))
                    {
                        scrollPos = ((remainingHeight - contentHeight - lineHeight) << 10);
                    }
                }
            }
        }
    }

    /**
     * Starts the 300 ms animation that brings item targetItem into view. Nothing starts for a list
     * that does not scroll, has no selectable items, or gets an index outside items.
     */
    public final void beginScroll(int targetItem)
    {
        if (!scrollable || !hasFocusable())
        {
            return;
        }

        int savedViewY = viewY;
        int savedRemainingHeight = remainingHeight;
        // The header line (labels or left text, as paint draws it) is taken out of the visible
        // height for this calculation only. Both fields are restored at the end.
        if (labels != null || leftTextId >= 0)
        {
            viewY += lineHeight;
            remainingHeight -= lineHeight;
        }
        int effectiveHeight = 0;
        // For targetItem, start ends as the item's top offset and effectiveHeight as its bottom,
        // both summed from item heights.
        for (int i = 0; i < items.length; i++)
        {
            int start = effectiveHeight;
            effectiveHeight += items[i].contentHeight;

            if (i != targetItem)
            {
                continue;
            }

            int target = 0;

            // The target is first set in proportion to the item's rank among selectable items.
            // Example: selectable items 0 to 4, contentHeight 300 and 100 pixels visible under the
            // header; item 2 gives 2 * 200 / 4 = 100.
            if (firstFocusable != lastFocusable)
            {
                target = (targetItem - firstFocusable) * (contentHeight - remainingHeight) / (lastFocusable - firstFocusable);
            }

            // The target is then clamped so the item's top is not above the view and its bottom
            // not below it. For item 2 spanning 120 to 180, 100 lies within 80..120 and stays. For
            // an item taller than the view, the bottom rule comes last and wins.
            if (target > start)
                target = start;

            if (target < (effectiveHeight - remainingHeight))
            {
                target = effectiveHeight - remainingHeight;
            }

            // The animation starts from the current position; the target is negated and scaled to
            // 1/1024 units, so 100 pixels gives -102400.
            scrollStep = 0;
            scrollStart = scrollPos;
            scrollTarget = -target << 10;
            break;
        }

        viewY = savedViewY;
        remainingHeight = savedRemainingHeight;
    }

    /**
     * For scrolling lists, sets a starting velocity of 50 pixels per second. It is negative when
     * focus moves to a higher index, positive for a lower one, and unchanged when equal. Then it
     * animates to the new item.
     */
    private void onFocusMoved(int newFocus, int oldFocus)
    {
        if (scrollable)
        {
            if (newFocus >= oldFocus)
            {
                if (newFocus > oldFocus)
                {
                    scrollVelocity = -(50 * 1024);
                }
            }
            else
            {
                scrollVelocity = (50 * 1024);
            }
            beginScroll(newFocus);
        }
    }

    public final void setLabelCodes(int[] labelCodes, int defaultIndex, int fontId)
    {
        // Each code is resolved through GameScene.getString before the strings go to setLabels.
        String[] strings = new String[labelCodes.length];
        for (int i = 0; i < labelCodes.length; i++)
        {
            strings[i] = GameScene.getString(labelCodes[i]);
        }
        setLabels(strings, defaultIndex, fontId);
    }

    public final void setLabel(int labelCode, int alignment, int fontId) {
        // A single header line: the secondary text and its alignment are set to -1.
        setLabelsFull(labelCode, -1, alignment, -1, fontId);
    }

    public final void setLabels(String[] labels, int defaultIndex, int fontId)
    {
        // paint draws labels in preference to text set by setLabelsFull. defaultIndex must be a
        // valid index into labels.
        this.labels = labels;
        this.focusIndex = defaultIndex;
        labelStyle = fontId;
        itemWidths = new int[this.labels.length];
        labelWidth = innerWidth;
        lineHeight = GameCanvasView.lineHeight(labelStyle) + 2;
        pivotIndex = focusIndex;
        // Only the focused label gets a width; the others are 8-pixel boxes that overlap by 4.
        // With innerWidth 200, 5 labels and focus 2, the focused label gets 200 - 24 = 176. Two
        // left boxes shift its box to offset 8, it spans 8 + 176, and the two right boxes end at
        // 200.
        itemWidths[focusIndex] = labelWidth - 4 * (labels.length + 1);
        // The next paint measures the new label's scrolling and clip again.
        marqueeLimit = -1;
        marqueeOffset = 0;
    }

    public final void setMarkers(boolean leftMarker, boolean rightMarker)
    {
        this.leftMarker = leftMarker;
        this.rightMarker = rightMarker;
    }

    public final void setLabelIndex(int labelCode)
    {
        // One header line with alignment 1 (Graphics.HCENTER) in font 0.
        setLabel(labelCode, 1, 0);
    }

    /**
     * layoutFull centers content that fits; when content overflows, it scrolls if an item wraps
     * and otherwise resizes. layout always resizes instead of scrolling. layoutCompact is like
     * layoutFull but keeps the previous centerOffset.
     */
    public final void layoutFull()
    {
        layoutItems(true, true);
    }

    public final void layout()
    {
        layoutItems(true, false);
    }

    public final void layoutCompact()
    {
        layoutItems(false, true);
    }

    public final void resetScroll()
    {
        // Ends a running animation by jumping to its target.
        scrollPos = scrollTarget;
        scrollStep = -1;
    }

    public ScrollList(int x, int y, int width, int height)
    {
        // displayOnly false leaves the list without a border.
        this(x, y, width, height, false);
    }

    public final MenuItem getItem(int index)
    {
        // Before the first layout, items is null and entries is read; afterwards, the array is
        // read.
        if (items == null)
        {
            return (MenuItem) entries.elementAt(index);
        }
        return items[index];
    }

    public final void addItem(MenuItem item)
    {
        entries.addElement(item);
        if (item.isSelectable())
        {
            // The new item's index is entries.size - 1. The first selectable item sets both
            // bounds, and later ones extend lastFocusable. maxItemWidth tracks the widest marquee
            // value.
            lastFocusable = entries.size - 1;
            if (firstFocusable < 0)
            {
                firstFocusable = lastFocusable;
            }
        }
        if (item.isMarquee() && maxItemWidth < item.valueWidth)
        {
            maxItemWidth = item.valueWidth;
        }
    }

    public ScrollList(int x, int y, int width, int height, boolean displayOnly)
    {
        // marqueeLimit -1 marks the label as not yet measured.
        marqueeLimit = -1;
        marqueeStep = 1;

        // Frame 121's size is measured once and shared by every list through the static fields.
        if (arrowWidth < 0)
        {
            arrowWidth = GameCanvasView.frameWidth(121);
            arrowHeight = GameCanvasView.frameHeight(121);
        }

        leftTextId = -1;
        rightTextId = -1;
        outerWidth = width;
        outerHeight = height;
        outerX = x;
        outerY = y;
        // A 1-pixel inset on each side: (10, 20, 100, 80) gives contentX 11, viewY 21, innerWidth
        // 98 and remainingHeight 78.
        contentX = outerX + 1;
        viewY = outerY + 1;
        innerWidth = outerWidth - 1 - 1;
        remainingHeight = outerHeight - 1 - 1;

        bordered = displayOnly;
        scrollVelocity = 0;
        scrollPos = 0;
        scrollable = false;
        contentHeight = 0;
        frozen = false;
        scrollStep = -1;
    }

    public final void setLabelsFull(int primaryTextId, int secondaryTextId, int align1, int align2, int fontId)
    {
        leftTextId = primaryTextId;
        rightTextId = secondaryTextId;
        leftAlign = align1;
        rightAlign = align2;
        // With only a primary text, the header is one font line plus 2, and labelWidth is that
        // text's width, which places the right marker. With both texts, the header is two lines
        // plus 2, and labelWidth is innerWidth. A negative primary id leaves lineHeight and
        // labelWidth unchanged, and paint then draws no text header.
        if (leftTextId >= 0)
        {
            if (rightTextId < 0)
            {
                lineHeight = GameCanvasView.lineHeight(fontId) + 2;
                labelWidth = GameCanvasView.stringWidth(fontId, GameScene.getString(leftTextId));
            }
            else
            {
                lineHeight = (GameCanvasView.lineHeight(fontId) << 1) + 2;
                labelWidth = innerWidth;
            }
        }
        textStyle = fontId;
    }

    private void layoutItems(boolean includeVerticalOffset, boolean checkWrapped)
    {
        // The array is built once; later calls reuse it. Each call resets scroll position and
        // velocity and re-totals contentHeight.
        if (items == null)
        {
            items = new MenuItem[entries.size];
            entries.copyTo(items);
        }
        scrollPos = 0;
        boolean wrapped = false;
        scrollVelocity = 0;
        contentHeight = 0;
        for (int i = 0; i < items.length; i++)
        {
            MenuItem item = items[i];
            item.layout(innerWidth);
            contentHeight += item.contentHeight;
            // wrapped is only collected when checkWrapped is set. Without it, any overflow
            // takes the resizing path below.
            if (checkWrapped)
            {
                wrapped |= item.isWrapped();
            }

            if (item.isMarquee())
            {
                // Every marquee item gets maxItemWidth as its labelWidth.
                item.labelWidth = maxItemWidth;
            }
        }

        // The header line counts against the visible height, so content scrolls once it exceeds
        // remainingHeight - lineHeight.
        scrollable = contentHeight > remainingHeight - lineHeight;

        // nothing wraps: shrink the list to fit its content instead of scrolling
        if (scrollable && !wrapped)
        {
            // outerY + remainingHeight stays fixed, so the list resizes upward from that edge.
            // Example: outerY 20, remainingHeight 78, contentHeight 120 and lineHeight 14 give
            // remainingHeight 134, outerY -36 and viewY -35.
            outerY += remainingHeight;
            remainingHeight = contentHeight + lineHeight;
            outerY -= remainingHeight;
            scrollable = false;
            viewY = outerY + 1;
        }

        if (scrollable)
        {
            // Scrolling lists are laid out again, narrower by arrowWidth to free the scrollbar
            // column. contentHeight is summed again because narrower items may be taller.
            contentHeight = 0;
            for (int i = 0; i < items.length; i++)
            {
                MenuItem item = items[i];
                item.layout(innerWidth - arrowWidth);
                contentHeight += item.contentHeight;
            }
        }
        if (!scrollable && includeVerticalOffset)
        {
            // Content that fits is centered below the header: remainingHeight 78, lineHeight 14
            // and contentHeight 40 give an offset of 12.
            centerOffset = (remainingHeight - lineHeight - contentHeight) >> 1;
        }
    }

    /**
     * Draws the header, the items and then the scrollbar. contentX, viewY, remainingHeight and the
     * canvas clip change while drawing and are restored at the end, so each paint starts from the
     * same state.
     */
    public final void paint(GameCanvasView canvas)
    {
        int x = contentX;
        int y = viewY;
        int savedRemainingHeight = remainingHeight;
        contentX += 0;
        viewY += 0;

        if (labels != null)
        {
            canvas.setFontIndex(labelStyle);

            // clipX, clipY and baseIndex are GameCanvasView fields assigned before the box calls;
            // the focused box is drawn after clipY gets a value different from the other boxes.
            canvas.clipX = 16645629;
            canvas.baseIndex = 3;

            canvas.clipY = 3815746;

            int lx = contentX;
            // Boxes before the focus step 4 pixels rightward from contentX; boxes after pivotIndex
            // step leftward from the right end.
            for (int i = 0; i < focusIndex; i++) {
                canvas.drawRoundBox(lx, viewY, 8, lineHeight, 4, 4);
                lx += 4;
            }
            canvas.clipY = 3815746;

            lx = (contentX + labelWidth - 8);
            for (int i = labels.length - 1; i > pivotIndex; i--) {
                canvas.drawRoundBox(lx, viewY, 8, lineHeight, 4, 4);
                lx -= 4;
            }
            canvas.clipY = 3815746;

            int rx = lx;
            for (int i = pivotIndex; i > focusIndex; i--) {
                rx -= itemWidths[i];
                canvas.drawRoundBox(rx, viewY, 8 + itemWidths[i], lineHeight, 4, 4);
                canvas.drawString(labels[i], rx + 4 + (itemWidths[i] >> 1), viewY + (lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            canvas.clipY = 7631491;

            int boxX = contentX + 4 * focusIndex;
            canvas.drawRoundBox(boxX, viewY, 8 + itemWidths[focusIndex], lineHeight, 4, 4);

            // marqueeLimit is -1 until measured, 0 when the focused label fits and is drawn
            // centered, or otherwise the overflow in pixels.
            if (marqueeLimit > 0)
            {
                // scroll the focused label back and forth, pausing at each end
                if (System.currentTimeMillis() - lastMarqueeTime > 1000)
                {
                    // The text moves one marqueeStep per paint once more than a second has passed
                    // since the last turn. Reaching either end clamps the offset, restarts the
                    // timer and reverses the step, so each end holds for a second. With a limit of
                    // 30, it moves 1 pixel per paint from 0 to 30, waits, then moves back.
                    marqueeOffset += marqueeStep;
                    if (marqueeOffset <= marqueeLimit)
                    {
                        if (marqueeOffset < 0)
                        {
                            marqueeOffset = 0;
                            lastMarqueeTime = System.currentTimeMillis();
                            marqueeStep = -marqueeStep;
                        }
                    }
                    else
                    {
                        marqueeOffset = marqueeLimit;
                        lastMarqueeTime = System.currentTimeMillis();
                        marqueeStep = -marqueeStep;
                    }
                }
                // The clip is narrowed to the marquee window for the label and then put back.
                int savedClipX = canvas.getClipX();
                int savedClipY = canvas.getClipY();
                int clipW = canvas.getClipWidth();
                int clipH = canvas.getClipHeight();
                canvas.setClipRect(
                    marqueeLeft,
                    savedClipY,
                    marqueeRight - marqueeLeft,
                    clipH);
                canvas.drawString(
                    labels[focusIndex],
                    marqueeLeft - marqueeOffset,
                    viewY + (lineHeight >> 1) + (GameCanvasView.lineSpacing(labelStyle) >> 1),
                    Graphics.VCENTER | Graphics.LEFT);
                canvas.setClipRect(savedClipX, savedClipY, clipW, clipH);
            }
            else if (marqueeLimit != 0)
            {
                // first paint: measure the focused label to decide whether it needs a marquee
                marqueeRight = boxX + 8 + itemWidths[focusIndex] - (1 + 1);
                if (!Framework.demoLevels && (focusIndex < labels.length - 1))
                {
                    marqueeRight -= arrowWidth;
                }
                marqueeLeft = boxX + (1 + 1);
                if (focusIndex > 0)
                {
                    marqueeLeft += arrowWidth;
                }
                // Overflow is the label width minus the window. Example: boxX 50 and width 176
                // give marqueeRight 232, or 222 after arrowWidth 10. marqueeLeft 52 becomes 62, so
                // a 190-pixel label over the 160-pixel window gives 30.
                if ((marqueeLimit = GameCanvasView.stringWidth(labelStyle, labels[focusIndex]) - (marqueeRight - marqueeLeft)) <= 0)
                {
                    marqueeLimit = 0;
                    // A fitting label keeps limit 0, and marqueeLeft moves to the window's middle,
                    // where later paints center it. This measuring pass draws no label text.
                    marqueeLeft += (marqueeRight - marqueeLeft) >> 1;
                }
            }
            else
            {
                canvas.drawString(
                    labels[focusIndex],
                    marqueeLeft,
                    viewY + (lineHeight >> 1) + (GameCanvasView.lineSpacing(labelStyle) >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
            }

            // Sprite 124 goes left of the focused box when a label precedes it. Sprite 125 goes on
            // the right when debugMode is set and a label follows.
            if (focusIndex > 0) {
                canvas.drawSprite(124, boxX + (1 + 1), viewY + (lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            if (GameCanvasView.debugMode && (focusIndex < labels.length - 1)) {
                canvas.drawSprite(125, boxX + 8 + itemWidths[focusIndex] - (1 + 1), viewY + (lineHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
            }

            // The header's height is taken from the item area for the rest of this paint.
            viewY += lineHeight;
            remainingHeight -= lineHeight;
        }
        else if (leftTextId >= 0)
        {
            canvas.setFontIndex(textStyle);
            int tx = 0;
            // Left and right alignment inset the first line by 12 pixels; an alignment other than
            // these three leaves tx at 0.
            switch (leftAlign)
            {
            case Graphics.HCENTER:
                tx = contentX + (innerWidth >> 1);
                break;

            case Graphics.LEFT:
                tx = contentX + 12;
                break;

            case Graphics.RIGHT:
                tx = contentX + innerWidth - 12;
                break;
            }
            canvas.drawString(
                GameScene.getString(leftTextId),
                tx,
                viewY + 1,
                Graphics.TOP | leftAlign);
            if (rightTextId >= 0)
            {
                // The second line sits one font line lower plus 1 pixel, without the 12-pixel
                // inset.
                viewY += 1;
                switch (rightAlign)
                {
                case Graphics.HCENTER:
                    tx = contentX + (innerWidth >> 1);
                    break;

                case Graphics.LEFT:
                    tx = contentX;
                    break;

                case Graphics.RIGHT:
                    tx = contentX + innerWidth;
                    break;
                }
                canvas.drawString(
                    GameScene.getString(rightTextId),
                    tx,
                    viewY + 1 + GameCanvasView.lineHeight(textStyle),
                    Graphics.TOP | rightAlign);
            }
            // Markers use tx of the last line drawn: the left one ends 2 pixels before it, and the
            // right one starts labelWidth + 2 after it.
            if (leftMarker)
            {
                canvas.drawSprite(124, tx - 2, viewY + (lineHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
            }
            if (rightMarker)
            {
                canvas.drawSprite(125, tx + labelWidth + 2, viewY + (lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            viewY += lineHeight;
            remainingHeight -= lineHeight;
        }

        // Items start below the header plus centerOffset; for scrolling lists, scrollPos is
        // shifted right by 10 bits to whole pixels.
        int offset = viewY + centerOffset;
        int oldClipX = canvas.getClipX();
        int oldClipY = canvas.getClipY();
        int oldWidth = canvas.getClipWidth();
        int oldHeight = canvas.getClipHeight();
        int panelX = contentX;
        int panelWidth = innerWidth;
        if (false)
        {
            panelWidth = innerWidth * (500 - shrinkLevel) / 500;
            panelX = contentX + ((innerWidth - panelWidth) >> 1);
        }
        // A bordered list draws an outer box and a second box inset 2 pixels on each side.
        if (bordered)
        {
            canvas.baseIndex = 1;
            canvas.clipY = 3815746;
            canvas.drawRoundBox(panelX, viewY, panelWidth, remainingHeight, 4, 4);
            canvas.clipX = 16645629;
            canvas.baseIndex = 2;
            canvas.drawRoundBox(panelX + (1 + 1), viewY + (1 + 1), panelWidth - (1 + 1) - (1 + 1), remainingHeight - (1 + 1) - (1 + 1), 4, 4);
        }
        canvas.setClipRect(panelX, viewY, panelWidth, remainingHeight);

        if (scrollable)
        {
            offset += scrollPos >> 10;
        }

        for (int i = 0; i < items.length; i++) {
            MenuItem item = items[i];
            // Example: viewY 21, remainingHeight 78, scrollPos -40 pixels and items 20 high. Items
            // 0 and 1 end by 21 and are skipped; items 2 to 5, starting at 21, 41, 61 and 81, are
            // painted.
            int nextOffset = offset + item.contentHeight;
            // only items that intersect the visible area are painted
            if (offset <= viewY + remainingHeight && nextOffset > viewY)
            {
                item.paint(canvas, contentX, offset);
            }
            offset = nextOffset;
        }

        if (scrollable)
        {
            int scrollbarHeight;
            int scrollbarX;
            // Without selectable items, the track starts one arrowHeight lower, is four
            // arrowHeights shorter than the view and sits 3 pixels further left. With selectable
            // items, it is two arrowHeights shorter.
            if (!hasFocusable())
            {
                viewY += arrowHeight;
                scrollbarHeight = remainingHeight - (arrowHeight << 2);
                scrollbarX = (contentX + innerWidth - (arrowWidth >> 1)) - 1 - 3;
            }
            else
            {
                scrollbarHeight = remainingHeight - (arrowHeight << 1);
                scrollbarX = contentX + innerWidth - (arrowWidth >> 1) - 1;
            }
            // Sprite 121 shows once the list has moved off the top. Sprite 108 shows until the
            // bottom is reached, where scrollPos equals (remainingHeight - contentHeight) << 10.
            if (scrollPos < 0)
            {
                int sx;
                if (hasFocusable())
                {
                    sx = (contentX + innerWidth);
                }
                else
                {
                    sx = scrollbarX + (arrowWidth >> 1);
                }
                canvas.drawSprite(121, sx, viewY, Graphics.TOP | Graphics.RIGHT);
            }
            if (scrollPos > ((remainingHeight - contentHeight) << 10))
            {
                int sx;
                if (!hasFocusable())
                {
                    sx = scrollbarX + (arrowWidth >> 1);
                }
                else
                {
                    sx = (contentX + innerWidth);
                }
                canvas.drawSprite(108, sx, (viewY + scrollbarHeight + arrowHeight), Graphics.TOP | Graphics.RIGHT);
            }
            canvas.clipY = 15244547;
            canvas.baseIndex = 1;
            canvas.drawBox(scrollbarX, viewY + arrowHeight, 1, scrollbarHeight);
            // Both scrollPos and remainingHeight - contentHeight are negative while scrolled, so
            // the thumb offset is positive. For example, 50 pixels scrolled with 100 visible, 200
            // of content and an 80-pixel track gives -50 * 70 / -100 = 35.
            int scrollbarPos = ((scrollPos >> 10) * (scrollbarHeight - 10)) / (remainingHeight - contentHeight);
            canvas.clipY = 16777215;
            // The thumb is a 3-by-10 box centered on the 1-pixel track.
            canvas.drawBox(scrollbarX - 1, viewY + arrowHeight + scrollbarPos, 3, 10);
        }
        contentX = x;
        viewY = y;
        remainingHeight = savedRemainingHeight;
        canvas.setClipRect(oldClipX, oldClipY, oldWidth, oldHeight);
    }

    private final AnimationData entries = new AnimationData(); // items added before the first layout
    private MenuItem[] items; // array for scrolllist items, built on the first layout

    /**
     * Frame 121's size; -1 until the first list is constructed.
     */
    private static int arrowWidth = -1;
    private static int arrowHeight = -1;

    private int outerX; // decides the drawing position of scroll list on the screen.
    private int outerY; // decides the drawing position of scroll list on the screen.

    private int outerWidth;
    private int outerHeight;

    /**
     * Height left for items. Resizing in layout changes it, and paint lowers it by the header only
     * while drawing.
     */
    public int remainingHeight;

    public int firstFocusable = -1; // position of first selectable menu item.
    public int lastFocusable = -1; // position of last selectable menu item.

    private int scrollVelocity; // velocity for scrolling.
    private int scrollPos; // drawing position for scrolling, in 1/1024 pixel units.
    /**
     * Offset that centers content that fits; set by layoutItems.
     */
    private int centerOffset;
    private boolean bordered; // true when the list draws its own border.
    private boolean scrollable; // can we scroll?
    public boolean frozen; // prevent scrolling, false for default.
    private int scrollStep; // elapsed time of the scroll animation, -1 when idle.

    private int scrollStart; // scroll position at the start of the animation.
    private int scrollTarget; // scroll position at the end of the animation.

    private int shrinkLevel;

    private int contentX; // start position for drawing content.
    /**
     * Total height of all items as last laid out.
     */
    private int contentHeight;
    private int innerWidth;

    /**
     * Top of the drawing area; paint moves it past the header and restores it.
     */
    public int viewY;
    private int leftTextId;
    private int rightTextId;
    private int leftAlign;
    private int rightAlign;
    /**
     * Header height, 0 until setLabels or setLabelsFull sets it; layout and gliding both subtract
     * it.
     */
    private int lineHeight;
    private int labelWidth;
    private int textStyle;
    private int maxItemWidth; // the largest value width among the marquee items of this list.

    // support for labelled options menu.
    private String[] labels; // option labels
    private int focusIndex = -1; // focus index
    private int pivotIndex = -1; // pivot index
    private int labelStyle; // label style
    private int[] itemWidths; // label width for each label
    private boolean leftMarker; // true for display the left marker on focused values.
    private boolean rightMarker; // true for draw the right marker on focused values
    private int marqueeOffset; // marquee offset
    private int marqueeLimit; // marquee length control
    private int marqueeStep; // marquee move width;
    private int marqueeLeft; // marquee left margin
    private int marqueeRight; // marquee right margin
    private long lastMarqueeTime; // update marquee time;
}
