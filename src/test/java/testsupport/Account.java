package testsupport;

import android.content.Context;

import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;

import general.VSaaS_JSON_API;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.CameraStandIn;
import standin.StandIns;

/**
 * An activated cloud account of the stand-in, logged in on this app (the stored login that the
 * log-in screen writes), and cameras of the camera stand-in added to it. Clears the app's static
 * camera lists, which outlive each test.
 */
public final class Account {
    private static int count = 0;
    public final String email, password = "Secret12";
    public final String token;

    private Account(Context context) {
        StandIns.startAll();
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
        synchronized (Account.class) {
            email = "user" + (++count) + "-" + System.nanoTime() + "@example.com";
        }
        VSaaS_JSON_API.UserAPI_Signup(email, password, "Ann", "Lee", "en");
        StandIns.cloud.activate(email);
        token = VSaaS_JSON_API.JWT_Auth(email, password);
        context.getSharedPreferences("Login Email", Context.MODE_PRIVATE).edit()
                .putString("loginEmail", MultiEncryptor.encode(email))
                .putString("loginPwd", MultiEncryptor.encode(password)).commit();
    }

    public static Account loggedIn(Context context) {
        return new Account(context);
    }

    /** A new camera on the stand-in (password Cam12345), not yet in the account. */
    public static CameraStandIn.Cam newCamera(String name, String model) {
        StandIns.startAll();
        String uid;
        synchronized (Account.class) {
            uid = String.format("H5CAM%015d", ++count);
        }
        return StandIns.camera.addCamera(uid, "Cam12345", name, model);
    }

    /** A new camera, added to the account. */
    public CameraStandIn.Cam addCamera(String name, String model) {
        CameraStandIn.Cam cam = newCamera(name, model);
        VSaaS_JSON_API.DevicecAPI_Add(token, cam.uid, "admin", cam.password, name, "0");
        return cam;
    }

    /** The names of the account's cameras in the cloud's list, by UID. */
    public JSONObject cloudNames() throws Exception {
        JSONArray list = new JSONArray(new JSONObject(VSaaS_JSON_API.DevicecAPI_List(token)).getString("result"));
        JSONObject names = new JSONObject();
        for (int i = 0; i < list.length(); i++)
            names.put(list.getJSONObject(i).getString("uid"), list.getJSONObject(i).getString("nickname"));
        return names;
    }
}
