/*
 * Checks that the camera search screen opens the password screen for the first camera found on the
 * LAN that is not already in MultiViewActivity.CameraList, passing its UID and name, and that a
 * refresh finding none shows the not-found layout. Cameras left in StandIns.camera by other tests
 * are taken off the LAN first, and Account.reset in tearDown empties the app's static camera
 * lists.
 */
package com.zenrira.adddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class SerchCameraActivityTest {
	@After
	public void tearDown() {
		Account.reset();
	}

	@Test
	public void opensThePasswordScreenForTheFirstNewCameraElseShowsNotFound() {
		StandIns.startAll();
		// Cameras from earlier tests are hidden from the search, so only the three added here can
		// be found.
		synchronized (StandIns.camera.cams) {
			for (CameraStandIn.Cam other : StandIns.camera.cams.values())
				other.lan = false;
		}
		// The hub model is added first and must be passed over, and Nursery is already listed, so
		// Kitchen is the one expected.
		Account.newCamera("ip_hub 1", "hub");
		CameraStandIn.Cam listed = Account.newCamera("Nursery", "VC9511");
		CameraStandIn.Cam kitchen = Account.newCamera("Kitchen", "VC9511");
		MultiViewActivity.CameraList.add(new MyCamera(listed.name, listed.uid, "admin", listed.password));

		// The search starts when the screen is set up; no button is pressed for the first one.
		SerchCameraActivity screen = Robolectric.buildActivity(SerchCameraActivity.class).setup().get();
		Flow.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SeclectAP_PasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(kitchen.uid, next.getStringExtra("dev_uid"));
		assertEquals("Kitchen", next.getStringExtra("dev_name"));

		// Cancelling the password screen returns to the search; with Kitchen also off the LAN, the
		// refresh must end at the not-found layout and start nothing.
		shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, new Intent());
		kitchen.lan = false;
		screen.findViewById(R.id.bar_right_imgBtn).performClick();
		Flow.until(() -> screen.findViewById(R.id.llayout_not_found).isShown(), 5000);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
