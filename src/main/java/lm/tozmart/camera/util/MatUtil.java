package lm.tozmart.camera.util;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Turns and mirrors frames. Each method returns a new Mat and leaves its argument as it was.
 */
public class MatUtil {

    /** Turns the picture 90 degrees clockwise. */
    public static Mat rotateRight(Mat src) {
        Mat dst = new Mat();
        Core.rotate(src, dst, Core.ROTATE_90_CLOCKWISE);
        return dst;
    }

    /** Turns the picture 90 degrees counter-clockwise. */
    public static Mat rotateLeft(Mat src) {
        Mat dst = new Mat();
        Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE);
        return dst;
    }

    /** Mirrors the picture left to right, as a front camera's picture is shown. */
    public static Mat flipMat(Mat src) {
        Mat dst = new Mat();
        Core.flip(src, dst, 1);
        return dst;
    }
}
