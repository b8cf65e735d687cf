/*
 * Forwards each value change of a Material slider to TTSSelectionDialog's speed or pitch handler.
 * The handler gets a label view and a context, plus the new value and whether the user made the
 * change.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class SliderChangeListener implements Slider.OnChangeListener {
    public final int selector;
    public final TextView label;
    public final Context context;

    public SliderChangeListener(TextView label, Context context, int selector) {
        this.selector = selector;
        this.label = label;
        this.context = context;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        Context context = this.context;
        TextView label = this.label;
        // Only 0 reaches onSpeedChanged, and every other value reaches onPitchChanged.
        switch (this.selector) {
            case 0 -> TTSSelectionDialog.onSpeedChanged(label, context, slider, value, fromUser);
            default -> TTSSelectionDialog.onPitchChanged(label, context, slider, value, fromUser);
        }
    }
}
