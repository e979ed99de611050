/*
 * A RelativeLayout whose height is computed from its width, so the parent's height constraint is
 * not used.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BenchRelativeLayout extends RelativeLayout {
    public BenchRelativeLayout(Context context) {
        super(context);
    }

    public BenchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BenchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the width at a fixed aspect ratio
        int value = MeasureSpec.getSize(widthMeasureSpec);
        // The width is divided by 3.88 and rounded, so a 1000 px width gives 257.73 and a height
        // of 258 px. The EXACTLY mode makes children measure against that fixed height.
        int height = (int) Math.round(value / 3.88);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
