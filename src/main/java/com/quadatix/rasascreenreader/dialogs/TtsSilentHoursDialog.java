/*
 * Lets the user mark each hour of the day as silent or active, using a mask in which bit h set
 * means hour h is silent. The constructor loads the stored mask from TtsSilentHoursManager, and
 * build() lays out, in code, a card with three preset buttons, a 4-column grid of 24 hour toggles,
 * and Cancel and Save. Every toggle or preset edits only the in-memory mask and calls
 * refreshButtons() to repaint all buttons. The mask is written back only by Save, and Cancel
 * dismisses without saving.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class TtsSilentHoursDialog extends Dialog {

    /**
     * Bit h (0–23) set means hour h is silent. The presets and toggles in this dialog never set
     * bits 24–31.
     */
    private int hourMask;

    /**
     * Indexed by hour and filled in build(); refreshButtons() skips any slot that is still null.
     */
    private final MaterialButton[] hourButtons = new MaterialButton[24];

    public TtsSilentHoursDialog(Context context) {
        super(context);
        // The mask must be loaded before build(), whose final refreshButtons() paints the grid
        // from it.
        this.hourMask = TtsSilentHoursManager.getSilentHours();
        build(context);
    }

    void onAllHoursClick(View view) {
        // Sets the low 24 bits, one per hour, so every hour is silent.
        hourMask = 0x00FFFFFF;
        refreshButtons();
    }

    void onClearHoursClick(View view) {
        hourMask = 0;
        refreshButtons();
    }

    // Silent from 22:00 through 06:59
    void onNightPresetClick(View view) {
        // Builds the mask 0x00C0007F: bits 22 and 23 give 0x00C00000 and bits 0 to 6 give 0x7F,
        // nine silent hours in all.
        hourMask = 0;

        for (int i = 22; i <= 23; i++) hourMask |= (1 << i);

        for (int i = 0; i <= 6; i++) hourMask |= (1 << i);
        refreshButtons();
    }


    private int dp(int v) {
        // Converts density-independent pixels to pixels and truncates the fraction; at a density
        // of 2.75, dp(60) gives 165 and dp(1) gives 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    private MaterialButton createActionButton(Context ctx, String text) {
        MaterialButton b = new MaterialButton(ctx);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return b;
    }

    private MaterialButton createHourButton(Context ctx, int hour) {
        MaterialButton b = new MaterialButton(ctx);
        b.setText(String.format("%02d", hour));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // This first description has no zero padding; refreshButtons() replaces it with the padded
        // form plus the silent or active word. The end hour wraps, so hour 23 reads as 23 to 0.
        b.setContentDescription(PublicVals.getString(R.string.TtsSilentHoursDialog_hour_desc) + hour + PublicVals.getString(R.string.TtsSilentHoursDialog_to) + ((hour + 1) % 24));
        b.setOnClickListener(v -> {
            // Toggles only this button's bit, captured as hour; for hour 5 the test uses 1 << 5 =
            // 32 and flips that bit alone.
            if ((hourMask & (1 << hour)) != 0) {
                hourMask &= ~(1 << hour);
            } else {
                hourMask |= (1 << hour);
            }
            refreshButtons();
        });


        // Cells are a fixed 60 by 48 dp with 4 dp margins on every side, so one grid row needs 4 ×
        // 68 = 272 dp of width.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = dp(60);
        lp.height = dp(48);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);

        return b;
    }

    private void build(Context context) {
        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the content to the scroll view's height when it is shorter; when
        // it is taller, the whole card scrolls inside the window height set below.
        scrollView.setFillViewport(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        scrollView.addView(root);

        // Card
        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(24));
        card.setCardElevation(dp(8));
        card.setUseCompatPadding(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));

        card.addView(content);
        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));


        TextView title = new TextView(context);
        title.setText(PublicVals.getString(R.string.TtsSilentHoursDialog_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setContentDescription(PublicVals.getString(R.string.TtsSilentHoursDialog_title_desc));
        content.addView(title);

        TextView info = new TextView(context);
        info.setText(PublicVals.getString(R.string.TtsSilentHoursDialog_info));
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        info.setPadding(0, dp(8), 0, dp(12));
        content.addView(info);

        LinearLayout actionRow = new LinearLayout(context);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);

        MaterialButton nightBtn = createActionButton(context, PublicVals.getString(R.string.TtsSilentHoursDialog_night));
        MaterialButton allBtn = createActionButton(context, PublicVals.getString(R.string.TtsSilentHoursDialog_all));
        MaterialButton clearBtn = createActionButton(context, PublicVals.getString(R.string.TtsSilentHoursDialog_clear));

        actionRow.addView(nightBtn);
        actionRow.addView(allBtn);
        actionRow.addView(clearBtn);
        content.addView(actionRow);

        nightBtn.setOnClickListener(v -> onNightPresetClick(v));
        allBtn.setOnClickListener(v -> onAllHoursClick(v));
        clearBtn.setOnClickListener(v -> onClearHoursClick(v));

        GridLayout grid = new GridLayout(context);
        // Buttons are added in hour order, so hour h sits at row h / 4 and column h % 4. Hour 13
        // lands in row 3, column 1, and six rows hold all 24 hours.
        grid.setColumnCount(4);
        grid.setRowCount(6);

        for (int h = 0; h < 24; h++) {
            MaterialButton btn = createHourButton(context, h);
            hourButtons[h] = btn;
            grid.addView(btn);
        }
        content.addView(grid);

        // Divider
        TextView divider = new TextView(context);
        // This view has no text; it only adds vertical space through its padding and line height.
        divider.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        divider.setPadding(0, dp(12), 0, dp(8));
        content.addView(divider);

        // Buttons row
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);

        MaterialButton cancel = new MaterialButton(context);
        cancel.setText(PublicVals.getString(R.string.TtsSilentHoursDialog_cancel));

        MaterialButton save = new MaterialButton(context);
        save.setText(PublicVals.getString(R.string.TtsSilentHoursDialog_save));
        actions.addView(cancel);
        actions.addView(save);

        content.addView(actions);

        cancel.setOnClickListener(v -> onCancelClick(v));
        save.setOnClickListener(v -> onSaveClick(v));

        // Initial state
        refreshButtons();

        setContentView(scrollView);

        Window w = getWindow();
        if (w != null) {
            // A transparent window background lets the card's rounded corners and shadow show in
            // place of the default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int desiredHeight = (int) (dm.heightPixels * 0.7); // 70% ارتفاع صفحه
            // With heightPixels of 2000, the window is 1400 px tall and spans the full width.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, desiredHeight);
        }
    }

    void onSaveClick(View view) {
        // Only here does the edited mask reach settings; Cancel and any other dismissal drop it.
        TtsSilentHoursManager.saveSilentHours(hourMask);
        this.dismiss();
    }

    void onCancelClick(View view) {
        this.dismiss();
    }

    private void refreshButtons() {
        for (int i = 0; i < 24; i++) {
            MaterialButton btn = hourButtons[i];
            if (btn == null) continue;

            // Each pass rebuilds every button from the mask alone, so presets and single toggles
            // share one repaint path.
            boolean checked = (hourMask & (1 << i)) != 0;

            btn.setChecked(checked);
            if (checked) {
                // Checked buttons get a solid fill with white text and no border; unchecked ones
                // get another fill with black text and a 1 dp darker_gray stroke.
                btn.setBackgroundColor(Color.parseColor("#1976D2"));
                btn.setTextColor(Color.WHITE);
                btn.setStrokeWidth(0);
            } else {
                btn.setBackgroundColor(Color.parseColor("#F2F2F2"));
                btn.setTextColor(Color.BLACK);
                btn.setStrokeWidth(dp(1));
                btn.setStrokeColorResource(android.R.color.darker_gray);
            }
            // The description speaks both hours with two digits, followed by the state. Hour 9
            // gives 09, then 10, then the silent or active string; hour 23 ends at 00.
            btn.setContentDescription(
                    PublicVals.getString(R.string.TtsSilentHoursDialog_hour_desc) +
                            String.format("%02d", i) +
                            PublicVals.getString(R.string.TtsSilentHoursDialog_to)+
                            String.format("%02d", (i + 1) % 24) +
                            (checked ? PublicVals.getString(R.string.TtsSilentHoursDialog_silent): PublicVals.getString(R.string.TtsSilentHoursDialog_active))
            );
        }
    }

    private void refreshButtons1() {
        for (int i = 0; i < 24; i++) {
            MaterialButton btn = hourButtons[i];
            if (btn == null) continue;

            boolean checked = (hourMask & (1 << i)) != 0;

            btn.setChecked(checked);

            // Accessibility
            hourButtons[i].setContentDescription(
                    PublicVals.getString(R.string.TtsSilentHoursDialog_hour_desc) +
                            i +
                            (checked ? PublicVals.getString(R.string.TtsSilentHoursDialog_silent): PublicVals.getString(R.string.TtsSilentHoursDialog_active))
            );
        }
    }
}
