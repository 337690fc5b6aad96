/*
 * An ImageView drawn through a matrix that is set from outside, with a white ring marked at its
 * centre; the ring's radius is four stroke widths, or 8 dp, which is 24 px at density 3.
 */
package com.motion.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows the edited picture around (focusX, focusY) at zoom; the editor sets its matrix. */
public class MagnifierImageView extends ImageView {
    public float focusX;
    public float focusY;
    public float zoom = 2f;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MagnifierImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.WHITE);
        ring.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn after the image, so it stays on top of the picture.
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 4 * ring.getStrokeWidth(), ring);
    }
}
