/*
 * Builds an SMS reading settings dialog entirely in code, with no layout XML. It contains two
 * single-line text fields, one for text spoken before reading and one for text between parts, plus
 * a read-SMS checkbox, all prefilled from the constructor arguments. Save trims both texts, hands
 * them and the checkbox state to the OnSaveListener, and then dismisses; Cancel only dismisses.
 * The constructor wires these actions through static methods that call private instance methods.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SmsReadSettingsDialog extends Dialog {

    public interface OnSaveListener {
        /**
         * Receives trimmed strings; empty fields arrive as "" rather than null.
         */
        void onSave(String beforeText, boolean readSms, String betweenText);
    }

    /**
     * All views are created and attached here, so a new instance is needed for each showing with
     * different initial values.
     */
    public SmsReadSettingsDialog(Context context,
                                 String beforeText,
                                 boolean readSms,
                                 String betweenText,
                                 OnSaveListener listener) {

        // Must run first: dp() reads getContext(), which is only available after the Dialog is
        // constructed.
        super(context);

        // ---------- Root structure ----------
        ScrollView scroll = new ScrollView(context);
        // Lets a short card fill the viewport height, while a tall one still scrolls.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(24));
        card.setCardElevation(dp(8));
        card.setUseCompatPadding(true);

        LinearLayout cardContent = new LinearLayout(context);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.addView(cardContent);

        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


// ---------- Title ----------
        TextView title = new TextView(context);
        title.setText(PublicVals.getString(R.string.SmsReadSettingsDialog_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(8));
        // Forced visible to accessibility so the title can take the focus event posted at the end
        // of the constructor.
        title.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        title.setContentDescription(PublicVals.getString(R.string.SmsReadSettingsDialog_title_desc));
        cardContent.addView(title);


        // ---------- Subtitle ----------
        TextView subtitle = new TextView(context);
        subtitle.setText(PublicVals.getString(R.string.SmsReadSettingsDialog_subtitle));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setPadding(0, 0, 0, dp(12));
        subtitle.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        cardContent.addView(subtitle);


        // ---------- Before Reading ----------
        TextInputLayout beforeLayout = createTextInputLayout(context,
                PublicVals.getString(R.string.SmsReadSettingsDialog_before_hint),
                PublicVals.getString(R.string.SmsReadSettingsDialog_before_helper));

        // Each field gets its own EditText, which is added inside its TextInputLayout so the hint
        // and helper text apply to it.
        TextInputEditText beforeEdit = createEditText(context);
        beforeEdit.setText(beforeText);
        beforeEdit.setContentDescription(PublicVals.getString(R.string.SmsReadSettingsDialog_before_desc));
        beforeLayout.addView(beforeEdit);
        cardContent.addView(beforeLayout);


        // ---------- CheckBox ----------
        CheckBox chkReadSms = new CheckBox(context);
        chkReadSms.setText(PublicVals.getString(R.string.SmsReadSettingsDialog_read_sms));
        // Initial checked state comes from the caller; the dialog itself stores no setting.
        chkReadSms.setChecked(readSms);
        chkReadSms.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        chkReadSms.setPadding(0, dp(4), 0, dp(4));
        chkReadSms.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        chkReadSms.setContentDescription(PublicVals.getString(R.string.SmsReadSettingsDialog_read_sms_desc));
        cardContent.addView(chkReadSms);


        // ---------- Between ----------
        TextInputLayout betweenLayout = createTextInputLayout(context,
                PublicVals.getString(R.string.SmsReadSettingsDialog_between_hint),
                PublicVals.getString(R.string.SmsReadSettingsDialog_between_helper));

        TextInputEditText betweenEdit = createEditText(context);
        betweenEdit.setText(betweenText);
        betweenEdit.setContentDescription(PublicVals.getString(R.string.SmsReadSettingsDialog_between_desc));
        betweenLayout.addView(betweenEdit);
        cardContent.addView(betweenLayout);


        // ---------- Spacer ----------
        View spacer = new View(context);
        cardContent.addView(spacer,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(8)));


        // ---------- Buttons ----------
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);

        // The three-argument constructor applies Material's outlined button style attribute, which
        // sets Cancel apart from the filled Save button.
        MaterialButton btnCancel =
                new MaterialButton(context, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
        btnCancel.setText(PublicVals.getString(R.string.SmsReadSettingsDialog_cancel));
        btnCancel.setContentDescription(PublicVals.getString(R.string.SmsReadSettingsDialog_cancel_desc));


        MaterialButton btnSave =
                new MaterialButton(context);
        btnSave.setText(PublicVals.getString(R.string.SmsReadSettingsDialog_save));
        btnSave.setContentDescription(PublicVals.getString(R.string.SmsReadSettingsDialog_save_desc));

        LinearLayout.LayoutParams btnParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only Cancel gets these params, so the 12dp start margin separates it from the layout's
        // start edge; Save is added with default wrap-content params.
        btnParams.setMarginStart(dp(12));

        buttonLayout.addView(btnCancel, btnParams);
        buttonLayout.addView(btnSave);

        cardContent.addView(buttonLayout);


        // ---------- Actions ----------
        btnCancel.setOnClickListener(v -> dismissOnClick(this, v));
        btnSave.setOnClickListener(v -> saveOnClick(this, beforeEdit, betweenEdit, chkReadSms, listener, v));


        setContentView(scroll);

        if (getWindow() != null) {
            // A transparent window background means only the rounded card is drawn, not the
            // default dialog frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Called after setContentView so the window spans the full width and wraps its height
            // to the content.
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setCancelable(true);

        // Accessibility focus after show
        root.post(() ->
                title.sendAccessibilityEvent(
                        AccessibilityEvent.TYPE_VIEW_FOCUSED));
    }

    /**
     * Static bridge that forwards to the private saveSettings on the given dialog.
     */
    static void saveOnClick(
                         SmsReadSettingsDialog smsReadSettingsDialog,
                         TextInputEditText beforeEdit,
                         TextInputEditText betweenEdit,
                         CheckBox chkReadSms,
                         OnSaveListener listener,
                         View v) {
        smsReadSettingsDialog.saveSettings(beforeEdit,betweenEdit,chkReadSms,listener,v);
    }

    static void dismissOnClick( SmsReadSettingsDialog smsReadSettingsDialog, View v) {
        smsReadSettingsDialog.dismissDialog(v);
    }

    // ---------- Helpers ----------

    private TextInputEditText createEditText(Context context) {
        TextInputEditText editText = new TextInputEditText(context);
        // TYPE_CLASS_TEXT together with setSingleLine keeps each entry on one line, so the Enter
        // key does not insert line breaks.
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMinLines(1);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        editText.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return editText;
    }

    private TextInputLayout createTextInputLayout(Context context, String hint, String helper) {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setHint(hint);
        layout.setHelperText(helper);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setBoxCornerRadii(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero; for example, at
     * density 2.75, dp(16) gives 44 and dp(8) gives 22.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getContext().getResources().getDisplayMetrics());
    }

    // ---------- Actions ----------

    private void dismissDialog(View v) {
        dismiss();
    }

    private void saveSettings(TextInputEditText beforeEdit,
                              TextInputEditText betweenEdit,
                              CheckBox chkReadSms,
                              OnSaveListener listener,
                              View v) {

        // getText can return null, so the null check turns that into ""; leading and trailing
        // spaces are removed, so "  Hi " becomes "Hi".
        String before = beforeEdit.getText() != null
                ? beforeEdit.getText().toString().trim()
                : "";

        String between = betweenEdit.getText() != null
                ? betweenEdit.getText().toString().trim()
                : "";

        boolean readSms = chkReadSms.isChecked();

        // With no listener the values are thrown away, but the dialog still closes.
        if (listener != null) {
            listener.onSave(before, readSms, between);
        }

        // Runs after onSave returns, so an exception thrown in the listener leaves the dialog
        // open.
        dismiss();
    }
}
