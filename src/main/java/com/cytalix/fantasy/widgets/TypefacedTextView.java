/*
 * Text view that translates its text on each setText, and its inflated hint once, through the
 * client. It sets a typeface from assets chosen by the typeface attribute. It accepts one more
 * value than the other typefaced widgets, 7, which loads a Garamond font.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;

public class TypefacedTextView extends TextView {

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (isInEditMode()) {
			super.setText(text, type);
			return;
		}
		super.setText(CytaLixClient.getInstance(getContext()).translate(text), type);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}

		// The hint is translated only once, here; hints set later in code are shown as given.
		try {
			setHint(CytaLixClient.getInstance(getContext()).translate(getHint()));
		} catch (Exception e) {
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
		int typefaceValue = a.getInt(R.styleable.TypefacedTextView_typeface, 1);
		a.recycle();
		String fontName = null;
		String fileName = "Roboto-Regular.ttf";
		// Values outside 1 to 7 keep the preset Roboto-Regular file name, and 7 is the only choice
		// that loads an .otf asset.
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
			case 7:
				fileName = "AGaramondPro-Regular.otf";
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
