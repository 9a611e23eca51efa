/*
 * Landscape variant of the web view frame. It clips to a rounded rectangle with an optional border
 * and, unless it is full board, gives itself and its first child a height derived from the width
 * by Promotion.LANDSCAPE_WIDTH_HEIGHT_RATIO. It redeclares private drawing fields and a public
 * isFullBoard that shadow those in WebViewFrameLayout. Its setters, draw and onMeasure read these
 * copies, while code running in the parent reads the parent's.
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
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.R;

public class LandscapeWebViewFrameLayout extends WebViewFrameLayout {

    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderWidth = 0;

    private Path clipPath = new Path();
    private Paint borderPaint = new Paint();
    private float density = getResources().getDisplayMetrics().density;
    private RectF bounds = new RectF();
    /**
     * Only the two-argument constructor reads this from XML; the other constructors leave it
     * false. Code that holds a WebViewFrameLayout reference reads the parent's field, not this
     * one.
     */
    public boolean isFullBoard = false;

    public LandscapeWebViewFrameLayout(Context context) {
        super(context);
    }

    public LandscapeWebViewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super(context, attrs) has already read this attribute into the parent's field and
        // applied the layer type. This repeats both for this class's copy. recycle follows because
        // TypedArray instances are pooled.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WebViewFrameLayout);
        isFullBoard = ta.getBoolean(R.styleable.WebViewFrameLayout_is_full_board, false);
        ta.recycle();
        applySoftwareLayerType();
    }

    public LandscapeWebViewFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applySoftwareLayerType();
    }

    private void applySoftwareLayerType() {
        // Below API 18, canvas.clipPath is not supported on a hardware-accelerated canvas, so the
        // view falls back to software rendering.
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
        canvas.clipPath(clipPath);
        // The parent's draw clips and strokes again with its own fields, which the overridden
        // setters never change.
        super.draw(canvas);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This runs WebViewFrameLayout's sizing with the portrait ratio and the parent's flag.
        // When this class's flag is set, that result stands; otherwise it is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isFullBoard) {
            return;
        }

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An exact 1080 px width with 24 px padding on each side leaves a content width of 1032.
        int wResult = widthSize - horizontalPadding;
        int hResult = heightSize - verticalPadding;
        // Height follows the width at a fixed ratio, capped by a known positive available height
        int targetHeight = (int) (wResult * Promotion.LANDSCAPE_WIDTH_HEIGHT_RATIO);
        if (targetHeight > hResult && hResult > 0) {
            targetHeight = hResult;
        }

        if (getChildCount() > 0) {
            // Only the first child is forced to exactly the computed content size, which overrides
            // its earlier measurement.
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(wResult, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY));

        }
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
