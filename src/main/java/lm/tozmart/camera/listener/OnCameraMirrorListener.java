package lm.tozmart.camera.listener;

import lm.tozmart.camera.bean.CameraSettingInfo;

/**
 * Receives the edited settings when the mirror dialog's confirm button is tapped.
 */
public interface OnCameraMirrorListener {

    void onCameraMirror(CameraSettingInfo settingInfo);
}
