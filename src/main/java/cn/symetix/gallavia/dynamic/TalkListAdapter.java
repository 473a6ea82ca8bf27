package cn.symetix.gallavia.dynamic;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiTextView;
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

public class TalkListAdapter extends ArrayListAdapter<Talk> implements AdapterView.OnItemClickListener{
	
	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	private String mUid = "-1";
	ImageLoader imgLoader = ImageLoader.getInstance();
	private FragmentActivity activity;
    public TalkListAdapter(FragmentActivity fragment) {
		super(fragment);
		mUid = Session.getCurrentAccount().uid;
		activity = fragment;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView != null && convertView.getTag() != null)
        {
        	holder = (ViewHolder) convertView.getTag();
        }
        else
        {
        	convertView = mInflater.inflate(R.layout.messageitem, null);
        	holder = initHolder(convertView);
        	convertView.setTag(holder);
        }
        
        Talk talk = mList.get(position);
        holder.message.setText(talk.getSummary());
        holder.time.setText(DateUtil.converTime(talk.getLastTime()/1000));
        
        holder.messagenum.setVisibility(View.GONE);
        try {
			int count = talk.getUnread();
		    if ( count > 0) {
		    	holder.messagenum.setVisibility(View.VISIBLE);
			    if (count < 100) {
		            holder.messagenum.setText(count + "");
		    	} else {
		    		holder.messagenum.setText("99+");
		    	}
		    }
		} catch (Exception e) {
			
		}
        
        switch (talk.getBroadcastType()) {
		default:
			
            if(!TextUtils.isEmpty(talk.getFaceUrl()))
                imgLoader.displayImage(talk.getFaceUrl(), holder.head, options);
			break;
		}
        
        holder.nickname.setText(talk.getName());
        holder.head.setTag(Integer.valueOf(position));
        return convertView;
    }
    
    private static class ViewHolder {
    	EmojiTextView message;
    	ImageView head;
    	TextView nickname;
    	TextView time;
    	TextView messagenum;
    	
    }
    
    private ViewHolder initHolder(View convertView)
    {
    	ViewHolder holder= new ViewHolder();
		holder.head = (ImageView) convertView.findViewById(R.id.userheadImage);
		holder.head.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if (position < mList.size()) {
					Talk msg = mList.get(position);
					switch (msg.getBroadcastType()) {
					case FAMILY:
						  Room mRoom = new Room();
						  mRoom.rid = msg.getRId();
	                	  SimpleLiveRoomActivity.launch(mContext,  mRoom);
						break;
					case SYSTEM:
						break;

					default:
	                    Account account = new Account();
	                    account.uid = msg.getId();
	                    ZoneActivity.launch(mContext, account);
						break;
					}

				}
			}
		});
		holder.nickname = (TextView) convertView.findViewById(R.id.username);
		holder.messagenum = (TextView) convertView.findViewById(R.id.post_num);
		holder.message = (EmojiTextView) convertView.findViewById(R.id.message_content);
		holder.time = (TextView) convertView.findViewById(R.id.posttime);
		return holder;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if ((position - getOffset()) > -1 && (position - getOffset()) < mList.size()) {
			Talk talk = mList.get(position - getOffset());
			int count = talk.getUnread();
			if (count > 0) {
				ViewHolder holder = (ViewHolder) view.getTag();
				talk.setUnread(0);
				if (holder != null && (holder instanceof ViewHolder)) {
					holder.messagenum.setVisibility(View.GONE);
				}
				
				// 更新未读消息数，减当前点击的
				int new_count = Session.getSharedSession().getNotifyNum().notifyMessage;
				if (new_count - count > 0) {
					new_count = new_count - count;
				} else {
					new_count = 0;
				}
				Session.getSharedSession().getNotifyNum().notifyMessage = new_count;
	            // 通知更新未读消息数
				activity.sendBroadcast(new Intent("update_notifymessage_broadcast"));
			}
			MessageActivity.launch(activity, talk);
	    }
	}
}
