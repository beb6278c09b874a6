package com.tutk.P2PCam264.DeviceOnCloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.tutk.Kalay.Vtech.R;

import general.VSaaS_JSON_API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testsupport.Cloud;

@RunWith(RobolectricTestRunner.class)
public class ResendActivationTest {
    private static String resend(Activity screen) {
        screen.findViewById(R.id.resend_btn).performClick();
        return Cloud.dialog();
    }

    private static String signUp() {
        StandIns.startAll();
        String email = Cloud.email();
        VSaaS_JSON_API.UserAPI_Signup(email, "Secret123", "Ann", "Lee", "en");
        return email;
    }

    @Test
    public void accountCreatedResend() {
        String email = signUp();
        Activity screen = Robolectric.buildActivity(AccountCreatedActivity.class, new Intent().putExtra("email", email)).setup().get();
        assertEquals(screen.getString(R.string.send_another), resend(screen));
        StandIns.cloud.activate(email);
        assertEquals(screen.getString(R.string.txt_user_active), resend(screen));

        String blocked = signUp();
        StandIns.cloud.block(blocked);
        screen = Robolectric.buildActivity(AccountCreatedActivity.class, new Intent().putExtra("email", blocked)).setup().get();
        assertEquals(screen.getString(R.string.txt_user_block), resend(screen));

        String cloud = System.getProperty("vsaas.url");
        System.setProperty("vsaas.url", "http://127.0.0.1:1");
        try {
            assertEquals(screen.getString(R.string.txt_api_tips_err), resend(screen));
        } finally {
            System.setProperty("vsaas.url", cloud);
        }
    }

    @Test
    public void notVerificationResend() {
        String email = signUp();
        Activity screen = Robolectric.buildActivity(NotVerificationActivity.class, new Intent().putExtra("email", email)).setup().get();
        assertEquals(screen.getString(R.string.send_another), resend(screen));
        // this screen tells only "sent" from the rest
        StandIns.cloud.activate(email);
        assertEquals(screen.getString(R.string.txt_api_tips_err), resend(screen));
    }
}
