/*
 * Checks two jobs seen from MultiViewActivity: posting a notification when a camera reports an
 * event, and showing each camera's connection state in the main list, including reconnecting a
 * dropped camera. Cameras come from Account and StandIns.camera. Results are polled from the
 * notification manager shadow and from the list rows through Flow, and Account.reset in tearDown
 * clears the account between tests.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.EditDeviceActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class InitCamActivityTest {
	@After
	public void tearDown() {
		Account.reset();
	}

	@Test
	public void anEventPostsTheNotificationUnlessTheCamerasIntervalIsOff() {
		CameraStandIn.Cam cam = Account.loggedIn().addCamera("Nursery", "VC9511");
		MultiViewActivity main = Flow.main();
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
		app.processName = main.getPackageName();
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Reports the app's process as being in the foreground, which is the state the event
		// handling sees in this test.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear zeroes every field first, so seconds and milliseconds are 0. In the default zone
		// the expected text shows 15:04 as 03:04 PM.
		at.clear();
		at.set(2024, Calendar.MARCH, 5, 15, 4);

		// INTERVAL_OFF stored under this camera's UID in "Interval" must suppress its
		// notifications.
		main.getSharedPreferences("Interval", Context.MODE_PRIVATE).edit().putInt(cam.uid, EditDeviceActivity.INTERVAL_OFF).commit();
		StandIns.camera.reportEvent(cam.uid, 1, at.getTimeInMillis());
		// a reply asked for after the event comes after the event has been handled
		Account.ask(MultiViewActivity.CameraList.get(0), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP);
		// Since the round trip has finished, zero here means the event was handled and suppressed,
		// not merely still pending.
		assertEquals(0, notifications.size());

		// Removing the key restores the default interval, so the same event must now post exactly
		// one notification.
		main.getSharedPreferences("Interval", Context.MODE_PRIVATE).edit().remove(cam.uid).commit();
		StandIns.camera.reportEvent(cam.uid, 1, at.getTimeInMillis());
		Flow.until(() -> notifications.size() == 1, 5000);
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(main.getString(R.string.ntfLastEventIs, "Nursery", "03/05/2024 03:04 PM"),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void theMainListShowsEachCamerasStateAndReconnectsADroppedOne() {
		Account account = Account.loggedIn();
		CameraStandIn.Cam nursery = account.addCamera("Nursery", "VC9511");
		// Removing Garage from StandIns.camera.cams makes its UID unknown; rows follow the order
		// of adding, so row 1 must show connstus_unknown_device.
		StandIns.camera.cams.remove(account.addCamera("Garage", "VC9511").uid);
		// the camera's password was changed since it was added
		account.addCamera("Porch", "VC9511").password = "Changed99";
		account.addCamera("Attic", "VC9511");
		MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
		ListView rows = main.findViewById(R.id.lvDevice);
		String online = main.getString(R.string.connstus_connected);
		Flow.until(() -> online.equals(Flow.row(rows, 0, R.id.txtStatus)), 5000);
		Flow.until(() -> main.getString(R.string.connstus_unknown_device).equals(Flow.row(rows, 1, R.id.txtStatus)), 5000);
		Flow.until(() -> main.getString(R.string.connstus_wrong_password).equals(Flow.row(rows, 2, R.id.txtStatus)), 5000);

		StandIns.camera.drop(nursery.uid);
		// Row 0 is Nursery, so after the drop it must show connstus_disconnect.
		Flow.until(() -> main.getString(R.string.connstus_disconnect).equals(Flow.row(rows, 0, R.id.txtStatus)), 5000);
		// another camera coming back, here from its settings screen, leaves the dropped one's retry
		Flow.until(() -> online.equals(Flow.row(rows, 3, R.id.txtStatus)), 5000);
		// Attic is row 3; its settings screen's reconnect must succeed on its own without ending
		// Nursery's pending retry.
		Activity attic = Flow.settings(main, 3);
		attic.findViewById(R.id.layoutReconnect).performClick();
		Flow.until(() -> online.equals(Flow.text(attic, R.id.tvReconnect)), 5000);
		// the reconnect waits 30 s from the drop
		InitCamActivity.startTime = 0;
		Flow.until(() -> online.equals(Flow.row(rows, 0, R.id.txtStatus)), 10000);
		// The status text alone is not enough; channel 0 of the first camera must really be
		// connected again.
		assertTrue(MultiViewActivity.CameraList.get(0).isChannelConnected(0));
	}
}
