/*
 * Lists the current account's stranger conversations, loading Talk records from the local
 * DBManager into a TalkListAdapter shown in a pull-to-refresh list. The list is reloaded on every
 * resume and whenever a private message-center broadcast carries a new chat message; anonymous
 * accounts see a login prompt instead of the list. A long press asks for confirmation, then
 * removes the talk from the adapter and the database and lowers the shared unread counter. The
 * broadcast receiver lives from onCreate to onDestroy.
 */
package cn.symetix.gallavia.dynamic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.message.model.Talk;
import cn.symetix.gallavia.messagecenter.MessageCenterAction;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.SocketMessage;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * 陌生人私信
 */
@SuppressLint("InflateParams")
public class TalkStrangerListActivity extends FragmentActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemLongClickListener {
    /**
     * Log tag; it is also passed to ULog from the receiver and from processSocketMessage.
     */
    private static final String TAG = TalkStrangerListActivity.class.getName();

    private PullToRefreshListView mPullToRefreshListView;
    private ListView listView;
    /**
     * Created in initView and shared by the list, the click listener, long-press lookups and every
     * reload.
     */
    private TalkListAdapter adapter;

    public static void launch(Activity activity) {
        Intent i = new Intent(activity, TalkStrangerListActivity.class);
        activity.startActivity(i);
    }

    /**
     * Set by registerMessageCenterReceiver and reset to null on unregister, so a second unregister
     * call does nothing.
     */
    private MessageCenterReceiver mMessageCenterReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: initView must run before initData, because initData reads
        // mPullToRefreshListView and adapter, which initView assigns.
        setContentView(R.layout.activity_talk_list_v5);
        registerMessageCenterReceiver(this);
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, so a user who logs in from the prompt and comes back
        // sees the list without recreating the activity.
        if (!Session.getCurrentAccount().isAnonymous()) {
            findViewById(R.id.tv_no_login).setVisibility(View.GONE);
            mPullToRefreshListView.setVisibility(View.VISIBLE);
            getNewData();
        }
        else {
            findViewById(R.id.tv_no_login).setVisibility(View.VISIBLE);
            // Tapping the prompt is routed through onClick to the login screen.
            findViewById(R.id.tv_no_login).setOnClickListener(this);
            mPullToRefreshListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        ULog.d(TAG, "onDestroyView");
        unregisterMessageCenterReceiver(this);
        super.onDestroy();
    }

