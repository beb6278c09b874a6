/*
 * Shows and edits one camera's settings. It finds the device record and camera whose UUID and UID
 * match the extras, registers as that camera's listener, and reveals setting rows as the camera
 * connects and answers control requests. The IRegisterIOTCListener callbacks put the message type
 * or connection state, plus any payload, into a Message for eventHandler, which does all parsing
 * and view updates. Each row opens a sub-screen, and onActivityResult applies what it returns,
 * keyed by request codes 1 to 6. The back key runs saveAndExit, which either closes at once or
 * pushes a changed nickname to the camera and the server first.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlTimeZone;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.Kalay.settings.DeviceInfoActivity;
import com.tutk.Kalay.settings.EventSettingsActivity;
import com.tutk.Kalay.settings.FormatSDActivity;
import com.tutk.Kalay.settings.MirrorSettingActivity;
import com.tutk.Kalay.settings.SecurityPasswordActivity;
import com.tutk.Kalay.settings.SetIntervalActivity;
import com.tutk.Kalay.settings.SetRecModeActivity;
import com.tutk.Kalay.settings.SetWiFiActivity;
import com.tutk.Kalay.settings.TimeSettingActivity;
import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.zenrira.JWT_Auth_Task;
import com.tutk.P2PCam264.zenrira.LedSettingActivity;
import com.tutk.P2PCam264.zenrira.SleepModeSettingActivity;
import com.tutk.P2PCam264.zenrira.ZenriraIoCtrl;
import com.zenrira.general.DatabaseManager;

import general.ThreadTPNS;
import general.VSaaS_JSON_API;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDeviceActivity extends Activity  
		implements IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener, Custom_Ok_Dialog.DialogListener
{	
	/**
	 * Device record found in onCreate in the shared device list. It stays null when no entry
	 * matches both UUID and UID, and the click listeners read its UUID and UID directly.
	 */
	private DeviceInfo deviceInfo = null;
	/**
	 * Labels from the event_interval array, indexed by interval. Both loadInterval and the
	 * interval screen's result index it directly.
	 */
	private String [] intervalOptions;
	
	private TextView reconnectText;
	
	/**
	 * Shared by all instances. Each Wi-Fi list reply clears it and refills it with the entries it
	 * parses.
	 */
	public static List<SWifiAp> m_wifiList = new ArrayList<SWifiAp>();
	/**
	 * The interval index that turns a camera's event notifications off.
	 */
	public static int INTERVAL_OFF = 6;
	/**
	 * Seven slide-in animations, picked by how many rows have already animated in the same pass.
	 * The connected handler uses at most index 5 and the recording reply at most index 2.
	 */
	private final int[] slideAnimations = new int[] { R.anim.topbar_slide_show, R.anim.topbar_slide_show_double,
			R.anim.topbar_slide_show_triple, R.anim.topbar_slide_show_fourfold,
			R.anim.topbar_slide_show_fivefold, R.anim.topbar_slide_show_sixfold,
			R.anim.topbar_slide_show_sevenfold };
	/**
	 * Recording mode names, chosen by model in each device info reply. Recording replies and the
	 * recording screen's result index it with the mode number.
	 */
	private static String [] recordingModeLabels;
	
	public static final int REQUEST_CODE_TIME_ZONE = 2;
	
	/**
	 * Camera from the shared camera list with the same UUID and UID. When it is null, no listener
	 * is registered and onCreate sends no requests.
	 */
	private MyCamera camera = null;
	
	private String uuid;
	private String uid;
	/**
	 * Set to true whenever the password, time zone, Wi-Fi, event or recording screen reports a
	 * change.
	 */
	private boolean settingsChanged = false;
	/**
	 * -1 means unknown. A valid recording reply sets 0 to 2, and the recording screen's result
	 * sets whatever mode it returns.
	 */
	private int recordMode = -1;
	/**
	 * Little-endian int read from offset 40 of the device info reply.
	 */
	private int deviceFlags = -1;
	
	private ImageView deviceImage;
	private EditText uidEdit;
	private EditText nickNameEdit;
	private LinearLayout touchLayout;
	private LinearLayout pwdLayout, wifiLayout,intervalLayout, recordingLayout, timeZoneLayout, eventLayout,reconnectLayout, removeLayout;
	private RelativeLayout comboLayout, splitFirst, splitSecond, sdLayout, infoLayout, maskLayout, ledLayout, sleepModeLayout, mirrorLayout;
	
	/**
	 * Each *Shown flag records whether its row was revealed during the current connection.
	 * resetViews clears them all, and the connected handler sets them as it animates rows in.
	 */
	private boolean recordingShown = false;
	private boolean timeZoneShown = false;
	private boolean reservedShown = false;
	private boolean pwdShown = false;
	private boolean wifiShown = false;
	private boolean intervalShown = false;
	private boolean eventShown = false;
	private boolean infoShown = false;
	/**
	 * Keeps resetViews from running a second time before the camera reports connected again.
	 */
	private boolean reconnecting = false;
	/**
	 * Sent to the event settings screen as major. It starts true, a guard settings reply sets it
	 * false, and resetViews sets it back to true.
	 */
	private boolean majorSetting = true;
	private TextView wifiTitle, wifiText, intervalText,recordingText, timeZoneText, eventText;
	/**
	 * Set once any Wi-Fi list entry has a status from 1 to 4. It is sent to the Wi-Fi screen as
	 * ready.
	 */
	private boolean wifiReady = false;
	/**
	 * True while a nickname change is being saved. The back key does nothing until the save
	 * finishes or fails.
	 */
	private boolean saving = false;
		
	/**
	 * Guard values from the reply handled as case 1057, -1 until that reply arrives. These bytes
	 * and ftpSetting are all sent to the event settings screen.
	 */
	private byte mainSetting = -1, gSensSetting = -1, presetSetting = -1, mailSetting = -1;
	private int ftpSetting = -1;
	/**
	 * Little-endian int at offset 4 of the motion detection reply, -1 until then. It is sent to
	 * the recording and event screens.
	 */
	private int sensitivity = -1;
	/**
	 * Index into intervalOptions, -1 until loadInterval or the interval screen sets it.
	 */
	private int interval = -1;
	/**
	 * Model string from the first 16 bytes of the device info reply, empty until then. It is sent
	 * to the recording, event and info screens.
	 */
	private String modePro = "";
	/**
	 * Time zone returned by the time setting screen. Once set, the time zone row sends it back to
	 * that screen instead of the row's text.
	 */
	private String pendingTimeZone = null;
	
	/**
	 * Holds this same activity, used as the dialog context inside inner classes.
	 */
	private EditDeviceActivity activity;
	/**
	 * Opens the LED settings screen for this device without expecting a result.
	 */
	private OnClickListener ledClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(EditDeviceActivity.this, LedSettingActivity.class);

			intent.putExtra("dev_uuid", deviceInfo.UUID);
			intent.putExtra("dev_uid", deviceInfo.UID);

			EditDeviceActivity.this.startActivity(intent);
			EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
	};
	
	/**
	 * Opens the mirror settings screen for this device without expecting a result.
	 */
	private OnClickListener mirrorClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(EditDeviceActivity.this, MirrorSettingActivity.class);

			intent.putExtra("dev_uuid", deviceInfo.UUID);
			intent.putExtra("dev_uid", deviceInfo.UID);

			EditDeviceActivity.this.startActivity(intent);
			EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
	};
	
	/**
	 * Opens the sleep mode settings screen for this device without expecting a result.
	 */
	private OnClickListener sleepModeClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(EditDeviceActivity.this, SleepModeSettingActivity.class);

			intent.putExtra("dev_uuid", deviceInfo.UUID);
			intent.putExtra("dev_uid", deviceInfo.UID);

			EditDeviceActivity.this.startActivity(intent);
			EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
	};
	
	/**
	 * Asks for confirmation. The dialog's OK reaches ok() through the listener set in onResume.
	 */
	private OnClickListener removeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			final Custom_OkCancle_Dialog deleteDialog = new Custom_OkCancle_Dialog(activity, getText(R.string.tips_remove_camera_confirm).toString());
			deleteDialog.setCanceledOnTouchOutside(false);
			
			deleteDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);  
			deleteDialog.show();
		}
	};
	
		/**
		 * Drops the connection and reopens it with the stored view account and password. It then
		 * sends the device info, supported stream, audio-out format and time zone requests again,
		 * and their replies come back through eventHandler.
		 */
		private OnClickListener reconnectClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i("EditDeviceActivity", "clicked reconnect button...");
				// Skipped when the rows are already collapsed and a reconnect is still pending.
				if(!reconnecting)
					resetViews();
				
				if(camera != null)
				{		
					Log.i("EditDeviceActivity", "reconnect && sendIOCtrl...");
					camera.disconnect();
					camera.connect(deviceInfo.UID);
					camera.start(Camera.DEFAULT_AV_CHANNEL, deviceInfo.View_Account, deviceInfo.View_Password);
					//get device info
					camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, SMsgAVIoctrlDeviceInfoReq.parseContent());
					//support stream
					camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, SMsgAVIoctrlGetSupportStreamReq.parseContent());
					//support audio out
					camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ, SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
					//time zone
					camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, SMsgAVIoctrlTimeZone.parseContent());
				}
			}
		};
	
		/**
		 * Request code 1. A RESULT_OK carries the new password under the key new.
		 */
		private OnClickListener pwdClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, SecurityPasswordActivity.class);
				
				intent.putExtra("dev_uuid", deviceInfo.UUID);
				intent.putExtra("dev_uid", deviceInfo.UID);
				
				EditDeviceActivity.this.startActivityForResult(intent, 1);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		/**
		 * Request code 5. Sends the current interval index so the screen can preselect it.
		 */
		private OnClickListener intervalClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, SetIntervalActivity.class);
				
				intent.putExtra("dev_uid", deviceInfo.UID);
				intent.putExtra("dev_name", deviceInfo.NickName);
				intent.putExtra("interval", interval);
				
				EditDeviceActivity.this.startActivityForResult(intent, 5);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		/**
		 * Request code 6. Sends sensitivity, the current recordMode (-1 if no reply has come yet)
		 * and the model string.
		 */
		private OnClickListener recordingClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, SetRecModeActivity.class);
				intent.putExtra("sensity", sensitivity);
				intent.putExtra("dev_uuid", deviceInfo.UUID);
				intent.putExtra("dev_uid", deviceInfo.UID);
				intent.putExtra("mode", recordMode);
				intent.putExtra("mode_pro",modePro);
				
				EditDeviceActivity.this.startActivityForResult(intent, 6);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
	
		/**
		 * Request code 3. Sends whether a network with a matching status was found and the SSID
		 * now shown.
		 */
		private OnClickListener wifiClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, SetWiFiActivity.class);
				
				intent.putExtra("ready", wifiReady);
				intent.putExtra("dev_uuid", deviceInfo.UUID);
				intent.putExtra("dev_uid", deviceInfo.UID);
				intent.putExtra("ssid", wifiText.getText().toString());
				
				EditDeviceActivity.this.startActivityForResult(intent, 3);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		/**
		 * Opens SD card formatting without expecting a result.
		 */
		private OnClickListener sdClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, FormatSDActivity.class);
				
				intent.putExtra("dev_uuid", deviceInfo.UUID);
				intent.putExtra("dev_uid", deviceInfo.UID);
				
				EditDeviceActivity.this.startActivity(intent);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		/**
		 * Request code 4. Bundles every motion and guard value gathered so far, including -1
		 * defaults for replies that have not arrived.
		 */
		private OnClickListener eventClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, EventSettingsActivity.class);
				
				Bundle bundleData = new Bundle();
				bundleData.putString("dev_uuid", deviceInfo.UUID);
				bundleData.putString("dev_uid", deviceInfo.UID);
				bundleData.putBoolean("major", majorSetting);
				bundleData.putInt("sens", sensitivity);
				bundleData.putInt("record_type", recordMode);
				bundleData.putByte("main", mainSetting);
				bundleData.putByte("g_sens", gSensSetting);
				bundleData.putByte("preset", presetSetting);
				bundleData.putByte("mail", mailSetting);
				bundleData.putInt("ftp", ftpSetting);
				bundleData.putString("mode_pro",modePro);
				
				intent.putExtras(bundleData);
				
				EditDeviceActivity.this.startActivityForResult(intent, 4);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		/**
		 * Opens the device info screen, passing the model string from the device info reply.
		 */
		private OnClickListener infoClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, DeviceInfoActivity.class);
				
				intent.putExtra("dev_uuid", deviceInfo.UUID);
				intent.putExtra("dev_uid", deviceInfo.UID);
				intent.putExtra("mode_pro",modePro);
				
				EditDeviceActivity.this.startActivity(intent);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		/**
		 * Request code REQUEST_CODE_TIME_ZONE. Sends the pending choice if there is one, otherwise
		 * the row's current text.
		 */
		private OnClickListener timeZoneClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditDeviceActivity.this, TimeSettingActivity.class);
				
				intent.putExtra("dev_uuid", deviceInfo.UUID);
				intent.putExtra("dev_uid", deviceInfo.UID);
				intent.putExtra("time_zone", pendingTimeZone == null ? timeZoneText.getText().toString() : pendingTimeZone);
				
				EditDeviceActivity.this.startActivityForResult(intent, REQUEST_CODE_TIME_ZONE);
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			}
		};

	/**
	 * Resolves the device and camera from the extras and binds views and click listeners. If the
	 * camera is already connected on the default channel, it also requests the time zone and
	 * device info and shows the rows the camera supports.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView barTitle = (TextView)findViewById(R.id.bar_text);
		barTitle.setText(getText(R.string.txtDeviceSetting));
		setContentView(R.layout.edit_device);
		
		// The extras must contain dev_uuid and dev_uid. Both lookups compare them without regard
		// to case and keep the first match.
		Bundle data = getIntent().getExtras();
		uuid = data.getString("dev_uuid");
		uid = data.getString("dev_uid");
		
		for(DeviceInfo device : MultiViewActivity.DeviceList)
		{
			if(uuid.equalsIgnoreCase(device.UUID) && uid.equalsIgnoreCase(device.UID))
			{
				deviceInfo = device;
				break;
			}
		}
		
		for(MyCamera mCamera : MultiViewActivity.CameraList)
		{
			if(uuid.equalsIgnoreCase(mCamera.getUUID()) && uid.equalsIgnoreCase(mCamera.getUID()))
			{
				camera = mCamera;
				Log.i("EditDeviceActivity", "EditDeviceActivity --->mCamera.registerIOTCListener(this)");
				// In this class the listener is registered only here and removed in
				// saveAndExit and onDestroy.
				camera.registerIOTCListener(this);
				break;
			}
		}
		
		deviceImage = (ImageView)findViewById(R.id.imgDev);
		splitFirst = (RelativeLayout)findViewById(R.id.splitComboFirst);
		splitSecond = (RelativeLayout)findViewById(R.id.splitComboSecond);
		uidEdit = (EditText)findViewById(R.id.edtUID);
		nickNameEdit = (EditText)findViewById(R.id.edtNickName);
		touchLayout = (LinearLayout)findViewById(R.id.touch_layout);
		pwdLayout = (LinearLayout)findViewById(R.id.layoutPwd);
		wifiLayout = (LinearLayout)findViewById(R.id.layoutWiFi);
		intervalLayout = (LinearLayout)findViewById(R.id.layoutNotiInterval);
		recordingLayout = (LinearLayout)findViewById(R.id.layoutRecording);
		timeZoneLayout = (LinearLayout)findViewById(R.id.layoutTimeZone);
		eventLayout = (LinearLayout)findViewById(R.id.layoutEvent);
		reconnectLayout = (LinearLayout)findViewById(R.id.layoutReconnect);
		removeLayout = (LinearLayout)findViewById(R.id.layoutRemove);
		comboLayout = (RelativeLayout)findViewById(R.id.layoutCombo);
		sdLayout = (RelativeLayout)findViewById(R.id.layoutSD);
		infoLayout = (RelativeLayout)findViewById(R.id.layoutInfo);
		maskLayout = (RelativeLayout)findViewById(R.id.layoutMask);
		ledLayout = (RelativeLayout)findViewById(R.id.layoutLed);
		mirrorLayout = (RelativeLayout)findViewById(R.id.rlayout_mirror);
		sleepModeLayout = (RelativeLayout)findViewById(R.id.layoutSleepMode);
		wifiTitle = (TextView)findViewById(R.id.tvWiFiTitle);
		wifiText = (TextView)findViewById(R.id.txtWiFi);
		intervalText = (TextView)findViewById(R.id.tvInterval);
		recordingText = (TextView)findViewById(R.id.tvRecording);
		timeZoneText = (TextView)findViewById(R.id.txtTimeZone);
		eventText = (TextView)findViewById(R.id.tvEvent);
		reconnectText = (TextView)findViewById(R.id.tvReconnect);
		
		// The UID is shown read-only. saveAndExit reads it back from this field for the server
		// update.
		uidEdit.setText(uid);
		uidEdit.setEnabled(false);
		
		intervalOptions =  getResources().getStringArray(R.array.event_interval);
		
		// With no matching record, the nickname field stays empty, so pressing back only prompts
		// for a name.
		if(deviceInfo != null)
		{
			nickNameEdit.setText(deviceInfo.NickName);
			reconnectText.setText(deviceInfo.Status);
		}
		
		if(camera != null && deviceInfo != null)
		{
			// Runs only when the stored status equals the connected text and the channel is up.
			// Rows shown here don't set their *Shown flags, so a later connected message animates
			// them in again.
			if (deviceInfo.Status.equalsIgnoreCase(getString(R.string.connstus_connected))
					&& camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL))
			{ 
				Log.i("EditDeviceActivity", "走了发送命令IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ");
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, SMsgAVIoctrlTimeZone.parseContent());
				//get device info
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, SMsgAVIoctrlDeviceInfoReq.parseContent());
				
				pwdLayout.setVisibility(LinearLayout.VISIBLE);
				ledLayout.setVisibility(View.VISIBLE);
				
				if (camera.getWiFiSettingSupported(Camera.DEFAULT_AV_CHANNEL))
				{
					showWifiSection();
					
					wifiLayout.setVisibility(LinearLayout.VISIBLE);
				}
				if (camera.getEventSettingSupported(Camera.DEFAULT_AV_CHANNEL))
				{
					loadInterval();
					intervalLayout.setVisibility(LinearLayout.VISIBLE);
				}
				if (camera.getEventSettingSupported(Camera.DEFAULT_AV_CHANNEL))
				{
					requestMotionDetect();
					
					eventLayout.setVisibility(LinearLayout.VISIBLE);
				}
				if (camera.getDeviceInfoSupport(Camera.DEFAULT_AV_CHANNEL))
				{
					infoLayout.setVisibility(LinearLayout.VISIBLE);
				}

			}			
		}
		
		// Every row's listener is attached whether or not the row is visible yet.
		removeLayout.setOnClickListener(removeClickListener);
		reconnectLayout.setOnClickListener(reconnectClickListener);
		
		touchLayout.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Hide the soft keyboard when tapping outside the inputs
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(touchLayout.getWindowToken(), 0);
			}
		});
		pwdLayout.setOnClickListener(pwdClickListener);
		wifiLayout.setOnClickListener(wifiClickListener);
		intervalLayout.setOnClickListener(intervalClickListener);
		recordingLayout.setOnClickListener(recordingClickListener);
		timeZoneLayout.setOnClickListener(timeZoneClickListener);
		sdLayout.setOnClickListener(sdClickListener);
		eventLayout.setOnClickListener(eventClickListener);
		infoLayout.setOnClickListener(infoClickListener);
		ledLayout.setOnClickListener(ledClickListener);
		mirrorLayout.setOnClickListener(mirrorClickListener);
		sleepModeLayout.setOnClickListener(sleepModeClickListener);
		
		// Keeps the soft keyboard hidden on entry, even though the nickname field can take focus.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Static setter, so the removal dialog's ok and cancel callbacks reach this instance.
		Custom_OkCancle_Dialog.SetDialogListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the listener unless saveAndExit already has, so camera callbacks stop reaching
		// this screen.
		if(camera != null)
			camera.unregisterIOTCListener(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * The back key never reaches super, so it closes the screen only through saveAndExit or its
	 * fallback. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isKeyDown = false;
		
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if(!saving)
				{
					try
					{
						saveAndExit();
					} catch(NullPointerException e)
					{
						finish();
						EditDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
				}
				break;
				
			default:
				isKeyDown = super.onKeyDown(keyCode, event);
				break;
		}
		return isKeyDown;
	}
	
	/**
	 * Applies each sub-screen's result by request code. Any result other than RESULT_OK is ignored
	 * for every code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
					if(deviceInfo != null)
					{
						// Stores the new password in both the device record and the camera. The
						// reconnect button reads View_Password from the record.
						deviceInfo.View_Password = data.getStringExtra("new");
					}
					
					if(camera != null)
					{
						camera.setPassword(data.getStringExtra("new"));
					}
					
					Log.i("modifyPassword", "result code ok    ");
					
					settingsChanged = true;
					
					Toast.makeText(EditDeviceActivity.this, getText(R.string.tips_update_security_code_ok).toString(), Toast.LENGTH_LONG).show();
					break;
				
				default:
					break;
			}
		}
		else if(requestCode == REQUEST_CODE_TIME_ZONE)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
					
					pendingTimeZone = data.getStringExtra("time_zone");
					timeZoneText.setText(pendingTimeZone);
					// Saves the choice for this UID to the local database right away, not only
					// when the screen is saved.
					DatabaseManager.saveTimeZone(EditDeviceActivity.this, deviceInfo.UID, pendingTimeZone);
					settingsChanged = true;
					break;
					
				default:
					break;
			}
		}
		else if(requestCode == 3)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
					String wifiName = data.getStringExtra("ssid");
					wifiText.setText(wifiName);
					
					settingsChanged = true;
					break;
					
				default:
					break;
			}
		}
		else if(requestCode == 4)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
					Bundle bundleData = data.getExtras();
					if (bundleData != null)
					{
						// EventSetting is stored as 0 or 1: 0 stays 0 and any other value becomes
						// 1. A missing key reads as 0.
						SharedPreferences prefer = getSharedPreferences("RecordingMode", MODE_PRIVATE);
						int mEventMode = bundleData.getInt("EventSetting");
						if (mEventMode == 0)
							prefer.edit().putInt("EventSetting", 0).commit();
						else
							prefer.edit().putInt("EventSetting", 1).commit();
					}
					settingsChanged = true;
					// Half a second later, motion detection and recording mode are read again so
					// the rows show what the event screen changed. This also disables the event
					// row until the reply comes.
					eventHandler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							requestMotionDetect();
							requestRecordingMode();
						}
					}, 500);
					break;
					
				default:
					break;
			}
		}
		else if(requestCode == 5)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
					// A missing extra gives 0. The value indexes intervalOptions directly.
					interval = data.getIntExtra("interval", 0);
					intervalText.setText(intervalOptions[interval]);
					
					// Index 6 starts ThreadTPNS with mode 1 and no name. Any other index starts it
					// with the nickname and mode 2.
					if(interval == INTERVAL_OFF)
						new ThreadTPNS(EditDeviceActivity.this, uid, 1).start();
					else
						new ThreadTPNS(EditDeviceActivity.this, uid, deviceInfo.NickName, 2).start();
					break;
					
				default:
					break;
			}
		}
		else if(requestCode == 6)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
					settingsChanged = true;

					// A missing extra gives 0.
					recordMode = data.getIntExtra("mode", 0);
					// recordMode indexes recordingModeLabels, which the device info reply sets.
					recordingText.setText(recordingModeLabels[recordMode]);
					SharedPreferences FullTime = getSharedPreferences("RecordingMode", MODE_PRIVATE);
					// FullTime is stored as 0 only for mode 1. Every other mode stores 1, so mode
					// 0 or mode 2 both store 1.
					if (recordMode == 1)
						FullTime.edit().putInt("FullTime", 0).commit();
					else
						FullTime.edit().putInt("FullTime", 1).commit();
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * Created along with the activity on the main thread, so every reply and connection state is
	 * handled on the thread that may change views. msg.what holds either a control message type or
	 * a connection state, and both share this one switch.
	 */
	private Handler eventHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// Connection-state messages carry no data, so data is null for them. Only the control
			// reply cases read it.
			byte[] data = bundle.getByteArray("data");
			
			Log.i("EditDeviceActivity", "EditDevice----msg: " + msg.what);
			
			switch(msg.what)
			{
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
				{
					// Layout read here: bytes 0 to 15 hold the zero-terminated model string, and a
					// little-endian int at offset 40 holds the flags.
					deviceFlags = Packet.byteArrayToInt_Little(data, 40);
					byte[] pid = new byte[16];
					System.arraycopy(data, 0, pid, 0, 16);
					String mode = bytesToString(pid);
					modePro = mode;
					//add mirror setting
					if(getPackageName().equalsIgnoreCase("com.tutk.Kalay.Vtech")) {
						if(mode!=null&&MultiViewActivity.isDevice_921(mode)){
							mirrorLayout.setVisibility(View.GONE);
						}else{
							mirrorLayout.setVisibility(View.VISIBLE);
						}
					}else{
						mirrorLayout.setVisibility(View.GONE);
					}
					
					// recordingModeLabels is set in this same message, after requestRecordingMode
					// sends its request. The reply comes as a later message, so the labels are in
					// place when the recording mode reply indexes them.
					if(mode!=null&&MultiViewActivity.isDevice_921(mode)){
						sleepModeLayout.setVisibility(View.GONE);
						recordingLayout.setVisibility(View.GONE);
						recordingModeLabels = getResources().getStringArray(R.array.vc921_recording_mode);
					}else{
						sleepModeLayout.setVisibility(View.VISIBLE);
						requestRecordingMode();
						recordingModeLabels = getResources().getStringArray(R.array.recording_mode);
					}
					
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:
				{
					sensitivity = Packet.byteArrayToInt_Little(data, 4);
					
					eventLayout.setClickable(true);
					eventText.setTextColor(Color.BLACK);
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
				{
					// Layout: a little-endian count at offset 0, then entries of
					// SWifiAp.getTotalSize() bytes starting at offset 4. Each entry holds a
					// 32-byte SSID followed by signal, mode, encryption type and status bytes.
					int wifiCount = Packet.byteArrayToInt_Little(data, 0);
					int structSize = SWifiAp.getTotalSize();
					m_wifiList.clear();
					
					// A zero count, or a reply shorter than 40 bytes, leaves the list empty and
					// the SSID text unchanged, but the row is still enabled below.
					if(wifiCount > 0)
					{
						if(data.length >= 40)
						{
							// Stops at the reported count, or at the first entry whose needed
							// bytes would run past the data. With entry size s, entry i needs
							// i*s+40 <= data.length, so entry 0 needs 40 bytes.
							for(int i = 0; ((i < wifiCount) && (((i * structSize) + 4 + 32 + 1 + 1 + 1 + 1) <= data.length)); i++)
							{
								byte[] ssid = new byte[32];
								System.arraycopy(data, (i * structSize) + 4, ssid, 0, 32);
								byte signal = data[((i * structSize) + 4) + 32];
								byte mode = data[((i * structSize) + 4) + 32 + 1];
								byte enctype = data[((i * structSize) + 4) + 32 + 1 + 1];
								byte status = data[((i * structSize) + 4) + 32 + 1 + 1 + 1];
								SWifiAp ap = new SWifiAp(ssid, signal, mode, enctype, status);
								
								m_wifiList.add(ap);
								
								// A status from 1 to 4 makes this entry the network shown. If
								// several entries match, the last one wins.
								if(status >= 1 && status <= 4)
								{
									wifiText.setText(bytesToString(ssid));
									wifiText.setTextColor(getResources().getColor(R.color.settings_gray));
									
									wifiReady = true;
								}
							}
							
							// The none label appears only when no matching entry has been seen.
							if(!wifiReady)
							{
								wifiText.setText(getText(R.string.none));
								wifiText.setTextColor(getResources().getColor(R.color.settings_gray));
							}
						}
					}
					
					wifiTitle.setTextColor(Color.BLACK);
					wifiLayout.setClickable(true);
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP:
				{
					// The mode is a little-endian int at offset 4. Only 0, 1 or 2 get past this
					// check before the labels are indexed.
					int mode = Packet.byteArrayToInt_Little(data, 4);
					if(mode < 0|| mode > 2) {
						break;
					}else{	
						recordingText.setText(recordingModeLabels[mode]);
						recordMode = mode;
						if(!recordingShown)
						{
							// The animation is offset by the rows already revealed: Wi-Fi and
							// interval each add one. For example, with both shown, the third
							// animation is used.
							int pendingTransition = 0;
							if(wifiShown)
								pendingTransition ++;
							if(intervalShown)
								pendingTransition ++;
							// For models that isDevice_921 accepts, the row stays hidden and
							// recordingShown stays false, so a later reply runs this block again.
							if (modePro != null && MultiViewActivity.isDevice_921(modePro))
								recordingLayout.setVisibility(View.GONE);
							else
							{
								recordingShown = true;
								recordingLayout.setVisibility(View.VISIBLE);
							}
							comboLayout.setVisibility(View.VISIBLE);
							final Animation comboAnim = AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[pendingTransition]);
							comboAnim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation arg0) { }
								@Override
								public void onAnimationRepeat(Animation arg0) { }
								@Override
								public void onAnimationEnd(Animation arg0) { }
							});
							recordingLayout.startAnimation(comboAnim);
						}
					}
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_RESP:
				{
                    byte[] Bias = new byte[4];
                    byte[] Standardbias = new byte[4];
                    byte[] Permanently = new byte[4];
                    byte[] indextimezone = new byte[4];
                    // Needs four little-endian ints at offsets 0, 4, 8 and 12. Only the last one,
                    // the zone index, is used for display. Shorter replies are dropped.
                    if(data == null || data.length < 16)
                    {
						break;
                    }
                    System.arraycopy(data, 0, Bias, 0, 4);
                    int mBias = Packet.byteArrayToInt_Little(Bias);
                    System.arraycopy(data, 4, Standardbias, 0, 4);
                    int mStandardBias = Packet.byteArrayToInt_Little(Standardbias);
                    System.arraycopy(data, 8, Permanently, 0, 4);
                    int mPermanently = Packet.byteArrayToInt_Little(Permanently);
                    System.arraycopy(data, 12, indextimezone, 0, 4);
                    int timezoneindex = Packet.byteArrayToInt_Little(indextimezone);
                    Log.i("EditDeviceActivity", "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP" + "   data: " + data + "    index: " + new String(indextimezone));
                    
                    // The index must be from 0 to 198 to address the localized name lists.
                    if(timezoneindex < 0 || timezoneindex >= 199)
                    {
						break;
                    }
                    // The row changes only when the camera reports time zone support. The name
                    // list follows the device language: French, Spanish, or English for anything
                    // else.
                    if (camera.getTimeZone(Camera.DEFAULT_AV_CHANNEL))
                    {
                    	String str = "";
                    	String language = getResources().getConfiguration().locale.getLanguage();
                    	if (language.equalsIgnoreCase("fr")) {
                    		str = InitCamActivity.frTimeZoneNameList[timezoneindex];
    					}else if (language.equalsIgnoreCase("es")) {
    						str = InitCamActivity.esTimeZoneNameList[timezoneindex];
    					}else{
    						str = InitCamActivity.enTimeZoneNameList[timezoneindex];
    					}
                        Log.i("TimeZone", "EditDeviceActivity-----getTimeZoneRESP---------str = " + str);
                        
                        timeZoneText.setText(str);
                        timeZoneLayout.setVisibility(View.VISIBLE);
                        comboLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                    }
				case 1057: // guard settings
				{
					Log.i("EditDeviceActivity", "zou le IOTYPE_USER_IPCAM_GETGUARD_RESP");
					// Needs at least 12 bytes. Bytes 4 to 7 fill mainSetting, gSensSetting,
					// presetSetting and mailSetting, and the little-endian int at offset 8 fills
					// ftpSetting. Shorter replies leave the event row as it was.
					if(data.length >= 12)
					{
						byte[] byteFTP = new byte[4];
						
						mainSetting = data[4];
						gSensSetting = data[5];
						presetSetting = data[6];
						mailSetting = data[7];
						System.arraycopy(data, 8, byteFTP, 0, 4);
						ftpSetting = Packet.byteArrayToInt_Little(byteFTP, 0);
						
						// After a guard reply, the event screen is opened with major set to false
						// until the next resetViews.
						majorSetting = false;
						
						eventLayout.setClickable(true);
						eventText.setTextColor(Color.BLACK);
					}
					
					break;
				}
				case Camera.CONNECTION_STATE_CONNECTING:
				{
					reconnectText.setText(R.string.connstus_connecting);
					break;
				}
				case Camera.CONNECTION_STATE_CONNECTED:
				{
					Log.i("EditDeviceActivity", "Camera connected...");						
					// Session-level connected messages arrive too. Nothing happens until the
					// default channel is also up.
					if(camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL))
					{
						reconnecting = false;
						
						// Counts the rows animated in this pass. Each newly revealed row after the
						// password row takes the next animation, so Wi-Fi, interval and time zone,
						// when all are new, get indexes 1, 2 and 3.
						int pendingTransition = 0;
						
						if(!pwdShown)
						{
							pwdShown = true;
							
							pwdLayout.setVisibility(LinearLayout.VISIBLE);
							pwdLayout.startAnimation(AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[pendingTransition]));
						}
						
						if(camera.getWiFiSettingSupported(Camera.DEFAULT_AV_CHANNEL))
						{
							if(!wifiShown)
							{
								showWifiSection();
								
								wifiShown = true;
								wifiLayout.setVisibility(LinearLayout.VISIBLE);
								wifiLayout.startAnimation(AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[++pendingTransition]));
							}
						}
						
						if(camera.getEventSettingSupported(Camera.DEFAULT_AV_CHANNEL))
						{
							if(!intervalShown)
							{
								loadInterval();
								intervalShown = true;
								intervalLayout.setVisibility(LinearLayout.VISIBLE);
								intervalLayout.startAnimation(AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[++pendingTransition]));
							}
						}
						
						if(camera.getTimeZone(Camera.DEFAULT_AV_CHANNEL))
						{
							if(!timeZoneShown)
							{
								String str = null;
								try
								{
									// The first time zone text is the camera's stored bytes
									// decoded as UTF-8. A time zone reply overwrites it with a
									// name from the localized lists.
									str = new String(camera.getTimeZoneString(), 0, camera.getTimeZoneString().length, "utf-8");
								} catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
								Log.i("WTWT", "str = " + str);
								timeZoneText.setText(str);
								
								timeZoneShown = true;
								timeZoneLayout.setVisibility(View.VISIBLE);
								comboLayout.setVisibility(View.VISIBLE);
								final Animation comboAnim = AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[++pendingTransition]);
								comboAnim.setAnimationListener(new AnimationListener() {
	        	                    @Override
	        	                    public void onAnimationStart(Animation arg0) { }
	        	                    @Override
	        	                    public void onAnimationRepeat(Animation arg0) { }
	        	                    @Override
	        	                    public void onAnimationEnd(Animation arg0) { }
	        	                });
								timeZoneLayout.startAnimation(comboAnim);
							}
						}
						
						if(camera.getEventSettingSupported(Camera.DEFAULT_AV_CHANNEL))
						{
							if(!eventShown)
							{	
								requestMotionDetect();
								
								++pendingTransition;
								eventShown = true;
								eventLayout.setVisibility(LinearLayout.VISIBLE);
								eventLayout.startAnimation(AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[pendingTransition]));
							}
						}
						
						if(camera.getDeviceInfoSupport(Camera.DEFAULT_AV_CHANNEL))
						{
							if(!infoShown)
							{
								++pendingTransition;
								infoShown = true;
								infoLayout.setVisibility(LinearLayout.VISIBLE);
								infoLayout.startAnimation(AnimationUtils.loadAnimation(EditDeviceActivity.this, slideAnimations[pendingTransition]));
							}
						}
						// The LED row is made visible on every connected message, not only the
						// first one.
						ledLayout.setVisibility(View.VISIBLE);
						reconnectText.setText(R.string.connstus_connected);						
					}
					
					break;
				}
				// A disconnect, an unknown device or a failed connect only changes the status text.
				case Camera.CONNECTION_STATE_DISCONNECTED:
				{
					reconnectText.setText(R.string.connstus_disconnect);
					break;
				}
				case Camera.CONNECTION_STATE_CONNECT_FAILED:
				{
					reconnectText.setText(R.string.connstus_disconnect);
					break;
				}
				case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
				{
					reconnectText.setText(R.string.connstus_disconnect);
					break;
				}
				case Camera.CONNECTION_STATE_TIMEOUT:
				{
					// Besides showing the disconnected status, a timeout collapses the rows, once per
					// reconnect cycle.
					if(!reconnecting)
						resetViews();
					
					reconnectText.setText(R.string.connstus_disconnect);
					break;
				}
				case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				{
					reconnectText.setText(R.string.connstus_wrong_password);
					break;
				}
			}
		}
	};
	
	/**
	 * Slides every setting row out with one shared animation, clears all *Shown flags and marks a
	 * reconnect as in progress.
	 */
	private void resetViews()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.list_side_out);
		animation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Runs after the slide-out. The flags are cleared right after the animations
				// start, so every row is hidden here unless a connected message has shown it again
				// in between; such a row stays visible.
				sleepModeLayout.setVisibility(View.GONE);
				if(ledLayout.isShown())
					ledLayout.setVisibility(View.GONE);
				if (mirrorLayout.isShown())
					mirrorLayout.setVisibility(View.GONE);
				
				if(!pwdShown)
					pwdLayout.setVisibility(LinearLayout.GONE);
				
				if(!wifiShown)
					wifiLayout.setVisibility(LinearLayout.GONE);
				
				if(!intervalShown)
					intervalLayout.setVisibility(LinearLayout.GONE);
				
				// The combo container goes away only when none of the rows it holds is shown.
				if(recordingShown == false &&
						timeZoneShown == false &&
						reservedShown == false)
				{
					comboLayout.setVisibility(LinearLayout.GONE);
				}
				
				if(!recordingShown)
				{
					recordingLayout.setVisibility(LinearLayout.GONE);
				}
				
				if(!timeZoneShown)
				{
					timeZoneLayout.setVisibility(LinearLayout.GONE);
				}
				
				if(!eventShown)
					eventLayout.setVisibility(LinearLayout.GONE);
				
				if(!infoShown)
					infoLayout.setVisibility(LinearLayout.GONE);
			}
		});
		
		splitFirst.setVisibility(View.GONE);
		splitSecond.setVisibility(View.GONE);
		
		pwdLayout.startAnimation(animation);
		wifiLayout.startAnimation(animation);
		intervalLayout.startAnimation(animation);
		recordingLayout.startAnimation(animation);
		timeZoneLayout.startAnimation(animation);
		sdLayout.startAnimation(animation);
		eventLayout.startAnimation(animation);
		infoLayout.startAnimation(animation);
		
		recordingShown = false;
		timeZoneShown = false;
		wifiShown = false;
		pwdShown = false;
		intervalShown = false;
		eventShown = false;
		infoShown = false;
		reservedShown = false;
		
		// reconnecting stays true until a connected message on a live channel clears it. Until
		// then, more reconnect taps and timeouts skip resetViews.
		reconnecting = true;
		
		majorSetting = true;
	}
	
	/**
	 * An empty nickname shows a prompt and keeps the screen open. Otherwise the screen closes at
	 * once if the name is unchanged, or after the camera push and server update if it changed.
	 */
	private void saveAndExit()
	{
		String nickName = nickNameEdit.getText().toString();
		String UID = uidEdit.getText().toString();
		
		if(nickName.length() == 0)
		{
			Custom_Ok_Dialog nameDialog = new Custom_Ok_Dialog(EditDeviceActivity.this, getText(R.string.tips_camera_name).toString(), getText(R.string.ok).toString());
			nameDialog.setCanceledOnTouchOutside(false);
			nameDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);  
			nameDialog.show();
		}
		else
		{
			// From this point on, this screen receives no more camera callbacks.
			camera.unregisterIOTCListener(this);
			//当新名称与设备原有名称不一致时，执行修改名称的方法
			if(!nickName.equalsIgnoreCase(deviceInfo.NickName))
			{
				// saving blocks the back key, and the mask covers the screen until the server
				// update ends.
				saving = true;
				
				maskLayout.setVisibility(LinearLayout.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
				
				// push the new name to the device
				camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1825, ZenriraIoCtrl.SMsgAVIoctrlPushDeviceNameReq.parseContent(Camera.DEFAULT_AV_CHANNEL, nickName));
				// get a JWT token, then update the device name on the server
                JWT_Auth_Task authTask = new JWT_Auth_Task();
                authTask.setAuthListener(new JWT_Auth_Task.AuthListener()
                {

                    @Override
                    public void AuthCallback(String response)
                    {
                        Log.i("Morgan", "EditDeviceActivity - deviceAddTask  token: " + (response == null ? "null" : "***"));
                        // No token: if the screen is still alive, an error dialog shows and the
                        // screen unlocks. Otherwise only a toast appears.
                        if(response==null) {
                        	if (!EditDeviceActivity.this.isDestroyed() && !EditDeviceActivity.this.isFinishing()) {
    							Custom_Ok_Dialog connectFailedDialog = new Custom_Ok_Dialog(EditDeviceActivity.this, getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
    							connectFailedDialog.setCanceledOnTouchOutside(false);
    							connectFailedDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);  
    							connectFailedDialog.show();
    							saving = false;
    							maskLayout.setVisibility(LinearLayout.GONE);
    						} else{
    								Toast.makeText(EditDeviceActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
    							}
                        }
                        else if (!response.contains("Unable to login with provided credentials")
    							&& !response.equals(getString(R.string.res_unable_auth))
    							&& !response.equals(getString(R.string.res_account_disable)))
                        {
                        	UpdateDeviceTask updateTask = new UpdateDeviceTask();
                            updateTask.execute(UID, nickName, response);
                        	
                        }
                        else{
    						// A recognized refusal text shows the auth failure dialog and unlocks
    						// the screen if it is still open.
    						if (!EditDeviceActivity.this.isFinishing()) {
    							Custom_Ok_Dialog connectFailedDialog = new Custom_Ok_Dialog(EditDeviceActivity.this, getResources().getString(R.string.tips_auth_failed), getResources().getString(R.string.ok));
            					connectFailedDialog.setCanceledOnTouchOutside(false);
            					connectFailedDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);  
            					connectFailedDialog.show();
            					saving = false;
            					maskLayout.setVisibility(LinearLayout.GONE);
    						} else{
    							Toast.makeText(getApplication(), getString(R.string.tips_auth_failed), Toast.LENGTH_LONG).show();
    						}
    					}
    				}   
                });
                authTask.execute(EditDeviceActivity.this);
               
			}
			else
			{
				// Unchanged name: returns result 5 with the device keys and closes without
				// contacting the server.
				Bundle bundle = new Bundle();
				bundle.putString("dev_uuid", deviceInfo.UUID);
				bundle.putString("dev_uid", deviceInfo.UID);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				
				setResult(5, intent);
				finish();
				
				EditDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
	{
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
	{
		
	}

	/**
	 * Posts the session state to eventHandler as msg.what. Unlike control replies, it is not
	 * filtered by camera.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode)
	{
		Log.i("EditDevice", "receiveSessionInfo: " + resultCode);
		
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
		
		// Message to connecting handler
		Message msg = eventHandler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		
		eventHandler.sendMessage(msg);
	}

	/**
	 * Posts the channel state the same way, with the channel number added to the bundle.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
	{
		Log.i("EditDevice", "receiveChannelInfo: " + resultCode);
		
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
		bundle.putInt("sessionChannel", avChannel);
		
		// Message to connecting handler
		Message msg = eventHandler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		
		eventHandler.sendMessage(msg);
	}

	/**
	 * Only replies from this screen's camera are forwarded. The message type becomes msg.what, and
	 * the payload goes into the bundle under data.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		if(this.camera == camera)
		{
			Bundle bundle = new Bundle();	
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			
			// Message to connecting handler
			Message msg = eventHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			
			eventHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Hides the SSID text, darkens the title and makes the Wi-Fi row clickable. A Wi-Fi list reply
	 * may fill in the hidden text.
	 */
	private void showWifiSection()
	{
		wifiText.setVisibility(View.GONE);
		
		wifiTitle.setTextColor(Color.BLACK);
		wifiLayout.setClickable(true);
	}
	
	/**
	 * Reads the interval index saved under this UID in the Interval preferences (0 if none) and
	 * shows its label. Nothing changes when there is no device record.
	 */
	private void loadInterval()
	{
		SharedPreferences info = getSharedPreferences("Interval", MODE_PRIVATE);
		
		if(deviceInfo != null)
		{
	        interval = info.getInt(deviceInfo.UID, 0);
	        intervalText.setText(intervalOptions[interval]);
		}
	}
	
	/**
	 * Asks the camera for the recording mode of the device's channel, and the recording reply
	 * fills the row. With no camera, only the blanking happens.
	 */
	private void requestRecordingMode()
	{
		// Blank text and -1 mark the mode as unknown until the recording mode reply.
		recordingText.setText("");
		recordMode = -1;
		if(camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, SMsgAVIoctrlGetRecordReq.parseContent(deviceInfo.ChannelIndex));
		
	}
	
	/**
	 * Asks for motion detection on the device's channel. With no camera, the row stays disabled.
	 */
	private void requestMotionDetect()
	{
		// The row stays disabled until the motion detection reply re-enables it.
		eventLayout.setClickable(false);
		eventText.setTextColor(getResources().getColor(R.color.settings_disable));
		if(camera != null)
			camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, SMsgAVIoctrlGetMotionDetectReq.parseContent(deviceInfo.ChannelIndex));
	}
	
	/**
	 * Builds a string from the bytes before the first zero, or from the whole array if there is
	 * none, casting each byte to char. For example, {0x41,0x42,0x00,0x43} gives AB. Bytes above
	 * 0x7F are sign-extended and become chars from U+FF80 to U+FFFF.
	 */
	private static String bytesToString(byte[] data)
	{	
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < data.length; i++)
		{
			if(data[i] != 0x0)
				sb.append((char)data[i]);
			else
				break;
		}
		
		return sb.toString();
	}
	
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId)
	{
		
	}

	/**
	 * OK on the removal dialog returns result 1 with the device's UUID and UID, then closes the
	 * screen.
	 */
	@Override
	public void ok()
	{
		Bundle bundle = new Bundle();
		bundle.putString("dev_uuid", deviceInfo.UUID);
		bundle.putString("dev_uid", deviceInfo.UID);
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		
		setResult(1, intent);
		finish();
		EditDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void cancel()
	{
		
	}
	@Override
	public void click(int accept)
	{
		
	}

    /**
     * Sends the new nickname to the server off the main thread. Its params are UID, nickname and
     * token, in that order.
     */
    private class UpdateDeviceTask extends AsyncTask<String, Void, String>
    {
    	private String uid;
    	private String nickName;
    	private String token;
    	@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected String doInBackground(String... params)
    	{
    		this.uid = params[0];
    		this.nickName = params[1];
    		this.token = params[2];
    		return VSaaS_JSON_API.DeviceAPI_Update(token, uid, nickName);
    	}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
    		// No response: the API error shows and the screen unlocks.
    		if(result == null)
    		{
    			Custom_Ok_Dialog connectFailedDialog = new Custom_Ok_Dialog(activity, getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
				connectFailedDialog.setCanceledOnTouchOutside(false);
				connectFailedDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);  
				connectFailedDialog.show();
				
				saving = false;
				maskLayout.setVisibility(LinearLayout.GONE);
    		}
    		else
    		{
    			try
    			{
    				JSONObject mainObj = new JSONObject(result);
    				String code = mainObj.getString("code");
    				// Code 1 applies the name to the record and camera, returns result 5 and
    				// closes. Any other code shows the API error.
    				if(code.equals("1"))
    				{
    					deviceInfo.NickName = nickName;
    					
    					camera.setName(nickName);
    					
    					Bundle bundle = new Bundle();
    					bundle.putString("dev_uuid", deviceInfo.UUID);
    					bundle.putString("dev_uid", deviceInfo.UID);
    					
    					Intent intent = new Intent();
    					intent.putExtras(bundle);
    					
    					setResult(5, intent);
    					finish();
    					
    					EditDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    				}
    				else
    				{
    					Custom_Ok_Dialog connectFailedDialog = new Custom_Ok_Dialog(activity, getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
    					connectFailedDialog.setCanceledOnTouchOutside(false);
    					connectFailedDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);  
    					connectFailedDialog.show();
    					
    					saving = false;
    					maskLayout.setVisibility(LinearLayout.GONE);
    				}
    			} catch (JSONException e)
    			{
    				// A JSON error shows the API error and unlocks the screen below; the user stays on it.
    				e.printStackTrace();
    				Custom_Ok_Dialog connectFailedDialog = new Custom_Ok_Dialog(activity, getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
    				connectFailedDialog.setCanceledOnTouchOutside(false);
    				connectFailedDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
    				connectFailedDialog.show();
    			}
    			
    			// Runs after every non-null response, whether it succeeded, failed or hit the JSON
    			// error path.
    			saving = false;
				maskLayout.setVisibility(LinearLayout.GONE);
    		}
    	}
    }


	/**
	 * Returns a copy of the bytes before the first zero, so {1,2,3,0,9} gives {1,2,3}. realLen is
	 * set only when a zero is found, so an array with no zero, or one starting with zero, gives an
	 * empty array.
	 */
	public byte[] getTimeZoneString(byte[] data)
	{
		int realLen = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == 0)
			{
				realLen = i;
				break;
			}
		}
		byte[] result = new byte[realLen];
		System.arraycopy(data, 0, result, 0, realLen);
		return result;
	}
}
