// Stand-in for OpenCV's Android-only org.opencv.android.Utils (outside code that can't be had):
// matToBitmap only, copying the pixels for real.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {

    /**
     * Copies an RGBA Mat (CV_8UC4, as ActivityCamera makes) into a mutable bitmap
     * of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        final int w = mat.cols();
        final int h = mat.rows();
        final byte[] data = new byte[w * h * 4];
        mat.get(0, 0, data);
        final int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            final int p = i * 4;
            pixels[i] = (data[p + 3] & 0xff) << 24 | (data[p] & 0xff) << 16
                    | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
