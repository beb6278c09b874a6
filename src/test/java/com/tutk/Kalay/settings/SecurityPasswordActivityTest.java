/*
 * Tests SecurityPasswordActivity with a logged-in Account and one listed camera whose password
 * starts as Cam12345. submit types the old password, the new one and the confirmation, then taps
 * the bar's right button; change also returns the dialog text that follows. A valid change has to
 * reach both the cloud's device record and the camera itself, which login checks by opening a
 * fresh connection. The screen then closes with the new password as its result.
 */
package com.tutk.Kalay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tutk.IOTC.Camera;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.MyCamera;

import general.VSaaS_JSON_API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

/** The camera's password: the rules, the token, DeviceAPI_ChangePwd in the cloud, then the camera. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPasswordActivityTest {
    private Account account;
    private CameraStandIn.Cam cam;
    private Activity screen;

    @Before
    public void setUp() {
        account = Account.loggedIn();
        cam = account.addCamera("Nursery", "VC9511");
        // Account.listed returns the MyCamera for cam, which the screen's intent carries.
        screen = Robolectric.buildActivity(SecurityPasswordActivity.class, Account.intentFor(Account.listed(cam))).setup().get();
    }

    @After
    public void tearDown() {
        Account.reset();
    }

    private void submit(String old, String password, String confirm) {
        Flow.type(screen, R.id.edtOldPwd, old);
        Flow.type(screen, R.id.edtNewPwd, password);
        Flow.type(screen, R.id.edtConfirmPwd, confirm);
        screen.findViewById(R.id.bar_right_btn).performClick();
    }

    private String change(String old, String password, String confirm) {
        submit(old, password, confirm);
        return Flow.dialog();
    }

    /** The channel state that a new connection to the camera gets with this password. */
    private static int login(String uid, String password) {
        // The Replies listener records the channel state. A nonzero value means the camera has
        // answered the login either way, and disconnect frees the probe before the next one is
        // opened.
        Account.Replies replies = new Account.Replies();
        MyCamera probe = new MyCamera("probe", uid, "admin", password);
        probe.registerIOTCListener(replies);
        probe.connect(uid);
        probe.start(Camera.DEFAULT_AV_CHANNEL, "admin", password);
        Flow.until(() -> replies.channelState != 0, 5000);
        probe.disconnect();
        return replies.channelState;
    }

    @Test
    public void changesThePasswordInTheCloudAndOnTheCamera() {
        // Each case fails exactly one check: an empty field, a new password equal to the old one,
        // a wrong old password, a confirmation that differs, and finally the rules, here a
        // password with no upper-case letter.
        assertEquals(screen.getString(R.string.tips_all_field_can_not_empty), change("", "Newcam123", "Newcam123"));
        assertEquals(screen.getString(R.string.tips_old_new_pwd_same), change("Cam12345", "Cam12345", "Cam12345"));
        assertEquals(screen.getString(R.string.tips_old_password_is_wrong), change("Cam12346", "Newcam123", "Newcam123"));
        assertEquals(screen.getString(R.string.tips_new_passwords_do_not_match), change("Cam12345", "Newcam123", "Newcam124"));
        assertEquals(screen.getString(R.string.tips_make_sure_rules), change("Cam12345", "newcam123", "newcam123"));

        submit("Cam12345", "Newcam123", "Newcam123");
        Flow.until(screen::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Newcam123", shadowOf(screen).getResultIntent().getStringExtra("new"));
        // The cloud's device list, read through the account's token, now holds the new password in
        // its JSON text.
        assertTrue(VSaaS_JSON_API.DevicecAPI_List(account.token).contains("\"password\":\"Newcam123\""));
        // The old password is refused and the new one connects, so the camera itself changed, not
        // only the app's copy.
        assertEquals(Camera.CONNECTION_STATE_WRONG_PASSWORD, login(cam.uid, "Cam12345"));
        assertEquals(Camera.CONNECTION_STATE_CONNECTED, login(cam.uid, "Newcam123"));
    }

    @Test
    public void passwordRules() {
        String rules = screen.getString(R.string.tips_make_sure_rules);
        // Each password matches its confirmation, so only the rules can reject it.
        for (String bad : new String[] { "Abcdef1", "Abc1234567abc", "abcdefg1", "Abcdefgh", "Abc1234!", "Abc!1234" })
            assertEquals(bad, rules, change("Cam12345", bad, bad));
        // this screen checks the rules after the confirmation: a password within them goes to the cloud
        submit("Cam12345", "ABCDEFG1", "ABCDEFG1");
        Flow.until(screen::isFinishing, 10000);
        // The camera's own password is checked, which proves the change went all the way through.
        assertEquals("ABCDEFG1", cam.password);
    }

    @Test
    public void aCameraThatRefusesOrCannotBeReachedIsShownAndTheScreenStays() {
        // With 818 in cam.refused the camera turns the change down. The API error tip shows, the
        // screen stays open, and the app's stored password is still the old one.
        cam.refused.add(818);
        submit("Cam12345", "Newcam123", "Newcam123");
        assertEquals(screen.getString(R.string.txt_api_tips_err), Flow.dialog());
        assertFalse(screen.isFinishing());
        assertEquals("Cam12345", InitCamActivity.DeviceList.get(0).View_Password);

        // Dropping the camera's connection, then waiting until the channel reports disconnected,
        // makes the next submit meet an unreachable camera, which shows the reconnect tip instead.
        StandIns.camera.drop(cam.uid);
        Flow.until(() -> !InitCamActivity.CameraList.get(0).isChannelConnected(Camera.DEFAULT_AV_CHANNEL), 5000);
        submit("Cam12345", "Other1234", "Other1234");
        assertEquals(screen.getString(R.string.tips_reconnect), Flow.dialog());
    }
}
