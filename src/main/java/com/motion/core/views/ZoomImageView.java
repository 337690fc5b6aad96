/*
 * zoom and the translation tx, ty are the view's whole state; fit rebuilds the image matrix from
 * them after every new drawable, size change, pinch step and reset. The scale detector sees each
 * touch before the normal touch path does. Turning zoom off stops new pinches but keeps the
 * current zoom until resetZoom.
 */
package com.motion.core.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** ImageView that fits its picture and zooms it with two fingers (pinch, and pans while pinching). */
public class ZoomImageView extends ImageView {
    public interface ScaleListener {
        void onScaleChanged(float zoom);
    }

    public static final float MAX_ZOOM = 8f;
    private ScaleGestureDetector detector;
    private ScaleListener scaleListener;
    private boolean zoomActivated = true;
    private float zoom = 1f;
    private float tx;
    private float ty;
    private float lastX;
    private float lastY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                lastX = d.getFocusX();
                lastY = d.getFocusY();
                return zoomActivated;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // zoom stays within 1 to 8, and f is this step's actual change. The offset is
                // scaled about the last focus and then moved to the new focus, so moving fingers
                // pan the picture: zooming from 1 to 2 with the focus fixed at x 300 and tx 0
                // gives tx = 300 − 300 × 2 = −300.
                float z = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor())), f = z / zoom;
                tx = d.getFocusX() - (lastX - tx) * f;
                ty = d.getFocusY() - (lastY - ty) * f;
                zoom = z;
                lastX = d.getFocusX();
                lastY = d.getFocusY();
                fit();
                if (scaleListener != null) scaleListener.onScaleChanged(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (zoomActivated && detector != null) detector.onTouchEvent(event);
        // While zoom is on, every touch counts as handled, so the gesture keeps coming to this
        // view rather than to views behind it.
        return super.dispatchTouchEvent(event) || zoomActivated;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        float vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || d.getIntrinsicWidth() <= 0 || zoom <= 0) return;
        float s = Math.min(vw / d.getIntrinsicWidth(), vh / d.getIntrinsicHeight()) * zoom;
        float w = d.getIntrinsicWidth() * s, h = d.getIntrinsicHeight() * s;
        // A picture smaller than the view is centred; a larger one keeps its offset, clamped so
        // that no gap shows: a picture 2000 px wide in a 1000 px view allows tx from −1000 to 0.
        tx = w <= vw ? (vw - w) / 2 : Math.min(0, Math.max(vw - w, tx));
        ty = h <= vh ? (vh - h) / 2 : Math.min(0, Math.max(vh - h, ty));
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate(tx, ty);
        setImageMatrix(m);
    }

    public void setScaleListener(ScaleListener listener) {
        scaleListener = listener;
    }

    public void setZoomActivated(boolean activated) {
        zoomActivated = activated;
    }

    public void resetZoom() {
        zoom = 1f;
        fit();
    }

    public float getZoomScale() {
        return zoom;
    }

    public void stopAnimation() {
        animate().cancel();
        clearAnimation();
    }
}
