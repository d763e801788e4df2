/*
 * Each UniJSMethod passes its JSON options and UniJSCallback straight to a single CameraManager.
 * That manager is built, together with the TextureView, when the runtime asks for the host view,
 * so initComponentHostView must run before any method here or cameraManager is still null. The
 * uiThread flag makes the runtime call every method on the main thread, where the camera and the
 * view are used. Permission answers come back through onActivityRequestPermissionsResult, which
 * lets a call that had to ask for a permission finish later.
 */
package com.ok.uniplugin.camera;

import android.app.Activity;
import android.content.Context;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * The camera component that a uni-app page puts on screen. Its view is a TextureView; every
 * JavaScript method hands on to CameraManager.
 */
public class CameraComponent extends UniComponent<TextureView>
{
    /**
     * Set only in initComponentHostView, not in the constructor, and never replaced after that.
     */
    private CameraManager cameraManager;

    public CameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData)
    {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected TextureView initComponentHostView(Context context)
    {
        TextureView view = new TextureView(context);
        // The context is cast to Activity, so a host that passes any other Context fails here with
        // ClassCastException. The manager gets the same view that becomes the component's host
        // view, so its preview and this component share one surface.
        cameraManager = new CameraManager((Activity) context, view);
        return view;
    }

    @UniJSMethod(uiThread = true)
    public void openCamera(JSONObject options, UniJSCallback callback)
    {
        cameraManager.openCamera(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void switchCamera(JSONObject options, UniJSCallback callback)
    {
        cameraManager.switchCamera(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void takePicture(JSONObject options, UniJSCallback callback)
    {
        cameraManager.takePicture(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void getCurrentImage(JSONObject options, UniJSCallback callback)
    {
        cameraManager.getCurrentImage(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject options, UniJSCallback callback)
    {
        cameraManager.startRecord(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void stopRecord(UniJSCallback callback)
    {
        cameraManager.stopRecord(callback);
    }

    @UniJSMethod(uiThread = true)
    public void release()
    {
        cameraManager.release();
    }

    @UniJSMethod(uiThread = true)
    public void getCameras(UniJSCallback callback)
    {
        cameraManager.getCameras(callback);
    }

    @UniJSMethod(uiThread = true)
    public void getSupportedPreviewSizes(UniJSCallback callback)
    {
        cameraManager.getSupportedPreviewSizes(callback);
    }

    @UniJSMethod(uiThread = true)
    public void getSupportedPictureSizes(UniJSCallback callback)
    {
        cameraManager.getSupportedPictureSizes(callback);
    }

    @UniJSMethod(uiThread = true)
    public void getSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback)
    {
        cameraManager.getSupportedPreviewSizesByCameraId(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void getSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback)
    {
        cameraManager.getSupportedPictureSizesByCameraId(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void getMaxZoomFactor(UniJSCallback callback)
    {
        cameraManager.getMaxZoomFactor(callback);
    }

    /**
     * Unlike most methods here, this one takes no callback, so the page gets no answer on success
     * or on failure; the same is true of flashOpen, flashClose and release.
     */
    @UniJSMethod(uiThread = true)
    public void setZoomFactor(JSONObject options)
    {
        cameraManager.setZoomFactor(options);
    }

    @UniJSMethod(uiThread = true)
    public void flashOpen()
    {
        cameraManager.flashOpen();
    }

    @UniJSMethod(uiThread = true)
    public void flashClose()
    {
        cameraManager.flashClose();
    }

    @Override
    public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Without this forwarding, a call that waits on a permission prompt would never answer the
        // page.
        cameraManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
