/*
 * Gives tests one way to move through screens under Robolectric: next builds the activity that a
 * screen last started from its intent, back and pressBack pass results and key presses, and type,
 * text, shown, row and dialog fill and read views. Waiting rests on until, which keeps idling the
 * main looper and polling a condition in wall-clock time, since the app's requests finish on other
 * threads. main and settings build on until to wait for connected cameras and for a settings
 * screen's replies.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.DeviceInfo;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Moves between the app's screens as the system would, reads what they show, and waits for them. */
public final class Flow {
    private Flow() { }

    /** Runs the main looper until a condition holds, for work done on background threads. */
    public static void until(BooleanSupplier condition, long millis) {
        // Wall-clock time, not the looper's clock, because the awaited work runs on other threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled before each check, so results posted from other threads land
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition that holds at the deadline still passes;
            // a failure comes after millis plus at most one sleep and one idle.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
            try {
                // The 10 ms sleep lets background threads run between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for checks that nothing more happens. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline of millis + 1000 lies past end, so this until never fails; runFor(500), for
        // example, idles the looper about every 10 ms for roughly 500 ms.
        until(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    /** Opens the screen that this one started last. */
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next start, and with none left intent is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is loaded by the name in the intent's component, so an intent without a
            // component fails here.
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
        // from's own starting intent is passed as the request; if from never called setResult, its
        // code is RESULT_CANCELED and the intent null.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    public static void pressBack(Activity screen) {
        // Only the key-down is delivered, straight to onKeyDown, with no key-up after it.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Types into a field, which takes the focus as a tap would. */
    public static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        // Robolectric does not move focus on setText, so the field is made the focused view
        // explicitly.
        shadowOf(screen).setCurrentFocus(field);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity screen, int id) {
        // Looks only at the view's own visibility, not its parents', unlike View.isShown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Text view {@code id} of row {@code row} of a list; null while the list has no such row. */
    public static String row(ListView list, int row, int id) {
        // populateItems lays out the adapter's rows so that getChildAt can return them; a row not
        // laid out gives null.
        shadowOf(list).populateItems();
        View item = list.getChildAt(row);
        return item == null ? null : ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Waits for a message dialog (not a progress one), closes it and gives its text. */
    public static String dialog() {
        until(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so an older message dialog under a newer one is
            // never read.
            return latest != null && latest.isShowing() && latest.findViewById(R.id.tvText) != null;
        }, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.tvText)).getText().toString();
        // Dismissed so that the next call waits for a new dialog instead of returning this one
        // again.
        dialog.dismiss();
        return text;
    }

    /** The main screen, logged in, once every camera of the account is connected. */
    public static MultiViewActivity main() {
        MultiViewActivity main = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        until(() -> {
            // Read under the list's own lock, so code that locks the same list cannot change it
            // mid-loop.
            synchronized (InitCamActivity.DeviceList) {
                for (DeviceInfo device : InitCamActivity.DeviceList)
                    if (!device.Online)
                        return false;
                // An empty list counts as not ready, so the wait lasts until at least one device
                // is listed, failing after 15 s.
                return InitCamActivity.DeviceList.size() > 0;
            }
        }, 15000);
        return main;
    }

    /**
     * The settings screen of the main screen's camera in row {@code row}, once the camera's replies
     * are in: its time zone, its recording mode and its sensitivity.
     */
    public static Activity settings(MultiViewActivity main, int row) {
        shadowOf((ListView) main.findViewById(R.id.lvDevice)).performItemClick(row);
        // next consumes the started intent, so a later Flow.next on main will not see this one.
        Activity settings = next(main);
        until(() -> shown(settings, R.id.layoutTimeZone) && text(settings, R.id.tvRecording).length() > 0
                && settings.findViewById(R.id.layoutEvent).isClickable(), 5000);
        return settings;
    }
}
