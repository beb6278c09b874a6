/*
 * Covers MultiViewActivity around the account: the log-in request at start and its cancel, cloud
 * errors at start, adding a camera found on the LAN through the add-camera screens, re-adding a
 * listed camera with a new password, the retry of a camera's update after its screen is gone, and
 * log-out. The helpers read list rows, the device table's stored password and the push mapping for
 * the current DatabaseManager.s_GCM_token, so each test can check that the list, the database, the
 * cloud and push agree. Account.reset in tearDown clears the account between tests.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DeviceOnCloud.LoginActivity;
import com.zenrira.adddevice.SeclectAP_PasswordActivity;
import com.zenrira.general.DatabaseManager;

import general.VSaaS_JSON_API;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class MultiViewActivityTest {
    @After
    public void tearDown() {
        Account.reset();
    }

    private static String row(MultiViewActivity main, int row, int id) {
        return Flow.row(main.findViewById(R.id.lvDevice), row, id);
    }

    private static int listCount(MultiViewActivity main) {
        return ((ListView) main.findViewById(R.id.lvDevice)).getAdapter().getCount();
    }

    /**
     * Returns the view_pwd stored for the UID in the device table, or null when there is no row.
     */
    private static String dbPassword(String uid) {
        Cursor c = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT view_pwd FROM device WHERE dev_uid = ?", new String[] { uid });
        String pwd = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return pwd;
    }

    private static boolean mapped(String uid) {
        // Uses whatever token is current at call time, so it reflects the token the app
        // registered.
        return StandIns.push.mappedUids(DatabaseManager.s_GCM_token).contains(uid);
    }

    @Test
    public void aNewUserLogsInAndThenSeesTheAccountsCamerasConnected() {
        // No one is logged in, so the activity must ask for a log-in with request code 7 and show
        // an empty list.
        StandIns.startAll();
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(7, login.requestCode);
        assertEquals(0, listCount(main));

        // The account and its camera exist before RESULT_OK is handed back, so the activity finds
        // the camera when it loads the account.
        Account.loggedIn().addCamera("Nursery", "VC9511");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        Flow.until(() -> main.getString(R.string.connstus_connected).equals(row(main, 0, R.id.txtStatus)), 10000);
        assertEquals("Nursery", row(main, 0, R.id.txtName));
        Flow.until(() -> MultiViewActivity.CloudServer.isChannelConnected(0), 5000);
    }

    @Test
    public void aCancelledLogInClosesTheApp() {
        StandIns.startAll();
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        // Cancelling the log-in must close the main screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theStartShowsTheCloudsRefusalAndItsSilence() {
        // A blocked account makes the cloud refuse the start-up log-in, which shows
        // tips_auth_failed.
        StandIns.cloud.block(Account.loggedIn().email);
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        assertEquals(main.getString(R.string.tips_auth_failed), Flow.dialog());

        String cloud = System.getProperty("vsaas.url");
        // Pointing vsaas.url at a port where nothing answers makes the request fail, which shows
        // txt_api_tips_err; the finally block restores the URL for later tests.
        System.setProperty("vsaas.url", "http://127.0.0.1:1");
        try {
            Robolectric.buildActivity(MultiViewActivity.class).setup();
            assertEquals(main.getString(R.string.txt_api_tips_err), Flow.dialog());
        } finally {
            System.setProperty("vsaas.url", cloud);
        }
    }

    @Test
    public void addsACameraFoundOnTheLanToTheListTheCloudTheDatabaseAndPush() throws Exception {
        // Location permission is granted before the flow starts, so no permission request
        // interrupts it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Account account = Account.loggedIn();
        account.addCamera("Nursery", "VC9511");
        CameraStandIn.Cam porch = Account.newCamera("Porch", "VC9511");
        // Only Porch is on the LAN, so the search finds exactly one camera.
        for (CameraStandIn.Cam c : StandIns.camera.cams.values())
            c.lan = c == porch;
        MultiViewActivity main = Flow.main();

        main.findViewById(R.id.btnAddCamera).performClick();
        Activity type = Flow.next(main);
        type.findViewById(R.id.btn_continue).performClick();
        Activity ready = Flow.next(type);
        ready.findViewById(R.id.btn_continue).performClick();
        Activity search = Flow.next(ready);
        // The search screen starts the password screen by itself once it finds the camera, so the
        // test waits until that start is recorded.
        Flow.until(() -> shadowOf(search).peekNextStartedActivity() != null, 10000);
        Activity password = Flow.next(search);
        assertEquals("Porch", Flow.text(password, R.id.edit_device_name));
        ((EditText) password.findViewById(R.id.edit_password)).setText("Wrongpw12");
        password.findViewById(R.id.bar_right_imgBtn).performClick();
        // A wrong password keeps the screen open with tips_old_password_is_wrong.
        assertEquals(password.getString(R.string.tips_old_password_is_wrong), Flow.dialog());
        // Taken before the correct password is sent, so the camera clock set during the handshake
        // must be within 60 s of it.
        long now = System.currentTimeMillis() / 1000;
        ((EditText) password.findViewById(R.id.edit_password)).setText(porch.password);
        password.findViewById(R.id.bar_right_imgBtn).performClick();
        Flow.until(password::isFinishing, 15000);
        assertEquals("VC9511", shadowOf(password).getResultIntent().getStringExtra("dev_type"));
        // Each Flow.back hands a screen's result to the one before it, so the new camera's data
        // reaches main through the whole chain.
        Flow.back(password, search);
        Flow.back(search, ready);
        Flow.back(ready, type);
        Flow.back(type, main);

        // Porch is row 1 because Nursery already holds row 0.
        Flow.until(() -> main.getString(R.string.connstus_connected).equals(row(main, 1, R.id.txtStatus)), 10000);
        assertEquals("Porch", row(main, 1, R.id.txtName));
        assertEquals("Porch", account.cloudNames().getString(porch.uid));
        assertEquals(porch.password, dbPassword(porch.uid));
        Flow.until(() -> mapped(porch.uid), 5000);
        // the handshake set the camera's clock and played its audio tip
        assertEquals(1, porch.audioTips);
        assertTrue(Math.abs(porch.deviceTime - now) < 60);
        TimeZone zone = TimeZone.getDefault();
        // The offset is compared in minutes: getOffset is in milliseconds and is divided by 60000,
        // so a zone one hour ahead gives 60.
        assertEquals(zone.getOffset(now * 1000) / 60000, porch.timeOffset);
    }

    @Test
    public void addingAListedCameraAgainReconnectsItWithItsNewPassword() {
        CameraStandIn.Cam cam = Account.loggedIn().addCamera("Nursery", "VC9511");
        MultiViewActivity main = Flow.main();
        cam.password = "Changed99";
        StandIns.camera.drop(cam.uid);
        // The camera must be seen as offline first, so the reconnect that follows comes from the
        // re-add.
        Flow.until(() -> !MultiViewActivity.DeviceList.get(0).Online, 5000);

        // the add-camera screens hand on the password screen's result as it is
        main.findViewById(R.id.btnAddCamera).performClick();
        // The intent is kept so the password screen's result can be delivered to main against it;
        // the password screen itself is built directly with the camera's UID and name.
        Intent add = shadowOf(main).getNextStartedActivity();
        Activity password = Robolectric.buildActivity(SeclectAP_PasswordActivity.class,
                new Intent().putExtra("dev_uid", cam.uid).putExtra("dev_name", cam.name)).setup().get();
        ((EditText) password.findViewById(R.id.edit_password)).setText("Changed99");
        password.findViewById(R.id.bar_right_imgBtn).performClick();
        Flow.until(password::isFinishing, 15000);
        // Result code 2 is what main must receive unchanged from the add-camera chain.
        assertEquals(2, shadowOf(password).getResultCode());
        shadowOf(main).receiveResult(add, 2, shadowOf(password).getResultIntent());

        Flow.until(() -> main.getString(R.string.connstus_connected).equals(row(main, 0, R.id.txtStatus)), 10000);
        assertEquals("Changed99", MultiViewActivity.DeviceList.get(0).View_Password);
        // The stored password is updated and the count stays 1, so the camera was not added a
        // second time.
        assertEquals(1, listCount(main));
    }

    @Test
    public void aListedCamerasRetryEndsWithItsScreenAndAFailureReachesAUserWhoWasAway() {
        Account account = Account.loggedIn();
        CameraStandIn.Cam cam = account.addCamera("Nursery", "VC9511");
        Flow.main();
        Intent again = new Intent().putExtra("dev_uid", cam.uid).putExtra("dev_name", cam.name);

        // the cloud can't be reached, so a retry is queued; then the screen is rotated away
        ActivityController<SeclectAP_PasswordActivity> rotated = Robolectric.buildActivity(SeclectAP_PasswordActivity.class, again).setup();
        ((EditText) rotated.get().findViewById(R.id.edit_password)).setText(cam.password);
        String cloud = System.getProperty("vsaas.url");
        System.setProperty("vsaas.url", "http://127.0.0.1:1");
        try {
            rotated.get().findViewById(R.id.bar_right_imgBtn).performClick();
            // Message 104 on the screen's handler is the queued retry; the test waits until it is
            // pending.
            Flow.until(() -> rotated.get().handler.hasMessages(104), 5000);
        } finally {
            System.setProperty("vsaas.url", cloud);
        }
        rotated.pause().stop().destroy();
        // Idling the main looper 6 s and running 2 s more gives the retry that outlived its screen
        // time to fire before the next screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Flow.runFor(2000);

        // the cloud lost the camera, and the user is in another app when the update fails
        VSaaS_JSON_API.DeviceAPI_Remove(account.token, cam.uid);
        ActivityController<SeclectAP_PasswordActivity> away = Robolectric.buildActivity(SeclectAP_PasswordActivity.class, again).setup();
        ((EditText) away.get().findViewById(R.id.edit_password)).setText(cam.password);
        away.get().findViewById(R.id.bar_right_imgBtn).performClick();
        // The screen is paused and stopped before the update's failure arrives, yet the
        // tips_reconnect dialog must still be shown.
        away.pause().stop();
        assertEquals(away.get().getString(R.string.tips_reconnect), Flow.dialog());
        away.restart().start().resume();
        // After coming back, the loading layout must no longer cover the screen.
        assertFalse(Flow.shown(away.get(), R.id.loadingLayout));
    }

    @Test
    public void logOutUnmapsAndDropsTheCamerasThenAsksForALogIn() {
        CameraStandIn.Cam cam = Account.loggedIn().addCamera("Nursery", "VC9511");
        MultiViewActivity main = Flow.main();
        Flow.until(() -> mapped(cam.uid), 5000);

        main.findViewById(R.id.btnAccount).performClick();
        ShadowActivity.IntentForResult account = shadowOf(main).getNextStartedActivityForResult();
        // Result code 8 from the account screen is handled as a log-out: the list and CameraList
        // must be empty, a new log-in with code 7 is requested, and the camera is unmapped from
        // push while main stays open.
        shadowOf(main).receiveResult(account.intent, 8, null);
        assertEquals(0, listCount(main));
        assertTrue(MultiViewActivity.CameraList.isEmpty());
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(7, login.requestCode);
        Flow.until(() -> !mapped(cam.uid), 5000);
        assertFalse(main.isFinishing());
    }
}
