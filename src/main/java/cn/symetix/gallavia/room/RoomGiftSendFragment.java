/*
 * A room screen for sending gifts to the user on the mic. It shows a grid of gifts, the sender's
 * coin balance and an optional notice line. When the view is built, it wires up the views and then
 * posts a task that fills the grid from a cached gift list. That task also refreshes the list and
 * the balance through one shared listener. Tapping a gift opens a confirmation dialog; confirming
 * applies a free-gift rate limit kept in static room state on SimpleLiveRoomActivity, then buys
 * the gift. On success the screen stores the new balance in the Session account and closes itself.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

@SuppressLint("ValidFragment")
public class RoomGiftSendFragment extends BaseFragment implements
		View.OnClickListener {
	private final static String TAG = "RoomSendMessageFragment";

	/**
	 * Recipient of every gift; null means nobody is on the mic, so gift taps only show a toast and
	 * nothing is sent.
	 */
	private User toUser = null;
	private GiftList mGifts = null;
	private GridView mGiftGrid = null;
	private GiftAdapter mGiftAdapter = null;
	private ProgressDialog mProgress;
	private boolean isShowHead;
	/**
	 * Name of the file the gift list is cached in; it is static, so every instance reads and
	 * writes the same cache.
	 */
	public static String fileName = "gift_classic_file";
	/**
	 * When true, the close button finishes the host activity instead of popping this fragment.
	 */
	public boolean isFinishActivity = false;
	private TextView balanceTv;
	private TextView mAdTextView;
	/**
	 * Room id; it is copied onto the gift's recipient only when non-empty.
	 */
	private String mRoomId;

	public RoomGiftSendFragment() {
	}

	
	/**
	 * These values live only in fields, not in the arguments bundle, so a fragment the system
	 * recreates through the no-arg constructor starts with no recipient and no room id.
	 */
	public RoomGiftSendFragment(User user,boolean isShowHead,String rid) {
		toUser = user;
		this.isShowHead = isShowHead;
		mRoomId = rid;
	}

	@Override
	public void setArguments(Bundle arg0) {
		super.setArguments(arg0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ULog.d(TAG, "onCreateView");
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_roomgiftsend_view, null);
		initView(view);
		initData();
		return view;
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		ULog.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reads the shared Session balance on every resume, so changes made on other screens
		// appear here.
		if (balanceTv != null)
			balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ULog.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Formats the balance label; for example, 120 produces the label text followed by "120".
	 */
	private String getBalanceString(int blance) {
		return String.format("我的爱币: %d", blance);
	}
	
	private void initView(ViewGroup view){
		isShowHead = true;
		if (isShowHead) {
			view.findViewById(R.id.head_layout).setVisibility(View.VISIBLE);
			// The second title line names the recipient, or explains that no gift can be sent when
			// nobody is on the mic.
			if (toUser != null) {
				((TextView) view.findViewById(R.id.head_title2))
				.setText("给" + toUser.getFullName());
			} else {
				((TextView) view.findViewById(R.id.head_title2))
						.setText("麦上没有人，无法赠送礼物");
			}
			((TextView) view.findViewById(R.id.head_title))
					.setText(R.string.room_send_gift);
			view.findViewById(R.id.head_back)
					.setOnClickListener(this);
			((ImageView) view.findViewById(R.id.head_back))
					.setImageResource(R.drawable.bg_btn_close);
		} else
			view.findViewById(R.id.head_layout)
					.setVisibility(View.GONE);

		view.findViewById(R.id.gift_charge).setOnClickListener(this);
		view.findViewById(R.id.gift_charge_layout).setOnClickListener(
				this);

		balanceTv = ((TextView) view.findViewById(R.id.gift_user_gold_num));
		mGiftGrid = (GridView) view
				.findViewById(R.id.giftGrid);
		// The clicked position indexes into the adapter, and the gift there goes to the
		// confirmation dialog.
		mGiftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Gift gift = (Gift) mGiftAdapter.getItem(arg2);
				showDialogForSend(gift);
			}
		});
		
		mAdTextView = (TextView) view.findViewById(R.id.gift_ad_notice);
	}
	
	/**
	 * Only the first notice item is shown, with its title underlined through Html. Taps on it are
	 * handled in onClick under gift_ad_notice, and with no items the line is hidden.
	 */
	private void showAdNotice(GiftList giftlist)
	{
		if (giftlist.mGuangChang != null && giftlist.mGuangChang.itemList.size() > 0)
		{
			mAdTextView.setVisibility(View.VISIBLE);
			mAdTextView.setText(Html.fromHtml("<u>"+giftlist.mGuangChang.itemList.get(0).title+"</u>"));
			mAdTextView.setOnClickListener(this);
			mAdTextView.setSelected(true);
		}
		else
		{
			mAdTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * One listener serves both the gift-list refresh and the balance update, and it branches on
	 * the request's runtime type. Results that arrive after the activity is gone or finishing are
	 * dropped.
	 */
	private SimpleRequestListener simpleListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			if (getActivity() == null || getActivity().isFinishing())
				return;
			if (rObj instanceof GiftList) {
				GiftList list = (GiftList) rObj;
				// Clearing first makes the fresh list replace the cached items rather than append
				// to them. Saving it means the next open shows this list at once.
				mGiftAdapter.clearItem();
				mGiftAdapter.addItem(list.getList());
				SharedPreferencesUtil.saveObjectToFile(getActivity(), list, fileName);
				showAdNotice(mGifts);
			} else if (rObj instanceof Account) {
				// The balance is written into the Session account so other screens reading it see
				// the same value.
				Session.getCurrentAccount().mBalance = ((Account) rObj).mBalance;
				if (balanceTv != null)
					balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));
				ULog.d(TAG, "SimpleRequestListener = "
						+ Session.getCurrentAccount().mBalance);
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

	private void showDialogForSend(Gift gift) {
		if (toUser == null) {
			ToastUtils.show(getActivity(), "麦上没有人，无法赠送礼物");
			return;
		}
		if (toUser != null && gift != null) {
			String msg = "确认要送给" + toUser.getFullName() + "礼物" + gift.name + "吗？";
			MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment
					.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
					.setTitle(R.string.room_send_gift).setMessage(msg)
					.setNegativeButtonText(R.string.cancel)
					.setPositiveButtonText(R.string.ok).show();
				ULog.d("SnsService","talk_fre_time ="+SimpleLiveRoomActivity.mRoom.talk_fre_time + 
						";talk_level="+SimpleLiveRoomActivity.mRoom.talk_level + 
						";send_flower_fre_time ="+SimpleLiveRoomActivity.mRoom.send_flower_fre_time);
			dialog.setISimpleDialogListener(new ISimpleDialogListener() {
				@Override
				public void onPositiveButtonClicked(int requestCode) {
					// The free-gift limit applies only when the price string is "0", a config
					// exists with a positive interval and the sender is not a VIP. For example,
					// with send_flower_fre_time 10 the window is 10000 ms, so a second free gift
					// 4000 ms after the last is refused. The last-send time moves only when a send
					// is allowed.
					if ("0".equalsIgnoreCase(gift.price)&&SimpleLiveRoomActivity.mConfig!=null&&SimpleLiveRoomActivity.mConfig.send_flower_fre_time>0&&!SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)) {
						if(System.currentTimeMillis()-SimpleLiveRoomActivity.mRoom.send_flower_last_time< SimpleLiveRoomActivity.mConfig.send_flower_fre_time*1000){
							Toaster.showLong(getActivity(), "管理员限制了刷免费礼物的频率，手慢一点哦");
							return;
						}else{
							SimpleLiveRoomActivity.mRoom.send_flower_last_time = System.currentTimeMillis();
						}
					}
					sendGift(gift);
				}

				@Override
				public void onNegativeButtonClicked(int requestCode) {
				}
			});
		}
	}

	/**
	 * Does nothing unless there is a gift and an attached activity. Otherwise it shows a progress
	 * dialog, sets up the result handling and fills in the recipient before buyGift starts the
	 * request.
	 */
	private void sendGift(Gift gift) {
		if (gift != null && getActivity() != null) {
			mProgress = BaseHelper.showProgress(getActivity(), "", "正在赠送",
					false, true);
			// Finished and failed callbacks share the same handling. An errno of -1000 counts as
			// success; 536 and 621 show ContextError's text for that error; any other errno shows
			// a generic failure toast.
			gift.setListener(new SimpleRequestListener() {
				@Override
				public void onRequestFinished(RequestObj rObj) {

					closeProgress();

					if (rObj.getErrno() != -1000) {
						switch (rObj.getErrno()) {
						case 536:
						case 621:
							ToastUtils.show(getActivity(), ContextError.getErrorString(
									rObj.getErrno(), rObj.getErrObj()));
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

				@Override
				public void onRequestFailed(RequestObj rObj) {
					closeProgress();

					if (rObj.getErrno() != -1000) {
						switch (rObj.getErrno()) {
						case 536:
						case 621:
							ToastUtils.show(getActivity(), ContextError.getErrorString(
									rObj.getErrno(), rObj.getErrObj()));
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
			// A fresh recipient object is built from toUser. The bzid is set only when the user
			// has a banzou, and the room only when mRoomId is non-empty.
			gift.touser = new Gift.SimpleUser();
			gift.touser.uid = toUser.mUid;
			gift.touser.nickname = toUser.mNickname;
			if (toUser.mBanzou != null)
				gift.mBzid = toUser.mBanzou.bzid;
			gift.mMicId = toUser.mMicId;
			if (!TextUtils.isEmpty(mRoomId))
				gift.touser.room = mRoomId;
			gift.buyGift();
		}
	}

	/**
	 * Setting the field to null after dismissing makes repeated calls harmless, and any exception
	 * from dismissing is caught and printed.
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
	 * Which is 102 only for the option that launches ChargeCrashActivity with the current account;
	 * any other value does nothing.
	 */
	public static void showChargePopupWindow(final Activity activity) {
		MMAlert.showMyAlertDialog(activity, activity.getString(R.string.alert),
				"爱币余额不足以致赠送失败，请充值", R.string.go_pay, R.string.cancel,
				new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int which) {
						switch (which) {
						case 102:
							ChargeCrashActivity.launch(activity, Session.getCurrentAccount());
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * A negative balance on the gift leaves the Session balance unchanged. Then a GiftSendActivity
	 * host is finished, while any other host pops this fragment unless it is already being
	 * removed.
	 */
	private void showBalance(Gift gift) {
		if (gift.mBalance >= 0) {
			Session.getCurrentAccount().mBalance = gift.mBalance;
		}

		ULog.d(TAG, "show balance: " + isRemoving());
			if(getActivity() instanceof GiftSendActivity)
			{
				getActivity().finish();
			}
			else if (!isRemoving())
				KShareUtil.pop(this);
	}

	/**
	 * Runs from a posted task, after onCreateView has returned. The adapter is created here, and a
	 * cached list is shown at once before refresh() asks for the current one. With no cache, an
	 * empty GiftList of type GiftList is created and filled by the refresh.
	 */
	private void initData() {

		new Handler().postAtTime(new Runnable() {

			@Override
			public void run() {
				mGiftAdapter = new GiftAdapter(getActivity());
				mGiftGrid.setAdapter(mGiftAdapter);
				/* get Gift info */
				mGifts = (GiftList) SharedPreferencesUtil.getObjectFromFile(
						getActivity(), fileName);
				if (mGifts == null) {
					mGifts = new GiftList(GiftList.GiftListType.GiftList);
				} else {
					mGiftAdapter.addItem(mGifts.getList());
					showAdNotice(mGifts);
				}
				mGifts.setListener(simpleListener);
				mGifts.refresh();

				/* flush balance */
				Account account = Session.getCurrentAccount();
				// The Session account reports through the same listener, whose Account branch
				// updates the label.
				account.setListener(simpleListener);
				account.updateBalance();
			}
		}, 200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			if(isFinishActivity)
				getActivity().finish();
			else
				KShareUtil.pop(this);
			break;
		case R.id.gift_charge_layout:
		case R.id.gift_charge:
			// Launching with the fragment lets the charge result come back to this fragment's
			// onActivityResult.
			ChargeCrashActivity.launch(this, Session.getCurrentAccount());
			break;
		case R.id.gift_ad_notice: {
			// Uses the same first notice item that showAdNotice displayed.
			if (mGifts.mGuangChang != null && mGifts.mGuangChang.itemList.size() > 0)
			{
				UIUtils.GuangChangItemEntry(getActivity(), mGifts.mGuangChang.itemList.get(0), true);
			}
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored. When the BALANCE extra is missing, the current balance
		// is kept as the default.
		if (requestCode == Constants.CHARGE_REQUES_CODE && data != null)
		{
			Session.getCurrentAccount().mBalance = data.getIntExtra(Constants.BALANCE, Session.getCurrentAccount().mBalance);
			if (balanceTv != null)
				balanceTv.setText(getBalanceString(Session.getCurrentAccount().mBalance));

			ULog.d(TAG, "onActivityResult = " + requestCode);
		}
	}
}
