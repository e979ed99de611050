/*
 * A LinearLayout that clips its own drawing to a rectangle with rounded corners of 10 dp.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ClippedLinearLayout extends LinearLayout {
    public ClippedLinearLayout(Context context) {
        super(context);
    }

    public ClippedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClippedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClippedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Path clippingPath = new Path();
        // Converts 10 dp to pixels and truncates, so at a density of 2.0 the corner radius is 20
        // px.
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The path is rebuilt on every draw from the canvas's current clip bounds, so it follows
        // the area being drawn rather than a fixed size.
        RectF rect = new RectF(canvas.getClipBounds());
        clippingPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(clippingPath);
        // The clip must be set before the superclass draws; otherwise its content would paint past
        // the rounded corners.
        super.onDraw(canvas);
    }
}
