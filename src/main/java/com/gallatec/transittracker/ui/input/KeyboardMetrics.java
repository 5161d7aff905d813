package com.gallatec.transittracker.ui.input;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * A keyboard read from an XML layout (R.xml.route_keyboard, R.xml.stop_vehicle_keyboard).
 */
public class KeyboardMetrics extends Keyboard {

    /**
     * Height of the whole layout, as Keyboard.getHeight reports it once the XML is read.
     */
    public KeyboardMetrics(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public int getKeyboardHeight() {
        return getHeight();
    }
}
