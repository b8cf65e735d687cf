package com.quadatix.rasascreenreader;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.u_2;

import com.quadatix.rasascreenreader.appsLauncher.AddCommandActivity;
import com.quadatix.rasascreenreader.appsLauncher.ManageCommandsActivity;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettingsDialog;
import com.google.android.material.datepicker.MaterialDatePicker;

/**
 * target is typed Object because each case casts it to a different type. Pairing an index with the
 * wrong target throws ClassCastException on click, not at construction.
 */
public final class ClickActionListener implements View.OnClickListener {
  public final int caseIndex;
  public final Object target;

  public ClickActionListener(int caseIndex, Object target) {
    this.caseIndex = caseIndex;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    // Index 6 and every unlisted value take the MaterialDatePicker branch, so target must be a
    // MaterialDatePicker for those.
    switch (caseIndex) {
      case 0:
        TtsSettingsActivity.onSubscriptionLabelClicked((TtsSettingsActivity) target, view);
        break;
      case 1:
        AddCommandActivity.onAddButtonClick((AddCommandActivity) target, view);
        break;
      case 2:
        AddCommandActivity.dismissDialog((AlertDialog) target, view);
        break;
      case 3:
        ManageCommandsActivity.dismissEditDialog((u_2) target, view);
        break;
      case 4:
        ManageCommandsActivity.openAddCommand((ManageCommandsActivity) target, view);
        break;
      case 5:
        EyeSettingsDialog.openFaceEnroll((Context) target, view);
        break;
      default:
        MaterialDatePicker.h((MaterialDatePicker) target, view);
        break;
    }
  }
}
