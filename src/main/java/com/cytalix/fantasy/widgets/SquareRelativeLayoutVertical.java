/*
 * Counterpart of the width-square layout: the height spec is passed for both axes, so the layout
 * is sized from the height it is given and the width spec is ignored.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayoutVertical extends RelativeLayout {
	public SquareRelativeLayoutVertical(Context context) {
		super(context);
	}

	public SquareRelativeLayoutVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayoutVertical(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}
}
