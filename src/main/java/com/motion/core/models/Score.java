/*
 * x, y is where the score starts and targetX, targetY is where its arrow ends. Drawing uses animX,
 * animY instead, shifting the whole arrow there while keeping its length and direction. All scores
 * share static Paint and Path objects, which each draw call recolours and resets.
 */
package com.motion.core.models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** A motion point: an arrow from (x, y) to its target, or a fixed anchor. Sizes follow the canvas. */
public class Score {
    private static final Paint LINE = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint DOT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path HEAD = new Path();

    static {
        LINE.setStyle(Paint.Style.STROKE);
        LINE.setStrokeCap(Paint.Cap.ROUND);
        LINE.setStrokeJoin(Paint.Join.ROUND);
    }

    public float x, y, targetX, targetY, animX, animY;
    public boolean anchor;
    public transient boolean selected;

    public Score(float x, float y, boolean anchor) {
        this.x = animX = targetX = x;
        this.y = animY = targetY = y;
        this.anchor = anchor;
    }

    public void setTarget(float x, float y) {
        targetX = x;
        targetY = y;
    }

    public double distanceTo(Score o) {
        // Uses only the start points, not the targets or the animated positions.
        return Math.hypot(o.x - x, o.y - y);
    }

    public boolean isNear(Score o, double radius) {
        return distanceTo(o) <= radius;
    }

    private static float unit(Canvas c, float zoom) {
        // Sizes scale with the canvas's longer side over 1080 and shrink with zoom only up to zoom
        // 2: a 2160 px canvas gives a unit of 2 at zoom 1 and a unit of 1 at zoom 2 or more.
        return Math.max(1f / zoom, 0.5f) * Math.max(c.getWidth(), c.getHeight()) / 1080f;
    }

    public void drawArrow(Canvas c, int alpha, float zoom) {
        float u = unit(c, zoom), ex = targetX - x + animX, ey = targetY - y + animY;
        double len = Math.hypot(ex - animX, ey - animY);
        LINE.setColor(selected ? Color.CYAN : Color.YELLOW);
        LINE.setAlpha(alpha);
        LINE.setStrokeWidth(4f * u);
        c.drawLine(animX, animY, ex, ey, LINE);
        if (len < 1) return;
        float h = 16f * u, dx = (float) ((ex - animX) / len), dy = (float) ((ey - animY) / len);
        HEAD.reset();
        // Each wing ends 16 units back from the tip and half that distance to the side, about 27
        // degrees off the shaft.
        HEAD.moveTo(ex - h * (dx + dy / 2), ey - h * (dy - dx / 2));
        HEAD.lineTo(ex, ey);
        HEAD.lineTo(ex - h * (dx - dy / 2), ey - h * (dy + dx / 2));
        c.drawPath(HEAD, LINE);
    }

    public void drawPoint(Canvas c, int alpha, float zoom) {
        float u = unit(c, zoom);
        DOT.setColor(selected ? Color.CYAN : anchor ? Color.RED : Color.YELLOW);
        DOT.setAlpha(alpha);
        c.drawCircle(animX, animY, (anchor ? 10f : 6f) * u, DOT);
    }
}
