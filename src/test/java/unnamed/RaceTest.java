package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** The race (Arena) reached through the menus: driving, the pause menu, the end of a championship race; the tracks. */
public class RaceTest {
    private Emulator emu;

    @After
    public void stop() {
        emu.close();
    }

    @Test
    public void freeArenaLoadsCountsDownAndDrivesByTheKeys() throws Exception {
        startRace(false);
        Object player = craft(0);
        int y = centreY(player);
        emu.keyDown(Emulator.UP);
        Thread.sleep(1000);
        // UP lifts the forward cap from speedCap to boostCap: the craft drives faster than its cap.
        assertTrue((Integer) field(player, "speed") > (Integer) field(player, "speedCap"));
        emu.keyUp(Emulator.UP);
        assertTrue("the craft drives", centreY(player) - y > 20);
        emu.keyDown(Emulator.LEFT);
        Thread.sleep(500);
        emu.keyUp(Emulator.LEFT);
        assertNotEquals(90, (Integer) field(player, "heading") >> 10);
    }

    @Test
    public void wallHitOfTheLastFrameHoldsBackThrust() throws Exception {
        Object player = pausedPlayer();
        set(player, "speed", 0);
        set(player, "sideSpeed", 0);
        set(player, "prevFrontHit", true);
        player.getClass().getMethod("update", int.class).invoke(player, 50);
        assertEquals(0, field(player, "speed"));
    }

    @Test
    public void aiDoesNotCountASpawnFarUpLeftAsNear() throws Exception {
        pausedPlayer();
        Object track = Emulator.get("GameContext", "arena", "track");
        // A power-up in slot 0 on tile 1,1, up and to the left of every craft.
        ((int[][]) field(track, "powerupPositions"))[0] = new int[] {72 << 10, 72 << 10, 0, 0, 0, 0};
        set(track, "activePowerups", 1);
        Object ai = ((Object[]) Emulator.get("GameContext", "arena", "selectors"))[0];
        Method near = ai.getClass().getDeclaredMethod("hasNearbyPowerup");
        near.setAccessible(true);
        assertFalse((Boolean) near.invoke(ai));
    }

    @Test
    public void pauseMenuResumesAndLeavesTheRaceAfterItsPrompt() throws Exception {
        startRace(false);
        emu.press(Emulator.SOFT2);
        assertEquals(7, arena("state"));
        assertEquals(0, pauseMenuState());
        emu.press(Emulator.FIRE); // Continue
        assertEquals(5, arena("state"));
        emu.press(Emulator.SOFT2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE); // Main menu
        assertEquals(2, pauseMenuState());
        emu.press(Emulator.UP);
        emu.press(Emulator.FIRE); // Yes
        Emulator.waitForMenu(1, 10);
        assertEquals(Boolean.TRUE, Emulator.get("Arena", "raceLeft"));
    }

