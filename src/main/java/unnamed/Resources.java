/*
 * Static registry that init fills once from /resources.dat and that every other method relies on.
 * The file holds resource names, sections passed to Painter, SoundManager and StringTable, the
 * locale keys and names, and an optional table of resource ids and flags. Reads for an id try a
 * record store first when the id is writable. After that they try a locale-suffixed class-path
 * file, then a locale folder, then the bare name. Writes go to record 1 of a store named after the
 * resource. Screen.yieldBefore and Screen.yieldAfter bracket each I/O step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import vallevel.Framework;

public final class Resources {
    private static MIDlet midlet;
    /**
     * Index into localeKeys chosen by setLocale; it is used when a null locale is passed to the
     * name builders.
     */
    private static int currentLocaleIndex;
    private static String[] resourceNames;
    private static String[] localeKeys;
    private static String[] localeNames;

    private static int resourceCount;
    private static short[] resourceIds;
    private static short[] resourceFlags;
    private static String[] resourcePaths;

    /**
     * Reads a string stored as one unsigned length byte (0 to 255) followed by that many bytes,
     * decoded with the platform default charset.
     */
    private static String readString(DataInputStream in) throws IOException {
        Screen.yieldBefore();
        int len = in.readUnsignedByte();
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        Screen.yieldAfter();
        return new String(bytes, 0, bytes.length);
    }

    /**
     * The sections must be read in this order, because each loader consumes its own bytes from the
     * same stream. Any exception ends loading silently and leaves later fields as they were; the
     * stream is closed in every case.
     */
    public static void init(MIDlet app) {
        Screen.yieldBefore();
        midlet = app;

        InputStream inputStream = getResourceStream("/resources.dat");
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        Framework.yieldThread();

        try {
            try {
                // Three header bytes are skipped
                dataInputStream.readUnsignedByte();
                dataInputStream.readUnsignedByte();
                dataInputStream.readUnsignedByte();

                int count = dataInputStream.readUnsignedShort();
                resourceNames = new String[count];
                for (int i = 0; i < count; i++) {
                    resourceNames[i] = readString(dataInputStream);
                }

                Framework.yieldThread();
                Painter.load(dataInputStream);

                Framework.yieldThread();
                SoundManager.load(dataInputStream);

                Framework.yieldThread();
                StringTable.readHeader(dataInputStream);

                Framework.yieldThread();
                // A two-byte field before the locale count is read and discarded.
                dataInputStream.readUnsignedShort();
                count = dataInputStream.readUnsignedByte();
                localeKeys = new String[count];
                localeNames = new String[count];

                for (int i = 0; i < count; i++) {
                    localeKeys[i] = readString(dataInputStream);
                    // Names use readUTF, a two-byte length followed by modified UTF-8, unlike the
                    // one-byte-length keys.
                    localeNames[i] = dataInputStream.readUTF();
                }

                Framework.yieldThread();
                try {
                    // A file that ends before this table counts as having no table: resourceCount
                    // is set to 0, so no id is found and none is writable.
                    resourceCount = dataInputStream.readShort();
                    if (resourceCount > 0) {
                        resourceIds = new short[resourceCount];
                        resourceFlags = new short[resourceCount];
                        resourcePaths = new String[resourceCount];

                        for (int i = 0; i < resourceCount; i++) {
                            resourceIds[i] = dataInputStream.readShort();
                            resourceFlags[i] = dataInputStream.readShort();
                            // The flags are sign-extended shorts, so this mask is nonzero exactly
                            // when the short is negative; only those entries carry a path string.
                            if ((resourceFlags[i] & 0xFFFF8000) != 0) {
                                resourcePaths[i] = readString(dataInputStream);
                            }
                        }
                    }
                } catch (EOFException eofException) {
                    resourceCount = 0;
                }
            } finally {
                closeStream(dataInputStream);
            }
        } catch (Exception ignored) {
        }
        Screen.yieldAfter();
    }

    /**
     * Linear search over the id table; it also returns -1 when init read no table.
     */
    private static int findIndex(int id) {
        for (int i = 0; i < resourceCount; i++) {
            if (resourceIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A resource is writable when either of the two low flag bits is set; unknown ids are never
     * writable.
     */
    public static boolean isWritable(int id) {
        int idx = findIndex(id);
        if (idx < 0) {
            return false;
        }
        if ((resourceFlags[idx] & 3) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a locale key without changing the current locale. It tries the Locale and
     * Force-Locale app properties, then microedition.locale. An unmatched value such as "en-US" is
     * retried as "en", and anything still unmatched gives the first key, so at least one key must
     * exist.
     */
    public static String getLocale() {
        String locale = null;
        try {
            locale = midlet.getAppProperty("Locale");
            if (locale == null) {
                locale = midlet.getAppProperty("Force-Locale");
            }
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception ignored) {
        }
        if (locale == null) {
            locale = "no locale";
        }
        int index = indexOfKey(locale);
        if (index < 0) {
            int dash = locale.indexOf('-');
            if (dash >= 0) {
                locale = locale.substring(0, dash);
                index = indexOfKey(locale);
            }
        }
        if (index < 0) {
            index = 0;
        }
        return localeKeys[index];
    }

    private static String getCurrentKey() {
        return localeKeys[currentLocaleIndex];
    }

    /**
     * An unknown key leaves the current locale unchanged and returns false.
     */
    public static boolean setLocale(String locale) {
        int index = indexOfKey(locale);
        if (index >= 0) {
            currentLocaleIndex = index;
            return true;
        }
        return false;
    }

    /**
     * Returns a copy, so callers cannot change the stored keys.
     */
    public static String[] getLocaleKeys() {
        String[] copy = new String[localeKeys.length];
        System.arraycopy(localeKeys, 0, copy, 0, localeKeys.length);
        return copy;
    }

    /**
     * Falls back to the key itself when it is not a known locale.
     */
    public static String getLocaleName(String key) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return localeNames[index];
        }
        return key;
    }

    public static final void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries the store for the given or current locale, then the store with no locale suffix;
     * returns null when neither exists.
     */
    private static Object openStore(int id, String locale) {
        String storeName = buildStoreName(id, locale == null ? getCurrentKey() : locale);
        Screen.yieldBefore();
        RecordStore result = openRecordStore(storeName);
        if (result == null) {
            storeName = buildStoreName(id, null);
            result = openRecordStore(storeName);
        }
        Screen.yieldAfter();
        return result;
    }

    private static Object openResource(int id, String locale) {
        return openStream(resourceNames[id], locale);
    }

    /**
     * Tries "name_locale.ext" first and then a locale folder; for "/lvl/map.dat" and "en", these
     * are "/lvl/map_en.dat" and "/lvl/en/map.dat".
     */
    private static Object openStream(String name, String locale) {
        String localizedName = buildLocalizedName(name, locale);
        InputStream stream = getResourceStream(localizedName);
        if (stream == null) {
            localizedName = buildPath(name, locale);
            stream = getResourceStream(localizedName);
        }
        return stream;
    }

    private static Object openStreamByIndex(int index) {
        return openStreamByName(resourceNames[index]);
    }

    private static Object openStreamByName(String name) {
        return getResourceStream(name);
    }

    /**
     * Tries a record store when the id is writable, then the localized class-path files. Only when
     * no locale was asked for does it fall back to the bare resource name. The result is a
     * RecordStore, an InputStream or null.
     */
    private static Object openBestResource(int id, String locale) {
        Screen.yieldBefore();
        Object result = null;
        if (isWritable(id) && (result = openStore(id, locale)) != null) {
            Screen.yieldAfter();
            return result;
        }
        if ((result = openResource(id, locale)) != null) {
            Screen.yieldAfter();
            return result;
        }
        if (locale == null) {
            result = openStreamByIndex(id);
        }
        Screen.yieldAfter();
        return result;
    }

    /**
     * Returns null when nothing is found or reading fails.
     */
    public static byte[] readResource(int id) {
        return readBytes(openBestResource(id, null), id >= resourceNames.length);
    }

    /**
     * Both readers close the stream or store they are given.
     */
    private static byte[] readBytes(Object resource, boolean closeAfter) {
        if (resource != null) {
            if (resource instanceof InputStream) {
                InputStream stream = (InputStream) resource;
                return readAllBytes(stream);
            }
            if (resource instanceof RecordStore) {
                RecordStore store = (RecordStore) resource;
                return readRecord(store);
            }
        }
        return null;
    }

    private static String buildStoreName(int index, String locale) {
        String name = resourceNames[index];
        return buildName(name, "", locale);
    }

    // Strips leading slashes and truncates so the result fits in 31 characters
    private static String buildName(String name, String separator, String suffix) {
        while (name.charAt(0) == '/') {
            name = name.substring(1);
        }
        if (suffix == null) {
            suffix = "";
        }
        // The limit keeps store names within the 32-character maximum for record store names. For
        // "/data/save.bin" with suffix "en", the slash is dropped and the 13 remaining characters
        // fit under 29, giving "data/save.binen".
        int maxLength = 31 - suffix.length() - separator.length();
        if (name.length() > maxLength) {
            name = name.substring(0, maxLength);
        }
        return name + separator + suffix;
    }

    private static RecordStore openRecordStore(String storeName) {
        Screen.yieldBefore();
        RecordStore store = null;
        try {
            // false means a missing store is not created; the exception that follows leaves null.
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ignored) {
        }
        Screen.yieldAfter();
        return store;
    }

    private static void closeQuietly(Object resource) {
        try {
            if (resource instanceof RecordStore) {
                RecordStore store = (RecordStore) resource;
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each resource lives in record 1 of its store, and the store is closed even when reading
     * fails.
     */
    private static byte[] readRecord(RecordStore store) {
        Screen.yieldBefore();
        byte[] data = null;
        try {
            data = store.getRecord(1);
        } catch (Exception ignored) {
        } finally {
            closeQuietly(store);
        }
        Screen.yieldAfter();
        return data;
    }

    /**
     * The result grows by copying on every read of up to 1000 bytes. A stream that is empty from
     * the start makes the first read return -1; the array size is then negative and null is
     * returned.
     */
    private static byte[] readAllBytes(InputStream stream) {
        Screen.yieldBefore();
        byte[] allData = null;
        DataInputStream dataInputStream = new DataInputStream(stream);
        byte[] buffer = new byte[1000];
        try {
            try {
                int bytesRead = dataInputStream.read(buffer);
                allData = new byte[bytesRead];
                System.arraycopy(buffer, 0, allData, 0, allData.length);
                while ((bytesRead = dataInputStream.read(buffer)) != -1) {
                    byte[] expanded = new byte[allData.length + bytesRead];
                    System.arraycopy(allData, 0, expanded, 0, allData.length);
                    System.arraycopy(buffer, 0, expanded, allData.length, bytesRead);
                    allData = expanded;
                }
            } finally {
                closeStream(dataInputStream);
            }
        } catch (Exception e) {
            allData = null;
        }
        Screen.yieldAfter();
        return allData;
    }

    /**
     * With no slash, the folder is simply put in front: "map.dat" becomes "en/map.dat".
     */
    private static String buildPath(String name, String locale) {
        String folder = locale == null ? getCurrentKey() : locale;
        int slash = name.lastIndexOf('/');
        if (slash != -1) {
            return name.substring(0, slash + 1) + folder + name.substring(slash);
        }
        return folder + "/" + name;
    }

    private static String buildLocalizedName(String name, String locale) {
        String localeKey = locale == null ? getCurrentKey() : locale;
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            return name.substring(0, dot) + "_" + localeKey + name.substring(dot);
        }
        return name + "_" + localeKey;
    }

    /**
     * Looks up class-path resources relative to the class of Framework.instance; names that start
     * with '/' are taken as absolute.
     */
    private static InputStream getResourceStream(String name) {
        return Framework.instance.getClass().getResourceAsStream(name);
    }

    /**
     * A record store's bytes are wrapped in a ByteArrayInputStream after readRecord has closed the
     * store. Returns null when the record cannot be read or nothing is found.
     */
    public static InputStream openInputStream(int resourceId) {
        Object resource = openBestResource(resourceId, null);
        if (resource != null) {
            if (resource instanceof InputStream) {
                return (InputStream) resource;
            }
            if (resource instanceof RecordStore) {
                RecordStore store = (RecordStore) resource;
                Screen.yieldBefore();
                byte[] data = readRecord(store);
                ByteArrayInputStream byteStream = data == null ? null : new ByteArrayInputStream(data);
                Screen.yieldAfter();
                return byteStream;
            }
        }
        return null;
    }

    /**
     * The store name comes from the resource name and the given locale. A null locale gives the
     * store with no suffix, which is the fallback openStore tries second.
     */
    public static boolean writeResource(int resourceId, byte[] data, String locale) {
        // Only ids whose flags pass isWritable may be written. Any other id throws.
        if (!isWritable(resourceId)) {
            throw new IllegalArgumentException("Attempt to overwrite a read only resource " + resourceId);
        }
        String storeName = buildStoreName(resourceId, locale);
        if (writeRecord(storeName, data)) {
            return true;
        }

        return false;
    }

    /**
     * Opens or creates the store, then replaces record 1 if any record exists or adds the first
     * record otherwise. Any Throwable gives false, and the store is closed in every case.
     */
    private static boolean writeRecord(String name, byte[] data) {
        Screen.yieldBefore();
        boolean success = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Throwable t) {
            success = false;
        } finally {
            closeQuietly(store);
        }
        Screen.yieldAfter();
        return success;
    }

    public static boolean breaksAtAnyChar() {
        return false;
    }

    private static int indexOfKey(String key) {
        for (int i = 0; i < localeKeys.length; i++) {
            if (localeKeys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean loadsInMemory() {
        return false;
    }

    public static String getResourceName(int id) {
        return resourceNames[id];
    }
}
