/*
 * Drives DeviceInfoActivity against a camera from Account whose version fields are set before the
 * screen opens, then checks the version texts and the firmware check. check taps the firmware row
 * and waits for either outcome, the up-to-date toast or the upgrade dialog. Each test can
 * therefore publish an entry in StandIns.ota and see whether it counts as newer. An accepted
 * upgrade is confirmed with the dialog's OK button and ends with the camera reporting a higher
 * version.
 */
package com.tutk.Kalay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
	private CameraStandIn.Cam cam;
	private DeviceInfoActivity screen;

	@After
	public void tearDown() {
		Account.reset();
	}

	private void open(String model, int version) {
		cam = Account.newCamera("Nursery", model);
		cam.version = version;
		cam.motorVersion = 0x02000001L;
		MyCamera camera = Account.listed(cam);
		screen = Robolectric.buildActivity(DeviceInfoActivity.class, Account.intentFor(camera).putExtra("mode_pro", model))
				.setup().get();
		// The test waits for the model text because the screen fills its fields after opening.
		Flow.until(() -> text(R.id.txtDeviceModel).equals(model), 5000);
	}

	private String text(int id) {
		return Flow.text(screen, id);
	}

	private String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, so an earlier dismissed dialog cannot
		// satisfy the wait in check.
		TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.tvText);
		return text == null ? null : text.getText().toString();
	}

	/** Checks for new firmware; true when the upgrade dialog opens, false when the up-to-date toast shows. */
	private boolean check() {
		// Clearing old toasts stops a toast from an earlier check from ending this wait at once.
		ShadowToast.reset();
		screen.findViewById(R.id.rlCheckNewFwVersion).performClick();
		String upgrade = screen.getString(R.string.zenrira_txt_upgrade);
		Flow.until(() -> ShadowToast.shownToastCount() > 0 || upgrade.equals(dialogText()), 5000);
		if (ShadowToast.shownToastCount() > 0)
			assertEquals(screen.getString(R.string.zenrira_dev_version), ShadowToast.getTextOfLatestToast());
		return upgrade.equals(dialogText());
	}

	@Test
	public void showsTheDeviceAndUpgradesToNewerFirmware() {
		open("VC9511", 0x01020304);
		assertEquals("1.2.3.4", text(R.id.txtDeviceVersion));
		assertEquals("Example", text(R.id.txtVenderName));
		assertEquals("2.0.0.1", text(R.id.txtDeviceVersionMaDa));
		assertEquals("12000" + screen.getString(R.string.tips_mb), text(R.id.txtStorageFreeSize));
		assertEquals("15000" + screen.getString(R.string.tips_mb), text(R.id.txtStorageTotalSize));

		StandIns.ota.put("Vtech", "VC9511", "1.2.3.5", "http://127.0.0.1/fw/VC9511.bin");
		assertTrue(check());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		String done = screen.getString(R.string.zenrira_dev_fw_upgrade_ok);
		Flow.until(() -> done.equals(dialogText()), 5000);
		assertEquals(0x01020305, cam.version);
	}

	@Test
	public void aRefusedUpgradeShowsTheFailure() {
		open("VC9512", 0x01020304);
		// With 1799 in cam.refused the upgrade dialog still opens, but confirming it ends in the
		// failure toast and the version is left unchanged.
		cam.refused.add(1799);
		StandIns.ota.put("Vtech", "VC9512", "2.0.0.0", "http://127.0.0.1/fw/VC9512.bin");
		assertTrue(check());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		Flow.until(() -> ShadowToast.shownToastCount() > 0, 5000);
		assertEquals(screen.getString(R.string.zenrira_dev_fw_upgrade_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0x01020304, cam.version);
	}

	@Test
	public void onlyANewerVersionInTheFirstPartThatDiffersIsAnUpgrade() {
		open("VC9513", 0x01020304);
		// No entry exists for this model yet, so the first check has to report up to date.
		assertTrue("unknown model", !check());
		String[] notNewer = { "1.2.3.4", "0.9.9.9", "1.1.9.9", "1.2.2.9" };
		for (String version : notNewer) {
			StandIns.ota.put("Vtech", "VC9513", version, "http://127.0.0.1/fw/VC9513.bin");
			assertTrue(version, !check());
		}
		StandIns.ota.put("Vtech", "VC9513", "1.3.0.0", "http://127.0.0.1/fw/VC9513.bin");
		assertTrue(check());
	}
}
