package com.quadatix.rasascreenreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.Test;

/** Jobs 31-33: register, log in and out, the account check on each resume, plans and payment. */
public class AccountTest extends BackendScreen {

    private void type(int id, String text) {
        ((EditText) topDialog().findViewById(id)).setText(text);
    }

    @Test
    public void registerLogOutThenLogIn() {
        openSettings();
        idleFor(1000);
        // no account yet: the check offers login or registration
        tap(str(R.string.SelectLoginOrRegister_register));
        type(R.id.edtUsername, "ali_test");
        type(R.id.edtPassword, "secret1");
        type(R.id.edtConfirmPassword, "secret1");
        type(R.id.edtName, "Ali");
        type(R.id.edtFamily, "Rezaei");
        type(R.id.edtMobile, "09121234567");
        type(R.id.edtEmail, "ali@example.org");
        topDialog().findViewById(R.id.btnSubmit).performClick();
        await("account stored", () -> PublicVals.getSettings().getUserID().equals("ali_test"));
        idleFor(1000);
        awaitSpoken("ثبت‌نام با موفقیت انجام شد.");

        // the drawer's account row now opens the profile; its button logs out
        screen.findViewById(R.id.mnuRegisterUser).performClick();
        await("profile filled", () -> "Rezaei".equals(
                ((EditText) topDialog().findViewById(R.id.edtFamily)).getText().toString()));
        topDialog().findViewById(R.id.btnSubmit).performClick();
        awaitSpoken("از حساب کاربری خارج شدید.");
        assertFalse(PublicVals.getUserExist());

        tap(str(R.string.SelectLoginOrRegister_login));
        type(R.id.edtUsername, "ali_test");
        type(R.id.edtPassword, "wrong");
        topDialog().findViewById(R.id.btnLogin).performClick();
        awaitSpoken("نام کاربری یا رمز عبور نادرست است.");
        assertEquals("", PublicVals.getSettings().getUserSessionToken());

        type(R.id.edtPassword, "secret1");
        topDialog().findViewById(R.id.btnLogin).performClick();
        await("logged in", PublicVals::getUserExist);
        idleFor(1000);
        awaitSpoken("خوش آمدید Ali");
        assertTrue(PublicVals.UserDataIsValid());
    }
}
