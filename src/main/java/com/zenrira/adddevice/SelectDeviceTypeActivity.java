/*
 * First screen of a camera setup chain. Its continue button opens SetCameraReadyActivity for a
 * result. Whatever that child returns with code RESULT_OK or 2 is copied into a fresh intent and
 * passed on as this screen's own result before it closes. The back button in the custom title bar
 * just closes the screen with no result set.
 */
package com.zenrira.adddevice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class SelectDeviceTypeActivity extends Activity {

    private ImageButton barLeftButton;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //change title bar
        ActionBar actionBar = getActionBar();
        // Only the custom view is shown, so the shared titlebar layout replaces the default title;
        // its text and back button are then looked up from it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView barText = (TextView) findViewById(R.id.bar_text);
        barText.setText(getText(R.string.text_setup_camera));
        barLeftButton = (ImageButton) findViewById(R.id.bar_left_imgbtn);
        barLeftButton.setVisibility(View.VISIBLE);
        barLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        setContentView(R.layout.easy_wifi_select_device_type);
        // Must follow setContentView, since the continue button is looked up in the content
        // layout.
        bindContinueButton();

    }

    private void bindContinueButton() {

        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myintent = new Intent();
                myintent.setClass(SelectDeviceTypeActivity.this, SetCameraReadyActivity.class);
                // Request code 0 is the only code onActivityResult acts on.
                startActivityForResult(myintent, 0);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 0:
                // Codes other than RESULT_OK and 2, such as a cancel from the child's back button,
                // fall through and leave this screen open.
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle bundle = data.getExtras();
                        Intent results = new Intent();
                        results.putExtras(bundle);
                        setResult(Activity.RESULT_OK, results); //pass the child's result on as this activity's result
                        finish(); //return to parent activity
                        break;
                    case 2:
                        bundle = data.getExtras();
                        results = new Intent();
                        results.putExtras(bundle);
                        setResult(2, results); //pass the child's result on as this activity's result
                        finish(); //return to parent activity
                        break;
                }
                break;
            default:
                break;
        }
    }
}
