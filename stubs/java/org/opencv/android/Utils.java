// Stand-in for OpenCV's Android-only org.opencv.android.Utils (outside code that can't be had):
// matToBitmap only, copying the pixels for real.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Copies an 8-bit Mat (CV_8UC4 as RGBA, CV_8UC3 as RGB, CV_8UC1 as gray) into a mutable bitmap
     * of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        final int w = mat.cols();
        final int h = mat.rows();
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new IllegalArgumentException("Mat " + w + "x" + h + " and Bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight() + " differ in size");
        }
        final int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(mat.type()));
        }
        final byte[] data = new byte[w * h * channels];
        mat.get(0, 0, data);
        final int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            final int p = i * channels;
            int r, g, b, a = 0xff;
            if (channels == 1) {
                r = g = b = data[p] & 0xff;
            } else {
                r = data[p] & 0xff;
                g = data[p + 1] & 0xff;
                b = data[p + 2] & 0xff;
                if (channels == 4) {
                    a = data[p + 3] & 0xff;
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
