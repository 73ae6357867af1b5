/*
 * Instances take roles chosen by constructor, while static state holds sounds, softkeys, screens
 * and frame timing. The controller queues key presses in a 64-slot ring buffer; each update(int)
 * tick turns them into mask bits, clamps the frame delta, swaps in nextScreen and forwards the
 * tick to the current screen, while paint draws that screen or the pause overlay. Loading-screen
 * instances load or release one sprite range per tick and draw a progress bar. Other instances act
 * as animation cursors, pausable stopwatches or an opponent's targeting and steering. loadSounds
 * must run before any sound call, as it allocates the arrays those calls index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import vallevel.Framework;

/**
 * Implements PlayerListener through the one instance the private constructor records, which each
 * Player is registered with, and Drawable so loading-screen instances can be set as nextScreen and
 * receive update, draw and key callbacks.
 */
public final class GameController implements PlayerListener, Drawable {
    /**
     * Indexed by the per-player type byte read in loadSounds, giving the content type passed to
     * Manager.createPlayer.
     */
    private static final String[] mimeTypes;
    /**
     * Each entry of these slot tables is a {first sprite id, count} pair walked by loadSpriteRange
     * or releaseSpriteRange, one entry per loading tick; their lengths also make up the progress
     * total set in onShow.
     */
    private static final int[][] stageOneSlots;
    /**
     * Ranges loaded in loading stage 0.
     */
    private static final int[][] stageZeroSlots;
    /**
     * Only its length is read, adding to the progress total of stages 2 and 3.
     */
    private static final int[][] stageTwoExtra;
    /**
     * Ranges loaded last in stage 2 before the scene starts, and released first in stage 3.
     */
    private static final int[][] stageTwoSlots;
    /**
     * Ranges loaded in stages 1 and 3 and released first in stage 2.
     */
    private static final int[][] stageSlots;
    /**
     * Filled by init in a fixed order from seven resource ids; slot 1 is also copied into
     * copyBuffer.
     */
    public static final byte[][] cachedResources = new byte[7][];
    /**
     * Parallel to keyCodes: processKeyEvent ORs the mask of every entry whose code matches, so a
     * code listed twice sets both masks. init rejects the pair when their lengths differ.
     */
    public static final long[] keyMasks;
    /**
     * Raw key codes decoded by parseCodes from offset 42.
     */
    public static final int[] keyCodes;
    /**
     * Four code lists, each decoded by parseCodes from its own start offset.
     */
    public static final int[][] layoutTable = {parseCodes(30,
            ""),
            parseCodes(39,
            ""),
            parseCodes(33,
            ""),
            parseCodes(36,
            "")};
    /**
     * Player slot for each sound id, read through getPlayerIndex, so several sound ids can share
     * one Player.
     */
    private static short[] soundSlots;
    /**
     * The screen receiving update, draw and key callbacks; update(int) replaces it with nextScreen
     * whenever the two differ.
     */
    private static Drawable currentScreen;
    /**
     * Created on first use by loadAnim, one per animation index in animTable.
     */
    private static AnimationData[] animations;
    /**
     * Number of sound ids, set by loadSounds; every loop over sounds stops here.
     */
    private static short soundCount;
    /**
     * Loop flag last requested for each sound id; isPlaying treats a looping current sound as
     * playing, and resumeAudio restarts only looping sounds.
     */
    private static boolean[] soundLooping;
    /**
     * One Player per slot, created on demand by prepareSound and set back to null by closeSound.
     */
    private static Player[] players;
    private static GameController instance;
    /**
     * Channel of each sound id, 1 from playEffect and 2 from playMusic; it selects which applied
     * volume playSound compares and which volume resumeAudio reapplies.
     */
    private static byte[] soundChannels;
    private static String leftSoftKeyLabel;
    /**
     * Time in milliseconds of the last accepted playEffect for each sound id.
     */
    private static long[] soundLastPlayed;
    /**
     * Pairs of (animation id, image id) per animation index: index n uses entries 2n and 2n+1, and
     * a negative animation id makes loadAnim do nothing.
     */
    private static int[] animTable;
    /**
     * Index into mimeTypes for each player slot.
     */
    private static short[] playerMimeTypes;
    private static Drawable nextScreen;
    private static String rightSoftKeyLabel;
    /**
     * Resource id per player slot, loaded as bytes or opened as a stream in prepareSound.
     */
    private static int[] playerResources;
    /**
     * Earliest time resumeAudio may restart sound, set one second after a deviceAvailable event.
     */
    private static long audioResumeTime;
    /**
     * Volume last applied to music; playSound restarts the playing music when a different volume
     * is requested.
     */
    private static int appliedMusicVolume;
    /**
     * Sound id last requested through playSound; isPlaying only ever reports this id as playing.
     */
    private static int currentSound;
    /**
     * Set by a deviceUnavailable event and cleared once resumeAudio acts.
     */
    private static boolean audioResumePending;
    private static int appliedEffectVolume;
    /**
     * When true, softkeys are drawn as sprites by id instead of as text labels.
     */
    private static boolean softkeyIcons;
    /**
     * Timing of the last update(int) tick; deltaTime is capped at 200 ms.
     */
    private static int lastTime;
    private static int deltaTime;
    /**
     * String ids of the softkey labels; a negative id hides that softkey and keeps its key code
     * from reaching the screen in processKeyEvent.
     */
    private static int leftSoftkey;
    private static int effectVolume;
    private static int rightSoftkey;
    /**
     * Sound id last started by playSound, or -1; reset when that sound is stopped with clear or
     * closed.
     */
    private static int playingSound;
    private static int musicVolume;
    /**
     * Time of the current tick, also the reference point for the stopwatch role.
     */
    private static int currentTime;
    public static GameCanvasView gameScreen;
    public static AlertHandler gameEffects;
    public static AnimationData introAnimation;
    /**
     * Private copy of cachedResources[1], served as resource 0 by copyResource.
     */
    public static byte[] copyBuffer;
    public static GameScene gameScene;
    public static GameController activeGame;
    public static long timestamp;
    public static boolean audioAvailable;
    public static boolean textStarted;
    /**
     * Set by pauseGame where the pause overlay applies; while set, update(int) only returns 100
     * and paint shows the paused frame once.
     */
    public static boolean paused;
    public static int fontHeight;
    /**
     * One row per other unit with four mode columns, refilled on each chooseNextMove.
     */
    private int[][] scores;
    /**
     * Held key bits published each tick by the controller; for a stopwatch, the accumulated
     * milliseconds.
     */
    private long keyState;
    /**
     * Own unit in the opponent role.
     */
    private Craft player;
    /**
     * Scene holding the units and the track for the opponent role.
     */
    private GameScene mapScreen;
    /**
     * Ring-buffer read position for the controller, total steps for a loading screen, animation
     * index for an animation, and item Y for the opponent role.
     */
    private int sendIndex;
    /**
     * Bits of keys newly pressed this tick for the controller; the reference time of a running
     * stopwatch.
     */
    private long newKeysPressed;
    /**
     * Unit followed in modes 0 and 1.
     */
    private Craft targetUnit;
    /**
     * Draw flags for an animation; item X left by the scoring scan in chooseNextMove.
     */
    private int drawFlags;
    /**
     * Set from keyCodes in init, parallel to eventMasks.
     */
    private int[] keyList;
    /**
     * Controller: a request to discard all queued and held input on the next tick; animation:
     * whether it is playing.
     */
    private boolean started;
    private byte[] eventTypes;
    private long[] eventMasks;
    /**
     * Key-event delay in ms for the controller (Integer.MAX_VALUE turns delayed delivery off),
     * stage for a loading screen, current frame for an animation and chosen mode for the opponent
     * role.
     */
    private int selectionType;
    /**
     * For an animation, whether frames wrap; for the controller, whether the paused frame has
     * already been painted.
     */
    private boolean looping;
    private long[] eventTimes;
    /**
     * Ring-buffer write position for the controller, finished-step count for loading, remaining
     * extra passes for an animation and own unit index for the opponent role.
     */
    private int index;
    /**
     * Milliseconds accumulated toward the next one-second wrap.
     */
    private long fpsTimer;
    /**
     * Animation variant, or X of the steering target for the opponent role.
     */
    private int eventIndex;
    private int[] eventKeys;
    /**
     * Bits of keys currently held, rebuilt from press and release events.
     */
    private long keysPressed;
    /**
     * Y of the steering target; its X is in eventIndex.
     */
    private int targetY;
    /**
     * Loading: entry within the current table; opponent: number of units; controller: ticks
     * counted within the current second.
     */
    private int count;
    /**
     * Stopwatch running flag; for the controller, resumeGame sets it so that onRelease can leave
     * the pause.
     */
    public boolean timerRunning;
    /**
     * Controller: the most events handled with callbacks per tick; loading: current step;
     * opponent: chosen target unit index.
     */
    public int step;

