package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.MyCamera;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.CameraSetup;
import testsupport.Idle;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class InitCamActivityTest {
	private MultiViewActivity main;

	@After
	public void tearDown() {
		CameraSetup.reset();
	}

	private void open(CameraStandIn.Cam... cams) {
		main = CameraSetup.openMain(cams);
	}

	private String status(int index) {
		return MultiViewActivity.DeviceList.get(index).Status;
	}

	@Test
	public void anEventPostsTheNotificationUnlessTheCamerasIntervalIsOff() {
		CameraStandIn.Cam cam = CameraSetup.camera("Nursery", "VC9511");
		open(cam);
		String online = main.getString(R.string.connstus_connected);
		Idle.until(() -> status(0).equals(online), 5000);
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
		app.processName = main.getPackageName();
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		at.clear();
		at.set(2024, Calendar.MARCH, 5, 15, 4);

		main.getSharedPreferences("Interval", Context.MODE_PRIVATE).edit().putInt(cam.uid, EditDeviceActivity.INTERVAL_OFF).commit();
		StandIns.camera.reportEvent(cam.uid, 1, at.getTimeInMillis());
		// a reply asked for after the event comes after the event has been handled
		Replies replies = new Replies();
		MyCamera camera = MultiViewActivity.CameraList.get(0);
		camera.registerIOTCListener(replies);
		camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		Idle.until(() -> replies.types.contains(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP), 5000);
		assertEquals(0, notifications.size());

		main.getSharedPreferences("Interval", Context.MODE_PRIVATE).edit().remove(cam.uid).commit();
		StandIns.camera.reportEvent(cam.uid, 1, at.getTimeInMillis());
		Idle.until(() -> notifications.size() == 1, 5000);
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(main.getString(R.string.ntfLastEventIs, "Nursery", "03/05/2024 03:04 PM"),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void showsTheStatesAndReconnectsADroppedCamera() {
		CameraStandIn.Cam nursery = CameraSetup.camera("Nursery", "VC9511");
		CameraStandIn.Cam gone = CameraSetup.camera("Garage", "VC9511");
		StandIns.cloud.knownUid(gone.uid);
		StandIns.camera.cams.remove(gone.uid);
		open(nursery, gone);
		String online = main.getString(R.string.connstus_connected);
		String offline = main.getString(R.string.connstus_disconnect);
		Idle.until(() -> status(0).equals(online), 5000);
		Idle.until(() -> status(1).equals(main.getString(R.string.connstus_unknown_device)), 5000);

		StandIns.camera.drop(nursery.uid);
		Idle.until(() -> status(0).equals(offline), 5000);
		// the reconnect waits 30 s from this moment
		InitCamActivity.startTime = 0;
		Idle.until(() -> status(0).equals(online), 40000);
		assertTrue(MultiViewActivity.CameraList.get(0).isChannelConnected(0));
	}
}
