/*
 * CheckedTextView whose constructors each apply the preference-chosen Roboto font through
 * FontHelper; a bold text style in its XML attributes picks the next heavier weight, and one built
 * in code gets normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class FontCheckedTextView extends CheckedTextView {
	public FontCheckedTextView(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
