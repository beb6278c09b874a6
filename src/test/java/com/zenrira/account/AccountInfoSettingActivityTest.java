package com.zenrira.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.DeviceInfo;
import com.zenrira.general.DatabaseManager;
import com.zenrira.help.HelpWebViewActivity;

import general.ThreadTPNS;
import general.VSaaS_JSON_API;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoSettingActivityTest {
    @After
    public void tearDown() {
        Account.reset();
    }

    /** Opens the screen and waits until the profile is in. */
    private static AccountInfoSettingActivity open() {
        AccountInfoSettingActivity screen = Robolectric.buildActivity(AccountInfoSettingActivity.class).setup().get();
        Flow.until(() -> Flow.text(screen, R.id.last_name).length() > 0, 5000);
        return screen;
    }

    @Test
    public void accountSettings() {
        Account account = Account.loggedIn();
        AccountInfoSettingActivity screen = open();
        assertEquals(account.email, Flow.text(screen, R.id.user_email));
        assertEquals("Ann", Flow.text(screen, R.id.first_name));
        assertEquals("Lee", Flow.text(screen, R.id.last_name));

        screen.findViewById(R.id.layoutCloudRecording).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(screen.getString(R.string.mange_cloud_recording), web.getStringExtra("title"));
        assertEquals("https://babycam.example.com/management/invoices", web.getStringExtra("url"));

        // Only the first name changes; the screen finishes at once on back, while the toast and
        // the cloud update come later, so the toast is awaited before the profile is fetched, and
        // the fetched profile must show the last name unchanged.
        Flow.type(screen, R.id.first_name, "Annie");
        Flow.pressBack(screen);
        assertTrue(screen.isFinishing());
        Flow.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(screen.getString(R.string.tips_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(VSaaS_JSON_API.UserAPI_Profile(account.token).contains("\"first_name\":\"Annie\",\"last_name\":\"Lee\""));
    }

    @Test
    public void logOut() {
        Account.loggedIn();
        // The nanoTime suffix makes the uid and push token unique, so mappings left by other runs
        // can't match.
        String uid = "LOGOUT" + System.nanoTime();
        DatabaseManager.s_GCM_token = "push-" + uid;
        InitCamActivity.DeviceList.add(new DeviceInfo("uuid", "Hall", uid, "admin", "Campass12", "", 0, 0, null));
        new ThreadTPNS(RuntimeEnvironment.getApplication(), uid, "Hall", 2).start();
        // Waiting until the uid is mapped to the token makes the later empty check prove that
        // logout removed it.
        Flow.until(() -> StandIns.push.mappedUids("push-" + uid).contains(uid), 5000);

        AccountInfoSettingActivity screen = open();
        screen.findViewById(R.id.logout_area).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.log_out_prompt), ((TextView) ask.findViewById(R.id.tvText)).getText().toString());
        // Confirming clears loginEmail at once; the push unmapping is asynchronous and is awaited,
        // and idling the main looper for a second lets a delayed finish run before the result code
        // 8 is checked.
        ask.findViewById(R.id.btnOK).performClick();
        assertFalse(screen.getSharedPreferences("Login Email", 0).contains("loginEmail"));
        Flow.until(() -> StandIns.push.mappedUids("push-" + uid).isEmpty(), 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals(8, shadowOf(screen).getResultCode());
    }

    @Test
    public void refusedLoginShowsAuthFailed() {
        String email = Account.loggedIn().email;
        // the password was changed on another phone
        prefs().edit().putString("loginPwd", MultiEncryptor.encode("Secret999")).commit();
        AccountInfoSettingActivity screen = Robolectric.buildActivity(AccountInfoSettingActivity.class).setup().get();
        assertEquals(screen.getString(R.string.tips_auth_failed), Flow.dialog());
        StandIns.cloud.block(email);
        // The right password is restored only after blocking the account, so the second
        // auth-failed dialog comes from the block alone.
        prefs().edit().putString("loginPwd", MultiEncryptor.encode("Secret123")).commit();
        screen = Robolectric.buildActivity(AccountInfoSettingActivity.class).setup().get();
        assertEquals(screen.getString(R.string.tips_auth_failed), Flow.dialog());
    }

    /**
     * The application-wide preferences that the screens read, so edits made here reach the next
     * screen built.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Login Email", 0);
    }
}
