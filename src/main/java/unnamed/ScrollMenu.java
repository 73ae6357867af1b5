package unnamed;

import vallevel.Framework;

public final class ScrollMenu
{
	/* liste der menu-items */
	private final ObjectList itemList = new ObjectList();
	
	/* kopie als array fuer schnellen zugriff */
	private MenuItem[] itemArray = null;
	
	/* pos */
	private int originX;
	public int originY;
	private int areaWidth;
	public int areaHeight;
	private int contentHeight;
	
	/* base pos, groesse (bounding box des inhalts inkl. pfeilen und rahmen) */
	private int baseX, baseY;
	private int baseWidth, baseHeight;
	
	/* modus des labeled menus */
	private int primaryLabel, secondaryLabel, leftAlign, rightAlign, rowHeight, textWidth, titleFont;
	private String[] labels = null;
	private int[] labelWidths = null;
	private int fontId;
	private int selectedIndex = -1, focusIndex = -1;
	private boolean showLeftArrow, showRightArrow;
	
	/* scroll animation */
	private int animStep;
	private int scrollStart, scrollTarget;
	
	/* groesse der pfeilbilder */
	private static int arrowWidth = -1, arrowHeight = -1;
	
	/* scroll-geschwindigkeit und -versatz (fixpunkt, 10 bit) */
	private int scrollSpeed, scrollOffset;
	private boolean scrollable;
	public boolean locked;
	
	/* zentrierung und rahmen um menu oder nicht */
	private int centerOffset;
	private boolean drawFrame;
	
	/* einblend-animation des menus */
	private int animState;
	private int animTimer;
	
	/* erster und letzter selektierbarer eintrag */
	public int firstSelectable = -1;
	public int lastSelectable = -1;
	private int maxItemExtra = 0;
	
	/* lauftext bei selektiertem eintrag */
	private int marqueeOffset = 0;
	private int marqueeRange = -1;
	private int marqueeDir = +1;
	private long marqueeTime = 0;
	private int marqueeStart = 0;
	private int marqueeEnd = 0;
	
	/* ctor */
	public ScrollMenu( int x, int y, int w, int h )
	{
		this( x, y, w, h, false );
	}
	
	/* ctor2 */
	public ScrollMenu( int x, int y, int w, int h, boolean frame )
	{
		/* pfeilbildgroessen einmalig holen */
		if( arrowWidth < 0 )
		{
			// The sizes are static, read once from image 324, and shared by every instance.
			arrowWidth = Painter.imageWidth( 324 );
			arrowHeight = Painter.imageHeight( 324 );
		}
		
		/* fuer allg menu ohne icons */
		primaryLabel	= -1;
		secondaryLabel	=  -1;
		rowHeight = 0;
		showLeftArrow = showRightArrow = false;
		
		/* groesse */
		baseWidth	= w;
		baseHeight	= h;
		baseX		= x;
		baseY		= y;
		
		/* rahmen einkalkulieren */
		drawFrame	= frame;
		// Leaves a 2 px inset on every side for the frame.
		originX	= baseX + 2;
		originY	= baseY + 2;
		areaWidth	= baseWidth - 2 - 2;
		areaHeight	= baseHeight - 2 - 2;
		centerOffset = 0;
		
		/* zustand zuruecksetzen */
		reset();
	}
	
	/** true, wenn selektierbare eintraege vorhanden sind */
	public final boolean hasSelection()
	{
		if( firstSelectable >= 0 )
			return true;
		
		/* default */
		return false;
	}
	
	public final int findPrev( int current )
	{
		int pos = current;
		// Needs hasSelection() and a valid current index. The loop ends because the items at
		// firstSelectable and lastSelectable were selectable when added.
		getItem( pos ).highlight = 0;
		
		do
		{
			/* sprung zum vorherigen */
			pos--;
			
			/* im circle weiterschalten */
			if( pos < firstSelectable )
				pos = lastSelectable;
			
			/* bis selektierbarer eintrag gefunden */
		} while( !getItem( pos ).isSelectable() );
		getItem( pos ).highlight = 1;
		// The new position goes first. A wrap from last to first therefore counts as a move up.
		scrollToward( pos, current );
		return pos;
	}
	
