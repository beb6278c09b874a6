/*
 * Checks the two thumbnail loaders. On a first call loadDrawable returns null and later passes the
 * drawable to the callback; a second call for the same path returns that same object at once.
 * Images are real PNGs written with ImageIO. Videos are empty files whose metadata and frame are
 * registered with Robolectric's media retriever shadow. Landscape and portrait sources must both
 * come out square, and an undecodable file must reach the callback with a null drawable and its
 * path. The loaded and failed fields are set from callbacks and polled with Flow.until.
 */
package com.tutk.P2PCam264.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoadersTest {
    /**
     * Built once per test instance; its files directory holds every generated file.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private Drawable loaded;
    /** The path that a callback gave no drawable for. */
    private String failed;

    /**
     * Any drawable other than a BitmapDrawable makes this throw ClassCastException and fails the
     * test.
     */
    private static Bitmap bitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void anImageGivesASquareThumbnailAtAQuarterThenTheCachedOne() throws Exception {
        File file = new File(activity.getFilesDir(), "photo.png");
        // A 400×300 landscape image: the square's side is the shorter edge, 300, and a quarter of
        // it is the expected 75.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        AsyncImageLoader loader = new AsyncImageLoader(activity);
        assertNull(loader.loadDrawable(file.getPath(), (drawable, url) -> loaded = drawable));
        Flow.until(() -> loaded != null, 5000);
        assertEquals(75, bitmap(loaded).getWidth());
        assertEquals(75, bitmap(loaded).getHeight());
        // A null callback is enough here because a cached path is returned directly, and
        // assertSame requires the very same instance.
        assertSame(loaded, loader.loadDrawable(file.getPath(), null));

        // a portrait photo gives the centred square of its width; a file that is no image, none
        File portrait = new File(activity.getFilesDir(), "portrait.png");
        // Portrait 300×400: the shorter edge is now the width, 300, so the square is again 75×75.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", portrait);
        loaded = null;
        loader.loadDrawable(portrait.getPath(), (drawable, url) -> loaded = drawable);
        Flow.until(() -> loaded != null, 5000);
        assertEquals(75, bitmap(loaded).getWidth());
        assertEquals(75, bitmap(loaded).getHeight());
        File broken = new File(activity.getFilesDir(), "broken.png");
        // An empty file, which is not a valid image.
        new FileOutputStream(broken).close();
        // the host then decodes as the platform does: a file that is no image gives no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // failed gets the path only when the drawable is null, so a non-null result leaves it
        // unset and the wait times out.
        loader.loadDrawable(broken.getPath(), (drawable, url) -> failed = drawable == null ? url : null);
        Flow.until(() -> broken.getPath().equals(failed), 5000);
    }

    /** The host decodes no video: its media retriever gives the frame registered for the file. */
    @Test
    public void aVideoGivesASquareThumbnailOfItsFrameThenTheCachedOne() throws Exception {
        File file = new File(activity.getFilesDir(), "clip.mp4");
        new FileOutputStream(file).close();
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // 320×240 with a 1000 ms duration; the frame is registered at 500000 µs, halfway through.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        AsyncVideoImageLoader loader = new AsyncVideoImageLoader(activity);
        assertNull(loader.loadDrawable(file.getPath(), (drawable, url) -> loaded = drawable));
        Flow.until(() -> loaded != null, 5000);
        // A 320×240 frame gives 240×240: the square takes the shorter side at full size, with no
        // quarter scaling as for images.
        assertEquals(240, bitmap(loaded).getWidth());
        assertEquals(240, bitmap(loaded).getHeight());
        assertSame(loaded, loader.loadDrawable(file.getPath(), null));

        // a portrait video gives the centred square of its width; a file the host can't read, none
        File portrait = new File(activity.getFilesDir(), "portrait.mp4");
        new FileOutputStream(portrait).close();
        source = DataSource.toDataSource(portrait.getAbsolutePath());
        // Portrait 240×320: the width, 240, is the shorter side, so the thumbnail is again
        // 240×240.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
        loaded = null;
        loader.loadDrawable(portrait.getPath(), (drawable, url) -> loaded = drawable);
        Flow.until(() -> loaded != null, 5000);
        assertEquals(240, bitmap(loaded).getWidth());
        assertEquals(240, bitmap(loaded).getHeight());
        // No metadata or frame is registered for this file, so the retriever gives nothing and the
        // callback must get null with the path.
        File broken = new File(activity.getFilesDir(), "broken.mp4");
        new FileOutputStream(broken).close();
        loader.loadDrawable(broken.getPath(), (drawable, url) -> failed = drawable == null ? url : null);
        Flow.until(() -> broken.getPath().equals(failed), 5000);
    }
}
