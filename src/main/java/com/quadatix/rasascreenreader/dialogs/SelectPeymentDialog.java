/*
 * Shows an accessible, voice-announced dialog offering two purchase paths, buying for oneself or
 * for someone else, and forwards the choice to the matching payment plan dialog in ApiWrapper. The
 * static entry point creates an instance with a listener that speaks the selection and calls
 * ApiWrapper, then calls show. show builds the layout in code, attaches a click listener tagged
 * with a numeric code to each row and to the close button, and keeps the created AlertDialog in a
 * field read by the handlers, dismiss and isShowing.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * Each call to show builds and stores a fresh AlertDialog.
 */
public class SelectPeymentDialog {
    private final Context context;
    /**
     * Stays null until show runs; every reader checks it before use.
     */
    private AlertDialog Dialog;
    private final OnPurchaseClickListener listener;

    public interface OnPurchaseClickListener {
        void onBuyClick();
        void onBuyForOthersClick();
    }

    /**
     * The context is used as given and is not swapped for an activity here, so callers must pass
     * one that can host a dialog.
     */
    public static void ShowSelectPeymentDialog(Context aContext){
        // Final so the anonymous listener can capture it and pass it on to ApiWrapper.
        final Context context =aContext;
        SelectPeymentDialog dialog = new SelectPeymentDialog(
                context,
                new SelectPeymentDialog.OnPurchaseClickListener() {
                    @Override
                    public void onBuyClick() {
                        // Speech goes through the application context, while the plan dialog below
                        // receives the original context.
                        CGataTextToSpeech.Say(context.getApplicationContext() , PublicVals.getString(R.string.SelectPeymentDialog_selected_buy));
                        // Opens the plan dialog for the user's own purchase, using the captured
                        // context.
                        ApiWrapper.ShowPeymentPalneDialog(context);
                    }

                    @Override
                    public void onBuyForOthersClick() {
                        CGataTextToSpeech.Say(context.getApplicationContext() ,PublicVals.getString(R.string.SelectPeymentDialog_selected_buy_for_others));
                        ApiWrapper.ShowPeymentPalneDialogForOther(context);
                    }
                });

        dialog.show();
    }

    /**
     * Stores the context and listener only; with a null listener the option rows can only close
     * the dialog.
     */
    public SelectPeymentDialog(Context context, OnPurchaseClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Stacks title, buy row, one-pixel divider, buy-for-others row and close button vertically;
     * this order is also the screen reader's traversal order.
     */
    public void show() {
        // ساخت layout اصلی
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(40, 40, 40, 40);
        mainLayout.setBackgroundColor(context.getColor(android.R.color.white));

        // TextView عنوان
        TextView instruction = new TextView(context);
        instruction.setText( PublicVals.getString(R.string.SelectPeymentDialog_title) );
        instruction.setTextSize(20);
        instruction.setTypeface(instruction.getTypeface(), android.graphics.Typeface.BOLD);
        instruction.setPadding(0, 0, 0, 30);
        instruction.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        instruction.setContentDescription( PublicVals.getString(R.string.SelectPeymentDialog_title_desc) );
        mainLayout.addView(instruction);

        // گزینه 1: خرید
        LinearLayout buyLayout = new LinearLayout(context);
        buyLayout.setOrientation(LinearLayout.HORIZONTAL);
        buyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buyLayout.setPadding(30, 25, 30, 25);
        buyLayout.setFocusable(true);
        buyLayout.setClickable(true);
        buyLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        // The row itself is the focusable, clickable target, so TalkBack reads this content
        // description rather than the inner text.
        buyLayout.setContentDescription( PublicVals.getString(R.string.SelectPeymentDialog_buy_desc) );

        TextView buyText = new TextView(context);
        buyText.setText( PublicVals.getString(R.string.SelectPeymentDialog_buy) );
        buyText.setTextSize(18);
        buyText.setTypeface(buyText.getTypeface(), android.graphics.Typeface.NORMAL);
        buyLayout.addView(buyText);

        // Code 0 marks buy here; buy-for-others uses 1 and close uses 2, a different numbering
        // from the login dialog's listener codes.
        buyLayout.setOnClickListener(new SelectPaymentClickListener(this, 0));
        mainLayout.addView(buyLayout);

        // جداکننده
        View separator = new View(context);
        separator.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        ));
        separator.setBackgroundColor(context.getColor(android.R.color.darker_gray));
        mainLayout.addView(separator);

