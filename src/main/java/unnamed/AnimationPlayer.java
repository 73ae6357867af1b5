/*
 * Plays timed animations from a static cache shared by all players. loadAnim builds the frame set
 * for a slot from a table of data and image id pairs, caches it and loads its image; releaseAnim
 * frees that image. Each instance keeps its own playback state: start sets the timing, advance
 * moves elapsed time forward and then wraps or stops, and draw renders the frame at that time.
 * loadAnim must run for a player's animId before draw or advance, because both index the cache
 * directly.
 */
package unnamed;

public final class AnimationPlayer {
    private static AnimFrame[] animations = new AnimFrame[21];

    /**
     * Two entries per slot, data id then image id; a negative data id marks an empty slot, so slot
     * 5 reads positions 10 and 11.
     */
    private static int[] animTable = new int[]{100, 205, -1, -1,
        -1, -1, -1, -1, -1, -1, 78, 183, -1, -1, -1, -1, -1, -1, 79, 191,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, 105, 210, 109, 214,};

    private int animId;

    private int orientation;

    private boolean playing;

    private int elapsed;

    private boolean looping;

    private int repeatsLeft;

    private int variant;

    public static void loadAnim(int index) {
        int pos = index << 1;
        int dataId;
        if ((dataId = animTable[pos++]) >= 0) {
            int imageId = animTable[pos];
            if (animations[index] == null) {
                animations[index] = new AnimFrame(dataId, imageId);
            }
            Painter.loadFrame(imageId);
        }
    }

    public static void releaseAnim(int index) {
        int imageId;
        if ((imageId = animTable[(index << 1) + 1]) >= 0) {
            Painter.release(imageId);
        }
    }

    public AnimationPlayer(int id) {
        this(id, 0);
    }

    public AnimationPlayer(int id, int variant) {
        animId = id;
        this.variant = variant;
    }

    public final void play(boolean loop) {
        start(loop, 0);
    }

    public final void start(boolean loop, int orientation) {
        // Cleared even when already playing, so a running animation keeps its time but drops any
        // pending repeats.
        repeatsLeft = 0;
        if (!playing) {
            looping = loop;
            elapsed = 0;
            this.orientation = orientation;
            playing = true;
        }
    }

    public final void stop() {
        playing = false;
    }

    public final void draw(Painter canvas, int x, int y) {
        if (playing) {
            animations[animId].draw(canvas, variant, elapsed, x, y, orientation);
        }
    }

    public final void advance(int delta) {
        if (playing) {
            int duration = animations[animId].getDuration(variant);
            if (!looping) {
                elapsed += delta;
                if (elapsed >= duration) {
                    if (repeatsLeft <= 0) {
                        playing = false;
                        return;
                    }
                    repeatsLeft--;
                    // With duration 300, an elapsed time of 350 wraps to 50.
                    elapsed %= duration;
                    return;
                }
            } else {
                // With duration 300, elapsed 280 plus delta 40 gives 20.
                elapsed = (elapsed + delta) % duration;
            }
        }
    }
}
