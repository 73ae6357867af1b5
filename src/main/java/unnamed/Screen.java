/*
 * Buffers key presses and releases in a 64-slot ring with timestamps, then applies them to bit
 * masks when step polls. Key codes become masks through the table given to setKeyMap. Flush, run
 * by step, either performs a pending reset, or drops events older than eventTimeout without
 * callbacks and then handles up to maxEventsPerPoll events with onPress and onRelease, leaving the
 * result in activeMask for isActive. Pause and resume move the static suspended flag, and when
 * drawPauseScreen(null) returns true, resumption waits for a key release.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import vallevel.Framework;

/**
 * Queues key press and release events in a ring and folds them into bit masks when step
 * polls.
 */
public abstract class Screen {
    /**
     * Static, so one pause suspends every Screen; pause is what sets it and finishResume clears
     * it.
     */
    public static boolean suspended = false;
    private boolean pauseScreenDrawn, resumeRequested;
    private int[] keys;
    private long[] keyMasks;
    /**
     * heldMask follows keys down after each processed event. pressedMask collects presses since
     * the last flush, so a press and release handled in the same flush still leave the key in
     * activeMask for that poll.
     */
    private long activeMask, pressedMask, heldMask;
    /**
     * Milliseconds an event may wait in the ring; Integer.MAX_VALUE, the default, turns draining
     * off.
     */
    private int eventTimeout;
    /**
     * Default 1, so each step handles at most one queued event with callbacks.
     */
    public int maxEventsPerPoll;
    // ring buffer of key events (type 1 = press, 2 = release)
    private int[] eventKeys;
    private byte[] eventTypes;
    private long[] eventTimes;
    /**
     * Head is the next event to process and tail the next free slot; equal means empty, and one
     * slot is kept free, so the ring holds at most 63 events.
     */
    private int queueHead, queueTail;
    private boolean resetRequested;

    public Screen() {
        pauseScreenDrawn = false;
        resumeRequested = false;
        activeMask = 0L;
        pressedMask = 0L;
        heldMask = 0L;
        eventTimeout = Integer.MAX_VALUE;
        maxEventsPerPoll = 1;
        eventKeys = new int[64];
        eventTypes = new byte[64];
        eventTimes = new long[64];
        queueHead = 0;
        queueTail = 0;
        resetRequested = false;
    }

    public void onInit() {
    }

