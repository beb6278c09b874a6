/*
 * Screen shown for an account whose email is not yet verified, letting the user ask for another
 * verification message. The address comes from the launching intent's "email" extra. The resend
 * button covers the layout with a mask and starts a ResendVerificationTask, which calls the API on
 * a background thread and then, on the UI thread, hides the mask and shows an OK dialog. The
 * sending flag and resendTask are shared state so the back key can cancel a pending request
 * instead of leaving the screen.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class NotVerificationActivity extends Activity {
	private Button resendButton = null;
	/**
	 * Stays null when the intent has no extras or no "email" key; it is passed to the task
	 * unchecked and read there as senInfo[0].
	 */
	private String email = null;

	private RelativeLayout maskLayout;

	private ResendVerificationTask resendTask;

	/**
	 * True from the resend click until showResult runs or the back key cancels the task; onKeyDown
	 * checks it together with resendTask.
	 */
	private boolean sending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getActionBar().hide();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.not_verifictaion);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			email = extras.getString("email");
		}
		maskLayout = (RelativeLayout) this.findViewById(R.id.layoutMask);
		((ImageButton) this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// RESULT_OK is returned from the back arrow whether or not a resend was made or
				// succeeded.
				setResult(RESULT_OK);
				finish();
			}
		});

		resendButton = (Button) this.findViewById(R.id.resend_btn);
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sending = true;
				maskLayout.setVisibility(View.VISIBLE);
				// A new task is built on each click because an AsyncTask instance can execute only
				// once; resendTask keeps the latest one so it can be cancelled.
				resendTask = new ResendVerificationTask();
				resendTask.execute(email);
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
			// While a request is pending, back cancels it and keeps the screen open with ret left
			// false. Otherwise this case has no break and falls into default, so back is handled
			// as usual.
			if (sending && resendTask != null) {
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
				// showResult never runs and the state has to be reset right here.
				resendTask.cancel(true);
				sending = false;
				maskLayout.setVisibility(View.GONE);
				break;
			}
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * doInBackground returns the API's raw JSON string, or null, and onPostExecute passes it to
	 * showResult on the UI thread.
	 */
	class ResendVerificationTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... param) {
			return requestActivation(param);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onProgress(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected String requestActivation(String... senInfo) {
			return VSaaS_JSON_API.UserAPI_ACTIVE_EMAIL(senInfo[0]);
		}

		protected void onProgress(Integer... progress) {
		}

		protected void showResult(String result) {
			// State is cleared before any dialog appears, so the back key works normally again
			// once a result has arrived.
			sending = false;
			maskLayout.setVisibility(View.GONE);
			Log.i("UserAPI_ACTIVE_EMAIL", "onPostExecute result: " + result);

			// A null result gets the same generic error dialog as an unknown code or unparsable
			// JSON.
			if (result == null) {
				Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
						NotVerificationActivity.this,
						getString(R.string.txt_api_tips_err), getResources()
								.getString(R.string.ok));
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().setWindowAnimations(
						R.style.setting_dailog_animstyle);
				dialog.show();
			} else {
				try {
					JSONObject jsonResult = new JSONObject(result);
					// Only the string "1" counts as success. For example, {"code":"0"} shows the
					// error dialog, and a reply with no "code" makes getString throw
					// JSONException, which the catch below handles.
					if (jsonResult.getString("code").equals("1")) {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
								NotVerificationActivity.this,
								getResources().getString(R.string.send_another),
								getResources().getString(R.string.ok));
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dialog.show();
					} else {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
								NotVerificationActivity.this,
								getString(R.string.txt_api_tips_err),
								getResources().getString(R.string.ok));
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dialog.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
							NotVerificationActivity.this,
							getString(R.string.txt_api_tips_err),
							getResources().getString(R.string.ok));
					dialog.setCanceledOnTouchOutside(false);
					dialog.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					dialog.show();
				}
			}
		}
	}
}
