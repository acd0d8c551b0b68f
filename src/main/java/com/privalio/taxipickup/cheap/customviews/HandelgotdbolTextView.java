/*
 * A TextView that, whichever of its three constructors builds it, loads the handelgotdbol.ttf font
 * from the app assets and sets it as its typeface.
 */
package com.privalio.taxipickup.cheap.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HandelgotdbolTextView extends TextView {

	public HandelgotdbolTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HandelgotdbolTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HandelgotdbolTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The font file is read from assets again for each new instance of this view.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"handelgotdbol.ttf");
		setTypeface(tf);
	}
}
