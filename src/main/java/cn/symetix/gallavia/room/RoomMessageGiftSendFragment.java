/*
 * Shows a paged grid of gifts inside a room overlay and sends the one the user picks to the user
 * held in toUser, after a confirmation dialog. On view creation a cached GiftList is shown at
 * once, then a fresh gift list and the account balance are requested; both replies arrive in
 * simpleListener, which re-caches the list, rebuilds the pager and updates the balance text. A
 * gift tap runs OnGiftClick, then showDialogForSend, then sendGift, and success closes the overlay
 * through showBalance. ViewPageAdapter splits mGiftList into pages of six held in mPageList.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import cn.symetix.gallavia.alipay.BaseHelper;
import cn.symetix.gallavia.pay.ChargeCrashActivity;
import cn.symetix.gallavia.player.GiftSendActivity;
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
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.Constants;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.FlowIndicator;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment") public class RoomMessageGiftSendFragment extends BaseFragment implements View.OnClickListener, GiftAdapter.OnGiftItemClick {
	private static final String TAG = "RoomSendMessageFragment";
	private TextView balanceTv;
	private TextView mAdTextView;
	private FlowIndicator mFlowIndicator;
	private ViewPager mViewPager;
	private ProgressDialog mProgress;
	/**
	 * Recipient of every gift; it stays null when the no-argument constructor is used, and
	 * showDialogForSend then only shows a toast.
	 */
	private User toUser = null;
	/**
	 * Holds the cached or newly created GiftList whose listener is simpleListener; onClick reads
	 * its ad items, so it is null until initData's runnable has run.
	 */
	private GiftList mGifts = null;
	/**
	 * When true, closeThis finishes the host activity instead of popping this fragment.
	 */
	public boolean isFinishActivity = false;

	private View mContent = null;

	/**
	 * Name of the file that holds the last GiftList received, read in initData and written in
	 * simpleListener.
	 */
	public static String fileName = "gift_classic_file";
	private List<Gift> mGiftList = new ArrayList<Gift>();
	/**
	 * One entry per pager page, each a subList view of the list given to ViewPageAdapter, rebuilt
	 * by its initData.
	 */
	private List<List<Gift>> mPageList = new ArrayList<List<Gift>>();
	private String mRoomId;

	public RoomMessageGiftSendFragment() {
	}

	/**
	 * The isShowHead flag is not stored; only the recipient and room id are kept for sendGift.
	 */
	public RoomMessageGiftSendFragment(User user, boolean isShowHead, String rid) {
		toUser = user;
		mRoomId = rid;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ULog.d(TAG, "onCreateView");
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_roommessagegiftsend_view, null);
		initView(root);
		initData();
		return root;
	}

	/**
	 * The translucent background is shown only while no enter or exit animation is running, so it
	 * does not slide in with the panel.
	 */
	private void showOrHindBackground(boolean show) {
		if (mContent != null) {
			if (show) mContent.setBackgroundColor(getResources().getColor(R.color.translucent_black_50));
			else mContent.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		ULog.d(TAG, "onCreate Animation: " + enter + "; nextAnim: " + nextAnim);
		Animation anim = null;
		// A zero resource id means no custom animation was requested, so the default path is used
		// and the background is left as it is.
		if (nextAnim == 0) {
			return super.onCreateAnimation(transit, enter, nextAnim);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			// On exit the dim background is cleared before the animation starts.
			if (!enter) {
				showOrHindBackground(false);
			}
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override public void onAnimationStart(Animation animation) {
					ULog.d(TAG, "onAnimationStart");
					showOrHindBackground(false);
				}

				@Override public void onAnimationRepeat(Animation animation) {
					ULog.d(TAG, "onAnimationRepeat");
				}

				@Override public void onAnimationEnd(Animation animation) {
					ULog.d(TAG, "onAnimationEnd");
					showOrHindBackground(true);
				}
			});
		}

		return anim;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (balanceTv != null) {
			// Redisplays the balance held in the session, which other screens may have changed
			// while this one was paused.
			balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ULog.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	private String getBalanceString(int blance) {
		return String.format("我的爱币: %d", blance);
	}

	private SimpleRequestListener simpleListener = new SimpleRequestListener() {
		@Override public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			// Replies can arrive after the host activity has gone; they are then dropped so
			// getActivity() is not used on a finished activity.
			if (getActivity() == null || getActivity().isFinishing()) return;
			if (rObj instanceof GiftList) {
				ULog.d(TAG, "giftList update");
				GiftList list = (GiftList) rObj;
				// A new gift list is written to the cache file and shown in the pager.
				SharedPreferencesUtil.saveObjectToFile(getActivity(), list, fileName);
				updateGiftList(list.getList());
				showAdNotice(mGifts);
			} else if (rObj instanceof Account) {
				// The fetched balance is copied into the session account so other screens reading
				// it see the new value.
				Session.getCurrentAccount().mBalance = ((Account) rObj).mBalance;
				if (balanceTv != null) {
					balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));
				}
				ULog.d(TAG, "SimpleRequestListener = " + Session.getCurrentAccount().mBalance);
			}
		}

		@Override public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
		}

		@Override public void onRequestCancel(RequestObj rObj) {
			super.onRequestCancel(rObj);
		}
	};

	private void initView(ViewGroup view) {
		view.findViewById(R.id.gift_charge).setOnClickListener(this);
		view.findViewById(R.id.gift_charge_layout).setOnClickListener(this);
		balanceTv = (TextView) view.findViewById(R.id.gift_user_gold_num);

		// 分页
		mViewPager = (ViewPager) view.findViewById(R.id.viewpage);
		mFlowIndicator = (FlowIndicator) view.findViewById(R.id.flow_indicator);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				mFlowIndicator.setSeletion(position);
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override public void onPageScrollStateChanged(int state) {

			}
		});

		mAdTextView = (TextView) view.findViewById(R.id.gift_ad_notice);

		mContent = view.findViewById(R.id.room_sendmessage_layout);
		// A tap on the outer layout closes the panel; gift taps are handled by the grids inside
		// it.
		mContent.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				closeThis();
			}
		});
	}

	private void showAdNotice(GiftList giftlist) {
		// Only the first ad item is shown, underlined through an HTML u tag; setSelected(true)
		// lets a marquee-style TextView scroll it.
		if (giftlist.mGuangChang != null && giftlist.mGuangChang.itemList.size() > 0) {
			mAdTextView.setVisibility(View.VISIBLE);
			mAdTextView.setText(Html.fromHtml("<u>" + giftlist.mGuangChang.itemList.get(0).title + "</u>"));
			mAdTextView.setOnClickListener(this);
			mAdTextView.setSelected(true);
		} else {
			mAdTextView.setVisibility(View.GONE);
		}
	}

	private void showDialogForSend(final Gift gift) {
		if (toUser == null) {
			ToastUtils.show(getActivity(), "麦上没有人，无法赠送礼物");
			return;
		}

		// toUser is known to be non-null here, so only a null gift skips the dialog.
		if (toUser != null && gift != null) {
			String text = "确认要送给" + toUser.getFullName() + "礼物" + gift.name + "吗？";
			MyDialogFragment fragment =
				(MyDialogFragment) MyDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).setTitle(R.string.room_send_gift)
					.setMessage(text).setNegativeButtonText(R.string.cancel).setPositiveButtonText(R.string.ok).show();
			ULog.d("SnsService", "talk_fre_time =" + SimpleLiveRoomActivity.mRoom.talk_fre_time + ";talk_level=" + SimpleLiveRoomActivity.mRoom.talk_level
				+ ";send_flower_fre_time =" + SimpleLiveRoomActivity.mRoom.send_flower_fre_time);

			fragment.setISimpleDialogListener(new ISimpleDialogListener() {

				@Override public void onPositiveButtonClicked(int requestCode) {
					// Free gifts (price string "0") are rate limited for users who are not VIP
					// when the room config sets an interval in seconds. Example: an interval of 10
					// and a last free send 4000 ms ago gives 4000 < 10000, so a toast is shown and
					// nothing is sent; past 10000 ms the time is recorded and the gift goes out.
					if ("0".equalsIgnoreCase(gift.price)) {
						if (SimpleLiveRoomActivity.mConfig != null && SimpleLiveRoomActivity.mConfig.send_flower_fre_time > 0
							&& !SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)) {
							if (System.currentTimeMillis() - SimpleLiveRoomActivity.mRoom.send_flower_last_time < SimpleLiveRoomActivity.mConfig.send_flower_fre_time * 1000) {
								Toaster.showLong(getActivity(), "管理员限制了刷免费礼物的频率，手慢一点哦");
								return;
							} else {
								SimpleLiveRoomActivity.mRoom.send_flower_last_time = System.currentTimeMillis();
							}
						}
					}
					sendGift(gift);
				}

				@Override public void onNegativeButtonClicked(int requestCode) {
				}
			});
		}
	}

	private void sendGift(final Gift gift) {
		if (gift == null || getActivity() == null) return;
		// The progress dialog stays up until one of the gift listener's callbacks calls
		// closeProgress.
		mProgress = BaseHelper.showProgress(getActivity(), "", "正在赠送", false, true);

		gift.setListener(new SimpleRequestListener() {
			// Finished and failed replies are handled alike: errno -1000 counts as success, 536
			// and 621 show the error text from ContextError, and any other code shows a generic
			// failure toast.
			@Override public void onRequestFinished(RequestObj rObj) {
				closeProgress();
				if (rObj.getErrno() != -1000) {
					switch (rObj.getErrno()) {
						case 536:
						case 621:
							ToastUtils.show(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
							break;
						default:
							Toaster.showShortToast("赠送失败");
							break;
					}
				} else {
					Toaster.showShortToast("赠送成功");
					showBalance(gift);
				}
			}

			@Override public void onRequestFailed(RequestObj rObj) {
				closeProgress();
				if (rObj.getErrno() != -1000) {
					switch (rObj.getErrno()) {
						case 536:
						case 621:
							ToastUtils.show(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
							break;
						default:
							Toaster.showShortToast("赠送失败");
							break;
					}
				} else {
					Toaster.showShortToast("赠送成功");
					showBalance(gift);
				}
			}
		});

		// Recipient details are written onto the Gift object before buyGift, which sends them; the
		// accompaniment id is set only when the recipient has one, and the room only when mRoomId
		// is non-empty.
		gift.touser = new Gift.SimpleUser();
		gift.touser.uid = toUser.mUid;
		gift.touser.nickname = toUser.mNickname;
		if (toUser.mBanzou != null) {
			gift.mBzid = toUser.mBanzou.bzid;
		}
		gift.mMicId = toUser.mMicId;
		if (!TextUtils.isEmpty(mRoomId)) gift.touser.room = mRoomId;
		gift.buyGift();
	}

	void closeProgress() {
		// Dismissal is wrapped in a catch so a dialog whose window is already gone does not crash
		// the callback.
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
	 * 显示充值提示框
	 * @param activity
	 */
	public static void showChargePopupWindow(final Activity activity) {
		MMAlert.showMyAlertDialog(activity, activity.getString(R.string.alert), "爱币余额不足以致赠送失败，请充值", R.string.go_pay, R.string.cancel, new MMAlert.OnAlertSelectId() {
			@Override public void onClick(int whichButton) {
				switch (whichButton) {
					// Only the selection id 102 opens the charge screen; any other choice just
					// closes the alert.
					case 102:
						ChargeCrashActivity.launch(activity, Session.getCurrentAccount());
						break;

					default:
						break;
				}
			}
		});
	}

	private void showBalance(Gift gift) {
		// A negative balance on the reply leaves the session balance as it was.
		if (gift.mBalance >= 0) Session.getCurrentAccount().mBalance = gift.mBalance;

		// A GiftSendActivity exists only to host this panel, so it is finished; otherwise the
		// fragment is popped unless it is already being removed.
		if (getActivity() instanceof GiftSendActivity) getActivity().finish();
		else if (!isRemoving()) KShareUtil.pop(this);
	}

	private class ViewPageAdapter extends PagerAdapter {

		private int rows = 2;
		private int columns = 3;
		private int pageNum = 0; // 共有几页

		public ViewPageAdapter(List<Gift> gifts) {
			initData(gifts);
		}

		/**
		 * Cuts the list into pages of rows * columns = 6 gifts. Example: 14 gifts give pages 0-6,
		 * 6-12 and 12-14; 12 gifts give two full pages and the loop stops with no empty page,
		 * since size - end is then 0. An empty list yields one empty page.
		 */
		private void initData(List<Gift> gifts) {

			if (gifts != null) {

				int end = 0;

				mPageList.clear();
				pageNum = 0;

				while (true) {
					int start = 0;
					if (pageNum == 0) {
						start = 0;
						end = start + rows * columns;
					} else {
						start += pageNum * rows * columns;
						end = start + rows * columns;
					}

					int len = gifts.size();
					if (end > len) {
						end = len;
					}

					ULog.d(TAG, "ViewPageAdapter new len: " + gifts.size() + "; " + start + " - " + end);

					mPageList.add(gifts.subList(start, end));
					pageNum++;

					if (gifts.size() - end > 0) {
					} else {
						break;
					}

				}

				// The page indicator is shown only when there is more than one page.
				if (mPageList.size() > 1) {
					mFlowIndicator.setVisibility(View.VISIBLE);
					mFlowIndicator.setCount(mPageList.size());
				} else {
					mFlowIndicator.setVisibility(View.GONE);
				}
			}
		}

		@Override public int getCount() {
			ULog.d(TAG, "PageAdapter size: " + mPageList.size());
			return mPageList.size();
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			ULog.d(TAG, "PageAdapter isViewFromObject: " + view + "; " + object);
			// instantiateItem returns the page view itself as the key, so identity of view and key
			// is enough here.
			return view.equals(object);
		}

		@Override public void destroyItem(ViewGroup pager, int position, Object view) {
			ULog.d(TAG, "PageAdapter destroyItem");
			pager.removeView((View) view);
		}

		@Override public void finishUpdate(ViewGroup container) {
			ULog.d(TAG, "PageAdapter finishUpdate");
			super.finishUpdate(container);
		}

		@SuppressLint("InflateParams") @Override public Object instantiateItem(ViewGroup group, int position) {
			ULog.d(TAG, "PageAdapter instantiateItem position : " + position);
			View view = group;
			// For a position past the last page nothing is added and the container itself is
			// returned.
			if (position < mPageList.size()) {
				view = getActivity().getLayoutInflater().inflate(R.layout.item_page_gridview, null);
				GridView grid = ((GridView) view.findViewById(R.id.page_grid));
				grid.setNumColumns(columns);

				GiftAdapter adpter = new GiftAdapter(getActivity());
				ULog.d(TAG, "pageAdapter " + mPageList.get(position).size());
				adpter.addItem(mPageList.get(position));
				grid.setAdapter(adpter);
				// Each page's adapter reports clicks back to this fragment's OnGiftClick.
				adpter.setOnGiftItemClick(RoomMessageGiftSendFragment.this);
				grid.setOnItemClickListener(adpter);

				group.addView(view);
			}

			return view;
		}

		@Override public void startUpdate(ViewGroup container) {
			ULog.d(TAG, "PageAdapter startUpdate");
			super.startUpdate(container);
		}

		@Override public Parcelable saveState() {
			return null;
		}
	}

	private void updateGiftList(List<Gift> gifts) {
		// An empty or null list keeps the gifts already on screen rather than showing a blank
		// pager.
		if (gifts == null || gifts.size() == 0) return;

		mGiftList.clear();
		mGiftList.addAll(gifts);
		// A new adapter is set, not the old one notified, so pages and the indicator are rebuilt
		// from scratch.
		mViewPager.setAdapter(new ViewPageAdapter(mGiftList));
	}

	private void initData() {
		// The loading is queued on the current thread's Handler rather than run inline inside
		// onCreateView.
		new Handler().postAtTime(new Runnable() {

			@Override public void run() {

				mGifts = (GiftList) SharedPreferencesUtil.getObjectFromFile(getActivity(), fileName);
				// With no cache a new empty GiftList is created just to request the list; with a
				// cache its gifts and ad are shown before the request is made.
				if (mGifts == null) {
					mGifts = new GiftList(GiftList.GiftListType.GiftList);
				} else {
					updateGiftList(mGifts.getList());
					showAdNotice(mGifts);
				}

				// The listener must be set before getNew and updateBalance so their replies reach
				// simpleListener.
				mGifts.setListener(simpleListener);

				mGifts.getNew();

				Account account = Session.getCurrentAccount();
				account.setListener(simpleListener);
				account.updateBalance();
			}
		}, 500);
	}

	private void closeThis() {
		if (isFinishActivity) getActivity().finish();
		else {
			KShareUtil.pop(this);
		}
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_back:
				closeThis();
				break;
			case R.id.gift_charge_layout:
			case R.id.gift_charge:
				ChargeCrashActivity.launch(this, Session.getCurrentAccount());
				break;
			case R.id.gift_ad_notice:
				// The ad item is checked again because mGifts may have been replaced since the
				// notice was shown.
				if (mGifts.mGuangChang != null && mGifts.mGuangChang.itemList.size() > 0) UIUtils.GuangChangItemEntry(getActivity(), mGifts.mGuangChang.itemList.get(0), true);
				break;
			default:
				break;
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A charge result carries the new balance; if the extra is absent the current balance is
		// kept.
		if (requestCode == Constants.CHARGE_REQUES_CODE && data != null) {
			Session.getCurrentAccount().mBalance = data.getIntExtra(Constants.BALANCE, Session.getCurrentAccount().mBalance);
			if (balanceTv != null) {
				balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));
			}
			ULog.d(TAG, "onActivityResult = " + requestCode);
		}
	}

	@Override public void OnGiftClick(Gift gift) {
		if (gift != null) {
			showDialogForSend(gift);
		}
	}
}
