/*
 * A list row of one of eight kinds (see the comment on kind): labels, wrapped text, choice
 * selectors, label–value switches, separators, images, a stage/race progress grid and spacers.
 * Each row is built by a static factory, which assigns text and calls setFont, then sized with
 * measure(width), advanced once per frame with animate(delta), and painted with draw(g, x, y).
 * measure must run before draw for wrapped text, which needs lineEnds, and for the grid, which
 * needs cellWidth. The line-break buffer scratchPositions and the blink clock blinkStartTime are
 * static, so every instance shares them.
 */
package unnamed;

public final class UiElement
{
	/**
	 * Alignment defaults to 4 for factories that take no alignment.
	 */
	private UiElement(int kind)
	{
		this(kind, 4);
	}
	
	public final boolean isWrappedText()
	{
		if (kind == 1)
			return true;
		
		return false;
	}
	
	public final boolean isSwitch()
	{
		if (kind == 3)
			return true;
		
		return false;
	}
	
	/**
	 * Caches the font's line height. Factories call this only after assigning text and, for
	 * switches, suffix, because it measures both.
	 */
	private final void setFont(int font)
	{
		lineHeight = Painter.getLineHeight(font);
		Painter.stringWidth(font, text);
		
		this.font = font;
		
		if (kind == 3)
			suffixWidth = Painter.stringWidth(font, suffix);
	}
	
	/**
	 * lineHeight stays -1 until setFont runs. Each factory calls it, so measure never sees -1 for
	 * kinds 0 to 3.
	 */
	private UiElement(int kind, int align)
	{
		this.kind = kind;
		alignment = align;
		offset = 0;
		suffix = null;
		text = null;
		lineHeight = -1;
		entries = null;
		choices = null;
		selectedIndex = 0;
	}
	
	/**
	 * Choices are resolved from the string table now. They are only copied into choices on the
	 * first selectNext or draw, so a choice added after that is not shown.
	 */
	public final void addChoice(int textId)
	{
		if (entries == null)
			entries = new ObjectVector();
		
		entries.addElement(StringTable.getString(textId));
	}
	
