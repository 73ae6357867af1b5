/*
 * Runs the game from launch: the sound prompt (state 23), then the splash screen and the main menu
 * (state 1). It also covers quitting from the main menu, where the back key asks first and the
 * confirmation stops the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Emulator emu;

    @After
    public void stop() {
        emu.close();
    }

    @Test
    public void startRunsLoaderSoundPromptSplashAndMainMenu() throws Exception {
        emu = Emulator.start(Collections.<String, String>emptyMap(), null);
        Emulator.waitForMenu(23, 20);
        // The first choice of the sound prompt turns sound on.
        emu.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("GameContext", "sound", "soundEnabled"));
        Emulator.waitFor("splash", 5, () -> Emulator.screen().equals("SplashScreen"));
        Emulator.waitForMenu(1, 20);
    }

    @Test
    public void backOnMainMenuAsksThenQuits() throws Exception {
        emu = Emulator.start(Collections.<String, String>emptyMap(), null);
        Emulator.waitForMenu(23, 20);
        emu.press(Emulator.DOWN);
        // The second choice turns sound off.
        emu.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("GameContext", "sound", "soundEnabled"));
        Emulator.waitForMenu(1, 20);
        emu.press(Emulator.SOFT2);
        // Back on the main menu opens the confirmation, state 6; UP and then FIRE choose the item
        // that quits.
        Emulator.waitForMenu(6, 5);
        emu.press(Emulator.UP);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("quit", 5, () -> !Emulator.gameRunning());
    }
}
