package com.tutk.Kalay.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.tutk.IOTC.Camera;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import testsupport.CameraSetup;
import testsupport.Idle;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class SecurityPasswordActivityTest {
	@After
	public void tearDown() {
		CameraSetup.reset();
	}

	/** The channel state a new connection to the camera gets with this password. */
	private static int login(String uid, String password) {
		Replies replies = new Replies();
		MyCamera probe = new MyCamera("probe", uid, "admin", password);
		probe.registerIOTCListener(replies);
		probe.connect(uid);
		probe.start(Camera.DEFAULT_AV_CHANNEL, "admin", password);
		Idle.until(() -> replies.channelState != 0, 5000);
		probe.disconnect();
		return replies.channelState;
	}

	@Test
	public void changesThePasswordOnTheCamera() {
		CameraStandIn.Cam cam = CameraSetup.camera("Nursery", "VC9511");
		CameraSetup.openMain(cam);
		Idle.until(() -> MultiViewActivity.CameraList.get(0).isChannelConnected(Camera.DEFAULT_AV_CHANNEL), 5000);

		SecurityPasswordActivity screen = Robolectric.buildActivity(SecurityPasswordActivity.class,
				CameraSetup.intentFor(MultiViewActivity.CameraList.get(0))).setup().get();
		((EditText) screen.findViewById(R.id.edtOldPwd)).setText(CameraSetup.PASSWORD);
		((EditText) screen.findViewById(R.id.edtNewPwd)).setText("Newpass12");
		EditText confirm = screen.findViewById(R.id.edtConfirmPwd);
		confirm.setText("Newpass12");
		shadowOf(screen).setCurrentFocus(confirm);
		screen.findViewById(R.id.bar_right_btn).performClick();
		Idle.until(screen::isFinishing, 10000);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Newpass12", shadowOf(screen).getResultIntent().getStringExtra("new"));
		assertEquals(Camera.CONNECTION_STATE_WRONG_PASSWORD, login(cam.uid, CameraSetup.PASSWORD));
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, login(cam.uid, "Newpass12"));
	}
}
