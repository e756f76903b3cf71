/*
 * Runs a Camera2 preview that feeds both a SurfaceTexture and a YUV ImageReader, converting each
 * reader frame to an RGB Mat, rotating it for the set screen orientation, and copying it into one
 * reused Bitmap that is passed to an OnCameraFrameListener on the camera thread. setUpCamera picks
 * the preview size and creates the reader, setSurfaceTexture supplies the display target, and
 * openCamera then opens the device; onOpened starts the preview, which does nothing if the texture
 * or reader is still missing. Camera callbacks, frame handling and listener calls run on one
 * background HandlerThread whose fields are guarded by mSync, while a one-permit semaphore pairs
 * each open with its state callback.
 */
package lm.tozmart.camera.proxy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.quickbirdstudios.yuv2mat.Yuv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lm.tozmart.camera.listener.OnCameraFrameListener;
import lm.tozmart.camera.util.CameraUtil;
import lm.tozmart.camera.util.MatUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class Camera2Proxy {

    private static String TAG = "Camera2Proxy";

    // Semaphore that lets only one thread open or close the camera at a time.
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    private Context mContext;

    private CameraDevice cameraDevice;

    private CaptureRequest mCaptureRequest;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CameraCaptureSession mCameraCaptureSession;

    private Size mPreviewSize;
    private SurfaceTexture surfaceTexture;
    private ImageReader mImageReader;
    /**
     * Screen rotation in degrees; 90 and 270 rotate each frame, and for any value other than 0 or
     * 180 the bitmap is created with width and height swapped.
     */
    private int mScreenOritation = 0;

    private final Object mSync = new Object();
    private long mLastTime = 0;
    /**
     * Reused for every frame; whenever it is null the next frame creates it, and stopCamera
     * recycles it.
     */
    private Bitmap frameBitmap;
    private static final long CLICK_THRESHOLD = 1000;

    public Camera2Proxy(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Starts the camera thread first because the ImageReader listener set up here is bound to
     * cameraHandler. If reading the characteristics throws CameraAccessException, mPreviewSize and
     * the reader are not updated, and startPreview later returns without starting if no reader
     * exists.
     */
    public void setUpCamera(int width, int height, String cameraId) {
        startBackgroundThread();

        try {
            CameraCharacteristics cameraCharacteristics = CameraUtil.getInstance(mContext).getCameraManager().getCameraCharacteristics(cameraId);
            // Output sizes supported for a SurfaceTexture target
            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] outputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

            mPreviewSize = getOptimalSize(outputSizes, width, height);
            setupImageReader();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public Size getPreViewSize() {
        return mPreviewSize;
    }

    /*
     * Picks a preview size for the given view size: the smallest size that covers the view,
     * or the largest size below it, whichever has the larger area.
     */
    private Size getOptimalSize(Size[] sizeMap, int width, int height) {
        ArrayList<Size> sizeList = new ArrayList<>();
        ArrayList<Size> maxSizeList = new ArrayList<>();
        ArrayList<Size> minSizeList = new ArrayList<>();
        for (Size option : sizeMap) {
            // Camera sizes are compared in landscape form, so a portrait view is checked with its
            // sides swapped. For a 1080x1920 view, 1920x1080 and 3840x2160 cover it and 1280x720
            // does not; the smallest cover, 1920x1080, has more area than 1280x720 and is
            // returned.
            if (width > height) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    maxSizeList.add(option);
                } else {
                    minSizeList.add(option);
                }
            } else {
                if (option.getWidth() >= height && option.getHeight() >= width) {
                    maxSizeList.add(option);
                } else {
                    minSizeList.add(option);
                }
            }
        }

        Size minPreviewSize = null;
        Size maxPreviewSize = null;
        if (maxSizeList.size() > 0) {
            minPreviewSize = Collections.min(maxSizeList, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
                }
            });
            sizeList.add(minPreviewSize);
        }
        if (minSizeList.size() > 0) {
            maxPreviewSize = Collections.max(minSizeList, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
                }
            });
            sizeList.add(maxPreviewSize);
        }
        if (minPreviewSize == null && maxPreviewSize != null) {
            return maxPreviewSize;
        } else if (minPreviewSize != null && maxPreviewSize == null) {
            return minPreviewSize;
        } else if (minPreviewSize != null) {
            return Collections.max(sizeList, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
                }
            });
        } else {
            return sizeMap[0];
        }
    }

    private void setupImageReader() {
        // The ImageReader holds at most two frames at a time
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // The image must be acquired and closed, otherwise no further callbacks arrive
                Image image = reader.acquireNextImage();
                try {
                    // Conversion, rotation and the bitmap copy all run on cameraHandler, so frames
                    // are handled one after another.
                    Mat rgb = Yuv.rgb(image);
                    if (frameBitmap == null) {
                        // For a 640x480 frame the Mat has 640 columns and 480 rows, so at 0 or 180
                        // the bitmap is 640x480 and otherwise 480x640.
                        if (mScreenOritation == 0 || mScreenOritation == 180) {
                            frameBitmap = Bitmap.createBitmap(rgb.cols(), rgb.rows(), Bitmap.Config.ARGB_8888);
                        } else {
                            frameBitmap = Bitmap.createBitmap(rgb.rows(), rgb.cols(), Bitmap.Config.ARGB_8888);
                        }
                    }

                    if(mScreenOritation == 90) {
                        rgb = MatUtil.rotateRight(rgb);
                    } else if (mScreenOritation == 270) {
                        rgb = MatUtil.rotateLeft(rgb);
                        rgb = MatUtil.flipMat(rgb);
                    }

                    Utils.matToBitmap(rgb, frameBitmap);
                    // Delivery is posted as a separate task; the recycled check skips a bitmap
                    // that stopCamera has recycled before the task runs.
                    cameraHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                                    listener.onFrameBitmap(frameBitmap);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "exception info " + e.getMessage());
                } finally {
                    image.close();
                }

            }
        }, cameraHandler);
    }

    public void openCamera(String cameraId) {
        synchronized (mSync) {
            // isEventAvavlid always returns true, so this only makes sure the camera thread exists
            // before the open.
            if (isEventAvavlid()) {
                startBackgroundThread();
            } else {
                return;
            }
        }
        try {
            // A timeout throws here and is caught by the outer catch below, so the caller sees
            // only a printed stack trace.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // Without CAMERA permission this returns without opening, and no state callback
            // follows, so the lock is released here.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraOpenCloseLock.release();
                return;
            }
            // State callbacks arrive on cameraHandler. An open that throws sends none, so it
            // releases the lock too.
            try {
                // On success the semaphore stays taken until mStateCallback releases it.
                CameraUtil.getInstance(mContext).getCameraManager().openCamera(cameraId, mStateCallback, cameraHandler);
            } catch (Exception e) {
                cameraOpenCloseLock.release();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each callback releases the lock taken in openCamera, once per open: a disconnect or error
     * after onOpened does not release it again.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraOpenCloseLock.release();
            cameraDevice = camera;
            // The preview starts on the camera thread right after the device is stored, so
            // surfaceTexture and the reader must be set before the open completes.
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            if (cameraDevice != camera) {
                cameraOpenCloseLock.release();
            }
            camera.close();
            // Cleared so stopCamera and releaseCamera skip closing this device again.
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            if (cameraDevice != camera) {
                cameraOpenCloseLock.release();
            }
            camera.close();
            cameraDevice = null;
        }
    };

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    private void startPreview() {
        try {
            if (surfaceTexture == null || mImageReader == null) {
                return;
            }
            // The texture buffers get the same size as the reader, so both targets of the request
            // use mPreviewSize.
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            mCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.addTarget(previewSurface);
            mCaptureRequestBuilder.addTarget(mImageReader.getSurface());

            // Both surfaces are in one session and one repeating request, so each captured frame
            // goes to the display and to the reader.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface())
                    , new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            try {
                                // mSync keeps these session fields from being set while stopCamera
                                // or the thread helpers hold the lock.
                                synchronized (mSync) {
                                    mCaptureRequest = mCaptureRequestBuilder.build();
                                    mCameraCaptureSession = cameraCaptureSession;
                                    mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, cameraHandler);
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // Runs on the camera thread, where stopBackgroundThread skips the join
                            // and only asks the thread to quit.
                            stopBackgroundThread();
                        }

                        @Override
                        public void onClosed(@NonNull CameraCaptureSession session) {
                            super.onClosed(session);
                            stopBackgroundThread();
                        }
                    }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created by startBackgroundThread and cleared by stopBackgroundThread, both under mSync; null
     * between a stop and the next start.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;

    public void onResume() {
        startBackgroundThread();
    }

    /**
     * stopCamera closes the device, so after a pause onResume only restarts the thread and
     * openCamera must be called again.
     */
    public void onPause() {
        stopCamera();
    }

    public void stopCamera() {
        // Outside mSync, which a callback still queued on the camera thread may wait for.
        stopBackgroundThread();
        // The device, reader and bitmap are released and nulled under mSync, so a later
        // setUpCamera and openCamera build them anew.
        synchronized (mSync) {
            if (isEventAvavlid()) {
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }
                if (frameBitmap != null) {
                    if (!frameBitmap.isRecycled()) {
                        frameBitmap.recycle();
                    }
                    frameBitmap = null;
                }
            }
        }
    }

    public void onDestroy() {
        releaseCamera();
    }

    private void startBackgroundThread() {
        synchronized (mSync) {
            // Can be called repeatedly: a thread is created only when none exists, so setUpCamera,
            // openCamera and onResume can all call it.
            if (cameraThread == null || cameraHandler == null) {
                cameraThread = new HandlerThread("TozCameraBackground");
                cameraThread.start();
                cameraHandler = new Handler(cameraThread.getLooper());
            }
        }
    }

    private void stopBackgroundThread() {
        HandlerThread thread;
        Handler handler;
        synchronized (mSync) {
            // The fields are cleared at once so startBackgroundThread creates fresh ones.
            thread = cameraThread;
            handler = cameraHandler;
            cameraThread = null;
            cameraHandler = null;
        }
        if (thread != null) {
            thread.quitSafely();
            try {
                // quitSafely lets already-queued work finish. join waits for that outside mSync,
                // which that work may take. On the camera thread itself there is nothing to wait
                // for: it ends once the current callback returns.
                if (thread != Thread.currentThread()) {
                    thread.join();
                }
                // Drops any messages still queued after the thread has quit.
                handler.removeCallbacksAndMessages(null);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike stopCamera, this closes the capture session and does not stop the thread itself,
     * though closing the session leads to onClosed, which stops it. The semaphore is taken and
     * released only when a session exists, so closing waits for an open still holding it.
     */
    public void releaseCamera() {
        try {
            if (mCameraCaptureSession != null) {
                cameraOpenCloseLock.acquire();
            }
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
            }

        } catch (Exception e) {
            // Any failure, including an interrupt while waiting on the semaphore, is rethrown
            // unchecked.
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            if (mCameraCaptureSession != null) {
                cameraOpenCloseLock.release();
            }
        }
    }

    private OnCameraFrameListener listener;

    /**
     * The listener is read on the camera thread for each frame, so it can be swapped or cleared
     * while frames are running.
     */
    public void setOnCameraFrameListener(OnCameraFrameListener listener) {
        this.listener = listener;
    }

    public void setCameraOritation(int orientation) {
        // Nulling the bitmap makes the next frame create one sized for the new orientation.
        frameBitmap = null;
        mScreenOritation = orientation;
    }

    // Event throttling is disabled; every event is accepted.
    private boolean isEventAvavlid() {
        return true;
    }

}
