/*
 * CheckBox whose constructors apply the preference-chosen Roboto font through FontHelper; a bold
 * XML text style picks the next heavier weight, and a CheckBox built in code gets normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class FontCheckBox extends CheckBox {
	public FontCheckBox(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
