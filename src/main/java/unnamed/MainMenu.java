/*
 * Runs a menu screen as a state machine keyed by the integer screenState. changeState restores the
 * cursor saved for the target state, records previousScreen and calls buildScreen, which rebuilds
 * currentForm as a ScrollableList for that state. onShow picks the entry state, update
 * advances scrolling, shimmer and blink timers and refreshes the soft keys, and paint draws a header
 * plus per-state extras before the list. keyPressed routes key codes by state, usually into
 * handleSelect or another changeState. Cursor memory, palette picks and the chosen slot sit in
 * static fields that outlast instances, while credits, money and savedDamage come from SaveData and
 * are saved after each change.
 */
package unnamed;

import vallevel.Framework;

/**
 * The GameScreen entry points implemented here are onShow, onHide, update, paint,
 * keyPressed, keyReleased and pause. Of these, only onShow and keyPressed move
 * between states.
 */
public final class MainMenu implements GameScreen {
    /**
     * When true, state 5 gets a sound selector as its first item, and the left and right key
     * groups change it there. When false, those keys do nothing in state 5.
     */
    public static boolean soundOptionVisible = true;

    /**
     * Line height of font 1, read in the constructor. paint uses it as the gap between stacked
     * lines in the state 21 hint panel, and paintColorPicker uses it to place the palette name under its
     * caption.
     */
    private static int textLineHeight;
    /**
     * These line heights are static and are rewritten by every constructor call. headerHeight
     * (font 0) is where the help and credits lists start, and bottomSpacing and footerSpacing step
     * past the title and stage lines drawn above the state 14 and state 19 lists.
     */
    private static int headerHeight;
    private static int bottomSpacing;
    private static int footerSpacing;

    /**
     * level for each of the four mode 0 slots, indexed by the state 20 cursor in handleSelect.
     * It is parallel to arenaImages and arenaNameIds, which also have four entries, and this is why the
     * right key caps that cursor at 3.
     */
    private static final int[] arenaLevels = {
            0,
            4,
            6,
            5
    };

    /**
     * level for the three modeId 1 slots, parallel to raceImages and raceNameIds. The right key
     * caps the cursor at 2 in this mode.
     */
    private static final int[] raceLevels = {
            3,
            2,
            1
    };

    /**
     * Image frames shown under the label row in state 20 for modeId 1, one per slot.
     */
    private static final int[] raceImages = {
            162,
            163,
            164
    };

    /**
     * Image frames shown in state 20 for modeId 0. Its order must follow arenaLevels slot for slot.
     */
    private static final int[] arenaImages = {
            165,
            168,
            167,
            166
    };

    /**
     * String ids for the modeId 1 slot labels. They are used both in the state 20 label row and in
     * the state 10 status text through savedSlot.
     */
    private static final int[] raceNameIds = {
            157,
            158,
            159
    };

    /**
     * String ids for the modeId 0 slot labels, used the same way as raceNameIds.
     */
    private static final int[] arenaNameIds = {
            160,
            161,
            162,
            163
    };

    /**
     * Cursor memory per screen. handleSelect stores the cursor here before acting, and changeState
     * reads it back, so returning to a menu refocuses the last chosen item. These fields are
     * static, so they survive new MainMenu instances.
     */
    private static int savedIndexMain = 0;
    private static int savedIndexOptions = 0;

    /**
     * savedIndexRaceMenu is clamped in buildScreen state 10, because the number of items there
     * changes with hideRepairs and the demo flags.
     */
    private static int savedIndexPlay = 0;
    private static int savedIndexRaceMenu = 0;
    /**
     * savedItem and savedTab hold the item and tab chosen in state 14. Returning from
     * states 15, 17 or 18 restores them, and the purchase in state 17 also indexes
     * GameTables.shopGroups with them.
     */
    private static int savedItem = 0;
    private static int savedTab = 0;
    /**
     * The slot chosen in state 20. It feeds the state 10 label text, and changeState puts it back
     * as the cursor when going from 10 back to 20.
     */
    private static int savedSlot = 0;

    /**
     * Indexes into palettes and labelIds for states 11, 12 and 13. The left and right keys wrap
     * them over 0..palettes.length-1, that is 0..6, and changeColor also passes them as the
     * buffer index for applyColor.
     */
    public static int bodyColor = 0;
    public static int stripeColor = 0;
    public static int trimColor = 0;

    /**
     * Built by prepareStatusText during the state 10 build in a championship, then handed to
     * listView.showRanking in state 21.
     */
    private String statusText;

    // {primary, secondary} color pairs
    public static final int[][] palettes = {
        {0xFF0000, 0x760310},
        {0x00FF, 0x991},
        {0xFF4EC7, 0xA0317D},
        {0x39BA00, 0x247400},
        {0xFFEA00, 0xA09200},
        {0xFF6B2B, 0xC54514},
        {0x783586, 0x6B277F}
    };

    /**
     * Palette name string ids. paintColorPicker indexes this array with the same index it uses for
     * palettes, so it must keep the same length of seven.
     */
    public static final int[] labelIds = {
            48,
            50,
            51,
            49,
            47,
            45,
            46
    };

    /**
     * Which screen is shown. It also selects the branch in buildScreen, updateSoftKeys, paint and
     * keyPressed. previousScreen is the state before the last changeState, and the back key
     * returns to it from states 15, 17 and 18. State 21 also checks it for state 2.
     */
    private int screenState;
    private int previousScreen;

    /**
     * cursor is the index of the focused item in currentForm, except in state 20, where it is the
     * slot index 0..3. shopTab is the tab shown in state 14.
     */
    private int cursor;
    private int shopTab;

    /**
     * Replaced on every buildScreen. It is null before the first changeState and after onHide,
     * and update, paint and keyPressed do nothing while it is null.
     */
    private ScrollableList currentForm;
    /**
     * Created anew at the start of every onShow. It is used only by state 21, which paints it
     * instead of currentForm.
     */
    private RankingScreen listView;

    /**
     * Set by requestRaceMenu and cleared by every changeState. onShow uses it to open state 10
     * instead of the main menu when touch is off.
     */
    private boolean raceMenuPending;
    /**
     * Computed when entering state 10. When false, the state 10 list gets an extra item with
     * target type 19, which leads to the repair screen.
     */
    private boolean hideRepairs;

    /**
     * Key codes that must be pressed in this order on the main menu. cheatIndex counts how many
     * have matched so far.
     */
    public static int[] cheatSequence = {
            49,
            51,
            51,
            49,
            51
    };

    public int cheatIndex;

    /**
     * Selects the state 21 view. When true, listView.show pages through stages by shownStage. When
     * false, listView.showRanking shows the race's finishing order.
     */
    private boolean showStandings;
    /**
     * When non-null, paint draws an overlay panel over state 21. The select and back keys clear it
     * before doing anything else.
     */
    private String selectedHint;

    /**
     * The stage browsed in state 21, kept in 0..7 by the left and right keys and used to index
     * Arena.stageCrafts.
     */
    private int shownStage;

    /**
     * firstRun makes the first onShow open the sound prompt, state 23. mainMenuPending, when set,
     * makes the next onShow clear it and open the main menu.
     */
    private boolean firstRun;
    private boolean mainMenuPending;

    /**
     * Chooses the title and detail strings in states 15, 17 and 18. handleSelect copies it from
     * GameTables.shopGroups, so every value there must be below 14.
     */
    private int itemIndex;

    /**
     * Item titles, one per purchasable item, parallel to detailTextIds (14 entries each).
     * buildShopList also uses them as the selector labels.
     */
    private static final int[] itemNameIds = {
            54,
            56,
            56,
            58,
            58,
            60,
            60,
            62,
            62,
            63,
            64,
            65,
            66,
            67
    };

    private static final int[] detailTextIds = {
            80,
            81,
            86,
            82,
            87,
            83,
            88,
            79,
            84,
            85,
            90,
            91,
            92,
            89
    };

    /**
     * Price of the item chosen in state 14, taken from GameTables.itemPrices. It is compared
     * with SaveData.money to choose between states 17 and 18, and subtracted when the purchase is
     * confirmed.
     */
    private int pendingCost;

    /**
     * Set by applyColor. While it is true, update calls advanceShimmer once per tick
     * until sixteen frames have been reloaded, and paintColorPicker shows string 110 above the preview.
     */
    public static boolean reloadingFrames;

    /**
     * Header labels for state 19, one per partIndex 0..7.
     */
    private static final int[] partNameIds = {
            95,
            100,
            101,
            102,
            97,
            98,
            99,
            96
    };

    /**
     * The part shown in state 19, kept in 0..7 by the left and right keys. It indexes
     * SaveData.savedDamage, repairCosts, damageTexts and partNameIds.
     */
    private int partIndex;

