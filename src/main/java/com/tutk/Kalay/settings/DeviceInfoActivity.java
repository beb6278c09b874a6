/*
 * Shows a camera's model, vendor, firmware version, storage and a second dotted version, and runs
 * a firmware update check. onCreate finds the camera in MultiViewActivity.CameraList, registers as
 * its IOTC listener and sends a device-info request. receiveIOCtrlData decodes the reply and posts
 * it to the views through runOnUiThread. Tapping the check row fetches OTA JSON on a worker thread
 * and passes it to messageHandler, which compares versions and may send an upgrade command.
 * receiveIOCtrlData also reports an upgrade status. onDestroy unregisters the listener and closes
 * any dialog.
 */
package com.tutk.Kalay.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.CustomOK_Dialog;
import com.tutk.P2PCam264.DELUX.Custom_Dialog;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.zenrira.ZenriraIoCtrl;

import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends Activity implements IRegisterIOTCListener {
	private MyCamera camera;
	private TextView deviceModelView;
	private TextView deviceVersionView;
	private TextView venderNameView;
	private TextView storageTotalView;
	private TextView storageFreeView;
	private TextView maDaView;
	
	private RelativeLayout checkFwLayout;
	private ProgressDialog progressDialog;
	
	private RelativeLayout sdFreeLayout,sdTotalLayout,slaveLayout;
	private ImageView sdTipImage1,sdTipImage2,sdTipImage3,sdTipImage4;
	private TextView sdTips1,sdTips2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView title = (TextView)findViewById(R.id.bar_text);		
		title.setText(getText(R.string.txtDeviceInfo));

		setContentView(R.layout.device_info);

		// Both extras must be present, because equalsIgnoreCase is called on them. If no camera
		// matches, camera stays null, no request is sent and the fields keep their retrieving
		// text.
		String devUUID = getIntent().getStringExtra("dev_uuid");
		String devUID = getIntent().getStringExtra("dev_uid");
		String devPrjName = getIntent().getStringExtra("mode_pro");
		for (MyCamera c :  MultiViewActivity.CameraList) {
			if(devUUID.equalsIgnoreCase(c.getUUID()) && devUID.equalsIgnoreCase(c.getUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}

		deviceModelView = (TextView)findViewById(R.id.txtDeviceModel);
		deviceVersionView = (TextView)findViewById(R.id.txtDeviceVersion);
		venderNameView = (TextView)findViewById(R.id.txtVenderName);
		storageTotalView = (TextView)findViewById(R.id.txtStorageTotalSize);
		storageFreeView = (TextView)findViewById(R.id.txtStorageFreeSize);
		maDaView = (TextView)findViewById(R.id.txtDeviceVersionMaDa);
		
		checkFwLayout = ((RelativeLayout)findViewById(R.id.rlCheckNewFwVersion));
		
		
		sdFreeLayout = (RelativeLayout)findViewById(R.id.rl_sdfree);
		sdTotalLayout = (RelativeLayout)findViewById(R.id.rl_sdtotal);
		slaveLayout = (RelativeLayout)findViewById(R.id.rl_slave);
		
		sdTipImage1 = (ImageView)findViewById(R.id.image1);
		sdTipImage2 = (ImageView)findViewById(R.id.image2);
		sdTipImage3 = (ImageView)findViewById(R.id.image3);
		sdTipImage4 = (ImageView)findViewById(R.id.image4);
		sdTips1 = (TextView)findViewById(R.id.txt_SD_tips1);
		sdTips2 = (TextView)findViewById(R.id.txt_SD_tips2);
		
		// The dialog is closed when the device-info reply arrives or when messageHandler runs. It
		// is cancelable, so the user can close it if no reply ever comes.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.zenrira_loading));
		progressDialog.setCancelable(true);
		
		// When isDevice_921 accepts the project name, the storage rows, the slave row and all SD
		// tips are hidden.
		if(devPrjName!=null && MultiViewActivity.isDevice_921(devPrjName))	{
			sdFreeLayout.setVisibility(View.GONE);
			sdTotalLayout.setVisibility(View.GONE);
			slaveLayout.setVisibility(View.GONE);
			sdTipImage1.setVisibility(View.GONE);
			sdTipImage2.setVisibility(View.GONE);
			sdTipImage3.setVisibility(View.GONE);
			sdTipImage4.setVisibility(View.GONE);
			sdTips1.setVisibility(View.GONE);
			sdTips2.setVisibility(View.GONE);
		}
		
		System.gc();
		
		requestDeviceInfo();
	}
	
	/**
	 * Fills every field with placeholder text, sends the request, and attaches the firmware-check
	 * listener. onCreate calls it once.
	 */
	private void requestDeviceInfo() {
		deviceModelView.setText(getText(R.string.tips_wifi_retrieving));
		deviceVersionView.setText(getText(R.string.tips_wifi_retrieving));
		venderNameView.setText(getText(R.string.tips_wifi_retrieving));
		storageTotalView.setText(getText(R.string.tips_wifi_retrieving));
		storageFreeView.setText(getText(R.string.tips_wifi_retrieving));
		maDaView.setText(getText(R.string.tips_wifi_retrieving));

	if (camera != null) {
	        camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		}
		
		checkFwLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(DeviceInfoActivity.this, null,  
						getString(R.string.zenrira_check));
				progressDialog.setCancelable(true);
				checkingVersion=true;
				// Message 10 fires after ten seconds as a timeout. messageHandler shows the
				// up-to-date toast only if checkingVersion is still true, meaning the worker has
				// not yet returned.
				messageHandler.sendMessageDelayed(messageHandler.obtainMessage(10), 10000);
				new Thread(new Runnable() {
			    	
			        @Override
					public void run() {
			        	// The ota.url system property can replace the base URL. The brand and
			        	// deviceModel are appended as path segments, so a check made before the
			        	// device-info reply sends an empty model.
			        	String str = requestOtaJson(System.getProperty("ota.url", "https://ota.example/ota/GET/i/zenrira"), "Vtech", deviceModel);
			        	Log.i("AAAA","json = "+str);
			        	checkingVersion=false;
			        	if(str != null) {
			        	try {
			        		JSONObject json = new JSONObject(str);
			        		int status =  json.getInt("status");
			        		// A status of 501 only adds a toast, and a missing status is just
			        		// logged. The string is forwarded below in every case.
			        		if(status==501 && !isFinishing()) {
			        			
			        			   runOnUiThread( new Runnable()
	     	   		        	   {
	     	   		                  @Override
									public void run( )
	     	   		                  {
	     	   		                	  Toast.makeText(DeviceInfoActivity.this, getString(R.string.zenrira_dev_version), Toast.LENGTH_SHORT).show();;
	     	   		                  }
	     	   		        	   });
			        			
			        		}
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        	}
			        	
						// str is null after a failed request, and messageHandler then shows the
						// error toast.
						messageHandler.sendMessage(messageHandler.obtainMessage(0, str));  
			        }  
			    }).start();
			}
		});
	}
	
	/**
	 * Sends a GET to url/brand/device and returns the body as text, whatever the HTTP status. Any
	 * exception is printed, and null is returned.
	 */
	private String requestOtaJson(String url, String brandName, String deviceName) {
		String json=null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url +"/"+ brandName+"/"+deviceName);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			json=EntityUtils.toString(httpEntity);
			httpClient.getConnectionManager().shutdown();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
		if(progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * This frame callback, along with the session, channel and MediaCodec callbacks below, is
	 * required by IRegisterIOTCListener and left empty here.
	 */
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
	}
	
	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		
	}

	/**
	 * deviceModel and nowVersion come from the device-info reply. latestVersion and upgradeUrl
	 * come from the OTA JSON and are sent in the upgrade command.
	 */
	private String deviceModel = "";
	private String nowVersion = "";
	/**
	 * Set on the UI thread when the check starts and cleared by the worker once the request
	 * returns. The timeout message reads it.
	 */
	private boolean checkingVersion=false;
	private String latestVersion="";
	private String upgradeUrl="";
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, final byte[] data) {
		// The reply is read as follows. Bytes 0-15 are the model and bytes 16-31 the vendor, both
		// zero-terminated text. The int at byte 32 is the firmware version, and the ints at 40 and
		// 44 are total and free storage, shown in MB. Bytes 48-55 are a long shown as a dotted
		// quad. Replies shorter than 56 bytes are ignored.
		if(avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP) {
			if(data == null || data.length < 56) {
				return;
			}
			byte[] mB = new byte[16];
			byte[] vB = new byte[16];
			System.arraycopy(data, 0, mB, 0, 16);
			System.arraycopy(data, 16, vB, 0, 16);
			final String model = readCString(mB);
			deviceModel = model;
			final String vender = readCString(vB);
			int version = Packet.byteArrayToInt_Little(data, 32);
			int free = Packet.byteArrayToInt_Little(data, 44);
			int total = Packet.byteArrayToInt_Little(data, 40);
			byte[] maB = new byte[8];
			System.arraycopy(data, 48, maB, 0, maB.length);
			Log.i("AAAA","ma da="+Arrays.toString(maB));
			String maDa = longToIp(Packet.byteArrayToLong_Little(maB, 0));
			nowVersion = intToIp(version);
			// Views may only be changed on the UI thread. The isFinishing check skips the update
			// once the activity is closing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()) {
						if(progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog=null;
						}
						deviceModelView.setText(model);
						deviceVersionView.setText(nowVersion);
						maDaView.setText(maDa);
						venderNameView.setText(vender);
						storageFreeView.setText(String.valueOf(free)+getString(R.string.tips_mb));
						storageTotalView.setText(String.valueOf(total)+getString(R.string.tips_mb));
					}
				}
			});
		}else if(avIOCtrlMsgType == 1800) {
			if(data == null || data.length < 4) {
				return;
			}
			int upgradeStatus = Packet.byteArrayToInt_Little(data);
			if(upgradeStatus == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final CustomOK_Dialog dialog = new CustomOK_Dialog(DeviceInfoActivity.this, getString(R.string.zenrira_dev_fw_upgrade_ok), getString(R.string.ok));
						dialog.setOKListen(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
			}else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DeviceInfoActivity.this, getString(R.string.zenrira_dev_fw_upgrade_failed), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/**
	 * This no-argument Handler is built while the activity is constructed, so its messages run on
	 * the UI thread. Every message first closes the progress dialog. Message 10 is the timeout,
	 * and message 0 carries the OTA JSON or null.
	 */
	private Handler messageHandler = new Handler()  
    {  
        @Override  
        public void handleMessage(Message msg) {  
             super.handleMessage(msg);
             if(progressDialog!=null && !isFinishing()) {
 				if(progressDialog.isShowing()) {
 					progressDialog.dismiss();
 					progressDialog=null;
 				}
             }
             
             if(msg.what==10) {
            	 if(checkingVersion){
            		 checkingVersion=false; 
            		 Toast.makeText(DeviceInfoActivity.this, getString(R.string.zenrira_dev_version), Toast.LENGTH_SHORT).show();
            	 }            	 
             }else if(msg.what==0) {
            	 String json = (String)msg.obj;
            	 
            	 // The JSON is expected to hold a productmodel object with version and url. A
            	 // missing key raises JSONException, which is only printed, so no toast appears.
            	 if(!TextUtils.isEmpty(json)) {
            		 try {
						JSONObject obj =new JSONObject(json);
						JSONObject newVersion = obj.getJSONObject("productmodel");
						latestVersion = newVersion.getString("version");
						upgradeUrl = newVersion.getString("url");
						Log.i("AAA", "parse version:"+latestVersion+", url:"+upgradeUrl+", nowVersion:"+nowVersion);
						boolean needUpgrade=false;
						// compare the four dotted parts of the current and latest firmware versions
						String[] s1 = nowVersion.split("\\.");
						String[] s2 = latestVersion.split("\\.");
						
						// Both versions must split into exactly four parts. Otherwise needUpgrade
						// stays false and the up-to-date toast is shown.
						if(s1==null || s2==null || s1.length!=4 || s2.length!=4)	{
						}else {
							int m1 = Integer.parseInt(s1[0]);
							int m2 = Integer.parseInt(s1[1]);
							int m3 = Integer.parseInt(s1[2]);
							int m4 = Integer.parseInt(s1[3]);
							int a1 = Integer.parseInt(s2[0]);
							int a2 = Integer.parseInt(s2[1]);
							int a3 = Integer.parseInt(s2[2]);
							int a4 = Integer.parseInt(s2[3]);
							if ((a1 > m1)) {
								needUpgrade = true;
							} else if ((a1 == m1) && (a2 > m2))
								needUpgrade = true;
							else if ((a1 == m1) && (a2 == m2) && (a3 > m3))
								needUpgrade = true;
							else if ((a1 == m1) && (a2 == m2) && (a3 == m3) && (a4 > m4)) {
								needUpgrade = true;
							} 
						}
						
						// Confirming sends command 1799 on the default channel. latestVersion and
						// upgradeUrl are passed as bytes from getBytes, which uses the platform
						// default charset.
						if(camera!=null && needUpgrade) {
							final Custom_Dialog dialog = new Custom_Dialog(DeviceInfoActivity.this, getString(R.string.zenrira_txt_upgrade), getString(R.string.zenrira_btn_upgrade), getString(R.string.Later));
							dialog.setOKListen(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,
											1799,
											ZenriraIoCtrl.SMsgAVIoctrlUpgradeReq.parseContent(Camera.DEFAULT_AV_CHANNEL, latestVersion.getBytes(), upgradeUrl.getBytes()));
								}
							});
							dialog.setCancelListen(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}else {
							Toast.makeText(DeviceInfoActivity.this, getString(R.string.zenrira_dev_version), Toast.LENGTH_SHORT).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	 }else {
            		 Toast.makeText(DeviceInfoActivity.this, getString(R.string.txt_api_tips_err), Toast.LENGTH_SHORT).show();
            	 }
             }
        }  
	  };

	/**
	 * Reads up to the first zero byte or the end of the array, turning each byte straight into a
	 * char without charset decoding.
	 */
	private static String readCString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < data.length; i++){
			if(data[i] == 0x0) break;
			
			sb.append((char)data[i]);
		}
		return sb.toString();
	}
	
	private String longToIp(long ip) {
		byte[] ipBuf = new byte[8];
		StringBuffer buf = new StringBuffer();
		ipBuf[3] = (byte) (ip & 0xFF);
		ipBuf[2] = (byte) (ip >>> 8);
		ipBuf[1] = (byte) (ip >>> 16);
		ipBuf[0] = (byte) (ip >>> 24);
		return (buf.append(ipBuf[0] & 0xff).append('.').append(ipBuf[1] & 0xff)
				.append('.').append(ipBuf[2] & 0xff).append('.')
				.append(ipBuf[3] & 0xff)).toString();
	}
	
	/**
	 * Same formatting for an int. The & 0xff prints each byte unsigned, so a byte of 0xFF shows as
	 * 255, not -1.
	 */
	private String intToIp(int ip) {
		byte[] ipBuf = new byte[4];
		StringBuffer buf = new StringBuffer();
		ipBuf[3] = (byte) (ip & 0xFF);
		ipBuf[2] = (byte) (ip >>> 8);
		ipBuf[1] = (byte) (ip >>> 16);
		ipBuf[0] = (byte) (ip >>> 24);
		return (buf.append(ipBuf[0] & 0xff).append('.').append(ipBuf[1] & 0xff)
				.append('.').append(ipBuf[2] & 0xff).append('.')
				.append(ipBuf[3] & 0xff)).toString();
	}

	/**
	 * Back finishes the activity with a slide-right animation and returns false. All other keys go
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: 
				this.finish();
				this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				ret = false;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel,
			byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf,
			boolean isIframe, int codecId) {
	}
}
