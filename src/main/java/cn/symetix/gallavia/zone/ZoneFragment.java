/*
 * Shows another user's zone: header details, albums and a paged list of that user's posts.
 * onResume calls doAPI, which refreshes the account and requests its albums. When the refresh
 * finishes, accountListener redraws the header, requests albums again, loads the post list on
 * first use and asks for the relationship with the signed-in user. weibosListener fills
 * zoneAdapter, replacing its rows on a fresh load and appending them for a later page, and a
 * pull-up requests the next page.
 */
package cn.symetix.gallavia.zone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.dynamic.MessageActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

public class ZoneFragment extends BaseZoneFragment {

	public static final String TAG = "ZoneActivity";

	/**
	 * Post list bound to the shown user's uid; it is created in initData, so it stays null until
	 * onCreateView has run.
	 */
	private WeiBoList weiBoList;

	private SimpleRequestListener accountListener = new SimpleRequestListener(){
		@Override
		public void onRequestFinished(RequestObj rObj){
			mRefreshListView.onRefreshComplete();
			showInfToView();
			accountAlbums.uid = account.uid;
			accountAlbums.setListener(albumListener);
			accountAlbums.getUserAlbums();
			
			ULog.d(TAG, "isCache: " + account.isCache());

			ULog.d(TAG, "account.city: " + account.city);
			// Posts are loaded here only while weiBoList.uid is still empty, which binds the list
			// to this account's uid on the first completed refresh.
			if( TextUtils.isEmpty(weiBoList.uid) && account.uid.equalsIgnoreCase(weiBoList.uid) == false ){
				weiBoList.reset();
				weiBoList.uid = account.uid;
				weiBoList.setListener(weibosListener);
				weiBoList.getNew();
			}
			// The relationship is requested only when a session user exists and is not anonymous.
			if (userRelationship != null
					&& Session.getCurrentAccount() != null
					&& !Session.getCurrentAccount().isAnonymous())
				userRelationship.getRelationShipWithMe(account.uid);

		}
		
		@Override
		public void onRequestFailed(RequestObj rObj){
			Toaster.showLong(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			mRefreshListView.onRefreshComplete();
		}
	};
	
	private SimpleRequestListener weibosListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			showLoading(false);
			
			ULog.d(TAG, "weibosListener onRequestFinished");
			ULog.d(TAG, "count: " + weiBoList.getMySendList().size());
			ULog.d(TAG, "weiBoList.isMore: " + weiBoList.isMore		);
			ULog.d(TAG, "zoneAdapter.getCount(): " + zoneAdapter.getCount());

			// isMore false means a fresh first page, which replaces every row; otherwise the page
			// is appended, and an empty page tells the user there is nothing more.
			if (!weiBoList.isMore) {
				zoneAdapter.clearItem();
				zoneAdapter.addItem(0, weiBoList.getMySendList());
			} else {// more
				if (weiBoList.getMySendList().size() == 0)
					Toaster.showShort(getActivity(), R.string.listview_no_more);
				zoneAdapter.addItem(weiBoList.getMySendList());
			}
			zoneAdapter.notifyDataSetChanged();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			showLoading(false);
			Toaster.showLong(getActivity(),
					ContextError.getErrorString(rObj.getErrno(),rObj.getErrObj()));
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			showLoading(false);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, view, savedInstanceState);
		// initData uses the list and header views prepared by super.onCreateView, so it must run
		// after that call.
		initData();
		return container;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ULog.i(TAG, "onResume");
		mRefreshListView.setVisibility(View.VISIBLE);
		// The album request in doAPI uses this uid, so it is set first.
		accountAlbums.uid = account.uid;
		doAPI();
	}

	@Override
	protected void initView(View container) {
		super.initView(container);
		container.findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) container.findViewById(R.id.head_title)).setText(R.string.zone_her);

		ImageView headright = (ImageView) container
				.findViewById(R.id.zone_head_right);
		
		// The user's own account hides the more button; any other account shows it, with this
		// fragment handling clicks.
		if (account.uid.equals(Session.getCurrentAccount().uid)) {
			headright.setVisibility(View.GONE);
		} else {
			headright.setImageResource(R.drawable.zone_more_btn);
			headright.setVisibility(View.VISIBLE);
			headright.setOnClickListener(this);
		}

		container.findViewById(R.id.zone_tv_no_login).setVisibility(View.GONE);
		mZoneHead.findViewById(R.id.zone_my_farmily).setVisibility(View.GONE);
		mZoneHead.findViewById(R.id.zone_my_gole_btn).setVisibility(View.GONE);
		mZoneHead.findViewById(R.id.zone_my_grade_btn).setVisibility(View.GONE);
		mZoneHead.findViewById(R.id.zone_my_vip_btn).setVisibility(View.GONE);

		// 是否是第一次进入个人中心，显示tip
		if (PreferencesUtils.loadPrefBoolean(getActivity(),
				"isFirst_show_zone", true)) {
			container.findViewById(R.id.zone_tuisong_tip).setVisibility(
					View.VISIBLE);
			container.findViewById(R.id.zone_tuisong_tip).setOnClickListener(
					this);
			PreferencesUtils.savePrefBoolean(getActivity(), "isFirst_show_zone",
					false);
		}
	}
	
	protected void initData() {
		showInfToView();

		weiBoList = new WeiBoList(WeiBoList.WeiBoListType.MyRelease);
		// ListView positions count header rows, so the adapter is told how many rows to skip.
		zoneAdapter.setOffset(mListView.getHeaderViewsCount());
		mListView.setAdapter(zoneAdapter);
		mListView.setOnItemClickListener(zoneAdapter);
	}
	
	private void showInfToView() {
		if (account != null) {
			TextView hechangTV = (TextView) mZoneHead
					.findViewById(R.id.zone_hechang_text);
			TextView songsTV = (TextView) mZoneHead
					.findViewById(R.id.zone_my_songs_text);
			TextView mCreateRoomText = (TextView) mZoneHead
					.findViewById(R.id.zone_creat_room_text);
			// Gender 1 gets the male wording; any other value gets the female wording.
			if (account.gender == 1) {
				mCreateRoomText.setText("他的直播间");
				hechangTV.setText("他发起的合唱");
				songsTV.setText(R.string.zone_herecords);
			} else {
				mCreateRoomText.setText("她的直播间");
				hechangTV.setText("她发起的合唱");
				songsTV.setText(R.string.zone_sherecords);
			}
			showInfoView(account);
			if (!TextUtils.isEmpty(account.homeImage))
				ImageLoader.getInstance().displayImage(account.homeImage, (ImageView)mZoneHead.findViewById(R.id.zone_top_image), ImageUtil.getNoDefaultOption());
		}
	}

	private void showLoading(boolean show) {
		// Only the hide case does anything; passing true leaves the view as it is.
		if (!show)
			mRefreshListView.onRefreshComplete();
	}

	@Override
	public void refreshView() {
		if (mRefreshListView.getVisibility() != View.VISIBLE)
			mRefreshListView.setVisibility(View.VISIBLE);
		accountAlbums.uid = account.uid;
		// Pull-down refresh passes isNew true, while onResume passes false.
		doAPI(true);
	}

	private void doAPI() {
		doAPI(false);
	}

	private void doAPI(boolean isNew) {
		ULog.d("ZoneActivity", "doAPI");
		// A uid of "-1" on an account that is not an InfoItem is swapped for the session account
		// before the refresh.
		if( "-1".equals(account.uid) && account.mType != Account.AccountType.InfoItem) account = Session.getCurrentAccount();
		account.setListener(accountListener);
		account.refresh();
		
		accountAlbums.setListener(albumListener);
		accountAlbums.getUserAlbums();

		// The post list is reset and reloaded only when it is already bound to a uid that differs,
		// ignoring case, from the account's; the first load happens in accountListener instead.
		if (!TextUtils.isEmpty(weiBoList.uid) && weiBoList.uid.equalsIgnoreCase(account.uid) == false) {
			if (TextUtils.isEmpty(weiBoList.uid) == false && !isNew
					&& weiBoList.uid.equals(account.uid))
				return;
			weiBoList.reset();
			weiBoList.uid = account.uid;
			weiBoList.setListener(weibosListener);
			weiBoList.getNew();
		}
	}

	private void entrySmsPage() {
		MessageActivity.launch(getActivity(), account);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			getActivity().finish();
			break;
		case R.id.zone_creat_room_btn:
			// If the account has no room, only a toast is shown.
			if (account.mRoom != null)
				SimpleLiveRoomActivity.launch(getActivity(), account.mRoom);
			else
				Toaster.showLong(getActivity(),"此用户未开启秀场");
			break;
		case R.id.head_title:
			if (zoneAdapter.getCount() > 0)
				mListView.setSelection(0);
			break;
		case R.id.zone_head_right:
			showPopupWindow();
			break;
		case R.id.zone_tuisong_tip:
			container.findViewById(R.id.zone_tuisong_tip).setVisibility(
					View.GONE);
			break;
		case R.id.head_refresh:
			refreshView();
			break;
		case R.id.head_right_message:
			// Anonymous users get the login prompt instead of the message page.
			if (Session.getCurrentAccount().isAnonymous()) {
				KShareUtil.tipLoginDialog(getActivity());
			} else {
				entrySmsPage();
			}
			break;
        default:
            super.onClick(v);
		}
	}

	@Override
	public void onPullUpToRefresh() {
		if (weiBoList != null) {
			// When no pages remain, the toast is shown and the pull indicator is stopped here,
			// since no request will come back to stop it.
			if (weiBoList.hasMoreData())
				weiBoList.getNextPage();
			else {
				Toaster.showShort(getActivity(), R.string.listview_no_more);
				showLoading(false);
			}
		}
	}

}
