/*
 * Hands out the system camera service through one shared instance tied to the application context.
 */
package lm.tozmart.camera.util;

import android.content.Context;
import android.hardware.camera2.CameraManager;

/**
 * Gives access to the system CameraManager.
 */
public class CameraUtil {

    private static CameraUtil instance;

    private final Context appContext;

    private CameraUtil(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized CameraUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Rebuilt when the application context differs from the one held, so the manager comes
        // from the current application.
        if (instance == null || instance.appContext != appContext) {
            instance = new CameraUtil(appContext);
        }
        return instance;
    }

    public CameraManager getCameraManager() {
        return (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
    }
}