    static {
        keyCodes = parseCodes(42,
                "");
        keyMasks = new long[]{};
        stageOneSlots = new int[][]{};
        stageZeroSlots = new int[][]{};
        stageSlots = new int[][]{};
        stageTwoExtra = new int[0][];
        stageTwoSlots = new int[][]{};
        audioAvailable = true;
        // Default volumes, replaced in init by clamped application properties when those are
        // present.
        effectVolume = 60;
        musicVolume = 60;
        // No volume passed in equals -1, so the first play on each channel never matches a
        // previous volume.
        appliedMusicVolume = -1;
        appliedEffectVolume = -1;
        // -1 means no sound is current or playing.
        currentSound = -1;
        playingSound = -1;
        mimeTypes = new String[]{"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr",
                "audio/x-smaf", "", ""};
        // 21 slots, matching the 21 animation steps in loading stages 2 and 3.
        animations = new AnimationData[21];
        animTable = parseCodes(66,
                "");
    }

    /**
     * Stops every sound id with clear set, then resets both markers, so afterwards isPlaying is
     * false for every id.
     */
    public static void stopAllSounds() {
        for (int i = 0; i < soundCount; i++) {
            stopSound(i, true);
        }
        playingSound = -1;
        currentSound = -1;
    }

    /**
     * Closes the Player behind each sound id; later ids sharing that slot find it null and skip
     * it.
     */
    public static void closeAllSounds() {
        for (int i = 0; i < soundCount; i++) {
            closeSound(i);
        }
    }

    // The key event queue is a ring buffer of 64 entries.
    private static int nextKeyEventId(int keyEventId) {
        // Example: 63 wraps to 0, so positions stay in 0..63.
        return (keyEventId + 1) % 64;
    }

    /**
     * Records this object as the listener added to each Player in prepareSound and removed in
     * closeSound.
     */
    private GameController(boolean crossfade, boolean controls, boolean soundEffects) {
        GameController.instance = this;
    }

    /**
     * Music uses channel 2 at musicVolume.
     */
    public static void playMusic(int id, boolean loop) {
        playSound(id, loop, false, (byte) 2, false, musicVolume);
    }

    public static boolean isTouchEnabled() {
        return false;
    }

    public static void stopSounds() {
        stopAllSounds();
    }

    public static void quit() {
        Framework.exitApp();
    }

    public void onPause() {}

    public void onKeyReleased(int keyCode) {}

