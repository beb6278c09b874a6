/*
 * Handles email and password sign-in against the cloud account service. The login button validates
 * the input, covers the screen with a mask and runs LoginTask. Its UI-thread result either stores
 * the encoded credentials and finishes with RESULT_OK, opens the email verification screen, or
 * shows an error dialog. On the first successful login for an email, it also sends a one-time
 * notification with country, device model, time and OS release; NotifyTask reads the stored
 * credentials back to get a token. If location permission is reported as not granted,
 * onRequestPermissionsResult sends the notification and finishes.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.LocationUtil;
import com.zenrira.liveView.LiveViewActivity;

import general.VSaaS_JSON_API;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPageActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    private EditText emailInput = null;
    private EditText passwordInput = null;
    private Button loginButton = null;
    private Button forgotButton = null;
    private Button createButton = null;
    private String email = null;
    private String password = null;
    private LoginTask loginTask;
    /**
     * Replaced for each send; it is created and started either from a worker thread or from the
     * permission callback.
     */
    private NotifyTask notifyTask;
    private RelativeLayout maskLayout;
    /**
     * The "Login Email" preferences, which hold the encoded credentials and domain after a
     * successful login; NotifyTask reads the same file.
     */
    private SharedPreferences prefs;
    /**
     * True while a login request is in flight, so Back can cancel it instead of closing the
     * screen.
     */
    private boolean loggingIn = false;

    /**
     * 检查网络是否可以连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // Scans every interface and returns true if any is CONNECTED. For example, Wi-Fi
        // disconnected and mobile connected gives true. A missing ConnectivityManager or info
        // array gives false.
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkinfo = cm.getAllNetworkInfo();

            if (networkinfo != null) {
                for (int i = 0; i < networkinfo.length; i++) {
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.login_page);

        ImageButton backBtn = (ImageButton)findViewById(R.id.back);
        maskLayout = (RelativeLayout) LoginPageActivity.this.findViewById(R.id.layoutMask);

        emailInput = (EditText)findViewById(R.id.edit_email);
        passwordInput = (EditText)findViewById(R.id.edit_password);
        loginButton = (Button)findViewById(R.id.login_btn);
        forgotButton = (Button)findViewById(R.id.forgot_btn);
        createButton = (Button)findViewById(R.id.create_btn);

        backBtn.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailInput.getText().toString();
                password = passwordInput.getText().toString();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Dismisses the soft keyboard before validation, so it is gone whether a dialog or
                // the mask follows.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                // Both fields must be non-empty; the text is not trimmed, so a single space passes
                // this check.
                if (email.length() == 0 || password.length() == 0) {
                    Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(LoginPageActivity.this, getResources().getString(R.string.tips_all_fileds) , getResources().getString(R.string.ok));
                    ok_Dialog.setCanceledOnTouchOutside(false);
                    ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    ok_Dialog.show();
                } else {
                    loggingIn = true;
                    maskLayout.setVisibility(View.VISIBLE);
                    loginTask = new LoginTask();
                    // The fields are read again here, so the task gets the same text just stored
                    // in email and password, which onResult later saves.
                    loginTask.execute(new String[]{emailInput.getText().toString(), passwordInput.getText().toString()});
                }
            }
        });
        forgotButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LoginPageActivity.this, ResetPageActivity.class);
                // If the reset screen returns RESULT_OK, onActivityResult closes this page with
                // RESULT_CANCELED.
                startActivityForResult(it, LoginActivity.REQUEST_CODE_FORGET);
            }
        });
        createButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control back to LoginActivity, which opens account creation on
                // RESULT_CODE_CREATE.
                setResult(LoginActivity.RESULT_CODE_CREATE);
                finish();
            }
        });

        prefs = getSharedPreferences("Login Email", MODE_PRIVATE);

        // Only shows a warning; the login button stays usable without a connection.
        if(isNetworkAvailable(LoginPageActivity.this) == false){
            Toast.makeText(LoginPageActivity.this, getString(R.string.tips_net_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished password reset and a finished activation both close this page with
        // RESULT_CANCELED, so LoginActivity does not treat either as a login.
        if (requestCode == LoginActivity.REQUEST_CODE_FORGET
                && resultCode == RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == LoginActivity.REQUEST_CODE_ACTIVATE
                && resultCode == RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While a login is pending, Back cancels the task and removes the mask without
                // leaving the page.
                if (loggingIn && loginTask != null) {
                    loginTask.cancel(true);
                    loggingIn = false;
                    maskLayout.setVisibility(View.GONE);
                    break;
                }
                // no pending login: fall through to the default handling
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    private class LoginTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected String login(String... params) {
            // Runs on the worker thread with the email and password; String.valueOf turns a null
            // parameter into the text "null".
            return VSaaS_JSON_API.UserAPI_login(String.valueOf(params[0]), String.valueOf(params[1]));
        }

        protected void updateProgress(Integer... progress) {

        }

        protected void onResult(String result) {
            // Clears the pending flag first, so Back behaves normally for every outcome below.
            loggingIn = false;

            if (result == null) {
                maskLayout.setVisibility(View.GONE);

                Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(LoginPageActivity.this, getString(R.string.txt_api_tips_err) , getString(R.string.ok));
                ok_Dialog.setCanceledOnTouchOutside(false);
                ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                ok_Dialog.show();
            } else {
                try {
                    JSONObject jReceived = new JSONObject(result);
                    // Code "1" is success, "-5" an unverified account and "-2" wrong credentials;
                    // any other code shows the generic error dialog.
                    if (jReceived.getString("code").equals("1")) {
                        // Credentials are stored through MultiEncryptor.encode, and NotifyTask
                        // decodes them again. apply updates the in-memory preferences at once, so
                        // NotifyTask's later read sees them.
                        prefs.edit()
                                .putString("loginEmail", MultiEncryptor.encode(email))
                                .putString("loginPwd", MultiEncryptor.encode(password))
                                .putString("domain", "https://" + MultiEncryptor.decode(VSaaS_JSON_API.DOMAIN_NAME) + ".com")
                                .apply();
                        Set<String> needSendEmails = new HashSet<>();
                        SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
                        Set<String> dataEmails = data.getStringSet("email", needSendEmails);
                        Set<String> sendedEmails = data.getStringSet("loginedEmail", needSendEmails);
                        // The notification is sent only once per email: an address already in the
                        // "email" or "loginedEmail" sets of the "data" preferences skips straight
                        // to finishing. Both lookups default to the same empty set.
                        boolean isSended = dataEmails.contains(email) || sendedEmails.contains(email);
                        if (!isSended) {
                            // If this reports false, the method returns with the mask still shown
                            // and without finishing. onRequestPermissionsResult then does the
                            // remaining steps when the permission result arrives.
                            boolean granted = LiveViewActivity.getPermission(LoginPageActivity.this, "android.permission.ACCESS_FINE_LOCATION", "");
                           if (granted){
                               // Copied before adding because the set returned by getStringSet
                               // must not be modified in place. The email is recorded before the
                               // send, so a failed send is not retried.
                               Set<String> newset = new HashSet<>(sendedEmails);
                               newset.add(email);
                               data.edit().putStringSet("loginedEmail", newset).apply();
                               // The country lookup runs off the UI thread; the task it starts
                               // makes the network call.
                               new Thread(new Runnable() {
                                   @Override
                                   public void run() {
                                       String country = LocationUtil.getCNBylocation(LoginPageActivity.this);
                                       Log.i("SendNotifyTask", "send message to server " + country + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
                                       notifyTask = new NotifyTask();
                                       notifyTask.execute(new String[]{country, Build.MODEL, System.currentTimeMillis() + "", Build.VERSION.RELEASE});
                                   }
                               }).start();
                           }else{
                               return;
                           }
                        }
                        maskLayout.setVisibility(View.GONE);
                        setResult(RESULT_OK);
                        finish();
                    } else if (jReceived.getString("code").equals("-5")) {
                        // Unverified accounts go to the verification screen with the email; when
                        // it returns RESULT_OK, onActivityResult closes this page.
                        Intent intent = new Intent(LoginPageActivity.this,  NotVerificationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("email", email);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, LoginActivity.REQUEST_CODE_ACTIVATE);
                    } else if(jReceived.getString("code").equals("-2")){
                        Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(LoginPageActivity.this, getString(R.string.txt_api_tips_not_correct) , getResources().getString(R.string.ok));
                        ok_Dialog.setCanceledOnTouchOutside(false);
                        ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        ok_Dialog.show();
                    } else {
                        Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(LoginPageActivity.this, getString(R.string.txt_api_tips_err) , getResources().getString(R.string.ok));
                        ok_Dialog.setCanceledOnTouchOutside(false);
                        ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        ok_Dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A body that is not JSON or lacks "code" is reported as a network error, not
                    // an API error.
                    Custom_Ok_Dialog ok_Dialog = new Custom_Ok_Dialog(LoginPageActivity.this, getString(R.string.tips_net_error) , getResources().getString(R.string.ok));
                    ok_Dialog.setCanceledOnTouchOutside(false);
                    ok_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    ok_Dialog.show();
                }
                // Hides the mask for every non-null outcome that did not return early, including
                // after finish on success.
                maskLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the one-time login notification. The params are country, model, timestamp in
     * milliseconds and OS release, in that order. The fields keep those values only for the task.
     */
    class NotifyTask extends AsyncTask<String, Integer, String> {
        String country;
        String model;
        String timestamp;
        String release;

        @Override
        protected String doInBackground(String... params) {
            return sendNotify(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected String sendNotify(String... params) {
            country = params[0];
            model = params[1];
            timestamp = params[2];
            release = params[3];
            // Reads and decodes the credentials LoginTask stored on success, then trades them for
            // a token through JWT_Auth.
            SharedPreferences sp = getSharedPreferences("Login Email", MODE_PRIVATE);
            String loginEmail = sp.getString("loginEmail", "");
            String loginPwd = sp.getString("loginPwd", "");
            String token = VSaaS_JSON_API.JWT_Auth(MultiEncryptor.decode(loginEmail), MultiEncryptor.decode(loginPwd));
            // Without a token no notification is sent, and the logged result is null.
            if(token == null){
                return null;
            }
            String result = VSaaS_JSON_API.UserAPI_SendNotify(country, model, timestamp, release, token);
            return result;
        }
        protected void updateProgress(Integer... progress) {
        }

        protected void onResult(String result) {
            // The result is only logged; nothing on screen depends on it.
            Log.i("SendNotifyTask", "result:" + result);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Runs once for each entry in grantResults. A granted entry records the email and sends
        // with a resolved country. A denied entry sends at once with a null country and leaves the
        // email unrecorded, so the next login for that address checks permission again. For
        // example, one denied location request sends one NotifyTask with country null.
        for (int grantResult : grantResults) {
            if(grantResult == PackageManager.PERMISSION_GRANTED){
                Set<String> needSendEmails = new HashSet<>();
                SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
                Set<String> dataEmails = data.getStringSet("email", needSendEmails);
                Set<String> sendedEmails = data.getStringSet("loginedEmail", needSendEmails);

                Set<String> newset = new HashSet<>(sendedEmails);
                newset.add(email);
                data.edit().putStringSet("loginedEmail", newset).apply();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String country = LocationUtil.getCNBylocation(LoginPageActivity.this);
                        Log.i("LoginPage", "send message to server " + country + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
                        notifyTask = new NotifyTask();
                        notifyTask.execute(new String[]{country, Build.MODEL, System.currentTimeMillis() + "", Build.VERSION.RELEASE});
                    }
                }).start();
            }else{
                notifyTask = new NotifyTask();
                notifyTask.execute(new String[]{null, Build.MODEL, System.currentTimeMillis() + "", Build.VERSION.RELEASE});
            }
        }
        // Whatever the grant results, the login has already succeeded, so the page closes with
        // RESULT_OK.
        maskLayout.setVisibility(View.GONE);
        setResult(RESULT_OK);
        finish();
    }
}
