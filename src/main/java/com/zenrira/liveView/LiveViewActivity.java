/*
 * Checks a runtime permission through the support library and, if it is missing, starts the system
 * request. The caller's onRequestPermissionsResult then receives request code 100.
 */
package com.zenrira.liveView;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class LiveViewActivity {
    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * True when the permission is granted. Otherwise the system is asked for it (the answer comes
     * to the activity's onRequestPermissionsResult) and false is returned. message is not used.
     */
    public static boolean getPermission(Activity activity, String permission, String message) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The request is asynchronous, so false here means not yet granted, not denied.
        ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_CODE_PERMISSION);
        return false;
    }
}
