/*
 * Feeds a banner gallery from a list of Item objects. For each position it inflates an image row
 * sized to the screen and loads that item's image through the shared ImageLoader. In circulation
 * mode the count reports Integer.MAX_VALUE, and getItem, updateView and the image click handler
 * each fold the position back onto the list with a modulo, so the gallery can scroll without end.
 * Taps reach entryBanner through onItemClick or, when touch events are turned off, through a click
 * listener on each image.
 */
package cn.symetix.gallavia.adapter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.GuangChang.Item;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;

import java.util.List;

public class GuangChangADVItemAdapter extends ArrayListAdapter<Item> implements OnItemClickListener {
	public static final String TAG = "ActivityGallyAdapter";
	public static final int viewNum = 3;
	public List<View> galleryViewList;
	ImageLoader imgLoader;
	DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();

	private static class ViewHolder {
		ImageView mImage;
		public View mImageBg;
		public TextView mTitle;
	}

	/**
	 * width and height form a ratio, not pixel sizes: initViewParams scales the row to the screen
	 * width and keeps this aspect, 320:140 unless a constructor passes other values.
	 */
	private float width = 320.0f;
	private float height = 140.0f;
	private boolean isCirculation = false;
	private boolean isCanOnTouchEvent = true;
	private boolean getmic = false;
	public boolean showTitle = false;

	public GuangChangADVItemAdapter(Activity context) {
		super(context);
		initLoader();
	}

	public GuangChangADVItemAdapter(Activity context, float width, float height) {
		super(context);
		initLoader();
		this.width = width;
		this.height = height;
	}

	public GuangChangADVItemAdapter(Activity context, float width, float height, boolean bgetmic) {
		super(context);
		initLoader();
		this.width = width;
		this.height = height;
		setGetmic(bgetmic);
	}

	/**
	 * Each constructor calls this first, before any size fields are set; it runs init on the
	 * ImageLoader singleton with the screen configuration.
	 */
	private void initLoader() {
		imgLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageUtil.getScreenDipConfig();
		imgLoader.init(config);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view without a holder tag is treated as fresh and inflated, so only views this adapter
		// tagged are cast to ViewHolder.
		if (null == convertView || null == convertView.getTag()) {
			convertView = mInflater.inflate(R.layout.item_adv_view, null);
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.head_banner_image);
			holder.mImageBg = convertView.findViewById(R.id.head_banner_image_bg);
			holder.mTitle = ((TextView) convertView.findViewById(R.id.head_banner_title));
			initViewParams(convertView.findViewById(R.id.head_banner_layout));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With circulation on, getCount stays at Integer.MAX_VALUE even for an empty list, so this
		// early return keeps updateView from taking a position modulo zero.
		if (mList.size() == 0) {
			return convertView;
		}
		
		updateView(position, holder);
		


		return convertView;
	}
	
	private void initViewParams(View view) {
		int screenWidth = (int) (UIUtil.getInstance().getmScreenWidth() - 0 * UIUtil
				.getInstance().getDensity());
		// Example: on a 1080 px wide screen with the default 320 by 140 ratio, 1080 / 320 * 140 =
		// 472.5, truncated to a row 472 px high.
		int picHeight = (int) (screenWidth / width * height);
		LayoutParams para = view.getLayoutParams();
		para.height = picHeight;
		para.width = screenWidth;
		view.setLayoutParams(para);
	}
	
	private void updateView(int position, ViewHolder holder) throws OutOfMemoryError {
		if (mList.size() > 0) {
			// Example: with three items, position 7 shows item 7 % 3 = 1.
			Item obj = mList.get(position % mList.size());
			// The title text and its background are only set when showTitle is on.
			if (showTitle) {
				holder.mTitle.setText(obj.title);
				holder.mImageBg.setVisibility(View.VISIBLE);
			}
			try {
				imgLoader.displayImage(obj.image, holder.mImage, options);
			} catch (OutOfMemoryError e) {
				System.gc();
			}

			// When the gallery does not take touch events, clicks are caught on the image itself.
			// The raw position is stored as the tag and folded by the list size at click time, so
			// the listener uses the list as it is then.
			if (!this.isCanOnTouchEvent) {
				holder.mImage.setTag(Integer.valueOf(position));
				holder.mImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Item obj = mList.get(((Integer) v.getTag()).intValue()
								% mList.size());
						
						entryBanner(obj);
					}
				});
			}
		}
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the gallery scroll without end; every index is then mapped back
		// with a modulo of the list size.
		if (isCirculation) {
			return Integer.MAX_VALUE;
		}
		return mList.size();
	}

	public void setCirculation(boolean isCirculation) {
		this.isCirculation = isCirculation;
	}

	public void setCanOnTouchEvent(boolean isCanOnTouchEvent) {
		this.isCanOnTouchEvent = isCanOnTouchEvent;
	}

	@Override
	public Object getItem(int position) {
		return mList.size() > 0 ? mList.get(position % mList.size()) : null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns null if the list is empty when a click arrives.
		Item obj = (Item) getItem(position);
		
		entryBanner(obj);
	}
	
	/**
	 * onItemClick and the per-image click listener both call this; a null banner is ignored.
	 */
	public void entryBanner(Item banner){
		if(banner != null)
			UIUtils.GuangChangItemEntry(mContext, banner, true);
		
	}

	public boolean isGetmic() {
		return getmic;
	}

	public void setGetmic(boolean getmic) {
		this.getmic = getmic;
	}

}
