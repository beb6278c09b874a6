package com.tutk.P2PCam264.zenrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Switch;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class LedSettingActivityTest {
	@After
	public void tearDown() {
		Account.reset();
	}

	@Test
	public void showsTheLedAndSetsItOnTheCamera() {
		CameraStandIn.Cam cam = Account.newCamera("Nursery", "VC9511");
		LedSettingActivity screen = Robolectric.buildActivity(LedSettingActivity.class,
				Account.intentFor(Account.listed(cam))).setup().get();
		Switch led = screen.findViewById(R.id.sw_led);
		// The switch turns checked only after the camera's reply, so waiting on isChecked shows
		// the state arrived.
		Flow.until(led::isChecked, 5000);

		led.performClick();
		Flow.until(() -> ShadowToast.shownToastCount() == 1, 5000);
		assertEquals(screen.getString(R.string.zenrira_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals(1, cam.led);

		// 1809 is the same command number the second test sends as the set request; with it
		// refused, the toggle gets the failure toast and led stays 1.
		cam.refused.add(1809);
		led.performClick();
		Flow.until(() -> ShadowToast.shownToastCount() == 2, 5000);
		assertEquals(screen.getString(R.string.zenrira_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, cam.led);
	}

	@Test
	public void aScreenWithoutItsCameraOpensAndAClosedOneHearsNoMore() {
		CameraStandIn.Cam cam = Account.newCamera("Nursery", "VC9511");
		// restored after the process was killed: the app's lists are empty
		LedSettingActivity restored = Robolectric.buildActivity(LedSettingActivity.class,
				Account.intentFor(new MyCamera(cam.name, cam.uid, "admin", cam.password))).setup().get();
		// Nothing listed answers this screen, so the switch stays at its unchecked default instead
		// of the camera's state.
		assertFalse(((Switch) restored.findViewById(R.id.sw_led)).isChecked());

		MyCamera camera = Account.listed(cam);
		// Runs a second screen through its whole lifecycle before replaying the set request and
		// its reply; zero toasts show the destroyed screen handles neither.
		Robolectric.buildActivity(LedSettingActivity.class, Account.intentFor(camera)).setup().pause().stop().destroy();
		Account.ask(camera, 1809, ZenriraIoCtrl.SMsgAVIoctrlSetLedReq.parseContent(0, (byte) 1), 1810);
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
