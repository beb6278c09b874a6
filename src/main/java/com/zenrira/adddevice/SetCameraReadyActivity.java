/*
 * Second setup screen. Its continue button opens SerchCameraActivity for a result, but only when
 * LiveViewActivity.getPermission returns true for ACCESS_FINE_LOCATION. A RESULT_OK or code 2
 * coming back is relayed, with the child's extras, as this screen's own result before it closes.
 * The title-bar back button closes it with no result.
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
import com.zenrira.liveView.LiveViewActivity;

public class SetCameraReadyActivity extends Activity {

    private ImageButton barLeftButton;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        // Only the custom view is shown, so the shared titlebar layout supplies the title text and
        // the back button found below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView barText = (TextView) findViewById(R.id.bar_text);
        barText.setText(getText(R.string.text_setup_camera));

        barLeftButton = (ImageButton) findViewById(R.id.bar_left_imgbtn);
        barLeftButton.setVisibility(View.VISIBLE);
        barLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setContentView(R.layout.activity_setcamera_ready);
        // Runs after setContentView because the continue button comes from the
        // activity_setcamera_ready layout.
        bindContinueButton();
    }

    private void bindContinueButton() {

        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When getPermission returns false the tap does nothing here, and the user must
                // press continue again to go on.
                if (LiveViewActivity.getPermission(SetCameraReadyActivity.this,
                        "android.permission.ACCESS_FINE_LOCATION", "")) {
                    Intent myintent = new Intent();
                    myintent.setClass(SetCameraReadyActivity.this, SerchCameraActivity.class);
                    // Request code 0 is the only one onActivityResult handles.
                    startActivityForResult(myintent, 0);
                }
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 0:
                // There is no default branch, so a cancel or any other code from the search screen
                // leaves this screen open for another try.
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
