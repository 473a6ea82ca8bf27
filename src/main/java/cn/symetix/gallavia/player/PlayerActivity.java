/*
 * Plays one shared recording, either audio over a picture view or video on a SurfaceView, and
 * surrounds it with the poster's profile, a vote or gift ranking, and follow, favorite, share and
 * report actions. The static launch() may first fetch full item details, then entryPlayer stops
 * the engine and broadcasts FINISH_PLAY_UI so an older player page closes before the new one
 * starts. onCreate builds the views and posts a task that attaches the pager, loads the item and
 * opens the playlist; onResume registers mPlayerEngineListener, which drives the seek bar, time
 * labels and lyrics until onPause removes it. A Timer adds up the milliseconds spent playing, and
 * stopTimer uploads them as seconds. The fields weibo and inputWeibo, and the statics isPlay,
 * MID_HEIGHT and isNeedRefeshSuperFans, are shared by every callback.
 */
package cn.symetix.gallavia.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.symetix.gallavia.room.gift.GiftUtils;
import cn.symetix.gallavia.room.gift.PlayGiftActivity;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.ReportUtil;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.boelroy.arrowpopwindows.lib.ArrowPopWindows;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.TwoLineLyricView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends BaseFragmentActivity {

	private static final String TAG = PlayerActivity.class.getName();
	/**
	 * Broadcast action sent before a player page opens; FinishUiReceiver closes this page on it
	 * only once isRunningBg has been set by onResume.
	 */
	private static final String FINISH_PLAY_UI = "com.symetix.finish";

	/**
	 * Highest alpha, on the 0 to 255 drawable scale, that the header background reaches; it is hit
	 * 178 pixels of scroll past scrollHeight.
	 */
	private static final int MAX_HEAD_ALPHA = 178;

	/**
	 * Static height of the media area, set to the screen width in initMidAndPicLayout so the area
	 * is square; scrollHeight is derived from it.
	 */
	public static int MID_HEIGHT = 0;
	int totalImageView = 0;
	int mReadFileIndex = 0;
	/**
	 * Created in onCreate only when inputWeibo is set; onResume finishes before using it
	 * otherwise.
	 */
	private Handler mHandler;

	private PlayerFragmentAdapter mAdapter;
	private ViewPager mPager;
	
	private PlayImageView showPicView;
	private View mMidPlayContent;
	private SurfaceView mSurfaceView;

	private Button mReply, mForward;
	private ImageView player_play, headBgView;
	private SeekBar mSeekbar;
	protected TextView mCurrentTimeTextView;
	private ProgressBar mLoadingDialog;
	protected TextView mTimeToSpareTextView;
	protected boolean onClickFavorite;
	/**
	 * inputWeibo holds the result of cloning the incoming item, and weibo is that clone's replyTo
	 * when set, else the clone itself; most labels read weibo, while the pager adapter, comments
	 * and the more menu use inputWeibo.
	 */
	public WeiBo weibo, inputWeibo;
	/**
	 * Static flag set by every mHeadClick click and cleared in each onResume; surfaceDestroyed
	 * pauses playback only while it is false, so leaving via a header button keeps the sound
	 * going.
	 */
	public static boolean isPlay = false;
	private ScrollView mScrollView;
	private TextView headTitle;
	private TextView headTitle2;
	private View headLayout;
	private FinishUiReceiver mFinishUiReceiver;
	private UserRelationship userRelationship;
	/**
	 * Oval display options used for fan avatars in creatView.
	 */
	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	private View player_super_fans, player_my_gongxiang;
	private GiftList giftList;
	private TextView alllFansBtn;
	/**
	 * Scroll offset where the header background starts fading in: one third of MID_HEIGHT.
	 */
	private int scrollHeight = 0;

	/**
	 * Refuses to open, with a toast, when the item's fanchang entry is missing or marked deleted.
	 * Sets playlist mode 0; an InfoItem entry is first fetched in full through ShowListener, and
	 * any other type opens at once.
	 */
	public static void launch(Context c, WeiBo weibo) {
		WeiBo fanchang = weibo.getFanchangWeibo();
		if (fanchang == null || fanchang.isdeleted) {
			Toaster.showShortToast(R.string.default_fanchang_delete);
			return;
		}
		
		if (weibo != null) {
			KShareApplication.getInstance().setPlaylistMode(0);
			if (weibo.weiboType == WeiBo.WeiBoType.InfoItem) {
				weibo.setListener(new ShowListener(c));
				weibo.showWeibo();
			} else {
				entryPlayer(c, weibo);
			}
		} else {
			entryPlayer(c, weibo);
		}
	}

	/**
	 * Opens the player after the detail request ends, whatever the outcome; only a successful
	 * WeiBo result is also added to the online playlist first.
	 */
	private static class ShowListener extends SimpleRequestListener {

		private Context c;

		public ShowListener(Context context) {
			c = context;
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			if (rObj instanceof WeiBo) {
				KShareApplication.getInstance().getOnlinePlaylist()
						.addPlaylistEntry((WeiBo) rObj, true);
				entryPlayer(c, (WeiBo) rObj);
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			entryPlayer(c, (WeiBo) rObj);
		}
		
		@Override
		public void onRequestCancel(RequestObj rObj) {
			super.onRequestCancel(rObj);
			entryPlayer(c, (WeiBo) rObj);
		}
	}

	/**
	 * Stops current playback and tells any existing player page to close before starting a new
	 * one, which reads the item from the "weibo" extra.
	 */
	private static void entryPlayer(Context c, WeiBo weibo) {
		KShareApplication.getInstance().getPlayerEngineInterface().stop();
		c.sendBroadcast(new Intent(FINISH_PLAY_UI));
		Intent intent = new Intent(c, PlayerActivity.class);
		intent.putExtra("weibo", weibo);
		c.startActivity(intent);
	}
	
	/**
	 * Restored values apply only while the fields are still null, and initWeiBo below replaces
	 * both whenever the intent or the playlist supplies an item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if(weibo == null)
				weibo = (WeiBo) savedInstanceState.get("weibo");
			
			if(inputWeibo == null)
				inputWeibo = (WeiBo) savedInstanceState.get("input_weibo");
		}
		Boolean launchByNotifaction = getIntent().getBooleanExtra("launchByNotifaction", false);
		// A notification launch also asks any other player page to close.
		if (launchByNotifaction) {
			sendBroadcast(new Intent(FINISH_PLAY_UI));
		}
		setContentView(R.layout.activity_player);
		initWeiBo((WeiBo)getIntent().getSerializableExtra("weibo"));
		// Without an item nothing below runs, showPicView stays null, and onResume then finishes
		// the page.
		if (inputWeibo != null) {
			mAdapter = new PlayerFragmentAdapter(getSupportFragmentManager(), inputWeibo);
			mAdapter.setSeekToCallback(mSeekToCallback);
			mAdapter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap on the pager toggles the header and play controls.
					if (headLayout.getVisibility() == View.VISIBLE)
						dismissView();
					else
						showView();
				}
			});
			
			mPager = (ViewPager) findViewById(R.id.pager);

			initHeadView();
			initView();

			initFinishPlayerReceiver();

			mHandler = new Handler();
			// Hides the header and controls after five seconds unless showView or dismissView
			// cancels it first.
			mHandler.postDelayed(dismissViewTask, 5000);
	
			// Posted to the main handler, so it runs after onCreate returns. It attaches the
			// adapter, loads the item through initData, which needs the views found by initView,
			// and opens the app playlist. If the engine reports it is pausing, the pause is
			// reapplied and the listener shows the paused button; otherwise playback starts. Any
			// exception is only printed.
			mHandler.postAtTime(new Runnable() {

				@Override
				public void run() {
					try {
						mPager.setAdapter(mAdapter);
						initData();
						KShareApplication.getInstance().getOnlinePlaylist().addPlaylistEntry(weibo, true);
						Playlist mplaylist = KShareApplication.getInstance().getPlaylist();
						if (mplaylist != null && mplaylist.getSelectedTrack() != null) {
							getPlayerEngine().openPlaylist(mplaylist);
							if (getPlayerEngine().isPausing()) {
								getPlayerEngine().pause();
								if (mPlayerEngineListener != null) {
									mPlayerEngineListener.onTrackPause();
								}
							} else {
								getPlayerEngine().play();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 800);
			startTimer();
		}
	}

	/**
	 * Binds the engine to this surface's holder for video; the SurfaceListener rebinds it whenever
	 * the surface is recreated.
	 */
	private void setSurfaceView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.player_video_play);
		onDetachedFromWindow();
		getPlayerEngine().setPlayerSurfaceHolder(mSurfaceView.getHolder());
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().setKeepScreenOn(true);
		mSurfaceView.getHolder().addCallback(new SurfaceListener());
	}

	/**
	 * Both items are stored as Serializable under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(inputWeibo != null)
			outState.putSerializable("input_weibo", inputWeibo);
		if(weibo != null)
			outState.putSerializable("weibo", weibo);

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Keeps the engine's display in step with the surface's life: it attaches on creation and
	 * detaches on destruction.
	 */
	private class SurfaceListener implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			ULog.i(TAG, "surfaceCreated()");
			try {
				// The cover picture stays visible over the surface until playback runs;
				// onTrackProgress hides it later. Exceptions are ignored.
				if (mSurfaceView != null && getPlayerEngine().getMyCurrentMedia() != null) {
					getPlayerEngine().setPlayerSurfaceHolder(mSurfaceView.getHolder());
					getPlayerEngine().getMyCurrentMedia().setDisplay(mSurfaceView.getHolder());
					if (!getPlayerEngine().isPlaying()) {
						showPicView.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			ULog.i(TAG, "surfaceDestroyed()");
			if (mSurfaceView != null) {
				getPlayerEngine().setPlayerSurfaceHolder(null);
				try {
					if (getPlayerEngine().getMyCurrentMedia() != null) {
						getPlayerEngine().getMyCurrentMedia().setDisplay(null);
					}
					
					// Pauses only when no header button caused the leave; see isPlay.
					if (isPlay == false)
						getPlayerEngine().pause();
					ULog.d(TAG, "isPlay = "+isPlay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does anything only when onCreate set up the page, and finishes it otherwise.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (inputWeibo != null && showPicView != null) {
			// Posted to run after onResume returns. It registers the engine listener, which
			// onPause removes, replays onTrackChanged to refresh the title and seek bar, and
			// starts playback when the engine is neither playing nor paused. It then syncs the
			// button icon and reloads the ranking if it was flagged.
			mHandler.postAtTime(new Runnable() {

				@Override
				public void run() {
					KShareApplication.getInstance().setPlayerEngineListener(mPlayerEngineListener);

					if (getPlayerEngine().getPlaylist().getSelectedTrack() != null){
						mPlayerEngineListener.onTrackChanged(getPlayerEngine()
								.getPlaylist().getSelectedTrack());
						if (!getPlayerEngine().isPlaying() && !getPlayerEngine().isPausing()) {
							showPicView.setVisibility(View.VISIBLE);
							getPlayerEngine().play();
						}
						if(getPlayerEngine().isPausing())
							setPlayerButton(false);
						else
							setPlayerButton(true);
					}
					if (isNeedRefeshSuperFans)
						refeshSuperGiftFans();
				}
			}, 1000);

			// From here on a FINISH_PLAY_UI broadcast will close this page.
			isRunningBg = true;
			
			isPlay = false;
		}else {
			finish();
		}
	}

	/**
	 * Shared click handler. Share, fan avatar, the two tabs, the full-ranking button and the more
	 * button work for anyone. Every other id falls to the default branch, which needs a signed-in
	 * account.
	 */
	private View.OnClickListener mHeadClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Set before any action, so a surface destroyed because another screen opens does not
			// pause playback.
			isPlay = true;
			switch (v.getId()) {
			case R.id.player_super_fans:
				// Clicking the tab that is already selected does nothing.
				if (player_super_fans.isSelected())
					break;
				player_super_fans.setSelected(true);
				player_my_gongxiang.setSelected(false);
				alllFansBtn.setText(R.string.player_all_fans_gift_btn);
				adapteFansList();
				break;
			case R.id.player_my_gongxiang:
				if (player_my_gongxiang.isSelected())
					break;
				player_super_fans.setSelected(false);
				player_my_gongxiang.setSelected(true);
				alllFansBtn.setText(R.string.player_my_gongxian_btn);
				adapteMyGongxiangList();
				break;
			case R.id.player_all_fans_gift_btn:
				// The query carries token, uid, tid and fcid; the configured "url_richnecks" page
				// is used unless the gift list gives a non-empty allvote or myvote URL for the
				// selected tab.
				Map<String, String> params = new HashMap<String, String>();
				params.put("sig", Session.getCurrentAccount().mToken);
				params.put("uid", Session.getCurrentAccount().uid);
				params.put("tid", weibo.tid);
				params.put("fcid", weibo.fcid);
				String url = URLUtils.URLEncode(UrlConfig.getConfigUrl("url_richnecks"), params);
				if (player_super_fans.isSelected() && !TextUtils.isEmpty(giftList.allvote)) {
					url = URLUtils.URLEncode(giftList.allvote, params);
				}
				if (player_my_gongxiang.isSelected() && !TextUtils.isEmpty(giftList.myvote)) {
					url = URLUtils.URLEncode(giftList.myvote, params);
				}

				SimpleWebView.launch(PlayerActivity.this, getResources().getString(R.string.room_gift_consumer_list), url, true);
				break;
			case R.id.playmusic_weibo_forward:
				OnekeyShare key = new OnekeyShare(weibo, PlayerActivity.this);
				key.setShowTitle(false);
				key.show();
				break;
			case R.id.player_fans_face:
			    Account account = new Account();
                // The uid was stored in the avatar's tag by creatView.
                account.uid = (String) v.getTag();
                ZoneActivity.launch(PlayerActivity.this, account);
 				break;
			case R.id.head_more_btn:
				showPopupWindow();
				break;
			default:
				// Anonymous users get the login prompt instead of any of the actions below.
				if (Session.getCurrentAccount().isAnonymous()) {
					KShareUtil.tipLoginDialog(PlayerActivity.this);
					break;
				}
				switch (v.getId()) {
				case R.id.playmusic_weibo_reply:
					WeiBoCommentActivity.launch(PlayerActivity.this, inputWeibo);
					break;
				case R.id.follow_btn:
					{
						// When not following, follows; when following, toggles the stage reminder
						// subscription.
						if (userRelationship == null || !userRelationship.isFollow) {
							attention();
						} else if (userRelationship.isFollow) {
							if (userRelationship.subscribing) {
								userRelationship.unSubscribe(weibo.uid);
							} else {
								userRelationship.subscribe(weibo.uid);
							}
						}
					}
					break;
				case R.id.player_weibo_toupiao:
					if (userRelationship != null) {
						// The tid must be set on the relationship object before touPiao sends the
						// vote.
						userRelationship.tid = weibo.tid;
						userRelationship.touPiao(Session.getCurrentAccount().uid);
					}
					break;
				case R.id.btn_like:
					PlayGiftActivity.launch(PlayerActivity.this, weibo);
					break;
				default:
					break;
				}// end 2
			}// end 1
		}// end onClick
	};

	/**
	 * Handles votes, follow, subscription and relationship query results for the userRelationship
	 * created in initData.
	 */
	private SimpleRequestListener relationlistener = new SimpleRequestListener() {

		public void onRequestFinished(RequestObj rObj) {
			if (rObj.getAPIKey() == APIKey.APIKey_WEIBO_QZVOTE) {
				Toaster.showLong(PlayerActivity.this, "投票成功");
				// money is a vote count held as a decimal string, so "12" becomes "13"; the
				// ranking is then reloaded.
				weibo.money = (Integer.valueOf(weibo.money) + 1) + "";
				((TextView) findViewById(R.id.player_show_piao)).setText(weibo.money + "票");
				refeshSuperGiftFans();
			} else  {
				// Results from follow or (un)subscribe update the icon with a toast, while other
				// results, such as the initial relationship query, update it silently.
				if (rObj.getAPIKey() == APIKey.APIKey_UserRelationship_SetFollow 
						|| rObj.getAPIKey() == APIKey.APIKey_USER_SUBSCRIBE 
						|| rObj.getAPIKey() == APIKey.APIKey_USER_UNSUBSCRIBE) {
					switchWarnState(userRelationship.isFollow, userRelationship.subscribing, true);
				} else {
					switchWarnState(userRelationship.isFollow, userRelationship.subscribing, false);
				}
				// After a new follow, a popup on the follow button invites the user to turn on
				// reminders.
				if (((UserRelationship)rObj).isFollow && rObj.getAPIKey() == APIKey.APIKey_UserRelationship_SetFollow) {
					Toaster.showLong(PlayerActivity.this, "关注成功");
					showPopupwindow("打开上麦提醒");
				}
			}
		};

		public void onRequestFailed(RequestObj rObj) {
			// Error numbers -1000 and 109 are dropped without a toast.
			if (rObj.getErrno() == -1000 || rObj.getErrno() == 109)
				return;

			ToastUtils.show(PlayerActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		};
	};
	
	/**
	 * Receives the detail fetch started by showWeiBoInfo; an fcid of "-1" closes the page, and any
	 * other value refreshes counts, labels and the ranking.
	 */
	private SimpleRequestListener weiboShowListen = new SimpleRequestListener() {
		
		public void onRequestFinished(RequestObj rObj) {
			if(isActivityFinishing())
				return;
			super.onRequestFinished(rObj);
			
			if("-1".equalsIgnoreCase(weibo.fcid)) {
				Toaster.showLong(PlayerActivity.this, "此歌曲已被删除");
				PlayerActivity.this.finish();
			} else {
				showWeiboInfoView();
				((Button)findViewById(R.id.btn_like)).setText(weibo.liked_count);
				((TextView)findViewById(R.id.weibo_listen_num)).setText("收听 " + weibo.listend_count);
				refeshSuperGiftFans();
			}
			
		};
	};
	
	/**
	 * Rebuilds the top-fans rows when a ranking refresh completes.
	 */
	private SimpleRequestListener superFanslistener = new SimpleRequestListener() {
		public void onRequestFinished(RequestObj rObj) {
			adapteFansList();
		};
	};

	/**
	 * Favorite or unfavorite result; setFavoriteState syncs the global list and shows the toast.
	 */
	private SimpleRequestListener favorite = new SimpleRequestListener() {

		public void onRequestFinished(RequestObj rObj) {
			if (isActivityFinishing())
				return;

			setFavoriteState();
		};
	};
	/**
	 * Timer tick in milliseconds, which is also the amount added to mTotalListen for each tick
	 * where the engine is playing.
	 */
	private long period = 1000L;
	private Timer timer;
	/**
	 * Milliseconds counted as played, in one-second steps; written from the Timer thread and read
	 * in stopTimer.
	 */
	private long mTotalListen = 0L;
	boolean success = false;

	/**
	 * Back first runs doFinish, which stops playback, unregisters the receiver and uploads the
	 * listen time, and then closes the page.
	 */
	private void initHeadView() {
		findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFinish();
				finish();
			}
		});
		findViewById(R.id.head_more_btn)
				.setOnClickListener(mHeadClick);
	}

	protected boolean isRunningBg = false;

	/**
	 * initMidAndPicLayout must run before scrollHeight is computed, because it sets MID_HEIGHT;
	 * for a 1080-pixel-wide screen scrollHeight is 360.
	 */
	@SuppressLint("NewApi")
	protected void initView() {
		showPicView = (PlayImageView) findViewById(R.id.player_image_play);
		mMidPlayContent = (View) findViewById(R.id.playmusic_mid_content);
		initMidAndPicLayout();

		mScrollView = (ScrollView) findViewById(R.id.player_scrollview);
		headBgView = (ImageView) findViewById(R.id.head_bg);
		// The header background starts fully transparent.
		headBgView.getDrawable().setAlpha(0);
		headLayout = findViewById(R.id.head_layout);
		scrollHeight = MID_HEIGHT / 3;
		
		// Fades the head background in while scrolling past the top third of the media area
		final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			// Any downward scroll reveals the header. Between scrollHeight and scrollHeight + 178
			// the alpha equals the distance past scrollHeight: with scrollHeight 360, y = 400
			// gives 40, y = 600 gives 178, and y = 200 gives 0.
			public void onScrollChanged() {
				int y = mScrollView.getScrollY();
				if (y > 0) {
					showView();
				}
				if (y >= scrollHeight && y <= scrollHeight + MAX_HEAD_ALPHA) {
					headBgView.getDrawable().setAlpha(y - scrollHeight);
					ULog.d(TAG, "setAlpha =" + (y - scrollHeight));
				} else {
					if (y < scrollHeight) {
						headBgView.getDrawable().setAlpha(0);
						ULog.d(TAG, "setAlpha =" + 0);
					}
					if (y > scrollHeight + MAX_HEAD_ALPHA) {
						headBgView.getDrawable().setAlpha(MAX_HEAD_ALPHA);
						ULog.d(TAG, "setAlpha =" + MAX_HEAD_ALPHA);
					}

				}

			}
		};
		// The scroll listener is attached on touch, and false is returned so the ScrollView still
		// handles the gesture.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewTreeObserver vto = mScrollView.getViewTreeObserver();
				vto.addOnScrollChangedListener(onScrollChangedListener);
				return false;
			}
		});

		headTitle = (TextView) findViewById(R.id.head_title);
		headTitle2 = (TextView) findViewById(R.id.head_title2);
		headTitle2.setVisibility(View.GONE);
		player_play = (ImageView) findViewById(R.id.player_play);
		player_play.setOnClickListener(mPlayOnClickListener);
		mSeekbar = (SeekBar) findViewById(R.id.player_seekbar_time);
		mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mCurrentTimeTextView = (TextView) findViewById(R.id.player_tv_currenttime);
		mTimeToSpareTextView = (TextView) findViewById(R.id.player_tv_all_time);

		mReply = (Button) findViewById(R.id.playmusic_weibo_reply);
		mForward = (Button) findViewById(R.id.playmusic_weibo_forward);

		mReply.setOnClickListener(mHeadClick);
		mForward.setOnClickListener(mHeadClick);
		findViewById(R.id.follow_btn).setOnClickListener(mHeadClick);
		findViewById(R.id.btn_like).setOnClickListener(mHeadClick);
		mLoadingDialog = (ProgressBar) findViewById(R.id.dialog_progress);
		
		player_my_gongxiang = findViewById(R.id.player_my_gongxiang);
		player_super_fans = findViewById(R.id.player_super_fans);
		alllFansBtn = (TextView)findViewById(R.id.player_all_fans_gift_btn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to SnsService, and super is not called.
		SnsService.onActivityResult(requestCode, resultCode, data, this);
	}

	/**
	 * Makes the media area a square the width of the screen.
	 */
	private void initMidAndPicLayout() {
		MID_HEIGHT = UIUtil.getInstance().getmScreenWidth();
		ViewGroup.LayoutParams lp = mMidPlayContent.getLayoutParams();
		lp.height = UIUtil.getInstance().getmScreenWidth();
		mMidPlayContent.setLayoutParams(lp);
	}

	/**
	 * Video items get the surface; other items detach any surface and show the picture view with
	 * the item.
	 */
	private void initData() {
		if(weibo.getMediaType() == WeiBo.MediaType.Video){
			setSurfaceView();
		}else{
			getPlayerEngine().setPlayerSurfaceHolder(null);
			findViewById(R.id.player_video_play).setVisibility(View.GONE);
			showPicView.setBackgroundDrawable(null);
			showPicView.initData(weibo);
		}
		headTitle2.setText(weibo.getFullName());
		
		// The favorite flag also comes from the app-wide list of favorite tids.
		if (KShareApplication.getInstance().getFavoriteTidList()
				.contains(weibo.tid)) {
			weibo.isfavorited = true;
		}
		// onClickFavorite is false here, so no toast appears.
		setFavoriteState();
		showWeiBoInfo();
		userRelationship = new UserRelationship();
		userRelationship.setListener(relationlistener);
		// The relationship is queried only when another user's post is viewed by a signed-in user;
		// on your own post the follow button is hidden.
		if (!Session.getCurrentAccount().uid.equalsIgnoreCase(weibo.uid)) {
			if (!Session.getCurrentAccount().isAnonymous()) {
				userRelationship.getRelationShipWithMe(weibo.uid);
			}
		} else {
			findViewById(R.id.follow_btn).setVisibility(View.GONE);
		}
		setSex((ImageView) findViewById(R.id.player_user_sex), weibo.gender);
		((TextView) findViewById(R.id.player_user_nickname)).setText(weibo.getFullName());
		((TextView) findViewById(R.id.player_weibo_signature)).setText(weibo.real_content);
		setForTime((TextView) findViewById(R.id.weibo_time), weibo.addtime);
		
		// The gift list is only created here; it is loaded once the detail fetch finishes or
		// onResume finds the refresh flag set.
		initGiftList(weibo);
		showWeiboInfoView();
	}
	
	/**
	 * Needs giftList from initData. A non-empty money value selects the vote ranking, and an empty
	 * one the gift ranking; the pending-refresh flag is cleared.
	 */
	private void refeshSuperGiftFans() {
		if (giftList != null && weibo != null) {
			if (!TextUtils.isEmpty(weibo.money))
				giftList.mType = GiftList.GiftListType.TouPiaoTopUser;
			else
				giftList.mType = GiftList.GiftListType.FanChangGiftTopUser;
			isNeedRefeshSuperFans = false;
			giftList.setListener(superFanslistener);
			giftList.refresh();
		}
	}
	
	private void showWeiboInfoView() {
		mReply.setText(weibo.replys);
		// If level is not numeric, the rest of this block is skipped silently, auth row included.
		try {
			ImageLoader.getInstance().displayImage(
					Level.getLevelStaticImage(Level.ImageSize.SIM, Integer.valueOf(weibo.level)),
					(ImageView) findViewById(R.id.player_user_level), ImageUtil.getDefaultLevelOption());
			if (!TextUtils.isEmpty(weibo.auth_info)) {
				ImageLoaderUtil.displayImageBg(findViewById(R.id.player_user_auth), weibo.authIcon, ImageUtil.getDefaultLevelOption());
				findViewById(R.id.player_user_auth).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.player_user_level_text)).setText(weibo.auth_info);
			} else {
				findViewById(R.id.player_user_auth).setVisibility(View.GONE);
				((TextView) findViewById(R.id.player_user_level_text)).setText(
						getResources().getString(R.string.zone_info_level, Integer.valueOf(weibo.level)) + "    " + weibo.levelName);
			}
		} catch (Exception e) {
		}
		// Vote mode shows the vote count, the vote button and both ranking tabs with top fans
		// selected, and hides follow; otherwise follow is shown and the vote items are hidden.
		if (!TextUtils.isEmpty(weibo.money)) {
			TextView showPiao = (TextView) findViewById(R.id.player_show_piao);
			showPiao.setVisibility(View.VISIBLE);
			showPiao.setText(weibo.money + "票");
			findViewById(R.id.follow_btn).setVisibility(View.GONE);
			findViewById(R.id.player_weibo_toupiao).setVisibility(View.VISIBLE);
			findViewById(R.id.player_weibo_toupiao).setOnClickListener(mHeadClick);
			player_my_gongxiang.setVisibility(View.VISIBLE);
			player_my_gongxiang.setOnClickListener(mHeadClick);
			player_super_fans.setOnClickListener(mHeadClick);
			player_super_fans.setSelected(true);
		} else {
			findViewById(R.id.player_show_piao).setVisibility(View.GONE);
			findViewById(R.id.follow_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.player_weibo_toupiao).setVisibility(View.GONE);
			player_my_gongxiang.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A time that does not parse as a number is passed on as 0.
	 */
	private void setForTime(TextView textview, String time) {
		long date = 0l;
		try {
			date = Long.parseLong(time);
		} catch (Exception e) {
		}

		textview.setText(DateUtil.converDayTime(date));
	}
	
	private void setSex(ImageView view, int sex) {
		// Only 1 picks the boy icon; any other value picks the girl icon.
		if (sex == 1)
			view.setImageResource(R.drawable.zone_image_boy);
		else
			view.setImageResource(R.drawable.zone_image_girl);
	}
	
	private void showWeiBoInfo() {
		weibo.setListener(weiboShowListen);
		weibo.showWeibo();
	}

	private boolean isActivityFinishing() {
		return this == null || isFinishing();
	}
	
	/**
	 * Changes the icon only while following; when not following, the icon is left as it is.
	 */
	private void switchWarnState(boolean isFollow, boolean subscribing, boolean showToast) {
		if (isFollow) {
			if (subscribing) {
				((ImageView) findViewById(R.id.follow_btn)).setImageResource(R.drawable.tuisong_has_player);
				if (showToast)
					ToastUtils.show(PlayerActivity.this, "已打开上麦提醒");
			} else {
				((ImageView) findViewById(R.id.follow_btn)).setImageResource(R.drawable.tuisong_no_player);
				if (showToast)
					ToastUtils.show(PlayerActivity.this, "已取消上麦提醒");
			}
		}
	}
	
	private void showPopupwindow(String message) {
		// The popup is anchored on the follow button and closed 2.5 seconds later by a Handler on
		// the main thread.
		final ArrowPopWindows arrowPopWindows = new ArrowPopWindows(this, R.layout.popup_window_subscribing
				, new ArrowPopWindows.OnViewCreateListener() {
					@Override
					public void onViewCreate(ViewGroup viewGroup) {
					}
				}, message);
		arrowPopWindows.show((ImageView) findViewById(R.id.follow_btn), 2);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				arrowPopWindows.dismiss();
			}
		}, 2500);
	}

	@SuppressLint("InflateParams")
	private void adapteFansList() {
		// Returns when no list exists, or in vote mode when the top-fans tab is not selected, so a
		// refresh does not overwrite the contribution tab.
		if(giftList == null || !player_super_fans.isSelected() && !TextUtils.isEmpty(weibo.money))
			return;
		
		LinearLayout giftLayout = ((LinearLayout) findViewById(R.id.player_fans_list_layout));
		giftLayout.removeAllViews();
		
		for (Gift g : giftList.mGiftList) {
			View gView = creatView(g);
			if (gView != null)
				giftLayout.addView(gView);
		}
		// The full-ranking button depends on the list size, not on how many rows were actually
		// added.
		if (giftList.mGiftList.size() > 0) {
			alllFansBtn.setVisibility(View.VISIBLE);
			alllFansBtn.setText(R.string.player_all_fans_gift_btn);
			alllFansBtn.setOnClickListener(mHeadClick);
		} else
			alllFansBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Fills the same container as adapteFansList with the user's own contributions, one time-only
	 * row each.
	 */
	private void adapteMyGongxiangList() {
		if(giftList == null)
			return;
		
		LinearLayout myGiftLayout = ((LinearLayout) findViewById(R.id.player_fans_list_layout));
		myGiftLayout.removeAllViews();
		
		for (Gift g : giftList.myGiftList) {
			View gView = creatMyGongxiangView(g);
			if (gView != null)
				myGiftLayout.addView(gView);
		}
		if (giftList.myGiftList.size() > 0) {
			alllFansBtn.setVisibility(View.VISIBLE);
			alllFansBtn.setText(R.string.player_my_gongxian_btn);
			alllFansBtn.setOnClickListener(mHeadClick);
		} else
			alllFansBtn.setVisibility(View.GONE);
	}
	
	private View creatMyGongxiangView(Gift g) {
		View myGongxiangView = LayoutInflater.from(this).inflate(R.layout.item_player_my_toupiao, null);
		TextView toupiaoTime = (TextView) myGongxiangView.findViewById(R.id.player_toupiao_time);
		// recvtime must parse as an Integer; a non-numeric value throws here.
		toupiaoTime.setText(DateUtil.convertTimeTime(Integer.valueOf(g.recvtime)));
		return myGongxiangView;
	}
	
	@SuppressLint("InflateParams")
	private View creatView(Gift g) {
		View superView = null;
		Gift.SimpleUser mSimpleUser =  g.user;
		if (mSimpleUser != null) {
			superView = LayoutInflater.from(this).inflate(R.layout.item_player_super_fans, null);
			TextView fansName = (TextView)superView.findViewById(R.id.player_fans_name);
			TextView giftValue = (TextView)superView.findViewById(R.id.player_fans_gift_value);
			ImageView fansGender = (ImageView)superView.findViewById(R.id.player_fans_gender);
			ImageView fansFace = (ImageView)superView.findViewById(R.id.player_fans_face);
			fansFace.setTag(g.user.uid);
			fansFace.setOnClickListener(mHeadClick);
			
			ImageLoader.getInstance().displayImage(g.user.face, fansFace, options);
			Gift gift = GiftUtils.getGift(g.gid);
			if (gift != null) {
				ImageLoader.getInstance().displayImage(gift.icon, (ImageView) superView.findViewById(R.id.player_gift_img));
			} else {
				ImageLoader.getInstance().displayImage(g.icon, (ImageView) superView.findViewById(R.id.player_gift_img));
			}
			ImageLoader.getInstance().displayImage(
					Level.getLevelStaticImage(Level.ImageSize.SIM, mSimpleUser.level), 
					(ImageView)superView.findViewById(R.id.player_fans_level));
			
			if (!TextUtils.isEmpty(mSimpleUser.icon))
				ImageLoader.getInstance().displayImage(mSimpleUser.icon, (ImageView)superView.findViewById(R.id.player_fans_auth));
			
			fansName.setText(mSimpleUser.getFullName());
			if (!TextUtils.isEmpty(weibo.money))
				giftValue.setText("贡献:  " + g.giftValue + "票");
			else
				giftValue.setText("粉丝贡献:  " + g.giftValue);
			setSex(fansGender, mSimpleUser.gender);
		}
		return superView;
	}

	private void attention() {
		// Does nothing before initData has created userRelationship.
		if (userRelationship != null && weibo != null)
			userRelationship.follow(weibo.uid);
	}

	/**
	 * The second label reads weibo.isfavorited, while the actions run on inputWeibo.replyTo or
	 * inputWeibo, which initWeiBo makes the same object as weibo.
	 */
	public void showPopupWindow() {
		String[] items = new String[] { "举报", "收藏" };
		if (weibo.isfavorited) {
			items[1] = "取消收藏";
		}

		MMAlert.showAlertListView(this, null, items, null, true,
				new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						final WeiBo wb;
						if(inputWeibo.replyTo != null)
							wb = inputWeibo.replyTo;
						else 
							wb = inputWeibo;
						
						switch (whichButton) {
						case 0:
							ReportUtil.showPopupWindow(PlayerActivity.this, wb.uid, wb.getFullName());
							break;
						case 1:
							if (Session.getCurrentAccount().isAnonymous()) {
								KShareUtil.tipLoginDialog(PlayerActivity.this);
								return;
							}
							// Tells setFavoriteState to show a toast when the request returns.
							onClickFavorite = true;
							wb.setListener(favorite);
							if (wb.isfavorited)
								wb.cancelStoreWeibo();
							else
								wb.storeUpWeibo();
							break;
						}
					}
				});
	}

	/**
	 * Adds or removes this tid in the app-wide favorite list to match the flag; a toast appears
	 * only after a menu action, and its flag is then cleared.
	 */
	private void setFavoriteState() {
		if (weibo.isfavorited) {
			if (!KShareApplication.getInstance().getFavoriteTidList().contains(weibo.tid))
				KShareApplication.getInstance().getFavoriteTidList().add(weibo.tid);
		} else {
			if (KShareApplication.getInstance().getFavoriteTidList().contains(weibo.tid))
				KShareApplication.getInstance().getFavoriteTidList().remove(weibo.tid);
		}
		if (onClickFavorite) {
			onClickFavorite = false;
			Toaster.showShort(PlayerActivity.this,
					weibo.isfavorited ? R.string.favorites_succeed : R.string.favorites_cancel);
		}
	}

	private void initFinishPlayerReceiver() {
		// Registers once per page; registration errors are ignored.
		if (mFinishUiReceiver == null) {
			mFinishUiReceiver = new FinishUiReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(FINISH_PLAY_UI);
			try {
				registerReceiver(mFinishUiReceiver, filter);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Overloads the Activity method by name; in this class it is called only from doFinish.
	 */
	private void unregisterReceiver() {
		try {
			if (mFinishUiReceiver != null)
				unregisterReceiver(mFinishUiReceiver);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uploads the listen time here if doFinish has not already done it.
		stopTimer();
	}

	@Override
	public void onBackPressed() {
		doFinish();
		super.onBackPressed();
	}

	/**
	 * Clears mSurfaceView first, so listener callbacks that check it skip video work, then
	 * detaches the engine, stops playback, drops the receiver, stops the picture timer and uploads
	 * the listen time.
	 */
	public void doFinish() {
		mSurfaceView = null;
		getPlayerEngine().setPlayerSurfaceHolder(null);
		getPlayerEngine().stop();
		unregisterReceiver();
		if(showPicView != null)
			showPicView.cancelTimer();
		showPicView = null;
		stopTimer();
	}

	private void stopTimer() {
		// Runs at most once, since the timer is nulled; the upload goes through a fresh WeiBo that
		// carries only fcid, in whole seconds, so 95000 ms sends 95.
		if (timer != null) {
			timer.cancel();
			timer = null;
			WeiBo weibo = new WeiBo();
			weibo.fcid = this.weibo.fcid;
			ULog.d(TAG, "upload listen time: " + mTotalListen);
			weibo.uploadListenTime(mTotalListen / 1000);
		}
	}

	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			// Starts at once and then repeats every period; paused or stopped ticks are only
			// logged.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (getPlayerEngine().isPlaying()) {
						mTotalListen += period;
						ULog.d(TAG, "timer listening: " + mTotalListen);
					} else {
						ULog.d(TAG, "timer stoping: " + mTotalListen);
					}
				}

			}, 0, period);
		}
	}

	private PlayerEngine getPlayerEngine() {
		return KShareApplication.getInstance().getPlayerEngineInterface();
	}

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek; progress is in milliseconds, because the max is the track
			// duration.
			if (fromUser) {
				ULog.d(TAG, "onProgressChanged = " + progress);
				getPlayerEngine().seekToPosition(progress);
			}
		}
	};
	
	private TwoLineLyricView.SeekToCallback mSeekToCallback = new TwoLineLyricView.SeekToCallback() {
		@Override
		public void seekTo(int mesc) {
			// A lyric tap seeks the engine and moves the bar to the same millisecond.
			getPlayerEngine().seekToPosition(mesc);
			mSeekbar.setProgress(mesc);
		}
	};
	

	private View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getPlayerEngine().isPlaying()) {
				setPlayerButton(true);
				getPlayerEngine().pause();
			} else {
				setPlayerButton(false);
				getPlayerEngine().play();
			}
		}
	};

	/**
	 * true shows the playing drawable, and false the paused one.
	 */
	private void setPlayerButton(boolean isPlaying) {
		if (isPlaying)
			player_play.setImageResource(R.drawable.player_video_playing_v3);
		else
			player_play.setImageResource(R.drawable.player_video_pause_v3);
	}
	
	private void setSeekbarMax() {
		ULog.d(TAG, "getDuration = " + getPlayerEngine().getDuration());
		// Leaves the bar alone until the engine reports a positive duration.
		if (getPlayerEngine().getDuration() > 0) {
			mSeekbar.setMax(getPlayerEngine().getDuration());
			mSeekbar.setProgress(0);
		}
	}

	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackProgress(int msec) {
			mCurrentTimeTextView.setText(UIUtil.getInstance().toTime(msec));
			mTimeToSpareTextView.setText(UIUtil.getInstance().toTime(getPlayerEngine().getDuration()));
			// When the duration grows, the current progress is rescaled first: progress 3000 with
			// max 60000 and a new duration of 120000 gives 6000. The multiply is done in int
			// before dividing.
			if (getPlayerEngine().getDuration() > mSeekbar.getMax()) {
				int curProgress = (mSeekbar.getProgress() * getPlayerEngine().getDuration()) / mSeekbar.getMax();
				mSeekbar.setMax(getPlayerEngine().getDuration());
				mSeekbar.setProgress(curProgress);
			}
			mSeekbar.setProgress(msec);
			LyricController.getInstance().updateByTime(msec);
			// Hides the cover once video is actually playing.
			if (msec > 2 && mSurfaceView != null && showPicView.getVisibility() == View.VISIBLE
					&& getPlayerEngine().isPlaying()) {
				showPicView.setVisibility(View.GONE);
			}
			// The spinner is hidden at the first positive position and the field is nulled, so
			// this runs only once.
			if (msec > 0 && mLoadingDialog != null) {
				mLoadingDialog.setVisibility(View.GONE);
				mLoadingDialog = null;
			}
		}

		@Override
		public void onTrackBuffering(int percent) {
			if(isFinishing() || mSeekbar == null)
				return;
			// Maps a buffer percentage onto the bar's millisecond scale: 50 percent of a 200000
			// max gives 100000.
			int value = (int) ((percent / 100.0f) * mSeekbar.getMax());
			mSeekbar.setSecondaryProgress(value);
		}

		@Override
		public void onTrackStop() {
			setPlayerButton(false);
		}

		@Override
		public void onTrackPause() {
			setPlayerButton(false);
		}

		@Override
		public boolean onTrackStart() {
			setPlayerButton(true);
			return true;
		}

		@Override
		public void onTrackChanged(WeiBo changeWeibo) {
			if (inputWeibo != null) {
				ULog.d(TAG, "onTrackChanged");
				ULog.d(TAG, "getDuration = " + getPlayerEngine().getDuration());
				// The title comes from weibo, not from changeWeibo.
				headTitle.setText(weibo.song_name);
				mCurrentTimeTextView.setText(UIUtil.getInstance().toTime(0));
				mTimeToSpareTextView.setText(UIUtil.getInstance().toTime(getPlayerEngine().getDuration()));
				setSeekbarMax();
			}
		}

		@Override
		public void onTrackPlay() {
			setSeekbarMax();
		}

		@Override
		public void onVideoSizeChange(int width, int height) {
			if(mSurfaceView != null){
				ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
				// Fits video into the square area: 1920x1080 on a 1080-pixel-wide screen gives a
				// height of 607, and 720x1280 gives a width of 607; square video keeps its params.
				if(width > height){
					double scale = height/(width * 1.0);
					layoutParams.height = (int) (scale * UIUtil.getInstance().getmScreenWidth());
				}else if( height > width){
					double scale = width/(height * 1.0);
					layoutParams.width = (int) (scale * UIUtil.getInstance().getmScreenWidth());
				}
				ULog.d(TAG, "onVideoSizeChange: " + layoutParams.width + "x" + layoutParams.height);

				mSurfaceView.setLayoutParams(layoutParams);
				mMidPlayContent.setBackgroundColor(getResources().getColor(R.color.black_ff));
			}
		}

		@Override
		public void onTrackStreamError() {
			// Retries at most twice for the life of this page, since repeatPlayNum is never reset
			// in this class.
			if (repeatPlayNum < 2) {
				getPlayerEngine().play();
				repeatPlayNum++;
			}
		}

	};

	private int repeatPlayNum = 0;

	private class FinishUiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isRunningBg) {
				finish();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ULog.i(TAG, "PlayerActivity.onPause");
		// Stops engine callbacks from reaching this page while it is hidden; onResume registers
		// the listener again.
		KShareApplication.getInstance().setPlayerEngineListener(null);
	}

	private void initWeiBo(WeiBo weibo) {
		// Falls back to the engine's selected track; if both are null, the fields keep their
		// earlier values.
		if (weibo == null)
			weibo = getPlayerEngine().getPlaylist().getSelectedTrack();
		if (weibo != null) {
			try {
				// Works on the result of clone(); a CloneNotSupportedException closes the page.
				WeiBo copyWeibo = (WeiBo) weibo.clone();
				inputWeibo = copyWeibo;
				if (copyWeibo.replyTo == null)
					this.weibo = copyWeibo;
				else
					this.weibo = copyWeibo.replyTo;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	private void initGiftList(WeiBo weibo) {
		// Starts as the gift ranking; refeshSuperGiftFans switches to votes when money is set.
		giftList = new GiftList(GiftList.GiftListType.FanChangGiftTopUser);
		giftList.uid = weibo.uid;
		giftList.fcid = weibo.fcid;
		giftList.tid = weibo.tid;
	}

	private Runnable dismissViewTask = new Runnable() {

		@Override
		public void run() {
			dismissView();
		}
	};
	
	public void showView() {
		// Cancels the pending auto-hide; the fade-in runs only when the header is hidden.
		removeCallbacks();
		if (headLayout.getVisibility() != View.VISIBLE) {
			headLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
			headLayout.setVisibility(View.VISIBLE);

			View playLayout = findViewById(R.id.player_play_layout);
			playLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
			playLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nulls the task after removing it, so only the first call cancels anything and the auto-hide
	 * is never posted again.
	 */
	private void removeCallbacks() {
		if (dismissViewTask != null) {
			mHandler.removeCallbacks(dismissViewTask);
			dismissViewTask = null;
		}
	}

	public void dismissView() {
		removeCallbacks();
		if (headLayout != null) {
			headLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
			headLayout.setVisibility(View.GONE);
		}

		// The play controls are hidden even when headLayout is null.
		View playLayout = findViewById(R.id.player_play_layout);
		playLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
		playLayout.setVisibility(View.GONE);
	}

	/**
	 * When true, the next onResume task reloads the ranking; refeshSuperGiftFans clears it.
	 */
	public static boolean isNeedRefeshSuperFans = false;
}
