/*
 * Variant of the rounded, bordered ConstraintLayout that takes its width from its first child. It
 * redeclares private copies of the radius, border and drawing fields, which shadow those in
 * CustomConstraintLayout, so its setters and draw act on these copies.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class LandscapeCustomConstraintLayout extends CustomConstraintLayout {

    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderWidth = 0;

    private Path clipPath = new Path();
    private Paint borderPaint = new Paint();
    private float density = getResources().getDisplayMetrics().density;
    private RectF bounds = new RectF();

    public LandscapeCustomConstraintLayout(Context context) {
        super(context);
    }

    public LandscapeCustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeCustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        clipPath.reset();
        borderPaint.reset();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        float width = canvas.getClipBounds().width();
        float height = canvas.getClipBounds().height();

        bounds.set(0, 0, width, height);
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // super.draw runs the parent's own clip-and-border pass with the parent's fields; the
        // setters here are overridden, so those fields keep their defaults.
        super.draw(canvas);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so the children have measured sizes and getMeasuredHeight holds the height
        // that is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only child 0 counts. A 600 px child with 16 px padding on each side gives 632 px. With
        // no children the spec size is used, and padding is still added on top of it.
        int actualLayoutWidth = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : desiredWidth;

        int actualWidth = actualLayoutWidth + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getMeasuredHeight();

        setMeasuredDimension(actualWidth, desiredHeight);
    }

    @Override
    public void setBorder(String borderColor, int borderWidth) {
        // Same dp-to-pixel conversion as the parent, stored in this class's own fields.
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
