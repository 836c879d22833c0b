/*
 * Hosts a SurfaceView child and starts a CameraSource on it only once two conditions both hold:
 * start() has been called and the holder callback has reported the surface created. Whichever of
 * the two comes second calls startIfReady. Once the camera runs, it passes the preview size to the
 * graphic overlay and clears the overlay. stop() forwards to the camera source, and release() also
 * drops the reference, so a later start must supply a new source. Every child is laid out to fill
 * the whole view.
 */
package cz.calnora.eet.uctenkovka.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView, with the graphic overlay (a child from the layout)
 * on top. The camera source starts once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared as soon as the camera starts, so a later surfaceCreated does not
     * start it again unless start is called again.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // Cleared before cameraSource.start, so if start throws, the request is dropped and a
            // later surfaceCreated will not retry it.
            startRequested = false;
            cameraSource.start(surfaceView.getHolder());
            Size size = cameraSource.getPreviewSize();
            // The camera delivers landscape frames; in portrait they are shown turned by 90°.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Example: a 1280x720 preview gives the overlay 720 wide and 1280 high in
                // portrait.
                overlay.setPreviewSize(size.getHeight(), size.getWidth(), cameraSource.getCameraFacing());
            } else {
                overlay.setPreviewSize(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
            }
            overlay.clear();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The callback cannot throw, so a failed start is only logged.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            // Each child gets the full size in its own coordinates, so the overlay lies exactly
            // over the surface.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
