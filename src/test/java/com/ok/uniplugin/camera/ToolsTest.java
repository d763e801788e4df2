/*
 * Checks Tools' size choice, display orientation and JPEG rotation against the two-camera setup,
 * with the back camera mounted at 90 and the front at 270.
 */
package com.ok.uniplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
    private static String text(Camera.Size size)
    {
        return size.width + "x" + size.height;
    }

    @Test
    public void closelyPreSizeTakesAnEqualSizeElseTheNearestRatio()
    {
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1920, 1080), camera.new Size(1280, 720), camera.new Size(640, 480));

        // 720x1280 is read as landscape 1280x720, an exact match.
        assertEquals("1280x720", text(Tools.getCloselyPreSize(720, 1280, sizes)));
        // 2000/1080 ≈ 1.852 ties 1920x1080 and 1280x720 at 1.778; the strict less-than keeps the
        // first listed.
        assertEquals("1920x1080", text(Tools.getCloselyPreSize(1080, 2000, sizes)));
        // 1000/760 ≈ 1.316 is nearest 640x480's 1.333.
        assertEquals("640x480", text(Tools.getCloselyPreSize(1000, 760, sizes)));
    }

    @Test
    public void displayOrientationTurnsBackAndMirrorsFront()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);

        // back camera mounted at 90 degrees, front at 270
        assertEquals(270, Tools.getCameraDisplayOrientation(activity, 0));
        // At a rotation of 180, the back camera gives (90 - 180 + 360) % 360 = 270 and the front
        // gives (360 - (270 + 180) % 360) % 360 = 270.
        assertEquals(270, Tools.getCameraDisplayOrientation(activity, 1));
    }

    @Test
    public void rotateImageTurnsAQuarterSwappingSides()
    {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        Bitmap turned = Tools.rotateImage(jpeg.toByteArray(), 90);

        assertEquals(20, turned.getWidth());
        // A quarter turn of 40x20 swaps the sides to 20x40.
        assertEquals(40, turned.getHeight());
    }
}
