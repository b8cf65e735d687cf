/*
 * Recipient counterpart of PeymentPlanDialogHelper: builds a dialog that collects a recipient
 * username and mobile number, lists plans from a server response, takes an optional discount code
 * and opens the payment page for that recipient. Unlike the own-purchase flow, a failed response
 * or an empty plan list shows an error popup instead of returning silently. The chosen plan is
 * kept in this class's own static selectedPlan, which is reset to the first plan on each show and
 * overwritten by onPlanSelected. onPurchaseClicked validates the username, the mobile format and
 * the plan, in that order. It stops at the first failure with a popup and focus on the offending
 * field, and only then dismisses the dialog and hands the values to ApiWrapper.GoToPaymentPage.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PeymentPlanDialogHelperForOther {

    /**
     * Separate from PeymentPlanDialogHelper's field, so the two dialogs never see each other's
     * choice. Being static, it persists between shows of this dialog.
     */
    private static JsonObject selectedPlan = null;

    public static void showPlansDialogForOther(Context context, JsonObject response) {
        try {
            // A missing success field counts as false and produces the same error popup as an
            // explicit failure.
            boolean success = JsonUtils.ReadBoolean(response, "success", false);
            if (!success) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_error_plans), true);
                return;
            }

            JsonArray plansArray = JsonUtils.ReadJsonArray(response, "plans", null);

            // A null or empty plans array gets its own message, distinct from the failed-response
            // message.
            if (plansArray == null || plansArray.size() == 0) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_no_plans), true);
                return;
            }

            List<JsonObject> plansList = new ArrayList<>();
            List<String> plansNames = new ArrayList<>();

            // plansList and plansNames are filled in step, so a list position indexes both. A
            // non-object element throws inside getAsJsonObject and ends in the catch block.
            for (int i = 0; i < plansArray.size(); i++) {
                JsonObject plan = plansArray.get(i).getAsJsonObject();
                plansList.add(plan);

                String planName = JsonUtils.ReadString(plan, "PlanNameFa", PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_no_name));
                int price = JsonUtils.ReadInt(plan, "Price", 0);
                int duration = JsonUtils.ReadInt(plan, "DurationDays", 0);
                // Same row format as the own-purchase dialog: the grouped price per the default
                // locale, then fixed Persian suffixes around the day count. Missing numbers show
                // as 0.
                String displayText = planName + " - " + String.format("%,d", price) + " تومان (" + duration + " روز)";
                plansNames.add(displayText);
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(16, 16, 16, 16);

            // ===== بخش اطلاعات گیرنده هدیه =====
            TextView recipientTitle = new TextView(context);
            recipientTitle.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_info));
            // The content description gives screen readers a separate text from the visible title.
            recipientTitle.setContentDescription(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_info_desc));
            recipientTitle.setPadding(0, 0, 0, 16);
            recipientTitle.setTextSize(16);
            recipientTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            layout.addView(recipientTitle);

            // نام کاربری گیرنده
            TextView usernameLabel = new TextView(context);
            usernameLabel.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_username));
            usernameLabel.setPadding(0, 8, 0, 4);
            usernameLabel.setTextSize(14);
            layout.addView(usernameLabel);

            final EditText usernameInput = new EditText(context);
            usernameInput.setContentDescription(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_username_desc));
            usernameInput.setHint(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_username_hint));
            usernameInput.setSingleLine(true);
            // Each call builds fresh views, so the recipient fields start empty every time the
            // dialog is shown.
            usernameInput.setText("");
            layout.addView(usernameInput);

            // شماره موبایل گیرنده
            TextView mobileLabel = new TextView(context);
            mobileLabel.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_mobile));
            mobileLabel.setPadding(0, 12, 0, 4);
            mobileLabel.setTextSize(14);
            layout.addView(mobileLabel);

            final EditText mobileInput = new EditText(context);
            mobileInput.setContentDescription(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_mobile_desc));
            mobileInput.setHint(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_receiver_mobile_hint));
            mobileInput.setSingleLine(true);
            // The phone input type only shapes the keyboard. Whatever is typed is still checked
            // against the mobile pattern in purchasePlan.
            mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
            mobileInput.setText("");
            layout.addView(mobileInput);

            // جداکننده
            TextView separator = new TextView(context);
            // A visual-only divider of em dashes. It is not focusable and is hidden from
            // accessibility services together with its descendants, so screen readers skip it.
            separator.setText("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
            separator.setFocusable(false);
            separator.setPadding(0, 16, 0, 16);
            separator.setGravity(Gravity.CENTER);
            separator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            layout.addView(separator);

            // ===== بخش انتخاب پلن =====
            TextView planTitle = new TextView(context);
            planTitle.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_select_plan));
            planTitle.setPadding(0, 0, 0, 8);
            planTitle.setTextSize(14);
            planTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            layout.addView(planTitle);

            ListView plansListView = new ListView(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_list_item_single_choice,
                    plansNames
            );
            plansListView.setAdapter(adapter);
            // Single-choice mode lets setItemChecked mark the preselected row with a radio
            // indicator.
            plansListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            layout.addView(plansListView);

            // کد تخفیف
            TextView discountLabel = new TextView(context);
            discountLabel.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_discount_label));
            discountLabel.setPadding(0, 16, 0, 8);
            discountLabel.setTextSize(14);
            layout.addView(discountLabel);

            final EditText discountInput = new EditText(context);
            discountInput.setHint(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_discount_hint));
            discountInput.setContentDescription(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_discount_desc));
            discountInput.setSingleLine(true);
            layout.addView(discountInput);

            // دکمه‌ها
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setPadding(0, 16, 0, 0);

            Button purchaseButton = new Button(context);
            purchaseButton.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_purchase));
            purchaseButton.setBackgroundColor(0xFF000000);
            purchaseButton.setTextColor(0xFFFFFFFF);

            // A width of 0 with weight 1 on both buttons splits the row evenly.
            LinearLayout.LayoutParams purchaseParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            purchaseParams.setMarginEnd(8);
            purchaseButton.setLayoutParams(purchaseParams);

            Button closeButton = new Button(context);
            closeButton.setText(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_close));
            closeButton.setBackgroundColor(0xFF000000);
            closeButton.setTextColor(0xFFFFFFFF);

            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            closeParams.setMarginStart(8);
            closeButton.setLayoutParams(closeParams);

            buttonLayout.addView(purchaseButton);
            buttonLayout.addView(closeButton);
            layout.addView(buttonLayout);

            // ساخت Dialog
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            builder.setTitle(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_title));
            builder.setView(layout);

            android.app.AlertDialog dialog = builder.create();
            dialog.show();

            // Preselects the first plan both in state and on screen, so purchase needs no list
            // tap.
            if (plansArray.size() > 0) {
                selectedPlan = plansList.get(0);
                plansListView.setItemChecked(0, true);
            }

            plansListView.setOnItemClickListener(new ItemClickListener(1, plansList));

            closeButton.setOnClickListener(new AlertDialogClickListener(dialog, 5));
            purchaseButton.setOnClickListener(new MultiActionClickListener(usernameInput, mobileInput, discountInput, dialog, context,0));

        } catch (Exception e) {
            // Unexpected exceptions reuse the failed-plans message, so a parse failure and a
            // failed response look the same to the user.
            e.printStackTrace();
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_error_plans), true);
        }
    }

    /**
     * Places the recipient username and mobile in the two trailing positions that the own-purchase
     * flow leaves empty.
     */
    private static void goToGiftPaymentPage(Context context,
                                            String planName,
                                            int planId,
                                            int price,
                                            String couponCode,
                                            String username,
                                            String mobile) {
        ApiWrapper.GoToPaymentPage(context, planName, couponCode, username, mobile);
    }

    /**
     * position must lie within plansList, otherwise get throws.
     */
    public static void onPlanSelected(List<JsonObject> plansList,
                                      AdapterView<?> parent,
                                      View view,
                                      int position,
                                      long id) {
        selectPlan(plansList, parent, view, position, id);
    }

    /**
     * Public entry point for the purchase button. It receives the three inputs so it can read them
     * and move focus on a validation failure.
     */
    public static void onPurchaseClicked(EditText usernameInput,
                                         EditText mobileInput,
                                         EditText discountInput,
                                         android.app.AlertDialog dialog,
                                         Context context,
                                         View v) {
        purchasePlan(usernameInput, mobileInput, discountInput, dialog, context, v);
    }

    /**
     * Dismisses the given dialog. The view argument is not used.
     */
    public static void dismissDialog(android.app.AlertDialog dialog, View v) {
        closeDialog(dialog, v);
    }

    private static void selectPlan(List<JsonObject> plansList, AdapterView<?> parent, View view, int position, long id) {
        // Replaces the shared selection with the tapped plan, keyed by the same position as its
        // display row.
        selectedPlan = plansList.get(position);
    }

    private static void closeDialog(android.app.AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private static void purchasePlan(EditText usernameInput,
                                     EditText mobileInput,
                                     EditText discountInput,
                                     android.app.AlertDialog dialog,
                                     Context context,
                                     View v) {
        // Username and mobile are trimmed and passed through
        // LanguageUtils.convertPersianNumbersToEnglishForUserName before any check, so the
        // emptiness and format tests see the converted text. The coupon is only trimmed.
        String username = LanguageUtils.convertPersianNumbersToEnglishForUserName(usernameInput.getText().toString().trim());
        String mobile = LanguageUtils.convertPersianNumbersToEnglishForUserName(mobileInput.getText().toString().trim());

        // بررسی کد کاربری
        if (username.isEmpty()) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_empty_username), true);
            usernameInput.requestFocus();
            return;
        }

        // بررسی شماره موبایل
        if (mobile.isEmpty()) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_empty_mobile), true);
            mobileInput.requestFocus();
            return;
        }

        // Requires exactly 11 digits starting with 09. 09123456789 passes, while 9123456789 (10
        // digits) and +989123456789 fail. In Java regex, \d matches only ASCII 0 to 9 by default,
        // so any digit the conversion above leaves in another script fails here.
        if (!mobile.matches("^09\\d{9}$")) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_invalid_mobile), true);
            mobileInput.requestFocus();
            return;
        }

        // بررسی انتخاب پلن
        if (selectedPlan == null) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelperForOther_select_plan_error), true);
            return;
        }

        String couponCode = discountInput.getText().toString().trim();
        String planName = JsonUtils.ReadString(selectedPlan, "PlanName", "");
        // PlanID and Price fall back to 0 when they are absent from the plan object.
        int planId = JsonUtils.ReadInt(selectedPlan, "PlanID", 0);
        int price = JsonUtils.ReadInt(selectedPlan, "Price", 0);

        // The dialog closes only after every check has passed, so a failed check leaves it open
        // with the entered values intact.
        dialog.dismiss();
        goToGiftPaymentPage(context, planName, planId, price, couponCode, username, mobile);
    }
}
