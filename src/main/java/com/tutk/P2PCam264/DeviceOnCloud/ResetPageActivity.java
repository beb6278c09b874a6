/*
 * Password-reset screen where the user enters an email. The input is checked for emptiness and
 * then for format before a ForgotPasswordTask sends it to the forgot-password API in the
 * background while a mask covers the layout. The task's JSON result picks one OK dialog. The
 * success dialog is built with an extra argument 0, and click(int), reached through the
 * DialogListener registered in onResume, closes the screen with RESULT_OK for type 0. As on the
 * verification screen, the sending flag and forgotTask let the back key cancel a request that is
 * still pending.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;

import general.VSaaS_JSON_API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Custom_Ok_Dialog.DialogListener so dialog button presses can reach click(int).
 */
public class ResetPageActivity extends Activity implements Custom_Ok_Dialog.DialogListener {
	private final int requestCode = 0;

	private EditText emailInput = null;
	private Button resetButton = null;

	private ForgotPasswordTask forgotTask;

	private RelativeLayout maskLayout;

	/**
	 * Set just before the task starts; cleared in showResult or when the back key cancels the
	 * task.
	 */
	private boolean sending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getActionBar().hide();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_page);

		maskLayout = (RelativeLayout) this.findViewById(R.id.layoutMask);

		((ImageButton) this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		emailInput = (EditText) this.findViewById(R.id.edit_email);
		resetButton = (Button) this.findViewById(R.id.reset_btn);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is not trimmed, so an address typed with a leading or trailing space
				// fails the format check below.
				String email = emailInput.getText().toString();

				// The keyboard is hidden on every click, before any dialog or mask appears, even
				// when validation then fails.
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// The checks run in order: empty input gives the fill-in-all-fields message, then
				// an address that does not match gives the format message. Only input that passes
				// both starts a request.
				if (email.length() == 0) {
					Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
							ResetPageActivity.this,
							getResources().getString(R.string.tips_all_fileds),
							getResources().getString(R.string.ok));
					dialog.setCanceledOnTouchOutside(false);
					dialog.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					dialog.show();
				} else {
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
								ResetPageActivity.this,
								getResources().getString(
										R.string.tips_email_format),
								getResources().getString(R.string.ok));
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dialog.show();
					} else {
						sending = true;
						maskLayout.setVisibility(View.VISIBLE);
						// A fresh task is needed for each request because an AsyncTask can execute
						// only once.
						forgotTask = new ForgotPasswordTask();
						forgotTask.execute(email);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with Custom_Ok_Dialog on every resume, so click(int) can receive
		// dialog callbacks.
		Custom_Ok_Dialog.registDialogListener(ResetPageActivity.this);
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
			// A pending request is cancelled and the screen stays open. Without one, the case
			// falls through to default and back is handled as usual.
			if (sending && forgotTask != null) {
				forgotTask.cancel(true);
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

	@Override
	public void click(int type) {
		// Only type 0 closes the screen with RESULT_OK, and 0 is the extra argument given to the
		// success dialog alone. Any other type is ignored.
		if (type == 0) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * doInBackground returns the API's raw JSON string, and onPostExecute hands it to showResult
	 * on the UI thread. AsyncTask skips onPostExecute once cancel(true) has been called.
	 */
	class ForgotPasswordTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... param) {
			return requestPasswordReset(param);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onProgress(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected String requestPasswordReset(String... senInfo) {
			// senInfo[0] is the email that already passed both checks in the click handler.
			return VSaaS_JSON_API.UserAPI_ForgotPassword(senInfo[0]);
		}

		protected void onProgress(Integer... progress) {
		}

		protected void showResult(String result) {
			// State is reset before any dialog appears, so a later back press leaves the screen
			// instead of trying to cancel.
			sending = false;
			maskLayout.setVisibility(View.GONE);

			if (result == null) {
				Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
						ResetPageActivity.this,
						getString(R.string.txt_api_tips_err),
						getString(R.string.ok));
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().setWindowAnimations(
						R.style.setting_dailog_animstyle);
				dialog.show();
			} else {
				try {
					JSONObject jsonResult = new JSONObject(result);
					// Each code selects a dialog: "1" shows the mail-sent message with a login
					// button, "-1" the not-exist message, and any other code the generic error.
					// For example, {"code":"-1"} takes the second branch.
					if (jsonResult.getString("code").equals("1")) {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
								ResetPageActivity.this,
								getResources().getString(R.string.send_mail),
								getResources().getString(R.string.login),
								0);
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dialog.show();
					} else if (jsonResult.getString("code").equals("-1")) {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
								ResetPageActivity.this,
								getString(R.string.txt_api_tips_not_exist),
								getResources().getString(R.string.ok));
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dialog.show();
					} else {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
								ResetPageActivity.this,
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
							ResetPageActivity.this,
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
