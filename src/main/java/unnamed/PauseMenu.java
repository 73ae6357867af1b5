/*
 * A pause menu over a race, in which a state number decides which item list is built and the
 * selected item's value decides what a key press does. Every state change goes through setState,
 * which handles leaving the old state and then rebuildMenu, which replaces the whole
 * ScrollableList, picks the starting row and refits the panel. Item values of zero or more are
 * target states, and negative values are actions: -2 resumes, -3 leaves the race, -4 quits, -1
 * opens the demo URL then quits, and -6 marks the sound selector. onHide drops the list, so the
 * screen stays inert until the next setState.
 */
package unnamed;

import vallevel.Framework;

/**
 * The pause menu shown over a race.
 *
 * <p>Every state change goes through {@link #setState(int)}, which rebuilds
 * the menu from scratch with {@link #rebuildMenu()}.
 */
public final class PauseMenu implements GameScreen {

    /**
     * The arena being paused. It is resumed through switchTo(prevStateOf) or closed when the race
     * is left.
     */
    private final Arena owner;
    /**
     * panelY and panelHeight are shifted by every rebuildMenu to fit the list layout, so their
     * values build up across rebuilds.
     */
    private int panelY;
    private int panelWidth;
    private int panelX;
    private int panelHeight;
    private ScrollableList menuList;
    /**
     * Row index into menuList. Each rebuild resets it to 0 before the state picks its own starting
     * row.
     */
    private int selectedIndex;
    /** Selection in state 0, restored when the menu returns to that state. */
    private int savedIndex;
    /**
     * 0 is the main list, 1 holds the sound selector, 2 and 3 hold a text with two choices, 4 and
     * 5 show text only, and 6 is entered in test mode.
     */
    public int state;

    /**
     * The panel starts at x 0, y 52, screen wide and 104 high. rebuildMenu then shifts y and height
     * by however far the list layout moves them.
     */
    private PauseMenu(Arena outer) {
        owner = outer;
        panelX = 0;
        panelY = 52;
        panelWidth = Screen.getScreenWidth();
        panelHeight = 104;
    }

    /**
     * Pausing the app has no effect on this screen.
     */
    public final void pause() {}

    /**
     * Resetting savedIndex makes the first state 0 list start on its top row. setState rebuilds
     * even when state already equals the target.
     */
    public final void onShow() {
        savedIndex = 0;
        if(Framework.testMode) {
            setState(6);
        } else {
            setState(0);
        }
    }

    public final void onHide() {
        // With the list gone, paint, update and keyPressed do nothing until the next
        // setState rebuilds it.
        menuList = null;
    }

    public final void update(int frameTime, int delta) {
        if(menuList != null) {
            // The frame time is ignored; only the capped delta is used.
            menuList.updateScroll(delta);
        }
    }

    /**
     * The panel is drawn from 3 pixels above panelY and 3 pixels taller, so its frame clears the
     * list's top edge.
     */
    public final void paint(Painter g) {
        GameContext.drawPanel(g, panelX, panelY - 3, panelWidth, panelHeight + 3);
        if(Framework.testMode) {
            g.setFont(1);
            g.drawString(StringTable.getString(284), Screen.getScreenWidth() >> 1, panelY + 3, 17);
        }
        if(menuList != null) {
            menuList.draw(g);
        }
    }

    public final void keyPressed(int keyCode) {
        if(menuList == null) {
            return;
        }
        switch(keyCode) {
            // Left (3 or 52) and right (4 or 54) step the selected item's choice. applyToggle then
            // acts only if that item's value is -6.
            case 3:
            case 52:
                menuList.getItem(selectedIndex).selectPrevious();
                applyToggle();
                return;

            case 4:
            case 54:
                menuList.getItem(selectedIndex).selectNext();
                applyToggle();
                return;

            // Keys 5, 6 and 53 confirm the current row.
            case 5:
            case 6:
            case 53:
                processCommand();
                return;

            case 1:
            case 50:
                // Up and down move the selection only in states 0 to 3. In states 4 to 6 they are
                // ignored.
                switch(state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        selectedIndex = menuList.findPrevious(selectedIndex);
                        break;

                    default:
                        break;
                }
                return;

            case 2:
            case 56:
                switch(state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        selectedIndex = menuList.findNext(selectedIndex);
                        break;

                    default:
                        break;
                }
                return;

            case 7:
            case 11:
                // Back resumes the race from state 0 and closes the owner from state 6.
                // Every other state returns to state 0.
                switch(state) {
                    case 0:
                        owner.switchTo(Arena.prevStateOf(owner));
                        return;

                    case 4:
                    default:
                        setState(0);
                        return;

                    case 6:
                        Arena.raceLeft = true;
                        owner.close();
                        return;
                }
        }
    }

