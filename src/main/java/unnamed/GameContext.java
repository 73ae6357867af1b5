package unnamed;

import vallevel.Framework;

/**
 * Root game state holder and application lifecycle controller.
 *
 * <p>Package-public fields below are accessed directly by reference
 * across the package.
 */
public final class GameContext extends Screen {

    // ---- Screen registry (statically shared across the package) ----

    /** Singleton reference to the application controller. */
    public static Screen    instance;
    public static SplashScreen splashChain;
    public static Arena             arena;
    public static MainMenu          mainMenu;
    public static SoundController   sound;

    /** Currently active screen, and a pending screen swap. */
    public static GameScreen currentScreen;
    public static GameScreen nextScreen;

    /** Per-frame timing in milliseconds. */
    private static int frameDelta, lastFrameTime;
    private long  frameTimer;
    private int  frameCount;
    public static byte[] paletteBuffer;
    public static final byte[][] paletteData = new byte[7][];
    /** Consecutive {start, length} ranges. */
    public static final int[][] paletteRows = {{0, 18}, {18, 15}, {33, 18}, {51, 42}};

    public static boolean cheatActive;
    public static long cheatKeys;

    /**
     * This array runs parallel with keyMasks. Each digit code shares its mask with the command
     * code PauseMenu.keyPressed treats alike: 50 with 1, 56 with 2, 52 with 3, 54 with 4.
     */
    public static final int[] keyCodes = {50, 56, 52, 54, 1, 2, 3, 4};
    public static final long[] keyMasks = {0x1L, 0x2L, 0x4L, 0x8L, 0x1L, 0x2L, 0x4L, 0x8L};
    
    private static int frameTime = 0;
    public static int fontHeight;
    
    /** Label string id of key 7, the right soft key; negative hides the label. */
    private static int rightLabelId;
    /** Label string id of key 6, the left soft key; negative hides the label. */
    private static int leftLabelId;
    /** Key 7 label text. */
    private static String rightLabel;
    /** Key 6 label text. */
    private static String leftLabel;
    /** When true, labels are drawn by id instead of as text. */
    private static boolean useRawLabels;

    private static int parseIntOrDefault(String value, final int defaultValue) {
        // Any text parseInt rejects, including null, yields defaultValue.
        int result = defaultValue;
        try {
            result = Integer.parseInt(value);
        } catch(NumberFormatException ignored) {}
        return result;
    }

    /**
     * Applies the music and sound volume properties, clamped to 30..100
     * with 60 for unparsable values.
     */
    private static void applyVolumeProperties() {
        String raw;
        if((raw = Screen.getProperty("MusicVolume")) != null) {
            // For example, "10" gives 30, "150" gives 100 and "abc" gives 60. An absent property
            // leaves that volume untouched.
            SoundManager.setMusicVolume(Math.min(100, Math.max(30, parseIntOrDefault(raw, 60))));
        }
        if((raw = Screen.getProperty("SoundVolume")) != null) {
            SoundManager.setSfxVolume(Math.min(100, Math.max(30, parseIntOrDefault(raw, 60))));
        }
    }

    /** {@inheritDoc} */
    public final void onInit() {
        maxEventsPerPoll = Integer.MAX_VALUE;
        instance    = this;
        setEventTimeout(3000);
        fontHeight = Painter.getLineHeight(1);
        paletteData[0] = Resources.readResource(11);
        paletteData[1] = Resources.readResource(13);
        paletteData[2] = Resources.readResource(12);
        paletteData[3] = Resources.readResource(10);
        paletteData[4] = Resources.readResource(14);
        paletteData[5] = Resources.readResource(16);
        paletteData[6] = Resources.readResource(15);
        cheatActive = false;
        GameTables.loadTables();
        // paletteBuffer is a separate copy of paletteData[1]. applyPalette serves this copy, and
        // writes to it leave the loaded resource unchanged.
        paletteBuffer = new byte[GameContext.paletteData[1].length];
        System.arraycopy(GameContext.paletteData[1], 0, paletteBuffer, 0, paletteBuffer.length);
        SaveData.reset();
        // isTouchEnabled always returns false here, so saved data is always loaded over the reset
        // values.
        if(!isTouchEnabled()) {
            SaveData.load();
        }

        mainMenu = new MainMenu();
        arena = new Arena();
        sound = new SoundController();
        setKeyMap(keyCodes, keyMasks);
        // Negative ids hide both softkey labels, and onPress drops codes 6 and 7 until setLabels
        // assigns ids.
        leftLabelId  = -1;
        rightLabelId = -1;
        applyVolumeProperties();
        // The screen is only queued here; onStep shows it on its next frame.
        setNextScreen(new ProgressScreen(0));
    }

    /** Returns the current frame time in milliseconds. */
    public static long getFrameTime() {
        return frameTime;
    } 
    