    /**
     * Credit cost per part (rows 0..7), with the column equal to SaveData.savedDamage[part]
     * minus one. For example, savedDamage[1] == 3 reads repairCosts[1][2] = 15. A zero damage value
     * never reaches this table, because canAfford returns false first.
     */
    private static final int[][] repairCosts = {
            {
                    5,
                    5,
                    5,
                    5
            },
            {
                    10,
                    15,
                    15,
                    20
            },
            {
                    10,
                    15,
                    15,
                    20
            },
            {
                    5,
                    5,
                    5,
                    5
            },
            {
                    10,
                    10,
                    15,
                    20
            },
            {
                    10,
                    15,
                    15,
                    20
            },
            {
                    5,
                    5,
                    5,
                    5
            },
            {
                    5,
                    5,
                    5,
                    5
            }
    };

    /**
     * Blink state for state 19 when touch is off. blinkTicks flips blinkOn every 250 ms or more,
     * and idleTicks climbs to 2000 ms and then restarts. A purchase resets both, so the blink
     * restarts in the on phase.
     */
    private int idleTicks;
    private int blinkTicks;
    private boolean blinkOn;

    /**
     * level, modeId and craftCount describe the current pick. handleSelect sets them in state
     * 20, and changeState fills them from Arena tables when entering state 10 in a championship.
     * championship 1 is the progression path and 0 the free pick.
     */
    public int level;
    public int modeId;
    public int championship;
    public int craftCount;

    /**
     * overlapItems is true only while the state 14 list draws. drawingEnabled is false only while
     * state 20 draws with Framework.demoLevels set. Both are public static flags for other code to
     * read during those draws.
     */
    public static boolean overlapItems = false;
    public static boolean drawingEnabled = true;

    /**
     * Text for each part, with the row equal to partIndex and the column equal to
     * SaveData.savedDamage of that part (0..4). Column 0 and column 4 share one string across all
     * rows.
     */
    public static final int[][] damageTexts = {
        {
            140,
            116,
            117,
            118,
            141
        },
        {
            140,
            119,
            120,
            121,
            141
        },
        {
            140,
            122,
            123,
            124,
            141
        },
        {
            140,
            125,
            126,
            127,
            141
        },
        {
            140,
            128,
            129,
            130,
            141
        },
        {
            140,
            131,
            132,
            133,
            141
        },
        {
            140,
            134,
            135,
            136,
            141
        },
        {
            140,
            137,
            138,
            139,
            141
        }
    };

    // current animation frame (0-15)
    private static int shimmerFrame = 0;
    /**
     * Milliseconds since shimmerFrame last advanced. It is reset when the frame steps and when
     * changeColor starts a new palette copy.
     */
    private static int shimmerTicks = 0;

    /**
     * Three string ids drawn by paintColorPicker. alignment decides which one is drawn in the centre
     * panel and which ones go in the two side panels.
     */
    private int[] buttonLabels;

    /**
     * 1 for state 11, 2 for state 12 and 0 for state 13, as set by changeState. It moves the two
     * small panels above or below the centre panel and picks the centred label.
     */
    private int alignment;
    /**
     * advanceShimmer reloads frame (baseFrame + reloadCount) % 16. baseFrame is copied from
     * shimmerFrame when a palette copy starts, and reloadCount counts the reloads done, from 0 to
     * 16.
     */
    private int baseFrame;
    private int reloadCount;

    /**
     * Used only as a state number: selecting in state 33 calls changeState with this value, which
     * opens the sound choice screen 23.
     */
    private static int soundPromptState() {
        return 23;
    }

    /**
     * Makes the next onShow open state 10 instead of the main menu, unless some changeState runs
     * first, because changeState clears the flag.
     */
    public final void requestRaceMenu() {
        raceMenuPending = true;
    }

    /**
     * Resets the instance's blink, pending-menu and shimmer-reload state. It also rereads the two font
     * line heights into the shared static spacing fields, so later layouts use the current fonts.
     */
    public MainMenu() {
        new AnimationPlayer(6);
        selectedHint = null;
        mainMenuPending = false;
        idleTicks = 0;
        blinkTicks = 0;
        blinkOn = true;
        buttonLabels = new int[] {
                44,
                173,
                174
        };
        reloadCount = 0;
        firstRun = true;
        textLineHeight = Painter.getLineHeight(1);
        headerHeight = Painter.getLineHeight(0);
        bottomSpacing = Painter.getLineHeight(0);
        footerSpacing = Painter.getLineHeight(1);
    }

    /**
     * Every screen switch goes through this method. It sets the cursor for the target, updates
     * per-state fields, records previousScreen and rebuilds currentForm. A caller that needs a
     * specific cursor must set it before the call and rely on the branch here not to overwrite it.
     */
    private final void changeState(int newState) {
        // Clearing here means any state change, not only onShow, uses up a pending race menu
        // request.
        raceMenuPending = false;

        switch(newState) {
            case 1:
                cursor = savedIndexMain;
                break;

            case 2:
                cursor = savedIndexPlay;
                break;

            case 5:
                cursor = savedIndexOptions;
                break;

            case 10:
                cursor = savedIndexRaceMenu;
                // Repairs are hidden outside a championship, once race has reached the race
                // count for stage, or when savedDamage 0 and 7 are both zero. For example, in a
                // championship with stageRaces 4, race 2 and savedDamage[0] = 1, hideRepairs is false and the
                // extra item appears.
                hideRepairs = championship != 1 || SaveData.race >= Arena.stageRaces[SaveData.stage] ||
                        (SaveData.savedDamage[0] == 0 && SaveData.savedDamage[7] == 0);
                if(championship == 1) {
                    // A championship takes its level, mode and craft count from the Arena tables for the
                    // current stage. Free play keeps the values handleSelect set in state 20.
                    level = Arena.stageLevels[SaveData.stage];
                    modeId = Arena.getMode(level);
                    craftCount = Arena.stageCrafts[SaveData.stage];
                }
                break;

            case 14:
                // Coming from state 10 always opens the first group tab.
                if(screenState == 10) {
                    shopTab = 0;
                }
                // Coming back from the detail, purchase or too-expensive screens restores both the
                // item and the tab. Any other entry focuses item 0 of the current tab.
                if(screenState == 15 || screenState == 17
                   || screenState == 18) {
                    cursor = savedItem;
                    shopTab = savedTab;
                } else {
                    cursor = 0;
                }
                break;

            case 11:
                // These values are read by paintColorPicker. They must stay 1, 2 and 0 for states 11, 12
                // and 13, or the panel labels and arrows will not match the screen.
                alignment = 1;
                break;

            case 12:
                alignment = 2;
                break;

            case 13:
                alignment = 0;
                break;

            case 20:
                // From state 10 the saved slot comes back. Re-entering 20 from 20, as the left and
                // right keys do, keeps the cursor they just moved. Any other source starts at slot
                // 0.
                if(screenState == 10) {
                    cursor = savedSlot;
                } else if(screenState != newState) {
                    cursor = 0;
                }
                break;

            case 19:
                // Entering the repair screen restarts the blink in its on phase.
                blinkOn = true;
                idleTicks = 0;
                break;

            // State 22 is never stored. It turns on stage browsing and continues as state 21, so
            // screenState becomes 21.
            case 22:
                showStandings = true;
                newState = 21;
                // fall through

            case 21:
                // Picks the stage to browse. When race is 0, it is the previous stage,
                // clamped at 0; otherwise it is the current one. For example, stage 3 gives 2
                // when race is 0 and 3 when race is 2, and stage 0 gives 0.
                shownStage = (SaveData.race == 0)
                        ? ((SaveData.stage == 0) ? 0 : SaveData.stage - 1)
                        : SaveData.stage;
                // Cleared on every entry. Only the checks below can set it again.
                selectedHint = null;

                if(showStandings) {
                    listView.show(SaveData.points, shownStage,
                        Arena.stageCrafts[shownStage], StringTable.getString(144),
                        shownStage, true, false);
                } else {
                    // The prize hint opens on entry from another state, not when the views toggle.
                    if(screenState != newState) {
                        if(GameContext.arena.finishOrder[0] == 0) {
                            selectedHint = GameTables.prizeLabels[0];
                        }
                        if(GameContext.arena.finishOrder[1] == 0) {
                            selectedHint = GameTables.prizeLabels[1];
                        }
                        if(GameContext.arena.finishOrder[2] == 0) {
                            selectedHint = GameTables.prizeLabels[2];
                        }
                    }

                    // The ranking view receives the arena's finishOrder, the craft count for shownStage
                    // and the statusText last built by prepareStatusText.
                    listView.showRanking(GameContext.arena.finishOrder,
                        Arena.stageCrafts[shownStage],
                        StringTable.getString(143), statusText);
                }
                break;

            case 26:
                cursor = 0;
                break;

            default:
                cursor = 0;
                shopTab = 0;
                break;
        }

        // previousScreen must be recorded before screenState is overwritten, and buildScreen must
        // run last because it switches on the new screenState.
        previousScreen = screenState;
        screenState = newState;
        buildScreen();
    }

    /**
     * The tab-row helpers pass a fixed id array, the index of the entry to show, and the font
     * unchanged to setLabelIds. addArenaTabs and addRaceTabs use the mode 0 and mode 1 slot labels
     * in state 20.
     */
    private static final void addArenaTabs(final ScrollableList list,
                                        final int selected, final int font) {
        list.setLabelIds(arenaNameIds, selected, font);
    }

