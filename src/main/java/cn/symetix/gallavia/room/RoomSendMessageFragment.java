/*
 * Lets the user type a chat message and send it into a live room through a SocketRouter, either
 * publicly or as a secret message, optionally aimed at one user. The router, target user, room and
 * secret flag come only from the constructors. onCreateView inflates the layout and sets up the
 * input box with a 300-character cap and a hint naming the target. Each resume focuses the box,
 * shows the keyboard and asks a hosting SimpleLiveRoomActivity to show its message area, and each
 * pause asks it to hide it again. Sending needs an active router and non-blank text, and clears
 * the box afterwards.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;

@SuppressLint("ValidFragment")
public class RoomSendMessageFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "RoomSendMessageFragment";

    private EditText inputMessage;

    private View emotion_grid_layout;

    private View inputMessageLayout;

    private SocketRouter mRouter = null;

    private User mUser = null;

    private Room mRoom = null;
    
    private boolean mSecret = false;
    
    private ImageView mIconOrInput = null;

    private static String LAST_MESSAGE = "";

    public RoomSendMessageFragment() {
    }

    /**
     * These values live only in fields; an instance made through the empty constructor keeps them
     * null, and sendMessage then does nothing because mRouter is null.
     */
    public RoomSendMessageFragment(SocketRouter router, User user, Room room) {
        mRouter = router;
        mUser = user;
        mRoom = room;
    }
    
    /**
     * isSecret picks the Chat_Secret message type in sendMessage and the whispered form of the
     * hint.
     */
    public RoomSendMessageFragment(SocketRouter router, User user, Room room, boolean isSecret) {
        mRouter = router;
        mUser = user;
        mRoom = room;
        mSecret = isSecret;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ULog.d(TAG, "onCreateView");
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_roomsendmessage_view, null);
        initView(layout);
        initData();
        return layout;
    }
    
    private void showInput(){
        // Focus is requested before asking for the soft keyboard, which opens for the focused
        // view.
        inputMessage.setFocusable(true); 
        inputMessage.requestFocus(); 
        inputMessage.setFocusableInTouchMode(true); 
        KShareUtil.showSoftInput(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ULog.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets up the message input layout and its hint.
     */
    private void initSendMessageLayout(ViewGroup view) {
        inputMessageLayout = view.findViewById(R.id.room_inputmessage_layout);
        inputMessage = (EditText) view.findViewById(R.id.room_message_input);
        // Caps the typed text at 300 characters; the filter cuts off anything longer.
        InputFilter[] filters = {new InputFilter.LengthFilter(300)};
        inputMessage.setFilters(filters);
        
        mIconOrInput = (ImageView)view.findViewById(R.id.room_message_gif);
        view.findViewById(R.id.room_message_gif).setOnClickListener(this);
        view.findViewById(R.id.room_message_send_btn).setOnClickListener(this);
        view.findViewById(R.id.room_sendmessage_layout).setOnClickListener(this);
        inputMessageLayout.setVisibility(View.VISIBLE);

        emotion_grid_layout = view.findViewById(R.id.emotion_grid_layout);
        // The emoji grid starts hidden, leaving only the text row visible.
        emotion_grid_layout.setVisibility(View.GONE);
        // The hint names the target; e.g. full name "X" gives "（悄悄地）@X" when secret and "@ X: "
        // otherwise, and with no target user it is empty.
        if (mUser != null) {
            if (mSecret)
                inputMessage.setHint("（悄悄地）@" + mUser.getFullName());
            else 
            	inputMessage.setHint("@ " + mUser.getFullName() + ": ");
        } else {
        	inputMessage.setHint("");
        }
    }

    private void initView(ViewGroup view) {
        initSendMessageLayout(view);
    }

    private void initData() {
        inputMessage.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        ULog.d(TAG, "onResume");
        super.onResume();
       
        // Runs on every resume, so returning to this fragment reopens the keyboard.
        showInput();
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof SimpleLiveRoomActivity) {
            SimpleLiveRoomActivity infoActivity = (SimpleLiveRoomActivity) activity;
            // Paired with onPause below, which passes false, so the activity's message area is
            // shown only while this fragment is resumed.
            infoActivity.showOrHideMessage(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof SimpleLiveRoomActivity) {
            SimpleLiveRoomActivity infoActivity = (SimpleLiveRoomActivity) activity;
            infoActivity.showOrHideMessage(false);
        }
    }

    @Override
    public boolean onBackPressed() {
    	// Pops only this fragment and reports the back press as handled; unlike closeFragment it
    	// does not hide the keyboard first.
    	KShareUtil.pop(this);
        return true;
    }

    private void sendMessage() {
        // With no input view, no router or an inactive router, the tap is silently ignored and the
        // text stays in the box.
        if (inputMessage != null && mRouter != null && mRouter.isActive()) {
            // Whitespace-only text counts as empty and only shows a toast.
            if (TextUtils.isEmpty(inputMessage.getText().toString()) || TextUtils.isEmpty(inputMessage.getText().toString().trim())) {
                KShareUtil.showToast(KShareApplication.getInstance(), R.string.empty_sms);
            } else {
                // The trimmed text is sent, while the log line records it untrimmed.
                String message = inputMessage.getText().toString().trim();
                ULog.d("SocketRouter", "sendMessage: " + inputMessage.getText().toString());
                ChatMessage chatMessage = null;
                if(mSecret) {
                	chatMessage = new ChatMessage(ChatMessage.ChatType.Chat_Secret, mRoom);
                }else{
                	chatMessage = new ChatMessage(ChatMessage.ChatType.Chat_Public, mRoom);
                }
                if (mUser != null) {
                    // A target uid is set only when a user was given.
                    chatMessage.mToUid = mUser.mUid;
                }
                chatMessage.mMessage = message;
                mRouter.sendMessage(chatMessage.getSocketMessage(), false);
                // Cleared only after the message was handed to the router.
                inputMessage.setText("");
            }
        }
    }

    public void closeFragment() {
        // Hides the keyboard before popping so it does not stay open once the fragment is gone.
        KShareUtil.hideSoftInputFromActivity(getActivity());
        KShareUtil.pop(this);
    }
    
    private void showAndHideEmojiDialog(int visibility) {
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the area around the input closes this fragment.
            case R.id.room_sendmessage_layout:{
                closeFragment();
                break;
            } 
            case R.id.room_message_gif:{
                showAndHideEmojiDialog(emotion_grid_layout.getVisibility());
                break;
            }
            case R.id.room_message_input:{
                showAndHideEmojiDialog(View.VISIBLE);
                break;
            }
            case R.id.room_message_send_btn: {
                sendMessage();
                break;
            }
            default:
                break;
        }
    }
}
