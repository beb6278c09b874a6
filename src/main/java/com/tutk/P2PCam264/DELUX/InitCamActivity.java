/*
 * Builds and supervises the app-wide camera list for activities that extend it. onCreate loads
 * four time-zone tables from assets. setupView starts a background login that fetches the
 * account's devices, fills the static CameraList and DeviceList in step, and connects each camera
 * with this activity as its listener. Camera callbacks arrive on other threads and are reposted to
 * a Handler, which updates each DeviceInfo, starts at most one delayed retry thread and then calls
 * empty protected hooks that subclasses override. Event callbacks produce a notification or an
 * overlay, push registration starts after login, and onDestroy stops every camera and ends the
 * process.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.push.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.EventListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.zenrira.ZenriraIoCtrl;
import com.zenrira.general.DatabaseManager;

import general.ThreadTPNS;
import general.VSaaS_JSON_API;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitCamActivity extends Activity implements EventListener, IRegisterIOTCListener {
    /**
     * Caps both the library's camera limit, set in onCreate, and how many server entries
     * InitDevicesTask turns into cameras; its loop breaks at index 10.
     */
    public static final int CAMERA_MAX_LIMITS = 10;

    public static MyCamera CloudServer;
    /**
     * CameraList and DeviceList are kept parallel. InitDevicesTask appends one DeviceInfo and one
     * MyCamera per server entry in the same order, and queryDevLst removes index 0 from both
     * together. The handler still looks entries up by UUID rather than by index.
     */
    public static List<MyCamera> CameraList = new ArrayList<>();
    /**
     * Only DeviceList is wrapped in a synchronized list. CameraList is a plain ArrayList that is
     * filled on the task thread and read on the main thread and on callback threads.
     */
    public static List<DeviceInfo> DeviceList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set each time a retry thread is created. ReconnectThread reads it to wait 30 s before
     * reconnecting.
     */
    public static long startTime = 0;
    /**
     * Automatic retries after a timeout or disconnect start only while this is true. The shown
     * code reads it and never writes it.
     */
    public static boolean noResetWiFi = true;
    /**
     * Mirrors the "settings" flag in the "Push Setting" preferences, loaded by InitDevicesTask.
     * While it is true, event-report IO messages are not passed to IOTYPE_USER_IPCAM_EVENT_REPORT.
     */
    public static boolean mSupportBaidu = false;
    public static boolean mIsMutiViewRefresh = false;
    /**
     * A single retry slot shared by all devices. While it is non-null, no other device gets a new
     * retry thread.
     */
    private ReconnectThread reconnectThread = null;
    private ForegroundMonitorThread foregroundThread = null;

    private String eventText = null;
    public String domain;
    /**
     * The overlay currently added to the window manager, or null when none is shown.
     * showOverlayDialog replaces it and its OK button clears it.
     */
    private View overlayView;

    /**
     * Time-zone tables filled by loadTimeZones. For the EN, FR and ES sets, the *List arrays hold
     * the second CSV column and the *NameList arrays hold the first. For the default set,
     * defTimeZoneList holds the second column and defTimeZoneIndexList the first. Rows whose
     * second column is "--" are left out of every set.
     */
    public static String[] enTimeZoneNameList;
    public static String[] esTimeZoneNameList;
    public static String[] frTimeZoneNameList;
    public static String[] defTimeZoneList;
    public static String[] defTimeZoneIndexList;
    public static String[] enTimeZoneList;
    public static String[] esTimeZoneList;
    public static String[] frTimeZoneList;

    /**
     * The Handler is created without a Looper argument, so it runs on the thread that builds the
     * activity, the main thread. Every message carries the camera UUID under "requestDevice", and
     * IO-control messages also carry "data". msg.what holds either a connection-state code or an
     * IO-control type, and one switch handles both.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String strUUID = bundle.getString("requestDevice");
            byte[] data = bundle.getByteArray("data");
            DeviceInfo deviceInfo = null;

            // Both lookups compare UUIDs without regard to case. Either result stays null when the
            // entry is not, or not yet, in its list, and every case checks for that.
            for(int i = 0; i < DeviceList.size(); i++) {
                if(DeviceList.get(i).UUID.equalsIgnoreCase(strUUID)) {
                    deviceInfo = DeviceList.get(i);
                    break;
                }
            }

            MyCamera camera = null;
            for(int i = 0; i < CameraList.size(); i++) {
                if(CameraList.get(i).getUUID().equalsIgnoreCase(strUUID)) {
                    camera = CameraList.get(i);
                    break;
                }
            }

            switch (msg.what) {
                case Camera.CONNECTION_STATE_TIMEOUT:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_TIMEOUT");
                    if(deviceInfo != null) {
                        deviceInfo.Status = getText(R.string.connstus_disconnect).toString();
                        deviceInfo.Online = false;
                        // Example: connect_count 0 and no retry pending. The first timeout starts
                        // a retry and sets the count to 1. After three retries the count reaches
                        // 3, and the next timeout disconnects the camera instead. If another
                        // device holds the retry slot, nothing starts and the count is not raised.
                        if(deviceInfo.connect_count < 3 && noResetWiFi) {
                            if(reconnectThread == null && camera != null) {
                                startTime = System.currentTimeMillis();
                                reconnectThread = new ReconnectThread(camera, deviceInfo);
                                reconnectThread.start();
                                deviceInfo.connect_count++;
                            }
                        } else if(deviceInfo.connect_count >= 3 && camera != null) {
                            // Once the device has used its three automatic attempts, a further
                            // timeout drops the session and no new retry is scheduled.
                            camera.disconnect();
                        }
                        // The hook runs for every timeout that has a DeviceInfo, whether or not a
                        // retry started or the camera was found.
                        CONNECTION_STATE_TIMEOUT(true, deviceInfo.UID);
                    }
                    break;
                case Camera.CONNECTION_STATE_CONNECTING:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_CONNECTING");
                    if(camera != null) {
                        // The status changes to connecting only while the session or the default
                        // AV channel is still down. The hook runs for any known camera either way.
                        if(!camera.isSessionConnected() || !camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
                            if(deviceInfo != null) {
                                deviceInfo.Status = getText(R.string.connstus_connecting).toString();
                                deviceInfo.Online = false;
                            }
                        }
                        CONNECTION_STATE_CONNECTING(true, camera.getUID());
                    }
                    break;
                case Camera.CONNECTION_STATE_CONNECTED:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_CONNECTED");
                    // Both receiveSessionInfo and receiveChannelInfo post their codes here, so
                    // "connected" may arrive once for the session and once for the channel. The
                    // status turns online only when both are up. The hook below still runs for
                    // every connected message that has a DeviceInfo.
                    if(camera != null && camera.isSessionConnected() && camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
                        if(deviceInfo != null) {
                            deviceInfo.Status = getText(R.string.connstus_connected).toString();
                            deviceInfo.Online = true;
                            // The count is cleared first and then raised to 1 if this device's
                            // retry thread was pending. After a reconnect that came from a retry,
                            // the device has two automatic attempts left instead of three.
                            deviceInfo.connect_count = 0;
                            if(reconnectThread != null && reconnectThread.deviceInfo == deviceInfo) {
                                // Setting finished ends the retry loop before it reaches its 30 s
                                // reconnect, so a device that came back on its own is not torn
                                // down again. Another device's pending retry is left to run.
                                reconnectThread.finished = true;
                                // Interrupting only signals the thread. The finished flag is what
                                // stops its loop, and clearing the field frees the shared retry
                                // slot for other devices.
                                reconnectThread.interrupt();
                                reconnectThread = null;
                                deviceInfo.connect_count++;
                            }
                            // A one-shot flag: it is cleared first, so the ThreadTPNS run with
                            // mode 2 and the removal of the UID from the database's remove list
                            // happen on the first full connection only.
                            if(deviceInfo.ChangePassword == true) {
                                deviceInfo.ChangePassword = false;
                                ThreadTPNS t1 = new ThreadTPNS(InitCamActivity.this, deviceInfo.UID, 2);
                                t1.start();
                                new DatabaseManager(InitCamActivity.this).delete_remove_list(deviceInfo.UID);
                            }
                        }
                    }
                    if(deviceInfo != null)
                        CONNECTION_STATE_CONNECTED(true, deviceInfo.UID);
                    break;
                // Unlike a timeout, a disconnect does not tear the session down only when the
                // retry limit is reached. The camera is disconnected below in every case.
                case Camera.CONNECTION_STATE_DISCONNECTED:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_DISCONNECTED");
                    if(deviceInfo != null) {
                        deviceInfo.Status = getText(R.string.connstus_disconnect).toString();
                        deviceInfo.Online = false;
                        if(deviceInfo.connect_count < 3 && noResetWiFi) {
                            if(reconnectThread == null && camera != null) {
                                startTime = System.currentTimeMillis();
                                reconnectThread = new ReconnectThread(camera, deviceInfo);
                                reconnectThread.start();
                                deviceInfo.connect_count++;
                            }
                        }
                        CONNECTION_STATE_DISCONNECTED(true, deviceInfo.UID);
                    }
                    // This disconnect also runs right after a retry thread has started. That
                    // thread reconnects from scratch once its 30 s have passed.
                    if(camera != null) {
                        camera.disconnect();
                    }
                    break;
                case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_UNKNOWN_DEVICE");
                    if(deviceInfo != null) {
                        deviceInfo.Status = getText(R.string.connstus_unknown_device).toString();
                        deviceInfo.Online = false;
                        CONNECTION_STATE_UNKNOWN_DEVICE(true, deviceInfo.UID);
                    }
                    break;
                // The device status is left unchanged here. The hook runs at once, and the
                // disconnect follows about one second later on a Handler created on this main
                // thread.
                case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_WRONG_PASSWORD");
                    if(camera != null) {
                        final MyCamera cam = camera;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cam.disconnect();
                            }
                        }, 1000);
                        CONNECTION_STATE_WRONG_PASSWORD(true, camera.getUID());
                    }
                    break;
                case Camera.CONNECTION_STATE_CONNECT_FAILED:
                    Log.i("AAAA", "Camera.CONNECTION_STATE_CONNECT_FAILED");
                    if(deviceInfo != null) {
                        deviceInfo.Status = getText(R.string.connstus_connection_failed).toString();
                        deviceInfo.Online = false;
                        CONNECTION_STATE_CONNECT_FAILED(true, deviceInfo.UID);
                    }
                    break;
                // IO-control responses are passed on with whatever camera and DeviceInfo the
                // lookups found, so either argument may be null in the hook.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
                    IOTYPE_USER_IPCAM_DEVINFO_RESP(camera, deviceInfo, data);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP:
                    IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(data);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT:
                    // With the Baidu push flag on, device-side event reports are dropped here.
                    if(!mSupportBaidu) {
                        IOTYPE_USER_IPCAM_EVENT_REPORT(deviceInfo, data);
                    }
                    break;
                default:
                    break;
            }

            // The session mode is copied after every message, state change or IO response alike,
            // whenever both lookups succeeded.
            if(deviceInfo != null && camera != null)
                deviceInfo.Mode = camera.getSessionMode();

            // Runs after the switch, so subclass hooks have already seen the updated DeviceInfo
            // fields.
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("InitCamActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // The limit is set before MyCamera.init(). setupView is not called here; subclasses call
        // it to start loading devices.
        Camera.setMaxCameraLimit(CAMERA_MAX_LIMITS);
        MyCamera.init();

        // Each array index matches the type code that loadTimeZones expects: 0 English, 1 French,
        // 2 Spanish, 3 default. All four assets are read on the main thread during onCreate.
        String[] languages = {"timeZone_EN.csv","timeZone_FR.txt","timeZone_ES.txt","timeZone_Default.csv"};
        loadTimeZones(0,languages[0]);
        loadTimeZones(1,languages[1]);
        loadTimeZones(2,languages[2]);
        loadTimeZones(3,languages[3]);

        // The encoded result is only written to the log.
        String encode = MultiEncryptor.encode("babycam.example");
        Log.i("InitCam", "encode:    " + encode);

        Log.i("GCMPush", "checkPlayServices");
    }

    /**
     * Reads a file twice: once to count the rows that will be kept, and once to fill arrays of
     * exactly that size. Example: an asset with 5 rows, one of them marked "--", gives count[1] =
     * 4, so both arrays get length 4 and are filled from index 0. A type other than 0 to 3 counts
     * the file but stores nothing.
     */
    private void loadTimeZones(int type, String fileName){
        String[] files = new String[]{fileName};
        // count[i] is the start offset of file i in the output arrays. With the single file used
        // here, only count[0] (always 0) and count[1] (the total) matter.
        int[] count = new int[]{0,0,0,0,0,0};
        for (int i = 1; i <= files.length; i++){
            count[i] = countTimeZoneEntries(files[i-1], count[i-1]);
        }
        if (type == 0){
            enTimeZoneList = new String[count[1]];
            enTimeZoneNameList = new String[count[1]];
            for (int i = 0; i < files.length; i++){
                readTimeZoneEntries(files[i], count[i], enTimeZoneList, enTimeZoneNameList);
            }
        } else if (type == 1){
            frTimeZoneList = new String[count[1]];
            frTimeZoneNameList = new String[count[1]];
            for (int i = 0; i < files.length; i++){
                readTimeZoneEntries(files[i], count[i], frTimeZoneList, frTimeZoneNameList);
            }
        } else if (type == 2){
            esTimeZoneList = new String[count[1]];
            esTimeZoneNameList = new String[count[1]];
            for (int i = 0; i < files.length; i++){
                readTimeZoneEntries(files[i], count[i], esTimeZoneList, esTimeZoneNameList);
            }
        } else if (type == 3){
            defTimeZoneList = new String[count[1]];
            defTimeZoneIndexList = new String[count[1]];
            for (int i = 0; i < files.length; i++){
                readTimeZoneEntries(files[i], count[i], defTimeZoneList, defTimeZoneIndexList);
            }
        }
    }

    /**
     * Returns currentCount plus the number of rows whose second field is not "--". If the asset
     * cannot be opened, currentCount is returned unchanged, and the caller then allocates empty
     * arrays.
     */
    private int countTimeZoneEntries(String fileName, int currentCount){
        InputStream input;
        BufferedReader reader;
        int totalCount = currentCount;
        try {
            input = getResources().getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(input));
        } catch (IOException e) {
            e.printStackTrace();
            return totalCount;
        }
        // read file
        try {
            String line;
            while((line = reader.readLine()) != null){
                // Each line must contain at least one comma, because the second field is read
                // without a length check.
                String[] tokens = line.split(",");
                // This filter has to match the one in readTimeZoneEntries exactly. Otherwise the
                // arrays sized from this count are too short or are left with trailing nulls.
                if (!tokens[1].equals("--")){
                    totalCount++;
                }
            }

        } catch (IOException e) {
            // a read error keeps the entries counted so far
        } finally {
            try {
                input.close();
                reader.close();
            } catch (IOException e) {
            }
        }
        return totalCount;
    }

    /**
     * Writes kept rows from offset count onward, with the second CSV field into list and the first
     * into listName. The arrays must hold at least count plus the kept rows, which is what
     * countTimeZoneEntries computes.
     */
    private void readTimeZoneEntries(String fileName, int count, String[] list, String[] listName){
        InputStream input;
        BufferedReader reader;

        try{
            input = getResources().getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(input));
        } catch (IOException e){
            e.printStackTrace();
            return;
        }

        try{
            String line;
            int index = count;

            while ((line = reader.readLine()) != null){
                String[] tokens = line.split(",");
                if (!tokens[1].equals("--")){
                    list[index] = tokens[1];
                    listName[index] = tokens[0];
                    index++;
                }
            }

        } catch (IOException e){
            // a read error keeps the entries read so far
        } finally {
            try {
                input.close();
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    public interface ShowAPIDialog {
        public void showApiDialog();
    }

    /**
     * Called from InitDevicesTask.doInBackground when no token comes back, so an override runs on
     * the task's background thread, not the main thread.
     */
    protected void showApiDialog() { }
    
    /**
     * Reached through onPostExecute on the main thread when the server rejects the credentials or
     * reports the account disabled.
     */
    protected void ShowTipDialog() { }
    
    /**
     * Reached through onPostExecute on the main thread after the device list has been processed.
     * It also runs when the list request or its JSON failed.
     */
    protected void INIT_CAMERA_LIST_OK() { }

    /**
     * The stored email and password are encoded. They are decoded with MultiEncryptor before being
     * handed to InitDevicesTask.
     */
    public void setupView() {
        Log.i("InitCamActivity", "Init setupView");
        
        SharedPreferences pref = getSharedPreferences("Login Email", MODE_PRIVATE);
		String loginEmail = pref.getString("loginEmail", "");
		String loginPwd = pref.getString("loginPwd", "");

        Log.i("InitCam", "email: " + loginEmail);
		new InitDevicesTask().execute(MultiEncryptor.decode(loginEmail), MultiEncryptor.decode(loginPwd));
		
        // A repeated call starts another InitDevicesTask but never a second monitor thread for
        // this activity instance.
        if(foregroundThread == null) {
            foregroundThread = new ForegroundMonitorThread();
            foregroundThread.start();
        }
        // This is the only place in the shown code that sets the refresh flag.
        mIsMutiViewRefresh = true;
    }
    
    @Override
    protected void onStart() {
        Log.i("InitCamActivity", "onStart");
        // Set to 1 while the activity is started. onStop, onDestroy and the monitor thread put it
        // back to 0.
        DatabaseManager.n_mainActivity_Status = 1;
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        Log.i("InitCamActivity", "onStop()");
        DatabaseManager.n_mainActivity_Status = 0;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i("InitCamActivity", "onDestroy");
        super.onDestroy();

        DatabaseManager.n_mainActivity_Status = 0;
        // Runs after super.onDestroy. Destroying this activity therefore ends the whole process,
        // including any subclass screens.
        quitApp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("TTT", "Init onActivityResult");
        switch (requestCode) {
            case 20:
                break;
            case MultiViewActivity.REQUEST_CODE_LOGIN:
                // A cancelled log-in result from MultiViewActivity finishes this activity. Any
                // other result is ignored.
                if (resultCode == RESULT_CANCELED) {
                    // A cancelled log-in finishes the activity, and onDestroy then ends the
                    // process.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the default channel, disconnects and unregisters each camera, releases the camera
     * library, then kills its own process. Nothing after killProcess runs, and the static lists do
     * not survive.
     */
    private void quitApp() {
        Log.i("InitCamActivity", "quit");
        for(MyCamera camera : CameraList) {
            camera.stop(Camera.DEFAULT_AV_CHANNEL);
            camera.disconnect();
            camera.unregisterIOTCListener(this);
        }

        System.out.println("kill process");
        MyCamera.uninit();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Drains both lists from the front in step. For each device it starts a ThreadTPNS with mode 1
     * for its UID before stopping and unregistering the camera. It assumes DeviceList has at least
     * as many entries as CameraList, since index 0 of both is read together.
     */
    public void queryDevLst() {
        while(CameraList.size() > 0) {
            MyCamera mCamera = CameraList.get(0);
            DeviceInfo mDevice = DeviceList.get(0);
            Log.i("Device-TPNS","query dev list ---1");
            ThreadTPNS t =new ThreadTPNS(this,mDevice.UID,1);
            t.start();
            Log.i("Device-TPNS","query dev list ---2");
            mCamera.stop(Camera.DEFAULT_AV_CHANNEL);
            mCamera.disconnect();
            mCamera.unregisterIOTCListener(this);
            CameraList.remove(0);
            DeviceList.remove(0);
        }
        // Any DeviceList entries beyond the length of CameraList are left after the loop, so they
        // are cleared here.
        DeviceList.clear();
        CameraList.clear();
    }

    /**
     * params[0] is the decoded email and params[1] the password. The result is 2 when no token
     * comes back, 1 when the token equals one of the two rejection strings, and 0 otherwise,
     * including when the list request or its parsing fails.
     */
    private class InitDevicesTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            // Either returns null, a token, or one of the server messages that the branches below
            // compare against string resources.
            String JWT_Token = VSaaS_JSON_API.JWT_Auth_Two(params[0], params[1]);
            Log.i("InitCamActivity", "TaskInitDevices email: " + params[0]);

            if(JWT_Token == null) {
                showApiDialog();
                result = 2;
            } else if(JWT_Token.equals(getString(R.string.res_unable_auth)) || JWT_Token.equals(getString(R.string.res_account_disable))) {
                // Nothing is changed for a rejected login: the lists, the database and push
                // registration are all left as they are.
                result = 1;
            } else {
                String info = VSaaS_JSON_API.DevicecAPI_List(JWT_Token);
                DatabaseManager databaseManager = new DatabaseManager(InitCamActivity.this);
                // The local device database is wiped as soon as a token is obtained, even if the
                // list request below returns null.
                databaseManager.delete_database();
                if(info != null) {
                    // Cleans up cameras left from a previous load. Each camera's snapshot files
                    // are deleted from disk, then its snapshot and device rows are removed. The
                    // "LIMIT 12" appended to the order clause means only the first 12 snapshot
                    // rows by _id have their files deleted.
                    if(CameraList.size() > 0) {
                        databaseManager.getReadableDatabase();
                        for(MyCamera camera : CameraList) {
                            SQLiteDatabase sql = databaseManager.getReadableDatabase();

                            Cursor cursor = sql.query("snapshot",
                                    new String[]{"_id", "dev_uid", "file_path", "time"},
                                    "dev_uid = ?", new String[]{camera.getUID()}, null, null, "_id LIMIT 12");
                            while(cursor.moveToNext()) {
                                String filePath = cursor.getString(2);
                                File file = new File(filePath);
                                if(file.exists())
                                    file.delete();
                            }
                            cursor.close();
                            sql.close();
                            databaseManager.removeSnapshotByUID(camera.getUID());
                            databaseManager.removeDeviceByUID(camera.getUID());
                        }
                    }

                    // Both lists are emptied only after the snapshot cleanup above, which needs
                    // the old CameraList.
                    DeviceList.clear();
                    CameraList.clear();
                    try {
                        JSONObject objs = new JSONObject(info);
                        // The server marks success with code "1". Its "result" field is itself a
                        // JSON array in string form, so it is parsed a second time.
                        if(objs.getString("code").equals("1")) {
                            JSONArray array = new JSONArray(objs.getString("result"));

                            for(int i = 0; i < array.length(); i++) {
                                if(i >= CAMERA_MAX_LIMITS) break;
                                JSONObject obj = array.getJSONObject(i);

                                String dev_name = new String(obj.getString("nickname").getBytes("UTF-8") , "UTF-8");
                                String dev_uid = obj.getString("uid");
                                String dev_view_acc = obj.getString("account");
                                String dev_view_pwd = obj.getString("password");
                                // The server's "channel" field is stored as the device's time-zone
                                // value, both in DeviceInfo and in the database.
                                int timeZone = obj.getInt("channel");
                                MyCamera camera = new MyCamera(dev_name, dev_uid, dev_view_acc, dev_view_pwd);

                                // The DeviceInfo is added before the camera connects, so early
                                // handler messages for this UUID find it. The camera joins
                                // CameraList only after all requests are sent, so those early
                                // messages may find the camera null.
                                DeviceInfo deviceInfo = new DeviceInfo(
                                        camera.getUUID(), dev_name, dev_uid, dev_view_acc, dev_view_pwd,
                                        getText(R.string.connstus_connecting).toString(), 0, timeZone, null);
                                DeviceList.add(deviceInfo);

                                // Registering before connect means callbacks from the connect
                                // attempt reach this activity.
                                camera.registerIOTCListener(InitCamActivity.this);
                                camera.connect(dev_uid);
                                camera.start(Camera.DEFAULT_AV_CHANNEL, dev_view_acc, dev_view_pwd);
                                // These requests are sent right after start, without waiting for a
                                // connected state. Their replies come back through
                                // receiveIOCtrlData and the handler.
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
                                // A custom IO-control request that carries the camera's own name
                                // on the default channel.
                                camera.sendIOCtrl(
                                        Camera.DEFAULT_AV_CHANNEL,
                                        1825,
                                        ZenriraIoCtrl.SMsgAVIoctrlPushDeviceNameReq.parseContent(Camera.DEFAULT_AV_CHANNEL, camera.getName()));
                                camera.LastAudioMode = 1;
                                // Events from this camera are delivered to onEventExecute.
                                camera.setEventListener(InitCamActivity.this);

                                CameraList.add(camera);

                                // Re-records each device in the database that was wiped above, so
                                // the database ends up matching the server list, up to the
                                // 10-camera cap.
                                databaseManager.addDevice(dev_name, dev_uid, "", "", dev_view_acc, dev_view_pwd, 0, timeZone);
                            }
                            Log.i("TTT", "InitCam---database");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Push registration runs only after a successful token, and only when Google Play
                // services report SUCCESS. The token request runs on its own thread.
                if (isPlayServicesAvailable()){
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            super.run();

                            InstanceID instanceID = InstanceID.getInstance(InitCamActivity.this);
                            try {
                                // A non-null token is stored in DatabaseManager.s_GCM_token first,
                                // because the TPNS thread, the mapping check and the remove-list
                                // check are started right after it.
                                String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
                                if (token != null){
                                    DatabaseManager.s_GCM_token = token;
                                    new ThreadTPNS(InitCamActivity.this).start();
                                    MultiViewActivity.check_mapping_list(InitCamActivity.this);
                                    check_remove_list(InitCamActivity.this);
                                }
                                Log.i("InitCamActivity", "token:"+token);
                            } catch (IOException e){
                                Log.e("InitCamActivity", "Unable to register with GCM. " + e.getMessage());
                            }
                        }
                    };
                    thread.start();
                }

                /*百度推送服务*/
                SharedPreferences sharedPreferences = getSharedPreferences("Push Setting", MODE_PRIVATE);
				// The stored "settings" flag decides between starting Baidu push and leaving it
				// off. ThreadTPNS.mSupportBaidu is set to match either way.
				mSupportBaidu = sharedPreferences.getBoolean("settings", false);
                if(mSupportBaidu) {
                    Utils.logStringCache = Utils.getLogText(getApplicationContext());
                
	                //Bind Baidu Push Service
	                Resources resource = getResources();
					String pkgName = getPackageName();
					// The API key is read from the app's metadata under "api_key".
					PushManager.startWork(getApplicationContext(),
							0, 
							Utils.getMetaValue(InitCamActivity.this, "api_key"));		        
					
		            // Layout and view ids are looked up by name at runtime. Renaming those
		            // resources changes what getIdentifier returns without any compile error.
		            CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
		            		getApplicationContext(), 
		            		resource.getIdentifier("notification_custom_builder", "layout", pkgName), 
		            		resource.getIdentifier("notification_icon", "id", pkgName), 
		            		resource.getIdentifier("notification_title", "id", pkgName), 
		            		resource.getIdentifier("notification_text", "id", pkgName)
		            		);
		            cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		            cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		            cBuilder.setStatusbarIcon(getApplicationInfo().icon);
		            cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
		            
		            // The custom builder is registered under id 1 with the push service.
		            PushManager.setNotificationBuilder(InitCamActivity.this, 1, cBuilder);

                    ThreadTPNS.mSupportBaidu = true;
                } else{
                    ThreadTPNS.mSupportBaidu = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so the result hooks it reaches can touch views.
            showResult(result);
        }

        protected void showResult(Integer result) {
            // Result 2 needs nothing here because showApiDialog was already called on the
            // background thread.
            if(result == 0) {
                INIT_CAMERA_LIST_OK();
            } else if(result == 1) {
                ShowTipDialog();
            } else if(result == 2) {
            }
        }
    }

    /**
     * Waits until 30 s have passed since the shared startTime, makes one full reconnect of its
     * device with the stored view account, and then ends. It polls the clock continuously until
     * then. The thread does not reset the activity's reconnectThread field. Only a CONNECTED
     * message for the same device clears it, and until then no other device's retry can start.
     */
    class ReconnectThread extends Thread {
        /**
         * Volatile because the handler sets it from the main thread to stop the loop. It starts
         * true and the constructor sets it false.
         */
        volatile boolean finished = true;
        Activity activity = null;
        Camera camera = null;
        DeviceInfo deviceInfo = null;

        public ReconnectThread(Camera camera, DeviceInfo deviceInfo) {
            this.finished = false;
            this.camera = camera;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            while(!finished) {
                // Example: startTime set at t; the check first passes once the clock exceeds t +
                // 30 000 ms. Because startTime is static, a later retry setting it again would
                // move this deadline too.
                if(System.currentTimeMillis() - startTime > 30000) {
                    camera.disconnect();
                    // The reconnect uses the DeviceInfo's UID and view credentials, so edits to
                    // those fields before the deadline take effect here.
                    camera.connect(deviceInfo.UID);
                    camera.start(Camera.DEFAULT_AV_CHANNEL, deviceInfo.View_Account, deviceInfo.View_Password);

                    camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ , AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                    camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                    camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
                    
                    // One attempt per thread: the loop ends after a single reconnect.
                    finished = true;
                }
            }
        }
    }

    /**
     * Every 60 s it checks whether this app's package owns the top task. mBooleans keeps the last
     * two results, and the counter rises only while both are background. Example: both slots start
     * false, so a first check in the background gives a count of 1. Roughly ten minutes of
     * continuous background reach 10 and finish the activity, and through onDestroy that ends the
     * process.
     */
    class ForegroundMonitorThread extends Thread {
        private boolean[] mBooleans = new boolean[2];
        private boolean mIsRunning = true;
        private int mRunningNum = 1;
        private int isRunningForegroundCount = 0;

        @Override
        public void run() {
            while(mIsRunning) {
                boolean Foreground = false;
                if(isAppInForeground(InitCamActivity.this)) {
                    Foreground = true;
                }
                mBooleans[0]=mBooleans[1];
                mBooleans[1]=Foreground;
                Log.i("ThreadForeground", "第" + (mRunningNum++)+"次运行");
                Log.i("ThreadForeground", "mBooleans[0]===" + mBooleans[0]+"     mBooleans[1]===" + mBooleans[1]);
                Log.i("ThreadForeground", "isRunningForegroundCount===" + isRunningForegroundCount);
                if (!mBooleans[0]&&!mBooleans[1]){
                    isRunningForegroundCount++;
                }else{
                    isRunningForegroundCount=0;
                }
                // ten checks in a row in the background end the activity
                if (isRunningForegroundCount==10) {
                    // The equality test means finish is reached once. The count keeps rising past
                    // 10 while the thread keeps looping.
                    DatabaseManager.n_mainActivity_Status = 0;
                    finish();
                }
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean isAppInForeground(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Compares the package of the top activity in the single most recent task with this
            // app's package.
            String topPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            return !TextUtils.isEmpty(topPackageName) && topPackageName.equals(getPackageName());
        }
    }

    /**
     * Maps an event type code to a localized label. Code 0 gives "all" when geneEvent is true and
     * full-time recording otherwise. Codes 16 to 18 cover reboot, SD fault and full-time
     * recording, and any other code returns an empty string.
     */
    public static final String getEventType(Context context, int type, boolean geneEvent) {
        String eventType = "";
        switch (type) {
            case 0:
                eventType = geneEvent ? context.getText(R.string.evttype_all).toString() :
                    context.getText(R.string.evttype_fulltime_recording).toString();
                break;
            case 1:
                eventType = context.getText(R.string.evttype_motion_detection).toString();
                break;
            case 2:
                eventType = context.getText(R.string.evttype_video_lost).toString();
                break;
            case 3:
                eventType = context.getText(R.string.evttype_io_alarm).toString();
                break;
            case 4:
                eventType = context.getText(R.string.evttype_motion_pass).toString();
                break;
            case 5:
                eventType = context.getText(R.string.evttype_video_resume).toString();
                break;
            case 6:
                eventType = context.getText(R.string.evttype_io_alarm_pass).toString();
                break;
            case 16:
                eventType = context.getText(R.string.evttype_expt_reboot).toString();
                break;
            case 17:
                eventType = context.getText(R.string.evttype_sd_fault).toString();
                break;
            case 18:
                eventType = context.getText(R.string.evttype_fulltime_recording).toString();
            break;

        }

        return eventType;
    }

    /**
     * This hook and the next two receive the raw IO-control payload from the handler on the main
     * thread. The camera and DeviceInfo arguments may be null.
     */
    protected void IOTYPE_USER_IPCAM_DEVINFO_RESP(MyCamera camera, DeviceInfo deviceInfo, byte[] data) { }

    protected void IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(byte[] data) { }

    protected void IOTYPE_USER_IPCAM_EVENT_REPORT(DeviceInfo deviceInfo, byte[] data) { }

    /**
     * The CONNECTION_STATE_* hooks run on the main thread after the handler has updated the
     * DeviceInfo. The first argument is always true from this class.
     */
    protected void CONNECTION_STATE_CONNECTING(boolean isDevice, String strUUID) { }

    protected void CONNECTION_STATE_CONNECTED(boolean isDevice, String strUUID) { }

    protected void CONNECTION_STATE_UNKNOWN_DEVICE(boolean isDevice, String strUUID) { }

    protected void CONNECTION_STATE_DISCONNECTED(boolean isDevice, String strUUID) { }

    protected void CONNECTION_STATE_TIMEOUT(boolean isDevice, String strUUID) { }

    protected void CONNECTION_STATE_WRONG_PASSWORD(boolean isDevice, String strUUID) { }

    protected void CONNECTION_STATE_CONNECT_FAILED(boolean isDevice, String strUUID) { }

    /**
     * Called directly from receiveFrameData, not through the handler, so it runs on whatever
     * thread delivers frames.
     */
    protected void DEVICE_RECV_FRAME(String strUUID) { }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length,
                                              int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) { }

    /**
     * Looks up the matching camera by equals in CameraList. A frame from a camera that is not
     * listed triggers no hook.
     */
    @Override
    public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {
        for (MyCamera cam : CameraList) {
            if (cam.equals(camera)){
                DEVICE_RECV_FRAME(cam.getUID());
                break;
            }
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) { }

    /**
     * The cast assumes every camera reporting here is a MyCamera, which holds for the cameras this
     * class registers. The result code becomes msg.what for the handler's switch.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera) camera).getUUID());

        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Channel results reuse the same codes as session results, and the handler ignores
     * "sessionChannel". Both kinds therefore land in the same switch case.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera) camera).getUUID());
        bundle.putInt("sessionChannel", avChannel);

        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * The IO-control type becomes msg.what, and the payload rides in the bundle under "data".
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera) camera).getUUID());
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = handler.obtainMessage();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Unlike the monitor thread, which looks at the top task, this checks whether this app's
     * process has foreground importance. It returns false when the system gives no process list.
     */
    public boolean isAppOnForeGround(){
        ActivityManager activityManager =
                (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null){
            return false;
        }
        for(ActivityManager.RunningAppProcessInfo appProcess :appProcesses){
            if(appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo
                            .IMPORTANCE_FOREGROUND){
                Log.i("InitCamActivity", "Application is foreground");
                return true;
            }
        }
        Log.i("InitCamActivity", "Application is background");
        return false;
    }

    /**
     * Ignores events while the app is in the background. Otherwise it reads the event time from
     * the first 8 bytes, builds a date string, and notifies only when this camera's interval
     * setting is not off and the little-endian int at byte 16 equals 1.
     */
    @Override
    public void onEventExecute(Camera camera, byte[] eventData) {
        Log.i("InitCamActivity","onEventExecute");
        if(!isAppOnForeGround()){
            Log.i("InitCamActivity","!isAppOnForeGround");
        } else {
            MyCamera cam = (MyCamera) camera;

            byte[] tmp = new byte[8];
            System.arraycopy(eventData, 0, tmp, 0, 8);
            AVIOCTRLDEFs.STimeDay time = new AVIOCTRLDEFs.STimeDay(tmp);
            String dayString,monthString,hourString,minuteString;
            if (time.day < 10){
                dayString = "0" + time.day;
            } else {
                dayString = "" + time.day;
            }
            if (time.month < 10){
                monthString = "0" + time.month;
            } else {
                monthString = "" + time.month;
            }
            // Converts to a zero-padded 12-hour clock. Example: hour 14, minute 5 gives "02:05
            // PM". Hour 0 gives "00" with AM, and hour 12 stays "12" with PM.
            if (time.hour < 10){
                hourString = "0" + time.hour;
            }else if (time.hour < 13){
                hourString = "" + time.hour;
            } else if (time.hour >= 13){
                if (time.hour - 12 < 10){
                    hourString = "0" + (time.hour - 12);
                } else {
                    hourString =""+ (time.hour-12);
                }
            } else {
                hourString = "" + time.hour;
            }
            if (time.minute < 10){
                minuteString = "0" + time.minute;
            } else {
                minuteString = "" + time.minute;
            }
            String format;
            // The default layout is month/day/year followed by the 12-hour time.
            if (time.hour >= 12){
                format = monthString + "/" + dayString + "/" + time.year + " "
                        + hourString + ":" + minuteString + " PM";
            } else {
                format = monthString + "/" + dayString + "/" + time.year + " "
                        + hourString + ":" + minuteString + " AM";
            }
            Log.i("InitCam","PackageName:"+getPackageName());
            // Only for a package name containing this string, three locales get day-first layouts.
            // fr_FR uses 24-hour time with an "h" separator, such as "14h05". en_GB uses 24-hour
            // time with a colon. en_AU keeps the 12-hour time. Other locales keep the default.
            if (getPackageName().contains("com.Vtech.Europe.SafeSound")){
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                String language = configuration.locale.getLanguage();
                String country = configuration.locale.getCountry();

                Log.i("InitCam",getPackageName()+"欧洲版 时间格式调整  "+language+"  "+country);
                // Both French branches produce the same digits; hours below 10 get a leading zero.
                if (language.equals("fr") && country.equals("FR")){
                    if (time.hour < 10){
                        format = dayString + "/" +monthString+"/" + time.year + " "+ "0"+ time.hour +
                                "h" + minuteString;
                    } else {
                        format = dayString + "/" +monthString+"/" + time.year + " "+ time.hour + "h"
                                + minuteString;
                    }
                } else if (language.equals("en") && country.equals("GB")){
                    format = dayString + "/" + monthString +"/" + time.year + " " + (time.hour < 10 ? "0" + time.hour : "" + time.hour) + ":"
                            +  minuteString;
                } else if (language.equals("en") && country.equals("AU")){
                    if (time.hour >= 12){
                        format = dayString + "/" + monthString +"/" + time.year + " " + hourString + ":"
                                + minuteString + " PM";
                    } else {
                        format = dayString + "/" + monthString +"/" + time.year + " " + hourString + ":"
                                + minuteString + " AM";
                    }
                }
            }

            // The interval is stored per camera UID, with -1 when nothing is saved. Only
            // EditDeviceActivity.INTERVAL_OFF suppresses the notification.
            SharedPreferences spf = getSharedPreferences("Interval", MODE_PRIVATE);
            int intervalTime = -1;
            if (cam != null){
                intervalTime = spf.getInt(cam.getUID(), -1);
            }
            // Both conditions must hold. An event whose int at offset 16 is not 1 never produces a
            // notification, whatever the interval setting.
            if(intervalTime != EditDeviceActivity.INTERVAL_OFF && Packet.byteArrayToInt_Little(eventData, 16) == 1){

                String cameraName = "";
                if (cam != null){
                    cameraName = cam.getName();
                }
                // The camera name and the formatted time fill the ntfLastEventIs string. The text
                // is also kept in eventText.
                eventText = String.format(getText(R.string.ntfLastEventIs).toString(), cameraName, format);

                // On API 23 and later the event becomes a status-bar notification. Earlier
                // versions get a system-alert overlay window.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //show notification
                    showEventNotification(eventText);
                } else {
                    //show overlay dialog
                    showOverlayDialog(eventText);
                }
            }
        }
    }

    /**
     * Posted to the handler so the window work runs on the main thread, even though event
     * callbacks arrive on other threads.
     */
    private void showOverlayDialog(final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                final WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                WindowManager.LayoutParams      wmParams;
                wmParams = new WindowManager.LayoutParams();
                wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                wmParams.format = PixelFormat.RGBA_8888;
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                wmParams.gravity = Gravity.CENTER;

                // Any overlay already showing is removed before a new one is inflated, so at most
                // one overlay is on screen and the newest event text replaces the old one.
                if (overlayView != null) {
                    mWindowManager.removeView(overlayView);
                    overlayView = null;

                    overlayView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_onlinepush_dialog, null);
                } else {
                    overlayView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_onlinepush_dialog, null);
                }

                TextView tv = (TextView) overlayView.findViewById(R.id.tvText);
                Button btnOk = (Button) overlayView.findViewById(R.id.btnOK);

                tv.setText(text);

                // The OK listener removes the view that overlayView points to at click time and
                // clears the field.
                mWindowManager.addView(overlayView, wmParams);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mWindowManager.removeView(overlayView);
                        overlayView = null;
                    }
                });
            }
        });


    }

    /**
     * Each call posts under notification id 1, so a newer event replaces the previous
     * notification. Tapping it opens MultiViewActivity with single-top, which reuses an instance
     * already on top of the stack.
     */
    private void showEventNotification(String text){
        Intent intent = new Intent(this,MultiViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_push))
                .setAutoCancel(true)
                .setTicker(text)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);
        // Example: SDK 24 or higher uses the _7 small icon with the push color, SDK 23 uses the _6
        // icon with the same color, and anything lower uses the plain icon without a color.
        if (Build.VERSION.SDK_INT > 23) {
            mBuilder.setSmallIcon(R.drawable.ic_push_s_7).setColor(getResources().getColor(R.color.color_bg_push));
        } else if (Build.VERSION.SDK_INT > 22) {
            mBuilder.setSmallIcon(R.drawable.ic_push_s_6).setColor(getResources().getColor(R.color.color_bg_push));
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_push_s);
        }
        Notification note;
        // build() exists only from API 16, so older versions fall back to getNotification().
        if(android.os.Build.VERSION.SDK_INT < 16) note = mBuilder.getNotification();
        else note = mBuilder.build();

        // Replaces the notification's default flags with sound only.
        note.defaults = Notification.DEFAULT_SOUND;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, note);
    }

    /* Google GCM begin */
    private boolean isPlayServicesAvailable() {
        // Only SUCCESS counts as available. Any other status skips token registration without
        // prompting the user.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Log.i("InitCamActivity", "checkPlayServices resultCode:"+resultCode);
        if (resultCode == ConnectionResult.SUCCESS)
            return true;

        return false;
    }
    
    /**
     * Logs in with JWT_Auth and fetches the device list. If cameras are loaded, it starts a
     * ThreadTPNS with mode 4, then starts one mode-2 ThreadTPNS per server entry, with the
     * nickname taken from CameraList. It returns true only when the list parses with code "1".
     * Unlike InitDevicesTask, it applies no 10-device cap.
     */
    private static class CheckMappingTask extends AsyncTask<Context, Integer, Boolean> {
        Context context;

        @Override
        protected Boolean doInBackground(Context... contexts) {
            return checkMappingList(contexts);
        }

        protected Boolean checkMappingList(Context... contexts) {
            Boolean result = false;
            context = contexts[0];
            SharedPreferences pref = context.getSharedPreferences("Login Email", MODE_PRIVATE);
            String loginEmail = pref.getString("loginEmail", "");
            String loginPwd = pref.getString("loginPwd", "");

            String token = VSaaS_JSON_API.JWT_Auth(MultiEncryptor.decode(loginEmail), MultiEncryptor.decode(loginPwd));
            if (token == null) {
                result = false;
            } else {
                String json = VSaaS_JSON_API.DevicecAPI_List(token);
                if (json != null) {
                    // The mode-4 thread starts only when at least one camera is loaded, before the
                    // per-device threads below.
                    if (CameraList.size() > 0) {
                        ThreadTPNS t =new ThreadTPNS(context,4);
                        t.start();
                    }

                    try
                    {
                        JSONObject obj = new JSONObject(json);

                        if(obj.getString("code").equals("1")) {
                            JSONArray array = new JSONArray(obj.getString("result"));

                            for(int i = 0; i < array.length(); i++) {
                                JSONObject resObj = array.getJSONObject(i);
                                String uid = resObj.getString("uid");

                                String nickName ="";
                                // The loop does not stop at a match, so if two cameras share a UID
                                // the last one's name is used. A UID with no loaded camera keeps
                                // the empty nickname.
                                for(MyCamera camera : CameraList) {
                                    if(camera.getUID().equals(uid)) {
                                        nickName = camera.getName();
                                        Log.i("AAA","InitCamActivity  checkMappingList   uid: "+uid + "     nickName: "+nickName);
                                    }
                                }
                                ThreadTPNS t1 = new ThreadTPNS(context,uid,nickName,2);
                                t1.start();
                            }

                            result = true;
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
            }

            return result;
        }
    }

    /**
     * The task runs on AsyncTask's default executor, and its result is not used by any caller
     * shown here.
     */
    public static void check_mapping_list(Context context) {
        new CheckMappingTask().execute(context);
    }

    /**
     * Starts a mode-1 ThreadTPNS for each UID in the remove_list table. It runs on the caller's
     * thread; here that is the token thread started after login.
     */
    public static void check_remove_list(Context context){
        String uid = "";
        DatabaseManager databaseManager = new DatabaseManager(context);
        SQLiteDatabase db = databaseManager.getReadableDatabase();
        Cursor cursor = db.query("remove_list", new String[]{"uid"}, null, null, null, null, null);
        if (cursor != null){
            // moveToFirst on an empty cursor is harmless because the loop runs getCount() times,
            // which is then zero.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++){
                uid = cursor.getString(0);
                Log.i("Device-TPNS", "query dev list ---3--------->uid="+uid);
                ThreadTPNS t1 = new ThreadTPNS(context, uid, 1);
                Log.i("Device-TPNS", "query dev list ---4");
                t1.start();
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
    }
}
