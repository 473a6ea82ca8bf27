/*
 * Binds a list of Account objects to user rows and opens ZoneActivity for an account when its row
 * or portrait is tapped. Each row shows name, gender icon, listener and like counts, signature,
 * portrait, location details and song count. getView reuses rows through a ViewHolder built by
 * createHolder and hands the location fields to showLBS. The adapter itself listens for portrait
 * clicks: getView stores each row's position as the portrait's tag, and onClick reads it back to
 * find the account. Row clicks arrive through onItemClick, which reads the list one place before
 * the reported position.
 */
package cn.symetix.gallavia.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

public class PeopleAdapter extends ArrayListAdapter<Account> implements
		OnItemClickListener, OnClickListener {

	private static final String TAG = "PeopleAdapter";

	private static class ViewHolder {
		public View mLeftView;
		public ImageView mImgUserPortrait;
		public TextView mTvNickname;
		public ImageView mImgGender;
		public TextView mTvListenerCount;
		public TextView mTvLikeCount;
		public TextView mTvSignature;
		public View mLbsLayout;
		public TextView mTvUserDistance;
		public TextView mTvUserAddress;
		public TextView mTvSongsCount;
	}

	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();

	/**
	 * When true, each name is prefixed with its 1-based rank in the list.
	 */
	private boolean showPos = false;

	int i = 0;
	private ImageLoader imgLoader = ImageLoader.getInstance();

	public PeopleAdapter(Activity c) {
		super(c);
	}

	public PeopleAdapter(Activity c,boolean pos) {
		super(c);
		showPos = pos;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Account account = (Account) getItem(position);

		ViewHolder holder;
		// A view without a holder tag is inflated afresh, so only views this adapter tagged are
		// cast to ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_user_v3, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String _account = null;
		if (showPos) {
			// Example: position 2 shows "3. " followed by the account's full name.
			_account = (position + 1) + ". " + account.getFullName();
		} else {
			_account = account.getFullName();
		}
		holder.mTvNickname.setText(_account);
		holder.mLeftView.setVisibility(View.GONE);

		// A gender value of 1 gets the boy icon; every other value, including 0, gets the girl
		// icon.
		if (account.gender.intValue() == 1) {
			holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
		} else {
			holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
		}

		holder.mTvListenerCount.setText(account.listend_count);
		holder.mTvLikeCount.setText(account.liked_count);

		// An empty or null signature hides the line, and a present one sets it visible again,
		// because rows are reused between accounts.
		if (TextUtils.isEmpty(account.signature)) {
			holder.mTvSignature.setVisibility(View.GONE);
		} else {
			holder.mTvSignature.setVisibility(View.VISIBLE);
			holder.mTvSignature.setText(account.signature);
		}

		imgLoader.displayImage(account.face, holder.mImgUserPortrait, options);
		// The tag is set again on every bind, because a recycled portrait would otherwise still
		// carry the position of the row it last showed.
		holder.mImgUserPortrait.setTag(Integer.valueOf(position));
		holder.mImgUserPortrait.setOnClickListener(this);

		showLBS(holder,account);
		
		if (TextUtils.isEmpty(account.songs_count)) {
			holder.mTvSongsCount.setVisibility(View.GONE);
		} else {
			holder.mTvSongsCount.setVisibility(View.VISIBLE);
			holder.mTvSongsCount.setText(account.songs_count);
		}
		
		return convertView;
	}
	
	/**
	 * Distance and address are each hidden when empty and shown with their text otherwise;
	 * isLbsVisible records whether either one was shown.
	 */
	private void showLBS(ViewHolder holder, Account account) {
		boolean isLbsVisible = false;
		if(TextUtils.isEmpty(account.distance)) {
			holder.mTvUserDistance.setVisibility(View.GONE);
		}else {
			isLbsVisible = true;
			holder.mTvUserDistance.setVisibility(View.VISIBLE);
			holder.mTvUserDistance.setText(account.distance);
		}
		if(TextUtils.isEmpty(account.address)) {
			holder.mTvUserAddress.setVisibility(View.GONE);
		}else {
			isLbsVisible=true;
			holder.mTvUserAddress.setVisibility(View.VISIBLE);
			holder.mTvUserAddress.setText(account.address);
		}
		
		if(isLbsVisible) {
			holder.mLbsLayout.setVisibility(View.VISIBLE);
		}else {
			holder.mLbsLayout.setVisibility(View.GONE);
		}
		holder.mLbsLayout.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Looks up each child view once per inflated row, so later binds of a reused row skip
	 * findViewById.
	 */
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();

		holder.mLeftView = convertView.findViewById(R.id.item_left_back);
		holder.mImgUserPortrait = (ImageView) convertView
				.findViewById(R.id.useritem_img_usericon);
		holder.mImgGender = (ImageView) convertView
				.findViewById(R.id.useritem_img_gender);
		holder.mTvNickname = (TextView) convertView
				.findViewById(R.id.useritem_tv_username);

		holder.mTvListenerCount = (TextView) convertView
				.findViewById(R.id.useritem_tv_listenercount);
		holder.mTvLikeCount = (TextView) convertView
				.findViewById(R.id.useritem_tv_likecount);
		holder.mTvSignature = (TextView) convertView
				.findViewById(R.id.useritem_tv_signature);
		
		holder.mLbsLayout = convertView.findViewById(R.id.useritem_tv_lbs);
		holder.mTvUserDistance = (TextView) convertView.findViewById(R.id.useritem_tv_user_distance);
		holder.mTvUserAddress = (TextView) convertView.findViewById(R.id.useritem_tv_user_address);
		
		holder.mTvSongsCount = (TextView) convertView.findViewById(R.id.useritem_tv_songscount);
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ULog.d(TAG, "POSITION:" + position + ",id:" + id);
		// The reported position is shifted by one, so position 1 opens the first account in mList.
		Account account = (Account) mList.get(position - 1);
		ZoneActivity.launch(mContext, account);
	}

	@Override
	public void onClick(View v) {
		// Only the portrait id is handled, and getView registers this adapter as a click listener
		// on portraits alone.
		switch (v.getId()) {
		case R.id.useritem_img_usericon:
			int position = (Integer) v.getTag();
			// The bound check skips a tag left by a row that was bound before the list shrank.
			if (position < mList.size()) {
				Account account = mList.get(position);
				ZoneActivity.launch(mContext, account);
			}
			break;
		}
	}
}
