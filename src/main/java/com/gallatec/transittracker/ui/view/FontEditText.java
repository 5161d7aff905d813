/*
 * EditText whose constructors apply the preference-chosen Roboto font through FontHelper; a bold
 * XML text style picks the next heavier weight, and a field built in code gets normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FontEditText extends EditText {
	public FontEditText(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