    /**
     * Reads an unsigned 16-bit sound count and a signed 16-bit player slot per sound, then an
     * unsigned 16-bit player count and, per player, an unsigned 16-bit resource id and an unsigned
     * byte type index. Any failure, including a short stream, is rethrown unchecked through
     * rethrow.
     */
    public static void loadSounds(DataInputStream stream) {
        try {
            int i = 0;
            soundCount = (short) stream.readUnsignedShort();
            soundSlots = new short[soundCount];
            soundLastPlayed = new long[soundCount];
            for (; i < soundCount; i++) {
                soundSlots[i] = stream.readShort();
                soundLastPlayed[i] = 0L;
            }
            int slot = 0;
            int playerCount = stream.readUnsignedShort();
            playerResources = new int[playerCount];
            playerMimeTypes = new short[playerCount];
            for (; slot < playerCount; slot++) {
                playerResources[slot] = stream.readUnsignedShort();
                playerMimeTypes[slot] = (short) stream.readUnsignedByte();
            }
            players = new Player[playerCount];
            soundChannels = new byte[soundCount];
            soundLooping = new boolean[soundCount];
            // Created last, so the listener exists before any prepareSound registers it.
            new GameController(false, false, false);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Labels are fetched only in text mode and only when an id changed or icon mode was on before;
     * a negative id keeps the previous label, and drawSoftLabel draws nothing for it.
     */
    public static void setSoftkeys(int left, int right, boolean icons) {
        if ((leftSoftkey != left || rightSoftkey != right || softkeyIcons) && !icons) {
            if (left >= 0) {
                leftSoftKeyLabel = GameScene.getString(left);
            }
            if (right >= 0) {
                rightSoftKeyLabel = GameScene.getString(right);
            }
        }
        softkeyIcons = icons;
        leftSoftkey = left;
        rightSoftkey = right;
    }

    /**
     * Example: '75' gives 75; 'x' or null gives fallback.
     */
    private static int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Tries the application property first, then the system property of the same key; any
     * exception yields null.
     */
    public static String getAppProperty(String key) {
        try {
            String appProperty = Framework.midlet.getAppProperty(key);
            if (appProperty == null) {
                return System.getProperty(key);
            }
            return appProperty;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean platformRequest(String url) {
        return Framework.midlet.platformRequest(url);
    }

    public static void setNextScreen(Drawable screen) {
        nextScreen = screen;
    }

    public void onHide() {
        GameCanvasView.dirty = false;
    }

    /**
     * Stopwatch role: starts from zero with currentTime as the reference point; timerRunning stays
     * false until startTimer.
     */
    public GameController() {
        newKeysPressed = currentTime;
    }

    /**
     * Replaces the accumulated value and moves the reference to now, so a running stopwatch counts
     * onward from value.
     */
    public final void setElapsed(long value) {
        this.keyState = value;
        newKeysPressed = currentTime;
    }

    public static long getCurrentTime() {
        return currentTime;
    }

    public static void setSoftkeys(int left, int right) {
        setSoftkeys(left, right, false);
    }

    public void startAnimation(boolean loop) {
        startAnimation(loop, 0);
    }

    /**
     * Animation role with variant 0.
     */
    public GameController(int animationId) {
        this(animationId, 0);
    }

    /**
     * Builds the key-event controller through the boolean constructor.
     */
    public GameController(boolean first, boolean second) {
        this(false);
    }

    public void stopAnimation() {
        started = false;
    }

    /**
     * Readies sound id 0 ahead of time, but only when exactly one player slot exists.
     */
    public static void playFirst() {
        if (players.length == 1) {
            prepareSound(0);
        }
    }

    /**
     * Resumes effects and, in a timed demo, adds the time since pauseGame stored Framework.timer1
     * to Framework.saveX.
     */
    private void tryConnectToDevice() {
        if (gameEffects != null) {
            gameEffects.resume();
        }
        if (Framework.demoTimed) {
            Framework.saveX = (int) (Framework.saveX + (System.currentTimeMillis() - Framework.timer1));
        }
    }

    /**
     * Resource 0 copies length bytes from the start of copyBuffer, so length must not exceed its
     * size; other ids copy at most the loaded data's length.
     */
    public void copyResource(byte[] target, int offset, int length, int flags, int resourceId) {
        switch (resourceId) {
            case 0:
                System.arraycopy(copyBuffer, 0, target, offset, length);
                return;
            default:
                {
                    byte[] data = GameScene.loadBytes(resourceId);
                    System.arraycopy(data, 0, target, offset, Math.min(data.length, length));
                    return;
                }
        }
    }

    /**
     * Example: index 3 reads animTable[6] as the animation id and animTable[7] as the image id.
     * The AnimationData is created once and kept, while its image is loaded on every call.
     */
    public static void loadAnim(int index) {
        int first = index << 1;
        int second = first + 1;
        int animationId = GameController.animTable[first];
        if (animationId >= 0) {
            int imageId = GameController.animTable[second];
            if (animations[index] == null) {
                animations[index] = new AnimationData(animationId, imageId);
            }
            GameCanvasView.loadSpriteDefaultPalette(imageId);
        }
    }

    /**
     * Animation role: sendIndex holds the index into animations and eventIndex the variant.
     */
    public GameController(int animationId, int variant) {
        this.sendIndex = animationId;
        this.eventIndex = variant;
    }

    /**
     * Controller role: 64-entry queues, at most one callback event per tick until init raises
     * step, and delayed delivery off until init sets the delay.
     */
    public GameController(boolean flag) {
        selectionType = Integer.MAX_VALUE;
        step = 1;
        eventKeys = new int[64];
        eventTypes = new byte[64];
        eventTimes = new long[64];
    }

    /**
     * Loading-screen role for stage selected (0 to 3); sendIndex starts at 1 so draw has a
     * non-zero divisor before onShow sets the real total.
     */
    public GameController(int selected, boolean left) {
        this.selectionType = -1;
        sendIndex = 1;
        this.selectionType = selected;
    }

    /**
     * Opponent role for unit index among count units: one score row per other unit, each with one
     * column per mode.
     */
    public GameController(int index, int count, GameScene mapScreen) {
        this.mapScreen = mapScreen;
        this.index = index;
        player = mapScreen.getUnit(index);
        this.count = count;
        selectionType = 2;
        // count 1 gives no rows; count 0 throws NegativeArraySizeException.
        scores = new int[count - 1][4];
        step = -1;
    }

    /**
     * Throttles repeats: the stored time must be strictly earlier than now, so a second call in
     * the same millisecond is dropped.
     */
    public static void playEffect(int id, boolean loop) {
        long currentTimeMillis = System.currentTimeMillis();
        if (soundLastPlayed[id] + 0 < currentTimeMillis) {
            soundLastPlayed[id] = currentTimeMillis;
            playSound(id, loop, false, (byte) 1, false, effectVolume);
        }
    }

    /**
     * Stamps the time before flushing so event delivery cannot delay it. One slot always stays
     * empty so equal read and write positions mean empty, which caps the queue at 63 events;
     * further events are dropped without notice.
     */
    private void enqueueKeyEvent(int keyCode, byte keyBehavior) {
        long keyTime = System.currentTimeMillis();
        flushKeyEvents();
        int tail = nextKeyEventId(index);
        if (tail != sendIndex) {
            eventKeys[index] = keyCode;
            eventTypes[index] = keyBehavior;
            eventTimes[index] = keyTime;
            index = tail;
        }
    }

    /**
     * Reads the bits published by the last update(int) tick, so a key pressed and released within
     * one tick still reports down for that tick.
     */
    public boolean isKeyDown(long mask) {
        if ((keyState & mask) == 0L) {
            return false;
        }
        return true;
    }

    /**
     * True for loading stages 0 and 1.
     */
    private boolean isIntroOrMainMenu() {
        if (selectionType != 0 && selectionType != 1) {
            return false;
        }
        return true;
    }

    /**
     * Only stage 0 reports its step; other stages give -1.
     */
    public int getStep() {
        if (selectionType == 0) {
            return step;
        }
        return -1;
    }

    /**
     * 128 when no canvas exists yet.
     */
    public static int getScreenHeight() {
        if (Framework.canvas != null) {
            return Framework.canvas.height;
        }
        return 128;
    }

    public static int getScreenWidth() {
        if (Framework.canvas != null) {
            return Framework.canvas.width;
        }
        return 128;
    }

    /**
     * Example: accumulated 500, started at tick 1000, now 1300, gives 800. The result is truncated
     * to int.
     */
    public final int getElapsed() {
        if (!timerRunning) {
            return (int) keyState;
        }
        return (int) keyState + (int) (currentTime - newKeysPressed);
    }

    /**
     * Only a stopped stopwatch takes a new reference point, so repeated calls do not reset it.
     */
    public final void startTimer() {
        if (!timerRunning) {
            newKeysPressed = currentTime;
            timerRunning = true;
        }
    }

    /**
     * Folds the running span into the accumulated value before stopping.
     */
    public final void stopTimer() {
        if (timerRunning) {
            keyState = getElapsed();
            timerRunning = false;
        }
    }

    /**
     * Outside the pause overlay, resumes at once and flags input to be discarded next tick; with
     * the overlay, only sets timerRunning, which onRelease then uses to leave the pause.
     */
    public void resumeGame() {
        if (!drawPauseOverlay(null)) {
            started = true;
            tryConnectToDevice();
            return;
        }
        timerRunning = true;
    }

    /**
     * Pauses only where the overlay applies; looping is cleared in every case so paint draws the
     * paused frame once more.
     */
    public void pauseGame() {
        if (drawPauseOverlay(null)) {
            timerRunning = false;
            paused = true;
        }
        looping = false;
        if (currentScreen != null) {
            currentScreen.onPause();
        }
        if (Framework.demoTimed) {
            Framework.timer1 = System.currentTimeMillis();
        }
    }

    /**
     * Only stage 2 shows a left softkey (string 21); every other case hides both.
     */
    private void updateSoftkeyLabels() {
        if (isIntroOrMainMenu()) {
            setSoftkeys(-1, -1);
            return;
        }
        if (selectionType != 2) {
            setSoftkeys(-1, -1);
            return;
        }
        setSoftkeys(21, -1);
    }

    // Delivers queued key events once they are older than the configured delay.
    private void flushKeyEvents() {
        // selectionType is the delay in ms: with 3000, an event stamped at 10000 is delivered once
        // now reaches 13000. Such stale events only update the key bits, with no screen callbacks.
        if (selectionType != Integer.MAX_VALUE) {
            while (sendIndex != index && eventTimes[sendIndex] + selectionType <= System.currentTimeMillis()) {
                processKeyEvent(false);
            }
        }
    }

    /**
     * While paused the frame is painted once, as the overlay or as the plain screen, then left
     * until looping is cleared.
     */
    public void paint(GameCanvasView graphics) {
        if (!paused) {
            drawScreen(graphics);
            return;
        }
        if (!looping) {
            if (!drawPauseOverlay(graphics)) {
                drawScreen(graphics);
            }
            looping = true;
        }
    }

    // Loads or releases resources one step per tick while a loading screen is shown.
    public void update(int time, int delta) {
        // Each tick does one step and returns, so the progress bar redraws between steps.
        updateSoftkeyLabels();
        switch (selectionType) {
            case 0:
                // Stage 0: two idle steps, the stage-0 ranges one per tick, animation 19, images
                // 105 and 106, then the intro.
                switch (step) {
                    case 0:
                        step++;
                        return;
                    case 1:
                        step++;
                        return;
                    case 2:
                        // After the last entry, index keeps the finished count and count resets,
                        // so draw's progress never goes backwards.
                        loadSpriteRange(stageZeroSlots[count], -1);
                        count++;
                        if (count == stageZeroSlots.length) {
                            index += count;
                            count = 0;
                            step++;
                            return;
                        }
                        break;
                    case 3:
                        loadAnim(19);
                        step++;
                        return;
                    case 4:
                        GameCanvasView.loadSpriteDefaultPalette(105);
                        GameCanvasView.loadSpriteDefaultPalette(106);
                        step++;
                        return;
                    case 5:
                        // Two chained 2000 ms images; the listener of the second is a stage-1
                        // loading screen.
                        introAnimation = new AnimationData(105).setDuration(2000).setBackgroundColor(0).setListener(new AnimationData(106).setBackgroundColor(0).setDuration(2000).setListener(new GameController(1, false)));
                        // step is not advanced: the next update(int) tick swaps screens, so this
                        // one stops receiving updates.
                        nextScreen = gameScreen;
                        return;
                    default:
                        break;
                }
                break;
            case 1:
                // Stage 1: release the intro images, load the stage-one ranges with mode 0, then
                // the menu ranges, then show gameScreen.
                switch (step) {
                    case 0:
                        GameCanvasView.releaseSpriteAllPalettes(105);
                        GameCanvasView.releaseSpriteAllPalettes(106);
                        step++;
                        return;
                    case 1:
                        loadSpriteRange(stageOneSlots[count], 0);
                        count++;
                        if (count == stageOneSlots.length) {
                            index += count;
                            count = 0;
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        if (0 == 0) {
                            loadSpriteRange(stageSlots[count], -1);
                            count++;
                            if (count == stageSlots.length) {
                                nextScreen = gameScreen;
                                return;
                            }
                            break;
                        }
                        GameCanvasView.dirty = false;
                        selectionType = 2;
                        onShow();
                        return;
                    default:
                        break;
                }
                break;
            case 2:
                // Stage 2: release the menu ranges, one spare step, load all 21 animations, load
                // the stage-two ranges, then start the scene with gameScreen's choices and show
                // it.
                switch (step) {
                    case 0:
                        releaseSpriteRange(stageSlots[count]);
                        count++;
                        if (count == stageSlots.length) {
                            index += count;
                            count = 0;
                            step++;
                            return;
                        }
                        break;
                    case 1:
                        step++;
                        return;
                    case 2:
                        loadAnim(count);
                        count++;
                        if (count == 21) {
                            index += count;
                            count = 0;
                            step++;
                            return;
                        }
                        break;
                    case 3:
                        loadSpriteRange(stageTwoSlots[count], -1);
                        count++;
                        if (count == stageTwoSlots.length) {
                            gameScene.start(gameScreen.selectedStage, gameScreen.selectedMode, gameScreen.selectedCraft, gameScreen.clipX);
                            nextScreen = gameScene;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Stage 3 undoes stage 2: release the stage-two ranges, release the image of each
                // animation except 19, reload the menu ranges, collect garbage and return to
                // gameScreen.
                switch (step) {
                    case 0:
                        releaseSpriteRange(stageTwoSlots[count]);
                        count++;
                        if (count == stageTwoSlots.length) {
                            index += count;
                            count = 0;
                            step++;
                            return;
                        }
                        break;
                    case 1:
                        step++;
                        return;
                    case 2:
                        // Animation 19 is kept because stage 0 loaded it; this stage does not
                        // release it.
                        if (count != 19) {
                            int pairIndex = (count << 1) + 1;
                            int imageId = animTable[pairIndex];
                            if (imageId >= 0) {
                                GameCanvasView.releaseSpriteAllPalettes(imageId);
                            }
                        }
                        count++;
                        if (count == 21) {
                            index += count;
                            count = 0;
                            step++;
                        }
                        break;
                    case 3:
                        loadSpriteRange(stageSlots[count], -1);
                        count++;
                        if (count == stageSlots.length) {
                            System.gc();
                            nextScreen = gameScreen;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops and rewinds the slot's Player, ignoring either step failing, then releases its
     * resources; if that throws, deallocate is tried once more. With clear, also resets the
     * markers when id is the playing sound.
     */
    private static synchronized void stopSound(int id, boolean clear) {
        if (id >= 0) {
            if (clear) {
                clearPlaying(id);
            }
            int slot = getPlayerIndex(id);
            try {
                if (players[slot] != null) {
                    try {
                        players[slot].stop();
                    } catch (Exception e) {}
                    try {
                        players[slot].setMediaTime(0L);
                    } catch (Exception e) {}
                }
                if (players[slot] != null) {
                    players[slot].deallocate();
                }
                return;
            } catch (Exception e) {
                players[slot].deallocate();
            }
        }
    }

    /**
     * Unlike stopSound, frees the Player entirely and empties the slot, so the next prepareSound
     * builds a new one.
     */
    private static synchronized void closeSound(int id) {
        int slot = getPlayerIndex(id);
        clearPlaying(id);
        if (players[slot] != null) {
            try {
                players[slot].removePlayerListener(instance);
                players[slot].close();
            } catch (Exception e) {}
            players[slot] = null;
        }
    }

    private static synchronized boolean isPlaying(int id) {
        if (id >= 0) {
            int slot = getPlayerIndex(id);
            // Only the current sound can count; a looping one counts whatever its state, otherwise
            // the Player must be in the STARTED state (400).
            if (players[slot] != null && currentSound == id && (soundLooping[id] || players[slot].getState() == 400)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative ids map to -1.
     */
    private static int getPlayerIndex(int id) {
        if (id >= 0) {
            return soundSlots[id];
        }
        return -1;
    }

    /**
     * The markers are reset only when id is the playing sound.
     */
    private static void clearPlaying(int id) {
        if (playingSound == id) {
            currentSound = -1;
            playingSound = -1;
        }
    }

    /**
     * Always resets the extra-pass count; loop, flags and frame are set only when not already
     * playing, so a running animation keeps its frame.
     */
    public void startAnimation(boolean loop, int flags) {
        index = 0;
        if (!started) {
            this.looping = loop;
            selectionType = 0;
            this.drawFlags = flags;
            started = true;
        }
    }

    /**
     * Draws four round boxes: two at full size under baseIndex 1 and 2, then two inset by one and
     * two pixels per side, each after setting its clip value.
     */
    public static void drawFrame(GameCanvasView graphics, int x, int y, int width, int height) {
        graphics.baseIndex = 1;
        graphics.clipY = 3815746;
        graphics.drawRoundBox(x, y, width, height, 4, 4);
        graphics.baseIndex = 2;
        graphics.clipX = 0;
        graphics.drawRoundBox(x, y, width, height, 4, 4);
        graphics.clipX = 16776045;
        graphics.drawRoundBox(x + 1, y + 1, width - 2, height - 2, 4, 4);
        graphics.clipX = 16645629;
        graphics.drawRoundBox(x + 2, y + 2, width - 4, height - 4, 4, 4);
    }

    /**
     * range is {first id, count}; {40, 3} loads sprites 40, 41 and 42.
     */
    private static void loadSpriteRange(int[] range, int mode) {
        for (int i = 0; i < range[1]; i++) {
            GameCanvasView.loadSprite(range[0] + i, mode);
        }
    }

    /**
     * Releases every palette of each sprite, then requests a collection.
     */
    private static void releaseSpriteRange(int[] range) {
        for (int i = 0; i < range[1]; i++) {
            GameCanvasView.releaseSpriteAllPalettes(range[0] + i);
        }
        System.gc();
    }

    /**
     * During the pause overlay, a release leaves the pause only once resumeGame has set
     * timerRunning, and the release is consumed; otherwise it is queued as a release event.
     */
    public void onRelease(int keyCode) {
        if (drawPauseOverlay(null) && paused) {
            if (1 != 0 && timerRunning) {
                paused = false;
                started = true;
                tryConnectToDevice();
                return;
            }
        } else {
            enqueueKeyEvent(keyCode, (byte) 2);
        }
    }

    /**
     * Presses while the overlay is shown are dropped.
     */
    public void onPress(int keyCode) {
        if (!drawPauseOverlay(null) || !paused) {
            enqueueKeyEvent(keyCode, (byte) 1);
        }
    }

    /**
     * In stage 2, key 0 or -7 turns this loading screen into stage 3 and restarts it through
     * onShow.
     */
    public void onKeyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
            case 0:
                if (!isIntroOrMainMenu() && selectionType == 2) {
                    gameScreen.retryMissionCount();
                    GameCanvasView.dirty = false;
                    selectionType = 3;
                    onShow();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Example with 8 frames at frame 6 and frames 3: looping gives frame 1; not looping gives 9,
     * which stops the animation when no passes remain, otherwise uses one pass and wraps to 1.
     */
    public void advanceAnimation(int frames) {
        if (started) {
            int frameCount = animations[sendIndex].getFrameCount(eventIndex);
            if (looping) {
                selectionType = (selectionType + frames) % frameCount;
                return;
            }
            selectionType += frames;
            if (selectionType >= frameCount) {
                if (index <= 0) {
                    started = false;
                    return;
                }
                index--;
                selectionType %= frameCount;
            }
        }
    }

    public void drawAnimation(GameCanvasView graphics, int x, int y) {
        if (started) {
            animations[sendIndex].drawSequence(graphics, eventIndex, selectionType, x, y, drawFlags);
        }
    }

    /**
     * Returns a delay hint: 100 while paused, 0 right after a screen switch and 40 otherwise.
     */
    public int update(int time) {
        if (!paused) {
            // Stale events are flushed silently, then at most step events get callbacks.
            if (!started) {
                flushKeyEvents();
                int remaining = this.step;
                while (sendIndex != index) {
                    int next = remaining - 1;
                    if (remaining <= 0) {
                        break;
                    }
                    processKeyEvent(true);
                    remaining = next;
                }
                // Held keys plus this tick's new presses form the published state.
                keyState = keysPressed | newKeysPressed;
                newKeysPressed = 0L;
            } else {
                index = 0;
                sendIndex = 0;
                newKeysPressed = 0L;
                keysPressed = 0L;
                keyState = 0L;
                started = false;
            }
            currentTime = time;
            deltaTime = time - lastTime;
            lastTime = time;
            // Example: lastTime 1000 and time 1500 give delta 500; the tick is then treated as
            // time 1200 with delta 200.
            if (deltaTime > 200) {
                // lastTime already holds the new time, so the previous one is lastTime - deltaTime.
                currentTime = lastTime - deltaTime + 200;
                deltaTime = 200;
                time = currentTime;
            }
            // Counts ticks and wraps the accumulator every 1000 ms.
            fpsTimer += deltaTime;
            if (fpsTimer <= 1000) {
                count++;
            } else {
                count++;
                count = 0;
                fpsTimer -= 1000;
            }
            // Setting started makes the next tick discard input, so keys held across a switch do
            // not reach the new screen.
            if (currentScreen != nextScreen) {
                if (currentScreen != null) {
                    currentScreen.onHide();
                    gameEffects.reset();
                }
                currentScreen = nextScreen;
                started = true;
                if (currentScreen != null) {
                    currentScreen.onShow();
                    // The new screen's first update comes on the following tick.
                    return 0;
                }
            }
            if (currentScreen != null) {
                currentScreen.update(time, deltaTime);
            }
            return 40;
        }
        return 100;
    }

    /**
     * Runs before screens exist: step removes the per-tick cap on callback events, and
     * selectionType sets a 3000 ms age after which queued events are delivered without callbacks.
     */
    public void init() {
        step = Integer.MAX_VALUE;
        activeGame = this;
        selectionType = 3000;
        flushKeyEvents();
        fontHeight = GameCanvasView.lineHeight(1);
        cachedResources[0] = GameScene.loadBytes(11);
        cachedResources[1] = GameScene.loadBytes(13);
        cachedResources[2] = GameScene.loadBytes(12);
        cachedResources[3] = GameScene.loadBytes(10);
        cachedResources[4] = GameScene.loadBytes(14);
        cachedResources[5] = GameScene.loadBytes(16);
        cachedResources[6] = GameScene.loadBytes(15);
        textStarted = false;
        Craft.initTables();
        copyBuffer = new byte[cachedResources[1].length];
        System.arraycopy(cachedResources[1], 0, copyBuffer, 0, copyBuffer.length);
        GameScene.resetProgress();
        if (0 == 0) {
            GameScene.loadProgress();
        }
        gameScreen = new GameCanvasView(false);
        gameScene = new GameScene();
        gameEffects = new AlertHandler();
        int[] codes = GameController.keyCodes;
        long[] masks = GameController.keyMasks;
        if (codes != null && masks != null && codes.length != masks.length) {
            throw new IllegalArgumentException("Keys and values number mismatch");
        }
        keyList = codes;
        eventMasks = masks;
        rightSoftkey = -1;
        leftSoftkey = -1;
        // Each present setting is parsed with default 60 and clamped to 30..100: '150' gives 100,
        // '10' gives 30, 'x' gives 60.
        String musicSetting = getAppProperty("");
        if (musicSetting != null) {
            musicVolume = Math.min(100, Math.max(30, parseIntOr(musicSetting, 60)));
        }
        String effectSetting = getAppProperty("");
        if (effectSetting != null) {
            effectVolume = Math.min(100, Math.max(30, parseIntOr(effectSetting, 60)));
        }
        // The first screen is the stage-0 loading screen; update(int) switches to it on the first
        // tick.
        nextScreen = new GameController(0, false);
    }

    /**
     * Resets the counters, sets sendIndex to the stage's total step count for the progress bar,
     * then releases all images.
     */
    public void onShow() {
        count = 0;
        step = 0;
        index = 0;
        updateSoftkeyLabels();
        switch (selectionType) {
            case 0:
                // The table entries plus the five single steps of stage 0.
                sendIndex = stageZeroSlots.length + 5;
                break;
            case 1:
                sendIndex = stageOneSlots.length + 2;
                if (0 == 0) {
                    sendIndex += stageSlots.length;
                }
                break;
            case 2:
            case 3:
                sendIndex = stageSlots.length + stageTwoSlots.length + 21 + stageTwoExtra.length;
                break;
            default:
                break;
        }
        GameCanvasView.releaseAllImages();
    }

    // Draws the loading progress bar.
    public void draw(GameCanvasView graphics) {
        graphics.baseIndex = 1;
        graphics.clipX = 0;
        graphics.drawBox(0, 0, getScreenWidth(), getScreenHeight());
        int progress;
        switch (selectionType) {
            case 0:
                progress = count + step;
                break;
            case 1:
                progress = index + count + step;
                break;
            default:
                progress = index + count;
                break;
        }
        int width = getScreenWidth();
        int centerY = getScreenHeight() >> 1;
        graphics.clipX = 7631491;
        graphics.baseIndex = 2;
        int margin = width >> 2;
        int barWidth = width - margin - margin;
        int barHeight = centerY >> 3;
        graphics.drawBox(margin, centerY, barWidth, barHeight);
        graphics.baseIndex = 1;
        // Example: a 240 by 320 screen gives margin 60 and a bar 120 wide and 20 high at y 160; 10
        // of 40 steps fill 29 of the 116 inner pixels.
        graphics.fillRect(margin + 2, centerY + 2, progress * (barWidth - 2 - 2) / sendIndex, barHeight - 2 - 2);
    }

    // Returns true when the pause screen applies; draws it if graphics is given.
    public boolean drawPauseOverlay(GameCanvasView graphics) {
        // The overlay applies on any screen except an active gameScene, so menus and loading
        // screens are the ones that pause.
        boolean inGame = currentScreen == gameScene && gameScene != null && gameScene.isActive();
        boolean showPause = !inGame;
        if (showPause && graphics != null) {
            graphics.setClipRect(0, 0, getScreenWidth(), getScreenHeight());
            graphics.clipY = 4194431;
            graphics.baseIndex = 1;
            graphics.drawBox(0, 0, getScreenWidth(), getScreenHeight());
            graphics.setFontIndex(1);
            // Anchor 17 is HCENTER|TOP, centring string 239 horizontally at mid-screen.
            graphics.drawString(GameScene.getString(239), getScreenWidth() >> 1, getScreenHeight() >> 1, 17);
        }
        return showPause;
    }

    /**
     * Draws the screen first so the softkey labels sit on top; anchor 36 is BOTTOM|LEFT and 40 is
     * BOTTOM|RIGHT, swapped when swapSoftkeys is set.
     */
    public void drawScreen(GameCanvasView graphics) {
        graphics.fontResource = 116;
        graphics.fontStyle = 0;
        if (currentScreen != null) {
            currentScreen.draw(graphics);
        }
        graphics.setFontIndex(1);
        graphics.currentState = -1;
        // Touch mode shows fixed strings 53 and 286 instead of the stored labels, still only for
        // non-negative ids.
        if (Framework.touchEnabled) {
            int leftAnchor;
            if (Framework.swapSoftkeys) {
                leftAnchor = 36;
            } else {
                leftAnchor = 40;
            }
            drawSoftLabel(graphics, leftSoftkey, GameScene.getString(53), leftAnchor);
            int rightAnchor;
            if (!Framework.swapSoftkeys) {
                rightAnchor = 36;
            } else {
                rightAnchor = 40;
            }
            drawSoftLabel(graphics, rightSoftkey, GameScene.getString(286), rightAnchor);
        } else {
            int leftAnchor;
            if (Framework.swapSoftkeys) {
                leftAnchor = 36;
            } else {
                leftAnchor = 40;
            }
            drawSoftLabel(graphics, leftSoftkey, leftSoftKeyLabel, leftAnchor);
            int rightAnchor;
            if (!Framework.swapSoftkeys) {
                rightAnchor = 36;
            } else {
                rightAnchor = 40;
            }
            drawSoftLabel(graphics, rightSoftkey, rightSoftKeyLabel, rightAnchor);
        }
        graphics.currentState = -1;
    }

    /**
     * Called repeatedly; it acts once, after deviceAvailable has set the resume time and that time
     * has passed, and restarts only a looping playing sound, forced, at its channel's volume.
     */
    public static void resumeAudio() {
        if (audioResumePending) {
            boolean ready = audioAvailable && System.currentTimeMillis() > audioResumeTime;
            if (ready) {
                audioResumePending = false;
                if (playingSound >= 0 && soundLooping[playingSound]) {
                    byte channel = soundChannels[playingSound];
                    int id = playingSound;
                    boolean loop = soundLooping[playingSound];
                    int volume;
                    // Channels other than 1 and 2 get 0, for which playSound leaves the level
                    // unchanged.
                    if (channel != 2) {
                        if (channel != 1) {
                            volume = 0;
                        } else {
                            volume = effectVolume;
                        }
                    } else {
                        volume = musicVolume;
                    }
                    playSound(id, loop, false, channel, true, volume);
                }
            }
        }
    }

    /**
     * withCallbacks false is the silent path used by flushKeyEvents.
     */
    private void processKeyEvent(boolean withCallbacks) {
        int keyCode = eventKeys[sendIndex];
        byte keyBehavior = eventTypes[sendIndex];
        long keyEventGroup;
        // Example: with codes {5, 5} and masks {1, 4}, key 5 gives group 5; an unknown code gives
        // 0 but its event is still consumed.
        if (keyList != null) {
            keyEventGroup = 0L;
            for (int i = 0; i < keyList.length; i++) {
                if (keyCode == keyList[i]) {
                    keyEventGroup |= eventMasks[i];
                }
            }
        } else {
            keyEventGroup = 0L;
        }
        switch (keyBehavior) {
            case 1:
                keysPressed |= keyEventGroup;
                if (withCallbacks) {
                    newKeysPressed |= keyEventGroup;
                    // Softkey codes -7 and -6 reach the screen only while that softkey is shown.
                    if (keyCode != 0 && currentScreen != null && (keyCode != -7 || leftSoftkey >= 0)
                            && (keyCode != -6 || rightSoftkey >= 0)) {
                        currentScreen.onKeyPressed(keyCode);
                    }
                }
                break;
            case 2:
                keysPressed &= ~keyEventGroup;
                if (withCallbacks) {
                    if (keyCode != 0 && currentScreen != null) {
                        currentScreen.onKeyReleased(keyCode);
                    }
                    break;
                }
                // Only the silent path clears the new-press bits, so a press and release handled
                // in the same tick with callbacks still show for that tick.
                newKeysPressed &= ~keyEventGroup;
                break;
            default:
                break;
        }
        // The read position advances for every event type.
        sendIndex = nextKeyEventId(sendIndex);
    }

    /**
     * Nothing is drawn for a negative id. Text sits 4 pixels from the edge and icons at the edge;
     * anchor 0x20 is BOTTOM, combined with LEFT (4) or RIGHT (8).
     */
    private static void drawSoftLabel(GameCanvasView graphics, int iconId, String label, int anchor) {
        if (iconId >= 0) {
            int x;
            if (!softkeyIcons) {
                x = 4;
            } else {
                x = 0;
            }
            boolean left = anchor == 36;
            if (!left) {
                x = getScreenWidth() - x;
            }
            int horizontal;
            if (left) {
                horizontal = 4;
            } else {
                horizontal = 8;
            }
            int anchorFlags = horizontal | 0x20;
            if (!softkeyIcons) {
                graphics.drawString(label, x, getScreenHeight(), anchorFlags);
                return;
            }
            graphics.drawSprite(iconId, x, getScreenHeight(), anchorFlags);
        }
    }

    // Reads a count followed by that many values from the string; chars above 32767 encode negatives.
    public static int[] parseCodes(int start, String data) {
        // Example: char 3 at start yields three values from the next three chars; 32768 becomes -1
        // and 65535 becomes -32768.
        int pos = start + 1;
        char count = data.charAt(start);
        int[] codes = new int[count];
        for (int k = 0; k < count; k++) {
            int next = pos + 1;
            int value = data.charAt(pos);
            if (value > 32767) {
                value = 32767 - value;
            }
            pos = next;
            codes[k] = value;
        }
        return codes;
    }

    /**
     * Stops everything first, so at most one sound plays. Packed resources are wrapped from bytes,
     * others opened as streams; a failed creation leaves the slot null, and a failed prefetch is
     * ignored.
     */
    private static synchronized void prepareSound(int id) {
        stopAllSounds();
        int slot = getPlayerIndex(id);
        if (players[slot] == null) {
            try {
                if (GameScene.isResourcePacked()) {
                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(GameScene.loadBytes(playerResources[slot])), mimeTypes[playerMimeTypes[slot]]);
                } else {
                    players[slot] = Manager.createPlayer(GameScene.openStream(playerResources[slot]), mimeTypes[playerMimeTypes[slot]]);
                }
                players[slot].realize();
                players[slot].addPlayerListener(instance);
            } catch (Exception e) {}
        }
        try {
            players[getPlayerIndex(id)].prefetch();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * deviceUnavailable marks audio lost with a resume pending; deviceAvailable schedules the
     * resume one second later and prefetches each existing Player; endOfMedia stops the playing
     * sound when it came from that sound's Player and is not looping.
     */
    public synchronized void playerUpdate(Player source, String event, Object data) {
        if (!event.equals("deviceUnavailable")) {
            if (event.equals("deviceAvailable")) {
                int i = 0;
                audioResumeTime = System.currentTimeMillis() + 1000;
                audioAvailable = true;
                for (; i < soundCount; i++) {
                    int slot = getPlayerIndex(i);
                    if (players[slot] != null) {
                        try {
                            players[slot].prefetch();
                        } catch (Exception e) {}
                    }
                }
            } else if (playingSound >= 0 && event.equals("endOfMedia")) {
                int slot = getPlayerIndex(playingSound);
                if (source == players[slot] && !soundLooping[playingSound]) {
                    stopSound(playingSound, true);
                    return;
                }
            }
        } else {
            audioAvailable = false;
            audioResumePending = true;
        }
    }

    private static synchronized void playSound(int id, boolean loop, boolean skip, byte channel, boolean force, int volume) {
        // Starts when forced, when id is not playing, or when it is the playing sound but its loop
        // flag, channel or that channel's applied volume differ; otherwise only the bookkeeping at
        // the end runs.
        if (!skip && (force || !isPlaying(id)
                || playingSound == id && (soundLooping[playingSound] != loop || soundChannels[playingSound] != channel
                        || channel == 2 && appliedMusicVolume != volume || channel == 1 && appliedEffectVolume != volume))) {
            if (channel != 2) {
                if (channel == 1) {
                    appliedEffectVolume = volume;
                }
            } else {
                appliedMusicVolume = volume;
            }
            stopSound(playingSound, true);
            prepareSound(id);
            int slot = getPlayerIndex(id);
            try {
                // The level is set only for 1..100, so 0 leaves it as is.
                if (volume > 0 && volume <= 100) {
                    Player volumePlayer = players[slot];
                    try {
                        VolumeControl control = (VolumeControl) volumePlayer.getControl("VolumeControl");
                        if (control != null) {
                            control.setLevel(volume);
                        }
                    } catch (Exception e) {}
                }
                Player target = players[slot];
                int loopCount;
                // A loop count of -1 repeats without end.
                if (loop) {
                    loopCount = -1;
                } else {
                    loopCount = 1;
                }
                target.setLoopCount(loopCount);
                playingSound = id;
                players[slot].start();
            } catch (Exception e) {
                // The slot stays null when prepareSound could not create the player.
                if (players[slot] != null) {
                    players[slot].deallocate();
                }
            }
        }
        // Recorded even when nothing was started, so isPlaying and resumeAudio see the latest
        // request.
        soundLooping[id] = loop;
        soundChannels[id] = channel;
        currentSound = id;
    }

    // Picks the track point on the same side of the player as (x, y) that best matches the given heading.
    private int findWaypoint(int x, int y, int minDistance, int heading, int direction) {
        // Candidates are split by the sign of their projection on the player's heading, which is
        // reversed while speedX is negative.
        GameScene track = gameScene.track;
        int playerHeading = player.heading;
        // Adding 184320, half of the 368640 modulus, reverses the heading.
        if (player.speedX < 0) {
            playerHeading = (playerHeading + 184320) % 368640;
        }
        int cos = GameScene.cosFixed(playerHeading);
        boolean ahead = false;
        int sin = GameScene.sinFixed(playerHeading);
        // ahead is true when (x, y) projects onto or in front of the player along that heading.
        if (GameScene.fixedMul(x - player.getCenterX(), cos) + GameScene.fixedMul(y - player.getCenterY(), sin) >= 0) {
            ahead = true;
        }
        // The heading argument is reversed the same way for direction -1.
        if (direction == -1) {
            heading = (heading + 184320) % 368640;
        }
        int dx = 0;
        int count = 0;
        int best = -1;
        int headingCos = GameScene.cosFixed(heading);
        int headingSin = GameScene.sinFixed(heading);
        int headingLength = GameScene.sqrtFixed(GameScene.fixedMul(headingCos, headingCos) + GameScene.fixedMul(headingSin, headingSin));
        int dy = 0;
        int bestAngle = 1024;
        if (0 == 0) {
            count = track.pointCounts[0];
        }
        for (int i = 0; i < count; i++) {
            if (0 == 0) {
                dx = track.pointX[0][i] - player.getCenterX();
                dy = track.pointY[0][i] - player.getCenterY();
            }
            // A point qualifies when its projection sign is the opposite of that of (x, y) and it
            // lies at least minDistance from the player.
            if (ahead && GameScene.fixedMul(dx, cos) + GameScene.fixedMul(dy, sin) < 0
                    || !ahead && GameScene.fixedMul(dx, cos) + GameScene.fixedMul(dy, sin) >= 0) {
                int distance = GameScene.sqrtFixed(GameScene.fixedMul(dx, dx) + GameScene.fixedMul(dy, dy));
                if (distance >= minDistance) {
                    int lengths = GameScene.fixedMul(headingLength, distance);
                    int angle;
                    if (lengths != 0) {
                        // The score is the absolute dot product of the heading and the offset
                        // divided by both lengths; the lowest wins, and it must be below 1024 to
                        // count.
                        angle = GameScene.abs(GameScene.fixedDiv(GameScene.fixedMul(headingCos, dx) + GameScene.fixedMul(headingSin, dy), lengths));
                    } else {
                        angle = 1;
                    }
                    if (angle < bestAngle) {
                        bestAngle = angle;
                        best = i;
                    }
                }
            }
        }
        // With no qualifying point, a random point index is returned.
        if (0 == 0 && best == -1) {
            return Rng.next() % track.pointCounts[0];
        }
        return best;
    }

    /**
     * Returns 0 when dead, else a code: 2 when the target is behind, 512 or 256 by side when its
     * sideways offset exceeds half the forward distance (forward 100, side 60 turns), 1026 when
     * sliding with boost or airborne touching a side, and 1027 otherwise.
     */
    public int getSteering() {
        if (!player.dead) {
            // Refreshes the target point for the mode; mode 3 keeps the item point set by
            // chooseNextMove.
            switch (selectionType) {
                case 0:
                    eventIndex = targetUnit.getCenterX();
                    targetY = targetUnit.getCenterY();
                    break;
                case 1:
                    {
                        int direction;
                        if (targetUnit.speedX < 0) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                        int waypoint = findWaypoint(targetUnit.getCenterX(), targetUnit.getCenterY(), 51200, targetUnit.heading, direction);
                        if (0 == 0) {
                            eventIndex = mapScreen.track.pointX[0][waypoint];
                            targetY = mapScreen.track.pointY[0][waypoint];
                        }
                        break;
                    }
                case 2:
                    {
                        int target = mapScreen.playerTargets[index];
                        eventIndex = mapScreen.getTargetX(target);
                        targetY = mapScreen.getTargetY(target);
                        break;
                    }
                default:
                    break;
            }
            if (!player.inAir) {
                if (!player.sliding) {
                    int dx = eventIndex - player.getCenterX();
                    int dy = targetY - player.getCenterY();
                    // side and forward are the target offset projected on the perpendicular of the
                    // player's direction and on the direction itself.
                    int side = -GameScene.fixedMul(dx, player.dirY) + GameScene.fixedMul(dy, player.dirX);
                    int forward = GameScene.fixedMul(dx, player.dirX) + GameScene.fixedMul(dy, player.dirY);
                    if (forward < 0) {
                        return 2;
                    }
                    if (side != 0 && GameScene.abs(side) > GameScene.abs(forward >> 1)) {
                        if (side <= 0) {
                            return 256;
                        }
                        return 512;
                    }
                } else if (player.slideBoost) {
                    return 1026;
                }
            } else if (player.leftContact || player.rightContact) {
                return 1026;
            }
            return 1027;
        }
        return 0;
    }

    // Scores every opponent for each attack mode and picks the best target and mode.
    public void chooseNextMove() {
        // Rows are opponents with the own unit skipped: row i is unit i below index and unit i+1
        // from index on. Columns 0..3 are the modes getSteering follows.
        if (!player.dead) {
            for (int i = 0; i < count - 1; i++) {
                int[] entry = this.scores[i];
                entry[0] = 0;
                entry[2] = 0;
                entry[1] = 0;
                entry[3] = 0;
            }
            for (int i = 0; i < count - 1; i++) {
                int unitIndex;
                if (i < index) {
                    unitIndex = i;
                } else {
                    unitIndex = i + 1;
                }
                Craft enemy = mapScreen.getUnit(unitIndex);
                if (!enemy.dead) {
                    int[] entry = this.scores[i];
                    int distX = GameScene.abs(enemy.getCenterX() - player.getCenterX());
                    int distY = GameScene.abs(enemy.getCenterY() - player.getCenterY());
                    // Closeness within 200 and then within 100 on both axes each add to column 0,
                    // and in game mode 0 also to column 1.
                    if (distX < 200 && distY < 200) {
                        entry[0] += 10000;
                        if (mapScreen.gameMode == 0) {
                            entry[1] += 10000;
                        }
                    }
                    if (distX < 100 && distY < 100) {
                        entry[0] += 10000;
                        if (mapScreen.gameMode == 0) {
                            entry[1] += 10000;
                        }
                    }
                    if (mapScreen.towerTimer(unitIndex) == index) {
                        if (mapScreen.gameMode == 0) {
                            entry[1] += 20000;
                        }
                        entry[0] += 20000;
                    }
                    if (enemy.speedX < player.speedX << 1) {
                        entry[0] += 10000;
                    }
                    if (mapScreen.gameMode == 1 && GameScene.abs(enemy.getCenterX() - player.getCenterX()) < 20
                            && GameScene.abs(enemy.getCenterY() - player.getCenterY()) < 20) {
                        entry[0] += 10000;
                    }
                    // The first item within 170 on both axes adds to column 3; either way the last
                    // item checked stays in drawFlags and sendIndex, which mode 3 later targets.
                    if (mapScreen.gameMode == 0) {
                        int item = 0;
                        int playerX = player.getCenterX();
                        int playerY = player.getCenterY();
                        while (item < mapScreen.track.itemCount) {
                            drawFlags = mapScreen.track.getItemX(item);
                            sendIndex = mapScreen.track.getItemY(item);
                            if (GameScene.abs(drawFlags - playerX) >= 170 || GameScene.abs(sendIndex - playerY) >= 170) {
                                item++;
                                continue;
                            }
                            entry[3] += 40000;
                            break;
                        }
                    }
                    if (mapScreen.gameMode == 0 && enemy.hasState(3)) {
                        for (int k = 0; k < count - 1; k++) {
                            this.scores[k][1] += 10000;
                        }
                    }
                }
                // This runs for dead opponents too.
                if (mapScreen.towerTimer(unitIndex) == 0) {
                    int self;
                    if (0 < index) {
                        self = 0;
                    } else {
                        self = 1;
                    }
                    this.scores[self][0] += 2000;
                }
            }
            if (mapScreen.gameMode == 1) {
                for (int i = 0; i < count - 1; i++) {
                    this.scores[i][2] += 30000;
                }
            }
            int[][] allScores = this.scores;
            int self;
            if (0 >= index) {
                self = 1;
            } else {
                self = 0;
            }
            int[] entry = allScores[self];
            entry[0] += 4000;
            entry[2] += 0;
            entry[1] += 4000;
            // Example: 4 units with 1 defeated give 12000 / 3 * 2 = 8000 for every row.
            int bonus = 12000 / (count - 1) * (count - 1 - mapScreen.defeatedCount);
            for (int i = 0; i < count - 1; i++) {
                this.scores[i][0] += bonus;
            }
            if (player.hasState(1)) {
                for (int i = 0; i < count - 1; i++) {
                    this.scores[i][0] += 5000;
                }
            }
            if (player.hasState(3)) {
                for (int i = 0; i < count - 1; i++) {
                    this.scores[i][0] += 10000;
                }
            }
            // Columns 0 to 2 each get a random term from Rng.next() % 15000 so near-equal scores
            // vary; column 3 gets none.
            for (int i = 0; i < this.scores.length; i++) {
                int[] row = this.scores[i];
                int random0 = Rng.next() % 15000;
                int random1 = Rng.next() % 15000;
                int random2 = Rng.next() % 15000;
                row[0] += random0;
                row[1] += random1;
                row[2] += random2;
            }
            // Keeps the first strictly highest score; if no score exceeds 0, row 0 and mode 0 are
            // chosen.
            int maxScore = 0;
            int nextMode = 0;
            int nextTarget = 0;
            for (int i = 0; i < this.scores.length; i++) {
                int[] row = this.scores[i];
                int length = row.length;
                for (int k = 0; k < length; k++) {
                    int score = row[k];
                    if (maxScore < score) {
                        nextMode = k;
                        nextTarget = i;
                    } else {
                        score = maxScore;
                    }
                    maxScore = score;
                }
            }
            // Converts the row back to a unit index by stepping over the own index.
            if (nextTarget >= index) {
                nextTarget++;
            }
            step = nextTarget;
            selectionType = nextMode;
            switch (selectionType) {
                case 0:
                    targetUnit = mapScreen.getUnit(step);
                    eventIndex = targetUnit.getCenterX();
                    targetY = targetUnit.getCenterY();
                    return;
                case 1:
                    {
                        targetUnit = mapScreen.getUnit(step);
                        int direction;
                        if (targetUnit.speedX < 0) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                        int waypoint = findWaypoint(targetUnit.getCenterX(), targetUnit.getCenterY(), 51200, targetUnit.heading, direction);
                        if (0 == 0) {
                            eventIndex = mapScreen.track.pointX[0][waypoint];
                            targetY = mapScreen.track.pointY[0][waypoint];
                            return;
                        }
                        break;
                    }
                case 2:
                    {
                        int target = mapScreen.playerTargets[index];
                        eventIndex = mapScreen.getTargetX(target);
                        targetY = mapScreen.getTargetY(target);
                        break;
                    }
                case 3:
                    // Mode 3 targets the item position left in drawFlags and sendIndex.
                    eventIndex = drawFlags;
                    targetY = sendIndex;
                    return;
                default:
                    break;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged
        // without a checked declaration; the RuntimeException return type lets callers write throw
        // rethrow(thrown).
        throw (T) thrown;
    }
}