	public final int findNext( int current )
	{
		int pos = current;
		getItem( pos ).highlight = 0;
		
		do
		{
			/* sprung zum naechsten */
			pos++;
			
			/* im circle weiterschalten */
			if( pos > lastSelectable )
				pos = firstSelectable;
			
			/* bis selektierbarer eintrag gefunden */
		} while( !getItem( pos ).isSelectable() );
		getItem( pos ).highlight = 1;
		scrollToward( pos, current );
		return pos;
	}
	
	public final void addItem( MenuItem it )
	{
		itemList.add( it );
		
		if( it.isSelectable() )
		{
			// These bounds let findPrev and findNext wrap around; both stay -1 until a selectable
			// item is added.
			lastSelectable = itemList.count - 1;
			if( firstSelectable < 0 )
				firstSelectable = lastSelectable;
		}
		// Items with extras are later given the largest extra, so their columns line up.
		if( it.hasExtra() && maxItemExtra < it.extra )
			maxItemExtra = it.extra;
	}
	
	/**
	 * Reads from the list until the first layout builds the array.
	 */
	public final MenuItem getItem( int i ) { if( itemArray != null ) return itemArray[ i ]; else return( MenuItem )itemList.get( i ); }
	
	/** clear all */
	private final void reset()
	{
		/* clear old */
		scrollSpeed = 0;
		scrollOffset = 0;
		scrollable = false;
		contentHeight = 0;
		locked = false;
		
		/* turn scrolling */
		animStep = -1;
	}
	
	/** kopfzeile mit einem text, align 1 und font 5 */
	public final void setLabelIndex( int labelId )
	{
		setLabel( labelId, 1, 5 );
	}
	
	public final void setLabelIds( int[] ids, int init, int font )
	{
		String[] texts = new String[ ids.length ];
		
		for( int i = 0; i < ids.length; i++ )
			texts[ i ] = Texts.get( ids[ i ] );
		
		setLabels( texts, init, font );
	}
	
	public final void setLabels( String[] lab, int init, int font )
	{
		/* data */
		labels = lab;
		selectedIndex = init;
		fontId = font;
		labelWidths = new int[ labels.length ];
		textWidth = areaWidth;
		rowHeight = 3 + Painter.fontHeight( fontId ) + 3;
		focusIndex = selectedIndex;
		// Only the selected label gets a width; the others stay 0 and are drawn as collapsed tabs.
		// With areaWidth 200 and 3 labels the width is 200 - 48 = 152. init must be a valid index
		// into lab.
		labelWidths[ selectedIndex ] = textWidth - ( 2 * ( 1 + labels.length ) * 6 );
		// The next paint measures the new label's scrolling and clip again.
		marqueeRange = -1;
		marqueeOffset = 0;
	}
	
	/** kopfzeile mit ein oder zwei texten */
	public final void setLabelsFull( int primary, int secondary, int primaryAlignment, int secondaryAlignment, int font )
	{
		primaryLabel		= primary;
		secondaryLabel	= secondary;
		leftAlign	= primaryAlignment;
		rightAlign	= secondaryAlignment;
		
		/* hoehe einstellen */
		if( primaryLabel >= 0 )
		{
			if( secondaryLabel >= 0 )
			{
				rowHeight = 3 + ( Painter.fontHeight( font ) << 1 ) + 3;
				textWidth = areaWidth;
			}
			else
			{
				rowHeight = 3 + Painter.fontHeight( font ) + 3;
				textWidth = Painter.stringWidth( font, Texts.get( primaryLabel ) );
			}
		}
		
		// This value is passed as the font id to fontHeight and setFont.
		titleFont	= font;
	}
	
	/** kopfzeile mit einem text */
	public final void setLabel( int labelId, int alignment, int font )
	{
		setLabelsFull( labelId, -1, alignment, -1, font );
	}
	
	/** selbst die pfeile einstellen */
	public final void setArrows( boolean left, boolean right )
	{
		showLeftArrow = left;
		showRightArrow = right;
	}
	
