package lm.tozmart.camera;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import lm.tozmart.camera.proxy.Camera2Proxy;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the camera for the tests and the example: adds a camera to Robolectric's CameraManager,
 * runs the camera thread, and hands Camera2Proxy's ImageReader listener a YUV_420_888 frame.
 */
public class TestCamera {

    /** YUV of the frame's four quarters: red top left, green top right, blue and white below. */
    private static final int[][] QUARTERS = {{82, 90, 240}, {145, 54, 34}, {41, 240, 110}, {235, 128, 128}};

    public static void add(Context context, String cameraId, Size... previewSizes) {
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : previewSizes) {
            sizes.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(cameraId, characteristics);
    }

    /** Runs what is queued on the camera thread, if it runs. */
    public static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("TozCameraBackground") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Hands one frame to the listener that setUpCamera registered, on its camera thread. */
    public static void deliver(Camera2Proxy proxy, Image frame) {
        ImageReader reader = ReflectionHelpers.getField(proxy, "mImageReader");
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        ImageReader camera = mock(ImageReader.class);
        when(camera.acquireNextImage()).thenReturn(frame);
        executor.execute(() -> listener.onImageAvailable(camera));
        idle();
    }

    /**
     * A semi-planar frame as cameras give it: rows padded beyond the width, V and U interleaved
     * in one buffer with a pixel stride of 2.
     */
    public static Image frame(int width, int height) {
        int rowStride = width + 6;
        ByteBuffer luma = ByteBuffer.allocate(rowStride * height);
        ByteBuffer chroma = ByteBuffer.allocate(rowStride * height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] yuv = QUARTERS[(y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1)];
                luma.put(y * rowStride + x, (byte) yuv[0]);
                if (y % 2 == 0 && x % 2 == 0) {
                    chroma.put(y / 2 * rowStride + x, (byte) yuv[2]);
                    chroma.put(y / 2 * rowStride + x + 1, (byte) yuv[1]);
                }
            }
        }
        Image.Plane[] planes = {plane(luma, rowStride, 1),
                plane(chroma.position(1).slice(), rowStride, 2), plane(chroma.position(0).slice(), rowStride, 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
