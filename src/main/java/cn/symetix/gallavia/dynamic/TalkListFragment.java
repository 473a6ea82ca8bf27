package cn.symetix.gallavia.dynamic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.message.model.Talk;
import cn.symetix.gallavia.messagecenter.MessageCenterAction;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.SocketMessage;
import cn.symetix.gallavia.room.message.SocketMessage.MessageError;
import cn.symetix.gallavia.ui.BaseFragmentTab;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserList.UserListType;
import com.garretra.kshare.requestobjs.WeiBoList.WeiBoListType;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase.Mode;
import com.garretra.kshare.widget.PullToRefreshBase.OnRefreshListener2;
import com.garretra.kshare.widget.PullToRefreshListView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

@SuppressLint("InflateParams")
public class TalkListFragment extends BaseFragmentTab implements OnClickListener, OnRefreshListener2, OnItemLongClickListener{

	private static final String TAG = TalkListFragment.class.getName();
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	private TalkListAdapter adapter;
	private TextView notifyReplyView, notifyAtView, notifyStrangerView ;

	private View mHeadView1 ;
	private View mHeadView2 ;
	private View mHeadView3 ;


	private View container;
	public static void launch(Activity c){
		Intent i = new Intent(c, TalkListFragment.class);
		c.startActivity(i);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(R.layout.activity_talk_list_v5, null);
		ULog.d(TAG, "onCreateView");
		registerMessageCenterReceiver(getActivity());
		initView(container);
		initData();
		return container;
	}

	@Override
	public void onResume() {
		super.onResume();
		container.findViewById(R.id.tv_no_login).setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		getNewData();
		updateNotify();
	}

	@Override
	public void onDestroyView() {
		ULog.d(TAG, "onDestroyView");
		unregisterMessageCenterReceiver(getActivity());
		super.onDestroyView();
	}

