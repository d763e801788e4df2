/*
 * Each test drives CameraComponent the way the runtime does: it builds the host view, calls the
 * public JS methods with parsed options and a recording callback, idles the main looper so layout
 * and the surface arrive, and answers permission prompts by hand. Assertions read the answered
 * JSON, toasts, and the Camera held by the component's manager, reached through reflection. Camera
 * 0 faces back and is mounted at 90 degrees; camera 1 faces front at 270. Each lists the preview
 * sizes 1920x1080, 1280x720 and 640x480, and a maximum zoom of 30.
 */
package com.ok.uniplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.function.BiConsumer;

/** Each job as the uni-app runtime calls it: on the component, with JSON options and a callback. */
@RunWith(RobolectricTestRunner.class)
public class CameraComponentTest
{
    private Activity activity;
    private CameraComponent component;
    private TextureView view;

    /** The page's callback: keeps the last answer and how it came. */
    private static class Answer implements UniJSCallback
    {
        JSONObject json;
        boolean keptAlive;

        @Override
        public void invoke(Object data)
        {
            // Keeps only the latest answer, so a test that needs several answers needs one Answer
            // per call.
            json = (JSONObject) data;
        }

        @Override
        public void invokeAndKeepAlive(Object data)
        {
            invoke(data);
            // Records that the callback was kept alive, which getCurrentImage does only when asked
            // to keep it.
            keptAlive = true;
        }
    }

