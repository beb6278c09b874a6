/*
 * Collects sign-up details from a form, checks them on the UI thread, and sends the sign-up
 * request on a background AsyncTask while a mask layout covers the screen. A delayed handler
 * message (what 100, 90 seconds) and the back key both cancel the pending task, hide the mask and
 * clear the loading flag. When the request returns, showSignupResult runs on the UI thread. It
 * either records the email in preferences and opens the account-created screen for a result, or
 * shows an error dialog. Results from that screen, and the "already have an account" button, are
 * passed up to this screen's caller through setResult before it finishes.
 */
package com.zenrira.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DeviceOnCloud.AccountCreatedActivity;
import com.tutk.P2PCam264.DeviceOnCloud.LoginActivity;
import com.zenrira.help.HelpWebViewActivity;

import general.VSaaS_JSON_API;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends Activity {
    private TextView termsText;
    /**
     * Opened in the help web view when the terms text is tapped, under the "url" extra.
     */
    private final String termsUrl = "https://www.vendor.example/about-us/policies/terms-conditions-wireless-monitoring-system-mvb/en";
    private EditText emailInput = null, firstNameInput = null,
            lastNameInput = null, passwordInput = null,
            confirmPasswordInput = null;
    private CheckBox termsCheckBox = null;
    private Button createButton = null, alreadyButton = null;
    private ImageButton backButton = null;
    /**
     * The task from the latest valid submission; null until the first one. Back and the timeout
     * cancel through this reference.
     */
    private SignupTask signupTask;
    /**
     * True from submission until the result is shown, back cancels, or the timeout fires;
     * onKeyDown reads it to choose between cancelling and normal back handling.
     */
    private boolean loading = false;
    /**
     * Shown while a sign-up request is pending and hidden on every path that ends it.
     */
    private RelativeLayout maskLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);

        String model = Build.MODEL;
        String str = "手机型号:," + "SDK版本:" + Build.VERSION.SDK + ",系统版本:"
                + Build.VERSION.RELEASE + ",软件版本:";

        maskLayout = (RelativeLayout) findViewById(R.id.layoutMask);
        emailInput = (EditText) findViewById(R.id.create_email);
        firstNameInput = (EditText) findViewById(R.id.first_name);
        lastNameInput = (EditText) findViewById(R.id.last_name);
        passwordInput = (EditText) findViewById(R.id.create_password);
        confirmPasswordInput = (EditText) findViewById(R.id.create_confirmpw);
        termsCheckBox = (CheckBox) findViewById(R.id.termofuse);
        backButton = (ImageButton) findViewById(R.id.back);
        createButton = (Button) findViewById(R.id.create_btn);
        alreadyButton = (Button) findViewById(R.id.already);
        termsText = (TextView) findViewById(R.id.tv_reg);
        // The terms line is built as HTML: the first terms string, then the second in a coloured
        // font, marking the part that opens the terms page.
        termsText
                .setText(Html
                        .fromHtml(getResources().getString(R.string.termofuse_1)
                                + "<font color=\"#004282\">"
                                + getResources().getString(R.string.termofuse_2)
                                + "</fornt>"));

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CreateAccountActivity.this.finish();
            }
        });

        // Passes the terms URL and the second terms string as "url" and "title" extras to the help
        // web view.
        termsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(CreateAccountActivity.this,
                        HelpWebViewActivity.class);
                Bundle b = new Bundle();
                b.putString("url", termsUrl);
                b.putString("title", getString(R.string.termofuse_2));
                it.putExtras(b);
                startActivity(it);
            }
        });

        createButton.setOnClickListener(createClickListener);
        alreadyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same result code that is passed up from the account-created screen in
                // onActivityResult.
                setResult(LoginActivity.RESULT_CODE_LOGIN);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account-created screen's log-in result is passed on to this screen's caller, and
        // this screen closes too.
        if (requestCode == LoginActivity.REQUEST_CODE_AFTER_CREATE
                && resultCode == LoginActivity.RESULT_CODE_LOGIN) {
            setResult(LoginActivity.RESULT_CODE_LOGIN);
            finish();
        }
        // RESULT_CANCELED from any screen started here also closes this one and passes it on.
        // This is checked separately from the test above.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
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
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // The break sits inside the if, so back with no pending request falls through to default
        // and gets normal handling. When a request is cancelled, super is skipped and false is
        // returned.
        boolean ret = false;
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Back while signing up cancels the request instead of leaving
                if (loading && signupTask != null) {
                    signupTask.cancel(true);
                    // Drops the pending timeout so it cannot fire later for the cancelled task.
                    timeoutHandler.removeMessages(100);
                    loading = false;
                    maskLayout.setVisibility(View.GONE);
                    break;
                }
            default:
                ret = super.onKeyDown(keycode, event);
        }
        return ret;
    }

    /**
     * Reads a '#'-joined string from the "data" preferences file and splits it. For example,
     * "a#b#" gives {"a","b"}, because split drops trailing empty strings. An absent key gives an
     * array with one empty element.
     */
    public String[] getSharedPreference(String prefKey) {
        SharedPreferences sp = this.getSharedPreferences("data", MODE_PRIVATE);
        String str = sp.getString(prefKey, "");
        String[] array = str.split("#");
        return array;
    }

    /**
     * Writes each element followed by '#', so {"a","b"} is stored as "a#b#" and reads back as two
     * elements; an element holding '#' would come back split in two. A null or empty array writes
     * nothing and leaves any earlier value in place.
     */
    public void setSharedPreference(String prefKey, String[] array) {
        String str = "";
        SharedPreferences prf = this.getSharedPreferences("data", MODE_PRIVATE);
        if (array != null && array.length > 0) {
            for (String mailname : array) {
                str += mailname;
                str += "#";
            }
            SharedPreferences.Editor editor = prf.edit();
            editor.putString(prefKey, str);
            editor.commit();
        }
    }

    /**
     * Takes five string parameters in the order email, password, first name, last name, language.
     * All the work happens in signUp, so onPostExecute adds nothing to what the UI-thread runnable
     * already shows.
     */
    class SignupTask extends
            AsyncTask<String, Integer, String> {
        /**
         * Set on the background thread in signUp and read by the runnable posted to the UI thread.
         */
        String email, password, firstName, lastName, language;
        @Override
        protected String doInBackground(String... params) {
            return signUp(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String signUp(String... params) {
            // This order must match the arguments passed to execute in the create button listener.
            email = params[0];
            password = params[1];
            firstName = params[2];
            lastName = params[3];
            language = params[4];
            // Blocking network call on the background thread. A null result is shown as a generic
            // error.
            final String result = VSaaS_JSON_API.UserAPI_Signup(
                    email, password, firstName, lastName, language);
            // The result is shown through runOnUiThread because showSignupResult touches views,
            // unless back or the timeout cancelled the request. handleResult does nothing.
            CreateAccountActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled())
                        showSignupResult(email, result);
                }
            });
            return result;
        }

        protected void updateProgress(Integer... progress) {
        }

        protected void handleResult(String httpResult) {

        }
    }

    // Cancels the sign-up request when it has not answered in time
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                if (signupTask != null) {
                    loading = false;
                    signupTask.cancel(true);
                    maskLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    private void showSignupResult(String email, String httpResult) {
        Log.i("HTTP", "httpResult ---result: " + httpResult);
        // The loading flag, mask and pending timeout are cleared before any branch, so every
        // outcome leaves the form usable again.
        loading = false;
        maskLayout.setVisibility(View.GONE);
        timeoutHandler.removeMessages(100);
        if ((httpResult == null)) {
            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                    CreateAccountActivity.this,
                    getString(R.string.txt_api_tips_err),
                    getString(R.string.ok));
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setWindowAnimations(
                    R.style.setting_dailog_animstyle);
            dialog.show();
            loading = false;
        } else {
            JSONObject myobj = null;
            try {
                myobj = new JSONObject(httpResult);
                // Code "1" is success and "-4" shows the account-exists message. Any other code
                // shows the generic error. So does a body that is not JSON or has no "code" key,
                // since getString then throws JSONException.
                if (myobj.getString("code").equals("1")) {
                    Set<String> mails = new HashSet<String>();
                    SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                    // Copies into a new set because the instance returned by getStringSet must not
                    // be modified. The empty default gives an empty set when the key is absent.
                    mails = new HashSet<String>(sp.getStringSet("email", mails));

                    SharedPreferences.Editor editor = sp.edit();

                    // An email already in the set leaves preferences untouched, so repeated
                    // sign-ups with one address store it once.
                    if (!mails.contains(email)) {
                        mails.add(email);

                        editor.putStringSet("email", mails);
                        editor.commit();
                    }
                    Intent i = new Intent(CreateAccountActivity.this,
                            AccountCreatedActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("email", email);
                    i.putExtras(extras);
                    // The request code is matched in onActivityResult.
                    startActivityForResult(i, LoginActivity.REQUEST_CODE_AFTER_CREATE);
                } else if (myobj.getString("code").equals("-4")) {
                    Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                            CreateAccountActivity.this,
                            getString(R.string.txt_api_tips_acc_existed),
                            getResources().getString(R.string.ok));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                } else {
                    Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                            CreateAccountActivity.this,
                            getString(R.string.txt_api_tips_err),
                            getResources().getString(R.string.ok));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                        CreateAccountActivity.this,
                        getString(R.string.txt_api_tips_err),
                        getResources().getString(R.string.ok));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setWindowAnimations(
                        R.style.setting_dailog_animstyle);
                dialog.show();
            }
        }
    }

    private View.OnClickListener createClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean termOfUse;
            // Checks run in a fixed order: empty fields, email format, password rules, password
            // match, then terms. The first failure shows one dialog and stops, so later problems
            // are reported only after earlier ones are corrected.
            termOfUse = termsCheckBox.isChecked();
            String strEmail = emailInput.getText().toString();
            String strFirstName = firstNameInput.getText().toString();
            String strLastName = lastNameInput.getText().toString();
            String strPassWord = passwordInput.getText().toString();
            String strConfirmPassWord = confirmPasswordInput.getText()
                    .toString();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before any dialog or the mask appears.
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // One message covers any of the five fields being empty; whitespace-only input counts
            // as filled.
            if (strEmail.length() == 0 || strPassWord.length() == 0
                    || strConfirmPassWord.length() == 0
                    || strFirstName.length() == 0 || strLastName.length() == 0) {
                Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                        CreateAccountActivity.this,
                        getResources().getString(R.string.tips_all_fileds),
                        getResources().getString(R.string.ok));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setWindowAnimations(
                        R.style.setting_dailog_animstyle);
                dialog.show();
            } else {
                // Uses the platform's EMAIL_ADDRESS pattern; a mismatch goes to the format dialog
                // in the final else branch.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                    int charCount = 0;
                    int capitalCount = 0;
                    int numCount = 0;
                    // Any character other than a letter or digit invalidates the password
                    for (int i = 0; i < strPassWord.length(); i++) {
                        String temp = String.valueOf(strPassWord.charAt(i));
                        // [A-Z] is tested first, so capitals go only to capitalCount and the
                        // [a-zA-Z] branch ends up counting lowercase letters.
                        if (temp.matches("[A-Z]")) {
                            capitalCount++;
                        } else if (temp.matches("[a-zA-Z]")) {
                            charCount++;
                        } else if (temp.matches("[0-9]")) {
                            numCount++;
                        } else {
                            numCount = 0;
                            break;
                        }
                        Log.i("PWD", "charCount: " + charCount + "  numCount: "
                                + numCount + "  capitalCount: " + capitalCount);
                    }

                    // Requires 8 to 12 characters, at least one digit and at least one capital;
                    // lowercase letters are allowed but not required. For example, "Abcdef12"
                    // passes. "abcdef12" fails for having no capital, and "Abcdefgh" fails for
                    // having no digit. "Abcdef1!" fails because the '!' resets numCount to 0.
                    if (!((strPassWord.length() >= 8)
                            && (strPassWord.length() <= 12) && numCount != 0 && capitalCount != 0)) {
                        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                                CreateAccountActivity.this,
                                getResources().getString(
                                        R.string.txt_create_pwd_by_rules),
                                getResources().getString(R.string.ok));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.getWindow().setWindowAnimations(
                                R.style.setting_dailog_animstyle);
                        dialog.show();
                        return;
                    }

                    // The comparison is exact and case-sensitive, and it runs only after the
                    // password itself has passed the rules.
                    if (!strPassWord.equals(strConfirmPassWord)) {
                        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                                CreateAccountActivity.this,
                                getResources().getString(
                                        R.string.tips_pwd_not_match),
                                getResources().getString(R.string.ok));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.getWindow().setWindowAnimations(
                                R.style.setting_dailog_animstyle);
                        dialog.show();
                        return;
                    }

                    if (!termOfUse) {
                        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                                CreateAccountActivity.this,
                                getResources().getString(
                                        R.string.agree_terms),
                                getResources().getString(R.string.ok));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.getWindow().setWindowAnimations(
                                R.style.setting_dailog_animstyle);
                        dialog.show();
                        return;
                    }
                    // The timeout is posted before the task starts, so even a request that never
                    // returns is cancelled and unmasked after 90 seconds.
                    timeoutHandler.sendEmptyMessageDelayed(100, 90*1000);
                    loading = true;
                    maskLayout.setVisibility(View.VISIBLE);
                    signupTask = new SignupTask();
                    // The fifth parameter is the language string from the app's resources, so it
                    // follows the device locale.
                    signupTask.execute(strEmail, strPassWord,
                            strFirstName, strLastName, getResources().getString(R.string.create_account_language));
                } else {
                    Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                            CreateAccountActivity.this,
                            getResources().getString(
                                    R.string.tips_email_format),
                            getResources().getString(R.string.ok));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setWindowAnimations(
                            R.style.setting_dailog_animstyle);
                    dialog.show();
                }
            }
        }
    };
}
