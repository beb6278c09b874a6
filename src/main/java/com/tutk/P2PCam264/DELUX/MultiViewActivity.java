/*
 * Lists the cameras held in InitCamActivity's shared DeviceList and CameraList, which stay
 * index-aligned. The user adds, edits, re-passwords and removes cameras through child screens
 * started for a result, and onActivityResult picks the change from the request and result codes.
 * Every path ends by copying DeviceList into the shown rows. The connection-state callbacks only
 * repeat that refresh, except a wrong password, which also rewrites the row's status. Removing a
 * camera undoes it in four places: the live session, the push server, the local database and the
 * cloud account.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.DeviceOnCloud.LoginActivity;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.zenrira.JWT_Auth_Task;
import com.zenrira.account.AccountInfoSettingActivity;
import com.zenrira.adddevice.SelectDeviceTypeActivity;
import com.zenrira.general.DatabaseManager;
import com.zenrira.help.HelpActivity;

import general.ThreadTPNS;
import general.VSaaS_JSON_API;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The main screen: the account's cameras with their status. Without a stored login it opens the
 * log-in screen first.
 */
public class MultiViewActivity extends InitCamActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult matches to tell which child screen answered.
	 */
	public static final int REQUEST_CODE_LOGIN = 7;
	public static final int REQUEST_CODE_ADD_CAMERA = 1;
	public static final int REQUEST_CODE_EDIT_CAMERA = 2;
	public static final int REQUEST_CODE_ACCOUNT = 3;

	private DeviceAdapter adapter;
	/**
	 * The rows shown: a copy of DeviceList taken on the main thread, since the device list task
	 * changes DeviceList on its own thread and the list view must not see it change between
	 * refreshes.
	 */
	private final List<DeviceInfo> shown = new ArrayList<DeviceInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.bar_text);
		title.setText(getText(R.string.app_name));
		setContentView(R.layout.multi_view);

		adapter = new DeviceAdapter();
		ListView deviceList = (ListView) findViewById(R.id.lvDevice);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes shown, not DeviceList, because the two can differ until the
				// next refresh.
				DeviceInfo device = shown.get(position);
				Intent intent = new Intent(MultiViewActivity.this, EditDeviceActivity.class);
				intent.putExtra("dev_uuid", device.UUID);
				intent.putExtra("dev_uid", device.UID);
				startActivityForResult(intent, REQUEST_CODE_EDIT_CAMERA);
			}
		});
		findViewById(R.id.btnAddCamera).setOnClickListener(this);
		findViewById(R.id.btnHelp).setOnClickListener(this);
		findViewById(R.id.btnAccount).setOnClickListener(this);

		// The cloud-recording server that cloud playback plays events from.
		CloudServer = new MyCamera("CloudServer", "CLOUDSERVER000000001", "admin", "cloud");
		// connect takes the UID, then start opens the default AV channel with the view
		// credentials; every camera in this class uses the same connect-then-start order.
		CloudServer.connect(CloudServer.getUID());
		CloudServer.start(Camera.DEFAULT_AV_CHANNEL, "admin", "cloud");

		SharedPreferences pref = getSharedPreferences("Login Email", MODE_PRIVATE);
		String loginEmail = pref.getString("loginEmail", null);
		// An absent or empty stored email counts as no login: setupView then waits until the login
		// screen returns RESULT_OK.
		if (loginEmail == null || loginEmail.length() == 0) {
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
		} else {
			setupView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen copies DeviceList again, so changes made while a child screen
		// was open show up.
		refresh();
	}

	/**
	 * Clears and refills under DeviceList's lock so the copy is consistent, then notifies the
	 * adapter; the adapter and the click handler read only shown.
	 */
	private void refresh() {
		shown.clear();
		synchronized (DeviceList) {
			shown.addAll(DeviceList);
		}
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddCamera:
			startActivityForResult(new Intent(this, SelectDeviceTypeActivity.class), REQUEST_CODE_ADD_CAMERA);
			break;
		case R.id.btnHelp:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.btnAccount:
			startActivityForResult(new Intent(this, AccountInfoSettingActivity.class), REQUEST_CODE_ACCOUNT);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful login builds the camera list now, because onCreate skipped setupView.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
			setupView();
		} else if (requestCode == REQUEST_CODE_ADD_CAMERA && resultCode == RESULT_OK) {
			// The add screen returns RESULT_OK with the new camera's nickname, UID and view
			// credentials in the extras.
			addCamera(data.getStringExtra("dev_nickname"), data.getStringExtra("dev_uid"),
					data.getStringExtra("view_acc"), data.getStringExtra("view_pwd"));
		} else if (requestCode == REQUEST_CODE_ADD_CAMERA && resultCode == 2) {
			// A camera that was already listed got a new password: reconnect with it.
			int index = indexOfUID(data.getStringExtra("dev_uid"));
			// A UID that is not in DeviceList gives -1 and is ignored.
			if (index >= 0) {
				String password = data.getStringExtra("view_pwd");
				DeviceInfo device = DeviceList.get(index);
				MyCamera camera = CameraList.get(index);
				// The stored info and the camera object both get the new password, and the same
				// index serves both lists because they are kept aligned. The session is then
				// restarted in the order disconnect, connect, start.
				device.View_Password = password;
				device.ChangePassword = true;
				camera.setPassword(password);
				camera.disconnect();
				camera.connect(device.UID);
				camera.start(Camera.DEFAULT_AV_CHANNEL, device.View_Account, password);
			}
		} else if (requestCode == REQUEST_CODE_EDIT_CAMERA && resultCode == 1) {
			// Result 1 from the edit screen means the camera with that UID is removed.
			removeCamera(data.getStringExtra("dev_uid"));
		} else if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == 8) {
			// Logged out: drop the cameras and ask for a log-in again.
			queryDevLst();
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
		}
		// Result 5 of the camera settings (a new name) is shown by this refresh.
		refresh();
	}

	/**
	 * Linear, case-insensitive search of DeviceList by UID; it returns the first match or -1. The
	 * index also fits CameraList, because entries are added to and removed from both lists
	 * together.
	 */
	private int indexOfUID(String uid) {
		for (int i = 0; i < DeviceList.size(); i++) {
			if (DeviceList.get(i).UID.equalsIgnoreCase(uid))
				return i;
		}
		return -1;
	}

	/**
	 * Puts the DeviceInfo and the MyCamera at the end of their lists, keeping them aligned, and
	 * starts the session. It then asks the camera for its streams, device info and time zone,
	 * saves a local row with empty dev_name and dev_pwd, and maps the UID on the push server
	 * through mode 2.
	 */
	private void addCamera(String nickName, String uid, String account, String password) {
		MyCamera camera = new MyCamera(nickName, uid, account, password);
		// The DeviceInfo reuses the camera's per-instance UUID, which is how screens match one to
		// the other. Status starts as connecting, with event notification and channel 0 and no
		// snapshot.
		DeviceInfo device = new DeviceInfo(camera.getUUID(), nickName, uid, account, password,
				getText(R.string.connstus_connecting).toString(), 0, 0, null);
		DeviceList.add(device);
		camera.registerIOTCListener(this);
		camera.connect(uid);
		camera.start(Camera.DEFAULT_AV_CHANNEL, account, password);
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
		camera.LastAudioMode = 1;
		camera.setEventListener(this);
		CameraList.add(camera);
		new DatabaseManager(this).addDevice(nickName, uid, "", "", account, password, 0, 0);
		new ThreadTPNS(this, uid, nickName, 2).start();
	}

	private void removeCamera(final String uid) {
		// An unknown UID does nothing. Otherwise the session is stopped and disconnected before
		// the listener is removed, and the push unmap goes through mode 1, which keeps the UID in
		// remove_list until confirmed.
		int index = indexOfUID(uid);
		if (index < 0)
			return;
		MyCamera camera = CameraList.get(index);
		camera.stop(Camera.DEFAULT_AV_CHANNEL);
		camera.disconnect();
		camera.unregisterIOTCListener(this);
		new ThreadTPNS(this, uid, 1).start();
		DatabaseManager databaseManager = new DatabaseManager(this);
		databaseManager.removeSnapshotByUID(uid);
		databaseManager.removeDeviceByUID(uid);
		// Both lists lose the same index, which keeps them aligned.
		CameraList.remove(index);
		DeviceList.remove(index);
		// and from the cloud account, whose list the next start rebuilds the cameras from
		JWT_Auth_Task authTask = new JWT_Auth_Task();
		authTask.setAuthListener(new JWT_Auth_Task.AuthListener() {
			@Override
			public void AuthCallback(final String token) {
				// Without a token from the auth task, the cloud entry is left as it is.
				if (token == null)
					return;
				new Thread() {
					@Override
					public void run() {
						VSaaS_JSON_API.DeviceAPI_Remove(token, uid);
					}
				}.start();
			}
		});
		authTask.execute(this);
	}

	/**
	 * The 921 device's model names contain "921", e.g. "VC921".
	 */
	public static boolean isDevice_921(String model) {
		// A null model gives false.
		return model != null && model.contains("921");
	}

	/**
	 * The phone's time zone id, as timeZone_Default.csv lists them (e.g. "Europe/Paris").
	 */
	public static String getCurrentTimeZone() {
		return TimeZone.getDefault().getID();
	}

	@Override
	protected void ShowTipDialog() {
		showTip(getString(R.string.tips_auth_failed));
	}

	/**
	 * Called from the device list task's background thread when the cloud gave no answer.
	 */
	@Override
	protected void showApiDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTip(getString(R.string.txt_api_tips_err));
			}
		});
	}

	private void showTip(String text) {
		// Once the activity is finishing, no dialog is shown and the tip is simply dropped.
		if (isFinishing())
			return;
		Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(this, text, getString(R.string.ok));
		// The dialog cannot be dismissed by a touch outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The rows read Status from DeviceInfo, so this callback and the connection-state callbacks
	 * below only copy the list again.
	 */
	@Override
	protected void INIT_CAMERA_LIST_OK() {
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_CONNECTING(boolean isDevice, String strUUID) {
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_CONNECTED(boolean isDevice, String strUUID) {
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_UNKNOWN_DEVICE(boolean isDevice, String strUUID) {
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_DISCONNECTED(boolean isDevice, String strUUID) {
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_TIMEOUT(boolean isDevice, String strUUID) {
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_WRONG_PASSWORD(boolean isDevice, String strUUID) {
		// InitCamActivity leaves the status as it was; the row tells the user why it stays offline.
		int index = indexOfUID(strUUID);
		if (index >= 0)
			DeviceList.get(index).Status = getString(R.string.connstus_wrong_password);
		refresh();
	}

	@Override
	protected void CONNECTION_STATE_CONNECT_FAILED(boolean isDevice, String strUUID) {
		refresh();
	}

	/**
	 * Reads only shown; each row shows the nickname and the status text, reusing convertView when
	 * the list passes one back.
	 */
	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids do not stay the same across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.multi_view_item, parent, false);
			DeviceInfo device = shown.get(position);
			((TextView) convertView.findViewById(R.id.txtName)).setText(device.NickName);
			((TextView) convertView.findViewById(R.id.txtStatus)).setText(device.Status);
			return convertView;
		}
	}
}