	/** layout berechnen */
	public final void layoutFull() { layoutItems( true, true ); }
	
	/** layout berechnen */
	public final void layoutFixed() { layoutItems( true, false ); }
	
	/** calc layout */
	public final void layoutFlexible() { layoutItems( false, true ); }
	
	/** aufteilung im pixelgenauen layout auf verfuegbare items */
	private void layoutItems( boolean centerOnly, boolean combined )
	{
		/* holt array, falls noetig */
		if( itemArray == null )
		{
			// The array is built only on the first layout. Items added afterwards stay in itemList
			// only, and getItem, layout and paint do not see them.
			itemArray = new MenuItem[ itemList.count ];
			itemList.copyInto( itemArray );
		}
		
		/* clear old */
		scrollOffset = 0;
		scrollSpeed = 0;
		contentHeight = 0;
		boolean sel = false;
		
		/* hoehen aufsummieren */
		for( int i = 0; i < itemArray.length; i++ )
		{
			/* content ist fix breit */
			MenuItem it = itemArray[ i ];
			it.layout( areaWidth );
			contentHeight += it.height;
			
			/* mindestens ein item verlangt scrolling */
			if( combined )
				sel |= it.keepsScrollable();
			
			/* extras auf gemeinsame breite bringen */
			if( it.hasExtra() ) it.alignedExtra = maxItemExtra;
		}
		
		/* nur noetig, wenn voll */
		scrollable = contentHeight > areaHeight - rowHeight;
		
		/* sonst menu verkleinern statt scrollen */
		if( scrollable && !sel )
		{
			// Keeps the bottom edge (baseY + areaHeight) fixed and grows the menu upward. With
			// baseY 100, areaHeight 200, rowHeight 20 and content 250, the bottom stays 300,
			// areaHeight becomes 270 and baseY becomes 30. layoutFixed passes combined false, so
			// it always takes this path and never scrolls.
			baseY += areaHeight;
			areaHeight = rowHeight + contentHeight;
			baseY -= areaHeight;
			scrollable = false;
			originY = baseY + 2;
		}
				
		/* wenn scrollbar bleibt, neue breite */
		if( scrollable )
		{
			contentHeight = 0;
			for( int i = 0; i < itemArray.length; i++ )
			{
				/* content ist fix breit */
				MenuItem it = itemArray[ i ];
				// Lays out again with room for the scroll arrows, and recounts contentHeight
				// because narrower items can get taller.
				it.layout( areaWidth - arrowWidth );
				contentHeight += it.height;
			}
		}
		
		/* wenn alle items passen, noch zentrieren */
		if( !scrollable && centerOnly )
			centerOffset = ( areaHeight - rowHeight - contentHeight ) >> 1;
		
		/* einblend-animation starten */
		animState = 1;
		animTimer = 500;
	}
	
	/** scrollen stoppen, falls keine selektion */
	public final void stopScroll( int key )
	{
		if( !hasSelection() ) scrollSpeed = 0;
	}
	
