/*
 * Drives the front-end menus with key presses, starting from the main menu. Tests check the
 * reached state through Emulator.menuState and read or set game fields by reflective field paths
 * through Emulator.get and Emulator.set. Each test starts its own emulator in emu, and the @After
 * method closes whatever is left there. Two tests pass one MemoryRecordStoreManager to two starts,
 * so data saved before a restart is read back after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The front-end menu jobs (MainMenu), each driven by keys from the main menu. */
public class MenuTest {
    /**
     * Key codes as Emulator defines them; BACK is the second soft key.
     */
    private static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT,
            RIGHT = Emulator.RIGHT, BACK = Emulator.SOFT2;
    /**
     * No app properties, which leaves optional features such as the cheat off.
     */
    private static final Map<String, String> NONE = Collections.emptyMap();
    private Emulator emu;

    @After
    public void stop() {
        // emu is null when a test has already closed it and cleared the field, as the cheat test
        // does.
        if (emu != null) {
            emu.close();
        }
    }

    private void keys(int... codes) throws Exception {
        for (int k : codes) {
            emu.press(k);
        }
    }

    /**
     * Reads a field of GameContext's mainMenu object.
     */
    private static Object menu(String field) throws Exception {
        return Emulator.get("GameContext", "mainMenu", field);
    }

    private static int save(String field) throws Exception {
        return (Integer) Emulator.get("SaveData", field);
    }

    private static int[] saveArray(String field) throws Exception {
        return (int[]) Emulator.get("SaveData", field);
    }

    /** Play, free arena, first track, down past colours to the shop. */
    private void toShop() throws Exception {
        // Shop state 14 is asserted here, so every caller starts its own checks from the shop.
        keys(FIRE, FIRE, FIRE, DOWN, DOWN, FIRE);
        assertEquals(14, Emulator.menuState());
    }

    @Test
    public void soundOptionSwitchesSoundAndIsShownWhenOptionsReopen() throws Exception {
        emu = Emulator.startToMainMenu(NONE, null);
        keys(DOWN, FIRE);
        assertEquals(5, Emulator.menuState());
        keys(LEFT);
        assertFalse((Boolean) Emulator.get("GameContext", "sound", "soundEnabled"));
        keys(BACK, FIRE);
        assertEquals(5, Emulator.menuState());
        // Reopening the options shows the switched-off sound as index 0 of the form's first item.
        Object selector = menu("currentForm").getClass().getMethod("getItem", int.class).invoke(menu("currentForm"), 0);
        assertEquals(0, selector.getClass().getField("selectedIndex").get(selector));
        keys(RIGHT);
        assertTrue((Boolean) Emulator.get("GameContext", "sound", "soundEnabled"));
    }

    @Test
    public void resetAsksAndYesWipesTheSavedProgress() throws Exception {
        // The in-memory store outlives the emulator, so the second start below sees what the first
        // one saved.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        emu = Emulator.startToMainMenu(NONE, rms);
        Emulator.set("SaveData", "money", 900);
        Emulator.set("SaveData", "credits", 7);
        Emulator.set("SaveData", "stage", 3);
        saveArray("points")[0] = 5;
        saveArray("powerups")[0] = 1;
        // save is static, so it is invoked with a null receiver; the values above become the
        // stored progress that reset must wipe.
        Emulator.type("SaveData").getMethod("save").invoke(null);
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(30, Emulator.menuState());
        keys(FIRE); // No, the focused default
        assertEquals(5, Emulator.menuState());
        assertEquals(900, save("money"));
        keys(FIRE, UP, FIRE); // reset again, Yes
        assertEquals(5, Emulator.menuState());
        emu.close();
        // The new start reads the store afresh, so the values below prove that Yes rewrote the
        // store itself. Credits come back as 120, not 0.
        emu = Emulator.startToMainMenu(NONE, rms);
        assertEquals(0, save("money"));
        assertEquals(120, save("credits"));
        assertEquals(0, save("stage"));
        assertEquals(0, saveArray("points")[0]);
        assertEquals(0, saveArray("powerups")[0]);
    }

