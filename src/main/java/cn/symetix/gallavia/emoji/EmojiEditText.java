/*
 * Renders emoji inside an editable field by running EmojiParser over the whole text after every
 * change, with images sized to the field's text size in pixels.
 */
package cn.symetix.gallavia.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that shows the emoji typed, pasted or set into it as images the height of its text.
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Rescanning after every edit covers typing, pasting and setText in the same way, and
		// characters that already have a span are skipped.
		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Adding spans changes no characters, so this does not call itself again.
				EmojiParser.getInstance().applyEmojiSpans(s, getContext(), (int) getTextSize());
			}
		});
	}
}
