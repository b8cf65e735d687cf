/*
 * Builds and shows, entirely in code, a dialog that lists payment plans from a server response for
 * the user's own purchase, with a discount-code field and purchase and close buttons.
 * showPlansDialog returns silently unless the response has success true and a non-empty plans
 * array. It turns each plan object into one display row, preselects the first plan and attaches
 * listeners to the list and buttons. The chosen plan lives in the static selectedPlan, which
 * onPlanSelected overwrites and onPurchaseClicked reads. A purchase dismisses the dialog and opens
 * the payment page with the plan's PlanName and the trimmed coupon code.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PeymentPlanDialogHelper {

    /**
     * Static, so it outlives any single dialog. Each showPlansDialog call that gets past the
     * checks resets it to the first plan of the new list; until then it may still hold a plan from
     * an earlier dialog.
     */
    private static JsonObject selectedPlan = null;

    public static void showPlansDialog(Context context, JsonObject response) {
        try {
            // A missing success field counts as false. Neither early return shows any message to
            // the user.
            boolean success = JsonUtils.ReadBoolean(response, "success", false);
            if (!success) {
                return;
            }

            JsonArray plansArray = JsonUtils.ReadJsonArray(response, "plans", null);

            if (plansArray == null || plansArray.size() == 0) {
                return;
            }

            List<JsonObject> plansList = new ArrayList<>();
            List<String> plansNames = new ArrayList<>();

            // plansList and plansNames are filled in step, so one list position indexes both. An
            // element that is not a JSON object makes getAsJsonObject throw, and the catch below
            // turns that into the error popup.
            for (int i = 0; i < plansArray.size(); i++) {
                JsonObject plan = plansArray.get(i).getAsJsonObject();
                plansList.add(plan);

                String planName = JsonUtils.ReadString(plan, "PlanNameFa", PublicVals.getString(R.string.PeymentPlanDialogHelper_no_name));
                int price = JsonUtils.ReadInt(plan, "Price", 0);
                int duration = JsonUtils.ReadInt(plan, "DurationDays", 0);
                // The price is grouped by thousands according to the default locale, followed by
                // fixed Persian suffix text and the duration. For example, price 150000 shows as
                // 150,000 in an English locale. A missing Price or DurationDays shows as 0, and a
                // missing PlanNameFa shows the no-name string.
                String displayText = planName + " - " + String.format("%,d", price) + " تومان (" + duration + " روز)";
                plansNames.add(displayText);
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes raw pixels, not dp, so the spacing varies with screen density.
            layout.setPadding(16, 16, 16, 16);

            ListView plansListView = new ListView(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_list_item_single_choice,
                    plansNames
            );
            plansListView.setAdapter(adapter);
            // Single-choice mode is what lets setItemChecked below draw the radio mark on the
            // preselected row.
            plansListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            layout.addView(plansListView);

            // TextView و EditText
            TextView discountLabel = new TextView(context);
            discountLabel.setText(PublicVals.getString(R.string.PeymentPlanDialogHelper_discount_label));
            discountLabel.setPadding(0, 16, 0, 8);
            discountLabel.setTextSize(14);
            layout.addView(discountLabel);

            EditText discountInput = new EditText(context);
            discountInput.setHint(PublicVals.getString(R.string.PeymentPlanDialogHelper_discount_hint));
            discountInput.setSingleLine(true);
            layout.addView(discountInput);

            // دکمه‌ها
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setPadding(0, 16, 0, 0);

            Button purchaseButton = new Button(context);
            purchaseButton.setText(PublicVals.getString(R.string.PeymentPlanDialogHelper_purchase));
            purchaseButton.setBackgroundColor(0xFF000000);
            purchaseButton.setTextColor(0xFFFFFFFF);

            // A width of 0 with weight 1 on both buttons splits the row evenly between purchase
            // and close.
            LinearLayout.LayoutParams purchaseParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            purchaseParams.setMarginEnd(8);
            purchaseButton.setLayoutParams(purchaseParams);

            Button closeButton = new Button(context);
            closeButton.setText(PublicVals.getString(R.string.PeymentPlanDialogHelper_close));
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
            builder.setTitle(PublicVals.getString(R.string.PeymentPlanDialogHelper_title));
            builder.setView(layout);

            android.app.AlertDialog dialog = builder.create();
            dialog.show();

            // Marks the first row both in the static selection and visually, so purchase works
            // without any tap.
            if (plansArray.size() > 0) {
                selectedPlan = plansList.get(0);
                plansListView.setItemChecked(0, true);
            }

            plansListView.setOnItemClickListener(new ItemClickListener(0, plansList));

            closeButton.setOnClickListener(new AlertDialogClickListener(dialog, 4));
            purchaseButton.setOnClickListener(new MultiTargetClickListener(discountInput, dialog, context,2));

        } catch (Exception e) {
            // Any failure while reading the response or building the views is printed and reported
            // with a generic error popup instead of propagating to the caller.
            e.printStackTrace();
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelper_error), true);
        }
    }


    /**
     * Passes empty strings in the two trailing positions, which the recipient flow in
     * PeymentPlanDialogHelperForOther fills with a username and a mobile number.
     */
    private static void goToPaymentPage(Context context, String planName, String couponCode) {
        ApiWrapper.GoToPaymentPage(context, planName, couponCode, "", "");
    }

    /**
     * Public wrapper shaped like an item-click callback plus the plan list. position must lie
     * within plansList, otherwise get throws.
     */
    public static void onPlanSelected(List<JsonObject> plansList,
                                      AdapterView<?> parent,
                                      View view,
                                      int position,
                                      long id) {
        selectPlan(plansList, parent, view, position, id);
    }

    public static void onPurchaseClicked(EditText discountInput,
                                         android.app.AlertDialog dialog,
                                         Context context,
                                         View v) {
        purchasePlan(discountInput, dialog, context, v);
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

    private static void purchasePlan(EditText discountInput, android.app.AlertDialog dialog, Context context, View v) {
        if (selectedPlan == null) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PeymentPlanDialogHelper_select_plan_error), true);
            return;
        }
        // An empty coupon field is passed on as an empty string. A plan without PlanName gives an
        // empty plan name.
        String couponCode = discountInput.getText().toString().trim();
        String planName = JsonUtils.ReadString(selectedPlan, "PlanName", "");
        // The dialog is dismissed before navigation, and only after the selection check has
        // passed.
        dialog.dismiss();
        goToPaymentPage(context, planName, couponCode);

    }
}
