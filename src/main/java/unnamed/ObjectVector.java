/*
 * Growable array of objects with append, bounds-checked reads, bulk copy and its own Enumeration
 * cursor. The cursor is never reset, so each instance can be enumerated only once, though elements
 * appended before the cursor reaches size are still returned.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class ObjectVector implements Enumeration {
    private Object[] items;
    private int capacity;
    public int size;
    private int readIndex;

    private void allocate(final int capacity, final Class clazz) {
        this.items = new Object[this.capacity = capacity];
        this.size = 0;
    }

    /**
     * Grows to 16 when smaller, else by half: 16, 24, 36, 54.
     */
    private void grow() {
        this.resize((this.capacity < 16) ? 16 : (this.capacity + (this.capacity >> 1)));
    }

    private void resize(final int capacity) {
        final Object[] items = new Object[capacity];
        System.arraycopy(this.items, 0, items, 0, this.size);
        this.items = items;
        this.capacity = capacity;
    }

    public ObjectVector() {
        this.allocate(16, null);
    }

    /**
     * Checks against size, not capacity, so slots allocated but not yet filled count as out of
     * range.
     */
    private void checkIndex(final int index) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("PL vector:  requested ").append(index).append(" of ").append(this.size).toString());
        }
    }

    public final void addElement(final Object o) {
        if (this.size == this.capacity) {
            this.grow();
        }
        this.items[this.size++] = o;
    }

    public final Object elementAt(final int index) {
        this.checkIndex(index);
        return this.items[index];
    }

    /**
     * array must hold at least size elements.
     */
    public final void copyInto(final Object[] array) {
        System.arraycopy(this.items, 0, array, 0, this.size);
    }

    public final boolean hasMoreElements() {
        return this.readIndex < this.size;
    }

    public final Object nextElement() {
        if (this.hasMoreElements()) {
            return this.items[this.readIndex++];
        }
        throw new NoSuchElementException("PL vector: nextElement()");
    }
}
