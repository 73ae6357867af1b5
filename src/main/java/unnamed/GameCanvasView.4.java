/*
 * Builds and paints the game's menu screens and also supplies the text and sprite drawing routines
 * those screens call on a target canvas instance. setState rebuilds a ScrollList for a numbered
 * menu state and lays it out in the viewport. draw then picks what to paint from currentState,
 * adding headers, a scrolling line, an options panel or demo notes around the list. The same
 * public fields change role with the caller: clipY holds the menu state in setState but colors on
 * a target canvas, and alignment is a layout choice in drawOptionsBox but an outline bit mask in
 * drawString.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

public final class GameCanvasView implements Drawable {

    private static final byte[] byteBuffer;
    /**
     * charWidths, charOffsets, groupMembers, cellWidths, cellHeights, charIndices, borderSizes and
     * flagTable are read by the five-argument drawSprite as per-transform tables: the requested
     * transform picks the table, frameMap's table index picks the entry, and that entry becomes
     * the transform actually drawn.
     */
    private static final int[] charWidths;
    private static final int[] charOffsets;
    private static final int[] groupMembers;
    private static final int[][] buttonLayouts;
    private static final int[] cellWidths;
    private static final int[] cellHeights;
    private static final int[] charIndices;
    private static final int[] borderSizes;
    private static final int[] flagTable;
    /**
     * One row per level; drawOptionsBox writes entry 1 into canvas.clipY before the outer box and
     * entry 0 before the inner box, so each row needs at least two entries.
     */
    public static final int[][] colorPairs;
    public static final int[][] layoutTable;
    /**
     * String id per level, drawn right-aligned under the value frame in drawOptionsBox.
     */
    public static final int[] labelIndex;
    /**
     * Sprite id drawn centered in the right-hand value frame of the options panel.
     */
    private static int previewFrame;
    private static boolean initialized;
    private static Object[] imageSlots;
    private static Object[] usedListHead;
    private static short[] baselines;
    /**
     * Nine shorts per trimmed frame record; drawSprite reads entries +1 to +6 of a record.
     */
    private static short[] frameData;
    /**
     * Frame number per sprite id; frames at or above dynamicStart are remapped through frameMap,
     * and a final frame below staticCount has no frameData record.
     */
    private static short[] spriteRefs;
    private static int fontIndex;
    private static int staticCount;
    /**
     * Text color per font index; a negative entry makes the text methods use clipX instead.
     */
    private static int[] fontColors;
    private static int dynamicStart;
    private static int[] frameMap;
    /**
     * Line height used to stack two lines, as in the state 21 dialog and the level label of the
     * options panel.
     */
    private static int boldHeight;
    /**
     * y of the money line in state 14 and the gap below the header in state 19.
     */
    private static int topGap;
    private static int savedTab;
    /**
     * When set, drawOptionsBox shows string 110 above the value frame.
     */
    public static boolean dirty;
    /**
     * When set, state 0 gets one more selector, which shifts the positions of the items after it.
     */
    public static boolean showExtra = true;
    // ScrollList draws its right tab arrow while this is set. Only state 20 clears it, in demo
    // builds.
    public static boolean debugMode = true;
    /**
     * redColor, blueColor and yellowColor are passed by draw as the level for states 11, 12 and
     * 13, so each is used as a row index into colorPairs and labelIndex.
     */
    public static int redColor;
    public static int blueColor;
    public static int yellowColor;
    // State 19's long line scrolls by marqueeStep pixels; marqueeLimit is its overflow, -1 until measured.
    private int marqueeStep = 1;
    /**
     * x of state 19's long line, kept between -marqueeLimit and 0.
     */
    private int marqueeOffset;
    private int marqueeLimit = -1;
    /**
     * Time the line was measured or last reached an end; scrolling waits until more than one
     * second has passed since then.
     */
    private long lastScrollTime;
    private Graphics graphics;
    private String title;
    /**
     * State 21 paints this screen's title and menu behind its own dialog, so it must be non-null
     * before draw runs in that state.
     */
    private GameCanvasView parentScreen;

    private ScrollList menu;

    private boolean focusLocked;
    private boolean cheatOpen;
    /**
     * drawOptionsBox reads entries 0 to 2 as string ids, while the five-argument drawSprite writes
     * its trim offsets into entries 0 and 1.
     */
    private int[] bounds;
    private int savedCursor;
    private int shopTab;
    /**
     * Fallback text color whenever fontColors has a negative entry for the current font.
     */
    public int clipX;
    /**
     * Outline color for drawString; a negative value makes it use clipY instead.
     */
    public int clipWidth;
    /**
     * setState keeps the menu state number here; on a target canvas it is also the outline
     * fallback color and the value written before each drawBox call.
     */
    public int clipY;
    public int baseIndex;
    /**
     * In drawString a bit mask of outline directions (4 left, 16 right, 32 up, 64 down); in
     * drawOptionsBox the 0, 1 or 2 layout choice.
     */
    public int alignment;
    /**
     * Top y handed to the ScrollList in setState and the case key read by draw; drawSprite also
     * passes it to getOrLoad.
     */
    public int currentState;
    /**
     * Viewport height handed to the ScrollList; setState reduces it only while the list is laid
     * out.
     */
    public int clipHeight;
    /**
     * y at which state 21 draws the parent's title, anchored at its bottom.
     */
    public int menuDepth;
    /**
     * Index of the focused item in the current ScrollList.
     */
    public int cursor;

   /**
    * Rebuilds the menu for newState, storing the state in clipY, and lays it out in the viewport
    * given by currentState and clipHeight. Calling it with the state already set still rebuilds
    * the list and resets the cursor, but skips the leave actions below.
    */
   private void setState(int newState) {
      // Leaving state 0 saves the cursor into savedCursor so that returning to state 0 restores it
      // at line 106.
      if(newState != this.clipY) {
         switch(this.clipY) {
         case 0:
            this.savedCursor = this.cursor;
            break;
         case 2:
            // Leaving state 2 with the second item focused turns touch on in demo builds, unless
            // the move goes to state 0.
            if(Framework.demoEnabled && this.cursor == 1 && newState != 0) {
               Framework.touchEnabled = true;
            }
            break;
         default:
            break;
         }
      }

      this.clipY = newState;
      if(this.menu != null) {
         this.menu = null;
      }

      // A new list is built on every call, so focus and scroll from the old list are not kept; the
      // cursor restarts at 0 unless a case sets it.
      this.menu = new ScrollList(0, this.currentState, this.clipWidth, this.clipHeight);
      this.cursor = 0;
      MenuItem picker;
      switch(this.clipY) {
      case 0:
         this.menu.setLabelIndex(-1);
         this.menu.addItem(MenuItem.createSelector(-2, 176, 8, 1, -1));
         if(showExtra) {
            this.menu.addItem(MenuItem.createSelector(1, 3, 8, 1, -1));
         }

         if(!GameController.isTouchEnabled()) {
            this.menu.addItem(MenuItem.createSelector(2, 53, 8, 1, -1));
         }

         // The last item's first argument is -5 with touch enabled and 3 without.
         this.menu.addItem(MenuItem.createSelector(GameController.isTouchEnabled()?-5:3, 7, 8, 1, -1));
         // The saved index is reused as it is. Item count here depends on showExtra and
         // GameController.isTouchEnabled(), so the index refers to a position in the rebuilt list.
         this.cursor = this.savedCursor;
         // getItem must accept the saved index: with showExtra set and touch off there are four
         // items, but once touch is enabled only three remain, so a saved index of 3 no longer
         // names an item.
         this.menu.getItem(this.cursor).iconSize = 1;
         this.menu.beginScroll(this.cursor);
         this.menu.frozen = true;
         break;
      case 1:
         this.menu.setLabelIndex(3);
         picker = MenuItem.createOptionPicker(-6, 13, 4, 1, -1);
         picker.addOption(16);
         picker.addOption(15);
         // Option 0 is string 16 and option 1 is string 15, so the picker starts on string 15 when
         // sound is on.
         picker.selectedIndex = GameController.gameEffects.soundEnabled?1:0;
         this.menu.addItem(picker);
         this.cursor = this.menu.firstFocusable;
         this.menu.getItem(this.cursor).iconSize = 1;
         this.menu.beginScroll(this.cursor);
         this.menu.frozen = true;
         break;
      case 2:
         this.menu.setLabelIndex(-1);
         // States 2 and 3 each show a two-line message followed by two selectors, and focus the
         // list's lastFocusable item.
         this.menu.addItem(MenuItem.createPlain(Settings.getString(177) + "\n" + Settings.getString(178)));
         // In demo builds the first selector uses 6 instead of -3 as its first argument.
         if(!Framework.demoEnabled) {
            this.menu.addItem(MenuItem.createSelector(-3, 28, 8, 1, -1));
         } else {
            this.menu.addItem(MenuItem.createSelector(6, 28, 8, 1, -1));
         }

         this.menu.addItem(MenuItem.createSelector(0, 29, 8, 1, -1));
         this.cursor = this.menu.lastFocusable;
         this.menu.getItem(this.cursor).iconSize = 1;
         break;
      case 3:
         this.menu.setLabelIndex(-1);
         this.menu.addItem(MenuItem.createPlain(Settings.getString(179) + "\n" + Settings.getString(178)));
         this.menu.addItem(MenuItem.createSelector(-4, 28, 8, 1, -1));
         this.menu.addItem(MenuItem.createSelector(0, 29, 8, 1, -1));
         this.cursor = this.menu.lastFocusable;
         this.menu.getItem(this.cursor).iconSize = 1;
         break;
      case 4:
         this.menu.addItem(MenuItem.createStyled(Settings.getString(17), 1));
         // The version comes from the MIDlet-Version application property and is formatted into
         // message 23 together with string 24.
         this.menu.addItem(MenuItem.createPlain(Settings.formatMessage(23, new String[]{GameController.getAppProperty("MIDlet-Version"), Settings.getString(24)})));
         break;
      case 5:
         this.menu.addItem(MenuItem.createWrappedStyled(250, 1));
         break;
      case 6:
         this.menu.setLabelIndex(-1);
         this.menu.addItem(MenuItem.createWrapped(285));
         // cursor is still 0 here, so the first item is the one given iconSize 1.
         this.menu.getItem(this.cursor).iconSize = 1;
         break;
      default:
         break;
      }

      // The list's viewY and remainingHeight are taken off the viewport while the list is laid
      // out, and the values read after layout are added back. State 4 uses layoutFull instead of
      // layout.
      this.currentState -= this.menu.viewY;
      this.clipHeight -= this.menu.remainingHeight;
      if(this.clipY != 4) {
         this.menu.layout();
      } else {
         this.menu.layoutFull();
      }

      this.currentState += this.menu.viewY;
      this.clipHeight += this.menu.remainingHeight;
   }

   /**
    * Paints the current screen onto canvas, choosing by currentState; nothing is painted before a
    * menu has been built, and state 22 paints nothing. Most cases call initViewport first and
    * paint the list last, after any header.
    */
   public void draw(GameCanvasView canvas) {
      if(this.menu != null) {
         switch(this.currentState) {
         case 1:
            initViewport(canvas);
            this.menu.paint(canvas);
            if(GameController.cheatOpen) {
               // Sets the fallback color that drawString uses when the font's color entry is
               // negative, then centers the notice at h/2 - h/4 from the top.
               canvas.clipX = 16711680;
               canvas.drawString("cheat code open", GameController.getScreenWidth() >> 1, (GameController.getScreenHeight() >> 1) - (GameController.getScreenHeight() >> 2), 17);
            }
            break;
         // States 3, 8, 24 and 25 share one header, string 5, drawn at the top left in font 0.
         case 3:
         case 8:
         case 24:
         case 25:
            initViewport(canvas);
            canvas.setFontIndex(0);
            canvas.drawString(Settings.getString(5), 4, 0, 20);
            this.menu.paint(canvas);
            break;
         case 9:
            initViewport(canvas);
            canvas.setFontIndex(0);
            canvas.drawString(Settings.getString(17), 4, 0, 20);
            this.menu.paint(canvas);
            break;
         case 10:
            initViewport(canvas);
            this.menu.paint(canvas);
            break;
         case 11:
            initViewport(canvas);
            this.drawOptionsBox(canvas, redColor);
            this.menu.paint(canvas);
            break;
         case 12:
            initViewport(canvas);
            this.drawOptionsBox(canvas, blueColor);
            this.menu.paint(canvas);
            break;
         case 13:
            initViewport(canvas);
            this.drawOptionsBox(canvas, yellowColor);
            this.menu.paint(canvas);
            break;
         case 14: {
            initViewport(canvas);
            boolean showHeader;
            // The header appears only in landscape, where width exceeds height; a square screen
            // gets none.
            if(GameController.getScreenWidth() > GameController.getScreenHeight()) {
               showHeader = true;
            } else {
               showHeader = false;
            }

            canvas.setFontIndex(0);
            int top = GameController.getScreenHeight() / 40;
            if(showHeader) {
               canvas.drawString(Settings.getString(211), 0, top, 20);
            }

            String moneyText = new StringBuffer().append(Settings.getString(41)).append(": ").append("$").append(Settings.money).toString();
            this.stringWidth(1, moneyText);
            canvas.setFontIndex(1);
            // Anchor 40 sets the right and bottom flags, so the money line ends one pixel from the
            // right edge with its bottom at topGap.
            canvas.drawString(moneyText, GameController.getScreenWidth() - 1, topGap, 40);
            this.menu.paint(canvas);
            break;
         }
         case 19: {
            initViewport(canvas);
            canvas.setFontIndex(0);
            int top = GameController.getScreenHeight() / 40;
            canvas.drawString(Settings.getString(210), GameController.getScreenWidth() >> 1, top, 17);
            // The long line sits topGap below the centered header at height/40; on a 320-pixel
            // screen the header is at y 8.
            int textY = top + topGap;
            canvas.setFontIndex(1);
            // scroll the line back and forth when it is wider than the screen
            if(this.marqueeLimit < 0) {
               // Measured once: the line's width in font 1 minus the screen width. A 300-pixel
               // line on a 240-pixel screen gives 60; a line that fits gives a negative result,
               // stored as 0 so the line never moves.
               this.marqueeLimit = this.stringWidth(1, new StringBuffer().append(Settings.getString(103)).append(" ").append(Settings.credits).append(" ").append(Settings.getString(104)).toString()) - GameController.getScreenWidth();
               if(this.marqueeLimit >= 0) {
                  this.lastScrollTime = System.currentTimeMillis();
                  // Making the step positive means `marqueeOffset -= marqueeStep` moves the text left
                  // first.
                  this.marqueeStep = Math.abs(this.marqueeStep);
               } else {
                  this.marqueeLimit = 0;
               }
            } else if(this.marqueeLimit > 0 && System.currentTimeMillis() - this.lastScrollTime > 1000L) {
               this.marqueeOffset -= this.marqueeStep;
               if(this.marqueeOffset < 0) {
                  if(this.marqueeOffset <= -this.marqueeLimit) {
                     this.marqueeOffset = -this.marqueeLimit;
                     this.lastScrollTime = System.currentTimeMillis();
                     this.marqueeStep = -Math.abs(this.marqueeStep);
                  }
               } else {
                  this.marqueeOffset = 0;
                  this.lastScrollTime = System.currentTimeMillis();
                  this.marqueeStep = Math.abs(this.marqueeStep);
               }
            }

            // The text is rebuilt each frame and drawn at marqueeOffset with anchor 20, top left.
            canvas.drawString(new StringBuffer().append(Settings.getString(103)).append(" ").append(Settings.credits).append(" ").append(Settings.getString(104)).toString(), this.marqueeOffset, textY, 20);
            this.menu.paint(canvas);
            break;
         }
         case 20:
            if(Framework.demoLevels) {
               debugMode = false;
            }

            initViewport(canvas);
            this.menu.paint(canvas);
            // debugMode is set again right after painting, so only this list is painted with it
            // cleared.
            if(Framework.demoLevels) {
               debugMode = true;
            }
            break;
         case 21: {
            initViewport(canvas);
            // The parent screen's title and list are drawn first, so this screen's dialog appears
            // over them.
            GameCanvasView parent = this.parentScreen;
            canvas.setFontIndex(0);
            canvas.drawString(parent.title, 0, parent.menuDepth, 36);
            parent.menu.paint(canvas);
            if(this.title != null) {
               // The dialog uses fixed coordinates: a 128 by 64 frame at y 32, with its text
               // centered at x 64.
               GameController.drawFrame(canvas, 0, 32, 128, 64);
               canvas.setFontIndex(0);
               canvas.drawString(Settings.getString(164), 64, 32, 1);
               canvas.drawString(this.title, 64, 64, 33);
               canvas.setFontIndex(1);
               // The two font 1 lines stack upward from y 96, the upper one a boldHeight above.
               canvas.drawString(Settings.getString(165), 64, 96 - boldHeight, 33);
               canvas.drawString(Settings.getString(166), 64, 96, 33);
            }
            break;
         }
         case 22:
            break;
         case 26:
            initViewport(canvas);
            canvas.setFontIndex(1);
            // Demo levels alone shows the one-level line, timed alone shows the duration line, and
            // any other mix, including neither flag, shows both. On a 320-pixel screen the lines
            // sit at 120 (h/2 - h/8) and 150 (h/2 - h/32).
            if(Framework.demoLevels && !Framework.demoTimed) {
               canvas.drawString(new StringBuffer().append("1 ").append(Settings.getString(282)).toString(), GameController.getScreenWidth() >> 1, (GameController.getScreenHeight() >> 1) - (GameController.getScreenHeight() >> 3), 17);
            } else if(!Framework.demoLevels && Framework.demoTimed) {
               canvas.drawString(new StringBuffer().append(Framework.demoDuration).append(Settings.getString(283)).toString(), GameController.getScreenWidth() >> 1, (GameController.getScreenHeight() >> 1) - (GameController.getScreenHeight() >> 3), 17);
            } else {
               canvas.drawString(new StringBuffer().append(Framework.demoDuration).append(Settings.getString(283)).toString(), GameController.getScreenWidth() >> 1, (GameController.getScreenHeight() >> 1) - (GameController.getScreenHeight() >> 3), 17);
               canvas.drawString(new StringBuffer().append("1 ").append(Settings.getString(282)).toString(), GameController.getScreenWidth() >> 1, (GameController.getScreenHeight() >> 1) - (GameController.getScreenHeight() >> 5), 17);
            }
            break;
         default:
            initViewport(canvas);
            this.menu.paint(canvas);
         }

      }
   }

    /**
     * Draws the three-choice options panel for one level: a choice box with two slots on the left
     * and a value frame mirrored on the right. level must be a valid row of colorPairs and
     * labelIndex, and bounds must hold three string ids.
     */
    private void drawOptionsBox(GameCanvasView canvas, int level) {
        int boxWidth = 50;
        for (int i = 0; i < 3; ++i) {
            // The box is at least 50 wide and grows to the widest of the three labels plus 8
            // pixels.
            boxWidth = Math.max(boxWidth, this.stringWidth(1, Settings.getString(this.bounds[i])) + 8);
        }
        // Subtraction binds tighter than the shift, so this is (width - 2*boxWidth) / 4; on a
        // 240-wide screen with boxWidth 50 the box starts at 35. The box is vertically centered at
        // (height - 50) / 2.
        int boxX = GameController.getScreenWidth() - boxWidth - boxWidth >> 2;
        int boxY = GameController.getScreenHeight() - 50 >> 1;
        GameController.drawFrame(canvas, boxX, boxY, boxWidth, 50);
        int firstSlotY;
        int secondSlotY;
        // alignment 2 stacks both 25-high slots above the box, alignment 0 stacks both below, and
        // any other value puts one above and one below. The gap of frameHeight(121) + 2 leaves
        // room for sprite 121 above, and the same gap is used below for sprite 108.
        if (this.alignment != 2) {
            if (this.alignment != 0) {
                firstSlotY = boxY - 25 - frameHeight(121) - 2;
                secondSlotY = boxY + 50 + frameHeight(121) + 2;
            } else {
                firstSlotY = boxY + 50 + frameHeight(121) + 2;
                secondSlotY = firstSlotY + 25 + 1;
            }
        } else {
            secondSlotY = boxY - 25 - frameHeight(121) - 2;
            firstSlotY = secondSlotY - 25 - 1;
        }
        GameController.drawFrame(canvas, boxX, firstSlotY, boxWidth, 25);
        GameController.drawFrame(canvas, boxX, secondSlotY, boxWidth, 25);
        // The outer 25-high rectangle is drawn after writing colorPairs[level][1] into
        // canvas.clipY, then a rectangle inset by 2 pixels on every side after writing
        // colorPairs[level][0].
        canvas.baseIndex = 1;
        canvas.clipY = colorPairs[level][1];
        canvas.drawBox(boxX + (boxWidth >> 2), boxY + 12, boxWidth >> 1, 25);
        canvas.clipY = colorPairs[level][0];
        canvas.drawBox(boxX + (boxWidth >> 2) + 2, boxY + 12 + 2, (boxWidth >> 1) - 4, 21);
        // Sprites 124 and 125 sit just outside the left and right edges, vertically centered
        // (anchor 10 is right plus vertical center, 6 is left plus vertical center).
        canvas.drawSprite(124, boxX - 1, boxY + 25, 10);
        canvas.drawSprite(125, boxX + boxWidth + 1, boxY + 25, 6);
        // Sprite 121 is drawn above unless both slots are below, and sprite 108 below unless both
        // slots are above, so each appears only on a side that has a slot.
        if (this.alignment != 0) {
            canvas.drawSprite(121, boxX + (boxWidth >> 1), boxY - 1, 33);
        }
        if (this.alignment != 2) {
            canvas.drawSprite(108, boxX + (boxWidth >> 1), boxY + 50 + 1, 17);
        }
        canvas.setFontIndex(1);
        int firstLabel;
        int secondLabel;
        int centerLabel;
        // The middle box shows bounds[alignment] and the slots show the other two in order:
        // alignment 0 gives center 0 with 1 and 2 below, 1 gives center 1 with 0 above and 2
        // below, and 2 gives center 2 with 0 and 1 above.
        if (this.alignment != 0) {
            if (this.alignment == 1) {
                firstLabel = 0;
                secondLabel = 2;
                centerLabel = 1;
            } else {
                firstLabel = 0;
                secondLabel = 1;
                centerLabel = 2;
            }
        } else {
            secondLabel = 2;
            firstLabel = 1;
            centerLabel = 0;
        }
        canvas.drawString(Settings.getString(this.bounds[firstLabel]), boxX + (boxWidth >> 1), firstSlotY + 12, 3);
        canvas.drawString(Settings.getString(this.bounds[secondLabel]), boxX + (boxWidth >> 1), secondSlotY + 12, 3);
        canvas.drawString(Settings.getString(this.bounds[centerLabel]), boxX + (boxWidth >> 1), boxY + 25, 3);
        // valueX mirrors boxX from the right edge; with the numbers above it is 240 - 35 - 50 =
        // 155, so the frame ends 35 pixels from the right.
        int valueX = GameController.getScreenWidth() - boxX - boxWidth;
        GameController.drawFrame(canvas, valueX, boxY, boxWidth, 50);
        // canvas.currentState is 0 only while the preview sprite is drawn and -1 afterwards.
        canvas.currentState = 0;
        canvas.drawSprite(previewFrame, valueX + (boxWidth >> 1), boxY + 25, 3);
        canvas.currentState = -1;
        if (dirty) {
            canvas.drawString(Settings.getString(110), valueX + (boxWidth >> 1), boxY + 1 - 20, 17);
        }
        // labelY is one pixel below the 50-high value frame; the level's label is right-aligned
        // two pixels from the edge, one boldHeight below the string 109 caption.
        int labelY = boxY + 51;
        canvas.setFontIndex(1);
        canvas.drawString(new StringBuffer().append(Settings.getString(109)).append(": ").toString(), valueX, labelY, 20);
        canvas.drawString(Settings.getString(labelIndex[level]), GameController.getScreenWidth() - 2, labelY + boldHeight, 24);
    }

    /**
     * Draws a StringBuffer one character at a time. y goes through anchorPosition only when the
     * top flag (16) is clear, and x is aligned only when the left flag (4) is clear, using the sum
     * of charWidth over the buffer; each character then advances by the Graphics font's own
     * charWidth.
     */
    public final void drawBuffer(StringBuffer buffer, int x, int y, int anchor) {
        int length = buffer.length();
        int index = 0;
        if ((anchor & 16) != 16) {
            y = anchorPosition(y, anchor, fontIndex);
        }

        int color = fontColors[fontIndex];
        if (color < 0) {
            color = clipX;
        }

        int end = length + 0;
        int offset = 0;
        graphics.setColor(color);
        if ((anchor & 4) != 4) {
            for (int i = 0; i < end; ++i) {
                offset += charWidth(fontIndex, buffer.charAt(i)) + 0;
            }

            x = alignX(x, offset - 0, anchor);
            offset = 0;
        }

        for (; index < end; ++index) {
            char ch = buffer.charAt(index);
            // Anchor 0 is treated by MIDP as top-left, which fits because x and y are already
            // resolved.
            graphics.drawChar(ch, x + offset, y, 0);
            offset += graphics.getFont().charWidth(ch);
        }

    }

    /**
     * Draws length chars of text from start; a length of 0 or less draws nothing. Unlike
     * drawBuffer, y always goes through anchorPosition, and alignment uses substringWidth in the
     * current font.
     */
    public final void drawStringRange(String text, int start, int length, int x, int y, int anchor) {
        if (length > 0) {
            int drawY = anchorPosition(y, anchor, fontIndex);
            int color = fontColors[fontIndex];
            if (color < 0) {
                color = clipX;
            }

            graphics.setColor(color);
            Graphics target = graphics;
            if ((anchor & 4) != 4) {
                x = alignX(x, substringWidth(fontIndex, text, start, length), anchor);
            }

            target.drawSubstring(text, start, length, x, drawY, 0);
        }

    }

    /**
     * Draws text with an optional one-pixel outline; null text draws nothing. The outline copies
     * are drawn first and the main text last in the font's color, so it stays on top. For example
     * alignment 20 (bits 4 and 16) draws copies at x-1 and x+1 before the text itself.
     */
    public final void drawString(String text, int x, int y, int anchor) {
        if (text != null) {
            int drawY = anchorPosition(y, anchor, fontIndex);
            if ((anchor & 4) != 4) {
                x = alignX(x, stringWidth(fontIndex, text), anchor);
            }

            int color;
            if (alignment != 0) {
                // outline pass, one offset copy per set bit
                if (clipWidth >= 0) {
                    color = clipWidth;
                } else {
                    color = clipY;
                }

                graphics.setColor(color);
                if ((alignment & 4) != 0) {
                    graphics.drawString(text, x - 1, drawY, 0);
                }

                if ((alignment & 16) != 0) {
                    graphics.drawString(text, x + 1, drawY, 0);
                }

                if ((alignment & 32) != 0) {
                    graphics.drawString(text, x, drawY - 1, 0);
                }

                if ((alignment & 64) != 0) {
                    graphics.drawString(text, x, drawY + 1, 0);
                }
            }

            color = fontColors[fontIndex];
            if (color < 0) {
                color = clipX;
            }

            graphics.setColor(color);
            graphics.drawString(text, x, drawY, 0);
        }

    }

    /**
     * Draws a sprite with a transform; transform 0 goes to the four-argument drawSprite. Otherwise
     * the frame from spriteRefs may be swapped, together with the transform, through frameMap and
     * the per-transform tables; then the image comes from getOrLoad and either a trimmed region or
     * the whole image is drawn, aligned by the frame's size.
     */
    public final void drawSprite(int spriteId, int x, int y, int anchor, int transform) {
        if (transform != 0) {
            int frame = spriteRefs[spriteId];
            int mappedIndex = frame - dynamicStart;
            if (mappedIndex >= 0) {
                // Entries in frameMap come in pairs: [2k] is an index into the per-transform
                // tables and [2k+1] is the frame to draw instead. A negative mappedIndex keeps the
                // spriteRefs frame and the caller's transform.
                int tableIndex = frameMap[mappedIndex << 1];
                frame = frameMap[(mappedIndex << 1) + 1];
                // The requested transform picks the table and its entry replaces the transform;
                // any value outside 1 to 7 becomes 0.
                switch (transform) {
                    case 0:
                        transform = flagTable[tableIndex];
                        break;
                    case 1:
                        transform = cellHeights[tableIndex];
                        break;
                    case 2:
                        transform = cellWidths[tableIndex];
                        break;
                    case 3:
                        transform = charWidths[tableIndex];
                        break;
                    case 4:
                        transform = borderSizes[tableIndex];
                        break;
                    case 5:
                        transform = charOffsets[tableIndex];
                        break;
                    case 6:
                        transform = groupMembers[tableIndex];
                        break;
                    case 7:
                        transform = charIndices[tableIndex];
                        break;
                    default:
                        transform = 0;
                        break;
                }
            }

            int slot = mapIndex(spriteId);
            int record = frame - staticCount;
            Object source = getOrLoad(slot, spriteId, currentState);
            int drawWidth = frameWidth(spriteId);
            int frameH = frameHeight(spriteId);
            int drawHeight;
            // rotated transforms swap width and height
            if (transform != 5 && transform != 6 && transform != 7 && transform != 4) {
                drawHeight = frameH;
            } else {
                drawHeight = drawWidth;
                drawWidth = frameH;
            }

            // A negative record means the frame has no frameData entry, so the whole image is drawn.
            if (record >= 0) {
                Image image = (Image) source;
                // Offsets start at 0, which is what transform 0 or any value not listed below
                // keeps.
                this.bounds[1] = 0;
                this.bounds[0] = 0;
                int offsetX = this.bounds[0];
                int offsetY = this.bounds[1];
                // Each frame record has 9 shorts in frameData: +1/+2 are the source x/y, +3/+4 the
                // trimmed width/height, and +5/+6 the trim offsets. For example, record 3 starts at
                // index 27.
                int base = record * 9;
                // Moves the trimmed region to where it falls inside the full frame after the
                // transform. Without this, mirrored or rotated frames would be drawn shifted by
                // their trim offsets.
                switch (transform) {
                    case 1:
                        offsetX = -frameData[base + 5];
                        offsetY = drawHeight - frameData[base + 4] + frameData[base + 6];
                        break;
                    // Example with a 32-wide frame, a 20-wide trimmed region and a trim x of 4:
                    // offsetX = 32 - 20 + 4 = 16, and offsetY is minus the trim y.
                    case 2:
                        offsetX = drawWidth - frameData[base + 3] + frameData[base + 5];
                        offsetY = -frameData[base + 6];
                        break;
                    case 3:
                        offsetX = drawWidth - frameData[base + 3] + frameData[base + 5];
                        offsetY = drawHeight - frameData[base + 4] + frameData[base + 6];
                        break;
                    case 4:
                        // For transforms 4 to 7 the trim x/y and width/height trade places,
                        // matching the swapped drawWidth and drawHeight.
                        offsetX = -frameData[base + 6];
                        offsetY = -frameData[base + 5];
                        break;
                    case 5:
                        offsetX = drawWidth - frameData[base + 4] + frameData[base + 6];
                        offsetY = -frameData[base + 5];
                        break;
                    case 6:
                        offsetX = -frameData[base + 6];
                        offsetY = drawHeight - frameData[base + 3] + frameData[base + 5];
                        break;
                    case 7:
                        offsetX = drawWidth - frameData[base + 4] + frameData[base + 6];
                        offsetY = drawHeight - frameData[base + 3] + frameData[base + 5];
                        break;
                    default:
                        break;
                }

                this.bounds[0] = offsetX;
                this.bounds[1] = offsetY;
                // The source rectangle is the record's x, y, width and height; the destination is
                // the anchor-aligned frame position plus the offsets stored in bounds.
                drawImageRegion(image, frameData[base + 1], frameData[base + 2], frameData[base + 3], frameData[base + 4], transform, alignX(x, drawWidth, anchor) + this.bounds[0], alignY(y, drawHeight, anchor) + this.bounds[1]);
                return;
            }

            Image image = (Image) source;
            // Without a record the whole image is drawn, but it is still aligned by frameWidth and
            // frameHeight rather than the image's own size.
            drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, alignX(x, drawWidth, anchor), alignY(y, drawHeight, anchor));
            return;
        }

        drawSprite(spriteId, x, y, anchor);
    }
}
