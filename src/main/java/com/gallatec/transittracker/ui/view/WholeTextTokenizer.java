package com.gallatec.transittracker.ui.view;

import android.widget.MultiAutoCompleteTextView;

/**
 * Treats the whole field as one token, so completion acts on the entire text and inserts it
 * without a separator.
 */
public class WholeTextTokenizer implements MultiAutoCompleteTextView.Tokenizer {
	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		// The end is exclusive: the token runs to the end of the text.
		return text.length();
	}

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		return 0;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		return text;
	}
}
