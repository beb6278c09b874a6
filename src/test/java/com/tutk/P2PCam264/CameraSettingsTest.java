/*
 * Exercises EditDeviceActivity as opened from MultiViewActivity, with two cameras: Nursery in row
 * 0 and Garden in row 1. Flow.settings opens a row's settings and Flow.back returns to the main
 * screen, while mainRow and mapped read the main list and the push registration. Changes must
 * reach the camera, the cloud, the database and push. result skips the sub-screens by handing
 * EditDeviceActivity each one's result directly.
 */
package com.tutk.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.zenrira.general.DatabaseManager;

import general.VSaaS_JSON_API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

/** The camera settings screen (EditDeviceActivity) opened from the main screen's list. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Account account;
    private CameraStandIn.Cam nursery, garden;
    private MultiViewActivity main;

    @Before
    public void setUp() {
        account = Account.loggedIn();
        nursery = account.addCamera("Nursery", "VC9511");
        garden = account.addCamera("Garden", "VC9511");
        main = Flow.main();
    }

    @After
    public void tearDown() {
        Account.reset();
    }

    private String mainRow(int row) {
        // Reads a row's text from the main screen's device list, in the order the cameras were
        // added.
        return Flow.row(main.findViewById(R.id.lvDevice), row, R.id.txtName);
    }

    private boolean mapped(String uid) {
        // Whether push maps the uid to the app's current push token. The mapping happens apart
        // from the screens, so callers poll it through Flow.until.
        return StandIns.push.mappedUids(DatabaseManager.s_GCM_token).contains(uid);
    }

    @Test
    public void aNewNameGoesToTheCameraTheCloudAndTheMainList() throws Exception {
        Activity settings = Flow.settings(main, 0);
        assertTrue(Flow.shown(settings, R.id.layoutPwd));
        Flow.type(settings, R.id.edtNickName, "Baby room");
        // Leaving the screen is what saves the name, so the test waits for isFinishing before
        // going back.
        Flow.pressBack(settings);
        Flow.until(settings::isFinishing, 10000);
        Flow.back(settings, main);

        assertEquals("Baby room", mainRow(0));
        assertEquals("Baby room", account.cloudNames().getString(nursery.uid));
        // The camera's name changes last, so it is polled rather than read once.
        Flow.until(() -> "Baby room".equals(nursery.name), 5000);
    }

    @Test
    public void aRenameTheCloudsLoginRefusesShowsItAndLeavesTheScreenOpen() {
        // Blocking the account's email makes the cloud refuse its login, so the rename cannot
        // reach the cloud.
        StandIns.cloud.block(account.email);
        Activity settings = Flow.settings(main, 0);
        Flow.type(settings, R.id.edtNickName, "Baby room");
        Flow.pressBack(settings);
        assertEquals(settings.getString(R.string.tips_auth_failed), Flow.dialog());
        // The mask over the form is gone again, so the user can retry on the same screen.
        assertFalse(Flow.shown(settings, R.id.layoutMask));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aRemovedCameraLeavesTheListPushAndTheDatabase() {
        // Garden has to be mapped first, or its unmapping below would prove nothing.
        Flow.until(() -> mapped(garden.uid), 5000);
        Activity settings = Flow.settings(main, 1);
        settings.findViewById(R.id.layoutRemove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // Confirming the removal finishes the screen at once, before the cloud or push have
        // answered.
        assertTrue(settings.isFinishing());
        Flow.back(settings, main);

        // The list adapter, CameraList and the device table all lose Garden, while Nursery stays.
        assertEquals(1, ((ListView) main.findViewById(R.id.lvDevice)).getAdapter().getCount());
        assertEquals("Nursery", mainRow(0));
        assertEquals(1, MultiViewActivity.CameraList.size());
        Cursor rows = new DatabaseManager(app).getReadableDatabase().query("device", null, "dev_uid = ?", new String[] { garden.uid }, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        Flow.until(() -> !mapped(garden.uid), 5000);
        // The push and cloud removals finish later, so both are polled. Nursery still being listed
        // shows that only the one camera went.
        Flow.until(() -> !VSaaS_JSON_API.DevicecAPI_List(account.token).contains(garden.uid), 5000);
        assertTrue(VSaaS_JSON_API.DevicecAPI_List(account.token).contains(nursery.uid));
    }

    @Test
    public void anEmptyNameShowsItsTipAndTheScreenStays() {
        Activity settings = Flow.settings(main, 0);
        ((EditText) settings.findViewById(R.id.edtNickName)).setText("");
        Flow.pressBack(settings);
        assertEquals(settings.getString(R.string.tips_camera_name), Flow.dialog());
        assertFalse(settings.isFinishing());
    }

    /** Opens the screen of a row and hands back the given result. */
    private void result(Activity settings, int row, int resultCode, Intent data) {
        settings.findViewById(row).performClick();
        // receiveResult delivers the result for the intent the click started, so no sub-screen
        // actually runs.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), resultCode, data);
    }

    @Test
    public void eachSettingsScreensResultIsTakenIn() {
        Activity settings = Flow.settings(main, 0);
        DeviceInfo device = MultiViewActivity.DeviceList.get(0);
        SharedPreferences recording = app.getSharedPreferences("RecordingMode", 0);

        result(settings, R.id.layoutPwd, Activity.RESULT_OK, new Intent().putExtra("new", "Other123"));
        // A new-password result updates DeviceList's stored password and confirms it with a toast.
        assertEquals("Other123", device.View_Password);
        assertEquals(settings.getString(R.string.tips_update_security_code_ok), ShadowToast.getTextOfLatestToast());

        result(settings, R.id.layoutEvent, Activity.RESULT_OK, new Intent().putExtra("EventSetting", 0));
        assertEquals(0, recording.getInt("EventSetting", -1));
        // An event setting of 0 is stored as 0, and 75 is stored as 1.
        result(settings, R.id.layoutEvent, Activity.RESULT_OK, new Intent().putExtra("EventSetting", 75));
        assertEquals(1, recording.getInt("EventSetting", -1));

        result(settings, R.id.layoutRecording, Activity.RESULT_OK, new Intent().putExtra("mode", 1));
        assertEquals("Full time", Flow.text(settings, R.id.tvRecording));
        // Mode 1 stores FullTime 0 and mode 2 stores FullTime 1. After a canceled result, the
        // label reads On alarm.
        assertEquals(0, recording.getInt("FullTime", -1));
        result(settings, R.id.layoutRecording, Activity.RESULT_OK, new Intent().putExtra("mode", 2));
        assertEquals(1, recording.getInt("FullTime", -1));
        result(settings, R.id.layoutRecording, Activity.RESULT_CANCELED, null);
        assertEquals("On alarm", Flow.text(settings, R.id.tvRecording));

        // the interval's last entry (off) unmaps the camera from push, any other maps it again
        Flow.until(() -> mapped(nursery.uid), 5000);
        // Index 6 reads Off and index 2 reads 5 minutes. The push mapping follows later, so it is
        // polled each time.
        result(settings, R.id.layoutNotiInterval, Activity.RESULT_OK, new Intent().putExtra("interval", 6));
        assertEquals("Off", Flow.text(settings, R.id.tvInterval));
        Flow.until(() -> !mapped(nursery.uid), 5000);
        result(settings, R.id.layoutNotiInterval, Activity.RESULT_OK, new Intent().putExtra("interval", 2));
        assertEquals("5 minutes", Flow.text(settings, R.id.tvInterval));
        Flow.until(() -> mapped(nursery.uid), 5000);
    }
}
