package cn.symetix.gallavia.room;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.ImageUtil;

/**
 * List adapter for user rows with avatar, nickname and gender icon.
 */
public class SimplePeopleAdapter extends ArrayListAdapter<Account> {
	private static final String TAG = "SimplePeopleAdapter";
	private ImageLoader imgLoader;
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	
	/**
	 * Background colors picked by position through getColor.
	 */
	int colorvalues[] = {0xFFFE8595,0xFFF7D072,0xFF8EE1C9,0xFFB3E954,0xFFE5A1E3};
	private boolean mBusy = false;
	int i = 0;

	public SimplePeopleAdapter(Activity c) {
		super(c);
		imgLoader = ImageLoader.getInstance();
	}
	
	private int getColor(int position) {
		// Wraps around, so position 7 with five colors gives index 2.
		position = position % colorvalues.length;
		return colorvalues[position];
	}
	
	/**
	 * While busy, rows show the placeholder avatar instead of loading images, which stops image
	 * loads during fast scrolling.
	 */
	public void showProcess(boolean busy) {
		this.mBusy = busy;
	}
	
	public void loadImageView(ImageView view, String url) {
		imgLoader.displayImage(url, view, options);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		final Account p = (Account)getItem(position);
		// A recycled view without a tag is inflated again, so the cast to ViewHolder below only
		// runs on views this adapter tagged.
		if (v == null || v.getTag() == null) {
			v = mInflater.inflate(R.layout.item_simple_user_v3, null);
			holder = createHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.mTvNickname.setText(p.getFullName());
		holder.mBusy = mBusy;
		holder.mImageUrl = p.face;
		if(holder.mBusy) {
			holder.mImgUserPortrait.setImageResource(R.drawable.default_my);
		} else {
			imgLoader.displayImage(p.face, holder.mImgUserPortrait, options);
		}
		// Any gender value other than 1, including unset, shows the girl icon.
		if(p.gender == 1) {
			holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
		} else {
			holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
		}
		showLBS(holder, p);
		return v;
	}

	private void showLBS(ViewHolder holder, Account user) {
	}

	private ViewHolder createHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.mImgUserPortrait = (ImageView) v
				.findViewById(R.id.useritem_img_usericon);
		holder.mTvNickname = (TextView) v
				.findViewById(R.id.useritem_tv_username);
		holder.mImgGender = (ImageView) v.findViewById(R.id.useritem_img_gender);
		return holder;
	}

	public static class ViewHolder {
		public ImageView mImgUserPortrait;
		public TextView mTvNickname;
		public ImageView mImgGender;
		public String mImageUrl;
		public boolean mBusy;
	}
}