	/** die loop */
	public final void update( int timeframe )
	{
		/* entry in animation */
		if( animState == 1 )
		{
			animTimer -= timeframe;
			// update and paint use itemArray, so one of the layout methods must run before them.
			if( animTimer <= 0 ) animState = 0;
		}
		
		/* loop over each item */
		for( int j = 0; j < itemArray.length; j++ )
		{
			/* ticke jeden timer */
			itemArray[ j ].update( timeframe );
		}
		
		/* nur updaten, wenn scrollinhalte */
		if( !scrollable ) return;
		
		/* scroll-animation */
		if( animStep >= 0 )
		{
			/* position linear interpolieren bis fertig */
			scrollOffset = scrollStart + ( ( ( animStep * ( scrollTarget - scrollStart ) ) / 300 ) );
			// animStep counts milliseconds from 0 to 300. With start 0 and target -10240, step 150
			// gives -5120. The offset is taken before the step advances, so the exact target is
			// set once 300 is reached.
			animStep += timeframe;
			
			/* fertig */
			if( animStep >= 300 )
			{
				scrollOffset = scrollTarget;
				animStep = -1;
			}
		}
		
		/* manuelles scrollen nur ohne selektion */
		if( locked || hasSelection() ) return;
		
		/* taste hoch gedrueckt? */
		boolean neu = Input.keys.isDown( 1L );
		
		/* kein gewollter mix */
		if( neu == Input.keys.isDown( 2L ) )
		{
			// Both keys down, or neither, stops the scroll at once instead of letting it coast.
			scrollSpeed = 0;
			return;
		}
		
		/* beschleunigung */
		int delta = ( 200 * 1024 * timeframe ) / ( 1000 * 1024 );
		
		/* splitte nach fall (pfeil hoch) */
		if( neu )
		{
			// Speeds are in 1/1024 pixel per second. A key press starts at 50 px/s and grows by
			// delta = timeframe/5 units per update (timeframe 50 gives 10), up to 500 px/s. The
			// offset then moves speed*timeframe/1000 units: 50*1024 over 20 ms is 1024, one pixel.
			// The offset is held between 0 and (areaHeight - contentHeight - rowHeight) << 10;
			// area 200, content 300 and row 20 give -122880.
			if( scrollSpeed < ( 50 * 1024 ) )
				scrollSpeed = ( 50 * 1024 );
			scrollSpeed += delta;
			
			/* begrenze bis zum ende */
			if( scrollSpeed > ( 500 * 1024 ) )
				scrollSpeed = ( 500 * 1024 );
		}
		
		/* oder pfeil runter */
		else
		{
			if( scrollSpeed > -( 50 * 1024 ) )
				scrollSpeed = -( 50 * 1024 );
			scrollSpeed -= delta;
			
			/* begrenze */
			if( scrollSpeed < -( 500 * 1024 ) )
				scrollSpeed = -( 500 * 1024 );
		}
		
		/* hole versatz relativ der zeit */
		scrollOffset += ( scrollSpeed * timeframe ) / 1000;
		
		/* nur bis zum ende scrollbar */
		if( scrollOffset > 0 )
			scrollOffset = 0;
		
		/* falls abschluss erreicht */
		if( scrollOffset < ( ( areaHeight - contentHeight ) << 10 ) - ( rowHeight << 10 ) )
			scrollOffset = ( ( areaHeight - contentHeight ) << 10 ) - ( rowHeight << 10 );
	}
	
	/** paint */
	public final void paint( Painter g )
	{
		paintAt( g, 0, 0 );
	}
	
