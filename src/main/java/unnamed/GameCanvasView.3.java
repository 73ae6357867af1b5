/*
 * Builds the menu for each numbered screen of the game's front end, and passes key presses to
 * whichever menu is current. setScreen runs in two passes. The first pass restores or resets the
 * selection and per-screen flags from static memory while this.screen still holds the old screen,
 * then records previousScreen. The second pass builds a fresh Menu sized from AppCanvas width,
 * height and softkeyHeight, and fills it with MenuItems whose numeric ids resolve through
 * Game.text. Screens 21 and 22 also rebuild subView's title and menu, and every built menu is laid
 * out and given its selection at the end.
 */
package unnamed;

import vallevel.Framework;

public final class GameCanvasView implements Drawable {
    private static final byte[] byteTable;
    private static final int[] offsetTable;
    private static final int[] indexTable;
    private static final int[] valueTable;
    private static final int[][] upgradeValues;
    private static final int[] dataTable;
    private static final int[] entryTable;
    private static final int[] gridTable;
    private static final int[] keyTable;
    private static final int[] upgradeTitleIds;
    private static final int[] primaryLevelNameIds;
    private static final int[] itemNameIds;
    private static final int[] itemDescriptionIds;
    private static final int[] stageTable;
    private static final int[] previewImageIds;
    private static final int[] secondaryLevelNameIds;
    public static final int[][] menuLayouts;
    public static final int[][] upgradeDescriptionIds;
    public static final int[] orderTable;
    private Game game;
    private static long[] longTable;
    private static short[] shortTable;
    private static Object[] objectCache;
    private static short[] shortValues;
    private static Object[] objectPool;
    private static short[] shortIndices;
    private static short[] shortOffsets;
    private static short[] shortCounts;
    /**
     * Static, so it outlives any single view; read as the starting selection whenever screen 1 is
     * opened.
     */
    private static int mainMenuSelection;
    private static int pauseMenuSelection;
    private static int textPanelTop;
    private static int upgradePanelOffset;
    private static int optionsSelection;
    private static int levelSelection;
    private static int headerOffset;
    private static int stageMenuSelection;
    private static int shopSelection;
    private static int shopCategory;
    /**
     * When true, the options screen 5 gets a choice item ahead of its action item, so the action
     * moves from index 0 to index 1.
     */
    public static boolean showToggleOption = true;
    public static int[] sharedTable;
    private int upgradeIndex;
    private int upgradeStep;
    private String title;
    /**
     * Second view whose title and menu are rebuilt when screen 21 or 22 is opened; it must be
     * non-null by then.
     */
    private GameCanvasView subView;
    /**
     * Reused to build each score-row label on subView instead of allocating a new buffer per row;
     * it must already exist on subView.
     */
    private StringBuffer labelBuffer;
    private Menu menu;
    /**
     * Written while screen 10 is built and later read as the single heading of subView's score
     * list, so it is null if screen 10 was never built.
     */
    private String caption;
    private StringBuffer valueBuffer;
    private boolean busy;
    /**
     * Computed on entering screen 10 and read while building it; when true, the action item with
     * target 19 is left out of that menu.
     */
    private boolean hideExtraOption;
    /**
     * Set when screen 22 is requested; while it is true, screen 21 hands off to
     * subView.showResults instead of building the score list.
     */
    private boolean summaryMode;
    private boolean upgradeOpen;
    /**
     * Level whose totals and results screen 21 shows, derived from Game.stage and Game.level.
     */
    private int stageIndex;
    private int itemPrice;
    private int offset;
    private int category;
    private int itemIndex;
    public int levelTotal;
    public int selection;
    /**
     * Screen that was current before the last setScreen call.
     */
    public int previousScreen;
    /**
     * Set by the first pass for screens 11, 12 and 13 (1, 2 and 0 respectively).
     */
    public int transitionMode;
    public int screen;
    /**
     * Value 1 selects the in-game path of screen 10; on subView the same field is also used as the
     * menu's top y and subtracted from its height.
     */
    public int mode;
    public int levelId;
    public int variant;

