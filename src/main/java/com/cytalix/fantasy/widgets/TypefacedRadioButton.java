/*
 * Radio button that translates its label through the client on each setText. It also sets a Roboto
 * typeface from assets, chosen by the typeface attribute of the TypefacedTextView styleable. In
 * the layout editor the text is set untranslated and no font is loaded.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;

public class TypefacedRadioButton extends RadioButton {

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (isInEditMode()) {
			super.setText(text, type);
			return;
		}
		// This is the overload that the other setText variants end in, so any label reaches the
		// client's translate call.
		super.setText(CytaLixClient.getInstance(getContext()).translate(text), type);
	}

	public TypefacedRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
		int typefaceValue = a.getInt(R.styleable.TypefacedTextView_typeface, 1);
		a.recycle();
		String fontName = null;
		String fileName = "Roboto-Regular.ttf";
		// Values outside 1 to 6 keep the preset Roboto-Regular file name.
		switch (typefaceValue) {
			case 1:
				fileName = "Roboto-Regular.ttf";
				break;
			case 2:
				fileName = "Roboto-Thin.ttf";
				break;
			case 3:
				fileName = "Roboto-Light.ttf";
				break;
			case 4:
				fileName = "Roboto-Medium.ttf";
				break;
			case 5:
				fileName = "Roboto-Bold.ttf";
				break;
			case 6:
				fileName = "Roboto-Italic.ttf";
				break;
		}
		if (fontName == null) {
			fontName = fileName;
		}

		if (fontName != null) {
			Typeface font = Typeface.createFromAsset(context.getAssets(), fontName);
			this.setTypeface(font);
		}
	}

}
