/*
 * Entry screen that routes between the login page and account creation, both launched for a result
 * with a slide-in animation. Children steer the next step through their result code.
 * RESULT_CODE_CREATE reopens account creation and RESULT_CODE_LOGIN reopens the login page.
 * RESULT_OK is passed up to this activity's own caller before it finishes.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tutk.Kalay.Vtech.R;
import com.zenrira.account.CreateAccountActivity;

public class LoginActivity extends Activity {
	public static final int REQUEST_CODE_LOGIN = 10;
    public static final int REQUEST_CODE_CREATE = 11;
    public static final int REQUEST_CODE_ACTIVATE = 12;
    public static final int REQUEST_CODE_FORGET = 13;
    public static final int REQUEST_CODE_AFTER_CREATE = 14;

    /**
     * Result codes that children return to ask this screen to open another child; their values
     * differ from the request codes and from the platform's RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_CODE_LOGIN = 20;
    public static final int RESULT_CODE_CREATE = 21;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        Button loginBtn = (Button)findViewById(R.id.login);
        Button create_btn = (Button)findViewById(R.id.createAccount);

        loginBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                goToLoginPage();
            }
        });

        create_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	goToCreateAccount();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    	setResult(RESULT_CANCELED);
    }

    public void goToLoginPage() {
        startActivityForResult(new Intent(this, LoginPageActivity.class), REQUEST_CODE_LOGIN);
        overridePendingTransition(R.anim.push_left_in , R.anim.push_left_out);
    }

    public void goToCreateAccount() {
		startActivityForResult(new Intent(this, CreateAccountActivity.class), REQUEST_CODE_CREATE);
		overridePendingTransition(R.anim.push_left_in , R.anim.push_left_out);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Dispatch uses only the result code, so any child can redirect the flow whatever request
		// code launched it. For example, the login page's create button returns
		// RESULT_CODE_CREATE, and this opens CreateAccountActivity.
		switch (resultCode) {
			case RESULT_CODE_CREATE:
				goToCreateAccount();
				break;
			case RESULT_CODE_LOGIN:
				goToLoginPage();
				break;
			case RESULT_OK:
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
			default:
				break;
		}
	}
}
