package app.util;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class SizedCollection {
    // The updater finds the field by this exact name
    public static final AtomicIntegerFieldUpdater SIZE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(SizedCollection.class, "_size$volatile");
    /**
     * Must stay a volatile int, or the updater rejects the field.
     */
    private volatile int _size$volatile;
}
