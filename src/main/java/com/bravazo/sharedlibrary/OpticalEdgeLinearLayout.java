/*
 * After LinearLayout places its children, onLayout finds where the ink of the text at the chosen
 * edge lies and moves every child by the same translationY, so that ink meets the edge. edgeChild
 * picks the first or last child that isn't GONE. inkEdge turns that TextView's line baseline and
 * glyph bounds into a y within it. Translation leaves the measured layout untouched, so the shift
 * is worked out again on each layout pass, and setAlignmentEdge requests one.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An overlay block (clock, information) that lines the ink of its text up with the screen edge it
 * sits on, rather than the text's line box: at the top edge the first text's glyph tops, at the
 * bottom edge the last text's glyph bottoms touch the layout's content edge. Large clock digits
 * otherwise sit visibly further from the edge than the margin says.
 */
public class OpticalEdgeLinearLayout extends LinearLayout {
    public static final int EDGE_NONE = 0;
    public static final int EDGE_TOP = 1;
    public static final int EDGE_BOTTOM = 2;

    private int mAlignmentEdge = EDGE_NONE;
    /**
     * Scratch rectangle, overwritten by each inkEdge call.
     */
    private final Rect mBounds = new Rect();

    public OpticalEdgeLinearLayout(Context context) {
        super(context);
    }

    public OpticalEdgeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** EDGE_TOP (1), EDGE_BOTTOM (2) or EDGE_NONE (0). */
    public void setAlignmentEdge(int edge) {
        if (edge != mAlignmentEdge) {
            mAlignmentEdge = edge;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        float shift = 0;
        if (mAlignmentEdge == EDGE_TOP) {
            View first = edgeChild(true);
            if (first instanceof TextView) {
                // From the view's top to the top of its first line's glyphs.
                shift = -inkEdge((TextView) first, true);
            }
        } else if (mAlignmentEdge == EDGE_BOTTOM) {
            View last = edgeChild(false);
            if (last instanceof TextView) {
                // From the bottom of its last line's glyphs to the view's bottom.
                shift = last.getHeight() - inkEdge((TextView) last, false);
            }
        }
        // Every child moves by the same amount, keeping their spacing. With EDGE_NONE, or no
        // TextView at the edge, the shift is 0, which also clears an earlier translation.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(shift);
        }
    }

    private View edgeChild(boolean first) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(first ? i : count - 1 - i);
            if (child.getVisibility() != View.GONE) {
                return child;
            }
        }
        return null;
    }

    /**
     * The y, in the text view, of the top of its first line's ink or the bottom of its last line's
     * ink. Before the text is laid out, or with no text, the view's own edge.
     */
    private float inkEdge(TextView text, boolean top) {
        Layout layout = text.getLayout();
        if (layout == null || text.getText().length() == 0) {
            return top ? 0 : text.getHeight();
        }
        int line = top ? 0 : layout.getLineCount() - 1;
        String content = text.getText().subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString();
        // Bounds of just this line's characters, relative to its baseline: top is negative above
        // it, bottom positive for descenders.
        text.getPaint().getTextBounds(content, 0, content.length(), mBounds);
        int baseline = text.getTotalPaddingTop() + layout.getLineBaseline(line);
        // E.g. total top padding 10 plus line baseline 70 puts the baseline at 80; with bounds.top
        // -60 the ink top is at 20, so onLayout shifts by -20.
        return baseline + (top ? mBounds.top : mBounds.bottom);
    }
}
