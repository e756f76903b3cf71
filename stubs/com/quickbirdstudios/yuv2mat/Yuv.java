/*
 * Stand-in for the yuv2mat library's Yuv class, which no registry here serves: converts a
 * YUV_420_888 android.media.Image to an RGB Mat with OpenCV.
 */
package com.quickbirdstudios.yuv2mat;

import android.media.Image;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Yuv {

    /**
     * Packs the Y, U and V planes into one I420 buffer, reading each plane through its own row
     * and pixel stride so that planar and semi-planar layouts both convert, then lets OpenCV turn
     * it into a CV_8UC3 RGB Mat of the image's size.
     */
    public static Mat rgb(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] i420 = new byte[width * height * 3 / 2];
        int offset = copyPlane(planes[0], width, height, i420, 0);
        offset = copyPlane(planes[1], width / 2, height / 2, i420, offset);
        copyPlane(planes[2], width / 2, height / 2, i420, offset);

        Mat yuv = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, i420);
        Mat rgb = new Mat();
        Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV2RGB_I420);
        yuv.release();
        return rgb;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[offset++] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
        return offset;
    }
}
