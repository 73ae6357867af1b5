/*
 * Wraps SoundManager with two flags: soundEnabled gates looping playback through playMusic, and
 * trackEnabled gates one-shot playback through playSfx. The last loop track is remembered so
 * resume can start it again, while stop, close and disabling sound clear it.
 */
package unnamed;

public final class SoundController {

    public boolean trackEnabled;
    public boolean soundEnabled;
    public int activeTrack;
    /**
     * Last loop started by playLoop; -1 makes resume do nothing.
     */
    private int loopTrack;

    public SoundController() {
        trackEnabled = false;
        soundEnabled = false;
        loopTrack = -1;
        activeTrack = -1;
    }

    public final void close() {
        stop();
    }

    public final void playLoop(int track) {
        if (!soundEnabled) {
            return;
        }
        if (track < 0) {
            return;
        }
        SoundManager.playMusic(track, true);
        loopTrack = track;
    }

    public final void stop() {
        SoundManager.stopAll();
        loopTrack = -1;
    }

    public final void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stop();
        }
        soundEnabled = enabled;
    }

    public final void playOnce(int track) {
        if (!trackEnabled) {
            return;
        }
        if (track < 0) {
            return;
        }
        // Keeps the last one-shot request even after it ends; nothing here clears it.
        activeTrack = track;
        SoundManager.playSfx(track, false);
    }

    public final void resume() {
        if (loopTrack >= 0) {
            playLoop(loopTrack);
        }
    }
}
