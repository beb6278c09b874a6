/*
 * Checks a typed device password by connecting to the camera with it, then adds the device to the
 * cloud account or sends it a password update there. A confirm tap validates the password, starts
 * a five-minute watchdog thread and opens a MyCamera session as admin. The connected callback
 * requests device info; the reply starts the update task if the UID is already in
 * MultiViewActivity.CameraList, else the add task. Task replies are handled on the main thread:
 * success syncs the device clock and finishes with a result intent, and failures schedule handler
 * retries or restore the form with a dialog. The connecting, resultReceived and retry-count fields
 * link these paths and the watchdog.
 */
package com.zenrira.adddevice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.zenrira.ZenriraIoCtrl;

import general.VSaaS_JSON_API;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on both bar buttons and for callbacks from the camera it creates; only the
 * channel-info and IO-control callbacks do work, the frame and session callbacks are empty.
 */
public class SeclectAP_PasswordActivity extends Activity implements View.OnClickListener, IRegisterIOTCListener
{
    private final String tag = SeclectAP_PasswordActivity.class.getSimpleName();

    /**
     * Back button; it is disabled while an attempt runs and re-enabled by each failure path, by
     * the timeout and by dismissing the rules dialog.
     */
    private ImageButton leftBarButton;
    /**
     * Confirm button; its click validates the password and starts the whole connect-and-register
     * sequence. It stays disabled until a failure or timeout path re-enables it, and on success
     * the screen finishes instead.
     */
    private ImageButton rightBarButton;

    /**
     * The name field is read-only and shows the name passed in. Both fields are read again at each
     * handler retry, so the values sent are those in the fields at that moment.
     */
    private EditText deviceNameEdit, passwordEdit;
    private CheckBox showPasswordCheckBox;

    /**
     * Overlay shown from the confirm tap until a failure or the timeout hides it.
     */
    private RelativeLayout loadingLayout;

    /**
     * Taken from the launching intent's extras. devUid is used for the connection, for the match
     * against CameraList and in both cloud requests.
     */
    private String devUid;
    private String devName;
    /**
     * Text of the first 16 bytes of the device-info reply, cut at the first zero byte; only the
     * add path returns it as dev_type.
     */
    private String deviceType;

    /**
     * Message codes for the handler: the first two re-run the add or update task after a delay,
     * and the last is posted by the watchdog.
     */
    private final int MSG_ADD_DEVICE = 100;
    private final int MSG_UPDATE_PASSWORD = 104;
    private final int MSG_LOADING_TIMEOUT = 105;

    /**
     * Latest task instances, kept so a new attempt, a retry or onDestroy can cancel one that is
     * still running.
     */
    private AddDeviceTask addTask;
    private UpdatePasswordTask updateTask;
    /**
     * Only one watchdog is referenced at a time; a new confirm tap cancels the old one before
     * starting another.
     */
    private ConnectTimeoutThread timeoutThread = null;

    /**
     * Current camera session; callbacks from any other Camera instance are ignored by comparing
     * against this field.
     */
    private MyCamera camera = null;

    /**
     * Each counter caps its retries at five. Both are reset when the user taps confirm again.
     */
    private int addRetryCount = 0;
    private int updateRetryCount = 0;
    /**
     * Set by the first parsed server reply. Once set, it suppresses the watchdog's timeout dialog
     * until the user taps confirm again.
     */
    private boolean resultReceived = false;

    /**
     * Written on the main thread and read by the watchdog thread, hence volatile. It is true from
     * the confirm tap until a failure path or the timeout clears it, and while it is true the back
     * key is swallowed.
     */
    private volatile boolean connecting = false;

