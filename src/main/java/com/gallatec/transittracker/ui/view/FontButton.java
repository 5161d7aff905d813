/*
 * Button whose constructors apply the preference-chosen Roboto font through FontHelper; a bold XML
 * text style picks the next heavier weight, and views built in code get normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {
	public FontButton(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
