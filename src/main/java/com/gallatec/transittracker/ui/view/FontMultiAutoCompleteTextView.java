/*
 * Multi-token autocomplete field whose constructors each apply the preference-chosen Roboto font
 * through FontHelper; a bold text style in the XML attributes selects the next heavier weight, and
 * one built in code gets normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class FontMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
	public FontMultiAutoCompleteTextView(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
