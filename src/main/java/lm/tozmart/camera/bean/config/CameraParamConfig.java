/*
 * Reads the saved camera id and preview orientation from a private preferences file, through one
 * shared instance bound to the application context.
 */
package lm.tozmart.camera.bean.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved camera settings, kept in SharedPreferences. Without a saved value the camera id is
 * "0" and the preview orientation 0.
 */
public class CameraParamConfig {

    private static final String PREFS_NAME = "camera_param_config";
    private static final String KEY_CAMERA_ID = "camera_id";
    /**
     * CameraDialogTest writes these exact names directly, so renaming one makes saved values fall
     * back to the defaults.
     */
    private static final String KEY_PREVIEW_ORITATION = "preview_oritation";

    private static CameraParamConfig instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private CameraParamConfig(Context appContext) {
        this.appContext = appContext;
        this.preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CameraParamConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance is built when the application context differs from the one held, as when
        // a fresh application is set up, so reads do not go through an older context.
        if (instance == null || instance.appContext != appContext) {
            instance = new CameraParamConfig(appContext);
        }
        return instance;
    }

    public String getCameraId() {
        return preferences.getString(KEY_CAMERA_ID, "0");
    }

    public int getPreviewOritation() {
        return preferences.getInt(KEY_PREVIEW_ORITATION, 0);
    }
}
