/*
 * Models one menu row whose kind, fixed by the factory that built it, picks how it is measured and
 * drawn: a selector with a cursor sprite, padded wrapped text, an option picker, a key-value row,
 * a divider, a single sprite, a grid of cells, or a spacer. layout(width) has to run before paint,
 * because it stores width and contentHeight and, for wrapped text, the lineEnds that paint walks.
 * update(elapsed) drives the animator of selectors and option pickers once per frame. paint writes
 * several canvas fields and puts some back before it returns. Scroll state belongs to each item,
 * but blinkStart is static, so every item showing the marker text blinks in step.
 */
package unnamed;

public final class MenuItem 
{
  /**
   * Indexed by iconId - 116 for wrapped-text icons 116 to 120; its five entries match exactly that
   * range.
   */
  public static final int[] palette = {2736640, 16764416, 16742912, 16188416, 0};
  
  /**
   * Static scratch array that layout fills with line-end offsets and then copies into lineEnds, so
   * each item keeps its own copy; it holds at most 100 lines per layout call.
   */
  private static final int[] breakBuffer = new int[100];
  /**
   * 0 selector, 1 wrapped text, 2 option picker, 3 key-value, 4 divider, 5 image, 6 grid, 7
   * spacer, as set by the factories below.
   */
  private final int kind;
  /**
   * Holds the strings added by addOption until loadOptions copies them into options.
   */
  private AnimationData items;
  
