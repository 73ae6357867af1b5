/*
 * Runs the front-end menus as a state machine over integer screen ids. setScreen picks or restores
 * the cursor for the target id, using the id being left, records both ids, and then rebuildMenu
 * builds a fresh ScrollMenu for that id. tick advances the menu, the colour preview, the upgrade
 * blink and palette reloading, then refreshes the soft keys. render draws per-screen decoration
 * around menu.paint, and onKeyPressed maps key codes to back, confirm and direction handling, with
 * confirmSelection acting on the chosen item (a non-negative action is a screen id, a negative one
 * a command). Cursors, colour indexes, layout metrics and paletteDirty are static and shared by
 * every instance, while menu exists only between enter and leave.
 */
package unnamed;

import vallevel.Framework;

public final class MenuScreen implements Screen 
{
    /**
     * When false, settings screen 5 shows only the button with action 30, and the left and right
     * keys on screen 5 leave the item states alone.
     */
    public static boolean optionsMenuEnabled = true;

    /**
     * Layout metrics taken from font heights by every constructor call. They are static, so the
     * most recent MenuScreen constructed sets them for all instances. They are read by
     * rebuildMenu, buildItemList, buildUpgradeMenu and the draw methods.
     */
    private static int titleGap;
    private static int lineHeight;
    private static int topGap;
    private static int bottomGap;

    /**
     * Parallel tables for the variants picked on screen 20. Kingdom 0 has four variants (indexes 0
     * to 3) and kingdom 1 has three (0 to 2), which is why the right key on screen 20 stops at
     * cursor 3 or 2. Ids feed selectedId, images are drawn on 20 and in drawIconPanel, and labels
     * become the tab row and the variant name on screen 10.
     */
    private static final int[] typeZeroIds = {0, 6, 0, 6};
    private static final int[] typeOneIds = {2, 2, 2};
    private static final int[] typeOneImages = {301, 302, 303};
    private static final int[] typeZeroImages = {304, 307, 306, 305};
    private static final int[] typeOneLabels = {157, 158, 159};
    private static final int[] typeZeroLabels = {160, 161, 162, 163};

    /**
     * Remembered cursor rows for screens 1, 2, 5 and 10. They are static, so they survive a new
     * MenuScreen. confirmSelection stores them before acting on an item, and setScreen or
     * rebuildMenu reads them back, so a saved row must still be a valid item index when the menu
     * is rebuilt.
     */
    private static int cursor_main = 0;
    private static int cursor_settings = 0;
    private static int cursor_help = 0;
    private static int cursor_shop = 0;
    /**
     * Row and tab of the shop list at the moment an item was opened. Returning to 14 from 15, 17
     * or 18 restores them, and the purchase on 17 uses them to find the item to mark as owned.
     */
    private static int saved_cursor = 0;
    private static int saved_option = 0;
    /**
     * Variant chosen on screen 20. It becomes the cursor when 20 is entered from 10, and it picks
     * the label and image shown on screen 10 in campaignMode 0.
     */
    private static int selectedVariant = 0;

    /**
     * Current colour index for each of the three colour tabs (screens 11, 12 and 13). Each runs
     * from 0 to colorPairs.length - 1 and wraps at both ends in onKeyPressed.
     */
    public static int redColor;
    public static int blueColor;
    public static int yellowColor;

    /**
     * Built by updateInfoText. It is the title item on screen 10 in campaign mode and is also
     * passed to levelPreview.showLocked on screen 21.
     */
    private String infoText;

    // Pairs of {inner colour, border colour}
    public static final int[][] colorPairs = {{16711680, 7734032}, {255, 2449}, {16731847, 10498429}, {3783168, 2388992},
            {16771584, 10523136}, {16739115, 12928276}, {7878022, 7022463}};
    /**
     * Text ids of the colour names. Entry i names colorPairs[i], and drawTabs shows the name for
     * the tab's current index.
     */
    public static final int[] colorNames = {48, 50, 51, 49, 47, 45, 46};

    /**
     * screenID is the screen on display, and previousScreenID is the one it replaced at the last
     * setScreen call. Back on 15, 17, 18 and on 21 when it came from 2 returns to
     * previousScreenID.
     */
    private int screenID;
    private int previousScreenID;
    /**
     * cursor is the selected item index in the current menu (on screen 20 it is the variant
     * index). tabCursor indexes ShopData.tabItems for the shop list on screen 14.
     */
    private int cursor;
    private int tabCursor;
    private ScrollMenu menu;
    private LevelPreview levelPreview;
    /**
     * Set by requestScreenUpdate and cleared by every setScreen call. enter reads it to open the
     * shop hub 10 instead of the main menu.
     */
    private boolean needs_screen_update;
    /**
     * Computed when screen 10 is entered. While true, rebuildMenu leaves out the button leading to
     * the upgrade screen 19.
     */
    private boolean hideExtraOption;
    /**
     * Five key codes that must be pressed in a row on the main menu. cheatProgress is the number
     * matched so far and the index of the next expected key.
     */
    public static int[] keySequence = {49, 51, 51, 49, 51};
    public int cheatProgress;
    /**
     * On screen 21, true shows the browsable level view through showLevel, and false shows the
     * locked-requirements view through showLocked.
     */
    private boolean previewMode;
    /**
     * Requirement message shown as a modal panel over screen 21. While it is non-null, back and
     * confirm on 21 only clear it.
     */
    private String err;
    /**
     * World shown on screen 21. Left and right move it within 0 to 7 while previewMode is on.
     */
    private int previewWorld;
    /**
     * True until the first enter call, which opens the startup screen instead of the main menu. It
     * also keeps enter from restarting the music on that first call.
     */
    private boolean firstEnter;
    private boolean resetToMain;
    /**
     * Index into itemTitleIds and itemDescriptionIds, taken from ShopData.tabItems in
     * confirmSelection. Screens 15, 17 and 18 use it for their title and text.
     */
    private int itemId;
    /**
     * Parallel text tables with 14 entries each, indexed by the shop item number. Shop item
     * numbers must stay below 14.
     */
    private static final int[] itemTitleIds = {54, 55, 55, 57, 57, 59, 59, 61, 61, 63, 64, 65, 66, 67};
    private static final int[] itemDescriptionIds = {80, 81, 86, 82, 87, 83, 88, 79, 84, 85, 90, 91, 92, 89};
    /**
     * Price of the item opened from the shop list. Screen 17 shows it and deducts it from
     * GameData.money on purchase.
     */
    private int cost;
    /**
     * Set by restoreBlock after the active palette changes. While it is true, each tick runs
     * animateTick to reload one frame image, and drawTabs shows a notice. It is cleared after 16
     * reloads or by leave.
     */
    public static boolean paletteDirty;
    /**
     * Tab labels for the eight upgrades, indexed by selectedUpgrade (0 to 7).
     */
    private static final int[] upgradeNameIds = {95, 100, 101, 102, 97, 98, 99, 96};
    private int selectedUpgrade;
    /**
     * price[upgrade][level - 1] is the cost at stored level 1 to 4, and level 0 has no price.
     * Example: upgrade 1 at level 3 costs price[1][2] = 15 points.
     */
    private static final int[][] price = {{5, 5, 5, 5}, {10, 15, 15, 20}, {10, 15, 15, 20}, {5, 5, 5, 5},
            {10, 10, 15, 20}, {10, 15, 15, 20}, {5, 5, 5, 5}, {5, 5, 5, 5}};
    private static final int[] upgradeImageIds = {323, 322, 321, 319, 320, 317, 318, 316};
    /**
     * Timers for the upgrade screen 19. blinkTicks and blinkOn make the selected overlay flash,
     * and idleTicks counts up and restarts. All three are reset when 19 is entered or a purchase
     * is made.
     */
    private int idleTicks;
    private int blinkTicks;
    private boolean blinkOn;
    /**
     * Selection shared with other screens. kingdom picks the type zero or type one tables,
     * campaignMode is 1 for the campaign (action -9) and 0 for a free choice (actions -7 and -8),
     * and selectedId and craftCount come from the world tables or the chosen variant.
     */
    public int selectedId;
    public int kingdom;
    public int campaignMode;
    public int craftCount;
    /**
     * Cleared for the duration of menu.paint on screen 20 in the lite version and set back right
     * after, so any code reading it during that paint sees false.
     */
    public static boolean highlight = true;
    /**
     * One row per upgrade and one column per stored level 0 to 4. All rows start with text 140 and
     * end with text 141.
     */
    public static final int[][] upgradeTextIds = 
    {
        {140, 116, 117, 118, 141},
        {140, 119, 120, 121, 141},
        {140, 122, 123, 124, 141},
        {140, 125, 126, 127, 141},
        {140, 128, 129, 130, 141},
        {140, 131, 132, 133, 141},
        {140, 134, 135, 136, 141},
        {140, 137, 138, 139, 141}
    };
    /**
     * Tint for each upgrade overlay, indexed by that upgrade's stored level, so it needs an entry
     * for each level 0 to 4.
     */
    public static final int[] levelTints = {152, 153, 154, 155, 156};
    /**
     * Marquee state for the points line on screen 19. marqueeOffset is the x of the text,
     * marqueeStep the signed pixels moved per frame, and lastScrollTime the start of the pause at
     * an end.
     */
    private int marqueeStep;
    private int marqueeOffset;
    private int marqueeLimit;
    private long lastScrollTime;
    /**
     * Frame of the 16-image preview animation on the colour screens, and the milliseconds gathered
     * toward the next frame. Both are static, so instances share them.
     */
    private static int previewFrame;
    private static int previewTime;
    /**
     * Text ids of the three colour tabs, indexed by selectedTab: screen 13 is tab 0, 11 is tab 1
     * and 12 is tab 2.
     */
    private int[] tabLabels;
    private int selectedTab;
    /**
     * animBase is the preview frame shown when a colour was applied, and animStep counts reloads
     * from 1 to 16 in animateTick.
     */
    private int animBase;
    private int animStep;
    