    /** {@inheritDoc} Runs the per-frame game loop. */
    public final int onStep(int time) {
        // Advance the per-frame timing, capping the delta at 200 ms.
        frameTime = time;
        // On the first call lastFrameTime is 0, so the delta is large and gets capped.
        time = lastFrameTime;
        lastFrameTime = frameTime;
        GameContext.frameDelta = frameTime - time;
        // This cap limits catch-up after a stall: times 1000 then 1500 give a delta of 200, not
        // 500. lastFrameTime still keeps the raw time.
        if(GameContext.frameDelta > 200) {
            GameContext.frameDelta = 200;
            frameTime = time + 200;
        }
        
        // frameTimer adds up capped deltas and drops 1000 ms each time it passes a second.
        frameTimer += GameContext.frameDelta;
        
        if(frameTimer > 1000L) {
            frameCount++;
            frameCount = 0;
            frameTimer -= 1000L;
        } 
        else {
            frameCount++;
        }
        // A queued screen is swapped in here. The old one is hidden and sound closed before the
        // new one is shown.
        if(GameContext.currentScreen != GameContext.nextScreen) {
            if(GameContext.currentScreen != null) {
                GameContext.currentScreen.onHide();
                GameContext.sound.close();
            }
            GameContext.currentScreen = GameContext.nextScreen;
            markReset();
            // If nextScreen is null, no screen remains and later frames skip all screen calls.
            if(GameContext.currentScreen != null) {
                GameContext.currentScreen.onShow();
                // The frame that shows a screen returns 0 and skips update; all other frames
                // return 40.
                return 0;
            }
        }
        if(GameContext.currentScreen != null) {
            GameContext.currentScreen.update(frameTime, GameContext.frameDelta);
        }
        return 40;
    }

