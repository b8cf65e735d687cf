/*
 * Index-addressed slot store over an AtomicReferenceArray that grows on a set past its end,
 * replacing the volatile array reference with a larger copy.
 */
package app.util;

import java.util.concurrent.atomic.AtomicReferenceArray;
import kotlinx.coroutines.scheduling.CoroutineScheduler.Worker;

public final class ExpandableArray {
    private volatile AtomicReferenceArray<Object> array;

    /**
     * A negative size makes the AtomicReferenceArray constructor throw.
     */
    public ExpandableArray(int i) {
        this.array = new AtomicReferenceArray<>(i);
    }

    public final int capacity() {
        return this.array.length();
    }

    public final Object get(int i) {
        AtomicReferenceArray<Object> atomicArray = this.array;
        // Indexes at or past the end read as empty slots, while a negative index still throws.
        if (i >= atomicArray.length()) {
            return null;
        }
        return atomicArray.get(i);
    }

    public final void set(int i, Worker item) {
        AtomicReferenceArray<Object> atomicArray = this.array;
        int length = atomicArray.length();
        if (i < length) {
            atomicArray.set(i, item);
            return;
        }
        // Grow to at least double the current size, copying the existing slots
        AtomicReferenceArray<Object> expanded = new AtomicReferenceArray<>(Integer.max(i + 1, length * 2));
        for (int index = 0; index < length; index++) {
            expanded.set(index, atomicArray.get(index));
        }
        expanded.set(i, item);
        // Publishing comes after the copy and the new item are written, so readers of the volatile
        // field see a filled array.
        this.array = expanded;
    }
}
