/*
 * Builds and shows a feedback form in code: a title, a description, a message editor capped at 500
 * characters, a live character counter, and send and close buttons. The editor's text watcher
 * updates the counter's text, its spoken description and its colour on each edit. Sending trims
 * the text. Text shorter than 10 characters speaks an error, shows a red error line and gives
 * haptic feedback; otherwise the text goes to ApiWrapper.SendFeedback and the dialog closes.
 * show() stores the AlertDialog in a field, and the send, close and dismiss paths read that field,
 * so they do nothing until show() has run.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;

public class FeedbackDialog {
    
    /**
     * Used in three places: the editor's length filter, the counter text built by the watcher, and
     * the 50-character warning threshold.
     */
    private static final int MAX_CHARS = 500;
    
    private final Context context;
    /**
     * Stays null until show() builds it, so every method that reads it checks for null first.
     */
    private AlertDialog Dialog;
    // One error line, reused by every rejected send, so repeated taps do not stack lines.
    private TextView errorView;
    
    public FeedbackDialog(Context context) {
        this.context = context;
    }
    
    /**
     * Creates a fresh instance and shows it without returning it, so the caller keeps no handle;
     * only the dialog's own buttons or cancelling can close it.
     */
    public static void show(Context context) {
        new FeedbackDialog(context).show();
    }
    
    /**
     * Views are added to the vertical layout in the order they appear on screen. The dialog is
     * created only after the whole tree is built, and focus and the announcement follow show().
     */
    public void show() {
        
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(50, 40, 50, 40);
        mainLayout.setBackgroundColor(context.getColor(android.R.color.white));
        
        TextView title = new TextView(context);
        title.setText(PublicVals.getString(R.string.FeedbackDialog_title));
        title.setTextSize(22);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPadding(0, 0, 0, 20);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        title.setContentDescription(PublicVals.getString(R.string.FeedbackDialog_title_desc));
        mainLayout.addView(title);
        
        TextView description = new TextView(context);
        description.setText(
                PublicVals.getString(R.string.FeedbackDialog_description));
        description.setTextSize(14);
        description.setPadding(0, 0, 0, 15);
        description.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        description.setContentDescription(
                PublicVals.getString(R.string.FeedbackDialog_description_desc));
        mainLayout.addView(description);

        EditText editTextMessage = new EditText(context);
        editTextMessage.setHint(PublicVals.getString(R.string.FeedbackDialog_hint));
        editTextMessage.setMinHeight(150);
        editTextMessage.setMaxHeight(250);
        editTextMessage.setPadding(20, 20, 20, 20);
        editTextMessage.setGravity(Gravity.START | Gravity.TOP);
        editTextMessage.setSingleLine(false);
        editTextMessage.setHorizontallyScrolling(false);
        editTextMessage.setLines(5);
        editTextMessage.setMaxLines(8);
        // LengthFilter truncates typed or pasted input at 500 characters, so the editor can never
        // hold more than MAX_CHARS.
        editTextMessage.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(MAX_CHARS)
        });
        editTextMessage.setBackgroundTintList(
                ColorStateList.valueOf(0xFFDDDDDD));
        
        editTextMessage.setFocusable(true);
        editTextMessage.setFocusableInTouchMode(true);
        editTextMessage.setContentDescription(
                PublicVals.getString(R.string.FeedbackDialog_edit_desc));
        mainLayout.addView(editTextMessage);

        TextView charCount = new TextView(context);
        // Starting counter text; the watcher replaces it on the first edit.
        charCount.setText("0 / 500");
        charCount.setTextSize(12);
        charCount.setPadding(0, 8, 0, 20);
        charCount.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        charCount.setContentDescription(
                PublicVals.getString(R.string.FeedbackDialog_char_count_zero));
        mainLayout.addView(charCount);

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                charCount.setText(length + " / " + MAX_CHARS);
                charCount.setContentDescription(
                        PublicVals.getString(R.string.FeedbackDialog_char_count) + length + PublicVals.getString(R.string.FeedbackDialog_of) + MAX_CHARS);
                
                // Turn the counter red when close to the limit
                if (length >= MAX_CHARS - 50) {
                    charCount.setTextColor(0xFFFF0000);
                } else {
                    charCount.setTextColor(0xFF000000);
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });

        View divider = new View(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        );
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(context.getColor(android.R.color.darker_gray));
        mainLayout.addView(divider);

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonsLayout.setPadding(0, 20, 0, 0);
        // Each button has zero width and weight 1 against a sum of 2, so the two share the
        // leftover width equally. The 20px spacer has no weight and keeps its fixed width.
        buttonsLayout.setWeightSum(2);
        
        TextView sendButton = new TextView(context);
        sendButton.setText(PublicVals.getString(R.string.FeedbackDialog_send));
        sendButton.setTextSize(16);
        sendButton.setTypeface(sendButton.getTypeface(), Typeface.BOLD);
        sendButton.setPadding(20, 15, 20, 15);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));
        sendButton.setBackgroundColor(context.getColor(android.R.color.holo_green_dark));
        sendButton.setTextColor(0xFFFFFFFF);
        sendButton.setFocusable(true);
        sendButton.setClickable(true);
        sendButton.setContentDescription(
                PublicVals.getString(R.string.FeedbackDialog_send_desc));
        // The listener gets this instance, the editor, the layout and the code 1; onSendClick
        // takes the same dialog, editor and layout.
        sendButton.setOnClickListener(
                new MultiTargetClickListener(this, editTextMessage, mainLayout, 1));
        buttonsLayout.addView(sendButton);

        View spacer = new View(context);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(20, 1);
        spacer.setLayoutParams(spacerParams);
        buttonsLayout.addView(spacer);

        TextView closeButton = new TextView(context);
        closeButton.setText(PublicVals.getString(R.string.FeedbackDialog_close));
        closeButton.setTextSize(16);
        closeButton.setTypeface(closeButton.getTypeface(), Typeface.BOLD);
        closeButton.setPadding(20, 15, 20, 15);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));
        closeButton.setBackgroundColor(context.getColor(android.R.color.darker_gray));
        closeButton.setTextColor(0xFFFFFFFF);
        closeButton.setFocusable(true);
        closeButton.setClickable(true);
        closeButton.setContentDescription(
                PublicVals.getString(R.string.FeedbackDialog_close_desc));
        // The close button's listener gets the code 0 and this instance.
        closeButton.setOnClickListener(new MiscClickListener(0, this));
        buttonsLayout.addView(closeButton);
        
        mainLayout.addView(buttonsLayout);

        // Cancelable means back or an outside touch also dismisses the dialog, without going
        // through handleCloseClick.
        Dialog = new AlertDialog.Builder(context)
                .setView(mainLayout)
                .setCancelable(true)
                .create();

        // The window title gives accessibility services a name for the dialog window. getWindow()
        // can be null, so it is checked.
        Window window = Dialog.getWindow();
        if (window != null) {
            window.setTitle(PublicVals.getString(R.string.FeedbackDialog_title));
        }

        Dialog.show();
        // The announcement runs after show(), so it is spoken once the dialog is on screen.
        PublicVals.announceForAccessibility(title,
                PublicVals.getString(R.string.FeedbackDialog_opened));
        // Focus is requested last, after the announcement, so input starts in the editor.
        editTextMessage.requestFocus();
    }
    
    /**
     * Static entry points that give outside code access to the private handlers below.
     */
    public static void removeMessageView(TextView messageView, LinearLayout mainLayout) {
        handleRemoveMessageView(messageView, mainLayout);
    }
    
    public static void onSendClick(FeedbackDialog dialog, EditText editText, LinearLayout layout, View view) {
        dialog.handleSendClick(editText, layout, view);
    }
    
    public static void onCloseClick(FeedbackDialog dialog, View view) {
        dialog.handleCloseClick(view);
    }
    
    private static void handleRemoveMessageView(TextView messageView, LinearLayout mainLayout) {
        // The parent check makes a second removal of the same view do nothing.
        if (messageView.getParent() != null) {
            mainLayout.removeView(messageView);
        }
    }
    
    private void handleSendClick(EditText editText, LinearLayout mainLayout, View view) {
        // Trimming comes before both checks and before sending, so leading and trailing whitespace
        // is neither counted nor sent.
        String text = editText.getText().toString().trim();
        Logger.d("FeedbackDialog", "ارسال پیام: " + text);
        // For example, "   hello   " trims to "hello", which has 5 characters, below the minimum
        // of 10, so it is rejected.
        if (text.isEmpty() || text.length() < 10) {
            String errorMsg = PublicVals.getString(R.string.FeedbackDialog_error_min_length);
            CGataTextToSpeech.Say(context, errorMsg);
            
            // Built lazily on the first rejection and reused after that; its style is reapplied on
            // every rejection.
            if (errorView == null) errorView = new TextView(context);
            errorView.setText(errorMsg);
            errorView.setTextSize(12);
            errorView.setTextColor(0xFFFF0000);
            errorView.setPadding(0, 10, 0, 0);
            errorView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            
            // Added only when it is not already a child, so quick repeated taps still show a
            // single line.
            if (mainLayout.indexOfChild(errorView) == -1) {
                mainLayout.addView(errorView);
            }

            // Each rejection posts another runnable on the editor's handler, run 3000 ms later
            // with the code 2, the error view and the layout.
            editText.postDelayed(
                    new DispatchRunnable(2,
                            errorView, mainLayout), 3000);
            
            editText.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            return;
        }
        
        if (text.length() > MAX_CHARS) {
            String errorMsg = PublicVals.getString(R.string.FeedbackDialog_error_max_chars);
            CGataTextToSpeech.Say(context, errorMsg);
            return;
        }

        // Sends with the context from PublicVals rather than the dialog's own context. The dialog
        // closes right after this call returns.
        ApiWrapper.SendFeedback(PublicVals.getContext(),
                text);
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }
    
    private void handleCloseClick(View view) {
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
            Logger.d("FeedbackDialog", "دیالوگ بسته شد");
        }
    }

    /**
     * Like the close handler but without logging; calling it before show() does nothing.
     */
    public void dismiss() {
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }
    
    /**
     * Returns false before show() has run, because the dialog field is still null.
     */
    public boolean isShowing() {
        return Dialog != null && Dialog.isShowing();
    }
}
