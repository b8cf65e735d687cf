/*
 * Routes a click to a row handler picked by kind: 0, 1 and 2 call the edit, delete and details
 * handlers of a ManageCommandsActivity commands row with an AppCommand payload. Any other kind
 * calls onSelectButtonClick on an AddCommandActivity app-list row with an AppInfo payload.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Custom click listeners
public final class CommandClickListener implements View.OnClickListener {
    public final int kind;
    public final RecyclerView.ViewHolder target;
    public final Object payload;
    public CommandClickListener(RecyclerView.ViewHolder target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ManageCommandsActivity.CommandsAdapter.ViewHolder.onEditClick((ManageCommandsActivity.CommandsAdapter.ViewHolder) target, (AppCommand) payload, v);
                return;
            case 1:
                ManageCommandsActivity.CommandsAdapter.ViewHolder.onDeleteClick((ManageCommandsActivity.CommandsAdapter.ViewHolder) target, (AppCommand) payload, v);
                return;
            case 2:
                ManageCommandsActivity.CommandsAdapter.ViewHolder.onDetailsClick((ManageCommandsActivity.CommandsAdapter.ViewHolder) target, (AppCommand) payload, v);
                return;
            // Every kind outside 0 to 2 lands here, so target and payload must then be the
            // app-list row and an AppInfo, or the casts throw ClassCastException.
            default:
                ((AddCommandActivity.AppListAdapter.ViewHolder) target).onSelectButtonClick((AddCommandActivity.AppInfo) payload, v);
        }
    }
}