    /**
     * {@inheritDoc}
     */
    public final void onPress(final int keyCode) {
        if(GameContext.currentScreen != null) {
            // Ignore a softkey press while that softkey has no label.
            if(keyCode == 7 && GameContext.rightLabelId < 0) {
                return;
            }
            if(keyCode == 6 && GameContext.leftLabelId < 0) {
                return;
            }
            GameContext.currentScreen.keyPressed(keyCode);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onRelease(final int keyCode) {
        if(GameContext.currentScreen != null) {
            GameContext.currentScreen.keyReleased(keyCode);
        }
    }

    /**
     * Draws a rounded rectangle panel used by dialogs and menus.
     *
     * @param canvas graphics context used to draw
     * @param x left coordinate
     * @param y top coordinate
     * @param w panel width
     * @param h panel height
     */
    public static final void drawPanel(final Painter canvas, final int x, final int y, final int w, final int h) {
        // The fill comes first so the three outlines, inset by 0, 1 and 2 px, stay visible. A
        // width of 208 gives outline widths 208, 206 and 204.
        canvas.fillMode = 1;
        canvas.fillColor = 0x3a3942;
        canvas.drawRoundBox(x, y, w, h, 4, 4);
        canvas.fillMode = 2;
        canvas.color = 0;
        canvas.drawRoundBox(x, y, w, h, 4, 4);
        canvas.color = 0xfffb6d;
        canvas.drawRoundBox(x + 1, y + 1, w - 2, h - 2, 4, 4);
        canvas.color = 0xfdfdfd;
        canvas.drawRoundBox(x + 2, y + 2, w - 4, h - 4, 4, 4);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean drawPauseScreen(final Painter g) {
        boolean valid;
        // g may be null to query only. The result is true when no race is running, and
        // then a full-screen message is drawn.
        if(valid = !isRaceActive()) {
            if(g != null) {
                g.setClip(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());
                g.fillColor = 0x40007F;
                g.fillMode = 1;
                g.drawBox(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());
                g.setFont(1);
                g.drawString(StringTable.getString(239), Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 1, 17);
            }
        }
        return valid;
    }

    /**
     * Draws one soft-key label.
     *
     * @param canvas graphics context used to draw
     * @param labelId string constant ID for the label
     * @param hintText literal label text
     * @param alignment text alignment (0x24 = left, 0x28 = right)
     */
    private static void drawSoftLabel(
        final Painter canvas,
        final int labelId,
        final String hintText,
        final int alignment)
    {
        if(labelId >= 0) {
            // Text labels sit 4 px in from the edge, while frames drawn by id sit on it.
            final int inset = !useRawLabels ? 4 : 0;
            boolean leftSide;
            // Only whether alignment equals 0x24 matters; any other value puts the label on the
            // right edge.
            final int x = (leftSide = alignment == 0x24) ? inset : Screen.getScreenWidth() - inset;
            final int anchor = (leftSide ? 4 : 8) | 0x20;
            if(useRawLabels) {
                canvas.drawFrame(labelId, x, Screen.getScreenHeight(), anchor);
            } else {
                canvas.drawString(hintText, x, Screen.getScreenHeight(), anchor);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void paint(final Painter g) {
        g.outlineMode = 0x74;
        g.outlineColor = 0;
        if(currentScreen != null) {
            currentScreen.paint(g);
        }
        
        g.setFont(1);
        g.paletteKey = -1;
        // Hint bar anchored to the appropriate screen edge; left/right flip
        // when the platform softkey layout requests it.
        if(Framework.testMode) {
            // In test mode fixed strings replace the stored label texts, but the stored ids still
            // decide which sides show.
            int align = 0x28;
            if(Framework.softkeyReversed) {
                align = 0x24;
            }
            drawSoftLabel(g, GameContext.rightLabelId, StringTable.getString(53), align);
            align = 0x24;
            if(Framework.softkeyReversed) {
                align = 0x28;
            }
            drawSoftLabel(g, GameContext.leftLabelId, StringTable.getString(286), align);
        } 
        else {
            int align = 0x28;
            if(Framework.softkeyReversed) {
                align = 0x24;
            }
            drawSoftLabel(g, GameContext.rightLabelId, GameContext.rightLabel, align);
            align = 0x24;
            if(Framework.softkeyReversed) {
                align = 0x28;
            }
            drawSoftLabel(g, GameContext.leftLabelId, GameContext.leftLabel, align);
        }
        
        g.paletteKey = -1;
    }

    /**
     * Returns true when the arena is the current screen and reports
     * itself active.
     *
     * @return true when a race is running
     */
    private static boolean isRaceActive() {
        // When both are null this still yields false.
        if(GameContext.currentScreen == GameContext.arena &&  GameContext.arena != null && GameContext.arena.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public final void applyPalette(final byte[] target, final int targetIndex, final int length, final int reserved, final int resourceId)
    {
        switch(resourceId) {
            default: 
                super.applyPalette(target, targetIndex, length, reserved, resourceId);
                return;
            case 0: 
                // Resource 0 is served from paletteBuffer, so length must fit both paletteBuffer and
                // target from targetIndex.
                System.arraycopy(GameContext.paletteBuffer, 0, target, targetIndex, length);
                return;
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Notifies the current screen and, when
     * {@code Framework.demoDurationSet}, records the time of the stop.
     */
    public final void onPause() {
        super.onPause();
        if(GameContext.currentScreen != null) {
            // onPause is forwarded to the screen's pause.
            GameContext.currentScreen.pause();
        }
        if(Framework.demoDurationSet) {
            // Records the stop time that onResume subtracts.
            Framework.startTime = System.currentTimeMillis();
            return;
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Resumes sound and, when {@code Framework.demoDurationSet}, adds the
     * time since {@link #onPause()} to {@code Framework.frameRate}.
     */
    public final void onResume() {
        super.onResume();
        if(sound != null) {
            sound.resume();
        }
        if(Framework.demoDurationSet) {
            // This adds the time spent stopped; stopping at 10000 and resuming at 13500 adds 3500.
            Framework.frameRate += (int)(System.currentTimeMillis() - Framework.startTime);
        }
    }

    /**
     * Queues a new screen to replace the current screen.
     *
     * @param g the next screen to load
     */
    public static void setNextScreen(final GameScreen g) {
        GameContext.nextScreen = g;
    }

    /**
     * Sets softkey label IDs and updates literal labels.
     *
     * @param rightLabelId right softkey label ID
     * @param leftLabelId left softkey label ID
     */
    public static final void setLabels(final int rightLabelId, final int leftLabelId) {
        setLabelsWithFlag(rightLabelId, leftLabelId, false);
    }

    /**
     * Sets softkey labels with an explicit raw label flag.
     *
     * @param rightLabelId right softkey label ID
     * @param leftLabelId left softkey label ID
     * @param useRawLabels true to draw labels by ID instead of looking up their strings
     */
    public static final void setLabelsWithFlag(final int rightLabelId, final int leftLabelId, boolean useRawLabels) {
        // Label texts are fetched only in text mode, and only when an id changed or the previous
        // call was in raw mode. A negative id keeps its old text, which stays hidden.
        if((GameContext.rightLabelId != rightLabelId || GameContext.leftLabelId != leftLabelId || GameContext.useRawLabels) && !useRawLabels) {
            if(rightLabelId >= 0) {
                rightLabel = StringTable.getString(rightLabelId);
            }
            if(leftLabelId >= 0) {
                leftLabel = StringTable.getString(leftLabelId);
            }
        }
        GameContext.useRawLabels = useRawLabels;
        GameContext.rightLabelId = rightLabelId;
        GameContext.leftLabelId  = leftLabelId;
    }

    /** Returns true when pointer/touch input is enabled. */
    public static final boolean isTouchEnabled() {
        return false;
    }

    /** {@inheritDoc} */
    public final boolean resumesOnRelease() {
        return true;
    }
}
