/*
 * Runs a staged load or unload, one step per update call, while painting a progress bar from the
 * same counters. The ranges tables hold pairs of first index and count, which loadRange and
 * unloadRange walk. start resets the counters, applies cache limits, sizes totalSteps for the mode
 * and clears the canvas cache. Each update advances phaseIndex within a phase and phaseStep
 * between phases. Mode 0 ends in an animation chain that leads to a new mode-1 screen. Mode 1
 * either switches this instance into mode 2 or shows nextScreen. Mode 2 ends by showing
 * mainScreen, and key 0 or -7 in mode 2 switches to mode 3.
 */
package unnamed;

/**
 * Loading flow for early startup, title-scene transitions, and in-menu screen switches.
 */
public final class LoadingScreen implements Screen {
    /**
     * Resource range for the first loading phase.
     */
    private static final int[][] initRanges = {{0, 4}, {4, 4}, {8, 4}, {12, 4}};
    /**
     * Resource range for the second loading phase.
     */
    private static final int[][] setupRanges = {{148, 3}, {179, 3}};
    /**
     * Resource range for the transition fade.
     */
    private static final int[][] fadeRanges = {{133, 14}};
    /**
     * Resource range for the border.
     */
    private static final int[][] borderRanges = {{32, 1}};
    /**
     * Resource range used before the main scene content is reloaded.
     */
    private static final int[][] mainRanges = {{16, 16}, {174, 3}, {152, 7}, {160, 4}, {129, 1}, {58, 70}, {177, 1}, {182, 1}};
    /**
     * Index for main loading resource.
     */
    private int phaseIndex;
    /**
     * Phase.
     */
    private int phaseStep;
    /**
     * Amount of loading steps completed.
     */
    private int completedCount;
    /**
     * Loading mode.
     */
    private int mode = -1;
    /**
     * Total amount of loading steps shown by the progress bar.
     */
    private int totalSteps = 1;

    /**
     * Returns true if the loading bar should use the early-startup cache limits.
     */
    private boolean isEarlyPhase() {
        return this.mode == 0 || this.mode == 1;
    }

    /**
     * Creates a new instance of {@code LoadingScreen}.
     *
     * @param mode the mode to use
     */
    public LoadingScreen(int mode) {
        // Only the mode is stored here, so totalSteps stays 1 and every counter stays 0 until
        // start is called.
        this.mode = mode;
    }

    /**
     * Begins the selected loading mode and recalculates the progress length.
     */
    public final void start() {
        // The counters must be cleared because start is also called on this same instance when it
        // switches from mode 1 to 2 and from mode 2 to 3. Otherwise the old mode's counts would
        // leak into the new progress bar.
        this.phaseIndex = 0;
        this.phaseStep = 0;
        this.completedCount = 0;
        this.applyPhaseState();
        switch (this.mode) {
            case 0:
                // For example, 2 setup ranges plus 3 gives 5, which is the value of phaseIndex +
                // phaseStep once phaseStep reaches 5.
                this.totalSteps = setupRanges.length + 3;
                break;

            case 1:
                // For example, 4 init ranges plus 2 gives 6, and 7 while the fade is unfinished,
                // because one fade range is then loaded before nextScreen is shown.
                this.totalSteps = initRanges.length + 2;
                if (!Controller.isFadeDone()) {
                    this.totalSteps += fadeRanges.length;
                }
                break;

            case 2:
            case 3:
                // For example, 1 fade range, 8 main ranges, 21 icons and 1 border range give 31.
                // Mode 3 walks the same four groups, so both modes fill the bar at 31.
                this.totalSteps = fadeRanges.length + mainRanges.length + 21 + borderRanges.length;
                break;
        }

        Canvas.clearCache();
    }

    /**
     * Applies the correct resource-cache limits for the current loading phase.
     */
    private void applyPhaseState() {
        // Modes 0, 1 and 3 all get (-1, -1), so only mode 2 uses a different first limit. The
        // first limit of 21 is the same number as the icons drawn in mode 2.
        if (this.isEarlyPhase()) {
            Controller.setLimits(-1, -1);
        } else if (this.mode == 2) {
            Controller.setLimits(21, -1);
        } else {
            Controller.setLimits(-1, -1);
        }
    }

