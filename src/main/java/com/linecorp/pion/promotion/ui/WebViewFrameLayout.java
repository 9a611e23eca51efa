/*
 * A ConstraintLayout that frames web content. draw clips it and its children to a rounded
 * rectangle and strokes an optional border on top. Unless isFullBoard is set, onMeasure gives
 * itself and its first child a height derived from the available width by
 * Promotion.WIDTH_HEIGHT_RATIO. setBorder and setCornerRadius convert dp to pixels and invalidate,
 * and draw rebuilds its path and paint from those fields on each pass.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.R;

public class WebViewFrameLayout extends ConstraintLayout implements CustomLayout {

    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderWidth = 0;

    private Path clipPath = new Path();
    private Paint borderPaint = new Paint();
    private float density = getResources().getDisplayMetrics().density;
    private RectF bounds = new RectF();
    /**
     * Only the two-argument constructor reads this from XML. When it is true, onMeasure keeps
     * ConstraintLayout's own measurement.
     */
    public boolean isFullBoard = false;

    public WebViewFrameLayout(Context context) {
        super(context);
    }

    public WebViewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WebViewFrameLayout);
        isFullBoard = ta.getBoolean(R.styleable.WebViewFrameLayout_is_full_board, false);
        // TypedArray instances are pooled, so recycle follows once the flag is read.
        ta.recycle();
        applySoftwareLayerType();
    }

    public WebViewFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applySoftwareLayerType();
    }

    private void applySoftwareLayerType() {
        // Below API 18, clipPath is not supported on a hardware-accelerated canvas, so the view
        // falls back to software rendering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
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
        // Clipping before super.draw cuts children to the shape; the border drawn afterwards stays
        // on top.
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always runs, so children other than the first keep a measurement even when the size is
        // replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isFullBoard) {
            return;
        }

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An exact 1080 px width with 24 px padding on each side leaves 1032 px, so the content
        // height is 1032 times the ratio, truncated, unless it exceeds the available height.
        int wResult = widthSize - horizontalPadding;
        int hResult = heightSize - verticalPadding;
        // Height follows the width at a fixed ratio, capped by a known positive available height
        int targetHeight = (int) (wResult * Promotion.WIDTH_HEIGHT_RATIO);
        // A zero or negative available height, such as an UNSPECIFIED spec of size 0 gives, leaves
        // the ratio height uncapped.
        if (targetHeight > hResult && hResult > 0) {
            targetHeight = hResult;
        }

        if (getChildCount() > 0) {
            // Only the first child is forced to exactly the content size, which overrides its
            // measurement from the ConstraintLayout pass.
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(wResult, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY));

        }
        // Padding is added back, so the child fills exactly the area inside it.
        setMeasuredDimension(wResult + horizontalPadding, targetHeight + verticalPadding);

    }


    @Override
    public void setBorder(String borderColor, int borderWidth) {
        // Color.parseColor throws on an unrecognised string before either field changes.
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
