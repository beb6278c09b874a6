/*
 * Walks the forgotten-password path from the log-in page to the reset screen and back. The reset
 * helper types an e-mail and clicks reset. An empty, badly formed or unknown address each leaves a
 * dialog read through Flow.dialog. A known account gets a custom dialog whose single button closes
 * the screen. The reset screen's result code is then fed back to the log-in page, which must also
 * finish with RESULT_CANCELED.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class ResetPageActivityTest {
    private static void reset(Activity screen, String email) {
        Flow.type(screen, R.id.edit_email, email);
        screen.findViewById(R.id.reset_btn).performClick();
    }

    @Test
    public void forgottenPassword() {
        String email = Account.signedUp();
        LoginPageActivity page = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        page.findViewById(R.id.forgot_btn).performClick();
        // This intent builds the reset screen and is later passed back as the request in
        // receiveResult.
        Intent intent = shadowOf(page).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ResetPageActivity.class, intent).setup().get();

        reset(screen, "");
        assertEquals(screen.getString(R.string.tips_all_fileds), Flow.dialog());
        // "ann@" is not empty but has no domain, so it reaches the format check and gets the
        // format tip.
        reset(screen, "ann@");
        assertEquals(screen.getString(R.string.tips_email_format), Flow.dialog());
        // An e-mail the cloud doesn't know, as the not-exist message shows, so it passes both
        // local checks.
        reset(screen, Account.email());
        assertEquals(screen.getString(R.string.txt_api_tips_not_exist), Flow.dialog());

        reset(screen, email);
        // Polled because the cloud's reply arrives asynchronously; the confirmation is a custom
        // dialog with its text in tvText and its button in btnSingle.
        Flow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.send_mail), ((TextView) sent.findViewById(R.id.tvText)).getText().toString());
        sent.findViewById(R.id.btnSingle).performClick();
        assertTrue(screen.isFinishing());
        // back on the first log-in screen: the log-in page closes too
        shadowOf(page).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
