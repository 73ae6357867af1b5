/*
 * Holds the game's text as one cached string array loaded from a resource, with helpers for line
 * breaking and for filling numbered placeholders. readHeader picks the table resource and empties
 * the cache, and getString loads it on first use. getFormatted passes a string through
 * formatPattern, which copies text and replaces each placeholder via appendArgument.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {

    /**
     * Resource id offset set by readHeader; loadStrings adds it to the id passed in.
     */
    private static int tableId;
    private static String[] strings;

    /**
     * Strings load lazily on first use; readHeader clears the cache so the next call reloads from
     * the new table id.
     */
    public static final String getString(int index) {
        if (strings == null) {
            strings = loadStrings(0);
        }
        return strings[index];
    }

    private static void clearCache() {
        strings = null;
    }

    /**
     * The resource holds two UTF strings: all entries joined, then one char per entry whose code
     * is that entry's length. Example: combined HiYou with length chars 2 and 3 gives Hi and You.
     */
    private static String[] loadStrings(int resourceId) {
        Screen.yieldBefore();

        DataInputStream in = null;
        boolean inMemory;
        if (!(inMemory = Resources.loadsInMemory())) {
            in = new DataInputStream(Resources.openInputStream(resourceId + tableId));
        } else {
            byte[] data = Resources.readResource(resourceId + tableId);
            in = new DataInputStream(new ByteArrayInputStream(data));
        }

        String combined = null;
        String lengths = null;
        try {
            try {
                combined = in.readUTF();
                lengths = in.readUTF();
            } finally {
                // In-memory reads wrap a byte array, so only the resource stream is closed.
                if (!inMemory) {
                    Resources.closeStream(in);
                }
            }
        } catch (IOException e) {
        }

        int count = lengths.length();
        String[] result = new String[count];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int len = lengths.charAt(i);
            result[i] = combined.substring(offset, offset + len);
            offset += len;
        }
        Screen.yieldAfter();
        return result;
    }

    /**
     * Skips spaces and control chars from start and returns the index of the first char above 32.
     * On a line break it returns the index just past it, taking a CR then LF, or LF then CR, as
     * one break. Example: two spaces, CR, LF, then Ab, from 0, returns 4; LF, LF, X returns 1, as
     * equal breaks are separate lines; reaching the end returns the length.
     */
    public static final int findLineEnd(String text, int start) {
        int len = text.length();
        int i;
        for (i = start; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\r' || c == '\n') {
                i++;
                if (i <= len - 1) {
                    char next = text.charAt(i);
                    if ((next == '\r' || next == '\n') && next != c) {
                        i++;
                    }
                }
                break;
            }
            if (c > 32) {
                break;
            }
        }
        return i;
    }

    public static final String getFormatted(int index, String[] args) {
        String template = getString(index);
        return formatPattern(template, args);
    }

    /**
     * A percent sign switches to state 1, where appendArgument consumes the next char; Lap %0 of
     * %1 with args 2 and 5 gives Lap 2 of 5, and a percent sign at the very end is dropped.
     */
    private static String formatPattern(String pattern, String[] args) {
        int len = pattern.length();
        StringBuffer sb = new StringBuffer(len);
        int state = 0;
        int i = 0;
        while (i < len) {
            switch (state) {
                case 0:
                    if ('%' == pattern.charAt(i)) {
                        state = 1;
                    } else {
                        sb.append(pattern.charAt(i));
                    }
                    i++;
                    break;
                case 1:
                    i += appendArgument(sb, pattern, i, args);
                    state = 0;
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    public static void readHeader(DataInputStream in) throws IOException {
        Screen.yieldBefore();
        tableId = in.readUnsignedShort();
        clearCache();
        Screen.yieldAfter();
    }

    /**
     * A second percent sign gives a literal one, a digit 0 to 9 inside args gives that argument,
     * and any other char is dropped. It always consumes one char, so %12 yields args[1] followed
     * by 2.
     */
    private static final int appendArgument(StringBuffer sb, String pattern, int pos, String[] args) {
        if ('%' == pattern.charAt(pos)) {
            sb.append('%');
        } else {
            int idx = pattern.charAt(pos) - '0';
            if (idx >= 0 && idx < args.length) {
                sb.append(args[idx]);
            }
        }
        return 1;
    }
}
