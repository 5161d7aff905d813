/*
 * Spinner subclass that only forwards the one- and two-argument constructors to Spinner.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MapControlSpinner extends Spinner {
	public MapControlSpinner(Context context) {
		super(context);
	}
	
	public MapControlSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
