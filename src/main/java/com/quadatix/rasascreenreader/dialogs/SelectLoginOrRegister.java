/*
 * Shows an accessible, voice-announced dialog that lets the user choose between logging in and
 * registering, then hands the choice on to the login or register dialog. The static entry point
 * picks a usable activity, builds an instance with a listener that speaks the selection and opens
 * the next dialog, and calls show. show builds the whole view tree in code, wires each row to a
 * click listener tagged with a numeric code, and stores the created AlertDialog in a field that
 * the click handlers, dismiss and isShowing all read. The handlers do nothing to the dialog until
 * show has run.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * Holds one dialog instance; each call to show replaces the stored AlertDialog with a new one.
 */
public class SelectLoginOrRegister {
    private final Context context;
    /**
     * Null until show runs, so every method that touches it checks for null first.
     */
    private AlertDialog Dialog;
    private final OnLoginOrRegisterClickListener listener;

    public interface OnLoginOrRegisterClickListener {
        void onLoginClick();
        void onRegisterClick();
    }

    /**
     * Entry point callable from any context; an AlertDialog must attach to an activity window, so
     * a non-activity context such as a service is replaced by the settings activity instance.
     */
    public static void ShowSelectLoginOrRegister(Context aContext){
        if(!(aContext instanceof Activity)){
            TtsSettingsActivity MainActivityTtsSettings =TtsSettingsActivity.getInstance();
            aContext =MainActivityTtsSettings;
        }

        if(aContext instanceof Activity){
            Activity activity = (Activity) aContext;
            // Showing a dialog on a finishing or destroyed activity fails when the window
            // attaches, so the method returns quietly instead.
            if (activity.isFinishing()) return;
            if (activity.isDestroyed()) return;

        }

        // Final copy so the anonymous listener below can capture it.
        final Context context =aContext;
        SelectLoginOrRegister dialog = new SelectLoginOrRegister(
                context,
                new SelectLoginOrRegister.OnLoginOrRegisterClickListener() {
                    @Override
                    public void onLoginClick() {
                        // Speaks the choice before the login dialog opens, so a screen-reader user
                        // hears a confirmation of what was picked.
                        CGataTextToSpeech.Say(PublicVals.getContext(),PublicVals.getString(R.string.SelectLoginOrRegister_selected_login));
                        Dialog_Login.showLoginDialog();
                    }

                    @Override
                    public void onRegisterClick() {
                        CGataTextToSpeech.Say(PublicVals.getContext(),PublicVals.getString(R.string.SelectLoginOrRegister_selected_register)) ;
                        // The register dialog receives the user-exist flag stored in PublicVals.
                        Dialog_Register.showRegisterDialog(PublicVals.getUserExist());
                    }
                });

        dialog.show();
    }

    /**
     * Only stores its arguments; nothing is built until show is called. With a null listener the
     * option rows still close the dialog but trigger nothing else.
     */
    public SelectLoginOrRegister(Context context, OnLoginOrRegisterClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds the layout in code: title, login row, one-pixel divider, register row and close
     * button, stacked vertically in that order, which is also the order a screen reader walks
     * them.
     */
    public void show() {
        // ساخت layout اصلی
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(40, 40, 40, 40);
        mainLayout.setBackgroundColor(context.getColor(android.R.color.white));

        // TextView عنوان
        TextView instruction = new TextView(context);
        instruction.setText( PublicVals.getString(R.string.SelectLoginOrRegister_title) );
        instruction.setTextSize(20);
        instruction.setTypeface(instruction.getTypeface(), android.graphics.Typeface.BOLD);
        instruction.setPadding(0, 0, 0, 30);
        instruction.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The content description differs from the visible title, so TalkBack reads this text
        // rather than the title string.
        instruction.setContentDescription( PublicVals.getString(R.string.SelectLoginOrRegister_title_desc) );
        mainLayout.addView(instruction);

        // گزینه 1: ورود
        LinearLayout loginLayout = new LinearLayout(context);
        loginLayout.setOrientation(LinearLayout.HORIZONTAL);
        loginLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        loginLayout.setPadding(30, 25, 30, 25);
        // Focusable and clickable on the row itself rather than the inner TextView, so the whole
        // row is one accessibility target and its content description is what gets read.
        loginLayout.setFocusable(true);
        loginLayout.setClickable(true);
        loginLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        loginLayout.setContentDescription( PublicVals.getString(R.string.SelectLoginOrRegister_login_desc) );

         TextView loginText = new TextView(context);
        loginText.setText( PublicVals.getString(R.string.SelectLoginOrRegister_login) );
        loginText.setTextSize(18);
        loginText.setTypeface(loginText.getTypeface(), android.graphics.Typeface.NORMAL);
        loginLayout.addView(loginText);

        // Code 1 tags this row as the login option; the register row uses 2 and the close button
        // uses 0.
        loginLayout.setOnClickListener(new SelectLoginOrRegisterClickListener(this , 1));
        mainLayout.addView(loginLayout);

        // جداکننده
        View separator = new View(context);
        separator.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        ));
        separator.setBackgroundColor(context.getColor(android.R.color.darker_gray));
        mainLayout.addView(separator);

