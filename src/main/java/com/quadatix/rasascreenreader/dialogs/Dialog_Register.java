/*
 * Shows a modal dialog for creating a user account, or, for an existing user, showing that user's
 * details read-only with a logout action. showRegisterDialog() picks the mode from
 * PublicVals.getUserExist() and builds the dialog in the activity returned by
 * TtsSettingsActivity.getInstance(). It fills the birth-date spinners with solar-calendar days,
 * months and the years 1310 to 1404, and wires the buttons. Submitting either logs out, or
 * validates the fields in order and sends them to APIs.call_RegisterUser. The one piece of shared
 * state is currentDialog, which stops a second copy from opening while one is showing.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.network.APIs;
import com.quadatix.rasascreenreader.network.ApiCallback;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.TTimer;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * All members are static and depend on TtsSettingsActivity.getInstance() returning a live
 * activity, so they must run on the UI thread while that activity exists.
 */
public class Dialog_Register {

    /**
     * Accepts 3 to 20 characters from letters, digits, underscore, dot, at-sign and hyphen; the
     * lookahead rejects names made only of digits, so "ali_1" passes and "12345" fails.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^(?!\\d+$)[a-zA-Z0-9_.@-]{3,20}$");
    /**
     * Only requires at least four characters of any kind after trimming; "abcd" passes and "abc"
     * fails.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^.{4,}$");
    /**
     * Holds the most recently created dialog and is never reset to null; the guard depends on
     * isShowing() instead, so a dismissed dialog does not block a new one.
     */
    private static AlertDialog currentDialog = null;

    /**
     * When register_exist_or_logout is true, the dialog opens in logout mode: credentials are
     * hidden and disabled, the profile is loaded from the server, and the submit button logs out.
     * When it is false, it opens as an empty registration form.
     */
    public static void showRegisterDialog(boolean register_exist_or_logout) {

        // Returning here keeps repeated taps from stacking several dialogs on top of each other.
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(TtsSettingsActivity.getInstance());
        builder.setCancelable(false);
        View view = TtsSettingsActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_register, null);
        builder.setView(view);
        TextInputEditText edtUsername = view.findViewById(R.id.edtUsername);
        TextInputEditText edtPassword = view.findViewById(R.id.edtPassword);
        TextInputEditText edtConfirmPassword = view.findViewById(R.id.edtConfirmPassword);
        TextInputLayout tilPassword = view.findViewById(R.id.tilPassword);
        TextInputLayout tilConfirmPassword = view.findViewById(R.id.tilConfirmPassword);
        // In logout mode the password fields are not needed, so their layouts are removed from the
        // form rather than just disabled.
        if (register_exist_or_logout) {
            tilPassword.setVisibility(View.GONE);
            tilConfirmPassword.setVisibility(View.GONE);
        }
        TextInputEditText edtName = view.findViewById(R.id.edtName);
        TextInputEditText edtFamily = view.findViewById(R.id.edtFamily);
        TextInputEditText edtMobile = view.findViewById(R.id.edtMobile);
        TextInputEditText edtEmail = view.findViewById(R.id.edtEmail);
        Spinner spDay = view.findViewById(R.id.spDay);
        Spinner spMonth = view.findViewById(R.id.spMonth);
        Spinner spYear = view.findViewById(R.id.spYear);

        Button btnCancel = view.findViewById(R.id.btnCancel);
        Button btnSubmit = view.findViewById(R.id.btnSubmit);
        Button btnUpdateLock = view.findViewById(R.id.btnUpdateLock);

