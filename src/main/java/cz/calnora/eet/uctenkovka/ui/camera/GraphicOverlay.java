/*
 * Draws a set of graphics on top of a camera preview, mapping preview coordinates onto the view.
 * add, clear and setPreviewSize may run on any thread: they change state under a lock and call
 * postInvalidate, which schedules onDraw on the UI thread. onDraw takes the same lock, so the set
 * cannot change while it is drawn. It recomputes the scale from canvas size over preview size and
 * then lets each graphic draw, converting coordinates through translateX and translateY.
 */
package cz.calnora.eet.uctenkovka.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an associated preview
 * (i.e., the camera preview).
 * Multiple-thread safe graphics overlay.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int previewWidth;
    private float scaleX = 1.0f;
    private int previewHeight;
    private float scaleY = 1.0f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * A HashSet, so the drawing order is not defined and adding the same graphic twice keeps one.
     */
    private Set<T> graphics = new HashSet<>();

    /**
     * An abstract holding entity for on-screen graphics.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * overlay.scaleX;
        }

        public float scaleY(float vertical) {
            return vertical * overlay.scaleY;
        }

        /**
         * Front camera images are mirrored. With view width 1080, scale 1.5 and x 100, the result
         * is 1080 - 150 = 930; otherwise it is 150.
         */
        public float translateX(float x) {
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void refresh() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void setPreviewSize(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // While either preview size is zero the previous scale is kept, initially 1.0,
            // avoiding a division by zero. For example, a canvas 1080 wide over a preview 720 wide
            // gives 1.5.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                this.scaleX = (float) canvas.getWidth() / (float) previewWidth;
                this.scaleY = (float) canvas.getHeight() / (float) previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
