/*
 * RadioButton whose constructors apply the preference-chosen Roboto font through FontHelper; a
 * bold XML text style picks the next heavier weight, and one built in code gets normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class FontRadioButton extends RadioButton {
	public FontRadioButton(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
