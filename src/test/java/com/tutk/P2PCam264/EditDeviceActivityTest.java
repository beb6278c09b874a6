package com.tutk.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import testsupport.CameraSetup;
import testsupport.Idle;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest {
	private MyCamera camera;
	private EditDeviceActivity screen;

	/** The main screen, not logged in, loads the time zone names. */
	@Before
	public void setUp() {
		Robolectric.buildActivity(MultiViewActivity.class).setup();
	}

	@After
	public void tearDown() {
		CameraSetup.reset();
	}

	private void open(CameraStandIn.Cam cam) {
		camera = CameraSetup.listed(cam);
		screen = Robolectric.buildActivity(EditDeviceActivity.class, CameraSetup.intentFor(camera)).setup().get();
	}

	/** Asks the camera again and waits until the screen has had the reply. */
	private void await(int request, byte[] data, int reply) {
		Replies replies = new Replies();
		camera.registerIOTCListener(replies);
		camera.sendIOCtrl(0, request, data);
		Idle.until(() -> replies.types.contains(reply), 5000);
		Idle.until(() -> true, 0);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsWrongPasswordAndOnlineOnReconnect() {
		CameraStandIn.Cam cam = CameraSetup.camera("Nursery", "VC9511");
		open(cam);
		cam.password = "Other1234";
		screen.findViewById(R.id.layoutReconnect).performClick();
		Idle.until(() -> text(R.id.tvReconnect).equals(screen.getString(R.string.connstus_wrong_password)), 5000);

		cam.password = CameraSetup.PASSWORD;
		screen.findViewById(R.id.layoutReconnect).performClick();
		Idle.until(() -> text(R.id.tvReconnect).equals(screen.getString(R.string.connstus_connected)), 5000);
		assertTrue(shown(R.id.layoutPwd));
	}

	@Test
	public void theDeviceInfoReplysModelHidesThe921sRowsAndAsksTheOthersRecordingMode() {
		open(CameraSetup.camera("Hall", "VC921"));
		await(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent(), 817);
		assertFalse(shown(R.id.rlayout_mirror));
		assertFalse(shown(R.id.layoutSleepMode));

		CameraStandIn.Cam other = CameraSetup.camera("Nursery", "VC9511");
		other.recordMode = 2;
		open(other);
		Idle.until(() -> text(R.id.tvRecording).length() > 0, 5000);
		assertTrue(shown(R.id.rlayout_mirror));
		assertTrue(shown(R.id.layoutSleepMode));
		assertEquals(screen.getResources().getStringArray(R.array.recording_mode)[2], text(R.id.tvRecording));
	}

	@Test
	public void theTimeZoneReplysIndexNamesTheZoneUnlessOutOfRange() {
		CameraStandIn.Cam cam = CameraSetup.camera("Nursery", "VC9511");
		cam.timeZoneIndex = 5;
		open(cam);
		Idle.until(() -> shown(R.id.layoutTimeZone), 5000);
		assertEquals(InitCamActivity.enTimeZoneNameList[5], text(R.id.txtTimeZone));

		cam.timeZoneIndex = 199;
		open(cam);
		await(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(), 929);
		assertFalse(shown(R.id.layoutTimeZone));
		assertEquals("", text(R.id.txtTimeZone));
	}

	@Test
	public void theWiFiListReplyShowsTheJoinedAccessPoint() {
		CameraStandIn.Cam cam = CameraSetup.camera("Nursery", "VC9511");
		cam.wifi.clear();
		cam.wifi.add(new CameraStandIn.Ap("Attic", 30, 4, 0));
		cam.wifi.add(new CameraStandIn.Ap("Home", 80, 4, 1));
		open(cam);
		await(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent(), 833);
		assertEquals("Home", text(R.id.txtWiFi));
		assertEquals(2, EditDeviceActivity.m_wifiList.size());
		assertEquals(80, EditDeviceActivity.m_wifiList.get(1).signal);
	}
}
