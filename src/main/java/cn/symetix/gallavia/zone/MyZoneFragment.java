/*
 * Shows the signed-in user's own zone page: a header with top image, gold, level and club, and a
 * pull-to-refresh list of the user's released posts, each of which can be played, shared or
 * deleted. It relies on inherited state (account, accountAlbums, zoneAdapter, mListView,
 * mZoneHead, mRefreshListView, container) set up by BaseZoneFragment. onCreateView builds the
 * views, then initData creates the post list. onResume picks the session's account and, 500 ms
 * later, doAPI sends the account, album and post requests. The request listeners below redraw the
 * header and fill or extend the adapter when replies arrive.
 */
package cn.symetix.gallavia.zone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.dynamic.MessageActivity;
import cn.symetix.gallavia.dynamic.SimpleUserListActivity;
import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.pay.ChargeCrashActivity;
import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.room.farmily.FarmilyRoomActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.SettingActivity;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MyZoneFragment extends BaseZoneFragment {

	
	
	// user level detail page, fallback when no configured url
	private static final String USER_LEVER_DETAIL = "http://api.example/apiv4/level/userdetail.php";
	
	public static final String TAG = MyZoneFragment.class.getName();
	
		
	/**
	 * Paged list of this user's released posts; doAPI reloads it and weibosListener copies each
	 * reply into zoneAdapter.
	 */
	private WeiBoList weiBoList;
	
	/**
	 * Tap-to-login image, shown in place of the post list while the session is anonymous.
	 */
	private ImageView noLoginIV;

	
	/*
	 * override methods
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		// The super call creates the inherited container and list views, so initData must run
		// after it.
		super.onCreateView(inflater, view, savedInstanceState);
		
		initData();

		return container;
	}
	
	@Override
	protected void initView(View container) {
		// After the base views are set up, this repurposes the shared header: the back slot
		// becomes a settings button and the right slot a "more" button, and all clicks go to
		// onClick.
		super.initView(container);
		
		((TextView) container.findViewById(R.id.head_title)).setText(R.string.zone_my);
		
		container.findViewById(R.id.head_title).setOnClickListener(this);
		
		ImageView headLeft = (ImageView) container.findViewById(R.id.head_back);
		headLeft.setImageResource(R.drawable.zone_setting_btn);
		headLeft.setOnClickListener(this);
		
	    ImageView headright = (ImageView) container.findViewById(R.id.zone_head_right);
	    headright.setImageResource(R.drawable.zone_more_btn);	    
	    headright.setVisibility(View.VISIBLE);
	    headright.setOnClickListener(this);
	    
	    noLoginIV = (ImageView) container.findViewById(R.id.zone_tv_no_login);
	    noLoginIV.setOnClickListener(this);
	}
	
	protected void initData(){
		
		// Uses the UseALL cache policy for the first load; onPullUpToRefresh switches to
		// UseCacheWhenFailed for later pages.
		weiBoList = new WeiBoList(WeiBoList.WeiBoListType.MyRelease);
		weiBoList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
		mListView.setOnItemClickListener(this);
		// The offset must equal the list header count, because onItemClick subtracts it to turn a
		// list position into an adapter index.
		zoneAdapter.setOffset(mListView.getHeaderViewsCount());
		mListView.setAdapter(zoneAdapter);
		
		
		
        showInfToView();
		
	}
	
	/**
	 * Redraws the header from the current account field and does nothing when it is null.
	 */
	private void showInfToView() {
		if (account!=null) {
			// show signture
			showInfoView(account);
			// show top image
			if (!TextUtils.isEmpty(account.homeImage)) {
				ImageLoader.getInstance().displayImage(
						account.homeImage,
						(ImageView) mZoneHead.findViewById(R.id.zone_top_image),
						ImageUtil.getNoDefaultOption());
			
			}else {
				((ImageView) mZoneHead.findViewById(R.id.zone_top_image)).setImageResource(R.drawable.zone_bg_top);
			}  
			
			// show gold
			int balance = Session.getCurrentAccount().mBalance / 10000;
			TextView goldTv = (TextView) mZoneHead.findViewById(R.id.zone_my_gold_count);
			if (balance > 0) {
				goldTv.setText(balance+"W");
			} else {
				goldTv.setText(""+account.mBalance);
			}
			// show level 
			TextView levelTv = (TextView) mZoneHead.findViewById(R.id.zone_my_grade_num);
			levelTv.setText(account.mLevel+"级  "+account.mLevelName);
			
			// the club may be missing or come without a room id
			if (account.mClub ==null || TextUtils.isEmpty(account.mClub.rid)) {
				((TextView) mZoneHead.findViewById(R.id.zone_my_farmily_text)).setText(R.string.zone_no_join_farmily);
			}else{
				((TextView) mZoneHead.findViewById(R.id.zone_my_farmily_text)).setText("");
			}
		} 
	}
	
	/**
	 * Clears the loaded posts and swaps the list for the login image, so a later sign-in starts
	 * with an empty list.
	 */
	private void showAnonymousToView() {
		if (weiBoList!=null) {
			weiBoList.clear();
		}
		noLoginIV.setVisibility(View.VISIBLE);
		mRefreshListView.setVisibility(View.GONE);
	}
	
	/**
	 * Only the hide case does anything: it ends the pull-to-refresh animation. Showing relies on
	 * the list's own indicator.
	 */
	private void showLoading(boolean show) {
		if (!show) {
			mRefreshListView.onRefreshComplete();
		}
	}
	
	@Override
	public void refreshView() {
		// Passing true to doAPI forces the post list to reset and reload from the first page, even
		// for the same user.
		if (Session.getCurrentAccount().isAnonymous()) {
			showAnonymousToView();
		} else {
			noLoginIV.setVisibility(View.GONE);
			if (mRefreshListView.getVisibility() != View.VISIBLE) {
				mRefreshListView.setVisibility(View.VISIBLE);
			}
			doAPI(true);
		}
		
	}
	
    private void doAPI () {
    	doAPI(false);
    }
	
	/**
	 * Refreshes the account and albums every time; the post list is reloaded only when it has no
	 * uid yet, when a reload is forced, or when the account changed. For example, onResume for the
	 * same user with isNew false skips the post reload.
	 */
	private void doAPI (boolean isNew) {
		if (account!=null) {
			
			// A uid of "-1" is replaced with the session's current account before any request is
			// sent.
			if ("-1".equals(account.uid)) {
				account = Session.getCurrentAccount();
			}
			account.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
			account.setListener(accountListener);
			account.refresh();
			
			accountAlbums.setListener(albumListener);
			accountAlbums.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
			accountAlbums.getUserAlbums();

			if (TextUtils.isEmpty(weiBoList.uid)||isNew||!weiBoList.uid.equals(account.uid)) {
				// reset runs before the uid is set and getNew is called, so the new user's first
				// page does not mix with the old list.
				weiBoList.reset();
				weiBoList.uid = account.uid;
				weiBoList.setListener(weibosListener);
				weiBoList.getNew();
			}

		}

	}
	
	private void entrySmsPage() {
		MessageActivity.launch(getActivity(), account);
	}
	
	/*
	 * override listener
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.head_back:
			SettingActivity.launch(getActivity());
			break;
			
		case R.id.zone_creat_room_btn:
			// Reuses an existing room. Otherwise a new room is created, and it is stored on the
			// account and opened only if the reply carries a room id.
			if (account.mRoom != null) {
				
				SimpleLiveRoomActivity.launch(getActivity(),account.mRoom); 
			} else {
				final Room mRoom = new Room();
				mRoom.setListener(new SimpleRequestListener() {
					
					@Override
					public void onRequestFinished(RequestObj rObj) {
						if (!TextUtils.isEmpty(mRoom.rid)) {
							account.mRoom = mRoom;
							SimpleLiveRoomActivity.launch(getActivity(), mRoom);
						}					
					}
				});
				mRoom.createRoom();
			}
			break;
			
		case R.id.zone_my_gole_btn:
			//金币账号
			ChargeCrashActivity.launch(this,account);
			
			break;
			
		case R.id.zone_my_farmily:
			//进入家族
			if (account.mClub != null && !TextUtils.isEmpty(account.mClub.rid)) {
				// The live room needs only the club's room id, so a Room carrying just rid is
				// enough.
				Room roomGoFamliy= new Room();
				roomGoFamliy.rid = account.mClub.rid;
				SimpleLiveRoomActivity.launch(getActivity(),roomGoFamliy);
			}else{
				//进入申请家族界面
				FarmilyRoomActivity.launch(getActivity());
			}
			break;

		case R.id.zone_my_grade_btn:
			String url = UrlConfig.urlForApiKey(APIKey.APIKey_Level_UserDetail);
			if (TextUtils.isEmpty(url)) {
				url = USER_LEVER_DETAIL;
			}
			// An index greater than 0 means the URL already has a query string. For example,
			// ".../userdetail.php" with uid 42 becomes ".../userdetail.php?uid=42", then sig is
			// added.
			if (url.indexOf("?") > 0) {
				url += "&uid="+Session.getCurrentAccount().uid;
			}else {
				url += "?uid="+Session.getCurrentAccount().uid;
			}

			
			// The token is URL-encoded as UTF-8; if encoding throws, the page opens with uid but
			// no sig.
			try {
				url+= "&sig="+URLEncoder.encode(Session.getCurrentAccount().mToken,"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			SimpleWebView.launch(getActivity(),"我的等级", url);
			break;

		case R.id.zone_my_vip_btn:
			Map<String, String> params = new HashMap<String, String>();
			String sig=Session.getCurrentAccount().mToken;
			params.put("sig", sig);
			
			// URLUtils.URLEncode is given the configured VIP list URL and a map holding only the
			// session token as sig.
			String webUrl = URLUtils.URLEncode(UrlConfig.urlForApiKey(APIKey.APIKey_GetVipList), params);
			SimpleWebView.launch(getActivity(), getResources().getString(R.string.zone_my_vip),webUrl,true);
			break;
			
			
		case R.id.head_title:
			//点击标题自动滚动到顶部
			if (zoneAdapter.getCount()>0) {
				mListView.setSelection(0);
			}
			break;
		case R.id.zone_head_right:
			showPopupWindow();
			break;
		case R.id.zone_tv_no_login:
			//跳到登录页
			LoginByThirdActivity.launch(getActivity());
			break;
		case R.id.head_refresh:
			//刷新按钮
			refreshView();
			break;
		case R.id.head_right_message:
			//跳到私信页面
			if (!Session.getCurrentAccount().isAnonymous()) {
				entrySmsPage();
			}
			break;
		default:
			// Other ids, such as the shared zone buttons, are handled by the base fragment.
			super.onClick(v);
			break;
		}


	}

	@Override
	public void showPopupWindow() {
		if (Session.getCurrentAccount().isAnonymous()) {
			KShareUtil.tipLoginDialog(getActivity());			
		} else {
			// The index of each label matches the whichButton branch below: 0 opens favorites, 1
			// opens the blacklist.
			String[] items={"我的收藏","黑名单"};		
			MMAlert.showAlertListView(getActivity(), null, items, null, true, new MMAlert.OnAlertSelectId(){

				@Override
				public void onClick(int whichButton) {
					if (whichButton == 0) {
						// A null or "0" favorite count shows a toast instead of opening an empty
						// list of 20-item pages.
						if(account.favoriteCount == null|| account.favoriteCount.equals("0") ==true){
							Toaster.showLongAtCenter(getActivity(), "该用户还没有收藏");
						}else{
							WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.MyFavorite,20);
							weibos.uid = account.uid;
							weibos.mTitle = "收藏";
							WeiBoListSimpleActivity.launch(getActivity(), weibos);								
						}
					}else if(whichButton == 1){
						UserList list = new UserList(UserList.UserListType.BlackList);
						list.uid = account.uid;
						list.mTitle = "黑名单";
						SimpleUserListActivity.launch(false,getActivity(), list);
					}				
				}});	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		if (Session.getCurrentAccount().isAnonymous()) {
			showAnonymousToView();
		} else {
			// When the session user differs from the one shown, the header is first redrawn from a
			// blank Account, so it does not keep the previous user's data until the new reply
			// arrives.
			if (account!=null&&!account.uid.equals(Session.getCurrentAccount().uid)) {
				account = new Account();
				showInfToView();
			}
			noLoginIV.setVisibility(View.GONE);
			mRefreshListView.setVisibility(View.VISIBLE);
			// The session account is assigned here, before the delayed doAPI, which then refreshes
			// this object.
			account = Session.getCurrentAccount();
			accountAlbums.uid = account.uid;
		}
		
		Handler handler = new Handler();
		// The delayed task checks anonymity again, because the session can change during the 500
		// ms wait.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!Session.getCurrentAccount().isAnonymous()) {
					doAPI();
					updateNotify();
				}
			}
		}, 500);
	}
	
	@Override
	public void updateNotify() {
		
		// Badge counts are written only while the fragment is not running in the background.
		if (!isRunningInBg) {
			KShareUtil.setNumUpIcon(Session.getSharedSession().getNotifyNum().notifyFans,(TextView)mZoneHead.findViewById(R.id.zone_fans_notify_count));		
			KShareUtil.setNumUpIcon(Session.getSharedSession().getNotifyNum().notifyRecevingGift,(TextView)mZoneHead.findViewById(R.id.zone_gift_notify_count));
		}
	}
	
	@Override
	public void updateFansNotify(int update) {
		// Clears the shared fans count and sends the "update_notify_broadcast" intent so receivers
		// can redraw their badges; the update argument is not read.
		Session.getSharedSession().getNotifyNum().notifyFans = 0;
		getActivity().sendBroadcast(new Intent( "update_notify_broadcast"));
	}
	
	@Override
	public void updateGiftNotify(int update) {
		Session.getSharedSession().getNotifyNum().notifyRecevingGift = 0;
		getActivity().sendBroadcast(new Intent( "update_notify_broadcast"));
	}
	
	@Override
	public void onPullUpToRefresh(){
		// Later pages fall back to cache only when the network fails. With no more data, only the
		// refresh animation is ended.
		if (weiBoList!=null) {
			weiBoList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
			if (weiBoList.hasMoreData()) {
				weiBoList.getNextPage();
			} else {
				showLoading(false);
			}	
		}	
	}
	
	/*
	 * listener
	 */
	private SimpleRequestListener accountListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			
			mRefreshListView.onRefreshComplete();
			if (rObj.getAPIKey() == APIKey.APIKey_Modify_MyFace) {
				refreshView();
				Toaster.showLong(getActivity(), R.string.success_edituser);
			} else if (rObj.getAPIKey() == APIKey.APIKEY_UploadUserAlbums) {
				accountAlbums.getUserAlbums();
				Toaster.showLong(getActivity(), R.string.success_upload_pic);
			} else if (rObj.getAPIKey() == APIKey.APIKEY_Modify_UserZoneHomePic) {
				Toaster.showLong(getActivity(), R.string.success_upload_home_pic);
				// Points the top image at the uploaded local file, so showInfToView right below
				// loads it without another request.
				account.homeImage = "file://"+account.uploadImg;
			}
			
			showInfToView();
		};
		@Override
		public void onRequestFailed(RequestObj rObj) {
			
			mRefreshListView.onRefreshComplete();
			// The generic error toast always shows, and an upload-specific failure toast follows
			// it when the key matches.
			Toaster.showLong(getActivity(),ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			if (rObj.getAPIKey() == APIKey.APIKey_Modify_MyFace) {
				Toaster.showLong(getActivity(), R.string.fail_edituser);
			} else if (rObj.getAPIKey() == APIKey.APIKEY_UploadUserAlbums) {
				Toaster.showLong(getActivity(), R.string.fail_upload_pic);
			} else if (rObj.getAPIKey() == APIKey.APIKEY_Modify_UserZoneHomePic) {
				Toaster.showLong(getActivity(), R.string.fail_upload_home_pic);
			}
			
		};
	};
	
	/**
	 * When isMore is false the reply is a first page and replaces all adapter items. Otherwise the
	 * next page is appended, and an empty page shows a "no more" toast.
	 */
	private SimpleRequestListener weibosListener = new SimpleRequestListener(){

		@Override
		public void onRequestFinished(RequestObj rObj) {
			showLoading(false);
			ULog.d(TAG, "weibosListener onRequestFinished");
			ULog.d(TAG, "count: "+weiBoList.getMySendList().size());
			if (!weiBoList.isMore) {
				zoneAdapter.clearItem();
				zoneAdapter.addItem(0, weiBoList.getMySendList());
			} else {
				if (weiBoList.getMySendList().size()==0)  {
					Toaster.showShort(getActivity(), R.string.listview_no_more); 
				} 
				zoneAdapter.addItem(weiBoList.getMySendList());

			}
			zoneAdapter.notifyDataSetChanged();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			showLoading(false);
			Toaster.showLong(getActivity(),ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
		
		@Override
		public void onRequestCancel(RequestObj rObj) {
			showLoading(false);
		}
		
	};
	
    /**
     * Holds the post chosen in the delete dialog until the user confirms it.
     */
    WeiBo deleteWeiBo = null;      
    /**
     * One progress dialog, created on the first delete and reused by later ones.
     */
    private ProgressLoadingDialog dialog;
    /**
     * Tracks a delete request: shows the progress dialog while it runs, then dismisses it and
     * reports the result with a toast.
     */
    private class WeiboDeleteListener implements RequestObj.RequestListener{

		@Override
		public void onRequestStarted(RequestObj rObj) {
			if (dialog == null) {
				dialog = new ProgressLoadingDialog(getActivity(), getResources().getString(R.string.delete_weiboing));
			}
			dialog.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			
			WeiBo weibo = (WeiBo)rObj;
			// Errno -1000 is the success path here; any other errno is shown as an error. On the
			// success path, the post's isdeleted flag picks between removing it from the list and
			// a failure toast.
			if(weibo.getErrno() != -1000)
			{
				KShareUtil.showToast(getActivity(),ContextError.getErrorString(weibo.getErrno(), rObj.getErrObj()));
			}
			else
			{
				if (weibo.isdeleted) {
					updateAdapterAfterDelete(weibo);
					KShareUtil.showToast(getActivity(), 
							getActivity().getResources().getString(R.string.delete_weibo_ok));

				} else {
					KShareUtil.showToast(getActivity(), 
							getActivity().getResources().getString(R.string.delete_weibo_fail));

				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// A failure carrying errno -1000 has no specific error text, so the generic
			// delete-failure message is used.
			if(rObj.getErrno() != -1000)
			{
				KShareUtil.showToast(getActivity(), 
						ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			}
			else
			{
				KShareUtil.showToast(getActivity(), 
						getActivity().getResources().getString(R.string.delete_weibo_fail));				
			}
			
		}

		@Override
		public void onRequesting(RequestObj rObj) {
			
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			if (dialog != null) {
				dialog.dismiss();
			}
			KShareUtil.showToast(getActivity(), 
					getActivity().getResources().getString(R.string.delete_weibo_fail));
		}
    	
    }
	/*
	 * zone adapter
	 */
	private void updateAdapterAfterDelete(WeiBo weibo) {
		if (weibo != null) {
			boolean isdelete = false;
			for (int i = 0; i < zoneAdapter.getList().size(); i++) {
				if (((WeiBo)zoneAdapter.getList().get(i)).tid.equals(weibo.tid)) {
					isdelete = true;
					zoneAdapter.getList().remove(i);
					break;
				}
			}
			if (isdelete) {
				zoneAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void showDeleteWeiBoDialog(WeiBo weibo) {
		deleteWeiBo  = weibo;
		MyDialogFragment dialog = (MyDialogFragment)
				MyDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
				.setTitle("确定删除？")
				.setMessage("您确定删除该歌曲吗？")
				.setNegativeButtonText(R.string.cancel)
				.setPositiveButtonText(R.string.ok)
				.show();
		dialog.setISimpleDialogListener(new ISimpleDialogListener() {
			
			@Override
			public void onPositiveButtonClicked(int requestCode) {
				// The post is marked isdeleted before the request is sent, and WeiboDeleteListener
				// reads that flag when the reply arrives.
				if (deleteWeiBo != null) {
					deleteWeiBo.isdeleted = true;
					deleteWeiBo.setListener(new WeiboDeleteListener());
					deleteWeiBo.deleteWeibo();
				}
			}
			
			@Override
			public void onNegativeButtonClicked(int requestCode) {
				
			}
		});
	}
        
  	/**
  	 * Maps the item menu index to an action: 0 plays the post, 1 opens the share panel without a
  	 * title, and 2 asks to delete. Other values do nothing.
  	 */
  	private class AlertSelected implements MMAlert.OnAlertSelectId {
  		private WeiBo weibo;
		public AlertSelected(WeiBo weibo, int position) {
			this.weibo = weibo;
		}

		@Override
		public void onClick(int whichButton) {
			switch (whichButton) {
			case 0:
				PlayerActivity.launch(getActivity(),weibo);
				break;
			case 1:
				OnekeyShare key = new OnekeyShare(weibo,getActivity());
				key.setShowTitle(false);
				key.show();
				break;
			case 2:				
				showDeleteWeiBoDialog(weibo);
				break;
			default:
				break;
			}
		}		
	};
	
	private void showDeleteItemClick(WeiBo weibo, int position){
						
		// The labels come from R.array.my_topic_item, whose order must match the indexes handled
		// in AlertSelected.
		MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select),
				getActivity().getResources().getStringArray(R.array.my_topic_item), null, true, new AlertSelected(weibo, position));
	
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Subtracts the header offset, so a tap on position 3 with one header gives adapter index
		// 2. Taps on headers or footers fall outside the range and are ignored.
		int item = position - zoneAdapter.getOffset();
		if (item >= 0&& item < zoneAdapter.getCount()) {
			Object obj = zoneAdapter.getItem( position - zoneAdapter.getOffset());
			if (obj instanceof WeiBo) {
				WeiBo weibo = (WeiBo) obj;
				showDeleteItemClick(weibo, item);
			}
		}		
		
	}

  	
}
