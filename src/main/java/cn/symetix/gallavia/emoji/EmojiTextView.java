/*
 * Puts emoji image spans on every non-empty text set, sized to the view's text size in pixels.
 */
package cn.symetix.gallavia.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows the emoji in its text as images the height of its text.
 */
public class EmojiTextView extends TextView {

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null and empty text skip the parser and go straight to TextView.
		if (text != null && text.length() > 0) {
			text = EmojiParser.getInstance().addEmojiSpans(text, getContext(), (int) getTextSize());
		}
		super.setText(text, type);
	}
}
