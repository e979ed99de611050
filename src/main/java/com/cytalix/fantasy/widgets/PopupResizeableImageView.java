/*
 * Image view whose height follows the drawable's aspect ratio at the width it is given. When its
 * drawable changes after layout, it re-measures itself at its current size.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

public class PopupResizeableImageView extends AppCompatImageView {
	public PopupResizeableImageView(Context context) {
		super(context);
	}

	public PopupResizeableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopupResizeableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Before the first layout the size is zero, so nothing is re-measured and the normal
		// layout pass applies.
		int mw = getWidth();
		int mh = getHeight();
		if (mw <= 0 || mh <= 0) {
			return;
		}
		mw = MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY);
		mh = MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY);
		// Measuring at the current exact size reruns onMeasure, so the new drawable's ratio sets
		// the measured height.
		measure(mw, mh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		Log.d("Measure wid", width + "");
		Drawable drawable = getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return; //early
		}
		Log.d("Drbl boungd", drawable.getIntrinsicWidth() + " " + +drawable.getIntrinsicHeight());
		// Height follows the drawable's aspect ratio at the measured width
		double k = (double) width * (double) drawable.getIntrinsicHeight() / (double) drawable.getIntrinsicWidth();
		Log.d("Measure height", k + "");

		// For example, a 300 px width with a 200 by 100 drawable gives an exact height of 150,
		// whatever height spec the parent passed.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) Math.round(k), MeasureSpec.EXACTLY));
	}
}
