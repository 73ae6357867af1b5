package unnamed;

/*
 * A single element of a menu screen. The "kind" field selects how the element lays itself out and draws:
 * 0 caption with a bullet icon, optionally sliding in letter by letter, 1 wrapped text, 2 option selector,
 * 3 label with a value, 4 separator line, 5 icon, 6 progress grid, 7 spacer.
 */
public final class Widget
{
	static
	{
		int[] barColours = {2736640, 16764416, 16742912, 16188416, 0};
	}

	/* Selects layout and drawing behaviour, see the class comment. */
	private final int kind;
	/* Height computed by layout. */
	public int height;
	/* Width given to layout. */
	private int width;
	/* Column offset of a label's value text; 0 right-aligns the value. */
	public int padding = 0;
	/* Vertical offset of a separator line; for other kinds a positive value marks the widget as highlighted. */
	public int yOffset;
	/* Text anchor: 1 centre, 4 left, 8 right. */
	private int align;
	/* Caption text. */
	private String text;
	/* Font used for the text. */
	private int fontSize;
	/* Pixel width of the value text of a label. */
	public int valueWidth;
	/* Identifier reported for this widget. */
	public int code = Integer.MIN_VALUE;
	/* Line height of the font in pixels. */
	private int lineHeight;
	/* Image drawn beside wrapped text, -1 if none. */
	private int markerId;
	/* Text colour, -1 for the default. */
	private int colour;
	/* Animation drawn in place of the bullet icon when highlighted. */
	private AnimatedSprite border;
	/* Image shown by an icon widget. */
	private int iconId;
	/* Horizontal gap around wrapped text and its marker. */
	private int gap;
	/* Index of the selected option. */
	public int selected;
	/* Right margin of wrapped text. */
	private int rightMargin;
	/* Top margin of wrapped text. */
	private int padTop;
	/* Options added to a selector. */
	private StringList options;
	/* Bottom margin of wrapped text. */
	private int padBottom;
	/* Value text shown by a label. */
	private String valueText;
	/* Options of a selector as an array. */
	private String[] items;
	/* Current x position of each caption letter while it slides. */
	private int[] charOffsets;
	/* Whether the caption letters are sliding out. */
	private boolean animating;
	/* Resting x position of each caption letter. */
	private int[] minOffsets;
	/* Whether the caption letters are sliding back into place. */
	private boolean reversing;
	/* Sliding speed of each caption letter. */
	private int[] speeds;
	/* Position the caption letters slide out to. */
	private int maxOffset;
	/* Shared buffer for line ends while wrapping text. */
	private static final int[] lineWidths = new int[100];
	/* Caption characters, drawn one at a time while sliding. */
	public char[] chars;
	/* End position of each wrapped line. */
	public int[] lineEnds;

	public final boolean isWrapped()
	{
		return kind == 1;
	}

	public final boolean isLabel()
	{
		return kind == 3;
	}

	private final void applyFont(int fontSize)
	{
		this.lineHeight = Painter.fontHeight(fontSize);
		Painter.stringWidth(fontSize, text);
		this.fontSize = fontSize;
		// Only labels have value text to measure.
		if (kind == 3)
		{
			this.valueWidth = Painter.stringWidth(this.fontSize, valueText);
		}
	}

	private Widget(int kind)
	{
		this(kind, 4);
	}

	private Widget(int kind, int align)
	{
		this.kind = kind;
		this.align = align;
		this.yOffset = 0;
		this.valueText = null;
		this.text = null;
		this.lineHeight = -1;
		this.options = null;
		this.items = null;
		this.selected = 0;
	}

	public final void addOption(int stringId)
	{
		if (this.options == null)
		{
			this.options = new StringList();
		}
		this.options.add(Texts.get(stringId));
	}

	public final boolean hasSelectionBefore()
	{
		return (this.selected > 0);
	}

	public final void selectPrevious()
	{
		if (this.kind != 2)
		{
			return;
		}
		this.selected--;
		// Clamped at the first option, so extra presses do nothing.
		if (this.selected < 0)
		{
			this.selected = 0;
		}
	}

	public final void selectNext()
	{
		if (this.kind != 2)
		{
			return;
		}
		// The array is built once, so options added after the first selectNext or draw never
		// appear. A selector needs at least one option by then.
		ensureItems();
		this.selected++;
		if (this.selected >= this.items.length)
		{
			this.selected = this.items.length - 1;
		}
	}

