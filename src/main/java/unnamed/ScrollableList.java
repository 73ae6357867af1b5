package unnamed;

import vallevel.Framework;

public final class ScrollableList {
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private static int arrowHeight = -1;

    private static int arrowWidth = -1;

    private final ObjectVector itemList = new ObjectVector();

    public int firstFocusable = -1;

    public int lastFocusable = -1;

    public int originY;

    public int innerHeight;

    private int maxSuffixWidth = 0;

    private int growState;

    private int growTimer;

    private UiElement[] items = null;

    private int originX;

    private int innerWidth;

    private int contentHeight;

    private int left;

    private int top;

    private int width;

    private int height;

    private int primaryLabel;

    private int secondaryLabel;

    private int primaryAlign;

    private int secondaryAlign;

    private int rowHeight;

    private int spanWidth;

    private int titleFont;

    private String[] labels = null;

    private int[] labelWidths = null;

    private int labelFont;

    private int firstIndex = -1, lastIndex = -1;

    private boolean showLeftArrow, showRightArrow;

    private int animStep;

    private int scrollFrom;

    private int scrollTo;

    private int scrollVelocity;

    private int scrollPos;

    private boolean scrollable;

    public boolean scrollLocked;

    private int verticalOffset;

    private boolean drawFrame;

    private int marqueeOffset = 0;

    private int marqueeLimit = -1;

    private int marqueeStep = 2;

    private long marqueeTimestamp = 0L;

    private int marqueeStart = 0, marqueeEnd = 0;

    //</editor-fold>

    public ScrollableList(int x, int y, int w, int h) {
        this(x, y, w, h, false);
    }

    public ScrollableList(int x, int y, int w, int h, boolean frame) {
        if (arrowWidth < 0) {
            arrowWidth = Painter.frameWidth(177);
            arrowHeight = Painter.frameHeight(177);
        }
        /* Accept params */
        primaryLabel = -1;
        secondaryLabel = -1;
        rowHeight = 0;
        showRightArrow = false;
        showLeftArrow = false;
        width = w;
        height = h;
        left = x;
        top = y;
        originX = left + 1;
        originY = top + 1;
        innerWidth = width - 1 - 1;
        innerHeight = height - 1 - 1;
        verticalOffset = 0;
        drawFrame = frame;
        /* reset state machine */
        resetState();
    }

