package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DeviceOnCloud.LoginActivity;
import com.zenrira.adddevice.SeclectAP_PasswordActivity;
import com.zenrira.general.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;
import testsupport.Idle;

@RunWith(RobolectricTestRunner.class)
public class MultiViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Flow.reset();
    }

    private String row(MultiViewActivity main, int row, int id) {
        return Flow.row((ListView) main.findViewById(R.id.lvDevice), row, id);
    }

    private int listCount(MultiViewActivity main) {
        return ((ListView) main.findViewById(R.id.lvDevice)).getAdapter().getCount();
    }

    private String dbPassword(String uid) {
        Cursor c = new DatabaseManager(app).getReadableDatabase().rawQuery("SELECT view_pwd FROM device WHERE dev_uid = ?", new String[] { uid });
        String pwd = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return pwd;
    }

    @Test
    public void aNewUserLogsInAndThenSeesTheAccountsCamerasConnected() {
        StandIns.startAll();
        Flow.reset();
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(7, login.requestCode);
        assertEquals(0, listCount(main));

        Account account = Account.loggedIn(app);
        CameraStandIn.Cam cam = account.addCamera("Nursery", "VC9511");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        String online = main.getString(R.string.connstus_connected);
        Idle.until(() -> listCount(main) == 1 && row(main, 0, R.id.txtStatus).equals(online), 10000);
        assertEquals("Nursery", row(main, 0, R.id.txtName));
        Idle.until(() -> MultiViewActivity.CloudServer.isChannelConnected(0), 5000);

        // the hooks refresh the row's status
        StandIns.camera.drop(cam.uid);
        Idle.until(() -> row(main, 0, R.id.txtStatus).equals(main.getString(R.string.connstus_disconnect)), 5000);
    }

    @Test
    public void aCancelledLogInClosesTheApp() {
        StandIns.startAll();
        Flow.reset();
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    private String tipShown() {
        Dialog tip = ShadowDialog.getLatestDialog();
        return tip == null || !tip.isShowing() ? null : ((TextView) tip.findViewById(R.id.tvText)).getText().toString();
    }

    @Test
    public void theStartShowsTheCloudsRefusalAndItsSilence() {
        Account account = Account.loggedIn(app);
        StandIns.cloud.block(account.email);
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        Idle.until(() -> main.getString(R.string.tips_auth_failed).equals(tipShown()), 5000);

        String cloud = System.getProperty("vsaas.url");
        System.setProperty("vsaas.url", "http://127.0.0.1:1");
        try {
            MultiViewActivity silent = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
            Idle.until(() -> silent.getString(R.string.txt_api_tips_err).equals(tipShown()), 5000);
        } finally {
            System.setProperty("vsaas.url", cloud);
        }
    }

    @Test
    public void addsACameraFoundOnTheLanToTheListTheCloudTheDatabaseAndPush() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Account account = Account.loggedIn(app);
        account.addCamera("Nursery", "VC9511");
        CameraStandIn.Cam porch = Account.newCamera("Porch", "VC9511");
        for (CameraStandIn.Cam c : StandIns.camera.cams.values())
            c.lan = c == porch;
        MultiViewActivity main = Flow.main();

        main.findViewById(R.id.btnAddCamera).performClick();
        Activity type = Flow.next(main);
        type.findViewById(R.id.btn_continue).performClick();
        Activity ready = Flow.next(type);
        ready.findViewById(R.id.btn_continue).performClick();
        Activity search = Flow.next(ready);
        Idle.until(() -> shadowOf(search).peekNextStartedActivity() != null, 10000);
        Activity password = Flow.next(search);
        assertEquals("Porch", Flow.text(password, R.id.edit_device_name));
        ((EditText) password.findViewById(R.id.edit_password)).setText(porch.password);
        password.findViewById(R.id.bar_right_imgBtn).performClick();
        Idle.until(password::isFinishing, 15000);
        Flow.back(password, search);
        Flow.back(search, ready);
        Flow.back(ready, type);
        Flow.back(type, main);

        String online = main.getString(R.string.connstus_connected);
        Idle.until(() -> listCount(main) == 2 && row(main, 1, R.id.txtStatus).equals(online), 10000);
        assertEquals("Porch", row(main, 1, R.id.txtName));
        assertEquals("Porch", account.cloudNames().getString(porch.uid));
        assertEquals(porch.password, dbPassword(porch.uid));
        Idle.until(() -> StandIns.push.mappedUids(DatabaseManager.s_GCM_token).contains(porch.uid), 5000);
    }

    @Test
    public void addingAListedCameraAgainReconnectsItWithItsNewPassword() {
        Account account = Account.loggedIn(app);
        CameraStandIn.Cam cam = account.addCamera("Nursery", "VC9511");
        MultiViewActivity main = Flow.main();
        cam.password = "Changed99";
        StandIns.camera.drop(cam.uid);
        Idle.until(() -> !MultiViewActivity.DeviceList.get(0).Online, 5000);

        // the add-camera screens hand on the password screen's result as it is
        main.findViewById(R.id.btnAddCamera).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        Activity password = Robolectric.buildActivity(SeclectAP_PasswordActivity.class,
                new Intent().putExtra("dev_uid", cam.uid).putExtra("dev_name", cam.name)).setup().get();
        ((EditText) password.findViewById(R.id.edit_password)).setText("Changed99");
        password.findViewById(R.id.bar_right_imgBtn).performClick();
        Idle.until(password::isFinishing, 15000);
        assertEquals(2, shadowOf(password).getResultCode());
        shadowOf(main).receiveResult(add, 2, shadowOf(password).getResultIntent());

        Idle.until(() -> row(main, 0, R.id.txtStatus).equals(main.getString(R.string.connstus_connected)), 10000);
        assertEquals("Changed99", MultiViewActivity.DeviceList.get(0).View_Password);
        assertEquals(1, listCount(main));
    }

    @Test
    public void logOutUnmapsAndDropsTheCamerasThenAsksForALogIn() {
        Account account = Account.loggedIn(app);
        CameraStandIn.Cam cam = account.addCamera("Nursery", "VC9511");
        MultiViewActivity main = Flow.main();
        Idle.until(() -> StandIns.push.mappedUids(DatabaseManager.s_GCM_token).contains(cam.uid), 5000);

        main.findViewById(R.id.btnAccount).performClick();
        ShadowActivity.IntentForResult account8 = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(account8.intent, 8, null);
        assertEquals(0, listCount(main));
        assertTrue(MultiViewActivity.CameraList.isEmpty());
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(7, login.requestCode);
        Idle.until(() -> !StandIns.push.mappedUids(DatabaseManager.s_GCM_token).contains(cam.uid), 5000);
        assertFalse(main.isFinishing());
    }
}
