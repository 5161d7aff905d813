/*
 * TextView whose constructors apply the preference-chosen Roboto font through FontHelper; a bold
 * XML text style picks the next heavier weight, and views built in code get normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {
	public FontTextView(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
