/*
 * A RelativeLayout that caps its measured width and height at pixel sizes read from layout
 * attributes. The caps are read only by the constructors that receive attributes. With the
 * one-argument constructor both caps stay 0 and measuring passes through unchanged. A cap can only
 * shrink the size the parent offers, never enlarge it.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cytalix.fantasy.R;

public class MaxWidthLinearLayout extends RelativeLayout {
    /**
     * Caps are in pixels, and 0 or less means that dimension has no cap.
     */
    int mMaxWidth;
    int mMaxHeight;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing attribute gives 0, which turns that cap off.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxHeight, 0);
        // The values are copied into the fields before the typed array is recycled, so they stay
        // valid afterwards.
        a.recycle();
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxHeight, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Setting the measured values to resize the view to a certain width and height
        int measuredWidth = widthMeasureSpec;
        int measuredHeight = heightMeasureSpec;

        if (mMaxWidth > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Only the size of the spec is checked, so an UNSPECIFIED spec of size 0 is never
            // capped. With a 600 px cap and a 1080 px offer, the spec becomes EXACTLY 600. An
            // offer of 500 passes through with its original mode.
            if (width > mMaxWidth)
                measuredWidth = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY);
        }

        if (mMaxHeight > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height > mMaxHeight)
                measuredHeight = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY);
        }

        // Children are measured against the specs after any cap has been applied.
        super.onMeasure(measuredWidth, measuredHeight);
    }
}
