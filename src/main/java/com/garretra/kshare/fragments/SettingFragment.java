/*
 * Settings screen with login or logout, account management, video settings, a push toggle, cache
 * clearing, rating, terms, privacy, about, feedback and app recommendation. It stays bound to the
 * MessageCenter service from onCreate to onDestroy, so a logout can tell the service the user
 * changed. initView builds the view, initData fills the header and login label after the base
 * class delay, and onResume switches rows by whether the current account is anonymous. Cache
 * clearing runs on a background thread that reports back through handler, and the push switch
 * follows UserRelationship results through relationlistener.
 */
package com.garretra.kshare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.login.AccountManagerActivity;
import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.setting.FeedBackActivity;
import cn.symetix.gallavia.setting.VedioSettingActivity;
import cn.symetix.gallavia.switchbutton.SwitchButton;
import cn.symetix.gallavia.ui.SettingAboutActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.widget.ProgressTextBar;

public class SettingFragment extends DefaultBaseFragment implements
		View.OnClickListener, RequestObj.RequestListener {

	private Button btnConfirm;
	private View btnBack;
	private TextView tvTitle;
	private RelativeLayout btnAbout, btnLogin, btnClearCache, btnGrade,
			btnAccountManager, btnSuggest;
	private SwitchButton tuisongBtn;
	private View setting_layout_tuisong;
	private TextView mSettingNewView;
	private TextView tvLogin;
	private Account account;
	private ProgressLoadingDialog progressLoading;
	private Dialog dialog;
	private Thread clearImageCache;
	private ProgressTextBar ptb;
	/**
	 * Extended in initView with a market query parameter taken from the application meta-data.
	 */
	private String recommendUrl = "http://www.app-host.example/apptuijian.php?platform=android";

	String imgData = "iVBORw0KGgoAAAANSUhEUgAAADwAAAAZCAMAAABaQ73FAAABQVBMVEVkyO4JbUoVbwgcQ4YmZmw8CCUzEQEPQCw1XSNVcrI5Ek4bOapAH5NKLZcWS6NYJQ8WMsBMhWMyJG5Yk4lZgFdMVmUiB4dPCG1ZdrUcL8degZ8FEhkuhwBDizNcDscAD6lPjbsxX1cnCxEcCBsiREhaM0stTjk8g5JcP29NLK4NJTs5OrkbO4BKFoINOngpRIs1PnsTOzsqO5MzeBQcLIMFK1dQKsVZW2RUWhcGDFtIQ2szQXwTcFw5CJkxiKkyZm5PZTs/fmBCQWpFZ4RajoMMJC4HRq5clX0pCIcbX64+fgQ6PKQBhG0heDAwNzIrQLwCiydOXXlFWj04VDcvKbIUF6wWGEw6HaYZg01XEYUSWyU+KWBeaHNOhz0IgsAFM2stiBApJTJDfFM0AwgMimJcFZMVh5pLapwyZFQ5Qrs4byX4/k8qAAAAtklEQVQ4jb3TsQ7CIBAG4Cv0nFzU3fgqxrg6uejk+z+FUAjcHeVoQ8LfhCY0Hz8lLcDY3FZnT4Par4N6Ul6N59i1Oqr8V8xMadhafiF4YrhRDvPMmgV+6OUCu+u94LMfjAspt2mI1Idj2uwXyOUCl83BU5vffC824YYbcTg0bqPeh5M9hq07aCXOC4iPxCwh5Y5SDPy4tWDeu5JvlQd78KnzJ8BnZdoi6i7mXi/vSONfafIuXeYPPL8EkrncWcwAAAAASUVORK5CYII=";
	/**
	 * mMessageCenterBinder is non-null only while the service is connected; onClick checks it
	 * before use.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMessageCenterBinder = (MessageCenter.MessageCenterBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMessageCenterBinder = null;
		}
	};
	private MessageCenter.MessageCenterBinder mMessageCenterBinder;

	/**
	 * Created with the fragment, so it runs on the Looper of the thread that built it; the
	 * cache-clearing thread posts to it. A message with what 999 carries the total in arg1 and
	 * progress in arg2, and one with what 1000 carries the freed size in obj and closes the
	 * dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total;
			int increment;
			switch (msg.what) {
			case 999: // 更新进度
				total = msg.arg1;
				increment = msg.arg2;
				if (ptb != null) {
					ptb.setMax(total);
					ptb.setProgress(increment);
				}
				break;
			case 1000:
				if ((dialog != null) && dialog.isShowing()) {
					dialog.dismiss();
				}
				// obj must be a Float here, or the cast throws ClassCastException.
				float cacheSize = (Float) msg.obj;
				KShareUtil.showToast(getActivity(), "本次清理" + cacheSize + "M空间");
				break;
			}

		}
	};
	private UserRelationship tuiSongSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after attach, so getActivity() is non-null here; the binding lasts until
		// onDestroy unbinds it.
		progressLoading = new ProgressLoadingDialog(getActivity(), "loading");
		getActivity().bindService(new Intent(getActivity(), MessageCenter.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected int preContentView() {
		return R.layout.frag_setting;
	}

	@Override
	public void onDestroy() {
		getActivity().unbindService(mServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void initView(View rootView) {
		btnBack = rootView.findViewById(R.id.head_back);
		btnConfirm = (Button) rootView.findViewById(R.id.head_right);
		tvTitle = (TextView) rootView.findViewById(R.id.head_title);

		btnLogin = (RelativeLayout) rootView.findViewById(R.id.setting_layout_loginorlogout);
		tvLogin = (TextView) rootView.findViewById(R.id.setting_tv_loginorlogout);
		btnLogin.setOnClickListener(this);

		btnAccountManager = (RelativeLayout) rootView.findViewById(R.id.setting_layout_account_manager);
		btnAccountManager.setOnClickListener(this);

		rootView.findViewById(R.id.setting_layout_vedio).setOnClickListener(
				this);

		rootView.findViewById(R.id.setting_layout_use_deal_with)
				.setOnClickListener(this);

		btnClearCache = (RelativeLayout) rootView.findViewById(R.id.setting_layout_clearcache);
		btnClearCache.setOnClickListener(this);

		btnAbout = (RelativeLayout) rootView.findViewById(R.id.setting_layout_about);
		btnAbout.setOnClickListener(this);

		rootView.findViewById(R.id.setting_layout_privacy).setOnClickListener(this);

		btnGrade = (RelativeLayout) rootView.findViewById(R.id.setting_layout_grade);
		btnGrade.setOnClickListener(this);

		mSettingNewView = (TextView) rootView.findViewById(R.id.setting_new_notify);

		if (PreferencesUtils.loadPrefBoolean(getActivity(), "evaluationed", false)) {
			KShareUtil.setNewIcon(0, mSettingNewView);
		} else {
			KShareUtil.setNewIcon(1, mSettingNewView);
		}

		btnSuggest = (RelativeLayout) rootView.findViewById(R.id.setting_layout_suggest);
		btnSuggest.setOnClickListener(this);
		rootView.findViewById(R.id.setting_layout_recomend).setOnClickListener(this);

		Bundle data = KShareApplication.getApplicationMetaData();
		// With no meta-data or no market key, &market=no_market is appended. Otherwise the value
		// is appended as given, and for anzhi, 91market, nearme or huawei, in any case, the
		// recommend row is also hidden. Example: market "Huawei" hides the row and appends
		// &market=Huawei.
		if(data == null || data.getString("market") == null) {
			recommendUrl += "&market=no_market";
		} else {
			String markString = data.getString("market");
			if(markString.equalsIgnoreCase("anzhi")|| markString.equalsIgnoreCase("91market") || markString.equalsIgnoreCase("nearme") || markString.equalsIgnoreCase("huawei")) {
				rootView.findViewById(R.id.setting_layout_recomend).setVisibility(View.GONE);
			}
			recommendUrl += "&market=" + markString;
		}
		
		setting_layout_tuisong = rootView.findViewById(R.id.setting_layout_tuisong);
		// Push settings exist only for accounts that are not anonymous. Only here are
		// tuiSongSetting created and the switch background given a click listener. The current
		// setting is requested at once, and the switch is set when relationlistener hears back.
		if (!Session.getCurrentAccount().isAnonymous()) {
			setting_layout_tuisong.setVisibility(View.VISIBLE);
			tuisongBtn = (SwitchButton) rootView.findViewById(R.id.setting_tuisong_btn);
			rootView.findViewById(R.id.setting_tuisong_btn_bg).setOnClickListener(this);
			tuiSongSetting = new UserRelationship();
			tuiSongSetting.setListener(relationlistener);
			tuiSongSetting.getTuiSongSetting();
		}
	}

	@Override
	protected void initData() {
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		btnConfirm.setVisibility(View.GONE);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(getActivity().getResources().getString(R.string.setting));

		// Reads the account held by the shared session to choose the login or logout label.
		account = Session.getSharedSession().getAccount();
		showDefaultStadus(account);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on initView having run, which onCreateView does before onResume, while initData
		// may still be waiting behind its 300 ms delay.
		if (Session.getCurrentAccount().isAnonymous()) {
			tvLogin.setText(R.string.setting_login);
			btnLogin.setVisibility(View.VISIBLE);
			btnAccountManager.setVisibility(View.GONE);
			setting_layout_tuisong.setVisibility(View.GONE);
		} else {
			btnAccountManager.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.GONE);
			setting_layout_tuisong.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_back:
			getActivity().finish();
			break;
		case R.id.setting_layout_loginorlogout:
			// Anonymous users go to third-party login. Otherwise the account is deleted, the
			// session's account is read again to refresh the label, and the message service, if
			// connected, is told the user changed.
			if (Session.getCurrentAccount().isAnonymous()) {
				LoginByThirdActivity.launch(getActivity());
			} else {
				KShareUtil.showToast(getActivity(), "您退出了!");
				Session.getSharedSession().deleteAccount();
				account = Session.getSharedSession().getAccount();
				showDefaultStadus(account);
				if (null != mMessageCenterBinder) {
					mMessageCenterBinder.ChangeUser();
				}
			}
			break;
		case R.id.setting_layout_account_manager:
			AccountManagerActivity.launch(getActivity());
			break;

		case R.id.setting_layout_vedio:
			VedioSettingActivity.launch(getActivity());
			break;

		case R.id.setting_tuisong_btn_bg:// 推送
			// Flips the current state: a subscribed user closes push and others open it. The
			// switch is updated in relationlistener, not here.
			if (tuiSongSetting.receive_subscription) {
				tuiSongSetting.closeTuiSong();
			} else {
				tuiSongSetting.openTuiSong();
			}
			break;
		case R.id.setting_layout_use_deal_with: {
			// 使用条款与隐私
			String url = UrlConfig
					.urlForApiKey(APIKey.APIKey_USE_DEAL_WITH);
			SimpleWebView.launch(getActivity(), getActivity().getResources()
					.getString(R.string.setting_help), url, true);
		}
			break;
		case R.id.setting_layout_about:
			SettingAboutActivity.launch(getActivity(), "关于", null, false);
			break;
		case R.id.setting_layout_clearcache:
			clearCacheDialog();
			break;
		case R.id.setting_layout_grade:
			// Opens the store page for this package, and any exception from the launch is caught
			// and printed. The evaluated flag is saved and the marker reset even when the launch
			// failed.
			try {
				Uri u = Uri.parse("market://details?id="
						+ getActivity().getPackageName());
				Intent i = new Intent(Intent.ACTION_VIEW, u);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			PreferencesUtils.savePrefBoolean(getActivity(), "evaluationed",
					true);
			KShareUtil.setNewIcon(0, mSettingNewView);
			break;
		case R.id.setting_layout_privacy:
			SettingAboutActivity.launch(getActivity(),
					getString(R.string.setting_default_privacy),
					"file:///android_asset/html/privacy.txt", false);
			break;
		case R.id.setting_layout_suggest:
			FeedBackActivity.launch(getActivity());
			break;
		case R.id.setting_layout_recomend:
			SettingAboutActivity.launch(
					getActivity(),
					getResources().getString(
							R.string.setting_default_recommend), recommendUrl);
			break;
		}
	}

	@Override
	public void onRequestStarted(RequestObj request) {
		progressLoading.show();
	}

	@Override
	public void onRequestFinished(RequestObj request) {
		progressLoading.cancel();
		KShareUtil.showToastJsonStatus(getActivity(), request);
		// Any request reporting finished to this listener must be an Account, or the cast throws;
		// its userName then decides the login label.
		Account user = (Account) request;
		showDefaultStadus(user);
	}

	@Override
	public void onRequestFailed(RequestObj request) {
		progressLoading.cancel();
		KShareUtil.showToastJsonStatus(getActivity(), request);
	}

	@Override
	public void onRequestCancel(RequestObj request) {

	}

	@Override
	public void onRequesting(RequestObj request) {

	}

	private void showDefaultStadus(Account user) {
		// A user name that CommonUtil.stringIsNull reports as empty shows the login text,
		// otherwise the logout text.
		if (CommonUtil.stringIsNull(user.userName)) {
			tvLogin.setText(R.string.setting_login);
		} else {
			tvLogin.setText(R.string.setting_logout);
		}
	}

	private void clearCacheDialog() {
		// Each call makes a new dialog and progress bar, and ptb is repointed to the new bar, so
		// progress messages reach the latest one.
		dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.progressbar_cache_clear_image, null);
		ptb = (ProgressTextBar) view
				.findViewById(R.id.progressbar_notify_preload);
		dialog.getWindow().setContentView(view);

		// A clearing thread starts only when none is running, so repeated taps share one clear
		// instead of starting parallel ones.
		if (clearImageCache == null || !clearImageCache.isAlive()) {
			clearImageCache = new Thread(new ClearImageCache());
			clearImageCache.start();
		}
	}

	private class ClearImageCache implements Runnable {

		@Override
		public void run() {
			// Runs off the main thread; clearCache is given handler, whose 999 and 1000 cases
			// update the bar and close the dialog.
			KShareUtil.clearCache(getActivity(), handler);
		}
	}

	private SimpleRequestListener relationlistener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj request) {
			// tuisongBtn is set in initView only for accounts that are not anonymous, hence the
			// null check; the switch then mirrors receive_subscription.
			if (tuisongBtn != null) {
				tuisongBtn.setChecked(tuiSongSetting.receive_subscription);
			}
		}

		@Override
		public void onRequestFailed(RequestObj request) {
			// A failure shows an error text built from the request's error number and error
			// object.
			Toaster.showLong(
					getActivity(),
					ContextError.getErrorString(request.getErrno(),
							request.getErrObj()));
		}
	};

}
