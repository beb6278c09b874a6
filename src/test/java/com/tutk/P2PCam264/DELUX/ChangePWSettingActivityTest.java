/*
 * Exercises ChangePWSettingActivity's form checks and the cloud password change. change types the
 * three fields, taps layoutUpdate and returns the text of the dialog that appears, so one screen
 * is reused for a run of rejected attempts before the accepted one. Each rejected input breaks one
 * rule while keeping the others. A successful change is checked in the saved login preferences and
 * by logging in to the cloud with the new password.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

import general.VSaaS_JSON_API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class ChangePWSettingActivityTest {
    private static String change(Activity screen, String old, String password, String confirm) {
        Flow.type(screen, R.id.old_pw, old);
        Flow.type(screen, R.id.new_pw, password);
        Flow.type(screen, R.id.confirm_new_pw, confirm);
        screen.findViewById(R.id.layoutUpdate).performClick();
        return Flow.dialog();
    }

    @Test
    public void changePassword() {
        String email = Account.loggedIn().email;
        Activity screen = Robolectric.buildActivity(ChangePWSettingActivity.class).setup().get();
        assertEquals(screen.getString(R.string.tips_all_fileds), change(screen, "", "Newpass123", "Newpass123"));
        // Secret124 differs by one character from the account's Secret123 used throughout this
        // file, so only the old-password check can reject it.
        assertEquals(screen.getString(R.string.tips_acc_pwd_wrong), change(screen, "Secret124", "Newpass123", "Newpass123"));
        assertEquals(screen.getString(R.string.tips_old_new_pwd_same_pw), change(screen, "Secret123", "Secret123", "Secret123"));
        // newpass123 has no uppercase letter, which passwordRules shows is enough to break the
        // rules.
        assertEquals(screen.getString(R.string.txt_create_pwd_by_rules), change(screen, "Secret123", "newpass123", "newpass123"));
        assertEquals(screen.getString(R.string.tips_pwd_not_match), change(screen, "Secret123", "Newpass123", "Newpass124"));

        // Only the confirm field is retyped: the previous attempt left the old and new fields
        // filled, so all three now agree.
        Flow.type(screen, R.id.confirm_new_pw, "Newpass123");
        screen.findViewById(R.id.layoutUpdate).performClick();
        Flow.until(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.change_updated), ((TextView) done.findViewById(R.id.tvText)).getText().toString());
        // The password is kept MultiEncryptor-encoded under loginPwd in the "Login Email"
        // preferences, so decoding it must give the new password.
        assertEquals("Newpass123", MultiEncryptor.decode(screen.getSharedPreferences("Login Email", 0).getString("loginPwd", null)));
        // Logging in to the cloud with the new password must now succeed.
        assertEquals("{\"code\":\"1\"}", VSaaS_JSON_API.UserAPI_login(email, "Newpass123"));
        done.findViewById(R.id.btnSingle).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** The back key pressed and let go, as the system hands it to the screen. */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWaitsForTheRequestAndARefusedLoginUnlocksTheScreen() {
        String email = Account.loggedIn().email;
        Activity screen = Robolectric.buildActivity(ChangePWSettingActivity.class).setup().get();
        Flow.type(screen, R.id.old_pw, "Secret123");
        Flow.type(screen, R.id.new_pw, "Newpass123");
        Flow.type(screen, R.id.confirm_new_pw, "Newpass123");
        screen.findViewById(R.id.layoutUpdate).performClick();
        // Back pressed while the request is in flight must not close the screen; the result dialog
        // still appears.
        back(screen);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.change_updated), Flow.dialog());

        // Blocking the email makes the cloud refuse the login, which must show tips_auth_failed
        // and take the mask away so that back closes the screen again.
        StandIns.cloud.block(email);
        assertEquals(screen.getString(R.string.tips_auth_failed), change(screen, "Newpass123", "Other1234", "Other1234"));
        assertFalse(Flow.shown(screen, R.id.layoutMask));
        back(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordRules() {
        Account.loggedIn();
        Activity screen = Robolectric.buildActivity(ChangePWSettingActivity.class).setup().get();
        String rules = screen.getString(R.string.txt_create_pwd_by_rules);
        String next = screen.getString(R.string.tips_pwd_not_match);
        // Each good password passes the rules and so stops at the mismatch with "x". Together with
        // the bad ones, the rule is: 8 to 12 characters, letters and digits only, at least one
        // uppercase letter and one digit.
        for (String good : new String[] { "Abcdefg1", "ABCDEFG1", "Abc1234567ab" })
            assertEquals(good, next, change(screen, "Secret123", good, "x"));
        for (String bad : new String[] { "Abcdef1", "Abc1234567abc", "abcdefg1", "Abcdefgh", "Abc1234!", "Abc!1234" })
            assertEquals(bad, rules, change(screen, "Secret123", bad, bad));
    }
}
