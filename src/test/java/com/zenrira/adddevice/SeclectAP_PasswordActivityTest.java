package com.zenrira.adddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;
import testsupport.CameraSetup;
import testsupport.Idle;

@RunWith(RobolectricTestRunner.class)
public class SeclectAP_PasswordActivityTest {
	@After
	public void tearDown() {
		CameraSetup.reset();
	}

	private static void confirm(SeclectAP_PasswordActivity screen, String password) {
		((EditText) screen.findViewById(R.id.edit_password)).setText(password);
		screen.findViewById(R.id.bar_right_imgBtn).performClick();
	}

	@Test
	public void addsTheCameraWithItsPasswordAndSetsItsClock() {
		CameraStandIn.Cam cam = CameraSetup.camera("Kitchen", "VC9511");
		CameraSetup.logIn();
		Robolectric.buildActivity(MultiViewActivity.class).setup();
		Intent found = new Intent().putExtra("dev_uid", cam.uid).putExtra("dev_name", cam.name);
		SeclectAP_PasswordActivity screen = Robolectric.buildActivity(SeclectAP_PasswordActivity.class, found).setup().get();

		confirm(screen, "Wrongpw12");
		Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.tips_old_password_is_wrong),
				((TextView) wrong.findViewById(R.id.tvText)).getText().toString());
		wrong.findViewById(R.id.btnSingle).performClick();

		long now = System.currentTimeMillis() / 1000;
		confirm(screen, CameraSetup.PASSWORD);
		Idle.until(screen::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent added = shadowOf(screen).getResultIntent();
		assertEquals(cam.uid, added.getStringExtra("dev_uid"));
		assertEquals(CameraSetup.PASSWORD, added.getStringExtra("view_pwd"));
		assertEquals("VC9511", added.getStringExtra("dev_type"));
		Idle.until(() -> cam.audioTips == 1, 5000);
		assertTrue(Math.abs(cam.deviceTime - now) < 60);
		TimeZone zone = TimeZone.getDefault();
		assertEquals((zone.getRawOffset() + (zone.inDaylightTime(new java.util.Date()) ? zone.getDSTSavings() : 0)) / 60000,
				cam.timeOffset);
	}
}
