/*
 * Draws its text as one line placed by the glyphs' ink bounds rather than by font metrics: the
 * leftmost inked pixel sits at x 0, and the ink is centred vertically in the view. onMeasure keeps
 * TextView's size and only refreshes the cached bounds, which onDraw measures again anyway.
 */
package com.linecorp.pion.promotion.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class NSTextView extends TextView {
    private final Rect textBounds = new Rect();

    private Paint paint;

    public NSTextView(Context context) {
        super(context);
        initPaint();
    }

    public NSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        // This is the TextView's own paint, so the size, colour and anti-alias changes made later
        // also apply to it.
        paint = getPaint();
    }

    private String measureText() {
        String text = getText() != null ? getText().toString() : "";
        int length = text.length();

        paint.setTextSize(getTextSize());
        paint.getTextBounds(text, 0, length, textBounds);
        // Forces zero width for empty text, so the horizontal offset does not depend on whatever
        // getTextBounds reports.
        if (length == 0) {
            textBounds.right = textBounds.left;
        }

        return text;
    }

    /**
     * super.onDraw is not called, so this single drawText is the only painting, and TextView's
     * gravity and line layout do not apply.
     */
    @Override protected void onDraw(Canvas canvas) {
        String text = measureText();
        int drawStartX = textBounds.left;
        int drawStartY = textBounds.bottom;
        textBounds.offset(-textBounds.left, -textBounds.top);
        paint.setAntiAlias(true);
        paint.setColor(getCurrentTextColor());
        // The ink top lands at minus yDiff. For 20 px of ink in a 40 px view, yDiff is -10, so the
        // ink spans rows 10 to 30.
        int yDiff = (textBounds.height() - getHeight()) / 2;
        canvas.drawText(text, -drawStartX, textBounds.bottom - drawStartY - yDiff, paint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureText();
    }
}