        // Logout mode also relabels the submit button and keeps btnUpdateLock visible; in
        // registration mode that button is hidden in the else branch.
        if (register_exist_or_logout) {
            btnSubmit.setText(PublicVals.getString(R.string.Dialog_Register_logout_user));
            btnSubmit.setContentDescription(PublicVals.getString(R.string.Dialog_Register_logout_user_desc));
            edtUsername.setEnabled(false);
            edtPassword.setEnabled(false);
            edtConfirmPassword.setEnabled(false);
            tilPassword.setPasswordVisibilityToggleEnabled(false);
            tilConfirmPassword.setPasswordVisibilityToggleEnabled(false);

            // The callback fills the fields from PublicVals.getSettings() and reads only the
            // success flag from the response. On error nothing happens, so the name, family,
            // mobile, email and date fields stay enabled but empty.
            APIs.call_getUserInformation(TtsSettingsActivity.getInstance(), true, new ApiCallback() {
                @Override
                public void onError(String vError) {
                }

                @Override
                public void onSuccess(JsonObject settings) {
                    // A response with no "success" key counts as failure, because false is the
                    // default.
                    final boolean mSuccess = JsonUtils.ReadBoolean(settings, "success", false);
                    if (mSuccess) {
                        edtUsername.setText(PublicVals.getSettings().getUserID());
                        edtName.setText(PublicVals.getSettings().getUser_Name());
                        edtFamily.setText(PublicVals.getSettings().getUser_Family());
                        edtMobile.setText(PublicVals.getSettings().getUserPhoneNumber());
                        edtEmail.setText(PublicVals.getSettings().getUserEmail());
                        String birthDate = PublicVals.getSettings().getUser_BirthDate();
                        // An empty stored birth date leaves the spinners on their first entries
                        // instead of trying to parse "".
                        if (!birthDate.isEmpty()) {
                            setBirthDateToSpinners(birthDate, spYear, spMonth, spDay);
                        }
                        edtName.setEnabled(false);
                        edtFamily.setEnabled(false);
                        edtMobile.setEnabled(false);
                        edtEmail.setEnabled(false);
                        spDay.setEnabled(false);
                        spMonth.setEnabled(false);
                        spYear.setEnabled(false);
                    }
                }
            });
        } else {
            btnUpdateLock.setVisibility(View.GONE);
        }

        // Runs in both modes, so the spinners always have adapters, whether or not the profile
        // request has answered.
        fillDateSpinners(spDay, spMonth, spYear);

