/*
 * Lets the user change the account password. Clicking the update layout first checks the three
 * fields on the device: the old password against the stored encoded one, and the new password
 * against a format rule. It then gets a token from JWT_Auth_Task and sends the change through
 * ChangePasswordTask, which stores the new password on success. The busy flag and the mask layout
 * stay set from the start of the token request until a result or failure arrives, and the back key
 * is ignored during that time. Dialog clicks come back through the static listener of
 * Custom_Ok_Dialog, which is registered in onResume. Only the success dialog reports 0, and click
 * treats 0 as the signal to finish with RESULT_OK.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.zenrira.JWT_Auth_Task;

import general.VSaaS_JSON_API;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePWSettingActivity extends Activity implements Custom_Ok_Dialog.DialogListener {
    private RelativeLayout layoutMask;
    private final int initialValue = 0;
    private EditText oldPwdInput = null, newPwdInput = null, confirmPwdInput = null;
    private LinearLayout updateLayout = null;
    /**
     * True from the moment the API sequence starts until handleResult runs or the token request
     * fails. While it is true, onKeyDown does not close the screen on back.
     */
    private boolean busy = false;
    /**
     * Runs the change-password API call off the main thread and handles its reply on the UI
     * thread. The parameters must be passed in the order old password, new password, token. The
     * result is the raw reply string, or null.
     */
    class ChangePasswordTask extends AsyncTask<String, Integer, String> {
        String oldPassword;
        String newPassword;
        String token;
        @Override
        protected String doInBackground(String... param) {
            return this.changePassword(param);
        }
        @Override
        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.updateProgress(progress);
        }

        /**
         * Keeps the parameters in fields so that handleResult can later store newPassword. Fewer
         * than three parameters throws ArrayIndexOutOfBoundsException.
         */
        protected String changePassword(String... param) {
            this.oldPassword = param[0];
            this.newPassword = param[1];
            this.token = param[2];

            return VSaaS_JSON_API.UserAPI_ChangePassword(this.token, this.oldPassword, this.newPassword);
        }

        /**
         * Does nothing, and nothing in this task calls publishProgress.
         */
        protected void updateProgress(Integer... percent) {}

        /**
         * Clears busy and hides the mask before checking the outcome, so every outcome unlocks the
         * screen. A null reply, a code other than "1", or a reply that cannot be parsed all show
         * the same generic error dialog.
         */
        protected void handleResult(String result) {
            ChangePWSettingActivity.this.busy = false;
            ChangePWSettingActivity.this.layoutMask.setVisibility(View.GONE);
            Custom_Ok_Dialog mCustomDialog = null;

            if (result == null) {
                mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
                mCustomDialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = mCustomDialog.getWindow();
                dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                mCustomDialog.show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);

                // getString throws JSONException when "code" is missing, so the catch block shows
                // the error dialog for that case.
                String code = jsonObject.getString("code");

                if (code.equals("1")) {
                    SharedPreferences spLogin = getSharedPreferences("Login Email", MODE_PRIVATE);
                    // Stores the new password encoded, so the next change on this screen compares
                    // the old-password field against it through MultiEncryptor.decode.
                    spLogin.edit().putString("loginPwd", MultiEncryptor.encode(newPassword)).apply();

                    Log.i("Rowena", "change Password");
                    ChangePWSettingActivity.this.oldPwdInput.setText("");
                    ChangePWSettingActivity.this.newPwdInput.setText("");
                    ChangePWSettingActivity.this.confirmPwdInput.setText("");
                    // Passes result 0, so pressing OK calls click(0) on the registered listener,
                    // which closes this screen with RESULT_OK.
                    mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, getResources().getString(R.string.change_updated),
                            getResources().getString(R.string.ok), 0);
                    mCustomDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = mCustomDialog.getWindow();
                    dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                    mCustomDialog.show();

                } else {
                    mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
                    mCustomDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = mCustomDialog.getWindow();
                    dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                    mCustomDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
                mCustomDialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = mCustomDialog.getWindow();
                dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                mCustomDialog.show();
            }
        }
    }
    /**
     * Shows one dialog for the first check that fails, in this order: a field is empty, the old
     * password differs from the stored one, new equals old, the format rule fails, confirmation
     * differs. The network sequence starts only when all checks pass.
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences spLogin = ChangePWSettingActivity.this.getSharedPreferences("Login Email", MODE_PRIVATE);
            String savedPwd = spLogin.getString("loginPwd", "");
            String oldPwd = oldPwdInput.getText().toString();
            String newPwd = newPwdInput.getText().toString();
            String confirmPwd = confirmPwdInput.getText().toString();
            int charCount = 0;
            int numCount = 0;
            int capitalCount = 0;
            char word;

            //Hide Keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            if (oldPwd.length() < 1 || newPwd.length() < 1 || confirmPwd.length() < 1) {

                Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getText(R.string.tips_all_fileds).toString(), ChangePWSettingActivity.this.getText(R.string.ok).toString());
                mCustomDialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = mCustomDialog.getWindow();
                dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                mCustomDialog.show();
            } else if (!oldPwd.equals(MultiEncryptor.decode(savedPwd))) {

                Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getText(R.string.tips_acc_pwd_wrong).toString(), ChangePWSettingActivity.this.getText(R.string.ok).toString());
                mCustomDialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = mCustomDialog.getWindow();
                dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                mCustomDialog.show();
            } else if (oldPwd.equals(newPwd)) {
                Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getText(R.string.tips_old_new_pwd_same_pw).toString(), ChangePWSettingActivity.this.getText(R.string.ok).toString());
                mCustomDialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = mCustomDialog.getWindow();
                dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                mCustomDialog.show();
            } else {
                //check new pwd further
                for (int i = 0; i < newPwd.length(); i++) {
                    word = newPwd.charAt(i);
                    String value = String.valueOf(word);
                    if (value.matches("[A-Z]")) { //capital
                        capitalCount++;
                    } else if (value.matches("[a-zA-Z]")) { //letter
                        charCount++;
                    } else if (value.matches("[0-9]")) { //number
                        numCount++;
                    } else {
                        numCount = 0;
                        charCount = 0;
                        break;
                    }
                }
                Log.i("PWD", "charCount: " + charCount + "  numCount: " + numCount + "  capitalCount: " + capitalCount);

                // The accepted length is 8 to 12 characters inclusive, with at least one digit and
                // one uppercase letter. Lowercase is not required, so "ABCDEFG1" passes, while
                // "abcdefg1" fails on capitalCount. charCount is only logged.
                if (newPwd.length() < 8 || newPwd.length() > 12 || numCount == 0 || capitalCount == 0) {
                    //create pwd not by rules
                    Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, getResources().getString(R.string.txt_create_pwd_by_rules), getResources().getString(R.string.ok));
                    mCustomDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = mCustomDialog.getWindow();
                    dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                    mCustomDialog.show();
                } else if (!newPwd.equals(confirmPwd)) {
                    Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, getResources().getString(R.string.tips_pwd_not_match), getResources().getString(R.string.ok));
                    mCustomDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = mCustomDialog.getWindow();
                    dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                    mCustomDialog.show();

                } else {
                    //call API
                    busy = true;
                    // The mask stays visible over the screen until a failure branch in the
                    // callback or handleResult hides it again.
                    layoutMask.setVisibility(View.VISIBLE);
                    //get Token then call change password API
                    final JWT_Auth_Task authTask = new JWT_Auth_Task();
                    authTask.setAuthListener(new JWT_Auth_Task.AuthListener() {
                        @Override
                        public void AuthCallback(String token) {
                            Log.i("Rowena", "ChangePWDSetting - changePassword");
                            if (token == null) {
                                busy = false;
                                layoutMask.setVisibility(View.GONE);
                                if (ChangePWSettingActivity.this.isDestroyed() || ChangePWSettingActivity.this.isFinishing()) {
                                    Toast.makeText(ChangePWSettingActivity.this, getResources().getString(R.string.txt_api_tips_err), Toast.LENGTH_LONG).show();
                                } else {
                                    Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, ChangePWSettingActivity.this.getString(R.string.txt_api_tips_err), getResources().getString(R.string.ok));
                                    mCustomDialog.setCanceledOnTouchOutside(false);
                                    Window dialogWindow = mCustomDialog.getWindow();
                                    dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                                    mCustomDialog.show();
                                }
                            } else if (token.contains("Unable to login with provided credentials") || token.equals(ChangePWSettingActivity.this.getString(R.string.res_unable_auth)) ||
                                    token.equals(ChangePWSettingActivity.this.getString(R.string.res_account_disable))) {
                                busy = false;
                                layoutMask.setVisibility(View.GONE);
                                if (!ChangePWSettingActivity.this.isFinishing()) {
                                    Custom_Ok_Dialog mCustomDialog = new Custom_Ok_Dialog(ChangePWSettingActivity.this, getResources().getString(R.string.tips_auth_failed), getResources().getString(R.string.ok));
                                    mCustomDialog.setCanceledOnTouchOutside(false);
                                    Window dialogWindow = mCustomDialog.getWindow();
                                    dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
                                    mCustomDialog.show();
                                } else
                                    Toast.makeText(getApplication(), getString(R.string.tips_auth_failed), Toast.LENGTH_LONG).show();
                            } else {
                                // busy and the mask stay set here; handleResult clears them once
                                // the password call returns.
                                new ChangePasswordTask().execute(new String[]{oldPwd, newPwd, token});
                            }
                        }
                    });
                    // Passes the application context to the auth task rather than this activity.
                    authTask.execute(new Context[]{getApplicationContext()});
                }
            }

        }
    };
    /**
     * Sets up the custom action bar and binds the three password fields and the mask. The update
     * layout is the only trigger for the change sequence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

        TextView title = (TextView) findViewById(R.id.bar_text);
        title.setText(getText(R.string.change_password_title));

        ImageButton back_btn = (ImageButton) findViewById(R.id.bar_btn);
        back_btn.setImageResource(R.drawable.btn_back);
        // Resource 0 removes the button's background.
        back_btn.setBackgroundResource(0x00000000);
        // The title-bar back button is hidden, so the user leaves through the back key, which
        // onKeyDown blocks while busy.
        back_btn.setVisibility(View.INVISIBLE);
        back_btn.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // end of ActionBar setting
        this.setContentView(R.layout.changepw_setting);
        layoutMask = (RelativeLayout) findViewById(R.id.layoutMask);
        oldPwdInput = (EditText) findViewById(R.id.old_pw);
        newPwdInput = (EditText) findViewById(R.id.new_pw);
        confirmPwdInput = (EditText) findViewById(R.id.confirm_new_pw);


        updateLayout = (LinearLayout) findViewById(R.id.layoutUpdate);
        updateLayout.setOnClickListener(updateClickListener);

        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume takes the static dialog listener back from any screen that
        // set it meanwhile. It is never removed here.
        Custom_Ok_Dialog.registDialogListener(this);
    }

    /**
     * The back key finishes the screen with a slide animation unless busy, and returns false in
     * both cases. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (!busy) {
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
                // while busy, the back key does nothing
                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
            }
            break;
        }
        return result;
    }

    /**
     * Only 0, which comes from the success dialog, closes the screen. Error dialogs report -1992,
     * so the user stays on the screen to try again.
     */
    @Override
    public void click(int result) {
        if (result == 0) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }
}