    /**
     * Forwards the key to the current menu, which stays null until setScreen has run once; after
     * that every branch of setScreen assigns one.
     */
    public void onKey(int key) {
        menu.handleKey(key);
    }

    // 화면 전환: 이전 선택 상태를 복원하고 새 화면의 메뉴를 구성합니다.
    private void setScreen(int newScreen) {
        // Cleared on every screen change, before any other state is touched.
        this.busy = false;
        // First pass: this.screen still holds the old screen here, so the cases below can compare
        // against where the user came from.
        switch (newScreen) {
            case 1:
                this.selection = mainMenuSelection;
                break;
            case 2:
                this.selection = pauseMenuSelection;
                break;
            case 5:
                this.selection = optionsSelection;
                break;
            case 10:
                {
                    this.selection = stageMenuSelection;
                    boolean hide;
                    // The extra option shows only in mode 1, when the current stage is below the
                    // level's stage limit and upgrade 0 or upgrade 7 has a nonzero level; e.g.
                    // stage 2 with limit 4 and upgradeLevels[7] == 1 shows it.
                    if (mode == 1 && Game.stage < Game.stageLimits[Game.level] && (Game.upgradeLevels[0] != 0 || Game.upgradeLevels[7] != 0)) {
                        hide = false;
                    } else {
                        hide = true;
                    }
                    hideExtraOption = hide;
                    // In mode 1 the level id, its variant and the level total come from the
                    // current Game.level rather than from the level browser.
                    if (mode == 1) {
                        levelId = Game.levelIds[Game.level];
                        variant = Game.variantOf(levelId);
                        levelTotal = Game.levelTotals[Game.level];
                    }
                    break;
                }
            // Screens 11 to 13 only set transitionMode here, and the second pass gives each of
            // them a full-screen menu.
            case 11:
                transitionMode = 1;
                break;
            case 12:
                transitionMode = 2;
                break;
            case 13:
                transitionMode = 0;
                break;
            case 14:
                // Coming from screen 10 resets the shop tab to the first category.
                if (this.screen == 10) {
                    this.category = 0;
                }
                // Returning from the item detail screens 15, 17 or 18 restores the saved shop row
                // and category; any other arrival starts at row 0 and keeps the current category.
                if (this.screen != 15 && this.screen != 17 && this.screen != 18) {
                    this.selection = 0;
                    break;
                }
                this.selection = shopSelection;
                this.category = shopCategory;
                break;
            // Opening the upgrade screen marks it open and restarts its step counter at 0.
            case 19:
                upgradeOpen = true;
                upgradeStep = 0;
                break;
            case 20:
                // Arriving from screen 10 restores the saved level choice; re-entering 20 from 20
                // keeps the current selection, and any other arrival starts at 0.
                if (this.screen != 10) {
                    if (this.screen != newScreen) {
                        this.selection = 0;
                    }
                    break;
                }
                this.selection = levelSelection;
                break;
            // Switches to screen 21 in summary mode and falls through into case 21's code.
            case 22:
                // 요약 모드로 21번 화면을 엽니다.
                summaryMode = true;
                newScreen = 21;
            case 21:
                {
                    int index;
                    // Stage 0 means the level has just been entered, so the results belong to the
                    // previous level, clamped at 0. E.g. level 3 at stage 0 gives 2, level 0 at
                    // stage 0 gives 0, and level 3 at stage 2 gives 3.
                    if (Game.stage == 0) {
                        if (Game.level != 0) {
                            index = Game.level - 1;
                        } else {
                            index = 0;
                        }
                    } else {
                        index = Game.level;
                    }
                    stageIndex = index;
                    title = null;
                    if (!summaryMode) {
                        // Set on arrival from another screen, not when the views toggle.
                        if (this.screen != newScreen) {
                            if (AppCanvas.profile.ranks[0] == 0) {
                                title = Tables.goals[0];
                            }
                            if (AppCanvas.profile.ranks[1] == 0) {
                                title = Tables.goals[1];
                            }
                            if (AppCanvas.profile.ranks[2] == 0) {
                                title = Tables.goals[2];
                            }
                        }
                        // subView's menu starts at y = sub.mode and reaches down to the softkey
                        // strip.
                        GameCanvasView sub = this.subView;
                        int[] ranks = AppCanvas.profile.ranks;
                        int count = Game.levelTotals[stageIndex];
                        String heading = Game.text(143);
                        String footer = this.caption;
                        sub.title = heading;
                        sub.menu = new Menu(0, sub.mode, AppCanvas.width(), AppCanvas.height() - sub.mode - AppCanvas.softkeyHeight, true);
                        // An empty label/value row sits above the numbered rows.
                        sub.menu.add(MenuItem.labelValue("", "", 1, -1));
                        int[] scores;
                        // The alternate score table is used only at stage 0 of a level after the
                        // first, when the previous level's stage limit is above 3.
                        if (Game.stage == 0 && Game.level > 0 && Game.stageLimits[Game.level - 1] > 3) {
                            scores = Tables.altScores;
                        } else {
                            scores = Tables.scores;
                        }
                        int i = 0;
                        // One row per level total. The label is "n. " plus text 68 + ranks[i]; the
                        // value is scores[i], and the first three rows also get "/goal". E.g. with
                        // i = 0 and ranks[0] = 2 the row reads "1. " + text(70) with value
                        // scores[0]/goals[0]. ranks and scores must hold at least count entries.
                        while (i < count) {
                            sub.labelBuffer.delete(0, sub.labelBuffer.length()).append(i + 1).append(". ")
                                    .append(Game.text(68 + ranks[i]));
                            sub.valueBuffer.delete(0, sub.valueBuffer.length());
                            sub.valueBuffer.append(scores[i]);
                            if (i < 3) {
                                sub.valueBuffer.append('/').append(Tables.goals[i]);
                            }
                            // The increment comes before add, but both buffers are already built,
                            // so the row still uses the old i.
                            i++;
                            sub.menu.add(MenuItem.labelValue(sub.labelBuffer.toString(), sub.valueBuffer.toString(), 1, -1));
                        }
                        sub.menu.setHeadings(new String[]{footer}, 0, 1);
                        sub.menu.finish();
                    } else {
                        // In summary mode the results of stageIndex are shown with text 144 as
                        // heading.
                        this.subView.showResults(Game.results, stageIndex, Game.levelTotals[stageIndex], Game.text(144), stageIndex, true, false);
                    }
                    break;
                }
            case 26:
                this.selection = 0;
                break;
            default:
                this.selection = 0;
                this.category = 0;
                break;
        }
        // Recorded only after the first pass, which needs the old value of this.screen.
        previousScreen = this.screen;
        this.screen = newScreen;
        // The old menu is dropped before the second pass builds a new one.
        if (this.menu != null) {
            this.menu = null;
        }
        // Height left under a 41-pixel header and above the softkeys; e.g. height 320 with
        // softkeyHeight 20 gives 259.
        int panelHeight = AppCanvas.height() - 41 - AppCanvas.softkeyHeight;
        int width = AppCanvas.width();
        int height = AppCanvas.height();
        int bottom = height - AppCanvas.softkeyHeight;
        switch (this.screen) {
            case 1:
                // A one-pixel-high menu placed at the top of the softkey strip.
                this.menu = new Menu(0, bottom, width, 1);
                // The alternative layout adds a title and two actions instead of the icon and the
                // single action.
                if (Framework.useAltMainMenu) {
                    this.menu.setTitle(279, 8, 0);
                    this.menu.add(MenuItem.action(-12, 281, 8, 0, -1));
                    this.menu.add(MenuItem.action(26, 280, 8, 0, -1));
                } else {
                    this.menu.setIcon(-1);
                    this.menu.add(MenuItem.action(2, 2, 8, 0, -1));
                }
                if (Framework.showExtraItem) {
                    this.menu.add(MenuItem.action(-1, 181, 8, 0, -1));
                }
                this.menu.add(MenuItem.action(5, 3, 8, 0, -1));
                this.menu.add(MenuItem.action(3, 5, 8, 0, -1));
                this.menu.add(MenuItem.action(9, 17, 8, 0, -1));
                // The restored selection must index an existing item; the item count depends on
                // Framework.useAltMainMenu and Framework.showExtraItem.
                this.menu.itemAt(this.selection).state = 1;
                this.menu.wrapAround = true;
                break;
            case 2:
                this.menu = new Menu(0, bottom, width, 1);
                this.menu.setIcon(-1);
                this.menu.add(MenuItem.action(-7, 8, 8, 0, -1));
                this.menu.add(MenuItem.action(-8, 9, 8, 0, -1));
                this.menu.add(MenuItem.action(-9, 10, 8, 0, -1));
                this.menu.add(MenuItem.action(22, 11, 8, 0, -1));
                this.menu.itemAt(this.selection).state = 1;
                this.menu.wrapAround = true;
                break;
            case 3:
                // Text pages span from textPanelTop down to the softkey strip; addHelpHeader gets
                // the page's index (0 to 3) and setButtons chooses which arrows the page shows.
                this.menu = new Menu(0, textPanelTop, width, bottom - textPanelTop, true);
                addHelpHeader(this.menu, 0, 1);
                this.menu.add(MenuItem.textPage(22));
                this.menu.setButtons(false, true);
                break;
            case 5:
                this.menu = new Menu(0, 41, width, panelHeight);
                this.menu.setTitle(4, 8, 0);
                if (showToggleOption) {
                    MenuItem toggle = MenuItem.choice(-10, 13, 4, 0, -1);
                    toggle.addOption(16);
                    toggle.addOption(15);
                    int selected;
                    // toggleOn off selects option 0 (text 16), on selects option 1 (text 15).
                    if (!AppCanvas.settings.toggleOn) {
                        selected = 0;
                    } else {
                        selected = 1;
                    }
                    toggle.selectedOption = selected;
                    this.menu.add(toggle);
                }
                this.menu.add(MenuItem.action(30, 172, 4, 0, -1));
                // With the toggle hidden there is only one item, so optionsSelection must be 0
                // here.
                this.menu.itemAt(this.selection).state = 1;
                this.menu.wrapAround = true;
                break;
            case 6:
                this.menu = new Menu(0, 41, width, panelHeight);
                this.menu.setTitle(6, 8, 0);
                this.menu.add(MenuItem.action(-2, 28, 8, 0, -1));
                this.menu.add(MenuItem.action(1, 29, 8, 0, -1));
                // This two-choice dialog starts on its last item.
                this.selection = this.menu.lastIndex;
                this.menu.itemAt(this.selection).state = 1;
                break;
            case 8:
                this.menu = new Menu(0, textPanelTop, width, bottom - textPanelTop, true);
                addHelpHeader(this.menu, 1, 1);
                this.menu.add(MenuItem.textPage(25));
                this.menu.setButtons(true, true);
                break;
            case 9:
                this.menu = new Menu(0, textPanelTop, width, bottom - textPanelTop, true);
                this.menu.setTabs(new int[]{17}, 0, 1);
                // Formats text 23 with the MIDlet-Version application property and text 24.
                this.menu.add(MenuItem.text(Game.format(23, new String[]{AppCanvas.getAppProperty("MIDlet-Version"), Game.text(24)})));
                this.menu.setButtons(false, false);
                break;
            case 10:
                {
                    int top;
                    // Mode 0 leaves room for a header at height / 40 + headerOffset; e.g. height
                    // 320 with headerOffset 10 gives y = 18. Mode 1 starts at y = 0.
                    if (mode == 0) {
                        top = height / 40 + headerOffset;
                    } else {
                        top = 0;
                    }
                    int listHeight = height - top - AppCanvas.softkeyHeight;
                    this.menu = new Menu(0, top, width, listHeight);
                    MenuItem info;
                    if (mode == 1) {
                        // Level 7 gets fixed caption text 155; other levels format the level name,
                        // stage number and stage limit, where a limit of 4 is shown as 3.
                        if (mode == 1) {
                            if (Game.level != 7) {
                                int limit = Game.stageLimits[Game.level];
                                if (limit == 4) {
                                    limit--;
                                }
                                String[] args = new String[3];
                                args[0] = Game.text(145 + Game.level);
                                args[1] = Integer.toString(Game.stage + 1);
                                args[2] = Integer.toString(limit);
                                // Stage 3 uses format 77, other stages format 76; e.g. level 2,
                                // stage 1, limit 4 gives args text(147), "2", "3" under format 76.
                                if (Game.stage != 3) {
                                    this.caption = Game.format(76, args);
                                } else {
                                    this.caption = Game.format(77, args);
                                }
                            } else {
                                this.caption = Game.text(155);
                            }
                        } else if (variant == 0) {
                            this.caption = Game.text(153);
                        } else {
                            this.caption = Game.text(154);
                        }
                        // A level preview comes first, then one text block with the variant name,
                        // the level name (label omitted in compact layout) and levelTotal.
                        this.menu.add(MenuItem.levelPreview(Game.level, Game.stage));
                        Menu list = this.menu;
                        StringBuffer buffer = new StringBuffer().append(Game.text(2)).append(": ");
                        String variantName;
                        if (variant == 0) {
                            variantName = Game.text(8);
                        } else {
                            variantName = Game.text(9);
                        }
                        StringBuffer lines = buffer.append(variantName).append("\n");
                        String label;
                        if (!isCompactLayout()) {
                            label = new StringBuffer().append(Game.text(35)).append(": ").toString();
                        } else {
                            label = "";
                        }
                        info = MenuItem.text(lines.append(label).append(Game.text(Game.levelNameIds[Game.level])).append("\n").append(Game.text(36)).append(": ")
                                .append(levelTotal).toString());
                        list.add(info);
                    } else {
                        // Mode 0 takes the level name from the browser's levelSelection, looked up
                        // in the primary or secondary name table by variant.
                        Menu list = this.menu;
                        StringBuffer buffer = new StringBuffer().append(Game.text(2)).append(": ");
                        String variantName;
                        if (variant != 0) {
                            variantName = Game.text(9);
                        } else {
                            variantName = Game.text(8);
                        }
                        StringBuffer lines = buffer.append(variantName).append("\n");
                        String label;
                        if (!isCompactLayout()) {
                            label = new StringBuffer().append(Game.text(35)).append(": ").toString();
                        } else {
                            label = "";
                        }
                        StringBuffer withLabel = lines.append(label);
                        String levelName;
                        if (variant != 0) {
                            levelName = Game.text(secondaryLevelNameIds[levelSelection]);
                        } else {
                            levelName = Game.text(primaryLevelNameIds[levelSelection]);
                        }
                        info = MenuItem.text(withLabel.append(levelName).append("\n").append(Game.text(36)).append(": ").append(levelTotal).toString());
                        list.add(info);
                    }
                    int shift = 0;
                    // In compact layout the info text is wrapped to the screen width, and the
                    // spacer gets the negative of its wrapped height.
                    if (isCompactLayout()) {
                        info.wrap(width);
                        shift = -info.height;
                    }
                    this.menu.add(MenuItem.spacer(shift));
                    this.menu.add(MenuItem.action(-3, 34, 8, 0, -1));
                    this.menu.add(MenuItem.action(11, 31, 8, 0, -1));
                    this.menu.add(MenuItem.action(14, 37, 8, 0, -1));
                    if (!hideExtraOption) {
                        this.menu.add(MenuItem.action(19, 107, 8, 0, -1));
                    }
                    // The saved selection is clamped into the range of selectable items, so a
                    // saved row that no longer exists, such as a hidden extra option, lands on the
                    // new last row.
                    int first = this.menu.firstIndex;
                    int last = this.menu.lastIndex;
                    this.selection = stageMenuSelection;
                    if (this.selection > last) {
                        this.selection = last;
                    }
                    if (this.selection < first) {
                        this.selection = first;
                    }
                    this.menu.itemAt(this.selection).state = 1;
                    break;
                }
            case 11:
            case 12:
            case 13:
                this.menu = new Menu(0, 0, width, height);
                break;
            case 14:
                {
                    int top = AppCanvas.height() / 40 + headerOffset;
                    int listHeight = AppCanvas.height() - top - AppCanvas.softkeyHeight;
                    this.menu = new Menu(0, top, AppCanvas.width(), listHeight, true);
                    Menu list = this.menu;
                    int currentCategory = this.category;
                    // Three category tabs, then one row per item in the current category. The
                    // price reads "$" plus the price while the item's state is 0, otherwise text
                    // 167.
                    list.setTabs(new int[]{42, 43, 52}, currentCategory, 1);
                    for (int i = 0; i < Tables.shopCategories[this.category].length; i++) {
                        Menu target = this.menu;
                        int nameId = itemNameIds[Tables.shopCategories[this.category][i]];
                        String priceText;
                        if (Game.itemStates[Tables.shopCategories[this.category][i]] == 0) {
                            priceText = new StringBuffer().append("$").append(Tables.prices[Tables.shopCategories[this.category][i]]).toString();
                        } else {
                            priceText = Game.text(167);
                        }
                        target.add(MenuItem.iconLabel(nameId, priceText, 1, -1));
                    }
                    // Uses the row chosen in the first pass: 0, or shopSelection when returning
                    // from a detail screen.
                    this.menu.itemAt(this.selection).state = 1;
                    break;
                }
            case 15:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.heading(Game.text(itemNameIds[itemIndex]), 1, -1));
                this.menu.add(MenuItem.text(new StringBuffer().append(Game.text(itemDescriptionIds[itemIndex])).append("\n").append(Game.text(238)).toString()));
                break;
            case 17:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.heading(Game.text(itemNameIds[itemIndex]), 1, -1));
                this.menu.add(MenuItem.text(new StringBuffer().append(Game.text(168)).append(": ").append("$").append(itemPrice).append("\n")
                        .append(Game.text(41)).append(": ").append("$").append(Game.money).append("\n").append(Game.text(itemDescriptionIds[itemIndex]))
                        .toString()));
                break;
            case 18:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.heading(Game.text(itemNameIds[itemIndex]), 1, -1));
                this.menu.add(MenuItem.text(new StringBuffer().append(Game.text(itemDescriptionIds[itemIndex])).append("\n").append(Game.text(94)).toString()));
                break;
            case 19:
                {
                    // The upgrade panel sits lower than the shop list by upgradePanelOffset.
                    int top = AppCanvas.height() / 40 + headerOffset + upgradePanelOffset;
                    int listHeight = AppCanvas.height() - top - AppCanvas.softkeyHeight;
                    this.menu = new Menu(0, top, AppCanvas.width(), listHeight, true);
                    this.menu.setTabs(upgradeTitleIds, upgradeIndex, 1);
                    // The description depends on the upgrade's current level; above level 0 it
                    // also shows upgradeValues[index][level - 1], and the icon is 116 + level.
                    // E.g. level 2 reads upgradeValues[index][1] and uses icon 118.
                    int level = Game.upgradeLevels[upgradeIndex];
                    String description = Game.text(upgradeDescriptionIds[upgradeIndex][level]);
                    if (level != 0) {
                        description = new StringBuffer().append(description).append("\n").append(Game.text(106)).append(" ")
                                .append(upgradeValues[upgradeIndex][level - 1]).append(" ").append(Game.text(104)).append("\n").append(Game.text(105))
                                .toString();
                    }
                    this.menu.add(MenuItem.headingWithIcon(description, 1, -1, 116 + level));
                    break;
                }
            case 20:
                {
                    // The level browser starts at y = 50, with one tab per level name.
                    int listHeight = height - 50 - AppCanvas.softkeyHeight;
                    this.menu = new Menu(0, 50, width, listHeight, true);
                    if (variant != 0) {
                        Menu list = this.menu;
                        int current = this.selection;
                        list.setTabs(secondaryLevelNameIds, current, 1);
                        // Preview images are interleaved: secondary levels use odd slots and
                        // primary levels even slots, wrapped by the table length. E.g. selection 3
                        // with 10 images gives slot 7 here and slot 6 below.
                        this.menu.add(MenuItem.image(previewImageIds[(2 * this.selection + 1) % previewImageIds.length]));
                        break;
                    }
                    Menu list = this.menu;
                    int current = this.selection;
                    list.setTabs(primaryLevelNameIds, current, 1);
                    this.menu.add(MenuItem.image(previewImageIds[2 * this.selection % previewImageIds.length]));
                    break;
                }
            case 23:
                this.menu = new Menu(0, 41, width, panelHeight);
                this.menu.setDoubleTitle(207, 208, 8, 8, 0);
                this.menu.add(MenuItem.action(-4, 28, 8, 0, -1));
                this.menu.add(MenuItem.action(-5, 29, 8, 0, -1));
                // Unlike screens 6 and 30, this dialog starts on its first item.
                this.selection = this.menu.firstIndex;
                this.menu.itemAt(this.selection).state = 1;
                break;
            case 24:
                this.menu = new Menu(0, textPanelTop, width, bottom - textPanelTop, true);
                addHelpHeader(this.menu, 2, 1);
                this.menu.add(MenuItem.textPage(26));
                this.menu.setButtons(true, true);
                break;
            case 25:
                this.menu = new Menu(0, textPanelTop, width, bottom - textPanelTop, true);
                addHelpHeader(this.menu, 3, 1);
                this.menu.add(MenuItem.textPage(27));
                this.menu.setButtons(true, false);
                break;
            case 26:
                this.menu = new Menu(0, bottom, width, 1);
                this.menu.setIcon(-1);
                this.menu.add(MenuItem.action(2, 2, 8, 0, -1));
                this.menu.itemAt(this.selection).state = 1;
                this.menu.wrapAround = true;
                break;
            case 30:
                this.menu = new Menu(0, 41, width, panelHeight);
                this.menu.setTitle(215, 8, 0);
                this.menu.add(MenuItem.label(Game.text(216), 1));
                this.menu.add(MenuItem.action(-6, 28, 8, 0, -1));
                this.menu.add(MenuItem.action(5, 29, 8, 0, -1));
                this.selection = this.menu.lastIndex;
                this.menu.itemAt(this.selection).state = 1;
                break;
            case 31:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.textById(217, 1));
                break;
            case 32:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.textById(248, 1));
                break;
            case 33:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.textById(249, 1));
                break;
            case 34:
                this.menu = new Menu(0, 41, width, panelHeight, true);
                this.menu.add(MenuItem.textById(250, 1));
                break;
            default:
                this.menu = new Menu(0, 41, width, panelHeight);
                break;
        }
        if (this.menu != null) {
            // Screen 30 is the only one laid out centered.
            if (this.screen != 30) {
                this.menu.layout();
            } else {
                this.menu.layoutCentered();
            }
            // On pointer devices the shop, purchase and upgrade screens wrap around.
            if (AppCanvas.hasPointer() && (this.screen == 17 || this.screen == 14 || this.screen == 19)) {
                this.menu.wrapAround = true;
            }
            // Only menus with a selectable item get the stored selection applied and scrolled into
            // view.
            if (this.menu.hasSelection()) {
                this.menu.select(this.selection);
                this.menu.ensureVisible();
            }
        }
    }
}
