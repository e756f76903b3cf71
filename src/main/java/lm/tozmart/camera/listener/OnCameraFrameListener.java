package lm.tozmart.camera.listener;

import android.graphics.Bitmap;

/**
 * Receives each preview frame as an RGB Bitmap, on the camera thread.
 */
public interface OnCameraFrameListener {

    void onFrameBitmap(Bitmap bitmap);
}
