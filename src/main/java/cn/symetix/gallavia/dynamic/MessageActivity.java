/*
 * Shows a private conversation with one peer: history comes from the local database in pages of
 * 50, new messages go out through the bound MessageCenter service, and replies and delivery
 * acknowledgements arrive as broadcasts. onCreate resolves the Talk, binds the service, builds the
 * adapter, then runs initView and initData; initData starts the first page load. Later pages load
 * on pull-down, each time moving the lastOldCreatTime cursor back to the oldest loaded message.
 * Sending, resending, deleting and the broadcast handler all change the same adapter list and the
 * shared currentTalk, and write status or summary changes to the database. The service binding and
 * the receiver registered in onCreate are released in onDestroy.
 */
package cn.symetix.gallavia.dynamic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.emoji.EmojiParser;
import cn.symetix.gallavia.message.model.Message;
import cn.symetix.gallavia.message.model.Talk;
import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.messagecenter.MessageCenterAction;
import cn.symetix.gallavia.pay.HorizontalScrollViewGridView;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.SocketMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gallavia.utils.StringUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.FavoriteCharacterDialogFragment;
import com.garretra.kshare.dialog.IFavoriteCharacterDialogListener;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MessageActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnLongClickListener,
        PullToRefreshBase.OnRefreshListener2 {

    private TextView headTitle;
    private ListView messageListView;
    private PullToRefreshListView messagePullListView;
    private View postButton;
    private ProgressBar mSendLoading;

    private EditText inputMessage;
    private LinearLayout emotion_grid_layout;
    private ImageView mIconOrInput;

    private InputMethodManager softkeyManager;

    private MessageAdapter mAdapter;
    /**
     * The peer being chatted with. It comes from the launch intent or is rebuilt from a saved uid,
     * and its summary and last time are rewritten after sends and deletes.
     */
    private Talk currentTalk;
    String uid;
    /**
     * Page size for each history load from the database.
     */
    private final int MESSAGE_COUNT = 50;
    /**
     * Paging cursor: the creation time of the oldest message shown. Zero means nothing has loaded
     * yet, which getMessages reads as no upper bound.
     */
    private long lastOldCreatTime = 0;

    /**
     * Stays null until onServiceConnected runs and again after a disconnect, so every send path
     * checks it first.
     */
    private MessageCenter.MessageCenterBinder mMessageCenterBinder;

    /**
     * Stores the account as a local user before opening the chat, then builds a Talk from the
     * account's uid, full name and face URL.
     */
    public static void launch(Context context, Account user) {
        DBManager.getInstance(context).insertUser(User.getUser(user));
        Talk talk = new Talk();
        talk.setId(user.uid);
        talk.setName(user.getFullName());
        talk.setFaceUrl(user.face);
        launch(context, talk);
    }

    /**
     * A null talk leaves out the "talk" extra, so onCreate can only recover the peer from saved
     * state.
     */
    public static void launch(Context context, Talk talk) {
        Intent intent = new Intent(context, MessageActivity.class);
        if (talk != null) {
            intent.putExtra("talk", talk);
        }
        context.startActivity(intent);
    }

    /**
     * Only the peer id is saved. A restored activity therefore rebuilds a Talk with just that id,
     * and initData leaves the header title unset because the name is empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentTalk != null) {
            outState.putString("uid", currentTalk.getId());
        }
    }

    /**
     * Order matters here: currentTalk must be resolved before the adapter is built, because both
     * MessageAdapter and initData read it. The intent extra takes precedence over the saved uid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_sms);

        // 绑定MessageCenter Service
        this.bindService(new Intent(this, MessageCenter.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        if (getIntent().getExtras() != null) {
            currentTalk = (Talk) getIntent().getExtras().get("talk");
            uid = currentTalk.getId();
        }
        if (null == currentTalk && savedInstanceState != null) {
            uid = savedInstanceState.getString("uid");
            currentTalk = new Talk();
            currentTalk.setId(uid);
        }

        mAdapter = new MessageAdapter(this, currentTalk);
        initView();
        initData();

        // registReceiver
        registerMessageCenterReceiver(this);
    }

    /**
     * Loads up to count messages for the current uid that are older than until. A zero cursor is
     * widened to Long.MAX_VALUE, so the first call fetches the newest page. Any database exception
     * is logged and replaced with an empty list, so a failed load looks the same as an exhausted
     * history.
     */
    private List<Message> getMessages(long until, int count) {
        List<Message> msgs = null;
        try {
            if (until == 0) {
                until = new Date(Long.MAX_VALUE).getTime();
            }
            msgs = DBManager.getInstance(this).getMessagesWithOne(uid, false, until, count);
        } catch (Exception e) {
            ULog.d("DBManager", String.format("Load messages [until:%s] [size:%d] failed.", until, count), e);
            msgs = new ArrayList<Message>();
        }
        return msgs;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void initView() {

        // header
        findViewById(R.id.head_back).setOnClickListener(this);

        softkeyManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMessage = (EditText) findViewById(R.id.room_message_input);
        inputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button switches style: one text appearance while the input is empty,
                // another once it holds text.
                if (TextUtils.isEmpty(inputMessage.getText())) {
                    ((Button) findViewById(R.id.room_message_send_btn)).setTextAppearance(MessageActivity.this,
                            R.style.send_normal_text);
                } else {
                    ((Button) findViewById(R.id.room_message_send_btn)).setTextAppearance(MessageActivity.this,
                            R.style.send_text);
                }
            }
        });
        inputMessage.setOnClickListener(this);
        inputMessage.setFocusable(true);
        inputMessage.requestFocus();
        inputMessage.setFocusableInTouchMode(true);
        // Input is capped at 400 units by NameLengthFilter, which adds StringUtil.getChineseCount
        // on top of the plain length.
        final int MAX_TEXT_LENGTH = 400;// MAX_TEXT_LENGTH * 2英文或者 MAX_TEXT_LENGTH汉字的长度
        InputFilter[] filters = {new NameLengthFilter(MAX_TEXT_LENGTH)};
        inputMessage.setFilters(filters);

        postButton = (View) findViewById(R.id.room_message_send_btn);
        mIconOrInput = (ImageView) findViewById(R.id.room_message_gif);
        mIconOrInput.setOnClickListener(this);
        emotion_grid_layout = (LinearLayout) findViewById(R.id.emotion_grid_layout);
        emotion_grid_layout.setVisibility(View.GONE);
        emotion_grid_layout.removeAllViews();

        headTitle = (TextView) findViewById(R.id.head_title);

        // list
        messagePullListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
        // Only pull-down is enabled. It loads older history, which is why onPullUpToRefresh is
        // left empty.
        messagePullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        messageListView = (ListView) messagePullListView.getRefreshableView();
        UIUtils.addSmallEmptyFooterView(this, messageListView);
        messageListView.setDivider(null);
        messageListView.setAdapter(mAdapter);
        messagePullListView.setOnRefreshListener(this);
        // Tapping the list area hides the soft keyboard.
        messagePullListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                softkeyManager.hideSoftInputFromWindow(inputMessage.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏软键盘
            }
        });

        postButton.setOnClickListener(this);
        mSendLoading = (ProgressBar) findViewById(R.id.send_message_loading);
        mSendLoading.setVisibility(View.GONE);

    }

    /**
     * Requires a non-null currentTalk. SYSTEM and FAMILY talks have the bottom input bar hidden,
     * so they can only be read.
     */
    protected void initData() {

        if (!TextUtils.isEmpty(currentTalk.getName())) {
            headTitle.setText(currentTalk.getName());
        }
        loadDate(true);

        switch (currentTalk.getBroadcastType()) {
        case SYSTEM:
        case FAMILY:
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Runs a short time later on a Handler created on the calling thread. It prepends the next
     * older page to the adapter and then moves the cursor to the new first item. On the first load
     * the list jumps to the end; later loads select index list.size()+1, just past the page that
     * was inserted above. For example, with 30 messages shown and 50 older ones fetched, the
     * selection becomes 51.
     */
    private void loadDate(final boolean isFirstLoad) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                List<Message> list = getMessages(lastOldCreatTime, MESSAGE_COUNT);
                mAdapter.addItem(0, list);

                // The "no more messages" toast appears only when the adapter is still empty on a
                // pull. If an older page comes back empty while items are shown, the cursor is
                // simply set again to the same first item.
                if (mAdapter.getCount() > 0) {
                    if (isFirstLoad) {
                        messageListView.setSelection(mAdapter.getCount() + 1);
                    } else {
                        messageListView.setSelection(list.size() + 1);
                    }
                    Message message = (Message) mAdapter.getItem(0);
                    lastOldCreatTime = message.getCreatedAt();
                } else if (!isFirstLoad) {

                    Toaster.showLong(MessageActivity.this, "没有更多消息");
                }
                ULog.d("DBManager", "mAdapter COUNT" + mAdapter.getCount());
                // Ends the pull-to-refresh spinner in every branch, including an empty result.
                messagePullListView.onRefreshComplete();
            }
        }, 100);
    }

    /**
     * Guards against a second send while one is in progress.
     */
    private boolean flag_send_message = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMessageCenterBinder = (MessageCenter.MessageCenterBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMessageCenterBinder = null;
        }

    };

    /**
     * Rejects text that is empty or only whitespace, then saves the message and updates the Talk
     * in a single database call before handing it to the service. The talk's summary, last time
     * and zero unread count come from the outgoing message.
     */
    private void sendMessage() {
        ULog.d(TAG, "sendMessage");
        if (TextUtils.isEmpty(inputMessage.getText().toString())
                || TextUtils.isEmpty(inputMessage.getText().toString().trim())) {
            KShareUtil.showToast(KShareApplication.getInstance(), R.string.empty_sms);
            return;
        }

        if (flag_send_message) {
            // 有请求正在发送中
            Toaster.showShortAtCenter(this, getString(R.string.message_sending));
            return;
        }

        flag_send_message = true;

        Message message = new Message();
        message.setSummary(inputMessage.getText().toString());
        message.setToId(currentTalk.getId());
        message.setFromId(Session.getCurrentAccount().uid);
        // Status 1 marks a message as sent and waiting. A received ACK sets it to 0 and a failed
        // send sets it to -1.
        message.setStatus(1);

        currentTalk.setSummary(message.getSummary());
        currentTalk.setLastTime(message.getCreatedAt());
        currentTalk.setUnread(0);

        Boolean isSave = DBManager.getInstance(this).insertMessageAndUpdateTalk(message, currentTalk);
        ULog.d("DBManager", "isSave talk =" + isSave);

        // If the service is not bound yet, nothing is sent and the message stays at status 1. Only
        // a false result from the binder marks it -1 in memory and in the database.
        if (mMessageCenterBinder != null) {
            if (!mMessageCenterBinder.sendMessage(message.createLiveMessage())) {
                message.setStatus(-1);
                DBManager.getInstance(this).updateMessageStatus(String.valueOf(message.getId()), -1);
            }
        }

        // The message is appended to the end of the list, which is the newest position, and the
        // list scrolls to it.
        mAdapter.getList().add(message);
        mAdapter.notifyDataSetChanged();
        messageListView.setSelection(mAdapter.getCount() + 1);
        inputMessage.setText("");

        // 发送完消息才能再发
        flag_send_message = false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.head_back:
            KShareUtil.hideSoftInputFromActivity(this);
            // Marks the talk read before closing, as onBackPressed also does.
            DBManager.getInstance(this).markTalkRead(currentTalk.getId());
            finish();
            break;
        case R.id.room_message_send_btn:
            sendMessage();
            break;
        case R.id.room_message_gif:
            showAndHideEmojiDialog();
            break;
        // Tapping the text field closes the emoji panel and restores the emoji icon. Half a second
        // later it scrolls to the newest message.
        case R.id.room_message_input:
            if (emotion_grid_layout != null && mIconOrInput != null) {
                emotion_grid_layout.setVisibility(View.GONE);
                emotion_grid_layout.removeAllViews();
                mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageListView != null && mAdapter != null)
                            messageListView.setSelection(mAdapter.getCount() + 1);
                    }
                }, 500);
            }
            break;
        // The fail icon's tag holds the adapter position. It is checked against the list size
        // before the resend dialog opens.
        case R.id.sms_fail:
            int position = (Integer) v.getTag();
            if (position < mAdapter.getList().size()) {
                reSendFailMessageDialog(position);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Only the position is captured, and the message is read from the list when OK is pressed.
     * Cancel does nothing.
     */
    private void reSendFailMessageDialog(final int position) {
        MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment
                .createBuilder(this, getSupportFragmentManager()).setMessage(R.string.message_resend_title)
                .setNegativeButtonText(R.string.cancel).setPositiveButtonText(R.string.ok).show();
        dialog.setISimpleDialogListener(new ISimpleDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                Message message = (Message) mAdapter.getList().get(position);
                reSendFailMessage(message);
            }

            @Override
            public void onNegativeButtonClicked(int requestCode) {

            }
        });

    }

    /**
     * A resend reuses the same message id, with status 1 and a fresh creation time. An unbound
     * service counts as a failure and writes -1 to the database. Only the success branch refreshes
     * the list.
     */
    private void reSendFailMessage(Message message) {
        message.setStatus(1);
        message.setCreatedAt(new Date().getTime());
        // Without a bound service the resend is treated as failed.
        if (mMessageCenterBinder == null || !mMessageCenterBinder.sendMessage(message.createLiveMessage())) {
            message.setStatus(-1);
            DBManager.getInstance(this).updateMessageStatus(String.valueOf(message.getId()), -1);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the emoji panel. When the panel is hidden, it hides the keyboard, builds a new emoji
     * grid inside the panel and shows the keyboard icon. When the panel is showing, it hands off
     * to showInput, which reverses these steps.
     */
    private void showAndHideEmojiDialog() {
        if (emotion_grid_layout != null) {
            EmojiParser.getInstance();
            if (emotion_grid_layout.getVisibility() == View.GONE) {

                KShareUtil.hideSoftInputFromActivity(MessageActivity.this);
                emotion_grid_layout.setVisibility(View.VISIBLE);
                mIconOrInput.setImageResource(R.drawable.room_message_icon_input);
                final List<Integer> itemLists = Arrays.asList(EmojiParser.DEFAULT_EMOJI_RES_IDS);
                HorizontalScrollViewGridView scrollViewGridView = new HorizontalScrollViewGridView(MessageActivity.this,
                        itemLists);
                View view = scrollViewGridView.show(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Maps the tapped grid item back to its index in DEFAULT_EMOJI_RES_IDS and
                        // uses the same index in mEmojiTexts. Indexes outside that array are
                        // ignored. The spanned emoji text is inserted at the cursor.
                        int pos = itemLists.indexOf(parent.getAdapter().getItem(position));
                        if (pos >= 0 && pos < EmojiParser.mEmojiTexts.length) {
                            String content = EmojiParser.mEmojiTexts[pos];
                            CharSequence ss = EmojiParser.getInstance().addEmojiSpans(content, MessageActivity.this);
                            if (inputMessage != null) {
                                inputMessage.getText().insert(inputMessage.getSelectionStart(), ss);
                            }
                        }
                    }

                });
                emotion_grid_layout.addView(view);

            } else {
                showInput();
            }
        }
    }

    /**
     * Gives focus back to the text field, opens the keyboard, and clears the emoji panel's views
     * so it is rebuilt the next time it opens.
     */
    private void showInput() {
        inputMessage.setFocusable(true);
        inputMessage.requestFocus();
        inputMessage.setFocusableInTouchMode(true);
        KShareUtil.showSoftInputFromActivity(this, inputMessage);

        emotion_grid_layout.setVisibility(View.GONE);
        emotion_grid_layout.removeAllViews();

        if (mIconOrInput != null) {
            mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
        }
    }

    /**
     * Long-pressing either message text view opens the copy/delete/resend menu for the message at
     * the tag's position. Returning true consumes the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
        case R.id.sms_TextView01:
        case R.id.sms_TextView02:
            int position = (Integer) v.getTag();
            if (position < mAdapter.getCount()) {
                Message message = (Message) mAdapter.getItem(position);
                showDeleteItemClick(message);
            }
            break;
        }
        return true;
    }

    /**
     * Messages with status -1 get a different menu array from the rest. The chosen index maps 0 to
     * copy, 1 to delete and 2 to resend.
     */
    private void showDeleteItemClick(final Message message) {
        String[] items;
        if (message.getStatus() == -1) {
            items = getResources().getStringArray(R.array.message_click_item_1);
        } else {
            items = getResources().getStringArray(R.array.message_click_item);
        }

        FavoriteCharacterDialogFragment.show(this, currentTalk.getName(), items, new IFavoriteCharacterDialogListener() {
            @Override
            public void onListItemSelected(String value, int number) {
                switch (number) {
                case 0:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(message.getSummary());
                    Toaster.showShort(MessageActivity.this, "已经复制到剪贴板了！");
                    break;
                case 1:
                    deleteMessage(message);
                    break;
                case 2:
                    reSendFailMessage(message);
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * The database row is deleted first, and the adapter changes only if that succeeds. Afterwards
     * a posted task takes the talk's summary and last time from the newest remaining message. If
     * none remain, the summary is cleared and the last time is left as it was.
     */
    private void deleteMessage(Message message) {
        boolean isDelSuccess = DBManager.getInstance(this).deleteMessage(message.getId());
        if (isDelSuccess) {

            mAdapter.removeItem(message, true);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Message msg = DBManager.getInstance(MessageActivity.this).getLastMessage(currentTalk.getId(), false);// 会话列表刷新
                    if (msg == null) {
                        currentTalk.setSummary("");
                    } else {
                        currentTalk.setSummary(msg.getSummary());
                        currentTalk.setLastTime(msg.getCreatedAt());
                    }
                    DBManager.getInstance(MessageActivity.this).saveTalk(currentTalk);
                }
            });

        } else {
            Toaster.showLong(MessageActivity.this, getString(R.string.delete_weibo_fail));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends the update_notifymessage_broadcast action, then unregisters the receiver and unbinds
     * the service, both before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Intent updateNotifyMessage = new Intent();
        updateNotifyMessage.setAction("update_notifymessage_broadcast");
        sendBroadcast(updateNotifyMessage);

        // 反注册service
        unregisterMessageCenterReceiver(this);
        this.unbindService(mServiceConnection);

        super.onDestroy();
    }

    /**
     * The first back press only closes an open emoji panel. A back press with the panel closed
     * marks the talk read and leaves.
     */
    @Override
    public void onBackPressed() {
        if (emotion_grid_layout != null && emotion_grid_layout.getVisibility() == View.VISIBLE && mIconOrInput != null) {
            emotion_grid_layout.setVisibility(View.GONE);
            emotion_grid_layout.removeAllViews();
            mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);

        } else {
            DBManager.getInstance(this).markTalkRead(currentTalk.getId());
            super.onBackPressed();

        }
    }

    @Override
    public void onPullDownToRefresh() {
        loadDate(false);
    }

    @Override
    public void onPullUpToRefresh() {

    }

    /**
     * Counts each string as its length plus StringUtil.getChineseCount, for both the existing text
     * and the insertion. If the total goes over MAX_EN, the whole insertion is dropped, not
     * trimmed. For example, with an existing total of 398 and a paste worth 3, 401 > 400, so the
     * paste becomes "" and a toast is shown.
     */
    private class NameLengthFilter implements InputFilter {
        int MAX_EN;

        public NameLengthFilter(int mAX_EN) {
            MAX_EN = mAX_EN;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 汉字按两个字符计算
            int destCount = dest.toString().length() + StringUtil.getChineseCount(dest.toString());
            int sourceCount = source.toString().length() + StringUtil.getChineseCount(source.toString());

            if (destCount + sourceCount > MAX_EN) {
                Toaster.showLong(MessageActivity.this, "超过字符数量限制");
                source = "";
            }
            return source;
        }
    }

    /**
     * ******************************* MessageCenter相关************************************
     */
    private MessageCenterReceiver mMessageCenterReceiver = null;

    /**
     * Replaces any existing receiver with a new one that listens only for the private
     * MessageCenter action.
     */
    public void registerMessageCenterReceiver(Context activity) {
        if (null != mMessageCenterReceiver) {
            unregisterUpdateUIReceiver(activity);
        }

        mMessageCenterReceiver = new MessageCenterReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(MessageCenterAction.MessageCenter_Private.getValue());

        activity.registerReceiver(mMessageCenterReceiver, filter);
    }

    /**
     * The field is cleared after unregistering, so a second call does nothing.
     */
    public void unregisterMessageCenterReceiver(Context activity) {
        if (null != mMessageCenterReceiver) {
            activity.unregisterReceiver(mMessageCenterReceiver);
            mMessageCenterReceiver = null;
        }
    }

    private class MessageCenterReceiver extends BroadcastReceiver {

        /**
         * Reads an optional serialized error and an optional message payload from the extras and
         * logs them. Only the MessageCenter_Private action is passed on to processSocketMessage.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MessageCenterAction type = MessageCenterAction.createCenterAction(action);
            SocketMessage.MessageError error = null;
            SocketMessage message = null;
            if (intent.hasExtra("extend_error")) {
                error = (SocketMessage.MessageError) intent.getSerializableExtra("extend_error");
            }
            if (intent.hasExtra("extends")) {
                message = SocketMessage.createMessage(intent.getStringExtra("extends"), null);
            }
            if (null != message) {
                ULog.d(TAG, "messageCenterReceiver: message: " + message.getSocketMessageValue());
            }
            if (null != error) {
                ULog.d(TAG, "messageCenterReceiver: error: " + error.getErrorString() + "; code: " + error.getError()
                        + "; type: " + type);
            }
            switch (type) {
            case MessageCenter_Private:
                processSocketMessage(message);
                break;
            }
        }
    }

    /**
     * Drops messages that lack a parse result or key, and messages that carry a nonzero error
     * code. Only Message_STalk is handled. For it, the flag decides between a delivery
     * acknowledgement and an incoming chat message.
     */
    private void processSocketMessage(SocketMessage message) {

        if (null == message || null == message.mResult || null == message.mResult.mParseResult
                || null == message.mResult.mParseResult.mKey) {
            ULog.d(TAG, "message type error");
            return;
        }

        if (null != message.mError && message.mError.getError() != 0) {
            return;
        }

        ULog.d(TAG, "processSocketMessage: " + message.getSocketMessageValue());

        // 私信处理
        switch (message.mResult.mParseResult.mKey) {
        case Message_STalk:
            ChatMessage chat = (ChatMessage) message.mResult.mParseResult;
            switch (message.mResult.mParseResult.mFlag) {
            case Message_ACK:
                ULog.d(TAG, "message ack for " + chat.mMessageId);
                // Scans from the newest message backwards, because an ACK usually belongs to a
                // recent send. The first message whose id matches mMessageId, ignoring case, gets
                // status 0 and the scan stops there.
                synchronized (mAdapter) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        // 获取数据，从最新数据开始
                        Message msg = (Message) mAdapter.getItem(mAdapter.getCount() - 1 - i);
                        if (!TextUtils.isEmpty(chat.mMessageId)
                                && chat.mMessageId.equalsIgnoreCase(msg.getId() + "")) {
                            msg.setStatus(0);// 成功
                            mAdapter.notifyDataSetChanged();
                            ULog.d(TAG, "i =" + i);
                            break;
                        }
                    }
                }
                break;
            case Message_Broadcast:
            case Message_Normal:
            case Message_Server:
                ULog.d(TAG, "revice message for " + chat.mMessage);
                // Messages from any other peer are ignored here. A matching one is appended and
                // scrolled into view, and the session's unread count is lowered by one but not
                // below zero: 0 becomes -1 and is reset to 0.
                if (null != chat.mFrom && currentTalk.getId().equalsIgnoreCase(chat.mFrom.mUid)) {
                    Message msg = Message.createMessage(chat);
                    mAdapter.addItem(msg, true);
                    messageListView.setSelection(mAdapter.getCount() + 1);
                    Session.getSharedSession().getNotifyNum().notifyMessage--;
                    if (Session.getSharedSession().getNotifyNum().notifyMessage < 0) {
                        Session.getSharedSession().getNotifyNum().notifyMessage = 0;
                    }
                }
                break;
            default:
                break;
            }
            break;
        }
    }
}
