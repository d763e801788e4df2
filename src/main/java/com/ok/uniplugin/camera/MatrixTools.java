/*
 * Builds the TextureView transform that makes a camera preview show in its own aspect ratio
 * instead of being stretched to the view. In portrait the preview's sides are swapped, then one
 * axis is scaled up so the content covers the view, and the result is shifted to stay centered.
 * The part that overflows the view is cropped, and getShowMatrix is the entry point used by
 * CameraManager.
 */
package com.ok.uniplugin.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

public class MatrixTools {
    public static boolean isScreenOrientationPortrait(Context context) {
        // Any configuration other than ORIENTATION_PORTRAIT, including an undefined one, takes the
        // landscape branch.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
 
    /**
     * Calculates the matrix that scales the view's content to the preview's aspect ratio.
     */
    public static Matrix getShowMatrix(View textureView, Camera.Size previewSize) {
        return getShowMatrix(textureView, previewSize.width,previewSize.height);
    }
    public static Matrix getShowMatrix(View textureView, int previewSizeWidth, int previewSizeHeight) {

        float sx;
        float sy;
        boolean isScreenOrientationPortrait = MatrixTools.isScreenOrientationPortrait(textureView.getContext());
        int width;
        int height;
        // in portrait the preview is rotated, so its sides are swapped
        if(isScreenOrientationPortrait) {
            width = previewSizeHeight;
            height = previewSizeWidth;
        } else {
            width = previewSizeWidth;
            height = previewSizeHeight;
        }
 
        // The view must already have a nonzero height, or the ratio is not a finite number.
        float viewRatio =  textureView.getWidth() / (float)textureView.getHeight();
        float scale = width / (float)height;
 
        sx=1.0f;
        sy=1.0f;
        // Exactly one axis is scaled up and the other stays 1. For example, a 1080x1920 portrait
        // view (0.5625) with a 1280x960 preview swapped to 960x1280 (0.75) gives sx = 0.75 /
        // 0.5625 ≈ 1.333.
        if ( viewRatio < scale ) { // screen ratio < preview ratio
            sx = scale / viewRatio;
        } else {
            sy = viewRatio / scale;
        }
 
        float pWidth = textureView.getWidth();
        float pHeight = textureView.getHeight();

        pWidth = pWidth * sx;
        pHeight = pHeight * sy;

        // In that example the content becomes 1440 wide, so dx = (1080 - 1440) / 2 = -180, which
        // centers it with 180 px cut off on each side.
        float dx = (textureView.getWidth() - pWidth) / 2.0f;
        float dy = (textureView.getHeight() - pHeight) / 2.0f;

        Matrix matrix = new Matrix();
        Log.e("rlr", "getShowMatrix: "+sy);

        // Translation follows scaling, so dx and dy are in view pixels after the scale.
        matrix.postScale(sx,sy);
        matrix.postTranslate(dx,dy);
        return matrix;
    }
}
