/*
 * Shows the screen after account creation, letting the user resend the activation email for the
 * address in the "email" extra or go back to sign-in. Resend covers the screen with a mask and
 * runs ActivateEmailTask. The task's UI-thread result clears the resending flag and the mask, then
 * picks a dialog from the server's "code" field. The resending flag and activateTask are shared
 * with onKeyDown, so Back cancels a pending request instead of leaving the screen. Sign-in
 * finishes with LoginActivity.RESULT_CODE_LOGIN so the caller opens the login page.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;

import general.VSaaS_JSON_API;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreatedActivity extends Activity {
	
	private Button resendButton = null;
	private Button signButton = null;
	private ActivateEmailTask activateTask; 
	private RelativeLayout maskLayout;
	/**
	 * Read once from the launching intent's extras, and stays null if there are none.
	 */
	private String email = null;
	/**
	 * True from a resend tap until the result arrives or Back cancels the request; onKeyDown uses
	 * it to decide what Back does.
	 */
	private boolean resending = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	getActionBar().hide();
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_created);
       
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			email = extras.getString("email");			
		}
		
		maskLayout = (RelativeLayout) AccountCreatedActivity.this.findViewById(R.id.layoutMask); 
		ImageButton backBtn = (ImageButton)findViewById(R.id.back);
		// The back button is hidden but keeps its listener, so this screen is left through sign-in
		// or the system Back key.
		backBtn.setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			} 	    	
		}); 
		
		resendButton = (Button)findViewById(R.id.resend_btn);
		resendButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				resending = true;
				// The mask covers the screen while the request runs, blocking further taps;
				// onResult or Back hides it again.
				maskLayout.setVisibility(View.VISIBLE);
				activateTask = new ActivateEmailTask();
				activateTask.execute(new String[] { email });
			}
        });
		
		signButton = (Button)findViewById(R.id.sign_btn);
		signButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(LoginActivity.RESULT_CODE_LOGIN);
				finish();
			}
        });
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a resend is pending, Back cancels the task and removes the mask without
			// closing the activity.
			if (resending && activateTask != null) {
				activateTask.cancel(true);
				resending = false;
				maskLayout.setVisibility(View.GONE);
				break;
			}
			// no pending request: fall through to the default handling
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}


    class ActivateEmailTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return activate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected String activate(String... params) {
			// Runs on the worker thread and returns the raw response text; onResult shows the
			// generic API error when it is null.
			return VSaaS_JSON_API.UserAPI_ACTIVE_EMAIL(params[0]);
		}

		protected void updateProgress(Integer... progress) {
			
		}

		protected void onResult(String result) {
			// Runs on the UI thread and clears the pending state first, so Back behaves normally
			// again whatever the outcome.
			resending = false;
			maskLayout.setVisibility(View.GONE);
			if (result != null) {
				try {
					JSONObject jReceived = new JSONObject(result);
					// Code "1" means another email was sent, and "-7" and "-8" show the
					// already-active and blocked messages; any other code shows nothing. A missing
					// "code" key throws JSONException and shows the generic error.
					if (jReceived.getString("code").equals("1")) {
						Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(AccountCreatedActivity.this, getResources().getString(R.string.send_another) , getResources().getString(R.string.ok));
						ok_Dialog.setCanceledOnTouchOutside(false);
						ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						ok_Dialog.show();
					}else if (jReceived.getString("code").equals("-7")) {
						Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(AccountCreatedActivity.this, getString(R.string.txt_user_active) , getString(R.string.ok));
						ok_Dialog.setCanceledOnTouchOutside(false);
						ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						ok_Dialog.show();
					}else if (jReceived.getString("code").equals("-8")) {
						Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(AccountCreatedActivity.this, getString(R.string.txt_user_block) , getString(R.string.ok));
						ok_Dialog.setCanceledOnTouchOutside(false);
						ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						ok_Dialog.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(AccountCreatedActivity.this, getString(R.string.txt_api_tips_err) , getResources().getString(R.string.ok));
					ok_Dialog.setCanceledOnTouchOutside(false);
					ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					ok_Dialog.show();
				}
			} else {
				Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(AccountCreatedActivity.this, getString(R.string.txt_api_tips_err) , getResources().getString(R.string.ok));
				ok_Dialog.setCanceledOnTouchOutside(false);
				ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				ok_Dialog.show();
			}
		}
	}
}
