/*
 * Shows the signed-in account's email and lets the user edit first and last name, with links to
 * change the password, manage cloud recording in a web view, and log out. On creation it gets a
 * JWT through JWT_Auth_Task, and the callback starts GetProfileTask, which fills the name fields
 * and records the fetched names. Leaving by the title-bar back button or the hardware back key
 * compares the fields with those recorded names and, if either differs, gets a fresh token and
 * runs UpdateProfileTask before the screen closes. Logout goes through a shared OK/Cancel dialog
 * whose ok() callback clears stored credentials and finishes with a result code.
 */
package com.zenrira.account;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.ChangePWSettingActivity;
import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.zenrira.help.HelpWebViewActivity;
import com.tutk.P2PCam264.zenrira.JWT_Auth_Task;

import general.ThreadTPNS;
import general.VSaaS_JSON_API;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoSettingActivity extends Activity implements Custom_OkCancle_Dialog.OkCancelDialogListener{
	
	/**
	 * Built once per instance from the decoded API domain name; only the cloud-recording row uses
	 * it, passing it to HelpWebViewActivity as its "url" extra.
	 */
	private final String invoicesUrl = "https://"+MultiEncryptor.decode(VSaaS_JSON_API.DOMAIN_NAME)+".com/management/invoices";
	
	private final String termsUrl = "https://www.vendor.example/about-us/policies/terms-conditions-wireless-monitoring-system-mvb/en";
	private final int mode = 0;
	private TextView emailView = null;
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	
	private LinearLayout changePwdLayout;
	private LinearLayout cloudRecordingLayout;
	private LinearLayout logoutLayout = null;
	
	private SharedPreferences prefs;
	
	/**
	 * Names as last fetched from the server, used as the baseline for detecting edits on exit.
	 * They stay "" if the profile fetch fails, so typing any non-empty name (for example "Ann")
	 * then counts as a change and triggers an update, while leaving both fields empty sends
	 * nothing.
	 */
	private String originalFirstName = "";
	private String originalLastName = "";
	
    /**
     * Read from the "Login Email" preferences in its encoded form; it is decoded before display.
     */
    String loginEmail = null;
    
	/**
	 * Holds only the profile-fetch auth task from onCreate; the update paths create their own
	 * local tasks, so exit and logout cancel this one and not the update.
	 */
	private JWT_Auth_Task authTask = null;
	
	/**
	 * Shown while the profile loads and again during logout unmapping; the profile callback nulls
	 * it after dismissing so later checks skip it.
	 */
	private ProgressDialog progressDialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.titlebar);
		TextView mTitleTextView = (TextView) findViewById(R.id.bar_text);
		mTitleTextView.setText(getText(R.string.account_setting));
		ImageButton mImageButton = (ImageButton) findViewById(R.id.bar_btn);
		mImageButton.setBackgroundResource(R.drawable.btn_back);
		mImageButton.setVisibility(View.VISIBLE);

		// Title-bar back button: saves edited names, then closes. The same logic is repeated in
		// onKeyDown for the hardware back key, so a change to one must be mirrored in the other.
		mImageButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// updateProfile REST API
				final String firstName = firstNameField.getText().toString();
				final String lastName = lastNameField.getText().toString();
				
				Log.i("AccountProfile", "firstName==="+firstName);
				Log.i("AccountProfile", "lastName==="+lastName);
				// Plain string comparison, so whitespace-only edits also count as changes; for
				// example, adding a trailing space to "Ann" sends an update.
				if((!firstName.equals(originalFirstName)) || (!lastName.equals(originalLastName))){
					JWT_Auth_Task authTask = new JWT_Auth_Task();
					authTask.setAuthListener(new JWT_Auth_Task.AuthListener() {

						@Override
						public void AuthCallback(String result) {
							Log.i("AccountInfo","AccountInfoSetting - updateProfile  token received");
							
							if(result == null)
							{
								Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
							}
							else
							{
								// Three auth responses count as failure: a body containing the
								// credentials error text, or an exact match with either resource
								// string. Any other non-null value is treated as a usable token.
								if(result.contains("Unable to login with provided credentials")
										|| result.equals(getString(R.string.res_unable_auth))
										|| result.equals(getString(R.string.res_account_disable))
										)
								{
									// The activity is normally already finishing by the time this
									// callback runs, because finish() is called right after the
									// task starts; the toast on the application context then
									// reports the failure without needing a live window.
									if(!isFinishing()){
										Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AccountInfoSettingActivity.this, getResources().getString(R.string.tips_auth_failed), getResources().getString(R.string.ok));
										dialog.setCanceledOnTouchOutside(false);
										dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
										dialog.show();
									}else{
										Toast.makeText(getApplication(), getString(R.string.tips_auth_failed), Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									// Argument order must match UpdateProfileTask.updateProfile:
									// first name, last name, token.
									UpdateProfileTask updateProfileTask = new UpdateProfileTask();
									updateProfileTask.execute(firstName, lastName, result);
								}
							}
						
						}
						
					});
					authTask.execute(AccountInfoSettingActivity.this);
				}
				
				// This refers to the field (the profile-fetch task), not the local update task
				// above, which is left to complete after the screen closes.
				if(authTask != null){
					authTask.cancel(true);
				}
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		setContentView(R.layout.accountinfo_setting);
		
		// Shown before the profile request starts and dismissed in its auth callback whatever the
		// outcome.
		progressDialog = new ProgressDialog(AccountInfoSettingActivity.this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();

		// getProfile REST API
					authTask = new JWT_Auth_Task();
					// Token first, then profile: GetProfileTask only starts once a token that
					// passes the auth-failure check is returned.
					authTask.setAuthListener(new JWT_Auth_Task.AuthListener(){
						
						@Override
						public void AuthCallback(String token) {
							Log.i("AccountInfo", "AccountInfoSetting token received");
							// Dismissal happens before the token is checked, so the spinner goes
							// away on every outcome, including null and auth failure.
							if(!isFinishing() && progressDialog != null){
								progressDialog.dismiss();
								progressDialog = null;
							}
							
							if(token == null){
								Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
							}else{
								if(token.contains("Unable to login with provided credentials")
										|| token.equals(getString(R.string.res_unable_auth))
										|| token.equals(getString(R.string.res_account_disable))
											){
									if(!isFinishing()){
										Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AccountInfoSettingActivity.this, getResources().getString(R.string.tips_auth_failed), getResources().getString(R.string.ok));
										dialog.setCanceledOnTouchOutside(false);
										dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
										dialog.show();
									}else{
										Toast.makeText(getApplication(), getString(R.string.tips_auth_failed), Toast.LENGTH_LONG).show();
									}
								}else{
									GetProfileTask getProfileTask = new GetProfileTask();
									getProfileTask.execute(token);
								}
							}
						}
						
					});
					authTask.execute(AccountInfoSettingActivity.this);

		emailView = (TextView) findViewById(R.id.user_email);
		firstNameField = (EditText) findViewById(R.id.first_name);
		lastNameField = (EditText) findViewById(R.id.last_name);
		
		// The same preferences file is cleared by ok() on logout, so loginEmail, loginPwd and
		// domain are all read from and removed in this one store.
		prefs = getSharedPreferences("Login Email", Activity.MODE_PRIVATE);
		loginEmail = prefs.getString("loginEmail", null);
		
		if(loginEmail != null){
			// The email is shown only if decoding yields a non-null value; otherwise the view
			// keeps its layout text.
			if(MultiEncryptor.decode(loginEmail) != null){
				emailView.setText(MultiEncryptor.decode(loginEmail));
			}
		}
		
		changePwdLayout = (LinearLayout) findViewById(R.id.layoutChangePwd);
		changePwdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountInfoSettingActivity.this, ChangePWSettingActivity.class);
				// Request code 0; onActivityResult takes no action on any code, so nothing from
				// the password screen flows back here.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});
		
		cloudRecordingLayout = (LinearLayout) findViewById(R.id.layoutCloudRecording);
		cloudRecordingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(AccountInfoSettingActivity.this, HelpWebViewActivity.class);
				Bundle bundle = new Bundle();
				
				// HelpWebViewActivity reads "url" and "title" from the extras bundle; keys must
				// match those names.
				bundle.putString("url", invoicesUrl);
				bundle.putString("title", getString(R.string.mange_cloud_recording));

				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		
		logoutLayout = (LinearLayout) findViewById(R.id.logout_area);
		logoutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
					// The dialog's buttons reach this activity through ok() and cancel(), via the
					// listener registered in onResume rather than one passed here.
					Custom_OkCancle_Dialog dialog = new Custom_OkCancle_Dialog(AccountInfoSettingActivity.this,getResources().getString(R.string.log_out_prompt));
				    dialog.setCanceledOnTouchOutside(false);
				    dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					dialog.show();
			}
		});
		
	}
	

	@Override
	protected void onResume(){
		super.onResume();
		// The listener is set through a static call rather than on a dialog instance, so it is
		// registered again each time this screen resumes.
		Custom_OkCancle_Dialog.SetDialogListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		default:
			break;
		}
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;
	    // Only the back key is handled here; it bypasses the default back handling, saves any
	    // edited names and finishes with the slide-right animation. Every other key goes to the
	    // superclass.
	    switch(keyCode) { // 若有做其他設定的話要先寫在這裡(case)
	        case KeyEvent.KEYCODE_BACK:
	        	
	        	// updateProfile REST API
				final String firstName = firstNameField.getText().toString();
				final String lastName = lastNameField.getText().toString();
				
				Log.i("AccountProfile", "firstName==="+firstName);
				Log.i("AccountProfile", "lastName==="+lastName);
				// Same change check and token-then-update chain as the title-bar back button.
				if((!firstName.equals(originalFirstName)) || (!lastName.equals(originalLastName))){
					JWT_Auth_Task authTask = new JWT_Auth_Task();
					authTask.setAuthListener(new JWT_Auth_Task.AuthListener() {

						@Override
						public void AuthCallback(String result) {						
							if(result == null){
								Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
							}else{
								if(result.contains("Unable to login with provided credentials")
										|| result.equals(getString(R.string.res_unable_auth))
										|| result.equals(getString(R.string.res_account_disable))
										){
									
									if(!isFinishing()){
										Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AccountInfoSettingActivity.this, getResources().getString(R.string.tips_auth_failed), getResources().getString(R.string.ok));
										dialog.setCanceledOnTouchOutside(false);
										dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
										dialog.show();
									}else{
										Toast.makeText(getApplication(), getString(R.string.tips_auth_failed), Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									UpdateProfileTask updateProfileTask = new UpdateProfileTask();
									updateProfileTask.execute(firstName, lastName, result);
								}
							}
						
						}
						
					});
					authTask.execute(AccountInfoSettingActivity.this);
				}
				
				// As in the button handler, this cancels only the profile-fetch task held in the
				// field.
				if(authTask != null){
					authTask.cancel(true);
				}
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	        	
	        	
	            break;  
	        default:
	            result = super.onKeyDown(keyCode, event);
	            break;
	    }
	    return result;
	}
	
	public void mHttpGetTool(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		BasicResponseHandler handler = new BasicResponseHandler();

		try {
			client.execute(request, handler);
		} catch (Exception e) {
			System.out.println("error");
		}

	}
	
	/**
	 * Runs the profile update off the main thread and reports the outcome as a toast. The three
	 * parameters are kept in fields only for the duration of the call.
	 */
	class UpdateProfileTask extends AsyncTask<String, Integer, String>{
    	
    	String firstName, lastName, token;

		@Override
		protected String doInBackground(String... params) {
			return updateProfile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showUpdateResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ignoreProgress(values);
		}

		/**
		 * Expects exactly three parameters in the order first name, last name, token; fewer would
		 * throw ArrayIndexOutOfBoundsException in the background thread.
		 */
		protected String updateProfile(String... params) {
			firstName = params[0];
			lastName = params[1];
			token = params[2];
			
			Log.i("AccountProfile", "token received");
			String result = VSaaS_JSON_API.UserAPI_UpdateProfile(firstName, lastName, token);
			return result;
		}

		protected void ignoreProgress(Integer... values) {
		}

		/**
		 * Runs on the main thread. A null response, a body without a string-readable "code", or
		 * any code other than "1" all show the same generic error toast.
		 */
		protected void showUpdateResult(String result) {
			Log.i("AccountProfile" , "result: "+result);
			if(result == null){
				Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					String code = jsonObj.getString("code");
					Log.i("AccountProfile" , "code: "+code);
					
					if(code.equals("1")){
						Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.tips_saved), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(AccountInfoSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Fetches the profile with a token and, on success, fills both name fields and the baseline
	 * names used for change detection.
	 */
	class GetProfileTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			return fetchProfile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showProfileResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ignoreProgress(values);
		}

		protected String fetchProfile(String... params) {
			String result = VSaaS_JSON_API.UserAPI_Profile(params[0]);
			return result;
		}

		protected void ignoreProgress(Integer... values) {
		}

		/**
		 * A null response shows the error dialog only if the screen is not finishing; a failure
		 * code or bad JSON shows it only while the window has focus, so no message appears if
		 * another window holds focus.
		 */
		protected void showProfileResult(String result) {
			Log.i("AccountProfile" , "GetProfileTask result:"+result);
			if(result == null){
				if(!isFinishing()){
					Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AccountInfoSettingActivity.this, getString(R.string.txt_api_tips_err), getString(R.string.ok));
					dialog.setCanceledOnTouchOutside(false);
					dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					dialog.show();
				}
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					String code = jsonObj.getString("code");
					
					if(code.equals("1")){
						// The "result" value is read as a string and parsed again as its own JSON
						// object holding first_name and last_name.
						JSONObject jsonResultObject = new JSONObject(jsonObj.getString("result"));
						// Baselines are set before the fields, and both come from the same values,
						// so an unedited screen compares equal on exit and sends no update.
						originalFirstName = jsonResultObject.getString("first_name");
						originalLastName = jsonResultObject.getString("last_name");
						firstNameField.setText(originalFirstName);
						lastNameField.setText(originalLastName);
					}else{
						if(hasWindowFocus()){
							Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AccountInfoSettingActivity.this, getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
							dialog.setCanceledOnTouchOutside(false);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							dialog.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(hasWindowFocus()){
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AccountInfoSettingActivity.this, getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						dialog.show();
					}
				}
			}
		}
	}


	@Override
	public void ok() {
		// Clears the saved email, password and domain; apply() writes asynchronously, so the
		// in-memory preferences change at once while disk persistence follows.
		prefs.edit().putString("loginEmail", null).putString("loginPwd", null).putString("domain", null).apply();
		
		// With at least one device in the shared list, a ThreadTPNS is started and the screen
		// closes after a fixed delay; with none, it closes at once.
		if(MultiViewActivity.DeviceList.size()>0){
			Log.i("Vendor-TPNS", "Logout UNMAPPING");
			progressDialog = new ProgressDialog(AccountInfoSettingActivity.this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.show();
			
			ThreadTPNS mThreadTPNS=new ThreadTPNS(AccountInfoSettingActivity.this,3);
			mThreadTPNS.start();
			
			// give the unmapping thread a moment before closing
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The 1000 ms delay is fixed and does not wait for the thread to finish; the
					// screen closes whether or not it has completed.
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					finishWithResult();
				}
			}, 1000);
		}else{
			finishWithResult();
		}
		
	}


	/**
	 * Shared exit for both logout branches: it dismisses any showing spinner, stops the
	 * profile-fetch task if still pending, and finishes.
	 */
	private void finishWithResult() {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		if(authTask != null){
			authTask.cancel(true);
		}
		
		// The launching activity receives result code 8 only through this logout path; the
		// back-button exits finish without setting a result.
		setResult(8);
		finish();
	}


	/**
	 * Dismissing the logout prompt needs no action here, so the session and stored credentials
	 * stay as they were.
	 */
	@Override
	public void cancel() {
		
	}
	
}
