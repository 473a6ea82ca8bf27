/*
 * Binds a list of received gifts, one row each, showing the sender's avatar, the sender's name,
 * the receive time and the gift icon. Rows are recycled through a ViewHolder stored as the view's
 * tag. The avatar and the row layout are tagged with the row position, so one shared click
 * listener can look up the gift and open the sender's zone page with an Account built from that
 * gift's user.
 */
package cn.symetix.gallavia.room.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;

@SuppressLint("ResourceAsColor")
public class RecentConsumerAdapter extends ArrayListAdapter<Gift> {
	private Activity context;
	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	DisplayImageOptions giftoptions = ImageUtil.getDefaultOptionForGift();
	private ImageLoader imgLoader;

	public RecentConsumerAdapter(Activity context) {
		super(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Gift item = (Gift) getItem(position);
		ViewHolder holder = null;
		// A recycled view without a holder tag is inflated again, so getTag is never cast when
		// null.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gift_consumer_v3, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions are re-tagged on every bind, so a recycled view's clicks resolve to the row
		// now shown.
		holder.left.setTag(position);
		holder.gift_item_layout.setTag(position);
		// Rows whose gift has no user clear the avatar and name left by a recycled view and still
		// bind their own position, time and gift icon.
		if (item.user != null) {
			if (!TextUtils.isEmpty(item.user.face)) {
				imgLoader.displayImage(item.user.face, holder.left, options);
			}
			
			// Set only when there is a user; the listener itself rechecks the user and uid before
			// acting.
			holder.left.setOnClickListener(itemImageClickListener);
			holder.gift_item_layout.setOnClickListener(itemImageClickListener);
			if (!TextUtils.isEmpty(item.user.getFullName())) {
				imgLoader.displayImage(item.user.face, holder.left, options);
				holder.name.setText(item.user.getFullName());
			}
		} else {
			imgLoader.displayImage(null, holder.left, options);
			holder.name.setText("");
		}
		setForTime(holder.time, item.recvtime);
		imgLoader.displayImage(item.icon, holder.right, giftoptions);
		return convertView;
	}

	View.OnClickListener itemImageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Nothing is launched unless the user exists with a non-empty uid. Nickname and face
			// are copied only when they are non-empty.
			Account item = new Account();
			int position = (Integer) v.getTag();
			Gift.SimpleUser user = ((Gift) getItem(position)).user;
			if (user != null && !TextUtils.isEmpty(user.uid)) {
				item.uid = user.uid;
				if (!TextUtils.isEmpty(user.nickname)) {
					item.nickname = user.nickname;
				}
				if (!TextUtils.isEmpty(user.face)) {
					item.face = user.face;
				}
				
				item.setFullName(user.getFullName());
				ZoneActivity.launch(context, item);
			}
		}
	};

	private void setForTime(TextView textview, String time) {
		// A null or non-numeric time, such as "abc", fails to parse and is passed to
		// DateUtil.converTime as 0.
		long recvtime = 0;
		try {
			recvtime = Long.parseLong(time);
		} catch (Exception e) {
		}

		textview.setText(DateUtil.converTime(recvtime));
	}

	public View.OnLongClickListener mOnItemLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Returns false, so the long press is not consumed.
			return false;
		}
	};

	private ViewHolder createViewHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.gift_item_layout = view.findViewById(R.id.gift_item_layout);
		holder.left = (ImageView) view.findViewById(R.id.gift_item_image_left);
		holder.right = (ImageView) view.findViewById(R.id.gift_item_image_right);
		holder.name = (TextView) view.findViewById(R.id.gift_item_name);
		holder.time = (TextView) view.findViewById(R.id.gift_item_text);
		return holder;
	}

	/**
	 * Caches the five row views so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		View gift_item_layout;
		ImageView left;
		ImageView right;
		TextView name;
		TextView time;
	}
}
