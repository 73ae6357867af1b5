/*
 * Loads or frees sprite ranges, animations and a sound over many frames, one step per update call,
 * and paints a bar for the work done. Mode 0 loads startup assets and queues splash screens that
 * end in a mode 1 screen. Mode 1 loads craft sprites, then either the menu set or, with touch on,
 * turns itself into mode 2. Mode 2 loads the race sets and opens the arena, and mode 3 frees them
 * and returns to the menu. onShow must run before update, since it resets the counters and sets
 * totalSteps, which paint divides by; each in-place switch reruns onHide then onShow.
 */
package unnamed;

public final class ProgressScreen implements GameScreen {

    private int mode = -1;  // selects which resource sets are loaded or released
    /**
     * Denominator of the bar in paint; starts at 1 so the division is defined before onShow sets
     * it, and modes outside 0 to 3 keep whatever value it holds.
     */
    private int totalSteps = 1;
    /**
     * Units finished in earlier steps; a step that walks a table adds the table length here when
     * it ends, and paint adds index (and in modes 0 and 1 also step) to it.
     */
    private int doneCount;
    /**
     * Position inside the current step's table or anim run; reset to 0 whenever a step ends.
     */
    private int index;
    /**
     * Current phase of the mode; update handles one case per call and moves on only when that
     * phase's table is done.
     */
    private int step;

    /**
     * Each pair is {first id, count}; every id in first..first+count-1 is loaded or released as
     * one sprite.
     */
    private static final int[][] craftRanges = {
        {0, 4}, {4, 4}, {8, 4}, {12, 4}
    };
    /**
     * Loaded unkeyed in mode 0, one pair per frame.
     */
    private static final int[][] iconRanges = {
        {180, 3}, {211, 3}
    };
    /**
     * Loaded at the end of mode 1 when touch is off and at the end of mode 3, and freed first by
     * mode 2.
     */
    private static final int[][] menuRanges = {{162, 17}};
    private static final int[][] theme1Ranges = {{32, 1}};
    private static final int[][] theme0Ranges = {{57, 1}};
    /**
     * Loaded last in mode 2 before the arena opens, and freed first in mode 3.
     */
    private static final int[][] raceRanges = {
        {16, 16}, {206, 3}, {184, 7}, {192, 4}, {154, 1}, {83, 70}, {209, 1}, {214, 1}
    };

    public ProgressScreen(int mode) {
        this.mode = mode;
    }

    /**
     * Modes 0 and 1 get no soft-key labels and ignore keys.
     */
    private boolean isBasicMode() {
        return mode == 0 || mode == 1;
    }

    /**
     * Reads the theme of the menu's selected level on every call, so nothing is cached between
     * frames.
     */
    private static boolean isFirstTheme() {
        return TileMap.themeOf(GameContext.mainMenu.level) == 0;
    }

    @Override
    public final void onShow() {
        // Counters reset here so a screen that switches mode in place starts its bar from empty.
        index = 0;
        step = 0;
        doneCount = 0;
        updateSoftKeys();

        switch (mode) {
            case 0:
                // Mode 0: 2 icon pairs plus 5 for steps 0, 1, 3, 4 and 5 gives 7; paint counts
                // step there, so the bar is full once step 5 is reached (doneCount 2 + step 5 =
                // 7).
                totalSteps = iconRanges.length + 5;
                break;
            case 1:
                // Mode 1: 4 craft ranges + 2 = 6; with touch off the menu range makes 7, matching
                // doneCount 4 + step 2 + index 1 at the end.
                totalSteps = craftRanges.length + 2;
                if (!GameContext.isTouchEnabled()) {
                    // The menuRanges step only runs when touch is off; otherwise mode 1
                    // switches to mode 2 and recomputes this total.
                    totalSteps += menuRanges.length;
                }
                break;
            case 2:
            case 3:
                // 1 + 8 + 21 anims + 1 = 31 for modes 2 and 3; the theme check picks theme0Ranges or
                // theme1Ranges, both of length 1.
                totalSteps = menuRanges.length + raceRanges.length + 21 + (isFirstTheme() ? theme0Ranges.length : theme1Ranges.length);
                break;
        }
        Painter.evictAll();
    }

