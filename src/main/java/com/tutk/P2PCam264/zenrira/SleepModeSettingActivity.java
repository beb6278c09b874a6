/*
 * Finds the camera in the main screen's CameraList by both the UUID and the UID from the intent,
 * registers as its IO control listener and asks for the current sleep mode. receiveIOCtrlData
 * wraps each reply in a Message for a handler created with the activity, which updates the rows. A
 * get reply checks the reported mode; a set reply checks the picked mode on success. The rows
 * reuse the time zone layout, and each row's flg marks the checked one. The listener is removed
 * only on Back.
 */
package com.tutk.P2PCam264.zenrira;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera's sleep modes (sleep_mode) with its current one checked; a tap sets that mode
 * on the camera.
 */
public class SleepModeSettingActivity extends Activity implements IRegisterIOTCListener {

	private MyCamera camera;
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();
	private SleepModeAdapter adapter;
	/**
	 * The row tapped while a set request is pending; -1 means none, and a set reply that arrives
	 * then is ignored.
	 */
	private int picked = -1;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The payload travels in the Message's Bundle under "data", where receiveIOCtrlData
			// puts it.
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			// sleep mode state response: the mode is the int at offset 0
			case ZenriraIoCtrl.IOTYPE_ZENRIRA_GET_SLEEPMODE_RESP:
				// A mode outside the row range unchecks every row, since no index matches it.
				check(Packet.byteArrayToInt_Little(data, 0));
				break;
			// sleep mode set response: a zero result at offset 0 means success
			case ZenriraIoCtrl.IOTYPE_ZENRIRA_SET_SLEEPMODE_RESP:
				if (picked < 0)
					break;
				if (Packet.byteArrayToInt_Little(data, 0) == 0) {
					// On success the picked row is checked locally, without asking the camera for
					// the mode again.
					check(picked);
					Toast.makeText(SleepModeSettingActivity.this, getString(R.string.zenrira_successfully), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SleepModeSettingActivity.this, getString(R.string.zenrira_failed), Toast.LENGTH_SHORT).show();
				}
				// Cleared on both outcomes, so a later stray set reply is ignored.
				picked = -1;
				break;
			default:
				break;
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
		title.setText(getText(R.string.txt_sleep_mode));
		setContentView(R.layout.time_zone_settings);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		for (MyCamera c : MultiViewActivity.CameraList) {
			// Both ids must match, ignoring case. With no match, camera stays null and no get
			// request is sent.
			if (uuid.equalsIgnoreCase(c.getUUID()) && uid.equalsIgnoreCase(c.getUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}

		// There is one row per sleep_mode label, in array order. A row's position is sent as the
		// mode, so the labels must follow the mode numbers 0, 1 and 2 given in ZenriraIoCtrl.
		for (String label : getResources().getStringArray(R.array.sleep_mode)) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("val", label);
			item.put("flg", "0");
			items.add(item);
		}
		// The layout is shared with the time zone screen; its header and message views are hidden
		// here.
		findViewById(R.id.tvTimeZone).setVisibility(View.GONE);
		findViewById(R.id.tv_msg).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.lvTimeZone);
		adapter = new SleepModeAdapter(items, this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered so the set reply knows which row to check; a second tap before the
				// reply replaces it.
				picked = position;
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZenriraIoCtrl.IOTYPE_ZENRIRA_SET_SLEEPMODE_REQ, ZenriraIoCtrl.SMsgAVIoctrlSetSleepModeReq.parseContent(position));
			}
		});

		if (camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZenriraIoCtrl.IOTYPE_ZENRIRA_GET_SLEEPMODE_REQ, ZenriraIoCtrl.SMsgAVIoctrlGetSleepModeReq.parseContent());
	}

	/**
	 * Sets flg to "1" at the matching index and "0" everywhere else, then redraws. For example,
	 * mode 1 with three rows gives 0, 1, 0.
	 */
	private void check(int mode) {
		for (int i = 0; i < items.size(); i++)
			items.get(i).put("flg", i == mode ? "1" : "0");
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back unregisters the listener before finishing, so replies stop reaching this screen,
		// and then plays the slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (camera != null)
				camera.unregisterIOTCListener(this);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The frame, session and channel callbacks are not needed here and are left empty.
	 */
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
		// Only data from the camera this screen found is forwarded, and the message type becomes
		// msg.what for the handler's switch.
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
