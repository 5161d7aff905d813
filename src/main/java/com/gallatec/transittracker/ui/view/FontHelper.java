/*
 * Picks a Roboto weight from the "font" shared preference ("light" by default) and applies it to
 * TextViews, loading each font file from assets through a cache. The Font* views call
 * applyFontAttributes from their constructors. It reads the text style from the XML attributes and
 * hands it to applyFontStyle, which picks the weight, steps one heavier for bold, and sets the
 * typeface through loadTypeface.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.gallatec.metrotracker.R;

import java.util.HashMap;

public class FontHelper {
	/**
	 * Keyed by asset name, created on first use and shared by all callers, so repeated calls reuse
	 * an already loaded Typeface.
	 */
	private static HashMap<String, Typeface> typefaceCache;
	
    public static Typeface loadTypeface(Context context, String assetName) {
    	if (typefaceCache == null) {
    		typefaceCache = new HashMap<String, Typeface>();
    	}
    	if (typefaceCache.get(assetName) == null) {
    		typefaceCache.put(assetName, Typeface.createFromAsset(context.getAssets(), assetName));
    	}
    	return typefaceCache.get(assetName);
    }
    
    public static void applyFontStyle(View view, int style) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
    	String font = preferences.getString("font", "light");
    	String heavierFamily;
    	String family;
    	if (font.equals("light")) {
    		family = "Roboto-Light.ttf";
    		heavierFamily = "Roboto-Regular.ttf";
    	}
    	else if (font.equals("regular")) {
    		family = "Roboto-Regular.ttf";
    		heavierFamily = "Roboto-Medium.ttf";
    	}
    	else if (font.equals("medium")) {
    		family = "Roboto-Medium.ttf";
    		heavierFamily = "Roboto-Bold.ttf";
    	}
    	else {
    		family = "Roboto-Bold.ttf";
    		heavierFamily = "Roboto-Black.ttf";
    	}
    	// Bold, alone or with italic, swaps in the next heavier weight. Example: with "regular", bold
    	// uses Medium.
    	if ((style & Typeface.BOLD) != 0) {
    		String t = family;
    		family = heavierFamily;
    		heavierFamily = t;
    	}
    	// Views that are not TextViews, such as ImageButton, get no typeface.
    	if (view instanceof TextView) {
    		((TextView)view).setTypeface(loadTypeface(view.getContext(), family));
    	}
    }
    
	public static void applyFontAttributes(View view, AttributeSet attrs) {
		// FontProgressDialog passes findViewById results here, which can be null.
		if (view == null) return;
		
		// In the layout editor preview this returns early, so the preview never reads preferences
		// or asset fonts.
		if (view.isInEditMode()) return;
		
		if (attrs != null) {
			TypedValue outValue = new TypedValue();
			int[] textStyleAttrs = new int[] {android.R.attr.textStyle};
			TypedArray ta = view.getContext().obtainStyledAttributes(outValue.data, textStyleAttrs);
			TypedArray arr = view.getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
		    // Index 0 of R.styleable.FontTextView is taken as the textStyle value; a missing value
		    // defaults to 0, which is normal.
		    int textStyle = arr.getInt(0, 0);
		    applyFontStyle(view, textStyle);
		    arr.recycle();
		    ta.recycle();
		}
		else {
			// Views built in code have no attributes and get the normal weight.
			applyFontStyle(view, 0);
		}
	}
}