    /**
     * Returns 33 when the intro has not been shown and no game is running. Otherwise it returns
     * the sound prompt 23, which is also where confirm on 33 leads.
     */
    private static int getStartupScreen()
    {
        if (!GameData.introShown && !App.isInGame())
        {
            return 33;
        }
        
        return getSoundPromptScreen();
    }

    private static int getSoundPromptScreen()
    {
        return 23;
    }

    /**
     * The next enter call, if no game is running, opens the shop hub 10 instead of the main menu.
     * Any setScreen call cancels the request.
     */
    public final void requestScreenUpdate()
    {
        needs_screen_update = true;
    }
    
    /**
     * Resets the per-instance state. marqueeLimit -1 marks the points line as not measured yet,
     * and firstEnter makes the first enter call choose the startup screen. The static metrics
     * below are overwritten on every construction.
     */
    public MenuScreen()
    {
        new Preloader(6);
        err = null;
        resetToMain = false;
        idleTicks = 0;        
        blinkTicks = 0;
        blinkOn = true;
        marqueeStep = 1;
        marqueeOffset = 0;
        marqueeLimit = -1;
        lastScrollTime = 0L;
        tabLabels = new int[]{44, 173, 174};
        animStep = 0;
        firstEnter = true;
        titleGap = Gfx.fontHeight(3);
        lineHeight = Gfx.fontHeight(5);
        topGap = Gfx.fontHeight(5);
        bottomGap = Gfx.fontHeight(4);
    }
    
    /**
     * Clears the pending update flag, sets up the cursor and tab for the target screen, records
     * the screen being left, then rebuilds the menu. Any code that changes screen should go
     * through here, so that previousScreenID and the saved cursors stay consistent.
     */
    private final void setScreen(int screen)
    {
        needs_screen_update = false;

        switch (screen)
        {
        case 1:
            cursor = cursor_main;
            break;

        case 2:
            cursor = cursor_help;
            break;

        case 5:
            cursor = cursor_settings;
            break;

        case 10:
            cursor = cursor_shop;
            // The upgrade button is hidden outside the campaign, once the stage has reached the
            // world's stage count, or while upgradeLevels 0 and 7 are both zero. Example:
            // campaignMode 1, stage 2 of 4, upgradeLevels[0] = 1 gives false, so the button shows.
            hideExtraOption = campaignMode != 1 || GameData.stage >= Levels.stageCounts[GameData.world]
                    || GameData.upgradeLevels[0] == 0 && GameData.upgradeLevels[7] == 0;
            
            if (campaignMode == 1)
            {
                // In the campaign the selection comes from the current world's tables, not from
                // the variant chosen on screen 20.
                selectedId = Levels.worldTypes[GameData.world];
                kingdom = TypeTable.categoryOf(selectedId);
                craftCount = Levels.worldLevels[GameData.world];                
            }
            break;

        case 11:
            // The three colour screens differ only in selectedTab, which drawTabs uses to place
            // the panels and label the current tab.
            selectedTab = 1;
            break;
            
        case 12:
            selectedTab = 2;
            break;
            
        case 13:
            selectedTab = 0;
            break;
            
        // Coming from the shop always starts on the first tab. Returning from the detail screens
        // 15, 17 or 18 restores the tab and row saved by confirmSelection, because the default
        // branch cleared tabCursor when those screens were entered. Any other origin starts at row 0
        // of the current tab.
        case 14:
            if (screenID == 10) tabCursor = 0;
            if (screenID != 15 && screenID != 17 && screenID != 18)
            {
                cursor = 0;
                break;
            }
            cursor = saved_cursor;
            tabCursor = saved_option;
            break;

        case 19:
            // Entering the upgrade screen starts the blink in the visible phase and restarts the
            // idle count.
            blinkOn = true;
            idleTicks = 0;
            break;

        case 20:
            // Returning from the shop hub puts the cursor back on the chosen variant. Re-entering
            // 20 from 20, as left and right do, keeps the cursor they just moved, and any other
            // origin starts at variant 0.
            if (screenID == 10)
            {
                cursor = selectedVariant;
                break;
            }
            if (screenID != screen)
            {
                cursor = 0;
            }
            break;

        case 22:
            // Screen 22 is never stored. It turns on the browse view and continues as 21, so
            // screenID becomes 21.
            previewMode = true;
            screen = 21;
            // falls through
        case 21:
            // The level shown is the previous world while the current world is at stage 0, clamped
            // at world 0; otherwise it is the current world. World 3 stage 0 gives previewWorld 2, world 0
            // stage 0 gives 0, and world 3 stage 2 gives 3.
            previewWorld = GameData.stage == 0 ? GameData.world == 0 ? 0 : GameData.world - 1 : GameData.world;
            // Each arrival clears the modal message, so a dismissed message does not come back on
            // a later rebuild.
            err = null;
            
            if (previewMode)
            {
                levelPreview.showLevel(GameData.progress, previewWorld, Levels.worldLevels[previewWorld], Text.get(144), previewWorld, true, false);
            }            
            else
            {
                // The errors are set only on arrival from another screen. Switching back from the
                // preview (21 to 21) leaves a dismissed error dismissed.
                if (screenID != 21)
                {
                    // When several requirements are zero, the last check wins, so requirement 2's
                    // message shows over 1's and 1's over 0's.
                    if (App.game.requirements[0] == 0) err = ShopData.requirementMessages[0];
                    if (App.game.requirements[1] == 0) err = ShopData.requirementMessages[1];
                    if (App.game.requirements[2] == 0) err = ShopData.requirementMessages[2];                
                }                
                levelPreview.showLocked(App.game.requirements, Levels.worldLevels[previewWorld], Text.get(143), infoText);
            }
            break;

        case 26:
            cursor = 0;
            break;
            
        default:
            // Every screen without its own case starts at row 0 and clears tabCursor. This is why
            // confirmSelection saves the shop row and tab before opening 15, 17 or 18.
            cursor = 0;
            tabCursor = 0;
            break;
        }
        
        // These two assignments must stay after the switch. The cases above read screenID as the
        // screen being left (cases 14 and 20 decide what to restore from it). previousScreenID keeps that
        // screen so back on 15, 17, 18 and 21 can return to it.
        previousScreenID = screenID;
        screenID = screen;

        // Must run after screenID is updated, because rebuildMenu switches on screenID.
        rebuildMenu();
    }

    private static final void setTypeZeroTabs(ScrollMenu menu, int selected, int style)
    {
        menu.setLabelIds(typeZeroLabels, selected, style);
    }

    private static final void setTypeOneTabs(ScrollMenu menu, int selected, int style)
    {
        menu.setLabelIds(typeOneLabels, selected, style);
    }

    /**
     * Four help tabs, matching the pages 3, 8, 24 and 25 that pass selected indexes 0 to 3.
     */
    private static final void setHelpTabs(ScrollMenu menu, int selected, int style)
    {
        menu.setLabelIds(new int[]{5, 18, 37, 222}, selected, style);
    }

    private static final void setAboutTab(ScrollMenu menu, int style)
    {
        menu.setLabelIds(new int[]{17}, 0, style);
    }

    private static final void setShopTabs(ScrollMenu menu, int selected, int style)
    {
        menu.setLabelIds(new int[]{42, 43, 52}, selected, style);
    }
    
