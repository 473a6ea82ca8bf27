/*
 * Binds WeiBo comments into rows built from the comment item layout, reusing each row's ViewHolder
 * when the recycled view carries one. Each row shows the portrait, name, time, content, gender,
 * auth icon and level image. If tidToName knows the comment's totid, the content is prefixed with
 * a reply label. Tapping the portrait opens that user's zone page. The reply button is tagged with
 * its row position and handled by the listener passed to the constructor.
 */
package com.garretra.kshare.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiTextView;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.util.Map;

public class CommentAdapter extends ArrayListAdapter<WeiBo> {
	
	int i = 0;
	
	private ImageLoader loader;
	private DisplayImageOptions options;
	private Activity context;
	private View.OnClickListener replyOnClickListener;
	
	/**
	 * Maps a comment tid to a display name and is looked up with each comment's totid. The
	 * constructor keeps the caller's map itself, and addTidToName writes into that same map.
	 */
	private Map<String, String> tidToName;
	
	public CommentAdapter(Activity context, Map<String, String> tidToName, View.OnClickListener replyListener){
		super(context);
		this.context = context;
		this.tidToName = tidToName;
		loader = ImageLoader.getInstance();
		options = ImageUtil.getOvalDefaultOption();
		this.replyOnClickListener = replyListener;
	}
	
	public void addTidToName(Map<String, String> tidToName) {
		this.tidToName.putAll(tidToName);
	}
	
	/**
	 * The portrait branch reads the uid tag set in getView. The reply branch reads an Integer
	 * position tag and checks it against the current list size, since the list can change after
	 * the row was bound.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment_img_userphoto:
				KShareUtil.hideSoftInputFromActivity(context);
				
				Account mUser = new Account();
				String uid = (String) v.getTag();
				mUser.uid = uid;
				ZoneActivity.launch(context, mUser);
				break;
			case R.id.comment_reply:
				KShareUtil.hideSoftInputFromActivity(context);
				int position = (Integer) v.getTag();
				if (position < mList.size())
					SendMessageActivity.launch(context, mList.get(position), WeiBo.WeiBoType.WriteComment, null);
				break;
			default:
				break;
			}
		}

	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView 可能不为 null 但 tag 为 null，此时重新创建
		View view;
		ViewHolder holder;
		WeiBo weibo = mList.get(position);

		if (convertView == null || convertView.getTag() == null) {
			view = mInflater.inflate(R.layout.frag_weibocomment_item, null);
			holder = createHolder(view);
			view.setTag(holder);
			ULog.i(TAG, "convertView:"+(i++));
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// The listener and tags are set on every bind because recycled rows still carry the values
		// of the item they showed before.
		loader.displayImage(weibo.face, holder.mImgPortrait, options);
		holder.mImgPortrait.setOnClickListener(mOnClickListener);
		holder.mImgPortrait.setTag(weibo.uid);
		holder.mTvName.setText(weibo.getFullName());		
		// The position tag lets the reply listener find the comment in mList.
		holder.btnReply.setTag(position);
		holder.btnReply.setOnClickListener(replyOnClickListener);
		// The preference key is "r_" plus the tid, e.g. tid "42" reads "r_42"; when it is true the
		// time is prefixed with the replied label. addtime is parsed as a long.
		if (PreferencesUtils.loadPrefBoolean(mContext, "r_" + weibo.tid, false)) {
			holder.mTvCommentTime.setText("已回复 " + DateUtil.converDayTime(Long.valueOf(weibo.addtime)));
		} else {
			holder.mTvCommentTime.setText(DateUtil.converDayTime(Long.valueOf(weibo.addtime)));
		}
		String name = tidToName.get(weibo.totid);
		if (name != null) {
			// The name is followed by a colon and a full-width space before the content.
			holder.mTvContent.setText("回复" + name + ":　" + weibo.real_content);
		} else {
			holder.mTvContent.setText(weibo.real_content);
		}
		// Any exception in the auth, gender or level block is caught and ignored, so the row view
		// is still returned.
		try {
			if (!TextUtils.isEmpty(weibo.auth_info)) {
				ImageLoaderUtil.displayImageBg(holder.mImgAuth, weibo.authIcon, ImageUtil.getDefaultLevelOption());
				holder.mImgAuth.setVisibility(View.VISIBLE);
			} else {
				holder.mImgAuth.setVisibility(View.GONE);
			}
			
			setSex(holder.mImgSex, weibo);		
			
			ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(
					Level.ImageSize.SIM, Integer.valueOf(weibo.level)),
					holder.mImgLevel);
		} catch (Exception e) {}

		return view;
		
	}
	
	private void setSex(ImageView v, WeiBo user) {
		// Gender 1 shows the boy image; every other value, including 0, shows the girl image.
		if (user.gender == 1) {
			v.setImageResource(R.drawable.zone_image_boy);
		} else {
			v.setImageResource(R.drawable.zone_image_girl);
		}
	}
	
	/**
	 * The casts must match the widget types in the comment item layout.
	 */
	private ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.mImgPortrait = (ImageView) view.findViewById(R.id.comment_img_userphoto);
		holder.mTvName = (TextView) view.findViewById(R.id.comment_tv_name);
		holder.mTvCommentTime = (TextView) view.findViewById(R.id.comment_tv_time);
		holder.mTvContent = (EmojiTextView) view.findViewById(R.id.comment_tv_content);
		holder.btnReply = (ImageView) view.findViewById(R.id.comment_reply);
		holder.mImgSex = (ImageView) view.findViewById(R.id.comment_sex);
		holder.mImgAuth = (ImageView) view.findViewById(R.id.comment_auth);
		holder.mImgLevel = (ImageView) view.findViewById(R.id.comment_level);
		return holder;
	}

	private static class ViewHolder {
		public ImageView mImgPortrait;
		public ImageView mImgLevel;
		public TextView mTvName;
		public TextView mTvCommentTime;
		public EmojiTextView mTvContent;
		public ImageView btnReply;
		public ImageView mImgAuth;
		public ImageView mImgSex;
	}
	
	private static final String TAG = "CommentAdapter";
	
}
