/*
 * Presents a window of size elements starting at offset within another ImmutableArrayList and
 * shares that list's backing array instead of copying it. Each index is checked against this
 * window's size and then shifted by offset before the parent list is asked.
 */
package app.lifecycle;

import app.diagnostics.IndexChecks;

public final class SubList extends ImmutableArrayList {
    public final transient int offset;
    public final transient int size;

    public final ImmutableArrayList list;

    public SubList(ImmutableArrayList _list, int _offset, int _size) {
        this.list = _list;
        this.offset = _offset;
        this.size = _size;
    }

    @Override
    public final int getStartIndex() {
        return list.getStartIndex() + offset;
    }

    @Override
    public final int getEndIndex() {
        // Parent start 4, offset 2 and size 3 give the indices 6 to 9.
        return list.getStartIndex() + offset + size;
    }

    @Override
    public final Object[] backingArray() {
        return list.backingArray();
    }

    @Override
    public final ImmutableArrayList subList(int startIndex, int endIndex) {
        IndexChecks.checkPositions(startIndex, endIndex, size);
        int len = offset;
        // Bounds are rebased onto the parent: with offset 2, subList(0, 2) becomes list.subList(2,
        // 4).
        return list.subList(startIndex + len, endIndex + len);
    }

    @Override
    public final Object get(int index) {
        IndexChecks.checkIndex(index, size);
        index = index + offset;
        return list.get(index);
    }

    @Override
    public final int size() {
        return size;
    }
}
