package com.tutk.Kalay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;
import testsupport.Account;
import testsupport.Flow;
import testsupport.Idle;

/** Each screen the camera settings screen opens: the value shown, set on the camera, taken back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CameraStandIn.Cam cam;
    private Activity settings;

    @Before
    public void setUp() {
        cam = Account.loggedIn(app).addCamera("Nursery", "VC9511");
        settings = Flow.settings(Flow.main(), 0);
    }

    @After
    public void tearDown() {
        Flow.reset();
    }

    private Activity open(int row) {
        settings.findViewById(row).performClick();
        Activity screen = Flow.next(settings);
        Flow.settle();
        return screen;
    }

    private ListView list(Activity screen) {
        return screen.findViewById(R.id.lvTimeZone);
    }

    /** Whether row {@code row} of the screen's list has its check mark. */
    private boolean checked(Activity screen, int row) {
        shadowOf(list(screen)).populateItems();
        return list(screen).getChildAt(row).findViewById(R.id.imgRight).getVisibility() == View.VISIBLE;
    }

    private void pick(Activity screen, int row) {
        shadowOf(list(screen)).performItemClick(row);
        Flow.settle();
    }

    @Test
    public void theTimeZoneIsShownSetOnTheCameraAndTakenBack() {
        String shown = Flow.text(settings, R.id.txtTimeZone);
        Activity zones = open(R.id.layoutTimeZone);
        assertEquals(shown, Flow.row(list(zones), 0, R.id.txtName));
        assertTrue(checked(zones, 0));
        String picked = Flow.row(list(zones), 5, R.id.txtName);
        pick(zones, 5);
        assertEquals(5, cam.timeZoneIndex);
        assertTrue(zones.isFinishing());
        Flow.back(zones, settings);
        assertEquals(picked, Flow.text(settings, R.id.txtTimeZone));
    }

    @Test
    public void aWiFiNetworkIsJoinedWithItsPassword() {
        Activity wifi = open(R.id.layoutWiFi);
        assertEquals("Home-WiFi", Flow.row(list(wifi), 0, R.id.txtName));
        assertTrue(checked(wifi, 0));
        assertFalse(checked(wifi, 1));
        pick(wifi, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPwd)).setText("pass1234");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Idle.until(wifi::isFinishing, 5000);
        assertEquals(1, cam.wifi.get(1).status);
        assertEquals(0, cam.wifi.get(0).status);
        Flow.back(wifi, settings);
        assertEquals("Neighbour", Flow.text(settings, R.id.txtWiFi));
    }

    @Test
    public void theIntervalIsKeptForTheCameraAndTakenBack() {
        Activity interval = open(R.id.layoutNotiInterval);
        assertTrue(checked(interval, 0));
        pick(interval, 3);
        assertEquals(3, app.getSharedPreferences("Interval", 0).getInt(cam.uid, -1));
        Flow.back(interval, settings);
        assertEquals("10 minutes", Flow.text(settings, R.id.tvInterval));
    }

    @Test
    public void theRecordingModeIsSetOnTheCameraAndTakenBack() {
        cam.recordMode = 2;
        settings.findViewById(R.id.layoutReconnect).performClick();
        Idle.until(() -> Flow.text(settings, R.id.tvRecording).equals("On alarm"), 5000);
        Activity modes = open(R.id.layoutRecording);
        assertTrue(checked(modes, 2));
        pick(modes, 1);
        assertEquals(1, cam.recordMode);
        Flow.back(modes, settings);
        assertEquals("Full time", Flow.text(settings, R.id.tvRecording));
    }

    @Test
    public void theSensitivityIsPickedSetOnTheCameraAndTakenBack() {
        Activity events = open(R.id.layoutEvent);
        assertEquals("Medium", Flow.text(events, R.id.tvSens));
        events.findViewById(R.id.layoutSens).performClick();
        Activity sens = Flow.next(events);
        assertTrue(checked(sens, 2));
        shadowOf(list(sens)).performItemClick(4);
        Flow.back(sens, events);
        Idle.until(() -> Flow.text(events, R.id.tvSens).equals("Maximum"), 5000);
        assertEquals(4, cam.sensitivity);
        events.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Flow.back(events, settings);
        assertEquals(1, app.getSharedPreferences("RecordingMode", 0).getInt("EventSetting", -1));
    }

    @Test
    public void theSdCardIsFormattedOnceConfirmed() {
        cam.freeMB = 10;
        Activity format = open(R.id.layoutSD);
        format.findViewById(R.id.btnFormat).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Idle.until(() -> format.getString(R.string.tips_format_sdcard_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(cam.totalMB, cam.freeMB);
    }

    @Test
    public void thePictureIsMirroredAndFlipped() {
        cam.mirror = 1;
        Activity mirror = open(R.id.rlayout_mirror);
        assertTrue(checked(mirror, 1));
        pick(mirror, 3);
        assertEquals(3, cam.mirror);
        assertTrue(checked(mirror, 3));
        assertFalse(checked(mirror, 1));
    }

    @Test
    public void aRefusedSettingShowsTheFailureAndChangesNothing() {
        cam.refused.add(930);
        Activity zones = open(R.id.layoutTimeZone);
        pick(zones, 5);
        assertEquals(zones.getString(R.string.zenrira_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(zones.isFinishing());
        assertEquals(0, cam.timeZoneIndex);

        cam.refused.add(896);
        Activity format = open(R.id.layoutSD);
        format.findViewById(R.id.btnFormat).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Idle.until(() -> format.getString(R.string.tips_format_sdcard_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
