package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.DeviceInfo;

import org.robolectric.Robolectric;

/** Moves between the app's screens as the system would, for the main-screen and settings tests. */
public final class Flow {
    private Flow() { }

    /** Opens the screen that this one started last. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T opened = (T) Robolectric.buildActivity(type, intent).setup().get();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a screen that has finished to the screen that started it. */
    public static void back(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Runs the main looper for a while, for replies that change nothing one could wait for. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        Idle.until(() -> System.currentTimeMillis() > end, 2000);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Text view {@code id} of row {@code row} of a list. */
    public static String row(ListView list, int row, int id) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The main screen, logged in, once every camera of the account is connected. */
    public static MultiViewActivity main() {
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        Idle.until(() -> {
            for (DeviceInfo device : InitCamActivity.DeviceList)
                if (!device.Online)
                    return false;
            return InitCamActivity.DeviceList.size() > 0;
        }, 15000);
        return main;
    }

    /** The settings screen of the main screen's camera in row {@code row}. */
    public static Activity settings(MultiViewActivity main, int row) {
        shadowOf((ListView) main.findViewById(R.id.lvDevice)).performItemClick(row);
        Activity settings = next(main);
        settle();
        return settings;
    }

    /** Disconnects every camera and empties the app's lists, which outlive each test. */
    public static void reset() {
        Camera.uninit();
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
    }

    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