    private static final void addRaceTabs(final ScrollableList list,
                                        final int selected, final int font) {
        list.setLabelIds(raceNameIds, selected, font);
    }

    /**
     * Used by the four help pages 3, 8, 24 and 25, with selected equal to the page number 0..3.
     */
    private static final void addHelpTabs(final ScrollableList list,
                                        final int selected, final int font) {
        list.setLabelIds(new int[]{
            5,
            18,
            37,
            222
        }, selected, font);
    }

    /**
     * The credits header always shows entry 0 of this one-element array.
     */
    private static final void addCreditsTab(final ScrollableList list,
                                        final int font) {
        list.setLabelIds(new int[]{
            17
        }, 0, font);
    }

    /**
     * Used by state 14, with selected equal to the current tab (shopTab). Its three ids are the tab
     * labels.
     */
    private static final void addShopTabs(final ScrollableList list,
                                        final int selected, final int font) {
        list.setLabelIds(new int[]{
            42,
            43,
            52
        }, selected, font);
    }

    // builds the list for the current screen state
    private final void buildScreen() {
        // Drops the old list before a new one is built. Every branch below assigns currentForm
        // again.
        if(currentForm != null) {
            currentForm = null;
        }

        // contentHeight is the space below a 58-pixel top band minus one font line, and menuY is
        // the last font line. For example, 320 high with fontHeight 20 gives menuY 300 and
        // contentHeight 242.
        int contentHeight = Screen.getScreenHeight() - 58 - GameContext.fontHeight;
        int listWidth = Screen.getScreenWidth();
        int fullHeight;
        int menuY = (fullHeight = Screen.getScreenHeight()) - GameContext.fontHeight;

        switch(screenState) {
            case 1: // main menu
                // Single-row menus sit at menuY with height 1, so only the focused item shows.
                // scrollLocked keeps the list from scrolling on its own.
                currentForm = new ScrollableList(0, menuY, listWidth, 1);

                // Demo builds add a caption and two extra items: type -12 opens the demo link, and
                // type 26 shows the demo limits screen. Otherwise the first item leads to state 2.
                if(Framework.demoEnabled) {
                    currentForm.setLabel(279, 8, 0);
                    currentForm.addItem(UiElement.createAnimatedText(-12, 281, 8, 0, true, -1));
                    currentForm.addItem(UiElement.createAnimatedText(26, 280, 8, 0, true, -1));
                } else {
                    currentForm.setLabelIndex(-1);
                    currentForm.addItem(UiElement.createAnimatedText(2, 2, 8, 0, true, -1));
                }

                // This adds an extra item of type -1 that opens the upsell link. It shifts the
                // indexes of the items after it, and savedIndexMain refers to those indexes.
                if(Framework.upsellEnabled) {
                    currentForm.addItem(UiElement.createAnimatedText(-1, 181, 8, 0, true, -1));
                }

                currentForm.addItem(UiElement.createAnimatedText(5, 3, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(3, 5, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(9, 17, 8, 0, true, -1));
                // offset 1 marks the focused item. This needs cursor to be a valid index in the
                // list just built.
                currentForm.getItem(cursor).offset = 1;
                currentForm.scrollLocked = true;
                break;

            case 2:
                currentForm = new ScrollableList(0, menuY, listWidth, 1);
                currentForm.setLabelIndex(-1);
                currentForm.addItem(UiElement.createAnimatedText(-7, 8, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(-8, 9, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(-9, 10, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(22, 11, 8, 0, true, -1));
                currentForm.getItem(cursor).offset = 1;
                currentForm.scrollLocked = true;
                break;

            // States 3, 8, 24 and 25 form a four-page help sequence. The left and right keys step
            // 3, 8, 24, 25, and setArrows shows which neighbours exist: page 3 has only a next
            // page and page 25 only a previous one.
            case 3:
                currentForm = new ScrollableList(0, headerHeight, listWidth,
                    menuY - headerHeight, true);
                addHelpTabs(currentForm, 0, 1);
                currentForm.addItem(UiElement.createDefaultWrappedFromKey(22));
                currentForm.setArrows(false, true);
                break;

            case 5:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight);
                currentForm.setLabel(4, 8, 0);

                if(soundOptionVisible) {
                    UiElement optionElement = UiElement.createSelector(-10, 13, 4, 0, -1);
                    optionElement.addChoice(16);
                    optionElement.addChoice(15);
                    // Entry order is 16 then 15, so index 1 stands for sound on.
                    // toggleSelectedOption reads it back through hasPreviousChoice.
                    optionElement.selectedIndex = GameContext.sound.soundEnabled ? 1 : 0;
                    currentForm.addItem(optionElement);
                }

                currentForm.addItem(UiElement.createAnimatedText(30, 172, 4, 0, true, -1));
                currentForm.getItem(cursor).offset = 1;
                currentForm.scrollLocked = true;
                break;

            case 6:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight);
                currentForm.setLabel(6, 8, 0);
                currentForm.addItem(UiElement.createAnimatedText(-2, 28, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(1, 29, 8, 0, true, -1));
                // This confirmation (a -2 exit item and a type 1 return item) starts on the last
                // focusable item, not on a saved cursor.
                cursor = currentForm.lastFocusable;
                currentForm.getItem(cursor).offset = 1;
                break;

            case 8:
                currentForm = new ScrollableList(0, headerHeight, listWidth,
                    menuY - headerHeight, true);
                addHelpTabs(currentForm, 1, 1);
                currentForm.addItem(UiElement.createDefaultWrappedFromKey(25));
                currentForm.setArrows(true, true);
                break;

            case 9: // credits screen
                currentForm = new ScrollableList(0, headerHeight, listWidth,
                    menuY - headerHeight, true);
                addCreditsTab(currentForm, 1);
                // Formats string 23 with the MIDlet-Version application property and string 24.
                currentForm.addItem(UiElement.createDefaultWrapped(StringTable.getFormatted(23,
                    new String[]{Screen.getProperty("MIDlet-Version"), StringTable.getString(24)})));
                currentForm.setArrows(false, false);
                break;

            case 10: {
                int listY = 0;
                // Only free play paints the string 33 title through paintFreePlayTitle, so only free play
                // pushes the list down by fullHeight/40 plus one font 0 line.
                if(championship == 0) {
                    listY = (fullHeight / 40) + bottomSpacing;
                }
                int listHeight = fullHeight - listY - GameContext.fontHeight;
                currentForm = new ScrollableList(0, listY, listWidth, listHeight);

                UiElement textElement;
                if(championship == 1) {
                    // prepareStatusText runs here so that statusText is ready for state 21 later in
                    // the same progression.
                    prepareStatusText();
                    currentForm.addItem(UiElement.createProgressGrid(SaveData.stage, SaveData.race));
                    String gameStatus = StringTable.getString(2) + ": " + ((modeId == 0)
                            ? StringTable.getString(8)
                            : StringTable.getString(9)) + "\n" +
                            (hasWideLayout() ? "" : StringTable.getString(35) + ": ") +
                            StringTable.getString(Arena.stageNameIds[SaveData.stage]) + "\n" +
                            StringTable.getString(36) + ": " + craftCount;

                    textElement = UiElement.createDefaultWrapped(gameStatus);
                    currentForm.addItem(textElement);
                } else {
                    String gameStatus = StringTable.getString(2) + ": " + ((modeId == 0)
                            ? StringTable.getString(8)
                            : StringTable.getString(9)) + "\n" +
                            (hasWideLayout() ? "" : StringTable.getString(35) + ": ") +
                            ((modeId == 0)
                            ? StringTable.getString(arenaNameIds[savedSlot])
                            : StringTable.getString(raceNameIds[savedSlot])) + "\n" +
                            StringTable.getString(36) + ": " + craftCount;

                    textElement = UiElement.createDefaultWrapped(gameStatus);
                    currentForm.addItem(textElement);
                }

                int spacerHeight = 0;
                // On wide layouts the label prefix is dropped and a spacer with the text's
                // negative height is added. This pulls the menu items after it up by that height.
                if(hasWideLayout()) {
                    textElement.measure(listWidth);
                    spacerHeight = -textElement.height;
                }
                currentForm.addItem(UiElement.createSpacer(spacerHeight));

                currentForm.addItem(UiElement.createAnimatedText(-3, 34, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(11, 31, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(14, 37, 8, 0, true, -1));
                // This item, which leads to state 19, is offered only when repairs are not
                // hidden.
                if(!hideRepairs) {
                    currentForm.addItem(UiElement.createAnimatedText(19, 107, 8, 0, true, -1));
                }

                int minCursor = currentForm.firstFocusable;
                int maxCursor = currentForm.lastFocusable;

                // The saved index may lie outside the new list, because the number of items
                // depends on hideRepairs. For example, a saved 5 with lastFocusable 4 becomes 4.
                cursor = savedIndexRaceMenu;
                if(cursor > maxCursor) {
                    cursor = maxCursor;
                }
                if(cursor < minCursor) {
                    cursor = minCursor;
                }

                currentForm.getItem(cursor).offset = 1;
                break;
            }

            case 11:
            case 12:
            case 13:
                // These states get an empty full-screen list. paintColorPicker draws everything visible,
                // and the key handler changes palettes directly.
                currentForm = new ScrollableList(0, 0, listWidth, fullHeight);
                break;

            case 14:
                buildShopList();
                break;

            case 15:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                // The detail screens index both string tables with itemIndex, which handleSelect
                // set from the chosen group item.
                currentForm.addItem(UiElement.createWrapped(StringTable.getString(itemNameIds[itemIndex]), 1, -1));
                currentForm.addItem(UiElement.createDefaultWrapped(
                    StringTable.getString(detailTextIds[itemIndex]) + "\n" +
                    StringTable.getString(238)));
                break;

            case 17: // shop purchase screen
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                currentForm.addItem(UiElement.createWrapped(StringTable.getString(itemNameIds[itemIndex]), 1, -1));
                // Shows the price (pendingCost), the current stage balance and the item details
                // before the purchase is confirmed.
                currentForm.addItem(UiElement.createDefaultWrapped(
                    StringTable.getString(168)
                    + ": " + "$" + pendingCost + "\n" + StringTable.getString(41) + ": "
                    + "$" + SaveData.money + "\n" + StringTable.getString(detailTextIds[itemIndex])));
                break;

            case 18: // insufficient funds screen
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                currentForm.addItem(UiElement.createWrapped(StringTable.getString(itemNameIds[itemIndex]), 1, -1));
                currentForm.addItem(UiElement.createDefaultWrapped(
                    StringTable.getString(detailTextIds[itemIndex]) + "\n"
                    + StringTable.getString(94)));
                break;

            case 19:
                buildRepairList();
                break;

            case 20: {
                // The slot screen starts at a fixed y of 75, and its height is what remains above
                // the last font line.
                int listY = 75;
                int listHeight = fullHeight - 75 - GameContext.fontHeight;
                currentForm = new ScrollableList(0, listY, listWidth, listHeight, true);
                if(modeId == 0) {
                    addArenaTabs(currentForm, cursor, 1);
                    currentForm.addItem(UiElement.createImage(arenaImages[cursor]));
                } else {
                    addRaceTabs(currentForm, cursor, 1);
                    currentForm.addItem(UiElement.createImage(raceImages[cursor]));
                }
                break;
            }

            case 23:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight);
                // The two items choose sound off (-5) or sound on (-4). Focus starts on the first
                // one.
                currentForm.setLabelsFull(207, 208, 8, 8, 0);
                currentForm.addItem(UiElement.createAnimatedText(-4, 28, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(-5, 29, 8, 0, true, -1));
                cursor = currentForm.firstFocusable;
                currentForm.getItem(cursor).offset = 1;
                break;

            case 24:
                currentForm = new ScrollableList(0, headerHeight, listWidth,
                    menuY - headerHeight, true);
                addHelpTabs(currentForm, 2, 1);
                currentForm.addItem(UiElement.createDefaultWrappedFromKey(26));
                currentForm.setArrows(true, true);
                break;

            case 25:
                currentForm = new ScrollableList(0, headerHeight, listWidth,
                    menuY - headerHeight, true);
                addHelpTabs(currentForm, 3, 1);
                currentForm.addItem(UiElement.createDefaultWrappedFromKey(27));
                currentForm.setArrows(true, false);
                break;

            case 26:
                currentForm = new ScrollableList(0, menuY, listWidth, 1);
                currentForm.setLabelIndex(-1);
                currentForm.addItem(UiElement.createAnimatedText(2, 2, 8, 0, true, -1));
                currentForm.getItem(cursor).offset = 1;
                currentForm.scrollLocked = true;
                break;

            // The reset confirmation: type -6 wipes SaveData, and type 5 returns to the options
            // screen. Focus starts on the last item.
            case 30:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight);
                currentForm.setLabel(215, 8, 0);
                currentForm.addItem(UiElement.createWrappedSimple(StringTable.getString(216), 1));
                currentForm.addItem(UiElement.createAnimatedText(-6, 28, 8, 0, true, -1));
                currentForm.addItem(UiElement.createAnimatedText(5, 29, 8, 0, true, -1));
                cursor = currentForm.lastFocusable;
                currentForm.getItem(cursor).offset = 1;
                break;

            case 31:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                currentForm.addItem(UiElement.createWrappedFromKey(217, 1));
                break;

            case 32:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                currentForm.addItem(UiElement.createWrappedFromKey(248, 1));
                break;

            case 33:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                currentForm.addItem(UiElement.createWrappedFromKey(249, 1));
                break;

            case 34:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight, true);
                currentForm.addItem(UiElement.createWrappedFromKey(250, 1));
                break;

            default:
                currentForm = new ScrollableList(0, 58, listWidth, contentHeight);
                break;
        }

        if(currentForm != null) {
            // State 30 is the only one laid out with layout instead of layoutFull.
            if(screenState == 30) {
                currentForm.layout();
            } else {
                currentForm.layoutFull();
            }

            // With touch on, the purchase list, the purchase screen and the repair screen do not
            // scroll on their own.
            if(GameContext.isTouchEnabled() && (screenState == 17
                                              || screenState == 14 || screenState == 19)) {
                currentForm.scrollLocked = true;
            }

            // Jumping to the cursor is done only when the list has a focusable item. finishScroll
            // then ends any animated scroll.
            if(currentForm.hasFocusable()) {
                currentForm.scrollToItem(cursor);
                currentForm.finishScroll();
            }
        }
    }

    /**
     * Builds state 19. startY skips the title and credits lines that paintRepairHeader draws
     * (fullHeight/40 plus two line heights). For example, savedDamage 0 shows only damageTexts column
     * 0. savedDamage 2 shows column 2 plus a price line with repairCosts[partIndex][1], and pads the
     * item with 174.
     */
    private final void buildRepairList() {
        int startY = (Screen.getScreenHeight() / 40) + bottomSpacing
                        + footerSpacing;
        int height = Screen.getScreenHeight() - startY - GameContext.fontHeight;
        currentForm = new ScrollableList(0, startY, Screen.getScreenWidth(), height, true);
        currentForm.setLabelIds(partNameIds, partIndex, 1);
        int damage = SaveData.savedDamage[partIndex];
        String infoString = StringTable.getString(damageTexts[partIndex][damage]);
        if(damage != 0) {
            infoString = infoString + "\n"
                        + StringTable.getString(106) + " " + repairCosts[partIndex][damage - 1] + " "
                        + StringTable.getString(104) + "\n"
                        + StringTable.getString(105);
        }
        currentForm.addItem(UiElement.createPaddedWrapped(infoString, 1, -1, 172 + damage));
    }

    /**
     * Returns true when the screen is wider than it is high. paintShopHeader then left-aligns its
     * title.
     */
    private static boolean isLandscape() {
        if(Screen.getScreenWidth() > Screen.getScreenHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isLandscape. It drops the label prefix and adds the negative spacer in state
     * 10.
     */
    private static boolean hasWideLayout() {
        if(Screen.getScreenWidth() > Screen.getScreenHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Builds state 14 for tab shopTab. Each group member becomes a selector with its title and a
     * right-hand text: "$" plus its itemPrices price while SaveData.powerups is 0, otherwise
     * string 167.
     */
    private final void buildShopList() {
        int startY = (Screen.getScreenHeight() / 40) + bottomSpacing
                      + footerSpacing;
        int height = Screen.getScreenHeight() - startY - GameContext.fontHeight;
        currentForm = new ScrollableList(0, startY, Screen.getScreenWidth(), height, true);
        addShopTabs(currentForm, shopTab, 1);

        for(int i = 0; i < GameTables.shopGroups[shopTab].length; i++) {
            currentForm.addItem(UiElement.createSwitchFromKey(
                itemNameIds[GameTables.shopGroups[shopTab][i]],
                SaveData.powerups[GameTables.shopGroups[shopTab][i]]
                        == 0
                    ? "$" + GameTables.itemPrices[GameTables.shopGroups[shopTab][i]]
                    : StringTable.getString(167),
                1, -1));
        }

        // cursor must be below the size of the current group. changeState restores it only
        // together with the tab it came from, and otherwise sets it to 0.
        currentForm.getItem(cursor).offset = 1;
    }

    /**
     * Sets the left and right soft-key label ids for the current state, with -1 meaning no label.
     * It runs on every update tick, so labels follow cursor moves without extra calls.
     */
    private final void updateSoftKeys() {
        switch(screenState) {
            case 1:
            case 23:
                GameContext.setLabels(7, 19);
                return;

            case 3:
            case 8:
            case 9:
            case 15:
            case 18:
            case 24:
            case 25:
                GameContext.setLabels(21, -1);
                return;

            case 5:
                // On the options screen the right label 19 shows only while the focused item has
                // type 30.
                GameContext.setLabels(21, (currentForm.getItem(cursor).value
                                    == 30 ? 1 : 0) != 0 ? 19 : -1);
                return;

            case 11:
            case 12:
            case 13:
                GameContext.setLabels(-1, 38);
                return;

            // With touch on, states 14, 17 and 19 leave the labels as they were.
            case 14:
                if(!GameContext.isTouchEnabled()) {
                    GameContext.setLabels(21, 78);
                    return;
                }
                break;

            case 17:
                if(!GameContext.isTouchEnabled()) {
                    GameContext.setLabels(21, 93);
                    return;
                }
                break;

            case 19:
                if(!GameContext.isTouchEnabled()) {
                    setSoftKeysForRepair();
                    return;
                }
                break;

            // State 21 opened from options has only a back label. Browsing also shows 180 on the
            // right, and the ranking view shows only 180.
            case 21:
                if(previousScreen == 2) {
                    GameContext.setLabels(21, -1);
                    return;
                }
                if(showStandings) {
                    GameContext.setLabels(21, 180);
                    return;
                }
                GameContext.setLabels(-1, 180);
                return;

            case 31:
                GameContext.setLabels(-1, 180);
                return;

            case 32:
            case 33:
            case 34:
                GameContext.setLabels(7, 180);
                return;

            default:
                GameContext.setLabels(21, 19);
                break;
        }
    }

    /**
     * True when the part has damage left to repair (savedDamage > 0) and the credits cover the next
     * price. For example, savedDamage[4] = 2 and credits 12 checks repairCosts[4][1] = 10 and returns
     * true. Only the local copy is decremented.
     */
    private static boolean canAfford(int part) {
        int damage;
        if((damage = SaveData.savedDamage[part]) == 0) {
            return false;
        }
        if(SaveData.credits >= repairCosts[part][--damage]) {
            return true;
        }
        return false;
    }

    /**
     * The right-hand purchase label 240 appears only when the part can be repaired now.
     */
    private void setSoftKeysForRepair() {
        GameContext.setLabels(21, canAfford(partIndex) ? 240 : -1);
    }

    /**
     * Order of checks: a pending main menu opens it, and the first run opens the sound prompt.
     * Without a race menu request, a championship opens the race result (state 21) when the arena's
     * race is over and was not left from the pause menu, and otherwise opens the menu. A race menu request opens state
     * 10. With touch on, only the first two branches change anything.
     */
    public final void onShow() {
        boolean wasFirstRun = firstRun;
        // The ranking view is replaced on every onShow, so changeState(21) below always fills a
        // fresh one.
        listView = new RankingScreen(headerHeight + 1);

        if(mainMenuPending) {
            mainMenuPending = false;
            changeState(1);
        } else if(firstRun) {
            changeState(23);
            firstRun = false;
        } else if(!raceMenuPending) {
            if(!GameContext.isTouchEnabled()) {
                if(championship != 1 || !GameContext.arena.raceOver
                    || Arena.raceLeft) {
                    changeState(1);
                } else {
                    showStandings = false;
                    changeState(21);
                }
            }
        } else if(!GameContext.isTouchEnabled()) {
            changeState(10);
        }

        // The looping sound restarts only after the first run, whose sound prompt sets sound.
        if(!wasFirstRun) {
            playMenuLoop();
        }
    }

    private static void playMenuLoop() {
        if(GameContext.sound.soundEnabled) {
            GameContext.sound.playLoop(0);
        }
    }

    /**
     * Drops both views, stops the shimmer reload and stops sound. paint, update and
     * keyPressed do nothing until a new list is built.
     */
    public final void onHide() {
        currentForm = null;
        listView = null;
        reloadingFrames = false;
        GameContext.sound.stop();
    }

    /**
     * delta is the elapsed milliseconds. Scroll and ranking animation always advance, and the
     * state timers below then step before the soft keys are refreshed.
     */
    public final void update(int frameTime, int delta) {
        if(currentForm == null) {
            return;
        }

        currentForm.updateScroll(delta);
        if(listView != null) {
            listView.update(delta);
        }

        switch(screenState) {
            case 11:
            case 12:
            case 13:
                // The frame advances one step when more than 100 ms have built up. Because the
                // counter is reset and not reduced, a 250 ms tick still moves only one frame (for
                // example 5 to 6).
                if((shimmerTicks += delta) > 100) {
                    shimmerFrame = (shimmerFrame + 1) % 16;
                    shimmerTicks = 0;
                }
                break;

            case 19:
                if(GameContext.isTouchEnabled()) {
                    break;
                }
                blinkTicks += delta;
                // The blink flips after more than 250 ms, and the counter drops to 0 rather than
                // carrying the extra time over.
                if(blinkTicks > 250) {
                    blinkOn = !blinkOn;
                    blinkTicks = 0;
                }
                if(idleTicks < 2000) {
                    idleTicks += delta;
                    break;
                }
                idleTicks = 0;
                break;
        }

        // Reloads one shimmer frame per tick until advanceShimmer has done all sixteen.
        if(reloadingFrames) {
            advanceShimmer();
        }
        updateSoftKeys();
    }

    /**
     * Default background: the normal header frame, with the extra frame when stage is 7.
     */
    private final void paintBackground(final Painter g) {
        paintHeader(g, false);
    }

    /**
     * Draws header frame 170 when alternate is set, otherwise 169, centred across the top. At
     * stage 7 it adds frame 171 directly below, offset by the height of frame 169.
     */
    private static void paintHeader(final Painter g, boolean alternate) {
        g.paletteKey = -1;
        g.drawFrame(alternate ? 170 : 169,
                     Screen.getScreenWidth() >> 1, 0,
                     17);
        if(SaveData.stage == 7) {
            g.drawFrame(171, Screen.getScreenWidth() >> 1,
                         Painter.frameHeight(169), 33);
        }
    }

    /**
     * Fills statusText. A championship shows string 155 at stage 7, otherwise a formatted
     * progress line. Free play shows 153 or 154 by modeId. For example, stage 2 with stageRaces
     * 4 and race 1 formats template 76 with string 147, "2" and "3".
     */
    private void prepareStatusText() {
        if(championship == 1) {
            if(SaveData.stage == 7) {
                statusText = StringTable.getString(155);
            } else {
                int races;
                // A race count of 4 is shown as 3. Other counts are shown as they are.
                if((races = Arena.stageRaces[SaveData.stage]) == 4) {
                    races--;
                }
                String[] fmtArgs = new String[] {
                        StringTable.getString(145 + SaveData.stage),
                        Integer.toString(SaveData.race + 1),
                        Integer.toString(races)
                };
                if(SaveData.race == 3) {
                    statusText = StringTable.getFormatted(77, fmtArgs);
                } else {
                    statusText = StringTable.getFormatted(76, fmtArgs);
                }
            }
        } else {
            if(modeId == 0) {
                statusText = StringTable.getString(153);
            } else {
                statusText = StringTable.getString(154);
            }
        }
    }

    /**
     * Each state draws its header and extras first and its list last. State 21 paints listView
     * instead of the list, and state 22 draws nothing.
     */
    public final void paint(final Painter g) {
        if(currentForm != null) {
            switch(screenState) {
                case 1:
                    paintBackground(g);
                    currentForm.draw(g);
                    // While the toggle flag is on, a red notice is drawn a quarter of the screen
                    // height above the centre.
                    if(GameContext.cheatActive) {
                        g.color = 0xff0000;
                        g.drawString("cheat code open", Screen.getScreenWidth() >> 1,
                                     (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 2),
                             17);
                    }
                    break;

                case 3:
                case 8:
                case 24:
                case 25:
                    paintHeader(g, true);
                    g.setFont(0);
                    g.drawString(StringTable.getString(5), 4, 0, 20);
                    currentForm.draw(g);
                    break;

                case 9:
                    paintHeader(g, true);
                    g.setFont(0);
                    g.drawString(StringTable.getString(17),
                                 4, 0, 20);
                    currentForm.draw(g);
                    break;

                case 10:
                    paintHeader(g, true);
                    paintFreePlayTitle(g);
                    currentForm.draw(g);
                    break;

                case 11:
                    paintHeader(g, true);
                    paintColorPicker(g, bodyColor);
                    currentForm.draw(g);
                    break;

                case 12:
                    paintHeader(g, true);
                    paintColorPicker(g, stripeColor);
                    currentForm.draw(g);
                    break;

                case 13:
                    paintHeader(g, true);
                    paintColorPicker(g, trimColor);
                    currentForm.draw(g);
                    break;

                case 14:
                    paintHeader(g, true);
                    paintShopHeader(g);
                    // overlapItems is set around this draw alone, so anything that reads it sees true
                    // only while the state 14 list is being drawn.
                    overlapItems = true;
                    currentForm.draw(g);
                    overlapItems = false;
                    break;

                case 19:
                    paintHeader(g, true);
                    paintRepairHeader(g);
                    currentForm.draw(g);
                    break;

                case 20:
                    if(Framework.demoLevels) {
                        drawingEnabled = false;
                    }
                    paintHeader(g, true);
                    currentForm.draw(g);
                    if(Framework.demoLevels) {
                        drawingEnabled = true;
                    }
                    break;

                case 21:
                    paintHeader(g, true);
                    listView.paint(g);
                    if(selectedHint != null) {
                        // The hint overlay uses fixed coordinates: a 208 by 104 panel at y 52,
                        // with text centred at x 104. The last two lines end at y 156 and one font
                        // 1 line above it.
                        GameContext.drawPanel(g, 0, 52, 208, 104);
                        g.setFont(0);
                        g.drawString(StringTable.getString(164), 104, 52,
                                     1);
                        g.drawString(selectedHint, 104, 104,
                                33);
                        g.setFont(1);
                        g.drawString(StringTable.getString(165), 104,
                                     (156
                                      - textLineHeight), 33);
                        g.drawString(StringTable.getString(166),
                                     104, 156,
                            33);
                    }
                    break;

                case 22:
                    break;

                case 26:
                    paintBackground(g);
                    g.setFont(1);
                    // Demo levels without a set duration show only the one-level line. A duration
                    // without demo levels shows only the duration line. Both or neither show both
                    // lines, the level line lower on the screen.
                    if(Framework.demoLevels && !Framework.demoDurationSet) {
                        g.drawString("1 " + StringTable.getString(282),
                                     Screen.getScreenWidth() >> 1,
                                     (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 3),
                                     17);
                    } else {
                        if(!Framework.demoLevels && Framework.demoDurationSet) {
                            g.drawString(Framework.demoDuration + StringTable.getString(283),
                                         Screen.getScreenWidth() >> 1,
                                         (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 3),
                                         17);
                        } else {
                            g.drawString(Framework.demoDuration + StringTable.getString(283),
                                         Screen.getScreenWidth() >> 1,
                                         (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 3),
                                         17);
                            g.drawString("1 " + StringTable.getString(282),
                                         Screen.getScreenWidth() >> 1,
                                         (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 5),
                                         17);
                        }
                    }
                    break;

                default:
                    paintBackground(g);
                    currentForm.draw(g);
                    break;
            }
        }
    }

    /**
     * Key groups: 1/50 moves to the previous item, 2/56 to the next, 3/52 left, 4/54 right, 5/6/53
     * selects, 7/11 goes back, and 48 is a balance key. The two toggle checks before the switch
     * run for every key in their states.
     */
    public final void keyPressed(final int keyCode) {
        if(currentForm == null) {
            return;
        }

        // Only the low byte of each key goes into the register, and the mask keeps seven bytes.
        // When the register equals the fixed constant, the cheatActive flag flips and the
        // register clears.
        if(screenState == 9) {
            // rolling history of the last seven key codes
            GameContext.cheatKeys = (GameContext.cheatKeys << 8) | (byte) keyCode;
            GameContext.cheatKeys &= 0xffffffffffffffL;
            if(GameContext.cheatKeys == 14411536054958393L) {
                GameContext.cheatActive = !GameContext.cheatActive;
                GameContext.cheatKeys = 0L;
            }
        }

        // A key that breaks the sequence resets progress to 0, even if that key equals the first
        // entry. The flag flips only when Framework.cheatEnabled is set, but progress always
        // resets after the fifth match.
        if(screenState == 1) {
            if(keyCode == cheatSequence[cheatIndex]) {
                cheatIndex++;
                if(cheatIndex == 5) {
                    if(Framework.cheatEnabled) {
                        GameContext.cheatActive = !GameContext.cheatActive;
                    }
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }

        switch(keyCode) {
            case 1:
            case 50:
                switch(screenState) {
                    case 1:
                    case 5:
                    case 6:
                    case 14:
                    case 23:
                    case 30:
                        cursor = currentForm.findPrevious(cursor);
                        break;

                    case 2:
                        if(!Framework.demoEnabled || !Framework.demoLevels) {
                            cursor = currentForm.findPrevious(cursor);
                        } else {
                            // In demo builds with demo levels, the options cursor skips until it
                            // lands on index 0 or 3, so the middle two items can't be focused.
                            do {
                                cursor = currentForm.findPrevious(cursor);
                            } while(cursor != 0 && cursor != 3);
                        }
                        break;

                    case 10:
                        // Demo builds with demo levels keep the state 10 cursor fixed.
                        if(Framework.demoEnabled && Framework.demoLevels) {
                            break;
                        }
                        cursor = currentForm.findPrevious(cursor);
                        break;

                    // Up and down move across the palette screens: up goes 11 to 13 and 12 to 11,
                    // and down goes 11 to 12 and 13 to 11. Up on 13 and down on 12 do nothing.
                    case 11:
                        changeState(13);
                        break;

                    case 12:
                        changeState(11);
                        break;
                }
                break;

            case 2:
            case 56:
                switch(screenState) {
                    case 1:
                    case 5:
                    case 6:
                    case 14:
                    case 23:
                    case 30:
                        cursor = currentForm.findNext(cursor);
                        break;

                    case 2:
                        if(!Framework.demoEnabled || !Framework.demoLevels) {
                            cursor = currentForm.findNext(cursor);
                        } else {
                            do {
                                cursor = currentForm.findNext(cursor);
                            } while(cursor != 0 && cursor != 3);
                        }
                        break;

                    case 10:
                        if(Framework.demoEnabled && Framework.demoLevels) {
                            break;
                        }
                        cursor = currentForm.findNext(cursor);
                        break;

                    case 11:
                        changeState(12);
                        break;

                    case 13:
                        changeState(11);
                        break;
                }
                break;

            case 3:
            case 52:
                switch(screenState) {
                    case 5:
                        // The selector value changes first, and the new value is then applied to
                        // sound.
                        if(soundOptionVisible) {
                            currentForm.getItem(cursor).selectPrevious();
                            toggleSelectedOption();
                        }
                        break;

                    case 8:
                        changeState(3);
                        break;

                    case 11:
                        // Wraps below 0 to the last palette, for example 0 to 6. changeColor
                        // saves and copies the chosen row into the display buffer.
                        if(--bodyColor < 0) {
                            bodyColor = (palettes.length - 1);
                        }
                        changeColor(0, bodyColor);
                        break;

                    case 12:
                        if(--stripeColor < 0) {
                            stripeColor = (palettes.length - 1);
                        }
                        changeColor(1, stripeColor);
                        break;

                    case 13:
                        if(--trimColor < 0) {
                            trimColor = (palettes.length - 1);
                        }
                        changeColor(2, trimColor);
                        break;

                    case 14:
                        // Tabs move only with touch off and stop at tab 0. The rebuild then starts
                        // at item 0 of the new tab.
                        if(!GameContext.isTouchEnabled() && shopTab > 0) {
                            shopTab--;
                            changeState(14);
                        }
                        break;

                    case 19:
                        if(!GameContext.isTouchEnabled()) {
                            boolean moved = false;
                            // Stops at part 0, and rebuilds only when the index actually
                            // changed.
                            if(partIndex > 0) {
                                partIndex--;
                                moved = true;
                            }
                            if(moved) {
                                changeState(19);
                            }
                        }
                        break;

                    case 20:
                        // Because screenState is already 20, changeState keeps this decremented
                        // cursor.
                        if(cursor > 0) {
                            cursor--;
                            changeState(20);
                        }
                        break;

                    case 21:
                        boolean movedBack = false;
                        // Pages back only in the browse view and not below stage 0. The view is
                        // redrawn in place without a state change.
                        if(showStandings && shownStage > 0) {
                            shownStage--;
                            movedBack = true;
                        }
                        if(movedBack) {
                            listView.show(SaveData.points, shownStage,
                                Arena.stageCrafts[shownStage], StringTable.getString(144), shownStage, true,
                                false);
                        }
                        break;

                    case 24:
                        changeState(8);
                        break;

                    case 25:
                        changeState(24);
                        break;
                }
                break;

            case 4:
            case 54:
                switch(screenState) {
                    case 3:
                        changeState(8);
                        break;

                    case 5:
                        if(soundOptionVisible) {
                            currentForm.getItem(cursor).selectNext();
                            toggleSelectedOption();
                        }
                        break;

                    case 8:
                        changeState(24);
                        break;

                    case 11:
                        if(++bodyColor > (palettes.length - 1)) {
                            bodyColor = 0;
                        }
                        changeColor(0, bodyColor);
                        break;

                    case 12:
                        if(++stripeColor > (palettes.length - 1)) {
                            stripeColor = 0;
                        }
                        changeColor(1, stripeColor);
                        break;

                    case 13:
                        if(++trimColor > (palettes.length - 1)) {
                            trimColor = 0;
                        }
                        changeColor(2, trimColor);
                        break;

                    case 14:
                        if(!GameContext.isTouchEnabled()
                            && shopTab < (GameTables.shopGroups.length - 1)) {
                            shopTab++;
                            changeState(14);
                        }
                        break;

                    case 19:
                        if(!GameContext.isTouchEnabled()) {
                            boolean moved = false;
                            // Stops at part 7, the last row of repairCosts and damageTexts.
                            if(partIndex < 7) {
                                partIndex++;
                                moved = true;
                            }
                            if(moved) {
                                changeState(19);
                            }
                        }
                        break;

                    case 20:
                        // The slot cap is 3 for modeId 0 (four slots) and 2 otherwise. Demo levels
                        // lock slot choice.
                        if(!Framework.demoLevels && cursor < (modeId == 0 ? 3 : 2)) {
                            cursor++;
                            changeState(20);
                        }
                        break;

                    case 21:
                        boolean movedForward = false;
                        // Pages forward only in the browse view, up to stage 7.
                        if(showStandings && shownStage < 7) {
                            shownStage++;
                            movedForward = true;
                        }
                        if(movedForward) {
                            listView.show(SaveData.points, shownStage,
                                Arena.stageCrafts[shownStage], StringTable.getString(144), shownStage, true,
                                false);
                        }
                        break;

                    case 24:
                        changeState(25);
                        break;
                }
                break;

            case 5:
            case 6:
            case 53:
                switch(screenState) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 20:
                    case 23:
                    case 26:
                    case 30:
                        handleSelect();
                        break;

                    case 14:
                        if(!GameContext.isTouchEnabled()) {
                            handleSelect();
                        }
                        break;

                    case 17:
                        // Confirms the purchase. It marks the item owned, takes pendingCost from
                        // stage and saves. handleSelect reaches state 17 only when pendingCost is
                        // at most stage, so the balance is not checked again. Going back to 14
                        // from 17 restores the item and tab.
                        SaveData.powerups[GameTables.shopGroups[savedTab][savedItem]] = 1
                        ;
                        SaveData.money = (SaveData.money
                                          - pendingCost);
                        SaveData.save();
                        changeState(14);
                        break;

                    case 19:
                        boolean affordable = false;
                        // With touch off and enough credits, the repair resets the blink, takes off
                        // one damage level and rebuilds state 19 to show the next price.
                        if(!GameContext.isTouchEnabled() && canAfford(partIndex)) {
                            affordable = true;
                        }
                        if(affordable) {
                            idleTicks = 0;
                            blinkOn = true;
                            repair(partIndex);
                            changeState(19);
                        }
                        break;

                    case 21:
                        // State 21 opened from options ignores select. In browse mode, select
                        // continues to state 31 at stage 7 and otherwise to 10. In ranking
                        // mode, an open hint is closed first; then a championship goes to browsing
                        // and free play goes to the menu.
                        if(previousScreen != 2) {
                            if(showStandings) {
                                if(SaveData.stage == 7) {
                                    changeState(31);
                                    break;
                                }
                                changeState(10);
                                break;
                            }
                            if(selectedHint == null) {
                                if(championship == 1) {
                                    showStandings = true;
                                    changeState(21);
                                    break;
                                }
                                changeState(1);
                                break;
                            }
                            selectedHint = null;
                        }
                        break;

                    case 31:
                        changeState(2);
                        break;

                    case 32:
                    case 34:
                        if(!GameContext.isTouchEnabled()) {
                            changeState(1);
                        }
                        break;

                    case 33:
                        // Opens the sound choice screen through soundPromptState.
                        changeState(soundPromptState());
                        break;
                }
                break;

            case 7:
            case 11:
                switch(screenState) {
                    case 1:
                        if(!GameContext.isTouchEnabled()) {
                            changeState(6);
                        }
                        break;

                    case 2:
                    case 3:
                    case 5:
                    case 8:
                    case 9:
                    case 24:
                    case 25:
                    case 26:
                        changeState(1);
                        break;

                    case 6:
                        if(!GameContext.isTouchEnabled()) {
                            changeState(1);
                        }
                        break;

                    case 10:
                        // Back from state 10 goes to options in a championship and to slot choice in
                        // free play.
                        if(championship == 1) {
                            changeState(2);
                            break;
                        }
                        changeState(20);
                        break;

                    case 14:
                    case 19:
                        if(!GameContext.isTouchEnabled()) {
                            changeState(10);
                        }
                        break;

                    case 15:
                    case 17:
                    case 18:
                        // The detail screens are only entered from state 14, so this normally
                        // returns there, and changeState restores the item and tab.
                        changeState(previousScreen);
                        break;

                    case 20:
                        changeState(2);
                        break;

                    case 21:
                        // Back from state 21 returns to options when it was opened from there.
                        // Otherwise it switches between the browse and ranking views, or closes an
                        // open hint.
                        if(previousScreen == 2) {
                            changeState(previousScreen);
                            break;
                        }
                        if(showStandings) {
                            showStandings = false;
                            changeState(21);
                            break;
                        }
                        if(selectedHint == null) {
                            showStandings = true;
                            changeState(21);
                            break;
                        }
                        selectedHint = null;
                        break;

                    case 23:
                    case 32:
                    case 33:
                    case 34:
                        // The sound choice and the end screens restart through
                        // Screen.initFramework.
                        Screen.quit();
                        break;

                    case 30:
                        changeState(5);
                        break;
                }
                break;

            case 48:
                switch(screenState) {
                    case 14:
                        // Adds 1000 to the stage balance in state 14 while the toggle flag is on.
                        // The value is not saved until the next SaveData.save.
                        if(GameContext.cheatActive) {
                            SaveData.money += 1000
                            ;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Passes the released key to the list's stopScroll. Unlike the other handlers, this one does
     * not check currentForm for null first.
     */
    public final void keyReleased(final int keyCode) {
        currentForm.stopScroll(keyCode);
    }

    /**
     * Applies the focused selector's value. Only type -10, the sound option, does anything, and
     * turning sound on restarts the looping sound.
     */
    private void toggleSelectedOption() {
        boolean on = currentForm.getItem(cursor).hasPreviousChoice();
        switch(currentForm.getItem(cursor).value) {
            case -10:
                GameContext.sound.setSoundEnabled(on);
                if(on) {
                    GameContext.sound.playLoop(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Takes the next price and moves the damage level down by one. For example, savedDamage 3 costs
     * repairCosts[part][2] and leaves 2. It does nothing unless canAfford passes, so credits never
     * go below the price paid.
     */
    private void repair(final int part) {
        if(canAfford(part)) {
            int damage = SaveData.savedDamage[part];
            SaveData.credits = (SaveData.credits
                                - repairCosts[part][--damage]);
            SaveData.savedDamage[part] = damage;
            SaveData.save();
        }
    }

    /**
     * Draws the state 19 title centred, with the credits line one font 0 line lower.
     * buildRepairList starts below both lines.
     */
    private static void paintRepairHeader(final Painter g) {
        g.setFont(0);
        int y = Screen.getScreenHeight() / 40;
        g.drawString(StringTable.getString(210),
                     Screen.getScreenWidth() >> 1, y,
                     17);
        y += bottomSpacing;
        g.setFont(1);
        g.drawString(StringTable.getString(103) + " " + SaveData.credits + " " + StringTable.getString(104),
                     Screen.getScreenWidth() >> 1, y,
                     17);
    }

    /**
     * Draws the state 14 title (left-aligned when isLandscape, otherwise centred) and a
     * left-aligned stage balance line. The two lines match the startY used in buildShopList.
     */
    private void paintShopHeader(final Painter g) {
        boolean landscape = isLandscape();
        g.setFont(0);
        int y = Screen.getScreenHeight() / 40;
        if(landscape) {
            g.drawString(StringTable.getString(211), 0, y,
                         20);
            y += bottomSpacing;
        } else {
            g.drawString(StringTable.getString(211),
                    Screen.getScreenWidth() >> 1, y,
                    17);
            y += bottomSpacing;
        }
        String line = StringTable.getString(41) + ": " + "$" + SaveData.money;
        g.setFont(1);
        g.drawString(line, 4, y, 20);
    }

    private final void paintColorPicker(final Painter g, int paletteIndex) {
        // The panels are at least 50 wide, widened to the widest of the three labels plus 8.
        int width = 50;

        for(int i = 0; i < 3; i++) {
            width = Math.max(width,
                    Painter.stringWidth(1, StringTable.getString(buttonLabels[i]))
                                  + 8);
        }

        // The centre panel is 50 high and centred vertically. The two 25-high side panels sit on
        // the alignment's side, with a frame 177 height and 2-pixel gap.
        int left = (((Screen.getScreenWidth() - width) - width) >> 2);
        int top = (Screen.getScreenHeight() - 50) >> 1;
        GameContext.drawPanel(g, left, top, width, 50);

        int upperY;
        int lowerY;
        // alignment 2 stacks both side panels above, alignment 0 stacks both below, and 1 puts one
        // above and one below.
        if(alignment == 2) {
            lowerY = (top - 25) - Painter.frameHeight(177) - 2;
            upperY = (lowerY - 25) - 1;
        } else if(alignment == 0) {
            upperY = top + 50 + Painter.frameHeight(177) + 2;
            lowerY = upperY + 25 + 1;
        } else {
            upperY = (top - 25) - Painter.frameHeight(177) - 2;
            lowerY = top + 50 + Painter.frameHeight(177) + 2;
        }

        GameContext.drawPanel(g, left, upperY, width, 25);
        GameContext.drawPanel(g, left, lowerY, width, 25);

        // The swatch is a box in the palette's second color with a box in its first color inset by
        // 2 pixels, for example 0x760310 around 0xFF0000 for palette 0.
        g.fillMode = 1;
        g.fillColor = palettes[paletteIndex][1];
        g.drawBox(left + (width >> 2), top + 12, width >> 1, 25);
        g.fillColor = palettes[paletteIndex][0];
        g.drawBox(left + (width >> 2) + 2, top + 12 + 2, (width >> 1) - 4, 21);

        g.drawFrame(181, left - 1, top + 25, 10);
        g.drawFrame(182, (left + width)
                                           + 1, top + 25, 6);
        // The upward arrow is hidden for alignment 0 and the downward one for alignment 2,
        // matching the up and down key moves.
        if(alignment != 0) {
            g.drawFrame(177, left + (width >> 1),
                    top - 1, 33);
        }
        if(alignment != 2) {
            g.drawFrame(178, left + (width >> 1),
                    top + 50 + 1,
                    17);
        }

        g.setFont(1);

        int upperLabel;
        int lowerLabel;
        int centerLabel;

        upperY += 2;
        lowerY += 2;

        if(alignment == 0) {
            centerLabel = 0;
            upperLabel = 1;
            lowerLabel = 2;
        } else if(alignment == 1) {
            centerLabel = 1;
            upperLabel = 0;
            lowerLabel = 2;
        } else {
            centerLabel = 2;
            upperLabel = 0;
            lowerLabel = 1;
        }

        g.drawString(StringTable.getString(buttonLabels[upperLabel]), left + (width >> 1),
                     upperY + 12, 3);
        g.drawString(StringTable.getString(buttonLabels[lowerLabel]), left + (width >> 1),
                     lowerY + 12, 3);
        g.drawString(StringTable.getString(buttonLabels[centerLabel]), left + (width >> 1),
                top + 25, 3);

        // The preview panel mirrors the left margin. When the screen is no wider than two panels,
        // it moves just right of the first panel and its width drops back to 50.
        int previewX = Screen.getScreenWidth() - left - width;

        if(Screen.getScreenWidth() <= (width * 2)) {
            previewX = width + 1;
            width = 50;
        }

        GameContext.drawPanel(g, previewX, top, width, 50);
        g.paletteKey = 0;
        // The preview shows the current shimmer frame, 0..15.
        g.drawFrame(0 + shimmerFrame, previewX + (width >> 1),
                top + 25,
                3);
        g.paletteKey = -1;

        if(reloadingFrames) {
            g.drawString(StringTable.getString(110), previewX + (width >> 1), top
                             + 1, 17);
        }

        g.setFont(1);
        int labelY = top + 51;
        g.drawString(StringTable.getString(109) + ": ",
                     previewX, labelY, 20);
        g.drawString(StringTable.getString(labelIds[paletteIndex]),
                     previewX + 10, labelY + textLineHeight, 20);
        g.setFont(0);
        g.drawString(StringTable.getString(209),
                     Screen.getScreenWidth() - 10, Screen.getScreenHeight() / 40,
                     24);
    }

    private final void paintFreePlayTitle(final Painter g) {
        if(championship == 0) {
            int y = Screen.getScreenHeight() / 40;
            g.setFont(0);
            g.drawString(StringTable.getString(33),
                         Screen.getScreenWidth() >> 1, y,
                         17);
        }
    }

    /**
     * Each call reloads the next of the sixteen frames after baseFrame. For example, with
     * baseFrame 5 the calls reload 6 through 15, then 0 through 5. The sixteenth call clears
     * reloadingFrames and resets the counter.
     */
    private void advanceShimmer() {
        reloadCount++;
        Painter.release(0 + (baseFrame + reloadCount) % 16, 0);
        Painter.loadFrame(0 + (baseFrame + reloadCount) % 16, 0);
        if(reloadCount == 16) {
            reloadingFrames = false;
            reloadCount = 0;
        }
    }

    /**
     * Queues the saved splash chain (splashChain) as the next screen and drops the reference.
     */
    private static void startSplash() {
        GameContext.setNextScreen(GameContext.splashChain);
        GameContext.splashChain = null;
    }

    /**
     * States 11 to 13 go to state 10, state 14 picks a purchase screen, and state 20 records the
     * slot. Other states store their cursor and then follow the focused item's type: zero or more
     * is a target state, and a negative type runs an action.
     */
    private final void handleSelect() {
        switch(screenState) {
            case 11:
            case 12:
            case 13:
                changeState(10);
                return;

            case 14:
                itemIndex = GameTables.shopGroups[shopTab][cursor];
                savedItem = cursor;
                savedTab = shopTab;
                // Owned items (powerups 1) show details in state 15. Prices above the balance go to
                // 18, for example 30 against a stage of 20; otherwise the purchase screen 17
                // opens.
                pendingCost = GameTables.itemPrices[GameTables.shopGroups[shopTab][cursor]];
                if(SaveData.powerups[GameTables.shopGroups[shopTab][cursor]] == 1) {
                    changeState(15);
                    return;
                }
                if(pendingCost > SaveData.money) {
                    changeState(18);
                    return;
                }
                changeState(17);
                return;

            case 20:
                // The slot picks the level and craft count from the arena or race slot tables, depending on
                // modeId.
                savedSlot = cursor;
                if(modeId == 0) {
                    level = arenaLevels[cursor];
                    craftCount = Arena.arenaSlotCrafts[cursor];
                } else {
                    level = raceLevels[cursor];
                    craftCount = Arena.raceSlotCrafts[cursor];
                }
                changeState(10);
                return;

            default:
                // Saving happens before changeState, so changeState reads the new value back as
                // the cursor when this menu is rebuilt later.
                if(this.currentForm.hasFocusable()) {
                    switch(screenState) {
                        case 1:
                            savedIndexMain = cursor;
                            break;

                        case 2:
                            savedIndexPlay = cursor;
                            break;

                        case 5:
                            savedIndexOptions = cursor;
                            break;

                        case 10:
                            savedIndexRaceMenu = cursor;
                            break;
                    }

                    int type;

                    if((type = this.currentForm.getItem(cursor).value) >= 0) {
                        changeState(type);
                        return;
                    }

                    switch(type) {
                        case -12:
                            // Link opening failures are ignored, and the framework restarts either
                            // way.
                            try {
                                try {
                                    Screen.openUrl(Framework.demoUrl);
                                } catch(Throwable t) {
                                }
                                Screen.quit();
                                return;
                            } catch(Exception e) {
                                return;
                            }

                        case -9:
                            // Progression goes to state 10 in a championship, except at stage 7,
                            // which shows end screen 31.
                            if(SaveData.stage != 7) {
                                championship = 1;
                                changeState(10);
                                return;
                            } else {
                                changeState(31);
                                return;
                            }

                        case -8:
                            modeId = 1;
                            championship = 0;
                            changeState(20);
                            return;

                        case -7:
                            modeId = 0;
                            championship = 0;
                            changeState(20);
                            return;

                        case -6:
                            // Wipes and saves the progress, then rebuilds the options screen at
                            // its saved cursor.
                            SaveData.reset();
                            SaveData.save();
                            changeState(5);
                            break;

                        case -5:
                            // Both sound choices store the setting and hand the saved splash
                            // chain on, without changing state.
                            GameContext.sound.setSoundEnabled(false);
                            startSplash();
                            return;

                        case -4:
                            GameContext.sound.setSoundEnabled(true);
                            startSplash();
                            return;

                        case -3:
                            GameContext.setNextScreen(new ProgressScreen(2));
                            return;

                        case -2:
                            Screen.quit();
                            return;

                        case -1:
                            try {
                                try {
                                    Screen.openUrl(Framework.upsellUrl);
                                } catch(Throwable t2) {
                                }
                                Screen.quit();
                                return;
                            } catch(Exception e2) {
                                return;
                            }
                    }
                }
                break;
        }
    }

    public final void pause() {
    }

    /**
     * Copies rowWidth entries of paletteData[color], starting at the row's startX from
     * paletteRows, into the same range of the shared paletteBuffer. It then turns on the shimmer reload
     * so the preview frames pick up the new values.
     */
    public static void applyColor(final int row,
            final int color) {
        int startX = GameContext.paletteRows[row][0];
        int rowWidth = GameContext.paletteRows[row][1];
        System.arraycopy(GameContext.paletteData[color], startX,
                         GameContext.paletteBuffer, startX, rowWidth);
        reloadingFrames = true;
    }

    /**
     * Saves first, copies the palette row, then aligns baseFrame with the frame on screen.
     * advanceShimmer starts at the frame after the visible one, and the shimmer timer restarts.
     */
    private void changeColor(final int row, final int color) {
        SaveData.save();
        applyColor(row, color);
        baseFrame = shimmerFrame;
        reloadCount = 0;
        shimmerTicks = 0;
    }
}
