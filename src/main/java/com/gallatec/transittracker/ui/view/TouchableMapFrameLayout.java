/*
 * FrameLayout that notifies one optional listener each time a touch gesture ends anywhere inside
 * it, without consuming or altering the event.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableMapFrameLayout extends FrameLayout {
    private OnMapTouchListener touchListener;
    
    public interface OnMapTouchListener {
    	public void onMapTouch();
    }
    
	public TouchableMapFrameLayout(Context context) {
		super(context);
	}
	
	public TouchableMapFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchableMapFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
	    // Only the final lift matches; a secondary pointer's ACTION_POINTER_UP does not, and the
	    // listener runs before the children see the event.
	    if(ev.getAction() == MotionEvent.ACTION_UP) {
	    	if (touchListener != null) {
	    		touchListener.onMapTouch();
	    	}
	    }
	    // The return value comes from the children alone, so the listener never affects dispatch.
	    return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Passing null stops notifications.
	 */
	public void setOnMapTouchListener(OnMapTouchListener listener) {
		this.touchListener = listener;
	}
}