        // گزینه 2: ثبت نام
        LinearLayout registerLayout = new LinearLayout(context);
        registerLayout.setOrientation(LinearLayout.HORIZONTAL);
        registerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        registerLayout.setPadding(30, 25, 30, 25);
        registerLayout.setFocusable(true);
        registerLayout.setClickable(true);
        registerLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        registerLayout.setContentDescription( PublicVals.getString(R.string.SelectLoginOrRegister_register_desc) );

         TextView registerText = new TextView(context);
        registerText.setText( PublicVals.getString(R.string.SelectLoginOrRegister_register) );
        registerText.setTextSize(18);
        registerText.setTypeface(registerText.getTypeface(), android.graphics.Typeface.NORMAL);
        registerLayout.addView(registerText);

        registerLayout.setOnClickListener(new SelectLoginOrRegisterClickListener(this , 2));
        mainLayout.addView(registerLayout);

        // Added last so the close button sits below both options.
        mainLayout.addView(createCloseButton());

        // ساخت AlertDialog
        Dialog = new AlertDialog.Builder(context)
                .setView(mainLayout)
                .setCancelable(true)
                .create();

        // getWindow can be null before the dialog is shown; the window title is what accessibility
        // services announce as the dialog's name.
        if (Dialog.getWindow() != null) {
            Dialog.getWindow().setTitle( PublicVals.getString(R.string.SelectLoginOrRegister_title) );
        }
        Dialog.show();
        // Announced after show so the title view is attached to a visible window when the
        // announcement is made.
        PublicVals.announceForAccessibility(instruction ,  PublicVals.getString(R.string.SelectLoginOrRegister_opened));
    }

    /**
     * Builds a full-width close row with a 30-pixel top margin separating it from the options.
     */
    private View createCloseButton() {
        TextView closeButton = new TextView(context);
        closeButton.setText( PublicVals.getString(R.string.SelectLoginOrRegister_close) );
        closeButton.setTextSize(16);
        closeButton.setBackgroundColor(0xFF000000);
        closeButton.setTextColor(0xFFFFFFFF);
        closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        closeButton.setPadding(30, 20, 30, 20);
        closeButton.setTypeface(closeButton.getTypeface(), android.graphics.Typeface.BOLD);
        closeButton.setFocusable(true);
        closeButton.setClickable(true);
        closeButton.setContentDescription( PublicVals.getString(R.string.SelectLoginOrRegister_close_desc) );
        closeButton.setBackgroundColor(context.getColor(android.R.color.darker_gray));
        closeButton.setTextColor(0xFFFFFFFF);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 30;
        closeButton.setLayoutParams(params);

        // Code 0 marks the close action for the shared click listener.
        closeButton.setOnClickListener(new SelectLoginOrRegisterClickListener(this , 0));

        return closeButton;
    }

    /**
     * Static forwarders give the click listener class access to the private handlers below, with
     * the target dialog passed in as an argument.
     */
    public static void handleCloseClick(SelectLoginOrRegister dialog ,View v ) {
        dialog.closeClicked(v);
    }

    public static void handleRegisterClick(SelectLoginOrRegister dialog ,View v ) {
        dialog.registerClicked(v);
    }

    public static void handleLoginClick(SelectLoginOrRegister dialog ,View v ) {
        dialog.loginClicked(v);
    }

    /**
     * Does nothing if show was never called or the dialog is already gone, so a repeated tap has
     * no effect.
     */
    private void closeClicked( View v ){
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
            Logger.d("SelectLoginOrRegister", "دیالوگ بسته شد");
        }
    }

    /**
     * The listener runs before dismissal, so the next dialog is opened while this one is still on
     * screen, and only then does this one close.
     */
    private void loginClicked( View v ){
        Logger.d("SelectLoginOrRegister", "ورود کلیک شد");
        if (listener != null) {
            listener.onLoginClick();
        }
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }

    private void registerClicked( View v ){
        Logger.d("SelectLoginOrRegister", "ثبت نام کلیک شد");
        if (listener != null) {
            listener.onRegisterClick();
        }
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }

    /**
     * Same guard as the click handlers, so calling it before show or twice in a row has no effect.
     */
    public void dismiss() {
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }

    /**
     * False both before show and after dismissal.
     */
    public boolean isShowing() {
        return Dialog != null && Dialog.isShowing();
    }
}
