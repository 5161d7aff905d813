/*
 * Progress dialog that, once onCreate has built its content, gives the title and message views the
 * preference-chosen Roboto font at normal weight.
 */
package com.gallatec.transittracker.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class FontProgressDialog extends ProgressDialog {
	public FontProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontHelper.applyFontAttributes(findViewById(android.R.id.title), null);
		FontHelper.applyFontAttributes(findViewById(android.R.id.message), null);
	}
}
