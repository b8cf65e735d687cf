/*
 * Holds two parallel arrays of the given length, with the context argument left unstored.
 */
package app.util;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ThreadContextElement;

public final class SlotArrays {
    public final ThreadContextElement[] entries;
    public final Object[] values;

    public SlotArrays(CoroutineContext context, int i) {
        this.values = new Object[i];
        this.entries = new ThreadContextElement[i];
    }
}
