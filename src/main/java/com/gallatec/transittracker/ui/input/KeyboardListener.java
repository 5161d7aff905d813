/*
 * Turns key codes from the app's keyboard view into edits or key events on whichever view has
 * focus in the activity window, looking up the focused view again on each key. Typed text goes
 * straight into an EditText at its selection, while other focused views receive only delete and
 * Enter events. Swipes, presses and releases are ignored.
 */
package com.gallatec.transittracker.ui.input;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Types the keys of the app keyboard into the focused field: DEL deletes, GO sends Enter, HIDE
 * hides the keyboard, any other code is typed as its character.
 */
public class KeyboardListener implements KeyboardView.OnKeyboardActionListener {

    protected final Activity activity;
    protected final TransitKeyboardView keyboardView;

    public KeyboardListener(Activity activity, TransitKeyboardView keyboardView) {
        this.activity = activity;
        this.keyboardView = keyboardView;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        View focus = activity.getWindow().getCurrentFocus();
        // Hide is tested first so it works even when nothing has focus; every other key needs a
        // focused view.
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            keyboardView.hide();
        } else if (focus == null) {
            return;
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Delete is sent as a down and up pair, so the view applies its own deletion at the
            // cursor.
            focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            // only the down event: the fields submit on every Enter event they receive
            focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            insert(focus, String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onText(CharSequence text) {
        View focus = activity.getWindow().getCurrentFocus();
        if (focus != null) {
            insert(focus, text);
        }
    }

    private void insert(View focus, CharSequence text) {
        if (focus instanceof EditText) {
            EditText field = (EditText) focus;
            Editable editable = field.getText();
            int a = field.getSelectionStart(), b = field.getSelectionEnd();
            // With no selection, both ends become the text length and the text is appended. Min
            // and max cover a selection made backwards; for example, start 5 and end 2 replace
            // characters 2 to 5.
            if (a < 0 || b < 0) {
                a = b = editable.length();
            }
            editable.replace(Math.min(a, b), Math.max(a, b), text);
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
