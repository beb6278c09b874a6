package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;

import general.VSaaS_JSON_API;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** Accounts of the cloud stand-in, and what the account screens show, for the cloud-side tests. */
public final class Cloud {
    private static int count;

    private Cloud() { }

    /** A new e-mail address, unused on the stand-ins of this JVM. */
    public static String email() {
        return "user" + (++count) + "x" + System.nanoTime() + "@mail.example";
    }

    /** Signs an activated account up and stores its login as the log-in page does; gives a token. */
    public static String account(String email, String password) {
        StandIns.startAll();
        VSaaS_JSON_API.UserAPI_Signup(email, password, "Ann", "Lee", "en");
        StandIns.cloud.activate(email);
        RuntimeEnvironment.getApplication().getSharedPreferences("Login Email", 0).edit()
                .putString("loginEmail", MultiEncryptor.encode(email))
                .putString("loginPwd", MultiEncryptor.encode(password)).commit();
        return VSaaS_JSON_API.JWT_Auth(email, password);
    }

    /** Types into a field, which takes the focus as a tap would. */
    public static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        shadowOf(activity).setCurrentFocus(field);
    }

    /** Waits for a message dialog (not a progress one), closes it and gives its text. */
    public static String dialog() {
        Idle.until(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && latest.findViewById(R.id.tvText) != null;
        }, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.tvText)).getText().toString();
        dialog.dismiss();
        return text;
    }
}
