/*
 * Sends list item clicks either to a payment plan helper or to a KeywordDialogFragment instance.
 * The payment plan helper receives the stored List along with the click details. The type of
 * target must suit the selector.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int selector;
    public final Object target;

    public ItemClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Object target = this.target;
        // target is cast inside each branch, so a List given with selector 2 or higher fails with
        // ClassCastException on the first click.
        switch (this.selector) {
            case 0 -> PeymentPlanDialogHelper.onPlanSelected((List) target, adapterView, view, position, id);
            case 1 -> PeymentPlanDialogHelperForOther.onPlanSelected((List) target, adapterView, view, position, id);
            default -> ((KeywordDialogFragment) target).onKeywordItemClick(adapterView, view, position, id);
        }
    }
}
