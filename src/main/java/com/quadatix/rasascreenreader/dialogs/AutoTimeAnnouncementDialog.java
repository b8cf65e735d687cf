/*
 * Builds, entirely in code, a settings dialog for automatic time and date announcements. It has an
 * on/off switch, three mode chips, four interval chips, a preview line and cancel/save buttons.
 * The enabled flag, mode and interval live in this dialog's own fields, seeded from
 * AutoAnnouncementManager at construction. Chip clicks change only those fields and call refresh,
 * which recolors every chip and rebuilds the preview. Nothing is stored until Save, which writes
 * the three values through AutoAnnouncementManager, calls TimeAnnouncementScheduler and dismisses;
 * Cancel dismisses and drops the edits.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.autoannouncement.AutoAnnouncementManager;
import com.quadatix.rasascreenreader.autoannouncement.TimeAnnouncementScheduler;
import com.quadatix.rasascreenreader.untils.Logger;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.Date;

/**
 * Plain Dialog with no XML layout; the chip buttons and preview are kept as fields so refresh can
 * restyle them after any selection.
 */
public class AutoTimeAnnouncementDialog extends Dialog {
    private MaterialButton btnTime;
    private MaterialButton btnDate;
    private MaterialButton btnTimeDate;
    private MaterialButton btn15;
    private MaterialButton btn30;
    private MaterialButton btn60;
    private MaterialButton btn120;
    private TextView previewText;
    /**
     * Read once when the dialog is created and shown on the switch; the field is overwritten only
     * in saveSettings, from the switch's state at that moment.
     */
    private boolean enabled = AutoAnnouncementManager.isEnabled();
    // 0: time, 1: date, 2: time and date
    private int mode = AutoAnnouncementManager.getMode();
    /**
     * Interval in minutes; the chips set only 15, 30, 60 or 120, so a stored value outside those
     * highlights no interval chip.
     */
    private int interval = AutoAnnouncementManager.getInterval();

    public AutoTimeAnnouncementDialog(@NonNull Context context) {
        super(context);
        // Runs inside the constructor, so every view exists before the dialog can be shown.
        build(context);
    }

    private void build(Context context) {
        ScrollView scrollView = new ScrollView(context);
        // Stretches the content to the scroll view's height when it is shorter, and lets it scroll
        // when it is taller.
        scrollView.setFillViewport(true);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(root);

        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(24));
        card.setCardElevation(dp(8));
        // Reserves room inside the card for its elevation shadow so the 8dp shadow is not clipped.
        card.setUseCompatPadding(true);
        LinearLayout cardBody = new LinearLayout(context);
        cardBody.setOrientation(LinearLayout.VERTICAL);
        cardBody.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.addView(cardBody);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        root.addView(card, cardParams);

        TextView title = new TextView(context);
        title.setText(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        cardBody.addView(title);

        TextView desc = new TextView(context);
        desc.setText(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_description));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        desc.setPadding(0, dp(4), 0, dp(8));
        cardBody.addView(desc);

