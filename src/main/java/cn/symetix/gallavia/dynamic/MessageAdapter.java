/*
 * Binds chat Message items into bubble rows for a MessageActivity, putting each row on the self or
 * other side by comparing the sender id with the account uid read at construction. Each bind shows
 * a time header when the gap to the previous message is large enough, and shows a failure icon or
 * a sending spinner based on the message status. A status-1 message older than six seconds is
 * switched to status -1, both on the object and in the database. Avatar taps go to onClick, while
 * failure-icon clicks and text long-presses go to the activity.
 */
package cn.symetix.gallavia.dynamic;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.emoji.EmojiTextView;
import cn.symetix.gallavia.message.model.Message;
import cn.symetix.gallavia.message.model.Talk;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;

public class MessageAdapter extends ArrayListAdapter<Message> implements
		View.OnClickListener {


	/**
	 * Gap in milliseconds between neighbouring messages above which the later message gets its own
	 * time header.
	 */
	private static final long MIN_SHOW_TIME = 60 * 1000;

	/**
	 * Typed as MessageActivity because it is also the click listener for the failure icon and the
	 * long-click listener for message text.
	 */
	private MessageActivity context;
	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	private ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * Read once when the adapter is created, then compared case-insensitively with each sender id
	 * to choose the row side.
	 */
	private String mUid;
	private Talk talk;

	public MessageAdapter(MessageActivity context, Talk talk) {
		super(context);
		this.context = context;
		this.mUid = Session.getCurrentAccount().uid;
		this.talk = talk;
	}

	/**
	 * Looks up all row views once per inflated row. Avatar listeners are set only here, since the
	 * tag that onClick reads is refreshed on every bind.
	 */
	private ViewHolder initHolder(View convertView) {
		ViewHolder holder = new ViewHolder();

		holder.itemOtherLayout = (RelativeLayout) convertView
				.findViewById(R.id.sms_item_other_layout);
		holder.itemSelfLayout = (RelativeLayout) convertView
				.findViewById(R.id.sms_item_self_layout);
		holder.textOtherView = (EmojiTextView) convertView
				.findViewById(R.id.sms_TextView01);
		holder.textSelfView = (EmojiTextView) convertView
				.findViewById(R.id.sms_TextView02);
		holder.otherHead = (ImageView) convertView
				.findViewById(R.id.sms_UserHead01);
		holder.selfHead = (ImageView) convertView
				.findViewById(R.id.sms_UserHead02);
		holder.textTime = (TextView) convertView
				.findViewById(R.id.sms_send_time);
		holder.failIcon = (ImageView) convertView.findViewById(R.id.sms_fail);
		holder.sendingBar = (ProgressBar) convertView
				.findViewById(R.id.sms_sending);

		holder.otherHead.setOnClickListener(this);
		holder.selfHead.setOnClickListener(this);

		return holder;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sms_UserHead01:
		case R.id.sms_UserHead02:
			// FAMILY opens the talk's room with only its rid filled in, SYSTEM does nothing, and
			// any other type opens the zone of the sender id stored in the avatar tag.
			switch (talk.getBroadcastType()) {
			case FAMILY:
				Room mRoom = new Room();
				mRoom.rid = talk.getRId();
				SimpleLiveRoomActivity.launch(mContext, mRoom);
				break;
			case SYSTEM:
				break;
			default:
				String uid = (String) v.getTag();
				Account account = new Account();
				account.uid = uid;
				ZoneActivity.launch(mContext, account);
				break;
			}
			break;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row without a holder tag is treated as fresh and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.smsitem, null);
			holder = initHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Message prev_message = null;
		if (position > 0) {
			prev_message = mList.get(position - 1);
		}
		Message message = mList.get(position);
		// Hidden first because the row may be recycled from one that showed a header.
		holder.textTime.setVisibility(View.GONE);

		if (null != prev_message) {
			final long prev_time = prev_message.getCreatedAt();
			final long time = message.getCreatedAt();
			// Example: a previous message at 100000 ms and this one at 190000 ms differ by 90000,
			// which is over 60000, so the header shows; a gap of 30000 keeps it hidden.
			if (Math.abs(prev_time - time) > MIN_SHOW_TIME) {
				holder.textTime.setVisibility(View.VISIBLE);
				// createdAt is in milliseconds (it is compared with System.currentTimeMillis
				// below), so it is divided by 1000 before formatting.
				holder.textTime.setText(DateUtil.convertTimeTime(message
						.getCreatedAt() / 1000));
			}

		} else {
			holder.textTime.setVisibility(View.VISIBLE);
			holder.textTime.setText(DateUtil.convertTimeTime(message
					.getCreatedAt() / 1000));
		}

		holder.failIcon.setVisibility(View.GONE);
		holder.sendingBar.setVisibility(View.GONE);
		// Status -1 shows the failure icon, tagged with the row position so the activity's click
		// handler can find the message. Status 1 shows the spinner, and any other status shows
		// neither.
		switch (message.getStatus()) {
		case -1:
			holder.failIcon.setVisibility(View.VISIBLE);
			holder.failIcon.setTag(position);
			holder.failIcon.setOnClickListener(context);
			break;
		case 1:
			// Example: a status-1 message created 7000 ms ago passes the 6000 ms limit, so it is
			// shown as failed and persisted as -1; at 5000 ms it still shows the spinner.
			if ((System.currentTimeMillis() - message.getCreatedAt()) > 6 * 1000) {
				holder.failIcon.setVisibility(View.VISIBLE);
				holder.failIcon.setTag(position);
				holder.failIcon.setOnClickListener(context);
				message.setStatus(-1);
				updateMessageStatus(String.valueOf(message.getId()));
			} else {
				holder.sendingBar.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}

		EmojiTextView textview;
		ImageView userhead;
		// Own messages use the self layout with the current account's face; all others use the
		// talk's face URL.
		if (mUid.equalsIgnoreCase(message.getFromId())) {
			holder.itemOtherLayout.setVisibility(View.GONE);
			holder.itemSelfLayout.setVisibility(View.VISIBLE);
			textview = holder.textSelfView;
			userhead = holder.selfHead;

			imgLoader.displayImage(Session.getCurrentAccount().face, userhead,
					options);
		} else {
			holder.itemOtherLayout.setVisibility(View.VISIBLE);
			holder.itemSelfLayout.setVisibility(View.GONE);
			textview = holder.textOtherView;
			userhead = holder.otherHead;
			imgLoader.displayImage(talk.getFaceUrl(), userhead, options);
		}
		userhead.setTag(message.getFromId());
		textview.setText(message.getSummary());
		// The position tag lets the activity's long-click handler locate the message.
		textview.setTag(position);
		textview.setOnLongClickListener(context);

		return convertView;
	}

	private static class ViewHolder {
		private RelativeLayout itemOtherLayout;
		private RelativeLayout itemSelfLayout;
		private ImageView otherHead;
		private ImageView selfHead;

		private EmojiTextView textOtherView;
		private EmojiTextView textSelfView;
		private TextView textTime;

		private ProgressBar sendingBar;
		private ImageView failIcon;
	}

	/**
	 * Writes status -1 for the given message id through a Handler on the calling thread after 100
	 * ms, so the database write runs after the current getView call has finished.
	 */
	private void updateMessageStatus(final String mId) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				DBManager.getInstance(mContext).updateMessageStatus(mId, -1);
			}
		}, 100);
	}
}