	/**
	 * Captions, selectors and labels take selection. Wrapped text and every other kind do not.
	 */
	public final boolean isSelectable()
	{
		switch (this.kind)
		{
			case 0:
			case 2:
			case 3:
				return true;

			case 1:
			default:
				return false;
		}
	}

	public final void layout(int width)
	{
		this.width = width;
		switch (this.kind)
		{
			case 0:
			case 2:
				// The mean of the two image heights, but never less than one text line.
				this.height = (Painter.imageHeight(340) + Painter.imageHeight(482)) >> 1;
				this.height = (this.height < this.lineHeight ? this.lineHeight : this.height);
				break;
			case 1:
				String content = this.text;
				int position = 0;
				int index = 0;
				int contentLength = content.length();
				int y = 0;
				int count = 0;
				while (position < contentLength)
				{
					// This narrowing must match the one in draw exactly. Otherwise lineEnds would
					// not fit the widths the lines are drawn at.
					int availableWidth = width - this.rightMargin - this.gap;
					// Lines narrow to make room for the marker only while they are still beside
					// it, within its height plus twice the top margin.
					if (this.markerId != -1 && y < Painter.imageHeight(this.markerId) + (this.padTop << 1))
					{
						availableWidth -= this.gap + Painter.imageWidth(this.markerId);
					}
					index = Painter.lineBreak(content, position, this.fontSize, availableWidth);
					// The shared buffer holds 100 line ends, so the text must wrap to at most 100
					// lines.
					lineWidths[count++] = index;
					position = Texts.nextLineStart(content, index);
					y += this.lineHeight;
				}
				this.lineEnds = new int[count];
				System.arraycopy(lineWidths, 0, this.lineEnds, 0, count);
				this.height = y + (this.padTop + this.padBottom);
				// A widget with a marker is always at least as tall as the marker. In that case
				// the marker height plus the gap replaces the text height.
				if (this.markerId != -1 && this.height < Painter.imageHeight(this.markerId))
				{
					this.height = Painter.imageHeight(this.markerId) + this.gap;
				}
				break;
			case 3:
				this.height = this.lineHeight;
				break;
			case 4:
				// Centres the 2-pixel line within a height that layout does not set for this kind.
				this.yOffset = (this.height - 2) >> 1;
				break;
			case 5:
				this.height = Painter.imageHeight(this.iconId);
				break;
			case 6:
				// Seven columns, with 4 pixels before the first and 4 after each, use 32 pixels of
				// spacing. Width 200 gives (200 - 32) / 7 = 24 per column.
				this.segmentSize = (width - 32) / 7;
				int j = 0;
				for (int i = 1; i < 7; ++i)
				{
					if (segmentWidths[i] > segmentWidths[j])
					{
						j = i;
					}
				}
				int lineHeight = Painter.fontHeight(1);
				// Sized for the tallest column. For 4 cells this is 2 * 5 + 7 * 4 = 38 pixels plus
				// the header line.
				this.height = 2 * (segmentWidths[j] + 1) + 7 * segmentWidths[j] + lineHeight;
				break;
			default:
				break;
		}
	}

	public final void update(int delta)
	{
		switch (this.kind)
		{
			case 0:
				if (this.animating)
				{
					// Once every letter has reached maxOffset, the letters start sliding back. The
					// caption is drawn statically only after both phases have ended.
					this.animating = stepScroll(1, delta);
					if (!this.animating)
					{
						this.reversing = true;
					}
				}
				else if (this.reversing)
				{
					this.reversing = stepScroll(-1, delta);
				}
				// Only kinds 0 and 2 create a border, so only they update it.
				this.border.update(delta);
				break;
			case 2:
				this.border.update(delta);
				break;
			default:
				break;
		}
	}