	/** paintet (mit offset) */
	private void paintAt( Painter g, int xoff, int yoff )
	{
		int y1 = 0;
		int y2 = 0;
		int sx = 0;
		// originX, originY and areaHeight are shifted by the offsets and the header while
		// painting. They are restored at the end, so nothing may return in between.
		int savedOriginX = originX;
		int savedOriginY = originY;
		int savedAreaHeight = areaHeight;
		
		originX += xoff;
		originY += yoff;
		
		/* box header fuer labeled menu */
		if( labels != null )
		{
			g.setFont( fontId );
			g.secondColor	= 16645629;
			g.fillMode	= 3;
			g.color		= 7631491;
			
			/* startpunkt, inkrementiere */
			sx = originX;
			
			/* linke liste */
			for( int i = 0; i < selectedIndex; i++ )
			{
				// Each collapsed tab is 24 px wide but steps only 12 px, so neighbouring tabs
				// overlap.
				g.fillRoundRect( sx, originY, 4 * 6, rowHeight, 12, 12 );
				sx += 12;
			}
			
			/* rechte liste vom ende aus */
			sx = originX + textWidth - ( 4 * 6 );
			g.color = 7631491;
			for( int i = labels.length - 1; i > focusIndex; i-- )
			{
				g.fillRoundRect( sx, originY, 4 * 6, rowHeight, 12, 12 );
				sx -= 12;
			}
			
			/* back more to left to get labels */
			g.color = 7631491;
			for( int i = focusIndex; i > selectedIndex; i-- )
			{
				/* nach links weiter */
				sx -= labelWidths[ i ];
				
				/* box und text */
				g.fillRoundRect( sx, originY, labelWidths[ i ] + ( 4 * 6 ), rowHeight, 12, 12 );
				g.drawString( labels[ i ], sx + 12 + ( labelWidths[ i ] >> 1 ), originY + ( rowHeight >> 1 ), 3 );
			}
			
			/* box und text */
			g.color = 11250110;
			sx = originX + ( selectedIndex * 12 );
			g.fillRoundRect( sx, originY, labelWidths[ selectedIndex ] + ( 4 * 6 ), rowHeight, 12, 12 );
			
			/* laufschrift: an den enden pausieren und richtung umkehren */
			if( marqueeRange > 0 )
			{
				// marqueeRange -1 means not yet measured, 0 means the text fits, and above 0 it is
				// the scroll distance in pixels. After a 1 s pause at either end the text moves
				// one pixel per paint, so its speed follows the paint rate.
				if( System.currentTimeMillis() - marqueeTime > 1000l )
				{
					/* wenn vorwaerts aktuell */
					marqueeOffset += marqueeDir;
					
					/* oberes ende */
					if( marqueeOffset > marqueeRange )
					{
						marqueeOffset = marqueeRange;
						marqueeTime = System.currentTimeMillis();
						marqueeDir = -marqueeDir;
					}
					
					/* unteres ende */
					else if( marqueeOffset < 0 )
					{
						marqueeOffset = 0;
						marqueeTime = System.currentTimeMillis();
						marqueeDir = -marqueeDir;
					}
				}
				
				/* push clip und einbauen */
				int savedClipX = g.getClipX();
				int savedClipY = g.getClipY();
				int savedClipWidth = g.getClipWidth();
				int savedClipHeight = g.getClipHeight();
				// The previous clip is saved and put back, so the list below draws with the outer
				// clip.
				g.setClip( marqueeStart, savedClipY, marqueeEnd - marqueeStart, savedClipHeight );
				g.drawString( labels[ selectedIndex ], marqueeStart - marqueeOffset, originY + ( rowHeight >> 1 ), 6 );
				g.setClip( savedClipX, savedClipY, savedClipWidth, savedClipHeight );
			}
			
			/* text passt, zentriert zeichnen */
			else if( marqueeRange == 0 )
			{
				g.drawString( labels[ selectedIndex ], marqueeStart, originY + ( rowHeight >> 1 ), 3 );
			}
			
			/* erstes mal: textbereich berechnen */
			else
			{
				/* wo ende der text */
				marqueeEnd = sx + ( 4 * 6 ) + labelWidths[ selectedIndex ] - 2;
				
				/* pfeil abziehen */
				if( !Framework.skipArrowInset && ( selectedIndex < labels.length - 1 ) )
					marqueeEnd -= arrowWidth;
				
				/* wo start */
				marqueeStart = sx + 2;
				
				/* start pfeil abziehen */
				if( selectedIndex > 0 )
					marqueeStart += arrowWidth;
				
				/* berechne verfuegbares, was man rollen kann */
				marqueeRange = Painter.stringWidth( fontId, labels[ selectedIndex ] ) - ( marqueeEnd - marqueeStart );
				
				/* no moving */
				if( marqueeRange <= 0 )
				{
					// Moves marqueeStart to the middle of the visible span, where the fitting text
					// is later drawn.
					marqueeRange = 0;
					marqueeStart += ( marqueeEnd - marqueeStart ) >> 1;
				}
			}
			
			/* pfeile */
			if( selectedIndex > 0 )
				g.drawImage( 328, sx + 2, originY + ( rowHeight >> 1 ), 6 );
			if( FXMIDlet.highlightEnabled && ( selectedIndex < labels.length - 1 ) )
				g.drawImage( 329, sx + ( 4 * 6 ) + labelWidths[ selectedIndex ] - 2, originY + ( rowHeight >> 1 ), 10 );
			
			/* korrigiere */
			originY += rowHeight;
			areaHeight -= rowHeight;
		}
		
		/* icon bar fuer unlimitiertes menu */
		else if( primaryLabel >= 0 )
		{
			/* style */
			g.setFont( titleFont );
			
			/* links oben, wenn noetig align */
			sx = 0;
			// Alignments other than 1, 4 and 8 leave sx at 0.
			switch( leftAlign )
			{
				case 1:
					sx = originX + ( areaWidth >> 1 );
					break;
				
				case 4:
					sx = originX + 19;
					break;
					
				case 8:
					sx = originX + areaWidth - 19;
					break;
			}
					
			/* icon einbauen */
			g.drawString( Texts.get( primaryLabel ), sx, originY + 3, leftAlign | 0x10 );
			
			/* zweite zeile */
			if( secondaryLabel >= 0 )
			{
				// The second text line pushes originY down 3 px more, which also moves the list
				// down until the restore at the end.
				originY += 3;
				switch( rightAlign )
				{
					case 1:
						sx = originX + ( areaWidth >> 1 );
						break;
					
					case 4:
						sx = originX;
						break;
						
					case 8:
						sx = originX + areaWidth;
						break;
				}
				g.drawString( Texts.get( secondaryLabel ), sx, originY + 3 + Painter.fontHeight( titleFont ), rightAlign | 0x10 );
			}
			
			/* und die pfeile */
			if( showLeftArrow )
				g.drawImage( 328, sx - 2, originY + ( rowHeight >> 1 ), 10 );
			if( showRightArrow )
				g.drawImage( 329, sx + textWidth + 2, originY + ( rowHeight >> 1 ), 6 );
				
			/* korrigiere */
			originY += rowHeight;
			areaHeight -= rowHeight;
		}
		
		/* pixelgenauer ausschnitt fuer liste */
		int tx = originX;
		// centerOffset is only set when all items fit, so it is never negative. It is half the
		// free height: area 200, row 20 and content 120 give 30.
		int ty = originY + centerOffset;
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		int rectX = originX;
		int rectWidth = areaWidth;
		
		/* animation bei aufklappen */
		if( animState == 1 )
		{
			// The list widens from the centre over 500 ms. With animTimer 250 and areaWidth 200 it
			// is 100 wide, starting at originX + 50.
			rectWidth = ( areaWidth * ( 500 - animTimer ) ) / 500;
			rectX = originX + ( ( areaWidth - rectWidth ) >> 1 );
		}
		
		/* rahmen zeichnen */
		if( drawFrame )
		{
			/* seitenraender */
			g.fillMode	= 1;
			g.color		= 7631491;
			g.fillRoundRect( rectX, originY, rectWidth, areaHeight, 12, 12 );
			g.secondColor	= 16645629;
			g.fillMode	= 2;
			g.fillRoundRect( rectX + 2, originY + 2, rectWidth - 2 - 2, areaHeight - 2 - 2, 12, 12 );
		}
		
		/* rect fuer liste */
		g.setClip( rectX, originY, rectWidth, areaHeight );
		
		/* verschiebung */
		if( scrollable )
			ty += ( scrollOffset >> 10 );
		
		/* zeichne alle */
		for( int i = 0; i < itemArray.length; i++ )
		{
			/* status vom item */
			MenuItem it = itemArray[ i ];
			
			/* ansetzen */
			y1 = ty;
			
			/* inkrement */
			y2 = y1 + it.height;
			
			/* nur zeichnen, falls sichtbar */
			if( y1 <= originY + areaHeight && y2 > originY )
				it.paint( g, tx, y1 );
			
			/* naechstes anfangen */
			ty = y2;
		}
		
		/* paint scrollbar */
		if( scrollable )
		{
			int thumbOffset = 0;
			int trackHeight = 0;
			int trackX = 0;
			
			/* layout anpassen */
			if( hasSelection() )
			{
				trackHeight = areaHeight - ( arrowHeight << 1 );
				trackX = originX + areaWidth - ( arrowWidth >> 1 ) - 1;
			}
			else
			{
				originY += arrowHeight;
				trackHeight = areaHeight - ( arrowHeight << 2 );
				trackX = originX + areaWidth - ( arrowWidth >> 1 ) - 1 - 3;
			}
			
			/* pfeile */
			if( scrollOffset < 0 )
				g.drawImage( 324, hasSelection() ? originX + areaWidth : trackX + ( arrowWidth >> 1 ), originY, 24 );
			// The upper arrow shows while content lies above (offset below 0), the lower one while
			// content remains below.
			if( scrollOffset > ( ( areaHeight - contentHeight ) << 10 ) )
				g.drawImage( 325, hasSelection() ? originX + areaWidth : trackX + ( arrowWidth >> 1 ), originY + trackHeight + arrowHeight, 24 );
			
			/* schmaler strich */
			g.color = 15244547;
			g.fillMode = 1;
			g.fillRect( trackX, originY + arrowHeight, 1, trackHeight );
			
			/* position zeichnen */
			thumbOffset = ( ( scrollOffset >> 10 ) * ( trackHeight - 10 ) ) / ( areaHeight - contentHeight );
			// The thumb is 10 px tall, so it travels 0..trackHeight-10. An offset of -50 px with trackHeight 110,
			// area 100 and content 200 gives thumbOffset = 50.
			g.color = 16777215;
			g.fillRect( trackX - 1, originY + arrowHeight + thumbOffset, 3, 10 );
		}
		
		/* restore all */
		originX	= savedOriginX;
		originY	= savedOriginY;
		areaHeight	= savedAreaHeight;
		g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
	}
	
	
	/* scroll-animation zum ziel starten */
	private final void startScroll( int target )
	{
		animStep = 0;
		scrollStart = scrollOffset;
		scrollTarget = target;
	}
	
