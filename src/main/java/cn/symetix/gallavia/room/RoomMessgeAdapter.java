/*
 * Turns each live-room message into one list row showing a nickname, a message line, an avatar and
 * optional badges. getView reuses row views through ViewHolder, resets every widget with initView,
 * then setMessage fills them according to the message key. Several fields shape the text: mRoomUid
 * decides admin wording on join and leave, mRoomClass chooses between Show and sing wording for
 * mic events, and mItemType chooses short or long gift text. Row taps go through onItemClick to
 * the registered OnRoomMessageClickListener, tagged with mFlag. Avatar taps with a User tag open
 * the user dialog.
 */
package cn.symetix.gallavia.room;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiTextView;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.ChatMessage.ChatSource;
import cn.symetix.gallavia.room.message.ClubMessage;
import cn.symetix.gallavia.room.message.GiftMessage;
import cn.symetix.gallavia.room.message.LiveMessage;
import cn.symetix.gallavia.room.message.MessageKey;
import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.SimpleMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.message.User.FACE_SIZE;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.Room.RoomClass;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

/**
 * Acts as both the list's item-click listener and the avatar click listener, so the owning list
 * must register it with setOnItemClickListener for row taps to arrive.
 */
public class RoomMessgeAdapter extends ArrayListAdapter<LiveMessage> implements OnItemClickListener, OnClickListener {
	
	/**
	 * Callback for row and avatar taps; flag is the mFlag the adapter was built with, so one
	 * listener can tell several adapters apart.
	 */
	public interface OnRoomMessageClickListener {
		public void OnItemClick(LiveMessage message, int flag);
		public void OnItemIconClick(LiveMessage message, int flag);
	}
	
	/**
	 * Chosen from the constructor flag; only the gift row reads it, where ALL gives short gift
	 * text and any other value gives the long form.
	 */
	public static enum ITEM_TYPE {
 ALL, SEC, GIFT,NORMAL
	}
	

	/**
	 * Stays null until setListener is called; onItemClick and onClick do nothing while it is null.
	 */
	private OnRoomMessageClickListener onListener;
	/**
	 * Left null by the single-argument constructor, which makes the gift row take the long,
	 * non-ALL text.
	 */
	private ITEM_TYPE mItemType;
	/**
	 * Oval display options, used for every avatar image.
	 */
	private DisplayImageOptions	options = ImageUtil.getOvalDefaultOption();
	private DisplayImageOptions	optionsNormal = ImageUtil.getDefaultOption();
	/**
	 * Used for the gift icon shown in mRightImage.
	 */
	private DisplayImageOptions	optionsGift = ImageUtil.getDefaultOptionForGift();
	/**
	 * Shared by the level badge and the auth badge.
	 */
	private DisplayImageOptions	optionsLevel = ImageUtil.getDefaultLevelOption();
	private FragmentActivity context;
	/**
	 * Passed unchanged to both listener callbacks; it is 0 when the single-argument constructor is
	 * used.
	 */
	private int mFlag = 0;
	/**
	 * Empty means no user is ever treated as admin by isAdminUser.
	 */
	private String mRoomUid = "";    //房间主人 uid
	/**
	 * Only RoomClass.Show changes wording; every other class gets the singing text in the mic
	 * branches.
	 */
	public RoomClass mRoomClass = RoomClass.Normal;
	/**
	 * Passed to the user dialog, and updated by setRoomClass.
	 */
	private Room room;

	/**
	 * Leaves room null and mItemType null, so only rows that need neither of them behave as they
	 * do with the full constructor.
	 */
	public RoomMessgeAdapter(FragmentActivity context) {
		super(context);
		this.context = context;
	}

	/**
	 * Maps flag to a list type: 0 gives ALL, 1 gives SEC, 2 gives GIFT, and any other value, such
	 * as 5 or -1, gives NORMAL.
	 */
	public RoomMessgeAdapter(FragmentActivity context, int flag, Room room) {
		super(context);
		mFlag = flag;
		
		switch (mFlag) {
		case 0:
			mItemType = ITEM_TYPE.ALL;
			break;
		case 1:
			mItemType = ITEM_TYPE.SEC;
			break;
		case 2:
			mItemType = ITEM_TYPE.GIFT;
			break;	
		default:
			mItemType = ITEM_TYPE.NORMAL;
			break;
		}
		
		this.context = context;
		this.room = room;
	}

