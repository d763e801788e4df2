package com.ok.uniplugin.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.List;

/**
 * Static helpers for CameraManager: camera facing and orientation, size choice, picture rotation
 * and file names.
 */
public class Tools
{

    /**
     * The degrees for Camera.setDisplayOrientation that keep the preview upright on the current
     * display rotation. A front camera's preview is mirrored, so its angle is compensated.
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3 quarter turns.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Camera sizes are landscape, so the view's longer side is taken as the width. A size equal to
     * the view wins, otherwise the one whose width/height ratio is nearest.
     */
    public static Camera.Size getCloselyPreSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> preSizeList)
    {
        int reqWidth = Math.max(surfaceWidth, surfaceHeight);
        int reqHeight = Math.min(surfaceWidth, surfaceHeight);
        for (Camera.Size size : preSizeList)
        {
            if (size.width == reqWidth && size.height == reqHeight)
            {
                return size;
            }
        }

        float reqRatio = (float) reqWidth / reqHeight;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size : preSizeList)
        {
            float deltaRatio = Math.abs(reqRatio - (float) size.width / size.height);
            if (deltaRatio < deltaRatioMin)
            {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

    /**
     * The largest supported picture size.
     */
    public static Camera.Size getCameraPictureSize(Camera camera)
    {
        Camera.Size retSize = null;
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes())
        {
            if (retSize == null || size.width * size.height > retSize.width * retSize.height)
            {
                retSize = size;
            }
        }
        return retSize;
    }

    /**
     * True when the camera faces front.
     */
    public static boolean isFront(int cameraId)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Decodes the JPEG and turns it clockwise by degrees.
     */
    public static Bitmap rotateImage(byte[] jpeg, int degrees)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A new path in the app's cache folder, which Android gives as java.io.tmpdir, named by the
     * current time in milliseconds followed by the suffix.
     */
    public static String getFileName(String suffix)
    {
        return new File(System.getProperty("java.io.tmpdir"), System.currentTimeMillis() + suffix).getPath();
    }

    /**
     * Answers {"success":true,"cameras":[{"cameraId":0,"facing":"back"},...]}.
     */
    public static void getCameras(UniJSCallback callback)
    {
        JSONArray cameras = new JSONArray();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            JSONObject camera = new JSONObject();
            camera.put("cameraId", i);
            camera.put("facing", isFront(i) ? "front" : "back");
            cameras.add(camera);
        }
        JSONObject back_info = new JSONObject();
        back_info.put("success", true);
        back_info.put("cameras", cameras);
        callback.invoke(back_info);
    }
}
