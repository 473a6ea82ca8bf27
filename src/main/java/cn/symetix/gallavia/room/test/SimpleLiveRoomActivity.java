/*
 * Runs one live room screen. initRoom fetches room info, RoomInfoListener then fetches the live
 * config, and mLiveConfigListener starts ConnectRoomTask, which opens a SocketRouter and sends
 * login and join. Every socket result is posted to mHandler. On the main thread it is filtered by
 * checkMessage and passed to a LiveMessageProcess subclass, chosen by message key and called by
 * message flag. Taking the mic follows a fixed order: reqMic, an OpenMic reply, a 15-second
 * confirmation dialog, a Media or MultiMedia reply, then upMic or MultiUpMic with a heartbeat
 * timer, until downMic tears it down. Static fields (mRoom, mMicUser, mConfig and both
 * controllers) are shared with the static helper queries and are replaced on every onCreate.
 */
package cn.symetix.gallavia.room.test;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiParser;
import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.messagecenter.MessageCenterAction;
import cn.symetix.gallavia.pay.HorizontalScrollViewGridView;
import cn.symetix.gallavia.room.DialogPkResults;
import cn.symetix.gallavia.room.LiveDialogUtil;
import cn.symetix.gallavia.room.PrivateSessionFragment;
import cn.symetix.gallavia.room.PrivateSessionFragment.ListViewOnTouch;
import cn.symetix.gallavia.room.RoomGiftSendFragment;
import cn.symetix.gallavia.room.RoomMessgeAdapter;
import cn.symetix.gallavia.room.RoomMessgeAdapter.OnRoomMessageClickListener;
import cn.symetix.gallavia.room.SendGiftMessageFragment;
import cn.symetix.gallavia.room.SessionFragmentAdapter;
import cn.symetix.gallavia.room.SocketRouter;
import cn.symetix.gallavia.room.SocketRouter.OnSocketRouterListener;
import cn.symetix.gallavia.room.TableUserListFragment;
import cn.symetix.gallavia.room.UserListFragment;
import cn.symetix.gallavia.room.gift.GiftUtils;
import cn.symetix.gallavia.room.gift.SendGiftDialog;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.ChatMessage.ChatSource;
import cn.symetix.gallavia.room.message.ClubMessage;
import cn.symetix.gallavia.room.message.ContextError;
import cn.symetix.gallavia.room.message.GiftMessage;
import cn.symetix.gallavia.room.message.LiveMessage;
import cn.symetix.gallavia.room.message.LiveMessage.Message_Flag;
import cn.symetix.gallavia.room.message.MessageKey;
import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.MicMessage.CannelMicAction;
import cn.symetix.gallavia.room.message.MicMessage.MicType;
import cn.symetix.gallavia.room.message.Rtmp;
import cn.symetix.gallavia.room.message.Rtmp.RtmpUrls;
import cn.symetix.gallavia.room.message.SimpleMessage;
import cn.symetix.gallavia.room.message.SimpleMessage.ACKType;
import cn.symetix.gallavia.room.message.SimpleMessage.SimpleType;
import cn.symetix.gallavia.room.message.SocketMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.LiveController.LiveControllerType;
import cn.symetix.gallavia.room.test.LiveObject.LiveObjectType;
import cn.symetix.gallavia.room.test.LiveObjectController.LiveObjectIndex;
import cn.symetix.gallavia.room.test.LiveRecorderFilter.FilterType;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.LocalSongUtils;
import cn.symetix.gallavia.utils.NotificationUtils;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.Gift.GiftType;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.GiftList.GiftListType;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.Room.RoomClass;
import com.garretra.kshare.requestobjs.RoomRank;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.SimpleUserList;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.AudioNode.InterruptAction;
import com.garretra.songstudio.LiveSongStudio.SongStudioMod;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleLiveRoomActivity extends BaseFragmentActivity implements OnSocketRouterListener, ISimpleDialogListener
{
    private static final int ANI_UPDATE_UI = 3;
    /**
     * Handler "what" codes. OnMessageReceived and OnSocketError post the literals 1 and 2, which
     * equal MESSAGE and ERROR, and handleMessage dispatches on these constants.
     */
    private static final int MESSAGE = 1;

    private static final int ERROR = 2;

    /**
     * Public because SendMessageToHandle forwards only this code; any other "what" passed to it is
     * dropped.
     */
    public static final int Event = 4;

    /**
     * Request codes for MyDialogFragment dialogs; onPositiveButtonClicked and
     * onNegativeButtonClicked switch on them to decide between finishing, reconnecting or doing
     * nothing.
     */
    protected static final int DIALOG_EXIT_CODE = 101;
    protected static final int DIALOG_MUTED_CODE = 102;
    protected static final int DIALOG_NET_ERROR_CODE = 103;

    /**
     * Intent extra key for the Serializable Room that the launch methods write and initRoom reads
     * back.
     */
    public static final String ROOM = "room";

    /**
     * Action listened for by GetMicNotifyReceiver; the intent carries a Serializable "song" and a
     * "media" string extra.
     */
    public static final String GET_MIC_NOTIFY_BROADCAST = "get_mic_notify_broadcast";

    /**
     * Pager adapter built in initData; its page count decides how many message adapters
     * initMessageAdapters creates.
     */
    private SessionFragmentAdapter mAdapter;
    /**
     * Static so the static helpers (isAdminUser, canDoConnectMic and the rest) can read it without
     * an instance; it is overwritten by RoomInfoListener, showRoomInfo, and the Join and Leave
     * processors.
     */
    public static Room       mRoom     = null;
    private static Room      mHanHuaRoomInfo     = null;
    /**
     * Static live-server config; it supplies addr, port and livesig for connecting and joining,
     * and giftMode for choosing which gift view animates.
     */
    public static LiveConfig mConfig   = null;
    /**
     * Club relation object, created lazily by showRoomInfo for club rooms and refreshed on account
     * switch or club messages about the current user.
     */
    public Club              mGetRelation = null;
    /**
     * Performer in the primary slot. ChangeMicMessage, MediaMessage and showRoomInfo set it; it is
     * the default private-chat and gift target.
     */
    public static User       mMicUser  = null;
    /**
     * Pending club-application count for the menu badge; FamilyMessage APPLY events and
     * mApplyRequestListener add to it.
     */
    public static int        mClubUserApply = 0;
    /**
     * Mic id and multi-mic flag of the most recent confirmation dialog; callDownMic reuses them to
     * cancel the right mic later.
     */
    private String mMid;
    private boolean mIsmulti;

    /**
     * Non-null only while registered; register and unregister both check it so neither runs twice.
     */
    private GetMicNotifyReceiver  mGetMicNotifyReceiver;

    private MessageCenterReceiver mMessageCenterReceiver = null;

    /**
     * Static so isOnMic and isVideoOpen can answer from anywhere; initUI creates both before any
     * message can reach them.
     */
    private static LiveObjectController mLiveObjectController = null;
    private static LiveController mController = null;

    /**
     * Account seen at the previous onResume; onResume compares uids to detect a login switch while
     * the room was in the background.
     */
    private Account mUser = null;

    private FrameLayout mHeadVideoView = null;
    private FrameLayout mRightVideoView = null;
    private ViewGroup mLiveControlLayout = null;
    private ViewGroup mLiveGiftLayout = null;

    /**
     * One adapter per pager page, indexed like the pages. Page 0 gets room-wide events, page 1
     * private talk, and page 2 gift records, as addMessageToAdapter's callers route them.
     */
    private List<ArrayListAdapter<LiveMessage>> liveMessageAdapters = new ArrayList<ArrayListAdapter<LiveMessage>>();
    /**
     * Publish URLs from an OpenMic reply; upMic reads them after the Media ACK to start recording
     * in the primary slot.
     */
    private Rtmp    mPubRtmp = null;
    /**
     * Playback URL for the primary performer, taken from the first Join ACK URL or a ChangeMic
     * message and opened by openMediaPlayer at position 0.
     */
    private RtmpUrls mAudRtmpUrl = null;
    /**
     * Right-slot counterparts, used for multi-mic: publish data from MultiOpenMic and the playback
     * URL from the second Join URL or MultiChangeMic.
     */
    private Rtmp    mRightPubRtmp = null;
    private RtmpUrls mRightAudRtmpUrl = null;
    private User    mPubUser = null;
    private User    mRightPubUser = null;

    /**
     * User shown in the secondary slot, set by MultiChangeMicMessage and cleared when a MultiMedia
     * reply is not an Accept.
     */
    private User    mMicRightUser = null;

    /**
     * Four radio buttons mirroring the four pager pages; child index equals page index everywhere
     * in this class.
     */
    private RadioGroup groupHead;

    /**
     * Unread badge counters: mLeftNum for page 0, mMidNum for page 1 and mRightNum for incoming
     * gifts; each is zeroed when its tab is opened.
     */
    private int mLeftNum = 0,mMidNum = 0,mRightNum = 0;
    private LiveGiftView mGiftView = null;
    private LiveCenterGiftView mCenterGiftView = null;

    /**
     * Non-null while the matching dialog is up; showNetError and showRoomMuted check them so the
     * two dialogs never stack.
     */
    MyDialogFragment netErrorDialog = null;
    MyDialogFragment mutedDialog = null;

    /**
     * Counts password prompts; from the second prompt on, a wrong-password toast is shown before
     * the dialog.
     */
    private int passwordShowNum = 0;
    
    /**
     * Media type and song passed to launch; when both are present, the Join ACK immediately
     * requests the mic with them.
     */
    public String mMedia;
    private Song song;
    /**
     * Room-specific gifts copied from room info; the first entry is handed to
     * SendGiftMessageFragment, and an empty list hides that button.
     */
    public List<Gift> mHanHua = new ArrayList<Gift>();
    
    /**
     * Song remembered by isUpMicDialog; MediaMessage's ACK passes it to upMic in rooms that are
     * not Show rooms.
     */
    private Song mMicSong = null;
    
    /**
     * Songs this user has queued with reqMic; OpenMicMessage searches and removes the match when
     * the server opens the mic.
     */
    public ArrayList<Song> upMicSongList;

    /**
     * Held only between onResume and onPause so the screen stays bright while the room is in the
     * foreground.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Last recorder user; processRecorderUser stops replacing it once it holds the current
     * account.
     */
    private User     mRecorderUser = null;
    
    /**
     * Seconds left in the public-chat cooldown; mUpdateTimeTask counts it down once per second.
     */
    public int sendTimeInterval;

    private View gridView;

    /**
     * Shortcut with no song, media or flags; the activity then just joins the room without
     * requesting the mic.
     */
    public static void launch(Context c, Room room)
    {
        launch(c, room, null, null);
    }

    /**
     * Variant that adds Intent flags but carries no song or media extras.
     */
    public static void launch(Context c, Room room, int flags)
    {
        // 进入直播间前暂停播放并取消播放通知
        KShareApplication.getInstance().getPlayerEngineInterface().pause();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(667667);
        // A null room is allowed; initRoom then falls back to a Room whose rid is "2".
        Intent intent = new Intent(c, SimpleLiveRoomActivity.class);
        if (room != null)
        {
            intent.putExtra(ROOM, room);
        }
        intent.addFlags(flags);
        c.startActivity(intent);
    }

    /**
     * Both song and media are optional, but JoinMessage's ACK only auto-requests the mic when both
     * arrive non-null.
     */
    public static void launch(Context c, Room room, Song song, String mMedia)
    {
        // 进入直播间前暂停播放并取消播放通知
        KShareApplication.getInstance().getPlayerEngineInterface().pause();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(667667);
        Intent intent = new Intent(c, SimpleLiveRoomActivity.class);
        if (room != null)
        {
            intent.putExtra(ROOM, room);
        }
        if (mMedia != null)
        {
            intent.putExtra("mMedia", mMedia);
        }
        if (song != null)
        {
            // The cast selects the Serializable overload of putExtra so initRoom can read it with
            // getSerializableExtra.
            intent.putExtra("song", (Serializable) song);
        }
        c.startActivity(intent);
    }

    /**
     * Returns false until initUI has created the controller.
     */
    public static boolean isVideoOpen()
    {
        return mController != null ? mController.isVideoOpen():false;
    }

    /**
     * True only in a Show-class room where the current account is the performer;
     * MultiReqMicMessage uses it to decide whether to count incoming connect-mic requests.
     */
    public static boolean canDoConnectMic()
    {
        return mRoom != null && mMicUser != null && mRoom.mClass == RoomClass.Show
                && mMicUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid);
    }

    /**
     * With showown false, vice admins also qualify; with true, only the owner does. Example: a
     * vice admin gets true for (uid, false) but false for (uid, true).
     */
    public static boolean isAdminUser(String uid, boolean showown)
    {
        boolean ret = isAdminUser(uid);
        // Vice-admin lookup runs only when the owner check failed and showown is false.
        if(!ret && !showown)
        {
            ret = mRoom != null?mRoom.isViceAdmin(uid):false;
        }
        return ret;
    }

    /**
     * False while no room is loaded.
     */
    public static boolean isVipUser(String uid)
    {
        return mRoom != null?mRoom.isVip(uid):false;
    }

    public static boolean isViceUser(String uid)
    {
        return mRoom != null?mRoom.isViceAdmin(uid):false;
    }

    /**
     * Owner test by case-insensitive uid match; false whenever the room, the uid, the owner or the
     * owner's uid is missing.
     */
    public static boolean isAdminUser(String uid)
    {
        return mRoom != null && uid != null && mRoom.owner != null && !TextUtils.isEmpty(mRoom.owner.mUid) && mRoom.owner.mUid.equalsIgnoreCase(uid);
    }

    /**
     * "On mic" means the object controller holds a recorder, in either slot.
     */
    public static boolean isOnMic()
    {
        return mLiveObjectController != null ? mLiveObjectController.haveRecorder():false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // App-wide data is loaded before super.onCreate so fragments restored by the superclass
        // find it ready.
        if (!KShareApplication.getInstance().isInitData)
        {
        	KShareApplication.getInstance().initData();
        }

        // Layout must be set before initRoom, initUI and initData look up views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_sample);

        // Must run before initData: SessionFragmentAdapter and GiftList both read mRoom, which
        // initRoom guarantees is non-null.
        initRoom();

        // initUI must come before initData, which sets the adapter on mPager and passes
        // mCenterGiftView, both created here.
        initUI();
        initData();

        // Receivers are registered last, after the views and controllers their callbacks use
        // exist.
        registerGetMicReceiver(this);

        registerPhoneStatReceiver();

        registerMessageCenterReceiver(this);
    }

    /**
     * Registers for the MessageCenter_Private action only; MessageCenterReceiver hands matching
     * intents to processMessageCenterMessage.
     */
    public void registerMessageCenterReceiver(Context context)
    {
        // A receiver already held is dropped before a new one is created.
        if (mMessageCenterReceiver != null)
        {
            unregisterUpdateUIReceiver(context);
        }
        mMessageCenterReceiver = new MessageCenterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageCenterAction.MessageCenter_Private.getValue());
        context.registerReceiver(mMessageCenterReceiver, filter);
    }

    /**
     * Safe to call repeatedly: the field is nulled after the first unregister.
     */
    public void unregisterMessageCenterReceiver(Context context)
    {
        if (mMessageCenterReceiver != null)
        {
            context.unregisterReceiver(mMessageCenterReceiver);
            mMessageCenterReceiver = null;
        }
    }

    public PhoneStatReceiver mPhoneStatReceiver;
    
    /**
     * Listens for PHONE_STATE at the highest priority; PhoneStatReceiver finishes the activity
     * when a call rings.
     */
    public void registerPhoneStatReceiver()
    {
        mPhoneStatReceiver = new PhoneStatReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        // 优先级，越大越高
        intentFilter.setPriority(Integer.MAX_VALUE);

        // Registered on the activity itself, so unregisterPhoneStatReceiver must use the same
        // context.
        registerReceiver(mPhoneStatReceiver, intentFilter);
    }

    /**
     * The null check makes a second call a no-op.
     */
    public void unregisterPhoneStatReceiver()
    {
        if (mPhoneStatReceiver != null)
        {
            unregisterReceiver(mPhoneStatReceiver);
            mPhoneStatReceiver = null;
        }
    }

    /*
     * 下麦、断开连接、注销receivers并释放直播资源
     */
    @Override
    public void onDestroy()
    {
        // Teardown order: leave the mic locally, remove all players, close the socket, stop the
        // heartbeat, then drop receivers.
        super.onDestroy();
        // The no-argument downMic passes sendMessage false, so no cancel-mic message goes to the
        // server here; it only closes the recorder and resets the controller.
        downMic();
        // Removes both primary and secondary live objects, stopping any remaining playback.
        mLiveObjectController.removeAll();

        // Router is disconnected and nulled so later sends through it are skipped.
        if (mRouter != null)
        {
            mRouter.disconnect();
            mRouter = null;
        }

        // Also called inside downMic; the second call finds the timer null and does nothing.
        stopHeartBeat();
        unregisterGetMicReceiver(this);

        unregisterPhoneStatReceiver();

        // Application-level teardown runs before the process is killed at the end of this method.
        KShareApplication.getInstance().onDestroy();

        // The flag read here records whether the main screen is running; when it is false, the
        // main tab activity is launched so the user does not land outside the app.
        if (!PreferencesUtils.loadPrefBoolean(this, MainTabHostActivity.APLICATION_RUNNING, false))
        {
            // 如果不是从首页进入的直播间，直接退出直播间时，需要从新启动一个首页
            MainTabHostActivity.launch(this);
        }

        // Clears the room notification before the process is killed.
        NotificationUtils.cancelNotifcation(this);
        // Must stay last: nothing after it in this method would run.
        CommonUtil.killProcess(this);
    }

    /**
     * Receives SocketRouter callbacks and re-posts them to mHandler, so all parsing and UI work
     * happens on the thread that created the activity.
     */
    @Override
    public void OnMessageReceived(SocketMessage msg)
    {
    	if(msg != null)
    	{
    		// Arrival time is copied into the parsed message's mBegin later in
    		// processSocketMessage.
    		msg.mBeginTime = System.currentTimeMillis();
    		// A non-zero error code goes to the ERROR path (2); everything else goes to MESSAGE
    		// (1).
    		if(msg.mError != null && msg.mError.getError() != 0)
    			Message.obtain(mHandler, 2, msg).sendToTarget();
    		else
    			Message.obtain(mHandler, 1, msg).sendToTarget();
    	}
    }
    
    /**
     * Network-layer errors always take the ERROR path.
     */
    @Override
    public void OnSocketError(SocketMessage msg)
    {
    	// Null messages are dropped, as in OnMessageReceived.
    	if(msg != null)
    			Message.obtain(mHandler, 2, msg).sendToTarget();
    }
    
    /*
     * message分为MESSAGE和ERROR，MESSAGE发送的是丛服务器返回的消息
     * ERROR 发送的是经过网络层封装的error
     */
    @SuppressLint({ "NewApi", "HandlerLeak" })
    private Handler mHandler = new Handler()
    {
        
        // Dispatches the three payload kinds; an object of any other type is ignored.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Every case checks the payload type with instanceof before casting, so a mismatched
            // obj is skipped.
            switch (msg.what)
            {
                case MESSAGE:
                    if(msg.obj instanceof SocketMessage)
                    {
                        SocketMessage msg2 = (SocketMessage)msg.obj;
                        processSocketMessage(msg2);
                    }
                    break;
                case ERROR:
                    // ERROR messages are handled only when they carry an error object.
                    if(msg.obj instanceof SocketMessage)
                    {
                        SocketMessage msg2 = (SocketMessage)msg.obj;
                        // Without an error object there is nothing to show, so the message is
                        // dropped.
                        if(msg2.mError != null)
                            processErrorSocketMessage((SocketMessage) msg2);
                    }
                    break;
                case Event:
                    if (msg.obj != null && msg.obj instanceof EventMessage)
                    {
                        EventMessage msg2 = (EventMessage)msg.obj;
                        processEventMessage(msg2);
                    }
                    break;
            }
        }
    };
    
    /**
     * Entry point for other views to post EventMessages; only the Event code is forwarded.
     */
    public void SendMessageToHandle(int what, Object obj)
    {
        ULog.d("SocketRouter", "sendmessage to handle what: " + what + "; obj: " + obj);
        if (obj == null) return;
        switch (what)
        {
            case Event:

                Message.obtain(mHandler, Event, obj).sendToTarget();

                break;
        }
    }

    /**
     * Releases the wake lock as soon as the room leaves the foreground; onResume reacquires it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Nulling the field lets onResume create a fresh lock.
        if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Acquires a bright-screen wake lock once per resume; the null check stops a second acquire.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onResume()
    {
        super.onResume();
        // The lock is created only when none is held.
        if (mWakeLock == null)
        {
            PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
            mWakeLock.acquire();
        }

    	// Refresh the account while the session is still anonymous.
    	if(Session.getCurrentAccount().isAnonymous())
    	{
    		// Refreshes the account when the session is anonymous, so a login finished on another
    		// screen shows up.
    		Session.getSharedSession().updateAccount();
    	}

        // Current account after the possible refresh.
        Account current = Session.getCurrentAccount();

        // First resume: there is nothing to compare yet, so the current account becomes the
        // baseline.
        if (mUser == null)
        {
            mUser = current;
        }

        // Example: the user entered anonymously, logged in as another uid elsewhere, and came
        // back. The uids differ, so the live config and club relation are reloaded for the new
        // identity.
        if (!current.uid.equalsIgnoreCase(mUser.uid))
        {
            if (mConfig != null)
            {
            	mConfig.getLiveConfig();
            }
            if (mGetRelation != null)
            {
            	mGetRelation.getRelation();
            }
        }
        // Baseline for the next resume.
        mUser = current;
        ULog.d(TAG, "onResume");
        NotificationUtils.cancelNotifcation(this);
    }

    /**
     * Positive buttons of this activity's dialogs: exit and muted finish the room, and net error
     * retries the connection.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode)
    {
        // Dialog Confirm.
        switch (requestCode)
        {
            case DIALOG_EXIT_CODE :
            case DIALOG_MUTED_CODE :
                finish();
                break;

            // getLiveConfig's listener starts ConnectRoomTask again, which drops the old router
            // and rejoins.
            case DIALOG_NET_ERROR_CODE :
                if (mConfig != null)
                {
                    mConfig.getLiveConfig();
                }
                // Cleared so a later network error can show a new dialog; showNetError returns
                // early while this is set.
                netErrorDialog = null;
                break;
        }
    }

    /**
     * Negative buttons: cancelling exit keeps the user in the room, and the muted and net-error
     * dialogs finish it.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode)
    {
        // Dialog Cancel.
        switch (requestCode)
        {
            // No action: the dialog closes and the room keeps running.
            case DIALOG_EXIT_CODE:
                break;

            // Muted and net-error dialogs leave the room on either button.
            case DIALOG_MUTED_CODE:
            case DIALOG_NET_ERROR_CODE:
                finish();
                break;
        }
    }

    /**
     * Back key priority: an open LiveDialogUtil dialog, then the message panel, then an exit
     * confirmation. When fragments are on the back stack, the default handling pops them instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A dialog closed by finishDialog consumes the key.
            if (LiveDialogUtil.finishDialog()) { return true; }
            // Only with an empty back stack does the activity handle back itself.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            {
                // An open message panel is closed first, without asking to leave.
                if (findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
	            {
	           		closeFragment();
	            	return true;
	            }
            	backAffirm();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends a room message for other components; the message is dropped silently when the router
     * is missing or inactive.
     */
    @SuppressLint("DefaultLocale")
    public void sendSocketMessage(LiveMessage msg)
    {
        // isActive gates the send, so messages built before the connection is up are lost.
        if (mRouter != null && mRouter.isActive())
        {
            mRouter.sendMessage(msg.getSocketMessage(), false);
        }
    }

    /**
     * Registers GetMicNotifyReceiver, replacing any existing one so only one instance listens.
     */
    private void registerGetMicReceiver(Context context)
    {
        // Prevents duplicate deliveries if registration is repeated.
        if (mGetMicNotifyReceiver != null)
        {
            unregisterGetMicReceiver(context);
        }

        mGetMicNotifyReceiver = new GetMicNotifyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(GET_MIC_NOTIFY_BROADCAST);
        context.registerReceiver(mGetMicNotifyReceiver, filter);
    }

    /**
     * Idempotent: the field is cleared after unregistering.
     */
    private void unregisterGetMicReceiver(Context context)
    {
        if (mGetMicNotifyReceiver != null)
        {
            context.unregisterReceiver(mGetMicNotifyReceiver);
            mGetMicNotifyReceiver = null;
        }
    }

    /**
     * 按back 键退出室间
     */
    private void backAffirm()
    {
        // Request code 101 equals DIALOG_EXIT_CODE, so OK finishes through onPositiveButtonClicked
        // and cancel does nothing.
        MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle("退出").setMessage(R.string.room_leave_dialog_tip)
                .setNegativeButtonText(R.string.cancel).setRequestCode(101).setPositiveButtonText(R.string.ok).show();
    }

    /**
     * Case-insensitive comparison with the current account; false for a null user.
     */
    private boolean isMe(User user)
    {
        return user != null && user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid);
    }

    /**
     * Builds one RoomMessgeAdapter per pager page, passing the page index so each adapter knows
     * its page.
     */
    private void initMessageAdapters()
    {
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            // Each adapter receives mRoom as it is at this point; showRoomInfo later updates their
            // room class.
            RoomMessgeAdapter adapter = new RoomMessgeAdapter(this, i, mRoom);
            // Pages 0 and 1 are the two chat pages, capped at 100 messages with the scroll buffer
            // on; all other pages keep up to 500.
            if (i == 0 || i == 1)
            {
            	// 聊天消息最多100条
                adapter.setLimit(100, false);
                adapter.setUseBufferForScorll(true);
            }
            else
            {
            	// 其余页面最多500条
                adapter.setLimit(500, false);
            }

            // Message taps on every page go to roomMessageClickListener, which opens the chat
            // input aimed at the tapped user.
            adapter.setListener(roomMessageClickListener);
            liveMessageAdapters.add(adapter);
        }
    }

    /**
     * 对界面的一些初始化，有些是根据屏幕大小进行响应的调整
     */
    private void initUI()
    {
        // The message panel starts hidden; sendMessage(User, boolean) shows it and closeFragment
        // hides it again.
        findViewById(R.id.room_message).setVisibility(View.GONE);
        // Input views must exist before any click or message handler touches inputMessage.
        initSendMessageLayout();
        
        mLiveControlLayout = (ViewGroup)findViewById(R.id.room_live_control_layout);
        mLiveGiftLayout = (ViewGroup)findViewById(R.id.room_live_gift_layout);

        mHeadVideoView = (FrameLayout)findViewById(R.id.room_video_show_layout);
        mRightVideoView = (FrameLayout)findViewById(R.id.room_video_show_layout_right);

        // The right video view stays hidden until a second stream is shown.
        mRightVideoView.setVisibility(View.GONE);
        
        // Gift animation views; showPlayerInfo clears both whenever the performer changes.
        mGiftView = new LiveGiftView(this,mLiveGiftLayout);
        mCenterGiftView = new LiveCenterGiftView(this);
        
        // The object controller owns the two video containers: primary maps to the head view and
        // secondary to the right view.
        mLiveObjectController = new LiveObjectController(this,mHeadVideoView,mRightVideoView);
        mController = new LiveController(this,mLiveControlLayout);
        // Starts with no playback or record controls until a stream is opened.
        mController.setControllerType(LiveControllerType.None);

        // Pager and radio group are kept in step by setGroupChecked and onPageSelected.
        mPager = (ViewPager) findViewById(R.id.pager);
        groupHead = (RadioGroup) findViewById(R.id.head_rb_group);

        View videoView = findViewById(R.id.room_video_layout);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();

        // Video area is 3/4 of the screen width tall; example: width 1080 px gives 810 px. The
        // control and gift overlays get the same height so they cover it exactly.
        int height = UIUtil.getInstance().getmScreenWidth() * 3 / 4;
        params.height = height;

        videoView.setLayoutParams(params);
        
        // Control overlay is sized to match the video area.
        View controlView = findViewById(R.id.room_live_control_layout);
        params = controlView.getLayoutParams();
        params.height = height;
        
        controlView.setLayoutParams(params);

        View giftView = findViewById(R.id.room_live_gift_layout);
        params = giftView.getLayoutParams();
        params.height = height;
        giftView.setLayoutParams(params);

        // Tab buttons and the bottom action buttons share mOnClickListener, which tells them apart
        // by view id.
        findViewById(R.id.btn_room_group_chat).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_room_private_chat).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_room_gift).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_room_spend_top).setOnClickListener(mOnClickListener);
        
        findViewById(R.id.head_rb_0).setOnClickListener(mOnClickListener);
        findViewById(R.id.head_rb_1).setOnClickListener(mOnClickListener);
        findViewById(R.id.head_rb_2).setOnClickListener(mOnClickListener);
        findViewById(R.id.head_rb_3).setOnClickListener(mOnClickListener);
        findViewById(R.id.room_sendmessage_btn).setOnClickListener(mOnClickListener);
        findViewById(R.id.room_gift_btn).setOnClickListener(mOnClickListener);
        findViewById(R.id.room_getmic_btn).setOnClickListener(mOnClickListener);
        findViewById(R.id.room_viewers_btn).setOnClickListener(mOnClickListener);
        findViewById(R.id.room_share_btn).setOnClickListener(mOnClickListener);
        
        // Clears the connect-mic request badge.
        setMultiReqNum(0);
    }
    
    /**
     * Checks exactly one of the four radio buttons and moves the pager to that page; a value
     * outside 0 to 3 changes nothing.
     */
    private void setGroupChecked(int num){
    	switch (num) {
		case 0:
			((RadioButton) groupHead.getChildAt(0)).setChecked(true);
			((RadioButton) groupHead.getChildAt(1)).setChecked(false);
			((RadioButton) groupHead.getChildAt(2)).setChecked(false);
			((RadioButton) groupHead.getChildAt(3)).setChecked(false);
			break;
		case 1:
			((RadioButton) groupHead.getChildAt(1)).setChecked(true);
			((RadioButton) groupHead.getChildAt(0)).setChecked(false);
			((RadioButton) groupHead.getChildAt(2)).setChecked(false);
			((RadioButton) groupHead.getChildAt(3)).setChecked(false);
			break;
		case 2:
			((RadioButton) groupHead.getChildAt(2)).setChecked(true);
			((RadioButton) groupHead.getChildAt(1)).setChecked(false);
			((RadioButton) groupHead.getChildAt(0)).setChecked(false);
			((RadioButton) groupHead.getChildAt(3)).setChecked(false);
			break;
		case 3:
			((RadioButton) groupHead.getChildAt(3)).setChecked(true);
			((RadioButton) groupHead.getChildAt(1)).setChecked(false);
			((RadioButton) groupHead.getChildAt(2)).setChecked(false);
			((RadioButton) groupHead.getChildAt(0)).setChecked(false);
			break;
		default:
			break;
		}
    	// Guards the pager move for the same 0 to 3 range the switch handles.
    	if(num > -1 && num < 4){
    		mPager.setCurrentItem(num);
    	}
    }
    
    /**
     * Every click first closes the input panel. Tab buttons reset their badge and switch pages;
     * the remaining actions require a logged-in user.
     */
    private OnClickListener mOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Runs before the switch, so opening any list or dialog also dismisses the keyboard
        	// and panel.
        	closeFragment();
        	switch (v.getId())
            {
            // The header radio button and the bottom group-chat button both open page 0.
            case R.id.head_rb_0:
            case R.id.btn_room_group_chat:
                ULog.d(TAG, "radio 0 status: " + ((RadioButton) groupHead.getChildAt(0)).isChecked());
                mLeftNum = 0;
                // Counter is zeroed and the badge receives -1, the same value onPageSelected uses
                // for the current page's badge.
                KShareUtil.setNumUpIcon(-1, (Button) findViewById(R.id.notify_count_left));
                setGroupChecked(0);
                break;
            case R.id.head_rb_1:
            case R.id.btn_room_private_chat:
                ULog.d(TAG, "radio 1 status: " + ((RadioButton) groupHead.getChildAt(1)).isChecked());
                mMidNum = 0;
                KShareUtil.setNumUpIcon(-1, (Button) findViewById(R.id.notify_count_middle));
                setGroupChecked(1);
                break;
            // The spend-ranking tab has no unread counter, so only the page changes.
            case R.id.btn_room_spend_top:
            case R.id.head_rb_2:
                ULog.d(TAG, "radio 2 status: " + ((RadioButton) groupHead.getChildAt(2)).isChecked());
                setGroupChecked(2);
                break;
            case R.id.btn_room_gift:
            case R.id.head_rb_3:
                ULog.d(TAG, "radio 3 status: " + ((RadioButton) groupHead.getChildAt(3)).isChecked());
                mRightNum = 0;
                KShareUtil.setNumUpIcon(-1, (Button) findViewById(R.id.notify_count_right));
                setGroupChecked(3);
                break;
            // Every non-tab action stops here for anonymous users.
            default:
                // processAnonymous returns true when it has handled an anonymous user, and the
                // click is then abandoned.
                if (KShareUtil.processAnonymous(SimpleLiveRoomActivity.this)) { return; }
                switch (v.getId())
                {
                    // On the private tab, the send button opens a secret chat to the performer;
                    // with no performer, or when the performer is you, a toast explains why not.
                    case R.id.room_sendmessage_btn:
                        // The checked radio button at index 1 means the private page is current.
                        if (((RadioButton) groupHead.getChildAt(1)).isChecked())
                        {
                            // A private chat needs a performer who is someone else.
                            if (mMicUser != null && !mMicUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
                            {
                                sendMessage(mMicUser, true);
                            }
                            else if (mMicUser == null)
                            {
                                Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "没有人在表演，请选择私聊对象");
                            }
                            else
                            {
                                Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "不能与自己私聊");
                            }
                        }
                        else
                        {
                            sendMessage(null, false);
                        }
                        break;
                    case R.id.room_gift_btn:
                        // Gift dialog targets the current performer; a null mMicUser is passed
                        // through unchanged.
                        sendGiftInMessage(R.id.container, false, mMicUser);
                        break;
                    // Opening the mic list also clears the connect-mic request badge.
                    case R.id.room_getmic_btn:
                        setMultiReqNum(0);
                        // Show rooms use the table-style list, other rooms the plain list; both
                        // receive the same router and room.
                        if (mRoom.mClass == RoomClass.Show)
                        {
                            KShareUtil.pushFromBottom(SimpleLiveRoomActivity.this, new TableUserListFragment(
                                    mRouter, mRoom, TableUserListFragment.UserListType.Micer_List), R.id.container);
                        }
                        else
                        {
                            KShareUtil.pushFromBottom(SimpleLiveRoomActivity.this, new UserListFragment(mRouter, mRoom,
                                    UserListFragment.UserListType.Micer_List), R.id.container);
                        }

                        break;
                    // Viewer list always uses the table-style fragment.
                    case R.id.room_viewers_btn:
                        KShareUtil.pushFromBottom(SimpleLiveRoomActivity.this, new TableUserListFragment(mRouter, mRoom,
                                TableUserListFragment.UserListType.Watcher_List), R.id.container);
                        break;
                    // Share panel is built for the current room each time.
                    case R.id.room_share_btn:
                    	new OnekeyShare(mRoom,SimpleLiveRoomActivity.this).show();
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    };

    /**
     * Keeps the radio group and badges in step when the pager is swiped.
     */
    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener()
    {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        // For each radio index: clears the badge of the selected page, checks its button and
        // unchecks the others.
        @Override
        public void onPageSelected(int arg0)
        {
	        // Zero means "no badge"; index 3 never sets an id, so the gift page's badge is not
	        // cleared here.
	        int buttonId = 0;
	        // One pass per radio child, four in this layout.
	        for (int i = 0; i < groupHead.getChildCount(); i++)
	        {
	            // Index 0 maps to the left badge, 1 to the middle and 2 to the right, and each
	            // matching counter is zeroed.
	            switch (i)
	            {
	                case 0:
	                	buttonId = R.id.notify_count_left;
	                	mLeftNum = 0;
	                    break;
	                case 1:
	                	buttonId = R.id.notify_count_middle;
	                	mMidNum = 0;
	                    break;
	                case 2:
	                	buttonId = R.id.notify_count_right;
	                	mRightNum = 0;
	                    break;
	            }
	            // Only the selected index has its badge cleared and its button checked.
	            if (arg0 == i)
	            {
	                // Skips the -1 call for indexes that have no badge id.
	                if(buttonId > 0){
	                	KShareUtil.setNumUpIcon(-1, (Button) findViewById(buttonId));
	                }
	                ((RadioButton) groupHead.getChildAt(arg0)).setChecked(true);
	            }else{
	                ((RadioButton) groupHead.getChildAt(i)).setChecked(false);
	            }
	            // Reset so the next index does not reuse this badge id.
	            buttonId = 0;
	        }
        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }
    };
    
    /**
     * Opens a fresh SendGiftDialog for the user in the current room; viewId and isShowHead do not
     * affect it.
     */
    public void sendGiftInMessage(int viewId, boolean isShowHead, User user)
    {
    	// Drops the previous dialog reference so only the newest dialog is kept.
    	mSendDialog = null;
    	mSendDialog = new SendGiftDialog(this, user, mRoom.rid);
    	mSendDialog.show();
    }
    
    /**
     * Opens the chat input for a public or secret message to user (null means nobody) and switches
     * to page 1 for secret or page 0 otherwise.
     */
    public void sendMessage(User user, boolean isSecret)
    {
        // A secret chat needs a target; secret with a null user falls back to the public page.
        if (isSecret && user != null)
        {
        	mPager.setCurrentItem(1);
        }
        else
        {
        	mPager.setCurrentItem(0);
        }

        // 清空backstack中的fragment
        FragmentManager fm = getSupportFragmentManager();
        // Clears every fragment above the activity so the input panel is not hidden behind one.
        if (fm.getBackStackEntryCount() > 0)
        {
            // Popping the first entry's name with POP_BACK_STACK_INCLUSIVE removes that entry and
            // everything above it, emptying the stack.
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Panel must be visible before showOrHideMessage reads its position for the slide-in.
        findViewById(R.id.room_message).setVisibility(View.VISIBLE);
        
        // The draft survives only when the mode and the target are both unchanged.
        boolean cleanText = true;
        // A change between public and secret always clears the text.
        if (mSecret == isSecret)
        {
            // Example: public to nobody, then public to nobody again, keeps the half-typed
            // message.
            if (mSendMessageUser == null && user == null)
            {
                cleanText = false;
            }

            // Same uid (ignoring case) in the same mode also keeps the draft; another target
            // clears it.
            if (mSendMessageUser != null && user != null && mSendMessageUser.mUid.equalsIgnoreCase(user.mUid))
            {
                cleanText = false;
            }
        }
        
        // Clearing happens before the new mode and target are stored, so the comparison above sees
        // the old values.
        if (cleanText)
        {
            inputMessage.setText("");
        }
        
        // The send path reads mSecret and mSendMessageUser to build the ChatMessage.
        mSecret = isSecret;

        mSendMessageUser = user;

        // Slides the panel over the tab bar and then focuses the input with the keyboard up.
        showOrHideMessage(true);
        showInput();

        // The hanhua button is offered only for an untargeted public message.
        boolean isShowHanhua = false;
    	// The hint names the target: prefixed "悄悄地 @" for secret, or "@name: " for public.
    	if(mSendMessageUser != null)
    	{
        	if(mSecret)
        		inputMessage.setHint("悄悄地 @" + mSendMessageUser.getFullName());
        	else
        		inputMessage.setHint("@" + mSendMessageUser.getFullName() + ": ");
        	
    	}else
    		{
    		inputMessage.setHint("");
    		isShowHanhua = true;
    		}

        // Shown only when there is no target and the room has at least one hanhua gift.
        if(isShowHanhua && mHanHua != null && mHanHua.size() > 0)
        	findViewById(R.id.room_message_hanhua).setVisibility(View.VISIBLE);
        else
        	findViewById(R.id.room_message_hanhua).setVisibility(View.GONE);
    }

    /**
     * Sends the typed text over the socket, enforcing the room's talk level and the public-chat
     * cooldown.
     */
    private void sendMessage()
    {
        // Nothing happens while there is no active connection.
        if (inputMessage != null && mRouter != null && mRouter.isActive())
        {
            // Whitespace-only text counts as empty and shows the empty-message toast.
            if (!TextUtils.isEmpty(inputMessage.getText().toString())
                    && !TextUtils.isEmpty(inputMessage.getText().toString().trim()))
            {
                // Admin here includes vice admins (showown false), and admins skip both the level
                // check and the cooldown.
                boolean isAdminUser = isAdminUser(Session.getCurrentAccount().uid, false);
                // Example: talk_level 10 and a user at level 8 sending publicly are refused with a
                // toast; the same user may still send secret messages.
                if (!isAdminUser && !mSecret && mRoom.talk_level > Session.getCurrentAccount().mLevel)
                {
                    Toaster.showLong(this, "您的等级不够，不能发言，管理员设置了发言等级");
                }
                else if (isClickableSend && (isAdminUser || mSecret || isClickableSend))
                {
                    // The trimmed text is sent; the log below prints the untrimmed input.
                    String message = inputMessage.getText().toString().trim();
                    ULog.d("SocketRouter", "sendMessage: " + inputMessage.getText().toString());
                    // Secret and public messages differ only in ChatType; both carry mRoom.
                    ChatMessage chatMessage;
                    if (mSecret)
                        chatMessage = new ChatMessage(ChatMessage.ChatType.Chat_Secret, mRoom);
                    else
                        chatMessage = new ChatMessage(ChatMessage.ChatType.Chat_Public, mRoom);

                    // An optional recipient, also used for "@" mentions in public chat.
                    if (mSendMessageUser != null)
                        chatMessage.mToUid = mSendMessageUser.mUid;

                    chatMessage.mMessage = message;
                    // Sent directly through the router; the message appears in the list when
                    // TalkMessage's ACK echoes it back.
                    mRouter.sendMessage(chatMessage.getSocketMessage(), false);
                    // Input is cleared only after a send, so refused messages stay editable.
                    inputMessage.setText("");

                    // 非管理员公聊时按房间设置的间隔限制发言频率
                    if (!isAdminUser && !mSecret && mRoom.talk_fre_time > 0)
                    {
                        // Example: talk_fre_time 5 makes the button read 5s, 4s, … 0s, then the
                        // send label, about five seconds later, after which isClickableSend is
                        // true again.
                        sendTimeInterval = mRoom.talk_fre_time;
                        // The first countdown tick runs right away via the handler.
                        mHandler.post(mUpdateTimeTask);
                        isClickableSend = false;
                    }
                }
            }
            else
            {
                KShareUtil.showToast(KShareApplication.getInstance(), R.string.empty_sms);
            }
        }
    }

    /**
     * Hides the keyboard, any LiveDialogUtil dialog and the message panel, then restores the panel
     * under the video.
     */
    public void closeFragment()
    {
        // Keyboard goes first so the layout change below is not resized by it.
        KShareUtil.hideSoftInputFromActivity(this);
        LiveDialogUtil.finishDialog();
        findViewById(R.id.room_message).setVisibility(View.GONE);
        // Puts the BELOW rule back and shows the tab bar again.
        showOrHideMessage(false);
    }

    /**
     * Current chat target (null means untargeted), compared by sendMessage(User, boolean) to
     * decide whether to keep the draft.
     */
    private User     mSendMessageUser = null;
    /**
     * True while the input is in secret (private) mode.
     */
    private boolean  mSecret          = false;

    /**
     * Pager of message pages; the page index matches liveMessageAdapters and the radio buttons.
     */
    private ViewPager mPager;

    /**
     * Bottom bar holding the text field, the emoji toggle and the send button.
     */
    private View inputMessageLayout;
    private EditText inputMessage;
    /**
     * Emoji/keyboard toggle icon; it shows the keyboard icon while the emoji grid is open and the
     * emoji icon otherwise.
     */
    private ImageView mIconOrInput = null;
    private LinearLayout emotion_grid_layout;
    
    /**
     * Panel top before the slide-in, recorded by showOrHideMessage.
     */
    private float MessageStart = 0;

    /**
     * Wires the chat input views once, from initUI; the emoji grid starts hidden and empty.
     */
    private void initSendMessageLayout()
    {
        inputMessageLayout = (View) findViewById(R.id.room_inputmessage_layout);

        inputMessage = (EditText) findViewById(R.id.room_message_input);
        // Only afterTextChanged does work: it switches the send button's style between empty and
        // non-empty.
        inputMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Runs after every edit, including clearing by setText(""), so the style returns to
            // normal after a send.
            @Override
            public void afterTextChanged(Editable s)
            {
                // Empty input gets the normal style, any text gets the highlighted one.
                if (TextUtils.isEmpty(inputMessage.getText()))
                {
                    ((Button) findViewById(R.id.room_message_send_btn)).setTextAppearance(
                    			SimpleLiveRoomActivity.this, R.style.send_normal_text);
                }
                else
                {
                	((Button) findViewById(R.id.room_message_send_btn)).setTextAppearance(
                			SimpleLiveRoomActivity.this, R.style.send_text);
                }
            }
        });

        // Tapping the field closes the emoji grid so the keyboard and grid are never open
        // together.
        inputMessage.setOnClickListener(sendMessageOnClick);

        // Input is capped at 300 characters; the cap also applies to emoji text inserted at the
        // cursor.
        InputFilter[] filters = { new InputFilter.LengthFilter(300) };
        inputMessage.setFilters(filters);

        // Hanhua, emoji, input and send all share sendMessageOnClick, which tells them apart by
        // view id.
        findViewById(R.id.room_message_hanhua).setOnClickListener(sendMessageOnClick);
        mIconOrInput = (ImageView) findViewById(R.id.room_message_gif);
        findViewById(R.id.room_message_gif).setOnClickListener(sendMessageOnClick);
        mSendMessageBtn =  (Button) findViewById(R.id.room_message_send_btn);
        mSendMessageBtn.setOnClickListener(sendMessageOnClick);

        // Bar always visible; the whole panel's visibility is what changes.
        inputMessageLayout.setVisibility(View.VISIBLE);
        // Grid is emptied as well as hidden, so showAndHideEmojiDialog rebuilds it every time it
        // opens.
        emotion_grid_layout = (LinearLayout) findViewById(R.id.emotion_grid_layout);
        emotion_grid_layout.setVisibility(View.GONE);
        emotion_grid_layout.removeAllViews();

        // Same hint rule as sendMessage(User, boolean), applied to whatever target is set when
        // this runs.
        if (mSendMessageUser != null)
        {
        	if(mSecret)
        		inputMessage.setHint("悄悄地 @" + mSendMessageUser.getFullName());
        	else
        		inputMessage.setHint("@" + mSendMessageUser.getFullName() + ": ");
        }
        else
        {
        	inputMessage.setHint("");
        }
    }
    
    /**
     * Show detaches the panel from below the video, hides the tab bar and slides it up to the top;
     * hide re-attaches it below the video.
     */
    public void showOrHideMessage(boolean show){
    	// Only the show branch animates; hiding is an immediate layout change.
    	if(show){
    		RelativeLayout message = (RelativeLayout) findViewById(R.id.room_message_layout);
 	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) message.getLayoutParams();
 	        // RelativeLayout treats an anchor id of 0 as removing the rule, so the panel is no
 	        // longer pinned under the video.
 	        params.addRule(RelativeLayout.BELOW, 0);
            message.setLayoutParams(params);
            
            // Tab bar hidden while typing; the hide branch shows it again.
            findViewById(R.id.head_rb_group_linearlayout).setVisibility(View.GONE);
            
    		// Position is read before the new params take effect, so the animation starts from
    		// where the panel sat.
    		float x = message.getLeft();
    		float y = message.getTop();
    		// Recorded but not read again in this class.
    		MessageStart = y;
    		float toy = 0;
    		// Vertical slide from the old top to 0 over 100 ms, eased at both ends.
    		TranslateAnimation in = new TranslateAnimation(x, x, y, toy);
    		in.setDuration(100);
    		in.setInterpolator(new  AccelerateDecelerateInterpolator());
    		message.startAnimation(in);
    	}else{
    		// Hide path: anchor below the video again.
    		RelativeLayout message = (RelativeLayout) findViewById(R.id.room_message_layout);
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) message.getLayoutParams();
	        // room_video_layout is the anchor that the show branch removed.
	        params.addRule(RelativeLayout.BELOW, R.id.room_video_layout);
	        message.setLayoutParams(params);
	        
	        findViewById(R.id.head_rb_group_linearlayout).setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Click handling for the chat input bar; each id maps to one action.
     */
    @SuppressLint("InlinedApi")
	private OnClickListener sendMessageOnClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Ids not listed fall through to default and do nothing.
            switch (v.getId())
            {
                // room_sendmessage_layout closes the panel when tapped.
                case R.id.room_sendmessage_layout:
                    closeFragment();
                    break;

                // Toggles between the emoji grid and the keyboard.
                case R.id.room_message_gif:
                    showAndHideEmojiDialog();
                    break;

                // Tapping the text field swaps the grid back out and resets the toggle icon.
                case R.id.room_message_input:

                    // Null checks protect against taps before initSendMessageLayout has run.
                    if (emotion_grid_layout != null && mIconOrInput != null)
                    {
                        emotion_grid_layout.setVisibility(View.GONE);
                        emotion_grid_layout.removeAllViews();
                        mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
                    }
                    break;

                case R.id.room_message_send_btn:
                    sendMessage();
                    break;

                case R.id.room_message_hanhua:
                    doHanHua();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Toggles the emoji grid: opening hides the keyboard and builds a new grid, and closing goes
     * back to the keyboard through showInput.
     */
    private void showAndHideEmojiDialog()
    {
        if (emotion_grid_layout != null)
        {
            // Called for its effect of obtaining the parser before emoji resources are used.
            EmojiParser.getInstance();

            // GONE means the grid is closed, so this branch opens it.
            if (emotion_grid_layout.getVisibility() == View.GONE)
            {
                // Keyboard is hidden first so it does not cover the grid.
                KShareUtil.hideSoftInputFromActivity(this);

                emotion_grid_layout.setVisibility(View.VISIBLE);

                if (mIconOrInput != null)
                {
                    mIconOrInput.setImageResource(R.drawable.room_message_icon_input);
                }

                // Grid items are the emoji image resources; their position in this list is also
                // the index into mEmojiTexts.
                final List<Integer> itemLists = Arrays.asList(EmojiParser.DEFAULT_EMOJI_RES_IDS);

                // A new grid is created each time because hiding calls removeAllViews.
                HorizontalScrollViewGridView grid = new HorizontalScrollViewGridView(this, itemLists);

                // show returns the view to add and registers the item click callback.
                View view = grid.show(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                    {
                        // Maps the tapped item back to its index in the resource list. Example:
                        // the tenth icon gives 9, which selects mEmojiTexts[9].
                        int emojiPos = itemLists.indexOf(parent.getAdapter().getItem(position));
                        // Bounds check guards against the resource list and the text array having
                        // different lengths.
                        if (emojiPos >= 0 && emojiPos < EmojiParser.mEmojiTexts.length)
                        {
                            CharSequence emoji = EmojiParser.getInstance().addEmojiSpans(
                                    EmojiParser.mEmojiTexts[emojiPos], SimpleLiveRoomActivity.this);

                            if (inputMessage != null)
                            {
                                // Inserts the emoji spans at the cursor rather than appending.
                                inputMessage.getText().insert(inputMessage.getSelectionStart(), emoji);
                            }
                        }
                    }
                });

                // Grid view is added only once per open because each close empties the layout.
                emotion_grid_layout.addView(view);
            }
            else
            {
                // Grid was open, so it is closed by bringing the keyboard back.
                showInput();
            }
        }
    }

    /**
     * Focuses the text field and opens the keyboard, then closes and empties the emoji grid.
     */
    @SuppressLint("InlinedApi")
    private void showInput()
    {
        // Focusable must be restored before requestFocus can succeed.
        inputMessage.setFocusable(true);
        inputMessage.setFocusableInTouchMode(true);
        inputMessage.requestFocus();
        // Keyboard is requested after focus so it attaches to this field.
        KShareUtil.showSoftInput(this);
        emotion_grid_layout.setVisibility(View.GONE);
        emotion_grid_layout.removeAllViews();

        if (mIconOrInput != null)
        {
            mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
        }

    }

    /**
     * Same as showInput but drops focus and hides the keyboard; used before opening the hanhua
     * fragment.
     */
    private void hideInput()
    {
        inputMessage.clearFocus();
        KShareUtil.hideSoftInputFromActivity(this);
        emotion_grid_layout.setVisibility(View.GONE);
        emotion_grid_layout.removeAllViews();

        if (mIconOrInput != null)
        {
            mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
        }
    }

    /**
     * Opens SendGiftMessageFragment with the first room hanhua gift, or with null when the room
     * has none.
     */
    private void doHanHua()
    {
        // Keyboard and grid are closed first so the pushed fragment is fully visible.
        hideInput();
        // Only the first entry is used even when the room defines several.
        if (mHanHua != null && mHanHua.size() > 0)
        {
        	KShareUtil.pushFromBottom(this, new SendGiftMessageFragment(mRoom, mHanHua.get(0), null), R.id.container);
        }
        else
        {
            KShareUtil.pushFromBottom(this, new SendGiftMessageFragment(mRoom, null, null), R.id.container);
        }
    }

    /**
     * Handles taps on message rows by picking whom to address and opening public or secret input
     * on the current tab.
     */
    private OnRoomMessageClickListener roomMessageClickListener = new OnRoomMessageClickListener()
    {

        // Icon taps are ignored.
        @Override
        public void OnItemIconClick(LiveMessage message, int flag)
        {

        }

        // Resolves a user from the message; your own messages are skipped unless they were private
        // messages to someone else.
        @Override
        public void OnItemClick(LiveMessage message, int flag)
        {
            // Set for your own messages; a private message you sent clears it below so the reply
            // goes to the recipient.
            boolean isreturn = false;
            // Anonymous users cannot start a chat.
            if (KShareUtil.processAnonymous(SimpleLiveRoomActivity.this)) { return; }
            // Compared against the current account uid, ignoring case.
            if (message.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
            {
                isreturn = true;
            }
            User user = null;
            // Only talk, join and gift messages yield a user; all other keys leave user null and
            // nothing opens.
            switch (message.mKey)
            {
                case Message_Talk:
                case Message_STalk:
                    if (message instanceof ChatMessage)
                    {
                        ChatMessage chat = (ChatMessage) message;
                        // Chats sourced from the hall return immediately without opening input.
                        if (chat.mSource != ChatSource.In_Hall)
                        {
                            user = ((ChatMessage) message).mFrom;
                            User to = ((ChatMessage) message).mTo;
                            // Example: you sent a secret message to B; tapping it targets B
                            // instead of yourself.
                            if (message.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid) && to != null)
                            {
                                user = to;
                                isreturn = false;
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                    break;
                // Tapping a join message addresses the joining user.
                case Message_Join:
                    user = message.mUser;
                    break;
                // The gift target is the other party: the sender when you received it, the
                // receiver when you sent it.
                case Message_Gift:
                    if (message instanceof GiftMessage)
                    {
                        User from = ((GiftMessage) message).mFrom;
                        User to = ((GiftMessage) message).mTo;
                        // Starts with the sender and is overridden by the checks below.
                        user = from;
                        if (from.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
                        {
                            user = to;
                        }

                        // When you are the receiver, the sender is addressed.
                        if (to.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
                        {
                            user = from;
                        }

                        // Sender and receiver are the same object reference and both are you, so
                        // nobody is addressed.
                        if (from.mUid == to.mUid && to.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
                        {
                            user = null;
                        }
                    }
                    break;
            }
            // The tab decides the mode: room tab opens public input, private tab opens secret
            // input, and other tabs do nothing.
            if (user != null && !isreturn)
            {
                // Radio index 0 (room page) is checked.
                if (((RadioButton) groupHead.getChildAt(0)).isChecked())
                {// 房间
                    sendMessage(user, false);
                }
                else if (((RadioButton) groupHead.getChildAt(1)).isChecked())
                {// 私聊
                    sendMessage(user, true);
                }
            }
        }

    };

    /**
     * Reads the intent extras, ensures a Room, creates the LiveConfig and starts the room-info
     * request that begins the connect chain.
     */
    private void initRoom()
    {
    	// mMedia and song are read independently, so either may be null.
    	mMedia = getIntent().getStringExtra("mMedia");
    	song = (Song) getIntent().getSerializableExtra("song");

        // Server-supplied Room; when absent, a minimal Room with rid "2" is used.
        mRoom = (Room) getIntent().getSerializableExtra(ROOM);
        // Fallback keeps mRoom non-null for the code that dereferences it immediately.
        if (mRoom == null)
        {
            mRoom = new Room();
            mRoom.rid = "2";
        }
        
        {
            // Config is created for the rid now but fetched only after room info returns, in
            // RoomInfoListener.
            mConfig = new LiveConfig(mRoom.rid);
        }
        
        // Listener must be set before getRoomInfo so the result reaches RoomInfoListener.
        mRoom.setListener(new RoomInfoListener());
        
        // Asynchronous; the connection is not started here.
        mRoom.getRoomInfo();
    }
    
    /**
     * Latest gift dialog, replaced on each sendGiftInMessage.
     */
    private SendGiftDialog mSendDialog = null;

    /**
     * Handles the room-info result: adopts the server's Room, copies its hanhua gifts and then
     * fetches the live config. Failure or cancel finishes the activity.
     */
    private class RoomInfoListener extends SimpleRequestListener
    {
        @Override
        public void onRequestFinished(RequestObj rObj)
        {
            super.onRequestFinished(rObj);
            if (rObj instanceof Room)
            {
            	// Replaces the static room with the full server object.
            	mRoom = (Room) rObj;
            	// Gifts are copied only when the server sent some, so an empty response leaves the
            	// previous list.
            	if(mRoom.mHanhuas != null && mRoom.mHanhuas.size() > 0)
            	{
            		if(mHanHua == null)
            			mHanHua = new ArrayList<Gift>();
            		// Cleared before addAll so repeated results do not duplicate entries.
            		mHanHua.clear();
            		mHanHua.addAll(mRoom.mHanhuas);
            		GiftUtils.putGifts(mHanHua);
            	}

                // rid is synced in case the server's rid differs from the one LiveConfig was
                // created with.
                mConfig.mRid = mRoom.rid;
                ULog.d("JSGAPI", "roominfo id: " + mRoom.rid + "; config.mRid: " + mConfig.mRid);
                // mLiveConfigListener connects to the live server when this request finishes.
                mConfig.setListener(mLiveConfigListener);
                mConfig.getLiveConfig();
            }
        }

        /**
         * Any failure leaves the room; a toast with the error text comes first unless errno is
         * -1000.
         */
        @Override
        public void onRequestFailed(RequestObj rObj)
        {
            super.onRequestFailed(rObj);
            // -1000 is the same value kickOut treats as success, so no toast is shown for it.
            if(rObj.getErrno() != -1000)
            Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, com.garretra.kshare.http.ContextError.getErrorString(rObj.getErrno()));
            finish();
        }

        /**
         * Cancelled room info also leaves, since the room cannot run without it.
         */
        @Override
        public void onRequestCancel(RequestObj rObj)
        {
            super.onRequestCancel(rObj);
            finish();
        }
    }
    
    /**
     * Refreshes only the hanhua gift list; it also replaces the static mRoom but does not touch
     * the config.
     */
    private class HanHuaRoomInfoListener extends SimpleRequestListener
    {
        @Override
        public void onRequestFinished(RequestObj rObj)
        {
            super.onRequestFinished(rObj);
            if (rObj instanceof Room)
            {
            	// mRoom is replaced here as in RoomInfoListener.
            	mRoom = (Room) rObj;
            	if(mRoom.mHanhuas != null && mRoom.mHanhuas.size() > 0)
            	{
            		if(mHanHua == null)
            			mHanHua = new ArrayList<Gift>();
            		mHanHua.clear();
            		mHanHua.addAll(mRoom.mHanhuas);
            		GiftUtils.putGifts(mHanHua);
            	}
            }
        }
    }
    
    /**
     * Asks the server to kick a user for mKicktime; kicking yourself is silently skipped.
     */
    public void kickOut(final User user, long mKicktime)
    {
        ULog.d("JSGAPI", "kickOut: " + user + "; kicktime: " + mKicktime);
        // Self check by case-insensitive uid.
        if(!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
        {
        	// A new relationship request per kick, each with its own listener.
        	UserRelationship relationship = new UserRelationship();
        	relationship.setListener(new SimpleRequestListener(){
        		
        		@Override
        		public void onRequestFinished(RequestObj rObj)
        		{
        			// errno -1000 shows the success toast; any other code shows its error string.
        			if(rObj.getErrno() == -1000)
        				Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "踢人成功");
        			else
        				Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, com.garretra.kshare.http.ContextError.getErrorString(rObj.getErrno()));
        		}

        		@Override
        		public void onRequestFailed(RequestObj rObj)
        		{
                    if(rObj.getErrno() != -1000)
        			Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, com.garretra.kshare.http.ContextError.getErrorString(rObj.getErrno()));
        		}
        		
        	});
        	// Sent for the current room's rid.
        	relationship.kickUser(user.mUid, mRoom.rid, mKicktime);
        }
    }

    /**
     * Builds the pager data: adapter, gift list request, per-page message adapters and touch
     * handling, in this order.
     */
    private void initData()
    {
    	upMicSongList = new ArrayList<Song>();
        // Adapter is created first because initMessageAdapters reads its page count.
        mAdapter = new SessionFragmentAdapter(getSupportFragmentManager(), mRoom);
        initGiftList();
        // Must precede setAdapters, which hands the filled list to the pager adapter.
        initMessageAdapters();
        mAdapter.setCenterGiftView(mCenterGiftView);
        mAdapter.setOnTouch(mListViewOnTouch);
        // Pager adapter and this activity share the same list, so adapters added later would also
        // be visible.
        mAdapter.setAdapters(liveMessageAdapters);

        // The page-change listener is attached after the adapter so the initial selection does not
        // reset badges.
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(mOnPageChangeListener);
    }
    
    /**
     * Touch callbacks from the message lists: horizontal and plain drags close the input panel and
     * consume the event; vertical drags only hide the keyboard.
     */
    private PrivateSessionFragment.ListViewOnTouch mListViewOnTouch = new ListViewOnTouch()
    {

     	 // Returns true, consuming the drag, only when it closed an open panel.
     	 @Override
     	 public boolean OnDragXMove()
     	 {
     		 boolean ret = false;
     		 if(findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
	            {
	           		closeFragment();
	            	ret = true;
	            }
     		 return ret;
     	 }
     	 
     	 // Vertical drags never consume, so the list keeps scrolling while the keyboard hides.
     	 @Override
     	 public boolean OnDragUpMove()
     	 {
     		 if(findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
	       		KShareUtil.hideSoftInputFromActivity(SimpleLiveRoomActivity.this);
     		 // Always false, whether or not the panel was open.
     		 return false;
     	 }
     	 
     	 @Override
     	 public boolean OnDragDownMove()
     	 {
     		 if(findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
     			KShareUtil.hideSoftInputFromActivity(SimpleLiveRoomActivity.this);
     		 return false;
     	 }
     	 
     	 @Override
     	 public boolean OnDrag()
     	 {
     		 boolean ret = false;
     		 if(findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
	            {
	           		closeFragment();
	            	ret = true;
	            }
     		return ret;
     	 }

    };
    
    /**
     * Fetches the room's gift list; getGiftListener caches it and preloads sounds.
     */
    public void initGiftList()
    {
    	// Created per call, so each call sends a new request.
    	GiftList mGifts = new GiftList(GiftListType.GiftList, mRoom.rid);
    	mGifts.setListener(getGiftListener);
    	mGifts.refresh();
    }
    
    /**
     * Saves a received gift list for RoomGiftSendFragment, resets the GiftUtils lookup, and
     * downloads sounds only for results not served from cache.
     */
    private SimpleRequestListener getGiftListener = new SimpleRequestListener()
    {
        @Override
        public void onRequestFinished(RequestObj rObj)
        {
            super.onRequestFinished(rObj);

            // No application instance means nowhere to save, so the result is ignored.
            if (KShareApplication.getInstance() == null) { return; }

            if (rObj != null && rObj instanceof GiftList)
            {
                GiftList list = (GiftList) rObj;
                ULog.d(TAG, "getGiftListener = " + list.getList().size() + ";list.getList() = " + list.getList().toString());

                // Written under RoomGiftSendFragment.fileName, so that fragment's reader sees this
                // list.
                SharedPreferencesUtil.saveObjectToFile(KShareApplication.getInstance(), list, RoomGiftSendFragment.fileName);

                // Reset after saving so the next lookup reads the new list.
                GiftUtils.resetHash();
                
                // Cached results skip sound downloads, which the earlier fresh result already
                // started.
                if(!rObj.isCache())
                	initGiftSound(list);
            }
        }

    };
    
    /**
     * For each gift with a sound path, starts a download into the message directory unless a
     * cached file already exists.
     */
    private void initGiftSound(GiftList list)
    {
    	// A null list or list body does nothing.
    	if(list == null || list.mGiftList == null)
    		return;
    	for(Gift gift : list.mGiftList)
    	{
    		if(gift != null && !TextUtils.isEmpty(gift.mSoundPath))
    		{
    			ULog.d("GiftSound", "initSound: " + gift);
    			// An empty path from the cache lookup means the sound is not downloaded yet.
    			String cacheSound = KShareUtil.getCacheFilePath(gift.mSoundPath, CommonUtil.getMessageDir());
    			ULog.d("GiftSound", "cacheSound: " + cacheSound);
    			// Only missing sounds are fetched; existing files are left alone.
    			if(TextUtils.isEmpty(cacheSound))
    			{
    				KShareUtil.runAsyncTask(gift.mSoundPath, null, CommonUtil.getMessageDir());
    			}
    		}
    	}
    }

    /**
     * Adds a message to page pos's adapter; an out-of-range page, a missing adapter or a null
     * message is ignored.
     */
    private void addMessageToAdapter(int pos,LiveMessage message, boolean update)
    {
    	// Example: pos 2 with only two adapters is dropped instead of throwing.
    	if(liveMessageAdapters != null && pos >= 0 && pos < liveMessageAdapters.size()
    			&& liveMessageAdapters.get(pos) != null)
    	{
    		if(message != null)
    			liveMessageAdapters.get(pos).addItem(message, update);
    	}
    }
    
    /**
     * Adds a message to page 0, stamping mEnd with the current time when it is zero or negative.
     */
    private void addMessageToList(LiveMessage message)
    {
        // A preset positive mEnd is kept.
        if (message.mEnd <= 0)
        {
            message.mEnd = System.currentTimeMillis();
        }
        addMessageToAdapter(0, message, true);
    }

    /**
     * Local mic teardown with no server message.
     */
    private void downMic()
    {
        downMic(false, null, null, null);
    }

    /**
     * Passes mid through, but sendMessage is false, so no message is sent.
     */
    private void downMic(String mid)
    {
        downMic(false, null, null, mid);
    }
    
    /**
     * Connect-mic request badge count; setMultiReqNum keeps the field and the badge in step.
     */
    int multiReqNum = 0;
    
    /**
     * Stores the count and shows it on the request badge, skipping the badge when the layout lacks
     * that view.
     */
    private void setMultiReqNum(int num)
    {
    	multiReqNum = num;
    	Button downBtnTip = (Button) findViewById(R.id.req_mic_otify_count);
        if(downBtnTip != null)
        	KShareUtil.setNumUpIcon(multiReqNum, downBtnTip);
    }
    
    /**
     * Overload chain: each shorter downMic fills in nulls and false and ends in the five-argument
     * form.
     */
    private void downMic(boolean sendMessage, InterruptAction action, CannelMicAction cannelaction)
    {
    	downMic(sendMessage, action, cannelaction, null);
    }

    private void downMic(boolean sendMessage, InterruptAction action, CannelMicAction cannelaction,String mid)
    {
    	downMic(sendMessage, action, cannelaction, mid, false);
    }
    
    /**
     * Ends this device's mic session: closes the recorder, picks the controller mode from whatever
     * primary stream still plays, stops the heartbeat and, when asked, tells the server.
     */
    private void downMic(boolean sendMessage, InterruptAction action, CannelMicAction cannelaction,String mid, boolean isMulti)
    {
    	// Any pending connect-mic badge is cleared whenever the mic is dropped.
    	setMultiReqNum(0);
    	
    	// Detached before the recorder closes so the controller stops using it.
    	mController.setSongStudio(null);
    	
    	User mic = null;
    	
    	// closeRecorder returns the user who was recording, or null when nothing was; that decides
    	// below whether a cancel makes sense.
    	mic = mLiveObjectController.closeRecorder();
    	// Checks whether a primary stream is still playing after the recorder closed.
    	LiveObject liveobj = mLiveObjectController.getLiveObject(LiveObjectIndex.Primary);
        // A running primary keeps playback controls, video or audio to match; otherwise controls
        // are cleared and the player info is reset.
        if(liveobj != null && liveobj.isRunning())
        {
        	if(liveobj.isVideo())
        	{
	        	mController.setControllerType(LiveControllerType.VideoPlay);
        	}
        	else
        	{
	        	mController.setControllerType(LiveControllerType.AudioPlay);
        	}
        }
        else
        {
        	// Nothing left to play, so the controller shows no controls.
        	mController.setControllerType(LiveControllerType.None);
        	this.showPlayerInfo(null, false);
        }
        // Room info is redrawn after the controller type change.
        mController.showRoomInfo(mRoom);
        // Heartbeats are sent only while on mic.
        stopHeartBeat();

        ULog.d("SocketRouter", "downmic user: " + mic + "; sendmessage: " + sendMessage + "; liveobj: " + liveobj);
        // A server message needs sendMessage true plus either an explicit mid or a recorder that
        // was closed.
        if((!TextUtils.isEmpty(mid) || mic != null) && sendMessage)
        {
            MicMessage micMessage ;
            if(isMulti)
            	micMessage = new MicMessage(MicType.MultiCancelMic, mRoom);
            else
            	micMessage = new MicMessage(MicType.CancelMic, mRoom);
            
            
            // The closed recorder's mic id is the default.
            if(mic != null)
            	micMessage.mMicId = mic.mMicId;
            
            // An explicit mid takes priority. Example: downMic(true, null, OnLine, "m7", true)
            // sends MultiCancelMic with id "m7" and action OnLine.
            if(!TextUtils.isEmpty(mid))
            {
            	micMessage.mMicId = mid;
                ULog.d("SocketRouter", "download mic: " + micMessage.mMicId);
            }
            
            // The caller's cancel action is applied first.
            if(cannelaction != null)
            	micMessage.mAction = cannelaction;
            // A non-user interrupt overrides the cancel action; only NET_Error is mapped, to
            // NetError.
            if (action != null)
            {// 非用户操作下麦
                switch (action)
                {
                    case NET_Error:
                        micMessage.mAction = CannelMicAction.NetError;
                        break;
                }
            }
            // Skipped when the router is gone, for example after onDestroy nulls it.
            if (mRouter != null)
                mRouter.sendMessage(micMessage.getSocketMessage(), false);

            // Notification is cancelled 1000 ms later, on the handler's thread.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    NotificationUtils.cancelNotifcation(SimpleLiveRoomActivity.this);
                }
            }, 1000);
        }
    }

    /**
     * "Give up" button of the mic confirmation dialogs; it cancels the dialog and sends a
     * cancel-mic message for the stored mic id.
     */
    private class DownMicOnClickListener implements View.OnClickListener
    {

        private Dialog dialog;

        /**
         * 0 unless the message panel was open when the dialog appeared.
         */
        private long   startTime;
        private String   mMid = null;
        boolean isMulti = false;

        /**
         * The dialog is held so the click can cancel it; mid and ismulti choose which cancel
         * message is sent.
         */
        public DownMicOnClickListener(Dialog dialog, long startTime, String mid, boolean ismulti)
        {
            this.dialog = dialog;
            this.startTime = startTime;
            mMid = mid;
            isMulti = ismulti;
        }

        @Override
        public void onClick(View v)
        {
            // Taps within 2000 ms of startTime are ignored. With startTime 0, any tap passes; with
            // the panel open at time t, a tap at t+1.5 s is ignored and one at t+2 s works.
            if ((System.currentTimeMillis() - startTime) >= 2000)
            {
                dialog.cancel();
                // Sends the cancel with action OnLine, multi or single as chosen when the dialog
                // was built.
                downMic(true, null, CannelMicAction.OnLine,mMid, isMulti);
            }
        }

    }

    /**
     * Returns the UI to this activity and closes the input panel, before dialogs or after actions.
     */
    private void backToCurrentActivity()
    {
        // Delay argument 1000 is passed to KShareUtil.backToFragmentActivityUI.
        KShareUtil.backToFragmentActivityUI(this, 1000);
        closeFragment();
    }

    /**
     * Asks for the room password; confirming rejoins on the existing connection, and cancelling
     * leaves the room.
     */
    private void showRoomPassword()
    {
    	// Counts attempts; the first prompt shows no toast, every later one shows the
    	// wrong-password toast.
    	passwordShowNum ++;
    	if(passwordShowNum >1)
    		Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "密码错误");
        // No request code is set; the listeners below receive the button clicks instead of the
        // activity's handlers.
        final MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment.createBuilder(SimpleLiveRoomActivity.this, getSupportFragmentManager()).setTitle("请输入房间密码").setLayoutId(R.layout.inputdialog).setNegativeButtonText(R.string.cancel).setPositiveButtonText(R.string.ok).show();

        dialog.setISimpleDialogListener(new ISimpleDialogListener()
        {

            @Override
            public void onPositiveButtonClicked(int requestCode)
            {
                // Reads the dialog's input field at click time.
                String pass = ((EditText) dialog.getDialog().findViewById(R.id.dialog_input)).getText().toString();
                // login false: the session is already logged in, so only a new Join with the
                // entered password is sent.
                joinRoom(pass, false);
            }

            // Cancel or back-dismiss leaves the room, since it cannot be entered without the
            // password.
            @Override
            public void onNegativeButtonClicked(int requestCode)
            {
                finish();
            }
        });
        // Cancelling the dialog by other means also finishes.
        dialog.setISimpleDialogCancelListener(new ISimpleDialogCancelListener()
        {

            @Override
            public void onCancelled(int requestCode)
            {
                finish();
            }
        });

    }

    /**
     * Shows the reconnect dialog after a network-level error, first dropping the mic and closing
     * all players.
     */
    private void showNetError(String message)
    {
        // At most one of the net-error and muted dialogs is shown at a time.
        if (netErrorDialog != null || mutedDialog != null) { return; }

        // sendMessage true, so a cancel message is attempted if this device was recording.
        downMic(true, null, null);
        
        if(mController != null)
        {
        	showPlayerInfo(null,false);
        }
        
        // Closes both playback slots.
        closeMediaPlayer(-1);

        // Non-cancelable; its request code sends the buttons to onPositiveButtonClicked
        // (reconnect) or onNegativeButtonClicked (leave).
        netErrorDialog = (MyDialogFragment) MyDialogFragment.createBuilder(SimpleLiveRoomActivity.this, getSupportFragmentManager())
        		.setTitle("错误").setMessage("网络异常，是否重新连接! ")
                .setNegativeButtonText(R.string.cancel).setCancelable(false).setRequestCode(DIALOG_NET_ERROR_CODE).setPositiveButtonText("重连").show();

        // Does not return to this activity while the muted dialog is showing.
        if (mutedDialog != null && mutedDialog.getDialog() != null && mutedDialog.getDialog().isShowing()) { return; }
        backToCurrentActivity();
    }

    /**
     * Shows a final notice that leaves the room on OK; used for bans, kicks and dissolved
     * families. Only the first call shows it.
     */
    private void showRoomMuted(String message)
    {

        // Later calls are ignored once a muted dialog exists.
        if (mutedDialog != null) { return; }
        
        if(mController != null)
        {
        	showPlayerInfo(null,false);
        }
        
        // All players close before the notice.
        closeMediaPlayer(-1);
        // Pops back to the activity so the dialog is not hidden by a fragment.
        backToCurrentActivity();
        MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle("通知").setMessage(message)
                .setCancelable(false).setRequestCode(DIALOG_MUTED_CODE).setPositiveButtonText(R.string.ok).show();

        // Stored so showNetError and later calls see it.
        mutedDialog = dialog;

    }

    /**
     * Error handling: parsed replies are routed by message key and error code, and network-level
     * errors with no parse result may open the reconnect dialog. Anything unhandled becomes a
     * toast.
     */
    private void processErrorSocketMessage(SocketMessage message)
    {
        if (message != null && message.mError != null)
        {
            ULog.d(TAG, "message Error: " + message.mError.getErrorString());
        }

        // Set false by any case that shows its own UI instead of the generic toast.
        boolean showToast = true;
        // A parse result means the server answered a specific request.
        if (message != null && message.mResult != null && message.mResult.mParseResult != null)
        {
            // Only Join, ServerError and ReqMic have special codes; other keys fall through to the
            // toast.
            switch (message.mResult.mParseResult.mKey)
            {
                // Join errors in the first group end in the muted notice, and 509 opens the
                // password prompt.
                case Message_Join :
                    switch (message.mError.getError())
                    {
                        case 503 :
                        case 533 :
                        case 534 :
                        case 535 :
                            showToast = false;

                            showRoomMuted(message.mError.getErrorString());
                            break;
                        // Each call increments passwordShowNum, so a repeated 509 shows the
                        // wrong-password toast.
                        case 509 :
                            showToast = false;
                            showRoomPassword();
                            break;
                    }
                    break;

                // Server errors 534 and 535 also end in the muted notice.
                case Message_ServerError:
                    switch (message.mError.getError())
                    {
                        case 534 :
                        case 535 :
                            showToast = false;
                            showRoomMuted(message.mError.getErrorString());
                            break;
                    }
                    break;

                // 529 on a mic request gets its own toast only in Show rooms; elsewhere the
                // generic toast appears.
                case Message_ReqMic :
                    switch (message.mError.getError())
                    {
                        case 529 :
                            if (mRoom != null && mRoom.mClass == RoomClass.Show)
                            {
                                showToast = false;
                                Toaster.showLongAtCenter(this, "不能重复排麦");
                            }
                            break;
                    }
                    break;
            }

            // Generic fallback: the server's error string.
            if (showToast)
            {
                Toaster.showLongAtCenter(this, message.mError.getErrorString());
            }
        }
        else
        {

            // No parse result: only codes 100404 and 100405 open the net-error dialog.
            if (message != null && message.mError != null)
            {
                switch (message.mError.getError())
                {
                    // These codes open the reconnect dialog rather than a toast.
                    case 100404 :
                    case 100405 :
                        showToast = false;
                        showNetError(message.mError.getErrorString());
                        break;
                }
            }

            if (showToast)
            {
                Toaster.showLongAtCenter(this, message.mError.getErrorString());
            }
        }
    }

    /**
     * Main dispatch for a successful socket message: validates the parse result, sends errors to
     * processErrorSocketMessage, filters with checkMessage and then routes by key and flag.
     */
    private void processSocketMessage(SocketMessage message)
    {
        // Messages without a parsed key are only logged.
        if (message != null && message.mResult != null && message.mResult.mParseResult != null
                && message.mResult.mParseResult.mKey != null)
        {
        	// A non-zero error on the MESSAGE path is still handled as an error.
        	if(message.mError != null && message.mError.getError() != 0)
        	{
        		processErrorSocketMessage(message);
        	}
        	else
			{
				// checkMessage returns true when it consumed or blocked the message, so no second
				// dispatch happens.
				if(!checkMessage(message.mResult.mParseResult))
				{
	            	// Arrival time from OnMessageReceived is copied onto the parsed message before
	            	// processing.
	            	message.mResult.mParseResult.mBegin = message.mBeginTime;
				    choseMessageProcess(message.mResult.mParseResult);
				}
			}
        }
        else
        {
            ULog.d(TAG, "message type error");
        }
    }
    
    /**
     * The single "more" popup; doMoreBtn and its dismiss callback clean and null it.
     */
    PopupWindow mRoomPop = null;
    
    /**
     * Replaces any existing popup with a new one for the current room, relation, router and apply
     * count.
     */
    private void doMoreBtn()
    {
    	// The old popup is cleaned before replacement.
    	if(mRoomPop != null)
    	{
    		mRoomPop.clean();
    		mRoomPop = null;
    	}
    	
    	// mClubUserApply is passed by value, so later badge changes do not reach this popup.
    	mRoomPop = new PopupWindow(this, mRoom,mGetRelation, mRouter, mClubUserApply);
    	// Dismissing cleans the popup and clears the field so the next tap builds a fresh one.
    	mRoomPop.setEvent(new PopupWindow.OnPopupWindowEvent()
    	{
    		
    		@Override
    		public void onDismiss()
    		{
    	    	if(mRoomPop != null)
    	    	{
    	    		mRoomPop.clean();
    	    		mRoomPop = null;
    	    	}
    		}

    	});
    	// Shown right after the event handler is attached.
    	mRoomPop.show();
    }

    /**
     * Changes the camera filter; nothing happens before the controller exists.
     */
    private void changeFilter(FilterType type)
    {
    	if(mLiveObjectController != null)
    		mLiveObjectController.ChangeFilter(type);
    }
    
    /**
     * Sends a connect-mic request; anonymous users see the login prompt instead.
     */
    private void sendMultiReqMessage()
    {
        if (mRouter != null)
        {
            // Anonymous check first, so no request is sent without an account.
            if (Session.getCurrentAccount().isAnonymous())
            {
                KShareUtil.tipLoginDialog(this);
            }
            else
            {
                MicMessage mic = new MicMessage(MicType.MultiReqMic,mRoom);
                mRouter.sendMessage(mic.getSocketMessage(), false);
            }
        }
    }
    
	/**
	 * Runs view-click events posted through SendMessageToHandle; the view id selects the action.
	 */
	private void processEventViewMessage(EventMessage message)
	{
		switch (message.mViewId)
		{
			// head_back finishes the activity, which leads to the full teardown in onDestroy.
			case R.id.head_back:
			finish();
			break;
			
	        case R.id.btn_camera_switch:
	            if (mLiveObjectController != null)
	            	mLiveObjectController.switchCamera();
	            break;
	
	        case R.id.btn_down_mic:
	            downMic(true, null, null);
	            break;
	            
            // The Boolean payload is the closed flag; any other payload is ignored.
            case R.id.room_video_button:
            	if(message.mObject != null && message.mObject instanceof Boolean)
            	{
            		Boolean closed = (Boolean)message.mObject;
            		mLiveObjectController.CloseOrOpenVideo(closed);
            	}
            	break;
            	
            // Each filter button sets one FilterType; record_filter1 clears it.
            case R.id.record_filter1:
            	changeFilter(FilterType.None);
            	break;
            	
            case R.id.record_filter2:
            	changeFilter(FilterType.LiuNian);
            	break;
            case R.id.record_filter3:
            	changeFilter(FilterType.RiLuo);
            	break;
            case R.id.record_filter4:
            	changeFilter(FilterType.NongYu);
            	break;
            case R.id.record_filter5:
            	changeFilter(FilterType.HeiBai);
            	break;
            case R.id.record_filter6:
            	changeFilter(FilterType.HuaiJiu);
            	break;
            case R.id.record_filter7:
            	changeFilter(FilterType.JiaoPian);
            	break;
            	
            // The "more" button rebuilds the popup.
            case R.id.room_more_btn:
            	doMoreBtn();
            	break;
            	
            case R.id.req_connect_mic_btn:
            	sendMultiReqMessage();
            	break;

		}
	}
	    
    /**
     * Only ViewMessage events are acted on; other types and a null type are ignored.
     */
    private void processEventMessage(EventMessage message)
    {
        // A null message or type is ignored.
        if (message == null || message.mType == null) { return; }
        switch (message.mType)
        {
            case ViewMessage:
            	processEventViewMessage(message);
            break;

            default:
            break;
        }
    }

    /**
     * 过滤被屏蔽用户和系统用户的消息，返回true表示不再处理
     */
    private boolean checkMessage(LiveMessage message)
    {
        // true means the caller must not dispatch this message.
        boolean ret = false;
        // A null message is not blocked.
        if (message == null) return ret;
        switch(message.mKey)
        {
        // Global gifts skip all filtering, including blocked-user and system-user checks.
        case Message_GlobalGift:
        	break;
        default:
        {
	        // The sender uid drives both filters; an empty uid skips them.
	        String uid = message.mUid;
	
	        if(!TextUtils.isEmpty(uid))
	        {
	        	// A blocked sender is recorded as the boolean preference "mk_" + uid.
	        	boolean isMask = PreferencesUtils.loadPrefBoolean(this, "mk_" + uid, false);
	        	if(isMask)
	        	{
	    			// For a blocked sender, only keys whose ordinal is 6 or 7 are dropped; other
	    			// keys from that sender still pass.
	    			int i = message.mKey.ordinal();
	        		switch(i)
	        		{
	        		case 6:
	        		case 7:
	        			ret = true;
	        			return ret;
	        		default:
	        			break;
	        		}
	        	}
	        	
	        	try
	        	{
		        	// A numeric uid of zero or less is treated as a system sender; a non-numeric
		        	// uid throws, is caught and passes through unfiltered.
		        	long uidl = Long.parseLong(uid);
		        	// Example: uid "0" returns true, "123" passes, and "abc" passes through the
		        	// catch.
		        	if(uidl <= 0)
		        	{
		        		ret = true;
		    			switch (message.mKey)
		    			{
		    	            case Message_Join:
		    	            case Message_Leave:
		    	                // Join and Leave ACKs from such senders are still processed,
		    	                // directly here, without the mBegin stamp.
		    	                if (message.mFlag == Message_Flag.Message_ACK)
		    	                {
		    	                    // Dispatched here because processSocketMessage will skip the
		    	                    // message once this returns true.
		    	                    choseMessageProcess(message);
		    	                }
		    	                break;
		    	        }
		        	}
	        	}catch(NumberFormatException e)
	        	{
	        		
	        	}
	        }
        	break;
        }
        }

        return ret;
    }

    /**
     * Routes a parsed message to its key's processor and calls the method for its flag; keys
     * without a processor are only logged.
     */
    private void choseMessageProcess(LiveMessage message)
    {
        if (message == null) return;
        ULog.d("SocketRouter", "choseMessageProcess begin " + message.mKey + "; flag: " + message.mFlag);
        // Map lookup by key; a missing key means no processing.
        LiveMessageProcess process = mMessageProcessMap.get(message.mKey);
        if (process != null)
        {
            // Each flag calls its own method; subclasses override these to treat ACKs or server
            // pushes differently.
            switch (message.mFlag)
            {
                case Message_ACK:
                    process.ackMessage(message);
                    break;
                case Message_Broadcast:
                    process.broadcastMesssage(message);
                    break;
                case Message_Normal:
                    process.normalMessage(message);
                    break;
                case Message_Server:
                    process.serverMessage(message);
                    break;
                default:
                    break;
            }
        }
        ULog.d("SocketRouter", "choseMessageProcess end " + message.mKey + "; flag: " + message.mFlag);
    }

    /**
     * Key-to-processor table filled by an instance initializer, one processor instance per key.
     */
    private HashMap<MessageKey, LiveMessageProcess> mMessageProcessMap = new HashMap<MessageKey, LiveMessageProcess>()
    {
		// Needed because the anonymous subclass of HashMap is Serializable.
		private static final long serialVersionUID = 1L;

        {
            put(MessageKey.Message_AdjustMic, new AdjustMicMessage());
            put(MessageKey.Message_CancelMic, new CancelMicMessage());
            put(MessageKey.Message_ChangeBanzou, new ChangeBanzouMessage());
            put(MessageKey.Message_ChangeMic, new ChangeMicMessage());
            put(MessageKey.Message_CloseMic, new CloseMicMessage());
            put(MessageKey.Message_Family, new FamilyMessage());
            put(MessageKey.Message_FAMILY_DISSOLVE, new FamilyDisMessage());
            put(MessageKey.Message_Gift, new GiftMessageProcess());
            put(MessageKey.Message_Join, new JoinMessage());
            put(MessageKey.Message_KickUser, new KickUserMessage());
            put(MessageKey.Message_Leave, new LeaveMessage());
            put(MessageKey.Message_Media, new MediaMessage());
            put(MessageKey.Message_MuteRoom, new MuteRoomMessage());
            put(MessageKey.Message_OpenMic, new OpenMicMessage());
            put(MessageKey.Message_ReqMic, new ReqMicMessage());
            put(MessageKey.Message_RoomMod, new RoomModMessage());
            put(MessageKey.Message_RoomUpdate, new RoomUpdateMessage());
            put(MessageKey.Message_STalk, new STalkMessage());
            put(MessageKey.Message_Talk, new TalkMessage());
            put(MessageKey.Message_Toast, new ToastMessage());
            put(MessageKey.Message_ServerSys, new ServerSysMessage());

            put(MessageKey.Message_MultiReqMic, new MultiReqMicMessage());
            put(MessageKey.Message_MultiInviteMic, new MultiInviteMicMessage());
            put(MessageKey.Message_MultiChangeMic, new MultiChangeMicMessage());
            put(MessageKey.Message_MultiCloseMic, new MultiColseMicMessage());
            put(MessageKey.Message_MultiConfirmMic, new MultiConfirmMicMessage());
            put(MessageKey.Message_MultiMedia, new MultiMediaMessage());
            put(MessageKey.Message_MultiOpenMic, new MultiOpenMicMessge());
            put(MessageKey.Message_MultiDelMic, new MultiDelMicMessage());
            put(MessageKey.Message_MultiCancelMic, new MultiCancelMicMessage());

            put(MessageKey.Message_GlobalGift, new GlobalGiftMessageProcess());

        }
    };

    /**
     * Base processor: all four flag methods forward to comProcess, which does nothing. Subclasses
     * override comProcess for shared handling or a single flag method to single it out.
     */
    private class LiveMessageProcess
    {
        /**
         * Called for a server ACK of this client's own request.
         */
        public void ackMessage(LiveMessage message)
        {
            comProcess(message);
        }

        public void broadcastMesssage(LiveMessage message)
        {
            comProcess(message);
        }

        public void serverMessage(LiveMessage message)
        {
            comProcess(message);
        }

        public void normalMessage(LiveMessage message)
        {
            comProcess(message);
        }

        /**
         * Empty by default, so keys whose subclass does not override it are ignored.
         */
        public void comProcess(LiveMessage message)
        {

        }
    }
    
    /**
     * Overrides nothing, so confirm-mic messages are received and ignored.
     */
    private class MultiConfirmMicMessage extends LiveMessageProcess
    {
    }

    /**
     * Multi-mic cancel: the ACK confirms with a toast and refreshes lists; other flags refresh,
     * log the message on page 0 and close the secondary player.
     */
    private class MultiCancelMicMessage extends LiveMessageProcess
    {
        /**
         * Overriding ackMessage means comProcess does not run for ACKs.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
            Toaster.showShort(SimpleLiveRoomActivity.this, "操作成功");
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_MultiReqMic);
        }

        /**
         * The base comProcess is empty; super is called only for form.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            super.comProcess(message);
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_MultiReqMic);
            addMessageToAdapter(0, message, true);
            // The secondary slot holds the connect-mic stream, so it is closed.
            closeMediaPlayer(1);
        }
    }

    /**
     * Multi-mic delete: the ACK gives a toast; every path refreshes user lists with the
     * MultiReqMic key.
     */
    private class MultiDelMicMessage extends LiveMessageProcess
    {
        @Override
        public void ackMessage(LiveMessage message)
        {
            Toaster.showShort(SimpleLiveRoomActivity.this, "操作成功");
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_MultiReqMic);
        }

        @Override
        public void comProcess(LiveMessage message)
        {
            super.comProcess(message);
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_MultiReqMic);
        }
    }

	/**
	 * Handles only the server push that opens a connect-mic slot for this user; it stores the
	 * publish data and shows the confirmation dialog.
	 */
	private class MultiOpenMicMessge extends LiveMessageProcess
	{
		/**
		 * Other flags reach the empty base comProcess.
		 */
		@Override
		public void serverMessage(LiveMessage message)
		{
			processOpenMic(message);
		}
		
		private void processOpenMic(LiveMessage message)
		{
			if(message instanceof MicMessage)
			{
				MicMessage mic = (MicMessage)message;
	            // Kept for MultiUpMic after MultiMedia's ACK.
	            mRightPubRtmp = mic.mRtmp;
	            // No song is passed; the media type decides the dialog text and the mid is kept
	            // for cancelling.
	            conFirmUpMicDialog(null, mic.mMedia, mic.mMicId);
			}
		}
	}
	
	/**
	 * Multi-mic close: an ACK or server push drops the local mic without sending a message;
	 * broadcasts are logged on page 0.
	 */
	private class MultiColseMicMessage extends LiveMessageProcess
    {
    	/**
    	 * Local teardown only; sendMessage is false in this downMic.
    	 */
    	@Override
    	public void ackMessage(LiveMessage message)
    	{
    		downMic();
    	}
    	
    	@Override
    	public void serverMessage(LiveMessage message)
    	{
    		downMic();
    	}
    	
    	/**
    	 * Reached for broadcast and normal flags only.
    	 */
    	@Override
        public void comProcess(LiveMessage message)
        {
    		addMessageToAdapter(0, message, true);
        }
    }

    /**
     * A new user takes the secondary slot: lists are refreshed, the slot's playback URL and user
     * are updated, and a real departing user is logged.
     */
    private class MultiChangeMicMessage extends LiveMessageProcess
    {
        @Override
        public void comProcess(LiveMessage message)
        {
        	// Two refresh broadcasts, one each for the ChangeMic and ReqMic keys.
        	sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_ChangeMic);
        	sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_ReqMic);
            if (message instanceof MicMessage)
            {
                MicMessage mic = (MicMessage) message;
                // Only the first URL entry is used; without one, the previous URL stays.
                if (mic.mRtmp != null && mic.mRtmp.urlsList != null && mic.mRtmp.urlsList.size() > 0) {
                    mRightAudRtmpUrl = mic.mRtmp.urlsList.get(0);
                }
                 // Set even when mUpUser is null, which empties the slot.
                 mMicRightUser = mic.mUpUser;
                 
                 // The recorder user is updated unless it is already pinned to the current
                 // account.
                 processRecorderUser(mMicRightUser);
                
                // Anonymous or missing departing users are neither logged nor have their slot
                // closed.
                if (mic.mDownUser != null && !mic.mDownUser.isAnonymous()) {
                    addMessageToAdapter(0, message, true);
                    closeMediaPlayer(1);
                }
            }
        }
    }
    
    /**
     * Invite to connect mic: the ACK confirms with a toast and returns to the activity; other
     * flags log on page 0.
     */
    private class MultiInviteMicMessage extends LiveMessageProcess
    {
    	@Override
    	public void ackMessage(LiveMessage message)
    	{
    		// Confirmation for the user who sent the invite.
    		Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "操作成功");
    		backToCurrentActivity();
    	}
    	
    	@Override
    	public void comProcess(LiveMessage message)
    	{
    		addMessageToAdapter(0, message, true);
    	}
    }
    
    /**
     * Connect-mic requests: the ACK confirms to the requester, while broadcasts bump the
     * performer's request badge.
     */
    private class MultiReqMicMessage extends LiveMessageProcess
    {
    	@Override
    	public void ackMessage(LiveMessage message)
    	{
    		Toaster.showShort(SimpleLiveRoomActivity.this, "请求连麦成功");
    		sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_MultiReqMic);
    	}

    	@Override
    	public void comProcess(LiveMessage message)
    	{
    		// Only the current performer of a Show room counts requests.
    		if(canDoConnectMic())
    			setMultiReqNum(multiReqNum + 1);
    	}
    }

	/**
	 * Multi-mic media: the ACK starts publishing into the secondary slot; other flags open or
	 * close the secondary player for everyone else.
	 */
	private class MultiMediaMessage extends LiveMessageProcess
	{
        /**
         * ACK of this user's MultiMedia confirmation.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
            SimpleMessage micMsg = (SimpleMessage) message;
            // Heartbeats start before publishing; downMic stops them.
            startHeartBeat();
            // Secondary publish uses mRightPubRtmp stored by MultiOpenMic, in Perform mode with no
            // song.
            MultiUpMic(false, null, SongStudioMod.Perform, micMsg.mMedia);

            // Labels the secondary slot with the user set by MultiChangeMic.
            mLiveObjectController.setUser(LiveObjectIndex.Secondary, mMicRightUser);
            
        }

        /**
         * A client that is itself the right user only relabels; others react to the accept or
         * reject.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            // The uid matches the current account, so this client is the one publishing.
            if (mMicRightUser != null && mMicRightUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
            {
            	mLiveObjectController.setUser(LiveObjectIndex.Secondary, mMicRightUser);
            }
            else
            {
            	if (message instanceof SimpleMessage) {
            		final SimpleMessage msg = (SimpleMessage) message;

                    // Accept with both a URL and a user starts playback; anything else clears the
                    // slot.
                    if (msg.mAckType == ACKType.Accept && mRightAudRtmpUrl != null && mMicRightUser != null ) {
                        // Mix-stream flag is copied from the user to the URL before opening.
                        mRightAudRtmpUrl.isMixStream = mMicRightUser.isMixStreams;
                        closeMediaPlayer(1);
                        // Any old secondary player is closed first so openMediaPlayer starts
                        // fresh.
                        openMediaPlayer(mRightAudRtmpUrl, 1);
                        mLiveObjectController
                                .setUser(LiveObjectIndex.Secondary, mMicRightUser);
                    } else {
                    	// A rejected or incomplete reply clears the right-slot state.
                    	mRightAudRtmpUrl = null;
                    	mMicRightUser = null;
                        closeMediaPlayer(1);
                    }

                    // Both outcomes are logged on page 0.
                    addMessageToAdapter(0, message, true);
                }
            }
        }
    }
	
    /**
     * Shows the message text as a short centered toast; empty text shows nothing.
     */
    private class ToastMessage extends LiveMessageProcess
    {

    	@Override
    	public void comProcess(LiveMessage message)
    	{
    		if(message instanceof SimpleMessage)
    		{
    			SimpleMessage msg = (SimpleMessage)message;
    			if(!TextUtils.isEmpty(msg.mMsg))
    				Toaster.showShortAtCenter(SimpleLiveRoomActivity.this, msg.mMsg);
    		}
    	}
    }

    /**
     * Gift messages: own ACKs are skipped, free gifts can be hidden by a preference, and gifts are
     * routed to pages and animations by type and panel.
     */
    private class GiftMessageProcess extends LiveMessageProcess
    {

        /**
         * Own gift ACKs are ignored; the broadcast copy is handled instead.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
        }

        /**
         * A null gift object triggers a gift-list reload and shows nothing.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            if (message instanceof GiftMessage)
            {
            	GiftMessage giftMsg = (GiftMessage) message;
            	if(giftMsg != null)
            	{
            		Gift giftObj = giftMsg.getGift();
            		// Free means price "0"; free gifts pass only when the isShowFreeGift
            		// preference is true, which it is by default.
            		if(giftObj == null || !"0".equalsIgnoreCase(giftObj.price) || PreferencesUtils.loadPrefBoolean(SimpleLiveRoomActivity.this, PRE_KEY_SHOWFREEGIFT, true))
            		{
                        // Gifts to this user bump the gift badge unless page 3 is current.
                        if (giftMsg.mTo != null && giftMsg.mTo.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid) && mPager.getCurrentItem() != 3)
                        {
                            mRightNum ++;
                            KShareUtil.setNumUpIcon(mRightNum, (Button) findViewById(R.id.notify_count_right));
                        }
                        
            			// Only some gift types animate; the switch decides.
            			boolean showAnim = false;
            			if(giftObj != null)
            			{
                            // Routing by gift type: SaQian depends on panel, GuiBin goes to page 0
                            // without animation, and HanHua goes to page 0 with animation.
                            switch (giftObj.mType)
                            {
                                // Example: a SaQian gift on the Gift panel goes only to page 2
                                // without animation; on any other panel it goes to page 0 with
                                // animation.
                                case SaQian:
                                    // Panel decides placement for this type only.
                                    switch (message.mPanel)
                                    {
                                        case Gift:
                                            addMessageToAdapter(2, message, true);
                                            break;
                                        default:
                                        	showAnim = true;
                                            addMessageToAdapter(0, message, true);
                                            break;
                                    }
                                    break;
                                case GuiBin:
                                    addMessageToAdapter(0, message, true);
                                    break;
                                // Hanhua always animates.
                                case HanHua:
                                    addMessageToAdapter(0, message, true);
                                    showAnim = true;
                                    break;
                                // Other types go to pages 0 and 2 and animate only when sent to
                                // the current performer or when no target is set.
                                default:
                                    addMessageToAdapter(0, message, true);
                                    addMessageToAdapter(2, message, true);
                                    // With no performer, or a target other than the performer, the
                                    // empty branch leaves showAnim false.
                                    if (mMicUser == null || (giftMsg.mTo != null && !mMicUser.mUid.equals(giftMsg.mTo.mUid)))
                                    {
                                    }
                                    else
                                    {
                                    	showAnim = true;
                                    }
                                    break;
                            }

                            ULog.d("LiveGiftView", "showAnim: " + showAnim + "gift.id: " + giftObj.gid);
                            // Animation choice follows the rule on the next comment.
                            if (showAnim)
                            {
                                String fullName = giftMsg.mFrom != null ? giftMsg.mFrom.getFullName() : "";
                                // giftMode not "1" and a non-hanhua gift use the side gift view;
                                // otherwise the center view plays, except for messages whose
                                // mGlobal is "1".
                                if(!"1".equalsIgnoreCase(mConfig.giftMode) && giftObj.mType != GiftType.HanHua)
                                	mGiftView.playGiftAnim(mConfig, giftObj, giftMsg);
                                else
                                {
                                	// Global gifts are skipped here because
                                	// GlobalGiftMessageProcess plays them.
                                	if(!"1".equalsIgnoreCase(giftMsg.mGlobal))
                                		mCenterGiftView.playGiftAnim(mConfig, giftObj, giftMsg);
                                }
                            }
            			}
                        else
                        {
                            // Reload Gift List.
                            KShareApplication.getInstance().initGiftList();
                        }
            		}
            	}
            }
        }

    }
    
	/**
	 * Gifts relayed from any room are shown in the center view; own ACKs are ignored.
	 */
	private class GlobalGiftMessageProcess extends LiveMessageProcess
	{
		/**
		 * Own ACK skipped, as for room gifts.
		 */
		@Override
		public void ackMessage(LiveMessage message)
		{
		}
		
		@Override
		public void comProcess(LiveMessage message)
		{
			if (message instanceof GiftMessage)
			{
				GiftMessage giftMsg = (GiftMessage) message;
				if(giftMsg != null)
				{
					Gift giftObj = giftMsg.getGift();
					if(giftObj == null || !"0".equalsIgnoreCase(giftObj.price) || PreferencesUtils.loadPrefBoolean(SimpleLiveRoomActivity.this, PRE_KEY_SHOWFREEGIFT, true))
					{
						ULog.d("SocketRouter", "Global Gift: " + giftObj);
						if(giftObj != null)
						{
							// Marked global before playing, the marker GiftMessageProcess checks
							// on mGlobal.
							giftObj.mGlobal = "1";
							// Compares this room's rid to the message's rid as strings; a gift
							// from another room plays without sound.
							if(!mRoom.rid.equalsIgnoreCase("" + giftMsg.mRid) )
							{
								giftObj.mPlaySound = false;
							}
                            // Global gifts always use the center view, whatever giftMode is.
                            mCenterGiftView.playGiftAnim(mConfig, giftObj, giftMsg);
						}
						else
						{
							// Unknown gift, so the gift list is reloaded.
							KShareApplication.getInstance().initGiftList();
						}
					}
				}
			}
		}
	}

    /**
     * Room chat: your own message is added once, from its ACK, and broadcast copies from others go
     * to page 0.
     */
    private class TalkMessage extends LiveMessageProcess
    {
        /**
         * ACK echo of a message this user sent.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
            addMessageToAdapter(0, message, true);
        }

        /**
         * Broadcast and other flags come here.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            // Your own uid is skipped because the ACK already added it; messages with an empty uid
            // are added.
            if (TextUtils.isEmpty(message.mUid) || !message.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
            {
                addMessageToAdapter(0, message, true);
            }
        }
    }

    /**
     * Private chat: goes to page 1, bumping the middle badge when page 1 is not current.
     */
    private class STalkMessage extends LiveMessageProcess
    {
        @Override
        public void comProcess(LiveMessage message)
        {
            // Badge counts only while the private page is hidden.
            if (mPager.getCurrentItem() != 1)
            {
                mMidNum ++;
                KShareUtil.setNumUpIcon(mMidNum, (Button) findViewById(R.id.notify_count_middle));
            }
            // Added in every case, so the message is waiting when the page opens.
            addMessageToAdapter(1, message, true);
        }
    }

    /**
     * The performer changes: the primary URL and performer are updated, everything local is torn
     * down, and in Match rooms the departing user's score is shown.
     */
    private class ChangeMicMessage extends LiveMessageProcess
    {

        @Override
        public void comProcess(LiveMessage message)
        {
        	// Mic lists are refreshed before anything else.
        	sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_ChangeMic);
            if (message instanceof MicMessage)
            {
                MicMessage mic = (MicMessage) message;
                // Only the first URL entry is used; without one, the previous mAudRtmpUrl stays.
                if (mic.mRtmp != null && mic.mRtmp.urlsList != null && mic.mRtmp.urlsList.size() > 0)
                    mAudRtmpUrl = mic.mRtmp.urlsList.get(0);

                // Player info and gift animations are cleared for the new performer.
                showPlayerInfo(null, false);

                // The message's banzou is attached to the new performer object.
                if(mic.mUpUser != null)
                	mic.mUpUser.mBanzou = mic.mBanzou;
                // mMicUser may become null when nobody is up.
                mMicUser = mic.mUpUser;
                
                // The recorder user is updated unless it is pinned to the current account.
                processRecorderUser(mMicUser);

                // All players close; MediaMessage reopens playback when the new performer's stream
                // is confirmed.
                closeMediaPlayer(-1);
                // Local mic teardown with no message to the server.
                downMic();

                // Anonymous or missing departing users are not logged.
                if (mic.mDownUser != null && !mic.mDownUser.isAnonymous())
                {
                    addMessageToAdapter(0, message, true);

                    // The score lookup runs only on the departing user's own device.
                    if (mic.mDownUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
                    {
                        // Only Match rooms fetch a score, keyed by user, room and the departing
                        // mic id.
                        if (mRoom.mClass == RoomClass.Match)
                        {
                            RoomRank rank = new RoomRank(Session.getCurrentAccount().uid, mRoom.rid, mic.mDownUser.mMicId);
                            rank.setListener(new RoomRankListener());
                            rank.getSongScore();
                        }
                    }
                }

            }
        }
    }
    
    /**
     * Shows the PK result dialog for the user returned with the song score.
     */
    private class RoomRankListener extends SimpleRequestListener
    {

        @Override
        public void onRequestStarted(RequestObj rObj)
        {
            super.onRequestStarted(rObj);
        }

        @Override
        public void onRequestFinished(RequestObj rObj)
        {
            super.onRequestFinished(rObj);
            if (rObj instanceof RoomRank)
            {
                RoomRank rank = (RoomRank) rObj;
                showUserScoreDialog(rank.mUser);
            }
        }
    }

    /**
     * Live config results: a live-server result starts the connection and schedules the
     * room-params fetch, and a room-params result is only logged. Failures end in a muted notice
     * or a toast.
     */
    private SimpleRequestListener mLiveConfigListener = new SimpleRequestListener()
    {

        @Override
        public void onRequestStarted(RequestObj rObj)
        {
            super.onRequestStarted(rObj);
        }

        // The same listener receives both the server-address result and the later room-params
        // result.
        @Override
        public void onRequestFinished(RequestObj rObj)
        {
            super.onRequestFinished(rObj);
            if (rObj instanceof LiveConfig)
            {
                mConfig = (LiveConfig) rObj;

                // APIKey_LiveServer means addr and port are now known.
                if (rObj.getAPIKey() == APIKey.APIKey_LiveServer)
                {
                    // Connects on an AsyncTask worker thread, off the main thread.
                    new ConnectRoomTask().execute();

                    // Room params are requested 5000 ms later; that result comes back here under a
                    // different API key.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mConfig.getRoomparam();
                        }
                    }, 5000);
                }
                else
                {
                    // Room-params result: giftMode and giftPlayTime are now set on mConfig.
                    ULog.d(TAG, "mConfig giftMode = " + mConfig.giftMode + ";giftPlayTime = " + mConfig.giftPlayTime);
                }
            }
        }

        // 503 and 533 end in the muted notice; other failures show a toast and the room stays
        // open.
        @Override
        public void onRequestFailed(RequestObj rObj)
        {
            super.onRequestFailed(rObj);
            if (rObj != null)
            {
                // Error number chooses the UI; a null request does nothing.
                switch (rObj.getErrno())
                {
	                // The room's own ContextError supplies this message, not the http one used in
	                // the default branch.
	                case 503:
	                case 533:
	                    showRoomMuted(ContextError.getErrorString(rObj.getErrno()));
	                    break;
	
	                default:
	                		ToastUtils.show(SimpleLiveRoomActivity.this, com.garretra.kshare.http.ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
	                		break;
                }
            }  
        }

        @Override
        public void onRequestCancel(RequestObj rObj)
        {
            super.onRequestCancel(rObj);
        }

    };

    /**
     * Runs connectRoom in the background, so socket connect, login and join happen off the main
     * thread.
     */
    private class ConnectRoomTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Only the background step does work; the pre and post steps just call super.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if(mConfig != null)
                connectRoom(mConfig.addr, mConfig.port);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
    
    /**
     * Current connection; replaced by connectRoom and nulled in onDestroy.
     */
    private SocketRouter mRouter = null;

    /**
     * Opens a new SocketRouter and, when connected, logs in and joins with the password saved for
     * this room.
     */
    private void connectRoom(String ip, int port)
    {
        // An old router is disconnected first so only one connection stays open.
        if (mRouter != null)
        {
            mRouter.disconnect();
            mRouter = null;
        }
        
        // A missing address or a port of 0 or less leaves mRouter null and does not connect.
        if (TextUtils.isEmpty(ip) || port <= 0) return ;
        
        mRouter = new SocketRouter(ip, port);
        mRouter.setListener(SimpleLiveRoomActivity.this);
        // The listener is set before connect so no callback is missed.
        boolean connect = mRouter.connect();
        if (connect)
        {
            // The saved password is stored under "rid" + rid and defaults to an empty string; a
            // wrong or missing one leads to the 509 password prompt.
            joinRoom(PreferencesUtils.loadPrefString(this, "rid" + mRoom.rid, ""), true);
        }
    }

    /**
     * Sends Login (only when login is true) and then Join, both signed with mConfig.livesig;
     * nothing is sent without a config.
     */
    private void joinRoom(String password, boolean login)
    {
        // Login is sent only on a fresh connection; password retries skip it.
        if (login && mConfig != null)
        {
        	SimpleMessage message = new SimpleMessage(SimpleType.Message_Login, mRoom, mConfig.livesig);
            mRouter.sendMessage(message.getSocketMessage(), false);
        }

        // Join carries the trimmed password, and JoinMessage's ACK saves it for next time.
        if (mConfig != null)
        {
        	SimpleMessage message = new SimpleMessage(SimpleType.Message_Join, mRoom, mConfig.livesig);
            // A null password would throw here; the callers pass a pref value or EditText text.
            mRoom.passward = password.trim();
            message.roomPass = mRoom.passward;
            mRouter.sendMessage(message.getSocketMessage(), false);
        }
    }
    
    /**
     * Starts playing a stream in slot pos (1 means secondary, anything else primary), as video
     * when url.media is "video" and as audio otherwise.
     */
    private void openMediaPlayer(RtmpUrls url, final int pos)
    {
        // A missing URL or uid means there is nothing to play.
        if (url == null || TextUtils.isEmpty(url.uid)) { return; }
        String audiourl = null, videourl = null;
        // Case-insensitive "video" picks the video player and URL.
        boolean video = url.media.equalsIgnoreCase("video");
        audiourl = url.urlAudio;
        if (video)
        {
            videourl = url.urlVideo;
        }
        
        String uid = url.uid;
        ULog.d("SocketRouter", "audiourl: " + audiourl);
        ULog.d("SocketRouter", "videourl: " + videourl);
        
        // Any pos other than 1 selects the primary slot.
        LiveObjectIndex index =  LiveObjectIndex.Primary;
        if(pos == 1)
        	index = LiveObjectIndex.Secondary;
        
        LiveObjectType type = video ? LiveObjectType.VideoPlayer : LiveObjectType.AudioPlayer;
        
        // The live object is labelled with a bare User holding only the uid.
        User user = new User();
        user.mUid = uid;
        
        // Secondary playback while this device records uses url.host in place of the URL's own
        // host.
        if(index == LiveObjectIndex.Secondary)
        {
        	ULog.d("rtmp://", "rtmp:// host: " + url.host);
        	// The host is replaced only when a recorder exists.
        	if(mLiveObjectController.haveRecorder())
        	{
		        if(!TextUtils.isEmpty(url.host))
		        {
		        	// Rewrites the RtmpUrls object in place, so the stored mRightAudRtmpUrl keeps
		        	// the rewritten URLs.
		        	url.urlAudio = URLUtils.UrlReplaceHost(url.urlAudio, url.host);
		        	url.urlVideo = URLUtils.UrlReplaceHost(url.urlVideo, url.host);
		        }
        	}
        }
        
        // Play controls switch from audio to video when a video stream arrives; record controls
        // are left alone.
        if(mController.isPlayController())
        {
        	// Only an upgrade from audio to video happens here.
        	if(!mController.isPlayVideo())
        	{
        		if(video)
        		{
					mController.setControllerType(LiveControllerType.VideoPlay);
        		}
        	}
    		// Lyrics are closed when a second stream starts.
    		if(index == LiveObjectIndex.Secondary)
    			mController.ClosePlayLyric();
        }
        
        // Replaces any object in that slot; recorder arguments are null because this is playback.
        mLiveObjectController.addLiveObject(index
        								  ,type
        								  ,url
        								  ,null
        								  ,null
        								  ,user);
        
        // Playback starts immediately after adding.
        mLiveObjectController.startLiveObject(index);

    }

    /**
     * -1 closes all slots, 0 the primary and 1 the secondary; other values do nothing.
     */
    private void closeMediaPlayer(int index)
    {
    	switch (index)
    	{
		case -1:
				mLiveObjectController.removeAll();
			break;
		case 0:
			mLiveObjectController.removeLiveObject(LiveObjectIndex.Primary);
			break;
		case 1:
			mLiveObjectController.removeLiveObject(LiveObjectIndex.Secondary);
			break;
		}
    }

    /**
     * Heartbeat timer; null means no heartbeat is running.
     */
    private Timer timer = null;

    /**
     * Starts periodic heartbeats unless one is running: the first one immediately, then every
     * room.heartbeat seconds, or every 5000 ms when that is unset.
     */
    private void startHeartBeat()
    {
        // Guards against a second timer while on mic.
        if (this.timer == null)
        {
        	timer = new Timer();
            // Default period when the room gives no heartbeat.
            long delay = 5000;
            if (mRoom != null && mRoom.heartbeat > 0)
            {
                // Seconds to ms; example: heartbeat 10 gives a 10000 ms period.
                delay = mRoom.heartbeat * 1000;
            }
            // A TimerTask runs on the Timer's own thread, so each beat is sent from there through
            // mRouter.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                	// Each beat builds a new Message_HeartBeat for the current mRoom.
                	SimpleMessage message = new SimpleMessage(SimpleType.Message_HeartBeat, mRoom);
                    mRouter.sendMessage(message.getSocketMessage(), false);
                }
            }, 0, delay);
        }
    }

    /**
     * Cancels and clears the timer so startHeartBeat can create a new one; does nothing when none
     * is running.
     */
    private void stopHeartBeat()
    {
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }
    
    /**
     * Publishes this device into the secondary slot from mRightPubRtmp, then tunes the primary
     * player when its URL has a host; does nothing without publish data.
     */
    private void MultiUpMic(boolean isOpenVedio,final Song upMicSong,final SongStudioMod mod, final String media)
    {
        mController.setMod(mod);

        // Video is used only when media is "video" and a URL list exists; otherwise audio
        // publishes to urlpub.
        boolean openvideo = false;
        // Without publish data from MultiOpenMic nothing starts, not even the controller change.
        if (mRightPubRtmp != null)
        {
            String audio = mRightPubRtmp.urlpub;
            String video = "";
            // The first list entry provides both the audio and the video publish URL.
            if (!TextUtils.isEmpty(media) && media.equalsIgnoreCase("video"))
            {

                if (mRightPubRtmp.urlsList != null && mRightPubRtmp.urlsList.size() > 0)
                {
                    audio = mRightPubRtmp.urlsList.get(0).urlAudio;
                    video = mRightPubRtmp.urlsList.get(0).urlVideo;
                    openvideo = true;
                }
            }
            
            // Controller switches to record mode before the recorder is added.
            if(openvideo)
            	mController.setControllerType(LiveControllerType.VideoRecord);
            else
            	mController.setControllerType(LiveControllerType.AudioRecord);
            
        	// Opens video on the live objects before recording, false meaning not closed.
        	mLiveObjectController.CloseOrOpenVideo(false);

            ULog.d("SocketRouter", "audio: " + audio);
            ULog.d("SocketRouter", "video: " + video + "; openvideo: " + openvideo);
            
            LiveObjectType type = LiveObjectType.AudioRecorder;
            
            // A fresh RtmpUrls owned by mRightPubRtmp holds this device's publish URLs and uid.
            final RtmpUrls url = mRightPubRtmp.new RtmpUrls();
            url.media = media;
            url.uid = Session.getCurrentAccount().uid;
            url.urlAudio = audio;
            url.urlVideo = video;
            if(openvideo)
            {
            	type = LiveObjectType.VideoRecorder;
            }
            
            User user = new User();
            user.mUid = Session.getCurrentAccount().uid;
            
            // Secondary slot gets the recorder, mode and song.
            mLiveObjectController.addLiveObject(LiveObjectIndex.Secondary
                    , type
                    ,url
                    ,mod
                    ,upMicSong
                    ,user);
            
            mLiveObjectController.startLiveObject(LiveObjectIndex.Secondary);
            
            // Song and studio are set after the recorder starts, since the studio comes from that
            // recorder.
            mController.setSong(upMicSong);
            mController.setSongStudio(mLiveObjectController.getSongStudio());
            // The primary stream is the one being played while publishing.
            LiveObject obj = mLiveObjectController.getLiveObject(LiveObjectIndex.Primary);
            RtmpUrls rtmp = obj.getRtmp();
            ULog.d("rtmp://", "rtmp://host: " + rtmp.host);
            // With a host given, the primary URLs are rewritten to it and the buffer time is set
            // to 400.
            if(!TextUtils.isEmpty(rtmp.host))
            {
            	rtmp.urlAudio = URLUtils.UrlReplaceHost(rtmp.urlAudio, rtmp.host);
            	rtmp.urlVideo = URLUtils.UrlReplaceHost(rtmp.urlVideo, rtmp.host);
            	// The buffer value is set only in the rewrite case.
            	obj.setPlayBufferTime(400);
            }
            
        }
    }
    
    /**
     * Publishes this device into the primary slot from mPubRtmp; the song and studio are always
     * set, and the primary slot is started even without publish data.
     */
    private void upMic(boolean isOpenVedio,final Song upMicSong,final SongStudioMod mod, final String media)
    {
        mController.setMod(mod);

        // Publish data comes from OpenMicMessage.
        if (mPubRtmp != null)
        {
            String audio = mPubRtmp.urlpub;
            String video = "";
            boolean openvideo = false;
            // Same rule as MultiUpMic: "video" plus a URL list gives video, otherwise audio on
            // urlpub.
            if (!TextUtils.isEmpty(media) && media.equalsIgnoreCase("video"))
            {

                if (mPubRtmp.urlsList != null && mPubRtmp.urlsList.size() > 0)
                {
                    audio = mPubRtmp.urlsList.get(0).urlAudio;
                    video = mPubRtmp.urlsList.get(0).urlVideo;
                    openvideo = true;
                }
            }

            if(openvideo)
            	mController.setControllerType(LiveControllerType.VideoRecord);
            else
            	mController.setControllerType(LiveControllerType.AudioRecord);
            
            LiveObjectType type = LiveObjectType.AudioRecorder;
            
            // New publish URL object for this device's uid.
            final RtmpUrls url = mPubRtmp.new RtmpUrls();
            url.media = media;
            url.uid = Session.getCurrentAccount().uid;
            url.urlAudio = audio;
            url.urlVideo = video;
            if(openvideo)
            {
            	type = LiveObjectType.VideoRecorder;
            }
            
            User user = new User();
            user.mUid = Session.getCurrentAccount().uid;
            
            mLiveObjectController.addLiveObject(LiveObjectIndex.Primary
                    									, type
                    									,url
                    									,mod
                    									,upMicSong
                    									,user);
        }
        
        // These run even when mPubRtmp is null.
        mController.setSong(upMicSong);
        mController.setSongStudio(mLiveObjectController.getSongStudio());
        
        // Starts whatever object the primary slot holds.
        mLiveObjectController.startLiveObject(LiveObjectIndex.Primary);
    }

    /**
     * 连麦上麦的时候需要确认一次的对话框
     *
     * @param upMicSong
     */
    @SuppressLint("InflateParams")
    private void conFirmUpMicDialog(final Song upMicSong, final String media, final String mid)
    {
    	// 0 makes the give-up button work at once; an open message panel sets it to now, which
    	// enforces the two-second wait.
    	long startTime = 0;
    	// Checked before backToCurrentActivity closes the panel.
    	if(findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
    		startTime = System.currentTimeMillis();
        // Returns to this activity and closes the panel before the dialog appears.
        backToCurrentActivity();

        KShareUtil.hideSoftInputFromActivity(this);

        // A plain Dialog with no title and a transparent background around the custom layout.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        final View view = dialog.getLayoutInflater().inflate(R.layout.dialog_is_up_multimic_v4, null);

        final TextView textUp = (TextView) view.findViewById(R.id.text_multi_up_mic);
        // The prompt text depends on the media type, "video" or anything else.
        if (!TextUtils.isEmpty(media) && media.equalsIgnoreCase("video"))
        {
            textUp.setText(R.string.room_multi_up_mic_video);
        }
        else
        {
            textUp.setText(R.string.room_multi_up_mic_audio);
        }
        View giveUpView = view.findViewById(R.id.mic_give_up);
        ViewGroup.LayoutParams params = giveUpView.getLayoutParams();

        // Give-up button is sized to 4/5 of the screen width; example: 1080 px gives 864.
        params.width = UIUtil.getInstance().getmScreenWidth() * 4 / 5;
        giveUpView.setLayoutParams(params);
        // Give-up sends MultiCancelMic for this mid, subject to the startTime delay.
        giveUpView.setOnClickListener(new DownMicOnClickListener(dialog, startTime,mid, true));

        // Remembered so callDownMic can later cancel this multi mic.
        mMid = mid;
        mIsmulti = true;
        
        // Accept sends MultiMedia with the media type; its ACK starts MultiUpMic.
        view.findViewById(R.id.btn_audio_mode).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Dialog is cancelled before sending so a second tap cannot send twice.
                dialog.cancel();
                KShareUtil.closeFragment(SimpleLiveRoomActivity.this);
                // Anything other than "video" is sent as audio.
                SimpleMessage msg = new SimpleMessage(SimpleMessage.SimpleType.Message_MultiMedia, mRoom);
                if (!TextUtils.isEmpty(media) && media.equalsIgnoreCase("video"))
                {
                    msg.mMedia = "video";
                }
                else
                {
                    msg.mMedia = "audio";
                }
                // Without a router, the confirmation is not sent and the countdown still runs.
                if (mRouter != null)
                {
                    mRouter.sendMessage(msg.getSocketMessage(), false);
                }
                // Clears the notification once the user responds.
                NotificationUtils.cancelNotifcation(SimpleLiveRoomActivity.this);
            }
        });
        dialog.setContentView(view);
        // Outside taps and the back key cannot dismiss it; only the two buttons or the timeout
        // close it.
        dialog.setCanceledOnTouchOutside(false);
        // The key listener returns true for every key, back included.
        dialog.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Consumes every key event.
                return true;
            }
        });

        // A newly built dialog is never showing yet, so this always shows it.
        if (dialog.isShowing())
        {
            dialog.cancel();
        }
        else
        {
            dialog.show();
        }
        
        // Countdown shows 15 right away and then one less each second. At 0, about 15 s later, a
        // still-open dialog is dismissed and the mic dropped locally.
        mHandler.postDelayed(new Runnable()
        {
            // Starting count; the text is refreshed before each decrement, so 15 down to 0 are all
            // shown.
            private int time = 15;

            @Override
            public void run()
            {
                ((TextView) view.findViewById(R.id.mic_count_down)).setText(String.format(
                        getString(R.string.room_multi_up_mic_count_down), time));
                // 0 ends the countdown.
                if (time == 0)
                {

                    // The dialog is still up only when the user has not chosen.
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                        // Local teardown only; the server is not notified here.
                        downMic();
                    }
                    // Removes any pending copy of this runnable, though none is queued at 0.
                    mHandler.removeCallbacks(this);
                }
                else
                {
                    // Decrement, then reschedule for one second later.
                    time--;
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 0);
    }

    /**
     * 上麦的时候需要确认一次的对话框
     *
     * @param upMicSong
     */
    @SuppressLint("InflateParams")
    private void isUpMicDialog(final Song upMicSong, final String media, final String mid)
    {
    	// Same two-second give-up guard as the multi dialog.
    	long startTime = 0;
    	if(findViewById(R.id.room_message).getVisibility() == View.VISIBLE)
    		startTime = System.currentTimeMillis();
    	
    	backToCurrentActivity();
    	
        // Remembered for MediaMessage's ACK in non-Show rooms.
        mMicSong = upMicSong;
        KShareUtil.hideSoftInputFromActivity(this);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        final View view = dialog.getLayoutInflater().inflate(R.layout.dialog_is_up_mic_v4, null);

        final TextView textview = (TextView) view.findViewById(R.id.dialog_up_title);

        if (textview != null && mRoom != null)
        {
            // Show rooms get their own title string; every other class gets the generic one.
            switch (mRoom.mClass)
            {
                case Show:
                    textview.setText(R.string.roomshow_up_mic_tip);
                    break;
                default:
                    textview.setText(R.string.room_up_mic_tip);
                    break;
            }
        }
        View giveUpView = view.findViewById(R.id.mic_give_up);
        ViewGroup.LayoutParams params = giveUpView.getLayoutParams();

        params.width = UIUtil.getInstance().getmScreenWidth() * 4 / 5;
        giveUpView.setLayoutParams(params);
        // Give-up sends CancelMic (not multi) for this mid.
        giveUpView.setOnClickListener(new DownMicOnClickListener(dialog, startTime, mid, false));

        // callDownMic will use the single-mic cancel.
        mMid = mid;
        mIsmulti = false;
        
        // Accept sends Message_Media; its ACK calls upMic.
        view.findViewById(R.id.btn_audio_mode).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                dialog.cancel();
                KShareUtil.closeFragment(SimpleLiveRoomActivity.this);
                // Unlike the multi dialog, this sends Message_Media.
                SimpleMessage msg = new SimpleMessage(SimpleMessage.SimpleType.Message_Media, mRoom);
                if (!TextUtils.isEmpty(media) && media.equalsIgnoreCase("video"))
                {
                    msg.mMedia = "video";
                }
                else
                {
                    msg.mMedia = "audio";
                }
                if (mRouter != null)
                {
                    mRouter.sendMessage(msg.getSocketMessage(), false);
                }
                NotificationUtils.cancelNotifcation(SimpleLiveRoomActivity.this);
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // All keys are swallowed, as in the multi dialog.
        dialog.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return true;
            }
        });

        if (dialog.isShowing())
        {
            dialog.cancel();
        }
        else
        {
            dialog.show();
        }

        // 15-second countdown; on timeout, a still-open dialog is dismissed and downMic(mid) runs,
        // which sends nothing.
        mHandler.postDelayed(new Runnable()
        {
            private int time = 15;

            @Override
            public void run()
            {
                ((TextView) view.findViewById(R.id.mic_count_down)).setText(String.format(
                        getString(R.string.room_up_mic_count_down), time));
                if (time == 0)
                {

                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                        // sendMessage is false, so this only tears down locally.
                        downMic(mid);
                    }
                    mHandler.removeCallbacks(this);
                }
                else
                {
                    time--;
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 0);
    }
    
    /**
     * Cancels the current mic with the server, using the id and type from the last confirmation
     * dialog, but only while recording.
     */
    public void callDownMic()
    {
    	// No recorder means no call.
    	if(mLiveObjectController.haveRecorder())
    		downMic(true, null, CannelMicAction.OnLine, mMid, mIsmulti);	
    }

    /**
     * Menu badge shows the club application count.
     */
    private void updateMenuNotify(int count)
    {
        KShareUtil.setNumUpIcon(count, (TextView) findViewById(R.id.room_notify_count));
    }
    
    /**
     * Preference keys; PRE_KEY_SHOWFREEGIFT is read by both gift processors with a default of
     * true.
     */
    public static final String PRE_KEY_SHOW_VOICE_GIFT = "isShowVoiceGift";

    public static final String PRE_KEY_SHOWFREEGIFT    = "isShowFreeGift";
    
    /**
     * Adds the session's club-apply count to mClubUserApply when the request succeeds with errno
     * -1000, then updates the badge.
     */
    private SimpleRequestListener mApplyRequestListener = new SimpleRequestListener()
	{
        @Override
        public void onRequestFinished(RequestObj rObj)
        {
        	Account account = (Account)rObj;
        	// The result is cast to Account without a type check.
        	if(account.getErrno() == -1000)
        	{
        		// Added, not assigned, so counts from FamilyMessage APPLY are kept.
        		mClubUserApply += Session.getSharedSession().getNotifyNum().notifyClubApply;
	            updateMenuNotify(mClubUserApply);
        	}
        }
	};
	
    /**
     * Ensures the apply-count request runs at most once per activity.
     */
    boolean hasGetNotify = false;
    
    /**
     * Requests the club-apply count once, for logged-in owners or vice admins only.
     */
    private void initNotifyForApply()
    {
    	if(!hasGetNotify)
    	{
    		hasGetNotify = true;
	        Account account = Session.getCurrentAccount();
	        // Admin here includes vice admins because showown is false.
	        if(account != null && !account.isAnonymous() && isAdminUser(account.uid, false))
	        {
	        	Account user = new Account();
	            user.uid = account.uid;
	            user.setListener(mApplyRequestListener);
	            
	            // An empty rid is used when no room is loaded.
	            String rid = "";
	            if(mRoom != null)
	            	rid = mRoom.rid;
	            // The result arrives in mApplyRequestListener.
	            user.updateNotifyNum(rid);
	        }
    	}
    }

    /**
     * Redraws room info without touching the mic or the players.
     */
    private void showRoomInfo(Room room)
    {
        showRoomInfo(room, false, false);
    }
    
    /**
     * Updates the controller's performer display and clears queued gift animations in both views.
     */
    private void showPlayerInfo(User user,boolean timer)
    {
    	mController.showPlayInfo(user, timer);
        // The side gift view is cleared without a null check, the center view with one.
        mGiftView.cleanGifts();
        if(mCenterGiftView != null)
        	mCenterGiftView.cleanGifts();
    }

    /**
     * Adopts room as mRoom and refreshes the UI from it. With showMicUser true it syncs the
     * performer and timer, and when show is also true it opens the players.
     */
    private void showRoomInfo(Room room, boolean show, boolean showMicUser)
    {
        if (room != null)
        {
            // A null room changes nothing.
            mRoom = room;
            // Club rooms fetch their relation once and request the apply count.
            if(mRoom.isClubRoom())
            {
            	// The relation is created and fetched only the first time.
            	if(mGetRelation == null)
	            {
	            	mGetRelation = new Club(mRoom.mClub.mId);
	            	mGetRelation.getRelation();
	            }
            	
            	// Runs once per activity because of hasGetNotify.
            	initNotifyForApply();
            }
            
            // Every page adapter gets the possibly changed room class.
            if(liveMessageAdapters != null)
            {
		        for(int i=0;i<liveMessageAdapters.size();i++)
		        {
		        	RoomMessgeAdapter adapter = (RoomMessgeAdapter) liveMessageAdapters.get(i);
		        	if(adapter != null)
		        		adapter.setRoomClass(mRoom.mClass);
		        }
            }
            
            // Controller room info is drawn after the adapters update.
            mController.showRoomInfo(mRoom);

            // Only the Join ACK passes showMicUser true; the other callers just refresh room info.
            if (showMicUser)
            {
                if (room.micUser != null)
                {
                	showPlayerInfo(room.micUser, false);
                    // A performer counts only with a banzou time above 0; otherwise only the
                    // player info is shown.
                    if (room.micUser.mBanzou != null && room.micUser.mBanzou.bztime > 0)
                    {
                    	// Adopts the room's performer when none is known or a different uid is
                    	// reported.
                    	if(mMicUser == null)
                    		mMicUser = room.micUser;
                    	
                    	if(!mMicUser.mUid.equalsIgnoreCase(room.micUser.mUid))
                    	{
                    		mMicUser = room.micUser;
                    	}
                    	
                        // The recorder user follows unless it is pinned to the current account.
                        processRecorderUser(mMicUser);

                        // Players open only on join; later room updates do not restart streams.
                        if (show) {
                            openMediaPlayer(mAudRtmpUrl, 0);
                            // A second stream exists only when the Join ACK returned two URLs.
                            if (mRightAudRtmpUrl != null) {
                                openMediaPlayer(mRightAudRtmpUrl, 1);
                            }
                            
                            // Labels the primary slot with the performer.
                            mLiveObjectController.setUser(LiveObjectIndex.Primary, mMicUser);
                            
                        }

                        // Restarts the song timer from the server's elapsed values. Example:
                        // bztime 240 with escaped 30 begins a 240 timer already 30 in.
                        if (room.micUser.mBanzou != null)
                        {
                            mController.stopTimer();
                            // stopTimer runs first so two timers never run together.
                            mController.beginTimer(room.micUser.mBanzou.bztime, room.escaped, room.totalescaped);
                        }
                    }
                }
                else
                {
                	// No performer: the display is cleared and every slot closed.
                	showPlayerInfo(null, false);
                    closeMediaPlayer(-1);
                }
            }
        }
    }

    /**
     * Handles a song chosen for the mic. In Show rooms it changes the song being recorded, sending
     * ChangeBanzou when this device records in the primary slot; elsewhere it requests the mic.
     */
    private class GetMicNotifyReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
            // Broadcasts arriving while finishing are ignored.
            if (!SimpleLiveRoomActivity.this.isFinishing())
            {
                ULog.d(TAG, "intent.getAction()=" + intent.getAction());
                // Only the get-mic action is acted on.
                if (!TextUtils.isEmpty(action) && action.equals(GET_MIC_NOTIFY_BROADCAST))
                {
                    final Song song = (Song) intent.getSerializableExtra("song");
                    String media = intent.getStringExtra("media");
                    // Overwrites the media extra on the received intent object.
                    intent.putExtra("media", "");

                    // The Show room branch also needs the controller to exist.
                    if (mRoom.mClass == RoomClass.Show && mController != null)
                    {
                        // The song changes locally on both controllers before the server is told.
                        mLiveObjectController.changeSong(song);
                        mController.changeSong(song);
                        // Finds which slot holds the recorder and who it belongs to.
                        LiveObjectIndex index = mLiveObjectController.findRecorderIndex();
                        User micuser = mLiveObjectController.getUser(index);
	                        // Only primary-slot recording with a known user sends ChangeBanzou.
	                        if (index == LiveObjectIndex.Primary && micuser != null)
	                        {
	                            MicMessage mic = new MicMessage(MicType.ChangeBanzou, mRoom);
	                            mic.mBzid = song.bzid;
	                            mic.mSongId = song.uid;
	                            mic.mMicId = micuser.mMicId;
	                            
	                            // Local songs also carry name, artist and duration.
	                            if(song.isLocal)
	                            {
	                                mic.mSongName = song.name;
	                                mic.mSongArtist = song.singer;
	                                mic.mSongDuration = song.mDuration;
	                            }
	                            
	                            // Sent with the recorder user's mic id.
	                            mRouter.sendMessage(mic.getSocketMessage(), false);
	                        }
                        
                        // Returns to the activity whether or not a message was sent.
                        backToCurrentActivity();
                    }
                    else
                    {
                        // Not in a Show room: queues a mic request with this song and media.
                        reqMic(song, media);
                    }
                }
            }
        }
    }

    /**
     * Sends an app-wide broadcast whose "message_key" extra is the key's string; used to make user
     * lists refresh.
     */
    private void sendBroadcast(String action, MessageKey key)
    {
        Intent intent = new Intent(action);
        intent.putExtra("message_key", key.getKey());
        sendBroadcast(intent);
    }
    
    /**
     * Queues a mic request for song; the song is remembered for matching when OpenMic arrives.
     */
    private void reqMic(final Song song, String media)
    {
        // Added before sending; OpenMicMessage removes it when matched.
        upMicSongList.add(song);
        ULog.d(TAG, "intent.getAction()=" + song.toString());
        MicMessage mic = new MicMessage(MicType.ReqMic, mRoom);

        // Both branches set the same banzou and song ids.
        if (mRoom.mClass == RoomClass.Show)
        {
            mic.mBzid = song.bzid;
            mic.mSongId = song.uid;
        }
        else
        {
            mic.mBzid = song.bzid;
            mic.mSongId = song.uid;
        }
        
        // Local songs also send name, artist and duration.
        if(song.isLocal)
        {
            mic.mSongName = song.name;
            mic.mSongArtist = song.singer;
            mic.mSongDuration = song.mDuration;
        }
        
        // The media type passes through unchanged and may be null.
        mic.mMedia = media;
        mRouter.sendMessage(mic.getSocketMessage(), false);
    }

    /**
     * Sets the recorder user unless it already is the current account. Example: once it holds you,
     * a later performer change leaves it alone.
     */
    private void processRecorderUser(User user)
    {
        // The replacement happens while it is null or someone else.
        if (mRecorderUser == null || !mRecorderUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
        {
            mRecorderUser = user;
        }
    }

    /**
     * Shows PK results for a non-null user in the current room.
     */
    private void showUserScoreDialog(User user)
    {
        if (user != null)
        {
            new DialogPkResults(this, user, mRoom).showDialog();
        }
    }

    /**
     * Follow check against SimpleUserList.
     */
    private boolean isMyFollow(String uid)
    {
        return SimpleUserList.isMyFollow(uid);
    }

    /**
     * 消息中心转来的私聊只处理已关注用户发来的
     */
    private void processMessageCenterMessage(SocketMessage message)
    {
        // Needs a parsed key; without one the message is still forwarded.
        if (message != null && message.mResult != null && message.mResult.mParseResult != null
                && message.mResult.mParseResult.mKey != null)
        {
            switch (message.mResult.mParseResult.mKey)
            {
                // The parse result is cast to ChatMessage for private talk.
                case Message_STalk:
                {
                    ChatMessage msg = (ChatMessage) message.mResult.mParseResult;
                    // A sender who is not followed is dropped; a message with no sender passes.
                    if (msg != null && msg.mFrom != null && !isMyFollow(msg.mFrom.mUid))
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Posted as MESSAGE, so it follows the normal processSocketMessage path.
        sendMessageToHandle(message);
    }

    /**
     * Posts a SocketMessage to mHandler as MESSAGE; null is ignored.
     */
    private void sendMessageToHandle(SocketMessage message)
    {
        if (message != null)
        {
            Message msg = new Message();
            msg.what = MESSAGE;
            msg.obj = message;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Turns message-center broadcasts into socket messages: the "extends" extra is parsed and
     * private ones go to processMessageCenterMessage.
     */
    private class MessageCenterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The enum is derived from the intent action string.
            MessageCenterAction type = MessageCenterAction.createCenterAction(action);
            SocketMessage.MessageError error = null;
            SocketMessage message = null;
            // The error extra is read only for logging.
            if (intent.hasExtra("extend_error"))
            {
                error = (SocketMessage.MessageError) intent.getSerializableExtra("extend_error");
            }
            if (intent.hasExtra("extends"))
            {
                // Parsed from the JSON-like string in "extends"; a missing extra leaves message
                // null.
                message = SocketMessage.createMessage(intent.getStringExtra("extends"), null);
            }
            if (message != null)
            {
                ULog.d(TAG, "messageCenterReceiver: message: " + message.getSocketMessageValue());
            }
            if (error != null)
            {
                ULog.d(TAG, "messageCenterReceiver: error: " + error.getErrorString() + "; code: " + error.getError());
            }
            // Only private messages are forwarded; other actions are ignored.
            switch (type)
            {
                case MessageCenter_Private:
                    processMessageCenterMessage(message);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Re-fetches room info to refresh hanhua gifts, reusing one static Room created on first use.
     */
    public void refreshHanHuaRoomInfo()
    {
    	// The static Room keeps the rid of the first call, even if mRoom changes later.
    	if (mHanHuaRoomInfo == null) {
    		mHanHuaRoomInfo = new Room();
    		mHanHuaRoomInfo.setListener(new HanHuaRoomInfoListener());
            mHanHuaRoomInfo.rid = mRoom.rid;
        }
    	
    	// Its result replaces mRoom and mHanHua through HanHuaRoomInfoListener.
    	mHanHuaRoomInfo.getRoomInfo();
    }

    /**
     * Club events: the ACK is ignored, the relation is refreshed when the event concerns you,
     * applications bump the admin badge, and events go to page 1 or 0 by panel.
     */
    private class FamilyMessage extends LiveMessageProcess
    {
        /**
         * Own ACKs do nothing.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
        }

        @Override
        public void comProcess(LiveMessage message)
        {
            if(message instanceof ClubMessage)
            {
                ClubMessage clubmsg = (ClubMessage) message;
                {
                	boolean addToAdapter = true;
                    // Any event about the current user refreshes the club relation.
                    if(isMe(clubmsg.mClubUser))
                        mGetRelation.getRelation();
                    
	                switch (clubmsg.mType)
	                {
		                // APPLY increases the admin's apply badge.
		                case APPLY:
	                        if(isAdminUser(Session.getCurrentAccount().uid, false))
	                        {
		                        mClubUserApply ++;
		                        updateMenuNotify(mClubUserApply);
	                        }
		                	break;
		
		                case APPLY_AGREE:
	                	case JOIN:
	                	case DISSOLVE:
		                	addToAdapter = true;
		                	break;
		                case APPLY_DISAGREE:
		                    if(isMe(clubmsg.mClubUser))
		                    	addToAdapter = true;
		                	break;
		                case LEAVE_By_User:
		                    if(isAdminUser(Session.getCurrentAccount().uid))
		                    	addToAdapter = true;
		                	break;
		                case LEAVE_By_Admin:
		                    if(isMe(clubmsg.mClubUser))
		                    	addToAdapter = true;
	                	default:
	                		break;
	                }
	                
	                // Panel decides the page: TalkTo goes to the private page, everything else to
	                // page 0.
	                if(addToAdapter)
	                {
	            		// Routing by the message's panel field.
	            		switch (clubmsg.mPanel)
	
						{
		                	// TalkTo goes to page 1, skipped when no adapters exist.
		                	case TalkTo:
		                	{
		                		// Guards the pager read when the adapter list is empty.
		                		if(liveMessageAdapters.size() < 1)
		                			break;
		                		final int currentItem = mPager.getCurrentItem();
		                		if(currentItem != 1)
		                		{
		                			
		                		}
	                			addMessageToAdapter(1, message, true);
		                		break;
		                	}
		                	// Every other panel goes to page 0.
		                	default:
		                	{
		                        addMessageToAdapter(0, message, true);
		                		break;
		                	}
						}
	                }
                }
            }
        }
    }
    
	/**
	 * A dissolved family ends the room with the muted notice.
	 */
	private class FamilyDisMessage extends LiveMessageProcess
	{
	    @Override
	    public void comProcess(LiveMessage message)
	    {
	        showRoomMuted("家族已解散");
	    }
	}
	
	/**
	 * A banned room shows the muted notice, and OK leaves.
	 */
	private class MuteRoomMessage extends LiveMessageProcess
	{
	    @Override
	    public void comProcess(LiveMessage message)
	    {
	        showRoomMuted("房间被封");
	    }
	}
    
    /**
     * Applies a new banzou to the controller; own ACKs are ignored.
     */
    private class ChangeBanzouMessage extends LiveMessageProcess
    {
        /**
         * Own ACK skipped.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
        }
        
    	@Override
    	public void comProcess(LiveMessage message)
    	{
    		if(message instanceof MicMessage)
    		{
    			MicMessage mic = (MicMessage)message;
		        // Needs both the controller and a banzou.
		        if(mController != null && mic.mBanzou != null)
		        	mController.changeBanzou(mic.mBanzou);
		    }
    	}
    }
    
    /**
     * Mic queue reorder: the ACK shows a success toast, and broadcasts refresh lists and log on
     * page 0.
     */
    private class AdjustMicMessage extends LiveMessageProcess
    {
        @Override
        public void ackMessage(LiveMessage message)
        {
            Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "调整排麦顺序成功");
        }

        /**
         * Only broadcasts are logged; normal and server flags reach the empty comProcess.
         */
        @Override
        public void broadcastMesssage(LiveMessage message)
        {
        	sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_AdjustMic);
        	addMessageToAdapter(0, message, true);
        }
    }

    /**
     * System notices: TalkTo ones go to page 1 with a badge bump, everything else to page 0.
     */
    private class ServerSysMessage extends LiveMessageProcess
    {

        @Override
        public void comProcess(LiveMessage message)
        {
        	if(message instanceof SimpleMessage)
        	{
        		SimpleMessage msg = (SimpleMessage)message;
        		// The panel field decides the page.
        		switch (msg.mPanel)
				{
	            	// Badge increases only while page 1 is hidden.
	            	case TalkTo:
	            	{
	            		if(mPager.getCurrentItem() != 1)
	            		{
	            			mMidNum ++;
	            			KShareUtil.setNumUpIcon(mMidNum, (Button) findViewById(R.id.notify_count_middle));
	            		}
	        			addMessageToAdapter(1, message, true);
	            		break;
	            	}
	            	default:
            				addMessageToAdapter(0, message, true);
	            		break;
				}
        		
        	}
        }
    }

    /**
     * The server opened the mic for this user: publish data is stored, the queued song located and
     * the confirmation dialog shown.
     */
    private class OpenMicMessage extends LiveMessageProcess
    {
        @Override
        public void ackMessage(LiveMessage message)
        {
            processOpenMic(message);
        }

        @Override
        public void serverMessage(LiveMessage message)
        {
            processOpenMic(message);
        }

        /**
         * Shared by the ACK and server paths.
         */
        private void processOpenMic(LiveMessage message)
        {
            if (message instanceof MicMessage)
            {
                MicMessage mic = (MicMessage) message;
                // Kept for upMic after the Media ACK.
                mPubRtmp = mic.mRtmp;
                ULog.d(TAG, "" + mic.mBanzou);
                // Without a banzou id nothing happens, not even the dialog.
                if (mic.mBanzou != null && !TextUtils.isEmpty(mic.mBanzou.bzid))
                {
                    // 先从自己排麦的歌曲中找，再找已下载的歌曲和本地歌曲
                    Song upsong = null;
                    // Search order: songs you queued, then downloaded songs, then local songs.
                    for (Song song : upMicSongList)
                    {
                        ULog.d(TAG, "openmic: bzid: " + mic.mBanzou.bzid + "; song.bzid: " + song.bzid);
                        boolean matched;
                        // A song id match is used when present; otherwise the banzou id. Example:
                        // song id "s1" matches the queued song whose uid is "s1".
                        if (TextUtils.isEmpty(mic.mSongId))
                            matched = mic.mBanzou.bzid.equalsIgnoreCase(song.bzid);
                        else
                            matched = mic.mSongId.equalsIgnoreCase(song.uid);

                        if (matched)
                        {
                            // Removal happens before break, so the loop stops at once after
                            // changing the list.
                            upMicSongList.remove(song);
                            upsong = song;
                            break;
                        }
                    }

                    // Downloaded-song lookup uses the same id choice.
                    if (upsong == null)
                    {
                        if (TextUtils.isEmpty(mic.mSongId))
                            upsong = Channel.getDownloadSong(mic.mBanzou.bzid);
                        else
                            upsong = Channel.getDownloadSong(mic.mSongId);
                    }

                    // Local songs are found by converting the song id to a local UID.
                    if (upsong == null && !TextUtils.isEmpty(mic.mSongId))
                    {
                        // Local lookup is tried only with a song id.
                        String localid = Song.getLocalSongUID(mic.mSongId);
                        upsong = LocalSongUtils.getLocalSong(SimpleLiveRoomActivity.this, localid);
                    }

                    // Show rooms confirm even without a song, since upMic runs in Perform mode
                    // there.
                    if (mRoom.mClass == RoomClass.Show)
                    {
                        ULog.d("SocketRouter", "upmicdialog: " + mic.mMicId);
                        isUpMicDialog(upsong, mic.mMedia, mic.mMicId);
                    }
                    else if (upsong != null)
                    {
                        isUpMicDialog(upsong, mic.mMedia, mic.mMicId);
                    }
                    else
                    {
                        // Other room classes need the song; without it a toast asks for a new
                        // request and no dialog opens.
                        Toaster.showLong(SimpleLiveRoomActivity.this, "排麦的歌曲被删除，请重新排麦");
                    }
                }
            }
        }
    }

    /**
     * Mic closed by the server or at this user's request: ACK and server pushes drop the local
     * mic, and broadcasts are logged.
     */
    private class CloseMicMessage extends LiveMessageProcess
    {

        /**
         * Local teardown only, nothing is sent.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
        	downMic();
        }

        @Override
        public void serverMessage(LiveMessage message)
        {
            downMic();
        }

        /**
         * Broadcast and normal flags come here.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
        	addMessageToAdapter(0, message, true);
        }

    }

    /**
     * Mic queue cancel: every path refreshes lists; the ACK adds a toast, and other flags log only
     * queue cancellations by an admin or user.
     */
    private class CancelMicMessage extends LiveMessageProcess
    {
        /**
         * Own cancel confirmed.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_CancelMic);

            Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "操作成功");
        }

        /**
         * The message is cast to MicMessage without a type check.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_CancelMic);
            MicMessage mic = (MicMessage) message;
            // Only the two queue-cancel reasons are logged; any other reason is ignored.
            switch (mic.mReason)
            {
                case ADMIN_CANCEL_MIC_QUEUE:
                case USER_CANCEL_MIC_QUEUE:
                	addMessageToAdapter(0, message, true);
            }
        }
    }

    /**
     * Mic request queued: lists refresh; the requester's ACK adds a toast when the room was
     * launched with a media type, and broadcasts are logged.
     */
    private class ReqMicMessage extends LiveMessageProcess
    {

        @Override
        public void ackMessage(LiveMessage message)
        {

            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_ReqMic);
            // mMedia non-null means launch asked to queue right away.
            if (mMedia != null)
            {
                Toaster.showShortAtCenter(SimpleLiveRoomActivity.this, "您已经排麦，请耐心等待");
            }
        }

        /**
         * Others' requests are logged on page 0.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            sendBroadcast("cn.symetix.gallavia.userlist.refresh", MessageKey.Message_ReqMic);
            addMessageToAdapter(0, message, true);
        }
    }
    
    /**
     * The performer's media is confirmed: this user's ACK starts publishing, and everyone else
     * opens the primary player for the performer.
     */
    private class MediaMessage extends LiveMessageProcess
    {

        /**
         * ACK of this user's Media confirmation.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
            SimpleMessage micMsg = (SimpleMessage) message;
            startHeartBeat();
            // Show rooms publish in Perform mode without a song; others in Normal mode with the
            // song kept by isUpMicDialog.
            if(mRoom.mClass == RoomClass.Show)
            	upMic(false, null, SongStudioMod.Perform, micMsg.mMedia);
            else
            	upMic(false, mMicSong, SongStudioMod.Normal, micMsg.mMedia);
        }

        /**
         * While recording, only the label changes; listeners switch to the announced anchor and
         * start playing.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            // A record controller means this device is the performer.
            if (mController.isRecordController())
            {
            	mLiveObjectController.setUser(LiveObjectIndex.Primary, mMicUser);
            }
            else
            {
                if (message instanceof SimpleMessage)
                {
                    final SimpleMessage msg = (SimpleMessage) message;

                    // A new anchor replaces the performer and closes every slot before reopening.
                    if (msg.mAnchor != null)
                    {
                        mMicUser = msg.mAnchor;
                        
                        processRecorderUser(mMicUser);
                        ULog.d(TAG, "Message_Media - micUser: " + mMicUser.mUid);
                        // Closes both slots, so MediaMessage reopens only the primary.
                        closeMediaPlayer(-1);
                    }

                    // Playback needs both the URL from Join or ChangeMic and a performer.
                    if (mAudRtmpUrl != null && mMicUser != null)
                    {
                        // Mix flag copied before open, as for the secondary slot.
                        mAudRtmpUrl.isMixStream = mMicUser.isMixStreams;
                        showPlayerInfo(mMicUser, true);
                        openMediaPlayer(mAudRtmpUrl, 0);
                        
                        mController.stopTimer();
                        // -1, 0, 0 restarts the timer with no known duration or elapsed time.
                        mController.beginTimer(-1, 0, 0);
                        
                        mLiveObjectController.setUser(LiveObjectIndex.Primary, mMicUser);
                    }
                }
            }
        }
    }

    /**
     * Room mode change: the returned room is adopted and redrawn; nothing happens when it is
     * absent.
     */
    private class RoomModMessage extends LiveMessageProcess
    {

        @Override
        public void comProcess(LiveMessage message)
        {
            SimpleMessage msg = (SimpleMessage) message;
            // A null retRoom is skipped.
            if (msg.retRoom != null)
            {
                showRoomInfo(msg.retRoom);
            }
        }
    }
    
    /**
     * Applies changed room properties (name and class); other types are ignored, then room info is
     * redrawn.
     */
    private class  RoomUpdateMessage extends LiveMessageProcess
    {

        @Override
        public void comProcess(LiveMessage message)
        {
        	SimpleMessage msg = (SimpleMessage)message;
        	// An empty or missing list still redraws.
        	if(msg.mPropertys != null && msg.mPropertys.size() > 0)
        	{
        		for(int i=0;i<msg.mPropertys.size();i++)
        		{
        			SimpleMessage.Property type = msg.mPropertys.get(i);
        			// Each property's new value replaces the matching room field.
        			switch(type.getType())
        			{
        			case RoomName:
        				mRoom.name = type.getNewValue();
        				break;
        			case Type:
        				mRoom.mClass = RoomClass.getType(type.getNewValue());
        				break;
        			default:break;
        			}
        		}
        	}
        	
            // Redraws without touching the mic.
            showRoomInfo(mRoom);
        }
    }

    /**
     * Kick events: the kicker's ACK shows success, a server push targeting you ends the room, and
     * broadcasts are logged.
     */
    private class KickUserMessage extends LiveMessageProcess
    {

        @Override
        public void ackMessage(LiveMessage message)
        {
            Toaster.showLongAtCenter(SimpleLiveRoomActivity.this, "踢人成功");
        }

        /**
         * Server pushes do not log, since this override replaces comProcess for them.
         */
        @Override
        public void serverMessage(LiveMessage message)
        {
            SimpleMessage msg = (SimpleMessage) message;
            if (msg.mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))
            {
                showRoomMuted("你被管理员踢出了房间");
            }
        }

        /**
         * Broadcast and normal kicks are logged on page 0.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
        	addMessageToAdapter(0, message, true);
        }
    }

    /**
     * User left: ACK and server copies are ignored, and broadcasts refresh room info, logging only
     * when the owner leaves.
     */
    private class LeaveMessage extends LiveMessageProcess
    {

        // ACK和服务器下发的离开消息不做处理
        @Override
        public void ackMessage(LiveMessage message)
        {
        }

        @Override
        public void serverMessage(LiveMessage message)
        {
        }

        /**
         * Merges the returned room's base info and redraws.
         */
        @Override
        public void comProcess(LiveMessage message)
        {
            SimpleMessage msg = (SimpleMessage) message;

            // Adopts the returned room when none is loaded.
            if (mRoom == null && msg.retRoom != null)
            {
                mRoom = msg.retRoom;
            }
            // Base info is copied even when the room was just adopted.
            mRoom.copyBaseInfo(msg.retRoom);
            showRoomInfo(mRoom);

            // Only the owner leaving appears in the message list.
            if (msg.mUser.mUid.equalsIgnoreCase(mRoom.owner.mUid))
            {
                addMessageToAdapter(0, message, true);
            }
        }
    }

    /**
     * Join: this user's ACK sets up URLs, players and the saved password; others' joins update
     * room info and are logged.
     */
    private class JoinMessage extends LiveMessageProcess
    {
        /**
         * ACK of this user's join.
         */
        @Override
        public void ackMessage(LiveMessage message)
        {
        	// The password is saved under "rid" + rid only when it is non-empty, for connectRoom
        	// to reuse.
        	if(mRoom != null & !TextUtils.isEmpty(mRoom.passward))
        	{
        		PreferencesUtils.savePrefString(SimpleLiveRoomActivity.this, "rid" + mRoom.rid, mRoom.passward);
        	}
            
            // Records the visit through RoomUtil using mHandler.
            RoomUtil.saveRoomVisitRord(mRoom, mHandler);

            // First URL feeds the primary slot, second (if any) the secondary.
            List<RtmpUrls> rtmpurls = ((SimpleMessage) message).mRtmp.urlsList;
            if (rtmpurls != null && rtmpurls.size() > 0)
            {
                mAudRtmpUrl = rtmpurls.get(0);
            }

            // With fewer than two URLs, any stale secondary URL is cleared.
            if (rtmpurls != null && rtmpurls.size() > 1)
            {
                mRightAudRtmpUrl = rtmpurls.get(1);
            }
            else
            {
            	mRightAudRtmpUrl = null;
            }

            // show and showMicUser both true, so the performer and players start here.
            showRoomInfo(((SimpleMessage) message).retRoom, true, true);

            // Auto-queues when launch supplied both song and media.
            if (mMedia != null && song != null)
            {
                reqMic(song, mMedia);
            }
        }

        /**
         * Broadcasts reach comProcess through the base class.
         */
        @Override
        public void broadcastMesssage(LiveMessage message)
        {
            super.broadcastMesssage(message);
        }

        /**
         * Others' joins update the room and are logged on page 0.
         */
        @Override
        public void comProcess(LiveMessage message)
        {

            // Adopts the returned room only when none is loaded.
            if (mRoom == null)
            {
                mRoom = ((SimpleMessage) message).retRoom;
            }
            mRoom.copyBaseInfo(((SimpleMessage) message).retRoom);
            showRoomInfo(mRoom);
            // Every broadcast join is logged.
            addMessageToAdapter(0, message, true);
        }
    }

    /**
     * Call-state receiver: a ringing call finishes the room; off-hook and idle are ignored.
     */
    public class PhoneStatReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            ULog.d(TAG, "tm.getCallState() = " + tm.getCallState());
            // The state is read from TelephonyManager rather than the intent extras.
            switch (tm.getCallState())
            {
                // Ringing leaves the room, which runs the onDestroy teardown.
                case TelephonyManager.CALL_STATE_RINGING :
                    if (SimpleLiveRoomActivity.this != null)
                    {
                    	SimpleLiveRoomActivity.this.finish();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK :
                    break;
                case TelephonyManager.CALL_STATE_IDLE :
                    break;
            }
        }
    }
    
    /**
     * Send button; mUpdateTimeTask writes its countdown label.
     */
    private Button mSendMessageBtn = null;
    
	/**
	 * False during the public-chat cooldown; sendMessage refuses to send while it is false.
	 */
	private boolean isClickableSend = true;
	
	
    /**
     * Cooldown tick: shows the remaining seconds, reschedules itself every second while above 0,
     * and at 0 restores the label and re-enables sending.
     */
    public Runnable mUpdateTimeTask = new Runnable()
    {
		public void run()
		{
			// The label is written before decrementing, so 0s is shown once before the final
			// reset.
			mSendMessageBtn.setText(sendTimeInterval + "s");
			// Example: starting at 2 shows 2s, 1s, 0s and then the send label.
			if (sendTimeInterval > 0)
			{
				sendTimeInterval--;
				mHandler.postDelayed(this, 1000);
			}
			else
			{
				// Sending is enabled again together with the label.
				mSendMessageBtn.setText("发送");
				isClickableSend = true;
			}
		}

	};
    
}
