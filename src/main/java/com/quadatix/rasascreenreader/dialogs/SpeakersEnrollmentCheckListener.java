/*
 * Holds no state and forwards every radio group change, with the group and checked id unchanged,
 * to SpeakersEnrollmentDialogFragment.onSensitivityChanged.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.widget.RadioGroup;

public final class SpeakersEnrollmentCheckListener implements RadioGroup.OnCheckedChangeListener {
    public SpeakersEnrollmentCheckListener() {
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        SpeakersEnrollmentDialogFragment.onSensitivityChanged(radioGroup, checkedId);
    }
}
