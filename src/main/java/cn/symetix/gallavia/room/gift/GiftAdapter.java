/*
 * Grid adapter for gifts. Each Gift's icon is loaded through the shared ImageLoader, and the name
 * field shows the gift count. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package cn.symetix.gallavia.room.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.utils.ImageUtil;

public class GiftAdapter extends ArrayListAdapter<Gift> {
	DisplayImageOptions options = ImageUtil.getDefaultOptionForGift();
    private ImageLoader imgLoader=ImageLoader.getInstance();

	public GiftAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Reuses the holder only when the recycled view has a tag. Otherwise it inflates a new
		// cell and tags it.
		if(convertView != null && convertView.getTag() != null)
			holder = (ViewHolder) convertView.getTag();
		else{
			convertView = mInflater.inflate(R.layout.item_gift_v3, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		}
		Gift mGift = (Gift) getItem(position);
		// The name field shows the count followed by 件, so a giftcount of 3 shows "3件".
		holder.mGiftName.setText(mGift.giftcount + "件");
		// The value field is hidden on every bind, so a recycled cell never shows it.
		holder.mGiftValue.setVisibility(View.GONE);
		imgLoader.displayImage(mGift.icon, holder.mGiftIcon, options);
		return convertView;
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mGiftIcon = (ImageView) convertView.findViewById(R.id.gift_item_image);
		holder.mGiftName = (TextView) convertView.findViewById(R.id.gift_item_name);
		holder.mGiftValue = (TextView) convertView.findViewById(R.id.gift_item_value);
		return holder;
	}

	private static class ViewHolder {
		public TextView mGiftName;
		public ImageView mGiftIcon;
		public TextView mGiftValue;
	}
}
