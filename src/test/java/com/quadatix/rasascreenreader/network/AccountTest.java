/*
 * Drives the settings screen against the backend used by BackendScreen, covering the account
 * flows. The flows are registering, logging out, a failed and then a good login, the account check
 * that runs when the screen opens, the plan list and payment page, and field-by-field checks of
 * the registration form. Results are read from three places: PublicVals settings, the phrases the
 * app speaks, and the encrypted licence file under Data. signedIn registers through APIs directly
 * and stores the session token, so that openSettings starts from a signed-in user. licenceFile
 * exists only after the account check writes it, which is why tests wait on it.
 */
package com.quadatix.rasascreenreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Views;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Register, log in and out, the account check on each resume, plans and payment. */
public class AccountTest extends BackendScreen {

    /**
     * Looks the field up in the dialog and sets its text as if typed.
     */
    private static void type(Dialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** A valid registration, as a user types it. */
    private static void fillRegisterForm(Dialog form) {
        type(form, R.id.edtUsername, "ali_test");
        type(form, R.id.edtPassword, "secret1");
        type(form, R.id.edtConfirmPassword, "secret1");
        type(form, R.id.edtName, "Ali");
        type(form, R.id.edtFamily, "Rezaei");
        type(form, R.id.edtMobile, "09121234567");
        type(form, R.id.edtEmail, "ali@example.org");
    }

    @Test
    public void registerLogOutThenLogIn() {
        openSettings();
        idleFor(1000);
        // no account yet: the check offers login or registration
        tap(str(R.string.SelectLoginOrRegister_register));
        Dialog form = topDialog();
        fillRegisterForm(form);
        form.findViewById(R.id.btnSubmit).performClick();
        // The user ID being stored is the first sign that registration succeeded; the spoken
        // success phrase is checked after the screen settles.
        await("account stored", () -> PublicVals.getSettings().getUserID().equals("ali_test"));
        idleFor(1000);
        awaitSpoken("ثبت‌نام با موفقیت انجام شد.");

        // the drawer's account row now opens the profile; its button logs out
        screen.findViewById(R.id.mnuRegisterUser).performClick();
        Dialog profile = topDialog();
        // The profile fills its fields asynchronously, so the test waits for the family name
        // before pressing the button that logs out.
        await("profile filled", () -> "Rezaei".equals(
                ((EditText) profile.findViewById(R.id.edtFamily)).getText().toString()));
        profile.findViewById(R.id.btnSubmit).performClick();
        awaitSpoken("از حساب کاربری خارج شدید.");
        assertFalse(PublicVals.getUserExist());

        tap(str(R.string.SelectLoginOrRegister_login));
        form = topDialog();
        type(form, R.id.edtUsername, "ali_test");
        type(form, R.id.edtPassword, "wrong");
        form.findViewById(R.id.btnLogin).performClick();
        awaitSpoken("نام کاربری یا رمز عبور نادرست است.");
        // A rejected login must leave no session token behind, only an empty string.
        assertEquals("", PublicVals.getSettings().getUserSessionToken());

        type(form, R.id.edtPassword, "secret1");
        form.findViewById(R.id.btnLogin).performClick();
        // The correct password on the same open form logs in; the welcome phrase includes the
        // given name typed at registration.
        await("logged in", PublicVals::getUserExist);
        idleFor(1000);
        awaitSpoken("خوش آمدید Ali");
        assertTrue(PublicVals.UserDataIsValid());
    }

    /** An account on the backend whose session the app holds, as a login on an earlier run left it. */
    private void signedIn() {
        // A one-element array lets the callbacks set the token; it stays null until either
        // callback runs.
        String[] token = {null};
        APIs.call_RegisterUser(RuntimeEnvironment.getApplication(), true, "sara_test", "secret1", "Sara", "Karimi",
                "1370-06-09", "09351234567", "sara@example.org", new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject r) {
                        token[0] = r.get("sessionToken").getAsString();
                    }

                    @Override
                    public void onError(String error) {
                        // An error sets an empty token so the wait below still ends, and an empty
                        // session is stored.
                        token[0] = "";
                    }
                });
        await("registered", () -> token[0] != null);
        // Only the session token is kept, so the profile fields checked later must come from the
        // account check on opening, not from this call.
        PublicVals.getSettings().setUserSessionToken(token[0]);
    }

    private static File licenceFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Data/3FD7AB84.DDL");
    }

    @Test
    public void accountCheckOnResumeLeavesAppUnlicensed() throws Exception {
        signedIn();
        openSettings();
        idleFor(1000);
        // The licence file appears once the account check has finished, so the assertions below
        // read settled state.
        await("licence written", () -> licenceFile().exists());

        assertEquals("sara_test", PublicVals.getSettings().getUserID());
        assertEquals("Karimi", PublicVals.getSettings().getUser_Family());
        assertEquals("1370-06-09", PublicVals.getSettings().getUser_BirthDate());
        assertTrue(PublicVals.getUserExist());
        assertFalse(PublicVals.getUserEshterakState());
        assertEquals(0, PublicVals.getUserDateLeft());
        // The decrypted licence holds the device ID, the app key, the user ID, start, end and days
        // left, separated by semicolons. An account without a subscription gives 0 for the last
        // three.
        assertEquals(PublicVals.getDeviceID() + ";YOUR_APP_KEY;sara_test;0;0;0",
                SecurityUtils.decryptData(new String(Files.readAllBytes(licenceFile().toPath()), StandardCharsets.UTF_8)));
        // A licence the app wrote for an account without a subscription does not open the lock.
        assertFalse(PublicVals.CheckLockExist());
        assertEquals(str(R.string.TtsSettingsActivity_subscription_status) + str(R.string.TtsSettingsActivity_inactive),
                screen.lblStateEshterak.getText().toString());
        // "expired" is spoken only to someone without an account
        assertFalse(spoken().contains(str(R.string.VoiceEngine_subscription_expired)));
    }

    @Test
    public void paymentOpensPageAndAccountStaysUnpaid() throws Exception {
        signedIn();
        openSettings();
        idleFor(1000);
        await("account checked", () -> licenceFile().exists());

        tap(str(R.string.strBuy));
        tap(str(R.string.SelectPeymentDialog_buy));
        // The plan list is loaded before its dialog shows, so the test polls until the top dialog
        // holds a ListView.
        await("plans", () -> topDialog() != null && Views.first(topDialog().getWindow().getDecorView(), ListView.class) != null);
        ListView plans = Views.first(topDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, plans.getCount());
        // Position 1 is the second of the three plans; the payment page below must name the
        // three-month subscription.
        plans.performItemClick(plans.getAdapter().getView(1, null, plans), 1, plans.getItemIdAtPosition(1));
        tap(str(R.string.PeymentPlanDialogHelper_purchase));
        Intent[] browser = {null};
        // Each getNextStartedActivity call takes one started intent off the queue, so intents that
        // are not ACTION_VIEW are skipped until the browser intent arrives.
        await("payment page opened", () -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        String url = browser[0].getDataString();
        // The URL is printed on failure; it must point at the backend's payment path.
        assertTrue(url, url.startsWith(backend.baseUrl() + "api/payment/"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The page is fetched like a browser would; it must name the three-month plan and show it
        // as not paid.
        assertTrue(html, html.contains("اشتراک سه‌ماهه") && html.contains("پرداخت نشده"));

        // back from the browser: the account check finds no subscription
        licenceFile().delete();
        // The licence file was deleted just before, so its reappearance proves the account check
        // ran again on resume.
        controller.pause().resume();
        idleFor(1000);
        await("account checked again", () -> licenceFile().exists());
        assertFalse(PublicVals.getUserEshterakState());
        assertEquals(0, PublicVals.getUserDateLeft());
        assertFalse(PublicVals.CheckLockExist());
    }

    /** Submits the form with one field changed and checks which field is marked, then restores it. */
    private static void refused(Dialog form, int field, String value, int markedField, int message) {
        // refused keeps the current value so it can be restored afterwards; each check then starts
        // from the valid form filled earlier.
        EditText edit = form.findViewById(field);
        String before = edit.getText().toString();
        edit.setText(value);
        ((EditText) form.findViewById(markedField)).setError(null);
        // Clearing the marked field's error first means only this submit can set the message that
        // is compared.
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(str(message), String.valueOf(((EditText) form.findViewById(markedField)).getError()));
        // Restoring keeps one failure from masking the next check.
        edit.setText(before);
    }

    @Test
    public void registerFormChecksEachField() throws Exception {
        openSettings();
        idleFor(1000);
        tap(str(R.string.SelectLoginOrRegister_register));
        Dialog form = topDialog();
        fillRegisterForm(form);

        // Usernames are refused when empty, all digits, two characters long or written with
        // Persian letters.
        refused(form, R.id.edtUsername, "", R.id.edtUsername, R.string.Dialog_Register_username_empty_error);
        refused(form, R.id.edtUsername, "12345", R.id.edtUsername, R.string.Dialog_Register_username_pattern_error);
        refused(form, R.id.edtUsername, "ab", R.id.edtUsername, R.string.Dialog_Register_username_pattern_error);
        refused(form, R.id.edtUsername, "علی_test", R.id.edtUsername, R.string.Dialog_Register_username_pattern_error);
        refused(form, R.id.edtPassword, "abc", R.id.edtPassword, R.string.Dialog_Register_password_pattern_error);
        refused(form, R.id.edtConfirmPassword, "secret2", R.id.edtConfirmPassword, R.string.Dialog_Register_password_mismatch_error);
        refused(form, R.id.edtName, "  ", R.id.edtName, R.string.Dialog_Register_name_empty_error);
        refused(form, R.id.edtFamily, "", R.id.edtFamily, R.string.Dialog_Register_family_empty_error);
        // A mobile number of ten digits without the leading 0, or in the +98 form, is refused.
        refused(form, R.id.edtMobile, "9121234567", R.id.edtMobile, R.string.Dialog_Register_mobile_invalid_error);
        refused(form, R.id.edtMobile, "+989121234567", R.id.edtMobile, R.string.Dialog_Register_mobile_invalid_error);
        refused(form, R.id.edtEmail, "ali@", R.id.edtEmail, R.string.Dialog_Register_email_invalid_error);
        // No users.json on the backend shows that no refused submit reached the server.
        assertFalse(backendState.resolve("users.json").toFile().exists());

        // Persian digits are taken as digits; the birth date is sent as year-month-day
        type(form, R.id.edtMobile, "۰۹۱۲۱۲۳۴۵۶۷");
        // The mobile field above was just given in Persian digits and must be stored as
        // 09121234567.
        Spinner year = form.findViewById(R.id.spYear);
        Spinner month = form.findViewById(R.id.spMonth);
        Spinner day = form.findViewById(R.id.spDay);
        // Year index 60 ends up as 1370 in the stored birth date.
        year.setSelection(60);
        day.setSelection(30);
        // The day is chosen before the month; switching to month index 5 keeps day 31 selected.
        month.setSelection(5);
        idleFor(100);
        assertEquals("31", day.getSelectedItem());
        // Month index 11, the twelfth month, shrinks the day list to 29 entries once the spinner
        // settles.
        month.setSelection(11);
        idleFor(100);
        assertEquals(29, day.getCount());
        // Day index 8 is day 9, so the stored date is 1370-12-09.
        day.setSelection(8);
        form.findViewById(R.id.btnSubmit).performClick();
        await("registered", () -> backendState.resolve("users.json").toFile().exists());
        JsonObject user = JsonParser.parseString(Files.readString(backendState.resolve("users.json")))
                .getAsJsonObject().getAsJsonObject("users").getAsJsonObject("ali_test");
        assertEquals("09121234567", user.get("Mobile").getAsString());
        // The birth date is sent as year-month-day with two-digit month and day.
        assertEquals("1370-12-09", user.get("BirthDate").getAsString());
    }
}
