package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards list item clicks, together with the captured items and context, to
 * SettingsGuideDialog.handleSettingsItem. The list is stored as passed, so later changes to it
 * are seen on click.
 */
public final class SettingsGuideItemClickListener implements AdapterView.OnItemClickListener {
    public final List items;
    public final Context context;

    public SettingsGuideItemClickListener(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        SettingsGuideDialog.handleSettingsItem(items, context, parent, view, position, id);
    }
}