    /**
     * Builds a new ScrollMenu for screenID, then lays it out, locks it in some in-game cases and
     * scrolls it to cursor. For screens with a selection, cursor must already be a valid item
     * index, because getItem(cursor) is marked selected here.
     */
    private final void rebuildMenu()
    {
        if (menu != null)
        {
            menu = null;
        }
   
        // height fits menus that start at y 85 above the soft key bar, and areaHeight is the
        // screen minus the soft key bar. Example: a 320-pixel screen with a 30-pixel bar gives
        // height 205 and areaHeight 290.
        int height = Device.screenHeight() - 85 - App.softKeyHeight;
        int width = Device.screenWidth();
        int screenHeight = Device.screenHeight();
        int areaHeight = screenHeight - App.softKeyHeight;
       
        switch (screenID)
        {
            case 1:
            {
                // Screens 1, 2 and 26 build their menu at y areaHeight with height 1 and then lock
                // it.
                menu = new ScrollMenu(0, areaHeight, width, 1);

                // With the store enabled, the main menu gets a store link (-12) and the purchase
                // screen 26 in place of the button to 2. The number of items therefore depends on
                // the Framework flags, and cursor_main indexes whichever list is built.
                if (Framework.storeEnabled)
                {
                    menu.setLabel(279, 8, 5);
                    menu.addItem(MenuItem.buttonItem(-12, 281, 8, 5, true, -1));
                    menu.addItem(MenuItem.buttonItem(26, 280, 8, 5, true, -1));
                }
                else
                {
                    menu.setLabelIndex(-1);
                    menu.addItem(MenuItem.buttonItem(2, 2, 8, 5, true, -1));
                }
               
                if (Framework.moreGamesEnabled)
                {
                    menu.addItem(MenuItem.buttonItem(-1, 181, 8, 5, true, -1));
                }
            
                menu.addItem(MenuItem.buttonItem(5, 3, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(3, 5, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(9, 17, 8, 5, true, -1));
                menu.getItem(cursor).selected = 1;
                menu.locked = true;
                break;
            }

            case 2:
            {
                menu = new ScrollMenu(0, areaHeight, width, 1);
                menu.setLabelIndex(-1);
                menu.addItem(MenuItem.buttonItem(-7, 8, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(-8, 9, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(-9, 10, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(22, 11, 8, 5, true, -1));
                menu.getItem(cursor).selected = 1;
                menu.locked = true;
                break;
            }
           
            case 3:
            {
                // Help and about pages start one line down, because render draws their heading in
                // font 5 at y 0.
                menu = new ScrollMenu(0, lineHeight, width, areaHeight - lineHeight, true);
                setHelpTabs(menu, 0, 5);
                menu.addItem(MenuItem.pageItem(22));
                // Arrow flags follow the page order 3, 8, 24, 25: the first page has only a right
                // arrow, the middle pages both, and the last only a left arrow, matching the left
                // and right key handling.
                menu.setArrows(false, true);
                break;    
            }
           
            case 5:
            {
                menu = new ScrollMenu(0, 85, width, height);
                menu.setLabel(4, 8, 5);
               
                if (optionsMenuEnabled)
                {
                    // Music (-10) and sound (-11) toggles each get two images. State 1 marks the
                    // setting as on, and applyOptionToggle writes a change back to App.audio.
                    MenuItem musicItem = MenuItem.toggleItem(-10, 13, 4, 5, -1);
                    musicItem.addImage(16);
                    musicItem.addImage(15);
                    musicItem.state = App.audio.musicEnabled ? 1 : 0;
                    menu.addItem(musicItem);
                    MenuItem soundItem = MenuItem.toggleItem(-11, 12, 4, 5, -1);
                    soundItem.addImage(16);
                    soundItem.addImage(15);
                    soundItem.state = App.audio.soundEnabled ? 1 : 0;
                    menu.addItem(soundItem);
                }
               
                // Leads to the reset confirmation 30. updateSoftKeys shows an extra soft key only
                // while the cursor is on this button.
                menu.addItem(MenuItem.buttonItem(30, 172, 4, 5, true, -1));
                menu.getItem(cursor).selected = 1;
                menu.locked = true;
                break;
            }
           
            case 6:
            {
                menu = new ScrollMenu(0, 85, width, height);
                menu.setLabel(6, 8, 5);
                // Exit confirmation: -2 exits the application and 1 returns to the main menu. The
                // cursor starts on the last selectable item, the return button.
                menu.addItem(MenuItem.buttonItem(-2, 28, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(1, 29, 8, 5, true, -1));
                cursor = menu.lastSelectable;
                menu.getItem(cursor).selected = 1;
                break;
            }

            case 8:
            {
                menu = new ScrollMenu(0, lineHeight, width, areaHeight - lineHeight, true);
                setHelpTabs(menu, 1, 5);
                menu.addItem(MenuItem.pageItem(25));
                menu.setArrows(true, true);
                break;    
            }

            case 9:
            {
                menu = new ScrollMenu(0, lineHeight, width, areaHeight - lineHeight, true);
                setAboutTab(menu, 5);
                // The version text is formatted from the application's MIDlet-Version property and
                // text 24.
                menu.addItem(MenuItem.textItem(Text.format(23, new String[]{Device.getAppProperty("MIDlet-Version"), Text.get(24)})));
                menu.setArrows(false, false);
                break;
            }
            
            case 10:
            {
                int top;
                
                // In campaignMode 0 the menu starts below the header that drawIconPanel draws.
                // Example: on a 320-pixel screen top is 8 + topGap + the height of
                // typeZeroImages[0]; in the campaign the menu starts at y 0.
                if (campaignMode == 0)
                {
                    top = screenHeight / 40 + topGap + Gfx.imageHeight(typeZeroImages[0]);
                }
                else
                {
                    top = 0;
                }
                
                int size = screenHeight - top - App.softKeyHeight;
                menu = new ScrollMenu(0, top, width, size);
                MenuItem it;
                
                if (campaignMode == 1)
                {              
                    updateInfoText();
                    menu.addItem(MenuItem.titleItem(infoText, 3, 241));
                    menu.addItem(MenuItem.levelPreviewItem(GameData.world, GameData.stage));                
                    menu.addItem(it = MenuItem.textItem(
                    Text.get(2) + ": " + (kingdom == 0 ? Text.get(8) : Text.get(9)) + "\n" +
                    (isWideScreen() ? "" : Text.get(35) + ": ") + Text.get(Levels.worldNames[GameData.world]) + "\n" +
                    Text.get(36) + ": " + craftCount));
                }
                else
                {                
                    menu.addItem(it = MenuItem.textItem(
                    Text.get(2) + ": " + (kingdom == 0 ? Text.get(8) : Text.get(9)) + "\n" +
                    (isWideScreen() ? "" : Text.get(35) + ": ") +
                    (kingdom == 0 ? Text.get(typeZeroLabels[selectedVariant]) : Text.get(typeOneLabels[selectedVariant])) + "\n" +
                    Text.get(36) + ": " + craftCount));
                }
                   
                // On wide screens the summary text spans the full width and is followed by a
                // spacer of minus its height; on other screens the spacer has height 0.
                int y2 = 0;
                if (isWideScreen())
                {
                    it.setWidth(width);
                    y2 = -it.height;
                }
                menu.addItem(MenuItem.spacerItem(y2));
                // Buttons: -3 starts a GameScreen, 11 opens the colour tabs and 14 the shop list,
                // and 19 (when shown) the upgrades.
                menu.addItem(MenuItem.buttonItem(-3, 34, 8, 5, true, -1));            
                menu.addItem(MenuItem.buttonItem(11, 31, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(14, 37, 8, 5, true, -1));
                
                if (!hideExtraOption)
                {
                    menu.addItem(MenuItem.buttonItem(19, 107, 8, 5, true, -1));
                }
                   
                int firstSelectable = menu.firstSelectable;
                int lastSelectable = menu.lastSelectable;
                
                // cursor_shop is clamped into the selectable range because the list can shrink.
                // Example: a saved row on the upgrade button becomes the last selectable row once
                // hideExtraOption is true.
                cursor = cursor_shop;
                
                if (cursor > lastSelectable)
                {
                    cursor = lastSelectable;
                }
                
                if (cursor < firstSelectable)
                {
                    cursor = firstSelectable;
                }
                
                menu.getItem(cursor).selected = 1;
                break;
            }
   
            case 11:
            case 12:
            case 13:
            {
                // The colour screens carry an empty full-screen menu; drawTabs does all their
                // drawing.
                menu = new ScrollMenu(0, 0, width, screenHeight);
                break;
            }
           
            case 14:
            {
                buildItemList();
                break;
            }
           
            case 15:
            {            
                // Screens 15, 17 and 18 show the item opened from the shop list: 15 an owned item
                // with text 238, 17 the purchase confirmation with its cost and current money, and
                // 18 an item that costs more than the money, with text 94.
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.titleItem(Text.get(itemTitleIds[itemId]), 4, 245));
                menu.addItem(MenuItem.textItem(Text.get(itemDescriptionIds[itemId]) + "\n" + Text.get(238)));
                break;
            }
           
            case 17:
            {                       
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.titleItem(Text.get(itemTitleIds[itemId]), 4, 245));
                menu.addItem(MenuItem.textItem(
                        Text.get(168) + ": " + "$" + cost + "\n"
                      + Text.get(41) + ": " + "$" + GameData.money + "\n"
                      + Text.get(itemDescriptionIds[itemId])));
                break;
            }
           
            case 18:
            {
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.titleItem(Text.get(itemTitleIds[itemId]), 4, 245));
                menu.addItem(MenuItem.textItem(Text.get(itemDescriptionIds[itemId]) + "\n" + Text.get(94)));
                break;
            }

            case 19:
            {
                buildUpgradeMenu();
                break;
            }
            
            case 20:
            {
                int size = screenHeight - 110 - App.softKeyHeight;
                // Variant picker: the tab row and the image both follow cursor, so left and right
                // rebuild the screen through setScreen(20).
                menu = new ScrollMenu(0, 110, width, size, true);
                
                if (kingdom == 0)
                {
                    setTypeZeroTabs(menu, cursor, 4);
                    menu.addItem(MenuItem.imageItem(typeZeroImages[cursor]));
                    break;
                }
                
                setTypeOneTabs(menu, cursor, 4);
                menu.addItem(MenuItem.imageItem(typeOneImages[cursor]));
                break;
            }
   
            case 23:
            {
                menu = new ScrollMenu(0, 85, width, height);
                // Sound prompt: -4 turns audio on and -5 off, and both then resume
                // App.pendingScreen. The cursor starts on the first selectable item.
                menu.setLabelsFull(207, 208, 8, 8, 5);              
                menu.addItem(MenuItem.buttonItem(-4, 28, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(-5, 29, 8, 5, true, -1));
                cursor = menu.firstSelectable;
                menu.getItem(cursor).selected = 1;
                break;    
            }
           
            case 24:
            {
                menu = new ScrollMenu(0, lineHeight, width, areaHeight - lineHeight, true);
                setHelpTabs(menu, 2, 5);
                menu.addItem(MenuItem.pageItem(26));
                menu.setArrows(true, true);
                break;    
            }
            
            case 25:
            {
                menu = new ScrollMenu(0, lineHeight, width, areaHeight - lineHeight, true);
                setHelpTabs(menu, 3, 5);
                menu.addItem(MenuItem.pageItem(27));
                menu.setArrows(true, false);
                break;    
            }
            
            case 26:
            {      
                menu = new ScrollMenu(0, areaHeight, width, 1);
                menu.setLabelIndex(-1);
                menu.addItem(MenuItem.buttonItem(2, 2, 8, 5, true, -1));
                menu.getItem(cursor).selected = 1;
                menu.locked = true;
                break;
            }

            case 30:
            {
                menu = new ScrollMenu(0, 85, width, height);
                // Reset confirmation: -6 resets and saves GameData, and 5 returns to settings. The
                // cursor starts on the last selectable item, the return button.
                menu.setLabel(215, 8, 5);
                menu.addItem(MenuItem.fontTextItem(Text.get(216), 4));
                menu.addItem(MenuItem.buttonItem(-6, 28, 8, 5, true, -1));
                menu.addItem(MenuItem.buttonItem(5, 29, 8, 5, true, -1));
                cursor = menu.lastSelectable;
                menu.getItem(cursor).selected = 1;
                break;
            }
           
            case 31:
            {
                // Screens 31 to 34 show a single label, and the back and confirm keys decide where
                // each leads.
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.labelItem(217, 3));
                break;
            }
            
            case 32:
            {
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.labelItem(248, 3));
                break;
            }
           
            case 33:
            {
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.labelItem(249, 3));
                break;
            }
           
            case 34:
            {
                menu = new ScrollMenu(0, 85, width, height, true);
                menu.addItem(MenuItem.labelItem(250, 3));
                break;
            }

            default:
            {
                menu = new ScrollMenu(0, 85, width, height);
                break;
            }
        }
        
        if (menu != null)
        {        	
            // Only the reset confirmation uses the fixed layout; every other screen gets the full
            // layout.
            if (screenID == 30)
            {
                menu.layoutFixed();       
            }
            else
            {
                menu.layoutFull();
            }
            
            // During a game the shop list, purchase and upgrade screens are locked, and
            // onKeyPressed also ignores their buying keys while App.isInGame() is true.
            if (App.isInGame() && (screenID == 17 || screenID == 14 || screenID == 19))
            {
                menu.locked = true;
            }
           
            if (menu.hasSelection())
            {
                menu.scrollToItem(cursor);
                menu.finishScroll();
            }
        }
    }

    /**
     * The header height matches drawUpgradePanel: a top margin of height/40, then topGap, image
     * 310 and bottomGap. Text comes from upgradeTextIds[upgrade][level], so levels run 0 to 4 (five entries
     * per row). The image id is 311 plus the level.
     */
    private final void buildUpgradeMenu()
    {
        int top = Device.screenHeight() / 40 + topGap + Gfx.imageHeight(310) + bottomGap;
        int size = Device.screenHeight() - top - App.softKeyHeight;
        menu = new ScrollMenu(0, top, Device.screenWidth(), size, true);
        menu.setLabelIds(upgradeNameIds, selectedUpgrade, 3);
        int level = GameData.upgradeLevels[selectedUpgrade];
        String s = Text.get(upgradeTextIds[selectedUpgrade][level]);
        
        if (level != 0)
        {      
            // From level 1 upward the text adds the price of the next purchase. Example: upgrade 4
            // at level 2 shows price[4][1] = 10.
            s = s + "\n" + Text.get(106) + " " + price[selectedUpgrade][level - 1] + " " + Text.get(104) + "\n" + Text.get(105);
        }
        
        menu.addItem(MenuItem.imageTextItem(s, 3, -1, 311 + level));
    }

    /**
     * True only when the screen is wider than tall; a square screen counts as portrait.
     */
    private static boolean isLandscape()
    {
        if (Device.screenWidth() > Device.screenHeight())
        {
            return true;
        }
        return false;
    }

    private static boolean isWideScreen()
    {
        if (Device.screenWidth() > Device.screenHeight())
        {
            return true;
        }
        return false;
    }
   
    /**
     * Builds the shop list for tabCursor, one price row per item of ShopData.tabItems[tabCursor].
     * The header reserved here must match drawSummary: landscape puts title and image 310 on one
     * row, and portrait stacks topGap (dropped on screens 160 or shorter), the image and
     * bottomGap. Example: 320-pixel portrait gives top = 8 + topGap + image height + bottomGap.
     */
    private final void buildItemList()
    {
        int header = isLandscape() ? Math.max(topGap, Gfx.imageHeight(310))
                : (Device.screenHeight() <= 160 ? 0 : topGap) + Gfx.imageHeight(310) + bottomGap;
        int top = Device.screenHeight() / 40 + header;
        int height = Device.screenHeight() - top - App.softKeyHeight;
        menu = new ScrollMenu(0, top, Device.screenWidth(), height, true);
        setShopTabs(menu, tabCursor, 5);      
      
        for (int i = 0; i < ShopData.tabItems[tabCursor].length; i++)
        {             
            // Each row shows the item title and either its price or text 167 once
            // GameData.itemsOwned marks it as owned.
            menu.addItem(MenuItem.priceItem(itemTitleIds[ShopData.tabItems[tabCursor][i]],
                    GameData.itemsOwned[ShopData.tabItems[tabCursor][i]] == 0 ? "$" + ShopData.prices[ShopData.tabItems[tabCursor][i]]
                    : Text.get(167), 3, 241));
        }
        // cursor is 0 or the restored saved_cursor here, so it must be below the tab's item count.
        menu.getItem(cursor).selected = 1;
    }
   
    /**
     * Called on every tick, so the soft keys follow the current screen and, on screen 5, the
     * cursor. In a game, screens 14, 17 and 19 leave the soft keys as they were.
     */
    private final void updateSoftKeys()
    {
        switch (screenID)
        {
            case 1:
            case 23:
                App.setSoftKeys(7, 19);
                return;
         
            case 3:
            case 8:
            case 9:
            case 15:
            case 18:
            case 24:
            case 25:
                App.setSoftKeys(21, -1);
                return;
         
            case 5:
                // The second soft key appears only while the cursor is on the button to the reset
                // confirmation.
                App.setSoftKeys(21, menu.getItem(cursor).action == 30 ? 19 : -1);
                return;
         
            case 11:
            case 12:
            case 13:
                App.setSoftKeys(-1, 38);
                return;
         
            case 14:
                if (!App.isInGame())
                {
                    App.setSoftKeys(21, 78);
                    return;
                }
                break;

            case 17:
                if (!App.isInGame())
                {
                    App.setSoftKeys(21, 93);
                    return;
                }
                break;
         
            case 19:
                if (!App.isInGame())
                {
                    updateBuySoftKey();
                    return;
                }
                break;
         
            case 21:
                // A view opened from help screen 2 offers only back. The browse view offers both
                // keys, and the locked view only the confirm key.
                if (previousScreenID == 2)
                {
                    App.setSoftKeys(21, -1);
                    return;
                }
                if (previewMode)
                {
                    App.setSoftKeys(21, 180);
                    return;
                }
                App.setSoftKeys(-1, 180);
                return;
         
            case 31:
                App.setSoftKeys(-1, 180);
                return;
        
            case 32:
            case 33:
            case 34:
                App.setSoftKeys(7, 180);
                return;
         
            default:
                App.setSoftKeys(21, 19);
                break;
        }
    }
   
    /**
     * Level 0 can never be bought. Otherwise the points are compared with price[upgrade][level -
     * 1]. Example: upgrade 0 at level 3 needs price[0][2] = 5, so 4 points give false.
     */
    private static boolean canAfford(int upgrade)
    {
        int level;
       
        if ((level = GameData.upgradeLevels[upgrade]) == 0)
        {
            return false;
        }
       
        if (GameData.upgradePoints >= price[upgrade][--level])
        {           
            return true;
        }
        return false;
    }

    private void updateBuySoftKey()
    {
        // The buy soft key is shown only while the selected upgrade is affordable.
        App.setSoftKeys(21, canAfford(selectedUpgrade) ? 240 : -1);
    }
    
    /**
     * Order matters here. A pending reset to the main menu wins, then the first entry, then the
     * return from play. levelPreview is rebuilt on every entry because leave() drops it.
     */
    public final void enter()
    {
        // Captured before the branches below clear firstEnter, so the music check at the end still
        // sees the first call.
        final boolean wasFirstEnter = this.firstEnter;
        this.levelPreview = new LevelPreview(lineHeight + 1);
      
        if (resetToMain)
        {
            resetToMain = false;
            setScreen(1);
        }
        else if (this.firstEnter)
        {
            setScreen(getStartupScreen());
            this.firstEnter = false;
        }
        else if (!needs_screen_update)
        {
            // While a game is running, none of the branches below calls setScreen.
            if (!App.isInGame())
            {            
                // After a campaign level ends, the locked-requirements view of screen 21 opens
                // instead of the main menu.
                if (campaignMode == 1 && App.game.levelFinished && !Levels.previewDisabled)
                {
                    previewMode = false;
                    setScreen(21);
                }
                else
                {
                    setScreen(1);
                }
            }
        }
        else if (!App.isInGame())
        {
            setScreen(10);
        }

        if (!wasFirstEnter)
        {
            resumeMusic();
        }
    }
   
    /**
     * Restarts track 0 only when music is enabled.
     */
    private static void resumeMusic()
    {
        if (App.audio.musicEnabled)
        {
            App.audio.playMusic(0);
        }
    }
   
    /**
     * Dropping menu makes tick, render and onKeyPressed do nothing until enter() builds a new one.
     * paletteDirty is cleared so a palette reload run does not carry into the next entry.
     */
    public final void leave()
    {
        menu = null;
        levelPreview = null;
        paletteDirty = false;
        App.audio.stopAll();
    }
   
    /**
     * Does nothing until enter has built a menu. Soft keys are refreshed last, after any screen
     * change made during this tick.
     */
    public final void tick(int keyCode, int elapsedTime)
    {
        if (menu == null)
        {
            return;
        }
     
        menu.update(elapsedTime);
      
        if (levelPreview != null)
        {
            levelPreview.update(elapsedTime);
        }      
      
        switch (screenID)
        {
            case 11:
            case 12:
            case 13:
            {
                if ((previewTime += elapsedTime) > 100)
                {
                    // The preview animation has 16 frames and advances when more than 100 ms have
                    // gathered. The remainder is dropped on reset, so a frame lasts at least 100
                    // ms and a loop at least 1.6 s. previewFrame and previewTime are static.
                    previewFrame = (previewFrame + 1) % 16;
                    previewTime = 0;
                }
                break;
            }
         
            case 19:
            {
                if (!App.isInGame())
                {
                    // blink the selected upgrade
                    blinkTicks += elapsedTime;
                        
                    // blinkOn flips after more than 250 ms, which drives the blink in drawUpgradePanel.
                    // idleTicks counts up to 2000 ms and then starts over.
                    if (blinkTicks > 250)
                    {
                        blinkOn = !blinkOn;
                        blinkTicks = 0;
                    }
                        
                    if (idleTicks < 2000)
                    {
                        idleTicks += elapsedTime;
                        break;
                    }
                    idleTicks = 0;
                }
                break;
            }

            default:
                break;
        }
      
        if (paletteDirty)
        {
            animateTick();
        }
      
        updateSoftKeys();
    }
   
    private final void drawBackground(Gfx g)
    {
        drawFrame(g, false);
    }
   
    /**
     * light sets tint 65535, and otherwise tint -1 is used. Image 308 is centred at the top, and
     * world 7 adds image 309 directly below it.
     */
    private static void drawFrame(Gfx g, boolean light)
    {
        g.tint = light ? 65535 : -1;
        g.drawImage(308, Device.screenWidth() >> 1, 0, 17);
         
        if (GameData.world == 7)
        {
            g.drawImage(309, Device.screenWidth() >> 1, Gfx.imageHeight(308), 33);
        }    
    }
   
    /**
     * Campaign text uses format 77 on stage 3 and 76 otherwise, with the world name, stage + 1 and
     * the stage count (a count of 4 is shown as 3). Example: world 2 at stage 1 with 4 stages
     * gives format 76 with the name, 2 and 3. World 7 uses text 155 instead.
     */
    private void updateInfoText()
    {                
        if (campaignMode == 1)
        {
            if (GameData.world == 7)
            {
                infoText = Text.get(155);
                return;
            }
            int stages;
            if ((stages = Levels.stageCounts[GameData.world]) == 4)
            {
                stages--;
            }
            String args[] = {Text.get(145 + GameData.world), Integer.toString(GameData.stage + 1), Integer.toString(stages)};
            if (GameData.stage == 3)
            {
                infoText = Text.format(77, args);
            }
            else
            {
                infoText = Text.format(76, args);
            }
            return;
        }
        
        // Outside the campaign the text depends only on kingdom.
        if (kingdom == 0)
        {
            infoText = Text.get(153);
            return;
        }
        infoText = Text.get(154);
    }
   
    /**
     * Draws nothing until enter has built a menu. Each case draws its background and decorations
     * first, then the menu on top, except where extra text has to overlay the menu.
     */
    public final void render(Gfx g)
    {      
        if (menu != null)
        {
            switch (screenID)
            {
                case 1:
                {
                    drawBackground(g);   
                    menu.paint(g);
                 
                    // The notice is drawn in red, centred a quarter of the screen height above the
                    // middle.
                    if (App.cheatsEnabled)
                    {
                        g.color = 16711680;
                        g.drawString("cheat code open", Device.screenWidth() >> 1, (Device.screenHeight() >> 1) - (Device.screenHeight() >> 2), 17);
                        return;
                    }
                    break;
                }

                case 3:
                case 8:
                case 24:
                case 25:
                {          
                    drawFrame(g, true);
                    g.setFont(5);
                    g.drawString(Text.get(5), 4, 0, 20);
                    menu.paint(g);
                    return;
                }
             
                case 9:
                {
                    drawFrame(g, true);
                    g.setFont(5);
                    g.drawString(Text.get(17), 4, 0, 20);
                    menu.paint(g);
                    return;
                }
             
                case 10:
                {
                    drawFrame(g, true);
                    drawIconPanel(g);
                    menu.paint(g);             
                    return;
                }
             
                case 11:
                {
                    drawFrame(g, true);
                    drawTabs(g, redColor);
                    menu.paint(g);
                    return;
                }

                case 12:
                {
                    drawFrame(g, true);
                    drawTabs(g, blueColor);
                    menu.paint(g);
                    return;
                }

                case 13:
                {
                    drawFrame(g, true);
                    drawTabs(g, yellowColor);
                    menu.paint(g);
                    return;
                }
             
                case 14:
                {
                    drawFrame(g, true);
                    drawSummary(g);
                    menu.paint(g);
                    return;
                }

                case 19:
                {
                    drawFrame(g, true);
                    drawUpgradePanel(g);
                    menu.paint(g);
                    return;
                }
             
                case 20:
                {
                    if (Framework.liteVersion)
                    {
                        MenuScreen.highlight = false;
                    }
                 
                    drawFrame(g, true);
                    menu.paint(g);
                 
                    if (Framework.liteVersion)
                    {
                        MenuScreen.highlight = true;
                        return;
                    }
                    break;
                }
             
                case 21:
                {     
                    drawFrame(g, true);
                    levelPreview.paint(g);
                 
                    // The modal panel uses fixed coordinates centred on x 120, drawn over the
                    // level preview.
                    if (err != null)
                    {
                        App.drawPanel(g, 12, 80, 216, 160);
                        g.setFont(5);
                        g.drawString(Text.get(164), 120, 80, 1);
                        g.drawString(err, 120, 160, 33);
                        g.setFont(3);
                        g.drawString(Text.get(165), 120, 240 - titleGap, 33);
                        g.drawString(Text.get(166), 120, 240, 33);
                        return;
                    }
                    break;
                }

                case 22:
                    return;
             
                case 26:
                {
                    drawBackground(g);
                    g.setFont(4);
                 
                    // The texts depend on the lite and purchase flags: text 282 alone, the
                    // purchase price with text 283 alone, or both lines.
                    if (Framework.liteVersion && !Framework.purchaseAvailable)
                    {
                        g.drawString("1 " + Text.get(282), Device.screenWidth() >> 1,
                                (Device.screenHeight() >> 1) - (Device.screenHeight() >> 3), 17);
                        return;
                    }
                 
                    if (!Framework.liteVersion && Framework.purchaseAvailable)
                    {
                        g.drawString(Framework.purchasePrice + Text.get(283), Device.screenWidth() >> 1,
                                (Device.screenHeight() >> 1) - (Device.screenHeight() >> 3), 17);
                        return;
                    }
                 
                    g.drawString(Framework.purchasePrice + Text.get(283), Device.screenWidth() >> 1,
                            (Device.screenHeight() >> 1) - (Device.screenHeight() >> 3), 17);
                    g.drawString("1 " + Text.get(282), Device.screenWidth() >> 1,
                            (Device.screenHeight() >> 1) - (Device.screenHeight() >> 5), 17);
                    return;
                }
             
                default:
                {
                    drawBackground(g);
                    menu.paint(g);
                    break;
                }
            }
        }
    }
   
    /**
     * Key groups: -7 and 0 go back, -6, -5 and 53 confirm, -4 and 54 step forward, -3 and 52 step
     * back, -2 and 56 move down, -1 and 50 move up, and 48 acts only on the shop list. Each group
     * returns after handling, so one key triggers at most one screen change.
     */
    public final void onKeyPressed(int keyCode)
    {
        if (menu == null) return;
      
        // cheat code typed on the about screen
        if (screenID == 9)
        {
            // Each key shifts the buffer left by 8 bits and ORs in the key code cast to byte, and
            // the mask keeps the low 56 bits, the last seven keys. A negative code sign-extends,
            // so a key such as -1 sets all 56 bits and wipes the earlier keys. A match with the
            // constant toggles cheats and clears the buffer.
            App.cheatBuffer = App.cheatBuffer << 8 | (byte) keyCode;
            App.cheatBuffer &= 0xffffffffffffffL;
         
            if (App.cheatBuffer == 14411536054958393L)
            {
                App.cheatsEnabled = !App.cheatsEnabled;
                App.cheatBuffer = 0L;
            }
        }
      
        if (screenID == 1)
        {
            // cheatProgress counts consecutive matches against keySequence and must stay below 5 to be a
            // valid index. A wrong key resets the count without being tested as the first key of a
            // new run.
            if (keyCode == keySequence[cheatProgress])
            {
                cheatProgress++;
                if (cheatProgress == 5)
                {
                    if (Framework.cheatsAllowed)
                    {
                        App.cheatsEnabled = !App.cheatsEnabled;   
                    }
                    cheatProgress = 0;
                }
            }
            else
            {
                cheatProgress = 0;
            }
        }
      
        switch (keyCode)
        {
            case -7:
            case 0:
            {
                switch (screenID)
                {
                    case 1:
                        // On the main menu, back opens the exit confirmation 6 unless a game is
                        // running.
                        if (!App.isInGame())
                        {
                            setScreen(6);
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
                        setScreen(1);
                        break;
                    case 6:
                        if (!App.isInGame())
                        {
                            setScreen(1);
                        }
                        break;
                    case 10:
                        // Back from the shop hub returns to screen 2 in the campaign and to the
                        // variant picker otherwise.
                        if (campaignMode == 1)
                        {
                            setScreen(2);
                            break;
                        }
                        setScreen(20);
                        break;
                    case 14:
                    case 19:
                        if (!App.isInGame())
                        {
                            setScreen(10);
                        }
                        break;
                    case 15:
                    case 17:
                    case 18:
                        // previousScreenID is 14 here, so setScreen restores the saved tab and
                        // row.
                        setScreen(previousScreenID);
                        break;
                    case 20:
                        setScreen(2);
                        break;
                    case 21:
                        // Back on 21: from help it returns to 2, the browse view switches to the
                        // locked view, the locked view switches to browsing, and an open message
                        // is only dismissed.
                        if (previousScreenID == 2)
                        {
                            setScreen(previousScreenID);
                            break;
                        }
                        if (previewMode)
                        {
                            previewMode = false;
                            setScreen(21);
                            break;
                        }
                        if (err == null)
                        {
                            previewMode = true;
                            setScreen(21);
                            break;
                        }
                        err = null;
                        break;
                    case 23:
                    case 32:
                    case 33:
                    case 34:
                        Device.exit();
                        break;
                    case 30:
                        setScreen(5);
                        break;
                    default:
                        break;
                }
                return;
            }
         
            case -6:
            case -5:
            case 53:
            {
                switch (screenID)
                {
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
                        confirmSelection();
                        break;
                    case 14:
                        if (!App.isInGame())
                        {
                            confirmSelection();
                        }
                        break;
                    case 17:
                        // saved_option and saved_cursor point at the same entry as itemId, since
                        // confirmSelection set them together. The sound plays only when sound is
                        // on and music is off, and the return to 14 restores the tab and row
                        // because the previous screen is 17.
                        GameData.itemsOwned[ShopData.tabItems[saved_option][saved_cursor]] = 1;
                        if (App.audio.soundEnabled && !App.audio.musicEnabled)
                        {
                            App.audio.playSound(11);
                        }
                        GameData.money -= cost;
                        GameData.save();
                        setScreen(14);
                        break;
                    case 19:
                        if (!App.isInGame() && canAfford(selectedUpgrade))
                        {
                            // Restarts the blink in its visible phase, and setScreen(19) rebuilds
                            // the text for the new level.
                            idleTicks = 0;
                            blinkOn = true;
                            buyItem(selectedUpgrade);
                            setScreen(19);
                        }
                        break;
                    case 21:
                        // Confirm on 21 does nothing when opened from help. A browse view leads to
                        // the shop hub (or to 31 on world 7), and the locked view moves to
                        // browsing in the campaign or to the main menu otherwise.
                        if (previousScreenID != 2)
                        {
                            if (previewMode)
                            {
                                if (GameData.world == 7)
                                {
                                    setScreen(31);
                                    break;
                                }
                                setScreen(10);
                                break;
                            }
                            if (err == null)
                            {
                                if (campaignMode == 1)
                                {
                                    previewMode = true;
                                    setScreen(21);
                                    break;
                                }
                                setScreen(1);
                                break;
                            }
                            err = null;
                        }
                        break;
                    case 31:
                        setScreen(2);
                        break;
                    case 32:
                    case 34:
                        if (!App.isInGame())
                        {
                            setScreen(1);
                        }
                        break;
                    case 33:
                        // Leaves the startup screen for the sound prompt, the same screen
                        // getStartupScreen picks once the intro was shown.
                        setScreen(getSoundPromptScreen());
                        break;
                    default:
                        break;
                }
                return;
            }
         
            case -4:
            case 54:
            {
                switch (screenID)
                {
                    case 3:
                        setScreen(8);
                        break;
                    case 5:
                        if (optionsMenuEnabled)
                        {
                            // The item's state is changed first, and applyOptionToggle then reads
                            // the new state to update App.audio.
                            menu.getItem(cursor).toggleForward();
                            applyOptionToggle();
                        }
                        break;
                    case 8:
                        setScreen(24);
                        break;
                    case 11:
                        // Colour indexes wrap over the 7 entries of colorPairs. colorNames is indexed by
                        // the same number, so both arrays must keep the same length.
                        if (++redColor > colorPairs.length - 1)
                        {
                            redColor = 0;
                        }
                        applyColor(0, redColor);
                        break;
                    case 12:
                        if (++blueColor > colorPairs.length - 1)
                        {
                            blueColor = 0;
                        }
                        applyColor(1, blueColor);
                        break;
                    case 13:
                        if (++yellowColor > colorPairs.length - 1)
                        {
                            yellowColor = 0;
                        }
                        applyColor(2, yellowColor);
                        break;
                    case 14:
                        // tabCursor indexes ShopData.tabItems and stays within 0 to tabItems.length
                        // - 1. Rebuilding resets the row to 0, since the previous screen is 14.
                        if (!App.isInGame() && tabCursor < ShopData.tabItems.length - 1)
                        {
                            tabCursor++;
                            setScreen(14);
                        }
                        break;
                    case 19:
                        // There are eight upgrades, indexes 0 to 7, matching upgradeNameIds, upgradeImageIds and price.
                        if (!App.isInGame() && selectedUpgrade < 7)
                        {
                            selectedUpgrade++;
                            setScreen(19);
                        }
                        break;
                    case 20:
                        // The limit is the last variant index, 3 for kingdom 0 and 2 for kingdom
                        // 1; the lite version does not allow moving right.
                        if (!Framework.liteVersion && cursor < (kingdom == 0 ? 3 : 2))
                        {
                            cursor++;
                            setScreen(20);
                        }
                        break;
                    case 21:
                        // previewWorld stays within 0 to 7, and the preview is redrawn without
                        // rebuilding the menu.
                        if (previewMode && previewWorld < 7)
                        {
                            previewWorld++;
                            levelPreview.showLevel(GameData.progress, previewWorld, Levels.worldLevels[previewWorld], Text.get(144), previewWorld, true, false);
                        }
                        break;
                    case 24:
                        setScreen(25);
                        break;
                    default:
                        break;
                }
                return;
            }
         
            case -3:
            case 52:
            {
                switch (screenID)
                {
                    case 5:
                        if (optionsMenuEnabled)
                        {
                            menu.getItem(cursor).toggleBack();
                            applyOptionToggle();
                        }
                        break;
                    case 8:
                        setScreen(3);
                        break;
                    case 11:
                        if (--redColor < 0)
                        {
                            redColor = colorPairs.length - 1;
                        }
                        applyColor(0, redColor);
                        break;
                    case 12:
                        if (--blueColor < 0)
                        {
                            blueColor = colorPairs.length - 1;
                        }
                        applyColor(1, blueColor);
                        break;
                    case 13:
                        if (--yellowColor < 0)
                        {
                            yellowColor = colorPairs.length - 1;
                        }
                        applyColor(2, yellowColor);
                        break;
                    case 14:
                        if (!App.isInGame() && tabCursor > 0)
                        {
                            tabCursor--;
                            setScreen(14);
                        }
                        break;
                    case 19:
                        if (!App.isInGame() && selectedUpgrade > 0)
                        {
                            selectedUpgrade--;
                            setScreen(19);
                        }
                        break;
                    case 20:
                        if (cursor > 0)
                        {
                            cursor--;
                            setScreen(20);
                        }
                        break;
                    case 21:
                        if (previewMode && previewWorld > 0)
                        {
                            previewWorld--;
                            levelPreview.showLevel(GameData.progress, previewWorld, Levels.worldLevels[previewWorld], Text.get(144), previewWorld, true, false);
                        }
                        break;
                    case 24:
                        setScreen(8);
                        break;
                    case 25:
                        setScreen(24);
                        break;
                    default:
                        break;
                }
                return;
            }
         
            case -2:
            case 56:
            {
                switch (screenID)
                {
                    case 1:
                    case 5:
                    case 6:
                    case 14:
                    case 23:
                    case 30:
                        cursor = menu.findNext(cursor);
                        break;
                    case 2:
                        // In the store lite build, screen 2 steps repeatedly until the cursor
                        // lands on row 0 or 3, so rows 1 and 2 are skipped.
                        if (Framework.storeEnabled && Framework.liteVersion)
                        {
                            do
                            {
                                cursor = menu.findNext(cursor);
                            }
                            while (cursor != 0 && cursor != 3);
                            break;
                        }
                        cursor = menu.findNext(cursor);
                        break;
                    case 10:
                        // In the store lite build the cursor on the shop hub does not move.
                        if (Framework.storeEnabled && Framework.liteVersion)
                        {
                            break;
                        }
                        cursor = menu.findNext(cursor);
                        break;
                    case 11:
                        // Down moves the colour tabs toward a higher selectedTab: 13 (tab 0) to 11
                        // (tab 1) to 12 (tab 2), and 12 has no next tab.
                        setScreen(12);
                        break;
                    case 13:
                        setScreen(11);
                        break;
                    default:
                        break;
                }
                return;
            }
         
            case -1:
            case 50:
            {
                switch (screenID)
                {
                    case 1:
                    case 5:
                    case 6:
                    case 14:
                    case 23:
                    case 30:
                        cursor = menu.findPrev(cursor);
                        break;
                    case 2:
                        if (Framework.storeEnabled && Framework.liteVersion)
                        {
                            do
                            {
                                cursor = menu.findPrev(cursor);
                            }
                            while (cursor != 0 && cursor != 3);
                            break;
                        }
                        cursor = menu.findPrev(cursor);
                        break;
                    case 10:
                        if (Framework.storeEnabled && Framework.liteVersion)
                        {
                            break;
                        }
                        cursor = menu.findPrev(cursor);
                        break;
                    // Up moves the colour tabs toward a lower selectedTab: 12 to 11 to 13, and 13
                    // has no previous tab.
                    case 11:
                        setScreen(13);
                        break;
                    case 12:
                        setScreen(11);
                        break;
                    default:
                        break;
                }
                return;
            }
         
            case 48:
            {
                switch (screenID)
                {
                    case 14:
                        // With cheats on, key 48 adds 1000 money; it is saved only by a later call
                        // to GameData.save.
                        if (App.cheatsEnabled)
                        {
                            GameData.money += 1000;
                        }
                        return;
                    default:
                        return;
                }
            }
         
            default:
                break;
        }
    }
   
    public final void scrollMenu(int keyCode)
    {
        // Passes the key straight to the menu, and unlike the other entry points it does not check
        // for a null menu.
        menu.stopScroll(keyCode);
    }
   
    private void applyOptionToggle()
    {
        // Read after the toggle has changed the item, so checked is the new state.
        final boolean checked = menu.getItem(cursor).isChecked();
        switch (menu.getItem(cursor).action)
        {
            case -11:
            {        
                boolean wasSoundEnabled = App.audio.soundEnabled;  
                App.audio.soundEnabled = checked;          
                if (checked)            
                {
                    // Turning sound on from off plays sound 3, but only while music is off.
                    // Turning it off stops sound 3.
                    if (!wasSoundEnabled && !App.audio.musicEnabled)
                    {
                        App.audio.playSound(3);
                        return;
                    }
                    break;
                }
                App.audio.stopSound(3);
                break;
            }
         
            case -10:
            {
                // Turning music on restarts track 0; turning it off only passes false to
                // setMusicEnabled.
                App.audio.setMusicEnabled(checked);
                if (checked)
                {
                    App.audio.playMusic(0);
                    return;
                }
                break;
            }

            default:
                break;
        }
    }
   
    private void buyItem(int upgrade)
    {     
        // The affordability check is repeated here, so a call with an unaffordable upgrade changes
        // nothing.
        if (canAfford(upgrade))
        {
            int j = GameData.upgradeLevels[upgrade];
            // Pays the price for the current level and stores the level lowered by one. Example:
            // upgrade 1 at level 2 costs price[1][1] = 15 and leaves level 1.
            GameData.upgradePoints -= price[upgrade][--j];
            GameData.upgradeLevels[upgrade] = j;
            GameData.save();
        }
    }
   
    /**
     * The title (text 210) sits at height / 40, and image 310 sits topGap below it, centred. Each
     * upgrade overlay is drawn at the same position as image 310. The points line goes directly
     * below the image and scrolls when it is too wide.
     */
    private void drawUpgradePanel(Gfx g)
    { 
        g.setFont(5);
        int titleY = Device.screenHeight() / 40;
        g.drawString(Text.get(210), Device.screenWidth() >> 1, titleY, 17);
        int h = titleY + topGap;
      
        g.setFont(4);
        int x = (Device.screenWidth() - Gfx.imageWidth(310)) >> 1;
        g.drawImage(310, x, h, 20);
      
        for (int i = 0; i < upgradeImageIds.length; i++)
        {
            // While blinkOn is false the selected upgrade's overlay is skipped, so it flashes. Each
            // overlay is tinted by levelTints for its level, so levelTints needs one entry for each level 0 to 4.
            if (i != selectedUpgrade || blinkOn)
            {
                g.tint = levelTints[GameData.upgradeLevels[i]];
                g.drawImage(upgradeImageIds[i], x, h, 20);
            }
        }            
      
        int textY = h + Gfx.imageHeight(310);
        // Resets the tint after the tinted overlays, so the points text is drawn untinted.
        g.tint = -1;

        // scroll the points line back and forth when it is wider than the screen
        if (marqueeLimit < 0)
        {      
            // marqueeLimit is the overflow in pixels. The value -1 means not measured yet, and 0 means
            // the line fits and stays put. It is measured once per MenuScreen instance. Example: a
            // 260-pixel line on a 240-pixel screen gives marqueeLimit 20. The text then slides from x 0
            // to x -20 by marqueeStep per frame, pausing over a second at each end.
            marqueeLimit = Gfx.stringWidth(4, Text.get(103) + " " + GameData.upgradePoints + " " + Text.get(104)) - Device.screenWidth();
            if (marqueeLimit < 0)
            {
                marqueeLimit = 0;    
            }
            else
            {
                lastScrollTime = System.currentTimeMillis();
                marqueeStep = Math.abs(marqueeStep);
            }
        }
        else if (marqueeLimit > 0 && System.currentTimeMillis() - lastScrollTime > 1000L)
        {
            // The sign of marqueeStep sets the direction: positive moves left toward -marqueeLimit,
            // negative moves back toward 0. Reaching either end clamps marqueeOffset, restarts the
            // pause timer lastScrollTime and flips the direction.
            marqueeOffset -= marqueeStep;          
            if (marqueeOffset >= 0)
            {
                marqueeOffset = 0;
                lastScrollTime = System.currentTimeMillis();
                marqueeStep = Math.abs(marqueeStep);  
            }
            else if (marqueeOffset <= -marqueeLimit)
            {
                marqueeOffset = -marqueeLimit;
                lastScrollTime = System.currentTimeMillis();
                marqueeStep = -Math.abs(marqueeStep);  
            }
        }
        // The points line is drawn at marqueeOffset, which stays 0 whenever the line fits the
        // screen.
        g.drawString(Text.get(103) + " " + GameData.upgradePoints + " " + Text.get(104), marqueeOffset, textY, 20);
    }
   
    /**
     * Header layouts follow the space buildItemList reserves: landscape puts title and image 310
     * on one row, screens 160 or shorter draw the title at y 0 with the image below, and taller
     * portrait screens stack title, topGap and image. y ends at the bottom of the header and
     * places the money line.
     */
    private void drawSummary(Gfx g)
    {
        int moneyAnchor = 16;
        // moneyAnchor is the vertical anchor for the money line: top by default, bottom in landscape.
        boolean landscape = isLandscape();
        g.setFont(5);
        int titleY = Device.screenHeight() / 40;
        int y;
        
        if (landscape)
        {
            g.drawImage(310, Device.screenWidth(), titleY, 24);
            g.drawString(Text.get(211), 0, titleY, 20);
            y = titleY + Math.max(topGap, Gfx.imageHeight(310));
            moneyAnchor = 32;
        }
        else if (Device.screenHeight() <= 160)
        {
            g.drawImage(310, Device.screenWidth() >> 1, titleY, 17);
            g.drawString(Text.get(211), Device.screenWidth() >> 1, 0, 17);
            y = titleY + Gfx.imageHeight(310);
        }
        else
        {
            g.drawString(Text.get(211), Device.screenWidth() >> 1, titleY, 17);
            int imageY = titleY + topGap;
            g.drawImage(310, Device.screenWidth() >> 1, imageY, 17);
            y = imageY + Gfx.imageHeight(310);
        }

        String moneyText = Text.get(41) + ": " + "$" + GameData.money;
        // The money line starts at the left edge of the centred image 310.
        int moneyX = (Device.screenWidth() - Gfx.imageWidth(310)) >> 1;
        g.setFont(4);
        g.drawString(moneyText, moneyX, y, moneyAnchor | 4);
    }
    
    /**
     * Layout example on a 240x320 screen: panelX = (240 - 160) >> 2 = 20 and panelY = (320 - 80)
     * >> 1 = 120. The 80x80 swatch panel sits at (20, 120), and the preview panel sits at x 240 -
     * 20 - 80 = 140.
     */
    private final void drawTabs(Gfx g, int colorIndex)
    { 
        // Lays out a swatch panel and a preview panel side by side with equal margins, plus two
        // smaller panels holding the other tab names.
        int panelX = (Device.screenWidth() - 80 - 80) >> 2;
        int panelY = (Device.screenHeight() - 80) >> 1;
        App.drawPanel(g, panelX, panelY, 80, 80);

        int secondY;
        int firstY;
        
        // Tab 2 puts both small panels above the swatch, tab 0 both below, and tab 1 one on each
        // side. Example: panelY 120 with a 10-pixel image 324 gives firstY 66 and secondY 214 for
        // tab 1.
        if (selectedTab == 2)
        {
            firstY = (secondY = panelY - 40 - Gfx.imageHeight(324) - 4) - 40 - 2;
        }
        else if (selectedTab == 0)
        {
            secondY = (firstY = panelY + 80 + Gfx.imageHeight(324) + 4) + 40 + 2;
        }
        else
        {
            firstY = panelY - 40 - Gfx.imageHeight(324) - 4;
            secondY = panelY + 80 + Gfx.imageHeight(324) + 4;
        }

        App.drawPanel(g, panelX, firstY, 80, 40);
        App.drawPanel(g, panelX, secondY, 80, 40);

        // The swatch is the border colour as a 40-pixel square with the inner colour as a 32-pixel
        // square inset by 4.
        g.fillStyle = 1;
        g.fillColor = colorPairs[colorIndex][1];
        g.fillRect(panelX + 20, panelY + 20, 40, 40);
        g.fillColor = colorPairs[colorIndex][0];
        g.fillRect(panelX + 20 + 4, panelY + 20 + 4, 32, 32);
        g.drawImage(328, panelX - 2, panelY + 40, 10);
        g.drawImage(329, panelX + 80 + 2, panelY + 40, 6);

        // The arrow above is hidden on tab 0 and the arrow below on tab 2, matching the up and
        // down keys, which stop there.
        if (selectedTab != 0)
        {
            g.drawImage(324, panelX + 40, panelY - 2, 33);
        }

        if (selectedTab != 2)
        {
            g.drawImage(325, panelX + 40, panelY + 80 + 2, 17);
        }
        
        g.setFont(3);
        int current;
        int first;
        int second;
        
        // current is the selected tab, and first and second are the other two tabs in ascending
        // order, placed in the small panels.
        if (selectedTab == 0)
        {
            current = 0;
            first = 1;
            second = 2;
        }
        else if (selectedTab == 1)
        {
            current = 1;
            first = 0;
            second = 2;
        }
        else
        {
            current = 2;
            first = 0;
            second = 1;
        }
        
        g.drawString(Text.get(tabLabels[first]), panelX + 40, firstY + 20, 3);
        g.drawString(Text.get(tabLabels[second]), panelX + 40, secondY + 20, 3);
        g.drawString(Text.get(tabLabels[current]), panelX + 40, panelY + 40, 3);

        int previewX = Device.screenWidth() - panelX - 80;
        App.drawPanel(g, previewX, panelY, 80, 80);
        // Preview frames are image ids 0 to 15, drawn with tint 0 and then reset to -1.
        g.tint = 0;
        g.drawImage(0 + previewFrame, previewX + 40, panelY + 40, 3);
        g.tint = -1;
        
        // Shown while the frame images are still being reloaded after a colour change.
        if (paletteDirty)
        {
            g.drawString(Text.get(110), previewX + 40, panelY + 2, 17);
        }
        
        g.setFont(3);
        int nameY = panelY + 82;
        g.drawString(Text.get(109) + ": ", previewX, nameY, 20);
        g.drawString(Text.get(colorNames[colorIndex]), previewX + 10, nameY + titleGap, 20);
        g.setFont(5);
        g.drawString(Text.get(209), Device.screenWidth() - 10, Device.screenHeight() / 40, 24);
    }
   
    /**
     * Draws a header only in campaignMode 0: title text 33, then a panel with 7-pixel margins
     * around the selected variant's image. rebuildMenu starts the screen 10 menu below this area.
     */
    private final void drawIconPanel(Gfx g)
    {
        if (campaignMode == 0)
        {
            int titleY = Device.screenHeight() / 40;
            g.setFont(5);
            g.drawString(Text.get(33), Device.screenWidth() >> 1, titleY, 17);
            int panelY = titleY + topGap;
            int image;
            
            if (kingdom == 0)
            {
                image = typeZeroImages[selectedVariant];
            }
            else
            {
                image = typeOneImages[selectedVariant];
            }

            App.drawPanel(g, 7, panelY, Device.screenWidth() - 7 - 7, Gfx.imageHeight(image) + 7 + 7);
            g.drawImage(image, Device.screenWidth() >> 1, panelY + 7, 17);
        }
    }
   
    // palette colour cycling after a colour change
    private void animateTick()
    {
        // One of the 16 frame images is reloaded per tick, starting after the frame shown when the
        // colour was applied. After 16 ticks each frame has been reloaded once, and the run stops
        // by clearing paletteDirty. Example: animBase 5 reloads 6 to 15, then 0 to 5.
        animStep++;
        // The release is done before the load, so each frame image is reloaded and reflects the
        // palette that restoreBlock changed.
        Gfx.releaseImage(0 + (animBase + animStep) % 16, 0);
        Gfx.loadImage(0 + (animBase + animStep) % 16, 0);
        if (animStep == 16)
        {
            paletteDirty = false;
            animStep = 0;
        }
    }

    /**
     * Switches to App.pendingScreen and then clears it, so a second call would pass null to
     * App.switchTo.
     */
    private static void resumePendingScreen()
    {
        App.switchTo(App.pendingScreen);
        App.pendingScreen = null;        
    }   

    /**
     * Acts on the confirm key. Screens 11 to 14 and 20 have their own handling, and every other
     * screen runs the selected item's action.
     */
    private final void confirmSelection()
    {
        switch (screenID)
        {         
            case 11:
            case 12:
            case 13:
                setScreen(10);
                return;
          
            case 14:
                // The tab and row are saved here because entering 15, 17 or 18 resets tabCursor, and
                // both back and a purchase return to 14. Owned items open 15, unaffordable ones
                // open 18, and the rest open the purchase confirmation 17.
                itemId = ShopData.tabItems[tabCursor][cursor];
                saved_cursor = cursor;
                saved_option = tabCursor;
                cost = ShopData.prices[ShopData.tabItems[tabCursor][cursor]];
                
                if (GameData.itemsOwned[ShopData.tabItems[tabCursor][cursor]] == 1)
                {
                    setScreen(15);
                    return;
                }
                if (cost > GameData.money)
                {
                    setScreen(18);
                    return;
                }
                setScreen(17);
                return;
          
            case 20:
                // The chosen variant fills selectedId and craftCount before returning to 10, and
                // setScreen(10) keeps them because campaignMode is 0.
                selectedVariant = cursor;
              
                if (kingdom == 0)
                {
                    selectedId = typeZeroIds[cursor];
                    craftCount = Levels.typeZeroLevels[cursor];
                }
                else
                {
                    selectedId = typeOneIds[cursor];
                    craftCount = Levels.typeOneLevels[cursor];
                }
              
                setScreen(10);
                return;
          
            default:
                // Screens without a selection ignore confirm. The row is saved for screens 1, 2, 5
                // and 10 before acting, so returning later restores it.
                if (menu.hasSelection())
                {
                    switch (screenID)
                    {
                        case 1:
                            cursor_main = cursor;
                            break;
                        case 2:
                            cursor_help = cursor;
                            break;
                        case 5:
                            cursor_settings = cursor;
                            break;
                        case 10:
                            cursor_shop = cursor;
                            break;
                        default:
                            break;
                    }
                    
                    // non-negative actions are screen ids
                    int action;
                    if ((action = menu.getItem(cursor).action) >= 0)
                    {
                        setScreen(action);
                        return;
                    }
                    
                    switch (action)
                    {
                        case -12:
                            // A failing store request is ignored and the application still exits.
                            try
                            {
                                try
                                {
                                    Device.platformRequest(Framework.storeUrl);
                                }
                                catch (Throwable e)
                                {}
                                Device.exit();
                                return;
                            }
                            catch (Exception e)
                            {
                                return;
                            }
                        case -9:
                            // On world 7 the campaign opens message screen 31 instead of the hub.
                            if (GameData.world != 7)
                            {
                                campaignMode = 1;
                                setScreen(10);
                                return;
                            }
                            setScreen(31);
                            return;
                        case -8:
                            // Both choices leave the campaign and open the variant picker, with
                            // kingdom choosing the type one or type zero tables.
                            kingdom = 1;
                            campaignMode = 0;
                            setScreen(20);
                            return;
                        case -7:
                            kingdom = 0;
                            campaignMode = 0;
                            setScreen(20);
                            return;
                        case -6:
                            // Resets GameData and saves at once, then rebuilds settings, whose
                            // cursor comes from cursor_settings.
                            GameData.reset();
                            GameData.save();
                            setScreen(5);
                            break;
                        case -5:
                            // Both answers to the sound prompt set music and sound together before
                            // resuming the pending screen.
                            App.audio.setMusicEnabled(false);
                            App.audio.soundEnabled = false;
                            resumePendingScreen();
                            return;
                        case -4:
                            App.audio.setMusicEnabled(true);
                            App.audio.soundEnabled = true;
                            resumePendingScreen();
                            return;
                        case -3:
                            // Leaves the menus for a GameScreen constructed with 2.
                            App.switchTo(new GameScreen(2));
                            return;
                        case -2:
                            Device.exit();
                            return;
                        case -1:
                            // A failing request for the games link is ignored and the application
                            // still exits.
                            try
                            {
                                try
                                {
                                    Device.platformRequest(Framework.moreGamesUrl);
                                }
                                catch (Throwable e)
                                {}
                                Device.exit();
                                return;
                            }
                            catch (Exception e)
                            {
                                return;
                            }
                        default:
                            break;
                    }
                }
                return;
        }
    }

    public final void pause()
    {
    }
   
    /**
     * Copies one palette section from palette colorIndex into the same offsets of
     * App.activePalette. Start and length come from App.paletteRanges[block_id]. It then sets paletteDirty
     * so the following ticks reload the frame images.
     */
    public static void restoreBlock(int block_id, int colorIndex)
    {
        final int start = App.paletteRanges[block_id][0];
        final int length = App.paletteRanges[block_id][1];
        System.arraycopy(App.palettes[colorIndex], start, App.activePalette, start, length);
        paletteDirty = true;
    }
   
    /**
     * Saves first, then swaps the palette section and records the current frame as the start of
     * the reload run. previewTime restarts, so the next frame step is a full 100 ms away.
     */
    private void applyColor(int block_id, int colorIndex)
    {           
        GameData.save();        
        restoreBlock(block_id, colorIndex);
        animBase = previewFrame;
        animStep = 0;
        previewTime = 0;
    }
}
