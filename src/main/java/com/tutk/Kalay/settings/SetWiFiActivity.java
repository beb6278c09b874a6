/*
 * Finds the camera from dev_uuid and dev_uid, registers for its callbacks and asks it to list
 * Wi-Fi access points. The list reads EditDeviceActivity.m_wifiList directly, so the handler only
 * has to redraw when a list reply arrives. Tapping a network stores it in picked and opens a
 * password dialog. The dialog's ok callback, routed through the listener set in onResume, sends
 * the network's name, the password and the network's mode and enctype. A successful set reply
 * returns the name and leaves, unregistering the listener; a failure shows a toast and keeps the
 * screen open.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Pwd_Dialog;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.MyCamera;

/**
 * Lists the Wi-Fi networks the camera sees (EditDeviceActivity.m_wifiList, which the settings
 * screen fills from the camera's 833 reply), asks a network's password and sends both to the
 * camera. Returns the network's name as "ssid" once the camera accepts it.
 */
public class SetWiFiActivity extends Activity implements IRegisterIOTCListener, Custom_Pwd_Dialog.PwdDialogListener {

	private MyCamera camera;
	private BaseAdapter adapter;
	/**
	 * Network chosen last; null until a row is tapped, so set replies before then are ignored.
	 */
	private SWifiAp picked;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP) {
				// EditDeviceActivity's handler reads the same reply into m_wifiList; this runs
				// after it.
				post(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} else if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP && picked != null) {
				// Here the result is the int at offset 0; 0 means the camera accepted the network.
				if (Packet.byteArrayToInt_Little(data, 0) == 0) {
					Intent intent = new Intent();
					// The name is rebuilt from picked's bytes, so it matches what was sent.
					intent.putExtra("ssid", ssidOf(picked));
					setResult(RESULT_OK, intent);
					leave();
				} else {
					Toast.makeText(SetWiFiActivity.this, getString(R.string.zenrira_failed), Toast.LENGTH_SHORT).show();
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
		title.setText(getText(R.string.txt_wifi));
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

		// The header shows the network the settings screen knows the camera is on.
		((TextView) findViewById(R.id.tvTimeZone)).setText(getIntent().getStringExtra("ssid"));
		findViewById(R.id.tv_msg).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.lvTimeZone);
		adapter = new BaseAdapter() {
			public int getCount() {
				// Size and rows are read from the shared list on each call, so any change there
				// shows on the next redraw.
				return EditDeviceActivity.m_wifiList.size();
			}

			public Object getItem(int position) {
				return EditDeviceActivity.m_wifiList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a view is inflated only when the list has none to reuse.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.item_settings_wifi, parent, false);
				SWifiAp ap = EditDeviceActivity.m_wifiList.get(position);
				((TextView) convertView.findViewById(R.id.txtName)).setText(ssidOf(ap));
				// The network the camera is on (status 1 to 4) is checked.
				convertView.findViewById(R.id.imgRight).setVisibility(ap.status >= 1 && ap.status <= 4 ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog text fills the network's name into the txt_wifi_password format.
				picked = EditDeviceActivity.m_wifiList.get(position);
				Custom_Pwd_Dialog dialog = new Custom_Pwd_Dialog(SetWiFiActivity.this,
						getString(R.string.txt_wifi_password, ssidOf(picked)));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		// Sent after the adapter exists, so the list reply finds it ready.
		if (camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SetDialogListener is called on the class, so the listener is shared; setting it on every
		// resume points the dialog's answer back here.
		Custom_Pwd_Dialog.SetDialogListener(this);
	}

	@Override
	public void ok(String pwd) {
		// getBytes uses the platform default charset for both name and password; mode and enctype
		// are copied from the listed network, so only the password comes from the user.
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssidOf(picked).getBytes(), pwd.getBytes(), picked.mode, picked.enctype));
	}

	/**
	 * Builds the name one byte per char up to the first zero byte or the array's end; e.g. bytes
	 * 'H','o','m','e',0 give "Home".
	 */
	private static String ssidOf(SWifiAp ap) {
		StringBuilder sb = new StringBuilder();
		for (byte b : ap.ssid) {
			if (b == 0)
				break;
			sb.append((char) b);
		}
		return sb.toString();
	}

	private void leave() {
		// Shared by back and the success path, so the listener is always removed before finishing.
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
		// Only this camera's replies reach the handler, with the bytes in a Bundle and the type in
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