    /**
     * Marks the startup notification as no longer active.
     */
    public final void disableNotice() {
        Preferences.noticeVisible = false;
    }

    public final void onShow() {
    }

    public final void update(int cycleTime, int animTime) {
        // Limits are reapplied on every call, so a mode changed by start or onKey is covered from
        // the next update onward.
        this.applyPhaseState();
        switch (this.mode) {
            case 0:
                // initial loading process
                switch (this.phaseStep) {
                    // These first two steps do no work but each takes one update call, and each
                    // moves the bar forward by one.
                    case 0:
                        this.phaseStep++;
                        break;

                    case 1:
                        this.phaseStep++;
                        break;

                    case 2:
                        this.loadRange(setupRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        // When the index reaches the table length, the whole table is added to
                        // completedCount and the index resets, so the next phase starts at entry
                        // 0.
                        if (this.phaseIndex == setupRanges.length) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                        }
                        break;

                    case 3:
                        // Icon 19 drawn here is the one index that mode 3 skips when it hides
                        // icons.
                        Painter.drawIcon(19);


                        this.phaseStep++;
                        break;

                    case 4:
                        // Resources 130 and 131 are loaded one update before the animations that
                        // use them are built. They are unloaded in the first step of mode 1.
                        Canvas.load(130);
                        Canvas.load(131);
                        this.phaseStep++;
                        break;

                    case 5:
                        // The two 2000-unit animations run one after the other, and a fresh mode-1
                        // LoadingScreen is chained after them. nextScreen is then shown without
                        // advancing phaseStep.
                        Controller.animation = new Animation(130).setDuration(2000).setStartDelay(0)
                                .chain(new Animation(131).setStartDelay(0).setDuration(2000).chainScreen(new LoadingScreen(1)));
                        Controller.show(Controller.nextScreen);
                        break;
                }
                break;

            case 1:
                // initialize screens
                switch (this.phaseStep) {
                    case 0:
                        Canvas.unload(130);
                        Canvas.unload(131);
                        this.phaseStep++;
                        break;

                    case 1:
                        // Only the init ranges are sent with state 0. Every other loadRange call
                        // passes -1.
                        this.loadRange(initRanges[this.phaseIndex], 0);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == initRanges.length) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                        }
                        break;

                    case 2:
                        // When the fade is already done, this instance becomes a mode-2 loader
                        // through start. The fade ranges are skipped entirely.
                        if (Controller.isFadeDone()) {
                            this.disableNotice();

                            // go to next mode
                            this.mode = 2;
                            this.start();
                        } else {
                            // phaseIndex is not reset here, so each later call loads the next fade
                            // range until nextScreen is shown at the table's end.
                            this.loadRange(fadeRanges[this.phaseIndex]);

                            // increase phaseIndex
                            this.phaseIndex++;
                            if (this.phaseIndex == fadeRanges.length) {
                                Controller.show(Controller.nextScreen);
                            }
                        }
                        break;
                }
                break;

            case 2:
                // unload fade resources and load main scene resources
                switch (this.phaseStep) {
                    case 0:
                        // unloadRange runs a garbage collection after each range, so each of these
                        // steps costs one collection.
                        unloadRange(fadeRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == fadeRanges.length) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                        }
                        break;