        // گزینه 2: خرید برای دیگران
        LinearLayout buyForOthersLayout = new LinearLayout(context);
        buyForOthersLayout.setOrientation(LinearLayout.HORIZONTAL);
        buyForOthersLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buyForOthersLayout.setPadding(30, 25, 30, 25);
        buyForOthersLayout.setFocusable(true);
        buyForOthersLayout.setClickable(true);
        buyForOthersLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        buyForOthersLayout.setContentDescription( PublicVals.getString(R.string.SelectPeymentDialog_buy_for_others_desc) );

        TextView buyForOthersText = new TextView(context);
        buyForOthersText.setText( PublicVals.getString(R.string.SelectPeymentDialog_buy_for_others) );
        buyForOthersText.setTextSize(18);
        buyForOthersText.setTypeface(buyForOthersText.getTypeface(), android.graphics.Typeface.NORMAL);
        buyForOthersLayout.addView(buyForOthersText);

        buyForOthersLayout.setOnClickListener(new SelectPaymentClickListener(this, 1));
        mainLayout.addView(buyForOthersLayout);

        // دکمه بستن
        mainLayout.addView(createCloseButton());

        // ساخت AlertDialog
        Dialog = new AlertDialog.Builder(context)
                .setView(mainLayout)
                .setCancelable(true)
                .create();

        // The window may be null before show; its title gives accessibility services a name for
        // the dialog.
        if (Dialog.getWindow() != null) {
            Dialog.getWindow().setTitle(PublicVals.getString(R.string.SelectPeymentDialog_title));        }
        Dialog.show();
        // Made after show so the title view is attached to a visible window when announced.
        PublicVals.announceForAccessibility(instruction,  PublicVals.getString(R.string.SelectPeymentDialog_opened));
    }

    /**
     * Builds a full-width close row with white bold text on black and a 30-pixel top margin above
     * it.
     */
    private View createCloseButton() {
        TextView closeButton = new TextView(context);
        closeButton.setText( PublicVals.getString(R.string.SelectPeymentDialog_close) );
        closeButton.setTextSize(16);
        closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        closeButton.setPadding(30, 20, 30, 20);
        closeButton.setBackgroundColor(0xFF000000);
        closeButton.setTextColor(0xFFFFFFFF);
        closeButton.setTypeface(closeButton.getTypeface(), android.graphics.Typeface.BOLD);
        closeButton.setFocusable(true);
        closeButton.setClickable(true);
        closeButton.setContentDescription( PublicVals.getString(R.string.SelectPeymentDialog_close_desc) );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 30;
        closeButton.setLayoutParams(params);

        // Code 2 marks close for this dialog's click listener.
        closeButton.setOnClickListener(new SelectPaymentClickListener(this, 2));

        return closeButton;
    }

    /**
     * Static forwarders let the click listener class reach the private handlers, with the target
     * dialog passed in.
     */
    public static void handleBuyClick(SelectPeymentDialog dialog , View v) {
        dialog.buyClicked( v);
    }

    public static void handleBuyForOthersClick(SelectPeymentDialog dialog , View v) {
        dialog.buyForOthersClicked(v);
    }

    public static void handleCloseClick(SelectPeymentDialog dialog , View v) {
        dialog.closeClicked( v);
    }

    /**
     * Dismisses and logs only when the dialog exists and is visible, so repeated taps do nothing.
     */
    private void closeClicked( View v ){
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
            Logger.d("PurchaseDialog", "دیالوگ بسته شد");
        }
    }
    /**
     * Calls the listener first, so the plan dialog opens before this one is dismissed.
     */
    private void buyClicked(View v ){
        Logger.d("SelectPeymentDialog", "خرید کلیک شد");
        if (listener != null) {
            listener.onBuyClick();
        }
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }

    /**
     * Same order as buyClicked: listener first, then dismiss.
     */
    private void buyForOthersClicked( View v ){
        Logger.d("SelectPeymentDialog", "خرید برای دیگران کلیک شد");
        if (listener != null) {
            listener.onBuyForOthersClick();
        }
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }

    /**
     * No effect before show or once the dialog is already closed.
     */
    public void dismiss() {
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
    }

    /**
     * False before show and after dismissal.
     */
    public boolean isShowing() {
        return Dialog != null && Dialog.isShowing();
    }
}
