/*
 * Runs a legacy android.hardware.Camera preview in a TextureView for a uni-app JS bridge, and adds
 * MediaRecorder video, still pictures, view snapshots, zoom and torch control. Each entry point
 * that needs a permission (openCamera, startRecord and the two size queries) first checks it. If
 * the permission is missing, it stores its options and callback in fields and requests it, and
 * onRequestPermissionsResult replays the call by request code. Opening also waits for the surface:
 * doOpenCamera returns early until onSurfaceTextureAvailable replays openCamera with the stored
 * open_options. The open camera, cameraId, orientation, recorder and last output path are shared
 * by recording, pictures, zoom and flash, so a camera must be open before those calls. Results go
 * back as JSON objects with a "success" flag.
 */
package com.ok.uniplugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

public class CameraManager
{

    TextureView textureView;
    /**
     * Set true by onSurfaceTextureAvailable. While it is false, doOpenCamera returns without
     * opening anything.
     */
    boolean textureViewAvailable = false;
    /**
     * Set by doOpenCamera when it is called before the surface exists, so that
     * onSurfaceTextureAvailable replays openCamera with open_options and open_callback.
     */
    boolean textureViewAvailable_needOpen = false;


    /**
     * Held while the RECORD_AUDIO request (code 200) is pending. onRequestPermissionsResult passes
     * them straight to doStartRecord.
     */
    private JSONObject record_options = null;
    private UniJSCallback record_callback = null;
    private Activity activity;
    /**
     * Sticky camera id: any call whose options carry "cameraId" overwrites it, and later calls
     * without the key reuse it. Tools.isFront(cameraId) picks the focus, flash, frame-rate and
     * rotation branches.
     */
    private int cameraId = 1;
    /**
     * Degrees passed to setDisplayOrientation, reused as the recording orientation hint and the
     * picture rotation.
     */
    private int orientation = 90;
    /**
     * True from just before the preview starts until release.
     */
    private boolean is_opened = false;
    /**
     * Non-null only between a successful doStartRecord and stopRecord. doStartRecord refuses to
     * start while it is set.
     */
    private MediaRecorder mRecorder;
    private Camera camera;
    /**
     * Last output path, written by doStartRecord and by takePicture's file branch. stopRecord
     * reports it.
     */
    private String tmp_file_path = "";
    /**
     * Saved by openCamera so that both the permission result (code 100) and the surface listener
     * can replay the open.
     */
    private JSONObject open_options;
    private UniJSCallback open_callback;
    /**
     * Pending preview-size query, replayed under request code 500.
     */
    private JSONObject GetSupportedPreview_options = null;
    private UniJSCallback GetSupportedPreview_callback = null;
    /**
     * Pending picture-size query, replayed under request code 600.
     */
    private JSONObject GetSupportedPicture_options = null;
    private UniJSCallback GetSupportedPicture_callback = null;
    private Camera.Size show_size = null;


    public CameraManager(Activity context, TextureView view)
    {
        activity = context;
        textureView = view;
        // The listener is installed at construction, so surface availability is tracked before any
        // openCamera call.
        initComponentHostView();
    }