    public void getNewData() {
        if (!Session.getCurrentAccount().isAnonymous()) {
            // Clearing and refilling are posted as one Runnable to the calling thread's looper, so
            // both steps run together, after the current callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    adapter.clearItem();
                    // Replaces the whole list with every talk from the database, passing true to
                    // getAllTalk; nothing is merged with the old rows.
                    adapter.addItem(DBManager.getInstance(TalkStrangerListActivity.this).getAllTalk(true));
                    ULog.d("DBManager", "mTalkList SIZE =" + adapter.getCount());
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    protected void initView() {
        ((TextView) this.findViewById(R.id.head_title)).setText(R.string.message_stranger_talk);
        this.findViewById(R.id.head_back).setOnClickListener(this);
        adapter = new TalkListAdapter(this);
        this.mPullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.public_items_listview);
        // The inner ListView is the one that takes the adapter and row listeners in initData.
        this.listView = this.mPullToRefreshListView.getRefreshableView();
        this.mPullToRefreshListView.setOnRefreshListener(this);
        this.mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    public void initData() {
        ImageView stranger_tip = (ImageView) this.findViewById(R.id.stranger_tip);
        ViewGroup.LayoutParams params = stranger_tip.getLayoutParams();
        // The banner height follows the screen width at a fixed ratio: on a 1080-pixel-wide
        // screen, 1080 * 88 / 640 = 148 after integer division.
        params.height = UIUtil.getInstance().getmScreenWidth() * 88 / 640;
        stranger_tip.setLayoutParams(params);
        stranger_tip.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage("http://cdn.example/star/yy/2015/09/14/stranger.jpg", stranger_tip);

        this.listView = this.mPullToRefreshListView.getRefreshableView();
        this.mPullToRefreshListView.setOnRefreshListener(this);
        // The adapter itself handles row clicks, while long presses come back to this activity.
        this.listView.setOnItemClickListener(adapter);
        this.listView.setOnItemLongClickListener(this);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_no_login:
                LoginByThirdActivity.launch(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullDownToRefresh() {
        // A pull only ends the refresh animation at once; it does not reload. Data is reloaded in
        // onResume and on incoming messages.
        this.mPullToRefreshListView.onRefreshComplete();
    }

    @Override
    public void onPullUpToRefresh() {
    }

    private void showDeleteListDialog(final Talk talk) {
        // The dialog shows first and the listener is attached afterwards, so the delete only
        // happens if the positive button is pressed.
        final MyDialogFragment fragment = (MyDialogFragment) MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(R.string.delete_ok_ma)
                .setNegativeButtonText(R.string.cancel).setPositiveButtonText(R.string.delete).show();
        fragment.setISimpleDialogListener(new ISimpleDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                adapter.removeItem(talk, true);
                // Subtracts this talk's unread count from the shared total and clamps it at zero;
                // for example, a total of 3 minus 5 unread gives -2, which is set to 0.
                Session.getSharedSession().getNotifyNum().notifyMessage -= talk.getUnread();
                if (Session.getSharedSession().getNotifyNum().notifyMessage < 0) {
                    Session.getSharedSession().getNotifyNum().notifyMessage = 0;
                }
                // Notifies other screens that the unread total has changed.
                TalkStrangerListActivity.this.sendBroadcast(new Intent("update_notifymessage_broadcast"));
                // The talk row and its messages are both deleted by the same talk id, after the
                // adapter has already dropped the item.
                DBManager.getInstance(TalkStrangerListActivity.this).deleteTalk(talk.getId());
                DBManager.getInstance(TalkStrangerListActivity.this).deleteMessageWithOne(talk.getId(), false);
            }

            @Override
            public void onNegativeButtonClicked(int requestCode) {

            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions include the adapter's offset rows, so the index is position minus offset.
        // With offset 1, position 1 maps to list index 0; positions outside the list are ignored.
        if (position - this.adapter.getOffset() > -1 && position - this.adapter.getOffset() < this.adapter.getList().size()) {
            final Talk talk = (Talk) this.adapter.getList().get(position - this.adapter.getOffset());
            this.showDeleteListDialog(talk);
        }
        // Returning true consumes the long press, even when no talk matched.
        return true;
    }

    public void registerMessageCenterReceiver(Context context) {
        mMessageCenterReceiver = new MessageCenterReceiver();
        IntentFilter filter = new IntentFilter();
        // Only the private message-center action is subscribed to, so onReceive sees just that
        // action.
        filter.addAction(MessageCenterAction.MessageCenter_Private.getValue());
        context.registerReceiver(mMessageCenterReceiver, filter);
    }

    public void unregisterMessageCenterReceiver(Context context) {
        if (mMessageCenterReceiver != null) {
            context.unregisterReceiver(mMessageCenterReceiver);
            mMessageCenterReceiver = null;
        }
    }

    private void processSocketMessage(SocketMessage message) {
        // The receiver can pass null when the intent had no "extends" extra, so every level of the
        // parse result is checked before it is used.
        if (message == null || message.mResult == null || message.mResult.mParseResult == null || message.mResult.mParseResult.mKey == null) {
            // 消息出错，返回，不做任何处理
            ULog.d(TAG, "message type error");
            return;
        }
        // Errors carried inside the parsed message stop processing; the separate error extra read
        // in onReceive is only logged.
        if (message.mError != null && message.mError.getError() != 0) {
            // 消息出错，返回，不做任何处理
            return;
        }
        ULog.d(TAG, "processSocketMessage: " + message.getSocketMessageValue());
        switch (message.mResult.mParseResult.mKey) {
            case Message_STalk: {
                // The parse result is cast to ChatMessage only under the Message_STalk key.
                ChatMessage chat = (ChatMessage) message.mResult.mParseResult;
                switch (message.mResult.mParseResult.mFlag) {
                    // An acknowledgement for a message is only logged and does not reload the
                    // list.
                    case Message_ACK:
                        ULog.d(TAG, "message ack for " + chat.mMessageId);
                        break;
                    case Message_Broadcast:
                    case Message_Normal:
                    case Message_Server:
                        ULog.d(TAG, "revice message for " + chat.mMessage);
                        // An incoming message of any of these three kinds reloads the full list
                        // from the database.
                        getNewData();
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

    private class MessageCenterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Converts the intent action back into a MessageCenterAction for the switch below.
            MessageCenterAction type = MessageCenterAction.createCenterAction(action);

            SocketMessage.MessageError error = null;
            SocketMessage message = null;
            if (intent.hasExtra("extend_error")) {
                error = (SocketMessage.MessageError) intent.getSerializableExtra("extend_error");
            }
            if (intent.hasExtra("extends")) {
                String extra = intent.getStringExtra("extends");
                // The message is parsed from the string extra; if the extra is missing, message
                // stays null.
                message = SocketMessage.createMessage(extra, null);
            }

            if (message != null) {
                ULog.d(TAG, "messageCenterReceiver: message: " + message.getSocketMessageValue());
            }
            if (error != null) {
                ULog.d(TAG, "messageCenterReceiver: error: " + error.getErrorString() + "; code: " + error.getError());
            }

            switch (type) {
                case MessageCenter_Private:
                    // The message is forwarded without a null check, because processSocketMessage
                    // performs its own.
                    processSocketMessage(message);
                    break;
                default:
                    break;
            }
        }
    }
}