    /**
     * Mode 2 is the only mode given a first label other than -1, matching keyPressed, which acts
     * only in mode 2.
     */
    private void updateSoftKeys() {
        if (isBasicMode()) {
            GameContext.setLabels(-1, -1);
        } else if (mode == 2) {
            GameContext.setLabels(21, -1);
        } else {
            GameContext.setLabels(-1, -1);
        }
    }

    @Override
    public final void onHide() {
        // Also run before each in-place switch to mode 2 or 3, not only when the screen leaves.
        MainMenu.reloadingFrames = false;
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void update(int frameTime, int delta) {
        // Refreshed every frame because mode can change inside update or keyPressed.
        updateSoftKeys();

        switch (mode) {
            case 0: {
                switch (step) {
                    // Steps 0 and 1 load nothing and only advance; paint counts them through step,
                    // so they still move the bar.
                    case 0:
                        step++;
                        break;
                    case 1:
                        step++;
                        break;
                    case 2:
                        // One icon pair per frame; after both, doneCount is 2 and step 3, so paint
                        // shows 5 of 7.
                        loadRangeUnkeyed(iconRanges[index]);
                        if (++index == iconRanges.length) {
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    case 3:
                        // Anim 19 loaded here is the one mode 3 later keeps.
                        Painter.loadFrame(171);
                        Painter.loadFrame(169);
                        AnimationPlayer.loadAnim(19);
                        step++;
                        break;
                    case 4:
                        Painter.loadFrame(155);
                        Painter.loadFrame(160);
                        step++;
                        break;
                    case 5:
                        SoundManager.prefetch(3);
                        // Chains a splash screen into a second one that hands over to a new mode 1
                        // screen, so the next loading phase follows the splash.
                        GameContext.splashChain = new SplashScreen(new AnimFrame(53, 155), 0)
                            .setSoundId(3)
                            .setBackgroundColor(0)
                            .setNext(new SplashScreen(160)
                                .setBackgroundColor(0)
                                .setThreshold(2000)
                                .setNext(new ProgressScreen(1)));
                        // Leaves for the main menu while splashChain holds the follow-up screens;
                        // step is not advanced here.
                        GameContext.setNextScreen(GameContext.mainMenu);
                        break;
                }
                break;
            }
            case 1: {
                switch (step) {
                    case 0:
                        // Frees the two frames that mode 0 loaded in step 4 for its splash
                        // screens.
                        Painter.release(155);
                        Painter.release(160);
                        step++;
                        break;
                    case 1:
                        // Craft sprites are the only ranges loaded with palette key 0; all others
                        // pass -1 through loadRangeUnkeyed.
                        loadRange(craftRanges[index], 0);
                        if (++index == craftRanges.length) {
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    case 2:
                        // Reached with index 0; switching to mode 2 restarts counters via
                        // onShow instead of loading menuRanges.
                        if (GameContext.isTouchEnabled()) {
                            onHide();
                            mode = 2;
                            onShow();
                            break;
                        }
                        loadRangeUnkeyed(menuRanges[index]);
                        if (++index == menuRanges.length) {
                            // index is not reset; the screen leaves for the main menu once the
                            // single menu range is in.
                            GameContext.setNextScreen(GameContext.mainMenu);
                        }
                        break;
                }
                break;
            }
            case 2: {
                switch (step) {
                    case 0:
                        // Mode 2 first frees what mode 1 loaded in menuRanges before loading the
                        // larger sets.
                        releaseRange(menuRanges[index]);
                        if (++index == menuRanges.length) {
                            // doneCount becomes 1, the first of mode 2's 31 units.
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    case 1: {
                        // The theme check is rerun each frame; if it changed mid-step, the array
                        // chosen and its length change together.
                        boolean firstTheme = isFirstTheme();
                        loadRangeUnkeyed(firstTheme ? theme0Ranges[index] : theme1Ranges[index]);
                        if (++index == (firstTheme ? theme0Ranges.length : theme1Ranges.length)) {
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    }
                    case 2:
                        // Anim ids 0 to 20 load one per frame; 21 units as counted in onShow.
                        AnimationPlayer.loadAnim(index);
                        if (++index == 21) {
                            // After this doneCount is 1 + 1 + 21 = 23, with 8 race ranges left.
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    case 3:
                        // This step never adds to doneCount, so progress ends at 23 + 8 = 31 as
                        // the last race range loads.
                        loadRangeUnkeyed(raceRanges[index]);
                        if (++index == raceRanges.length) {
                            GameContext.arena.setParams(
                                GameContext.mainMenu.modeId, GameContext.mainMenu.championship, GameContext.mainMenu.level, GameContext.mainMenu.craftCount);
                            GameContext.setNextScreen(GameContext.arena);
                        }
                        break;
                }
                break;
            }
            case 3: {
                switch (step) {
                    case 0:
                        // Runs mode 2 in reverse: race sets, then theme, then anims; releaseRange
                        // collects after each range.
                        releaseRange(raceRanges[index]);
                        if (++index == raceRanges.length) {
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    case 1: {
                        boolean firstTheme = isFirstTheme();
                        releaseRange(firstTheme ? theme0Ranges[index] : theme1Ranges[index]);
                        if (++index == (firstTheme ? theme0Ranges.length : theme1Ranges.length)) {
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    }
                    case 2:
                        // Anim 19 stays loaded; mode 0 loads it and the menu that follows mode 3
                        // still uses it.
                        if (index != 19) {
                            AnimationPlayer.releaseAnim(index);
                        }
                        if (++index == 21) {
                            // doneCount reaches 8 + 1 + 21 = 30 here, leaving the one menu range.
                            doneCount += index;
                            index = 0;
                            step++;
                        }
                        break;
                    case 3:
                        // The menu set is loaded again because mode 2 freed it at its start.
                        loadRangeUnkeyed(menuRanges[index]);
                        if (++index == menuRanges.length) {
                            // Collect after all sets are freed and menuRanges reloaded, before
                            // returning to the menu.
                            System.gc();
                            GameContext.setNextScreen(GameContext.mainMenu);
                        }
                        break;
                }
                break;
            }
        }
    }

    /**
     * Each id from range[0] to range[0] + range[1] - 1 goes to Painter.loadFrame with the same
     * palette key; a count of 0 loads nothing.
     */
    private static void loadRange(int[] range, int paletteKey) {
        for (int i = 0; i < range[1]; i++) {
            Painter.loadFrame(range[0] + i, paletteKey);
        }
    }

    /**
     * Passes palette key -1, used for every range but the craft ones.
     */
    private void loadRangeUnkeyed(int[] range) {
        loadRange(range, -1);
    }

    private static void releaseRange(int[] range) {
        for (int i = 0; i < range[1]; i++) {
            Painter.release(range[0] + i);
        }
        // Collects once per range, after all of its sprites are released.
        System.gc();
    }

    @Override
    public final void paint(Painter graphics) {
        // Covers the whole screen with colour 0 each frame before the bar is drawn.
        graphics.fillMode = 1;
        graphics.color = 0;
        graphics.drawBox(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());

        int progress;
        switch (mode) {
            case 0:
            case 1:
                // Modes 0 and 1 also count step, since their non-table steps add nothing to
                // doneCount; modes 2 and 3 count finished units plus index.
                progress = doneCount + step + index;
                break;
            default:
                progress = doneCount + index;
                break;
        }

        // bar spans the middle half of the screen width, starting at half height
        int width = Screen.getScreenWidth();
        // Example: a 240 by 320 screen gives barX 60, barY 160, barH 20 (one sixteenth of the
        // height) and barW 120.
        int barX = width >> 2;
        int barY = Screen.getScreenHeight() >> 1;
        int barH = barY >> 3;
        int barW = width - barX - barX;

        graphics.color = 0x747283;
        graphics.fillMode = 2;
        graphics.drawBox(barX, barY, barW, barH);
        graphics.fillMode = 1;
        // The fill is inset 2 pixels on each side, and its width scales progress over totalSteps
        // with integer division: 15 of 31 with barW 120 gives 15 * 116 / 31 = 56 pixels.
        graphics.fillBox(barX + 2, barY + 2, progress * (barW - 2 - 2) / totalSteps, barH - 2 - 2);
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Only key codes 7 and 11 are handled and only in mode 2; modes 0, 1 and 3 ignore them.
        switch (keyCode) {
            case 7:
            case 11: {
                if (isBasicMode()) {
                    return;
                }
                if (mode == 2) {
                    // Cancel in mode 2 makes the menu reopen on state 10 and reverses into mode 3,
                    // which frees what was loaded.
                    GameContext.mainMenu.requestRaceMenu();
                    onHide();
                    // Mode 3 restarts at step 0 with fresh counters, so it frees every race range
                    // even if mode 2 stopped partway.
                    mode = 3;
                    onShow();
                    break;
                }
            }
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
    }
}