    /**
     * The action bar gets a custom title view and its two buttons, both routed to onClick.
     * setContentView must run before initViews, which looks up the form views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

        TextView title = (TextView) findViewById(R.id.bar_text);
        title.setText(getText(R.string.text_setup_camera));

        leftBarButton = (ImageButton) findViewById(R.id.bar_left_imgbtn);
        leftBarButton.setVisibility(View.VISIBLE);
        rightBarButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        rightBarButton.setVisibility(View.VISIBLE);

        leftBarButton.setOnClickListener(this);
        rightBarButton.setOnClickListener(this);

        rightBarButton.setImageResource(R.drawable.btn_check_n);

        // Either extra may be absent. A null name leaves the name field empty, while devUid is
        // passed on unchanged to every later step.
        devUid = this.getIntent().getStringExtra("dev_uid");
        devName = this.getIntent().getStringExtra("dev_name");


        setContentView(R.layout.activity_secletap_password);

        initViews();

    }

    /**
     * Finds the form views, shows the device name read-only and wires the show-password checkbox.
     */
    private void initViews()
    {
        deviceNameEdit = (EditText) findViewById(R.id.edit_device_name);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.checkbox_showpwd);

        loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);

        deviceNameEdit.setEnabled(false);

        if (devName != null)
            deviceNameEdit.setText(devName);

        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1)
            {
                // Checked shows the password as visible text; unchecked masks it again.
                if (arg1 == true)
                {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

                else
                {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // After the input type changes, the cursor is placed at the end of any text; this
                // is skipped when the field is empty.
                if (passwordEdit.getText().length() > 0)
                {
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }

            }
        });

    }

    /**
     * Stops everything tied to this screen: running tasks, the watchdog and queued retries. The
     * camera is released a second later.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only a task whose status is RUNNING is cancelled. After cancel(true), AsyncTask calls
        // onCancelled instead of onPostExecute, so its reply is never handled.
        if(addTask != null && addTask.getStatus() == AsyncTask.Status.RUNNING){
            addTask.cancel(true);
            addTask = null;
        }

        if(updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING){
            updateTask.cancel(true);
            updateTask = null;
        }

        // cancelWait wakes the watchdog with its cancelled flag set, so no timeout message
        // follows.
        if(timeoutThread != null){
            timeoutThread.cancelWait();
            timeoutThread = null;
        }

        // Queued retries would start a request for a screen that is gone.
        handler.removeMessages(MSG_ADD_DEVICE);
        handler.removeMessages(MSG_UPDATE_PASSWORD);

        // The release is posted as a Runnable, not a coded message, so the removeMessages calls
        // above do not drop it. 1000 ms later on the main looper it stops the AV channel,
        // disconnects and unregisters this listener, then clears the field.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                if(camera != null){
                    camera.stop(Camera.DEFAULT_AV_CHANNEL);
                    camera.disconnect();
                    camera.unregisterIOTCListener(SeclectAP_PasswordActivity.this);
                    camera = null;
                }
            }
        },1000);

    }

    /**
     * Returns true only when the top activity of the most recent task has exactly this class name;
     * a null context or an empty name gives false. It asks the deprecated getRunningTasks for a
     * single entry.
     */
    @SuppressWarnings("deprecation")
    public static boolean isForeground(Context context, String className)
    {
        if (context == null || TextUtils.isEmpty(className))
            return false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

        return list != null && list.size() > 0 && className.equals(list.get(0).topActivity.getClassName());

    }

    /**
     * The back button just finishes. The confirm button validates the password, resets the
     * per-attempt state and opens a new camera session.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {

            case R.id.bar_left_imgbtn:
                finish();
                break;

            case R.id.bar_right_imgBtn:
                // Counts ASCII uppercase letters and digits, and stops once both counts are
                // non-zero. Example: "Abcdefg1" reaches 1 and 1 at its last character and passes
                // the check below; "abcdefgh1" has no uppercase letter and fails it.
                int upperCount = 0, digitCount = 0;

                for (int i = 0; i < passwordEdit.getText().toString().length(); i++)
                {
                    String character = String.valueOf(passwordEdit.getText().toString().charAt(i));

                    if (character.matches("[A-Z]"))
                    {
                        upperCount++;
                    }

                    else if (character.matches("[0-9]"))
                    {
                        digitCount++;
                    }

                    if (upperCount > 0 && digitCount > 0)
                    {
                        break;
                    }

                }

                // Rule: 8 to 12 characters inclusive, with at least one uppercase letter and one
                // digit. On failure only the rules dialog is shown, and dismissing it re-enables
                // the back button.
                if (passwordEdit.getText().toString().length() < 8 ||
                        passwordEdit.getText().toString().length() > 12 ||
                        digitCount == 0 || upperCount == 0)
                {
                    Custom_Ok_Dialog failed_dialog = new Custom_Ok_Dialog
                            (
                            this,
                            getString(R.string.tips_make_sure_rules),
                            getResources().getString(R.string.ok)
                            );

                    failed_dialog.setCanceledOnTouchOutside(false);
                    failed_dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    failed_dialog.show();
                    failed_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            leftBarButton.setEnabled(true);
                        }
                    });
                    return;
                }

                // Any earlier watchdog is cancelled, so a stale one cannot post a timeout for this
                // new attempt.
                if(timeoutThread != null){
                    timeoutThread.cancelWait();
                    timeoutThread = null;
                }

                timeoutThread = new ConnectTimeoutThread();
                timeoutThread.start();

                loadingLayout.setVisibility(View.VISIBLE);

                // From here the attempt is live: both bar buttons are disabled, connecting is true
                // for the watchdog and the back key, and the result flag and both retry counters
                // start from zero.
                rightBarButton.setEnabled(false);
                connecting = true;
                resultReceived = false;
                addRetryCount = 0;
                updateRetryCount = 0;
                leftBarButton.setEnabled(false);

                // The previous session is unregistered before the new one is made, so any late
                // callbacks from it fail the this.camera check.
                if (camera != null)
                {
                    camera.disconnect();
                    camera.unregisterIOTCListener(this);
                    camera = null;
                }

                // The account is always admin and the password is the typed one. The listener is
                // registered before connect, so the first channel callback reaches
                // receiveChannelInfo.
                camera = new MyCamera(devName, devUid, "admin", this.passwordEdit.getText().toString());

                camera.registerIOTCListener(this);

                // connect opens the session by UID, then start opens the default AV channel with
                // the same credentials; the channel result arrives at receiveChannelInfo.
                camera.connect(devUid);

                // 開啟接收影像傳輸
                camera.start(Camera.DEFAULT_AV_CHANNEL, "admin", this.passwordEdit.getText().toString());

                break;

            default:
                break;
        }
    }

    /**
     * Watchdog for one attempt: it waits up to 300,000 ms (five minutes) on its own lock and then
     * posts MSG_LOADING_TIMEOUT unless cancelled. If cancelWait runs before the wait starts, the
     * thread still waits the full time, but the cancelled flag stops the post.
     */
    class ConnectTimeoutThread extends Thread{

        /**
         * Monitor used only for the wait and notify between run and cancelWait.
         */
        private Object lock = new Object();
        /**
         * Volatile because cancelWait sets it on the main thread while run reads it on the
         * watchdog thread.
         */
        private volatile boolean cancelled = false;

        /**
         * Wakes the waiting thread without interrupting it; once cancelled, it posts no timeout.
         */
        public void cancelWait(){
            synchronized (lock){
                cancelled = true;
                lock.notify();
            }
        }

        @Override
        public void run(){
            super.run();

            try{
                synchronized (lock){
                    lock.wait(1000*300);
                }

                // A cancelled watchdog posts nothing. Otherwise the timeout message is posted
                // whenever `connecting` is still true at that moment. The message itself does
                // nothing once resultReceived is set.
                if (connecting == true && !cancelled && !isFinishing())
                {
                    handler.sendMessage(handler.obtainMessage(MSG_LOADING_TIMEOUT));

                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Frames are not used here; only the connection result and the device-info reply drive this
     * screen.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
    {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId)
    {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount)
    {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode)
    {

    }

    /**
     * Only callbacks from the current session count. Result codes other than connected and wrong
     * password are only logged, and the attempt keeps waiting for a reply or the watchdog.
     */
    @Override
    public void receiveChannelInfo(final Camera camera, int avChannel, int resultCode)
    {
        Log.i(tag, "result:" + resultCode);
        if (this.camera == camera)
        {

            // Once connected, the device-info request is sent. Its reply drives
            // receiveIOCtrlData.
            if (resultCode == Camera.CONNECTION_STATE_CONNECTED)
            {
                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
            }
            else if (resultCode == Camera.CONNECTION_STATE_WRONG_PASSWORD)
            {
                // The UI work is posted with runOnUiThread, so it runs on the main thread
                // whichever thread delivers this callback.
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // 顯示登入失敗
                        loadingLayout.setVisibility(View.GONE);
                        // Restores the form for another try. The retry counters are left alone
                        // here; the next confirm tap resets them.
                        rightBarButton.setEnabled(true);
                        connecting = false;
                        leftBarButton.setEnabled(true);

                        // The watchdog is cancelled, so the wake-up posts no timeout message.
                        if(timeoutThread != null){
                            timeoutThread.cancelWait();
                            timeoutThread = null;
                        }

                        Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                (
                                SeclectAP_PasswordActivity.this,
                                getString(R.string.tips_old_password_is_wrong),
                                getResources().getString(R.string.ok));

                        alert.setCanceledOnTouchOutside(false);
                        alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        alert.show();
                    }
                });
            }
        }
    }

    /**
     * Handles only the device-info reply from the current session. The device type is read from
     * the reply; an empty type re-sends the request, and otherwise the UID decides between
     * updating a listed device and adding a new one.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
    {
        if(camera != this.camera)
            return;
        switch (avIOCtrlMsgType)
        {

            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
                // data must hold at least 16 bytes, or arraycopy throws IndexOutOfBoundsException.
                byte[] byDeviceName = new byte[16];
                System.arraycopy(data, 0, byDeviceName, 0, byDeviceName.length);
                deviceType = bytesToString(byDeviceName);

                // 請求設備資訊
                if (TextUtils.isEmpty(deviceType))
                {
                    // An empty type re-sends the device-info request and waits for the next reply;
                    // the number of repeats is not limited.
                    camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    return;
                }

                // UIDs are compared with equals against each camera in the shared list. The first
                // match starts the update task and returns, so the add task runs only for UIDs not
                // in the list.
                for (MyCamera localCam : MultiViewActivity.CameraList)
                {
                    if (localCam.getUID().equals(this.camera.getUID()))
                    {
                        updateTask = new UpdatePasswordTask();
                        updateTask.execute(devUid, passwordEdit.getText().toString());

                        return;
                    }
                }

                // A still-running add task is cancelled first, so its reply is not handled
                // alongside the new one.
                if(addTask != null && addTask.getStatus() == AsyncTask.Status.RUNNING){
                    addTask.cancel(true);
                    addTask = null;
                }

                addTask = new AddDeviceTask();
                // Parameters in order: UID, account, password, nickname from the name field, and
                // "0". addDevice passes all five to the add API.
                addTask.execute(devUid, "admin", passwordEdit.getText().toString(), deviceNameEdit.getText().toString(), String.valueOf(0));
                break;

            default:
                break;
        }

    }

    /**
     * Converts a zero-terminated byte buffer to a String, one byte per char, stopping at the first
     * zero byte or the end. Example: {65, 66, 0, 67} gives "AB", and a leading zero gives an empty
     * string. A negative byte is sign-extended by the cast and becomes a char from 0xFF80 to
     * 0xFFFF.
     */
    private static String bytesToString(byte[] input)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < input.length; i++)
        {
            if (input[i] != 0)
            {
                stringBuilder.append((char) input[i]);
            }
            else
            {
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * While connecting is true the back key is consumed by returning true, so the attempt cannot
     * be left halfway. Other keys, and back when idle, get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        switch (keyCode)
        {

            case KeyEvent.KEYCODE_BACK:
                if(connecting == true){
                    return true;
                }
                return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 同步設備時間
     */
    private void syncDeviceTime()
    {
        // Needs camera to be non-null, which both callers check. It builds the time request from
        // the epoch seconds, the UTC offset in minutes, a time-zone index and the weekday, then
        // sends a second request built by SMsgAVIoctrlPlayAudioTipsReq.
        TimeZone tz = TimeZone.getDefault();
        int gmtOffset = tz.getRawOffset(); // 毫秒單位

        Date date = new Date();
        Calendar ca = Calendar.getInstance();
        // Epoch seconds, narrowed to int.
        int device_time = (int) (ca.getTimeInMillis() / 1000);

        int device_time_zone = -1;
        byte device_week = 0;
        if (date != null)
        {
            ca.setTime(date);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the weekday sent is 0 to 6.
            device_week = (byte) (ca.get(Calendar.DAY_OF_WEEK) - 1);
        }

        // Looks up the app's current zone in the default list and uses the index string at the
        // same position. The value stays -1 if nothing matches, and with several matches the last
        // one wins because the loop does not break.
        for (int i = 0; i < InitCamActivity.defTimeZoneList.length; i++)
        {
            if (MultiViewActivity.getCurrentTimeZone().equals(InitCamActivity.defTimeZoneList[i]))
            {
                device_time_zone = Integer.parseInt(InitCamActivity.defTimeZoneIndexList[i], 10);
            }
        }

        // The offset sent is in minutes and includes the DST saving only while DST is in effect
        // now. Example: a raw offset of -18,000,000 ms with a 3,600,000 ms saving gives (3600000 -
        // 18000000) / 60000 = -240; outside DST the same zone gives -300.
        if ( tz.inDaylightTime(new Date(System.currentTimeMillis())) == true)
        {
            camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1815,
                    ZenriraIoCtrl.SMsgAVIoctrlSetDeviceTimeReq.parseContent(
                            device_time,
                            (tz.getDSTSavings() + gmtOffset) / 1000 / 60,
                            device_time_zone,
                            device_week));

            Log.i("timezone", "717  first: " + device_time + "  second: " + (tz.getDSTSavings() + gmtOffset) / 1000 / 60
                    + "  third: " + device_time_zone + "  fourth: " + device_week);
        }
        else
        {
            camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1815,
                    ZenriraIoCtrl.SMsgAVIoctrlSetDeviceTimeReq.parseContent(
                            device_time,
                            gmtOffset / 1000 / 60,
                            device_time_zone,
                            device_week));
        }


        // Sent after the time request on the same channel, with no arguments.
        camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1829, ZenriraIoCtrl.SMsgAVIoctrlPlayAudioTipsReq.parseContent());

    }

    /**
     * Sends the cloud password update for a device that is already in the list. Params: [0] UID,
     * [1] new password. A null or "null" reply is retried through MSG_UPDATE_PASSWORD every 5000
     * ms.
     */
    class UpdatePasswordTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            return changePassword(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            handleUpdateResult(result);
        }

        /**
         * Runs on the background thread. It reads the stored login email and password, decodes
         * them with MultiEncryptor.decode, gets a token from JWT_Auth and returns the raw
         * ChangePwd response. A null token returns null, which the result handler retries like a
         * failed request.
         */
        protected String changePassword(String... params)
        {
            String email, pwd, login_token;

            SharedPreferences settings = getSharedPreferences("Login Email", Context.MODE_PRIVATE);
            email = settings.getString("loginEmail", "");
            pwd = settings.getString("loginPwd", "");

            login_token = VSaaS_JSON_API.JWT_Auth(MultiEncryptor.decode(email), MultiEncryptor.decode(pwd));

            if (login_token == null)
            {
                return null;
            }

            String result = VSaaS_JSON_API.DeviceAPI_ChangePwd(login_token, params[0], params[1]);

            return result;

        }

        /**
         * Runs on the main thread from onPostExecute, so runOnUiThread below runs its block at
         * once. A non-null reply sets resultReceived. Code "1" finishes the screen; any other
         * code, or JSON that cannot be parsed, shows the reconnect tip.
         */
        protected void handleUpdateResult(String result)
        {

            if (result != null && !("null".equals(result)))
            {
                resultReceived = true;
                try
                {
                    JSONObject json_result = new JSONObject(result);
                    Log.i("Tovanna", "update task result code: " + json_result.getString("code"));
                    if (json_result.getString("code").equals("1"))
                    {
                        // The time is pushed to the device before the activity finishes, unless the
                        // camera has already been released.
                        if (camera != null)
                            syncDeviceTime();

                        // The result carries nickname, UID, account and password for the caller;
                        // unlike the add path, it has no dev_type.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_nickname", deviceNameEdit.getText().toString());

                        bundle.putString("dev_uid", devUid);
                        bundle.putString("view_acc", "admin");
                        bundle.putString("view_pwd", passwordEdit.getText().toString());

                        intent.putExtras(bundle);

                        // The toast is shown only while this screen is on top, so it does not
                        // appear over another app.
                        if (isForeground(SeclectAP_PasswordActivity.this, SeclectAP_PasswordActivity.this.getClass().getName()))
                        {
                            Toast.makeText(SeclectAP_PasswordActivity.this, R.string.m_8, Toast.LENGTH_SHORT).show();
                        }
                         //回到上一個頁面
                        setResult(2, intent);
                        // Result code 2 sets this path apart from the add path, which returns
                        // RESULT_OK.
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    } else
                    {
                        Log.i("Tovanna", "update API  is failed ");
                        // Failure dialogs restore the screen even while another app is in
                        // front, so the user finds it usable on return.
                        if (!isFinishing())
                        {
                            SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(isFinishing()){
                                        return;
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                    rightBarButton.setEnabled(true);
                                    connecting = false;
                                    leftBarButton.setEnabled(true);

                                    Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                            (
                                                    SeclectAP_PasswordActivity.this,
                                                    getString(R.string.tips_reconnect),
                                                    getResources().getString(R.string.ok));

                                    alert.setCanceledOnTouchOutside(false);
                                    alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                    alert.show();
                                }
                            });
                        }
                    }

                } catch (JSONException e)
                {
                    // A missing "code" key or malformed JSON lands here and is handled like a
                    // non-success code, with no retry.
                    e.printStackTrace();
                    Log.i("Tovanna", "update API  is failed   in the catch space   " + e.toString());
                    if (!isFinishing())
                    {
                        SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(isFinishing()){
                                    return;
                                }
                                loadingLayout.setVisibility(View.GONE);
                                rightBarButton.setEnabled(true);
                                connecting = false;
                                leftBarButton.setEnabled(true);

                                Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                        (
                                                SeclectAP_PasswordActivity.this,
                                                getString(R.string.tips_reconnect),
                                                getResources().getString(R.string.ok));

                                alert.setCanceledOnTouchOutside(false);
                                alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                alert.show();
                            }
                        });
                    }

                }

            } else
            {

                // Retry budget: each count from 0 to 4 schedules one retry 5000 ms later, so up to
                // six requests run before the sixth null reply shows the m_2 dialog. Only the next
                // confirm tap resets the counter.
                if (updateRetryCount < 5)
                {

                    Log.i("Tovanna", "update task  within 5 times------try update again");
                    updateRetryCount++;
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_PASSWORD), 5000);

                } else
                {
                    if (!isFinishing())
                    {
                        SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(isFinishing()){
                                    return;
                                }
                                leftBarButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                rightBarButton.setEnabled(true);
                                connecting = false;

                                Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                        (
                                                SeclectAP_PasswordActivity.this,
                                                getString(R.string.m_2),
                                                getResources().getString(R.string.ok));

                                alert.setCanceledOnTouchOutside(false);
                                alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                alert.show();
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Adds a new device to the cloud account. Params: UID, account, password, nickname and a fifth
     * string passed through unchanged. Null or "null" replies and most non-success codes are
     * retried through MSG_ADD_DEVICE every 1000 ms.
     */
    class AddDeviceTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            return addDevice(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            handleAddResult(result);
        }

        /**
         * Same login steps as changePassword, then it returns the raw DevicecAPI_Add response. A
         * null token yields null, so the result handler retries.
         */
        protected String addDevice(String... params)
        {
            String email, pwd, login_token;

            SharedPreferences settings = getSharedPreferences("Login Email", Context.MODE_PRIVATE);
            email = settings.getString("loginEmail", "");
            pwd = settings.getString("loginPwd", "");

            login_token = VSaaS_JSON_API.JWT_Auth(MultiEncryptor.decode(email), MultiEncryptor.decode(pwd));

            if (login_token == null)
            {
                return null;
            }

            String result = VSaaS_JSON_API.DevicecAPI_Add(login_token, params[0], params[1], params[2], params[3], params[4]);
            return result;
        }

        /**
         * Main-thread handler of the add reply. Code "1" syncs the time and finishes with
         * RESULT_OK and dev_type; "-2" shows the invalid-UID tip with no retry.
         */
        protected void handleAddResult(String result)
        {
            Log.i("Tovanna", "Add device task   result = " + result);

            // resultReceived is set before the code is checked, so replies that are only retried
            // also block the watchdog dialog.
            if (result != null && !("null".equals(result)))
            {
                resultReceived = true;
                try
                {
                    JSONObject json_result = new JSONObject(result);
                    if (json_result.getString("code").equals("1"))
                    {
                        Log.i("Tovanna", "ADDTASK   RESP_SUCCESS------3");
                        Log.i("Quorin", "\u65b0\u589e\u8bbe\u5907:" + deviceType);
                        // 同步時間
                        if (camera != null)
                        {
                            // As in the update path, time sync is skipped if the camera has
                            // already been released.
                            syncDeviceTime();
                        }
                        if (isForeground(SeclectAP_PasswordActivity.this, SeclectAP_PasswordActivity.this.getClass().getName()))
                        {
                            Toast.makeText(SeclectAP_PasswordActivity.this, R.string.m_8, Toast.LENGTH_SHORT).show();
                        }

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_nickname", deviceNameEdit.getText().toString());

                        bundle.putString("dev_uid", devUid);
                        bundle.putString("view_acc", "admin");
                        bundle.putString("view_pwd", passwordEdit.getText().toString());
                        // Only the add path returns dev_type, the string parsed from the
                        // device-info reply.
                        bundle.putString("dev_type", deviceType);

                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        // 回到上一個頁面
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }

                    else if (json_result.getString("code").equals("-2"))
                    {
                        if (!isFinishing())
                        {
                            SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(isFinishing()){
                                        return;
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                    rightBarButton.setEnabled(true);
                                    connecting = false;
                                    leftBarButton.setEnabled(true);

                                    Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                            (
                                                    SeclectAP_PasswordActivity.this,
                                                    getString(R.string.tips_uid_invalid),
                                                    getResources().getString(R.string.ok));

                                    alert.setCanceledOnTouchOutside(false);
                                    alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                    alert.show();
                                }
                            });
                        }
                    }

                    else if (addRetryCount < 5)
                    {
                        // Codes other than "1" and "-2" are retried while addRetryCount is under
                        // 5. Only after five retries do the "-7" and fallback branches run, and
                        // both show the same reconnect tip. Example: "-7" on the first reply
                        // schedules retry 1, and a sixth "-7" reply shows the dialog.
                        addRetryCount++;
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_ADD_DEVICE), 1000);
                    }

                    else if(json_result.getString("code").equals("-7")){
                        if (!isFinishing())
                        {
                            SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(isFinishing()){
                                        return;
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                    rightBarButton.setEnabled(true);
                                    connecting = false;
                                    leftBarButton.setEnabled(true);

                                    Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                            (
                                                    SeclectAP_PasswordActivity.this,
                                                    getString(R.string.tips_reconnect),
                                                    getResources().getString(R.string.ok));

                                    alert.setCanceledOnTouchOutside(false);
                                    alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                    alert.show();
                                }
                            });
                        }
                    }

                    else
                    {
                        if (!isFinishing())
                        {
                            SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(isFinishing()){
                                        return;
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                    rightBarButton.setEnabled(true);
                                    connecting = false;
                                    leftBarButton.setEnabled(true);

                                    Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                            (
                                                    SeclectAP_PasswordActivity.this,
                                                    getString(R.string.tips_reconnect),
                                                    getResources().getString(R.string.ok));

                                    alert.setCanceledOnTouchOutside(false);
                                    alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                    alert.show();
                                }
                            });
                        }
                    }

                } catch (JSONException e)
                {
                    // Malformed JSON or a missing code is not retried; the form is restored with
                    // the reconnect tip.
                    e.printStackTrace();
                    if (!isFinishing())
                    {
                        SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(isFinishing()){
                                    return;
                                }
                                loadingLayout.setVisibility(View.GONE);
                                rightBarButton.setEnabled(true);
                                connecting = false;
                                leftBarButton.setEnabled(true);

                                Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                        (
                                                SeclectAP_PasswordActivity.this,
                                                getString(R.string.tips_reconnect),
                                                getResources().getString(R.string.ok));

                                alert.setCanceledOnTouchOutside(false);
                                alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                alert.show();
                            }
                        });
                    }
                }

            }

            else
            {
                // Null replies, including a failed login, use the same addRetryCount as the
                // retried codes: up to five retries 1000 ms apart, then the m_2 dialog.
                if (addRetryCount < 5)
                {
                    addRetryCount++;
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_ADD_DEVICE), 1000);
                }
                else
                {
                    if (!isFinishing())
                    {
                        SeclectAP_PasswordActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(isFinishing()){
                                    return;
                                }
                                leftBarButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                rightBarButton.setEnabled(true);
                                connecting = false;

                                Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                        (
                                                SeclectAP_PasswordActivity.this,
                                                getString(R.string.m_2),
                                                getResources().getString(R.string.ok));

                                alert.setCanceledOnTouchOutside(false);
                                alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                alert.show();
                            }
                        });
                    }

                }

            }
        }
    }

    /**
     * Created as a field initializer while the activity is constructed on the main thread, so its
     * messages are handled on the main looper and the runOnUiThread calls below run at once.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {

                // A fresh task is built because an AsyncTask can run only once. The UID comes from
                // the intent, and the other values are read from the fields at retry time.
                case MSG_ADD_DEVICE:
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            if(addTask != null && addTask.getStatus() == AsyncTask.Status.RUNNING){
                                addTask.cancel(true);
                                addTask = null;
                            }

                            addTask = new AddDeviceTask();
                            addTask.execute(devUid, "admin", passwordEdit.getText().toString(), deviceNameEdit.getText().toString(), String.valueOf(0));
                        }
                    });
                    break;

                // Same rebuild for the update task, with the UID and the current password field.
                case MSG_UPDATE_PASSWORD:
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            if(updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING){
                                updateTask.cancel(true);
                                updateTask = null;
                            }

                            updateTask = new UpdatePasswordTask();
                            updateTask.execute(devUid, passwordEdit.getText().toString());
                        }
                    });
                    break;

                // Posted by the watchdog. It does nothing once a parsed reply has set
                // resultReceived; otherwise it restores the form the way the failure paths do and
                // shows m_2.
                case MSG_LOADING_TIMEOUT:
                     if(resultReceived == false){
                         loadingLayout.setVisibility(View.GONE);
                         rightBarButton.setEnabled(true);
                         connecting = false;
                         leftBarButton.setEnabled(true);

                         Custom_Ok_Dialog alert = new Custom_Ok_Dialog
                                 (
                                         SeclectAP_PasswordActivity.this,
                                         getString(R.string.m_2),
                                         getText(R.string.ok).toString()
                                         );

                         alert.setCanceledOnTouchOutside(false);
                         alert.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                         alert.show();

                     }
                    break;

                default:
                    break;
            }
        }
    };

}
