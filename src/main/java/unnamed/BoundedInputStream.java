/*
 * Gives a stream that delivers at most a fixed number of bytes from another stream after skipping
 * to a start offset, and locates named resources in a packed index. Both static helpers normalize
 * the path, find the name between '\0' markers in the index, and read the code character that
 * follows it. Code '\1' opens the resource directly. Any other code selects an offset, length and
 * container record, so the bytes are read as a slice of that container. loadImage builds an Image
 * from the result, while openResource returns a BoundedInputStream over the slice or null when
 * lookup fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BoundedInputStream extends InputStream {
	private InputStream source;
	/**
	 * Bytes this stream may deliver; pos counts those handed out, so available() reports the rest,
	 * e.g. limit 100 after 30 reads gives 70.
	 */
	private int limit;
	private int pos;

	public void close() throws IOException {
		source.close();
	}

	public int available() {
		return limit - pos;
	}

	public int read() throws IOException {
		if (pos < limit) {
			// pos advances before the read, so the count grows even if source returns -1.
			++pos;
			return source.read();
		} else {
			return -1;
		}
	}

	public BoundedInputStream(InputStream in, int offset, int length) throws IOException {
		limit = length;
		source = in;
		// Loops because skip may move fewer bytes than requested.
		for (; offset > 0; offset -= in.skip(offset)) {
		}
	}
	
	/**
	 * Any failure, checked or not, is rethrown unchanged through sneakyThrow without a throws
	 * clause.
	 */
	public static Image loadImage(String name) {
        try {
            if (name.length() != 0) {
                if (name.charAt(0) != '/') {
                    name = "".concat(name);
                }
                name = name.replace('\\', '/');
                while (true) {
                    int i = name.indexOf("");
                    if (i == -1) break;
                    name = name.substring(0, i).concat(name.substring(i + 2));
                }
                while (true) {
                    int i = name.indexOf("");
                    if (i == -1) break;
                    if (i == 0) throw new IOException();
                    String s = name.substring(0, i);
                    name = s.substring(0, s.lastIndexOf('/')).concat(name.substring(i + 3));
                }
            }
            int l = name.length();
            int i = 0;
            // Find the entry for this name in the packed resource index
            while (true) {
                i = "".indexOf(name, i + 1);
                if (i == -1) throw new IOException();
                // A hit counts only with '\0' before the name and after the code character, so
                // names embedded in longer entries are skipped; i ends on the code character.
                if ("".charAt(i - 1) == '\0') {
                    i += l;
                    if ("".charAt(i + 1) == '\0') break;
                }
            }
            char c = "".charAt(i);
            Image image;
            if (c == '\1') {
                image = Image.createImage(name);
            } else {
                // Codes from 2 select three-char records of offset, length and container slot,
                // e.g. code '\4' reads chars 6, 7 and 8.
                c = (char)(c - 2);
                // The container name starts at 1 plus slot times the index's first char and ends
                // at the next '\0'.
                int j = 1 + "".charAt(c * 3 + 2) * "".charAt(0);
                name = "".substring(j, "".indexOf(0, j));
                // getClass() here is String's, so the resource resolves through that class.
                InputStream stream = name.getClass().getResourceAsStream(name);
                DataInputStream data = new DataInputStream(stream);
                data.skipBytes("".charAt(c * 3));
        		byte[] bytes = new byte["".charAt(c * 3 + 1)];
        		data.readFully(bytes);
                data.close();
                image = Image.createImage(bytes, 0, "".charAt(c * 3 + 1));
            }
    		return image;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
	}
	
	public static InputStream openResource(Class owner, String name) {
		if (name.length() != 0) {
			if (name.charAt(0) != '/') {
				String className = owner.getName();
				// Relative names get the owner's package as a path, e.g. owner a.b.C adds a/b/.
				name = "".concat(className.substring(0, className.lastIndexOf('.') + 1).replace('.', '/')).concat(name);
			}
			name = name.replace('\\', '/');
			while (true) {
				int i = name.indexOf("");
				if (i == -1) break;
				name = name.substring(0, i).concat(name.substring(i + 2));
			}
			while (true) {
				int i = name.indexOf("");
				if (i == -1)
					break;
				// Lookup failures return null instead of throwing.
				if (i == 0)
					return null;
				String prefix = name.substring(0, i);
				name = prefix.substring(0, prefix.lastIndexOf('/')).concat(name.substring(i + 3));
			}
		}
		int i = 0;
		int len = name.length();
		// Find the entry for this name in the packed resource index
		while (true) {
			i = "".indexOf(name, i + 1);
			if (i == -1)
				return null;
			if ("".charAt(i - 1) == '\0') {
				i += len;
				if ("".charAt(i + 1) == '\0')
					break;
			}
		}
		char index = "".charAt(i);
		if (index == '\1')
			return owner.getResourceAsStream(name);
		index = (char) (index - 2);
		int start = 1 + "".charAt(index * 3 + 2) * "".charAt(0);
		name = "".substring(start, "".indexOf(0, start));
		try {
			// An IOException while skipping to the offset falls through to null.
			return new BoundedInputStream(owner.getResourceAsStream(name), "".charAt(index * 3), "".charAt(index * 3 + 1));
		} catch (IOException ex) {
		}
		return null;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable escape; the RuntimeException return type
		// lets callers write throw.
		throw (T) thrown;
	}
}
