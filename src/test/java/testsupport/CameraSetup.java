package testsupport;

import android.content.Context;
import android.content.Intent;

import com.tutk.IOTC.Camera;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.zenrira.general.DatabaseManager;

import general.VSaaS_JSON_API;

import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;
import standin.StandIns;

/** Cameras of the camera stand-in, an account that holds them, and the app's lists of them. */
public final class CameraSetup {
	public static final String PASSWORD = "Abcdefg12";
	private static final Random random = new Random();

	private CameraSetup() {
	}

	/** Starts the stand-ins and adds a camera with a fresh 20-character UID. */
	public static CameraStandIn.Cam camera(String name, String model) {
		StandIns.startAll();
		String uid = String.format("TEST%016d", Math.floorMod(random.nextLong(), 10000000000000000L));
		return StandIns.camera.addCamera(uid, PASSWORD, name, model);
	}

	/** Signs up an active account holding the cameras and stores its login as the log-in screen does. */
	public static void logIn(CameraStandIn.Cam... cams) {
		StandIns.startAll();
		String email = "user" + random.nextInt(Integer.MAX_VALUE) + "@example.com";
		VSaaS_JSON_API.UserAPI_Signup(email, "Secret123", "Ann", "Lee", "en");
		StandIns.cloud.activate(email);
		String token = VSaaS_JSON_API.JWT_Auth(email, "Secret123");
		for (CameraStandIn.Cam cam : cams)
			VSaaS_JSON_API.DevicecAPI_Add(token, cam.uid, "admin", cam.password, cam.name, "0");
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Login Email", Context.MODE_PRIVATE).edit()
				.putString("loginEmail", MultiEncryptor.encode(email))
				.putString("loginPwd", MultiEncryptor.encode("Secret123")).commit();
		// The main screen opens the database on two threads at once; made here first, its tables
		// are not created twice.
		new DatabaseManager(app).getWritableDatabase().close();
	}

	/**
	 * Opens the main screen logged in to an account holding the cameras and waits until its device
	 * task has listed them all. The wait does not run the main looper: the task fills the list the
	 * screen shows from its own thread, and a layout in between fails.
	 */
	public static MultiViewActivity openMain(CameraStandIn.Cam... cams) {
		logIn(cams);
		MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
		long end = System.currentTimeMillis() + 10000;
		while (MultiViewActivity.CameraList.size() < cams.length && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return main;
	}

	/** Lists the camera connected, as the main screen's device list task does. */
	public static MyCamera listed(CameraStandIn.Cam cam) {
		final MyCamera camera = new MyCamera(cam.name, cam.uid, "admin", cam.password);
		MultiViewActivity.DeviceList.add(new DeviceInfo(camera.getUUID(), cam.name, cam.uid, "admin", cam.password,
				"Online", 0, 0, null));
		MultiViewActivity.CameraList.add(camera);
		camera.connect(cam.uid);
		camera.start(Camera.DEFAULT_AV_CHANNEL, "admin", cam.password);
		Idle.until(() -> camera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL), 5000);
		return camera;
	}

	/** The extras the camera settings screen opens a camera's screens with. */
	public static Intent intentFor(MyCamera camera) {
		return new Intent().putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", camera.getUID());
	}

	/** Disconnects every camera and empties the app's lists. */
	public static void reset() {
		Camera.uninit();
		MultiViewActivity.CameraList.clear();
		MultiViewActivity.DeviceList.clear();
	}
}