    private void initComponentHostView()
    {

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            // Last size seen, used to ignore repeated size events with unchanged dimensions.
            private int width;
            private int height;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                Log.e("rlr", "onSurfaceTextureAvailable: ");
                textureViewAvailable = true;
                // Open the camera now if it was requested before the surface existed
                if (textureViewAvailable_needOpen)
                {
                    // openCamera rechecks the permission and then calls doOpenCamera, which now
                    // passes the surface check.
                    openCamera(open_options, open_callback);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
                Log.e("rlr", "onSurfaceTextureSizeChanged: ");
                // An unchanged size returns early without touching the stored width and height.
                if (this.width == width && this.height == height)
                {
                    return;
                }
                this.width = width;
                this.height = height;
                Log.e("rlr", "surfaceChanged: ");
                if (camera != null && is_opened)
                {

                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // Returning false tells TextureView not to release the SurfaceTexture itself on
                // destruction.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {

            }
        });
    }


    public void openCamera(JSONObject options, UniJSCallback callback)
    {
        Log.e("rlr", "openCamera: "+options.toJSONString());
        try
        {
            // Stored before the permission check so that both deferred paths, the permission
            // result and the surface wait, can replay this exact request.
            open_options = options;
            open_callback = callback;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                // Request code 100 is matched in onRequestPermissionsResult. On grant it calls
                // openCamera again. On denial only a toast is shown and this callback is not
                // invoked.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
            }
            else
            {
                doOpenCamera(options, callback);
            }
        }
        catch (Exception e)
        {
            // Errors thrown by doOpenCamera, such as a RuntimeException from Camera.open or
            // setParameters, are reported here with their message.
            JSONObject back_info = new JSONObject();
            back_info.put("success", false);
            back_info.put("msg", e.getMessage());
            callback.invoke(back_info);
        }
    }

    public void doOpenCamera(JSONObject options, UniJSCallback callback)
    {
        // An early return invokes no callback. The request completes later, when the surface
        // listener replays it.
        if (!textureViewAvailable)
        {
            textureViewAvailable_needOpen = true;
            return;
        }

        Log.e("rlr", "doOpenCamera: "+ options.toJSONString());

        // A missing "cameraId" keeps the current id. For example, an options object {} after a
        // switch to 0 reopens camera 0.
        cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : cameraId;
        // Without an explicit "orientation", the degrees come from
        // Tools.getCameraDisplayOrientation for this activity and camera.
        orientation = options.containsKey("orientation") ? options.getIntValue("orientation") : Tools.getCameraDisplayOrientation(activity, cameraId);
        if (camera != null)
        {
            // The previous camera handle is freed before Camera.open, so reopening the same id
            // does not clash with it.
            release();
        }

        camera = Camera.open(cameraId);
        camera.setDisplayOrientation(orientation);

        Camera.Parameters parameters = camera.getParameters();

        // Only "previewWidth" is tested. fastjson's getIntValue returns 0 for a missing
        // "previewHeight", and the pair must be a size the camera supports or setParameters at the
        // end throws.
        if (options.containsKey("previewWidth"))
        {
            parameters.setPreviewSize(options.getIntValue("previewWidth"), options.getIntValue("previewHeight"));
            // The view transform is built from the same size that goes to the camera, so the
            // displayed aspect ratio matches the frames.
            textureView.setTransform(MatrixTools.getShowMatrix(textureView, options.getIntValue("previewWidth"), options.getIntValue("previewHeight")));

        }
        else
        {
            // With no size given, the supported preview size closest to the view's current width
            // and height is chosen by Tools.getCloselyPreSize.
            Camera.Size previewSize = Tools.getCloselyPreSize(textureView.getWidth(), textureView.getHeight(), parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            textureView.setTransform(MatrixTools.getShowMatrix(textureView, previewSize));
        }

        // The picture size follows the same rule: the explicit "pictureWidth"/"pictureHeight"
        // pair, otherwise Tools.getCameraPictureSize.
        if (options.containsKey("pictureWidth"))
        {

            parameters.setPictureSize(options.getIntValue("pictureWidth"), options.getIntValue("pictureHeight"));
        }
        else
        {
            Camera.Size pictureSize = Tools.getCameraPictureSize(camera);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // Continuous focus is set only when Tools.isFront is false and the mode is supported.
        if (!Tools.isFront(cameraId) && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // All parameter changes are applied in one call, so one rejected value fails the whole
        // open.
        camera.setParameters(parameters);


        JSONObject back_info = new JSONObject();

        try
        {
            // Set before the preview is bound, so it stays true even when setPreviewTexture
            // throws.
            is_opened = true;
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
            back_info.put("success", true);

        }
        catch (IOException e)
        {
            e.printStackTrace();
            back_info.put("success", false);
        }
        // The callback may be null when the open is replayed with a stored null callback.
        if(callback!=null) callback.invoke(back_info);
    }

    @UniJSMethod
    public void startRecord()
    {
        // Empty options make every setting in doStartRecord take its default, and no result is
        // reported.
        startRecord(new JSONObject(), null);
    }

    @UniJSMethod
    public void startRecord(JSONObject options, UniJSCallback callback)
    {
        try
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                record_options = options;
                record_callback = callback;
                // Request code 200 leads to onRequestPermissionsResult calling doStartRecord
                // directly with the stored options.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
            }
            else
            {
                doStartRecord(options, callback);
            }
        }
        catch (Exception e)
        {
            JSONObject back_info = new JSONObject();
            back_info.put("success", false);
            back_info.put("msg", e.getMessage());
            callback.invoke(back_info);
        }
    }

    /**
     * Needs a camera opened by doOpenCamera: unlock() hands it over to the recorder. On any
     * failure the catch releases the recorder and relocks the camera.
     */
    public void doStartRecord(JSONObject options, UniJSCallback callback)
    {
        JSONObject back_info = new JSONObject();
        // One recording at a time: a second start reports failure and leaves the running recorder
        // untouched.
        if (mRecorder != null)
        {
            back_info.put("success", false);
            if(callback!=null) callback.invoke(back_info);
            return;
        }

        // Default bit rate is 1920 * 1080 = 2,073,600 bits per second.
        int videoEncodingBitRate = options.containsKey("videoEncodingBitRate") ? options.getIntValue("videoEncodingBitRate") : 1920 * 1080;
        // 0 means no rate was given, which selects the fallback branch below.
        int videoFrameRate = options.containsKey("videoFrameRate") ? options.getIntValue("videoFrameRate") : 0;
        try
        {
            mRecorder = new MediaRecorder();
            // The camera must be unlocked before MediaRecorder.setCamera can take it over.
            camera.unlock();
            mRecorder.reset();
            mRecorder.setCamera(camera);
            // MediaRecorder needs sources set before the output format, and the format before
            // encoders, frame rate, size and output file. Moving these calls makes them throw
            // IllegalStateException.
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setAudioSource(options.containsKey("audioSource") ? options.getIntValue("audioSource") : MediaRecorder.AudioSource.MIC);
            // Options carry the raw MediaRecorder integer constants for source, format and
            // encoder.
            mRecorder.setOutputFormat(options.containsKey("outputFormat") ? options.getIntValue("outputFormat") : MediaRecorder.OutputFormat.MPEG_4);

            // Without an explicit rate, cameras where Tools.isFront is false take the 720P
            // profile's rate. The others leave the recorder default.
            if (videoFrameRate > 0)
            {
                mRecorder.setVideoFrameRate(videoFrameRate);
            }
            else if (!Tools.isFront(cameraId))
            {
                CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                mRecorder.setVideoFrameRate(profile.videoFrameRate);
            }

            mRecorder.setAudioEncoder(options.containsKey("audioEncoder") ? options.getIntValue("audioEncoder") : MediaRecorder.AudioEncoder.AAC);
            mRecorder.setVideoEncoder(options.containsKey("videoEncoder") ? options.getIntValue("videoEncoder") : MediaRecorder.VideoEncoder.H264);

            if (options.containsKey("orientation"))
            {
                // An explicit "orientation" is used as given, with no front-camera adjustment.
                mRecorder.setOrientationHint(options.getIntValue("orientation"));
            }
            else
            {
                // For cameras where Tools.isFront is true, odd quarter turns are flipped by 180.
                // For example 90 gives (90+180)%360 = 270, 270 gives 450%360 = 90, and 0 or 180
                // stay as they are. takePicture uses the same formula.
                mRecorder.setOrientationHint(Tools.isFront(cameraId) ? (orientation%180 == 0?orientation:orientation + 180)%360 : this.orientation);
            }


            mRecorder.setVideoEncodingBitRate(videoEncodingBitRate);


            // Without "path", Tools.getFileName(".mp4") supplies the file name. The path is kept
            // for stopRecord.
            tmp_file_path = options.containsKey("path") ? options.getString("path") : Tools.getFileName(".mp4");
            mRecorder.setOutputFile(tmp_file_path);
            // The default video size is 1280x720. A size the encoder rejects surfaces as an
            // exception from prepare or start.
            int videoSizeW = options.containsKey("videoWidth") ? options.getIntValue("videoWidth") : 1280;
            int videoSizeH = options.containsKey("videoHeight") ? options.getIntValue("videoHeight") : 720;
            mRecorder.setVideoSize(videoSizeW, videoSizeH);

            // prepare() must succeed before start(). A failure in either lands in the catch with
            // its message.
            mRecorder.prepare();
            mRecorder.start();
            back_info.put("success", true);
        }
        catch (Exception e)
        {
            // A recorder that did not start is dropped and the camera locked again, so that a
            // later start can run.
            mRecorder.release();
            mRecorder = null;
            if (camera != null) camera.lock();
            back_info.put("success", false);
            back_info.put("msg", e.getMessage());
        }
        if(callback!=null) callback.invoke(back_info);
    }

    @UniJSMethod
    public void stopRecord(UniJSCallback callback)
    {
        JSONObject back_info = new JSONObject();
        if (mRecorder != null)
        {

            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;

            back_info.put("success", true);
            // Reports tmp_file_path, the most recent value written by doStartRecord or
            // takePicture.
            back_info.put("path", tmp_file_path);
            callback.invoke(back_info);
        }
        else
        {
            back_info.put("success", false);
            // A fixed message when no recorder is active.
            back_info.put("msg", "没有开始录制，或者开始录制失败");
            callback.invoke(back_info);
        }

    }

    @UniJSMethod(uiThread = true)
    public void release()
    {
        Log.e("rlr", "release: ");
        if (this.camera != null)
        {
            this.is_opened = false;
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
            System.gc();
        }
    }

    @UniJSMethod
    public void getSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback)
    {
        try
        {


            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                GetSupportedPreview_options = options;
                GetSupportedPreview_callback = callback;
                // Request code 500 replays getSupportedPreviewSizesByCameraId once the permission
                // is granted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 500);
            }
            else
            {

                doGetSupportedPreviewSizesByCameraId(options, callback);
            }
        }
        catch (Exception e)
        {

            JSONObject back_info = new JSONObject();
            back_info.put("success", false);
            back_info.put("msg", e.getMessage());

            callback.invoke(back_info);
        }
    }
    /**
     * Opening the camera for a size query releases any camera that is previewing, and no preview
     * is started again. A doOpenCamera call is needed to show the view again.
     */
    public void doGetSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback)
    {
        this.cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : this.cameraId;
        if (this.camera != null)
        {
            release();
        }
        this.camera = Camera.open(this.cameraId);

        getSupportedPreviewSizes(callback);
    }
    @UniJSMethod
    public void getSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback)
    {
        try
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                GetSupportedPicture_options = options;
                GetSupportedPicture_callback = callback;
                // Request code 600 replays getSupportedPictureSizesByCameraId once the permission
                // is granted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 600);
            }
            else
            {
                doGetSupportedPictureSizesByCameraId(options, callback);
            }
        }
        catch (Exception e)
        {
            JSONObject back_info = new JSONObject();
            back_info.put("success", false);
            back_info.put("msg", e.getMessage());
            callback.invoke(back_info);
        }
    }
    /**
     * Like the preview query, this reopens the camera without a preview, and it updates the sticky
     * cameraId.
     */
    public void doGetSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback)
    {
        this.cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : this.cameraId;
        if (this.camera != null)
        {
            release();
        }
        this.camera = Camera.open(this.cameraId);

        getSupportedPictureSizes(callback);
    }

    @UniJSMethod
    public void getCameras(UniJSCallback callback)
    {

        // Listing is handled entirely by Tools.getCameras, which receives the callback.
        Tools.getCameras(callback);


    }

    @UniJSMethod
    public void getSupportedPreviewSizes(UniJSCallback callback)
    {

        JSONObject back_info = new JSONObject();

        if (this.camera != null)
        {
            Camera.Parameters parameters = this.camera.getParameters();
            JSONArray sizes = new JSONArray();
            for (Camera.Size size : parameters.getSupportedPreviewSizes())
            {
                JSONObject res = new JSONObject();
                res.put("width", size.width);
                res.put("height", size.height);
                sizes.add(res);
            }
            back_info.put("sizes", sizes);
            back_info.put("success", true);
        }
        else
        {
            back_info.put("success", false);
        }


        callback.invoke(back_info);
    }

    @UniJSMethod
    public void getSupportedPictureSizes(UniJSCallback callback)
    {

        JSONObject back_info = new JSONObject();

        if (this.camera != null)
        {
            Camera.Parameters parameters = this.camera.getParameters();
            JSONArray sizes = new JSONArray();
            for (Camera.Size size : parameters.getSupportedPictureSizes())
            {
                JSONObject res = new JSONObject();
                res.put("width", size.width);
                res.put("height", size.height);
                sizes.add(res);
            }
            back_info.put("sizes", sizes);
            back_info.put("success", true);
        }
        else
        {
            back_info.put("success", false);
        }


        callback.invoke(back_info);
    }

    @UniJSMethod(uiThread = true)
    public void getCurrentImage(JSONObject options, UniJSCallback callback)
    {
        Log.e("rlr", "getCurrentImage: ");
        callback(textureView.getBitmap(), options, callback);
    }


    @UniJSMethod(uiThread = true)
    public void flashOpen()
    {
        // Torch is set only when Tools.isFront is false. The camera must already be open.
        if (!Tools.isFront(this.cameraId))
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }

    }

    public void switchCamera(JSONObject options, UniJSCallback callback)
    {
        JSONObject back_info = new JSONObject();

        // A missing "cameraId" equals the current id, which leads to the failure branch below.
        int cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : this.cameraId;

        // Asking for the camera already selected fails without reopening. Otherwise openCamera
        // reads the new cameraId from options.
        if (this.cameraId == cameraId)
        {
            back_info.put("success", false);
            callback.invoke(back_info);
        }
        else
        {
            // Releases the current camera before openCamera, which opens the new id read from the
            // same options.
            release();
            Log.e("rlr", "switchCamera: "+options.toJSONString());
            openCamera(options, callback);
        }
    }


    public void getMaxZoomFactor(UniJSCallback callback)
    {
        if (this.camera != null)
        {

            Camera.Parameters parameters = this.camera.getParameters();
            JSONObject back_info = new JSONObject();
            if (parameters.isZoomSupported())
            {
                back_info.put("value", parameters.getMaxZoom());
            }
            else
            {
                back_info.put("value", 1);
            }

            callback.invoke(back_info);
        }

    }


    public void setZoomFactor(JSONObject options)
    {
        if (this.camera != null)
        {

            Camera.Parameters parameters = this.camera.getParameters();
            int value = options.containsKey("value") ? options.getIntValue("value") : 1;
            parameters.setZoom(value);
            this.camera.setParameters(parameters);
        }

    }

    public void flashClose()
    {
        if (!Tools.isFront(this.cameraId))
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public void takePicture(JSONObject options, UniJSCallback callback)
    {
        if (camera != null)
        {


            Camera.Parameters parameters = camera.getParameters();
            if (!Tools.isFront(cameraId))
            {
                // An empty or missing "flashMode" leaves the current flash mode unchanged.
                String flashMode = options.containsKey("flashMode") ? options.getString("flashMode") : "";
                if (flashMode.length() > 0)
                {
                    parameters.setFlashMode(flashMode);
                }
            }
            // A per-shot picture size overrides the size from doOpenCamera. It stays in effect for
            // later shots.
            if (options.containsKey("pictureWidth"))
                parameters.setPictureSize(options.getIntValue("pictureWidth"), options.getIntValue("pictureHeight"));

            // Parameters are applied before capture, so the flash mode and size affect this shot.
            this.camera.setParameters(parameters);

            // Shared by the autofocus path and the immediate path, so the capture logic exists
            // once.
            Runnable capture = new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the JPEG callback is given, so bytes holds the encoded JPEG data.
                    camera.takePicture(null, null, new Camera.PictureCallback()
                    {
                        @Override
                        public void onPictureTaken(final byte[] bytes, Camera camera)
                        {
                            // The key is read as "quailty". The value is a JPEG quality from 0 to
                            // 100, defaulting to 100.
                            int quality = options.containsKey("quailty") ? options.getIntValue("quailty") : 100;
                            boolean base64 = options.containsKey("base64") ? options.getBooleanValue("base64") : false;
                            JSONObject back_info = new JSONObject();
                            try
                            {

                                System.out.println("rlr"+ orientation);
                                // Decodes the JPEG and rotates it by the same angle that
                                // doStartRecord uses as its orientation hint.
                                Bitmap bitmap = Tools.rotateImage(bytes,Tools.isFront(cameraId) ? (orientation%180 == 0?orientation:orientation + 180)%360 : orientation);
                                if (!base64)
                                {

                                    tmp_file_path = options.containsKey("path") ? options.getString("path") : Tools.getFileName(".jpg");
                                    FileOutputStream userPictureOutputStream = new FileOutputStream(tmp_file_path);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, userPictureOutputStream);
                                    userPictureOutputStream.close();
                                    back_info.put("img", tmp_file_path);
                                }
                                else
                                {
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();//新建ByteArrayOutputStream对象bos
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);//将bitmap压缩成指定格式的图片写到ByteArrayOutputStream对象里，具体是什么样的图片根据参数设置
                                    // The picture is returned as a Base64 String, as callback() does.
                                    back_info.put("img", Base64.getEncoder().encodeToString(bos.toByteArray()));
                                }
                                back_info.put("success", true);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                back_info.put("msg", e.getMessage());
                                back_info.put("success", false);
                            }

                            callback.invoke(back_info);
                            // takePicture stops the preview, so it is restarted after the result
                            // is sent, whether saving succeeded or failed.
                            camera.startPreview();
                        }
                    });
                }
            };
            // Back camera: focus first unless autoFocus is disabled
            if (!Tools.isFront(this.cameraId) && (!options.containsKey("autoFocus") || options.getBooleanValue("autoFocus")))
            {
                // Without FOCUS_MODE_AUTO support the shot is taken at once, without focusing.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // Any focus already running is cancelled before the mode changes. The mode
                    // then stays AUTO until doOpenCamera sets continuous focus again.
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.autoFocus(new Camera.AutoFocusCallback()
                    {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera)
                        {
                            // Captures whether or not focusing succeeded.
                            capture.run();
                        }
                    });
                }
                else
                {
                    capture.run();
                }
            }
            else
            {
                capture.run();
            }
        }
    }

    /**
     * Crops the bitmap if the options ask for it, encodes it as JPEG, and returns either a file
     * path or Base64 text. Encoding errors are reported as success false with the message.
     */
    private void callback(Bitmap bitmap, JSONObject options, UniJSCallback callback) {
        boolean base64 = options.containsKey("base64") ? options.getBooleanValue("base64") : false;
        int quality = options.containsKey("quailty") ? options.getIntValue("quailty") : 100;
        JSONObject back_info = new JSONObject();
        try {
            // All four keys must be present to crop. For example, a 1080x1920 bitmap with x=0,
            // y=0, w=500, h=500 gives a 500x500 region, while x+w over 1080 makes createBitmap
            // throw, and that is reported.
            if (options.containsKey("x") && options.containsKey("y") && options.containsKey("w") && options.containsKey("h")) {
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, options.getIntValue("x"), options.getIntValue("y"), options.getIntValue("w"), options.getIntValue("h"));

                // The uncropped bitmap is recycled once the crop exists, and the crop is encoded
                // instead.
                bitmap.recycle();
                bitmap = croppedBitmap;
            }


            if (!base64) {
                String path = options.containsKey("path") ? options.getString("path") : Tools.getFileName(".jpg");
                FileOutputStream userPictureOutputStream = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, userPictureOutputStream);
                userPictureOutputStream.close();
                back_info.put("img", "file://" + path);

            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();//新建ByteArrayOutputStream对象bos
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);//将bitmap压缩成指定格式的图片写到ByteArrayOutputStream对象里，具体是什么样的图片根据参数设置

                back_info.put("img", Base64.getEncoder().encodeToString(bos.toByteArray()));
            }

            back_info.put("success", true);
        } catch (Exception e) {
            back_info.put("success", false);
            back_info.put("msg", e.getMessage());
        }
        // "keep" equal to 1 keeps the JS callback alive for further calls. Any other value or no
        // key invokes it once.
        if (options.containsKey("keep") && options.getIntValue("keep") == 1) {
            callback.invokeAndKeepAlive(back_info);
        } else {
            callback.invoke(back_info);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 100:
            case 500:
            case 600:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (requestCode == 100)
                    {
                        Log.e("rlr", "onRequestPermissionsResult: "+ open_options.toJSONString());
                        // Replays through openCamera, so the surface check in doOpenCamera still
                        // applies.
                        openCamera(open_options, open_callback);
                    }
                    else if (requestCode == 500)
                    {
                        getSupportedPreviewSizesByCameraId(GetSupportedPreview_options, GetSupportedPreview_callback);
                    }
                    else if (requestCode == 600)
                    {
                        getSupportedPictureSizesByCameraId(GetSupportedPicture_options, GetSupportedPicture_callback);
                    }
                }
                else
                {
                    Toast.makeText(activity, "您尚未打开摄像头的权限", Toast.LENGTH_SHORT).show();
                }

                break;
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Goes straight to doStartRecord, because the audio permission is now granted.
                    doStartRecord(record_options, record_callback);
                }
                else
                {
                    Toast.makeText(activity, "您尚未打录音权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
