/*
 * Turns a TooltipBuilder into an overlay, claiming the builder in the constructor, then fades it
 * in and floats it once attached. onLayout places the bubble beside the anchor in window
 * coordinates, clamps it inside the overlay and rebuilds the arrow path that onDraw fills. hide
 * stops the float, fades out and detaches the view; the delayed timer calls it and so, if enabled,
 * does a click.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belnenor.wallpapers.R;

/**
 * A window-wide overlay with a text bubble and an arrow next to the builder's anchor. It fades in
 * after enterDelay, stays displayDuration and removes itself; touches pass through unless
 * dismissOnTouch.
 */
public class TooltipView extends FrameLayout {
    private final TooltipBuilder builder;
    private final TextView bubble;
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final float dp;
    private ObjectAnimator floating;

    public TooltipView(Context context, TooltipBuilder builder) {
        super(context);
        this.builder = builder;
        // The check comes before the set, so a second view built from the same builder throws
        // instead of sharing it.
        builder.ensureNotBuilt();
        builder.built = true;
        dp = getResources().getDisplayMetrics().density;
        // FrameLayout skips onDraw by default, and the arrow is drawn there, so drawing has to be
        // turned on.
        setWillNotDraw(false);
        setAlpha(0f);
        bubble = new TextView(context, null, 0, builder.style);
        bubble.setText(builder.text);
        if (builder.maxWidth > 0) bubble.setMaxWidth(Math.round(builder.maxWidth * dp));
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        arrowPaint.setColor(ContextCompat.getColor(context, R.color.tooltip_background));
        if (builder.dismissOnTouch) setOnClickListener(v -> hide());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animate().alpha(1f).setStartDelay(builder.enterDelay).setDuration(builder.fadeDuration);
        // The timer counts from attach. With delay 0, fade 200 and display 3000, hide runs at 3200
        // ms, so displayDuration is the fully visible time.
        postDelayed(this::hide, builder.enterDelay + builder.fadeDuration + builder.displayDuration);
        if (builder.config != null) {
            // A negative translationY moves the view up. Distance 4 at density 2 floats it 8 px up
            // and back each period until hide cancels it.
            floating = ObjectAnimator.ofFloat(this, "translationY", 0f, -builder.config.distance * dp);
            floating.setDuration(builder.config.period);
            floating.setRepeatCount(ValueAnimator.INFINITE);
            floating.setRepeatMode(ValueAnimator.REVERSE);
            floating.start();
        }
    }

    public void hide() {
        if (floating != null) floating.cancel();
        animate().alpha(0f).setStartDelay(0).setDuration(builder.fadeDuration).withEndAction(() -> {
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both locations are in window coordinates, so their difference gives the anchor's
        // position in this overlay's own coordinates.
        int[] me = new int[2], at = new int[2];
        getLocationInWindow(me);
        builder.anchorView.getLocationInWindow(at);
        int aw = builder.anchorView.getWidth(), ah = builder.anchorView.getHeight();
        // s is the gap in pixels: margin 4 at density 2 gives (4 + 2) * 2 = 12 px. It is also the
        // arrow's length and half-width.
        float ax = at[0] - me[0], ay = at[1] - me[1], s = (builder.margin + 2) * dp;
        float cx = ax + aw / 2f + builder.arrowOffset * dp, cy = ay + ah / 2f;
        int w = bubble.getMeasuredWidth(), h = bubble.getMeasuredHeight();
        float x, y;
        switch (builder.placement) {
            case TOP: x = cx - w / 2f; y = ay - h - s; break;
            case BOTTOM: x = cx - w / 2f; y = ay + ah + s; break;
            case LEFT: x = ax - w - s; y = cy - h / 2f; break;
            case RIGHT: x = ax + aw + s; y = cy - h / 2f; break;
            default: x = (getWidth() - w) / 2f; y = (getHeight() - h) / 2f;
        }
        // Keeps the bubble inside the overlay: x = -30 becomes 0, and any x past width - w becomes
        // width - w. If the bubble is wider than the overlay, the bound goes negative and max pins
        // it at 0.
        int left = Math.round(Math.max(0, Math.min(getWidth() - w, x)));
        int top = Math.round(Math.max(0, Math.min(getHeight() - h, y)));
        bubble.layout(left, top, left + w, top + h);
        arrow.reset();
        // The path is reset before this return, so with the arrow off nothing is drawn.
        if (!builder.showArrow) return;
        switch (builder.placement) {
            // The arrow's base sits on the clamped bubble edge, but its tip stays on cx or cy, s
            // beyond that edge, so it still points at the anchor after clamping.
            case TOP: triangle(cx, top + h + s, cx - s, top + h, cx + s, top + h); break;
            case BOTTOM: triangle(cx, top - s, cx - s, top, cx + s, top); break;
            case LEFT: triangle(left + w + s, cy, left + w, cy - s, left + w, cy + s); break;
            case RIGHT: triangle(left - s, cy, left, cy - s, left, cy + s); break;
            default: break;
        }
    }

    private void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        arrow.moveTo(x1, y1);
        arrow.lineTo(x2, y2);
        arrow.lineTo(x3, y3);
        arrow.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(arrow, arrowPaint);
    }
}
