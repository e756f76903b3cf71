/*
 * Stand-in for OpenCV's org.opencv.android.Utils, whose native half exists only in OpenCV's
 * Android build: copies a Mat's pixels into an ARGB_8888 Bitmap in Java. Compiled into
 * target/classes, it comes before the copy in org.bytedeco's opencv jar.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Copies a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a Bitmap of the same
     * width and height.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat is " + width + "x" + height + ", Bitmap is "
                    + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        byte[] bytes = new byte[width * height * 4];
        rgba.get(0, 0, bytes);
        rgba.release();

        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(bytes[4 * i + 3] & 0xff, bytes[4 * i] & 0xff,
                    bytes[4 * i + 1] & 0xff, bytes[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
