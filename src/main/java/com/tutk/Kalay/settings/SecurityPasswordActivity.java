/*
 * Lets the user change a device's view password in two stages: a cloud call authorised by a JWT
 * token, then a SETPASSWORD_REQ sent to the camera itself. onCreate finds the camera and the
 * device record in MultiViewActivity's shared lists by UUID and UID. submitPasswordChange
 * validates the three fields, locks the form and starts JWT_Auth_Task, whose callback launches
 * ChangePwdTask. A success code from that task sends the IOCtrl request, and receiveIOCtrlData
 * handles the camera's reply. The submitting flag, the mask layout and the two title-bar buttons
 * are the lock state that these callbacks set and clear.
 */
package com.tutk.Kalay.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.zenrira.JWT_Auth_Task;

import general.VSaaS_JSON_API;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for changing a device's view password. The cloud API is called first, with a JWT token,
 * and then the camera is sent SETPASSWORD_REQ. The screen closes only when the camera accepts it
 * with SETPASSWORD_RESP.
 */
public class SecurityPasswordActivity extends Activity implements IRegisterIOTCListener,Custom_Ok_Dialog.DialogListener {
	EditText sec_old_pwd;
	EditText sec_new_pwd;
	EditText sec_confrim_pwd;
	/**
	 * Shown over the form while a change is in flight, and hidden again when the cloud step ends
	 * or fails.
	 */
	LinearLayout maskLayout;
	/**
	 * camera and deviceInfo are filled in onCreate and stay null when no list entry matches both
	 * UUID and UID.
	 */
	private MyCamera camera;
	private DeviceInfo deviceInfo;
	private Button okButton, cancelButton;
	private TimerTask refreshTask;
	/**
	 * Captured from the fields when OK is pressed; ChangePwdTask later packs these exact values
	 * into SETPASSWORD_REQ.
	 */
	private String oldPwd, newPwd;
	private final int timeoutMs = 60000;
	private final int defaultValue = 0;
	/**
	 * Cancelled in onDestroy so its thread does not outlive the screen.
	 */
	private Timer timer = new Timer();
	/**
	 * True from the moment the form is locked until a failure or the cloud reply unlocks it; while
	 * true, the back key does not close the screen.
	 */
	private boolean submitting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The title bar is a custom action bar view that lives in the window decor, not in
		// security_pwd, so its views can be looked up before setContentView.
		final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        
        TextView text = (TextView) findViewById(R.id.bar_text);
        text.setText(getText(R.string.txtSecuritySetting));
        okButton = (Button) findViewById(R.id.bar_right_btn);
        cancelButton = (Button) findViewById(R.id.bar_left_btn);
        
        okButton.setText(getString(R.string.ok));
        okButton.setTextColor(Color.WHITE);
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setVisibility(View.VISIBLE);
        
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
        
        setContentView(R.layout.security_pwd);
		
