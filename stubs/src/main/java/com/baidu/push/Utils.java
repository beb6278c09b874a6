// Stand-in for the Baidu push sample's Utils (outside code, not served here): the push log text
// kept in the preferences, and the application's meta-data values.
package com.baidu.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {
    public static String logStringCache = "";

    public static String getLogText(Context context) {
        return context.getSharedPreferences("push_log", Context.MODE_PRIVATE).getString("log_text", "");
    }

    /** The application's meta-data value for the key, or null. */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
