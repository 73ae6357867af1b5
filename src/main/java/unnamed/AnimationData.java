/*
 * Holds three roles that reuse the same fields. Built from an aedit text resource, it stores
 * animations as frames of tile sprites and draws one step of a sequence under a mirror and
 * rotation transform. Built with the no-argument constructor, it is a growable object list read
 * through Enumeration. Built with an image id, it is a timed screen: draw fills the background and
 * centers the image, and update switches to the listener screen once the setDuration time has
 * passed. In that role size, capacity and readIndex hold the background color, the music id and
 * the duration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import vallevel.Framework;

public final class AnimationData implements Enumeration, Drawable
{
    /**
     * Indexed [animation][frame][sprite] with four shorts per sprite: tile id (already offset by
     * tileBase), x offset, y offset and attribute bits.
     */
    private short[][][][] frames;
    /**
     * For each animation and frame, how many lookup entries that frame fills in frameLookup; a
     * zero count means drawSequence never shows that frame.
     */
    private short[][] sequenceCounts;
    /**
     * Steps each lookup entry lasts; drawSequence divides the wrapped step by it.
     */
    private short[] unitSizes;
    private int imageId;
    /**
     * Per animation, the frame index for each lookup entry, built by repeating frame j
     * sequenceCounts[j] times in order.
     */
    private short[][] frameLookup;
    /**
     * List length in list mode; background color in screen mode, where -1 skips the background
     * box.
     */
    public int size;
    /**
     * Milliseconds added up by update since setDuration reset it.
     */
    private int accumulator;
    private Object[] elements;
    /**
     * Array length in list mode; music id for reset in screen mode, where -1 plays nothing.
     */
    private int capacity;
    /**
     * Enumeration cursor in list mode; duration in milliseconds in screen mode.
     */
    private int readIndex;
    private Drawable listener;
    private String[] names;
    /**
     * Maps the combined mirror bit (4) and rotation (0 to 3) to the last drawSprite argument.
     */
    private final static int[] TRANSFORM_ORDER = {0,5,3,6,2,7,1,4};

    /**
     * Applies the mirror, half-turn and quarter-turn bits to a point and returns the new y.
     * Example: (3,5) gives 5 with transform 0, 3 with transform 1 and -3 with transform 5.
     */
    private static int transformY(int x, int y, int transform) {
        if (0 != (transform & 4)) x = -x;
        if (0 != (transform & 2)) {x = -x; y = -y;}
        return 0 != (transform & 1) ? x : y;
    }
    /**
     * Same bits as transformY. Example: (3,5) with transform 0 gives 3, and with transform 1 gives
     * -5.
     */
    private static int transformX(int x, int y, int transform) {
        if (0 != (transform & 4)) x = -x;
        if (0 != (transform & 2)) {x = -x; y = -y;}
        return 0 != (transform & 1) ? -y : x;
    }
    
    /**
     * Screen mode ignores visibility and key events.
     */
    public void onShow() {}
    public void onHide() {}
    public void onKeyReleased(int key) {}
    public void onKeyPressed(int key) {}

    /**
     * Screen-mode constructor. Because accumulator starts at 0, the -1 duration makes the first
     * update switch screens unless setDuration is called first.
     */
    public AnimationData(int imageId) {
        this.imageId = -1;
        size = -1;
        capacity = -1;
        readIndex = -1;
        this.imageId = imageId;
    }

    /**
     * List-mode constructor; readIndex stays 0, so enumeration starts at the first element.
     */
    public AnimationData() {
        capacity = 16;
        elements = new Object[16];
        size = 0;
    }

    /**
     * Restarts the timer; update switches screens once accumulator exceeds millis.
     */
    public AnimationData setDuration(int millis) {
        accumulator = 0;
        readIndex = millis;
        return this;
    }
    
    public AnimationData setBackgroundColor( int color )
    {
    	this.size = color;
    	return this;
    }
    
    public AnimationData setListener(Drawable listener) {
        this.listener = listener;
        return this;
    }
    
	/**
	 * Copies the first size elements; newArray must have at least size slots.
	 */
	public void copyTo(Object[] newArray)
	{
		System.arraycopy(elements, 0, newArray, 0, size);
	}
   
    public Object elementAt( final int index ) {
        if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException("PL vector:  requested " + index + " of " + size);
        return elements[index];
    }
    
    public void addElement(final Object o) {
        if (size == capacity) {
            // Grows by half again, e.g. 16, 24, 36; a capacity below 16 jumps straight to 16.
            capacity = capacity >= 16 ? capacity + (capacity >> 1) : 16;
            final Object[] temp = new Object[capacity];
            System.arraycopy(elements, 0, temp, 0, size);
            elements = temp;
        }
        elements[size++] = o;
    }

    public void draw(final GameCanvasView view) {
    	final int width = GameController.getScreenWidth();
    	final int height = GameController.getScreenHeight();
    	// A non-negative size, set by setBackgroundColor, is passed as view.clipY before a
    	// full-screen drawBox; -1 skips the box.
    	if (size >= 0) {
    		view.clipY = size; view.baseIndex = 1; view.drawBox(0, 0, width, height);
    	}
        // cx is half the height and cy half the width, so drawSprite receives the screen center as
        // (cy, cx).
        final int cx = height >> 1, cy = width >> 1;
        if( imageId >= 0 ) {
            if( Framework.demoEnabled ) {
                view.drawSprite( imageId, cy, cx, 3);
                view.clipX = 0x00FFFFFF;
                // Demo builds add string 279 below the image, lower by a quarter of the
                // half-height.
                view.drawSprite( GameScene.getString( 279 ), cy, cx + (cx >> 2), 17 );
            } else {
                view.drawSprite( imageId, cy, cx, 3 );
            }
        } 
    }
    
    /**
     * Uses the same readIndex as nextElement, so elements added later still show up in the
     * enumeration.
     */
    public boolean hasMoreElements() {
        return readIndex < size;
    }
    /**
     * Java bytes are signed, so every control character and every byte from 0x80 up counts as
     * whitespace.
     */
    private static boolean isSpace(final byte[] data, final int i) {
        return data[i] <= ' ';
    }
    public void reset() {
    	GameController.setSoftkeys(-1,-1);
    	if (capacity >= 0 && GameController.gameEffects.soundEnabled) {
    		GameController.playMusic(capacity, false);
    	}
    }
    public Object nextElement() {
        if (hasMoreElements()) return elements[readIndex++];
        throw new NoSuchElementException("PL vector: nextElement()");
    }
    
    /**
     * Clamps the frame time so a long pause adds at most 100 ms. The check runs before adding, so
     * the switch comes on the update after the total exceeds the duration and repeats on each
     * later update. Example: duration 250 with 100 ms steps switches on the fourth call, when
     * accumulator is 300.
     */
    public void update(final int delta, int deltaMillis) {
        if (deltaMillis > 100) {
            deltaMillis = 100;
        }
        if (accumulator > readIndex) {
            GameController.setNextScreen(listener);
        }
        accumulator += deltaMillis;
    }
    /**
     * Total steps in one loop: unitSizes times the lookup length. Example: unit size 2 and counts
     * {1,0,3} give lookup {0,2,2,2} and 8 steps. An out-of-range index gives -1.
     */
    public int getFrameCount( int index ) {
        if( index < 0 || index >= this.frames.length ) return -1;
        return this.unitSizes[index] * this.frameLookup[index].length;
    }

    /**
     * Returns -1 for a bad animation index, -2 when the looked-up frame is out of range, and
     * otherwise 0 after drawing each sprite of the frame relative to (x, y).
     */
    public int drawSequence( GameCanvasView view, int index, int step, int x, int y, int transformation ) {
        if( index < 0 || index >= this.frames.length ) return -1;
        int imageX;
        {
            short seq = -1;
            if( index >= 0 && index < this.frames.length ) {
                // Wraps step into 0 to count-1, negatives included, then divides by the unit size.
                // Example with 8 steps and unit size 2: step -3 stays -3, becomes 5, and 5/2 = 2
                // picks lookup entry 2. The frame count must be nonzero, or the remainder throws
                // ArithmeticException.
                final int subStep = step % this.getFrameCount( index );
                seq = this.frameLookup[index][ ( subStep < 0 ? subStep + this.getFrameCount( index ) : subStep ) / this.unitSizes[index] ];
            }
            imageX = seq;
        }
        if( index < 0 || index >= this.frames.length || imageX < 0 || imageX >= this.frames[index].length ) return -2;
        final short[][] frame = this.frames[index][imageX];
        for( int i = 0; i < frame.length; i++ ) {
            final short[] sprite = frame[i];
            final short tile = sprite[0];
            final int x2 = sprite[1], y2 = sprite[2];
            final short attr = sprite[3];
            final int w = GameCanvasView.frameWidth( tile ), h = GameCanvasView.frameHeight( tile );
            // Attribute bit 1 turns the sprite a quarter, so its width and height swap before the
            // box is transformed.
            final int w2 = (0 != (attr & 1)) ? h : w;
            final int h2 = (0 != (attr & 1)) ? w : h;
            // Transforming two opposite corners and taking the minimum gives the top-left of the
            // turned or mirrored box.
            int _x = Math.min( transformX( x2, y2, transformation ), transformX( x2 + w2, y2 + h2, transformation ) );
            int _y = Math.min( transformY( x2, y2, transformation ), transformY( x2 + w2, y2 + h2, transformation ) );
            // Rotations add, except that a mirrored transform reverses the sprite's own turn; the
            // mirror bits combine by XOR. Example: attr 1 with transformation 4 gives rotation 3
            // and mirror 4, so index 7.
            int _rot = (transformation & 3) + ((0 != (transformation & 4)) ? -(attr & 3) : (attr & 3));
            int _trans = (attr ^ transformation) & 4;
            view.drawSprite( tile, x + _x, y + _y, 0, TRANSFORM_ORDER[ _trans | (_rot & 3) ]);
        }
        return 0;
    }
    
    /**
     * Parses a text aedit file, version 2.2.x, and adds tileBase to every tile id. Read overruns and
     * number errors become RuntimeException.
     */
    public AnimationData(int rsrc, int tileBase)
    {

        // index[0] is the read position and index[1] the end of the last token; readString and
        // readInt both advance it.
        final byte[] data = GameScene.loadBytes(rsrc);
        int[] index = new int[2];
        index[0] = 0;
        index[1] = 0;
        try
        {

            String magic = readString(data, index);
            if (magic.compareTo("aedit") != 0) //meant to be an aedit resource file
            {

                throw new RuntimeException("Incorrect animation data format: not an aedit resource file");
            } else
            {

                int version, subVersion, subSubVersion;
                version = readInt(data, index);
                subVersion = readInt(data, index);
                subSubVersion = readInt(data, index);
                // Only 2.2 is accepted; the third number appears only in the message.
                if (version != 2 || subVersion != 2)
                {

                    throw new RuntimeException("Incompatible animation data version " + version + "." + subVersion + "." + subSubVersion + ", expected " + 2 + "." + 2 + ".X");
                }

                frames = new short[readInt(data, index)][][][];
                names = new String[frames.length];
                unitSizes = new short[frames.length];
                sequenceCounts = new short[frames.length][];
                frameLookup = new short[frames.length][];
                for (int i = 0; i < frames.length; i++)
                {

                    // Each animation holds a name, unit size and frame count, then per frame its
                    // lookup count, sprite count and four ints per sprite.
                    names[i] = readString(data, index);
                    unitSizes[i] = (short) readInt(data, index);
                    frames[i] = new short[readInt(data, index)][][];
                    sequenceCounts[i] = new short[frames[i].length];
                    int total = 0;
                    for (int j = 0; j < frames[i].length; j++)
                    {

                        sequenceCounts[i][j] = (short) readInt(data, index);
                        total += sequenceCounts[i][j];
                        frames[i][j] = new short[readInt(data, index)][4];
                        for (int k = 0; k < frames[i][j].length; k++)
                        {

                            // tileBase is added to every tile id before the cast to short.
                            frames[i][j][k][0] = (short) (readInt(data, index) + tileBase);
                            frames[i][j][k][1] = (short) readInt(data, index);
                            frames[i][j][k][2] = (short) readInt(data, index);
                            frames[i][j][k][3] = (short) readInt(data, index);
                        }
                    }
                    short[] result = new short[total];
                    int a = 0;
                    frameLookup[i] = result;
                    // Skips leading frames with a zero count; a is the frame being written and b
                    // how many entries it has filled. Example: counts {0,2,1} give lookup {1,1,2}.
                    while (a < sequenceCounts[i].length && sequenceCounts[i][a] == 0)
                    {

                        a++;
                    }
                    int b = 0;

                    for (int c = 0; c < total; c++)
                    {

                        b++;
                        result[c] = (short) a;
                        // Once frame a has filled its count, a moves to the next frame with a
                        // nonzero count.
                        if (b >= sequenceCounts[i][a])
                        {

                            do
                            {

                                a++;
                            } while (a < sequenceCounts[i].length && sequenceCounts[i][a] == 0);
                            b = 0;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException i)
        {

            throw new RuntimeException("Incorrect animation data format: Index out of bounds");
        } catch (NumberFormatException n)
        {

            throw new RuntimeException("Incorrect animation data format: Number format exception");
        }
    }

    private String readString(byte[] data, int[] bounds)
    {
        boolean hasQuote = false;
        while( (bounds[0] < data.length) && isSpace( data,  bounds[0]) )
        { //skip leading whitespace
            bounds[0] += 1;
        }
        // 34 is the double-quote byte, so a quoted string may hold spaces. If only whitespace
        // remains, this read runs past the end and throws.
        if (data[bounds[0]] == 34)
        { //if immediately encounter the first quote mark, record it and advance
            hasQuote = true;
            bounds[0] += 1;
        }
        bounds[1] = bounds[0];
        if( hasQuote )
        { // if we have a quote mark, it ends with a quote mark
            while( (bounds[1] < data.length) && (data[bounds[1]] != 34) )
            { //move location until the closing quote
                bounds[1] += 1;
            }
        } else
        { // strings without quote marks are terminated by whitespace
            while( (bounds[1] < data.length) && (!isSpace(data, bounds[1])) )
            {
                bounds[1] += 1;
            }
        }
        // Decoded with the platform default charset.
        String interp = new String( data, bounds[0], bounds[1]-bounds[0]);
        // Moves past the terminator: the closing quote or the whitespace byte.
        bounds[0] = bounds[1] + 1;
        return interp;
    }

    private int readInt(byte[] data, int[] bounds)
    {

        while( (bounds[0] < data.length) && isSpace(data, bounds[0]) )
        {
            bounds[0] += 1;
        }
        bounds[1] = bounds[0];
        // Bytes 48 to 57 are digits and 45 is a dash; a token with none of these yields 0.
        while( (bounds[1] < data.length) && ((data[bounds[1]] >= 48 && data[bounds[1]] <= 57) || data[bounds[1]] == 45) )
        { //when we encounter a ascii numerical value or a ascii dash
            bounds[1] += 1;
        }
        // Example: "-12" reads 2, then 10 + 2 = 12, and the dash then makes -12.
        int a = bounds[1] - 1;
        int base = 1, result = 0;
        // digits are accumulated from the last one backwards; each dash negates the sum so far
        while( a >= bounds[0] )
        {

            if( data[a] == 45 ) //if minus
            {
                result *= -1;
            } else
            {
                result += base * (data[a] - 48);
                base *= 10;
            }
            a--;
        }
        // Skips one byte past the token; at the end of data readInt returns 0 instead of throwing.
        bounds[0] = bounds[1] + 1;
        return result;
    }
}
