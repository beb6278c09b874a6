/*
 * Searches the local network for a camera on a background thread and, on a hit, opens
 * SeclectAP_PasswordActivity with that camera's UID and name, then relays that screen's result
 * upward. SearchThread calls Camera.SearchLAN2 and picks the first device that is not a hub and
 * not yet in MultiViewActivity.CameraList. It then either calls openPasswordActivity or switches
 * the UI to the not-found panel. The searching flag gates the refresh button, and navigating stops
 * the password screen from being opened twice until a result comes back that keeps this activity
 * alive.
 */
package com.zenrira.adddevice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo2;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;

public class SerchCameraActivity extends Activity implements View.OnClickListener {

    //Extra-view
    private RelativeLayout loadingLayout;
    private LinearLayout notFoundLayout;
    private ImageButton leftButton;
    private ImageButton rightButton;

    //flag
    private boolean searching = true;
    /**
     * Set once the password screen is requested and cleared only when that screen returns a code
     * other than RESULT_OK or 2. The searching flag above starts true, so refresh taps are ignored
     * during the first search begun in onCreate.
     */
    private boolean navigating = false;

    private SearchThread searchThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //change title bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView barText = (TextView) findViewById(R.id.bar_text);
        barText.setText(getText(R.string.text_setup_camera));

        leftButton = (ImageButton) findViewById(R.id.bar_left_imgbtn);
        leftButton.setVisibility(View.VISIBLE);

        rightButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        rightButton.setVisibility(View.VISIBLE);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        rightButton.setImageResource(R.drawable.btn_refresh_switch1);
        setContentView(R.layout.activity_serch_camera);
        // initViews must follow setContentView because the loading and not-found panels live in
        // the content layout, and SearchThread touches them when it finishes.
        initViews();
        startSearch();
    }

    private void initViews() {
        notFoundLayout = (LinearLayout) findViewById(R.id.llayout_not_found);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_imgbtn:
                finish();
                break;
            case R.id.bar_right_imgBtn:
                // Ignored while a search runs; otherwise the loading panel is shown again and a
                // new search begins.
                if (!searching) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    notFoundLayout.setVisibility(View.GONE);
                    startSearch();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Synchronized together with the navigating check so two calls cannot both pass it. The intent
     * is built inside runOnUiThread because this is called from SearchThread, and it carries
     * dev_uid and dev_name for the password screen.
     */
    private synchronized void openPasswordActivity(final String deviceName, final String uid) {
        if (!navigating && !isFinishing()) {
            navigating = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    Intent seclectAP = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", uid);
                    bundle.putString("dev_name", deviceName);
                    seclectAP.putExtras(bundle);
                    seclectAP.setClass(SerchCameraActivity.this, SeclectAP_PasswordActivity.class);
                    startActivityForResult(seclectAP, 0);
                }
            });
        }
    }

    private void startSearch() {
        // cancel does nothing, so an earlier thread that is still alive runs to its end; dropping
        // the reference only lets a new thread take its place.
        if (searchThread != null) {
            searchThread.cancel();
            searchThread = null;
        }
        searchThread = new SearchThread();
        searchThread.start();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 0:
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
                    default:
                        // Any other code, such as a cancel, keeps this screen open and lets a
                        // later search open the password screen again.
                        navigating = false;
                        break;
                }
                break;
            default:
                break;
        }
    }

    private class SearchThread extends Thread {
        public void cancel() {
            // the LAN search cannot be interrupted; nothing to do
        }

        @Override
        public void run() {

            searching = true;
            st_LanSearchInfo2[] arrResp = Camera.SearchLAN2();

            Log.i("SearchLan", "1, SearchLAN2 arrResp:" + (arrResp == null ? "NULL" : arrResp.length));
            String DeviceName = null;
            String uid = null;

            int index = -1;
            if (arrResp != null && arrResp.length > 0) {
                boolean isInList = false;
                int i = 0;

                // pick the first non-hub device that is not yet in the camera list
                while (i < arrResp.length) {
                    String tmpUID;

                    // trim drops leading and trailing characters up to and including a space,
                    // which removes any NUL padding from the byte array.
                    DeviceName = new String(arrResp[i].DeviceName).trim();
                    Log.i("SearchLan", "2, SearchLAN2 BEFORE name:" + DeviceName);

                    // Names containing ip_hub or ip-hub are skipped outright and can never be
                    // chosen.
                    if (!DeviceName.contains("ip_hub") && !DeviceName.contains("ip-hub")) {
                        tmpUID = new String(arrResp[i].UID).trim();
                        uid = tmpUID;
                        Log.i("SearchLan", "3, SearchLAN2 uid:" + uid + ", DeviceName:" + DeviceName);

                        for (MyCamera camera : MultiViewActivity.CameraList) {
                            Log.i("SearchLan", "4, camera size:" + MultiViewActivity.CameraList.size() + ", uid:" + camera.getUID());
                            // UIDs are compared ignoring case, so a camera already added under a
                            // differently cased UID still counts as known.
                            if (tmpUID.equalsIgnoreCase(camera.getUID())) {
                                Log.i("SearchLan", "#####is in the CameraList#####");
                                isInList = true;
                                break;
                            }
                        }
                        // Reset for the next candidate; without it, one known camera would mark
                        // every later device as known too.
                        if (isInList) {
                            isInList = false;
                        } else {
                            // Breaking here keeps DeviceName and uid on the chosen device.
                            // Example: a hub, then known camera A, then new camera B gives index 2
                            // with B's name and uid.
                            index = i;
                            break;
                        }
                    }

                    i++;
                }
            }

            // index stays -1 when the response is null or empty, or when every device is a hub or
            // already listed, so the not-found panel shows instead.
            if (arrResp != null && arrResp.length >= 1 && index != -1) {
                openPasswordActivity(DeviceName, uid);
                searching = false;
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                    }
                });
                searching = false;
            }
        }
    }
}
