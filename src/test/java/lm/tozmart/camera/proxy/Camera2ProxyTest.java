/*
 * Drives Camera2Proxy against a fake camera offering 640x480, 1280x720 and 1920x1080. It covers
 * the repeating preview, the preview size rule, frames turned by orientation into one reused RGB
 * bitmap, and teardown by pause, destroy and stopCamera. Private fields are read by reflection to
 * see what opened or was freed.
 */
package lm.tozmart.camera.proxy;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.graphics.Color.WHITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lm.tozmart.camera.TestCamera;

import com.google.common.util.concurrent.Uninterruptibles;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Camera2ProxyTest {

    private Application application;
    private Camera2Proxy proxy;
    /**
     * Each delivered frame's bitmap is appended, so tests can compare objects across frames and
     * inspect the newest.
     */
    private final List<Bitmap> frames = new ArrayList<>();

    @Before
    public void setUp() {
        Loader.load(opencv_java.class);
        application = RuntimeEnvironment.getApplication();
        TestCamera.add(application, "0", new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));
        proxy = new Camera2Proxy(application);
        proxy.setOnCameraFrameListener(frames::add);
    }

    @Test
    public void openCameraStartsARepeatingPreviewToTextureAndReader() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        open();
        // For a 1000x700 view, 1280x720 is the smallest size covering it and 640x480 the largest
        // below it; the larger by area, 1280x720, is chosen.
        assertEquals(new Size(1280, 720), proxy.getPreViewSize());
        assertNotNull(ReflectionHelpers.getField(proxy, "cameraDevice"));
        assertNotNull(ReflectionHelpers.getField(proxy, "mCameraCaptureSession"));
        CaptureRequest request = ReflectionHelpers.getField(proxy, "mCaptureRequest");
        ImageReader reader = ReflectionHelpers.getField(proxy, "mImageReader");
        // There are two targets, one of them the ImageReader's surface, which is where frames for
        // the listener come from.
        assertEquals(2, request.getTargets().size());
        assertTrue(request.containsTarget(reader.getSurface()));
    }

    @Test
    public void withoutCameraPermissionNothingOpensAndAFailedOpenLeavesTheNextFree() {
        // Without the camera permission, opening does nothing and sets no fields.
        open();
        assertNull(ReflectionHelpers.getField(proxy, "cameraDevice"));
        assertNull(ReflectionHelpers.getField(proxy, "mCameraCaptureSession"));

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // No camera has this id, so CameraManager throws.
        proxy.openCamera("9");
        // This open succeeding shows that the failed one left nothing held that would block the
        // next.
        open();
        assertNotNull(ReflectionHelpers.getField(proxy, "cameraDevice"));
    }

    @Test
    public void previewSizeIsTheLargerOfSmallestCoveringAndLargestBelow() {
        // Both kinds: 2000x600 does not cover 1000x700 but has more area than 1280x720.
        TestCamera.add(application, "1", new Size(1280, 720), new Size(2000, 600));
        proxy.setUpCamera(1000, 700, "1");
        // 1280x720 covers 1000x700 with area 921,600; 2000x600 is too short, but its area of
        // 1,200,000 is larger, so it wins.
        assertEquals(new Size(2000, 600), proxy.getPreViewSize());
        // Only sizes that cover: a portrait view is matched with its sides swapped.
        TestCamera.add(application, "2", new Size(1280, 720), new Size(640, 480));
        proxy.setUpCamera(480, 640, "2");
        // 480x640 becomes 640x480, which is covered exactly by 640x480 and also by 1280x720;
        // nothing is below, so the smallest covering size wins.
        assertEquals(new Size(640, 480), proxy.getPreViewSize());
        // Only sizes below the view.
        proxy.setUpCamera(4000, 3000, "2");
        // Nothing covers 4000x3000, so the largest size below it, 1280x720, is used.
        assertEquals(new Size(1280, 720), proxy.getPreViewSize());
        proxy.releaseCamera();
    }

    @Test
    public void framesArriveAsOneRgbBitmapTurnedForTheOrientation() {
        proxy.setUpCamera(640, 480, "0");
        proxy.setCameraOritation(0);
        TestCamera.deliver(proxy, TestCamera.frame(8, 4));
        assertFrame(8, 4, RED, GREEN, BLUE, WHITE);
        TestCamera.deliver(proxy, TestCamera.frame(8, 4));
        // A second frame of the same size reuses the same Bitmap object.
        assertSame(frames.get(0), frames.get(1));

        proxy.setCameraOritation(90);
        TestCamera.deliver(proxy, TestCamera.frame(8, 4));
        // At 90 degrees the frame is turned clockwise: the blue bottom left quarter ends up top
        // left in a 4x8 bitmap.
        assertFrame(4, 8, BLUE, RED, WHITE, GREEN);

        proxy.setCameraOritation(270);
        TestCamera.deliver(proxy, TestCamera.frame(8, 4));
        // At 270 degrees the result is both turned and mirrored: white, first at the bottom right,
        // lands top left.
        assertFrame(4, 8, WHITE, GREEN, BLUE, RED);
        proxy.releaseCamera();
    }

    @Test
    public void pauseAndDestroyFreeEverythingAndTheCameraOpensAgain() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        open();
        TestCamera.deliver(proxy, TestCamera.frame(8, 4));
        Thread cameraThread = ReflectionHelpers.getField(proxy, "cameraThread");

        proxy.onPause();
        assertFalse(cameraThread.isAlive());
        // Pausing recycles the bitmap handed to the listener, so a listener must not keep using it
        // after pause.
        assertTrue(frames.get(0).isRecycled());
        assertNull(ReflectionHelpers.getField(proxy, "cameraDevice"));
        assertNull(ReflectionHelpers.getField(proxy, "mImageReader"));

        proxy.onResume();
        open();
        assertNotNull(ReflectionHelpers.getField(proxy, "cameraDevice"));
        cameraThread = ReflectionHelpers.getField(proxy, "cameraThread");

        proxy.onDestroy();
        assertFalse(cameraThread.isAlive());
        assertNull(ReflectionHelpers.getField(proxy, "cameraDevice"));

        // Even after onDestroy the proxy opens and delivers again; frames then holds the one from
        // before pause plus this one.
        open();
        assertNotNull(ReflectionHelpers.getField(proxy, "cameraDevice"));
        TestCamera.deliver(proxy, TestCamera.frame(8, 4));
        assertEquals(2, frames.size());
        proxy.onDestroy();
    }

    @Test
    public void stoppingTheCameraThreadFromOrBesideItsCallbacksDoesNotHang() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        open();
        // A device calls the session's onClosed on the camera thread.
        Thread cameraThread = ReflectionHelpers.getField(proxy, "cameraThread");
        Handler camera = ReflectionHelpers.getField(proxy, "cameraHandler");
        CameraCaptureSession session = ReflectionHelpers.getField(proxy, "mCameraCaptureSession");
        // The test expects the camera thread to end on its own once the session closes there; the
        // join timeout bounds the wait if it hangs.
        camera.post(session::close);
        cameraThread.join(5000);
        assertFalse(cameraThread.isAlive());

        // stopCamera joins the camera thread while onConfigured waits there. The thread is held
        // until onOpened and the step that starts stopCamera are queued, so onConfigured, which
        // onOpened queues, comes after that step.
        proxy.setUpCamera(1000, 700, "0");
        cameraThread = ReflectionHelpers.getField(proxy, "cameraThread");
        camera = ReflectionHelpers.getField(proxy, "cameraHandler");
        CountDownLatch opening = new CountDownLatch(1);
        // Blocks the camera thread on the latch so that openCamera's work and the next posted step
        // queue up behind it in a fixed order.
        camera.post(() -> Uninterruptibles.awaitUninterruptibly(opening));
        proxy.openCamera("0");
        // stopCamera joins the camera thread, so it is run on a thread of its own; called from the
        // camera thread, it would wait on itself.
        Thread stopper = new Thread(proxy::stopCamera);
        camera.post(() -> {
            stopper.start();
            // onConfigured runs only after stopCamera has begun to quit the camera thread.
            while (stopper.isAlive() && !ReflectionHelpers.<Boolean>getField(Looper.myQueue(), "mQuitting")) {
                Thread.yield();
            }
        });
        // Releases the camera thread; if anything hangs, the joins below time out and the
        // assertions fail instead of blocking the run.
        opening.countDown();
        cameraThread.join(5000);
        assertFalse(cameraThread.isAlive());
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }

    private void open() {
        proxy.setUpCamera(1000, 700, "0");
        proxy.setSurfaceTexture(new SurfaceTexture(0));
        proxy.openCamera("0");
        TestCamera.idle();
    }

    /** Checks the newest frame's size and the colour at the middle of each quarter. */
    private void assertFrame(int width, int height, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        Bitmap frame = frames.get(frames.size() - 1);
        assertEquals(width + "x" + height, frame.getWidth() + "x" + frame.getHeight());
        int[] expected = {topLeft, topRight, bottomLeft, bottomRight};
        for (int i = 0; i < 4; i++) {
            // Samples the centre of each quarter; for a 4x8 bitmap these are (1,2), (3,2), (1,6)
            // and (3,6).
            int pixel = frame.getPixel(i % 2 == 0 ? width / 4 : 3 * width / 4, i < 2 ? height / 4 : 3 * height / 4);
            // Shifts of 0, 8 and 16 check blue, green and red; alpha is not compared, and each
            // channel may differ by up to 40.
            for (int shift = 0; shift <= 16; shift += 8) {
                int channel = (pixel >> shift) & 0xff;
                assertEquals("quarter " + i + " is #" + Integer.toHexString(pixel),
                        (expected[i] >> shift) & 0xff, channel, 40);
            }
        }
    }
}
