package com.quadatix.rasascreenreader.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.PersianTranslator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speech settings dialogs, each opened from its entry on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeechDialogsTest {

    @Test
    public void punctuationLevelChangesSpokenText() {
        SettingsScreen screen = new SettingsScreen();
        String exclamation = PublicVals.getString(R.string.PersianTranslator_punct_exclamation);
        assertFalse(PersianTranslator.RepStr("سلام!").contains(exclamation));

        screen.tapEntry(R.id.tvCurrentPunctuationState);
        AlertDialog dialog = (AlertDialog) screen.fragmentDialog("punctuation_dialog");
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        screen.tapRow(dialog.getListView(), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();

        assertEquals(PublicVals.getString(R.string.rb_PunctuationALL),
                ((TextView) screen.activity.findViewById(R.id.tvCurrentPunctuationState)).getText().toString());
        assertEquals(0, PublicVals.getSettings().getPunctuationState());
        assertTrue(PersianTranslator.RepStr("سلام!").contains(exclamation));
    }
}
