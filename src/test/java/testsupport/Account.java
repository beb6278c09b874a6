/*
 * Builds the accounts and cameras that tests need. Fresh e-mail addresses and camera UIDs come
 * from one counter; accounts are signed up, or activated and logged in, through VSaaS_JSON_API;
 * and cameras are added to StandIns.camera, to an account, or to the app's static lists. Cameras
 * put in the app's lists are connected and waited on with Flow.until, and ask waits through a
 * Replies listener for a reply type before idling the main looper. reset clears the static lists
 * that would otherwise carry cameras into later tests.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;

import general.VSaaS_JSON_API;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;
import standin.StandIns;

/**
 * Accounts of the cloud stand-in (password Secret123), cameras of the camera stand-in (password
 * Cam12345), and the app's static lists of cameras, which outlive each test.
 */
public final class Account {
    /**
     * Shared by email and newCamera, which are both synchronized on the class, so addresses and
     * UIDs never repeat within a JVM.
     */
    private static int count;
    public final String email, token;

    private Account(String email, String token) {
        this.email = email;
        this.token = token;
    }

    /** A new e-mail address, unused on the stand-ins of this JVM; starts the stand-ins. */
    public static synchronized String email() {
        StandIns.startAll();
        // For example, the third call gives user3- plus the current nanoTime, then @mail.example.
        return "user" + (++count) + "-" + System.nanoTime() + "@mail.example";
    }

    /** Signs a new account up, not yet activated; gives its e-mail. */
    public static String signedUp() {
        String email = email();
        VSaaS_JSON_API.UserAPI_Signup(email, "Secret123", "Ann", "Lee", "en");
        return email;
    }

    /** A new account, activated, whose login is stored as the log-in page stores it. */
    public static Account loggedIn() {
        String email = signedUp();
        StandIns.cloud.activate(email);
        // commit, not apply, so the encoded login is written before any screen built afterwards
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login Email", Context.MODE_PRIVATE).edit()
                .putString("loginEmail", MultiEncryptor.encode(email))
                .putString("loginPwd", MultiEncryptor.encode("Secret123")).commit();
        // The token is whatever JWT_Auth returns, used as it is by addCamera and cloudNames.
        return new Account(email, VSaaS_JSON_API.JWT_Auth(email, "Secret123"));
    }

    /** A new camera of the camera stand-in, in no account. */
    public static synchronized CameraStandIn.Cam newCamera(String name, String model) {
        StandIns.startAll();
        // The UID is CAM plus the counter, zero-padded to 17 digits, 20 characters in all; a count
        // of 7 gives CAM followed by sixteen zeros and 7.
        return StandIns.camera.addCamera(String.format("CAM%017d", ++count), "Cam12345", name, model);
    }

    /** A new camera, added to this account. */
    public CameraStandIn.Cam addCamera(String name, String model) {
        CameraStandIn.Cam cam = newCamera(name, model);
        // Registered under the account's token with user admin and the camera's own password, and
        // the VSaaS_JSON_API reply is not read.
        VSaaS_JSON_API.DevicecAPI_Add(token, cam.uid, "admin", cam.password, name, "0");
        return cam;
    }

    /** The names of the account's cameras in the cloud's list, by UID. */
    public JSONObject cloudNames() throws Exception {
        // The reply keeps its array as a JSON string under result, so it is parsed twice.
        JSONArray list = new JSONArray(new JSONObject(VSaaS_JSON_API.DevicecAPI_List(token)).getString("result"));
        JSONObject names = new JSONObject();
        // A UID that is listed twice keeps the last nickname.
        for (int i = 0; i < list.length(); i++)
            names.put(list.getJSONObject(i).getString("uid"), list.getJSONObject(i).getString("nickname"));
        return names;
    }

    /** Lists the camera in the app, connected, as the main screen's device list task does. */
    public static MyCamera listed(CameraStandIn.Cam cam) {
        // The same fields feed both the MyCamera and the DeviceInfo, marked Online, so screens
        // that read either list agree.
        MyCamera camera = new MyCamera(cam.name, cam.uid, "admin", cam.password);
        InitCamActivity.DeviceList.add(new DeviceInfo(camera.getUUID(), cam.name, cam.uid, "admin", cam.password,
                "Online", 0, 0, null));
        InitCamActivity.CameraList.add(camera);
        camera.connect(cam.uid);
        camera.start(Camera.DEFAULT_AV_CHANNEL, "admin", cam.password);
        // Blocks up to 5 s until the default AV channel connects, and fails the test otherwise.
        Flow.until(() -> camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL), 5000);
        return camera;
    }

    /** The extras that a camera's settings screens are opened with. */
    public static Intent intentFor(MyCamera camera) {
        return new Intent().putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", camera.getUID());
    }

    /** Sends the camera a request and waits until its reply has reached the app's screens. */
    public static void ask(MyCamera camera, int request, byte[] data, int reply) {
        Replies replies = new Replies();
        // Registered before sending, so a reply that comes quickly is not missed, and removed
        // afterwards so listeners do not pile up on the camera.
        camera.registerIOTCListener(replies);
        camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, request, data);
        // reply is the response type to wait for, for example 929 after a 928 time-zone request.
        Flow.until(() -> replies.types.contains(reply), 5000);
        camera.unregisterIOTCListener(replies);
        // the screens' listeners came first and posted the reply to the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Disconnects every camera and empties the app's lists. */
    public static void reset() {
        // Meant for tearDown: the lists are static, and cameras left in them would reach the next
        // test.
        Camera.uninit();
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
    }

    /** Records what a camera reports: its last channel state and the IO control types that came. */
    public static class Replies implements IRegisterIOTCListener {
        /**
         * Written from the camera's threads and read by the test thread, hence volatile; it stays
         * 0 until a channel report comes.
         */
        public volatile int channelState = 0;
        /**
         * A concurrent set, because types are added on other threads while Flow.until polls; it
         * records each type once and keeps no count.
         */
        public final Set<Integer> types = ConcurrentHashMap.newKeySet();

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            channelState = resultCode;
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            types.add(type);
        }

        /**
         * Session info and frames are not needed by ask and are dropped.
         */
        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frmNo,
                byte[] frmInfo, boolean isIFrame, int codecId) {
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum,
                int frameCount, int incompleteFrameCount) {
        }
    }
}
