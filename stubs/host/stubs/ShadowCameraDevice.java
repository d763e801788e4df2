// Stand-in for the camera device, which Robolectric lacks: a shadow of android.hardware.Camera
// with two cameras, 0 facing back and 1 facing front, each with the parameters a phone reports
// (zoom, focus and flash modes, preview and picture sizes), refusing sizes it does not list as a
// device does; autoFocus completes at once and takePicture hands the JPEG
// callback a real JPEG of the current picture size, a solid frame.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera
{
    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras()
    {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info)
    {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
    }

    @Implementation
    protected static Camera open(int cameraId)
    {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // Robolectric keeps a camera's parameters across opens; the first open fills them.
        if (!parameters.isZoomSupported())
        {
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            parameters.set("zoom", 0);
            parameters.set("focus-mode-values", cameraId == 0 ? "auto,continuous-picture" : "fixed");
            parameters.set("flash-mode-values", cameraId == 0 ? "off,auto,on,torch" : "off");
            parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
            parameters.set("picture-size-values", "1920x1080,1280x960,640x480");
        }
        ShadowCamcorderProfile.addProfile(cameraId, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 2, 48000));
        return camera;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters)
    {
        if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())
                || !parameters.getSupportedPictureSizes().contains(parameters.getPictureSize()))
        {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback)
    {
        super.autoFocus(callback);
        invokeAutoFocusCallback(true, camera);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
    {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
}