	/* richtung setzen und zum item scrollen */
	private void scrollToward( int from, int to )
	{
		/* nur wenn scrollbar */
		if( !scrollable ) return;
		
		/* jumping up or down */
		if( from < to ) scrollSpeed =  ( 50 * 1024 );
		else if( from > to ) scrollSpeed = -( 50 * 1024 );
		
		/* drive to target */
		scrollToItem( from );
	}
	
	/* zum selektierten item scrollen */
	public final void scrollToItem( int selectedId )
	{
		/* nur wenn scrollbar und selektierbar */
		if( !scrollable || !hasSelection() ) return;
		
		/* temps */
		int savedOriginY = originY;
		int savedAreaHeight = areaHeight;
		int y1 = 0;
		int y2 = 0;
		int y3 = 0;
		
		/* neu bestimmen */
		if( labels != null || primaryLabel >= 0 )
		{
			// The header row (labels or the primary label text, as paint draws it) is taken off here, and
			// originY and areaHeight are put back after the loop.
			originY += rowHeight;
			areaHeight -= rowHeight;
		}
		
		/* aufsummieren */
		for( int i = 0; i < itemArray.length; i++ )
		{
			/* inkrement */
			y1 = y3;
			y2 = y3 + itemArray[ i ].height;
			y3 = y2;
			
			/* wenn getroffen */
			if( i == selectedId )
			{
				/* berechne prozentual und linear, wo die position liegt und nun hinaufpasst */
				y3 = 0;
				// Aims at a position proportional to the selectable index, then clamps so the
				// whole item is visible. With first 0, last 10, selected 5, content 400 and area
				// 200 the aim is 100. An item spanning 90..130 clamps it to 90. An item taller
				// than the area ends bottom-aligned, because the second clamp wins.
				if( firstSelectable != lastSelectable )
					y3 = ( ( ( selectedId - firstSelectable ) * ( contentHeight - areaHeight ) ) / ( lastSelectable - firstSelectable ) );
				
				/* begrenzen */
				if( y3 > y1 )
					y3 = y1;
				if( y3 < y2 - areaHeight )
					y3 = y2 - areaHeight;
				
				/* speichere */
				startScroll( -y3 << 10 );
				// Negated because a positive distance scrolls the content up; the shift converts
				// it to 10-bit fixed point.
				break;
			}
		}
		
		originY = savedOriginY;
		areaHeight = savedAreaHeight;
	}
	
	/* scroll-animation sofort beenden */
	public final void finishScroll()
	{
		// Sets the offset to the last target even if no animation is running.
		scrollOffset = scrollTarget;
		animStep = -1;
	}
}