    /**
     * When drawPauseScreen(null) is true, this suspends the screen, so presses are ignored and
     * step returns 100.
     */
    public final void pause() {
        if (drawPauseScreen(null)) {
            resumeRequested = false;
            suspended = true;
        }
        pauseScreenDrawn = false;
        onPause();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Acts only after resume deferred its work because drawPauseScreen(null) was true.
     */
    private void finishResume() {
        if (resumeRequested) {
            suspended = false;
            markReset();
            onResume();
        }
    }

    public final void resume() {
        // With a pause screen, resumption waits until a release calls finishResume; otherwise
        // onResume runs now and input is cleared at the next step.
        if (drawPauseScreen(null)) resumeRequested = true;
        else {
            markReset();
            onResume();
        }
    }

    public int onStep(int time) {
        return Integer.MAX_VALUE;
    }

    public static void yieldBefore() {
        Framework.yieldThread();
    }

    public static void yieldAfter() {
        Framework.yieldThread();
    }

    /**
     * Negative codes are negated in place, so the caller's array changes; getKeyMask and press
     * apply the same rule, making -5 and 5 the same key.
     */
    public final void setKeyMap(int[] keyCodes, long[] masks) {
        if (keyCodes != null && masks != null && keyCodes.length != masks.length)
            throw new IllegalArgumentException("Keys and values number mismatch");
        for (int i = 0; keyCodes != null && i < keyCodes.length; i++)
            if (keyCodes[i] < 0) keyCodes[i] = -keyCodes[i];
        keys = keyCodes;
        keyMasks = masks;
    }

    /**
     * ORs the masks of every entry with this code. An unmapped code gives 0.
     */
    public final long getKeyMask(int keyCode) {
        if (keys == null) return 0L;
        if (keyCode < 0) keyCode = -keyCode;
        long mask = 0L;
        for (int i = 0; i < keys.length; i++)
            if (keyCode == keys[i]) mask |= keyMasks[i];
        return mask;
    }

    public final boolean isActive(long mask) {
        if ((activeMask & mask) != 0L) return true;
        return false;
    }

    public final void reset() {
        // Clears at once, whereas markReset defers the clear to the next flush.
        queueHead = queueTail = 0;
        heldMask = pressedMask = activeMask = 0L;
    }

    public final void markReset() {
        resetRequested = true;
    }

    public final void setEventTimeout(int delayMs) {
        eventTimeout = delayMs;
        drainExpired();
    }

    private static int nextIndex(int index) {
        // The increment happens before the remainder, so 63 becomes 64 % 64 = 0 and the index
        // wraps.
        return ++index % 64;
    }

    /**
     * Without callbacks a release also clears pressedMask, so an expired press and release leave
     * no trace; with callbacks pressedMask survives the release. Example, maxEventsPerPoll 2:
     * press A then release A gives heldMask 0 and pressedMask A, so activeMask shows A for one
     * poll. An unknown type only advances the head.
     */
    private void processHead(boolean withCallbacks) {
        int key = eventKeys[queueHead];
        byte type = eventTypes[queueHead];
        long mask = getKeyMask(key);
        switch (type) {
            case 1:
                heldMask |= mask;
                if (withCallbacks) {
                    pressedMask |= mask;
                    onPress(key);
                }
                break;
            case 2:
                heldMask &= ~mask;
                if (withCallbacks) onRelease(key);
                else pressedMask &= ~mask;
                break;
        }
        queueHead = nextIndex(queueHead);
    }

    // processes queued events older than eventTimeout without callbacks
    private void drainExpired() {
        if (eventTimeout == Integer.MAX_VALUE) return;
        while (queueHead != queueTail)
            if (eventTimes[queueHead] + eventTimeout > System.currentTimeMillis()) break;
            else processHead(false);
    }

    private void enqueue(int keyCode, byte type) {
        long now = System.currentTimeMillis();
        drainExpired();
        int next = nextIndex(queueTail);
        // When the ring is full the new event is dropped.
        if (next != queueHead) {
            eventKeys[queueTail] = keyCode;
            eventTypes[queueTail] = type;
            eventTimes[queueTail] = now;
            queueTail = next;
        }
    }

    private void flush() {
        // A pending reset empties the queue and masks and handles no events this poll, so
        // activeMask reads 0 until the next step.
        if (resetRequested) {
            reset();
            resetRequested = false;
            return;
        }
        drainExpired();
        // At most maxEventsPerPoll events per call. The rest wait for later polls.
        for (int remaining = maxEventsPerPoll; queueHead != queueTail && remaining-- > 0; )
            processHead(true);
        activeMask = heldMask | pressedMask;
        pressedMask = 0L;
    }

    public final int step(int time) {
        // While suspended, neither the queue nor onStep is touched; queued events wait for resume.
        if (suspended) return 100;
        flush();
        return onStep(time);
    }

    public final void handleEvent(Painter canvas) {
        // While suspended, paint happens at most once, until pause clears pauseScreenDrawn.
        if (suspended) {
            if (pauseScreenDrawn) return;
            // If drawPauseScreen declines the canvas, the normal paint is used for the single
            // suspended frame.
            if (!drawPauseScreen(canvas)) paint(canvas);
            pauseScreenDrawn = true;
            return;
        }
        paint(canvas);
    }

    public abstract void paint(Painter canvas);

    /**
     * Called with null as a query: true means the screen has its own pause screen, which makes
     * pause suspend and resume wait for a release. The default false keeps pause from suspending.
     */
    public boolean drawPauseScreen(Painter canvas) {
        return false;
    }

    public boolean resumesOnRelease() {
        return true;
    }

    public void onPress(int keyCode) {
    }

    public final void press(int keyCode) {
        if (keyCode < 0) keyCode = -keyCode;
        // Presses are discarded rather than queued while a pause screen is up.
        if (drawPauseScreen(null) && suspended) return;
        enqueue(keyCode, (byte) 1);
    }

    public void onRelease(int keyCode) {
    }

    public final void release(int keyCode) {
        if (keyCode < 0) keyCode = -keyCode;
        if (drawPauseScreen(null) && suspended) {
            // The release is consumed: it ends the pause if resume was requested, and it is never
            // queued.
            if (resumesOnRelease()) finishResume();
        } else enqueue(keyCode, (byte) 2);
    }

    public static int getScreenWidth() {
        // 208 is used when no canvas exists yet; the height uses the same fallback.
        return Framework.gameCanvas != null ? Framework.gameCanvas.width : 208;
    }

    public static int getScreenHeight() {
        return Framework.gameCanvas != null ? Framework.gameCanvas.height : 208;
    }

    public static void quit() {
        Framework.quit();
    }

    public static String getProperty(String key) {
        String value = null;
        try {
            // The application property wins over the system property, and any exception gives
            // null.
            if ((value = Framework.instance.getAppProperty(key)) == null)
                value = System.getProperty(key);
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public static final boolean openUrl(String url) throws ConnectionNotFoundException {
        return Framework.instance.platformRequest(url);
    }

    public void applyPalette(byte[] dest, int offset, int maxlen, int reserved, int resourceId) {
        byte[] src;
        // Copies min(src.length, maxlen) bytes, e.g. all 48 bytes of a 48-byte resource when
        // maxlen is 64.
        System.arraycopy(src = Resources.readResource(resourceId), 0, dest, offset, Math.min(src.length, maxlen));
    }
}
