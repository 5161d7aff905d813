/*
 * Text field that opens an in-app keyboard view on touch instead of the field's own touch
 * handling. It also caps its suggestion dropdown to the screen space between the field and that
 * keyboard. initialize casts the context to Activity and looks up the view with id keyboard
 * immediately, so that view must already be in the activity's layout. The screen height is read
 * once, at construction.
 */
package com.gallatec.transittracker.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.adapter.RowHeightProvider;
import com.gallatec.transittracker.ui.input.KeyboardMetrics;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;

public class TransitAutoCompleteTextView extends FontMultiAutoCompleteTextView {
    private TransitKeyboardView keyboardView;
    private int screenHeight;
	
	public TransitAutoCompleteTextView(Context context) {
		super(context);
		initialize(context);
	}
	
	public TransitAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public TransitAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	private void initialize(Context context) {
		Activity owner = (Activity)context;
		
    	keyboardView = owner.findViewById(R.id.keyboard);
		
		// Returning true consumes every touch, so TextView's own touch handling never runs; the
		// listener shows the keyboard if it is gone and takes focus.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (keyboardView.getVisibility() == View.GONE) {
					keyboardView.showKeyboard();
				}
                requestFocus();
	            return true;
			}
		});
		
		Display display = owner.getWindowManager().getDefaultDisplay(); 
		screenHeight = display.getHeight();
    }
	
	@Override
	public void showDropDown(){
		super.showDropDown();
		
		// Keep the dropdown within the space left above the custom keyboard
		if( keyboardView.getVisibility() == View.VISIBLE ){
			// The keyboard must be a KeyboardMetrics and the adapter a RowHeightProvider, or these
			// casts fail.
			int keyboardHeight = ((KeyboardMetrics)keyboardView.getKeyboard()).getKeyboardHeight();
			int listHeight = getAdapter().getCount() * ((RowHeightProvider)getAdapter()).getRowHeight();
			int location[] = new int[2];
			getLocationOnScreen(location);
			int dropDownTop = location[1] + getHeight();
			// Example: screen 1920, keyboard 800 and field bottom at 400 leave 720; ten rows of 96
			// need 960, so the dropdown shrinks to 720.
			int dropDownFreespaceHeight = screenHeight - keyboardHeight - dropDownTop;
			boolean willFillScreen = listHeight > dropDownFreespaceHeight;
			if (willFillScreen) {
				// Shrink to the free space above the keyboard
				setDropDownHeight(dropDownFreespaceHeight);
			} else {
				// Ensure we only reset if we're elevated
				if (getDropDownHeight() == ViewGroup.LayoutParams.WRAP_CONTENT) {
					return;
				}
				setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Shows again so the new height takes effect.
			super.showDropDown();
		}

	}
}
