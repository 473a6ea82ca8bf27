/*
 * Shows a grid of gifts that can be sent to the recipient carried by the constructor's gift, along
 * with the user's coin balance. When the view is created, a cached gift list is read from a file
 * and shown at once. The list and the account balance are then refreshed through the shared
 * simpleListener, which fills the adapter, rewrites the cache and updates the balance text.
 * Tapping a grid item copies that gift onto the fragment's gift and asks for confirmation, and
 * sendGift then calls buyGift; on success the session balance is updated and the host activity is
 * finished. Free gifts (price "0") are recorded in preferences under "free_gift" as a comma-joined
 * id string, which the confirm step checks.
 */
package cn.symetix.gallavia.room.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.room.GiftAdapter;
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
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ValidFragment")
public class PlayGiftSendFragment extends Fragment implements View.OnClickListener {
	private final static String TAG = "RoomSendMessageFragment";
	private GiftList mGifts = null;
	private GridView mGiftGrid = null;
	private GiftAdapter mGiftAdapter = null;
	/**
	 * When true, the header's back button finishes the host activity; otherwise the fragment is
	 * popped through KShareUtil.pop.
	 */
	public boolean isFinishActivity = false;
	private TextView balanceTv;
	private TextView mAdTextView;
	/**
	 * Text of the last balance returned by an account refresh; onResume shows it in preference to
	 * the session value.
	 */
	private String mBalance;

	// 免费送的id
	private List<String> sFcid;
	/**
	 * Raw comma-joined string read from preferences, parsed into sFcid; both are loaded lazily on
	 * the first confirm dialog.
	 */
	private String sFcids;
	/**
	 * Holds the recipient (nickname, fcid) and is overwritten with the chosen gift's gid, price
	 * and name on every tap; it stays null with the no-argument constructor.
	 */
	private Gift gift;
	private ProgressDialog mProgress;

	/**
	 * Leaves gift null and isShowHead false, so the header is hidden and grid taps are ignored.
	 */
	public PlayGiftSendFragment() {

	}

	public PlayGiftSendFragment(Gift gift, boolean isShowHead) {
		this.gift = gift;
		this.isShowHead = isShowHead;
	}

