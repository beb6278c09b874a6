package com.tutk.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest {
	/**
	 * Both fields are replaced on every open call, so after a second open they refer only to the
	 * newest camera and screen.
	 */
	private MyCamera camera;
	private EditDeviceActivity screen;

	/** The main screen, not logged in, loads the time zone names. */
	@Before
	public void setUp() {
		Robolectric.buildActivity(MultiViewActivity.class).setup();
	}

	@After
	public void tearDown() {
		Account.reset();
	}

	private void open(CameraStandIn.Cam cam) {
		camera = Account.listed(cam);
		screen = Robolectric.buildActivity(EditDeviceActivity.class, Account.intentFor(camera)).setup().get();
	}

	private boolean shown(int id) {
		return Flow.shown(screen, id);
	}

	private String text(int id) {
		return Flow.text(screen, id);
	}

	@Test
	public void showsWrongPasswordAndOnlineOnReconnect() {
		CameraStandIn.Cam cam = Account.newCamera("Nursery", "VC9511");
		open(cam);
		String password = cam.password;
		cam.password = "Other1234";
		screen.findViewById(R.id.layoutReconnect).performClick();
		Flow.until(() -> text(R.id.tvReconnect).equals(screen.getString(R.string.connstus_wrong_password)), 5000);

		cam.password = password;
		screen.findViewById(R.id.layoutReconnect).performClick();
		Flow.until(() -> text(R.id.tvReconnect).equals(screen.getString(R.string.connstus_connected)), 5000);
		assertTrue(shown(R.id.layoutPwd));
	}

	@Test
	public void theDeviceInfoReplysModelHidesThe921sRowsAndAsksTheOthersRecordingMode() {
		open(Account.newCamera("Hall", "VC921"));
		// Replays the device-info request so the VC921 model's reply is handled before the checks:
		// that model hides the mirror and sleep mode rows.
		Account.ask(camera, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent(), 817);
		assertFalse(shown(R.id.rlayout_mirror));
		assertFalse(shown(R.id.layoutSleepMode));

		CameraStandIn.Cam other = Account.newCamera("Nursery", "VC9511");
		other.recordMode = 2;
		open(other);
		// For the other model the screen asks for the recording mode itself, and recordMode 2 must
		// show entry 2 of recording_mode.
		Flow.until(() -> text(R.id.tvRecording).length() > 0, 5000);
		assertTrue(shown(R.id.rlayout_mirror));
		assertTrue(shown(R.id.layoutSleepMode));
		assertEquals(screen.getResources().getStringArray(R.array.recording_mode)[2], text(R.id.tvRecording));
	}

	@Test
	public void theTimeZoneReplysIndexNamesTheZoneUnlessOutOfRange() {
		CameraStandIn.Cam cam = Account.newCamera("Nursery", "VC9511");
		// Index 5 must show name 5 of enTimeZoneNameList; the second open uses 199, which the test
		// treats as out of range.
		cam.timeZoneIndex = 5;
		open(cam);
		Flow.until(() -> shown(R.id.layoutTimeZone), 5000);
		assertEquals(InitCamActivity.enTimeZoneNameList[5], text(R.id.txtTimeZone));

		cam.timeZoneIndex = 199;
		open(cam);
		// Asked for explicitly, so the checks run after the out-of-range reply has been handled:
		// the row hides and the text is empty.
		Account.ask(camera, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(), 929);
		assertFalse(shown(R.id.layoutTimeZone));
		assertEquals("", text(R.id.txtTimeZone));
	}

	@Test
	public void theWiFiListReplyShowsTheJoinedAccessPoint() {
		CameraStandIn.Cam cam = Account.newCamera("Nursery", "VC9511");
		cam.wifi.clear();
		// Of the two access points only Home must show as joined, and the static m_wifiList keeps
		// both in order, so index 1 is Home with signal 80.
		cam.wifi.add(new CameraStandIn.Ap("Attic", 30, 4, 0));
		cam.wifi.add(new CameraStandIn.Ap("Home", 80, 4, 1));
		open(cam);
		Account.ask(camera, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent(), 833);
		assertEquals("Home", text(R.id.txtWiFi));
		assertEquals(2, EditDeviceActivity.m_wifiList.size());
		assertEquals(80, EditDeviceActivity.m_wifiList.get(1).signal);
	}
}
