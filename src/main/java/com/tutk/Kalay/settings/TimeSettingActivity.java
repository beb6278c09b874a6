/*
 * Finds the camera from dev_uuid and dev_uid, registers for its callbacks, and lists time zone
 * names from InitCamActivity in the phone's language. The row equal to the time_zone extra is
 * checked and scrolled to. A tap records the row in picked and sends it to the camera as the zone
 * index. The handler waits for the reply: on success it returns the picked zone's name and leaves,
 * unregistering the listener, and on failure it shows a toast and stays. The returned name is the
 * label the user saw, in the phone's language.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

/**
 * Picks the camera's time zone from the zone names of the phone's language. The "time_zone" extra
 * is the current name; the picked one is sent to the camera and returned as "time_zone" once the
 * camera accepts it.
 */
public class TimeSettingActivity extends Activity implements IRegisterIOTCListener {

	private MyCamera camera;
	/**
	 * The array chosen in onCreate; both the list labels and the returned name come from it.
	 */
	private String[] zoneNames;
	/**
	 * Row matching the time_zone extra; -1 when no name equals it.
	 */
	private int index = -1;
	/**
	 * Row sent in the last request; -1 until a tap, so earlier replies are ignored.
	 */
	private int picked = -1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETTIMEZONE_RESP && picked >= 0) {
				// A zero result at offset 0 means the camera took the zone.
				if (Packet.byteArrayToInt_Little(data, 0) == 0) {
					Intent intent = new Intent();
					// The name is looked up by the sent index in the same array the list shows.
					intent.putExtra("time_zone", zoneNames[picked]);
					setResult(RESULT_OK, intent);
					leave();
				} else {
					Toast.makeText(TimeSettingActivity.this, getString(R.string.zenrira_failed), Toast.LENGTH_SHORT).show();
				}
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
		title.setText(getText(R.string.txt_time_zone));
		setContentView(R.layout.time_zone_settings);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		String current = getIntent().getStringExtra("time_zone");
		for (MyCamera c : MultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(c.getUUID()) && uid.equalsIgnoreCase(c.getUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}

		// French and Spanish have their own names; every other language uses the English ones.
		String language = getResources().getConfiguration().locale.getLanguage();
		if (language.equalsIgnoreCase("fr"))
			zoneNames = InitCamActivity.frTimeZoneNameList;
		else if (language.equalsIgnoreCase("es"))
			zoneNames = InitCamActivity.esTimeZoneNameList;
		else
			zoneNames = InitCamActivity.enTimeZoneNameList;
		// Exact, case-sensitive match; a null or unknown current name leaves index at -1.
		for (int i = 0; i < zoneNames.length; i++) {
			if (zoneNames[i].equals(current)) {
				index = i;
				break;
			}
		}

		findViewById(R.id.tvTimeZone).setVisibility(View.GONE);
		findViewById(R.id.tv_msg).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.lvTimeZone);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_settings_wifi, R.id.txtName, zoneNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Marks the zone that was current on entry only, since the screen closes on
				// success.
				view.findViewById(R.id.imgRight).setVisibility(position == index ? View.VISIBLE : View.GONE);
				return view;
			}
		});
		// Scrolls the current zone into view; with no match, max turns -1 into 0 and the list
		// starts at the top.
		list.setSelection(Math.max(index, 0));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is the zone index the camera keeps.
				picked = position;
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETTIMEZONE_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(position));
			}
		});
	}

	/**
	 * Shared by back and the success path, so the listener is removed before every finish.
	 */
	private void leave() {
		if (camera != null)
			camera.unregisterIOTCListener(this);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leave();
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
		// Filters to this camera and passes the bytes to the main-thread handler in a Bundle.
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
