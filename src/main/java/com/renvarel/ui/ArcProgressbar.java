/*
 * Measures a square from the radius attribute or a 120 dp default, then draws a full grey track
 * circle and, over it, an arc of progress degrees from startAngle in the chosen colour. The drawn
 * radius is the smaller of what fits inside the padding and the radius attribute, so the ring
 * stays within the view.
 */
package com.renvarel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelberix.cex.telenor.R;

/**
 * Score gauge: a grey ring with a coloured arc over it. The progress is the arc's sweep in
 * degrees (360 = a full ring = score 100); the callers show the score in a TextView of their own.
 * Attributes: startAngle (degrees, 0 = 3 o'clock), radius and trokeWidth (dimensions), arcColor.
 */
public class ArcProgressbar extends View {
    /**
     * -90 starts the arc at 12 o'clock; positive sweeps run clockwise.
     */
    private static final float DEFAULT_START_ANGLE = -90;
    private static final int DEFAULT_STROKE_DP = 10;
    private static final int TRACK_COLOR = 0xFFDDDDDD;

    private float startAngle = DEFAULT_START_ANGLE;
    // 0: fit the view.
    private float radius;
    private float strokeWidth;
    private int mArcColor;
    private int progress;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ArcProgressbar(Context context) {
        this(context, null);
    }

    public ArcProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // Default stroke of 10 dp in pixels, for example 20 px at density 2.
        strokeWidth = DEFAULT_STROKE_DP * density;
        mArcColor = context.getResources().getColor(R.color.processColor);
        if (attrs != null) {
            // defStyle is passed as the default style attribute; each attribute left unset keeps
            // the value chosen above.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressbar, defStyle, 0);
            startAngle = a.getFloat(R.styleable.ArcProgressbar_startAngle, startAngle);
            radius = a.getDimension(R.styleable.ArcProgressbar_radius, 0);
            strokeWidth = a.getDimension(R.styleable.ArcProgressbar_trokeWidth, strokeWidth);
            mArcColor = a.getColor(R.styleable.ArcProgressbar_arcColor, mArcColor);
            a.recycle();
        }
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(TRACK_COLOR);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the arc's sweep in degrees, 0..360, and redraws. */
    public void setProgress(int degrees) {
        // Out-of-range input clamps: 400 becomes 360, and -5 becomes 0.
        progress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the arc's colour and redraws. */
    public void setmArcColor(int color) {
        mArcColor = color;
        invalidate();
    }

    /** Clears the arc: progress back to 0. */
    public void reset() {
        progress = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wanted size covers the ring plus half a stroke on each side: radius 50 px with a 10 px
        // stroke gives 110 px; with no radius, 120 dp, or 240 px at density 2.
        int wanted = radius > 0 ? (int) (2 * radius + strokeWidth)
                : (int) (120 * getResources().getDisplayMetrics().density);
        // resolveSize keeps the wanted size unless the parent's spec is exact or caps it lower.
        setMeasuredDimension(resolveSize(wanted + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        // Half a stroke is taken off because a stroke is centred on the oval's edge; a 240 x 200
        // area with a 20 px stroke gives r = 100 - 10 = 90.
        float r = Math.min(w, h) / 2 - strokeWidth / 2;
        if (radius > 0) {
            r = Math.min(r, radius);
        }
        // Nothing is drawn when padding or stroke leave no room.
        if (r <= 0) {
            return;
        }
        oval.set(cx - r, cy - r, cx + r, cy + r);

        trackPaint.setStrokeWidth(strokeWidth);
        // The track is drawn first so the coloured arc lands on top of it.
        canvas.drawArc(oval, 0, 360, false, trackPaint);

        if (progress > 0) {
            arcPaint.setStrokeWidth(strokeWidth);
            arcPaint.setColor(mArcColor);
            // Round caps stick out half a stroke past each end of the sweep.
            canvas.drawArc(oval, startAngle, progress, false, arcPaint);
        }
    }
}
