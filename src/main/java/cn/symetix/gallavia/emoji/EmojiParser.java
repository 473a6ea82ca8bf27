/*
 * Builds the emoji list once in a static block by expanding the SECTIONS code point ranges; one
 * shared instance then answers lookups and draws the images. addEmojiSpans copies the text into a
 * SpannableStringBuilder and hands it to applyEmojiSpans, which walks it one code point at a time
 * and puts an EmojiSpan on each known emoji. getEmojiDrawable renders and caches the bitmaps that
 * the spans and ImageAdapter both use. Each span has a fixed pixel size, so text shown at another
 * size needs new spans.
 */
package cn.symetix.gallavia.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.LruCache;
import android.util.TypedValue;

import java.util.HashSet;
import java.util.Set;

/**
 * The emoji the panel offers and the spans that show them inside text. An emoji travels in
 * messages as its Unicode character (mEmojiTexts); its id in DEFAULT_EMOJI_RES_IDS is that
 * character's code point. Each one is shown as a square image of its glyph, drawn once per size
 * and cached.
 */
public class EmojiParser {

	/**
	 * Code point ranges of the five panel sections, in panel order: faces and people (112),
	 * animals and plants (68), food, festivals and sports (120), travel (70), sky, hearts and
	 * symbols (101). HorizontalScrollViewGridView splits the list at these section sizes.
	 */
	private static final int[][][] SECTIONS = {
			{ { 0x1F600, 0x1F64F }, { 0x1F466, 0x1F485 } },
			{ { 0x1F400, 0x1F43E }, { 0x1F330, 0x1F334 } },
			{ { 0x1F345, 0x1F37C }, { 0x1F380, 0x1F393 }, { 0x1F3A0, 0x1F3C4 }, { 0x1F3C6, 0x1F3CA },
					{ 0x1F4F1, 0x1F4F2 } },
			{ { 0x1F680, 0x1F6C5 } },
			{ { 0x1F300, 0x1F320 }, { 0x1F493, 0x1F4AF }, { 0x1F500, 0x1F526 } } };

	/** Ids of the default emoji (their code points), in panel order. */
	public static final Integer[] DEFAULT_EMOJI_RES_IDS;

	/** Text of each default emoji, at the same index as its id. */
	public static final String[] mEmojiTexts;

	static {
		// The first pass only counts, so both arrays are made at their exact size:
		// 112+68+120+70+101 gives 471 entries.
		int count = 0;
		for (int[][] section : SECTIONS) {
			for (int[] range : section) {
				count += range[1] - range[0] + 1;
			}
		}
		DEFAULT_EMOJI_RES_IDS = new Integer[count];
		mEmojiTexts = new String[count];
		int i = 0;
		for (int[][] section : SECTIONS) {
			for (int[] range : section) {
				for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
					DEFAULT_EMOJI_RES_IDS[i] = codePoint;
					// Every code point here is above 0xFFFF, so each text is a surrogate pair two
					// chars long.
					mEmojiTexts[i] = new String(Character.toChars(codePoint));
					i++;
				}
			}
		}
	}

	/** Size of an emoji inserted with no text size given, in dp. */
	private static final int DEFAULT_SIZE_DP = 20;

	private static EmojiParser sInstance;

	/**
	 * Holds the same ids as DEFAULT_EMOJI_RES_IDS, so applyEmojiSpans can check each code point
	 * without scanning the array.
	 */
	private final Set<Integer> mEmojiSet = new HashSet<Integer>();
	/**
	 * LruCache counts entries here, so at most 200 bitmaps are kept across all code point and size
	 * pairs, and the least recently used one goes first.
	 */
	private final LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(200);

	private EmojiParser() {
		for (Integer id : DEFAULT_EMOJI_RES_IDS) {
			mEmojiSet.add(id);
		}
	}

	public static synchronized EmojiParser getInstance() {
		if (sInstance == null) {
			sInstance = new EmojiParser();
		}
		return sInstance;
	}

	/**
	 * The text with every known emoji shown as an image of the default size; other spans of the
	 * text are kept.
	 */
	public CharSequence addEmojiSpans(CharSequence text, Context context) {
		// Example: 20 dp on a screen with density 2.0 gives 40 pixels.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP, context
				.getResources().getDisplayMetrics());
		return addEmojiSpans(text, context, size);
	}

	/**
	 * The text with every known emoji shown as an image size pixels square.
	 */
	public CharSequence addEmojiSpans(CharSequence text, Context context, int size) {
		if (text == null) {
			return null;
		}
		// The copy keeps the caller's spans, and the caller's own text is left unchanged.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		applyEmojiSpans(builder, context, size);
		return builder;
	}

	/**
	 * Puts an image span on each known emoji of the text that has none yet.
	 */
	public void applyEmojiSpans(Spannable text, Context context, int size) {
		// Bitmap.createBitmap throws for a size of zero or less, so such a size adds no spans.
		if (text == null || size <= 0) {
			return;
		}
		int length = text.length();
		int i = 0;
		while (i < length) {
			int codePoint = Character.codePointAt(text, i);
			// charCount is 2 for these emoji, so one span covers both halves of the surrogate
			// pair; an unpaired surrogate advances by 1 and is never matched.
			int charCount = Character.charCount(codePoint);
			if (mEmojiSet.contains(codePoint)
					&& text.getSpans(i, i + charCount, EmojiSpan.class).length == 0) {
				// EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the emoji outside its
				// span.
				text.setSpan(new EmojiSpan(getEmojiDrawable(context, codePoint, size)), i, i + charCount,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += charCount;
		}
	}

	/**
	 * The emoji's glyph drawn centred on a transparent square of size pixels.
	 */
	public Drawable getEmojiDrawable(Context context, int codePoint, int size) {
		// Example key: code point 128512 at 40 pixels gives "128512_40", so each size of the same
		// emoji is a separate cache entry.
		String key = codePoint + "_" + size;
		Bitmap bitmap = mBitmapCache.get(key);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The glyph is drawn at 85% of the square so that it does not touch the edges.
			paint.setTextSize(size * 0.85f);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			// ascent is negative and descent positive, so subtracting their midpoint puts the
			// middle of the glyph's height at size/2.
			float baseline = size / 2f - (metrics.ascent + metrics.descent) / 2f;
			canvas.drawText(new String(Character.toChars(codePoint)), size / 2f, baseline, paint);
			mBitmapCache.put(key, bitmap);
		}
		// Each call wraps the shared cached bitmap in a new drawable; setBounds is needed because
		// ImageSpan sizes the image from the drawable's bounds.
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	/** Image span that marks an emoji, so spans are not added twice. */
	private static class EmojiSpan extends ImageSpan {
		EmojiSpan(Drawable drawable) {
			super(drawable, ImageSpan.ALIGN_BOTTOM);
		}
	}
}
