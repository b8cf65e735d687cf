package app.util;

import context.Context;
import slots.SlotElement;

public final class SlotArrays {
    public final SlotElement[] entries;
    public final Object[] values;

    /**
     * Both arrays get the same length i; context is not stored.
     */
    public SlotArrays(Context context, int i) {
        this.values = new Object[i];
        this.entries = new SlotElement[i];
    }
}