    @Before
    public void showComponent()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        component = new CameraComponent(new UniSDKInstance(activity), null, null);
        // This is the protected host-view factory, reachable because the test is in the same
        // package. Calling it creates the component's manager, so it must come before any
        // component call.
        view = component.initComponentHostView(activity);
        activity.setContentView(view);
    }

    private static void layOut()
    {
        // Running the pending main-thread work lays out the view and hands its surface to the
        // listener. An openCamera that is waiting for the surface answers here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Answer call(BiConsumer<JSONObject, UniJSCallback> method, String options)
    {
        Answer answer = new Answer();
        method.accept(JSON.parseObject(options), answer);
        return answer;
    }

    /** Answers the permission request that the last call raised, as the runtime does. */
    private ShadowActivity.PermissionsRequest answerPermission(boolean allow)
    {
        // Returns the latest request. When the last call raised none, this gives an older request,
        // or null, and the next line fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow)
        {
            // The grant is made in the application before the result is forwarded, so permission
            // checks done while handling the result already pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        component.onActivityRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return request;
    }

    private Camera camera()
    {
        // The field names "cameraManager" and "camera" are read by reflection, so renaming either
        // field breaks every test that uses this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(component, "cameraManager"), "camera");
    }

    private void openBackCamera()
    {
        // Granting the permission and laying out first means openCamera needs no prompt and finds
        // a surface, so it answers during the call itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        layOut();
        assertTrue(call(component::openCamera, "{\"cameraId\":0}").json.getBooleanValue("success"));
    }

    @Test
    public void openCameraAsksForCameraWaitsForTheSurfaceThenPreviews()
    {
        Answer answer = call(component::openCamera, "{\"cameraId\":0}");
        // Request code 100 belongs to the camera permission. The answer is still null because the
        // view has no surface yet.
        assertEquals(100, answerPermission(true).requestCode);
        assertNull(answer.json);

        layOut();

        assertTrue(answer.json.getBooleanValue("success"));
        Camera.Parameters parameters = camera().getParameters();
        // the view is portrait, so the landscape size nearest its ratio is chosen
        assertEquals(640, parameters.getPreviewSize().width);
        // 1920x1080 has the largest area of the picture sizes (2,073,600 against 1,228,800 for
        // 1280x960).
        assertEquals(1920, parameters.getPictureSize().width);
        assertEquals("continuous-picture", parameters.getFocusMode());
        // The back camera is mounted at 90 and the display rotation is 0, so (90 - 0 + 360) % 360
        // = 90.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertFalse(view.getTransform(null).isIdentity());
    }

    @Test
    public void openCameraReportsAnUnsupportedSizeOnceAllowedOrOnceTheSurfaceIsThere()
    {
        // 100x100 is not a listed size, so applying the parameters throws and the answer is a
        // failure.
        String size = "{\"cameraId\":0,\"previewWidth\":100,\"previewHeight\":100}";
        Answer beforeSurface = call(component::openCamera, size);
        answerPermission(true);
        layOut();
        // The first call answers only after layOut, once the surface exists.
        assertFalse(beforeSurface.json.getBooleanValue("success"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Answer beforePermission = call(component::openCamera, size);
        answerPermission(true);
        // The surface already exists, so the second call answers as soon as the permission comes
        // back, with no further layOut.
        assertFalse(beforePermission.json.getBooleanValue("success"));
    }

    @Test
    public void deniedPermissionToastsAndAnswersNothing()
    {
        // Laying out first rules out a missing surface as the reason for the silence; only the
        // denial is tested.
        layOut();
        Answer open = call(component::openCamera, "{}");
        answerPermission(false);
        assertEquals("您尚未打开摄像头的权限", ShadowToast.getTextOfLatestToast());

        Answer record = call(component::startRecord, "{}");
        // Request code 200 belongs to the record-audio permission, and the check runs before any
        // camera is needed.
        assertEquals(200, answerPermission(false).requestCode);
        assertEquals("您尚未打录音权限", ShadowToast.getTextOfLatestToast());

        assertNull(open.json);
        assertNull(record.json);
        // A denied open leaves no camera behind.
        assertNull(camera());
    }

    @Test
    public void switchCameraReopensOnAnotherIdOnly()
    {
        openBackCamera();
        Camera back = camera();

        assertTrue(call(component::switchCamera, "{\"cameraId\":1}").json.getBooleanValue("success"));
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the front camera, mounted at 270, is mirrored
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());

        // Asking for the camera that is already open fails without reopening it; the last opened
        // id stays 1.
        assertFalse(call(component::switchCamera, "{\"cameraId\":1}").json.getBooleanValue("success"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // A switch to a different camera can still fail, here because 100x100 is not a supported
        // size.
        assertFalse(call(component::switchCamera, "{\"cameraId\":0,\"previewWidth\":100,\"previewHeight\":100}").json.getBooleanValue("success"));
    }

    @Test
    public void takePictureWritesTheTurnedJpegToThePath() throws Exception
    {
        openBackCamera();
        String path = File.createTempFile("picture", ".jpg").getPath();

        // "quailty" is the key as the component reads it.
        Answer answer = call(component::takePicture, "{\"path\":\"" + path + "\",\"quailty\":80}");

        assertTrue(answer.json.getBooleanValue("success"));
        assertEquals(path, answer.json.getString("img"));
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // the 1920x1080 picture of the back camera, turned by its 90 degrees
        assertEquals(1080, jpeg.outWidth);
        assertEquals(1920, jpeg.outHeight);
    }

    @Test
    public void getCurrentImageCropsTheFrameToBase64OrAFile()
    {
        openBackCamera();

        // Cropping from (10, 20) with w=100 and h=50 yields a 100x50 image, returned as base64
        // JPEG text under "img".
        Answer crop = call(component::getCurrentImage, "{\"x\":10,\"y\":20,\"w\":100,\"h\":50,\"base64\":true}");
        byte[] jpeg = Base64.getDecoder().decode(crop.json.getString("img"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
        // Without "keep", the callback is invoked once and not kept alive.
        assertFalse(crop.keptAlive);

        Answer file = call(component::getCurrentImage, "{\"keep\":1}");
        assertTrue(file.keptAlive);
        String path = file.json.getString("img");
        assertTrue(path.startsWith("file://") && new File(path.substring(7)).length() > 0);

        // An x of 10000 lies outside the frame, so the crop fails.
        Answer outside = call(component::getCurrentImage, "{\"x\":10000,\"y\":0,\"w\":100,\"h\":50}");
        assertFalse(outside.json.getBooleanValue("success"));
    }

    @Test
    public void recordAsksForAudioThenRecordsOneMp4AtATime()
    {
        openBackCamera();

        Answer start = call(component::startRecord, "{}");
        // Starting to record asks for the audio permission (code 200) and answers once it is
        // granted.
        assertEquals(200, answerPermission(true).requestCode);
        assertTrue(start.json.getBooleanValue("success"));
        // A second start while recording fails; only one recording runs at a time.
        assertFalse(call(component::startRecord, "{}").json.getBooleanValue("success"));

        Answer stop = new Answer();
        component.stopRecord(stop);
        assertTrue(stop.json.getBooleanValue("success"));
        assertTrue(stop.json.getString("path").endsWith(".mp4"));
    }

    @Test
    public void aFailedStartRecordLeavesNoRecorderBehind()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Audio is granted but no camera is open, so the start fails.
        assertFalse(call(component::startRecord, "{}").json.getBooleanValue("success"));

        Answer stop = new Answer();
        component.stopRecord(stop);
        // The failed start left nothing to stop, so stop also fails.
        assertFalse(stop.json.getBooleanValue("success"));

        openBackCamera();
        // After the failure, a start with an open camera still succeeds.
        assertTrue(call(component::startRecord, "{}").json.getBooleanValue("success"));
    }

    @Test
    public void stopRecordWithoutARecordingFails()
    {
        Answer stop = new Answer();
        component.stopRecord(stop);
        assertFalse(stop.json.getBooleanValue("success"));
        // A stop with no recording answers with a fixed message.
        assertEquals("没有开始录制，或者开始录制失败", stop.json.getString("msg"));
    }

    @Test
    public void getCamerasListsBackAndFront()
    {
        Answer answer = new Answer();
        component.getCameras(answer);
        // The ids run from 0 to the camera count minus one, and each object lists "cameraId"
        // before "facing".
        assertEquals("[{\"cameraId\":0,\"facing\":\"back\"},{\"cameraId\":1,\"facing\":\"front\"}]",
                answer.json.getJSONArray("cameras").toJSONString());
    }

    @Test
    public void previewSizesNeedAnOpenCameraOrOpenTheOneAskedFor()
    {
        Answer none = new Answer();
        component.getSupportedPreviewSizes(none);
        // With no camera open, the plain size query fails instead of opening one.
        assertFalse(none.json.getBooleanValue("success"));

        Answer answer = call(component::getSupportedPreviewSizesByCameraId, "{\"cameraId\":1}");
        // The by-id variant asks with code 500, opens camera 1 and lists its three preview sizes.
        assertEquals(500, answerPermission(true).requestCode);
        assertEquals(3, answer.json.getJSONArray("sizes").size());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void pictureSizesNeedAnOpenCameraOrOpenTheOneAskedFor()
    {
        Answer none = new Answer();
        component.getSupportedPictureSizes(none);
        assertFalse(none.json.getBooleanValue("success"));

        Answer answer = call(component::getSupportedPictureSizesByCameraId, "{\"cameraId\":1}");
        // Code 600 is the picture-size request. Index 1 is the second listed picture size,
        // 1280x960.
        assertEquals(600, answerPermission(true).requestCode);
        assertEquals("{\"width\":1280,\"height\":960}", answer.json.getJSONArray("sizes").getJSONObject(1).toJSONString());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void zoomReportsItsMaximumAndSetsAnIndex()
    {
        openBackCamera();
        Answer max = new Answer();
        component.getMaxZoomFactor(max);
        // The answer is the camera's max-zoom value, 30.
        assertEquals(30, max.json.getIntValue("value"));

        component.setZoomFactor(JSON.parseObject("{\"value\":3}"));
        // The value is applied as a zoom index, not as a ratio, so 3 becomes zoom 3.
        assertEquals(3, camera().getParameters().getZoom());
    }

    @Test
    public void flashTurnsTheTorchOnAndOff()
    {
        openBackCamera();
        component.flashOpen();
        // The flash is switched in torch mode, which stays on while the preview runs.
        assertEquals("torch", camera().getParameters().getFlashMode());
        component.flashClose();
        assertEquals("off", camera().getParameters().getFlashMode());
    }

    @Test
    public void releaseFreesTheCamera()
    {
        openBackCamera();
        Camera camera = camera();
        component.release();
        assertTrue(shadowOf(camera).isReleased());
        // After release the manager no longer holds a camera, so other calls find none.
        assertNull(camera());
    }
}
