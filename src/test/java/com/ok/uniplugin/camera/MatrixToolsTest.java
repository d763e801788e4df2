/*
 * Checks the matrix that scales a landscape preview, turned to portrait, to fill a 1080x2160 view
 * and centres it.
 */
package com.ok.uniplugin.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatrixToolsTest
{
    @Test
    public void portraitPreviewFillsTheViewCentred()
    {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 2160);

        float[] values = new float[9];
        MatrixTools.getShowMatrix(view, 1920, 1080).getValues(values);

        // Turned to portrait, the 1080x1920 preview needs 2160/1920 = 1.125 to fill the height.
        // That makes it 1215 wide, and centring offsets it by -(1215 - 1080) / 2 = -67.5.
        assertEquals(1.125f, values[Matrix.MSCALE_X], 1e-4);
        assertEquals(1f, values[Matrix.MSCALE_Y], 1e-4);
        assertEquals(-67.5f, values[Matrix.MTRANS_X], 1e-3);
        assertEquals(0f, values[Matrix.MTRANS_Y], 1e-3);
    }
}
