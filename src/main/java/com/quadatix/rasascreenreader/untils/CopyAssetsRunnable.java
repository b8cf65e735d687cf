/*
 * Defers CopyAssets.showCopyResult with a dialog, a context and two flags captured at
 * construction. mode selects a switch branch, but every branch, including default, makes the same
 * call with the same arguments, so mode has no effect on what runs.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;

public final class CopyAssetsRunnable implements Runnable {
    public final boolean force;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final Context context;
    public final boolean enabled;
    public final int mode;

    /**
     * Argument order differs from field order, and force and enabled are both booleans, so
     * swapping them at a call site still compiles.
     */
    public CopyAssetsRunnable(androidx.appcompat.app.AlertDialog dialog, boolean force, Context context, boolean enabled, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.force = force;
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean force = this.force;
        androidx.appcompat.app.AlertDialog dialog = this.dialog;
        boolean enabled = this.enabled;
        Context context = this.context;
        switch (mode) {
            case 0:
                CopyAssets.showCopyResult(dialog, force, context, enabled);
                break;
            case 1:
                CopyAssets.showCopyResult(dialog, force, context, enabled);
                break;
            default:
                CopyAssets.showCopyResult(dialog, force, context, enabled);
                break;
        }
    }
}