	public final boolean hasPreviousChoice()
	{
		if (selectedIndex > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Only selectors move. The index is clamped at 0.
	 */
	public final void selectPrevious()
	{
		if (kind != 2)
			return;
		
		if (--selectedIndex < 0)
			selectedIndex = 0;
	}
	
	/**
	 * Clamped at the last choice. With 3 choices, index 2 stays at 2.
	 */
	public final void selectNext()
	{
		if (kind != 2)
			return;
		
		ensureChoices();
		
		if (++selectedIndex >= choices.length)
			selectedIndex = choices.length - 1;
	}
	
	/**
	 * Kinds 0, 2 and 3 can take focus. Separators, images, wrapped text, the grid and spacers
	 * cannot.
	 */
	public final boolean isSelectable()
	{
		switch (kind)
		{
		case 0:
		case 2:
		case 3:
			return true;
		
		default:
			return false;
		}
	}
	
	/**
	 * Stores the row width and works out height for the kind. Kind 7 keeps the height set by
	 * createSpacer.
	 */
	public final void measure(int w)
	{
		width = w;
		
		switch (kind)
		{
		case 0:
		case 2:
			// The height is the average of frames 180 and 212, raised to the line height. For
			// example, frames of 20 and 30 give 25, which becomes 28 if lineHeight is 28.
			height = (Painter.frameHeight(180) + Painter.frameHeight(212)) >> 1;
			height = (height < lineHeight) ? lineHeight : height;
		break;
		
		case 1:
			int start, length;
			int i = start = 0;
			int cursor = 0;
			int lines = 0;
			String str = text;
			
			for (length = str.length(); start < length; cursor += lineHeight)
			{
				// Room for text is the width minus both side paddings. While the line still lies
				// beside the icon, that is, above its height plus twice the top padding, the icon
				// width and one more margin are taken off too.
				i = w - rightPadding - margin;
				
				if (iconIndex != -1)
				{
					if (cursor < Painter.frameHeight(iconIndex) + (topPadding << 1))
						i -= margin + Painter.frameWidth(iconIndex);
				}
				
				start = Painter.findLineBreak(str, start, font, i);
				// Records each line's end index in the shared 100-entry buffer. draw reads these
				// back from lineEnds instead of wrapping again.
				scratchPositions[lines++] = start;
				
				// Moves start to where the next line begins after the break.
				start = StringTable.findLineEnd(str, start);
			}
			
			lineEnds = new int[lines];
			System.arraycopy(scratchPositions, 0, lineEnds, 0, lines);
			
			// cursor has grown by lineHeight once per line. So 3 lines of height 12 with padding 5
			// and 5 give 46.
			height = cursor + (topPadding + bottomPadding);
			
			// A row with an icon is never shorter than the icon plus one margin.
			if (!(iconIndex == -1 || height >= Painter.frameHeight(iconIndex) + margin))
				height = Painter.frameHeight(iconIndex) + margin;
		break;
		
		case 3:
			height = lineHeight;
		break;
		
		case 4:
			offset = (height - 2) >> 1;
		break;
		
		case 5:
			height = Painter.frameHeight(imageId);
		break;
		
		case 6:
			// Seven columns each take cellWidth plus a 2-pixel gap, after a 2-pixel start, which
			// is 16 pixels of gaps in total. Width 240 gives (240 - 16) / 7 = 32.
			cellWidth = (w - 16) / 7;
			int maxCells = stageRaceCounts[0];
			
			int group = 1;
			while (group < 7)
			{
				if (stageRaceCounts[group] > maxCells)
					maxCells = stageRaceCounts[group];
				
				group++;
			}
			
			// The height is the header font height plus 4 pixels for each cell in the tallest
			// column. With the fixed stageRaceCounts, that is 4 cells, or 16 pixels.
			height = Painter.getLineHeight(1) + 4 * maxCells;
		break;
		
		default:
		}
	}
	
	/**
	 * Only kind 0 runs the bounce. Kinds 0 and 2 tick their focus animator every frame, whether it
	 * is drawn or not.
	 */
	public final void animate(int delta)
	{
		switch (kind)
		{
		case 0:
			if (animating)
			{
				// The bounce has two phases. First all characters fly out to maxLimit. When every
				// one has arrived, reversing starts and brings each back to its own limit.
				animating = advanceAnimation(1, delta);
				
				if (!animating)
					reversing = true;
				
			}
			else if (reversing)
			{
				reversing = advanceAnimation(-1, delta);
			}
			
			animator.advance(delta);
		break;
		
		case 2:
			animator.advance(delta);
		break;
		
		default:
		}
	}
	
	/**
	 * Moves each character by its own velocity. A character that reaches or passes its target is
	 * pinned there. Returns false once all characters are pinned, so a string with no characters
	 * ends on the first call.
	 */
	private boolean advanceAnimation(int direction, int delta)
	{
		int done = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			// The step is velocity times delta over 1024. For example, 700 * 16 >> 10 = 10
			// pixels.
			bounceOffsets[i] += (direction * velocities[i] * delta) >> 10;
			
			// Multiplying by direction makes one comparison work both ways. Going forward, offset
			// < maxLimit means not yet there. Going back, offset > limits[i] means not yet there.
			if (direction * bounceOffsets[i] < direction * (direction > 0 ? maxLimit : limits[i]))
				continue;
			
			done++;
			bounceOffsets[i] = direction > 0 ? maxLimit : limits[i];
		}
		
		if (done == text.length())
			return false;
		
		return true;
	}
	
	/**
	 * Takes a one-time array copy of entries. It throws if no choice was ever added.
	 */
	private void ensureChoices()
	{
		if (choices == null)
		{
			choices = new String[entries.size];
			entries.copyInto(choices);
		}
	}
	
	private void applyFocusColors(Painter g)
	{
		// An offset above 0 gives outline colour 0 and palette key -1. Otherwise the element's
		// own palette key is used. For kinds 0, 2 and 3, offset is only set by outside code, since
		// measure() writes it only for kind 4.
		if (offset > 0)
		{
			g.outlineColor = 0;
			g.paletteKey = -1;
			
		}
		else
		{
			g.outlineColor = 14378797;
			g.paletteKey = paletteKey;
		}
	}
	
	public final void draw(Painter g, int x, int y)
	{
		switch (kind)
		{
		case 0:
			int cx = 0;
			// y moves to the row's vertical middle, and every kind 0 and 2 element is placed from
			// there.
			y += height >> 1;
			
			if (!animating && !reversing)
			{
				g.setFont(font);
				applyFocusColors(g);
				
				cx = x;
				int anchor = alignment;
				// The icon sits three quarters of frame 180's width from cx. For a 16-pixel frame
				// that is 12, so the text starts 24 pixels in.
				int iconOffset = Painter.frameWidth(180) * 3 >> 2;
				
				switch (alignment)
				{
				case 1:
					cx += width >> 1;
				break;
				
				case 8:
					cx += width;
					// With right alignment, cx is the right edge, so the icon and text offsets
					// count leftwards.
					iconOffset = -iconOffset;
				break;
				
				default:
				}
				
				if (offset > 0)
				{
					animator.draw(g, cx + iconOffset, y - (Painter.frameHeight(180) >> 1));
					
				}
				else
				{
					g.drawFrame(180, cx + iconOffset, y, 3);
				}
				
				// A label whose text equals string 181 blinks. It shows for 1000 ms and is hidden
				// until 1500 ms, then the cycle restarts. The clock is static, so all such labels
				// blink together.
				if (text.equals(cursorText))
				{
					long blinkTime;
					
					if (blinkStartTime == 0)
					{
						blinkStartTime = System.currentTimeMillis();
					}
					
					if ((blinkTime = System.currentTimeMillis() - blinkStartTime) <= 1000)
					{
						// iconOffset is the icon's distance from cx. It is added twice, so the text
						// sits past the icon.
						g.drawString(text, cx + iconOffset + iconOffset, y, anchor | 2);
						
					}
					else if (blinkTime >= 1500)
					{
						blinkStartTime = System.currentTimeMillis();
					}
				}
				else
				{
					g.drawString(text, cx + iconOffset + iconOffset, y, anchor | 2);
				}
				
			}
			else
			{
				g.setFont(font);
				// During the bounce, each character is drawn alone at its absolute offset from
				// bounceOffsets. x is not used here.
				charBuffer = text.toCharArray();
				
				for (int i = 0; i < text.length(); i++)
					g.drawChars(charBuffer, i, 1, bounceOffsets[i], y, 10);
			}
		break;
		
		case 1:
			int line, start = line = 0;
			int cursor = 0;
			
			String str = text;
			int length = str.length();
			
			g.setFont(font);
			g.paletteKey = paletteKey;
			
			// The clip rectangle, shrunk by the paddings, decides which lines and whether the icon
			// are visible.
			int ty = g.getClipY() + topPadding;
			int by = g.getClipY() + g.getClipHeight() - bottomPadding;
			
			// The icon is drawn only when its top is not above the clip's top band.
			if (!(iconIndex == -1 || y + topPadding < ty))
				g.drawFrame(iconIndex, x + margin, y + topPadding, 20);
			
			// Repeats measure's wrapping steps, so each line's width and icon indent match the
			// break indices stored in lineEnds.
			for (; start < length; cursor += lineHeight)
			{
				cx = margin;
				int avail = width - rightPadding - margin;
				
				if (iconIndex != -1)
				{
					if (cursor < Painter.frameHeight(iconIndex) + (topPadding << 1))
					{
						avail -= margin + Painter.frameWidth(iconIndex);
						cx += margin + Painter.frameWidth(iconIndex);
					}
				}
				
				int end = lineEnds[line++];
				int anchor;
				
				switch (alignment)
				{
				case 1:
					anchor = 17;
					cx += avail >> 1;
				break;
				
				case 8:
					anchor = 24;
					cx += avail;
				break;
				
				default:
					anchor = 20;
				}
				
				// only lines fully inside the clip are drawn
				if (y + topPadding + cursor >= ty && y + topPadding + cursor + lineHeight <= by)
					g.drawSubstring(str, start, end - start, x + cx, y + topPadding + cursor, anchor);
				
				// The next line starts after the break, just as in measure.
				start = StringTable.findLineEnd(str, end);
			}
			
			// Resets the palette key so the next element does not draw with this one's colours.
			g.paletteKey = -1;
		break;
		
		case 2:
			ensureChoices();
			g.setFont(font);
			applyFocusColors(g);
			y += height >> 1;
			
			switch (alignment)
			{
			case 1:
			case 4:
				if (offset > 0)
				{
					animator.draw(g, x + (Painter.frameWidth(180) * 3) / 4, y - (Painter.frameHeight(180) >> 1));
					
				}
				else
				{
					g.drawFrame(180, x + (Painter.frameWidth(180) * 3) / 4, y, 3);
				}
				
				g.drawString(text, x + (Painter.frameWidth(180) * 3) / 2, y, 6);
				
				// The choice area starts at half the width plus a seventh. Width 240 gives 120 +
				// 34 = 154.
				cx = (width >> 1) + width / 7;
				
				// The left arrow (frame 181) appears only if an earlier choice exists. The right
				// arrow (frame 182) appears only if a later one exists.
				if (selectedIndex > 0)
					g.drawFrame(181, cx, y, 6);
				
				cx += Painter.frameWidth(181);
				
				String choice = choices[selectedIndex];
				g.drawString(choice, cx, y, 6);
				
				cx += Painter.stringWidth(font, choice);
				
				if (selectedIndex < choices.length - 1)
					g.drawFrame(182, cx, y, 6);
				
				g.outlineColor = 0;
			break;
			
			case 8:
				// The right-aligned layout mirrors the one above from the right edge. The arrows
				// are placed from width / 2 leftwards, the right arrow first.
				g.drawFrame(0, x + width - (Painter.frameWidth(180) * 3) / 4, y - (height >> 1), 24);
				g.drawString(text, x + width - (Painter.frameWidth(180) * 3) / 2, y, 10);
				
				cx = width >> 1;
				
				if (selectedIndex < choices.length - 1)
					g.drawFrame(182, cx, y, 10);
				
				cx -= Painter.frameWidth(182);
				
				String shownChoice = choices[selectedIndex];
				g.drawString(shownChoice, cx, y, 10);
				
				cx -= Painter.stringWidth(font, shownChoice);
				
				if (selectedIndex > 0)
					g.drawFrame(181, cx, y, 10);
				
				g.outlineColor = 0;
			break;
			
			default:
				g.outlineColor = 0;
			}
		break;
		
		case 3:
			g.setFont(font);
			applyFocusColors(g);
			
			// scrollRange is -1 before the first draw measures it, 0 when the text fits, and the
			// scroll extent when it does not.
			if (scrollRange > 0)
			{
				// The offset moves scrollStep pixels per draw. At each end it is clamped, the time
				// is noted and the direction flips, so the text waits 1000 ms at each end.
				// scrollTime starts at 0, so the first pass begins at once.
				if (System.currentTimeMillis() - scrollTime > 1000)
				{
					scrollOffset += scrollStep;
					
					if (scrollOffset > scrollRange)
					{
						scrollOffset = scrollRange;
						scrollTime = System.currentTimeMillis();
						scrollStep = -scrollStep;
						
					}
					else if (scrollOffset < 0)
					{
						scrollOffset = 0;
						scrollTime = System.currentTimeMillis();
						scrollStep = -scrollStep;
					}
				}
				
				// The clip is saved so it can be restored after the text is drawn inside the
				// narrowed scroll window.
				int oleft = g.getClipX();
				int otop = g.getClipY();
				int owidth = g.getClipWidth();
				int oheight = g.getClipHeight();
				
				g.setClip(scrollLeft, otop, scrollRight, oheight);
				
				// Text up to and including the first dot is drawn fixed at x + 5. Only the rest
				// scrolls.
				if (dotIndex > 0)
				{
					g.drawString(text.substring(dotIndex), scrollLeft - scrollOffset, y, 20);
					g.setClip(oleft, otop, owidth, oheight);
					g.drawString(text.substring(0, dotIndex), x + 5, y, 20);
					
				}
				else
				{
					g.drawString(text, scrollLeft - scrollOffset, y, 20);
					g.setClip(oleft, otop, owidth, oheight);
				}
				
			}
			else if (scrollRange == 0)
			{
				g.drawString(text, x + 5, y, 20);
			}
			else
			{
				// first draw: work out whether the text needs to scroll
				if ((scrollRange = Painter.stringWidth(font, text)
						- (width - 5 - 5 - (reservedWidth > 0 ? reservedWidth : Painter.stringWidth(font, suffix)))) < 0)
					scrollRange = 0;
				else
				{
					// The overflow is text width minus room, where room is width minus 10 minus
					// the suffix or reserved width. Text 150 wide in a row of width 120 with a
					// 30-pixel suffix gives 150 - 80 = 70, plus x. On this first call only the
					// suffix is drawn.
					scrollRange += x;
					dotIndex = text.indexOf(".");
					scrollLeft = x + 5;
					scrollRight = width - 5 - 5 - (reservedWidth > 0 ? reservedWidth : Painter.stringWidth(font, suffix));
					
					if (dotIndex > 0)
					{
						// The index moves past the dot, so the fixed part keeps the dot, and the
						// scroll window is narrowed by that part's width.
						dotIndex++;
						
						scrollLeft += Painter.stringWidth(font, text.substring(0, dotIndex));
						scrollRight -= Painter.stringWidth(font, text.substring(0, dotIndex));
					}
				}
			}
			
			// A positive reservedWidth sets a fixed column start for the suffix. Otherwise the
			// suffix is anchored to the right edge, 5 pixels in.
			if (reservedWidth > 0)
				g.drawString(suffix, x + width - 5 - reservedWidth, y, 20);
			else
				g.drawString(suffix, x + width - 5, y, 24);
			
			g.paletteKey = -1;
		break;
		
		case 4:
			// A 2-pixel white line is drawn, inset 2 pixels on each side, at offset below y.
			g.fillMode = 1;
			g.fillColor = 16777215;
			g.drawBox(x + 2, y + offset, width - 4, 2);
		break;
		
		case 5:
			g.drawFrame(imageId, x + (width >> 1), y + (height >> 1), 3);
		break;
		
		case 6:
			g.color = 7631491;
			g.fillMode = 3;
			g.setFont(1);
			int cellX = x + 2;
			
			for (int i = 0; i < 7; i++)
			{
				int cellY = y;
				// Column headers are strings 267 to 273, centred over each column, with 4-pixel
				// cells stacked below.
				g.drawString(StringTable.getString(267 + i), cellX + (cellWidth >> 1), cellY, 17);
				
				cellY += Painter.getLineHeight(1);
				
				for (int j = 0; j < stageRaceCounts[i]; j++)
				{
					int cellColor = 3815746;
					
					// Columns before the current stage are filled white. In the current stage,
					// cells before the current race are white and the current race's cell blinks green
					// every 250 ms.
					if (i < currentStage)
					{
						cellColor = 16777215;
					}
					else if (i == currentStage)
					{
						if (j < currentRace)
						{
							cellColor = 16777215;
						}
						else if (j == currentRace)
						{
							if (GameContext.getFrameTime() % 500 < 250)
								cellColor = 65280;
						}
					}
					
					g.fillColor = cellColor;
					g.drawRoundBox(cellX, cellY, cellWidth, 4, 4, 4);
					cellY += 4;
				}
				
				cellX += cellWidth + 2;
			}
		break;
		
		default:
		}
		
		// Every kind ends with outlineColor reset to 0 so it does not carry over to the next
		// element.
		g.outlineColor = 0;
	}
	
	/**
	 * Builds kind 0. The animator is made even when animated is false, because draw and animate
	 * use it whenever offset is positive.
	 */
	public static final UiElement createAnimatedText(int value, int key, int alignment, int font,
			boolean animated, int paletteKey)
	{
		UiElement re;
		(re = new UiElement(0, alignment)).value = value;
		re.text = StringTable.getString(key);
		re.setFont(font);
		re.paletteKey = paletteKey;
		
		if (animated)
		{
			re.animating = true;
			re.reversing = false;
			
			int length = re.text.length();
			re.bounceOffsets = new int[length];
			re.limits = new int[length];
			re.velocities = new int[length];
			
			// maxLimit is the screen width minus frame 180's width. The characters all gather
			// there first.
			int limit = re.maxLimit = Screen.getScreenWidth() - Painter.frameWidth(180);
			
			// Walking backwards, each limit is maxLimit minus the widths of that character and
			// every one after it. With maxLimit 200 and widths 8 and 7 for "AB", limits[1] is 193
			// and limits[0] is 185.
			for (int i = length - 1; i >= 0; i--)
			{
				re.bounceOffsets[i] = 0;
				
				limit -= Painter.charWidth(font, re.text.charAt(i));
				re.limits[i] = limit;
			}
			
			re.velocities[0] = 700;
			
			// Each velocity differs from the previous by the remainder of Random.nextInt() modulo
			// a fifth of it. From 700, that change is under 140 in size.
			for (int i = 1; i < length; i++)
				re.velocities[i] = re.velocities[i - 1] - Random.nextInt() % (re.velocities[i - 1] / 5);
		}
		
		re.animator = new AnimationPlayer(19, 1);
		re.animator.play(true);
		
		return re;
	}
	
	/**
	 * Stores the wrapped-text layout: left margin, right, top and bottom padding, and an icon
	 * frame, where -1 means no icon.
	 */
	private static UiElement createWrappedTextFull(String text,
			int font, int paletteKey, int icon, int left, int right,
			int top, int bottom)
	{
		UiElement re = new UiElement(1);
		re.text = text;
		re.setFont(font);
		re.paletteKey = paletteKey;
		re.margin = left;
		re.rightPadding = right;
		re.topPadding = top;
		re.bottomPadding = bottom;
		re.iconIndex = icon;
		
		return re;
	}
	
	/**
	 * The factories below chain down to this one. They fill in default padding 5, no icon (-1),
	 * palette key -1 and font 1.
	 */
	public static final UiElement createPaddedWrapped
	(String text, int font, int paletteKey,
	 int icon)
	{
		return createWrappedTextFull(text, font, paletteKey, icon, 5, 5, 5,
									 5);
	}
	
	public static final UiElement createWrapped(String text,
			int font, int paletteKey)
	{
		return createPaddedWrapped(text, font, paletteKey, -1);
	}
	
	public static final UiElement createWrappedSimple(String text,
			int font)
	{
		return createWrapped(text, font, -1);
	}
	
	public static final UiElement createWrappedFromKey(int key,
			int font)
	{
		return
			createWrappedSimple
			(StringTable.getString(key), font);
	}
	
	public static final UiElement createDefaultWrapped(String text)
	{
		return createWrappedSimple(text, 1);
	}
	
	public static final UiElement createDefaultWrappedFromKey(int key)
	{
		return
			createDefaultWrapped(StringTable.getString(key));
	}
	
	public static final UiElement createSelector(int value, int key,
			int alignment, int font, int paletteKey)
	{
		UiElement sel;
		(sel = new UiElement(2, alignment)).value = value;
		sel.text = StringTable.getString(key);
		sel.setFont(font);
		sel.paletteKey = paletteKey;
		sel.animator = new AnimationPlayer(19, 1);
		sel.animator.play(true);
		
		return sel;
	}
	
	public static final UiElement createSwitchFromKey(int key,
			String suffix, int font, int paletteKey)
	{
		return createSwitch(StringTable.getString(key), suffix, font, paletteKey);
	}
	
	public static final UiElement createSwitch(String text,
			String suffix, int font, int paletteKey)
	{
		UiElement s = new UiElement(3);
		s.text = text;
		s.suffix = suffix;
		s.setFont(font);
		s.paletteKey = paletteKey;
		
		return s;
	}
	
	/**
	 * The size is taken from the frame. measure later replaces width with the row width.
	 */
	public static final UiElement createImage(int id)
	{
		UiElement im;
		(im = new UiElement(5)).imageId = id;
		im.height = Painter.frameHeight(id);
		im.width = Painter.frameWidth(id);
		
		return im;
	}
	
	/**
	 * Kind 7 draws nothing and keeps this height through measure.
	 */
	public static final UiElement createSpacer(int h)
	{
		UiElement sp;
		(sp = new UiElement(7)).height = h;
		sp.width = 0;
		
		return sp;
	}
	
	/**
	 * Uses centre alignment. The stage and race pick which cells draw white or blink.
	 */
	public static final UiElement createProgressGrid(int stage,
			int race)
	{
		UiElement cg;
		(cg = new UiElement(6, 1)).currentStage =
			stage;
		
		cg.currentRace = race;
		return cg;
	}
	
	// 0 animated label, 1 wrapped text, 2 selector, 3 label with value,
	// 4 separator line, 5 image, 6 grid, 7 spacer
	private final int kind;
	private int width;
	public int height;
	private int alignment;
	public int offset;
	public int suffixWidth;
	public int reservedWidth = 0;
	private AnimationPlayer animator;
	/**
	 * Stays Integer.MIN_VALUE unless createAnimatedText or createSelector stores a value.
	 */
	public int value = Integer.MIN_VALUE;
	private String text;
	private int lineHeight;
	private int font;
	private int margin;
	private int rightPadding;
	private int topPadding;
	private int bottomPadding;
	private int iconIndex;
	public int selectedIndex;
	private ObjectVector entries;
	private String[] choices;
	private String suffix;
	private int scrollOffset = 0;
	private int scrollRange = -1;
	private int scrollStep = 2;
	private long scrollTime = 0L;
	/**
	 * This is the index just past the first dot once measured, or -1 or 0 when the text has no dot
	 * after its start.
	 */
	private int dotIndex = -1;
	private int scrollLeft = 0;
	private int scrollRight = 0;
	private int paletteKey;
	private int imageId;
	private int[] bounceOffsets;
	private int[] limits;
	private int maxLimit;
	private boolean animating;
	private boolean reversing;
	private int[] velocities;
	/**
	 * All instances share this buffer. One wrapped element can record up to 100 line ends.
	 */
	private static final int[] scratchPositions = new int[100];
	public int[] lineEnds;
	public char[] charBuffer;
	private static long blinkStartTime;
	private static final String cursorText =
		StringTable.getString(181);
	/**
	 * The number of race cells in each of the seven stage columns. measure takes the tallest one
	 * to set the grid height.
	 */
	private final int[] stageRaceCounts = new int[]
	{ 2, 2, 3, 3, 4, 4,
	  4
	};
	private int cellWidth;
	private int currentStage;
	private int currentRace;
	
}
