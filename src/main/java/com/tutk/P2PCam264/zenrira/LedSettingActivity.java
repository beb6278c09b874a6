/*
 * Lets the user see and toggle a camera's LED over the IOTC control channel. onCreate finds the
 * camera and its DeviceInfo in MultiViewActivity's shared lists by UUID and UID, reconnects the
 * camera if its default channel is down, and sends request 1801. Replies arrive through
 * receiveIOCtrlData and are forwarded as Messages to the handler, which sets the switch from a
 * 1808 reply and shows a toast for a 1810 reply. Flipping the switch sends 1809 with the new
 * state.
 */
package com.tutk.P2PCam264.zenrira;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;

import java.util.Arrays;

public class LedSettingActivity extends Activity implements
IRegisterIOTCListener {

	private static final String TAG = "LED_BBB";
	private MyCamera camera;
	private DeviceInfo deviceInfo;

	private Switch ledSwitch;
	/**
	 * Built with the activity on the main thread, so the switch and toasts are only touched there.
	 * msg.what carries the control type or result code, and the payload sits under "data".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			byte[] data = bundle.getByteArray("data");
			Log.i(TAG, "cmd=" + msg.what + "----data=" + Arrays.toString(data));
			switch (msg.what) {
			// LED state response
			case 1808: {
				Log.i(TAG, "9999999");
				// The first four bytes, read as a little-endian int, must be 0 before the state
				// byte at index 4 is applied. For example, {0,0,0,0,1} gives 0 and then a state of
				// 1, which unchecks the switch.
				if (Packet.byteArrayToInt_Little(data) == 0) {
					if (data[4] == 0) {
						ledSwitch.setChecked(true);
					} else {
						ledSwitch.setChecked(false);
					}
				}
				// Attached only after setChecked, so showing the device's state does not send a
				// set request back. This runs even when the leading int is nonzero.
				ledSwitch.setOnCheckedChangeListener(new LedSwitchListener());
			}
			
				break;
			// LED set response
			case 1810: {
				Log.i(TAG, "88888888888888");
				// A leading int of 0 in the set reply means success. Any other value shows the
				// failure toast.
				if (Packet.byteArrayToInt_Little(data) == 0) {
					Toast.makeText(
							LedSettingActivity.this,
							getString(R.string.zenrira_successfully),
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(
							LedSettingActivity.this,
							getString(R.string.zenrira_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar barTitle = getActionBar(); 
		barTitle.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
		barTitle.setCustomView(R.layout.titlebar);
		TextView mTitle = (TextView) findViewById(R.id.bar_text);
		mTitle.setText(getText(R.string.edit_led));
		setContentView(R.layout.led_setting);
		
		Bundle extras = getIntent().getExtras();
		String uuid = extras.getString("dev_uuid");
		String uid = extras.getString("dev_uid");
		// Both lists are matched on UUID and UID, ignoring case. Registering the listener here is
		// what routes this camera's callbacks to this activity.
		for (MyCamera camera : MultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(camera.getUUID())
					&& uid.equalsIgnoreCase(camera.getUID())) {
				this.camera = camera;
				this.camera.registerIOTCListener(this);
				break;
			}
		}
		for (DeviceInfo deviceInfo : MultiViewActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(deviceInfo.UUID)
					&& uid.equalsIgnoreCase(deviceInfo.UID)) {
				this.deviceInfo = deviceInfo;
				break;
			}
		}
		// If the default AV channel is down, the session is torn down and rebuilt with the
		// device's view account and password before the state request below is sent.
		if (camera != null && !camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
			camera.disconnect();
			camera.connect(uid);
			camera.start(Camera.DEFAULT_AV_CHANNEL, deviceInfo.View_Account,
					deviceInfo.View_Password);
		}
		
		// Request the current LED state
		if (camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1801, ZenriraIoCtrl.SMsgAVIoctrlGetLedReq.parseContent(Camera.DEFAULT_AV_CHANNEL));
		ledSwitch = (Switch) findViewById(R.id.sw_led);
		// Cleared so the switch sends nothing until the state reply arrives and attaches the
		// listener.
		ledSwitch.setOnCheckedChangeListener(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The IOTC listener is removed on the back key, and again in onDestroy for any other
			// way out.
			if (camera != null)
				camera.unregisterIOTCListener(this);

			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null)
			camera.unregisterIOTCListener(this);
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
	      byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	/**
	 * Posts the session result code as msg.what with the camera's UUID. The handler acts only on
	 * 1808 and 1810, so any other code is only logged.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUUID());

		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Only the camera found in onCreate is forwarded, with its UUID and channel.
		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putString("requestDevice", ((MyCamera) camera).getUUID());
			bundle.putInt("sessionChannel", avChannel);

			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// The control type becomes msg.what, which is how the handler tells a state reply from a
		// set reply.
		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);

			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	class LedSwitchListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.i(TAG, "1111111 ");
			// Checked sends 0 (LED on), unchecked sends 1
			if(isChecked){
				Log.i(TAG, "222");
				// The reply to this request comes back as 1810 through receiveIOCtrlData, and the
				// handler reports the result with a toast.
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1809, ZenriraIoCtrl.SMsgAVIoctrlSetLedReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte)0));
			}else{
				Log.i(TAG, "3333");
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1809, ZenriraIoCtrl.SMsgAVIoctrlSetLedReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte)1));
			}
			Log.i(TAG, "44444 ");
		}
	}
}