        LinearLayout enableRow = new LinearLayout(context);
        enableRow.setOrientation(LinearLayout.HORIZONTAL);
        enableRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        TextView enableTitle = new TextView(context);
        enableTitle.setText(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_enabled));
        enableTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        SwitchCompat toggle = new SwitchCompat(context);
        // No listener is attached; flipping the switch changes nothing until Save reads isChecked.
        toggle.setChecked(enabled);
        // The switch is added before its label, so it sits to the label's left within the
        // end-aligned row.
        enableRow.addView(toggle);
        enableRow.addView(enableTitle);
        cardBody.addView(enableRow);

        cardBody.addView(sectionLabel(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_what_to_read)));

        LinearLayout modeRow = new LinearLayout(context);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER);
        modeRow.setPadding(0, 0, 0, dp(8));
        btnTime = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_time));
        btnDate = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_date));
        btnTimeDate = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_time_date));
        modeRow.addView(btnTime);
        modeRow.addView(btnDate);
        modeRow.addView(btnTimeDate);
        cardBody.addView(modeRow);
        // Each mode handler assigns a fixed mode number and then calls refresh; the clicked view
        // is ignored.
        btnTime.setOnClickListener(this::selectTimeMode);
        btnDate.setOnClickListener(this::selectDateMode);
        btnTimeDate.setOnClickListener(this::selectTimeDateMode);

        cardBody.addView(sectionLabel(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_interval)));

        LinearLayout intervalRow = new LinearLayout(context);
        intervalRow.setOrientation(LinearLayout.HORIZONTAL);
        intervalRow.setGravity(Gravity.CENTER);
        intervalRow.setPadding(0, 0, 0, dp(8));
        btn15 = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_15min));
        btn30 = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_30min));
        btn60 = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_1hour));
        btn120 = createChip(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_2hours));
        intervalRow.addView(btn15);
        intervalRow.addView(btn30);
        intervalRow.addView(btn60);
        intervalRow.addView(btn120);
        cardBody.addView(intervalRow);
        btn15.setOnClickListener(this::select15Minutes);
        btn30.setOnClickListener(this::select30Minutes);
        btn60.setOnClickListener(this::select1Hour);
        btn120.setOnClickListener(this::select2Hours);

        cardBody.addView(sectionLabel(context, PublicVals.getString(R.string.AutoTimeAnnouncementDialog_preview)));
        previewText = new TextView(context);
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        previewText.setPadding(dp(12), dp(12), dp(12), dp(12));
        previewText.setBackgroundColor(Color.parseColor("#F5F5F5"));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        previewParams.bottomMargin = dp(16);
        previewText.setLayoutParams(previewParams);
        cardBody.addView(previewText);

        TextView hint = new TextView(context);
        hint.setText(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_hint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setTextColor(Color.DKGRAY);
        hint.setPadding(0, 0, 0, dp(16));
        cardBody.addView(hint);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        MaterialButton btnCancel = new MaterialButton(context);
        btnCancel.setText(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_cancel));
        MaterialButton btnSave = new MaterialButton(context);
        btnSave.setText(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_save));
        actions.addView(btnCancel);
        actions.addView(btnSave);
        cardBody.addView(actions);
        btnCancel.setOnClickListener(this::closeDialog);
        // The lambda captures the local switch and the context because saveSettings needs the
        // switch state and a context for the scheduler calls.
        btnSave.setOnClickListener(v -> saveSettings(toggle, context, v));

        // Must run after every chip and previewText have been created, since refresh dereferences
        // all of them.
        refresh();

        setContentView(scrollView);
        Window window = getWindow();
        // getWindow may return null; only when present is the window made transparent, so the
        // rounded card is not drawn on the default dialog frame.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Caps the dialog at 70% of screen height, e.g. 2000 px becomes 1400; taller content
            // scrolls inside the ScrollView.
            int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.70f);
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            );
        }
    }

    /**
     * Returns a button sized for an equal-width row; the caller adds it to a row and attaches its
     * listener.
     */
    private MaterialButton createChip(Context context, String text) {
        MaterialButton button = new MaterialButton(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // Zero width with weight 1 splits each row evenly: the three mode chips take a third each
        // and the four interval chips a quarter each, less the 2dp margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                dp(44),
                1
        );
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Converts density-independent pixels to pixels using the display density; the int cast
     * truncates, e.g. at density 2.75 dp(2) is 5.5, giving 5.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getContext().getResources().getDisplayMetrics()
        );
    }

    void selectTimeMode(View v) {
        mode = 0;
        refresh();
    }

    void selectDateMode(View v) {
        mode = 1;
        refresh();
    }

    void selectTimeDateMode(View v) {
        mode = 2;
        refresh();
    }

    void select15Minutes(View v) {
        interval = 15;
        refresh();
    }

    void select30Minutes(View v) {
        interval = 30;
        refresh();
    }

    void select1Hour(View v) {
        interval = 60;
        refresh();
    }

    void select2Hours(View v) {
        interval = 120;
        refresh();
    }

    void closeDialog(View v) {
        dismiss();
    }

    /**
     * Persists the values, then branches on the switch: when enabled it computes the next trigger
     * time, logs it and calls cancel then schedule; when disabled it only calls cancel. The dialog
     * closes in both cases.
     */
    void saveSettings(SwitchCompat toggle, Context context, View v) {
        enabled = toggle.isChecked();
        AutoAnnouncementManager.save(enabled, mode, interval);
        if (enabled) {
            long next = TimeAnnouncementScheduler.getNextTriggerTime(context);

            Logger.d("TEST",new Date(next).toString());
            TimeAnnouncementScheduler.cancel(context);
            TimeAnnouncementScheduler.schedule(context);
        } else {
            TimeAnnouncementScheduler.cancel(context);
        }
        dismiss();
    }

    /**
     * Highlights exactly one mode chip for modes 0 to 2 and at most one interval chip. The preview
     * is built from the mode alone, so interval changes only recolor chips.
     */
    private void refresh() {
        setChipState(btnTime, mode == 0);
        setChipState(btnDate, mode == 1);
        setChipState(btnTimeDate, mode == 2);
        setChipState(btn15, interval == 15);
        setChipState(btn30, interval == 30);
        setChipState(btn60, interval == 60);
        setChipState(btn120, interval == 120);
        previewText.setText(AutoAnnouncementManager.buildPreview(mode));
    }

    private TextView sectionLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The 8dp top padding separates each section heading from the row above it.
        label.setPadding(0, dp(8), 0, dp(0));
        return label;
    }

    /**
     * Selection is shown only through background and text color; there is no checked state on the
     * buttons.
     */
    private void setChipState(MaterialButton button, boolean selected) {
        if (selected) {
            button.setBackgroundColor(Color.parseColor("#1976D2"));
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundColor(Color.parseColor("#F2F2F2"));
            button.setTextColor(Color.BLACK);
        }
    }
}
