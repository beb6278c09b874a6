/*
 * Looks up the camera named by the dev_uuid and dev_uid extras and registers for its IOTC
 * callbacks. Tapping the format button opens a Custom_OkCancle_Dialog, and its ok callback, routed
 * through the listener set in onResume, sends the format request. The camera's reply comes back
 * through receiveIOCtrlData, is posted to the handler and shown as a success or failure toast.
 * Nothing is remembered between requests, so every reply of that type produces a toast.
 */
package com.tutk.Kalay.settings;

import android.app.ActionBar;
import android.app.Activity;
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
import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

/**
 * Formats the camera's SD card after the user confirms, and shows the camera's answer.
 */
public class FormatSDActivity extends Activity implements IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener {

	private MyCamera camera;

	/**
	 * Created on the main thread during construction, so handleMessage can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP) {
				// The result is the int at offset 4, after the storage index; 0 is success.
				boolean ok = Packet.byteArrayToInt_Little(data, 4) == 0;
				// A long toast either way; the screen stays open, so the user can try again.
				Toast.makeText(FormatSDActivity.this, getString(ok ? R.string.tips_format_sdcard_success
						: R.string.tips_format_sdcard_failed), Toast.LENGTH_LONG).show();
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
		title.setText(getText(R.string.txt_format_sdcard));
		setContentView(R.layout.format_sd);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		// No match leaves camera null; ok then sends nothing.
		for (MyCamera c : MultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(c.getUUID()) && uid.equalsIgnoreCase(c.getUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}

		findViewById(R.id.btnFormat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Custom_OkCancle_Dialog dialog = new Custom_OkCancle_Dialog(FormatSDActivity.this,
						getString(R.string.tips_format_sdcard_confirm));
				// Touching outside does not dismiss the dialog; only its buttons close it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SetDialogListener is called on the class, so the listener is not tied to one dialog;
		// setting it on every resume points the answer back here after another screen using the
		// same dialog has set it.
		Custom_OkCancle_Dialog.SetDialogListener(this);
	}

	@Override
	public void ok() {
		// Does nothing when no camera matched; otherwise asks the camera to format storage index
		// 0.
		if (camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (camera != null)
				camera.unregisterIOTCListener(this);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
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
		// Replies from other cameras are dropped; the bytes travel in a Bundle and the type in
		// what.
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
