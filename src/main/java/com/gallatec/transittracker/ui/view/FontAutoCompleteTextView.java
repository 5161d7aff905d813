/*
 * Autocomplete field whose constructors each apply the preference-chosen Roboto font through
 * FontHelper; a bold text style in the XML attributes selects the next heavier weight, and views
 * built in code get normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class FontAutoCompleteTextView extends AutoCompleteTextView {
	public FontAutoCompleteTextView(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
