/*
 * Opens the camera settings screen for a logged-in account with one camera, then each sub-screen
 * that one of its rows opens. A sub-screen is a list: checked reads whether a row shows its mark,
 * and pick clicks a row. Most tests then wait for the screen to finish, compare the cam's field,
 * go back and read the label on the settings screen. Values are set on cam before a screen opens,
 * so the row marked first shows the value was read from the camera.
 */
package com.tutk.Kalay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.Kalay.Vtech.R;
import com.zenrira.general.DatabaseManager;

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

/** Each screen the camera settings screen opens: the value shown, set on the camera, taken back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private CameraStandIn.Cam cam;
    private Activity settings;

    @Before
    public void setUp() {
        cam = Account.loggedIn().addCamera("Nursery", "VC9511");
        settings = Flow.settings(Flow.main(), 0);
    }

    @After
    public void tearDown() {
        Account.reset();
    }

    private Activity open(int row) {
        settings.findViewById(row).performClick();
        // Flow.next returns the activity the click started, so each sub-screen runs as a real
        // activity.
        return Flow.next(settings);
    }

    private static ListView list(Activity screen) {
        // Every sub-screen used here lists its entries in a view with the lvTimeZone id, whatever
        // the list holds.
        return screen.findViewById(R.id.lvTimeZone);
    }

    /** Whether row {@code row} of the screen's list has its check mark ({@code mark}). */
    private static boolean checked(Activity screen, int row, int mark) {
        // Robolectric does not lay out list rows on its own; populateItems creates them so
        // getChildAt finds the row views. A row beyond those created is null and counts as
        // unchecked.
        shadowOf(list(screen)).populateItems();
        View item = list(screen).getChildAt(row);
        return item != null && item.findViewById(mark).getVisibility() == View.VISIBLE;
    }

    private static boolean checked(Activity screen, int row) {
        // Most lists mark the chosen row with imgRight. The sleep mode list uses iv_check and goes
        // through the three-argument form.
        return checked(screen, row, R.id.imgRight);
    }

    private static void pick(Activity screen, int row) {
        shadowOf(list(screen)).performItemClick(row);
    }

    @Test
    public void theTimeZoneIsShownSetOnTheCameraAndTakenBack() {
        String shown = Flow.text(settings, R.id.txtTimeZone);
        Activity zones = open(R.id.layoutTimeZone);
        // Row 0 names the zone that the settings screen showed, and it carries the mark.
        assertEquals(shown, Flow.row(list(zones), 0, R.id.txtName));
        assertTrue(checked(zones, 0));
        String picked = Flow.row(list(zones), 5, R.id.txtName);
        pick(zones, 5);
        Flow.until(zones::isFinishing, 5000);
        // The zone is sent by its row index, so picking row 5 gives the camera index 5.
        assertEquals(5, cam.timeZoneIndex);
        Flow.back(zones, settings);
        assertEquals(picked, Flow.text(settings, R.id.txtTimeZone));
        // The device table keeps the zone's name, not its index, for this uid.
        Cursor saved = new DatabaseManager(app).getReadableDatabase()
                .rawQuery("SELECT time_zone FROM device WHERE dev_uid = ?", new String[] { cam.uid });
        assertTrue(saved.moveToFirst());
        assertEquals(picked, saved.getString(0));
        saved.close();
    }

    @Test
    public void aWiFiNetworkIsJoinedWithItsPassword() {
        Activity wifi = open(R.id.layoutWiFi);
        // The network list fills in after the screen opens, so the test waits for the joined
        // network, Home-WiFi, in row 0.
        Flow.until(() -> "Home-WiFi".equals(Flow.row(list(wifi), 0, R.id.txtName)), 5000);
        assertTrue(checked(wifi, 0));
        assertFalse(checked(wifi, 1));
        pick(wifi, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPwd)).setText("pass1234");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Flow.until(wifi::isFinishing, 5000);
        // Status 1 marks the joined network. It moves from row 0 to row 1, whose name, Neighbour,
        // the settings screen then shows.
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
        // The interval is saved as soon as it is picked, under the camera's uid in the Interval
        // preferences, and row 3 reads 10 minutes.
        assertEquals(3, app.getSharedPreferences("Interval", 0).getInt(cam.uid, -1));
        Flow.back(interval, settings);
        assertEquals("10 minutes", Flow.text(settings, R.id.tvInterval));
    }

    @Test
    public void theRecordingModeIsSetOnTheCameraAndTakenBack() {
        // Recording mode 0 on the camera reads Off.
        assertEquals("Off", Flow.text(settings, R.id.tvRecording));
        Activity modes = open(R.id.layoutRecording);
        assertTrue(checked(modes, 0));
        pick(modes, 1);
        Flow.until(modes::isFinishing, 5000);
        assertEquals(1, cam.recordMode);
        Flow.back(modes, settings);
        assertEquals("Full time", Flow.text(settings, R.id.tvRecording));
    }

    @Test
    public void theSensitivityIsPickedSetOnTheCameraAndTakenBack() {
        Activity events = open(R.id.layoutEvent);
        // The event screen shows the sensitivity itself. Medium, row 2 of the list, is the
        // starting value.
        assertEquals("Medium", Flow.text(events, R.id.tvSens));
        events.findViewById(R.id.layoutSens).performClick();
        Activity sens = Flow.next(events);
        assertTrue(checked(sens, 2));
        pick(sens, 4);
        Flow.back(sens, events);
        // The label reads Maximum, row 4, once the event screen has the new value back.
        Flow.until(() -> Flow.text(events, R.id.tvSens).equals("Maximum"), 5000);
        assertEquals(4, cam.sensitivity);
        // After the event screen is left with back, EventSetting holds 1 in the RecordingMode
        // preferences.
        Flow.pressBack(events);
        Flow.back(events, settings);
        assertEquals(1, app.getSharedPreferences("RecordingMode", 0).getInt("EventSetting", -1));
    }

    @Test
    public void theSdCardIsFormattedOnceConfirmed() {
        // Free space starts at 10 MB, so the format can be seen to free all of the card.
        cam.freeMB = 10;
        Activity format = open(R.id.layoutSD);
        format.findViewById(R.id.btnFormat).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Flow.until(() -> format.getString(R.string.tips_format_sdcard_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(cam.totalMB, cam.freeMB);
    }

    @Test
    public void thePictureIsMirroredAndFlipped() {
        cam.mirror = 1;
        Activity mirror = open(R.id.rlayout_mirror);
        // With mirror 1 on the camera, row 1 is marked once the camera's state arrives. Picking
        // row 3 moves the single mark to row 3.
        Flow.until(() -> checked(mirror, 1), 5000);
        pick(mirror, 3);
        Flow.until(() -> checked(mirror, 3), 5000);
        assertEquals(3, cam.mirror);
        assertFalse(checked(mirror, 1));
    }

    @Test
    public void theSleepModeIsShownAndATapSetsIt() {
        cam.sleepMode = 1;
        Activity sleep = open(R.id.layoutSleepMode);
        Flow.until(() -> checked(sleep, 1, R.id.iv_check), 5000);
        // This list labels its rows with ssid_tv, and row 1 reads Night only for sleep mode 1.
        assertEquals("Night only", Flow.row(list(sleep), 1, R.id.ssid_tv));
        pick(sleep, 2);
        Flow.until(() -> checked(sleep, 2, R.id.iv_check), 5000);
        assertEquals(2, cam.sleepMode);
    }

    @Test
    public void aRefusedSettingShowsTheFailureAndChangesNothing() {
        // With 930 in cam.refused, picking a zone ends in the failure toast. The zone screen stays
        // open and the camera keeps index 0.
        cam.refused.add(930);
        Activity zones = open(R.id.layoutTimeZone);
        pick(zones, 5);
        Flow.until(() -> zones.getString(R.string.zenrira_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(zones.isFinishing());
        assertEquals(0, cam.timeZoneIndex);

        // With 896 refused as well, confirming a format ends in the format-failed toast.
        cam.refused.add(896);
        Activity format = open(R.id.layoutSD);
        format.findViewById(R.id.btnFormat).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Flow.until(() -> format.getString(R.string.tips_format_sdcard_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