	private boolean isShowHead;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ULog.d (TAG, "onCreateView");
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_roomgiftsend_view, null);
		initView(view);
		// Must run after initView, because the posted task sets the adapter on mGiftGrid and
		// writes to mAdTextView.
		initData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Balance text from a refresh wins; before any refresh arrives, the session account's
		// balance is shown.
		if (balanceTv != null) {
			if (!TextUtils.isEmpty(mBalance)) {
				balanceTv.setText(mBalance);
			} else {
				balanceTv.setText("" + Session.getCurrentAccount().mBalance);
			}
		}
	}

	private void initView(ViewGroup viewgroup) {
		if (isShowHead) {
			viewgroup.findViewById(R.id.head_layout).setVisibility(View.VISIBLE);
			if (gift != null) {
				((TextView) viewgroup.findViewById(R.id.head_title2)).setText("给" + gift.nickname);
			}
			((TextView) viewgroup.findViewById(R.id.head_title)).setText(R.string.room_send_gift);
			viewgroup.findViewById(R.id.head_back).setOnClickListener(this);
			ImageView iv = (ImageView) viewgroup.findViewById(R.id.head_back);
			iv.setImageResource(R.drawable.bg_btn_close);
		}else {
			viewgroup.findViewById(R.id.head_layout).setVisibility(View.GONE);
		}
		viewgroup.findViewById(R.id.gift_charge).setOnClickListener(this);
		viewgroup.findViewById(R.id.gift_charge_layout).setOnClickListener(this);
		balanceTv = (TextView) viewgroup.findViewById(R.id.gift_user_gold_num);
		mGiftGrid = (GridView) viewgroup.findViewById(R.id.giftGrid);
		// Copies the tapped gift's gid, price and name onto the fragment's own gift, so the
		// recipient fields of that object are kept and only the chosen gift changes. A null
		// fragment gift has no recipient, so the tap is ignored.
		mGiftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (gift == null) {
					return;
				}
				Gift gift_dy = (Gift) mGiftAdapter.getItem(arg2);
				gift.gid = gift_dy.gid;
				gift.price = gift_dy.price;
				gift.name = gift_dy.name;
				showDialogForSend(gift);
			}
		});  
		mAdTextView = (TextView) viewgroup.findViewById(R.id.gift_ad_notice);

	}

	private void showAdNotice(GiftList giftlist) {
		// Only the first entry of the list is shown, underlined via HTML; a click on it is handled
		// by onClick under gift_ad_notice.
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
		// The stored free-gift ids are read once per fragment and then reused by later dialogs.
		if (sFcid == null || sFcids == null) {
			sFcids = getLocalLikeId(getActivity());
			sFcid = getfcId(sFcids);
		}

		if (gift != null) {
			String msg = "确认要送给" + gift.nickname + "礼物" + gift.name + "吗？";
			// A free gift whose fcid already appears in the stored string gets a toast saying free
			// gifts can be sent only once, and no dialog is shown.
			if ("0".equalsIgnoreCase(gift.price) && sFcids.contains(this.gift.fcid)) {
				Toaster.showLong(getActivity(), "免费礼物只能送一次哦");
			} else {
				MyDialogFragment dialogfragment = (MyDialogFragment) MyDialogFragment
						.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).setTitle(R.string.room_send_gift).setMessage(msg)
						.setNegativeButtonText(R.string.cancel).setPositiveButtonText(R.string.ok).show();

				dialogfragment.setISimpleDialogListener(new ISimpleDialogListener() {

					@Override
					public void onPositiveButtonClicked(int arg0) {
						// Only the positive button sends; cancel does nothing.
						sendGift(gift);
					}

					@Override
					public void onNegativeButtonClicked(int arg0) {
					}
				});
			}
		}

	}

	private void sendGift(final Gift gift) {
		if (gift != null) {
			// Returns before any progress dialog is shown when the fragment is detached, so there
			// is nothing to dismiss later.
			if (getActivity() == null) {
				return;
			}

			mProgress = BaseHelper.showProgress(getActivity(), "", "正在赠送", false, true);

			gift.setListener(new SimpleRequestListener() {
				@Override
				public void onRequestFinished(RequestObj rObj) {
					closeProgress();
					// An errno of -1000 counts as success; any other value shows the text that
					// ContextError maps it to.
					if (rObj.getErrno() != -1000) {
						ToastUtils.show(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
					} else {
						// Only free gifts are recorded, so a paid gift never blocks a later send.
						if ("0".equalsIgnoreCase(gift.price)) {
							saveFcid();
						}
						// Static flag set on PlayerActivity after a successful send.
						PlayerActivity.isNeedRefeshSuperFans = true;
						Toaster.showShortToast("赠送成功");

						showBalance(gift);
					}
				}

				@Override
				public void onRequestFailed(RequestObj rObj) {
					closeProgress();
					// With -1000 the failure callback is also reported as success, but here the
					// free gift is not recorded and the PlayerActivity flag is not set.
					if (rObj.getErrno() != -1000) {
						ToastUtils.show(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
					} else {
						Toaster.showShortToast("赠送成功");
						showBalance(gift);
					}
				};
			});
			gift.buyGift();
		}
	}

	private String getLocalLikeId(Context mContext) {
		// Returns an empty string when nothing has been saved yet.
		return PreferencesUtils.loadPrefString(mContext, "free_gift", "");
	}

	private List<String> getfcId(String like) {
		ArrayList<String> fcId = new ArrayList<String>();
		// Needed because splitting "" yields one empty element; with the check, "" gives an empty
		// list and "12,34" gives ["12", "34"].
		if (!"".equals(like)) {
			String[] ids = like.split(",");
			fcId.addAll(Arrays.asList(ids));
		}
		return fcId;
	}

	/**
	 * 将免费礼物id保存下来
	 * 
	 */
	private void saveFcid() {
		// Null means no dialog has loaded the ids yet, so nothing is written. The first id is
		// stored alone and later ones are appended: with sFcids "12" and fcid "34" the stored
		// value becomes "12,34".
		if (sFcid != null) {
			if (sFcid.size() == 0) {
				PreferencesUtils.savePrefString(getActivity(), "free_gift", gift.fcid);
			} else {
				PreferencesUtils.savePrefString(getActivity(), "free_gift", sFcids + "," + gift.fcid);
			}
			sFcid.add(gift.fcid);
		}
	}

	/**
	 * 关闭对话框
	 */
	void closeProgress() {
		// Exceptions from dismiss are caught and printed so a completed request cannot crash the
		// callback.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				// Cleared so a second call is a no-op.
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Button id 102 opens the charge screen for the current session account; any other id just
	 * closes the alert.
	 */
	public static void showChargePopupWindow(final Activity activity) {
		MMAlert.showMyAlertDialog(activity, activity.getString(R.string.alert), "爱币余额不足以致赠送失败，请充值", R.string.go_pay, R.string.cancel, new MMAlert.OnAlertSelectId() {

			public void onClick(int whichButton) {
				switch (whichButton) {
				case 102:
					ChargeCrashActivity.launch(activity, Session.getCurrentAccount());
					break;
				default:
					break;
				}
			}
		});
	}

	private void showBalance(Gift gift2) {
		// A negative balance from the gift response leaves the session value unchanged; the
		// activity is finished either way.
		if (gift2.mBalance >= 0) {
			Session.getCurrentAccount().mBalance = gift2.mBalance;
		}

		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().finish();
		}
	}

	private void initData() {
		// The handler is created on the thread running onCreateView, so the task runs there.
		Handler handler = new Handler();
		handler.postAtTime(new Runnable() {
			public void run() {

				mGiftAdapter = new GiftAdapter(getActivity());

				mGiftGrid.setAdapter(mGiftAdapter);

				mGifts = (GiftList) SharedPreferencesUtil.getObjectFromFile(getActivity(), fileName);
				// With no cache, an empty GiftList is created and the grid stays empty until the
				// refresh arrives.
				if (mGifts == null) {
					mGifts = new GiftList(GiftList.GiftListType.GiftList);
				} else {
					addGiftList(mGifts);
					showAdNotice(mGifts);
				}
				// The gift list and the account share one listener, which tells them apart by
				// type.
				mGifts.setListener(simpleListener);
				mGifts.refresh();

				Account account = Session.getCurrentAccount();
				account.setListener(simpleListener);
				account.updateBalance();

			}
		}, 200);

	}

	private SimpleRequestListener simpleListener = new SimpleRequestListener() {
		
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			// Results that arrive after the activity is gone or finishing are dropped.
			if(getActivity() != null && getActivity().isFinishing() == false){
				if (rObj instanceof GiftList) {
					GiftList list = (GiftList) rObj;
					addGiftList(list);
					// The cache written here is the one read at the next initData.
					SharedPreferencesUtil.saveObjectToFile(getActivity(), list, fileName);
					showAdNotice(mGifts);
				} else if (rObj instanceof Account) {
					// Updates the session, the string that onResume prefers, and the visible text.
					Session.getCurrentAccount().mBalance = ((Account) rObj).mBalance;
					mBalance = "" + ((Account) rObj).mBalance;
					if (balanceTv != null) {
						balanceTv.setText("" + Session.getCurrentAccount().mBalance);
					}
					ULog.d(TAG, "SimpleRequestListener = " + Session.getCurrentAccount().mBalance);
				}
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

	private void addGiftList(GiftList giftlist) {
		if (giftlist != null) {
			List<Gift> gifts = giftlist.getList();
			List<Gift> certainGifts = new ArrayList<Gift>();
			// A null or empty list leaves the current grid as it is, so a bad refresh does not
			// wipe the cached gifts.
			if (gifts != null && gifts.size() != 0) {
				mGiftAdapter.clearItem();
				// 将onlyroom类型的礼物去掉
				for (int i = 0; i < gifts.size(); i++) {
					Gift gift = gifts.get(i);
					// Null entries and gifts of view type OnlyRoom are left out of the grid.
					if (gift != null && gift.mViewType != Gift.GiftViewType.OnlyRoom) {
						certainGifts.add(gift);
					}
				}
				mGiftAdapter.addItem(certainGifts);
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.head_back:
			if(isFinishActivity){
				getActivity().finish();
			}else {
				KShareUtil.pop(this);
			}
			break;
		case R.id.gift_charge_layout:
		case R.id.gift_charge:
			// Launched with the fragment so the result comes back to this fragment's
			// onActivityResult.
			ChargeCrashActivity.launch(this, Session.getCurrentAccount());
			break;
		case R.id.gift_ad_notice:
			// Rechecks the list, because the notice's listener stays attached after mGifts
			// changes.
			if (mGifts.mGuangChang != null && mGifts.mGuangChang.itemList.size() > 0) {
				UIUtils.GuangChangItemEntry(getActivity(), mGifts.mGuangChang.itemList.get(0), true);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == Constants.CHARGE_REQUES_CODE && data != null){
			// Uses the BALANCE extra, keeping the current balance when the extra is absent.
			Session.getCurrentAccount().mBalance = data.getIntExtra(Constants.BALANCE, Session.getCurrentAccount().mBalance);
			if(balanceTv != null){
				balanceTv.setText("" + Session.getCurrentAccount().mBalance);
			}
			ULog.d(TAG, "onActivityResult = " + requestCode);
		}
	}

	/**
	 * Name of the file that initData reads and simpleListener rewrites the gift list to.
	 */
	public static String fileName = "gift_classic_file";
}
