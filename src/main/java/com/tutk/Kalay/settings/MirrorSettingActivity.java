/*
 * Finds the camera from the dev_uuid and dev_uid extras, registers for its callbacks and asks it
 * for the current video mode once the list is built. The list reuses the time zone layout with its
 * header and message hidden, and it shows a check mark on the row equal to mode. Tapping a row
 * stores it in picked and sends a set request. The handler applies picked to mode only when the
 * reply byte is 0, then clears picked. mode starts at -1, so no row is checked until the get reply
 * arrives.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

/**
 * Reads and sets whether the camera's picture is flipped and/or mirrored (video modes 0 normal,
 * 1 flip, 2 mirror, 3 both, the rows of mirror_mode).
 */
public class MirrorSettingActivity extends Activity implements IRegisterIOTCListener {

	private MyCamera camera;
	private ArrayAdapter<String> adapter;
	/**
	 * Row currently checked, taken from the camera's get reply or from an accepted set; -1 before
	 * any reply.
	 */
	private int mode = -1;
	/**
	 * Row sent in the last set request; -1 when none is outstanding.
	 */
	private int picked = -1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP) {
				// The mode is the byte at offset 4, after the channel.
				mode = data[4];
				adapter.notifyDataSetChanged();
			} else if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP && picked >= 0) {
				// The set reply's status byte sits at the same offset; 0 means the camera applied
				// the mode.
				if (data[4] == 0) {
					mode = picked;
					adapter.notifyDataSetChanged();
					Toast.makeText(MirrorSettingActivity.this, getString(R.string.zenrira_successfully), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MirrorSettingActivity.this, getString(R.string.zenrira_failed), Toast.LENGTH_SHORT).show();
				}
				// Cleared after success or failure so duplicate replies are ignored.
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
		title.setText(getText(R.string.txt_mirror));
		// Reuses the time zone screen's layout, whose header and message views are hidden below.
		setContentView(R.layout.time_zone_settings);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		for (MyCamera c : MultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(c.getUUID()) && uid.equalsIgnoreCase(c.getUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}

		findViewById(R.id.tvTimeZone).setVisibility(View.GONE);
		findViewById(R.id.tv_msg).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.lvTimeZone);
		adapter = new ArrayAdapter<String>(this, R.layout.item_settings_wifi, R.id.txtName,
				getResources().getStringArray(R.array.mirror_mode)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Each redraw compares the row with mode, so notifyDataSetChanged is all it takes
				// to move the check.
				view.findViewById(R.id.imgRight).setVisibility(position == mode ? View.VISIBLE : View.GONE);
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is sent as the mode byte, so the rows of mirror_mode must stay
				// in mode order.
				picked = position;
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte) position));
			}
		});

		// The get request goes out after the adapter exists, so the reply's notifyDataSetChanged
		// has an adapter to update.
		if (camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(Camera.DEFAULT_AV_CHANNEL));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unregisters before finishing so no callback reaches the closed screen.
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
		// Forwards only this camera's replies, packing the bytes into a Bundle for the main-thread
		// handler.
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