    @Test
    public void championshipRaceEndsWithTheStandingsInEliminationOrder() throws Exception {
        startRace(true);
        int money = (Integer) Emulator.get("SaveData", "money");
        // Enemies wrecked in the order 2, 3, 1: the last one wrecked places best after the player.
        for (int k : new int[] {2, 3, 1}) {
            craft(k).getClass().getMethod("explode").invoke(craft(k));
            Emulator.waitFor("craft " + k + " out", 5, () -> ((boolean[]) Emulator.get("GameContext", "arena", "eliminated"))[k]);
        }
        Emulator.waitFor("race over", 5, () -> (Boolean) Emulator.get("GameContext", "arena", "raceOver"));
        Thread.sleep(5300);
        emu.press(Emulator.FIRE); // 5 s after the end, fire closes the race
        Emulator.waitForMenu(21, 10);
        Object list = Emulator.get("GameContext", "mainMenu", "listView", "list");
        int[] order = {0, 1, 3, 2};
        for (int place = 0; place < order.length; place++) {
            Object row = list.getClass().getMethod("getItem", int.class).invoke(list, place + 1);
            String name = (String) Emulator.type("StringTable").getMethod("getString", int.class).invoke(null, 68 + order[place]);
            assertEquals((place + 1) + ". " + name, field(row, "text"));
        }
        // Race points 5, 4, 3, 2 by place, booked per craft in stage 0 and in the totals row 7.
        int[] points = (int[]) Emulator.get("SaveData", "points");
        assertEquals(5, points[0]);
        assertEquals(4, points[1]);
        assertEquals(2, points[2]);
        assertEquals(3, points[3]);
        assertEquals(5, points[7 * 8]);
        assertEquals(money + 500, Emulator.get("SaveData", "money"));
        // The win's prize shows over the standings; select closes it, then goes on to the stage points.
        assertEquals("$500", Emulator.get("GameContext", "mainMenu", "selectedHint"));
        emu.press(Emulator.FIRE);
        assertEquals(null, Emulator.get("GameContext", "mainMenu", "selectedHint"));
        assertEquals(Boolean.FALSE, Emulator.get("GameContext", "mainMenu", "showStandings"));
        emu.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.get("GameContext", "mainMenu", "showStandings"));
    }

    @Test
    public void everyTrackLoadsWithStartsOnFloorAndWallsBlocking() throws Throwable {
        emu = Emulator.start(Collections.<String, String>emptyMap(), null);
        Emulator.waitForMenu(23, 20);
        Class<?> type = Emulator.type("TileMap");
        int[][] walls = (int[][]) Emulator.get("GameTables", "wallTable");
        // A method handle: past a few calls, Method.invoke makes an accessor the MIDlet class loader refuses.
        MethodHandle blocked = MethodHandles.publicLookup().unreflect(type.getMethod("isBlocked", int.class, int.class));
        for (int level = 0; level < 7; level++) {
            Object map = type.getConstructor(int.class, Emulator.type("Arena")).newInstance(level, null);
            int w = (Integer) field(map, "mapWidth");
            int h = (Integer) field(map, "mapHeight");
            int[] types = (int[]) field(map, "tileTypes");
            int[] ids = (int[]) field(map, "tileIds");
            // isBlocked is true off the map and on solid and wall tiles.
            assertTrue((boolean) blocked.invoke(map, -100 << 10, 24 << 10));
            assertTrue((boolean) blocked.invoke(map, 24 << 10, (h * 48 + 10) << 10));
            for (int i = 0; i < w * h; i++) {
                int t = types[ids[i]];
                if (t <= 5) {
                    String at = "level " + level + " tile " + i % w + "," + i / w;
                    assertEquals(at, t != 1, (boolean) blocked.invoke(map, (i % w * 48 + 24) << 10, (i / w * 48 + 24) << 10));
                    if (t >= 2) { // a wall's slope gives the bounce its direction
                        assertEquals(at, walls[t][0], field(map, "slope"));
                    }
                }
            }
            int[] x = (int[]) field(map, "spawnX");
            int[] y = (int[]) field(map, "spawnY");
            for (int i = 0; i < x.length; i++) {
                assertFalse("level " + level + " start " + i, (boolean) blocked.invoke(map, x[i], y[i]));
            }
            int points = ((int[]) field(map, "pathPointCount"))[0];
            assertTrue("level " + level + " starts and checkpoint pairs", x.length > 0 && points >= 2 && points % 2 == 0);
        }
    }

    /** Main menu, play, then the free arena's first track or the championship, then start; waits for the race. */
    private void startRace(boolean championship) throws Exception {
        emu = Emulator.start(Collections.<String, String>emptyMap(), null);
        Emulator.waitForMenu(23, 20);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE); // sound off
        Emulator.waitForMenu(1, 20);
        emu.press(Emulator.FIRE);
        Emulator.waitForMenu(2, 5);
        if (championship) {
            emu.press(Emulator.DOWN);
            emu.press(Emulator.DOWN);
            emu.press(Emulator.FIRE);
        } else {
            emu.press(Emulator.FIRE);
            Emulator.waitForMenu(20, 5);
            emu.press(Emulator.FIRE);
        }
        Emulator.waitForMenu(10, 5);
        emu.press(Emulator.FIRE); // start
        Emulator.waitFor("race", 10, () -> Emulator.get("GameContext", "currentScreen") == Emulator.get("GameContext", "arena"));
        Emulator.waitFor("countdown over", 8, () -> arena("state") == 5);
    }

    /** Starts the free arena and pauses it, so that only the test moves the crafts. */
    private Object pausedPlayer() throws Exception {
        startRace(false);
        emu.press(Emulator.SOFT2);
        return craft(0);
    }

    private static int arena(String name) throws Exception {
        return (Integer) Emulator.get("GameContext", "arena", name);
    }

    private static int pauseMenuState() throws Exception {
        return (Integer) Emulator.get("GameContext", "arena", "menu", "state");
    }

    private static Object craft(int i) throws Exception {
        return ((Object[]) Emulator.get("GameContext", "arena", "crafts"))[i];
    }

    private static int centreY(Object craft) throws Exception {
        return ((Integer) field(craft, "frontY") + (Integer) field(craft, "rearY")) >> 11;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
