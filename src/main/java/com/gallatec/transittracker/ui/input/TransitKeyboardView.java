package com.gallatec.transittracker.ui.input;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.gallatec.metrotracker.R;

/**
 * The app's on-screen keyboard, held by the activity layout (R.id.keyboard).
 */
public class TransitKeyboardView extends KeyboardView {

    public TransitKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // screens that set no keyboard of their own (the schedule route field) type route numbers
        setKeyboard(new KeyboardMetrics(context, R.xml.route_keyboard));
    }

    /**
     * GONE rather than INVISIBLE, so the layout gives the keyboard's space back to the rest of the
     * screen.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void showKeyboard() {
        setVisibility(VISIBLE);
    }
}
