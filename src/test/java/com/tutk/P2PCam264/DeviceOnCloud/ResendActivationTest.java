/*
 * Checks the resend button on the two screens that offer it, reading back the dialog that each
 * click leaves. AccountCreatedActivity gives each cloud state its own message: sent, already
 * active, blocked and request error. NotVerificationActivity shows the error text for every
 * outcome except sent. Each screen gets its e-mail from the "email" extra, and the cloud URL
 * property is swapped only inside try/finally.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.tutk.Kalay.Vtech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class ResendActivationTest {
    /**
     * Pairs one click with one dialog message, so each assertion checks the reply to exactly that
     * click.
     */
    private static String resend(Activity screen) {
        screen.findViewById(R.id.resend_btn).performClick();
        return Flow.dialog();
    }

    @Test
    public void accountCreatedResend() {
        String email = Account.signedUp();
        Activity screen = Robolectric.buildActivity(AccountCreatedActivity.class, new Intent().putExtra("email", email)).setup().get();
        assertEquals(screen.getString(R.string.send_another), resend(screen));
        StandIns.cloud.activate(email);
        assertEquals(screen.getString(R.string.txt_user_active), resend(screen));

        String blocked = Account.signedUp();
        StandIns.cloud.block(blocked);
        // A new screen is built for the blocked account because the e-mail is fixed by the intent
        // at creation.
        screen = Robolectric.buildActivity(AccountCreatedActivity.class, new Intent().putExtra("email", blocked)).setup().get();
        assertEquals(screen.getString(R.string.txt_user_block), resend(screen));

        String cloud = System.getProperty("vsaas.url");
        // Reuses the blocked account's screen; getting the error text here shows that a failed
        // request is reported ahead of the blocked state.
        System.setProperty("vsaas.url", "http://127.0.0.1:1");
        try {
            assertEquals(screen.getString(R.string.txt_api_tips_err), resend(screen));
        } finally {
            System.setProperty("vsaas.url", cloud);
        }
    }

    @Test
    public void notVerificationResend() {
        String email = Account.signedUp();
        Activity screen = Robolectric.buildActivity(NotVerificationActivity.class, new Intent().putExtra("email", email)).setup().get();
        assertEquals(screen.getString(R.string.send_another), resend(screen));
        // this screen tells only "sent" from the rest
        StandIns.cloud.activate(email);
        assertEquals(screen.getString(R.string.txt_api_tips_err), resend(screen));
    }
}
