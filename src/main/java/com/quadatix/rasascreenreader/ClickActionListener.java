/*
 * Runs one click action chosen by the caseIndex fixed at construction, casting the stored target
 * to the type that branch expects: a settings label, a command screen, a dialog, or a context that
 * opens face enrollment. The index and target are paired only by the caller, so a target of the
 * wrong type fails with a ClassCastException at click time, not at construction.
 */
package com.quadatix.rasascreenreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quadatix.rasascreenreader.appsLauncher.AddCommandActivity;
import com.quadatix.rasascreenreader.appsLauncher.ManageCommandsActivity;
import com.quadatix.rasascreenreader.eye1.face.FaceEnrollActivity;

public final class ClickActionListener implements View.OnClickListener {
  public final int caseIndex;
  /**
   * Its runtime type must match the branch. For index 3 it is the AndroidX AlertDialog, not the
   * platform AlertDialog used by index 2.
   */
  public final Object target;

  public ClickActionListener(int caseIndex, Object target) {
    this.caseIndex = caseIndex;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    // Index 6 and every unlisted value stood for a private lambda of Material's MaterialDatePicker,
    // which no public member reaches; they do nothing.
    switch (caseIndex) {
      case 0:
        ((TtsSettingsActivity) target).lblStateEshterak.callOnClick();
        break;
      case 1:
        ((AddCommandActivity) target).onAddButtonClick(view);
        break;
      case 2:
        ((AlertDialog) target).dismiss();
        break;
      case 3:
        ManageCommandsActivity.onCancelEditClick((androidx.appcompat.app.AlertDialog) target, view);
        break;
      case 4:
        ManageCommandsActivity.onAddClick((ManageCommandsActivity) target, view);
        break;
      case 5:
        ((Context) target).startActivity(new Intent((Context) target, FaceEnrollActivity.class));
        break;
      default:
        break;
    }
  }
}
