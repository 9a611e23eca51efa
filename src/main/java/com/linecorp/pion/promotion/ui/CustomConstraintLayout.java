/*
 * A ConstraintLayout that clips itself and its children to a rounded rectangle and strokes an
 * optional border over them. setBorder and setCornerRadius take dp values, convert them to pixels
 * with the display density, and invalidate so the next pass picks them up. draw rebuilds the path
 * and paint from those fields on every pass. onLayout and onMeasure only defer to
 * ConstraintLayout.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public class CustomConstraintLayout extends ConstraintLayout implements CustomLayout {

    private int cornerRadius = 0;
    /**
     * Alpha is zero, so no border shows until setBorder is called.
     */
    private int borderColor = Color.parseColor("#00000000");
    private int borderWidth = 0;

    private Path clipPath = new Path();
    private Paint borderPaint = new Paint();
    /**
     * Read once at construction; the setters multiply by it and truncate, so 8 dp at density 2.5
     * becomes 20 px.
     */
    private float density = getResources().getDisplayMetrics().density;
    private RectF bounds = new RectF();

    public CustomConstraintLayout(Context context) {
        super(context);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        clipPath.reset();
        borderPaint.reset();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // The rectangle comes from the canvas clip bounds, with its origin pinned at 0,0.
        float width = canvas.getClipBounds().width();
        float height = canvas.getClipBounds().height();

        bounds.set(0, 0, width, height);
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip is set before super.draw so children are cut to the rounded shape, and the
        // border is stroked afterwards so it sits on top of them.
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setBorder(String borderColor, int borderWidth) {
        // Color.parseColor throws IllegalArgumentException on an unrecognised string before either
        // field changes.
        this.borderColor = Color.parseColor(borderColor);
        this.borderWidth = (int) (borderWidth * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = (int) (cornerRadius * density);
        invalidate();
    }

}
