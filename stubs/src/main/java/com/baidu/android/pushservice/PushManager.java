// Stand-in for Baidu's push SDK PushManager (outside code, not served here): no Baidu push
// channel exists here, so binding and the notification builder are taken and nothing is opened.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
    }
}