    /** Applies the toggled sound setting and plays a feedback sound. */
    private void applyToggle() {
        // prevSound and prevTrack are read before setSoundEnabled changes anything, so the change
        // from off to on can be detected.
        boolean selected = menuList.getItem(selectedIndex).hasPreviousChoice();
        boolean prevTrack = GameContext.sound.trackEnabled;
        boolean prevSound = GameContext.sound.soundEnabled;
        switch(menuList.getItem(selectedIndex).value) {
            case -6:
                GameContext.sound.setSoundEnabled(selected);
                // Feedback plays only when sound goes from off to on. If the music track was off,
                // trackEnabled is forced true just around playOnce(0) and then set back to false.
                if(!(prevSound || !selected)) {
                    if(!prevTrack) {
                        GameContext.sound.trackEnabled = true;
                    }
                    GameContext.sound.playOnce(0);
                    if(!prevTrack) {
                        GameContext.sound.trackEnabled = false;
                        return;
                    }
                }
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        menuList.stopScroll(keyCode);
    }

    /**
     * Constructs a fresh menu for the current state and fits the panel
     * around it.
     */
    private final void rebuildMenu() {
        // The new list covers the current panel rectangle, which the adjustment at the end of this
        // method then refits.
        menuList = new ScrollableList(panelX, panelY, panelWidth, panelHeight);
        selectedIndex = 0;
        switch(state) {
            case 0:
                menuList.setLabelIndex(-1);
                menuList.addItem(UiElement.createAnimatedText(-2, 176, 8, 1, false, -1));
                if(MainMenu.soundOptionVisible) {
                    menuList.addItem(UiElement.createAnimatedText(1, 3, 8, 1, false, -1));
                }
                if(!GameContext.isTouchEnabled()) {
                    menuList.addItem(UiElement.createAnimatedText(2, 53, 8, 1, false, -1));
                }
                // On touch devices the last row carries -5 instead of the state 3 value.
                menuList.addItem(UiElement.createAnimatedText(GameContext.isTouchEnabled() ? -5 : 3, 7, 8, 1, false, -1));
                // savedIndex is a row index. It lands on the same entry only while soundOptionVisible
                // and touch support give the same row count as when it was saved.
                selectedIndex = savedIndex;
                menuList.getItem(selectedIndex).offset = 1;
                menuList.scrollToItem(selectedIndex);
                // Only states 0 and 1 lock scrolling after moving to their selected row.
                menuList.scrollLocked = true;
                break;

            case 1:
                menuList.setLabelIndex(3);
                UiElement toggle;
                (toggle = UiElement.createSelector(-6, 13, 4, 1, -1)).addChoice(16);
                toggle.addChoice(15);
                
                // The choices were added in the order 16 then 15, so index 1 shows the sound as on
                // and index 0 shows it as off.
                toggle.selectedIndex = GameContext.sound.soundEnabled ? 1 : 0;
                menuList.addItem(toggle);
                selectedIndex = menuList.firstFocusable;
                menuList.getItem(selectedIndex).offset = 1;
                menuList.scrollToItem(selectedIndex);
                menuList.scrollLocked = true;
                break;

            case 2:
                menuList.setLabelIndex(-1);
                menuList.addItem(UiElement.createDefaultWrapped((new StringBuffer()).append(StringTable.getString(177)).append("\n").append(StringTable.getString(178)).toString()));
                // With demoEnabled the confirm row opens state 6 instead of leaving the race.
                // Because that row sits at index 1, leaving state 2 through setState then also
                // sets Framework.testMode.
                if(!Framework.demoEnabled) {
                    menuList.addItem(UiElement.createAnimatedText(-3, 28, 8, 1, false, -1));
                } else {
                    menuList.addItem(UiElement.createAnimatedText(6, 28, 8, 1, false, -1));
                }
                menuList.addItem(UiElement.createAnimatedText(0, 29, 8, 1, false, -1));
                // The dialog starts on the last focusable row, the value 0 item, which returns to
                // state 0.
                selectedIndex = menuList.lastFocusable;
                menuList.getItem(selectedIndex).offset = 1;
                break;

            case 3:
                menuList.setLabelIndex(-1);
                menuList.addItem(UiElement.createDefaultWrapped((new StringBuffer()).append(StringTable.getString(179)).append("\n").append(StringTable.getString(178)).toString()));
                menuList.addItem(UiElement.createAnimatedText(-4, 28, 8, 1, false, -1));
                menuList.addItem(UiElement.createAnimatedText(0, 29, 8, 1, false, -1));
                selectedIndex = menuList.lastFocusable;
                menuList.getItem(selectedIndex).offset = 1;
                break;

            case 4:
                menuList.addItem(UiElement.createWrappedSimple(StringTable.getString(17), 1));
                // The text fills string 23 with the MIDlet-Version property and string 24.
                menuList.addItem(UiElement.createDefaultWrapped(StringTable.getFormatted(23, new String[] {Screen.getProperty("MIDlet-Version"), StringTable.getString(24)})));
                break;

            case 5:
                menuList.addItem(UiElement.createWrappedFromKey(250, 1));
                break;

            case 6:
                menuList.setLabelIndex(-1);
                menuList.addItem(UiElement.createDefaultWrappedFromKey(285));
                menuList.getItem(selectedIndex).offset = 1;
                break;
        }
        // The pre-layout origin and inner height are subtracted and the post-layout ones added, so
        // the panel moves by their change. For example, originY going from 8 to 12 moves panelY
        // down by 4.
        panelY -= menuList.originY;
        panelHeight -= menuList.innerHeight;
        // The info state 4 uses layoutFull, and every other state uses layout.
        if(state != 4) {
            menuList.layout();
        } else {
            menuList.layoutFull();
        }
        panelY += menuList.originY;
        panelHeight += menuList.innerHeight;
    }

    /**
     * Exit handling for the old state runs only on a real change, but the rebuild always runs. The
     * default case falls through to the break below.
     */
    private final void setState(int newState) {
        if(newState != state) {
            switch(state) {
                default:
                    
                case 1:
                case 3:
                case 4:
                case 5:
                    break;

                case 2:
                    if(Framework.demoEnabled && selectedIndex == 1 && newState != 0) {
                        Framework.testMode = true;
                    }
                    break;

                case 0:
                    savedIndex = selectedIndex;
                    break;
            }
        }
        state = newState;
        rebuildMenu();
    }

    /** Dispatches the current selection to state transitions or external actions. */
    private final void processCommand() {
        // A list without focusable rows does nothing on confirm, except in demo test mode, where
        // it exits the app.
        if(menuList.hasFocusable()) {
            int val;
            // A value of zero or more is the state to switch to.
            if((val = menuList.getItem(selectedIndex).value) >= 0) {
                setState(val);
            } else {
                switch(val) {
                    default:
                        break;

                    case -4: 
                        Screen.quit();
                        return;

                    case -3: 
                        Arena.raceLeft = true;
                        owner.close();
                        return;

                    case -2: 
                        owner.switchTo(Arena.prevStateOf(owner));
                        return;

                    case -1: 
                        exitApp();
                        break;
                }
            }
        } else if(Framework.demoEnabled && Framework.testMode) {
            exitApp();
            return;
        }
    }

    /**
     * Opens {@code Framework.demoUrl}, ignoring any failure there, then
     * calls {@link Screen#quit()}.
     */
    private static void exitApp() {
        // A failing openUrl is swallowed so quit still runs. An Exception from
        // quit is swallowed as well.
        try {
            try {
                Screen.openUrl(Framework.demoUrl);
            } catch(Throwable ignored) {}
            Screen.quit();
        } catch(Exception ignored) {}
    }

    /** Constructor taking the synthetic access marker. */
    public PauseMenu(Arena outer, PauseMenuMarker unused) {
        // Delegates to the private constructor, and the marker argument is ignored.
        this(outer);
    }

    /** Lets the owning screen switch this screen's state. */
    public static void changeState(PauseMenu screen, int newState) {
        // Lets the owning arena drive the menu's state from outside.
        screen.setState(newState);
    }
}