    /**
     * Returns "true" if list has focusable components
     */
    public final boolean hasFocusable() {
        if (firstFocusable >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Find previous focusable item from the given index, wrapping around
     */
    public final int findPrevious(int current) {
        /* Unset focus of previously selected (current) item */
        getItem(current).offset = 0;
        /* Shift current position highlight */
        int index = current;
        // Loops until a selectable item is found. This needs at least one focusable item: with
        // none, firstFocusable is -1 and getItem(-1) fails. Indices wrap from firstFocusable to
        // lastFocusable.
        do {
            /* Go up */
            index--;
            /* For loop navigation ... select last element */
            if (index < firstFocusable) {
                index = lastFocusable;
            }
        } while (!getItem(index).isSelectable());
        /* Select new item */
        getItem(index).offset = 1;
        /* Scroll to focus */
        adjustScroll(index, current);
        /* Save new position */
        return index;
    }

    /**
     * Find next focusable item from the given index, wrapping around
     */
    public final int findNext(int current) {
        /* Unset focus of previously selected (current) item */
        getItem(current).offset = 0;
        /* Shift current position highlight */
        int index = current;
        // Wraps past lastFocusable back to firstFocusable. The same precondition holds: at least
        // one selectable item must exist.
        do {
            /* Go down */
            index++;
            /* For loop navigation ... select first element */
            if (index > lastFocusable) {
                index = firstFocusable;
            }
        } while (!getItem(index).isSelectable());
        /* Select new item */
        getItem(index).offset = 1;
        /* Scroll to focus */
        adjustScroll(index, current);
        /* Save new position */
        return index;
    }

    // Add either selectable or non selectable item
    public final void addItem(UiElement item) {
        /* Add element and increment total item count */
        itemList.addElement(item);
        /* Check for first and last items */
        if (item.isSelectable()) {
            /* Last focusable item */
            lastFocusable = itemList.size - 1;
            /* When first element added to list, has no way to set it, so... */
            if (firstFocusable < 0) {
                firstFocusable = lastFocusable;
            }
        }
        /* Track the widest suffix */
        if (item.isSwitch() && maxSuffixWidth < item.suffixWidth) {
            maxSuffixWidth = item.suffixWidth;
        }
    }

    public final UiElement getItem(int index) {
        if (items != null) {
            return items[index];
        }
        return (UiElement) itemList.elementAt(index);
    }

    private final void resetState() {
        /* Cancel acceleration */
        scrollVelocity = 0;
        /* Current position */
        scrollPos = 0;
        /* Is scrolling needed */
        scrollable = false;
        /* Current content height */
        contentHeight = 0;
        /* Disallow scrolling */
        scrollLocked = false;
        /* Disable scroll animation */
        animStep = -1;
    }

    // Sets only the label's string ID; the text is looked up when drawn
    public final void setLabelIndex(int labelId) {
        setLabel(labelId, 1, 0);
    }

    /**
     * Resolve an array of string IDs to texts and use them as labels
     */
    public final void setLabelIds(int[] ids, int selected, int font) {
        String[] texts = new String[ids.length];
        for (int k = 0; k < ids.length; k++) {
            texts[k] = StringTable.getString(ids[k]);
        }
        setLabels(texts, selected, font);
    }

    /**
     * Create labels array for combobox
     * @param newLabels - label array
     * @param selected - index of current label
     * @param font - label font
     */
    public final void setLabels(String[] newLabels, int selected, int font) {
        /* Copy labels , and selected index */
        labels = newLabels;
        firstIndex = selected;
        labelFont = font;
        /* Allocate label widths */
        labelWidths = new int[labels.length];
        /* Store space width */
        spanWidth = innerWidth;
        /* Save row height, plus 2 pixel spacing */
        this.rowHeight = Painter.getLineHeight(labelFont) + 2;
        /* Preselect last label */
        lastIndex = firstIndex;
        /* Selected span takes the width left after 4 pixels per other span */
        labelWidths[firstIndex] = spanWidth - 4 * (labels.length + 1);
        /* The next draw measures the new label's scrolling and clip again */
        marqueeLimit = -1;
        marqueeOffset = 0;
    }

    /**
     * Set primary and secondary label with alignment
     */
    public final void setLabelsFull(int primary, int secondary, int primaryAlignment, int secondaryAlignment, int font) {
        /* Save indexes and alignment */
        primaryLabel = primary;
        secondaryLabel = secondary;
        primaryAlign = primaryAlignment;
        secondaryAlign = secondaryAlignment;
        /* Configure */
        if (primaryLabel >= 0) {
            if (secondaryLabel >= 0) {
                /* Save current row height, includes border size )*/
                rowHeight = (Painter.getLineHeight(font) << 1) + 2;
                /* Store space width */
                spanWidth = innerWidth;
            } else {
                /* Save current row height, includes border size )*/
                rowHeight = Painter.getLineHeight(font) + 2;
                /* Store space width */
                spanWidth = Painter.stringWidth(font, StringTable.getString(primaryLabel));
            }
        }
        /* Save font */
        titleFont = font;
    }

    public final void setLabel(int labelId, int alignment, int font) {
        setLabelsFull(labelId, -1, alignment, -1, font);
    }

    /**
     * Enabled/disable arrow representations.
     */
    public final void setArrows(boolean left, boolean right) {
        showLeftArrow = left;
        showRightArrow = right;
    }

    /**
     * Compute sizes of all items.
     */
    public final void layoutFull() {
        layoutItems(true, true);
    }

    public final void layout() {
        layoutItems(true, false);
    }

    public final void layoutCompact() {
        layoutItems(false, true);
    }

    /**
     * Math out item positions, take in mind labels
     * @param includeVerticalOffset centre content that fits
     * @param checkWrapped keep a list holding wrapped text at its size, scrolling
     */
    private void layoutItems(boolean includeVerticalOffset, boolean checkWrapped) {
        // Items are frozen into an array on the first layout. Items added later never appear,
        // because getItem prefers this array from then on.
        if (items == null) {
            items = new UiElement[itemList.size];
            itemList.copyInto(items);
        }

        /* Reset scrolling */
        scrollPos = 0;
        scrollVelocity = 0;
        /* Reset counter */
        contentHeight = 0;
        /* Measure each widget */
        boolean anyWrapped = false;
        for (int k = 0; k < items.length; k++) {
            /* Later */
            UiElement item;
            /* Measure element, widget decides its size */
            (item = items[k]).measure(innerWidth);
            /* Increment content size */
            contentHeight += item.height;
            /* Widget does another row positioning */
            if (checkWrapped) {
                anyWrapped |= item.isWrappedText();
            }
            /* Reserve the widest suffix */
            if (item.isSwitch()) {
                item.reservedWidth = maxSuffixWidth;
            }
        }
        /* Content doesn't fit the visible area */
        scrollable = contentHeight > innerHeight - rowHeight;
        /* Resize and relocate list to fit whole its all items */
        if (scrollable && !anyWrapped) {
            top += innerHeight;
            innerHeight = contentHeight + rowHeight;
            top -= innerHeight;
            scrollable = false;
            /* Inner starting position at top */
            originY = top + 1;
        }
        /* Relayout for ignoring scroll bar size, because of scrolling */
        if (scrollable) {
            contentHeight = 0;
            for (int k = 0; k < items.length; k++) {
                /* Measure element, but now we are taking into account, that scrollbar will appear */
                UiElement item;
                (item = items[k]).measure(innerWidth - arrowWidth);
                contentHeight += item.height;
            }
        }
        /* Calculate vertical offset */
        if (!scrollable && includeVerticalOffset) {
            // Centers the content vertically in the body. The shift binds looser than the
            // subtraction, so the whole difference is halved. The result is negative when the
            // content is taller than the body.
            verticalOffset = innerHeight - rowHeight - contentHeight >> 1;
        }
        /* Trigger growing effect */
        growState = 1;
        growTimer = 500;
    }

    /**
     * keyCode is not used. This only clears the velocity in free-scroll mode.
     */
    public final void stopScroll(int keyCode) {
        /*
         * Stop acceleration when the list has no focusable items
         */
        if (!hasFocusable()) {
            scrollVelocity = 0;
        }
    }

    /**
     * Update scroll
     *
     * @param delta elapsed time
     */
    public final void updateScroll(int delta) {
        /* Scaling animation effect */
        if (growState == 1) {
            growTimer -= delta;
            if (growTimer <= 0) {
                growState = 0;
            }
        }
        /* Send deltatime to contents */
        for (int k = 0; k < items.length; k++) {
            items[k].animate(delta);
        }
        /* If not scrollable... */
        if (!scrollable) {
            return;
        }
        /* Animate scrolling towards target */
        if (animStep >= 0) {
            /* Interpolate position */
            scrollPos = scrollFrom + animStep * (scrollTo - scrollFrom) / 300;
            /* increment */
            animStep += delta;
            /* Finish */
            if (animStep >= 300) {
                scrollPos = scrollTo;
                /* stop effect */
                animStep = -1;
            }
        }
        /* Free scrolling when not locked and nothing is focusable */
        if (!scrollLocked && !hasFocusable()) {
            /* Read key state */
            boolean upPressed = GameContext.instance.isActive(1L);
            /* Both or neither key pressed: stop */
            if (upPressed == GameContext.instance.isActive(2L)) {
                scrollVelocity = 0;
                return;
            }
            /* Increase scroll velocity */
            int accel = 204800 * delta / 1000;
            if (upPressed) {
                // A newly pressed key jumps straight to the minimum speed of 50 pixels per second
                // (51200 / 1024) instead of starting from zero. The speed is capped at 500 pixels
                // per second.
                if (scrollVelocity < 51200) {
                    scrollVelocity = 51200;
                }
                scrollVelocity += accel;
                if (scrollVelocity > 512000) {
                    scrollVelocity = 512000;
                }
            } else {
                if (scrollVelocity > -51200) {
                    scrollVelocity = -51200;
                }
                scrollVelocity -= accel;
                if (scrollVelocity < -512000) {
                    scrollVelocity = -512000;
                }
            }
            // Velocity is in 1/1024 pixel per second and delta is in milliseconds, so velocity *
            // delta / 1000 gives the step in 1/1024 pixel units.
            scrollPos += scrollVelocity * delta / 1000;
            if (scrollPos > 0) {
                scrollPos = 0;
            }
            // The lowest allowed position puts the last item at the bottom of the body. With
            // innerHeight 100, contentHeight 160 and rowHeight 20 the floor is -80 << 10.
            if (scrollPos < innerHeight - contentHeight - rowHeight << 10) {
                scrollPos = innerHeight - contentHeight - rowHeight << 10;
            }
            return;
        }
    }

    /**
     * Draw list
     *
     * @param canvas target canvas
     */
    public final void draw(Painter canvas) {
        drawContents(canvas, 0, 0);
    }

    /**
     * Draw list contents, given shift point
     */
    private void drawContents(Painter canvas, int offsetX, int offsetY) {
        /* Store old position */
        int savedX = originX;
        int savedY = originY;
        int savedHeight = innerHeight;
        /* Shift inner contents */
        originX += offsetX;
        originY += offsetY;
        /* Got labels? */
        if (labels != null) {
            /* Set label font */
            canvas.setFont(labelFont);
            /* Draw unfocused spans (backgrounds) */
            canvas.color = 0xFDFDFD;
            canvas.fillMode = 3;
            canvas.fillColor = 0x3A3942;

            // Unselected items
            int spanX = originX;

            /* Spans before the index, shifted by 4 pixels each */
            for (int k = 0; k < firstIndex; k++) {
                canvas.drawRoundBox(spanX, originY, 8, rowHeight, 4, 4);
                spanX += 4;
            }

            // Same sections but from the right edge
            canvas.fillColor = 0x3A3942;
            spanX = originX + spanWidth - 8;

            /* Spans after the last index, shifted by 4 pixels each */
            for (int k = labels.length - 1; k > lastIndex; k--) {
                canvas.drawRoundBox(spanX, originY, 8, rowHeight, 4, 4);
                spanX -= 4;
            }

            canvas.fillColor = 0x3A3942;
            // Toggled sections..
            for (int k = lastIndex; k > firstIndex; k--) {
                /* Align to left */
                spanX -= labelWidths[k];
                /* Generate span */
                canvas.drawRoundBox(spanX, originY, labelWidths[k] + 8, rowHeight, 4, 4);
                /* Draw label */
                canvas.drawString(labels[k], spanX + 4 + (labelWidths[k] >> 1), originY + (rowHeight >> 1), 3);
            }

            // ---------------------------------------------------------------------# Current active toggle
            /* Current selected position */
            spanX = originX + (firstIndex * 4);
            /* set highlight color */
            canvas.fillColor = 0x747283;
            /* Fill background */
            canvas.drawRoundBox(spanX, originY, labelWidths[firstIndex] + 8, rowHeight, 4, 4);

            // Text wider than its span scrolls back and forth
            if (marqueeLimit > 0) {
                // The text moves 2 pixels per frame only after a 1 second pause. The pause
                // restarts at each end.
                if (System.currentTimeMillis() - marqueeTimestamp > 1000) {
                    /* move to side */
                    marqueeOffset += marqueeStep;
                    /* if we got end of our visual space, revert motion */
                    if (marqueeOffset > marqueeLimit) {
                        marqueeOffset = marqueeLimit;
                        /* Update timestamp */
                        marqueeTimestamp = System.currentTimeMillis();
                        /* Reverse motion*/
                        marqueeStep = -marqueeStep;
                    } else if (marqueeOffset < 0) {
                        marqueeOffset = 0;
                        /* Update timestamp */
                        marqueeTimestamp = System.currentTimeMillis();
                        /* Reverse motion*/
                        marqueeStep = -marqueeStep;
                    }
                }
                int clipX = canvas.getClipX();
                int clipY = canvas.getClipY();
                int clipWidth = canvas.getClipWidth();
                int clipHeight = canvas.getClipHeight();

                // Clip to the span's text area so scrolled text does not spill over the arrows.
                // The caller's clip is restored right after.
                canvas.setClip(marqueeStart, clipY, marqueeEnd - marqueeStart, clipHeight);
                canvas.drawString(labels[firstIndex], marqueeStart - marqueeOffset, (Painter.getFontLeading(labelFont) >> 1) + originY + (rowHeight >> 1), 6);
                canvas.setClip(clipX, clipY, clipWidth, clipHeight);
            } else if (marqueeLimit == 0) {
                canvas.drawString(labels[firstIndex], marqueeStart, (Painter.getFontLeading(labelFont) >> 1) + originY + (rowHeight >> 1), 3);
            } else {
                marqueeEnd = spanX + 8 + labelWidths[firstIndex] - 2;
                // Space for the right arrow is reserved only when a next label exists. The left
                // arrow's space is reserved only when a previous label exists.
                if (!Framework.demoLevels && firstIndex < labels.length - 1) {
                    marqueeEnd -= arrowWidth;
                }
                marqueeStart = spanX + 2;
                if (firstIndex > 0) {
                    marqueeStart += arrowWidth;
                }
                marqueeLimit = Painter.stringWidth(labelFont, labels[firstIndex]) - (marqueeEnd - marqueeStart);
                if (marqueeLimit <= 0) {
                    marqueeLimit = 0;
                    marqueeStart += (marqueeEnd - marqueeStart) >> 1;
                }
            }
            /* Draw arrows */
            if (firstIndex > 0) {
                canvas.drawFrame(181, spanX + 2, originY + (rowHeight >> 1), 6);
            }
            if (MainMenu.drawingEnabled) {
                if (firstIndex < labels.length - 1) {
                    canvas.drawFrame(182, spanX + 8 + labelWidths[firstIndex] - 2, originY + (rowHeight >> 1), 10);
                }
            }
            /* Body offset */
            originY += rowHeight;
            /* Body is smaller */
            innerHeight -= rowHeight;
        }
        //
        // Render one big label on top of each element list
        //
        else {
            if (primaryLabel >= 0) {
                // Set font
                canvas.setFont(titleFont);
                // Text position
                int textX = 0;
                // Align
                switch (primaryAlign) {
                    case 1:
                        textX = originX + (innerWidth >> 1);
                        break;
                    case 4:
                        textX = originX + 12;
                        break;
                    case 8:
                        textX = originX + innerWidth - 12;
                        break;
                }
                // Draw label
                canvas.drawString(StringTable.getString(primaryLabel), textX, originY + 1, primaryAlign | 0x10);
                // Draw sub label
                if (secondaryLabel >= 0) {
                    originY++;
                    // Align
                    switch (secondaryAlign) {
                        case 1:
                            textX = originX + (innerWidth >> 1);
                            break;
                        case 4:
                            textX = originX;
                            break;
                        case 8:
                            textX = originX + innerWidth;
                            break;
                    }
                    // Draw label
                    canvas.drawString(StringTable.getString(secondaryLabel), textX, originY + 1 + Painter.getLineHeight(titleFont), secondaryAlign | 0x10);
                }
                // Arrows...
                if (showLeftArrow) {
                    canvas.drawFrame(181, textX - 2, originY + (rowHeight >> 1), 10);
                }
                if (showRightArrow) {
                    canvas.drawFrame(182, textX + spanWidth + 2, originY + (rowHeight >> 1), 6);
                }
                // Offset contents into another place
                originY += rowHeight;
                // Is now smaller...
                innerHeight -= rowHeight;
            }
        }
        // -----------------------------------------------------------------[ // Global rendering position (without scrolling effect)
        int itemY = originY + verticalOffset;
        // Store canvas rect
        int savedClipX = canvas.getClipX();
        int savedClipY = canvas.getClipY();
        int savedClipWidth = canvas.getClipWidth();
        int savedClipHeight = canvas.getClipHeight();

        int frameX = originX;
        int frameWidth = innerWidth;
        // Make list fit it's content
        if (growState == 1) {
            // Grow-in: at growTimer 250 the frame is half of innerWidth and centered.
            frameWidth = innerWidth * (500 - growTimer) / 500;
            frameX = originX + (innerWidth - frameWidth >> 1);
        }
        // Add inter- element display offset...
        originY += 2;
        /* Draw borders if requested */
        if (drawFrame) {
            canvas.fillMode = 1;
            canvas.fillColor = 0x3A3942;
            canvas.drawRoundBox(frameX, originY, frameWidth, innerHeight, 4, 4);
            canvas.color = 0xFDFDFD;
            canvas.fillMode = 2;
            canvas.drawRoundBox(frameX + 2, originY + 2, frameWidth - 2 - 2, innerHeight - 2 - 2, 4, 4);
        }
        /* Subwindow */
        canvas.setClip(frameX, originY, frameWidth, innerHeight);
        /* Add scroll delta */
        if (scrollable) {
            // Fixed point to pixels.
            itemY += scrollPos >> 10;
        }
        // Items overlap by 2 pixels in this mode
        if (MainMenu.overlapItems) {
            // In overlap mode each item advances by its height minus 2. The start is pushed down
            // by the total overlap so the list ends where it would without overlap.
            itemY += (items.length - 1) * 2;
        }
        itemY += 2;
        /* Draw contents */
        for (int k = 0; k < items.length; k++) {
            /* Later */
            UiElement item = items[k];
            // draw
            if (MainMenu.overlapItems) {
                // Only items that intersect the clipped body are drawn.
                if (itemY <= originY + innerHeight && itemY + item.height - 2 > originY) {
                    item.draw(canvas, originX, itemY);
                }
                itemY += item.height - 2;
            } else {
                int nextY = itemY + item.height;
                if (itemY <= originY + innerHeight && nextY > originY) {
                    item.draw(canvas, originX, itemY);
                }
                itemY = nextY;
            }
        }
        /* If any scrolling happened, then visualize scroll */
        if (scrollable) {
            int barLength;
            int barX;
            /* In this mode, we have scrollbar near focused element */
            if (hasFocusable()) {
                /* Reduce available bar length */
                barLength = innerHeight - (arrowHeight << 1);
                /* Set scrollbar horizontal offset */
                barX = originX + innerWidth - (arrowWidth >> 1) - 1;
            } else {
                /* Make place from arrows */
                originY += (arrowHeight);
                /* Reduce bar size */
                barLength = innerHeight - (arrowHeight << 2);
                barX = originX + innerWidth - (arrowWidth >> 1) - 1 - 3;
            }

            /* Draw arrows */
            if (scrollPos < 0) {
                canvas.drawFrame(177, hasFocusable() ? originX + innerWidth : barX + (arrowWidth >> 1), originY, 24);
            }
            if (scrollPos > innerHeight - contentHeight << 10) {
                canvas.drawFrame(178, hasFocusable() ? originX + innerWidth : barX + (arrowWidth >> 1), originY + barLength + (arrowHeight), 24);
            }
            /* Render scrollbar */
            /* Set drawing colors */
            canvas.fillColor = 0xE89D03;
            canvas.fillMode = 1;

            /* Scroll background */
            canvas.drawBox(barX, originY + arrowHeight, 1, barLength);

            /* Pixel precision */
            int thumbOffset = (scrollPos >> 10) * (barLength - 10) / (innerHeight - contentHeight);
            /* Generate thumb */
            canvas.fillColor = 0xFFFFFF;
            canvas.drawBox(barX - 1, originY + arrowHeight + thumbOffset, 3, 10);
        }
        /* Restore position */
        originX = savedX;
        originY = savedY;
        innerHeight = savedHeight;
        /* Restore canvas */
        canvas.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private final void startScrollAnim(int target) {
        animStep = 0;
        scrollFrom = scrollPos;
        scrollTo = target;
    }

    private void adjustScroll(int index, int previous) {

        if (!scrollable) {
            return;
        }

        // Gives the velocity a direction that matches the move. Scrolling up is positive.
        if (index < previous) {
            scrollVelocity = 51200;
        } else if (index > previous) {
            scrollVelocity = -51200;
        }
        scrollToItem(index);
    }

    public final void scrollToItem(int index) {
        int savedY;
        int savedHeight;
        int itemTop;
        int k;
        // Can't be scrolled? Exit
        if (!scrollable || !hasFocusable()) {
            return;
        }
        // Save previous offset position
        savedY = originY;
        savedHeight = innerHeight;
        // Make alignment of element border (the tab row or the big label, as drawContents does)
        if (labels != null || primaryLabel >= 0) {
            originY += rowHeight;
            innerHeight -= rowHeight;
        }
        itemTop = 0;
        // Find element being scrolled
        for (k = 0; k < items.length; k++) {
            // Later
            int itemBottom;
            // Get border of current item
            itemBottom = itemTop + items[k].height;
            // Find match
            if (k == index) {
                int offset;
                // Relative position
                if (firstFocusable != lastFocusable) {
                    // The target offset moves in proportion to the focused index between the first
                    // and last focusable items. The first focusable item maps to 0 and the last
                    // maps to contentHeight - innerHeight. A single focusable item would divide by
                    // zero, so it gets offset 0.
                    offset = (index - firstFocusable) * (contentHeight - innerHeight) / (lastFocusable - firstFocusable);
                } else {
                    offset = 0;
                }
                // Truncate visual offset, to not display free space
                if (offset > itemTop) {
                    offset = itemTop;
                }
                if (offset < itemBottom - innerHeight) {
                    offset = itemBottom - innerHeight;
                }
                // Start animation
                startScrollAnim(-offset << 10);
                break;
            }
            // Increment current position
            itemTop = itemBottom;
        }
        // Restore values
        originY = savedY;
        innerHeight = savedHeight;
    }

    /**
     * Jumps straight to the animation target.
     */
    public final void finishScroll() {
        scrollPos = scrollTo;
        animStep = -1;
    }
}