    @Test
    public void helpPagesTurnBothWaysAndAboutShows() throws Exception {
        emu = Emulator.startToMainMenu(NONE, null);
        keys(DOWN, DOWN, FIRE);
        // Help page states in order; the repeated 25 shows that RIGHT on the last page stays put.
        int[] pages = {3, 8, 24, 25, 25};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], Emulator.menuState());
            keys(RIGHT);
        }
        // The walk back starts one from the end because the extra RIGHT left the menu on page 25.
        for (int i = pages.length - 2; i >= 0; i--) {
            assertEquals(pages[i], Emulator.menuState());
            keys(LEFT);
        }
        // LEFT on the first page also stays put.
        assertEquals(3, Emulator.menuState());
        // From help, BACK and then the next main-menu item opens state 9; BACK from there returns
        // to the main menu, state 1.
        keys(BACK, DOWN, FIRE);
        assertEquals(9, Emulator.menuState());
        keys(BACK);
        assertEquals(1, Emulator.menuState());
    }

    @Test
    public void trackPickLeadsToPreRaceWithThatTrack() throws Exception {
        emu = Emulator.startToMainMenu(NONE, null);
        keys(FIRE, FIRE);
        assertEquals(20, Emulator.menuState());
        keys(RIGHT, FIRE);
        assertEquals(10, Emulator.menuState());
        assertEquals(4, menu("level")); // second free-arena track
        // The craft count comes from Arena's per-slot table at index 1, the slot the cursor is on.
        assertEquals(((int[]) Emulator.get("Arena", "arenaSlotCrafts"))[1], menu("craftCount"));
        keys(BACK);
        assertEquals(20, Emulator.menuState());
        // BACK keeps the cursor on the track that was picked.
        assertEquals(1, menu("cursor"));
    }

    @Test
    public void shopBuysWhatTheMoneyCoversAndRefusesTheRest() throws Exception {
        emu = Emulator.startToMainMenu(NONE, null);
        int[] prices = (int[]) Emulator.get("GameTables", "itemPrices");
        int first = ((int[][]) Emulator.get("GameTables", "shopGroups"))[0][0];
        // Money is set to the first item's price plus 50, so exactly 50 must remain after buying
        // it.
        Emulator.set("SaveData", "money", prices[first] + 50);
        toShop();
        keys(FIRE);
        assertEquals(17, Emulator.menuState());
        keys(FIRE);
        assertEquals(14, Emulator.menuState());
        assertEquals(50, save("money"));
        assertEquals(1, saveArray("powerups")[first]);
        keys(FIRE);
        assertEquals(15, Emulator.menuState()); // owned: details only
        // The next item is not bought: the state goes to 18 and the 50 stays.
        keys(BACK, DOWN, FIRE);
        assertEquals(18, Emulator.menuState());
        assertEquals(50, save("money"));
    }

    @Test
    public void upgradesBuyADamageLevelDownWithCredits() throws Exception {
        emu = Emulator.startToMainMenu(NONE, null);
        // Craft 0 starts at damage level 2, so one upgrade lowers it to 1.
        saveArray("savedDamage")[0] = 2;
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(10, Emulator.menuState());
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(19, Emulator.menuState());
        keys(FIRE);
        assertEquals(1, saveArray("savedDamage")[0]);
        // One upgrade leaves 115 credits; with only 4 credits the second FIRE changes neither
        // damage nor credits.
        assertEquals(115, save("credits"));
        Emulator.set("SaveData", "credits", 4);
        keys(FIRE);
        assertEquals(1, saveArray("savedDamage")[0]);
        assertEquals(4, save("credits"));
    }

    @Test
    public void championshipAtLastStageShowsItsEnd() throws Exception {
        emu = Emulator.startToMainMenu(NONE, null);
        // Stage 7 before entering the championship leads to state 31 instead of the pre-race
        // screen.
        Emulator.set("SaveData", "stage", 7);
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(31, Emulator.menuState());
        keys(FIRE);
        assertEquals(2, Emulator.menuState());
    }

    @Test
    public void cheatSequenceGivesShopMoneyOnlyWhenEnabled() throws Exception {
        for (boolean enabled : new boolean[] {false, true}) {
            emu = Emulator.startToMainMenu(enabled ? Collections.singletonMap("Glu-Cheat-Enabled", "true") : NONE, null);
            // Characters are pressed as their key codes; this digit sequence turns the cheat on
            // only when the property allows it.
            keys('1', '3', '3', '1', '3');
            assertEquals(enabled, Emulator.get("GameContext", "cheatActive"));
            toShop();
            // '0' in the shop adds 1000 money while the cheat is active.
            keys('0');
            assertEquals(enabled ? 1000 : 0, save("money"));
            emu.close();
            // Clearing emu keeps @After from closing this emulator a second time.
            emu = null;
        }
    }
}
