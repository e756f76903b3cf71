package lm.tozmart.camera.listener;

/**
 * Receives the camera id chosen in the pick dialog when its confirm button is tapped.
 */
public interface OnCameraSelectListener {

    void onCameraSelect(String cameraId);
}