	/**
	 * A null class is ignored. Otherwise the class is written both here and into the room object,
	 * so the dialog and the mic wording stay in step.
	 */
	public void setRoomClass(RoomClass mClass) {

		if (mClass != null) {
			this.mRoomClass = mClass;
			this.room.mClass = mClass;
		}
	}


	/**
	 * Caches the row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	private static class ViewHolder {
		public ImageView mUserHead; // 头像
		public TextView  mNickname; // 昵称
		public TextView  mNicknameRight; // 右边的第三方昵称
		public TextView  mTextMid; // 中间的文字
		public TextView  mTextEnd; // 结束的文字
		public EmojiTextView mMessage;
		public ImageView mRightImage;
		public ImageView mLevelImage;
		public ImageView authIcon;
		public TextView  mTestMessageId;
		public ImageView mUserLevelAnima;
		public ImageView mVipIcon;
	}
	
	/**
	 * Opaque ARGB colors for ordinary rows; initSysText switches to the system pair below.
	 */
	private int nickDefault = 0xff797979;
	private int messageDefault = 0xff34373e;
	
	/**
	 * System rows use the same color for nickname and message.
	 */
	private int nicksys = 0xffa663a5;
	private int messagesys = 0xffa663a5;
	/**
	 * Builds or reuses a row, clears it, then binds the message at this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view without a holder tag is inflated again, so a foreign convertView is
		// never cast to ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_room_message, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows still carry the previous message's text, badges and colors, so every
		// widget is reset before binding.
		initView(holder);
		
		LiveMessage live = (LiveMessage) getItem(position);

		// Tags the avatar with the position for onClick. setMessage then replaces this listener
		// with mOnClickListener for every non-null message, and most branches overwrite the tag
		// with a User or null.
		holder.mUserHead.setTag(position);
		holder.mUserHead.setOnClickListener(this);
		setMessage(live, holder);
		return convertView;
	}
	
	/**
	 * Shows the vip drawable when mVip equals "vip" in any case. When mVip is empty it falls back
	 * to the uid check; any other non-empty value leaves the icon hidden.
	 */
	private void showUserIcon(ViewHolder holder, User user) {
		if (user != null) {
			if (!TextUtils.isEmpty(user.mVip)) {
				if (user.mVip.equalsIgnoreCase("vip")) {
					holder.mVipIcon.setVisibility(View.VISIBLE);
					holder.mVipIcon.setImageResource(R.drawable.vip_icon);
				}
			} else {
				showUserIcon(holder, user.mUid);
			}
		}
	}
	
	/**
	 * Same rule as the User version, applied to the current account in chat rows that have no
	 * sender.
	 */
	private void showUserIcon(ViewHolder holder, Account account) {
		if (account != null) {
			if (!TextUtils.isEmpty(account.mVip)) {
				if (account.mVip.equalsIgnoreCase("vip")) {
					holder.mVipIcon.setVisibility(View.VISIBLE);
					holder.mVipIcon.setImageResource(R.drawable.vip_icon);
				}
			} else {
				showUserIcon(holder, account.uid);
			}
		}
	}
	