        // The dialog is recorded before show() so that the isShowing() guard sees it on the next
        // call.
        final AlertDialog dialog = builder.create();
        currentDialog = dialog;
        dialog.setCancelable(false);
        dialog.show();
        // The size is applied after show(), because the dialog window applies its own layout when
        // it is shown. For example, a 1080 by 2400 screen gives a 972 by 1440 dialog.
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            TtsSettingsActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.90); // 90% of screen width
            int height = (int) (displayMetrics.heightPixels * 0.60);  // 60% of screen height
            window.setLayout(width, height);
        }

        // The listener passes the mode flag captured here, so one dialog instance always stays in
        // the mode it was opened in.
        btnSubmit.setOnClickListener(v -> submitRegistration(register_exist_or_logout, dialog, edtUsername,
                edtPassword, edtConfirmPassword, edtName, edtFamily, edtMobile, edtEmail, spYear, spMonth, spDay, v));
        btnUpdateLock.setOnClickListener(v -> writeLicense(v));
        btnCancel.setOnClickListener(v -> dismissDialog(dialog, v));
    }


    /**
     * This is the entry point when the mode is unknown. An existing user gets the logout view.
     * Otherwise the stored registration data is cleared, the license is removed and then
     * refreshed, and the login-or-register chooser is shown instead of this dialog.
     */
    public static void showRegisterDialog() {
        if (PublicVals.getUserExist()) {
            showRegisterDialog(true);
        } else {
            PublicVals.ClearUserRegisterData();
            LicenseManager.RemoveLicense();
            LicenseManager.UpdateLicense();
            SelectLoginOrRegister.ShowSelectLoginOrRegister(TtsSettingsActivity.getInstance());
        }
    }

    /**
     * Delegates to doDismissDialog; the View argument is only the clicked button and is not used.
     */
    public static void dismissDialog(AlertDialog dialog, View v) {
        doDismissDialog(dialog, v);
    }

    /**
     * Delegates to doWriteLicense; this is reachable from the UI only in logout mode, where
     * btnUpdateLock is visible.
     */
    public static void writeLicense(View v) {
        doWriteLicense(v);
    }

    /**
     * Delegates unchanged to doSubmitRegistration, which does the validation and the network call.
     */
    public static void submitRegistration(boolean register_exist_or_logout,
                                          AlertDialog dialog,
                                          TextInputEditText edtUsername,
                                          TextInputEditText edtPassword,
                                          TextInputEditText edtConfirmPassword,
                                          TextInputEditText edtName,
                                          TextInputEditText edtFamily,
                                          TextInputEditText edtMobile,
                                          TextInputEditText edtEmail,
                                          Spinner spYear,
                                          Spinner spMonth,
                                          Spinner spDay, View view) {
        doSubmitRegistration(register_exist_or_logout, dialog, edtUsername, edtPassword,
                edtConfirmPassword, edtName, edtFamily, edtMobile, edtEmail, spYear, spMonth, spDay, view);
    }


    /**
     * Fills the three date spinners and attaches the month listener that resizes the day list. It
     * must run before setBirthDateToSpinners, which reads the spinners' adapters.
     */
    private static void fillDateSpinners(Spinner spDay, Spinner spMonth, Spinner spYear) {

        // Builds zero-padded labels: indices 0 to 8 give "01" to "09", and index 9 onward gives
        // "10" to "31".
        String[] persianDays = new String[31];
        for (int i = 0; i < 31; i++) {
            if (i < 9) {
                persianDays[i] = "0" + (i + 1);
            } else {
                persianDays[i] = String.valueOf(i + 1);
            }
        }

        String[] persianMonths = {
                "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
                "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        };

        // The array size matches the range, since 1404 - 1310 + 1 = 95, so index 0 holds 1310 and
        // index 94 holds 1404.
        Integer[] persianYears = new Integer[95];
        int startYear = 1310;
        int endYear = 1404;
        for (int i = startYear, index = 0; i <= endYear; i++, index++) {
            persianYears[index] = i;
        }

        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(
                TtsSettingsActivity.getInstance(),
                android.R.layout.simple_spinner_dropdown_item,
                persianDays
        );
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                TtsSettingsActivity.getInstance(),
                android.R.layout.simple_spinner_dropdown_item,
                persianMonths
        );
        ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(
                TtsSettingsActivity.getInstance(),
                android.R.layout.simple_spinner_dropdown_item,
                persianYears
        );
        spDay.setAdapter(dayAdapter);
        spMonth.setAdapter(monthAdapter);
        spYear.setAdapter(yearAdapter);

        // Choosing a month replaces the whole day adapter; the chosen day is kept when the new
        // month has it, otherwise the selection falls back to the first entry.
        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position is the index in the months array (0 to 11)
                int month = position + 1;
                // Months 1 to 6 have 31 days, 7 to 11 have 30, and the twelfth has 29; for
                // example, position 6 gives month 7 and a list from "01" to "30".
                int daysInMonth;
                if (month >= 1 && month <= 6) {
                    daysInMonth = 31;
                } else if (month >= 7 && month <= 11) {
                    daysInMonth = 30;
                } else { // Esfand (12)
                    daysInMonth = 29;
                }
                ArrayList<String> persianDays = new ArrayList<>();
                for (int i = 1; i <= daysInMonth; i++) {
                    if (i <= 9) {
                        persianDays.add("0" + i);
                    } else {
                        persianDays.add(String.valueOf(i));
                    }
                }
                ArrayAdapter<String> persianDayAdapter = new ArrayAdapter<>(
                        TtsSettingsActivity.getInstance(),
                        android.R.layout.simple_spinner_dropdown_item,
                        persianDays
                );
                // The position is read before setAdapter, because replacing the adapter resets the
                // selection.
                int dayPosition = spDay.getSelectedItemPosition();
                spDay.setAdapter(persianDayAdapter);
                // A day at position 30 ("31") is dropped when a 30-day month is picked, because 30
                // < 30 is false. A day at position 14 ("15") is kept.
                if (dayPosition < daysInMonth) spDay.setSelection(dayPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * In logout mode this only logs out and closes the dialog. Otherwise it checks, in order,
     * username, password, confirmation, first name, last name, mobile and email. It stops at the
     * first failure, putting the error on that field and focusing it, and sends the request only
     * when every check passes.
     */
    private static void doSubmitRegistration(boolean register_exist_or_logout,
                                             AlertDialog dialog,
                                             TextInputEditText edtUsername,
                                             TextInputEditText edtPassword,
                                             TextInputEditText edtConfirmPassword,
                                             TextInputEditText edtName,
                                             TextInputEditText edtFamily,
                                             TextInputEditText edtMobile,
                                             TextInputEditText edtEmail,
                                             Spinner spYear,
                                             Spinner spMonth,
                                             Spinner spDay, View view) {

        String vUserID;
        String vPassWord;
        String vConfirmPassWord;

        // Logout skips all validation and closes the dialog right away, without waiting for any
        // result.
        if (register_exist_or_logout) {
            ApiWrapper.Logout(PublicVals.getContext());
            dialog.dismiss();
            return;
        } else {
            vUserID = edtUsername.getText().toString().trim();
            vPassWord = edtPassword.getText().toString().trim();
            vConfirmPassWord = edtConfirmPassword.getText().toString().trim();
            // Persian digits are converted before the pattern checks, so a username typed with
            // Persian digits is matched as ASCII digits.
            vUserID = LanguageUtils.convertPersianNumbersToEnglishForUserName(vUserID);
            vPassWord = LanguageUtils.convertPersianNumbersToEnglishForUserName(vPassWord);
            vConfirmPassWord = LanguageUtils.convertPersianNumbersToEnglishForUserName(vConfirmPassWord);

            if (vUserID.isEmpty()) {
                edtUsername.setError(PublicVals.getString(R.string.Dialog_Register_username_empty_error));
                edtUsername.requestFocus();
                return;
            }
            // The empty check comes first so an empty name gets its own message instead of the
            // pattern message.
            if (!USERNAME_PATTERN.matcher(vUserID).matches()) {
                edtUsername.setError(PublicVals.getString(R.string.Dialog_Register_username_pattern_error));
                edtUsername.requestFocus();
                return;
            }
            if (vPassWord.isEmpty()) {
                edtPassword.setError(PublicVals.getString(R.string.Dialog_Register_password_empty_error));
                edtPassword.requestFocus();
                return;
            }
            // Passwords are trimmed before this check, so surrounding spaces do not count toward
            // the four characters.
            if (!PASSWORD_PATTERN.matcher(vPassWord).matches()) {
                edtPassword.setError(PublicVals.getString(R.string.Dialog_Register_password_pattern_error));
                edtPassword.requestFocus();
                return;
            }
            // The comparison is exact and case-sensitive, made after both values are trimmed and
            // their digits converted.
            if (!vPassWord.equals(vConfirmPassWord)) {
                edtConfirmPassword.setError(PublicVals.getString(R.string.Dialog_Register_password_mismatch_error));
                edtConfirmPassword.requestFocus();
                return;
            }
        }

        String vFirstName = edtName.getText().toString().trim();
        String vLastName = edtFamily.getText().toString().trim();
        String vPhoneNumber = edtMobile.getText().toString().trim();
        String vEmail = edtEmail.getText().toString().trim();
        // Digits are converted before the mobile check, so a number typed in Persian digits can
        // still match the ASCII "09" pattern.
        vPhoneNumber = LanguageUtils.convertPersianNumbersToEnglishForUserName(vPhoneNumber);
        vEmail = LanguageUtils.convertPersianNumbersToEnglishForUserName(vEmail);

        if (vFirstName.isEmpty()) {
            edtName.setError(PublicVals.getString(R.string.Dialog_Register_name_empty_error));
            edtName.requestFocus();
            return;
        }
        if (vLastName.isEmpty()) {
            edtFamily.setError(PublicVals.getString(R.string.Dialog_Register_family_empty_error));
            edtFamily.requestFocus();
            return;
        }
        // This requires exactly 11 digits starting with "09", for example "09121234567"; spaces,
        // dashes or a "+98" prefix are rejected.
        if (!vPhoneNumber.matches("^09\\d{9}$")) {
            edtMobile.setError(PublicVals.getString(R.string.Dialog_Register_mobile_invalid_error));
            edtMobile.requestFocus();
            return;
        }
        // This is a loose shape check: one "@" with allowed characters on both sides; "a@b" passes
        // even without a dot.
        if (!vEmail.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")) {
            edtEmail.setError(PublicVals.getString(R.string.Dialog_Register_email_invalid_error));
            edtEmail.requestFocus();
            return;
        }

        // The year and day come from the selected spinner text, so the day is already zero-padded,
        // such as "05". The month is rebuilt from the selected position.
        String year = spYear.getSelectedItem().toString();
        String month = String.valueOf(spMonth.getSelectedItemPosition() + 1);
        String day = spDay.getSelectedItem().toString();
        // With year 1370, month position 2 and day "05", this joins "1370", the month "3" passed
        // through Utils.setStrLength with width 2 and fill '0', and "05", using hyphens. This is
        // the year-month-day shape that setBirthDateToSpinners splits.
        String birthDate = year + "-" + Utils.setStrLength(month, 2, '0') + "-" + day;

        String userID;
        String passWord;

        // Both values depend on the mode flag: the registration path sends the validated
        // credentials, and the other mode would send empty strings.
        userID = (register_exist_or_logout ? "" : vUserID);
        passWord = (!register_exist_or_logout ? vPassWord : "");

        // The callback decides when the dialog closes: it stays open on onError, and it is
        // dismissed after any onSuccess, whether the server accepted or refused.
        APIs.call_RegisterUser(TtsSettingsActivity.getInstance(), true, userID, passWord, vFirstName,
                vLastName, birthDate, vPhoneNumber, vEmail, new ApiCallback() {
                    // The server's error text is appended to the localized prefix, and the form
                    // stays open so the user can correct it and retry.
                    @Override
                    public void onError(String vError) {
                        Utils.ShowMessagePopup(PublicVals.getString(R.string.Dialog_Register_register_error) + vError, true);
                    }

                    @Override
                    public void onSuccess(JsonObject settings) {
                        // A null body skips the success handling and falls through to the
                        // user-information refresh and dismiss at the end.
                        if (settings != null) {
                            final boolean mSuccess = JsonUtils.ReadBoolean(settings, "success", false);
                            String vMessage = JsonUtils.ReadString(settings, "message", "");
                            if (mSuccess) {
                                // The session token is stored before fetching user information, so
                                // that request can use the new session.
                                String sessionToken = JsonUtils.ReadString(settings, "sessionToken", "");
                                PublicVals.getSettings().setUserSessionToken(sessionToken);
                                ApiWrapper.getUserInformation(PublicVals.getContext(), false);

                                TtsSettingsActivity.getInstance().Update_lblStateEshterak();
                                // The success message is delayed by 1000 ms, so it appears after
                                // this dialog has been dismissed and the subscription label
                                // updated.
                                TTimer.runAfter(1000L, () -> showMessage(vMessage));
                                Logger.d("showRegisterDialog", "vMessage: " + vMessage);
                                dialog.dismiss();
                                return;
                            } else {
                                // A refusal shows the server's message and then falls through, so
                                // the dialog still closes.
                                Utils.ShowMessagePopup(vMessage, true);
                            }
                        }
                        // Reached after a refusal or a null body; it uses the flag true, where the
                        // success path uses false.
                        ApiWrapper.getUserInformation(PublicVals.getContext(), true);
                        dialog.dismiss();
                    }

                    // These helpers shadow the class's static showMessage inside the callback, so
                    // the delayed lambda calls this one.
                    private void showMessage(String vMessage) {
                        doShowMessage(vMessage);
                    }

                    private void doShowMessage(String vMessage) {
                        Utils.ShowMessagePopup(vMessage, false);
                    }

                });
    }

    /**
     * Shows vMessage in the shared popup with the same false flag used for the delayed success
     * message.
     */
    static void showMessage(String vMessage) {
        Utils.ShowMessagePopup(vMessage, false);
    }

    /**
     * Writes the library license using the activity, then refreshes the license state; the View
     * argument is not read.
     */
    private static void doWriteLicense(View v) {
        LicenseManager.writeLicenseForLib(TtsSettingsActivity.getInstance());
        LicenseManager.UpdateLicense();
    }

    /**
     * Closes only the given dialog; currentDialog keeps its reference, but the guard no longer
     * blocks because isShowing() is false.
     */
    private static void doDismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    // Helper to set birth date to spinners
    private static void setBirthDateToSpinners(String birthDateStr, Spinner spYear, Spinner spMonth, Spinner spDay) {
        // Any parse or cast failure, such as "1370-x-05" or a spinner without an adapter, is
        // caught below, so the spinners keep whatever they already had.
        try {
            // Expecting format: year-month-day
            String[] parts = birthDateStr.split("-");
            // Strings with fewer or more than two hyphens, such as "1370/03/05", are ignored.
            if (parts.length != 3) return;

            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);

            // Set Year Spinner
            ArrayAdapter<Integer> yearAdapter = (ArrayAdapter<Integer>) spYear.getAdapter();
            // This is a linear search through the 95 years; for example, 1370 is found at index
            // 60. A year outside 1310 to 1404 leaves the year spinner unchanged.
            for (int i = 0; i < yearAdapter.getCount(); i++) {
                // The Integer item is unboxed before comparing, so this compares numeric values
                // rather than object identity.
                if (yearAdapter.getItem(i) == year) {
                    spYear.setSelection(i);
                    break;
                }
            }

            // Set Month Spinner
            // Months are 1-based in the date string
            if (month >= 1 && month <= 12) {
                // Month 3 selects position 2. Changing the month selection can also trigger the
                // month listener, which rebuilds the day adapter.
                spMonth.setSelection(month - 1);
            }

            // Set Day Spinner
            // Determine days in month
            int daysInMonth;
            // An out-of-range month, such as 0 or 13, falls to the 29-day branch here, even though
            // the month spinner was not moved.
            if (month >= 1 && month <= 6) {
                daysInMonth = 31;
            } else if (month >= 7 && month <= 11) {
                daysInMonth = 30;
            } else {
                daysInMonth = 29; // Esfand (Month 12)
            }

            // Regenerate day list to match selected month
            ArrayList<String> persianDays = new ArrayList<>();
            for (int i = 1; i <= daysInMonth; i++) {
                if (i <= 9) {
                    persianDays.add("0" + i);
                } else {
                    persianDays.add(String.valueOf(i));
                }
            }
            ArrayAdapter<String> persianDayAdapter = new ArrayAdapter<>(
                    TtsSettingsActivity.getInstance(),
                    android.R.layout.simple_spinner_dropdown_item,
                    persianDays
            );
            // The day list is replaced here directly, so the lookup below searches a list sized
            // for the parsed month.
            spDay.setAdapter(persianDayAdapter);

            // Find day
            String dayStr = day <= 9 ? "0" + day : String.valueOf(day);
            // The day is matched by its padded text: day 5 becomes "05" at index 4. Day 31 in a
            // 30-day month finds no match and leaves the first entry selected.
            for (int i = 0; i < persianDayAdapter.getCount(); i++) {
                if (persianDayAdapter.getItem(i).equals(dayStr)) {
                    spDay.setSelection(i);
                    break;
                }
            }

        } catch (Exception e) {
            // Errors only go to the stack trace; the dialog still shows, with whatever values the
            // spinners had.
            e.printStackTrace();
        }
    }
}
