/*
 * Feeds one page of emoji ids to a grid, drawing each cell as the emoji's cached image from
 * EmojiParser. The cell height and image size are turned from dp into pixels once, when the
 * adapter is built. Views passed in for reuse are used again, and only newly made views get their
 * layout parameters.
 */
package cn.symetix.gallavia.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid adapter of one page of the emoji panel: each item is an emoji id (see EmojiParser) shown as
 * its image.
 */
public class ImageAdapter extends BaseAdapter {

	private static final int ITEM_SIZE_DP = 40;
	private static final int EMOJI_SIZE_DP = 28;

	private Context mContext;
	private List<Integer> mList;
	private int mItemSize;
	private int mEmojiSize;

	public ImageAdapter(Context context, List<Integer> list) {
		mContext = context;
		mList = list;
		// Example: at density 2.0 the cells are 80 pixels high and the emoji 56 pixels, so CENTER
		// leaves a margin around each image without scaling it.
		mItemSize = dip(ITEM_SIZE_DP);
		mEmojiSize = dip(EMOJI_SIZE_DP);
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources()
				.getDisplayMetrics());
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid rather than throwing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Integer getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only ImageViews are reused; any other view passed in is replaced with a new one.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
		}
		// The Integer item is the emoji's code point, unboxed for getEmojiDrawable.
		imageView.setImageDrawable(EmojiParser.getInstance().getEmojiDrawable(mContext, getItem(position),
				mEmojiSize));
		return imageView;
	}
}
