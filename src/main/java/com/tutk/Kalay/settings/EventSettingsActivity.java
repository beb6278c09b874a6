/*
 * Finds the camera matching the dev_uuid and dev_uid extras in MultiViewActivity.CameraList,
 * registers as its IOTC listener, shows the current sensitivity label and opens
 * SensitivityActivity when the row is tapped. The value picked there is held in picked and sent as
 * a set-motion-detect request. Camera replies come in through receiveIOCtrlData, are repacked into
 * Messages and handled on the handler. The handler commits picked to sensitivity only when the
 * reply reports success. picked stays -1 between requests, so replies that arrive with no request
 * outstanding are ignored, and back unregisters the listener before finishing.
 */
package com.tutk.Kalay.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

/**
 * Shows the camera's motion sensitivity ("sens", a row of motion_detection_ignore), picks a new
 * one with SensitivityActivity and sends it to the camera. Once the camera accepts it, the result is
 * RESULT_OK with the sensitivity as "EventSetting" (0 being off).
 */
public class EventSettingsActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * Request code that ties onActivityResult back to the SensitivityActivity launch.
	 */
	private static final int REQUEST_CODE_SENS = 1;

	private MyCamera camera;
	private TextView sensText;
	private String[] sensLabels;
	private int sensitivity;
	/**
	 * Value sent in the last set request, or -1 when none is outstanding; the handler applies only
	 * what was actually sent.
	 */
	private int picked = -1;

	/**
	 * Built during construction on the main thread, so handleMessage runs there and can touch
	 * views and fields whatever thread receiveIOCtrlData is called on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP && picked >= 0) {
				// The result is the int at offset 4, after the channel; 0 is success.
				if (Packet.byteArrayToInt_Little(data, 4) == 0) {
					// Only on success does the shown value change; e.g. picked 2 becomes
					// sensitivity 2 and the label becomes row 2 of motion_detection_ignore.
					sensitivity = picked;
					showSensitivity();
					// The screen stays open after setting the result, so a later accepted pick
					// overwrites it and the caller gets the last accepted value.
					Intent intent = new Intent();
					intent.putExtra("EventSetting", sensitivity);
					setResult(RESULT_OK, intent);
					Toast.makeText(EventSettingsActivity.this, getString(R.string.zenrira_successfully), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EventSettingsActivity.this, getString(R.string.zenrira_failed), Toast.LENGTH_SHORT).show();
				}
				// Cleared on both success and failure so a duplicate reply does nothing.
				picked = -1;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.bar_text);
		title.setText(getText(R.string.txt_event_setting));
		setContentView(R.layout.event_settings);

		Bundle extras = getIntent().getExtras();
		String uuid = extras.getString("dev_uuid");
		String uid = extras.getString("dev_uid");
		// Defaults to -1 when the extra is missing, which showSensitivity renders as an empty
		// label.
		sensitivity = extras.getInt("sens", -1);
		// camera stays null if no entry matches; onActivityResult and back then skip the camera
		// calls.
		for (MyCamera c : MultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(c.getUUID()) && uid.equalsIgnoreCase(c.getUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}

		sensLabels = getResources().getStringArray(R.array.motion_detection_ignore);
		sensText = (TextView) findViewById(R.id.tvSens);
		showSensitivity();
		findViewById(R.id.layoutSens).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventSettingsActivity.this, SensitivityActivity.class);
				// Passes the current value so SensitivityActivity can start from it.
				intent.putExtra("sens", sensitivity);
				startActivityForResult(intent, REQUEST_CODE_SENS);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	private void showSensitivity() {
		// Out-of-range values, such as -1 or an index past the array's end, show an empty string
		// instead of throwing.
		sensText.setText(sensitivity >= 0 && sensitivity < sensLabels.length ? sensLabels[sensitivity] : "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing camera sends nothing and leaves picked at -1.
		if (requestCode == REQUEST_CODE_SENS && resultCode == RESULT_OK && camera != null) {
			// Defaults to 0 if the result carries no sens extra.
			picked = data.getIntExtra("sens", 0);
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(Camera.DEFAULT_AV_CHANNEL, picked));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (camera != null)
				camera.unregisterIOTCListener(this);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			// Back is handled here instead of by super: the listener is removed and the reverse
			// slide plays.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo,
			byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Only this activity's camera is forwarded; the bytes travel in a Bundle under "data" and
		// the message type in what.
		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
