/*
 * Drives CloudPlaybackActivity under Robolectric against a camera added through Account. setUp
 * logs in, starts MultiViewActivity and waits until its CloudServer has the default AV channel
 * connected, because playback is requested over that channel. Each test builds the screen through
 * open with the event extras and polls the views with Flow.until.
 */
package com.tutk.P2PCam264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.zenrira.event.EventListActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;
import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackActivityTest {
	/** 2024-03-05 (a Tuesday) 14:07:09 */
	private static final byte[] EVENT_TIME = { (byte) 0xe8, 0x07, 3, 5, 2, 14, 7, 9 };
	private CameraStandIn.Cam cam;
	private ActivityController<CloudPlaybackActivity> controller;
	private CloudPlaybackActivity screen;

	@Before
	public void setUp() {
		cam = Account.newCamera("Kitchen", "VC9511");
		// A clip of only 25 frames lets playback reach its end within the ten-second waits used
		// below.
		cam.clipFrames = 25;
		Account.loggedIn();
		Robolectric.buildActivity(MultiViewActivity.class).setup();
		// Opening playback before this channel is up would leave the screen waiting for an answer,
		// as in the timeout test.
		Flow.until(() -> MultiViewActivity.CloudServer.isChannelConnected(Camera.DEFAULT_AV_CHANNEL), 5000);
	}

	@After
	public void tearDown() {
		Account.reset();
	}

	private void open() {
		// event_type 1 is what the first test expects to be shown as motion detection; the same
		// time bytes must come back unchanged in the result on back.
		Intent event = new Intent().putExtra("dev_uid", cam.uid).putExtra("event_type", 1).putExtra("event_time2", EVENT_TIME);
		controller = Robolectric.buildActivity(CloudPlaybackActivity.class, event).setup();
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void playsPausesAndEndsTheRecordingAndReturnsTheEvent() {
		open();
		assertEquals(screen.getString(R.string.evttype_motion_detection), text(R.id.txtEventType));
		Flow.until(() -> text(R.id.txtResolution).equals("320x240"), 5000);
		assertTrue(Integer.parseInt(text(R.id.txtFrameCount)) > 0);
		assertTrue(text(R.id.txtBitRate).endsWith("Kb"));
		// The recording is saved under the name EventListActivity builds from the UID and an
		// STimeDay of the same bytes, so a non-empty file proves the clip was written.
		assertTrue(new File(screen.getFilesDir(), EventListActivity.getEventFileName(cam.uid,
				new AVIOCTRLDEFs.STimeDay(EVENT_TIME))).length() > 0);

		screen.findViewById(R.id.btn_playpause).performClick();
		// The 300 ms let frames already on their way be counted before the paused count is taken;
		// an unchanged count over the next 1200 ms shows playback really stopped.
		Flow.runFor(300);
		String paused = text(R.id.txtFrameCount);
		Flow.runFor(1200);
		assertEquals(paused, text(R.id.txtFrameCount));

		screen.findViewById(R.id.btn_playpause).performClick();
		// The second click resumes playback; the end toast is the only sign that the clip ran out.
		Flow.until(() -> ShadowToast.shownToastCount() > 0, 10000);
		assertEquals(screen.getString(R.string.tips_play_record_end), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(R.id.txtFrameRate));
		// A higher count than at the pause shows playback went on from where it stopped rather
		// than ending at once.
		assertTrue(Integer.parseInt(text(R.id.txtFrameCount)) > Integer.parseInt(paused));

		Flow.pressBack(screen);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("event_type", -1));
		assertArrayEquals(EVENT_TIME, shadowOf(screen).getResultIntent().getByteArrayExtra("event_time2"));
	}

	@Test
	public void playbackGoesOnWhenTheUserComesBack() {
		open();
		Flow.until(() -> text(R.id.txtFrameCount).length() > 0, 5000);
		// Takes the screen through a full stop and restart; playback must still run to the end
		// afterwards.
		controller.pause().stop().restart().start().resume();
		Flow.until(() -> ShadowToast.shownToastCount() > 0, 10000);
		assertEquals(screen.getString(R.string.tips_play_record_end), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTheTimeoutWhenTheServerDoesNotAnswer() {
		// Dropping the cloud session first means the playback request gets no answer, so after 5 s
		// of idle time the timeout toast must be the latest one.
		StandIns.camera.drop(CameraStandIn.CLOUD_UID);
		Flow.until(() -> !MultiViewActivity.CloudServer.isSessionConnected(), 5000);
		open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(screen.getString(R.string.tips_play_record_timeout), ShadowToast.getTextOfLatestToast());
	}
}
