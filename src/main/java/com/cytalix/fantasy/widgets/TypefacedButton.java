/*
 * Button that passes the text set on it through the client's translate call. It also loads a
 * Roboto typeface from assets, chosen by the typeface attribute of the TypefacedTextView
 * styleable. The layout editor skips both steps and shows the plain text.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;

public class TypefacedButton extends Button {

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (isInEditMode()) {
			super.setText(text, type);
			return;
		}
		super.setText(CytaLixClient.getInstance(getContext()).translate(text), type);
	}

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		// Reads the TypefacedTextView attributes, so all the typefaced widgets share one typeface
		// attribute.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
		// Reads the typeface attribute, defaulting to 1. Values 1 to 6 map to
		// Roboto asset files.
		int typefaceValue = a.getInt(R.styleable.TypefacedTextView_typeface, 1);
		a.recycle();
		String fontName = null;
		// An unlisted value, such as 0 or 7, falls back to Roboto-Regular.
		switch (typefaceValue) {
			case 1:
				fontName = "Roboto-Regular.ttf";
				break;
			case 2:
				fontName = "Roboto-Thin.ttf";
				break;
			case 3:
				fontName = "Roboto-Light.ttf";
				break;
			case 4:
				fontName = "Roboto-Medium.ttf";
				break;
			case 5:
				fontName = "Roboto-Bold.ttf";
				break;
			case 6:
				fontName = "Roboto-Italic.ttf";
				break;
		}
		if (fontName == null) {
			fontName = "Roboto-Regular.ttf";
		}

		if (fontName != null) {
			Typeface font = Typeface.createFromAsset(context.getAssets(), fontName);
			this.setTypeface(font);
		}
	}

}
