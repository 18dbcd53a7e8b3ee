/*
 * A text view that keeps the padding it was created with and, on request, adds the amount by which
 * a fixed sample string's ink overhangs the font's advance width and line metrics. Callers set the
 * text appearance and size first, then call adjustPadding. Each call starts again from the
 * creation padding, so repeated calls don't add up.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Overlay text (clock, weather, information) whose font comes from the text appearance of the
 * chosen slideshow font (FontListAdapter's styles over the R.font files). Script and display fonts
 * draw past their advance and line box; adjustPadding widens the padding by that overhang so no
 * glyph is clipped.
 */
public class FontTextView extends AppCompatTextView {
    /** The characters the overlays show: digits, time, temperature and letters. */
    private static final String SAMPLE = "0123456789:APMapmgjy°%";

    private final int mBaseLeft;
    private final int mBaseTop;
    private final int mBaseRight;
    private final int mBaseBottom;
    private final Rect mBounds = new Rect();

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Captured once here; adjustPadding always adds to these, never to the current padding.
        mBaseLeft = getPaddingLeft();
        mBaseTop = getPaddingTop();
        mBaseRight = getPaddingRight();
        mBaseBottom = getPaddingBottom();
    }

    /**
     * Call after the text appearance (style, or -1 when none was applied) and the size are set:
     * the padding follows the paint as it is then, on top of the padding the view was created with.
     */
    public void adjustPadding(int style) {
        Paint paint = getPaint();
        paint.getTextBounds(SAMPLE, 0, SAMPLE.length(), mBounds);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // A negative bounds left means the ink starts left of the drawing origin.
        int left = Math.max(0, -mBounds.left);
        // Ink past the advance width on the right, rounded up: bounds right 212 against an advance
        // of 205.4 gives 7.
        int right = Math.max(0, (int) Math.ceil(mBounds.right - paint.measureText(SAMPLE)));
        // Both values are negative above the baseline, so ink higher than the font's top shows as
        // a positive difference: bounds top -40 against metrics top -36 gives 4.
        int top = Math.max(0, metrics.top - mBounds.top);
        int bottom = Math.max(0, mBounds.bottom - metrics.bottom);
        setPadding(mBaseLeft + left, mBaseTop + top, mBaseRight + right, mBaseBottom + bottom);
    }
}
