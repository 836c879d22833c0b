/*
 * Drives the android.hardware.Camera API. start picks and configures a camera, attaches the
 * preview to a surface and starts a FrameProcessor thread; stop ends that thread and releases the
 * camera; release also releases the detector. Preview frames arrive in two rotating buffers. The
 * newest frame waits in FrameProcessor, and the worker wraps it as a vision Frame with the chosen
 * size and rotation, passes it to the detector and returns the buffer. Calls that touch the camera
 * run under cameraLock; the frame hand-off uses FrameProcessor's own lock.
 */
package cz.calnora.eet.uctenkovka.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the camera, shows its preview on a surface and passes the preview frames to a detector on
 * a thread of its own. Only the newest frame waits for the detector; older ones are dropped.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    private final Context context;
    private final Detector<?> detector;
    /**
     * Guards the camera, which the UI thread starts, stops and changes.
     */
    private final Object cameraLock = new Object();
    /**
     * Non-null exactly between start and stop; start and stop check it, so a second call of either
     * does nothing.
     */
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * The requested width, height and fps are only targets; createCamera picks the closest values
     * the camera supports.
     */
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    /**
     * Applied by each createCamera when supported, and updated by setFlashMode, so a restart keeps
     * the last mode set.
     */
    private String flashMode;
    private String focusMode;
    /**
     * Set by createCamera, so it is null until the first start.
     */
    private Size previewSize;
    /**
     * Frame.ROTATION_0..ROTATION_270 (0..3).
     */
    private int rotation;
    /**
     * Both are replaced on every start and cleared by stop.
     */
    private FrameProcessor frameProcessor;
    private Thread processingThread;

    /**
     * Writes straight into one CameraSource, so build returns the same instance each time, and
     * setters called after build still change it.
     */
    public static class CameraSourceBuilder {
        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public CameraSourceBuilder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /**
         * Each supported preview size is scored by the summed absolute difference from this width
         * and height.
         */
        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /**
         * Frames per second; converted to thousandths to match the camera's fps ranges.
         */
        public CameraSourceBuilder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * Null leaves the camera's default flash mode.
         */
        public CameraSourceBuilder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        /**
         * Null leaves the camera's default focus mode; an unsupported mode is logged and skipped
         * at start.
         */
        public CameraSourceBuilder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera and starts the preview and the detection; does nothing if already started.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            // The preview display must be set before startPreview. The FrameProcessor constructor
            // registers the buffer callback, so frames then start filling the two buffers queued
            // in createCamera.
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            frameProcessor = new FrameProcessor(camera);
            processingThread = new Thread(frameProcessor, TAG);
            processingThread.start();
        }
    }

    /**
     * Stops the detection and closes the camera; start may be called again later.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                // setActive(false) wakes the worker, which returns, so join waits at most for a
                // frame already inside the detector.
                frameProcessor.setActive(false);
                try {
                    // An interrupt is only logged; the fields are cleared anyway.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                frameProcessor = null;
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // Removing the callback before release means the old processor gets no more
                // frames.
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector; the source can't be used afterwards.
     */
    public void release() {
        stop();
        // By the time the detector is released, stop has joined the worker, so no receiveFrame
        // call is still running.
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Switches the flash mode ("torch", "off") of the running camera and keeps it for later
     * starts. Throws if the camera isn't open or doesn't support the mode.
     */
    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            if (camera == null) {
                // Unlike setZoom, which silently ignores a closed camera, this throws, so call it
                // only after start.
                throw new IllegalStateException("Camera is not open.");
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // getSupportedFlashModes returns null on cameras without a flash, which counts as
            // unsupported.
            if (modes == null || !modes.contains(mode)) {
                throw new IllegalArgumentException("Flash mode " + mode + " is not supported.");
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            // Stored only after the camera accepted it, so a later start applies the same mode
            // again.
            flashMode = mode;
        }
    }

    /**
     * Multiplies the current zoom by scale (a pinch gesture's total factor): picks the zoom index
     * whose ratio is the largest not above the current ratio times scale, so the result stays in
     * 0..getMaxZoom().
     */
    public void setZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            List<Integer> ratios = parameters.getZoomRatios();
            // Example: ratios 100, 150, 200, 300 (hundredths), current index 1 (150) and scale 1.5
            // give a target of 225. The loop reaches index 2 (200) and stops before 300.
            float target = ratios.get(parameters.getZoom()) * scale;
            int zoom = 0;
            // getZoomRatios has getMaxZoom()+1 entries, so zoom+1 never runs past the end.
            // Scanning from 0 lets the same loop zoom out too: with a scale of 0.5 from index 2,
            // the target is 100 and the zoom drops to 0.
            while (zoom < parameters.getMaxZoom() && ratios.get(zoom + 1) <= target) {
                zoom++;
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    private Camera createCamera() throws IOException {
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera with the requested facing. The break leaves info holding that
        // camera's data, which setRotation needs later.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        if (id == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera can't be opened, e.g. because
            // it is in use. Rewrapping it means start reports every failure as IOException.
            throw new IOException("Could not open camera " + id + ".", e);
        }
        if (camera == null) {
            throw new IOException("Could not open camera " + id + ".");
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = null;
        // Example for a requested 1024x768: 1280x720 scores 256+48=304 and 960x720 scores
        // 64+48=112, so 960x720 wins. On a tie the earlier size stays.
        for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
            if (size == null || sizeDiff(candidate) < sizeDiff(size)) {
                size = candidate;
            }
        }
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);

        // Supported ranges are given in thousandths of fps, so 30.0 becomes 30000. The range whose
        // ends lie closest in sum wins, so [30000,30000] (0) beats [15000,30000] (15000).
        int fps = (int) (requestedFps * 1000.0f);
        int[] range = null;
        for (int[] candidate : parameters.getSupportedPreviewFpsRange()) {
            if (range == null || fpsDiff(candidate, fps) < fpsDiff(range, fps)) {
                range = candidate;
            }
        }
        parameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

        // NV21 must match the format the Frame is built with in FrameProcessor.run and the buffer
        // size computed below.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (flashMode != null) {
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else {
                Log.i(TAG, "Flash mode " + flashMode + " is not supported on this device.");
            }
        }
        if (focusMode != null) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else {
                Log.i(TAG, "Focus mode " + focusMode + " is not supported on this device.");
            }
        }
        // setRotation sets the display orientation on the camera itself and fills the rotation
        // field the frames use; the parameters are applied on the next line.
        setRotation(camera, info);
        camera.setParameters(parameters);

        // Two buffers: the camera fills one while the detector reads the other.
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // NV21 uses 12 bits per pixel, so 1024x768 needs 1179648 bytes, and one extra byte is
        // added. The buffers fit only the chosen preview size.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        return camera;
    }

    private int sizeDiff(Camera.Size size) {
        return Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
    }

    private static int fpsDiff(int[] range, int fps) {
        return Math.abs(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - fps)
                + Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps);
    }

    /**
     * Turns the preview upright for the display and keeps the angle the frames must be rotated by.
     */
    private void setRotation(Camera camera, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with sensor orientation 270 on an unrotated display gives
            // angle 270, displayAngle 90 and rotation 3. A back camera with orientation 90 gives
            // angle 90 and rotation 1.
            angle = (info.orientation + degrees) % 360;
            // The front preview is mirrored.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Sensor orientations are multiples of 90, so rotation lands in 0..3, the range Frame
        // expects.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }

    /**
     * Receives the preview frames on the UI thread and runs the detector on its own thread.
     */
    private class FrameProcessor implements Runnable, Camera.PreviewCallback {
        private final Camera camera;
        private final Object lock = new Object();
        /**
         * Timestamps count from this processor's creation, so they restart at 0 on each start.
         */
        private final long startMillis = SystemClock.elapsedRealtime();
        private boolean active = true;
        private byte[] pendingData;
        /**
         * Counts the frames handed to the detector and restarts at 0 on each start; only the
         * worker writes it, under lock.
         */
        private int frameId;

        FrameProcessor(Camera camera) {
            this.camera = camera;
            camera.setPreviewCallbackWithBuffer(this);
        }

        /**
         * stop is the only caller and passes false. notifyAll wakes the worker if it is waiting
         * for a frame.
         */
        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame the detector hasn't taken yet is dropped and its buffer reused.
                if (pendingData != null) {
                    camera.addCallbackBuffer(pendingData);
                }
                // The camera doesn't fill this buffer again until it gets it back, either above
                // when a newer frame replaces it or in run after detection.
                pendingData = data;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Frame frame;
                synchronized (lock) {
                    // The loop keeps waiting through spurious wakeups; an interrupt ends the
                    // thread.
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // A frame still pending when stop is called is dropped without being detected.
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    pendingData = null;
                    // ByteBuffer.wrap doesn't copy, so the buffer can go back to the camera only
                    // after receiveFrame returns.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - startMillis)
                            .setRotation(rotation)
                            .build();
                }
                // The detector runs outside the lock, so onPreviewFrame can park newer frames
                // while it works.
                try {
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    // A detector exception is logged, and the loop goes on with the next frame.
                    Log.e(TAG, "Exception thrown from detector.", e);
                } finally {
                    // Returning the buffer in finally keeps both buffers in use even when the
                    // detector throws.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
