/*
 * Shows text cut to the maximum line count with a trailing "...", doing the cutting itself instead
 * of using TextView's ellipsize. onTextChanged stores the caller's styled text and a plain copy
 * and marks the view stale, and setMaxLines also marks it stale. When the view is stale, onDraw
 * turns off the built-in ellipsizing and runs ellipsizeText. That method measures the plain copy
 * at the content width, picks a cut point and sets the cut styled text. The updatingText flag
 * stops that internal setText from replacing the stored full text, and listeners hear only when
 * the cut/uncut state flips.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView{

	private static final CharSequence ELLIPSIS = "...";
	public interface EllipsizeListener{
		void onEllipsizeChanged(boolean ellipsized);
	}
	
	/**
	 * Last reported cut state; ellipsizeText notifies listeners only when it computes a different
	 * value.
	 */
	private boolean ellipsized;
	private boolean needsUpdate;
	/**
	 * fullText keeps spans and is what gets cut for display; plainText has the same characters and
	 * is used only for measuring and searching for spaces.
	 */
	private CharSequence fullText;
	private String plainText;
	private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();

	private int maxLines = super.getMaxLines();
	private float lineSpacingMultiplier = getLineSpacingMultiplier();
	private float lineSpacingExtra = getLineSpacingExtra();
	private boolean updatingText;

	public EllipsizingTextView(Context context) {
		super(context);
	}
	
	public EllipsizingTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setEllipsize(TextUtils.TruncateAt ellipsis){
		// Ellipsize is handled internally
	}
	
	private Layout buildLayout(CharSequence text) {
		// Width is the content area, so this measures correctly only after layout, as it is by
		// onDraw; the cached spacing makes line counts match the drawn text.
		return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
	}
	
	private void ellipsizeText() {
		CharSequence newText = fullText;
		boolean ellipsized = false;
		
		int maxLines = getMaxLines();
		final String plaintext = plainText;
		if (maxLines != -1) {
			Layout layout = buildLayout(plaintext);
			int lineCount = layout.getLineCount();
			if (lineCount > maxLines) {
				// Example: maxLines 2 and four laid-out lines cut after the second line; if adding
				// "..." wraps onto a third line, the loop moves the cut back to the nearest
				// earlier space and retries until it fits or no space is left, keeping the last
				// cut even if it still overflows.
				int ellipsizeCutPos = layout.getLineEnd(maxLines - 1);
				while (true) {
					String shortenedText = plaintext.substring(0, ellipsizeCutPos);
					layout = buildLayout(shortenedText + ELLIPSIS);
					if (layout.getLineCount() > maxLines) {
						// Still too long, strip off at space
						boolean foundSpace = false;
						for (int i = shortenedText.length() - 1; i >= 0; i--) {
							if (shortenedText.charAt(i) == ' ') {
								ellipsizeCutPos = i;
								foundSpace = true;
								break;
							}
						}
						if (foundSpace) {
							// Try again
							continue;
						}
						else {
							// No space left to cut at; give up
							break;
						}
					}
					else {
						// Fits now
						break;
					}
				}
				
				// The cut index comes from plainText but is applied to fullText, which has the
				// same length, so spans before the cut survive.
				SpannableStringBuilder ellipsizedText = new SpannableStringBuilder(fullText.subSequence(0, ellipsizeCutPos));
				ellipsizedText.append(ELLIPSIS);
				newText = ellipsizedText;
				ellipsized = true;
			}
		}
		
		if (!newText.equals(getText())) {
			// Only a changed text is set, and updatingText is reset in finally so a throw can't
			// leave later text changes ignored.
			updatingText = true;
			try {
				setText(newText);
			}
			finally {
				updatingText = false;
			}
		}
		
		needsUpdate = false;
		
		if (ellipsized != this.ellipsized) {
			this.ellipsized = ellipsized;
			for (EllipsizeListener listener : listeners) {
				listener.onEllipsizeChanged(ellipsized);
			}
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		// Do not process updates caused by our own ellipsizing
		if (updatingText) {
			return;
		}
		
		fullText = text;
		plainText = text.toString();
		needsUpdate = true;
	}
	
	/**
	 * The value is cached here, starting from the maximum the layout attributes gave TextView; -1
	 * means no limit.
	 */
	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		needsUpdate = true;
	}
	
	@Override
	public int getMaxLines() {
		return maxLines;
	}
	
	/**
	 * Cached, starting from the layout attributes' spacing, because buildLayout must measure with
	 * the same spacing as the displayed text.
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		this.lineSpacingExtra = add;
		this.lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	protected void onDraw(Canvas canvas){
		if( needsUpdate ){
			// Calls TextView's setEllipsize directly, because this class's override ignores the
			// call, so the framework does no truncation of its own.
			super.setEllipsize(null);
			ellipsizeText();
		}
		super.onDraw(canvas);
	}
}
