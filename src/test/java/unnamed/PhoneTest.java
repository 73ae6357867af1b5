/*
 * Checks what the game hands to the emulated phone and reads back from it. The chosen craft colour
 * is written to a record store and restored after a restart on the same store. Pause and resume go
 * through MIDletBridge's MIDlet access. App properties turn on the language picker and the extra
 * upsell and demo menu items. Each test starts its own emulator, and @After closes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/** What the game hands to the phone: record stores, pause and resume, app properties. */
public class PhoneTest {
    private Emulator emu;

    @After
    public void stop() {
        if (emu != null) {
            emu.close();
        }
    }

    /**
     * Looks up a string of the game's loaded string table by index.
     */
    private static String string(int id) throws Exception {
        return ((String[]) Emulator.get("StringTable", "strings"))[id];
    }

    @Test
    public void colourPickIsSavedAndRestoredAfterRestart() throws Exception {
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        emu = Emulator.startToMainMenu(Collections.<String, String>emptyMap(), rms);
        // play, free arena, first track, down to colours, next colour of row 0
        int[] keys = {Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.RIGHT};
        for (int k : keys) {
            emu.press(k);
            // The pause gives the game time to handle each key before the next one.
            Thread.sleep(200);
        }
        assertEquals(11, Emulator.menuState());
        // One RIGHT moves the body colour from the first entry to 6.
        assertEquals(6, Emulator.get("MainMenu", "bodyColor"));
        emu.close();

        emu = Emulator.startToMainMenu(Collections.<String, String>emptyMap(), rms);
        assertEquals(6, Emulator.get("MainMenu", "bodyColor"));
        // After the restart, palette entry 6 has been copied into the live buffer, so the saved
        // colour was applied and not only stored.
        byte[] palette = (byte[]) ((Object[]) Emulator.get("GameContext", "paletteData"))[6];
        byte[] buffer = (byte[]) Emulator.get("GameContext", "paletteBuffer");
        assertEquals(palette[5], buffer[5]);
    }

    @Test
    public void pauseShowsMessageUntilAKeyResumes() throws Exception {
        emu = Emulator.startToMainMenu(Collections.<String, String>emptyMap(), null);
        // pauseApp alone sets the suspended flag.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) Emulator.get("Screen", "suspended"));
        MIDletBridge.getMIDletAccess().startApp();
        // Once resumed, the game draws the pause message, detected here by one screen pixel taking
        // a set colour.
        Emulator.waitFor("pause message", 5, () -> Emulator.pixel(2, 110) == 0x40007F);
        // Any key clears the pause, and the menu underneath is unchanged.
        emu.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("Screen", "suspended"));
        assertEquals(1, Emulator.menuState());
    }

    @Test
    public void localePickerOpensTheGameInTheChosenLanguage() throws Exception {
        // The multi-locale property makes the game start with its language picker instead of a
        // single locale.
        emu = Emulator.start(Collections.singletonMap("Glu-Locale", "multi"), null);
        assertEquals(Boolean.FALSE, Emulator.get("vallevel.Framework", "singleLocale"));
        // The second language is German: the chosen locale becomes "de" and string 2 turns into
        // its German text.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        Emulator.waitForMenu(23, 20);
        assertEquals("de", Emulator.get("vallevel.Framework", "chosenLocale"));
        assertEquals("Spielen", string(2));
    }

    @Test
    public void upsellItemOpensItsLink() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("Glu-Upsell-Enabled", "true");
        props.put("Glu-Upsell-URL", "http://localhost/upsell");
        emu = Emulator.startToMainMenu(props, null);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        // Picking the upsell item opens its link and ends the game; Emulator records the requested
        // URL.
        Emulator.waitFor("quit", 5, () -> !Emulator.gameRunning());
        assertEquals("http://localhost/upsell", Emulator.requestedUrl);
    }

    @Test
    public void demoShowsItsLimitsAndLocksTheTrackPick() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("Glu-Demo-Enabled", "true");
        props.put("Glu-Demo-URL", "http://localhost/demo");
        props.put("ms-demoLevels", "true");
        emu = Emulator.startToMainMenu(props, null);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        // The demo item first shows its limits screen, state 26.
        Emulator.waitForMenu(26, 5);
        emu.press(Emulator.FIRE);
        Emulator.waitForMenu(2, 5);
        emu.press(Emulator.FIRE);
        Emulator.waitForMenu(20, 5);
        emu.press(Emulator.RIGHT);
        // In demo mode RIGHT leaves the track cursor on 0, so only the first track can be picked.
        assertEquals(0, Emulator.get("GameContext", "mainMenu", "cursor"));
    }
}