		sec_old_pwd = (EditText) findViewById(R.id.edtOldPwd);
		sec_new_pwd = (EditText) findViewById(R.id.edtNewPwd);
		sec_confrim_pwd = (EditText) findViewById(R.id.edtConfirmPwd);
		maskLayout = (LinearLayout) findViewById(R.id.layoutMask);
		/*---------------get intent value----------------*/
		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		/*---------- find the camera------------*/
		for(MyCamera camera : MultiViewActivity.CameraList)
		{
			if(uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID()))
			{
				this.camera = camera;
				break;
			}
		}
		
		/*-------- find the device------------*/
		for(DeviceInfo deviceInfo : MultiViewActivity.DeviceList)
		{
			if(uuid.equalsIgnoreCase(deviceInfo.UUID) && uid.equalsIgnoreCase(deviceInfo.UID))
			{
				this.deviceInfo = deviceInfo;
				break;
			}
		}
		
	}
	/**
	 * Runs on OK. The checks are ordered, and the first failing one shows a dialog and stops: any
	 * field empty, new equals old, old differs from deviceInfo.View_Password, new differs from
	 * confirmation, then the character rules. The form is locked and authentication started only
	 * when all of them pass.
	 */
	private void submitPasswordChange()
	{
		oldPwd = sec_old_pwd.getText().toString();
		newPwd = sec_new_pwd.getText().toString();
		String confirmPwd = sec_confrim_pwd.getText().toString();
		
		if(oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0)
		{
			Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(this, getText(R.string.tips_all_field_can_not_empty).toString(), getText(R.string.ok).toString());
			CustomOkDialog.setCanceledOnTouchOutside(false);
			CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    	CustomOkDialog.show();
		}
		else if(newPwd.equals(oldPwd)){
			Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(this, getText(R.string.tips_old_new_pwd_same).toString(), getText(R.string.ok).toString());
			CustomOkDialog.setCanceledOnTouchOutside(false);
			CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    	CustomOkDialog.show();
		}
		else if (! oldPwd.equals(deviceInfo.View_Password)) 
		{
			Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(this, getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
			CustomOkDialog.setCanceledOnTouchOutside(false);
			CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    	CustomOkDialog.show();
		}
		else if (newPwd.equals(confirmPwd)) {
			int charCount = 0;
			int numCount = 0;
			int capitalCount = 0;
			// Classifies each character. [A-Z] is tested first, so the [a-zA-Z] branch only ever
			// counts lowercase letters.
			for (int i = 0; i < newPwd.length(); i++) {
				String temp = String.valueOf(newPwd.toString().charAt(i));
				if(temp.matches("[A-Z]"))
				{
					capitalCount++;
				}
				else if(temp.matches("[a-zA-Z]"))
					charCount++;
				else if (temp.matches("[0-9]"))
					numCount++;
				else 
				{
					// Any other character zeroes numCount and stops the scan, which forces the
					// rule check below to fail. Example: "Abcdefg!" ends with numCount 0 and is
					// rejected, while "Abcdefg1" gives length 8, capitalCount 1 and numCount 1 and
					// passes.
					numCount = 0;
					break;
				}
				Log.i("PWD", "charCount: " + charCount + "  numCount: " + numCount +  "  capitalCount: " + capitalCount);
			}
			
			// 8 ~ 12 字, 只限字母與數字, 至少1個數字, 至少1個大寫
			if(newPwd.length() < 8 ||newPwd.length() > 12 || numCount == 0 || capitalCount == 0)
			{
				Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getResources().getString(R.string.tips_make_sure_rules),getResources().getString(R.string.ok));
				CustomOkDialog.setCanceledOnTouchOutside(false);
				CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
		    	CustomOkDialog.show();
			}
			else
			{
				// Locks the form: both buttons are disabled and the mask is shown, so OK cannot
				// start a second request.
				okButton.setEnabled(false);
				cancelButton.setEnabled(false);
				maskLayout.setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				
				submitting = true;
			
				// Stage one: JWT_Auth_Task obtains a token for the cloud API and reports it
				// through AuthCallback.
				JWT_Auth_Task TaskChangePwd = new JWT_Auth_Task();
				TaskChangePwd.setAuthListener(new JWT_Auth_Task.AuthListener() {
					
					@Override
					public void AuthCallback(String token) {
						Log.i("Morven", "SecurityPasswordActivity - TaskChangePwd  token: " + (token == null ? "null" : "<hidden>"));
						// A null token means authentication itself failed; the lock is released so
						// the user can try again.
						if(token == null)
						{
							if(SecurityPasswordActivity.this.isDestroyed() || SecurityPasswordActivity.this.isFinishing())
							{
								Toast.makeText(SecurityPasswordActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
							}
							else
							{
								maskLayout.setVisibility(View.GONE);
								submitting = false;
								okButton.setEnabled(true);
								cancelButton.setEnabled(true);
								
								Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getString(R.string.txt_api_tips_err),getResources().getString(R.string.ok));
								CustomOkDialog.setCanceledOnTouchOutside(false);
								CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						    	CustomOkDialog.show();
							}
						}
						else if(token.contains("Unable to login with provided credentials") || token.equals(getString(R.string.res_unable_auth)) || token.equals(getString(R.string.res_account_disable)))
						{
							
							// These responses mean the account credentials were rejected. The
							// failure tip is shown as a Toast on the application context if the
							// screen is already finishing, and as a dialog otherwise.
							if(SecurityPasswordActivity.this.isFinishing())
							{
								Toast.makeText(getApplication(), getString(R.string.tips_auth_failed), Toast.LENGTH_LONG).show();
							}
							else
							{
								Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getResources().getString(R.string.tips_auth_failed),getResources().getString(R.string.ok));
								CustomOkDialog.setCanceledOnTouchOutside(false);
								CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
								CustomOkDialog.show();
							}
						}
						else
						{
							// Stage two: the device UID, the new password as it is now in the
							// field, and the token go to ChangePwdTask in that order.
							new ChangePwdTask().execute(new String[]{deviceInfo.UID, sec_new_pwd.getText().toString(), token});
						}
					}
				});
				TaskChangePwd.execute(new Context[]{SecurityPasswordActivity.this});
			}
			
		}
		else
		{
			Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
			CustomOkDialog.setCanceledOnTouchOutside(false);
			CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    	CustomOkDialog.show();
		}
	}
	 /**
	  * Back closes the screen with the slide-right transition unless submitting is true, in which
	  * case finish is skipped. The return value is false either way, and super.onKeyDown is never
	  * called for back.
	  */
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean ret = false;
		 switch(keyCode)
         {
			 case KeyEvent.KEYCODE_BACK:
				 if(submitting != true)
				 {
					 finish();
					 overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				 }
				 ret = false;
				 break;
			 default:
				 ret = super.onKeyDown(keyCode, event);
				 break;
		 }
		 return ret;
	 }
	
	 @Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so SETPASSWORD_RESP is only handled while the
		// screen is in the foreground.
		if(camera!= null) camera.registerIOTCListener(this);
		// Makes this activity the receiver of Custom_Ok_Dialog button clicks, which arrive in
		// click.
		Custom_Ok_Dialog.registDialogListener(this);
	 }
	 
	 @Override
	protected void onPause() {
		super.onPause();
		if(this.camera!=null)
			this.camera.unregisterIOTCListener(this);
		
        if(refreshTask != null)
        	refreshTask.cancel();
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	 
	
	/**
	 * The frame, session and channel callbacks of IRegisterIOTCListener are not needed on this
	 * screen and do nothing.
	 */
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel,	Bitmap bmp) {
		
	}
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Only this camera's SETPASSWORD_RESP is handled. A non-zero result in its first 4 bytes
		// is a refusal: the screen stays open and the stored password is kept.
		if(camera == this.camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP){
			final boolean refused = Packet.byteArrayToInt_Little(data, 0) != 0;
			
			// The dialog, result and finish calls are posted to the main thread with
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(refused)
					{
						Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getString(R.string.txt_api_tips_err),getResources().getString(R.string.ok));
						CustomOkDialog.setCanceledOnTouchOutside(false);
						CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				    	CustomOkDialog.show();
						return;
					}
					// On acceptance the new password is written into the shared DeviceList entry
					// in place, then returned to the caller in the "new" extra with RESULT_OK.
					String new_pwd = sec_new_pwd.getText().toString();
					deviceInfo.View_Password = new_pwd;
					Intent i = new Intent();
					i.putExtra("new", new_pwd);
					setResult(RESULT_OK, i);
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					
				}
			});
		}
	}
	/**
	 * Custom_Ok_Dialog callback. Position 0 closes the screen with RESULT_CANCELED.
	 */
	@Override
	public void click(int position) {
		if(position == 0)
		{
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		
	}
	
	/**
	 * OK only triggers validation; any locking happens inside submitPasswordChange.
	 */
	private View.OnClickListener okListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			submitPasswordChange();
		}
	};
	
	/**
	 * Cancel always leaves with RESULT_CANCELED; its button is disabled while a change is being
	 * submitted.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	};

	/**
	 * Runs the cloud change-password call off the main thread and handles the JSON reply on it.
	 * Its parameters are UID, new password and token, in that order.
	 */
	private class ChangePwdTask extends AsyncTask<String, Object, String>
	{

		@Override
		protected String doInBackground(String... arg0) {
			
			return callChangePwdApi(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			
			handleResult(result);
		}
		
		protected String callChangePwdApi(String... param)
		{
			// DeviceAPI_ChangePwd takes token, UID and password, hence the index order 2, 0, 1.
			String response = VSaaS_JSON_API.DeviceAPI_ChangePwd(param[2], param[0], param[1]);
			return response;
		}
		
		protected void handleResult(String response)
		{
			String code;
			// A null response releases the lock and shows an error, and nothing is sent to the
			// camera.
			if(response == null)
			{
				Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, "token is null " + getString(R.string.txt_api_tips_err),getResources().getString(R.string.ok));
				CustomOkDialog.setCanceledOnTouchOutside(false);
				CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
		    	CustomOkDialog.show();
				maskLayout.setVisibility(View.GONE);
				submitting = false;
				okButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
			else
			{
				try {
					JSONObject jsonObj = new JSONObject(response);
					// A missing "code" key throws JSONException and lands in the catch below.
					code = jsonObj.getString("code");
					// Code "1" is the only success. The device password is then set over channel
					// 0, but only if that channel is connected. Otherwise the user is told that
					// the camera could not be reached.
					if(code.equals("1"))
					{
						// onPostExecute already runs on the main thread, so runOnUiThread executes
						// this block immediately, before the unlock at the end of handleResult.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (camera != null
										&& camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
									camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,
											AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ,
											AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(
											oldPwd, newPwd));
								}
								else
								{
									Log.i("SecurityPassword", "modify password response success   camera is connected?  " + (camera != null && camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)));
									Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getString(R.string.tips_reconnect),getResources().getString(R.string.ok));
									CustomOkDialog.setCanceledOnTouchOutside(false);
									CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							    	CustomOkDialog.show();
								}
								
							}
						});
					}
					else
					{
						Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, "else " + getString(R.string.txt_api_tips_err),getResources().getString(R.string.ok));
						CustomOkDialog.setCanceledOnTouchOutside(false);
						CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				    	CustomOkDialog.show();
						maskLayout.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Custom_Ok_Dialog CustomOkDialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, "catch " + getString(R.string.txt_api_tips_err),getResources().getString(R.string.ok));
					CustomOkDialog.setCanceledOnTouchOutside(false);
					CustomOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			    	CustomOkDialog.show();
				}
				// Reached for every non-null response, success included, so after a successful API
				// call the form is usable again while the camera's SETPASSWORD_RESP is awaited.
				maskLayout.setVisibility(View.GONE);
				submitting = false;
				okButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
		}
		
	}
}
