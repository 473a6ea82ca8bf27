/*
 * Shows Account rows from the user item layout, filling nickname, gender image, listener and like
 * counts, signature and portrait. Rows reuse a ViewHolder stored in the view tag, and the portrait
 * is loaded through the image loader with a loading listener. As the list's item-click listener,
 * it maps the clicked position back to mList and opens that account's zone page.
 */
package com.garretra.kshare.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.utils.ImageViewLoadingListener;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.fragments.DefaultBaseFragment;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

public class PeopleAdapter extends ArrayListAdapter<Account> implements AdapterView.OnItemClickListener{
	
	private DefaultBaseFragment fragment;
	private ImageLoader imgLoader;
	/**
	 * Image options built once and shared by every row's portrait.
	 */
	DisplayImageOptions options = ImageUtil.getRoundDefaultOption(15);
	
	public PeopleAdapter(DefaultBaseFragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		imgLoader = ImageLoader.getInstance();
	}
	
	/**
	 * mList is created in the base constructor, so no null check is made here.
	 */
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
	
	int i=0;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ULog.i(TAG,  "getView:"+(i++));
		Account account = (Account) getItem(position);

		ViewHolder holder;
		// A recycled view without a tag is treated like a missing one, and a new row is inflated.
		if (convertView == null || convertView.getTag() == null) {
			view = mInflater.inflate(R.layout.item_user, null);
			
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		holder.mTvNickname.setText(account.getFullName());
		// Gender 1 shows the boy image; any other value shows the girl image.
		if (account.gender == 1
				) {
			holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
		} else {
			holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
		}
		holder.mTvListenerCount.setText(account.listend_count);
		holder.mTvLikeCount.setText(account.liked_count);
		// A null signature clears the previous text on a recycled row.
		if (account.signature != null) {
			holder.mTvSignature.setText(account.signature);
		} else {
			holder.mTvSignature.setText("");
		}
		// The loading listener gets the fragment's activity and the same portrait view being
		// filled.
		imgLoader.displayImage(account.face, holder.mImgUserPortrait, options, new ImageViewLoadingListener(fragment.getActivity(),holder.mImgUserPortrait));
		return view;
	}
	
	private ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.mImgUserPortrait = (ImageView) view.findViewById(R.id.useritem_img_usericon);
		holder.mImgGender = (ImageView) view.findViewById(R.id.useritem_img_gender);
		holder.mTvNickname = (TextView) view.findViewById(R.id.useritem_tv_username);
		holder.mTvListenerCount = (TextView) view.findViewById(R.id.useritem_tv_listenercount);
		holder.mTvLikeCount = (TextView) view.findViewById(R.id.useritem_tv_likecount);
		holder.mTvSignature = (TextView) view.findViewById(R.id.useritem_tv_signature);
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		ULog.d(TAG, "POSITION:"+position+",id:"+id);
		// The clicked position is one above the list index: position 3 opens mList.get(2).
		Account account = (Account) mList.get(position-1);
		ZoneActivity.launch(fragment.getActivity(), account);
	}


	private static class ViewHolder {
		public ImageView mImgUserPortrait;
		public ImageView mImgGender;
		public TextView mTvNickname;
		public TextView mTvListenerCount;
		public TextView mTvLikeCount;
		public TextView mTvSignature;
	}
	
	private static final String TAG = "PeopleAdapter";
}
