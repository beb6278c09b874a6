package com.tutk.Kalay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;

import general.VSaaS_JSON_API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testsupport.Cloud;
import testsupport.Idle;

/** The cloud half of the camera password: the rules, the token, DeviceAPI_ChangePwd, then the camera. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPasswordCloudTest {
    private String token, uid;
    private MyCamera camera;
    private Activity screen;

    @Before
    public void cameraOfTheAccount() {
        token = Cloud.account(Cloud.email(), "Secret123");
        uid = "SECPWD" + System.nanoTime();
        StandIns.camera.addCamera(uid, "Campass12", "Nursery", "VC921");
        VSaaS_JSON_API.DevicecAPI_Add(token, uid, "admin", "Campass12", "Nursery", "0");
        MyCamera.init();
        camera = new MyCamera("Nursery", uid, "admin", "Campass12");
        camera.connect(uid);
        camera.start(0, "admin", "Campass12");
        Idle.until(() -> camera.isChannelConnected(0), 5000);
        InitCamActivity.CameraList.add(camera);
        InitCamActivity.DeviceList.add(new DeviceInfo(camera.getUUID(), "Nursery", uid, "admin", "Campass12", "", 0, 0, null));
        Intent intent = new Intent().putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", uid);
        screen = Robolectric.buildActivity(SecurityPasswordActivity.class, intent).setup().get();
    }

    @After
    public void dropCamera() {
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
        camera.disconnect();
    }

    private void submit(String old, String password, String confirm) {
        Cloud.type(screen, R.id.edtOldPwd, old);
        Cloud.type(screen, R.id.edtNewPwd, password);
        Cloud.type(screen, R.id.edtConfirmPwd, confirm);
        screen.getActionBar().getCustomView().findViewById(R.id.bar_right_btn).performClick();
    }

    private String change(String old, String password, String confirm) {
        submit(old, password, confirm);
        return Cloud.dialog();
    }

    @Test
    public void cameraPasswordInTheCloud() {
        assertEquals(screen.getString(R.string.tips_all_field_can_not_empty), change("", "Newcam123", "Newcam123"));
        assertEquals(screen.getString(R.string.tips_old_new_pwd_same), change("Campass12", "Campass12", "Campass12"));
        assertEquals(screen.getString(R.string.tips_old_password_is_wrong), change("Campass13", "Newcam123", "Newcam123"));
        assertEquals(screen.getString(R.string.tips_new_passwords_do_not_match), change("Campass12", "Newcam123", "Newcam124"));
        assertEquals(screen.getString(R.string.tips_make_sure_rules), change("Campass12", "newcam123", "newcam123"));

        submit("Campass12", "Newcam123", "Newcam123");
        Idle.until(screen::isFinishing, 10000);
        assertTrue(VSaaS_JSON_API.DevicecAPI_List(token).contains("\"password\":\"Newcam123\""));
        assertEquals("Newcam123", StandIns.camera.cams.get(uid).password);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Newcam123", shadowOf(screen).getResultIntent().getStringExtra("new"));
    }

    @Test
    public void passwordRules() {
        String rules = screen.getString(R.string.tips_make_sure_rules);
        for (String bad : new String[] { "Abcdef1", "Abc1234567abc", "abcdefg1", "Abcdefgh", "Abc1234!", "Abc!1234" })
            assertEquals(bad, rules, change("Campass12", bad, bad));
        // this screen checks the rules after the confirmation: a password within them goes to the cloud
        submit("Campass12", "ABCDEFG1", "ABCDEFG1");
        Idle.until(screen::isFinishing, 10000);
        assertEquals("ABCDEFG1", StandIns.camera.cams.get(uid).password);
    }
}
