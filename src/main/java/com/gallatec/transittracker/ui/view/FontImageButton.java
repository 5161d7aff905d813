package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose constructors pass to FontHelper; since an ImageButton is not a TextView,
 * applyFontStyle reads the preference but sets no typeface on it.
 */
public class FontImageButton extends ImageButton {
	public FontImageButton(Context context) {
		super(context);
		FontHelper.applyFontAttributes(this, null);
	}
	
	public FontImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.applyFontAttributes(this, attrs);
	}
	
	public FontImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFontAttributes(this, attrs);
	}
}