	/* Moves each caption letter toward its target; returns false once all of them have arrived. */
	private boolean stepScroll(int direction, int dt)
	{
		int settledCount = 0;
		for (int index = 0; index < this.text.length(); ++index)
		{
			// The shift applies to the whole product, and scales the step by 1/1024. Speed 700
			// with delta 16 gives 11200 >> 10 = 10 pixels; sliding back gives -11200 >> 10 = -11,
			// because the shift rounds toward negative infinity.
			this.charOffsets[index] += direction * this.speeds[index] * dt >> 10;
			int lmt = (direction > 0) ? this.maxOffset : this.minOffsets[index];
			// Multiplying both sides by the direction lets one test cover both ways: reaching or
			// passing maxOffset going out, or minOffsets[index] coming back. An overshoot is
			// clamped to the target.
			if (direction * this.charOffsets[index] >= direction * lmt)
			{
				++settledCount;
				this.charOffsets[index] = (direction > 0) ? this.maxOffset : this.minOffsets[index];
			}
		}
		if (settledCount == this.text.length())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/* Copies the option list into an array the first time it is needed. */
	private void ensureItems()
	{
		if (this.items == null)
		{
			this.items = new String[this.options.size];
			this.options.copyInto(this.items);
		}
	}

	private void setBackground(Painter painter)
	{
		// A highlighted widget draws without shadow in the default colour. Otherwise it uses the
		// shadow and its own colour.
		if (this.yOffset > 0)
		{
			painter.shadowColor = 0;
			painter.textColor = -1;
		}
		else
		{
			painter.shadowColor = 8082743;
			painter.textColor = this.colour;
		}
	}

	/** Draws the widget with its top-left corner at (x, y). */
	public final void draw(Painter painter, int x, int y)
	{
		switch (this.kind)
		{
			case 0:
				int centerY = y + (this.height >> 1);
				if (!this.animating && !this.reversing)
				{
					painter.setFont(this.fontSize);
					this.setBackground(painter);
					int textX = x;
					int anchor = this.align;
					// Three quarters of the icon width. Right alignment negates it, so the icon
					// and text sit inside the right edge.
					int iconOffset = Painter.imageWidth(340) * 3 >> 2;
					switch (this.align)
					{
						case 1:
							textX += this.width >> 1;
							break;
						case 8:
							textX += this.width;
							iconOffset = -iconOffset;
							break;
						default:
							break;
					}

					if (this.yOffset > 0)
					{
						this.border.draw(painter, textX + iconOffset, centerY - (Painter.imageHeight(340) >> 1));
					}
					else
					{
						painter.drawImage(340, textX + iconOffset, centerY, 3);
					}

					if (this.scrollRange > 0)
					{
						// lastTick changes only when the scroll turns around. So the caption
						// pauses for one second at each end, then moves one pixel per draw call.
						if (System.currentTimeMillis() - this.lastTick > 1000L)
						{
							this.scrollPos += this.scrollStep;
							if (this.scrollPos > this.scrollRange)
							{
								this.scrollPos = this.scrollRange;
								this.lastTick = System.currentTimeMillis();
								this.scrollStep = -this.scrollStep;
							}
							else if (this.scrollPos < 0)
							{
								this.scrollPos = 0;
								this.lastTick = System.currentTimeMillis();
								this.scrollStep = -this.scrollStep;
							}
						}
						int clipX = painter.getClipX();
						int clipY = painter.getClipY();
						int clipW = painter.getClipWidth();
						int clipH = painter.getClipHeight();
						if (this.scrollForward)
						{
							// The clip keeps the scrolling caption on its own side of the bullet
							// icon. The old clip is restored once the text is drawn.
							painter.setClip(x, clipY, textX + iconOffset - (Painter.imageWidth(340) * 3 >> 2) - x, clipH);
						}
						else
						{
							painter.setClip(textX + iconOffset + (Painter.imageWidth(340) * 3 >> 2), clipY, this.width + x - (textX + iconOffset + (Painter.imageWidth(340) * 3 >> 2)), clipH);
						}

						// flashStart is static, so every widget showing this caption blinks in
						// step. The text shows for the first 1000 ms of each 1500 ms cycle and is
						// hidden for the rest.
						if (this.text.equals(blinkKey))
						{
							if (flashStart == 0L)
							{
								flashStart = System.currentTimeMillis();
							}

							long elapsed;
							if ((elapsed = System.currentTimeMillis() - flashStart) <= 1000L)
							{
								// The icon is centred at textX + iconOffset, and the text starts
								// another iconOffset further on. For left alignment that is 1.5
								// icon widths from textX. It scrolls the same way as the branches
								// below.
								painter.drawString(this.text, textX + iconOffset + iconOffset + (this.scrollForward ? this.scrollPos : -this.scrollPos), centerY, anchor | 2);
							}
							else if (elapsed >= 1500L)
							{
								flashStart = System.currentTimeMillis();
							}
						}
						else if (this.scrollForward)
						{
							painter.drawString(this.text, textX + iconOffset + iconOffset + this.scrollPos, centerY, anchor | 2);
						}
						else
						{
							painter.drawString(this.text, textX + iconOffset + iconOffset - this.scrollPos, centerY, anchor | 2);
						}

						painter.setClip(clipX, clipY, clipW, clipH);
					}
					else if (this.scrollRange == 0)
					{
						if (this.text.equals(blinkKey))
						{
							if (flashStart == 0L)
							{
								flashStart = System.currentTimeMillis();
							}

							long elapsed;
							if ((elapsed = System.currentTimeMillis() - flashStart) <= 1000L)
							{
								painter.drawString(this.text, textX + iconOffset + iconOffset, centerY, anchor | 2);
							}
							else if (elapsed >= 1500L)
							{
								flashStart = System.currentTimeMillis();
							}
						}
						else
						{
							painter.drawString(this.text, textX + iconOffset + iconOffset, centerY, anchor | 2);
						}
					}
					else
					{
						// First draw: work out how far the caption has to scroll to be seen in full.
						if (iconOffset > 0)
						{
							this.scrollForward = false;
						}

						if (this.scrollForward)
						{
							this.scrollRange = Painter.stringWidth(this.fontSize, this.text) - (textX + iconOffset - (Painter.imageWidth(340) * 3 >> 2));
							if (this.scrollRange < 0)
							{
								this.scrollRange = 0;
							}
							else
							{
								this.scrollRange += x;
							}
						}
						else
						{
							this.scrollRange = Painter.stringWidth(this.fontSize, this.text) + (Painter.imageWidth(340) * 3 >> 1) - this.width;
							if (this.scrollRange < 0)
							{
								this.scrollRange = 0;
							}
							else
							{
								this.scrollRange += x;
							}
						}
					}
				}
				else
				{
					painter.setFont(this.fontSize);
					this.chars = this.text.toCharArray();
					for (int index = 0; index < this.text.length(); ++index)
					{
						painter.drawChars(this.chars, index, 1, this.charOffsets[index], centerY, 10);
					}
				}
				break;
			case 1:
				String content = this.text;
				int start = 0;
				int contentLength = content.length();
				int lineY = 0;
				painter.setFont(this.fontSize);
				painter.textColor = this.colour;
				int top = painter.getClipY() + this.padTop;
				int bottom = painter.getClipY() + painter.getClipHeight() - this.padBottom;
				if (this.markerId != -1)
				{
					if (y + this.padTop >= top)
					{
						painter.drawImage(this.markerId, x + this.gap, y + this.padTop, 20);
					}
				}

				int line = 0;
				while (start < contentLength)
				{
					int lineX = this.gap;
					int availableWidth = this.width - this.rightMargin - this.gap;
					// Each line's start and width are recomputed exactly as in layout, and its end
					// is taken from lineEnds.
					if (this.markerId != -1 && lineY < Painter.imageHeight(this.markerId) + (this.padTop << 1))
					{
						availableWidth -= this.gap + Painter.imageWidth(this.markerId);
						lineX += this.gap + Painter.imageWidth(this.markerId);
					}

					int end = this.lineEnds[line++];
					int lineAnchor;
					switch (this.align)
					{
						case 1:
							lineAnchor = 17;
							lineX += availableWidth >> 1;
							break;
						case 8:
							lineAnchor = 24;
							lineX += availableWidth;
							break;
						default:
							lineAnchor = 20;
							break;
					}

					int lineTop = y + this.padTop + lineY;
					// A line is drawn only if it lies fully inside the clip, less the top and
					// bottom margins. Partly visible lines are skipped.
					if (lineTop >= top && lineTop + this.lineHeight <= bottom)
					{
						painter.drawSubstring(content, start, end - start, x + lineX, lineTop, lineAnchor);
					}

					start = Texts.nextLineStart(content, end);
					lineY += this.lineHeight;
				}

				// The colour is restored to the default so later drawing is unaffected.
				painter.textColor = -1;
				break;
			case 2:
				this.ensureItems();
				painter.setFont(this.fontSize);
				this.setBackground(painter);
				int middleY = y + (this.height >> 1);
				int itemX = 0;
				String item;
				if (this.align == 1 || this.align == 4)
				{
					if (this.yOffset > 0)
					{
						this.border.draw(painter, x + (Painter.imageWidth(340) * 3) / 4, middleY - (Painter.imageHeight(340) >> 1));
					}
					else
					{
						painter.drawImage(340, x + (Painter.imageWidth(340) * 3) / 4, middleY, 3);
					}

					painter.drawString(this.text, x + (Painter.imageWidth(340) * 3) / 2, middleY, 6);
					// The option text starts at 5/8 of the width. The previous and next arrows
					// appear only when there is an option that way.
					itemX = (this.width >> 1) + (this.width >> 3);
					if (this.selected > 0)
					{
						painter.drawImage(341, itemX, middleY, 6);
					}

					itemX += Painter.imageWidth(341);
					item = this.items[this.selected];
					painter.drawString(item, itemX, middleY, 6);
					itemX += Painter.stringWidth(this.fontSize, item);
					if (this.selected < this.items.length - 1)
					{
						painter.drawImage(342, itemX, middleY, 6);
					}
				}
				else if (this.align == 8)
				{
					painter.drawImage(0, x + this.width - (Painter.imageWidth(340) * 3) / 4, y, 24);
					painter.drawString(this.text, x + this.width - (Painter.imageWidth(340) * 3) / 2, middleY, 10);
					itemX = this.width >> 1;
					if (this.selected < this.items.length - 1)
					{
						painter.drawImage(342, itemX, middleY, 10);
					}

					itemX -= Painter.imageWidth(342);
					item = this.items[this.selected];
					painter.drawString(item, itemX, middleY, 10);
					itemX -= Painter.stringWidth(this.fontSize, item);
					if (this.selected > 0)
					{
						painter.drawImage(341, itemX, middleY, 10);
					}
				}

				painter.shadowColor = 0;
				return;
			case 3:
				painter.setFont(this.fontSize);
				this.setBackground(painter);
				painter.drawString(this.text, x + 5, y, 20);
				// A positive padding puts the value at a fixed column. Zero right-aligns it 5
				// pixels inside the right edge.
				if (this.padding > 0)
				{
					painter.drawString(this.valueText, x + this.width - 5 - this.padding, y, 20);
				}
				else
				{
					painter.drawString(this.valueText, x + this.width - 5, y, 24);
				}
				painter.textColor = -1;
				break;
			case 4:
				painter.drawStyle = 1;
				painter.fillColor = 16777215;
				painter.fillRect(x + 2, y + this.yOffset, this.width - 4, 2);
				break;
			case 5:
				int iconX = x + (this.width >> 1);
				int iconY = y + (this.height >> 1);
				painter.drawImage(this.iconId, iconX, iconY, 3);
				break;
			case 6:
				painter.borderColor = 7631491;
				painter.drawStyle = 3;
				painter.setFont(1);
				int cellX = x + (2 << 1);
				for (int col = 0; col < 7; ++col)
				{
					int cellY = y;
					painter.drawString(Texts.get(267 + col), cellX + (this.segmentSize >> 1), cellY, 17);
					cellY += Painter.fontHeight(1) + 2;
					for (int row = 0; row < segmentWidths[col]; ++row)
					{
						int cellColour = 3815746;
						// Columns before selectedRow, and cells before selectedCol in that column,
						// are drawn as complete.
						if (col < this.selectedRow)
						{
							cellColour = 16777215;
						}
						else if (col == this.selectedRow)
						{
							if (row < this.selectedCol)
							{
								cellColour = 16777215;
							}
							else if (row == this.selectedCol)
							{
								// The current cell blinks.
								if ((Clock.now() % 500L) < 250L)
								{
									cellColour = 65280;
								}
								else
								{
									cellColour = 3815746;
								}
							}
						}

						painter.fillColor = cellColour;
						painter.fillRoundRect(cellX, cellY, this.segmentSize, 7, 4, 4);
						cellY += 9;
					}

					cellX += this.segmentSize + 4;
				}
				break;
			default:
				break;
		}

		// Reset so the next widget does not inherit this widget's shadow.
		painter.shadowColor = 0;
	}

	public static final Widget createScrolling(int code, int stringId, int align, int fontSize, boolean scrolling, int colour)
	{
		Widget base;
		(base = new Widget(0, align)).code = code;
		base.text = Texts.get(stringId);
		base.applyFont(fontSize);
		base.colour = colour;
		if (scrolling)
		{
			base.animating = true;
			base.reversing = false;
			int length = base.text.length();
			base.charOffsets = new int[length];
			base.minOffsets = new int[length];
			base.speeds = new int[length];
			// The letters rest right-aligned against maxOffset. Walking from the last letter back,
			// each resting x is the previous one minus that letter's width.
			int offset = base.maxOffset = Stage.screenWidth() - Painter.imageWidth(340);
			for (int index = length - 1; index >= 0; --index)
			{
				base.charOffsets[index] = 0;
				offset -= Painter.charWidth(fontSize, base.text.charAt(index));
				base.minOffsets[index] = offset;
			}
			base.speeds[0] = 700;
			for (int index = 1; index < length; ++index)
			{
				// Each speed differs from the one before by less than a fifth of it, so the
				// letters arrive at staggered times.
				base.speeds[index] = base.speeds[index - 1] - Rng.nextInt() % (base.speeds[index - 1] / 5);
			}
		}
		base.border = new AnimatedSprite(19);
		base.border.setLooping(true);
		return base;
	}

	private static Widget createText(String text, int fontSize, int colour, int markerId, int gap, int rightMargin, int padTop, int padBottom)
	{
		Widget text_panel;
		(text_panel = new Widget(1)).text = text;
		text_panel.applyFont(fontSize);
		text_panel.colour = colour;
		text_panel.gap = gap;
		text_panel.rightMargin = rightMargin;
		text_panel.padTop = padTop;
		text_panel.padBottom = padBottom;
		text_panel.markerId = markerId;
		return text_panel;
	}

	public static final Widget createPadded(String text, int fontSize, int colour, int markerId)
	{
		// Wrapped text with a 5-pixel gap and 5-pixel right, top and bottom margins.
		return createText(text, fontSize, colour, markerId, 5, 5, 5, 5);
	}

	public static final Widget createWrapped(String text, int fontSize, int colour)
	{
		return createPadded(text, fontSize, colour, -1);
	}

	public static final Widget createWrappedSimple(String text, int fontSize)
	{
		return createWrapped(text, fontSize, -1);
	}

	public static final Widget createWrappedFromKey(int stringId, int fontSize)
	{
		return createWrappedSimple(Texts.get(stringId), fontSize);
	}

	public static final Widget createDefaultWrapped(String text)
	{
		// Font 1, default colour and no marker.
		return createWrappedSimple(text, 1);
	}

	public static final Widget createDefaultWrappedFromKey(int stringId)
	{
		return createDefaultWrapped(Texts.get(stringId));
	}

	public static final Widget createSelector(int eventKey, int stringId, int align, int fontSize, int colour)
	{
		Widget base;
		(base = new Widget(2, align)).code = eventKey;
		base.text = Texts.get(stringId);
		base.applyFont(fontSize);
		base.colour = colour;
		base.border = new AnimatedSprite(19);
		base.border.setLooping(true);
		return base;
	}

	public static final Widget createLabelFromKey(int stringId, String valueText, int fontSize, int colour)
	{
		return createLabel(Texts.get(stringId), valueText, fontSize, colour);
	}

	public static final Widget createLabel(String text, String valueText, int fontSize, int colour)
	{
		Widget base;
		(base = new Widget(3)).text = text;
		base.valueText = valueText;
		base.applyFont(fontSize);
		base.colour = colour;
		return base;
	}

	public static final Widget createIcon(int iconId)
	{
		Widget base;
		(base = new Widget(5)).iconId = iconId;
		// Icons take their size from the image, so they need no layout width.
		base.height = Painter.imageHeight(iconId);
		base.width = Painter.imageWidth(iconId);
		return base;
	}

	public static final Widget createSpacer(int height)
	{
		Widget base;
		(base = new Widget(7)).height = height;
		base.width = 0;
		return base;
	}

	/**
	 * Grid cells before (row, column) are drawn as done.
	 */
	public static final Widget createGrid(int row, int column)
	{
		Widget base;
		(base = new Widget(6, 1)).selectedRow = row;
		base.selectedCol = column;
		return base;
	}

	/* Number of cells in each column of the progress grid. */
	private final int[] segmentWidths = {2, 2, 3, 3, 4, 4, 4};
	/* Width of one grid column. */
	private int segmentSize;
	/* Grid column in progress; earlier columns are complete. */
	private int selectedRow;
	/* Cell in progress within the current grid column. */
	private int selectedCol;
	/* Direction of the caption scroll, +1 or -1. */
	private int scrollStep = 1;
	/* Current caption scroll distance. */
	private int scrollPos = 0;
	/* Distance the caption scrolls; -1 until measured on the first draw. */
	private int scrollRange = -1;

	/* Start of the current blink cycle. */
	private static long flashStart = 0L;

	/* Time the caption scroll last turned around. */
	private long lastTick = 0L;

	/* Whether the caption scrolls to the left of the bullet icon. */
	private boolean scrollForward = true;

	/* Caption that blinks instead of scrolling. */
	private static final String blinkKey = Texts.get(181);
}
