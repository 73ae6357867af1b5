/*
 * Plays sounds through the Mobile Media API from a table read by load. Each sound index maps to a
 * player slot, and each slot has its own resource id and MIME type, so several sounds can share
 * one Player. Players are created and realized lazily per slot by prefetch, then reused.
 * startPlayer is the single path for music and effects: it decides whether to restart, stops the
 * sound last started, sets volume and loop count and starts the slot's player. One sound is
 * tracked as playing, and playerUpdate stops it at end of media unless it loops.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

    private static SoundManager instance;

    /**
     * Minimum gap in milliseconds between two plays of the same effect; with 0 a repeat within the
     * same millisecond is still dropped.
     */
    public static int debounceMs = 0;

    /**
     * Sound index to player slot, read by load.
     */
    private static short[] slotMap;
    private static Player[] players;
    private static int[] slotResourceIds;
    private static short[] mimeIndexes;
    private static short soundCount;

    private static boolean muteSfx = false;
    private static boolean muteMusic = false;
    private static int sfxVolume = 60;
    private static int musicVolume = 60;
    private static int currentMusicLevel = -1;
    private static int currentSfxLevel = -1;

    private static byte[] soundTypes;
    private static boolean[] loopFlags;
    /**
     * Last sound requested, even when muted; isPlaying reports true only for this index.
     */
    private static int activeSound = -1;
    /**
     * Sound whose player was last started; it is stopped before another starts and cleared when
     * stopped.
     */
    private static int playingSound = -1;

    private static final String[] MIME_TYPES = {
        "audio/x-wav",
        "audio/basic",
        "audio/mpeg",
        "audio/midi",
        "audio/x-tone-seq",
        "audio/amr",
        "audio/x-smaf",
        "audio/qcelp",
        "audio/x-pmd"
    };

    /**
     * Per-sound time of the last accepted playSfx; it starts at 0, so the first call plays.
     */
    private static long[] lastPlayTimes;

    public static void setSfxVolume(int volume) {
        sfxVolume = volume;
    }

    private SoundManager() {
        instance = this;
    }

    public static void playSfx(int index, boolean loop) {
        long now = System.currentTimeMillis();
        // Example: with debounceMs 200 and a last play at 1000 ms, a call at 1150 is dropped (1200
        // is not below 1150) and one at 1201 plays; music has no such check.
        if (lastPlayTimes[index] + debounceMs < now) {
            lastPlayTimes[index] = now;
            startPlayer(index, loop, muteSfx, (byte) 1, false, sfxVolume);
        }
    }

    public static void stopAll() {
        // Walks every sound index, so a slot shared by several sounds is stopped more than once;
        // playingSound is cleared when its index comes up.
        for (int i = 0; i < soundCount; i++) {
            stopPlayer(i, true);
        }
    }

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
    }

    public static void playMusic(int index, boolean loop) {
        startPlayer(index, loop, muteMusic, (byte) 2, false, musicVolume);
    }

    private static boolean isPlaying(int index) {
        if (index < 0) {
            return false;
        }
        int slot = getSlot(index);
        // A sound sharing a slot with the last requested one counts as not playing, since
        // activeSound must match the index itself.
        if (players[slot] == null || activeSound != index) {
            return false;
        }
        // Looped sounds count as playing even when not started.
        return loopFlags[index] || players[slot].getState() == Player.STARTED;
    }

    /**
     * Creates the slot's player if needed, then prefetches it; any failure is swallowed, and later
     * calls on that player fail quietly inside their own catch blocks.
     */
    public static void prefetch(int index) {
        Screen.yieldBefore();
        createPlayer(index);
        try {
            players[getSlot(index)].prefetch();
        } catch (Exception e) {
        }
        Screen.yieldAfter();
    }

    /**
     * Uses VolumeControl, with levels 0 to 100, when the player offers one; errors are ignored.
     */
    private static void setVolume(Player player, int volume) {
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Layout: sound count, a slot per sound, then slot count with a resource id and mime index
     * per slot. Must run before any play call, as arrays are created here.
     */
    public static void load(DataInputStream in) throws IOException {
        Screen.yieldBefore();

        soundCount = (short) in.readUnsignedShort();
        slotMap = new short[soundCount];
        lastPlayTimes = new long[soundCount];
        for (int i = 0; i < soundCount; i++) {
            slotMap[i] = in.readShort();
            lastPlayTimes[i] = 0L;
        }

        int slotCount = in.readUnsignedShort();
        slotResourceIds = new int[slotCount];
        mimeIndexes = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slotResourceIds[i] = in.readUnsignedShort();
            mimeIndexes[i] = (short) in.readUnsignedByte();
        }

        players = new Player[slotCount];
        soundTypes = new byte[soundCount];
        loopFlags = new boolean[soundCount];

        instance = new SoundManager();

        Screen.yieldAfter();
    }

    /**
     * Only prefetches sound 0 when the table has exactly one slot; nothing is started.
     */
    public static void playIfSingle() {
        if (players.length == 1) {
            prefetch(0);
        }
    }

    public static void release() {
        stopAll();
    }

    /**
     * Registered on each player as it starts; only END_OF_MEDIA from the current playing sound's
     * slot is acted on, and a looping sound is left running.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (playingSound >= 0) {
            if (event.equals(END_OF_MEDIA)) {
                int slot = getSlot(playingSound);
                if (player == players[slot] && !loopFlags[playingSound]) {
                    stopPlayer(playingSound, true);
                }
            }
        }
    }

    private static void startPlayer(int index, boolean loop, boolean muted, byte type, boolean force, int volume) {
        // a muted request still records its state below
        boolean needRestart = !muted && (force || !isPlaying(index)
                || (playingSound == index && (loopFlags[playingSound] != loop
                    || soundTypes[playingSound] != type
                    || (type == 2 && currentMusicLevel != volume)
                    || (type == 1 && currentSfxLevel != volume))));

        // Example: music 4 playing at level 60, then playMusic(4) with musicVolume 80, restarts
        // it; at 60 again, nothing changes and it keeps running.
        if (needRestart) {
            if (type == 2) {
                currentMusicLevel = volume;
            } else if (type == 1) {
                currentSfxLevel = volume;
            }

            // The sound started before is stopped and cleared first, so sounds started through
            // this path never overlap.
            stopPlayer(playingSound, true);
            prefetch(index);
            int slot = getSlot(index);

            // In MMAPI -1 loops without end and 1 plays once.
            int loopCount = loop ? -1 : 1;
            try {
                // Only levels 1 to 100 are applied; 0 leaves the player at its previous level.
                if (volume > 0 && volume <= 100) {
                    setVolume(players[slot], volume);
                }
                players[slot].setLoopCount(loopCount);
                players[slot].addPlayerListener(instance);
                // Set before start so playerUpdate can match the end event to this sound.
                playingSound = index;
                players[slot].start();
            } catch (Exception e) {
            }
        }

        // Recorded even when muted or not restarted, so a later request compares against these
        // values.
        loopFlags[index] = loop;
        soundTypes[index] = type;
        activeSound = index;
    }

    /**
     * Drops the listener so no end event reaches playerUpdate, then stops the slot's player and
     * rewinds it to the start. With clear set, tracking resets only if this index is the playing
     * one, and every error is ignored.
     */
    private static void stopPlayer(int index, boolean clear) {
        Screen.yieldBefore();
        if (index < 0) {
            Screen.yieldAfter();
            return;
        }
        if (clear) {
            clearPlaying(index);
        }
        int slot = getSlot(index);

        try {
            if (players[slot] != null) {
                try {
                    players[slot].removePlayerListener(instance);
                    players[slot].stop();
                } catch (Exception e) { }

                try {
                    players[slot].setMediaTime(0L);
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
        Screen.yieldAfter();
    }

    /**
     * Reads the slot's resource as a stream or fully into memory, as Resources.loadsInMemory
     * decides, and uses the MIME type at the slot's mime index; if creation fails the slot stays
     * null, and a later call tries again.
     */
    private static final void createPlayer(int index) {
        Screen.yieldBefore();
        int slot = getSlot(index);
        // Players are created once per slot and reused.
        if (players[slot] != null) {
            Screen.yieldAfter();
            return;
        }

        try {
            if (!Resources.loadsInMemory()) {
                players[slot] = Manager.createPlayer(Resources.openInputStream(slotResourceIds[slot]), MIME_TYPES[mimeIndexes[slot]]);
            } else {
                byte[] data = Resources.readResource(slotResourceIds[slot]);
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), MIME_TYPES[mimeIndexes[slot]]);
            }
            players[slot].realize();
        } catch (Exception e) {
        }
        Screen.yieldAfter();
    }

    private static final void clearPlaying(int index) {
        if (playingSound == index) {
            activeSound = -1;
            playingSound = -1;
        }
    }

    private static final int getSlot(int index) {
        if (index < 0) {
            return -1;
        }
        return slotMap[index];
    }
}