	public void getNewData() {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				adapter.clearItem();
				adapter.addItem(DBManager.getInstance(getActivity())
						.getAllTalk(false));
				ULog.d("DBManager", "mTalkList SIZE =" + adapter.getCount());
				addStrangerTalkHead();
				updateNotify();
			}
		});
	}

	@SuppressLint("InflateParams") 
	protected void initView(View container) {
		TextView title = (TextView) container.findViewById(R.id.head_title);
		title.setText(R.string.message);
		Button mChatBtn = (Button)container.findViewById(R.id.head_right);
		mChatBtn.setBackgroundDrawable(null);
		mChatBtn.setVisibility(View.VISIBLE);
		mChatBtn.setText(R.string.room_sendmessage);
		mChatBtn.setTextAppearance(getActivity(), R.style.head_right_text);
		mChatBtn.setOnClickListener(this);
		adapter = new TalkListAdapter(getActivity());
		mPullToRefreshListView = (PullToRefreshListView) container
				.findViewById(R.id.public_items_listview);
		listView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		mHeadView1 = LayoutInflater.from(getActivity()).inflate(R.layout.talklist_item_header, null);
		mHeadView2 = LayoutInflater.from(getActivity()).inflate(R.layout.talklist_item_header, null);
		notifyReplyView = (TextView) mHeadView1.findViewById(R.id.post_num);
		notifyAtView = (TextView) mHeadView2.findViewById(R.id.post_num);
		listView.addHeaderView(mHeadView1);
		listView.addHeaderView(mHeadView2);
		addStrangerTalkHead();
		adapter.setOffset(listView.getHeaderViewsCount());
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		container.findViewById(R.id.head_back).setVisibility(View.GONE);
	}
	
	private  void addStrangerTalkHead(){
		if (DBManager.getInstance(getActivity()).isHaveStrangerTalk()) {
			if(listView.getHeaderViewsCount() < 4){
				mHeadView3 = LayoutInflater.from(getActivity()).inflate(
						R.layout.talklist_item_header, null);
				((ImageView) mHeadView3.findViewById(R.id.userheadImage))
				.setImageResource(R.drawable.message_stranger_icon);
				((TextView) mHeadView3.findViewById(R.id.username))
				.setText(R.string.message_stranger);
				notifyStrangerView = (TextView) mHeadView3
						.findViewById(R.id.post_num);
				listView.addHeaderView(mHeadView3);
				mHeadView3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TalkStrangerListActivity.launch(getActivity());
					}
				});
				mHeadView3.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						showDeleteStragerListDialog();
						return true;
					}

				});
			}

		} else {
			listView.removeHeaderView(mHeadView3);
		}
		// the talks start after the headers, which this may have just changed
		adapter.setOffset(listView.getHeaderViewsCount());
	}
	
	public void initData() {
		listView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		listView.setOnItemClickListener(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);
		((ImageView) mHeadView1.findViewById(R.id.userheadImage))
				.setImageResource(R.drawable.message_comment_icon);
		((ImageView) mHeadView2.findViewById(R.id.userheadImage))
				.setImageResource(R.drawable.message_atme_icon);
		((TextView) mHeadView1.findViewById(R.id.username))
				.setText(R.string.message_comment);
		((TextView) mHeadView2.findViewById(R.id.username))
				.setText(R.string.message_atme);
		mHeadView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Session.getCurrentAccount().isAnonymous()) {
					KShareUtil.tipLoginDialog(getActivity());
				} else {
					Session.getSharedSession().getNotifyNum().notifyReply = 0;
					getActivity().sendBroadcast(
							new Intent("update_notifymessage_broadcast"));
					notifyReplyView.setVisibility(View.GONE);
					MessageCommentAtMeActivity.launch(getActivity(),
							WeiBoListType.CommentMe);
				}
			}
		});
		mHeadView2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Session.getCurrentAccount().isAnonymous()) {
					KShareUtil.tipLoginDialog(getActivity());
				} else {
					Session.getSharedSession().getNotifyNum().notifyat = 0;
					getActivity().sendBroadcast(
							new Intent("update_notifymessage_broadcast"));
					notifyAtView.setVisibility(View.GONE);
					MessageCommentAtMeActivity.launch(getActivity(),
							WeiBoListType.AtMe);
				}
			}
		});
		if (!Session.getCurrentAccount().isAnonymous()) {
			getActivity().startService(new Intent(getActivity(), UpdateNotifyService.class));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_no_login:
			LoginByThirdActivity.launch(getActivity());
			break;
		case R.id.head_right:
			if(!Session.getCurrentAccount().isAnonymous()){
				
				UserList list = new UserList(UserListType.FRIENDS);
				list.mTitle = "我的好友";
				SimpleUserListActivity.launch(getActivity(), list, true);
			}else{
				LoginByThirdActivity.launch(getActivity());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh() {
		mPullToRefreshListView.onRefreshComplete();
	}

	@Override
	public void onPullUpToRefresh() {

	}
	/**
	 * 删除陌生人列表
	 */
	private void showDeleteStragerListDialog() {
		MyDialogFragment fragment = (MyDialogFragment)MyDialogFragment.createBuilder(getActivity(), 
				getActivity().getSupportFragmentManager())
				.setMessage(R.string.delete_ok_ma)
				.setNegativeButtonText(R.string.cancel)
				.setPositiveButtonText(R.string.delete)
				.show();
		fragment.setISimpleDialogListener(new ISimpleDialogListener() {

			@Override
			public void onPositiveButtonClicked(int requestCode) {

				listView.removeHeaderView(mHeadView3);
				adapter.setOffset(listView.getHeaderViewsCount());
				Session.getSharedSession().getNotifyNum().notifyMessage -= DBManager
						.getInstance(getActivity()).getAllTalkUnRead(true);
				if (Session.getSharedSession().getNotifyNum().notifyMessage < 0) {
					Session.getSharedSession().getNotifyNum().notifyMessage = 0;
				}
				getActivity().sendBroadcast(
						new Intent("update_notifymessage_broadcast"));
				DBManager.getInstance(getActivity()).deleteAllStrangerTalk();
			}
			@Override
			public void onNegativeButtonClicked(int requestCode) {
			}
		});
	}
	/**
	 * 删除单个
	 */
	private void showDeleteListDialog(final Talk talk) {
		MyDialogFragment fragment = (MyDialogFragment)MyDialogFragment.createBuilder(getActivity() ,
				getActivity().getSupportFragmentManager()).setMessage(R.string.delete_ok_ma)
				.setNegativeButtonText(R.string.cancel)
				.setPositiveButtonText(R.string.delete)
				.show();
		fragment.setISimpleDialogListener(new ISimpleDialogListener() {

			@Override
			public void onPositiveButtonClicked(int requestCode) {
				adapter.removeItem(talk, true);
				Session.getSharedSession().getNotifyNum().notifyMessage -= talk
						.getUnread();
				if (Session.getSharedSession().getNotifyNum().notifyMessage < 0) {
					Session.getSharedSession().getNotifyNum().notifyMessage = 0;
				}
				getActivity().sendBroadcast(
						new Intent("update_notifymessage_broadcast"));
				DBManager.getInstance(getActivity()).deleteTalk(talk.getId());
				DBManager.getInstance(getActivity()).deleteMessageWithOne(
						talk.getId(), false);
			}
			@Override
			public void onNegativeButtonClicked(int requestCode) {
				
			}
		});

	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		int newPosition=position-listView.getHeaderViewsCount();
		if (newPosition > -1 && newPosition < adapter.getList().size()) {
			Talk talk = (Talk) adapter.getList().get(newPosition);
			showDeleteListDialog(talk);
		}
		return true;
	}
	
	//MARK  +++++++++++++++++Socket Data++++++++++++++++++++
	
	private MessageCenterReceiver mMessageCenterReceiver = null;
	
	public void registerMessageCenterReceiver(final Context context) {
		mMessageCenterReceiver = new MessageCenterReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MessageCenterAction.MessageCenter_Private.getValue());
		context.registerReceiver(mMessageCenterReceiver, filter);
	}

	public void unregisterMessageCenterReceiver(final Context context) {
		if (null != mMessageCenterReceiver) {
			context.unregisterReceiver(mMessageCenterReceiver);
			mMessageCenterReceiver = null;
		}
	}
	
	private class MessageCenterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(isRunningInBg){
				return;
			}

			String action = intent.getAction();
			MessageCenterAction type = MessageCenterAction.createCenterAction(action);
			MessageError socketMessageError = null; 
			SocketMessage socketMesage = null;
			if (intent.hasExtra("extend_error")) {
				socketMessageError = (MessageError) intent.getSerializableExtra("extend_error"); 
			}
			if (intent.hasExtra("extends")) {
				String extend = intent.getStringExtra("extends");
				socketMesage = SocketMessage.createMessage(extend, null);
			}
			
			if (null != socketMesage) {
				ULog.d(TAG, "messageCenterReceiver: message: " + socketMesage.getSocketMessageValue());
			} 
			
			if (null != socketMessageError) {
				ULog.d(TAG, "messageCenterReceiver: error: " + socketMessageError.getErrorString() + "; code: " + socketMessageError.getError());
			}
			
			switch (type) {
			case MessageCenter_Private:
				processSocketMessage(socketMesage);
				break;
			default:
				break;
			}
		}
	}
	
	private void processSocketMessage(SocketMessage message) {
		if ( (null == message) || (null == message.mResult) || (null == message.mResult.mParseResult) || (null == message.mResult.mParseResult.mKey) ) {
			ULog.d(TAG, "message type error");
			return ;
		}
		
		if (null != message.mError && 0 != message.mError.getError()) {
			return;
		}
		
		ULog.d(TAG, "processSocketMessage: " + message.getSocketMessageValue());
		
		switch (message.mResult.mParseResult.mKey) {
		case Message_STalk:
		{
			ChatMessage chat = (ChatMessage) message.mResult.mParseResult;	
			
			switch(message.mResult.mParseResult.mFlag) {
			case Message_Normal:
			case Message_Server:
			case Message_Broadcast:
			{	
				ULog.d(TAG, "revice message for " + chat.mMessage);
				getNewData();
			}
				break;
			case Message_ACK:
				{
					ULog.d(TAG, "message ack for " + chat.mMessageId);
					
				}
				break;
			default:
				break;
			}
		}
			break;
			default:
				break;
		}
		
	}

	
	@Override
	public void updateNotify() {
		if(!isRunningInBg && notifyReplyView!=null  && notifyAtView!=null){
			KShareUtil.setNumUpIcon(Session.getSharedSession().getNotifyNum().notifyReply,notifyReplyView);
			KShareUtil.setNumUpIcon(Session.getSharedSession().getNotifyNum().notifyat,notifyAtView);
			KShareUtil.setNumUpIcon(DBManager.getInstance(getActivity()).getAllTalkUnRead(true),notifyStrangerView);
		}
	}
}