  public final void paint(GameCanvasView canvas, int x, int y)
  {
    switch (kind)
    {
    case 0: 
    {
      int centerY = y + (contentHeight >> 1);
      if ((!animating) && (!reversing))
      {
        canvas.setFontIndex(font);
        applyStyle(canvas);
        int anchor = align;
        // Three quarters of sprite 123's width, e.g. 16 gives 12; right alignment negates it so
        // the cursor and text are placed leftward from the right edge.
        int offset = GameCanvasView.frameWidth(123) * 3 >> 2;
        int left;
        switch (align)
        {
        case 1: 
          left = x + (width >> 1);
          break;
        case 8: 
          left = x + width;
          offset = -offset;
          break;
        default: 
          left = x;
        }
        // With iconSize above zero the animator draws the cursor from its top edge; otherwise
        // sprite 123 is drawn centred (anchor 3) on the same point.
        if (iconSize > 0) {
          animator.draw(canvas, left + offset, centerY - (GameCanvasView.frameHeight(123) >> 1));
        } else {
          canvas.drawSprite(123, left + offset, centerY, 3);
        }
        // maxScroll has three states: -1 means not yet measured, so this paint only measures and
        // draws no text; 0 means the text fits; above 0 means it scrolls.
        if (maxScroll > 0)
        {
          // Moves one scrollStep per frame, but only once 1000 ms have passed since the last
          // reversal; hitting either end clamps, stamps the time and flips direction, so the text
          // rests a second at each end. With maxScroll 3 the offset runs 1, 2, 3, then 4 is
          // clamped back to 3 and the step becomes -1.
          if (System.currentTimeMillis() - lastTickTime > 1000L)
          {
            scrollOffset += scrollStep;
            if (scrollOffset > maxScroll)
            {
              scrollOffset = maxScroll;
              lastTickTime = System.currentTimeMillis();
              scrollStep = (-scrollStep);
            }
            else if (scrollOffset < 0)
            {
              scrollOffset = 0;
              lastTickTime = System.currentTimeMillis();
              scrollStep = (-scrollStep);
            }
          }
          // Saved so the clip can be restored after narrowing it to the text area beside the
          // cursor.
          int clipX = canvas.getClipX();
          int clipY = canvas.getClipY();
          int clipW = canvas.getClipWidth();
          int clipH = canvas.getClipHeight();
          // Without forward scrolling the text area runs from just right of the cursor to the
          // item's right edge; with it, from x up to just left of the cursor.
          if (!scrollForward) {
            canvas.setClipRect(left + offset + (GameCanvasView.frameWidth(123) * 3 >> 2), clipY,
              width + x - (left + offset + (GameCanvasView.frameWidth(123) * 3 >> 2)), clipH);
          } else {
            canvas.setClipRect(x, clipY, left + offset - (GameCanvasView.frameWidth(123) * 3 >> 2) - x, clipH);
          }
          // Text equal to marker is drawn only in the first 1000 ms of every 1500 ms cycle;
          // between 1000 and 1500 ms it is hidden, and from 1500 ms the cycle restarts.
          if (text.equals(marker))
          {
            if (blinkStart == 0L) {
              blinkStart = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - blinkStart;
            if (elapsed > 1000L)
            {
              if (elapsed >= 1500L) {
                blinkStart = System.currentTimeMillis();
              }
            }
            else {
              // Scrolls the same way as the branches below.
              canvas.drawString(text, 
                left + offset + offset + (scrollForward ? scrollOffset : -scrollOffset), centerY, anchor | 0x2);
            }
          }
          else if (!scrollForward) {
            // Text starts one offset past the cursor, at left + 2 * offset, and slides left as
            // scrollOffset grows.
            canvas.drawString(text, 
              left + offset + offset - scrollOffset, centerY, anchor | 0x2);
          }
          else {
            canvas.drawString(text, 
              left + offset + offset + scrollOffset, centerY, anchor | 0x2);
          }
          canvas.setClipRect(clipX, clipY, clipW, clipH);
        }
        else if (maxScroll == 0)
        {
          if (text.equals(marker))
          {
            if (blinkStart == 0L) {
              blinkStart = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - blinkStart;
            if (elapsed > 1000L)
            {
              if (elapsed >= 1500L) {
                blinkStart = System.currentTimeMillis();
              }
            }
            else {
              canvas.drawString(text, 
                left + offset + offset, centerY, anchor | 0x2);
            }
          }
          else {
            canvas.drawString(text, 
              left + offset + offset, centerY, anchor | 0x2);
          }
        }
        else
        {
          // Measurement pass: any positive offset turns forward scrolling off, so it stays on only
          // for right alignment, where offset is negative.
          if (offset > 0) {
            scrollForward = false;
          }
          if (scrollForward)
          {
            maxScroll = GameCanvasView.stringWidth(font, text) - (left + offset - (GameCanvasView.frameWidth(123) * 3 >> 2));
            if (maxScroll >= 0) {
              maxScroll += x;
            } else {
              maxScroll = 0;
            }
          }
          else
          {
            // Overflow is the text width plus one and a half cursor widths beyond the item width,
            // e.g. 200 + 24 - 180 = 44, then shifted by x; a negative result means the text fits
            // and becomes 0.
            maxScroll = GameCanvasView.stringWidth(font, text) + (GameCanvasView.frameWidth(123) * 3 >> 1) - width;
            if (maxScroll >= 0) {
              maxScroll += x;
            } else {
              maxScroll = 0;
            }
          }
        }
      }
      else
      {
        canvas.setFontIndex(font);
        chars = text.toCharArray();
        if (text.length() > 0)
        {
          int length = ((Object[]) null).length;
          return;
        }
      }
      break;
    }
    case 1: 
    {
      // Draws the lines that layout broke at lineEnds, one lineHeight apart.
      String str = text;
      int length = str.length();
      canvas.setFontIndex(font);
      canvas.currentState = textColor;
      // The visible band is the current clip minus top and bottom padding; lines outside it are
      // skipped.
      int top = canvas.getClipY() + padTop;
      int bottom = canvas.getClipY() + canvas.getClipHeight() - padBottom;
      int start = 0;
      int lineY = 0;
      int line = 0;
      // The icon is drawn only when its top lies inside the band; icons 116 to 120 become square
      // boxes whose side is the larger sprite dimension, filled from palette.
      if ((iconId != -1) && (y + padTop >= top)) {
        if ((iconId >= 116) && 
          (iconId <= 120))
        {
          int boxSize = Math.max(
            GameCanvasView.frameHeight(iconId), 
            GameCanvasView.frameWidth(iconId));
          canvas.clipY = palette[(iconId - 116)];
          canvas.clipX = 16777215;
          canvas.baseIndex = 3;
          canvas.drawBox(x + padLeft, y + padTop, boxSize, 
            boxSize);
        }
        else
        {
          canvas.drawSprite(iconId, x + padLeft, 
            y + padTop, 20);
        }
      }
      while (start < length)
      {
        int lineX = padLeft;
        int avail = width - padRight - padLeft;
        // While lineY is within the icon height plus twice padTop, the line is narrowed and pushed
        // right past the icon; layout applies the same test, so lineEnds were computed for these
        // widths.
        if ((iconId != -1) && (lineY < 
          (padTop << 1) + GameCanvasView.frameHeight(iconId)))
        {
          avail -= padLeft + GameCanvasView.frameWidth(iconId);
          lineX += padLeft + GameCanvasView.frameWidth(iconId);
        }
        // Anchor 20 is top-left, 17 top-centre and 24 top-right, matching the x chosen for each
        // alignment.
        int end = lineEnds[(line++)];
        int lineAnchor = 20;
        switch (align)
        {
        case 1: 
          lineAnchor = 17;
          lineX += (avail >> 1);
          break;
        case 8: 
          lineX += avail;
          lineAnchor = 24;
        }
        // A line is drawn only when it fits wholly inside the band.
        if ((y + padTop + lineY >= top) && 
          (y + padTop + lineY + lineHeight <= bottom)) {
          canvas.drawStringRange(str, start, end - start, x + lineX, 
            y + padTop + lineY, lineAnchor);
        }
        // skipLine gives where the next line starts after this line's end offset.
        start = Settings.skipLine(str, end);
        lineY += lineHeight;
      }
      canvas.currentState = -1;
      break;
    }
    case 2: 
    {
      // Options are copied from items on first use; see addOption.
      loadOptions();
      // Anchors 10 and 6 centre vertically on centerY, aligned right and left respectively.
      canvas.setFontIndex(font);
      applyStyle(canvas);
      int centerY = y + (contentHeight >> 1);
      int optionX;
      switch (align)
      {
      case 8: 
        // Right alignment: cursor sprite 0 at the right edge, label left of it, then from
        // mid-width leftward the right arrow, the current option and the left arrow.
        canvas.drawSprite(0, 
          x + width - GameCanvasView.frameWidth(123) * 3 / 4, y, 24);
        canvas.drawString(text, 
          x + width - GameCanvasView.frameWidth(123) * 3 / 2, centerY, 10);
        optionX = width >> 1;
        // The right arrow 125 appears only when a later option exists, and the left arrow 124 only
        // when selectedIndex is above 0.
        if (selectedIndex < options.length - 1) {
          canvas.drawSprite(125, optionX, centerY, 10);
        }
        optionX -= GameCanvasView.frameWidth(125);
        String rightOption = options[selectedIndex];
        canvas.drawString(rightOption, optionX, centerY, 10);
        optionX -= GameCanvasView.stringWidth(font, rightOption);
        if (selectedIndex > 0) {
          canvas.drawSprite(124, optionX, centerY, 10);
        }
        break;
      case 1: 
      case 4: 
        if (iconSize > 0) {
          animator.draw(canvas, 
            x + GameCanvasView.frameWidth(123) * 3 / 4, 
            centerY - (GameCanvasView.frameHeight(123) >> 1));
        } else {
          canvas.drawSprite(123, 
            x + GameCanvasView.frameWidth(123) * 3 / 4, centerY, 3);
        }
        canvas.drawString(text, 
          x + (GameCanvasView.frameWidth(123) * 3 / 2), 
          centerY, 6);
        // Left and centre alignment start the option at half the width plus a seventh, e.g. width
        // 140 gives 70 + 20 = 90.
        optionX = (width >> 1) + width / 7;
        String leftOption = options[selectedIndex];
        if (selectedIndex > 0) {
          canvas.drawSprite(124, optionX, centerY, 6);
        }
        optionX += GameCanvasView.frameWidth(124);
        canvas.drawString(leftOption, optionX, centerY, 6);
        optionX += GameCanvasView.stringWidth(font, leftOption);
        if (selectedIndex < options.length - 1) {
          canvas.drawSprite(125, optionX, centerY, 6);
        }
        break;
      }
      canvas.clipWidth = 0;
      break;
    }
    case 3: 
      canvas.setFontIndex(font);
      applyStyle(canvas);
      // Uses the same maxScroll states and one-second rest at each end as the selector.
      if (maxScroll > 0)
      {
        if (System.currentTimeMillis() - lastTickTime > 1000L)
        {
          scrollOffset += scrollStep;
          if (scrollOffset > maxScroll)
          {
            scrollOffset = maxScroll;
            lastTickTime = System.currentTimeMillis();
            scrollStep = (-scrollStep);
          }
          else if (scrollOffset < 0)
          {
            scrollOffset = 0;
            lastTickTime = System.currentTimeMillis();
            scrollStep = (-scrollStep);
          }
        }
        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipW = canvas.getClipWidth();
        int clipH = canvas.getClipHeight();
        // marqueeEnd serves as the clip width, so scrolling text stays inside the region measured
        // below.
        canvas.setClipRect(marqueeStart, clipY, marqueeEnd, clipH);
        // When the text has a dot past its first character, the part up to and including it is
        // drawn fixed at x + 5 after the clip is restored, and only the rest scrolls.
        if (splitIndex > 0)
        {
          canvas.drawString(text.substring(splitIndex), marqueeStart - 
            scrollOffset, y, 20);
          canvas.setClipRect(clipX, clipY, clipW, clipH);
          canvas.drawString(text.substring(0, splitIndex), x + 5, y, 20);
        }
        else
        {
          canvas.drawString(text, marqueeStart - scrollOffset, y, 20);
          canvas.setClipRect(clipX, clipY, clipW, clipH);
        }
      }
      else if (maxScroll == 0)
      {
        canvas.drawString(text, x + 5, y, 20);
      }
      else
      {
        // The left text may use the row width minus 5 pixels each side minus the right value's
        // width, or labelWidth when that is set. E.g. width 120, value 30, text 100: 100 - (110 -
        // 30) = 20, so it scrolls.
        int textWidth = GameCanvasView.stringWidth(font, text);
        int avail = width - 5 - 5;
        int valueW = labelWidth <= 0 ? GameCanvasView.stringWidth(font, rightText) : labelWidth;
        maxScroll = textWidth - (avail - valueW);
        if (maxScroll >= 0)
        {
          maxScroll += x;
          splitIndex = text.indexOf(".");
          marqueeStart = (x + 5);
          avail = width - 5 - 5;
          valueW = labelWidth <= 0 ? GameCanvasView.stringWidth(font, rightText) : labelWidth;
          marqueeEnd = (avail - valueW);
          if (splitIndex > 0)
          {
            // Including the dot in the fixed prefix; its width moves the marquee start right and
            // shrinks the marquee width by the same amount.
            splitIndex += 1;
            marqueeStart += GameCanvasView.stringWidth(font, text.substring(0, splitIndex));
            
            
            marqueeEnd -= GameCanvasView.stringWidth(font, text.substring(0, splitIndex));
          }
        }
        else
        {
          maxScroll = 0;
        }
      }
      // Without labelWidth the value is right-aligned 5 pixels from the edge; with it, it is
      // left-aligned at the start of a column labelWidth wide.
      if (labelWidth <= 0) {
        canvas.drawString(rightText, x + width - 5, y, 24);
      } else {
        canvas.drawString(rightText, x + width - 5 - labelWidth, y, 20);
      }
      canvas.currentState = -1;
      break;
    case 4: 
      canvas.baseIndex = 1;
      canvas.clipY = 16777215;
      // A 2-pixel bar; layout sets iconSize to (contentHeight - 2) / 2, so contentHeight 10 leaves
      // 4 pixels above and 4 below.
      canvas.drawBox(x + 2, y + iconSize, width - 4, 2);
      break;
    case 5: 
      canvas.drawSprite(imageId, x + (width >> 1), y + (contentHeight >> 1), 3);
      break;
    case 6: 
    {
      // Seven columns side by side, each headed by Settings strings 267 to 273 and holding
      // rowSizes cells 4 pixels tall stacked downward.
      canvas.clipX = 7631491;
      canvas.baseIndex = 3;
      int row = 0;
      int cellX = x + 2;
      canvas.setFontIndex(1);
      for (; row < 7; row++)
      {
        canvas.drawString(Settings.getString(267 + row), 
          cellX + (cellWidth >> 1), y, 17);
        int cellY = y + GameCanvasView.lineHeight(1);
        int col = 0;
        for (int cells = rowSizes[row]; col < cells; col++)
        {
          // Cells before (selRow, selCol), taking columns left to right and cells top to bottom,
          // get one colour; the selected cell flashes during the first 250 ms of each 500 ms; the
          // rest keep the default.
          int color = 3815746;
          if (row < selRow) {
            color = 16777215;
          } else if (row == selRow) {
            if (col < selCol) {
              color = 16777215;
            } else if ((col == selCol) && 
              (GameController.getCurrentTime() % 500L < 250L)) {
              color = 65280;
            }
          }
          canvas.clipY = color;
          canvas.drawRoundBox(cellX, cellY, cellWidth, 4, 4, 4);
          cellY += 4;
        }
        cellX += cellWidth + 2;
      }
    }
    }
    // Every kind ends here, leaving canvas.clipWidth at 0 for whatever draws next.
    canvas.clipWidth = 0;
  }
  
  /**
   * paint has no case for kind 7 and layout keeps its height, so a spacer only reserves vertical
   * space.
   */
  public static final MenuItem createSpacer(int height)
  {
    MenuItem item = new MenuItem(7);
    item.contentHeight = height;
    item.width = 0;
    return item;
  }
  
  private String text;
  
  private int font;
  
  private int lineHeight;
  
  private int textColor;
  
  private int align;
  
  private int padLeft;
  
  private int padRight;
  
  private int padTop;
  
  private int padBottom;
  
  private int iconId;
  
  private int imageId;
  
  private String rightText;
  
  public int valueWidth;
  
  private int scrollOffset;
  
  private long lastTickTime;
  
  /**
   * -1 until the first paint measures the text; see the states described in paint.
   */
  private int maxScroll = -1;
  
  /**
   * Either 1 or -1, flipped each time scrollOffset reaches an end.
   */
  private int scrollStep = 1;
  
  private boolean scrollForward = true;
  
  private int splitIndex = -1;
  
  private int marqueeStart;
  
  private int marqueeEnd;
  
  public int labelWidth;
  
  private String[] options;
  
  public int iconSize;
  
  private GameController animator;
  
  private final int[] rowSizes;
  
  private int cellWidth;
  
  private int selRow;
  
  private int selCol;
  
  /**
   * Static, so all marker items share one blink cycle; 0 means not started.
   */
  private static long blinkStart;
  
  private static final String marker = Settings.getString(181);
  public int value = Integer.MIN_VALUE;
  public int selectedIndex;
  
  private boolean animating;
  private boolean reversing;
  public int contentHeight;
  private int width;
  public char[] chars;
  public int[] lineEnds;
  
  /**
   * rowSizes gives each grid column's cell count; lineHeight stays -1 until setFont runs.
   */
  private MenuItem(int kind, int align)
  {
    this.rowSizes = new int[] { 2, 2, 3, 3, 4, 4, 4 };
    this.kind = kind;
    this.align = align;
    lineHeight = -1;
  }
  
  /**
   * Alignment defaults to 4, the left-aligned case in paint.
   */
  private MenuItem(int kind)
  {
    this(kind, 4);
  }
  
  /**
   * Wrapped text with 5-pixel padding on every side; iconId -1 means no icon.
   */
  public static final MenuItem createPaddedText(String text, int font, int textColor, int iconId)
  {
    MenuItem item = new MenuItem(1);
    item.text = text;
    item.setFont(font);
    item.textColor = textColor;
    item.padLeft = 5;
    item.padRight = 5;
    item.padTop = 5;
    item.padBottom = 5;
    item.iconId = iconId;
    return item;
  }
  
  public static final MenuItem createLabel(String text, int font, int textColor)
  {
    return createPaddedText(text, font, textColor, -1);
  }
  
  public static final MenuItem createImage(int imageId)
  {
    MenuItem item = new MenuItem(5);
    item.imageId = imageId;
    item.contentHeight = GameCanvasView.frameHeight(imageId);
    item.width = GameCanvasView.frameWidth(imageId);
    return item;
  }
  
  public static final MenuItem createStyled(String text, int font)
  {
    return createLabel(text, font, -1);
  }
  
  /**
   * Only kinds 0 and 2 advance an animator; every other kind ignores update.
   */
  public final void update(int elapsed)
  {
    switch (kind)
    {
    case 0: 
      if (animating)
      {
        animating = stepScroll(1, elapsed);
        if (!animating) {
          reversing = true;
        }
      }
      else if (reversing)
      {
        reversing = stepScroll(-1, elapsed);
      }
      // Only the selector and option-picker factories create animator, so other kinds must not reach
      // this call.
      animator.advance(elapsed);
      break;
    case 2: 
      animator.advance(elapsed);
    }
  }
  
  private final boolean stepScroll(int direction, int elapsed)
  {
    if (text.length() > 0) {
      int length = ((Object[]) null).length;
    } else if (text.length() != 0) {
      return true;
    }
    return false;
  }

  public static final MenuItem createKeyValue(String text, String rightText, int font, int textColor)
  {
    MenuItem item = new MenuItem(3);
    item.text = text;
    item.rightText = rightText;
    item.setFont(font);
    item.textColor = textColor;
    return item;
  }
  
  public static final MenuItem createLabelById(int textId, String rightText, int font, int textColor)
  {
    return createKeyValue(Settings.getString(textId), rightText, font, textColor);
  }
  
  public static final MenuItem createWrapped(int textId)
  {
    return createStyled(Settings.getString(textId), 1);
  }
  
  public static final MenuItem createPlain(String text)
  {
    return createStyled(text, 1);
  }
  
  public static final MenuItem createWrappedStyled(int textId, int font)
  {
    return createStyled(Settings.getString(textId), font);
  }
  
  /**
   * The animator is created and started here so that update can advance it and paint can draw the
   * cursor from it once iconSize is set.
   */
  public static final MenuItem createSelector(int value, int textId, int align, int font, int textColor)
  {
    MenuItem item = new MenuItem(0, align);
    item.value = value;
    item.text = Settings.getString(textId);
    item.setFont(font);
    item.textColor = textColor;
    item.animator = new GameController(19, 1);
    item.animator.startPlayback(true);
    return item;
  }
  
  public static final MenuItem createOptionPicker(int value, int textId, int align, int font, int textColor)
  {
    MenuItem item = new MenuItem(2, align);
    item.value = value;
    item.text = Settings.getString(textId);
    item.setFont(font);
    item.textColor = textColor;
    item.animator = new GameController(19, 1);
    item.animator.startPlayback(true);
    return item;
  }

  /**
   * Copies items only on first call; options added afterwards are not picked up.
   */
  private void loadOptions()
  {
    if (options == null)
    {
      options = new String[items.size];
      items.copyTo(options);
    }
  }
  
  /**
   * Clamps at the last option, e.g. with three options index 2 stays 2.
   */
  public final void nextOption()
  {
    if (kind == 2)
    {
      loadOptions();
      selectedIndex += 1;
      if (selectedIndex >= options.length) {
        selectedIndex = (options.length - 1);
      }
    }
  }
  
  /**
   * Clamps at 0 and, unlike nextOption, does not load options first.
   */
  public final void previousOption()
  {
    if (kind == 2)
    {
      selectedIndex -= 1;
      if (selectedIndex < 0) {
        selectedIndex = 0;
      }
    }
  }
  
  public static final MenuItem createGrid(int row, int col)
  {
    MenuItem item = new MenuItem(6, 1);
    item.selRow = row;
    item.selCol = col;
    return item;
  }
  
  public final void layout(int newWidth)
  {
    width = newWidth;
    int height;
    switch (kind)
    {
    case 0: 
    case 2: 
      // The average of sprite 123's and 155's heights, e.g. 20 and 30 give 25, but never less than
      // one text line.
      contentHeight = (GameCanvasView.frameHeight(123) + GameCanvasView.frameHeight(
        155) >> 1);
      if (contentHeight < lineHeight) {
        contentHeight = lineHeight;
      }
      break;
    case 4: 
      iconSize = (contentHeight - 2 >> 1);
      break;
    case 1: 
      // Breaks the text with the same icon-side narrowing that paint uses, counting lineHeight per
      // line.
      int start = 0;
      int count = 0;
      height = 0;
      String str = text;
      int length = str.length();
      while (start < length)
      {
        int avail = newWidth - padRight - padLeft;
        if ((iconId != -1) && (height < 
          (padTop << 1) + GameCanvasView.frameHeight(iconId))) {
          avail -= padLeft + GameCanvasView.frameWidth(iconId);
        }
        breakBuffer[count] = GameCanvasView.findLineBreak(str, start, font, avail);
        start = Settings.skipLine(str, breakBuffer[(count++)]);
        height += lineHeight;
      }
      lineEnds = new int[count];
      System.arraycopy(breakBuffer, 0, lineEnds, 0, count);
      // Lines plus vertical padding; if the icon is taller, the icon height plus padLeft is used.
      contentHeight = (height + (padTop + padBottom));
      if ((iconId != -1) && (contentHeight < GameCanvasView.frameHeight(iconId)))
      {
        contentHeight = (GameCanvasView.frameHeight(iconId) + padLeft);
      }
      break;
    case 3: 
      contentHeight = lineHeight;
      break;
    case 5: 
      contentHeight = GameCanvasView.frameHeight(imageId);
      break;
    case 6: 
      // Seven columns with eight 2-pixel gaps, e.g. width 156 gives cells 20 wide.
      cellWidth = (newWidth - 16) / 7;
      int maxCells = rowSizes[0];
      for (int row = 1; row < 7; row++) {
        if (rowSizes[row] > maxCells) {
          maxCells = rowSizes[row];
        }
      }
      // One header line plus 4 pixels for each cell of the tallest column.
      contentHeight = GameCanvasView.lineHeight(1) + 4 * maxCells;
    }
  }
  
  public final boolean isWrapped()
  {
    return kind == 1;
  }
  
  public final boolean isMarquee()
  {
    return kind == 3;
  }
  
  public final boolean isSelectable()
  {
    switch (kind)
    {
    case 0: 
    case 2: 
    case 3: 
      return true;
    }
    return false;
  }
  
  public final boolean hasPrevious()
  {
    return selectedIndex > 0;
  }
  
  /**
   * For key-value rows this also measures rightText, which createKeyValue sets before calling
   * here.
   */
  private void setFont(int fontIndex)
  {
    lineHeight = GameCanvasView.lineHeight(fontIndex);
    GameCanvasView.stringWidth(fontIndex, text);
    font = fontIndex;
    if (kind == 3) {
      valueWidth = GameCanvasView.stringWidth(font, rightText);
    }
  }
  
  public final void addOption(int textId)
  {
    if (items == null) {
      items = new AnimationData();
    }
    this.items.addElement(Settings.getString(textId));
  }
  
  /**
   * With iconSize above zero style is cleared to defaults; otherwise the fixed clipWidth value and
   * the item's textColor are applied.
   */
  private void applyStyle(GameCanvasView canvas)
  {
    if (iconSize <= 0)
    {
      canvas.clipWidth = 9203784;
      canvas.currentState = textColor;
      return;
    }
    canvas.clipWidth = 0;
    canvas.currentState = -1;
  }
}
