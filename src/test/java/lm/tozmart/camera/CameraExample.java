/*
 * Walks through an app's use of the library from start to finish. The pick dialog hands back the
 * tapped row's camera id, and the mirror dialog hands back the edited settings. A fake camera is
 * then opened for a portrait view, fed one frame and shut down. Each dialog step shows the dialog,
 * takes the newest one, taps its views and drains the main looper. The camera steps run the camera
 * thread through TestCamera.
 */
package lm.tozmart.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Size;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.bean.FormatItem;
import lm.tozmart.camera.dialog.CameraDialog;
import lm.tozmart.camera.proxy.Camera2Proxy;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library's example, not a test: it plays an app that uses the library, on Robolectric, and
 * prints what each job gave back. Run it with: mvn test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void run() {
        // An app loads OpenCV's native library before it takes frames.
        Loader.load(opencv_java.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        List<FormatItem> cameras = Arrays.asList(new FormatItem("Back camera", "0", true),
                new FormatItem("Front camera", "1", false), new FormatItem("USB camera", "2", false));
        // With type 1, as in CameraDialogTest, confirm hands back the id of the row checked last,
        // here "1" after the tap below.
        CameraDialog.showCameraDialog(activity, cameras,
                id -> System.out.println("1. pick dialog: tapped 'Front camera', confirm gave camera id " + id), 1);
        Dialog dialog = shownDialog();
        tap(((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildAt(1));
        tap(dialog.findViewById(R.id.btn_confirm));

        CameraSettingInfo settings = new CameraSettingInfo();
        CameraDialog.showCameraDialog(activity, settings, info -> System.out.println(
                "2. mirror dialog: tapped 'Vertical mirror', confirm gave showLine=" + info.isShowLine()
                        + " vertical=" + info.isVertical()));
        dialog = shownDialog();
        tap(dialog.findViewById(R.id.constrait_vertical_mirror));
        tap(dialog.findViewById(R.id.btn_confirm));

        // Without this grant the proxy opens nothing, as Camera2ProxyTest shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestCamera.add(activity, "0", new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));
        Camera2Proxy camera = new Camera2Proxy(activity);
        // The portrait 1080x1920 view is matched with its sides swapped, as 1920x1080, which one
        // of the added sizes covers exactly.
        camera.setUpCamera(1080, 1920, "0");
        camera.setSurfaceTexture(new SurfaceTexture(0));
        camera.openCamera("0");
        // Runs the queued open and session callbacks so the private fields read next are already
        // set.
        TestCamera.idle();
        System.out.println("3. camera for a 1080x1920 view: preview size " + camera.getPreViewSize()
                + ", camera opened: " + (ReflectionHelpers.getField(camera, "cameraDevice") != null)
                + ", preview session started: " + (ReflectionHelpers.getField(camera, "mCameraCaptureSession") != null));

        camera.setOnCameraFrameListener(bitmap -> System.out.printf(
                "4. an 8x4 YUV frame (red, green / blue, white) at 90 degrees gave a %dx%d bitmap, top left #%08X%n",
                bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0)));
        // At 90 degrees the 8x4 frame comes back as a 4x8 bitmap turned clockwise, so blue, first
        // at the bottom left, lands top left.
        camera.setCameraOritation(90);
        TestCamera.deliver(camera, TestCamera.frame(8, 4));

        camera.onPause();
        camera.onDestroy();
        System.out.println("5. onPause and onDestroy returned");
    }

    private static Dialog shownDialog() {
        // Showing a dialog can post work to the main looper, so it is drained before the newest
        // dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
