/*
 * A RelativeLayout whose height follows its width at a ratio of 362 to 349.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FieldRelativeLayout extends RelativeLayout {
    public FieldRelativeLayout(Context context) {
        super(context);
    }

    public FieldRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the width at a fixed aspect ratio
        int value = MeasureSpec.getSize(widthMeasureSpec);
        // Floating-point math keeps the fraction before rounding: a 349 px width gives 362 px and
        // a 698 px width gives 724 px. The EXACTLY mode means the parent's height constraint is
        // ignored.
        int height = (int) Math.round(value * 362.0 / 349.0);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
