/*
 * Builds a bottom-sheet gift picker, overlays it on a FragmentActivity's content, and sends the
 * chosen gift to one user or, for SaQian gifts, to everyone. show() must run first: it builds the
 * views and the slide animation, schedules data loading and attaches the overlay. finish() tears
 * it down and sets a finishing flag, so late callbacks leave the released state alone. Gifts come
 * first from a cached GiftList file and then from a network refresh handled by simpleListener,
 * which also updates the balance. Each tab pages its gifts through a ViewPageAdapter, and a tapped
 * gift goes through a confirmation dialog and an optional free-gift rate limit before buyGift.
 */
package cn.symetix.gallavia.room.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.symetix.gallavia.alipay.BaseHelper;
import cn.symetix.gallavia.pay.ChargeCrashActivity;
import cn.symetix.gallavia.player.GiftSendActivity;
import cn.symetix.gallavia.room.GiftAdapter;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.FlowIndicator;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.List;

public class SendGiftDialog implements View.OnClickListener, GiftAdapter.OnGiftItemClick {
	private final static String TAG = "SendGiftDailog";
	private FragmentActivity mActivity = null;
	private FrameLayout mPage;
	private Animation animShow;

	private FlowIndicator mFlowIndicator;
	private ViewPager mViewPager;
	private TextView balanceTv;

	/**
	 * A null toUser means there is no recipient; only SaQian gifts may then be sent, and they go
	 * to uid "0".
	 */
	private User toUser = null;
	private GiftList mGifts = null;
	/**
	 * mGiftList holds every gift that can be shown, and the next three lists split it by privilege
	 * type. finish() sets all four to null, which is why simpleListener checks finishing before it
	 * fills them.
	 */
	private List<Gift> mGiftList = new ArrayList<Gift>();
	private List<Gift> mNormalGiftList = new ArrayList<Gift>();
	private List<Gift> mLevelGiftList = new ArrayList<Gift>();
	private List<Gift> mVipGiftList = new ArrayList<Gift>();
	private ProgressDialog mProgress;

	private ViewPageAdapter mAdapter;
	private ViewPageAdapter mNormalGiftAdapter;
	private ViewPageAdapter mVipGiftAdapter;
	private ViewPageAdapter mLevelGiftAdapter;

	private TextView mNormalText;
	private TextView mLevelText;
	private TextView mVipText;
	private View mNormalBtn;
	private View mLevelBtn;
	private View mVipBtn;
	private TextView mAdTextView;

	private String mRoomId;
	/**
	 * The cache file name used both to load the last GiftList when the dialog opens and to save
	 * each fresh list.
	 */
	public static String fileName = "gift_classic_file";
	private boolean finishing;

	public SendGiftDialog(FragmentActivity activity, User user, String roomid) {
		mActivity = activity;
		toUser = user;
		mRoomId = roomid;
	}

	public FragmentActivity getActivity() {
		return mActivity;
	}

