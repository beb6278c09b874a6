// The start, not a test (its name matches none of surefire's includes): runs the stand-ins of
// stubs/ on loopback, opens the manifest's launcher activity in Robolectric as a new user meets
// it, follows the screen it opens, prints that screen's texts and writes target/start.png.
//   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * Native graphics mode lets decor.draw paint real pixels for the screenshot. The qualifiers fix a
 * 360 by 640 dp screen at xhdpi, which sets the size of the window being drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Started before any activity opens, so the calls the app makes while opening find them
        // running.
        StandIns.startAll();
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category.
        // Its class name comes from the manifest.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity shown = open(launcher, main);
        // When the launcher starts another screen, as it can on a first run, that intent is left
        // here. Only one such hop is followed, and null means the launcher itself is the screen.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            shown = open(next.getComponent().getClassName(), next);
        }
        // Drains the work posted to the main thread, so texts set after the start appear in both
        // the printout and the picture.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + shown.getClass().getName());
        View decor = shown.getWindow().getDecorView();
        print(decor);
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * setup() takes the activity through create, start, resume and visible. asSubclass throws
     * ClassCastException when the named class is not an Activity.
     */
    private static Activity open(String name, Intent intent) throws ClassNotFoundException {
        System.out.println("Opening " + name);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Walks the tree depth first. A view that is invisible or gone cuts off its whole subtree. Any
     * TextView subclass that has text, such as a Button or an EditText, is printed with its simple
     * class name.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
