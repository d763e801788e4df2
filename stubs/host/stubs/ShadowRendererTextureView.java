// Stand-in for the renderer, which Robolectric lacks: a shadow of TextureView that gets its
// SurfaceTexture once the view is laid out, tells the view's listener, and answers getBitmap
// with a solid frame of the requested size, as a drawn view would.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class ShadowRendererTextureView extends ShadowTextureView
{
    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        TextureView view = (TextureView) realView;
        SurfaceTexture surface = view.getSurfaceTexture();
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (surface == null)
        {
            surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", surface);
            if (listener != null)
            {
                listener.onSurfaceTextureAvailable(surface, width, height);
            }
        }
        else if (listener != null)
        {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Implementation
    protected Bitmap getBitmap(int width, int height)
    {
        if (!((TextureView) realView).isAvailable() || width <= 0 || height <= 0)
        {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }
}