	/**
	 * Relies on mPage and animShow, so it must follow initView and initAnim. Child 0 is the bottom
	 * panel, which slides in while the whole overlay fades in.
	 */
	private void addViewToActivity() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mActivity.addContentView(mPage, params);
		mPage.getChildAt(0).clearAnimation();
		mPage.getChildAt(0).startAnimation(animShow);
		mPage.clearAnimation();
		mPage.startAnimation( AnimationUtils.loadAnimation(mActivity, R.anim.alpha_in ) );
	}

	public void show() {

		// The order matters: initView creates mPage and the view fields that the delayed loading
		// in initData and addViewToActivity both use.
		initView();
		initAnim();
		initData();
		addViewToActivity();
		
		System.gc();
	}
	
	public void finish() {
		
		// The flag makes repeat calls no-ops, for example a background tap followed by the close
		// after a successful send.
		if (!finishing) {
			finishing = true;
			
			// Child 0 has to be read before removeAllViews; after that the call would find no
			// child.
			mPage.getChildAt(0).clearAnimation();
			mPage.clearAnimation();
			mPage.removeAllViews();
			mPage.setVisibility(View.GONE);
			mPage = null;
			mViewPager = null;
			mFlowIndicator = null;
			if (mGifts != null)
				mGifts.clear();
			mGifts = null;
			
			cleanGiftList();
			cleanViewPageAdapter();
			
			System.gc();
		}
	}
	
	private void cleanList(List<Gift> list) {
		if (list != null)
			list.clear();
	}
	
	private void cleanGiftList() {
		cleanList(mGiftList);
		cleanList(mNormalGiftList);
		cleanList(mVipGiftList);
		cleanList(mLevelGiftList);
		
		mGiftList = null;
		mNormalGiftList = null;
		mVipGiftList = null;
		mLevelGiftList = null;
	}
	
	private void cleanAdapter(ViewPageAdapter adapter) {
		if (adapter != null)
			adapter.clean();
	}
	
	private void cleanViewPageAdapter() {
		cleanAdapter(mAdapter);
		cleanAdapter(mNormalGiftAdapter);
		cleanAdapter(mVipGiftAdapter);
		cleanAdapter(mLevelGiftAdapter);
		
		mAdapter = null;
		mNormalGiftAdapter = null;
		mVipGiftAdapter = null;
		mLevelGiftAdapter = null;
	}
 

	/**
	 * Finds the balance text, pager, indicator, ad notice and the three tab buttons in the
	 * inflated layout, and routes the charge and tab clicks to onClick.
	 */
	private void initGiftView(View view) {

		View chargeBtn = view.findViewById(R.id.gift_charge);
		chargeBtn.setOnClickListener(this);
		View chargePanelBtn = view.findViewById(R.id.gift_charge_layout);
		chargePanelBtn.setOnClickListener(this);
		
		balanceTv = (TextView) view.findViewById(R.id.gift_user_gold_num);
		
		mViewPager = (ViewPager) view.findViewById(R.id.viewpage);
		mFlowIndicator = (FlowIndicator) view.findViewById(R.id.flow_indicator);

		// Only page selection matters here: it moves the indicator dot to the new page.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// nothing to do
			}

			@Override
			public void onPageSelected(int position) {
				mFlowIndicator.setSeletion(position);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// nothing to do
			}
		});
		
		mAdTextView = (TextView) view.findViewById(R.id.gift_ad_notice);
		mNormalBtn = view.findViewById(R.id.normal_gift_btn);
		mNormalBtn.setOnClickListener(this);
		mVipBtn = view.findViewById(R.id.vip_gift_btn);
		mVipBtn.setOnClickListener(this);
		mLevelBtn = view.findViewById(R.id.level_gift_btn);
		mLevelBtn.setOnClickListener(this);
		mNormalText = (TextView) view.findViewById(R.id.normal_gift_text);
		mVipText = (TextView) view.findViewById(R.id.vip_gift_text);
		mLevelText = (TextView) view.findViewById(R.id.level_gift_text);
	}

	@SuppressLint("InflateParams")
	private void initView() {

		mPage = new FrameLayout(mActivity);
		mPage.setBackgroundResource(R.color.translucent);
		// A click on the translucent background closes the dialog through onClick.
		mPage.setOnClickListener(this);

		// panel bottom
		LinearLayout llPage = new LinearLayout(mActivity) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		};
		llPage.setOrientation(LinearLayout.VERTICAL);
		llPage.setBackgroundResource(R.color.white_translucent_95);
		FrameLayout.LayoutParams lpLl = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpLl.gravity = Gravity.BOTTOM;
		llPage.setLayoutParams(lpLl);
		mPage.addView(llPage);

		// information panel
		View wvAbout = LayoutInflater.from(mActivity).inflate( R.layout.sendgiftview, null);
		LinearLayout.LayoutParams lpWg = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpWg.setMargins(0, 0, 0, 0);
		wvAbout.setLayoutParams(lpWg);
		llPage.addView(wvAbout);
		initGiftView(wvAbout);
	}

	private void initAnim() {

		// Moves along y from one full panel height below its place (1 relative to self) up to 0,
		// so the panel slides up over 300 ms.
		animShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		animShow.setDuration(300);
	}

	@SuppressWarnings("unused")
	private class ViewPageAdapter extends PagerAdapter {

		private List<List<Gift>> mPageList = new ArrayList<List<Gift>>();
		private int rows = 2;
		private int columns = 4;
		private int pageNum = 0;

		public void clean() {
			if (mPageList != null)
				mPageList.clear();
		}
		
		public ViewPageAdapter(List<Gift> gifts) {
			initData(gifts);
		}

		/**
		 * Each page is a subList view of the given list. For 19 gifts the pages are 0-8, 8-16 and
		 * 16-19, and the loop stops once 19 - 19 = 0. Because the do-while always runs once, an
		 * empty list still yields one empty page, so getCount is 1.
		 */
		private void initData(List<Gift> gifts) {
			if (gifts != null) {
				mPageList.clear();
				pageNum = 0;
				int end = 0;
				do {
					// start is reset on every pass, so it ends up as pageNum * 8.
					int start = 0;
					if (pageNum == 0) {
						start = 0;
						end = start + (rows * columns);

					} else {
						start = start + pageNum * (rows * columns);
						end = start + (rows * columns);
					}
					int len = gifts.size();
					if (end > len) {
						end = len;
					}
					ULog.d(TAG, "ViewPageAdapter new len: " + gifts.size() + "; " + start + " - " + end);
					mPageList.add(gifts.subList(start, end));
					pageNum++;
				} while (gifts.size() - end > 0);
			}
		}

		@Override
		public int getCount() {
			ULog.d(TAG, "PageAdapter size: " + mPageList.size());
			return mPageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			ULog.d(TAG, "PageAdapter isViewFromObject: "+ view + "; " + object);
			// instantiateItem returns the inflated view as the page key, so an identity match is
			// enough.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object view) {
			ULog.d(TAG, "PageAdapter destroyItem");
			pager.removeView((View) view);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			ULog.d(TAG, "PageAdapter finishUpdate");
			super.finishUpdate(container);
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup group, int position) {
			ULog.d(TAG, "PageAdapter instantiateItem position : " + position);
			// For a position past the page list, the container itself is returned and nothing is
			// added to it.
			View view = group;
			if (position < mPageList.size()) {
				view = mActivity.getLayoutInflater().inflate( R.layout.item_page_gridview, null);
				GridView grid = (GridView) view.findViewById( R.id.page_grid);

				// Only columns reaches the grid; rows just sets the page size.
				grid.setNumColumns(columns);
				GiftAdapter adapter = new GiftAdapter(mActivity);
				ULog.d( TAG, "pageAdapter " + mPageList.get(position).size());
				adapter.addItem(mPageList.get(position));
				grid.setAdapter(adapter);
				// Routes item taps to OnGiftClick on the outer dialog.
				adapter.setOnGiftItemClick(SendGiftDialog.this);
				grid.setOnItemClickListener(adapter);
				group.addView(view);
			}
			return view;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			ULog.d(TAG, "PageAdapter startUpdate");
			super.startUpdate(container);
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no pager state across saves.
			return null;
		}
	}

	/**
	 * Null or empty input leaves the current tabs as they are. Null gifts and OnlyPlayer gifts are
	 * skipped. A gift whose privilege type is none of the three appears only in mGiftList.
	 */
	private void updateGiftList(final List<Gift> gifts) {

		if (gifts == null || gifts.size() == 0) {
			return;
		}
		mGiftList.clear();
		for (int i = 0; i < gifts.size(); i++) {
			Gift gift = gifts.get(i);
			if (gift != null && gift.mViewType != Gift.GiftViewType.OnlyPlayer) {
				mGiftList.add(gift);
				switch (gift.mPrivilegeType) {
				case Normal: {
					mNormalGiftList.add(gift);
					break;
				}
				case Level:
					mLevelGiftList.add(gift);
					break;
				case VIP:
					mVipGiftList.add(gift);
					break;
				default:
					break;
				}
			}
		}

		// The adapters are rebuilt because their pages are views into the lists just refilled. The
		// normal tab is then selected by default.
		cleanAdapter(mAdapter);
		mAdapter = null;
		mAdapter = new ViewPageAdapter(mGiftList);
		cleanAdapter(mNormalGiftAdapter);
		mNormalGiftAdapter = null;
		mNormalGiftAdapter = new ViewPageAdapter(mNormalGiftList);
		cleanAdapter(mLevelGiftAdapter);
		mLevelGiftAdapter = null;
		mLevelGiftAdapter = new ViewPageAdapter(mLevelGiftList);
		cleanAdapter(mVipGiftAdapter);
		mVipGiftAdapter = null;
		mVipGiftAdapter = new ViewPageAdapter(mVipGiftList);
		clickGiftTypeView(R.id.normal_gift_btn);
	}
	
	/**
	 * All three tabs are reset to unselected with black text, then the matching one is highlighted
	 * and its adapter put on the pager. An unknown id leaves every tab unselected and the pager
	 * unchanged.
	 */
	private void clickGiftTypeView(int viewid) {
		ViewPageAdapter adapter = null;
		mNormalBtn.setSelected(false);
		mLevelBtn.setSelected(false);
		mVipBtn.setSelected(false);
		mNormalText.setSelected(false);
		mLevelText.setSelected(false);
		mVipText.setSelected(false);
		mNormalText.setTextColor(mActivity.getResources().getColor(R.color.black_ff));
		mLevelText.setTextColor(mActivity.getResources().getColor(R.color.black_ff));
		mVipText.setTextColor(mActivity.getResources().getColor(R.color.black_ff));
		switch (viewid) {
		case R.id.normal_gift_btn:
			mNormalBtn.setSelected(true);
			mNormalText.setSelected(true);
			mNormalText.setTextColor(mActivity.getResources().getColor(R.color.white_ff));
			mViewPager.setAdapter(mNormalGiftAdapter);
			adapter = mNormalGiftAdapter;
			break;
		case R.id.level_gift_btn:
			mLevelBtn.setSelected(true);
			mLevelText.setSelected(true);
			mLevelText.setTextColor(mActivity.getResources().getColor(R.color.white_ff));
			mViewPager.setAdapter(mLevelGiftAdapter);
			adapter = mLevelGiftAdapter;
			break;
		case R.id.vip_gift_btn:
			mVipBtn.setSelected(true);
			mVipText.setSelected(true);
			mVipText.setTextColor(mActivity.getResources().getColor(R.color.white_ff));
			mViewPager.setAdapter(mVipGiftAdapter);
			adapter = mVipGiftAdapter;
			break;
		default:
			break;
		}
		
		if (adapter != null) {
    		
    		// The indicator appears only when there is more than one page. For 19 gifts it shows 3
    		// dots with the first selected, while an empty or single page hides it.
    		if (adapter.getCount() > 1) {
    			mFlowIndicator.setVisibility(View.VISIBLE);
    			mFlowIndicator.setCount(adapter.getCount());
        		mFlowIndicator.setSeletion(0);
    		} else {
    			mFlowIndicator.setVisibility(View.INVISIBLE);
    		}
    		
        }
	}

	private void initData() {

		// The runnable runs on this thread's looper after show() returns, so the overlay is
		// already attached when the data arrives.
		new Handler().postAtTime(new Runnable() {

			@Override
			public void run() {

				// A cached list fills the tabs at once. A refresh is requested either way, and
				// mGifts stays the object the refresh runs on.
				mGifts = (GiftList) SharedPreferencesUtil.getObjectFromFile(mActivity, fileName);
				if (mGifts == null) {
					mGifts = new GiftList(GiftList.GiftListType.GiftList);
				} else {
					updateGiftList(mGifts.getList());
					showAdNotice(mGifts);
				}
				mGifts.setListener(simpleListener);
				mGifts.getNew();

				// The balance request shares simpleListener, which tells the GiftList and Account
				// responses apart by type.
				Account account = Session.getCurrentAccount();
				account.setListener(simpleListener);
				account.updateBalance();
			}

		}, 500);
	}
	
	/**
	 * The first item's title is shown underlined and made clickable. Without a mGuangChang entry,
	 * or with an empty item list, the notice is hidden.
	 */
	private void showAdNotice(GiftList giftlist){
		if (giftlist.mGuangChang != null && giftlist.mGuangChang.itemList.size() > 0) {
			mAdTextView.setVisibility(View.VISIBLE);
			mAdTextView.setText(Html.fromHtml("<u>" + giftlist.mGuangChang.itemList.get(0).title + "</u>"));
			mAdTextView.setOnClickListener(this);
			mAdTextView.setSelected(true);
		}else{
			mAdTextView.setVisibility(View.GONE);
		}
	}

	private void showDialogForSend(final Gift gift) {
		
		// With nobody on the mic, only SaQian gifts may go ahead; every other type stops here with
		// a toast.
		if(toUser == null && gift.mType != Gift.GiftType.SaQian) {
			ToastUtils.show(getActivity(), "麦上没有人，无法赠送礼物");
			return;
		}
		
		String text;
		// The prompt names either everyone or the recipient's full name, along with the gift name.
		if (toUser == null) {
			text = "确认要给所有人" + gift.name + "吗？";	
		} else {
			text = "确认要送给" + toUser.getFullName() + "礼物" + gift.name+ "吗？";
		}
		if (gift != null) {
			MyDialogFragment dialogFragment = (MyDialogFragment) MyDialogFragment.createBuilder(getActivity(),
						getActivity().getSupportFragmentManager())
					.setTitle(R.string.room_send_gift).setMessage(text)
					.setNegativeButtonText(R.string.cancel)
					.setPositiveButtonText(R.string.ok).show();
					final Room room = SimpleLiveRoomActivity.mRoom != null ? SimpleLiveRoomActivity.mRoom: SimpleLiveRoomActivity.mRoom;
					ULog.d(
							"SnsService",
							"talk_fre_time =" + room.talk_fre_time
									+ ";talk_level=" + room.talk_level
									+ ";send_flower_fre_time ="
									+ room.send_flower_fre_time);
					dialogFragment.setISimpleDialogListener(new ISimpleDialogListener() {

							@Override
							public void onPositiveButtonClicked(
									int requestCode) {
								final LiveConfig config = SimpleLiveRoomActivity.mConfig != null ? SimpleLiveRoomActivity.mConfig
										: SimpleLiveRoomActivity.mConfig;
								final Room room = SimpleLiveRoomActivity.mRoom != null ? SimpleLiveRoomActivity.mRoom
										: SimpleLiveRoomActivity.mRoom;

								// Only free gifts (price "0") are limited, and only when the
								// config sets a positive interval in seconds. With
								// send_flower_fre_time = 5, a send 3000 ms after the last one is
								// refused because 3000 < 5000. Otherwise the time is stored on the
								// shared static room, so the limit holds across dialogs.
								if ("0".equalsIgnoreCase(gift.price)
										&& (config != null && config.send_flower_fre_time > 0)) {
									if ((System.currentTimeMillis() - room.send_flower_last_time) < config.send_flower_fre_time * 1000) {
										// free gifts are rate-limited by the room admin
										Toaster.showLong(getActivity(), "管理员限制了刷免费礼物的频率，手慢一点哦");
										return;
									} else {
										room.send_flower_last_time = System
												.currentTimeMillis();
									}
								}
								sendGift(gift);
							}

							@Override
							public void onNegativeButtonClicked(
									int requestCode) {
							}

						});
				
			}
	}

	/**
	 * Shows a progress dialog, fills in the recipient, then calls buyGift. Both the finished and
	 * the failed callback treat only errno -1000 as success; any other value is shown as an error
	 * string from ContextError.
	 */
	private void sendGift(Gift gift) {
		if (gift != null && mActivity != null) {
			mProgress = BaseHelper.showProgress(mActivity, "", "正在赠送", false,
					true);
			gift.setListener(new SimpleRequestListener() {
				@Override
				public void onRequestFinished(RequestObj rObj) {
					closeProgress();
					if (rObj.getErrno() != -1000) {
						ToastUtils.show(
								mActivity,
								ContextError.getErrorString(rObj.getErrno(),
										rObj.getErrObj()));
					} else {
						Toaster.showShortToast("赠送成功");
						showBalance(gift);
					}
				}

				@Override
				public void onRequestFailed(RequestObj rObj) {
					closeProgress();
					if (rObj.getErrno() != -1000) {
						ToastUtils.show(
								mActivity,
								ContextError.getErrorString(rObj.getErrno(),
										rObj.getErrObj()));
					} else {
						Toaster.showShortToast("赠送成功");
						showBalance(gift);
					}
				}
			});
			// Without a recipient, uid "0" is sent and no mic or bzid is set.
			gift.touser = new Gift.SimpleUser();
			if(toUser != null){
				gift.touser.uid = toUser.mUid;
				gift.touser.nickname = toUser.mNickname;
				if(toUser.mBanzou != null){
					gift.mBzid = toUser.mBanzou.bzid;
				}
				gift.mMicId = toUser.mMicId;
			}else {
				gift.touser.uid = "0";
			}
			
			// The room id is attached only when it is not empty.
			if (!TextUtils.isEmpty(mRoomId)) {
				gift.touser.room = mRoomId;
			}
			gift.buyGift();
		}
	}

	/**
	 * Any exception thrown while dismissing is printed and ignored, so a progress dialog that
	 * cannot be dismissed does not crash the caller.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers a recharge after a send fails for lack of coins. Only button id 102 opens the charge
	 * screen; any other choice does nothing.
	 */
	public static void showChargePopupWindow(final Activity activity) {

		MMAlert.showMyAlertDialog(activity,
				activity.getString(R.string.alert), "爱币余额不足以致赠送失败，请充值",
				R.string.go_pay, R.string.cancel,
				new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {

						switch (whichButton) {
						case 102: {
							ChargeCrashActivity.launch(activity, Session.getCurrentAccount());
							break;
						}
						}
					}
				});
	}

	/**
	 * A negative gift balance leaves the account balance untouched. After a send, a
	 * GiftSendActivity closes entirely, while any other host just loses the overlay.
	 */
	private void showBalance(Gift gift) {
		if(gift.mBalance >= 0){
			Account current = Session.getCurrentAccount();
			current.mBalance =  gift.mBalance;
		} 
		if(mActivity instanceof GiftSendActivity){
			mActivity.finish();
		}else{
			finish();	
		}
		
	}

	@SuppressLint("DefaultLocale")
	private String getBalanceString(int blance){
		return String.format("我的爱币: %d", blance);
	}
	
	/**
	 * Handles both the gift-list refresh and the balance update started in initData.
	 */
	private SimpleRequestListener simpleListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			// Responses that arrive after the host activity is gone or finishing are dropped.
			if (mActivity == null || mActivity.isFinishing()) {
				return;
			}
			if (rObj instanceof GiftList) {
				ULog.d(TAG, "giftList update");
				// The new list is saved to the cache file so the next dialog can open with it.
				// Here showAdNotice reads mGifts, the object the request was started on. The tabs
				// are filled from it only when no cached list filled them already.
				GiftList mlist = (GiftList) rObj;
				SharedPreferencesUtil.saveObjectToFile(getActivity(),
						mlist, fileName);
				if (!finishing) {
					if (mGiftList.isEmpty()) {
						updateGiftList(mlist.getList());
					}
					showAdNotice(mGifts);
				}
			} else if (rObj instanceof Account) {
				// The fetched balance is stored on the session account before it is shown, so
				// other screens read the same value.
				Session.getCurrentAccount().mBalance = ((Account)rObj).mBalance;
				if(balanceTv != null) {
					balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));
				}
				ULog.d(TAG, "SimpleRequestListener = " + Session.getCurrentAccount().mBalance);
			} 
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			super.onRequestCancel(rObj);
		}
	};

	@Override
	public void onClick(View v) {

		// A tap on the background closes the dialog; the switch below handles only the panel's own
		// buttons.
		if (v.equals(mPage)) {
			finish();
		}

		switch (v.getId()) {
		case R.id.gift_charge_layout:
		case R.id.gift_charge: {
			ChargeCrashActivity.launch(mActivity, Session.getCurrentAccount());
			break;
		}
		case R.id.gift_ad_notice:{
			// The ad entry is read from mGifts, the list object set up in initData.
			if (mGifts.mGuangChang != null && mGifts.mGuangChang.itemList.size() > 0) {
				UIUtils.GuangChangItemEntry(getActivity(), mGifts.mGuangChang.itemList.get(0), true);
			}
			break;
		}
		case R.id.normal_gift_btn:
		case R.id.level_gift_btn:
		case R.id.vip_gift_btn:
			clickGiftTypeView(v.getId());
			break;  
		}
	}

	@Override
	public void OnGiftClick(Gift item) {

		// Null items are ignored; any other gift goes to the confirmation step.
		if(item != null){
			showDialogForSend(item);	
		}
	}

}
