/*
 * Holds the player's progress in static fields and persists it as one resource record, id 77,
 * written as a flat run of ints with DataOutputStream. load restores the record when it exists and
 * otherwise, or when reading fails, installs the defaults from reset and writes them back. Every
 * path through reset or load ends by applying the three color choices through MainMenu.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
    public static int[] points;
    public static int stage;
    public static int race;
    public static int[] powerups;
    public static int money;
    public static int[] savedDamage;
    public static int level;
    public static int credits;

    /**
     * Restores the defaults for a new player and pushes the palette picks to MainMenu.
     */
    public static void reset() {
        // points holds 8 entries per craft slot; its length follows GameTables.maxCrafts, so the
        // record length changes with it.
        SaveData.points = new int[8 * GameTables.maxCrafts];
        for (int i = 0; i < GameTables.maxCrafts; ++i) {
            SaveData.points[i] = 0;
        }
        SaveData.powerups = new int[14];
        for (int i = 0; i < 14; ++i) {
            SaveData.powerups[i] = 0;
        }
        for (int i = 0; i < 8 * GameTables.maxCrafts; ++i) {
            SaveData.points[i] = 0;
        }
        SaveData.race = 0;
        SaveData.stage = 0;
        SaveData.level = 0;
        SaveData.savedDamage = new int[8];
        for (int i = 0; i < 8; ++i) {
            SaveData.savedDamage[i] = 0;
        }
        SaveData.credits = 120;
        SaveData.money = 0;
        MainMenu.bodyColor = 5;
        MainMenu.stripeColor = 4;
        MainMenu.trimColor = 4;
        applySettings();
    }

    /**
     * Record layout: points, 14 power-ups, 8 saved damage levels, then eight single ints.
     * load() reads the same order, so both must change together.
     */
    public static void save() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Any IOException is swallowed, so a failed save is not reported to the caller.
        try {
            for (int i = 0; i < 8 * GameTables.maxCrafts; ++i) {
                dataOutputStream.writeInt(SaveData.points[i]);
            }
            for (int i = 0; i < 14; ++i) {
                dataOutputStream.writeInt(SaveData.powerups[i]);
            }
            for (int i = 0; i < 8; ++i) {
                dataOutputStream.writeInt(SaveData.savedDamage[i]);
            }
            dataOutputStream.writeInt(SaveData.race);
            dataOutputStream.writeInt(SaveData.stage);
            dataOutputStream.writeInt(SaveData.money);
            dataOutputStream.writeInt(SaveData.level);
            dataOutputStream.writeInt(SaveData.credits);
            dataOutputStream.writeInt(MainMenu.bodyColor);
            dataOutputStream.writeInt(MainMenu.stripeColor);
            dataOutputStream.writeInt(MainMenu.trimColor);
            // flush pushes any bytes still buffered in the DataOutputStream into the byte array
            // before it is copied out.
            dataOutputStream.flush();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Written under the same id load reads.
            Resources.writeResource(77, byteArray, null);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    public static void load() {
        final byte[] readRecord;
        // A missing record is treated as a first run: defaults are set and stored at once.
        if ((readRecord = Resources.readResource(77)) == null) {
            reset();
            save();
            return;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readRecord);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // The arrays are filled in place, so reset() must have allocated them with the current
            // maxCrafts first.
            for (int i = 0; i < 8 * GameTables.maxCrafts; ++i) {
                SaveData.points[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < 14; ++i) {
                SaveData.powerups[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < 8; ++i) {
                SaveData.savedDamage[i] = dataInputStream.readInt();
            }
            SaveData.race = dataInputStream.readInt();
            SaveData.stage = dataInputStream.readInt();
            SaveData.money = dataInputStream.readInt();
            SaveData.level = dataInputStream.readInt();
            SaveData.credits = dataInputStream.readInt();
            MainMenu.bodyColor = dataInputStream.readInt();
            MainMenu.stripeColor = dataInputStream.readInt();
            MainMenu.trimColor = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
            System.gc();
        } catch (IOException ex) {
            // readInt throws EOFException on a record that is too short, for example one written
            // with a smaller maxCrafts, and that case falls back to defaults, discarding the
            // fields already read.
            reset();
            save();
        }
        // Reached after both a successful read and the fallback.
        applySettings();
    }

    /**
     * Applies body, stripe and trim colors to slots 0, 1 and 2.
     */
    private static void applySettings() {
        MainMenu.applyColor(0, MainMenu.bodyColor);
        MainMenu.applyColor(1, MainMenu.stripeColor);
        MainMenu.applyColor(2, MainMenu.trimColor);
    }
}