	/**
	 * Fallback for users without a vip string; it asks the room activity whether the uid is vip
	 * and shows a different drawable than the mVip path.
	 */
	private void showUserIcon(ViewHolder holder, String uid) {
		if (SimpleLiveRoomActivity.isVipUser(uid)) {
			holder.mVipIcon.setImageResource(R.drawable.room_indentity_online);
			holder.mVipIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the auth badge only when auth_info is non-empty; a null user leaves the badge as
	 * initView left it, hidden.
	 */
	private void showAuthIcon(ViewHolder holder, User user) {
		if (user != null) {
			if (!TextUtils.isEmpty(user.auth_info)) {
				ImageLoaderUtil.displayImageBg(holder.authIcon, user.authIcon, optionsLevel);
				holder.authIcon.setVisibility(View.VISIBLE);
			} else {
				holder.authIcon.setVisibility(View.GONE);
			}
		}
	}
	
	private void showAuthIcon(ViewHolder holder, Account user) {
		if (user != null) {
			if (!TextUtils.isEmpty(user.auth_info)) {
				ImageLoaderUtil.displayImageBg(holder.authIcon, user.authIcon, optionsLevel);
				holder.authIcon.setVisibility(View.VISIBLE);
			} else {
				holder.authIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the room owner uid is set and matches the user's uid, ignoring case.
	 */
	private boolean isAdminUser(User user) {
		return user != null && !TextUtils.isEmpty(mRoomUid) && mRoomUid.equalsIgnoreCase(user.mUid);
	}

	/**
	 * Compares against the session's current account uid, ignoring case, to decide when a name is
	 * replaced by the localized "me" string.
	 */
	private boolean isMe(User user) {
		return (user != null && user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid));
	}
	
	/**
	 * Shared image loader used for avatars, level images and gift icons.
	 */
	private ImageLoader loader = ImageLoader.getInstance();
	@SuppressWarnings("unused")
	private Handler handle = new Handler();
	
	/**
	 * Switches the nickname and message between the system color pair and the default pair.
	 */
	private void initSysText(boolean isSys, ViewHolder holder) {
		if (isSys) {
			holder.mNickname.setTextColor(nicksys);
			holder.mMessage.setTextColor(messagesys);
		} else {
			holder.mNickname.setTextColor(nickDefault);
			holder.mMessage.setTextColor(messageDefault);
		}
	}
	
	/**
	 * Opens the user dialog when the avatar's tag is a User other than the current account; rows
	 * that tag null or an Integer do nothing here.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		     if (v.getTag() != null && v.getTag() instanceof User) {
		    	 User user = (User)v.getTag();
		    	 if ((user != null) && (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid))) {
		    		 showDialog(user);
		    	 }
		     }
		}
	};
	
	public void showDialog(User user) {
		LiveDialogUtil.showDialog(mContext, user, room);
	}
	
	/**
	 * Fills the row for one message by its key; keys not listed fall through and leave the row as
	 * initView cleared it, apart from the reset level animation.
	 */
	private void setMessage(LiveMessage message, ViewHolder holder) {
		
		if (message == null) {
			return;
		}
		
		// Replaces the adapter's own listener set in getView, so avatar taps on bound rows reach
		// mOnClickListener.
		holder.mUserHead.setOnClickListener(mOnClickListener);
		// The level animation is hidden here rather than in initView, so every bound row starts
		// without it.
		holder.mUserLevelAnima.setVisibility(View.GONE);
		holder.mUserLevelAnima.setImageDrawable(null);
		// Each case first checks the concrete message class; a key paired with a different class
		// binds nothing beyond the cleared row.
		switch (message.mKey) {
		case Message_Talk:
        case Message_STalk: {
			if (message instanceof ChatMessage) {
				ChatMessage chat = (ChatMessage) message;
				String nickname = "";
				String msg = "";
				String nicknameR = "";
				
				// Default text, replaced in both branches below.
				msg = String.format("%s", chat.mMessage);
				if (chat.mFrom != null) {
					showUserIcon(holder, chat.mFrom);
				}
				// Chats relayed from the hall are shown as a system row with the system avatar,
				// the sender's full name folded into the text, and a null tag so the avatar opens
				// nothing.
				if (chat.mSource == ChatSource.In_Hall) {
					initSysText(true, holder);
					nickname = mContext.getString(R.string.room_sys_message_nick);
					
					// Reads chat.mFrom without the null check used elsewhere, so hall messages are
					// expected to carry a sender.
					msg = String.format("%s 发来私信：\n%s ", chat.mFrom.getFullName(), chat.mMessage);
					
					holder.mMessage.setText(msg);
					loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
					holder.mNickname.setText(nickname);
					holder.mUserHead.setTag(null);
				} else {
					holder.mTextEnd.setVisibility(View.VISIBLE);
					holder.mTextMid.setVisibility(View.VISIBLE);
					holder.mTextMid.setText(R.string.room_message_nickname_mid);

					holder.mNicknameRight.setVisibility(View.VISIBLE);
					
					if (chat.mFrom != null) {
						loader.displayImage(chat.mFrom.getFace(FACE_SIZE.SIM), holder.mUserHead, options);
						if (isMe(chat.mFrom)) {
							nickname = mContext.getString(R.string.room_me);
						} else {
							nickname = chat.mFrom.getFullName();
						}
						msg = String.format("%s", chat.mMessage);
						showAuthIcon(holder, chat.mFrom);
						showUserIcon(holder, chat.mFrom);
					} else {
						// A chat without a sender is drawn as coming from the current account.
						loader.displayImage(Session.getCurrentAccount().face, holder.mUserHead, options);
						nickname = mContext.getString(R.string.room_me);
						showUserIcon(holder, Session.getCurrentAccount());
						showAuthIcon(holder, Session.getCurrentAccount());
					}
					
					// With no receiver, the middle word, receiver name and end word are hidden, so
					// only the sender and text remain.
					if (chat.mTo != null) {
						nicknameR = chat.mTo.getFullName();
						if (isMe(chat.mTo)) {
							nicknameR = mContext.getString(R.string.room_me);
						}
					} else {
						holder.mTextMid.setVisibility(View.GONE);
						holder.mNicknameRight.setVisibility(View.GONE);
						holder.mTextEnd.setVisibility(View.GONE);
					}
					
					msg = String.format("%s", chat.mMessage);
					
					// The end word differs between ordinary talk and the Message_STalk key.
					if(message.mKey == MessageKey.Message_Talk){
						holder.mTextEnd.setText(R.string.room_message_nickname_end);
					}else{
						holder.mTextEnd.setText(R.string.room_message_nickname_end_sec);
					}
					
					holder.mNicknameRight.setText(nicknameR);
					holder.mMessage.setText(msg);
					holder.mNickname.setText(nickname);
					// Tagging the sender lets the avatar tap open that sender's dialog; a null
					// sender makes the tap do nothing.
					holder.mUserHead.setTag(chat.mFrom);
				}
			}
        }
		break;
		// Join rows show the user's own avatar and name, unlike leave rows, which show the system
		// avatar.
		case Message_Join: {
			if ((message.mUser != null)) {
				String str = "";
				showUserIcon(holder, message.mUser);
				// An empty face URL is skipped, so the default oval avatar set in initView stays.
				if (!TextUtils.isEmpty(message.mUser.getFace(FACE_SIZE.SIM))) {
					loader.displayImage(message.mUser.getFace(FACE_SIZE.SIM), holder.mUserHead, options);
				}
				if (isMe(message.mUser)) {
					str = mContext.getString(R.string.room_me);
				} else {
					str = message.mUser.getFullName();
				}
				holder.mNickname.setText(str);
				
				// The room owner gets the admin text; others get the level name prefixed when
				// mLevel is positive and the name is non-empty, for example level 3 with a name
				// gives that name before the entered-room text, while level 0 gives the plain
				// text.
				if(isAdminUser(message.mUser)) {
					str = "管理员进入了房间";
				} else {
					if (message.mUser.mLevel > 0 && !TextUtils.isEmpty(message.mUser.mLevelName)) {
						str = String.format("%s 已进入了房间", message.mUser.mLevelName);
					} else {
						str = "已进入了房间";
					}
				}
				
				holder.mMessage.setText(str);
				
				ULog.d("devlog", "level img: " + message.mUser.mLevelImage + "; level: " + message.mUser.mLevel);
				// The level badge appears only for positive levels, using the level image URL.
				if (message.mUser.mLevel > 0) {
					holder.mLevelImage.setVisibility(View.VISIBLE);
					loader.displayImage(message.mUser.mLevelImage, holder.mLevelImage, optionsLevel);
				} else {
					holder.mLevelImage.setVisibility(View.GONE);
				}
				showAuthIcon(holder, message.mUser);
				
				holder.mUserHead.setTag(message.mUser);
			}
		}
		break;
		// Leave rows are system rows: system avatar and nickname, with the leaving user named in
		// the text unless that user is the room owner.
		case Message_Leave: {
			if ((message.mUser != null)) {
				String str = "";
				
				loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
				holder.mNickname.setText(mContext.getString(R.string.room_sys_message_nick));
				
				initSysText(true, holder);
				
				if(isAdminUser(message.mUser)) {
					str = "管理员离开了房间";
				} else {
					str =  String.format("%s 离开了房间",message.mUser.getFullName());
				}
				
				holder.mMessage.setText(str);
				holder.mUserHead.setTag(null);
			}
		}
		break;
		// When mFrom is null, the row keeps the raw text built from uid, toUid and gift, and the
		// avatar stays at the default.
		case Message_Gift: {
			if (message instanceof GiftMessage) {
				
				String str = "";
				String nickname = "";
				
				GiftMessage gift = (GiftMessage) message;
				nickname = gift.uid;
				str = String.format("送礼 %s: %s", gift.toUid, gift.gift);				
				// The gift type decides the right-hand icon and whether the gift's own text
				// replaces the built "to" sentence.
				Gift giftObj = gift.getGift();
				
				if (gift.mFrom != null) {
					showUserIcon(holder, gift.mFrom);
					showAuthIcon(holder, gift.mFrom);
					if (isMe(gift.mFrom)) {
						nickname = mContext.getResources().getString(R.string.room_me);
					} else {
						nickname = gift.mFrom.getFullName();
					}
					loader.displayImage(gift.mFrom.getFace(FACE_SIZE.SIM), holder.mUserHead, options);
					
					// Builds the "to" sentence; the receiver is skipped when mTo is null, leaving
					// just the word.
					str = "送给";
					if (gift.mTo != null) {
						if (isMe(gift.mTo)) {
							str = String.format("%s %s", str, mContext.getResources().getString(R.string.room_me));
						} else {
							str = String.format("%s %s", str, gift.mTo.getFullName());
						}
					}
					// Without a gift object, the row keeps the built "to" sentence and shows no
					// gift icon.
					if (giftObj != null) {
						switch (giftObj.mType) {
						case GuiBin:
							holder.mRightImage.setVisibility(View.GONE);	
							str = gift.mText;
							break;
						case SaQian:
							holder.mRightImage.setVisibility(View.VISIBLE);
							loader.displayImage(giftObj.icon, holder.mRightImage, optionsGift);
							str = gift.mText;
							break;
						// This gift type reuses the right-hand nickname view for a fixed caption
						// and shows the gift text as the message.
						case HanHua:
							holder.mRightImage.setVisibility(View.GONE);
							holder.mNicknameRight.setVisibility(View.VISIBLE);
							holder.mNicknameRight.setText("  发出一个喊话");
							str = gift.mText;
							break;
						// Ordinary gifts: ALL lists get the sentence plus the tail string, while
						// other lists also append the gift text and the content between the begin
						// and end strings.
						default:
							holder.mRightImage.setVisibility(View.VISIBLE);
							if (mItemType == ITEM_TYPE.ALL) {
								str = String.format("%s %s", str, mContext.getResources().getString(R.string.gift_tail));
							} else {
								str = String.format("%s %s %s %s %s %s", str,
										mContext.getResources().getString(R.string.gift_tail), 
										gift.mText, 
										mContext.getResources().getString(R.string.gift_exp_begin), 
										gift.content,
										mContext.getResources().getString(R.string.gift_exp_end));
							}
							loader.displayImage(giftObj.icon, holder.mRightImage, optionsGift);
							break;
						}
					}
				}
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				// The sender tag lets the avatar tap open the sender's dialog.
				holder.mUserHead.setTag(gift.mFrom);
			}
		}
		break;
		// Mic request rows stay at the default text with an empty nickname when mUser is null.
		case Message_ReqMic:
			if (message instanceof MicMessage) {
				MicMessage mic = (MicMessage)message;
				String  nickname = "", str = "排麦";
				
				if (mic.mUser != null) {
										
					loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
					
					nickname = mContext.getString(R.string.room_sys_message_nick);
					
					initSysText(true, holder);
					
					// Show rooms announce joining the queue; other rooms name who picked a song,
					// adding the accompaniment name in book-title marks when mBanzou is set.
					if (mRoomClass == RoomClass.Show) {
						if (isMe(mic.mUser)) {
							str = String.format("%s 开始排麦", mContext.getResources().getString(R.string.room_me));
						} else {
							str = String.format("%s 开始排麦", mic.mUser.getFullName());
						}
					} else {
						if (isMe(mic.mUser)) {
							str =  String.format("%s 点了", mContext.getResources().getString(R.string.room_me));
						} else {
							str = String.format("%s 点了", mic.mUser.getFullName());
						}
						if (mic.mBanzou != null) {
							str = String.format("%s《%s》", str, mic.mBanzou.name);
						}
					}
				}
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
		break;
		// Mic cancel rows pick their text from the reason, and use Show or singing wording
		// according to mRoomClass.
		case Message_CancelMic:
			if (message instanceof MicMessage) {
				MicMessage mic = (MicMessage)message;
				String  nickname = "", str = "下麦";
				
				if (mic.mUser != null) {
					String user = "";
					if (isMe(mic.mUser)) {
						user = mContext.getResources().getString(R.string.room_me);
					} else {
						user = mic.mUser.getFullName();
					}
					loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
					
					nickname = mContext.getString(R.string.room_sys_message_nick);
					initSysText(true, holder);
					
					// Several reasons give text without the user's name, so such rows do not say
					// who left the mic.
					switch (mic.mReason) {
					case SERVER_TIME_END:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("%s已下麦", user);
						} else {
							str = String.format("%s完成了演唱", user);
						}
						break;
					case USER_CANCEL_WEAK_NET:
					case SERVER_CANCEL_USERLEAVE:
						if (mRoomClass == RoomClass.Show) {
							if (isMe(mic.mUser)) {
								str = String.format("网络不好，你已下麦");
							} else {
								str = String.format("演唱者连接异常，已下麦");
							}
						} else {
							if (isMe(mic.mUser)) {
								str = String.format("网络不好，已结束你的演唱");
							} else {
								str = String.format("演唱者连接异常，已结束演唱");
							}
						}
						break;
						
					case SERVER_CANCEL_HB_DIE:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("表演者连接异常，已下麦", user);
						} else {
							str = String.format("表演者连接异常，已结束演唱", user);
						}
						break;
					case SERVER_CANCEL_NO_HB:
						str = String.format("%s上麦失败", user);
						break;
					case USER_CANCEL_MIC:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("%s下麦了", user);
						} else {
							str = String.format("%s结束了自己的演唱", user);
						}
						break;
					case USER_CANCEL_MIC_QUEUE:
						str = String.format("%s取消了自己的排麦", user);
						break;
					case ADMIN_CANEL_MIC:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("管理员让%s下麦了", user);
						} else {
							str = String.format("管理员结束了%s的演唱", user);
						}
						break;
					case ADMIN_CANCEL_MIC_QUEUE:
						str = String.format("管理员取消了%s的排麦", user);
						break;
					case NO_USER_ON_MIC:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("%s下麦了", user);
						} else {
							str = String.format("%s结束了自己的演唱", user);
						}
						break;
					// Any reason not listed is shown as the user cancelling their own queue place.
					default:
						str = String.format("%s取消了自己的排麦", user);
						break;
					}
					
				}
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
			break;
		// Kick rows are system rows naming the kicked user or "me"; without a user, the message
		// text stays empty.
		case Message_KickUser:
			if (message instanceof SimpleMessage) {
				SimpleMessage msg = (SimpleMessage)message;
				String  nickname = "", str = "";
				
				if (msg.mUser != null) {
					
					loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
					
					nickname = mContext.getString(R.string.room_sys_message_nick);
					initSysText(true, holder);
					
					if (isMe(msg.mUser)) {
						str = String.format("%s 被管理员踢出房间", mContext.getResources().getString(R.string.room_me));
					} else {
						str = String.format("%s 被管理员踢出房间", msg.mUser.getFullName());
					}
				}
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
		break;
		// Mic change rows name mDownUser, the user leaving the mic; when it is null, the row shows
		// only empty text.
		case Message_ChangeMic:
		case Message_MultiChangeMic:
			if (message instanceof MicMessage) {
				MicMessage mic = (MicMessage)message;
				String  nickname = "", str = "";
				
				if (mic.mDownUser != null) {
					String user = "";
					if (isMe(mic.mDownUser)) {
						user = mContext.getResources().getString(R.string.room_me);
					} else {
						user = mic.mDownUser.getFullName();
					}

					loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
					
					nickname = mContext.getString(R.string.room_sys_message_nick);
					initSysText(true, holder);
					
					// Uses the same reason table as the cancel branch, with a few different words,
					// such as a space before the failure text.
					switch (mic.mReason) {
					case SERVER_TIME_END:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("%s已下麦", user);
						} else {
							str = String.format("%s完成了演唱", user);
						}
						break;
					case USER_CANCEL_WEAK_NET:
					case SERVER_CANCEL_USERLEAVE:
						if (mRoomClass == RoomClass.Show) {
							if (isMe(mic.mUser)) {
								str = String.format("网络不好，你已下麦");
							} else {
								str = String.format("表演者连接异常，已下麦");
							}
						} else {
							if (isMe(mic.mUser)) {
								str = String.format("网络不好，已结束你的演唱");
							} else {
								str = String.format("表演者连接异常，已结束演唱");
							}
						}
						break;
						
					case SERVER_CANCEL_HB_DIE:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("表演者连接异常，已下麦", user);
						} else {
							str = String.format("表演者连接异常，已结束演唱", user);
						}
						break;
					case SERVER_CANCEL_NO_HB:
						str = String.format("%s 上麦失败", user);
						break;
					case USER_CANCEL_MIC:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("%s下麦了", user);
						} else {
							str = String.format("%s结束了自己的演唱", user);
						}
						break;
					case USER_CANCEL_MIC_QUEUE:
						str = String.format("%s取消了自己的排麦", user);
						break;
					case ADMIN_CANEL_MIC:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("管理员让%s下麦了", user);
						} else {
							str = String.format("管理员结束了%s的演唱", user);
						}
						break;
					case ADMIN_CANCEL_MIC_QUEUE:
						str = String.format("管理员取消了%s的排麦", user);
						break;
					case NO_USER_ON_MIC:
						if (mRoomClass == RoomClass.Show) {
							str = String.format("%s下麦了", user);
						} else {
							str = String.format("%s结束了自己的演唱", user);
						}
						break;
					default:
						str = String.format("%s取消了自己的排麦", user);
						break;
					}
					// 下麦用户有经验奖励信息时附加在提示之后
					if (!TextUtils.isEmpty(mic.mDownUser.mExperienceMsg)) {
						str = String.format("%s, %s", str, mic.mDownUser.mExperienceMsg);
					}
				}
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
			break;
		// Server system rows show the server text, and a non-empty mMsgType replaces the system
		// nickname.
		case Message_ServerSys:
			if (message instanceof SimpleMessage) {
				SimpleMessage msg = (SimpleMessage)message;
				String  nickname = "", str = "";
				
				loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
				
				nickname = mContext.getString(R.string.room_sys_message_nick);
				
				if (!TextUtils.isEmpty(msg.mMsgType)) {
					nickname = msg.mMsgType;
				} 
				
				initSysText(true, holder);
				str = msg.mMsg;
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
			break;	
		// Adjust and invite rows show the message's mMsg text under the system nickname.
		case Message_AdjustMic:
		case Message_MultiInviteMic:
			if (message instanceof MicMessage) {
				MicMessage msg = (MicMessage)message;
				String  nickname = "", str = "";
				
				loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
				
				nickname = mContext.getString(R.string.room_sys_message_nick);
				initSysText(true, holder);
				str = msg.mMsg;
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
			break;
		// Club rows prefer server-supplied text; otherwise they build text from the club event
		// type.
		case Message_Family:
			if (message instanceof ClubMessage) {
				ClubMessage clubmsg = (ClubMessage)message;
				String  nickname = "", str = "";
				
				loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
				
				nickname = mContext.getString(R.string.room_sys_message_nick);
				
				initSysText(true, holder);
				
				// Starts from the uid, which remains the text for event types that match no case
				// below.
				str = clubmsg.mUid;
				
				// A non-empty mMsg wins, so mClub and mClubUser are only read when it is empty.
				if (!TextUtils.isEmpty(clubmsg.mMsg)) {
					str = clubmsg.mMsg;
				} else {
					switch (clubmsg.mType) {
					case APPLY:
						str = String.format("%s 申请加入 %s 家族", clubmsg.mClubUser.getFullName(), clubmsg.mClub.mName);
						break;
					case APPLY_AGREE:
					case JOIN:
						if (isMe(clubmsg.mClubUser)) {
							str = String.format("恭喜您已经通过家族长审核，成功加入 %s", clubmsg.mClub.mName);
						} else {
							str = String.format("欢迎 %s 加入 %s", clubmsg.mClubUser.getFullName(), clubmsg.mClub.mName);
						}
						break;
					case APPLY_DISAGREE:
						if (isMe(clubmsg.mClubUser)) {
							str = String.format("很抱歉，您未被允许加入 %s 。再去别的家族试试吧", clubmsg.mClub.mName);
						} else {
							str = String.format("%s 没有被管理员允许加入 %s ", clubmsg.mClubUser.getFullName(), clubmsg.mClub.mName);
						}
						break;
				    case LEAVE_By_Admin:
				    	if (isMe(clubmsg.mClubUser)) {
				    		str = String.format("您被 %s 家族解除了家族关系", clubmsg.mClub.mName);
						} else {
							str = String.format("%s 被 %s 家族解除了家族关系", clubmsg.mClubUser.getFullName(), clubmsg.mClub.mName);
					}
				    	break;
				    case LEAVE_By_User:
				    	str = String.format("%s 已退出家族", clubmsg.mClubUser.getFullName());
				    	break;
				    case DISSOLVE:
				    	str = "该家族被家族长解散";
				    	break;
					default:
						break;
					}
				}
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
			break;
		// Media rows mirror server system rows but read mMessage instead of mMsg.
		case Message_MultiMedia:
			if (message instanceof SimpleMessage) {
				SimpleMessage msg = (SimpleMessage)message;
				String  nickname = "", str = "";
				
				loader.displayImage(UrlConfig.urlForApiKey(APIKey.APIKey_GET_FACE_SYSTEM), holder.mUserHead, options);
				
				nickname = mContext.getString(R.string.room_sys_message_nick);
				
				if (!TextUtils.isEmpty(msg.mMsgType)) {
					nickname = msg.mMsgType;
				} 
				
				initSysText(true, holder);
				str = msg.mMessage;
				
				holder.mMessage.setText(str);
				holder.mNickname.setText(nickname);
				holder.mUserHead.setTag(null);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up every child view once after inflation; the layout must contain all twelve ids.
	 */
	private ViewHolder createHolder(View convertView) {
		
		ViewHolder holder = new ViewHolder();
		holder.mUserHead = (ImageView) convertView.findViewById(R.id.room_img_usericon);
		holder.mNickname = (TextView)  convertView.findViewById(R.id.room_message_nickname);
		holder.mNicknameRight = (TextView)  convertView.findViewById(R.id.room_message_nickname_right);
		holder.mTextMid = (TextView)  convertView.findViewById(R.id.room_message_nickname_mid);
		holder.mTextEnd = (TextView)  convertView.findViewById(R.id.room_message_nickname_end);
		holder.mMessage = (EmojiTextView)convertView.findViewById(R.id.room_message_message);
		holder.mRightImage = (ImageView)convertView.findViewById(R.id.room_item_right);
		holder.mLevelImage = (ImageView)convertView.findViewById(R.id.room_message_img_level);
		holder.authIcon = (ImageView)convertView.findViewById(R.id.room_message_img_auth);
		holder.mTestMessageId = (TextView)convertView.findViewById(R.id.room_message_testid);
		holder.mUserLevelAnima = (ImageView)convertView.findViewById(R.id.room_level_animation);
		holder.mVipIcon = (ImageView)convertView.findViewById(R.id.room_vip_icon);
		return holder;
	}
	
	/**
	 * Resets every widget a bind may change, so branches only need to set what they show.
	 */
	private void initView(ViewHolder holder) {
		if (holder != null) {
			// On OutOfMemoryError it asks for garbage collection and continues, leaving the avatar
			// at its previous image.
			try {
				holder.mUserHead.setImageResource(R.drawable.default_ovaled);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			holder.mUserHead.setTag(null);
			holder.mNickname.setText("");
			holder.mNicknameRight.setVisibility(View.GONE);
			holder.mNicknameRight.setText("");
			holder.mTextMid.setVisibility(View.GONE);
			holder.mTextMid.setText("");
			holder.mTextEnd.setVisibility(View.GONE);
			holder.mTextEnd.setText("");
			holder.mMessage.setText("");
			holder.mRightImage.setVisibility(View.GONE);
			holder.mLevelImage.setVisibility(View.GONE);
			holder.authIcon.setVisibility(View.GONE);
			holder.mTestMessageId.setVisibility(View.GONE);
			holder.mVipIcon.setVisibility(View.GONE);
			// Restores the default colors that system branches switch away from.
			initSysText(false, holder);
		}
	}
	
	/**
	 * Forwards taps only for chat, join and gift rows; other keys and out-of-range positions are
	 * ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if ((position >= 0) && (position < mList.size()) && onListener != null)  {
			LiveMessage message = mList.get(position);
			switch(message.mKey) {
        	case Message_Talk: 
        	case Message_STalk:
        	case Message_Join:
        	case Message_Gift:{
				 onListener.OnItemClick(message, mFlag);
            }break;
        	default: break;
        			
			}
		}
	}
	
	public OnRoomMessageClickListener getListener() {
		return onListener;
	}

	public void setListener(OnRoomMessageClickListener listener) {
		this.onListener = listener;
	}
	
	/**
	 * Reads the row position from the avatar's tag, as set in getView; no listener or no tag means
	 * no callback.
	 */
	@Override
	public void onClick(View v) {
		
		if (v.getTag() == null || onListener == null) {
			return;
		}
		
		int pos = (Integer) v.getTag();
		
		// A position at or beyond the list size, for example from a stale tag after the list
		// shrank, is ignored.
		if (pos < mList.size()) {
			LiveMessage message = mList.get(pos);
			onListener.OnItemIconClick(message, mFlag);
		}
		
	}

	public String getRoomUid() {
		return mRoomUid;
	}

	/**
	 * Set before binding so join and leave rows for the owner get the admin text.
	 */
	public void setRoomUid(String mRoomUid) {
		this.mRoomUid = mRoomUid;
	}
}