                    case 1:
                        this.loadRange(borderRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == borderRanges.length) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                        }
                        break;

                    case 2:
                        // Icons 0 to 20 are drawn one per update, and 21 steps complete this
                        // phase.
                        Painter.drawIcon(this.phaseIndex);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == 21) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                        }
                        break;

                    case 3:
                        this.loadRange(mainRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == mainRanges.length) {
                            // mainScreen takes the bounds of nextScreen before it replaces this
                            // screen.
                            Controller.mainScreen.setBounds(
                                    Controller.nextScreen.left,
                                    Controller.nextScreen.top,
                                    Controller.nextScreen.width,
                                    Controller.nextScreen.height
                            );
                            Controller.show(Controller.mainScreen);
                        }
                        break;
                }
                break;

            case 3:
                // unload main scene resources and load fade resources
                switch (this.phaseStep) {
                    case 0:
                        unloadRange(mainRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == mainRanges.length) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                            return;
                        }
                        break;

                    case 1:
                        unloadRange(borderRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == borderRanges.length) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                            return;
                        }
                        break;

                    case 2:
                        // Index 19 still counts toward the 21 steps, but it is never hidden, so
                        // the icon drawn in mode 0 stays.
                        if (this.phaseIndex != 19) {
                            Painter.hideIcon(this.phaseIndex);
                        }

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == 21) {
                            this.completedCount += this.phaseIndex;
                            this.phaseIndex = 0;
                            this.phaseStep++;
                            return;
                        }
                        break;

                    case 3:
                        this.loadRange(fadeRanges[this.phaseIndex]);

                        // increase phaseIndex
                        this.phaseIndex++;
                        if (this.phaseIndex == fadeRanges.length) {
                            // Memory is collected once more after the fade ranges are loaded and
                            // before the next screen appears.
                            System.gc();

                            // proceed to next screen
                            Controller.show(Controller.nextScreen);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Loads the requested resource range and applies an optional shared state value.
     *
     * @param ranges the range array to use
     * @param state  the state to apply
     */
    private static void loadRange(int[] ranges, int state) {
        // The loop covers indices first to first + count - 1, so {58, 70} touches 58 to 127 and a
        // count of 0 touches nothing.
        for (int i = 0; i < ranges[1]; i++) {
            Canvas.setState(ranges[0] + i, state);
        }
    }

    /**
     * Loads the requested resource range while leaving each resource state untouched.
     *
     * @param ranges the range array to use
     */
    private final void loadRange(int[] ranges) {
        loadRange(ranges, -1);
    }

    /**
     * Unloads the requested resource range and asks the runtime to reclaim memory.
     *
     * @param ranges the range array to use
     */
    private static void unloadRange(int[] ranges) {
        // Each index in the range is unloaded the same way loadRange walks it, and a single
        // collection follows the loop.
        for (int i = 0; i < ranges[1]; i++) {
            Canvas.unload(ranges[0] + i);
        }

        System.gc();
    }

    public final void paint(Canvas canvas) {
        // The whole viewport is cleared with color 0 before the bar is drawn, so no earlier frame
        // shows through.
        canvas.drawMode = 1;
        canvas.color = 0;
        canvas.fillRect(0, 0, Viewport.width(), Viewport.height());

        int progress;
        switch (this.mode) {
            case 0:
                // Mode 0 counts only phaseIndex + phaseStep because every mode-0 phase, idle steps
                // included, advances phaseStep. completedCount is ignored here.
                progress = this.phaseIndex + this.phaseStep;
                break;

            case 1:
                progress = this.completedCount + this.phaseIndex + this.phaseStep;
                break;

            default:
                // In modes 2 and 3 phaseStep is not counted, because completedCount already holds
                // every finished phase.
                progress = this.completedCount + this.phaseIndex;
                break;
        }

        int width = Viewport.width();
        // With a 240x320 viewport, left is 60, top is 160, barHeight is 20 and barWidth is 120.
        int left = width >> 2;
        int top = Viewport.height() >> 1;
        int barHeight = top >> 3;
        int barWidth = width - left - left;

        // paint border
        canvas.color = 0x747283;
        canvas.drawMode = 2;
        canvas.fillRect(left, top, barWidth, barHeight);

        // paint bar
        canvas.drawMode = 1;
        // The fill is inset 2 pixels on each side, so its full width is barWidth - 4. Multiplying
        // before dividing keeps integer precision. For example, progress 23 of 31 on a 116-pixel
        // bar gives 2668 / 31 = 86 pixels.
        canvas.fillBar(
                left + 2,
                top + 2,
                progress * (barWidth - 2 - 2) / this.totalSteps,
                barHeight - 2 - 2
        );
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 0:
            case -7:
                // Loading in modes 0 and 1 cannot be interrupted, and in mode 3 these keys fall
                // through and do nothing.
                if (this.isEarlyPhase()) {
                    return;
                } else if (this.mode == 2) {
                    // go to next mode
                    Controller.nextScreen.resetState();
                    this.disableNotice();

                    // begin mode
                    this.mode = 3;
                    this.start();
                }
                break;

            default:
                break;
        }
    }

    public final void onKeyReleased(int keyCode) {
    }
}
