/*
 * Shows a single, non-cancelable login dialog on the current TtsSettingsActivity instance and
 * handles its buttons. The static currentDialog reference makes showLoginDialog return early while
 * a dialog is showing. Login trims both fields, converts them with LanguageUtils, validates them
 * against two patterns, checks connectivity and then calls APIs.call_Loging. A successful reply
 * carrying a session token stores it in settings, requests user information, shows the server
 * message a second later, closes the dialog and refreshes the activity's label. Cancel and the
 * forgot-password and register links each close the dialog and clear the reference.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.network.APIs;
import com.quadatix.rasascreenreader.network.ApiCallback;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.untils.InternetUtils;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.TTimer;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

public class Dialog_Login {
    /**
     * 3 to 20 characters from letters, digits, underscore, dot, at sign and hyphen, e.g. "user_01"
     * passes, "ab" is too short and "user name" fails on the space.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_.@-]{3,20}$");
    /**
     * At least four characters of any kind other than line terminators, which the dot does not
     * match.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^.{4,}$");
    /**
     * Shared across calls; set when a dialog is created and cleared by the cancel, link and
     * dismissLoginDialog paths.
     */
    private static AlertDialog currentDialog = null;

    public static void showLoginDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(TtsSettingsActivity.getInstance());
        // Back press and outside taps cannot close it; only the dialog's own buttons and links do.
        builder.setCancelable(false);

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = TtsSettingsActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_login, null);
        builder.setView(view);

        TextInputEditText edtUsername = view.findViewById(R.id.edtUsername);
        TextInputEditText edtPassword = view.findViewById(R.id.edtPassword);
        TextInputLayout tilPassword = view.findViewById(R.id.tilPassword);
        Button btnLogin = view.findViewById(R.id.btnLogin);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        TextView txtForgotPassword = view.findViewById(R.id.txtForgotPassword);
        TextView txtRegister = view.findViewById(R.id.txtRegister);

        final AlertDialog dialog = builder.create();
        currentDialog = dialog;

        dialog.show();

        btnLogin.setOnClickListener(v -> {
            String username = edtUsername.getText().toString().trim();
            String password = edtPassword.getText().toString().trim();

            // Conversion runs before validation, so the patterns check the converted text, and
            // that text is what gets sent.
            username = LanguageUtils.convertPersianNumbersToEnglishForUserName(username);
            password = LanguageUtils.convertPersianNumbersToEnglishForUserName(password);

            // Checks run in a fixed order: empty username, username pattern, empty password,
            // password pattern. The first failure marks and focuses its field and stops the click.
            if (username.isEmpty()) {
                edtUsername.setError(PublicVals.getString(R.string.Dialog_Login_username_empty_error));
                edtUsername.requestFocus();
                return;
            }

            if (!USERNAME_PATTERN.matcher(username).matches()) {
                edtUsername.setError(PublicVals.getString(R.string.Dialog_Login_username_pattern_error));
                edtUsername.requestFocus();
                return;
            }

            if (password.isEmpty()) {
                edtPassword.setError(PublicVals.getString(R.string.Dialog_Login_password_empty_error));
                edtPassword.requestFocus();
                return;
            }

            if (!PASSWORD_PATTERN.matcher(password).matches()) {
                edtPassword.setError(PublicVals.getString(R.string.Dialog_Login_password_pattern_error));
                edtPassword.requestFocus();
                return;
            }

            // Offline the request never answers, so the button would stay disabled.
            if (!InternetUtils.isConnected()) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiManager_internet_error), true);
                return;
            }

            Utils.ShowMessagePopup(PublicVals.getString(R.string.Dialog_Login_logging_in), false);

            // Disabled and relabeled while the request runs to block repeat taps; both callbacks
            // restore it.
            btnLogin.setEnabled(false);
            btnLogin.setText(PublicVals.getString(R.string.Dialog_Login_logging_in));
            APIs.call_Loging(TtsSettingsActivity.getInstance(), true, username, password, new ApiCallback() {
                @Override
                public void onSuccess(com.google.gson.JsonObject result) {
                    btnLogin.setEnabled(true);
                    btnLogin.setText(PublicVals.getString(R.string.Dialog_Login_login));

                    // A null result only restores the button, leaving the dialog open.
                    if (result != null) {
                        boolean success = JsonUtils.ReadBoolean(result, "success", false);
                        String message = JsonUtils.ReadString(result, "message", "");
                        if (success) {
                            String sessionToken = JsonUtils.ReadString(result, "sessionToken", "");
                            if (!sessionToken.isEmpty()) {
                                PublicVals.getSettings().setUserSessionToken(sessionToken);

                                ApiWrapper.getUserInformation(PublicVals.getContext(), true);

                                // The message is shown one second later through TTimer, after the
                                // dialog has been dismissed below.
                                TTimer.runAfter(1000L, () -> showMessage(message));

                                // currentDialog still points here afterwards, but showLoginDialog
                                // also checks isShowing, so a later call opens a fresh dialog.
                                dialog.dismiss();

                                if (TtsSettingsActivity.getInstance() != null) {
                                    TtsSettingsActivity.getInstance().Update_lblStateEshterak();
                                }

                            } else {
                                Utils.ShowMessagePopup(PublicVals.getString(R.string.Dialog_Login_token_error), true);
                            }
                        } else {
                            // A failed login with an empty server message falls back to the
                            // wrong-credentials string.
                            Utils.ShowMessagePopup(
                                    message.isEmpty() ? PublicVals.getString(R.string.Dialog_Login_wrong_credentials): message,
                                    true
                            );
                        }
                    }
                }
                @Override
                public void onError(String errorMessage) {
                    // The error text is not shown; the button is restored and the dialog stays
                    // open for another try.
                    btnLogin.setEnabled(true);
                    btnLogin.setText(PublicVals.getString(R.string.Dialog_Login_login));
                }
            });
        });

        btnCancel.setOnClickListener(v -> cancelLogin(dialog, v));

        txtForgotPassword.setOnClickListener(v -> openForgotPassword(dialog, v));

        txtRegister.setOnClickListener(v -> openRegister(dialog, v));
    }

    static void cancelLogin(AlertDialog dialog, View v) {
        dialog.dismiss();
        currentDialog = null;
    }

    /**
     * Opens the account recovery page through PublicVals.OpenURL, then closes this dialog.
     */
    static void openForgotPassword(AlertDialog dialog, View v) {
        PublicVals.OpenURL("https://vendor.example/Account/ForgotPassword");
        dialog.dismiss();
        currentDialog = null;
    }

    /**
     * The reference is cleared before the register dialog opens, so a later showLoginDialog is not
     * blocked.
     */
    static void openRegister(AlertDialog dialog, View v) {
        dialog.dismiss();
        currentDialog = null;
        Dialog_Register.showRegisterDialog();
    }

    static void showMessage(String message) {
        Utils.ShowMessagePopup(message, false);
    }

    /**
     * Does nothing when no login dialog is showing.
     */
    public static void dismissLoginDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

}
